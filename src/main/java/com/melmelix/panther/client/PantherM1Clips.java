/*
 * Defines the panther suit's keyframed player poses as static Clip constants and chooses among
 * them. Each clip opens with Clip.of, adds keyframes through at() with an optional ease, sets
 * values per body part through p(), and is frozen by build(). The looping IDLE and STANCE clips
 * end on the same values they start with, so each loop wraps without a jump. The four strike clips
 * all finish on one shared closing pose with the first-person parts set to zero. of(SoldierMove)
 * maps a move to its strike clip, and stance(Player) picks between the CALM and FIGHT stances,
 * which both wrap the two looping clips.
 */
package com.melmelix.panther.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.combat.m1.client.M1Client;
import com.melmelix.panther.Panther;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.anim.client.Clip;
import com.melmelix.serum.anim.client.SoldierPoses;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/// Poses for the panther suit's M1 chain.
public final class PantherM1Clips {

    /**
     * The class holds only static clips and lookups, so the private constructor keeps it from
     * being instantiated.
     */
    private PantherM1Clips() {}


    /**
     * These are short aliases for the Clip.Part constants so that every p() call in the builder
     * chains stays compact. Static fields initialize in source order, so these aliases are already
     * set when the clip chains below use them.
     */
    private static final Clip.Part head = Clip.Part.HEAD;
    private static final Clip.Part body = Clip.Part.BODY;
    private static final Clip.Part rightArm = Clip.Part.RIGHT_ARM;
    private static final Clip.Part leftArm = Clip.Part.LEFT_ARM;
    private static final Clip.Part rightLeg = Clip.Part.RIGHT_LEG;
    private static final Clip.Part leftLeg = Clip.Part.LEFT_LEG;
    private static final Clip.Part root = Clip.Part.ROOT;

    /**
     * These are the first-person parts. In RIGHT and UPPER only FP moves. LEFT strikes with
     * FP_OTHER and only nudges FP. SLAM drives both together, flipping the sign of some values
     * between the two from its second keyframe on.
     */
    private static final Clip.Part firstPerson = Clip.Part.FP;
    private static final Clip.Part firstPersonOther = Clip.Part.FP_OTHER;


    /// Resting pose, looping.
    public static final Clip IDLE = Clip.of(80f).loop()

            .at(0f, Ease.SINE)
            .p(root, 2f, 0f, -0.8f, 0f, 0f, 0f)
            .p(body, 2f, 6f, 0f)
            .p(head, 1f, -5f, 0f)
            .p(rightArm, -8f, 2f, 7f)
            .p(leftArm, -10f, -4f, -6f)
            .p(rightLeg, 4f, 6f, 3f)
            .p(leftLeg, -6f, -8f, -3f)

            .at(40f, Ease.SINE)
            .p(root, 3f, 0f, -0.3f, 0f, -0.3f, 0f)
            .p(body, 3f, 3f, 0f)
            .p(head, 2f, 6f, 0f)
            .p(rightArm, -11f, 2f, 8f)
            .p(leftArm, -13f, -4f, -7f)
            .p(rightLeg, 4f, 6f, 3f)
            .p(leftLeg, -6f, -8f, -3f)

            .at(80f, Ease.SINE)
            .p(root, 2f, 0f, -0.8f, 0f, 0f, 0f)
            .p(body, 2f, 6f, 0f)
            .p(head, 1f, -5f, 0f)
            .p(rightArm, -8f, 2f, 7f)
            .p(leftArm, -10f, -4f, -6f)
            .p(rightLeg, 4f, 6f, 3f)
            .p(leftLeg, -6f, -8f, -3f)
            .build();


    /// The fight stance: low, fists up, looping.
    public static final Clip STANCE =
        Clip.of(40)
            .loop()

            .at(0f, Ease.SINE)
            .p(root,9,0,0f,0,-1.6f, 0)
            .p(body,6,16,0)
            .p(head,3,0,0)
            .p(rightArm, -92, -30, 12)
            .p(leftArm, -64, 16, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)

            .at(20f, Ease.SINE)
            .p(root,10,0,0.8f,0,-2.1f, 0)
            .p(body,7,18,0)
            .p(head,4,0,0)
            .p(rightArm, -96, -32, 13)
            .p(leftArm, -68, 18, -11)
            .p(rightLeg, 19, 10, 6)
            .p(leftLeg, -29, -6, -5)

            .at(40f, Ease.SINE)
            .p(root,9,0,0f,0,-1.6f, 0)
            .p(body,6,16,0)
            .p(head,3,0,0)
            .p(rightArm, -92, -30, 12)
            .p(leftArm, -64, 16, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)
            .build();


    /// Right hook; [`Clip.Part#FP`] carries the first-person fist on top
    /// of the body pose.
    public static final Clip RIGHT =
        Clip.of(10).blend(1,4)
            .at(0f)
            .p(root,-2,-10,0f,0,-0.6f, -0.5f)
            .p(body,2,22,0)
            .p(head,0,0,0)

            .p(rightArm, -188, 4, -20)
            .p(leftArm, -60, 14, -8)
            .p(rightLeg, 16, 8, 5)
            .p(leftLeg, -24, -6, -5)
            .p(firstPerson,24, -32, -22, 5,6,2)

            .at(2f, Ease.OUT)
            .p(root,-3,-12,0f,0,-0.8f, -0.7f)
            .p(body,2,26,0)

            .p(rightArm, -198, 6, -24)

            .p(firstPerson,30, -36, -26, 6,8,2)

            .at(3f, Ease.SNAP)
            .p(root,8,14,0f,0,-1.2f, 1.6f)
            .p(body,8,-28,0)
            .p(head,4,0,0)

            .p(rightArm, -75, -38, -2)
            .p(leftArm, 18, 4, -14)
            .p(rightLeg, 22, 4, 5)
            .p(leftLeg, -30, -8, -5)

            .p(firstPerson, -18, 48, 24, -8,-3,-5)

            .at(5f, Ease.OUT)
            .p(root,9,17,0f,0,-1.3f, 1.4f)
            .p(body,9,-34,0)

            .p(rightArm, -48, -55, -6)
            .p(leftArm, 24, 4, -16)

            .p(firstPerson,-28, 58, 28, -10,-6,-3)

            .at(10f, Ease.SINE)
            .p(root,8,0,0f,0,-1.4f, 0)
            .p(body,6,10,0)
            .p(head,3,0,0)
            .p(rightArm, -88, -28, 12)
            .p(leftArm, -62, 14, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)

            .p(firstPerson, 0,0,0, 0,0,0)

            .build();

    /// The left hook, mirroring the right one; the striking fist is
    /// carried by [`Clip.Part#FP_OTHER`].
    public static final Clip LEFT =
        Clip.of(10).blend(1,4)
            .at(0f)
            .p(root,-2,10,0f,0,-0.6f, -0.5f)
            .p(body,2,-22,0)
            .p(head,0,0,0)

            .p(leftArm, -188, -4, 20)
            .p(rightArm, -66, -20, 12)
            .p(rightLeg,-22,6,5)
            .p(leftLeg,14,-8,-5)
            .p(firstPerson, -8,-12,0, 3,-5,4)
            .p(firstPersonOther, 24,32,22, -5,6,2)

            .at(2f, Ease.OUT)
            .p(root,-3,12,0f,0,-0.8f, -0.7f)
            .p(body,2,-26,0)

            .p(leftArm, -198, -6, 24)

            .p(firstPersonOther, 30,36,26, -6,8,2)

            .at(3f, Ease.SNAP)
            .p(root,8,-14,0f,0,-1.2f, 1.6f)
            .p(body,8,28,0)
            .p(head,4,0,0)

            .p(leftArm, -75, 38, 2)
            .p(rightArm, 18, -4, 14)
            .p(rightLeg, -28, 8, 5)
            .p(leftLeg, 22, -4, -5)

            .p(firstPerson, -14, -18, 0, 4,-8,5)
            .p(firstPersonOther, -18,-48,-24, 8,-3,-5)

            .at(5f, Ease.OUT)
            .p(root,9,-17,0f,0,-1.3f, 1.4f)
            .p(body,9,34,0)

            .p(leftArm, -48, 55, 6)
            .p(rightArm, 24, -4, 16)

            .p(firstPersonOther, -28, -58, -28, 10,-6,-3)

            .at(10f, Ease.SINE)
            .p(root,8,0,0f,0,-1.4f, 0)
            .p(body,6,10,0)
            .p(head,3,0,0)
            .p(rightArm, -88, -28, 12)
            .p(leftArm, -62, 14, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)

            .p(firstPerson, 0,0,0, 0,0,0)
            .p(firstPersonOther, 0,0,0, 0,0,0)

            .build();



    /// The uppercut: a low load, the snap upward, then back to the stance.
    public static final Clip UPPER =
        Clip.of(13).blend(1,4)
            .at(0f)
            .p(root,10,-4,0f,0,-1.6f, 0)
            .p(body,8,10,0)
            .p(head,2,0,0)
            .p(rightArm, -60, 0, 14)
            .p(leftArm, -64, 16, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)
            .p(firstPerson, 0,0,0, 0,0,0)

            .at(3f, Ease.OUT)
            .p(root,16,-8,0f,0,-3.8f, -0.4f)
            .p(body,14,18,0)
            .p(head,-6,0,0)
            .p(rightArm, 28, 12, 20)
            .p(leftArm, -78, 14, -12)
            .p(rightLeg, -40, 6, 8)
            .p(leftLeg, -30, -6, -8)
            .p(firstPerson, -38, 6, 0, 1,-9,3)

            .at(4f, Ease.SINE)
            .p(root,16,-8,0f,0,-4f, -0.4f)
            .p(rightArm, 32, 12, 21)

            .at(5f, Ease.SNAP)
            .p(root,-10,10,0f,0,0.8f, 1.6f)
            .p(body,-8,-20,0)
            .p(head,-14,0,0)
            .p(rightArm, -162, -18, 6)
            .p(leftArm, 16, 0, -16)
            .p(rightLeg, 16, 4, 4)
            .p(leftLeg, -14, -6, -4)
            .p(firstPerson, 56, 14, 4, -3,8,-4)

            .at(7f, Ease.OUT)
            .p(root,-12,12,0f,0,1.4f, 1.4f)
            .p(body,-10,-24,0)
            .p(head,-16,0,0)
            .p(rightArm, -176, -20, 4)
            .p(firstPerson, 64, 16, 4, -3,10,-3)

            .at(13f, Ease.SINE)
            .p(root,8,0,0f,0,-1.4f, 0)
            .p(body,6,10,0)
            .p(head,3,0,0)
            .p(rightArm, -88, -28, 12)
            .p(leftArm, -62, 14, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)

            .p(firstPerson, 0,0,0, 0,0,0)

            .build();


    /// Two-handed overhead slam, pivoting at 0.75, then back to the stance.
    public static final Clip SLAM =
        Clip.of(20).blend(1,6).pivot(0.75f)
            .at(0f)
            .p(root,8,0,0f,0,-1.6f, 0)
            .p(body,6,10,0)
            .p(head,3,0,0)
            .p(rightArm, -88, -28, 12)
            .p(leftArm, -62, 14, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)
            .p(firstPerson, 0,0,0, 0,0,0)
            .p(firstPersonOther, 0,0,0, 0,0,0)

            .at(2f, Ease.OUT)
            .p(root,14,0,0f,0,-3,0)
            .p(body,10,0,0)
            .p(head,-4,0,0)

            .p(rightArm, -20, 10, 26)
            .p(leftArm, -20, -10, -26)
            .p(rightLeg, -30, 4, 6)
            .p(leftLeg, -30, -4, -6)

            .p(firstPerson, -30, 0, 0,0,-8,3)
            .p(firstPersonOther, -30, 0, 0,0,-8,3)

            .at(5f, Ease.OUT)
            .p(root,-12,0,0f,0,0.5f, -0.6f)
            .p(body,-10,0,0)
            .p(head,-16,0,0)

            .p(rightArm, -172, 12, 16)
            .p(leftArm, -172, -12, -16)
            .p(rightLeg, -46, 0, 5)
            .p(leftLeg, 6, 0, -5)

            .p(firstPerson, 58, 8, 6, -2,10,3)
            .p(firstPersonOther, 58, -8, -6, 2,10,3)

            .at(8f, Ease.SINE)
            .p(root,-16,0,0f,0,0.8f, -0.8f)
            .p(body,-14,0,0)
            .p(head,-18,0,0)

            .p(rightArm, -186, 14, 12)
            .p(leftArm, -186, -14, -12)
            .p(rightLeg, -54, 0, 5)
            .p(leftLeg, 10, 0, -5)

            .p(firstPerson, 66, 10, 6, -2,12,4)
            .p(firstPersonOther, 66, -10, -6, 2,12,4)

            .at(10f, Ease.SNAP)
            .p(root,34,0,0f,0,-8,1.8f)
            .p(body,10,0,0)
            .p(head,-30,0,0)

            .p(rightArm, -28, -14, 6)
            .p(leftArm, -28, 14, -6)
            .p(rightLeg, 52, 0, 8)
            .p(leftLeg, -96, 0, -6)

            .p(firstPerson, -46, 14, 0, -4,-7,-6)
            .p(firstPersonOther, -46, -14, 0, 4,-7,-6)

            .at(13f, Ease.OUT)
            .p(root,36,0,0f,0,-8.6f, 1.8f)
            .p(rightArm, -22, -16, 6)
            .p(leftArm, -22, 16, -6)

            .p(firstPerson, -50, 16, 0, -4,-8,-5)
            .p(firstPersonOther, -50, -16, 0, 4,-8,-5)

            .at(15f, Ease.SINE)
            .p(root,34,0,0f,0,-8.2f, 1.6f)

            .at(20f, Ease.IN_OUT)
            .p(root,8,0,0f,0,-1.4f, 0)
            .p(body,6,10,0)
            .p(head,3,0,0)
            .p(rightArm, -88, -28, 12)
            .p(leftArm, -62, 14, -10)
            .p(rightLeg, 18, 10, 6)
            .p(leftLeg, -28, -6, -5)

            .p(firstPerson, 0,0,0, 0,0,0)
            .p(firstPersonOther, 0,0,0, 0,0,0)

            .build();


    /// The clip for an M1 move; any other move gets the right hook.
    public static Clip of(SoldierMove move) {
        // The switch reads the enum constant directly, so a null move throws NullPointerException
        // before any case is tried. Through the default arm, every move other than the three
        // listed, including moves unrelated to the panther, returns the right hook, and a move
        // added later plays RIGHT until it gets its own case.
        return switch (move) {
            // For example, PANTHER_M1_SLAM yields SLAM, which is built with length 20, blend(1,6)
            // and a pivot, against length 10 and blend(1,4) for the hooks.
            case PANTHER_M1_LEFT -> LEFT;
            case PANTHER_M1_UPPER -> UPPER;
            case PANTHER_M1_SLAM -> SLAM;
            default -> RIGHT;
        };
    }

    /// The suit stance for a player, or null unless fully suited. The fight
    /// stance is used when flag bits 1 or 4 are set, or when the local
    /// player is locked on or fighting.
    public static SoldierPoses.Stance stance(Player p) {
        // A null return means no suit stance applies. It happens when Panther.suited is false or
        // when PantherSuitLayer.fullySuited is false with argument 1f. Short-circuit evaluation
        // means fullySuited is consulted only for players who pass the first check.
        if (!Panther.suited(p) || !PantherSuitLayer.fullySuited(p, 1f))
            return null;
        // Because && binds tighter than ||, this reads as: flag test, OR (local player AND (locked
        // OR fighting)). The mask 5 keeps only the flag bits with values 1 and 4. Flags of 4 give
        // 4 & 5 = 4 and select the fight stance for any player. Flags of 2 give 2 & 5 = 0 and fall
        // through to the local checks. Those checks can pass only for the client's own player,
        // since locked() and fighting() take no player argument.
        boolean fight = (PantherClient.flags(p) & 5) != 0
            || p == Minecraft.getInstance().player
            && (PantherLockClient.locked() || M1Client.fighting());
        // One of two shared instances is returned rather than a new Stance on each call, so
        // repeated calls under the same conditions hand back the same object.
        return fight ? FIGHT : CALM;
    }

    /**
     * CALM and FIGHT wrap the same IDLE and STANCE clips and differ only in the third constructor
     * argument, 0f against 1f. Both rely on IDLE and STANCE already being built, which holds
     * because they sit below those clips and static fields initialize in source order.
     */
    private static final SoldierPoses.Stance CALM =
        new SoldierPoses.Stance(IDLE, STANCE, 0f);

    /**
     * stance() returns this instance whenever flag bit 1 or 4 is set, or when the local player is
     * locked on or fighting.
     */
    private static final SoldierPoses.Stance FIGHT =
        new SoldierPoses.Stance(IDLE, STANCE, 1f);
}
