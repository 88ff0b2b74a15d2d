/*
 * Catalogues every Hulkbuster action as an enum constant carrying a float `seconds` value, a
 * `loop` switch and a `Flags` bitmask, and maps numeric ids back to constants through `of`. The
 * ids are the ordinals, so position in the constant list is the contract, and `ALL` caches the
 * ordinal-indexed array that `of` reads. Every constant with `loop` true is declared with 0
 * seconds, and every non-looping constant except `NONE` has a positive value.
 */
package com.melmelix.ironman.hulkbuster;

/**
 * Canonical list of Hulkbuster action IDs. The <b>ordinal</b> is the numeric id looked up by
 * {@link #of(int)}.
 *
 * <p><b>Append only.</b> Never reorder or insert mid-list — ordinals are the IDs.
 */
public enum HulkbusterAction {

    /**
     * `NONE` sits at ordinal 0 and is also the fallback `of` returns, so an unknown id and id 0
     * resolve to the same action.
     */
    NONE(0f, false),
    PUNCH_R(0.55f, false),
    PUNCH_L(0.55f, false),
    JACKHAMMER(0f, true),
    SLAM(1.1f, false),
    REPULSOR_R(0.45f, false),
    REPULSOR_L(0.45f, false),
    UNIBEAM_CHARGE(0f, true),
    UNIBEAM_FIRE(0.8f, false),
    DASH(0.7f, false),
    GRAB(0.5f, false),
    CARRY(0f, true),
    THROW(0.5f, false),
    CONTAIN(0f, true),
    FLINCH(0.35f, false),
    PARKED(0f, true),
    OFFLINE(0f, true),
    ENTER(1.2f, false),
    EXIT(1.2f, false),
    LEAP_CHARGE(0f, true),
    LEAP(0.9f, false),
    GRAB_SLAM(1.0f, false),
    GRAB_CRUSH(0.8f, false),
    DRAG(0f, true),
    // --- Mark 44 --------------------------------------------------------
    TITAN_CROSS(0.85f, false, 1), TITAN_BACKHAND(0.8f, false, 1), TITAN_OVERDRIVE(1.45f, false, 1),
    SEISMIC(1.9f, false, 1),
    METEOR_STABILIZE(0.4f, false, 4), METEOR_DIVE(0f, true, 4), METEOR_IMPACT(1.5f, false, 1),
    HAMMER_SET(0.5f, false, 1), HAMMER_STRIKE(0.2f, false, 1), HAMMER_FINISH(1.3f, false, 1),
    HAMMER_RECOVER(0.75f, false, 1),
    VERONICA_LUNGE(0.6f, false, 4), VERONICA_SLAM(1.65f, false, 1), VERONICA_CRUSH(1.0f, false, 1),
    VERONICA_PIN(1.6f, false, 1), VERONICA_MISS(0.75f, false, 1),
    COLOSSUS_IGNITE(0.45f, false, 1), COLOSSUS_CHARGE(0f, true, 4), COLOSSUS_SLAM(1.1f, false, 1),
    COLOSSUS_AIR(0f, true, 4), COLOSSUS_AIR_HIT(0.8f, false, 4),
    SIEGE_BRACE(0.9f, false, 1), SIEGE_LAUNCH(0f, true, 1), SIEGE_PALMS(1.4f, false, 1),
    WB_DIVERT(1.4f, false, 1), WB_HOOK(0.5f, false, 1), WB_UPPERCUT(0.5f, false, 1),
    WB_DOUBLE(0.6f, false, 1), WB_HAMMER(0f, true, 1), WB_LAUNCH(0.7f, false, 1),
    WB_RISE(0f, true, 4), WB_DRIVE(0f, true, 4), WB_LAND(0.8f, false, 1),
    WB_OVERLOAD(1.1f, false, 1), WB_BEAM(0f, true, 1), WB_AFTERMATH(1.8f, false, 1),
    REPULSOR_BEAM(0f, true, 2), VERONICA_CALL(1.1f, false, 1), VERONICA_RECALL(0.85f, false, 2),
    JUGG_SET(0.5f, false, 1), JUGG_RUSH(0f, true, 4), JUGG_WALL(1.0f, false, 1),
    JUGG_BRAKE(0.75f, false, 1), JUGG_UPPERCUT(0.95f, false, 1), JUGG_CLASH(0.9f, false, 1),
    PILE_CHARGE(0f, true, 1), PILE_LAUNCH(0.45f, false, 4), PILE_APEX(0.4f, false, 4),
    PILE_DIVE(0f, true, 4), PILE_IMPACT(1.5f, false, 1),
    SEISMIC_HAMMER(1.55f, false, 1), SEISMIC_FOLLOW(1.05f, false, 1),
    SIEGE_DEPLOY(1.3f, false, 1), SIEGE_SALVO(0f, true, 1), SIEGE_CANNON(0.75f, false, 1),
    SIEGE_STOW(0.9f, false, 2), RESUPPLY_CALL(0.6f, false, 1), RESUPPLY_EJECT(0.55f, false, 1),
    RESUPPLY_LOCK(1.45f, false, 1),
    // --- added at the tail (ordinals are wire ids) ----------------------
    HCP_ENGAGE(0.6f, false, 1),  HCP_LUNGE(0f, true, 4),     HCP_LOCKDOWN(1.0f, false, 1),
    HCP_POUND(0f, true, 1),      HCP_HOIST(0f, true, 4),     HCP_PLUNGE(0f, true, 4),
    HCP_SLAM(0.6f, false, 1),    HCP_BRACE_FIRE(1.5f, false, 1),
    HCP_STRIKES(0f, true, 1),    HCP_BURST(1.5f, false, 1),  HCP_RECOVER(1.2f, false, 2),
    TITAN_SWEEP(0.8f, false, 1), TITAN_LAUNCH(1.1f, false, 1), TITAN_WAVE(1.05f, false, 1),
    TITAN_DASH(0f, true, 4),     TITAN_DRAG(0f, true, 4),    TITAN_FACE(1.2f, false, 1),
    CLAMP_HOLD(0f, true),        CLAMP_SLAM(1.0f, false, 1),  CLAMP_THROW(0.8f, false, 1),
    CLAMP_CLASH(0f, true, 1),    CLAMP_DIVE(0f, true, 4),
    // --- added at the tail (ordinals are wire ids) ----------------------
    GUARD(0f, true, 2),          COUNTER(0.75f, false, 1),    BRACE_SLIDE(0.8f, false, 4),
    CATCH_SLAM(1.0f, false, 1),
    // --- pulverize / overdrive tail -------------------------------------
    OVERDRIVE_ENGAGE(0.9f, false, 2),
    PULV_TACKLE(0f, true, 4), PULV_SLAM(0.8f, false, 1),
    PULV_STRIKE(0.2f, false, 1), PULV_FINISH(1.45f, false, 1), PULV_RECOVER(0.7f, false, 1);

    /** Bit flags tagged onto an action. */
    public static final class Flags {
        private Flags() {}
        /**
         * Each flag is a distinct power of two, so they can be combined with `|` and tested with
         * `&` against `flags`.
         */
        public static final int ROOT = 1;
        public static final int SLOW = 2;
        public static final int DRIVEN = 4;
    }

    /**
     * Loop actions keep 0 here, so a caller cannot use this value as a loop's length.
     */
    public final float seconds;
    public final boolean loop;
    /** {@link Flags} bitmask. */
    public final int flags;

    /**
     * The 25 constants built with two arguments get flags 0: the first 24 through `DRAG`, plus
     * `CLAMP_HOLD` in the later block.
     */
    HulkbusterAction(float seconds, boolean loop) { this(seconds, loop, 0); }

    HulkbusterAction(float seconds, boolean loop, int flags) {
        this.seconds = seconds;
        this.loop = loop;
        this.flags = flags;
    }

    /**
     * `values()` returns a new array on each call, so this one copy is made once and then indexed
     * by `of` instead of allocating per lookup.
     */
    public static final HulkbusterAction[] ALL = values();

    /** Safe lookup — out-of-range ids decay to {@link #NONE}. */
    public static HulkbusterAction of(int ordinal) {
        // Bounds are checked on both sides, so `of(3)` gives `JACKHAMMER`, while `of(-1)` or
        // `of(ALL.length)` give `NONE` instead of throwing.
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : NONE;
    }
}
