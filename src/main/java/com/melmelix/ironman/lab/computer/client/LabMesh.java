package com.melmelix.ironman.lab.computer.client;

import com.melmelix.client.MachineSkin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A baked mesh of the lab computer's static parts, skinned with the shared machine texture
 * ({@link MachineSkin}): quads and boxes are baked through the pose given at build time, then
 * emitted every frame. Bright geometry (lit strips, glass) is drawn flat and full-bright; other
 * quads are chamfered as {@link #quadBevel} says.
 */
final class LabMesh {

    // Floats per vertex: x,y,z,u,v,r,g,b,a,nx,ny,nz,bright.
    private static final int STRIDE = 13;

    private float[] data = new float[STRIDE * 256];
    private int size;

    /** How the next quads are chamfered: a MachineSkin bevel mode, NONE unless set. */
    int quadBevel = MachineSkin.NONE;

    // Baking state read by the skin's vertex sink.
    private final Vector3f n = new Vector3f();
    private float[] colour;
    private boolean bright;
    private final MachineSkin.Sink sink = (x, y, z, u, v, shade) -> vertex(x, y, z, u, v, shade);

    /** One quad a-b-c-d (each {x, y, z}) with normal (nx, ny, nz), baked through {@code pose}. */
    void quad(PoseStack.Pose pose, float[] a, float[] b, float[] c, float[] d,
              float nx, float ny, float nz, float[] colour, boolean bright) {
        Matrix4f m = pose.pose();
        Vector3f pa = m.transformPosition(a[0], a[1], a[2], new Vector3f());
        Vector3f pb = m.transformPosition(b[0], b[1], b[2], new Vector3f());
        Vector3f pc = m.transformPosition(c[0], c[1], c[2], new Vector3f());
        Vector3f pd = m.transformPosition(d[0], d[1], d[2], new Vector3f());
        pose.normal().transform(nx, ny, nz, n).normalize();
        this.colour = colour;
        this.bright = bright;
        // Bright faces always stay flat.
        MachineSkin.face(pa.x, pa.y, pa.z, pb.x, pb.y, pb.z, pc.x, pc.y, pc.z, pd.x, pd.y, pd.z,
                n.x, n.y, n.z, bright ? MachineSkin.NONE : quadBevel, sink);
    }

    /** A box from (x0, y0, z0) to (x1, y1, z1), baked through {@code pose}. */
    void box(PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1,
             float[] colour, boolean bright) {
        quad(pose, new float[] {x0, y1, z0}, new float[] {x0, y1, z1}, new float[] {x1, y1, z1}, new float[] {x1, y1, z0},
                0, 1, 0, colour, bright);
        quad(pose, new float[] {x0, y0, z1}, new float[] {x0, y0, z0}, new float[] {x1, y0, z0}, new float[] {x1, y0, z1},
                0, -1, 0, colour, bright);
        quad(pose, new float[] {x1, y1, z0}, new float[] {x1, y0, z0}, new float[] {x0, y0, z0}, new float[] {x0, y1, z0},
                0, 0, -1, colour, bright);
        quad(pose, new float[] {x0, y1, z1}, new float[] {x0, y0, z1}, new float[] {x1, y0, z1}, new float[] {x1, y1, z1},
                0, 0, 1, colour, bright);
        quad(pose, new float[] {x0, y1, z0}, new float[] {x0, y0, z0}, new float[] {x0, y0, z1}, new float[] {x0, y1, z1},
                -1, 0, 0, colour, bright);
        quad(pose, new float[] {x1, y1, z1}, new float[] {x1, y0, z1}, new float[] {x1, y0, z0}, new float[] {x1, y1, z0},
                1, 0, 0, colour, bright);
    }

    /** Emits the mesh under {@code pose}; bright vertices are full-bright. */
    void emit(VertexConsumer vc, PoseStack.Pose pose, int light) {
        float[] d = data;
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        Vector3f tn = new Vector3f();
        for (int i = 0; i < size; i += STRIDE) {
            nm.transform(d[i + 9], d[i + 10], d[i + 11], tn);
            boolean lit = d[i + 12] > 0.5f;
            vc.addVertex(m, d[i], d[i + 1], d[i + 2])
                    .setColor(d[i + 5], d[i + 6], d[i + 7], d[i + 8])
                    .setUv(d[i + 3], d[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(lit ? LightTexture.FULL_BRIGHT : light)
                    .setNormal(tn.x, tn.y, tn.z);
        }
    }

    private void vertex(float x, float y, float z, float u, float v, float shade) {
        if (size + STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        float[] d = data;
        int i = size;
        // Bright geometry keeps its own colour, unshaded.
        float s = bright ? 1f : shade;
        d[i] = x;
        d[i + 1] = y;
        d[i + 2] = z;
        d[i + 3] = u;
        d[i + 4] = v;
        d[i + 5] = MachineSkin.lit(colour[0], s);
        d[i + 6] = MachineSkin.lit(colour[1], s);
        d[i + 7] = MachineSkin.lit(colour[2], s);
        d[i + 8] = colour[3];
        d[i + 9] = n.x;
        d[i + 10] = n.y;
        d[i + 11] = n.z;
        d[i + 12] = bright ? 1f : 0f;
        size += STRIDE;
    }
}
