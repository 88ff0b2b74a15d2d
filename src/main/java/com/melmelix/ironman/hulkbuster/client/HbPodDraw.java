package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.deploy.HbRegion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws single regions of the rigged Hulkbuster mesh, the procedural pod shell
 * that carries them, and the pod's launch jet.
 */
public final class HbPodDraw {
    /** The pod shell's texture page and its emissive layer. */
    public static final ResourceLocation POD = MelmeLixMod.id("textures/entity/hulkbuster/region_pod.png");
    public static final ResourceLocation POD_GLOW = MelmeLixMod.id("textures/entity/hulkbuster/region_pod_glow.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    private HbPodDraw() {
    }

    // --------------------------------------------------------------------- the part

    // Quad records are 24 floats laid out as
    // [glow flag, nx, ny, nz, then per corner x,y,z,u,v], positions in model
    // pixels. Only quads with a non-zero glow flag are drawn in the glow pass.
    private static final int STRIDE = 24;

    /** The torso mesh split into front and back quads by depth. Built once. */
    private static float[] torsoFront, torsoBack;

    private static float[] torso(int filter) {
        float[][] d = HulkbusterMesh.data();
        // If no mesh is loaded yet, an empty array comes back and nothing is cached, so the split
        // is tried again on the next call.
        if (d == null) return new float[0];
        // The split is cached once the mesh data loads. If the mesh data changes later, the cached
        // arrays would be stale.
        if (torsoFront == null) {
            float[] q = d[1];
            int n = q.length / STRIDE;
            boolean[] isBack = new boolean[n];
            int back = 0;
            for (int i = 0; i < n; i++) {
                int o = i * STRIDE;
                // Each corner's z is read from the fixed offsets 6, 11, 16 and 21, which follow
                // from 4 header floats plus 5 floats per corner. A quad whose mean depth is past
                // 7.2 model pixels goes to the back list.
                float z = (q[o + 6] + q[o + 11] + q[o + 16] + q[o + 21]) * 0.25f;
                isBack[i] = z > 7.2f;
                back += isBack[i] ? 1 : 0;
            }
            float[] f = new float[(n - back) * STRIDE];
            float[] b = new float[back * STRIDE];
            int fi = 0, bi = 0;
            for (int i = 0; i < n; i++) {
                if (isBack[i]) { System.arraycopy(q, i * STRIDE, b, bi, STRIDE); bi += STRIDE; }
                else { System.arraycopy(q, i * STRIDE, f, fi, STRIDE); fi += STRIDE; }
            }
            torsoFront = f;
            torsoBack = b;
        }
        // Any filter other than 2, including 1, returns the front split.
        return filter == 2 ? torsoBack : torsoFront;
    }

    /** The child bone drawn together with the given bone, or -1 if it has none.
     *  Child bones ride with their parent rather than drawing on their own. */
    private static int child(int bone) {
        return switch (bone) {
            case 2 -> 3;
            case 4 -> 5;
            case 6 -> 7;
            case 8 -> 9;
            default -> -1;
        };
    }

    private static boolean isChild(int bone) {
        return bone == 3 || bone == 5 || bone == 7 || bone == 9;
    }

    /**
     * Draws one region of the rigged suit as posed by the animator, child bones
     * riding their parent.
     *
     * @param mask  for the torso/head region, 1 leaves out bone 0 and 2 leaves out bone 1
     */
    public static void region(PoseStack pose, MultiBufferSource buffers, int light,
                              HulkbusterAnimator anim, HbRegion r, int mask, boolean glow) {
        float[][] d = HulkbusterMesh.data();
        if (d == null) return;
        HulkbusterDraw.apply(anim);
        pose.pushPose();
        // This flips X and Y to move from model space, which is Y-down, into world space. The
        // translate of about 1.5 blocks then puts the model's origin at the pose origin.
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);

        ModelPart root = HulkbusterDraw.model();
        root.translateAndRotate(pose);

        boolean lit = glow && !ShaderCompat.shadowPass();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(HulkbusterDraw.TEXTURE));
        // A second, full-bright emissive pass runs only when glow is asked for and this is not a
        // shadow pass.
        for (int pass = 0; pass < (lit ? 2 : 1); pass++) {
            if (pass == 1) vc = buffers.getBuffer(RenderType.eyes(HulkbusterDraw.GLOW));
            for (int b : r.bones) {
                // Child bones are skipped here because their parent draws them inside its own
                // transform. Drawing them again would double them.
                if (isChild(b)) continue; // ridden by its parent below
                if (r == HbRegion.TORSO_HEAD && ((mask == 1 && b == 0) || (mask == 2 && b == 1))) continue;
                var part = HulkbusterDraw.bone(b);
                pose.pushPose();
                part.translateAndRotate(pose);
                // Bone 1 with a non-zero r.torso draws only the front or back split of the torso
                // mesh. Every other bone draws its full quad list.
                float[] q = b == 1 && r.torso != 0 ? torso(r.torso) : d[b];
                // 0xF000F0 is full block and sky light, so the glow layer ignores world lighting.
                quads(pose.last(), q, vc, pass == 1 ? 0xF000F0 : light, pass == 1);
                int c = child(b);
                // A child is drawn only if the region includes it, so a region can hold a parent
                // without its child.
                if (c >= 0 && r.draws(c)) {
                    pose.pushPose();
                    HulkbusterDraw.bone(c).translateAndRotate(pose);
                    quads(pose.last(), d[c], vc, pass == 1 ? 0xF000F0 : light, pass == 1);
                    pose.popPose();
                }
                pose.popPose();
            }
        }
        pose.popPose();
    }

    private static void quads(PoseStack.Pose p, float[] q, VertexConsumer vc, int light, boolean glowOnly) {
        // The glow layer is pushed slightly out along the normal so it does not
        // z-fight the base layer.
        float push = glowOnly ? 0.03f : 0f;
        // The loop condition ignores a short trailing record instead of reading past the array.
        for (int o = 0; o + STRIDE <= q.length; o += STRIDE) {
            if (glowOnly && q[o] == 0f) continue;
            float nx = q[o + 1], ny = q[o + 2], nz = q[o + 3];
            for (int c = 0; c < 4; c++) {
                int k = o + 4 + c * 5;
                // Each corner is pushed out along the quad normal in model pixels, then divided by
                // 16 to get blocks.
                vc.addVertex(p, (q[k] + nx * push) / 16f, (q[k + 1] + ny * push) / 16f, (q[k + 2] + nz * push) / 16f)
                        .setColor(-1).setUv(q[k + 3], q[k + 4]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(p, nx, ny, nz);
            }
        }
    }

    public static void quad(VertexConsumer vc, PoseStack.Pose p, Vector3f a, Vector3f b,
                            Vector3f c, Vector3f d, float u0, float v0, float u1, float v1,
                            float tex, int light, int colour) {
        // The face normal comes from the two edges at corner a. If a is degenerate, the edges at b
        // are used instead. If both fail, it falls back to +Y so normalize never divides by zero.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        if (n.lengthSquared() < 1e-12f) n = new Vector3f(c).sub(b).cross(new Vector3f(a).sub(b));
        if (n.lengthSquared() < 1e-12f) n.set(0, 1, 0);
        n.normalize();
        // Corners a and b take v1 and corners c and d take v0. The face's bottom edge therefore
        // maps to the bottom of the texture zone.
        vertex(vc, p, a, u0 / tex, v1 / tex, light, colour, n);
        vertex(vc, p, b, u1 / tex, v1 / tex, light, colour, n);
        vertex(vc, p, c, u1 / tex, v0 / tex, light, colour, n);
        vertex(vc, p, d, u0 / tex, v0 / tex, light, colour, n);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, Vector3f v,
                               float u, float t, int light, int colour, Vector3f n) {
        vc.addVertex(p, v.x, v.y, v.z).setColor(colour).setUv(u, t)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, n.x, n.y, n.z);
    }

    /** A six-sided procedural box with per-face scaled UVs. */
    public static void box(VertexConsumer vc, PoseStack.Pose p,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           int[] zone, float tex, int light, int colour) {
        Vector3f[] v = {
                new Vector3f(x0, y0, z0), new Vector3f(x1, y0, z0), new Vector3f(x1, y1, z0), new Vector3f(x0, y1, z0),
                new Vector3f(x0, y0, z1), new Vector3f(x1, y0, z1), new Vector3f(x1, y1, z1), new Vector3f(x0, y1, z1),
        };
        float w = x1 - x0, h = y1 - y0, dz = z1 - z0;
        face(vc, p, v[1], v[0], v[3], v[2], w, h, zone, tex, light, colour);
        face(vc, p, v[4], v[5], v[6], v[7], w, h, zone, tex, light, colour);
        face(vc, p, v[0], v[4], v[7], v[3], dz, h, zone, tex, light, colour);
        face(vc, p, v[5], v[1], v[2], v[6], dz, h, zone, tex, light, colour);
        face(vc, p, v[3], v[7], v[6], v[2], w, dz, zone, tex, light, colour);
        face(vc, p, v[0], v[1], v[5], v[4], w, dz, zone, tex, light, colour);
    }

    /** A box face, UVs scaled by its own size and clamped to the zone, so a
     *  thin edge carries less texture than a broad side. */
    public static void face(VertexConsumer vc, PoseStack.Pose p,
                            Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                            float w, float h, int[] zone, float tex, int light, int colour) {
        // World size is turned into pixels at 16 per block, at least 1 pixel and at most the zone
        // size. For example, a 0.25-block edge in a 64-wide zone uses 4 pixels, centred with u0 =
        // zone u + 30.
        float uw = Math.min(zone[2], Math.max(1f, w * 16f));
        float vh = Math.min(zone[3], Math.max(1f, h * 16f));
        float u0 = zone[0] + (zone[2] - uw) * 0.5f;
        // The V range is anchored to the bottom of the zone, so short faces take the lower strip.
        float v0 = zone[1] + zone[3] - vh;
        quad(vc, p, a, b, c, d, u0, v0, u0 + uw, v0 + vh, tex, light, colour);
    }

    // --------------------------------------------------------------------- the pod
    /**
     * Draws both halves of the pod shell around the given centre. Each half is
     * hinged at the {@code +Z} edge and swings by {@code open * OPEN_DEG}
     * degrees; {@code grow} scales the halves up from the hinge. While
     * {@code burn} is lit and the pod is still mostly shut, a glow is drawn
     * under the nozzle.
     */
    public static void shell(PoseStack pose, MultiBufferSource buffers, int light,
                             float cx, float cy, float cz,
                             float sx, float sy, float sz, float open, float grow,
                             boolean glow, float burn) {
        // A nearly ungrown pod is skipped entirely.
        if (grow <= 0.01f) return;

        // Each half-extent gets 0.1 block of padding so the shell clears its contents.
        float hx = sx * 0.5f + 0.1f, hz = sz * 0.5f + 0.1f, hy = sy * 0.5f + 0.1f;
        // Outline of one half in X/Z, with chamfered corners.
        float ch = Math.min(hx, hz) * 0.32f, cap = Math.min(hx, hz) * 0.42f + 0.08f;
        float[][] line = {{0, hz}, {hx - ch, hz}, {hx, hz - ch}, {hx, -hz + ch}, {hx - ch, -hz}, {0, -hz}};

        boolean lit = glow && !ShaderCompat.shadowPass();
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // The pose moves to the hinge at the +Z edge, rotates and scales about it, then moves
            // back by hz. This way the halves swing and grow from the hinge, not from the centre.
            pose.translate(cx, cy, cz + hz);
            // The two halves turn in opposite directions because side is -1 or +1.
            pose.mulPose(Axis.YP.rotationDegrees(-side * OPEN_DEG * open));
            // The pod starts at a quarter of its size, so it never collapses to a point while
            // growing.
            float g = 0.25f + 0.75f * grow;
            pose.scale(g, g, g);
            pose.translate(0f, 0f, -hz);
            half(buffers.getBuffer(RenderType.entityCutoutNoCull(POD)), pose.last(), line, side, hy, cap, light, false);
            if (lit)
                half(buffers.getBuffer(RenderType.eyes(POD_GLOW)), pose.last(), line, side, hy, cap, 0xF000F0, true);
            pose.popPose();
        }

        // Nozzle glow below the pod while it is still mostly shut.
        if (burn > 0.02f && lit && open < 0.5f) {
            pose.pushPose();
            pose.translate(cx, cy - hy - cap - 0.01f, cz);
            float r = Math.min(hx, hz) * 0.45f;
            // Burn is mapped to 0–255 and clamped. The result is used as a grey colour on the
            // emissive layer, which sets the glow brightness.
            int a = Math.min(255, (int) (burn * 255));
            int col = 0xFF000000 | (a << 16) | (a << 8) | a;
            quad(buffers.getBuffer(RenderType.eyes(POD_GLOW)), pose.last(),
                    new Vector3f(-r, 0, r), new Vector3f(r, 0, r), new Vector3f(r, 0, -r), new Vector3f(-r, 0, -r),
                    NOZZLE[0], NOZZLE[1], NOZZLE[0] + NOZZLE[2], NOZZLE[1] + NOZZLE[3], 128f, 0xF000F0, col);
            pose.popPose();
        }
    }

    private static void half(VertexConsumer vc, PoseStack.Pose p, float[][] line, int side,
                             float hy, float cap, int light, boolean glowPass) {
        float run = 0f;
        float inset = 0.42f;
        for (int i = 0; i + 1 < line.length; i++) {
            // Mirroring X by side makes the left half; its winding is reversed below to keep the
            // faces pointing outward.
            float ax = line[i][0] * side, az = line[i][1];
            float bx = line[i + 1][0] * side, bz = line[i + 1][1];
            float w = (float) Math.hypot(bx - ax, bz - az);

            // Outer wall corners, and the inset rims above and below it.
            Vector3f a0 = new Vector3f(ax, -hy, az), b0 = new Vector3f(bx, -hy, bz);
            Vector3f b1 = new Vector3f(bx, hy, bz), a1 = new Vector3f(ax, hy, az);
            Vector3f at = new Vector3f(ax * inset, hy + cap, az * inset);
            Vector3f bt = new Vector3f(bx * inset, hy + cap, bz * inset);
            Vector3f ab = new Vector3f(ax * inset, -hy - cap, az * inset);
            Vector3f bb = new Vector3f(bx * inset, -hy - cap, bz * inset);

            // run is the distance walked along the outline so far. It lays the texture out
            // continuously around the chamfers and is clamped so u0 always stays inside the zone.
            float u0 = SIDE[0] + Math.min(run * 16f, SIDE[2] - 1f);
            float u1 = SIDE[0] + Math.min((run + w) * 16f, SIDE[2]);
            float vh = Math.min(SIDE[3], hy * 32f);
            float cu0 = CAP[0] + Math.min(run * 16f, CAP[2] - 1f);
            float cu1 = CAP[0] + Math.min((run + w) * 16f, CAP[2]);
            float cv = Math.min(CAP[3], cap * 20f + 4f);
            float cv0 = CAP[1] + CAP[3] - cv, cv1 = CAP[1] + CAP[3];

            if (side < 0) {
                quad(vc, p, b0, a0, a1, b1, u1, SIDE[1] + SIDE[3] - vh, u0, SIDE[1] + SIDE[3], 128f, light, -1);
                quad(vc, p, b1, a1, at, bt, cu1, cv0, cu0, cv1, 128f, light, -1);
                quad(vc, p, a0, b0, bb, ab, cu0, cv0, cu1, cv1, 128f, light, -1);
            } else {
                quad(vc, p, a0, b0, b1, a1, u0, SIDE[1] + SIDE[3] - vh, u1, SIDE[1] + SIDE[3], 128f, light, -1);
                quad(vc, p, a1, b1, bt, at, cu0, cv0, cu1, cv1, 128f, light, -1);
                quad(vc, p, b0, a0, ab, bb, cu1, cv0, cu0, cv1, 128f, light, -1);
            }
            if (!glowPass) {
            // The inner skin runs a shade under the outer, so the wall has a
            // thickness instead of being a flat card.
            float s = 1f - 0.06f / Math.max(0.2f, Math.min(Math.abs(line[3][0]), Math.abs(line[0][1])));
            Vector3f ia0 = new Vector3f(a0).mul(s, 1f, s), ib0 = new Vector3f(b0).mul(s, 1f, s);
            Vector3f ib1 = new Vector3f(b1).mul(s, 1f, s), ia1 = new Vector3f(a1).mul(s, 1f, s);
            float iu0 = INNER[0] + Math.min(run * 16f, INNER[2] - 1f);
            float iu1 = INNER[0] + Math.min((run + w) * 16f, INNER[2]);
            float ivh = Math.min(INNER[3], hy * 32f);
            if (side < 0)
                quad(vc, p, ia0, ib0, ib1, ia1, iu0, INNER[1] + INNER[3] - ivh, iu1, INNER[1] + INNER[3], 128f, light, -1);
            else
                quad(vc, p, ib0, ia0, ia1, ib1, iu1, INNER[1] + INNER[3] - ivh, iu0, INNER[1] + INNER[3], 128f, light, -1);
            }
            run += w;
        }

        // The glow pass draws only the outer wall and the rims, so that glowing texels stay on the
        // outside.
        if (glowPass) return;
        // Flat edge strips at both ends of the outline, joining the outer and
        // inner walls.
        for (int e = 0; e < 2; e++) {
            float z = e == 0 ? line[0][1] : line[line.length - 1][1];
            // The end strip is about 0.12 blocks deep, with the same floor against small sizes.
            float zi = z * (1f - 0.12f / Math.max(0.2f, Math.abs(z)));
            Vector3f a = new Vector3f(0, -hy, z), b = new Vector3f(0, -hy, zi);
            Vector3f c = new Vector3f(0, hy, zi), d = new Vector3f(0, hy, z);
            // Which corner order is used depends on both the side and the end, so each strip faces
            // outward on both halves.
            if ((side > 0) == (e == 0)) quad(vc, p, d, c, b, a, EDGE[0], EDGE[1], EDGE[0] + 3f, EDGE[1] + Math.min(EDGE[3], hy * 32f), 128f, light, -1);
            else quad(vc, p, a, b, c, d, EDGE[0], EDGE[1], EDGE[0] + 3f, EDGE[1] + Math.min(EDGE[3], hy * 32f), 128f, light, -1);
        }

        // The bottom plate of this half, each half taking one half of the
        // nozzle zone.
        float r = Math.abs(line[3][0]) * 0.42f, rz = Math.abs(line[0][1]) * 0.42f;
        Vector3f n0 = new Vector3f(0, -hy - cap, rz), n1 = new Vector3f(side * r, -hy - cap, rz);
        Vector3f n2 = new Vector3f(side * r, -hy - cap, -rz), n3 = new Vector3f(0, -hy - cap, -rz);
        // Each half samples its own half of the nozzle zone, so together the two plates show the
        // whole image.
        float nu = side > 0 ? NOZZLE[0] + NOZZLE[2] * 0.5f : NOZZLE[0];
        if (side < 0) quad(vc, p, n0, n1, n2, n3, nu, NOZZLE[1], nu + NOZZLE[2] * 0.5f, NOZZLE[1] + NOZZLE[3], 128f, light, -1);
        else quad(vc, p, n1, n0, n3, n2, nu, NOZZLE[1], nu + NOZZLE[2] * 0.5f, NOZZLE[1] + NOZZLE[3], 128f, light, -1);
    }

    // Texture zones on the pod page: u, v, width, height in pixels.
    private static final int[] SIDE = {0, 0, 64, 64};      // outer wall
    private static final int[] CAP = {64, 0, 64, 32};      // top and bottom rims
    private static final int[] INNER = {64, 32, 64, 32};   // lining
    private static final int[] NOZZLE = {0, 64, 32, 32};   // bottom plates and burn glow
    private static final int[] EDGE = {32, 64, 32, 32};    // end strips
    private static final float TEX = 128f;

    // --------------------------------------------------------------------- fx

    /** How far, in degrees, each half swings at full open. */
    public static final float OPEN_DEG = 118f;
    public static final float SHELL = 0.06f;

    /**
     * The pod's launch burn. Deferred to the late glow pass when that is
     * active, otherwise drawn straight away on an emissive layer.
     */
    public static void jet(PoseStack pose, MultiBufferSource buffers,
                           Vector3f at, Vector3f dir, float length, float radius, float bright) {
        if (bright <= 0.02f || ShaderCompat.shadowPass()) return;
        Matrix4f m = pose.last().pose();
        Vector3f w = m.transformPosition(new Vector3f(at));
        Vector3f d = m.transformDirection(new Vector3f(dir)).normalize();
        Vec3 a = new Vec3(w.x, w.y, w.z), dv = new Vec3(d.x, d.y, d.z);
        // The burn is captured here in pose space rather than world space. Beyond 256 blocks from
        // that origin it is skipped; the distance is compared squared to avoid a square root.
        if (a.lengthSqr() > 256d * 256d) return; // too far away to draw
        // Wall-clock animation phase, in 50 ms steps. The modulus wraps it every 100 seconds,
        // which keeps the float small enough to stay precise.
        float time = (System.nanoTime() % 100_000_000_000L) / 50_000_000f;

        if (LateGlow.deferring()) {
            boolean emissive = LateGlow.emissive();
            // The emissive flag is read now, not when the deferred draw runs, so both paths use
            // the same choice made at this point.
            LateGlow.defer((ps, b) -> HulkbusterFx.jet(
                    b.getBuffer(emissive ? RenderType.eyes(WHITE) : LateGlow.glowType()), ps.last().pose(),
                    a, dv, Vec3.ZERO, length, radius, bright, time, emissive));
        } else {
            // An identity matrix goes in because a and dv were already run through the pose above.
            // Transforming them again would apply the pose twice.
            HulkbusterFx.jet(buffers.getBuffer(RenderType.eyes(WHITE)), new Matrix4f(),
                    a, dv, Vec3.ZERO, length, radius, bright, time, true);
        }
    }
}
