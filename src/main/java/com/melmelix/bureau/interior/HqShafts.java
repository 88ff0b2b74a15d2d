package com.melmelix.bureau.interior;

import com.melmelix.bureau.BureauLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The lift shafts, derived from the landings in each zone's plan: landings that share a column
 * anchor form one shaft, stopping at every distinct landing height.
 *
 * <p>Cell codes: outside = -1, shaft opening = 0, shaft door = 1.
 */
public final class HqShafts {
    private HqShafts() {}

    /**
     * The values returned by code(), which is the only place that assigns them.
     */
    public static final int NOTHING = -1, OPEN = 0, DOOR = 1;

    /** One lift: the column it occupies and every floor it stops on, bottom first. */
    public static final class Shaft {
        public final int id;
        /** The column anchor: the shaft column is x0..x0+3, z0..z0+3. */
        public final int x0, z0;
        /** The side the doors open on: 0 toward -z, 1 toward +z. */
        public final int face;
        /** The floor y of each stop, ascending. */
        public final int[] floors;
        /** The zone on each stop, same index as floors. */
        public final BureauLayout.Zone[] zones;
        /** A short label per stop: G, B1, M, 1, 2, ... */
        public final String[] labels;

        Shaft(int id, int x0, int z0, int face, int[] floors, BureauLayout.Zone[] zones) {
            this.id = id; this.x0 = x0; this.z0 = z0; this.face = face;
            this.floors = floors; this.zones = zones;
            this.labels = new String[floors.length];
            // The ground is the lobby or wing 0; numbers are counted from there.
            int ground = 0;
            // Falls back to stop 0 when no stop is the lobby or a level-0 wing office, so the
            // bottom stop becomes G.
            for (int i = 0; i < floors.length; i++) if (zones[i] != null
                && (zones[i].kind() == BureauLayout.Kind.LOBBY
                    || zones[i].kind() == BureauLayout.Kind.WING_OFFICE && zones[i].level() == 0)) { ground = i; break; }
            for (int i = 0; i < floors.length; i++) {
                int n = i - ground;
                var z = zones[i];
                // Stops below ground are B1, B2, ...; a canteen one above ground reads M instead
                // of 1, and higher floors keep counting, so the next is 2.
                labels[i] = n == 0 ? "G" : n < 0 ? "B" + (-n)
                    : (n == 1 && z != null && z.kind() == BureauLayout.Kind.CANTEEN) ? "M" : String.valueOf(n);
            }
        }

        /** The row the doors sit in. */
        public int doorZ() { return face == 0 ? z0 - 1 : z0 + 4; }
        /** The row behind the column, opposite the doors. */
        public int backZ() { return face == 0 ? z0 + 4 : z0 - 1; }
        /** The z direction the doors face. */
        public int out() { return face == 0 ? -1 : 1; }

        /** Whether (x, z) lies in the shaft's 4x4 column. */
        public boolean column(int x, int z) {
            return x >= x0 && x <= x0 + 3 && z >= z0 && z <= z0 + 3;
        }

        /** Floor y of the lowest stop. */
        public int bottom() { return floors[0]; }
        /** Top of the shaft: four above the highest stop. */
        public int top() { return floors[floors.length - 1] + 4; }

        /** The standing y at a stop. */
        public double standY(int stop) { return floors[stop] + 1; }

        /** The stop whose storey contains {@code y}, or -1. */
        public int stopAt(int y) {
            for (int i = 0; i < floors.length; i++)
                if (y >= floors[i] && y <= floors[i] + 4) return i;
            return -1;
        }

        /** The stop nearest a standing height. */
        public int nearest(double standY) {
            int best = 0;
            for (int i = 1; i < floors.length; i++)
                if (Math.abs(standY(i) - standY) < Math.abs(standY(best) - standY)) best = i;
            return best;
        }

        /** Whether (x, y, z) is one of the door blocks at the given stop. */
        public boolean doorBlock(int stop, int x, int y, int z) {
            // The door is the two middle columns of the door row, three blocks tall above the
            // floor.
            if (z != doorZ() || x < x0 + 1 || x > x0 + 2) return false;
            int y0 = floors[stop];
            return y >= y0 + 1 && y <= y0 + 3;
        }

        /** Whether x is the right leaf's column for this face. */
        public boolean rightLeaf(int x) { return face == 0 ? x == x0 + 1 : x == x0 + 2; }

        /** The column anchor packed as a key. */
        public long key() { return HqShafts.key(x0, z0); }
    }

    /**
     * XOR with the masked low word keeps a negative z0 from sign-extending over x0 in the high
     * half.
     */
    static long key(int x0, int z0) { return ((long) x0 << 32) ^ (z0 & 0xFFFF_FFFFL); }

    private static volatile List<Shaft> all;
    private static volatile BureauLayout.Box bounds;

    /**
     * Double-checked lazy build; both fields are volatile so other threads see a complete list and
     * bounds.
     */
    public static List<Shaft> all() {
        var a = all;
        if (a == null) synchronized (HqShafts.class) {
            if ((a = all) == null) all = a = build();
        }
        return a;
    }

    private static List<Shaft> build() {
        // Group the plotted landings by column anchor.
        Map<Long, List<int[]>> stops = new TreeMap<>();
        Map<Long, List<BureauLayout.Zone>> zoneOf = new HashMap<>();
        for (var z : BureauLayout.zones()) {
            HqGrid g = HqPlan.grid(z);
            for (var l : g.landings) {
                // A landing gives a cell one in from the column corner, so the anchor is one less
                // on x and z.
                int x0 = l[0] - 1, z0 = l[2] - 1;
                // Landings without a face entry open toward -z.
                int face = l.length > 3 ? l[3] : 0;
                long k = key(x0, z0);
                stops.computeIfAbsent(k, q -> new ArrayList<>()).add(new int[]{l[1], face, x0, z0});
                zoneOf.computeIfAbsent(k, q -> new ArrayList<>()).add(z);
            }
        }
        var out = new ArrayList<Shaft>();
        int x0b = Integer.MAX_VALUE, y0b = Integer.MAX_VALUE, z0b = Integer.MAX_VALUE,
            x1b = Integer.MIN_VALUE, y1b = Integer.MIN_VALUE, z1b = Integer.MIN_VALUE;
        for (var e : stops.entrySet()) {
            var s = e.getValue();
            var zs = zoneOf.get(e.getKey());
            // Ascending, whatever order the plans listed the landings in.
            Integer[] order = new Integer[s.size()];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, (a, b) -> Integer.compare(s.get(a)[0], s.get(b)[0]));
            var floors = new ArrayList<Integer>();
            var fz = new ArrayList<BureauLayout.Zone>();
            for (int i : order) {
                int y = s.get(i)[0];
                // Landings at the same height from several zones merge into one stop, keeping the
                // first zone after sorting.
                if (floors.isEmpty() || floors.get(floors.size() - 1) != y) {
                    floors.add(y); fz.add(zs.get(i));
                }
            }
            if (floors.size() < 2) continue; // a single stop is no shaft
            int[] f = new int[floors.size()];
            for (int i = 0; i < f.length; i++) f[i] = floors.get(i);
            int[] first = s.get(order[0]);
            // The face comes from the lowest landing only; ids are positions in the list.
            Shaft sh = new Shaft(out.size(), first[2], first[3], first[1], f, fz.toArray(new BureauLayout.Zone[0]));
            out.add(sh);
            // The bounds take in the door and back rows one block outside the 4x4 column.
            x0b = Math.min(x0b, sh.x0 - 1); x1b = Math.max(x1b, sh.x0 + 4);
            z0b = Math.min(z0b, sh.z0 - 1); z1b = Math.max(z1b, sh.z0 + 4);
            y0b = Math.min(y0b, sh.bottom()); y1b = Math.max(y1b, sh.top());
        }
        // With no shafts the box has min above max on every axis, so it contains nothing.
        bounds = out.isEmpty() ? new BureauLayout.Box(0, 1, 0, -1, 0, -1)
            : new BureauLayout.Box(x0b, y0b, z0b, x1b, y1b, z1b);
        return Collections.unmodifiableList(out);
    }

    /** A shaft by id, or null. */
    public static Shaft byId(int id) {
        var a = all();
        return id >= 0 && id < a.size() ? a.get(id) : null;
    }

    /** A shaft by its column key, or null. */
    public static Shaft byKey(long k) {
        for (var s : all()) if (s.key() == k) return s;
        return null;
    }

    /** Classifies a cell: OPEN inside a shaft column, DOOR on a door block, NOTHING otherwise. */
    public static int code(int x, int y, int z) {
        // Cheap hull and column checks run before the shaft list is built.
        if (!BureauLayout.HQ_HULL.has(x, y, z) || !BureauLayout.hqColumn(x, z)) return NOTHING;
        // bounds is set inside build(), so the list must exist before it is read.
        all(); // builds the bounds
        var b = bounds;
        if (b == null || !b.has(x, y, z)) return NOTHING;
        for (var s : all()) {
            // Columns are checked before doors; inside a column but outside the shaft's height is
            // NOTHING, not a later shaft's door.
            if (s.column(x, z)) return y >= s.bottom() && y <= s.top() ? OPEN : NOTHING;
            if (z == s.doorZ() && x >= s.x0 + 1 && x <= s.x0 + 2)
                for (int i = 0; i < s.floors.length; i++)
                    if (s.doorBlock(i, x, y, z)) return DOOR;
        }
        return NOTHING;
    }

    /** The (shaft id, stop) whose door is at (x, y, z), or null. */
    public static int[] doorAt(int x, int y, int z) {
        for (var s : all())
            if (z == s.doorZ() && x >= s.x0 + 1 && x <= s.x0 + 2)
                for (int i = 0; i < s.floors.length; i++)
                    if (s.doorBlock(i, x, y, z)) return new int[]{s.id, i};
        return null;
    }
}
