package com.melmelix.space.galaxy;

import com.melmelix.pointbreak.jotun.JotunPalette;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.pointbreak.jotun.plan.JotunPlan;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.RealmNoise;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Jötunheim: an authored set piece from {@link JotunPlan} inside an endless procedural plain of
 * faceted ice shards, with occasional stone spires placed on a fixed grid away from the set.
 */
public class JotunheimWorld extends Realm {
    /** Base height of the plain's surface. */
    private static final int TOP = 79;
    /** Nothing of the plain is placed at or below this height. */
    private static final int LAYERS_TOP = 71;

    /** Spire grid cell; about a third of cells host one. */
    private static final int SPIRE_CELL = 96;

    @Override
    public int minY() {
        // One above LAYERS_TOP, so the plain's lowest placed layer, y 72, is the realm's floor.
        return 72;
    }

    @Override
    public int maxY() {
        return 236;
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Always true, because the plain has no edge.
        return true; // the plain covers every chunk
    }

    @Override
    public BlockPos landing() {
        // Spawns at the origin, inside the set, at the height JotunPlan.feet gives.
        return new BlockPos(0, JotunPlan.feet(2, 0), 0);
    }

    /** The authored region of the world; outside it the procedural plain is generated. */
    private static boolean inSet(int x, int z) {
        // The set spans x -230..610 and z -270..270, inclusive on every side.
        return x >= -230 && x <= 610 && Math.abs(z) <= 270;
    }

    /** Authored blocks from {@link JotunPlan#base} inside the set, the {@link #plain} beyond it. */
    @Override
    public BlockState at(int x, int y, int z) {
        // Inside the set, authored blocks replace the plain entirely, with no blending at the
        // border.
        if (inSet(x, z)) {
            int code = JotunPlan.base(x, y, z);
            // Codes 0, 20 and 16 leave the block empty.
            return (code == 0 || code == 20 || code == 16) ? null : JotunPalette.state(code);
        }
        return plain(x, y, z);
    }

    /** The endless plain: Voronoi-faceted ice shards with spires above them. */
    private static volatile BlockState plainSnow;
    private static BlockState plainPacked, plainIce, plainBlue;

    /**
     * The block states are resolved lazily on first use, so the registry entry is only read once
     * generation actually starts.
     */
    private static BlockState plain(int x, int y, int z) {
        if (plainSnow == null) {
            plainPacked = Blocks.PACKED_ICE.defaultBlockState();
            plainIce = JotunRegistry.JOTUN_ICE.get().defaultBlockState();
            plainBlue = Blocks.BLUE_ICE.defaultBlockState();
            plainSnow = Blocks.SNOW_BLOCK.defaultBlockState();
        }
        // The bottom of the column stays empty; nothing is placed at or below 71.
        if (y <= LAYERS_TOP) return null;
        int[] surface = ground(x, z);
        if (y > surface[0]) return spire(x, y, z, surface[0]);
        if (y == surface[0]) return surface[1] == 0 ? plainSnow : surface[1] == 1 ? plainPacked : surface[1] == 2 ? plainIce : plainBlue;
        // Below the surface, y 72..74 is blue ice and y 75 up to the surface is packed ice.
        return y < 75 ? plainBlue : plainPacked;
    }

    /** {top y, finish code} of the plain's surface column at x/z. */
    static int[] ground(int x, int z) {
        int cell = 8;
        // floorDiv keeps negative coordinates in the right cell: x -1 falls in cell -1, not 0.
        long gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
        double best = 1e9, second = 1e9;
        long px = gx, pz = gz;
        double bx = 0, bz = 0;
        // Scans the 3x3 neighbouring cells, so the nearest and second-nearest seeds are both
        // found; distances stay squared until the edge step.
        for (long i = gx - 1; i <= gx + 1; i++) for (long j = gz - 1; j <= gz + 1; j++) {
            double ox = i * cell + RealmNoise.hash(i, j, 401) * cell, oz = j * cell + RealmNoise.hash(i, j, 402) * cell;
            double d = (x + 0.5 - ox) * (x + 0.5 - ox) + (z + 0.5 - oz) * (z + 0.5 - oz);
            // When a new nearest seed is found, the old nearest becomes second; px/pz and bx/bz
            // track the nearest seed only.
            if (d < best) { second = best; best = d; px = i; pz = j; bx = ox; bz = oz; } else if (d < second) second = d;
        }
        // F2-F1 distance to the ridge between the two nearest seeds: near 0 along a crack.
        double edge = (Math.sqrt(second) - Math.sqrt(best)) * 0.5;
        // Position within the nearest seed's cell.
        double fx = x + 0.5 - bx + cell * 0.5, fz = z + 0.5 - bz + cell * 0.5;
        // Every per-shard roll is keyed on the nearest seed's cell, so a whole shard shares one
        // lift, tilt and finish.
        double pick = RealmNoise.hash(px, pz, 403);
        // Distance from the route; shards near it stay low.
        double side = Math.abs(z - JotunPlan.routeZ(Math.min(x, 206)));
        // pick below 0.35 gives lift 0, below 0.7 gives 1, and otherwise 2, except within 8 blocks
        // of the route where it is capped at 1.
        int lift = pick < 0.35 ? 0 : pick < 0.7 ? 1 : side < 8 ? 1 : 2;
        // About a quarter of shards raise one half by another step.
        double tilt = RealmNoise.hash(px, pz, 404);
        // Above 0.875 the tilt splits the shard along x, and between 0.75 and 0.875 along z;
        // shards within 6 blocks of the route are never tilted.
        if (tilt > 0.75 && (tilt > 0.875 ? fx : fz) > cell * 0.55 && side > 6) lift++;
        // Noise heave fading in beyond 40 blocks from the route.
        double far = Math.max(0, Math.min(1, (side - 40) / 60.0));
        // far ramps from 0 at side 40 to 1 at side 100; at side 70, far is 0.5, so only half the
        // noise offset applies.
        int heave = (int) Math.round(far * (RealmNoise.fbm(x, z, 48, 3, 405) * 9 - 2));
        // Cracks along shard ridges sink by one.
        boolean crack = edge < 0.55 && side > 3;
        // Surface height is 79 plus lift, plus heave, minus one on a crack; for example lift 2,
        // heave 1 and a crack give 81.
        int top = TOP + lift + heave - (crack ? 1 : 0);
        double finishRoll = RealmNoise.hash(px, pz, 406);
        // 0 snow / 1 packed ice / 2 Jötun ice / 3 blue ice.
        int finish = crack ? 3 : finishRoll < 0.24 ? 0 : finishRoll < 0.72 ? 1 : finishRoll < 0.88 ? 2 : 3;
        return new int[] {top, finish};
    }

    // Stone spires on a fixed grid, kept away from the set and the area around the origin.
    private static BlockState spire(int x, int y, int z, int ground) {
        // Each 96-block cell holds at most one spire, placed 16 blocks in from the cell's low
        // edges.
        int cx = Math.floorDiv(x, SPIRE_CELL), cz = Math.floorDiv(z, SPIRE_CELL);
        // Cells whose roll is above 0.33 have no spire.
        if (RealmNoise.hash(cx, cz, 921) > 0.33) return null;
        double sx = cx * SPIRE_CELL + 16 + RealmNoise.hash(cx, cz, 922) * 64;
        double sz = cz * SPIRE_CELL + 16 + RealmNoise.hash(cx, cz, 923) * 64;
        // Spires whose centre falls in the set, or within 300 blocks of the origin on both axes,
        // are skipped.
        if (inSet((int) sx, (int) sz) || (Math.abs(sx) < 300 && Math.abs(sz) < 300)) return null;
        // The height counts from the local ground, so a spire follows the terrain it stands on.
        int height = 34 + (int) (RealmNoise.hash(cx, cz, 924) * 60);
        int rel = y - ground;
        if (rel > height) return null;
        double frac = (double) rel / height;
        // The radius tapers with height; at the top (frac 1) only 15% of the base radius is left.
        double radius = (3.5 + RealmNoise.hash(cx, cz, 925) * 4) * (1 - 0.85 * Math.pow(frac, 0.8));
        double ang = Math.atan2(z - sz, x - sx);
        // Keyed on angle sector and three-block height band, so the facets come out as stepped
        // vertical panels.
        radius += (RealmNoise.hash((long) (ang * 4 + 8), rel / 3, cx * 31L + cz) - 0.5) * 1.4;  // jagged facets
        if (Math.hypot(x - sx, z - sz) > radius) return null;
        double noise = RealmNoise.hash(x * 7L + y, z, 926);
        // The roll is per block; about 12% of spire blocks are snow, reusing the state plain()
        // cached.
        if (noise < 0.12) return plainSnow;
        return noise < 0.5 ? Blocks.BLACKSTONE.defaultBlockState()
            : noise < 0.8 ? Blocks.POLISHED_BASALT.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
    }
}
