/*
 * Renders the Chitauri soldier entity in two variants, built through the unlinked and regent
 * factories. The constructor fills one skin per ChitauriEntity.Kind, indexed by ordinal so
 * getTextureLocation can look it up directly; the regent uses the same texture for every kind. A
 * Glow layer then redraws the model with a glow texture at full brightness, with a grey tint that
 * pulses and fades as the entity dies.
 */
package com.melmelix.space.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.client.ChitauriModel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renderer for the unlinked and regent soldiers, with a pulsing emissive glow layer. */
public class PrimeSoldierRenderer extends MobRenderer<ChitauriEntity, ChitauriModel> {
    private static final String DIR = "textures/entity/chitauri_prime/";

    private final ResourceLocation[] skins;
    private final ResourceLocation glow;

    private PrimeSoldierRenderer(EntityRendererProvider.Context ctx, boolean regent) {
        // The regent gets a larger shadow radius, 0.9 against 0.5.
        super(ctx, new ChitauriModel(ctx.bakeLayer(ChitauriModel.LAYER)), regent ? 0.9F : 0.5F);
        ChitauriEntity.Kind[] kinds = ChitauriEntity.Kind.values();
        this.skins = new ResourceLocation[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // The unlinked variant uses "unlinked_" plus the lower-cased kind name.
            skins[i] = MelmeLixMod.id(DIR + (regent ? "regent"
                    : "unlinked_" + kinds[i].name().toLowerCase(Locale.ROOT)) + ".png");
        }
        this.glow = MelmeLixMod.id(DIR + (regent ? "regent_glow.png" : "unlinked_glow.png"));
        addLayer(new Glow(this));
    }

    public static PrimeSoldierRenderer unlinked(EntityRendererProvider.Context ctx) {
        return new PrimeSoldierRenderer(ctx, false);
    }

    public static PrimeSoldierRenderer regent(EntityRendererProvider.Context ctx) {
        return new PrimeSoldierRenderer(ctx, true);
    }

    @Override
    public ResourceLocation getTextureLocation(ChitauriEntity e) {
        return skins[e.kind().ordinal()];
    }

    @Override
    protected boolean shouldShowName(ChitauriEntity e) {
        return false;
    }

    private final class Glow extends RenderLayer<ChitauriEntity, ChitauriModel> {
        Glow(RenderLayerParent<ChitauriEntity, ChitauriModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, ChitauriEntity e,
                           float limbSwing, float limbSwingAmount, float partial, float age,
                           float netHeadYaw, float headPitch) {
            // No glow during the shadow pass or while invisible; it fades out while dying.
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            // Pulses between 0.7 and 1.0. The entity id shifts the phase so soldiers don't pulse
            // in step.
            float k = 0.85F + 0.15F * Mth.sin(age * 0.2F + e.getId());
            // Fades linearly while dying: deathTime 6 halves k, and 12 or more brings it to zero.
            if (e.deathTime > 0) k *= Math.max(0.0F, 1.0F - e.deathTime / 12.0F);
            int c = Mth.clamp((int) (k * 255.0F), 0, 255);
            // Draws nothing once the tint is near black.
            if (c <= 2) return;
            // Packed light 0xF000F0 draws at full brightness. The colour is opaque ARGB with equal
            // red, green and blue set to c.
            getParentModel().renderToBuffer(pose,
                    buffers.getBuffer(RenderType.eyes(glow)), 0xF000F0, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | (c << 16) | (c << 8) | c);
        }
    }
}
