/*
 * Draws the convergence rift entity on the client, scaled and faded by how far it is open. render
 * first builds a camera "eye" point in the rift's local frame and turns the pose to the entity's
 * yaw. It then stacks three scrolling textured layers through DarkRiftRenderer and finishes with
 * the animated rim from rim. Low-perf mode replaces all of this with one static layer and
 * DarkRiftRenderer.rimLow. The static DarkRiftRenderer.now is overwritten with this rift's
 * animation time on every render call.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.svartalfheim.ConvergenceRiftEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The convergence rift: a storm-filled disk with a jagged, colour-cycling corona,
 *  drawn in the local XY plane and turned to the entity's yaw. */
public class ConvergenceRiftRenderer extends EntityRenderer<ConvergenceRiftEntity> {
    private static final ResourceLocation STORM = MelmeLixMod.id("textures/entity/convergence_storm.png");
    private static final ResourceLocation MOTES = MelmeLixMod.id("textures/entity/dark_dimension_motes.png");
    // returned as the entity texture; the layers bind their own
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final int SEG = 64;

    public ConvergenceRiftRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public boolean shouldRender(ConvergenceRiftEntity e, Frustum f,
            double x, double y, double z) { return FxCull.visible(e, f, x, y, z, 8.0, 160.0); }

    @Override
    public void render(ConvergenceRiftEntity e, float yaw, float pt, PoseStack pose,
            MultiBufferSource buf, int light) {
        float open = e.open(pt);
        // Below 1% open nothing is drawn, and the return comes before pushPose, so the pose stack
        // is untouched.
        if (open <= 0.01f) return;
        float t = e.tickCount + pt;
        // Written before any layer, edge or rim call in this method, so those calls run with this
        // rift's time.
        DarkRiftRenderer.now = t;
        float r = 3.6f * open;                  // radius scales with how far the rift is open
        // Camera offset rotated into the rift's local space.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(e.getPosition(pt));
        // Rotating by minus the yaw undoes the entity's turn, which brings the camera offset into
        // the disk's own axes.
        float rot = -e.getYRot() * Mth.DEG_TO_RAD;
        double cx = cam.x * Math.cos(rot) - cam.z * Math.sin(rot);
        double cz = cam.x * Math.sin(rot) + cam.z * Math.cos(rot);
        // The depth is taken as an absolute value and clamped to at least 0.5. A camera on either
        // face gets the same eye, and one almost in the plane (cz = 0.1) is pushed back to 0.5.
        Vec3 eye = new Vec3(-cx, cam.y, Math.abs(cz) < 0.5 ? 0.5 : Math.abs(cz));

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot() + 180f));

        PoseStack.Pose p = pose.last();
        if (LowPerf.on()) {
            // Low-perf fallback: one static storm layer and a simple rim, no scroll.
            DarkRiftRenderer.layer(buf.getBuffer(RenderType.entityCutoutNoCull(STORM)),
                    p, r, DarkRiftRenderer.FLAT, 60f, 30f, 0, 0, 1f, 1f, 1f, 1f, false, 1f);
            DarkRiftRenderer.rimLow(buf, p, r, open, 0.95f, 0.12f, 0.1f);
            // Popped before the early return so the push at the start stays balanced.
            pose.popPose();
            return;
        }
        // The base layer uses an opaque cutout pass. The two eyes layers over it are tinted and
        // scroll at different rates.
        DarkRiftRenderer.layer(buf.getBuffer(RenderType.entityCutoutNoCull(STORM)),
                p, r, eye, 60f, 30f, t * 0.004f, -0.003f * t, 1f, 1f, 1f, 1f, false, 1f);
        DarkRiftRenderer.layer(buf.getBuffer(RenderType.eyes(STORM)),
                p, r, eye, 24f, 20f, -t * 0.006f, t * 0.002f, 0.9f, 0.35f, 0.3f, 0.55f, false, 1f);
        DarkRiftRenderer.layer(buf.getBuffer(RenderType.eyes(MOTES)),
                p, r, eye, 8f, 14f, t * 0.004f, t * 0.003f, 1f, 0.5f, 0.4f, 0.8f, false, 1f);
        rim(buf, p, r, open, t);
        pose.popPose();
    }

    private static void rim(MultiBufferSource buf, PoseStack.Pose p, float r, float open, float t) {
        VertexConsumer glow = buf.getBuffer(RenderType.lightning());
        // rim colours, interpolated by arc position and time so they walk around the gate
        float[][] cols = {{0.95f, 0.08f, 0.1f}, {1f, 0.3f, 0.15f}, {0.75f, 0.02f, 0.08f}, {1f, 0.5f, 0.3f}};
        for (int i = 0; i < SEG; i++) {
            float a0 = i * Mth.TWO_PI / SEG, a1 = (i + 1) * Mth.TWO_PI / SEG;
            float e0 = r * DarkRiftRenderer.edge(a0, t), e1 = r * DarkRiftRenderer.edge(a1, t);

            // c runs over [0,4) and picks two neighbouring colours. For i = 16 at t = 0, c =
            // 16/64·4 = 1.0, so ci = 1, fr = 0 and the segment is exactly cols[1]. Each 33.3 ticks
            // shifts the pattern by one colour slot.
            float c = (i / (float)SEG * 4f + t * 0.03f) % 4f;
            int ci = (int)c; float fr = c - ci;
            float[] ca = cols[ci % 4], cb = cols[(ci + 1) % 4];
            float red = Mth.lerp(fr, ca[0], cb[0]);
            float g = Mth.lerp(fr, ca[1], cb[1]);
            float b = Mth.lerp(fr, ca[2], cb[2]);

            // A lick reaches 0.4 plus up to 1.1 × (0.6..1.0), so at most 1.5 beyond the edge. The
            // factor a·7 gives seven lobes around the circle.
            float lick0 = 0.4f + 1.1f * Math.max(0, Mth.sin(a0 * 7f + t * 0.2f))
                    * (0.6f + 0.4f * Mth.sin(t * 0.3f + i));
            float lick1 = 0.4f + 1.1f * Math.max(0, Mth.sin(a1 * 7f + t * 0.2f))
                    * (0.6f + 0.4f * Mth.sin(t * 0.3f + i + 1));
            // inner band fading in toward the edge, then the flickering licks fading outward
            DarkRiftRenderer.band(glow, p, a0, a1, e0 - 0.25f, e1 - 0.25f, e0 + 0.05f, e1 + 0.05f, red, g, b, 0f, 0.95f * open);
            DarkRiftRenderer.band(glow, p, a0, a1, e0 + 0.05f, e1 + 0.05f, e0 + lick0, e1 + lick1, red, g, b, 0.8f * open, 0f);
            // darkened twin of the corona as an outer haze layer
            float haze = 0.3f * open * (0.7f + 0.3f * Mth.sin(t * 0.25f + i * 0.7f));
            DarkRiftRenderer.band(glow, p, a0, a1, e0, e1, e0 + 2f, e1 + 2f,
                    red, g * 0.5f, b * 0.5f, haze, 0f);
        }
    }

    /**
     * WHITE is returned because each layer binds its own texture.
     */
    @Override
    public ResourceLocation getTextureLocation(ConvergenceRiftEntity e) { return WHITE; }
}
