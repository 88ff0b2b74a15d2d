package com.melmelix.bureau.interior.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.interior.HqLiftCabin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the lift cabin: floor, underside, ceiling and roof, the walls with a
 * two-block door opening on the -Z side, a control panel, a handrail and the
 * split sliding doors of the cabin and, when wanted, of the landing.
 *
 * <p>All faces sample cells of one 8x8 palette texture. South-facing cabins are
 * turned 180 degrees around Y.
 */
public class HqLiftCabinRenderer extends EntityRenderer<HqLiftCabin> {

    static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/hq_lift_cabin.png");
    /**
     * Texture coordinates are divided by these, so palette cell (col, row) spans col/8..(col+1)/8
     * in U. For example, column 4 covers U 0.5 to 0.625.
     */
    private static final float TW = 8f, TH = 8f;                // texture size, px

    /** Palette cells ({column, row}). */
    private static final int[] CEIL  = {4, 0};   // ceiling
    private static final int[] ROOF  = {5, 0};   // roof and wall above the opening
    private static final int[] EDGE  = {6, 0};   // door leaf edges
    private static final int[] RAIL  = {7, 0};   // handrail
    private static final int[] PANEL = {7, 2};   // control panel
    private static final int[] UNDER = {7, 3};   // underside

    /**
     * Wall faces use columns WALL_COL.. by height and always sample palette row 1.
     */
    private static final int WALL_COL = 4, WALL_ROW = 1;
    private static final int CAB_L = 2, CAB_R = 3;
    private static final int LAND_ROW = 4;

    /**
     * The side and back walls sit this far inside the 4-block shell. The -Z wall sits further in,
     * at 0.125.
     */
    private static final float IN = 1f / 16f;        // wall inset from the shell

    public HqLiftCabinRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(HqLiftCabin cabin) {
        return TEX;
    }

    @Override
    public void render(HqLiftCabin cabin, float entityYaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Interior faces get at least block light 13, keeping the sky light.
        int inner = LightTexture.pack(Math.max(LightTexture.block(light), 13),
                LightTexture.sky(light));
        int bright = LightTexture.FULL_BRIGHT;
        float open = cabin.doorOpen(partial);
        // Only face 2 triggers the turn. Every other facing keeps the model as authored.
        boolean south = cabin.face() == 2;

        pose.pushPose();
        // The turn is about the local origin, which is the centre of the 4x4 footprint. The cabin
        // therefore stays in place.
        if (south) pose.mulPose(Axis.YP.rotationDegrees(180f));  // turn the cabin around
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));

        // Floor, underside, ceiling and roof over the 4x4 footprint.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float x0 = -2 + i, z0 = -2 + j;
                // Each floor block samples its own cell (i, j), so the floor shows palette cells
                // 0..3 in both directions as one picture.
                up(vc, last, x0, 0f, z0, x0 + 1, z0 + 1, i, j, inner);             // floor
                down(vc, last, x0, -0.125f, z0, x0 + 1, z0 + 1, UNDER[0], UNDER[1], light); // underside
                // The ceiling sits just under the roof at 4, so the two planes do not overlap. It
                // is full bright, so the cabin reads as lit.
                down(vc, last, x0, 3.94f, z0, x0 + 1, z0 + 1, CEIL[0], CEIL[1], bright);   // ceiling
                up(vc, last, x0, 4f, z0, x0 + 1, z0 + 1, ROOF[0], ROOF[1], light); // roof
            }
        }

        // Walls: both X sides, the +Z wall, and the -Z wall with its door opening.
        for (int k = 0; k < 4; k++) {
            for (int row = 0; row < 4; row++) {
                // Wall tiles are picked by height. Row 0 uses palette column 4, row 3 uses column
                // 7, all on palette row 1.
                int tile = LAND_ROW + row;
                float y0 = row, y1 = row + 1;
                // The Z ranges run opposite ways on the two X walls. This keeps the texture
                // running the same way as seen from inside.
                wallX(vc, last, -2 + IN, y0, y1,  2 - k - 1,  2 - k, tile, 1, inner,  1f);
                wallX(vc, last,  2 - IN, y0, y1, -2 + k, -2 + k + 1, tile, 1, inner, -1f);
                wallZ(vc, last,  2 - IN, y0, y1,  2 - k - 1,  2 - k, tile, 1, inner, -1f);
                // Columns k = 1 and 2 span X -1..1. Rows 0..2 are left out there, giving a 2-wide,
                // 3-high opening.
                if (k == 0 || k == 3 || row == 3) { // leave the two middle columns open below the top row
                    wallZ(vc, last, -2 + 0.125f, y0, y1, -2 + k, -2 + k + 1, tile, 1, inner, 1f);
                }
            }
        }

        // Control panel on the +Z wall.
        float bx0 = south ? 0f : -1f;
        wallZ(vc, last, 2 - 0.0725f, 1f, 2f, bx0, bx0 + 1f, PANEL[0], PANEL[1], bright, -1f);

        // Handrail along the back and side walls.
        rail(vc, last, inner);

        // Split sliding doors; each half slides sideways by up to one block.
        float slide = open * 1.0f;
        // Three rows matching the opening height. Row 2 also draws the leaf's top edge.
        for (int row = 0; row < 3; row++) {
            // Cabin doors.
            leaf(vc, last, 0f + slide, 1f + slide, row, -1.99f, -1.90f,
                    LAND_ROW + row, 2, LAND_ROW + row, 3, light, inner);
            // The left leaf swaps the outer and inner palette rows, so the pair looks mirrored.
            leaf(vc, last, -1f - slide, 0f - slide, row, -1.99f, -1.90f,
                    LAND_ROW + row, 3, LAND_ROW + row, 2, light, inner);
            // Landing doors outside the opening, skipped once fully open.
            if (cabin.drawsLandingDoors() && open < 0.999f) {
                // Landing leaves sample palette row 4. The outer face uses column row and the
                // inner face column 3 + row, swapped on the other leaf.
                leaf(vc, last, 0f + slide, 1f + slide, row, -2.9375f, -2.75f,
                        row, 4, 3 + row, 4, light, light);
                leaf(vc, last, -1f - slide, 0f - slide, row, -2.9375f, -2.75f,
                        3 + row, 4, row, 4, light, light);
            }
        }

        // Outer face of the wall above the opening.
        for (int k = 1; k <= 2; k++) {
            // Only the two middle columns, X -1..1, need an outer face above the opening.
            wallZ(vc, last, -2 + IN, 3f, 4f, -2 + k, -2 + k + 1,
                    ROOF[0], ROOF[1], light, -1f);
        }

        pose.popPose();
        // Called after popping the pose, so the base renderer works in the unturned frame.
        super.render(cabin, entityYaw, partial, pose, buffers, light);
    }

    // ------------------------------------------------------------------
    // Quad primitives. Each face samples one cell of the 8x8 palette texture.
    // ------------------------------------------------------------------

    private static void vert(VertexConsumer vc, PoseStack.Pose last,
                             float x, float y, float z, float u, float v,
                             int light, float nx, float ny, float nz) {
        vc.addVertex(last, x, y, z).setColor(255, 255, 255, 255)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(last, nx, ny, nz);
    }

    private static float u(int col, float f) { return (col + f) / TW; }
    private static float v(int row, float f) { return (row + f) / TH; }

    /** Upward-facing horizontal quad. */
    private static void up(VertexConsumer vc, PoseStack.Pose last, float x0, float y,
                           float z0, float x1, float z1, int col, int row, int light) {
        vert(vc, last, x0, y, z0, u(col, 0), v(row, 0), light, 0, 1, 0);
        vert(vc, last, x0, y, z1, u(col, 0), v(row, 1), light, 0, 1, 0);
        vert(vc, last, x1, y, z1, u(col, 1), v(row, 1), light, 0, 1, 0);
        vert(vc, last, x1, y, z0, u(col, 1), v(row, 0), light, 0, 1, 0);
    }

    /** Downward-facing horizontal quad. */
    private static void down(VertexConsumer vc, PoseStack.Pose last, float x0, float y,
                             float z0, float x1, float z1, int col, int row, int light) {
        vert(vc, last, x0, y, z1, u(col, 0), v(row, 1), light, 0, -1, 0);
        vert(vc, last, x0, y, z0, u(col, 0), v(row, 0), light, 0, -1, 0);
        vert(vc, last, x1, y, z0, u(col, 1), v(row, 0), light, 0, -1, 0);
        vert(vc, last, x1, y, z1, u(col, 1), v(row, 1), light, 0, -1, 0);
    }

    /**
     * Vertical wall facing ±X at {@code x}, spanning Z {@code z0..z1} and Y
     * {@code y0..y1}. {@code nx} is the normal.
     */
    private static void wallX(VertexConsumer vc, PoseStack.Pose last, float x,
                              float y0, float y1, float z0, float z1,
                              int col, int row, int light, float nx) {
        // The vertex order flips with the normal. The first vertex keeps U = 0 on the left as seen
        // from the facing side, so the texture is not mirrored.
        float za = nx > 0 ? z1 : z0, zb = nx > 0 ? z0 : z1;
        vert(vc, last, x, y1, za, u(col, 0), v(row, 0), light, nx, 0, 0);
        vert(vc, last, x, y0, za, u(col, 0), v(row, 1), light, nx, 0, 0);
        vert(vc, last, x, y0, zb, u(col, 1), v(row, 1), light, nx, 0, 0);
        vert(vc, last, x, y1, zb, u(col, 1), v(row, 0), light, nx, 0, 0);
    }

    /** Vertical wall facing ±Z at {@code z}, spanning X {@code x0..x1}, Y {@code y0..y1}. */
    private static void wallZ(VertexConsumer vc, PoseStack.Pose last, float z,
                              float y0, float y1, float x0, float x1,
                              int col, int row, int light, float nz) {
        // Same ordering rule as wallX, applied along X.
        float xa = nz > 0 ? x0 : x1, xb = nz > 0 ? x1 : x0;
        vert(vc, last, xa, y1, z, u(col, 0), v(row, 0), light, 0, 0, nz);
        vert(vc, last, xa, y0, z, u(col, 0), v(row, 1), light, 0, 0, nz);
        vert(vc, last, xb, y0, z, u(col, 1), v(row, 1), light, 0, 0, nz);
        vert(vc, last, xb, y1, z, u(col, 1), v(row, 0), light, 0, 0, nz);
    }

    /**
     * One block-high section of a door leaf between {@code za} and {@code zb}.
     * The outer face uses {@code outCol/outRow}, the inner face {@code inCol/inRow};
     * the sides, and the top of the highest section, use the edge cell.
     */
    private static void leaf(VertexConsumer vc, PoseStack.Pose last,
                             float x0, float x1, int row, float za, float zb,
                             int outCol, int outRow, int inCol, int inRow,
                             int outLight, int inLight) {
        float y0 = row, y1 = row + 1;
        wallZ(vc, last, za, y0, y1, x0, x1, outCol, outRow, outLight, -1);
        wallZ(vc, last, zb, y0, y1, x0, x1, inCol, inRow, inLight, 1);
        // Side faces face +X for both ends of the leaf.
        edgeX(vc, last, x0, y0, y1, za, zb, inLight);                   // side edges
        edgeX(vc, last, x1, y0, y1, za, zb, inLight);
        if (row == 2) up(vc, last, x0, y1, za, x1, zb, EDGE[0], EDGE[1], inLight); // top edge
    }

    /** Side face of a door leaf, sampling the edge cell. */
    private static void edgeX(VertexConsumer vc, PoseStack.Pose last, float x,
                              float y0, float y1, float za, float zb, int light) {
        vert(vc, last, x, y1, za, u(EDGE[0], 0), v(EDGE[1], 0), light, 1, 0, 0);
        vert(vc, last, x, y0, za, u(EDGE[0], 0), v(EDGE[1], 1), light, 1, 0, 0);
        // The leaf is only 0.09 to 0.19 deep, so the side samples a 0.2-wide strip of the edge
        // cell rather than the whole cell.
        vert(vc, last, x, y0, zb, u(EDGE[0], .2f), v(EDGE[1], 1), light, 1, 0, 0);
        vert(vc, last, x, y1, zb, u(EDGE[0], .2f), v(EDGE[1], 0), light, 1, 0, 0);
    }

    /** Filled axis box used by the handrail; each face samples the rail cell. */
    private static void box(VertexConsumer vc, PoseStack.Pose last,
                            float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        int c = RAIL[0], r = RAIL[1];
        up(vc, last, x0, y1, z0, x1, z1, c, r, light);
        down(vc, last, x0, y0, z0, x1, z1, c, r, light);
        wallX(vc, last, x0, y0, y1, z0, z1, c, r, light, -1);
        wallX(vc, last, x1, y0, y1, z0, z1, c, r, light, 1);
        wallZ(vc, last, z0, y0, y1, x0, x1, c, r, light, -1);
        wallZ(vc, last, z1, y0, y1, x0, x1, c, r, light, 1);
    }

    /** Handrail along the +Z wall and both side walls, with wall brackets. */
    private static void rail(VertexConsumer vc, PoseStack.Pose last, int light) {
        // The rail is 0.10 high and thick, with its top at 1.04. It is inset 0.16 from the shell
        // walls.
        float y0 = 0.94f, y1 = 1.04f, off = 0.16f, t = 0.10f;
        // Back and side rail sections.
        box(vc, last, -2 + off, y0, 2 - off - t, 2 - off, y1, 2 - off, light);
        // The side sections start at Z -1.5, stopping short of the door wall.
        box(vc, last, -2 + off, y0, -1.5f, -2 + off + t, y1, 2 - off, light);
        box(vc, last,  2 - off - t, y0, -1.5f, 2 - off, y1, 2 - off, light);
        // Brackets holding the side sections to the side walls.
        for (float z : new float[]{-1.2f, 0.4f, 1.6f}) {
            // Brackets bridge the gap from the wall inset IN out to the rail, 0.05 high and 0.06
            // wide.
            box(vc, last, -2 + IN, y0 + 0.02f, z, -2 + off, y0 + 0.07f, z + 0.06f, light);
            box(vc, last,  2 - off, y0 + 0.02f, z,  2 - IN, y0 + 0.07f, z + 0.06f, light);
        }
        // Brackets holding the back section to the +Z wall.
        for (float x : new float[]{-1.2f, 1.14f}) {
            box(vc, last, x, y0 + 0.02f, 2 - off, x + 0.06f, y0 + 0.07f, 2 - IN, light);
        }
    }
}
