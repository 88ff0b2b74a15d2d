package com.melmelix.mystic.arts.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Applies a player's art-cast arm + body pose to the humanoid model during
 * render, lerped over the pose already set on the model. All motion is eased
 * in CastAnim — render only samples.
 */
public final class CastPose {
    private CastPose() {}

    /** Models whose parts were moved, so their head/body depth is reset next pass. */
    private static final Set<HumanoidModel<?>> MOVED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Pivot heights (model units): the hips for the bow and leg rise, the
     *  floor for the lean. */
    private static final float HIP = 12f, FLOOR = 24f;

    public static void animate(HumanoidModel<?> model, LivingEntity entity, float age) {
        // Reset the depth moved by the last pass on this model
        if (!MOVED.isEmpty() && MOVED.remove(model)) {
            model.head.z = 0;
            model.body.z = 0;
            model.hat.z = 0;
        }
        if (!(entity instanceof Player p)) return;
        // Age 0 is read as no render time, and nothing is posed.
        if (age == 0) return;
        // The fractional part of the age is used as the partial tick; e.g. age 105.4 at tick 105
        // gives 0.4.
        float partial = age - p.tickCount;
        if (partial < 0 || partial > 1) partial = 0;   // out-of-range partial falls back to 0
        float[] r = CastAnim.pose(p, true, partial);
        float[] l = CastAnim.pose(p, false, partial);

        if (r != null) apply(model.rightArm, r);
        if (l != null) apply(model.leftArm, l);

        // Shield aim offsets both arms.
        float[] aim = ShieldFx.aim(p, partial);
        if (aim != null) {
            // The aim adds to both arms after the pose lerp, so it applies even with weight 0.
            model.rightArm.xRot += aim[0];
            model.leftArm.xRot += aim[0];
            model.rightArm.yRot += aim[1];
            model.leftArm.yRot += aim[1];
        }

        if (r != null || l != null) {
            // Body pose only while an arm pose is active.
            float[] b = CastAnim.body(p, partial);
            if (b != null) body(model, b);
        }
    }

    /** Lerps the arm toward {xRot, yRot, zRot} by the weight in pose[3]. */
    private static void apply(ModelPart arm, float[] pose) {
        float w = pose[3];
        arm.xRot = Mth.lerp(w, arm.xRot, pose[0]);
        arm.yRot = Mth.lerp(w, arm.yRot, pose[1]);
        arm.zRot = Mth.lerp(w, arm.zRot, pose[2]);
    }

    /** Apply the sampled body pose to the model: b[0] twist, b[1] lean about
     *  the floor, b[2] bow about hip height, b[3..8] leg rotations weighted by
     *  b[9]. Raised legs lower the whole model by the smaller leg rise. */
    private static void body(HumanoidModel<?> model, float[] b) {
        float lw = Mth.clamp(b[9], 0, 1);
        float drop = 0;
        if (lw > 1e-3f) {
            // The rise the legs had before the blend (a walk's swing) is not the pose's to lower,
            // as far as it still shows through the blend.
            float had = Math.min(rise(model.rightLeg), rise(model.leftLeg));
            leg(model.rightLeg, b, 3, lw);
            leg(model.leftLeg, b, 6, lw);
            // The smaller rise of the two legs keeps the lower foot on the floor.
            drop = Math.min(rise(model.rightLeg), rise(model.leftLeg)) - (1 - lw) * had;
        }

        float twist = b[0];
        if (Math.abs(twist) > 1e-4f) {
            model.body.yRot += twist;
            // Shoulder pivots rotate with the body yaw so the arms stay attached to the twisted
            // torso.
            float c = Mth.cos(twist), s = Mth.sin(twist);
            // Turn the shoulder pivots with the body's yaw.
            turn(model.rightArm, c, s);
            turn(model.leftArm, c, s);
        }

        // Forward bow, pivoting at hip height.
        float bow = b[2];
        if (Math.abs(bow) > 1e-4f) {
            float c = Mth.cos(bow), s = Mth.sin(bow);
            // The bow runs before the lean, so the lean pivots the bowed parts about the floor.
            pivotRx(model.body, HIP, c, s);
            pivotRx(model.head, HIP, c, s);
            pivotRx(model.rightArm, HIP, c, s);
            pivotRx(model.leftArm, HIP, c, s);
            model.body.xRot += bow;
        }
        // Lean, pivoting at the floor, legs included.
        float lean = b[1];
        if (Math.abs(lean) > 1e-4f) {
            float c = Mth.cos(lean), s = Mth.sin(lean);
            pivotRx(model.body, FLOOR, c, s);
            pivotRx(model.head, FLOOR, c, s);
            pivotRx(model.rightArm, FLOOR, c, s);
            pivotRx(model.leftArm, FLOOR, c, s);
            pivotRx(model.rightLeg, FLOOR, c, s);
            pivotRx(model.leftLeg, FLOOR, c, s);
            model.body.xRot += lean;
            model.rightLeg.xRot += lean;
            model.leftLeg.xRot += lean;
        }

        if (drop > 1e-4f) {   // lower the whole model by the leg rise
            model.body.y += drop;
            model.head.y += drop;
            model.rightArm.y += drop;
            model.leftArm.y += drop;
            model.rightLeg.y += drop;
            model.leftLeg.y += drop;
        }

        // The hat copies the head after every move so it does not drift from it.
        model.hat.copyFrom(model.head);   // the hat layer follows the moved head
        // Recorded so the next pass resets the head, body and hat depth.
        MOVED.add(model);
    }

    private static void leg(ModelPart leg, float[] b, int at, float w) {
        leg.xRot = Mth.lerp(w, leg.xRot, b[at]);
        leg.yRot = Mth.lerp(w, leg.yRot, b[at + 1]);
        leg.zRot = Mth.lerp(w, leg.zRot, b[at + 2]);
    }

    /** How far a rotated leg lifts its foot. */
    private static float rise(ModelPart leg) {
        // A leg of hip length lifts its foot by HIP·(1 − cos x·cos z); e.g. xRot 0.5 with zRot 0
        // gives about 1.47 units.
        return HIP * (1 - Mth.cos(leg.xRot) * Mth.cos(leg.zRot));
    }

    /** Re-base a shoulder pivot about +y by (c, s). */
    private static void turn(ModelPart part, float c, float s) {
        float x = part.x, z = part.z;
        part.x = x * c + z * s;
        part.z = -x * s + z * c;
    }

    /** Rotate a part's pivot about +x at the given height: the y/z pivot
     *  offset rotates with the part. */
    private static void pivotRx(ModelPart part,
            float h, float c, float s) {
        float dy = part.y - h, dz = part.z;
        // Standard rotation of the (y − h, z) offset about the x axis, leaving the point at height
        // h fixed.
        part.y = h + dy * c - dz * s;
        part.z = dy * s + dz * c;
    }
}
