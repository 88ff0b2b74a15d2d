/*
 * Builds the furniture, rooms and characters of HQ floors into an HqGrid, one cell at a time, for
 * office levels, the outer wing and the directors' floor. office and wing both start from shell,
 * which paints the common floor, ceiling and pillars and returns a Taken mask of claimed floor
 * cells. Each later step (core footprint, fixed rooms, per-level features, pods) marks that mask,
 * and some steps check it first, so later pieces skip cells already in use. The level number picks
 * the variants: floorMod(level, 3) sets the desk kind, floorMod(level, 4) sets the feature side,
 * and level parity sets the clerk count. directors paints its own shell and keeps no mask.
 */
package com.melmelix.bureau.interior;

import com.melmelix.bureau.BureauLayout;

/**
 * Interior generators for the HQ floors: open-plan offices, the outer wing
 * and the directors' floor.
 */
final class HqOffices {
    /**
     * Only static members; the class is never instantiated.
     */
    private HqOffices() {
    }

    /**
     * Role names passed to seat, stand and walker.
     */
    static final String ANALYST = "hq_analyst";
    static final String ANALYST_F = "hq_analyst_f";
    static final String CLERK = "hq_clerk";
    static final String WARDEN = "hq_warden";
    static final String SUPERVISOR = "hq_supervisor";

    /** Floor cells already claimed by rooms and furniture. */
    static final class Taken {
        /**
         * Row-major flags at index z * sx + x; sx and sz are the floor width and depth in cells.
         */
        final boolean[] t;
        final int sx, sz;

        Taken(int sx, int sz) {
            this.sx = sx;
            this.sz = sz;
            t = new boolean[sx * sz];
        }

        /**
         * The rectangle is inclusive on both ends. Any part outside the grid counts as not free,
         * so with sx = 40 a box reaching x1 = 40 fails. If x0 > x1 or z0 > z1, the loops do not
         * run and the result is true.
         */
        boolean free(int x0, int z0, int x1, int z1) {
            if (x0 < 0 || z0 < 0 || x1 >= sx || z1 >= sz) return false;
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++)
                    if (t[z * sx + x]) return false;
            return true;
        }

        /**
         * Clamps to the grid instead of failing, so a box that hangs over the edge marks only the
         * overlap. Cells are never released once taken.
         */
        void take(int x0, int z0, int x1, int z1) {
            for (int z = Math.max(0, z0); z <= Math.min(sz - 1, z1); z++)
                for (int x = Math.max(0, x0); x <= Math.min(sx - 1, x1); x++)
                    t[z * sx + x] = true;
        }
    }

    /**
     * The order matters. shell resets the cells and creates the mask, the core is claimed before
     * rooms, and features come before pods so pods skip the meeting room and side area. clerks do
     * not use the mask. floorMod keeps kind in 0..2 for negative levels, for example level -1
     * gives 2.
     */
    static void office(HqGrid g, int level, boolean core) {
        int kind = Math.floorMod(level, 3);
        Taken t = shell(g);
        if (core) {
            HqPlan.core(g, 0);
            int[] c = HqPlan.coreAt(g);
            if (c != null) {
                // Claims the same 22 by 22 box that coreFloor paints, from c-3 to c+18 on both
                // axes.
                t.take(c[0] - 3, c[1] - 3, c[0] + 18, c[1] + 18);
                coreFloor(g, c[0], c[1]);
            }
        }
        rooms(g, t, kind);
        features(g, t, level);
        pods(g, t, kind);
        clerks(g, level);
    }

    /** Per-level features: an area beside the core, a glass meeting room on
     *  the east or west side, and a row of props along one wall. The side
     *  rotates with the level. */
    static void features(HqGrid g, Taken t, int level) {
        int sx = g.sx, sz = g.sz;
        int[] c = HqPlan.coreAt(g);
        // With no core the position falls back to the centre minus 8, for example sx = 64 gives ci
        // = 24.
        int ci = c == null ? sx / 2 - 8 : c[0];
        int cj = c == null ? sz / 2 - 8 : c[1];
        // Even sides put the side area below the core (cj+20) and the prop row at z = 4. Sides
        // below 2 put the meeting room east. Level 5 gives side 1: area at cj-10, room east, props
        // at sz-6.
        int side = Math.floorMod(level, 4);
        int pz = side % 2 == 0 ? cj + 20 : cj - 10;
        // The area spans pz-1 to pz+5 and is built only if it stays inside a five-cell margin from
        // both z edges.
        if (pz > 5 && pz + 6 < sz - 5) {
            g.fill(ci + 1, 0, pz - 1, ci + 14, 0, pz + 5, HqCodes.TZ_BROWN);
            g.walls(ci + 1, 0, pz - 1, ci + 14, 0, pz + 5, HqCodes.TZ_RUST);
            g.emblem(ci + 5, 0, pz);
            for (int[] q : new int[][]{{ci + 2, pz}, {ci + 13, pz}, {ci + 2, pz + 4}, {ci + 13, pz + 4}})
                g.prop(q[0], 1, q[1], 29, 0);
            for (int z = pz + 1; z <= pz + 3; z++) {
                g.prop(ci + 3, 1, z, 26, 1);
                g.prop(ci + 12, 1, z, 26, 3);
            }
            // Claims one column and row more than the painted area, so pods keep a gap from it.
            t.take(ci, pz - 2, ci + 15, pz + 6);
        }
        // glass-walled meeting room against the east or west side
        boolean east = side < 2;
        // The room is 13 wide and 10 deep and centred in z. East, x1 = sx-6 keeps it outside the
        // four-cell perimeter aisle; west, x0 = 5.
        int x0 = east ? sx - 18 : 5;
        int x1 = x0 + 12;
        int z0 = sz / 2 - 5, z1 = z0 + 9;
        // Checks a one-cell margin around the room, so the whole room is skipped if a supervisor
        // office, pillar or side area overlaps it.
        if (t.free(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) {
            t.take(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
            g.fill(x0, 0, z0, x1, 0, z1, HqCodes.TZ_BROWN);
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++)
                    if (x == x0 || x == x1 || z == z0 || z == z1) {
                        // Corner columns stay veneer at heights 2 and 3; the other edge cells get
                        // panes there.
                        boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                        g.set(x, 1, z, HqCodes.VENEER);
                        g.set(x, 2, z, corner ? HqCodes.VENEER : HqCodes.PANE);
                        g.set(x, 3, z, corner ? HqCodes.VENEER : HqCodes.PANE);
                        g.set(x, 4, z, HqCodes.VENEER);
                    }
            // Cuts a doorway two cells wide and three high in the wall facing the floor interior,
            // x0 for an east room.
            int dx = east ? x0 : x1;
            g.fill(dx, 1, z0 + 4, dx, 3, z0 + 5, HqCodes.AIR);
            int tz = z0 + 4;
            // the long table with chairs on both sides
            for (int x = x0 + 3; x <= x1 - 3; x++) {
                g.prop(x, 1, tz, 34, 0);
                g.prop(x, 1, tz + 1, 34, 0);
                g.prop(x, 1, tz - 1, 18, 2);
                g.prop(x, 1, tz + 2, 18, 0);
                if (x % 2 == 0) g.prop(x, 2, tz, 7, 0);
            }
            // wall display at the far end
            int bx = east ? x1 - 1 : x0 + 1;
            g.prop(bx, 2, tz, 24, east ? 3 : 1);
            g.prop(bx, 2, tz + 1, 24, east ? 3 : 1);
            g.prop(bx, 3, tz, 24, east ? 3 : 1);
            g.prop(bx, 3, tz + 1, 24, east ? 3 : 1);
            g.stand(SUPERVISOR, level % 3, east ? x1 - 2 : x0 + 2, 1, tz + 3, east ? 3 : 1, "point");
            // Seats three analysts at x0+4, x0+6 and x0+8. Even k sits on the tz-1 chair row
            // facing 2, odd k on the tz+2 row facing 0, matching the chair props.
            for (int k = 0; k < 3; k++) {
                int x = x0 + 4 + k * 2;
                g.seat(k % 2 == 0 ? ANALYST : ANALYST_F, (level + k) % 4,
                        x, 1, k % 2 == 0 ? tz - 1 : tz + 2, k % 2 == 0 ? 2 : 0,
                        "sit_chat", HqProps.seat(18));
            }
        }
        // a row of props along the north or south wall
        int lz = side % 2 == 0 ? 4 : sz - 6;
        // Groups are 3 wide on a 4-cell step and each claims a 3 by 2 box, so a blocked slot is
        // skipped without shifting the others.
        for (int x = sx / 2 + 4; x < sx - 18; x += 4) {
            if (t.free(x, lz, x + 2, lz + 1)) {
                t.take(x, lz, x + 2, lz + 1);
                g.prop(x, 1, lz, 19, side % 2 == 0 ? 0 : 2);
                g.prop(x + 1, 1, lz, 19, side % 2 == 0 ? 0 : 2);
                g.prop(x + 2, 1, lz, 29, 0);
            }
        }
    }

    /** Lays out the floor, walls, ceiling grid, perimeter trim and pillars.
     *  Returns the cells taken. */
    static Taken shell(HqGrid g) {
        // top is the highest y layer and holds the ceiling.
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_CREAM);
        // Clears every layer between floor and ceiling so earlier content does not survive.
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        // Draws two nested floor borders, at insets 3 and 4.
        for (int d = 0; d < 2; d++)
            g.walls(3 + d, 0, 3 + d, sx - 4 - d, 0, sz - 4 - d,
                    d == 0 ? HqCodes.TZ_BROWN : HqCodes.TZ_RUST);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.WALL);
        g.fill(4, top, 4, sx - 5, top, sz - 5, HqCodes.CEIL_LIGHT);
        // Ceiling ribs every 8 cells, starting at 12, inside the 4-cell inset.
        for (int x = 12; x < sx - 5; x += 8) g.fill(x, top, 4, x, top, sz - 5, HqCodes.WALL);
        for (int z = 12; z < sz - 5; z += 8) g.fill(4, top, z, sx - 5, top, z, HqCodes.WALL);
        g.walls(4, top, 4, sx - 5, top, sz - 5, HqCodes.BRASS);
        // The outer three-cell band gets a lowered WALL layer at top-1, with a ceiling light
        // wherever (x + z) % 7 == 0.
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz; z++)
                if (x <= 2 || z <= 2 || x >= sx - 3 || z >= sz - 3) {
                    g.set(x, top - 1, z, HqCodes.WALL);
                    if ((x + z) % 7 == 0) g.set(x, top, z, HqCodes.of(HqCodes.LIGHT, 0, 1));
                }
        g.walls(3, top - 1, 3, sx - 4, top - 1, sz - 4, HqCodes.VENEER);

        Taken t = new Taken(sx, sz);
        // perimeter aisle: nothing flush against the wall
        t.take(0, 0, sx - 1, 3);
        t.take(0, sz - 4, sx - 1, sz - 1);
        t.take(0, 0, 3, sz - 1);
        t.take(sx - 4, 0, sx - 1, sz - 1);
        // Four 2 by 2 pillars at the quarter points, for example sx = 48 gives cx = 11 and 35.
        // Each claims a 4 by 4 box including a one-cell margin.
        for (int cx : new int[]{sx / 4 - 1, sx - sx / 4 - 1})
            for (int cz : new int[]{sz / 4 - 1, sz - sz / 4 - 1}) {
                g.fill(cx, 1, cz, cx + 1, 1, cz + 1, HqCodes.VENEER);
                g.fill(cx, 2, cz, cx + 1, top - 2, cz + 1, HqCodes.WALL_PANEL);
                g.fill(cx, top - 1, cz, cx + 1, top - 1, cz + 1, HqCodes.BRASS);
                t.take(cx - 1, cz - 1, cx + 2, cz + 2);
            }
        return t;
    }

    /** Floor and border around the core footprint, with brass strips on two sides. */
    static void coreFloor(HqGrid g, int i0, int j0) {
        // Brass strips sit at columns i0-1 and i0+16, just outside i0 to i0+15, from z = j0+6 to
        // j0+9.
        g.fill(i0 - 3, 0, j0 - 3, i0 + 18, 0, j0 + 18, HqCodes.TZ_BROWN);
        g.walls(i0 - 3, 0, j0 - 3, i0 + 18, 0, j0 + 18, HqCodes.TZ_RUST);
        g.fill(i0 - 1, 0, j0 + 6, i0 - 1, 0, j0 + 9, HqCodes.BRASS);
        g.fill(i0 + 16, 0, j0 + 6, i0 + 16, 0, j0 + 9, HqCodes.BRASS);
    }

    /** The fixed rooms: two supervisor offices, a break corner and a tube hub. */
    static void rooms(HqGrid g, Taken t, int kind) {
        int sx = g.sx, sz = g.sz;
        // Both 11 by 9 offices sit in opposite corners. The north-west one has door = 2 (door on
        // z1), the south-east one has its door on z0, and they use supervisor variants 0 and 1.
        supervisorOffice(g, t, 4, 4, 14, 12, 2, 0);
        supervisorOffice(g, t, sx - 15, sz - 13, sx - 5, sz - 5, 0, 1);
        breakCorner(g, t, sx - 15, 4);
        tubeHub(g, t, 4, sz - 12, kind);
    }

    /** A glass-walled office with a desk, visitor chairs and a seated supervisor. */
    static void supervisorOffice(HqGrid g, Taken t, int x0, int z0, int x1, int z1, int door, int v) {
        // Claims the room plus a one-cell margin without checking the mask first.
        t.take(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
        g.fill(x0, 0, z0, x1, 0, z1, HqCodes.TZ_BROWN);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                if (x == x0 || x == x1 || z == z0 || z == z1) {
                    boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                    g.set(x, 1, z, HqCodes.VENEER);
                    g.set(x, 2, z, corner ? HqCodes.VENEER : HqCodes.PANE);
                    g.set(x, 3, z, corner ? HqCodes.VENEER : HqCodes.PANE);
                    g.set(x, 4, z, HqCodes.VENEER);
                }
        // The doorway is cx and cx+1, three cells high, in the z1 wall when door is 2 and
        // otherwise in the z0 wall.
        int cx = (x0 + x1) / 2;
        int dz = door == 2 ? z1 : z0;
        g.fill(cx, 1, dz, cx + 1, 3, dz, HqCodes.AIR);
        // the desk: three wide, in front of the back wall
        int back = door == 2 ? z0 + 2 : z1 - 2;
        int deskZ = door == 2 ? back + 1 : back - 1;
        int deskFace = door == 2 ? 0 : 2;
        int sitFace = door == 2 ? 2 : 0;
        g.prop(cx - 1, 1, deskZ, 0, deskFace);
        g.prop(cx, 1, deskZ, 0, deskFace);
        g.prop(cx + 1, 1, deskZ, 0, deskFace);
        g.prop(cx - 1, 2, deskZ, 5, deskFace);
        g.prop(cx, 2, deskZ, 2, deskFace);
        g.prop(cx + 1, 2, deskZ, 8, deskFace);
        g.prop(cx, 1, back, 6, sitFace);                 // the supervisor's chair
        // visitors' chairs across the desk
        int vz = door == 2 ? deskZ + 2 : deskZ - 2;
        g.prop(cx - 1, 1, vz, 18, HqCodes.opposite(sitFace));
        g.prop(cx + 1, 1, vz, 18, HqCodes.opposite(sitFace));
        // The row just inside the back wall holds the wall props.
        int wall = door == 2 ? z0 + 1 : z1 - 1;
        g.prop(x0 + 1, 1, wall, 11, door == 2 ? 2 : 0);
        g.prop(x0 + 2, 1, wall, 11, door == 2 ? 2 : 0);
        g.prop(x1 - 1, 1, wall, 29, 0);
        g.prop(x1 - 2, 1, wall, 25, door == 2 ? 2 : 0);
        g.set(x0 + 1, 1, door == 2 ? z1 - 1 : z0 + 1, HqCodes.POTTED_FERN);
        g.prop(x1 - 1, 1, door == 2 ? z1 - 1 : z0 + 1, 13, door == 2 ? 0 : 2);
        g.seat(SUPERVISOR, v, cx, 1, back, sitFace, "sit_chat", HqProps.seat(6));
    }

    /** The break corner: a counter along the wall, seating and two analysts. */
    static void breakCorner(HqGrid g, Taken t, int x0, int z0) {
        // Claims x0-1 to x0+10 and z0 to z0+9, one cell wider than the painted floor on the low x
        // side and the high z side.
        t.take(x0 - 1, z0, x0 + 10, z0 + 9);
        g.fill(x0, 0, z0, x0 + 10, 0, z0 + 8, HqCodes.TZ_BROWN);
        for (int x = x0; x <= x0 + 3; x++) g.prop(x, 1, z0, 15, 2);
        g.prop(x0 + 1, 2, z0, 14, 2);
        g.prop(x0 + 3, 2, z0, 16, 2);
        g.prop(x0 + 5, 1, z0, 13, 2);
        g.prop(x0 + 6, 1, z0, 29, 2);
        g.prop(x0 + 3, 1, z0 + 6, 19, 0);
        g.prop(x0 + 4, 1, z0 + 6, 19, 0);
        g.prop(x0 + 5, 1, z0 + 6, 19, 0);
        g.prop(x0 + 7, 1, z0 + 4, 19, 3);
        g.prop(x0 + 7, 1, z0 + 5, 19, 3);
        g.prop(x0 + 4, 1, z0 + 4, 17, 0);
        g.prop(x0 + 9, 1, z0 + 7, 29, 0);
        // (x0 + z0) & 3 gives a variant in 0..3. The analyst sits on the middle of the three props
        // placed at z0+6.
        g.seat(ANALYST_F, (x0 + z0) & 3, x0 + 4, 1, z0 + 6, 0, "sit_drink", HqProps.seat(19));
        g.stand(ANALYST, (x0 + 1) % 6, x0 + 2, 1, z0 + 1, 0, "");
    }

    /** A row of tubes running up to the ceiling, with a table and a clerk in front. */
    static void tubeHub(HqGrid g, Taken t, int x0, int z0, int kind) {
        // With z0 = sz-12, the claimed box reaches sz-4, into the aisle rows.
        t.take(x0, z0 - 1, x0 + 11, z0 + 8);
        for (int x = x0; x <= x0 + 11; x++) {
            // Tubes go on absolute x with x % 3 == 1, so their positions depend on x0. With x0 = 4
            // there are tubes at 4, 7, 10 and 13.
            boolean tube = x % 3 == 1;
            if (tube) {
                g.prop(x, 1, z0 + 7, 9, 0);
                // Runs the tube from y = 2 to sy-2 and caps it with brass in the ceiling layer.
                for (int y = 2; y <= g.sy - 2; y++) g.prop(x, y, z0 + 7, 10, 0);
                g.set(x, g.sy - 1, z0 + 7, HqCodes.BRASS);
            } else {
                g.prop(x, 1, z0 + 7, 11, 0);     // the panels between tubes
                g.prop(x, 2, z0 + 7, 11, 0);
            }
        }
        // A six-cell table from x0+3 to x0+8, with top items alternating by absolute x parity.
        for (int x = x0 + 3; x <= x0 + 8; x++) {
            g.prop(x, 1, z0 + 3, 0, 0);
            g.prop(x, 2, z0 + 3, x % 2 == 0 ? 7 : 8, 0);
        }
        g.prop(x0 + 1, 1, z0 + 2, 30, 1);
        g.stand(CLERK, kind, x0 + 5, 1, z0 + 2, 2, "");
    }

    /**
     * Pods of facing desk rows across the free floor; with kind 2 some pods
     * become ops pods. Roughly six of ten seats are occupied.
     */
    static void pods(HqGrid g, Taken t, int kind) {
        // The counter runs across all pods on the floor, so the seating pattern continues from one
        // pod to the next.
        int seat = 0;
        // Slots sit on a 7-row by 8-column step. Each pod claims x-1 to x+5 and z-1 to z+4, and a
        // slot with any claimed cell is skipped whole.
        for (int z = 6; z + 4 < g.sz - 5; z += 7) {
            for (int x = 6; x + 5 < g.sx - 5; x += 8) {
                if (!t.free(x - 1, z - 1, x + 5, z + 4)) continue;
                t.take(x - 1, z - 1, x + 5, z + 4);
                // + binds tighter than &, so this tests the parity of x/7 + z/6. x = 6, z = 6
                // gives 1 (regular pod); x = 22, z = 6 gives 3 + 1 = 4 (ops pod).
                if (kind == 2 && (x / 7 + z / 6 & 1) == 0) {
                    opsPod(g, x, z);
                    continue;
                }
                for (int i = 0; i < 4; i++)
                    for (int row = 0; row < 2; row++) {
                        // Row 0 has desks at z+1 and chairs at z. Row 1 has desks at z+2 and
                        // chairs at z+3. The two desk rows meet back to back with chairs on the
                        // outer sides.
                        int dz = z + 1 + row, cz = row == 0 ? z : z + 3;
                        int face = row == 0 ? 0 : 2;             // seats look at the desks
                        g.prop(x + i, 1, dz, 0, face);
                        g.prop(x + i, 2, dz, item(kind, i, row, x + z), face);
                        g.prop(x + i, 1, cz, 6, HqCodes.opposite(face));
                        // The test uses the value before the increment, while f and the variant
                        // use the value after. Because 7 and 10 share no factor, any ten
                        // consecutive seats give ten different remainders, so exactly six of them
                        // are filled.
                        if ((seat++ * 7 + x + z) % 10 < 6) {
                            // Every third seat is ANALYST_F. The variant is taken mod 4 for
                            // ANALYST_F and mod 6 for ANALYST.
                            boolean f = seat % 3 == 1;
                            // Kind 1 always types; other kinds play cards on every fifth seat.
                            String pose = kind == 1 ? "sit_type"
                                    : seat % 5 == 0 ? "sit_cards" : "sit_type";
                            g.seat(f ? ANALYST_F : ANALYST, seat % (f ? 4 : 6),
                                    x + i, 1, cz, HqCodes.opposite(face), pose, HqProps.seat(6));
                        }
                    }
                // a tube running up beside the pod
                g.prop(x + 4, 1, z + 1, 9, 0);
                g.prop(x + 4, 1, z + 2, 11, 2);
                for (int y = 2; y <= g.sy - 2; y++) g.prop(x + 4, y, z + 1, 10, 0);
                g.set(x + 4, g.sy - 1, z + 1, HqCodes.BRASS);
                g.prop(x + 4, 2, z + 2, (x + z) % 2 == 0 ? 29 : 4, 2);
                // floor under the desks
                g.fill(x, 0, z + 1, x + 3, 0, z + 2, HqCodes.TZ_BROWN);
            }
        }
    }

    /** Desk clutter by kind, pseudo-random but stable per slot. */
    static int item(int kind, int i, int row, int salt) {
        // i, row and salt are non-negative here, so k is in 0..6. Example: i = 2, row = 1, salt =
        // 12 gives 23 % 7 = 2, which maps to item 3 for kind 1, item 2 for kind 2 and item 1 for
        // kind 0.
        int k = (i * 3 + row * 5 + salt) % 7;
        return switch (kind) {
            case 1 -> k < 4 ? 3 : k < 6 ? 7 : 4;
            case 2 -> k < 5 ? 2 : 8;
            default -> k < 4 ? 1 : (k == 4 ? 4 : k == 5 ? 7 : 5);
        };
    }

    /** An ops pod: a two-high row of props, a row of chairs and some seated analysts. */
    static void opsPod(HqGrid g, int x, int z) {
        // Places its own props at z, z+2 and z+3 and leaves row z+1 clear. The caller has already
        // claimed the box.
        for (int i = 0; i < 5; i++) {
            g.prop(x + i, 1, z, 33, 2);
            g.prop(x + i, 2, z, 33, 2);
        }
        for (int i = 0; i < 5; i++) {
            // The middle column gets a single prop and no chair or analyst.
            if (i == 2) { g.prop(x + i, 1, z + 2, 29, 0); continue; }
            g.prop(x + i, 1, z + 2, 25, 0);
            g.prop(x + i, 1, z + 3, 6, 0);
            // Seats an analyst wherever (x + i + z) % 3 != 0, so roughly two of each three chairs
            // are filled.
            if ((x + i + z) % 3 != 0)
                g.seat(i % 2 == 0 ? ANALYST : ANALYST_F, (x + i) % 4, x + i, 1, z + 3, 0,
                        "sit_type", HqProps.seat(6));
        }
    }

    /** Clerks walking the perimeter aisle, each starting at a different point,
     *  plus a warden on every third level. */
    static void clerks(HqGrid g, int level) {
        int sx = g.sx, sz = g.sz;
        // Eight waypoints at y = 1 around the floor, 5 or 6 cells in from each edge, in order:
        // corners and edge midpoints.
        int[][] loop = {{5, 1, 5}, {sx / 2, 1, 5}, {sx - 6, 1, 5}, {sx - 6, 1, sz / 2},
                {sx - 6, 1, sz - 6}, {sx / 2, 1, sz - 6}, {5, 1, sz - 6}, {5, 1, sz / 2}};
        int[] c = HqPlan.coreAt(g);
        // Two clerks on even levels, three on odd levels.
        int n = 2 + Math.floorMod(level, 2);
        for (int k = 0; k < n; k++) {
            int[][] r = new int[loop.length + (c != null ? 2 : 0)][];
            // Each clerk starts three waypoints further along. Clerk 0 starts at (5, 5), clerk 1
            // at (sx-6, sz/2), clerk 2 at (5, sz-6).
            for (int i = 0; i < loop.length; i++) r[i] = loop[(i + k * 3) % loop.length];
            if (c != null) {   // detour past the core
                // Appends two waypoints after the loop, one north of the core (c+3, c-2) and one
                // south of it (c+12, c+17).
                r[loop.length] = new int[]{c[0] + 3, 1, c[1] - 2};
                r[loop.length + 1] = new int[]{c[0] + 12, 1, c[1] + 17};
            }
            g.walker(CLERK, (level + k) % 4, r, "hold");
        }
        // floorMod keeps the warden test correct for negative levels.
        if (Math.floorMod(level, 3) == 0) {
            // The warden walks the outermost walkable ring, 1 cell in from each edge.
            int[][] r = {{1, 1, 1}, {sx - 2, 1, 1}, {sx - 2, 1, sz - 2}, {1, 1, sz - 2}};
            g.walker(WARDEN, level % 4, r, "behind");
        }
    }

    /** The outer wing around a small core. On level zero it is a lobby with
     *  benches, a reception counter and two wardens; otherwise offices. */
    static void wing(HqGrid g) {
        // Centres a small core at the middle minus 3, claims ci-3 to ci+8 by cj-3 to cj+9, and
        // paints the floor around it.
        Taken t = shell(g);
        int ci = g.sx / 2 - 3, cj = g.sz / 2 - 3;
        HqPlan.smallCore(g, ci, cj);
        t.take(ci - 3, cj - 3, ci + 8, cj + 9);
        g.fill(ci - 2, 0, cj - 2, ci + 7, 0, cj + 8, HqCodes.TZ_BROWN);
        // Level 0 is the lobby and returns before rooms, pods and clerks are added.
        if (g.zone.level() == 0) {
            // ez is just past the painted core floor, which ends at cj+8.
            int ez = cj + 10;
            g.emblem(g.sx / 2 - 2, 0, ez);
            t.take(g.sx / 2 - 3, ez, g.sx / 2 + 3, ez + 5);   // keep the emblem clear
            // benches along the north side
            for (int x = 6; x < g.sx - 6; x += 4) {
                // Checks only x to x+1 on rows 6 and 7 and does not claim them. An analyst sits
                // where x % 3 == 0, for example x = 6 and x = 18 on the step of 4 from 6.
                if (t.free(x, 6, x + 1, 7)) {
                    g.prop(x, 1, 6, 26, 2);
                    g.prop(x + 1, 1, 6, 26, 2);
                    g.prop(x + 2, 1, 6, 29, 2);
                    if (x % 3 == 0) g.seat(ANALYST, x % 6, x, 1, 6, 2, "sit_idle", HqProps.seat(26));
                }
            }
            // the reception counter
            for (int x = g.sx / 2 - 4; x <= g.sx / 2 + 4; x++) g.set(x, 1, cj + 17, HqCodes.SHELL);
            g.prop(g.sx / 2, 2, cj + 17, 2, 0);
            g.stand("hq_receptionist", 0, g.sx / 2, 1, cj + 16, 2, "typing");
            g.stand(WARDEN, 1, g.sx / 2 - 6, 1, g.sz - 6, 0, "behind");
            g.stand(WARDEN, 2, g.sx / 2 + 6, 1, g.sz - 6, 0, "behind");
            return;
        }
        int lvl = g.zone.level();
        // Upper wing levels reuse rooms, pods and clerks with the same kind as office, but skip
        // the level features.
        rooms(g, t, Math.floorMod(lvl, 3));
        pods(g, t, Math.floorMod(lvl, 3));
        clerks(g, lvl);
    }

    /** The directors' floor: the core with an emblem on each side, balcony
     *  rings on two storeys, desk rows, corner alcoves, records cases and
     *  patrols. */
    static void directors(HqGrid g) {
        // Paints its own floor and ceiling instead of calling shell and keeps no Taken mask, so
        // nothing placed here is checked against anything else.
        int sx = g.sx, sz = g.sz, top = g.sy - 1;
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_CREAM);
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        g.walls(2, 0, 2, sx - 3, 0, sz - 3, HqCodes.TZ_BROWN);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.CEIL_LIGHT);
        for (int x = 0; x < sx; x += 6) g.fill(x, top, 0, x, top, sz - 1, HqCodes.BRASS);
        for (int z = 0; z < sz; z += 6) g.fill(0, top, z, sx - 1, top, z, HqCodes.BRASS);
        HqPlan.core(g, 0, 6, 12);
        int[] c = HqPlan.coreAt(g);
        // Reads back the core position, falling back to the centre minus 8 as features does.
        int ci = c == null ? sx / 2 - 8 : c[0], cj = c == null ? sz / 2 - 8 : c[1];
        coreFloor(g, ci, cj);
        // an emblem on each side of the core
        g.emblem(ci + 6, 0, cj - 9);
        g.emblem(ci + 6, 0, cj + 20);
        g.emblem(ci - 9, 0, cj + 6);
        g.emblem(ci + 20, 0, cj + 6);
        // balcony rings on levels 6 and 12
        for (int lv : new int[]{6, 12}) {
            for (int x = 0; x < sx; x++)
                for (int z = 0; z < sz; z++) {
                    boolean ring = x < 7 || z < 7 || x >= sx - 7 || z >= sz - 7;
                    if (ring) {
                        g.set(x, lv, z, lv == 6 ? HqCodes.TZ_BROWN : HqCodes.VENEER);
                        if ((x == 6 || z == 6 || x == sx - 7 || z == sz - 7)
                                && x >= 6 && z >= 6 && x <= sx - 7 && z <= sz - 7) {
                            g.set(x, lv + 1, z, HqCodes.PANE);
                            g.set(x, lv, z, HqCodes.BRASS);
                        }
                    }
                }
            // two bridges from the ring to the core on each side
            for (int bx : new int[]{ci + 2, ci + 10}) {
                g.fill(bx, lv, 6, bx + 3, lv, cj - 1, HqCodes.VENEER);
                g.fill(bx, lv, cj + 16, bx + 3, lv, sz - 7, HqCodes.VENEER);
                // railings along the bridges, outside the core
                for (int z = 6; z <= sz - 7; z++)
                    if (z < cj || z >= cj + 16) {
                        g.set(bx - 1, lv + 1, z, HqCodes.PANE);
                        g.set(bx + 4, lv + 1, z, HqCodes.PANE);
                        g.set(bx - 1, lv, z, HqCodes.BRASS);
                        g.set(bx + 4, lv, z, HqCodes.BRASS);
                    }
                // Removes the ring's rail panes where each bridge meets the ring so the walk is
                // open.
                g.fill(bx, lv + 1, 6, bx + 3, lv + 1, 6, HqCodes.AIR);
                g.fill(bx, lv + 1, sz - 7, bx + 3, lv + 1, sz - 7, HqCodes.AIR);
            }
            // Ceiling lights on a 5-cell lattice under each ring, one layer below the ring.
            for (int x = 0; x < sx; x += 5)
                for (int z = 0; z < sz; z += 5)
                    if (x < 6 || z < 6 || x >= sx - 6 || z >= sz - 6)
                        g.set(x, lv - 1, z, HqCodes.of(HqCodes.LIGHT, 0, 1));
        }
        // desk rows along the north and south sides, clear of the core
        int k = 0;
        // k counts placed desks. Desk rows sit at z = 8 and z = sz-9, skipping x from ci-1 to
        // ci+16, the core's span.
        for (int x = 9; x < sx - 9; x++)
            for (int[] row : new int[][]{{8, 0}, {sz - 9, 2}}) {
                if (x >= ci - 1 && x <= ci + 16) continue;
                g.prop(x, 1, row[0], 25, HqCodes.opposite(row[1]));
                // Each chair is on the inner side of its desk: z = 9 for the north row and sz-10
                // for the south row.
                int chair = row[1] == 0 ? row[0] + 1 : row[0] - 1;
                g.prop(x, 1, chair, 6, row[1]);
                // Every third desk gets someone. The test reads k before the increment and the
                // role reads it after: old k 0 gives new k 1, so SUPERVISOR variant 1; old k 3
                // gives new k 4, so ANALYST variant 1.
                if (k++ % 3 == 0)
                    g.seat(k % 2 == 0 ? ANALYST : SUPERVISOR, k % 3, x, 1, chair, row[1],
                            "sit_type", HqProps.seat(6));
            }
        // glass-walled alcoves in the four corners of the first balcony
        for (int[] o : new int[][]{{0, 0}, {sx - 7, 0}, {0, sz - 7}, {sx - 7, sz - 7}}) {
            // Each alcove is 7 by 7 from a building corner, with walls on heights 7 to 10, just
            // above the first ring floor at 6.
            int x0 = o[0], z0 = o[1], x1 = x0 + 6, z1 = z0 + 6;
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++)
                    if (x == x0 || x == x1 || z == z0 || z == z1) {
                        // Only the faces toward the building interior get walls, for example x = 6
                        // and z = 6 for the alcove at (0, 0).
                        boolean inner = (x0 == 0 ? x == x1 : x == x0)
                                || (z0 == 0 ? z == z1 : z == z0);   // the inward faces only
                        if (inner) {
                            g.set(x, 7, z, HqCodes.VENEER);
                            g.set(x, 8, z, HqCodes.PANE);
                            g.set(x, 9, z, HqCodes.PANE);
                            g.set(x, 10, z, HqCodes.VENEER);
                        }
                    }
            // The doorway is three high, in the inward x wall at the alcove's middle row.
            int dx = x0 == 0 ? x1 : x0, dz = z0 + 3;
            g.fill(dx, 7, dz, dx, 9, dz, HqCodes.AIR);
            int mx = x0 + 3, mz = z0 + 3;
            int toSit = z0 == 0 ? 0 : 2;
            g.prop(mx, 7, mz, 0, toSit);
            g.prop(mx, 8, mz, 2, toSit);
            g.prop(mx - 1, 7, mz, 0, toSit);
            g.prop(mx - 1, 8, mz, 4, toSit);
            // The chair sits on the side of the desk toward the nearer z edge of the building.
            int chairZ = z0 == 0 ? mz - 1 : mz + 1;
            g.prop(mx, 7, chairZ, 6, z0 == 0 ? 2 : 0);
            g.prop(x0 == 0 ? x0 + 1 : x1 - 1, 7, z0 == 0 ? z0 + 1 : z1 - 1, 29, 0);
            g.seat(SUPERVISOR, (x0 + z0) % 3, mx, 7, chairZ, z0 == 0 ? 2 : 0,
                    "sit_idle", HqProps.seat(6));
        }
        // Wall props one layer above the second ring (12), on every other x along the north and
        // south walls.
        for (int x = 1; x < sx - 1; x += 2) {
            g.prop(x, 13, 1, 11, 2);
            g.prop(x, 13, sz - 2, 11, 0);
        }
        // records cases on the end walls
        for (int z = 3; z < sz - 3; z += 2) {
            // Two-high records cases at x = 1 and x = sx-2 on every other z.
            g.set(1, 13, z, HqCodes.RECORDS);
            g.set(1, 14, z, HqCodes.RECORDS);
            g.set(sx - 2, 13, z, HqCodes.RECORDS);
            g.set(sx - 2, 14, z, HqCodes.RECORDS);
        }
        g.fillLights(4, 8);
        g.fillLights(10, 8);
        g.fillLights(15, 9);
        // a warden patrolling the first balcony, a clerk circling the core
        g.walker(WARDEN, 3, new int[][]{{3, 7, 3}, {sx - 4, 7, 3}, {sx - 4, 7, sz - 4}, {3, 7, sz - 4}}, "behind");
        // The clerk walks the corners of the painted core border, ci-3 to ci+18.
        g.walker(CLERK, 2, new int[][]{{ci - 3, 1, cj - 3}, {ci + 18, 1, cj - 3},
                {ci + 18, 1, cj + 18}, {ci - 3, 1, cj + 18}}, "hold");
        g.stand(SUPERVISOR, 2, ci + 8, 1, cj - 5, 0, "crossed");
    }

    /**
     * Returns the zone's box from the grid.
     */
    static BureauLayout.Box box(HqGrid g) {
        return g.zone.box();
    }
}
