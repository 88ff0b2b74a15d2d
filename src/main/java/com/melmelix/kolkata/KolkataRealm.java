/*
 * Decides per chunk and per block which generator covers a position. The checks run in a fixed
 * order: NYC, Jotunheim, mock Asgard, the facility and finally the city, and the first region that
 * matches wins. The same order is used in touches and at, so a position is always claimed by the
 * same generator. Mock Asgard produces no block states here; its chunks are built directly into
 * the level by populate.
 */
package com.melmelix.kolkata;

import com.melmelix.kolkata.maze.MazePlan;
import com.melmelix.kolkata.plan.CityPlan;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Kolkata realm: the city, the facility with its maze and hunt rooms, and
 * the NYC, Jotunheim and mock Asgard regions that share it.
 */
public class KolkataRealm extends Realm {
    @Override
    public int minY() {
        // The expression evaluates to 4.
        return Math.min(Math.min(52, 4), 44);
    }

    @Override
    public int maxY() {
        return Math.max(319, 318);
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Region tests use the chunk's centre block, so a chunk is assigned wholly to whichever
        // region contains its centre.
        int x = chunkX * 16 + 8, z = chunkZ * 16 + 8;
        if (com.melmelix.mischief.nyc.NycCity.region(x, z))
            return com.melmelix.mischief.nyc.NycCity.touches(chunkX, chunkZ);
        if (com.melmelix.pointbreak.jotun.Jotunheim.region(x))
            return com.melmelix.pointbreak.jotun.Jotunheim.touches(chunkX, chunkZ);
        if (com.melmelix.pointbreak.MockAsgard.region(x))
            return com.melmelix.pointbreak.MockAsgard.touches(chunkX, chunkZ);
        // The facility covers a box from x 6120 to 6368 with |z| at most 40, plus any chunk that a
        // hunt room or the maze reaches.
        if (Kolkata.facility(x)) {
            int fx0 = 6120;
            int fx1 = 6144 + Math.max(140, 224);
            return (x >= fx0 && x <= fx1 && Math.abs(z) <= 40)
                    || HuntRooms.touches(chunkX, chunkZ)
                    || MazePlan.touches(chunkX, chunkZ);
        }
        // Outside every other region, the city covers a square of half-width 240 centred on the
        // origin.
        int maxR = Math.max(Math.abs(x), Math.abs(z));
        return maxR <= 240;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        if (com.melmelix.mischief.nyc.NycCity.region(x, z))
            return com.melmelix.mischief.nyc.NycCity.at(x, y, z);
        if (com.melmelix.pointbreak.jotun.Jotunheim.region(x))
            return com.melmelix.pointbreak.jotun.Jotunheim.at(x, y, z);
        // Returns null here because populate builds these blocks instead.
        if (com.melmelix.pointbreak.MockAsgard.region(x))
            return null; // built in populate
        // Maze coordinates are passed shifted by 6144 on x. The maze takes precedence over the
        // hunt-room band, and the facility plan fills whatever is left.
        int code = !Kolkata.facility(x) ? CityPlan.at(x, y, z)
                : MazePlan.owns(x - 6144, y, z) ? MazePlan.at(x - 6144, y, z)
                : HuntRooms.copyBand(z) ? HuntRooms.at(x, y, z) : FacilityPlan.at(x, y, z);
        // The AIR code becomes null instead of an air state.
        return code == KolkataCodes.AIR ? null : KolkataPalette.state(code);
    }

    @Override
    public void populate(net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.ChunkPos chunk) {
        // Uses the chunk's centre x, the same point that touches tests.
        if (com.melmelix.pointbreak.MockAsgard.region(chunk.getMinBlockX() + 8))
            com.melmelix.pointbreak.MockAsgard.build(level, chunk);
    }

    @Override
    public boolean alwaysLand() {
        return true;
    }

    @Override
    public BlockPos landing() {
        // containing floors the coordinates, giving block position 66, 64, 0.
        return BlockPos.containing(66.5, 64, 0.5);
    }
}
