/*
 * Stores a grid of palette values as vertical columns compressed into runs, each run packing a
 * 16-bit value and a 16-bit length into one int. All columns share one flat runs array, and column
 * c occupies runs[start[c]] up to runs[start[c+1]], with start[n] equal to runs.length. Builder
 * collects each column encoded by encode, keeps the total run count under MAX_RUNS, and build
 * concatenates them. read restores and validates both arrays from a CompoundTag, and column, at,
 * cell and top query them.
 */
package com.melmelix.ability.stone.reality.mirage;

import java.util.Arrays;
import java.util.function.IntPredicate;

import net.minecraft.nbt.CompoundTag;

/**
 * Columns are split into a flat run buffer plus a small per-column start index.
 * Random access is O(runs-per-column) and has no per-column array object.
 */
final class MirageColumns {
    /**
     * Cap on total runs in one volume, enforced by Builder.put and by read.
     */
    static final int MAX_RUNS = 16_777_216;

    final int sx, sy, sz;
    private final int[] start;
    private final int[] runs;

    private MirageColumns(int sx, int sy, int sz, int[] start, int[] runs) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.start = start;
        this.runs = runs;
    }

    static int pack(int value, int length) {
        // Value goes in the high 16 bits and length in the low 16 bits, for example pack(3, 5)
        // gives 0x00030005.
        return ((value & 0xFFFF) << 16) | (length & 0xFFFF);
    }

    static int valueOf(int run) {
        // Unsigned shift, so values above 0x7FFF come back positive.
        return run >>> 16;
    }

    static int lengthOf(int run) {
        return run & 0xFFFF;
    }

    int columns() {
        return sx * sz;
    }

    /**
     * Expands column c into out[0..sy), clipping runs that reach past sy and filling any uncovered
     * tail with '\0'; out must hold at least sy entries.
     */
    void column(int c, char[] out) {
        int y = 0;
        for (int k = start[c], end = start[c + 1]; k < end && y < sy; k++) {
            int r = runs[k];
            int to = Math.min(sy, y + lengthOf(r));
            Arrays.fill(out, y, to, (char) valueOf(r));
            y = to;
        }
        if (y < sy) Arrays.fill(out, y, sy, '\0');
    }

    /**
     * Sums run lengths until they pass ly, for example runs (5, len 2), (7, len 3) with ly 3 gives
     * y 2 then 5, so it returns 7; ly past all runs returns 0.
     */
    int at(int c, int ly) {
        int y = 0;
        for (int k = start[c], end = start[c + 1]; k < end; k++) {
            int r = runs[k];
            y += lengthOf(r);
            if (ly < y) return valueOf(r);
        }
        return 0;
    }

    /**
     * Cells are layer-major, i = y * n + c, matching fromCells; with sx 2 and sz 3, n is 6 and i
     * 14 reads column 2 at y 2.
     */
    int cell(int i) {
        int n = sx * sz;
        return at(i % n, i / n);
    }

    /**
     * Returns the top y of the last nonempty run whose value passes test, clipped to sy - 1, or -1
     * if no run passes.
     */
    int top(int c, IntPredicate test) {
        int y = 0;
        int best = -1;
        for (int k = start[c], end = start[c + 1]; k < end; k++) {
            int r = runs[k];
            int len = lengthOf(r);
            if (test.test(valueOf(r)) && len > 0) best = Math.min(sy, y + len) - 1;
            y += len;
        }
        return best;
    }

    void write(CompoundTag t) {
        t.putIntArray("CStart", start);
        t.putIntArray("CRuns", runs);
    }

    static MirageColumns read(CompoundTag t, int sx, int sy, int sz, int paletteSize) {
        int[] start = t.getIntArray("CStart");
        int[] runs = t.getIntArray("CRuns");
        int n = sx * sz;
        // Structural mismatches return null instead of throwing.
        if (start.length != n + 1 || runs.length > MAX_RUNS || start[0] != 0 || start[n] != runs.length) return null;
        for (int c = 0; c < n; c++) {
            // Non-decreasing starts plus the start[n] check keep every inner loop bound inside
            // runs.
            if (start[c + 1] < start[c]) return null;
            long total = 0;
            for (int k = start[c]; k < start[c + 1]; k++) {
                int r = runs[k];
                // Values outside the palette are rewritten in place to 0 with the same length.
                if (valueOf(r) >= paletteSize) runs[k] = pack(0, lengthOf(r));
                total += lengthOf(r);
            }
            // Each column must cover exactly sy cells; the long total cannot overflow.
            if (total != sy) return null;
        }
        return new MirageColumns(sx, sy, sz, start, runs);
    }

    static MirageColumns fromCells(char[] cells, int sx, int sy, int sz) {
        Builder b = new Builder(sx, sy, sz);
        char[] col = new char[sy];
        int n = sx * sz;
        for (int c = 0; c < n; c++) {
            for (int y = 0; y < sy; y++) col[y] = cells[y * n + c];
            b.put(c, col);
        }
        return b.build();
    }

    static final class Builder {
        final int sx, sy, sz;
        /**
         * A null slot marks a column that was never put.
         */
        private final int[][] cols;
        private int total;
        private boolean overflow;

        Builder(int sx, int sy, int sz) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.cols = new int[sx * sz][];
        }

        boolean put(int c, char[] col) {
            int[] r = encode(col, sy);
            // Replacing a column subtracts its old run count so total tracks only current columns.
            int had = cols[c] == null ? 0 : cols[c].length;
            // On overflow the column is not stored and overflowed() reports true from then on.
            if ((long) total - had + r.length > MAX_RUNS) {
                overflow = true;
                return false;
            }
            total += r.length - had;
            cols[c] = r;
            return true;
        }

        boolean overflowed() {
            return overflow;
        }

        int runs() {
            return total;
        }

        int at(int c, int ly) {
            int[] r = cols[c];
            if (r == null) return 0;
            int y = 0;
            for (int run : r) {
                y += lengthOf(run);
                if (ly < y) return valueOf(run);
            }
            return 0;
        }

        MirageColumns build() {
            int n = sx * sz;
            int missing = 0;
            // Each missing column gets one run of value 0 spanning sy, hence the extra slot per
            // missing column.
            for (int[] r : cols) if (r == null) missing++;
            int[] start = new int[n + 1];
            int[] runs = new int[total + missing];
            int at = 0;
            int[] air = {pack(0, sy)};
            for (int c = 0; c < n; c++) {
                int[] r = cols[c] == null ? air : cols[c];
                start[c] = at;
                System.arraycopy(r, 0, runs, at, r.length);
                at += r.length;
                // Slots are cleared as they are copied, so after build the Builder's at returns 0
                // everywhere.
                cols[c] = null;
            }
            start[n] = at;
            return new MirageColumns(sx, sy, sz, start, runs);
        }
    }

    static int[] encode(char[] col, int sy) {
        int count = 0;
        // Counts runs first and fills a right-sized array in the second pass; runs split at 0xFFFF
        // cells, so a, a, b, b with sy 4 becomes (a, 2), (b, 2).
        for (int y = 0; y < sy; ) {
            int j = y + 1;
            while (j < sy && col[j] == col[y] && j - y < 0xFFFF) j++;
            count++;
            y = j;
        }
        int[] out = new int[count];
        int k = 0;
        for (int y = 0; y < sy; ) {
            int j = y + 1;
            while (j < sy && col[j] == col[y] && j - y < 0xFFFF) j++;
            out[k++] = pack(col[y], j - y);
            y = j;
        }
        return out;
    }

    /**
     * Same expansion as column but over one standalone run array; null runs give all '\0'.
     */
    static void decode(int[] runs, char[] out, int sy) {
        int y = 0;
        if (runs != null) for (int r : runs) {
            if (y >= sy) break;
            int to = Math.min(sy, y + lengthOf(r));
            Arrays.fill(out, y, to, (char) valueOf(r));
            y = to;
        }
        if (y < sy) Arrays.fill(out, y, sy, '\0');
    }

    /**
     * A null array reads as 0 at every height.
     */
    static int at(int[] runs, int ly) {
        if (runs == null) return 0;
        int y = 0;
        for (int r : runs) {
            y += lengthOf(r);
            if (ly < y) return valueOf(r);
        }
        return 0;
    }

}
