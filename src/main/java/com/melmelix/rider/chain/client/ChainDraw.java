package com.melmelix.rider.chain.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Hell Chain dressing. Shared geometry and bent drawing.
 *
 * <p>Loads the link placements from {@code links.json.gz} and draws each link as a set of
 * textured boxes, either from placed link data or spaced along a path.</p>
 */
public final class ChainDraw {

    public static final ResourceLocation LINK =
            MelmeLixMod.id("textures/entity/rider/chain/link.png");

    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/rider/chain/link_glow.png");

    /** Flame overlay texture. */
    public static final ResourceLocation FLAME =
            MelmeLixMod.id("textures/entity/rider/chain/flame.png");

    /** Link length along the run axis, in voxels. */
    public static final float L = 4.2F;

    /** Link width, in voxels. */
    public static final float W = 3.0F;

    /** Bar thickness, in voxels. */
    public static final float T = 0.75F;

    /** Spacing between consecutive link centres along a path, in voxels. */
    public static final float P = 2.6999998F;

    /**
     * Each row is nine floats: centre, run axis and wide axis. Empty until load() succeeds.
     */
    public static float[][] wrap = new float[0][];

    public static float[][] coil = new float[0][];

    public static float[][] grip = new float[0][];

    /** Link counts per loop in {@link #coil}. */
    public static int[] coilLoops = new int[0];

    private static boolean loaded;

    private ChainDraw() {
    }

    public static RenderType base() {
        return RenderType.entityCutoutNoCull(LINK);
    }

    // Texture variant picked from the current ZarathosTex scope.
    public static RenderType glow() {
        return glow(ZarathosTex.scoped());
    }

    public static RenderType flames() {
        return flames(ZarathosTex.scoped());
    }

    public static RenderType glow(boolean angelic) {
        ResourceLocation t = ZarathosTex.of(angelic, GLOW);
        return LateGlow.emissive() ? RenderType.entityTranslucentEmissive(t) : ModRenderTypes.glowDecal(t);
    }

    public static RenderType flames(boolean angelic) {
        ResourceLocation t = ZarathosTex.of(angelic, FLAME);
        return LateGlow.emissive() ? RenderType.entityTranslucentEmissive(t) : ModRenderTypes.glowDecal(t);
    }

    /** Reads the gzipped link data once. Safe to call every frame, the guard stops it after
     * the first success or failure. */
    public static void load() {
        if (loaded) return;
        // Set before reading so a missing or broken file is not retried every frame.
        loaded = true;
        try (InputStream raw = ChainDraw.class.getResourceAsStream(
                "/assets/melmelix/rider/chain/links.json.gz");
             InputStream gz = raw == null ? null : new GZIPInputStream(raw)) {
            // A missing resource leaves all arrays empty; drawing then emits nothing.
            if (raw == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(
                    gz, StandardCharsets.US_ASCII)).getAsJsonObject();
            wrap = read(o.getAsJsonArray("wrap"));
            coil = read(o.getAsJsonArray("coil"));
            grip = read(o.getAsJsonArray("grip"));
            JsonArray loops = o.getAsJsonArray("coil_loops");
            if (loops != null) {
                coilLoops = new int[loops.size()];
                for (int i = 0; i < loops.size(); i++) {
                    coilLoops[i] = loops.get(i).getAsInt();
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("Hell Chain link data unreadable", e);
        }
    }

    private static float[][] read(JsonArray a) {
        if (a == null) return new float[0][];
        float[][] out = new float[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            JsonArray r = a.get(i).getAsJsonArray();
            // Rows are always nine floats: extra values are ignored, short rows are zero-filled.
            out[i] = new float[9];
            int k = 0;
            for (JsonElement e : r) if (k < 9) out[i][k++] = e.getAsFloat();
        }
        return out;
    }

    /** The coil without its first loop, when there is more than one loop. */
    public static float[][] coilAfterThrow() {
        // With one loop or none, nothing is skipped; skip is clamped to the coil length.
        int skip = coilLoops.length > 1 ? coilLoops[0] : 0;
        return Arrays.copyOfRange(coil, Math.min(skip, coil.length), coil.length);
    }

    /**
     * Draw the first {@code count} placed links. Each entry holds a centre, a run axis and a
     * wide axis; the centre is scaled by {@code s}.
     */
    public static void placed(VertexConsumer vc, PoseStack.Pose pose, float[][] links,
                              int count, float s, int light, boolean glow, float alpha) {
        int n = Math.min(count, links.length);
        for (int i = 0; i < n; i++) {
            float[] l = links[i];
            // Only the centre is scaled here; link() scales the box size by s itself.
            link(vc, pose, l[0] * s, l[1] * s, l[2] * s,
                    l[3], l[4], l[5], l[6], l[7], l[8], s, light, glow, alpha);
        }
    }

    /**
     * Draw one link at ({@code cx},{@code cy},{@code cz}). The run axis {@code (tx,ty,tz)} is
     * normalised, the wide axis {@code (wx,wy,wz)} is orthonormalised against it, and the normal
     * axis is run cross wide. {@code s} scales the voxel dimensions. Degenerate axes draw nothing.
     *
     * <p>With {@link LowPerf} on, non-glow links draw only the two long bars.</p>
     */
    public static void link(VertexConsumer vc, PoseStack.Pose pose,
                            float cx, float cy, float cz,
                            float tx, float ty, float tz,
                            float wx, float wy, float wz, float s, int light, boolean glow, float alpha) {
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        // A zero-length run axis has no direction, so the link is skipped.
        if (tl < 1.0e-5f) return;
        tx /= tl;
        ty /= tl;
        tz /= tl;
        // Gram-Schmidt: removes the run component so wide is perpendicular to run.
        float ut = wx * tx + wy * ty + wz * tz;
        wx -= ut * tx;
        wy -= ut * ty;
        wz -= ut * tz;
        float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
        // A wide axis parallel to run leaves no perpendicular part; skipped.
        if (wl < 1.0e-5f) return;
        wx /= wl;
        wy /= wl;
        wz /= wl;
        float nx = ty * wz - tz * wy;
        float ny = tz * wx - tx * wz;
        float nz = tx * wy - ty * wx;
        // Local frame columns (run, wide, normal) prescaled by s, read by corner().
        float[] f = {tx * s, ty * s, tz * s, wx * s, wy * s, wz * s, nx * s, ny * s, nz * s};

        // Half sizes from L, W and T: 2.1, 1.5 and 0.375.
        float hl = 4.2f * 0.5f, hw = 3.0f * 0.5f, ht = 0.75f * 0.5f;
        // Low performance mode skips the end caps, about halving faces per link.
        if (LowPerf.on() && !glow) {
            box(vc, pose, cx, cy, cz, f, -hl, hl, hw - 0.75f, hw, -ht, ht, 0, light, alpha); // top
            box(vc, pose, cx, cy, cz, f, -hl, hl, -hw, -hw + 0.75f, -ht, ht, 1, light, alpha); // bottom
            return;
        }
        box(vc, pose, cx, cy, cz, f, -hl, hl, hw - 0.75f, hw, -ht, ht, 0, light, alpha); // top
        box(vc, pose, cx, cy, cz, f, -hl, hl, -hw, -hw + 0.75f, -ht, ht, 1, light, alpha); // bottom
        // End caps sit between the bars on the wide axis so no volume is drawn twice.
        box(vc, pose, cx, cy, cz, f, hl - 0.75f, hl, -hw + 0.75f, hw - 0.75f, -ht, ht, 2, light, alpha); // end A
        box(vc, pose, cx, cy, cz, f, -hl, -hl + 0.75f, -hw + 0.75f, hw - 0.75f, -ht, ht, 3, light, alpha); // end B
    }

    /**
     * Emit one box. {@code kind} 0 = top bar, 1 = bottom bar, 2 = +end cap, 3 = -end cap.
     * {@code t} runs along the run axis, {@code b} the wide axis, {@code n} the normal axis.
     * Bars draw all six faces; caps draw four.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose pose,
                            float cx, float cy, float cz, float[] f,
                            float t0, float t1, float b0, float b1, float n0, float n1,
                            int kind, int light, float alpha) {
        boolean hub = kind < 2;
        // UV boxes (u, v, w, h) on the 32x16 sheet.
        int[] ring = hub ? new int[]{0, 0, 12, 2} : new int[]{0, 4, 4, 2};
        int[] slot = hub ? new int[]{12, 0, 12, 2} : new int[]{4, 4, 4, 2};
        int[] side = hub ? new int[]{0, 2, 12, 2} : new int[]{8, 4, 4, 2};
        int[] pin = hub ? new int[]{24, 0, 2, 2} : new int[]{12, 4, 2, 2};
        // Kinds 0 and 2 take the outer UV on their positive face, 1 and 3 on the negative one.
        boolean plusB = (kind == 0 || kind == 2);
        if (hub) {
            face(vc, pose, cx, cy, cz, f, 1, b1, +1, t0, t1, n0, n1, 0, plusB ? ring : slot, light, alpha);
            face(vc, pose, cx, cy, cz, f, 1, b0, -1, t0, t1, n0, n1, 0, plusB ? slot : ring, light, alpha);
            face(vc, pose, cx, cy, cz, f, 2, n1, +1, t0, t1, b0, b1, 0, side, light, alpha);
            face(vc, pose, cx, cy, cz, f, 2, n0, -1, t0, t1, b0, b1, 0, side, light, alpha);
            face(vc, pose, cx, cy, cz, f, 0, t1, +1, b0, b1, n0, n1, 1, pin, light, alpha);
            face(vc, pose, cx, cy, cz, f, 0, t0, -1, b0, b1, n0, n1, 1, pin, light, alpha);
        } else {
            face(vc, pose, cx, cy, cz, f, 0, t1, +1, b0, b1, n0, n1, 1, plusB ? ring : slot, light, alpha);
            face(vc, pose, cx, cy, cz, f, 0, t0, -1, b0, b1, n0, n1, 1, plusB ? slot : ring, light, alpha);
            face(vc, pose, cx, cy, cz, f, 2, n1, +1, b0, b1, t0, t1, 1, side, light, alpha);
            face(vc, pose, cx, cy, cz, f, 2, n0, -1, b0, b1, t0, t1, 1, side, light, alpha);
        }
    }

    /**
     * One planar face of a box. {@code k} is the local axis normal to it, {@code c} its
     * coordinate, {@code sgn} (-1 or +1) the facing, {@code a0..a1} the span along axis
     * {@code ua}, which carries U, and {@code b0..b1} the span along the remaining axis, which
     * carries V. {@code r} is the {@code [u, v, w, h]} uv box.
     */
    private static void face(VertexConsumer vc, PoseStack.Pose pose,
                             float cx, float cy, float cz, float[] f,
                             int k, float c, float sgn,
                             float a0, float a1, float b0, float b1,
                             int ua, int[] r, int light, float alpha) {
        // Axes are 0, 1, 2, so the V axis is the one left over: 3 - k - ua.
        int vaxis = 3 - k - ua;
        float u0 = r[0] / 32f, u1 = (r[0] + r[2]) / 32f;
        float v0 = r[1] / 16f, v1 = (r[1] + r[3]) / 16f;
        float nx = f[k * 3], ny = f[k * 3 + 1], nz = f[k * 3 + 2];
        // f is prescaled by s, so the normal is renormalised to unit length.
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx = nx / nl * sgn;
        ny = ny / nl * sgn;
        nz = nz / nl * sgn;
        corner(vc, pose, cx, cy, cz, f, k, c, ua, a0, vaxis, b0, u0, v1, light, alpha, nx, ny, nz);
        corner(vc, pose, cx, cy, cz, f, k, c, ua, a1, vaxis, b0, u1, v1, light, alpha, nx, ny, nz);
        corner(vc, pose, cx, cy, cz, f, k, c, ua, a1, vaxis, b1, u1, v0, light, alpha, nx, ny, nz);
        corner(vc, pose, cx, cy, cz, f, k, c, ua, a0, vaxis, b1, u0, v0, light, alpha, nx, ny, nz);
    }

    /** One face corner. Position is the local box point through the 3x3 frame plus the
     * origin; the normal is the precomputed face normal. */
    private static void corner(VertexConsumer vc, PoseStack.Pose pose,
                               float cx, float cy, float cz, float[] f,
                               int k, float c, int ua, float a, int va, float b,
                               float u, float v, int light, float alpha,
                               float nx, float ny, float nz) {
        // Puts c on axis k, a on the U axis and b on the remaining one.
        float q0 = k == 0 ? c : (ua == 0 ? a : b);
        float q1 = k == 1 ? c : (ua == 1 ? a : b);
        float q2 = k == 2 ? c : (ua == 2 ? a : b);
        float x = cx + f[0] * q0 + f[3] * q1 + f[6] * q2;
        float y = cy + f[1] * q0 + f[4] * q1 + f[7] * q2;
        float z = cz + f[2] * q0 + f[5] * q1 + f[8] * q2;
        vc.addVertex(pose.pose(), x, y, z).setColor(1f, 1f, 1f, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Draw links spaced {@link #P}{@code * s} apart along a polyline, starting at arc length
     * {@code start}, at most {@code max} of them.
     *
     * <p>{@code pts} is a flat x,y,z array. The wide axis starts from {@code (upX,upY,upZ)} and
     * is carried from link to link; {@code parity} sets which links turn it a quarter so
     * neighbours alternate. Returns the link centres as a flat x,y,z array.</p>
     */
    public static float[] along(VertexConsumer vc, PoseStack.Pose pose, float[] pts, float s,
                                float start, int parity, float upX, float upY, float upZ,
                                int light, boolean glow, float alpha, int max) {
        int n = pts.length / 3;
        // Fewer than two points give no segment and no links.
        if (n < 2) return new float[0];
        float pitch = P * s;
        float[] cum = new float[n];
        for (int i = 1; i < n; i++) {
            float dx = pts[i * 3] - pts[i * 3 - 3];
            float dy = pts[i * 3 + 1] - pts[i * 3 - 2];
            float dz = pts[i * 3 + 2] - pts[i * 3 - 1];
            cum[i] = cum[i - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        float total = cum[n - 1];
        // Links fit at start, start + pitch, and so on up to total. Total 10, start 0, pitch 2.7
        // gives floor(3.7) + 1 = 4, capped by max.
        int count = Math.min(max, (int) Math.max(0, Math.floor((total - start) / pitch) + 1));
        float[] centres = new float[count * 3];

        float wx = upX, wy = upY, wz = upZ;
        int seg = 1;
        for (int k = 0; k < count; k++) {
            float sAt = start + k * pitch;
            while (seg < n - 1 && cum[seg] < sAt) seg++;
            // Floor on segment length avoids dividing by zero on repeated points.
            float segLen = Math.max(1.0e-6f, cum[seg] - cum[seg - 1]);
            float fr = Math.min(1.0f, Math.max(0.0f, (sAt - cum[seg - 1]) / segLen));
            int a = (seg - 1) * 3, b = seg * 3;
            float x = pts[a] + (pts[b] - pts[a]) * fr;
            float y = pts[a + 1] + (pts[b + 1] - pts[a + 1]) * fr;
            float z = pts[a + 2] + (pts[b + 2] - pts[a + 2]) * fr;
            float tx = pts[b] - pts[a], ty = pts[b + 1] - pts[a + 1], tz = pts[b + 2] - pts[a + 2];
            float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // A zero-length segment is skipped; its centre stays zero in the returned array.
            if (tl < 1.0e-6f) continue;
            tx /= tl;
            ty /= tl;
            tz /= tl;
            // Carries the previous wide axis and projects it off the new tangent, so links don't
            // twist between segments.
            float d = wx * tx + wy * ty + wz * tz;
            float px = wx - d * tx, py = wy - d * ty, pz = wz - d * tz;
            float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
            // If the carried axis is parallel to the tangent, any horizontal perpendicular is
            // used, else x.
            if (pl < 1e-4f) {
                px = -ty;
                py = tx;
                pz = 0;
                pl = (float) Math.sqrt(px * px + py * py);
                if (pl < 1e-4f) {
                    px = 1;
                    pl = 1;
                }
            }
            wx = px / pl;
            wy = py / pl;
            wz = pz / pl;

            // Alternate which axis is the aperture so neighbouring links interlock.
            float ux = wx, uy = wy, uz = wz;
            // Every other link takes normal in place of wide, a quarter turn, so neighbours
            // interlock.
            if (((k + parity) & 1) == 1) {
                ux = ty * wz - tz * wy;
                uy = tz * wx - tx * wz;
                uz = tx * wy - ty * wx;
            }
            link(vc, pose, x, y, z, tx, ty, tz, ux, uy, uz, s, light, glow, alpha);
            centres[k * 3] = x;
            centres[k * 3 + 1] = y;
            centres[k * 3 + 2] = z;
        }
        return centres;
    }

    /** Transform a point by a 4x4 matrix. */
    public static Vector3f apply(Matrix4f m, float x, float y, float z) {
        return m.transformPosition(x, y, z, new Vector3f());
    }

}
