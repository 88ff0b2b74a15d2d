package com.melmelix.world.wakanda.transit;

import java.util.ArrayList;
import java.util.List;

/**
 * Local-space quads for the mag-lev car solid: side walls, upper slopes,
 * roof band and belly, a tapered nose with front glass on leading ends,
 * an end cap with gangway bellows on trailing ends, under-carriage skirts,
 * and the sliding door leaves.
 */
public final class MaglevMesh {
    private MaglevMesh() {}

    /** One quad: corners{x,y,z} + the atlas uv of each corner. */
    public record Quad(float[] p /*x,y,z x4*/, float[] uv /*u,v x4*/,
                       float nx, float ny, float nz) {}

    public static final float ATLAS = 256f;

    // Body faces (atlas region sub-rects).
    static final float[] SIDE_LOWER = {0, 0, 144, 25};
    static final float[] SIDE_UPPER = {0, 25, 144, 41};
    static final float[] ROOF       = {0, 41, 144, 71};
    static final float[] BOTTOM     = {0, 71, 144, 115};

    static final float[] NOSE_LOWER  = {146, 0, 164, 25};
    static final float[] NOSE_UPPER  = {146, 25, 164, 41};
    static final float[] NOSE_ROOF   = {146, 41, 164, 71};
    static final float[] NOSE_BOTTOM = {146, 71, 164, 115};
    static final float[] FRONT       = {166, 0, 186, 27};

    static final float HALF_W = 22f, ROOF_W = 15f;
    static final float Y_BOT = 5f, Y_BREAK = 30f, Y_TOP = 44f;
    // Body ends at z=+-72 on trailing ends; leading ends stop the body at
    // z=+-62 and taper to the nose tip at z=+-80.
    static final float BODY_END = 72, NOSE_START = 62, NOSE_TIP = 80;

    // Car-end and door atlas regions.
    static final float[] ENDCAP     = {188, 0, 232, 39};
    static final float[] BELLOWS    = {188, 40, 220, 72};
    static final float[] DOOR       = {234, 0, 246, 24};
    static final float[] DOORWAY    = {234, 26, 246, 50};
    static final float   GANGWAY    = 84.8f; // bellows plane between coupled cars

    // Under-carriage skirt panels below the belly, with end plates.
    static final float[] SKIRT_SIDE   = {0, 116, 132, 121};
    static final float[] SKIRT_BOTTOM = {0, 122, 132, 152};
    static final float[] SKIRT_END    = {134, 116, 164, 121};

    /** The sliding door leaves for door fraction f: one leaf per door
     * position per side, sliding along the car's length as f grows, with a
     * doorway backing shown while open. */
    public static List<Quad> doors(float f) {
        List<Quad> out = new ArrayList<>();
        for (int sx : new int[]{1, -1}) for (float dz : DOOR_Z) {
            // Each leaf slides away from the car centre by up to 11 units at f = 1; the door at
            // -40 moves toward -z and the one at +40 toward +z.
            float slide = f * 11f * Math.signum(dz);
            // backing frame behind an opened door, filled with the doorway texture.
            if (f > 0.02f) {
                float xw = sx * (HALF_W + 0.05f);
                add(out, new float[]{xw, Y_BREAK - 24, dz - DOOR_HALF, xw, Y_BREAK - 24,
                        dz + DOOR_HALF, xw, Y_BREAK, dz + DOOR_HALF, xw, Y_BREAK, dz - DOOR_HALF},
                        full(DOORWAY), sx, 0, 0);
            }
            float x = sx * (HALF_W + 0.15f), z0 = dz - DOOR_HALF + slide, z1 = dz + DOOR_HALF + slide;
            add(out, new float[]{x, Y_BREAK - 24, z0, x, Y_BREAK - 24, z1, x, Y_BREAK, z1,
                    x, Y_BREAK, z0}, full(DOOR), sx, 0, 0);
        }
        return out;
    }
    static final float[] DOOR_Z = {-40f, 40f};
    static final float DOOR_HALF = 6f, DOOR_Y0 = Y_BREAK - 24, DOOR_Y1 = Y_BREAK;

    /** Mesh for a car with leading (tapered nose) or trailing (end cap and
     * bellows) flags on either end; built once per combination and cached. */
    private static final java.util.List<java.util.List<Quad>> MESH = new java.util.ArrayList<>();
    /**
     * Synchronized so concurrent first calls cannot both fill the list; each index is bit 0 for
     * leadMinus and bit 1 for leadPlus.
     */
    public static synchronized java.util.List<Quad> mesh(boolean leadMinus, boolean leadPlus) {
        if (MESH.isEmpty()) {
            for (int i = 0; i < 4; i++) {
                MESH.add(build((i & 1) != 0, (i & 2) != 0));
            }
        }
        return MESH.get((leadMinus ? 1 : 0) | (leadPlus ? 2 : 0));
    }

    private static java.util.List<Quad> build(boolean leadMinus, boolean leadPlus) {
        java.util.List<Quad> q = new java.util.ArrayList<>();
        float zA = leadMinus ? -NOSE_START : -BODY_END;
        float zB = leadPlus ? NOSE_START : BODY_END;
        // The u offsets measure from z = -72, so a nose-shortened body uses the matching slice of
        // the 144-wide strip; for example, zA = -62 gives uA = 10.
        float uA = (zA + 72), uB = (zB + 72);
        for (int sx : new int[]{1, -1}) {
            float x = HALF_W * sx, xr = ROOF_W * sx;
            add(q, new float[]{x, Y_BOT, zA, x, Y_BOT, zB, x, Y_BREAK, zB, x, Y_BREAK, zA},
                    uvRect(SIDE_LOWER, uA, uB, true), sx, 0, 0);
            add(q, new float[]{x, Y_BREAK, zA, x, Y_BREAK, zB, xr, Y_TOP, zB, xr, Y_TOP, zA},
                    uvRect(SIDE_UPPER, uA, uB, true), sx * 0.90f, 0.45f, 0);
        }
        add(q, new float[]{ROOF_W, Y_TOP, zA, ROOF_W, Y_TOP, zB, -ROOF_W, Y_TOP, zB, -ROOF_W, Y_TOP, zA},
                uvRect(ROOF, uA, uB, true), 0, 1, 0);
        add(q, new float[]{HALF_W, Y_BOT, zA, -HALF_W, Y_BOT, zA, -HALF_W, Y_BOT, zB, HALF_W, Y_BOT, zB},
                uvRect(BOTTOM, uA, uB, true), 0, -1, 0);
        end(q, zB, 1, leadPlus);
        end(q, zA, -1, leadMinus);
        // Under-carriage skirts: side panels from the ground plane up to the
        // belly, a bottom panel, and end plates.
        float pz = BODY_END - 6, pw = ROOF_W;
        for (int sx : new int[]{1, -1}) add(q, new float[]{pw * sx, 0, -pz,
                        pw * sx, 0, pz, pw * sx, Y_BOT, pz, pw * sx, Y_BOT, -pz},
                uvRect(SKIRT_SIDE, 0, 132, true), sx, 0, 0);
        add(q, new float[]{pw, 0, -pz, -pw, 0, -pz, -pw, 0, pz,
                pw, 0, pz}, uvRect(SKIRT_BOTTOM, 0, 132, true), 0, -1, 0);
        for (int sz : new int[]{1, -1}) add(q, new float[]{-pw, 0, pz * sz,
                        pw, 0, pz * sz, pw, Y_BOT, pz * sz, -pw, Y_BOT, pz * sz},
                full(SKIRT_END), 0, 0, sz);
        return q;
    }

    /** Emits the end faces at z=ze facing sz: a nose when leading, else an end cap with bellows. */
    private static void end(java.util.List<Quad> q, float ze, int sz, boolean lead) {
        if (lead) {
            float zt = NOSE_TIP * sz, tx = 10, tr = 7, tb = Y_BOT + 4, tk = Y_TOP - 18,
                    tt = Y_TOP - 8;
            // nose lower and upper side panels
            for (int sx : new int[]{1, -1}) {
                add(q, new float[]{HALF_W * sx, Y_BOT, ze, tx * sx, tb, zt, tx * sx, tk, zt,
                                HALF_W * sx, Y_BREAK, ze}, full(NOSE_LOWER), sx, 0, 0.5f * sz);
                add(q, new float[]{HALF_W * sx, Y_BREAK, ze, tx * sx, tk, zt, tr * sx, tt, zt,
                                ROOF_W * sx, Y_TOP, ze}, full(NOSE_UPPER), sx * 0.80f, 0.5f, 0.5f * sz);
            }
            add(q, new float[]{ROOF_W, Y_TOP, ze, tr, tt, zt, -tr, tt, zt, -ROOF_W, Y_TOP, ze},
                    full(NOSE_ROOF), 0, 1, 0.6f * sz);
            add(q, new float[]{HALF_W, Y_BOT, ze, -HALF_W, Y_BOT, ze, -tx, tb, zt, tx, tb, zt},
                    full(NOSE_BOTTOM), 0, -1, 0.3f * sz);
            // front face at the nose tip: a rectangular lower panel and a
            // tapered upper panel, sharing the FRONT region split at height tk.
            float fu0 = FRONT[0], fu1 = FRONT[2], fv0 = FRONT[1], fv1 = FRONT[3];
            // vk divides the FRONT v range in the same ratio as tk divides the tb to tt span, so
            // the texture is continuous across the split.
            float vk = fv0 + ((tt - tk) / (tt - tb)) * (fv1 - fv0);
            add(q, new float[]{-tx, tb, zt, tx, tb, zt, tx, tk, zt, -tx, tk, zt},
                    new float[]{fu0, fv1, fu1, fv1, fu1, vk, fu0, vk}, 0, 0, sz);
            // tapered upper panel, uv narrowed to match
            float ui = fu0 + ((tx - tr) / (2 * tx)) * (fu1 - fu0);
            float uo = fu1 - ((tx - tr) / (2 * tx)) * (fu1 - fu0);
            add(q, new float[]{-tx, tk, zt, tx, tk, zt, tr, tt, zt, -tr, tt, zt},
                    new float[]{fu0, vk, fu1, vk, uo, fv0, ui, fv0}, 0, 0, sz);
            return;
        }
        float u0 = ENDCAP[0], u1 = ENDCAP[2], v0 = ENDCAP[1], v1 = ENDCAP[3];
        float vb = v0 + (7.0f / 19.5f) * (v1 - v0); // band-position mapping across the car end
        add(q, new float[]{-HALF_W, Y_BOT, ze, HALF_W, Y_BOT, ze, HALF_W, Y_BREAK, ze, -HALF_W, Y_BREAK, ze},
                new float[]{u0, v1, u1, v1, u1, vb, u0, vb}, 0, 0, sz);
        // The inset of 7/44 matches the wall taper, with HALF_W - ROOF_W = 7 over the 44-unit full
        // width.
        float ui = u0 + (7f / 44f) * (u1 - u0), uo = u1 - (7f / 44f) * (u1 - u0);
        add(q, new float[]{-HALF_W, Y_BREAK, ze, HALF_W, Y_BREAK, ze, ROOF_W, Y_TOP, ze, -ROOF_W, Y_TOP, ze},
                new float[]{u0, vb, u1, vb, uo, v0, ui, v0}, 0, 0, sz);
        // gangway bellows out to the coupling plane: two side plates and a top.
        float gz = GANGWAY * sz, bw = 13, by0 = Y_BOT + 4, by1 = Y_BOT + 34;
        for (int sx : new int[]{1, -1}) {
            add(q, new float[]{bw * sx, by0, ze, bw * sx, by0, gz, bw * sx, by1, gz, bw * sx, by1, ze},
                    full(BELLOWS), sx, 0, 0);
        }
        add(q, new float[]{bw, by1, ze, bw, by1, gz, -bw, by1, gz, -bw, by1, ze},
                full(BELLOWS), 0, 1, 0);
    }

    private static float[] full(float[] r) {
        // v is taken from r[3] at the bottom corners and from r[1] at the top, because atlas v
        // grows downward.
        return new float[]{r[0], r[3], r[2], r[3], r[2], r[1], r[0], r[1]}; // bottom-left, bottom-right, top-right, top-left
    }
    private static float[] uvRect(float[] r, float ua, float ub, boolean unused) {
        float u0 = r[0] + ua, u1 = r[0] + ub;
        return new float[]{u0, r[3], u1, r[3], u1, r[1], u0, r[1]};
    }

    /** Quad with auto-corrected winding toward the given outward hint. */
    private static void add(java.util.List<Quad> q, float[] p, float[] uv, float hx, float hy, float hz) {
        float ax = p[3] - p[0], ay = p[4] - p[1], az = p[5] - p[2];
        float bx = p[6] - p[0], by = p[7] - p[1], bz = p[8] - p[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        // Winding is flipped against the hint, and the corners are reversed together with their uv
        // so texture mapping is kept.
        if (nx * hx + ny * hy + nz * hz < 0) { // flip winding + its uv pairing
            float[] rp = new float[12], ruv = new float[8];
            for (int k = 0; k < 4; k++) {
                System.arraycopy(p, (3 - k) * 3, rp, k * 3, 3);
                System.arraycopy(uv, (3 - k) * 2, ruv, k * 2, 2);
            }
            p = rp; uv = ruv; nx = -nx; ny = -ny; nz = -nz;
        }
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate quads whose first three corners are collinear have no normal and are dropped.
        if (l < 1e-6f) return;
        q.add(new Quad(p, uv, nx / l, ny / l, nz / l));
    }

}
