package com.melmelix.client.anim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/** The six parts of a {@link HumanoidModel} an animation can drive. */
public enum Bone {
    HEAD,
    BODY,
    RIGHT_ARM,
    LEFT_ARM,
    RIGHT_LEG,
    LEFT_LEG;

    /** This bone's {@link ModelPart} on the model being rendered. */
    public ModelPart part(HumanoidModel<?> model) {
        // The switch covers every constant, so a new bone needs a case here before it compiles.
        return switch (this) {
            case HEAD -> model.head;
            case BODY -> model.body;
            case RIGHT_ARM -> model.rightArm;
            case LEFT_ARM -> model.leftArm;
            case RIGHT_LEG -> model.rightLeg;
            case LEFT_LEG -> model.leftLeg;
        };
    }

    /** The same limb on the other side of the body; head and body map to themselves. */
    public Bone mirror() {
        // Used by Animation.mirrored to swap the left and right channels.
        return switch (this) {
            case RIGHT_ARM -> LEFT_ARM;
            case LEFT_ARM -> RIGHT_ARM;
            case RIGHT_LEG -> LEFT_LEG;
            case LEFT_LEG -> RIGHT_LEG;
            default -> this;
        };
    }
}
