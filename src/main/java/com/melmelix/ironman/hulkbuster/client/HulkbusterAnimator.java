package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.anim.HbPose;
import com.melmelix.ironman.hulkbuster.anim.HbPoses;
import com.melmelix.ironman.hulkbuster.anim.HbRig;

import java.util.Arrays;

/**
 * Client-only Hulkbuster animator. Blends procedural layers (idle breathing and twitches,
 * turn-in-place steps, walk/run/sprint stride, stop lurch, airborne, landing, crouch and
 * flight) with per-{@link HulkbusterAction} poses, and exposes the resulting bone pose,
 * low-passed root offsets, thruster intensities and glow levels.
 *
 * <p>Layer stack:
 * <ol>
 *   <li>Procedural locomotion or flight, written into {@code loco}.</li>
 *   <li>Action pose written into {@code act}; upper-body actions keep the locomotion legs.</li>
 *   <li>A timed cross-fade from the snapshot taken when the action changed.</li>
 *   <li>A short settle wobble after stops and action ends.</li>
 * </ol>
 */
public final class HulkbusterAnimator {

    // bone indices within a pose; each bone holds FLOATS values (rx, ry, rz, x, y, z)
    public static final int HEAD = 0, TORSO = 1, R_ARM = 2, R_FORE = 3, L_ARM = 4,
            L_FORE = 5, R_LEG = 6, R_SHIN = 7, L_LEG = 8, L_SHIN = 9, BONES = 10, FLOATS = 6;

    /** Walk / run / sprint stride lengths. */
    public static final float WALK_STRIDE = 3.6f, RUN_STRIDE = 5.6f, SPRINT_STRIDE = 7.4f;
    /** Speed band over which the run weight blends in. */
    public static final float RUN_LO = 0.13f, RUN_HI = 0.21f;
    /** Minimum speed for the sprint blend. */
    public static final float SPRINT_LO = 0.16f;

    public static final float FADE_IN = 0.3f;
    public static final float FADE_OUT = 0.4f;
    public static final float FADE_FIRST = 0.5f;

    /** Locomotion blend rates in and out. */
    public static final float MOVE_RATE = 6.0f, MOVE_RATE_OUT = 4.5f;

    /** Low-pass rate of the root offsets. */
    public static final float ROOT_RATE = 22.0f;

    public static final float STOP_STEP_RATE = 9.0f;

    /** Standing hunch of the torso and knees. */
    public static final float HUNCH_TORSO = 0.09f, HUNCH_KNEE = 0.12f;

    /** Flight blend rate and take-off duration in seconds. */
    public static final float FLY_RATE = 5.0f;
    public static final float TAKEOFF_S = 0.45f;

    /** Body-yaw smoothing rate and degrees of turn per in-place step cycle. */
    public static final float YAW_RATE = 7.0f, TURN_STEP_DEG = 70f;

    /** Walk-cycle plant points (fraction of the cycle): right foot at 0.78, left at 0.28. */
    public static final float PLANT_R = 0.78f, PLANT_L = 0.28f;

    private static final float PI = (float) Math.PI;
    private static final float TAU = (float) (Math.PI * 2.0);

    // ---------------------------------------------------------------- inputs

    /** Everything the animator needs to know about the entity this frame. */
    public static final class Input {
        public float ageTicks;
        public float limbPos, speed;
        public boolean onGround = true, sprinting, crouching;
        public float vy;
        public float attack;
        public int hurtTime;
        /** Head look (degrees, relative to body). */
        public float headYaw, headPitch;
        /** Target body yaw in degrees; the rendered body yaw smooths toward it. */
        public float bodyYaw;
        /** Active {@link HulkbusterAction} id. */
        public int action;
        /** Ticks into the active action — a jump backwards means the action restarted. */
        public float actionTicks;
        /** Expression strength multiplier. */
        public float strength = 1f;
        public boolean flying;
        /** Forward / sideways velocity, driving the flight lean and bank. */
        public float velFwd, velSide;
        /** Flight boost active. */
        public boolean boost;
    }

    // ---------------------------------------------------------------- state

    private final float[] pose = new float[BONES * FLOATS];   // blended pose
    private final float[] loco = new float[BONES * FLOATS];   // procedural locomotion
    private final float[] act = new float[BONES * FLOATS];    // action pose
    private final float[] snap = new float[BONES * FLOATS];   // snapshot at the moment the action changed
    private final float[] out = new float[BONES * FLOATS];    // output copy
    // Body translation (x,y,z), roll (rz) and pitch (rx), low-passed toward the blended targets.
    public float rootX, rootY, rootZ, rootRz;
    private float rootYs;
    public float rootRx;
    public float thrustBoots, thrustPalms, thrustBack;  // thruster intensities
    // Smoothed body yaw in degrees; NaN until the first update, then set straight to the target.
    public float bodyYaw = Float.NaN;
    private float snapX, snapY, snapZ, snapRz;
    private float locoX, locoY, locoZ, locoRz;
    private float actX, actY, actZ, actRz;
    /** Blended root targets, low-passed into the root fields each frame. */
    private float rawX, rawY, rawZ, rawRz;
    private float speedS, lookYaw, lookPitch, turnPhase, turnW;
    private float fade = FADE_FIRST;
    private float lastAge = Float.NaN;
    private float moveW, runW;              // eased locomotion weights
    private float airW, airTime;            // smoothed airborne blend + airborne duration
    private float landT = 9f, landK, lastVy; // landing clock, landing strength, last vertical speed
    private float settleT = 9f;             // settle wobble clock
    private float phase, lastLimb = Float.NaN;
    private float sprintW;
    private float flyW, leanS, bankS, climbS; // flight blend + smoothed lean, bank and climb
    private float takeoffT = 9f;            // time since flight began
    private float stopT = 9f;               // time since walking stopped
    private float lurch, lastSpeedS;        // deceleration lurch + previous smoothed speed
    private float rawRx, actRx, locoRx, snapRx; // body pitch per layer
    private boolean wasMoving, wasFlying;    // edge detectors for stop / takeoff
    private boolean flightLanding;          // flight ended in the air; next ground contact lands hard
    private float stepTogether;             // remaining phase distance to the nearest plant while coasting
    private float lastPhase, twitch;        // footfall detection + idle twitch amplitude
    private float twitchT = 9f, nextTwitch = 3.0f;
    private boolean wasGround = true;
    private int lastAction = -1;
    private boolean playing;                // an action owned the pose last frame
    private float fadeT = 9f, lastActionTicks;

    private int footfalls, landings;
    private float landStrength;

    /** Linear congruential generator state for the idle twitches. */
    private long rng = 25214903917L;

    private final HbPose hb = new HbPose();
    private final HbPoses.In hbIn = new HbPoses.In();
    private float reactorRaw, armsRaw;
    public float reactorGlow, armGlow;             // glow levels, rising fast and fading slowly
    public float boostW;
    private float turnBank;

    public float[] pose() { return out; }

    public int consumeFootfalls() { int n = footfalls; footfalls = 0; return n; }
    public int consumeLandings()  { int n = landings;  landings = 0; return n; }
    public float landingStrength() { return landStrength; }

    /** Run plus sprint weight. */
    public float footStrength() { return runW + sprintW; }

    /** Overall locomotion blend (walk/run/sprint). */
    public float moveWeight() { return moveW; }
    public float sprintWeight() { return sprintW; }

    /** Flight blend weight (0 on the ground, 1 flying). */
    public float flyWeight() { return flyW; }

    // ------------------------------------------------------------- helpers

    private float rand() {
        rng = rng * 25214903917L + 11L & 0xffffffffffffL;
        return (float) (rng >>> 24) / (float) (1L << 24);
    }

    private static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }
    private static float smooth(float u) { u = clamp(u, 0f, 1f); return u * u * (3f - 2f * u); }

    /** Keyframe value with smoothstepped segments. */
    private static float kf(float u, float[] t, float[] v) {
        if (u <= t[0]) return v[0];
        for (int i = 1; i < t.length; i++) {
            if (u <= t[i]) {
                float k = (u - t[i - 1]) / (t[i] - t[i - 1]);
                return v[i - 1] + (v[i] - v[i - 1]) * smooth(k);
            }
        }
        return v[v.length - 1];
    }

    /** Gaussian pulse for footfall taps. */
    private static float gauss(float x, float w) { return (float) Math.exp(-(x * x) / (w * w)); }

    /** Wrap a degree difference into [-180,180). */
    private static float wrapDeg(float d) {
        d %= 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** Wrap a phase difference onto (-0.5,0.5] — its signed shortest distance to the plant. */
    private static float wrap(float d) { d -= (float) Math.floor(d); return d > 0.5f ? d - 1f : d; }

    /** Phase distance in [0,1) going forward from {@code from} to {@code plant}. */
    private static float ahead(float from, float plant) { float d = plant - from; d -= (float) Math.floor(d); return d; }

    private static void rot(float[] p, int bone, float rx, float ry, float rz) {
        p[bone * 6] += rx; p[bone * 6 + 1] += ry; p[bone * 6 + 2] += rz;
    }

    private static void pos(float[] p, int bone, float x, float y, float z) {
        p[bone * 6 + 3] += x; p[bone * 6 + 4] += y; p[bone * 6 + 5] += z;
    }

    /** Componentwise lerp into {@code out}. */
    private static void lerpInto(float[] out, float[] a, float[] b, float k) {
        for (int i = 0; i < out.length; i++) out[i] = a[i] + (b[i] - a[i]) * k;
    }

    /** Frame-rate-independent smooth approach (rate in 1/s). Returns v
     * moved toward target by factor (1-e^(-rate*dt)). */
    private static float approach(float v, float target, float dt, float rate) {
        float k = 1f - (float) Math.exp(-rate * dt);
        return v + (target - v) * k;
    }

    /** One frame of animation. */
    public void update(Input in) {
        // The first frame has no previous age, so it assumes one tick (0.05 s); later steps are
        // clamped to 0.25 s so a stall or a backwards age never produces a negative or huge step.
        float dt = Float.isNaN(lastAge) ? 0.05f : clamp((in.ageTicks - lastAge) / 20f, 0f, 0.25f);
        lastAge = in.ageTicks;
        // Entity time in seconds, at 20 ticks per second; drives breathing, bobbing, hums and
        // tremors.
        float t = in.ageTicks / 20f;

        // Reset the procedural layer each frame (act + snap persist for cross-fades).
        Arrays.fill(loco, 0f);
        // Only the procedural layer and its root offsets are cleared here; act, snap and pose
        // carry over between frames so the cross-fade has a source.
        locoRz = 0f; locoZ = 0f; locoY = 0f; locoX = 0f;

        HulkbusterAction action = HulkbusterAction.of(in.action);
        // Parked and offline suppress flight, locomotion, turn steps, crouch and the hunch, so the
        // action pose alone shapes the body.
        boolean parked = action == HulkbusterAction.PARKED || action == HulkbusterAction.OFFLINE;

        // Body-yaw smoothing toward the target yaw, with the remaining swing capped at 45°.
        if (Float.isNaN(bodyYaw)) bodyYaw = in.bodyYaw;
        float dYaw = wrapDeg(in.bodyYaw - bodyYaw);
        float yawBefore = bodyYaw;
        // Frame-rate independent approach; at YAW_RATE 7 and dt 0.05 about 30% of the remaining
        // swing is covered per frame.
        bodyYaw += dYaw * (1f - (float) Math.exp(-YAW_RATE * dt));
        dYaw = wrapDeg(in.bodyYaw - bodyYaw);
        // If the target is still more than 45° away after smoothing, the excess is taken at once;
        // a 120° snap leaves the body trailing by exactly 45°.
        if (Math.abs(dYaw) > 45f) bodyYaw += dYaw - Math.signum(dYaw) * 45f;
        // Keeps the smoothed yaw in [-180,180) so later differences stay small.
        bodyYaw = wrapDeg(bodyYaw);
        // Degrees actually turned this frame, measured after the 45° cap; feeds the turn-in-place
        // trigger and phase.
        float turned = Math.abs(wrapDeg(bodyYaw - yawBefore));

        // Previous smoothed speed, kept before smoothing for the deceleration tests and the lurch.
        lastSpeedS = speedS;
        // Body speed smoothing.
        speedS = approach(speedS, in.speed, dt, 12f);
        boolean flying = in.flying && !parked;
        // The 0.012 threshold keeps tiny speed noise from counting as walking.
        boolean moving = speedS > 0.012f && in.onGround && !parked && !flying;

        // Falling edge of moving: starts the stop clock, and only a run-speed stop (runW above
        // 0.3) triggers the settle wobble.
        if (wasMoving && !moving) {
            stopT = 0f;
            if (runW > 0.3f) settleT = 0f;    // settle wobble after stopping from a run
        }
        wasMoving = moving;
        stopT += dt;

        // Locomotion weight: never drops while decelerating, and only fades out once the
        // coasting feet have come together.
        if (moving) {
            // Target ramps from 0 at speed 0.012 to 1 at 0.042; speed 0.027 gives 0.5.
            float target = clamp((speedS - 0.012f) / 0.03f, 0f, 1f);
            // While slowing down the target is held at the current weight, so the stride does not
            // fade out mid-step.
            if (speedS < lastSpeedS - 1e-4f) target = Math.max(target, moveW);
            moveW = approach(moveW, target, dt, MOVE_RATE);
        } else if (stepTogether < 0.06f) {
            moveW = approach(moveW, 0f, dt, MOVE_RATE_OUT);
        }

        float runTarget = clamp((speedS - RUN_LO) / (RUN_HI - RUN_LO), 0f, 1f);
        // When not moving the target is runW itself, freezing the run weight so stride length and
        // gait shape stay stable while coasting.
        runW = approach(runW, moving ? runTarget : runW, dt, 6f);
        // sprint rides on top of run, gated on the sprint flag
        sprintW = approach(sprintW, moving
                ? (in.sprinting && speedS > SPRINT_LO ? 1f : 0f) : sprintW, dt, 5f);

        // Lurch from speed changes while grounded.
        float accel = dt > 1e-4f ? (speedS - lastSpeedS) / dt : 0f;
        // Negative acceleration gives a forward lurch; the clamp allows more forward tip (0.35)
        // than backward (-0.25). With accel -0.05 per s the target is 0.2.
        lurch = approach(lurch, in.onGround && !flying ? clamp(-accel * 4f, -0.25f, 0.35f) : 0f, dt, 9f);

        // Turn-in-place steps: standing still on the ground, a while after stopping.
        boolean turning = !moving && in.onGround && !parked && !flying && moveW < 0.05f
                && stopT > 0.35f && turned > 15f * dt;
        turnW = approach(turnW, turning ? 1f : 0f, dt, 8f);
        // One full step cycle per TURN_STEP_DEG (70°) of body turn; a 35° turn advances half a
        // cycle.
        if (turning) turnPhase += turned / TURN_STEP_DEG;

        // airborne clock — counts up only while off the ground
        if (in.onGround) airTime = 0f; else airTime += dt;
        // airborne blend only once clearly airborne (not a stair step)
        airW = approach(airW, !in.onGround && airTime > 0.12f && !parked && !flying ? 1f : 0f, dt, 10f);

        // flight edges: take-off clock, and a forced landing impact when flight ends
        if (flying && !wasFlying) takeoffT = 0f;
        // Leaving flight forces a landing impact of at least 0.6 and makes the next ground contact
        // count as falling at -0.6 or faster, so it always passes the landing test.
        if (!flying && wasFlying) { landK = Math.max(landK, 0.6f); lastVy = Math.min(lastVy, -0.6f); flightLanding = true; }
        wasFlying = flying;
        takeoffT += dt;
        flyW = approach(flyW, flying ? 1f : 0f, dt, FLY_RATE);

        // Smoothed flight targets: forward lean, sideways bank, boost and climb.
        leanS = approach(leanS, flying ? clamp(in.velFwd / 1.0f, -1f, 1f) : 0f, dt, 6f);
        // Sideways velocity of 0.8 or more gives full bank; forward lean saturates at 1.0.
        bankS = approach(bankS, flying ? clamp(in.velSide / 0.8f, -1f, 1f) : 0f, dt, 6f);
        // Boost ramps in at rate 4 and out more slowly at 2.5.
        boostW = approach(boostW, flying && in.boost ? 1f : 0f, dt, in.boost ? 4f : 2.5f);
        // Turn bank from the smoothed body yaw rate.
        float yawRate = dt > 1e-4f ? wrapDeg(bodyYaw - yawBefore) / dt : 0f;
        // A 110°/s yaw rate gives full turn bank; the sign is flipped so the body rolls into the
        // turn.
        turnBank = approach(turnBank, flying ? clamp(-yawRate / 110f, -1f, 1f) : 0f, dt, 4.5f);
        climbS = approach(climbS, flying ? clamp(in.vy / 0.6f, -1f, 1f) : 0f, dt, 6f);
        // landing: the airborne→grounded edge while falling starts the landing impact.
        if (in.onGround && !wasGround && lastVy < -0.25f) {
            landT = 0f;
            // Impact strength maps falling speed 0.2..1.6 onto 0..1, floored at 0.25; a fall at
            // -0.9 gives 0.5. Max keeps a stronger forced flight landing.
            landK = Math.max(landK, clamp((-lastVy - 0.2f) / 1.4f, 0.25f, 1f));
            landStrength = landK;
            landings++;
        } else if (in.onGround && landT > 1f) {
            landK = 0f;
        }
        wasGround = in.onGround;
        if (in.onGround || flying) flightLanding = false;
        lastVy = flightLanding ? Math.min(in.vy, -0.6f) : in.vy;
        landT += dt;
        settleT += dt;

        // idle weight: fades out as locomotion or the airborne pose comes in
        float still = (1f - moveW) * (1f - airW);

        // standing hunch, off while airborne, flying or parked
        float hunch = (1f - airW) * (1f - flyW) * (parked ? 0f : 1f);
        rot(loco, TORSO, HUNCH_TORSO * hunch, 0f, 0f);
        rot(loco, HEAD, -0.6f * HUNCH_TORSO * hunch, 0f, 0f);
        rot(loco, R_LEG, -0.06f * hunch, 0f, 0f);
        rot(loco, L_LEG, -0.06f * hunch, 0f, 0f);
        rot(loco, R_SHIN, HUNCH_KNEE * hunch, 0f, 0f);
        rot(loco, L_SHIN, HUNCH_KNEE * hunch, 0f, 0f);
        rot(loco, R_ARM, 0.3f * HUNCH_TORSO * hunch, 0f, 0f);
        rot(loco, L_ARM, 0.3f * HUNCH_TORSO * hunch, 0f, 0f);
        // Hunch drops the root a little and pulls it back; these offsets fade with airborne,
        // flight and parked.
        locoY += 0.8f * hunch;
        locoZ += -0.6f * hunch;

        // idle breathing plus slow head and arm drift
        float breath = (float) Math.sin(t * TAU / 3.6f) * still;
        rot(loco, TORSO, 0.012f * breath, 0f, 0f);
        pos(loco, TORSO, 0f, -0.35f * breath, 0f);
        rot(loco, HEAD, -0.012f * breath + 0.02f * still * (float) Math.sin(t * TAU / 9.7f),
                0.05f * still * (float) Math.sin(t * TAU / 11.3f), 0f);
        rot(loco, R_ARM, 0f, 0f, 0.02f * breath + 0.012f * still * (float) Math.sin(t * TAU / 5.1f));
        rot(loco, L_ARM, 0f, 0f, -0.02f * breath - 0.012f * still * (float) Math.sin(t * TAU / 5.1f + 1f));
        // randomly scheduled idle head twitch
        twitchT += dt;
        // The next twitch is scheduled 2.5 to 7.5 s later, with a yaw amplitude in ±0.15 rad.
        if (twitchT > nextTwitch) {
            twitchT = 0f; nextTwitch = 2.5f + rand() * 5f;
            twitch = (rand() - 0.5f) * 0.3f;
        }
        // Damped oscillation that is cut off after 0.6 s, when the exp(-6t) decay has fallen to
        // about 3%.
        float tw = twitch * (float) Math.exp(-twitchT * 6f)
                * (float) Math.cos(twitchT * 28f) * (twitchT < 0.6f ? 1f : 0f) * still;
        rot(loco, HEAD, 0f, tw, 0f);
        rot(loco, TORSO, 0f, tw * 0.2f, 0f);

        // ---- turn-in-place stepping
        if (turnW > 0.001f) {
            // Legs swing in opposition with the turn phase; each shin lifts on its own half of the
            // cycle.
            float sp = (float) Math.sin(turnPhase * TAU);
            float cp = (float) Math.cos(turnPhase * TAU);
            rot(loco, R_LEG, 0.18f * sp * turnW, 0f, 0f);
            rot(loco, L_LEG, -0.18f * sp * turnW, 0f, 0f);
            rot(loco, R_SHIN, 0.35f * Math.max(0f, -cp) * turnW, 0f, 0f);
            rot(loco, L_SHIN, 0.35f * Math.max(0f, cp) * turnW, 0f, 0f);
            rot(loco, R_ARM, 0f, 0f, 0.04f * turnW);
            rot(loco, L_ARM, 0f, 0f, -0.04f * turnW);
            locoY += 0.6f * Math.abs(sp) * turnW;
            locoX += -0.5f * cp * turnW;
        }

        // ---- locomotion stride cycle. Stride length grows with run and sprint weight.
        float stride = WALK_STRIDE + (RUN_STRIDE - WALK_STRIDE) * runW + (SPRINT_STRIDE - RUN_STRIDE) * sprintW;
        // First frame seeds the last limb position so the stride phase does not jump.
        if (Float.isNaN(lastLimb)) lastLimb = in.limbPos;
        float dl = in.limbPos - lastLimb;
        lastLimb = in.limbPos;
        // Jumps above 2 in limb position (teleports or a reset of the counter) are treated as no
        // movement.
        if (Math.abs(dl) > 2f) dl = 0f;   // ignore large jumps in limb position
        // One phase cycle per stride length; at walk stride 3.6, a limb advance of 0.9 moves a
        // quarter cycle.
        phase += dl / stride;

        // While coasting or stopping, step the phase toward the nearest plant point so
        // the feet come together instead of freezing mid-stride.
        boolean coasting = in.speed < 0.02f || in.speed < 0.5f * speedS;
        // When walking normally or with no locomotion weight, stepTogether is set high so the
        // fade-out gate in the weight step stays closed.
        if (moving && !coasting || moveW <= 1e-3f) {
            stepTogether = 1f;
        } else {
            // Distance forward to the nearer of the half-cycle points 0 and 0.5, where the legs
            // pass each other.
            float d = Math.min(ahead(phase, 0f), ahead(phase, 0.5f));
            float sign = 1f;
            // Beyond 0.36 ahead it is shorter to step backward: 0.4 ahead becomes 0.1 back.
            if (d > 0.36f) { d = 0.5f - d; sign = -1f; } // short way is backward
            float cadence = 0.75f + 0.5f * runW + 0.3f * sprintW;
            // exponential approach, capped at the gait cadence
            float step = Math.min(d * (1f - (float) Math.exp(-9f * dt)), cadence * dt);
            phase += sign * step;
            stepTogether = d - step;
        }
        // Keeps the phase in [0,1).
        phase -= (float) Math.floor(phase);

        // Footfall counter — count each plant point the phase crossed forward.
        if (moveW > 0.4f && in.onGround) {
            for (float plant : new float[] {PLANT_R, PLANT_L}) {
                // A plant is crossed when the signed distance goes from negative to non-negative;
                // the b-a limit rejects the wrap-around jump at ±0.5.
                float a = wrap(lastPhase - plant), b = wrap(phase - plant);
                if (a < 0 && b >= 0 && b - a < 0.4f) footfalls++;
            }
        }
        lastPhase = phase;

        if (moveW > 1e-3f) {
            // Built in a separate buffer so the whole gait can be scaled by moveW in one pass.
            float[] w = new float[BONES * FLOATS];
            float s = (float) Math.sin(phase * TAU);
            float c = (float) Math.cos(phase * TAU);
            // Sprint sink of the root is scaled by both weights so it fades with locomotion.
            float sp = sprintW * moveW;

            // Legs: swing amplitude, forward bias and knee lift grow with run and sprint.
            float legBias = 0.03f + 0.11f * runW + 0.13f * sprintW;
            float legAmp  = 0.50f + 0.40f * runW + 0.20f * sprintW;
            float armAmp  = 0.32f + 0.40f * runW + 0.35f * sprintW;
            float swingR = legBias + legAmp * s;
            float swingL = legBias - legAmp * s;
            rot(w, R_LEG, swingR, 0f, 0.04f);
            rot(w, L_LEG, swingL, 0f, -0.04f);
            float kneeLift = 0.55f + 0.50f * runW + 0.30f * sprintW;
            float kneeR = Math.max(0f, -c), kneeL = Math.max(0f, c);
            rot(w, R_SHIN, kneeLift * kneeR, 0f, 0f);
            rot(w, L_SHIN, kneeLift * kneeL, 0f, 0f);

            // Body bob with a gaussian impact at each plant point
            float pulse = gauss(wrap(phase - PLANT_R), 0.11f) + gauss(wrap(phase - PLANT_L), 0.11f);
            // Root rises at each plant, plus a running bounce at both leg extremes.
            float wy = (1.0f + 0.9f * runW + 0.8f * sprintW) * pulse + 0.4f * Math.abs(s) * runW;
            float wx = -(0.8f + 0.3f * runW) * c;

            // Torso leans into the gait; head counter-balances.
            float lean = 0.06f + 0.2f * runW + 0.22f * sprintW;
            rot(w, TORSO, lean, (0.10f + 0.08f * runW + 0.06f * sprintW) * s, 0.04f * c);
            rot(w, HEAD, -lean * 0.6f - 0.08f * sprintW, -(0.05f + 0.04f * runW) * s, -0.03f * c);
            // arms swing opposite the legs
            rot(w, R_ARM, -armAmp * s + 0.10f * runW - 0.25f * sprintW, 0f, 0.10f + 0.08f * pulse - 0.06f * sprintW);
            rot(w, L_ARM, armAmp * s + 0.10f * runW - 0.25f * sprintW, 0f, -0.10f - 0.08f * pulse + 0.06f * sprintW);
            // elbows bend harder the faster you go
            float elbowRun = 0.30f + 0.35f * runW + 0.60f * sprintW;
            rot(w, R_FORE, -elbowRun - 0.35f * Math.max(0f, -s), 0f, 0f);
            rot(w, L_FORE, -elbowRun - 0.35f * Math.max(0f, s), 0f, 0f);

            // Adds the gait on top of the hunch, idle and turn layers already in loco.
            for (int i = 0; i < loco.length; i++) loco[i] += w[i] * moveW;
            locoY += wy * moveW; locoX += wx * moveW;
            locoRz += (0.025f + 0.02f * sprintW) * c * moveW;
            locoZ += -1.5f * sp;
        }

        // ---- lurch: torso tips with speed changes.
        if (Math.abs(lurch) > 0.001f) {
            rot(loco, TORSO, 0.6f * lurch, 0f, 0f);
            rot(loco, HEAD, -0.35f * lurch, 0f, 0f);
            rot(loco, R_ARM, -0.5f * lurch, 0f, 0f);
            rot(loco, L_ARM, -0.5f * lurch, 0f, 0f);
            rot(loco, R_LEG, -0.12f * lurch, 0f, 0f); rot(loco, L_LEG, -0.12f * lurch, 0f, 0f);
            rot(loco, R_SHIN, 0.30f * Math.max(0f, lurch), 0f, 0f);
            rot(loco, L_SHIN, 0.30f * Math.max(0f, lurch), 0f, 0f);
            locoZ += -4.0f * lurch;
            locoY += 2.0f * Math.max(0f, lurch);
        }

        // ---- airborne pose, stronger with falling speed
        if (airW > 0.001f) {
            float[] w = new float[BONES * FLOATS];
            // Fall weight reaches 1 at vy of -1.2.
            float fall = clamp(-in.vy / 1.2f, 0f, 1f);
            rot(w, R_LEG, 0.30f + 0.20f * fall, 0f, 0.12f);
            rot(w, L_LEG, 0.20f + 0.20f * fall, 0f, -0.12f);
            rot(w, R_SHIN, 0.55f, 0f, 0f);
            rot(w, L_SHIN, 0.65f, 0f, 0f);
            rot(w, TORSO, -0.12f + 0.4f * fall, 0f, 0f);
            rot(w, HEAD, 0.05f - 0.25f * fall, 0f, 0f);
            rot(w, R_ARM, 0.60f - 0.3f * fall, 0f, 0.55f);
            rot(w, L_ARM, 0.60f - 0.3f * fall, 0f, -0.55f);
            rot(w, R_FORE, -0.5f, 0f, 0f); rot(w, L_FORE, -0.5f, 0f, 0f);
            for (int i = 0; i < loco.length; i++) loco[i] += w[i] * airW;
        }

        // ---- landing impact, scaled by landK and decaying with a small bounce.
        if (landT < 0.9f) {
            // The first factor decays the impact, the second ramps it in over the first few
            // hundredths of a second so it does not pop; the product peaks near 0.07 s.
            float k = landK * (float) Math.exp(-landT * 4.5f)
                    * (1f - (float) Math.exp(-landT * 40f));
            // Adds a ±25% ringing at 22 rad/s that decays faster than the impact.
            float bounce = 1f + 0.25f * (float) Math.cos(landT * 22f) * (float) Math.exp(-landT * 5f);
            k *= bounce;
            rot(loco, R_LEG, -0.45f * k, 0f, 0.10f * k);
            rot(loco, L_LEG, -0.45f * k, 0f, -0.10f * k);
            rot(loco, R_SHIN, 1.0f * k, 0f, 0f);
            rot(loco, L_SHIN, 1.0f * k, 0f, 0f);
            rot(loco, TORSO, 0.35f * k, 0f, 0f);
            rot(loco, HEAD, -0.2f * k, 0f, 0f);
            rot(loco, R_ARM, -0.7f * k, 0f, 0.45f * k);
            rot(loco, L_ARM, -0.7f * k, 0f, -0.45f * k);
            rot(loco, R_FORE, -0.4f * k, 0f, 0f); rot(loco, L_FORE, -0.4f * k, 0f, 0f);
            locoY += 7.0f * k;
        }

        // ---- crouch while grounded
        if (in.crouching && in.onGround && !parked) {
            rot(loco, R_LEG, -0.3f, 0f, 0.05f);
            rot(loco, L_LEG, -0.3f, 0f, -0.05f);
            rot(loco, R_SHIN, 0.7f, 0f, 0f);
            rot(loco, L_SHIN, 0.7f, 0f, 0f);
            rot(loco, TORSO, 0.25f, 0f, 0f);
            rot(loco, HEAD, -0.15f, 0f, 0f);
            locoY += 5.0f;
        }

        // Body pitch and thrusters are cleared each frame; flight or the action poses set them
        // again below.
        locoRx = 0f;
        thrustBack = 0f;
        thrustPalms = 0f;
        thrustBoots = 0f;

        // ---- flight pose: forward lean, bank, climb and boost shape the body; blended over
        // the ground pose by flyW.
        if (flyW > 0.001f) {
            float[] f = new float[BONES * FLOATS];
            float fwd = Math.max(0f, leanS);
            float back = Math.max(0f, -leanS);
            float bob = (float) Math.sin(t * TAU / 2.6f);
            // Turn bank is weighted 0.55 without boost and 1.5 with full boost.
            float bank = bankS + turnBank * (0.55f + 0.95f * boostW); // boost deepens the bank
            fwd = Math.min(1f, fwd + 0.25f * boostW);                 // boost leans further forward
            // body pitch from lean, climb and boost
            float rx = 0.85f * fwd - 0.22f * back + 0.12f * climbS * (1f - fwd) + 0.12f * boostW;
            // The hover bob fades out as the body leans forward.
            float fy = -1.2f - 0.9f * bob * (1f - fwd);
            float fz = -1.0f * fwd;
            // bank rolls the body
            float frz = -0.45f * bank * (1f + 0.45f * boostW);
            rot(f, TORSO, -0.10f + 0.12f * fwd, 0f, 0f);
            rot(f, HEAD, -0.7f * rx + 0.05f, 0f, -0.15f * bank);
            rot(f, R_LEG, 0.28f - 0.10f * fwd + 0.05f * bob, 0f, 0.12f - 0.08f * fwd);
            rot(f, L_LEG, 0.18f - 0.05f * fwd - 0.05f * bob, 0f, -0.12f + 0.08f * fwd);
            rot(f, R_SHIN, 0.55f - 0.35f * fwd, 0f, 0f);
            rot(f, L_SHIN, 0.65f - 0.40f * fwd, 0f, 0f);
            rot(f, R_ARM, -0.35f + 0.95f * fwd - 0.20f * back + 0.25f * boostW,
                    0f, 0.45f - 0.25f * fwd + 0.15f * bank - 0.18f * boostW);
            rot(f, L_ARM, -0.35f + 0.95f * fwd - 0.20f * back + 0.25f * boostW,
                    0f, -0.45f + 0.25f * fwd + 0.15f * bank + 0.18f * boostW);
            rot(f, R_FORE, -0.55f + 0.30f * fwd, 0f, 0f);
            rot(f, L_FORE, -0.55f + 0.30f * fwd, 0f, 0f);
            // one-shot take-off crouch and rise
            if (takeoffT < TAKEOFF_S) {
                float k = (float) Math.sin(PI * takeoffT / TAKEOFF_S);
                rot(f, R_LEG, -0.35f * k, 0f, 0.05f * k);
                rot(f, L_LEG, -0.35f * k, 0f, -0.05f * k);
                rot(f, R_SHIN, 0.8f * k, 0f, 0f);
                rot(f, L_SHIN, 0.8f * k, 0f, 0f);
                rot(f, TORSO, 0.25f * k, 0f, 0f);
                rot(f, R_ARM, 0.5f * k, 0f, 0f);
                rot(f, L_ARM, 0.5f * k, 0f, 0f);
                fy += 5.0f * k;
            }
            // blend the flight pose and root over the ground pose by flyW
            for (int i = 0; i < loco.length; i++) loco[i] += (f[i] - loco[i]) * flyW;
            // The flight root has no sideways offset, so X fades to zero.
            locoX += (0f - locoX) * flyW;
            locoY += (fy - locoY) * flyW;
            locoZ += (fz - locoZ) * flyW;
            locoRz += (frz - locoRz) * flyW;
            // Pitch is only produced by flight, so it is set rather than blended.
            locoRx = rx * flyW;
            // thruster intensities: boots grow with speed and climb, palms shrink with lean,
            // back grows with lean; boost strengthens boots and back.
            float speed = clamp((float) Math.sqrt(in.velFwd * in.velFwd + in.velSide * in.velSide) / 1.2f, 0f, 1f);
            thrustBoots = flyW * (0.55f + 0.45f * Math.max(speed, Math.max(0f, climbS)) + 0.8f * boostW);
            thrustPalms = flyW * (0.9f - 0.75f * fwd) * (1f - 0.6f * boostW);
            thrustBack = flyW * (0.25f + 0.75f * fwd + 0.9f * boostW);
        }

        // ---- attack swing, layered additively.
        if (in.attack > 0f && in.attack < 1f) {
            // a peaks at the middle of the swing; b uses sqrt so the arm reaches its peak earlier,
            // at attack 0.25.
            float a = (float) Math.sin(in.attack * PI);
            float b = (float) Math.sin(Math.sqrt(in.attack) * PI);
            rot(loco, R_ARM, -1.5f * b, -0.2f * a, 0.15f * a);
            rot(loco, R_FORE, 0.9f * a - 0.6f * b, 0f, 0f);
            rot(loco, TORSO, 0.05f * a, -0.3f * b, 0f);
            rot(loco, HEAD, 0f, 0.3f * b, 0f);
        }

        // hurt: torso and head pitch back, fading as hurtTime decays
        if (in.hurtTime > 0) {
            // hurtTime 10 is full strength; larger values overshoot linearly.
            float h = in.hurtTime / 10f;
            rot(loco, TORSO, -0.12f * h, 0f, 0f);
            rot(loco, HEAD, -0.2f * h, 0f, 0f);
        }

        // Follow the look direction with the head and a little torso.
        float wantYaw = clamp(wrapDeg(in.headYaw + in.bodyYaw - bodyYaw), -65f, 65f);
        lookYaw = approach(lookYaw, wantYaw, dt, 16f);
        lookPitch = approach(lookPitch, clamp(in.headPitch, -50f, 50f), dt, 16f);
        // Degrees to radians.
        float yaw = lookYaw * 0.017453292f, pitch = lookPitch * 0.017453292f;
        rot(loco, HEAD, pitch * 0.65f, yaw * 0.65f, 0f);
        rot(loco, TORSO, pitch * 0.12f, yaw * 0.22f, 0f);

        // ---- action layer, cross-faded from a snapshot of the pose at the last change.
        boolean has = action != HulkbusterAction.NONE;

        // Restart detection: action changed, or its tick counter went back by more than half a
        // tick.
        if (in.action != lastAction || (has && in.actionTicks < lastActionTicks - 0.5f)) {
            // Snapshot the blended pose and root of the previous frame, so the fade starts from
            // what was on screen.
            System.arraycopy(pose, 0, snap, 0, pose.length);
            snapX = rawX;
            snapY = rawY;
            snapZ = rawZ;
            snapRz = rawRz;
            snapRx = rawRx;
            fadeT = 0f;
            // The very first action uses FADE_FIRST; otherwise fade in by the new action or fade
            // out by the old one. Max guards the -1 initial id.
            fade = lastAction < 0 ? FADE_FIRST
                    : (has ? HbPoses.fadeIn(in.action, FADE_IN) : HbPoses.fadeOut(Math.max(0, lastAction), FADE_OUT));
            // Ending an action that owned the pose starts the settle wobble.
            if (playing && !has) settleT = 0f;
            lastAction = in.action;
            playing = has;
        }
        lastActionTicks = in.actionTicks;
        fadeT += dt;

        float u = in.actionTicks / 20f;
        // Looping actions run while active; one-shots stop after their duration in seconds.
        boolean running = has && (action.loop || u < action.seconds);
        armsRaw = 0f; reactorRaw = 0f; // glow targets, set by the poses below
        float[] target;
        float tx, ty, tz, trz, trx;
        if (running) {
            Arrays.fill(act, 0f);
            actRx = 0f;
            actRz = 0f; actZ = 0f; actY = 0f; actX = 0f;
            // One-shots get progress 0..1, looping actions get seconds.
            boolean upper = actionPose(action, action.loop ? u : u / action.seconds, in, t);
            if (upper) {
                // Upper-body action: legs and root motion come from locomotion.
                for (int b : new int[] {R_LEG, R_SHIN, L_LEG, L_SHIN}) {
                    // Each bone occupies 6 floats, so a whole bone is copied.
                    System.arraycopy(loco, b * 6, act, b * 6, 6);
                }
                // Vertical root offset (actZ) is not borrowed, only X, Y, roll and pitch.
                actX += locoX; actY += locoY; actRz += locoRz; actRx += locoRx;
            }
            target = act;
            tx = actX; ty = actY; tz = actZ; trz = actRz; trx = actRx;
        } else {
            // A one-shot can end while its id is still set; the last action pose becomes the new
            // snapshot so the return to locomotion is smooth.
            if (playing) {
                // A timed action ran out: fade back to locomotion from its last pose.
                System.arraycopy(act, 0, snap, 0, act.length);
                snapX = actX; snapY = actY; snapZ = actZ; snapRz = actRz; snapRx = actRx;
                fadeT = 0f; fade = HbPoses.fadeOut(in.action, FADE_OUT); settleT = 0f;
                playing = false;
            }
            target = loco; tx = locoX; ty = locoY; tz = locoZ; trz = locoRz;
            trx = locoRx;
        }
        // With fade 0.3 the blend is complete after 0.3 s; the smoothstep clamps k at 1
        // afterwards.
        float k = smooth(fadeT / fade);
        lerpInto(pose, snap, target, k);
        rawX = snapX + (tx - snapX) * k;
        rawY = snapY + (ty - snapY) * k;
        rawZ = snapZ + (tz - snapZ) * k;
        rawRz = snapRz + (trz - snapRz) * k;
        rawRx = snapRx + (trx - snapRx) * k;
        // Root offsets are low-passed at ROOT_RATE (22/s, about 67% per 0.05 s frame) to hide
        // snapshot jumps.
        rootRx = approach(rootRx, rawRx, dt, ROOT_RATE);

        // Low-pass the body translation and roll.
        rootX = approach(rootX, rawX, dt, ROOT_RATE);
        rootYs = approach(rootYs, rawY, dt, ROOT_RATE);
        rootZ = approach(rootZ, rawZ, dt, ROOT_RATE);
        rootRz = approach(rootRz, rawRz, dt, ROOT_RATE);
        // Glow rises at rate 14 but fades at rate 3.
        reactorGlow = approach(reactorGlow, reactorRaw, dt, reactorRaw > reactorGlow ? 14f : 3f);
        armGlow = approach(armGlow, armsRaw, dt, armsRaw > armGlow ? 14f : 3f);
        // Settle wobble after stops and action ends, decaying quickly.
        if (settleT < 0.80f) {
            float s = 0.025f * (float) Math.sin(settleT * 22f) * (float) Math.exp(-settleT * 4.5f);
            // Added after the blend into pose, so the wobble is not part of the next snapshot's
            // starting values any more than the pose itself.
            rootRz += s; pose[TORSO * 6] += s * 0.8f; pose[HEAD * 6] -= s * 0.6f;
        }

        System.arraycopy(pose, 0, out, 0, pose.length);
        // Root height includes the knee compensation from the rig, applied to the final pose.
        rootY = rootYs + HbRig.knees(out);
    }

    /**
     * Per-action poses, written additively into {@link #act} along with the act root
     * offsets. {@code u} is the normalized progress for one-shots (seconds for looping
     * actions) and {@code t} the entity time in seconds. Returns true when the action only
     * drives the upper body, so the legs and root motion stay with locomotion.
     */
    private boolean actionPose(HulkbusterAction a, float u, Input in, float t) {
        float[] p = act;
        switch (a) {
            case PUNCH_R: case PUNCH_L: {
                // wind-up → strike with the torso turning into the blow → recover;
                // the other arm guards.
                boolean r = a == HulkbusterAction.PUNCH_R;
                int arm = r ? R_ARM : L_ARM, fore = r ? R_FORE : L_FORE;
                int other = r ? L_ARM : R_ARM, ofore = r ? L_FORE : R_FORE;
                float m = r ? 1f : -1f;           // lateral mirror
                float heavy = 0.7f + 0.3f * in.strength;
                float[] kt = {0, 0.28f, 0.45f, 0.62f, 1f};
                rot(p, arm, kf(u, kt, new float[] {0, .75f, -1.75f * heavy, -1.5f, 0}), 0, m * kf(u, kt, new float[] {0, .35f, .05f, .1f, 0}));
                rot(p, fore, kf(u, kt, new float[] {-.3f, -1.7f, -.1f, -.35f, -.3f}) + .3f, 0, 0);
                rot(p, TORSO, kf(u, kt, new float[] {0, -.08f, .2f, .15f, 0}), m * kf(u, kt, new float[] {0, .4f, -.5f, -.4f, 0}), 0);
                rot(p, HEAD, kf(u, kt, new float[] {0, .05f, -.12f, -.08f, 0}), m * kf(u, kt, new float[] {0, -.3f, .4f, .3f, 0}), 0);
                rot(p, other, kf(u, kt, new float[] {0, -.5f, -.7f, -.5f, 0}), 0, -m * kf(u, kt, new float[] {0, .25f, .35f, .25f, 0}));
                rot(p, ofore, kf(u, kt, new float[] {0, -1, -1.3f, -1, 0}), 0, 0);
                actX += m * kf(u, kt, new float[] {0, -1f, 2f, 1.5f, 0});
                actZ += kf(u, kt, new float[] {0, 1.5f, -2.5f, -1.5f, 0});
                return true;
            }
            case JACKHAMMER: {            // right arm held out, forearm pistoning, body shaking
                // 6.67 strokes per second of action time; each stroke snaps out over 30% and eases
                // back over 70%.
                float hit = (u * 6.67f) % 1f;
                float stroke = hit < .3f ? 1f - hit / .3f : smooth((hit - .3f) / .7f);
                float in1 = smooth(u / 0.2f);
                rot(p, R_ARM, -1.45f * in1, 0f, 0.12f);
                rot(p, R_FORE, 0.15f * in1, 0f, 0f);
                pos(p, R_FORE, 0f, 0f, -4.5f * stroke * in1);
                rot(p, L_ARM, -0.45f * in1, 0f, -0.3f);
                rot(p, L_FORE, -0.95f * in1, 0f, 0f);
                rot(p, TORSO, 0.08f * in1, -0.32f * in1, 0f);
                rot(p, HEAD, -0.05f, 0.3f * in1, 0f);
                float shake = (float) Math.sin(t * 95f) * in1;   // vibration on the upper body
                actX += 0.35f * shake; actY += 0.25f * Math.abs(shake);
                rot(p, TORSO, 0f, 0f, 0.01f * shake);
                return true;
            }
            case SLAM: {                  // both arms raised overhead, then slammed down with a deep crouch
                float[] kt = {0, 0.32f, 0.42f, 0.68f, 1f};
                float arms = kf(u, kt, new float[] {0, -2.7f, -.95f, -.9f, 0});
                rot(p, R_ARM, arms, 0f, kf(u, kt, new float[] {0, .25f, .3f, .3f, 0}));
                rot(p, L_ARM, arms, 0f, -kf(u, kt, new float[] {0, .25f, .3f, .3f, 0}));
                float fore = kf(u, kt, new float[] {0, -.6f, -.15f, -.15f, 0});
                rot(p, R_FORE, fore, 0, 0); rot(p, L_FORE, fore, 0, 0);
                rot(p, TORSO, kf(u, kt, new float[] {0, -.3f, .95f, .85f, 0}), 0, 0);
                rot(p, HEAD, kf(u, kt, new float[] {0, -.3f, -.35f, -.3f, 0}), 0, 0);
                float knee = kf(u, kt, new float[] {0, 0f, 1.25f, 1.1f, 0});
                rot(p, R_LEG, -0.5f * knee, 0f, 0.15f * knee);
                rot(p, L_LEG, -0.50f * knee, 0f, -0.15f * knee);
                rot(p, R_SHIN, knee, 0f, 0f);
                rot(p, L_SHIN, knee, 0f, 0f);
                actY += kf(u, kt, new float[] {0, -2.5f, 11f, 10f, 0});
                actZ += kf(u, kt, new float[] {0, 2f, -3f, -3f, 0});
                return false;
            }
            case UNIBEAM_CHARGE: {        // braced stance with a trembling charge hum
                float k = smooth(u / 0.3f);
                // Tremor amplitude scales with the strength input and the charge ramp.
                float hum = (float) Math.sin(t * 60f) * 0.3f * in.strength * k;
                rot(p, TORSO, -0.2f * k, 0f, 0f); rot(p, HEAD, -0.12f * k, 0f, 0f);
                rot(p, R_ARM, 0.55f * k, 0f, 0.5f * k + 0.02f * hum);
                rot(p, L_ARM, 0.55f * k, 0f, -0.5f * k - 0.02f * hum);
                rot(p, R_FORE, -0.7f * k, 0f, 0f); rot(p, L_FORE, -0.7f * k, 0f, 0f);
                rot(p, R_LEG, -0.2f * k, 0f, 0.18f * k);
                rot(p, L_LEG, -0.2f * k, 0f, -0.18f * k);
                rot(p, R_SHIN, 0.4f * k, 0f, 0f);
                rot(p, L_SHIN, 0.4f * k, 0f, 0f);
                actY += 2.5f * k + 0.3f * hum;
                actX += 0.3f * hum;
                return false;
            }
            case UNIBEAM_FIRE: {          // recoil from the charge pose back to neutral
                float[] kt = {0, 0.12f, 0.5f, 1f};
                rot(p, TORSO, kf(u, kt, new float[] {-.2f, -.4f, -.1f, 0}), 0, 0);
                rot(p, HEAD, kf(u, kt, new float[] {-.12f, -.3f, -.05f, 0}), 0, 0);
                float arm = kf(u, kt, new float[] {0.55f, 0.8f, 0.3f, 0});
                float out = kf(u, kt, new float[] {0.5f, 0.75f, 0.3f, 0});
                rot(p, R_ARM, arm, 0f, out);
                rot(p, L_ARM, arm, 0f, -out);                       // L mirrors R
                rot(p, R_FORE, -0.7f, 0, 0);
                rot(p, L_FORE, -0.7f, 0, 0);
                float knee = kf(u, kt, new float[] {0.4f, 0.7f, 0.3f, 0});
                rot(p, R_LEG, -0.5f * knee, 0, 0.18f);
                rot(p, L_LEG, -0.5f * knee, 0, -0.18f);
                rot(p, R_SHIN, knee, 0, 0);
                rot(p, L_SHIN, knee, 0, 0);
                actY += 2.5f + 3.0f * knee;
                actZ += kf(u, kt, new float[] {0, 4f, 1.0f, 0});
                return false;
            }
            case DASH: {           // forward lean with arms swept back
                float k = (float) Math.sin(clamp(u, 0f, 1f) * PI);
                // Square root of the sine reaches 0.71 at 25% progress instead of 0.5.
                k = (float) Math.sqrt(k);                  // reach full lean fast
                rot(p, TORSO, 0.5f * k, 0f, 0f);
                rot(p, HEAD, -0.4f * k, 0f, 0f);
                rot(p, R_ARM, 1.0f * k, 0f, 0.3f * k);
                rot(p, L_ARM, 1.0f * k, 0f, -0.3f * k);
                rot(p, R_FORE, -0.35f * k, 0f, 0f); rot(p, L_FORE, -0.35f * k, 0f, 0f);
                rot(p, R_LEG, 0.55f * k, 0f, 0.1f * k);
                rot(p, L_LEG, 0.35f * k, 0f, -0.1f * k);
                rot(p, R_SHIN, 0.5f * k, 0f, 0f); rot(p, L_SHIN, 0.7f * k, 0f, 0f);
                actY += -1.5f * k;
                return false;
            }
            case GRAB: {                  // arms reach out, then lift overhead and hold
                float[] kt = {0, 0.30f, 0.70f, 1f};
                float arm = kf(u, kt, new float[] {0, -1.05f, -2.8f, -2.8f});
                float out = kf(u, kt, new float[] {0, 0.4f, 0.3f, 0.25f});
                rot(p, R_ARM, arm, 0f, out);
                rot(p, L_ARM, arm, 0f, -out);
                float fore = kf(u, kt, new float[] {0, -0.6f, -0.45f, -0.4f});
                rot(p, R_FORE, fore, 0f, 0f); rot(p, L_FORE, fore, 0f, 0f);
                rot(p, TORSO, kf(u, kt, new float[] {0, 0.3f, -0.12f, -0.1f}), 0, 0);
                rot(p, HEAD, kf(u, kt, new float[] {0, -0.1f, 0.2f, 0.15f}), 0, 0);
                actY += kf(u, kt, new float[] {0, 3f, -1f, 0});
                return true;
            }
            case CARRY: {                 // arms held overhead
                float k = smooth(u / 0.2f);
                rot(p, R_ARM, -2.8f * k, 0f, 0.25f * k);
                rot(p, L_ARM, -2.8f * k, 0f, -0.25f * k);
                rot(p, R_FORE, -0.4f * k, 0, 0);
                rot(p, L_FORE, -0.4f * k, 0, 0);
                rot(p, TORSO, -0.1f * k, 0, 0);
                rot(p, HEAD, 0.15f * k, 0, 0);
                return true;
            }
            case THROW: {                 // arms swing from overhead forward and down to rest
                float[] kt = {0, 0.22f, 0.50f, 1f};
                float arm = kf(u, kt, new float[] {-2.8f, -1.1f, -0.8f, 0});
                rot(p, R_ARM, arm, 0f, kf(u, kt, new float[] {0.25f, .2f, .15f, 0}));
                rot(p, L_ARM, arm, 0f, -kf(u, kt, new float[] {0.25f, .2f, .15f, 0}));
                rot(p, R_FORE, kf(u, kt, new float[] {-0.4f, -0.2f, -0.3f, 0}), 0, 0);
                rot(p, L_FORE, kf(u, kt, new float[] {-0.4f, -0.2f, -0.3f, 0}), 0, 0);
                rot(p, TORSO, kf(u, kt, new float[] {-0.1f, 0.4f, 0.25f, 0}), 0, 0);
                rot(p, HEAD, kf(u, kt, new float[] {0.15f, -0.15f, -0.1f, 0}), 0, 0);
                actZ += kf(u, kt, new float[] {0, -3f, -1.5f, 0});
                return true;
            }
            case CONTAIN: {
                // Right leg raised forward, left leg braced, torso leaning in with a
                // pulsing press of the arms.
                float k = smooth(u / 0.35f);
                float push = 0.05f * (float) Math.sin(t * 9f) * k;
                rot(p, R_LEG, -1.25f * k, 0f, 0.1f * k);
                rot(p, R_SHIN, 2f * k, 0f, 0f);
                rot(p, L_LEG, 0.3f * k, 0f, -0.15f * k);
                rot(p, L_SHIN, 0.9f * k, 0f, 0f);
                rot(p, TORSO, 0.55f * k + push, 0f, 0f);
                rot(p, HEAD, -0.25f * k, 0f, 0f);
                rot(p, R_ARM, -1.35f * k - push, 0f, 0.3f * k);
                rot(p, L_ARM, -1.35f * k - push, 0f, -0.3f * k);
                rot(p, R_FORE, -0.2f * k, 0, 0); rot(p, L_FORE, -0.2f * k, 0, 0);
                actY += 15f * k;
                actZ += -2f * k;
                return false;
            }
            case FLINCH: {               // brief stagger — torso and head back, arms pull in
                float k = (float) Math.sin(clamp(u, 0f, 1f) * PI) * (0.5f + 0.5f * in.strength);
                rot(p, TORSO, -0.22f * k, 0f, 0f);
                rot(p, HEAD, -0.3f * k, 0f, 0f);
                rot(p, R_ARM, -0.45f * k, 0f, 0.3f * k);
                rot(p, L_ARM, -0.45f * k, 0f, -0.3f * k);
                rot(p, R_FORE, -0.4f * k, 0f, 0f); rot(p, L_FORE, -0.4f * k, 0f, 0f);
                actZ += 2.5f * k;
                return true;
            }
            case PARKED: {          // parked — slow breathing and head drift
                float breath = (float) Math.sin(t * TAU / 4.5f);
                rot(p, TORSO, 0.04f + 0.006f * breath, 0f, 0f);
                rot(p, HEAD, 0.1f - 0.006f * breath + 0.02f * (float) Math.sin(t * TAU / 13f),
                        0.04f * (float) Math.sin(t * TAU / 17f), 0f);
                rot(p, R_ARM, 0f, 0f, 0.06f);
                rot(p, L_ARM, 0f, 0f, -0.06f);
                rot(p, R_FORE, -0.08f, 0f, 0f);
                rot(p, L_FORE, -0.08f, 0f, 0f);
                return false;
            }
            case OFFLINE: { // slumped: head dropped, arms limp, knees slack
                rot(p, TORSO, 0.14f, 0f, 0.02f);
                rot(p, HEAD, 0.38f, 0.08f, 0f);
                rot(p, R_ARM, 0.05f, 0f, 0.1f);
                rot(p, L_ARM, 0.05f, 0f, -0.1f);
                rot(p, R_LEG, -0.12f, 0f, 0.05f);
                rot(p, L_LEG, -0.1f, 0f, -0.05f);
                rot(p, R_SHIN, 0.28f, 0, 0); rot(p, L_SHIN, 0.25f, 0, 0);
                actY += 3.5f;
                return false;
            }
            case ENTER: case EXIT: {      // crouch down, arms open, then stand; EXIT plays it reversed
                // EXIT runs the same keyframes with progress reversed.
                float v = a == HulkbusterAction.ENTER ? u : 1f - u;
                float[] kt = {0, 0.3f, 0.65f, 1f};
                float crouch = kf(v, kt, new float[] {0, 1f, 1f, 0});
                float open = kf(v, kt, new float[] {0, 0f, 1f, 0});
                rot(p, R_LEG, -0.5f * crouch, 0f, 0.12f * crouch);
                rot(p, L_LEG, -0.5f * crouch, 0f, -0.12f * crouch);
                rot(p, R_SHIN, 1.0f * crouch, 0f, 0f);
                rot(p, L_SHIN, 1.0f * crouch, 0f, 0f);
                rot(p, TORSO, 0.3f * crouch - 0.15f * open, 0f, 0f);
                rot(p, HEAD, -0.2f * crouch + 0.1f * open, 0f, 0f);
                rot(p, R_ARM, -0.4f * open, 0f, 0.2f * crouch + 0.7f * open);
                rot(p, L_ARM, -0.4f * open, 0f, -0.2f * crouch - 0.7f * open);
                rot(p, R_FORE, -0.3f * open, 0, 0); rot(p, L_FORE, -0.3f * open, 0, 0);
                actY += 8.0f * crouch;
                return false;
            }
            case LEAP_CHARGE: {       // deep crouch with a trembling coil; boots ignite
                float k = smooth(u / 0.9f);
                float tremble = (float) Math.sin(t * 42f) * 0.02f * k * k;
                rot(p, R_LEG, -0.55f * k, 0f, 0.12f * k);
                rot(p, L_LEG, -0.55f * k, 0f, -0.12f * k);
                rot(p, R_SHIN, 1.35f * k, 0f, 0f);
                rot(p, L_SHIN, 1.35f * k, 0f, 0f);
                rot(p, TORSO, 0.5f * k + tremble, 0f, 0f);
                rot(p, HEAD, -0.35f * k - tremble, 0f, 0f);
                rot(p, R_ARM, 0.65f * k, 0f, 0.35f * k);
                rot(p, L_ARM, 0.65f * k, 0f, -0.35f * k);
                rot(p, R_FORE, -0.5f * k, 0f, 0f); rot(p, L_FORE, -0.5f * k, 0f, 0f);
                // The tremble adds up to 0.16 to the root height.
                actY += 13f * k + 0.4f * tremble * 20f;
                actZ += -2.5f * k;
                // Thrusters are max-combined so the action can raise them but never lower flight
                // values.
                thrustBoots = Math.max(thrustBoots, 0.35f * k * k);
                return false;
            }
            case LEAP: {              // launch from the crouch, arms thrown up, then tuck
                float[] kt = {0, 0.14f, 0.38f, 0.7f, 1f};
                float crouch = kf(u, kt, new float[] {1f, 0, 0, 0, 0});
                rot(p, R_LEG, kf(u, kt, new float[] {-0.55f, 0.35f, 0.1f, -0.3f, -0.1f}), 0f, 0.12f * crouch + 0.1f);
                rot(p, L_LEG, kf(u, kt, new float[] {-0.55f, 0.3f, 0.2f, -0.2f, -0.05f}), 0f, -0.12f * crouch - 0.1f);
                rot(p, R_SHIN, kf(u, kt, new float[] {1.35f, 0.1f, 0.6f, 0.9f, 0.6f}), 0f, 0f);
                rot(p, L_SHIN, kf(u, kt, new float[] {1.35f, 0.15f, 0.7f, 1.0f, 0.7f}), 0f, 0f);
                rot(p, TORSO, kf(u, kt, new float[] {0.5f, -0.25f, -0.1f, 0.25f, 0.15f}), 0f, 0f);
                rot(p, HEAD, kf(u, kt, new float[] {-0.35f, -0.1f, -0.05f, -0.3f, -0.2f}), 0f, 0f);
                float arm = kf(u, kt, new float[] {0.65f, -1.6f, -1.1f, -0.6f, -0.4f});
                rot(p, R_ARM, arm, 0f, kf(u, kt, new float[] {0.35f, 0.5f, 0.4f, 0.3f, 0.3f}));
                rot(p, L_ARM, arm, 0f, -kf(u, kt, new float[] {0.35f, 0.5f, 0.4f, 0.3f, 0.3f}));
                float fore = kf(u, kt, new float[] {-0.5f, -0.2f, -0.4f, -0.5f, -0.5f});
                rot(p, R_FORE, fore, 0f, 0f); rot(p, L_FORE, fore, 0f, 0f);
                actY += kf(u, kt, new float[] {13f, -3f, -1f, 0, 0});
                actZ += kf(u, kt, new float[] {-2.5f, 1f, 0, 0, 0});
                thrustBoots = Math.max(thrustBoots, kf(u, kt, new float[] {0.4f, 1f, 1f, 0.6f, 0}));
                thrustBack = Math.max(thrustBack, kf(u, kt, new float[] {0, 0.7f, 0.6f, 0.2f, 0}));
                return false;
            }
            case GRAB_SLAM: {             // arms from overhead slammed down with a crouch
                float[] kt = {0, 0.30f, 0.45f, 0.70f, 1f};
                float arm = kf(u, kt, new float[] {-2.8f, -3.15f, -0.85f, -0.95f, 0});
                float out = kf(u, kt, new float[] {0.25f, 0.3f, 0.35f, 0.3f, 0});
                rot(p, R_ARM, arm, 0f, out);
                rot(p, L_ARM, arm, 0f, -out);
                float fore = kf(u, kt, new float[] {-0.4f, -0.55f, -0.15f, -0.2f, 0});
                rot(p, R_FORE, fore, 0f, 0f); rot(p, L_FORE, fore, 0f, 0f);
                rot(p, TORSO, kf(u, kt, new float[] {-0.1f, -0.3f, 0.8f, 0.7f, 0}), 0, 0);
                rot(p, HEAD, kf(u, kt, new float[] {0.15f, -0.2f, -0.3f, -0.25f, 0}), 0, 0);
                float knee = kf(u, kt, new float[] {0, 0f, 1f, 0.9f, 0});
                rot(p, R_LEG, -0.45f * knee, 0f, 0.15f * knee);
                rot(p, L_LEG, -0.45f * knee, 0f, -0.15f * knee);
                rot(p, R_SHIN, knee, 0f, 0f); rot(p, L_SHIN, knee, 0f, 0f);
                actY += kf(u, kt, new float[] {0, -3f, 9f, 8f, 0});
                actZ += kf(u, kt, new float[] {0, 2.5f, -3.5f, -3f, 0});
                return false;
            }
            case GRAB_CRUSH: {            // arms squeeze in from overhead with a shudder, then return
                float[] kt = {0, 0.25f, 0.40f, 0.72f, 1f};
                float sq = kf(u, kt, new float[] {0, 0, 1f, 1f, 0});        // squeeze envelope
                float shudder = (float) Math.sin(t * 52f) * 0.045f * sq;
                float arm = kf(u, kt, new float[] {-2.8f, -1.35f, -1.2f, -1.25f, -2.8f});
                float out = kf(u, kt, new float[] {0.25f, 0.05f, -0.12f, -0.15f, 0.25f});
                rot(p, R_ARM, arm + shudder, 0f, out);
                rot(p, L_ARM, arm - shudder, 0f, -out);
                float fore = kf(u, kt, new float[] {-0.4f, -1.3f, -1.5f, -1.55f, -0.4f});
                rot(p, R_FORE, fore, 0, -0.1f * sq); rot(p, L_FORE, fore, 0, 0.1f * sq);
                rot(p, TORSO, kf(u, kt, new float[] {-0.1f, 0.2f, 0.32f, 0.3f, -0.1f}) + shudder * 0.4f,
                        0f, shudder * 0.3f);
                rot(p, HEAD, kf(u, kt, new float[] {0.15f, 0.1f, 0.25f, 0.2f, 0.15f}) - shudder * 0.5f, 0, 0);
                actY += 2.0f * sq + Math.abs(shudder) * 12f;
                actX += shudder * 8f;
                return true;
            }
            case DRAG: {                  // right arm hauls behind, body twisted toward it
                float k = smooth(u / 0.3f);
                float tug = 0.04f * (float) Math.sin(t * 7f) * k; // strain tremor
                rot(p, R_ARM, 0.75f * k + tug, -0.2f * k, 0.3f * k);
                rot(p, R_FORE, -0.25f * k, 0, 0);
                rot(p, L_ARM, -0.35f * k, 0f, -0.2f * k);
                rot(p, L_FORE, -0.5f * k, 0, 0);
                rot(p, TORSO, 0.12f * k, -0.35f * k, -0.1f * k);
                rot(p, HEAD, -0.05f * k, -0.35f * k - tug * 2f, 0.08f * k);
                actX += 1.0f * k;
                return true;
            }
            default: {
                HbPoses.Fn fn = HbPoses.get(a.ordinal());
                // An action with no registered pose counts as upper-body, so the locomotion legs
                // and root carry through.
                if (fn == null) return true;             // no pose registered for this action
                hb.clear();
                hbIn.strength = in.strength;
                hbIn.t = t;
                hbIn.onGround = in.onGround;
                hbIn.flying = in.flying;
                hbIn.vy = in.vy;
                hbIn.pitch = lookPitch;
                // The second argument is the raw progress; the third is elapsed seconds,
                // converting one-shot progress back by the action duration.
                boolean upper = fn.pose(hb, u, a.loop ? u : u * a.seconds, hbIn);
                for (int i = 0; i < p.length; i++) p[i] += hb.p[i]; // additive layer
                actX += hb.x; actY += hb.y; actZ += hb.z; actRz += hb.rz; actRx += hb.rx;
                thrustBoots = Math.max(thrustBoots, hb.boots);
                thrustPalms = Math.max(thrustPalms, hb.palms);
                thrustBack = Math.max(thrustBack, hb.back);
                // Reactor glow is set directly rather than max-combined.
                reactorRaw = hb.reactor;
                armsRaw = Math.max(armsRaw, hb.arms);
                return upper;
            }
        }
    }
}
