package com.melmelix.space.chitauri.gen;

import com.melmelix.world.realm.RealmNoise;

/** Prime Rifts: the end realm. A walled Chitauri factory on a cratered plain,
 *  a landing pad with a road to the south, and a crashed ship lying over the
 *  factory.
 *
 *  The whole generator reduces to one pure function {@link #at(Col,int)}. */
public final class PrimePlan {
    private PrimePlan() {}

    public static final int MIN_Y = 40;
    public static final int MAX_Y = 316;

    // factory
    public static final int G = 64, FH = 176, WALL = 6;
    public static final int L0 = 40, L1 = G, STOREY = 30, LEVELS = 4, ROOF = L1 + LEVELS * STOREY;
    public static final int ATRIUM = 30, SPIRE = 7, BASEMENT = 96;
    public static final int LAND_X = 0, LAND_Z = -620, PAD = 14;

    // ship
    public static final int SHIP_L = 130, SHIP_W = 44, SHIP_Y0 = 262;
    public static final int DECK = SHIP_Y0 + 12, SHIP_CEIL = SHIP_Y0 + 26, SHIP_TOP = SHIP_Y0 + 50;

    // named landmark coordinates
    public static final int[] OVERSEER = { 0, L1 + 93, 144 };
    public static final int[] LIFT_TOP = { -100, SHIP_Y0 + 13, 0 };
    public static final int[] LIFT_FOOT = { 0, FH + 10, 13 };
    public static final int[] REGENT = { 98, SHIP_Y0 + 15, 0 };
    public static final int[] BRIDGE = { 74, SHIP_Y0 + 13, 0 };
    // centre of each of the five cells per axis, see cell()
    private static final int[] CELL_MID = { -144, -88, 0, 88, 144 };

    // ---- smooth noise (cheap, seeded) ----
    public static double hash(long x, long z, long s) {
        return RealmNoise.hash(x, z, s);
    }

    private static double smooth(double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    /** Crater field: jittered cells, each with a bowl and a raised rim. */
    private static double crater(int x, int z) {
        final int cell = 44;
        int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
        double d = 0;
        for (int i = cx - 1; i <= cx + 1; i++) {
            for (int j = cz - 1; j <= cz + 1; j++) {
                double h = hash(i, j, 31);
                // About half the cells carry a crater; its radius ranges 5..16, since only h at
                // most 0.5 reaches here.
                if (h > 0.5) continue;                                   // no crater here
                double ox = (i + 0.2 + hash(i, j, 32) * 0.6) * cell;
                double oz = (j + 0.2 + hash(i, j, 33) * 0.6) * cell;
                double r = 5 + h * 22;
                double dd = Math.sqrt((x - ox) * (x - ox) + (z - oz) * (z - oz));
                // A 3x3 cell scan suffices because the centre sits within 0.2..0.8 of its 44 cell
                // and the widest rim reaches 19, below one cell.
                if (dd < r) d -= (1 - (dd * dd) / (r * r)) * r * 0.5;    // bowl
                else if (dd < r + 3) d += (1 - (dd - r) / 3) * 1.6;      // rim
            }
        }
        return d;
    }

    /** Terrain surface y at a column. */
    public static int ground(int x, int z) {
        double n = RealmNoise.fbm(x, z, 130, 3, 11) * 16 - 8                 // rolling dunes
                + (RealmNoise.ridge(x, z, 70, 17) - 0.5) * 5;                // rocky ridge
        double c = crater(x, z);
        double h = n + c;
        // smoothly flatten under the factory and out to the spawn landing
        int m = Math.max(Math.abs(x), Math.abs(z));
        // Relief is zero within FH + L0 = 216 of the centre on either axis and reaches full
        // strength 90 further out.
        double flat = smooth((m - FH - L0) / 90.0);                              // to full relief
        double lx = x - LAND_X, lz = z - LAND_Z;
        double ld = Math.sqrt(lx * lx + lz * lz);
        // Terrain is dead flat within 36 of the pad centre and ramps to full relief by 76, which
        // covers the 40-radius pad classification.
        flat = Math.min(flat, smooth((ld - 36.0) / 40.0));                       // to a level pad
        // Flattens an 8-wide strip either side of x = 0 for the road, fading over 14 more blocks.
        if (z > LAND_Z && z < -FH) flat = Math.min(flat, smooth((Math.abs(x) - 8) / 14.0)); // road seat
        h *= flat;
        // a low mound outside the breach in the -z wall
        double bx = x + 70, bz = z + 176;
        double bd = Math.sqrt(bx * bx + bz * bz);
        if (bd < 30) h += (1 - bd / 30) * 7 * (0.6 + 0.4 * hash(x, z, 51));
        // The floor at 50 keeps the surface above MIN_Y + 8 = 48, where at() stops emitting solid
        // rock.
        return Math.max(50, G + (int) Math.round(h));
    }

    // ---- column model ----

    /** Everything {@link #at(Col,int)} needs about one (x,z). Reuse via {@link #col}. */
    public static final class Col {
        public int x, z;
        public int ground;        // terrain surface
        public int top;           // highest non-air y in this column
        public int surface;       // 0 slag 1 basalt 2 blackstone 3 smooth basalt 4 gravel 5 magma in pits
        boolean factory, ship, trace, node, road;
        int nodeH;
        int monoW, monoDx, monoDz, monoTop, monoBase;   // ruined slab hall
        int pad;                  // 0 none, else a landing-pad code
        boolean ribs;
        double ribU, ribV, ribR;  // gantry coords: along, across, radius
        long h;
    }

    /** Classify column (x,z). */
    public static Col col(int x, int z, Col c) {
        c.x = x; c.z = z;
        // A per-column value in 0..999999; its low bits and residues pick surface, stone colour
        // and speckles, so changing the seed or scale reshuffles every such choice.
        c.h = (long) (hash(x, z, 7) * 1_000_000);
        c.ribs = false; c.road = false; c.node = false; c.trace = false;
        c.monoW = 0; c.pad = 0;
        int ax = Math.abs(x), az = Math.abs(z);
        int m = Math.max(ax, az);
        c.factory = m <= FH;
        c.ship = ax <= SHIP_L && az <= SHIP_W;
        // Factory columns skip terrain entirely: ground is fixed at G and top is MAX_Y, leaving
        // factory() to decide every block.
        if (c.factory) { c.ground = G; c.top = MAX_Y; return c; }

        c.ground = ground(x, z);
        c.top = c.ground;
        // Uses the last three digits of c.h, so h01 lies in 0..0.999 and the six surface bands
        // cover it without gaps.
        double h01 = (c.h % 1000) / 1000.0;
        c.surface = h01 < 0.45 ? 0 : h01 < 0.65 ? 1 : h01 < 0.8 ? 2 : h01 < 0.93 ? 3 : h01 < 0.97 ? 4 : 5;
        // deep crater floors carry no traces
        boolean dug = c.ground < G - 3;
        if (ax <= 7 && z > LAND_Z + PAD && z < -FH) c.road = true;   // road from the pad to the factory

        // landing pad: a disc, a ring of pylons, and two markers
        double lx = x - LAND_X, lz = z - LAND_Z;
        double ld = Math.sqrt(lx * lx + lz * lz);
        if (ld < 40.0) {
            c.pad = ld <= PAD ? 1 : ld > 25.5 && ld < 28.5 && Math.abs(lx) > 6.0 && Math.abs(lz) > 5.0 ? 2 : 0;
            if (x == LAND_X + 19 && z == LAND_Z + 19) c.pad = 3;      // beacon tower
            else if (x == LAND_X - 19 && z == LAND_Z + 20) c.pad = 4; // supply chest
            if (c.pad == 2) c.top = c.ground + 4;
            else if (c.pad == 3) c.top = c.ground + 16;
            else if (c.pad == 4) c.top = c.ground + 1;
            // The pad owns its whole 40-block radius: no traces, monoliths or gantries are placed
            // on or near it.
            return c;
        }

        // conduit traces on a 32 grid, with data pylons at some crossings
        int gx = Math.floorMod(x, 32), gz = Math.floorMod(z, 32);
        if (!c.road && !dug && (gx == 0 || gz == 0)) {
            long sx = Math.floorDiv(x, 32), sz = Math.floorDiv(z, 32);
            // each grid segment is present with 72% chance; crossings always are
            boolean alive = (gx == 0 && gz == 0) || (gx == 0 ? hash(sx, sz, 61) < 0.72 : hash(sx, sz, 62) < 0.72);
            c.trace = alive;
            if (gx == 0 && gz == 0 && hash(sx, sz, 63) < 0.4) {
                c.node = true; c.nodeH = 3 + (int) (hash(sx, sz, 64) * 7);
                c.top = c.ground + c.nodeH + 1;
            }
        }

        // monolith columns: a ruined bulkhead slab standing on the flats
        int mc = 176;
        // Offsetting by half a cell centres each 176 cell on a multiple of 176, so the jitter of
        // plus or minus 35 keeps the slab well inside its cell.
        int mx = Math.floorDiv(x + mc / 2, mc), mz = Math.floorDiv(z + mc / 2, mc);
        if (hash(mx, mz, 71) < 0.6) {
            int ox = mx * mc + (int) ((hash(mx, mz, 72) - 0.5) * 70);
            int oz = mz * mc + (int) ((hash(mx, mz, 73) - 0.5) * 70);
            int w = 7 + (int) (hash(mx, mz, 74) * 6);
            int dx = x - ox, dz = z - oz;
            // keep clear of the factory, the road and the landing pad
            boolean clear = Math.max(Math.abs(ox), Math.abs(oz)) > FH + 110
                    && (Math.abs(ox) >= 40 || oz >= 0 || oz <= LAND_Z - 60)
                    && (ox - LAND_X) * (ox - LAND_X) + (oz - LAND_Z) * (oz - LAND_Z) > 110 * 110;
            // The footprint is one wider than the slab so the footing ring at w+1 is included.
            if (clear && Math.abs(dx) <= w + 1 && Math.abs(dz) <= w + 1) {
                int base = G - 10;
                int height = 56 + (int) (hash(mx, mz, 75) * 110);
                int top = G + height;
                if (hash(mx, mz, 76) < 0.42) {                 // ruined: shards shear off obliquely
                    double sxn = hash(mx, mz, 77) - 0.5, szn = hash(mx, mz, 78) - 0.5;
                    // The sheared top tilts linearly with dx and dz; with sxn 0.3 and dx 10 the
                    // top rises about 5 above G + height/2.
                    top = G + height / 2 + (int) Math.round((dx * sxn + dz * szn) * 1.7 + hash(x, z, 79) * 2.5);
                }
                c.monoW = w; c.monoDx = dx; c.monoDz = dz;
                c.monoTop = top; c.monoBase = base;
                c.top = Math.max(c.top, top);
                // Returning here means a monolith footprint never also holds a gantry, and any
                // trace already set still paints the surface under it.
                return c;                                      // monoliths own their footprints
            }
        }

        // rib gantries: ribbed arches spanning the open flats
        int rc = 120;
        int rx = Math.floorDiv(x, rc), rz = Math.floorDiv(z, rc);
        // Gantries start 30 beyond the factory footprint; each 120 cell holds at most one, with
        // its centre kept in the middle 40% of the cell.
        if (hash(rx, rz, 81) < 0.34 && m > FH + 30) {
            double ox = (rx + 0.3 + hash(rx, rz, 82) * 0.4) * rc;
            double oz = (rz + 0.3 + hash(rx, rz, 83) * 0.4) * rc;
            double a = hash(rx, rz, 84) * Math.PI;
            double dx = x - ox, dz = z - oz;
            double u = dx * Math.cos(a) + dz * Math.sin(a);   // along the span
            double v = -dx * Math.sin(a) + dz * Math.cos(a);  // across it
            double r = 7 + hash(rx, rz, 85) * 4;
            if (Math.abs(u) < 24 && Math.abs(v) < r + 1.5) {
                c.ribs = true; c.ribU = u; c.ribV = v; c.ribR = r;
                // The arch radius plus two covers the ring at up-1 plus the 0.75 tolerance.
                c.top = Math.max(c.top, c.ground + (int) r + 2);
            }
        }
        return c;
    }

    /** The material at (column, y), or null for air / out of range. */
    public static PrimeMat at(Col c, int y) {
        // The ship test comes first because the hull rises above every column's top; a ship column
        // is never culled by top alone.
        if (y > c.top && !c.ship || y < MIN_Y) return null;
        if (c.ship && y >= SHIP_Y0) return ship(c.x, y, c.z);
        // Factory columns report top MAX_Y, so the factory bounds itself here at fifty above the
        // roof.
        if (c.factory) return y > ROOF + 50 ? null : factory(c.x, y, c.z);
        if (y > c.top) return null;

        int g = c.ground;
        if (y <= g) {
            // Rock stops eight above MIN_Y, leaving a void under the plain.
            if (y < MIN_Y + 8) return null;
            if (y < g - 4) return PrimeMat.DEEPSLATE;
            if (y < g) return (c.h & 1) == 0 ? PrimeMat.BASALT : PrimeMat.BLACKSTONE;
            // surface ---------------------------------------------------------
            if (c.pad == 1) {
                double lx = c.x - LAND_X, lz = c.z - LAND_Z;
                double ld = Math.sqrt(lx * lx + lz * lz);
                // Order matters: the rim test runs first so the outer 1.2 of the pad is always
                // lit, even on a diagonal.
                return ld > PAD - 1.2 ? PrimeMat.LANTERN                  // lit rim
                        : ld < 1.5 ? PrimeMat.CORE                        // centre
                        : Math.abs(c.x - LAND_X) == Math.abs(c.z - LAND_Z)
                                ? PrimeMat.RIB : PrimeMat.GRATE;          // diagonal ribs to the centre
            }
            if (c.road) {
                int ax = Math.abs(c.x);
                return ax == 7 ? PrimeMat.CONDUIT
                        : ax == 6 ? PrimeMat.RIB
                        : ax == 0 && Math.floorMod(c.z, 8) < 3 ? PrimeMat.DATA   // guide rail
                        : (c.h & 7) == 0 ? PrimeMat.SLAG : PrimeMat.PLATE;
            }
            if (c.trace) return c.h % 9 == 0 ? PrimeMat.RIB : c.h % 5 == 0 ? PrimeMat.RIB_CONDUIT : PrimeMat.CONDUIT;
            if (c.monoW > 0 || c.pad == 2) return PrimeMat.PLATE;              // plate under monoliths and pylons
            boolean pit = g < G - 6;
            return switch (c.surface) {
                case 0 -> PrimeMat.SLAG;
                case 1 -> PrimeMat.BASALT;
                case 2 -> PrimeMat.BLACKSTONE;
                case 3 -> PrimeMat.SMOOTH_BASALT;
                case 4 -> PrimeMat.GRAVEL;
                default -> pit ? PrimeMat.MAGMA : PrimeMat.SLAG;
            };
        }
        int up = y - g;

        // above the surface -------------------------------------------------
        if (c.pad == 2) {                                                  // pad ring pylon
            return up == 4
                    ? ((c.h & 3) == 0 ? PrimeMat.LANTERN : PrimeMat.RIB)   // lit caps
                    : (c.h % 11 == 0 ? PrimeMat.RUBBLE : PrimeMat.PLATE);  // plate with rubble flecks
        }
        if (c.pad == 3) {                                                  // beacon tower
            return up == 16 ? PrimeMat.LANTERN
                    : (up % 5 == 0 ? PrimeMat.DATA : PrimeMat.RIB);        // ribs banded by data strips
        }
        if (c.pad == 4) return PrimeMat.BASE_CHEST;                        // supply chest by the pad
        if (c.node) return up <= c.nodeH ? PrimeMat.DATA : PrimeMat.PLATE;
        if (c.monoW > 0) return monolith(c, y);
        // rib gantry: arches every 6 along the span, tapering toward the ends,
        // with a spine along its axis
        if (c.ribs) {
            // The Java remainder keeps the sign of ribU, so abs folds negative positions; arches
            // sit where u is within 0.6 of a multiple of 6.
            double uu = Math.abs(c.ribU % 6);
            double d = Math.sqrt(c.ribV * c.ribV + (up - 1) * (up - 1));
            // The radius shrinks linearly with distance along the span; at |u| 24, the edge of the
            // footprint, it is 60% of ribR.
            double taper = c.ribR * (1 - Math.abs(c.ribU) / 60.0);
            if ((uu < 0.6 || uu > 5.4) && Math.abs(d - taper) < 0.75) return PrimeMat.RIB;
            if (up == 1 && Math.abs(c.ribV) < 1.0) return (c.h & 3) == 0 ? PrimeMat.RIB_CONDUIT : PrimeMat.RIB;
        }
        return null;
    }

    /** Ruined slab hall: faced walls with data columns around a hollow core. */
    private static PrimeMat monolith(Col c, int y) {
        int w = c.monoW, adx = Math.abs(c.monoDx), adz = Math.abs(c.monoDz);
        if (y > c.monoTop) return null;
        int up = y - c.ground;
        boolean shell = adx <= w && adz <= w;
        if (!shell) {
            // footing: a broken rib ring around the base
            return up <= 5 && (adx + adz) % 4 != 1 ? PrimeMat.RIB : null;
        }
        if (adx == w || adz == w) {
            if (adx == w && adz == w) return PrimeMat.RIB;                      // corner
            int along = adx == w ? c.monoDz : c.monoDx;
            int side = adx == w ? (c.monoDx > 0 ? 1 : 2) : (c.monoDz > 0 ? 3 : 4);
            if (y % 18 == 0) return PrimeMat.CONDUIT;                  // conduit band every 18
            if (Math.floorMod(along, 4) == 0) {                        // instrument columns
                long run = Math.floorDiv(y, 12);                                  // 12-tall screen bands
                // about 70% of the screen bands are lit
                return hash(along * 7L + side, run, (c.x / 64) * 31L + c.z / 64) < 0.7 ? PrimeMat.DATA : PrimeMat.PLATE;
            }
            return Math.floorMod(along, 4) == 2 && y % 6 == 3 ? PrimeMat.RIB : PrimeMat.PLATE;
        }
        // hollow inside, with a patchy cap on tall slabs
        return y == c.monoTop && c.monoTop >= G + 50 && (c.h & 1) == 0 ? PrimeMat.PLATE : null;
    }

    // ---- the factory ----

    private static int cell(int v) {
        // Cell bounds are inclusive at 59 and 118 from the centre side; those coordinates are wall
        // lines, so callers never reach here with them.
        return v < -118 ? 0 : v < -59 ? 1 : v <= 59 ? 2 : v <= 118 ? 3 : 4;
    }

    /** Helical ramp around the atrium wall, rising one storey per lap:
     *  0 = none, 1 = full plate step, 2 = slab step. */
    private static int ramp(int x, int y, int z) {
        double th = Math.atan2(z, x);
        if (th < 0) th += Math.PI * 2;
        double rise = STOREY * th / (Math.PI * 2);
        double base = L0 + 4;
        // The ramp climbs STOREY over one full turn starting from L0 + 4 at angle 0; at th = π,
        // rise is 15.
        double s = y - base - rise;               // phase where steps live: 0, 30, 60, ...
        int n0 = (int) Math.floor(s / STOREY);
        // Checking the lap below and above covers rounding where a step straddles the floor of s.
        for (int n = n0; n <= n0 + 1; n++) {
            double hgt = base + STOREY * n + rise;
            // Clips the helix to start at base and stop near 185, under the deck at ROOF + 1 =
            // 185.
            if (hgt < base || hgt > 185.01) continue;
            int fl = (int) Math.floor(hgt);
            boolean half = hgt - fl >= 0.5;
            // Whole heights put a full block just below; half heights a slab at the same y, giving
            // a half-block stair.
            if (!half && fl - 1 == y) return 1;   // full-plate step
            if (half && fl == y) return 2;        // slab step
        }
        return 0;
    }

    private static PrimeMat factory(int x, int y, int z) {
        int ax = Math.abs(x), az = Math.abs(z), m = Math.max(ax, az);
        // Mixing y into the x key gives each block of a column its own speckle value.
        long h = (long) (hash(x * 31L + y, z, 91) * 4096);
        // The outer six blocks of the footprint (m above 170) belong to the perimeter wall.
        if (m > FH - WALL) return wall(x, y, z, ax, az, m, h);
        // central chute ----------------------------------------------------
        int r2 = x * x + z * z;
        if (r2 < 30 * 30) {
            if (y < MIN_Y) return null;
            if (r2 <= 7 * 7) {                                                 // spire core and helix
                if (y > ROOF + 30) return null;
                if (y > ROOF + 22) {                                           // spire tip
                    int rr = 7 - (y - (ROOF + 22));
                    return r2 <= rr * rr ? (r2 <= 2 ? PrimeMat.CORE : PrimeMat.RIB) : null;
                }
                if (r2 <= 5 * 5) return PrimeMat.CORE;                         // spire
                // helix: a conduit ring every 10, windows on alternate 45° sectors
                int sector = (int) Math.floor((Math.atan2(z, x) + Math.PI) / (Math.PI / 4));
                int yy = Math.floorMod(y, 10);
                if (yy == 0) return PrimeMat.CONDUIT;
                if ((sector & 1) == 1 && yy >= 3 && yy <= 7) return PrimeMat.AIR;
                return (sector & 1) == 0 && (h & 3) != 0 ? PrimeMat.DATA : PrimeMat.PLATE;
            }
            // atrium deck at the roof: round platform, cross walkways, lift pads
            if (y > ROOF + 2) return null;                                    // nothing above the deck
            if (y >= ROOF + 1) {
                boolean deck = r2 <= 16 * 16 || ax <= 2 || az <= 2;
                if (y == ROOF + 1) {
                    if (!deck) return PrimeMat.AIR;
                    if (r2 > 15 * 15 && r2 <= 16 * 16) return PrimeMat.CONDUIT; // deck rim
                    return PrimeMat.GRATE;
                }
                // lift pads on the deck
                return ax == 0 && az == 12 || az == 0 && ax == 12 ? PrimeMat.LIFT_UP : PrimeMat.AIR;
            }
            // bridges across the atrium at each level and over the sump
            for (int k = -1; k < LEVELS; k++) {
                int fy = k < 0 ? L0 + 3 : L1 + STOREY * k;
                // The k = -1 sump bridge spans the whole x-axis; level bridges on the z-arm only
                // cover z > 0.
                if (y == fy && (ax <= 2 && (z > 0 || k < 0) || az <= 2))
                    return (ax == 2 || az == 2) ? PrimeMat.CONDUIT : PrimeMat.GRATE;
            }
            if (y == L0) return PrimeMat.LAVA;                                 // furnace floor
            // helical ramp along the atrium wall
            if (r2 >= 24 * 24) {
                int rp = ramp(x, y, z);
                if (rp != 0) return rp == 1 ? PrimeMat.PLATE : PrimeMat.SLAB;
            }
            return PrimeMat.AIR;
        } else if (y > ROOF + 1) {
            // corner stacks on the roof
            int sx = ax - 110, sz = az - 110;
            int s2 = sx * sx + sz * sz;
            if (s2 <= 9 * 9 && y <= ROOF + 44)
                return s2 > 7 * 7 ? (y % 11 == 0 ? PrimeMat.CONDUIT : PrimeMat.PLATE)
                        : y == ROOF + 30 ? PrimeMat.MAGMA : null;          // stack wall, magma band inside
            return null;
        } else if (y >= ROOF) {
            return y == ROOF + 1 ? (ax % 16 == 0 || az % 16 == 0 ? PrimeMat.CONDUIT : ((h & 15) == 0 ? PrimeMat.RIB : PrimeMat.PLATE))
                    : PrimeMat.PLATE;                                          // roof
        }
        // below grade ------------------------------------------------------
        if (y < G - 1) {
            // The basement spans m up to BASEMENT; solid rock beyond it, ringed by a wall at
            // exactly 96.
            if (m > 96) return y >= MIN_Y + 8 ? PrimeMat.DEEPSLATE : null;
            if (m == 96) return y % 6 == 0 ? PrimeMat.RIB_CONDUIT : PrimeMat.PLATE;
            int px = Math.floorMod(x, 24), pz = Math.floorMod(z, 24);
            boolean lineX = pz <= 2 || pz >= 22, lineZ = px <= 2 || px >= 22;
            if (px == 12 && pz == 12) return y % 8 == 0 ? PrimeMat.CONDUIT : PrimeMat.RIB;     // pillars
            if (y == MIN_Y) return PrimeMat.LAVA;                              // sump lava sea
            if (y == MIN_Y + 3 && (lineX || lineZ)) {                         // catwalk grid on a 24 lattice, rib-edged
                boolean edge = (lineX && !lineZ) ? (pz == 2 || pz == 22) : (lineZ && !lineX) ? (px == 2 || px == 22) : false;
                return edge ? PrimeMat.RIB : PrimeMat.GRATE;
            }
            // r2 above 2500 keeps vault chests out from under the atrium and chute.
            if (y == MIN_Y + 4 && px == 0 && pz == 0 && hash(Math.floorDiv(x, 24), Math.floorDiv(z, 24), 95) < 0.22
                    && r2 > 50 * 50) return PrimeMat.VAULT_CHEST;              // vault chest at some crossings
            return y == MIN_Y + 22 ? (px == 0 || pz == 0 ? PrimeMat.RIB_CONDUIT : PrimeMat.PLATE) : PrimeMat.AIR;
        }
        // stricken levels ---------------------------------------------------
        int k = Math.min(LEVELS - 1, (y - (L1 - 1)) / STOREY);
        int fy = L1 + STOREY * k;
        int ly = y - fy;
        if (ly <= 0) {
            if (ly < 0) return PrimeMat.PLATE;                                 // slab
            if (r2 < 40 * 40) return (h & 7) == 0 ? PrimeMat.PLATE : PrimeMat.GRATE; // grated near the atrium
            return ax % 8 == 0 || az % 8 == 0 ? PrimeMat.RIB
                    : ((h & 31) == 0 ? PrimeMat.GRATE : PrimeMat.PLATE);
        }
        if (ly == STOREY - 2 && (ax % 16 == 0 || az % 16 == 0)) return PrimeMat.CONDUIT; // ceiling rails
        // cells: heavy walls carve a corridor lattice, the middle cell is air
        boolean wx = ax == 59 || ax == 118, wz = az == 59 || az == 118;
        if (!wx && !wz) {
            int ci = cell(x), cj = cell(z);                            // 0..4
            if (ci == 2 && cj == 2) return PrimeMat.AIR;                       // the central concourse
            int lx = x - CELL_MID[ci], lz = z - CELL_MID[cj];
            PrimeMat p = hall(k, ci, cj, lx, ly, lz, x, z, h);
            return p != null ? p : PrimeMat.AIR;
        }
        // walls: a doorway at each cell's middle, framed in rib conduit
        int other = wx ? z : x, mid = CELL_MID[cell(other)];
        // A doorway is 7 wide (|other - mid| ≤ 3) and eight high; the frame ring at offset 4 or
        // height 9 gets rib conduit.
        if (wx && wz || Math.abs(other - mid) > 3 || ly > 8) {
            if ((wx && wz || Math.abs(other - mid) != 4 || ly > 9)
                    && (Math.abs(other - mid) > 4 || ly != 9))
                return ly == STOREY - 10 ? PrimeMat.CONDUIT
                        : Math.floorMod(other, 8) == 0 ? PrimeMat.RIB
                        : Math.floorMod(other, 8) == 4 && ly > 10 && ly < STOREY - 11 ? PrimeMat.DATA : PrimeMat.PLATE;
            return PrimeMat.RIB_CONDUIT;                                       // opening frames: header + legs
        }
        return PrimeMat.AIR;                                                   // doorway
    }

    /** Per-level hall interiors inside a cell. */
    private static PrimeMat hall(int k, int ci, int cj, int lx, int ly, int lz, int x, int z, long h) {
        int alx = Math.abs(lx), alz = Math.abs(lz);
        double ch = hash(ci * 5 + cj, k, 97);
        // a chest in the corner of about half the cells
        if (ly == 1 && lx == 22 && lz == 22 && ch < 0.55) return PrimeMat.CHEST;
        switch (k) {
            // Cases 0..2 have no break in the arrow switch, so a miss falls through to the shared
            // null at the end.
            case 0 -> { // lava tanks ringed in rib + aisle catwalks
                int r2 = lx * lx + lz * lz;
                if (r2 <= 10 * 10) {                                               // a tank
                    if (r2 > 8 * 8) return ly <= 7 ? (ly == 4 ? PrimeMat.CONDUIT : PrimeMat.RIB) : null;
                    if (ly <= 5) return PrimeMat.LAVA;
                    if (r2 <= 2 && ly >= 13) return PrimeMat.MAGMA;
                    return null;
                }
                if (alz >= 16 && alz <= 18 && alx <= 23) { // aisle: deck then gantry
                    return ly == 1 ? (alz == 17 ? (Math.floorMod(lx, 4) == 0 ? PrimeMat.RIB_CONDUIT : PrimeMat.RIB) : PrimeMat.PLATE)
                            : ly == 2 && alz == 17 && Math.floorMod(lx + (int) (ch * 6), 6) == 0 ? PrimeMat.MAGMA : null;
                }
            }
            case 1 -> { // vat bay: stacked vats on an 8 grid, chains above every other one
                if (alx <= 22 && alz <= 22 && Math.floorMod(lx + 24, 8) == 4 && Math.floorMod(lz + 24, 8) == 4) {
                    // (lx+24)/8 is nonnegative here, so plain division matches floorDiv and
                    // alternates vats in a checkerboard.
                    boolean fed = ((lx + 24) / 8 + (lz + 24) / 8) % 2 == 0;
                    return switch (ly) {
                        case 1 -> PrimeMat.PLATE;
                        case 2 -> PrimeMat.VAT_BOTTOM;
                        case 3 -> PrimeMat.VAT_MID;
                        case 4 -> PrimeMat.VAT_TOP;
                        case 5 -> PrimeMat.RIB;                           // vat rim
                        default -> fed ? (ly % 7 == 0 ? PrimeMat.RIB_CONDUIT : PrimeMat.CHAIN) : null;   // feed chain
                    };
                }
                if (ly == 1 && alx <= 22 && alz <= 22 && Math.floorMod(lz + 24, 8) == 4) {    // catwalk between vats
                    return Math.floorMod(lx + 24, 8) == 0 ? PrimeMat.RIB_CONDUIT : null;
                }
            }
            case 2 -> { // assembly gantries: rail beams + chain drops
                if (alx <= 20 && Math.floorMod(lz + 24, 6) == 0 && alz <= 20 && ly <= 4) {
                    boolean post = Math.floorMod(lx, 5) == 0;
                    if (ly == 1 && !post && hash(x, z, 98) < 0.035) return PrimeMat.CHEST;    // rare gantry loot
                    return post ? PrimeMat.RIB : (ly == 4 ? PrimeMat.PLATE : (ly == 2 && (h & 3) == 0 ? PrimeMat.RIB_CONDUIT : null));
                }
                if (Math.floorMod(lx + 20, 10) == 0 && Math.floorMod(lz + 21, 12) == 0 && alx <= 20 && alz <= 21 && ly >= 9) {
                    return ly == 9 ? PrimeMat.RIB_CONDUIT : PrimeMat.CHAIN;
                }
            }
            // Level 3 and any higher k land here; k never exceeds LEVELS - 1.
            default -> { // data towers; cell (2,4) holds a round dais with a data wall behind
                if (ci == 2 && cj == 4) {
                    int r2 = lx * lx + lz * lz;
                    if (ly <= 2 && r2 <= 12 * 12) return r2 > 11 * 11 ? PrimeMat.CONDUIT
                            : (ly == 2 && r2 > 3 * 3 ? PrimeMat.GRATE : (ly == 2 ? PrimeMat.CORE : PrimeMat.PLATE));
                    if (lz >= 23 && alx <= 18 && ly <= STOREY - 8) return alx == 18 || ly == STOREY - 8 ? PrimeMat.RIB : PrimeMat.DATA;
                    return null;
                }
                int qx = Math.floorMod(lx + 24, 12), qz = Math.floorMod(lz + 24, 12);
                if (alx <= 22 && alz <= 22 && qx >= 4 && qx <= 7 && qz >= 4 && qz <= 7) {     // dense info towers
                    int top = 8 + (int) (hash(Math.floorDiv(x + 24, 12), Math.floorDiv(z + 24, 12), 99) * 14);
                    if (ly > top) return null;
                    boolean edge = qx == 4 || qx == 7 || qz == 4 || qz == 7;
                    return ly == top ? PrimeMat.CONDUIT : (edge ? (qx == 4 || qx == 7) && (qz == 4 || qz == 7) ? PrimeMat.RIB : PrimeMat.DATA : null);
                }
            }
        }
        return null;
    }

    /** Perimeter walls: layered skins, a gate per face, a breach and corner towers. */
    private static PrimeMat wall(int x, int y, int z, int ax, int az, int m, long h) {
        // Corner towers occupy the last 24 on both axes and rise 34 above the roof; plain wall
        // tops out at FH + 14.
        boolean corner = ax > FH - 24 && az > FH - 24;
        int top = corner ? ROOF + 34 : FH + 14;
        // Below L0 + 4 the wall leaves space for the basement and sump.
        if (y > top || y < L0 + 4) return null;
        if (y <= G) return PrimeMat.PLATE;
        // gate at the centre of each face, framed in alternating conduit and rib
        boolean xs = ax >= az;            // wall orientation: runs along z
        int along = xs ? z : x;
        if (Math.abs(along) <= 8 && y > G && y <= G + 20) {
            if (Math.abs(along) <= 7 && y <= G + 19) return PrimeMat.AIR;
            // Adds y before masking, since + binds tighter than &, giving a checker on the frame.
            return (y + along & 1) == 0 ? PrimeMat.CONDUIT : PrimeMat.RIB;
        }
        // The breach centre (-70, G+12) matches the mound at (-70, -176) in ground(); moving one
        // needs the other.
        if (z < 0 && !xs) {   // breach in the -z wall, rubble spilling out
            double bx = x + 70, by = y - (G + 12);
            double bd = Math.sqrt(bx * bx + by * by * 1.3);
            double edge = 24 + (hash(x / 3, y / 3, 52) - 0.5) * 9;
            if (bd < edge) return y <= G + 1 + (int) ((1 - bd / edge) * 3 * hash(x, z, 53)) ? PrimeMat.RUBBLE : PrimeMat.AIR;
            if (bd < edge + 2 && (h & 1) == 0) return PrimeMat.RUBBLE;     // ragged rim
        }
        if (y > ROOF + 2 && !corner) {
            // crenellated parapet above the roof
            return m >= FH - 1 && Math.floorMod(along, 8) < 4 ? PrimeMat.PLATE : null;
        }
        int rib = Math.floorMod(along, 16), band = Math.floorMod(y - G, STOREY);
        if (m == FH) {
            // outermost rib frame, open above the lower band
            return rib >= 2 && band >= 3 && !corner ? null : (band == 1 ? PrimeMat.RIB_CONDUIT : PrimeMat.RIB);
        }
        if (m == FH - 1) {
            // outer skin: conduit band mid-storey, data panels between the ribs
            if (band == STOREY / 2) return PrimeMat.CONDUIT;
            if (rib >= 7 && rib <= 9 && band > 5 && band < STOREY - 4) {
                long run = Math.floorDiv(along, 16);
                return hash(run, (y - G) / STOREY, xs ? (x > 0 ? 54 : 55) : (z > 0 ? 56 : 57)) < 0.75
                        ? PrimeMat.DATA : PrimeMat.PLATE;
            }
            return PrimeMat.PLATE;
        }
        if (m == FH - 5) {
            // inner skin: conduit band and ribs over plate
            return band == 20 ? PrimeMat.CONDUIT : (rib == 0 ? PrimeMat.RIB : PrimeMat.PLATE);
        }
        return PrimeMat.PLATE;
    }

    // ---- the ship ----

    /** Half-width of the hull at (x, y), or -1 outside its vertical extent. */
    private static double beam(int x, int y) {
        double t = Math.abs(x) / (double) SHIP_L;
        double hw = x >= 0
                ? SHIP_W * (1 - 0.74 * Math.pow(t, 1.6))          // tapered prow
                : SHIP_W * (1 - 0.22 * t * t);                    // blunt stern
        // The hull floor rises toward both ends and the roof lowers, narrowing the height with
        // |x|.
        double y0 = SHIP_Y0 + 9 * t * t;
        double y1 = SHIP_Y0 + 40 - 10 * t;
        if (x >= 46 && x <= 100) y1 += 9;                         // bridge hump
        if (y < y0 || y > y1) return -1;
        double mid = (y0 + y1) * 0.5, half = (y1 - y0) * 0.5;
        double v = (y - mid) / half;
        // The quartic rounds the top and bottom corners; the top block row loses three of width as
        // a lip.
        return hw * (1 - 0.42 * v * v * v * v) - (y1 - y < 1 ? 3 : 0);
    }

    /** The crashed mothership. */
    private static PrimeMat ship(int x, int y, int z) {
        if (y > SHIP_TOP) return null;
        int az = Math.abs(z);
        double b = beam(x, y);
        if (b < 0 || az > b) return null;                          // outside
        // A point is shell if within two of the side or if two blocks away in y or x leaves the
        // hull.
        boolean shell = az > b - 2 || beam(x, y - 2) < az || beam(x, y + 2) < az
                || beam(x - 2, y) < az || beam(x + 2, y) < az;
        long h = (long) (hash(x * 31L + y, z, 111) * 4096);
        if (shell) {
            if (x < -SHIP_L + 16 && az <= 11 && y > SHIP_Y0 + 12 && y <= SHIP_Y0 + 22) {   // torn aft nozzle
                return x < -SHIP_L + 14 ? PrimeMat.AIR : ((h & 1) == 0 ? PrimeMat.CONDUIT : PrimeMat.AIR);
            }
            if (x > 96 && y >= SHIP_Y0 + 15 && y <= SHIP_Y0 + 27) {                    // viewport
                return (y - SHIP_Y0 - 12) % 6 != 2 && az % 6 != 0 ? PrimeMat.GLASS : PrimeMat.RIB;
            }
            if (x < -SHIP_L + 3) {                                     // scorched stern plate
                return az % 14 < 8 && y % 10 < 6 ? PrimeMat.CONDUIT : PrimeMat.RIB;     // char banding
            }
            if (y <= SHIP_Y0 + 1 && x * x + z * z < 9 * 9) {           // ventral core
                return x * x + z * z > 6 * 6 ? PrimeMat.CONDUIT : PrimeMat.CORE;
            }
            if (Math.floorMod(x, 12) == 0) return PrimeMat.RIB;        // section ribs
            return y == SHIP_Y0 + 22 || y == SHIP_Y0 + 6 ? (Math.floorMod(x, 12) < 9 ? PrimeMat.RIB_CONDUIT : PrimeMat.PLATE)
                    : Math.floorMod(x, 12) == 6 && y > SHIP_Y0 + 14 && y < SHIP_Y0 + 21 ? PrimeMat.DATA : PrimeMat.PLATE;
        }
        // Only one block below DECK is filled, so the hull under the deck is open.
        if (y < DECK - 1) return null;                            // hollow hull
        if (y <= DECK) {
            // deck: grated patches and a conduit strip down the centreline
            return y == DECK && ((h & 3) == 0 || az <= 1)
                    ? (az <= 1 && Math.floorMod(x, 6) < 3 ? PrimeMat.CONDUIT : PrimeMat.GRATE) : PrimeMat.PLATE;
        }
        boolean bridge = x >= 42;
        if (!bridge && y >= SHIP_CEIL) return y <= SHIP_CEIL + 1       // ceiling with conduit lines
                ? (y == SHIP_CEIL && (Math.floorMod(x, 10) == 0 || az == 0) ? PrimeMat.CONDUIT : PrimeMat.PLATE) : null;
        int ly = y - DECK;
        if (x >= 40 && x <= 41) {                                 // bulkhead with a door to the bridge
            return az <= 3 && ly <= 7 ? PrimeMat.AIR
                    : (az == 4 && ly <= 8 || az <= 4 && ly == 8) ? PrimeMat.CONDUIT : PrimeMat.PLATE;
        }
        if (bridge) {
            if (y == SHIP_CEIL + 14 && (Math.floorMod(x, 10) == 0 || az % 10 == 0)) return PrimeMat.CONDUIT;
            if (x >= 92 && x <= 104 && az <= 7 && ly <= 2) {       // raised dais before the viewport
                return ly == 2 ? (az == 7 || x == 92 ? PrimeMat.CONDUIT : PrimeMat.GRATE) : PrimeMat.PLATE;
            }
            // pillars at x 58/59 and 84/85, either side of the centreline
            if (x != 58 && x != 59 && x != 84 && x != 85 || az != 17 && az != 18 || ly > 11) return PrimeMat.AIR;
            return ly % 4 == 0 ? PrimeMat.CONDUIT : PrimeMat.RIB;
        }
        if (x < -80) {   // aft bay: open, with the lift pad
            if (ly == 1 && x == -100 && az == 7) return PrimeMat.LIFT_DOWN;
            return PrimeMat.AIR;
        }
        if (x == -80 || x == -79) { // bulkhead at -80 with a central door
            return az <= 5 && ly <= 8 ? PrimeMat.AIR : PrimeMat.PLATE;
        }
        if (az == 8 || az == 9) {   // corridor walls with a framed door per room
            // Doors sit at the middle of each 30 span measured from the -80 bulkhead, at x = -65,
            // -35, -5, 25.
            int d = Math.floorMod(x + 80, 30) - 15;
            return Math.abs(d) <= 2 && ly <= 6 ? PrimeMat.AIR
                    : (Math.abs(d) == 3 && ly <= 7 || Math.abs(d) <= 3 && ly == 7) ? PrimeMat.RIB_CONDUIT
                    : ly == 9 ? PrimeMat.CONDUIT : PrimeMat.PLATE;
        }
        if (az > 9) {   // side rooms: bunk frames in about half, chests along the hull in the rest
            int d = Math.floorMod(x + 80, 30);
            if (d == 0) return PrimeMat.PLATE;
            int room = Math.floorDiv(x + 80, 30);
            double rh = hash(room, z > 0 ? 1 : 2, 113);
            // Against the hull, every fifth block from offset 2; half the rooms put chests on half
            // of those.
            if (ly == 1 && az >= b - 4 && d % 5 == 2)
                return rh < 0.5 && hash(x, z, 114) < 0.5 ? PrimeMat.SHIP_CHEST : PrimeMat.RIB;
            if (rh < 0.5 || ly > 2 || az < 14 || az % 4 != 2 || d % 6 < 2 || d % 6 > 4) return PrimeMat.AIR;
            return ly == 2 ? PrimeMat.GRATE : PrimeMat.RIB;
        }
        return PrimeMat.AIR;
    }
}
