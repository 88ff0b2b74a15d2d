package com.melmelix.ironman.workshop;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** Which work-animation each player's bench is playing, and since when.
 *  Entries expire once the animation has had time to run. */
public final class WorkbenchAnims {
    public static final int NONE = 0, HAMMER = 1, SOLDER = 2, FORGE = 3,
            TYPE = 4, SCREW = 5;
    public static final int TICKS = 50, FORGE_TICKS = 80,
            TYPE_TICKS = 90;

    /** Length of a given job's animation: forge and type jobs run
     *  longer than the others. */
    public static int duration(int kind) {
        return kind == FORGE ? FORGE_TICKS
                : (kind == TYPE ? TYPE_TICKS : TICKS);
    }

    /** A running job: its kind, start time and the bench playing it. */
    public record Anim(int kind, long start, BlockPos bench) {}

    /**
     * A concurrent map, because the bench sweep in clearBench can run alongside lookups for other
     * players.
     */
    private static final Map<UUID, Anim> ACTIVE =
            new ConcurrentHashMap<>();

    private WorkbenchAnims() {}

    /** Record (or clear, kind == NONE) a player's current animation. */
    public static void set(UUID player, int kind, long start,
                           BlockPos bench) {
        if (player == null) return;
        // A player has at most one live animation; a new kind replaces the old one, and NONE
        // removes it.
        if (kind == NONE) ACTIVE.remove(player);
        else ACTIVE.put(player, new Anim(kind, start,
                bench.immutable()));
    }

    /** Drop every animation played at one bench. The record is keyed by
     *  the player, not the bench, so without this an animation would keep
     *  reporting live until it times out on its own. */
    public static void clearBench(BlockPos bench) {
        // The comparison uses BlockPos equality, so the stored copy from set still matches a
        // mutable position passed in here.
        ACTIVE.values().removeIf(a -> a.bench().equals(bench));
    }

    /** The live animation for a player, or null once it has finished.
     *  Expired entries are removed here so the map does not grow without
     *  bound. */
    public static Anim of(UUID player, long gameTime) {
        Anim a = ACTIVE.get(player);
        if (a == null) return null;
        // An entry stays live up to 10 ticks past its run, so a forge job started at tick 100 ends
        // after tick 190; a start more than 20 ticks ahead of gameTime is also dropped.
        if (gameTime - a.start() > duration(a.kind()) + 10
                || gameTime < a.start() - 20) {
            ACTIVE.remove(player, a);
            return null;
        }
        return a;
    }

    /** Forget every live animation. */
    public static void clear() {
        ACTIVE.clear();
    }
}
