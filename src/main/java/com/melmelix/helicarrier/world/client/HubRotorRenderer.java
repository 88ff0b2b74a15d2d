package com.melmelix.helicarrier.world.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.helicarrier.world.HubRotorBlock;
import com.melmelix.helicarrier.world.HubRotorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/**
 * Draws a spinning rotor disc: an 8-sided hub with tapering, pitched blades, sized and
 * turned according to the block's size and axis.
 */
public class HubRotorRenderer implements BlockEntityRenderer<HubRotorBlockEntity> {

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /** Reach of the blades from the shaft, in blocks, per size. */
    private static final float[] RADIUS = {20.6F, 6.3F, 3.5F};

    /** Radius of the hub, per size. */
    private static final float[] HUB = {3.0F, 1.3F, 0.9F};

    /** Width of the blade where it meets the hub. */
    private static final float[] ROOT_W = {3.6F, 1.6F, 1.1F};
    /** Width at the tip. Less than the root, so the blade tapers. */
    private static final float[] TIP_W = {2.4F, 1.1F, 0.8F};

    /**
     * Thickness of each blade, per size; the hub's height along the shaft is 2.6 times this.
     */
    private static final float[] THICK = {0.45F, 0.24F, 0.18F};

    /** Rotation rate in degrees per tick, per size. */
    private static final float[] SPEED = {1.4F, 7.0F, 10.0F};

    /** How much of the far end is the tip colour rather than the blade. */
    private static final float[] TIP_BAND = {1.8F, 0.7F, 0.5F};

    /** How many blades each disc has, per size. */
    private static final int[] BLADES = {6, 5, 5};

    /** The lean of each blade about its own length, in radians. */
    private static final float PITCH = 0.26F;

    /**
     * Colours are 0xRRGGBB with no alpha; vertex() always writes alpha 255.
     */
    private static final int BLADE = 0xB2B6BC;
    private static final int BLADE_ROOT = 0x8A8E95;
    private static final int TIP = 0xD6AC2A;
    private static final int HUB_SIDE = 0x3A3D44;
    private static final int HUB_TOP = 0x5C6068;

    /**
     * One scratch quaternion reused for every rotation; mulPose copies it straight in, so reusing
     * it is fine on the single render thread.
     */
    private final Quaternionf q = new Quaternionf();

    public HubRotorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Drawn even when the block itself is off screen, since the blades reach far past it. */
    @Override
    public boolean shouldRenderOffScreen(HubRotorBlockEntity be) { return true; }

    /**
     * In blocks, well past the default, so a 20-block disc stays visible from afar.
     */
    public int getViewDistance() { return 192; }

    @Override
    public AABB getRenderBoundingBox(HubRotorBlockEntity be) {
        BlockState st = be.getBlockState();
        BlockPos p = be.getBlockPos();
        // A stale block entity whose block has changed would have no SIZE or AXIS to read.
        if (!(st.getBlock() instanceof HubRotorBlock)) return new AABB(p);
        // The disc spans its radius in the two directions across the shaft, and the
        // shaft in the third. Frustum-culling by a bare block would make a dock-sized
        // rotor vanish whenever the pivot is off-screen.
        float r = RADIUS[st.getValue(HubRotorBlock.SIZE)] + 1;
        Direction.Axis axis = st.getValue(HubRotorBlock.AXIS);
        // Along the shaft the disc is only a few blades thick, so 2 blocks each way is enough. For
        // size 0 on axis Y the box reaches 21.6 blocks out in X and Z and 2 in Y.
        double rx = axis == Direction.Axis.X ? 2 : r;
        double ry = axis == Direction.Axis.Y ? 2 : r;
        double rz = axis == Direction.Axis.Z ? 2 : r;
        return new AABB(p).inflate(rx, ry, rz);
    }

    @Override
    public void render(HubRotorBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState st = be.getBlockState();
        Level level = be.getLevel();
        // Same stale-block guard as the bounding box, plus no level means no game time to turn by.
        if (level == null || !(st.getBlock() instanceof HubRotorBlock)) return;

        int size = st.getValue(HubRotorBlock.SIZE);
        Direction.Axis axis = st.getValue(HubRotorBlock.AXIS);

        // Every disc starts from a different angle, or a row of them turns as one rank.
        // The position is scrambled by a multiply so neighbouring discs differ.
        float phase = (float) java.lang.Math.floorMod(be.getBlockPos().asLong() * 2654435761L, 360L);
        // In low-performance mode the disc stands still at its phase. Otherwise game time is
        // wrapped at 36000 ticks so the float angle keeps its precision; 36000 × any SPEED value
        // is a whole number of turns, so the wrap causes no jump.
        float angle = LowPerf.on() ? phase
                : (level.getGameTime() % 36000L + partial) * SPEED[size] + phase;

        pose.pushPose();
        // Turn about the block's centre, not its corner.
        pose.translate(0.5F, 0.5F, 0.5F);
        // The model is built spinning about Y; these turns lay the shaft along Z or X instead.
        if (axis == Direction.Axis.Z) {
            pose.mulPose(q.rotationX((float) (java.lang.Math.PI / 2)));
        } else if (axis == Direction.Axis.X) {
            pose.mulPose(q.rotationZ((float) (java.lang.Math.PI / 2)));
        }
        pose.mulPose(q.rotationY(angle * (float) (java.lang.Math.PI / 180)));

        // No-cull so blades stay visible from behind. Every vertex samples the texture's centre,
        // so colour comes only from vertex colours.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));

        float hub = HUB[size];
        float t = THICK[size];
        // The hub is an 8-sided prism.
        hub(vc, pose.last(), hub, t * 2.6F, light);

        int n = BLADES[size];
        for (int k = 0; k < n; k++) {
            pose.pushPose();
            // Spread the n blades evenly around the shaft, then lean each about its own length.
            pose.mulPose(q.rotationY((float) (java.lang.Math.PI * 2) * k / n));
            pose.mulPose(q.rotationX(PITCH));

            float r = RADIUS[size];
            float w0 = ROOT_W[size];
            float w1 = TIP_W[size];
            // The blade is built from two trapeziums: the body, shaded from root to
            // blade colour, and a tip band in its own colour, with the width carried
            // on continuously across the join.
            float band = r - TIP_BAND[size];
            // Width at the band's start, found by linear interpolation from root to tip, so the
            // two slabs meet edge to edge. For size 1: root at 1.04, band at 5.6, giving 1.6 − 0.5
            // × 4.56/5.26 ≈ 1.17.
            float wb = w0 + (w1 - w0) * ((band - hub * 0.8F) / (r - hub * 0.8F));
            // The root starts inside the hub at 0.8 of its radius, so no gap shows where the blade
            // joins it.
            slab(vc, pose.last(), hub * 0.8F, band, w0, wb, t, BLADE_ROOT, BLADE, light);
            slab(vc, pose.last(), band, r, wb, w1, t, TIP, TIP, light);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * A blade section, as a tapered slab: from x0 to x1 along the blade, with its width
     * going from w0 to w1 and thickness t. {@code rootRgb} is the colour at the near end and
     * {@code tipRgb} the far one.
     */
    private static void slab(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float x1, float w0, float w1, float t,
                             int rootRgb, int tipRgb, int light) {
        // Half-extents: the slab is centred on the blade's length in both y and z.
        float h = t * 0.5F;
        float h0 = w0 * 0.5F, h1 = w1 * 0.5F;

        // Top and bottom, where the taper actually shows.
        quad(vc, p, x0, h, -h0, x0, h, h0, x1, h, h1, x1, h, -h1, 0, 1, 0, rootRgb, tipRgb, 1.0F, light);
        // The underside is dimmed to 0.7 and the sides to 0.85 as fixed shading, on top of the
        // light level.
        quad(vc, p, x0, -h, h0, x0, -h, -h0, x1, -h, -h1, x1, -h, h1, 0, -1, 0, rootRgb, tipRgb, 0.7F, light);

        // The two long edges.
        quad(vc, p, x0, h, h0, x0, -h, h0, x1, -h, h1, x1, h, h1, 0, 0, 1, rootRgb, tipRgb, 0.85F, light);
        quad(vc, p, x0, -h, -h0, x0, h, -h0, x1, h, -h1, x1, -h, -h1, 0, 0, -1, rootRgb, tipRgb, 0.85F, light);

        // The tip and the root ends.
        quad(vc, p, x1, h, -h1, x1, h, h1, x1, -h, h1, x1, -h, -h1, 1, 0, 0, tipRgb, tipRgb, 0.9F, light);
        // The vertex order is reversed so each face winds outward to match its normal.
        quad(vc, p, x0, -h, -h0, x0, -h, h0, x0, h, h0, x0, h, -h0, -1, 0, 0, rootRgb, rootRgb, 0.9F, light);
    }

    /** The hub, as an 8-sided prism standing along the shaft. */
    private static void hub(VertexConsumer vc, PoseStack.Pose p, float r, float h, int light) {
        // The prism is centred on the disc's plane, h tall.
        float y0 = -h * 0.5F, y1 = h * 0.5F;
        for (int i = 0; i < 8; i++) {
            float a0 = (float) (java.lang.Math.PI * 2) * i / 8;
            float a1 = (float) (java.lang.Math.PI * 2) * (i + 1) / 8;
            float c0 = Mth.cos(a0) * r, s0 = Mth.sin(a0) * r;
            float c1 = Mth.cos(a1) * r, s1 = Mth.sin(a1) * r;
            // Each side's normal points through the middle of its edge, so every face is flat-lit.
            float nx = Mth.cos((a0 + a1) * 0.5F), nz = Mth.sin((a0 + a1) * 0.5F);

            quad(vc, p, c0, y1, s0, c1, y1, s1, c1, y0, s1, c0, y0, s0, nx, 0, nz, HUB_SIDE, HUB_SIDE, 1.0F, light);
            // Top and bottom caps, each as a wedge from the centre.
            quad(vc, p, 0, y1, 0, c1, y1, s1, c0, y1, s0, 0, y1, 0, 0, 1, 0, HUB_TOP, HUB_TOP, 1.0F, light);
            quad(vc, p, 0, y0, 0, c0, y0, s0, c1, y0, s1, 0, y0, 0, 0, -1, 0, HUB_SIDE, HUB_SIDE, 0.7F, light);
        }
    }

    /** One quad, four vertices in order around it; the first two take rootRgb, the last two tipRgb. */
    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz, int rootRgb, int tipRgb, float shade, int light) {
        vertex(vc, p, x0, y0, z0, rootRgb, shade, nx, ny, nz, light);
        vertex(vc, p, x1, y1, z1, rootRgb, shade, nx, ny, nz, light);
        vertex(vc, p, x2, y2, z2, tipRgb, shade, nx, ny, nz, light);
        vertex(vc, p, x3, y3, z3, tipRgb, shade, nx, ny, nz, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p,
                               float x, float y, float z, int rgb, float shade,
                               float nx, float ny, float nz, int light) {
        // Shade is at most 1 here, but the clamp keeps channels within a byte if it ever goes
        // higher.
        int r = java.lang.Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
        int g = java.lang.Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
        int b = java.lang.Math.min(255, (int) ((rgb & 0xFF) * shade));
        vc.addVertex(p, x, y, z).setColor(r, g, b, 255)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
