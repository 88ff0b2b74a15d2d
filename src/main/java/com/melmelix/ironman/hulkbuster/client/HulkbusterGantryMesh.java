package com.melmelix.ironman.hulkbuster.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * An append-only quad mesh with per-vertex position, atlas UV, colour, normal and
 * a full-bright flag. Each {@code box} face is split into unit-sized sub-quads
 * that each repeat the face's atlas cell, so the texture tiles across large faces
 * instead of stretching.
 */
public final class HulkbusterGantryMesh {

    // Atlas cell indices, eight cells per row.
    public static final int PLATE = 0;
    public static final int DARK = 1;
    public static final int HAZARD = 2;
    public static final int YELLOW = 3;
    public static final int YELLOW_SH = 4;
    public static final int CHROME = 5;
    public static final int HOSE = 6;
    public static final int LAMP_OFF = 7;
    public static final int LAMP_ON = 8;
    public static final int GRATE = 9;
    public static final int TRUSS = 10;
    public static final int PLINTH = 11;
    public static final int RED = 12;
    public static final int SCREEN = 13;
    public static final int BEACON = 14;
    public static final int JOINT = 15;
    public static final int RING = 16;
    public static final int BOLTS = 17;
    public static final int TRAY = 18;
    public static final int VENT = 19;
    public static final int RAIL = 20;
    public static final int CHAIN = 21;
    public static final int TORCH = 22;
    public static final int GLASS = 23;

    // Size of one atlas cell in UV, and the inset that keeps sampling inside the cell.
    private static final float CELL = 0.125f;
    private static final float INSET = 0.5f / 256f;

    /** Neutral per-vertex colour — a flat cell's actual look comes entirely from the
     *  texture's own pixels, modulated by this. */
    public static final float[] WHITE = {1f, 1f, 1f, 1f};

    // Floats per vertex: x,y,z,u,v,r,g,b,a,nx,ny,nz,emissive.
    private static final int STRIDE = 13;

    /**
     * Backing store for vertices, STRIDE floats each; starts at room for 256 vertices and doubles
     * when full, so earlier vertices are never moved out of order.
     */
    private float[] data = new float[STRIDE * 256];
    /**
     * Count of floats written, not vertices; always a multiple of STRIDE, and emit walks data only
     * up to this mark.
     */
    private int size;

    /**
     * Resets the write mark but keeps the array, so a rebuilt mesh reuses the grown capacity.
     */
    public void clear() {
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private void vertex(float x, float y, float z, float u, float v, float[] color, Vector3f n, boolean emissive) {
        // One doubling is enough because a vertex needs only STRIDE floats and the array always
        // holds at least 256 vertices' worth.
        if (size + STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        float[] d = data;
        int i = size;
        d[i] = x;
        d[i + 1] = y;
        d[i + 2] = z;
        d[i + 3] = u;
        d[i + 4] = v;
        d[i + 5] = color[0];
        d[i + 6] = color[1];
        d[i + 7] = color[2];
        d[i + 8] = color[3];
        d[i + 9] = n.x;
        d[i + 10] = n.y;
        d[i + 11] = n.z;
        // Stored as 1 or 0 so emit can test it with a 0.5 threshold.
        d[i + 12] = emissive ? 1f : 0f;
        size += STRIDE;
    }

    // Per-face table: [normal.x, normal.y, normal.z, xi,yi,zi, xj,yj,zj, xk,yk,zk,
    // xl,yl,zl, uAxis, vAxis] — each corner triple picks min (0) or max (1) on each
    // axis, and the last two entries name the extent axes the face's u and v run along.
    private static final int[][] FACES = {
        {0, 1, 0,    0, 1, 0,  0, 1, 1,  1, 1, 1,  1, 1, 0, 0, 2},
        {0, -1, 0,   0, 0, 1,  0, 0, 0,  1, 0, 0,  1, 0, 1, 0, 2},
        {0, 0, -1,   1, 1, 0,  1, 0, 0,  0, 0, 0,  0, 1, 0, 0, 1},
        {0, 0, 1,    0, 1, 1,  0, 0, 1,  1, 0, 1,  1, 1, 1, 0, 1},
        {-1, 0, 0,   0, 1, 0,  0, 0, 0,  0, 0, 1,  0, 1, 1, 2, 1},
        {1, 0, 0,    1, 1, 1,  1, 0, 1,  1, 0, 0,  1, 1, 0, 2, 1}
    };

    private final Vector3f tmp = new Vector3f(); // transformed position scratch
    private final Vector3f tmpN = new Vector3f(); // transformed normal scratch

    /**
     * An axis-aligned box spanning {@code [x0,x1]×[y0,y1]×[z0,z1]} with the same
     * atlas cell {@code tile} on every face.
     */
    public void box(Matrix4f m, int tile, float x0, float y0, float z0, float x1, float y1, float z1, float[] color, boolean emissive) {
        // Same cell on all six faces; a negative tile therefore skips the whole box.
        box(m, new int[]{tile, tile, tile, tile, tile, tile}, x0, y0, z0, x1, y1, z1, color, emissive);
    }

    /**
     * Emits an axis-aligned box spanning {@code [x0,x1]×[y0,y1]×[z0,z1]}
     * (transformed by {@code m}), with atlas cell {@code faceTex[f]} on face
     * {@code f}. Each unit of a face's extent maps to one copy of the cell, so the
     * texture tiles rather than stretches. A face assigned a negative cell is skipped.
     */
    public void box(Matrix4f m, int[] faceTex, float x0, float y0, float z0, float x1, float y1, float z1, float[] color, boolean emissive) {
        // Normal matrix taken from the upper 3x3 of m, so face normals follow its rotation;
        // normalize below undoes any uniform scale.
        Matrix3f nm = new Matrix3f(m);
        float[] xs = {x0, x1}, ys = {y0, y1}, zs = {z0, z1};
        float[] ext = {x1 - x0, y1 - y0, z1 - z0};
        for (int f = 0; f < 6; f++) {
            int tile = faceTex[f];
            if (tile < 0) continue;
            int[] fc = FACES[f];
            int ui = fc[15], vi = fc[16];
            nm.transform(fc[0], fc[1], fc[2], tmpN).normalize();
            // Copied because tmpN is reused for every face and vertex keeps only a reference until
            // the values are stored.
            Vector3f n = new Vector3f(tmpN);
            // One sub-quad per whole unit of extent along each face axis; the last
            // one in a row or column may be partial.
            float su = ext[ui], sv = ext[vi];
            // The small epsilon keeps an extent like 2.00001 from producing a third sliver; zero
            // or negative extent still yields one sub-quad. Example: extent 2.5 gives 3 sub-quads.
            int nu = Math.max(1, (int) Math.ceil(su - 1.0e-4f));
            int nv = Math.max(1, (int) Math.ceil(sv - 1.0e-4f));
            // Corners in quad order (u=0,v=0 → u=0,v=1 → u=1,v=1 → u=1,v=0).
            float[][] P = new float[4][3];
            for (int k = 0; k < 4; k++) {
                P[k][0] = xs[fc[3 + k * 3]];
                P[k][1] = ys[fc[4 + k * 3]];
                P[k][2] = zs[fc[5 + k * 3]];
            }
            // Cell column from tile % 8 and row from tile / 8; e.g. tile 13 starts at u 0.625 and
            // v 0.125, plus the inset.
            float u0 = tile % 8 * CELL + INSET;
            float v0 = tile / 8 * CELL + INSET;
            // Sub-quads take the unit UV slice scaled by their actual share of the
            // face, so a partial sub-quad shows only part of the cell.
            float du = CELL - 2f * INSET;
            for (int i = 0; i < nu; i++) {
                // Fractions of the face along u; with su 2.5 the last slice runs from 0.8 to 1.0,
                // clamped so it never overshoots the far edge.
                float sa = su == 0f ? 0f : i / su, sb = Math.min(1f, (i + 1) / su);
                for (int j = 0; j < nv; j++) {
                    float ta = sv == 0f ? 0f : j / sv, tb = Math.min(1f, (j + 1) / sv);
                    // Sub-quad size in world units, 1 for whole slices; the 2.5 example gives 0.5
                    // for the last column.
                    float fu = (sb - sa) * su, fv = (tb - ta) * sv;
                    float[][] q = {lerp2(P, sa, ta), lerp2(P, sa, tb), lerp2(P, sb, tb), lerp2(P, sb, ta)};
                    // UVs follow the same corner order as q, so orientation stays consistent
                    // across faces and sub-quads.
                    float[][] uv = {{u0, v0}, {u0, v0 + du * fv}, {u0 + du * fu, v0 + du * fv}, {u0 + du * fu, v0}};
                    for (int k = 0; k < 4; k++) {
                        // Positions are baked into m's space at build time; emit applies only the
                        // pose on top.
                        m.transformPosition(q[k][0], q[k][1], q[k][2], tmp);
                        vertex(tmp.x, tmp.y, tmp.z, uv[k][0], uv[k][1], color, n, emissive);
                    }
                }
            }
        }
    }

    /** Bilinear interpolation across a quad's four corners, in local space. */
    private static float[] lerp2(float[][] P, float a, float b) {
        float[] r = new float[3];
        for (int k = 0; k < 3; k++) {
            // Interpolates along the 0-to-1 edge by b, then the 3-to-2 edge by b, then across by
            // a; a=0,b=0 returns P[0].
            float p = P[0][k] + (P[1][k] - P[0][k]) * b;
            float q = P[3][k] + (P[2][k] - P[3][k]) * b;
            r[k] = p + (q - p) * a;
        }
        return r;
    }

    /**
     * Emits the mesh into {@code vc} under {@code pose}. Emissive vertices get full
     * brightness; everything else gets {@code light} and has its colour scaled by
     * {@code mul}.
     */
    public void emit(VertexConsumer vc, PoseStack.Pose pose, int light, float mul) {
        float[] d = data;
        Matrix4f modelPose = pose.pose();
        Matrix3f nm = pose.normal();
        Vector3f tn = tmpN;
        for (int i = 0; i < size; i += STRIDE) {
            // Stored normals are transformed by the pose's normal matrix at draw time; tmpN is
            // shared with box, so the two must not run at once.
            nm.transform(d[i + 9], d[i + 10], d[i + 11], tn);
            boolean em = d[i + 12] > 0.5f;
            // mul only darkens non-emissive vertices; emissive ones keep their full colour.
            float k = em ? 1f : mul;
            vc.addVertex(modelPose, d[i], d[i + 1], d[i + 2])
                    .setColor(d[i + 5] * k, d[i + 6] * k, d[i + 7] * k, d[i + 8])
                    .setUv(d[i + 3], d[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(em ? LightTexture.FULL_BRIGHT : light)
                    .setNormal(tn.x, tn.y, tn.z);
        }
    }
}
