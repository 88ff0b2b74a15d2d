package com.melmelix.westview;

import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ultron's two attacks: a pair of orbs called once his health falls to half, and a recurring beam sweep
 * across the arena floor.
 */
public final class UltronArsenal {

    // Ticks into the sweep cycle.
    public static final int RAISE = 20;
    public static final int FIRE = 56;
    public static final int SWEEP_END = 166;
    public static final int BEAM_OFF = FIRE + 120;
    public static final int DONE = 192;

    // Damage per tick of contact, scaled by the owner's power.
    public static final float SWEEP_DAMAGE = 1.25f;
    // Half width of the beam, and how far above the floor it still hits.
    public static final double HALF_W = 0.65;
    public static final double HEIGHT = 0.7;

    private static final Vector3f RED = new Vector3f(1.00f, 0.12f, 0.08f);

    private final VisionEntity owner;
    private int sweepT = -1;
    private int nextSweep;
    private boolean seen;
    private boolean orbsCalled;
    private boolean pendingOrbs;
    private float ultronHp;
    private final List<UUID> orbs = new ArrayList<>();

    UltronArsenal(VisionEntity owner) {
        this.owner = owner;
    }

    private boolean ultron() {
        return owner.variant() == 2
                && (owner.stage() == VisionEntity.STAGE_THIRD || owner.free());
    }

    public boolean sweeping() {
        return sweepT >= 0;
    }

    /**
     * Stops incoming damage at half of Ultron's health until the orbs have been called, and marks them to be called.
     */
    public float hold(float now, float health) {
        // Only hits that lower health are capped. Once the orbs have been called, damage passes
        // through untouched.
        if (!ultron() || orbsCalled || health >= now) return health;
        // The reference health is taken from the first such hit if tick has not recorded it yet.
        if (ultronHp <= 0f) ultronHp = now;
        float at = ultronHp * 0.5f;
        if (health <= at) {
            pendingOrbs = true;
            // The result is never above the current health, so the cap can stop damage but never
            // heal.
            return Math.min(now, at);
        }
        return health;
    }

    public void tick(List<ServerPlayer> fighters, boolean free) {
        if (!(owner.level() instanceof ServerLevel level)) return;

        if (!ultron()) {
            // Leaving the Ultron form cancels a running sweep.
            if (sweepT >= 0) endSweep();
            return;
        }

        if (!seen) {
            seen = true;
            if (ultronHp <= 0f) ultronHp = owner.getHealth();
            // The first sweep comes 140 ticks after Ultron is first seen.
            nextSweep = owner.tickCount + 140;
        }

        if (pendingOrbs && !orbsCalled) callOrbs(level, fighters);

        // Forget orbs that are gone or dead.
        orbs.removeIf(id -> !(level.getEntity(id) instanceof UltronOrbEntity o) || !o.isAlive());

        if (sweepT < 0) {
            // A new sweep only starts when no sweep is running and at least one fighter is
            // present.
            if (free && !owner.free() && !fighters.isEmpty() && owner.tickCount >= nextSweep) startSweep(fighters);
            return;
        }

        sweepTick(level, fighters);
    }

    /**
     * Removes the orbs and stops any running sweep.
     */
    public void clear() {
        if (owner.level() instanceof ServerLevel level) {
            for (UUID id : orbs) {
                if (level.getEntity(id) instanceof UltronOrbEntity o) o.vanish();
            }
        }
        orbs.clear();
        if (sweepT >= 0) endSweep();
        pendingOrbs = false;
    }

    private void callOrbs(ServerLevel level, List<ServerPlayer> fighters) {
        // Both flags are set first, so the orbs are called only once per fight.
        pendingOrbs = false;
        orbsCalled = true;
        float hp = owner.orbHealth();
        for (int side = -1; side <= 1; side += 2) {
            UltronOrbEntity o = new UltronOrbEntity(ModEntities.ULTRON_ORB.get(), level);
            Vec3 at = UltronOrbEntity.station(owner, side, 0f);
            // Each orb appears 6 blocks above its station.
            o.moveTo(at.x, at.y + 6.0, at.z, 0f, 0f);
            o.bind(owner, side, hp);
            level.addFreshEntity(o);
            // The orbs are enlisted with the owner, and their ids are also kept here so that clear
            // can remove them.
            owner.enlist(o);
            orbs.add(o.getUUID());

            level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(new DustParticleOptions(RED, 2.5f), at.x, at.y, at.z, 50, 1.2, 1.2, 1.2, 0);
        }

        Vec3 b = owner.brow();
        level.playSound(null, b.x, b.y, b.z, SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 6f, 0.4f);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6f, 0.5f);
        for (ServerPlayer p : fighters) {
            p.sendSystemMessage(Component.translatable("message.melmelix.ultron.orbs")
                    .withStyle(ChatFormatting.RED));
        }
    }

    private void startSweep(List<ServerPlayer> fighters) {
        sweepT = 0;
        owner.getEntityData().set(VisionEntity.SWEEP, 0);
        Vec3 b = owner.brow();
        owner.level().playSound(null, b.x, b.y, b.z, SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                SoundSource.HOSTILE, 6f, 0.5f);
        owner.level().playSound(null, b.x, b.y, b.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 6f, 1.4f);
        for (ServerPlayer p : fighters) {
            p.displayClientMessage(Component.translatable("message.melmelix.ultron.sweep")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    private void endSweep() {
        sweepT = -1;
        owner.getEntityData().set(VisionEntity.SWEEP, -1);
        // The next sweep starts 340 to 479 ticks after this one ends, whether it finished or was
        // cancelled.
        nextSweep = owner.tickCount + 340 + owner.getRandom().nextInt(140);
    }

    private void sweepTick(ServerLevel level, List<ServerPlayer> fighters) {
        // The counter is advanced before the end check and synced to clients through SWEEP, so the
        // last value sent before the reset is DONE.
        int t = ++sweepT;
        // Clients read this value through sweepTime to draw the sweep.
        owner.getEntityData().set(VisionEntity.SWEEP, t);
        if (t >= DONE) {
            endSweep();
            return;
        }

        Vec3 pos = owner.position();
        double floor = owner.sweepFloor();

        if (t == FIRE) {
            level.playSound(null, owner.getX(), floor, owner.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 8f, 0.5f);
            level.playSound(null, owner.getX(), floor, owner.getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 8f, 0.6f);
            for (ServerPlayer p : fighters) {
                p.displayClientMessage(Component.translatable("message.melmelix.ultron.sweep_fire")
                        .withStyle(ChatFormatting.RED), true);
            }
        }

        if (t >= FIRE && t < BEAM_OFF && t % 12 == 0) {
            level.playSound(null, owner.getX(), floor, owner.getZ(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.HOSTILE, 8f, 1.6f);
        }

        double spread = spread(owner, pos, t);
        // Players already hit by one ray this tick are not hit again by the other.
        List<ServerPlayer> hit = new ArrayList<>();
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] r = ray(owner, pos, side, spread);
            if (r == null) continue;
            Vec3 end = reach(level, r[0], r[1], owner);

            // Telegraph: a dotted red line along each ray before the beam fires.
            if (t >= RAISE && t < FIRE && t % 3 == 0) {
                Vec3 d = end.subtract(r[0]);
                double len = d.length();
                // One dot is placed every 3 blocks of the clipped ray.
                for (double k = 0; k < len; k += 3.0) {
                    Vec3 p = r[0].add(d.scale(k / len));
                    level.sendParticles(new DustParticleOptions(RED, 1.6f), p.x, p.y + 0.2, p.z,
                            1, 0.2, 0.05, 0.2, 0);
                }
            }

            if (t >= FIRE && t < BEAM_OFF) {
                // Lava and sparks at random points along the beam; players touching it are hurt and set alight.
                Vec3 d = end.subtract(r[0]);
                for (int i = 0; i < 3; i++) {
                    // Each point is a random fraction of the way from the near end to the far end.
                    Vec3 p = r[0].add(d.scale(owner.getRandom().nextDouble()));
                    level.sendParticles(ParticleTypes.LAVA, p.x, p.y + 0.2, p.z, 1, 0.2, 0.0, 0.2, 0);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + 0.4, p.z, 2, 0.3, 0.2, 0.3, 0.1);
                }

                for (ServerPlayer p : fighters) {
                    if (!hit.contains(p) && touches(p.position(), p.getBbWidth() * 0.5, r[0], end, floor)) {
                        hit.add(p);
                        // Cleared so that the hurt cooldown does not swallow the per-tick hit.
                        // This gives 1.25 × power damage on every tick of contact.
                        p.invulnerableTime = 0;
                        p.hurt(owner.damageSources().indirectMagic(owner, owner), SWEEP_DAMAGE * owner.power());
                        p.igniteForSeconds(2);
                    }
                }
            }
        }
    }

    // ---- geometry ----

    /**
     * The sweep's tick plus the partial tick, or -1 if no sweep is running.
     */
    public static float sweepTime(VisionEntity v, float partial) {
        int t = v.sweepTicks();
        // Adds the partial tick so clients can animate between ticks.
        return t < 0 ? -1f : t + partial;
    }

    /**
     * Half angle of the sweep as seen from pos: a fixed 80 degrees when pos is inside (or at the edge of) the sweep
     * circle, otherwise the angle the circle spans from pos plus a 3 degree margin.
     */
    public static double halfAngle(VisionEntity v, Vec3 pos) {
        Vec3 c = v.sweepCentre();
        double dx = c.x - pos.x;
        double dz = c.z - pos.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double r = v.sweepRadius();
        // Inside the circle, or within half a block of its edge, r / d would reach 1 and asin
        // would give no useful bound, so a fixed 80 degrees is used instead.
        if (d <= r + 0.5) return Math.toRadians(80.0);
        // The 0.995 cap keeps asin below about 84 degrees. For example, r = 10 and d = 20 give
        // asin(0.5) = 30 degrees, plus 3 for 33 degrees.
        return Math.asin(Math.min(0.995, r / d)) + Math.toRadians(3.0);
    }

    /**
     * The current half angle: full until the beam fires, then narrowing to zero by SWEEP_END.
     */
    public static double spread(VisionEntity v, Vec3 pos, float t) {
        double a0 = halfAngle(v, pos);
        if (t < FIRE) return a0;
        // k runs from 0 at FIRE to 1 at SWEEP_END, which is 110 ticks. At t = 111, k = 0.5 and the
        // spread is halved. From tick 166 to BEAM_OFF (176) both rays lie on the centre line, and
        // the cycle ends at DONE (192).
        float k = Mth.clamp((t - FIRE) / (float) (SWEEP_END - FIRE), 0f, 1f);
        return a0 * (1.0 - k);
    }

    /**
     * The near and far points where a ray from pos, turned by the given angle to one side of the centre, crosses
     * the sweep circle at floor height, or null if it misses.
     */
    public static Vec3[] ray(VisionEntity v, Vec3 pos, int side, double a) {
        Vec3 c = v.sweepCentre();
        double floor = c.y;
        double r = v.sweepRadius();

        double bearing = Math.atan2(c.z - pos.z, c.x - pos.x) + side * a;
        double dx = Math.cos(bearing);
        double dz = Math.sin(bearing);
        double wx = pos.x - c.x;
        double wz = pos.z - c.z;
        double b = wx * dx + wz * dz;
        double cc = wx * wx + wz * wz - r * r;
        // Solves |w + s·dir|² = r² for the distance s along the unit direction, which reduces to
        // s² + 2bs + cc = 0 with roots -b ± sqrt(b² - cc). A negative discriminant means the ray
        // misses the circle.
        double disc = b * b - cc;
        if (disc < 0) return null;
        double sq = Math.sqrt(disc);
        double far = -b + sq;
        // Clamped at zero so that when pos is inside the circle the ray starts at pos and never
        // behind it.
        double near = Math.max(0.0, -b - sq);
        // This holds when both crossings lie behind pos, meaning the circle is entirely at its
        // back.
        if (far <= near) return null;
        return new Vec3[] {new Vec3(pos.x + dx * near, floor, pos.z + dz * near),
                new Vec3(pos.x + dx * far, floor, pos.z + dz * far)};
    }

    /**
     * Where the ray ends, cut short by the first block in its way.
     */
    public static Vec3 reach(Level level, Vec3 near, Vec3 far, Entity by) {
        // Both ends are raised 0.35 so that the floor under the beam does not stop the clip.
        Vec3 a = near.add(0, 0.35, 0);
        Vec3 b = far.add(0, 0.35, 0);
        BlockHitResult hit = level.clip(new ClipContext(
                a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, by));
        if (hit.getType() == HitResult.Type.MISS) return far;
        // Keeps the floor height of near rather than the raised height of the hit.
        return new Vec3(hit.getLocation().x, near.y, hit.getLocation().z);
    }

    /**
     * Whether feet at the given height band around the floor lie within the beam's width of segment a-b, measured
     * in the XZ plane.
     */
    public static boolean touches(Vec3 feet, double half, Vec3 a, Vec3 b, double floor) {
        // Feet count from 2 blocks below the floor up to 0.7 above it.
        if (feet.y > floor + 0.7 || feet.y < floor - 2.0) return false;
        double ax = b.x - a.x;
        double az = b.z - a.z;
        double len2 = ax * ax + az * az;
        // A segment of near zero length has no direction to project onto.
        if (len2 < 1.0e-6) return false;
        // Projection of the feet onto the segment, clamped so the distance is measured to the
        // nearest point between a and b.
        double k = Mth.clamp(((feet.x - a.x) * ax + (feet.z - a.z) * az) / len2, 0.0, 1.0);
        double px = a.x + ax * k - feet.x;
        double pz = a.z + az * k - feet.z;
        return px * px + pz * pz < (HALF_W + half) * (HALF_W + half);
    }
}
