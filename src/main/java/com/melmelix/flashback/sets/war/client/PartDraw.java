/*
 * Turns flat float tables of boxes and rods into coloured quads for a vertex consumer. boxes reads
 * 8-float rows, looks up each row's colour in a palette and passes the box to box, which emits six
 * faces through quad and vert; rods reads 9-float rows and hands them to WarDraw.rod. boxes keeps
 * only rows whose skinned bit matches its skin argument, so drawing a whole table takes one call
 * with skin true and one with skin false. A mirror bit on either kind of row adds a copy reflected
 * across x = 0.
 */
package com.melmelix.flashback.sets.war.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws parts built from slot-painted boxes and rods. Each box is six
 * quads; skinned boxes take UVs from their coordinates
 * ({@code u = x * k, v = -y * k}), plain boxes sample the texture centre.
 * Mirroring across x is a row flag.
 */
final class PartDraw {
    /**
     * Length of one texture repeat in model units; box scales coordinates by 1 / TILE = 0.5 to get
     * UVs.
     */
    private static final float TILE = 2.0f;

    private PartDraw() {
    }

    /** Box rows are {x0, y0, z0, x1, y1, z1, slot, flags}; flag bit 0 mirrors, bit 1 marks skinned boxes. */
    static void boxes(VertexConsumer vc, PoseStack.Pose p, float[] rows, int[] pal,
                      float a, int light, boolean skin) {
        // Stepping by 8 while i + 7 is in range ignores any trailing partial row.
        for (int i = 0; i + 7 < rows.length; i += 8) {
            int flags = (int) rows[i + 7];
            // With skin true only rows with bit 1 set are drawn; with skin false only rows with it
            // clear.
            if ((flags & 2) != 0 != skin) {
                continue;
            }
            // The slot is clamped into the palette, so slot -1 uses pal[0] and a slot past the end
            // uses the last entry.
            int rgb = pal[Math.max(0, Math.min(pal.length - 1, (int) rows[i + 6]))];
            float x0 = rows[i];
            float y0 = rows[i + 1];
            float z0 = rows[i + 2];
            float x1 = rows[i + 3];
            float y1 = rows[i + 4];
            float z1 = rows[i + 5];
            box(vc, p, x0, y0, z0, x1, y1, z1, rgb, a, light, skin);
            if ((flags & 1) != 0) {
                // The reflected copy negates and swaps the x bounds, so 1..3 becomes -3..-1 and
                // the lower bound stays first.
                box(vc, p, -x1, y0, z0, -x0, y1, z1, rgb, a, light, skin);
            }
        }
    }

    /** Slot-painted rods through WarDraw.rod; rows are
     *  {ax, ay, az, bx, by, bz, size, slot, flags}, flag bit 0 mirrors. */
    static void rods(VertexConsumer vc, PoseStack pose, float[] rows, int[] pal, int light) {
        // Same row walk with a stride of 9; the size field reaches WarDraw.rod unchanged.
        for (int i = 0; i + 8 < rows.length; i += 9) {
            int rgb = pal[Math.max(0, Math.min(pal.length - 1, (int) rows[i + 7]))];
            WarDraw.rod(vc, pose, rows[i], rows[i + 1], rows[i + 2],
                    rows[i + 3], rows[i + 4], rows[i + 5], rows[i + 6], rgb, light);
            if (((int) rows[i + 8] & 1) != 0) {
                // Only the two x coordinates are negated; y, z and size are kept.
                WarDraw.rod(vc, pose, -rows[i], rows[i + 1], rows[i + 2],
                        -rows[i + 3], rows[i + 4], rows[i + 5], rows[i + 6], rgb, light);
            }
        }
    }

    static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                    float x1, float y1, float z1, int rgb, float a, int light, boolean skin) {
        float r = (rgb >> 16 & 0xFF) / 255.0f;
        float g = (rgb >> 8 & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        // skinned boxes repeat the texture every TILE units
        float k = skin ? 1.0f / TILE : 0.0f;
        // Top and bottom faces take u, v from x and z; with k = 0.5 a top spanning x -1..3 gets u
        // from -0.5 to 1.5.
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0,
                x0 * k, z0 * k, x0 * k, z1 * k, x1 * k, z1 * k, x1 * k, z0 * k, r, g, b, a, light, skin);
        quad(vc, p, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0,
                x0 * k, z1 * k, x0 * k, z0 * k, x1 * k, z0 * k, x1 * k, z1 * k, r, g, b, a, light, skin);
        // Front and back faces use x and -y, so the higher edge of a box gets the smaller v.
        quad(vc, p, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1,
                x1 * k, -y1 * k, x1 * k, -y0 * k, x0 * k, -y0 * k, x0 * k, -y1 * k, r, g, b, a, light, skin);
        quad(vc, p, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1,
                x0 * k, -y1 * k, x0 * k, -y0 * k, x1 * k, -y0 * k, x1 * k, -y1 * k, r, g, b, a, light, skin);
        // The two x faces take u from z instead of x.
        quad(vc, p, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0,
                z0 * k, -y1 * k, z0 * k, -y0 * k, z1 * k, -y0 * k, z1 * k, -y1 * k, r, g, b, a, light, skin);
        quad(vc, p, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0,
                z1 * k, -y1 * k, z1 * k, -y0 * k, z0 * k, -y0 * k, z0 * k, -y1 * k, r, g, b, a, light, skin);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz,
                             float au, float av, float bu, float bv, float cu, float cv, float du, float dv,
                             float r, float g, float b, float a, int light, boolean skin) {
        // Plain boxes pin every vertex to UV (0.5, 0.5), so each face samples one texel and its
        // look comes from the vertex colour.
        vert(vc, p, ax, ay, az, skin ? au : 0.5f, skin ? av : 0.5f, nx, ny, nz, r, g, b, a, light);
        vert(vc, p, bx, by, bz, skin ? bu : 0.5f, skin ? bv : 0.5f, nx, ny, nz, r, g, b, a, light);
        vert(vc, p, cx, cy, cz, skin ? cu : 0.5f, skin ? cv : 0.5f, nx, ny, nz, r, g, b, a, light);
        vert(vc, p, dx, dy, dz, skin ? du : 0.5f, skin ? dv : 0.5f, nx, ny, nz, r, g, b, a, light);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                             float u, float w, float nx, float ny, float nz,
                             float r, float g, float b, float a, int light) {
        vc.addVertex(p.pose(), x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
