package com.melmelix.gamma.client;

/**
 * What one frame of the Brute's animation is driven by, filled by whoever animates it (the
 * Gamma form, the Kolkata beast, the climb view) and read by {@link BruteAnimCore#update}.
 * One instance is kept per animated body and refilled every frame.
 */
public final class BruteInput {
    /** Entity age in ticks, with the partial tick. */
    public float ageTicks;
    /** Walk cycle position and speed. */
    public float limbPos, speed;
    public boolean onGround, crouching, sprinting, swimming;
    /** Vertical velocity, blocks per tick. */
    public float vy;
    /** Vanilla swing progress, 0..1. */
    public float attack;
    /** Vanilla hurt countdown; a rise starts a flinch. */
    public int hurtTime;
    /** Head turn relative to the body, and head pitch, in degrees. */
    public float headYaw, headPitch;
    /** The transformation's phase and its ticks so far. */
    public int formPhase;
    public float formTicks;
    /** Whole-body scale. */
    public float scale = 1f;
    /** The playing {@link BruteAction}'s ordinal, its age in ticks and its intensity. */
    public int action;
    public float actionTicks, actionIntensity;
    /** Distance climbed along a wall or ceiling, for the climb cycles. */
    public float climbPos;
}
