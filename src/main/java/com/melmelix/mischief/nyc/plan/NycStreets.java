package com.melmelix.mischief.nyc.plan;

/**
 * One column of streets: roads, lane paint, sidewalks, lamp poles with their arms, signals, street trees
 * and traffic. All geometry comes from {@link NycGrid}; nothing here is random state.
 */
final class NycStreets {
    /** The asphalt surface sits at y=63; the sidewalk deck at y=64. */
    static final int ROAD_Y = 63;

    static final int WALK_Y = 64;

    private NycStreets() {
    }

    /** Steam vent positions as (x, z). */
    static final int[][] STEAM = {{-176, 150}, {86, -150}, {-378, -205}, {184, 210}, {-92, 30}, {4, -250}, {-575, -200},
            {270, 140}, {-379, 380}, {-176, -400}, {92, 420}, {-581, 300}};

    /**
     * Runs once per column; avenue and street indices are -1 off the grid, so a and s stay null
     * there. A side counts as road only within half-width minus sidewalk width of its axis (a[1] -
     * a[2], likewise s), so with a[1]=10 and a[2]=3 road spans |dx| <= 7.
     */
    static void fill(NycPlan.Col c, int x, int z) {
        int ai = NycGrid.avenueAt(x, z);
        int si = NycGrid.streetAt(x, z);
        int[] a = ai >= 0 ? NycGrid.AVENUES[ai] : null;
        int[] s = si >= 0 ? NycGrid.STREETS[si] : null;
        boolean aRoad = a != null && Math.abs(x - a[0]) <= a[1] - a[2];
        boolean sRoad = s != null && Math.abs(z - s[0]) <= s[1] - s[2];

        /* Broadway off the grid's carriageways gets its own surface; only signals are added there. */
        if (!aRoad && !sRoad && NycGrid.onBroadway(x, z)) {
            // Lamps along Broadway are placed only when no grid avenue or street claims the
            // column, so they never land on grid sidewalks.
            broadway(c, x, z, a == null && s == null);
            signals(c, x, z);
            return;
        }
        // Everything within a grid band that is not carriageway is sidewalk, and pavement()
        // handles kerbs and furniture there.
        if (!aRoad && !sRoad) pavement(c, x, z, a, s);
        else road(c, x, z, a, s, ai, si, aRoad, sRoad);

        /* Ornamentation on top of the grid's roads and sidewalks. */
        signals(c, x, z);
        // Ornament runs after the surface so arms, crowns and lights overwrite only the heights
        // they touch.
        lampArm(c, x, z);
        tree(c, x, z);
    }

    /**
     * Broadway: a carriageway with lane paint along its spine, a kerb, and sidewalk beyond, with lamps
     * at a fixed pitch where Broadway runs clear of the grid. Its plaza stretch is handled by {@link #plaza}.
     */
    private static void broadway(NycPlan.Col c, int x, int z, boolean only) {
        double bx = NycGrid.broadwayX(z + 0.5);
        double sd = (x + 0.5) - bx; // signed dx from the walking spine
        double d = Math.abs(sd);

        /* The plaza stretch: flush paving, no line, no kerb. */
        if (NycGrid.broadwayPlaza(z)) {
            plaza(c, x, z, sd, only);
            return;
        }

        if (d <= 6.0) { // asphalt with dashed lane lines
            int surf = NycGrid.hash(x >> 2, z >> 2, 41) < 0.06 ? NycCodes.ASPHALT_PATCH : NycCodes.ASPHALT;
            // k counts columns across the 13-wide carriageway from its west edge, 0 to 12; every
            // third column (2, 5, 8) is a dashed line, and k < 11 keeps paint off the kerb edge.
            int k = (int) Math.floor(sd + 6.0);
            c.set(ROAD_Y, k % 3 == 2 && k < 11 && Math.floorMod(z, 8) < 4 ? NycCodes.LINE_WHITE : surf);
        } else if (d <= 7.0) { // the kerb
            c.set(ROAD_Y, NycCodes.CURB);
            c.set(WALK_Y, NycCodes.CURB_SLAB);
        } else { // sidewalk
            c.set(ROAD_Y, NycCodes.WALK);
            c.set(WALK_Y, NycCodes.WALK_SLAB);
            // The d > 7.0 test is already implied by this branch, so only the one-column band next
            // to the kerb gets posts.
            if (only && d > 7.0 && d <= 8.0 && Math.floorMod(z, 26) == 13) { // a lamp post every 26 rows
                c.fill(WALK_Y, WALK_Y + 7, NycCodes.POLE_WALL);
                c.set(WALK_Y + 8, NycCodes.POLE_SLAB);
                c.set(WALK_Y + 7, NycCodes.LANTERN);
            }
        }
    }

    /** The plaza's stair flight and the podium just north of it. */
    static final int STEPS_S = NycGrid.streetZ(47) + 22; // first tread of the flight
    static final int STEPS_N = NycGrid.streetZ(47) + 9; // last tread, next to the podium

    static final int STEPS_HALF = 6; // half-width of the stair flight (x in [-6, 6])

    private static void plaza(NycPlan.Col c, int x, int z, double sd, boolean only) {
        double d = Math.abs(sd);
        c.set(ROAD_Y, NycCodes.WALK);
        int band = Math.floorMod(z, 8);
        c.set(WALK_Y, band == 0 ? NycCodes.DEEPSLATE_TILE_SLAB : (d > 8.5 ? NycCodes.WALK_SLAB : NycCodes.DIORITE_SLAB));
        if (!only) return;

        boolean times = z < 0;
        /* The Times Square half carries the stairs and the monument; the rest gets lamps and furniture. */
        if (times && z <= STEPS_S && z >= STEPS_N && d <= 6.0) { // the stair flight, rising every 3 rows
            // Height grows by one every three rows going north from STEPS_S; STEPS_S - STEPS_N is
            // 13, so the flight climbs from h=1 to h=5.
            int h = (STEPS_S - z) / 3 + 1;
            boolean rail = d > 5.0;
            // When h is 1 the fill's upper bound is below WALK_Y, so the first tread paints no
            // fill.
            c.fill(WALK_Y, WALK_Y + h - 2, NycCodes.C_RED);
            // The front row of each tread holds a warm lamp in the riser.
            c.set(WALK_Y + h - 1, (STEPS_S - z) % 3 == 0 ? NycCodes.LAMP_WARM : NycCodes.C_RED);
            c.set(WALK_Y + h, NycCodes.G_RED);
            if (rail) c.set(WALK_Y + h + 1, NycCodes.STEEL_BARS | 0x28000);
        } else if (times && z < STEPS_N && z >= STEPS_N - 6 && d <= 2.0) { // the little granite podium
            c.fill(WALK_Y, WALK_Y + 1, NycCodes.GRANITE);
            if (d <= 1.0) {
                c.fill(WALK_Y + 2, WALK_Y + 3, NycCodes.COPPER_BRONZE); // the bronze steps...
                if (z == STEPS_N - 3 && d < 0.6) c.set(WALK_Y + 4, NycCodes.COPPER_BRONZE); // ...and the monument's drum
            }
        } else if (d > 7.5 && d <= 8.5 && Math.floorMod(z, 18) == 9) { // lamp posts every 18 rows
            c.fill(WALK_Y, WALK_Y + 6, NycCodes.POLE_WALL);
            c.set(WALK_Y + 7, NycCodes.LANTERN);
        } else {
            // Rows 3 and 4 of every 14 put a planter pair on the spine.
            int m = Math.floorMod(z, 14);
            if (d < 1.2 && (m == 3 || m == 4)) {
                c.set(WALK_Y, NycCodes.GRANITE);
                c.set(WALK_Y + 1, NycGrid.hash(x, z, 401) < 0.5 ? NycCodes.HEDGE : NycCodes.FLOWER_POT);
                return;
            }

            // Bench and table groups sit only 3 to 6 blocks off the spine and skip the tiled band
            // rows.
            if (d < 3.0 || d > 6.0 || band == 0) return;
            int tz = Math.floorMod(z, 7);
            int tx = (int) Math.floor(d);
            if (tx == 4 && tz == 3 && NycGrid.hash(x, z, 402) < 0.8) {
                c.set(WALK_Y, NycCodes.DARK_OAK_FENCE);
                c.set(WALK_Y + 1, NycCodes.HEAVY_PLATE);
            } else if (tx == 4 && (tz == 2 || tz == 4) && NycGrid.hash(x, z, 403) < 0.7) {
                c.set(WALK_Y, NycCodes.face(NycCodes.SPRUCE_STAIRS, tz == 2 ? 0 : 2));
            } else if ((tx == 3 || tx == 5) && tz == 3 && NycGrid.hash(x, z, 404) < 0.6) {
                // The product of sd and tx - 4 says whether this seat lies outboard or inboard of
                // the table, so each chair faces it.
                c.set(WALK_Y, NycCodes.face(NycCodes.SPRUCE_STAIRS, sd * (tx - 4) > 0.0 ? 1 : 3));
            }
        }
    }

    /** Everything inside a carriageway: crosswalks, lane paint, the mall, steam vents and the traffic. */
    private static void road(NycPlan.Col c, int x, int z, int[] a, int[] s, int ai, int si,
                             boolean aRoad, boolean sRoad) {
        int surf = NycCodes.ASPHALT;
        double n = NycGrid.hash(x >> 2, z >> 2, 41);
        if (n < 0.06) surf = NycCodes.ASPHALT_PATCH;

        if (aRoad && sRoad) {
            c.set(ROAD_Y, surf); // intersection centres are plain surface
            return;
        }

        // Reaching here with s non-null means the column is in the street's band but outside its
        // carriageway, which is where the avenue crosses the street's sidewalks.
        if (aRoad && s != null) {
            /* Crosswalk stripes where the avenue passes the street's sidewalks. */
            c.set(ROAD_Y, (x & 1) == 0 ? NycCodes.LINE_WHITE : surf);
            return;
        } else if (sRoad && a != null) {
            c.set(ROAD_Y, (z & 1) == 0 ? NycCodes.LINE_WHITE : surf);
            return;
        } else if (aRoad) {
            // Flag 2 marks a mall avenue: the 7 columns about the axis become a planted median
            // rather than lanes.
            if ((a[5] & 2) != 0 && Math.abs(x - a[0]) <= 3) {
                mall(c, x, z, a);
                return;
            }
            c.set(ROAD_Y, lane(x - a[0], a[1] - a[2], (a[5] & 1) != 0, z, surf));
            /* Avenues flagged 4 carry no traffic. */
            if (!steam(c, x, z) && (a[5] & 4) == 0) traffic(c, x - a[0], a[1] - a[2], a[5], z, true, ai);
        } else {
            c.set(ROAD_Y, lane(z - s[0], s[1] - s[2], (s[5] & 1) != 0, x, surf));
            if (!steam(c, x, z)) {
                /* Flow alternates by street: adjacent cross streets run in opposite directions. */
                traffic(c, z - s[0], s[1] - s[2], s[5] | (s[6] % 2 == 0 ? 0 : 8), x, false, 100 + si);
            }
        }
        /* The odd manhole cover. */
        if (NycGrid.hash(x, z, 43) < 0.002 && (c.get(WALK_Y) == NycCodes.NONE || c.get(WALK_Y) == NycCodes.AIR))
            c.set(WALK_Y, NycCodes.MANHOLE);
    }

    /** Half-carriageway lane paint for a cross-section at signed distance {@code d} from the axis. */
    private static int lane(int d, int rw, boolean twoWay, int along, int surf) {
        if (twoWay) {
            // Math.abs(d) <= 0 holds only on the axis column, and roads narrower than 5 get no
            // divider.
            if (Math.abs(d) <= 0 && rw >= 5) return NycCodes.LINE_YELLOW; // divider
            int k = rw - Math.abs(d);
            // In a two-way road k counts inward from the kerb on each half, so both halves share
            // the same paint pattern; k < rw - 2 keeps dashes off the divider.
            if (k % 3 == 2 && k < (rw - 2) && Math.floorMod(along, 8) < 4) return NycCodes.LINE_WHITE;
            return surf;
        }
        int k = d + rw;
        // One-way k counts 0 to 2*rw across the whole width from one kerb; the bound stops a dash
        // falling on the far kerb.
        if (k % 3 == 2 && k < (rw * 2 - 1) && Math.floorMod(along, 8) < 4) return NycCodes.LINE_WHITE;
        return surf;
    }

    /**
     * The planted median of a mall avenue: grass edged with kerbs, flowers scattered over it, and a hedge
     * post on the centre line every 12 rows.
     */
    private static void mall(NycPlan.Col c, int x, int z, int[] a) {
        int d = Math.abs(x - a[0]);
        c.set(ROAD_Y, NycCodes.GRASS);
        if (d == 3) { // the median's kerb
            c.set(ROAD_Y, NycCodes.CURB);
            c.set(WALK_Y, NycCodes.CURB_SLAB);
            return;
        }
        double h = NycGrid.hash(x, z, 51);
        if (d == 0 && Math.floorMod(z, 12) == 6) {
            c.fill(WALK_Y, WALK_Y + 1, NycCodes.HEDGE); // the divider hedge posts
        } else if (h < 0.5) {
            c.set(WALK_Y, h < 0.2 ? NycCodes.FLOWER_RED
                    : h < 0.32 ? NycCodes.FLOWER_PINK
                    : h < 0.4 ? NycCodes.FLOWER_WHITE : NycCodes.SHORT_GRASS);
        }
    }

    /** Street steam vents. */
    private static boolean steam(NycPlan.Col c, int x, int z) {
        // A vent overrides traffic; returning true tells road() to skip vehicles here.
        for (int[] p : STEAM) if (p[0] == x && p[1] == z) {
            c.fill(WALK_Y, WALK_Y + 2, NycCodes.C_ORANGE);
            c.set(WALK_Y + 1, NycCodes.C_WHITE);
            return true;
        }
        return false;
    }

    /* Traffic: a stream of boxes in each carriageway lane, shaped like cars and vans, kept clear of
     * cross streets and steam vents. */

    /** Body colours by vehicle kind. Kinds 10 and up are vans (length 6). */
    private static final int[] BODY = {
            NycCodes.C_YELLOW, NycCodes.C_YELLOW, NycCodes.C_YELLOW, // cabs
            NycCodes.C_BLACK, NycCodes.C_WHITE, NycCodes.C_LIGHT, NycCodes.DEEPSLATE_POLISHED, NycCodes.C_BLUE,
            NycCodes.C_RED, NycCodes.C_YELLOW, NycCodes.C_WHITE, NycCodes.C_BLACK, // the last two are vans
    };
    /** Length of one traffic cycle along a lane; at most one vehicle per cycle. */
    private static final int SLOT = 9;

    private static void traffic(NycPlan.Col c, int d, int rw, int flags, int along, boolean avenue, int road) {
        /* Which lane, and which way. Mapped the way the painter does, so boxes never straddle the paint.
         * A two-way road's halves run opposite ways; a one-way road takes its heading from flag 8. */
        boolean twoWay = (flags & 1) != 0;
        int k;
        boolean towardMinus; // heading toward decreasing "along"
        int lane;
        if (twoWay) {
            // The divider column is yellow paint, never a lane.
            if (d == 0) return; // the divider
            k = rw - Math.abs(d);
            towardMinus = avenue ? (d > 0) : (d < 0);
            // Lanes are three columns wide, two for vehicles and one for paint; interleaving
            // halves as even/odd gives each half's lane its own hash seed.
            lane = k / 3 * 2 + (d > 0 ? 1 : 0);
        } else {
            k = d + rw;
            towardMinus = avenue ? (flags & 8) != 0 : (flags & 8) != 0;
            lane = k / 3;
        }
        int lc = k % 3;
        if (lc == 2) return; // the dashed boundary
        if ((flags & 2) != 0 && Math.abs(d) <= 4) return; // keep cars off the mall's edge

        /* Cycle index: shifted by a hashed offset so lanes don't move in lockstep. */
        int off = (int) (NycGrid.hash(road, lane, 61) * SLOT);
        int slot = Math.floorDiv(along + off, SLOT);
        int p = Math.floorMod(along + off, SLOT);
        double h = NycGrid.hash(road * 31 + lane, slot, 62);

        if (h > density(road, along)) return;

        int kind = (int) (NycGrid.hash(slot, road * 31 + lane, 63) * BODY.length);
        boolean van = kind >= 10;
        int len = van ? 6 : 4;
        // p = 0 is the gap ahead of each vehicle; a car uses p 1..4 and a van 1..6, leaving 4 or 2
        // empty columns per 9-column slot.
        if (p < 1 || p > len) return;

        // a0..a1 is the vehicle's full span along the road; blocked() is checked with one spare
        // column at each end so a vehicle is either drawn whole or not at all.
        int a0 = slot * SLOT - off + 1;
        int a1 = a0 + len - 1;
        if (blocked(a0 - 1, a1 + 1, avenue, d, road)) return;

        // With towardMinus the front is at p=1; otherwise it is at p=len, so q is 0 at the front
        // in both directions.
        int q = towardMinus ? (p - 1) : (len - p); // depth from the leading edge, 0 at the front
        int body = BODY[kind];
        int y = ROAD_Y + 1;
        c.set(y, body);
        if (van) {
            // Cab forward (toward the leading edge), taller box behind it.
            c.set(y + 1, q == 0 ? NycCodes.G_BLACK : body); // glass at the front
            if (q >= 2) c.set(y + 2, body); // the box's second storey
        } else if (q == 1 || q == 2) {
            c.set(y + 1, NycCodes.G_BLACK); // windscreen/boot glass
            // Taxi roof sign.
            if ((kind <= 2 || kind == 9) && q == 1 && lc == 0) c.set(y + 2, NycCodes.CARPET_YELLOW);
        }
    }

    /** Share of traffic slots that hold a vehicle. */
    private static double density(int road, int along) {
        return 0.38;
    }

    /** Stops a car stacking into a cross road, a steam vent, or the ends of its road. */
    private static boolean blocked(int a0, int a1, boolean avenue, int d, int road) {
        if (avenue) {
            int ax = NycGrid.AVENUES[road][0] + d;
            for (int[] s : NycGrid.STREETS) if (ax >= s[3] && ax <= s[4]
                    && a1 >= s[0] - s[1] - 1 && a0 <= s[0] + s[1] + 1) return true;
            for (int[] p : STEAM) if (p[0] == ax && p[1] >= a0 && p[1] <= a1) return true;
            // Avenue index 4 carries no traffic between z = -11 and 124 within 6 of its axis.
            if (road == 4 && a1 >= -11 && a0 <= 124 && Math.abs(d) <= 6) return true;
        } else {
            // Street callers pass road as 100 + street index, so subtracting 100 recovers it.
            int[] st = NycGrid.STREETS[road - 100];
            int sz = st[0] + d;
            for (int[] av : NycGrid.AVENUES) if (sz >= av[3] && sz <= av[4]
                    && a1 >= av[0] - av[1] - 1 && a0 <= av[0] + av[1] + 1) return true;
            for (int[] p : STEAM) if (p[1] == sz && p[0] >= a0 && p[0] <= a1) return true;
            // Cross-street traffic is clipped to x between -674 and 317.
            if (a0 < -674 || a1 > 317) return true;
        }
        return false;
    }

    /** Sidewalk everywhere that isn't road. */
    private static void pavement(NycPlan.Col c, int x, int z, int[] a, int[] s) {
        c.set(ROAD_Y, NycCodes.WALK);
        c.set(WALK_Y, NycCodes.WALK_SLAB);

        /* A single concrete kerb line along any block edge that borders a carriageway. */
        boolean kerb = NycGrid.isRoad(x + 1, z) || NycGrid.isRoad(x - 1, z)
                || NycGrid.isRoad(x, z + 1) || NycGrid.isRoad(x, z - 1);
        if (kerb) {
            c.set(ROAD_Y, NycCodes.CURB);
            c.set(WALK_Y, NycCodes.CURB_SLAB);
        }

        if (a != null && s != null) {
            corner(c, x, z, a, s);
        } else if (a != null) {
            side(c, a[0], a[1], a[2], x, z, true);
        } else if (s != null) {
            side(c, s[0], s[1], s[2], z, x, false);
        }
    }

    /**
     * One sidewalk along an avenue or street: a scaffold shed in front of a scaffolded Lot, lamp poles,
     * tree pits, hydrants, and the odd box or pot by the facade.
     */
    private static void side(NycPlan.Col c, int centre, int hw, int sw, int across, int along, boolean avenue) {
        int d = across - centre;
        int sign = d > 0 ? 1 : -1;
        // k is 1 at the kerb-side sidewalk column and sw at the facade.
        int k = Math.abs(d) - (hw - sw); // 1 = first sidewalk block from the kerb, sw = nearest the facade
        int x = avenue ? across : along;
        int z = avenue ? along : across;
        /* The shed follows the Lot just beyond the sidewalk, kept two blocks in from its ends. */
        int bx = avenue ? centre + sign * (hw + 1) : x;
        int bz = avenue ? z : centre + sign * (hw + 1);
        NycGrid.Lot lot = NycGrid.lotAt(bx, bz);
        // Sheds need a sidewalk at least two wide and stop two blocks short of each end of the lot
        // along the road.
        if (lot != null && lot.scaffold && sw >= 2 && (avenue ? Math.min(z - lot.z0, lot.z1 - z) : Math.min(x - lot.x0, lot.x1 - x)) >= 2) {
            shed(c, k, sw, along, lot);
            return;
        }
        if (lampPole(x, z)) { // the pole the painter paints its arms from
            c.fill(WALK_Y, WALK_Y + 7, NycCodes.POLE_WALL);
            c.set(WALK_Y + 8, NycCodes.POLE_SLAB);
            return;
        }
        if (k == 1) {
            if (trunk(x, z)) {
                // A street tree in its pit.
                c.set(ROAD_Y, NycCodes.COARSE_DIRT);
                c.set(WALK_Y, NycCodes.NONE);
                c.fill(WALK_Y, WALK_Y + 3, NycCodes.OAK_LOG | 0x100000);
                return;
            }
            if (Math.floorMod(along * 7 + centre, 53) == 11) c.set(WALK_Y, NycCodes.RED_NB_WALL); // hydrant
        }
        if (k == sw && Math.floorMod(along * 3 + centre, 89) == 40) {
            c.set(WALK_Y, avenue ? NycCodes.C_BLUE : NycCodes.FLOWER_POT);
        }
    }

    /**
     * A sidewalk shed in front of a scaffolded Lot: fence posts every fourth row at the kerb, a green deck
     * overhead, and scaffolding rising from the facade side up to just above the Lot's roof.
     */
    private static void shed(NycPlan.Col c, int k, int sw, int along, NycGrid.Lot lot) {
        if (k == 1 && Math.floorMod(along, 4) == 0) c.fill(WALK_Y, WALK_Y + 3, NycCodes.SPRUCE_FENCE);
        c.set(WALK_Y + 4, NycCodes.C_GREEN);
        // The scaffold is capped at y=318 however tall the lot is.
        if (k == sw) c.fill(WALK_Y + 5, Math.min(318, lot.roofY() + 2), NycCodes.SCAFFOLD);
        if (k == 1) c.set(WALK_Y + 5, Math.floorMod(along, 2) == 0 ? NycCodes.W_WHITE : NycCodes.C_GREEN);
    }

    /** One exact streetlamp position shared by side(), lampArm() and trunk(). */
    static boolean lampPole(int x, int z) {
        int ai = NycGrid.avenueAt(x, z), si = NycGrid.streetAt(x, z);
        if (ai >= 0 && si >= 0) return false; // no lamps on corners
        if (ai >= 0) {
            int[] a = NycGrid.AVENUES[ai];
            // Poles stand on the first sidewalk column past the carriageway, one every 26 rows,
            // and never on no-traffic avenues.
            if ((a[5] & 4) != 0 || Math.abs(x - a[0]) != a[1] - a[2] + 1) return false;
            return Math.floorMod(z, 26) == 13 && clearOfCorners(x, z, 7);
        }
        if (si >= 0) {
            int[] s = NycGrid.STREETS[si];
            if (Math.abs(z - s[0]) != s[1] - s[2] + 1) return false;
            return Math.floorMod(x, 26) == 13 && clearOfCorners(x, z, 7);
        }
        return false;
    }

    /** Whether the spot is at least {@code m} blocks clear of any intersection. */
    private static boolean clearOfCorners(int x, int z, int m) {
        // Streets' x range is padded by one so poles also keep clear just past a street's ends.
        for (int[] a : NycGrid.AVENUES) if (z >= a[3] && z <= a[4] && Math.abs(x - a[0]) <= a[1] + m
                && NycGrid.streetAt(x, z) >= 0) return false;
        for (int[] s : NycGrid.STREETS) if (x >= s[3] - 1 && x <= s[4] + 1 && Math.abs(z - s[0]) <= s[1] + m
                && NycGrid.avenueAt(x, z) >= 0) return false;
        return true;
    }

    /**
     * A horizontal arm reaching from a pole out over the road, with the lamp at its end: only road columns
     * within two blocks of a pole get the arm.
     */
    private static void lampArm(NycPlan.Col c, int x, int z) {
        if (!NycGrid.isRoad(x, z)) return;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) for (int i = 1; i <= 2; i++) {
            int px = x + d[0] * i, pz = z + d[1] * i;
            // The column between pole and this cell must also be road, so the arm always reaches
            // out over the carriageway and never across a sidewalk.
            if (lampPole(px, pz) && NycGrid.isRoad(px - d[0], pz - d[1])) {
                c.set(WALK_Y + 8, NycCodes.POLE_SLAB); // the arm
                // Two steps out is the arm's end, where the lantern hangs under it.
                if (i == 2) c.set(WALK_Y + 7, NycCodes.LANTERN | (1 << 12)); // lit overhang
                return;
            }
        }
    }

    /** Whether a street tree's trunk stands here: along streets, and along avenues 4 and 5 away from the centre. */
    static boolean trunk(int x, int z) {
        int si = NycGrid.streetAt(x, z), ai = NycGrid.avenueAt(x, z);
        if (si >= 0 && ai < 0) {
            int[] s = NycGrid.STREETS[si];
            // Street 42 gets no trees.
            if (s[6] == 42 || Math.abs(z - s[0]) != s[1] - s[2] + 1) return false;
            // The s[6]*3 term shifts the 9-column pitch per street; trees avoid the columns beside
            // a lamp pole.
            return Math.floorMod(x + s[6] * 3, 9) == 4 && clearOfCorners(x, z, 5)
                    && !lampPole(x + 1, z) && !lampPole(x - 1, z)
                    && NycGrid.hash(x, z, 71) < 0.8 && !shedAt(x, z, s, false);
        }
        if (ai == 4 || ai == 5) {
            int[] a = NycGrid.AVENUES[ai];
            if (Math.abs(x - a[0]) != a[1] - a[2] + 1 || si >= 0) return false;
            return Math.floorMod(z, 11) == 5 && clearOfCorners(x, z, 5)
                    && !lampPole(x, z + 1) && !lampPole(x, z - 1)
                    && (z > 130 || z < -240);
        }
        return false;
    }

    /** Whether the Lot facing this side of the street is scaffolded (its shed replaces the trees). */
    private static boolean shedAt(int x, int z, int[] s, boolean avenue) {
        int sign = z > s[0] ? 1 : -1;
        NycGrid.Lot lot = NycGrid.lotAt(x, s[0] + sign * (s[1] + 1));
        return lot != null && lot.scaffold;
    }

    private static void tree(NycPlan.Col c, int x, int z) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (!trunk(x + dx, z + dz)) continue;
            int r2 = dx * dx + dz * dz;
            // r2 <= 5 keeps the 21 cells of a rounded 5x5 crown; the tallest leaves sit over the
            // trunk.
            if (r2 > 5) continue; // outside the crown
            int lo = WALK_Y + (r2 <= 2 ? 3 : 4), hi = WALK_Y + (r2 == 0 ? 7 : (r2 <= 2 ? 6 : 5));
            int leaf = NycGrid.hash(x + dx, z + dz, 72) < 0.5 ? NycCodes.LEAVES : NycCodes.LEAVES_LIGHT;
            // Leaves fill only empty heights, so they never cover poles, arms or signals.
            for (int y = lo; y <= hi; y++) if (c.get(y) == NycCodes.NONE || c.get(y) == NycCodes.AIR) c.set(y, leaf);
            if (r2 == 0) c.fill(WALK_Y, WALK_Y + 3, NycCodes.OAK_LOG | 0x100000);
            // At most one trunk is honoured per column: the first found in the scan.
            return;
        }
    }

    private static void corner(NycPlan.Col c, int x, int z, int[] a, int[] s) {
        int sx = x > a[0] ? 1 : -1, sz = z > s[0] ? 1 : -1;
        int ka = Math.abs(x - a[0]) - (a[1] - a[2]);
        int ks = Math.abs(z - s[0]) - (s[1] - s[2]);
        // Furniture stands only on the two diagonal cells just off the corner, one per kerb.
        if (!((ka == 2 && ks == 1) || (ka == 1 && ks == 2))) return;
        if (NycGrid.hash(a[0] * 3 + sx, s[0] * 3 + sz, 81) < 0.55) {
            c.set(WALK_Y, ka == 2 ? NycCodes.CAULDRON : NycCodes.C_BLUE);
        }
    }

    /**
     * Traffic lights: a post on each corner of every avenue/street crossing, with an arm reaching over
     * the roadway and signal heads near its end. Avenues flagged 4 get no lights.
     */
    private static void signals(NycPlan.Col c, int x, int z) {
        for (int[] a : NycGrid.AVENUES) {
            if ((a[5] & 4) != 0 || Math.abs(x - a[0]) > a[1] + 1) continue;
            for (int[] s : NycGrid.STREETS) {
                if (Math.abs(z - s[0]) > s[1] + 5 || !NycGrid.crosses(a, s)) continue;
                int arw = a[1] - a[2], srw = s[1] - s[2];
                for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
                    int px = a[0] + sx * (arw + 1), pz = s[0] + sz * (srw + 1);
                    // A post is placed only if that corner lies inside both roads' extents, so T
                    // junctions get fewer posts.
                    if (px < s[3] || px > s[4] || pz < a[3] || pz > a[4]) continue; // corner outside the crossing
                    if (x == px && z == pz) { // the post
                        c.fill(WALK_Y, WALK_Y + 6, NycCodes.POLE_WALL);
                        c.set(WALK_Y + 3, NycCodes.C_BLACK);
                        continue;
                    }
                    // With sx equal to sz the post's arm runs along x over the avenue; otherwise
                    // it runs along z over the street.
                    boolean overAvenue = sx == sz; // a corner's (+x,+z)/(-x,-z) posts reach along the avenue
                    // Arms are capped at 4 blocks and never longer than the carriageway half.
                    int len = Math.min(4, overAvenue ? arw : srw);
                    for (int i = 1; i <= len; i++) {
                        int ax = overAvenue ? px - sx * i : px;
                        int az = overAvenue ? pz : pz - sz * i;
                        if (x != ax || z != az) continue;
                        c.set(WALK_Y + 6, NycCodes.POLE_WALL | (overAvenue ? 0x50000 : 0x28000)); // the arm
                        if (i >= len - 1) { // signal heads near the arm's end
                            c.set(WALK_Y + 5, NycCodes.C_BLACK); // the head box
                            // The == chain means the end block shows green on avenue arms and red
                            // on street arms, and the block before it the opposite.
                            c.set(WALK_Y + 4, i == len == overAvenue ? NycCodes.LAMP_GREEN : NycCodes.REDSTONE_BLOCK);
                        }
                    }
                }
                // Carts are tried for every crossing within reach of this column, after its
                // lights.
                cart(c, x, z, a, s);
            }
        }
    }

    /**
     * A street cart near roughly 30% of the corners of crossings with wide enough sidewalks: a steel body,
     * a smoker, a fence apron and a striped wool awning.
     */
    private static void cart(NycPlan.Col c, int x, int z, int[] a, int[] s) {
        if (a[2] < 3) return; // sidewalk too narrow
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            if (NycGrid.hash(a[0] + sx, s[0] + sz, 91) > 0.3) continue;
            // The cart stands just inside the sidewalk's kerb column and two blocks past the
            // street's band.
            int cx = a[0] + sx * (a[1] - a[2] + 2), cz = s[0] + sz * (s[1] + 3);
            if (cz < a[3] || cz > a[4]) continue;
            if (x == cx && (z == cz || z == cz + sz)) {
                c.set(WALK_Y, NycCodes.STEEL); // the cart body
                if (z == cz + sz) c.fill(WALK_Y + 1, WALK_Y + 2, NycCodes.OAK_FENCE); // apron
                else c.set(WALK_Y + 1, NycCodes.face(NycCodes.SMOKER, sx > 0 ? 3 : 1)); // the smoker
            }
            if (Math.abs(x - cx) <= 1 && Math.abs(z - (cz + sz)) <= 1) {
                // The 3x3 awning is centred on the apron column, and its stripes alternate by
                // parity of x + z.
                c.set(WALK_Y + 3, (x + z & 1) == 0 ? NycCodes.W_BLUE : NycCodes.W_YELLOW);
            }
        }
    }

}
