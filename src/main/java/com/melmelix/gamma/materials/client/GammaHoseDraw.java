/*
 * Draws one tank's tubing on the client, in coordinates relative to the tank's block position.
 * draw picks a start point on the drum face and an end point, either the Accelerator feed port
 * from GammaFeed or a spot on the ground. It then samples the curve from at() into a point array
 * and renders each span, the two couplers and any charge pulses as cylinders. cylinder emits quads
 * through addVertex. Every member is static and the only shared state is the constant texture
 * locations and sizes.
 */
package com.melmelix.gamma.materials.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gamma.chamber.GammaFeed;
import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.gamma.materials.GammaTankBlockEntity;
import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws one tank's tubing as a sagging cubic Bezier: it leaves the drum along
 * FACING and ends in the Accelerator's feed port along the port's normal, or,
 * when untethered, in a short slack loop on the ground in front of the tank.
 * Steel couplers are drawn at both ends. While
 * {@link GammaTankBlockEntity#chargeSince()} is set, light pulses travel along
 * the tube.
 */
final class GammaHoseDraw {

    /**
     * Holds no state and is never instantiated; all work is done by the static draw.
     */
    private GammaHoseDraw() {}

    private static final ResourceLocation TUBE =
        MelmeLixMod.id("textures/block/accelerator/tube.png");
    private static final ResourceLocation STEEL =
        MelmeLixMod.id("textures/block/accelerator/steel.png");
    private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

    /** Live-tube radius. */
    private static final float R = 0.085F;
    /** Radius of the couplers at both ends. */
    private static final float COUPLER_R = 0.13F;
    /**
     * Tube spans used when tethered; an untethered slack loop uses only 10.
     */
    private static final int SEGMENTS = 24;

    /**
     * Returns without drawing anything when the hose points at an Accelerator that is missing or
     * does not look formed. partial only moves the charge pulses between ticks.
     */
    static void draw(final GammaTankBlockEntity be, final BlockState state, final Level level,
                     final float partial, final PoseStack pose, final MultiBufferSource buffers) {
        final BlockPos pos = be.getBlockPos();
        final Direction facing = state.getValue(GammaTankBlock.FACING);
        // Start on the drum's FACING side, leaving along FACING.
        final Vector3f outDir =
            new Vector3f(facing.getStepX(), 0.0F, facing.getStepZ());
        // Sits 0.44 from the block centre toward FACING at height 0.55; facing east (stepX 1)
        // gives (0.94, 0.55, 0.5).
        final Vector3f start = new Vector3f(0.5F + (float) facing.getStepX() * 0.44F,
            0.55F, 0.5F + (float) facing.getStepZ() * 0.44F);
        final Vector3f end;
        final Vector3f endNormal;
        if (be.hose() != null) {
            // Plug into the Accelerator's feed port; draw nothing until it looks formed.
            AcceleratorBlockEntity acc = AcceleratorBlockEntity.of(level, be.hose());
            if (acc == null || !acc.isFormedLook())
                return;
            final Vec3 port = GammaFeed.port(acc);
            final Vec3 normal = GammaFeed.portNormal(acc);
            // Subtracting the tank position puts the world-space port in the same block-relative
            // frame as start.
            end = new Vector3f((float) (port.x - pos.getX()), (float) (port.y - pos.getY()),
                (float) (port.z - pos.getZ()));
            endNormal = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z);
        } else {
            // Untethered: a short slack loop ending on the ground in front of the tank.
            end = new Vector3f(0.5F + (float) facing.getStepX() * 1.6F, -0.02F,
                0.5F + (float) facing.getStepZ() * 1.6F);
            endNormal = new Vector3f(0.0F, 1.0F, 0.0F);
        }
        // Sag is 20% of the straight-line span, never below 0.15: a span of 5 sags 1.0, and a span
        // of 0.5 sags the minimum 0.15.
        final float sag = Math.max(0.15F, 0.2F * new Vector3f(end).sub(start).length());
        final PoseStack.Pose p = pose.last();

        final int segs = be.hose() != null ? SEGMENTS : 10;
        final Vector3f[] pts = new Vector3f[segs + 1];
        // k runs from 0 to 1 inclusive, so pts[0] is start and pts[segs] is end. The soft floor in
        // at() only moves points below min(start.y, end.y) - 0.45, so it never shifts these
        // endpoints.
        for (int i = 0; i <= segs; i++)
            pts[i] = at(start, outDir, end, endNormal, sag, (float) i / segs);

        final VertexConsumer tube = buffers.getBuffer(RenderType.entityCutoutNoCull(TUBE));
        for (int i = 0; i < segs; i++) {
            // Each span is lit from its own midpoint, so a tube crossing shadow darkens piece by
            // piece.
            final Vector3f mid = new Vector3f(pts[i]).add(pts[i + 1]).mul(0.5F);
            cylinder(tube, p, pts[i], pts[i + 1], R, 8, 0x9AA39F,
                GammaHoseDraw.light(level, pos, mid), false);
        }
        // Steel couplers at both ends.
        final VertexConsumer steel = buffers.getBuffer(RenderType.entityCutoutNoCull(STEEL));
        // The start coupler runs from 0.04 inside the drum face to 0.2 out along FACING and is
        // capped at both ends.
        cylinder(steel, p,
            new Vector3f(start).sub(new Vector3f(outDir).mul(0.04F)),
            new Vector3f(start).add(new Vector3f(outDir).mul(0.2F)),
            COUPLER_R, 10, 0xD2D7DE, GammaHoseDraw.light(level, pos, start), true);
        // Normalized so the end coupler is 0.24 long whatever the magnitude of the port normal.
        final Vector3f endDir = new Vector3f(endNormal).normalize();
        cylinder(steel, p,
            new Vector3f(end).sub(new Vector3f(endDir).mul(0.02F)),
            new Vector3f(end).add(new Vector3f(endDir).mul(0.22F)),
            COUPLER_R, 10, 0xD2D7DE, GammaHoseDraw.light(level, pos, end), true);

        // Charged: four full-bright pulses sweeping along the tube from the port toward the drum.
        final long since = be.chargeSince();
        if (since >= 0L) {
            // Ticks since charging began, plus the partial tick so the pulses glide smoothly
            // between ticks.
            final float t = (float) (level.getGameTime() - since) + partial;
            final VertexConsumer glow = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            for (int k = 0; k < 4; k++) {
                // Each pulse moves 0.03 of the tube per tick, so one sweep takes about 33 ticks,
                // and the k * 0.25 term spaces the four pulses a quarter apart. Subtracting from 1
                // runs them from the port end toward the drum. For example, t = 10 and k = 0 give
                // 0.3, so u = 0.7.
                final float u = 1.0F - (t * 0.03F + (float) k * 0.25F) % 1.0F;
                // When u is exactly 1, u * segs equals segs, so the clamp keeps i + 1 inside pts.
                final int i = Mth.clamp((int) (u * segs), 0, segs - 1);
                final Vector3f c0 = new Vector3f(pts[i]).lerp(pts[i + 1], 0.2F);
                final Vector3f c1 = new Vector3f(pts[i]).lerp(pts[i + 1], 0.8F);
                // The pulse covers the middle 60% of one span. Its 0.097 radius sits just outside
                // the 0.085 tube, and light 0xF000F0 is packed full brightness.
                cylinder(glow, p, c0, c1, 0.097F, 8, 0x7CFF3A, 0xF000F0, false);
            }
        }
    }

    /**
     * Evaluates a cubic Bezier at k. Each control point is pushed out from its anchor along that
     * anchor's direction and then dropped by sag, so the tube leaves and enters along those
     * directions and hangs between them.
     */
    private static Vector3f at(final Vector3f start, final Vector3f startDir, final Vector3f end,
                               final Vector3f endDir, final float sag, final float k) {
        final float dist = new Vector3f(end).sub(start).length();
        // Handle length is 35% of the span, kept within 0.4..4: a span of 5 gives 1.75, and a span
        // of 20 is capped at 4.
        final float reach = Mth.clamp(0.35F * dist, 0.4F, 4.0F);
        final Vector3f ctrl1 =
            new Vector3f(start).add(new Vector3f(startDir).mul(reach)).add(0.0F, -sag, 0.0F);
        final Vector3f ctrl2 =
            new Vector3f(end).add(new Vector3f(endDir).mul(reach)).add(0.0F, -sag, 0.0F);
        // These Bernstein weights sum to 1; k = 0 yields start and k = 1 yields end. Scaling ctrl1
        // and ctrl2 in place is harmless because they are local.
        final float inv = 1.0F - k;
        final float w0 = inv * inv * inv;
        final float w1 = 3.0F * inv * inv * k;
        final float w2 = 3.0F * inv * k * k;
        final float w3 = k * k * k;
        final Vector3f out = new Vector3f(start).mul(w0).add(ctrl1.mul(w1)).add(ctrl2.mul(w2))
            .add(new Vector3f(end).mul(w3));
        // Soft floor 0.45 below the lower anchor: points under it ease to at most 0.1 further down.
        final float floor = Math.min(start.y, end.y) - 0.45F;
        // The correction is continuous at the floor and approaches floor - 0.1 as points sink
        // further. With floor 0.1 and out.y -0.15, the exponent is -1, e^-1 is about 0.37, and the
        // result is 0.1 - 0.063 = 0.037.
        if (out.y < floor)
            out.y = floor - 0.1F * (1.0F - (float) Math.exp((out.y - floor) * 4.0F));
        return out;
    }

    /** Packed light at a point given relative to the block position, sampled slightly above it. */
    private static int light(final Level level, final BlockPos pos, final Vector3f c) {
        // BlockPos.containing floors the world coordinates. The +0.1 lifts a ground-level end such
        // as y = -0.02 into the tank's own layer instead of the block beneath.
        return LevelRenderer.getLightColor(level,
            BlockPos.containing(pos.getX() + c.x, pos.getY() + c.y + 0.1D, pos.getZ() + c.z));
    }

    /**
     * Tinted cylinder {@code from} → {@code to}, with U wrapping twice around it,
     * optionally capped at both ends.
     */
    private static void cylinder(final VertexConsumer vc, final PoseStack.Pose pose,
                                 final Vector3f from, final Vector3f to, final float radius,
                                 final int segments, final int rgb, final int light,
                                 final boolean caps) {
        // len is also used as the V coordinate, so the texture repeats once per block of length.
        final Vector3f axis = new Vector3f(to).sub(from);
        final float len = axis.length();
        // Zero-length spans are skipped, so the division below cannot divide by zero.
        if (len < 1.0e-5F)
            return;
        axis.div(len);
        // Crossing with world up gives a perpendicular unless the axis is nearly vertical (|y| ≥
        // 0.9). In that case X is used instead, keeping the cross product far from zero. v
        // completes an orthonormal frame around the axis.
        final Vector3f u = Math.abs(axis.y) < 0.9F
            ? new Vector3f(0.0F, 1.0F, 0.0F).cross(axis).normalize()
            : new Vector3f(1.0F, 0.0F, 0.0F).cross(axis).normalize();
        final Vector3f v = new Vector3f(axis).cross(u).normalize();
        // Splits 0xRRGGBB into 0..1 channels; the 0x9A in 0x9AA39F becomes 154/255, about 0.60.
        final float cr = (float) ((rgb >> 16) & 0xFF) / 255;
        final float cg = (float) ((rgb >> 8) & 0xFF) / 255;
        final float cb = (float) (rgb & 0xFF) / 255;
        for (int i = 0; i < segments; i++) {
            final float t0 = i * Mth.TWO_PI / segments;
            final float t1 = (i + 1) * Mth.TWO_PI / segments;
            final float c0 = Mth.cos(t0), s0 = Mth.sin(t0);
            final float c1 = Mth.cos(t1), s1 = Mth.sin(t1);
            final float n0x = u.x * c0 + v.x * s0, n0y = u.y * c0 + v.y * s0, n0z = u.z * c0 + v.z * s0;
            final float n1x = u.x * c1 + v.x * s1, n1y = u.y * c1 + v.y * s1, n1z = u.z * c1 + v.z * s1;
            // U spans 0..2 around the circumference, which wraps the texture twice.
            final float u0 = (float) i / segments * 2, u1 = (float) (i + 1) / segments * 2;
            // Each side quad runs from-n0, to-n0, to-n1, from-n1. Its radial normals make lighting
            // shade smoothly around the tube.
            addVertex(vc, pose, from.x + n0x * radius, from.y + n0y * radius, from.z + n0z * radius,
                u0, 0, cr, cg, cb, light, n0x, n0y, n0z);
            addVertex(vc, pose, to.x + n0x * radius, to.y + n0y * radius, to.z + n0z * radius,
                u0, len, cr, cg, cb, light, n0x, n0y, n0z);
            addVertex(vc, pose, to.x + n1x * radius, to.y + n1y * radius, to.z + n1z * radius,
                u1, len, cr, cg, cb, light, n1x, n1y, n1z);
            addVertex(vc, pose, from.x + n1x * radius, from.y + n1y * radius, from.z + n1z * radius,
                u1, 0, cr, cg, cb, light, n1x, n1y, n1z);
            // Each cap is a quad whose centre vertex is repeated, which draws one triangle of the
            // disc fan per side segment. The vertex order is reversed between the two ends, and
            // the normals face -axis and +axis. Cap UVs are centred at 0.5 and offset by the
            // radius.
            if (caps) {
                // Flat discs at both ends, fanned from the center.
                final float k = 0.5F;
                addVertex(vc, pose, from.x, from.y, from.z, k, k, cr, cg, cb, light, -axis.x, -axis.y, -axis.z);
                addVertex(vc, pose, from.x + n0x * radius, from.y + n0y * radius, from.z + n0z * radius,
                    k + c0 * radius, k + s0 * radius, cr, cg, cb, light, -axis.x, -axis.y, -axis.z);
                addVertex(vc, pose, from.x + n1x * radius, from.y + n1y * radius, from.z + n1z * radius,
                    k + c1 * radius, k + s1 * radius, cr, cg, cb, light, -axis.x, -axis.y, -axis.z);
                addVertex(vc, pose, from.x, from.y, from.z, k, k, cr, cg, cb, light, -axis.x, -axis.y, -axis.z);
                addVertex(vc, pose, to.x, to.y, to.z, k, k, cr, cg, cb, light, axis.x, axis.y, axis.z);
                addVertex(vc, pose, to.x + n1x * radius, to.y + n1y * radius, to.z + n1z * radius,
                    k + c1 * radius, k + s1 * radius, cr, cg, cb, light, axis.x, axis.y, axis.z);
                addVertex(vc, pose, to.x + n0x * radius, to.y + n0y * radius, to.z + n0z * radius,
                    k + c0 * radius, k + s0 * radius, cr, cg, cb, light, axis.x, axis.y, axis.z);
                addVertex(vc, pose, to.x, to.y, to.z, k, k, cr, cg, cb, light, axis.x, axis.y, axis.z);
            }
        }
    }

    private static void addVertex(final VertexConsumer vc, final PoseStack.Pose pose, final float x,
                                  final float y, final float z, final float us, final float vs,
                                  final float r, final float g, final float b, final int light,
                                  final float nx, final float ny, final float nz) {
        // Every vertex is fully opaque with no overlay, and its normal is transformed by the pose.
        vc.addVertex(pose.pose(), x, y, z).setColor(r, g, b, 1.0F).setUv(us, vs)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

}
