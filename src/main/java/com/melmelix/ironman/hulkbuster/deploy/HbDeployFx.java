/*
 * Draws the client-side particle effects for the Hulkbuster deployment pods. Every effect is built
 * on puff, which scatters particles in a cube with jittered velocity; steam, lock and exhaust
 * layer several puffs into reusable effects, and lock itself calls steam. regionPod and dropPod
 * read a pod's clock, rounded to a whole tick, and fire these effects either on exact ticks or on
 * repeating tick intervals. Low-performance mode is read from LowPerf on every call. It lowers
 * particle counts, skips secondary layers and thins out repeats.
 */
package com.melmelix.ironman.hulkbuster.deploy;

import com.melmelix.client.LowPerf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Client-side particle effects for the deployment sequence. */
public final class HbDeployFx {

    private HbDeployFx() {}

    private static boolean low() {
        return LowPerf.on();
    }

    /** Scatter {@code n} particles of {@code type} in a cube around {@code at} with random velocity jitter. */
    private static void puff(Level level, ParticleOptions type, Vec3 at,
                             double spread, Vec3 vel, double jitter, int n) {
        // Each offset is (nextDouble - 0.5) times the width, so positions fall in a cube of side
        // spread centred on at, and velocities vary by up to jitter/2 per axis around vel; n of
        // zero or less draws nothing.
        RandomSource r = level.random;
        for (int i = 0; i < n; i++) {
            level.addParticle(type,
                    at.x + (r.nextDouble() - 0.5) * spread,
                    at.y + (r.nextDouble() - 0.5) * spread,
                    at.z + (r.nextDouble() - 0.5) * spread,
                    vel.x + (r.nextDouble() - 0.5) * jitter,
                    vel.y + (r.nextDouble() - 0.5) * jitter,
                    vel.z + (r.nextDouble() - 0.5) * jitter);
        }
    }

    /** Vent deployment steam: a cloud billow plus a smaller puff (skipped in low-performance mode). */
    public static void steam(Level level, Vec3 at, Vec3 dir, float size) {
        // The count scales with size and never drops below one, e.g. size 1 gives 6 clouds and 3
        // poofs, or 2 clouds in low mode, and size 0.1 in low mode rounds 0.2 to 0 and is lifted
        // to 1.
        int n = Math.max(1, Math.round((low() ? 2 : 6) * size));
        puff(level, ParticleTypes.CLOUD, at, 0.25 * size,
                dir.scale(0.18).add(0, 0.05, 0), 0.06, n);
        if (!low())
            puff(level, ParticleTypes.POOF, at, 0.2 * size, dir.scale(0.1), 0.05, Math.max(1, n / 2));
    }

    /** A mechanical lock: a small spark-and-steam burst at a mating point. */
    public static void lock(Level level, Vec3 at, float size) {
        // At size 1 this gives 10 sparks and 5 crits, then steam at size 0.8 adds round(4.8)=5
        // clouds and 2 poofs; the floor of 2 keeps a tiny lock visible.
        int n = Math.max(2, Math.round((low() ? 3 : 10) * size));
        puff(level, ParticleTypes.ELECTRIC_SPARK, at, 0.35 * size, Vec3.ZERO, 0.45, n);
        puff(level, ParticleTypes.CRIT, at, 0.3 * size, Vec3.ZERO, 0.4, Math.max(1, n / 2));
        steam(level, at, new Vec3(0, 0.4, 0), 0.8f * size);
    }

    /**
     * A jet's exhaust plume this frame, streaming out of the nozzle along {@code dir} (pointing
     * behind the jet). A bright hot core, a licking flame, a smoke cloud downstream of the flame
     * -- and when the jet is moving fast, pearls laid out along its course to make a smoke trail.
     */
    public static void exhaust(Level level, Vec3 at, Vec3 dir, float power, Vec3 travel) {
        // Below this threshold the jet is treated as off and nothing is drawn, trail included.
        if (power <= 0.02f) return;
        boolean low = low();
        // At full power this gives 4 core flames, e.g. 2 + round(1 * 2); at 0.35 power it gives 3;
        // low mode always gives 1.
        int flame = low ? 1 : 2 + Math.round(power * 2);
        // Plume speed grows with power, from 0.25 up to 0.6 times the length of dir at power 1.
        Vec3 v = dir.scale(0.25 + power * 0.35);
        puff(level, ParticleTypes.SOUL_FIRE_FLAME, at, 0.15, v, 0.06, flame);
        if (!low) {
            puff(level, ParticleTypes.FLAME, at, 0.12, v.scale(0.8), 0.05, 1);
            // The smoke starts 0.6 along dir, so it sits downstream of the flame, and it drifts
            // slower than the flame.
            puff(level, ParticleTypes.LARGE_SMOKE, at.add(dir.scale(0.6)),
                    0.3, v.scale(0.3), 0.04, 1);
        }
        // Smoke trail behind a fast jet: pearls along this frame's course.
        double len = travel.length();
        if (len > 0.6 && !low)
            for (int k = 1; k <= Math.min(5, (int) (len / 0.6)); k++) {
                // Pearls split the segment from at back toward at - travel, e.g. len 1.5 gives 2
                // pearls at 1/3 and 2/3 of travel; len 6 gives 5 pearls at 1/6 to 5/6. Because the
                // divisor is always one more than the pearl count, the pearls never reach the
                // previous frame's point.
                Vec3 q = at.subtract(travel.scale((double) k / Math.min(6, (int) (len / 0.6) + 1)));
                level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, q.x, q.y, q.z, 0, 0, 0);
                // Every second pearl adds a slowly rising cloud to thicken the trail.
                if (k % 2 == 0)
                    level.addParticle(ParticleTypes.CLOUD, q.x, q.y, q.z, 0, 0.01, 0);
            }
    }

    // ---- mobile pod rendition ----------------------------------------------------------------

    static void regionPod(HbRegionPodEntity pod) {
        Level level = pod.level();
        float t = pod.time(0);
        int ti = Math.round(t);
        HbRegion r = pod.region();
        boolean low = low();
        Vec3 c = pod.drawnCentre(t);

        // Steam vents along the fan direction while the cell opens.
        if (ti >= 1 && ti <= 8 && (!low || ti % 3 == 1)) {
            Vec3 fan = pod.turn(new Vec3(r.fanX, r.fanY, r.fanZ));
            // The vent sits 0.45 back from the centre against the fan direction and blows along
            // it.
            steam(level, c.subtract(fan.scale(0.45)), fan, ti <= 2 ? 1.2f : 0.6f);
        }
        // Mechanical lock pop as the cell seals.
        int sealed = pod.delay() + 16;
        // The lock burst fires on one exact tick, 16 ticks after the pod's delay.
        if (ti == sealed) lock(level, c, 1f);

        // Boost plume, with a smoke trail while the pod is moving.
        float burn = pod.burn(t);
        if (burn > 0 && (!low || ti % 2 == 0)) {
            Vec3 axis = pod.turn(pod.axis(t));
            Vec3 now = pod.drawnCentre(t);
            Vec3 before = pod.drawnCentre(t - 1);
            // The nozzle direction is the negated axis so the plume streams backward; travel is
            // the change in drawn centre over one tick, which drives exhaust's smoke trail.
            exhaust(level, pod.nozzle(t), axis.scale(-1), burn, now.subtract(before));
            // Ground smoke while it burns without flying yet.
            if (pod.fly(t) <= 0 && ti % 3 == 0) {
                Vec3 g = pod.position();
                puff(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, g.add(0, 0.15, 0),
                        1.6, new Vec3(0, 0.02, 0), 0.1, 1);
            }
        }
    }

    // ---- drop pod rendition ------------------------------------------------------------------

    /** Vent points and nozzles (pod-local). */
    private static final float[][] VENTS = new float[8][], NOZZLES = new float[4][];

    static {
        // Eight vents sit 45 degrees apart on a 2.95 radius at height 0.3, offset by 22.5 degrees;
        // x is sin and z is -cos, so angle 0 points to -z. For example, i=0 gives about (1.13,
        // 0.3, -2.73).
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(22.5 + 45 * i);
            VENTS[i] = new float[]{(float) Math.sin(a) * 2.95f, 0.3f,
                    -(float) Math.cos(a) * 2.95f};
        }
        // Four nozzles sit on the diagonals at radius 1.9, just below the base; i=0 gives about
        // (1.34, -0.05, -1.34).
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(45 + 90 * i);
            NOZZLES[i] = new float[]{(float) Math.sin(a) * 1.9f, -0.05f,
                    -(float) Math.cos(a) * 1.9f};
        }
    }

    static void dropPod(HbDropPodEntity pod) {
        Level level = pod.level();
        HbDropPodEntity.State s = pod.state();
        float t = pod.time(0);
        int ti = Math.round(t);
        boolean low = low();
        RandomSource rnd = level.random;

        switch (s) {
            case DROP -> {
                float lift = HbDropPodEntity.lift(s, t);
                // The rate is positive while lift is falling, so the top smoke is pushed along the
                // same vertical direction as the pod's descent.
                float rate = lift - HbDropPodEntity.lift(s, t + 1); // per-tick change in lift
                if (t < 22 && (!low || ti % 3 == 0)) {
                    // Smoke trailing from the top of the pod.
                    Vec3 top = pod.world(0, lift + 6.2f, 0);
                    puff(level, ParticleTypes.LARGE_SMOKE, top, 1.2,
                            new Vec3(0, rate * 0.4, 0), 0.1, 2);
                }
                // Top smoke runs while t is under 22 and retro plumes run once it is past 22, so a
                // frame at exactly 22 draws neither.
                if (t > 22) {
                    // Retro-burn plumes from each nozzle.
                    for (float[] n : NOZZLES) {
                        Vec3 at = pod.world(n[0], lift + n[1], n[2]);
                        exhaust(level, at, new Vec3(0, -1, 0), 1f, Vec3.ZERO);
                    }
                    if (lift < 6) ring(level, pod.position(), 3.2, 0.25, low ? 3 : 8);
                }
                // A single large dust ring bursts on tick 43.
                if (ti == 43) ring(level, pod.position(), 3.6, 0.45, low ? 8 : 26);
            }
            case SETTLE -> {
                if (ti % 2 == 0) {
                    float[] v = VENTS[rnd.nextInt(8)];
                    // The horizontal vent offset is turned and normalised, then lifted 0.6, so
                    // steam jets outward and upward.
                    Vec3 out = pod.turn(v[0], 0, v[2]).normalize();
                    steam(level, pod.world(v[0], v[1], v[2]),
                            out.add(0, 0.6, 0), 1f);
                }
            }
            case OPEN -> {
                // Steam from random points around the rim while the cell opens.
                if (ti % 2 == 0 && ti < 26)
                    for (int i = 0; i < (low ? 1 : 3); i++) {
                        // Rim points snap to eight 45-degree positions on a 2.8 radius; steam runs
                        // on even ticks until tick 26.
                        double a = Math.toRadians(45.0 * rnd.nextInt(8));
                        Vec3 at = pod.world(Math.sin(a) * 2.8f, 0.45f, -Math.cos(a) * 2.8f);
                        steam(level, at, new Vec3(0, 0.5, 0), 0.7f);
                    }
            }
            case READY -> {
                if (ti % (low ? 20 : 8) == 0) {
                    double a = rnd.nextDouble() * 6.2831854820251465;
                    Vec3 at = pod.world(Math.sin(a) * 0.6, 1.55, -Math.cos(a) * 0.6);
                    level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z,
                            0, 0.04, 0);
                }
                // Idle vent steam fires every 30 ticks and is not thinned in low mode.
                if (ti % 30 == 0) {
                    float[] v = VENTS[rnd.nextInt(8)];
                    steam(level, pod.world(v[0], v[1], v[2]), new Vec3(0, 0.5, 0), 0.4f);
                }
            }
            case ASSEMBLE -> {
                for (HbDropPodEntity.Piece p : HbDropPodEntity.Piece.values()) {
                    if (ti == p.start + 1) {
                        float[] sl = p.region.slot(); // steam at the slot as the piece starts
                        steam(level, pod.world(sl[0], sl[1], sl[2]),
                                new Vec3(0, 0.6, 0), 0.9f);
                    }
                    // Actuator plume below the moving piece.
                    if (ti > p.start + 3 && ti < p.lock && (!low || ti % 3 == 0)) {
                        Vec3 c = p.centre(t);
                        Vec3 at = pod.world(c.x, c.y - p.region.sy * p.scale(t) * 0.5, c.z);
                        exhaust(level, at, new Vec3(0, -1, 0), 0.35f, Vec3.ZERO);
                    }
                    if (ti == p.lock) {
                        Vec3 lp = p.lockPoint();
                        lock(level, pod.world(lp.x, lp.y, lp.z),
                                p == HbDropPodEntity.Piece.TORSO ? 1.6f : 1.1f);
                    }
                }
            }
            case POWER -> {
                if (ti == 12) { // reactor light
                    Vec3 core = pod.world(0, 3.19, -0.45);
                    puff(level, ParticleTypes.END_ROD, core, 0.2,
                            pod.turn(0, 0, -0.15), 0.25, low ? 6 : 18);
                    puff(level, ParticleTypes.ELECTRIC_SPARK, core, 0.3, Vec3.ZERO, 0.6, low ? 4 : 12);
                }
                if (ti == 15) // warmup steam from every region
                    for (HbRegion r : HbRegion.values()) {
                        // Steam comes from each region's +z face, half its depth in front of its
                        // centre, and blows along its fan with a fixed 0.3 upward part.
                        Vec3 at = pod.world(r.cx, r.cy, r.cz + r.sz * 0.5);
                        steam(level, at, pod.turn(r.fanX, 0.3, r.fanZ), 1.3f);
                    }
            }
            case DISPERSE -> {
                // Low mode skips odd ticks and, below, every second petal.
                if (low && ti % 2 != 0) break;
                for (int i = 0; i < 8; i += low ? 2 : 1) {
                    Vec3 at = HbDropPodEntity.petalFlight(pod, i, t);
                    if (at == null) continue;
                    Vec3 before = HbDropPodEntity.petalFlight(pod, i, t - 1);
                    // A null flight position skips that petal; if the previous tick's position is
                    // null, travel is zero, so the petal gets no trail.
                    exhaust(level, at, new Vec3(0, -1, 0), 0.8f,
                            before == null ? Vec3.ZERO : at.subtract(before));
                }
            }
            case DEPART -> {
                float lift = HbDropPodEntity.lift(s, t);
                for (float[] n : NOZZLES) {
                    Vec3 at = pod.world(n[0], lift + n[1], n[2]);
                    exhaust(level, at, new Vec3(0, -1, 0), 1f,
                            new Vec3(0, lift - HbDropPodEntity.lift(s, t - 1), 0));
                }
                // Ground dust lasts only while lift is below 5.
                if (lift < 5) ring(level, pod.position(), 3, 0.3, low ? 3 : 8);
            }
            default -> { }
        }
    }

    private static void ring(Level level, Vec3 at, double r, double speed, int n) {
        RandomSource rnd = level.random;
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * 6.2831854820251465;
            // Particles spawn at half of r and move outward at speed; every third one, e.g.
            // indices 0, 3 and 6 of 8, is a cloud and the rest are campfire smoke.
            level.addParticle(i % 3 == 0 ? ParticleTypes.CLOUD : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    at.x + Math.cos(a) * r * 0.5, at.y + 0.2, at.z + Math.sin(a) * r * 0.5,
                    Math.cos(a) * speed, 0.02, Math.sin(a) * speed);
        }
    }
}
