package com.melmelix.world.wakanda.city.gen;

/**
 * The generation entry point: given a {@link CitySite} and a chunk, clip the city's
 * pieces into it. All determinism is per-world-position (seeded hashes, piece functions
 * of world coordinates), so adjacent chunks agree exactly.
 */
public final class CityGen {
    private CityGen() {}

    public static void generateChunk(CitySite site, CVox out,
                                     int chunkX, int chunkZ, int minY, int maxY) {
        CityPlan plan = CityPlan.get(site);
        // Chunks the plan does not touch get no ground, trees or pieces from this pass.
        if (!plan.touches(chunkX, chunkZ)) return;         // outside the city: wilderness
        // Shifting by 4 gives the chunk's first block: chunk -1 starts at -16.
        int minX = chunkX << 4, minZ = chunkZ << 4;
        Roads.Hit h = new Roads.Hit();
        // Ground columns first, then the trees.
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++)
                Ground.column(plan, out, minX + dx, minZ + dz, h);
        // Trees come after all ground columns, so a tree reaching into a neighbouring column is
        // not overwritten by that column's ground.
        Ground.treesForChunk(plan, out, chunkX, chunkZ, h);
        // Pieces are clipped to this chunk and the given height range.
        CBox clip = new CBox(minX, minY, minZ, minX + 15, maxY, minZ + 15);
        // Pieces run last and in the list's order, so a later piece overwrites earlier ones
        // wherever both claim a block.
        for (CPiece piece : plan.piecesFor(chunkX, chunkZ))
            piece.generate(out, clip);
    }
}
