package com.melmelix.bureau.loom;

import com.melmelix.bureau.BureauCodes;

/**
 * The Bureau Loom as model geometry: the block form is swept slice by slice,
 * visible faces are merged into strips and painted with vertex colour, and the
 * cables are added as crossed quads.
 */
public final class LoomLod {
    private LoomLod() {}

    /** Sink for rendered quads: four corners followed by a colour. */
    public interface Faces {
        void face(float x0, float y0, float z0, float x1, float y1, float z1,
                  float x2, float y2, float z2, float x3, float y3, float z3,
                  float r, float g, float b);
    }

    /** Face shades by direction index: UP, DOWN, NORTH, SOUTH, EAST, WEST. */
    private static final float[] SHADE = { 1.0f, 0.5f, 0.8f, 0.8f, 0.6f, 0.6f };

    private static final float CABLE_R = 0.30f;
    private static final float CABLE_G = 0.29f;
    private static final float CABLE_B = 0.31f;
    private static final float CABLE_W = 0.35f;

    /** Emit the whole Loom. */
    public static void build(Faces sink) {
        int r = 134;
        int h = 166;
        // The box is 2h+1 wide and 2r+1 tall and deep, centred on x=0, y=76, z=-82620; with r=134,
        // h=166 that is 333 by 269 by 269 voxels.
        box(-h, 76 - r, -82620 - r,
                2 * h + 1, 2 * r + 1, 2 * r + 1, sink);
        // Spans the Loom's z range with two blocks of margin at each end, so faces at its ends see
        // the open neighbours past it.
        box(-13, 31, LoomShape.END_Z - 2, 27, 20, LoomShape.START_Z - LoomShape.END_Z + 4, sink);
        // Cable points are shifted by the same y=76, z=-82620 offset used for the box, so both
        // land in one frame.
        LoomGeometry.cables((x0, y0, z0, x1, y1, z1) ->
                cable(sink, x0, y0 + 76.0f, z0 - 82620.0f,
                            x1, y1 + 76.0f, z1 - 82620.0f));
    }

    /**
     * Shell the box at (x0,y0,z0) sized (nx,ny,nz): a voxel face is emitted
     * wherever a filled voxel is thin, or meets an open, thin or glassy
     * neighbour across that face. Equal faces are merged into strips along y
     * for the N/S planes and along z for the others.
     */
    public static void box(int x0, int y0, int z0, int nx, int ny, int nz, Faces sink) {
        // Three rolling slices (x-1, x, x+1) plus one face-key buffer reused
        // across directions, so each code is fetched once per slice.
        char[][] slices = new char[3][ny * nz];
        int[] keys = new int[ny * nz];

        // Primes the window with x0-1 and x0 so the first pass, after one rotation, has a west
        // neighbour, a current slice and one read ahead.
        fill(slices[1], x0 - 1, y0, z0, ny, nz);
        fill(slices[2], x0, y0, z0, ny, nz);
        for (int x = 0; x < nx; x++) {
            // Rotating the three arrays rather than copying keeps every slice fetched exactly
            // once; the oldest becomes the buffer for the next fill.
            char[] t = slices[0];
            slices[0] = slices[1];
            slices[1] = slices[2];
            slices[2] = t;
            fill(slices[2], x0 + x + 1, y0, z0, ny, nz);
            char[] cur = slices[1];
            char[] west = slices[0];
            char[] east = slices[2];
            for (int d = 0; d < 6; d++) {
                boolean any = false;
                for (int y = 0; y < ny; y++) {
                    for (int z = 0; z < nz; z++) {
                        int i = y * nz + z;
                        int c = cur[i];
                        int k = 0;
                        // Zero marks an empty voxel in the slice arrays, so it is rejected before
                        // any code lookup.
                        if (c != 0 && filled(c)) {
                            char c1;
                            switch (d) {
                                // Past the box edge the neighbour counts as open, so boundary
                                // voxels always show their outer face.
                                case 0 -> c1 = (y + 1 < ny) ? cur[i + nz] : 0; // UP
                                case 1 -> c1 = (y > 0) ? cur[i - nz] : 0;      // DOWN
                                case 2 -> c1 = (z > 0) ? cur[i - 1] : 0;       // NORTH
                                case 3 -> c1 = (z + 1 < nz) ? cur[i + 1] : 0;  // SOUTH
                                case 4 -> c1 = east[i];                        // EAST
                                default -> c1 = west[i];                       // WEST
                            }
                            // Widens the char so a neighbour code of 0 passes to filled() as int
                            // and tests as not filled.
                            int n = c1;
                            // Thin blocks always emit; other faces only where the
                            // neighbour doesn't hide them.
                            boolean thin = thin(c);
                            if (thin || !filled(n) || thin(n) || BureauCodes.glassy(n)) {
                                // The key packs colour in bits 0-23 and flags in 24-26, so merging
                                // by key equality only joins faces that render identically.
                                k = (BureauCodes.rgb(c) & 0xFFFFFF)
                                        | (thin ? (1 << 24) : 0)
                                        | (bars(c) ? (1 << 25) : 0)
                                        // always set, so an emitted key is never zero
                                        | (1 << 26);
                                any = true;
                            }
                        }
                        keys[i] = k;
                    }
                }
                // Skips the merge scan for directions where no voxel in the slice emitted.
                if (!any) continue;

                // Directions 2 and 3 are the N/S planes; every other direction merges along z.
                if (d > 1 && d < 4) {
                    // N/S planes: merge equal keys along y into columns.
                    for (int z = 0; z < nz; z++) {
                        for (int y = 0; y < ny; ) {
                            int k = keys[y * nz + z];
                            if (k == 0) {
                                y++;
                                continue;
                            }
                            int y1 = y + 1;
                            // Extends the run while the next voxel has the same key; a run of 4
                            // equal keys from y=2 becomes one quad with ly=4.
                            while (y1 < ny && keys[y1 * nz + z] == k) {
                                y1++;
                            }
                            emit(sink, k, d, x0 + x, y0 + y, z0 + z, y1 - y, 1);
                            y = y1;
                        }
                    }
                } else {
                    // U/D/E/W planes: merge equal keys along z into rows.
                    for (int y = 0; y < ny; y++) {
                        for (int z = 0; z < nz; ) {
                            int k = keys[y * nz + z];
                            if (k == 0) {
                                z++;
                                continue;
                            }
                            int z1 = z + 1;
                            // End rods (thin, not bars) stay one block long so each keeps its own inset.
                            while (z1 < nz && keys[y * nz + z1] == k && ((k >> 24) & 3) != 1) {
                                z1++;
                            }
                            emit(sink, k, d, x0 + x, y0 + y, z0 + z, 1, z1 - z);
                            z = z1;
                        }
                    }
                }
            }
        }
    }

    private static void fill(char[] slice, int x, int y0, int z0, int ny, int nz) {
        for (int y = 0; y < ny; y++) {
            for (int z = 0; z < nz; z++) {
                int c = LoomShape.code(x, y0 + y, z0 + z);
                // NONE is stored as 0; other codes are reduced to their base and truncated to 16
                // bits to fit a char.
                slice[y * nz + z] = c == BureauCodes.NONE ? 0 : (char) (BureauCodes.base(c) & 0xFFFF);
            }
        }
    }

    private static void emit(Faces sink, int key, int d, int x, int y, int z, int ly, int lz) {
        boolean thin = (key & (1 << 24)) != 0;
        boolean bars = (key & (1 << 25)) != 0;
        // Unpacks the 24-bit colour written in box(); the flag bits sit above bit 23 and are
        // masked off here.
        float cr = ((key >> 16) & 0xFF) / 255f;
        float cg = ((key >> 8) & 0xFF) / 255f;
        float cb = (key & 0xFF) / 255f;
        // Shade scales all three channels, so a DOWN face with key colour 0x808080 comes out near
        // 0.25 grey.
        float k = SHADE[d];
        // Thin blocks are drawn 0.44 in from the block edges: along x always,
        // along z too unless they are iron bars.
        float inset = thin ? 0.44f : 0f;
        // Iron bars keep full z width so neighbouring bars read as a continuous pane; end rods are
        // inset on both axes.
        float insz = thin && !bars ? 0.44f : 0f;
        face(x, y, z, ly, lz, d, inset, insz, cr * k, cg * k, cb * k, sink);
    }

    static boolean filled(int c) {
        return c != BureauCodes.NONE && BureauCodes.solid(c);
    }

    /** Whether the code is iron bars. */
    static boolean bars(int c) {
        return BureauCodes.base(c) == BureauCodes.IRON_BARS;
    }

    static boolean thin(int c) {
        int b = BureauCodes.base(c);
        return b == BureauCodes.IRON_BARS || b == BureauCodes.END_ROD;
    }

    /**
     * Emit one quad for direction {@code d}, spanning {@code ly} blocks in y and
     * {@code lz} in z, with the x and z edges pulled in by {@code insX} and
     * {@code insZ}.
     */
    private static void face(int x, int y, int z, int ly, int lz, int d,
                             float insX, float insZ, float r, float g, float b, Faces sink) {
        float ax = x + insX, cx = x + 1 - insX;
        // With insZ set, a merged z run of lz blocks is inset only at its two outer ends, not per
        // block.
        float az = z + insZ, cz = z + lz - insZ;
        float y0 = y, y1 = y + ly;
        switch (d) {
            // Each case lists corners in a fixed winding for that face direction; reordering them
            // flips which side faces outward.
            case 0 -> sink.face(ax, y1, az, cx, y1, az, cx, y1, cz, ax, y1, cz, r, g, b); // UP
            case 1 -> sink.face(ax, y0, az, ax, y0, cz, cx, y0, cz, cx, y0, az, r, g, b); // DOWN
            case 2 -> sink.face(ax, y0, az, cx, y0, az, cx, y1, az, ax, y1, az, r, g, b); // NORTH
            case 3 -> sink.face(ax, y0, cz, ax, y1, cz, cx, y1, cz, cx, y0, cz, r, g, b); // SOUTH
            case 4 -> sink.face(cx, y0, az, cx, y0, cz, cx, y1, cz, cx, y1, az, r, g, b); // EAST
            default -> sink.face(ax, y0, az, ax, y1, az, ax, y1, cz, ax, y0, cz, r, g, b); // WEST
        }
    }

    /**
     * One cable segment as two crossed quads: one widened horizontally across
     * the run, one along the second normal, drawn a shade darker.
     */
    private static void cable(Faces sink, float ax, float ay, float az, float bx, float by, float bz) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.001 are dropped, since their direction cannot be normalised.
        if (len < 1e-3f) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // First normal is the direction turned in the horizontal plane, so the first quad lies
        // flat across the run.
        float n1x = -dz, n1z = dx;
        float nl = (float) Math.sqrt(n1x * n1x + n1z * n1z);
        // A vertical segment has no horizontal turn; x is used as its normal instead.
        if (nl < 1e-3f) {
            n1x = 1f;
            n1z = 0f;
        } else {
            n1x /= nl;
            n1z /= nl;
        }
        // Cross product of the direction with the first normal, so the second quad stands
        // perpendicular to the first.
        float n2x = dy * n1z, n2y = dz * n1x - dx * n1z, n2z = -dy * n1x;
        float w = CABLE_W;
        sink.face(ax - n1x * w, ay, az - n1z * w,
                ax + n1x * w, ay, az + n1z * w,
                bx + n1x * w, by, bz + n1z * w,
                bx - n1x * w, by, bz - n1z * w,
                CABLE_R, CABLE_G, CABLE_B);
        sink.face(ax - n2x * w, ay - n2y * w, az - n2z * w,
                ax + n2x * w, ay + n2y * w, az + n2z * w,
                bx + n2x * w, by + n2y * w, bz + n2z * w,
                bx - n2x * w, by - n2y * w, bz - n2z * w,
                CABLE_R * 0.8f, CABLE_G * 0.8f, CABLE_B * 0.8f);
    }
}
