package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.interior.gen.IMat;
import com.melmelix.space.ship.interior.gen.InteriorPlan;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a located interior ({@link ShipInteriors.Interior}) from its stored
 * plan: places the blocks into the interiors level and marks it built. An
 * interior that is already built returns true untouched.
 */
public final class InteriorBuilder {
    /** Block update flags: notify clients, skip neighbour shape updates. */
    private static final int FLAGS = 18;

    /**
     * FLAGS is 2 | 16: send the change to clients and skip neighbour shape updates. Because of
     * that, shape-dependent states such as bar connections are set here rather than left to the
     * world.
     */
    private InteriorBuilder() {}

    /** Place everything; mark {@code built}. True once it IS built. */
    public static boolean ensure(MinecraftServer server, ShipInteriors data,
                                 ShipInteriors.Interior in) {
        // builtVersion 2 is the current build; a negative value means the interior was never
        // built.
        if (in.builtVersion == 2) return true;
        ServerLevel level = server.getLevel(ShipInteriors.LEVEL);
        if (level == null) return false;
        // A plan that outgrew its plot would build into a neighbour's; refuse it.
        if (!ShipInteriors.fits(in)) {
            LogUtils.getLogger().error(
                    "Ship interiors: the tier {} plan doesn't fit interior {}'s "
                            + "plot; not built", in.tier(), in.id());
            return false;
        }

        // Anything that is neither current nor negative is an older build, which gets the partial
        // rebuild below.
        boolean fresh = in.builtVersion < 0;
        InteriorPlan.Plan plan = in.plan();
        InteriorPlan.Grid g = plan.grid();
        BlockPos o = in.origin();

        // Load the target chunks first.
        for (int cx = (o.getX() + g.minX) >> 4; cx <= (o.getX() + g.maxX) >> 4; cx++) {
            // >> 4 rounds toward negative infinity, so negative coordinates land in the right
            // chunk: x = -1 gives chunk -1, not 0. Loading every chunk the grid spans first keeps
            // getBlockState and setBlock away from unloaded chunks.
            for (int cz = (o.getZ() + g.minZ) >> 4; cz <= (o.getZ() + g.maxZ) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }

        net.minecraft.core.BlockPos.MutableBlockPos p =
                new net.minecraft.core.BlockPos.MutableBlockPos();
        // A fresh build places every cell; a rebuild places only structural
        // cells and the cells the plan added.
        g.forEach((x, y, z, code) -> {
            IMat m = InteriorPlan.mat(code);
            boolean added = !fresh && plan.isAdded(x, y, z);
            // On a rebuild, furniture and fittings already placed are left as they stand; only
            // structure and newly added cells are written.
            if (!fresh && !m.structural() && !added) return; // non-structural cells aren't rebuilt
            p.set(o.getX() + x, o.getY() + y, o.getZ() + z);
            BlockState s = InteriorBlocks.state(in.tier(), code);
            // Bars are placed without shape updates, so their four side connections are worked out
            // here from the plan's neighbours.
            if (m == IMat.BARS) {
                s = s
                    .setValue(net.minecraft.world.level.block.state.properties
                        .BlockStateProperties.NORTH, joins(g, x, y, z - 1))
                    .setValue(net.minecraft.world.level.block.state.properties
                        .BlockStateProperties.SOUTH, joins(g, x, y, z + 1))
                    .setValue(net.minecraft.world.level.block.state.properties
                        .BlockStateProperties.WEST,  joins(g, x - 1, y, z))
                    .setValue(net.minecraft.world.level.block.state.properties
                        .BlockStateProperties.EAST,  joins(g, x + 1, y, z));
            }
            // Comparing states by identity works because each state is a single shared instance.
            BlockState now = level.getBlockState(p);
            // Skip cells already in this state, and bays already holding the
            // same bay block.
            if (now == s || (now.getBlock() == s.getBlock()
                    && s.getBlock() instanceof ModuleBayBlock)) return;
            // On an added cell, break (and drop) whatever non-hull block stands there.
            if (added && !now.isAir() && !isHull(now)) level.destroyBlock(p, true);
            // Flag 2 sends the change to watching clients.
            level.setBlock(p, s, FLAGS);
        });

        // The interior is marked built only after every cell has been placed. An early return
        // above leaves it unbuilt, so the next call tries again.
        data.built(in, 2);
        return true;
    }

    /** The hull blocks an added cell may overwrite; decided by
     *  {@link InteriorGuard#isHull(BlockState)}. */
    private static boolean isHull(BlockState s) {
        return com.melmelix.space.ship.interior.InteriorGuard.isHull(s);
    }

    /** Should iron bars JOIN toward this neighbour? Other bars do, and solid
     *  material other than furniture. */
    private static boolean joins(InteriorPlan.Grid g, int x, int y, int z) {
        // The neighbour is read from the plan, not the world, so the connections match the planned
        // layout even where the world differs.
        IMat n = g.mat(x, y, z);
        // Solid furniture is excluded, so bars don't reach toward beds, chests, stairs, seats,
        // sofas or tables.
        return n == IMat.BARS
                || (n.solid() && n != IMat.TABLE && n != IMat.SEAT
                        && n != IMat.SOFA && n != IMat.STAIRS
                        && n != IMat.BED
                        && n != IMat.CHEST && n != IMat.TRAPPED_CHEST);
    }
}
