/*
 * Draws the guardian through the standard mob renderer at 1.4× scale, then draws the beam after
 * the body. The beam starts 2.05 up and 0.75 ahead of the entity's interpolated position and ends
 * at a block raycast hit, or at 36 blocks. The Glow layer re-renders the same posed model with
 * emissive textures whose brightness follows the entity's power and core glow values. The beam and
 * both emissive layers are skipped during the shader shadow pass.
 */
package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.RibbonDraw;
import com.melmelix.quantum.realm.chronopolis.ChronoGuardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * ChronoGuardian renderer: scaled model with no name tag and no death
 * flip, emissive glow and core layers, and the beam drawn while action 11
 * is active in phase 2 and above, ending at the first block it hits.
 */
public class GuardianRenderer extends MobRenderer<ChronoGuardianEntity, GuardianModel> {

    /**
     * GLOW and CORE are drawn through the same model UVs as TEX, so all three textures must share
     * one layout.
     */
    public static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/chrono_guardian/guardian.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/chrono_guardian/guardian_glow.png");
    public static final ResourceLocation CORE = MelmeLixMod.id("textures/entity/chrono_guardian/guardian_core.png");

    public GuardianRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked once here from GuardianMesh's layer; 1.4f is the shadow radius.
        super(ctx, new GuardianModel(GuardianMesh.createLayer().bakeRoot()), 1.4f);
        this.addLayer(new Glow(this));
    }

    @Override
    protected void scale(ChronoGuardianEntity e, PoseStack pose, float partial) {
        // The scale applies only inside the body's render; super.render pops it before the beam is
        // drawn, so beam distances stay in unscaled world blocks.
        pose.scale(1.4f, 1.4f, 1.4f);
    }

    @Override
    protected boolean shouldShowName(ChronoGuardianEntity e) {
        return false;
    }

    @Override
    protected float getFlipDegrees(ChronoGuardianEntity e) {
        // Zero keeps the body upright instead of tipping it over during the death animation.
        return 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ChronoGuardianEntity e) {
        return TEX;
    }

    @Override
    public boolean shouldRender(ChronoGuardianEntity e, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // the beam can reach far past the hull — never cull mid-cast
        return e.action() == ChronoGuardianEntity.ACT_BLAST || super.shouldRender(e, frustum, camX, camY, camZ);
    }

    /** The beam — layered ribbons from the guardian to the first block hit, with flares at both ends. */
    @Override
    public void render(ChronoGuardianEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        super.render(e, yaw, partial, pose, buffers, light);
        // In phase 1 the blast pose still plays in the model, but no beam is drawn.
        if (e.action() != ChronoGuardianEntity.ACT_BLAST || e.phase() < 2
                || com.melmelix.client.ShaderCompat.shadowPass()) return;
        // Points are found in world space, then made relative to ePos, because the pose stack here
        // is already centered on the entity's interpolated position.
        Vec3 ePos = e.getPosition(partial);
        Vec3 fwd = Vec3.directionFromRotation(0, e.beamYaw());
        // The origin uses yaw alone, so it does not rise or drop as the beam pitch changes.
        Vec3 from = ePos.add(0, 2.05, 0).add(fwd.scale(0.75));
        Vec3 dir = Vec3.directionFromRotation(e.beamPitch(), e.beamYaw());
        // The ray stops at block collision shapes and ignores fluids; a miss falls back to the
        // full 36-block end.
        HitResult hit = e.level().clip(new ClipContext(from, from.add(dir.scale(36)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        Vec3 target = hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(36)) : hit.getLocation();

        Vec3 pf = from.subtract(ePos), pt = target.subtract(ePos);
        // Including the partial tick keeps throb and tendril motion smooth between ticks.
        float time = e.tickCount + partial;
        float throb = 1f + 0.18f * Mth.sin(time * 2.1f); // pulse swells the outer layers
        org.joml.Matrix4f m = pose.last().pose();
        // Every ribbon shares one lightning buffer, which blends additively.
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());

        // Drawn outermost first; only the corona and gold body throb, while the filament and spark
        // thread keep fixed widths.
        RibbonDraw.ribbon(vc, m, pf, pt, 0.50f * throb, 1.0f, 0.38f, 0.05f, 0.35f); // outer corona
        RibbonDraw.ribbon(vc, m, pf, pt, 0.25f * throb, 1.0f, 0.68f, 0.20f, 0.70f); // gold body
        RibbonDraw.ribbon(vc, m, pf, pt, 0.090f, 1.0f, 0.96f, 0.82f, 1.00f);        // warm-white filament
        RibbonDraw.tendril(vc, m, pf, pt, 0.060f, time, 1.0f, 0.55f, 0.15f, 0.50f); // spark thread
        // a is the unit beam direction: the start flare spans 0.3 behind to 0.6 ahead of the
        // origin, the end flare 0.6 before to 0.2 past the hit point.
        Vec3 a = pt.subtract(pf).normalize();
        // flares at the start and the end of the beam
        RibbonDraw.ribbon(vc, m, pf.subtract(a.scale(0.3)), pf.add(a.scale(0.6)),
                0.80f * throb, 1.0f, 0.75f, 0.35f, 0.60f);
        RibbonDraw.ribbon(vc, m, pt.subtract(a.scale(0.6)), pt.add(a.scale(0.2)),
                1.00f * throb, 1.0f, 0.50f, 0.12f, 0.55f);

    }

    /**
     * Re-renders the already posed parent model with eyes render types at full brightness and no
     * overlay, so glow and core ignore world light.
     */
    private static final class Glow extends RenderLayer<ChronoGuardianEntity, GuardianModel> {
        Glow(RenderLayerParent<ChronoGuardianEntity, GuardianModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           ChronoGuardianEntity e, float limbSwing, float limbSwingAmount,
                           float partial, float age, float netHeadYaw, float headPitch) {
            if (com.melmelix.client.ShaderCompat.shadowPass()) return; // no emissive layers in the shadow pass
            // Power at or below 0.02 skips the glow pass entirely.
            float p = e.power(partial);
            if (p > 0.02f) {
                // Brightness swings between 76% and 100% of p, with a period of about 35 ticks
                // (2π/0.18).
                float k = p * (0.88f + 0.12f * Mth.sin(age * 0.18f)); // slow thrum
                // Phase 3 and above warms the glow by lowering green and blue.
                int tint = e.phase() >= 3 ? 0xFFD0B0 : 0xFFFFFF;
                draw(pose, buffers, GLOW, k, tint);
            }
            // core glow; values above 1 draw a second core pass on top
            float c = e.coreGlow(partial);
            // Example: c=1.5 draws one core at full strength and a second at 0.5.
            if (c > 0.02f) {
                draw(pose, buffers, CORE, Math.min(1f, c), 0xFFFFFF);
                if (c > 1f) draw(pose, buffers, CORE, c - 1f, 0xFFFFFF);
            }
        }

        private void draw(PoseStack pose, MultiBufferSource buffers,
                          ResourceLocation tex, float k, int tint) {
            // Eyes blending is additive, so brightness goes into RGB while alpha stays 255.
            // Example: k=0.5 with tint 0xFFD0B0 gives g=127, so red 127, green 208·127/255=103,
            // blue 176·127/255=87.
            int g = net.minecraft.util.Mth.clamp((int) (k * 255f), 0, 255);
            int r = (tint >> 16 & 255) * g / 255;
            int gg = (tint >> 8 & 255) * g / 255;
            int b = (tint & 255) * g / 255;
            int color = 0xFF000000 | r << 16 | gg << 8 | b;
            getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(tex)),
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    color);
        }
    }
}
