/*
 * Builds procedural body poses for the heavy Hulkbuster actions. register() hands HbPoses one pose
 * function per HulkbusterAction, together with two float values for that action. Each function
 * writes rotations, offsets and effect levels into the HbPose it receives. Most functions drive
 * their channels with HbPose.kfe over a local array of key times, value arrays of the same length
 * and one ease code per key, then add short ring, spike or sine terms near the contact moment.
 * Every pose function calls carryArms(1.0F) last and returns false.
 */
package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

/**
 * Holds only static members; the public constants below repeat key times used inside the pose
 * functions.
 */
public final class HbHeavyPoses {

    /**
     * Private and empty, so the class is never instantiated and all access goes through its static
     * members.
     */
    private HbHeavyPoses() {
    }

    /**
     * Pairs each of the sixteen actions with its pose function. The two floats differ per action,
     * for example 0.05F and 0.35F for HAMMER_STRIKE, and are passed to HbPoses.register unchanged.
     * Package-private, so only code in this package can run the registration.
     */
    static void register() {
        HbPoses.register(HulkbusterAction.TITAN_CROSS, 0.12F, 0.45F, HbHeavyPoses::cross);
        HbPoses.register(HulkbusterAction.TITAN_BACKHAND, 0.10F, 0.45F, HbHeavyPoses::backhand);
        HbPoses.register(HulkbusterAction.TITAN_OVERDRIVE, 0.12F, 0.55F, HbHeavyPoses::overdrive);
        HbPoses.register(HulkbusterAction.SEISMIC, 0.20F, 0.55F, HbHeavyPoses::seismic);

        HbPoses.register(HulkbusterAction.METEOR_STABILIZE, 0.15F, 0.30F, HbHeavyPoses::meteorStabilize);
        HbPoses.register(HulkbusterAction.METEOR_DIVE, 0.18F, 0.15F, HbHeavyPoses::meteorDive);
        HbPoses.register(HulkbusterAction.METEOR_IMPACT, 0.06F, 0.55F, HbHeavyPoses::meteorImpact);

        HbPoses.register(HulkbusterAction.HAMMER_SET, 0.15F, 0.40F, HbHeavyPoses::hammerSet);
        HbPoses.register(HulkbusterAction.HAMMER_STRIKE, 0.05F, 0.35F, HbHeavyPoses::hammerStrike);
        HbPoses.register(HulkbusterAction.HAMMER_FINISH, 0.08F, 0.50F, HbHeavyPoses::hammerFinish);
        HbPoses.register(HulkbusterAction.HAMMER_RECOVER, 0.10F, 0.45F, HbHeavyPoses::hammerRecover);

        HbPoses.register(HulkbusterAction.VERONICA_LUNGE, 0.10F, 0.35F, HbHeavyPoses::lunge);
        HbPoses.register(HulkbusterAction.VERONICA_SLAM, 0.06F, 0.40F, HbHeavyPoses::grabSlam);
        HbPoses.register(HulkbusterAction.VERONICA_CRUSH, 0.12F, 0.50F, HbHeavyPoses::crush);
        HbPoses.register(HulkbusterAction.VERONICA_PIN, 0.08F, 0.45F, HbHeavyPoses::pin);
        HbPoses.register(HulkbusterAction.VERONICA_MISS, 0.06F, 0.45F, HbHeavyPoses::miss);
    }

    // Phase times (in seconds) of the key moments of the actions above.
    public static final float CROSS_HIT = 0.35F;
    /**
     * Most of these values equal a key in the matching function's time array. For example,
     * BACKHAND_HIT 0.30 is backhand's fourth key and BACKHAND_RECOVER 0.50 is its sixth.
     */
    public static final float BACKHAND_HIT = 0.30F;
    public static final float OVERDRIVE_HIT = 0.70F;
    public static final float SEISMIC_HIT = 0.95F;
    public static final float STRIKE_HIT = 0.20F;
    public static final float FINISH_HIT = 0.55F;
    public static final float LUNGE_GRAB = 0.35F;
    public static final float SLAM_HIT = 1.10F;
    public static final float CRUSH_HIT = 0.40F;
    public static final float CRUSH_RELEASE = 0.70F;
    public static final float PIN_HIT = 0.75F;
    /**
     * Read by cross, where it sets the start of the settle fade; changing it moves that fade.
     */
    public static final float CROSS_RECOVER = 0.55F;
    public static final float BACKHAND_RECOVER = 0.50F;
    public static final float OVERDRIVE_RECOVER = 1.00F;

    /**
     * All four rotations on indices 6 to 9 are linear in k, while wide only adds to the plant.
     * Example: k = 1 and wide = 0.4 give plant(4.8, 0.108). With k = 0 only the wide part remains,
     * so wide 0.3 still plants (0.6, 0.036).
     */
    private static void stance(HbPose pose, float k, float wide) {
        pose.plant(4.0F * k + 2.0F * wide, 0.06F * k + 0.12F * wide);
        pose.rot(8, -0.22F * k, 0.0F, 0.0F);
        pose.rot(9, 0.08F * k, 0.0F, 0.0F);
        pose.rot(6, 0.20F * k, 0.0F, 0.0F);
        pose.rot(7, 0.12F * k, 0.0F, 0.0F);
    }

    /**
     * The first argument grows as 7k, but the second is capped at 0.3 once k reaches 1.
     * Overdrive's key value 1.20 gives plant(8.4, 0.3), and pin's 1.25 gives plant(8.75, 0.3).
     */
    private static void brace(HbPose pose, float k) {
        pose.plant(7.0F * k, 0.3F * Math.min(1.0F, k));
    }

    /**
     * Keys stance strength, indices 0 to 5 and the x and z offsets on one shared seven-key
     * timeline. It then adds a ring just after contact and a short arms spike. Every keyed track
     * ends at 0 at phase 0.85.
     */
    private static boolean cross(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.26F, 0.33F, 0.35F, 0.42F, 0.55F, 0.85F);
        // One ease code per key. The code 1 then code 3 pair falls on 0.33 and 0.35, the CROSS_HIT
        // key; backhand and hammerFinish reuse the same pattern.
        final int[] eases = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // The argument is 0 at phase 0.55 (CROSS_RECOVER) and 1 at 0.85, the last key. settle is
        // one minus that and only scales the arms spike below.
        final float settle = 1.0F - HbPose.smooth((phase - CROSS_RECOVER) / 0.30F);
        // Stance strength holds at 1.0 from key 0.26 to 0.42 with wide at 0, then drops to 0.90
        // and eases to 0.
        stance(pose, HbPose.kfe(phase, time,
                HbPose.f(0.30F, 1.0F, 1.0F, 1.0F, 1.0F, 0.90F, 0.0F), eases), 0.0F);

        pose.rot(2, HbPose.kfe(phase, time,
                HbPose.f(-0.55F, 0.50F, -1.62F, -1.68F, -1.45F, -1.00F, 0.0F), eases), 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(0.18F, 0.42F, 0.10F, 0.06F, 0.08F, 0.14F, 0.0F), eases));
        pose.rot(3, HbPose.kfe(phase, time,
                HbPose.f(-1.25F, -1.95F, -0.12F, -0.04F, -0.38F, -0.90F, 0.0F), eases), 0.0F, 0.0F);

        // turn feeds index 1's second angle directly and index 0's at -0.75 times. At the 0.35
        // key, turn is -0.56, so index 0 gets +0.42.
        final float turn = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.48F, -0.48F, -0.56F, -0.60F, -0.30F, 0.0F), eases);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.10F, -0.04F, 0.24F, 0.27F, 0.22F, 0.12F, 0.0F), eases), turn, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.06F, -0.14F, -0.16F, -0.12F, -0.05F, 0.0F), eases), -0.75F * turn, 0.0F);

        pose.rot(4, HbPose.kfe(phase, time,
                HbPose.f(-0.70F, -0.95F, -0.35F, -0.30F, -0.42F, -0.60F, 0.0F), eases), 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(-0.16F, -0.20F, -0.32F, -0.34F, -0.30F, -0.22F, 0.0F), eases));
        pose.rot(5, HbPose.kfe(phase, time,
                HbPose.f(-1.35F, -1.50F, -1.75F, -1.80F, -1.60F, -1.45F, 0.0F), eases), 0.0F, 0.0F);

        // x and z use +=, so they stack on whatever values the pose already holds.
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(0.0F, 1.8F, -3.4F, -3.7F, -3.0F, -1.5F, 0.0F), eases);
        pose.x += HbPose.kfe(phase, time,
                HbPose.f(0.0F, -0.8F, 1.6F, 1.8F, 1.5F, 0.8F, 0.0F), eases);

        // The ring starts at 0.36, 0.01 after the contact key. It is applied through extra rot
        // calls on indices 2, 3 and 1 with small weights.
        final float hit = HbPose.ring(phase, 0.36F, 38.0F, 9.0F);
        pose.rot(2, 0.12F * hit, 0.0F, 0.0F);
        pose.rot(3, -0.18F * hit, 0.0F, 0.0F);
        pose.rot(1, 0.03F * hit, 0.0F, 0.01F * hit);

        // The arms spike at 0.30 is weighted 0.5 and multiplied by settle, so it is cut as the
        // recovery fade runs.
        pose.arms = 0.5F * HbPose.spike(phase, 0.30F, 0.25F, 0.20F) * settle;
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Instead of calling stance, prime drives a fixed leg setup on indices 6 to 9 and a y lift of
     * up to 3.0. The arms and torso are keyed on one seven-key timeline.
     */
    private static boolean backhand(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.20F, 0.28F, 0.30F, 0.38F, 0.50F, 0.80F);
        final int[] eases = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // prime is 1.0 from key 0.20 to 0.38, so the legs keep full offsets through the 0.30
        // contact key. It then drops to 0.80 at 0.50 and to 0 at 0.80.
        final float prime = HbPose.kfe(phase, time,
                HbPose.f(0.90F, 1.0F, 1.0F, 1.0F, 1.0F, 0.80F, 0.0F), eases);
        pose.rot(6, -0.30F * prime, 0.0F, 0.12F * prime);
        pose.rot(7, 0.45F * prime, 0.0F, 0.0F);
        pose.rot(8, 0.15F * prime, 0.0F, -0.14F * prime);
        pose.rot(9, 0.40F * prime, 0.0F, 0.0F);
        pose.y += 3.0F * prime;

        pose.rot(4, HbPose.kfe(phase, time,
                HbPose.f(-0.42F, -1.25F, -1.40F, -1.42F, -1.30F, -0.90F, 0.0F), eases), 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(-0.30F, 0.62F, -0.62F, -0.78F, -0.95F, -0.60F, 0.0F), eases));
        pose.rot(5, HbPose.kfe(phase, time,
                HbPose.f(-1.60F, -1.70F, -0.30F, -0.16F, -0.32F, -0.80F, 0.0F), eases), 0.0F, 0.0F);

        // turn swings from -0.55 at 0.20 to 0.62 at 0.38. Index 0 takes -0.70 times it, for
        // example -0.434 at 0.38.
        final float turn = HbPose.kfe(phase, time,
                HbPose.f(-0.40F, -0.55F, 0.42F, 0.52F, 0.62F, 0.30F, 0.0F), eases);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.22F, 0.12F, 0.18F, 0.20F, 0.16F, 0.10F, 0.0F), eases), turn,
                HbPose.kfe(phase, time,
                        HbPose.f(0.0F, 0.05F, -0.06F, -0.07F, -0.05F, -0.02F, 0.0F), eases));
        pose.rot(0, -0.08F * prime, -0.70F * turn, 0.0F);

        pose.rot(2, HbPose.kfe(phase, time,
                HbPose.f(-1.00F, -0.70F, -0.40F, -0.36F, -0.45F, -0.55F, 0.0F), eases), 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(0.12F, 0.20F, 0.32F, 0.34F, 0.30F, 0.22F, 0.0F), eases));
        pose.rot(3, HbPose.kfe(phase, time,
                HbPose.f(-0.90F, -1.30F, -1.70F, -1.75F, -1.60F, -1.40F, 0.0F), eases), 0.0F, 0.0F);

        // x moves to -1.2 at 0.20 and then to 2.4 at 0.38, a shift of 3.6 across the swing.
        pose.x += HbPose.kfe(phase, time,
                HbPose.f(1.5F, -1.2F, 1.8F, 2.1F, 2.4F, 1.2F, 0.0F), eases);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-1.5F, -0.6F, -2.2F, -2.4F, -1.9F, -1.0F, 0.0F), eases);

        // The ring at 0.31 comes just after BACKHAND_HIT. It tilts index 4 and turns index 1
        // through a negative second angle.
        final float hit = HbPose.ring(phase, 0.31F, 34.0F, 8.0F);
        pose.rot(4, 0.16F * hit, 0.0F, 0.10F * hit);
        pose.rot(1, 0.0F, -0.04F * hit, 0.0F);

        // Two separate spikes: palms at 0.30 with weight 0.9, and arms at 0.27 with weight 0.7.
        pose.palms = 0.9F * HbPose.spike(phase, 0.30F, 0.06F, 0.08F);
        pose.arms = 0.7F * HbPose.spike(phase, 0.27F, 0.20F, 0.15F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Eight keys end at 1.45, using brace plus shared lift, splay and elbow tracks. Indices 2 and
     * 4 get the same first angle with mirrored third angles, and 3 and 5 get the same elbow angle
     * and position offset.
     */
    private static boolean overdrive(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.32F, 0.60F, 0.68F, 0.70F, 0.82F, 1.0F, 1.45F);
        final int[] eases = HbPose.e(0, 2, 0, 1, 3, 2, 2, 0);
        // The first factor's argument goes from 0 at phase 0.30 to 1 at 0.60. The second factor's
        // argument runs from 0 at 0.70 to 1 at 0.80. Together they frame the hold before
        // OVERDRIVE_HIT.
        final float charge = HbPose.smooth((phase - 0.30F) / 0.30F)
                * (1.0F - HbPose.smooth((phase - 0.70F) / 0.10F));
        // A sine at 70 per phase unit with amplitude 0.018 times charge. lift already includes
        // +quake, and index 4 subtracts 2 * quake, so index 2 gets +quake and index 4 gets -quake.
        final float quake = (float) Math.sin(phase * 70.0F) * 0.018F * charge;
        brace(pose, HbPose.kfe(phase, time,
                HbPose.f(0.50F, 1.0F, 1.0F, 1.15F, 1.20F, 1.15F, 0.80F, 0.0F), eases));

        // lift swings from 0.62 at 0.60 to -1.28 at 0.68, a drop of about 1.9 between two close
        // keys.
        final float lift = HbPose.kfe(phase, time,
                HbPose.f(-0.60F, 0.55F, 0.62F, -1.28F, -1.32F, -1.05F, -0.70F, 0.0F), eases) + quake;
        final float splay = HbPose.kfe(phase, time,
                HbPose.f(0.15F, 0.42F, 0.46F, 0.02F, -0.02F, 0.06F, 0.12F, 0.0F), eases);
        pose.rot(2, lift, 0.0F, splay);
        pose.rot(4, lift - 2.0F * quake, 0.0F, -splay);

        final float elbow = HbPose.kfe(phase, time,
                HbPose.f(-1.30F, -2.00F, -2.05F, -0.08F, -0.02F, -0.30F, -0.70F, 0.0F), eases);
        pose.rot(3, elbow, 0.0F, 0.0F);
        pose.rot(5, elbow, 0.0F, 0.0F);

        // compress moves indices 3 and 5 along their second axis: 1.6 at the 0.60 key and -1.6 at
        // the 0.70 key.
        final float compress = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.0F, 1.6F, -1.4F, -1.6F, -0.6F, 0.0F, 0.0F), eases);
        pose.pos(3, 0.0F, compress, 0.0F);
        pose.pos(5, 0.0F, compress, 0.0F);

        final float hunch = HbPose.kfe(phase, time,
                HbPose.f(0.10F, -0.18F, -0.20F, 0.48F, 0.52F, 0.40F, 0.20F, 0.0F), eases);
        pose.rot(1, hunch + quake, 0.0F, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.12F, 0.14F, -0.30F, -0.32F, -0.26F, -0.10F, 0.0F), eases), 0.0F, 0.0F);

        pose.z += HbPose.kfe(phase, time,
                HbPose.f(0.0F, 2.0F, 2.2F, -4.4F, -4.8F, -3.6F, -1.6F, 0.0F), eases);
        pose.y += HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.0F, 0.6F, 2.5F, 2.8F, 2.2F, 1.0F, 0.0F), eases);

        // Rings at 0.44 and 0.52 fall inside the hold between keys 0.32 and 0.60. The release ring
        // starts at 0.71, right after OVERDRIVE_HIT.
        final float slam = HbPose.ring(phase, 0.44F, 60.0F, 22.0F)
                + HbPose.ring(phase, 0.52F, 60.0F, 22.0F);
        pose.rot(2, 0.04F * slam, 0.0F, 0.0F);
        pose.rot(4, 0.04F * slam, 0.0F, 0.0F);
        final float release = HbPose.ring(phase, 0.71F, 30.0F, 7.0F);
        pose.rot(1, -0.05F * release, 0.0F, 0.0F);
        pose.rot(2, 0.10F * release, 0.0F, 0.0F);
        pose.rot(4, 0.10F * release, 0.0F, 0.0F);

        // arms takes the larger of the charge window and a 0.8-weighted spike at 0.70, so neither
        // term needs to be faded into the other.
        pose.arms = Math.max(charge, 0.8F * HbPose.spike(phase, 0.70F, 0.05F, 0.25F));
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * The plant is set directly from two keyed tracks rather than through stance. bow reaches
     * -3.00 at 0.85 and snaps to -0.40 at the 0.95 contact key.
     */
    private static boolean seismic(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.28F, 0.62F, 0.85F, 0.95F, 1.20F, 1.90F);
        final int[] eases = HbPose.e(0, 2, 0, 0, 1, 3, 0);
        // squat goes to 9 at 0.28, back to 3 at 0.62, then to 19 at 0.95. widen ends at 0.06
        // rather than 0, matching its first key.
        final float squat = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 9.0F, 3.0F, 4.0F, 19.0F, 18.5F, 0.0F), eases);
        final float widen = HbPose.kfe(phase, time,
                HbPose.f(0.06F, 0.12F, 0.30F, 0.30F, 0.30F, 0.30F, 0.06F), eases);
        pose.plant(squat, widen);

        final float bow = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.50F, -2.95F, -3.00F, -0.40F, -0.45F, 0.0F), eases);
        final float flare = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.32F, 0.20F, 0.16F, 0.26F, 0.28F, 0.0F), eases);
        // Two rings at 0.70 and 0.78 land while bow is near -2.95 to -3.00. Indices 2 and 4 both
        // get the same 0.035-weighted term.
        final float slam = HbPose.ring(phase, 0.70F, 55.0F, 18.0F)
                + HbPose.ring(phase, 0.78F, 55.0F, 18.0F);
        pose.rot(2, bow + 0.035F * slam, 0.0F, flare);
        pose.rot(4, bow + 0.035F * slam, 0.0F, -flare);

        pose.rot(3, HbPose.kfe(phase, time,
                HbPose.f(0.0F, -0.90F, -0.70F, -0.75F, -0.20F, -0.20F, 0.0F), eases), 0.0F, 0.0F);
        pose.rot(5, HbPose.kfe(phase, time,
                HbPose.f(0.0F, -0.90F, -0.70F, -0.75F, -0.20F, -0.20F, 0.0F), eases), 0.0F, 0.0F);

        // Index 1 leans from -0.36 at 0.85 to 1.02 at 0.95, while index 0 moves the other way, to
        // -0.42.
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.28F, -0.32F, -0.36F, 1.02F, 0.96F, 0.0F), eases), 0.0F, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(0.0F, -0.10F, 0.20F, 0.22F, -0.42F, -0.38F, 0.0F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.5F, 1.8F, 2.0F, -1.5F, -1.4F, 0.0F), eases);

        // The rattle starts at 0.96, just after SEISMIC_HIT, and feeds both index 1 and the y
        // offset.
        final float rattle = HbPose.ring(phase, 0.96F, 26.0F, 6.0F);
        pose.rot(1, 0.04F * rattle, 0.0F, 0.015F * rattle);
        pose.y += 1.2F * rattle;
        // arms ramps over phase 0.60 to 0.90 and fades over 1.00 to 1.30, with a peak weight of
        // 0.6.
        pose.arms = 0.6F * HbPose.smooth((phase - 0.60F) / 0.30F)
                * (1.0F - HbPose.smooth((phase - 1.00F) / 0.30F));
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Driven by unit instead of phase. root's argument reaches 1 at unit 0.60. rx only begins at
     * unit 0.40 and ramps over a further 0.60.
     */
    private static boolean meteorStabilize(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float root = HbPose.smooth(unit / 0.60F);
        // The third angles on 6, 8, 2 and 4 and the first angles on 7 and 9 are constants. They
        // apply in full from the first frame while the root-scaled parts build up.
        pose.rot(6, 0.20F * root, 0.0F, 0.10F);
        pose.rot(8, 0.10F * root, 0.0F, -0.10F);
        pose.rot(7, 0.50F, 0.0F, 0.0F);
        pose.rot(9, 0.60F, 0.0F, 0.0F);
        pose.rot(2, -2.9F * root, 0.0F, 0.22F);
        pose.rot(4, -2.9F * root, 0.0F, -0.22F);
        pose.rot(3, -0.60F * root, 0.0F, 0.0F);
        pose.rot(5, -0.60F * root, 0.0F, 0.0F);
        pose.rot(1, -0.25F * root, 0.0F, 0.0F);
        pose.rot(0, 0.30F * root, 0.0F, 0.0F);
        pose.rx = 0.45F * HbPose.smooth((unit - 0.40F) / 0.60F);
        pose.boots = 0.9F;
        // palms fades as root grows: 0.5 at root 0 and 0 at root 1. boots and back are fixed.
        pose.palms = 0.5F * (1.0F - root);
        pose.back = 0.4F;
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * phase drives the burn blend, while flutter reads in.t at 40 per time unit, so flutter keeps
     * running regardless of phase.
     */
    private static boolean meteorDive(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float burn = HbPose.smooth(phase / 0.25F);
        final float flutter = (float) Math.sin(in.t * 40.0F) * 0.020F;
        pose.rx = 0.65F * burn;
        // Blends the first angle from -2.0 at burn 0 to -0.62 at burn 1. At burn 0.5 it is -1.31;
        // flutter is added on index 2 and subtracted on index 4.
        pose.rot(2, -0.62F * burn - 2.0F * (1.0F - burn) + flutter, 0.0F, 0.12F);
        pose.rot(4, -0.62F * burn - 2.0F * (1.0F - burn) - flutter, 0.0F, -0.12F);
        pose.rot(3, -0.15F, 0.0F, 0.0F);
        pose.rot(5, -0.15F, 0.0F, 0.0F);
        pose.rot(1, 0.10F, 0.0F, 0.0F);
        pose.rot(0, -0.50F * burn, 0.0F, 0.0F);
        pose.rot(6, 0.45F * burn, 0.0F, 0.10F);
        pose.rot(8, 0.30F * burn, 0.0F, -0.10F);
        pose.rot(7, 0.35F, 0.0F, 0.0F);
        pose.rot(9, 0.50F, 0.0F, 0.0F);
        // The effect levels are constants here: boots and back at 1.0, and palms forced to 0.
        pose.boots = 1.0F;
        pose.back = 1.0F;
        pose.palms = 0.0F;
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Five keys end at 1.5. The plant starts at 19 and goes to 22 at 0.08 before easing to 0,
     * while its second value ends at 0.06.
     */
    private static boolean meteorImpact(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.08F, 0.45F, 1.0F, 1.5F);
        final int[] eases = HbPose.e(0, 2, 0, 2, 0);
        pose.plant(HbPose.kfe(phase, time,
                HbPose.f(19.0F, 22.0F, 21.0F, 7.0F, 0.0F), eases),
                HbPose.kfe(phase, time,
                        HbPose.f(0.30F, 0.34F, 0.32F, 0.20F, 0.06F), eases));
        final float bow = HbPose.kfe(phase, time,
                HbPose.f(-0.42F, -0.35F, -0.40F, -0.30F, 0.0F), eases);
        // Indices 2 and 4 share bow and the same keyed third angle, negated for index 4.
        pose.rot(2, bow, 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(0.28F, 0.32F, 0.30F, 0.20F, 0.0F), eases));
        pose.rot(4, bow, 0.0F,
                -HbPose.kfe(phase, time,
                        HbPose.f(0.28F, 0.32F, 0.30F, 0.20F, 0.0F), eases));
        final float flare = HbPose.kfe(phase, time,
                HbPose.f(-0.20F, -0.15F, -0.20F, -0.50F, 0.0F), eases);
        pose.rot(3, flare, 0.0F, 0.0F);
        pose.rot(5, flare, 0.0F, 0.0F);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(1.00F, 1.15F, 1.05F, 0.40F, 0.0F), eases), 0.0F, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(-0.40F, -0.50F, -0.45F, -0.15F, 0.0F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-1.6F, -1.8F, -1.7F, -0.6F, 0.0F), eases);
        // The ring is anchored at phase 0, so it is active from the start. boots fades from 0.4 as
        // phase / 0.3 grows.
        final float shock = HbPose.ring(phase, 0.0F, 24.0F, 5.0F);
        pose.y += 1.6F * shock;
        pose.rot(1, 0.05F * shock, 0.0F, 0.02F * shock);
        pose.boots = 0.4F * (1.0F - HbPose.smooth(phase / 0.3F));
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * on ramps with phase / 0.32 and scales everything except the cock track and the clunk rings.
     * At on = 1 the offsets equal hammerStrike's fixed base: stance 1.0 and 0.4, index 2 at -1.45
     * and 0.10, index 4 at -0.55 and -0.28, index 5 at -1.55, z -1.2, x 0.8. hammerRecover scales
     * that same base down by off.
     */
    private static boolean hammerSet(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float on = HbPose.smooth(phase / 0.32F);
        stance(pose, on, 0.4F * on);
        pose.rot(2, -1.45F * on, 0.0F, 0.10F * on);
        pose.rot(3, -0.35F * on, 0.0F, 0.0F);
        // cock stays 0 until 0.18, peaks at 2.2 at 0.30, dips to 1.2 at 0.38 and settles at 1.4.
        // That is the value hammerStrike's piston and hammerFinish's cock start from.
        final float cock = HbPose.kfe(phase,
                HbPose.f(0.0F, 0.18F, 0.30F, 0.38F, 0.50F),
                HbPose.f(0.0F, 0.0F, 2.2F, 1.2F, 1.4F),
                HbPose.e(0, 0, 1, 4, 0));
        // Here cock moves index 3 only along the second axis (-cock), whereas hammerStrike splits
        // its piston 0.6 and 0.55 over two axes.
        pose.pos(3, 0.0F, -cock, 0.0F);
        // Rings at 0.30 and 0.40: one at the cock peak and one just after the 0.38 dip.
        final float clunk = HbPose.ring(phase, 0.30F, 60.0F, 16.0F)
                + HbPose.ring(phase, 0.40F, 60.0F, 16.0F);
        pose.rot(2, 0.03F * clunk, 0.0F, 0.0F);

        pose.rot(4, -0.55F * on, 0.0F, -0.28F * on);
        pose.rot(5, -1.55F * on, 0.0F, 0.0F);
        pose.rot(1, 0.20F * on, -0.30F * on, 0.0F);
        pose.rot(0, -0.12F * on, 0.24F * on, 0.0F);
        pose.z += -1.2F * on;
        pose.x += 0.8F * on;
        // arms ramps from phase 0.20 to 0.45 up to 0.6, the level hammerStrike starts from.
        pose.arms = 0.6F * HbPose.smooth((phase - 0.20F) / 0.25F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Holds the hammerSet base and adds a short piston and a ring. The ring's size, frequency
     * argument and direction depend on in.strength.
     */
    private static boolean hammerStrike(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float charge = in.strength;
        // flip is +1 below 0.5 and -1 from 0.5 up, so strength exactly 0.5 counts as the high
        // side.
        final float flip = charge < 0.5F ? 1.0F : -1.0F;
        // Simplifies to 0.75 + |charge - 0.5|: strength 0.5 gives 0.75, and 0 or 1 gives 1.25.
        final float yank = 0.75F + 0.5F * Math.abs(charge - 0.5F) * 2.0F;

        stance(pose, 1.0F, 0.4F);
        final float[] time = HbPose.f(0.0F, 0.12F, 0.19F, 0.20F, 0.30F);
        final int[] eases = HbPose.e(0, 2, 1, 3, 2);
        // piston winds up to 4.2 at 0.12 and drives to -3.0 at the 0.20 STRIKE_HIT key. At that
        // key index 3 gets position (0, 1.8, -1.65).
        final float piston = HbPose.kfe(phase, time,
                HbPose.f(1.4F, 4.2F, -2.6F, -3.0F, 0.6F), eases);
        pose.pos(3, 0.0F, -piston * 0.6F, piston * 0.55F);
        pose.rot(2, HbPose.kfe(phase, time,
                HbPose.f(-1.45F, -1.30F, -1.62F, -1.64F, -1.48F), eases), 0.0F, 0.10F);
        pose.rot(3, HbPose.kfe(phase, time,
                HbPose.f(-0.35F, -0.60F, -0.05F, -0.02F, -0.30F), eases), 0.0F, 0.0F);
        // The ring sits at exactly 0.20. Its frequency argument is 40 + 10 * strength, so 40 to 50
        // for strength 0 to 1, and the result is scaled by yank.
        final float ding = HbPose.ring(phase, 0.20F, 40.0F + 10.0F * charge, 10.0F) * yank;
        // flip sets the sign of ding's turn and roll on index 1 and of the x shift. Strengths on
        // either side of 0.5 therefore mirror the recoil.
        pose.rot(1, 0.20F - 0.06F * ding,
                -0.30F + HbPose.kfe(phase, time,
                        HbPose.f(0.0F, 0.10F, -0.12F, -0.13F, 0.0F), eases) + 0.05F * ding * flip,
                0.02F * ding * flip);
        pose.rot(2, 0.12F * ding, 0.0F, 0.0F);
        pose.rot(0, -0.12F + 0.04F * ding, 0.24F, 0.0F);
        pose.rot(4, -0.55F - 0.10F * ding, 0.0F, -0.28F);
        pose.rot(5, -1.55F, 0.0F, 0.0F);
        pose.z += -1.2F + HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.60F, -1.2F, -1.4F, 0.0F), eases) + 0.8F * ding;
        pose.x += 0.8F + 0.4F * ding * flip;
        // arms stays at least 0.6 and adds up to 0.4 from a spike at 0.20.
        pose.arms = 0.6F + 0.4F * HbPose.spike(phase, 0.20F, 0.04F, 0.08F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * The first keys match the hammer base: lift -1.45, cock 1.4, z -1.2, x 0.8. They run through
     * a windup at 0.42 to the 0.55 FINISH_HIT key, then to zero at 1.30.
     */
    private static boolean hammerFinish(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.42F, 0.52F, 0.55F, 0.70F, 0.90F, 1.30F);
        final int[] eases = HbPose.e(0, 2, 1, 3, 2, 2, 0);
        // A sine at 64 per phase unit with amplitude 0.020. It builds with phase / 0.40 and is cut
        // between 0.45 and 0.51, before the 0.52 key. It is added to both lift and index 1.
        final float tug = (float) Math.sin(phase * 64.0F) * 0.020F * HbPose.smooth(phase / 0.40F)
                * (1.0F - HbPose.smooth((phase - 0.45F) / 0.06F));
        stance(pose, HbPose.kfe(phase, time,
                HbPose.f(1.00F, 1.25F, 1.25F, 1.25F, 1.10F, 0.80F, 0.0F), eases),
                HbPose.kfe(phase, time,
                        HbPose.f(0.40F, 0.70F, 0.70F, 0.70F, 0.60F, 0.40F, 0.0F), eases));

        // lift flips from 0.62 at the 0.42 key to -1.60 at 0.52. Over the same keys, cock goes
        // from 2.4 to -3.2.
        final float lift = HbPose.kfe(phase, time,
                HbPose.f(-1.45F, 0.62F, -1.60F, -1.66F, -1.35F, -0.90F, 0.0F), eases) + tug;
        final float flare = HbPose.kfe(phase, time,
                HbPose.f(0.10F, 0.45F, 0.08F, 0.06F, 0.12F, 0.15F, 0.0F), eases);
        pose.rot(2, lift, 0.0F, flare);
        pose.rot(3, HbPose.kfe(phase, time,
                HbPose.f(-0.35F, -2.05F, -0.10F, -0.02F, -0.40F, -0.90F, 0.0F), eases), 0.0F, 0.0F);
        final float cock = HbPose.kfe(phase, time,
                HbPose.f(1.4F, 2.4F, -3.2F, -3.4F, -0.6F, 0.0F, 0.0F), eases);
        // Uses the same 0.6 and 0.55 split as hammerStrike's piston: cock -3.4 at 0.55 gives (0,
        // 2.04, -1.87).
        pose.pos(3, 0.0F, -cock * 0.6F, cock * 0.55F);

        final float coil = HbPose.kfe(phase, time,
                HbPose.f(-0.30F, 0.55F, -0.60F, -0.66F, -0.55F, -0.28F, 0.0F), eases);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.20F, -0.06F, 0.30F, 0.34F, 0.26F, 0.12F, 0.0F), eases) + tug, coil, 0.0F);
        pose.rot(0, -0.10F, -0.70F * coil, 0.0F);
        pose.rot(4, HbPose.kfe(phase, time,
                HbPose.f(-0.55F, -1.10F, -0.30F, -0.25F, -0.35F, -0.50F, 0.0F), eases), 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(-0.28F, -0.20F, -0.40F, -0.42F, -0.35F, -0.25F, 0.0F), eases));
        pose.rot(5, HbPose.kfe(phase, time,
                HbPose.f(-1.55F, -1.30F, -1.80F, -1.85F, -1.70F, -1.50F, 0.0F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-1.2F, 2.6F, -4.6F, -5.0F, -4.0F, -2.0F, 0.0F), eases);
        pose.x += HbPose.kfe(phase, time,
                HbPose.f(0.8F, -1.0F, 2.0F, 2.2F, 1.8F, 1.0F, 0.0F), eases);

        final float ring = HbPose.ring(phase, 0.56F, 28.0F, 6.5F);
        pose.rot(1, 0.05F * ring, 0.0F, 0.02F * ring);
        pose.rot(2, 0.16F * ring, 0.0F, 0.0F);
        // The max with 0 keeps arms from going negative. It rises with phase / 0.42 and fades over
        // 0.56 to 0.81.
        pose.arms = Math.max(HbPose.smooth(phase / 0.42F)
                * (1.0F - HbPose.smooth((phase - 0.56F) / 0.25F)), 0.0F);
        // reactor gets a 0.35-weighted spike at the 0.55 key; no other function here sets it.
        pose.reactor = 0.35F * HbPose.spike(phase, 0.55F, 0.30F, 0.20F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * off falls from 1 toward 0 over phase 0 to 0.75 and scales every term, fading out the hammer
     * base. No effect levels are set.
     */
    private static boolean hammerRecover(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float off = 1.0F - HbPose.smooth(phase / 0.75F);
        stance(pose, off, 0.4F * off);
        // An extra factor from phase / 0.3 trims index 2's first angle by up to 30% and bends
        // index 3 by up to -0.70 more, both still scaled by off. With that factor full and off at
        // 1, index 2 gets -1.015 and index 3 gets -1.05.
        pose.rot(2, -1.45F * off * (1.0F - 0.30F * HbPose.smooth(phase / 0.3F)), 0.0F, 0.10F * off);
        pose.rot(3, (-0.35F - 0.70F * HbPose.smooth(phase / 0.3F)) * off, 0.0F, 0.0F);
        pose.rot(4, -0.55F * off, 0.0F, -0.28F * off);
        pose.rot(5, -1.55F * off, 0.0F, 0.0F);
        pose.rot(1, 0.20F * off, -0.30F * off, 0.0F);
        pose.rot(0, -0.12F * off, 0.24F * off, 0.0F);
        pose.z += -1.2F * off;
        pose.x += 0.8F * off;
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Five keys end at 0.60 with nonzero last values (crouch 0.60, reach -1.30), so the pose ends
     * held out rather than at zero. The stance width stays 0.3 throughout.
     */
    private static boolean lunge(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.12F, 0.30F, 0.36F, 0.60F);
        final int[] eases = HbPose.e(0, 2, 1, 2, 0);
        final float crouch = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 1.0F, 0.60F, 0.70F, 0.60F), eases);
        stance(pose, crouch, 0.3F);
        // reach and splay go to indices 2 and 4 with mirrored third angles; gripBend goes
        // unchanged to indices 3 and 5.
        final float reach = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.20F, -1.50F, -1.42F, -1.30F), eases);
        final float splay = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.35F, 0.62F, 0.22F, 0.20F), eases);
        pose.rot(2, reach, 0.0F, splay);
        pose.rot(4, reach, 0.0F, -splay);
        final float gripBend = HbPose.kfe(phase, time,
                HbPose.f(0.0F, -1.0F, -0.30F, -0.75F, -0.80F), eases);
        pose.rot(3, gripBend, 0.0F, 0.0F);
        pose.rot(5, gripBend, 0.0F, 0.0F);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.35F, 0.42F, 0.30F, 0.25F), eases), 0.0F, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(0.0F, -0.20F, -0.25F, -0.15F, -0.12F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(0.0F, 1.5F, -4.0F, -3.0F, -2.5F), eases);
        // back and boots use spikes at 0.20 with weights 0.8 and 0.4.
        pose.back = 0.8F * HbPose.spike(phase, 0.20F, 0.08F, 0.12F);
        pose.boots = 0.4F * HbPose.spike(phase, 0.20F, 0.08F, 0.10F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Nine keys run out to 1.65. wellUp reaches -3.05 at 0.95, then returns to -0.75 at 1.08 and
     * -0.62 at the 1.10 SLAM_HIT key.
     */
    private static boolean grabSlam(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.15F, 0.45F, 0.75F, 0.95F, 1.08F, 1.10F, 1.30F, 1.65F);
        final int[] eases = HbPose.e(0, 2, 0, 0, 0, 1, 3, 2, 0);
        final float wellUp = HbPose.kfe(phase, time,
                HbPose.f(-1.35F, -1.20F, -1.55F, -2.85F, -3.05F, -0.75F, -0.62F, -0.70F, -0.90F), eases);
        final float splay = HbPose.kfe(phase, time,
                HbPose.f(0.20F, 0.08F, 0.06F, 0.10F, 0.12F, 0.12F, 0.12F, 0.14F, 0.12F), eases);
        // A sine at 48 per phase unit with amplitude 0.025, scaled by a spike at 0.40. It is added
        // to index 2, subtracted from index 4 and added to index 1.
        final float shake = (float) Math.sin(phase * 48.0F) * 0.025F
                * HbPose.spike(phase, 0.40F, 0.25F, 0.25F);
        // The plant climbs from 5 at 0.95 to 17 and 18 at 1.08 and 1.10, with a fixed second value
        // of 0.2.
        pose.plant(HbPose.kfe(phase, time,
                HbPose.f(6.0F, 7.0F, 10.0F, 4.0F, 5.0F, 17.0F, 18.0F, 16.0F, 5.0F), eases), 0.2F);
        pose.rot(2, wellUp + shake, 0.0F, splay);
        pose.rot(4, wellUp - shake, 0.0F, -splay);
        final float gripBend = HbPose.kfe(phase, time,
                HbPose.f(-0.75F, -0.95F, -1.15F, -0.70F, -0.85F, -0.20F, -0.15F, -0.25F, -0.50F), eases);
        pose.rot(3, gripBend, 0.0F, -0.08F);
        pose.rot(5, gripBend, 0.0F, 0.08F);
        // sway turns index 1, and index 0 by -0.6 times as much; 0.42 at 0.95 gives index 0
        // -0.252.
        final float sway = HbPose.kfe(phase, time,
                HbPose.f(0.0F, 0.0F, 0.0F, 0.25F, 0.42F, -0.05F, -0.08F, -0.05F, 0.0F), eases);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.25F, 0.15F, -0.15F, -0.28F, -0.34F, 0.95F, 1.0F, 0.90F, 0.35F), eases) + shake,
                sway, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(-0.10F, 0.0F, 0.2F, 0.30F, 0.30F, -0.40F, -0.42F, -0.38F, -0.10F), eases),
                -0.6F * sway, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-2.0F, -1.5F, 0.5F, 1.5F, 2.0F, -3.0F, -3.2F, -3.0F, -1.0F), eases);

        // The shock starts at 1.11, just after SLAM_HIT, and lifts y with weight 1.4.
        final float shock = HbPose.ring(phase, 1.11F, 26.0F, 6.0F);
        pose.y += 1.4F * shock;
        pose.rot(1, 0.04F * shock, 0.0F, 0.0F);
        pose.arms = 0.7F * HbPose.spike(phase, 0.45F, 0.30F, 0.40F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Seven keys end at 1.0. Indices 0 to 3 and z are keyed, while indices 4 and 5 use two
     * time-based blends instead.
     */
    private static boolean crush(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.30F, 0.38F, 0.40F, 0.55F, 0.70F, 1.0F);
        final int[] eases = HbPose.e(0, 2, 1, 3, 2, 0, 0);
        // The plant starts at 16, drops to 11 at 0.30, rises to 18.5 at the 0.40 CRUSH_HIT key and
        // returns to 0. Its second value is fixed at 0.18.
        pose.plant(HbPose.kfe(phase, time,
                HbPose.f(16.0F, 11.0F, 18.0F, 18.5F, 17.0F, 13.0F, 0.0F), eases), 0.18F);
        pose.rot(2, HbPose.kfe(phase, time,
                HbPose.f(-0.70F, -2.70F, -0.70F, -0.60F, -0.70F, -0.60F, 0.0F), eases), 0.0F,
                HbPose.kfe(phase, time,
                        HbPose.f(0.12F, 0.30F, 0.10F, 0.08F, 0.12F, 0.15F, 0.0F), eases));
        pose.rot(3, HbPose.kfe(phase, time,
                HbPose.f(-0.30F, -1.30F, -0.10F, -0.05F, -0.20F, -0.40F, 0.0F), eases), 0.0F, 0.0F);

        // open falls over phase 0.62 to 0.82, and a second factor fades over 0.80 to 1.00. With
        // open 1, index 4 gets -0.70 and index 5 gets -0.30. With open 0 and the second factor at
        // 1, they get -0.30 and -0.60, and 0 once both factors reach 0.
        final float open = 1.0F - HbPose.smooth((phase - 0.62F) / 0.20F);
        pose.rot(4, -0.70F * open - 0.30F * (1.0F - open) * (1.0F - HbPose.smooth((phase - 0.80F) / 0.20F)),
                0.0F, -0.15F);
        pose.rot(5, -0.30F * open - 0.60F * (1.0F - open) * (1.0F - HbPose.smooth((phase - 0.80F) / 0.20F)),
                0.0F, 0.0F);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.85F, 0.50F, 1.0F, 1.05F, 0.95F, 0.70F, 0.0F), eases),
                HbPose.kfe(phase, time,
                        HbPose.f(0.0F, 0.25F, -0.15F, -0.18F, -0.10F, 0.0F, 0.0F), eases), 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(-0.35F, -0.20F, -0.40F, -0.42F, -0.38F, -0.25F, 0.0F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-3.0F, -1.5F, -3.4F, -3.6F, -3.2F, -2.4F, 0.0F), eases);

        // The impact ring starts at 0.41, just after CRUSH_HIT, and adds to y and index 2.
        final float impact = HbPose.ring(phase, 0.41F, 30.0F, 7.0F);
        pose.y += 1.0F * impact;
        pose.rot(2, 0.12F * impact, 0.0F, 0.0F);
        pose.arms = 0.6F * HbPose.spike(phase, 0.38F, 0.30F, 0.20F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Seven keys end at 1.60 and use brace. Its key values go up to 1.25, pushing the first plant
     * value to 8.75 while the second stays 0.3.
     */
    private static boolean pin(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.20F, 0.55F, 0.72F, 0.75F, 0.95F, 1.60F);
        final int[] eases = HbPose.e(0, 2, 0, 1, 3, 2, 0);
        // A sine at 46 per phase unit with amplitude 0.03, scaled by a spike at 0.40. It is added
        // to indices 2 and 1 and subtracted from index 4.
        final float shake = (float) Math.sin(phase * 46.0F) * 0.03F
                * HbPose.spike(phase, 0.40F, 0.20F, 0.20F);
        brace(pose, HbPose.kfe(phase, time,
                HbPose.f(0.60F, 0.80F, 1.0F, 1.20F, 1.25F, 1.15F, 0.0F), eases));
        // drive holds near -2.0 from 0.20 to 0.55, then moves to -1.05 at 0.72 and -1.00 at the
        // 0.75 PIN_HIT key.
        final float drive = HbPose.kfe(phase, time,
                HbPose.f(-1.60F, -2.05F, -2.00F, -1.05F, -1.00F, -1.10F, 0.0F), eases);
        final float splay = HbPose.kfe(phase, time,
                HbPose.f(0.40F, 0.22F, 0.20F, 0.18F, 0.18F, 0.20F, 0.0F), eases);
        pose.rot(2, drive + shake, 0.0F, splay);
        pose.rot(4, drive - shake, 0.0F, -splay);
        final float bias = HbPose.kfe(phase, time,
                HbPose.f(-0.50F, -0.60F, -0.70F, -0.25F, -0.20F, -0.30F, 0.0F), eases);
        pose.rot(3, bias, 0.0F, 0.0F);
        pose.rot(5, bias, 0.0F, 0.0F);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.30F, 0.10F, -0.05F, 0.75F, 0.80F, 0.70F, 0.0F), eases) + shake, 0.0F, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(-0.15F, 0.10F, 0.15F, -0.35F, -0.38F, -0.30F, 0.0F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-2.5F, -2.0F, -1.0F, -3.5F, -3.8F, -3.2F, 0.0F), eases);

        // The pulse starts at 0.76, just after PIN_HIT, and lifts y by 1.4 times its value.
        final float pulse = HbPose.ring(phase, 0.76F, 26.0F, 6.0F);
        pose.y += 1.4F * pulse;
        pose.arms = 0.8F * HbPose.spike(phase, 0.50F, 0.30F, 0.30F);
        pose.carryArms(1.0F);
        return false;
    }

    /**
     * Four keys end at 0.75, where every keyed value is 0. No effect levels are set.
     */
    private static boolean miss(HbPose pose, float unit, float phase, HbPoses.In in) {
        final float[] time = HbPose.f(0.0F, 0.10F, 0.30F, 0.75F);
        final int[] eases = HbPose.e(0, 2, 2, 0);
        // recoil drives stance strength with the width fixed at 0.3. So at 0.75 stance still
        // plants (0.6, 0.036) from the width term alone.
        final float recoil = HbPose.kfe(phase, time,
                HbPose.f(0.70F, 0.80F, 0.50F, 0.0F), eases);
        stance(pose, recoil, 0.3F);
        final float grope = HbPose.kfe(phase, time,
                HbPose.f(-1.42F, -1.35F, -0.90F, 0.0F), eases);
        final float splay = HbPose.kfe(phase, time,
                HbPose.f(0.22F, 0.05F, 0.12F, 0.0F), eases);
        pose.rot(2, grope, 0.0F, splay);
        pose.rot(4, grope, 0.0F, -splay);
        final float gripBend = HbPose.kfe(phase, time,
                HbPose.f(-0.75F, -1.10F, -1.20F, 0.0F), eases);
        pose.rot(3, gripBend, 0.0F, 0.0F);
        pose.rot(5, gripBend, 0.0F, 0.0F);
        pose.rot(1, HbPose.kfe(phase, time,
                HbPose.f(0.30F, 0.40F, 0.20F, 0.0F), eases), 0.0F, 0.0F);
        pose.rot(0, HbPose.kfe(phase, time,
                HbPose.f(-0.15F, -0.20F, -0.05F, 0.0F), eases), 0.0F, 0.0F);
        pose.z += HbPose.kfe(phase, time,
                HbPose.f(-3.0F, -3.8F, -1.5F, 0.0F), eases);
        pose.carryArms(1.0F);
        return false;
    }
}
