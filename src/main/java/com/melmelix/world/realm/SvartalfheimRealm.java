package com.melmelix.world.realm;

import com.melmelix.registry.ModBlocks;
import com.melmelix.svartalfheim.DarkElfEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Svartalfheim: the terrain of {@link SvartalfheimShape}, mapped from palette indices to
 * block states, with dark elf guards placed by {@link #populate}.
 */
public class SvartalfheimRealm extends Realm {

    /** The lectern's position. */
    public static final BlockPos LECTERN = new BlockPos(-22, 67, -150);

    /** The dark elf guards' standing spots and facing yaws, from {@link SvartalfheimShape}. */
    public static final Vec3[] GUARDS;
    /**
     * A copy, so changes made through this array do not reach SvartalfheimShape's array.
     */
    public static final float[] GUARD_YAWS = SvartalfheimShape.GUARD_YAWS.clone();

    static {
        double[][] g = SvartalfheimShape.GUARDS;
        GUARDS = new Vec3[g.length];
        // Each entry is read as x, y, z; GUARD_YAWS is indexed the same way.
        for (int i = 0; i < g.length; i++) GUARDS[i] = new Vec3(g[i][0], g[i][1], g[i][2]);
    }

    /** The dungeon's bounds, covering its last blocks. */
    public static final AABB DUNGEON;
    static { int[] b = SvartalfheimShape.dungeonBox();
        // The +1 on the upper bounds makes the box cover the far blocks completely, since the
        // bounds are block coordinates.
        DUNGEON = new AABB(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1); }

    /** Palette index -> the state we place. Index 0 is unused: {@link #at} leaves those blocks alone. */
    private static volatile BlockState[] states;

    /**
     * Built lazily because the mod block's registry entry has to exist first. A race can build it
     * twice, which gives equal contents, and volatile publishes the filled array.
     */
    private static BlockState[] states() {
        BlockState[] s = states;
        if (s != null) return s;
        // Size 27 covers indices 0..26. A palette value above 26 throws, and a negative byte does
        // the same.
        s = new BlockState[27];
        s[1] = Blocks.AIR.defaultBlockState();
        s[2] = Blocks.TUFF.defaultBlockState();
        s[3] = Blocks.BASALT.defaultBlockState();
        s[4] = Blocks.BLACKSTONE.defaultBlockState();
        s[5] = Blocks.DEEPSLATE.defaultBlockState();
        s[6] = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        s[7] = Blocks.COARSE_DIRT.defaultBlockState();
        s[8] = Blocks.GRAVEL.defaultBlockState();
        s[9] = Blocks.SOUL_SOIL.defaultBlockState();
        s[10] = Blocks.DEAD_BUSH.defaultBlockState();
        s[11] = Blocks.SMOOTH_BASALT.defaultBlockState();
        s[12] = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        s[13] = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        s[14] = Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        s[15] = Blocks.DEEPSLATE_TILES.defaultBlockState();
        s[16] = Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        s[17] = Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        s[18] = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        s[19] = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        s[20] = Blocks.IRON_BARS.defaultBlockState();
        s[21] = Blocks.CHAIN.defaultBlockState();
        s[22] = Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        s[23] = Blocks.SHROOMLIGHT.defaultBlockState();
        s[24] = ModBlocks.RUNE_STONE.get().defaultBlockState();
        s[25] = Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, Direction.SOUTH)
                .setValue(LecternBlock.HAS_BOOK, true);
        s[26] = Blocks.POLISHED_BASALT.defaultBlockState();
        states = s;
        return s;
    }

    @Override public int minY() { return 40; }
    @Override public int maxY() { return 224; }

    /** The terrain covers every chunk. */
    @Override public boolean touches(int cx, int cz) { return true; }

    /** Arrival at (52,-4), one block above the ground there. */
    @Override public BlockPos landing() {
        int x = 52, z = -4;
        // The landing height follows the terrain at that column rather than a fixed y.
        return new BlockPos(x, SvartalfheimShape.groundAt(x, z) + 1, z);
    }

    @Override public BlockState at(int x, int y, int z) {
        // palette index 0 means: leave the existing block
        byte m = SvartalfheimShape.at(x, y, z);
        // Index 1 is explicit air, which clears blocks, unlike index 0.
        return m == 0 ? null : states()[m];
    }

    /** Spawns each dark elf guard in the chunk that contains its spot, facing its yaw. */
    @Override public void populate(WorldGenLevel level, ChunkPos chunk) {
        for (int i = 0; i < GUARDS.length; i++) {
            Vec3 at = GUARDS[i];
            // Each guard is spawned only from the chunk that contains it. A rebuild that
            // repopulates that chunk spawns the guard again.
            if (!inChunk(chunk, at.x, at.z)) continue;
            DarkElfEntity elf = DarkElfEntity.create(level.getLevel(), at, GUARD_YAWS[i]);
            if (elf != null) level.addFreshEntity(elf);
        }
    }
}
