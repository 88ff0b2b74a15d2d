/*
 * Builds coloured geometry for the hologram renderers by writing vertices straight into a
 * caller-supplied VertexConsumer. Every public shape method funnels through putVertex, four
 * vertices per quad, so each call appends whole quads; colour comes from a packed RGB int plus
 * separate alpha, because all three render types sample the same WHITE texture. A fixed 32x14
 * character grid is parsed into MASK once when the class loads, and land, landSolid and landMap
 * all read that mask. hash gives a repeatable pseudo-random value in [0,1] from three ints.
 */
package com.melmelix.helicarrier.interior.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Shared immediate-mode quad-building primitives for the holographic displays.
 * Everything paints through the white texture with vertex colour, so callers take plain
 * RGB ints + alpha and never touch atlases.
 */
public final class HoloDraw {
    private HoloDraw() {}

    /**
     * Texture shared by solid, glow and glass, so the on-screen colour depends only on vertex
     * colour.
     */
    public static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    /**
     * Packed light value that landSolid and landMap pass to rect; all other shape methods take
     * light from the caller instead.
     */
    public static final int FULL = 0x00F000F0;
    /**
     * The loops here use the literal 32 rather than MAP_W, so changing this constant alone does
     * not resize the grid.
     */
    public static final int MAP_W = 32;
    /**
     * Equals LAND.length (14 rows), which is what the loops in this class actually read.
     */
    public static final int MAP_H = 14;

    public static RenderType solid() {
        return RenderType.entitySolid(WHITE);
    }

    public static RenderType glow() {
        return RenderType.entityTranslucentEmissive(WHITE);
    }

    public static RenderType glass() {
        return RenderType.entityTranslucent(WHITE);
    }

    /**
     * Writes one vertex; the entity render types draw quads, so every four consecutive calls form
     * one face, and a caller that emits a count other than a multiple of four would shift every
     * later face.
     */
    private static void putVertex(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            int rgb,
            float a,
            int light,
            float nx,
            float ny,
            float nz) {
        // The top byte of rgb is ignored, and alpha comes only from a. Example: 0x38D8FF gives red
        // 56/255≈0.22, green 216/255≈0.85, blue 1.0. The normal is transformed by the pose along
        // with the position.
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(
                        ((rgb >> 16) & 0xFF) / 255f,
                        ((rgb >> 8) & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f,
                        a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** Quad in the local XY plane at depth z (facing +z), corners (x0,y0)->(x1,y1). */
    public static void rect(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float x1,
            float y1,
            float z,
            int rgb,
            float a,
            int light) {
        // Corners run x0y0, x1y0, x1y1, x0y1, which winds counter-clockwise seen from +z when
        // x0<x1 and y0<y1; swapping the corners reverses the winding. v is 1 at y0 and 0 at y1.
        putVertex(vc, pose, x0, y0, z, 0, 1, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x1, y0, z, 1, 1, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x1, y1, z, 1, 0, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x0, y1, z, 0, 0, rgb, a, light, 0, 0, 1);
    }

    /** Horizontal quad in the XZ plane at height y, facing up (+y). */
    public static void flat(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float z0,
            float x1,
            float z1,
            float y,
            int rgb,
            float a,
            int light) {
        // Starting at z1 makes the winding match the +y normal when x0<x1 and z0<z1, since the
        // cross product of the first two edges points up.
        putVertex(vc, pose, x0, y, z1, 0, 1, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x1, y, z1, 1, 1, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x1, y, z0, 1, 0, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x0, y, z0, 0, 0, rgb, a, light, 0, 1, 0);
    }

    /** Constant-width line from (x0,y0) to (x1,y1) in the local XY plane at depth z. */
    public static void line(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float x1,
            float y1,
            float w,
            float z,
            int rgb,
            float a,
            int light) {
        // A segment shorter than 1e-4 emits nothing, which avoids dividing by a near-zero length.
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 1e-4f) return;
        // (nx,ny) is the unit perpendicular scaled to half the width. Example: (0,0)->(2,0) with
        // w=0.1 gives len=2, nx=0 and ny=0.05, so the quad spans y from -0.05 to 0.05.
        float nx = -dy / len * w * 0.5f, ny = dx / len * w * 0.5f;
        putVertex(vc, pose, x0 - nx, y0 - ny, z, 0, 1, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x1 - nx, y1 - ny, z, 1, 1, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x1 + nx, y1 + ny, z, 1, 0, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x0 + nx, y0 + ny, z, 0, 0, rgb, a, light, 0, 0, 1);
    }

    /** Arc band (annulus slice) centred at (cx,cy) in the local XY plane at depth z. */
    public static void arc(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float cx,
            float cy,
            float rIn,
            float rOut,
            float a0,
            float a1,
            int segments,
            float z,
            int rgb,
            float a,
            int light) {
        // Splits a0..a1 (radians) into equal slices with one quad each; segments of zero or less
        // emits nothing. Example: a0=0, a1=2π, segments=4 gives edges at 0, π/2, π, 3π/2 and 2π.
        // The inner, outer, outer, inner order winds toward +z when a1>a0, and rIn=0 turns each
        // slice into a pie wedge.
        for (int i = 0; i < segments; i++) {
            float t0 = a0 + (a1 - a0) * i / segments;
            float t1 = a0 + (a1 - a0) * (i + 1) / segments;
            float c0 = Mth.cos(t0), s0 = Mth.sin(t0);
            float c1 = Mth.cos(t1), s1 = Mth.sin(t1);
            putVertex(vc, pose, cx + c0 * rIn, cy + s0 * rIn, z, 0, 1, rgb, a, light, 0, 0, 1);
            putVertex(vc, pose, cx + c0 * rOut, cy + s0 * rOut, z, 0, 0, rgb, a, light, 0, 0, 1);
            putVertex(vc, pose, cx + c1 * rOut, cy + s1 * rOut, z, 1, 0, rgb, a, light, 0, 0, 1);
            putVertex(vc, pose, cx + c1 * rIn, cy + s1 * rIn, z, 1, 1, rgb, a, light, 0, 0, 1);
        }
    }

    /** Flat ring in the XZ plane: between radii rIn/rOut at height y, facing up. */
    public static void ringFlat(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float cx,
            float cz,
            float rIn,
            float rOut,
            int segments,
            float y,
            int rgb,
            float a,
            int light) {
        for (int i = 0; i < segments; i++) {
            // Always covers the full circle; with rIn=0 the inner vertices coincide at the centre,
            // so the ring becomes a filled disc. Going outer, inner, inner, outer winds toward +y.
            float t0 = Mth.TWO_PI * i / segments;
            float t1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(t0), s0 = Mth.sin(t0);
            float c1 = Mth.cos(t1), s1 = Mth.sin(t1);
            putVertex(vc, pose, cx + c0 * rOut, y, cz + s0 * rOut, 0, 1, rgb, a, light, 0, 1, 0);
            putVertex(vc, pose, cx + c0 * rIn, y, cz + s0 * rIn, 0, 0, rgb, a, light, 0, 1, 0);
            putVertex(vc, pose, cx + c1 * rIn, y, cz + s1 * rIn, 1, 0, rgb, a, light, 0, 1, 0);
            putVertex(vc, pose, cx + c1 * rOut, y, cz + s1 * rOut, 1, 1, rgb, a, light, 0, 1, 0);
        }
    }

    /** Triangle facing up (+y), emitted as a quad with the last vertex repeated. */
    public static void tri(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            int rgb,
            float a,
            int light) {
        // Repeating the third vertex keeps the four-vertex grouping the quad buffer needs. The
        // normal is fixed at +y whatever the triangle's real orientation.
        putVertex(vc, pose, x0, y0, z0, 0, 0, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x1, y1, z1, 1, 0, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x2, y2, z2, 1, 1, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x2, y2, z2, 1, 1, rgb, a, light, 0, 1, 0);
    }

    /** Axis-aligned box from (x0,y0,z0) to (x1,y1,z1). */
    public static void box(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            int rgb,
            float a,
            int light) {
        // top, bottom, and the four sides.
        putVertex(vc, pose, x0, y1, z0, 0, 0, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x0, y1, z1, 0, 1, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x1, y1, z1, 1, 1, rgb, a, light, 0, 1, 0);
        putVertex(vc, pose, x1, y1, z0, 1, 0, rgb, a, light, 0, 1, 0);
        // The bottom face starts at z1 and runs in reverse of the top so that its winding agrees
        // with the -y normal.
        putVertex(vc, pose, x0, y0, z1, 0, 0, rgb, a, light, 0, -1, 0);
        putVertex(vc, pose, x0, y0, z0, 0, 1, rgb, a, light, 0, -1, 0);
        putVertex(vc, pose, x1, y0, z0, 1, 1, rgb, a, light, 0, -1, 0);
        putVertex(vc, pose, x1, y0, z1, 1, 0, rgb, a, light, 0, -1, 0);
        // The side faces follow: -z at z0, +z at z1, -x at x0, +x at x1. Each face's winding
        // matches its normal only when x0<x1, y0<y1 and z0<z1.
        putVertex(vc, pose, x1, y1, z0, 0, 0, rgb, a, light, 0, 0, -1);
        putVertex(vc, pose, x1, y0, z0, 0, 1, rgb, a, light, 0, 0, -1);
        putVertex(vc, pose, x0, y0, z0, 1, 1, rgb, a, light, 0, 0, -1);
        putVertex(vc, pose, x0, y1, z0, 1, 0, rgb, a, light, 0, 0, -1);
        putVertex(vc, pose, x0, y1, z1, 0, 0, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x0, y0, z1, 0, 1, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x1, y0, z1, 1, 1, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x1, y1, z1, 1, 0, rgb, a, light, 0, 0, 1);
        putVertex(vc, pose, x0, y1, z0, 0, 0, rgb, a, light, -1, 0, 0);
        putVertex(vc, pose, x0, y0, z0, 0, 1, rgb, a, light, -1, 0, 0);
        putVertex(vc, pose, x0, y0, z1, 1, 1, rgb, a, light, -1, 0, 0);
        putVertex(vc, pose, x0, y1, z1, 1, 0, rgb, a, light, -1, 0, 0);
        putVertex(vc, pose, x1, y1, z1, 0, 0, rgb, a, light, 1, 0, 0);
        putVertex(vc, pose, x1, y0, z1, 0, 1, rgb, a, light, 1, 0, 0);
        putVertex(vc, pose, x1, y0, z0, 1, 1, rgb, a, light, 1, 0, 0);
        putVertex(vc, pose, x1, y1, z0, 1, 0, rgb, a, light, 1, 0, 0);
    }

    /** Cheap per-index hash -> [0,1]. */
    public static float hash(int a, int b, int c) {
        // Multiplication binds before ^, so each input is scaled by its own constant before they
        // are combined, and int overflow simply wraps. The xor-shift and multiply rounds mix high
        // bits into low ones, and the low 16 bits divided by 65535 give a value from 0 to 1
        // inclusive. The same inputs always return the same value.
        int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535f;
    }

    // ---- Earth landmass silhouette (32x14 ASCII, top row = north) ------------------------

    private static final String[] LAND = {
        "................................",
        "...######.......##.####.........",
        "..#########....############.....",
        "...########...##############....",
        "....######.....##############...",
        ".....####.......#####.#####.....",
        "......###.......#####...##......",
        ".......##.......######...#......",
        "........###......####......#....",
        "........####.....###.......###..",
        ".........###.....##.......####..",
        ".........##......#.........##...",
        "..........#.....................",
        "................................",
    };
    /**
     * Row-major flattening of LAND, with index r*32+c and 14*32=448 entries. Each LAND row needs
     * at least 32 characters, otherwise charAt throws and class initialisation fails.
     */
    private static final boolean[] MASK = new boolean[LAND.length * 32];

    static {
        // Runs once when the class loads, so MASK is filled before any method can read it. Only
        // '#' counts as land.
        for (int r = 0; r < LAND.length; r++)
            for (int c = 0; c < 32; c++) MASK[r * 32 + c] = LAND[r].charAt(c) == '#';
    }

    /**
     * Takes the column first. Out-of-range coordinates return false instead of indexing outside
     * MASK.
     */
    public static boolean land(int c, int r) {
        return c >= 0 && r >= 0 && c < 32 && r < LAND.length && MASK[r * 32 + c];
    }

    /**
     * Contiguous slab rendering: one quad per horizontal run of land (far fewer quads
     * than per-cell).
     */
    public static void landSolid(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float x1,
            float y1,
            float z,
            int rgb,
            float a) {
        // Stretches the grid over the given rectangle. Example: x0=0, x1=3.2, y0=0, y1=1.4 gives
        // cw=0.1 and ch=0.1.
        float cw = (x1 - x0) / 32f, ch = (y1 - y0) / (float) LAND.length;
        for (int r = 0; r < LAND.length; r++) {
            int c = 0;
            while (c < 32) {
                if (!MASK[r * 32 + c]) {
                    c++;
                    continue;
                }
                // Moves e to the last land cell in the run. Example: row 1 has land in columns 3
                // to 8, so c=3 and e=8 give one quad from x0+0.3 to x0+0.9 with cw=0.1.
                int e = c;
                while (e + 1 < 32 && MASK[r * 32 + e + 1]) e++;
                float cy = y1 - (r + 1) * ch; // row 0 at top (north)
                rect(vc, pose, x0 + c * cw, cy, x0 + (e + 1) * cw, cy + ch, z, rgb, a, FULL);
                // Resumes after the run, because the cell at e+1 is either water or past the end.
                c = e + 1;
            }
        }
    }

    /** Even map-grid cells per land bit, with small gaps between cells. */
    public static void landMap(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x0,
            float y0,
            float x1,
            float y1,
            float z,
            int rgb,
            float a) {
        float cw = (x1 - x0) / 32f, ch = (y1 - y0) / (float) LAND.length;
        // The inset is 18% of the shorter cell side and is applied on every edge, so neighbouring
        // cells end up 2*gap apart. Example: cw=ch=0.1 gives gap 0.018 and a drawn square 0.064
        // wide.
        float gap = Math.min(cw, ch) * 0.18f;
        for (int r = 0; r < LAND.length; r++)
            for (int c = 0; c < 32; c++)
                if (MASK[r * 32 + c]) {
                    // Uses the same flipped row mapping as landSolid, so row 0 sits at the top
                    // (y1).
                    float cx = x0 + c * cw, cy = y1 - (r + 1) * ch;
                    rect(
                            vc,
                            pose,
                            cx + gap,
                            cy + gap,
                            cx + cw - gap,
                            cy + ch - gap,
                            z,
                            rgb,
                            a,
                            FULL);
                }
    }
}
