package com.melmelix.kolkata.plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The vent crawl's duct: a one-cell path winding through an iron box, laid once per slot.
 * Slots sit side by side along z ({@link #originZ}); plan cells map to the world at
 * x 5824 + x, y 30 + y. A path cell is {x, y, z, dir, special}: dir is the way the crawl goes
 * (0 north, 1 east, 2 south, 3 west), special is 0 for plain duct, 1 for the drop-in cell and
 * 2 for the way out.
 *
 * <p>A block code holds a material in bits 0-3 (0 deepslate, 1 air, 3 iron, 4 casing, 5 grate,
 * 6 lantern, 7 ladder, 8 bars, 9 casing seam, 10 decal), a facing in bits 4-7 (15 is up) and a
 * decal kind in bits 8-12.
 */
public final class VentPlan {
    private VentPlan() {}

    /** The duct box in plan cells, inclusive. */
    public static final int BX0 = 0, BY0 = 0, BZ0 = 0, BX1 = 40, BY1 = 4, BZ1 = 16;

    /** z distance between slots. */
    static final int PITCH = 24;
    /** World z of slot 0's plan origin. */
    static final int Z0 = -512;
    /** Slots there are. */
    static final int SLOTS = 16;

    static final int DEEPSLATE = 0, AIR = 1, IRON = 3, CASING = 4, GRATE = 5, LANTERN = 6,
            LADDER = 7, BARS = 8, SEAM = 9, DECAL = 10;
    static final int UP = 15;

    private static final List<int[]> PATH = new ArrayList<>();
    private static final Map<Long, Integer> INDEX = new HashMap<>();
    private static final int[][][] CODES = new int[BX1 - BX0 + 1][BY1 - BY0 + 1][BZ1 - BZ0 + 1];

    /** Walks {@code n} cells from the last one in direction {@code dir}. */
    private static void run(int dir, int n) {
        for (int k = 0; k < n; k++) {
            int[] last = PATH.get(PATH.size() - 1);
            // The previous cell turns to face the step actually taken, so corners point onward.
            last[3] = dir;
            PATH.add(new int[]{last[0] + dx(dir), last[1], last[2] + dz(dir), dir, 0});
        }
    }

    private static int dx(int d) { return d == 1 ? 1 : d == 3 ? -1 : 0; }
    private static int dz(int d) { return d == 2 ? 1 : d == 0 ? -1 : 0; }

    private static int code(int material, int facing, int kind) {
        return material | (facing & 15) << 4 | (kind & 31) << 8;
    }

    static {
        // The route: east along the first row, down a short leg, back west, down again and
        // east to the way out. Crawled at y 2, iron floor at y 1, ceiling at y 3.
        PATH.add(new int[]{2, 2, 2, 1, 1});
        run(1, 35);
        run(2, 6);
        run(3, 35);
        run(2, 6);
        run(1, 20);
        int[] end = PATH.get(PATH.size() - 1);
        end[4] = 2;
        for (int i = 0; i < PATH.size(); i++) {
            int[] c = PATH.get(i);
            INDEX.put(key(c[0], c[1], c[2]), i);
        }

        // Everything starts as casing; the duct is carved out of it.
        for (int[][] a : CODES) for (int[] b : a) java.util.Arrays.fill(b, code(CASING, 0, 0));
        for (int x = BX0; x <= BX1; x++) for (int z = BZ0; z <= BZ1; z++) {
            CODES[x][BY0][z] = code(SEAM, 0, 0);
            CODES[x][BY1][z] = code(SEAM, 0, 0);
        }
        for (int i = 0; i < PATH.size(); i++) {
            int[] c = PATH.get(i);
            // The iron skin: floor, ceiling and the four sides.
            set(c[0], c[1] - 1, c[2], code(IRON, 0, 0));
            set(c[0], c[1] + 1, c[2], code(grate(i) ? GRATE : i % 16 == 8 ? LANTERN : IRON, 0, 0));
            for (int d = 0; d < 4; d++) {
                int x = c[0] + dx(d), z = c[2] + dz(d);
                if (!INDEX.containsKey(key(x, c[1], z))) set(x, c[1], z, code(IRON, 0, 0));
            }
        }
        for (int i = 0; i < PATH.size(); i++) {
            int[] c = PATH.get(i);
            // Old stains on the floor every eleventh cell, away from the grates.
            boolean stain = i % 11 == 5 && c[4] == 0 && !grate(i);
            set(c[0], c[1], c[2], stain ? code(DECAL, UP, i % 2 == 0 ? 1 : 2) : code(AIR, 0, 0));
        }
        // A ladder up the drop-in cell's back wall, and bars across the far end.
        int[] first = PATH.get(0);
        set(first[0] - dx(first[3]), first[1], first[2] - dz(first[3]), code(LADDER, first[3], 0));
        set(end[0] + dx(end[3]), end[1], end[2] + dz(end[3]), code(BARS, 0, 0));
    }

    private static void set(int x, int y, int z, int code) {
        if (x < BX0 || x > BX1 || y < BY0 || y > BY1 || z < BZ0 || z > BZ1) return;
        CODES[x - BX0][y - BY0][z - BZ0] = code;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0xFFFF) << 32 | ((long) y & 0xFFFF) << 16 | ((long) z & 0xFFFF);
    }

    /** World z of a slot's plan origin. */
    public static int originZ(int slot) { return Z0 + slot * PITCH; }

    /** Cells on the path. */
    public static int length() { return PATH.size(); }

    /** Path cell {@code i}: {x, y, z, dir, special}. */
    public static int[] cell(int i) { return PATH.get(i); }

    /** Index of the path cell at plan (x, y, z), or -1. */
    public static int indexOf(int x, int y, int z) {
        Integer i = INDEX.get(key(x, y, z));
        return i == null ? -1 : i;
    }

    /** Whether path cell {@code i} has a grate overhead: the drop-in cell and every ninth cell. */
    public static boolean grate(int i) { return i == 0 || i % 9 == 4; }

    /** The code of plan cell (x, y, z); deepslate outside the box. */
    public static int at(int x, int y, int z) {
        if (x < BX0 || x > BX1 || y < BY0 || y > BY1 || z < BZ0 || z > BZ1) return code(DEEPSLATE, 0, 0);
        return CODES[x - BX0][y - BY0][z - BZ0];
    }

    public static int material(int code) { return code & 15; }
    public static int facing(int code) { return code >> 4 & 15; }
    public static int kind(int code) { return code >> 8 & 31; }

    /** The slot whose duct box holds the world point, or -1. */
    public static int slotAt(double x, double y, double z) {
        double px = x - 5824, py = y - 30;
        if (px < BX0 || px >= BX1 + 1 || py < BY0 || py >= BY1 + 1) return -1;
        int slot = (int) Math.floor((z - Z0) / PITCH);
        if (slot < 0 || slot >= SLOTS) return -1;
        double pz = z - originZ(slot);
        return pz >= BZ0 && pz < BZ1 + 1 ? slot : -1;
    }

    /** Whether the world point lies in any slot's duct. */
    public static boolean inVent(double x, double y, double z) {
        return slotAt(x, y, z) >= 0;
    }
}
