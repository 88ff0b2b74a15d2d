package com.melmelix.pointbreak;

import com.melmelix.item.HeavyItemEntity;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.shield.ShieldOutpost;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.wakanda.SafeSpawn;
import com.melmelix.worthy.WeaponLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mjolnir lying in a rare crater.
 *
 * <p>The hammer is placed as a marked heavy item entity. Once a player comes near, a ring of
 * S.H.I.E.L.D. agents is posted around it. Players who come close get warnings; stepping into
 * the bowl provokes the outpost. A player who may lift Mjolnir can take it by interacting with
 * it.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class RareCraters {

    private RareCraters() {}

    /** Custom data key that marks the crater hammer. */
    public static final String TAG = "melmelix_rare_crater";
    /** Guards posted around a fallen hammer carry this tag. */
    static final String GUARD = "melmelix_rare_crater_guard";

    static final int GUARDS_MIN = 4;
    static final int GUARDS_MAX = 6;

    /** Horizontal search radius for crater hammers around each player. */
    private static final double LOOK = 64.0D;
    /** Inside this distance the player provokes the outpost. */
    private static final double BOWL = 13.0D;
    /** Inside this distance the player gets warnings. */
    private static final double WARN = 34.0D;
    /** Radius of the ring the guards are posted on. */
    private static final double RING = 15.0D;

    /** Game time after which each player may be warned again. */
    private static final Map<UUID, Long> NEXT_WARN = new HashMap<>();

    // ---- the mark -------------------------------------------------------

    /** The crater mark on an item, or {@code null} if it isn't this hammer. */
    static CompoundTag mark(ItemStack stack) {
        // Returns null for a null stack, for any item that is not a MjolnirItem, and for a hammer
        // without a compound under TAG, so callers can use null as "not the crater hammer".
        if (stack == null || !(stack.getItem() instanceof MjolnirItem)) return null;
        // copyTag gives a separate copy, so changing the result never alters the stack; every
        // change has to go back through withMark.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(TAG, Tag.TAG_COMPOUND) ? tag.getCompound(TAG) : null;
    }

    public static boolean isCraterHammer(ItemStack stack) {
        return mark(stack) != null;
    }

    private static ItemStack withMark(ItemStack stack, CompoundTag mark) {
        // Works on a copy, so the caller's stack is left as it was and the result has to be set
        // back onto the entity or the inventory.
        ItemStack out = stack.copy();
        CompoundTag tag = out.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A null mark removes the tag; this is how a claimed hammer becomes an ordinary Mjolnir.
        if (mark == null) tag.remove(TAG);
        else tag.put(TAG, mark);
        // Removing the component when nothing is left keeps an unmarked hammer free of an empty
        // custom-data entry.
        if (tag.isEmpty()) out.remove(DataComponents.CUSTOM_DATA);
        else out.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return out;
    }

    /** Places the marked hammer entity at the given rest position. */
    public static void placeHammer(WorldGenLevel level, BlockPos rest) {
        HeavyItemEntity hammer = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level.getLevel());

        // The rest position is kept in the mark, which also means an unmarked stack never passes
        // isCraterHammer.
        CompoundTag mark = new CompoundTag();
        mark.putInt("x", rest.getX());
        mark.putInt("y", rest.getY());
        mark.putInt("z", rest.getZ());
        hammer.setItem(withMark(new ItemStack(ModItems.MJOLNIR.get()), mark));

        // Centred on the block, with a yaw derived from the position.
        hammer.moveTo(rest.getX() + 0.5D, rest.getY(), rest.getZ() + 0.5D,
            Mth.wrapDegrees(rest.getX() * 37.0F), 0.0F);
        // With unlimited lifetime the hammer does not despawn while it waits for a player, which
        // can take any length of time.
        hammer.setUnlimitedLifetime();
        hammer.setNoPickUpDelay();

        level.addFreshEntity(hammer);
    }

    // ---- the watcher ----------------------------------------------------

    /** Once a second: post guards around nearby crater hammers, and warn or provoke players who come close. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // This runs on one tick in twenty, at remainder 11 (ticks 11, 31, 51 ...), so roughly once
        // a second.
        if (server.getTickCount() % 20 != 11) return;
        // The watcher only runs when StoryMode.off is true for the server.
        if (!StoryMode.off(server)) return;

        ServerLevel level = server.overworld();
        long now = level.getGameTime();

        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;

            // The search box reaches 64 blocks out horizontally and 48 vertically from the
            // player's box, but warnings and provoking below also need a vertical gap of no more
            // than 24.
            List<HeavyItemEntity> hammers = level.getEntitiesOfClass(HeavyItemEntity.class,
                p.getBoundingBox().inflate(LOOK, 48.0D, LOOK),
                e -> e.isAlive() && isCraterHammer(e.getItem()));

            for (HeavyItemEntity h : hammers) {
                CompoundTag m = mark(h.getItem());
                // Post the guards once, the first time a player comes near.
                if (m != null && !m.getBoolean("guards") && post(level, h) > 0) {
                    m.putBoolean("guards", true);
                    // The mark is a copy, so the flag only persists once it is written back onto
                    // the entity's item.
                    h.setItem(withMark(h.getItem(), m));
                }

                if (p.isCreative()) continue;
                double dx = p.getX() - h.getX();
                double dz = p.getZ() - h.getZ();
                // Distance is horizontal only; height is checked on its own against 24 blocks.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (Math.abs(p.getY() - h.getY()) > 24.0D) continue;

                if (d <= BOWL) {
                    // The engage message and sound are played only on the pass where the player
                    // turns hostile; provoke is called on every pass inside the bowl, once a
                    // second.
                    if (!ShieldOutpost.hostile(p)) {
                        say(p, "message.melmelix.r247eb.crater.engage", ChatFormatting.RED);
                        p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 1.0F, 0.6F);
                    }
                    ShieldOutpost.provoke(p, 200);
                } else if (d <= WARN && now >= NEXT_WARN.getOrDefault(p.getUUID(), 0L)) {
                    // The next warning comes 160 to 240 ticks from now, since nextInt(81) gives 0
                    // to 80.
                    NEXT_WARN.put(p.getUUID(), now + 160 + level.getRandom().nextInt(81));
                    String[] keys = {
                        "message.melmelix.r247eb.crater.warn.0",
                        "message.melmelix.r247eb.crater.warn.1",
                        "message.melmelix.r247eb.crater.warn.2"
                    };
                    say(p, keys[level.getRandom().nextInt(keys.length)], ChatFormatting.YELLOW);
                }
            }
        }
    }

    private static void say(ServerPlayer p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable("message.melmelix.r247eb.crater.agent")
            .withStyle(ChatFormatting.GRAY)
            .append(" ")
            .append(Component.translatable(key).withStyle(colour)), true);
    }

    /** Posts a ring of agents around the hammer; returns how many were spawned. */
    private static int post(ServerLevel level, HeavyItemEntity hammer) {
        int posted = 0;
        Vec3 c = hammer.position();
        // nextInt(3) gives 0 to 2, so between 4 and 6 guards are posted.
        int n = GUARDS_MIN + level.getRandom().nextInt(GUARDS_MAX - GUARDS_MIN + 1);
        double ring = RING;
        // Tag unique to this hammer's position.
        String cell = "melmelix_rare_crater_guard:" + BlockPos.containing(c).asLong();
        float base = level.getRandom().nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < n; i++) {
            // Guards are spaced evenly from a random starting angle; with n = 4 they stand 90
            // degrees apart.
            double a = base + (Mth.TWO_PI * i / n);
            Vec3 want = new Vec3(c.x + Math.cos(a) * ring, c.y + 6.0D, c.z + Math.sin(a) * ring);
            // Spots outside entity-ticking chunks are skipped, so fewer than n guards can end up
            // posted.
            if (!level.isPositionEntityTicking(BlockPos.containing(want))) continue;

            Vec3 at = SafeSpawn.find(level, want, 2.0D, i, false);

            ShieldAgentEntity agent = ModEntities.SHIELD_AGENT.get().create(level);
            if (agent == null) continue;

            // Face away from the hammer.
            float yaw = (float) Math.toDegrees(Math.atan2(-(at.x - c.x), at.z - c.z)) + 180.0F;
            agent.moveTo(at.x, at.y, at.z, yaw, 0.0F);
            agent.setYHeadRot(yaw);
            agent.setPost(BlockPos.containing(at));
            agent.addTag(GUARD);
            agent.addTag(cell);
            // Guards are marked persistent so they stay after the player leaves.
            agent.setPersistenceRequired();

            if (level.addFreshEntity(agent)) posted++;
        }
        return posted;
    }

    // ---- the reach-in ---------------------------------------------------

    /**
     * A player who may lift Mjolnir takes the crater hammer into their inventory, which calms
     * the outpost and records the claim.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof HeavyItemEntity h)) return;
        if (!isCraterHammer(h.getItem())) return;
        // The event fires on both sides; only the server changes the inventory and the entity.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        // The isRemoved check stops a second interaction in the same tick from claiming a hammer
        // that has already been discarded.
        if (h.isRemoved() || !WeaponLock.mayLiftMjolnir(p)) return;

        // The interaction is cancelled before the inventory check, so even when the inventory is
        // full the default entity interaction does not run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);

        ItemStack st = withMark(h.getItem(), null);
        // If the inventory is full the hammer stays in the world, still marked.
        if (!p.getInventory().add(st)) {
            p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.hammer_full")
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        p.inventoryMenu.broadcastChanges();
        // The hammer entity is discarded only after the item has gone into the inventory, so it is
        // never lost.
        h.discard();

        h.level().playSound(null, h.getX(), h.getY(), h.getZ(),
            SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.8F, 1.1F);
        p.displayClientMessage(Component.translatable("message.melmelix.r247eb.crater.claimed")
            .withStyle(ChatFormatting.GOLD), true);

        ShieldOutpost.calm(p);

        ArtifactRegistry reg = ArtifactRegistry.get(p.serverLevel());
        // The claim is recorded once for the world under a fixed key, with a placeholder position.
        if (!reg.isPlaced("mjolnir_crater_claimed")) {
            reg.placed("mjolnir_crater_claimed", Level.OVERWORLD, BlockPos.ZERO);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry on logout stops NEXT_WARN from growing with every player who has ever
        // joined.
        NEXT_WARN.remove(event.getEntity().getUUID());
    }
}
