/*
 * Draws the entity with ConquerorModel and its base texture, then adds an emissive pass over the
 * model's glow-flagged cubes, and draws ConquerorFx effects when the entity is visible. The
 * rotation setup adds a full body turn during ACT_CATCH and a speed-based forward lean while
 * flying. Culling is bypassed while any action runs. The glow layer works out a brightness each
 * frame, and glow turns it into a grey color that it sends through model.faces into emit.
 */
package com.melmelix.quantum.conqueror.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class ConquerorRenderer extends MobRenderer<ConquerorEntity, ConquerorModel<ConquerorEntity>> {
    public static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/conqueror/conqueror.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/conqueror/conqueror_glow.png");

    public static final float CHEST_FIT = 0.9f;
    public static final float LEGS_FIT = 0.5f;

    public ConquerorRenderer(EntityRendererProvider.Context context) {
        super(context, ConquerorModel.<ConquerorEntity>create(), 0.55f);
        addLayer(new GlowLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(ConquerorEntity entity) {
        return TEX;
    }

    @Override
    public boolean shouldRender(ConquerorEntity entity, Frustum frustum, double x, double y, double z) {
        // While an action runs, always render so its effects are not culled.
        return entity.action() != ConquerorEntity.ACT_NONE || super.shouldRender(entity, frustum, x, y, z);
    }

    @Override
    public void render(ConquerorEntity entity, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // super.render draws the model and its layers, including GlowLayer, before the effects are
        // added on top.
        super.render(entity, yaw, partial, pose, buffers, light);
        if (!entity.isInvisible()) {
            ConquerorFx.render(entity, partial, pose, buffers);
        }
    }

    @Override
    protected void setupRotations(ConquerorEntity entity, PoseStack pose, float bob, float yBodyRot,
            float partial, float scale) {
        super.setupRotations(entity, pose, bob, yBodyRot, partial, scale);
        // Action 4: one full eased turn of the body.
        if (entity.action() == ConquerorEntity.ACT_CATCH) {
            float t = entity.actionTime(partial);
            // The turn eases between ticks 6 and 32; for example, t=19 gives k=0.5 and a -180°
            // turn.
            float k = Mth.clamp((t - 6f) / 26f, 0f, 1f);
            k = k * k * (3f - 2f * k);
            pose.mulPose(Axis.YP.rotationDegrees(-360f * k));
        }
        // While flying, lean forward with horizontal speed, capped at 13 degrees.
        float disc = entity.disc(partial);
        // Skips the lean for a disc amount that is negligible.
        if (disc > 0.01f) {
            Vec3 v = entity.getDeltaMovement();
            float speed = (float) Math.sqrt(v.x * v.x + v.z * v.z);
            // Applied after the body yaw from super, so the lean follows the body's facing. For
            // example, a speed of 0.25 gives 6.5°, the 13° cap is reached at 0.5, and the whole
            // angle is scaled by disc.
            pose.mulPose(Axis.XP.rotationDegrees(-Math.min(13f, speed * 26f) * disc));
        }
    }

    @Override
    protected boolean shouldShowName(ConquerorEntity entity) {
        // Names are shown only for custom-named entities, and then only if the vanilla checks also
        // pass.
        return entity.hasCustomName() && super.shouldShowName(entity);
    }

    /** Emits the model's glowing cubes at full brightness, tinted grey by k (0..1). */
    static void glow(ConquerorModel<?> model, PoseStack pose, VertexConsumer consumer, float k) {
        // For example, k=0.86 gives channel 219 (0xFFDBDBDB). k above 1 is clamped to 255.
        int channel = Mth.clamp((int) (k * 255f), 0, 255);
        int color = 0xFF000000 | channel << 16 | channel << 8 | channel;
        model.faces(pose, true, (last, cube) -> ConquerorModel.emit(last, cube, consumer, color));
    }

    /** Pulsing glow layer, brighter during gestures and actions, fading and flickering while dying. */
    private static final class GlowLayer extends RenderLayer<ConquerorEntity, ConquerorModel<ConquerorEntity>> {
        GlowLayer(RenderLayerParent<ConquerorEntity, ConquerorModel<ConquerorEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                ConquerorEntity entity, float limbSwing, float limbSwingAmount, float partial,
                float age, float yaw, float pitch) {
            if (entity.isInvisible()) {
                return;
            }
            // No emissive pass while a shader pack renders its shadow map.
            if (ShaderCompat.shadowPass()) {
                return;
            }
            // The pulse gives 0.78 to 0.94, plus 0.06 during a gesture and 0.14 during an action,
            // so k can reach 1.14 before glow clamps it.
            float k = 0.86f + 0.08f * Mth.sin(age * 0.07f)
                + (entity.gesture() != ConquerorEntity.GESTURE_NONE ? 0.06f : 0f)
                + (entity.action() != ConquerorEntity.ACT_NONE ? 0.14f : 0f);
            if (entity.deathTime > 0) {
                // Fades linearly to 0 over 14 death ticks, with every third tick dimmed to 0.4 for
                // a flicker; for example, deathTime 7 gives 0.5.
                float dying = Math.max(0f, 1f - entity.deathTime / 14f);
                k *= dying * (entity.deathTime % 3 == 0 ? 0.4f : 1f);
            }
            // The eyes render type draws the glow texture without world lighting, using the pose
            // that setupAnim already applied this frame.
            glow(getParentModel(), pose, buffers.getBuffer(RenderType.eyes(GLOW)), k);
        }
    }
}
