package com.melmelix.world.realm;

import com.melmelix.chambers.ChamberEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.chambers.RuneBlock;
import com.melmelix.registry.ModBlocks;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Chambers: a dome-shaped cavern in dark stone with a rune-stone
 * dais at its center, a barrier column over the dais, and Malekith
 * waiting beside it. The Aether is registered at the center of the
 * cavern, once per world.
 */
public class ChambersRealm extends Realm {

    /**
     * Floor height of the cavern; the dais sits at F + 1 and the landing spot stands on it.
     */
    public static final int F = 64;
    /** Half-width of the realm's square footprint. */
    public static final int SHELL = 34;
    public static final double CAVE_R = 22.0;
    public static final int CAVE_H = 22;
    public static final double PLATFORM_R = 8.5;
    /** Bounds of the barrier column over the center of the dais. */
    public static final int COLUMN_LO = -2;
    public static final int COLUMN_HI = 1;
    public static final int COLUMN_TOP = F + 13;

    /** Rune stones form two rings on the dais, with short spokes every 30 degrees between them. */
    public static boolean isRune(int x, int z) {
        // Distances are taken from block centers, hence the +0.5 on each axis.
        double d = Math.hypot(x + 0.5, z + 0.5);
        // Rings of rune stone at radii 4.0 and 7.2, each one block wide.
        if (Math.abs(d - 4.0) < 0.5
                || Math.abs(d - 7.2) < 0.5) {
            return true;
        }
        // The angle is shifted into the range 0 to 360. A spoke block lies within 4.5 degrees of a
        // multiple of 30, between the rings, at an odd rounded distance (5), so the spokes are
        // dotted.
        double a = Math.toDegrees(Math.atan2(z + 0.5, x + 0.5)) + 180;
        return d > 4.6 && d < 6.6
                && Math.abs(a - Math.round(a / 30) * 30.0) < 4.5
                && (int) Math.round(d) % 2 == 1;
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Compares each chunk's center with the footprint half-width plus half a chunk, so every
        // chunk that overlaps the square counts.
        return Math.abs(chunkX * 16 + 8) <= SHELL + 8
                && Math.abs(chunkZ * 16 + 8) <= SHELL + 8;
    }

    @Override
    public int minY() {
        return F - 8;
    }

    @Override
    public int maxY() {
        return F + 32;
    }

    @Override
    public boolean alwaysLand() {
        return true;
    }

    @Override
    public BlockPos landing() {
        return new BlockPos(0, F + 1, 15);
    }

    @Override
    public BlockState at(int x, int y, int z) {
        // Outside the square footprint the realm places nothing.
        if (Math.abs(x) > SHELL || Math.abs(z) > SHELL) {
            return null;
        }
        double d = Math.hypot(x + 0.5, z + 0.5);
        // Noise shifts the cavern wall by up to five blocks so the dome is uneven.
        double wobble = RealmNoise.fbm(x, z * 1.3 + y, 9, 2, 31) * 5.0;
        double h = y - F;
        // The dome rises CAVE_H above the floor but reaches only one block below it, so the cavern
        // is flattened underneath.
        double ry = h >= 0 ? CAVE_H : 1.0;
        boolean shell = (d * d) / ((CAVE_R + wobble - 2.5) * (CAVE_R + wobble - 2.5))
                + (h * h) / (ry * ry) < 1.0;
        // Only points in the dome at or above floor level are hollowed; the small tolerance keeps
        // h = 1 from missing by rounding.
        boolean hollow = shell && h >= 1 - 1e-3;
        // The dais with its rune rings, one block above the floor.
        if (h >= 1 && h <= 1 && d <= PLATFORM_R) {
            return isRune(x, z)
                    ? ModBlocks.RUNE_STONE.get().defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        }
        // The floor right around the dais.
        if (h == 0 && d <= PLATFORM_R + 0.6) {
            return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        // A barrier column rising over the center of the dais.
        if (x >= COLUMN_LO && x <= COLUMN_HI && z >= COLUMN_LO && z <= COLUMN_HI
                && y > F + 1 && y <= COLUMN_TOP) {
            return Blocks.BARRIER.defaultBlockState();
        }
        if (hollow) {
            return Blocks.AIR.defaultBlockState();
        }
        // Floor level: deepslate tiles; the rest of the shell is mixed dark stone.
        if (h == 0) {
            return RealmNoise.hash(x, z, 32) < 0.5
                    ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                    : Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        }
        double n = RealmNoise.hash(x * 5 + y, z, 33);
        return n < 0.5 ? Blocks.DEEPSLATE.defaultBlockState()
                : n < 0.75 ? Blocks.BLACKSTONE.defaultBlockState()
                : n < 0.9 ? Blocks.BASALT.defaultBlockState()
                : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        if (inChunk(chunk, 0.0, 0.0)) {
            // The chunk holding the origin spawns the chamber entity and registers the Aether; the
            // registry check keeps it to one placement per world.
            level.addFreshEntity(ChamberEntity.create(level.getLevel()));
            ArtifactRegistry reg = ArtifactRegistry.get(level.getLevel());
            if (!reg.isPlaced("aether")) {
                reg.placed("aether", level.getLevel().dimension(),
                        new BlockPos(0, F + 6, 0));
            }
        }
        // Malekith stands 13 blocks north of the center, on the dais level.
        if (inChunk(chunk, 0.5, -12.5)) {
            MalekithEntity malekith = ModEntities.MALEKITH.get().create(level.getLevel());
            if (malekith != null) {
                malekith.moveTo(0.5, F + 1, -12.5, 0, 0);
                malekith.arm();
                level.addFreshEntity(malekith);
            }
        }
    }
}
