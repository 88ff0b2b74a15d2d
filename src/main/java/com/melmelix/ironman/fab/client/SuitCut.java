package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitBaseModel.Layer;
import com.melmelix.ironman.suit.client.SuitBaseModel.Limb;
import com.melmelix.ironman.suit.client.SuitBaseModel.Part;
import com.melmelix.ironman.suit.client.SuitParams;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Builds cuboid-face geometry clipped to a box, optionally with a rect hole cut out of the
 * front face — the face is emitted as the scraps around the hole, so the hole is genuinely *absent*.
 */
final class SuitCut {

    private SuitCut() {}

    record Box(SuitBaseModel.Layer layer, int u, int v, float x, float y, float z,
               int w, int h, int d, float g, boolean mirror) {}

    static final int YMIN = 1, YMAX = 2, XMIN = 4, XMAX = 8, ZMIN = 16, ZMAX = 32;
    static final int ALL = YMIN | YMAX | XMIN | XMAX | ZMIN | ZMAX;
    // The four side faces; top and bottom are left out.
    static final int SIDES = ALL & ~(YMIN | YMAX);
    static final float INF = 99f; // clip plane large enough to be inert
    static final float SOCKET_LIFT = 0.015f; // inflation added to the socket box

    /**
     * The cache is keyed by identity, so only the same SuitParams instance hits; an equal but
     * distinct instance builds a fresh map.
     */
    private static final Map<SuitParams, Map<String, Box>> CACHE = new IdentityHashMap<>();

    static void clear() { CACHE.clear(); }

    static Map<String, Box> boxes(SuitParams p) {
        Map<String, Box> m = CACHE.get(p);
        if (m != null) return m;
        // Once more than 32 entries are held, the whole cache is dropped rather than evicting one
        // entry.
        if (CACHE.size() > 32) CACHE.clear(); // keep the cache bounded
        m = new HashMap<>();
        Layer o = Layer.OUTER, in = Layer.INNER;
        // Head pieces get the larger extra inflation (0.35) and every other piece 0.12, so head
        // plates sit further out than limb plates.
        float e = 0.12f, eh = 0.35f;

        // Vanilla skeleton.
        m.put("HEAD:head", new Box(o, 0, 0, -4, -8, -4, 8, 8, 8, p.head() + eh, false));
        // The hat shell is the head box inflated by a further 0.5, so it always encloses the head
        // layer.
        m.put("HEAD:hat", new Box(o, 32, 0, -4, -8, -4, 8, 8, 8, p.head() + eh + 0.5f, false));
        m.put("BODY:body", new Box(o, 16, 16, -4, 0, -2, 8, 12, 4, p.body() + e, false));
        m.put("RIGHT_ARM:arm", new Box(o, 40, 16, -3, -2, -2, 4, 12, 4, p.arms() + e, false));
        m.put("LEFT_ARM:arm", new Box(o, 82, 32, -1, -2, -2, 4, 12, 4, p.arms() + e, true));
        m.put("RIGHT_LEG:leg", new Box(o, 0, 16, -2, 0, -2, 4, 12, 4, p.legs() + e, false));
        m.put("LEFT_LEG:leg", new Box(o, 98, 32, -2, 0, -2, 4, 12, 4, p.legs() + e, true));
        m.put("BODY:waist", new Box(in, 16, 16, -4, 0, -2, 8, 12, 4, p.waist() + e, false));
        m.put("RIGHT_LEG:thigh_leg", new Box(in, 0, 16, -2, 0, -2, 4, 12, 4, p.thighs() + e, false));
        m.put("LEFT_LEG:thigh_leg", new Box(in, 0, 32, -2, 0, -2, 4, 12, 4, p.thighs() + e, true));

        // Plates sheathe their limb directly: {limb}:{id}. Left arms/legs mirror by the -(x+w) flip.
        for (Part part : Part.values()) {
            if (!p.has(part)) continue;
            // Example: an arm plate with inflation 0.2 ends up with g = 0.32, and a head plate
            // with inflation 0.2 ends up with g = 0.55.
            float g = p.inflation(part) + (part.limb == Limb.HEAD ? eh : e);
            switch (part.limb) {
                case HEAD -> m.put("HEAD:" + part.id, plate(part, part.u, part.v, part.x, false, g));
                case BODY -> m.put("BODY:" + part.id, plate(part, part.u, part.v, part.x, false, g));
                case ARM  -> {
                    m.put("RIGHT_ARM:" + part.id, plate(part, part.u, part.v, part.x, false, g));
                    // Mirroring x across zero: a right plate at x=-3 with w=4 becomes a left plate
                    // at x=-1, covering -1..3 instead of -3..1.
                    m.put("LEFT_ARM:" + part.id, plate(part, part.uLeft, part.vLeft, -(part.x + part.w), true, g));
                }
                case LEG  -> {
                    m.put("RIGHT_LEG:" + part.id, plate(part, part.u, part.v, part.x, false, g));
                    m.put("LEFT_LEG:" + part.id, plate(part, part.uLeft, part.vLeft, -(part.x + part.w), true, g));
                }
            }
        }

        // The arc reactor socket follows the CHEST plate when present, else the plain body.
        if (p.has(Part.CHEST))
            m.put("BODY:socket", plate(Part.CHEST, Part.CHEST.u, Part.CHEST.v, Part.CHEST.x, false,
                    p.inflation(Part.CHEST) + SOCKET_LIFT));
        else m.put("BODY:socket", new Box(o, 16, 16, -4, 0, -2, 8, 12, 4, p.body() + SOCKET_LIFT, false));
        // The map is handed out shared; callers must not modify it, since later lookups return the
        // same instance.
        CACHE.put(p, m);
        return m;
    }

    private static Box plate(Part part, int u, int v, float x, boolean mirror, float g) {
        return new Box(part.layer, u, v, x, part.y, part.z, part.w, part.h, part.d, g, mirror);
    }

    /** No clip at all, for drawing a box whole. */
    static float[] whole() {
        // Order is {xMin, xMax, yMin, yMax, zMin, zMax}; face() indexes clip planes as ax*2 and
        // ax*2+1 using this layout.
        return new float[] { -INF, INF, -INF, INF, -INF, INF };
    }

    /**
     * Emit the box faces selected by {@code faces}, clipped to {@code clip} (whole when null).
     * {@code hole} = {xMin,xMax,yMin,yMax} cuts a rectangular notch out of the ZMIN (front)
     * face: the face is split into scraps around the hole, so it is truly missing.
     * Degenerate scraps at the clip edges are dropped.
     */
    static void draw(PoseStack.Pose p, VertexConsumer vc, Box b, float[] clip, int faces, float[] hole,
                     int light, int argb) {
        float g = b.g;
        // Bounds include the inflation g on every side, so faces, clipping and UV interpolation
        // all work on the inflated box.
        float x0 = b.x - g, x1 = b.x + b.w + g, y0 = b.y - g, y1 = b.y + b.h + g, z0 = b.z - g, z1 = b.z + b.d + g;
        // The clip and hole arrays are cloned because mirroring rewrites their X entries, which
        // must not leak back to the caller.
        float[] c = clip == null ? whole() : clip.clone();
        float[] hl = hole == null ? null : hole.clone();

        if (b.mirror) {
            // Mirrored boxes reflect the clip and hole X ranges across the box's X centre.
            float lo = x0 + x1 - c[1], hi = x0 + x1 - c[0];
            c[0] = lo;
            c[1] = hi;
            if (hl != null) {
                float a = x0 + x1 - hl[1], b2 = x0 + x1 - hl[0];
                hl[0] = a;
                hl[1] = b2;
            }
        }
        // The UV layout follows the vanilla cuboid net: top and bottom strips of height D sit
        // above the side strip of height H, starting at (U, V).
        float U = b.u, V = b.v, W = b.w, H = b.h, D = b.d;
        // lo and hi are the box bounds intersected with the clip, per axis; a face with empty
        // overlap on either of its spanning axes is skipped.
        float[] lo = {
                Math.max(x0, c[0]), Math.max(y0, c[2]), Math.max(z0, c[4])
        }, hi = {
                Math.min(x1, c[1]), Math.min(y1, c[3]), Math.min(z1, c[5])
        };

        face(p, vc, b, 1, y0, YMIN, -1, 0, U + D, U + D + W, x0, x1, 2, V + D, V, z0, z1, c, lo, hi, faces, null, light, argb); // top (-Y)
        face(p, vc, b, 1, y1, YMAX, +1, 0, U + D + W, U + D + 2 * W, x0, x1, 2, V + D, V, z0, z1, c, lo, hi, faces, null, light, argb); // bottom (+Y)
        face(p, vc, b, 0, x0, XMIN, -1, 2, U + D, U, z0, z1, 1, V + D, V + D + H, y0, y1, c, lo, hi, faces, null, light, argb); // right (-X)
        // Only the front face receives the hole; every other face is passed null and drawn whole.
        face(p, vc, b, 2, z0, ZMIN, -1, 0, U + D, U + D + W, x0, x1, 1, V + D, V + D + H, y0, y1, c, lo, hi, faces, hl, light, argb); // front (-Z)
        face(p, vc, b, 0, x1, XMAX, +1, 2, U + D + W, U + 2 * D + W, z0, z1, 1, V + D, V + D + H, y0, y1, c, lo, hi, faces, null, light, argb); // left (+X)
        face(p, vc, b, 2, z1, ZMAX, +1, 0, U + 2 * D + 2 * W, U + 2 * D + W, x0, x1, 1, V + D, V + D + H, y0, y1, c, lo, hi, faces, null, light, argb); // back (+Z)
    }

    /**
     * One face: {@code ax} is the fixed axis (its value is {@code val}, checked against the clip),
     * the face spans {@code ua} x {@code va}. {@code uu0/uu1} and {@code vu0/vu1} are the cuboid
     * UV coordinates of the {@code a0..a1} and {@code b0..b1} ranges. With a {@code hole}, the face
     * is drawn as three columns and the middle one is split above and below the hole.
     */
    private static void face(PoseStack.Pose p, VertexConsumer vc, Box b, int ax, float val, int bit, int sgn,
                             int ua, float uu0, float uu1, float a0, float a1,
                             int va, float vu0, float vu1, float b0, float b1,
                             float[] c, float[] lo, float[] hi, int faces, float[] hole, int light, int argb) {
        // On mirrored boxes the X faces swap sides.
        int shown = bit;
        // Face selection is done in the wearer's frame, so on a mirrored box a request for XMIN
        // draws the geometric XMAX face.
        if (b.mirror && (bit == XMIN || bit == XMAX))
            shown = bit == XMIN ? XMAX : XMIN;
        if (((faces & shown) == 0)
                || val < c[ax * 2] - 1e-4f || val > c[ax * 2 + 1] + 1e-4f) return;
        float ra = lo[ua], rb = hi[ua], sa = lo[va], sb = hi[va];
        if (rb - ra < 1e-4f || sb - sa < 1e-4f) return;

        if (hole == null) {
            rect(p, vc, b, ax, val, sgn, ua, uu0, uu1, a0, a1, va, vu0, vu1, b0, b1, ra, rb, sa, sb, light, argb);
            return;
        }
        float hx0 = hole[0], hx1 = hole[1], hy0 = hole[2], hy1 = hole[3];
        // Degenerate columns (hole spilled past an edge) collapse to zero width and are skipped.
        float[][] cols = {{ra, Math.min(rb, hx0)}, {Math.max(ra, hx0), Math.min(rb, hx1)}, {Math.max(ra, hx1), rb}};
        for (int i = 0; i < 3; i++) {
            float ca = cols[i][0], cb = cols[i][1];
            if (cb - ca < 1e-4f) continue;
            if (i == 1) { // only the middle column is split; side columns keep the full range
                if (Math.min(sb, hy0) - sa > 1e-4f)
                    rect(p, vc, b, ax, val, sgn, ua, uu0, uu1, a0, a1, va, vu0, vu1, b0, b1, ca, cb, sa, Math.min(sb, hy0), light, argb);
                if (sb - Math.max(sa, hy1) > 1e-4f)
                    rect(p, vc, b, ax, val, sgn, ua, uu0, uu1, a0, a1, va, vu0, vu1, b0, b1, ca, cb, Math.max(sa, hy1), sb, light, argb);
            } else rect(p, vc, b, ax, val, sgn, ua, uu0, uu1, a0, a1, va, vu0, vu1, b0, b1, ca, cb, sa, sb, light, argb);
        }
    }

    /** Emit one axis-aligned rect ({@code ra..rb} x {@code sa..sb}, already clipped) of a face. */
    @SuppressWarnings("SuspiciousNameCombination")
    private static void rect(PoseStack.Pose p, VertexConsumer vc, Box b, int ax, float val, int sgn, int ua,
                             float uu0, float uu1, float a0, float a1,
                             int va, float vu0, float vu1, float b0, float b1,
                             float ra, float rb, float sa, float sb, int light, int argb) {
        float[][] pos = new float[4][3], uv = new float[4][2];
        float[][] corners = {{ra, sa}, {rb, sa}, {rb, sb}, {ra, sb}};
        // Sum of the box's X bounds: a mirrored X coordinate is mid - x.
        float mid = b.x - b.g + (b.x + b.w + b.g);
        for (int i = 0; i < 4; i++) {
            float a = corners[i][0], bb = corners[i][1];
            pos[i][ax] = val;
            pos[i][ua] = a;
            pos[i][va] = bb;
            // Mirror about the box's X centre.
            if (b.mirror) pos[i][0] = mid - pos[i][0];
            // UVs are interpolated from the unclipped face extent a0..a1, so a clipped scrap keeps
            // its own slice of the texture instead of stretching the whole texture. The divisors
            // 128 and 64 are the texture size.
            uv[i][0] = (uu0 + (uu1 - uu0) * (a - a0) / (a1 - a0)) / 128f;
            uv[i][1] = (vu0 + (vu1 - vu0) * (bb - b0) / (b1 - b0)) / 64f;
        }
        float[] n = new float[3];
        n[ax] = sgn;
        // Mirroring flips X, so the X component of the normal is negated to keep it pointing
        // outward.
        if (b.mirror) n[0] = -n[0];

        // Reverse the corner order when the quad's winding disagrees with the normal.
        float ex = pos[1][0] - pos[0][0], ey = pos[1][1] - pos[0][1], ez = pos[1][2] - pos[0][2];
        float fx = pos[3][0] - pos[0][0], fy = pos[3][1] - pos[0][1], fz = pos[3][2] - pos[0][2];
        float cx = ey * fz - ez * fy, cy = ez * fx - ex * fz, cz = ex * fy - ey * fx;
        // Mirroring reverses the winding order; the cross product is checked against the normal so
        // back-face culling still shows the outer side.
        boolean flip = cx * n[0] + cy * n[1] + cz * n[2] < 0f;
        // The alpha is taken with an unsigned shift so a high alpha byte does not come out
        // negative.
        int ca = (argb >>> 24) & 0xFF, cr = (argb >> 16) & 0xFF, cg = (argb >> 8) & 0xFF, cbl = argb & 0xFF;
        for (int k = 0; k < 4; k++) {
            int i = flip ? 3 - k : k;
            vc.addVertex(p.pose(), pos[i][0], pos[i][1], pos[i][2])
                    .setColor(cr, cg, cbl, ca)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(p, n[0], n[1], n[2]);
        }
    }
}
