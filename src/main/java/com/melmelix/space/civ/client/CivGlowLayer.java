/*
 * Adds a second draw of the parent model in the eyes render type, using the texture that the
 * supplied function returns for each entity on each frame. CivFolkRenderer supplies its glow-sheet
 * lookup as that function.
 */
package com.melmelix.space.civ.client;

import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fullbright layer that re-draws the parent model in the emissive
 * "eyes" RenderType, using a sheet looked up per entity; a null sheet
 * draws nothing. Skipped for invisible entities and during the shadow pass.
 */
final class CivGlowLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private final Function<T, ResourceLocation> sheet;

    CivGlowLayer(RenderLayerParent<T, M> parent,
                 Function<T, ResourceLocation> sheet) {
        super(parent);
        this.sheet = sheet;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (ShaderCompat.shadowPass() || entity.isInvisible()) {
            return;
        }
        ResourceLocation texture = sheet.apply(entity);
        if (texture == null) {
            return;
        }
        // The parent model has already been posed by the renderer this frame, so the glow follows
        // the animation. FULL_BRIGHT light, NO_OVERLAY and the opaque white colour 0xFFFFFFFF
        // leave the texture's own colours unchanged.
        getParentModel().renderToBuffer(poseStack,
                buffer.getBuffer(RenderType.eyes(texture)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
