package com.melmelix.quantum.realm.creature.client;

import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Redraws a model over itself through {@link RenderType#eyes} at full brightness, so the glow sheet
 * shows as emission. The sheet and tint are either fixed or chosen per entity.
 */
final class GlowLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private final Function<T, ResourceLocation> sheet;
    private final ToIntFunction<T> tint;

    GlowLayer(RenderLayerParent<T, M> parent, ResourceLocation sheet) {
        // Plain white is the default tint, so the glow sheet's own colours are used.
        this(parent, e -> sheet, e -> 0xFFFFFFFF);
    }

    GlowLayer(RenderLayerParent<T, M> parent, Function<T, ResourceLocation> sheet, ToIntFunction<T> tint) {
        super(parent);
        this.sheet = sheet;
        this.tint = tint;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Skipped during the shader shadow pass and for invisible entities.
        if (ShaderCompat.shadowPass() || entity.isInvisible()) {
            // Returns before drawing so no emissive geometry is cast into shader shadow maps.
            return;
        }
        // 0xF000F0 is full block light and full sky light, so the glow ignores the scene's
        // lighting, and NO_OVERLAY keeps the hurt flash off the emission.
        getParentModel().renderToBuffer(pose,
            buffers.getBuffer(RenderType.eyes(sheet.apply(entity))),
            0xF000F0, OverlayTexture.NO_OVERLAY, tint.applyAsInt(entity));
    }
}
