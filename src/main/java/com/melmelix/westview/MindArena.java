package com.melmelix.westview;

import com.melmelix.registry.ModEntities;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Mind-Stone arena: a floating disc of earth (grass top, dirt, stone underside)
 * laid around the origin, cut by a glowing crack and two glowing rings, with rock
 * formations floating around it.
 */
public final class MindArena {
    public static final double PLATFORM_R = 40.0;
    /** Radius of the orbit path around the realm centre. */
    public static final double ORBIT_R = 52.0;
    /** Number of floating rock formations around the disc. */
    public static final int FORMATIONS = 8;

    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState CRACK = Blocks.YELLOW_STAINED_GLASS.defaultBlockState();
    private static final BlockState GLOW = Blocks.SHROOMLIGHT.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private MindArena() {}

    /**
     * The house's solid blocks at the origin, layer by layer from the top down, each
     * layer shuffled with a fixed per-layer seed.
     */
    public static List<BlockPos> houseBlocks(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        int top = 80;
        // Layers run top down so callers taking blocks in order strip the roof first.
        for (int y = top + 18; y >= top + 1; y--) {
            List<BlockPos> layer = new ArrayList<>();
            for (int x = -8; x <= 8; x++) {
                for (int z = -9; z <= 7; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.getBlockState(p).isAir()) layer.add(p);
                }
            }
            // Seeding with y * 31 gives each layer the same shuffle on every call, so the order is
            // repeatable.
            Collections.shuffle(layer, new Random(y * 31L));
            out.addAll(layer);
        }
        return out;
    }

    /** The disc's broken rim radius at a point. */
    private static double edge(double x, double z) {
        double a = Math.atan2(z, x);
        return PLATFORM_R + 1.5 * Math.sin(a * 7.0 + 0.4) - RealmNoise.fbm(x, z, 9.0, 2, 71L) * 2.5;
    }

    /**
     * Lay the arena: clear the space above the ground (and, away from the centre, below
     * it too), then build the disc inside the rim.
     */
    public static void build(ServerLevel level) {
        int top = 80;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Work over a 108-block square, past the rim on every side.
        int span = 54;
        for (int x = -span; x <= span; x++) {
            for (int z = -span; z <= span; z++) {
                double cx = x + 0.5, cz = z + 0.5;
                double r2 = Math.hypot(cx, cz);
                // Only columns within radius 54 are touched, leaving the square's corners alone.
                if (r2 > span) continue;
                // Clear everything above the surface; beyond radius 24 also clear down to
                // twelve blocks below it.
                int from = r2 > 24 ? top - 12 : top + 1;
                for (int y = from; y <= top + 24; y++) {
                    p.set(x, y, z);
                    if (!level.getBlockState(p).isAir()) level.setBlock(p, AIR, 18);
                }
                double rim = edge(cx, cz);
                // Outside the rim the column stays cleared with no disc laid.
                if (r2 > rim) {
                    continue;
                }
                // Crack cells must score above 0.955 on the ridge noise and lie more than 4 out,
                // so the centre stays whole.
                boolean crack = RealmNoise.ridge(x, z, 11.0, 72L) > 0.955 && r2 > 4.0;
                // Two glowing rings cut the floor into bands.
                boolean ring = Math.abs(r2 - 14.0) < 0.55 || Math.abs(r2 - 28.0) < 0.55;
                p.set(x, top, z);
                BlockState surface = crack || ring ? CRACK : GRASS;
                level.setBlock(p, surface, 18);
                if (crack || ring) {
                    // Shroomlight under the glass makes the crack and rings glow.
                    p.set(x, top - 1, z);
                    level.setBlock(p, GLOW, 18);
                }
                // Thicker toward the centre, thinning out at the rim.
                double depth = 3.0 + (rim - r2) * 0.3 + RealmNoise.fbm(x, z, 6.0, 2, 73L) * 5.0;
                // Crack and ring columns start one lower so the shroomlight under the glass is not
                // overwritten.
                for (int y = top - (crack || ring ? 2 : 1); y > top - depth; y--) {
                    p.set(x, y, z);
                    BlockState here = level.getBlockState(p);
                    // Beyond 24 every layer is rewritten; nearer in only air is filled, so
                    // existing ground keeps its blocks.
                    if (here.isAir() || r2 > 24) {
                        level.setBlock(p, y > top - 3 ? DIRT : STONE, 18);
                    }
                }
            }
        }
    }

    /** Spawn the floating rock formations ringing the disc. */
    public static void spawnFormations(ServerLevel level) {
        RandomSource r = level.random;
        for (int i = 0; i < FORMATIONS; i++) {
            // Formations are evenly spaced in angle, each jittered by up to 0.2 radians either
            // way.
            double a = Math.PI * 2 * i / FORMATIONS + (r.nextDouble() - 0.5) * 0.4;
            // They float 3 to 7 blocks past the nominal disc radius, 85 to 105 high.
            double d = PLATFORM_R + 3 + r.nextDouble() * 4;
            Vec3 at = new Vec3(Math.cos(a) * d + 0.5, 85.0 + r.nextDouble() * 20, Math.sin(a) * d + 0.5);
            RockFormationEntity rock = new RockFormationEntity(ModEntities.ROCK_FORMATION.get(), level);
            // Every fourth formation, i = 3 and 7, gets the other lump variant.
            rock.setup(at, RockFormationEntity.lump(r, i % 4 == 3));
            level.addFreshEntity(rock);
        }
    }

    /** A point on the orbit around the realm centre at {@code angle}, bobbing gently with {@code tick}. */
    public static Vec3 orbit(double angle, int tick) {
        // Bobbing is 1.2 blocks either way about y 70, one cycle about every 209 ticks.
        return new Vec3(WestviewRealm.CENTRE.x + Math.cos(angle) * ORBIT_R,
                70.0 + Math.sin(tick * 0.03) * 1.2,
                WestviewRealm.CENTRE.z + Math.sin(angle) * ORBIT_R);
    }
}
