package com.melmelix.quantum.realm.construct;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.quantum.realm.construct.foundry.FoundryPlan;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;

import static com.melmelix.quantum.realm.construct.ConstructSite.*;

/**
 * The Quantum Construct as pure data: {@link #build} fills one chunk's {@link ChronoBuf} with its
 * part of the site. The site is a levelled pad around a central court, the ring way at
 * {@link ConstructSite#R_RING} (a hall with a gallery, and a transit tube under it), and four
 * wings reaching out along the compass, numbered clockwise from the east: the arboretum (k 0,
 * east), the archive (1, south), the heart (2, west) and the works (3, north). Each wing is drawn
 * in its own frame, as if it pointed north: q runs outward from the centre, p across to its right.
 */
public final class ConstructPlan {

    private ConstructPlan() {}

    /** Block facings of the wing axes, per wing k (pointing east, south, west, north). */
    public static final String[] Q_POS = {"east", "south", "west", "north"};
    public static final String[] Q_NEG = {"west", "north", "east", "south"};
    public static final String[] P_POS = {"south", "west", "north", "east"};
    public static final String[] P_NEG = {"north", "east", "south", "west"};

    /** Does the site reach into chunk (cx, cz)? */
    public static boolean touches(int cx, int cz) {
        // Nearest point of the chunk to the centre, against the blend radius.
        double nx = Math.max(cx * 16, Math.min(CX, cx * 16 + 15));
        double nz = Math.max(cz * 16, Math.min(CZ, cz * 16 + 15));
        return dist(nx, nz) < R_BLEND;
    }

    /** Plans every column of the buffer's chunk. */
    public static void build(ChronoBuf b) {
        for (int x = b.x0; x < b.x0 + 16; x++)
            for (int z = b.z0; z < b.z0 + 16; z++) {
                column(b, x, z);
                // The Foundry under the works, in its own site coordinates.
                FoundryPlan.column(b, x, z, x - FoundrySite.CX, z - FoundrySite.CZ);
            }
    }

    private static void column(ChronoBuf b, int x, int z) {
        int u = x - CX, v = z - CZ;
        double r = Math.hypot(u, v);
        if (r >= R_BLEND) return;
        pad(b, x, z, r);
        if (r > R_FOOT) return;
        if (r < R_COURT) court(b, x, z, u, v, r);
        if (Math.abs(r - R_RING) <= RING_HALF) ring(b, x, z, u, v, r);
        // The wing: the compass quarter the column lies in, and the column in the wing's frame.
        int k = u > Math.abs(v) ? 0 : v >= Math.abs(u) ? 1 : -u > Math.abs(v) ? 2 : 3;
        int p = switch (k) { case 0 -> v; case 1 -> -u; case 2 -> -v; default -> u; };
        int q = switch (k) { case 0 -> u; case 1 -> v; case 2 -> -u; default -> -v; };
        double a = Math.atan2(v, u);
        ConstructHalls.pod(b, x, z, p, q, k);
        switch (k) {
            case 0 -> ConstructHalls.arboretum(b, x, z, p, q, k, r, a);
            case 1 -> ConstructHalls.archive(b, x, z, p, q, k, r, a);
            case 2 -> ConstructHalls.heart(b, x, z, p, q, k);
            default -> ConstructHalls.works(b, x, z, p, q);
        }
        ConstructHalls.crossing(b, x, z, p, q, k);
    }

    /** The levelled pad: a slate bed under the plaza floor at G, open sky above it; in the blend
     *  band the clearing tapers off so the terrain rises back to its own height. */
    private static void pad(ChronoBuf b, int x, int z, double r) {
        double t = blend(x, z);
        if (t >= 1) {
            ConstructHalls.col(b, x, z, G - 4, G - 1, KM.SLATE);
            b.set(x, G, z, KM.FLOOR);
            ConstructHalls.col(b, x, z, G + 1, TOP, KM.AIR);
        } else if (t > 0) {
            int from = G + 1 + (int) Math.round((1 - t) * (TOP - G));
            if (from <= TOP) ConstructHalls.col(b, x, z, from, TOP, KM.AIR);
        }
    }

    /** The court inside the ring: plaza rings of dark floor lit every 24 blocks of radius. */
    private static void court(ChronoBuf b, int x, int z, int u, int v, double r) {
        if (Math.abs(r - Math.round(r / 24.0) * 24.0) < 0.6) b.set(x, G, z, r < 2 ? KM.GLOW : KM.FDARK);
        // Lamp posts on the 96 ring, one every 16 degrees.
        double g = Math.toDegrees(Math.atan2(v, u));
        if (Math.abs(r - 96) < 0.7 && Math.abs(g - Math.round(g / 16.0) * 16.0) < 0.5) {
            ConstructHalls.col(b, x, z, G + 1, G + 4, KM.RIB);
            b.set(x, G + 5, z, KM.LIGHT);
        }
    }

    /** The ring way: a roofed hall with a gallery along its outer wall, over a transit tube. */
    private static void ring(ChronoBuf b, int x, int z, int u, int v, double r) {
        double d = r - R_RING;
        double ad = Math.abs(d);
        // Seams every 8 blocks of arc.
        boolean seam = Math.floorMod((int) Math.round(Math.atan2(v, u) * R_RING), 8) == 0;
        if (ad > RING_HALF - 1) {
            // Walls, glazed between the gallery and the roof.
            for (int y = G + 1; y <= Y_ROOF; y++)
                b.set(x, y, z, seam || y == Y_GALLERY || y < Y_GALLERY - 4 ? KM.RIB : KM.GLASS);
        } else {
            b.set(x, G, z, ad < 1 ? KM.GLOW : KM.FLOOR);
            ConstructHalls.col(b, x, z, G + 1, Y_ROOF - 1, KM.AIR);
            // The gallery ledge along the outer wall.
            if (d >= RING_HALF - 4) b.set(x, Y_GALLERY - 1, z, KM.PLATE);
        }
        b.set(x, Y_ROOF, z, seam ? KM.RIB : KM.GLASS);
        // The transit tube: a lined bore under the floor.
        if (ad <= 4) {
            b.set(x, Y_TRANSIT - 1, z, ad < 1 ? KM.LIGHT : KM.PLATE);
            ConstructHalls.col(b, x, z, Y_TRANSIT, Y_TRANSIT + 5, ad > 3 ? KM.PLATE : KM.AIR);
            b.set(x, Y_TRANSIT + 6, z, KM.PLATE);
        }
    }
}
