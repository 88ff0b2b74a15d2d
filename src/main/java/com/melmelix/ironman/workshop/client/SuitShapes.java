package com.melmelix.ironman.workshop.client;

import com.melmelix.ironman.suit.client.Mark1CoreLayer;
import com.melmelix.ironman.suit.client.Mark1Model;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/**
 * Single suit pieces for the workshop, drawn with the Mark I armour models
 * one piece at a time: 0 helmet, 1 chest with arms, 2 leggings (inner
 * model), 3 boots.
 */
public final class SuitShapes {

private static final float PX = 1.0f / 16.0f;

private SuitShapes() {
}

/** Model y of each piece's centre, top to bottom: helmet, chest, leggings, boots. */
public static float centreY(int piece) {
    // Unknown indices fall through to the boots values here and in size.
    return switch (piece) {
        case 0 -> -4.0f;  // helmet
        case 1 -> 6.0f;   // chest
        case 2 -> 17.0f;  // leggings
        default -> 21.5f; // boots
    };
}

/** Nominal model size of each piece. */
public static float size(int piece) {
    return switch (piece) {
        case 0 -> 11.0f; // helmet
        case 1 -> 22.0f; // chest
        case 2 -> 14.0f; // leggings
        default -> 10.0f; // boots
    };
}

/** The piece's centre measured up from the feet, in blocks. */
public static float heightAboveFeet(int piece) {
    // Model y grows downward from the head with the feet at 24, e.g. the chest at 6 sits 18
    // pixels, 1.125 blocks, above the feet.
    return (24.0f - centreY(piece)) * PX;
}

/** Renders one piece centred on the current pose; {@code scale} squashes its
 *  depth and {@code forming} opens it from fitted (0) to wide open (1). */
public static void piece(PoseStack pose, MultiBufferSource buffers, int piece,
                         float scale, float forming, float align, int light) {
    // Models are baked on first use and then shared by every call, so posing must be reset each
    // time.
    if (outer == null) {
        outer = Mark1Model.bakeOuter();
        inner = Mark1Model.bakeInner();
    }
    // Leggings use the inner armour model and texture; the others use the outer one.
    HumanoidModel<LivingEntity> model = piece == 2 ? inner : outer;
    SuitDesign.adult(model);
    stand(model, piece, forming);

    pose.pushPose();
    // depth only; 0.04 floor keeps the scale matrix non-degenerate
    pose.scale(1.0f, 1.0f, Math.max(0.04f, scale));
    pose.scale(-1f, -1f, 1f); // model space is upside down

    pose.translate(0.0f, -centreY(piece) * PX, 0.0f); // centre the piece on the origin
    VertexConsumer vc = buffers.getBuffer(RenderType.armorCutoutNoCull(
            piece == 2 ? Mark1Model.INNER_TEXTURE : Mark1Model.OUTER_TEXTURE));
    model.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, -1);
    if (piece == 1) { // the chest carries the core, lit while the flicker is bright
        pose.pushPose();
        model.body.translateAndRotate(pose);
        Mark1CoreLayer.drawCore(pose, buffers, light, 0.0f, align > 0.2f);
        pose.popPose();
    }
    pose.popPose();
}

/** Only this piece visible, posed between fitted and open. */
private static void stand(HumanoidModel<LivingEntity> model, int piece, float forming) {
    // Every part is reset and hidden first, since the shared model keeps the previous piece's pose
    // and visibility.
    for (ModelPart part : new ModelPart[]{ model.head, model.hat, model.body, model.rightArm,
            model.leftArm, model.rightLeg, model.leftLeg }) {
        part.resetPose();
        part.visible = false;
    }
    switch (piece) {
        case 0 -> { model.head.visible = true; model.hat.visible = true; }
        case 1 -> { // chest plate with both arms
            model.body.visible = true; model.rightArm.visible = true; model.leftArm.visible = true;
        }
        case 2 -> { // leggings: waist and both legs
            model.body.visible = true; model.rightLeg.visible = true; model.leftLeg.visible = true;
        }
        default -> { model.rightLeg.visible = true; model.leftLeg.visible = true; } // boots
    }
    // Open: limbs spread out and the head tilts back, easing to the fitted pose.
    float open = forming;
    // With forming 0 the arms rest at ±0.08 radians; fully open they spread to ±0.63.
    model.rightArm.zRot = 0.08f + 0.55f * open;
    model.leftArm.zRot = -0.08f - 0.55f * open;
    model.rightArm.xRot = -0.25f * open;
    model.leftArm.xRot = -0.25f * open;
    model.rightLeg.zRot = 0.03f + 0.16f * open;
    model.leftLeg.zRot = -0.03f - 0.16f * open;
    model.head.xRot = -0.35f * open;
    model.hat.copyFrom(model.head); // headwear follows the head
}

private static HumanoidModel<LivingEntity> outer;
private static HumanoidModel<LivingEntity> inner;
}
