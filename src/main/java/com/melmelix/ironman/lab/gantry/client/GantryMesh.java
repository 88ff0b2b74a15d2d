package com.melmelix.ironman.lab.gantry.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * An append-only quad mesh of the gantry's boxes, baked once and emitted every frame: per vertex
 * position, atlas UV, colour, normal and a full-bright flag. A box's material picks its atlas
 * cell ({@link GantryDraw#ATLAS}); each face is split into unit-sized sub-quads that repeat the
 * cell, unless the box is coarse, and a flat box samples one texel for a plain colour.
 */
final class GantryMesh {

    // Size of one atlas cell in UV, eight cells per row, and the inset that keeps sampling inside it.
    private static final float CELL = 0.125f;
    private static final float INSET = 0.5f / 256f;

    // Floats per vertex: x,y,z,u,v,r,g,b,a,nx,ny,nz,lit.
    private static final int STRIDE = 13;

    private float[] data = new float[STRIDE * 256];
    /** Floats written; always a multiple of STRIDE. */
    private int size;

    // Per face: normal, then the four corners as min (0) or max (1) on each axis, then the axes
    // the face's u and v run along.
    private static final int[][] FACES = {
        {0, 1, 0,    0, 1, 0,  0, 1, 1,  1, 1, 1,  1, 1, 0, 0, 2},
        {0, -1, 0,   0, 0, 1,  0, 0, 0,  1, 0, 0,  1, 0, 1, 0, 2},
        {0, 0, -1,   1, 1, 0,  1, 0, 0,  0, 0, 0,  0, 1, 0, 0, 1},
        {0, 0, 1,    0, 1, 1,  0, 0, 1,  1, 0, 1,  1, 1, 1, 0, 1},
        {-1, 0, 0,   0, 1, 0,  0, 0, 0,  0, 0, 1,  0, 1, 1, 2, 1},
        {1, 0, 0,    1, 1, 1,  1, 0, 1,  1, 0, 0,  1, 1, 0, 2, 1}
    };

    private final Vector3f tmp = new Vector3f();
    private final Vector3f tmpN = new Vector3f();

    void clear() {
        size = 0;
    }

    boolean isEmpty() {
        return size == 0;
    }

    /** The quads written so far. */
    int quads() {
        return size / STRIDE / 4;
    }

    /** A box with its faces tiled by the material's cell. */
    void box(Matrix4f m, Matrix3f n, int mat, boolean flat, float x0, float y0, float z0,
             float x1, float y1, float z1, float[] colour, boolean lit) {
        box(m, n, mat, flat, false, x0, y0, z0, x1, y1, z1, colour, lit);
    }

    /**
     * A box from (x0, y0, z0) to (x1, y1, z1), baked through {@code m} and {@code n}, painted with
     * the cell of {@code mat}: flat samples one texel, coarse draws each face as one quad.
     */
    void box(Matrix4f m, Matrix3f n, int mat, boolean flat, boolean coarse, float x0, float y0, float z0,
             float x1, float y1, float z1, float[] colour, boolean lit) {
        float[] xs = {x0, x1}, ys = {y0, y1}, zs = {z0, z1};
        float[] ext = {x1 - x0, y1 - y0, z1 - z0};
        float u0 = mat % 8 * CELL + INSET, v0 = mat / 8 * CELL + INSET;
        float du = CELL - 2f * INSET;
        for (int[] fc : FACES) {
            n.transform(fc[0], fc[1], fc[2], tmpN).normalize();
            Vector3f nn = new Vector3f(tmpN);
            float su = ext[fc[15]], sv = ext[fc[16]];
            // One sub-quad per whole unit of extent, the last one partial.
            int nu = coarse || flat ? 1 : Math.max(1, (int) Math.ceil(su - 1.0e-4f));
            int nv = coarse || flat ? 1 : Math.max(1, (int) Math.ceil(sv - 1.0e-4f));
            float[][] p = new float[4][3];
            for (int k = 0; k < 4; k++) {
                p[k][0] = xs[fc[3 + k * 3]];
                p[k][1] = ys[fc[4 + k * 3]];
                p[k][2] = zs[fc[5 + k * 3]];
            }
            for (int i = 0; i < nu; i++) {
                float sa = (float) i / nu, sb = (float) (i + 1) / nu;
                for (int j = 0; j < nv; j++) {
                    float ta = (float) j / nv, tb = (float) (j + 1) / nv;
                    // A whole slice repeats the whole cell; a coarse face stretches it once.
                    float fu = coarse ? 1f : Math.min(1f, (sb - sa) * su), fv = coarse ? 1f : Math.min(1f, (tb - ta) * sv);
                    float[][] q = {lerp2(p, sa, ta), lerp2(p, sa, tb), lerp2(p, sb, tb), lerp2(p, sb, ta)};
                    float[][] uv = flat
                            ? new float[][] {{u0 + du / 2, v0 + du / 2}, {u0 + du / 2, v0 + du / 2},
                                    {u0 + du / 2, v0 + du / 2}, {u0 + du / 2, v0 + du / 2}}
                            : new float[][] {{u0, v0}, {u0, v0 + du * fv}, {u0 + du * fu, v0 + du * fv}, {u0 + du * fu, v0}};
                    for (int k = 0; k < 4; k++) {
                        m.transformPosition(q[k][0], q[k][1], q[k][2], tmp);
                        vertex(tmp.x, tmp.y, tmp.z, uv[k][0], uv[k][1], colour, nn, lit);
                    }
                }
            }
        }
    }

    /**
     * Emits the mesh under {@code pose} and {@code normal}. Lit vertices are full-bright; the
     * others get {@code light} with their colour scaled by {@code mul}; {@code fade} takes that
     * much off every alpha.
     */
    void emit(VertexConsumer vc, Matrix4f pose, Matrix3f normal, int light, float mul, float fade) {
        float[] d = data;
        for (int i = 0; i < size; i += STRIDE) {
            normal.transform(d[i + 9], d[i + 10], d[i + 11], tmpN);
            boolean lit = d[i + 12] > 0.5f;
            float k = lit ? 1f : mul;
            vc.addVertex(pose, d[i], d[i + 1], d[i + 2])
                    .setColor(d[i + 5] * k, d[i + 6] * k, d[i + 7] * k, d[i + 8] * (1f - fade))
                    .setUv(d[i + 3], d[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(lit ? LightTexture.FULL_BRIGHT : light)
                    .setNormal(tmpN.x, tmpN.y, tmpN.z);
        }
    }

    private void vertex(float x, float y, float z, float u, float v, float[] c, Vector3f n, boolean lit) {
        if (size + STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        float[] d = data;
        int i = size;
        d[i] = x;
        d[i + 1] = y;
        d[i + 2] = z;
        d[i + 3] = u;
        d[i + 4] = v;
        d[i + 5] = c[0];
        d[i + 6] = c[1];
        d[i + 7] = c[2];
        d[i + 8] = c[3];
        d[i + 9] = n.x;
        d[i + 10] = n.y;
        d[i + 11] = n.z;
        d[i + 12] = lit ? 1f : 0f;
        size += STRIDE;
    }

    /** Bilinear point across a quad's four corners. */
    private static float[] lerp2(float[][] p, float a, float b) {
        float[] r = new float[3];
        for (int k = 0; k < 3; k++) {
            float s = p[0][k] + (p[1][k] - p[0][k]) * b;
            float t = p[3][k] + (p[2][k] - p[3][k]) * b;
            r[k] = s + (t - s) * a;
        }
        return r;
    }
}
