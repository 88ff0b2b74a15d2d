package com.melmelix.client.anim;

/**
 * Aerial clips for the player rig: hover, forward flight (with and without a raised weapon arm)
 * and the spin poses, each with a left-hand mirror where needed.
 */
public final class FlightAnims {

    /**
     * Holds only static clips; the private constructor keeps it from being instantiated.
     */
    private FlightAnims() {}

    /** Steady hover - gentle arm drift and leg sway. Loops. */
    public static final Animation HOVER = Animation.builder("hover", 80)
            .loop()
            .key(Bone.RIGHT_ARM, 0, 4, 0, 9)
            .key(Bone.RIGHT_ARM, 40, -3, 0, 12)
            .key(Bone.RIGHT_ARM, 80, 4, 0, 9)
            .key(Bone.LEFT_ARM, 0, -3, 0, -12)
            .key(Bone.LEFT_ARM, 40, 4, 0, -9)
            .key(Bone.LEFT_ARM, 80, -3, 0, -12)
            // subtle leg tuck, alternating slightly
            .key(Bone.RIGHT_LEG, 0, 7, 0, 2)
            .key(Bone.RIGHT_LEG, 40, 3, 0, 3)
            .key(Bone.RIGHT_LEG, 80, 7, 0, 2)
            .key(Bone.LEFT_LEG, 0, -5, 0, -2)
            .key(Bone.LEFT_LEG, 40, -1, 0, -3)
            .key(Bone.LEFT_LEG, 80, -5, 0, -2)
            .build();

    /** Forward flight - head pitched -60deg, arms held close to the body. Loops. */
    public static final Animation FLY = Animation.builder("fly", 30)
            .loop()
            .key(Bone.HEAD,      0, -60, 0, 0)
            .key(Bone.HEAD,      30, -60, 0, 0)
            .key(Bone.RIGHT_ARM, 0, 4, 0, 5)
            .key(Bone.RIGHT_ARM, 15, 6, 0, 4)
            .key(Bone.RIGHT_ARM, 30, 4, 0, 5)
            .key(Bone.LEFT_ARM,  0, 4, 0, -5)
            .key(Bone.LEFT_ARM,  15, 6, 0, -4)
            .key(Bone.LEFT_ARM,  30, 4, 0, -5)
            // legs trail - a slight tuck, alternating
            .key(Bone.RIGHT_LEG, 0, 2, 0, 1)
            .key(Bone.RIGHT_LEG, 15, 4, 0, 1)
            .key(Bone.RIGHT_LEG, 30, 2, 0, 1)
            .key(Bone.LEFT_LEG,  0, 3, 0, -1)
            .key(Bone.LEFT_LEG,  15, 1, 0, -1)
            .key(Bone.LEFT_LEG,  30, 3, 0, -1)
            .build();

    /**
     * Forward flight with the <b>right</b>-hand weapon - like {@link #FLY} but the right arm is
     * raised overhead with a slight sway. Loops.
     */
    public static final Animation FLY_WEAPON_RIGHT = Animation.builder("fly_weapon_right", 30)
            .loop()
            .key(Bone.HEAD,      0, -60, 0, 0)
            .key(Bone.HEAD,      30, -60, 0, 0)
            // right arm held up
            .key(Bone.RIGHT_ARM, 0, -172, 0, -4)
            .key(Bone.RIGHT_ARM, 15, -170, 0, -6)
            .key(Bone.RIGHT_ARM, 30, -172, 0, -4)
            // left arm trails - matches FLY
            .key(Bone.LEFT_ARM,  0, 4, 0, -5)
            .key(Bone.LEFT_ARM,  15, 6, 0, -4)
            .key(Bone.LEFT_ARM,  30, 4, 0, -5)
            .key(Bone.RIGHT_LEG, 0, 2, 0, 1)
            .key(Bone.RIGHT_LEG, 15, 4, 0, 1)
            .key(Bone.RIGHT_LEG, 30, 2, 0, 1)
            .key(Bone.LEFT_LEG,  0, 3, 0, -1)
            .key(Bone.LEFT_LEG,  15, 1, 0, -1)
            .key(Bone.LEFT_LEG,  30, 3, 0, -1)
            .build();

    /** {@link #FLY_WEAPON_RIGHT} mirrored - the left-hand weapon. */
    public static final Animation FLY_WEAPON_LEFT = FLY_WEAPON_RIGHT.mirrored("fly_weapon_left");

    /**
     * Right-hand spin - the right arm is thrown forward and circles in a small loop while the other
     * limbs hold still. Loops.
     */
    public static final Animation SPIN_RIGHT = Animation.builder("spin_right", 6)
            .loop()
            .key(Bone.RIGHT_ARM, 0, -72, 0, 24, Ease.LINEAR)
            .key(Bone.RIGHT_ARM, 1.5f, -77, 0, 27, Ease.LINEAR)
            .key(Bone.RIGHT_ARM, 3, -72, 0, 30, Ease.LINEAR)   // mid-spin
            .key(Bone.RIGHT_ARM, 4.5f, -67, 0, 27, Ease.LINEAR)
            .key(Bone.RIGHT_ARM, 6, -72, 0, 24, Ease.LINEAR)   // back at the start
            // other limbs hold a fixed pose
            .key(Bone.LEFT_ARM, 0, 10, 0, -14)
            .key(Bone.LEFT_ARM, 6, 10, 0, -14)
            .key(Bone.RIGHT_LEG, 0, -8, 0, 4)
            .key(Bone.RIGHT_LEG, 6, -8, 0, 4)
            .key(Bone.LEFT_LEG, 0, 8, 0, -4)
            .key(Bone.LEFT_LEG, 6, 8, 0, -4)
            .build();

    /**
     * The left-hand spin is derived from SPIN_RIGHT, so any edit to SPIN_RIGHT changes both hands;
     * it must stay below SPIN_RIGHT because static fields initialise in textual order.
     */
    public static final Animation SPIN_LEFT = SPIN_RIGHT.mirrored("spin_left");

    // -- Hover(spin) --------------------------------------------------------

    /**
     * Hover with the right arm thrown forward as in {@link #SPIN_RIGHT}, drifting slowly; the
     * other limbs follow {@link #HOVER}. Loops.
     */
    public static final Animation HOVER_SPIN_RIGHT = Animation.builder("hover_spin_right", 80)
            .loop()
            .key(Bone.RIGHT_ARM, 0, -72, 0, 26).key(Bone.RIGHT_ARM, 40, -69, 0, 28).key(Bone.RIGHT_ARM, 80, -72, 0, 26)
            // left arm matches HOVER
            .key(Bone.LEFT_ARM, 0, -3, 0, -12)
            .key(Bone.LEFT_ARM, 40, 4, 0, -9)
            .key(Bone.LEFT_ARM, 80, -3, 0, -12)
            // legs match HOVER
            .key(Bone.RIGHT_LEG, 0, 7, 0, 2).key(Bone.RIGHT_LEG, 40, 3, 0, 3).key(Bone.RIGHT_LEG, 80, 7, 0, 2)
            .key(Bone.LEFT_LEG, 0, -5, 0, -2).key(Bone.LEFT_LEG, 40, -1, 0, -3).key(Bone.LEFT_LEG, 80, -5, 0, -2)
            .build();

    /** {@link #HOVER_SPIN_RIGHT} mirrored - the left-hand weapon. */
    public static final Animation HOVER_SPIN_LEFT =
            HOVER_SPIN_RIGHT.mirrored("hover_spin_left");
}
