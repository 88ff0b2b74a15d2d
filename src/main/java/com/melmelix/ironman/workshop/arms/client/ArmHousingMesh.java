package com.melmelix.ironman.workshop.arms.client;

import com.melmelix.ironman.workshop.arms.ArmKit;
import com.melmelix.ironman.workshop.cm.BenchKit;

/**
 * The workshop arm housing's groups as pre-baked quads for the bench: each face is 23 floats, a
 * normal then four vertices of x, y, z, u, v, in the kit's model space. They are made from the
 * kit's own boxes ({@link ArmKit}), with block-model UVs taken from each face's position.
 */
final class ArmHousingMesh {
    private ArmHousingMesh() {}

    static final float[] BASE = faces("base");
    static final float[] WALLS = faces("walls");
    static final float[] SHAFT = faces("shaft");
    static final float[] POSTS = faces("posts");
    static final float[] DECK = faces("deck");
    static final float[] PANEL = faces("panel");
    static final float[] CHUTE = faces("chute");

    /** The faces of every box of the kit part {@code name}. */
    private static float[] faces(String name) {
        BenchKit.Part part = ArmKit.KIT.get(name);
        float[] out = new float[part.boxes.length * 6 * 23];
        int at = 0;
        for (float[] b : part.boxes) {
            float x0 = b[2], y0 = b[3], z0 = b[4], x1 = x0 + b[5], y1 = y0 + b[6], z1 = z0 + b[7];
            at = face(out, at, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            at = face(out, at, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            at = face(out, at, 0, 0, -1, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
            at = face(out, at, 0, 0, 1, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
            at = face(out, at, -1, 0, 0, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
            at = face(out, at, 1, 0, 0, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
        }
        return out;
    }

    /** Writes one face; u and v come from the two coordinates the face spans, in sixteenths. */
    private static int face(float[] out, int at, float nx, float ny, float nz, float... p) {
        out[at++] = nx;
        out[at++] = ny;
        out[at++] = nz;
        for (int v = 0; v < 4; v++) {
            float x = p[v * 3], y = p[v * 3 + 1], z = p[v * 3 + 2];
            out[at++] = x;
            out[at++] = y;
            out[at++] = z;
            // Across the face and down it, as block models map their faces.
            float u = ny != 0 ? x : nx != 0 ? z : x;
            float w = ny != 0 ? z : -y;
            out[at++] = (u + 8f) / 16f;
            out[at++] = (w + 16f) / 16f;
        }
        return at;
    }
}
