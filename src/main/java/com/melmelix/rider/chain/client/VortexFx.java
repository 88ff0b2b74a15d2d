/*
 * Client-side flame visuals for a spinning charge and the loose vortex it launches, driven by
 * phase payloads from the server. onVortex records per-owner state in CHARGING (the build-up) and
 * LOOSE (launched vortices). onTick sends the launch request on an attack press, drops charges
 * whose owner is dead or gone, extends and trims each loose vortex's trail, retires finished
 * vortices and spawns particles. frame redraws both maps every render frame, setting the flame
 * palette before each funnel and resetting it to non-angelic at the end. setup must run first,
 * because it wires both the payload handler and the tick listener.
 */
package com.melmelix.rider.chain.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.chain.ChainVortex;
import com.melmelix.rider.chain.ChainVortexNet;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.moves.kit2.client.FlameMesh;
import com.melmelix.rider.moves.kit2.client.KitFlames;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Chain Vortex's look: a flame funnel driven from the placings the server
 * sends — charging as the spin builds, ready, launched and drifting, cancelled,
 * and dying out.
 */
public final class VortexFx {
    private VortexFx() {}

    /** The build-up, from each owner's spin. */
    private static final class Charge {
        /**
         * Spin-tick values where the build-up starts and where it is full; full is kept at least
         * from + 1, so the divisor in frame is never zero.
         */
        int from;
        int full;
        float scale;
        boolean angelic;
        boolean ready;
        /**
         * Game tick of the ready signal; frame fades the wake flare over the 8 ticks after it.
         */
        long readyAt;
    }

    /** A vortex laid loose — drawn flying where it went, then dying out. */
    private static final class Loose {
        /**
         * Owner entity id, which is also the map key.
         */
        int owner;
        int seed;
        /**
         * Last placing from the server, taken at tick stamp.
         */
        double x, y, z;
        /**
         * Horizontal velocity in blocks per tick, used to extrapolate from the placing.
         */
        double vx, vz;
        /**
         * Gap between where the vortex was drawn and the new placing; at() eases it out over 5
         * ticks.
         */
        double ox, oy, oz;
        long stamp;
        long born;
        long end;
        /**
         * A value of -1 means not dying; otherwise it holds the tick the die-out began.
         */
        long dying = -1;
        float scale;
        boolean angelic;
        int trailLife;
        /**
         * Each point is {x, y, z, tick recorded}.
         */
        final ArrayDeque<float[]> trail = new ArrayDeque<>();
    }

    /**
     * Both maps are keyed by owner entity id; ConcurrentHashMap iterators do not throw on
     * concurrent change.
     */
    private static final Map<Integer, Charge> CHARGING = new ConcurrentHashMap<>();
    private static final Map<Integer, Loose> LOOSE = new ConcurrentHashMap<>();

    /**
     * Attack-key state from the previous tick, so only a fresh press sends a launch.
     */
    private static boolean attackWasDown;

    /**
     * Per-wall tables indexed 0 to 2: radius factor, texture turn rate, V span, alpha and U
     * repeats; wall 2 is the narrowest.
     */
    private static final float[] SKIN_R = {1.0f, 0.7f, 0.42f};
    private static final float[] SKIN_TURN = {0.028f, 0.045f, 0.075f};
    private static final float[] SKIN_V = {1.0f, 1.0f, 0.75f};
    private static final float[] SKIN_A = {0.8f, 0.62f, 0.6f};
    private static final int[] SKIN_REP = {2, 2, 1};

    private static final int ROWS = 11;
    private static final int AROUND = 20;
    /**
     * Scratch rows for one wall, sized ROWS + 1 for the ring boundaries; low-performance mode uses
     * 7 rows, so they always fit.
     */
    private static final float[] RX = new float[ROWS + 1];
    private static final float[] RY = new float[ROWS + 1];
    private static final float[] RZ = new float[ROWS + 1];
    private static final float[] RR = new float[ROWS + 1];
    private static final float[] RA = new float[ROWS + 1];

    /**
     * 24 ground-ring segments, all filled with the same values.
     */
    private static final float[] RING_IN = new float[24];
    private static final float[] RING_OUT = new float[24];
    private static final float[] RING_Y = new float[24];
    private static final float[] RING_A = new float[24];

    public static void setup() {
        ChainVortexNet.onVortex = VortexFx::onVortex;
        NeoForge.EVENT_BUS.addListener(VortexFx::onTick);
    }

    /**
     * Drops every vortex and the key edge state.
     */
    public static void clear() {
        CHARGING.clear();
        LOOSE.clear();
        attackWasDown = false;
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 when no level is loaded.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    private static boolean low() {
        return LowPerf.on();
    }

    /**
     * Smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and out-of-range input is clamped first.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0.0f, 1.0f);
        return x * x * (3 - 2 * x);
    }

    // === the server's placings ==============================================

    private static void onVortex(ChainVortexNet.VortexPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long t = now();

        // Phases: 1 starts a charge, 2 marks it ready, 3 places a launched vortex, 4 cancels a
        // charge, and anything else starts a die-out.
        switch (p.phase()) {
            case 1 -> {
                Charge c = new Charge();
                c.from = p.a();
                // With a = 20 and b = 15, full becomes 21.
                c.full = Math.max(p.a() + 1, p.b());
                c.scale = p.scale();
                c.angelic = p.angelic();
                CHARGING.put(p.owner(), c);
            }
            case 2 -> {
                // computeIfAbsent lets a ready signal land even if the start was missed; from and
                // full stay 0, but ready forces the build-up to 1 in frame.
                Charge c = CHARGING.computeIfAbsent(p.owner(), k -> new Charge());
                c.scale = p.scale();
                c.angelic = p.angelic();
                c.ready = true;
                c.readyAt = t;
                HellfireFx.burst(new Vec3(p.x(), p.y() + 3.6, p.z()), new Vec3(0, 1, 0), 1.2f);
            }
            case 3 -> {
                CHARGING.remove(p.owner());
                Loose v = LOOSE.get(p.owner());
                // A fresh vortex is made when none exists, when the old one is dying, or when its
                // last placing is over 40 ticks old; born = t - a makes its growth start a ticks
                // along.
                if (v == null || v.dying >= 0 || t - v.stamp > 40) {
                    v = new Loose();
                    v.owner = p.owner();
                    v.seed = (int) (Math.random() * 1000);
                    v.born = t - p.a();
                    LOOSE.put(p.owner(), v);
                } else {
                    // fold the gap to the new placing so it never snaps
                    Vec3 drawn = at(v, t, 0f);
                    v.ox = drawn.x - p.x();
                    v.oy = drawn.y - p.y();
                    v.oz = drawn.z - p.z();
                    // If the gap is over 6 blocks (36 is 6 squared), the offset is dropped and the
                    // column snaps.
                    if (v.ox * v.ox + v.oy * v.oy + v.oz * v.oz > 36) {
                        v.ox = v.oy = v.oz = 0;
                    }
                }
                v.x = p.x();
                v.y = p.y();
                v.z = p.z();
                v.vx = p.vx();
                v.vz = p.vz();
                v.stamp = t;
                // The vortex starts fading near end and is retired 12 ticks after it.
                v.end = t + p.b();
                v.scale = p.scale();
                v.angelic = p.angelic();
                v.trailLife = p.trail();
            }
            case 4 -> {
                // Soot appears only if a charge actually existed.
                if (CHARGING.remove(p.owner()) != null) {
                    HellfireFx.soot(new Vec3(p.x(), p.y() + 3.8, p.z()), new Vec3(0, 0.04, 0), 4);
                }
            }
            default -> { // the loose vortex dies out where it stands
                Loose v = LOOSE.get(p.owner());
                if (v != null && v.dying < 0) {
                    v.dying = t;
                    v.x = p.x();
                    v.y = p.y();
                    v.z = p.z();
                    // Velocity and offset are zeroed, so at() holds the vortex still while it
                    // dies.
                    v.vx = v.vz = v.ox = v.oy = v.oz = 0;
                    v.stamp = t;
                }
            }
        }
    }

    /** The extrapolated position a loose vortex has reached — smooth between ticks. */
    private static Vec3 at(Loose v, long tick, float partial) {
        // Example: vx = 0.5, stamp = 100, tick 103, partial 0.5 gives dt = 3.5, so x moves 1.75
        // and ease is 0.3 of the offset.
        float dt = Math.min(8f, tick - v.stamp + partial); // steady past the horizon
        float ease = Math.max(0f, 1f - dt / 5f);            // snap-correction dies out
        return new Vec3(v.x + v.vx * dt + v.ox * ease,
                v.y + v.oy * ease,
                v.z + v.vz * dt + v.oz * ease);
    }

    private static float grow(Loose v, float time) {
        // Growth rises from 0 to 1 over the 10 ticks after born.
        float g = smooth((time - v.born) / 10f);
        if (v.dying >= 0) return g * (1f - smooth((time - v.dying) / 10f)); // out together
        // This factor is 1 until end - 4 and reaches 0 at end + 6.
        return g * Mth.clamp((v.end - time + 6f) / 10f, 0f, 1f);             // thins at its range
    }

    // === ticking the feel ===================================================

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Leaving a world or losing the player wipes every vortex.
            if (!CHARGING.isEmpty() || !LOOSE.isEmpty()) clear();
            return;
        }

        // The charged-attack release: one click while spinning, declared to the server.
        boolean down = mc.options.keyAttack.isDown() && mc.screen == null;
        Charge mine = CHARGING.get(mc.player.getId());
        // Sent on the press edge alone, and only for the local player's ready charge while that
        // player is spinning.
        if (down && !attackWasDown && mine != null && mine.ready
                && ChainClientState.spinning(mc.player)) {
            PacketDistributor.sendToServer(new ChainVortexNet.LaunchPayload());
        }
        attackWasDown = down;

        // The key edge is recorded before this return, so a click made while paused does not fire
        // later.
        if (mc.isPaused()) return;
        long t = now();

        // Charges follow their spinner; a dead or gone owner drops the build-up.
        var ci = CHARGING.entrySet().iterator();
        while (ci.hasNext()) {
            var en = ci.next();
            Entity e = mc.level.getEntity(en.getKey());
            if (!(e instanceof Player p) || !p.isAlive()) ci.remove();
        }

        var it = LOOSE.values().iterator();
        while (it.hasNext()) {
            Loose v = it.next();
            while (!v.trail.isEmpty() && t - v.trail.peekFirst()[3] > v.trailLife) v.trail.pollFirst();
            // Dying lasts 10 ticks; otherwise a vortex lasts until end + 12, past the end + 6
            // where grow reaches zero.
            boolean gone = v.dying >= 0 ? t - v.dying > 10 : t > v.end + 12;
            if (gone) {
                // The entry stays until its trail has faded, so frame can still draw the trail.
                if (v.trail.isEmpty()) it.remove();
                continue;
            }
            Vec3 p = at(v, t, 0f);
            float[] last = v.trail.peekLast();
            // A point is added only after a move of more than about 0.89 blocks (0.8 squared
            // distance).
            if (v.trailLife > 0 && (last == null || p.distanceToSqr(last[0], last[1], last[2]) > 0.8)) {
                v.trail.addLast(new float[]{(float) p.x, (float) p.y, (float) p.z, t});
                if (v.trail.size() > 110) v.trail.pollFirst(); // safety cap
            }

            float g = grow(v, t);
            // Faint vortices (grow under 0.2) give off no particles.
            if (g < 0.2f) continue;
            float s = v.scale * g;
            // sparks, embers and soot around the column
            int sparks = low() ? 1 : 3;
            for (int i = 0; i < sparks; i++) {
                float u = (float) Math.random() * 0.8f; // sparks run from the churn up the column
                float a = (float) (Math.random() * Mth.TWO_PI);
                float r = ChainVortex.radius(u) * s;
                Vec3 on = p.add(Mth.cos(a) * r, u * 6.5f * s, Mth.sin(a) * r);
                Vec3 vel = new Vec3(-Mth.sin(a) * 0.3, 0.16 + Math.random() * 0.1, Mth.cos(a) * 0.3);
                HellfireFx.spark(on, vel, 0.45f + (float) Math.random() * 0.3f, 8 + (int) (Math.random() * 6));
            }
            // Embers fall on even ticks and soot on every fifth tick.
            if ((t & 1) == 0) {
                float a = (float) (Math.random() * Mth.TWO_PI);
                float r = 2.75f * s * 0.8f;
                HellfireFx.embers(p.add(Mth.cos(a) * r, 6.5f * s * 0.9, Mth.sin(a) * r),
                        new Vec3(Mth.cos(a) * 0.08, 0.1, Mth.sin(a) * 0.08), low() ? 1 : 2);
            }
            if (t % 5 == 0) {
                HellfireFx.soot(p.add(0, 6.5f * s, 0), new Vec3(0, 0.06, 0), 2);
            }
        }
    }

    // === drawing the feel (frame clock) =====================================

    public static void frame(Minecraft mc, float partial, float time, boolean newTick) {
        // time is a fractional tick clock on the same scale as game time, because it is compared
        // with readyAt and floored into a tick.
        if (mc.level == null || (CHARGING.isEmpty() && LOOSE.isEmpty())) return;

        // the build-up — a slim flame at the centre of the spin
        for (var en : CHARGING.entrySet()) {
            Entity e = mc.level.getEntity(en.getKey());
            Charge c = en.getValue();
            if (!(e instanceof Player p) || !ChainClientState.spinning(p) || p.isInvisible()) continue;
            float spin = ChainClientState.spinTicks(p, partial);
            // Example: from 10, full 30 and spin 20 give k = 0.5.
            float k = c.ready ? 1f : Mth.clamp((spin - c.from) / (float) (c.full - c.from), 0f, 1f);
            if (k <= 0.01f) continue;
            Vec3 centre = ChainFx.spinFrame(p, partial)[0];
            // the charged flash: it grows, breathes, and flares as it wakes
            float flare = c.ready
                    ? 1.0f + 0.07f * Mth.sin(time * 0.6f) + 0.35f * Math.max(0f, 1f - (time - c.readyAt) / 8f)
                    : 1.0f;
            palette(c.angelic);
            // The build-up column has no lean and no ground ring.
            funnel(centre.add(0, -0.2, 0), 0.42f * c.scale * flare, 0.2f + 0.8f * smooth(k),
                    time, 0, 0, en.getKey(), 0.45f + 0.55f * k, false);
        }

        // the loose vortices, drawn where they went
        long tick = (long) Math.floor(time);
        for (Loose v : LOOSE.values()) {
            palette(v.angelic);
            float g = grow(v, time);
            if (g > 0.01f) {
                Vec3 foot = at(v, tick, time - tick);
                // lean the column back against its travel
                double sp = Math.sqrt(v.vx * v.vx + v.vz * v.vz);
                funnel(foot, v.scale, g, time, sp < 0.001 ? 0 : v.vx / sp, sp < 0.001 ? 0 : v.vz / sp,
                        v.seed, Math.min(1f, g * 1.5f), true);
            }
            trail(v, time);
        }
        // Restores the default palette for whatever draws next.
        palette(false);
    }

    private static void palette(boolean angelic) {
        FlameMesh.palette(angelic);
        KitFlames.palette(angelic);
    }

    /**
     * The funnel column: three layered walls turning at different rates,
     * leaning back against {@code (lx, lz)}, with a rim of tongues near the top
     * and a ground ring with tongues when grounded.
     */
    private static void funnel(Vec3 foot, float scale, float grow, float time,
                               double lx, double lz, int seed, float alpha, boolean ground) {
        final float height = 6.5f * scale * grow;
        // Girth shrinks more slowly than height: grow 0.5 gives height 0.5 but girth about 0.62.
        final float girth = scale * (float) Math.pow(grow, 0.7); // thins as it fades
        final int rows = low() ? 7 : ROWS;
        final int around = low() ? (AROUND * 3 / 5) : AROUND;
        int flow = FlameMesh.step();

        // Each wall refills the shared row arrays before emitting its quads, so after the loop
        // they hold wall 2's rows.
        for (int s = 0; s < SKIN_R.length; s++) {
            float fadeTop = s == 2 ? 0.42f : 0.28f;
            for (int k = 0; k <= rows; k++) {
                float v = k / (float) rows;
                float y = v * height;
                float sway = (float) Math.pow(v, 1.5) * 0.9f * girth;
                float ph = time * 0.21f + v * 2.2f + seed;
                float lag = v * v * 1.2f * girth; // the corkscrew lean
                RX[k] = (float) (Mth.cos(ph) * sway - lx * lag);
                RZ[k] = (float) (Mth.sin(ph) * sway - lz * lag);
                RY[k] = y;
                RR[k] = ChainVortex.radius(v) * girth * SKIN_R[s]
                        * (1.0f + 0.07f * Mth.sin(y * 1.4f - time * 0.45f + s * 2.1f));
                // Alpha rises to full by about v = 0.11 and fades to zero over the top 28% (42%
                // for wall 2).
                RA[k] = Math.min(1f, 0.45f + v * 5f) * Mth.clamp((1f - v) / fadeTop, 0f, 1f)
                        * SKIN_A[s] * alpha;
            }
            // uOff scrolls the texture around the wall over time, and each wall turns at its own
            // rate.
            float uOff = -time * SKIN_TURN[s] * SKIN_REP[s] + s * 0.31f;
            // vOff advances with FlameMesh.step so the flame texture flows; the inner wall flows
            // twice as fast.
            float vOff = flow * 0.0625f * (s == 2 ? 2 : 1);
            for (int k = 0; k < rows; k++) {
                float v0 = vOff - k / (float) rows * SKIN_V[s];
                float v1 = vOff - (k + 1) / (float) rows * SKIN_V[s];
                for (int q = 0; q < around; q++) {
                    float a0 = q * Mth.TWO_PI / around;
                    float a1 = (q + 1) * Mth.TWO_PI / around;
                    float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                    float u0 = uOff + q * SKIN_REP[s] / (float) around;
                    float u1 = uOff + (q + 1) * SKIN_REP[s] / (float) around;
                    // One quad spans rows k to k+1 between angles a0 and a1, with alpha taken per
                    // row.
                    FlameMesh.quad(3,
                            foot.x + RX[k] + c0 * RR[k], foot.y + RY[k], foot.z + RZ[k] + s0 * RR[k],
                            u0, v0, RA[k],
                            foot.x + RX[k] + c1 * RR[k], foot.y + RY[k], foot.z + RZ[k] + s1 * RR[k],
                            u1, v0, RA[k],
                            foot.x + RX[k + 1] + c1 * RR[k + 1], foot.y + RY[k + 1], foot.z + RZ[k + 1] + s1 * RR[k + 1],
                            u1, v1, RA[k + 1],
                            foot.x + RX[k + 1] + c0 * RR[k + 1], foot.y + RY[k + 1], foot.z + RZ[k + 1] + s0 * RR[k + 1],
                            u0, v1, RA[k + 1]);
                }
            }
        }

        // Tongue counts are divided by this step: a step of 2 halves the ground crown from 10 to
        // 5.
        float sp = KitFlames.step();

        // the ground ring where it stands
        if (ground) {
            for (int q = 0; q < RING_IN.length; q++) {
                RING_IN[q] = 0.15f * girth;
                RING_OUT[q] = 1.9f * girth;
                RING_Y[q] = (float) foot.y + 0.08f;
                RING_A[q] = alpha * 0.85f;
            }
            FlameMesh.ring(foot, RING_IN.length, RING_IN, RING_OUT, RING_Y, RING_A, time * 0.06f, 4, 0);

            // tongues licking outward along the ground
            int crown = (int) (10f / sp);
            for (int i = 0; i < crown; i++) {
                float a = i * Mth.TWO_PI / crown + time * 0.18f;
                float r = 1.05f * girth;
                KitFlames.tongue(new Vec3(foot.x + Mth.cos(a) * r, foot.y - 0.05, foot.z + Mth.sin(a) * r),
                        (1.0f + 0.5f * KitFlames.unit(KitFlames.hash(seed, i))) * girth, KitFlames.hash(seed + 3, i),
                        alpha, -Mth.sin(a) * 0.9f, 1f, Mth.cos(a) * 0.9f);
            }
        }

        // a rim of tongues circling near the top of the column
        int rim = (int) ((ground ? 9 : 6) / sp);
        // About 72% up the column: 11 rows give row 8, and 7 rows give row 5.
        int top = Math.max(1, Math.round(rows * 0.72f));
        for (int i = 0; i < rim; i++) {
            float a = i * Mth.TWO_PI / rim + time * 0.11f;
            float ca = Mth.cos(a), sa = Mth.sin(a);
            // Dividing by SKIN_R[2] recovers the base radius, because RR still holds wall 2's
            // rows.
            KitFlames.tongue(new Vec3(foot.x + RX[top] + ca * RR[top] / SKIN_R[2], foot.y + RY[top],
                            foot.z + RZ[top] + sa * RR[top] / SKIN_R[2]),
                    1.1f * girth, KitFlames.hash(seed + 9, i), alpha * 0.7f,
                    -sa * 0.8f + ca * 0.5f, 0.6f, ca * 0.8f + sa * 0.5f);
        }
    }

    /**
     * The loose vortex's trail: a fading crack along its recorded points, with
     * a few flame tongues scattered to either side.
     */
    private static void trail(Loose v, float time) {
        // A segment needs two points.
        if (v.trail.size() < 2 || v.trailLife <= 0) return;
        float sp = KitFlames.step();
        float[] prev = null;
        int j = 0;
        for (float[] p : v.trail) {
            // k falls from 1 for a fresh point to 0 for one trailLife ticks old.
            float k = 1.0f - Mth.clamp((time - p[3]) / v.trailLife, 0f, 1f);
            if (prev != null && k > 0.02f) {
                float glow = Math.min(1f, k * 1.6f);
                FlameMesh.crack(prev[0], prev[1] + 0.04, prev[2], p[0], p[1] + 0.04, p[2],
                        1.2f * v.scale, j, 0f, 0.5f, glow);
                // Coarser steps draw one tongue per segment instead of two.
                int n = sp > 1f ? 1 : 2;
                for (int i = 0; i < n; i++) {
                    int h = KitFlames.hash(v.seed + j * 13, i);
                    float f = (i + KitFlames.unit(h)) / n;
                    // The side offset runs along the horizontal normal (-dz, dx) / l of the
                    // segment.
                    float side = (KitFlames.unit(h >>> 5) - 0.5f) * 0.7f * v.scale;
                    float dx = p[0] - prev[0], dz = p[2] - prev[2];
                    // The minimum length keeps a vertical or zero-length segment from dividing by
                    // zero.
                    float l = Math.max(0.001f, Mth.sqrt(dx * dx + dz * dz));
                    KitFlames.tongue(new Vec3(
                                    Mth.lerp(f, prev[0], p[0]) - dz / l * side,
                                    Mth.lerp(f, prev[1], p[1]) - 0.05,
                                    Mth.lerp(f, prev[2], p[2]) + dx / l * side),
                            (0.8f + 0.9f * KitFlames.unit(h >>> 9)) * (0.3f + 0.7f * k) * v.scale,
                            h, Math.min(1f, k * 2f));
                }
            }
            prev = p;
            j++;
        }
    }
}
