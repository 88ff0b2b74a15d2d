package com.melmelix.bureau;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hooks set from outside the bureau package: an {@link Interior} block source for the zones,
 * {@link Blocks} sources for the loom and the shafts, and per-chunk {@link Populate} steps.
 */
public final class BureauHooks {

    private BureauHooks() {}

    /**
     * Each hook is unset until its setter runs, so readers must expect null; volatile makes a hook
     * set on one thread visible to world generation on others.
     */
    private static volatile Interior interior;
    private static volatile Blocks loom;
    private static volatile Blocks shafts;
    /**
     * Copy-on-write so steps can be added while generation threads iterate the list.
     */
    private static final List<Populate> POPULATE = new CopyOnWriteArrayList<>();

    public static void setInterior(Interior hook) {
        interior = hook;
    }

    public static void setLoom(Blocks hook) {
        loom = hook;
    }

    public static void setShafts(Blocks hook) {
        shafts = hook;
    }

    static Blocks shafts() {
        return shafts;
    }

    /**
     * The live list is returned, so package code can add steps to it.
     */
    static List<Populate> populate() {
        return POPULATE;
    }

    static Interior interior() {
        return interior;
    }

    static Blocks loom() {
        return loom;
    }

    public interface Interior {
        /** Block for (x, y, z) inside {@code zone}. */
        BlockState at(BureauLayout.Zone zone, int x, int y, int z);
    }

    public interface Blocks {
        /** Block for the world position (x, y, z). */
        BlockState at(int x, int y, int z);
    }

    public interface Populate {
        /** Populates {@code chunk} through {@code level}. */
        void populate(WorldGenLevel level, ChunkPos chunk);
    }
}
