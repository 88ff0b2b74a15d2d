package com.melmelix.bureau;

import com.melmelix.world.realm.RealmNoise;

/**
 * Column plan for the Bureau: the raised plaza deck with its paving and lantern posts, the
 * pylons below it, the HQ massing (plinth, podium, towers, crowns, spire, wings and
 * skybridges), the keeper figures and their ring. {@link BureauCity} fills its districts on
 * top of each column.
 *
 * <p>Height range: {@link #MIN_Y} = -64 to {@link #MAX_Y} = 447.
 */
public final class BureauPlan {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 447;
    /** Administration Plaza floor. */
    public static final int PLAZA = 100;
    private static final long SEED = 6081387201507254636L;

    private BureauPlan() {
    }

    /** One 512-cell column from MIN_Y to MAX_Y; cells outside that range read as {@link BureauCodes#NONE}. */
    public static final class Col {
        public final int x;
        public final int z;
        final int[] c = new int[MAX_Y - MIN_Y + 1];

        Col(int x, int z) {
            this.x = x;
            this.z = z;
        }

        public int get(int y) {
            return y < MIN_Y || y > MAX_Y ? BureauCodes.NONE : c[y - MIN_Y];
        }

        public void set(int y, int code) {
            if (y >= MIN_Y && y <= MAX_Y) {
                c[y - MIN_Y] = code;
            }
        }

        public void fill(int y0, int y1, int code) {
            for (int y = Math.max(MIN_Y, y0); y <= Math.min(MAX_Y, y1); y++) {
                c[y - MIN_Y] = code;
            }
        }

        /** Fills only empty cells, clipped to the column's vertical span. */
        public void under(int y0, int y1, int code) {
            for (int y = Math.max(MIN_Y, y0); y <= Math.min(MAX_Y, y1); y++) {
                if (c[y - MIN_Y] == BureauCodes.NONE) {
                    c[y - MIN_Y] = code;
                }
            }
        }

        public boolean empty(int y) {
            return y < MIN_Y || y > MAX_Y || c[y - MIN_Y] == BureauCodes.NONE;
        }
    }

    private static final ThreadLocal<Col> LAST = new ThreadLocal<>();
    private static final int DECK_TOP = 99;
    private static final int DECK_BOTTOM = 92;
    private static final int WHEEL_Z = 78;
    private static final int WHEEL_R = 20;

    public static int at(int x, int y, int z) {
        Col c = LAST.get();
        // Per-thread cache of the last column built, so repeated at() calls down one (x, z) reuse
        // it instead of rebuilding all 512 cells; a thread only ever sees its own column, and any
        // change of x or z rebuilds it.
        if (c == null || c.x != x || c.z != z) {
            c = column(x, z);
            LAST.set(c);
        }
        return c.get(y);
    }

    public static boolean inReach(int x, int z) {
        return BureauLayout.inReach(x, z - 81920);
    }

    public static Col column(int x, int z) {
        Col c = new Col(x, z);
        // Columns out of reach, or inside the loom region, come back wholly NONE, so no stage runs
        // there.
        if (!inReach(x, z) || in(BureauLayout.LOOM_REGION, x, z)) {
            return c;
        }
        // Layout boxes are stored in region-relative z, 81920 less than the world z used here;
        // every box test subtracts that offset.
        if (BureauLayout.HQ_HULL.hasColumn(x, z - 81920)) {
            hq(c, x, z);
        }
        keepers(c, x, z);
        deck(c, x, z);
        // Order matters here: city content is laid after the deck so buildings seat on the
        // coloured ground, and the deck is laid after the HQ and keepers, so each later stage
        // overwrites whatever earlier stages wrote in the same cells.
        BureauCity.fill(c, x, z); // after deck: buildings seat on the coloured ground
        return c;
    }

    // ------------------------------------------------------------------ random + box helpers

    public static double hash(long a, long b, long salt) {
        return RealmNoise.hash(a, b, 0x54656d706f72616cL ^ salt);
    }

    static int pick(long a, long b, long salt, int n) {
        // Clamped to n - 1 in case the hash returns exactly 1.0, which would otherwise give index
        // n.
        return Math.min(n - 1, (int) (hash(a, b, salt) * n));
    }

    static boolean in(BureauLayout.Box b, int x, int z) {
        return b.hasColumn(x, z - 81920);
    }

    // Region-relative box edges.
    static int lx0(BureauLayout.Box b) {
        return b.x0();
    }

    static int lx1(BureauLayout.Box b) {
        return b.x1();
    }

    /**
     * World-z edge of a box: adds back the 81920 region offset that in() subtracts, so lz0/lz1
     * compare directly with the column's z.
     */
    static int lz0(BureauLayout.Box b) {
        return b.z0() + 81920;
    }

    static int lz1(BureauLayout.Box b) {
        return b.z1() + 81920;
    }

    /** Distance in from a box's exterior faces (0 = on the outer shell). */
    static int inset(BureauLayout.Box b, int x, int z) {
        return Math.min(Math.min(x - lx0(b), lx1(b) - x),
                Math.min(z - lz0(b), lz1(b) - z));
    }

    /** Picks one of three bay looks (0, 1 or 2) from a hash. */
    static int bayLook(long a, long b, long salt) {
        // Weights: below 0.56 gives look 0 (56%), below 0.84 gives look 1 (28%), otherwise look 2
        // (16%).
        double h = hash(a, b, salt);
        return h < 0.56 ? 0 : h < 0.84 ? 1 : 2;
    }

    static int bay(int look) {
        return look == 0 ? BureauCodes.AMBER_LIGHT : look == 1 ? BureauCodes.AMBER_GLASS : BureauCodes.TINTED;
    }

    // ------------------------------------------------------------------ administration plaza

    /**
     * The plaza deck: a slab with a solid edge rail, patterned paving, a raised medallion and
     * lantern posts on a 48-block grid.
     */
    private static void deck(Col c, int x, int z) {
        BureauLayout.Box d = BureauLayout.PLAZA_DECK;
        if (!in(d, x, z)) {
            pylons(c, x, z); // pylons stand outside the deck too
            return;
        }
        int edge = inset(d, x, z);
        if (edge == 0) {
            // Edge: a solid cut course topped with lantern posts and walls.
            c.fill(DECK_BOTTOM, DECK_TOP, BureauCodes.CREAM_CUT);
            // Posts fall every 8 blocks along the north and south edges (x multiple of 8) and
            // along the east and west edges (z multiple of 8).
            boolean post = (x & 7) == 0 && (z == lz0(d) || z == lz1(d))
                    || (z & 7) == 0 && (x == lx0(d) || x == lx1(d));
            if (post) {
                c.fill(PLAZA, PLAZA + 1, BureauCodes.COPPER_EXP);
                c.set(PLAZA + 2, BureauCodes.LANTERN);
            } else {
                int conn = z != lz0(d) && z != lz1(d)
                        ? 163840 : 327680;
                c.set(PLAZA, BureauCodes.CREAM_WALL | conn);
            }
            return;
        }
        // Slab + underside keel.
        c.set(DECK_BOTTOM, x % 24 != 0 && z % 24 != 0 ? BureauCodes.DEEPSLATE : BureauCodes.AMBER_LIGHT);
        c.fill(DECK_BOTTOM + 1, DECK_TOP - 1, BureauCodes.BROWN);
        c.set(DECK_TOP, paving(x, z));
        // kr is the distance from the keepers' centre at (0, 112); the medallion, and the 40-block
        // clearance for lantern posts, are measured from it.
        double kr = Math.hypot(x, z - 112);
        // Raised central medallion.
        if (kr <= 31) {
            c.set(PLAZA, kr <= 29 ? BureauCodes.CREAM_CUT : BureauCodes.CREAM_SLAB);
            if (kr <= 27) {
                c.set(PLAZA + 1, kr <= 25
                        ? (kr > 23 && pick(x, z, 7, 3) == 0 ? BureauCodes.CREAM_CHISEL : BureauCodes.CREAM_CUT)
                        : BureauCodes.CREAM_SLAB);
            }
        }
        // Lantern posts on a 48-block grid, clear of the medallion, the HQ and the wheel.
        if (Math.floorMod(x, 48) == 24 && Math.floorMod(z, 48) == 24 && kr > 40
                && (z <= 150 || Math.abs(x) >= 60)
                && !BureauLayout.hqColumn(x, z - 81920)
                && Math.hypot(x, z - WHEEL_Z) > 26) {
            c.fill(PLAZA, PLAZA + 3, BureauCodes.COPPER_EXP);
            c.set(PLAZA + 4, BureauCodes.AMBER_LIGHT);
            c.set(PLAZA + 5, BureauCodes.COPPER_SLAB);
        }
        // Deepslate tile keel ribs every 48 blocks under the slab.
        if (x % 48 == 0 || z % 48 == 0) {
            c.fill(86, 91, BureauCodes.DEEPSLATE_TILE);
        }
        pylons(c, x, z);
    }

    /** Top-surface paving of the plaza deck. */
    private static int paving(int x, int z) {
        int wz = z - WHEEL_Z;
        double r = Math.hypot(x, wz);
        if (r <= 21) {
            // Wheel: gold hub, copper and brown rings, copper spokes.
            int ring = (int) r;
            if (r > 19) {
                return BureauCodes.COPPER;
            }
            if (r > 16) {
                return BureauCodes.BROWN;
            }
            double a = Math.atan2(wz, x);
            // Maps the angle from -pi..pi onto sectors 0..23; only even sectors carry spokes.
            int spoke = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * 24);
            if (r > 7 && r <= 16 && (spoke & 1) == 0
                    && Math.abs(r - Math.round(r)) < 1.0 && Math.abs(Math.sin(a * 12)) < 0.12) {
                return BureauCodes.COPPER_EXP;
            }
            if (r > 7.5 - 1.5 && r <= 7.5) {
                return BureauCodes.COPPER;
            }
            if (r <= 2.2) {
                return BureauCodes.GOLD;
            }
            return ring <= 6 ? BureauCodes.BROWN : BureauCodes.CREAM_CHISEL;
        }
        // Brown grid lines every 12 blocks, with an occasional copper tile at cell centres.
        if (Math.floorMod(x, 12) == 0 || Math.floorMod(z, 12) == 0) {
            return BureauCodes.BROWN;
        }
        if (Math.floorMod(x, 12) == 6 && Math.floorMod(z, 12) == 6) {
            return pick(x, z, 11, 4) == 0 ? BureauCodes.COPPER_EXP : BureauCodes.CREAM_CUT;
        }
        return BureauCodes.CREAM;
    }

    /** Four pylons at fixed anchors, reaching up to just under the deck. */
    private static void pylons(Col c, int x, int z) {
        int[][] spots = {{-150, -110}, {150, -110}, {-150, 160}, {150, 160}};
        for (int[] p : spots) {
            double r = Math.hypot(x - p[0], z - p[1]);
            // Each column matches at most one pylon and returns on the first hit, since the
            // anchors are 250 to 300 blocks apart.
            if (r > 8.5) {
                continue;
            }
            // The rim ring from 7.5 to 8.5 carries amber bands two high every 24 blocks down from
            // y 90 (90, 66, 42, ...), with a copper collar from 84 to 91; no fill goes down to
            // MIN_Y there, so the rim is banded, not solid.
            if (r > 7.5) {
                for (int y = 90; y >= MIN_Y; y -= 24) {
                    c.fill(y - 1, y, BureauCodes.AMBER_LIGHT);
                }
                c.fill(84, 91, BureauCodes.COPPER_EXP);
                return;
            }
            // The core, r up to 7.5, is solid from MIN_Y to 91, one block under DECK_BOTTOM, with
            // a deepslate skin beyond 6.5.
            c.fill(MIN_Y, 91, r > 6.5 ? BureauCodes.DEEPSLATE : BureauCodes.BROWN);
            return;
        }
    }

    // ------------------------------------------------------------------ administration hq

    private static void hq(Col c, int x, int z) {
        plinth(c, x, z);
        podium(c, x, z);
        towerBlock(c, x, z, BureauLayout.TOWER, 0);
        towerBlock(c, x, z, BureauLayout.TOWER_UPPER, 1);
        // Main crown over the tower.
        crown(c, x, z, 0, 0, 312, 60, 12, true);
        spire(c, x, z);
        wing(c, x, z, BureauLayout.WING_WEST);
        wing(c, x, z, BureauLayout.WING_EAST);
        bridges(c, x, z);
        // Zones last, so their shells carve through the massing above.
        zonesDefault(c, x, z);
    }

    /**
     * Hollows each zone box in this column: a floor chosen by zone kind and air above. Zones
     * inside the core at or above its base are filled solid with deepslate tile instead.
     */
    private static void zonesDefault(Col c, int x, int z) {
        int wx = x;
        int wz = z - 81920;
        boolean core = BureauLayout.CORE.hasColumn(wx, wz);
        for (BureauLayout.Zone zn : BureauLayout.zones()) {
            BureauLayout.Box b = zn.box();
            if (!b.hasColumn(wx, wz)) {
                continue;
            }
            // Zones starting at or above the core base and lying in the core column are filled
            // solid rather than hollowed.
            if (core && b.y0() >= BureauLayout.CORE.y0()) {
                // Core zones stay solid.
                c.fill(b.y0(), b.y1(), BureauCodes.DEEPSLATE_TILE);
                continue;
            }
            c.set(b.y0(), zn.kind() == BureauLayout.Kind.RND ? BureauCodes.DEEPSLATE
                    : zn.kind() == BureauLayout.Kind.LOBBY ? BureauCodes.CREAM_CHISEL : BureauCodes.CREAM);
            c.fill(b.y0() + 1, b.y1(), BureauCodes.AIR);
        }
    }

    private static void plinth(Col c, int x, int z) {
        BureauLayout.Box p = BureauLayout.PLINTH;
        if (!in(p, x, z)) {
            return;
        }
        int edge = inset(p, x, z);
        // The plinth base steps up toward the edge: edge 0 to 3 raises it by 16, edge 4 to 7 by
        // 12, and so on, so the plinth has a stepped underside; from edge 16 it sits on p.y0().
        int bottom = p.y0() + Math.max(0, 4 - edge / 4) * 4;
        if (edge >= 16) {
            bottom = p.y0(); // embedded apron
        }
        if (edge <= 1) {
            c.fill(bottom, 99, edge == 0 && (x % 12 == 0 || z % 12 == 0)
                    ? BureauCodes.COPPER_EXP : BureauCodes.PALE_TERRA);
            if (edge == 0) {
                // Amber strips every 12 blocks up the face, and a copper course on top.
                for (int y = 76; y <= 92; y += 12) {
                    if (x % 12 != 0 && z % 12 != 0) {
                        c.set(y, BureauCodes.AMBER_LIGHT);
                    }
                }
                c.fill(98, 99, BureauCodes.COPPER);
            }
            return;
        }
        c.fill(bottom, 99, edge <= 3 ? BureauCodes.DEEPSLATE : BureauCodes.BROWN);
        c.set(bottom, BureauCodes.DEEPSLATE_TILE);
    }

    private static void podium(Col c, int x, int z) {
        BureauLayout.Box p = BureauLayout.PODIUM;
        if (!in(p, x, z)) {
            return;
        }
        int edge = inset(p, x, z);
        // The roof sits one above the box top; the interior stays brown from 100 to p.y1(), and
        // the tower footprint gets no roof, so the tower carries on above it.
        int roof = p.y1() + 1;
        if (edge >= 2) {
            c.fill(100, p.y1(), BureauCodes.BROWN);
            if (!in(BureauLayout.TOWER, x, z)) {
                c.set(roof, x % 8 != 0 && z % 8 != 0 ? BureauCodes.CREAM : BureauCodes.CREAM_CUT);
                if (edge == 2) {
                    c.set(roof + 1, x % 8 == 0 && z % 8 == 0 ? BureauCodes.LANTERN
                            : BureauCodes.CREAM_WALL | (z != lz0(p) + 2 && z != lz1(p) - 2
                            ? 163840 : 327680));
                }
            }
            return;
        }
        // Outer shell: cream fins every 6 blocks and at the corners, glazed bays between, and
        // a door on the north and south faces.
        boolean corner = Math.min(x - lx0(p), lx1(p) - x) < 3
                && Math.min(z - lz0(p), lz1(p) - z) < 3;
        int along = z == lz0(p) || z == lz1(p)
                || z == lz0(p) + 1 || z == lz1(p) - 1 ? x : z;
        boolean fin = corner || Math.floorMod(along, 6) == 0;
        boolean south = z >= lz1(p) - 1;
        boolean north = z <= lz0(p) + 1;
        // Door cells cover |x| up to 7 on the two outer rings of the north and south faces; they
        // return early, so no fin or bay is drawn there.
        boolean door = (south || north) && Math.abs(x) <= 7;
        if (door) {
            c.fill(100, 108, BureauCodes.AIR);
            c.fill(109, 110, BureauCodes.COPPER);
            c.fill(111, 122, Math.abs(x) == 7 ? BureauCodes.CREAM : BureauCodes.GLASS);
            c.set(123, BureauCodes.BROWN);
            c.fill(124, 130, Math.floorMod(x, 3) == 0
                    ? BureauCodes.CREAM : BureauCodes.AMBER_LIGHT);
            c.set(131, BureauCodes.COPPER);
            c.set(roof, BureauCodes.CREAM_CUT);
            return;
        }
        if (fin) {
            c.fill(100, 131, edge == 0 ? BureauCodes.CREAM : BureauCodes.CREAM_CUT);
            if (edge == 0 && !corner) {
                c.fill(121, 123, BureauCodes.COPPER_EXP);
            }
        } else if (edge == 0) {
            c.set(100, BureauCodes.CREAM_CUT);
            c.fill(101, 122, BureauCodes.GLASS);
            c.set(123, BureauCodes.BROWN);
            int look = bayLook(x / 6, z / 6, 21);
            c.fill(124, 130, look == 2 ? BureauCodes.TINTED : BureauCodes.AMBER_LIGHT);
            c.set(131, BureauCodes.COPPER);
        } else {
            c.set(100, BureauCodes.CREAM_CUT);
            c.fill(101, 122, BureauCodes.AIR);
            c.fill(123, 131, BureauCodes.BROWN);
        }
        c.set(roof, BureauCodes.CREAM_CUT);
        c.set(roof + 1, x % 8 == 0 && z % 8 == 0 ? BureauCodes.LANTERN
                : BureauCodes.CREAM_WALL | (z != lz0(p) && z != lz1(p)
                ? 163840 : 327680));
        // Copper band either side of the north and south doors.
        if ((south || north) && Math.abs(x) <= 13) {
            c.fill(110, 111, BureauCodes.COPPER);
        }
    }

    /** A glazed block in six-high floors; style 0 also caps uncovered roof cells, and style salts the bay looks. */
    private static void towerBlock(Col c, int x, int z, BureauLayout.Box t, int style) {
        if (!in(t, x, z)) {
            return;
        }
        int edge = inset(t, x, z);
        if (edge >= 2) {
            c.fill(t.y0(), t.y1(), BureauCodes.BROWN);
            if (style == 0) {
                // Roof cap with a lantern rail, where the upper tower doesn't cover it.
                int top = t.y1() + 1;
                if (!in(BureauLayout.TOWER_UPPER, x, z)) {
                    c.set(top, x % 8 != 0 && z % 8 != 0 ? BureauCodes.CREAM : BureauCodes.CREAM_CUT);
                    if (edge == 2) {
                        c.set(top + 1, x % 8 == 0 && z % 8 == 0 ? BureauCodes.LANTERN
                                : BureauCodes.CREAM_WALL | (z != lz0(t) + 2 && z != lz1(t) - 2
                                ? 163840 : 327680));
                    }
                }
            }
            return;
        }
        // Outer two rings: fins every 4 blocks and at the corners, with a glazed bay between
        // fins on each floor of the outer face and air behind it.
        boolean nsFace = z <= lz0(t) + 1 || z >= lz1(t) - 1;
        int along = nsFace ? x : z;
        boolean corner = Math.min(x - lx0(t), lx1(t) - x) < 3
                && Math.min(z - lz0(t), lz1(t) - z) < 3;
        boolean fin = corner || Math.floorMod(along, 4) == 0;
        int bayIdx = Math.floorDiv(along, 4);
        // Face index 0 to 3 (north, east, south, west) is mixed into the bay hash, so the same bay
        // index on different faces can get different looks.
        int faceIdx = nsFace ? (z < 0 ? 0 : 2) : (x < 0 ? 3 : 1);
        // Floors are six high from t.y0(); the last floor is cut off at t.y1() if the height is
        // not a multiple of 6.
        for (int f = t.y0(); f <= t.y1(); f += 6) {
            int floorTop = Math.min(t.y1(), f + 5);
            if (fin) {
                c.fill(f, floorTop, edge == 0 ? (corner ? BureauCodes.COPPER_EXP : BureauCodes.CREAM) : BureauCodes.CREAM_CUT);
            } else {
                c.fill(f, f + 1, edge == 0 ? BureauCodes.BROWN : BureauCodes.BROWN);
                if (edge == 0) {
                    int look = bayLook(bayIdx * 7 + faceIdx, f, 31 + style);
                    c.fill(f + 2, floorTop, bay(look));
                } else {
                    c.fill(f + 2, floorTop, BureauCodes.AIR);
                }
            }
        }
        // Runs for every shell cell, so it caps the outer rings, which the interior roof branch
        // never reaches.
        c.set(t.y1() + 1, BureauCodes.CREAM_CUT);
    }

    /** A lens-shaped crown with a ringed top, quartz underside, lit rim and glazed band; big crowns add a finial cage. */
    static void crown(Col c, int x, int z, int cx, int cz, int cy, int rx, int ry, boolean big) {
        double dx = x - cx;
        double dz = z - cz;
        double r = Math.hypot(dx, dz);
        if (r > rx + 0.5) {
            return;
        }
        double f = r / rx;
        // Lens profile: the half-thickness falls from ry at the centre to 0 at rx. With rx 60 and
        // ry 12, at r = 36 (f 0.6) h = 0.8 * 12 = 9.6, giving y from floor(cy - 9.6) to ceil(cy +
        // 9.6).
        double h = Math.sqrt(Math.max(0, 1 - f * f)) * ry;
        int y0 = (int) Math.floor(cy - h);
        int y1 = (int) Math.ceil(cy + h);
        if (y1 < y0) {
            return;
        }
        c.fill(y0, y1, BureauCodes.BROWN);
        // Ring pattern on the top surface, quartz underside.
        int ring = (int) Math.floor(r) % 8;
        c.set(y1, ring == 0 ? BureauCodes.BROWN : ring == 4 ? BureauCodes.COPPER_EXP : BureauCodes.CREAM_CUT);
        c.set(y0, BureauCodes.QUARTZ);
        // The rim band, the last 3.5 blocks, overrides the ring top and quartz underside; its
        // outer 1.5 blocks are amber.
        if (r > rx - 3.5) {
            c.fill(y0, y1, r > rx - 1.5 ? BureauCodes.AMBER_LIGHT : BureauCodes.COPPER_EXP);
        } else if (r > rx * 0.55 && r < rx * 0.62) {
            // Glazed band, its look varying around the circle.
            for (int y = y0 + 1; y < y1; y++) {
                c.set(y, bay(bayLook((long) Math.floor(Math.atan2(dz, dx) * 10), cy, 41)));
            }
        }
        if (r > rx * 0.7 && r < rx * 0.74) {
            c.set(y0, BureauCodes.AMBER_LIGHT); // amber ring on the underside
        }
        if (big && r <= 10) {
            // Finial cage on top, roofed in copper.
            c.fill(y1 + 1, y1 + 4, r > 8.5 ? (Math.floorMod((int) Math.floor(Math.atan2(dz, dx) * 4), 2) == 0 ? BureauCodes.CREAM : BureauCodes.AMBER_GLASS) : BureauCodes.AIR);
            // NONE clears this cell, leaving the top of the cage open beyond r 9.5.
            c.set(y1 + 5, r <= 9.5 ? BureauCodes.COPPER : BureauCodes.NONE);
            if (r <= 6) {
                c.set(y1 + 6, BureauCodes.COPPER_EXP);
            }
        }
    }

    /** The thin copper spire that pokes a lightning rod above the HQ tower. */
    private static void spire(Col c, int x, int z) {
        double r = Math.hypot(x, z);
        if (r > 6) {
            return;
        }
        int base = 330;
        int top = base + 42;
        for (int y = base; y <= top; y++) {
            // Tapering copper spindle.
            double t = (double) (y - base) / (top - base);
            // The radius tapers from 5.5 at y 330 to 1.0 at the top (372), so the outer columns
            // drop out partway up.
            double rad = 5.5 - 4.5 * t;
            if (r <= rad) {
                c.set(y, y % 8 == 0 ? BureauCodes.AMBER_LIGHT
                        : (r > rad - 1.2 ? BureauCodes.COPPER_EXP : BureauCodes.BROWN));
            }
        }
        if (r < 0.8) {
            // Only the centre column, r under 0.8, gets the rod stack above the spindle top.
            c.fill(top + 1, top + 3, BureauCodes.END_ROD | 0x100000);
            c.set(top + 4, BureauCodes.LIGHTNING_ROD);
        }
    }

    /** A wing block with a two-high cap and its own smaller crown. */
    private static void wing(Col c, int x, int z, BureauLayout.Box w) {
        if (in(w, x, z)) {
            towerBlock(c, x, z, w, 0);
            c.set(w.y1() + 1, BureauCodes.CREAM_CUT);
            c.set(w.y1() + 2, BureauCodes.CREAM_CUT);
            if (inset(w, x, z) >= 2) {
                c.set(w.y1() + 1, BureauCodes.BROWN);
                c.set(w.y1() + 2, BureauCodes.BROWN);
            }
        }
        // Runs for every HQ column, not only those in the wing box, since the wing crown (radius
        // 44) spreads past the wing footprint.
        crown(c, x, z, (lx0(w) + lx1(w) + 1) / 2, 0, 200, 44, 8, false);
    }

    /** Doorways into both wings and glazed skybridges from the podium to each wing. */
    private static void bridges(Col c, int x, int z) {
        int ax = Math.abs(x);
        // The inner face of the wings in |x|, taken from the west wing; the shapes are drawn
        // mirrored in x, so the east wing is assumed to sit at the same distance.
        int wingIn = -lx1(BureauLayout.WING_WEST);
        // Slab step before each wing doorway.
        if (ax >= wingIn - 2 && ax <= wingIn - 1 && Math.abs(z) <= 3) {
            c.set(100, BureauCodes.CREAM_SLAB);
        }
        // Doorway through each wing's inner wall.
        if (ax >= wingIn && ax <= wingIn + 1 && Math.abs(z) <= 3) {
            c.set(100, BureauCodes.CREAM_CUT);
            c.fill(101, 106, BureauCodes.AIR);
            c.set(107, BureauCodes.COPPER);
        }
        // Openings where the skybridges pierce the podium and wing shells.
        boolean shellCut = (ax >= lx1(BureauLayout.PODIUM) - 1 && ax <= lx1(BureauLayout.PODIUM))
                || ax >= wingIn && ax <= wingIn + 1;
        if (shellCut && z >= -4 && z <= 3) {
            c.set(124, BureauCodes.CREAM);
            c.fill(125, 129, BureauCodes.AIR);
            c.set(130, BureauCodes.COPPER_EXP);
            return;
        }
        // Skybridge span: glazed sides, open walkway, lit ceiling.
        if (z >= -5 && z <= 4
                && ax >= lx1(BureauLayout.PODIUM) + 1 && ax <= wingIn - 1) {
            boolean side = z == -5 || z == 4;
            c.set(123, BureauCodes.COPPER_EXP);
            c.set(124, side ? BureauCodes.COPPER : BureauCodes.CREAM);
            if (side) {
                c.fill(125, 129, ax % 6 == 0 ? BureauCodes.COPPER_EXP : BureauCodes.GLASS);
                c.set(130, BureauCodes.COPPER);
            } else {
                c.fill(125, 129, BureauCodes.AIR);
                c.set(130, ax % 6 == 3 && (z == -1 || z == 0) ? BureauCodes.AMBER_LIGHT
                        : BureauCodes.COPPER_EXP);
            }
            return;
        }
    }

    // ------------------------------------------------------------------ the keepers' range

    /** Two keeper figures either side of the axis, with struts up to a floating ring above them. */
    private static void keepers(Col c, int x, int z) {
        int kz = 112;
        double dz = z - kz;
        // 36 blocks covers the figures (at x ±14), their struts and the ring (radius 26 plus the
        // tube), centred on z 112.
        if (Math.abs(x) > 36 || Math.abs(dz) > 36) {
            return;
        }
        int gap = 14;
        int base = 102;
        int ringY = 184;
        int ringR = 26;
        for (int s = -1; s <= 1; s += 2) {
            double fx = s * gap;
            double dx = x - fx;
            double rr = Math.hypot(dx, dz);
            // Body: tapering, with a flared base and shoulders, fluted folds and a copper belt.
            double a = Math.atan2(dz, dx);
            int shoulder = base + 46;
            for (int y = base; y <= shoulder; y++) {
                double t = (double) (y - base) / (shoulder - base);
                double rad = 8.2 - 3.0 * t + (y < base + 3 ? 1.2 : 0) + (y > shoulder - 3 ? 0.8 : 0);
                double fold = Math.abs(Math.sin(a * 6 + s)) < 0.22 && y > base + 3 ? 0.7 : 0;
                boolean belt = y == base + 24 || y == base + 25;
                if (rr <= rad + fold) {
                    c.set(y, rr > rad + fold - 1.3
                            ? (belt ? BureauCodes.COPPER_EXP : (fold > 0 ? BureauCodes.CREAM_CUT : BureauCodes.CREAM))
                            : BureauCodes.CREAM_CUT);
                }
            }
            // Shoulders and neck.
            if (Math.hypot(dx * 0.8, dz * 1.1) <= 6.6) {
                c.fill(shoulder + 1, shoulder + 2, BureauCodes.CREAM_CUT);
            }
            if (rr <= 2.6) {
                c.fill(shoulder + 3, shoulder + 4, BureauCodes.CREAM);
            }
            // Head, with a dark face on the outward side.
            double hy = shoulder + 10;
            for (int y = shoulder + 4; y <= shoulder + 16; y++) {
                double d = Math.sqrt(dx * dx + dz * dz + (y - hy) * (y - hy) * 0.7);
                if (d <= 5.4) {
                    boolean front = (s < 0 ? dx < -2.0 : dx > 2.0);
                    c.set(y, front && y < hy + 3 && y > hy - 4 && Math.abs(dz) < 2.8
                            ? BureauCodes.DARK_STONE : (d > 4.1 ? BureauCodes.CREAM : BureauCodes.BROWN));
                }
            }
            // Two struts from the shoulders up to the ring.
            for (int side = -1; side <= 1; side += 2) {
                double ax0 = fx + s * 5.5;
                double az0 = kz + side * 4.0;
                double ay0 = shoulder;
                // Each strut rises from the shoulder to a point on the ring set at z offset ±6 on
                // the figure's own side; the angle is measured from the ring centre.
                double ang = Math.atan2(side * 6.0, s * ringR - fx);
                double ax1 = Math.cos(ang) * ringR;
                double az1 = kz + Math.sin(ang) * ringR;
                double ay1 = ringY - 4;
                double vx = ax1 - ax0;
                double vz = az1 - az0;
                double vy = ay1 - ay0;
                double wx = x + 0.5 - ax0;
                double wz = z + 0.5 - az0;
                double hl = vx * vx + vz * vz;
                // t projects the cell onto the strut in the horizontal plane, clamped to 0..1; the
                // guard keeps a zero-length strut from dividing by zero.
                double t = hl < 1e-6 ? 0 : Math.max(0, Math.min(1, (wx * vx + wz * vz) / hl));
                double px = ax0 + vx * t;
                double pz = az0 + vz * t;
                double dh = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
                if (dh <= 2.6) {
                    int yc = (int) Math.round(ay0 + vy * t);
                    double slope = vy / Math.sqrt(hl);
                    // 6.76 is 2.6 squared, the strut radius; the height span is stretched by the
                    // slope so steep struts stay solid with no gaps between columns.
                    int half = (int) Math.ceil(Math.sqrt(Math.max(0, 6.760000000000001 - dh * dh))
                            * Math.sqrt(1 + slope * slope) * 0.9);
                    c.fill(yc - half, yc + half, dh > 1.5
                            ? (t < 0.5 && Math.abs(Math.sin(t * 40)) < 0.3 ? BureauCodes.CREAM_CUT : BureauCodes.CREAM)
                            : BureauCodes.BROWN);
                    // Thickened joint where each strut meets the ring.
                    if (t > 0.96) {
                        c.fill(yc, yc + 5, BureauCodes.CREAM_CUT);
                    }
                }
            }
        }
        // The ring: brown core, copper inner face, cut shell and an amber outer stripe.
        double rad = Math.hypot(x + 0.5, dz + 0.5);
        double tube = 4.0;
        if (Math.abs(rad - ringR) <= tube + 0.5) {
            double dr = rad - ringR;
            // The tube's half-height at this radial offset, rounded to the nearest block: at dr =
            // 0 it is 4, giving 9 cells from 180 to 188.
            int half = (int) Math.floor(Math.sqrt(Math.max(0, tube * tube - dr * dr)) + 0.5);
            for (int y = ringY - half; y <= ringY + half; y++) {
                double dy = y - ringY;
                double d = Math.hypot(dr, dy);
                int m = d < tube - 1.4 ? BureauCodes.BROWN
                        : (dr < -(tube - 1.6) ? BureauCodes.COPPER_EXP : BureauCodes.CREAM_CUT);
                if (dr > tube - 1.6 && Math.abs(dy) <= 1.0) {
                    m = BureauCodes.AMBER_LIGHT;
                }
                c.set(y, m);
            }
        }
    }
}
