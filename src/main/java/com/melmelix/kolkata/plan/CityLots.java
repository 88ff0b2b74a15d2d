package com.melmelix.kolkata.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Building lots: the split of a city block into lots along its faces, and the
 * per-column facade, interior and roof assignment every building shares.
 */
final class CityLots {

    private CityLots() {}

    static final int C = 10;
    /** Plot level, sign row, band row, first upper storey. */
    static final int GROUND = 64;
    static final int SIGN_Y = GROUND + 3, BAND_Y = GROUND + 4, FIRST = GROUND + 5;

    /** Shop trades. */
    static final int GROCER = 0;
    static final int SWEETS = 1;
    static final int ELECTRICALS = 2;
    static final int CLOTH = 3;
    static final int BOOKS = 4;
    static final int TEA = 5;
    static final int PHARMACY = 6;
    static final int HARDWARE = 7;
    static final int TAILOR = 8;
    static final int MOBILE = 9;
    static final int PHOTO = 10;
    static final int JEWELLER = 11;
    static final int KINDS = 12;

    /** One building lot: the building fronting one face of a block. */
    record Lot(int bx0, int bz0, int bx1, int bz1, int side, int index, int start,
               int width, int depth, int floors, int plaster, int style, int shop,
               boolean first, boolean last) {
        /**
         * Four blocks per storey above FIRST. For example, 3 floors put the roof at GROUND + 17 =
         * 81.
         */
        int roofY() { return FIRST + 4 * floors; }
        /**
         * Hashes the block corner, side and index into a per-lot seed. This seed drives windows,
         * awnings and roof props, so changing it reshuffles every building.
         */
        long key() { return bx0 * 73856093L ^ bz0 * 19349663L ^ side * 83492791L ^ index; }
    }

    /** A column's place: its lot, its offset along the front (u), and its depth from the face (d). */
    record Where(Lot lot, int u, int d) {}

    private static final Map<Long, int[]> CUTS = new ConcurrentHashMap<>();

    /**
     * The lot holding column {@code (x,z)}, or {@code null} if the column is
     * outside every block, on open ground, or past the last lot cut.
     */
    static Where where(int x, int z) {
        int[] b = CityPlan.blockOf(x, z);
        if (b == null || CityPlaces.open(x, z)) return null;
        CityPlaces.Special sp = CityPlaces.special(x, z);
        if (sp != null) return new Where(specialLot(sp), sp.u(x, z), sp.d(x, z));
        int dn = z - b[1], ds = b[3] - z, dw = x - b[0], de = b[2] - x;
        int out;
        // A column within C of two faces is a corner. Corners always go to the north or south
        // face, which matches the cuts that leave C columns at each end of east and west faces.
        if (Math.min(dn, ds) < C && Math.min(dw, de) < C) {
            out = dn <= ds ? 0 : 2;                      // corner: take the north or south face
        } else {
            int m = Math.min(Math.min(dn, ds), Math.min(dw, de));
            // Ties between faces are broken in the order north, south, west, east.
            out = m == dn ? 0 : m == ds ? 2 : m == dw ? 3 : 1;
        }
        boolean ns = out == 0 || out == 2;
        int u = ns ? x - b[0] : z - b[1];
        int d = out == 0 ? dn : out == 2 ? ds : out == 3 ? dw : de;
        int len = ns ? b[2] - b[0] + 1 : b[3] - b[1] + 1;
        int[] cuts = cuts(b, out, len);
        int i = 0;
        while (i + 1 < cuts.length && cuts[i + 1] <= u) i++;
        // East and west faces end C short of the block edge, so u can fall beyond the last
        // boundary. Such columns, and any outside every lot, return null.
        if (i + 1 >= cuts.length) return null;
        // Lot i is the last one when cuts[i+1] is the final entry of the array.
        Lot lot = lot(b, out, i, cuts[i], cuts[i + 1] - cuts[i], i == 0, i + 2 == cuts.length);
        return new Where(lot, u - lot.start(), d);
    }

    /**
     * Lot boundaries along a face of {@code len} columns, cached per block face.
     * North and south faces get wider end lots; east and west faces leave the
     * corners to them.
     */
    private static int[] cuts(int[] b, int out, int len) {
        // Cache key for one face of one block. Two faces of the same block differ only by the
        // added out (0..3), so each face keeps its own cut list.
        long key = (b[0] * 1000003L + b[1]) * 31L + b[2] * 7L + b[3] * 13L + out;
        int[] c = CUTS.get(key);
        if (c != null) return c;
        boolean ns = out == 0 || out == 2;
        int from = ns ? 0 : C;
        int to = ns ? len : len - C;
        List<Integer> starts = new ArrayList<>();
        int at = from, n = 0;
        // A north or south face gets a separate first lot only when it is at least 25 columns long
        // (C + C + C/2). Shorter faces skip the wide end lots.
        if (ns && to - from >= C + C + C / 2) {
            starts.add(at);
            // The first lot is C plus 0..2 columns wide.
            at += C + CityPlan.pick(b[0] + out, b[1], 11, 3);
        }
        // The width reserved for the end lot on north and south faces is also C plus 0..2. East
        // and west faces reserve none, because their ends already stop C short of the corners.
        int endMin = ns ? C + CityPlan.pick(b[2], b[3] + out, 12, 3) : 0;
        while (at < to - endMin) {
            starts.add(at);
            // Middle lots are C/2 plus 0..5 columns wide, so 5..10. The seed mixes in the lot
            // count and the current position, so each cut varies along the face.
            int w = C / 2 + CityPlan.pick(b[0] * 7 + n * 13 + out, b[1] * 5 + at, 13, C * 6 / 10);
            // If the next lot would leave fewer than C/2 columns before the end lot, it takes all
            // of them. For example, with 3 columns left it absorbs them instead of leaving a
            // 3-wide lot.
            if (to - endMin - (at + w) < C / 2) w = to - endMin - at;   // no sliver lots
            at += w;
            n++;
        }
        // The end lot is added only when the loop stopped short of the face end. If there is no
        // room left, the last middle lot runs to the end.
        if (endMin > 0 && at < to) starts.add(at);          // the end lot
        // If nothing was cut, the whole span becomes one lot, so the array always has at least two
        // entries.
        if (starts.isEmpty()) starts.add(from);
        // The final entry closes the last lot. Lot i therefore spans cuts[i] up to but not
        // including cuts[i+1].
        starts.add(to);
        c = starts.stream().mapToInt(Integer::intValue).toArray();
        CUTS.put(key, c);
        return c;
    }

    private static final Map<Long, Lot> LOTS = new ConcurrentHashMap<>();
    private static final Lot[] SPECIAL_LOTS = new Lot[CityPlaces.SPECIALS.length];

    /** The lot bound to a special place, at index &lt;= -100. */
    static Lot specialLot(CityPlaces.Special s) {
        // The cache is filled lazily without a lock. A race only builds the same lot twice from
        // the same inputs.
        Lot l = SPECIAL_LOTS[s.kind()];
        if (l == null) {
            // Special lots use index -100 - kind, so specialOf can map back to the place. Any kind
            // at zero or above gives an index at or below -100.
            l = new Lot(s.x0(), s.z0(), s.x1(), s.z1(), s.out(), -100 - s.kind(), 0,
                    s.width(), s.depth(), s.floors(), s.plaster(), s.style(),
                    CityPlaces.shopOf(s), false, false);
            SPECIAL_LOTS[s.kind()] = l;
        }
        return l;
    }

    /** The place a negative-index lot stands for, or {@code null} for an ordinary lot. */
    static CityPlaces.Special specialOf(Lot l) {
        return l.index() <= -100 ? CityPlaces.SPECIALS[-100 - l.index()] : null;
    }

    private static Lot lot(int[] b, int out, int index, int start, int width,
                           boolean first, boolean last) {
        // Cache key for an ordinary lot. Out and index are shifted into high bits, apart from the
        // corner hash.
        long key = b[0] * 73856093L ^ b[1] * 19349663L ^ b[2] * 4256249L
                ^ b[3] * 2654435761L ^ (long) out << 40 ^ (long) index << 48;
        Lot l = LOTS.get(key);
        if (l != null) return l;
        long a = b[0] * 31L + b[2] * 17L + out * 101L, c = b[1] * 29L + b[3] * 13L + index * 7L;
        boolean ns = out == 0 || out == 2;
        boolean corner = ns && (first || last);                   // this lot fronts two faces
        // 2..5 floors. Thirty percent lose one floor, but never going below 2. Corner lots gain
        // one, up to at most 5.
        int floors = 2 + CityPlan.pick(a, c, 21, 4);
        if (CityPlan.hash(a, c, 22) < 0.30) floors = Math.max(2, floors - 1);
        if (corner) floors = Math.min(5, floors + 1);             // the corner block rises
        // Corner lots use a fixed depth of 10. Others are 8..11 deep.
        int depth = corner ? 10 : 8 + CityPlan.pick(a, c, 23, 4);
        int plaster = CityPlan.PLASTER[CityPlan.pick(a, c, 24, CityPlan.PLASTER.length)];
        int style = CityPlan.pick(a, c, 25, 5);
        if (style == 3 && width < 8) style = 0;                  // style 3 needs a wide lot
        // Half of the style 3 lots are cream. The rest keep their plaster, except that teal
        // becomes white.
        if (style == 3) plaster = CityPlan.hash(a, c, 26) < 0.5 ? KolkataCodes.P_CREAM
                : plaster == KolkataCodes.P_TEAL ? KolkataCodes.P_WHITE : plaster;
        // About 62% of lots get a shop trade, 0..11. The rest get -1, which means no shop.
        int shop = CityPlan.hash(a, c, 27) < 0.62 ? CityPlan.pick(a, c, 28, 12) : -1;
        l = new Lot(b[0], b[1], b[2], b[3], out, index, start, width, depth, floors,
                plaster, style, shop, first, last);
        LOTS.put(key, l);
        return l;
    }

    /** The block at one column position. */
    static int at(int x, int y, int z) {
        Where w = where(x, z);
        if (w == null) return yard(x, y, z);
        Lot l = w.lot();
        if (w.d() >= l.depth()) return yard(x, y, z);
        // Beyond 81 blocks from the origin on either axis, shops and their signs, props and
        // granite fronts are dropped.
        boolean far = Math.max(Math.abs(x), Math.abs(z)) > 81;
        return building(l, w.u(), w.d(), x, y, z, far);
    }

    /** The ground behind the lots: low back buildings on a 7-block grid, or light-wells. */
    static int yard(int x, int y, int z) {
        final int cell = 7;
        // The offsets +3 and +1 shift the 7-block yard grid off the origin. floorDiv and floorMod
        // keep the cells regular for negative coordinates.
        int cx = Math.floorDiv(x + 3, cell), cz = Math.floorDiv(z + 1, cell);
        double h = CityPlan.hash(cx, cz, 36);
        // About 24% of yard cells are open light-wells.
        if (h < 0.24) return lightwell(x, y, z);
        int floors = 1 + CityPlan.pick(cx, cz, 37, 4);            // 1..4 rear storeys
        int roof = FIRST + 4 * (floors - 1) + (floors == 1 ? 0 : 0);
        int lx = Math.floorMod(x + 3, cell), lz = Math.floorMod(z + 1, cell);
        boolean edge = lx == 0 || lz == 0 || lx == cell - 1 || lz == cell - 1;
        int plaster = CityPlan.PLASTER[CityPlan.pick(cx, cz, 38, CityPlan.PLASTER.length)];
        if (y == GROUND - 1) return KolkataCodes.STONE_BRICKS;
        if (y < roof) {
            if (!edge) return KolkataCodes.C_BLACK;               // the core is filled dark
            // The storey row, 0..3, where row 2 is the window row of each rear storey.
            int r = (y - GROUND) % 4;
            if (r == 2 && (lx + lz) % 3 == 1 && CityPlan.hash(x, y * 7 + z, 39) < 0.5)
                return CityPlan.hash(x, z + y, 40) < 0.35 ? KolkataCodes.PANE_AMBER : KolkataCodes.PANE_DARK;
            double n = CityPlan.noise(x + z * 0.7, y * 1.6, 5, 51);
            return n > 0.7 ? CityPlan.grime(plaster) : plaster;
        }
        if (y == roof) return KolkataCodes.C_LIGHT;               // the flat roof deck
        if (y == roof + 1 && edge) return plaster;                // the parapet
        if (y == roof + 1 && lx == 3 && lz == 3 && CityPlan.hash(cx, cz, 41) < 0.6)
            return KolkataCodes.prop(13, 0);
        if (y == roof + 2 && lx == 2 && lz == 4 && CityPlan.hash(cx, cz, 42) < 0.4)
            return KolkataCodes.prop(16, 0);
        return KolkataCodes.AIR;
    }

    /** An open light-well: a mud and cobble floor with a few scattered props. */
    static int lightwell(int x, int y, int z) {
        if (y == GROUND - 1) {
            double n = CityPlan.noise(x, z, 3, 31);
            return n < 0.25 ? KolkataCodes.MUD : n < 0.6 ? KolkataCodes.PACKED_MUD : KolkataCodes.COBBLE;
        }
        if (y == GROUND && CityPlan.hash(x, z, 32) < 0.06) {
            int k = CityPlan.pick(x, z, 33, 4);
            return KolkataCodes.prop(k == 0 ? 39 : k == 1 ? 10 : k == 2 ? 40 : 12, CityPlan.pick(x, z, 34, 4));
        }
        if (y == FIRST + 1 && Math.floorMod(x + 2 * z, 7) == 0 && CityPlan.hash(x >> 2, z >> 2, 35) < 0.4)
            return KolkataCodes.prop(16, (x & 1) == 0 ? 0 : 1);
        return KolkataCodes.AIR;
    }

    /** One column of a building. {@code d==0} is the street face. */
    static int building(Lot l, int u, int d, int x, int y, int z, boolean far) {
        int out = l.side(), w = l.width(), roof = l.roofY();
        CityPlaces.Special sp = specialOf(l);
        if (sp != null) {
            int c = d == 0 ? CityPlaces.front(sp, u, y, x, z)
                           : CityPlaces.inside(sp, u, d, x, y, z);
            if (c != KolkataCodes.NONE) return c;                 // NONE lets the shell go on
        }
        if (y == GROUND - 1) {                                    // the lot plinth slab
            // The granite threshold covers only the inner columns of a near shop's street face.
            return d == 0 && l.shop() >= 0 && u > 0 && u < w - 1 && !far
                    ? KolkataCodes.GRANITE : KolkataCodes.STONE_BRICKS;
        }
        // Nothing is built more than 3 above the roof, which is the highest point roofTop reaches.
        if (y > roof + 3) return KolkataCodes.AIR;
        boolean face = d == 0;
        boolean sideWall = u == 0 || u == w - 1;
        // side walls of a corner lot are a second facade, else solid party wall
        boolean crossFace = sideWall && (l.first() && u == 0 || l.last() && u == w - 1)
                && (l.side() == 0 || l.side() == 2);
        boolean back = d == l.depth() - 1;
        if (y > roof) return roofTop(l, u, d, x, y, z, face || sideWall || back);
        if (y == roof) {                                          // cornice on the fronts
            return (face || crossFace) ? trim(l) : KolkataCodes.C_LIGHT;
        }
        if (face) return facade(l, u, y, x, z, out, w, far);
        if (crossFace) {                                          // the corner lot's second front
            int crossOut = u == 0 ? 3 : 1;
            // The corner's second front treats depth d as its column. It always passes far as
            // true, so it never gets an open shop.
            return facade(l, d, y, x, z, crossOut, l.depth(), true);
        }
        if (!far && l.shop() >= 0 && y < BAND_Y && d >= 1 && u > 0 && u < w - 1) {
            // The shop interior runs at most 6 deep and stops 3 short of the lot depth. The next
            // row back is its back wall.
            int sd = Math.min(l.depth() - 3, 6);                  // depth of the shop interior
            if (d <= sd) return shopInside(l, u, d, sd, y, x, z, out, w);
            if (d == sd + 1) return plaster(l, x, y, z);          // the shop's back wall
        }
        if (sideWall || back) return wallBlock(l, x, y, z, sideWall ? (u == 0 ? 1 : 2) : 3);
        // interior columns next to open ground show a plastered wall with the odd lit window
        if (CityPlaces.touchesOpen(x, z)) {
            if (y >= FIRST && (y - FIRST) % 4 == 2 && CityPlan.hash(x, z, 48) < 0.12)
                return KolkataCodes.PANE_AMBER;
            return plaster(l, x, y, z);
        }
        // Only the row directly behind the facade shows light, and only where that facade window
        // is lit.
        if (d == 1 && litWindow(l, u, y))
            return CityPlan.hash(x, y * 31 + z, 41) < 0.7 ? KolkataCodes.OCHRE_FROGLIGHT : KolkataCodes.SHROOMLIGHT;
        return KolkataCodes.C_BLACK;
    }

    /** The building's accent material: cornice, band and trim. */
    static int trim(Lot l) {
        if (l.style() == 3) return KolkataCodes.QUARTZ;
        if (l.style() == 2) return KolkataCodes.C_LIGHT;
        return l.plaster() == KolkataCodes.P_WHITE || l.plaster() == KolkataCodes.P_CREAM
                ? KolkataCodes.CUT_SANDSTONE : KolkataCodes.P_WHITE;
    }

    /** The matching slab for roof edges and trim caps. */
    static int trimSlab(Lot l) {
        return l.style() == 3 ? KolkataCodes.QUARTZ_SLAB
                : l.style() == 2 ? KolkataCodes.ANDESITE_SLAB : KolkataCodes.SANDSTONE_SLAB;
    }

    /** A plaster block with low grime, streaks and patches of base coat. */
    static int plaster(Lot l, int x, int y, int z) {
        int p = l.style() == 2 ? KolkataCodes.C_LIGHT : l.plaster();
        double n = CityPlan.noise(x + z * 0.7, y * 1.6, 3, 51);
        double streak = CityPlan.noise((x + z) * 1.9, y * 0.18, 1, 52);
        if ((y <= GROUND + 1 && CityPlan.hash(x * 3 + z, y, 53) < 0.55)
                || n > 0.80 || streak > 0.87) return l.style() == 2 ? KolkataCodes.C_GREY : CityPlan.grime(p);
        if (n > 0.72 && p != KolkataCodes.P_BRICK && l.style() != 2 && CityPlan.hash(x + y, z, 54) < 0.6)
            return KolkataCodes.P_BASE;                           // the unplastered base coat
        return p;
    }

    private static int wallBlock(Lot l, int x, int y, int z, int which) {
        if (l.style() == 3 && y >= FIRST && which == 3) return plaster(l, x, y, z);
        return plaster(l, x, y, z);
    }

    /** Does column {@code u} (of {@code w}) sit in a window bay for this lot's style? */
    static boolean windowCol(Lot l, int u, int w) {
        if (u <= 0 || u >= w - 1) return false;                   // the end piers
        return switch (l.style()) {
            case 2 -> true;
            // For style 3, each third column is a pier (the quartz column in facade). This also
            // excludes those columns here, and the expression gives the same result as the default
            // case.
            case 3 -> (u - 1) % 3 == 2 && u != w - 2 ? false : (u - 1) % 3 != 2;
            case 4 -> (u & 1) == 1;
            default -> (u - 1) % 3 != 2;
        };
    }

    /** Is the facade opening at ({@code u}, {@code y}) lit? */
    static boolean litWindow(Lot l, int u, int y) {
        if (y < FIRST + 1 || y >= l.roofY()) return false;
        // k is the storey above FIRST and r is the row within it, where 0 is the trim and 3 is the
        // sill.
        int k = (y - FIRST) / 4, r = (y - FIRST) % 4;
        if (r != 1 && r != 2) return false;                       // only the two window rows light
        // The window bay index. Three columns share one light, since the piers sit at u = 3, 6,
        // and so on.
        int win = (u - 1) / 3;
        return CityPlan.hash(l.key() + k * 977L, win, 42) < 0.38;
    }

    /** The street face: shop front below the band, then storeys of trim, sills and windows. */
    static int facade(Lot l, int u, int y, int x, int z, int out, int w, boolean far) {
        boolean pier = u == 0 || u == w - 1;
        // Orientation flags ORed into glass and bars, chosen by whether the face runs north-south
        // or east-west.
        int along = out != 0 && out != 2 ? 163840 : 327680;
        if (y < BAND_Y) return shopFront(l, u, y, x, z, out, w, far, along);
        if (y == BAND_Y) return l.style() == 2 ? KolkataCodes.C_GREY : trim(l);   // the string band
        int k = (y - FIRST) / 4, r = (y - FIRST) % 4;                             // k floors up
        if (l.style() == 3 && (pier || (u - 1) % 3 == 2))
            return r == 0 ? KolkataCodes.QUARTZ : KolkataCodes.QUARTZ_PILLAR;     // the piers
        // Each storey's row 0 is the floor band, using trim on styles 0 and 3.
        if (r == 0) return (l.style() == 0 || l.style() == 3) ? trim(l) : plaster(l, x, y, z);
        if (!windowCol(l, u, w)) return plaster(l, x, y, z);
        if (r == 3)                                               // the sill row
            return (l.style() == 0 || l.style() == 3)
                    ? (KolkataCodes.f(l.style() == 3 ? KolkataCodes.QUARTZ_STAIRS : KolkataCodes.SANDSTONE_STAIRS,
                            KolkataCodes.back(out)) | 0x1000)
                    : l.style() == 2 ? KolkataCodes.C_LIGHT : plaster(l, x, y, z);
        return window(l, u, k, r, x, y, z, out, along, w);
    }

    /** One window bay on a facade, chosen per bay and storey; lit rows glow. */
    static int window(Lot l, int u, int k, int r, int x, int y, int z, int out, int along, int w) {
        int win = (u - 1) / 3;
        int kind = CityPlan.pick(l.key() + k * 977L, win, 43, 6);
        // Style 2 is limited to bars or dark panes, kinds 3..5. Style 4 never uses plain glass.
        if (l.style() == 2) kind = kind < 3 ? 3 : kind;
        if (l.style() == 4) kind = kind < 2 ? 2 : kind;
        if (litWindow(l, u, y))
            return (l.style() == 2 || kind == 3 ? KolkataCodes.IRON_BARS : KolkataCodes.PANE_AMBER) | along;
        return switch (kind) {
            case 0, 1 -> ((r == 2 && kind == 1 ? KolkataCodes.PANE_DARK : KolkataCodes.GLASS_PANE) | along);
            case 2 -> (KolkataCodes.f(l.plaster() == KolkataCodes.P_GREEN || l.plaster() == KolkataCodes.P_TEAL
                                ? KolkataCodes.JUNGLE_TRAPDOOR
                                : (CityPlan.hash(l.key(), 3, 44) < 0.5 ? KolkataCodes.SPRUCE_TRAPDOOR
                                                                         : KolkataCodes.MANGROVE_TRAPDOOR),
                               KolkataCodes.back(out)) | 0x2000);
            case 3 -> KolkataCodes.IRON_BARS | along;
            case 4 -> KolkataCodes.f(KolkataCodes.DARK_OAK_TRAPDOOR, KolkataCodes.back(out)) | 0x2000;
            default -> KolkataCodes.PANE_DARK | along;
        };
    }

    /** The street-level front: piers, the sign row, an open shop or a shuttered front. */
    static int shopFront(Lot l, int u, int y, int x, int z, int out, int w, boolean far, int along) {
        boolean pier = u == 0 || u == w - 1;
        if (pier) return l.style() == 3 ? KolkataCodes.QUARTZ_PILLAR : plaster(l, x, y, z);
        if (y == SIGN_Y) {
            if (l.shop() >= 0 && w >= 5 && !far) {
                // The 3-wide sign is centred. For example, with w = 8, s0 = 2 and the sign covers
                // u = 2..4.
                int s0 = (w - 3) / 2, i = u - s0;
                if (i >= 0 && i < 3) {
                    // On north and east faces, u runs right to left for someone in the street, so
                    // the board order is reversed.
                    int idx = (out != 0 && out != 1) ? i : (2 - i);   // sign reads left to right from the street
                    // Each trade uses three consecutive board indices starting from board(shop).
                    return KolkataCodes.sign(board(l.shop()) + idx, out);
                }
            }
            return l.style() == 2 ? KolkataCodes.C_GREY : plaster(l, x, y, z);
        }
        if (l.shop() >= 0 && !far) return KolkataCodes.AIR;  // the open shop front
        boolean half = CityPlan.hash(l.key(), 5, 45) < 0.25 && y == GROUND;
        return half ? KolkataCodes.C_BLACK
                    : (KolkataCodes.f(KolkataCodes.IRON_TRAPDOOR, KolkataCodes.back(out)) | 0x2000);
    }

    /** The first of the three sign-board indices for a trade. */
    static int board(int shop) {
        return switch (shop) {
            case 0 -> 33;     case 1 -> 3;
            case 2 -> 9;      case 3 -> 24;
            case 4 -> 21;     case 5 -> 15;
            case 6 -> 6;      case 7 -> 18;
            case 8 -> 12;     case 9 -> 27;
            case 10 -> 30;
            default -> 36;
        };
    }

    /** The shop interior: shelves on the back wall, the trade's counter at d=2, side stock. */
    static int shopInside(Lot l, int u, int d, int sd, int y, int x, int z, int out, int w) {
        if (y == SIGN_Y) return KolkataCodes.C_LIGHT;                            // the ceiling
        // The same prop as the awning's hanging prop in overhang, placed one row behind the
        // counter.
        if (y == GROUND + 2 && u == w / 2 && d == Math.max(1, sd / 2) + 1)
            return KolkataCodes.prop(18, out);
        int shelf = switch (l.shop()) {
            case 4 -> 36; case 2, 9 -> 31; case 6 -> 34; default -> 30;
        };
        if (y == GROUND) {
            if (d == sd) return KolkataCodes.prop(shelf, out);
            // The counter leaves a gap at w/2 and a two-column aisle at each side.
            if (d == 2 && u >= 2 && u <= w - 3 && u != w / 2) {                 // the counter run
                int counter = switch (l.shop()) {
                    case 1 -> 33; case 2, 7 -> 35; case 5 -> 27;
                    case 6, 9, 10, 11 -> 32; default -> 10;
                };
                return KolkataCodes.prop(counter, out);
            }
            if ((u == 1 || u == w - 2) && d > 2 && d < sd) {                     // side stock
                int side = switch (l.shop()) {
                    case 0, 7 -> 11;
                    case 5 -> 24;
                    case 3 -> KolkataCodes.W_RED + CityPlan.pick(x, z, 46, 3);
                    default -> -1;
                };
                // Cloth shops stack wool blocks directly. Other trades use props, and -1 leaves
                // the space empty.
                if (side >= KolkataCodes.W_RED && side <= KolkataCodes.W_RED + 2) return side;
                // The prop faces across the shop: right(out) on the u = 1 side, and the opposite
                // direction on the far side.
                return side < 0 ? KolkataCodes.AIR : KolkataCodes.prop(side, u == 1 ? KolkataCodes.right(out) : (KolkataCodes.right(out) + 2) & 3);
            }
            return KolkataCodes.AIR;
        }
        if (y == GROUND + 1 && d == sd) return KolkataCodes.prop(shelf, out);     // second shelf course
        if (y == GROUND + 2 && d == sd) return l.shop() == 3 ? (KolkataCodes.W_BLUE + CityPlan.pick(x, z, 47, 2)) : KolkataCodes.C_LIGHT;
        return KolkataCodes.AIR;
    }

    /** A column above the roof deck: parapet on the edges, roof props and a small structure inside. */
    static int roofTop(Lot l, int u, int d, int x, int y, int z, boolean edge) {
        int h = y - l.roofY();
        if (edge) {
            if (h == 1) return l.style() == 3 ? ((u + d) % 2 == 0 ? KolkataCodes.QUARTZ : KolkataCodes.SANDSTONE_WALL)
                                              : plaster(l, x, y, z);
            if (h == 2 && l.style() == 3 && d == 0) return KolkataCodes.QUARTZ_SLAB;
            return KolkataCodes.AIR;
        }
        long k = l.key();
        int w = l.width(), dep = l.depth();
        // The roof prop column sits in 1..w-2, one row in from the back wall.
        int tu = 1 + CityPlan.pick(k, 1, 61, Math.max(1, w - 2)), td = dep - 2;
        if (u == tu && d == td && h == 1) return KolkataCodes.prop(13, l.side());
        if (u == tu && d == td && h == 2 && CityPlan.hash(k, 2, 62) < 0.4)
            return KolkataCodes.prop(13, l.side());
        // A roof room is 2×2 in the back corner, only on lots at least 9 deep, and never on
        // special lots.
        if (dep >= 9 && specialOf(l) == null && CityPlan.hash(k, 3, 63) < 0.55
                && u >= w - 3 && u <= w - 2 && d >= dep - 4 && d <= dep - 3) {           // a small roof room
            if (h <= 2) return plaster(l, x, y, z);
            return h == 3 ? KolkataCodes.C_LIGHT : KolkataCodes.AIR;
        }
        if (u == 1 && d == 1 && h == 1 && CityPlan.hash(k, 4, 64) < 0.5)
            return KolkataCodes.prop(41, l.side());
        if (u == w - 2 && d == 1 && h == 1 && CityPlan.hash(k, 5, 65) < 0.35)
            return KolkataCodes.prop(15, l.side());
        if (h == 2 && d == 3 && u > 1 && u < w - 2 && CityPlan.hash(k, 6, 66) < 0.45)
            return KolkataCodes.prop(16, l.side() == 0 || l.side() == 2 ? 0 : 1);
        if (h == 1 && d == 2 && (u == 1 || u == w - 2) && CityPlan.hash(k, 7 + u, 67) < 0.3)
            return CityPlan.hash(k, u, 68) < 0.5 ? KolkataCodes.POTTED_FERN : KolkataCodes.POTTED_HIBISCUS;
        return KolkataCodes.AIR;                                                           // open terrace
    }

    /**
     * The block one step out from a lot's street face: eaves and band slabs,
     * awnings, balconies and wall props, or {@code NONE} where nothing projects.
     */
    static int overhang(Lot l, int u, int y, int x, int z, boolean far) {
        int out = l.side(), w = l.width(), roof = l.roofY();
        if (y > roof || u < 0 || u >= w) return KolkataCodes.NONE;
        int along = out != 0 && out != 2 ? 163840 : 327680;
        if (y == roof)                              // drip course along the eaves
            return (l.style() == 0 || l.style() == 3) ? trimSlab(l) : KolkataCodes.NONE;
        if (y == BAND_Y && (l.style() == 3 || l.style() == 0))   // the string band over the shop front
            return trimSlab(l) | 0x1000;
        if (y == SIGN_Y) {                          // an awning over the shop front
            // Uses the same hash and threshold as the hanging prop below, so the prop appears only
            // under an awning.
            if (l.shop() >= 0 && !far && u > 0 && u < w - 1 && CityPlan.hash(l.key(), 8, 71) < 0.7) {
                int[] tarp = {KolkataCodes.W_BLUE, KolkataCodes.W_ORANGE, KolkataCodes.W_GREEN,
                              KolkataCodes.W_LBLUE, KolkataCodes.W_RED, KolkataCodes.W_YELLOW};
                return tarp[CityPlan.pick(l.key(), 9, 72, tarp.length)];
            }
            return KolkataCodes.NONE;
        }
        if (y == GROUND + 2 && l.shop() >= 0 && !far && u == w / 2 && CityPlan.hash(l.key(), 8, 71) < 0.7)
            return KolkataCodes.prop(18, out);
        // upper storeys: balconies and wall props
        if (y >= FIRST && !far) {
            int k = (y - FIRST) / 4, r = (y - FIRST) % 4;
            boolean balconies = l.style() == 1 || l.style() == 4
                    || (l.style() == 0 && CityPlan.hash(l.key() + k, 11, 74) < 0.4);
            if (balconies && u > 0 && u < w - 1) {
                boolean verandah = l.style() == 4;
                // A verandah spans the whole front inside the piers. Other balconies are up to 4
                // wide around the centre, clipped to the piers.
                int b0 = verandah ? 1 : Math.max(1, w / 2 - 2), b1 = verandah ? w - 2 : Math.min(w - 2, w / 2 + 1);
                if (u >= b0 && u <= b1) {
                    if (r == 0)                              // the balcony floor
                        return verandah ? KolkataCodes.f(KolkataCodes.DARK_OAK_SLAB, out)
                                        : l.style() == 3 ? KolkataCodes.QUARTZ_SLAB : KolkataCodes.ANDESITE_SLAB;
                    if (r == 1) {                            // the rail, with the odd potted plant
                        if (CityPlan.hash(l.key() + k, u, 75) < 0.12)
                            return CityPlan.hash(u, k, 76) < 0.5 ? KolkataCodes.POTTED_FERN
                                                                 : KolkataCodes.POTTED_MARIGOLD;
                        boolean ns = out == 0 || out == 2;
                        // Connection flags for the rail. The end posts join inward to the wall,
                        // and middle posts join both neighbours.
                        int plus = ns ? 65536 : 131072;
                        int minus = ns ? 262144 : 32768;
                        int in = KolkataCodes.back(out) == 0 ? 32768
                                : KolkataCodes.back(out) == 2 ? 131072
                                : KolkataCodes.back(out) == 1 ? 65536 : 262144;
                        // A one-column balcony connects only inward. Each end joins its inner
                        // neighbour and the wall.
                        int conn = u == b0 && u == b1 ? in : u == b0 ? (plus | in) : u == b1 ? (minus | in) : (plus | minus);
                        return (verandah ? KolkataCodes.DARK_OAK_FENCE : KolkataCodes.IRON_BARS) | conn;
                    }
                    if (r == 2 && u == (b0 + b1) / 2 && CityPlan.hash(l.key() + k, 12, 77) < 0.5)
                        return KolkataCodes.prop(16, out == 0 || out == 2 ? 0 : 1);
                    if (r == 3 && verandah && u == b0) return KolkataCodes.prop(18, out);
                }
            }
            if (r == 2 && !windowCol(l, u, w) && u > 0 && u < w - 1
                    && CityPlan.hash(l.key() + k, u, 78) < 0.20)
                return KolkataCodes.prop(14, out);
            if (r == 3 && u == w - 1 && CityPlan.hash(l.key() + k, 13, 79) < 0.25)
                return KolkataCodes.prop(19, out + 1 & 3);
            return KolkataCodes.NONE;
        }
        if (y == GROUND + 2 && u == 0 && !far && CityPlan.hash(l.key(), 10, 73) < 0.4)
            return KolkataCodes.prop(19, out + 1 & 3);
        return KolkataCodes.NONE;
    }

    /** The street-face lot column beside this street column that faces it, if any. */
    static Where facing(int x, int z) {
        int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        for (int[] dd : dirs) {
            int nx = x + dd[0], nz = z + dd[1];
            // Only neighbours where street() is 0 are checked, so the search never picks another
            // street column.
            if (CityPlan.street(nx, nz) != 0) continue;
            Where w = where(nx, nz);
            if (w == null || w.d() != 0) continue;
            int out = w.lot().side();
            // The neighbour counts only if its face points back toward this column. A lot beside
            // the column but facing elsewhere is skipped.
            if (KolkataCodes.dx(out) == -dd[0] && KolkataCodes.dz(out) == -dd[1]) return w;
        }
        return null;
    }

}
