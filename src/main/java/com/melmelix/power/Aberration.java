/*
 * Server-side handlers for five gem abilities: invisibility, a weather cycle, body size,
 * duplication of items and blocks, and a bubble that destroys other people's projectiles.
 * register() hands each handler to ServerAbilities and adds an invisibility source to PlayerFx.
 * Per-player state lives in three UUID-keyed collections (INVISIBLE, SIZE, COPIES). The tick
 * listener re-applies invisibility and size each tick or every tenth tick while the Reality stone
 * is held, and undoes them when it is not. The logout listener clears all three entries for the
 * leaving player.
 */
package com.melmelix.power;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.BubbleForms;
import com.melmelix.ability.stone.reality.Disguise;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.network.CopyIconPayload;
import com.melmelix.world.StoryProtection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Registered on the event bus for the "melmelix" mod id, so the static onPlayerTick and onLogout
 * methods receive player events without being called from here.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Aberration {

    // ── Invisibility: the wearer fades out of sight (and hearing) for all ──
    private static final Set<UUID> INVISIBLE = ConcurrentHashMap.newKeySet();

    /** True for players currently made invisible by the stone. */
    public static boolean isInvisible(Entity entity) {
        // Only Player instances can count as invisible, even if another entity's UUID were in the
        // set.
        return entity instanceof Player
                && INVISIBLE.contains(entity.getUUID());
    }

    /**
     * Sets or clears a UUID's invisible flag directly, with none of the messages, particles or
     * reveal steps that the press handler adds.
     */
    public static void setInvisibleClient(UUID id, boolean on) {
        if (on) INVISIBLE.add(id);
        else INVISIBLE.remove(id);
    }

    // ── Size: grows or shrinks the body ──
    public static final double SIZE_MIN = 0.0625;   // 1/16
    public static final double SIZE_MAX = 5.0;
    /**
     * Distance in blocks passed to the aim and disguise lookups used by duplication.
     */
    private static final double COPY_REACH = 20.0;
    public  static final double BUBBLE_RADIUS = 12.0;

    /**
     * Fixed modifier id, so that applySize can find and replace the one size modifier instead of
     * stacking new ones.
     */
    private static final ResourceLocation SIZE_ID = MelmeLixMod.id("aberrant_size");
    private static final Vector3f RED = new Vector3f(0.95F, 0.15F, 0.2F);

    /**
     * Stored size factor per player, where 1.0 is normal. An entry stays after the stone is put
     * down, so the size comes back when the stone is held again.
     */
    private static final Map<UUID, Double> SIZE = new HashMap<>();

    /** Duplication: the last thing you copied, re-made by a tap. */
    private record Copy(BlockState state,
                        CompoundTag blockData,
                        ItemStack item) {}
    /**
     * At most one copy per player; a new copy replaces the old one.
     */
    private static final Map<UUID, Copy> COPIES = new HashMap<>();

    private Aberration() {}

    public static void register() {
        var invis = new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // Set.remove returns true if the player was invisible, so on is the new state: a
                // visible player becomes invisible and an invisible one is revealed.
                boolean on = !INVISIBLE.remove(player.getUUID());
                if (on) INVISIBLE.add(player.getUUID()); else reveal(player);
                player.displayClientMessage(Component.translatable(on
                        ? "message.melmelix.invisibility.on" : "message.melmelix.invisibility.off"), true);
                player.serverLevel().sendParticles(
                        new DustParticleOptions(RED, 1.2F),
                        player.getX(), player.getY() + 1d, player.getZ(), 30, 0.4d, 0.8d, 0.4d, 0);
                return true;
            }
            @Override
            public int state(ServerPlayer player) {
                return INVISIBLE.contains(player.getUUID()) ? 1 : 0;
            }
        };
        ServerAbilities.register(GemAbility.INVISIBILITY, invis);
        // While the player is invisible, PlayerFx gets 64 from this source; otherwise it gets 0.
        PlayerFx.addSource(p -> INVISIBLE.contains(p.getUUID())
                ? 64 : 0);

        ServerAbilities.register(GemAbility.WEATHER, new AbilityHandler() {
            // Each tap moves the weather on: clear → rain → storm → clear.
            @Override
            public boolean press(ServerPlayer player) {
                var level = player.serverLevel();
                String key;
                // Cycles clear → rain → storm → clear. Each new state lasts 12000 ticks through
                // setWeatherParameters(clear, weather, raining, thundering). The thunder check
                // comes first because a storm also counts as raining.
                if (level.isThundering()) { level.setWeatherParameters(12000, 0, false, false); key = "clear"; }
                else if (level.isRaining()) { level.setWeatherParameters(0, 12000, true, true); key = "storm"; }
                else { level.setWeatherParameters(0, 12000, true, false); key = "rain"; }
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.weather." + key), true);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        key.equals("storm") ? SoundEvents.LIGHTNING_BOLT_THUNDER
                                : SoundEvents.WEATHER_RAIN,
                        SoundSource.WEATHER, 0.8F, 1.0F);
                return true;
            }
        });

        ServerAbilities.register(GemAbility.SIZE, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                // A shift-hold resets the size to exactly 1.0. Without shift, a hold changes
                // nothing here.
                if (started && player.isShiftKeyDown()) { setSize(player, 1.0); player.displayClientMessage(
                        Component.translatable("message.melmelix.size.reset"), true); }
            }
            @Override
            public void action(ServerPlayer player, int action) {
                if (action != 1 && action != 2) return;
                // Actions 1 and 2 scale by 1.1 or 1/1.1. For example, 1.0 → 1.1 → 1.21, shown as
                // 110% and then 121%.
                double s = SIZE.getOrDefault(player.getUUID(), 1.0) * (action == 1 ? 1.1 : 1 / 1.1);
                // Clamped to 0.0625–5.0, so repeated taps stop at the limits.
                s = Math.max(SIZE_MIN, Math.min(SIZE_MAX, s));
                // Snaps any result within 0.04 of 1.0 back to 1.0. This clears drift such as 1.1 ×
                // (1/1.1) and lets applySize remove the modifier entirely.
                if (Math.abs(s - 1.0) < 0.04) s = 1.0;      // snap back to normal size
                setSize(player, s);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.size.now", Math.round(s * 100)), true);
            }
            @Override
            public int state(ServerPlayer player) {
                return ServerAbilities.isHeld(player, GemAbility.SIZE)
                        ? 1 : 0;
            }
        });

        ServerAbilities.register(GemAbility.DUPLICATION, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) { return duplicate(player); }
            @Override
            public int state(ServerPlayer player) {
                // Lit while holding a copy or a sampled form.
                return COPIES.containsKey(player.getUUID()) || Disguise.hasSample(player)
                        ? 1 : 0;
            }
        });

        ServerAbilities.register(GemAbility.BUBBLE, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) { bubble(player); }
            @Override
            public void action(ServerPlayer player, int action) {
                // Action 1 moves to the next bubble form and action 2 to the previous one; other
                // actions are ignored.
                if (action == 1 || action == 2) BubbleForms.cycle(player, action == 1); // 1: next, 2: previous
            }
            @Override
            public int state(ServerPlayer player) {
                return ServerAbilities.isHeld(player, GemAbility.BUBBLE)
                        ? 1 : 0;
            }
        });
    }

    private static void reveal(ServerPlayer player) {
        player.setSilent(false);
        // Stays invisible when the player has the vanilla invisibility effect, so turning the
        // stone off does not cancel a potion.
        player.setInvisible(player.hasEffect(MobEffects.INVISIBILITY));
    }

    private static void setSize(ServerPlayer player, double s) {
        SIZE.put(player.getUUID(), s);
        applySize(player, s);
        // Grow sound when s ≥ 1, shrink sound below that. Pitch is 1.4/√s, so s = 4 gives 0.7 and
        // s = 0.25 gives 2.8.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                s >= 1.0 ? SoundEvents.PUFFER_FISH_BLOW_UP
                         : SoundEvents.PUFFER_FISH_BLOW_OUT,
                SoundSource.PLAYERS, 0.6F, (float) (1.4 / Math.sqrt(s)));
    }

    private static void applySize(Player player, double s) {
        AttributeInstance instance = player.getAttribute(Attributes.SCALE);
        if (instance == null) return;
        // Removes the old modifier first. At s = 1.0 nothing is added back, so the base scale
        // applies.
        instance.removeModifier(SIZE_ID);
        // ADD_MULTIPLIED_TOTAL with amount s − 1 multiplies the scale by s. For example, s = 0.5
        // gives −0.5, which halves it. A transient modifier is not saved with the player.
        if (s != 1.0) instance.addTransientModifier(new AttributeModifier(
                SIZE_ID, s - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // ── Duplication: tap copies what you look at, tap again re-makes it; shift-tap clears ──
    private static boolean duplicate(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        UUID id = player.getUUID();
        if (player.isShiftKeyDown()) {
            // Shift-tap: drop the held disguise and the held copy.
            boolean disguise = Disguise.crouch(player, COPY_REACH);
            if (COPIES.remove(id) != null) {
                // An EMPTY icon clears the client's copy display.
                sendIcon(player, ItemStack.EMPTY);
                if (!disguise) player.displayClientMessage(Component.translatable(
                        "message.melmelix.duplication.cleared"), true);
                return true;
            }
            return disguise;
        }
        // People come first; null means the disguise had nothing to do here.
        Boolean person = Disguise.use(player, COPY_REACH);
        if (person != null) {
            // The copy is dropped only when the disguise returns true.
            if (person) COPIES.remove(id);   // a worn disguise drops the held copy
            return person;
        }
        Copy copy = COPIES.get(id);
        if (copy == null) {
            // Nothing held yet: copy an item in sight, else the block in sight.
            EntityHitResult e = Aim.entity(player, COPY_REACH,
                    x -> x instanceof ItemEntity || x instanceof ItemFrame, 0.3);
            if (e != null) {
                ItemStack item = e.getEntity() instanceof ItemEntity ie
                        ? ie.getItem() : ((ItemFrame) e.getEntity()).getItem();
                if (!item.isEmpty()) {
                    // Stores a copy of the stack, with its full count, so later changes to the
                    // original in the world do not change what is re-made. The icon shows a single
                    // item.
                    COPIES.put(id, new Copy(null, null, item.copy()));
                    sendIcon(player, item.copyWithCount(1));
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix.duplication.copied", item.getHoverName()), true);
                    sparkle(level, e.getLocation()); return true;
                }
            }
            BlockHitResult b = Aim.block(player, COPY_REACH);
            if (b.getType() != HitResult.Type.BLOCK) return false;
            BlockState state = level.getBlockState(b.getBlockPos());
            // Refuses air, unbreakable blocks (destroy speed below 0) and mirage blocks.
            if (state.isAir() || state.getDestroySpeed(level, b.getBlockPos()) < 0
                    || Mirage.isMirageBlock(level, b.getBlockPos())) return false;
            BlockEntity be = level.getBlockEntity(b.getBlockPos());
            // Saves the block entity data, if there is any, so containers and similar blocks are
            // re-made with their contents.
            COPIES.put(id, new Copy(state, be == null ? null : be.saveWithoutMetadata(level.registryAccess()), null));
            sendIcon(player, new ItemStack(state.getBlock().asItem()));
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.duplication.copied", state.getBlock().getName()), true);
            sparkle(level, Vec3.atCenterOf(b.getBlockPos())); return true;
        }
        // An item copy takes priority; the stored state is only used for block copies, whose item
        // is null.
        if (copy.item() != null) {
            // Items are re-made at no cost.
            ItemStack give = copy.item().copy();
            // If the inventory will not take the stack, it is dropped at the player.
            if (!player.getInventory().add(give)) player.drop(give, false);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.duplication.made", copy.item().getHoverName()), true);
            sparkle(level, player.getEyePosition().add(player.getLookAngle()));
            return true;
        }
        BlockHitResult b = Aim.block(player, COPY_REACH);
        if (b.getType() != HitResult.Type.BLOCK) return false;
        BlockPos pos = b.getBlockPos();
        BlockState old = level.getBlockState(pos);
        // The copy replaces the aimed block itself, not the space next to it. Unbreakable blocks,
        // positions the player may not interact with, and story-protected blocks are refused.
        if (old.getDestroySpeed(level, pos) < 0 || !level.mayInteract(player, pos)) return false;
        if (!StoryProtection.canBreakByEffect(level, pos, player)) return false;
        // Flag 3 updates neighbours and sends the change to clients. The copy stays held, so each
        // tap places another.
        level.setBlock(pos, copy.state(), 3);
        if (copy.blockData() != null) {
            BlockEntity be = level.getBlockEntity(pos);
            // Loads a copy of the saved tag, leaving the stored one unchanged for later
            // placements, and marks the block entity changed so it is saved.
            if (be != null) { be.loadWithComponents(copy.blockData().copy(), level.registryAccess()); be.setChanged(); }
        }
        sparkle(level, Vec3.atCenterOf(pos));
        return true;
    }

    /** Shows the held copy's icon on the client; EMPTY clears it. */
    private static void sendIcon(ServerPlayer player, ItemStack icon) {
        PacketDistributor.sendToPlayer(player,
                new CopyIconPayload(icon));
    }

    private static void sparkle(ServerLevel level, Vec3 at) {
        level.sendParticles(new DustParticleOptions(RED, 1.0F),
                at.x, at.y, at.z, 24, 0.4d, 0.4d, 0.4d, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    // ── Bubble: other people's projectiles in range burst and vanish ──
    private static void bubble(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The box is a quick first filter. The squared-distance check in the predicate then keeps
        // only projectiles within 12 blocks of the player, which makes the area a sphere.
        var aura = player.getBoundingBox().inflate(BUBBLE_RADIUS);
        // Projectiles whose owner is the bubbling player are left alone.
        for (Projectile target
                : level.getEntitiesOfClass(Projectile.class, aura,
                p -> p.getOwner() != player && p.distanceToSqr(player) <= BUBBLE_RADIUS * BUBBLE_RADIUS)) {
            // Plays the current form's burst before the projectile is removed, while its position
            // can still be read.
            BubbleForms.burst(level, player, target);
            target.discard();
        }
    }

    /** Keeps invisibility and size in force only while the Reality stone is held. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        boolean stone = Stones.has(player, GemType.REALITY);
        if (INVISIBLE.contains(id)) {
            // Losing the stone ends invisibility for good; holding it again does not restore it.
            if (!stone) {
                INVISIBLE.remove(id);
                reveal(player);
            } else { player.setInvisible(true); player.setSilent(true); }
        }
        Double size = SIZE.get(id);
        // Without the stone the body returns to normal size.
        if (size != null && player.tickCount % 10 == 0) applySize(player, stone ? size : 1.0);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Reveals the player only if they were invisible, and only when the leaving entity is a
        // ServerPlayer.
        if (INVISIBLE.remove(id) && event.getEntity() instanceof ServerPlayer player) reveal(player);
        // Resets the scale modifier so no altered size remains on the entity.
        if (SIZE.remove(id) != null) applySize(event.getEntity(), 1.0);
        COPIES.remove(id);
    }
}
