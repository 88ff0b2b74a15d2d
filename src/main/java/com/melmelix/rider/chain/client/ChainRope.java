package com.melmelix.rider.chain.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One chain hanging in the world: 16 particles between two pinned anchors,
 * integrated as a verlet rope with a maximum length (ten iterations of distance
 * constraints per substep), gravity, drag, and ground/body collision.
 * <p>
 * Ropes are cached per entity id. The rope advances on a catch-up clock: a
 * fixed step of {@code STEP} seconds accumulates from real nanos between
 * frames, capped so a stall cannot explode the physics.
 */
public final class ChainRope {
    public static final int NODES = 16;

    /** Minimum total rope length in blocks. */
    public static final double LENGTH = 1.3;

    private static final double STEP = 1.0 / 90;
    private static final double GRAVITY = 18.0;   // blocks/s^2
    private static final double DRAG = 0.985;

    private static final Map<Integer, ChainRope> ROPES = new ConcurrentHashMap<>();

    final double[] x = new double[NODES];
    final double[] y = new double[NODES];
    final double[] z = new double[NODES];
    final double[] px = new double[NODES];
    final double[] py = new double[NODES];
    final double[] pz = new double[NODES];

    private long lastNanos;
    private double acc;
    private boolean ready;

    private ChainRope() {}

    /** The rope for one entity, created on first use. */
    public static ChainRope of(int entityId) {
        return ROPES.computeIfAbsent(entityId, id -> new ChainRope());
    }

    static void forget(int entityId) {
        ROPES.remove(entityId);
    }

    static void clear() {
        ROPES.clear();
    }

    /**
     * Advances the rope to this frame's anchors.
     *
     * @param hand        first anchor (node 0) in world space
     * @param target      last anchor in world space
     * @param groundY     collide against this floor height (feet y)
     * @param body        body position; the rope is pushed out of the body
     * @param bodyYaw     facing, used for the body collision
     */
    public void step(Vec3 hand, Vec3 target, double groundY, Vec3 body, float bodyYaw) {
        step(hand, target, groundY, body, bodyYaw, LENGTH, 0F, 0F);
    }

    /** As {@link #step(Vec3, Vec3, double, Vec3, float)} with an extendable length and a spin tug. */
    public void step(Vec3 hand, Vec3 target, double groundY, Vec3 body, float bodyYaw,
                     double length, float spinPower, float spinAngle) {
        long now = System.nanoTime();
        // Segment rest length; the rope never gets shorter than LENGTH, so a smaller length
        // argument still gives 1.3 / 15 ≈ 0.087 blocks per segment.
        double seg = Math.max(LENGTH, length) / (NODES - 1);
        // Re-lays the rope on the first frame, after a gap over half a second, or when the hand
        // has moved more than 3 blocks from node 0 since the last frame.
        if (!ready || now - lastNanos > 500_000_000L
                || hand.distanceToSqr(new Vec3(x[0], y[0], z[0])) > 3.0 * 3.0) {
            // First frame (or a long hitch / teleport): lay the rope out between the
            // anchors with a slight sag.
            for (int i = 0; i < NODES; i++) {
                double t = i / (double) (NODES - 1);
                // Sag peaks at 0.3 blocks at the midpoint and is zero at both anchors, since
                // sin(0) = sin(π) = 0.
                double sag = Math.sin(t * Math.PI) * 0.3;
                // Setting the previous position equal to the current one starts every node with
                // zero verlet velocity.
                x[i] = px[i] = Mth.lerp(t, hand.x, target.x);
                y[i] = py[i] = Mth.lerp(t, hand.y, target.y) - sag;
                z[i] = pz[i] = Mth.lerp(t, hand.z, target.z);
            }
            ready = true;
            lastNanos = now;
            acc = 0;
        }
        // Elapsed time is capped at 0.1 s, about 9 substeps of 1/90 s, and the loop below also
        // stops at 8 steps, so leftover time carries over.
        acc += Math.min(0.1, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;

        int steps = 0;
        // Forward and side unit vectors from the yaw in radians; they are perpendicular, so the
        // dot products below give body-local coordinates.
        double bodyForward = -Math.sin(bodyYaw), bodyForwardZ = Math.cos(bodyYaw);
        double bodySide = -Math.cos(bodyYaw), bodySideZ = -Math.sin(bodyYaw);
        while (acc >= STEP && steps < 8) {
            acc -= STEP;
            steps++;
            // Spin power acts as an acceleration of 26 blocks/s² per unit of power, turned into a
            // per-substep displacement by STEP².
            double drive = spinPower * 26.0 * STEP * STEP;
            double turbulenceX = Math.cos(spinAngle) * drive, turbulenceZ = Math.sin(spinAngle) * drive;
            // Verlet integrate the free nodes; both end nodes are pinned.
            for (int i = 1; i < NODES - 1; i++) {
                // Velocity is implicit as current minus previous position; DRAG removes 1.5% of it
                // each substep.
                double vx = (x[i] - px[i]) * DRAG;
                double vy = (y[i] - py[i]) * DRAG;
                double vz = (z[i] - pz[i]) * DRAG;
                px[i] = x[i];
                py[i] = y[i];
                pz[i] = z[i];
                // the spin tug is strongest near the first anchor and fades toward the last
                double fade = 1.0 - i / (double) (NODES - 1);
                x[i] += vx + turbulenceX * fade;
                // Gravity of 18 blocks/s² adds about 0.0022 blocks of drop per substep.
                y[i] += vy - GRAVITY * STEP * STEP;
                z[i] += vz + turbulenceZ * fade;
            }
            // Distance constraints: only stretched segments are corrected.
            // Pins participate with weight 0.
            for (int iteration = 0; iteration < 10; iteration++) {
                // Pins are re-applied every iteration so that corrections and collisions never
                // move the anchors.
                x[0] = hand.x; y[0] = hand.y; z[0] = hand.z;
                x[NODES - 1] = target.x; y[NODES - 1] = target.y; z[NODES - 1] = target.z;
                for (int i = 0; i < NODES - 1; i++) {
                    double dx = x[i + 1] - x[i], dy = y[i + 1] - y[i], dz = z[i + 1] - z[i];
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Slack segments are left alone, so the rope can bunch up but never stretch
                    // past seg; near-zero lengths are skipped to avoid dividing by zero.
                    if (distance < 1e-9 || distance <= seg) {
                        continue;
                    }
                    double correction = (distance - seg) / distance * 0.5;
                    // With one pinned end, sum is 1 and the free node takes the whole correction;
                    // with both free, each moves half of it.
                    double wa = (i == 0) ? 0 : 1, wb = (i + 1 == NODES - 1) ? 0 : 1;
                    double sum = wa + wb;
                    if (sum <= 0) {
                        continue;
                    }
                    x[i] += dx * correction * 2 * wa / sum;
                    y[i] += dy * correction * 2 * wa / sum;
                    z[i] += dz * correction * 2 * wa / sum;
                    x[i + 1] -= dx * correction * 2 * wb / sum;
                    y[i + 1] -= dy * correction * 2 * wb / sum;
                    z[i + 1] -= dz * correction * 2 * wb / sum;
                }
                for (int i = 1; i < NODES - 1; i++) {
                    if (y[i] < groundY + 0.04) {
                        y[i] = groundY + 0.04;
                        // Moving the previous position 30% toward the clamped position shrinks
                        // horizontal velocity, acting as friction.
                        px[i] = Mth.lerp(0.3, px[i], x[i]);   // floor bleeds momentum
                        pz[i] = Mth.lerp(0.3, pz[i], z[i]);
                    }
                    // Keep the rope out of the body: nodes inside the torso's
                    // footprint are pushed out in front of it.
                    double ox = x[i] - body.x, oz = z[i] - body.z;
                    double forward = ox * bodyForward + oz * bodyForwardZ;
                    double side = ox * bodySide + oz * bodySideZ;
                    // Only nodes below 1.45 above the feet and inside a box 0.66 wide and 0.4 deep
                    // are pushed, out to forward = 0.2.
                    if (y[i] < body.y + 1.45 && Math.abs(side) < 0.33 && forward > -0.2 && forward < 0.2) {
                        double push = 0.2 - forward;
                        x[i] += bodyForward * push;
                        z[i] += bodyForwardZ * push;
                    }
                }
            }
        }
        // Keep the ends on this frame's anchors even when no substep ran.
        x[0] = hand.x; y[0] = hand.y; z[0] = hand.z;
        x[NODES - 1] = target.x; y[NODES - 1] = target.y; z[NODES - 1] = target.z;
    }

    /** Nodes as flat render-local floats: index 3*i, i in [0, NODES). */
    public float[] points(Vec3 origin) {
        float[] out = new float[NODES * 3];
        for (int i = 0; i < NODES; i++) {
            out[i * 3] = (float) (x[i] - origin.x);
            out[i * 3 + 1] = (float) (y[i] - origin.y);
            out[i * 3 + 2] = (float) (z[i] - origin.z);
        }
        return out;
    }

    /** Travel of the middle node over the last substep, for the clink scheduler. */
    public double swing() {
        // With 16 nodes this is node 8, just past the middle.
        int i = NODES / 2;
        double dx = x[i] - px[i], dy = y[i] - py[i], dz = z[i] - pz[i];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
