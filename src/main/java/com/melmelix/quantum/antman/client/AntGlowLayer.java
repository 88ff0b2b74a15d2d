/*
 * Adds an emissive pass to a parent renderer: for each render call it maps the entity to its glow
 * texture and draws the parent model again, already posed by the main pass, into an eyes render
 * type.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Re-draws the model at full light through the entity's glow mask as an eyes pass. Skipped during
 * a shadow pass or while the entity is invisible.
 */
final class AntGlowLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Entity-to-glow-texture lookup, applied on every render call.
     */
    private final Function<T, ResourceLocation> sheet;

    AntGlowLayer(RenderLayerParent<T, M> parent, Function<T, ResourceLocation> sheet) {
        super(parent);
        this.sheet = sheet;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T e, float limbSwing,
            float limbSwingAmount, float partial, float age, float netHeadYaw, float headPitch) {
        // No glow is drawn when ShaderCompat reports a shadow pass, or for an invisible entity.
        if (ShaderCompat.shadowPass() || e.isInvisible()) return;
        // 15728880 packs block and sky light both at 15 (0xF000F0); the white color leaves the
        // mask's colors unchanged.
        this.getParentModel().renderToBuffer(pose,
                buffers.getBuffer(RenderType.eyes(sheet.apply(e))),
                15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
