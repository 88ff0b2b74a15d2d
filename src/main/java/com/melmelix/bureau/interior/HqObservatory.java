package com.melmelix.bureau.interior;

import com.melmelix.bureau.BureauLayout;

/** The Loom Observatory and its entry bay. */
public final class HqObservatory {
    private HqObservatory() {
    }

    /** x extent of the bay stair shaft. */
    static final int STAIR_X0 = -4, STAIR_X1 = 3;
    /** z of the bay stairs' top and foot. */
    static final int STAIR_TOP_Z = -81948;
    static final int STAIR_FOOT_Z = -81963;

    static final String TECH = "hq_analyst";
    static final String TECH_F = "hq_analyst_f";

    /** The bay is the zone level with the airlock bay; the other one is the observatory. */
    static boolean isBay(BureauLayout.Zone zone) {
        // Only the floor height is compared; any zone whose box starts at the airlock bay's y0 is
        // taken as the bay.
        return zone.box().y0() == BureauLayout.AIRLOCK_BAY.y0();
    }

    static void draw(HqGrid g) {
        if (isBay(g.zone)) bay(g);
        else observatory(g);
    }

    // ---- the Loom Observatory ----

    private static void observatory(HqGrid g) {
        int sx = g.sx, sy = g.sy, sz = g.sz, top = sy - 1;
        g.fill(0, 0, 0, sx - 1, 0, sz - 1, HqCodes.TZ_BROWN);
        g.fill(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.AIR);
        g.fill(0, top, 0, sx - 1, top, sz - 1, HqCodes.DEEP_TILE);
        // shell walls: panelling with a dark veneer band below, the north wall glazed
        g.walls(0, 1, 0, sx - 1, top - 1, sz - 1, HqCodes.WALL_PANEL);
        for (int y = 1; y <= 2; y++) g.walls(0, y, 0, sx - 1, y, sz - 1, HqCodes.VENEER_DARK);
        g.fill(0, 0, 0, sx - 1, top, 0, HqCodes.GRAY);           // solid north shell
        g.fill(1, 1, 0, sx - 2, 1, 0, HqCodes.BRASS);            // gallery base rail
        g.fill(1, 2, 0, sx - 2, 13, 0, HqCodes.GLASS);           // the gallery glass
        g.fill(1, 14, 0, sx - 2, 14, 0, HqCodes.BRASS);          // head beam
        // These brass mullion x positions are fixed and do not follow sx.
        for (int bx : new int[]{1, 14, 27, 52, 65, 78}) g.fill(bx, 1, 0, bx, 14, 0, HqCodes.BRASS);
        g.fill(0, 1, 0, 0, 14, 0, HqCodes.BRASS);                // corner trim
        g.fill(sx - 1, 1, 0, sx - 1, 14, 0, HqCodes.BRASS);
        // cream centre aisle
        g.fill(36, 0, 1, 43, 0, sz - 1, HqCodes.TZ_CREAM);
        // cream cross band with rust edge strips
        g.fill(2, 0, 22, sx - 3, 0, 28, HqCodes.TZ_CREAM);
        g.fill(2, 0, 2, 2, 0, 28, HqCodes.TZ_RUST);
        g.fill(sx - 3, 0, 2, sx - 3, 0, 28, HqCodes.TZ_RUST);

        // ceiling light strips over the tiers, and one down the centre
        for (int bz : new int[]{4, 10, 16}) {
            g.fill(4, top, bz, 35, top, bz, HqCodes.CEIL_LIGHT);
            g.fill(44, top, bz, 75, top, bz, HqCodes.CEIL_LIGHT);
        }
        g.fill(39, top, 2, 40, top, 60, HqCodes.CEIL_LIGHT);     // centre strip

        // three tiers on each side, each one block higher, with a cream stair ramp at
        // the inner end and rows of props and seated analysts
        for (int band = 0; band < 3; band++) {
            // Tiers are 6 blocks apart, at bz 6, 12 and 18. Each slab spans bz-2 to bz+3, so
            // neighbouring tiers touch without overlapping.
            int bz = 6 + band * 6;
            for (int[] slab : new int[][]{{4, 35}, {44, 75}}) {
                int sx0 = slab[0], sx1 = slab[1], lv = band;
                // Band 0 stands on the floor and needs no raised slab or ramp.
                if (lv > 0) {
                    g.fill(sx0, 1, bz - 2, sx1, lv, bz + 3,
                            lv == 1 ? HqCodes.TZ_CREAM : HqCodes.VENEER_DARK);
                    // The second tier gets a cream top over its veneer body, so its walking
                    // surface matches the first tier.
                    if (lv == 2) g.fill(sx0, 2, bz - 2, sx1, 2, bz + 3, HqCodes.TZ_CREAM);
                    // the inner-end ramp
                    int ex = sx0 == 4 ? 35 : 44, face = sx0 == 4 ? 1 : 3;
                    for (int zz = bz - 2; zz <= bz + 3; zz++) {
                        g.set(ex, lv, zz, HqCodes.of(HqCodes.CREAM_STAIRS, HqCodes.opposite(face)));
                        // One step cannot climb two blocks, so a lower cream step is added down to
                        // the first tier's height.
                        if (lv == 2) { // a lower step down to the first tier
                            g.set(ex + (face == 1 ? -1 : 1), lv, zz, HqCodes.TZ_CREAM);
                            g.set(ex, 1, zz, HqCodes.TZ_CREAM);
                            g.set(ex + (face == 1 ? 1 : -1), 1, zz,
                                    HqCodes.of(HqCodes.CREAM_STAIRS, HqCodes.opposite(face)));
                        }
                    }
                }
                for (int x = sx0 + 2; x <= sx1 - 2; x++) {
                    int k = x - sx0;
                    // k counts from the slab's west edge; skipping k % 9 == 8 leaves a walkway gap
                    // every nine columns.
                    if (k % 9 == 8) continue; // every ninth column left open
                    g.prop(x, lv + 1, bz, k % 3 == 1 ? 0 : 25, 2);
                    if (k % 3 == 1) g.prop(x, lv + 2, bz, k % 6 == 1 ? 2 : 1, 2);
                    if (k % 3 == 0) {
                        g.prop(x, lv + 1, bz + 1, 6, 0);
                        // The seat test mixes in the band, so the seated analysts shift position
                        // from tier to tier instead of lining up in columns.
                        if ((x + band) % 4 == 0)
                            g.seat(((x & 1) == 0 ? TECH : TECH_F), (x / 3 + band) % 4,
                                    x, lv + 1, bz + 1, 0, "sit_type", HqProps.seat(6));
                    } else if (k % 9 == 4) {
                        g.prop(x, lv + 1, bz + 1, 7, 0);
                    }
                }
            }
        }
        // side-wall props, broken every seventh row
        for (int z = 2; z <= 20; z++) for (int y = 2; y <= 4; y++) if (z % 7 != 6) {
            g.prop(1, y, z, 33, 1);
            g.prop(sx - 2, y, z, 33, 3);
        }
        for (int z = 2; z <= 20; z++) {
            g.set(1, 1, z, z % 7 == 6 ? HqCodes.prop(28, 0) : HqCodes.BRASS);
            g.set(sx - 2, 1, z, z % 7 == 6 ? HqCodes.prop(28, 0) : HqCodes.BRASS);
        }

        // a lit pedestal under a pane hood
        g.fill(39, 1, 24, 40, 1, 25, HqCodes.VENEER_DARK);       // the pad
        g.fill(39, 2, 24, 40, 2, 25, HqCodes.BRASS);
        g.set(39, 3, 24, HqCodes.SEA_LANTERN);
        g.set(40, 3, 25, HqCodes.SEA_LANTERN);
        g.set(40, 3, 24, HqCodes.END_ROD);
        g.set(39, 3, 25, HqCodes.END_ROD);
        g.set(39, 4, 24, HqCodes.END_ROD);
        g.set(40, 4, 25, HqCodes.END_ROD);
        g.walls(38, 3, 23, 41, 4, 26, HqCodes.PANE);             // the pane hood
        g.fill(38, 5, 23, 41, 5, 26, HqCodes.BRASS);

        // the opening of the bay stair shaft: railed with bars, brass posts and
        // lanterns, and a stair step at its head
        int hx0 = STAIR_X0 - g.ox, hx1 = STAIR_X1 - g.ox;
        // hz1 stops one short of the stair top, so the open well spans z -81963 to -81949, 15
        // rows, one per bay stair step; rows hz1+1 and hz1+2 get the head step and brass sill.
        int hz0 = STAIR_FOOT_Z - g.oz, hz1 = STAIR_TOP_Z - 1 - g.oz;
        g.fill(hx0, 0, hz0, hx1, 0, hz1, HqCodes.AIR);
        g.fill(hx0 - 1, 1, hz0 - 1, hx1 + 1, 1, hz0 - 1, HqCodes.BARS);
        g.fill(hx0 - 1, 1, hz0 - 1, hx0 - 1, 1, hz1, HqCodes.BARS);
        g.fill(hx1 + 1, 1, hz0 - 1, hx1 + 1, 1, hz1, HqCodes.BARS);
        g.fill(hx0 - 1, 1, hz1 + 1, hx0 - 1, 2, hz1 + 1, HqCodes.BRASS);
        g.fill(hx1 + 1, 1, hz1 + 1, hx1 + 1, 2, hz1 + 1, HqCodes.BRASS);
        g.set(hx0 - 1, 3, hz1 + 1, HqCodes.LANTERN);
        g.set(hx1 + 1, 3, hz1 + 1, HqCodes.LANTERN);
        g.fill(hx0 - 1, 1, hz0 - 1, hx0 - 1, 2, hz0 - 1, HqCodes.BRASS);
        g.fill(hx1 + 1, 1, hz0 - 1, hx1 + 1, 2, hz0 - 1, HqCodes.BRASS);
        g.fill(hx0, 0, hz1 + 2, hx1, 0, hz1 + 2, HqCodes.BRASS);
        g.fill(hx0, 0, hz1 + 1, hx1, 0, hz1 + 1, HqCodes.of(HqCodes.CREAM_STAIRS, 2));

        // the core (HqPlan) with its floor and front trim
        HqPlan.core(g, 0);
        // coreAt may return null, and then all core trim, bulbs and landing pruning are skipped.
        int[] c = HqPlan.coreAt(g);
        if (c != null) {
            HqOffices.coreFloor(g, c[0], c[1]);
            for (int ci : new int[]{2, 10}) {
                int x0 = c[0] + ci;
                int jFace = c[1] + 15;
                g.fill(x0 + 1, 1, jFace, x0 + 2, 3, jFace, HqCodes.VENEER_DARK);
                g.set(x0 - 1, 2, jFace, HqCodes.VENEER_DARK);
                g.fill(x0 + 1, 0, c[1] + 12, x0 + 2, 0, c[1] + 13, HqCodes.VENEER);
            }
            // drop landings that lie south of the core's front
            g.landings.removeIf(l -> l[2] > g.oz + c[1] + 8);
            g.set(c[0] - 1, 3, c[1] - 1, HqCodes.COPPER_BULB);
            g.set(c[0] + 16, 3, c[1] - 1, HqCodes.COPPER_BULB);
        }

        // south wall: bookshelves with record shelves, open in the middle
        for (int x = 2; x < sx - 2; x++) for (int y = 1; y <= 3; y++) if (x < 30 || x > 49)
            g.set(x, y, sz - 2, x % 5 == 2 ? HqCodes.RECORDS : HqCodes.BOOKSHELF);
        g.prop(3, 1, sz - 3, 29, 0);
        g.prop(sx - 4, 1, sz - 3, 29, 0);
        // put is used here rather than set or prop, like the hanging lights below.
        g.put(20, 4, sz - 2, HqCodes.prop(32, 0));
        g.put(60, 4, sz - 2, HqCodes.prop(32, 0));

        // staff: a supervisor, a warden by the stair shaft, a clerk walking the aisles
        g.stand("hq_supervisor", 1, 37, 1, 25, 1, "crossed");
        g.stand("hq_warden", 2, hx1 + 2, 1, hz1 + 2, 0, "behind");
        g.walker("hq_clerk", 1, new int[][]{{34, 1, 50}, {34, 1, 24}, {6, 1, 24},
                {34, 1, 24}, {45, 1, 24}, {74, 1, 24}, {45, 1, 24}, {45, 1, 50}}, "hold");
        // hanging lights on a 16-block grid
        for (int x = 8; x < sx; x += 16) for (int z = 8; z < sz - 4; z += 16)
            g.put(x, top - 2, z, HqCodes.of(HqCodes.LIGHT, 0, 1));
    }

    // ---- the entry bay ----

    private static void bay(HqGrid g) {
        int sx = g.sx, sy = g.sy, sz = g.sz, top = sy - 1;
        g.fill(0, 0, 0, sx - 1, top, sz - 1, HqCodes.GRAY);
        g.fill(1, 1, 1, sx - 2, top - 1, sz - 2, HqCodes.AIR);
        g.fill(1, 0, 1, sx - 2, 0, sz - 2, HqCodes.TZ_BROWN);
        g.fill(13, 0, 1, 16, 0, sz - 2, HqCodes.COPPER_GRATE);   // copper grate strip
        g.fill(1, top, 1, sx - 2, top, sz - 2, HqCodes.DEEP_TILE);
        // brass ribs every 6, a ceiling light on every other one
        for (int z = 3; z < sz - 2; z += 6) {
            g.fill(1, 1, z, 1, top - 1, z, HqCodes.BRASS);
            g.fill(sx - 2, 1, z, sx - 2, top - 1, z, HqCodes.BRASS);
            g.fill(1, top - 1, z, sx - 2, top - 1, z, HqCodes.BRASS);
            if (z % 12 == 9) g.fill(2, top, z, sx - 3, top, z, HqCodes.CEIL_LIGHT);
        }
        for (int z = 0; z < sz; z += 12) {
            g.fill(0, 0, z, 0, top, z, HqCodes.COPPER);          // copper posts
            g.fill(sx - 1, 0, z, sx - 1, top, z, HqCodes.COPPER);
        }
        // the portal on the north wall: nested rings centred on the Loom door (x 0, y 47)
        double COX = 0.5 - g.ox, COY = 47.5 - g.oy;
        for (int yy = 0; yy <= top; yy++) for (int xx = 0; xx < sx; xx++) {
            double dx = xx + 0.5 - COX, dy = yy + 0.5 - COY, d = Math.hypot(dx, dy);
            // The ring bands are 6.5, 8.5 and 9.5 blocks from the centre. The inner 6.5 matches
            // the radius isDoorBlock tests, so the plate covers exactly the cells that count as
            // door.
            if (d <= 6.5) {
                g.set(xx, yy, 0, plate(dx, dy, d));
            } else if (d <= 8.5) {
                boolean spoke = Math.abs(dx) < 0.6 || Math.abs(dy) < 0.6;
                // Spokes only get bulbs in the outer half of the brass band, between 7.5 and 8.5,
                // where they fall on the four axis lines.
                g.set(xx, yy, 0, spoke && d > 7.5 ? HqCodes.COPPER_BULB : HqCodes.BRASS);
            } else if (d <= 9.5) {
                g.set(xx, yy, 0, HqCodes.COPPER);
            }
        }
        g.fill(9, 0, 1, 21, 0, 1, HqCodes.BRASS);
        for (int x = 9; x <= 21; x++)
            g.set(x, 1, 2, x % 2 == 0 ? HqCodes.CARPET_ORANGE : HqCodes.CARPET_BROWN);
        // the stairs climbing from the bay up to the observatory's shaft
        int sx0 = STAIR_X0 - g.ox, sx1 = STAIR_X1 - g.ox;
        for (int i = 1; i <= 15; i++) {
            // Step i sits one row further south and one block lower than step i-1: i = 1 gives z =
            // STAIR_TOP_Z - 1 at y 15, and i = 15 gives z = STAIR_FOOT_Z at y 1.
            int z = STAIR_TOP_Z - i - g.oz;
            int y = 16 - i;
            // The column under each tread is filled solid so the flight reads as a stepped mass;
            // at i = 15 the tread is on y 1 and there is nothing beneath it to fill.
            if (y > 1) g.fill(sx0, 1, z, sx1, y - 1, z, HqCodes.VENEER_DARK);
            g.fill(sx0, y, z, sx1, y, z, HqCodes.of(HqCodes.CREAM_STAIRS, 2));
            // Clears the headroom above each tread, since the bay shell was first filled gray and
            // only its inner box was carved out.
            if (y + 1 <= top) g.fill(sx0, y + 1, z, sx1, top, z, HqCodes.AIR);
            g.set(sx0 - 1, y + 1, z, i % 3 == 0 ? HqCodes.BRASS : HqCodes.BARS);
            g.set(sx1 + 1, y + 1, z, i % 3 == 0 ? HqCodes.BRASS : HqCodes.BARS);
            g.fill(sx0 - 1, 1, z, sx0 - 1, y, z, HqCodes.VENEER_DARK);
            g.fill(sx1 + 1, 1, z, sx1 + 1, y, z, HqCodes.VENEER_DARK);
        }
        int zTop = STAIR_TOP_Z - g.oz;
        // Walls off the row at the stair top and everything south of it, so the flight ends
        // against solid veneer and only the observatory shaft opens above it.
        g.fill(sx0 - 1, 1, zTop, sx1 + 1, top, zTop, HqCodes.VENEER_DARK);
        g.fill(sx0 - 1, 1, zTop + 1, sx1 + 1, top, sz - 2, HqCodes.VENEER_DARK);
        // stores along both side walls
        for (int side = 0; side < 2; side++) {
            int x = side == 0 ? 3 : sx - 6;
            for (int z = 24; z <= 42; z += 4) {
                g.set(x + 1, 1, z, HqCodes.BARREL);
                g.set(x + 1, 2, z, z % 8 == 0 ? HqCodes.COPPER_GRATE : HqCodes.BARREL);
                g.prop(x + (side == 0 ? 2 : 0), 1, z + 1, 21, side == 0 ? 1 : 3);
                g.prop(x + (side == 0 ? 2 : 0), 1, z + 2, 28, 0);
            }
            g.prop(x + 1, 1, 20, 22, 0);
            g.fill(x + 1, 2, 20, x + 1, top - 2, 20, HqCodes.COPPER);
            g.fill(side == 0 ? 1 : sx - 2, top - 2, 6, side == 0 ? 1 : sx - 2, top - 2, sz - 3, HqCodes.COPPER);
            g.prop(side == 0 ? 2 : sx - 3, 1, 8, 0, side == 0 ? 1 : 3);
            g.prop(side == 0 ? 2 : sx - 3, 2, 8, 2, side == 0 ? 1 : 3);
            g.prop(side == 0 ? 2 : sx - 3, 1, 9, 25, side == 0 ? 1 : 3);
            g.prop(side == 0 ? 2 : sx - 3, 1, 12, 5, side == 0 ? 1 : 3);
            g.set(side == 0 ? 2 : sx - 3, 1, 14, HqCodes.BARREL);
        }
        g.stand("hq_warden", 3, 7, 1, 4, 1, "behind");
        g.stand("hq_analyst", 2, 4, 1, 8, 3, "");
        g.fillLights(top - 3, 10);
    }

    private static int plate(double dx, double dy, double d) {
        if (d < 1.6) return HqCodes.BRASS;                       // eye core
        double a = Math.atan2(dy, dx);
        // Folds the angle into [0, pi/4) for any sign of atan2, which gives eight spokes 45
        // degrees apart; the double modulo keeps negative angles positive.
        double m8 = Math.PI / 4, da = Math.abs(((a % m8) + m8) % m8);
        // Scaling the angular gap by the radius turns it into an approximate arc length, so spokes
        // keep a roughly constant width outward instead of fanning.
        da = Math.min(da, m8 - da) * d;                          // ~arc dist to nearest spoke
        if (da < 0.55) return HqCodes.COPPER;                    // the spoke lines
        if (d > 5.4) return HqCodes.DEEPSLATE;                   // outer dark ring
        // Alternates tile and slate in bands 2.2 blocks wide: d 1.6 to 2.2 is tile, 2.2 to 4.4 is
        // slate, and 4.4 to 5.4 is tile again.
        return ((int) (d / 2.2)) % 2 == 0 ? HqCodes.DEEP_TILE : HqCodes.DEEPSLATE;
    }

    // ---- the door ----

    /** Whether a block lies in the round Loom door (radius 6.5 around x 0, y 47). */
    public static boolean isDoorBlock(int x, int y, int z) {
        if (z != BureauLayout.DOOR_Z) return false;
        // The door is tested on whole block coordinates with no half-block offset, while the bay
        // portal drawing uses cell centres.
        double dx = x - 0, dy = y - 47;
        return Math.sqrt(dx * dx + dy * dy) <= 6.5;
    }

    public static double doorRadius(int x, int y) {
        double dx = x - 0, dy = y - 47;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** The observatory zone that is the bay, or null. */
    public static BureauLayout.Zone bayZone() {
        // Returns the first matching zone; when several share the airlock bay's floor, the later
        // ones are ignored.
        for (BureauLayout.Zone z : BureauLayout.zones(BureauLayout.Kind.LOOM_OBSERVATORY))
            if (isBay(z)) return z;
        return null;
    }
}
