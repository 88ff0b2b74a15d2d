/*
 * Draws the entity's model scaled by 1.6 with a 1.4 shadow radius, adding an emissive layer that
 * redraws the same posed model with three textures at full brightness. After the body, it draws a
 * tall ribbon pillar during the descend stage and a layered beam while firing. Every emissive pass
 * returns early during the shader shadow pass. Beam, pillar and glow strengths come from the
 * entity's form, stage and timer accessors.
 */
package com.melmelix.pointbreak.destroyer.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.pointbreak.destroyer.DestroyerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Destroyer renderer with emissive glow layers and ribbon-drawn energy effects. */
public class DestroyerRenderer extends MobRenderer<DestroyerEntity, DestroyerModel> {
    public static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/destroyer/destroyer.png");
    public static final ResourceLocation RUNES =
            MelmeLixMod.id("textures/entity/destroyer/destroyer_runes.png");
    public static final ResourceLocation CORE =
            MelmeLixMod.id("textures/entity/destroyer/destroyer_core.png");
    public static final ResourceLocation CRACKS =
            MelmeLixMod.id("textures/entity/destroyer/destroyer_cracks.png");

    /**
     * Packed light with block and sky both at 240, the maximum, so the glow ignores world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public DestroyerRenderer(EntityRendererProvider.Context context) {
        // The model is baked here from the mesh layer whose part names the model's constructor
        // looks up.
        super(context, new DestroyerModel(DestroyerMesh.createLayer().bakeRoot()), 1.4F);
        addLayer(new Glow(this));
    }

    @Override
    protected void scale(DestroyerEntity e, PoseStack pose, float partial) {
        // Applied before the model and its layers are drawn, so the Glow layer is scaled the same
        // way.
        pose.scale(1.6F, 1.6F, 1.6F);
    }

    @Override
    public boolean shouldRender(DestroyerEntity e, Frustum frustum, double x, double y, double z) {
        // the beam and the pillar reach far outside the entity's bounding box
        if (e.firing() || e.stage() == DestroyerEntity.STAGE_DESCEND) return true;
        return super.shouldRender(e, frustum, x, y, z);
    }

    @Override
    protected boolean shouldShowName(DestroyerEntity e) {
        return false;
    }

    @Override
    public void render(DestroyerEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The body and Glow layer draw first. Afterwards the pose stack is back at the entity
        // origin without the 1.6 scale, so the effect coordinates below are in blocks.
        super.render(e, yaw, partial, pose, buffers, light);
        // a tall pillar of energy rising straight up from the body
        if (e.stage() == DestroyerEntity.STAGE_DESCEND && !ShaderCompat.shadowPass()) {
            float time = e.tickCount + partial;
            // The pillar runs from 2.6 to 34 above the origin. The nested ribbons get narrower,
            // and the inner ones end lower (about 20.4 and 11.9).
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> {
                Vec3 a = new Vec3(0, 2.6, 0);
                Vec3 b = new Vec3(0, 34, 0);
                RibbonDraw.ribbon(vc, m, a, b, 1.9F, 1.0F, 0.35F, 0.05F, 0.30F);
                RibbonDraw.ribbon(vc, m, a, b.scale(0.6), 1.1F, 1.0F, 0.65F, 0.2F, 0.55F);
                RibbonDraw.ribbon(vc, m, a.add(0, -0.5, 0), b.scale(0.35), 0.45F, 1.0F, 0.95F, 0.8F, 0.9F);
                RibbonDraw.tendril(vc, m, a, b.scale(0.5), 0.12F, time, 1.0F, 0.8F, 0.4F, 0.6F);
            });
        }
        // beam from the muzzle to its end point, relative to the entity position
        if (e.firing() && !ShaderCompat.shadowPass()) {
            // The muzzle and beam end are world positions, so they are made relative to the
            // interpolated entity position that the pose sits at.
            Vec3 base = e.getPosition(partial);
            Vec3 a = e.muzzle(partial).subtract(base);
            Vec3 b = e.beamEnd().subtract(base);
            float time = e.tickCount + partial;
            // Scales the ribbon widths between 0.85 and 1.15; the core ribbon and tendril keep
            // fixed widths.
            float throb = 1.0F + 0.15F * Mth.sin(time * 1.9F);
            Matrix4f m = pose.last().pose();
            VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
            // outer orange shell, gold middle, pale core, flickering tendril
            RibbonDraw.ribbon(vc, m, a, b, 0.42F * throb, 1.0F, 0.42F, 0.08F, 0.35F);
            RibbonDraw.ribbon(vc, m, a, b, 0.22F * throb, 1.0F, 0.72F, 0.25F, 0.70F);
            RibbonDraw.ribbon(vc, m, a, b, 0.08F, 1.0F, 0.97F, 0.88F, 1.00F);
            RibbonDraw.tendril(vc, m, a, b, 0.05F, time, 1.0F, 0.60F, 0.20F, 0.50F);
            // muzzle and impact flares
            Vec3 d = b.subtract(a).normalize();
            RibbonDraw.ribbon(vc, m, a.subtract(d.scale(0.3)), a.add(d.scale(0.5)), 0.7F * throb, 1.0F, 0.8F, 0.5F, 0.6F);
            RibbonDraw.ribbon(vc, m, b.subtract(d.scale(0.6)), b.add(d.scale(0.2)), 0.9F * throb, 1.0F, 0.55F, 0.15F, 0.55F);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(DestroyerEntity e) {
        return TEX;
    }

    /**
     * Emissive layer: pulsing runes tinted by form, cracks on the damaged form, and the core glow.
     */
    private static final class Glow extends RenderLayer<DestroyerEntity, DestroyerModel> {
        Glow(RenderLayerParent<DestroyerEntity, DestroyerModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           DestroyerEntity e, float limbSwing, float limbSwingAmount,
                           float partial, float age, float netHeadYaw, float headPitch) {
            // no emissive geometry in the shadow pass
            if (ShaderCompat.shadowPass()) return;
            int form = e.form();
            // Cold pulses slowly between 0.35 and 0.85. Other forms pulse faster and gain 0.25
            // capped at 1, so they range from 0.6 to 1.
            float runes = 0.6F + 0.25F * Mth.sin(age * (form == DestroyerEntity.FORM_COLD ? 0.08F : 0.25F));
            if (form != DestroyerEntity.FORM_COLD) runes = Math.min(1.0F, runes + 0.25F);        // later forms brighter
            // The sine is above 0.75 for roughly 23% of each cycle, which dims the runes to 35% in
            // short bursts.
            if (e.humbled() && Mth.sin(age * 1.3F) > 0.75F) runes *= 0.35F; // a stutter
            if (e.stage() == DestroyerEntity.STAGE_FALL) {
                // While falling, the runes fade out between stage ticks 40 and 100.
                runes *= 1 - Mth.clamp((e.stageTicks(partial) - 40) / 60.0F, 0, 1);
            }
            if (e.stage() == DestroyerEntity.STAGE_FINISH) {
                // Blinks between full and 30% about every 3.5 ticks.
                runes *= Mth.sin(age * 0.9F) > 0 ? 1.0F : 0.3F;
            }
            // white on the first form, orange-red afterwards
            draw(pose, buffers, RUNES, runes, form == DestroyerEntity.FORM_COLD ? 0xFFFFFF : 0xFF7A5A);
            // The STAGE_FALL && FORM_OVERLOAD case is already covered by form == FORM_OVERLOAD.
            if (form == DestroyerEntity.FORM_OVERLOAD || e.stage() == DestroyerEntity.STAGE_FINISH
                    || (e.stage() == DestroyerEntity.STAGE_FALL && e.form() == DestroyerEntity.FORM_OVERLOAD)) {
                // Pulses between 0.5 and 1; while falling it fades out between stage ticks 30 and
                // 100.
                float cracks = 0.75F + 0.25F * Mth.sin(age * 0.6F);
                if (e.stage() == DestroyerEntity.STAGE_FALL) {
                    cracks *= 1 - Mth.clamp((e.stageTicks(partial) - 30) / 70.0F, 0, 1);
                }
                draw(pose, buffers, CRACKS, cracks, 0xFFFFFF);
            }
            // Firing forces the core to full; in the FALL stage this is replaced by faceOpen,
            // faded out between stage ticks 70 and 100.
            float core = Math.max(e.coreGlow(partial), e.firing() ? 1.0F : 0.0F);
            if (e.stage() == DestroyerEntity.STAGE_FALL) {
                core = e.faceOpen(partial)
                        * (1 - Mth.clamp((e.stageTicks(partial) - 70) / 30.0F, 0, 1));
            }
            // The 0.12 floor maps to 30, above the skip threshold in draw, so the core layer is
            // always drawn.
            draw(pose, buffers, CORE, Math.max(core, 0.12F), 0xFFFFFF); // never fully dark
        }

        private void draw(PoseStack pose, MultiBufferSource buffers, ResourceLocation tex, float k,
                          int tint) {
            // Converts strength to a byte; any k below about 0.012 draws nothing. Each tint
            // channel is scaled by g/255: tint 0xFF7A5A at g 127 gives 127, 60 and 44.
            int g = Mth.clamp((int) (k * 255), 0, 255);
            if (g <= 2) return;
            int r = ((tint >> 16) & 0xFF) * g / 255;
            int gg = ((tint >> 8) & 0xFF) * g / 255;
            int b = (tint & 0xFF) * g / 255;
            int color = 0xFF000000 | (r << 16) | (gg << 8) | b;
            // Redraws the whole posed model with the emissive eyes render type, using this
            // texture, full-bright light and an opaque colour.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(tex)),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
        }
    }
}
