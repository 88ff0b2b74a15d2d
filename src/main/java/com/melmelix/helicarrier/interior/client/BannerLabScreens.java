package com.melmelix.helicarrier.interior.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/**
 * The two screens of Banner's lab (see BannerLabRoom): the whiteboard and the Tesseract scan.
 * Drawn by {@link HubDisplayRenderer} in its facing-local frame (+X right, +Y up, the face
 * toward -Z), from primitives only, like the other hub displays.
 */
final class BannerLabScreens {

    private static final int FRAME = 0x9AA3AD, BOARD = 0xEEF1F2, INK_BLUE = 0x2A4FA8, INK_RED = 0xB83232,
            INK_BLACK = 0x22262B, CYAN = 0x38D8FF, TEAL = 0x2FE0C0, WHITE = 0xE8F8FF, GRID = 0x1E5A78;

    /** Full brightness for the glowing content. */
    private static final int FULL = 0x00F000F0;

    private BannerLabScreens() {}

    /**
     * A whiteboard: aluminium frame, white face, and marker scribbles (lines of "text" and one
     * curve) laid out from the seed, so each board is scribbled differently. Lit by the world.
     */
    static void whiteboard(MultiBufferSource buffers, PoseStack.Pose p, float hw, float hh, float z,
                           int light, int seed) {
        VertexConsumer vc = buffers.getBuffer(HoloDraw.solid());
        HoloDraw.box(vc, p, -hw - 0.06f, -hh - 0.06f, -0.48f, hw + 0.06f, hh + 0.06f, z - 0.001f, FRAME, 1f, light);
        HoloDraw.rect(vc, p, -hw, -hh, hw, hh, z, BOARD, 1f, light);
        float ink = z + 0.003f;
        // Rows of scribbled "words" down the left two thirds.
        float x0 = -hw + 0.2f, x1 = hw * 0.3f;
        int rows = 7;
        for (int r = 0; r < rows; r++) {
            float y = hh - 0.3f - r * (2f * hh - 0.6f) / rows;
            float x = x0;
            int colour = HoloDraw.hash(seed, r, 7) > 0.8f ? INK_RED : INK_BLUE;
            for (int w = 0; x < x1; w++) {
                float len = 0.12f + 0.35f * HoloDraw.hash(seed, r, w);
                float end = Math.min(x1, x + len);
                HoloDraw.line(vc, p, x, y, end, y + 0.02f * (HoloDraw.hash(seed, w, r) - 0.5f), 0.035f, ink,
                        colour, 1f, light);
                x = end + 0.08f;
            }
        }
        // A plotted curve with its axes on the right third.
        float gx0 = hw * 0.4f, gx1 = hw - 0.2f, gy0 = -hh + 0.25f, gy1 = hh - 0.3f;
        HoloDraw.line(vc, p, gx0, gy0, gx1, gy0, 0.03f, ink, INK_BLACK, 1f, light);
        HoloDraw.line(vc, p, gx0, gy0, gx0, gy1, 0.03f, ink, INK_BLACK, 1f, light);
        float phase = HoloDraw.hash(seed, 3, 3) * Mth.TWO_PI;
        int n = 24;
        float px = gx0, py = gy0 + 0.1f;
        for (int i = 1; i <= n; i++) {
            float k = i / (float) n;
            float x = gx0 + (gx1 - gx0) * k;
            float y = gy0 + 0.1f + (gy1 - gy0 - 0.2f) * (k * k * 0.7f + 0.15f * (1 + Mth.sin(k * 9f + phase)));
            HoloDraw.line(vc, p, px, py, x, y, 0.03f, ink, INK_RED, 1f, light);
            px = x;
            py = y;
        }
    }

    /**
     * The Tesseract scan: a grid, a turning wireframe cube in the middle, and a bright bar
     * sweeping down the screen with a readout of signal bars at the side.
     */
    static void scan(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t) {
        float x0 = -hw + 0.1f, x1 = hw - 0.1f, y0 = -hh + 0.1f, y1 = hh - 0.1f;
        for (float gx = x0; gx <= x1 + 0.01f; gx += 0.3f) HoloDraw.rect(vc, p, gx - 0.006f, y0, gx + 0.006f, y1, z, GRID, 0.5f, FULL);
        for (float gy = y0; gy <= y1 + 0.01f; gy += 0.3f) HoloDraw.rect(vc, p, x0, gy - 0.006f, x1, gy + 0.006f, z, GRID, 0.5f, FULL);

        // The cube: eight corners turned about Y and tilted, projected flat onto the screen.
        float size = Math.min(hw, hh) * 0.45f;
        float yaw = t * 0.03f, tilt = 0.45f;
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw), ct = Mth.cos(tilt), st = Mth.sin(tilt);
        float[][] pt = new float[8][2];
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? -size : size, y = (i & 2) == 0 ? -size : size, d = (i & 4) == 0 ? -size : size;
            float rx = x * cy + d * sy, rz = -x * sy + d * cy;
            pt[i][0] = rx - hw * 0.15f;
            pt[i][1] = y * ct - rz * st;
        }
        float cz = z + 0.003f;
        for (int i = 0; i < 8; i++) {
            for (int b = 1; b <= 4; b <<= 1) {
                int j = i | b;
                if (j != i) HoloDraw.line(vc, p, pt[i][0], pt[i][1], pt[j][0], pt[j][1], 0.03f, cz, CYAN, 0.95f, FULL);
            }
        }

        // The sweeping bar.
        float sweep = y1 - (y1 - y0) * ((t / 60f) % 1f);
        HoloDraw.rect(vc, p, x0, sweep - 0.025f, x1, sweep + 0.025f, z + 0.005f, WHITE, 0.45f, FULL);

        // Signal bars on the right.
        float bx0 = hw * 0.55f, bx1 = x1;
        for (int i = 0; i < 6; i++) {
            float y = y1 - 0.15f - i * (y1 - y0 - 0.3f) / 6f;
            float level = 0.5f + 0.5f * Mth.sin(t * 0.05f + i * 1.3f);
            HoloDraw.rect(vc, p, bx0, y - 0.05f, bx0 + (bx1 - bx0) * level, y + 0.05f, cz, TEAL, 0.85f, FULL);
        }
    }
}
