package com.melmelix.ironman.lab.gantry.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Shared look of the gantry's boxes: the material atlas, each material's tint in a palette, which
 * materials glow, and how near a gantry is to the camera.
 */
public final class GantryDraw {
    private GantryDraw() {}

    /** The gantry's material atlas: one cell per material, eight to a row. */
    public static final ResourceLocation ATLAS = MelmeLixMod.id("textures/entity/gantry/atlas.png");

    /** Within this many blocks the details and glow are drawn. */
    private static final double NEAR = 32.0;
    /** Past this many blocks only the coarse mesh is drawn. */
    private static final double FAR = 64.0;

    /**
     * The vertex tint of {@code mat} in the palette {@code colour}: paint takes the palette colour
     * (its shade darker); every other material shows its own cell.
     */
    public static float[] tint(int mat, int colour) {
        float k = switch (mat) {
            case GantryModel.PAINT -> 1f;
            case GantryModel.PAINT_SHADE -> 0.72f;
            default -> -1f;
        };
        if (k < 0f) return new float[] {1f, 1f, 1f, 1f};
        return new float[] {(colour >> 16 & 255) / 255f * k, (colour >> 8 & 255) / 255f * k, (colour & 255) / 255f * k, 1f};
    }

    /** Whether boxes of {@code mat} glow: the lamps and the screen. */
    public static boolean glows(int mat) {
        return mat == GantryModel.LAMP || mat == GantryModel.SCREEN;
    }

    /** Whether the camera is close enough for details and glow. */
    public static boolean near(BlockPos pos) {
        return distSq(pos) < NEAR * NEAR;
    }

    /** Whether the camera is far enough for the coarse mesh. */
    public static boolean far(BlockPos pos) {
        return distSq(pos) > FAR * FAR;
    }

    private static double distSq(BlockPos pos) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return cam.distanceToSqr(Vec3.atCenterOf(pos));
    }

    /** The buffer the glowing boxes go to. */
    public static VertexConsumer glowBuffer(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderType.eyes(ATLAS));
    }

    /**
     * Draws loose boxes in the gantry look: each row is a material, then x0 y0 z0 x1 y1 z1.
     * Glowing materials also get their glow pass.
     */
    public static void drawBoxes(float[][] boxes, int colour, PoseStack.Pose pose, MultiBufferSource buffers, int light) {
        GantryMesh mesh = new GantryMesh(), glow = new GantryMesh();
        for (float[] b : boxes) {
            int mat = (int) b[0];
            boolean lit = glows(mat);
            mesh.box(pose.pose(), pose.normal(), mat, false, b[1], b[2], b[3], b[4], b[5], b[6], tint(mat, colour), lit);
            if (lit) glow.box(pose.pose(), pose.normal(), mat, false, b[1], b[2], b[3], b[4], b[5], b[6], tint(mat, colour), true);
        }
        // The boxes are already baked through the pose.
        org.joml.Matrix4f id = new org.joml.Matrix4f();
        org.joml.Matrix3f idn = new org.joml.Matrix3f();
        mesh.emit(buffers.getBuffer(RenderType.entitySolid(ATLAS)), id, idn, light, 1f, 0f);
        if (!glow.isEmpty()) glow.emit(glowBuffer(buffers), id, idn, 0xF000F0, 1f, 0f);
    }
}
