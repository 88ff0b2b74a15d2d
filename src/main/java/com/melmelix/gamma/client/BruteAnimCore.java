/*
 * Turns one BruteInput per update into a bone pose. update advances timers, eased locomotion
 * weights, the two attack slots, hurt, form, fidget and head-look state, then lets updateActions
 * resolve the full-body and upper-body actions. compose then samples clips into acc, blends the
 * form overlays and action layers over it, and writes out, which pose() returns. Footsteps,
 * impacts, hand holds and landings pile up in pending fields during update until their consume
 * methods read and clear them. Time comes from the input age at 20 ticks per second, with each
 * step capped at MAX_DT. A non-finite pose triggers one state reset and a recomposition.
 */
package com.melmelix.gamma.client;

import java.util.Arrays;

/**
 * Samples the brute's animation clips and blends them (locomotion, fidgets,
 * attack layers, hurt, form changes and action layers) into a per-bone pose.
 *
 * When the action changes, the current pose is captured into a snapshot that
 * fades into the new blend over the action's fade time.
 */
public final class BruteAnimCore {

    /**
     * Every pose array holds BONES * FLOATS values, laid out bone by bone.
     */
    public static final int BONES = BruteBone.ALL.length;

    /** Rotation, position and scale (x, y, z each) per bone. */
    public static final int FLOATS = 9;
    /**
     * Pose accumulator that compose rebuilds from zero on each update; the offset is bone*FLOATS +
     * channel*3 + axis, where channel 0 is rotation in radians, 1 is position and 2 is scale
     * stored as an offset from 1.
     */
    private final double[] acc = new double[BONES * FLOATS];
    /**
     * Scratch pose shared by actionLayer and overlay; each clears it before use, so it only holds
     * the layer sampled last.
     */
    private final double[] layer = new double[BONES * FLOATS];
    /**
     * Scratch x, y, z written by each evalTrack call.
     */
    private final double[] pos = new double[3];
    /**
     * Float pose handed out by pose(): scale entries hold absolute scale with a floor of 0.05, and
     * every other entry copies acc.
     */
    private final float[] out = new float[BONES * FLOATS];

    // random state
    private int rng;
    /**
     * Offset in seconds, from 0 up to 100, added to the age clock lt, so instances with different
     * seeds sample the age-driven clips at different points.
     */
    private final double loopOffset;

    // tick time
    private boolean started;
    /**
     * Previous age, used to derive dt and as the fallback when the input age is not finite.
     */
    private double lastAge;

    // locomotion blend weights
    private double wIdle = 1, wWalk, wRun, wCrouchIdle, wCrouchWalk, wSwim,
            wAir, wJump, wBound;
    /**
     * phase is the gait cycle position in [0,1), advanced by limb travel divided by the scaled
     * stride; lastLimb is the previous limbPos.
     */
    private double phase, lastLimb;
    private int pendingSteps;
    private boolean wasOnGround = true;
    /**
     * airTime counts seconds off the ground; lastAirVy keeps vy from the last airborne update for
     * the landing strength; jumpT is seconds since takeoff or -1, and jumpClip is that time capped
     * at the length of clip 9.
     */
    private double airTime, lastAirVy, jumpT = -1, jumpClip;
    /**
     * landT is seconds into clip 10, or -1 when no landing plays; landStrength is its weight, from
     * 0.15 to 1.
     */
    private double landT = -1, landStrength;
    /**
     * Strongest landing since the last consumeLanding call.
     */
    private double pendingLanding;

    // idle fidget
    private int fidget = -1, lastFidget = -1;
    /**
     * fidgetT is time into the running fidget, wFidget its eased weight, idleTime the calm seconds
     * so far, and nextFidget the calm seconds needed before the next fidget starts.
     */
    private double fidgetT, wFidget, idleTime, nextFidget;
    private boolean fidgetMirror;

    // attack layer: two slots so the previous swing fades out as the new one fades in
    public static final double ATTACK_HIT_END = 0.42;
    /**
     * Per-slot clip time in seconds; slot 1 is always sampled mirrored.
     */
    private final double[] atkT = new double[2];
    private final double[] atkW = new double[2];
    private final boolean[] atkActive = new boolean[2];
    /**
     * True while the slot's time follows the input attack progress rather than dt.
     */
    private final boolean[] atkDriven = new boolean[2];
    /**
     * Index of the newest swing; starting at 1 makes the first swing land in slot 0.
     */
    private int atkSlot = 1;
    private double lastAttack;

    // hurt
    private int lastHurt;
    /**
     * Seconds into clip 13, or -1 when no hurt plays.
     */
    private double hurtT = -1;
    private boolean hurtMirror;

    // head look
    private double lookYaw, lookPitch;

    // form
    private double wTransform, wRevert, transformTime, revertTime;

    // action layers: fb is the full-body action, up the upper-body one
    private int fbAction, upAction;
    /**
     * Action clock times in seconds; wUp is the upper-body layer weight in [0,1], moved linearly
     * by the action's fade times.
     */
    private double fbT, upT, wUp;

    // charge cycle phase, advanced by limb travel
    public static final double CHARGE_STRIDE = 6.5;
    private double chargePhase;
    // smoothed action intensity, and the event read positions for impacts
    private double intensity;
    /**
     * lastEvT and lastUpEvT mark how far each action's events have been read; pendingImpact holds
     * the strongest impact since consumeImpact.
     */
    private double lastEvT, lastUpEvT, pendingImpact;
    // whether the previous update had an upper-body action
    private boolean lastUpper;

    // pose snapshot taken on an action change, faded out into the live pose
    private final double[] snap = new double[BONES * FLOATS];
    /**
     * snapK runs from 0 to 1 at snapRate per second as the snapshot fades; at 1 the snapshot has
     * no effect.
     */
    private double snapK = 1, snapRate;
    /**
     * When true, the snapshot holds each bone only in proportion to its UPPER_MASK value.
     */
    private boolean snapUpper;

    // climb
    private double climbPhase, lastClimb;
    /**
     * Hand holds crossed since the last consumeHandholds call.
     */
    private int pendingHolds;
    /**
     * Set while compose retries after recover, so a second non-finite pose is zeroed instead of
     * recursing again.
     */
    private boolean recovering;

    /**
     * Mixes both halves of the seed into the generator, then draws the loop offset and the first
     * fidget delay (3 to 7 s) in that fixed order.
     */
    public BruteAnimCore(long seed) {
        rng = (int) (seed ^ (seed >>> 32)) ^ 0x5deece6;
        loopOffset = rand() * 100;
        nextFidget = 3 + rand() * 4;
        // scale slots start at identity
        for (int i = 0; i < out.length; i++) out[i] = (i % FLOATS) >= 6 ? 1f : 0f;
    }

    /**
     * Linear congruential step on the int state, where overflow wraps as part of the sequence; the
     * top 24 bits of the unsigned value divided by 2^24 give a result in [0,1).
     */
    private double rand() {
        rng = rng * 1664525 + 1013904223;
        return (rng >>> 8) / 16777216.0;
    }

    /**
     * Per-step factor for exponential easing with time constant tau: with dt 0.05 and tau 0.14, 1
     * - exp(-0.357) is about 0.30, so a weight closes 30% of its gap. A non-positive dt returns 0
     * and leaves values unchanged.
     */
    private static double follow(double dt, double tau) {
        return dt <= 0 ? 0 : 1 - Math.exp(-dt / tau);
    }

    /**
     * Advances all state from one input sample and recomposes the pose; call it before pose() and
     * the consume methods. On the first call weights snap to their targets instead of easing.
     */
    public void update(BruteInput in) {
        // Cleared so compose may recover once during this update.
        recovering = false;
        double age = in.ageTicks;
        if (Double.isNaN(age) || Double.isInfinite(age))
            age = started ? lastAge : 0;
        boolean first = !started;
        // Ticks become seconds at 20 per second: a jump of 40 ticks is 2.0 s, which the cap cuts
        // to 0.25, and a backward age gives 0.
        double dt = first ? 0 : Math.min((age - lastAge) / 20.0, MAX_DT);
        if (dt < 0) dt = 0;
        started = true;
        lastAge = age;
        double kLoco = follow(dt, 0.14);
        boolean swim = in.swimming;
        boolean ground = in.onGround;

        if (jumpT >= 0) jumpT += dt;
        if (landT >= 0) landT += dt;
        if (ground) {
            // A landing counts only after more than 0.1 s in the air and outside water. Strength
            // maps the last airborne vy: vy -0.6 gives (0.6 - 0.1) / 1.1, about 0.45, and any vy
            // above -0.265 floors at 0.15.
            if (!first && !wasOnGround && airTime > 0.1 && !swim) {
                double s = clamp((-lastAirVy - 0.1) / 1.1, 0.15, 1.0);
                landT = 0;
                landStrength = s;
                if (s > pendingLanding) pendingLanding = s;
            }
            airTime = 0;
            jumpT = -1;
        } else {
            // The jump clock starts only when the brute leaves the ground with vy above 0.1 and is
            // not swimming.
            if (!first && wasOnGround && in.vy > 0.1 && !swim)
                jumpT = 0;
            airTime += dt;
            lastAirVy = in.vy;
        }
        wasOnGround = ground;
        if (landT >= BruteClips.DURATION[10]) landT = -1;
        if (jumpT >= 0)
            jumpClip = Math.min(jumpT, BruteClips.DURATION[9]);

        // a leap off the ground still rides the jump pose for the rise beat
        boolean air = !ground && !swim
                && (airTime > 0.12 || jumpT >= 0);
        // moving ramps from 0 at speed 0.01 to 1 at 0.08, and runK from 0.10 to 0.20 while
        // sprinting. boundK uses speed per unit of scale from 0.50 to 0.75, so a brute at scale 2
        // needs twice the speed to bound.
        double sp = in.speed;
        double moving = clamp((sp - 0.01) / 0.07, 0, 1);
        double runK = in.sprinting ? clamp((sp - 0.10) / 0.10, 0, 1) : 0;
        // The floor keeps the stride divisions below away from a zero scale.
        double sc = Math.max(in.scale, 0.2);
        double boundK = runK > 0 ? clamp((sp / sc - 0.50) / 0.25, 0, 1) : 0;

        // Swim, air and crouch each replace the ground gaits; on open ground the four targets sum
        // to 1, so moving 1, runK 0.5 and boundK 0 give walk 0.5 and run 0.5.
        double tI = 0, tW = 0, tR = 0, tCI = 0, tCW = 0, tS = 0, tA = 0, tB = 0;
        if (swim) tS = 1;
        else if (air) tA = 1;
        else if (in.crouching) {
            double cm = clamp((sp - 0.005) / 0.03, 0, 1);
            tCW = cm;
            tCI = 1 - cm;
        } else {
            tI = 1 - moving;
            tW = moving * (1 - runK);
            tR = moving * runK * (1 - boundK);
            tB = moving * runK * boundK;
        }
        double tJ = jumpT >= 0 && jumpT < BruteClips.DURATION[9]
                ? 1 : 0;
        if (first) {
            wIdle = tI;
            wWalk = tW;
            wRun = tR;
            wCrouchIdle = tCI;
            wCrouchWalk = tCW;
            wSwim = tS;
            wAir = tA;
            wJump = tJ;
            wBound = tB;
        } else {
            wIdle += (tI - wIdle) * kLoco;
            wWalk += (tW - wWalk) * kLoco;
            wRun += (tR - wRun) * kLoco;
            wCrouchIdle += (tCI - wCrouchIdle) * kLoco;
            wCrouchWalk += (tCW - wCrouchWalk) * kLoco;
            wSwim += (tS - wSwim) * kLoco;
            wAir += (tA - wAir) * kLoco;
            wJump += (tJ - wJump) * follow(dt, 0.10);
            wBound += (tB - wBound) * kLoco;
        }

        double limb = in.limbPos;
        double dl = first ? 0 : limb - lastLimb;
        lastLimb = limb;
        // A backward step, or one larger than 4, in limbPos adds no travel and so no steps.
        if (dl < 0 || dl > 4.0) dl = 0;
        // stride length is the weighted mix of the active gaits' strides,
        // scaled by body size
        double moveW = wWalk + wRun + wCrouchWalk + wBound;
        double stride = moveW > 1e-4
                ? (wWalk * WALK_STRIDE + wRun * RUN_STRIDE
                + wCrouchWalk * CROUCH_STRIDE + wBound * BOUND_STRIDE) / moveW
                : WALK_STRIDE;
        // Steps are half-cycle crossings. At walk stride 3.2 and scale 1, 0.64 limb units add 0.2
        // to phase, so phase 0.4 goes to 0.6 and floor(1.2) - floor(0.8) gives 1 step.
        double newPhase = phase + dl / (stride * sc);
        int steps = (int) (Math.floor(newPhase * 2) - Math.floor(phase * 2));
        phase = newPhase - Math.floor(newPhase);
        // Steps count only on the ground, out of water and with the moving gait weight above 0.3.
        int baseSteps = steps > 0 && ground && !swim && moveW > 0.3 ? steps : 0;

        // The charge cycle runs on the same limb travel whatever the gait weights are, so it has a
        // phase ready when a cycling action starts.
        double newChargePhase = chargePhase + dl / (CHARGE_STRIDE * sc);
        int chargeSteps = (int) (Math.floor(newChargePhase * 2)
                - Math.floor(chargePhase * 2));
        chargePhase = newChargePhase - Math.floor(newChargePhase);

        // attack: a new swing takes over; the previous one fades out under it
        double attack = in.attack;
        // A new swing starts when attack rises from zero or falls more than 0.05 while still
        // positive; it takes the other slot, so the older swing keeps its own time as it fades.
        if (attack > 0 && (lastAttack <= 0 || attack < lastAttack - 0.05)) {
            atkSlot ^= 1;
            atkT[atkSlot] = 0;
            atkActive[atkSlot] = true;
            atkDriven[atkSlot] = true;
        }
        lastAttack = attack;
        double atkDur = BruteClips.DURATION[12];
        double kAtk = follow(dt, 0.06);
        // Each slot's driven time never moves backwards: attack 0.5 sets at least 0.21 s. Once
        // released, or replaced by a newer swing, the slot plays on by dt and deactivates at the
        // clip's end.
        for (int s = 0; s < 2; s++) {
            if (atkActive[s]) {
                // while the swing is in progress the clip follows it up to
                // the hit; afterwards it plays on in real time
                if (s == atkSlot && atkDriven[s] && attack > 0)
                    atkT[s] = Math.max(atkT[s], attack * ATTACK_HIT_END);
                else {
                    atkDriven[s] = false;
                    atkT[s] += dt;
                }
                if (atkT[s] >= atkDur) {
                    atkT[s] = atkDur;
                    atkActive[s] = false;
                }
            }
            // Only the newest active slot aims at weight 1; any other slot eases toward 0 with the
            // 0.06 s constant.
            double target = atkActive[s] && s == atkSlot ? 1 : 0;
            atkW[s] += (target - atkW[s]) * kAtk;
        }

        if (hurtT >= 0) hurtT += dt;
        // A rise in hurtTime restarts the hurt clip, mirrored half the time; the first update only
        // records the value.
        if (in.hurtTime > lastHurt && !first) {
            hurtT = 0;
            hurtMirror = rand() < 0.5;
        }
        lastHurt = in.hurtTime;
        if (hurtT >= BruteClips.DURATION[13]) hurtT = -1;

        int ph = in.formPhase;
        double ft = in.formTicks;
        double tT = 0, tRv = 0;
        // The transform clip starts 24 ticks into phase 1, with its time counted from there; after
        // 62 ticks its target becomes the idle weights, so it fades out as the brute moves.
        if (ph == 1 && ft >= 24) {
            transformTime = clamp((ft - 24) / 20.0, 0,
                    BruteClips.DURATION[20]);
            tT = ft > 62 ? wIdle + wCrouchIdle : 1;
        }
        if (ph == 3) {
            revertTime = clamp(ft / 20.0, 0,
                    BruteClips.DURATION[21]);
            tRv = 1;
        }
        // On the first update, and in phase 1 before tick 27, the weight jumps to its target
        // instead of easing.
        if (!first && (ph != 1 || !(ft < 27)))
            wTransform += (tT - wTransform) * follow(dt, 0.12);
        else wTransform = tT;
        if (first) wRevert = tRv;
        else wRevert += (tRv - wRevert) * follow(dt, 0.10);

        // Fidgets only run in calm states: mostly idle, with no attack or hurt and form phase 0 or
        // 2.
        boolean calm = wIdle > 0.85 && attack <= 0 && hurtT < 0
                && atkW[0] < 0.05 && atkW[1] < 0.05
                && (ph == 0 || ph == 2);
        if (calm) idleTime += dt;
        else idleTime = 0;
        // When a fidget clip ends, the next one waits 7 to 15 s of calm.
        if (fidget >= 0) {
            fidgetT += dt;
            if (fidgetT >= BruteClips.DURATION[BruteClips.FIDGETS[fidget]]) {
                fidget = -1;
                idleTime = 0;
                nextFidget = 7 + rand() * 8;
            }
        }
        if (fidget < 0 && calm && idleTime >= nextFidget) {
            int n = BruteClips.FIDGETS.length;
            int pick;
            if (lastFidget < 0) pick = (int) (rand() * n);
            // exclude the previous fidget so the same one never runs twice in a row
            else {
                // With n 4 and the last fidget 1, picks 0 to 2 become 0, 2 or 3.
                pick = (int) (rand() * (n - 1));
                if (pick >= lastFidget) pick++;
            }
            if (pick >= n) pick = n - 1;
            fidget = pick;
            lastFidget = pick;
            fidgetT = 0;
            fidgetMirror = rand() < 0.5;
        }
        double wf = fidget >= 0 && calm ? 1 : 0;
        wFidget += (wf - wFidget) * follow(dt, 0.12);
        // A fidget cut off by a non-calm state is dropped only after its weight falls below 0.01;
        // the next then waits just 3 to 7 s.
        if (fidget >= 0 && !calm && wFidget < 0.01) {
            fidget = -1;
            nextFidget = 3 + rand() * 4;
        }

        // Head targets stay in degrees here and are clamped before easing.
        double ty = clamp(in.headYaw, -70, 70);
        double tp = clamp(in.headPitch, -40, 50);
        if (first) {
            lookYaw = ty;
            lookPitch = tp;
        } else {
            double kl = follow(dt, 0.07);
            lookYaw += (ty - lookYaw) * kl;
            lookPitch += (tp - lookPitch) * kl;
        }

        // Actions resolve first because fbAction decides whether gait steps or charge-cycle steps
        // are credited.
        updateActions(in, dt, first);
        boolean climb = fbAction != 0
                && BruteClips.ACTION_CLIMB[fbAction];
        if (fbAction == 0) pendingSteps += baseSteps;
        else if (BruteClips.ACTION_CYCLE[fbAction] && !climb
                && chargeSteps > 0 && ground && !swim)
            pendingSteps += chargeSteps;
        double cl = in.climbPos;
        double dc = first ? 0 : cl - lastClimb;
        lastClimb = cl;
        // pendingHolds counts half-cycle crossings of the climb cycle in either direction, since
        // the difference is taken as absolute.
        if (dc > 4 || dc < -4) dc = 0;
        if (climb) {
            double newClimbPhase = climbPhase
                    + dc / (BruteClips.ACTION_STRIDE[fbAction] * sc);
            pendingHolds += Math.abs(Math.floor(newClimbPhase * 2)
                    - Math.floor(climbPhase * 2));
            climbPhase = newClimbPhase - Math.floor(newClimbPhase);
        }

        compose(age);
    }

    /**
     * Puts the input action into the full-body or upper-body slot, starts a snapshot fade on a
     * switch, eases intensity and collects impact events crossed since the last read. The slot
     * receiving input takes its time from actionTicks; the other advances by dt.
     */
    private void updateActions(BruteInput in, double dt, boolean first) {
        int act = in.action;
        // An out-of-range action id falls back to 0, which means no action.
        if (act < 0 || act >= BruteClips.ACTION_CLIP.length)
            act = 0;
        double tIn = in.actionTicks / 20.0;
        // The negated comparison also catches NaN.
        if (!(tIn >= 0) || Double.isInfinite(tIn)) tIn = 0;

        // advance the snapshot's fade toward the live pose
        if (snapK < 1) snapK = Math.min(1, snapK + dt * snapRate);

        double ti = Double.isNaN(in.actionIntensity) ? 0
                : clamp(in.actionIntensity, 0, 1);
        if (Double.isNaN(intensity)) intensity = ti;
        // actions flagged zero-full play their additive at full strength
        // when no intensity is given
        if (ti <= 0 && BruteClips.ACTION_ZERO_FULL[act]) ti = 1;
        intensity = first ? ti : intensity + (ti - intensity) * follow(dt, 0.08);

        boolean upper = BruteClips.ACTION_UPPER[act];
        if (upper) {
            if (upAction != act || tIn < upT - 0.10) {
                if (upAction != 0 && wUp > 0.0001 && !first)
                    startSnap(true, BruteClips.ACTION_FADE_IN[act]);
                upAction = act;
                // Starting the read just below tIn lets an event at exactly the start time count.
                lastUpEvT = tIn - 1e-6;
            }
            upT = tIn;
            // A linear ramp: with a fade-in of 0.25 s and dt 0.05, wUp gains 0.2 per update.
            wUp = first ? 1 : Math.min(1, wUp + dt / BruteClips.ACTION_FADE_IN[act]);
            // The full-body clock keeps running by dt under an upper-body action.
            fbT += dt;
        } else {
            if (upAction != 0) {
                upT += dt;
                wUp -= dt / BruteClips.ACTION_FADE_OUT[upAction];
                if (wUp <= 0 || first) {
                    wUp = 0;
                    upAction = 0;
                }
            }
            // a different action, or the same one-shot full-body action
            // restarted: its time went backwards, or it resumes right after
            // an upper-body action
            boolean restart = act == fbAction && act != 0
                    && !BruteClips.ACTION_CYCLE[act]
                    && (lastUpper || tIn < fbT - 0.10);
            if (act != fbAction || restart) {
                // A new action fades in over its own fade-in time; a return to no action uses the
                // previous action's fade-out time.
                if (!first) startSnap(false, act != 0
                        ? BruteClips.ACTION_FADE_IN[act]
                        : BruteClips.ACTION_FADE_OUT[fbAction]);
                fbAction = act;
                lastEvT = tIn - 1e-6;
            }
            fbT = tIn;
        }
        lastUpper = upper;

        // collect impact events crossed since the last read; cycling actions have none
        if (fbAction != 0 && !BruteClips.ACTION_CYCLE[fbAction]
                && fbT > lastEvT) {
            // Keeping the maximum means several events in one update report only the strongest.
            pendingImpact = Math.max(pendingImpact, events(fbAction, lastEvT, fbT));
            lastEvT = fbT;
        }
        if (upAction != 0 && upT > lastUpEvT) {
            pendingImpact = Math.max(pendingImpact,
                    events(upAction, lastUpEvT, upT));
            lastUpEvT = upT;
        }
    }

    /** Strongest impact event of the action crossed in (from, to], or 0. */
    private static double events(int action, double from, double to) {
        double[] ev = BruteClips.ACTION_EVENTS[action];
        double dur = BruteClips.DURATION[BruteClips.ACTION_CLIP[action]];
        boolean loop = BruteClips.LOOP[BruteClips.ACTION_CLIP[action]];
        double best = 0;
        // Events are (time, strength) pairs. For a loop with dur 2 and an event at 0.5, reading
        // from 1.9 to 2.6 compares floor(1.05) = 1 with floor(0.7) = 0, so the second cycle's
        // event counts.
        for (int i = 0; i + 1 < ev.length; i += 2) {
            double e = ev[i];
            // looping clips count a crossing of the event in any cycle
            boolean hit = loop
                    ? Math.floor((to - e) / dur) > Math.floor((from - e) / dur)
                    : from < e && e <= to;
            if (hit && ev[i + 1] > best) best = ev[i + 1];
        }
        return best;
    }

    private void startSnap(boolean upperOnly, double fade) {
        // acc still holds the last composed pose because compose runs after updateActions, so the
        // snapshot is the pose last shown.
        System.arraycopy(acc, 0, snap, 0, acc.length);
        snapK = 0;
        // A fade of 0.2 s gives a rate of 5 per second, so snapK reaches 1 after 0.2 s.
        snapRate = 1 / fade;
        snapUpper = upperOnly;
    }

    /**
     * Builds the pose in a fixed order: additive locomotion and one-shot clips, head look, form
     * overlays that blend toward their clip, then action layers, and finally the scale conversion
     * into out.
     */
    private void compose(double age) {
        double[] p = acc;
        Arrays.fill(p, 0);
        for (int i = 0; i < BONES; i++) armMul[i] = 1;
        // At full attack weight, that arm chain keeps a quarter of its locomotion motion; slot 0
        // damps the right chain and mirrored slot 1 the left chain, which includes DEVICE.
        for (int b : RIGHT_ARM_CHAIN) armMul[b] = 1 - 0.75 * atkW[0];
        for (int b : LEFT_ARM_CHAIN) armMul[b] = 1 - 0.75 * atkW[1];
        double lt = age / 20.0 + loopOffset;

        // Breathing fades with movement, air and water: a full walk leaves 0.45, and a full swim
        // leaves 0.4.
        double wBreath = 1 - 0.55 * (wWalk + wRun + wCrouchWalk + wBound)
                - 0.7 * wAir - 0.6 * wSwim;
        if (wBreath < 0) wBreath = 0;
        sampleAdd(0, lt, wBreath, false, p, null);
        sampleAdd(1, lt, wIdle, false, p, armMul);
        sampleAdd(2, lt,
                wIdle + 0.7 * wCrouchIdle + 0.3 * wWalk, false, p, armMul);
        sampleAdd(3, lt, wIdle + 0.5 * wCrouchIdle,
                false, p, null);
        sampleAdd(4, phase, wWalk, false, p, armMul);
        sampleAdd(5, phase, wRun, false, p, armMul);
        sampleAdd(72, phase, wBound, false, p, armMul);
        sampleAdd(6, lt, wCrouchIdle, false, p, armMul);
        sampleAdd(7, phase, wCrouchWalk, false, p, armMul);
        sampleAdd(11, lt, wSwim, false, p, armMul);
        // wJump splits the air weight between the air loop and the jump clip.
        sampleAdd(8, lt, wAir * (1 - wJump), false, p, armMul);
        sampleAdd(9, jumpClip, wAir * wJump, false, p, armMul);
        // Landing weight halves when the brute is fully walking, running or bounding.
        if (landT >= 0)
            sampleAdd(10, landT,
                    landStrength * (1 - 0.5 * (wWalk + wRun + wBound)), false, p, null);
        if (fidget >= 0)
            sampleAdd(BruteClips.FIDGETS[fidget], fidgetT, wFidget * wIdle,
                    fidgetMirror, p, null);
        sampleAdd(12, atkT[0], atkW[0], false, p, null);
        sampleAdd(12, atkT[1], atkW[1], true, p, null);
        if (hurtT >= 0)
            sampleAdd(13, hurtT, 1, hurtMirror, p, null);

        // head look, spread over chest, neck and head
        double yaw = lookYaw * DEG;
        double pitch = lookPitch * DEG;
        // Index +1 is rotation y (yaw) and +0 rotation x (pitch). A yaw of 60 degrees, about 1.047
        // rad, adds about 0.13 to the chest, 0.37 to the neck and 0.55 to the head.
        p[BruteBone.CHEST.ordinal() * FLOATS + 1] += 0.12 * yaw;
        p[BruteBone.NECK.ordinal() * FLOATS + 1] += 0.22 * 1.6 * yaw;
        p[BruteBone.HEAD.ordinal() * FLOATS + 1] += 0.33 * 1.6 * yaw;
        p[BruteBone.NECK.ordinal() * FLOATS] += 0.25 * 1.6 * pitch;
        p[BruteBone.HEAD.ordinal() * FLOATS] += 0.6 * pitch;

        // Unlike the additive clips, overlays pull every bone toward the clip by their weight.
        overlay(20, transformTime, wTransform);
        overlay(21, revertTime, wRevert);

        if (fbAction != 0 || upAction != 0
                || snapK < 1)
            composeActions(p);

        // On a non-finite value, recover resets state and compose runs once more; if the retry is
        // still non-finite, the pose is zeroed.
        if (!finite(p)) {
            if (!recovering) {
                recover();
                compose(age);
                return;
            }
            Arrays.fill(p, 0);
        }
        for (int i = 0; i < p.length; i++) {
            if ((i % FLOATS) >= 6) {
                // Scale was summed as an offset from 1, so 1 is added back, floored at 0.05.
                double s = 1 + p[i];
                out[i] = (float) (s < 0.05 ? 0.05 : s);
            } else out[i] = (float) p[i];
        }
    }

    private static boolean finite(double[] p) {
        for (double v : p) if (Double.isNaN(v) || Double.isInfinite(v))
            return false;
        return true;
    }

    /**
     * Returns actions, timers, look, form and locomotion to a plain idle state; clearing started
     * makes the next update act as the first. Pending steps, holds and landings are left as they
     * are.
     */
    private void recover() {
        recovering = true;
        fbAction = 0;
        upAction = 0;
        pendingImpact = 0;
        lastUpEvT = 0;
        lastEvT = 0;
        chargePhase = 0;
        wUp = 0;
        upT = 0;
        fbT = 0;
        intensity = 0;
        snapK = 1;
        climbPhase = 0;
        lookYaw = lookPitch = 0;
        wTransform = wRevert = 0;
        fidget = -1;
        wFidget = 0;
        atkW[0] = atkW[1] = 0;
        hurtT = -1;
        landT = -1;
        jumpT = -1;
        wIdle = 1;
        wWalk = wRun = wCrouchIdle = wCrouchWalk = wSwim = wAir = wJump =
                wBound = 0;
        phase = airTime = lastAirVy = jumpClip = landStrength = 0;
        started = false;
    }

    /**
     * A full-body action overwrites the whole pose, so its fade-in comes only from the snapshot.
     * Climb actions run on climbPhase, cycling actions on chargePhase, and the rest on fbT.
     */
    private void composeActions(double[] p) {
        if (fbAction != 0) {
            actionLayer(fbAction, BruteClips.ACTION_CLIMB[fbAction]
                    ? climbPhase
                    : BruteClips.ACTION_CYCLE[fbAction] ? chargePhase : fbT);
            System.arraycopy(layer, 0, p, 0, p.length);
        }
        if (upAction != 0 && wUp > 0.0001) {
            actionLayer(upAction, upT);
            // smoothstep so limbs/torso never pop against the locomotion layer
            double w = wUp * wUp * (3 - 2 * wUp);
            for (int b = 0; b < BONES; b++) {
                double m = w * BruteClips.UPPER_MASK[b];
                if (m < 1e-6) continue;
                for (int f = 0; f < FLOATS; f++) {
                    int i = b * FLOATS + f;
                    p[i] += (layer[i] - p[i]) * m;
                }
            }
        }
        if (snapK < 1) {
            // kb 0 shows the snapshot and 1 the live pose; in upper-only mode, bones with a mask
            // of 0 stay fully live.
            double k = snapK * snapK * (3 - 2 * snapK);
            for (int b = 0; b < BONES; b++) {
                double kb = snapUpper
                        ? 1 - (1 - k) * BruteClips.UPPER_MASK[b] : k;
                for (int f = 0; f < FLOATS; f++) {
                    int i = b * FLOATS + f;
                    p[i] = snap[i] + (p[i] - snap[i]) * kb;
                }
            }
        }
    }

    /**
     * Builds an action pose in layer: its clip at full weight, plus an optional additive clip
     * weighted min + (1 - min) * intensity, so min 0.3 with intensity 0.5 gives 0.65, plus head
     * look scaled by the action's look weight.
     */
    private void actionLayer(int action, double t) {
        Arrays.fill(layer, 0);
        sampleAdd(BruteClips.ACTION_CLIP[action], t, 1, false, layer, null);
        int add = BruteClips.ACTION_ADD[action];
        if (add >= 0) {
            double min = BruteClips.ACTION_ADD_MIN[action];
            sampleAdd(add, t, min + (1 - min) * intensity, false, layer, null);
        }
        double lw = BruteClips.ACTION_LOOK[action];
        if (lw > 0) {
            double yaw = lookYaw * DEG * lw;
            double pitch = lookPitch * DEG * lw;
            layer[BruteBone.CHEST.ordinal() * FLOATS + 1] += 0.12 * yaw;
            layer[BruteBone.NECK.ordinal() * FLOATS + 1] += 0.22 * 1.6 * yaw;
            layer[BruteBone.HEAD.ordinal() * FLOATS + 1] += 0.33 * 1.6 * yaw;
            layer[BruteBone.NECK.ordinal() * FLOATS] += 0.25 * 1.6 * pitch;
            layer[BruteBone.HEAD.ordinal() * FLOATS] += 0.6 * pitch;
        }
    }

    private void overlay(int clip, double t, double w) {
        if (w < 0.0001) return;
        Arrays.fill(layer, 0);
        sampleAdd(clip, t, 1, false, layer, null);
        // With w 0.25 each value keeps 75% of acc and takes 25% from the clip.
        double keep = 1 - w;
        for (int i = 0; i < acc.length; i++)
            acc[i] = acc[i] * keep + layer[i] * w;
    }

    /**
     * Adds one clip, weighted by w, and by mul per bone when given, into dst; weights below 0.0001
     * are skipped.
     */
    private void sampleAdd(int clip, double t, double w, boolean mirror,
                           double[] dst, double[] mul) {
        if (w < 0.0001) return;
        double dur = BruteClips.DURATION[clip];
        boolean loop = BruteClips.LOOP[clip];
        // Loop times wrap into [0, dur): with dur 2, t 5.3 becomes 1.3 and -0.5 becomes 1.5.
        if (loop) t -= Math.floor(t / dur) * dur;
        else t = clamp(t, 0, dur);
        double[][] keys = BruteClips.KEYS[clip];
        int[] bones = BruteClips.TRACK_BONE[clip];
        int[] chans = BruteClips.TRACK_CHANNEL[clip];
        for (int i = 0; i < keys.length; i++) {
            evalTrack(keys[i], t, loop, dur, pos);
            int b = bones[i];
            int ch = chans[i];
            double x = pos[0], y = pos[1], z = pos[2];
            if (ch == 0) {
                x *= DEG;
                y *= DEG;
                z *= DEG;
            } else if (ch == 2) {
                x -= 1;
                y -= 1;
                z -= 1;
            }
            // Mirroring swaps the bone through MIRROR, negates rotation y and z, and negates
            // position x.
            if (mirror) {
                b = MIRROR[b];
                if (ch == 0) {
                    y = -y;
                    z = -z;
                } else if (ch == 1) x = -x;
            }
            double ww = mul == null ? w : w * mul[b];
            int o = b * FLOATS + ch * 3;
            dst[o] += ww * x;
            dst[o + 1] += ww * y;
            dst[o + 2] += ww * z;
        }
    }

    /** Evaluates a keyframe track (time, x, y, z, interpolation per key):
     *  mode 1 is linear, mode 2 smoothstep, anything else Catmull-Rom.
     *  Looping tracks take their end tangents across the seam. */
    static void evalTrack(double[] k, double t, boolean loop, double dur,
                          double[] o) {
        // Times before the first key or after the last hold that key's value; a single key is
        // constant.
        int n = k.length / 5;
        if (n == 1 || t <= k[0]) {
            o[0] = k[1];
            o[1] = k[2];
            o[2] = k[3];
            return;
        }
        int last = (n - 1) * 5;
        if (t >= k[last]) {
            o[0] = k[last + 1];
            o[1] = k[last + 2];
            o[2] = k[last + 3];
            return;
        }
        // Binary search for the segment where the lo key time is at most t and t is below the hi
        // key time.
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (k[mid * 5] <= t) lo = mid;
            else hi = mid;
        }
        int i0 = lo * 5;
        int i1 = i0 + 5;
        double t0 = k[i0], t1 = k[i1];
        double h = t1 - t0;
        double u = (t - t0) / h;
        int interp = (int) k[i0 + 4];
        for (int c = 0; c < 3; c++) {
            double va = k[i0 + 1 + c];
            double vb = k[i1 + 1 + c];
            double v;
            if (interp == 1) v = va + (vb - va) * u;
            else if (interp == 2) v = va + (vb - va) * (u * u * (3 - 2 * u));
            else {
                // Hermite form: tangents are value per second, so multiplying them by the segment
                // length h puts them into the unit parameter u.
                double m0 = tangent(k, lo, c, n, loop, dur);
                double m1 = tangent(k, lo + 1, c, n, loop, dur);
                double u2 = u * u, u3 = u2 * u;
                v = (2 * u3 - 3 * u2 + 1) * va
                        + (u3 - 2 * u2 + u) * h * m0
                        + (-2 * u3 + 3 * u2) * vb
                        + (u3 - u2) * h * m1;
            }
            o[c] = v;
        }
    }

    private static double tangent(double[] k, int i, int c, int n,
                                  boolean loop, double dur) {
        // At a loop end, the tangent spans from the second-to-last key, shifted back by dur, to
        // the second key, giving both ends the same slope; with fewer than 3 keys it is 0.
        if (loop && (i == 0 || i == n - 1)) {
            if (n < 3) return 0;
            int ai = (n - 2) * 5;
            return (k[6 + c] - k[ai + 1 + c]) / (k[5] - (k[ai] - dur));
        }
        // End keys use one-sided differences, and inner keys use the difference between their two
        // neighbours.
        if (i == 0) return (k[6 + c] - k[1 + c]) / (k[5] - k[0]);
        if (i == n - 1) {
            int ai = (n - 1) * 5, bi = (n - 2) * 5;
            return (k[ai + 1 + c] - k[bi + 1 + c]) / (k[ai] - k[bi]);
        }
        int ai = (i + 1) * 5, bi = (i - 1) * 5;
        return (k[ai + 1 + c] - k[bi + 1 + c]) / (k[ai] - k[bi]);
    }

    /** Pose in {@link BruteBone#ALL} order, nine floats per bone: rotation in
     *  radians, position, scale. The array is reused: read within the frame. */
    public float[] pose() {
        return out;
    }

    /** Footsteps owed since the last call: half-cycle crossings while
     *  grounded and moving, or of the charge cycle during a cycling action. */
    public int consumeFootsteps() {
        int n = pendingSteps;
        pendingSteps = 0;
        return n;
    }

    /** Strongest impact event crossed since the last call, 0 when none. */
    public float consumeImpact() {
        float s = (float) pendingImpact;
        pendingImpact = 0;
        return s;
    }

    /** Play length of an action, seconds; 0 when it has no clip. */
    public static float duration(BruteAction action) {
        // The action's ordinal indexes ACTION_CLIP; a negative clip index means no clip.
        int c = BruteClips.ACTION_CLIP[action.ordinal()];
        return c < 0 ? 0 : (float) BruteClips.DURATION[c];
    }

    /** Completed hand hold-positions since last call. */
    public int consumeHandholds() {
        int n = pendingHolds;
        pendingHolds = 0;
        return n;
    }

    /** Landing strength since last call (0 when none); fires on land only. */
    public float consumeLanding() {
        float s = (float) pendingLanding;
        pendingLanding = 0;
        return s;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Largest step in seconds, so a stall does not jump timers or weights.
     */
    private static final double MAX_DT = 0.25;

    private static final double DEG = Math.PI / 180.0;

    /**
     * Limb travel per full gait cycle, two steps, at scale 1.
     */
    public static final double WALK_STRIDE = 3.2;

    public static final double RUN_STRIDE = 5.5;

    public static final double CROUCH_STRIDE = 2.0;

    public static final double BOUND_STRIDE = 11.0;

    /**
     * Speed-per-scale range over which boundK ramps from 0 to 1.
     */
    public static final double BOUND_SPEED_LO = 0.50;
    public static final double BOUND_SPEED_HI = 0.75;

    /**
     * Left-right bone partners, filled in the static block below.
     */
    private static final int[] MIRROR = new int[BONES];

    static {
        // Swaps the right_ and left_ id prefixes and looks up the match; a bone without a partner
        // maps to itself.
        for (int i = 0; i < BONES; i++) {
            String id = BruteBone.ALL[i].id;
            String other = id.startsWith("right_") ? "left_" + id.substring(6)
                    : id.startsWith("left_") ? "right_" + id.substring(5) : id;
            MIRROR[i] = i;
            for (int j = 0; j < BONES; j++)
                if (BruteBone.ALL[j].id.equals(other)) MIRROR[i] = j;
        }
    }

    /**
     * Bones whose locomotion weight is lowered by the attack slots through armMul.
     */
    private static final int[] RIGHT_ARM_CHAIN = {BruteBone.RIGHT_ARM.ordinal(),
            BruteBone.RIGHT_FOREARM.ordinal(), BruteBone.RIGHT_HAND.ordinal(),
            BruteBone.RIGHT_FINGERS.ordinal(), BruteBone.RIGHT_THUMB.ordinal()};

    private static final int[] LEFT_ARM_CHAIN = {BruteBone.LEFT_ARM.ordinal(),
            BruteBone.LEFT_FOREARM.ordinal(), BruteBone.LEFT_HAND.ordinal(),
            BruteBone.LEFT_FINGERS.ordinal(), BruteBone.LEFT_THUMB.ordinal(),
            BruteBone.DEVICE.ordinal()};

    /** Per-bone weight on the locomotion clips, lowered on the arm that is
     *  attacking. */
    private final double[] armMul = new double[BONES];

}
