/*
 * Maps each layout area to the set that builds it and answers the realm's world-generation queries
 * by handing them to that set. Per-block queries convert world x and z to area-local coordinates
 * through FlashbackLayout before asking the set. Per-chunk queries decide by the area at the
 * chunk's centre column. Areas with no set, such as SKY, generate nothing.
 */
package com.melmelix.flashback;

import com.melmelix.flashback.hellfire.ArenaSet;
import com.melmelix.flashback.hellfire.story.StorySet;
import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.BomberSet;
import com.melmelix.flashback.sets.hydra.CrashSet;
import com.melmelix.flashback.sets.hydra.FortressSet;
import com.melmelix.flashback.sets.hydra.TonsbergSet;
import com.melmelix.flashback.sets.hydra.TrainSet;
import com.melmelix.flashback.sets.hydra.WakeSet;
import com.melmelix.flashback.sets.war.BaseSet;
import com.melmelix.flashback.sets.war.BrooklynSet;
import com.melmelix.quantum.story.footage.PymLabSet;
import com.melmelix.siege.SiegeSets;
import com.melmelix.watcher.WatcherSets;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The flashback world: each area of the layout is built by its own set.
 */
public class FlashbackRealm extends Realm {

    /** The set that builds an area, or null for an area with nothing built in it. */
    public static FlashbackSet set(FlashbackLayout.Area a) {
        // The switch has no default, so adding an Area constant without a case here fails to
        // compile.
        return switch (a) {
            case BROOKLYN -> BrooklynSet.INSTANCE;
            case BASE -> BaseSet.INSTANCE;
            case TONSBERG -> TonsbergSet.INSTANCE;
            case FORTRESS -> FortressSet.INSTANCE;
            case BOMBER -> BomberSet.INSTANCE;
            case CRASH -> CrashSet.INSTANCE;
            case SKY -> null;
            case TRAIN -> TrainSet.INSTANCE;
            case WAKE -> WakeSet.INSTANCE;
            case PYM_LAB -> PymLabSet.INSTANCE;
            case ARENA -> ArenaSet.INSTANCE;
            case HF_STORY -> com.melmelix.flashback.hellfire.story.StorySet.INSTANCE;
            case WAKANDA_SIEGE -> SiegeSets.MEMORY;
            case ANCESTRAL -> SiegeSets.PLANE;
            case WATCHER_REALM -> WatcherSets.REALM;
            case DEAD_EARTH -> WatcherSets.DEAD_EARTH;
        };
    }

    @Override public int minY() { return 0; }
    /**
     * The realm as a whole spans y 0..255; each set narrows this with its own minY and maxY.
     */
    @Override public int maxY() { return 255; }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Samples the chunk's centre column, so chunk 2 is judged at block 40. A chunk straddling
        // two areas belongs wholly to the area at its centre.
        FlashbackLayout.Area a = FlashbackLayout.areaAt(chunkX * 16 + 8, chunkZ * 16 + 8);
        return a != null && set(a) != null;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        FlashbackLayout.Area a = FlashbackLayout.areaAt(x, z);
        FlashbackSet s = a == null ? null : set(a);
        // A y outside the set's own range returns null, the same as an area with no set.
        if (s == null || y < s.minY() || y > s.maxY()) return null;
        return s.at(FlashbackLayout.localX(x), y, FlashbackLayout.localZ(z));
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        // Uses the same centre-column sampling as touches, so a chunk is populated only by the
        // area that claimed it.
        FlashbackLayout.Area a = FlashbackLayout.areaAt(chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8);
        FlashbackSet s = a == null ? null : set(a);
        if (s != null) s.populate(level, chunk);
    }

    @Override public boolean alwaysLand() { return true; }

    /**
     * Lands at block (0, 64, 0).
     */
    @Override public BlockPos landing() { return new BlockPos(0, 64, 0); }
}
