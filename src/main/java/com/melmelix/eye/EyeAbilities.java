package com.melmelix.eye;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.item.HeavyItemEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

// THE EYE OF AGAMOTTO — the abilities. They are offered only while an Eye is worn and the player knows
// the Vishanti; which ones depends on the Eye's state:
//   0 dormant, 1 Time Stone floating out, 2 Stone taken, 3 awakened.
// Gesture and held-power visuals go out as PlayerFx flags.
@EventBusSubscriber(modid = "melmelix")
public final class EyeAbilities {

    private static final Vector3f GREEN = new Vector3f(0.2F, 0.95F, 0.4F);

    /** Ticks for the awaken/close gesture. */
    public static final int GESTURE_TICKS = 30;

    /** Player UUID -> the Time Stone currently floating out of their Eye. */
    private static final java.util.Map<java.util.UUID, HeavyItemEntity> FLOATING =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Entity tag marking a Time Stone floated out of an Eye. */
    private static final String STONE_TAG = "melmelix.eye_stone";

    /** Running gestures: player UUID -> {startTick, opening ? 1 : 0}. The Eye's state changes when the
     *  gesture completes. */
    private static final java.util.Map<java.util.UUID, long[]> GESTURE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** The player's Eye, wherever it's worn (chest slot first, then a bauble). EMPTY if none. */
    public static ItemStack worn(Player player) {
        // Chest slot is checked first, so a chest Eye wins over one in the accessory slot.
        ItemStack c = player.getItemBySlot(EquipmentSlot.CHEST);
        if (c.getItem() instanceof EyeItem) return c;
        ItemStack a = AccessorySlot.get(player);
        if (a.getItem() instanceof EyeItem) return a;
        return ItemStack.EMPTY;
    }

    /** The Eye abilities currently on offer (server-authoritative): none without a worn Eye and knowledge
     *  of the Vishanti, otherwise chosen by the worn Eye's state. */
    public static java.util.List<GemAbility> offered(Player player) {
        ItemStack eye = worn(player);
        // Both a worn Eye and knowledge of the Vishanti are required; state 2 offers nothing.
        if (eye.isEmpty() || !Vishanti.knows(player)) return java.util.List.of();
        return switch (EyeItem.state(eye)) {
            case 0 -> java.util.List.of(GemAbility.EYE_AWAKEN);
            case 1 -> java.util.List.of(GemAbility.OPEN_EYE);
            case 3 -> java.util.List.of(GemAbility.EYE_FREEZE, GemAbility.EYE_SLOW,
                    GemAbility.EYE_HASTE, GemAbility.EYE_HALT, GemAbility.EYE_CLOSE, GemAbility.OPEN_EYE);
            default -> java.util.List.of();
        };
    }

    private EyeAbilities() {}

    // ------------------------------------------------------------------------------------------
    //  HELD POWERS — freeze / slow / halt-projectiles, streamed while held
    // ------------------------------------------------------------------------------------------

    /** Registers the Eye's abilities and its per-player effect flags. */
    public static void register() {
        Vishanti.init();
        PlayerFx.addSource(EyeAbilities::fx);
        // The held Time Stone powers.
        ServerAbilities.register(GemAbility.EYE_FREEZE, new Hold(GemAbility.EYE_FREEZE) {
            @Override public void hold(net.minecraft.server.level.ServerPlayer player, boolean started) {
                freeze(player, started);
            }
        });
        ServerAbilities.register(GemAbility.EYE_SLOW, new Hold(GemAbility.EYE_SLOW) {
            @Override public void hold(net.minecraft.server.level.ServerPlayer player, boolean started) {
                slow(player, started);
            }
        });
        ServerAbilities.register(GemAbility.EYE_HALT, new Hold(GemAbility.EYE_HALT) {
            @Override public void hold(net.minecraft.server.level.ServerPlayer player, boolean started) {
                haltAround(player);
                if (started) { rings(player, 6.0); chime(player, player.position(), 1.2F); }
            }
        });
        // The Stone toggle and the awaken/close gestures.
        ServerAbilities.register(GemAbility.OPEN_EYE, new com.melmelix.ability.AbilityHandler() {
            @Override public boolean press(net.minecraft.server.level.ServerPlayer player) {
                return toggle(player);
            }
            @Override public int state(net.minecraft.server.level.ServerPlayer player) {
                ItemStack eye = worn(player);
                return (!eye.isEmpty() && EyeItem.state(eye) == 1) ? 1 : 0;
            }
        });
        ServerAbilities.register(GemAbility.EYE_AWAKEN, new AbilityHandler() {
            @Override public boolean press(net.minecraft.server.level.ServerPlayer player) {
                return gesture(player, true);
            }
            @Override public int state(net.minecraft.server.level.ServerPlayer player) {
                long[] g = GESTURE.get(player.getUUID());
                return (g != null && g[1] == 1L) ? 1 : 0;
            }
        });
        ServerAbilities.register(GemAbility.EYE_CLOSE, new AbilityHandler() {
            @Override public boolean press(net.minecraft.server.level.ServerPlayer player) {
                return gesture(player, false);
            }
            @Override public int state(net.minecraft.server.level.ServerPlayer player) {
                long[] g = GESTURE.get(player.getUUID());
                return (g != null && g[1] == 0L) ? 1 : 0;
            }
        });
    }
    /** A held power whose state is whether its ability is currently held. */
    private abstract static class Hold implements com.melmelix.ability.AbilityHandler {
        private final GemAbility ability;
        Hold(GemAbility ability) { this.ability = ability; }
        @Override public int state(net.minecraft.server.level.ServerPlayer player) {
            return com.melmelix.ability.ServerAbilities.isHeld(player, ability) ? 1 : 0;
        }
    }

    /** Per-player effect flags: one bit for a running awaken gesture, one for a running close gesture,
     *  and one while any held power is held. */
    private static int fx(ServerPlayer player) {
        int bits = 0;
        long[] g = GESTURE.get(player.getUUID());
        if (g != null) {
            // Exactly one of the two gesture bits is set, chosen by the stored direction flag (1 =
            // awaken, 0 = close).
            bits |= (g[1] == 1L) ? 0x10000000 : 0x20000000;
        }
        for (GemAbility a : HOLDS) {
            if (com.melmelix.ability.ServerAbilities.isHeld(player, a)) {
                // One bit covers all held powers, so the loop stops at the first held one.
                bits |= 0x40000000; break;
            }
        }
        return bits;
    }

    /** The Eye's held powers. */
    private static final java.util.List<GemAbility> HOLDS =
            java.util.List.of(GemAbility.EYE_FREEZE, GemAbility.EYE_SLOW, GemAbility.EYE_HALT);

    /** FREEZE: freezes the aimed target plus every non-friendly living thing in a cone ahead within 12
     *  blocks, for 25 ticks; re-applied every fourth tick while held. */
    private static void freeze(ServerPlayer player, boolean fresh) {
        // The first tick of a hold always runs; after that it repeats every 4 ticks, which keeps a
        // 25-tick freeze refreshed with margin.
        if (!fresh && player.tickCount % 4 != 0) return;         // held: every fourth tick
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        net.minecraft.world.phys.Vec3 end = eye.add(look.scale(24.0));
        java.util.Set<net.minecraft.world.entity.LivingEntity> hit = new java.util.LinkedHashSet<>();
        // the aimed ray — always affects its mark
        net.minecraft.world.phys.EntityHitResult ray = net.minecraft.world.entity.projectile.ProjectileUtil
                .getEntityHitResult(player.level(), player, eye, end,
                        new net.minecraft.world.phys.AABB(eye, end).inflate(1.5),
                        en -> en instanceof net.minecraft.world.entity.LivingEntity le && le.isAlive() && le != player, 0.6F);
        if (ray != null && ray.getEntity() instanceof net.minecraft.world.entity.LivingEntity aimed) hit.add(aimed);
        // plus everything non-friendly in the cone ahead
        for (net.minecraft.world.entity.LivingEntity e : player.level().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, player.getBoundingBox().inflate(12.0),
                en -> en != player && en.isAlive() && !friendly(player, en))) {
            net.minecraft.world.phys.Vec3 to = e.position().add(0, e.getBbHeight() / 2.0, 0).subtract(eye);
            // Dot product above 0.6 with the unit look vector means within roughly 53 degrees of
            // the aim; the ray reaches 24 blocks but the cone only 12.
            if (to.length() < 12.0 && to.normalize().dot(look) > 0.6) hit.add(e);
        }
        for (net.minecraft.world.entity.LivingEntity e : hit) {
            boolean newly = !com.melmelix.magic.MagicFreeze.isFrozen(e);
            com.melmelix.magic.MagicFreeze.freeze(e, 25);
            if (e instanceof net.minecraft.world.entity.Mob mob) {   // pin the brain, not just time
                mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                mob.getNavigation().stop();
            }
            // Particles only for targets that were not already frozen, or on the first tick, to
            // avoid re-spamming every refresh.
            if (newly || fresh) glow(player, e, 30);
        }
        if (fresh) {
            rings(player, 3.0);
            chime(player, player.position(), 0.5F);
            if (hit.isEmpty()) player.displayClientMessage(Component.translatable("message.melmelix.eye.nothing"), true);
        }
    }

    /** SLOW: a held field within 12 blocks that slows, fatigues and weakens non-friendly living things and
     *  drags their motion; re-applied every 10 ticks. Time-immune foes
     *  ({@link com.melmelix.earth10005.DoomEntity#keepsTime}) are skipped. */
    private static void slow(ServerPlayer player, boolean fresh) {
        // Effects last 40 ticks and are reapplied every 10, so they never lapse while the field is
        // held.
        if (!fresh && player.tickCount % 10 != 0) return;
        java.util.List<net.minecraft.world.entity.LivingEntity> near = player.level().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, player.getBoundingBox().inflate(12.0),
                e -> e != player && e.isAlive() && !friendly(player, e));
        near.removeIf(e -> com.melmelix.earth10005.DoomEntity.keepsTime(e, true));   // time-immune: no effect
        for (net.minecraft.world.entity.LivingEntity e : near) {
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 40, 3), player);
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN, 40, 2), player);   // swings lag too
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS, 40, 1), player);
            // Scaling by 0.2 each pass cuts a target's current velocity to a fifth; e.g. 0.5
            // blocks/tick becomes 0.1.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.2));     // drag their current motion
            e.hurtMarked = true;                                     // send the drag to their client now
            if (fresh) glow(player, e, 12);
        }
        if (fresh) { rings(player, 12.0); chime(player, player.position(), 0.4F); }
    }

    /** Tamed animals you own, allies, and players you may not harm — never struck by your own powers. */
    private static boolean friendly(ServerPlayer player, net.minecraft.world.entity.LivingEntity e) {
        return (e instanceof net.minecraft.world.entity.TamableAnimal t && t.isOwnedBy(player))
                || e.isAlliedTo(player)
                || (e instanceof Player other && !player.canHarmPlayer(other));
    }

    /** HALT: stop every moving projectile within 12 blocks that isn't yours and freeze it in mid-air for
     *  60 ticks via {@link com.melmelix.magic.MagicFreeze}. Time-immune projectiles are skipped. */
    private static void haltAround(ServerPlayer player) {
        for (net.minecraft.world.entity.projectile.Projectile p : player.level().getEntitiesOfClass(
                net.minecraft.world.entity.projectile.Projectile.class, player.getBoundingBox().inflate(12.0),
                p -> p.getOwner() != player && !com.melmelix.magic.MagicFreeze.isFrozen(p)
                        && p.getDeltaMovement().lengthSqr() > 0.01
                        && !com.melmelix.earth10005.DoomEntity.keepsTime(p, true))) {
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.setNoGravity(true);
            p.hurtMarked = true;
            com.melmelix.magic.MagicFreeze.freezeProjectile(p, 60);
            ((net.minecraft.server.level.ServerLevel) player.level()).sendParticles(
                    new net.minecraft.core.particles.DustParticleOptions(GREEN, 1.0F),
                    p.getX(), p.getY(), p.getZ(), 6, 0.2, 0.2, 0.2, 0);
        }
    }

    // ------------------------------------------------------------------------------------------
    //  AWAKEN / CLOSE GESTURE — turns the Eye between dormant (0) and awakened (3)
    // ------------------------------------------------------------------------------------------

    /** Begin the awaken (openThrice) or close gesture. Returns whether it started. */
    private static boolean gesture(ServerPlayer player, boolean openThrice) {
        ItemStack eye = worn(player);
        // Only one gesture per player at a time; a second press while turning is refused and
        // returns false.
        if (eye.isEmpty() || GESTURE.containsKey(player.getUUID())) return false;  // missing / already turning
        boolean can = EyeItem.state(eye) == (openThrice ? 0 : 3);
        if (!can) return false;
        GESTURE.put(player.getUUID(), new long[]{player.serverLevel().getGameTime(), openThrice ? 1L : 0L});
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 0.8F, 1.3F); // a stirring of rune-plate
        return true;
    }

    /** Server tick of a running gesture: sounds at its turning point, green sparkles after it while
     *  awakening, and the state change once {@link #GESTURE_TICKS} have passed. Cancelled if the Eye is
     *  no longer worn or the player dies. */
    private static void tickGesture(ServerPlayer player) {
        long[] g = GESTURE.get(player.getUUID());
        if (g == null) return;
        long age = player.serverLevel().getGameTime() - g[0];
        boolean openThrice = g[1] == 1L;
        ItemStack eye = worn(player);
        // A negative age means the game time went backwards relative to the stored start tick, so
        // the gesture is dropped instead of waiting indefinitely.
        if (eye.isEmpty() || !player.isAlive() || age < 0) {
            GESTURE.remove(player.getUUID());
            return;
        }
        net.minecraft.world.phys.Vec3 head = chest(player);
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // With GESTURE_TICKS at 30 this is tick 18; integer division means the check fires exactly
        // once only if the age lands on that value, which holds since the gesture is ticked every
        // player tick.
        if (age == GESTURE_TICKS * 3 / 5) {   // the turning point
            level.playSound(null, head.x, head.y, head.z,
                    openThrice ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 1.0F, 1.6F);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 1.4F);
            chime(player, head, openThrice ? 1.0F : 0.6F);
        }
        if (openThrice && age > GESTURE_TICKS * 3 / 5 && age % 2 == 0) {   // a green sparkle lingers as it awakens
            level.sendParticles(new DustParticleOptions(GREEN, 0.7F), head.x, head.y, head.z, 3, 0.15, 0.15, 0.15, 0);
        }
        if (age >= GESTURE_TICKS) {             // the gesture is complete
            GESTURE.remove(player.getUUID());
            // The state is rechecked at completion because it may have been changed meanwhile; the
            // gesture then ends without changing anything.
            if (EyeItem.state(eye) == (openThrice ? 0 : 3)) {   // still in the state it started from
                EyeItem.setState(eye, openThrice ? 3 : 0);
            }
        }
    }

    private static void rings(ServerPlayer player, double radius) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        int n = 48;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            // Rings are spaced by a third of the radius but at least one block; e.g. radius 12
            // gives rings at 1, 5 and 9, radius 3 gives 1, 2 and 3.
            for (double r = 1.0; r <= radius; r += Math.max(1.0, radius / 3.0)) {
                level.sendParticles(new DustParticleOptions(GREEN, 1.1F),
                        player.getX() + Math.cos(a) * r, player.getY() + 1.0, player.getZ() + Math.sin(a) * r,
                        1, 0.0, 0.05, 0.0, 0);
            }
        }
    }

    private static void glow(ServerPlayer caster, Entity at, int count) {
        ((net.minecraft.server.level.ServerLevel) caster.level()).sendParticles(
                new DustParticleOptions(GREEN, 1.4F), at.getX(), at.getY() + at.getBbHeight() / 2.0, at.getZ(),
                count, at.getBbWidth() / 2.0 + 0.3, at.getBbHeight() / 2.0 + 0.3, at.getBbWidth() / 2.0 + 0.3, 0);
    }

    private static void chime(ServerPlayer player, Vec3 at, float pitch) {
        player.level().playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.5F, pitch);
    }

    // ------------------------------------------------------------------------------------------
    //  OPEN / CLOSE THE EYE — the time-stone float
    // ------------------------------------------------------------------------------------------

    //   3 awakened ── toggle ──▶ 1 Stone floating out ── toggle ──▶ 3 awakened
    //   1 Stone floating out ── Stone picked up ──▶ 2 Stone taken

    /** Chest height, where the Stone floats out from. */
    private static Vec3 chest(Player player) { return player.position().add(0, 1.15, 0); }

    /** Toggle the Stone: call a floating Stone back into the awakened Eye, or float it out in front of
     *  the chest. Returns whether anything changed. */
    private static boolean toggle(ServerPlayer player) {
        ItemStack eye = worn(player);
        if (eye.isEmpty()) return false;
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        if (EyeItem.state(eye) == 1) {        // Stone out: call it back
            // The map entry is removed before discarding, so the player tick does not see a
            // removed Stone and treat it as picked up.
            var prior = FLOATING.remove(player.getUUID());
            if (prior != null && !prior.isRemoved()) prior.discard();
            EyeItem.setState(eye, 3);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.2F, 0.8F);
            chime(player, player.position(), 0.8F);
            return true;
        }
        // States 0 and 2 cannot release the Stone; only state 3 does.
        if (EyeItem.state(eye) != 3) return false;   // only an awakened Eye lets the Stone out
        EyeItem.setState(eye, 1);
        HeavyItemEntity stone = new HeavyItemEntity(com.melmelix.registry.ModEntities.HEAVY_ITEM.get(), level);
        stone.setItem(new ItemStack(com.melmelix.registry.ModItems.TIME_STONE.get()));
        Vec3 c = chest(player);
        stone.moveTo(c.x, c.y, c.z, 0, 0);
        stone.setNoGravity(true);            // it floats
        stone.setUnlimitedLifetime();
        stone.setPickUpDelay(10);            // a short delay before it can be picked up
        stone.addTag(STONE_TAG);
        level.addFreshEntity(stone);
        // Tracked by player UUID; a second Stone would overwrite this entry, but state 1 blocks a
        // second toggle-out.
        FLOATING.put(player.getUUID(), stone);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 1.5F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0F, 1.2F);
        return true;
    }

    /** A floating Stone saved with its chunk is not restored on load; its Eye has already taken it back. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && event.getEntity() instanceof HeavyItemEntity h
                && h.getTags().contains(STONE_TAG)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        tickGesture(player);
        var floating = FLOATING.get(player.getUUID());
        ItemStack eye = worn(player);

        // No Eye worn: every 10 ticks, put any awakened Eye left in the inventory back to dormant.
        if (eye.isEmpty() && player.tickCount % 10 == 0) {
            for (ItemStack s : player.getInventory().items) {
                if (s.getItem() instanceof EyeItem && EyeItem.state(s) == 3) EyeItem.setState(s, 0);
            }
        }

        // Without a tracked Stone, for instance after a server restart clears the in-memory map, a
        // worn Eye left in state 1 is restored to awakened.
        if (floating == null) {
            // nothing floats: a worn Eye still marked "Stone out" falls back to awakened
            if (!eye.isEmpty() && EyeItem.state(eye) == 1) EyeItem.setState(eye, 3);
            return;
        }

        // The floating Stone was discarded from outside (picked up): its Eye is left without it.
        if (floating.isRemoved()) {
            FLOATING.remove(player.getUUID());
            // Only a DISCARDED removal counts as taken; other removal reasons just drop the
            // tracking without changing any Eye.
            if (floating.getRemovalReason() == Entity.RemovalReason.DISCARDED) {
                ItemStack inv = findOpen(player);
                if (!inv.isEmpty()) EyeItem.setState(inv, 2);
                player.displayClientMessage(Component.translatable("message.melmelix.eye.taken")
                        .withStyle(ChatFormatting.DARK_GREEN), true);
            }
            return;
        }

        // The worn Eye has its Stone out and you're here: hold the Stone in front of you.
        if (!eye.isEmpty() && EyeItem.state(eye) == 1 && floating.level() == player.level() && player.isAlive()) {
            // t rises from 0 to 1 over the Stone's first 20 ticks, moving it from 0.4 to 1.4
            // blocks ahead and 0.25 blocks up.
            float t = Math.min(1F, floating.tickCount / 20F);           // ease up out of the chest
            net.minecraft.world.phys.Vec3 look = player.getLookAngle().multiply(1, 0, 1);
            // Looking straight up or down leaves almost no horizontal component, so a fixed
            // direction stands in to avoid normalising a near-zero vector.
            if (look.lengthSqr() < 1.0e-4) look = new net.minecraft.world.phys.Vec3(0, 0, 1); else look = look.normalize();
            net.minecraft.world.phys.Vec3 target = chest(player).add(look.scale(0.4 + 1.0 * t))
                    .add(0, 0.25 * t + 0.06 * Math.sin(floating.tickCount * 0.12), 0);
            floating.setPos(target.x, target.y, target.z);
            floating.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            if (floating.tickCount % 3 == 0)
                player.serverLevel().sendParticles(new DustParticleOptions(GREEN, 0.8F),
                        target.x, target.y + 0.15, target.z, 2, 0.12, 0.12, 0.12, 0);
        } else {                              // a stale Stone (Eye unequipped, other dimension, dead) lapses:
            floating.discard();               // the worn Eye goes back to awakened, a carried one to dormant
            FLOATING.remove(player.getUUID());
            ItemStack inv = findOpen(player);
            // Only the worn Eye returns to awakened; an Eye found elsewhere in the inventory is
            // reset to dormant.
            if (!inv.isEmpty()) EyeItem.setState(inv, !eye.isEmpty() && inv == eye ? 3 : 0);
        }
    }

    /** The Eye with its Stone out (state 1) — worn first, else in the inventory. EMPTY if none. */
    private static ItemStack findOpen(ServerPlayer player) {
        ItemStack worn = worn(player);
        if (!worn.isEmpty() && EyeItem.state(worn) == 1) return worn;
        for (ItemStack s : player.getInventory().items) {
            if (s.getItem() instanceof EyeItem && EyeItem.state(s) == 1) return s;
        }
        return ItemStack.EMPTY;
    }
}
