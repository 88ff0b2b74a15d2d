/*
 * Computes procedural arm and body poses for casting, one call per hand or body, from a mutable
 * State and from poses supplied through Ext. arm and body each start from a base stance and add
 * timed effects keyed by tick timestamps in State: gestures, the hands-together pose after a
 * completed sign, a release, a fizzle and tracing. They then blend toward shield, sword, whip,
 * reel and bands poses in that fixed order, so later layers override earlier ones. Each layer
 * raises a running weight, and both methods return null while that weight stays near zero.
 * Keyframe tables run through key, which eases between rows with smoothstep, and arm poses are
 * built for one hand and then passed through mirror.
 */
package com.melmelix.mystic.arts.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Procedural arm and body poses for casting.
 *
 * <p>An arm pose is three numbers, {@code [x, in, out]}, given for one hand
 * and mirrored for the other by {@link #mirror}.  Gestures, releases, weapons
 * and held spells each blend their own pose in by a weight; the caller maps
 * the result onto the skeleton.
 */
final class CastRig {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private CastRig() {}

    /** Poses supplied by the active weapon or spell. */
    interface Ext {
        /** Shield pose for the given hand, or null for the default. */
        float[] shield(boolean right);
        /** Whip hand pose at the given age; a negative age asks for the rest pose. */
        float[] whip(boolean right, float now, float age, int index);
        /** Blade swing pose at swing progress ts, starting from the guard pose. */
        float[] swing(int slash, float ts, float[] at);
        /**
         * Length of the given slash in ticks; arm and body divide the time since swingAt by it to
         * get swing progress ts, so a swing runs while 0 <= ts < 1.
         */
        float swingTicks(int slash);
        /** Reel state {weight, tug, strain, lean}, or null when not reeling. */
        float[] reel(float now);
    }

    static final float PI = (float) Math.PI;
    static final float TAU = (float) (Math.PI * 2);

    /**
     * Tests lo before hi, so the result is lo for values under lo and min(value, hi) otherwise;
     * clamp(1.3, 0, 1) is 1.
     */
    static float clamp(float value, float lo, float hi) {
        return value < lo ? lo : Math.min(value, hi);
    }

    /**
     * k is not clamped: 0 gives a, 1 gives b, and values outside [0, 1] extrapolate, so callers
     * pass clamped or smoothed weights; lerp(0.25, 2, 6) is 3.
     */
    static float lerp(float k, float a, float b) {
        return a + (b - a) * k;
    }

    /** Smoothstep over [0, 1]. */
    static float smooth(float t) {
        // Clamping first makes inputs outside [0, 1] hold the end values, which lets expressions
        // such as 1 - smooth((u - 0.6) / 0.4) act as fade windows that stay at 1 before u = 0.6
        // and at 0 after u = 1.
        t = clamp(t, 0f, 1f);
        // Cubic with zero slope at both ends; smooth(0.25) = 0.0625 * 2.5 = 0.15625 and
        // smooth(0.5) = 0.5.
        return t * t * (3f - 2f * t);
    }

    private static float sin(float a) {
        return (float) Math.sin(a);
    }

    private static float cos(float a) {
        return (float) Math.cos(a);
    }

    /** Keyframe table: rows of {time, value x width}; adds the smoothed value at u, scaled, into the target. */
    private static void key(float u, float[] into, float scale, int width, float... v) {
        // Each row is width + 1 floats, so n counts whole rows; trailing floats that do not fill a
        // row are ignored.
        int w = width + 1, n = v.length / w;
        for (int i = 0; i < n - 1; i++) {
            float a = v[i * w], b = v[(i + 1) * w];
            // The first segment containing u wins; a u before the first time or after the last
            // adds nothing, and a u equal to a shared row time gives the same value from either
            // side.
            if (u >= a && u <= b) {
                // The 1e-4 floor keeps two rows with equal times from dividing by zero. Example:
                // rows (0, 0) and (0.22, 0.5) at u = 0.11 give k = smooth(0.5) = 0.5 and add 0.25
                // * scale.
                float k = smooth((u - a) / Math.max(1e-4f, b - a));
                for (int j = 0; j < width; j++) {
                    // Adds rather than assigns, so gestures active at the same time sum their
                    // offsets into one target.
                    into[j] += scale * lerp(k, v[i * w + 1 + j], v[(i + 1) * w + 1 + j]);
                }
                return;
            }
        }
    }

    /**
     * Because r starts at zero and key adds into it, the result is the keyframe value itself; for
     * u outside the table it stays {0, 0, 0}.
     */
    private static float[] abs(float u, float... v) {
        float[] r = new float[3];
        key(u, r, 1f, 3, v);
        return r;
    }

    /**
     * Moves each component of into toward pose by k in place; k = 1 replaces into, k = 0 leaves it
     * unchanged, and pose is only read.
     */
    private static void mix(float[] into, float k, float[] pose) {
        for (int i = 0; i < 3; i++) into[i] = lerp(k, into[i], pose[i]);
    }

    /**
     * Base arm pose {x, in, out} before mirroring; arm starts every call from it, and several
     * release tables end on it.
     */
    static final float[] STANCE = {-1.25f, 0.42f, 0.12f};
    /**
     * Right-hand sword guard; the sword release ends on it, and arm and body pass its mirrored
     * form to Ext.swing.
     */
    static final float[] GUARD  = {-0.95f, 0.15f, 0.05f};
    /**
     * Left-hand pose while a sword is held; the left sword release table ends on it.
     */
    static final float[] OFF_HAND = {-1f, 0.3f, 0.3f};
    /**
     * Default shield poses, used when Ext.shield returns null; the shield release ends on them
     * and, since keeps marks shield as held, its weight does not fade at the end.
     */
    static final float[] SHIELD_R = {-1.55f, 0.03f, 0.06f};
    static final float[] SHIELD_L = {-1.08f, 0.55f, 0.08f};
    /**
     * Hands-together pose: the anticipation after a completed sign blends toward it, and every
     * keyframed release table starts from it, so the release takes over without a jump.
     */
    static final float[] TOGETHER = {-1.35f, 0.92f, 0f};

    /** Release kinds. */
    static final int REL_SWORD = 1, REL_WHIP = 2, REL_SHIELD = 3, REL_BOLT = 4, REL_BIND = 5, REL_BALTHAKK = 6, REL_BANDS = 7, REL_IKONN = 20;

    /**
     * Gesture kinds stored in the first slot of each State.gestures entry; gestureDelta and
     * gestureBody give each kind three forms.
     */
    static final int LMB = 0, RMB = 1, BOTH = 2;

    /**
     * A gesture plays over nine ticks: progress is u = (now - start) / GESTURE_TICKS, and entries
     * outside 0..1 are skipped.
     */
    static final float GESTURE_TICKS = 9f;

    private static final float BANDS_WRAP = 6f;

    /**
     * Mutable statics read on every call: gestureAmp scales gesture offsets for arms and body, and
     * bodyAmp scales the final body weight, so changing them affects every State.
     */
    static float gestureAmp = 1f, bodyAmp = 1f;   // scale for gesture and body motion

    /** Adds the arm offset of gesture g in the given form at progress u. */
    static void gestureDelta(int g, int form, boolean right, float u, float[] into) {
        // e is a sine bump that is 0 at u = 0 and u = 1 and 1 at u = 0.5; it keeps the drawn
        // circles from starting or ending off the rest pose.
        float amp = gestureAmp, e = sin(clamp(u, 0f, 1f) * PI);
        // floorMod keeps any form, including negative ones, in 0..2; form -1 plays as form 2.
        form = Math.floorMod(form, 3);
        switch (g) {
            // For LMB the left hand leads with the larger motion and the right follows with a
            // short hold; each table starts and ends at zero, so the offset vanishes at both ends
            // of the gesture.
            case LMB: {
                boolean f1 = !right;          // the lead hand
                switch (form) {
                    case 0 -> {
                        if (f1) {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .22f,.5f,.62f,-.05f, .58f,-.85f,-.6f,.4f, .8f,-.55f,-1f,.7f, 1f,0f,0f,0f);
                        } else {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .3f,.25f,.3f,0f, .7f,.2f,.25f,0f, 1f,0f,0f,0f);
                        }
                    }
                    case 1 -> {
                        if (f1) {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .25f,-1.35f,.3f,0f, .68f,.8f,.3f,0f, .82f,.7f,.25f,0f, 1f,0f,0f,0f);
                        } else {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .3f,.55f,-.15f,.05f, .75f,.55f,-.15f,.05f, 1f,0f,0f,0f);
                        }
                    }
                    default -> {
                        if (f1) {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .25f,.45f,.2f,.25f, .5f,-.38f,-.34f,-.05f, .72f,-.33f,-.34f,-.05f, 1f,0f,0f,0f);
                        } else {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .3f,.4f,.35f,0f, .7f,.45f,.35f,0f, 1f,0f,0f,0f);
                        }
                    }
                }
                break;
            }
            // For RMB the roles swap and the right hand leads.
            case RMB: {
                boolean f1 = right;
                switch (form) {
                    case 0 -> {               // one full circle
                        if (f1) {
                            // th goes once around as u runs from 0 to 1, so x = -0.4 sin th and in
                            // = 0.4 (1 - cos th) trace a circle through the start point. At u =
                            // 0.5, th = PI and e = 1, so x gets -0.15 and in gets 0.8, both times
                            // amp.
                            float th = TAU * smooth(u);
                            into[0] += amp * (-0.40f * sin(th) - 0.15f * e);
                            into[1] += amp * 0.4f * (1 - cos(th));
                        } else {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .3f,.35f,.2f,0f, .7f,.35f,.2f,0f, 1f,0f,0f,0f);
                        }
                    }
                    case 1 -> {
                        if (f1) {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .25f,-.25f,.7f,0f, .65f,-.3f,-1.05f,.25f, .82f,-.25f,-.95f,.25f, 1f,0f,0f,0f);
                        } else {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .3f,.3f,.1f,0f, .7f,.3f,.1f,0f, 1f,0f,0f,0f);
                        }
                    }
                    default -> {              // shrinking spiral
                        if (f1) {
                            // The angle sweeps 0 to 9.424778 radians while the radius 0.476 (1 -
                            // 0.6u) e shrinks with u and with the bump e, so the loop ends back at
                            // zero offset.
                            float th = 9.424778f * smooth(u);
                            float r = 0.34f * (1 - 0.6f * u) * e * 1.4f;
                            into[0] += amp * (-r * sin(th) - 0.45f * e);
                            into[1] += amp * ( r * cos(th) - 0.2f * e);
                        } else {
                            key(u, into, amp, 3, 0f,0f,0f,0f, .3f,.4f,.3f,0f, .7f,.4f,.3f,0f, 1f,0f,0f,0f);
                        }
                    }
                }
                break;
            }
            // BOTH uses one table for both hands; the caller's mirror makes them symmetric.
            case BOTH: {
                switch (form) {
                    case 0 -> key(u, into, amp, 3, 0f,0f,0f,0f, .3f,-.12f,.55f,-.06f, .55f,-.42f,.22f,-.02f, .78f,-.35f,.1f,0f, 1f,0f,0f,0f);
                    case 1 -> key(u, into, amp, 3, 0f,0f,0f,0f, .28f,.05f,.95f,0f, .62f,-.25f,-1.25f,.3f, .82f,-.2f,-1.1f,.3f, 1f,0f,0f,0f);
                    default -> {              // opposed circles for the two hands
                        // The left hand's angle is shifted by PI, so the two hands sit on opposite
                        // sides of their circles at every u.
                        float th = 7.853982f * smooth(u) + (right ? 0f : PI);
                        into[0] += amp * (-0.32f * e * sin(th) - 0.1f * e);
                        into[1] += amp * (0.25f * e + 0.22f * e * cos(th));
                    }
                }
                break;
            }
            // Unknown kinds add nothing.
            default:
                break;
        }
    }

    /** Body contribution per gesture: {twist, bow}. */
    private static void gestureBody(int g, int form, float u, float[] into) {
        // Writes {twist, bow} into into; the caller multiplies the sum by gestureAmp, so these
        // tables are unscaled.
        float e = sin(clamp(u, 0f, 1f) * PI);
        form = Math.floorMod(form, 3);
        switch (g) {
            case LMB -> {
                switch (form) {
                    case 0 -> key(u, into, 1f, 2, 0f,0f,0f, .22f,.2f,.04f, .6f,-.3f,-.04f, .8f,-.28f,-.04f, 1f,0f,0f);
                    case 1 -> key(u, into, 1f, 2, 0f,0f,0f, .25f,.08f,-.1f, .68f,.1f,.14f, 1f,0f,0f);
                    default -> key(u, into, 1f, 2, 0f,0f,0f, .25f,-.22f,-.03f, .5f,.32f,.1f, .72f,.3f,.08f, 1f,0f,0f);
                }
            }
            case RMB -> {
                switch (form) {
                    // Twists through one full sine period on the same smoothed angle as the arm's
                    // circle, ending at zero.
                    case 0 -> into[0] += -0.12f * sin(TAU * smooth(u));
                    case 1 -> key(u, into, 1f, 2, 0f,0f,0f, .25f,-.24f,.03f, .65f,.32f,-.03f, .82f,.28f,-.03f, 1f,0f,0f);
                    default -> { into[0] += -0.2f * e; into[1] += -0.08f * e; }
                }
            }
            case BOTH -> {
                switch (form) {
                    case 0 -> key(u, into, 1f, 2, 0f,0f,0f, .3f,0.0f,-.06f, .55f,0f,.16f, .78f,0f,.12f, 1f,0f,0f);
                    case 1 -> key(u, into, 1f, 2, 0f,0f,0f, .28f,0f,.1f, .62f,0f,-.12f, .82f,0f,-.1f, 1f,0f,0f);
                    default -> into[0] += 0.14f * sin(7.853982f * smooth(u)) * e;
                }
            }
        }
    }

    /** Length of each release animation, in ticks. */
    static float releaseTicks(int release) {
        // arm and body compute release progress as (now - releaseAt) / this value; kinds not
        // listed take 10 ticks.
        return switch (release) {
            case REL_SWORD      -> 12f;
            case REL_WHIP       -> 14f;
            case REL_SHIELD     -> 9f;
            case REL_BOLT       -> 11f;
            case REL_BIND       -> 18f;
            case REL_BALTHAKK   -> 15f;
            case REL_BANDS      -> 13f;
            case REL_IKONN      -> 16f;
            default             -> 10f;
        };
    }

    /** Releases whose end pose is held rather than faded out. */
    private static float keeps(int release) {
        // Used as a weight floor: at the end of a release the weight fades to max(stance, keeps),
        // so shield and bands stay at full weight while the others fall back to the stance weight.
        return (release == REL_SHIELD || release == REL_BANDS) ? 1f : 0f;
    }

    /**
     * Aimed arm poses for the bands; the bands release ends on them, and bandsArm holds them until
     * the bands catch.
     */
    private static final float[] SHOOT_R = {-1.58f, 0.02f, 0.1f};
    private static final float[] SHOOT_L = {-1.5f, 0.15f, 0.1f};

    /** Arm pose for release kind r at progress u, starting from the hands together. */
    static float[] releasePose(int r, boolean right, float u) {
        // Poses are in unmirrored space, and arm passes the result through mirror. Kinds without a
        // right/left split use one table for both hands, and unknown kinds return a fresh copy of
        // STANCE.
        return switch (r) {
            // Example for the right hand at u = 0.15: halfway through the first segment, k =
            // smooth(0.5) = 0.5, so x = lerp(0.5, -1.35, -2.7) = -2.025.
            case REL_SWORD -> right
                    ? abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .30f,-2.7f,.22f, .35f,.65f,GUARD[0],GUARD[1]-.05f,GUARD[2], 1f,GUARD[0],GUARD[1],GUARD[2])
                    : abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .30f,-1.75f,.5f, .1f,.65f,-0.8f,.55f,.15f, 1f,OFF_HAND[0],OFF_HAND[1],OFF_HAND[2]);
            case REL_WHIP -> right
                    ? abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .20f,-1.6f,.0f,.12f, .35f,-1.95f,0f,.12f, .55f,-1.55f,0f,.12f, 1f,STANCE[0],STANCE[1],STANCE[2])
                    : abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .30f,-0.9f,.3f,.27f, 1f,STANCE[0],STANCE[1],STANCE[2]);
            case REL_SHIELD -> right
                    ? abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .30f,-1.2f,1.3f,0f, .62f,SHIELD_R[0]-.1f,SHIELD_R[1]-.2f,SHIELD_R[2]+.1f, 1f,SHIELD_R[0],SHIELD_R[1],SHIELD_R[2])
                    : abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .30f,-1.05f,1.3f,0f, .62f,SHIELD_L[0]-.1f,SHIELD_L[1]-.25f,SHIELD_L[2]+.1f, 1f,SHIELD_L[0],SHIELD_L[1],SHIELD_L[2]);
            case REL_BOLT -> right
                    ? abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .22f,-.6f,-.2f,.2f, .42f,-1.62f,.08f,.02f, .56f,-1.9f,.05f,.04f, .72f,-1.7f,.06f,.02f, 1f,STANCE[0],STANCE[1],STANCE[2])
                    : abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .22f,-1.5f,.18f,.05f, .42f,-0.85f,.6f,.1f, .72f,-0.9f,.58f,.1f, 1f,STANCE[0],STANCE[1],STANCE[2]);
            // Rows 0.84 and 0.92 are equal, so the arm pauses there before returning to STANCE.
            case REL_BIND -> abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .25f,-0.8f,-.2f,.22f, .38f,-0.75f,-.25f,.22f, .62f,-2f,.05f,.2f, .84f,-1.3f,1.15f,0f, .92f,-1.3f,1.15f,0f, 1f,STANCE[0],STANCE[1],STANCE[2]);
            case REL_BALTHAKK -> abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .22f,-2.5f,-.25f,.3f, .42f,-0.75f,.1f,.12f, .75f,-0.6f,.1f,.12f, 1f,STANCE[0],STANCE[1],STANCE[2]);
            case REL_BANDS -> right
                    ? abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .28f,-.75f,.35f,.2f, .52f,-1.66f,-.04f,.1f, 1f,SHOOT_R[0],SHOOT_R[1],SHOOT_R[2])
                    : abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .28f,-0.9f,.7f,.05f, .52f,-1.58f,.1f,.12f, 1f,SHOOT_L[0],SHOOT_L[1],SHOOT_L[2]);
            case REL_IKONN -> abs(u, 0f,TOGETHER[0],TOGETHER[1],TOGETHER[2], .20f,-1.1f,1.1f,0f, .5f,-1.55f,-1.25f,.1f, .80f,-1.5f,-1.2f,.1f, 1f,STANCE[0],STANCE[1],STANCE[2]);
            default -> new float[]{STANCE[0], STANCE[1], STANCE[2]};
        };
    }

    /** Body contribution for release kind r at progress u: {twist, bow}. */
    private static float[] releaseBody(int r, float u) {
        // d starts at zero, and unknown kinds leave it so; each table ends at {0, 0} except bands,
        // which ends at {-0.2, 0.05} and is kept at full weight because keeps marks bands as held.
        float[] d = new float[2];
        switch (r) {
            case REL_SWORD -> key(u, d, 1f, 2, 0f,0f,0f, .3f,.3f,-.08f, .65f,-.3f,.1f, 1f,0f,0f);
            case REL_WHIP -> key(u, d, 1f, 2, 0f,0f,0f, .2f,.25f,-.04f, .38f,-.32f,.08f, .6f,-.25f,.05f, 1f,0f,0f);
            case REL_SHIELD -> key(u, d, 1f, 2, 0f,0f,0f, .3f,0f,-.06f, .62f,0f,.1f, 1f,0f,0f);
            case REL_BOLT -> key(u, d, 1f, 2, 0f,0f,0f, .22f,.36f,-.04f, .42f,-.42f,.16f, .56f,-.3f,.04f, 1f,0f,0f);
            case REL_BIND -> key(u, d, 1f, 2, 0f,0f,0f, .3f,0f,.32f, .62f,0f,-.1f, .84f,0f,.06f, 1f,0f,0f);
            case REL_BALTHAKK -> key(u, d, 1f, 2, 0f,0f,0f, .22f,0f,-.12f, .42f,0f,.26f, .75f,0f,.2f, 1f,0f,0f);
            case REL_BANDS -> key(u, d, 1f, 2, 0f,0f,0f, .28f,.3f,-.05f, .52f,-.26f,.16f, 1f,-.2f,.05f);
            case REL_IKONN -> key(u, d, 1f, 2, 0f,0f,0f, .2f,0f,.08f, .5f,0f,-.12f, 1f,0f,0f);
            default -> { }
        }
        return d;
    }

    /** Bands arm poses: hold, haul and yank. */
    private static final float[] B_HOLD_R = {-1.3f, 0.22f, 0.1f};
    /**
     * Targets for bandsArm: a hand starts at hold, moves toward haul by the hauling beat and
     * toward yank by strain.
     */
    private static final float[] B_HOLD_L = {-1.4f, 0.8f, 0f};
    private static final float[] B_HAUL_R = {-0.72f, -0.08f, 0.22f};
    private static final float[] B_HAUL_L = {-0.85f, 0.7f, 0.05f};
    private static final float[] B_YANK_R = {-1.64f, 0.1f, 0.05f};
    private static final float[] B_YANK_L = {-1.6f, 0.45f, 0.02f};

    /** Reel arm poses: hold, tug and strain. */
    private static final float[] R_HOLD_R  = {-1.36f, 0.14f, 0.08f};
    /**
     * Targets for reelArm: hold, then toward tug by smooth(tug) and toward strain by 0.85 times
     * strain.
     */
    private static final float[] R_HOLD_L  = {-0.80f, 0.8f, 0f};
    private static final float[] R_TUG_R   = {-0.62f, -.12f, 0.24f};
    private static final float[] R_TUG_L   = {-0.38f, .5f, 0.1f};
    private static final float[] R_STRAIN_R = {-1.68f, 0.05f, 0.05f};
    private static final float[] R_STRAIN_L = {-1.45f, 0.52f, 0f};

    /** Indices into the array returned by {@link #body}. */
    static final int TWIST = 0, LEAN = 1, BOW = 2,
            R_LEG = 3,L_LEG = 6, LEG_W = 9, BODY_W = 10, BODY_N = 11;

    /** Foot poses, right then left, three values each. */
    private static final float[] FEET_CAST = {0.08f, 0f, .07f,  -0.12f, 0f, -.07f};
    /**
     * Foot targets: body starts at FEET_CAST and blends to sword, whip (also used while shielding)
     * or tug by each layer's weight; bands move from cast to tug as they catch.
     */
    private static final float[] FEET_SWORD = {-0.40f, .10f, .07f,  0.36f, -.18f, -.13f};
    private static final float[] FEET_WHIP = {-0.14f, .05f, .12f,  0.12f, -.08f, -.12f};
    private static final float[] FEET_TUG = {-0.52f, .10f, .10f,  0.46f, -.22f, -.16f};

    /**
     * Blends the six foot values, out[R_LEG] through out[L_LEG + 2], toward pose by k in place.
     */
    private static void feet(float[] b, float k, float[] pose) {
        for (int i = 0; i < 6; i++) b[R_LEG + i] = lerp(k, b[R_LEG + i], pose[i]);
    }

    /** Arm pose while reeling; reel is {weight, tug, strain, lean}. */
    static float[] reelArm(boolean right, float[] reel, float now) {
        // The reel values are clamped here, so out-of-range input from Ext.reel cannot overshoot a
        // pose; reel[0], the weight, is applied by the callers instead.
        float tug = clamp(reel[1], 0f, 1f);
        float strain = clamp(reel[2], 0f, 1f);
        float lean = clamp(reel[3], -1f, 1f);
        // Cloned because the lines below change q; writing into R_HOLD_R or R_HOLD_L would shift
        // the pose on every later call.
        float[] q = right ? R_HOLD_R.clone() : R_HOLD_L.clone();
        q[0] += 0.12f * lean;
        // Example for the right hand with lean 0 and strain 0: tug 0.5 gives smooth 0.5, so x
        // moves halfway from -1.36 to -0.62, to -0.99.
        mix(q, smooth(tug), right ? R_TUG_R : R_TUG_L);
        // Strain can pull at most 85% of the way toward its pose, and it is mixed after tug, so it
        // dominates when both are high.
        mix(q, clamp(strain * 0.85f, 0f, 1f), right ? R_STRAIN_R : R_STRAIN_L);
        // Tremor size grows from 30% when relaxed to full at tug or strain 1; the phase offsets
        // keep the two hands out of step.
        float tense = 0.3f + 0.7f * Math.max(strain, tug);
        q[0] += sin(now * 2.5f + (right ? 0f : 1.3f)) * 0.02f * tense;
        q[1] += sin(now * 2.1f + (right ? 0.5f : 0f)) * 0.014f * tense;
        return q;
    }

    /** Arm pose {x, in, out, weight} for one hand, or null when the rig has nothing to add. */
    static float[] arm(State s, boolean right, float now, float partial, Ext ext) {
        // Each K/KO pair is blended by partial, from the KO value at partial 0 to the K value at
        // partial 1, so the pose moves smoothly between ticks.
        float stance = lerp(partial, s.stanceKO, s.stanceK);
        float sword = lerp(partial, s.swordKO, s.swordK);
        float shield = lerp(partial, s.shieldKO, s.shieldK);
        // The pose stays in unmirrored space until res is formed by mirror; w keeps the strongest
        // weight of any active layer, starting from the stance weight.
        float x = STANCE[0], in = STANCE[1], out = STANCE[2];
        float w = stance;
        // idle sway
        x += sin(now * 0.08f + (right ? 0f : 1.3f)) * 0.035f;
        in += sin(now * 0.05f + (right ? 0.7f : 0f)) * 0.02f;

        float[] d = new float[3];
        for (float[] g : s.gestures) {
            float u = (now - g[1]) / GESTURE_TICKS;
            if (u < 0 || u > 1) continue;
            // An entry with only two slots plays form 0.
            gestureDelta((int) g[0], g.length > 2 ? (int) g[2] : 0, right, u, d);
            // Weight stays at 1 until 60% of the gesture, then fades to the stance weight by its
            // end; with stance 0 at u = 0.8 it is 1 - 0.5 = 0.5.
            w = Math.max(w, 1f - smooth((u - 0.6f) / 0.4f) * (1f - stance));
        }
        x += d[0];
        in += d[1];
        out += d[2];

        // Hands come together once a sign is complete, until the release takes over.
        float ta = now - s.completeAt;
        // ant rises over four ticks after completeAt, holds, then falls between 12 and 16 ticks;
        // with the -100 default it is 0 for any now >= 0.
        float ant = ta < 0 ? 0f : smooth(ta / 4f) * (1f - smooth((ta - 12f) / 4f));
        float tr = now - s.releaseAt;
        float relDur = releaseTicks(s.release);
        // A release counts only inside [releaseAt, releaseAt + releaseTicks); the hands-together
        // blend is turned off there so the release tables, which start from that pose, take over.
        boolean releasing = tr >= 0 && tr < relDur;
        if (releasing) ant = 0f;
        if (ant > 0f) {
            x = lerp(ant, x, TOGETHER[0]);
            in = lerp(ant, in, TOGETHER[1]);
            out = lerp(ant, out, TOGETHER[2]);
            w = Math.max(w, ant);
        }
        if (releasing) {
            // The release replaces x, in and out outright, dropping the sway and gesture offsets;
            // fizzle and tracing below are applied on top of it.
            float u = tr / relDur;
            float[] r = releasePose(s.release, right, u);
            // With stance 0 and a kind that fades, k is 1 until u = 0.85 and falls toward 0 by the
            // end, 0.5 at u = 0.925; for shield and bands keeps holds it at 1.
            float k = 1f - smooth((u - 0.85f) / 0.15f) * (1f - Math.max(stance, keeps(s.release)));
            x = r[0];
            in = r[1];
            out = r[2];
            w = Math.max(w, k);
        }
        // Fizzle: arms drop and shake.
        float tf = now - s.fizzleAt;
        // Fizzle lasts 12 ticks: the bump e adds up to 0.55 to x at six ticks, and the shake on in
        // decays linearly to zero.
        if (tf >= 0 && tf < 12f) {
            float u = tf / 12f, e = sin(u * PI);
            x += 0.55f * e;
            in += -0.15f * e + sin(now * 2.6f) * 0.08f * (1f - u);
            out += 0.1f * e;
            w = Math.max(w, e * 0.9f);
        }
        // Tracing: the right hand draws a circle, the left holds still.
        float tt = now - s.traceAt;
        // The window runs traceTicks plus a 6-tick fade-out, and k fades in over the first 5
        // ticks.
        if (tt >= 0 && tt < s.traceTicks + 6) {
            float u = clamp(tt / s.traceTicks, 0f, 1f);
            float k = smooth(tt / 5f) * (1f - smooth((tt - s.traceTicks) / 6f));
            if (right) {
                // The right hand goes once around a circle of radius 0.42 centred at (-1.95, 0.1),
                // starting at x = -2.37; u to the power 0.9 runs slightly ahead of u early on.
                float th = -TAU * (float) Math.pow(u, 0.9);
                x = lerp(k, x, -1.95f - 0.42f * cos(th));
                in = lerp(k, in, 0.1f + 0.42f * sin(th));
                out = lerp(k, out, 0.1f);
            } else {
                x = lerp(k, x, -1.5f + sin(now * 0.3f) * 0.015f);
                in = lerp(k, in, 0.22f);
                out = lerp(k, out, 0.04f);
            }
            w = Math.max(w, k);
        }

        // tr2 rises from 0 to 1 over a release and is 1 outside one, so shield, sword, whip and
        // reel poses are held back while a release plays and return as it finishes.
        float tr2 = releasing ? smooth(tr / relDur) : 1f;
        if (shield > 0.001f) {
            // Ext.shield poses are blended before mirror, so they are in the same unmirrored space
            // as the defaults.
            float[] pose = ext.shield(right);
            if (pose == null) pose = right ? SHIELD_R : SHIELD_L;
            // The pose blends by shield times tr2, but the weight takes the full shield value.
            float k = shield * tr2;
            float sway = sin(now * 0.11f) * 0.02f;
            x = lerp(k, x, pose[0] + sway);
            in = lerp(k, in, pose[1]);
            out = lerp(k, out, pose[2]);
            w = Math.max(w, shield);
        }
        // From here on the layers blend in mirrored space, so sword, whip, reel and bands poses
        // are mirrored before mixing.
        float[] res = mirror(right, x, in, out);
        // A sword pose needs the shield below half, and a full stance weight makes 1 - stance zero
        // and silences it.
        if (sword > 0.001f && shield < 0.5f) {
            float k = sword * (1f - stance) * tr2;
            float ts = (now - s.swingAt) / ext.swingTicks(s.swingIndex);
            float[] g;
            if (right) {
                g = mirror(true, GUARD[0] + sin(now * 0.09f) * 0.03f, GUARD[1], GUARD[2]);
                // While a swing runs, Ext.swing replaces the guard and receives it already
                // mirrored.
                if (ts >= 0 && ts < 1) g = ext.swing(s.swingIndex, ts, g);
            } else {
                float[] o = {OFF_HAND[0] + sin(now * 0.09f + 1.2f) * 0.03f, OFF_HAND[1], OFF_HAND[2]};
                // slashEnv is 0 outside a swing, so the left hand stays at the off-hand pose
                // except during a cut.
                mix(o, slashEnv(ts), new float[]{-0.35f, -0.25f, 0.55f});
                g = mirror(false, o[0], o[1], o[2]);
            }
            mix(res, k, g);
            // Combines weights as w + k(1 - w), so w 0.4 and k 0.5 give 0.7; the max keeps the
            // result at least k.
            w = Math.max(w * (1f - k) + k, k);
        }
        float whip = lerp(partial, s.whipKO, s.whipK);
        // The whip layer runs only with no sword and the shield below half; Ext.whip returns an
        // unmirrored pose.
        if (whip > 0.001f && shield < 0.5f && sword <= 0.001f) {
            float k = whip * (1f - stance) * tr2;
            float[] h = ext.whip(right, now, now - s.whipAt, s.whipIndex);
            mix(res, k, mirror(right, h[0], h[1], h[2]));
            w = Math.max(w * (1f - k) + k, k);
        }
        // Ext.reel is not asked while the shield is at least half up.
        float[] reel = shield < 0.5f ? ext.reel(now) : null;
        if (reel != null && reel[0] > 0.001f) {
            float k = clamp(reel[0], 0f, 1f) * tr2;
            float[] h = reelArm(right, reel, now);
            mix(res, k, mirror(right, h[0], h[1], h[2]));
            w = Math.max(w * (1f - k) + k, k);
        }
        float bands = lerp(partial, s.bandsKO, s.bandsK);
        if (bands > 0.001f && shield < 0.5f) {
            // Bands weight waits until 9.1 of the 13 bands-release ticks after bandsAt, then eases
            // in to full at 13 ticks; unlike the other layers it does not use tr2.
            float k = bands * smooth((now - s.bandsAt - releaseTicks(REL_BANDS) * 0.7f)
                    / (releaseTicks(REL_BANDS) * 0.3f));
            float[] h = bandsArm(s, right, now);
            mix(res, k, mirror(right, h[0], h[1], h[2]));
            w = Math.max(w * (1f - k) + k, k);
        }
        // The weight is clamped to [0, 1], but the pose itself is not scaled by it.
        if (w <= 0.001f) return null;
        return new float[]{res[0], res[1], res[2], clamp(w, 0f, 1f)};
    }

    /**
     * Body pose: {twist, lean, bow, right foot x3, left foot x3, leg weight,
     * body weight}, or null when the rig has nothing to add.
     */
    static float[] body(State s, float now, float partial, Ext ext) {
        // Same layer order and K/KO blending as arm, but the layers write twist, lean, bow and the
        // feet instead of hand positions.
        float stance = lerp(partial, s.stanceKO, s.stanceK);
        float sword = lerp(partial, s.swordKO, s.swordK);
        float shield = lerp(partial, s.shieldKO, s.shieldK);
        float whip = lerp(partial, s.whipKO, s.whipK);
        float ground = lerp(partial, s.groundKO, s.groundK);
        float move = lerp(partial, s.moveKO, s.moveK);
        float bands = lerp(partial, s.bandsKO, s.bandsK);
        float[] out = new float[BODY_N];
        float twist = 0f, lean = 0f, bow = 0f, w = stance;
        // Feet start fully at the casting stance, and later layers blend away from it by their own
        // weights.
        feet(out, 1f, FEET_CAST);

        float[] d = new float[2];
        for (float[] g : s.gestures) {
            float u = (now - g[1]) / GESTURE_TICKS;
            if (u < 0 || u > 1) continue;
            gestureBody((int) g[0], g.length > 2 ? (int) g[2] : 0, u, d);
            w = Math.max(w, 1f - smooth((u - 0.6f) / 0.4f) * (1f - stance));
        }
        // Gesture body offsets are summed unscaled and multiplied by gestureAmp once here.
        twist += d[0] * gestureAmp;
        bow += d[1] * gestureAmp;

        float ta = now - s.completeAt, tr = now - s.releaseAt;
        float relDur = releaseTicks(s.release);
        boolean releasing = tr >= 0 && tr < relDur;
        // Unlike arm, the hands-together bow of up to -0.05 is skipped entirely during a release.
        if (!releasing && ta >= 0) {
            float ant = smooth(ta / 4f) * (1f - smooth((ta - 12f) / 4f));
            bow += -0.05f * ant;
            w = Math.max(w, ant);
        }
        if (releasing) {
            float u = tr / relDur;
            float[] r = releaseBody(s.release, u);
            twist += r[0];
            bow += r[1];
            w = Math.max(w, 1f - smooth((u - 0.85f) / 0.15f) * (1f - Math.max(stance, keeps(s.release))));
        }
        // Fizzle: a short bow.
        float tf = now - s.fizzleAt;
        if (tf >= 0 && tf < 12f) {
            float u = tf / 12f, e = sin(u * PI);
            bow += 0.14f * e;
            w = Math.max(w, e * 0.9f);
        }
        // Tracing: the body turns a little with the drawing hand.
        float tt = now - s.traceAt;
        if (tt >= 0 && tt < s.traceTicks + 6) {
            float k = smooth(tt / 5f) * (1f - smooth((tt - s.traceTicks) / 6f));
            twist += 0.16f * k;
            w = Math.max(w, k);
        }

        float tr2 = releasing ? smooth(tr / relDur) : 1f;
        if (shield > 0.001f) {
            feet(out, shield, FEET_WHIP);
            // The shield plants the feet in the whip stance, cancels twist in proportion and
            // settles bow toward 0.07; tr2 does not hold it back.
            twist *= (1f - shield); bow = lerp(shield, bow, 0.07f); w = Math.max(w, shield);
        }
        if (sword > 0.001f && shield < 0.5f) {
            float k = sword * (1f - stance) * tr2;
            float ts = (now - s.swingAt) / ext.swingTicks(s.swingIndex), tw = -0.36f, bw = 0.06f, ln = 0f;
            float[] guard = mirror(true, GUARD[0], GUARD[1], GUARD[2]);
            if (ts >= 0 && ts < 1) {
                float[] at = ext.swing(s.swingIndex, ts, guard);
                float env = slashEnv(ts);
                // The change in the hand's in value turns the body: at[1] - guard[1] = 0.5 adds
                // 0.21 to the guard twist of -0.36, giving -0.15, while the bow follows the change
                // in x, scaled by the slash envelope.
                tw += clamp(0.42f * (at[1] - guard[1]), -0.55f, 0.55f);
                bw += env * clamp(0.16f + 0.14f * (at[0] - guard[0]), -0.12f, 0.3f);
                ln += 0.07f * env;
            } else {
                tw += sin(now * 0.06f) * 0.02f;   // breathing at guard
            }
            feet(out, k, FEET_SWORD);
            // Once the feet are blended to FEET_SWORD, the cut lowers out[R_LEG] by up to 0.20 and
            // raises out[L_LEG] by up to 0.16 at the envelope's peak.
            if (ts >= 0 && ts < 1) {   // step into the cut
                float env = slashEnv(ts) * k;
                out[R_LEG] -= 0.20f * env;
                out[L_LEG] += 0.16f * env;
            }
            twist = lerp(k, twist, tw); bow = lerp(k, bow, bw); lean = lerp(k, lean, ln);
            w = Math.max(w * (1f - k) + k, k);
        }
        if (whip > 0.001f && shield < 0.5f && sword <= 0.001f) {
            float k = whip * (1f - stance) * tr2;
            float[] h = ext.whip(true, now, now - s.whipAt, s.whipIndex);
            // An age of -1 asks Ext.whip for the rest pose, so the body follows only how far the
            // right hand has moved from rest; 0.5 more in gives a twist of -0.2.
            float[] rest = ext.whip(true, now, -1f, s.whipIndex);
            float tw = clamp(-0.4f * (h[1] - rest[1]), -0.5f, 0.5f);
            float bw = clamp(0.12f * (h[0] - rest[0]), -0.14f, 0.2f);
            feet(out, k, FEET_WHIP);
            twist = lerp(k, twist, tw); bow = lerp(k, bow, bw); lean = lerp(k, lean, 0f);
            w = Math.max(w * (1f - k) + k, k);
        }
        float[] reel = shield < 0.5f ? ext.reel(now) : null;
        if (reel != null && reel[0] > 0.001f) {
            float k = clamp(reel[0], 0f, 1f) * tr2;
            // Clamped the same way as in reelArm: tug raises twist and lowers lean and bow, strain
            // does the reverse for each, adding up to 0.30 of bow.
            float tug = smooth(clamp(reel[1], 0f, 1f)), strain = clamp(reel[2], 0f, 1f),
                    sl = clamp(reel[3], -1f, 1f);
            feet(out, k, FEET_TUG);
            out[R_LEG] += k * (0.10f * tug - 0.14f * strain);
            out[L_LEG] += k * (-0.08f * tug + 0.20f * strain);
            twist = lerp(k, twist, -0.46f + 0.20f * tug - 0.12f * strain);
            lean = lerp(k, lean, -0.12f - 0.10f * sl - 0.16f * tug + 0.26f * strain);
            bow = lerp(k, bow, 0.05f - 0.08f * tug + 0.30f * strain);
            w = Math.max(w * (1f - k) + k, k);
        }
        if (bands > 0.001f && shield < 0.5f) {
            float k = bands * smooth((now - s.bandsAt - releaseTicks(REL_BANDS) * 0.7f)
                    / (releaseTicks(REL_BANDS) * 0.3f));
            // held is 0 until the bands reach their target and 1 four ticks later; before that the
            // body holds a -0.2 twist, 0.05 bow and no lean, and after it follows the hauling
            // beats and strain.
            float held = bandsCaught(s, now), strain = bandsStrain(s, now);
            float hr = haul(s, now, true), hl = haul(s, now, false);
            float pull = clamp(lerp(partial, s.bandsPullO, s.bandsPull), -1f, 1f);
            // heavy grows from 0.6 to 1 with bandsStrength and makes the lean more negative once
            // the bands catch.
            float heavy = 0.6f + 0.4f * s.bandsStrength;
            // Feet move from the casting stance to the tugging stance once the bands catch.
            float[] f = FEET_CAST.clone();
            for (int i = 0; i < 6; i++) {
                f[i] = lerp(held, f[i], FEET_TUG[i]);
            }
            feet(out, k, f);
            out[R_LEG] += k * held * -0.16f * strain;
            out[L_LEG] += k * held * 0.2f * strain;
            // After the catch, twist swings with the difference between the two hands' hauling
            // beats, which are half a period apart, and flattens as strain rises.
            twist = lerp(k, twist, lerp(held, -0.20f,
                    -0.3f + 0.26f * (hr - hl) * (1f - strain)));
            lean = lerp(k, lean, held * (
                    -0.17f * heavy
                    - 0.07f * Math.max(hr, hl) * (1f - strain)
                    - 0.1f * pull
                    + 0.3f * strain));
            bow = lerp(k, bow, lerp(held, 0.05f, 0.02f + 0.28f * strain));
            w = Math.max(w * (1f - k) + k, k);
        }

        // bodyAmp is applied after the clamp, so a bodyAmp of 0 makes body return null.
        w = clamp(w, 0f, 1f) * bodyAmp;
        if (w <= 0.001f) return null;

        // Ground scales each output differently: at ground 0 twist keeps half, bow keeps 40% and
        // lean vanishes; LEG_W also drops to 15% at full move, so ground 1, move 1 and w 0.8 give
        // 0.12. The foot values themselves are not scaled.
        out[TWIST] = twist * w * (0.5f + 0.5f * ground);
        out[LEAN] = lean * w * ground;
        out[BOW] = bow * w * (0.4f + 0.6f * ground);
        out[LEG_W] = w * ground * (1f - 0.85f * move);
        out[BODY_W] = w;
        return out;
    }

    /** Right hand keeps x and out and negates in; the left keeps in and negates out. */
    static float[] mirror(boolean right, float across, float raised, float forward) {
        // Example: mirror(true, -0.95, 0.15, 0.05) gives {-0.95, -0.15, 0.05}, and mirror(false,
        // -0.95, 0.15, 0.05) gives {-0.95, 0.15, -0.05}.
        return right ? new float[]{across, -raised, forward} : new float[]{across, raised, -forward};
    }

    /**
     * Mutable animation state read by arm, body and the bands helpers; times share the tick units
     * of now, and each K field pairs with a KO field that the methods blend by partial.
     */
    static class State {
        float stanceK, stanceKO, swordK, swordKO, shieldK, shieldKO, whipK, whipKO;
        boolean stanceOn;
        /**
         * The form slot is optional and defaults to form 0; entries outside their nine ticks are
         * skipped by arm and body.
         */
        final List<float[]> gestures = new ArrayList<>();  // {kind, start, form}
        /**
         * -100 puts each event far enough in the past that the release, fizzle and hands-together
         * windows, at most 18 ticks, have ended for any now >= 0.
         */
        float completeAt = -100f, releaseAt = -100f, fizzleAt = -100f, swingAt = -100f, traceAt = -100f;
        int release, swingIndex, traceTicks;
        float whipAt = -100f;
        int whipIndex;
        long seen;
        final int[] forms = new int[3];
        float groundK, groundKO, moveK, moveKO;
        /**
         * The bands reach their target bandsTravel ticks after bandsAt; strain builds over
         * bandsHold, and bandsStrength sets both the haul period and the strain size.
         */
        float bandsAt = -100f, bandsTravel, bandsHold, bandsStrength;
        int bandsTarget = -1; boolean bandsOn;
        float bandsK, bandsKO;
        float bandsPull, bandsPullO, bandsDist = -1f;
    }

    /** Strain on the bands, averaged over a short window of past ticks. */
    static float bandsStrain(State s, float now) {
        // Samples rawStrain at now, now - 0.8, and so on down to now - 4.0, then averages the six
        // and scales by 1.5 with a cap of 1; an average of 0.5 gives 0.75, and any average of 2/3
        // or more gives 1.
        float sum = 0f;
        for (int i = 0; i < 6; i++) sum += rawStrain(s, now - i * 0.8f);
        return Math.min(1f, sum / 6f * 1.5f);
    }

    /** Periodic pulls that grow stronger and more frequent as the hold goes on. */
    private static float rawStrain(State s, float now) {
        // There is no strain unless bandsOn; strength is floored at 0.2 for both timing and size
        // below.
        if (!s.bandsOn) return 0f;
        float strength = Math.max(0.2f, s.bandsStrength);
        // caught counts from six ticks after the bands arrive, so strain starts only after that
        // grace period.
        float caught = now - (s.bandsAt + s.bandsTravel) - 6f;
        if (caught < 0) return 0f;
        // u is progress through the rest of the hold; the span is floored at one tick, so a short
        // hold cannot divide by zero or by a negative.
        float u = clamp(caught / Math.max(1f, s.bandsHold - 6f), 0f, 1f);
        // The cycle shortens from 26 to 9 ticks across the hold and is divided by 0.6 + strength;
        // strength 0.4 leaves it unchanged, and strength 1 gives 16.25 down to 5.625.
        float cycle = lerp(u, 26f, 9f) / (0.6f + strength);
        float ph = caught % cycle / cycle;
        // Each cycle opens with a half-sine pull over its first 35% and rests for the remainder;
        // the pull grows from 35% to full over the hold and is capped by min(1, 0.4 + strength).
        float pull = ph < 0.35f ? sin(ph / 0.35f * PI) : 0f;
        return pull * (0.35f + 0.65f * u) * Math.min(1f, 0.4f + strength);
    }

    /** 0 until the bands reach the target, easing to 1 over four ticks. */
    static float bandsCaught(State s, float now) {
        // Two ticks after arrival gives smooth(0.5) = 0.5; before arrival the negative input
        // clamps to 0, which bandsArm tests for.
        return smooth((now - (s.bandsAt + s.bandsTravel)) / 4f);
    }

    /** Hauling beat for one hand, 0..1; the two hands are half a period apart. */
    private static float haul(State s, float now, boolean right) {
        // The period grows from 15 to 24 ticks as bandsStrength goes from 0 to 1, so stronger
        // bands haul more slowly.
        float period = 15f + 9f * s.bandsStrength;
        float ph = (now - s.bandsAt) / period + (right ? 0f : 0.5f);
        // Subtracting the floor keeps the phase in [0, 1), even for times before bandsAt.
        ph -= (float) Math.floor(ph);
        // Each beat rises over the first 30%, holds at 1 until 55% and eases back over the last
        // 45%; ph 0.15 gives 0.5.
        return ph < 0.30f ? smooth(ph / 0.30f)
                : ph < 0.55f ? 1f
                : 1f - smooth((ph - 0.55f) / 0.45f);
    }

    /** Arm pose while holding the bands: aimed until they catch, then hauling. */
    static float[] bandsArm(State s, boolean right, float now) {
        // Cloned because p is changed below and returned.
        float[] p = right ? SHOOT_R.clone() : SHOOT_L.clone();
        float caught = bandsCaught(s, now);
        if (caught <= 0f) {
            p[0] += sin(now * 0.9f + (right ? 0f : 1.7f)) * 0.012f;
            return p;
        }
        float strain = bandsStrain(s, now);
        // Strain cuts the haul by up to 70%, and stronger bands cut it by up to a further 25%; the
        // haul, yank and tremor all build on a fresh clone of the hold pose.
        float h = haul(s, now, right) * (1f - 0.7f * strain) * (0.75f + 0.25f * (1f - s.bandsStrength));
        float[] q = right ? B_HOLD_R.clone() : B_HOLD_L.clone();
        mix(q, h, right ? B_HAUL_R : B_HAUL_L);
        mix(q, clamp(strain * 0.9f, 0f, 1f), right ? B_YANK_R : B_YANK_L);
        float tense = 0.35f + 0.65f * strain;
        q[0] += sin(now * 2.3f + (right ? 0f : 1.1f)) * 0.022f * tense;
        q[1] += sin(now * 1.9f + (right ? 0.6f : 0f)) * 0.015f * tense;
        // The hauling pose fades in over the same four ticks as bandsCaught, so the hand moves
        // from aiming to hauling without a jump.
        mix(p, caught, q);
        return p;
    }

    private static float slashEnv(float u) {  // rises over the first fifth, fades after 0.68
        // Returns 0 at and outside the ends; u = 0.1 gives smooth(0.5) = 0.5, and any u between
        // 0.2 and 0.68 gives 1.
        if (u <= 0 || u >= 1) return 0;
        return smooth(u / 0.2f) * (1f - smooth((u - 0.68f) / 0.32f));
    }
}
