package com.melmelix.bureau.interior;

import com.melmelix.bureau.BureauLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headquarters, as a PLAN. Each zone's floor plan is drawn from the zone
 * boxes in {@code BureauLayout} and cached per zone.
 */
public final class HqPlan {

    /**
     * Public plan version number.
     */
    public static final int VERSION = 1;

    private HqPlan() {}

    // ---------------------------------------------------------------- access

    private static final Map<BureauLayout.Zone, HqGrid> GRIDS = new ConcurrentHashMap<>();

    /** The floor plan for a zone. Computed once and cached. */
    public static HqGrid grid(BureauLayout.Zone zone) {
        // Double-checked: the lock is taken only on a miss, and the second look stops two threads
        // drawing the same zone. Each zone is drawn once.
        HqGrid g = GRIDS.get(zone);
        if (g == null) {
            synchronized (HqPlan.class) {
                g = GRIDS.get(zone);
                if (g == null) {
                    g = draw(zone);
                    GRIDS.put(zone, g);
                }
            }
        }
        return g;
    }

    /** The code that belongs at this world position in the zone's plan. */
    public static int at(BureauLayout.Zone zone, int x, int y, int z) {
        return grid(zone).world(x, y, z);
    }

    public static BureauLayout.Zone zoneAt(int x, int y, int z) {
        return BureauLayout.zoneAt(x, y, z);
    }

    public static List<BureauLayout.Zone> zones() { return BureauLayout.zones(); }

    // ----------------------------------------------------------------- zones

    private static HqGrid draw(BureauLayout.Zone zone) {
        HqGrid g = new HqGrid(zone);
        switch (zone.kind()) {
            case LOBBY -> HqLobby.lobby(g);
            case CANTEEN -> HqLobby.canteen(g);
            // Office plans take the zone level less 2; upper offices take level plus 1.
            case OFFICE -> HqOffices.office(g, zone.level() - 2, true);
            case UPPER_OFFICE -> {
                HqOffices.office(g, zone.level() + 1, true);
            }
            case WING_OFFICE -> HqOffices.wing(g);
            case DIRECTORS -> HqOffices.directors(g);
            case LIBRARY -> HqLibrary.library(g);
            case RECORDS -> HqLibrary.records(g);
            case HOLDING -> HqHolding.holding(g, holdingIndex(zone));
            case HEARING -> HqHolding.hearing(g);
            case RND -> HqLab.lab(g, zone.level() == -1);
            case LOOM_OBSERVATORY -> HqObservatory.draw(g);
            default -> { }
        }
        // Cap the population per zone kind; seated analysts and clerks are
        // thinned first, everyone else is kept.
        int cap = switch (zone.kind()) { case LOBBY -> 60; case CANTEEN -> 44; case WING_OFFICE -> 22; case DIRECTORS, LIBRARY -> 36; default -> 32; };
        thin(g, cap);
        return g;
    }

    /** Keep everyone but seated analysts and clerks; spread those evenly over the remaining room up to {@code cap}. */
    private static void thin(HqGrid g, int cap) {
        // Under the cap nothing changes.
        if (g.posts.size() <= cap) return;
        List<HqGrid.Post> keep = new ArrayList<>();
        List<HqGrid.Post> extra = new ArrayList<>();
        for (HqGrid.Post p : g.posts) {
            boolean common = p.seated()
                    && (p.role().startsWith("hq_analyst") || p.role().equals("hq_clerk"));
            (common ? extra : keep).add(p);
        }
        // Kept posts alone may exceed the cap; then no extras are added.
        int room = Math.max(0, cap - keep.size());
        if (room > 0 && !extra.isEmpty()) {
            // Spaced picks, e.g. 10 extras into 4 places gives step 2.5 and indices 0, 2, 5, 7.
            double step = (double) extra.size() / room;
            for (int i = 0; i < room && (int) (i * step) < extra.size(); i++)
                keep.add(extra.get((int) (i * step)));
        }
        // Rebuilding the list shifts post indices, which the crew's scene tags depend on.
        g.posts.clear();
        g.posts.addAll(keep);
    }

    private static int holdingIndex(BureauLayout.Zone zone) {
        int i = 0;
        // The holding zone's index is how many holding zones sit lower, so the lowest is 0.
        for (BureauLayout.Zone z : BureauLayout.zones(BureauLayout.Kind.HOLDING))
            if (z.box().y0() < zone.box().y0()) i++;
        return i;
    }

    // ----------------------------------------------------- the central lift

    /** Grid cell of the 16x16 core's corner, or null when the core does not
     *  lie inside this grid. */
    static int[] coreAt(HqGrid g) {
        BureauLayout.Box c = BureauLayout.CORE;
        int i0 = c.x0() - g.ox, j0 = c.z0() - g.oz;
        // The full 16x16 footprint must fit in the grid laterally, and some of the core's height
        // must overlap the grid.
        if (i0 < 0 || j0 < 0 || i0 + 15 >= g.sx || j0 + 15 >= g.sz) return null;
        if (g.oy + g.sy - 1 < c.y0() || g.oy > c.y1()) return null;
        return new int[]{i0, j0};
    }

    /** Is this grid cell within {@code m} cells of the core rectangle? */
    static boolean nearCore(HqGrid g, int x, int z, int m) {
        // Coordinates are grid cells; false when the grid has no core.
        int[] c = coreAt(g); return c != null && x >= c[0] - m && x <= c[0] + 15 + m && z >= c[1] - m && z <= c[1] + 15 + m;
    }

    /** The 16x16 lift core, with cars at each given landing height. */
    static void core(HqGrid g, int... landings) {
        int[] c = coreAt(g); if (c == null) return;
        coreAt(g, c[0], c[1], 16, landings);
    }

    static void coreAt(HqGrid g, int i0, int j0, int n, int... landings) {
        // e is the far wall offset, so the walls run from i0 to i0+n-1.
        int e = n - 1;
        // Shaft walls with brass corner posts.
        g.fill(i0, 0, j0, i0 + e, g.sy - 1, j0 + e, HqCodes.VENEER_DARK);
        for (int[] k : new int[][]{{0, 0}, {e, 0}, {0, e}, {e, e}})
            g.fill(i0 + k[0], 0, j0 + k[1], i0 + k[0], g.sy - 1, j0 + k[1], HqCodes.BRASS);

        // A landing needs f+5 inside the grid; negative or too high landings are skipped.
        for (int f : landings) {
            // Skip landings that do not fit inside the grid's height.
            if (f < 0 || f + 5 > g.sy - 1) continue;
            // Two cars opening one way and two opening the other.
            for (int ci : new int[]{2, 10}) {
                // Cars at offsets 2 and 10 open toward -Z at the near wall and toward +Z at the
                // far wall.
                car(g, i0 + ci, j0 + 1, f, 0);
                car(g, i0 + ci, j0 + n - 5, f, 2);
            }
            // Glass in both side walls, with alternating props just inside.
            for (int y = f + 1; y <= f + 4; y++) {
                for (int j = 6; j <= 9; j++) {
                    g.set(i0, y, j0 + j, HqCodes.PANE);
                    g.set(i0 + e, y, j0 + j, HqCodes.PANE);
                    // Props alternate cell by cell, and the two sides are offset by one so they
                    // never face each other.
                    g.set(i0 + 1, y, j0 + j, j % 2 == 0 ? HqCodes.prop(10, 0) : HqCodes.AIR);
                    g.set(i0 + n - 2, y, j0 + j, j % 2 == 1 ? HqCodes.prop(10, 0) : HqCodes.AIR);
                }
            }
            g.fill(i0, f + 5, j0 + 6, i0, f + 5, j0 + 9, HqCodes.BRASS);
            g.fill(i0 + n - 1, f + 5, j0 + 6, i0 + n - 1, f + 5, j0 + 9, HqCodes.BRASS);
            g.fill(i0 + 1, f, j0 + 6, i0 + 1, f, j0 + 9, HqCodes.BRASS);
            g.fill(i0 + n - 2, f, j0 + 6, i0 + n - 2, f, j0 + 9, HqCodes.BRASS);
            // Props on the outside of the shaft.
            g.put(i0 - 1, f + 3, j0 + 3, HqCodes.prop(32, 3));
            g.put(i0 + n, f + 3, j0 + 12, HqCodes.prop(32, 1));
        }

    }

    /** A 4x4 lift cabin at one landing: cleared inside, veneer floor, lit
     *  ceiling, a brass door wall with an opening, and lift panels. face 0
     *  opens toward -Z, otherwise toward +Z. The landing is recorded in world
     *  coordinates. */
    static void car(HqGrid g, int x0, int z0, int f, int face) {
        // Cabin floor at f and ceiling at f+5, leaving four air rows.
        int depth = 5;
        int top = f + depth;
        int jFace = face == 0 ? z0 - 1 : z0 + 4;
        int jBack = face == 0 ? z0 + 4 : z0 - 1;
        int out = face == 0 ? -1 : 1;           // the side the doors open to

        // The cabin.
        g.fill(x0, f + 1, z0, x0 + 3, top - 1, z0 + 3, HqCodes.AIR);
        g.fill(x0, f, z0, x0 + 3, f, z0 + 3, HqCodes.VENEER);
        g.fill(x0, top, z0, x0 + 3, top, z0 + 3, HqCodes.CEIL_LIGHT);

        // Door wall with a 2-wide opening.
        g.fill(x0, f + 1, jFace, x0 + 3, f + 4, jFace, HqCodes.BRASS);
        g.fill(x0 + 1, f + 1, jFace, x0 + 2, f + 3, jFace, HqCodes.AIR);

        // Threshold under and in front of the doors.
        g.fill(x0 + 1, f, jFace, x0 + 2, f, jFace, HqCodes.BRASS);
        g.fill(x0 + 1, f, jFace + out, x0 + 2, f, jFace + out, HqCodes.BRASS);

        // Lift panels beside the door and on the back wall.
        g.set(x0 - 1, f + 2, jFace, HqCodes.of(HqCodes.LIFT_PANEL, face));
        g.set(x0 + 1, f + 2, jBack, HqCodes.of(HqCodes.LIFT_PANEL, face));
        // Recorded cell is one in from the cabin corner, in world coordinates, with the facing.
        g.landings.add(new int[]{g.ox + x0 + 1, g.oy + f, g.oz + z0 + 1, face});
    }

    /** A small 6x6 shaft with a single car at the grid's floor. */
    static void smallCore(HqGrid g, int i0, int j0) {
        g.fill(i0, 0, j0, i0 + 5, g.sy - 1, j0 + 5, HqCodes.VENEER_DARK);
        for (int[] k : new int[][]{{0, 0}, {5, 0}, {0, 5}, {5, 5}})
            g.fill(i0 + k[0], 0, j0 + k[1], i0 + k[0], g.sy - 1, j0 + k[1], HqCodes.BRASS);
        // One car at floor 0, opening toward +Z.
        car(g, i0 + 1, j0 + 1, 0, 2);
        g.put(i0 + 2, 3, j0 - 1, HqCodes.prop(32, 0));
    }

}
