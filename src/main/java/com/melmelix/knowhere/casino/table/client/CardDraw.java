package com.melmelix.knowhere.casino.table.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.table.ChipValues;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Shared quad/UV helpers for the table renderers. Card codes 0-51 map to col = code % 13, row = code / 13;
 *  any other code maps to the back at column 13, row 0. */
public final class CardDraw {
    private CardDraw() {}

    public static final ResourceLocation CARDS = MelmeLixMod.id("textures/gui/blackjack_cards.png");
    /** Shared decor atlas (128x128): felt/leather/wood, emblem, buttons and chip regions. */
    public static final ResourceLocation ATLAS = MelmeLixMod.id("textures/entity/table/table.png");

    /**
     * These are the cell sizes in UV space. cardUv multiplies them by col and row, so changing
     * them moves every card lookup.
     */
    private static final float CW = 0.052734375F; // card cell width in UV
    private static final float CH = 0.13671875F;  // card cell height in UV

    // Sub-tile UV rects [u0,v0,u1,v1] on the 128px atlas, one per painted region.
    public static final float[] FELT = tile(0, 0, 32, 32);
    public static final float[] FELT_LINE = tile(32, 0, 32, 32);
    public static final float[] LEATHER = tile(64, 0, 32, 32);
    public static final float[] WOOD = tile(96, 0, 32, 32);
    public static final float[] GOLD = tile(0, 32, 32, 32);
    public static final float[] CHIP_FACE = tile(32, 32, 32, 32);
    public static final float[] CHIP_EDGE = tile(64, 32, 32, 8);
    public static final float[] WHITE = tile(98, 34, 4, 4);   // flat fills
    public static final float[] EMBLEM = tile(0, 64, 64, 64);
    public static final float[] BUTTON = tile(64, 64, 32, 32);
    public static final float[] BRASS = tile(96, 64, 32, 32);

    /**
     * Pixel rect to normalized UV on the 128px atlas. For example, tile(64, 32, 32, 8) gives {0.5,
     * 0.25, 0.75, 0.3125}.
     */
    private static float[] tile(int x, int y, int w, int h) {
        return new float[]{x / 128f, y / 128f, (x + w) / 128f, (y + h) / 128f};
    }

    public static float[] cardUv(int code) {
        // Codes 0-51 are faces laid out 13 per row, so code 27 gives col 1, row 2. Any other code,
        // including -1, selects column 13 of row 0.
        int col = code >= 0 && code < 52 ? code % 13 : 13; // out-of-range codes use the back
        int row = code >= 0 && code < 52 ? code / 13 : 0;
        return new float[]{col * CW, row * CH, (col + 1) * CW, (row + 1) * CH};
    }

    /** Card quad with face on +Z and back on -Z. Face code -1 = back. Local XY half-extents hw/hh. */
    public static void card(PoseStack pose, MultiBufferSource buffers, int light, int code, float hw, float hh, int tint) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(CARDS));
        PoseStack.Pose p = pose.last();
        Matrix4f m = p.pose();
        float[] f = cardUv(code);
        float[] b = cardUv(-1);
        // The two faces sit slightly apart on Z so the front and back quads don't z-fight at the
        // same depth.
        float z = 0.0015f;
        // Only the RGB bytes of tint are used and alpha is always 255, so a translucent tint has
        // no effect.
        int r = (tint >> 16) & 0xFF, g = (tint >> 8) & 0xFF, bl = tint & 0xFF;
        emitVertex(vc, m, p, -hw, -hh, z, r, g, bl, f[0], f[3], light, 0, 0, 1);
        emitVertex(vc, m, p, hw, -hh, z, r, g, bl, f[2], f[3], light, 0, 0, 1);
        emitVertex(vc, m, p, hw, hh, z, r, g, bl, f[2], f[1], light, 0, 0, 1);
        emitVertex(vc, m, p, -hw, hh, z, r, g, bl, f[0], f[1], light, 0, 0, 1);
        // The back face lists its corners in reverse order so its winding faces -Z. Its U values
        // are also swapped so the back texture is not mirrored.
        emitVertex(vc, m, p, hw, -hh, -z, r, g, bl, b[0], b[3], light, 0, 0, -1);
        emitVertex(vc, m, p, -hw, -hh, -z, r, g, bl, b[2], b[3], light, 0, 0, -1);
        emitVertex(vc, m, p, -hw, hh, -z, r, g, bl, b[2], b[1], light, 0, 0, -1);
        emitVertex(vc, m, p, hw, hh, -z, r, g, bl, b[0], b[1], light, 0, 0, -1);
    }

    /** Tintless convenience overload. */
    public static void card(PoseStack pose, MultiBufferSource buffers, int light, int code, float hw, float hh) {
        card(pose, buffers, light, code, hw, hh, 0xFFFFFF);
    }

    private static void emitVertex(VertexConsumer vc, Matrix4f m, PoseStack.Pose p, float x, float y, float z, int r, int g, int b, float u, float vv, int light, float nx, float ny, float nz) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, 255).setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }

    /** Planar quad over the mapped atlas tile, vertices (c0,c1,c2,c3), solid tint. */
    public static void quad(VertexConsumer vc, PoseStack.Pose p, float[][] c, float[] uv, int argb, int light) {
        // Flat normal from the first two edges.
        float ax = c[1][0] - c[0][0], ay = c[1][1] - c[0][1], az = c[1][2] - c[0][2];
        float bx = c[2][0] - c[0][0], by = c[2][1] - c[0][1], bz = c[2][2] - c[0][2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad (collinear or repeated corners) has a near-zero cross product. The
        // normal is then left unnormalized instead of dividing by zero.
        if (len > 1e-6f) { nx /= len; ny /= len; nz /= len; }
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Corner i takes t[i], so c must be ordered bottom-left, bottom-right, top-right, top-left
        // or the tile is flipped.
        float[][] t = {{uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}, {uv[0], uv[1]}}; // bottom-left first
        for (int i = 0; i < 4; i++) {
            vc.addVertex(p.pose(), c[i][0], c[i][1], c[i][2]).setColor(r, g, b, 255)
                    .setUv(t[i][0], t[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, nx, ny, nz);
        }
    }

    /** Planar quad taking explicit per-corner UVs (c[i] with uv[i]). */
    public static void quadUv(VertexConsumer vc, PoseStack.Pose p, float[][] c, float[][] uv, int argb, int light, float nx, float ny, float nz) {
        // The alpha byte of argb is ignored and vertices are always opaque. The normal is used
        // exactly as passed in.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int i = 0; i < 4; i++) {
            vc.addVertex(p.pose(), c[i][0], c[i][1], c[i][2]).setColor(r, g, b, 255)
                    .setUv(uv[i][0], uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, nx, ny, nz);
        }
    }

    /** Atlas buffer to batch quads into. */
    public static VertexConsumer atlas(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderType.entityCutout(ATLAS));
    }

    /** A 12-sided chip: shaded side panels with a stripe every third panel, fan-shaped top cap.
     *  Axis +Y from y, radius r, height h. */
    public static void chip(VertexConsumer vc, PoseStack.Pose p, int material, float r, float h, float y, int light) {
        // floorMod keeps negative material ids inside the six colour entries, so -1 maps to 5.
        int face = ChipValues.FACE[Math.floorMod(material, 6)];
        int stripe = ChipValues.STRIPE[Math.floorMod(material, 6)];
        int seg = 12;
        float[] fu = CHIP_FACE;
        float cu = (fu[0] + fu[2]) / 2, cv = (fu[1] + fu[3]) / 2;
        float ru = (fu[2] - fu[0]) / 2, rv = (fu[3] - fu[1]) / 2;
        for (int i = 0; i < seg; i++) {
            // Each panel spans 30 degrees (2π/12). Panels 0, 3, 6 and 9 get the stripe colour.
            double a0 = i * Math.PI * 2.0 / seg, a1 = (i + 1) * Math.PI * 2.0 / seg;
            float x0 = (float) Math.cos(a0) * r, z0 = (float) Math.sin(a0) * r;
            float x1 = (float) Math.cos(a1) * r, z1 = (float) Math.sin(a1) * r;
            // Side wall: face colour with a stripe every third panel.
            int col = i % 3 == 0 ? stripe : face;
            // The side normal is the mean of the two rim directions over r. Its length is
            // cos(15°), about 0.966, so it is not exactly unit.
            quadUv(vc, p, new float[][]{{x0, y, z0}, {x0, y + h, z0}, {x1, y + h, z1}, {x1, y, z1}},
                    new float[][]{{WHITE[0], WHITE[1]}, {WHITE[0], WHITE[3]}, {WHITE[2], WHITE[3]}, {WHITE[2], WHITE[1]}}, darker(col), light, (x0 + x1) / (2.0f * r), 0, (z0 + z1) / (2.0f * r));
            // Top cap fan segment mapped onto the chip face tile.
            float[][] uv = {{cu, cv}, {cu + (float) Math.cos(a1) * ru, cv + (float) Math.sin(a1) * rv}, {cu + (float) Math.cos(a0) * ru, cv + (float) Math.sin(a0) * rv}, {cu, cv}};
            // The fan wedge is a quad whose fourth vertex repeats the centre, which makes a
            // triangle. Listing x1 before x0 gives winding that faces +Y.
            quadUv(vc, p, new float[][]{{0, y + h, 0}, {x1, y + h, z1}, {x0, y + h, z0}, {0, y + h, 0}}, uv,
                    i % 3 == 0 ? mix(face, stripe) : face, light, 0, 1, 0);
        }
    }

    /** Draws chips bottom-up, walking order from its last entry to its first, at most max chips.
     *  counts is indexed by material. Returns total height. */
    public static float stack(VertexConsumer vc, PoseStack.Pose p, int[] counts, int[] order, float r, float h, int max, int light) {
        float y = 0;
        int drawn = 0;
        // order is walked from its last entry, so the last material in order ends up at the bottom
        // of the stack. Every entry must be a valid index into counts.
        for (int k = order.length - 1; k >= 0; k--) {
            int b = order[k];
            // The max cap applies across all materials combined, and drawing stops mid-material
            // once it is reached.
            for (int i = 0; i < counts[b] && drawn < max; i++, drawn++) {
                chip(vc, p, b, r, h, y, light);
                y += h;
            }
        }
        // The result is drawn * h. For example, 3 chips at h = 0.1 return 0.3. Empty counts or max
        // = 0 return 0.
        return y;
    }

    private static int darker(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Integer 3/4 per channel, so 200 becomes 150. The alpha is forced to opaque.
        return 0xFF000000 | (r * 3 / 4) << 16 | (g * 3 / 4) << 8 | (b * 3 / 4);
    }

    private static int mix(int a, int b) {
        // Per-channel integer average, so 0x10 and 0x31 give 0x20.
        int r = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        int g = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        int bl = ((a & 0xFF) + (b & 0xFF)) / 2;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** Floating world label, billboarded at the local origin (caller translates first). */
    public static void label(PoseStack pose, MultiBufferSource buffers, Component text, int color, float scale, int light) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // push/pop keeps the rotation and scale from leaking into the caller's pose.
        pose.pushPose();
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y flips the font's y-down glyph space so text reads upright in the world.
        pose.scale(scale, -scale, scale);
        Matrix4f m = pose.last().pose();
        // Shifting by half the text width centres the label on the origin.
        float x = -font.width(text) / 2f;
        // The background opacity from the options (0.25 default) is moved into the alpha byte of
        // the background colour.
        int bg = (int) (mc.options.getBackgroundOpacity(0.25f) * 255) << 24;
        font.drawInBatch(text, x, 0, color, false, m, buffers, Font.DisplayMode.NORMAL, bg, light);
        pose.popPose();
    }
}
