package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.MindGatePortalBlock;
import com.melmelix.westview.MindGatePortalBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Mind Gate portal as open space rather than a flat texture: a dark
 * backdrop and several star layers projected from the camera at different depths
 * for parallax, with teeth and needles along edges that don't border another
 * portal block.
 */
public class MindGatePortalRenderer implements BlockEntityRenderer<MindGatePortalBlockEntity> {

    private static final ResourceLocation VOID = MelmeLixMod.id("textures/entity/mind_gate/void.png");
    /** Star layers, drawn with the emissive eyes render type. */
    private static final ResourceLocation STARS = MelmeLixMod.id("textures/entity/mind_gate/stars.png");
    private static final ResourceLocation TEETH = MelmeLixMod.id("textures/entity/mind_gate/teeth.png");
    private static final ResourceLocation NEEDLE = MelmeLixMod.id("textures/entity/mind_gate/needle.png");

    private static final int LIGHT = 15728880;

    /** Each layer: r g b, depth (how far behind the face), scale, rotation angle,
     *  drift x & y per second. Several layers at different depths make parallax. */
    private static final float[][] LAYERS = {
        {0.95f,0.88f,0.55f, 0.35f, 2.2f, 0.00f, 0.020f,  0.011f},
        {0.95f,0.76f,0.28f, 0.90f, 2.9f, 0.90f, -0.014f, 0.017f},
        {0.85f,0.62f,0.16f, 1.60f, 3.6f, 2.10f, 0.010f, -0.019f},
        {0.72f,0.50f,0.10f, 2.60f, 4.4f, 3.30f, -0.018f,-0.008f},
        {0.58f,0.40f,0.07f, 3.90f, 5.3f, 4.40f, 0.006f, 0.015f},
        {0.46f,0.30f,0.05f, 5.50f, 6.4f, 5.60f, -0.009f,0.006f},
    };

    public MindGatePortalRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(MindGatePortalBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        // Skipped during a shader-pack shadow pass so the portal casts no shadow from its layers.
        if (level == null || ShaderCompat.shadowPass()) return;

        BlockPos pos = be.getBlockPos();
        // Draw on the side of the block facing the camera (along z).
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Only z is compared, so the portal is assumed to lie in an x-y plane; the face nearer the
        // camera is drawn, at z 0.625 or 0.375 inside the block.
        boolean front = cam.z > pos.getZ() + 0.5;
        float s = front ? 1f : -1f;
        float zFace = front ? 0.625f : 0.375f;

        boolean low = LowPerf.on();
        // animation time in seconds; frozen in low-perf mode
        float time = low ? 0f : ((level.getGameTime() % 72000L) + partialTick) / 20f;
        PoseStack.Pose p = pose.last();

        // Dark backdrop with its own slow parallax.
        double pz = pos.getZ() + zFace;
        // The camera-to-face distance is clamped at 0.3 so the parallax division cannot blow up
        // when the camera touches the face.
        double dz = Math.max(0.3, Math.abs(cam.z - pz));
        {
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VOID));
            float[][] uv = new float[4][];
            for (int i = 0; i < 4; i++)
                uv[i] = layerUv(pos, i, cam, dz, low ? 0 : 7.0, 8.0, 0.4,
                        0.004 * time, -0.003 * time);
            face(vc, p, zFace, front, uv, 1f, 1f, 1f);
        }

        // Low-perf mode draws only the nearest star layer, with depth 0, so it shows no parallax.
        int layers = low ? 1 : LAYERS.length;
        for (int l = 0; l < layers; l++) {
            float[] c = LAYERS[l];
            float twinkle = low ? 1f : 0.85f + 0.15f * (float) Math.sin(
                    time * (1.3 + l * 0.37) + l * 1.7);
            // parallax: each layer is projected onto a plane at its own depth behind the face
            float[][] uv = new float[4][];
            for (int i = 0; i < 4; i++)
                uv[i] = layerUv(pos, i, cam, dz, low ? 0 : c[3], c[4], c[5],
                        c[6] * time, c[7] * time);

            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(STARS));
            // Each layer is nudged 0.0004 further toward the camera to avoid z-fighting; s picks
            // the direction for the side being drawn.
            face(vc, p, zFace + s * 0.0004f * (l + 1), front, uv,
                    c[0] * twinkle, c[1] * twinkle, c[2] * twinkle);
        }

        // ── teeth only along edges that don't border another portal block ──
        boolean w = !tear(level, pos.west()), e = !tear(level, pos.east());
        boolean u = !tear(level, pos.above()), d = !tear(level, pos.below());
        // A block surrounded by portal blocks on all four sides gets no edge decoration.
        if (!(w || e || u || d)) return;
        // edge decorations sit slightly in front of the star layers
        float zEdge = zFace + s * 0.004f;

        // Multiplying by a large odd constant spreads the position bits, so needle layouts differ
        // between blocks but stay fixed for each block.
        long seed = pos.asLong() * 0x9E3779B97F4A7C15L;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEETH));
        // Masking y with 7 staggers the breathing phase over eight vertical positions, giving the
        // edge strips a rolling motion.
        float breathe = 0.30f + 0.07f * (float) Math.sin(time * 1.6 + (pos.getY() & 7) * 0.8);
        if (w) band(vc, p, 0, 0, 0, 1, 1, 0, breathe, zEdge, pos.getY());
        // Opposite edges pass a negated coordinate because their strip runs the other way, which
        // keeps the texture continuous across stacked blocks.
        if (e) band(vc, p, 1, 1, 0, -1, -1, 0, breathe, zEdge, -pos.getY());
        if (u) band(vc, p, 0, 1, 1, 0, 0, -1, breathe * 0.8f, zEdge, pos.getX());
        if (d) band(vc, p, 1, 0, -1, 0, 0, 1, breathe * 0.8f, zEdge, -pos.getX());

        VertexConsumer nv = buffers.getBuffer(RenderType.entityCutoutNoCull(NEEDLE));
        float zN = zFace + s * 0.006f;
        if (w) needles(nv, p, 0, 0, 0, 1, 1, 0, zN, time, seed);
        // Each edge uses a different shift of the same seed so the four edges get unrelated needle
        // patterns.
        if (e) needles(nv, p, 1, 1, 0, -1, -1, 0, zN, time, seed >>> 11);
        if (u) needles(nv, p, 0, 1, 1, 0, 0, -1, zN, time, seed >>> 13);
        if (d) needles(nv, p, 1, 0, -1, 0, 0, 1, zN, time, seed >>> 17);
    }

    private static boolean tear(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof MindGatePortalBlock;
    }

    // ── space parallax ──

    private static final float[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /** uv of face corner {@code corner}: the corner projected from {@code cam} onto
     *  a plane {@code c} behind the face, then rotated by {@code angle}, scaled and
     *  shifted by the drift. */
    private static float[] layerUv(BlockPos pos, int corner, Vec3 cam, double dz,
                                   double c, double zoom, double angle, double dx, double dy) {
        double px = pos.getX() + CORNERS[corner][0], py = pos.getY() + CORNERS[corner][1];
        // Similar triangles: projecting the corner from the camera onto a plane c behind the face
        // moves it outward by c/dz times its offset from the camera. For example, an offset of 2,
        // c = 1.6 and dz = 4 give a shift of 0.8.
        double qx = px + (px - cam.x) * c / dz;
        double qy = py + (py - cam.y) * c / dz;
        // origin recentred so float uv stays small
        qx -= Math.floor(pos.getX() / 64.0) * 64.0;
        qy -= Math.floor(pos.getY() / 64.0) * 64.0;
        double ca = Math.cos(angle), sa = Math.sin(angle);
        double u = (qx * ca - qy * sa) / zoom + dx;
        double v = (qx * sa + qy * ca) / zoom + dy;
        return new float[]{(float) u, (float) v};
    }

    private static void face(VertexConsumer vc, PoseStack.Pose p, float z, boolean front,
                             float[][] uv, float r, float g, float b) {
        // The back face is drawn with its corners swapped in pairs so it keeps the same winding
        // seen from the other side.
        int[] order = front ? new int[]{0, 1, 2, 3} : new int[]{1, 0, 3, 2};
        for (int i : order) {
            float[] cs = CORNERS[i];
            vertex(vc, p, cs[0], cs[1], z, uv[i][0], uv[i][1], r, g, b);
        }
    }

    // ── the teeth ──

    /** One strip of teeth along an edge, reaching {@code depth} inward. The u
     *  coordinate follows the block position along the edge so strips tile. */
    private static void band(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float y0, float ax, float ay, float ix, float iy,
                             float depth, float zBand, int along) {
        // Two blocks cover one texture width, so the texture repeats every two blocks along the
        // edge.
        float u0 = along * 0.5f, u1 = u0 + 0.5f;
        vertex(vc, p, x0, y0, zBand, u0, 0, 1, 1, 1);
        vertex(vc, p, x0 + ax, y0 + ay, zBand, u1, 0, 1, 1, 1);
        vertex(vc, p, x0 + ax + ix * depth, y0 + ay + iy * depth, zBand, u1, 1, 1, 1, 1);
        vertex(vc, p, x0 + ix * depth, y0 + iy * depth, zBand, u0, 1, 1, 1, 1);
    }

    /** Five needles along an edge: thin triangles with the base just inside the
     *  edge and the tip stabbing inward, their reach pulsing over time. Placement
     *  and size come from the seed. */
    private static void needles(VertexConsumer vc, PoseStack.Pose p,
                                float x0, float y0, float ax, float ay, float ix, float iy,
                                float zBand, float time, long seed) {
        int n = 5;
        for (int k = 0; k < n; k++) {
            // Each needle takes a different mix of the seed so that its five values differ.
            long h = seed >>> (k * 7) ^ (seed * (k + 3));
            // The fraction (h & 0xF)/30 stays at or below 0.5, so each needle stays inside its
            // fifth of the edge.
            float t = (k + 0.25f + ((h & 0xF) / 30f)) / n;       // position along the edge
            // Reach runs from 0.25 to 1.7 blocks, so needles can extend past the block itself.
            float reach = 0.25f + ((h >>> 4) & 31) / 31f * 1.45f;// how far it stabs in
            reach *= 0.82f + 0.18f * (float) Math.sin(time * (1.8 + (h & 7) * 0.2) + k * 1.3);
            float half = 0.018f + ((h >>> 9) & 7) * 0.004f;      // shaft thickness

            float bx = x0 + ax * t + ix * 0.14f, by = y0 + ay * t + iy * 0.14f;
            float tx = x0 + ax * t + ix * reach, ty = y0 + ay * t + iy * reach;
            // base -> tip tapers to nothing
            vertex(vc, p, bx - ax * half, by - ay * half, zBand, 0, 0, 1, 1, 1);
            vertex(vc, p, bx + ax * half, by + ay * half, zBand, 1, 0, 1, 1, 1);
            vertex(vc, p, tx, ty, zBand, 0.5f, 1, 1, 1, 1);
            // The tip is sent twice because the quad buffer needs four vertices; the fourth vertex
            // turns the quad into a triangle.
            vertex(vc, p, tx, ty, zBand, 0.5f, 1, 1, 1, 1);                 // pinched tip
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p,
                               float x, float y, float z, float u, float v,
                               float r, float g, float b) {
        vc.addVertex(p, x, y, z).setColor(r, g, b, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT)
                .setNormal(p, 0, 1, 0); // full-bright, so the normal hardly matters
    }

    @Override
    public AABB getRenderBoundingBox(MindGatePortalBlockEntity be) {
        // The box is inflated by 2 so the needles, which reach up to 1.7 blocks, are not culled
        // with the block.
        return new AABB(be.getBlockPos()).inflate(2);
    }

    @Override
    public int getViewDistance() {
        return 160;
    }
}
