package com.melmelix.rider.moves.kit2.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMoveNet;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client effects for Damnation: the burning circle, expanding fire waves, and the
 * block spikes the waves throw up.
 */
final class DamnationFx {
    static final int CRACKS = 8;
    static final int CRACKS_LOW = 6;
    static final int CRACK_PTS = 7;
    /** Ticks for the cracks to grow to full length. */
    static final float CRACK_TICKS = 6;
    /** The lit arc starts spreading from the cracks after this many ticks. */
    static final float ARC_FROM = 4;
    static final float ARC_TICKS = 7;
    /** The flames start rising after this many ticks. */
    static final float RISE_FROM = 5;
    static final float RISE_TICKS = 9;

    private static final class Circle {
        int owner;
        Vec3 centre;
        float radius, height;
        long born, end;
        /** True for a fresh circle that plays its opening; a refreshed one starts fully lit. */
        boolean rise;
        int seed;
        /** CRACKS, or CRACKS_LOW on low-performance settings — fixed for the circle's life. */
        int cracks;
        FlameMesh.Ground ground;
        float[] angle;
        float[][] pts;
    }

    private static final class Wave {
        int owner;
        Vec3 centre;
        float radius, ticks, height;
        long born;
        int seed;
        /** Number of cracks, fixed for the wave's life. */
        int cracks;
        /** The scorched carpet: n * 3 floats, (angle, radius fraction, size) per mark. */
        float[] carpet;
        FlameMesh.Ground ground;
        float[] angle;
        float[][] pts;
    }

    /** A spike thrown up by a wave, drawn as tapering segments of the block it stands on. */
    private static final class Spike {
        BlockState state;
        double x, y, z;
        float yaw, tilt, h, w, twist;
        long born;
        int delay;
        boolean burst;
    }

    private static final Map<Integer, Circle> CIRCLES = new ConcurrentHashMap<>();
    private static final List<Wave> WAVES = new CopyOnWriteArrayList<>();
    private static final List<Spike> SPIKES = new CopyOnWriteArrayList<>();
    static final float SPIKE_UP = 3, SPIKE_HOLD = 34, SPIKE_SINK = 10;
    private static final int NMAX = 96;
    private static final float[] RAD = new float[NMAX], FOOT = new float[NMAX], HGT = new float[NMAX],
            ALP = new float[NMAX], RAD2 = new float[NMAX], HGT2 = new float[NMAX], ALP2 = new float[NMAX],
            LIT = new float[NMAX], NEAR = new float[NMAX];
    private static final int[] WHO = new int[NMAX];

    private DamnationFx() {}

    static void clear() {
        CIRCLES.clear();
        WAVES.clear();
        SPIKES.clear();
    }

    static boolean anySpikes() {
        return !SPIKES.isEmpty();
    }

    private static boolean low() {
        return LowPerf.on();
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static Entity entity(int id) {
        var mc = Minecraft.getInstance();
        return mc.level == null ? null : mc.level.getEntity(id);
    }

    /** Builds n jagged crack lines running from radius {@code from} to {@code reach},
     *  writing each crack's angle into angleOut. Inner points wander sideways; the
     *  ends stay on the spoke. */
    private static float[][] fissures(int n, float start, float from, float reach, int seed,
            float[] angleOut) {
        float[][] pts = new float[n][CRACK_PTS * 2];
        float half = (float) Math.PI / n;
        for (int k = 0; k < n; k++) {
            float a = start + k * ((float) Math.PI * 2) / n
                    + (KitFlames.unit(KitFlames.hash(seed, k * 31 + 5)) - 0.5f) * half * 0.5f;
            angleOut[k] = a;
            float ca = Mth.cos(a), sa = Mth.sin(a);
            for (int j = 0; j < CRACK_PTS; j++) {
                float u = j / (float) (CRACK_PTS - 1);
                float r = Mth.lerp(u, from, reach);
                float off = j == 0 || j == CRACK_PTS - 1 ? 0
                        : (KitFlames.unit(KitFlames.hash(seed + 77, k * 16 + j)) - 0.5f)
                        * (0.5f + 0.09f * reach);
                pts[k][j * 2] = ca * r - sa * off;
                pts[k][j * 2 + 1] = sa * r + ca * off;
            }
        }
        return pts;
    }

    /** Draws one crack out to fraction g of its length, following the ground. */
    private static void fissure(Vec3 c, FlameMesh.Ground ground, float[] p, int variant,
            float g, float width, float alpha) {
        int segs = CRACK_PTS - 1;
        for (int j = 0; j < segs; j++) {
            float u0 = (float) j / segs, u1 = (float) (j + 1) / segs;
            if (u0 >= g) break;
            float k = u1 <= g ? 1 : (g - u0) / (u1 - u0);
            float ax = p[j * 2], az = p[j * 2 + 1];
            float bx = Mth.lerp(k, ax, p[j * 2 + 2]), bz = Mth.lerp(k, az, p[j * 2 + 3]);
            float ay = ground.at((float) Mth.atan2(az, ax), Mth.sqrt(ax * ax + az * az)) + 0.03f;
            float by = ground.at((float) Mth.atan2(bz, bx), Mth.sqrt(bx * bx + bz * bz)) + 0.03f;
            // Narrower toward the tip.
            FlameMesh.crack(c.x + ax, ay, c.z + az, c.x + bx, by, c.z + bz,
                    width * (1 - 0.4f * u0), variant,
                    u0, Mth.lerp(k, u0, u1), alpha);
        }
    }

    /** Starts a circle, or extends the current one when a refresh arrives for the same spot. */
    static void circle(RiderMoveNet.FxPayload fx) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 c = new Vec3(fx.ax(), fx.ay(), fx.az());
        long t = Kit2Fx.now();
        Circle old = CIRCLES.get(fx.entity());
        // A non-positive size is a refresh: it only extends a circle already at this centre.
        boolean refresh = fx.size() <= 0;
        // A refresh only counts as an extension when the centre is within 0.1 blocks of the
        // existing circle; otherwise it builds a new circle that replaces any old one for this
        // entity.
        if (refresh && old != null && old.centre.distanceToSqr(c) < 0.01) {
            old.end = t + (long) fx.bz();
            return;
        }
        Circle k = new Circle();
        k.owner = fx.entity();
        k.centre = c;
        k.radius = (float) fx.bx();
        k.height = (float) fx.by();
        // A refreshed circle is dated 30 ticks back so its opening stages and crack settling are
        // already complete.
        k.born = refresh ? t - 30 : t;
        k.end = t + (long) fx.bz();
        k.rise = !refresh;
        k.seed = (int) (Math.random() * 1000);
        k.cracks = low() ? CRACKS_LOW : CRACKS;
        k.ground = new FlameMesh.Ground(mc.level, c, low() ? 24 : 48, 6, k.radius + 1);
        // The crack fan starts from the caster's facing.
        var caster = mc.level.getEntity(fx.entity());
        float start = caster == null ? 0 : (caster.getYRot() + 90f) * Mth.DEG_TO_RAD;
        k.angle = new float[k.cracks];
        k.pts = fissures(k.cracks, start, 0.55f, k.radius, k.seed, k.angle);
        CIRCLES.put(fx.entity(), k);
        if (!refresh) {
            HellfireFx.embers(c.add(0, 0.15, 0), new Vec3(0, 0.12, 0), 6);
        }
    }

    /** Ends the circle within six ticks. */
    static void circleEnd(RiderMoveNet.FxPayload fx) {
        Circle k = CIRCLES.get(fx.entity());
        if (k != null) k.end = Math.min(k.end, Kit2Fx.now() + 6);
    }

    /** Draws all circles; called every frame. */
    static void circles(float time, boolean newTick) {
        float sp = KitFlames.step();
        var it = CIRCLES.entrySet().iterator();
        while (it.hasNext()) {
            Circle k = it.next().getValue();
            float life = time - k.born;
            float rem = k.end - time;
            // The circle is drawn until it fades, but removed only one tick after its end, so an
            // extension arriving in that window still finds it.
            if (rem < -1) { it.remove(); continue; }
            // Fade the whole rig over its last ten ticks.
            float die = Mth.clamp(rem / 10f, 0, 1);
            // Fully faded circles skip drawing but stay in the map until removed above.
            if (die <= 0.01f) continue;
            var owner = entity(k.owner);
            FlameMesh.palette(owner);
            KitFlames.palette(owner);
            boolean dawn = k.rise;
            // Staged opening: the cracks grow, the lit arc spreads from them, then the flames rise.
            float fresh = dawn ? smooth(life / CRACK_TICKS) : 1;
            float arc = dawn ? smooth((life - ARC_FROM) / ARC_TICKS) : 1;
            float up = dawn ? smooth((life - RISE_FROM) / RISE_TICKS) : 1;
            float half = (float) Math.PI / k.cracks;
            float r = k.radius;
            Vec3 c = k.centre;
            int n = low() ? 48 : 96;
            float hMax = k.height * (0.35f + 0.65f * die);
            // The cracks start bright and settle to 62% after the opening.
            float settle = dawn ? Mth.lerp(smooth((life - 12) / 10f), 1, 0.62f) : 0.62f;
            for (int j = 0; j < k.cracks; j++) {
                float pulse = 0.86f + 0.14f * Mth.sin(time * 0.3f + j * 1.7f);
                fissure(c, k.ground, k.pts[j], j + 1, fresh, 1, die * settle * pulse);
            }
            // Each ring sample finds its nearest crack by angle; the ring lights up
            // outward from each crack as the arc spreads.
            for (int i = 0; i < n; i++) {
                float a = i * ((float) Math.PI * 2) / n;
                float best = (float) Math.PI * 2;
                int who = 0;
                for (int j = 0; j < k.cracks; j++) {
                    // Wrapping in degrees folds the difference into -180..180, so the distance is
                    // the short way round the circle and never more than PI.
                    float d = Math.abs(Mth.wrapDegrees((a - k.angle[j]) * Mth.RAD_TO_DEG))
                            * Mth.DEG_TO_RAD;
                    if (d < best) { best = d; who = j; }
                }
                // NEAR, WHO, LIT and FOOT are shared scratch arrays of NMAX entries; n must stay
                // at or below 96, and they are overwritten for every circle and wave in turn.
                NEAR[i] = best;
                WHO[i] = who;
                // A sample is fully lit once it is within arc * 1.25 half-spacings of its crack,
                // fading in over 0.3 of a half-spacing; with 8 cracks half is PI/8, so at arc = 1
                // the lit band reaches about 0.49 rad each side.
                LIT[i] = Mth.clamp((arc * half * 1.25f - best) / (half * 0.3f), 0, 1);
                FOOT[i] = k.ground.at(a, r);
            }
            // Scorch lines along the rim between neighbouring samples lit by the same crack.
            float reachArc = arc * half * 1.25f;
            for (int i = 0; i < n; i++) {
                int j = i + 1 == n ? 0 : i + 1;
                // A scorch segment needs both ends owned by the same crack so it never bridges the
                // seam between two cracks, and at least one end inside the current reach.
                if (WHO[i] != WHO[j] || Math.min(NEAR[i], NEAR[j]) > reachArc) continue;
                float aa = i * ((float) Math.PI * 2) / n;
                float ab = (i + 1) * ((float) Math.PI * 2) / n;
                float va = Math.min(1, NEAR[i] / (half * 1.25f));
                float vb = Math.min(1, NEAR[j] / (half * 1.25f));
                FlameMesh.crack(c.x + Mth.cos(aa) * r, FOOT[i] + 0.03f, c.z + Mth.sin(aa) * r,
                        c.x + Mth.cos(ab) * r, FOOT[j] + 0.03f, c.z + Mth.sin(ab) * r, 0.95f, WHO[i], va, vb,
                        die * settle);
            }
            // Flame repeats around the ring scale with the wall height.
            int rep = Math.max(3, Math.round(r * ((float) Math.PI * 2) / (2 * Math.max(1, k.height))));
            for (int i = 0; i < n; i++) {
                float a = i * ((float) Math.PI * 2) / n;
                float lit = LIT[i];
                float rise = smooth(lit) * up;
                float wob = 0.84f + 0.16f * Mth.sin(a * 5 - time * 0.22f)
                        + 0.07f * Mth.sin(a * 11 + time * 0.41f);
                RAD[i] = r + 0.06f;
                HGT[i] = hMax * rise * wob;
                ALP[i] = Math.min(1, rise * 2.5f) * die * 0.92f;
                RAD2[i] = r - 0.42f;
                HGT2[i] = HGT[i] * 0.7f;
                ALP2[i] = ALP[i] * 0.6f;
                // Sink the foot slightly below the ground.
                FOOT[i] -= 0.05f;
            }
            // Inner shadow wall, then the outer flame wall, scrolling in opposite directions.
            FlameMesh.wall(c, n, RAD2, FOOT, HGT2, ALP2, -0.03f,
                    -time * rep / 85 + 0.37f, rep, 3);
            FlameMesh.wall(c, n, RAD, FOOT, HGT, ALP, 0.05f,
                    time * rep / 130, rep, 0);
            // A flat band on the ground across the wall's foot.
            for (int i = 0; i < n; i++) {
                RAD[i] = r + 0.6f;
                RAD2[i] = r - 0.75f;
                HGT2[i] = FOOT[i] + 0.13f;
                ALP2[i] = ALP[i] * 0.55f;
            }
            FlameMesh.ring(c, n, RAD2, RAD, HGT2, ALP2, -time * 0.045f, rep * 2, 0);

            // Tongues along the lit rim; seeded per slot so they hold in place across frames.
            int fence = Math.max(8, (int) (r * ((float) Math.PI * 2) / (1.7f * sp)));
            for (int i = 0; i < fence; i++) {
                float a = (i + 0.5f) * ((float) Math.PI * 2) / fence;
                // Clamped because rounding can push the last slot's index to n.
                int idx = Math.min(n - 1, (int) (a / ((float) Math.PI * 2) * n));
                float rise0 = smooth(LIT[idx]) * up;
                if (rise0 < 0.05f) continue;
                int h = KitFlames.hash(k.seed, i);
                float rr = r + (KitFlames.unit(h >>> 3) - 0.5f) * 0.5f;
                KitFlames.tongue(new Vec3(c.x + Mth.cos(a) * rr, FOOT[idx],
                        c.z + Mth.sin(a) * rr), hMax * rise0 * (0.55f + 0.5f * KitFlames.unit(h)),
                        h, die * 0.75f);
            }
            // Three spirals of tongues climbing the wall.
            if (up > 0.05f) {
                int spirals = 3;
                int per = (int) (10f / sp);
                for (int s = 0; s < spirals; s++) {
                    for (int j = 0; j < per; j++) {
                        float u = (time * 0.045f + (float) j / per + s * 0.37f) % 1;
                        float a = s * ((float) Math.PI * 2 / spirals)
                                + u * (float) Math.PI * 1.3f + time * 0.048f;
                        float rr = r * (1 - 0.05f * u);
                        float fade = (1 - u) * Math.min(1, u * 6);
                        // Tongues lean along the ring's tangent.
                        float tx = -Mth.sin(a) * 0.6f, tz = Mth.cos(a) * 0.6f;
                        KitFlames.tongue(new Vec3(c.x + Mth.cos(a) * rr,
                                        k.ground.at(a, rr) + u * hMax * 1.05f, c.z + Mth.sin(a) * rr),
                                0.55f + 0.5f * (1 - u), KitFlames.hash(s * 97 + j, k.seed),
                                die * up * fade, tx, 1, tz);
                    }
                }
            }
            if (newTick) {
                // Embers at the tips of the growing cracks (every other crack on low settings).
                if (dawn && life < CRACK_TICKS + 1) {
                    for (int j = 0; j < k.cracks; j += low() ? 2 : 1) {
                        // The ember sits on the crack point reached so far; clamped because fresh
                        // reaches exactly 1 once grown.
                        int at = Math.min(CRACK_PTS - 1, (int) (fresh * (CRACK_PTS - 1)));
                        HellfireFx.embers(c.add(k.pts[j][at * 2], 0.15, k.pts[j][at * 2 + 1]),
                                new Vec3(0, 0.1, 0), 1);
                    }
                }
                if (die > 0.2f && up > 0.3f) {
                    int e = low() ? 2 : 4;
                    for (int i = 0; i < e; i++) {
                        double a = Math.random() * Math.PI * 2;
                        HellfireFx.embers(c.add(Math.cos(a) * r,
                                        hMax * (0.5 + Math.random() * 0.6), Math.sin(a) * r),
                                new Vec3(0, 0.08, 0), 1);
                    }
                }
            }
        }
        // Palettes are reset after the loop so later drawing is not tinted by the last owner.
        FlameMesh.palette(false);
        KitFlames.palette(false);
    }

    /** Starts a fire wave: its cracks and scorched carpet, a flash, burst and pillar at
     *  the centre, and its spikes. */
    static void wave(RiderMoveNet.FxPayload fx) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Wave w = new Wave();
        w.owner = fx.entity();
        w.centre = new Vec3(fx.ax(), fx.ay(), fx.az());
        w.radius = (float) fx.bx();
        // At least one tick, since ticks divides the expansion progress.
        w.ticks = Math.max(1, (float) fx.by());
        w.height = (float) fx.bz();
        w.born = Kit2Fx.now();
        w.seed = (int) (Math.random() * 10000);
        // Carpet marks: angle, radius fraction (sqrt-biased outward) and size.
        int n = low() ? 16 : 40;
        w.carpet = new float[n * 3];
        var r = new Random(w.seed);
        for (int i = 0; i < n; i++) {
            w.carpet[i * 3] = r.nextFloat() * (float) Math.PI * 2;
            // The square root spreads the marks evenly over the disc area rather than bunching
            // them at the centre; fractions run 0.12 to 0.97.
            w.carpet[i * 3 + 1] = 0.12f + 0.85f * (float) Math.sqrt(r.nextFloat());
            w.carpet[i * 3 + 2] = 0.45f + 0.6f * r.nextFloat();
        }
        w.ground = new FlameMesh.Ground(mc.level, w.centre, low() ? 24 : 48,
                low() ? 6 : 10, w.radius + 2.5f);
        w.cracks = low() ? 5 : 7;
        w.angle = new float[w.cracks];
        // The same Random keeps running after the carpet, so the crack start and then the spikes
        // follow deterministically from the seed.
        w.pts = fissures(w.cracks, r.nextFloat() * (float) Math.PI * 2, 0.4f,
                Math.min(4.2f, w.radius * 0.5f), w.seed, w.angle);
        WAVES.add(w);
        Entity owner = mc.level.getEntity(w.owner);
        HellfireFx.flash(w.centre.add(0, 0.8, 0), ZarathosPalette.rgb(owner, RiderFx.WHITE_HOT),
                w.radius * 0.9f);
        HellfireFx.burst(w.centre.add(0, 0.2, 0), new Vec3(0, 1, 0), 1.8f);
        HellfireFx.pillar(w.centre, 1.1f, 4.0f, 7, 1.0f);
        spikes(mc, w, r);
    }

    /** Places spikes in an inner and an outer ring around the wave's centre. */
    private static void spikes(Minecraft mc, Wave w, Random r) {
        int inner = low() ? 5 : 9, outer = low() ? 3 : 7;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        float turn = r.nextFloat() * (float) Math.PI * 2;
        for (int i = 0; i < inner + outer; i++) {
            boolean in = i < inner;
            float a = turn + (in ? i * ((float) Math.PI * 2) / inner
                    : (i - inner + 0.5f) * ((float) Math.PI * 2) / outer)
                    + (r.nextFloat() - 0.5f) * 0.35f;
            float rr = in ? 1.25f + r.nextFloat() * 0.65f : 2.5f + r.nextFloat() * 0.8f;
            double x = w.centre.x + Mth.cos(a) * rr, z = w.centre.z + Mth.sin(a) * rr;
            // Spikes sit on the ground surface found around the wave's height; the block just
            // below that surface gives their material.
            double y = FlameMesh.surface(mc.level, pos, x, w.centre.y, z);
            pos.set(Mth.floor(x), Mth.floor(y - 0.5), Mth.floor(z));
            BlockState st = mc.level.getBlockState(pos);
            // Only solid, model-rendered blocks near the wave's height get a spike.
            if (st.isAir() || st.getRenderShape() != RenderShape.MODEL) continue;
            // Points more than 1.6 blocks above or below the centre are skipped, for example
            // across a cliff edge.
            if (Math.abs(y - w.centre.y) > 1.6) continue;
            Spike s = new Spike();
            s.state = st;
            s.x = x;
            s.y = y;
            s.z = z;
            s.yaw = Mth.HALF_PI - a;
            // The outer ring leans further than the inner one.
            s.tilt = in ? 0.38f + r.nextFloat() * 0.28f : 0.52f + r.nextFloat() * 0.32f;
            s.h = in ? 0.9f + r.nextFloat() * 0.6f : 0.5f + r.nextFloat() * 0.4f;
            s.w = in ? 0.4f + r.nextFloat() * 0.16f : 0.3f + r.nextFloat() * 0.12f;
            s.twist = r.nextFloat() * (float) Math.PI * 2;
            s.born = w.born;
            // Inner spikes emerge after 0 or 1 ticks, outer ones after 1 to 3, so the outer ring
            // follows the inner.
            s.delay = in ? r.nextInt(2) : 1 + r.nextInt(3);
            SPIKES.add(s);
        }
    }

    /** Draws all waves; called every frame. */
    static void waves(float time, boolean newTick) {
        var mc = Minecraft.getInstance();
        float sp = KitFlames.step();
        for (Wave w : WAVES) {
            float t = time - w.born;
            // Waves past their visible life are skipped here and removed after the loop, one tick
            // later, so iteration over the copy-on-write list never races removal.
            if (t > w.ticks + 20) continue;
            Entity owner = entity(w.owner);
            FlameMesh.palette(owner);
            KitFlames.palette(owner);
            Vec3 c = w.centre;
            // The +1 puts the wave one tick ahead so it is not zero-sized on its first frame.
            float k = Mth.clamp((t + 1) / w.ticks, 0, 1);
            // Current radius of the expanding front.
            float r = Kit2Fx.front(w.radius, w.ticks, t);
            float fade = 1 - Mth.clamp((t - w.ticks) / 10f, 0, 1);
            float shrink = 1 - 0.62f * k;
            float h = w.height * shrink * (0.25f + 0.75f * fade)
                    * Mth.clamp(t / 1.5f + 0.35f, 0, 1);
            float a = Mth.clamp(fade * 1.2f, 0, 1);
            int n = low() ? 48 : 96;
            // The cracks open quickly and fade out after the wave has passed.
            float crackA = Mth.clamp(1 - (t - w.ticks - 4) / 14f, 0, 1);
            if (crackA > 0.02f) {
                float grow = smooth((t + 1) / 3f);
                for (int j = 0; j < w.cracks; j++) fissure(c, w.ground, w.pts[j], j, grow, 1.15f, crackA);
            }
            if (a > 0.01f) {
                for (int i = 0; i < n; i++) {
                    float ang = i * ((float) Math.PI * 2) / n;
                    float crest = 0.78f + 0.22f * Mth.sin(ang * 6 - t * 0.9f)
                            + 0.1f * Mth.sin(ang * 13 + t * 1.7f);
                    FOOT[i] = w.ground.at(ang, r) - 0.05f;
                    RAD[i] = r;
                    HGT[i] = h * crest;
                    ALP[i] = a;
                    // Shadow wall just inside the front, lower than the flame wall.
                    RAD2[i] = r - 0.15f - 0.55f * shrink;
                    HGT2[i] = HGT[i] * 0.62f;
                    ALP2[i] = a * 0.6f;
                }
                // Flame repeats around the ring scale with the wall height.
                int rep = Mth.clamp(Math.round(r * ((float) Math.PI * 2) / (2 * Math.max(1.2f, h))), 3, 24);
                FlameMesh.wall(c, n, RAD2, FOOT, HGT2, ALP2, 0.15f, -t * 0.05f + 0.4f, rep, 4);
                FlameMesh.wall(c, n, RAD, FOOT, HGT, ALP, 0.3f, t * 0.06f, rep, 0);
                int rrep = Mth.clamp(Math.round(r * ((float) Math.PI * 2) / 5), 3, 16);
                // A flat band on the ground behind the front.
                for (int i = 0; i < n; i++) {
                    HGT2[i] = FOOT[i] + 0.13f;
                    RAD[i] = r + 0.45f;
                    // The band's inner edge never comes closer to the centre than 35% of the
                    // current radius.
                    RAD2[i] = Math.max(r * 0.35f, r - 0.6f - 2.6f * shrink);
                }
                FlameMesh.ring(c, n, RAD2, RAD, HGT2, ALP, 0, rrep, 0);
                // A fainter band ahead of the front that fades as the wave finishes.
                for (int i = 0; i < n; i++) {
                    RAD[i] = r + 1.5f + 0.7f * k;
                    RAD2[i] = r + 0.9f + 0.7f * k;
                    ALP2[i] = a * 0.4f * (1 - k);
                }
                FlameMesh.ring(c, n, RAD2, RAD, HGT2, ALP2, 0.5f, rrep, 2);
                // Lip tongues along the top of the wall, leaning outward.
                int lips = Mth.clamp((int) (r * ((float) Math.PI * 2) / (1.3f * sp)), 8, low() ? 30 : 60);
                for (int i = 0; i < lips; i++) {
                    float ang = (i + 0.5f) * ((float) Math.PI * 2) / lips;
                    int idx = Math.min(n - 1, (int) (ang / ((float) Math.PI * 2) * n));
                    int hh = KitFlames.hash(w.seed, i);
                    float ox = Mth.cos(ang), oz = Mth.sin(ang);
                    float top = HGT[idx] * 0.78f;
                    float rr = r + 0.30f * top;
                    KitFlames.tongue(new Vec3(c.x + ox * rr, FOOT[idx] + top, c.z + oz * rr),
                            h * (0.35f + 0.25f * KitFlames.unit(hh)), hh, a * 0.9f,
                            ox * 1.2f, 0.7f, oz * 1.2f);
                }
            }
            // Fill flames: a second, lower ring trailing behind the front.
            float k2 = Mth.clamp((t - 3) / (w.ticks + 6), 0, 1);
            if (k2 > 0 && k2 < 1) {
                float r2 = w.radius * 0.72f * (1 - (1 - k2) * (1 - k2));
                for (int i = 0; i < n; i++) {
                    float ang = i * ((float) Math.PI * 2) / n;
                    FOOT[i] = w.ground.at(ang, r2) - 0.05f;
                    RAD[i] = r2;
                    HGT[i] = 1.5f * (1 - k2) * (0.8f + 0.2f * Mth.sin(ang * 7 + t * 0.8f));
                    ALP[i] = (1 - k2) * 0.85f;
                }
                FlameMesh.wall(c, n, RAD, FOOT, HGT, ALP, 0.2f,
                        t * 0.04f + 0.2f, Mth.clamp(Math.round(r2 * ((float) Math.PI * 2) / 3), 3, 20), 2);
            }
            // Scorched carpet: low tongues on the ground the front has passed, fading after the wave.
            float carpetA = 1 - Mth.clamp((t - w.ticks) / 18f, 0, 1);
            if (carpetA > 0.01f) {
                for (int i = 0; i < w.carpet.length; i += 3) {
                    float rr = w.carpet[i + 1] * w.radius;
                    // Marks only show once the front has passed them by at least 0.6 blocks.
                    if (rr > r - 0.6f) continue; // behind the flames
                    float ang = w.carpet[i];
                    KitFlames.tongue(new Vec3(c.x + Mth.cos(ang) * rr, w.ground.at(ang, rr) - 0.05,
                                    c.z + Mth.sin(ang) * rr), w.carpet[i + 2] * carpetA * 1.1f,
                            KitFlames.hash(w.seed + 3, i), carpetA);
                }
            }
            // Embers and thrown chunks along the front while it is still moving.
            if (newTick && t <= w.ticks + 1) {
                int emb = low() ? 2 : 6;
                for (int i = 0; i < emb; i++) {
                    float ang = (float) (Math.random() * ((float) Math.PI * 2));
                    Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                    HellfireFx.embers(c.add(out.scale(r)).add(0, Math.random() * h, 0),
                            out.scale(0.12).add(0, 0.12, 0), 1);
                }
                int chunks = low() ? 1 : 3;
                for (int i = 0; i < chunks; i++) {
                    Kit2Fx.chunk(mc, c, r, (float) (Math.random() * ((float) Math.PI * 2)));
                }
            }
        }
        WAVES.removeIf(w -> time - w.born > w.ticks + 21);
        FlameMesh.palette(false);
        KitFlames.palette(false);
    }

    /** Spike extension at an age in ticks: a fast, slightly overshooting rise over
     *  SPIKE_UP, held until SPIKE_HOLD, then sinking over SPIKE_SINK. */
    static float spikeOut(float age) {
        if (age <= 0) return 0;
        // u runs from -1 at age 0 to 0 at SPIKE_UP; the cubic gives 0 at u = -1 (1 - 2.4 + 1.4)
        // and 1 at u = 0, peaking above 1 near u = -0.39 (about 1.07), which is the overshoot.
        float u = Mth.clamp(age / SPIKE_UP, 0, 1) - 1;
        float up = 1 + 2.4f * u * u * u + 1.4f * u * u;
        // The sink factor is 1 until age reaches SPIKE_HOLD and falls smoothly to 0 by SPIKE_HOLD
        // + SPIKE_SINK, so a spike is fully gone at age 44.
        return up * (1 - smooth((age - SPIKE_HOLD) / SPIKE_SINK));
    }

    /** Bursts block particles and an ember as each spike emerges, and drops spent spikes. */
    static void tick(Minecraft mc) {
        if (SPIKES.isEmpty() || mc.level == null) return;
        long now = Kit2Fx.now();
        for (Spike s : SPIKES) {
            // A spike bursts once, on the first tick its delay has elapsed.
            if (!s.burst && now - s.born >= s.delay) {
                s.burst = true;
                for (int j = 0; j < (low() ? 2 : 5); j++) {
                    mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, s.state),
                            s.x + (Math.random() - 0.5) * 0.5, s.y + 0.15,
                            s.z + (Math.random() - 0.5) * 0.5,
                            (Math.random() - 0.5) * 0.25, 0.3, (Math.random() - 0.5) * 0.25);
                }
                HellfireFx.embers(new Vec3(s.x, s.y + 0.3, s.z), new Vec3(0, 0.08, 0), 1);
            }
        }
        // Kept one tick past the full sink so drawSpikes never needs a spike that has already been
        // dropped; age here counts from the delayed start, matching drawSpikes.
        SPIKES.removeIf(s -> now - s.born > s.delay + SPIKE_HOLD + SPIKE_SINK + 1);
    }

    /** Draws each spike as three tapering, twisted segments of its block, rising out
     *  of the ground. */
    static void drawSpikes(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, float partial) {
        long now = Kit2Fx.now();
        for (Spike s : SPIKES) {
            // Age is measured from the spike's own delayed start, with the partial tick added for
            // smooth motion between ticks.
            float out = spikeOut(now - s.born - s.delay + partial);
            if (out <= 0.01f) continue;
            int light = LevelRenderer.getLightColor(mc.level,
                    BlockPos.containing(s.x, s.y + 0.5, s.z));
            pose.pushPose();
            pose.translate(s.x - cam.x, s.y - cam.y, s.z - cam.z);
            pose.mulPose(new Quaternionf().rotationY(s.yaw).rotateX(s.tilt));
            // Sink the column into the ground by however much it has not yet risen.
            pose.translate(0, -(1 - out) * s.h * 1.1f - 0.12f, 0);
            float y = 0;
            for (int seg = 0; seg < 3; seg++) {
                float sw = s.w * (seg == 0 ? 1 : seg == 1 ? 0.7f : 0.4f);
                float sh = s.h * (seg == 0 ? 0.5f : seg == 1 ? 0.36f : 0.3f);
                pose.pushPose();
                pose.translate(0, y, 0);
                pose.mulPose(new Quaternionf().rotationY(s.twist + seg * 0.6f));
                pose.scale(sw, sh, sw);
                // Block models span 0..1, so shifting by half a unit centres each segment on the
                // twist axis before rendering.
                pose.translate(-0.5f, 0, -0.5f);
                mc.getBlockRenderer().renderSingleBlock(s.state, pose, buffers, light,
                        OverlayTexture.NO_OVERLAY);
                pose.popPose();
                // Each segment stacks on top of the last; the three heights add up to 1.16 * h.
                y += sh;
            }
            pose.popPose();
        }
    }
}
