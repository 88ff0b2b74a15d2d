/*
 * Supplies the pose functions for the Jugger, Piledriver, Seismic, Siege, Resupply and HCP actions
 * and binds each one to its HulkbusterAction through HbPoses.register. Every pose function takes
 * an HbPose, two floats and an HbPoses.In. Each writes numbered part rotations, body offsets and
 * glow levels (back, boots, reactor, arms, palms) into the pose, then calls carryArms(1f) and
 * returns false. Most of them build a time array with HbPose.f and an easing array with HbPose.e,
 * then sample value arrays of matching length at lt with kf or kfe. The rest run on smooth ramps
 * of lt plus periodic terms. Shared helpers layer stance, stagger, tremor, piston stroke and
 * shudder on top, and the public constants and hit tables repeat the beat times in seconds.
 */
package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/** Poses for the Jugger, Piledriver, Seismic, Siege, Resupply and HCP actions. */
public final class HbMoveSetPoses {
    /**
     * Holds static members only; the private constructor stops instances from being made.
     */
    private HbMoveSetPoses() {}

    /**
     * 0.30 s is where juggSet fires its ignition jolt and ends the cough flicker. juggSet uses its
     * own literal, so changing this constant does not move that animation.
     */
    public static final float SET_IGNITE_S = 0.30f;
    /**
     * 0.10 s matches juggWall's impact key, shudder and piston spike. 0.55 s matches the key where
     * the rush arm weight starts handing over to the brace and the grind begins fading.
     */
    public static final float WALL_HIT_S = 0.10f, WALL_PUSH_S = 0.55f;
    /**
     * Matches the shudder and flash time in juggUppercut.
     */
    public static final float UPPER_HIT_S = 0.40f;
    /**
     * pileImpact reads these directly: hold = PILE_HOLD_S + PILE_HOLD_EXTRA_S × strength clamped
     * to 0..1. That gives 0.30 s at strength 0, 0.525 s at 0.5 and 0.75 s at 1.
     */
    public static final float PILE_HOLD_S = 0.30f, PILE_HOLD_EXTRA_S = 0.45f;
    /**
     * Matches the slam key and the shudder time in hammer.
     */
    public static final float HAMMER_HIT_S = 0.75f;
    /**
     * FOLLOW_HIT_S matches the slam key and the shudder time in follow.
     */
    public static final float FOLLOW_HIT_S = 0.45f, FOLLOW_OPEN_S = 0.8f, FOLLOW_CLOSE_S = 1.4f;
    /**
     * Matches the second clunk ring in siegeDeploy.
     */
    public static final float PODS_UP_S = 0.95f;
    /**
     * Half of siegeSalvo's two-shot cycle: the right recoil spike falls in the first 0.10 s and
     * the left in the second.
     */
    public static final float SALVO_PERIOD = 0.10f;
    /**
     * Matches the key and the palm flash where siegeCannon fires.
     */
    public static final float CANNON_FIRE_S = 0.40f;
    /**
     * resupplyEject reads this directly as the centre of its pop spike.
     */
    public static final float EJECT_POP_S = 0.15f;
    /**
     * Matches the launch spike and the first clamp ring in resupplyLock.
     */
    public static final float LOCK_S = 0.45f;
    /**
     * Spacing of the three clamp rings in resupplyLock, which sit at 0.45, 0.55 and 0.65 s.
     */
    public static final float CLAMP_GAP_S = 0.10f;
    /**
     * Matches the vent spike in hcpEngage.
     */
    public static final float ENGAGE_VENT_S = 0.40f;
    /**
     * Matches the impact key and the shudder in hcpLockdown.
     */
    public static final float LOCKDOWN_HIT_S = 0.55f;
    /**
     * Matches the shot key, piston kick and shudder in hcpBraceFire.
     */
    public static final float BRACE_FIRE_S = 0.85f;
    /**
     * Matches the shot key and the palm flash in hcpBurst.
     */
    public static final float BURST_S = 0.80f;

    /**
     * Strike times for hcpPound in ascending order, which its forward scan needs. The gaps shrink
     * from 0.30 s to 0.10 s, so the beat speeds up toward the end.
     */
    private static final float[] POUND =
            {0.30f, 0.60f, 0.85f, 1.05f, 1.25f, 1.40f, 1.55f, 1.65f, 1.75f, 1.85f};
    /**
     * After the last strike at 1.85 s, hcpPound pads a 0.25 s segment, and 1.85 + 0.25 lands
     * exactly on this 2.10 s length.
     */
    public static final float POUND_LEN_S = 2.10f;
    /**
     * Four strike times for hcpStrikes, ascending. STRIKES_LEN_S ends the tail segment 0.30 s
     * after the last one.
     */
    private static final float[] STRIKES = {0.35f, 0.80f, 1.20f, 1.55f};
    public static final float STRIKES_LEN_S = 1.85f;
    /**
     * 2π rounded to float, used to turn whole cycles into radians for Math.sin.
     */
    private static final float TAU = 6.2831855f;

    public static int poundHits() { return POUND.length; }
    /**
     * Out-of-range indexes clamp to the ends instead of throwing: poundHit(-1) gives 0.30 and
     * poundHit(12) gives 1.85.
     */
    public static float poundHit(int k) { return POUND[Math.max(0, Math.min(POUND.length - 1, k))]; }
    public static int strikeHits() { return STRIKES.length; }
    /**
     * Same clamping as poundHit: strikeHit(9) returns the last entry, 1.55.
     */
    public static float strikeHit(int k) { return STRIKES[Math.max(0, Math.min(STRIKES.length - 1, k))]; }
    /**
     * Multiplies seconds by 20 and rounds to the nearest int with Math.round: ticks(PILE_HOLD_S)
     * is 6, ticks(EJECT_POP_S) is 3 and ticks(POUND_LEN_S) is 42.
     */
    public static int ticks(float s) { return Math.round(s * 20f); }

    /**
     * Binds 31 actions, each to exactly one of the pose methods below, with two float arguments
     * per action that HbPoses.register interprets. Every method reference has the same parameter
     * types, (HbPose, float, float, In), and returns boolean.
     */
    static void register() {
        HbPoses.register(HulkbusterAction.JUGG_SET, 0.15f, 0.25f, HbMoveSetPoses::juggSet);
        // juggRush, pileCharge, pileDive, siegeSalvo and the HCP lunge, pound, hoist, plunge and
        // strikes poses read their clock from the second parameter. The other poses name that slot
        // a and take lt from the third.
        HbPoses.register(HulkbusterAction.JUGG_RUSH, 0.12f, 0.30f, HbMoveSetPoses::juggRush);
        HbPoses.register(HulkbusterAction.JUGG_WALL, 0.05f, 0.45f, HbMoveSetPoses::juggWall);
        HbPoses.register(HulkbusterAction.JUGG_BRAKE, 0.08f, 0.50f, HbMoveSetPoses::juggBrake);
        HbPoses.register(HulkbusterAction.JUGG_UPPERCUT, 0.08f, 0.50f, HbMoveSetPoses::juggUppercut);
        HbPoses.register(HulkbusterAction.JUGG_CLASH, 0.05f, 0.50f, HbMoveSetPoses::juggClash);
        HbPoses.register(HulkbusterAction.PILE_CHARGE, 0.25f, 0.15f, HbMoveSetPoses::pileCharge);
        HbPoses.register(HulkbusterAction.PILE_LAUNCH, 0.05f, 0.20f, HbMoveSetPoses::pileLaunch);
        HbPoses.register(HulkbusterAction.PILE_APEX, 0.15f, 0.12f, HbMoveSetPoses::pileApex);
        HbPoses.register(HulkbusterAction.PILE_DIVE, 0.12f, 0.06f, HbMoveSetPoses::pileDive);
        HbPoses.register(HulkbusterAction.PILE_IMPACT, 0.04f, 0.60f, HbMoveSetPoses::pileImpact);
        HbPoses.register(HulkbusterAction.SEISMIC_HAMMER, 0.25f, 0.50f, HbMoveSetPoses::hammer);
        HbPoses.register(HulkbusterAction.SEISMIC_FOLLOW, 0.10f, 0.50f, HbMoveSetPoses::follow);
        HbPoses.register(HulkbusterAction.SIEGE_DEPLOY, 0.30f, 0.30f, HbMoveSetPoses::siegeDeploy);
        HbPoses.register(HulkbusterAction.SIEGE_SALVO, 0.10f, 0.25f, HbMoveSetPoses::siegeSalvo);
        HbPoses.register(HulkbusterAction.SIEGE_CANNON, 0.12f, 0.30f, HbMoveSetPoses::siegeCannon);
        HbPoses.register(HulkbusterAction.SIEGE_STOW, 0.20f, 0.60f, HbMoveSetPoses::siegeStow);
        HbPoses.register(HulkbusterAction.RESUPPLY_CALL, 0.25f, 0.20f, HbMoveSetPoses::resupplyCall);
        HbPoses.register(HulkbusterAction.RESUPPLY_EJECT, 0.10f, 0.20f, HbMoveSetPoses::resupplyEject);
        HbPoses.register(HulkbusterAction.RESUPPLY_LOCK, 0.15f, 0.60f, HbMoveSetPoses::resupplyLock);
        HbPoses.register(HulkbusterAction.HCP_ENGAGE, 0.20f, 0.15f, HbMoveSetPoses::hcpEngage);
        HbPoses.register(HulkbusterAction.HCP_LUNGE, 0.08f, 0.12f, HbMoveSetPoses::hcpLunge);
        HbPoses.register(HulkbusterAction.HCP_LOCKDOWN, 0.06f, 0.25f, HbMoveSetPoses::hcpLockdown);
        HbPoses.register(HulkbusterAction.HCP_POUND, 0.15f, 0.20f, HbMoveSetPoses::hcpPound);
        HbPoses.register(HulkbusterAction.HCP_HOIST, 0.12f, 0.15f, HbMoveSetPoses::hcpHoist);
        HbPoses.register(HulkbusterAction.HCP_PLUNGE, 0.15f, 0.06f, HbMoveSetPoses::hcpPlunge);
        HbPoses.register(HulkbusterAction.HCP_SLAM, 0.04f, 0.20f, HbMoveSetPoses::hcpSlam);
        HbPoses.register(HulkbusterAction.HCP_BRACE_FIRE, 0.15f, 0.35f, HbMoveSetPoses::hcpBraceFire);
        HbPoses.register(HulkbusterAction.HCP_STRIKES, 0.10f, 0.20f, HbMoveSetPoses::hcpStrikes);
        HbPoses.register(HulkbusterAction.HCP_BURST, 0.20f, 0.40f, HbMoveSetPoses::hcpBurst);
        HbPoses.register(HulkbusterAction.HCP_RECOVER, 0.20f, 0.90f, HbMoveSetPoses::hcpRecover);
    }

    // ---- shared rig moves ----

    /** Forward fighting stance; {@code k} scales depth, {@code wide} leg spread. */
    private static void stance(HbPose p, float k, float wide) {
        // Parts 6 and 8 get equal x but opposite z, so wide spreads them as a mirror pair, while 7
        // and 9 bend equally and y rises 4.2 per unit k. Example: siegeDeploy's stance(0.75, 1.6)
        // at full weight gives x -0.3375, z ±0.24 and y +3.15.
        p.rot(6, -0.45f * k, 0f, 0.20f * wide * k);
        p.rot(8, -0.45f * k, 0f, -0.20f * wide * k);
        p.rot(7, 0.85f * k, 0f, 0f);
        p.rot(9, 0.85f * k, 0f, 0f);
        p.y += 4.2f * k;
    }

    /** Staggered leg posture, lowering the body. */
    private static void stagger(HbPose p, float k) {
        // Unlike stance, this is lopsided: part 8 gets x -0.6 while part 6 gets +0.22. Callers
        // often use both, and both add to p.y. juggClash at k 1 gets 4.2×0.5 + 3.2×0.7 = 4.34 from
        // the pair.
        p.rot(8, -0.6f * k, 0f, -0.06f * k);
        p.rot(9, 0.7f * k, 0f, 0f);
        p.rot(6, 0.22f * k, 0f, 0.08f * k);
        p.rot(7, 0.6f * k, 0f, 0f);
        p.y += 3.2f * k;
    }

    /** Two-frequency jitter of amplitude {@code amp}, driven by {@code in.t}. */
    private static float tremor(HbPoses.In in, float amp) {
        // The weights 0.6 and 0.4 sum to 1, so the result stays within ±amp. It is driven by in.t
        // rather than the lt passed to the pose, so it does not restart with the action's own
        // clock.
        return amp * (0.6f * (float) Math.sin(in.t * 71f) + 0.4f * (float) Math.sin(in.t * 113f));
    }

    /** Piston stroke of one forearm (part 3 for right, 5 for left) along its local Y. */
    private static void piston(HbPose p, boolean right, float px) {
        // Callers pass negative strokes to draw back before a hit and positive ones at the hit.
        // hammer, for instance, goes from -2.4 at 0.66 s to 3.2 at 0.75 s.
        p.pos(right ? 3 : 5, 0f, px, 0f);
    }

    /** Decaying impact shudder starting at {@code at}. */
    private static void shudder(HbPose p, float lt, float at, float k) {
        // The ring value at at is scaled by k and spread over part 1 (x and z), a y lift of 1.1
        // per unit, and an opposite-signed x on part 0. Callers here pass k from 1.0 in
        // juggUppercut up to 2.4 in hcpSlam.
        float sh = HbPose.ring(lt, at, 30f, 7f) * k;
        p.rot(1, 0.045f * sh, 0f, 0.02f * sh);
        p.y += 1.1f * sh;
        p.rot(0, -0.03f * sh, 0f, 0f);
    }

    // ====================================================================
    // JUGGER
    // ====================================================================

    /** JUGG_SET: ignition with a sputtering back thruster. */
    private static boolean juggSet(HbPose p, float a, float lt, HbPoses.In in) {
        // Keys at 0, 0.18, 0.30 and 0.50 s carry k values 0, 0.85, 1 and 1, so the crouch is
        // nearly set by 0.18 s and complete by 0.30 s. With stagger's 3.2k plus the extra 2k, y
        // ends 5.2 up.
        float[] t = HbPose.f(0f, 0.18f, 0.30f, 0.50f);
        int[] e = HbPose.e(0, 2, 0, 2);
        float k = HbPose.kfe(lt, t, HbPose.f(0f, 0.85f, 1f, 1f), e);
        stagger(p, k);
        p.y += 2f * k;
        // The lean has its own values on the same keys and keeps growing to 0.38 rad at 0.50 s,
        // after k has settled at 1.
        p.rx += HbPose.kfe(lt, t, HbPose.f(0f, 0.20f, 0.30f, 0.38f), e);
        p.rot(1, 0.24f * k, 0.28f * k, 0f);
        p.rot(0, -0.45f * k, -0.26f * k, 0f);
        p.rot(4, -1.25f * k, 0f, -0.08f * k);
        p.rot(5, -1.55f * k, 0f, 0f);
        p.rot(2, -0.95f * k, 0f, -0.22f * k);
        p.rot(3, -1.85f * k, 0f, 0f);
        // A ring at 0.30 s pushes z by -1.4 per unit and tips part 1, at the same moment the cough
        // phase below ends.
        float jolt = HbPose.ring(lt, 0.30f, 26f, 8f);
        p.z -= 1.4f * jolt;
        p.rot(1, 0.03f * jolt, 0f, 0f);
        // The ramp input crosses 0 at 0.14 s and 1 at 0.32 s. Before 0.30 s, cough swings between
        // 0 and 0.35 at 70 rad per second of lt; from 0.30 s it is 1, so the back glow jumps from
        // a sputter to the ramp value.
        float lit = HbPose.smooth((lt - 0.14f) / 0.18f);
        float cough = lt < 0.30f
                ? 0.35f * (0.5f + 0.5f * (float) Math.sin(lt * 70f)) : 1f;
        p.back = lit * cough;
        p.boots = 0.30f * lit;
        // Reactor and arm glow follow k, so they reach 0.40 and 0.30 once the crouch is set.
        p.reactor = 0.40f * k;
        p.arms = 0.30f * k;
        p.carryArms(1f);
        return false;
    }

    /** JUGG_RUSH: running gait at 2.4-3.0 strides per second. */
    private static boolean juggRush(HbPose p, float lt, float lt2, HbPoses.In in) {
        // k eases in over the first 0.2 s. The stride rate starts at 2.4 Hz and reaches 3.0 Hz
        // when the second ramp's input hits 1 at 0.8 s.
        float k = HbPose.smooth(lt / 0.2f);
        float hz = 2.4f + 0.6f * HbPose.smooth(lt / 0.8f);   // accelerating
        float ph = lt * hz * TAU;
        float s = (float) Math.sin(ph), c = (float) Math.cos(ph);
        float jit = tremor(in, 0.012f) * k;
        p.rx += (0.42f + jit) * k;
        // Using |s| gives two bobs per stride cycle: lift is 3.2k at s = 0 and 4.6k at s = ±1.
        p.y += (3.2f + 1.4f * Math.abs(s)) * k;
        p.rz += 0.04f * s * k;
        p.rot(1, 0.28f * k, (0.30f + 0.04f * s) * k, 0f);
        p.rot(0, -0.55f * k, -0.24f * k, 0f);
        // Parts 6 and 8 swing in opposition through ±0.85·s; at s = 1 they are -1.15k and 0.55k.
        // Parts 7 and 9 bend only on the positive halves of c and -c respectively, so one bends
        // while the other stays at 0.55k.
        p.rot(6, (-0.30f - 0.85f * s) * k, 0f, 0.06f * k);
        p.rot(8, (-0.30f + 0.85f * s) * k, 0f, -0.06f * k);
        p.rot(7, (0.55f + 0.6f * Math.max(0f, c)) * k, 0f, 0f);
        p.rot(9, (0.55f + 0.6f * Math.max(0f, -c)) * k, 0f, 0f);
        p.rot(4, (-1.28f + 0.04f * s) * k, 0f, -0.08f * k);
        p.rot(5, -1.55f * k, 0f, 0f);
        p.rot(2, (-0.98f - 0.04f * s) * k, 0f, -0.22f * k);
        p.rot(3, -1.85f * k, 0f, 0f);
        // Back thruster flutters.
        p.back = (0.92f + 0.08f * (float) Math.sin(in.t * 53f)) * k;
        p.boots = 0.5f * k;
        p.reactor = 0.45f * k;
        p.arms = 0.35f * k;
        p.carryArms(1f);
        return false;
    }

    /** JUGG_WALL: ram into a wall, grind, then shove off. */
    private static boolean juggWall(HbPose p, float a, float lt, HbPoses.In in) {
        // k overshoots to 1.15 at the 0.10 s impact, then eases down to 0.35 by 1 s. The z keys go
        // from 0 to -3 at impact and swing to +1.5 at 0.72 s for the shove.
        float[] t = HbPose.f(0f, 0.10f, 0.30f, 0.55f, 0.72f, 1f);
        int[] e = HbPose.e(0, 1, 2, 0, 2, 0);
        float k = HbPose.kfe(lt, t, HbPose.f(0.9f, 1.15f, 1.05f, 1.0f, 0.55f, 0.35f), e);
        stagger(p, k);
        p.y += 2.5f * k;
        p.rx += HbPose.kfe(lt, t, HbPose.f(0.42f, 0.56f, 0.50f, 0.45f, 0.12f, 0.05f), e);
        p.z += HbPose.kfe(lt, t, HbPose.f(0f, -3f, -2.6f, -2.4f, 1.5f, 0.6f), e);
        // ride stays 1 through 0.55 s and drops to 0 by 0.72 s. Over the same span brace climbs
        // from 0.15 to 1, then eases to 0.4 at 1 s.
        float ride = HbPose.kfe(lt, t, HbPose.f(1f, 1f, 1f, 1f, 0f, 0f), e);
        float brace = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0f, 0.15f, 1f, 0.4f), e);
        // The blend gives part 4 an x of -1.28 at 0 s and -1.5 at 0.72 s (ride 0, brace 1). At 1 s
        // (brace 0.4) it is -0.6 - 0.15×0.6 = -0.69; the last term grows only as ride and brace
        // both fall away.
        p.rot(4, -1.28f * ride + -1.5f * brace * (1f - ride) - 0.15f * (1f - ride - brace), 0f, -0.08f);
        p.rot(5, -1.55f * ride - 0.2f * brace * (1f - ride), 0f, 0f);
        p.rot(2, -0.98f * ride + -1.5f * brace * (1f - ride), 0f, -0.22f * ride + 0.1f * brace);
        p.rot(3, -1.85f * ride - 0.2f * brace * (1f - ride), 0f, 0f);
        // The left piston draws back up to 2.5 around the 0.10 s impact.
        piston(p, false, -2.5f * HbPose.spike(lt, 0.10f, 0.04f, 0.15f));
        p.rot(1, 0.28f * ride + 0.1f * brace, 0.3f * ride, 0f);
        p.rot(0, -0.5f * ride, -0.2f * ride, 0f);
        // The window ramps in over 0.10–0.15 s and out over 0.55–0.65 s. It gates a sideways x
        // tremor of up to 0.7 units and a small roll.
        float grind = HbPose.smooth((lt - 0.10f) / 0.05f) * (1f - HbPose.smooth((lt - 0.55f) / 0.10f));
        p.x += tremor(in, 0.7f) * grind;
        p.rz += tremor(in, 0.012f) * grind;
        shudder(p, lt, 0.10f, 1.4f);
        // The back glow starts fading at 0.25 s over 0.25 s, the boots follow brace, and the
        // reactor flashes at the impact.
        p.back = 0.9f * (1f - HbPose.smooth((lt - 0.25f) / 0.25f));
        p.boots = 0.4f * brace;
        p.reactor = 0.5f + 0.4f * HbPose.spike(lt, 0.10f, 0.04f, 0.2f);
        p.arms = 0.5f;
        p.carryArms(1f);
        return false;
    }

    /** JUGG_BRAKE: digging in to stop the rush. */
    private static boolean juggBrake(HbPose p, float a, float lt, HbPoses.In in) {
        // k holds 1 until 0.12 s, then drops through 0.7 and 0.25 to 0 at 0.75 s.
        float[] t = HbPose.f(0f, 0.12f, 0.35f, 0.55f, 0.75f);
        int[] e = HbPose.e(0, 2, 0, 2, 0);
        float k = HbPose.kfe(lt, t, HbPose.f(1f, 1f, 0.7f, 0.25f, 0f), e);
        p.rot(8, -0.8f * k, 0f, -0.08f * k);
        p.rot(9, 0.30f * k, 0f, 0f);
        p.rot(6, 0.35f * k, 0f, 0.1f * k);
        p.rot(7, 0.85f * k, 0f, 0f);
        p.y += 4.0f * k;
        // The second term needs k below 1, so it appears only after 0.12 s. Its window then fades
        // between 0.40 and 0.70 s, leaving a brief bob while the dig-in releases.
        p.rx += -0.18f * k + 0.1f * (1f - k) * HbPose.smooth(lt / 0.2f)
                * (1f - HbPose.smooth((lt - 0.40f) / 0.30f));
        // This weight leaves the rush arm pose sooner than k does, reaching 0.8 at 0.12 s while k
        // is still 1. At stance 0 the arms rest at part 2 x 0.15, z 0.18; part 3 -0.3; part 4 z
        // -0.20.
        float stance = HbPose.kfe(lt, t, HbPose.f(1f, 0.8f, 0.4f, 0.15f, 0f), e);
        p.rot(4, -1.28f * stance, 0f, -0.08f - 0.12f * (1f - stance));
        p.rot(5, -1.55f * stance, 0f, 0f);
        p.rot(2, -0.98f * stance + 0.15f * (1f - stance), 0f,
                -0.22f * stance + 0.18f * (1f - stance));
        p.rot(3, -1.85f * stance - 0.3f * (1f - stance), 0f, 0f);
        // A small ring at 0.30 s nudges part 1 on top of the -0.1k tilt.
        p.rot(1, -0.1f * k + 0.06f * HbPose.ring(lt, 0.30f, 18f, 5f), 0.2f * stance, 0f);
        p.rot(0, -0.2f * stance, 0f, 0f);
        p.boots = 0.8f * k;
        // Unlike the rest of this pose, the back glow uses a rather than lt and goes to zero as a
        // reaches 1.
        p.back = 0.4f * k * (1f - a);
        p.carryArms(1f);
        return false;
    }

    /** JUGG_UPPERCUT: crouch, then a rising strike landing at 0.40 s. */
    private static boolean juggUppercut(HbPose p, float a, float lt, HbPoses.In in) {
        // The stagger depth runs 0.6, then 1.4 at the 0.24 s crouch, then 0.3 at the 0.40 s hit.
        float[] t = HbPose.f(0f, 0.24f, 0.40f, 0.55f, 0.95f);
        int[] e = HbPose.e(0, 2, 1, 2, 0);
        float d = HbPose.kfe(lt, t, HbPose.f(0.6f, 1.4f, 0.3f, 0.2f, 0.4f), e);
        stagger(p, d);
        // y adds on top of stagger's 3.2·d: about 5 + 4.48 = 9.48 at 0.24 s and -2.5 + 0.96 =
        // -1.54 at 0.40 s.
        p.y += HbPose.kfe(lt, t, HbPose.f(2f, 5f, -2.5f, -1.8f, 0f), e);
        // Part 2's x swings from 0.55 at 0.24 s to -2.55 at 0.40 s, 3.1 rad in 0.16 s. Its z, like
        // parts 4, 5 and 0, uses kf without the easing array.
        p.rot(2, HbPose.kfe(lt, t, HbPose.f(-0.9f, 0.55f, -2.55f, -2.7f, -1f), e),
                0f, HbPose.kf(lt, t, HbPose.f(0.1f, 0.32f, 0.02f, 0.05f, 0.15f)));
        p.rot(3, HbPose.kfe(lt, t, HbPose.f(-1.8f, -1.95f, -0.95f, -1.2f, -1.5f), e), 0f, 0f);
        // The right piston draws back to -2.2 in the crouch and drives to 3.0 at the hit.
        piston(p, true, HbPose.kfe(lt, t, HbPose.f(0f, -2.2f, 3f, 1f, 0f), e));
        p.rot(4, HbPose.kf(lt, t, HbPose.f(-1.2f, -1.1f, -0.5f, -0.55f, -0.7f)), 0f,
                HbPose.kf(lt, t, HbPose.f(-0.1f, -0.2f, -0.45f, -0.4f, -0.2f)));
        p.rot(5, HbPose.kf(lt, t, HbPose.f(-1.6f, -1.7f, -1f, -1.1f, -1.3f)), 0f, 0f);
        // Part 1 winds up to 0.42 in x and 0.45 in y, then swings past zero to -0.32 and -0.38 at
        // the hit.
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0.2f, 0.42f, -0.32f, -0.26f, 0f), e),
                HbPose.kfe(lt, t, HbPose.f(0.1f, 0.45f, -0.38f, -0.32f, 0f), e), 0f);
        p.rot(0, HbPose.kf(lt, t, HbPose.f(-0.2f, 0.05f, -0.45f, -0.4f, -0.1f)), 0f, 0f);
        p.rx += HbPose.kfe(lt, t, HbPose.f(0.2f, 0.3f, -0.14f, -0.1f, 0f), e);
        // The hit also flashes back, arms and reactor at 0.40 s, each with a different spike
        // width.
        shudder(p, lt, 0.40f, 1.0f);
        p.back = 0.9f * HbPose.spike(lt, 0.40f, 0.06f, 0.2f);
        p.arms = 0.5f + 0.5f * HbPose.spike(lt, 0.40f, 0.12f, 0.15f);
        p.reactor = 0.6f + 0.6f * HbPose.spike(lt, 0.40f, 0.10f, 0.25f);
        p.carryArms(1f);
        return false;
    }

    /** JUGG_CLASH: straining against a head-on collision. */
    private static boolean juggClash(HbPose p, float a, float lt, HbPoses.In in) {
        // The easing array holds 1 at the 0.06 s contact key, where k peaks at 1.2. Stance and
        // stagger are both scaled from k.
        float[] t = HbPose.f(0f, 0.06f, 0.30f, 0.60f, 0.90f);
        int[] e = HbPose.e(0, 1, 2, 0, 0);
        float k = HbPose.kfe(lt, t, HbPose.f(1f, 1.2f, 1.1f, 0.8f, 0.5f), e);
        stance(p, 0.5f * k, 1.3f);
        stagger(p, 0.7f * k);
        // rx starts at 0.42, juggRush's full lean, and z is pushed 2.5 at contact before easing
        // back to 0 by 0.90 s. The first arm keys (-1.28, -1.55, -0.98, -1.85, z -0.22) match
        // juggRush's full-weight arm angles.
        p.rx += HbPose.kfe(lt, t, HbPose.f(0.42f, 0.20f, 0.28f, 0.20f, 0.08f), e);
        p.z += HbPose.kfe(lt, t, HbPose.f(0f, 2.5f, 1.2f, 0.6f, 0f), e);
        p.rot(4, HbPose.kf(lt, t, HbPose.f(-1.28f, -1.35f, -1.3f, -1.15f, -0.9f)), 0f, -0.10f);
        p.rot(5, HbPose.kf(lt, t, HbPose.f(-1.55f, -1.3f, -1.45f, -1.5f, -1.5f)), 0f, 0f);
        p.rot(2, HbPose.kf(lt, t, HbPose.f(-0.98f, -1.2f, -1.1f, -0.9f, -0.6f)), 0f,
                HbPose.kf(lt, t, HbPose.f(-0.22f, -0.1f, 0.0f, 0.1f, 0.2f)));
        p.rot(3, HbPose.kf(lt, t, HbPose.f(-1.85f, -1.4f, -1.6f, -1.5f, -1.3f)), 0f, 0f);
        p.rot(1, 0.2f * k, 0.25f * k, 0f);
        p.rot(0, -0.35f * k, -0.15f, 0f);
        // The window ramps in over the first 0.1 s and out over 0.55–0.85 s. It gates the x tremor
        // of up to 0.6, the part 1 tremor, and the boots, back and arm glows.
        float clash = HbPose.smooth(lt / 0.1f) * (1f - HbPose.smooth((lt - 0.55f) / 0.30f));
        p.x += tremor(in, 0.6f) * clash;
        p.rot(1, tremor(in, 0.02f) * clash, 0f, 0f);
        shudder(p, lt, 0.06f, 1.6f);
        p.boots = 0.6f * clash;
        p.back = 0.7f * clash;
        p.reactor = 0.6f;
        p.arms = 0.7f * clash;
        p.carryArms(1f);
        return false;
    }

    // ====================================================================
    // PILEDRIVER
    // ====================================================================

    /** PILE_CHARGE: crouch while charging; the charge fills over 1.5 s. */
    private static boolean pileCharge(HbPose p, float lt, float lt2, HbPoses.In in) {
        float k = HbPose.smooth(lt / 0.35f);
        // s is the charge fill, clamped to 0..1, so it reads 0.5 at 0.75 s and stays 1 from 1.5 s
        // on.
        float s = HbPose.clamp(lt / 1.5f, 0f, 1f);   // charge fill
        // On the ground, the first plant argument grows from 12 to 18 as s fills. In the air the
        // legs are set directly, with z ±0.12 not scaled by k.
        if (in.onGround) {
            p.plant((12f + 6f * s) * k, 0.28f * k);
            p.rx += (0.22f + 0.08f * s) * k;
        } else {
            p.rot(6, -0.6f * k, 0f, 0.12f);
            p.rot(8, -0.45f * k, 0f, -0.12f);
            p.rot(7, 1.1f * k, 0f, 0f);
            p.rot(9, 1f * k, 0f, 0f);
            p.rx += 0.15f * k;
        }
        p.rot(2, 0.55f * k, 0f, 0.32f * k);
        p.rot(4, 0.55f * k, 0f, -0.32f * k);
        p.rot(3, -0.5f * k, 0f, 0f);
        p.rot(5, -0.5f * k, 0f, 0f);
        piston(p, true, -1.8f * k);
        piston(p, false, -1.8f * k);
        p.rot(1, 0.25f * k, 0f, 0f);
        p.rot(0, -0.35f * k, 0f, 0f);
        // Tremor grows with the charge.
        float tr = tremor(in, 0.004f + 0.016f * s);
        // The tremor amplitude grows from 0.004 at s = 0 to 0.020 at full. The same value tips
        // part 1 and, times 18, shifts x by up to 0.36.
        p.rot(1, tr, 0f, 0f);
        p.x += tr * 18f;
        // As s fills, boots go from 0.35 to 0.9, reactor from 0.4 to 1.0 and arms from 0.3 to 0.8.
        // Reactor and arms ignore k. Back also carries a 0.85–1.0 flicker at 47 rad per unit of
        // in.t.
        p.boots = (0.35f + 0.55f * s) * k;
        p.back = (0.2f + 0.6f * s) * k * (0.85f + 0.15f * (float) Math.sin(in.t * 47f));
        p.reactor = 0.4f + 0.6f * s;
        p.arms = 0.3f + 0.5f * s;
        p.carryArms(1f);
        return false;
    }

    /** PILE_LAUNCH: spring from the crouch, arms overhead. */
    private static boolean pileLaunch(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.10f, 0.30f, 0.45f);
        int[] e = HbPose.e(0, 1, 2, 0);
        // crouch falls from 1 to 0 by 0.10 s, so plant is passed zero for both arguments from then
        // on.
        float crouch = HbPose.kfe(lt, t, HbPose.f(1f, 0f, 0f, 0f), e);
        p.plant(16f * crouch, 0.28f * crouch);
        // Explode to a tuck.
        float tuck = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0.6f, 0.8f), e);
        // Each leg blends the tuck with the release of the crouch. At 0.45 s (tuck 0.8, crouch 0),
        // part 6's x is -0.16 + 0.15 = -0.01.
        p.rot(6, -0.2f * tuck + 0.15f * (1f - crouch), 0f, 0.1f);
        p.rot(8, -0.35f * tuck + 0.1f * (1f - crouch), 0f, -0.1f);
        p.rot(7, 0.8f * tuck, 0f, 0f);
        p.rot(9, 0.9f * tuck, 0f, 0f);
        // Arms thrown overhead.
        float raise = HbPose.kfe(lt, t, HbPose.f(0.55f, -0.6f, -2.7f, -2.85f), e);
        // Both arms share raise, and part 4's z is the same kf curve negated, so the arms mirror.
        // The z values narrow from ±0.32 at 0 s to ±0.20 at 0.45 s.
        p.rot(2, raise, 0f, HbPose.kf(lt, t, HbPose.f(0.32f, 0.30f, 0.25f, 0.20f)));
        p.rot(4, raise, 0f, -HbPose.kf(lt, t, HbPose.f(0.32f, 0.30f, 0.25f, 0.20f)));
        p.rot(3, HbPose.kf(lt, t, HbPose.f(-0.5f, -0.3f, -0.5f, -0.6f)), 0f, 0f);
        p.rot(5, HbPose.kf(lt, t, HbPose.f(-0.5f, -0.3f, -0.5f, -0.6f)), 0f, 0f);
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0.25f, -0.15f, -0.25f, -0.2f), e), 0f, 0f);
        p.rot(0, HbPose.kf(lt, t, HbPose.f(-0.35f, 0f, 0.25f, 0.3f)), 0f, 0f);
        p.rx += HbPose.kfe(lt, t, HbPose.f(0.22f, -0.1f, -0.05f, 0f), e);
        // The glow levels are fixed values with no ramp.
        p.boots = 1f;
        p.back = 0.8f;
        p.reactor = 0.8f;
        p.arms = 0.6f;
        p.carryArms(1f);
        return false;
    }

    /** PILE_APEX: hands join overhead, body tips forward. */
    private static boolean pileApex(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.18f, 0.40f);
        int[] e = HbPose.e(0, 2, 1);
        // lock goes from 0 to 1 by 0.18 s and holds.
        float lock = HbPose.kfe(lt, t, HbPose.f(0f, 1f, 1f), e);
        // At lock 0 the arms sit at x -2.85, z ±0.20 and forearms -0.6, which are pileLaunch's
        // final key values. At lock 1 part 2's z is -0.12 and part 4's is +0.12, so the sides
        // cross over.
        p.rot(2, -2.85f - 0.10f * lock, 0f, 0.20f - 0.32f * lock);
        p.rot(4, -2.85f - 0.10f * lock, 0f, -0.20f + 0.32f * lock);
        p.rot(3, -0.6f + 0.2f * lock, 0f, 0f);
        p.rot(5, -0.6f + 0.2f * lock, 0f, 0f);
        // Legs tight under.
        p.rot(6, -0.2f, 0f, 0.1f);
        p.rot(8, -0.35f, 0f, -0.1f);
        p.rot(7, 0.8f, 0f, 0f);
        p.rot(9, 0.9f, 0f, 0f);
        // The part 1 and part 0 moves ramp in from 0.20 s and 0.15 s. The rx keys go from -0.05 at
        // 0.18 s to 0.75 at 0.40 s, tipping the body.
        p.rot(1, -0.25f + 0.35f * HbPose.smooth((lt - 0.20f) / 0.20f), 0f, 0f);
        p.rot(0, 0.3f - 0.7f * HbPose.smooth((lt - 0.15f) / 0.25f), 0f, 0f);
        p.rx += HbPose.kfe(lt, t, HbPose.f(0f, -0.05f, 0.75f), e);
        p.boots = 0.5f;
        // The back glow climbs from 0.3 to 0.9 between 0.25 and 0.40 s.
        p.back = 0.3f + 0.6f * HbPose.smooth((lt - 0.25f) / 0.15f);
        p.reactor = 0.9f;
        p.arms = 0.8f;
        p.carryArms(1f);
        return false;
    }

    /** PILE_DIVE: head-first dive, arms overhead. */
    private static boolean pileDive(HbPose p, float lt, float lt2, HbPoses.In in) {
        // k eases in over 0.15 s, taking rx from 0.9 to 2.2.
        float k = HbPose.smooth(lt / 0.15f);
        // drift stays within ±0.02 at 43 rad per unit of in.t. It is added to part 2, subtracted
        // from part 4 and added to rz.
        float drift = (float) Math.sin(in.t * 43f) * 0.02f;
        p.rx += 0.9f + 1.3f * k;
        p.rot(2, -2.95f + 0.35f * k + drift, 0f, -0.12f);
        p.rot(4, -2.95f + 0.35f * k - drift, 0f, 0.12f);
        p.rot(3, -0.4f, 0f, 0f);
        p.rot(5, -0.4f, 0f, 0f);
        p.rot(1, 0.1f, 0f, 0f);
        p.rot(0, -0.75f * k, 0f, 0f);
        p.rot(6, 0.35f * k, 0f, 0.08f);
        p.rot(8, 0.20f * k, 0f, -0.08f);
        p.rot(7, 0.25f, 0f, 0f);
        p.rot(9, 0.45f, 0f, 0f);
        p.rz += drift;
        p.back = 1f;
        p.boots = 0.7f;
        p.reactor = 1f;
        p.arms = 0.9f;
        p.carryArms(1f);
        return false;
    }

    /** PILE_IMPACT: deep landing crouch held longer with {@code in.strength}, then the haul back up. */
    private static boolean pileImpact(HbPose p, float a, float lt, HbPoses.In in) {
        // Worked example: strength 0.5 gives hold 0.525 and riseE 0.575, so the keys sit at 0,
        // 0.08, 0.575, 0.725 and 1.50 s. Strength outside 0..1 is clamped, keeping riseE between
        // 0.35 and 0.80.
        float frac = HbPose.clamp(in.strength, 0f, 1f);
        float holdS = PILE_HOLD_S + PILE_HOLD_EXTRA_S * frac;
        float riseE = Math.min(1.25f, holdS + 0.05f);
        float[] t = HbPose.f(0f, 0.08f, riseE, riseE + 0.15f, 1.50f);
        int[] e = HbPose.e(0, 2, 0, 2, 0);
        // slam goes 0.6, then 1.0 at 0.08 s, holds at 0.95 until riseE, drops to 0.45 and reaches
        // 0 at 1.50 s. It scales plant's 22 and 0.34 and the 0.5 lean.
        float slam = HbPose.kfe(lt, t, HbPose.f(0.6f, 1.0f, 0.95f, 0.45f, 0f), e);
        p.plant(22f * slam, 0.34f * slam);
        p.rx += 0.5f * slam;
        // The arms fold from -1.0 to -0.40 at landing and hold near there until the rise.
        float wing = HbPose.kfe(lt, t, HbPose.f(-1.0f, -0.40f, -0.45f, -0.35f, 0f), e);
        p.rot(2, wing, 0f, HbPose.kf(lt, t, HbPose.f(-0.10f, 0.05f, 0.08f, 0.20f, 0f)));
        p.rot(4, wing, 0f, -HbPose.kf(lt, t, HbPose.f(-0.10f, 0.05f, 0.08f, 0.20f, 0f)));
        p.rot(3, HbPose.kf(lt, t, HbPose.f(-0.3f, -0.15f, -0.2f, -0.5f, 0f)), 0f, 0f);
        p.rot(5, HbPose.kf(lt, t, HbPose.f(-0.3f, -0.15f, -0.2f, -0.5f, 0f)), 0f, 0f);
        // Both pistons kick 2.8 at 0.03 s, together with a 2.0 shudder at the same time.
        piston(p, true, 2.8f * HbPose.spike(lt, 0.03f, 0.02f, 0.20f));
        piston(p, false, 2.8f * HbPose.spike(lt, 0.03f, 0.02f, 0.20f));
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0.7f, 1.0f, 0.95f, 0.4f, 0f), e), 0f, 0f);
        p.rot(0, HbPose.kf(lt, t, HbPose.f(-0.6f, -0.55f, -0.4f, -0.2f, 0f)), 0f, 0f);
        shudder(p, lt, 0.03f, 2.0f);
        // The grind ramps in from riseE - 0.08 over 0.10 s and fades from riseE + 0.25 over 0.15
        // s. At strength 0.5 it runs from about 0.495 s to 0.975 s.
        float grind = HbPose.smooth((lt - riseE + 0.08f) / 0.10f)
                * (1f - HbPose.smooth((lt - riseE - 0.25f) / 0.15f));
        p.x += tremor(in, 0.5f) * grind;
        p.rz += tremor(in, 0.010f) * grind;
        // These fades are fixed in lt and do not follow riseE: arms fade over 0.20–0.80 s and
        // reactor over 0.10–0.90 s.
        p.arms = 0.9f * (1f - HbPose.smooth((lt - 0.20f) / 0.60f));
        p.reactor = 0.9f * (1f - HbPose.smooth((lt - 0.10f) / 0.80f));
        p.carryArms(1f);
        return false;
    }

    // ====================================================================
    // SEISMIC and SIEGE
    // ====================================================================

    /** SEISMIC_HAMMER: two stomps, arms overhead, slam at 0.75 s. */
    private static boolean hammer(HbPose p, float a, float lt, HbPoses.In in) {
        // Eight keys, with the 1 in the easing array on the 0.75 s slam key.
        float[] t = HbPose.f(0f, 0.18f, 0.36f, 0.56f, 0.66f, 0.75f, 1.05f, 1.55f);
        int[] e = HbPose.e(0, 2, 2, 0, 0, 1, 0, 0);
        // drop rises to 6 and 8 during the stomps, falls back to 2 and 1.5 while the arms are up,
        // jumps to 21 at the slam, sits at 19 at 1.05 s and reaches 0 by 1.55 s. ykeys runs 0.06,
        // then 0.34–0.36, then 0.06.
        float drop = HbPose.kfe(lt, t, HbPose.f(0f, 6f, 8f, 2f, 1.5f, 21f, 19f, 0f), e);
        float ykeys = HbPose.kfe(lt, t, HbPose.f(0.06f, 0.22f, 0.34f, 0.34f, 0.34f, 0.36f, 0.34f, 0.06f), e);
        p.plant(drop, ykeys);
        // Right then left stomp.
        float rStomp = HbPose.spike(lt, 0.10f, 0.08f, 0.04f) * (1f - HbPose.smooth((lt - 0.12f) / 0.04f));
        float lStomp = HbPose.spike(lt, 0.26f, 0.08f, 0.04f) * (1f - HbPose.smooth((lt - 0.28f) / 0.04f));
        p.rot(6, -0.35f * rStomp, 0f, 0f);
        p.rot(7, 0.5f * rStomp, 0f, 0f);
        p.rot(8, -0.35f * lStomp, 0f, 0f);
        p.rot(9, 0.5f * lStomp, 0f, 0f);
        // Arms overhead, then driven down; pistons follow.
        float raise = HbPose.kfe(lt, t, HbPose.f(0f, 0.40f, -1.8f, -3.05f, -3.10f, -0.35f, -0.42f, 0f), e);
        float split = HbPose.kfe(lt, t, HbPose.f(0f, 0.30f, 0.20f, 0.06f, 0.04f, 0.20f, 0.24f, 0f), e);
        p.rot(2, raise, 0f, split);
        p.rot(4, raise, 0f, -split);
        p.rot(3, HbPose.kfe(lt, t, HbPose.f(0f, -0.9f, -0.8f, -0.55f, -0.55f, -0.15f, -0.2f, 0f), e), 0f, 0f);
        p.rot(5, HbPose.kfe(lt, t, HbPose.f(0f, -0.9f, -0.8f, -0.55f, -0.55f, -0.15f, -0.2f, 0f), e), 0f, 0f);
        // The pistons draw back to -2.4 at 0.66 s, drive to 3.2 at the slam and settle at 1 by
        // 1.05 s.
        float pist = HbPose.kfe(lt, t, HbPose.f(0f, 0f, -1f, -2.2f, -2.4f, 3.2f, 1f, 0f), e);
        piston(p, true, pist);
        piston(p, false, pist);
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0f, 0.25f, -0.10f, -0.38f, -0.40f, 1.05f, 0.95f, 0f), e), 0f, 0f);
        p.rot(0, HbPose.kfe(lt, t, HbPose.f(0f, -0.10f, 0.10f, 0.22f, 0.24f, -0.45f, -0.40f, 0f), e), 0f, 0f);
        p.z += HbPose.kfe(lt, t, HbPose.f(0f, 0.6f, 1.4f, 2.2f, 2.3f, -1.6f, -1.4f, 0f), e);
        // Two lock clicks, then the impact shudder.
        float lock = HbPose.ring(lt, 0.56f, 55f, 18f) + HbPose.ring(lt, 0.62f, 55f, 18f);
        p.rot(2, 0.03f * lock, 0f, 0f);
        p.rot(4, 0.03f * lock, 0f, 0f);
        shudder(p, lt, 0.75f, 1.8f);
        // Arm glow ramps in over 0.40–0.65 s and out over 0.95–1.30 s. The reactor rests at 0.3
        // and flashes at the slam.
        p.arms = 0.8f * HbPose.smooth((lt - 0.40f) / 0.25f)
                * (1f - HbPose.smooth((lt - 0.95f) / 0.35f));
        p.reactor = 0.3f + 0.7f * HbPose.spike(lt, 0.75f, 0.15f, 0.30f);
        p.carryArms(1f);
        return false;
    }

    /** SEISMIC_FOLLOW: second slam, landing at 0.45 s. */
    private static boolean follow(HbPose p, float a, float lt, HbPoses.In in) {
        // The first keys equal hammer's values at its 1.05 s key: drop 19, arms -0.42 with z
        // ±0.24, forearms -0.2, pistons 1, part 1 at 0.95, part 0 at -0.40 and z -1.4.
        float[] t = HbPose.f(0f, 0.20f, 0.32f, 0.45f, 0.70f, 1.05f);
        int[] e = HbPose.e(0, 2, 0, 1, 0, 0);
        // drop eases to 8 and 6 while the arms swing up, then jumps to 20 at the 0.45 s slam.
        float drop = HbPose.kfe(lt, t, HbPose.f(19f, 8f, 6f, 20f, 18f, 0f), e);
        p.plant(drop, 0.3f);
        // The stagger depth uses kf with no easing array, peaking at 0.8 on the slam.
        stagger(p, HbPose.kf(lt, t, HbPose.f(0f, 0.6f, 0.7f, 0.8f, 0.6f, 0f)));
        // Arms swing overhead, then slam down.
        float sweep = HbPose.kfe(lt, t, HbPose.f(-0.42f, -2.6f, -2.9f, -0.36f, -0.42f, 0f), e);
        // The z channels are not mirrored during the wind-up. At 0.20 and 0.32 s, part 2 has 0.05
        // and -0.05 while part 4 has 0.25 and 0.32 after the sign flip. At the slam they are 0.10
        // and -0.10.
        p.rot(2, sweep, 0f, HbPose.kf(lt, t, HbPose.f(0.24f, 0.05f, -0.05f, 0.10f, 0.12f, 0f)));
        p.rot(4, sweep, 0f, -HbPose.kf(lt, t, HbPose.f(0.24f, -0.25f, -0.32f, 0.10f, 0.12f, 0f)));
        p.rot(3, HbPose.kf(lt, t, HbPose.f(-0.2f, -0.9f, -0.9f, -0.12f, -0.2f, 0f)), 0f, 0f);
        p.rot(5, HbPose.kf(lt, t, HbPose.f(-0.2f, -0.9f, -0.9f, -0.12f, -0.2f, 0f)), 0f, 0f);
        // The pistons draw back to -2.3 at 0.32 s and drive to 3 at 0.45 s.
        float pist = HbPose.kfe(lt, t, HbPose.f(1f, -1.5f, -2.3f, 3f, 1f, 0f), e);
        piston(p, true, pist);
        piston(p, false, pist);
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0.95f, -0.2f, -0.30f, 1.05f, 0.95f, 0f), e),
                HbPose.kfe(lt, t, HbPose.f(0f, 0.32f, 0.36f, -0.08f, -0.05f, 0f), e), 0f);
        p.rot(0, HbPose.kf(lt, t, HbPose.f(-0.4f, 0.1f, 0.15f, -0.45f, -0.4f, 0f)), 0f, 0f);
        p.z += HbPose.kfe(lt, t, HbPose.f(-1.4f, 1f, 1.5f, -3f, -2.6f, 0f), e);
        shudder(p, lt, 0.45f, 1.5f);
        // Arm glow fades over 0.60–0.95 s, and the reactor flashes at the slam.
        p.arms = 0.8f * (1f - HbPose.smooth((lt - 0.60f) / 0.35f));
        p.reactor = 0.3f + 0.7f * HbPose.spike(lt, 0.45f, 0.12f, 0.25f);
        p.carryArms(1f);
        return false;
    }

    /** SIEGE_DEPLOY: wide stance, arms out, two clunks as they lock. */
    private static boolean siegeDeploy(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.25f, 0.55f, 0.95f, 1.30f);
        int[] e = HbPose.e(0, 2, 0, 4, 0);
        // The easing array holds 4 on the 0.95 s key. k rises 0, 0.7, 0.85, 1, and the 0.55 and
        // 0.95 s keys coincide with the two clunk rings.
        float k = HbPose.kfe(lt, t, HbPose.f(0f, 0.7f, 0.85f, 1f, 1f), e);
        stance(p, 0.75f * k, 1.6f);
        float roll = HbPose.kfe(lt, t, HbPose.f(0f, 0.2f, 0.6f, 1f, 1f), e);
        p.rot(1, -0.12f * roll, 0f, 0f);
        // The two rings are summed, lifting y by 0.6 per unit and adding 0.04 to both arms' x.
        float clunk = HbPose.ring(lt, 0.55f, 45f, 14f) + HbPose.ring(lt, 0.95f, 45f, 14f);
        p.y += 0.6f * clunk;
        p.rot(2, -0.30f * k + 0.04f * clunk, 0f, 0.42f * k);
        p.rot(4, -0.30f * k + 0.04f * clunk, 0f, -0.42f * k);
        p.rot(3, -0.55f * k, 0f, 0f);
        p.rot(5, -0.55f * k, 0f, 0f);
        // Head sweeps side to side once.
        float wipe = (float) Math.sin(HbPose.clamp((lt - 0.35f) / 0.90f, 0f, 1f) * TAU) * 0.35f;
        p.rot(0, -0.12f * k, wipe, 0f);
        p.reactor = 0.5f * k;
        // Arm glow ramps in over 0.60–1.10 s and palms over 0.80–1.20 s.
        p.arms = 0.5f * HbPose.smooth((lt - 0.60f) / 0.50f);
        p.palms = 0.25f * HbPose.smooth((lt - 0.80f) / 0.40f);
        p.carryArms(1f);
        return false;
    }

    /** SIEGE_SALVO: alternating recoil from each arm. */
    private static boolean siegeSalvo(HbPose p, float lt, float lt2, HbPoses.In in) {
        // Holds siegeDeploy's full-weight pose: stance 0.75/1.6, part 1 at -0.12, arms -0.30 with
        // z ±0.42, forearms -0.55 and part 0 at -0.12. Recoil is added on top.
        stance(p, 0.75f, 1.6f);
        p.rot(1, -0.12f, 0f, 0f);
        float ph = (lt / SALVO_PERIOD) % 2f;   // right fires in the first period, left in the second
        // ph × SALVO_PERIOD is a time within a 0.20 s cycle, with spikes at 0.02 and 0.12 s.
        // Example: lt 0.33 gives 3.3 % 2 = 1.3, which is 0.13 s, just past the left spike.
        float r = HbPose.spike(ph * SALVO_PERIOD, 0.02f, 0.02f, 0.06f);
        float l = HbPose.spike(ph * SALVO_PERIOD, 0.12f, 0.02f, 0.06f);
        // The y and z signs flip with which spike is active, twisting part 1 toward the side that
        // just fired.
        p.rot(1, 0f, 0.05f * (r - l), 0.02f * (l - r));
        p.rot(2, -0.30f + 0.06f * r, 0f, 0.42f);
        p.rot(4, -0.30f + 0.06f * l, 0f, -0.42f);
        p.rot(3, -0.55f, 0f, 0f);
        p.rot(5, -0.55f, 0f, 0f);
        // Each recoil spike also lifts y by 0.5 per unit.
        p.y += 0.5f * (r + l);
        p.rot(0, -0.12f, 0f, 0f);
        p.reactor = 0.6f;
        // Arm glow climbs from 0.6 to 0.9 and palms from 0.3 to 0.7 as the ramp input reaches 1 at
        // 1.2 s.
        p.arms = 0.6f + 0.3f * HbPose.smooth(lt / 1.2f);
        p.palms = 0.3f + 0.4f * HbPose.smooth(lt / 1.2f);
        p.carryArms(1f);
        return false;
    }

    /** SIEGE_CANNON: one arm aims along the view pitch and fires at 0.40 s. */
    private static boolean siegeCannon(HbPose p, float a, float lt, HbPoses.In in) {
        // Strength 0.5 or more gives true, less gives false. The flag goes to every p.side call
        // and sets the sign of the part 1 and part 0 turns.
        boolean right = in.strength >= 0.5f; // strength selects the side
        float[] t = HbPose.f(0f, 0.20f, 0.40f, 0.50f, 0.75f);
        int[] e = HbPose.e(0, 2, 0, 2, 0);
        stance(p, 0.75f, 1.6f);
        stagger(p, 0.5f);
        // Aiming arm follows the view pitch, then recoils.
        float pitch = HbPose.clamp(in.pitch, -60f, 60f) * (float) (Math.PI / 180.0);
        // track rises to 1 by 0.20 s, holds through 0.50 s and falls to 0.6 at 0.75 s. slam has
        // its own easing array, peaks at 1 on the 0.50 s key, 0.10 s after the 0.40 s fire key,
        // and is 0 again by 0.75 s.
        float track = HbPose.kfe(lt, t, HbPose.f(0f, 1f, 1f, 1f, 0.6f), e);
        float slam = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0f, 1f, 0f), HbPose.e(0, 0, 0, 2, 2));
        // At track 0 the arm rests at -0.3 with z 0.42, siegeSalvo's arm values. slam adds up to
        // 0.35 on x.
        p.side(right, 2, (-1.57f + pitch) * track - 0.3f * (1f - track) + 0.35f * slam,
                0f, 0.42f * (1f - track));
        p.side(right, 3, -0.15f * track - 0.55f * (1f - track) - 0.25f * slam, 0f, 0f);
        p.side(right, 4, -0.9f * track - 0.3f * (1f - track), 0f, -0.42f + 0.2f * track);
        p.side(right, 5, -1.4f * track - 0.55f * (1f - track), 0f, 0f);
        // The y turns are -0.18 and -0.10 for the right side and positive for the left, scaled by
        // track.
        p.rot(1, -0.12f + 0.12f * slam, (right ? -0.18f : 0.18f) * track, 0f);
        p.rot(0, -0.10f, (right ? -0.10f : 0.10f) * track, 0f);
        p.z += 2.2f * slam;
        p.rx += -0.06f * slam;
        // The aim tremor ramps in over 0.15–0.35 s and is cut over 0.40–0.44 s, so it stops at the
        // shot.
        float tr = tremor(in, 0.010f) * HbPose.smooth((lt - 0.15f) / 0.20f)
                * (1f - HbPose.smooth((lt - 0.40f) / 0.04f));
        p.side(right, 2, tr, 0f, tr);
        // Palms flash around 0.40 s on a 0.4 base, and the boots follow slam.
        p.palms = 0.4f + 0.6f * HbPose.spike(lt, 0.40f, 0.25f, 0.12f);
        p.arms = 0.8f;
        p.reactor = 0.7f;
        p.boots = 0.3f * slam;
        p.carryArms(1f);
        return false;
    }

    /** SIEGE_STOW: folds the deploy pose back in. */
    private static boolean siegeStow(HbPose p, float a, float lt, HbPoses.In in) {
        // k comes from a, not lt: it is 1 at a = 0 and its ramp input reaches 1 at a = 0.85. It
        // scales siegeSalvo's held values down toward zero.
        float k = 1f - HbPose.smooth(a / 0.85f);
        stance(p, 0.75f * k, 1.6f);
        // The ring at 0.45 s and the head spike at 0.40 s run on lt, so they stay fixed in time
        // while k follows a.
        p.rot(1, -0.12f * k + 0.05f * HbPose.ring(lt, 0.45f, 30f, 9f), 0f, 0f);
        p.rot(2, -0.30f * k, 0f, 0.42f * k);
        p.rot(4, -0.30f * k, 0f, -0.42f * k);
        p.rot(3, -0.55f * k, 0f, 0f);
        p.rot(5, -0.55f * k, 0f, 0f);
        p.rot(0, 0.10f * HbPose.spike(lt, 0.40f, 0.15f, 0.30f), 0f, 0f);
        p.arms = 0.5f * k;
        p.carryArms(1f);
        return false;
    }

    // ---- RESUPPLY ----

    /** RESUPPLY_CALL: one arm raised overhead, head tilted up. */
    private static boolean resupplyCall(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.30f, 0.60f);
        // The easing array holds 4 on the 0.30 s key, where k reaches 1 and holds.
        float k = HbPose.kfe(lt, t, HbPose.f(0f, 1f, 1f), HbPose.e(0, 4, 0));
        stance(p, 0.35f * k, 1.2f);
        // Part 4 goes up to -2.9 with z -0.25, while part 2 stays near rest at 0.1 and 0.3. Part 0
        // lifts to 0.45.
        p.rot(4, -2.9f * k, 0f, -0.25f * k);
        p.rot(5, -0.25f * k, 0f, 0f);
        p.rot(2, 0.1f * k, 0f, 0.3f * k);
        p.rot(3, -0.6f * k, 0f, 0f);
        p.rot(1, -0.15f * k, 0.12f * k, 0f);
        p.rot(0, 0.45f * k, 0.10f * k, 0f);
        // Palms ramp in over 0.25–0.45 s.
        p.palms = 0.35f * HbPose.smooth((lt - 0.25f) / 0.20f);
        p.reactor = 0.4f * k;
        p.carryArms(1f);
        return false;
    }

    /** RESUPPLY_EJECT: one-arm or two-arm reach, with a pop at 0.15 s. */
    private static boolean resupplyEject(HbPose p, float a, float lt, HbPoses.In in) {
        // When ammo is true only parts 2 and 3 reach, while 4 and 5 sit at fixed angles not scaled
        // by k. When false, both arms spread symmetrically with z ±(0.9 + 0.2·pop)·k.
        boolean ammo = in.strength >= 0.5f; // strength selects the one-arm pose
        // k eases in over the first 0.10 s, and pop centres on EJECT_POP_S at 0.15 s.
        float k = HbPose.smooth(lt / 0.10f);
        float pop = HbPose.spike(lt, EJECT_POP_S, 0.03f, 0.12f);
        stance(p, 0.4f, 1.2f);
        if (ammo) {
            p.rot(2, -0.90f * k + 0.25f * pop, 0f, (0.75f + 0.25f * pop) * k);
            p.rot(3, -0.20f * k - 0.30f * pop, 0f, 0f);
            p.rot(4, -0.30f, 0f, -0.20f);
            p.rot(5, -0.80f, 0f, 0f);
            p.rot(1, 0.05f * pop, 0.25f * k + 0.1f * pop, 0f);
            p.rot(0, 0f, -0.45f * k, 0f);
            // The pop shifts x by -1.2 per unit here; the two-arm branch shifts z by 1.5.
            p.x += -1.2f * pop;
        } else {
            p.rot(2, -0.20f * k, 0f, (0.9f + 0.2f * pop) * k);
            p.rot(4, -0.20f * k, 0f, -(0.9f + 0.2f * pop) * k);
            p.rot(3, -0.40f * k, 0f, 0f);
            p.rot(5, -0.40f * k, 0f, 0f);
            p.rot(1, -0.25f * pop, 0f, 0f);
            p.rot(0, 0.15f * pop, 0f, 0f);
            p.z += 1.5f * pop;
        }
        // The shake ramps in over 0.15–0.19 s and out over 0.45–0.55 s, on both part 1 channels.
        float shake = HbPose.smooth((lt - 0.15f) / 0.04f) * (1f - HbPose.smooth((lt - 0.45f) / 0.10f));
        p.rot(1, tremor(in, 0.015f) * shake, 0f, tremor(in, 0.010f) * shake);
        // The reactor is zero away from the pop and goes negative around 0.15 s.
        p.reactor = -0.3f * pop;
        p.arms = 0.2f;
        p.carryArms(1f);
        return false;
    }

    /** RESUPPLY_LOCK: catch at 0.45 s, three clamp clicks, then stow. */
    private static boolean resupplyLock(HbPose p, float a, float lt, HbPoses.In in) {
        // Same 0.5 threshold as resupplyEject; true gives the one-arm pose on parts 2 and 3.
        boolean mine = in.strength >= 0.5f; // strength selects the one-arm pose
        float[] t = HbPose.f(0f, 0.30f, 0.45f, 0.80f, 1.10f, 1.45f);
        int[] e = HbPose.e(0, 2, 0, 0, 2, 0);
        float launch = HbPose.spike(lt, 0.45f, 0.02f, 0.12f);
        // The three rings sit at 0.45, 0.55 and 0.65 s, which is LOCK_S plus 0, 1 and 2 ×
        // CLAMP_GAP_S. The first coincides with the launch spike.
        float clamps = HbPose.ring(lt, 0.45f, 50f, 16f) + HbPose.ring(lt, 0.55f, 50f, 16f)
                + HbPose.ring(lt, 0.65f, 50f, 16f);
        stance(p, 0.5f, 1.3f);
        if (mine) {
            // reach goes 0.6, then 1 by 0.30 s, holds to 0.80 s, drops to 0.3 at 1.10 s and 0 at
            // 1.45 s. seat is 0 until 0.45 s, then 0.2, then 1 at 1.10 s, then 0. At 1.10 s part
            // 2's x is -0.3 - 1.4 = -1.70 before spike terms.
            float reach = HbPose.kfe(lt, t, HbPose.f(0.6f, 1f, 1f, 1f, 0.3f, 0f), e);
            float seat = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0f, 0.2f, 1f, 0f), e);
            p.rot(2, -1.0f * reach - 1.4f * seat + 0.15f * launch + 0.02f * clamps, 0.40f * seat, 0.70f * reach + 0.15f * seat);
            p.rot(3, -0.15f * reach - 1.6f * seat, 0f, 0f);
            // The right piston draws back 2.0 at the launch and pushes 1.5 when seated.
            piston(p, true, -2.0f * launch + 1.5f * seat);
            p.rot(4, -0.4f * reach, 0f, -0.25f);
            p.rot(5, -0.9f * reach, 0f, 0f);
            p.rot(1, 0.04f * launch, 0.25f * reach - 0.10f * seat, 0f);
            p.rot(0, 0.05f * reach, -0.4f * reach + 0.20f * seat, 0f);
            p.x += -0.8f * launch;
        } else {
            // hold and rigHug mirror reach and seat on both arms, with z ±(0.95·hold +
            // 0.10·rigHug).
            float hold = HbPose.kfe(lt, t, HbPose.f(0.6f, 1f, 1f, 1f, 0.2f, 0f), e);
            float rigHug = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0f, 0.3f, 1f, 0f), e);
            p.rot(2, -0.25f * hold - 0.5f * rigHug, 0f, 0.95f * hold + 0.10f * rigHug);
            p.rot(4, -0.25f * hold - 0.5f * rigHug, 0f, -0.95f * hold - 0.10f * rigHug);
            p.rot(3, -0.35f * hold - 1.4f * rigHug, 0f, 0f);
            p.rot(5, -0.35f * hold - 1.4f * rigHug, 0f, 0f);
            p.rot(1, -0.20f * hold + 0.08f * launch + 0.02f * clamps + 0.15f * rigHug, 0f, 0f);
            p.rot(0, 0.20f * hold - 0.10f * rigHug, 0f, 0f);
            p.z += 1.2f * launch;
        }
        // Three clamp clicks bounce the body.
        p.y += 0.8f * clamps + 1.5f * launch;
        // Reactor and arms flash at 0.65 s, the third clamp ring.
        p.reactor = 0.2f + 1.0f * HbPose.spike(lt, 0.65f, 0.05f, 0.30f);
        p.arms = 0.4f + 0.6f * HbPose.spike(lt, 0.65f, 0.05f, 0.40f);
        p.carryArms(1f);
        return false;
    }

    // ---- HCP ----

    /** HCP_ENGAGE: squares up and cocks both pistons. */
    private static boolean hcpEngage(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.25f, 0.40f, 0.60f);
        int[] e = HbPose.e(0, 2, 0, 0);
        // k rises to 1 by 0.25 s and holds.
        float k = HbPose.kfe(lt, t, HbPose.f(0f, 1f, 1f, 1f), e);
        stance(p, 0.6f * k, 1.3f);
        stagger(p, 0.5f * k);
        p.rot(2, -0.8f * k, 0f, 0.15f * k);
        p.rot(4, -0.8f * k, 0f, -0.15f * k);
        p.rot(3, -1.9f * k, 0f, 0f);
        p.rot(5, -1.9f * k, 0f, 0f);
        // Both pistons draw back 2.2 with k.
        piston(p, true, -2.2f * k);
        piston(p, false, -2.2f * k);
        // Vent puff at 0.40 s.
        float vent = HbPose.spike(lt, 0.40f, 0.03f, 0.15f);
        // The vent subtracts 0.08 from part 1's x and lifts y by 0.8 per unit.
        p.rot(1, 0.15f * k - 0.08f * vent, 0f, 0f);
        p.rot(0, -0.25f * k, 0f, 0f);
        p.y += 0.8f * vent;
        // The tremor amplitude grows from 0.004 to 0.024 with k, and part 1's z gets half of it.
        float tr = tremor(in, 0.004f + 0.020f * k);
        p.rot(1, tr, 0f, tr * 0.5f);
        // The reactor climbs from 0.6 to 1.6 with k, and the back glow ramps in over 0.45–0.60 s.
        p.reactor = 0.6f + 1.0f * k;
        p.arms = k;
        p.back = 0.4f * HbPose.smooth((lt - 0.45f) / 0.15f);
        p.carryArms(1f);
        return false;
    }

    /** HCP_LUNGE: leaning thruster dash. */
    private static boolean hcpLunge(HbPose p, float lt, float lt2, HbPoses.In in) {
        // k eases in over 0.12 s. Legs 6 and 8 split with x +0.4 and -0.5. The glows are fixed,
        // with the reactor at 1.6.
        float k = HbPose.smooth(lt / 0.12f);
        p.rx += 0.55f * k;
        p.y += 2.0f * k;
        p.rot(6, 0.4f * k, 0f, 0.10f);
        p.rot(8, -0.5f * k, 0f, -0.10f);
        p.rot(7, 0.7f * k, 0f, 0f);
        p.rot(9, 0.9f * k, 0f, 0f);
        p.rot(2, -1.35f * k, 0f, 0.55f * k);
        p.rot(4, -1.35f * k, 0f, -0.55f * k);
        p.rot(3, -0.4f * k, 0f, 0f);
        p.rot(5, -0.4f * k, 0f, 0f);
        p.rot(1, 0.2f * k, 0f, 0f);
        p.rot(0, -0.45f * k, 0f, 0f);
        p.back = 1f;
        p.boots = 0.6f;
        p.reactor = 1.6f;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_LOCKDOWN: overhead double-fist slam landing at 0.55 s. */
    private static boolean hcpLockdown(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.12f, 0.36f, 0.44f, 0.55f, 0.80f, 1f);
        int[] e = HbPose.e(0, 2, 0, 0, 1, 2, 0);
        // drop goes 4, then 2, then 0 while the arms rise, jumps to 20 at the 0.55 s impact and
        // eases to 17 at 1 s.
        float drop = HbPose.kfe(lt, t, HbPose.f(4f, 2f, 0f, 0f, 20f, 18f, 17f), e);
        p.plant(drop, 0.3f);
        // Arms rise overhead, then drive down.
        float strike = HbPose.kfe(lt, t, HbPose.f(-1.35f, -1.40f, -2.85f, -2.95f, -0.38f, -0.42f, -0.45f), e);
        float splay = HbPose.kf(lt, t, HbPose.f(0.3f, 0.12f, 0.1f, 0.08f, 0.18f, 0.20f, 0.20f));
        p.rot(2, strike, 0f, splay);
        p.rot(4, strike, 0f, -splay);
        p.rot(3, HbPose.kf(lt, t, HbPose.f(-0.6f, -0.7f, -0.55f, -0.5f, -0.15f, -0.2f, -0.2f)), 0f, 0f);
        p.rot(5, HbPose.kf(lt, t, HbPose.f(-0.6f, -0.7f, -0.55f, -0.5f, -0.15f, -0.2f, -0.2f)), 0f, 0f);
        // The pistons draw back to -2.2 at 0.44 s, drive to 3.2 at impact and settle at 1.
        float pist = HbPose.kfe(lt, t, HbPose.f(0f, -1f, -2f, -2.2f, 3.2f, 1.2f, 1f), e);
        piston(p, true, pist);
        piston(p, false, pist);
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0.2f, 0.1f, -0.32f, -0.36f, 1.0f, 0.95f, 0.9f), e), 0f, 0f);
        p.rot(0, HbPose.kf(lt, t, HbPose.f(-0.4f, -0.2f, 0.1f, 0.15f, -0.5f, -0.5f, -0.5f)), 0f, 0f);
        p.z += HbPose.kfe(lt, t, HbPose.f(-1f, 0f, 1.8f, 2f, -2f, -1.8f, -1.8f), e);
        // A 2.0 shudder at 0.55 s; reactor and arm glows are fixed.
        shudder(p, lt, 0.55f, 2f);
        p.reactor = 1.5f;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_POUND: ten alternating fist strikes at the {@code POUND} times. */
    private static boolean hcpPound(HbPose p, float lt, float lt2, HbPoses.In in) {
        // k eases in over 0.15 s. plant's first argument runs from 1 at k 0 to 19 at k 1.
        float k = HbPose.smooth(lt / 0.15f);
        p.plant(18f * k + 1f, 0.34f);
        p.rx += 0.48f * k;
        p.rot(1, 0.55f * k, 0f, 0f);
        p.rot(0, -0.55f * k, 0f, 0f);
        // Current strike phase.
        int n = POUND.length;
        // beat ends as the count of POUND times strictly before lt. prev is the last passed time
        // (0 before the first), and next is the upcoming one, or prev + 0.25 after the tenth.
        // Example: lt 0.70 gives beat 2, prev 0.60, next 0.85, seg 0.25 and pl 0.4.
        int beat = 0;
        while (beat < n && POUND[beat] < lt) beat++;
        float prev = beat == 0 ? 0f : POUND[beat - 1];
        float next = beat < n ? POUND[beat] : prev + 0.25f;
        // The 0.06 floor keeps the division away from zero if POUND entries are moved close
        // together. The current smallest gap is 0.10.
        float seg = Math.max(0.06f, next - prev);
        float pl = HbPose.clamp((lt - prev) / seg, 0f, 1f);
        // The side flips on every beat: even beats pass true to p.side and piston.
        boolean right = beat % 2 == 0;
        // slam rises over the first 60% of the segment and falls over the last 40%. With pl 0.4,
        // smooth gets 0.667.
        float slam = pl < 0.6f ? HbPose.smooth(pl / 0.6f) : 1f - HbPose.easeIn((pl - 0.6f) / 0.4f);
        // The float cast avoids integer division. power is 1.0 at beat 0, 0.92 at beat 2, 0.64 at
        // beat 9 and 0.6 after all ten.
        float power = 0.6f + 0.4f * (1f - (float) beat / n);   // lower swings on later strikes
        float reach = -0.35f - 2.4f * slam * power;
        // Beat 0 fixes settle at 0.6, giving a rear arm of -0.71. Later beats ramp settle to 0.25
        // over the first half segment, so the rear arm goes from -0.35 to -0.50.
        float settle = beat == 0 ? 0.6f
                : HbPose.smooth(Math.min(1f, pl * 2f)) * 0.25f;
        float rRear = -0.35f - 0.6f * settle;
        p.side(right, 2, reach * k, 0f, 0.18f);
        p.side(right, 3, (-0.2f - 0.6f * slam) * k, 0f, 0f);
        p.side(right, 4, rRear * k, 0f, 0.22f);
        p.side(right, 5, -0.25f * k, 0f, 0f);
        p.rot(1, 0f, (right ? 0.18f : -0.18f) * slam * k, 0f);
        // The piston kicks 2.8 at pl 0, the start of each segment, on top of the -1.6·slam draw.
        piston(p, right, -1.6f * slam + 2.8f * HbPose.spike(pl, 0f, 0.01f, 0.15f));
        // Each impact jolts the rig a hair.
        float hit = beat == 0 ? 0f : HbPose.spike(lt, prev, 0.01f, 0.06f);
        p.y += 1.6f * hit;
        p.rot(1, 0.06f * hit, 0f, 0f);
        // 0.014f * beat / n evaluates left to right in float, so there is no integer truncation.
        // The amplitude goes from 0.004 to 0.018 and the reactor from 1.4 to 2.0 at beat 10.
        float tr = tremor(in, 0.004f + 0.014f * beat / n);
        p.rot(1, tr, 0f, tr);
        p.reactor = 1.4f + 0.6f * beat / n;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_HOIST: arms overhead, thrusters lifting. */
    private static boolean hcpHoist(HbPose p, float lt, float lt2, HbPoses.In in) {
        // k eases in over 0.20 s, taking both arms from -0.6 to -2.75.
        float k = HbPose.smooth(lt / 0.20f);
        p.rot(2, -2.75f * k - 0.6f * (1f - k), 0f, 0.12f);
        p.rot(4, -2.75f * k - 0.6f * (1f - k), 0f, -0.12f);
        p.rot(3, -0.55f, 0f, 0f);
        p.rot(5, -0.55f, 0f, 0f);
        // Legs tuck.
        p.rot(6, 0.15f * k, 0f, 0.08f);
        p.rot(8, -0.1f * k, 0f, -0.08f);
        p.rot(7, 0.6f * k, 0f, 0f);
        p.rot(9, 0.4f * k, 0f, 0f);
        p.rot(1, -0.2f * k, 0f, 0f);
        p.rot(0, 0.35f * k, 0f, 0f);
        // Arms tremble against each other.
        float talk = tremor(in, 0.012f);
        p.rot(2, talk, 0f, 0f);
        p.rot(4, -talk, 0f, 0f);
        // The glows are fixed, with the reactor at 1.7.
        p.boots = 1f;
        p.back = 0.9f;
        p.reactor = 1.7f;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_PLUNGE: head-first dive. */
    private static boolean hcpPlunge(HbPose p, float lt, float lt2, HbPoses.In in) {
        // k eases in over 0.20 s. rx reaches 2.5, past pileDive's 2.2, and the arms go from -2.6
        // to -2.4.
        float k = HbPose.smooth(lt / 0.20f);
        p.rx += 2.5f * k;
        p.rot(2, -2.6f + 0.2f * k, 0f, 0.1f);
        p.rot(4, -2.6f + 0.2f * k, 0f, -0.1f);
        p.rot(3, -0.5f, 0f, 0f);
        p.rot(5, -0.5f, 0f, 0f);
        p.rot(1, 0.15f, 0f, 0f);
        p.rot(0, -0.6f * k, 0f, 0f);
        p.rot(6, 0.3f * k, 0f, 0.08f);
        p.rot(8, 0.15f * k, 0f, -0.08f);
        p.rot(7, 0.3f, 0f, 0f);
        p.rot(9, 0.5f, 0f, 0f);
        // The roll stays within ±0.015 at 41 rad per unit of in.t.
        p.rz += (float) Math.sin(in.t * 41f) * 0.015f;
        p.back = 1f;
        p.boots = 0.8f;
        p.reactor = 1.8f;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_SLAM: landing impact. */
    private static boolean hcpSlam(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.06f, 0.35f, 0.60f);
        int[] e = HbPose.e(0, 2, 0, 0);
        // slam goes 0.7, then 1 at 0.06 s, then 0.95 and 0.9, so the crouch stays near full depth
        // to the last key. It scales plant's 22 and the 0.5 lean.
        float slam = HbPose.kfe(lt, t, HbPose.f(0.7f, 1f, 0.95f, 0.9f), e);
        p.plant(22f * slam, 0.36f);
        p.rx += 0.5f * slam;
        p.rot(2, -0.4f, 0f, 0.15f);
        p.rot(4, -0.4f, 0f, -0.15f);
        p.rot(3, -0.15f, 0f, 0f);
        p.rot(5, -0.15f, 0f, 0f);
        // The pistons kick 3 at 0.02 s, beside a 2.4 shudder, the largest shudder scale passed in
        // this file.
        piston(p, true, 3f * HbPose.spike(lt, 0.02f, 0.02f, 0.20f));
        piston(p, false, 3f * HbPose.spike(lt, 0.02f, 0.02f, 0.20f));
        p.rot(1, 0.85f * slam, 0f, 0f);
        p.rot(0, -0.55f, 0f, 0f);
        shudder(p, lt, 0.02f, 2.4f);
        p.reactor = 1.8f;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_BRACE_FIRE: braced charge-up and shot at 0.85 s. */
    private static boolean hcpBraceFire(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.30f, 0.70f, 0.85f, 1.0f, 1.50f);
        int[] e = HbPose.e(0, 2, 0, 0, 2, 0);
        // Low braced stance.
        p.plant(HbPose.kf(lt, t, HbPose.f(20f, 18f, 18f, 18f, 14f, 12f)), 0.34f);
        p.rx += HbPose.kf(lt, t, HbPose.f(0.5f, 0.45f, 0.45f, 0.45f, 0.25f, 0.2f));
        // The part 4/5 side holds a brace with a fixed 1.5 piston stroke while the part 2/3 side
        // fires.
        p.rot(4, HbPose.kf(lt, t, HbPose.f(-0.7f, -0.62f, -0.6f, -0.6f, -0.65f, -0.7f)), 0f, -0.05f);
        p.rot(5, -0.12f, 0f, 0f);
        piston(p, false, 1.5f);
        // Firing arm draws back, then recoils at 0.85 s.
        float arm = HbPose.kfe(lt, t, HbPose.f(0f, 1f, 1f, 0f, 0f, 0f), HbPose.e(0, 2, 0, 1, 0, 0));
        float cock = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0f, 0f, 1f, 0.3f), e);
        p.rot(2, -0.75f + 0.95f * arm - 0.9f * cock, 0f, 0.2f + 0.35f * arm);
        p.rot(3, -0.3f - 1.2f * arm - 0.4f * cock, 0f, 0f);
        // The right piston draws back 2.2 with arm and kicks 3 at the 0.85 s shot.
        piston(p, true, -2.2f * arm + 3f * HbPose.spike(lt, 0.85f, 0.02f, 0.15f));
        p.rot(1, HbPose.kfe(lt, t, HbPose.f(0.8f, 0.7f, 0.7f, 0.85f, 0.35f, 0.3f), e), HbPose.kfe(lt, t, HbPose.f(0f, 0.28f, 0.3f, -0.12f, 0f, 0f), e), 0f);
        p.rot(0, -0.5f, -0.10f * arm, 0f);
        p.z += 2.5f * cock;
        // Charge tremor builds until the shot.
        float charge = HbPose.smooth((lt - 0.2f) / 0.65f) * (1f - HbPose.smooth((lt - 0.85f) / 0.05f));
        float tr = tremor(in, 0.004f + 0.030f * charge);
        p.rot(2, tr * 2f, 0f, tr);
        p.rot(1, tr, 0f, 0f);
        shudder(p, lt, 0.85f, 2f);
        // Palms can go above 1 near the shot, since 0.3 + 0.7·charge is summed with the spike.
        p.palms = 0.3f + 0.7f * charge + HbPose.spike(lt, 0.85f, 0.02f, 0.20f);
        p.reactor = 1.6f + 0.4f * charge;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_STRIKES: four alternating strikes at the {@code STRIKES} times. */
    private static boolean hcpStrikes(HbPose p, float lt, float lt2, HbPoses.In in) {
        // Fixed stagger 0.9 and stance 0.4/1.2 set the base, with no ramp in.
        stagger(p, 0.9f);
        stance(p, 0.4f, 1.2f);
        int n = STRIKES.length;
        // k here is the strike index, not a weight. Example: lt 1.0 gives k 2, prev 0.80, next
        // 1.20, seg 0.40, pl 0.5 and right true.
        int k = 0;
        while (k < n && STRIKES[k] < lt) k++;
        float prev = k == 0 ? 0f : STRIKES[k - 1];
        // The tail after the last strike at 1.55 s runs the phase to STRIKES_LEN_S of 1.85.
        float next = k < n ? STRIKES[k] : STRIKES_LEN_S;
        // The 0.10 floor guards the division. The current gaps are 0.35 to 0.45 s plus the 0.30 s
        // tail.
        float seg = Math.max(0.10f, next - prev);
        float pl = HbPose.clamp((lt - prev) / seg, 0f, 1f);
        boolean right = k % 2 == 0;
        // slam peaks at pl 0.65. For pl 0.5, smooth gets 0.769.
        float slam = pl < 0.65f ? HbPose.smooth(pl / 0.65f) : 1f - HbPose.easeIn((pl - 0.65f) / 0.35f);
        // On the striking side, part 2's x swings from -1.5 to 0.4 as slam goes 0 to 1. Parts 4
        // and 5 are held at -1.2 and -1.5.
        p.side(right, 2, -1.5f + 1.9f * slam, 0f, 0.15f + 0.45f * slam);
        p.side(right, 3, -0.2f - 1.4f * slam, 0f, 0f);
        p.side(right, 4, -1.2f, 0f, -0.15f);
        p.side(right, 5, -1.5f, 0f, 0f);
        piston(p, right, -2.2f * slam + 3f * HbPose.spike(pl, 0f, 0.01f, 0.12f));
        // For the right side, part 1's y runs from -0.3 at slam 0 to 0.5 at slam 1; the signs flip
        // for the left.
        p.rot(1, 0.1f, (right ? 0.5f : -0.5f) * slam - (right ? 0.3f : -0.3f) * (1f - slam), 0f);
        p.rot(0, -0.2f, (right ? -0.3f : 0.3f) * slam, 0f);
        // hit is 0 before 0.35 s. After that each passed strike pushes z by -1.5 per unit.
        float hit = k == 0 ? 0f : HbPose.spike(lt, prev, 0.01f, 0.08f);
        p.z -= 1.5f * hit;
        p.rot(1, 0.05f * hit, 0f, 0f);
        p.reactor = 1.6f;
        p.arms = 1f;
        p.carryArms(1f);
        return false;
    }

    /** HCP_BURST: two-arm charged shot at 0.80 s, pitch clamped to ±45 degrees. */
    private static boolean hcpBurst(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.25f, 0.70f, 0.80f, 1.0f, 1.5f);
        int[] e = HbPose.e(0, 2, 0, 0, 2, 0);
        // k goes 0.3, then 1 at 0.25 s, holds to 1.0 s and drops to 0.6 at 1.5 s.
        float k = HbPose.kfe(lt, t, HbPose.f(0.3f, 1f, 1f, 1f, 1f, 0.6f), e);
        stance(p, 0.7f * k, 1.6f);
        stagger(p, 0.6f * k);
        // Both arms aim along the view pitch.
        float pitch = HbPose.clamp(in.pitch, -45f, 45f) * (float) (Math.PI / 180.0);
        // lift is 0 until the 0.80 s shot, 1 at 1.0 s and 0.2 at 1.5 s. It adds 0.4 to the arms'
        // x, 3.5 to z, -0.08 to rx, and the back and boots glow.
        float lift = HbPose.kfe(lt, t, HbPose.f(0f, 0f, 0f, 0f, 1f, 0.2f), e);
        p.rot(2, (-1.5f + pitch) * k + 0.4f * lift, 0f, -0.12f * k);
        p.rot(4, (-1.5f + pitch) * k + 0.4f * lift, 0f, 0.12f * k);
        p.rot(3, -0.2f - 0.25f * lift, 0f, 0f);
        p.rot(5, -0.2f - 0.25f * lift, 0f, 0f);
        p.rot(1, -0.1f * k + 0.15f * lift, 0f, 0f);
        p.rot(0, 0.05f, 0f, 0f);
        p.z += 3.5f * lift;
        p.rx += -0.08f * lift;
        // charge ramps over 0.20–0.80 s and is cut over 0.80–0.85 s. The tremor peaks at 0.034
        // and, times 20, moves x by up to 0.68.
        float charge = HbPose.smooth((lt - 0.2f) / 0.60f) * (1f - HbPose.smooth((lt - 0.80f) / 0.05f));
        float tr = tremor(in, 0.004f + 0.030f * charge);
        p.rot(1, tr, 0f, tr);
        p.x += tr * 20f;
        // Palms can exceed 1 around 0.80 s, since the spike adds to up to 1.0 of charge glow.
        p.palms = 0.3f + 0.7f * charge + HbPose.spike(lt, 0.80f, 0.02f, 0.25f);
        p.reactor = 1.6f + 0.4f * charge;
        p.arms = 1f;
        p.back = 0.6f * lift;
        p.boots = 0.4f * lift;
        p.carryArms(1f);
        return false;
    }

    /** HCP_RECOVER: rises out of the crouch. */
    private static boolean hcpRecover(HbPose p, float a, float lt, HbPoses.In in) {
        float[] t = HbPose.f(0f, 0.35f, 0.80f, 1.2f);
        // Only the 0.35 s key eases. k falls 1, 0.7, 0.25, then 0 at 1.2 s, scaling plant's 14 and
        // every arm angle.
        float k = HbPose.kfe(lt, t, HbPose.f(1f, 0.7f, 0.25f, 0f), HbPose.e(0, 2, 0, 0));
        p.plant(14f * k, 0.3f * k);
        p.rx += 0.20f * k;
        p.rot(2, -0.6f * k, 0f, 0.25f * k);
        p.rot(4, -0.6f * k, 0f, -0.25f * k);
        p.rot(3, -0.5f * k, 0f, 0f);
        p.rot(5, -0.5f * k, 0f, 0f);
        // A ring at 0.50 s nudges part 1, and a spike centred at 0.60 s lifts part 0.
        p.rot(1, 0.3f * k + 0.04f * HbPose.ring(lt, 0.50f, 20f, 5f), 0f, 0f);
        p.rot(0, -0.20f * k + 0.15f * HbPose.spike(lt, 0.60f, 0.20f, 0.30f), 0f, 0f);
        // Reactor dips, then partly recovers.
        p.reactor = 1f - 1.4f * HbPose.smooth(a / 0.7f) + 0.4f * HbPose.smooth((a - 0.7f) / 0.3f);
        p.arms = 0.6f * k;
        p.carryArms(1f);
        return false;
    }
}
