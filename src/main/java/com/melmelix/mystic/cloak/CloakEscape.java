/*
 * Runs a near-death escape for flying players. A low-priority post-damage listener decides whether
 * a hit starts an escape, and begin picks a flat away direction, searches for a landing spot,
 * computes a midpoint apex and records a Run keyed by UUID. The tick listener moves each Run from
 * HOLD to FLY once the sentry wrap has lasted long enough, then ends it through finish on arrival
 * or overrun. RUNS, READY and SAFE are shared state read by the damage, fall and lifecycle
 * listeners, and every phase change is sent to the client as a CloakNet.Escape packet.
 */
package com.melmelix.mystic.cloak;

import com.melmelix.flight.Flight;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.portal.PortalSafety;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The cloak escape. A player who may fly, is not grounded and is hit down to
 * {@link CloakConfig#escapeHealth()} of their max health or less gets wrapped by the cloak and carried
 * along a scripted arc to a safe spot away from the attacker, or sent off on a glide if no spot is found.
 *
 * <p>Lifecycle: {@link #begin} → cloak wraps (HOLD) → FLY along the path → arrival (or timeout) → DONE.
 * The player ignores damage during the run and for {@link CloakConfig#escapeIframes()} ticks after;
 * the cooldown is {@link CloakConfig#escapeCooldown()} seconds.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CloakEscape {

    /**
     * Phase codes kept in Run.phase and carried in each Escape packet.
     */
    public static final int HOLD = 0, FLY = 1, DONE = 2;
    /**
     * Ticks the sentry must have been in its wrap state before HOLD gives way to FLY.
     */
    private static final int WRAP_TICKS = 12;

    /**
     * Per-player run; dest, apex, flyTicks and glide are fixed in begin, and only phase and
     * phaseAt change as onTick advances it.
     */
    private static final class Run {
        final Vec3 dest;
        final Vec3 apex;
        final int flyTicks;
        final long start;
        final boolean glide;
        int phase = HOLD;
        /**
         * Game tick the current phase began; FLY timing counts from here rather than from start.
         */
        long phaseAt;

        Run(Vec3 dest, Vec3 apex, int flyTicks, long start, boolean glide) {
            this.dest = dest;
            this.apex = apex;
            this.flyTicks = flyTicks;
            this.start = start;
            this.glide = glide;
            this.phaseAt = start;
        }
    }

    /**
     * Holds one entry per live escape; having an entry means escaping() is true and incoming
     * damage is canceled.
     */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();
    /**
     * Game tick before which no new escape may begin; an absent entry reads as 0, so a player with
     * no entry is always ready.
     */
    private static final Map<UUID, Long> READY = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SAFE = new ConcurrentHashMap<>(); // invuln-until tick

    private CloakEscape() {
    }

    /** True while this player is mid-escape. */
    public static boolean escaping(ServerPlayer p) {
        return RUNS.containsKey(p.getUUID());
    }

    // =================================================================== trigger

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()) {
            return;
        }
        // Skipping players already in RUNS keeps a hit during a run, such as one that bypasses
        // invulnerability, from restarting it.
        if (event.getNewDamage() <= 0 || !CloakConfig.escape() || RUNS.containsKey(p.getUUID())) {
            return;
        }
        // With 20 max health and escapeHealth 0.25, health of 5 or less goes on, while 5.5 returns
        // here.
        if (p.getHealth() > p.getMaxHealth() * CloakConfig.escapeHealth()) {
            return;                                          // not near death
        }
        if (!Mystic.flightAllowed(p) || Flight.grounded(p) || p.isSleeping()) {
            return;                                          // no flight, grounded or asleep
        }
        long now = p.level().getGameTime();
        if (READY.getOrDefault(p.getUUID(), 0L) > now) {
            return;
        }
        // For self-inflicted or sourceless damage the last mob that hurt the player is used; that
        // can still be null, which begin handles.
        Entity by = event.getSource().getEntity();
        if (by == null || by == p) {
            by = p.getLastHurtByMob();
        }
        begin(p, by);
    }

    /**
     * Callers are expected to have already checked cooldown and eligibility; begin itself checks
     * neither.
     */
    static void begin(ServerPlayer p, Entity attacker) {
        ServerLevel level = p.serverLevel();
        Vec3 away;
        if (attacker != null && attacker != p) {
            away = p.position().subtract(attacker.position());
        } else {
            away = p.getLookAngle().scale(-1);
        }
        // Height is dropped so only the horizontal direction steers the search.
        away = new Vec3(away.x, 0, away.z);
        // A near-zero vector, such as an attacker straight above or a view straight up or down,
        // falls back to the yaw-based horizontal facing.
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(-Math.sin(Math.toRadians(p.getYRot())), 0, Math.cos(Math.toRadians(p.getYRot())));
        }
        away = away.normalize();

        Vec3 dest = destination(level, p, away);
        boolean glide = dest == null;
        if (glide) {
            // With no spot found, the target is 40 blocks along the away direction and 18 blocks
            // up.
            dest = p.position().add(away.scale(40)).add(0, 18, 0);   // open-sky arc as a fallback
        }

        // Riding, cloak flight and blocking are stopped before the wrap is requested; a refusal
        // returns before anything is recorded, so no cooldown is spent.
        p.stopRiding();
        CloakFlight.forceOff(p);
        CloakBlock.stop(p);
        if (!CloakSentry.escapeWrap(p)) {
            return;                                          // wrap refused — no escape
        }

        Vec3 apex = apex(level, p.position(), dest);
        double len = p.position().distanceTo(apex) + apex.distanceTo(dest);
        // Path length over 2.2 blocks per tick, clamped to 25..80 ticks: 110 blocks gives 50, 30
        // blocks gives 25, and 220 blocks gives 80.
        int fly = (int) Math.max(25, Math.min(80, len / 2.2));
        long now = level.getGameTime();
        RUNS.put(p.getUUID(), new Run(dest, apex, fly, now, glide));
        // Cooldown is set in seconds and stored in ticks.
        READY.put(p.getUUID(), now + CloakConfig.escapeCooldown() * 20L);

        CloakFlight.air(p, true);
        p.resetFallDistance();
        // Every mob within 40 blocks that is targeting the player drops its target.
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(40),
                m -> m.getTarget() == p)) {
            m.setTarget(null);
        }
        // The HOLD packet already carries the full path and duration.
        send(p, HOLD, dest, apex, fly);
        level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // =================================================================== destination / path

    /** A safe spot up to {@link CloakConfig#escapeDistance()} away, roughly in the chosen direction, or null → glide. */
    private static Vec3 destination(ServerLevel level, ServerPlayer p, Vec3 away) {
        double far = CloakConfig.escapeDistance();
        // Distance is the outer loop, so all nine angles are tried at full range before
        // shortening; far 30 gives 30, 24, 18, 12 and 7.5.
        double[] dists = {far, far * 0.8, far * 0.6, far * 0.4, far * 0.25};
        int[] turns = {0, 25, -25, 50, -50, 80, -80, 120, -120};
        boolean ceiling = level.dimensionType().hasCeiling();
        for (double d : dists) {
            for (int turn : turns) {
                double r = Math.toRadians(turn);
                // Standard 2D rotation of the unit away vector by turn degrees in the XZ plane.
                double dx = away.x * Math.cos(r) - away.z * Math.sin(r);
                double dz = away.x * Math.sin(r) + away.z * Math.cos(r);
                int x = (int) Math.floor(p.getX() + dx * d);
                int z = (int) Math.floor(p.getZ() + dz * d);
                // Columns in unloaded chunks are skipped.
                if (!level.hasChunkAt(new BlockPos(x, (int) p.getY(), z))) {
                    continue;
                }
                if (ceiling) {
                    // Under a ceiling the heightmap would find the roof, so the column is scanned
                    // top-down from 10 above to 24 below the player, and the highest standable
                    // block wins.
                    for (int y = (int) p.getY() + 10; y >= (int) p.getY() - 24; y--) {
                        BlockPos f = new BlockPos(x, y, z);
                        if (PortalSafety.standable(level, f)) {
                            return new Vec3(x + 0.5, y, z + 0.5);
                        }
                    }
                } else {
                    // In open dimensions the top surface ignoring leaves is refined by safeNear,
                    // and a result standing over lava is rejected.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    Vec3 s = PortalSafety.safeNear(level, new Vec3(x + 0.5, y, z + 0.5), false);
                    if (s != null && !level.getFluidState(BlockPos.containing(s).below()).is(FluidTags.LAVA)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    private static Vec3 apex(ServerLevel level, Vec3 a, Vec3 b) {
        // Open sky: nine samples at 10%..90% of the way raise the top to the tallest loaded
        // terrain, plus 9. Endpoints at 64 and 70 over terrain peaking at 80 give 89, capped 4
        // below build height.
        double top = Math.max(a.y, b.y);
        if (!level.dimensionType().hasCeiling()) {
            for (int i = 1; i < 10; i++) {
                Vec3 q = a.lerp(b, i / 10.0);
                int x = (int) Math.floor(q.x);
                int z = (int) Math.floor(q.z);
                if (level.hasChunkAt(new BlockPos(x, (int) q.y, z))) {
                    top = Math.max(top, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                }
            }
            top += 9;
        } else {
            top += 2.5;
        }
        Vec3 mid = a.lerp(b, 0.5);
        return new Vec3(mid.x, Math.min(top, level.getMaxBuildHeight() - 4), mid.z);
    }

    private static void send(ServerPlayer p, int phase, Vec3 dest, Vec3 apex, int ticks) {
        // No packet is sent to a player without a network connection.
        if (p.connection != null) {
            PacketDistributor.sendToPlayer(p, new CloakNet.Escape(phase, dest, apex, ticks));
        }
    }

    // =================================================================== flight carrier

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Run r = RUNS.get(p.getUUID());
        if (r == null) {
            return;
        }
        long now = p.level().getGameTime();
        // Fall distance is cleared on every tick of the run.
        p.resetFallDistance();

        CloakSentryEntity e = CloakSentry.of(p);
        // The run ends unarrived if the cloak is gone, or if the sentry is still missing more than
        // 5 ticks into HOLD; once in FLY a missing sentry does not end it.
        if (!Mystic.cloak(p) || (e == null && r.phase == HOLD && now - r.start > 5)) {
            finish(p, r, false);                             // cloak gone, or sentry missing before the wrap
            return;
        }

        if (r.phase == HOLD) {
            // sentry state 9 is the wrap
            boolean wrapped = e != null && e.state() == 9 && e.stateTicks() >= WRAP_TICKS;
            // HOLD waits for the wrap for up to 80 ticks after start, then moves to FLY anyway.
            if (!wrapped && now - r.start <= 80) {
                return;
            }
            r.phase = FLY;
            r.phaseAt = now;
            send(p, FLY, r.dest, r.apex, r.flyTicks);
            p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.PHANTOM_FLAP,
                    SoundSource.PLAYERS, 1.0F, 0.5F);
            p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.ELYTRA_FLYING,
                    SoundSource.PLAYERS, 0.5F, 1.4F);
            return;
        }

        long t = now - r.phaseAt;
        Vec3 d = r.dest.subtract(p.position());
        // Arrival needs 2.5 blocks horizontally, 3 vertically and 60% of flyTicks elapsed; with
        // flyTicks 50 the earliest arrival is t=30 and the forced end is t=81.
        boolean there = d.horizontalDistance() < 2.5 && Math.abs(d.y) < 3.0 && t >= r.flyTicks * 0.6;
        // Overrunning also calls finish with arrived true, so the player is snapped to dest.
        if (there || t > r.flyTicks + 30) {
            finish(p, r, true);
        }
    }

    private static void finish(ServerPlayer p, Run r, boolean arrived) {
        // Removed first, so immunity passes from RUNS to SAFE in the same tick.
        RUNS.remove(p.getUUID());
        // A player more than 4 blocks from dest, including after a timeout, is teleported there.
        if (arrived && p.position().distanceTo(r.dest) > 4) {
            p.teleportTo(r.dest.x, r.dest.y, r.dest.z);
        }
        send(p, DONE, r.dest, r.apex, 0);
        long now = p.level().getGameTime();
        SAFE.put(p.getUUID(), now + CloakConfig.escapeIframes());
        CloakFlight.protect(p, 60);
        CloakFlight.air(p, false);
        CloakSentry.escapeDone(p);
        p.resetFallDistance();
        // Glide runs that end in the air hand over to caught.
        if (r.glide && arrived && !p.onGround()) {
            CloakFlight.caught(p);                           // still airborne after the fallback arc
        }
    }

    // =================================================================== damage immunity

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Damage that bypasses invulnerability is never canceled here.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;                                          // void etc. still apply
        }
        // SAFE is compared with >=, so the final stored tick is still immune; an absent entry
        // reads as -1.
        if (RUNS.containsKey(p.getUUID()) || SAFE.getOrDefault(p.getUUID(), -1L) >= p.level().getGameTime()) {
            event.setCanceled(true);                         // immune during the run and shortly after
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && (RUNS.containsKey(p.getUUID())
                || SAFE.getOrDefault(p.getUUID(), -1L) >= p.level().getGameTime())) {
            // Both the multiplier and the distance are zeroed, so the landing deals no fall
            // damage.
            event.setDamageMultiplier(0);
            event.setDistance(0);
        }
    }

    // =================================================================== lifecycle

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Air state is reset only if a run was live; SAFE is cleared, but READY is kept, so the
        // cooldown survives a relog.
        if (RUNS.remove(event.getEntity().getUUID()) != null
                && event.getEntity() instanceof ServerPlayer p) {
            CloakFlight.air(p, false);
        }
        SAFE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death drops the run and tells the client DONE at the current position, with no teleport
        // and no SAFE window.
        if (event.getEntity() instanceof ServerPlayer p && RUNS.remove(p.getUUID()) != null) {
            CloakFlight.air(p, false);
            send(p, DONE, p.position(), p.position(), 0);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change ends the run the same way, since dest lies in the old level.
        if (event.getEntity() instanceof ServerPlayer p && RUNS.remove(p.getUUID()) != null) {
            CloakFlight.air(p, false);
            send(p, DONE, p.position(), p.position(), 0);
        }
    }
}
