package com.melmelix.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * The pointing arm pose, as an IArmPoseTransformer on an extended ArmPose constant.
 */
public final class GauntletPose {

    /**
     * The extended ArmPose constant; its arguments are the two-handed flag (false) and the
     * transformer.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> POINT_PARAMS = new EnumProxy<>(
          HumanoidModel.ArmPose.class,
          false, (IArmPoseTransformer) GauntletPose::point);

    private GauntletPose() {}

    public static HumanoidModel.ArmPose point() {
        // Always the same constant, made when the enum is extended.
        return POINT_PARAMS.getValue();
    }

    /**
     * Blends the arm from its current rotation toward pointing along the head's direction,
     * by the entity's arm blend.
     */
    private static void point(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Only the given arm moves; the other arm and the head are left as they are.
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float t = ClientFx.armBlend(entity, arm, 0f);

        // Head pitch minus 90 degrees lifts the arm straight out along the line of sight.
        part.xRot = Mth.lerp(t, part.xRot, model.head.xRot - (float) (Math.PI / 2.0));
        part.yRot = Mth.lerp(t, part.yRot, model.head.yRot);
        // A roll of zero keeps the pointing arm from tilting sideways.
        part.zRot = Mth.lerp(t, part.zRot, 0f);
    }
}
