package com.melmelix.quantum.conqueror.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Conqueror hologram. The avatar and its cape are drawn in layers:
 *
 * <ul>
 *   <li>a depth pass of body and cape (skipped under shader packs);</li>
 *   <li>an emissive translucent skin sheet;</li>
 *   <li><b>ROLLING SCAN</b> (mode 1) — scrolling horizontal scanlines floated
 *       just above the skin;</li>
 *   <li>SWEEP (mode 2) — slower scrolling bands floated a little further out;</li>
 *   <li>a glow pool at the feet.</li>
 * </ul>
 *
 * Outside low-perf mode the alpha flickers, occasionally drops out, and
 * glitch slots shove height bands sideways. The cape is a rippling grid.
 */
public final class ConquerorHologram {
    /** Hologram body texture. */
    public static final net.minecraft.resources.ResourceLocation TEX =
            com.melmelix.MelmeLixMod.id(
                    "textures/entity/conqueror/conqueror_holo.png");

    /** Hologram cape texture. */
    public static final net.minecraft.resources.ResourceLocation CAPE_TEX =
            com.melmelix.MelmeLixMod.id(
                    "textures/entity/conqueror/conqueror_cape_holo.png");

    /** Horizontal scanline texture. */
    public static final net.minecraft.resources.ResourceLocation SCAN =
            com.melmelix.MelmeLixMod.id(
                    "textures/entity/conqueror/holo_scan.png");

    /** Scrolling sweep band texture. */
    public static final net.minecraft.resources.ResourceLocation SWEEP =
            com.melmelix.MelmeLixMod.id(
                    "textures/entity/conqueror/holo_sweep.png");

    private static final net.minecraft.resources.ResourceLocation POOL =
            com.melmelix.MelmeLixMod.id("textures/misc/soft_glow.png");

    /** Scan texture V advanced per model pixel of height. */
    private static final float LINES_PER_PX = 0.5f;

    /**
     * Outward offset of the scan overlay along the face normal; the sweep
     * overlay uses twice this.
     */
    private static final float PROUD = 0.012f;

    private static ConquerorModel<LivingEntity> model;
    private static final Matrix3f NM = new Matrix3f();

    private ConquerorHologram() {}

    private static final int CAPE_COLS = 9;   // grid columns across the cape
    private static final int CAPE_ROWS = 13;  // grid rows down the cape
    private static final float CAPE_TOP = 9.1f;   // half-width at the top (px)
    private static final float CAPE_HEM = 10.3f;  // half-width at the hem (px)
    private static final float CAPE_LEN = 23.4f; // length (px)
    private static final float CAPE_BACK = 3.25f; // behind the torso (z+ in body space, px)

    public static void render(PoseStack pose, MultiBufferSource buffers, float heightBlocks,
                              float yawDeg, float t, int gesture, float alpha) {
        // Nearly invisible holograms and shadow passes draw nothing, so no depth or glow geometry
        // reaches the shadow map.
        if (alpha <= 0.01f || ShaderCompat.shadowPass()) return;
        // The model is built lazily on the first draw and then shared by every hologram.
        if (model == null) model = ConquerorModel.create();
        final boolean low = LowPerf.on();
        final boolean pack = ShaderCompat.shaderPackOn();

        // Idle head sway and gesture pose.
        final float yaw = 22f * Mth.sin(t * 0.017f);
        // Pitch sways between -7 and -1 degrees around a -4 degree centre.
        final float pitch = -4f + 3f * Mth.sin(t * 0.011f + 1f);
        model.pose(0f, 0f, t, yaw, pitch,
                gesture == 1 ? ConquerorModel.HOLD_ADDRESS : 0, 0f);

        // Flicker, occasional dropout, and glitch slots (0 = calm).
        float flicker;
        int glitch;
        if (low) {
            flicker = 1f;
            glitch = 0;
        } else {
            flicker = 0.88f + 0.08f * Mth.sin(t * 0.9f) + 0.04f * Mth.sin(t * 2.7f + 1f);
            // The dropout hash is keyed on 2-tick steps, so a dropout lasts 2 ticks, hitting about
            // 3.5% of steps.
            boolean shatter = hash((int) (t / 2f)) > 0.965f;     // rare dropout
            glitch = (int) (t / 7f);                              // glitch slot
            flicker *= shatter ? 0.45f : 1f;
            // Only about 14% of 7-tick slots keep their glitch; the rest are reset to calm, since
            // 0 means no shove.
            if (hash(glitch * 31 + 7) <= 0.86f) glitch = 0;
        }
        final float hoverFlicker = Mth.clamp(alpha * flicker, 0f, 1f);
        // Scale the model to the requested height in blocks.
        final float s = heightBlocks / 2.240625f;

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180f - yawDeg));
        pose.scale(s, s, s);
        // The negative scale flips X and Y for model space, and the translate lifts the model so
        // its feet sit at the entity origin.
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.5f, 0f);

        // Layer 0 — depth pass of body and cape, flushed right away.
        if (!pack) {
            final RenderType depthBody = ModRenderTypes.holoDepth(TEX);
            final RenderType depthCape = ModRenderTypes.holoDepth(CAPE_TEX);
            sheet(pose, buffers.getBuffer(depthBody), 0, t, glitch, 0f, 255, 255, 255, 255);
            cape(pose, buffers.getBuffer(depthCape), 0, t, glitch, 0f, 255, 255, 255, 255);
            // The depth layers must reach the depth buffer before the translucent layers, so they
            // are flushed at once when the source allows it; otherwise they stay in the batch
            // order.
            if (buffers instanceof MultiBufferSource.BufferSource mbs) {
                mbs.endBatch(depthBody);
                mbs.endBatch(depthCape);
            }
        }

        // Layer 0b — emissive skin and cape.
        final VertexConsumer skinGlow = buffers.getBuffer(
                RenderType.entityTranslucentEmissive(TEX));
        sheet(pose, skinGlow, 0, t, glitch, 0f, 225, 240, 255, (int) (hoverFlicker * 215f));
        cape(pose, buffers.getBuffer(RenderType.entityTranslucentEmissive(CAPE_TEX)),
                0, t, glitch, 0f, 225, 240, 255, (int) (hoverFlicker * 180f));

        if (!low) {
            // Without a shader pack, the eyes render type is used and colour is scaled by alpha,
            // so a faded overlay just darkens.
            final RenderType scanHolo = pack ? RenderType.entityTranslucentEmissive(SCAN) : RenderType.eyes(SCAN);
            final RenderType sweepHolo = pack ? RenderType.entityTranslucentEmissive(SWEEP) : RenderType.eyes(SWEEP);
            final int a = (int) (hoverFlicker * (pack ? 255f : 105f));

            // Layer 1 — ROLLING SCAN (mode 1): scrolling scanlines.
            VertexConsumer scanBuf = buffers.getBuffer(scanHolo);
            // Under a shader pack the colour stays fixed and alpha carries the fade; without one
            // RGB is premultiplied and alpha is 255. For example a=105 gives RGB 61, 88, 105.
            sheet(pose, scanBuf, 1, t, glitch, PROUD, pack ? 150 : a * 150 / 255,
                    pack ? 215 : a * 215 / 255, pack ? 255 : a, pack ? (int) (hoverFlicker * 120f) : 255);
            cape(pose, scanBuf, 1, t, glitch, PROUD, pack ? 150 : a * 150 / 255,
                    pack ? 215 : a * 215 / 255, pack ? 255 : a, pack ? (int) (hoverFlicker * 120f) : 255);

            // Layer 2 — SWEEP (mode 2): scrolling bands.
            final int s2 = (int) (hoverFlicker * (pack ? 255f : 150f));
            VertexConsumer sweepBuf = buffers.getBuffer(sweepHolo);
            sheet(pose, sweepBuf, 2, t, glitch, PROUD * 2f, pack ? 200 : s2 * 200 / 255,
                    pack ? 236 : s2 * 236 / 255, pack ? 255 : s2, pack ? (int) (hoverFlicker * 150f) : 255);
            cape(pose, sweepBuf, 2, t, glitch, PROUD * 2f, pack ? 200 : s2 * 200 / 255,
                    pack ? 236 : s2 * 236 / 255, pack ? 255 : s2, pack ? (int) (hoverFlicker * 150f) : 255);
        }

        // The pose is popped before the pool is drawn, so the pool uses unscaled entity space and
        // its radius is in blocks.
        pose.popPose();

        if (!low && !pack) {
            // Layer 3 — cyan foot pool.
            float r = heightBlocks * 0.30f, y = 0.06f;
            int pa = (int) (hoverFlicker * 110f);
            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(POOL));
            var p = pose.last();
            // Four corners make one flat quad of half-size 0.30 × height, just above the ground.
            pool(vc, p, -r, y, -r, 0f, 0f, pa);
            pool(vc, p, -r, y, r, 0f, 1f, pa);
            pool(vc, p, r, y, r, 1f, 1f, pa);
            pool(vc, p, r, y, -r, 1f, 0f, pa);
        }
    }

    private static void pool(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                             float u, float v, int a) {
        // The colour is premultiplied by a; vertex alpha stays 255.
        vc.addVertex(p.pose(), x, y, z).setColor(90 * a / 255, 170 * a / 255, a, 255)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(p, 0f, 1f, 0f);
    }

    // ------------------------------------------------------------------
    // Sheet emission
    // ------------------------------------------------------------------

    /**
     * Emits every model face, skipping faces turned away from the camera.
     * Mode: 0 = skin texture UVs, 1 = scrolling scanlines, 2 = scrolling sweep
     * bands; in modes 1 and 2 V follows the vertex height. Full-bright light.
     */
    private static void sheet(PoseStack pose, VertexConsumer vc, int mode, float t,
                              int glitch, float proud, int r, int g, int b, int a) {
        // Nothing is emitted when alpha is at most 2 or the colour is black.
        if (a <= 2 || (r | g | b) == 0) return;
        final var view = pose.last().pose();
        final var viewN = pose.last().normal();
        final PoseStack local = new PoseStack();
        final Vector3f n = new Vector3f(), c = new Vector3f(), nv = new Vector3f();
        final Vector3f[] q = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        final float scroll = mode == 1 ? t * 0.02f
                : mode == 2 ? -(t * 0.0065f) : 0f;
        // One face record is 23 floats: a normal (3) followed by four corners of position (3) and
        // UV (2).
        model.faces(local, false, (p, face) -> {
            float[] f = face.faces();
            Matrix4f m = p.pose();
            m.normal(NM);
            for (int o = 0; o < f.length; o += 23) {
                // face normal, used to push overlays outward
                NM.transform(f[o], f[o + 1], f[o + 2], n).normalize();
                // displaced quad corners and their centroid
                c.zero();
                for (int k = 0; k < 4; k++) {
                    int i = o + 3 + k * 5;
                    // Model positions are in pixels; dividing by 16 gives blocks.
                    m.transformPosition(f[i] / 16f, f[i + 1] / 16f, f[i + 2] / 16f, q[k]);
                    q[k].add(n.x * proud, n.y * proud, n.z * proud);
                    // The shove is keyed on the height after the proud offset, so all layers of
                    // one band shift together.
                    if (glitch != 0) q[k].x += shove(q[k].y, glitch); // glitch shove
                    c.add(q[k]);
                }
                c.mul(0.25f);                             // centroid in model space
                view.transformPosition(c);                // → view space
                viewN.transform(n, nv);                   // normal in view space
                // The camera sits at the view-space origin, so a non-negative
                // dot(normal, centroid) means the face is turned away.
                if (nv.dot(c) >= 0f) continue;
                for (int k = 0; k < 4; k++) {
                    int i = o + 3 + k * 5;
                    float vu = f[i + 3], vv = f[i + 4];
                    if (mode != 0) {
                        vu = 0.5f;
                        float py = q[k].y * 16f;     // height in model px
                        // Mode 1 repeats V every 2 model px of height; mode 2 repeats it every 46
                        // px and scrolls the other way, more slowly.
                        vv = mode == 1 ? py * LINES_PER_PX + scroll
                                : py / 46f + scroll;
                    }
                    vc.addVertex(view, q[k].x, q[k].y, q[k].z).setColor(r, g, b, a)
                            .setUv(vu, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0xF000F0).setNormal(nv.x, nv.y, nv.z);
                }
            }
        });
    }

    /**
     * The cape: a CAPE_COLS × CAPE_ROWS grid behind the torso that widens and
     * billows toward the hem with two rippling waves. All quads share one view
     * normal. Modes and UV handling match {@link #sheet}. Full-bright light.
     */
    private static void cape(PoseStack pose, VertexConsumer vc, int mode, float t,
                             int glitch, float proud, int r, int g, int b, int a) {
        if (a <= 2 || (r | g | b) == 0) return;
        final var view = pose.last().pose();
        final var viewN = pose.last().normal();
        // The cape uses a single normal, body +Z in view space, and is never back-face culled.
        final Vector3f nv = viewN.transform(new Vector3f(0f, 0f, 1f));
        final float scroll = mode == 1 ? t * 0.02f
                : mode == 2 ? -(t * 0.0065f) : 0f;
        // Two-row rolling buffer: each grid vertex is computed once and shared
        // by the quads above and below it.
        final float[][] row = new float[2][((CAPE_COLS - 1) + 1) * 3];
        for (int j = 0; j < CAPE_ROWS; j++) {
            float fy = j / (float) (CAPE_ROWS - 1);
            // The cape top starts 0.4 px below the origin and runs CAPE_LEN px down. At the hem,
            // fy 1 gives (0.4+23.4)/16, which is about 1.49.
            float y = (0.4f + CAPE_LEN * fy) / 16f;
            float halfW = Mth.lerp(fy, CAPE_TOP, CAPE_HEM); // widens toward the hem
            float[] cur = row[j & 1];
            for (int i = 0; i < CAPE_COLS; i++) {
                float u = i / (float) (CAPE_COLS - 1);
                // two-wave ripple whose amplitude grows toward the hem
                float billow = fy * fy * (0.9f * Mth.sin(t * 0.045f + u * 3.1f)
                        + 0.4f * Mth.sin(t * 0.09f + u * 7.0f + fy * 4f));
                float cz = (CAPE_BACK + 0.6f * fy + 0.9f * fy * fy
                        + billow + proud * 16f) / 16f;
                float cx = (-halfW + 2f * halfW * u) / 16f
                        + (glitch != 0 ? shove(y, glitch) : 0f);
                cur[i * 3] = cx;
                cur[i * 3 + 1] = y;
                cur[i * 3 + 2] = cz;
            }
            // The first row only fills the buffer; quads need two rows.
            if (j == 0) continue;
            float[] prev = row[(j - 1) & 1];
            float fy0 = (j - 1) / (float) (CAPE_ROWS - 1);
            for (int i = 0; i < CAPE_COLS - 1; i++) {
                // U runs from 1 to 0 across the columns, which mirrors the cape texture
                // horizontally.
                float u0 = 1f - i / (float) (CAPE_COLS - 1);
                float u1 = 1f - (i + 1) / (float) (CAPE_COLS - 1);
                // U runs mirrored across the grid
                capeVertex(vc, view, nv, prev, i, u0, fy0, mode, scroll, r, g, b, a);
                capeVertex(vc, view, nv, prev, i + 1, u1, fy0, mode, scroll, r, g, b, a); // top
                capeVertex(vc, view, nv, cur, i + 1, u1, fy, mode, scroll, r, g, b, a);
                capeVertex(vc, view, nv, cur, i, u0, fy, mode, scroll, r, g, b, a); // bottom
            }
        }
    }

    private static void capeVertex(VertexConsumer vc, Matrix4f view, Vector3f nv,
                                   float[] g, int i, float u, float fy, int mode,
                                   float scroll, int r, int g2, int b, int a) {
        float vu = u, vv = fy;
        float x = g[i * 3], y = g[i * 3 + 1], z = g[i * 3 + 2];
        if (mode != 0) {
            vu = 0.5f;
            float py = y * 16f;                           // height in model px
            vv = mode == 1 ? py * LINES_PER_PX + scroll : py / 46f + scroll;
        }
        vc.addVertex(view, x, y, z).setColor(r, g2, b, a)
                .setUv(vu, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(nv.x, nv.y, nv.z);
    }

    /**
     * Glitch shove: for a given glitch slot, some 3-px height bands shift
     * sideways by up to ±0.11.
     */
    private static float shove(float y, int glitch) {
        // Height is grouped into 3-px bands, so y 0.5 falls in band floor(8/3) = 2.
        int band = Mth.floor(y * 16f / 3f);
        float h = hash(band * 131 + glitch * 17);
        // About 22% of bands shift in a glitch slot, by between -0.11 and +0.11 blocks.
        return h > 0.78f ? (hash(band + glitch) - 0.5f) * 0.22f : 0f;
    }

    private static float hash(int i) {
        // Integer overflow in the multiply is intended mixing; the low 16 bits map onto 0 to 1.
        int h = i * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535f;
    }
}
