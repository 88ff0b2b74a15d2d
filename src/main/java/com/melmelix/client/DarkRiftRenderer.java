package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.DarkRiftEntity;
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

/**
 * The Dark Dimension rift: a disc filled with the nebula plate and Dormammu's face, projected along
 * the camera ray for parallax, and ringed with flame.
 */
public class DarkRiftRenderer extends EntityRenderer<DarkRiftEntity> {

    private static final ResourceLocation NEBULA = MelmeLixMod.id("textures/entity/dark_dimension.png");
    private static final ResourceLocation MOTES = MelmeLixMod.id("textures/entity/dark_dimension_motes.png");
    // Dormammu's face texture.
    private static final ResourceLocation FACE = MelmeLixMod.id("textures/entity/dormammu.png");
    // The same face with everything but the eyes transparent, for the glowing layer.
    private static final ResourceLocation EYES = MelmeLixMod.id("textures/entity/dormammu_eyes.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    // The eye line on the face texture in V; the face is squashed vertically about it.
    private static final float EYE_V = 0.42f;

    private static final int SEG = 64;

    // The ring's segment count, halved in low-performance mode.
    static int seg() { return LowPerf.on() ? SEG / 2 : SEG; }

    public DarkRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(DarkRiftEntity e, Frustum frustum, double x, double y, double z) {
        return FxCull.visible(e, frustum, x, y, z, 10.0, 160.0);
    }

    // Render time, for drifting the edge noise. Set once per frame so all layers and the rim agree.
    static float now;

    // A camera infinitely far ahead on the axis: no parallax, used in low-performance mode.
    static final Vec3 FLAT = new Vec3(0.0, 0.0, 1.0E6);

    @Override
    public void render(DarkRiftEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        float open = e.open(partial);
        // Below about 1% open nothing is drawn, which avoids degenerate zero-radius geometry.
        if (open <= 0.01f) return;
        float t = e.tickCount + partial;
        // This is stored before any layer is drawn, because layer() reads now for its edge noise.
        now = t;
        float r = 5.5f * open;

        // The camera, in rift-local space.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(e.getPosition(partial));
        float rad = -e.getYRot() * Mth.DEG_TO_RAD;
        // This rotates the camera offset by the entity's yaw, so Z is depth along the rift's
        // facing axis.
        double ex = cam.x * Math.cos(rad) - cam.z * Math.sin(rad);
        double ez = cam.x * Math.sin(rad) + cam.z * Math.cos(rad);
        // Depth is kept positive and at least 0.5, whichever side the camera is on.
        Vec3 eye = new Vec3(-ex, cam.y, Math.abs(ez) < 0.5 ? 0.5 : Math.abs(ez));

        pose.pushPose();
        // The 180 degree turn, together with the X negated in eye, puts the camera into the same
        // frame the quads are drawn in.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot() + 180f));
        PoseStack.Pose p = pose.last();

        if (LowPerf.on()) {
            // Simplified: flat projection, no scrolling, no motes, and a plain rim.
            layer(buffer.getBuffer(RenderType.entityCutoutNoCull(NEBULA)), p, r, FLAT,
                    70f, 46f, 0, 0, 1f, 1f, 1f, 1f, false, 1f);
            float w = e.face(partial);
            if (w > 0f) {
                layer(buffer.getBuffer(RenderType.entityTranslucent(FACE)), p, r, FLAT,
                        26f, 22f, 0, 0, 1f, 1f, 1f, w, true, 1f);
                float wi = e.eyes(partial);
                if (wi > 0f) {
                    layer(buffer.getBuffer(RenderType.eyes(EYES)), p, r, FLAT,
                            26f, 22f, 0, 0, 1f, 1f, 1f, Math.min(1f, wi * 1.4f), true, wi);
                }
            }
            rimLow(buffer, p, r, open, 0.75f, 0.25f, 1.0f);
            pose.popPose();
            return;
        }

        // Back to front: the scrolling nebula, the face, its glowing eyes, then the motes and the rim.
        layer(buffer.getBuffer(RenderType.entityCutoutNoCull(NEBULA)), p, r, eye,
                70f, 46f, t * 0.0015f, -0.002f * t, 1f, 1f, 1f, 1f, false, 1f);
        float w = e.face(partial);
        if (w > 0f) {
            layer(buffer.getBuffer(RenderType.entityTranslucent(FACE)), p, r, eye,
                    26f, 22f, 0, 0, 1f, 1f, 1f, w, true, 1f);
            float wi = e.eyes(partial);
            if (wi > 0f) {
                layer(buffer.getBuffer(RenderType.eyes(EYES)), p, r, eye,
                        26f, 22f, 0, 0, 1f, 1f, 1f, Math.min(1f, wi * 1.4f), true, wi);
            }
        }
        layer(buffer.getBuffer(RenderType.eyes(MOTES)), p, r, eye,
                8f, 14f, t * 0.004f, t * 0.003f, 0.9f, 0.7f, 1.0f, 0.8f, false, 1f);
        rim(buffer, p, r, open, t);

        pose.popPose();
    }

    /**
     * One textured plane filling the rift's disc. The disc is swept as concentric rings of quads
     * with a noised boundary, and each sample's UV is projected along the camera ray.
     *
     * @param depth how far behind the plane the texture sits, giving the parallax strength.
     * @param size the texture's span in world units.
     * @param pullUT an offset added to U, for scrolling.
     * @param pullVT an offset added to V, for scrolling.
     * @param forward true for the face layers: fixed parallax, damped camera offset, UVs clamped to
     *     the texture, and quads entirely off the texture skipped.
     * @param eyeStrength below 1, squashes the face vertically about the eye line.
     */
    static void layer(VertexConsumer vc, PoseStack.Pose p, float r, Vec3 eye,
                      float depth, float size, float pullUT, float pullVT,
                      float red, float g, float b, float a, boolean forward, float eyeStrength) {
        // Background layers get parallax falling off with depth: a camera 10 units away gives
        // 70/10 = 7 times the offset, and at the 0.5 minimum depth it gives 140.
        float out = forward ? 1.7f : (float) (depth / eye.z);
        // The face layers follow the camera at a fifth of its offset, so the face shifts only
        // gently and stays on the texture.
        float ox = forward ? (float) eye.x * 0.2f : (float) eye.x;
        float oy = forward ? (float) eye.y * 0.2f : (float) eye.y;
        int seg = seg();
        int rings = LowPerf.on() ? (forward ? 5 : 1) : 10;
        for (int ring = 0; ring < rings; ring++) {
            for (int i = 0; i < seg; i++) {
                float a0 = i * Mth.TWO_PI / seg;
                float a1 = (i + 1) * Mth.TWO_PI / seg;
                float e0 = r * edge(a0, now);
                float e1 = r * edge(a1, now);
                // Each ring spans an equal share of the radius, so ring 0 meets the centre and the
                // last ring meets the noised edge.
                float f0 = ring / (float) rings;
                float f1 = (ring + 1) / (float) rings;

                float[][] pts = {
                        {Mth.cos(a0) * e0 * f0, Mth.sin(a0) * e0 * f0},
                        {Mth.cos(a0) * e0 * f1, Mth.sin(a0) * e0 * f1},
                        {Mth.cos(a1) * e1 * f1, Mth.sin(a1) * e1 * f1},
                        {Mth.cos(a1) * e1 * f0, Mth.sin(a1) * e1 * f0}};

                float[][] uv = new float[4][2];
                boolean any = !forward;
                for (int v = 0; v < 4; v++) {
                    float du = pts[v][0] + (pts[v][0] - ox) * out;
                    float dv = pts[v][1] + (pts[v][1] - oy) * out;
                    float u = du / size + 0.5f + pullUT;
                    float vv = -dv / size + 0.5f + pullVT;
                    if (forward && eyeStrength < 1f) {
                        // The squash divides the distance from the eye line, so V grows away from
                        // it. At a strength of 0.5, V = 0.52 maps to 0.62. The 0.04 floor keeps
                        // the divisor from reaching zero.
                        vv = EYE_V + (vv - EYE_V) / Math.max(0.04f, eyeStrength);
                    }
                    // A face quad is drawn only if some corner lands on the texture.
                    if (forward) {
                        any |= u > 0f && u < 1f && vv > 0f && vv < 1f;
                        // The clamp keeps UVs just inside the texture, so corners that fall off it
                        // sample the border and the texture does not repeat.
                        u = Mth.clamp(u, 0.001f, 0.999f);
                        vv = Mth.clamp(vv, 0.001f, 0.999f);
                    }
                    uv[v][0] = u;
                    uv[v][1] = vv;
                }
                // Quads that land wholly off the face are skipped, so no stretched border texels
                // show around the face.
                if (!any) { continue; }

                // Both windings, so the disc shows from either side.
                int[] order = {0, 1, 2, 3, 3, 2, 1, 0};
                for (int k : order) {
                    FxDraw.vertex(vc, p, pts[k][0], pts[k][1], 0f, uv[k][0], uv[k][1], red, g, b, a, 0xF000F0);
                }
            }
        }
    }

    /**
     * The disc's edge radius factor at angle {@code a}: three summed harmonics that drift over time.
     */
    static float edge(float a, float t) {
        // In low-performance mode the drift is frozen.
        if (LowPerf.on()) {
            t = 0.0f;
        }
        // The harmonics sum to 0.93 ± 0.075, so the edge always stays between 0.855 and 1.005 of
        // r.
        return 0.93f + 0.035f * Mth.sin(a * 6f + t * 0.19f)
                + 0.025f * Mth.sin(a * 11f - t * 0.31f)
                + 0.015f * Mth.sin(a * 23f + t * 0.6f);
    }

    /**
     * The flame rim: an inner glow, flickering tongues of varying length, and a soft halo, coloured
     * by a palette that cycles around the ring.
     */
    private static void rim(MultiBufferSource buffer, PoseStack.Pose p, float r, float open, float t) {
        VertexConsumer glow = buffer.getBuffer(RenderType.lightning());
        // Violet, magenta, orange and purple, blended linearly around the rim.
        float[][] cols = {
                {0.62f, 0.18f, 1.00f},
                {0.95f, 0.25f, 0.85f},
                {1.00f, 0.45f, 0.15f},
                {0.45f, 0.20f, 1.00f},
        };
        // The full-detail rim always uses SEG segments. Only the low-performance paths call seg().
        for (int i = 0; i < SEG; i++) {
            float a0 = i * Mth.TWO_PI / SEG;
            float a1 = (i + 1) * Mth.TWO_PI / SEG;
            float e0 = r * edge(a0, t);
            float e1 = r * edge(a1, t);

            // The palette position wraps around the rim and drifts over time.
            float c = (i / (float) SEG * 4f + t * 0.02f) % 4f;
            // c is never negative for non-negative t, so truncating here is a floor.
            int ci = (int) c;
            float fr = c - ci;
            // The modulo on ci guards against c landing exactly on 4.0 through float rounding. The
            // next colour wraps from the last back to the first.
            float[] ca = cols[ci % 4];
            float[] cb = cols[(ci + 1) % 4];
            float red = Mth.lerp(fr, ca[0], cb[0]);
            float g = Mth.lerp(fr, ca[1], cb[1]);
            float b = Mth.lerp(fr, ca[2], cb[2]);
            // Tongue length runs from 0.5 to 1.4 beyond the rim. The per-segment sine phase makes
            // neighbouring tongues flicker out of step.
            float len0 = 0.5f + 0.9f * Math.max(0, Mth.sin(a0 * 9f + t * 0.12f)) * (0.6f + 0.4f * Mth.sin(t * 0.2f + i));
            float len1 = 0.5f + 0.9f * Math.max(0, Mth.sin(a1 * 9f + t * 0.12f)) * (0.6f + 0.4f * Mth.sin(t * 0.2f + i + 1f));

            // Inner glow, fading in from inside the hole to the rim.
            band(glow, p, a0, a1, e0 - 0.25f, e1 - 0.25f, e0 + 0.05f, e1 + 0.05f, red, g, b, 0f, 0.95f * open);

            // The tongues: solid at the rim, fading to nothing at the tip.
            band(glow, p, a0, a1, e0 + 0.05f, e1 + 0.05f, e0 + len0, e1 + len1, red, g, b, 0.75f * open, 0f);

            // A soft, wide halo.
            float haze = 0.25f * open * (0.7f + 0.3f * Mth.sin(t * 0.25f + i * 0.7f));
            band(glow, p, a0, a1, e0, e1, e0 + 1.6f, e1 + 1.6f, red * 0.8f, g * 0.6f, b, haze, 0f);
        }
    }

    /**
     * The rim for low-performance mode: a single colour, a static edge, the inner glow and
     * fixed-length tongues, no halo.
     */
    static void rimLow(MultiBufferSource buffer, PoseStack.Pose p, float r, float open, float red, float g, float b) {
        VertexConsumer glow = buffer.getBuffer(RenderType.lightning());
        int seg = seg();
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg;
            float a1 = (i + 1) * Mth.TWO_PI / seg;
            // Time is passed as zero, so this edge matches the frozen edge of the low-performance
            // layers.
            float e0 = r * edge(a0, 0f);
            float e1 = r * edge(a1, 0f);
            band(glow, p, a0, a1, e0 - 0.25f, e1 - 0.25f, e0 + 0.05f, e1 + 0.05f, red, g, b, 0f, 0.95f * open);
            band(glow, p, a0, a1, e0 + 0.05f, e1 + 0.05f, e0 + 0.5f, e1 + 0.5f, red, g, b, 0.75f * open, 0f);
        }
    }

    /** One quad strip over an angular span, between two rim radii and two alphas. */
    static void band(VertexConsumer vc, PoseStack.Pose p, float a0, float a1,
                     float in0, float in1, float out0, float out1,
                     float r, float g, float b, float aIn, float aOut) {
        float[][] q = {
                {Mth.cos(a0) * in0, Mth.sin(a0) * in0},
                {Mth.cos(a0) * out0, Mth.sin(a0) * out0},
                {Mth.cos(a1) * out1, Mth.sin(a1) * out1},
                {Mth.cos(a1) * in1, Mth.sin(a1) * in1}};
        // Both windings are emitted, so the strip shows from either side.
        for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            // Corners 1 and 2 lie at the outer radii and take aOut, while the inner corners take
            // aIn.
            float alpha = (k == 1 || k == 2) ? aOut : aIn;
            // Z of 0.02 lifts the rim slightly in front of the disc layers at Z 0.
            vc.addVertex(p.pose(), q[k][0], q[k][1], 0.02f)
                    .setColor(r, g, b, alpha);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(DarkRiftEntity entity) {
        return WHITE;
    }
}
