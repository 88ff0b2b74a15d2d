package com.melmelix.ironman.fab.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.GantryApi;
import com.melmelix.ironman.fab.SuitParts;
import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.hulkbuster.bench.client.Mk44BenchLook;
import com.melmelix.ironman.hulkbuster.bench.client.Mk44GantryLaunch;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.lab.gantry.client.GantryModel;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.melmelix.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the live suit assembly on the gantry: each mounted part is carried
 * in by an arm and seated, the Exo-7 frame is brought up at the start, the
 * exo test and calibration (with its hover) play out with scan bands, joint
 * lights and jets, and a finished suit is stowed again. Also renders the
 * Mk-44 launch, the damaged bay and the rig's sound cues.
 */
public final class GantryAssemblyRender {
    private GantryAssemblyRender() {}

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    private static final float DECK = 0.375f;
    private static final float PX = 0.0625f;
    private static final float PI = (float) Math.PI;

    // ---- palette ----
    private static final int AMBER = 0xFFB030;         // working / rack warn
    private static final int CYAN = 0x58D8FF;          // scan / jets
    private static final int GREEN = 0x48FF78;         // passes / ready
    private static final int RED = 0xFF3828;           // destroyed parts
    private static final int WHITE_HOT = 0xE8F6FF;     // locks / plate arrivals

    // ---- mount timeline anchors (fractions of the part's span) ----
    private static final long FOLD = 0x1000;
    private static final float SPAN = 0.8f;            // arm work occupies [LEAD, LEAD+SPAN]
    private static final float LEAD = 0.04f;

    // Exo test, calibration and hover timing (ticks).
    private static final float EXO_TEST = 110f;
    private static final float CAL = 220f;
    private static final float HOVER_UP = 112f, HOVER_HOLD = 134f, HOVER_DOWN = 172f, HOVER_LAND = 194f;
    private static final float HOVER_HEIGHT = 0.44f;
    private static final float MK44_SCALE = 1.9f;


    public static Vec3 intakeLocal() { return new Vec3(-0.72f, 0.735f, -1.22f); }

    // toolkit

    private static float clamp01(float k) { return k < 0 ? 0 : Math.min(1f, k); }

    private static float smooth(float k) { return SuitUpTimeline.smoother(k); }

    /** 0 outside [a,b], 1 mid, eased ends. */
    private static float bump(float t, float a, float b) {
        // Returns sin squared of the position across the window. It is 0 at both edges and 1 at
        // the midpoint, so bump(t, 10, 14) peaks at t = 12.
        if (t <= a || t >= b) return 0f;
        float s = Mth.sin(PI * (t - a) / (b - a));
        return s * s;
    }

    /**
     * Ramps up over edge ticks after a and back down over edge ticks after b, so it reaches full
     * only for b - a >= edge. This assumes smooth() clamps its input.
     */
    private static float plateau(float t, float a, float b, float edge) {
        return smooth((t - a) / edge) * (1f - smooth((t - b) / edge));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, float k) { return a.add(b.subtract(a).scale(k)); }

    /**
     * Quadratic Bezier from a to b with control point c. At k = 0.5 the point is a/4 + c/2 + b/4.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, float k) {
        float m = 1 - k;
        return a.scale(m * m).add(c.scale(2 * m * k)).add(b.scale(k * k));
    }

    /** Game time folded to FOLD ticks, plus the partial tick. */
    private static float time(SuitAssemblyGantryBlockEntity be, float partial) {
        // Folding keeps the clock below 4096 so that adding a fractional partial tick to a float
        // still keeps sub-tick precision on long-running worlds.
        return be.getLevel() == null ? 0f
                : be.getLevel().getGameTime() % FOLD + partial;
    }

    /** Convert a PAST recorded game time into this frame's folded time. */
    private static float at(SuitAssemblyGantryBlockEntity be, long gameTime) {
        // Without a level both clocks read zero, so every event counts as "now minus its game
        // time" before the start.
        long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // Returns the folded "now" minus the age of the event, so it can be negative or sit below
        // a wrap. Example: now 5000 and recorded 4990 give 904 - 10 = 894, while time() gives
        // about 904, so tau is 10 plus the partial tick. Differences between the two stay correct
        // across a fold wrap because both use the same now.
        return (float) (now % FOLD) - (now - gameTime);
    }

    // ---- who fills which hatch ----

    /** One part destination in rig-local space, already resolved onto an arm. */
    private record Fit(int arm, float x, float y, float z, float nx, float ny, float nz) {
        Vec3 home() { return new Vec3(x, DECK + y, z); }
        Vec3 normal() { return new Vec3(nx, ny, nz); }
    }

    /** Where a sub-piece's centre lands, and which arm serves it (-1 = no arm:
     *  the boot pieces rise from below the deck on their own). */
    private static Fit fit(FabGantryRender.Sub s) {
        float sd = s.side();
        return switch (s) {
            case BOOT_F_R, BOOT_F_L -> new Fit(-1, sd * 0.12f, 0.14f, 0.12f, 0, 0, 1);
            case BOOT_B_R, BOOT_B_L -> new Fit(-1, sd * 0.12f, 0.14f, -0.12f, 0, 0, -1);
            // Arm choice follows the side sign: negative side goes to arm 0, whose hatch sits at x
            // -0.96, and positive side goes to arm 1 at x +0.96. Arm 2 serves the back hatch.
            case LEG_F_R, LEG_F_L -> new Fit(sd < 0 ? 0 : 1, sd * 0.13f, 0.55f, 0.14f, sd * 0.55f, 0, 0.83f);
            case LEG_B -> new Fit(2, 0, 0.6f, -0.14f, 0, 0.15f, -1);

            case CHASSIS_B -> new Fit(2, 0, 1.08f, -0.15f, 0, 0.3f, -0.95f);
            case CHASSIS_F -> new Fit(0, 0, 1.0f, 0.15f, -0.45f, 0, 0.9f);
            case COVER_F_R, COVER_F_L -> new Fit(sd < 0 ? 0 : 1, sd * 0.12f, 1.24f, 0.16f, sd * 0.55f, 0, 0.83f);
            case COVER_B -> new Fit(2, 0, 1.28f, -0.16f, 0, 0.2f, -1);
            case SLEEVE_R, SLEEVE_L -> new Fit(sd < 0 ? 0 : 1, sd * 0.36f, 1.2f, 0, sd, 0.1f, 0);
            case LOWER_R, LOWER_L -> new Fit(sd < 0 ? 0 : 1, sd * 0.4f, 0.9f, 0, sd, 0, 0.1f);
            case FLAP_R, FLAP_L -> new Fit(sd < 0 ? 0 : 1, sd * 0.34f, 1.4f, 0, sd * 0.8f, 0.6f, 0);
            case HELM_R, HELM_L -> new Fit(sd < 0 ? 0 : 1, sd * 0.2f, 1.6f, 0, sd, 0.25f, 0);
            case MASK -> new Fit(2, 0, 1.6f, 0.22f, 0, 0.75f, 0.65f);
        };
    }

    private static FabGantryRender.Sub[] subs(int region) {
        return switch (region) {
            case 1 -> new FabGantryRender.Sub[]{FabGantryRender.Sub.HELM_R, FabGantryRender.Sub.HELM_L};
            case 2 -> new FabGantryRender.Sub[]{FabGantryRender.Sub.MASK};
            case 3 -> new FabGantryRender.Sub[]{FabGantryRender.Sub.CHASSIS_B, FabGantryRender.Sub.CHASSIS_F,
                    FabGantryRender.Sub.COVER_F_L, FabGantryRender.Sub.COVER_B, FabGantryRender.Sub.COVER_F_R};
            case 4 -> new FabGantryRender.Sub[]{FabGantryRender.Sub.SLEEVE_R, FabGantryRender.Sub.SLEEVE_L,
                    FabGantryRender.Sub.LOWER_R, FabGantryRender.Sub.LOWER_L,
                    FabGantryRender.Sub.FLAP_R, FabGantryRender.Sub.FLAP_L};
            case 5 -> new FabGantryRender.Sub[]{FabGantryRender.Sub.LEG_B, FabGantryRender.Sub.LEG_F_R,
                    FabGantryRender.Sub.LEG_F_L};
            case 6 -> new FabGantryRender.Sub[]{FabGantryRender.Sub.BOOT_B_R, FabGantryRender.Sub.BOOT_B_L,
                    FabGantryRender.Sub.BOOT_F_R, FabGantryRender.Sub.BOOT_F_L};
            default -> new FabGantryRender.Sub[0]; // no plated sub-pieces: drawn as a module
        };
    }

    /** Non-plated modules ride in whole on the arm on their side; centred ones
     *  alternate arms by slot number. */
    private static Fit moduleFit(SuitParts.Slot slot) {
        float[] a = GantryApi.anchorLocal(slot.type().region, slot.n());
        // Anchors on the left (x < -0.01) go to arm 0 and anchors on the right to arm 1. Centred
        // anchors alternate by slot number, with even numbers on arm 0.
        int arm = a[0] < -0.01f ? 0 : a[0] > 0.01f ? 1 : ((slot.n() & 1) == 0 ? 0 : 1);
        float nx = a[0] < -0.01f ? -0.8f : a[0] > 0.01f ? 0.8f : (arm == 0 ? -0.4f : 0.4f);
        // The anchor is absolute height, but Fit.home() adds DECK back, so DECK is subtracted
        // here.
        return new Fit(arm, a[0], a[1] - DECK, a[2], nx, 0.1f, 0.6f);
    }

    private record Job(FabGantryRender.Sub sub, Fit fit, float start, float end) {
        /**
         * Progress through the job, from 0 before start to 1 at or after end. It assumes end >
         * start.
         */
        float u(float tau) { return clamp01((tau - start) / (end - start)); }
    }

    /** The itinerary of one part: which arm carries which piece, and when. */
    private static List<Job> jobs(SuitParts.Slot slot, float d) {
        var out = new ArrayList<Job>();
        var subs = subs(slot.type().region);
        // Modules (regions with no sub-pieces) get exactly one job. The render loop relies on this
        // when it uses a count of 1 for them.
        if (subs.length == 0) {                                  // module: one carry
            out.add(new Job(null, moduleFit(slot), d * LEAD, d * (LEAD + SPAN)));
            return out;
        }
        int[] lane = new int[3], seen = new int[3];
        for (var s : subs) {
            int a = fit(s).arm();
            if (a >= 0) lane[a]++;
        }
        for (var s : subs) {
            Fit f = fit(s);
            // Armless boot pieces all run together over 8%..70% of the span, independent of the
            // arm lanes.
            if (f.arm() < 0) out.add(new Job(s, f, d * 0.08f, d * 0.7f));
            else {
                // The arm's share of SPAN is split evenly among its pieces. Example: region 4 puts
                // three pieces on arm 0 and three on arm 1, so with d = 60 each piece gets 60 *
                // 0.8 / 3 = 16 ticks, back to back from 2.4.
                float w = d * SPAN / lane[f.arm()];
                float start = d * LEAD + seen[f.arm()]++ * w;
                out.add(new Job(s, f, start, start + w));
            }
        }
        return out;
    }

    // ---- carry paths over the deck ----

    /** Each arm's hatch position on the deck. */
    private static Vec3 hatch(int arm) {
        return arm == 0 ? new Vec3(-0.96, DECK, 0)
                : arm == 1 ? new Vec3(0.96, DECK, 0) : new Vec3(0, DECK, -0.96);
    }

    /** Part centre at u through the carry: out of the hatch pit -> rise ->
     *  over the rig -> seat at home. */
    private static Vec3 travel(Fit f, float u) {
        Vec3 home = f.home();
        if (f.arm() < 0) {
            // no arm: rises from below the deck, then pushes in along its normal
            float up = smooth(u / 0.62f);
            float in = SuitUpTimeline.clunk((u - 0.55f) / 0.45f);
            return home.add(f.normal().scale(0.2 * (1 - in))).add(0, -0.62 * (1 - up), 0);
        }
        Vec3 pit = hatch(f.arm()).add(0, -0.32, 0), up = hatch(f.arm()).add(0, 0.5, 0);
        Vec3 pre = home.add(f.normal().scale(0.34));
        // The carry has three legs: up out of the pit (u 0 to 0.20), an arc to a point 0.34 out
        // along the normal (0.20 to 0.74), then the seat (0.74 to 1).
        if (u < 0.20f) return lerp(pit, up, smooth(u / 0.20f));
        if (u < 0.74f) {
            // the reach: over the armour, carrying well clear until the last turn
            Vec3 mid = lerp(up, pre, 0.5f).add(0, 0.5, 0).add(f.normal().scale(0.22));
            return bezier(up, mid, pre, smooth((u - 0.20f) / 0.54f));
        }
        return lerp(pre, home, SuitUpTimeline.clunk((u - 0.74f) / 0.26f));
    }

    /**
     * The carried piece starts at half size and reaches full size by u 0.60.
     */
    private static float scaleAt(float u) { return 0.5f + 0.5f * smooth((u - 0.18f) / 0.42f); }

    /** Degrees: spin fast out of the hatch, bleed it off before the seat. */
    private static float spinAt(float u) { return 100f * (1 - smooth((u - 0.12f) / 0.56f)); }

    /** Exo-7 frame during its mount: {x, y, z offsets, across scale, tall scale}. */
    private static float[] frameAt(float u) {
        Vec3 pit = new Vec3(0, -0.78, -0.96);
        Vec3 upA = new Vec3(0, 0.1, -0.96), over = new Vec3(0, 0.3, 0);
        // The frame rises through the back hatch (z -0.96), arcs over and drops to the origin by u
        // 0.62. It unfolds across from u 0.60 and grows tall from 0.64, so it lands while still
        // folded.
        Vec3 p = u < 0.14f ? lerp(pit, upA, smooth(u / 0.14f))
                : u < 0.52f ? bezier(upA, new Vec3(0, 1.35, -0.55), over, smooth((u - 0.14f) / 0.38f))
                : lerp(over, Vec3.ZERO, SuitUpTimeline.clunk((u - 0.52f) / 0.10f));
        // unfold across, then stretch up to full height
        float across = 0.42f + 0.58f * smooth((u - 0.60f) / 0.20f);
        float k = clamp01((u - 0.64f) / 0.32f);
        float tall = 0.42f + 0.58f * smooth(k)
                + 0.03f * Mth.sin(PI * clamp01((k - 0.75f) / 0.25f)); // slight over-extension
        return new float[]{(float) p.x, (float) p.y, (float) p.z, across, tall};
    }

    /** {lift, yawDeg, pitchDeg, thrust}: small bounces during the exo test;
     *  calibration lifts, yaws and pitches the suit in one hover. */
    private static float[] hover(float tCal, float tExo) {
        float lift = 0, yaw = 0, pitch = 0, thrust = 0;
        if (tExo > 0 && tExo < EXO_TEST)
            lift = 0.10f * plateau(tExo, 50, 84, 6) - 0.07f * bump(tExo, 90, 106);
        // Calibration overrides any exo-test lift, and the window opens 6 ticks early so the
        // thrust can spool up before lift starts.
        if (tCal > HOVER_UP - 6 && tCal < HOVER_LAND + 8) {
            float up = smooth((tCal - HOVER_UP) / 22f);
            float down = smooth((tCal - HOVER_DOWN) / 22f);
            float held = up * (1 - down);
            lift = HOVER_HEIGHT * held + 0.025f * held * Mth.sin(tCal * 0.21f)
                    - 0.035f * bump(tCal, HOVER_LAND - 1, HOVER_LAND + 8); // touch-down dip
            yaw = 5f * held * Mth.sin((tCal - HOVER_UP) * 0.085f);
            pitch = 2.5f * held * Mth.sin((tCal - HOVER_UP) * 0.13f + 0.6f);
            // Thrust reaches full at HOVER_UP + 2 and cuts out over the 5 ticks after landing.
            thrust = clamp01(smooth((tCal - HOVER_UP + 6) / 8f)
                    * (1f - smooth((tCal - HOVER_LAND) / 5f)));
        }
        return new float[]{lift, yaw, pitch, thrust};
    }

    private static SuitUpPose.Stance stance(float tCal, float tExo) {
        var s = new SuitUpPose.Stance();
        float out = 0.35f, t = 1.45f;
        s.arm = out;
        if (tExo > 0 && tExo < EXO_TEST) {
            float a = bump(tExo, 2, 32); // arms out, braced wide
            s.arm = out + (t - out) * a;
            s.armXR = -1.15f * bump(tExo, 26, 46);
            s.armXL = -1.15f * bump(tExo, 38, 58);
            s.legR = -0.6f * bump(tExo, 54, 70) + 0.25f * bump(tExo, 66, 78);
            s.legL = -0.6f * bump(tExo, 66, 82) + 0.25f * bump(tExo, 54, 66);
            s.head = 0.34f * bump(tExo, 84, 100);
        } else if (tCal > 0 && tCal < CAL) {
            float a = bump(tCal, 36, 72);
            // the arms lift a little with the hover
            float held = smooth((tCal - HOVER_UP) / 16) * (1 - smooth((tCal - HOVER_DOWN) / 16));
            s.arm = out + (t - out) * a + 0.22f * held;
            s.armXR = -0.95f * bump(tCal, 64, 84) + 0.10f * held;
            s.armXL = -0.95f * bump(tCal, 76, 96) + 0.10f * held;
            s.head = 0.30f * bump(tCal, 92, 110) - 0.08f * held;
            s.legR = 0.07f * held;
            s.legL = 0.07f * held;
        }
        // The stance shift follows how far the arms are out between rest (0.35) and fully out
        // (1.45), scaled to 1.6. Only the arm term counts.
        s.shift = 1.6f * clamp01((s.arm - out) / (t - out));
        return s;
    }

    // ---- poses: rig target blended with idle sway ----

    /** Idle sway per arm, phase-offset by arm index. */
    private static float swaySwivel(int a, float t) { return Mth.sin(t * 0.020f + a * 2.1f) * 4f; }
    private static float swayLean(int a, float t) { return Mth.sin(t * 0.035f + a * 2.1f) * 2f; }
    private static float swayBend(int a, float t) { return Mth.sin(t * 0.027f + a * 2.1f * 1.3f) * 3f; }

    private static final class ArmState {
        Vec3 target; float weight; boolean holding;
    }

    static GantryModel.Pose armPose(SuitAssemblyGantryBlockEntity be, FabBuild build, float partial) {
        if (!build.frameOn()) return null;
        float now = time(be, partial);
        // Once the suit is stowing, the arms follow the stow scene instead.
        float tStow = stowTime(be, build, now);
        // The stow runs its own pose for 202 ticks, which is 12 past the scene's end at 190 so the
        // blend back to sway can finish.
        if (tStow >= 0) return tStow < 202f ? stowPose(be, tStow, partial, now) : null;
        float calEnd = build.calAt >= 0 ? at(be, build.calAt) + CAL : Float.MAX_VALUE;
        // The rig pose is dropped once 24 ticks have passed after calibration ends, the same
        // moment the stow scene starts.
        if (now > calEnd + 24f) return null; // calibration long over: no rig pose
        var slots = build.partList();
        var arms = new ArmState[]{new ArmState(), new ArmState(), new ArmState()};
        float[] hatches = new float[3];
        float hold = 0;

        for (int i = 0; i < slots.size(); i++) {
            // Parts with no recorded time (partAt <= 0) never drive the arms.
            if (!build.partMounted(i) || build.partAt[i] <= 0) continue;
            float d = build.mountTicks(i);
            float tau = now - at(be, build.partAt[i]);
            // One tick of slack on each side avoids a one-frame pop at the start and end of a
            // mount.
            if (tau < -1 || tau > d + 1) continue;

            if (i == 0) {
                float u = clamp01(tau / d), pre = 0.10f, grip = 0.68f;
                float[] f = frameAt(u);
                // The back arm grips the top of the frame. The frame's height is about 1.72 times
                // the tall scale, plus a 0.12 margin.
                arms[2].target = new Vec3(f[0], DECK + f[1] + 1.72f * f[4] + 0.12f, f[2]);
                arms[2].weight = smooth(u / pre) * (1f - smooth((u - grip) / 0.24f));
                arms[2].holding = u < grip;
                // the frame comes up through the back hatch
                hatches[2] = plateau(tau, -1, d * 0.20f, 5);
                hold = plateau(u, 0.56f, 0.92f, 0.08f); // supports brace the frame
                continue;
            }

            for (int a = 0; a < 3; a++) {
                Vec3 from = SuitUpScript.restHead(a), grip = new Vec3(0, 0.04, 0);
                Job last = null;
                for (Job j : jobs(slots.get(i), d)) {
                    if (j.fit().arm() != a) continue;
                    // the hatch opens ahead of the pickup and closes after it
                    float a0 = j.start() - 3, a1 = j.start() + (j.end() - j.start()) * 0.3f;
                    hatches[a] = Math.max(hatches[a], plateau(tau, a0, a1, 3));

                    Vec3 gp = j.fit().normal().scale(0.10).add(grip);
                    // Jobs outside their window still advance the arm's starting spot. The next
                    // piece then blends in from where the previous one was seated, not from rest.
                    if (tau < j.start() || tau >= j.end()) {
                        last = j;
                        from = j.fit().home().add(gp);
                        continue;
                    }
                    float u = j.u(tau);
                    Vec3 p = travel(j.fit(), u).add(gp);
                    if (u < 0.20f) p = lerp(from, p, smooth(u / 0.20f)); // blend from the previous spot
                    arms[a].target = p;
                    // Only the arm's first piece eases in. Later pieces keep full weight so the
                    // arm does not sag back to sway between pieces.
                    arms[a].weight = last == null ? smooth(u / 0.20f) : 1f; // first grab eases in
                    arms[a].holding = u > 0.16f && u < 0.97f; // jaw closes at pickup, opens at seat
                    last = j;
                    from = j.fit().home().add(gp);
                }
                if (last != null && tau >= last.end()) {
                    // after the last piece: ease back to rest
                    float k = smooth((tau - last.end()) / Math.max(4, d - last.end()));
                    arms[a].target = lerp(from, SuitUpScript.restHead(a), k);
                    arms[a].weight = 1f - k;
                }
            }
        }

        float[][] ik = new float[3][];
        float[] w = new float[3];
        float[] jaw = new float[3];
        for (int a = 0; a < 3; a++) {
            w[a] = arms[a].target == null ? 0 : clamp01(arms[a].weight);
            ik[a] = w[a] > 0 ? SuitUpScript.reach(a, arms[a].target) : new float[3];
            // NaN marks a jaw that is not holding. jaw() then blends idle sway toward 0.05 open by
            // the IK weight.
            jaw[a] = arms[a].holding ? -0.03f : Float.NaN; // NaN = follow the sway
        }
        // supports swing clear over ~14 ticks after the frame mount, back over ~20 after calibration
        float exoEnd = build.partAt.length > 0 && build.partAt[0] > 0
                ? at(be, build.partAt[0]) + build.mountTicks(0) : -1e6f;
        // The supports go clear over 14 ticks after the frame mount and come back over 20 after
        // calibration. "steady" pulls them in to brace the frame while it seats.
        float clear = smooth((now - exoEnd) / 14) * (1 - smooth((now - calEnd) / 20));
        float steady = hold;
        // Idle sway uses the unfolded clock, so it does not jump when the folded time wraps.
        float real = be.getLevel() == null ? now : be.getLevel().getGameTime() + partial;
        return new GantryModel.Pose() {
            @Override public float swivel(int a) {
                return w[a] * ik[a][0] + (1 - w[a]) * swaySwivel(a, real); }
            @Override public float lean(int a) {
                return w[a] * ik[a][1] + (1 - w[a]) * swayLean(a, real); }
            @Override public float bend(int a) {
                return w[a] * ik[a][2] + (1 - w[a]) * swayBend(a, real); }
            @Override public float head(int a) {
                return (1 - w[a]) * Mth.sin(real * 0.05f + a * 2.1f) * 10f; }
            @Override public float jaw(int a) {
                float idle = (Mth.sin(real * 0.04f + a * 2.1f) * 0.5f + 0.5f) * 0.05f;
                return Float.isNaN(jaw[a]) ? idle * (1 - w[a]) + 0.05f * w[a] : jaw[a]; }
            @Override public float supportYaw(int i) {
                float sign = i % 2 == 0 ? 1f : -1f;
                return Mth.sin(real * 0.04f + i * 1.7f) * 6f * (1 - Math.max(clear, steady))
                        + sign * (55f * clear - 18f * steady); }
            @Override public float supportElbow(int i) {
                float sign = i % 2 == 0 ? 1f : -1f;
                return Mth.sin(real * 0.05f + i) * 8f * (1 - Math.max(clear, steady))
                        + sign * 30f * Math.max(clear, steady);
            }
            @Override public float hatchOpen(int h) { return clamp01(hatches[h]); }
        };
    }

    // ---- Mk-44 launch performance ----

    /** Hover point of the Mk-44 over the bay. */
    private static final Vec3 MK44_CORE = new Vec3(0, 0.995, 0);
    private static final float MK_RISE = 0.18f, MK_CARRY = 0.42f, MK_HOLD = 0.80f,
            MK_LET_GO = 0.88f;

    /** Phase of the current launch (0..1), or -1 when there is none. */
    private static float mk44Phase(SuitAssemblyGantryBlockEntity be, float partial) {
        var l = Mk44GantryLaunch.at(be.getLevel(), be.getBlockPos());
        if (l == null || be.getLevel() == null) return -1;
        // Launch phase 0..1 over the launch length, counted on the real game time.
        return clamp01((be.getLevel().getGameTime() - l.start() + partial) / l.len());
    }

    /** Where the Mk-44 hangs over the deck, by phase: up out of the back hatch,
     *  carried to the hover point, held with a slight shiver that fades out. */
    private static Vec3 mk44At(float f, float realT) {
        Vec3 pit = hatch(2).add(0, -0.55, 0), lip = hatch(2).add(0, 0.18, 0);
        if (f < MK_RISE) return lerp(pit, lip, smooth(f / MK_RISE));
        if (f < MK_CARRY) {
            float k = smooth((f - MK_RISE) / (MK_CARRY - MK_RISE));
            return bezier(lip, new Vec3(0, MK44_CORE.y + 0.5, -0.7), MK44_CORE, k);
        }
        // The shiver holds full until MK_HOLD and fades out by MK_LET_GO.
        float h = f < MK_HOLD ? 1 : 1 - smooth((f - MK_HOLD) / (MK_LET_GO - MK_HOLD));
        return MK44_CORE.add(0.012 * Mth.sin(realT * 0.6f) * h,
                0.006 * Mth.sin(realT * 0.9f) * h, 0);
    }

    public static GantryModel.Pose launchPose(SuitAssemblyGantryBlockEntity be, float partial) {
        float f = mk44Phase(be, partial);
        if (f < 0) return null;
        float real = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partial;
        var lp = Mk44GantryLaunch.at(be.getLevel(), be.getBlockPos());
        // Arm targets are offset from the piece's top height at launch scale.
        float top = Mk44BenchLook.pieceTop(lp.piece()) * MK44_SCALE;
        Vec3 at = mk44At(f, real);
        // all arms release before the launch
        float letGo = 1 - smooth((f - MK_HOLD) / (MK_LET_GO - MK_HOLD));
        float[] w = new float[3];
        float[][] ik = new float[3][];
        boolean[] hold = new boolean[3];
        // back arm carries it from the top
        w[2] = smooth((f - 0.06f) / 0.12f) * letGo;
        ik[2] = SuitUpScript.reach(2, at.add(0, top + 0.060, -0.080));
        hold[2] = f > 0.16f && f < MK_HOLD;
        // side arms steady it at mid height
        float side = smooth((f - 0.35999998f) / 0.10f) * letGo;
        for (int a = 0; a < 2; a++) {
            w[a] = side;
            ik[a] = SuitUpScript.reach(a, at.add(a == 0 ? -0.42 : 0.42, top * 0.5, 0));
            hold[a] = f > MK_CARRY && f < MK_HOLD;
        }
        float hatch = plateau(f, -0.02f, 0.22f, 0.06f);
        return new GantryModel.Pose() {
            @Override public float swivel(int a) {
                return w[a] * ik[a][0] + (1 - w[a]) * swaySwivel(a, real); }
            @Override public float lean(int a) {
                return w[a] * ik[a][1] + (1 - w[a]) * swayLean(a, real); }
            @Override public float bend(int a) {
                return w[a] * ik[a][2] + (1 - w[a]) * swayBend(a, real); }
            @Override public float head(int a) {
                return (1 - w[a]) * Mth.sin(real * 0.05f + a * 2.1f) * 10f; }
            @Override public float jaw(int a) {
                float idle = (Mth.sin(real * 0.04f + a * 2.1f) * 0.5f + 0.5f) * 0.05f;
                return hold[a] ? -0.03f : idle * (1 - w[a]) + 0.05f * w[a]; }
            @Override public float hatchOpen(int h) {
                return h == 2 ? clamp01(hatch) : 0; }
        };
    }

    /** Draws the Mk-44 through its launch: it rises, hovers and heats up, then
     *  stretches and climbs away with a streak behind it. */
    public static void launch(SuitAssemblyGantryBlockEntity be, float partial,
                              PoseStack pose, MultiBufferSource buffers, int light) {
        float f = mk44Phase(be, partial);
        if (f < 0) return;
        var lp = Mk44GantryLaunch.at(be.getLevel(), be.getBlockPos());
        float real = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partial;
        // Past let-go, the base point freezes and the climb comes from "up" instead.
        Vec3 at = mk44At(Math.min(f, MK_LET_GO), real);
        float glow = smooth((f - MK_CARRY) / 0.2f);
        float shine = smooth((f - MK_HOLD) / (MK_LET_GO - MK_HOLD));
        float k = clamp01((f - MK_LET_GO) / (1 - MK_LET_GO)); // release -> gone
        // Cubic climb: 40 blocks at k 1 and only 5 at k 0.5, so it eases off the hover before
        // accelerating away.
        double up = 40.0 * k * k * k;
        pose.pushPose();
        try {
            pose.translate(at.x, at.y + up, at.z);
            float s = MK44_SCALE * (1 - 0.55f * k);
            pose.scale(s, s * (1 + 4 * k), s); // stretch as it leaves
            Mk44BenchLook.drawWhole(pose,
                    buffers, lp.piece(), k > 0 ? LightTexture.FULL_BRIGHT : light,
                    glow, Math.max(shine, k));
        } finally {
            pose.popPose();
        }
        // The streak is left out of the shader shadow pass.
        if (k > 0 && !ShaderCompat.shadowPass()) {
            pose.pushPose();
            try {
                pose.translate(at.x, at.y, at.z);
                Mk44BenchLook.streakUp(pose, buffers, (float) Math.min(up + 2, 48), 1 - smooth((k - 0.5f) / 0.5f));
            } finally {
                pose.popPose();
            }
        }
    }

    // ---- glow set: boxes first, one flush per buffer source ----

    private record Glow(float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float a) {}

    private static void glow(List<Glow> out, double x, double y, double z,
                             float h, int rgb, float a) {
        // Near-invisible glows are dropped, and the alpha is clamped to 1.
        if (a > 0.01f)
            out.add(new Glow((float) x - h, (float) y - h, (float) z - h,
                    (float) x + h, (float) y + h, (float) z + h, rgb, clamp01(a)));
    }

    private static void flush(PoseStack pose, MultiBufferSource buffers, List<Glow> glows) {
        if (glows.isEmpty()) return;
        // With a shader pack the translucent emissive type is used instead of eyes. Both draw at
        // full brightness.
        var vc = buffers.getBuffer(ShaderCompat.shaderPackOn()
                ? RenderType.entityTranslucentEmissive(WHITE) : RenderType.eyes(WHITE));
        for (var g : glows)
            FxDraw.box(vc, pose.last(), g.x0(), g.y0(), g.z0(), g.x1(), g.y1(), g.z1(),
                    new float[]{(g.rgb() >> 16 & 255) / 255f * g.a(), (g.rgb() >> 8 & 255) / 255f * g.a(),
                            (g.rgb() & 255) / 255f * g.a(), g.a()}, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
    }

    // ---- the Exo-7 on the rig ----

    private static SuitUpPose.Limb limb(ExoFrame.Part p) {
        return switch (p) {
            case BOOT_R, LEG_R -> SuitUpPose.Limb.RIGHT_LEG;
            case BOOT_L, LEG_L -> SuitUpPose.Limb.LEFT_LEG;
            case TORSO -> SuitUpPose.Limb.BODY;
            case ARM_R -> SuitUpPose.Limb.RIGHT_ARM;
            case ARM_L -> SuitUpPose.Limb.LEFT_ARM;
            case HEAD -> SuitUpPose.Limb.HEAD;
        };
    }

    private static void frame(PoseStack pose, MultiBufferSource buffers, int light, SuitUpPose.Stance stance) {
        for (var part : ExoFrame.Part.values()) {
            pose.pushPose();
            try {
                // rig-local metres in, pixel space for SuitUpPose.enter
                FabGantryRender.enter(pose, Vec3.ZERO);
                pose.scale(PX, PX, PX);
                SuitUpPose.enter(pose, stance, limb(part));
                ExoFrame.drawLocal(pose, buffers, light, part, null);
            } finally {
                pose.popPose();
            }
        }
    }

    /** {x, y above deck, z, test start, test end} per joint light. */
    private static final float[][] JOINTS = {
            {-0.33f, 1.32f, 0, 2, 32}, {0.33f, 1.32f, 0, 2, 32}, // shoulders
            {-0.36f, 1.02f, 0, 26, 46}, {0.36f, 1.02f, 0, 38, 58}, // elbows
            {-0.12f, 0.70f, 0, 54, 70}, {0.12f, 0.70f, 0, 66, 82}, // knees
            {-0.12f, 0.38f, 0, 54, 70}, {0.12f, 0.38f, 0, 66, 82}, // ankles
            {0, 1.44f, 0, 84, 100},                                // neck
            {0, 0.86f, -0.1f, 90, 106},                            // waist
    };
    /** stowTime result for a build calibrated while no one was watching (calAt == 0). */
    private static final float STOWED = 1e6f;

    /** A square scan band around the suit at height y above the deck. */
    private static void scan(List<Glow> out, float y, float lift, int rgb, float a) {
        if (a <= 0.01f) return;
        float r = 0.46f, th = 0.012f, yy = DECK + lift + y;
        out.add(new Glow(-r, yy - th, -r, r, yy + th, -r + th * 2, rgb, a));
        out.add(new Glow(-r, yy - th, r - th * 2, r, yy + th, r, rgb, a));
        out.add(new Glow(-r, yy - th, -r, -r + th * 2, yy + th, r, rgb, a));
        out.add(new Glow(r - th * 2, yy - th, -r, r, yy + th, r, rgb, a));
    }

    // ---- the live assembly ----

    static void build(SuitAssemblyGantryBlockEntity be, FabBuild build, SuitDesign look,
                      float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        float now = time(be, partial);
        var slots = build.partList();
        var glows = new ArrayList<Glow>();

        // -1 means the test has not started. All the exo checks test tExo > 0.
        float tExo = build.exoTestAt > 0 ? now - at(be, build.exoTestAt) : -1f;
        // calAt == 0 reads as calibration finished 100 ticks ago. calAt < 0 means not calibrated.
        float tCal = build.calAt > 0 ? now - at(be, build.calAt)
                : (build.calAt == 0 ? CAL + 100 : -1f); // calibrated unseen: read as done
        boolean ready = build.calAt >= 0 && tCal >= CAL;

        // a finished, calibrated suit is taken apart again by the stow scene
        float tStow = stowTime(be, build, now);
        if (tStow >= 0) {
            stow(be, build, look, tStow, now, pose, buffers, light);
            return;
        }

        var stance = stance(tCal, tExo);
        float[] hov = hover(tCal, tExo);

        boolean mounting = false;
        if (build.frameOn()) { // part 0: the Exo-7 frame has its own carry
            float d = build.mountTicks(0);
            // Parts with no recorded time count as already seated (tau = d + 1).
            float tau = build.partAt[0] > 0 ? now - at(be, build.partAt[0]) : d + 1;
            if (tau >= 0) {
                pose.pushPose();
                try {
                    if (tau < d) {
                        mounting = true;
                        float[] f = frameAt(tau / d);
                        pose.translate(f[0], f[1], f[2]);
                        // Scale about the deck height so the frame unfolds upward from its feet,
                        // not about the block origin.
                        pose.translate(0, DECK, 0);
                        pose.scale(f[3], f[4], f[3]); // unfolds about the deck
                        pose.translate(0, -DECK, 0);
                        // foot locks flash as the frame touches down
                        float k = bump(tau, d * 0.6f, d * 0.66f);
                        glow(glows, f[0] - 0.12, 0.405, f[2] + 0.02, 0.05f, WHITE_HOT, k);
                        glow(glows, f[0] + 0.12, 0.405, f[2] + 0.02, 0.05f, WHITE_HOT, k);
                    } else {
                        suitMove(pose, hov);
                    }
                    frame(pose, buffers, light, stance);
                } finally {
                    pose.popPose();
                }
            }
        }

        boolean chestOn = false, faceOn = false;
        for (int i = 1; i < slots.size(); i++) {
            if (!build.partMounted(i)) continue;
            var slot = slots.get(i);
            float d = build.mountTicks(i);
            float tau = build.partAt[i] > 0 ? now - at(be, build.partAt[i]) : d + 1;
            if (tau < 0) continue;

            boolean moving = tau < d;
            // Any part in transit marks the rig as mounting, which makes the lamps chase.
            mounting |= moving;
            if (!moving) {
                chestOn |= slot.type() == SuitParts.Type.CHEST_PLATE;
                faceOn |= slot.type() == SuitParts.Type.FACEPLATE;
            }

            // Seated parts have no jobs, so u becomes 1 and each piece draws at home with no lock
            // flash.
            var jobs = moving ? jobs(slot, d) : null;
            var subs = subs(slot.type().region);
            int n = Math.max(1, subs.length);
            for (int k = 0; k < n; k++) {
                // jobs() lists pieces in subs() order with one job per piece, so index k pairs
                // each job with its sub-piece.
                var job = jobs == null ? null : jobs.get(k);
                var sub = subs.length == 0 ? null : subs[k];
                if (job != null && tau < job.start()) continue; // not picked up yet

                float u = job == null ? 1f : job.u(tau);
                if (u >= 1f) {
                    if (sub != null) {
                        pose.pushPose();
                        try {
                            suitMove(pose, hov); // seated pieces move with the suit
                            FabGantryRender.still(pose, buffers, light, look, sub, stance, 0);
                        } finally {
                            pose.popPose();
                        }
                    }
                    if (job != null) { // a short flash where the piece locked in
                        Vec3 h = job.fit().home();
                        glow(glows, h.x + job.fit().nx() * 0.08, h.y, h.z + job.fit().nz() * 0.08,
                                0.05f, WHITE_HOT, 1f - (tau - job.end()) / 6f);
                    }
                    continue;
                }

                // in transit: offset from home along the carry path, spun and scaled about home
                Vec3 home = job.fit().home(), p = travel(job.fit(), u);
                float sc = scaleAt(u);
                // Pieces on the left spin the other way, mirroring the right.
                float spin = spinAt(u) * (job.fit().nx() < 0 ? -1f : 1f);

                pose.pushPose();
                try {
                    // The two translations combine to the carry point. Rotation and scale are
                    // applied about home, since the piece model is drawn at its home position.
                    pose.translate(p.x - home.x, p.y - home.y, p.z - home.z); // carry path
                    pose.translate(home.x, home.y, home.z);
                    pose.mulPose(Axis.YP.rotationDegrees(spin));
                    pose.scale(sc, sc, sc);
                    pose.translate(-home.x, -home.y, -home.z);
                    if (sub != null)
                        FabGantryRender.still(pose, buffers, light, look, sub, SuitUpPose.finished(), 0);
                    else
                        module(pose, buffers, light, home, slot.type());
                } finally {
                    pose.popPose();
                }
                // arrival flash over the last ticks of the carry
                glow(glows, p.x, p.y, p.z, 0.035f, slot.type().plate ? WHITE_HOT : CYAN,
                        bump(u, 0.88f, 1.0f));
            }
        }

        // Once ready the core is full. During calibration it follows flicker() and shows as lit
        // above 0.35.
        float power = ready ? 1f : (tCal > 0 ? flicker(tCal) : 0f); // chest core power-up
        if (chestOn) {
            pose.pushPose();
            try {
                suitMove(pose, hov);
                FabGantryRender.core(pose, buffers, light, look, now, power > 0.35f);
            } finally {
                pose.popPose();
            }
        }
        float eyes = ready ? 0.80f + 0.08f * Mth.sin(now * 0.07f)
                : (tCal > 0 ? smooth((tCal - 16) / 16) * (0.75f + 0.25f * bump(tCal, HOVER_LAND, CAL - 2)) : 0f);
        if (faceOn && eyes > 0.01f) {
            pose.pushPose();
            try {
                suitMove(pose, hov);
                FabGantryRender.enter(pose, Vec3.ZERO);
                pose.mulPose(Axis.XP.rotation(stance.head)); // follow the head nod
                FaceplatePose.drawEyes(pose, buffers, FabGantryRender.maskStyle(build.design),
                        look.params.inflation(SuitBaseModel.Part.FACE) + 0.12f, eyes);
            } finally {
                pose.popPose();
            }
        }

        // lamp state: exo test, calibration, ready or idle
        int lamp = AMBER;
        float lampLevel = 0.55f + 0.45f * Mth.sin(now * 0.45f);
        if (tExo > 0 && tExo < EXO_TEST) {
            lamp = CYAN;
            // One full down-up-down cosine sweep between tExo 4 and 102, reaching 1.80 above the
            // deck at the midpoint.
            float y = 0.05f + 1.75f * (0.5f - 0.5f * Mth.cos(PI * 2 * clamp01((tExo - 4) / 98f)));
            scan(glows, y, hov[0], CYAN, plateau(tExo, 4, 96, 6) * 0.8f);
            for (var j : JOINTS) { // amber while tested, green once passed
                boolean passed = tExo >= j[4];
                float testing = bump(tExo, j[3], j[4]);
                int rgb = passed ? GREEN : (testing > 0 ? AMBER : CYAN);
                // Passed joints hold green and fade out between ticks 102 and 110, as the test
                // ends.
                float a = passed ? 0.9f * (1 - smooth((tExo - 102) / 8))
                        : testing > 0 ? 0.5f + 0.5f * testing : 0.25f;
                glow(glows, j[0], DECK + hov[0] + j[1], j[2] + 0.09f, 0.018f, rgb, a);
            }
        } else if (tCal > 0 && tCal < CAL) {
            lamp = tCal > 200 ? GREEN : WHITE_HOT;
            // Past tick 200 the lamp turns green and pulses, a bump peaking at 213 and ending
            // after CAL at 226, so it only rises within the window.
            lampLevel = tCal > 200 ? bump(tCal, 200, 226) * 0.6f + 0.4f : lampLevel;
            float sweep = 0.05f + 1.8f * clamp01((tCal - 2) / 30f);
            scan(glows, sweep, 0, WHITE_HOT, plateau(tCal, 2, 28, 5) * 0.8f);
            if (hov[3] > 0.01f) { // jet plumes under the boots
                float flick = 0.85f + 0.15f * Mth.sin(now * 2.7f) * Mth.sin(now * 1.3f + 1);
                float len = (0.10f + 0.20f * hov[3]) * flick;
                for (int sd = -1; sd <= 1; sd += 2) {
                    float x = sd * 0.12f, y = DECK + hov[0] + 0.01f;
                    glows.add(new Glow(x - 0.05f, y - len * 0.45f, -0.03f,
                            x + 0.05f, y, 0.07f, 0x4FB8FF, 0.7f * hov[3]));
                    glows.add(new Glow(x - 0.03f, y - len, -0.01f,
                            x + 0.03f, y, 0.05f, 0xCFF2FF, hov[3]));
                }
                // jet wash on the deck, fading as the suit rises
                glows.add(new Glow(-0.30f, DECK + 0.045f, -0.24f, 0.30f, DECK + 0.05f, 0.30f,
                        0x2C6EA8, 0.50f * hov[3] * (1 - 0.6f * clamp01(hov[0] / HOVER_HEIGHT))));
            }
        } else if (ready) {
            lamp = GREEN;
            lampLevel = 0.60f + 0.25f * Mth.sin(now * 0.08f);
        } else if (!mounting) {
            lampLevel = 0.35f + 0.20f * Mth.sin(now * 0.1f); // idle slow pulse
        }
        // lamps chase while a part is mounting; otherwise they hold the level
        lamps(glows, lamp, lampLevel, now, mounting);
        console(glows, build.mountedCount(), build.partCount(), lamp, ready);

        flush(pose, buffers, glows);
        cues(be, build, now);
        if (hov[3] > 0.3f && !LowPerf.on()) jetDust(be, hov[0]);
    }

    /** Ticks since the stow scene began (24 ticks after calibration ended),
     *  STOWED for a build calibrated unseen, or -1 when not stowing. */
    private static float stowTime(SuitAssemblyGantryBlockEntity be, FabBuild build, float now) {
        // Stowing needs every part mounted and a calibration record.
        if (!build.allMounted() || build.calAt < 0) return -1;
        if (build.calAt == 0) return STOWED;
        // The stow starts 24 ticks after calibration ends. Example: calibrated at folded 1000,
        // stow time 0 falls at 1244.
        float t = now - (at(be, build.calAt) + CAL + 24);
        return t >= 0 ? t : -1;
    }

    /** Scene clock for the stow: runs from 380 down to 0 at twice the tick rate. */
    private static float sceneAt(float tStow) { return Math.max(0f, 380f - 2f * tStow); }

    /** Draws the stow scene with green lamps (chasing while it runs) and the console. */
    private static void stow(SuitAssemblyGantryBlockEntity be, FabBuild build, SuitDesign look,
                             float tStow, float now,
                             PoseStack pose, MultiBufferSource buffers, int light) {
        FabGantryRender.stowed(pose, buffers, light, look, build.design, sceneAt(tStow));
        var glows = new ArrayList<Glow>();
        // Past tick 190 the scene is finished, and the console shows the ready colour.
        boolean moving = tStow < 190; // scene clock reaches 0 at 190
        lamps(glows, GREEN, moving ? 0.55f + 0.35f * Mth.sin(now * 0.30f)
                : 0.60f + 0.25f * Mth.sin(now * 0.08f), now, moving);
        console(glows, build.mountedCount(), build.partCount(), GREEN, !moving);
        flush(pose, buffers, glows);
        cues(be, build, now);
    }

    /** Arm pose during the stow: the scripted pose at the scene clock, blended
     *  in and out of the idle sway. */
    private static GantryModel.Pose stowPose(SuitAssemblyGantryBlockEntity be,
                                             float tStow, float partial, float now) {
        var sc = SuitUpScript.pose(sceneAt(tStow));
        // The scene weight ramps in over the first 10 ticks and out over ticks 190 to 200.
        float w = smooth(tStow / 10f) * (1 - smooth((tStow - 190f) / 10f));
        float real = be.getLevel() == null ? now : be.getLevel().getGameTime() + partial;
        return new GantryModel.Pose() {
            @Override public float swivel(int a) {
                return w * sc.swivel(a) + (1 - w) * swaySwivel(a, real); }
            @Override public float lean(int a) {
                return w * sc.lean(a) + (1 - w) * swayLean(a, real); }
            @Override public float bend(int a) {
                return w * sc.bend(a) + (1 - w) * swayBend(a, real); }
            @Override public float head(int a) {
                return w * sc.head(a) + (1 - w) * Mth.sin(real * 0.05f + a * 2.1f) * 10f; }
            @Override public float jaw(int a) {
                return w * sc.jaw(a) + (1 - w) * (Mth.sin(real * 0.04f + a * 2.1f) * 0.5f + 0.5f) * 0.05f; }
            @Override public float supportYaw(int i) {
                return w * sc.supportYaw(i) + (1 - w) * Mth.sin(real * 0.04f + i * 1.7f) * 6f; }
            @Override public float supportElbow(int i) {
                return w * sc.supportElbow(i) + (1 - w) * Mth.sin(real * 0.05f + i) * 8f; }
            @Override public float hatchOpen(int h) { return sc.hatchOpen(h); }
        };
    }

    /** Chest core power-up: a stutter, a dip, then it comes up for good. */
    private static float flicker(float tCal) {
        // For the first 6 ticks the core is either 0.6 or off, gated on a fast sine. After that it
        // rises from 0.4 to 1, with a 0.3 dip peaking at tick 12.
        if (tCal < 6) return Mth.sin(tCal * 2.4f) > 0.2f ? 0.6f : 0f;
        return clamp01(0.4f + 0.6f * smooth((tCal - 6) / 14)
                - 0.3f * bump(tCal, 10, 14));
    }

    /** Applies the hover: lift, then yaw and pitch about the chest (y 1.275).
     *  Does nothing while lift, yaw and pitch are all zero. */
    private static void suitMove(PoseStack pose, float[] hov) {
        // The early return skips four pose operations on the common frames with no hover.
        if (hov[0] == 0 && hov[1] == 0 && hov[2] == 0) return;
        pose.translate(0, hov[0], 0);
        // Rotate about the chest height so yaw and pitch do not swing the feet sideways.
        pose.translate(0, 1.275f, 0);
        pose.mulPose(Axis.YP.rotationDegrees(hov[1]));
        pose.mulPose(Axis.XP.rotationDegrees(hov[2]));
        pose.translate(0, -1.275f, 0);
    }

    /** Modular parts: plain boxes at the part's home, with a barrel for the
     *  mini turret or an emissive dot otherwise. */
    private static void module(PoseStack pose, MultiBufferSource buffers, int light,
                               Vec3 home, SuitParts.Type type) {
        var vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        float x = (float) home.x, y = (float) home.y, z = (float) home.z;
        boolean kinetic = type == SuitParts.Type.MINI_TURRET;
        float h = kinetic ? 0.06f : 0.05f;
        FxDraw.box(vc, pose.last(), x - h, y - h * 0.8f, z - h, x + h, y + h * 0.8f, z + h,
                FxDraw.rgba(0x3A3F46, 1f), light, OverlayTexture.NO_OVERLAY);
        FxDraw.box(vc, pose.last(), x - h * 0.7f, y - h * 0.5f, z + h, x + h * 0.7f, y + h * 0.5f, z + h + 0.02f,
                FxDraw.rgba(0x8C9196, 1f), light, OverlayTexture.NO_OVERLAY);
        if (kinetic) { // the barrel stub
            FxDraw.box(vc, pose.last(), x - 0.012f, y - 0.012f, z + h, x + 0.012f, y + 0.012f, z + h + 0.09f,
                    FxDraw.rgba(0x23262B, 1f), light, OverlayTexture.NO_OVERLAY);
        } else {   // emissive dot: amber for flares, blue otherwise
            FxDraw.box(vc, pose.last(), x - 0.022f, y - 0.022f, z + h + 0.02f, x + 0.022f, y + 0.022f, z + h + 0.03f,
                    FxDraw.rgba(type == SuitParts.Type.FLARE ? 0xFFB060 : 0xA8ECFF, 1f),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    // ---- beacons + console ----

    /** Beacon lamps: a running chase while chase is set, else a steady level. */
    private static void lamps(List<Glow> out, int rgb, float level, float now, boolean chase) {
        float[][] posts = GantryModel.BEACONS;
        for (int i = 0; i < posts.length; i++) {
            // Each lamp is a quarter cycle behind the previous one, and one chase cycle takes
            // about 11 ticks.
            float a = chase
                    ? 0.35f + 0.65f * bump((now * 0.09f + i * 0.25f) % 1f, 0f, 0.6f)
                    : level;
            glow(out, posts[i][0], posts[i][1], posts[i][2], 0.048f, rgb, a);
        }
    }

    /** Operator console: lit cells = mounted parts, plus a progress bar in the
     *  lamp colour. */
    private static void console(List<Glow> out, int on, int total, int rgb, boolean ready) {
        float[] s = GantryModel.SCREEN_FACE;
        // With no parts there is nothing to divide by, so nothing is drawn.
        if (total <= 0) return;
        // The screen width is split into one cell per part, and glows sit just in front of the
        // screen face to avoid z-fighting. The progress bar spans on/total of the width.
        float w = (s[2] - s[0]) / total, z = s[4] + 0.004f;
        for (int i = 0; i < total; i++) {
            float x = s[0] + i * w;
            out.add(new Glow(x + w * 0.12f, s[1] + (s[3] - s[1]) * 0.45f, z,
                    x + w * 0.88f, s[3], z + 0.002f,
                    i < on ? (ready ? GREEN : CYAN) : 0x1C3448, i < on ? 0.95f : 0.6f));
        }
        out.add(new Glow(s[0], s[1], z, s[0] + (s[2] - s[0]) * on / total, s[1] + (s[3] - s[1]) * 0.30f,
                z + 0.002f, rgb, 0.9f));
    }

    // ---- the bay: a racked suit with its damage ----

    static void bay(SuitAssemblyGantryBlockEntity be, float partial,
                    PoseStack pose, MultiBufferSource buffers, int light) {
        var view = be.bayView();
        float now = time(be, partial);
        var glows = new ArrayList<Glow>();

        // empty bay: amber pulse while the rack still holds damaged parts
        if (view == null) {
            if (be.rackDamaged() > 0) {
                lamps(glows, AMBER, 0.4f + 0.3f * Mth.sin(now * 0.12f), now, false);
                flush(pose, buffers, glows);
            }
            return;
        }
        boolean worst = false;
        // Any part at 100 or more damage turns the lamps red and makes them pulse faster.
        for (int d : view.damage()) worst |= d >= 100;
        lamps(glows, worst ? RED : AMBER, 0.5f + 0.5f * Mth.sin(now * (worst ? 0.35f : 0.16f)), now, false);

        // a player standing in the bay: only the lamps are drawn
        if (be.getLevel() != null) {
            var c = GantryDesign.point(
                    be.getBlockPos(), be.facing(), 0, DECK, 0);
            boolean near = false;
            // One non-spectator player inside the box around the deck centre is enough to hide the
            // suit.
            for (var p : be.getLevel().players())
                if (!p.isSpectator() && Math.abs(p.getX() - c.x) < 1.35
                        && Math.abs(p.getZ() - c.z) < 1.35 && Math.abs(p.getY() - c.y) < 1.5)
                    near = true;
            if (near) { flush(pose, buffers, glows); return; }
        }

        var look = FabLooks.look(view.design());
        var stance = SuitUpPose.finished();
        frame(pose, buffers, light, stance);
        // worst damage per region, with warning glows (and sparks) per damaged part
        var scorch = new int[16];
        for (int i = 0; i < view.parts().length; i++) {
            int v = view.parts()[i];
            if (v < 0) continue;
            // Each part value packs its type index above the low 3 bits and its slot number in
            // them. floorMod keeps an out-of-range index inside the type list.
            var t = SuitParts.Type.values()[Math.floorMod(v >> 3, SuitParts.Type.values().length)];
            int d = view.damage()[i];
            // Regions index a 16-slot array. Damage is tracked per region as the maximum over its
            // parts.
            scorch[t.region] = Math.max(scorch[t.region], d);
            if (d <= 0) continue;
            float[] a = GantryApi.anchorLocal(t.region, v & 7);
            // warning glows sit outside the armour so they read in the dark
            boolean dead = d >= 100;
            float blink = dead ? (Mth.sin(now * 0.5f) > 0 ? 1f : 0.25f)
                    : 0.55f + 0.45f * Mth.sin(now * 0.2f + i);
            // Centred parts get no sideways push. Side parts move 0.14 outward and all glows move
            // 0.16 forward.
            double ox = a[0] < -0.01f ? -0.14 : a[0] > 0.01f ? 0.14 : 0; // push outward on the part's side
            glow(glows, a[0] + ox, a[1], a[2] + 0.16, dead ? 0.030f : 0.018f + 0.012f * d / 100f,
                    dead ? RED : AMBER, blink);
            // Sparks only above 60 damage. Through tick() and the random roll, that is about one
            // in 14 ticks when destroyed and one in 40 otherwise.
            if ((dead || d > 60) && !LowPerf.on()) spark(be, a, i, dead);
        }
        // every sub-piece takes the scorch tint of its region's worst damage
        for (var s : FabGantryRender.Sub.values()) {
            int d = 0;
            // A piece listed under no region 1..6 keeps d = 0 and is drawn without a tint.
            for (int r = 1; r <= 6; r++)
                for (var x : subs(r))
                    if (x == s) d = scorch[r];
            FabGantryRender.still(pose, buffers, light, look, s, stance, d <= 0 ? 0 : scorch(d, now));
        }
        // the chest core stays lit unless the chest region is destroyed
        FabGantryRender.core(pose, buffers, light, look, now, scorch[3] < 100);
        flush(pose, buffers, glows);
    }

    /** Damage tint (opaque ARGB): darker and warmer with damage, with a faint
     *  pulse once destroyed. */
    private static int scorch(int d, float now) {
        float k = clamp01(d / 100f);
        float pulse = d >= 100 ? 0.04f * Mth.sin(now * 0.4f) : 0f;
        // Example: d = 50 gives k 0.5 and a tint of about r 184, g 168, b 163. Blue drops fastest,
        // so damage reads as warm and dark.
        float r = 1f - k * 0.55f + pulse, g = 1f - k * 0.68f, b = 1f - k * 0.72f;
        return (0xFF << 24) | ((int) (clamp01(r) * 255) << 16)
                | ((int) (clamp01(g) * 255) << 8) | (int) (clamp01(b) * 255);
    }

    // bounded particle state + client-state eviction

    /** Last game tick each rig/channel spawned particles, so effects run once per tick. */
    private static final Map<BlockPos, Long> FX_TICK = new HashMap<>();

    /**
     * Returns true only on the first call per game tick for this rig and channel, and never while
     * paused. Render frames run faster than ticks, so this keeps particle spawning at one burst
     * per tick.
     */
    private static boolean tick(SuitAssemblyGantryBlockEntity be, int channel) {
        if (be.getLevel() == null) return false;
        // The map is simply emptied past 256 rigs. That costs at most one duplicate burst per rig
        // on the next frame.
        if (FX_TICK.size() > 256) FX_TICK.clear();
        // Each channel gets its own key by shifting the rig position 4096 blocks up. Channel 1 is
        // jet dust and channels 2 and above are one per damaged bay part.
        var key = be.getBlockPos().offset(0, channel * 0x1000, 0);
        long now = be.getLevel().getGameTime();
        var last = FX_TICK.put(key, now);
        return (last == null || last != now) && !Minecraft.getInstance().isPaused();
    }

    private static void jetDust(SuitAssemblyGantryBlockEntity be, float lift) {
        if (!tick(be, 1) || be.getLevel() == null) return;
        var r = ThreadLocalRandom.current();
        for (int sd = -1; sd <= 1; sd += 2) {
            var at = GantryDesign.point(
                    be.getBlockPos(), be.facing(), sd * 0.12, DECK + lift * 0.4, 0.02);
            be.getLevel().addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z,
                    (r.nextDouble() - 0.5) * 0.12, -0.02, (r.nextDouble() - 0.5) * 0.12);
        }
    }

    private static void spark(SuitAssemblyGantryBlockEntity be, float[] a, int part, boolean dead) {
        if (be.getLevel() == null || !tick(be, 2 + part)) return;
        var r = ThreadLocalRandom.current();
        if (r.nextInt(dead ? 14 : 40) != 0) return;
        var at = GantryDesign.point(
                be.getBlockPos(), be.facing(), a[0], a[1], a[2] + 0.08);
        be.getLevel().addParticle(dead ? ParticleTypes.SMOKE : ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, (r.nextDouble() - 0.5) * 0.04, 0.03, (r.nextDouble() - 0.5) * 0.04);
    }

    // ---- rig audio: cue sheet replayed by the folded game clock ----

    private static final Map<BlockPos, Float> HEARD = new HashMap<>();

    /** One scheduled clip: folded tick, sound, volume, pitch, rig-local pos. */
    private record Cue(float tick, Supplier<SoundEvent> sound,
                       float volume, float pitch, double x, double y, double z) {}

    private static void cue(List<Cue> out, float tick, Supplier<SoundEvent> s,
                            float v, float p, Vec3 at) {
        out.add(new Cue(tick, s, v, p, at.x, at.y, at.z));
    }

    /** Builds the cue sheet and plays the cues that fall in (last heard, now].
     *  Nothing plays on the first frame seen, after a rewind or after a gap of
     *  more than 10 ticks. */
    private static void cues(SuitAssemblyGantryBlockEntity be, FabBuild build, float now) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        var key = be.getBlockPos().immutable();
        if (HEARD.size() > 256) HEARD.clear();
        Float seen = HEARD.put(key, now);
        // Plays nothing on the first frame a rig is seen, when the folded clock did not advance
        // (including the wrap at 4096), or after a gap of more than 10 ticks. This stops a backlog
        // of cues from firing at once when a rig comes back into view.
        if (seen == null || now <= seen || now - seen > 10) return;

        Supplier<SoundEvent> whir = ModSounds.SUIT_SERVO_WHIR::get;
        Supplier<SoundEvent> clack = ModSounds.SUIT_PLATE_CLACK::get;
        Supplier<SoundEvent> drill = ModSounds.SUIT_DRILL::get;
        Supplier<SoundEvent> lock = ModSounds.SUIT_BOOT_LOCK::get;
        Supplier<SoundEvent> hiss = ModSounds.SUIT_HYDRAULIC_HISS::get;

        var cues = new ArrayList<Cue>();
        var slots = build.partList();
        Vec3 mid = new Vec3(0, 1.375, 0); // middle of the suit

        for (int i = 0; i < slots.size(); i++) {
            if (!build.partMounted(i) || build.partAt[i] <= 0) continue;
            float t0 = at(be, build.partAt[i]), d = build.mountTicks(i);
            // Skips parts whose whole cue span, from 2 ticks before to 4 ticks after the mount,
            // lies outside the window being heard.
            if (now < t0 - 2 || seen > t0 + d + 4) continue; // outside the heard window

            if (i == 0) { // the frame mount
                cue(cues, t0 + 1, hiss, 0.8f, 0.85f, hatch(2));           // back hatch opens
                cue(cues, t0 + 2, whir, 0.8f, 0.75f, new Vec3(0, 1.6, -1.2));
                cue(cues, t0 + d * 0.30f, whir, 0.6f, 0.95f, new Vec3(0, 2.0, -0.6)); // over the rig
                cue(cues, t0 + d * 0.59f, lock, 1.0f, 0.9f, new Vec3(0, DECK, 0));  // feet lock
                cue(cues, t0 + d * 0.66f, whir, 0.8f, 1.15f, mid);
                cue(cues, t0 + d * 0.80f, hiss, 0.5f, 1.2f, mid);
                cue(cues, t0 + d * 0.94f, clack, 0.9f, 0.85f, mid);
                continue;
            }

            int n = 0;
            for (var j : jobs(slots.get(i), d)) {
                Vec3 home = j.fit().home();
                float w = j.end() - j.start();
                // Pitch cycles through 0.92, 0.97, 1.02 and 1.07 per piece, so neighbouring clacks
                // differ.
                float p = 0.92f + (n++ % 4) * 0.05f; // vary the pitch per piece
                if (j.fit().arm() >= 0) {
                    cue(cues, t0 + j.start() + 1, hiss, 0.45f, 1.1f * p, hatch(j.fit().arm()));
                    cue(cues, t0 + j.start() + w * 0.20f, whir, 0.55f, p,
                            hatch(j.fit().arm()).add(0, 1, 0));
                } else {                                                  // no arm: one hiss at home
                    cue(cues, t0 + j.start() + 1, hiss, 0.5f, 1.2f * p, home);
                }
                // seating clack: louder and lower for plates
                boolean plate = slots.get(i).type().plate;
                // Armless pieces seat earlier within their job, at 86% of it, matching their
                // shorter push.
                cue(cues, t0 + j.start() + w * (j.fit().arm() < 0 ? 0.86f : 0.92f),
                        clack, plate ? 0.9f : 0.6f, plate ? p : 1.4f * p, home);
            }
            if (slots.get(i).type().plate)
                cue(cues, t0 + d * 0.88f, drill, 0.6f, 1.1f, mid);
        }

        if (build.exoTestAt > 0) { // exo test: a whir per joint as its test starts
            float t0 = at(be, build.exoTestAt);
            for (var j : JOINTS)
                cue(cues, t0 + j[3] + 1, whir, 0.45f, 1.1f + j[1] * 0.12f, // higher joint = higher pitch
                        new Vec3(j[0], DECK + j[1], j[2]));
            cue(cues, t0 + 90, hiss, 0.5f, 0.9f, mid);
            cue(cues, t0 + 110 - 6, clack, 0.6f, 1.5f, mid);
            cue(cues, t0 + 110 - 4, ModSounds.SUIT_HUD_BOOT::get, 0.5f, 1.25f, mid);
        }

        // A build with calAt == 0 was calibrated unseen and gets no calibration or stow cues.
        if (build.calAt > 0) { // calibration: boot, scans, then the hover
            float t0 = at(be, build.calAt);
            cue(cues, t0 + 2, ModSounds.SUIT_HUD_BOOT::get, 0.9f, 1.0f, mid);
            cue(cues, t0 + 36, whir, 0.7f, 0.9f, mid);
            cue(cues, t0 + 64, whir, 0.6f, 1.1f, mid.add(-0.3, 0.2, 0));
            cue(cues, t0 + 76, whir, 0.6f, 1.16f, mid.add(0.3, 0.2, 0));
            cue(cues, t0 + 92, whir, 0.4f, 1.4f, mid.add(0, 0.6, 0));
            cue(cues, t0 + HOVER_UP - 6, ModSounds.SUIT_FLIGHT_ENABLE::get, 0.9f, 1.0f, mid);
            cue(cues, t0 + HOVER_UP, ModSounds.SUIT_THRUSTER_WHINE::get, 0.7f, 1.0f, mid);
            cue(cues, t0 + HOVER_HOLD + 14, ModSounds.SUIT_THRUSTER_WHINE::get, 0.5f, 1.08f, mid);
            cue(cues, t0 + HOVER_LAND, ModSounds.SUIT_LANDING::get, 0.7f, 1.1f, new Vec3(0, DECK, 0));
            cue(cues, t0 + HOVER_LAND + 8, hiss, 0.6f, 1.0f, mid);   // jets powering down
            cue(cues, t0 + CAL - 4, clack, 0.7f, 1.3f, mid);
            // the stow scene: cues per sub-piece on the scene clock (380 down at 2 per tick)
            float s0 = t0 + CAL + 24;
            // The stow cues are built only while the window overlaps the scene, which lasts 190
            // ticks plus a small margin.
            if (now >= s0 - 2 && seen <= s0 + 190 + 4) {
                var lit = new HashSet<Integer>(); // coincident timings sound once
                for (var s : FabGantryRender.Sub.values()) {
                    // Sub-pieces with a carrier are skipped. Pieces that share the same lock and
                    // dip times add just one set of cues, so stacked identical clips do not sound
                    // at once.
                    if (s.carrier() != null || !lit.add(s.lock * 1000 + s.dip)) continue;
                    float sp = 2f;
                    Vec3 at = s.arm >= 0 ? hatch(s.arm) : new Vec3(0, DECK, 0);
                    // Scene times count down from 380 at 2 per tick, so scene time s falls at (380
                    // - s) / 2 ticks into the stow. Example: lock 300 plays 40 ticks after s0.
                    cue(cues, s0 + (380 - s.lock) / sp, clack, 0.55f, 1.2f, mid);
                    cue(cues, s0 + (380 - s.start) / sp, whir, 0.45f, 1.05f, at.add(0, 1, 0));
                    cue(cues, s0 + (380 - s.dip) / sp, hiss, 0.4f, 1.15f, at);
                }
                cue(cues, s0 + 188, lock, 0.7f, 0.9f, new Vec3(0, DECK, 0));
            }
        }

        // The window is half-open, (seen, now]. A cue exactly on a frame boundary plays once, on
        // the frame that reaches it.
        for (var c : cues) // only the cues crossed since the last call
            if (c.tick() > seen && c.tick() <= now) {
                var at = GantryDesign.point(
                        key, be.facing(), c.x(), c.y(), c.z());
                mc.level.playLocalSound(at.x, at.y, at.z, c.sound().get(),
                        SoundSource.BLOCKS, c.volume(), c.pitch(), false);
            }
    }

    /** Drops all per-rig client state. */
    static void clear() { FX_TICK.clear(); HEARD.clear(); }
}
