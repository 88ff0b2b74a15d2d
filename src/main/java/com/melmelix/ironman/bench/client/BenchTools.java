package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.Tool;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Shared drawing helpers for the bench tools. */
public final class BenchTools {

    private BenchTools() {}

    /** How far past the grip point each tool reaches its working end; 0 for tools without one. */
    public static float reach(Tool tool) {
        // These values are in block units, measured after the in-hand scale is not yet applied.
        return switch (tool) {
            case HAMMER -> 0.258F;
            case SOLDER_IRON -> 0.234F;
            case WELD_TORCH -> 0.211F;
            case DRIVER -> 0.234F;
            case PLIERS -> 0.140F;
            case SPOOL -> 0.078F;
            case SPRAY -> 0.160F;
            default -> 0F;
        };
    }

    /** Draws a tool model, swinging the hammer or spinning the driver by swing01. */
    public static void draw(Tool tool, PoseStack pose, MultiBufferSource buffers, int light, float swing01) {
        var p = BenchModels.tool(tool);
        // A tool with no cubes, for example HAND, draws nothing and leaves the pose untouched.
        if (p.cubes().length == 0) return;
        pose.pushPose();
        try {
            if (tool == Tool.HAMMER) // swing forward about the grip
                pose.mulPose(Axis.XP.rotationDegrees((1F - swing01) * 62F));
            else if (tool == Tool.DRIVER) // the bit spins
                pose.mulPose(Axis.YP.rotationDegrees(-swing01 * 360F));
            var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(BenchModels.atlas(0)));
            // Only part selection 0 is drawn here, so any emissive part does not show.
            BenchGeo.piece(vc, pose.last(), p, 0, new float[] { 1, 1, 1, 1 }, light, false);
        } finally {
            pose.popPose();
        }
    }

    /** Emits one part selection of a tool model into the given vertex stream. */
    static void emit(VertexConsumer vc, PoseStack.Pose pose,
                     Tool tool, int which, int light) {
        BenchGeo.piece(vc, pose, BenchModels.tool(tool), which,
                new float[] { 1, 1, 1, 1 }, light, which == 1);
    }

    /** Rotation that carries local -Y onto (dx,dy,dz), with local +Z as close as possible
     *  to the hint (fx,fy,fz). */
    public static Quaternionf aim(float dx, float dy, float dz, float fx, float fy, float fz) {
        // project the hint onto the plane normal to the direction (Gram-Schmidt)
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction has no aim, so the identity is returned.
        if (l < 1e-5F) return new Quaternionf();
        float yx = -dx / l, yy = -dy / l, yz = -dz / l; // Y column = reverse direction
        float d = fx * yx + fy * yy + fz * yz;
        float zx = fx - d * yx, zy = fy - d * yy, zz = fz - d * yz;
        float zl = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        // If the hint is nearly parallel to the direction, its projection collapses. World +X is
        // then used, which can only fail for a direction along X, and that cannot happen in this
        // branch unless the hint was also along X.
        if (zl < 1e-4F) { // hint parallel to the direction: fall back to +X
            zx = 1; zy = 0; zz = 0;
            d = zx * yx + zy * yy + zz * yz;
            zx -= d * yx; zy -= d * yy; zz -= d * yz;
            zl = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        }
        zx /= zl; zy /= zl; zz /= zl;
        // X = Y × Z makes a right-handed orthonormal basis, which setFromNormalized requires.
        float xx = yy * zz - yz * zy, xy = yz * zx - yx * zz, xz = yx * zy - yy * zx;
        return new Quaternionf().setFromNormalized(new Matrix3f(
                xx, xy, xz,   // column 0 (local +X)
                yx, yy, yz,   // column 1 (local +Y)
                zx, zy, zz)); // column 2 (local +Z)
    }
}
