package com.melmelix.world.wakanda;

import java.util.Arrays;
import java.util.Random;

/**
 * Per-thread log of decoration block writes (lanterns, carpets, candles,
 * flower pots) made while generating a chunk. Generators wrapped by
 * {@link #wrap} report watched writes inside their own chunk, and
 * {@link #take} drains the log for that chunk.
 */
public final class DecoTrack {

    private DecoTrack() {}

    // Positions logged for the current chunk; the array starts at 256
    // entries and doubles when full.
    private static final class Log {
        /**
         * MIN_VALUE means no chunk is logged yet. n counts the entries in pos.
         */
        int cx = Integer.MIN_VALUE, cz = Integer.MIN_VALUE, n;
        /**
         * Bits 60-63 hold local x, bits 56-59 hold local z, and the low 16 bits hold y + 4096.
         * This covers y from -4096 to 61439.
         */
        long[] pos = new long[256]; // x,y,z packed as x<<60|z<<56|(y+4096)
    }

    private static final ThreadLocal<Log> LOG = ThreadLocal.withInitial(Log::new);

    /** id -> watched? Grown under the lock when the palette grows. */
    private static volatile boolean[] WATCH = new boolean[0];

    /**
     * Synchronized, and it rechecks the length, so concurrent growth builds the table once.
     */
    private static synchronized void grow(int id) {
        if (id < WATCH.length) return;
        // Sized to the current palette, so every slot gets a value and later ids grow it again.
        boolean[] w = Arrays.copyOf(WATCH, Math.max(WATCH.length, WBlocks.count()));
        // Only ids the palette already names get a value. Ids beyond WBlocks.count() stay
        // unwatched.
        for (int i = WATCH.length; i < Math.min(w.length, WBlocks.count()); i++) {
            String n = WBlocks.name(i);
            w[i] = n.equals("lantern") || n.equals("soul_lantern")
                    || n.endsWith("_carpet") || n.equals("candle") || n.endsWith("_candle")
                    || n.equals("flower_pot") || n.startsWith("potted_");
        }
        WATCH = w;
    }

    static boolean watched(int id) {
        boolean[] w = WATCH;
        // An unknown id grows the table first. An id still out of range afterwards counts as
        // unwatched.
        if (id >= w.length) { grow(id); w = WATCH; }
        return id < w.length && w[id];
    }

    /** Records a watched write in this chunk. */
    static void note(int cx, int cz, int x, int y, int z) {
        Log l = LOG.get();
        // Switching chunks drops any entries that were not taken, so the log only holds the chunk
        // being generated.
        if (l.cx != cx || l.cz != cz) { l.cx = cx; l.cz = cz; l.n = 0; } // a new chunk resets the log
        if (l.n == l.pos.length) l.pos = Arrays.copyOf(l.pos, l.n * 2);
        // Local coordinates keep only the low 4 bits, so the stored value is relative to the
        // chunk.
        l.pos[l.n++] = (long) (x & 15) << 60 | (long) (z & 15) << 56 | (y + 4096) & 0xFFFF;
    }

    /** Drain THIS chunk's report; empty if none or for another chunk. */
    public static int[] take(int cx, int cz) {
        Log l = LOG.get();
        // A request for a different chunk also clears the log, so stale entries never carry over.
        if (l.cx != cx || l.cz != cz || l.n == 0) { l.n = 0; return new int[0]; }
        int[] out = new int[l.n * 3];
        for (int i = 0; i < l.n; i++) {
            long p = l.pos[i];
            // Rebuilds world x as chunk x × 16 plus the local x. For example, chunk 3 with local 5
            // gives 53.
            out[i * 3] = (cx << 4) + (int) ((p >>> 60) & 15);
            out[i * 3 + 1] = (int) (p & 0xFFFF) - 4096;
            out[i * 3 + 2] = (cz << 4) + (int) ((p >>> 56) & 15);
        }
        l.n = 0;
        return out;
    }

    /** Wraps a generator so its watched writes inside the chunk are logged. */
    public static WakandaStructureGenerator wrap(WakandaStructureGenerator g) {
        // Each generate call gets a new View, bound to that context's chunk.
        return ctx -> g.generate(new View(ctx));
    }

    private static final class View implements WakandaChunk {
        final WakandaChunk c;
        final int cx, cz;

        /**
         * The chunk coordinates are cached once per view.
         */
        View(WakandaChunk c) { this.c = c; this.cx = c.chunkX(); this.cz = c.chunkZ(); }

        @Override public int chunkX() { return cx; }
        @Override public int chunkZ() { return cz; }
        @Override public WakandaMap map() { return c.map(); }

        @Override public void set(int x, int y, int z, int id) {
            c.set(x, y, z, id);
            // Only writes inside this chunk are logged.
            if (watched(id) && x >> 4 == cx && z >> 4 == cz) note(cx, cz, x, y, z);
        }

        @Override public int getId(int x, int y, int z) { return c.getId(x, y, z); }
        @Override public int top(int x, int z) { return c.top(x, z); }
        @Override public void spawn(String e, double x, double y, double z, float yaw) { c.spawn(e, x, y, z, yaw); }
        @Override public Object level() { return c.level(); }
        @Override public void feature(String f, int x, int y, int z) { c.feature(f, x, y, z); }
        @Override public int light(int x, int y, int z) { return c.light(x, y, z); }
        @Override public void flowWater(int x, int y, int z) { c.flowWater(x, y, z); }
        @Override public Random random(long s) { return c.random(s); }
        @Override public boolean borderWall() { return c.borderWall(); }
    }
}
