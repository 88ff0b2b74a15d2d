package com.melmelix.westview;

import com.melmelix.registry.ModEntities;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.RealmNoise;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Westview pocket realm: a floating island with a house, a fenced yard and a single tree,
 * surrounded by a ring of floating shards over the void.
 */
public class WestviewRealm extends Realm {

    /** Ground line. */
    public static final int TOP = 80;
    /** Base radius of the island. */
    public static final double R = 26.0D;
    /** Half-extents of the house footprint. */
    public static final int HX = 6;
    /**
     * With HX 6 the footprint is x -6..6 and z -5..5, 13 by 11.
     */
    public static final int HZ = 5;
    /** Y level above which the roof starts. */
    public static final int WALL = 90;

    /** Home position of the Vision in the realm. */
    public static final Vec3 VISION_HOME = new Vec3(0.5, TOP + 2, 2.5);

    /** Centre of the realm; the arena entity is placed here. */
    public static final Vec3 CENTRE = new Vec3(VISION_HOME.x, TOP + 2, 0.5);

    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SIDING = Blocks.SMOOTH_QUARTZ.defaultBlockState();       // chalk-white wall
    private static final BlockState TRIM = Blocks.STRIPPED_BIRCH_LOG.defaultBlockState();    // corner posts
    private static final BlockState ROOF = Blocks.DEEPSLATE_TILES.defaultBlockState();
    private static final BlockState FLOOR = Blocks.OAK_PLANKS.defaultBlockState();
    private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();
    private static final BlockState CRACK = Blocks.RED_STAINED_GLASS.defaultBlockState();

    @Override public int minY() { return TOP - 40; }
    @Override public int maxY() { return TOP + 30; }

    @Override public boolean touches(int chunkX, int chunkZ) {
        // Island and shards stay within radius 60; chunk centres within 80 on both axes cover that
        // with room to spare.
        return Math.abs(chunkX * 16 + 8) < 80 && Math.abs(chunkZ * 16 + 8) < 80;
    }

    @Override public boolean alwaysLand() { return true; }

    @Override public BlockPos landing() {
        return new BlockPos(0, TOP + 1, -14);
    }

    /** Island edge radius at a point: a five-lobed outline roughened by noise. */
    private static double edge(double x, double z) {
        double a = Math.atan2(z, x);
        // A radius from about 19.6 to 26 from the lobes, less up to 5 from noise.
        return R * (0.86 + 0.14 * Math.sin(a * 5 + 1.1)) - RealmNoise.fbm(x, z, 7, 2, 61) * 5.0;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        double r = Math.hypot(px, pz);

        // The house takes precedence over the terrain.
        BlockState house = house(x, y, z);
        // Checked before the edge test so the house is carved out whatever the terrain gives.
        if (house != null) return house;

        double e = edge(px, pz);
        if (r <= e) {
            // Island: grass over dirt over stone, deeper toward the middle.
            double under = 4.0 + (e - r) * 1.3 + RealmNoise.fbm(x, z, 5, 2, 62) * 8.0;
            if (y == TOP) {
                // Red glass cracks along noise ridges, away from the centre.
                boolean seam = RealmNoise.ridge(x, z, 13.0, 63) > 0.965 && r > 9;
                // A stone-brick path leads away from the porch.
                return seam ? CRACK
                        : (Math.abs(x) <= 1 && z < -5 && z > -26 ? Blocks.STONE_BRICKS.defaultBlockState() : GRASS);
            }
            // The top 2 blocks under the grass are dirt and the rest is stone.
            if (y < TOP && y > TOP - under) return y > TOP - 3 ? DIRT : STONE;
            if (y == TOP + 1) {
                BlockState trunk = tree(x, y, z);
                return trunk != null ? trunk : yard(x, z, r);
            }
            if (y > TOP + 1 && y <= TOP + 9) return tree(x, y, z);
            return null;
        }

        // Beyond the island edge: floating shards.
        return shard(x, y, z, r);
    }

    /** The yard on the island top: a birch fence ring with a gate gap, and scattered poppies and dandelions. */
    private static BlockState yard(int x, int z, double r) {
        // Fence ring at radius 18, left open where the path crosses it.
        if (Math.abs(r - 18.0) < 0.5 && (Math.abs(x) > 1 || z >= 0)) return Blocks.BIRCH_FENCE.defaultBlockState();
        double n = RealmNoise.hash(x, z, 64);
        // hash below 0.03 gives flowers: the lower half poppies, the upper half dandelions.
        if (r > 8 && r < 17 && n < 0.03) return n < 0.015 ? Blocks.POPPY.defaultBlockState() : Blocks.DANDELION.defaultBlockState();
        return null;
    }

    /** The yard's single oak tree. */
    private static BlockState tree(int x, int y, int z) {
        int TX = 11, TZ = -9;
        int dx = x - TX, dz = z - TZ;
        if (dx == 0 && dz == 0 && y - TOP <= 6) return Blocks.OAK_LOG.defaultBlockState();
        // Crown: a ball of persistent leaves around the top of the trunk.
        if (y - TOP >= 5 && y - TOP <= 8
                && dx * dx + dz * dz + (y - TOP - 6) * (y - TOP - 6) <= 9)
            return Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        return null;
    }

    /** The house, or null for terrain. Footprint 13x11, two floors under a gable roof. */
    private static BlockState house(int x, int y, int z) {
        int ax = Math.abs(x);
        // Porch: plank floor, fenced sides and a slab roof in front of the house.
        if (z >= -8 && z < -5 && ax <= 4) {
            if (y == TOP + 1) return FLOOR;
            if (ax == 4 && y >= TOP + 2 && y <= TOP + 4) return Blocks.BIRCH_FENCE.defaultBlockState();
            if (y == TOP + 5) return Blocks.DARK_OAK_SLAB.defaultBlockState();
            // Clears porch air so terrain items such as the path or flowers cannot show through.
            if (y > TOP + 1 && y < TOP + 5) return Blocks.AIR.defaultBlockState();
        }
        if (ax <= HX && Math.abs(z) <= HZ) {
            // The house has a stone base at the ground line and a plank floor above it.
            if (y == TOP || y == TOP + 1) return y == TOP ? STONE : FLOOR;
            if (y > WALL) return roof(x, y, z);
            // Below the ground line the terrain takes over inside the footprint.
            if (y < TOP) return null;
            boolean wall = ax == HX || Math.abs(z) == HZ;
            // Upper floor, with a stairwell opening.
            if (y == TOP + 6) {
                // Floor gap at x 5, z -3..0 over the stair.
                return wall ? TRIM : (x == 5 && z >= -3 && z <= 0 ? Blocks.AIR.defaultBlockState() : FLOOR);
            }
            if (wall) {
                // Corner trim columns.
                if (ax == HX && Math.abs(z) == HZ) return TRIM;
                int hh = y - TOP;
                // Front door in the porch-side wall.
                if (z == -HZ && ax <= 1 && hh >= 2 && hh <= 4) {
                    return ax == 0 && hh <= 4 ? Blocks.AIR.defaultBlockState() : SIDING;
                }
                // Window bands on both floors.
                boolean win = (hh == 3 || hh == 4 || hh == 8 || hh == 9)
                        && (ax >= 3 && ax <= 4
                            || Math.abs(z) >= 2 && Math.abs(z) <= 3 && ax == HX);
                return win ? GLASS : SIDING;
            }
            int hh = y - TOP;
            // Furnishings: cabinet, carpet, TV, console and lamps.
            if (x == 0 && z == 2 && (hh == 2 || hh == 3)) {
                // Takes the cabinet state if one is given; when it is null the normal interior
                // fills the space.
                BlockState cab = VisionQuest.cabinetState(hh == 3);
                if (cab != null) return cab;
            }
            if (hh == 2) {
                if (z == 4 && ax <= 2) return Blocks.RED_WOOL.defaultBlockState();          // carpet
                if (z == -2 && ax <= 1) return Blocks.BLACK_CONCRETE.defaultBlockState();   // tv
                if (x == -4 && z == 3) return Blocks.LANTERN.defaultBlockState();           // lamp
                if (x == 5 && z >= -3 && z <= 0) return Blocks.OAK_PLANKS.defaultBlockState();
            }
            if (hh == 3 && z == -2 && x == 0) return Blocks.GRAY_CONCRETE.defaultBlockState();  // console
            // Stair along the east wall up to the opening in the upper floor.
            if (x == 5 && hh >= 3 && hh <= 5 && z >= -3 && z <= 0
                    && (hh - 2) <= -z) return Blocks.OAK_PLANKS.defaultBlockState();
            if (hh == 7 && x == -4 && z == 3) return Blocks.LANTERN.defaultBlockState();
            return Blocks.AIR.defaultBlockState();
        }
        // Roof overhang one block past the walls.
        if (ax <= HX + 1 && Math.abs(z) <= HZ + 1 && y > WALL) return roof(x, y, z);
        return null;
    }

    /** Gable roof course at level y above the walls; null = not a roof voxel. The ridge runs along x. */
    private static BlockState roof(int x, int y, int z) {
        int yy = y - WALL - 1;                           // 0 = first roof course over the wall
        // Each course steps in one block: the first course is at |z|=6 over the overhang,
        // narrowing to the ridge at |z|=0.
        int h = HZ + 1 - yy;
        if (h < 0) return null;
        int az = Math.abs(z);
        if (az == h) return ROOF;
        if (az < h) {
            int ax = Math.abs(x);
            // Fills the triangular gable ends at x ±6 and leaves the attic hollow.
            if (ax > HX) return null;
            return ax >= HX ? SIDING : Blocks.AIR.defaultBlockState();  // gable ends, air inside
        }
        return null;
    }

    /** Floating shards in a ring beyond the island, at most one per grid cell. */
    private static BlockState shard(int x, int y, int z, double r) {
        if (r < R + 4 || r > 60) return null;
        // floorDiv keeps the 11-block cells aligned for negative coordinates.
        int gx = Math.floorDiv(x, 11), gz = Math.floorDiv(z, 11);      // sparse grid
        double h = RealmNoise.hash(gx, gz, 65);
        if (h > 0.45) return null;                                     // most cells stay empty
        // Centre jitters ±2.5 blocks in the cell, so a shard of size 3.6 or less stays within it.
        double cx = gx * 11 + 5.5 + (RealmNoise.hash(gx, gz, 66) - 0.5) * 5.0;
        double cz = gz * 11 + 5.5 + (RealmNoise.hash(gx, gz, 67) - 0.5) * 5.0;
        double cy = TOP - 6 + RealmNoise.hash(gx, gz, 68) * 22.0;
        double size = 1.2 + RealmNoise.hash(gx, gz, 69) * 2.4;
        // y is weighted 1.6 so shards come out flattened vertically.
        double d = Math.sqrt((x + 0.5 - cx) * (x + 0.5 - cx) + (y + 0.5 - cy) * (y + 0.5 - cy) * 1.6
                + (z + 0.5 - cz) * (z + 0.5 - cz));
        if (d > size) return null;
        if (h < 0.08) return y + 0.5 > cy ? SIDING : TRIM;             // pale fragments
        // Other shards: grass cap over dirt over stone.
        return y + 0.5 > cy + size * 0.5 ? GRASS : (y + 0.5 > cy ? DIRT : STONE);
    }

    /** Places the arena entity in the chunk that contains the realm centre. */
    @Override public void populate(WorldGenLevel level, ChunkPos chunk) {
        // Only the one chunk holding the centre spawns the arena, so it appears once.
        if (inChunk(chunk, CENTRE.x, CENTRE.z)) {
            WestviewArena arena = new WestviewArena(ModEntities.WESTVIEW_ARENA.get(), level.getLevel());
            arena.moveTo(CENTRE.x, CENTRE.y, CENTRE.z, 0f, 0f);
            level.addFreshEntity(arena);
        }
    }
}
