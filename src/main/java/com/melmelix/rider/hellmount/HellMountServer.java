package com.melmelix.rider.hellmount;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.RiderMastery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Hellfire life cycle — server-authoritative. While a qualifying player's flame is on, this layer lights their
 * current mount and their nearby tamed-wolf pack. It:
 *   - periodically (per player, throttled) adopts the mount and collects the owner's hounds up to the configured cap;
 *   - on ignition stamps {@link HellMount#HELLFIRE}, adds transient stat modifiers (mount speed/jump/fall; hound
 *     health/armor/attack/speed), and tells trackers to show the visual;
 *   - about a second after ignition plays a burst of fire sounds plus the creature's cry;
 *   - cancels fire damage to Hellfire'd entities, and on loss of validity / flame off / dismount / logout strips the
 *     modifiers, stamp and visual.
 * Places no blocks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HellMountServer {

    private HellMountServer() {}

    /** Live Hellfire'd entities on this server — keeps per-tick maintenance to the handful present. */
    private static final Set<LivingEntity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    // Stable modifier ids (addTransient/remove keeps re-apply idempotent, no stacking).
    private static final ResourceLocation SPEED = MelmeLixMod.id("hellfire_speed");
    private static final ResourceLocation JUMP  = MelmeLixMod.id("hellfire_jump");
    private static final ResourceLocation FALL  = MelmeLixMod.id("hellfire_fall");
    private static final ResourceLocation HEALTH = MelmeLixMod.id("hellfire_health");
    private static final ResourceLocation ARMOR  = MelmeLixMod.id("hellfire_armor");
    private static final ResourceLocation ATTACK = MelmeLixMod.id("hellfire_attack");

    /** ~1 second after ignition (ticks) — the burst and cry that follow the immediate ignite sound. */
    private static final int BURST_TICK = Math.round(20F);

    /**
     * The flame listener is the immediate path: flame on adopts at once with the pack, so the
     * first ignite doesn't wait for the next throttled player tick; flame off strips everything
     * this owner lit.
     */
    static void init() { Rider.addFlameListener((player, on) -> {
        if (on) scan(player, true); else extinguishOwned(player.getUUID());
    }); }

    // ==================================================================================================== projection

    /** Can this player project Hellfire at all? Alive, not spectating, flame on, contract worn, tier ≥ min. */
    public static boolean qualifies(ServerPlayer p) {
        // Checked on every scan and every validity pass, so losing any one of these (death,
        // spectator, flame off, contract off, tier drop) ends the Hellfire on the next check.
        return p != null && p.isAlive() && !p.isSpectator() && Rider.isFlameOn(p) && Rider.contractWorn(p)
                && RiderMastery.powerTier(p) >= HellMountConfig.get(HellMountConfig.MIN_TIER, 1);
    }
    private static boolean mountsOn() { return HellMountConfig.get(HellMountConfig.MOUNTS, true); }
    private static boolean houndsOn() { return HellMountConfig.get(HellMountConfig.HOUNDS, true); }

    /** Player-driven adopt pass: light the player's current mount and, if asked, collect their pack. */
    public static void scan(ServerPlayer p, boolean hounds) {
        if (!qualifies(p)) return;
        Entity v = p.getVehicle();
        // The isHellfire test keeps a re-scan every 5 ticks from re-igniting the same mount, which
        // would reset its since stamp and replay the ignition sounds.
        if (mountsOn() && v instanceof LivingEntity mount && HellMount.isMountType(v)
                && !HellMount.isHellfire(v) && mount.isAlive())
            ignite(mount, p, HellState.Kind.MOUNT);
        if (hounds && houndsOn()) houndScan(p);
    }

    /** Ignites the nearest owned, non-sitting hound candidates in range, up to the configured cap. */
    private static void houndScan(ServerPlayer p) {
        int max = HellMountConfig.get(HellMountConfig.MAX_HOUNDS, 3);
        // A cap of zero or less disables hounds without touching the mount path.
        if (max <= 0) return;
        double range = HellMountConfig.get(HellMountConfig.HOUND_RANGE, 24);
        List<Wolf> wolves = p.level().getEntitiesOfClass(Wolf.class, p.getBoundingBox().inflate(range),
                w -> HellMount.isHoundCandidate(w) && w.isOwnedBy(p) && !w.isOrderedToSit());
        UUID id = p.getUUID();
        int lit = 0;
        // Hounds already lit by this owner count against the cap, so the periodic re-scan only
        // tops the pack up. With cap 3 and 2 lit, at most one more is ignited.
        for (LivingEntity e : ACTIVE) { HellState s = HellMount.state(e); if (s.kind() == HellState.Kind.HOUND && s.owner().equals(id)) lit++; }
        if (lit >= max) return;
        // Nearest first, so when more candidates exist than free slots the closest ones win.
        wolves.sort(Comparator.comparingDouble(w -> w.distanceToSqr(p)));
        for (Wolf w : wolves) { if (lit >= max) break; if (HellMount.isHellfire(w)) continue; ignite(w, p, HellState.Kind.HOUND); lit++; }
    }

    // ========================================================================================================== ignite

    /** Adopt {@code e} under {@code owner}: stamp, modifiers, visual, ignition sound. Server-only. */
    public static void ignite(LivingEntity e, ServerPlayer owner, HellState.Kind kind) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // The stamp records the game time of ignition; the server tick compares against it to fire
        // the burst exactly BURST_TICK ticks later.
        e.setData(HellMount.HELLFIRE.get(), new HellState(owner.getUUID(), kind, level.getGameTime()));
        // Registration must precede any validity check, since maintenance only visits entities in
        // ACTIVE.
        ACTIVE.add(e);
        modifiers(e, kind, true);
        e.clearFire();   // never actually burn (the fire is a visual only)
        PacketDistributor.sendToPlayersTrackingEntity(e, new HellMountPayload(e.getId(), true, true));
        double x = e.getX(), y = e.getY() + e.getBbHeight() * 0.5, z = e.getZ();
        level.playSound(null, x, y, z, SoundEvents.BONE_BLOCK_BREAK, SoundSource.NEUTRAL, 1.0F, 0.55F);
        level.playSound(null, x, y, z, SoundEvents.BASALT_BREAK, SoundSource.NEUTRAL, 0.9F, 0.5F);
    }

    // ======================================================================================================= extinguish

    /** Strip {@code e} from the Hellfire state: modifiers off, stamp + visual cleared. {@code withPuff} = animate and play the end sounds. */
    public static void extinguish(LivingEntity e, boolean withPuff) {
        HellState s = HellMount.state(e);
        // Removed from ACTIVE even when the stamp is already gone, so a stale entry can't linger.
        ACTIVE.remove(e);
        // Returning here makes extinguish safe to call twice: the second call finds NONE and does
        // nothing more.
        if (!s.active()) return;
        e.removeData(HellMount.HELLFIRE.get());
        // Stripping uses the kind from the stamp read before removal; reading after removeData
        // would yield NONE and skip the modifiers.
        modifiers(e, s.kind(), false);
        if (e.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersTrackingEntity(e, new HellMountPayload(e.getId(), false, withPuff));
            if (withPuff) {
                double x = e.getX(), y = e.getY() + e.getBbHeight() * 0.5, z = e.getZ();
                level.playSound(null, x, y, z, SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.8F, 0.6F);
                level.playSound(null, x, y, z, SoundEvents.LAVA_EXTINGUISH, SoundSource.NEUTRAL, 0.5F, 0.7F);
            }
        }
    }

    /** Owner logged out or their flame went out: extinguish every Hellfire'd entity that owner lit (with end sounds). */
    private static void extinguishOwned(UUID owner) {
        // Iterates a copy because extinguish removes from ACTIVE during the loop.
        for (LivingEntity e : new ArrayList<>(ACTIVE)) if (HellMount.state(e).owner().equals(owner)) extinguish(e, true);
    }

    /** Apply (or strip) the transient stat modifiers for {@code kind}. Hound HP keeps its HP fraction across changes. */
    private static void modifiers(LivingEntity e, HellState.Kind kind, boolean apply) {
        if (kind == HellState.Kind.MOUNT) {
            mod(e, Attributes.MOVEMENT_SPEED, SPEED, HellMountConfig.get(HellMountConfig.MOUNT_SPEED, 0.5), AttributeModifier.Operation.ADD_MULTIPLIED_BASE, apply);
            mod(e, Attributes.JUMP_STRENGTH,  JUMP,  HellMountConfig.get(HellMountConfig.MOUNT_JUMP,  0.3), AttributeModifier.Operation.ADD_MULTIPLIED_BASE, apply);
            mod(e, Attributes.SAFE_FALL_DISTANCE, FALL, 6.0, AttributeModifier.Operation.ADD_VALUE, apply);   // softer landings
        } else if (kind == HellState.Kind.HOUND) {
            // The fraction is taken before the max-health modifier changes. Example: 10 of 40 HP
            // is 0.25; after the +20 is stripped, max is 20 and health becomes 5.
            float share = e.getMaxHealth() > 0 ? e.getHealth() / e.getMaxHealth() : 1F;   // preserve the wolf's current % across the max change
            mod(e, Attributes.MAX_HEALTH,    HEALTH, HellMountConfig.get(HellMountConfig.HOUND_HEALTH, 20.0), AttributeModifier.Operation.ADD_VALUE, apply);
            mod(e, Attributes.ARMOR,         ARMOR,  HellMountConfig.get(HellMountConfig.HOUND_ARMOR,   8.0), AttributeModifier.Operation.ADD_VALUE, apply);
            mod(e, Attributes.ATTACK_DAMAGE, ATTACK, HellMountConfig.get(HellMountConfig.HOUND_ATTACK,  4.0), AttributeModifier.Operation.ADD_VALUE, apply);
            mod(e, Attributes.MOVEMENT_SPEED, SPEED, HellMountConfig.get(HellMountConfig.HOUND_SPEED,  0.2), AttributeModifier.Operation.ADD_MULTIPLIED_BASE, apply);
            // The floor of 1 keeps the strip from leaving a living wolf at 0 HP when the fraction
            // rounds down.
            if (e.isAlive()) e.setHealth(Math.max(1F, share * e.getMaxHealth()));
        }
    }

    /** Idempotent single-modifier set/strip: always remove first, re-add only when applying. */
    private static void mod(LivingEntity e, Holder<Attribute> attr, ResourceLocation id, double amount, AttributeModifier.Operation op, boolean apply) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        // Removing by id first means applying twice never stacks and stripping an absent modifier
        // is harmless.
        inst.removeModifier(id);
        // A configured amount of zero leaves the modifier off entirely rather than adding a no-op.
        if (apply && amount != 0.0) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    // ========================================================================================================== ticks

    /** ~4×/sec per player: adopt the mount / rebuild the pack ONLY while the fire is burning (stable, idempotent adopt — no flicker). */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Every 5 ticks the mount is checked; only when tickCount is also a multiple of 20 is the
        // pack collected.
        if ((p.tickCount % 5) == 0 && Rider.isFlameOn(p))
            scan(p, (p.tickCount % 20) == 0);   // ~1/sec pack-collect; the mount-adopt every ~5t tracks dismount/remount
    }

    /** Maintenance over only the live-Hellfire entities: bounded validity + 1s burst, then self-heal. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (LivingEntity e : new ArrayList<>(ACTIVE)) {
            // Entries are also pruned here because the weak set only drops them once collected,
            // not when they die.
            if (e.isRemoved() || !e.isAlive()) { ACTIVE.remove(e); continue; }
            HellState s = HellMount.state(e);
            if (!s.active()) { ACTIVE.remove(e); continue; }
            if (e.isOnFire()) e.clearFire();                       // hold the never-burning guarantee (also caught by the damage cancel)
            long age = e.level().getGameTime() - s.since();
            // Equality, not greater-or-equal, so the burst plays once; a tick skipped for this
            // entity at that exact age means no burst.
            if (age == BURST_TICK) burst(e);                       // the ~1s burst + cry
            // Adding the entity id spreads validity checks across the 5-tick cycle instead of
            // checking every entity on the same tick.
            if (((e.tickCount + e.getId()) % 5) == 0 && !valid(e, s, server)) extinguish(e, true);
        }
    }

    /** Still valid iff the owner is online in the same level and qualifies, and the link holds (mount ridden by owner / hound tamed-owned-near). */
    private static boolean valid(LivingEntity e, HellState s, MinecraftServer server) {
        ServerPlayer owner = server.getPlayerList().getPlayer(s.owner());
        // A different level counts as a break even if the owner is online, so changing dimension
        // ends the Hellfire.
        if (owner == null || owner.level() != e.level() || !qualifies(owner)) return false;
        if (s.kind() == HellState.Kind.MOUNT) return mountsOn() && e.hasPassenger(owner);
        // Validity uses 1.6× the adopt range, so a hound adopted at 24 blocks stays lit until
        // about 38.4, and one hovering at the edge doesn't flip on and off.
        double r = HellMountConfig.get(HellMountConfig.HOUND_RANGE, 24) * 1.6;   // hysteresis so it can't strobe
        return houndsOn() && e instanceof Wolf w && w.isTame() && w.isOwnedBy(owner) && !w.isOrderedToSit()
                && !w.isBaby() && w.distanceToSqr(owner) < r * r;
    }

    /** The beat a second after the ignite sound: Fire Charge use, Blaze shot, and the creature's cry. */
    private static void burst(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        double x = e.getX(), y = e.getY() + e.getBbHeight() * 0.5, z = e.getZ();
        level.playSound(null, x, y, z, SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 0.55F);
        level.playSound(null, x, y, z, SoundEvents.BLAZE_SHOOT,    SoundSource.NEUTRAL, 0.8F, 0.45F);
        SoundEvent cry = cry(e.getType());
        if (cry != null) level.playSound(null, x, y, z, cry, SoundSource.NEUTRAL, 1.0F, 0.5F);
    }

    /** Threatening cries by species — null means no cry is played. */
    private static SoundEvent cry(EntityType<?> type) {
        if (type == EntityType.HORSE) return SoundEvents.HORSE_ANGRY;
        if (type == EntityType.DONKEY) return SoundEvents.DONKEY_ANGRY;
        if (type == EntityType.MULE) return SoundEvents.MULE_ANGRY;
        if (type == EntityType.SKELETON_HORSE) return SoundEvents.SKELETON_HORSE_AMBIENT;  // no angry variant
        if (type == EntityType.ZOMBIE_HORSE) return SoundEvents.ZOMBIE_HORSE_AMBIENT;
        if (type == EntityType.LLAMA || type == EntityType.TRADER_LLAMA) return SoundEvents.LLAMA_ANGRY;
        if (type == EntityType.CAMEL) return SoundEvents.CAMEL_AMBIENT;                    // no angry variant
        if (type == EntityType.PIG) return SoundEvents.PIG_HURT;
        if (type == EntityType.STRIDER) return SoundEvents.STRIDER_AMBIENT;                // the warbly growl
        if (type == EntityType.WOLF) return SoundEvents.WOLF_GROWL;
        if (type == CreatureRegistry.QUANTUM_ANT.get()) return CreatureRegistry.ANT_ALARM.get();
        return null;
    }

    // ===================================================================================================== lifecycle

    /**
     * The player mounts/dismounts: Hellfire the mount they climb onto, or strip the one they lit on dismount with the
     * end sounds. Hounds are riding-independent and handled by the scan + valid.
     */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only player riders are handled; a mob mounting something never triggers ignition here.
        if (event.getLevel().isClientSide() || !(event.getEntityMounting() instanceof ServerPlayer p)) return;
        Entity target = event.getEntityBeingMounted();
        if (event.isMounting()) {
            if (mountsOn() && qualifies(p) && target instanceof LivingEntity mount
                    && HellMount.isMountType(target) && !HellMount.isHellfire(target))
                ignite(mount, p, HellState.Kind.MOUNT);
        } else if (event.isDismounting() && target instanceof LivingEntity mount
                && HellMount.isHellfire(target) && HellMount.state(target).owner().equals(p.getUUID())) {
            extinguish(mount, true);
        }
    }

    /** A tracker missed the original sync — push the current Hellfire'd state to the viewer (no animation). */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity e
                && HellMount.isHellfire(e)) PacketDistributor.sendToPlayer(viewer, new HellMountPayload(e.getId(), true, false));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { extinguishOwned(event.getEntity().getUUID()); }

    /** An entity leaving the world (chunk unload / removal) drops out of maintenance. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Unloaded entities leave maintenance but keep their stamp; the next tick of maintenance
        // never sees them until a scan or ignite adds them back.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity e) ACTIVE.remove(e);
    }

    // ====================================================================================================== damage

    /** Cancel fire damage to a Hellfire'd entity and put out its burning; a Hellfire'd hound's direct bite sets its
     *  target alight. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        // The fire check returns first, so a Hellfire'd hound hit by fire never reaches the bite
        // branch.
        if (event.getSource().is(DamageTypeTags.IS_FIRE) && HellMount.isHellfire(victim)) {
            event.setCanceled(true);
            victim.clearFire();
            return;
        }
        Entity src = event.getSource().getEntity();
        // Requiring the direct entity to be the hound limits ignition to melee bites.
        if (src instanceof Wolf hound && event.getSource().getDirectEntity() == hound && HellMount.isHellfire(hound)
                && HellMountConfig.get(HellMountConfig.HOUND_IGNITE, true) && !victim.fireImmune())
            victim.igniteForSeconds(4F);   // the hound's bite sets its prey ablaze, like any fire-aspect
    }

    // ================================================================================================= lava mastery

    /**
     * A Hellfire'd mount that doesn't already walk on lava floats ON the lava rather than sinking. Runs on whichever
     * side controls the entity.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        // The emptiness check on the side's own registry skips all remaining tests cheaply for
        // every other entity in the world.
        if ((e.level().isClientSide ? HellMount.CLIENT.isEmpty() : ACTIVE.isEmpty())
                || !HellMount.isMountType(e) || HellMount.walksLavaAlready(e) || !e.isControlledByLocalInstance()
                || !HellMount.isHellfire(e) || !HellMountConfig.get(HellMountConfig.LAVA_WALK, true)) return;
        lavaWalk(e);
    }

    /** Keep a Hellfire mount on the lava: submerged (lava above too) → rise; slightly sunk into the surface → snap
     *  onto the top. Anything above the surface is left free so it can still jump OUT. */
    static void lavaWalk(Entity e) {
        Level level = e.level();
        Vec3 v = e.getDeltaMovement();
        BlockPos feet = BlockPos.containing(e.getX(), e.getY(), e.getZ());
        FluidState fs = level.getFluidState(feet);
        // Only the block at the feet is examined, so a mount straddling a lava edge is handled by
        // whichever block holds its feet.
        if (!fs.is(FluidTags.LAVA)) return;
        double top = feet.getY() + fs.getHeight(level, feet);
        BlockPos above = feet.above();
        if (level.getFluidState(above).is(FluidTags.LAVA)) {          // submerged: float UP to the surface
            // Upward speed is raised to at least 0.22 but never lowered, so a faster rise is kept.
            e.setDeltaMovement(v.x, Math.max(v.y, 0.22), v.z);
            e.resetFallDistance();
            return;
        }
        double sink = top - e.getY();                                 // top − feet: positive = feet below the surface
        // Example: lava top at 64.9 and feet at 64.5 gives a sink of 0.4, which snaps to 64.9;
        // feet at 65.2 give −0.3 and are left alone.
        if (sink < 0 || sink > 0.95) return;                          // above the surface (hopping out) or too deep — leave physics alone
        e.setPos(e.getX(), top, e.getZ());                            // snap onto the lava surface
        // Downward speed is clamped to zero so the snap isn't undone by the next move.
        e.setDeltaMovement(v.x, Math.max(v.y, 0.0), v.z);
        e.setOnGround(true);
        e.resetFallDistance();
    }
}
