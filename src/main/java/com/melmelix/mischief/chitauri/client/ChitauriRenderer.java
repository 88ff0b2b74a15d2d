/*
 * Draws the drone mob from a model baked from its layer, with a skin chosen by kind and look
 * parity, a forward tip-over while powered down, and an emissive eye layer. The renderer supplies
 * the texture and the pose rotations. The Glow layer then redraws the same model over the glow
 * sheet at full brightness, with a grey tint whose strength follows a gentle pulse and drops as
 * the drone powers down or dies.
 */
package com.melmelix.mischief.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** The drone and its eye glow. A powered-down drone tips over forwards. */
public class ChitauriRenderer extends MobRenderer<ChitauriEntity, ChitauriModel> {

    /** Skin cache indexed by [kind][look parity], filled lazily. */
    private static final ResourceLocation[][] SKINS =
            new ResourceLocation[ChitauriEntity.Kind.values().length][2];
    static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/chitauri/glow.png");

    public ChitauriRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ChitauriModel(ctx.bakeLayer(ChitauriModel.LAYER)), 0.5F);
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(ChitauriEntity e) {
        int k = e.kind().ordinal();
        // floorMod keeps the parity at 0 or 1 even for a negative look value (for example -3 gives
        // 1), so the cache index stays in bounds.
        int l = Math.floorMod(e.look(), 2);
        ResourceLocation skin = SKINS[k][l];
        if (skin == null) {
            // Each kind/parity path is built once and then reused; the file name is the kind name
            // in lower case followed by _0 or _1.
            skin = SKINS[k][l] = MelmeLixMod.id("textures/entity/chitauri/"
                    + e.kind().name().toLowerCase(Locale.ROOT) + "_" + l + ".png");
        }
        return skin;
    }

    @Override
    protected void setupRotations(ChitauriEntity e, PoseStack pose, float bob, float yBodyRot,
                                  float partial, float scale) {
        super.setupRotations(e, pose, bob, yBodyRot, partial, scale);
        // Skipped while dying, so the tip-over is not stacked on the death rotation that the base
        // class applies.
        if (!e.powered() && e.deathTime <= 0) {
            // smoothstep tip-over after being powered down
            float t = Mth.clamp((e.downTicks + partial - 13.0F) / 15.6F, 0.0F, 1.0F);
            // The tip starts 13 ticks after power-down and completes at 28.6 ticks, and the
            // smoothstep eases both ends; at downTicks 20.8, raw t is (20.8-13)/15.6 = 0.5 and
            // smoothstep keeps it at 0.5, so the drone is tilted 42° and shifted 0.075 forward.
            t = t * t * (3f - 2f * t);
            pose.translate(0.0F, 0.0F, -0.15F * t);
            pose.mulPose(Axis.XP.rotationDegrees(-84.0F * t));
        }
    }

    @Override
    protected boolean shouldShowName(ChitauriEntity e) {
        // Only drones with a custom name show a nametag, and the base visibility checks still
        // apply.
        return super.shouldShowName(e) && e.hasCustomName();
    }

    /** Emissive eye layer: pulses gently and fades out when the drone is
     *  powered down or dying. */
    static final class Glow extends RenderLayer<ChitauriEntity, ChitauriModel> {
        Glow(RenderLayerParent<ChitauriEntity, ChitauriModel> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, ChitauriEntity e,
                           float limbSwing, float limbSwingAmount, float partial, float age,
                           float netHeadYaw, float headPitch) {
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            // The entity id offsets the phase so nearby drones don't pulse in step; k ranges from
            // 0.7 to 1.0.
            float k = 0.85F + 0.15F * Mth.sin(age * 0.2F + e.getId());
            // The power-down fade reaches zero 26 ticks after power-down, while the death fade
            // below reaches zero sooner, after 12 ticks.
            if (!e.powered()) k *= Math.max(0.0F, 1.0F - (e.downTicks + partial) / 26.0F);
            if (e.deathTime > 0) k *= Math.max(0.0F, 1.0F - e.deathTime / 12.0F);
            // A nearly invisible glow is not drawn at all.
            if (k <= 0.01F) return;
            // The brightness becomes a grey tint with full alpha; for example, k = 0.5 gives c =
            // 127 and the colour 0xFF7F7F7F.
            int c = Mth.clamp((int) (k * 255.0F), 0, 255);
            getParentModel().renderToBuffer(pose,
                    buffers.getBuffer(RenderType.eyes(GLOW)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | (c << 16) | (c << 8) | c);
        }
    }
}
