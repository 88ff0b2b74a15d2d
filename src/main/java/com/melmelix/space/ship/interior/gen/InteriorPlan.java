/*
 * Generates fixed three-dimensional block layouts, one per size class, each with a walled hull,
 * decks, doors, a helm, a hatch rectangle, station positions and cargo cells. Every cell is one
 * int that packs a material ordinal, a facing and a flag, stored in a flat Grid. A PlanBuilder
 * writes cells in call order, so later writes overwrite earlier ones. It also records stations,
 * cargo and, after mark(), the key of every cell it writes. plan() maps a tier to a class with
 * cls(), then builds that class once and caches the Plan. register() adds suppliers for extra
 * tiers, and finish() derives stations and cargo by scanning a grid that is already filled.
 */
package com.melmelix.space.ship.interior.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class InteriorPlan {

    private InteriorPlan() {}

    public static final int VERSION = 2;

    // Packed cell: bits 0-7 material ordinal, bits 8-9 facing, bits 10-11 flag.
    public static int cell(IMat mat, int facing, int flag) {
        // Facing and flag are masked to two bits each, so a facing of 5 is stored as 1. Example:
        // ordinal 3, facing 2, flag 1 gives 3 | 512 | 1024 = 1539.
        return mat.ordinal() | ((facing & 3) << 8) | ((flag & 3) << 10);
    }

    /**
     * Reads the low 8 bits as an ordinal; an index past the last enum constant yields NONE instead
     * of throwing.
     */
    public static IMat mat(int packed) {
        IMat[] all = IMat.values();
        int idx = packed & 0xFF;
        return idx < all.length ? all[idx] : IMat.NONE;
    }

    /**
     * Inverse of the shifts in cell(); for 1539 this returns 2, and flag() returns 1.
     */
    public static int facing(int packed) {
        return (packed >> 8) & 3;
    }

    public static int flag(int packed) {
        return (packed >> 10) & 3;
    }

    /**
     * Holds a dense box of packed cells addressed by world coordinates. Bounds are inclusive on
     * both ends, and every cell starts at 0.
     */
    public static final class Grid {
        public final int minX, minY, minZ, maxX, maxY, maxZ;
        /**
         * Edge lengths of the box, used to turn coordinates into a flat index.
         */
        private final int sx, sy, sz;
        private final int[] v;

        /**
         * Expects each max to be at least its min. Example: skylark's box from (-3,-1,-6) to
         * (3,5,5) gives sizes 7, 7 and 12, for 588 ints.
         */
        public Grid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.sx = maxX - minX + 1;
            this.sy = maxY - minY + 1;
            this.sz = maxZ - minZ + 1;
            this.v = new int[sx * sy * sz];
        }

        public boolean in(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        public int get(int x, int y, int z) {
            // Lays the array out y-major, then z, then x, and returns 0 outside the box. Example
            // in skylark's box: (0,1,-4) maps to ((1+1)*12 + (-4+6))*7 + (0+3) = 185.
            return in(x, y, z) ? v[((y - minY) * sz + (z - minZ)) * sx + (x - minX)] : 0;
        }

        public IMat mat(int x, int y, int z) {
            return InteriorPlan.mat(get(x, y, z));
        }

        public void set(int x, int y, int z, int value) {
            // Writes outside the box are dropped without error, the same bounds rule that get()
            // applies.
            if (in(x, y, z)) v[((y - minY) * sz + (z - minZ)) * sx + (x - minX)] = value;
        }

        /**
         * Visits in y, then z, then x order. It skips any cell whose low byte is 0, which includes
         * every cell never written.
         */
        public void forEach(Visitor visitor) {
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    for (int x = minX; x <= maxX; x++) {
                        int c = get(x, y, z);
                        if ((c & 0xFF) != 0) visitor.visit(x, y, z, c);
                    }
        }

        public interface Visitor {
            void visit(int x, int y, int z, int value);
        }
    }

    /**
     * Result of one build: the tier, the grid, the helm cell and stand point, an arrival point,
     * the hatch plane at hatchZ spanning hatchX0..hatchX1 and hatchY0..hatchY1, the stations, the
     * keys of cells written after mark(), and cargo cell coordinates.
     */
    public record Plan(
            int tier,
            Grid grid,
            int[] helm,
            double[] helmStand,
            double[] arrival,
            int hatchZ, int hatchX0, int hatchX1, int hatchY0, int hatchY1,
            List<Station> stations,
            Set<Long> added,
            List<int[]> cargo
    ) {

        /**
         * Linear scan that returns the first matching turret, or null when none has that index.
         */
        public Station turret(int index) {
            for (Station s : stations) {
                if (s.kind == STATION_TURRET && s.index == index) return s;
            }
            return null;
        }

        /**
         * The index matched here is the bay material's bay() value, as stored by PlanBuilder.bay()
         * and finish().
         */
        public Station bay(int bay) {
            for (Station s : stations) {
                if (s.kind == STATION_BAY && s.index == bay) return s;
            }
            return null;
        }

        /**
         * Uses the same packing as PlanBuilder.put(). The set is empty for plans that never call
         * mark(), and for every plan made by finish().
         */
        public boolean isAdded(int x, int y, int z) {
            return added.contains(key(x, y, z));
        }

        public double exitZ() {
            // A point 0.6 past the hatch plane; with hatchZ 5 this gives 5.6.
            return hatchZ + 0.6;
        }

        public boolean inside(double x, double y, double z) {
            // Uses open bounds with uneven margins. For skylark's box this accepts x in (-5, 6), y
            // in (-4, 8) and z in (-8, 8).
            return x > grid.minX - 2 && x < grid.maxX + 3
                    && y > grid.minY - 3 && y < grid.maxY + 3
                    && z > grid.minZ - 2 && z < grid.maxZ + 3;
        }
    }

    /**
     * The stand point is one cell out from the station cell along its facing, one level lower for
     * bays. The yaw faces back toward the cell.
     */
    public record Station(int kind, int index, int[] cell, double[] stand, float yaw) {}

    /**
     * Values for Station.kind; finish() and PlanBuilder set them, and Plan.turret() and Plan.bay()
     * filter on them.
     */
    public static final int STATION_TURRET = 0;
    public static final int STATION_BAY = 1;

    /**
     * These match the two facing bits. Every builder turns them into steps this way: N is -z, E is
     * +x, S is +z and W is -x.
     */
    public static final int N = 0, E = 1, S = 2, W = 3;

    // Packs offset coordinates into 20-bit lanes of a long.
    public static long key(int x, int y, int z) {
        // Adds 512 to each coordinate so the lanes stay non-negative for coordinates down to -512.
        // Example: (0,0,0) packs to 512<<40 | 512<<20 | 512.
        return (((long) (x + 512)) << 40) | (((long) (y + 512)) << 20) | (z + 512);
    }

    /**
     * Keyed by the class that cls() returns, not by the raw tier. Every access goes through the
     * synchronized static methods, so they share the class lock.
     */
    private static final Map<Integer, Plan> CACHE = new HashMap<>();
    private static final Map<Integer, Supplier<Plan>> EXTRA = new HashMap<>();

    /**
     * Evicts any cached plan so the next plan() call rebuilds from the new supplier. cls() sends
     * tiers of 5 and below to the built-in builders, so only suppliers for higher tiers are ever
     * called.
     */
    public static synchronized void register(int tier, Supplier<Plan> plan) {
        EXTRA.put(tier, plan);
        CACHE.remove(tier);
    }

    public static synchronized int cls(int tier) {
        // Maps tiers to classes, for example 0 or 1 to 2, 3 to 3, 5 to 5, and 7 to 7 if registered
        // or to 5 if not.
        return tier <= 2 ? 2 : tier <= 4 ? tier : tier == 5 ? 5 : (EXTRA.containsKey(tier) ? tier : 5);
    }

    /**
     * Builds each class at most once while it stays cached, so repeated calls return the same Plan
     * instance, built while holding the lock. A supplier that returns null leaves nothing cached,
     * so it is called again next time.
     */
    public static synchronized Plan plan(int tier) {
        int t = cls(tier);
        return CACHE.computeIfAbsent(t, k -> k == 2 ? skylark()
                : k == 3 ? kestrel()
                : k == 4 ? vanguard()
                : k == 5 ? zenith()
                : EXTRA.get(k).get());
    }

    /**
     * Derives stations and cargo from a grid filled by other code, so its Plan always has an empty
     * added set. List order follows the y, z, x scan order of forEach.
     */
    public static Plan finish(int tier, Grid grid, int[] helm, double[] helmStand, double[] arrival,
                              int hatchZ, int hatchX0, int hatchX1, int hatchY0, int hatchY1) {

        List<Station> stations = new ArrayList<>();
        List<int[]> cargo = new ArrayList<>();

        grid.forEach((x, y, z, v) -> {
            IMat m = mat(v);
            int facing = facing(v);

            // Turns the two facing bits into a unit step. Example: facing 1 (E) gives dx 1 and dz
            // 0, so the stand point is one cell toward +x.
            int dx = facing == 1 ? 1 : facing == 3 ? -1 : 0;
            int dz = facing == 2 ? 1 : facing == 0 ? -1 : 0;

            if (m == IMat.TURRET_STATION) {
                // PlanBuilder.turret() stores the turret index as the cell flag, so the low bit
                // gives back index 0 or 1.
                stations.add(new Station(STATION_TURRET, flag(v) & 1, new int[]{x, y, z},
                        new double[]{x + .5 + dx, y, z + .5 + dz},
                        PlanBuilder.yawToward(-dx, -dz)));
            } else if (m.isBay()) {
                // Bay stand points sit one level below the bay cell, the same as in
                // PlanBuilder.bay().
                stations.add(new Station(STATION_BAY, m.bay(), new int[]{x, y, z},
                        new double[]{x + .5 + dx, y - 1, z + .5 + dz},
                        PlanBuilder.yawToward(-dx, -dz)));
            } else if (m == IMat.CHEST || m == IMat.BARREL) {
                cargo.add(new int[]{x, y, z});
            }
        });

        // List.copyOf returns unmodifiable lists, so later changes to the local lists cannot reach
        // the Plan.
        return new Plan(tier, grid, helm, helmStand, arrival, hatchZ, hatchX0, hatchX1, hatchY0, hatchY1,
                List.copyOf(stations), Set.of(), List.copyOf(cargo));
    }

    /**
     * Mutable helper that writes into one Grid and collects stations, cargo cells and marked keys.
     * Its methods write in call order, so a later call overwrites cells that an earlier call set.
     */
    private static final class PlanBuilder {

        final Grid grid;
        final List<Station> stations = new ArrayList<>();
        final Set<Long> added = new HashSet<>();
        final List<int[]> cargo = new ArrayList<>();

        /**
         * Once mark() sets this, nothing clears it, so every later write through put() is
         * recorded.
         */
        private boolean marking;

        PlanBuilder(Grid grid) {
            this.grid = grid;
        }

        void mark() {
            marking = true;
        }

        /**
         * Records a key only for cells inside the grid, so added never holds a coordinate that
         * set() dropped.
         */
        private void put(int x, int y, int z, int v) {
            grid.set(x, y, z, v);
            if (marking && grid.in(x, y, z)) added.add(InteriorPlan.key(x, y, z));
        }

        /**
         * Records only the CHEST and BARREL cells present when it runs, in y, z, x order. Cargo
         * placed after the call, or outside the box, is not listed.
         */
        void cargoBox(int x0, int y0, int z0, int x1, int y1, int z1) {
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    for (int x = x0; x <= x1; x++) {
                        IMat m = at(x, y, z);
                        if (m == IMat.CHEST || m == IMat.BARREL) cargo.add(new int[]{x, y, z});
                    }
        }

        /**
         * Writes with facing 0 and flag 0; every other write helper ends up in put().
         */
        void set(int x, int y, int z, IMat m) {
            put(x, y, z, InteriorPlan.cell(m, 0, 0));
        }

        void set(int x, int y, int z, IMat m, int facing) {
            put(x, y, z, InteriorPlan.cell(m, facing, 0));
        }

        void set(int x, int y, int z, IMat m, int facing, int flag) {
            put(x, y, z, InteriorPlan.cell(m, facing, flag));
        }

        /**
         * Writes the bay cell and adds a station. Example: a bay at (-3,3,3) facing E stands at
         * (-1.5, 2, 3.5) with yaw yawToward(-1,0) = 90.
         */
        void bay(int x, int y, int z, int facing, IMat m) {
            set(x, y, z, m, facing);
            int dx = facing == 1 ? 1 : facing == 3 ? -1 : 0;
            int dz = facing == 2 ? 1 : facing == 0 ? -1 : 0;
            stations.add(new Station(STATION_BAY, m.bay(), new int[]{x, y, z},
                    new double[]{x + .5 + dx, y - 1, z + .5 + dz}, yawToward(-dx, -dz)));
        }

        /**
         * Writes the index as the cell flag, which keeps it recoverable by finish(). The stand
         * point stays on the turret's own level.
         */
        void turret(int index, int x, int y, int z, int facing) {
            set(x, y, z, IMat.TURRET_STATION, facing, index);
            int dx = facing == 1 ? 1 : facing == 3 ? -1 : 0;
            int dz = facing == 2 ? 1 : facing == 0 ? -1 : 0;
            stations.add(new Station(STATION_TURRET, index, new int[]{x, y, z},
                    new double[]{x + .5 + dx, y, z + .5 + dz}, yawToward(-dx, -dz)));
        }

        /**
         * Builds a walled box around the interior x0..x1, z0..z1, two levels tall from y, capped
         * at y+2, or at y-1 when below is true. Ring corners become RIB, the rest of the ring
         * VIEWPORT, and the interior AIR. On the cap, ring cells become RIB and interior cells
         * VIEWPORT. Example: kestrel's (-3,-1,-1,1,5,false) walls x -4..0 and z -2..2 at y 5 and
         * 6, with its cap at y 7.
         */
        void blister(int x0, int z0, int x1, int z1, int y, boolean below) {
            for (int x = x0 - 1; x <= x1 + 1; x++)
                for (int z = z0 - 1; z <= z1 + 1; z++) {
                    boolean ring = x < x0 || x > x1 || z < z0 || z > z1;
                    boolean post = (x < x0 || x > x1) && (z < z0 || z > z1);
                    for (int yy = y; yy <= y + 1; yy++) set(x, yy, z, !ring ? IMat.AIR : post ? IMat.RIB : IMat.VIEWPORT);
                    set(x, below ? y - 1 : y + 2, z, ring ? IMat.RIB : IMat.VIEWPORT);
                }
        }

        /**
         * Sorts each pair of corners with min and max, so corner order does not matter.
         */
        void fill(int x0, int y0, int z0, int x1, int y1, int z1, IMat m) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, m);
        }

        /**
         * Outside the grid, get() returns 0, so this yields the ordinal-0 material.
         */
        IMat at(int x, int y, int z) {
            return grid.mat(x, y, z);
        }

        /**
         * For each z slice of half-width hw[z - z0], this lays DECK at fy and CEILING at cy. It
         * fills the levels between with AIR, or with wall on edge cells: the outermost x, the
         * first and last slices, and any x wider than a neighbouring slice. Example: if a slice of
         * half-width 4 followed one of half-width 2, that slice's cells at |x| 3 and 4 would both
         * be wall.
         */
        void hull(int z0, int z1, int[] hw, int fy, int cy, int stripeAt, int ribEvery) {
            for (int z = z0; z <= z1; z++) {
                int w = hw[z - z0];
                // The end slices use -1 for their missing neighbour, but z == z0 or z == z1
                // already makes them full edges.
                int wPrev = z > z0 ? hw[z - z0 - 1] : -1;
                int wNext = z < z1 ? hw[z - z0 + 1] : -1;
                for (int x = -w; x <= w; x++) {
                    set(x, fy, z, IMat.DECK);
                    set(x, cy, z, IMat.CEILING);
                    boolean edge = Math.abs(x) == w
                            || z == z0 || z == z1
                            || Math.abs(x) > wPrev
                            || Math.abs(x) > wNext;
                    for (int y = fy + 1; y < cy; y++) {
                        set(x, y, z, edge ? wall(y - fy, z, ribEvery, stripeAt, x) : IMat.AIR);
                    }
                }
            }
        }

        /**
         * The level above the deck (rel) runs from 1 to cy-fy-1, so a stripeAt outside that range
         * adds no stripe. Stripe takes priority over ribs. With ribEvery 5, floorMod makes z -15 a
         * rib and z -14 not.
         */
        static IMat wall(int rel, int z, int ribEvery, int stripeAt, int x) {
            if (rel == stripeAt) return IMat.STRIPE;
            if (ribEvery > 0 && Math.floorMod(z, ribEvery) == 0) return IMat.RIB;
            return (rel == 1) ? IMat.PANEL_B : IMat.PANEL;
        }

        /**
         * Straight partitions from fy+1 to cy-1, with PANEL_B on the lowest level; wallZ below
         * does the same along z.
         */
        void wallX(int x0, int x1, int z, int fy, int cy) {
            for (int x = x0; x <= x1; x++)
                for (int y = fy + 1; y < cy; y++) set(x, y, z, y == fy + 1 ? IMat.PANEL_B : IMat.PANEL);
        }

        void wallZ(int x, int z0, int z1, int fy, int cy) {
            for (int z = z0; z <= z1; z++)
                for (int y = fy + 1; y < cy; y++) set(x, y, z, y == fy + 1 ? IMat.PANEL_B : IMat.PANEL);
        }

        /**
         * Clears a 2*halfW+1 wide, h tall opening above fy, then frames it with posts and a lintel
         * at fy+h+1. Example: kestrel's doorX(0,-4,0,1,2) clears x -1..1 at y 1..2, puts posts at
         * x -2 and 2 for y 1..3, and a lintel at y 3.
         */
        void doorX(int xc, int z, int fy, int halfW, int h) {
            for (int x = xc - halfW; x <= xc + halfW; x++)
                for (int y = fy + 1; y <= fy + h; y++) set(x, y, z, IMat.AIR);
            for (int y = fy + 1; y <= fy + h + 1; y++) {
                frame(xc - halfW - 1, y, z);
                frame(xc + halfW + 1, y, z);
            }
            for (int x = xc - halfW; x <= xc + halfW; x++) frame(x, fy + h + 1, z);
        }

        void doorZ(int x, int zc, int fy, int halfW, int h) {
            for (int z = zc - halfW; z <= zc + halfW; z++)
                for (int y = fy + 1; y <= fy + h; y++) set(x, y, z, IMat.AIR);
            for (int y = fy + 1; y <= fy + h + 1; y++) {
                frame(x, y, zc - halfW - 1);
                frame(x, y, zc + halfW + 1);
            }
            for (int z = zc - halfW; z <= zc + halfW; z++) frame(x, fy + h + 1, z);
        }

        /**
         * Turns only solid cells into RIB. Framing therefore never fills open air, ceiling or
         * lights, and doors must be cut after the wall they sit in.
         */
        private void frame(int x, int y, int z) {
            IMat m = at(x, y, z);
            if (m != IMat.AIR && m != IMat.NONE && m != IMat.CEILING && m != IMat.LIGHT)
                set(x, y, z, IMat.RIB);
        }

        /**
         * dz > 0 gives 0, dz < 0 gives 180, dx > 0 gives -90, and anything else, including a zero
         * step, gives 90. Callers pass the reversed facing step, so N gives 0, E 90, S 180 and W
         * -90.
         */
        static float yawToward(int dx, int dz) {

            return dz > 0 ? 0f : dz < 0 ? 180f : dx > 0 ? -90f : 90f;
        }

        /**
         * Writes the same viewport column on both side walls, at x -w and w, for each listed z.
         */
        void portholes(int w, int y0, int y1, int... zs) {
            for (int z : zs)
                for (int y = y0; y <= y1; y++) {
                    set(-w, y, z, IMat.VIEWPORT);
                    set(w, y, z, IMat.VIEWPORT);
                }
        }

        /**
         * Writes two cells along z. The flags are 1 then 2 when facing E, 2 then 1 when facing W,
         * and 0 for both otherwise.
         */
        void chestPairZ(int x, int y, int z, int facing, IMat m) {

            boolean leftFirst = facing == 1;
            boolean west = facing == 3;
            set(x, y, z, m, facing, leftFirst ? 1 : west ? 2 : 0);
            set(x, y, z + 1, m, facing, leftFirst ? 2 : west ? 1 : 0);
        }

        /**
         * The second cell, flagged 1, sits one step along the facing from the first.
         */
        void bed(int x, int y, int z, int facing) {
            int dx = facing == 1 ? 1 : facing == 3 ? -1 : 0;
            int dz = facing == 2 ? 1 : facing == 0 ? -1 : 0;
            set(x, y, z, IMat.BED, facing, 0);
            set(x + dx, y, z + dz, IMat.BED, facing, 1);
        }

        /**
         * Reads xz as x,z pairs at one height; an unpaired last value is ignored.
         */
        void lights(int y, int... xz) {
            for (int i = 0; i + 1 < xz.length; i += 2) set(xz[i], y, xz[i + 1], IMat.LIGHT);
        }
    }

    /**
     * Smallest class, built on one level: deck at y 0, ceiling at y 4, stripe at y 3 and no ribs.
     * The hull narrows to half-widths 1 and 2 at the front two slices.
     */
    static Plan skylark() {
        Grid g = new Grid(-3, -1, -6, 3, 5, 5);
        PlanBuilder b = new PlanBuilder(g);

        int z0 = -6, z1 = 5;
        int[] hw = new int[z1 - z0 + 1];
        for (int z = z0; z <= z1; z++) hw[z - z0] = (z == -6 ? 1 : z == -5 ? 2 : 3);
        b.hull(z0, z1, hw, 0, 4, 3, 0);

        // Only wall cells are non-AIR between deck and ceiling, so this turns the front hull's
        // walls at y 2..3 into windows and leaves the interior open.
        for (int z = -6; z <= -4; z++) {
            int w = hw[z - z0];
            for (int x = -w; x <= w; x++)
                for (int y = 2; y <= 3; y++)
                    if (b.at(x, y, z) != IMat.AIR && b.at(x, y, z) != IMat.NONE)
                        b.set(x, y, z, IMat.VIEWPORT);
        }

        b.set(-1, 4, -4, IMat.VIEWPORT);
        b.set(0, 4, -4, IMat.VIEWPORT);
        b.set(1, 4, -4, IMat.VIEWPORT);
        b.set(0, 4, -5, IMat.VIEWPORT);

        // This helm cell is the one passed as the Plan's helm below.
        b.set(0, 1, -4, IMat.HELM, S);
        b.set(0, 1, -3, IMat.SEAT, S);
        b.set(-2, 1, -3, IMat.CONSOLE, S);
        b.set(2, 1, -3, IMat.CONSOLE, S);

        b.fill(-1, 0, -3, 1, 0, -2, IMat.GRATE);
        b.lights(4, 0, -2);

        for (int z = -1; z <= 1; z++) b.set(-2, 1, z, IMat.SOFA, W);
        b.set(-2, 1, -2, IMat.PLANT);

        b.bed(2, 1, 0, N);
        b.set(2, 1, 1, IMat.BARREL, W);
        b.set(2, 2, 1, IMat.LANTERN);

        b.fill(-1, 1, -1, 1, 1, 1, IMat.CARPET);

        b.portholes(3, 2, 2, -1, 0);
        b.lights(4, 0, 0);

        // Splits the cabin at z 2 with a one-wide, two-tall doorway at x 0.
        b.wallX(-2, 2, 2, 0, 4);
        b.doorX(0, 2, 0, 0, 2);
        for (int y = 1; y <= 2; y++) {
            b.chestPairZ(-2, y, 3, E, IMat.CHEST);
            b.chestPairZ(2, y, 3, W, IMat.CHEST);
        }

        b.fill(-1, 0, 3, 1, 0, 4, IMat.HAZARD);
        b.lights(4, 0, 3);

        // Bay stations sit on side walls at y 3, so their stand points are at y 2.
        b.bay(-3, 3, 3, E, IMat.BAY_REACTOR);
        b.bay(-3, 3, 4, E, IMat.BAY_ENGINE);
        b.bay(3, 3, 3, W, IMat.BAY_SHIELD);
        b.bay(3, 3, 4, W, IMat.BAY_HULL);

        b.bay(-2, 3, 2, S, IMat.BAY_WEAPONS);
        b.bay(2, 3, 2, S, IMat.BAY_JUMP);
        b.bay(-2, 3, 5, N, IMat.BAY_CARGO);
        // Covers the eight chests at x ±2, z 3..4. The barrel at (2,1,1) lies outside the box, so
        // it is not listed as cargo.
        b.cargoBox(-2, 1, 3, 2, 2, 4);

        // The rear RIB wall overwrites the cargo bay cell written a few lines above, so the next
        // line restores it. The station in the list was recorded earlier and does not change.
        b.fill(-2, 0, 5, 2, 4, 5, IMat.RIB);
        b.set(-2, 3, 5, IMat.BAY_CARGO, N);
        b.fill(-1, 1, 5, 1, 2, 5, IMat.HATCH);
        b.fill(-1, 3, 5, 1, 3, 5, IMat.PANEL);
        b.set(0, 3, 5, IMat.RED_LIGHT);

        // The hatch rectangle, x -1..1 and y 1..2 at z 5, matches the HATCH fill above. This class
        // never calls mark(), so added is empty.
        return new Plan(2, g, new int[]{0, 1, -4}, new double[]{0.5, 1.0, -2.5},
                new double[]{0.5, 1.0, 4.5}, 5, -1, 1, 1, 2,
                List.copyOf(b.stations), Set.copyOf(b.added), List.copyOf(b.cargo));
    }

    /**
     * Second class, on one level from y 0 to 4, with a top turret blister reached by a ladder.
     */
    static Plan kestrel() {
        Grid g = new Grid(-4, -1, -9, 4, 7, 8);
        PlanBuilder b = new PlanBuilder(g);

        int z0 = -9, z1 = 8;
        int[] hw = new int[z1 - z0 + 1];
        for (int z = z0; z <= z1; z++) hw[z - z0] = (z == -9 ? 2 : z == -8 ? 3 : 4);
        b.hull(z0, z1, hw, 0, 4, 3, 0);

        for (int z = -9; z <= -6; z++) {
            int w = hw[z - z0];
            for (int x = -w; x <= w; x++)
                for (int y = 2; y <= 3; y++)
                    if (b.at(x, y, z) != IMat.AIR && b.at(x, y, z) != IMat.NONE)
                        b.set(x, y, z, IMat.VIEWPORT);
        }
        // Roof windows over the two slices just behind the nose.
        for (int x = -1; x <= 1; x++) {
            b.set(x, 4, -8, IMat.VIEWPORT);
            b.set(x, 4, -7, IMat.VIEWPORT);
        }

        b.set(0, 1, -7, IMat.HELM, S);
        b.set(0, 1, -6, IMat.SEAT, S);
        b.set(-2, 1, -6, IMat.CONSOLE, S);
        b.set(2, 1, -6, IMat.CONSOLE, S);
        b.set(-2, 1, -5, IMat.SEAT, S);
        b.set(2, 1, -5, IMat.SEAT, S);
        b.set(-3, 1, -5, IMat.CONSOLE, E);
        b.set(3, 1, -5, IMat.CONSOLE, W);

        b.fill(-1, 0, -6, 1, 0, -5, IMat.GRATE);
        b.lights(4, 0, -5);

        b.wallX(-3, 3, -4, 0, 4);
        b.doorX(0, -4, 0, 1, 2);

        // Two beds at y 1 and y 3 with bunk frames between them; the ladder at z -1 reaches the
        // upper bed.
        b.bed(-3, 1, -2, N);
        b.set(-3, 2, -3, IMat.BUNK_FRAME, N);
        b.set(-3, 2, -2, IMat.BUNK_FRAME, N);
        b.bed(-3, 3, -2, N);
        b.set(-3, 1, -1, IMat.LADDER, E);
        b.set(-3, 2, -1, IMat.LADDER, E);
        b.set(-3, 3, -1, IMat.LADDER, E);

        b.set(-3, 1, 0, IMat.SMOKER, E);
        b.set(-3, 1, 1, IMat.CRAFTING);

        b.set(-3, 3, 0, IMat.BARREL, E);
        for (int z = -3; z <= -1; z++) b.set(3, 1, z, IMat.SOFA, E);

        b.set(2, 1, -2, IMat.TABLE);

        b.set(3, 1, 0, IMat.SMITHING);
        b.set(3, 1, 1, IMat.ANVIL, N);
        b.set(3, 3, 0, IMat.RED_LIGHT);

        b.fill(-1, 0, -3, 1, 0, 1, IMat.GRATE);

        b.portholes(4, 2, 2, -2, -1);
        b.lights(4, 1, -2, 1, 0);

        b.wallX(-3, 3, 2, 0, 4);
        b.doorX(1, 2, 0, 0, 2);

        // Core column at x -3..-1, z 4..6, capped at y 1 and y 3, with CORE only at its centre on
        // y 2.
        core(b, -2, 5, 1, 1, 3);
        b.set(-3, 1, 7, IMat.COPPER);
        b.set(-2, 1, 7, IMat.TANK);
        b.set(-2, 2, 7, IMat.TANK);
        b.fill(-3, 3, 3, -1, 3, 3, IMat.CHAIN_X);
        for (int y = 1; y <= 2; y++) {
            b.chestPairZ(3, y, 3, W, IMat.CHEST);
            b.chestPairZ(3, y, 5, W, IMat.CHEST);
            b.set(3, y, 7, IMat.BARREL, W);
        }

        b.fill(0, 0, 3, 2, 0, 7, IMat.GRATE);
        b.fill(0, 0, 7, 2, 0, 7, IMat.HAZARD);
        b.lights(4, 1, 4, 1, 6);

        b.bay(-3, 2, 2, S, IMat.BAY_REACTOR);
        b.bay(-2, 2, 2, S, IMat.BAY_ENGINE);
        b.bay(-1, 2, 2, S, IMat.BAY_JUMP);
        b.bay(3, 3, 2, S, IMat.BAY_SHIELD);
        b.bay(-4, 3, 3, E, IMat.BAY_WEAPONS);
        b.bay(-4, 3, 7, E, IMat.BAY_HULL);
        b.bay(4, 3, 4, W, IMat.BAY_CARGO);
        // Scans only column x 3, picking up the four chest pairs and the barrels at z 7.
        b.cargoBox(3, 1, 3, 3, 2, 7);

        // Rear wall with a hatch at x 0..2, y 1..2 on z 8, which matches the hatch values in the
        // Plan.
        b.fill(-1, 0, 8, 3, 4, 8, IMat.RIB);
        b.fill(0, 1, 8, 2, 2, 8, IMat.HATCH);
        b.fill(0, 3, 8, 2, 3, 8, IMat.PANEL);
        b.set(1, 3, 8, IMat.RED_LIGHT);

        // The blister sits on the ceiling: levels 5..6, cap at y 7. The ladder at x -2, z 1
        // replaces the ceiling at y 4 so it reaches the blister. The two RIBs replace ring
        // viewports behind it.
        b.blister(-3, -1, -1, 1, 5, false);
        for (int y = 1; y <= 5; y++) b.set(-2, y, 1, IMat.LADDER, N);
        b.set(-2, 5, 2, IMat.RIB);
        b.set(-2, 6, 2, IMat.RIB);
        // Faces S, so it stands at (-1.5, 5, 0.5) with yaw 180.
        b.turret(0, -2, 5, -1, S);
        b.set(-2, 7, 0, IMat.RED_LIGHT);

        return new Plan(3, g, new int[]{0, 1, -7}, new double[]{0.5, 1.0, -5.5},
                new double[]{1.5, 1.0, 7.5}, 8, 0, 2, 1, 2,
                List.copyOf(b.stations), Set.copyOf(b.added), List.copyOf(b.cargo));
    }

    /**
     * Third class: deck at y 0, ceiling at y 5, stripe at y 3, a sunken stair well at the stern,
     * and dorsal and ventral turrets.
     */
    static Plan vanguard() {
        Grid g = new Grid(-6, -4, -16, 6, 8, 14);
        PlanBuilder b = new PlanBuilder(g);

        int z0 = -16, z1 = 14;
        int[] hw = new int[z1 - z0 + 1];
        for (int z = z0; z <= z1; z++)
            hw[z - z0] = z <= -16 ? 2 : z == -15 ? 3 : z == -14 ? 4 : z == -13 ? 5 : 6;
        b.hull(z0, z1, hw, 0, 5, 3, 0);

        for (int z = -16; z <= -11; z++) {
            int w = hw[z - z0];
            for (int x = -w; x <= w; x++)
                for (int y = 2; y <= 4; y++)
                    if (b.at(x, y, z) != IMat.AIR && b.at(x, y, z) != IMat.NONE)
                        b.set(x, y, z, IMat.VIEWPORT);
        }
        for (int x = -2; x <= 2; x++) {
            b.set(x, 5, -15, IMat.VIEWPORT);
            b.set(x, 5, -14, IMat.VIEWPORT);
        }

        b.set(0, 1, -14, IMat.HELM, S);
        b.set(0, 1, -13, IMat.SEAT, S);
        b.set(-3, 1, -13, IMat.CONSOLE, S);
        b.set(3, 1, -13, IMat.CONSOLE, S);
        b.set(-3, 1, -12, IMat.SEAT, S);
        b.set(3, 1, -12, IMat.SEAT, S);
        b.set(-5, 1, -11, IMat.CONSOLE, E);
        b.set(5, 1, -11, IMat.CONSOLE, W);

        b.fill(-1, 0, -12, 1, 0, -10, IMat.GRATE);
        b.lights(5, 0, -11, -4, -12, 4, -12);

        b.wallX(-5, 5, -9, 0, 5);
        b.doorX(0, -9, 0, 1, 3);

        for (int z = -8; z <= -5; z++) {
            b.set(-5, 1, z, IMat.SOFA, W);
            b.set(5, 1, z, IMat.SOFA, E);
        }
        b.fill(-1, 1, -7, 1, 1, -6, IMat.TABLE);
        b.fill(-4, 0, -8, 4, 0, -4, IMat.DECK);
        b.fill(-3, 1, -8, 3, 1, -8, IMat.CARPET);
        b.set(-3, 1, -8, IMat.AIR);
        b.set(3, 1, -8, IMat.AIR);
        b.set(-5, 1, -4, IMat.PLANT);
        b.set(5, 1, -4, IMat.JUKEBOX);
        // Portholes at y 2..3, one level taller than the smaller classes.
        b.portholes(6, 2, 3, -7, -6);
        b.lights(5, -3, -6, 3, -6, 0, -4);

        b.wallX(-5, 5, -3, 0, 5);
        b.doorX(0, -3, 0, 1, 3);
        b.fill(-1, 0, -2, 1, 0, 8, IMat.GRATE);
        b.lights(5, 0, -1, 0, 3, 0, 7);

        // The corridor walls at x ±2 and the cross partitions at z 3 split the midship into four
        // side rooms. The doorZ calls then open them onto the corridor.
        b.wallZ(-2, -2, 8, 0, 5);
        b.wallZ(2, -2, 8, 0, 5);
        b.wallX(-5, -3, 3, 0, 5);
        b.wallX(3, 5, 3, 0, 5);
        b.doorZ(-2, 0, 0, 0, 2);

        b.set(-5, 1, -2, IMat.SMOKER, E);
        b.set(-5, 1, -1, IMat.COUNTER);
        b.set(-5, 1, 0, IMat.CAULDRON);
        b.set(-5, 1, 1, IMat.COUNTER);
        b.set(-5, 1, 2, IMat.FURNACE, E);
        b.set(-5, 3, -1, IMat.BARREL, E);
        b.set(-5, 3, 1, IMat.BARREL, E);

        b.set(-3, 1, -2, IMat.BARREL, S);
        b.set(-3, 2, -2, IMat.BARREL, S);
        b.set(-3, 1, 2, IMat.CRAFTING);
        b.set(-4, 1, 2, IMat.TABLE);

        // y 3 is the stripe level, so putting STRIPE back at x 6 leaves this porthole only on the
        // -x side.
        b.portholes(6, 3, 3, 0);
        b.set(6, 3, 0, IMat.STRIPE);
        b.lights(5, -4, 0);

        b.doorZ(2, 0, 0, 0, 2);

        b.bed(5, 1, -1, N);
        b.set(5, 2, -2, IMat.BUNK_FRAME, N);
        b.set(5, 2, -1, IMat.BUNK_FRAME, N);
        b.bed(5, 3, -1, N);

        b.bed(5, 1, 1, S);
        b.set(5, 2, 1, IMat.BUNK_FRAME, S);
        b.set(5, 2, 2, IMat.BUNK_FRAME, S);
        b.bed(5, 3, 1, S);
        b.set(5, 1, 0, IMat.LADDER, W);
        b.set(5, 2, 0, IMat.LADDER, W);
        b.set(5, 3, 0, IMat.LADDER, W);

        b.set(3, 1, -2, IMat.BARREL, N);
        b.set(3, 1, 2, IMat.BARREL, S);

        b.set(3, 2, 2, IMat.LANTERN);
        b.fill(3, 1, -1, 4, 1, 1, IMat.CARPET_B);
        b.set(3, 1, 0, IMat.CARPET_B);
        b.set(-6, 3, 0, IMat.VIEWPORT);

        b.lights(5, 4, 0);

        b.doorZ(-2, 6, 0, 0, 2);

        b.set(-5, 1, 4, IMat.SMITHING);
        b.set(-5, 1, 5, IMat.GRINDSTONE, E);
        b.chestPairZ(-5, 1, 6, E, IMat.TRAPPED_CHEST);
        b.set(-5, 1, 8, IMat.ANVIL, N);
        b.fill(-5, 3, 5, -5, 3, 7, IMat.BARS);
        b.set(-5, 2, 4, IMat.RED_LIGHT);
        b.set(-3, 1, 8, IMat.BARREL, N);
        b.set(-3, 1, 4, IMat.STONECUTTER);
        b.lights(5, -4, 6);

        b.doorZ(2, 6, 0, 0, 2);
        for (int y = 1; y <= 2; y++) {
            b.chestPairZ(5, y, 4, W, IMat.CHEST);
            b.chestPairZ(5, y, 6, W, IMat.CHEST);
            b.chestPairZ(3, y, 7, E, IMat.CHEST);
        }
        b.set(5, 1, 8, IMat.BARREL, W);
        b.set(5, 2, 8, IMat.BARREL, W);
        b.set(5, 3, 8, IMat.BARREL, W);
        b.set(3, 1, 4, IMat.BARREL, N);
        b.lights(5, 4, 6);

        b.wallX(-5, 5, 9, 0, 5);
        b.doorX(0, 9, 0, 1, 3);

        // Runs once per side, s = -1 then 1, mirroring a core, console, lantern and chain across
        // x.
        for (int s = -1; s <= 1; s += 2) {
            core(b, 4 * s, 12, 1, 1, 4);
            b.set(5 * s, 1, 10, IMat.CONSOLE, s > 0 ? W : E);
            b.set(3 * s, 1, 10, IMat.LANTERN);
            b.fill(3 * s, 4, 10, 5 * s, 4, 10, IMat.CHAIN_X);
            b.lights(5, 4 * s, 10);
        }

        b.fill(-2, 1, 11, -2, 1, 13, IMat.BARS);
        b.fill(2, 1, 11, 2, 1, 13, IMat.BARS);

        b.fill(-1, 0, 10, 1, 0, 10, IMat.HAZARD);

        // Each column x -1..1 steps down from the deck at y 0 to a HAZARD floor at y -2 on z 13.
        // The air writes clear the deck above the lower cells.
        for (int x = -1; x <= 1; x++) {
            b.set(x, 0, 11, IMat.STAIRS, N);
            b.set(x, -1, 11, IMat.PANEL_B);
            b.set(x, -1, 12, IMat.STAIRS, N);
            b.set(x, -2, 12, IMat.PANEL_B);
            b.set(x, -2, 13, IMat.HAZARD);
            b.set(x, 0, 12, IMat.AIR);
            b.set(x, 0, 13, IMat.AIR);
            b.set(x, -1, 13, IMat.AIR);
        }
        b.fill(-2, -2, 11, -2, 0, 13, IMat.PANEL_B);
        b.fill(2, -2, 11, 2, 0, 13, IMat.PANEL_B);

        b.fill(-1, -3, 11, 1, -3, 13, IMat.PANEL_B);

        b.fill(-2, -2, 14, 2, 4, 14, IMat.RIB);
        b.fill(-1, -1, 14, 1, 1, 14, IMat.HATCH);
        b.fill(-1, 2, 14, 1, 4, 14, IMat.PANEL);
        b.set(0, 4, 14, IMat.RED_LIGHT);
        b.lights(5, 0, 12);

        // Everything written from here on goes into added: the bays, both blisters, their ladders,
        // the turrets and the red lights.
        b.mark();
        b.bay(-5, 2, 9, S, IMat.BAY_REACTOR);
        b.bay(-4, 2, 9, S, IMat.BAY_ENGINE);
        b.bay(-3, 2, 9, S, IMat.BAY_JUMP);
        b.bay(3, 2, 9, S, IMat.BAY_SHIELD);
        b.bay(4, 2, 9, S, IMat.BAY_WEAPONS);
        b.bay(5, 2, 9, S, IMat.BAY_HULL);
        b.bay(4, 2, 3, S, IMat.BAY_CARGO);
        b.cargoBox(3, 1, 4, 5, 3, 8);

        // Dorsal blister with walls at x -6..-2, z 3..7 and levels 6..7, capped at y 8, the grid's
        // top. The ladder at x -4, z 4 crosses the ceiling at y 5.
        b.blister(-5, 4, -3, 6, 6, false);
        for (int y = 1; y <= 6; y++) b.set(-4, y, 4, IMat.LADDER, S);
        b.set(-4, 6, 3, IMat.RIB);
        b.set(-4, 7, 3, IMat.RIB);
        b.turret(0, -4, 6, 6, N);
        b.set(-4, 8, 5, IMat.RED_LIGHT);

        // Ventral blister at levels -2..-1 with its cap at y -3. The ladder column replaces the
        // deck at y 0, and z 9 is RIB below the deck and DECK at it.
        b.blister(-5, 6, -3, 8, -2, true);
        for (int y = -2; y <= 0; y++) {
            b.set(-4, y, 8, IMat.LADDER, N);
            b.set(-4, y, 9, y == 0 ? IMat.DECK : IMat.RIB);
        }
        // Faces S, so it stands at (-3.5, -2, 7.5) with yaw 180, on the floor of the lower
        // blister.
        b.turret(1, -4, -2, 6, S);
        b.set(-6, -1, 7, IMat.RED_LIGHT);

        // The arrival point at y -1 stands on the HAZARD floor at y -2. The hatch x -1..1, y -1..1
        // at z 14 matches the fill above.
        return new Plan(4, g, new int[]{0, 1, -14}, new double[]{0.5, 1.0, -12.5},
                new double[]{0.5, -1.0, 13.5}, 14, -1, 1, -1, 1,
                List.copyOf(b.stations), Set.copyOf(b.added), List.copyOf(b.cargo));
    }

    /**
     * Builds a 3x3 column from y0 to y1. Corners are always CORE_FRAME. On the cap levels y0 and
     * y1 all nine cells are CORE_FRAME. Between them, the centre is CORE and the four edge-centre
     * cells are TANK.
     */
    private static void core(PlanBuilder b, int cx, int cz, int y0, int y1Housing, int y1) {
        for (int y = y0; y <= y1; y++) {
            boolean cap = (y == y0 || y == y1);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    IMat m = (dx == 0 && dz == 0) ? (cap ? IMat.CORE_FRAME : IMat.CORE)
                            : (!cap && (dx == 0 || dz == 0)) ? IMat.TANK : IMat.CORE_FRAME;
                    b.set(cx + dx, y, cz + dz, m);
                }
        }
    }

    /**
     * Largest class, with two hulls: a lower level from y -6 to 0 and an upper level from y 0 to
     * 5. They are linked by a stern staircase and have one turret above and one below.
     */
    static Plan zenith() {
        Grid g = new Grid(-8, -10, -21, 8, 9, 19);
        PlanBuilder b = new PlanBuilder(g);

        int lz0 = -16, lz1 = 19;
        int[] lhw = new int[lz1 - lz0 + 1];
        for (int z = lz0; z <= lz1; z++)
            lhw[z - lz0] = z == -16 ? 6 : z == -15 ? 7 : 8;
        // The lower hull puts ribs on every slice where z is a multiple of 5. With stripeAt 0 it
        // gets no stripe.
        b.hull(lz0, lz1, lhw, -6, 0, 0, 5);

        int uz0 = -21, uz1 = 17;
        int[] uhw = new int[uz1 - uz0 + 1];
        for (int z = uz0; z <= uz1; z++)
            uhw[z - uz0] = z == -21 ? 2 : z == -20 ? 3 : z == -19 ? 4
                    : z == -18 ? 5 : z == -17 ? 6 : z == -16 ? 7 : 8;
        // Built second, so its DECK at y 0 replaces the lower hull's CEILING wherever both exist.
        // The lower ceiling only stays at z 18..19 and at x wider than the upper slice.
        b.hull(uz0, uz1, uhw, 0, 5, 3, 0);

        for (int z = -21; z <= -14; z++) {
            int w = uhw[z - uz0];
            for (int x = -w; x <= w; x++)
                for (int y = 2; y <= 4; y++)
                    if (b.at(x, y, z) != IMat.AIR && b.at(x, y, z) != IMat.NONE)
                        b.set(x, y, z, IMat.VIEWPORT);
        }
        for (int x = -3; x <= 3; x++)
            for (int z = -20; z <= -17; z++) b.set(x, 5, z, IMat.VIEWPORT);

        b.set(0, 1, -19, IMat.HELM, S);
        b.set(0, 1, -18, IMat.SEAT, S);
        b.fill(-1, 0, -19, 1, 0, -13, IMat.GRATE);

        for (int s = -1; s <= 1; s += 2) {
            b.set(3 * s, 1, -18, IMat.CONSOLE, S);
            b.set(3 * s, 1, -17, IMat.SEAT, S);
            b.set(6 * s, 1, -15, IMat.CONSOLE, s > 0 ? W : E);
            b.set(5 * s, 1, -15, IMat.SEAT, s > 0 ? W : E);
            b.set(6 * s, 1, -13, IMat.CONSOLE, s > 0 ? W : E);
            b.set(5 * s, 1, -13, IMat.SEAT, s > 0 ? W : E);
        }

        // Fills the block first, then rewrites each cell with a facing: W on the -x column, S in
        // the middle and E on the +x column.
        b.fill(-1, 1, -15, 1, 1, -14, IMat.CONSOLE);
        b.set(-1, 1, -15, IMat.CONSOLE, W);
        b.set(0, 1, -15, IMat.CONSOLE, S);
        b.set(1, 1, -15, IMat.CONSOLE, E);
        b.set(-1, 1, -14, IMat.CONSOLE, W);
        b.set(0, 1, -14, IMat.CONSOLE, S);
        b.set(1, 1, -14, IMat.CONSOLE, E);

        b.lights(5, -5, -14, 5, -14, 0, -12);

        b.wallX(-7, 7, -11, 0, 5);
        b.doorX(0, -11, 0, 1, 3);

        for (int z = -10; z <= -6; z++) {
            b.set(-7, 1, z, IMat.COUNTER);
            b.set(-7, 3, z, (z % 2 == 0) ? IMat.BARREL : IMat.BOOKSHELF, E);
        }
        b.set(-7, 2, -8, IMat.LANTERN);

        for (int z = -10; z <= -6; z++) b.set(-5, 1, z, IMat.COUNTER);
        b.set(-5, 1, -10, IMat.BREWING);
        b.set(-4, 1, -9, IMat.SEAT, W);
        b.set(-4, 1, -7, IMat.SEAT, W);

        for (int z = -10; z <= -6; z++) b.set(7, 1, z, IMat.SOFA, E);
        b.set(6, 1, -10, IMat.SOFA, N);
        b.fill(4, 1, -9, 4, 1, -7, IMat.TABLE);

        b.fill(2, 1, -10, 6, 1, -6, IMat.CARPET);
        b.fill(4, 1, -9, 4, 1, -7, IMat.TABLE);
        b.set(6, 1, -10, IMat.SOFA, N);
        for (int z = -10; z <= -6; z++) b.set(7, 1, z, IMat.SOFA, E);
        b.set(7, 1, -5, IMat.JUKEBOX);
        b.set(-7, 1, -5, IMat.PLANT);

        b.portholes(8, 2, 3, -9, -8, -7);
        b.lights(5, -5, -8, 4, -8, 0, -6);

        b.wallX(-7, 7, -4, 0, 5);
        b.doorX(0, -4, 0, 1, 3);

        b.fill(-1, 0, -3, 1, 0, 9, IMat.GRATE);
        b.lights(5, 0, -2, 0, 2, 0, 6);

        b.wallZ(-2, -3, 9, 0, 5);
        b.wallZ(2, -3, 9, 0, 5);
        b.wallX(-7, -3, 3, 0, 5);
        b.wallX(3, 7, 3, 0, 5);
        b.doorZ(-2, 0, 0, 1, 2);

        for (int z = -3; z <= 2; z++) b.set(-7, 1, z, IMat.COUNTER);
        b.set(-7, 1, -3, IMat.SMOKER, E);
        b.set(-7, 1, -2, IMat.FURNACE, E);
        b.set(-7, 1, 0, IMat.CAULDRON);
        b.set(-7, 1, 2, IMat.SMOKER, E);
        b.set(-7, 3, -2, IMat.BARREL, E);
        b.set(-7, 3, -1, IMat.BARREL, E);
        b.set(-7, 3, 1, IMat.BARREL, E);
        b.set(-7, 3, 2, IMat.BARREL, E);

        b.fill(-5, 1, -2, -4, 1, 1, IMat.TABLE);
        b.set(-6, 1, -1, IMat.SEAT, W);
        b.set(-6, 1, 0, IMat.SEAT, W);
        b.set(-3, 1, -3, IMat.BARREL, S);
        b.set(-3, 2, -3, IMat.BARREL, S);
        b.set(-3, 1, 2, IMat.CRAFTING);

        b.portholes(8, 3, 3, -1, 0);
        b.set(8, 3, -1, IMat.STRIPE);
        b.set(8, 3, 0, IMat.STRIPE);
        b.lights(5, -5, -2, -5, 1);

        b.doorZ(2, 0, 0, 1, 2);

        // Makes bunk stacks at x 7 and x 5 with foot z -2 facing N, and at x 7 with foot z 1
        // facing S; x 5 is skipped on the positive side. Each stack has beds at y 1 and y 3 and
        // frames at y 2.
        for (int z : new int[]{-3, 1}) {
            int facing = z < 0 ? N : S;
            int foot = z < 0 ? z + 1 : z;
            for (int x : new int[]{7, 5}) {
                if (x == 5 && z > 0) continue;
                b.bed(x, 1, foot, facing);
                b.set(x, 2, foot, IMat.BUNK_FRAME, facing);
                b.set(x, 2, foot + (facing == N ? -1 : 1), IMat.BUNK_FRAME, facing);
                b.bed(x, 3, foot, facing);
            }
        }
        b.set(7, 1, -1, IMat.LADDER, W);
        b.set(7, 2, -1, IMat.LADDER, W);
        b.set(7, 3, -1, IMat.LADDER, W);
        b.set(7, 1, 0, IMat.BARREL, W);
        b.set(7, 2, 0, IMat.BARREL, W);
        b.set(3, 1, 2, IMat.BARREL, S);
        b.set(3, 1, -3, IMat.BARREL, N);
        b.fill(3, 1, -2, 6, 1, 1, IMat.CARPET_B);

        b.bed(5, 1, -2, N);
        b.bed(7, 1, -2, N);
        b.bed(7, 1, 1, S);

        b.lights(5, 5, -1, 4, 1);

        b.doorZ(-2, 6, 0, 0, 2);

        b.bed(-7, 1, 5, N);
        b.bed(-6, 1, 5, N);

        b.set(-7, 1, 6, IMat.CHEST, E);
        b.set(-7, 1, 8, IMat.BOOKSHELF);
        b.set(-7, 2, 8, IMat.BOOKSHELF);
        b.set(-6, 1, 8, IMat.LECTERN, S);
        b.set(-4, 1, 8, IMat.TABLE);
        b.set(-4, 1, 7, IMat.SEAT, S);
        b.set(-4, 2, 8, IMat.LANTERN);

        b.set(-3, 1, 4, IMat.PLANT);
        b.fill(-6, 1, 6, -4, 1, 7, IMat.CARPET);
        b.set(-4, 1, 7, IMat.SEAT, S);

        b.portholes(8, 2, 3, 6, 7);
        b.lights(5, -5, 6);

        b.doorZ(2, 6, 0, 0, 2);
        b.bed(7, 1, 5, N);
        b.bed(7, 1, 8, S);
        b.set(5, 1, 4, IMat.BREWING);
        b.set(4, 1, 4, IMat.CAULDRON);
        b.set(3, 1, 4, IMat.COUNTER);
        b.set(3, 1, 8, IMat.CHEST, N);
        b.set(5, 1, 8, IMat.TANK);
        b.set(5, 2, 8, IMat.TANK);
        b.lights(5, 5, 6);

        b.wallX(-7, 7, 10, 0, 5);
        b.doorX(0, 10, 0, 1, 3);

        // For s = 1, cx is 5, so the console goes at x 7 and the lantern at x 4; s = -1 mirrors
        // these.
        for (int s = -1; s <= 1; s += 2) {
            int cx = 5 * s;
            b.fill(cx - 2, 0, 12, cx + 2, 0, 16, IMat.GRATE);
            b.set(cx + 2 * s, 1, 11, IMat.CONSOLE, S);
            b.set(cx - 2 * s + s, 1, 16, IMat.LANTERN);
            b.lights(5, cx, 12, cx, 16);
        }

        b.fill(-1, 0, 11, 1, 0, 11, IMat.HAZARD);

        b.wallZ(-2, 12, 17, 0, 5);
        b.wallZ(2, 12, 17, 0, 5);
        // Six steps go from y 0 at z 12 down to y -5 at z 17. Each step clears everything above it
        // to y 4, cutting through the y 0 deck, and fills PANEL_B below it down to the lower deck
        // at y -6.
        for (int i = 0; i < 6; i++) {
            int z = 12 + i;
            int y = -i;
            for (int x = -1; x <= 1; x++) {
                b.set(x, y, z, IMat.STAIRS, N);
                for (int yy = y + 1; yy <= 4; yy++) b.set(x, yy, z, IMat.AIR);
                for (int yy = -6; yy < y; yy++) b.set(x, yy, z, IMat.PANEL_B);
            }
        }
        b.fill(-1, 5, 12, 1, 5, 17, IMat.CEILING);

        b.fill(-1, 1, 18, 1, 4, 18, IMat.PANEL);
        b.fill(-1, 5, 18, 1, 5, 18, IMat.CEILING);
        b.lights(5, 0, 14);

        // Lower-level partition with a door. Its lights sit in the y 0 plane, which is the lower
        // level's ceiling.
        b.wallX(-7, 7, -9, -6, 0);
        b.doorX(0, -9, -6, 1, 3);

        b.set(-7, -5, -14, IMat.SMITHING);
        b.set(-7, -5, -13, IMat.GRINDSTONE, E);

        b.chestPairZ(-7, -5, -12, E, IMat.TRAPPED_CHEST);
        b.chestPairZ(-7, -4, -12, E, IMat.TRAPPED_CHEST);
        b.set(-7, -5, -10, IMat.ANVIL, N);
        b.fill(-7, -3, -14, -7, -3, -10, IMat.BARS);

        b.chestPairZ(7, -5, -14, W, IMat.TRAPPED_CHEST);
        b.chestPairZ(7, -4, -14, W, IMat.TRAPPED_CHEST);
        b.set(7, -5, -12, IMat.STONECUTTER);
        b.set(7, -5, -11, IMat.CRAFTING);

        b.set(7, -5, -10, IMat.BARREL, W);
        b.fill(7, -3, -14, 7, -3, -11, IMat.BARS);

        b.set(0, -4, -15, IMat.RED_LIGHT);
        b.set(-1, -5, -15, IMat.CONSOLE, S);
        b.set(0, -5, -15, IMat.CONSOLE, S);
        b.set(1, -5, -15, IMat.CONSOLE, S);
        b.lights(0, -4, -12, 4, -12);

        // Chest pairs occupy z and z+1, so starting every 2 from -8 tiles both side walls from z
        // -8 to 7.
        for (int z = -8; z <= 6; z += 2) {
            b.chestPairZ(-7, -5, z, E, IMat.CHEST);
            b.chestPairZ(7, -5, z, W, IMat.CHEST);
            b.set(-7, -4, z, IMat.BARREL, E);
            b.set(-7, -4, z + 1, IMat.BARREL, E);
            b.set(7, -4, z, IMat.BARREL, W);
            b.set(7, -4, z + 1, IMat.BARREL, W);
        }
        // Leaves z -1 and 0 open. The second row skips z where floorMod is 0, for example -6, -3
        // and 3.
        for (int s = -1; s <= 1; s += 2)
            for (int z = -6; z <= 5; z++) {
                if (z == -1 || z == 0) continue;
                b.set(3 * s, -5, z, IMat.BARREL, s > 0 ? W : E);
                if (Math.floorMod(z, 3) != 0) b.set(3 * s, -4, z, IMat.BARREL, N);
            }

        b.fill(-1, -6, -8, 1, -6, 9, IMat.GRATE);

        b.fill(-8, -4, 8, -8, -3, 9, IMat.VIEWPORT);
        b.fill(8, -4, 8, 8, -3, 9, IMat.VIEWPORT);
        b.lights(0, -5, -6, 5, -6, -5, 0, 5, 0, -5, 6, 5, 6);

        b.wallX(-7, 7, 10, -6, 0);
        b.doorX(-5, 10, -6, 0, 2);
        b.doorX(5, 10, -6, 0, 2);

        for (int s = -1; s <= 1; s += 2) {
            int cx = 5 * s;

            b.wallZ(2 * s, 11, 17, -6, 0);

            // The second column starts at y 0, the plane shared by both hulls, so the two stacked
            // cores meet there.
            core(b, cx, 14, -5, 0, -1);

            core(b, cx, 14, 0, 0, 4);

            b.set(cx + 2 * s, -5, 12, IMat.CONSOLE, s > 0 ? W : E);

            b.set(cx + 2 * s, -5, 16, IMat.TANK);
            b.set(cx + 2 * s, -4, 16, IMat.TANK);
            b.set(cx - 2 * s, -5, 17, IMat.COPPER);

            b.fill(cx - 2, -1, 11, cx + 2, -1, 11, IMat.CHAIN_X);
            b.lights(0, cx, 11, cx, 17);
        }
        b.fill(-1, -6, 18, 1, -6, 18, IMat.HAZARD);
        b.lights(0, 0, 18);

        // Lower stern hatch at x -1..1, y -5..-3 on z 19, matching the hatch values in the Plan.
        // The arrival point stands on the HAZARD floor at y -6.
        b.fill(-2, -6, 19, 2, -1, 19, IMat.RIB);
        b.fill(-1, -5, 19, 1, -3, 19, IMat.HATCH);
        b.set(0, -2, 19, IMat.RED_LIGHT);

        // From here on, bays, blisters, ladders, turrets and red lights are recorded in added.
        b.mark();
        // Bays on the x ±2 bulkheads at y -4. This one faces W, so it stands at (-2.5, -5, 12.5)
        // with yaw -90.
        b.bay(-2, -4, 12, W, IMat.BAY_REACTOR);
        b.bay(-2, -4, 14, W, IMat.BAY_ENGINE);
        b.bay(-2, -4, 16, W, IMat.BAY_JUMP);
        b.bay(2, -4, 12, E, IMat.BAY_SHIELD);
        b.bay(2, -4, 14, E, IMat.BAY_WEAPONS);
        b.bay(2, -4, 16, E, IMat.BAY_HULL);
        b.bay(3, -4, -9, S, IMat.BAY_CARGO);
        // Covers the whole lower hold at y -5..-4, z -8..9, picking up the side-wall chests and
        // barrels and both inner barrel rows.
        b.cargoBox(-7, -5, -8, 7, -4, 9);

        // Dorsal blister with walls at x -8..-4, z 13..17 and levels 6..7, capped at y 8. The
        // ladder at x -7, z 16 crosses the ceiling at y 5.
        b.blister(-7, 14, -5, 16, 6, false);
        for (int y = 1; y <= 6; y++) b.set(-7, y, 16, IMat.LADDER, E);
        b.set(-8, 6, 16, IMat.RIB);
        b.set(-8, 7, 16, IMat.RIB);
        b.turret(0, -6, 6, 14, S);
        b.set(-6, 8, 15, IMat.RED_LIGHT);

        // Ventral blister at levels -8..-7 with its cap at y -9. The ladder replaces the lower
        // deck at y -6, and the turret facing N stands at (-4.5, -8, -13.5) with yaw 0.
        b.blister(-6, -15, -4, -13, -8, true);
        for (int y = -8; y <= -6; y++) {
            b.set(-6, y, -15, IMat.LADDER, S);
            b.set(-6, y, -16, y == -6 ? IMat.DECK : IMat.RIB);
        }
        b.turret(1, -5, -8, -13, N);
        b.set(-3, -7, -14, IMat.RED_LIGHT);

        // Helm (0,1,-19) is the HELM cell written above, and the arrival point is on the lower
        // level by the stern hatch.
        return new Plan(5, g, new int[]{0, 1, -19}, new double[]{0.5, 1.0, -17.5},
                new double[]{0.5, -5, 18.5}, 19, -1, 1, -5, -3,
                List.copyOf(b.stations), Set.copyOf(b.added), List.copyOf(b.cargo));
    }
}
