/*
 * Redraws a parent model as a glowing overlay, with one texture per entity and brightness from a
 * strength function of the entity and its age. The parent renderer adds it as a layer, supplying a
 * sheet selector and a Strength. Each frame, render picks the texture, clamps the strength to 0..1
 * and redraws the parent model at full light, tinted grey by that value.
 */
package com.melmelix.flashback.hellfire.finale.client;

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
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * A shared emissive layer: one sheet per entity, brightness driven by a
 * per-entity strength curve, drawn at full light with the eyes render type.
 */
final class FinaleGlow<T extends LivingEntity, M extends EntityModel<T>> extends
        RenderLayer<T, M> {

    /**
     * Maps an entity and its age in ticks to a brightness; values outside 0..1 are clamped by
     * render.
     */
    interface Strength<T> {
        float of(T entity, float age);
    }

    private final Function<T, ResourceLocation> sheet;
    private final Strength<T> strength;

    FinaleGlow(RenderLayerParent<T, M> parent, Function<T, ResourceLocation> sheet,
            Strength<T> strength) {
        super(parent);
        this.sheet = sheet;
        this.strength = strength;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float limbSwing, float limbSwingAmount, float partial, float ageInTicks,
            float yaw, float pitch) {
        // Nothing is drawn during a shader shadow pass or for invisible entities.
        if (ShaderCompat.shadowPass() || entity.isInvisible()) return;
        ResourceLocation tex = sheet.apply(entity);
        float k = Mth.clamp(strength.of(entity, ageInTicks), 0, 1);
        // A strength at or below 0.02 counts as off and skips the draw.
        if (tex == null || k <= 0.02f) return;
        // e.g. k 0.5 gives c 127 and an opaque mid-grey tint that halves the sheet's colours.
        int c = (int) (k * 255);
        getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(tex)),
                15728880, OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(255, c, c, c));
    }
}
