package com.melmelix.kolkata.plan;

/**
 * Everything that stands in the streets: the surface and kerbs, poles with their chains
 * and lanterns, the rail at the city's edge, cars, and street kit.
 */
final class CityStreets {

    private CityStreets() {}

    /** The street surface. */
    static final int GROUND = CityPlan.GROUND;   // 64
    /** Spacing between lamp posts. */
    static final int POLES = 12;

    /**
     * What goes with a cell that is on the street: the surface at y=63, overhangs of the
     * facing lot, poles, the edge rail, cars and kit, and what hangs over lanes.
     */
    static int at(int x, int y, int z, int street) {
        int cheb = Math.max(Math.abs(x), Math.abs(z));
        boolean far = cheb > CityPlan.PLAY + 1;

        // The surface row at y = GROUND-1 is decided before anything else, so overhangs and props
        // never replace the ground.
        if (y == GROUND - 1) return surface(x, z, street);

        CityLots.Where w = CityLots.facing(x, z);
        if (w != null) {
            int o = CityLots.overhang(w.lot(), w.u(), y, x, z, far);
            if (o != KolkataCodes.NONE) return o;
        }
        int c = poles(x, y, z, street, far);
        if (c != KolkataCodes.NONE) return c;
        // Scenery streets beyond the ring get only overhangs and poles. The edge rail, cars, kit
        // and lane clutter stop here.
        if (far) return KolkataCodes.AIR;

        c = edge(x, y, z, street);
        if (c != KolkataCodes.NONE) return c;
        // Cars and kit stand on the surface.
        if (y == GROUND) {
            c = vehicles(x, y, z, street);
            if (c != KolkataCodes.NONE) return c;
            c = kit(x, z, street);
            if (c != KolkataCodes.NONE) return c;
        }
        if (street == CityPlan.LANE) return overLane(x, y, z);
        return KolkataCodes.AIR;
    }

    // --------------------------------------------------------------- surface

    /**
     * The ground cell: asphalt on the road with a dashed crossing, paving and kerbs on the
     * pavement, cobble and mud in the lanes.
     */
    static int surface(int x, int z, int street) {
        double s = CityPlan.noise(x, z, 4.0, 101L);

        if (street == CityPlan.ROAD) {
            // The crossing on the main road.
            if ((x == -7 || x == -8) && Math.abs(z) <= CityPlan.AVE_ROAD * 2 - 1
                    && (z & 1) == 0) {
                return KolkataCodes.C_WHITE;
            }
            if (s > 0.72) return CityPlan.hash(x, z, 102L) < 0.15 ? KolkataCodes.MUD : KolkataCodes.ASPHALT_WORN;
            return KolkataCodes.ASPHALT;
        }
        if (street == CityPlan.PAVEMENT) {
            // The kerb is the pavement row next to the carriageway, away from crossings.
            boolean gapZ = Math.abs(z) == CityPlan.MAIN_Z1 - 1 && CityPlan.streetX(x) == CityPlan.BLOCK;
            boolean gapX = Math.abs(x) == CityPlan.AVE_X1 - 1 && CityPlan.streetZ(z) == CityPlan.BLOCK;
            if (gapZ || gapX) return KolkataCodes.KERB;
            if (s > 0.78) return KolkataCodes.PACKED_MUD;
            return CityPlan.hash(x, z, 103L) < 0.3 ? KolkataCodes.PAVING_CRACKED : KolkataCodes.PAVING;
        }
        if (s > 0.65) return KolkataCodes.PACKED_MUD;
        if (s < 0.2) return KolkataCodes.MUD;
        return CityPlan.hash(x, z, 104L) < 0.4 ? KolkataCodes.MOSSY_COBBLE : KolkataCodes.COBBLE;
    }

    // ----------------------------------------------------------------- poles

    /**
     * Lamp posts on the kerbs, with a chain strung across the road between each pair and
     * lanterns hung near the posts.
     */
    private static int poles(int x, int y, int z, int street, boolean far) {
        int top = GROUND + 7;
        if (y < GROUND || y > top + 1) return KolkataCodes.NONE;

        // Posts on the main road's kerbs, every POLES blocks along x.
        if (CityPlan.streetX(x) == CityPlan.BLOCK || Math.abs(x) > CityPlan.AVE_X1) {
            int kz = CityPlan.MAIN_Z1 - 1;    // the post stands on the kerb
            // Posts stand where x ≡ 6 mod 12, which is x = 6, 18, -6 and so on.
            int px = Math.floorMod(x - 6, POLES);
            if (Math.abs(z) <= kz && Math.abs(z) >= 0 && px == 0 && CityPlan.streetX(x) == CityPlan.BLOCK) {
                if (Math.abs(z) == kz) {
                    if (y <= top) return y == top
                            ? KolkataCodes.prop(20, z < 0 ? 2 : 0)
                            : KolkataCodes.DARK_OAK_FENCE;
                    return KolkataCodes.NONE;
                }
                // The chain sags one block over the middle of the span.
                int sag = Math.abs(z) <= 1 ? 1 : 0;
                if (y == top - sag) return KolkataCodes.val(KolkataCodes.CHAIN, 3);
                if (y == top - 1 && Math.abs(z) == kz - 1 && !far) return KolkataCodes.LANTERN | (1 << 12);
                return KolkataCodes.NONE;
            }
        }

        // Posts on the avenue's kerbs, every POLES blocks along z.
        if (CityPlan.streetZ(z) == CityPlan.BLOCK) {
            int kx = CityPlan.AVE_X1 - 1;    // the post stands on the kerb
            int pz = Math.floorMod(z - 4, POLES);
            if (Math.abs(x) <= kx && pz == 0) {
                if (Math.abs(x) == kx) {
                    if (y <= top) return y == top
                            ? KolkataCodes.prop(20, x < 0 ? 1 : 3)
                            : KolkataCodes.DARK_OAK_FENCE;
                    return KolkataCodes.NONE;
                }
                // The avenue chain dips only at x = 0, the single middle column.
                int sag = x == 0 ? 1 : 0;
                if (y == top - sag) return KolkataCodes.val(KolkataCodes.CHAIN, 1);
                if (y == top - 1 && Math.abs(x) == kx - 1 && !far) return KolkataCodes.LANTERN | (1 << 12);
                return KolkataCodes.NONE;
            }
        }

        // Halfway between posts, something hangs over the carriageway.
        if (!far && y == top - 1 && street == CityPlan.ROAD) {
            if (Math.abs(z) <= CityPlan.MAIN_ROAD && CityPlan.streetX(x) == CityPlan.BLOCK && Math.floorMod(x - 6, POLES) == POLES / 2)
                return KolkataCodes.prop(17, 1);
            if (Math.abs(x) <= CityPlan.AVE_ROAD && CityPlan.streetZ(z) == CityPlan.BLOCK && Math.floorMod(z - 4, POLES) == POLES / 2)
                return KolkataCodes.prop(17, 0);
        }
        // Odd chains across the main road between the posts.
        if (!far && street == CityPlan.ROAD && y == top - 1 && Math.floorMod(x * 3 + 1, 17) == 0
                && Math.abs(z) <= CityPlan.MAIN_ROAD && CityPlan.streetX(x) == CityPlan.BLOCK)
            return KolkataCodes.val(KolkataCodes.CHAIN, 3);
        return KolkataCodes.NONE;
    }

    // ------------------------------------------------------------------ edge

    /**
     * The boundary where the city ends: a band of kerb stripe and rail one block inside
     * the play area's edge.
     */
    private static int edge(int x, int y, int z, int street) {
        int p = CityPlan.PLAY;
        boolean ew = Math.abs(x) == p - 1 && CityPlan.streetX(x) == CityPlan.BLOCK;
        boolean ns = Math.abs(z) == p - 1;
        if (!ew && !ns) return KolkataCodes.NONE;
        if (y == GROUND) {
            boolean stripe = ((ew ? z : x) & 1) == 0;
            return stripe ? KolkataCodes.C_YELLOW : KolkataCodes.C_BLACK;
        }
        if (y == GROUND + 1) return ew ? (KolkataCodes.IRON_BARS | (5 << 15)) : (KolkataCodes.IRON_BARS | (10 << 15));
        return KolkataCodes.NONE;
    }

    // -------------------------------------------------------------- vehicles

    private record Slot(int x, int z, int facing, int kind) {}

    /** A car on a grid point decided by hash, or nothing. */
    private static int vehicles(int x, int y, int z, int street) {
        // Main road: two lanes of slots every PLOT blocks.
        if (street == CityPlan.ROAD && Math.abs(z) <= CityPlan.MAIN_ROAD) {
            // Each cell checks the slots on either side of its own, because a car's body can
            // spread into the neighbouring slot's cells.
            for (int s = Math.floorDiv(x + 1, PLOT) - 1; s <= Math.floorDiv(x + 1, PLOT) + 1; s++)
                for (int lane = 0; lane < 2; lane++) {
                    Slot sl = mainSlot(s, lane);
                    if (sl == null) continue;
                    int c = place(sl, x, y, z);
                    if (c != KolkataCodes.NONE) return c;
                }
            return KolkataCodes.NONE;
        }
        // Avenue: one row of slots every 3 blocks.
        if (street == CityPlan.ROAD && Math.abs(x) <= CityPlan.AVE_ROAD) {
            for (int s = Math.floorDiv(z, 3) - 1; s <= Math.floorDiv(z, 3) + 1; s++) {
                Slot sl = aveSlot(s);
                if (sl == null) continue;
                int c = place(sl, x, y, z);
                if (c != KolkataCodes.NONE) return c;
            }
            return KolkataCodes.NONE;
        }
        return KolkataCodes.NONE;
    }

    /** Spacing of car slots along the main road. */
    private static final int PLOT = 9;

    /**
     * Slot {@code s} of a main-road lane, clear of the crossing and the edge, or null when
     * the hash leaves it empty.
     */
    private static Slot mainSlot(int s, int lane) {
        int x = s * PLOT + (lane == 0 ? 3 : 7);
        int x0 = lane == 0 ? x - 3 : x - 1;
        int x1 = lane == 0 ? x + 1 : x + 3;
        // A car whose body would pass |x| 77 is dropped, which keeps it clear of the edge rail at
        // |x| = 79. Cars are also kept out of the junction (|x| <= 7) and the crossing (x from -10
        // to -5).
        if (Math.max(Math.abs(x0), Math.abs(x1)) > 77 || (x1 >= -7 && x0 <= 7) || (x1 >= -10 && x0 <= -5)) return null;
        double h = CityPlan.hash(s, lane, 111L);
        // About 28% of the hash range, h >= 0.72, leaves the slot empty.
        int kind = h < 0.3 ? 0 : h < 0.42 ? 71 : h < 0.6 ? 1 : h < 0.66 ? 5 : h < 0.72 ? 74 : -1;
        if (kind < 0) return null;
        boolean sedan = kind == 0 || kind == 71;
        // Kinds 0 and 71 sit one block further out than the other kinds.
        int z = lane == 0 ? (sedan ? -3 : -2) : (sedan ? 3 : 2);
        int facing = lane == 0 ? 1 : 3;
        return new Slot(x, z, facing, kind);
    }

    /**
     * Slot {@code s} on the avenue, clear of the main road and the lanes, or null when the
     * hash leaves it empty. Only even slots are used.
     */
    private static Slot aveSlot(int s) {
        int z = s * 3;
        if (Math.abs(z) > 77 || Math.abs(z) <= 8
                || (z >= CityPlan.LANES_Z[0][0] - 2 && z <= CityPlan.LANES_Z[0][1] + 2)
                || (z >= CityPlan.LANES_Z[1][0] - 2 && z <= CityPlan.LANES_Z[1][1] + 2)) return null;
        double h = CityPlan.hash(s, 7L, 112L);
        int kind = h < 0.35 ? 1 : h < 0.6 ? 2 : h < 0.68 ? 74 : -1;
        // Odd slots are always empty, so avenue cars stand at least six blocks apart.
        if (kind >= 0 && (s & 1) != 1) return new Slot(-2, z, 0, kind);
        return null;
    }

    private static int place(Slot s, int x, int y, int z) {
        if (s.x() == x && s.z() == z) return KolkataCodes.prop(s.kind(), s.facing());
        // Any cell that is not the anchor asks Props whether the slot's prop covers it.
        return Props.ghostAt(s.kind(), s.x(), GROUND, s.z(), s.facing(), x, y, z);
    }

    // ------------------------------------------------------------------ kit

    /** Kerb furniture and lane clutter, by hash, only where there is room to stand. */
    private static int kit(int x, int z, int street) {
        // The main road's outer pavement row: stalls in runs of seven, odd pieces between.
        if (street == CityPlan.PAVEMENT && Math.abs(z) >= 4 && Math.abs(z) <= 5
                && CityPlan.streetX(x) == CityPlan.BLOCK) {
            int inner = z < 0 ? -4 : 4;
            if (z != inner) {
                int s = Math.floorDiv(x, 7);
                if (CityPlan.hash(s, z, 121L) < 0.32) {
                    int ax = s * 7 + 2;
                    int[] kinds = {6, 7, 8, 9};
                    int k = kinds[CityPlan.pick(s, z, 122L, kinds.length)];
                    int facing = z < 0 ? 2 : 0;
                    if (x == ax) return KolkataCodes.prop(k, facing);
                    int g = Props.ghostAt(k, ax, GROUND, z, facing, x, GROUND, z);
                    if (g != KolkataCodes.NONE) return g;
                }
                if (CityPlan.hash(x, z, 123L) < 0.04) return KolkataCodes.prop(22, z < 0 ? 2 : 0);
                // Kind 3 is placed only when the cell behind is open, because the prop would clip
                // into a wall otherwise.
                if (CityPlan.hash(x, z, 124L) < 0.03 && clearBehind(x, z, 1)) return KolkataCodes.prop(3, 1);
            }
            return KolkataCodes.NONE;
        }
        if (street == CityPlan.LANE) {
            double h = CityPlan.hash(x, z, 125);
            boolean nsLane = CityPlan.streetX(x) == CityPlan.LANE && CityPlan.streetZ(z) == CityPlan.BLOCK;
            int along = nsLane ? 0 : 1;
            if (h < 0.025 && clearBehind(x, z, along)) return KolkataCodes.prop(3, along);
            // This branch only tests h from 0.025 up. A lower h whose clearance test failed drops
            // through and falls into the h < 0.055 case below.
            if (h >= 0.025 && h < 0.040 && clearBehind(x, z, along))
                return KolkataCodes.prop(CityPlan.hash(x, z, 126) < 0.5 ? 4 : 73, along);
            if (h < 0.055) return KolkataCodes.prop(39, along);
            if (h < 0.065) return KolkataCodes.prop(22, along);
            if (h < 0.075) return KolkataCodes.prop(10, along);
            if (h < 0.082) return KolkataCodes.prop(40, along);
        }
        return KolkataCodes.NONE;
    }

    /** True when the cell behind (x,z) against the facing is open floor, so furniture does not clip a wall. */
    private static boolean clearBehind(int x, int z, int facing) {
        int bx = x - KolkataCodes.dx(facing), bz = z - KolkataCodes.dz(facing);
        // This queries the full city function, so it must never be reached from inside CityPlan.at
        // for the same cell. Otherwise the calls would recurse forever.
        return CityPlan.at(bx, GROUND, bz) == KolkataCodes.AIR
                && CityPlan.at(bx, GROUND + 1, bz) == KolkataCodes.AIR
                && KolkataCodes.base(CityPlan.at(bx, GROUND - 1, bz)) != KolkataCodes.AIR;
    }

    // ------------------------------------------------------------------ air

    /**
     * What hangs over a lane, at intervals along it. Nothing hangs where two lanes cross.
     */
    private static int overLane(int x, int y, int z) {
        boolean nsLane = CityPlan.streetX(x) == CityPlan.LANE && CityPlan.streetZ(z) == CityPlan.BLOCK;
        boolean ewLane = CityPlan.streetZ(z) == CityPlan.LANE && CityPlan.streetX(x) == CityPlan.BLOCK;
        // Lane crossings and lane cells next to a main street get no hanging items.
        if (!nsLane && !ewLane) return KolkataCodes.AIR;
        int run = nsLane ? z : x;

        if (y == GROUND + 9 && Math.floorMod(run, 6) == 2 && CityPlan.hash(run, nsLane ? 1 : 2, 131) < 0.6)
            return KolkataCodes.prop(16, nsLane ? 0 : 1);
        if (y == GROUND + 6 && Math.floorMod(run, 9) == 5) return KolkataCodes.prop(17, nsLane ? 0 : 1);
        if (y == GROUND + 11 && Math.floorMod(run, 5) == 0) return KolkataCodes.val(KolkataCodes.CHAIN, nsLane ? 1 : 3);

        return KolkataCodes.AIR;
    }

}
