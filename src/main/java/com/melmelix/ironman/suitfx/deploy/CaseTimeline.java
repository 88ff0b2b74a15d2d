package com.melmelix.ironman.suitfx.deploy;

/** The deploy script, in ticks: the case opens, the armour plates lock on piece by piece
 *  (boots, legs, waist, frame, wrap, shoulders, sleeves and gloves, chest, helmet, mask),
 *  then the suit powers on. Folding plays the same script backwards at {@link #FOLD_SPEED}. */
public final class CaseTimeline {
    /**
     * Holds only constants and pure easing helpers, so it is never instantiated.
     */
    private CaseTimeline() {}

    // ---- OPEN phases --------------------------------------------------------------------
    public static final int HOP_END     = 8;   // the hop before the lid rises
    /**
     * Equals HOP_END, so the lid starts rising on the tick the hop ends.
     */
    public static final int OPEN_START  = 8;
    public static final int OPEN_END    = 20;  // lid fully open
    public static final int STEP_R      = 14;  // right step
    public static final int STEP_L      = 24;
    public static final int STEP_LEN    = 10;  // step tween length
    /**
     * 14 + 10 + 2 = 26: the boot locks two ticks after the right step finishes.
     */
    public static final int BOOT_R_LOCK = STEP_R + STEP_LEN + 2;
    /**
     * 24 + 10 + 2 = 36, ten ticks after the right boot.
     */
    public static final int BOOT_L_LOCK = STEP_L + STEP_LEN + 2;
    public static final int BOOT_IN     = 4;   // boot flies into its slot fast
    // Legs come out after the boots: right leg first, the left four ticks later.
    public static final int LEG_R_START = BOOT_R_LOCK + 8;
    /**
     * Works out to 34 → 46. The left leg runs 38 → 50, so the two legs overlap.
     */
    public static final int LEG_R_LOCK  = LEG_R_START + 12;
    public static final int LEG_L_START = LEG_R_START + 4;
    public static final int LEG_L_LOCK  = LEG_L_START + 12;
    /**
     * 48 → 60, which starts while the left leg is still locking.
     */
    public static final int RING_IN_START = LEG_L_START + 10;
    public static final int RING_IN_END   = RING_IN_START + 12;
    /**
     * Tick 46. Moving LEG_R_LOCK shifts every later phase, because each one is built from this
     * value.
     */
    public static final int WAIST_START = CaseTimeline.LEG_R_LOCK; // bends as the right leg locks
    public static final int WAIST_LOCK  = WAIST_START + 10;
    /**
     * Bend starts at 50, handles at 52 and grab at 62. The pull then ends at 80.
     */
    public static final int BEND_START   = WAIST_START + 4;
    public static final int HANDLES_START = BEND_START + 2;   // gauntlets reach for the handles
    public static final int GRAB         = HANDLES_START + 10;      // handles caught, time to pull
    public static final int PULL_END    = GRAB + 18;
    public static final int FRAME_LOCK  = PULL_END + 4;
    /**
     * Tick 78, two ticks before PULL_END, with the frame locking at 84. The wrap and shoulders
     * overlap the frame lock.
     */
    public static final int WRAP_START  = PULL_END - 2;       // wrap opens just before the frame locks
    public static final int WRAP_LOCK   = WRAP_START + 12;
    public static final int SHOULDER_START = FRAME_LOCK - 2;
    public static final int SHOULDER_LOCK  = SHOULDER_START + 10;
    public static final int ARMS_OUT_START = PULL_END;
    public static final int ARMS_OUT_END   = ARMS_OUT_START + 10;
    /**
     * The sleeve starts four ticks before the arms finish rising (86 against 90) and ends at 100.
     * The gloves lock at 104.
     */
    public static final int SLEEVE_START   = ARMS_OUT_END - 4;
    public static final int SLEEVE_END     = SLEEVE_START + 14;
    public static final int GLOVE_LOCK     = SLEEVE_END + 4;
    public static final int CHEST_START    = GLOVE_LOCK;
    public static final int CHEST_LOCK     = CHEST_START + 8;
    /**
     * Tick 108, so the arms start dropping while the chest locks (104 → 112).
     */
    public static final int ARMS_DOWN_START = CHEST_LOCK - 4;       // arms come down
    public static final int ARMS_DOWN_END   = ARMS_DOWN_START + 14;
    public static final int HELMET_START   = CHEST_LOCK;
    public static final int HELMET_LOCK    = HELMET_START + 10;
    // mask after the helmet: two distinct seals, not one snap.
    public static final int MASK_START   = HELMET_LOCK + 2;
    public static final int MASK_LOCK    = MASK_START + 6;
    /**
     * Works out to 132. This has to stay at or below LENGTH, or script() clamps before power-on is
     * reached.
     */
    public static final int POWER_ON    = MASK_LOCK + 2;

    // ---- Whole-sequence length ------------------------------------------------------------
    /** One full forward performance, in 20-Hz ticks (7 s). */
    public static final int LENGTH = 140;

    // ---- Folding --------------------------------------------------------------------------
    /** The fold plays this many times faster than the open. */
    public static final int FOLD_SPEED = 2;
    /**
     * 140 / 2 = 70 ticks. Integer division, so an odd LENGTH would lose a tick.
     */
    public static final int FOLD_LENGTH = LENGTH / FOLD_SPEED;

    /** The timeline position for this play: open counts up, fold counts down ({@link #FOLD_SPEED}×). */
    public static float script(boolean folding, float t) {
        // Open clamps at LENGTH and fold clamps at 0, so a t that keeps counting holds the end
        // pose. For example, folding at t = 10 gives 140 - 20 = 120.
        return folding ? Math.max(0, LENGTH - t * FOLD_SPEED) : Math.min(LENGTH, t);
    }

    /** Phase → 0..1 across [start,end] */
    public static float span(float t, float start, float end) {
        // The 0.001 floor stops a zero or negative span from dividing by zero. With end <= start,
        // the result becomes a step from 0 to 1 at start.
        return Math.max(0f, Math.min(1f, (t - start) / Math.max(0.001f, end - start)));
    }

    /** S-curve: ease in/out */
    public static float ease(float k) {
        k = Math.max(0f, Math.min(1f, k));
        // Smoothstep: 0 at 0 and 1 at 1 with zero slope at both ends; 0.5 maps to 0.5.
        return k * k * (3f - 2f * k);
    }

    /** Starts at speed and decelerates hard (cubic ease-out). */
    public static float easeOut(float k) {
        k = Math.max(0f, Math.min(1f, k));
        // Slope 3 at k = 0 and flat at k = 1. Example: k = 0.5 gives 0.875.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Ease-out with a small overshoot before settling at 1. */
    public static float snap(float k) {
        k = Math.max(0f, Math.min(1f, k));
        float o = 1.6f, u = k - 1f;
        // Gives 0 at k = 0 (1 - 2.6 + 1.6) and exactly 1 at k = 1. In between it rises above 1
        // before settling, so callers must allow values over 1.
        return 1f + (o + 1f) * u * u * u + o * u * u;
    }

    /** A 0→1→0 bump over a span of the timeline */
    public static float hump(float t, float start, float len) {
        // Outside the window k is clamped, so the result is 0 before start and after start + len.
        float k = span(t, start, start + len);
        return (float) Math.sin(k * Math.PI);
    }
}
