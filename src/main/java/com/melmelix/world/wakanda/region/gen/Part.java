package com.melmelix.world.wakanda.region.gen;

import java.util.function.Consumer;

/**
 * A box-bounded piece of drawing work. It is drawn into every chunk whose
 * columns its box touches, so structures can straddle chunk borders.
 */
public abstract class Part {
    public final Box box;
    /**
     * Lower values are drawn first, so later parts overwrite earlier ones.
     */
    public final int order; // GRADE < CARVE < ROAD < BUILD < DETAIL
    public static final int GRADE = 0, ROAD = 10, BUILD = 20, DETAIL = 30;
    public static final int CARVE = 5; // between GRADE and ROAD

    protected Part(Box box, int order) { this.box = box; this.order = order; }

    public abstract void draw(Out out);

    /**
     * Wraps a callback as a part bounded by the given box.
     */
    public static Part of(Box box, int order, Consumer<Out> draw) {
        return new Part(box, order) { @Override public void draw(Out o) { draw.accept(o); } };
    }

    /** Per-block function over a box, emitted as one part per chunk column
     *  it covers; null results leave the block untouched. */
    public static void field(Plan p, Box box, int order, Fn fn) {
        // Chunk indices come from arithmetic shift, so negative coordinates round toward minus
        // infinity.
        for (int cx = box.x0() >> 4; cx <= box.x1() >> 4; cx++)
            for (int cz = box.z0() >> 4; cz <= box.z1() >> 4; cz++) {
                // Each slice is the box clipped to one 16 by 16 chunk column, keeping the full Y
                // span.
                Box t = new Box(Math.max(box.x0(), cx << 4), box.y0(), Math.max(box.z0(), cz << 4),
                                Math.min(box.x1(), (cx << 4) + 15), box.y1(), Math.min(box.z1(), (cz << 4) + 15));
                p.add(new Part(t, order) {
                    @Override
                    public void draw(Out o) {
                        for (int x = t.x0(); x <= t.x1(); x++)
                            for (int z = t.z0(); z <= t.z1(); z++)
                                for (int y = t.y0(); y <= t.y1(); y++) {
                                    Blk b = fn.at(x, y, z);
                                    if (b != null) o.set(x, y, z, b);
                                }
                    }
                });
            }
    }

    public interface Fn { Blk at(int x, int y, int z); }
}
