/*
 * Turns a city lot into a building that is worked out block by block. build takes a style from the
 * lot's district, family and seed and returns one piece for each building family. Each
 * single-building class extends Bld. Its at method converts world coordinates into lot-local u
 * (x), v (z) and h (height above lot.y), fills everything below lot.y itself, and passes every
 * other cell to the subclass's build. Subclasses work out each cell on demand from the lot's size,
 * front side and seed. Per-building choices come from r(k), and scattered props come from hashes
 * of cell coordinates and the seed.
 */
package com.melmelix.world.wakanda.city.gen;

public final class Families {
    private Families() {}

    /**
     * Any family not listed returns null. Civic and Tower also receive the whole plan, not just
     * the lot.
     */
    public static CPiece build(CityPlan plan, CityPlan.Lot lot) {
        Style s = Style.of(lot.district, lot.family, lot.seed);
        return switch (lot.family) {
            case TRADITIONAL -> new Traditional(lot, s);
            case MIXED       -> new Mixed(lot, s);
            case ROUND_MID   -> new RoundMid(lot, s);
            case HOUSE       -> new House(lot, s);
            case CIVIC       -> Civic.build(plan, lot, s);
            case TOWER       -> new Tower(plan, lot, s);
            default -> null;
        };
    }

    /* ================================================================== *
     *  Shared machinery for single buildings
     * ================================================================== */
    abstract static class Bld extends CPiece {
        final CityPlan.Lot lot;
        final Style st;
        final int W, D, H;          // footprint size, lot height
        /**
         * The lot seed is mixed into every hash, so lots with the same shape still differ.
         */
        final long s;

        /**
         * The box runs from four blocks below lot.y up to lot.y + heavy. W and D are inclusive
         * spans, so x0 = 10 and x1 = 25 gives W = 16.
         */
        Bld(CityPlan.Lot lot, Style st, int heavy) {
            super(10, new CBox(lot.x0, lot.y - 4, lot.z0, lot.x1, lot.y + heavy, lot.z1));
            this.lot = lot; this.st = st;
            this.W = lot.x1 - lot.x0 + 1;
            this.D = lot.z1 - lot.z0 + 1;
            this.H = lot.height;
            this.s = lot.seed;
        }

        @Override
        protected CMat at(int x, int y, int z) {
            // At h = -1 is a foundation course in the style's base material. From h = -2 down to
            // the bottom of the box, at -4, is plain stone.
            int u = x - lot.x0, v = z - lot.z0, h = y - lot.y;
            if (h < 0) return h >= -1 ? st.base : CMat.STONE;
            return build(u, v, h);
        }

        /** Local cell for h>=0; subclass fills the interior and exterior shell. */
        abstract CMat build(int u, int v, int h);

        /* ---- orientation / geometry helpers shared by every family ---- */
        /** Distance to the front edge (0 = on the outer front wall). */
        int fd(int u, int v) {
            // Side 0 faces low z, 1 faces high x, 2 faces high z, and any other value faces low x.
            // For example, with front 1 and W = 16, u = 15 gives 0 and u = 0 gives 15.
            return switch (lot.front) {
                case 0 -> v;
                case 1 -> (W - 1 - u);
                case 2 -> (D - 1 - v);
                default -> u;
            };
        }

        /**
         * Counts along x for fronts 0 and 2 and along z otherwise. Together with frontLen this
         * places the middle of the frontage at frontLen() / 2.
         */
        int fa(int u, int v) {
            return switch (lot.front) {
                case 0, 2 -> u;
                default -> v;
            };
        }

        int frontLen() { return (lot.front == 0 || lot.front == 2) ? W : D; }

        /**
         * A unit step pointing out of the front side, matching fd: front 0 gives (0, -1) and front
         * 1 gives (1, 0).
         */
        int fdx() { return lot.front == 1 ? 1 : lot.front == 3 ? -1 : 0; }
        int fdz() { return lot.front == 0 ? -1 : lot.front == 2 ? 1 : 0; }

        /** Rectangular ring test; returns the position along the ring edge or -1. */
        static int ring(int u, int v, int x0, int z0, int x1, int z1) {
            // The position restarts on each side. The x0 and x1 sides, corners included, count v -
            // z0, and the z0 and z1 sides count u - x0. For example, ring(3, 1, 1, 1, 5, 5) = 2,
            // while ring(3, 3, 1, 1, 5, 5) = -1 because that cell is strictly inside. Any cadence
            // built on it therefore restarts at each edge.
            if (u < x0 || u > x1 || v < z0 || v > z1) return -1;
            if (u == x0 || u == x1 || v == z0 || v == z1) {
                return (u == x0 || u == x1) ? v - z0 : u - x0;
            }
            return -1;
        }

        /**
         * A per-building draw for slot k, with separate slots for choices such as hip, domes or
         * carpet colour. carpet uses it as an array index, so it has to stay below 1.
         */
        double r(int k) { return hash(s, k, 2845L); }

        /** Deterministic interior prop, sparse. */
        CMat prop(int u, int v, int h) {
            // Hashes world coordinates rather than local ones, so the prop layout also depends on
            // where the lot sits. The odds are about 5% barrel, 2.5% bookshelf, 1.5% crafting
            // table, 1% loom and 1.5% fern; otherwise it returns null.
            double q = hash3(lot.x0 + u, lot.y + h, lot.z0 + v, s);
            if (q < 0.05) return CMat.BARREL;
            if (q < 0.075) return CMat.BOOKSHELF;
            if (q < 0.09) return CMat.CRAFTING;
            if (q < 0.10) return CMat.LOOM;
            if (q < 0.115) return CMat.POTTED_FERN;
            return null;
        }

        CMat carpet() {
            CMat[] c = {CMat.CARPET_ORANGE, CMat.CARPET_RED, CMat.CARPET_YELLOW,
                    CMat.CARPET_GREEN, CMat.CARPET_CYAN, CMat.CARPET_PURPLE,
                    CMat.CARPET_BLACK};
            // Depends only on the seed, so every carpet in one building has the same colour.
            return c[(int) (r(40) * c.length)];
        }
    }

    /* ================================================================== *
     *  TRADITIONAL — courtyard house with flanking wings and hip roof
     * ================================================================== */
    static final class Traditional extends Bld {

        /**
         * The building has n storeys of four blocks each, and top is the height of the last slab.
         * For example, H = 13 gives n = 3 and top = 12, and H = 4 still gives n = 1.
         */
        final int n, top, in = 1;
        final boolean court;
        final boolean hip;
        final boolean domes;
        final int wing = 6;

        Traditional(CityPlan.Lot lot, Style st) {
            super(lot, st, lot.height + 6);
            n = Math.max(1, (H - 1) / 4);
            top = 4 * n;
            // A courtyard needs at least 18 cells each way. Hip roofs and domes never occur
            // together, because hip requires no court and domes require one.
            court = W >= 18 && D >= 18;
            hip = !court && r(1) < 0.6;
            domes = court && r(2) < 0.55;
        }

        @Override
        CMat build(int u, int v, int h) {
            // Cells outside this 1-inset rectangle form a paved margin. Ferns appear there only
            // along the street edge.
            int x0 = in, z0 = in, x1 = W - 1 - in, z1 = D - 1 - in; // shell ring
            boolean inFoot = u >= x0 && u <= x1 && v >= z0 && v <= z1;

            if (!inFoot) {
                if (h == 0) return st.base == CMat.MUD_BRICKS ? CMat.PACKED_MUD : CMat.SMOOTH_STONE;
                if (h == 1 && fd(u, v) == 0 && hash(lot.x0 + u, lot.z0 + v, s) < 0.12) {
                    return CMat.POTTED_FERN;
                }
                return CMat.AIR;
            }

            // courtyard interior mask
            boolean inCourt = court && u > x0 + wing && u < x1 - wing && v > z0 + wing && v < z1 - wing;
            // Each value is a ring position, or -1. inner is the courtyard wall, set wing cells in
            // from the shell.
            int outer = ring(u, v, x0, z0, x1, z1);
            int inner = court ? ring(u, v, x0 + wing, z0 + wing, x1 - wing, z1 - wing) : -1;

            // door on front centre of outer wall
            int along = fa(u, v), depth = fd(u, v);
            int len = frontLen();
            // The door is three wide and three tall. With a court its depth reaches 1 + wing, so
            // it cuts through the outer wall, the front wing and the courtyard wall, joining
            // street and court.
            boolean door = Math.abs(along - len / 2) <= 1 && h >= 1 && h <= 3
                    && depth <= (court ? 1 + wing : 1) && depth >= 1;

            // The outer wall stands on base material. Inner walls and rooms share the floor
            // material.
            if (h == 0) {
                if (inCourt) return courtyardFloor(u, v);
                return (outer >= 0) ? st.base : st.floor;
            }

            // Court cells are handled before the door and roof tests, so the courtyard stays open
            // to the sky at every height.
            if (inCourt) return courtyard(u, v, h);

            if (door) return CMat.AIR;
            if (h == 4 && Math.abs(along - len / 2) <= 1 && depth == 1) return st.trim; // lintel
            // trim beside the door
            if (depth == 1 && Math.abs(along - len / 2) == 2 && h <= 4) return st.trim;

            // The roof starts two blocks above the last slab. The row at top + 1 is split: ring
            // cells become parapet through wall, and interior cells become roof further down.
            if (h > top + 1) return roof(u, v, h);

            // ---- interior cells ----
            if (outer < 0 && inner < 0) {
                // ladder column
                boolean ladderCol = (u == x0 + 1 && v == z0 + 1);
                // The ladder is tested before the slab rule, so its column pierces every floor up
                // to top.
                if (ladderCol && h <= top) return ladder(-1, 0);
                // At top the slab is the ceiling under the roof: base material under thatch, wall2
                // otherwise.
                if (h % 4 == 0) return (h == top) ? (st.roof == CMat.THATCH ? st.base : st.wall2) : st.floor;
                if (h == top + 1) return roof(u, v, h);
                // Cells next to the outer shell get props, and so do cells next to the courtyard
                // wall when there is a court. Open floor gets carpet in 3 by 3 patches; for
                // example, u = 6, 7 and 8 all share u / 3 = 2.
                if (h % 4 == 1) {
                    boolean byWall = u == x0 + 1 || u == x1 - 1 || v == z0 + 1 || v == z1 - 1
                            || (court && (u == x0 + wing - 1 || u == x1 - wing + 1 || v == z0 + wing - 1 || v == z1 - wing + 1));
                    if (byWall) { CMat p = prop(u, v, h); if (p != null) return p; }
                    else if (hash(u / 3, v / 3, s + h) < 0.25) return carpet();
                }
                if (h % 4 == 3 && (u + v) % 7 == 0 && hash(u, v, s + 5) < 0.3) return CMat.LANTERN_HANG;
                return CMat.AIR;
            }
            return wall(u, v, h, outer >= 0 ? outer : inner, outer >= 0, x1 - x0 + 1, z1 - z0 + 1);
        }

        CMat wall(int u, int v, int h, int a, boolean outer, int lx, int lz) {
            // k is the block's level within its storey: 0 just above the floor, 3 at the next
            // slab.
            int k = (h - 1) % 4;
            // This matches corners of the outer shell only. Courtyard-wall corners fall through to
            // the cadence rules.
            boolean corner = (u == 1 || u == W - 1 - 1) && (v == 1 || v == D - 1 - 1);
            if (h == top + 1) return (a % 2 == 0) ? st.trim : (outer ? CMat.SANDSTONE_SLAB : st.wall);
            if (h == top) return st.band;
            if (corner || (outer && a % 6 == 0)) return st.trim;
            if (h == 1) return st.base;
            // window cadence on outer + inner walls
            if (!outer && h <= 3) return (a % 2 == 1) ? CMat.AIR : st.trim;
            // With winStep 3, windows fall at a = 2, 6, 10 on levels 1 and 2. Level 3 above each
            // of them takes wall2.
            if (k == 1 || k == 2) return (a % (st.winStep + 1) == 2) ? st.window : st.wall;
            if (k == 3 && a % (st.winStep + 1) == 2) return st.wall2;
            return st.wall;
        }

        CMat courtyardFloor(int u, int v) {
            int cu = W / 2, cv = D / 2;
            int d = Math.max(Math.abs(u - cu), Math.abs(v - cv));
            // This uses r(7), the same draw as courtyard, so grass lies under the garden tree and
            // sandstone under the basin.
            if (d <= 1) return r(7) < 0.5 ? CMat.GRASS : CMat.SMOOTH_SANDSTONE;
            return ((u + v) % 2 == 0) ? CMat.SMOOTH_SANDSTONE : CMat.CUT_SANDSTONE;
        }

        CMat courtyard(int u, int v, int h) {
            int cu = W / 2, cv = D / 2;
            // small pond or garden
            boolean basinFits = (W - 2 - wing - wing - 2) >= 5 && (D - 2 - wing - wing - 2) >= 5;
            if (r(7) < 0.5 || !basinFits) {
                // garden tree
                if (u == cu && v == cv && h <= 4) return CMat.DARK_LOG;
                double d = Math.hypot(u - cu, v - cv);
                // A 3.2 leaf radius can exceed a narrow court. Only court cells reach this method,
                // so the surrounding walls clip the crown.
                if (h >= 4 && h <= 6 && d <= (h == 6 ? 2.0 : 3.2)) return CMat.DARK_LEAVES;
            } else {
                int d = Math.max(Math.abs(u - cu), Math.abs(v - cv));
                if (h == 1 && d == 2) return CMat.SANDSTONE_WALL;
                if (h == 1 && d <= 1) return d == 0 ? CMat.CHISELED_SANDSTONE : CMat.WATER;
                if (h == 2 && d == 0) return CMat.CANDLE;
            }
            if (h == 1 && hash(lot.x0 + u, lot.z0 + v, s + 3) < 0.07) return CMat.POTTED_BAMBOO;
            return CMat.AIR;
        }

        CMat roof(int u, int v, int h) {
            int x0 = in, z0 = in, x1 = W - 1 - in, z1 = D - 1 - in;
            if (hip) {
                // hip roof: pyramid of stairs converging
                int e = Math.min(Math.min(u - x0, x1 - u), Math.min(v - z0, z1 - v));
                int layer = h - top - 1;
                if (e == layer) {
                    // The direction comes from the nearest side, with x sides taking precedence
                    // over z sides. It is negated before being passed to stair.
                    int dx = (u - x0 == e) ? -1 : (x1 - u == e ? 1 : 0);
                    int dz = (dx != 0) ? 0 : ((v - z0 == e) ? -1 : 1);
                    return stair(-dx, -dz, st.roof == CMat.THATCH ? 2 : 2);
                }
                // The fill alternates roof and band material from one level to the next, striping
                // the pyramid.
                if (e > layer) return (layer % 2 == 0) ? st.roof : st.band;
                return CMat.AIR;
            }
            if (domes) {
                // domes over two corner bays
                double[][] c = {{x0 + 3.5, z0 + 3.5}, {x1 - 3.5, z1 - 3.5}};
                for (double[] cc : c) {
                    double d = Math.hypot(u + .5 - cc[0] - .5, v + .5 - cc[1] - .5);
                    int hh = h - top - 1;
                    // The profile is a half-ellipse: radius 3.6 at hh = 0, about 1.32 at hh = 4
                    // (the gold cap), and 0 from hh = 5 upward.
                    double rr = 3.6 * Math.sqrt(Math.max(0, 1 - (hh / 4.3) * (hh / 4.3)));
                    if (hh >= 0 && d <= rr) return (hh >= 4) ? CMat.RAW_GOLD : CMat.THATCH;
                }
            }
            // Flat roofs get scattered ferns on the parapet row only.
            if (h == top + 1 && hash(lot.x0 + u, lot.z0 + v, s + 9) < 0.04) return CMat.POTTED_FERN;
            return CMat.AIR;
        }
    }

    /* ================================================================== *
     *  MIXED — storefront block, stone podium + masonry, banded windows,
     *  street-front glass, optional setback.
     * ================================================================== */
    static final class Mixed extends Bld {
        final int n, top, setback;
        final boolean fins, roofGarden, pergola;

        Mixed(CityPlan.Lot lot, Style st) {
            super(lot, st, lot.height + 6);
            // There are at least three storeys. A setback needs n >= 5, and pergola only matters
            // when roofGarden is set.
            n = Math.max(3, lot.height / 4);
            top = 4 * n;
            setback = (n >= 5 && r(1) < 0.6) ? 2 : 0;
            fins = r(2) < 0.35;
            roofGarden = r(3) < 0.70;
            pergola = r(4) < 0.40;
        }

        int insetFor(int u, int v) {
            return 1;
        }

        @Override
        CMat build(int u, int v, int h) {
            int depth = fd(u, v);
            int along = fa(u, v), len = frontLen();
            int frontIn = 2; // storefront set back from the street edge
            int x0 = 1, z0 = 1, x1 = W - 2, z1 = D - 2;
            // The lower mass sits 1 in from the lot edge, but 2 on the front side. That leaves two
            // street rows for the awning and stalls.
            switch (lot.front) { case 0 -> z0 = frontIn; case 1 -> x1 = W - 1 - frontIn; case 2 -> z1 = D - 1 - frontIn; default -> x0 = frontIn; }

            int storey = (h - 1) / 4;
            boolean upper = storey >= n - 1 && setback > 0;
            int sx0 = x0, sz0 = z0, sx1 = x1, sz1 = z1;
            // This condition covers exactly the top storey; for example, n = 5 gives h 17 to 20.
            // The shell shrinks by setback cells on every side.
            if (h > 4 * (n - 1) && setback > 0) {
                sx0 += setback; sz0 += setback; sx1 -= setback; sz1 -= setback;
            }
            boolean inShell = u >= sx0 && u <= sx1 && v >= sz0 && v <= sz1;

            boolean inLower = u >= x0 && u <= x1 && v >= z0 && v <= z1;
            // Outside the mass, the two front rows are sidewalk and the rest is stone brick.
            if (h == 0) return inLower ? st.floor : ((depth < frontIn) ? CMat.SMOOTH_STONE : CMat.STONE_BRICKS);

            // street zone outside the lower mass
            if (!inLower) return outside(u, v, h, depth, along, len);

            // These cells lie in the lower mass but outside the shrunken shell. Only the level
            // just above the lower roof slab is used, as a railed terrace.
            if (!inShell) {
                // terrace on the roof of the lower mass
                if (h == 4 * (n - 1) + 1) {
                    // guard rail around the roof of lower mass
                    boolean edge = u == x0 || u == x1 || v == z0 || v == z1;
                    if (edge) return CMat.DARK_FENCE;
                    return (hash(lot.x0 + u, lot.z0 + v, s) < 0.18) ? CMat.POTTED_FERN : CMat.AIR;
                }
                return CMat.AIR;
            }

            int aCoord = ring(u, v, sx0, sz0, sx1, sz1);

            if (h > top) return roof(u, v, h, sx0, sz0, sx1, sz1, aCoord);
            if (aCoord >= 0) {
                // Opens a two-high gap in the middle of the front setback wall, on the top
                // storey's first two levels, leading out to the terrace.
                if (setback > 0 && storey == n - 1 && (h - 1) % 4 <= 1
                        && isFront(u, v, sx0, sz0, sx1, sz1)
                        && aCoord == ((lot.front == 0 || lot.front == 2) ? ((sx1 - sx0) / 2) : ((sz1 - sz0) / 2))) {
                    return CMat.AIR; // terrace entrance through the setback
                }
                return facade(u, v, h, aCoord, isFront(u, v, sx0, sz0, sx1, sz1), sx0, sz0, sx1, sz1);
            }

            // interior
            if (u == sx1 - 1 && v == sz1 - 1 && h <= top) return ladder(1, 0);
            // The ladder test above comes before this slab rule, so its column cuts through every
            // floor.
            if (h % 4 == 0) return (h == top) ? CMat.SMOOTH_STONE : st.floor;
            if (h % 4 == 1) {
                boolean byWall = u == sx0 + 1 || u == sx1 - 1 || v == sz0 + 1 || v == sz1 - 1;
                if (storey == 0 && byWall) {
                    // A single hash splits ground-storey wall cells into 15% barrels, 10% chiseled
                    // bookshelves and 10% scaffolding.
                    double q = hash(lot.x0 + u, lot.z0 + v, s + 2);
                    if (q < 0.35) return (q < 0.15) ? CMat.BARREL : (q < 0.25) ? CMat.CHISELED_BOOKSHELF : CMat.SCAFFOLD;
                } else if (byWall) {
                    CMat p = prop(u, v, h);
                    if (p != null) return p;
                } else if (hash(u / 4, v / 4, s + storey) < 0.30) return carpet();
            }
            // Lanterns hang only in the ground storey, just under the first slab.
            if (h % 4 == 3 && storey == 0 && (u + v) % 5 == 0) return CMat.LANTERN_HANG;
            return CMat.AIR;
        }

        boolean isFront(int u, int v, int x0, int z0, int x1, int z1) {
            // Uses the same side numbering as fd.
            return switch (lot.front) { case 0 -> v == z0; case 1 -> u == x1; case 2 -> v == z1; default -> u == x0; };
        }

        CMat outside(int u, int v, int h, int depth, int along, int len) {
            // streetside: shop awning + sidewalk stalls
            if (depth < 2 && depth >= 0) {
                if (h == 4) {
                    // Stripes are two cells wide: along 0 and 1 take the canopy colour, 2 and 3
                    // are white, and so on.
                    boolean stripe = (along / 2) % 2 == 0;
                    return stripe ? st.canopy : CMat.WOOL_WHITE;
                }
                if (h == 1 && depth == 0 && hash(lot.x0 + u, lot.z0 + v, s + 4) < 0.10) return CMat.BARREL;
                // This is the same hash as the barrel test, so a melon (below 0.05) always sits on
                // a barrel (below 0.10).
                if (h == 2 && depth == 0 && hash(lot.x0 + u, lot.z0 + v, s + 4) < 0.05) return CMat.MELON;
            }
            return CMat.AIR;
        }

        CMat facade(int u, int v, int h, int a, boolean front, int x0, int z0, int x1, int z1) {
            int k = (h - 1) % 4, storey = (h - 1) / 4;
            boolean corner = (u == x0 || u == x1) && (v == z0 || v == z1);
            if (corner) return st.trim;
            if (storey == 0) {
                if (front) {
                    // On the ground storey's front wall there is a single-cell doorway three
                    // levels tall at a == len / 2. Every fifth position is a trim mullion, level 0
                    // is base, and the rest is glass.
                    int len = (lot.front == 0 || lot.front == 2) ? (x1 - x0 + 1) : (z1 - z0 + 1);
                    if (k == 3) return st.band;
                    if (Math.abs(a - len / 2) <= 0 && k <= 2) return CMat.AIR; // doorway
                    if (a % 5 == 0) return st.trim;
                    return (k == 0) ? st.base : ((st.window == CMat.IRON_BARS) ? CMat.GLASS_PANE : CMat.GLASS);
                }
                if (k == 0) return st.base;
            }
            // The band repeats every bandEvery storeys counting from the ground, with wall2
            // elsewhere. When fins are set, every third position is frame instead of window or
            // wall.
            if (k == 3) return (storey % st.bandEvery == 0) ? st.band : st.wall2;
            if (fins && a % 3 == 0) return st.frame;
            // Front walls above the ground storey also open level 0, giving three-high windows.
            if (k == 1 || k == 2 || (k == 0 && front && storey > 0)) {
                // windows at the style's cadence
                return (a % st.winStep == 1) ? st.window : st.wall;
            }
            return st.wall;
        }

        CMat roof(int u, int v, int h, int x0, int z0, int x1, int z1, int aCoord) {
            // hh is 1 just above the top slab. Ring cells form the parapet at hh 1 and are air
            // above it.
            int hh = h - top;
            // parapet
            if (hh == 1 && aCoord >= 0) return st.trim;
            if (aCoord >= 0) return CMat.AIR;
            // opening above the ladder
            if (u == x1 - 1 && v == z1 - 1) return CMat.AIR;
            if (roofGarden) {
                double q = hash(lot.x0 + u, lot.z0 + v, s + 6);
                if (hh == 1) {
                    if (q < 0.18) return CMat.AZALEA_LEAVES;
                    if (q < 0.30) return CMat.SHORT_GRASS;
                    // flower receives q between 0.30 and 0.36.
                    if (q < 0.36) return flower(q);
                }
                // pergola posts on a grid
                if (pergola && hh >= 1 && hh <= 3 && (u - x0) % 4 == 1 && (v - z0) % 4 == 1) return CMat.DARK_FENCE;
                if (pergola && hh == 4 && ((u - x0) % 4 == 1 || (v - z0) % 4 == 1)) return CMat.LEAVES;
            } else if (hh <= 3) {
                // Without a garden, the roof centre gets a 3 by 3 block: fence and air alternate
                // at hh 1, with barrels at hh 2 and 3.
                int cu = (x0 + x1) / 2, cv = (z0 + z1) / 2;
                if (Math.abs(u - cu) <= 1 && Math.abs(v - cv) <= 1) {
                    return hh == 1 ? ((u + v) % 2 == 0 ? CMat.DARK_FENCE : CMat.AIR) : CMat.BARREL;
                }
            }
            return CMat.AIR;
        }
    }

    static CMat flower(double q) {
        CMat[] f = {CMat.POPPY, CMat.DANDELION, CMat.ORANGE_TULIP, CMat.ALLIUM};
        // The index is q's thousandths modulo 4. For example, q = 0.312 gives 312 % 4 = 0, which
        // is POPPY.
        return f[(int) (q * 1000) % f.length];
    }

    /* ================================================================== *
     *  ROUND MID — round walls + conical thatched roof
     * ================================================================== */
    static final class RoundMid extends Bld {
        /**
         * R leaves 1.5 cells between the circle and the narrower lot side. cu and cv are the
         * footprint centre, which is a half-integer when the span is even.
         */
        final double R, cu = (W - 1) / 2.0, cv = (D - 1) / 2.0;
        final int n, top, cone;
        final boolean vase, balcony;
        RoundMid(CityPlan.Lot lot, Style st) {
            // The box height adds 0.6 of the narrower span for the cone, plus six more.
            super(lot, st, lot.height + (int) (Math.min(lot.x1 - lot.x0, lot.z1 - lot.z0) * 0.6) + 6);
            R = Math.min(W, D) / 2.0 - 1.5;
            n = Math.max(3, lot.height / 4);
            top = 4 * n;
            // For example, a 15-wide lot gives R = 6.0 and cone = 8.
            cone = (int) Math.round(R * 1.0 + 2.0);
            vase = r(1) < 0.5;
            balcony = r(2) < 0.6;
        }

        /**
         * In the vase profile the radius is 0.86 R at the ground and R at about 45% of top. It
         * returns to 0.86 R from about 91% up, where t * 1.1 is clamped to 1.
         */
        double radius(int h) {
            if (!vase) return R;
            double t = h / (double) top;
            return R * (0.86 + 0.14 * Math.sin(Math.PI * Math.min(1.0, t * 1.1)));
        }

        @Override
        CMat build(int u, int v, int h) {
            double dx = u - cu, dz = v - cv;
            double d = Math.sqrt(dx * dx + dz * dz);
            // min(h, top) keeps the last storey's radius for everything above it.
            double rr = radius(Math.min(h, top));

            if (h == 0) return d <= rr + 0.5 ? st.floor : CMat.SMOOTH_STONE;
            if (h > top) {
                // conical thatched roof
                int hh = h - top - 1;
                // The ladder shaft continues through the solid first roof layer into the hollow
                // cone.
                if (hh == 0 && d >= 0.8 && Math.abs(dx - 1.0) < 0.6 && Math.abs(dz) < 0.6) return ladder(-1, 0);
                // The radius starts at R + 1.6, overhanging the wall, and shrinks linearly to 0 at
                // hh = cone. For example, with R = 6 and cone = 8 it is 7.6 at hh 0 and 3.8 at hh
                // 4.
                double cr = (R + 1.6) * (1.0 - hh / (double) cone);
                if (hh >= 0 && hh < cone && d <= cr) {
                    // Only a 1.3-thick skin is filled, which leaves the cone hollow, except for
                    // the full disk at hh 0. That disk's overhang is thatch, and skin layers with
                    // hh % 4 == 2 take the band material.
                    if (d > cr - 1.30 || hh == 0) {
                        return (hh == 0 && d > R + 0.4) ? CMat.THATCH : (hh % 4 == 2 ? st.band : CMat.THATCH);
                    }
                }
                // The finial is gold at hh = cone with an end rod above. It takes one cell for an
                // odd span and four for an even one, since those lie 0.707 from the centre.
                if (hh >= cone && hh <= cone + 1 && d < 0.8) return (hh == cone) ? CMat.RAW_GOLD : CMat.END_ROD;
                return CMat.AIR;
            }

            int k = (h - 1) % 4, storey = (h - 1) / 4;
            if (d > rr + 0.5) {
                // balcony
                if (balcony && storey % 2 == 1 && d <= rr + 1.5 && storey < n - 1) {
                    if (k == 0) return st.trim;
                    if (k == 1) return CMat.DARK_FENCE;
                }
                return CMat.AIR;
            }
            double ang = Math.atan2(dz, dx);
            // a approximates arc length in cells, running from 0 to about 2 pi rr. Windows
            // therefore fall every winStep + 1 cells around the circumference.
            int a = (int) Math.floor((ang + Math.PI) * rr / 1.0);
            // The shell runs from rr - 0.9 to rr + 0.5, about 1.4 cells thick.
            boolean shell = d > rr - 0.9;
            // The opening lies within 1.5 of the circle's front-most point and less than 1.2 to
            // either side. That makes it three cells wide on an odd span and two on an even one.
            boolean frontSide = switch (lot.front) {
                case 0 -> dz < -rr + 1.5 && Math.abs(dx) < 1.2;
                case 1 -> dx > rr - 1.5 && Math.abs(dz) < 1.2;
                case 2 -> dz > rr - 1.5 && Math.abs(dx) < 1.2;
                default -> dx < -rr + 1.5 && Math.abs(dz) < 1.2;
            };

            if (shell) {
                // entrance on the front side, three tall
                if (frontSide && h >= 1 && h <= 3) return CMat.AIR;
                if (k == 3) return (storey % st.bandEvery == 0) ? st.band : st.trim;
                if (storey == 0 && k == 0) return st.base;
                if (k == 1 || k == 2) return (a % (st.winStep + 1) == 0) ? st.window : st.wall;
                return st.wall;
            }
            // interior
            if (d < 0.8) return st.trim; // centre column / structural core
            // The core and this ladder cell, one step toward +x, are both tested before the slab
            // rule, so both run through every floor.
            boolean ladderCell = Math.abs(dx - 1.0) < 0.6 && Math.abs(dz) < 0.6;
            if (ladderCell) return ladder(-1, 0);
            if (h % 4 == 0) return st.floor;
            boolean byDoor = switch (lot.front) {
                case 0 -> dz < 0 && Math.abs(dx) < 2.2;
                case 1 -> dx > 0 && Math.abs(dz) < 2.2;
                case 2 -> dz > 0 && Math.abs(dx) < 2.2;
                default -> dx < 0 && Math.abs(dz) < 2.2;
            };
            // Barrels line the wall, except near the door on the ground floor, which keeps the
            // entrance clear.
            if (h % 4 == 1 && d > rr - 2.0 && !(storey == 0 && byDoor)) {
                if (hash3(lot.x0 + u, h, lot.z0 + v, s) < 0.12) return CMat.BARREL;
            }
            // Carpet patches fill the band between the core and the barrel zone.
            if (h % 4 == 1 && d < rr - 2 && d > 2) {
                if (hash(u / 3, v / 3, s + storey) < 0.30) return carpet();
            }
            return CMat.AIR;
        }
    }

    /* ================================================================== *
     *  HOUSE — round thatched hut or small square house with a
     *  coloured band.
     * ================================================================== */
    static final class House extends Bld {
        final boolean round;
        final double R, cu = (W - 1) / 2.0, cv = (D - 1) / 2.0;
        House(CityPlan.Lot lot, Style st) {
            // The box height is fixed at 12 blocks above the lot; House ignores H.
            super(lot, st, 12);
            round = r(1) < 0.65;
            R = Math.min(W, D) / 2.0 - 1.2;
        }

        @Override
        CMat build(int u, int v, int h) {
            double dx = u - cu, dz = v - cv;
            if (round) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The packed mud floor reaches slightly past the wall. Outside, coarse dirt and
                // grass split roughly half and half.
                if (h == 0) return d <= R + .4 ? CMat.PACKED_MUD : (hash(lot.x0 + u, lot.z0 + v, s) < .5 ? CMat.COARSE_DIRT : CMat.GRASS);
                if (h <= 3) {
                    // The door needs a sideways offset under 0.6, so it is one cell wide on an odd
                    // span and two on an even one, and two blocks tall.
                    boolean door = switch (lot.front) { case 0 -> dz < 0 && Math.abs(dx) < .6; case 1 -> dx > 0 && Math.abs(dz) < .6; case 2 -> dz > 0 && Math.abs(dx) < .6; default -> dx < 0 && Math.abs(dz) < .6; };
                    if (d <= R + .4 && d > R - .6) {
                        if (door && h <= 2) return CMat.AIR;
                        // Window slots divide the angle into sectors of 1/2.2 radian, numbered 0
                        // to 13. Every third sector is open, giving up to five openings.
                        if (h == 2 && !door && (int)Math.floor((Math.atan2(dz, dx) + Math.PI) * 2.2) % 3 == 0) return CMat.AIR;
                        if (h == 1) return (st.base == CMat.MUD_BRICKS) ? CMat.MUD_BRICKS : st.base;
                        return (h == 3) ? st.band : st.wall;
                    }
                    if (d <= R - .6) {
                        // A campfire sits at the centre. Barrels or composters stand within about
                        // 1.2 of the wall, and orange carpet covers the rest of the floor.
                        if (h == 1 && d < .8) return CMat.CAMPFIRE;
                        if (h == 1 && d > R - 1.8 && hash(lot.x0 + u, lot.z0 + v, s + 1) < .25) {
                            return hash(u, v, s) < .5 ? CMat.BARREL : CMat.COMPOSTER;
                        }
                        return h == 1 ? CMat.CARPET_ORANGE : CMat.AIR;
                    }
                    // flowers around the hut
                    if (h == 1 && d < R + 1.6 && hash(lot.x0 + u, lot.z0 + v, s + 7) < .15) return flower(hash(u, v, s));
                    return CMat.AIR;
                }
                // roof
                int hh = h - 4;
                // The roof is a solid cone with radius R + 1.4 at h 4, shrinking to 0 at hh = R +
                // 2.2; cells at hh >= R + 1 are gold. For example, W = D = 9 gives R = 3.3, a
                // radius of 4.7 at hh 0 and 0.43 at hh 5, where only the centre cell remains and
                // it is gold.
                double cr = (R + 1.4) * (1.0 - hh / (R + 2.2));
                if (d <= cr) return (hh >= R + 1.0) ? CMat.RAW_GOLD : CMat.THATCH;
                return CMat.AIR;
            }
            // square house with a coloured band
            int x0 = 1, z0 = 1, x1 = W - 2, z1 = D - 2;
            int a = ring(u, v, x0, z0, x1, z1);
            boolean in = u >= x0 && u <= x1 && v >= z0 && v <= z1;
            if (h == 0) return in ? st.floor : CMat.COARSE_DIRT;
            if (!in) return CMat.AIR;
            int along = fa(u, v), len = frontLen();
            if (a >= 0) {
                boolean frontWall = fd(u, v) == 1;
                // A single-cell doorway, two blocks high, sits in the middle of the front wall.
                if (frontWall && Math.abs(along - len / 2) == 0 && h <= 2) return CMat.AIR;
                // alternating parapet
                if (h == 5) return (a % 2 == 0) ? st.wall2 : CMat.AIR;
                if (h == 4) return st.trim;
                // colour band with small window openings
                CMat[] band = {CMat.TC_WHITE, CMat.TC_BLACK, CMat.TC_RED, CMat.TC_YELLOW, CMat.TC_CYAN};
                // A fixed per-house offset shifts the colour cycle, so the five colours repeat
                // along each side. Every fourth position on the non-front walls opens as a window.
                if (h == 2) return (a % 4 == 2 && !frontWall) ? CMat.AIR : band[(a + (int)(r(3) * 5)) % band.length];
                return st.wall;
            }
            if (h == 4) return st.floor;
            // Level 4 is the roof slab. Barrels line the two x-side walls, and ferns sit on the
            // roof at level 5 inside the parapet.
            if (h == 1 && (u == x0 + 1 || u == x1 - 1) && hash(u, v, s) < 0.4) return CMat.BARREL;
            if (h == 5 && hash(lot.x0 + u, lot.z0 + v, s + 2) < 0.15) return CMat.POTTED_FERN;
            return CMat.AIR;
        }
    }
}
