/*
 * Draws the Sorcerer on the slim player model with one skin, a glow layer for the Eye, a fade and
 * pose overrides. render reads her alpha each frame, skips her when almost gone, lowers her while
 * kneeling and hands the alpha to the Model, whose renderToBuffer scales the vertex colour's alpha
 * byte. getRenderType switches to a translucent type while she fades so that lowered alpha
 * actually blends. setupAnim sets riding before the vanilla pose so kneeling and meditating start
 * from the seated legs, then applies the act and posture overrides and copies them onto the
 * overlay parts.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.SorcererEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Sorcerer Supreme on the slim player model: hands shaped by her casting (a spell cast, a
 * palm thrust, both arms raised), cross-legged while meditating, kneeling in the fall, the Eye
 * of Agamotto glowing green on her chest while it is open, fading out at the end.
 */
public class SorcererRenderer extends HumanoidMobRenderer<SorcererEntity, PlayerModel<SorcererEntity>> {
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/ancient_one.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public SorcererRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER_SLIM)), 0.5F);
        // The open Eye: a green glow on the chest.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int light, SorcererEntity e,
                               float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                               float netHeadYaw, float headPitch) {
                // open is how far the Eye is open, taken as 0 when she does not wear it.
                float open = e.wearsEye() ? e.eyeOpen(partialTick) : 0f;
                // Under 0.01 the glow would not show; it is also left out of a shader pack's
                // shadow pass so it casts no shadow.
                if (open <= 0.01f || ShaderCompat.shadowPass()) return;
                pose.pushPose();
                // Moves into the body part's pivot and rotation so the glow follows her torso.
                getParentModel().body.translateAndRotate(pose);
                // Chest height, just in front of the robe.
                pose.translate(0.0, 0.28, -0.14);
                // pulse swings between 0.7 and 1.0; at 0.3 rad a tick one cycle lasts about 21
                // ticks.
                float pulse = 0.85f + 0.15f * Mth.sin(ageInTicks * 0.3f);
                // Size and colour both scale with open: at half open the quad's size is 0.09 times
                // pulse and the green is 0.425.
                FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(), 0.18f * open * pulse,
                        new float[]{0.18f * open, 0.85f * open, 0.35f * open, 1f}, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
        });
    }

    @Override public ResourceLocation getTextureLocation(SorcererEntity e) { return SKIN; }

    /**
     * alpha(0f) uses partial tick 0, so the type follows the tick-start alpha while render uses
     * the interpolated one.
     */
    @Override
    protected RenderType getRenderType(SorcererEntity e, boolean visible, boolean trans, boolean glow) {
        // Translucent while she fades.
        if (e.alpha(0f) < 1f) return RenderType.entityTranslucent(getTextureLocation(e));
        return super.getRenderType(e, visible, trans, glow);
    }

    @Override
    public void render(SorcererEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // At alpha 0.02 or below nothing of her is drawn, layers and name tag included, since
        // super.render is skipped.
        if (e.alpha(partialTick) <= 0.02f) return;
        pose.pushPose();
        // Lowers the whole figure, the Eye layer included, by 0.45 blocks; the push and pop around
        // it keep the offset from leaking to later draws.
        if (e.kneeling()) pose.translate(0, -0.45, 0);
        ((Model) model).alpha = e.alpha(partialTick);
        super.render(e, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    /** The vanilla pose, then her hands and legs by what she is doing. */
    static final class Model extends PlayerModel<SorcererEntity> {
        /**
         * Set by render before each draw and kept until the next one.
         */
        float alpha = 1f;

        Model(ModelPart root) { super(root, true); }

        /**
         * The colour is packed ARGB; with full alpha 255 and a fade of 0.5 the top byte becomes
         * round(127.5) = 128 while the RGB bits stay untouched.
         */
        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
            // The alpha byte of the colour is scaled by the fade.
            super.renderToBuffer(pose, vc, light, overlay, Math.round((color >>> 24) * alpha) << 24 | color & 0xFFFFFF);
        }

        @Override
        public void setupAnim(SorcererEntity e, float ls, float lsa, float age, float yaw, float pitch) {
            // Must come before super.setupAnim, which reads riding to seat the legs; kneeling and
            // meditating both start from that pose.
            riding = e.kneeling() || e.meditating();
            super.setupAnim(e, ls, lsa, age, yaw, pitch);
            // sway is at most 0.05 rad and moves the casting hands in opposite directions.
            float sway = Mth.sin(age * 0.1f) * 0.05f;
            switch (e.act()) {
                case SorcererEntity.ACT_CAST -> {
                    // Both hands before her, weaving.
                    rightArm.xRot = -1.2f + sway;
                    leftArm.xRot = -1.2f - sway;
                    rightArm.yRot = -0.35f;
                    leftArm.yRot = 0.35f;
                }
                case SorcererEntity.ACT_PALM -> {
                    // Palm thrust moves the right arm only, aimed along the head's look.
                    rightArm.xRot = -Mth.HALF_PI + head.xRot;
                    rightArm.yRot = head.yRot;
                }
                case SorcererEntity.ACT_RAISE -> {
                    // -2.8 rad lifts both arms nearly overhead; the opposite zRot values tilt them
                    // apart.
                    rightArm.xRot = -2.8f;
                    leftArm.xRot = -2.8f;
                    rightArm.zRot = 0.25f;
                    leftArm.zRot = -0.25f;
                }
                default -> { }
            }
            // Posture runs after the act, so while meditating the arms' pitch from any act becomes
            // -0.5, but the yRot and zRot an act set stay.
            if (e.meditating()) {
                // Cross-legged, hands resting on the knees.
                rightLeg.xRot = -1.4f;
                leftLeg.xRot = -1.4f;
                rightLeg.yRot = 0.7f;
                leftLeg.yRot = -0.7f;
                rightArm.xRot = -0.5f;
                leftArm.xRot = -0.5f;
            } else if (e.kneeling()) {
                // The right leg lifts almost level forward while the left stays near straight, and
                // the head bows.
                rightLeg.xRot = -1.5f;
                leftLeg.xRot = -0.2f;
                head.xRot = 0.5f;
            }
            // The overlay parts copy last so they match every override above.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);  leftPants.copyFrom(leftLeg);
        }
    }
}
