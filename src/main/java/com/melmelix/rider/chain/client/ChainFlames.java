package com.melmelix.rider.chain.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Procedural fire for chains: each point of the chain sprouts a small additive flame quad,
 * a vertical streamer facing back toward the origin, whose size flickers per point with time.
 */
public final class ChainFlames {
    private ChainFlames() {}

    /**
     * Deferred flame queue for one chain. Copies the point list, captures the angelic flag
     * and defers the additive {@code flames(angelic)} draw to {@link LateGlow}. Does nothing
     * unless LateGlow is deferring and this is not the shadow pass.
     */
    public static void queue(float[] pts, float w, float h, float k, float time, int seed) {
        // At least one xyz triple is needed. n = length/3 drops any leftover values.
        if (pts.length < 3 || k <= 0.01f) return;
        if (!LateGlow.deferring() || ShaderCompat.shadowPass()) return;
        // The draw runs later, so it gets its own copy; later changes to the caller's array don't
        // reach it.
        final float[] copy = pts.clone();
        // The flag is read now, at queue time, rather than when the deferred draw runs.
        final boolean angelic = ZarathosTex.scoped();
        LateGlow.defer((pose, buffers) ->
                draw(pose, buffers.getBuffer(ChainDraw.flames(angelic)), copy, w, h, k, time, seed));
    }

    /** One flame per point (step 2 under LowPerf). {@code k} brightness,
     *  {@code w}/{@code h} the flame's width/height, scaled per point by a stable hash. */
    public static void draw(PoseStack pose, VertexConsumer vc, float[] pts,
                            float w, float h, float k, float time, int seed) {
        PoseStack.Pose last = pose.last();
        int n = pts.length / 3;
        int step = LowPerf.on() ? 2 : 1;
        for (int i = 0; i < n; i += step) {
            float x = pts[i * 3], y = pts[i * 3 + 1], z = pts[i * 3 + 2];
            // Stable per-point character, flicker per slow sine of time.
            int h0 = (i * 7 + seed * 13) & 31;
            // flick ranges over 0.5..1.1.
            float flick = 0.80f + 0.20f * Mth.sin(time * 0.9f + h0)
                                + 0.10f * Mth.sin(time * 2.3f + h0 * 1.7f);
            // Bits 0-1 of h0 give a width factor of 0.85..1.15 and bits 2-3 a height factor of
            // 0.75..1.25. With h0 = 6, for example, the factors are 0.85 + 0.3*2/3 = 1.05 and 0.75
            // + 0.5*1/3 ≈ 0.92.
            float fw = w * (0.85f + 0.30f * ((h0 & 3) / 3f)) * flick;
            float fh = h * (0.75f + 0.50f * (((h0 >> 2) & 3) / 3f)) * flick;
            // Step through the 8 texture frames over time.
            int frame = (int) (time * 0.75f) + h0 & 7;
            float vTop = frame / 8f, vBot = (frame + 1) / 8f;
            // Vertical quad, horizontally perpendicular to the direction toward the origin.
            float dx = -x, dz = -z;
            float dl = (float) Math.sqrt(dx * dx + dz * dz);
            // A point on the vertical axis through the origin has no horizontal direction to face,
            // so it is skipped.
            if (dl < 1.0e-4f) continue;
            float rx = dz / dl * fw * 0.5f, rz = -dx / dl * fw * 0.5f;
            // This is k*(0.875..1.025), so it can exceed k. The alpha in vertex is capped at 1 for
            // that reason.
            float b = k * (0.75f + 0.25f * flick);
            float yLo = y - fh * 0.20f, yHi = y + fh * 0.80f;          // burns upward off the point
            vertex(vc, last, x - rx, yLo, z - rz, 0f, vBot, b);
            vertex(vc, last, x + rx, yLo, z + rz, 1f, vBot, b);
            vertex(vc, last, x + rx, yHi, z + rz, 1f, vTop, b);
            vertex(vc, last, x - rx, yHi, z - rz, 0f, vTop, b);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, float b) {
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(b, b, b, Math.min(1f, b))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
