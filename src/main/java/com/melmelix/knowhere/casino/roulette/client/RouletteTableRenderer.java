/*
 * Draws a roulette table as a single entity model from vertex colours and two textures, animated
 * from the client's copy of the roulette state. render builds the whole model in the entity's
 * rotated local frame: case and felt, wheel bowl, turret, frets, ball and chips go into one buffer
 * bound to WHITE, then the layout quad and the textured rotor disc follow in their own buffers.
 * Every shape comes down to quad or quadUv, which feed vertex, so all geometry shares one vertex
 * format and one lighting value. The rotor angle from RouletteClient feeds the turret, the frets,
 * the ball and the rotor disc, which keeps them turning together. Ball position, bet stacks, seat
 * bankrolls and the winning marker all come from the same StateMsg, and each is skipped when the
 * state it needs is absent.
 */
package com.melmelix.knowhere.casino.roulette.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.roulette.Roulette;
import com.melmelix.knowhere.casino.roulette.RouletteBoard;
import com.melmelix.knowhere.casino.roulette.RouletteNetwork;
import com.melmelix.knowhere.casino.roulette.RouletteTableEntity;
import com.melmelix.knowhere.casino.table.ChipValues;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Roulette table: felt bed, side aprons, mahogany rail, the layout, the
 *  spinning wheel, the ball, and chip stacks — all built from the client's
 *  copy of the server state. */
public class RouletteTableRenderer extends EntityRenderer<RouletteTableEntity> {

    /**
     * Bound for every untextured part; quad samples it at a fixed UV, so those parts take their
     * colour from the vertex colours.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    /**
     * Mapped over the layout rectangle with u running along x and v along z.
     */
    private static final ResourceLocation LAYOUT =
            MelmeLixMod.id("textures/entity/roulette/layout.png");
    /**
     * Sampled in polar coordinates by rotor, centred at UV (0.5, 0.5).
     */
    private static final ResourceLocation WHEEL =
            MelmeLixMod.id("textures/entity/roulette/wheel.png");

    // Geometry in local coords (entity at local 0,0).
    static final float TX0 = -2.5f, TX1 = 2.5f, TZ0 = -1f, TZ1 = 1f, RAIL = 0.12f, RAIL_H = 0.07f;
    // Layout rectangle on the felt.
    static final float LX0 = -0.43f, LX1 = 2.33f, LZ0 = -0.86f, LZ1 = 0.86f;
    // Wheel centre relative to the table entity.
    static final float WX = (float) (CasinoSpots.ROULETTE_WHEEL[0] - CasinoSpots.ROULETTE_TABLE[0]),
            WZ = (float) (CasinoSpots.ROULETTE_WHEEL[2] - CasinoSpots.ROULETTE_TABLE[2]);

    /**
     * Radii are measured from the wheel centre (WX, WZ) and heights from the table origin. The
     * ball's radius is interpolated between BALL_POCKET_R (0.458) and BALL_TRACK_R (0.75), which
     * lies inside the sloped track between TRACK_IN (0.66) and TRACK_OUT (0.80).
     */
    private static final float BOWL_R = 0.90f, BOWL_H = 0.15f, TRACK_OUT = 0.80f,
            TRACK_IN = 0.66f, TRACK_Y_OUT = 0.145f, TRACK_Y_IN = 0.095f,
            ROTOR_R = 0.655f, CONE_R = 0.404f, POCKET_R = 0.512f, NUMBER_R = 0.604f,
            HUB_Y = 0.118f, CONE_Y = 0.074f, POCKET_Y = 0.058f, NUMBER_Y = 0.078f,
            RING_Y = 0.080f, RIM_Y = 0.084f, BALL_R = 0.022f, BALL_TRACK_R = 0.75f,
            BALL_POCKET_R = 0.458f, CHIP_R = 0.040f, CHIP_H = 0.011f;

    /**
     * Colours are packed 0xRRGGBB with no alpha; vertex always writes alpha 255.
     */
    private static final int FELT = 0x1C6B40, PAD = 0x2A1612, MAHOGANY = 0x5A2A18,
            MAHOGANY_L = 0x6E3620, GOLD = 0xE0B850, GOLD_D = 0x9A7230, TRACK = 0xA8764A,
            LIP = 0x3A1C10, WALL = 0x2A1A12, BALL = 0xF6F4EC, IVORY = 0xEDE6D0;

    /**
     * A radius of zero switches off the entity's ground shadow.
     */
    public RouletteTableRenderer(EntityRendererProvider.Context ctx) { super(ctx); shadowRadius = 0f; }

    @Override
    public boolean shouldRender(RouletteTableEntity e, Frustum frustum, double x, double y, double z) {
        // The entity decides its own render distance, and culling uses its culling box rather than
        // the default test.
        return e.shouldRenderAtSqrDistance(e.distanceToSqr(x, y, z))
                && frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(RouletteTableEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Low-performance mode halves the segment counts of the bowl and the rotor disc.
        final boolean low = LowPerf.on();
        long now = e.level().getGameTime();
        // May be null before any state has arrived; chips and ball both check for that and draw
        // nothing.
        RouletteNetwork.StateMsg st = RouletteClient.state();

        pose.pushPose();
        // Rotates by the negated yaw so that every local coordinate below, such as TX0..TX1 along
        // x, follows the entity's facing.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        PoseStack.Pose p = pose.last();

        // --- mahogany case + felt bed + pads (untextured) ---
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        // All WHITE geometry is written through vc before the layout and wheel buffers are
        // requested, and vc is not touched again after that.
        table(vc, p, light);
        // --- wheel: bowl, turret, frets and the ball ---
        bowl(vc, p, light, low ? 32 : 64);
        // One rotor angle per frame, in radians as passed to cos and sin, so the turret, frets,
        // ball and disc cannot drift apart.
        double rotor = RouletteClient.rotorAngle(now, partial);
        turret(vc, p, light, rotor);
        frets(vc, p, light, rotor);
        ball(vc, p, light, st, now, partial, rotor);

        // --- chips from the server state + layout (always visible) ---
        if (st != null) chips(vc, p, light, st);
        VertexConsumer lay = buffers.getBuffer(RenderType.entityCutoutNoCull(LAYOUT));
        // Sits at y 0.012, just above the felt at 0.008, and bet chips start at 0.013, so the
        // three layers never share a height.
        quadUv(lay, p, LX0, 0.012f, LZ0, LX0, 0.012f, LZ1, LX1, 0.012f, LZ1, LX1, 0.012f, LZ0,
                0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0xFFFFFF, light, 0, 1, 0);

        // --- wheel (textured disc; rotates with the rotor) ---
        VertexConsumer wheel = buffers.getBuffer(RenderType.entityCutoutNoCull(WHEEL));
        // With low set the disc uses 37 segments instead of 74.
        rotor(wheel, p, light, rotor, low ? 37 : 74);
        // The pose is popped before super.render so that anything the base renderer draws is not
        // rotated with the table.
        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    /**
     * Required by EntityRenderer; render chooses its own textures for each buffer and does not
     * call this.
     */
    @Override public ResourceLocation getTextureLocation(RouletteTableEntity e) { return WHITE; }

    /** The case: felt surface, padded rail, a gold lip around the felt, and
     *  aprons on all four sides. */
    private static void table(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Inner edge of the rail; with RAIL 0.12 the felt spans x -2.38..2.38 and z -0.88..0.88.
        float ix0 = TX0 + RAIL, ix1 = TX1 - RAIL,
              iz0 = TZ0 + RAIL, iz1 = TZ1 - RAIL;
        quad(vc, p, ix0, 0.008f, iz0, ix0, 0.008f, iz1, ix1, 0.008f, iz1, ix1, 0.008f, iz0, 0, 1, 0, FELT, FELT, light);
        // The two long rails run the full table length, and the two end rails (next lines) fill
        // only between them, so the corners are drawn once.
        box(vc, p, TX0, -0.02f, TZ0, TX1, RAIL_H, iz0, PAD, MAHOGANY, light);
        box(vc, p, TX0, -0.02f, iz1, TX1, RAIL_H, TZ1, PAD, MAHOGANY, light);
        box(vc, p, TX0, -0.02f, iz0, ix0, RAIL_H, iz1, PAD, MAHOGANY, light);
        box(vc, p, ix1, -0.02f, iz0, TX1, RAIL_H, iz1, PAD, MAHOGANY, light);

        // The strips lie 0.001 above the rail top (RAIL_H 0.07), which keeps them from z-fighting
        // with it; each is g = 0.018 wide, running from the felt's edge outward over the rail.
        float g = 0.018f, y = RAIL_H + 0.001f;
        quad(vc, p, ix0 - g, y, iz0 - g, ix0 - g, y, iz0, ix1 + g, y, iz0, ix1 + g, y, iz0 - g, 0, 1, 0, GOLD, GOLD, light);
        quad(vc, p, ix0 - g, y, iz1, ix0 - g, y, iz1 + g, ix1 + g, y, iz1 + g, ix1 + g, y, iz1, 0, 1, 0, GOLD, GOLD, light);
        quad(vc, p, ix0 - g, y, iz0, ix0 - g, y, iz1, ix0, y, iz1, ix0, y, iz0, 0, 1, 0, GOLD, GOLD, light);
        quad(vc, p, ix1, y, iz0, ix1, y, iz1, ix1 + g, y, iz1, ix1 + g, y, iz0, 0, 1, 0, GOLD, GOLD, light);

        // aprons hang from just under the rail down to the floor, set slightly
        // outside the case so they don't z-fight with the rail sides
        float a0 = -0.94f, a1 = -0.02f, o = 0.012f;
        // Each edge is listed in the order that matches its outward normal: -z, +z, -x, then +x.
        apron(vc, p, TX0 - o, TZ0 - o, TX1 + o, TZ0 - o, a0, a1, 0, 0, -1, light);
        apron(vc, p, TX1 + o, TZ1 + o, TX0 - o, TZ1 + o, a0, a1, 0, 0, 1, light);
        apron(vc, p, TX0 - o, TZ1 + o, TX0 - o, TZ0 - o, a0, a1, -1, 0, 0, light);
        apron(vc, p, TX1 + o, TZ0 - o, TX1 + o, TZ1 + o, a0, a1, 1, 0, 0, light);
    }

    /** Apron panel: light mahogany cap, gold dado, mahogany body and a dark
     *  plinth. */
    private static void apron(VertexConsumer vc, PoseStack.Pose p, float x0, float z0, float x1, float z1,
                              float y0, float y1, float nx, float ny, float nz, int light) {
        // With the table's a0 -0.94 and a1 -0.02 the bands are a cap from -0.02 to -0.07, gold to
        // -0.09, body to -0.82 and plinth to -0.94.
        float yg = y1 - 0.050f, yb = y0 + 0.120f;
        quad(vc, p, x0, y1, z0, x0, yg, z0, x1, yg, z1, x1, y1, z1, nx, ny, nz, MAHOGANY_L, MAHOGANY_L, light); // cap
        quad(vc, p, x0, yg, z0, x0, yg - 0.020f, z0, x1, yg - 0.020f, z1, x1, yg, z1, nx, ny, nz, GOLD, GOLD, light);
        quad(vc, p, x0, yg - 0.020f, z0, x0, yb, z0, x1, yb, z1, x1, yg - 0.020f, z1, nx, ny, nz, MAHOGANY, MAHOGANY, light);
        quad(vc, p, x0, yb, z0, x0, y0, z0, x1, y0, z1, x1, yb, z1, nx, ny, nz, PAD, PAD, light);
    }

    /**
     * Draws a top and four sides with no bottom face; top colours the top, side colours all four
     * sides.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1,
                            int top, int side, int light) {
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, top, top, light);
        quad(vc, p, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, 0, 0, -1, side, side, light);
        quad(vc, p, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, 0, 0, 1, side, side, light);
        quad(vc, p, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, -1, 0, 0, side, side, light);
        quad(vc, p, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, 1, 0, 0, side, side, light);
    }

    /** The wheel bowl: outer wall, top rim, gold edge, the sloped ball track
     *  with its inner lip, plus diamond deflectors on the track. */
    private static void bowl(VertexConsumer vc, PoseStack.Pose p, int light, int seg) {
        // Each segment stacks six rings, from the outside in: the vertical outer wall from BOWL_H
        // down to 0, the top rim inward by 0.08, a gold band to TRACK_OUT, the sloped track, the
        // lip dropping 0.035 below the track's inner edge, and a short gold wall from BOWL_H down
        // to the track's outer edge.
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Mid-segment direction, used as the outward normal for walls and negated for walls
            // facing the centre.
            float nx = Mth.cos((a0 + a1) * 0.5f), nz = Mth.sin((a0 + a1) * 0.5f);
            ring(vc, p, c0, s0, c1, s1, BOWL_R, BOWL_H, BOWL_R, 0f, nx, 0, nz, MAHOGANY, MAHOGANY, light);
            ring(vc, p, c0, s0, c1, s1, BOWL_R, BOWL_H, BOWL_R - 0.08f, BOWL_H, 0, 1, 0, MAHOGANY_L, MAHOGANY_L, light);
            ring(vc, p, c0, s0, c1, s1, BOWL_R - 0.08f, BOWL_H, TRACK_OUT, BOWL_H, 0, 1, 0, GOLD, GOLD, light);
            // Slopes from 0.145 at radius 0.80 down to 0.095 at 0.66, with the inner edge shaded
            // to 85%.
            ring(vc, p, c0, s0, c1, s1, TRACK_OUT, TRACK_Y_OUT, TRACK_IN, TRACK_Y_IN, 0, 1, 0, TRACK, darker(TRACK, 0.85f), light);
            ring(vc, p, c0, s0, c1, s1, TRACK_IN, TRACK_Y_IN, TRACK_IN, TRACK_Y_IN - 0.035f, -nx, 0, -nz, LIP, LIP, light);
            ring(vc, p, c0, s0, c1, s1, TRACK_OUT, BOWL_H, TRACK_OUT, TRACK_Y_OUT, -nx, 0, -nz, GOLD_D, GOLD_D, light);
        }
        // eight diamond deflectors on the ball track, alternating long and wide
        for (int k = 0; k < 8; k++) {
            // Deflectors sit half a step (22.5°) off the axes, one per 45°.
            float a = (k + 0.5f) * Mth.TWO_PI / 8, c = Mth.cos(a), s = Mth.sin(a);
            // trackY(0.72) is 0.095 + 0.05 × 0.06 / 0.14 ≈ 0.1164, and the 0.002 lift keeps the
            // base off the track surface.
            float r = 0.72f, y = trackY(r) + 0.002f, h = 0.016f;
            // Even k gives a long, narrow diamond (0.035 along the track, 0.012 across); odd k
            // gives a short, wide one (0.020 by 0.022).
            float along = k % 2 == 0 ? 0.035f : 0.020f, across = k % 2 == 0 ? 0.012f : 0.022f;
            // (tx, tz) is the tangent at angle a and (c, s) the radial direction; the diamond's
            // four points lie along them.
            float cx = WX + c * r, cz = WZ + s * r, tx = -s, tz = c;
            float[][] q = {{cx + tx * along, cz + tz * along}, {cx + c * across, cz + s * across},
                    {cx - tx * along, cz - tz * along}, {cx - c * across, cz - s * across}};
            // Each face repeats the apex vertex, so the quad draws as a triangle from one base
            // edge up to the point h above the centre.
            for (int j = 0; j < 4; j++)
                quad(vc, p, q[j][0], y, q[j][1], cx, y + h, cz, cx, y + h, cz, q[(j + 1) % 4][0], y, q[(j + 1) % 4][1],
                        0, 1, 0, GOLD, GOLD, light);
        }
    }

    /** Ball-track height at radius r, linear between the inner and outer
     *  track edges. */
    private static float trackY(float r) {
        // Linear in r: r = TRACK_IN gives TRACK_Y_IN (0.095), r = TRACK_OUT gives TRACK_Y_OUT
        // (0.145), and radii outside that range extrapolate.
        return TRACK_Y_IN + (TRACK_Y_OUT - TRACK_Y_IN) * (r - TRACK_IN) / (TRACK_OUT - TRACK_IN);
    }

    /** Quad between radii r0 and r1 across one segment around the wheel centre. */
    private static void ring(VertexConsumer vc, PoseStack.Pose p, float c0, float s0, float c1, float s1,
                             float r0, float y0, float r1, float y1,
                             float nx, float ny, float nz, int a, int b, int light) {
        // The two r0 corners take colour a and the two r1 corners colour b, so a gradient across
        // the ring runs from r0 to r1. When r0 is 0 the first two corners meet at the centre and
        // the quad draws as a triangle.
        quad(vc, p, WX + c0 * r0, y0, WZ + s0 * r0, WX + c1 * r0, y0, WZ + s1 * r0,
                WX + c1 * r1, y1, WZ + s1 * r1, WX + c0 * r1, y1, WZ + s0 * r1, nx, ny, nz, a, b, light);
    }

    /** The rotor: textured profile from the hub out to the rim, spun by `rot`. */
    private static void rotor(VertexConsumer vc, PoseStack.Pose p, int light, double rot, int seg) {
        // radius → height profile from hub (0) out to the rim
        float[][] prof = { {0, HUB_Y}, {CONE_R, CONE_Y}, {CONE_R, POCKET_Y}, {POCKET_R, POCKET_Y},
                {POCKET_R, NUMBER_Y}, {NUMBER_R, RING_Y}, {ROTOR_R, RIM_Y}, {ROTOR_R, 0.06f} };
        // Positions use the rotated angles a0 and a1, while UVs use the unrotated b0 and b1, so
        // the texture is fixed to the geometry and turns with it.
        for (int i = 0; i < seg; i++) {
            float b0 = i * Mth.TWO_PI / seg, b1 = (i + 1) * Mth.TWO_PI / seg;
            float a0 = (float) (b0 + rot), a1 = (float) (b1 + rot);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float u0 = Mth.cos(b0), v0 = Mth.sin(b0), u1 = Mth.cos(b1), v1 = Mth.sin(b1);
            // The eight profile points make seven bands; a band whose two radii match is a
            // vertical wall.
            for (int k = 0; k + 1 < prof.length; k++) {
                float r0 = prof[k][0], y0 = prof[k][1], r1 = prof[k + 1][0], y1 = prof[k + 1][1];
                boolean wall = Math.abs(r1 - r0) < 1e-4f;
                // Walls are darkened to 55% so the steps in the profile read against the flat
                // faces.
                float shade = wall ? 0.55f : 1f;
                int col = mul(0xFFFFFF, shade);
                // polar UVs into the wheel texture; the rim lands just inside its edge
                float t0 = (r0 / ROTOR_R) * 0.5f * 0.996f, t1 = (r1 / ROTOR_R) * 0.5f * 0.996f;
                // The wall at CONE_R is the cone's outer side and faces outward (+1); the wall at
                // POCKET_R faces back toward the hub (-1).
                float nx = wall ? Mth.cos((a0 + a1) * 0.5f) * (r0 == CONE_R ? 1 : -1) : 0, ny = wall ? 0 : 1,
                        nz = wall ? Mth.sin((a0 + a1) * 0.5f) * (r0 == CONE_R ? 1 : -1) : 0;
                // The last band, the rim skirt from RIM_Y down to 0.06, always faces outward
                // whatever its first radius is.
                if (k == prof.length - 2) { nx = Mth.cos((a0 + a1) * 0.5f); nz = Mth.sin((a0 + a1) * 0.5f); }
                quadUv(vc, p,
                        WX + c0 * r0, y0, WZ + s0 * r0, WX + c1 * r0, y0, WZ + s1 * r0,
                        WX + c1 * r1, y1, WZ + s1 * r1, WX + c0 * r1, y1, WZ + s0 * r1,
                        0.5f + u0 * t0, 0.5f + v0 * t0, 0.5f + u1 * t0, 0.5f + v1 * t0,
                        0.5f + u1 * t1, 0.5f + v1 * t1, 0.5f + u0 * t1, 0.5f + v0 * t1, col, light, nx, ny, nz);
            }
        }
    }

    /** The frets: one gold divider between each pair of pockets, turning with
     *  the rotor. */
    private static void frets(VertexConsumer vc, PoseStack.Pose p, int light, double rot) {
        // Each fret is placed half a pocket step past i × (2π / POCKETS) and rotated by the rotor
        // angle.
        for (int i = 0; i < Roulette.POCKETS; i++) {
            float a = (float) ((i + 0.5) * Mth.TWO_PI / Roulette.POCKETS + rot);
            float c = Mth.cos(a), s = Mth.sin(a), t = 0.004f;
            // t is half the fret's thickness; the two side faces are offset by ±t along the
            // tangent, making the fret 0.008 thick.
            float tx = -s * t, tz = c * t, y0 = POCKET_Y, y1 = RIM_Y;
            // Frets run radially from the cone edge (0.404) to the pocket edge (0.512) and stand
            // from POCKET_Y up to RIM_Y.
            float xa = WX + c * CONE_R, za = WZ + s * CONE_R, xb = WX + c * POCKET_R, zb = WZ + s * POCKET_R;
            // Side faces are gold at the top and GOLD_D at the bottom, because quad gives the
            // first two vertices, the upper ones, colour a.
            quad(vc, p, xa + tx, y1, za + tz, xb + tx, y1, zb + tz, xb + tx, y0, zb + tz, xa + tx, y0, za + tz, -s, 0, c, GOLD, GOLD_D, light);
            quad(vc, p, xa - tx, y1, za - tz, xb - tx, y1, zb - tz, xb - tx, y0, zb - tz, xa - tx, y0, za - tz, s, 0, -c, GOLD, GOLD_D, light);
            quad(vc, p, xa + tx, y1, za + tz, xa - tx, y1, za - tz, xb - tx, y1, zb - tz, xb + tx, y1, zb + tz, 0, 1, 0, GOLD, GOLD, light);
        }
    }

    /** The turret at the hub: post, cap, base ring, finial and four spokes,
     *  all turning with the rotor. */
    private static void turret(VertexConsumer vc, PoseStack.Pose p, int light, double rot) {
        // The post is a regular octagon with radius 0.034, standing from 0.108 up to 0.200.
        float r = 0.034f, y0 = 0.108f, y1 = 0.200f;
        for (int i = 0; i < 8; i++) {
            float a0 = (float) (i * Mth.TWO_PI / 8 + rot), a1 = (float) ((i + 1) * Mth.TWO_PI / 8 + rot);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            ring(vc, p, c0, s0, c1, s1, r, y1, r, y0, Mth.cos((a0 + a1) * 0.5f), 0, Mth.sin((a0 + a1) * 0.5f),
                    GOLD, GOLD_D, light);
            ring(vc, p, c0, s0, c1, s1, 0, y1, r, y1, 0, 1, 0, GOLD, GOLD, light);           // cap
            // The base ring slopes from the post at y0 + 0.016 out to 2.4 times its radius at y0.
            ring(vc, p, c0, s0, c1, s1, r, y0 + 0.016f, r * 2.4f, y0, 0, 1, 0, GOLD, GOLD_D, light); // ring
        }
        // The finial is a cube with half-size 0.020, centred 0.016 above the cap.
        cube(vc, p, WX, y1 + 0.016f, WZ, 0.020f, GOLD, light);
        for (int k = 0; k < 4; k++) {
            // Four spokes 90° apart, each offset by half a pocket step so that it lines up with a
            // fret's angle.
            float a = (float) (k * Mth.HALF_PI + rot + Mth.TWO_PI / Roulette.POCKETS * 0.5f);
            float c = Mth.cos(a), s = Mth.sin(a), w = 0.009f, y = 0.170f;
            // Each spoke runs from the post's surface out to radius 0.150 at height 0.170, with
            // half-width w 0.009 both across and up.
            float tx = -s * w, tz = c * w, len = 0.150f;
            float xa = WX + c * r, za = WZ + s * r, xb = WX + c * len, zb = WZ + s * len;
            // spoke: top face and two sides, with a knob at the tip
            quad(vc, p, xa + tx, y + w, za + tz, xa - tx, y + w, za - tz, xb - tx, y + w, zb - tz, xb + tx, y + w, zb + tz, 0, 1, 0, GOLD, GOLD, light);
            quad(vc, p, xa + tx, y + w, za + tz, xb + tx, y + w, zb + tz, xb + tx, y - w, zb + tz, xa + tx, y - w, za + tz, -s, 0, c, GOLD_D, GOLD_D, light);
            quad(vc, p, xb - tx, y + w, zb - tz, xa - tx, y + w, za - tz, xa - tx, y - w, za - tz, xb - tx, y - w, zb - tz, s, 0, -c, GOLD_D, GOLD_D, light);
            cube(vc, p, xb, y, zb, 0.016f, GOLD, light);
        }
    }

    /** The ball: angle relative to the rotor and radius/hop from the spin's
     *  seed, moving from the ball track down into the pockets. */
    private static void ball(VertexConsumer vc, PoseStack.Pose p, int light,
                             RouletteNetwork.StateMsg st, long now, float partial, double rotor) {
        // Nothing is drawn unless the state is present and has both a result and a spin start; a
        // negative value in either means there is no spin to show.
        if (st == null || st.result() < 0 || st.spinStart() < 0) return;
        // Elapsed game ticks since the spin began, plus the partial tick, so the motion is smooth
        // between ticks.
        double t = (now - st.spinStart()) + partial;
        double rel = Roulette.ballRelative(t, st.result(), st.seed());
        double[] rh = Roulette.ballRadiusHop(t, st.seed());
        // rh[0] blends the radius: 0 puts the ball at the pocket radius 0.458 and 1 on the track
        // radius 0.75.
        double r = BALL_POCKET_R + (BALL_TRACK_R - BALL_POCKET_R) * rh[0];
        // The same rh[0] raises the height: trackY(0.75) ≈ 0.1271, less POCKET_Y and 0.004, gives
        // ≈ 0.0651, so y runs from 0.084 at rh[0] = 0 to ≈ 0.149 at 1. rh[1] adds a hop of up to
        // 0.070 per unit.
        double y = RIM_Y + (trackY(BALL_TRACK_R) + BALL_R - POCKET_Y - BALL_R - 0.004)
                * rh[0] + rh[1] * 0.070;
        // rel is relative to the rotor, so a ball at rest in a pocket turns with the wheel.
        double a = rotor + rel;
        sphere(vc, p, (float) (WX + Math.cos(a) * r), (float) y,
                (float) (WZ + Math.sin(a) * r), BALL_R, BALL, light);
    }

    /** Every displayed chip: bet stacks on the layout, each seat's bankroll on
     *  the rail, plus the winning-number marker. */
    private static void chips(VertexConsumer vc, PoseStack.Pose p, int light, RouletteNetwork.StateMsg st) {
        List<Integer> bets = st.bets();
        int[] values = new int[6];
        // Any tier the server did not send (index past the end of st.values()) falls back to the
        // default for that tier.
        for (int i = 0; i < 6; i++)
            values[i] = i < st.values().size() ? st.values().get(i) : ChipValues.DEFAULTS[i];
        // group flat [seat, spot, chip, count] entries per (seat, spot):
        // [seat, spot, count per chip tier…]
        List<long[]> stacks = new ArrayList<>();
        // The bound i + 3 < size skips an incomplete trailing group of fewer than four entries.
        for (int i = 0; i + 3 < bets.size(); i += 4) {
            int seat = bets.get(i), spot = bets.get(i + 1), chip = bets.get(i + 2), count = bets.get(i + 3);
            // Tiers outside 0..5 would index past the six per-tier slots, so those entries are
            // skipped.
            if (chip < 0 || chip >= 6) continue;
            long[] s = null;
            // Linear search for an existing (seat, spot) stack. Repeated entries add up: bets
            // [2,17,0,3, 2,17,4,1] give one stack with 3 chips of tier 0 and 1 of tier 4.
            for (long[] x : stacks) if (x[0] == seat && x[1] == spot) { s = x; break; }
            if (s == null) { s = new long[8]; s[0] = seat; s[1] = spot; stacks.add(s); }
            s[2 + chip] += count;
        }
        // Tier indices from highest value to lowest; it is used for both the layout stacks and the
        // rail columns.
        int[] order = byValue(values);
        for (long[] s : stacks) {
            // The cell centre comes back as fractions of the layout rectangle, and the next lines
            // scale it to LX0..LX1 and LZ0..LZ1.
            double[] c = RouletteBoard.centre((int) s[1]);
            int seat = (int) s[0];
            // cell centre on the layout, nudged per seat so players' stacks
            // in one cell don't coincide
            float x = LX0 + (float) c[0] * (LX1 - LX0) + SEAT_DX[Math.floorMod(seat, 8)] * 0.045f;
            float z = LZ0 + (float) c[1] * (LZ1 - LZ0) + SEAT_DZ[Math.floorMod(seat, 8)] * 0.070f;
            float y = 0.013f;
            // highest value at the bottom, at most 12 chips per stack
            int drawn = 0;
            // The cap of 12 applies to the whole stack, not to each tier, so low-value tiers are
            // cut off first when a stack is tall.
            for (int k : order)
                for (long n = 0; n < s[2 + k] && drawn < 12; n++, drawn++) { chip(vc, p, x, y, z, k, light); y += CHIP_H; }
        }
        // each occupied seat's chips as up to three columns on the rail in front of it
        for (int i = 0; i < st.seats().size() && i < CasinoSpots.ROULETTE_SEATS.length; i++) {
            RouletteNetwork.SeatView v = st.seats().get(i);
            // Empty seats (kind 0) and seats with no chips show nothing on the rail.
            if (v.kind() == 0 || v.chips() <= 0) continue;
            float[] at = railSpot(i);
            int[] stack = ChipValues.stackOf(v.chips(), values);
            int col = 0;
            for (int k : order) {
                if (stack[k] <= 0) continue;
                // Columns 0, 1 and 2 sit at -0.088, 0 and +0.088 along the rail direction returned
                // by railSpot.
                float off = (col - 1f) * 0.088f;
                float x = at[0] + at[2] * off, z = at[1] + at[3] * off;
                // Starts just above the rail top (RAIL_H 0.07).
                float y = 0.071f;
                for (int n = 0; n < Math.min(10, stack[k]); n++) { chip(vc, p, x, y, z, k, light); y += CHIP_H; }
                // Only the three highest-value tiers the seat actually holds get columns, each
                // capped at 10 chips.
                if (++col >= 3) break;
            }
        }
        // marker on the winning number in phase 3
        if (st.phase() == 3 && st.result() >= 0) {
            // The marker stands at the winning number's cell centre, without the per-seat offset.
            double[] c = RouletteBoard.centre(st.result());
            float x = LX0 + (float) c[0] * (LX1 - LX0), z = LZ0 + (float) c[1] * (LZ1 - LZ0);
            // An ivory post 0.050 tall with a wider gold cap (radius 0.034) on top.
            cylinder(vc, p, x, 0.013f, z, 0.028f, 0.050f, IVORY, IVORY, 0.8f, light);
            cylinder(vc, p, x, 0.013f + 0.050f, z, 0.034f, 0.012f, GOLD, GOLD_D, 0.85f, light);
        }
    }

    /** Rail position and lateral direction for a seat's chips: seats beyond
     *  the long sides use their x on that rail, the rest the end rail. */
    private static float[] railSpot(int seat) {
        // The seat's position is turned into an offset from the table, in the same axes as TX and
        // TZ.
        double[] s = CasinoSpots.ROULETTE_SEATS[seat];
        float sx = (float) (s[0] - CasinoSpots.ROULETTE_TABLE[0]), sz = (float) (s[2] - CasinoSpots.ROULETTE_TABLE[2]);
        float mid = 0.06f;
        // Seats beyond the near long edge get z = -0.94, the middle of that rail (which spans
        // -1..-0.88), with columns spread along x.
        if (sz < TZ0) return new float[]{sx, TZ0 + mid, 1f, 0f};
        if (sz > TZ1) return new float[]{sx, TZ1 - mid, 1f, 0f};
        // Seats level with the felt use the +x end rail at x = 2.44, with columns spread along z.
        return new float[]{TX1 - mid, sz, 0f, 1f};
    }

    // Per-seat offset direction within a layout cell so different seats'
    // stacks in one cell don't coincide.
    private static final float[] SEAT_DX = {-1, 0, 1, -1, 0, 1, 1, 1};
    /**
     * Indexed by Math.floorMod(seat, 8), so seat numbers from 8 up reuse these offsets and a
     * negative seat still maps into range.
     */
    private static final float[] SEAT_DZ = {-1, -1, -1, 1, 1, 1, -0.4f, 0.4f};

    /**
     * Returns tier indices sorted by chip value, highest first. For values {1, 5, 25, 100, 500,
     * 1000} it gives {5, 4, 3, 2, 1, 0}.
     */
    private static int[] byValue(int[] values) {
        Integer[] o = {0, 1, 2, 3, 4, 5};
        // Arrays.sort on an object array is stable, so tiers of equal value keep their index
        // order.
        Arrays.sort(o, (a, b) -> Integer.compare(values[b], values[a]));
        int[] out = new int[o.length];
        for (int i = 0; i < o.length; i++) out[i] = o[i];
        return out;
    }

    /** A chip: striped edge, face-coloured top ring and a blended centre. */
    private static void chip(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, int k, int light) {
        // The masks drop any alpha byte, because mul, mix and vertex expect bare 0xRRGGBB.
        int face = ChipValues.FACE[k] & 0xFFFFFF, stripe = ChipValues.STRIPE[k] & 0xFFFFFF;
        int seg = 12;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Edge segments alternate stripe and face, six of each around 12 segments, and each is
            // darkened to 80% at its bottom edge.
            int edge = (i % 2 == 0) ? stripe : face;
            quad(vc, p, x + c0 * CHIP_R, y + CHIP_H, z + s0 * CHIP_R, x + c1 * CHIP_R, y + CHIP_H, z + s1 * CHIP_R,
                    x + c1 * CHIP_R, y, z + s1 * CHIP_R, x + c0 * CHIP_R, y, z + s0 * CHIP_R,
                    Mth.cos((a0 + a1) / 2), 0, Mth.sin((a0 + a1) / 2), edge, darker(edge, 0.8f), light);
            // top: face-coloured ring around a blended centre fan
            float ri = CHIP_R * 0.62f, yt = y + CHIP_H;
            // The face-coloured ring covers radii 0.62·CHIP_R to CHIP_R at the chip's top.
            quad(vc, p, x + c0 * ri, yt, z + s0 * ri, x + c0 * CHIP_R, yt, z + s0 * CHIP_R,
                    x + c1 * CHIP_R, yt, z + s1 * CHIP_R, x + c1 * ri, yt, z + s1 * ri,
                    0, 1, 0, face, face, light);
            // Each centre wedge repeats the centre vertex to close the fan as triangles.
            quad(vc, p, x, yt, z, x + c0 * ri, yt, z + s0 * ri, x + c1 * ri, yt, z + s1 * ri, x, yt, z, 0, 1, 0,
                    mix(face, stripe), mix(face, stripe), light);
        }
    }

    /**
     * Side and top only, with no bottom; k darkens the lower edge of the side, and the top is a
     * fan like the chip's.
     */
    private static void cylinder(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float r, float h,
                                 int top, int side, float k, int light) {
        int seg = 12;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            quad(vc, p, x + c0 * r, y + h, z + s0 * r, x + c1 * r, y + h, z + s1 * r,
                    x + c1 * r, y, z + s1 * r, x + c0 * r, y, z + s0 * r, Mth.cos((a0 + a1) / 2), 0, Mth.sin((a0 + a1) / 2),
                    side, darker(side, k), light);
            quad(vc, p, x, y + h, z, x + c0 * r, y + h, z + s0 * r, x + c1 * r, y + h, z + s1 * r,
                    x, y + h, z, 0, 1, 0, top, top, light);
        }
    }

    private static void cube(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float h, int rgb, int light) {
        // h is the half-size; the top takes rgb and the sides 80% of it.
        box(vc, p, x - h, y - h, z - h, x + h, y + h, z + h, rgb, darker(rgb, 0.8f), light);
    }

    /** Latitude/longitude sphere, 6 bands by 10 segments, shaded darker
     *  toward the bottom. */
    private static void sphere(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float r, int rgb, int light) {
        int bands = 6, segs = 10;
        for (int b = 0; b < bands; b++) {
            // Bands run from latitude -π/2 at the bottom to +π/2 at the top.
            float t0 = -Mth.HALF_PI + b * Mth.PI / bands, t1 = -Mth.HALF_PI + (b + 1) * Mth.PI / bands;
            float y0 = Mth.sin(t0) * r, y1 = Mth.sin(t1) * r, r0 = Mth.cos(t0) * r, r1 = Mth.cos(t1) * r;
            // Shading rises from 70% at the bottom pole to 100% at the top; each band's lower edge
            // uses c0 and its upper edge c1.
            int c0 = darker(rgb, 0.7f + 0.3f * ((float) b / bands)), c1 = darker(rgb, 0.7f + 0.3f * ((b + 1f) / bands));
            for (int s = 0; s < segs; s++) {
                float a0 = s * Mth.TWO_PI / segs, a1 = (s + 1) * Mth.TWO_PI / segs;
                float ca = Mth.cos(a0), sa = Mth.sin(a0), cb = Mth.cos(a1), sb = Mth.sin(a1);
                // Each quad gets one normal at its mid latitude and longitude, so faces are
                // flat-shaded.
                float tm = (t0 + t1) * 0.5f, am = (a0 + a1) * 0.5f;
                quad(vc, p, x + ca * r1, y + y1, z + sa * r1, x + cb * r1, y + y1, z + sb * r1,
                        x + cb * r0, y + y0, z + sb * r0, x + ca * r0, y + y0, z + sa * r0,
                        Mth.cos(tm) * Mth.cos(am), Mth.sin(tm), Mth.cos(tm) * Mth.sin(am), c1, c0, light);
            }
        }
    }

    private static int darker(int rgb, float k) { return mul(rgb, k); }

    private static int mul(int rgb, float k) {
        // Each channel is scaled and truncated. For TRACK 0xA8764A at 0.85: 168 → 142, 118 → 100,
        // 74 → 62, giving 0x8E643E. The cap at 255 matters only when k is above 1.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k)), g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k)),
                b = Math.min(255, (int) ((rgb & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int a, int b) {
        // Averages each channel and rounds down; / binds tighter than <<, which binds tighter than
        // |, so each channel is halved before it is shifted into place.
        return (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2 << 16
                | (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2 << 8
                | (((a) & 0xFF) + ((b) & 0xFF)) / 2;
    }

    /**
     * The first two vertices take colour a and the last two colour b. All four use UV (0.5, 0.5),
     * so only a single texel is sampled. Callers that repeat a vertex get a triangle.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz, int a, int b, int light) {
        vertex(vc, p, x0, y0, z0, a, 0.5f, 0.5f, light, nx, ny, nz);
        vertex(vc, p, x1, y1, z1, a, 0.5f, 0.5f, light, nx, ny, nz);
        vertex(vc, p, x2, y2, z2, b, 0.5f, 0.5f, light, nx, ny, nz);
        vertex(vc, p, x3, y3, z3, b, 0.5f, 0.5f, light, nx, ny, nz);
    }

    /**
     * Same corner order as quad, but with a UV for each corner and one colour for all four.
     */
    private static void quadUv(VertexConsumer vc, PoseStack.Pose p,
                               float x0, float y0, float z0, float x1, float y1, float z1,
                               float x2, float y2, float z2, float x3, float y3, float z3,
                               float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                               int rgb, int light, float nx, float ny, float nz) {
        vertex(vc, p, x0, y0, z0, rgb, u0, v0, light, nx, ny, nz);
        vertex(vc, p, x1, y1, z1, rgb, u1, v1, light, nx, ny, nz);
        vertex(vc, p, x2, y2, z2, rgb, u2, v2, light, nx, ny, nz);
        vertex(vc, p, x3, y3, z3, rgb, u3, v3, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, int rgb,
                               float u, float v, int light, float nx, float ny, float nz) {
        // Alpha is fixed at 255. The normal goes through the pose so that it turns with the
        // table's rotation, and NO_OVERLAY skips the hurt and flash tint.
        vc.addVertex(p, x, y, z).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }
}
