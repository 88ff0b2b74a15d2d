package com.melmelix.ironman.lab.generator.client;

import com.melmelix.client.MachineSkin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A baked quad mesh of the ARC Generator: positions, UV, colour and per-vertex normals, written
 * once and emitted every frame. A skinned mesh takes its UV from the shared machine skin
 * projection ({@link MachineSkin}); a plain one spans each quad's texture once. Quads with
 * {@code bothSides} are also written facing back.
 */
final class Mesh {

    // Floats per vertex: x,y,z,u,v,r,g,b,a,nx,ny,nz.
    private static final int STRIDE = 12;

    private final boolean skinned;
    /** Whether skinned faces get the skin's chamfered edges. */
    boolean bevelFlat = true;
    private float[] data = new float[STRIDE * 256];
    private int size;

    // Skin baking state read by the sink.
    private float[] colour;
    private final Vector3f faceN = new Vector3f();
    private final MachineSkin.Sink sink = (x, y, z, u, v, shade) -> vertex(x, y, z, u, v,
            MachineSkin.lit(colour[0], shade), MachineSkin.lit(colour[1], shade), MachineSkin.lit(colour[2], shade),
            colour[3], faceN.x, faceN.y, faceN.z);

    Mesh() {
        this(false);
    }

    /** A mesh skinned with the machine skin's projection when {@code skinned}. */
    Mesh(boolean skinned) {
        this.skinned = skinned;
    }

    boolean isEmpty() {
        return size == 0;
    }

    void clear() {
        size = 0;
    }

    /** A flat quad a-b-c-d with one normal. */
    void quad(Vector3f a, Vector3f b, Vector3f c, Vector3f d, Vector3f normal, float[] colour, boolean bothSides) {
        quad(a, b, c, d, normal, normal, normal, normal, normal, colour, bothSides);
    }

    /**
     * A quad a-b-c-d with a normal per corner (smooth shading); {@code facing} is the face's own
     * normal, used for the skin projection.
     */
    void quad(Vector3f a, Vector3f b, Vector3f c, Vector3f d, Vector3f na, Vector3f nb, Vector3f nc, Vector3f nd,
              Vector3f facing, float[] colour, boolean bothSides) {
        if (skinned) {
            this.colour = colour;
            faceN.set(facing);
            MachineSkin.face(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z,
                    facing.x, facing.y, facing.z, bevelFlat, sink);
            if (bothSides) {
                faceN.set(facing).negate();
                MachineSkin.face(d.x, d.y, d.z, c.x, c.y, c.z, b.x, b.y, b.z, a.x, a.y, a.z,
                        -facing.x, -facing.y, -facing.z, bevelFlat, sink);
            }
            return;
        }
        corner(a, 0f, 0f, na, colour, 1f);
        corner(b, 0f, 1f, nb, colour, 1f);
        corner(c, 1f, 1f, nc, colour, 1f);
        corner(d, 1f, 0f, nd, colour, 1f);
        if (bothSides) {
            corner(d, 1f, 0f, nd, colour, -1f);
            corner(c, 1f, 1f, nc, colour, -1f);
            corner(b, 0f, 1f, nb, colour, -1f);
            corner(a, 0f, 0f, na, colour, -1f);
        }
    }

    /** A box from (x1, y1, z1) to (x2, y2, z2), baked through {@code pose}. */
    void box(PoseStack.Pose pose, float x1, float y1, float z1, float x2, float y2, float z2,
             float[] colour, boolean bothSides) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++) {
            corners[i] = new float[] {(i & 1) == 0 ? x1 : x2, (i & 2) == 0 ? y1 : y2, (i & 4) == 0 ? z1 : z2};
        }
        // Each face as four corner indices (bit 0 x, bit 1 y, bit 2 z) and its normal.
        int[][] faces = {
                {2, 6, 7, 3, 0, 1, 0}, {4, 0, 1, 5, 0, -1, 0}, {3, 1, 0, 2, 0, 0, -1},
                {6, 4, 5, 7, 0, 0, 1}, {2, 0, 4, 6, -1, 0, 0}, {7, 5, 1, 3, 1, 0, 0}};
        for (int[] f : faces) {
            Vector3f[] p = new Vector3f[4];
            for (int k = 0; k < 4; k++) {
                float[] c = corners[f[k]];
                p[k] = m.transformPosition(c[0], c[1], c[2], new Vector3f());
            }
            Vector3f n = nm.transform(f[4], f[5], f[6], new Vector3f()).normalize();
            quad(p[0], p[1], p[2], p[3], n, colour, bothSides);
        }
    }

    /** Emits the mesh under {@code pose} with its colours scaled by {@code mul}. */
    void emit(VertexConsumer vc, PoseStack.Pose pose, int light, float mul) {
        emit(vc, pose, light, 1f, mul, mul, mul);
    }

    /** Emits the mesh under {@code pose}, scaling alpha by {@code a} and the channels by r, g, b. */
    void emit(VertexConsumer vc, PoseStack.Pose pose, int light, float a, float r, float g, float b) {
        float[] d = data;
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        Vector3f tn = new Vector3f();
        for (int i = 0; i < size; i += STRIDE) {
            nm.transform(d[i + 9], d[i + 10], d[i + 11], tn);
            vc.addVertex(m, d[i], d[i + 1], d[i + 2])
                    .setColor(Math.min(1f, d[i + 5] * r), Math.min(1f, d[i + 6] * g), Math.min(1f, d[i + 7] * b),
                            Math.min(1f, d[i + 8] * a))
                    .setUv(d[i + 3], d[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(tn.x, tn.y, tn.z);
        }
    }

    /**
     * Emits the mesh with its alpha raised toward the edges as seen from the eye (ex, ey, ez), in
     * mesh space: faces seen edge-on show more, by {@code fresnel}. Alpha is scaled by {@code a}
     * and the channels by r, g, b.
     */
    void emitFresnel(VertexConsumer vc, PoseStack.Pose pose, int light, float ex, float ey, float ez,
                     float fresnel, float a, float r, float g, float b) {
        float[] d = data;
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        Vector3f tn = new Vector3f();
        for (int i = 0; i < size; i += STRIDE) {
            float vx = ex - d[i], vy = ey - d[i + 1], vz = ez - d[i + 2];
            float len = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            float facing = len < 1e-5f ? 1f
                    : Math.abs((vx * d[i + 9] + vy * d[i + 10] + vz * d[i + 11]) / len);
            float edge = 1f - facing;
            float alpha = Mth.clamp(d[i + 8] * a * (0.35f + fresnel * edge * edge), 0f, 1f);
            nm.transform(d[i + 9], d[i + 10], d[i + 11], tn);
            vc.addVertex(m, d[i], d[i + 1], d[i + 2])
                    .setColor(Math.min(1f, d[i + 5] * r), Math.min(1f, d[i + 6] * g), Math.min(1f, d[i + 7] * b), alpha)
                    .setUv(d[i + 3], d[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(tn.x, tn.y, tn.z);
        }
    }

    private void corner(Vector3f p, float u, float v, Vector3f n, float[] c, float side) {
        vertex(p.x, p.y, p.z, u, v, c[0], c[1], c[2], c[3], n.x * side, n.y * side, n.z * side);
    }

    private void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a,
                        float nx, float ny, float nz) {
        if (size + STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        float[] d = data;
        int i = size;
        d[i] = x;
        d[i + 1] = y;
        d[i + 2] = z;
        d[i + 3] = u;
        d[i + 4] = v;
        d[i + 5] = r;
        d[i + 6] = g;
        d[i + 7] = b;
        d[i + 8] = a;
        d[i + 9] = nx;
        d[i + 10] = ny;
        d[i + 11] = nz;
        size += STRIDE;
    }
}
