package com.melmelix.latveria;

import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ground and buildings of Doomstadt, generated procedurally.
 *
 * <p>{@link DoomstadtPlan} places the built blocks; around them lies the
 * terrain. Per-column values are cached per thread so they are computed once
 * per column rather than once per block.
 */
public final class Earth828Realm extends Realm {

    private static final int TREE_SPAN = 20;

    @Override public int minY() { return 64; }
    @Override public int maxY() { return 255; }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Tests the chunk centre, 8 blocks in, after converting it to layout coordinates.
        int x = DoomstadtLayout.localX(chunkX * 16 + 8, chunkZ * 16 + 8);
        int z = DoomstadtLayout.localZ(chunkX * 16 + 8, chunkZ * 16 + 8);
        return Math.abs(x) < 2724
                && Math.abs(z) < 2724;
    }

    // ---- the per-column cache

    private static final class Column {
        /**
         * MIN_VALUE marks an unfilled cache so the first lookup always computes the column.
         */
        int x = Integer.MIN_VALUE;
        int z;
        int top;
        int slope;
        boolean water;
        boolean firs;
        /** Reused for every column. */
        final byte[] fir = new byte[TREE_SPAN];
    }

    private static final ThreadLocal<Column> COLUMN = ThreadLocal.withInitial(Column::new);

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    @Override
    public BlockState at(int x, int y, int z) {
        int lx = DoomstadtLayout.localX(x, z);
        int lz = DoomstadtLayout.localZ(x, z);
        // Layout heights are measured from world y 128, so ly -50 is y 78.
        int ly = y - 128;

        // Blocks placed by the plan win.
        int code = DoomstadtPlan.at(lx, ly, lz);
        // Code 0 means the plan places nothing here and code 1 means forced air; every other code
        // is a block the plan sets.
        if (code != 0 && code != 1) {
            return DoomstadtPalette.state(code);
        }

        Column c = column(lx, lz);

        // Air in the plan clears down to the ground or the water line.
        if (code == 1) {
            // Forced air carves only from the ground top or the water line down to the ground,
            // whichever is higher; above that null is returned.
            return ly <= Math.max(c.top, -49) ? AIR : null;
        }

        if (ly > c.top) {
            // Code 36 fills water columns up to ly -50; above ground elsewhere, ly -49 and lower
            // is air.
            if (c.water && ly <= -50) {
                return DoomstadtPalette.state(36);
            }
            if (ly <= -49) {
                return AIR;
            }
            // k counts blocks above the ground top, indexing the tree pattern filled for this
            // column.
            int k = ly - c.top - 1;
            if (c.firs && k >= 0 && k < c.fir.length && c.fir[k] != 0) {
                return DoomstadtPalette.state(c.fir[k]);
            }
            return null;
        }
        // Below ly -49, columns whose ground reaches that height return null.
        if (ly < -49 && c.top >= -49) {
            return null;
        }

        // The slope is only needed near the surface; work it out once per column.
        if (c.top - ly <= 16 && c.slope < 0) {
            c.slope = DoomstadtTerrain.slope(lx, lz, c.top);
        }
        return DoomstadtPalette.state(DoomstadtTerrain.groundCode(lx, ly, lz, c.top, Math.max(0, c.slope)));
    }

    private static Column column(int lx, int lz) {
        Column c = COLUMN.get();
        // One cached column per thread, so generation threads never share a cache; a new x or z
        // recomputes it all.
        if (c.x != lx || c.z != lz) {
            c.x = lx;
            c.z = lz;
            c.top = DoomstadtTerrain.ground(lx, lz);
            c.slope = -1;
            c.water = DoomstadtTerrain.water(lx, lz, c.top);
            c.firs = DoomstadtTerrain.firColumn(lx, lz, c.top + 1, c.fir);
        }
        return c;
    }

    @Override public boolean alwaysLand() { return true; }

    /** Where players are set down. */
    @Override
    public BlockPos landing() {
        // Same point as Earth828's arrival.
        double[] point = DoomstadtLayout.worldPoint(102.5, -24.5);
        return BlockPos.containing(point[0], 106.0, point[1]);
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
    }
}
