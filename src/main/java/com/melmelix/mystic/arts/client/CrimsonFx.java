/*
 * Draws a crimson binding on the client and spawns its sparks. Each frame, draw() reads the
 * target's limb rig, gives each band a limb and interval through plan(), and builds one polyline
 * per band. The line runs from the caster's fist, or from a fixed origin, toward a point beside
 * the trunk, then spirals around its limb, sampled by Coil. The polylines go to CrimsonStrand as
 * ribbons, with added streaks and glow sprites. tick() runs between draws and spawns sparks from
 * the point lists draw() last filled; end() records when and how the binding stops.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.wrap.LimbWrap;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Vector3f;

/**
 * Crimson Binding: a coiled live cage of runic crimson thread held between
 * multiple grip points on the target.
 */
final class CrimsonFx extends ArtsFx.Effect {
    /**
     * Colour triples passed to ArtsDraw.col: RIM tints the outer halos and streak ends, THREAD the
     * fibers and middle halo, HOT the innermost hand sprite and snap tips.
     */
    static final float[] RIM = {1f, 0.12f, 0.10f};
    static final float[] THREAD = {1f, 0.42f, 0.26f};
    private static final float WRAP = 6f;
    private static final float LET_GO = 18f;
    static final float[] HOT = {1f, 0.86f, 0.66f};

    /**
     * Band count used to size every per-band array in draw; low-performance mode fixes it at 3.
     */
    static int bands() {
        return LowPerf.on() ? 3 : cfg(MysticConfig.BANDS_STRANDS);
    }

    /**
     * Any RuntimeException or LinkageError from the config read yields 5, so drawing and ticking
     * carry on with a fixed band count.
     */
    private static int cfg(ModConfigSpec.IntValue v) {
        try {
            return MysticConfig.get(v);
        } catch (RuntimeException | LinkageError ignored) {
            return 5;
        }
    }

    /**
     * Same fallback as the int reader, but with the default supplied by the caller (1 for the
     * spark and glow scales, 9 and 1.6 for the pixel limits).
     */
    private static float cfg(ModConfigSpec.DoubleValue v, float or) {
        try {
            return (float) MysticConfig.get(v);
        } catch (RuntimeException | LinkageError ignored) {
            return or;
        }
    }

    /**
     * Entity id of the bound target; a negative id means none, and targetEntity() then returns
     * null.
     */
    final int target;
    /**
     * Ticks the strands take to reach the target; also the divisor of each band's throw progress.
     */
    private final int travel;
    private final int hold;
    private final float strength;
    /**
     * When true, strain() is always 0 and holding() ignores this effect.
     */
    private final boolean picture;
    private final long seed;
    /**
     * Fixed start point that replaces the caster's fist; while it is non-null there is no strain,
     * no hand sparks and holding() skips the effect.
     */
    private final Vec3 origin;
    private final Vec3 firstAim;

    /**
     * -1 while live; end() sets it once, and every ending check compares it against 0.
     */
    float endAt = -1f;
    private int endHow;            // 0 fray away, 1 shatter
    /**
     * Rig centre from the latest draw; at() falls back to firstAim until a draw has run.
     */
    private Vec3 lastAim;
    /**
     * Every second polyline point from the last draw, in world coordinates; shatter() seeds its
     * shrapnel from these.
     */
    private final List<Vec3> lastPts = new ArrayList<>();
    /**
     * Every second coil sample from the last draw; tick() picks random crackle sites from it.
     */
    private final List<Vec3> coilPts = new ArrayList<>();
    /**
     * Hand position from the last successful draw; tick() emits hand sparks there.
     */
    private Vec3 lastHand;

    /** Centre of mass the loop trails behind the hand: looks thrown rather than rigid after speed changes. */
    private Vec3 lagA;

    /** Heavier (slower) trail of the same centre. */
    private Vec3 lagB;
    /**
     * NaN until the first draw, which forces the lag trails to reset onto the current midpoint.
     */
    private float lagAt = Float.NaN;
    /**
     * Smoothed 0..1 measure of how fast the hand-to-target distance is growing; it straightens,
     * tightens and brightens the binding.
     */
    private float pull;
    /**
     * Distance at the previous pull update, used to get the per-tick rate of change.
     */
    private float lastDist;
    /**
     * Coil samples that are both strongly stressed and under strain; tick() shoots fast sideways
     * sparks from them.
     */
    private final List<Vec3> stressPts = new ArrayList<>();
    /**
     * Strand tips while a band frays; tick() releases rising motes from them.
     */
    private final List<Vec3> tipPts = new ArrayList<>();
    private final Coil coil = new Coil();
    /**
     * Last rig seen while the target was alive; draw keeps using it after the target dies or
     * vanishes.
     */
    private LimbWrap.Rig lastRig;

    CrimsonFx(int caster, float born, int target, int travel, int hold, float strength,
            boolean picture, Vec3 aim, long seed, Vec3 origin) {
        super(caster, born);
        this.target = target;
        // Travel is clamped to at least 3 ticks, so a value of 0 becomes 3: reachAt() then stays
        // ahead of born and the throw progress never divides by zero.
        this.travel = Math.max(3, travel);
        this.hold = hold;
        this.strength = strength;
        this.picture = picture;
        this.firstAim = aim;
        this.seed = seed;
        this.origin = origin;
    }

    /**
     * Only the first call counts; later calls return at once. Mode 1 shatters at once from the
     * last drawn points, and any other mode frays over 18 ticks inside draw.
     */
    void end(float now, int how) {
        if (endAt >= 0) {
            return;
        }
        endAt = now;
        endHow = how;
        if (how == 1) {
            shatter();
        }
    }

    /** Interruption: the binding blooms away as thread and motes. */
    void disperse() {
        end(ArtsFx.now(), 0);
    }

    /** Blow-out: the cage bursts into crimson shrapnel, not a flat firework. */
    private void shatter() {
        // Seeds are thinned by integer division: 200 points give step 200 / 70 = 2, so 100 seeds.
        // Fewer than 70 points keep every point, and no points produce nothing.
        int n = lastPts.size();
        int step = Math.max(1, n / (LowPerf.on() ? 16 : 70));
        Random r = ArtsFx.rng();
        for (int i = 0; i < n; i += step) {
            Vec3 q = lastPts.get(i);
            // Two sparks per seed: a larger fragment (k == 0) and a smaller bouncing chip.
            for (int k = 0; k < 2; k++) {
                // Random direction biased upward by 0.35, normalised, then scaled to a speed
                // between 0.07 and 0.20.
                Vec3 v = new Vec3(r.nextGaussian(), r.nextGaussian() + 0.35, r.nextGaussian())
                        .normalize().scale(0.07 + r.nextFloat() * 0.13);
                ArtsFx.Spark s = ArtsFx.spark(q, v, 9 + r.nextInt(10), k == 0 ? 0.13f : 0.06f, i);
                s.frag = k == 0;
                s.heat = 0.18f + r.nextFloat() * 0.2f;
                s.grav = 0.012f;
                s.drag = 0.92f;
                s.bounce = k == 1;
            }
        }
        // lastAim is still null if the binding ended before any draw.
        if (lastAim != null) {
            ArtsFx.flash(lastAim, 1.2f, 6);
        }
    }

    /**
     * Tick at which the strands arrive; holding() and strain() measure from it.
     */
    private float reachAt() {
        return born + travel;
    }
    /**
     * Starts far in the past, so tugK() returns 0 until the first tug.
     */
    private float tugAt = -100f;
    private int tugKind;

    /** Restraint shows as slack and release; escalation shows as heavy taut oscillation. */
    void tug(float now, int kind) {
        // Tugs are ignored once ending. In draw, kind 2 raises strain (agitation) and any other
        // kind raises pull to at most 0.85 times tugK.
        if (endAt < 0) {
            tugAt = now;
            tugKind = kind;
        }
    }

    private float tugK(float now) {
        float t = now - tugAt;
        // Decays from 1 at the tug to 0 after 8 ticks; 4 ticks after a tug it is 1 - smooth(0.5).
        // Times before the tug or past 8 ticks give 0.
        return (t < 0 || t > 8) ? 0f : 1f - ArtsDraw.smooth(t / 8f);
    }

    /** Whether the caster holds a live binding that has reached its target. */
    static boolean holding(int caster) {
        // Scans every effect and is true only for a CrimsonFx of this caster that is alive, not
        // ending, not a picture, hand-anchored and past its arrival tick.
        float now = ArtsFx.now();
        for (ArtsFx.Effect e : ArtsFx.EFFECTS) {
            if (e instanceof CrimsonFx b && b.caster == caster && !b.dead && b.endAt < 0
                    && !b.picture && b.origin == null && now >= b.reachAt()) {
                return true;
            }
        }
        return false;
    }

    @Override
    void tick(float now) {
        float t = now - born;
        // The effect dies 1 tick after its drawn ending: 4 ticks after a shatter (draw already
        // stops at 2) and 19 after a fray.
        if (endAt >= 0 && now - endAt > ((endHow == 1) ? 3f : 18f) + 1f) {
            dead = true;
            return;
        }
        // For example travel 10 and hold 60 start a fray once more than 110 ticks have passed
        // since born.
        if (endAt < 0 && t > travel + hold + 40) {
            end(now, 0); // model never ended: end it ourselves (safety valve)
        }
        // Disperse: the thread frays into rising glowing motes.
        if (endAt >= 0 && endHow != 1 && !tipPts.isEmpty() && !LowPerf.on()) {
            Random r = ArtsFx.rng();
            Vec3 q = tipPts.get(r.nextInt(tipPts.size()));
            ArtsFx.Spark s = ArtsFx.spark(q, new Vec3(
                    r.nextGaussian() * 0.025, 0.01 + r.nextFloat() * 0.03, r.nextGaussian() * 0.025),
                    7 + r.nextInt(8), 0.03f, 5);
            s.heat = 0.2f + r.nextFloat() * 0.25f;
            s.grav = 0.006f;
            s.drag = 0.94f;
        }
        // Engine: crackling crimson charge along the living cage.
        float sparks = LowPerf.on() ? 0.4f : cfg(MysticConfig.BANDS_SPARKS, 1f);
        if (endAt < 0 && sparks > 0f) {
            Random r = ArtsFx.rng();
            int n = coilPts.size();
            // At scale 1 a crackle spark appears on 55% of ticks; coilPts is empty until the coil
            // starts wrapping.
            if (n > 0 && r.nextFloat() < 0.55f * sparks) {
                Vec3 q = coilPts.get(r.nextInt(n));
                ArtsFx.Spark s = ArtsFx.spark(q, new Vec3(
                        r.nextGaussian() * 0.03, 0.02 + r.nextFloat() * 0.04, r.nextGaussian() * 0.03),
                        8 + r.nextInt(8), 0.035f, 5);
                s.heat = 0.25f + r.nextFloat() * 0.25f;
                s.grav = 0.008f;
                s.drag = 0.95f;
            }
            // Taut strands pop fast sparks sideways at the target.
            int ns = stressPts.size();
            // Taut-strand sparks use an 80% chance at scale 1 and need stressPts from the last
            // draw.
            if (ns > 0 && r.nextFloat() < 0.8f * sparks) {
                Vec3 q = stressPts.get(r.nextInt(ns));
                ArtsFx.Spark s = ArtsFx.spark(q, new Vec3(r.nextGaussian(), r.nextGaussian() * 0.6 + 0.3,
                        r.nextGaussian()).normalize().scale(0.05 + r.nextFloat() * 0.07),
                        5 + r.nextInt(6), 0.03f, 5);
                s.heat = 0.4f + r.nextFloat() * 0.35f;
                s.grav = 0.006f;
                s.drag = 0.9f;
            }
            // Sparks at the hand while channeling.
            if (lastHand != null && origin == null && r.nextFloat() < 0.45f * sparks) {
                ArtsFx.Spark s = ArtsFx.spark(lastHand, new Vec3(r.nextGaussian(), r.nextGaussian(),
                        r.nextGaussian()).normalize().scale(0.04 + r.nextFloat() * 0.06),
                        4 + r.nextInt(5), 0.03f, 5);
                s.heat = 0.45f + r.nextFloat() * 0.3f;
                s.drag = 0.9f;
            }
        }
    }

    private Entity targetEntity() {
        Minecraft mc = Minecraft.getInstance();
        // Null when no target id was given or no client level is loaded; otherwise whatever the
        // level returns for the id.
        return (target >= 0 && mc.level != null) ? mc.level.getEntity(target) : null;
    }

    @Override
    Vec3 at() {
        // Position other effects read for this binding: the latest rig centre, or the initial aim
        // before any draw.
        return (lastAim != null) ? lastAim : firstAim;
    }

    /** Pulsing strain felt through the sigils while the binding holds its target. */
    private float strain(float now) {
        if (picture || origin != null) {
            return 0f;
        }
        // Strength is floored at 0.2, so a zero or negative strength still pulses faintly.
        float strength = Math.max(0.2f, this.strength);
        // The pulse starts 6 ticks after arrival and stops once ending.
        float held = now - reachAt() - 6;
        if (held < 0 || endAt >= 0) {
            return 0f;
        }
        // u ramps from 0 to 1 over the hold, less the 6-tick delay (never less than 1 tick), and
        // shortens the period from 26 toward 9 ticks.
        float u = net.minecraft.util.Mth.clamp(held / Math.max(1f, hold - 6f), 0f, 1f);
        // Example: strength 1 and u = 0 give a period of 26 / 1.6 = 16.25 ticks.
        float period = net.minecraft.util.Mth.lerp(u, 26f, 9f) / (0.6f + strength);
        float ph = (held % period) / period;
        // Each period starts with a single sine hump over its first 35% and is flat for the rest.
        float beat = (ph < 0.35f) ? net.minecraft.util.Mth.sin(ph / 0.35f * (float) Math.PI) : 0f;
        // Amplitude grows from 0.35 to 1 with u and is scaled by min(1, 0.4 + strength).
        return beat * (0.35f + 0.65f * u) * Math.min(1f, 0.4f + strength);
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        // Returns without drawing if the caster is not found, no rig was ever seen, the hand is
        // within 0.05 of the aim, or a shatter has finished. These exits come before the point
        // lists are cleared, so tick() keeps using the previous frame's points.
        Player p = ArtsFx.player(caster);
        if (p == null) {
            return;
        }
        float t = now - born;
        Entity e = targetEntity();
        float hurt = 0f;
        LimbWrap.Rig rig = lastRig;
        // The rig is refreshed only while the target is alive; otherwise the last pose stays
        // frozen in place.
        if (e != null && e.isAlive()) {
            rig = lastRig = LimbWrap.rig(e, c.partial);
            if (e instanceof LivingEntity le) {
                // Hurt flash: hurtTime fades over 10 ticks; hurtTime 5 at partial 0 gives 0.5.
                hurt = net.minecraft.util.Mth.clamp((le.hurtTime - c.partial) / 10f, 0f, 1f);
            }
        }
        if (rig == null) {
            return; // no rig seen yet; nothing to draw this time
        }

        Vec3 feet = rig.origin;
        float th = Math.max(0.2f, rig.height);
        LimbWrap.Limb trunk = rig.first(LimbWrap.Kind.TRUNK, 0);
        Vec3 aim = rig.centre();
        lastAim = aim;
        // Strands start at the fixed origin if one was given, else at the caster's fist.
        Vec3 hand = (origin != null) ? origin : HandAnchors.fist(p, true, c.partial);

        Vec3 dir = aim.subtract(hand);
        float dist = (float) dir.length();
        if (dist < 0.05f) {
            return;
        }
        lastHand = hand;
        Vec3 d = dir.scale(1.0 / dist);
        // s1 and s2 are side axes at right angles to the hand-to-target line. A vertical line
        // makes the cross product vanish, so s1 falls back to the x axis.
        Vec3 s1 = d.cross(new Vec3(0, 1, 0));
        s1 = (s1.lengthSqr() < 1e-6) ? new Vec3(1, 0, 0) : s1.normalize();
        Vec3 s2 = s1.cross(d).normalize();

        float strain = strain(now);
        // From 6 ticks after arrival, a hurt target or a kind-2 tug can raise strain above the
        // pulse.
        if (!picture && origin == null && endAt < 0 && t > travel + 6) {
            strain = Math.max(strain, 0.55f * hurt);
            if (tugKind == 2) {
                strain = Math.max(strain, tugK(now)); // escalation shows as agitation
            }
        }
        // Ending progress from 0 to 1: over 2 ticks for a shatter, 18 for a fray. A finished
        // shatter draws nothing.
        float ending = (endAt < 0) ? 0 : net.minecraft.util.Mth.clamp((now - endAt) / ((endHow == 1) ? 2f : 18f), 0f, 1f);
        if (endAt >= 0 && endHow == 1 && ending >= 1f) {
            return;
        }

        // Lagged trails of the binding's centre of mass (see lagA/pull). They reset
        // after a jump of more than 6 blocks so the sway never smears across an anchor jump.
        Vec3 mid = hand.add(aim).scale(0.5);
        // A reset also zeroes pull and restarts the distance baseline, so the jump itself is not
        // read as the hand pulling away.
        if (lagA == null || lagB == null || Float.isNaN(lagAt) || lagA.distanceToSqr(mid) > 36) {
            lagA = lagB = mid;
            pull = 0f;
            lastDist = dist;
        } else {
            // dt is clamped to 0..5 ticks. After 1 tick lagA closes about 26% of its gap to the
            // midpoint (1 - e^-0.3) and lagB about 12%, so lagB trails further behind.
            float dt = net.minecraft.util.Mth.clamp(now - lagAt, 0f, 5f);
            lagA = lagA.lerp(mid, 1.0 - Math.exp(-0.30 * dt));
            lagB = lagB.lerp(mid, 1.0 - Math.exp(-0.13 * dt));
            if (dt > 0.001f) {
                // The growth rate in blocks per tick, less a 0.03 dead zone, scaled by 0.10:
                // growing 0.08 per tick gives (0.08 - 0.03) / 0.10 = 0.5. It is zero before travel
                // + 2 and while ending.
                float want = (endAt < 0 && t > travel + 2)
                        ? net.minecraft.util.Mth.clamp(((dist - lastDist) / dt - 0.03f) / 0.10f, 0f, 1f)
                        : 0f;
                // pull rises toward want at rate 0.6 and falls at 0.12, so it snaps taut and
                // relaxes slowly.
                pull += (want - pull) * (float) (1.0 - Math.exp(-((want > pull) ? 0.6 : 0.12) * dt));
                lastDist = dist;
            }
        }
        lagAt = now;
        // Sway offsets are capped at the smaller of 1.5 blocks and a quarter of the distance; at
        // distance 4 the cap is 1.0.
        double lagMax = Math.min(1.5, 0.25 * dist);
        Vec3 la = lagA.subtract(mid);
        Vec3 lb = lagB.subtract(mid);
        if (la.length() > lagMax) {
            la = la.scale(lagMax / la.length());
        }
        if (lb.length() > lagMax) {
            lb = lb.scale(lagMax / lb.length());
        }
        // Local pull for this frame: kind-2 tugs leave pull alone (they went into strain), and
        // other tugs lift it by tugK.
        float pull = (tugKind == 2) ? this.pull : Math.max(this.pull, 0.85f * tugK(now));

        int bands = bands();
        float wide = cfg(MysticConfig.BANDS_WIDTH, 1f);   // live-tunable tube-width scale
        float glow = cfg(MysticConfig.BANDS_GLOW, 1f);    // live-tunable emissive scale
        float span = 0.68f * th;                                  // usable body span
        // Example: height 1.8 and 5 bands give span 1.224 and 1.224 / 16.4 ≈ 0.075, inside the
        // 0.055..0.16 clamp, then scaled by the width setting.
        float rc0 = net.minecraft.util.Mth.clamp(span / (2.05f * bands * 1.6f),
                0.055f, 0.16f) * wide;                           // cord radius
        float rs0 = 0.031f * wide;                                // strand radius (size-invariant)
        // Winding direction, +1 or -1, fixed per binding by its seed.
        float turn = (ArtsDraw.hash(seed, 91L) < 0.5f) ? 1f : -1f;
        Plan plan = plan(rig, bands);

        // Where the strands gather: the trunk centre, pushed out toward the hand past its surface.
        Vector3f tmp = (trunk == null) ? new Vector3f(0f, th * 0.55f, 0f)
                : trunk.centre(0.5f, new Vector3f());
        double fx = hand.x - feet.x - tmp.x;
        double fz = hand.z - feet.z - tmp.z;
        double fLen = Math.sqrt(fx * fx + fz * fz);
        double fr = (trunk == null) ? 0.3 : 0.7 * Math.max(trunk.hu, trunk.hv) + rc0;
        // When the hand is almost straight above or below the trunk centre (horizontal offset
        // under 1e-4), no outward push is applied.
        double midX = feet.x + tmp.x + ((fLen > 1e-4) ? fx / fLen * fr : 0.0);
        double midY = feet.y + tmp.y;                        // held mid-torso
        double midZ = feet.z + tmp.z + ((fLen > 1e-4) ? fz / fLen * fr : 0.0);

        int nStream = c.low ? 14 : 28;                        // streamwise samples per band
        int nTurn = c.low ? 10 : 16;                          // ribbon samples per loop turn
        float ph = ArtsDraw.hash(seed, 92L) * (float) (Math.PI * 2);
        double eyeX = c.cam.x + c.eye.x;
        double eyeY = c.cam.y + c.eye.y;
        double eyeZ = c.cam.z + c.eye.z;
        // Seed for per-frame hash choices (coil thinning, fibers, snaps, halo flicker); it changes
        // only when ArtsDraw.cadence(now) changes.
        long beat = (long) ArtsDraw.cadence(now) * 29L + seed;

        List<List<Vector3f>> paths = new ArrayList<>(bands);
        List<float[]> widths = new ArrayList<>(bands);
        List<float[]> stresses = new ArrayList<>(bands);
        List<float[]> coils = new ArrayList<>(bands);
        float[] fades = new float[bands];
        // Cleared here and refilled below, so tick() always sees points from the most recent full
        // draw.
        lastPts.clear();
        coilPts.clear();
        stressPts.clear();
        tipPts.clear();
        Vec3 centre = new Vec3(midX, midY, midZ);
        double[] q = new double[3];
        float[] ab = new float[3];

        Coil k = coil; // one scratch instance for all bands: nothing escapes the band below
        k.feet = feet;
        k.t = t;
        k.strain = strain;
        k.pull = pull;
        k.turn = turn;
        k.ph = ph;
        for (int b = 0; b < bands; b++) {
            float hb = ArtsDraw.hash(seed, b * 7L + 1);
            float hc = ArtsDraw.hash(seed, b * 7L + 2);
            float h3 = ArtsDraw.hash(seed, b * 7L + 3);
            float h4 = ArtsDraw.hash(seed, b * 7L + 4);
            float h5 = ArtsDraw.hash(seed, b * 7L + 5);
            float h6 = ArtsDraw.hash(seed, b * 7L + 6);
            // Bands are staggered by 0.7 ticks each (1.2 in low mode), so they leave the hand one
            // after another.
            float delay = b * (c.low ? 1.2f : 0.7f);
            // out is the fraction of the stream thrown so far; wrap grows over the 6 ticks after
            // arrival and tight over 10.
            float out = ArtsDraw.easeOut((t - delay) / travel);
            float wrap = ArtsDraw.easeOut((t - delay - travel) / 6f);
            float tight = ArtsDraw.smooth((t - delay - travel) / 10f);
            float eb = 0f;
            if (endAt >= 0 && endHow != 1) {
                // Per-band fray progress; later bands lag by up to 0.4. With 5 bands, band 0
                // reaches 1 at ending ≈ 0.71 and band 4 at ending 1. The coil unwinds first, then
                // the stream pulls back.
                eb = net.minecraft.util.Mth.clamp(ending * 1.4f - 0.4f * b / Math.max(1, bands - 1), 0f, 1f);
                wrap *= 1f - ArtsDraw.smooth(eb / 0.5f);
                out *= 1f - ArtsDraw.smooth((eb - 0.4f) / 0.6f);
                tight *= 1f - eb;
            }
            fades[b] = 1f - eb;
            // Null placeholders keep every per-band list indexed by band number for the ribbon and
            // fiber loops.
            if (out <= 0.004f) {
                paths.add(null); // not yet thrown (the cast travels outward like a throw)
                widths.add(null);
                stresses.add(null);
                coils.add(null);
                continue;
            }

            LimbWrap.Limb l = plan.limb[b];
            float len = Math.max(0.05f, l.length());
            // Coil radius is capped by the limb's cross-section and its usable range.
            float from = plan.lo[b] * len;
            float to = plan.hi[b] * len;
            float range = to - from;
            // Coil radius: a seeded share of rc0, capped at 42% of the limb's thinner half-width
            // and at half the interval, but never below 0.03 times the width setting.
            float rcb = Math.min(rc0 * (0.78f + 0.5f * h3),
                    Math.max(0.03f * wide, Math.min(0.42f * Math.min(l.hu, l.hv), 0.5f * range)));
            float rsb = rs0 * (0.85f + 0.3f * h4);

            // Start level: bands sharing a limb spread along it with a seeded jitter;
            // a lone band starts near one end.
            int share = plan.of[b];
            // A lone band starts at 6% or 94% of its interval. Shared bands are spaced at (nth +
            // 0.5) / share with up to ±0.25 / share of jitter; share 2, nth 0 and hb 0.5 give
            // 0.25.
            float fb = (share <= 1) ? ((hc < 0.5f) ? 0.06f : 0.94f)
                    : net.minecraft.util.Mth.clamp(
                            (plan.nth[b] + 0.5f + 0.5f * (hb - 0.5f)) / share, 0.04f, 0.96f);
            // Bands starting low climb and bands starting high descend; near the middle the seed
            // hash decides.
            boolean climbs = (Math.abs(fb - .5f) > 0.12f) ? fb < .5f : hc < .5f;
            k.l = l;
            k.len = len;
            k.lo = from;
            k.hi = to;
            k.b = b;
            k.hb = hb;
            k.rcb = rcb;
            k.y0 = from + range * fb;
            // Signed rise covering 90% of the way to the far end of the interval in the chosen
            // direction.
            k.rise = ((climbs ? to - k.y0 : -(k.y0 - from))) * .9f;
            // No longer than the limb can coil: a short forearm gets a short spring.
            k.turns = net.minecraft.util.Mth.clamp(
                    Math.abs(k.rise) / (2.3f * rcb), 1.25f, c.low ? 1.3f + .8f * h5 : 1.6f + 1.1f * h5);
            k.tilt = (.035f + .05f * h6) * Math.min(1f, Math.min(th / 1.8f, range / 0.6f));
            k.psi = h4 * (float) (Math.PI * 2);
            k.weave = 0.5f + 0.5f * (b % 3);
            // Bands that share an interval layer outward by most of a cord width; a lone band only
            // by 30% of its own radius.
            k.lay = (share > 1) ? rc0 * 0.9f : rcb * 0.3f;
            // Loose at first, settling as it tightens; strain and pull draw it in.
            k.loose = 1.035f + 0.015f * net.minecraft.util.Mth.sin(t * 0.17f + b * 1.9f)
                    + 0.9f * (1f - tight)
                    + 0.5f * ArtsDraw.smooth(eb / 0.5f) - 0.03f * strain - 0.025f * pull;
            int nCoil = net.minecraft.util.Mth.ceil(k.turns * nTurn);

            // Phase: the spool's tangent point as seen from the hand, refined by a
            // coarse then a fine search.
            l.centre(k.y0 / len, tmp);
            double relX = hand.x - feet.x - tmp.x;
            double relY = hand.y - feet.y - tmp.y;
            double relZ = hand.z - feet.z - tmp.z;
            double hx = relX * l.u.x + relY * l.u.y + relZ * l.u.z;
            double hz = relX * l.v.x + relY * l.v.y + relZ * l.v.z;
            spool(ab, l, rcb);
            double a0 = ab[0] * k.loose, b0 = ab[1] * k.loose, n0 = ab[2];
            double ux = hx / a0, uz = hz / b0;
            // First guess is the tangent angle on the unit circle in normalised coordinates. The
            // radius is floored at 1.06 so acos stays defined when the hand is inside the spool.
            double th0 = Math.atan2(uz, ux) + turn * Math.acos(1.0 / Math.max(1.06, Math.sqrt(ux * ux + uz * uz)));
            double best = -1e9;
            // Two passes of 13 samples, 0.10 and then 0.02 rad apart, keep the angle whose spool
            // point lies furthest to the turn side as seen from the hand.
            for (int pass = 0; pass < 2; pass++) {
                double base = th0;
                double step = (pass == 0) ? 0.10 : 0.02;
                for (int j = -6; j <= 6; j++) {
                    double a = base + j * step;
                    double qx = a0 * CrimsonFx.signedPow(Math.cos(a), n0) - hx;
                    double qz = b0 * CrimsonFx.signedPow(Math.sin(a), n0) - hz;
                    double bearing = turn * Math.atan2(-hx * qz + hz * qx, -hx * qx - hz * qz);
                    if (bearing > best) {
                        best = bearing;
                        th0 = a;
                    }
                }
            }
            // Adds a small seeded offset in the winding direction, between -0.08 and 0.22 rad.
            k.th0 = (float) (th0 + turn * (0.30f * hc - 0.08f));

            // Where the strand lands on the spool: the stream bends toward it so it joins the coil.
            k.at(q, 0f);
            double landX = q[0], landY = q[1], landZ = q[2];
            // Landing blend start: at distance 4, sf = 1 - 0.55 = 0.45 and sw = 1 - 0.1875 ≈ 0.81;
            // both start later at long range and earlier up close.
            float sf = 1f - Math.min(0.7f, 2.2f / dist);
            float sw = 1f - Math.min(0.4f, 0.75f / dist);      // start of the width blend
            float slack = 1f - 0.8f * pull;                    // pull straightens the wobble
            // Bundle radius grows slowly with distance, up to 0.20 times the width setting, and
            // narrows as the coil tightens or strains.
            float bundle = Math.min(0.20f, 0.085f + 0.008f * dist) * wide
                    * (1f - 0.25f * tight) * (1f - 0.3f * Math.max(strain, pull));
            float whip = (0.07f * Math.min(1f, dist / 6f) * (1f - 0.65f * tight) + 0.035f * strain) * slack;
            float lagK = (0.75f + 0.5f * h6) * (1f - 0.5f * pull);

            // Capacity covers at most nStream + 1 stream points and at most nCoil coil points.
            int most = nStream + nCoil + 3;
            List<Vector3f> pts = new ArrayList<>(most);
            float[] w = new float[most];
            float[] st = new float[most];
            float[] co = new float[most];
            int count = 0;
            // Samples run at i / nStream until the first one at or past out; that head sample is
            // clamped to out, so a half-thrown strand ends mid-air.
            for (int i = 0; ; i++) {
                float s = (float) i / nStream;
                boolean head = s >= out;
                if (head) {
                    s = out;
                }
                float g = ArtsDraw.smooth((s - sf) / (1f - sf));
                float gw = ArtsDraw.smooth((s - sw) / (1f - sw));
                // bundle spread: opens after the hand, closes as the strand lands
                float env0 = ArtsDraw.smooth(s / 0.10f) * (1f - g);
                float env = net.minecraft.util.Mth.sin((float) Math.PI * s);
                // straight hand-to-centre line, bent onto the landing point near the end
                double bx = hand.x + (midX - hand.x) * s + (landX - midX) * g;
                double by = hand.y + (midY - hand.y) * s + (landY - midY) * g;
                double bz = hand.z + (midZ - hand.z) * s + (landZ - midZ) * g;
                double ed = Math.sqrt((bx - eyeX) * (bx - eyeX) + (by - eyeY) * (by - eyeY)
                        + (bz - eyeZ) * (bz - eyeZ));
                // Limits lateral spread near the eye: at eye distance 1 and bundle 0.12, cap =
                // 0.058 / 0.12 ≈ 0.48.
                float cap = (float) Math.min(1.0, (0.016 + 0.042 * ed) / Math.max(1e-4f, bundle));

                // Bands start evenly spaced around the bundle, twist with distance along it and
                // turn slowly over time.
                float phi = b * (float) (Math.PI * 2) / bands + ph + 0.55f * s * dist * turn
                        - t * 0.05f * turn;
                float r = bundle * env0 * (1f + 0.18f * net.minecraft.util.Mth.sin(t * 0.13f + b * 2.1f + s * 3f)) * cap;
                float a = 0.045f * env0 * (1f - 0.5f * tight) * cap * slack;
                float wh = whip * env * cap;
                // twist around the bundle, plus wobble and whip
                float w1 = net.minecraft.util.Mth.cos(phi) * r
                        + net.minecraft.util.Mth.sin(s * (6f + 4f * hb) - t * 0.38f + hc * 6.28f) * a
                        + net.minecraft.util.Mth.cos(s * 5.1f - t * 0.43f + ph) * wh * 0.7f;
                float w2 = net.minecraft.util.Mth.sin(phi) * r
                        + net.minecraft.util.Mth.cos(s * (5f + 3f * hc) - t * 0.31f + hb * 6.28f) * a
                        + net.minecraft.util.Mth.sin(s * 6.5f - t * 0.55f + ph) * wh
                        + net.minecraft.util.Mth.sin(s * 21f - t * 2.3f + b) * 0.03f * strain * env;
                // lagA weighs on the hand half and lagB on the target half; env is zero at both
                // ends, so the endpoints stay pinned.
                float fa = env * (1f - s) * 1.5f * lagK;
                float fl = env * s * 1.5f * lagK;
                // Points are stored relative to the camera; world copies add c.cam back.
                pts.add(new Vector3f(
                        (float) (bx + s1.x * w1 + s2.x * w2 + la.x * fa + lb.x * fl - c.cam.x),
                        (float) (by + s1.y * w1 + s2.y * w2 + la.y * fa + lb.y * fl - c.cam.y),
                        (float) (bz + s1.z * w1 + s2.z * w2 + la.z * fa + lb.z * fl - c.cam.z)));
                // uneven thickness along the strand
                float uneven = 1f + 0.16f * net.minecraft.util.Mth.sin(s * dist * 2.1f + hb * 6.28f - t * 0.05f)
                        + 0.09f * net.minecraft.util.Mth.sin(s * dist * 5.3f + hc * 6.28f);
                // Strand width grows from 35% near the hand and blends into the coil radius rcb as
                // gw rises.
                w[count] = rsb * (0.35f + 0.65f * ArtsDraw.smooth(s / 0.08f)) * uneven * (1f - gw) + rcb * gw;
                // Stream stress comes mostly from pull, with strain added near the landing.
                st[count] = net.minecraft.util.Mth.clamp(
                        0.3f * pull + 0.2f * strain * g + 0.5f * pull * gw, 0f, 1f);
                co[count++] = gw;
                if (head) {
                    break;
                }
            }
            // Index of the last stream sample, around which the stream-to-coil join is smoothed.
            int join = count - 1; // the last streamwise point becomes the spiral's seed
            // The coil is added only once the stream is fully thrown; its length follows wrap,
            // with at least 2 samples.
            if (wrap > 0.01f && out > 0.98f) {
                int m = Math.max(2, Math.round(nCoil * wrap));
                for (int i = 1; i <= m; i++) {
                    float s = (float) i / nCoil;
                    float x = k.at(q, s);
                    pts.add(new Vector3f(
                            (float) (q[0] - c.cam.x), (float) (q[1] - c.cam.y), (float) (q[2] - c.cam.z)));
                    float uneven = 1f + 0.12f * net.minecraft.util.Mth.sin(s * k.turns * 7.0f + hb * 9f - t * 0.07f);
                    float cw = rcb * uneven * (1f - 0.7f * ArtsDraw.smooth((s - 0.7f) / 0.3f));
                    // While fraying, each coil sample has a 0.5 * eb chance, re-picked at each
                    // cadence step, to thin to 30% width.
                    if (eb > 0f && ArtsDraw.hash(beat, b * 211L + i) < 0.5f * eb) {
                        cw *= 0.3f;
                    }
                    w[count] = cw;
                    st[count] = x;
                    co[count++] = 1f;
                    // Every second coil sample goes to coilPts; strongly stressed ones also go to
                    // stressPts while strain is over 0.3.
                    if ((i & 1) == 0) {
                        coilPts.add(new Vec3(q[0], q[1], q[2]));
                    }
                    if (x > 0.5f && strain > 0.3f) {
                        stressPts.add(new Vec3(q[0], q[1], q[2]));
                    }
                }
                // Shared settle pass: the tail's coils run in a rigid frame while the
                // streamwise samples tumble under the binding's own motion; three passes
                // of light smoothing across the handoff makes one polyline of it.
                Vector3f prev = new Vector3f(), cur = new Vector3f();
                // Three in-place passes of a 0.25/0.5/0.25 kernel over join-4 to join+4. lo is at
                // least 1 so a previous point exists, and prev keeps the unsmoothed value.
                int lo = Math.max(1, join - 4);
                for (int pass = 0; pass < 3; pass++) {
                    prev.set(pts.get(lo - 1));
                    for (int j = lo; j < Math.min(count - 1, join + 5); j++) {
                        Vector3f a = pts.get(j);
                        Vector3f na = pts.get(j + 1);
                        cur.set(a);
                        a.set(prev.x * 0.25f + cur.x * 0.5f + na.x * 0.25f,
                                prev.y * 0.25f + cur.y * 0.5f + na.y * 0.25f,
                                prev.z * 0.25f + cur.z * 0.5f + na.z * 0.25f);
                        prev.set(cur);
                    }
                }
            }
            // The tip is narrowed to 30% whether the band ends in the stream or the coil.
            w[count - 1] *= 0.3f;
            paths.add(pts);
            // Arrays are trimmed to count so each matches its point list's length.
            widths.add(Arrays.copyOf(w, count));
            stresses.add(Arrays.copyOf(st, count));
            coils.add(Arrays.copyOf(co, count));
            for (int i = 0; i < count; i += 2) {
                Vector3f v = pts.get(i);
                lastPts.add(new Vec3(v.x + c.cam.x, v.y + c.cam.y, v.z + c.cam.z));
            }
            // Tips are recorded only while this band frays.
            if (eb > 0f) {
                Vector3f v = pts.get(count - 1);
                tipPts.add(new Vec3(v.x + c.cam.x, v.y + c.cam.y, v.z + c.cam.z));
            }
        }

        // ---- ribbons --
        float fade = (endAt >= 0 && endHow == 1) ? (1f - ending) : 1f;
        float heat = 1f + 0.6f * strain + 0.35f * pull;
        float maxPx = cfg(MysticConfig.BANDS_MAX_PX, 9f);
        float minPx = cfg(MysticConfig.BANDS_MIN_PX, 1.6f);
        for (int b = 0; b < bands; b++) {
            List<Vector3f> pts = paths.get(b);
            if (pts == null) {
                continue;
            }
            // The maximum pixel width is raised to at least the minimum.
            CrimsonStrand.draw(c, pts, widths.get(b), stresses.get(b), coils.get(b), t, b, heat,
                    fade * (0.35f + 0.65f * fades[b]), glow, pull, seed, minPx,
                    Math.max(minPx, maxPx));
        }

        // ---- fibers: short rising streaks off the strands --
        VertexConsumer px = c.pixels();
        // Fibers and air snaps are off in low mode.
        float sparks = c.low ? 0f : cfg(MysticConfig.BANDS_SPARKS, 1f);
        Vector3f far = new Vector3f();
        for (int b = 0; b < bands && sparks > 0f; b++) {
            List<Vector3f> pts = paths.get(b);
            if (pts == null) {
                continue;
            }
            float[] st = stresses.get(b);
            // Every fourth point from index 3 may sprout a fiber. The hash must fall under (0.06 +
            // 0.30 * stress) * sparks, so a threshold of 0.06 at zero stress.
            for (int i = 3; i < pts.size() - 1; i += 4) {
                if (ArtsDraw.hash(beat, b * 131L + i) > (0.06f + 0.30f * st[i]) * sparks) {
                    continue;
                }
                Vector3f v = pts.get(i);
                float ang = ArtsDraw.hash(beat, b * 131L + i + 500L) * (float) (Math.PI * 2);
                float len = 0.05f + .1f * ArtsDraw.hash(beat, b * 131L + i + 900L);
                // Fibers rise by their full length and drift sideways by 0.7 of it in a hashed
                // direction.
                far.set(v.x + net.minecraft.util.Mth.cos(ang) * len * 0.7f, v.y + len,
                        v.z + net.minecraft.util.Mth.sin(ang) * len * 0.7f);
                ArtsDraw.streak(px, c, v, far, 0.012f,
                        ArtsDraw.col(THREAD, 0.90f * fade), ArtsDraw.col(RIM, 0.50f * fade));
            }
        }

        // ---- binding core: glow haze at the hand, and a fading flare at the target --
        if (glow <= 0.01f) {
            return;
        }
        VertexConsumer haze = c.glow(ArtsDraw.SOFT);
        // Halo strength is 0.45 when LateGlow.emissive() is true and 1 otherwise, scaled by glow
        // and by both fades.
        float kk = (LateGlow.emissive() ? 0.45f : 1f) * glow * fade * (1f - ending);
        Vector3f hr = c.rel(hand);
        float near = hr.distance(c.eye);
        float pulse = 0.85f + 0.15f * net.minecraft.util.Mth.sin(t * 0.9f)
                + 0.1f * (ArtsDraw.hash(beat, 7) - 0.5f)
                + 0.4f * pull; // pull brightens the halo
        // Three nested halos at the hand. Sizes shrink with eye distance up close and are capped,
        // the largest at 0.34.
        ArtsDraw.sprite(haze, c, hr, Math.min(0.34f, near * 0.20f), 0, 1, 0f,
                ArtsDraw.col(RIM, (0.50f * kk) * pulse));
        ArtsDraw.sprite(haze, c, hr, Math.min(0.15f, near * 0.09f), 0, 1, 0f,
                ArtsDraw.col(THREAD, 0.90f * kk * pulse));
        ArtsDraw.sprite(haze, c, hr, Math.min(0.07f, near * 0.045f), 0, 1, 0f, ArtsDraw.col(HOT, kk));
        if (centre != null && t > travel) {
            // Flare where the strands gather, fading after arrival.
            Vector3f cr = c.rel(centre.add(0, 0.10 * th, 0));
            // The gathering-point flare fades over the 12 ticks after arrival; strain and pull
            // keep part of it lit.
            float flare = net.minecraft.util.Mth.clamp(1f - (t - travel) / 12f, 0f, 1f);
            ArtsDraw.sprite(haze, c, cr, Math.min(0.45f + th * .18f, cr.distance(c.eye) * 0.20f), 0, 1, 0f,
                    ArtsDraw.col(RIM, (0.10f + 0.45f * flare + 0.25f * strain + 0.15f * pull) * kk));
        }

        // ---- air snaps: short local pixel streaks around the binding core --
        px = c.pixels();
        Vector3f tail = new Vector3f();
        // Five hashed snaps, re-picked at each cadence step; elevation stays within ±1.1 rad.
        for (int i = 0; i < 5 && sparks > 0f; i++) {
            float a1 = ArtsDraw.hash(beat, 40L + i) * (float) (Math.PI * 2);
            float a2 = (ArtsDraw.hash(beat, 60L + i) - 0.5f) * 2.2f;
            float len = Math.min(0.20f, near * 0.12f) * (0.5f + 0.5f * ArtsDraw.hash(beat, 80L + i));
            float vx = net.minecraft.util.Mth.cos(a1) * net.minecraft.util.Mth.cos(a2);
            float vy = net.minecraft.util.Mth.sin(a2);
            float vz = net.minecraft.util.Mth.sin(a1) * net.minecraft.util.Mth.cos(a2);
            // Each snap starts at a quarter of its length from the hand, leaving a gap at the
            // centre.
            tail.set(hr.x + vx * len * 0.25f, hr.y + vy * len * 0.25f, hr.z + vz * len * 0.25f);
            far.set(hr.x + vx * len, hr.y + vy * len, hr.z + vz * len);
            ArtsDraw.streak(px, c, tail, far, 0.010f, ArtsDraw.col(THREAD, 0.80f * kk), ArtsDraw.col(HOT, 0.90f * kk));
        }
    }

    /** Superellipse coordinate: sign-preserving |c|^(2/n). */
    private static double signedPow(double c, double n) {
        // Exponent 2 returns c unchanged; n = 4 turns 0.5 into about 0.707 with its sign kept,
        // flattening the sides toward a square.
        return (n == 2.0) ? c : Math.copySign(Math.pow(Math.abs(c), 2.0 / n), c);
    }

    /** {halfU, halfV, exponent} of one limb's wrap surface at center radius rcb. */
    private static void spool(float[] ab, LimbWrap.Limb l, float rcb) {
        // A 0.015 margin above the coil radius keeps the spool off the limb surface.
        float m = rcb + 0.015f;
        ab[0] = l.hu + m;
        ab[1] = l.hv + m;
        // Squareness up to 2.5 is used directly as the exponent; above that the limb supplies one
        // for this margin.
        ab[2] = (l.squareness <= 2.5f) ? l.squareness : l.exponent(m);
    }

    /** Which limb, and which surface interval, each band works. */
    private static final class Plan {
        final LimbWrap.Limb[] limb;
        final float[] lo;
        final float[] hi;
        final int[] of;    // bands sharing this limb + interval
        final int[] nth;   // ... and my position among them (stream order)

        Plan(int n) {
            limb = new LimbWrap.Limb[n];
            lo = new float[n];
            hi = new float[n];
            of = new int[n];
            nth = new int[n];
        }
    }

    /**
     * Band work orders: the rig's limbs and intervals for its shape, handed out
     * round-robin; bands landing on the same limb and interval are counted.
     */
    private static Plan plan(LimbWrap.Rig rig, int n) {
        List<LimbWrap.Limb> ls = new ArrayList<>();
        List<float[]> ranges = new ArrayList<>();
        LimbWrap.Limb trunk = rig.first(LimbWrap.Kind.TRUNK, 0);
        LimbWrap.Limb neck = rig.first(LimbWrap.Kind.NECK, 0);
        if (rig.shape == LimbWrap.Shape.HUMANOID) {
            LimbWrap.Limb legs = rig.first(LimbWrap.Kind.LEGS, 0);
            put(ls, ranges, trunk, 0.06f, 0.62f);
            put(ls, ranges, neck, 0f, 1f);
            put(ls, ranges, legs, 0.10f, 0.82f);
            put(ls, ranges, rig.first(LimbWrap.Kind.ARM, 1), 0.52f, 0.97f);
            put(ls, ranges, rig.first(LimbWrap.Kind.ARM, -1), 0.52f, 0.97f);
            put(ls, ranges, rig.first(LimbWrap.Kind.LEG, 1), 0.08f, 0.60f);
            put(ls, ranges, rig.first(LimbWrap.Kind.LEG, -1), 0.08f, 0.60f);
            put(ls, ranges, trunk, 0.5f, 0.97f);             // upper trunk
        } else if (rig.shape == LimbWrap.Shape.QUADRUPED) {
            // The trunk appears twice with the same range, so two bands can share it and get
            // spaced along it.
            put(ls, ranges, trunk, 0.05f, 0.95f);
            put(ls, ranges, neck, 0f, 1f);
            put(ls, ranges, trunk, 0.05f, 0.95f);
            for (LimbWrap.Limb leg : rig.all(LimbWrap.Kind.LEG)) {
                put(ls, ranges, leg, 0.15f, 0.90f);          // every leg gets an entry
            }
        } else {
            put(ls, ranges, trunk, 0.10f, 0.90f);
        }
        if (ls.isEmpty()) {
            put(ls, ranges, rig.limbs.get(0), 0.10f, 0.90f); // never hand out an empty plan
        }
        Plan p = new Plan(n);
        for (int b = 0; b < n; b++) {
            int i = b % ls.size();
            p.limb[b] = ls.get(i);
            p.lo[b] = ranges.get(i)[0];
            p.hi[b] = ranges.get(i)[1];
        }
        // of counts the bands with the same limb and the same lo (hi is not compared); nth counts
        // how many of those come earlier. A quadruped's bands 0 and 2 get of 2, with nth 0 and 1.
        for (int b = 0; b < n; b++) {
            for (int j = 0; j < n; j++) {
                if (p.limb[j] == p.limb[b] && p.lo[j] == p.lo[b]) {
                    if (j < b) {
                        p.nth[b]++;
                    }
                    p.of[b]++;
                }
            }
        }
        return p;
    }

    /**
     * Null limbs are skipped, so missing parts never get bands.
     */
    private static void put(List<LimbWrap.Limb> ls, List<float[]> ranges, LimbWrap.Limb l, float lo, float hi) {
        if (l != null) {
            ls.add(l);
            ranges.add(new float[]{lo, hi});
        }
    }

    /**
     * A band's coil around its limb: a superellipse spiral that rises along the
     * limb, loosened, tilted and layered per band.
     */
    private static final class Coil {
        // state set by the caller before the coil is sampled
        Vec3 feet;
        LimbWrap.Limb l;
        int b;
        float len;
        float lo;
        float hi;
        float lay;
        float t;
        float strain;
        float pull;
        float turn;
        float ph;
        float hb;
        float rcb;
        float y0;
        float rise;
        float turns;
        float tilt;
        float psi;
        float weave;
        float loose;
        float th0;
        private final float[] ab = new float[3];

        /** Strand point for loop position s; returns the sample's strain intensity. */
        float at(double[] q, float s) {
            // Angle advances by the turn count times a full circle over s from 0 to 1; ramp blends
            // the wobble, tilt and layering in over the first half turn.
            float ang = th0 + turn * s * turns * Mth.TWO_PI;
            float ramp = ArtsDraw.smooth((s * turns) / 0.5f);
            // axial progress wobbles and the coil tilts around the limb
            float prog = s + 0.07f * net.minecraft.util.Mth.sin(9.424778f * s + psi) * ramp;
            float y = y0 + rise * prog + (tilt * net.minecraft.util.Mth.sin(ang - psi)
                    + 0.012f * net.minecraft.util.Mth.sin(t * 0.11f + b * 1.9f)) * ramp;
            // Height stays within the interval, give or take 3% of limb length.
            y = net.minecraft.util.Mth.clamp(y, lo - 0.03f * len, hi + 0.03f * len);
            spool(ab, l, rcb);
            // lobe is a squared positive half-sine, so strain swells only one side of each turn.
            float lobe = Math.max(0f, net.minecraft.util.Mth.sin(ang + ph + t * 0.05f + b * 0.7f));
            lobe *= lobe;
            float f = loose * (1f - 0.03f * s)
                    + 0.012f * net.minecraft.util.Mth.sin(s * turns * Mth.TWO_PI - t * 0.45f + b * 1.3f)
                    + 0.09f * strain * lobe; // strain swells the coil at its lobe
            // Layering fades out over the last 18% of the coil, so the tail settles onto the
            // spool.
            float tuck = 1f - ArtsDraw.smooth((s - 0.82f) / 0.18f);
            float layer = lay * (0.5f + 0.5f * net.minecraft.util.Mth.sin(ang * weave + hb * Mth.TWO_PI + t * 0.02f))
                    * ramp * tuck;
            // Superellipse offsets along the limb's u and v axes at this radius factor.
            double ca = (ab[0] * f + layer) * CrimsonFx.signedPow(net.minecraft.util.Mth.cos(ang), ab[2]);
            double cb = (ab[1] * f + layer) * CrimsonFx.signedPow(net.minecraft.util.Mth.sin(ang), ab[2]);
            float ys = y / len;
            // World point: feet plus the point at fraction y / len from limb end a to end b, plus
            // the cross-section offset.
            q[0] = feet.x + l.a.x + (l.b.x - l.a.x) * ys + l.u.x * ca + l.v.x * cb;
            q[1] = feet.y + l.a.y + (l.b.y - l.a.y) * ys + l.u.y * ca + l.v.y * cb;
            q[2] = feet.z + l.a.z + (l.b.z - l.a.z) * ys + l.u.z * ca + l.v.z * cb;
            // pull stress is strongest on the first lap
            return net.minecraft.util.Mth.clamp(strain * (0.2f + 0.9f * lobe)
                    + 0.7f * pull * (float) Math.exp(-s * turns / 0.6f), 0f, 1f);
        }
    }
}
