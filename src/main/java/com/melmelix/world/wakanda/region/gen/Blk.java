package com.melmelix.world.wakanda.region.gen;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A block id with its map colour and a cached handle.
 * Interned: equal ids are the same instance.
 */
public final class Blk {
    private static final ConcurrentHashMap<String, Blk> ALL = new ConcurrentHashMap<String, Blk>();

    public final String id;
    public final String base;
    public final int rgb;
    /** Cached handle set elsewhere; null until then. */
    public volatile Object handle;

    private Blk(String id) {
        this.id = id;
        int b = id.indexOf('[');
        // base drops the property list, so colour and type checks ignore states such as facing or
        // age.
        this.base = b < 0 ? id : id.substring(0, b);
        this.rgb = Colors.of(base);
    }

    public static Blk of(String id) {
        // Ids without a namespace get "minecraft:" so "air" and "minecraft:air" intern to the same
        // instance.
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
        // computeIfAbsent makes concurrent callers share one instance per id, so identity
        // comparison of blocks holds.
        return ALL.computeIfAbsent(id, Blk::new);
    }

    public boolean isAir() {
        return base.equals("minecraft:air") || base.equals("minecraft:cave_air");
    }

    public boolean isWater() {
        return base.equals("minecraft:water");
    }

    /** Connects laterally to neighbors (fences, walls, panes, bars). */
    public boolean connects() {
        return base.endsWith("_fence") || base.endsWith("_wall") || base.endsWith("_pane")
                || base.equals("minecraft:iron_bars") || base.equals("minecraft:glass_pane");
    }

    /** Returns the block with a property appended, e.g. with("waterlogged=true"). */
    public Blk with(String prop) {
        int b = id.indexOf('[');
        if (b < 0) return of(id + "[" + prop + "]");
        // Assumes an existing property list ends with ']'; the new property goes in before it,
        // after a comma.
        return of(id.substring(0, id.length() - 1) + "," + prop + "]");
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Indexed by dir & 3, in the same order as the dx and dz steps below.
     */
    public static final String[] FACE = {"north", "east", "south", "west"};

    /** Bottom-half stairs facing dir. */
    public static Blk stairs(String block, int dir) {
        return of(block + "[facing=" + FACE[dir & 3] + ",half=bottom]");
    }

    public static Blk stairsTop(String block, int dir) {
        return of(block + "[facing=" + FACE[dir & 3] + ",half=top]");
    }

    public static Blk slab(String block, boolean top) {
        return of(block + "[type=" + (top ? "top" : "bottom") + "]");
    }

    public static Blk log(String block, char axis) {
        return of(block + "[axis=" + axis + "]");
    }

    /** Directional block facing dir. */
    public static Blk facing(String block, int dir) {
        return of(block + "[facing=" + FACE[dir & 3] + "]");
    }

    /** Unit step for a face (N=-z, E=+x, S=+z, W=-x). */
    public static int dx(int dir) {
        switch (dir & 3) {
            case 1: return 1;
            case 3: return -1;
            default: return 0;
        }
    }

    public static int dz(int dir) {
        switch (dir & 3) {
            case 0: return -1;
            case 2: return 1;
            default: return 0;
        }
    }
}
