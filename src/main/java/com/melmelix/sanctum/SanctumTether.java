package com.melmelix.sanctum;

import com.melmelix.bossfight.BossFights;
import com.melmelix.flight.Flight;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

/**
 * The Infinity Sanctum's tether: keeps fighters inside the Sanctum (or the
 * mirror circle) while a fight runs.
 *
 * <p>A fighter found outside is carried back on an eased path to a landing
 * point: for the Sanctum, the last grounded spot seen inside the walls; for
 * the mirror, a point just inside the circle on the player's bearing, or a
 * point under the pull ceiling for players above it. Teleports out of the
 * Sanctum and dimension travel are refused while a player is guarded, and
 * a short damage immunity covers the landing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SanctumTether {

    /** Height of the mirror's pull ceiling above the circle centre. */
    public static final double MIRROR_CEILING = 40;
    /** How far under the circle centre a player may sink before being pulled. */
    public static final double MIRROR_DROP = 7;
    /** Players farther than this from the seal are not policed. */
    private static final double REACH = 160;
    /** The rope: burnished gold with hot accent licks. */
    public static final Vector3f ROPE = new Vector3f(1f, 0.52f, 0.10f);
    public static final Vector3f ROPE_HOT = new Vector3f(1f, 0.72f, 0.22f);

    /** Fraction of the carry spent holding still before the ease begins. */
    private static final float GRIP = 0.25f;
    /** Damage immunity after a landing or a cleared carry, in ticks. */
    private static final int GRACE = 20;
    /** Fall-damage grace granted by a ceiling pull, in ticks. */
    private static final int SOFT_FALL = 600;
    /** Rate limit on the pull message, so a sustained flight is one warning, not a stream. */
    private static final int WARN = 40;
    /** How long region-guard records stand before the fight stops claiming the player. */
    private static final int GUARD = 5;

    // ---- the carry ----------------------------------------------------------

    /** One player's ease toward its landing point. */
    private record Carry(ServerLevel level, Vec3 from, Vec3 to, Vec3 anchor,
            long start, int dur) {
        /**
         * Holds at the start for the first GRIP of the carry, then eases to the target along a
         * smoothstep, raised by a sine arc that is zero at both ends. The arc peaks at 8% of the
         * distance, capped at 3 blocks. Over 20 blocks, the lift is 1.6, reached at k = 0.625,
         * where s = ease(0.5) = 0.5.
         */
        Vec3 at(float k) {
            if (k < GRIP) return from;
            double s = ease((k - GRIP) / (1f - GRIP));
            double lift = Math.min(3, 0.08 * from.distanceTo(to));
            return from.lerp(to, s).add(0, Math.sin(Math.PI * s) * lift, 0);
        }
    }

    /**
     * Concurrent maps: iterators remove entries during ticks, and event handlers read them.
     */
    private static final Map<UUID, Carry> CARRIED = new ConcurrentHashMap<>();
    /** Players the region guard is actively policing (records refreshed on each guard pass). */
    private record Guard(ServerLevel level, BlockPos origin, boolean mirror, long until) {}
    private static final Map<UUID, Guard> GUARDED = new ConcurrentHashMap<>();
    /** Last grounded position seen inside the walls: the tether's home for an exit pull. */
    private static final Map<UUID, Vec3> LAST_IN = new ConcurrentHashMap<>();
    /** Post-landing damage immunity, until this game time. */
    private static final Map<UUID, Long> SAFE_UNTIL = new ConcurrentHashMap<>();
    /** Fall-damage grace after a ceiling pull, until this game time. */
    private static final Map<UUID, Long> SOFT = new ConcurrentHashMap<>();
    /** Per-player last-warning gametime for message rate limiting. */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();

    private SanctumTether() {}

    /** Smoothstep ease. */
    static double ease(double k) { k = Mth.clamp(k, 0, 1); return k * k * (3 - 2 * k); }

    /** True while {@code p} is being carried home by the tether. */
    public static boolean carried(Player p) {
        return !p.level().isClientSide && CARRIED.containsKey(p.getUUID());
    }

    // ---- the shell ----------------------------------------------------------

    /**
     * True if the block at offset ({@code x}, {@code y}, {@code z}) from the
     * Sanctum origin is inside the walls. Up to height 40 the room is a full
     * box; above it, the layout's inset narrows the sides and back, and the
     * front as well outside the central columns.
     */
    private static boolean room(int x, int y, int z) {
        int ax = Math.abs(x);
        // Outer box in offsets: |x| up to 26, y from 1 to 54, z from 1 to 47. Anything beyond is
        // outside whatever the height.
        if (y < 1 || y >= 55 || ax >= 27 || z <= 0 || z >= 48) {
            return false;
        }
        if (y <= 40) return true;
        int ins = SanctumLayout.inset(y);
        if (ax >= 27 - ins || z >= 48 - ins) return false;
        // Above height 40 the front wall steps in by the inset except for the central columns with
        // |x| <= 10, which keep the front at z > 0.
        return z > (ax <= 10 ? 0 : ins);
    }

    /**
     * True if a player standing at {@code at} (feet) is inside the Sanctum at
     * {@code origin}: both the feet block and the head block must be inside.
     */
    public static boolean insideSanctum(BlockPos origin, Vec3 at) {
        int x = Mth.floor(at.x) - origin.getX();
        int z = Mth.floor(at.z) - origin.getZ();
        int feet = Mth.floor(at.y) - origin.getY();
        // The head block is taken 1.6 above the feet, so a player whose head pokes through the
        // ceiling counts as outside.
        int head = Mth.floor(at.y + 1.6) - origin.getY();
        return room(x, feet, z) && room(x, head, z);
    }

    /** True if {@code at} is inside the mirror dimension's circle, between drop floor and ceiling. */
    public static boolean insideMirror(Vec3 c, Vec3 at) {
        // The circle radius 36 here must match the 36 used by guard and brakeMirror.
        return Math.hypot(at.x - c.x, at.z - c.z) <= 36
                && at.y >= c.y - MIRROR_DROP && at.y <= c.y + MIRROR_CEILING;
    }

    // ---- the guard ----------------------------------------------------------

    /** Polices one Sanctum fight against {@code arena}. */
    static void guard(SanctumArena arena, BossFights.Fight fight, boolean mirror) {
        ServerLevel level = (ServerLevel) arena.level();
        long now = level.getGameTime();
        BlockPos origin = arena.origin();
        Vec3 c = arena.mirrorCentre();
        Vec3 home = arena.seal();
        for (ServerPlayer p : level.players()) {
            if (fight == null || !fight.isFighter(p) || !p.isAlive() || BossFights.exempt(p)
                    || Math.hypot(p.getX() - home.x, p.getZ() - home.z) > REACH) continue;
            // The record is written before the carried, astral and held checks, so the fence and
            // travel refusal stay on during a carry. It lapses GUARD ticks after the last pass
            // that saw the player.
            GUARDED.put(p.getUUID(), new Guard(level, origin, mirror, now + GUARD));
            if (CARRIED.containsKey(p.getUUID()) || Astral.isAstral(p) || TimeJourney.held(p)) continue;
            if (!mirror) {
                if (insideSanctum(origin, p.position())) {
                    if (p.onGround()) LAST_IN.put(p.getUUID(), p.position());
                    brakeSanctum(p, origin);
                    continue;
                }
                Vec3 to = LAST_IN.get(p.getUUID());
                // A stored spot is checked again, because it may have been recorded against
                // another origin. With none valid, the landing is 6 blocks toward -z from the
                // seal.
                if (to == null || !insideSanctum(origin, to)) {
                    to = home.add(0, 0, -6);
                }
                start(p, to, false);
            } else {
                if (insideMirror(c, p.position())) {
                    brakeMirror(p, c);
                    continue;
                }
                double dx = p.getX() - c.x;
                double dz = p.getZ() - c.z;
                double d = Math.hypot(dx, dz);
                if (d <= 36 && p.getY() > c.y + MIRROR_CEILING) {
                    // Above the circle: bring the player down to 6 under the ceiling.
                    start(p, new Vec3(p.getX(), c.y + MIRROR_CEILING - 6, p.getZ()), true);
                } else {
                    // Outside the rim: land 4 inside the (capped) radius on the
                    // player's bearing, or beside the centre if there is none.
                    double r = Math.min(d, 36) - 4;
                    Vec3 to = d < 0.001 || r <= 0 ? c.add(0, 0, -6)
                            : new Vec3(c.x + dx / d * r, c.y, c.z + dz / d * r);
                    start(p, to, false);
                }
            }
        }
    }

    private static void start(ServerPlayer p, Vec3 to, boolean ceiling) {
        // A second start while a carry runs is ignored, so a carry always runs from its original
        // from point to its original to point.
        if (CARRIED.containsKey(p.getUUID())) return; // already carried: a repeated guard pass must not reset the ease
        ServerLevel level = p.serverLevel();
        Flight.stop(p);
        p.setNoGravity(false);
        Vec3 from = p.position();
        // Ceiling pulls anchor the rope below the landing point, others just above it.
        Vec3 anchor = ceiling ? to.add(0, -3, 0) : to.add(0, 1.4, 0);
        // Carry length in ticks grows with distance and is clamped to 18..44. A 10-block pull
        // takes 14 + 6 = 20 ticks, a zero-length pull 18, and a 60-block pull 44 instead of 50.
        int dur = Mth.clamp(14 + (int) (from.distanceTo(to) * 0.6), 18, 44);
        CARRIED.put(p.getUUID(), new Carry(level, from, to, anchor, level.getGameTime(), dur));
        // Ceiling pulls land unsupported: grant a longer soft-fall window.
        if (ceiling) SOFT.put(p.getUUID(), level.getGameTime() + SOFT_FALL);
        p.fallDistance = 0;
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        level.sendParticles(new DustParticleOptions(ROPE, 2f), from.x, from.y + 1, from.z, 30, 0.5, 0.8, 0.5, 0);
        level.sendParticles(ParticleTypes.LAVA, from.x, from.y + 1, from.z, 4, 0.3, 0.4, 0.3, 0);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2f, 1.3f);
        level.playSound(null, anchor.x, anchor.y, anchor.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.5f, 1.4f);
        // Rate-limited: at most one warning per WARN ticks.
        long now = level.getGameTime();
        Long last = WARNED.get(p.getUUID());
        // A game time that goes backwards would otherwise silence warnings until it catches up, so
        // it counts as expired.
        if (last == null || now - last >= WARN || now < last) { // game time going backwards resets the limit
            WARNED.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable(ceiling
                    ? "message.melmelix.sanctum.tether_ceiling"
                    : "message.melmelix.sanctum.tether").withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Sanctum brake: stand the boost down and kill any velocity component
     * that would carry a boosting player out of the walls within two ticks.
     */
    private static void brakeSanctum(ServerPlayer p, BlockPos origin) {
        if (!Flight.boosting(p)) return;
        Vec3 v = p.getDeltaMovement();
        Vec3 here = p.position();
        // Only acts when the position two ticks ahead leaves the walls. Each axis is then tested
        // on its own, and only the components that would exit are zeroed, so sliding along a wall
        // is kept.
        if (insideSanctum(origin, here.add(v.scale(2)))) return;
        Flight.setBoost(p, false);
        double vx = insideSanctum(origin, here.add(v.x * 2, 0, 0)) ? v.x : 0;
        double vy = insideSanctum(origin, here.add(0, v.y * 2, 0)) ? v.y : 0;
        double vz = insideSanctum(origin, here.add(0, 0, v.z * 2)) ? v.z : 0;
        p.setDeltaMovement(vx, vy, vz);
        p.hurtMarked = true; // push the velocity change to the client
    }

    /**
     * Mirror brake: when a boosting player's next two ticks approach the rim,
     * the pull ceiling or the drop floor, stand the boost down and cancel the
     * velocity heading out.
     */
    private static void brakeMirror(ServerPlayer p, Vec3 c) {
        if (!Flight.boosting(p)) return;
        Vec3 v = p.getDeltaMovement();
        Vec3 next = p.position().add(v.scale(2));
        // Margins trigger the brake early: 2 inside the 36 rim, 3 under the ceiling and 2 above
        // the drop floor.
        boolean rim = Math.hypot(next.x - c.x, next.z - c.z) > 34;
        boolean top = next.y > c.y + MIRROR_CEILING - 3;
        boolean low = next.y < c.y - MIRROR_DROP + 2;
        if (!rim && !top && !low) return;
        Flight.setBoost(p, false);
        double ox = p.getX() - c.x;
        double oz = p.getZ() - c.z;
        // Floored at 0.001 so that a player exactly on the centre axis does not divide by zero.
        double d = Math.max(0.001, Math.hypot(ox, oz));
        // Radial speed. Only a positive, outward part is removed below, so motion inward or along
        // the rim stays.
        double out = (v.x * ox + v.z * oz) / d; // >0 heading out
        double vx = v.x, vz = v.z, vy = v.y;
        if (rim && out > 0) {
            vx -= ox / d * out;
            vz -= oz / d * out;
        }
        if ((top && vy > 0) || (low && vy < 0)) vy = 0;
        p.setDeltaMovement(vx, vy, vz);
        p.hurtMarked = true;
    }

    // ---- the per-tick carry ---------------------------------------------------

    /** Keeps the tug flowing and draws the rope each own-level tick. */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Carry>> it = CARRIED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Carry> e = it.next();
            Carry c = e.getValue();
            // Each level ticks only its own carries; entries for other levels are left for their
            // own tick.
            if (c.level != level) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            // A player gone, dead or moved to another level drops the carry without a landing, so
            // no landing immunity is given.
            if (p == null || !p.isAlive() || p.level() != level) { it.remove(); continue; }
            // Fraction of the carry elapsed. At tick 10 of a 20-tick carry, k = 0.5. At k >= 1 the
            // player lands exactly on the target.
            float k = (float) (now - c.start) / c.dur;
            if (k >= 1f) {
                it.remove();
                land(p, c.to);
            } else {
                Vec3 at = c.at(k);
                move(p, at);
                // The rope is drawn every other tick to halve the particle count.
                if (now % 2 == 0) ropes(level, c, at.add(0, 1, 0), k, now);
            }
        }
    }

    /** The rope: three strands winding from the anchor to the player, with a turning ring at the anchor. */
    private static void ropes(ServerLevel level, Carry c, Vec3 to, float k, long now) {
        Vec3 from = c.anchor;
        // The anchor: a ring of gold, slowly turning.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6 + now * 0.25;
            level.sendParticles(new DustParticleOptions(i % 2 == 0 ? ROPE : ROPE_HOT, 1.1f),
                    from.x + Math.cos(a) * 1.1, from.y + Math.sin(a) * 1.1, from.z, 1, 0, 0, 0, 0);
        }
        Vec3 span = to.subtract(from);
        double len = span.length();
        // Under half a block the rope is not drawn, but the ring is.
        if (len < 0.5) return;
        // The rope grows out from the anchor over the first 15% of the carry;
        // the twist follows arc length along the rope.
        double reach = Math.min(1, k / 0.15);
        Vec3 dir = span.scale(1 / len);
        // For a near-vertical rope the cross product with up degenerates, so a fixed x axis is
        // used as the side instead.
        Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(dir).normalize();
        // Roughly one point per 0.7 blocks of grown rope, capped at 40 per strand. A 14-block rope
        // at full reach gives 21 points.
        int n = Math.min(40, (int) (len * reach / 0.7) + 1);
        for (int strand = 0; strand < 3; strand++) {
            for (int i = 0; i <= n; i++) {
                double s = n == 0 ? 0 : (double) i / n * reach;
                double twist = s * len * 0.9 + strand * (Math.PI * 2 / 3) + now * 0.3;
                // The twist radius tapers to zero at both the anchor and the grown tip.
                double r = 0.28 * Math.sin(Math.PI * Math.min(1, s / Math.max(reach, 0.001)));
                Vec3 pt = from.add(span.scale(s)).add(side.scale(Math.cos(twist) * r)).add(up.scale(Math.sin(twist) * r));
                level.sendParticles(new DustParticleOptions(strand == 0 ? ROPE_HOT : ROPE, 0.8f),
                        pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /** The landing: seat the player, grant a short immunity, gold bloom and a bell tone. */
    private static void land(ServerPlayer p, Vec3 to) {
        ServerLevel level = p.serverLevel();
        // A landing point that still collides climbs out of the blocks, up to 12 steps.
        move(p, to);
        // Each step lifts by one block. After 12 steps the player stays where it ends even if
        // still colliding.
        for (int i = 0; i < 12 && !level.noCollision(p); i++) move(p, p.position().add(0, 1, 0));
        p.setNoGravity(false);
        p.fallDistance = 0;
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        SAFE_UNTIL.put(p.getUUID(), level.getGameTime() + GRACE);
        level.sendParticles(new DustParticleOptions(ROPE_HOT, 1.6f), p.getX(), p.getY() + 0.8, p.getZ(), 24, 0.5, 0.6, 0.5, 0);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.2f, 1.1f);
    }

    private static void move(ServerPlayer p, Vec3 at) {
        p.teleportTo(p.serverLevel(), at.x, at.y, at.z,
                EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT), p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
    }

    /**
     * The Sanctum fight resets: carries in this level stop where they are,
     * their players get the landing immunity, guard records for the level
     * lift and the last-inside positions are forgotten.
     */
    static void clear(ServerLevel level) {
        Iterator<Map.Entry<UUID, Carry>> it = CARRIED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Carry> e = it.next();
            if (e.getValue().level != level) continue;
            it.remove();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (p != null) {
                p.fallDistance = 0;
                SAFE_UNTIL.put(p.getUUID(), level.getGameTime() + GRACE);
            }
        }
        GUARDED.values().removeIf(g -> g.level == level);
        // Forgets last-inside spots for every player in every level, not only this one.
        LAST_IN.clear();
    }

    // ---- the fence (TP refusal) ------------------------------------------------

    private static Guard guarded(ServerPlayer p) {
        Guard g = GUARDED.get(p.getUUID());
        if (g == null) return null;
        // A record is dropped once the player is in another level or more than GUARD ticks have
        // passed without a guard pass.
        if (p.level() != g.level || g.level.getGameTime() > g.until) {
            GUARDED.remove(p.getUUID()); // stale record (fight gone or player elsewhere)
            return null;
        }
        return g;
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || GUARDED.isEmpty()) return;
        if (BossFights.exempt(p)) return;
        Guard g = guarded(p);
        // Mirror fights and players being carried skip the teleport fence.
        if (g == null || g.mirror || CARRIED.containsKey(p.getUUID())) return;
        // The fence: a guarded Sanctum fighter may not teleport outside the walls.
        if (!insideSanctum(g.origin, new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ()))) {
            event.setCanceled(true);
            p.displayClientMessage(Component.translatable("message.melmelix.sanctum.tether")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || GUARDED.isEmpty()) return;
        if (BossFights.exempt(p)) return;
        Guard g = guarded(p);
        if (g == null) return;
        // Any dimension travel is refused while the record stands, in mirror fights as well.
        event.setCanceled(true);
        p.displayClientMessage(Component.translatable("message.melmelix.sanctum.tether")
                .withStyle(ChatFormatting.GOLD), true);
    }

    // ---- the cushion -------------------------------------------------------------

    private static boolean safe(Player p) {
        // A carry counts as immunity for its whole length, with no SAFE_UNTIL entry needed.
        if (CARRIED.containsKey(p.getUUID())) return true;
        Long until = SAFE_UNTIL.get(p.getUUID());
        if (until == null) return false;
        if (p.level().getGameTime() > until) {
            SAFE_UNTIL.remove(p.getUUID());
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !safe(p)) return;
        // Damage tagged as bypassing invulnerability still lands during immunity.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The soft-fall grace is consumed by the first fall event, whether or not it is still in
        // time, so it covers one landing only.
        Long soft = SOFT.remove(p.getUUID());
        if (safe(p) || (soft != null && p.level().getGameTime() <= soft)) event.setCanceled(true);
    }

    // ---- cleanup --------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All per-player state is dropped so that a rejoin starts with no carry, guard, immunity
        // or warning limit.
        UUID id = event.getEntity().getUUID();
        CARRIED.remove(id);
        GUARDED.remove(id);
        LAST_IN.remove(id);
        SAFE_UNTIL.remove(id);
        SOFT.remove(id);
        WARNED.remove(id);
    }
}
