package com.melmelix.quantum.belt.client;

import com.melmelix.earth10005.client.FaceUvCube;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reveals a suit one texture pixel at a time. Every face of every part is cut along the
 * texture's pixel grid, fully transparent pixels are dropped, and each remaining texel is
 * ordered by its distance from an origin along its part's joint chain.
 */
public final class SuitReveal {

    public static final float RIM = 1.6f;      // width of the bright band behind the reveal front
    public static final float SHIMMER = 4.0f;  // width of the faint tail past the rim

    static final String[] PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
    // Pivot of each part relative to the root; moves texel centers into root space.
    private static final float[][] PIVOTS = {
            {0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9f, 12, 0}, {1.9f, 12, 0}
    };
    // Joint each part's distance is measured through; null measures straight from the origin.
    private static final float[][] JOINTS = {
            {0, 0, -1}, null, {-4.5f, 1, 0}, {4.5f, 1, 0}, {-2, 12, 0}, {2, 12, 0}
    };

    /**
     * Distance of a point from the origin, going through the part's joint when it has one.
     */
    private static float along(int part, float[] p, float[] origin) {
        // A part with a joint measures origin-to-joint plus joint-to-point, so a texel's distance
        // follows the limb rather than a straight line through the body.
        float[] j = JOINTS[part];
        return j == null ? dist(p, origin) : dist(j, origin) + dist(p, j);
    }
    // Per-texel record: four corners of {x,y,z,u,v}, then the face normal {nx,ny,nz},
    // the reveal distance and the opaque flag.
    private static final int T = 25;
    /**
     * One packed float array per entry of PARTS, T floats per texel; reach is the largest reveal
     * distance over all parts, so a depth of reach shows everything.
     */
    public static final class Texels { final float[][] parts = new float[PARTS.length][]; public float reach; }

    // Default origin the reveal spreads from.
    private static final float[] BUCKLE = {0, 10.5f, -3.4f};

    private SuitReveal() {}

    /**
     * Plain Euclidean distance over the first three components.
     */
    private static float dist(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // Alpha of every texture pixel, indexed [x][y]; null if the texture can't be read.
    private static int[][] alpha(ResourceLocation tex) {
        try {
            // An absent resource and any read failure both yield null, which cut treats as every
            // pixel opaque.
            var res = Minecraft.getInstance().getResourceManager().getResource(tex);
            if (res.isEmpty()) return null;
            try (var in = res.get().open(); var img = NativeImage.read(in)) {
                int[][] a = new int[img.getWidth()][img.getHeight()];
                for (int x = 0; x < img.getWidth(); x++)
                    for (int y = 0; y < img.getHeight(); y++) a[x][y] = img.getPixelRGBA(x, y) >>> 24;
                return a;
            }
        } catch (Exception e) {
            return null;
        }
    }

    static Texels build(ModelPart root, ResourceLocation tex, int texW, int texH) {
        return build(root, tex, texW, texH, BUCKLE);
    }

    /** @param origin point the reveal distance is measured from, in model units. */
    public static Texels build(ModelPart root, ResourceLocation tex, int texW, int texH, float[] origin) {
        // A null alpha table is allowed here; nothing is then dropped as transparent.
        var alpha = alpha(tex);
        Texels out = new Texels();
        for (int pi = 0; pi < PARTS.length; pi++) {
            List<float[]> list = new ArrayList<>();
            int fpi = pi;
            // Each cube's table is read in the part's own space; the pose handed to the visitor is
            // not applied, and draw applies the part transform at render time.
            root.getChild(PARTS[pi]).visit(
                    new PoseStack(),
                    (pose, path, index, cube) -> {
                        if (cube instanceof FaceUvCube f) cut(f.table(), texW, texH, alpha, fpi, list, origin);
                    });
            float[] arr = new float[list.size() * T];
            for (int i = 0; i < list.size(); i++) {
                System.arraycopy(list.get(i), 0, arr, i * T, T);
                // Index 23 of each record is the reveal distance.
                out.reach = Math.max(out.reach, list.get(i)[23]);
            }
            out.parts[pi] = arr;
        }
        return out;
    }

    private static void cut(float[] table, int texW, int texH, int[][] alpha, int part, List<float[]> out, float[] origin) {
        // Each face occupies 23 floats: the normal, then four corners of {x,y,z,u,v}; a trailing
        // partial block is ignored.
        for (int b = 0; b + 23 <= table.length; b += 23) {
            float nx = table[b], ny = table[b + 1], nz = table[b + 2];
            float[][] p = new float[4][3];
            float[] u = new float[4], v = new float[4];
            for (int k = 0; k < 4; k++) {
                int o = b + 3 + k * 5;
                p[k][0] = table[o];
                p[k][1] = table[o + 1];
                p[k][2] = table[o + 2];
                // UVs are scaled into texture pixels so pixel boundaries fall on whole numbers.
                u[k] = table[o + 3] * texW;
                v[k] = table[o + 4] * texH;
            }
            float d1u = u[1] - u[0], d1v = v[1] - v[0];
            float d3u = u[3] - u[0], d3v = v[3] - v[0];
            // Determinant of the two UV edges from corner 0; near zero means the face cannot be
            // mapped from UV back to position.
            float det = d1u * d3v - d3u * d1v;
            float minU = Math.min(Math.min(u[0], u[1]), Math.min(u[2], u[3]));
            float maxU = Math.max(Math.max(u[0], u[1]), Math.max(u[2], u[3]));
            float minV = Math.min(Math.min(v[0], v[1]), Math.min(v[2], v[3]));
            float maxV = Math.max(Math.max(v[0], v[1]), Math.max(v[2], v[3]));
            // The 1e-4 slack keeps float noise on a boundary from adding an empty row or column of
            // pixels.
            if (Math.abs(det) < 1e-6f || maxU - minU < 1e-4f || maxV - minV < 1e-4f) {
                // Faces without a usable UV area are emitted whole.
                out.add(texel(p, u, v, texW, texH, nx, ny, nz, part, true, origin));
                continue;
            }
            // World position is affine in UV across the face: pos = p0 + dpdu*(tu-u0) + dpdv*(tv-v0)
            float[] e1 = sub(p[1], p[0]), e3 = sub(p[3], p[0]);
            float[] dpdu = new float[3], dpdv = new float[3];
            for (int i = 0; i < 3; i++) {
                // Inverse of the 2x2 UV edge matrix applied to the position edges, so each UV
                // pixel step maps to a position offset.
                dpdu[i] = (e1[i] * d3v - e3[i] * d1v) / det;
                dpdv[i] = (e3[i] * d1u - e1[i] * d3u) / det;
            }
            // For example, u from 8.0 to 12.0 gives iu 8..11, four pixel columns.
            for (int iu = (int) Math.floor(minU + 1e-4f); iu < maxU - 1e-4f; iu++) {
                for (int iv = (int) Math.floor(minV + 1e-4f); iv < maxV - 1e-4f; iv++) {
                    // Edge pixels are clipped to the face bounds so partial pixels do not spill
                    // past the face.
                    float ua = Math.max(iu, minU), ub = Math.min(iu + 1, maxU);
                    float va = Math.max(iv, minV), vb = Math.min(iv + 1, maxV);
                    // One quad per texture pixel, clipped to the face's UV bounds.
                    float[][] q = new float[4][];
                    float[] qu = {ua, ub, ub, ua}, qv = {va, va, vb, vb};
                    for (int k = 0; k < 4; k++) {
                        q[k] = new float[3];
                        for (int i = 0; i < 3; i++) q[k][i] = p[0][i] + dpdu[i] * (qu[k] - u[0]) + dpdv[i] * (qv[k] - v[0]);
                    }
                    // Pixels outside the texture count as opaque; fully transparent ones are skipped.
                    boolean c0 = alpha == null || iu < 0 || iv < 0 || iu >= alpha.length || iv >= alpha[0].length || alpha[iu][iv] > 0;
                    if (c0) out.add(texel(q, qu, qv, texW, texH, nx, ny, nz, part, true, origin));
                }
            }
        }
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] texel(float[][] q, float[] qu, float[] qv, int texW, int texH,
                                 float nx, float ny, float nz, int part, boolean opaque, float[] origin) {
        // Reverse the corner order when the quad's winding opposes the face normal.
        float[] a = sub(q[1], q[0]), c = sub(q[2], q[0]);
        float cx = a[1] * c[2] - a[2] * c[1], cy = a[2] * c[0] - a[0] * c[2], cz = a[0] * c[1] - a[1] * c[0];
        // Corners are reversed when the cross product of the first two edges points against the
        // face normal, keeping the emitted winding consistent with the normal.
        int[] order = cx * nx + cy * ny + cz * nz >= 0 ? new int[]{0, 1, 2, 3} : new int[]{3, 2, 1, 0};
        float[] t = new float[T];
        float mx = 0, my = 0, mz = 0;
        for (int k = 0; k < 4; k++) {
            int s = order[k];
            t[k * 5] = q[s][0];
            t[k * 5 + 1] = q[s][1];
            t[k * 5 + 2] = q[s][2];
            // UVs go back to the 0..1 range the vertex consumer expects.
            t[k * 5 + 3] = qu[s] / texW;
            t[k * 5 + 4] = qv[s] / texH;
            mx += q[s][0] / 4;
            my += q[s][1] / 4;
            mz += q[s][2] / 4;
        }
        t[20] = nx;
        t[21] = ny;
        t[22] = nz;
        // Texel center moved into root space by the part's pivot.
        float[] pv = PIVOTS[part];
        // Distance uses the corner average as the texel center, shifted by the part's pivot so all
        // parts share the origin's space.
        t[23] = along(part, new float[]{mx + pv[0], my + pv[1], mz + pv[2]}, origin);
        t[24] = opaque ? 1 : 0;
        return t;
    }

    /**
     * @param d    reveal depth; texels farther than this are not drawn
     * @param mode 0 plain · 1 pushed slightly outward · 2 tinted band behind the front · 3 like 2 with swapped color channels
     */
    public static void draw(PoseStack pose, VertexConsumer vc, ModelPart root, Texels tx,
                            float d, int light, int overlay, int mode, float time) {
        Vector3f n = new Vector3f(), p = new Vector3f();
        for (int pi = 0; pi < PARTS.length; pi++) {
            float[] a = tx.parts[pi];
            if (a == null || a.length == 0) continue;
            pose.pushPose();
            root.getChild(PARTS[pi]).translateAndRotate(pose);
            PoseStack.Pose last = pose.last();
            Matrix4f m = last.pose();
            for (int b = 0; b < a.length; b += T) {
                float td = a[b + 23];
                // Texels beyond the current depth are not drawn, so raising d grows the reveal
                // outward from the origin.
                if (td > d) continue;
                int color = -1;
                float push = 0;
                if (mode == 1) {
                    push = .02f;
                } else if (mode == 2 || mode == 3) {
                    // How far a texel lies behind the front: 0 to RIM is the bright band, up to
                    // RIM + SHIMMER a fading flicker, anything further is skipped in these modes.
                    float behind = d - td;
                    float bright, r, g, bl;
                    if (behind <= RIM) {
                        // t runs from 1 at the front to 0 at the rim's back edge; green and blue
                        // fall faster than red, so the band shifts from white toward red.
                        float t = 1 - behind / RIM;
                        bright = .55f + .45f * t;
                        r = 1;
                        g = .25f + .75f * t * t;
                        bl = .2f + .8f * t * t * t;
                    } else if (behind <= RIM + SHIMMER) {
                        float t = 1 - (behind - RIM) / SHIMMER;
                        // Brightness fades to zero at the tail's end; the phase varies with td so
                        // neighbouring texels flicker out of step.
                        bright = .28f * t * (.55f + .45f * Mth.sin(time * .9f + td * 1.7f));
                        r = .85f;
                        g = .9f;
                        bl = 1;
                    } else continue;
                    if (mode == 3) {
                        float red = r;
                        r = Math.max(.5f * red, bl);
                        g *= .8f;
                        bl = red;
                    }
                    // Opaque ARGB; each channel is scaled by bright and truncated into 0..255.
                    color = 0xFF000000
                            | ((int) (r * bright * 255) << 16)
                            | ((int) (g * bright * 255) << 8)
                            | (int) (bl * bright * 255);
                    // The small push lifts the overlay off the base surface, presumably to avoid
                    // z-fighting.
                    push = .03f;
                }
                last.transformNormal(a[b + 20], a[b + 21], a[b + 22], n);
                // Faces are pushed outward along their own normal.
                float ox = a[b + 20] * push, oy = a[b + 21] * push, oz = a[b + 22] * push;
                for (int k = 0; k < 4; k++) {
                    int o = b + k * 5;
                    // Model units are divided by 16 to give block units before the part matrix is
                    // applied.
                    m.transformPosition((a[o] + ox) / 16f, (a[o + 1] + oy) / 16f, (a[o + 2] + oz) / 16f, p);
                    vc.addVertex(p.x(), p.y(), p.z(), color, a[o + 3], a[o + 4], overlay, light, n.x(), n.y(), n.z());
                }
            }
            pose.popPose();
        }
    }
}
