package com.melmelix.space.depot;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.mars.MarsBlocks;
import com.melmelix.space.mars.gen.MMat;
import com.melmelix.space.mars.gen.OutpostPlan;
import com.melmelix.space.planet.PlanetFeatures;
import com.melmelix.space.planet.Planets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/**
 * The Europa refuel outpost: built from {@link OutpostPlan} around the world origin, on the terrain
 * height found there, within an area reserved through {@link PlanetFeatures}.
 */
public final class EuropaOutpost {

    private EuropaOutpost() {}

    static final int HAB_X = 15;
    static final int HAB_R = 5;
    /** Half-extent of the area the outpost reserves and may build in. */
    static final int REACH = HAB_X + HAB_R + 2;

    /**
     * MIN_VALUE marks 'no outpost'; place() skips every chunk while it holds.
     */
    private static int floor = Integer.MIN_VALUE;
    private static boolean registered;

    public static synchronized void init() {
        // Guarded and synchronized so repeat calls never reserve or register a second time.
        if (registered) return;
        registered = true;
        floor = PlanetFeatures.height(SpaceSystem.Body.EUROPA, 0, 0);
        // A negative height means no usable terrain at the origin, so nothing is reserved or
        // built.
        if (floor < 0) return;
        // The outpost is centred on the origin with a half-extent of REACH = 15 + 5 + 2 = 22
        // blocks.
        PlanetFeatures.reserve(SpaceSystem.Body.EUROPA, 0, 0, REACH, floor);
        PlanetFeatures.register(SpaceSystem.Body.EUROPA, EuropaOutpost::place);
    }

    public static boolean isEuropa(Level level) {
        return level != null && Planets.EUROPA != null && level.dimension() == Planets.EUROPA;
    }

    public static BlockPos pad() {
        // One block above the floor; before init, floor is MIN_VALUE and this position is
        // meaningless.
        return new BlockPos(0, floor + 1, 0);
    }

    static void place(WorldGenLevel level, int cx, int cz) {
        int x0 = cx << 4, z0 = cz << 4;
        // Skips chunks entirely outside the box from -REACH to REACH-1 on both axes, e.g. x0 = 32
        // is past 21.
        if (floor == Integer.MIN_VALUE || x0 > REACH - 1 || x0 + 15 < -REACH || z0 > REACH - 1 || z0 + 15 < -REACH) {
            return;
        }
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // The plan spans one block below the floor to 12 above it.
                for (int y = floor - 1; y <= floor + 12; y++) {
                    MMat m = OutpostPlan.at(x, y, z, floor);
                    if (m == null) continue;                 // not part of the outpost: leave as is
                    mp.set(x, y, z);
                    // air is only written where something would need clearing
                    if (m != MMat.AIR || !level.isEmptyBlock(mp)) {
                        // Flag 2 sends a client update without neighbour updates during world
                        // generation.
                        level.setBlock(mp, MarsBlocks.get(m), 2);
                    }
                }
            }
        }
    }
}
