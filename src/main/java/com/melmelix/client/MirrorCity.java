package com.melmelix.client;

import com.melmelix.sanctum.SanctumLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The Mirror City: the Sanctum layout carved into twelve pieces, plus tower
 *  shapes. All shapes are deterministic functions of coordinates and seeds. */
public final class MirrorCity {

    private MirrorCity() {
    }

    /** Number of pieces the Sanctum is carved into. */
    public static final int PIECES = 12;

    /** Number of tower kinds. */
    public static final int TOWERS = 5;

    public record Piece(Map<BlockPos, BlockState> blocks, Vec3 centre) { }

    /** Carve the Sanctum (x -31..31, y 1..64, z -14..50) into twelve pieces, each
     *  with the centre of its blocks. */
    public static List<Piece> sanctum() {
        List<Map<BlockPos, BlockState>> parts = new ArrayList<>();
        for (int i = 0; i < PIECES; i++) parts.add(new HashMap<>());
        // One running sum per piece, used to compute each piece's block centroid.
        double[][] sums = new double[PIECES][4]; // x, y, z, count

        for (int x = -31; x <= 31; x++) {
            for (int z = -14; z <= 50; z++) {
                for (int y = 1; y <= 64; y++) {
                    BlockState s = SanctumLayout.at(x, y, z);
                    if (s == null || s.isAir()) continue;
                    int i = piece(x, y, z);
                    parts.get(i).put(new BlockPos(x, y, z), s);
                    sums[i][0] += x;
                    sums[i][1] += y;
                    sums[i][2] += z;
                    sums[i][3]++;
                }
            }
        }
        List<Piece> out = new ArrayList<>();
        for (int i = 0; i < PIECES; i++) {
            // The count is clamped at 1 so an empty piece gets a centre near the origin and no
            // division by zero.
            double n = Math.max(1, sums[i][3]);
            out.add(new Piece(parts.get(i),
                    new Vec3(sums[i][0] / n + 0.5, sums[i][1] / n, sums[i][2] / n + 0.5)));
        }
        return out;
    }

    /** [x side][z third][y above 23]: 2 * 3 * 2 = 12, with fixed thresholds. */
    private static int piece(int x, int y, int z) {
        int ix = x < 0 ? 0 : 1;
        int iz = z < 16 ? 0 : z < 32 ? 1 : 2;
        int iy = y < 24 ? 0 : 1;
        // Index layout: x is the fastest-varying part, then z, then y, covering 0..11 with no
        // overlap.
        return (iy * 3 + iz) * 2 + ix;
    }

    /** A hollow tower, ground at y=0: walls with windows and ledges, a trim roof
     *  with a parapet, and on even kinds a small fenced structure on top. */
    public static Map<BlockPos, BlockState> tower(int kind) {
        // Seeded from the kind, so every call for the same kind builds an identical tower.
        Random r = new Random(1000 + kind * 77L);
        BlockState[][] styles = {
                {Blocks.STONE_BRICKS.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.SMOOTH_STONE.defaultBlockState()},
                {Blocks.BRICKS.defaultBlockState(), Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState()},
                {Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), Blocks.QUARTZ_BRICKS.defaultBlockState()},
                {Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState()},
                {Blocks.CALCITE.defaultBlockState(), Blocks.GRAY_STAINED_GLASS.defaultBlockState(), Blocks.POLISHED_ANDESITE.defaultBlockState()},
        };
        // The modulo lets any non-negative kind pick a style, wrapping after five.
        BlockState wall = styles[kind % styles.length][0];
        BlockState glass = styles[kind % styles.length][1];
        BlockState trim = styles[kind % styles.length][2];
        int hw = 4 + r.nextInt(3);       // half width x
        int hd = 4 + r.nextInt(3);       // half depth z
        // Height ranges over 26..39; walls get a trim ledge every fourth level.
        int h = 26 + r.nextInt(14);      // height

        Map<BlockPos, BlockState> out = new HashMap<>();
        for (int x = -hw; x <= hw; x++) {
            for (int z = -hd; z <= hd; z++) {
                boolean edge = Math.abs(x) == hw || Math.abs(z) == hd;
                boolean corner = Math.abs(x) == hw && Math.abs(z) == hd;
                for (int y = 0; y <= h; y++) {
                    // The floor and roof are full slabs across the footprint; every other level is
                    // filled only along the edge.
                    if (y == 0 || y == h) { out.put(new BlockPos(x, y, z), y == h ? trim : wall); continue; }
                    if (!edge) continue;
                    boolean ledge = y % 4 == 0;
                    int along = Math.abs(x) == hw ? z : x;
                    // Windows skip corners, ledges, the first level and every third column, which
                    // leaves wall pillars between the panes.
                    boolean window = !corner && !ledge && y > 1 && Math.floorMod(along, 3) != 0;
                    out.put(new BlockPos(x, y, z), ledge ? trim : window ? glass : wall);
                }
            }
        }
        // Trim ring just outside the walls below the roof, and a wall parapet above it.
        for (int x = -hw - 1; x <= hw + 1; x++) {
            for (int z = -hd - 1; z <= hd + 1; z++) {
                if (Math.abs(x) == hw + 1 || Math.abs(z) == hd + 1)
                    out.put(new BlockPos(x, h - 1, z), trim);
                // The parapet replaces the roof edge at h+1, one level above the roof.
                if (Math.abs(x) <= hw && Math.abs(z) <= hd && (Math.abs(x) == hw || Math.abs(z) == hd))
                    out.put(new BlockPos(x, h + 1, z), wall);
            }
        }
        // Even kinds get fence legs topped with a plank block on the roof.
        if (kind % 2 == 0) {
            for (int y = h + 1; y <= h + 6; y++) {
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                    boolean leg = Math.abs(x) == 1 && Math.abs(z) == 1;
                    if (y > h + 2 || leg)
                        out.put(new BlockPos(x, y, z),
                                y <= h + 2 ? Blocks.DARK_OAK_FENCE.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState());
                }
            }
        }
        return out;
    }

    public static int height(Map<BlockPos, BlockState> blocks) {
        int h = 0;
        // Returns 0 for an empty map.
        for (BlockPos p : blocks.keySet()) h = Math.max(h, p.getY());
        return h;
    }

    /** Fill a tower solid: inside the ground footprint, every column is filled with
     *  its ground block up to the roof, keeping the existing blocks. */
    public static Map<BlockPos, BlockState> solid(Map<BlockPos, BlockState> tower) {
        Map<BlockPos, BlockState> out = new HashMap<>(tower);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : tower.keySet()) {
            if (p.getY() != 0) continue;
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }
        // The scan starts at the inner corner above the footprint, not at the outer wall.
        int y = 1;                                       // the roof = the first y above ground with a block at the inner corner
        while (true) {
            if (tower.containsKey(new BlockPos(minX + 1, y, minZ + 1))) break;
            // For a tower with no roof block within 256 levels, the unfilled copy is returned.
            if (y > 256) return out;
            y++;
        }
        for (int x = minX + 1; x < maxX; x++)
            for (int z = minZ + 1; z < maxZ; z++) {
                BlockState fill = tower.get(new BlockPos(x, 0, z));
                if (fill == null) continue;
                // putIfAbsent fills only the hollow interior and leaves walls and windows as they
                // are.
                for (int yy = 1; yy < y; yy++) out.putIfAbsent(new BlockPos(x, yy, z), fill);
            }
        return out;
    }
}
