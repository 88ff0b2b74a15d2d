/*
 * Chooses each frame between three paths using presence, waver, form and pose number. Nothing is
 * drawn while presence is at or below 0.01. When he is fully shown, the whole frame goes to the
 * disguise renderer or to the normal living-entity path. Otherwise this renderer builds a
 * translucent copy by hand, repeating the rotate, flip, scale and offset steps itself. It then
 * draws the chosen model with alpha taken from presence and grey taken from waver. The layers
 * added in the constructor run only on the normal path.
 */
package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Renders Lucifer via {@link HfLuciferModel}, handing off to {@link HfDisguiseRenderer}
 * for the human form, and drawing a wavering translucent body while he fades in or out.
 */
public class HfLuciferRenderer extends LivingEntityRenderer<HfLuciferEntity, HfLuciferModel> {

    static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/lucifer/lucifer.png");
    private static final RenderType EYES = RenderType.eyes(
            MelmeLixMod.id("textures/entity/lucifer/lucifer_glow.png"));

    /** Render scale shared by both forms. */
    static final float SCALE = 0.99375f;

    private final HfDisguiseRenderer disguise;

    public HfLuciferRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HfLuciferModel(ctx.bakeLayer(HfLuciferModel.LAYER)), 0.5f);
        disguise = new HfDisguiseRenderer(ctx);
        addLayer(new ItemInHandLayer<HfLuciferEntity, HfLuciferModel>(this, ctx.getItemInHandRenderer()));
        // Eye glow — drawn only once he has manifested enough (presence > 0.35).
        addLayer(new EyesLayer<HfLuciferEntity, HfLuciferModel>(this) {
            @Override
            public RenderType renderType() { return EYES; }

            @Override
            public void render(PoseStack pose, MultiBufferSource src, int packedLight, HfLuciferEntity entity,
                               float limbSwing, float limbSwingAmount, float partialTick,
                               float ageInTicks, float netHeadYaw, float headPitch) {
                if (entity.presence(partialTick) > 0.35f) {
                    super.render(pose, src, packedLight, entity, limbSwing, limbSwingAmount,
                            partialTick, ageInTicks, netHeadYaw, headPitch);
                }
            }
        });
    }

    @Override
    public void render(HfLuciferEntity entity, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        float manifest = entity.presence(partialTick);
        if (manifest <= 0.01f) return;
        float fade = entity.waver(partialTick);

        int visual = entity.pose();
        int form = entity.form();
        // Human look: form 1 always; form 0 only when fully shown and not in poses 0 or 4.
        boolean whole = manifest >= 0.999f && fade <= 0.001f;
        // With form 0, pose 2, fading in draws the true model translucent, and the disguise
        // replaces it only once whole; form 1 shows the disguise even while fading.
        boolean facsimile = form == 1
                || form == 0 && whole && visual != 0 && visual != 4;
        if (whole && facsimile) {
            disguise.render(entity, yRot, partialTick, pose, buffer, packedLight);
            return;
        }
        if (whole) {
            super.render(entity, yRot, partialTick, pose, buffer, packedLight);
            return;
        }
        // Not fully shown: draw a swaying, stretching translucent copy of the active model by hand.
        EntityModel<HfLuciferEntity> activeModel = facsimile ? disguise.getModel() : model;
        ResourceLocation activeTex = facsimile ? HfDisguiseRenderer.TEXTURE : TEXTURE;

        pose.pushPose();
        // Each wobble runs at its own rate so they drift out of step, and each is multiplied by
        // fade, so at fade 0 there is no offset, stretch or tilt.
        float t = entity.tickCount + partialTick;
        float s = fade;
        pose.translate(Mth.sin(t * 0.45f) * 0.12f * s, 0f, Mth.cos(t * 0.37f) * 0.08f * s);
        float sy = 1f + Mth.sin(t * 0.31f + 1.1f) * 0.14f * s;
        // Narrows X and Z as Y stretches: with sy at 1.14, the width becomes 1/(0.7+0.342), about
        // 0.96.
        pose.scale(1f / (0.7f + 0.3f * sy), sy, 1f / (0.7f + 0.3f * sy));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.23f) * 9f * s));

        float bodyYRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYRot;
        float xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float animTime = entity.tickCount + partialTick;
        // Repeats the normal render's body rotation, the flip out of model space, the shared
        // scale, and then a drop of about 1.5 blocks so the feet meet the ground.
        setupRotations(entity, pose, animTime, bodyYRot, partialTick, 1f);
        pose.scale(-1f, -1f, 1f);
        scale(entity, pose, partialTick);
        pose.translate(0f, -1.501f, 0f);

        activeModel.prepareMobModel(entity, 0f, 0f, partialTick);
        // Head yaw is passed relative to the body, as the normal path does.
        activeModel.setupAnim(entity, 0f, 0f, animTime, headYRot, xRot);

        // Tops out at 235 even at full presence, so the copy stays slightly see-through; a
        // presence of 0.5 gives 117.
        int alpha = Mth.clamp((int) (manifest * 235f), 0, 255);
        // The stronger the waver, the greyer the body.
        int shade = (int) Mth.lerp(fade, 255f, 150f);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(activeTex));
        // Blue sits 10 above red and green, capped at 255, so at fade 1 the colour is (150, 150,
        // 160).
        activeModel.renderToBuffer(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY,
                FastColor.ARGB32.color(alpha, shade, shade, Math.min(255, shade + 10)));

        pose.popPose();
    }

    @Override
    protected void scale(HfLuciferEntity entity, PoseStack pose, float partialTick) {
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(HfLuciferEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean shouldShowName(HfLuciferEntity entity) { return false; }
}
