package com.melmelix.world.structure;

import com.melmelix.registry.ModStructures;
import com.melmelix.tonsberg.TonsbergLayout;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The Tonsberg cluster: one piece per part of {@link TonsbergLayout},
 * each seated on the ground under its own footprint.
 */
public class TonsbergStructure extends ArtifactStructure {

    public static final MapCodec<TonsbergStructure> CODEC = simpleCodec(TonsbergStructure::new);

    public TonsbergStructure(StructureSettings settings) { super(settings); }

    @Override
    protected String artifact() { return "tonsberg"; }

    @Override
    protected int minDistance() { return 600; }

    /**
     * First occupied height for the given heightmap type at a block column.
     */
    private static int height(Structure.GenerationContext context, int x, int z, Heightmap.Types type) {
        return context.chunkGenerator().getFirstOccupiedHeight(
                x, z, type, context.heightAccessor(), context.randomState());
    }

    /**
     * Tries the start and its eight neighbours 24 blocks apart. Among those
     * in an allowed biome, picks the one with the lowest score: the height
     * variance across the part anchors, plus a penalty for water columns
     * (surface above the ocean floor) and a small one for moving away from
     * the start. The chosen centre is seated at the mean part height.
     */
    @Override
    protected BlockPos settle(Structure.GenerationContext context, BlockPos origin) {
        // If no candidate lies in an allowed biome, the unmodified origin is returned.
        double best = Double.MAX_VALUE;
        BlockPos bestPos = origin;
        Predicate<Holder<Biome>> allowed = siteBiomes(context);
        for (int dx = -24; dx <= 24; dx += 24) {
            for (int dz = -24; dz <= 24; dz += 24) {
                int cx = origin.getX() + dx;
                int cz = origin.getZ() + dz;
                int centreTop = height(context, cx, cz, Heightmap.Types.WORLD_SURFACE_WG);
                // The biome is sampled at the surface height of the candidate centre. Quart
                // coordinates are block coordinates divided by four.
                var biome = context.biomeSource().getNoiseBiome(
                        QuartPos.fromBlock(cx),
                        QuartPos.fromBlock(centreTop),
                        QuartPos.fromBlock(cz),
                        context.randomState().sampler());
                // Candidates outside the site biomes are skipped entirely, whatever their terrain.
                if (!allowed.test(biome)) continue;
                double sum = 0, sumSq = 0, wet = 0;
                int n = 0;
                for (TonsbergLayout.Part p : TonsbergLayout.PARTS) {
                    int top = height(context, cx + p.x(), cz + p.z(), Heightmap.Types.WORLD_SURFACE_WG);
                    int ocean = height(context, cx + p.x(), cz + p.z(), Heightmap.Types.OCEAN_FLOOR_WG);
                    // top - ocean is the water depth over each anchor. It is zero on dry land.
                    sum += top; sumSq += (double) top * top; wet += top - ocean; n++;
                }
                double mean = sum / n;
                // Score is variance (E[h²] - mean²) plus 3 per block of water plus 2 for leaving
                // the start. For example, heights 64, 66 and 68 give variance about 2.67. A dry,
                // flat neighbour must therefore beat the start by more than 2 to win.
                double score = sumSq / n - mean * mean + wet * 3.0
                        + (dx == 0 && dz == 0 ? 0 : 2.0); // prefer the original spot
                // Strict less-than means ties keep the earlier candidate. The start wins ties
                // against anything after it in scan order.
                if (score < best) {
                    best = score;
                    bestPos = new BlockPos(cx, (int) Math.round(mean), cz);
                }
            }
        }
        return bestPos;
    }

    @Override
    protected StructurePiece piece(
            BlockPos chunkCentre, Structure.GenerationContext context) {
        // A single piece for part 0 only. addPieces builds the full cluster.
        return new TonsbergPiece(0, ground(context, chunkCentre, 0));
    }

    @Override
    protected void addPieces(
            StructurePiecesBuilder builder,
            BlockPos chunkCentre, Structure.GenerationContext context) {
        for (int i = 0; i < TonsbergLayout.PARTS.length; i++) {
            // Each part is seated separately on its own ground height, so parts can sit at
            // different Y levels.
            builder.addPiece(new TonsbergPiece(i, ground(context, chunkCentre, i)));
        }
    }

    /**
     * Where this part seats: the median surface height over sample points
     * in its own footprint, rotated with the part.
     */
    static BlockPos ground(Structure.GenerationContext context, BlockPos chunkCentre, int i) {
        TonsbergLayout.Part p = TonsbergLayout.PARTS[i];
        // box is read as {minX, ?, minZ, maxX, ?, maxZ}: indices 0, 2, 3 and 5 are used as the x/z
        // bounds.
        int[] box = TonsbergLayout.box(p);
        int cx = chunkCentre.getX() + p.x();
        int cz = chunkCentre.getZ() + p.z();
        int[][] corners;
        // Kind 2 uses fixed sample offsets instead of its box.
        if (p.kind() == 2) {
            // Five fixed samples for this kind of part.
            corners = new int[][]{{-4, 0}, {4, 0}, {-4, 6}, {4, 6}, {0, 3}};
        } else {
            // Six samples: four corners inset by two, the box midpoint, and
            // the part origin.
            int mx = (box[0] + box[3]) / 2, mz = (box[2] + box[5]) / 2;
            corners = new int[][]{{box[0] + 2, box[2] + 2}, {box[3] - 2, box[2] + 2},
                    {box[0] + 2, box[5] - 2}, {box[3] - 2, box[5] - 2}, {mx, mz}, {0, 0}};
        }
        int[] hs = new int[corners.length];
        for (int c = 0; c < corners.length; c++) {
            // Sample offsets are rotated with the part, so they stay inside its footprint in the
            // world.
            int[] r = TonsbergLayout.rotate(corners[c][0], corners[c][1], p.rot());
            hs[c] = height(context, cx + r[0], cz + r[1], Heightmap.Types.WORLD_SURFACE_WG);
        }
        Arrays.sort(hs);
        // Median, taking the lower middle for an even count.
        int beyond = (hs.length - 1) / 2;
        return new BlockPos(cx, hs[beyond], cz);
    }

    @Override
    public StructureType<?> type() { return ModStructures.TONSBERG.get(); }
}
