package com.melmelix.world.asgard.gen;

/** The chunk generator — pure and static: given chunk coords it writes the
 *  terrain column by column, then stamps every set piece the layout lists for
 *  the chunk, each clipped to this chunk's cells. */
public final class AsgardGenerator {

    public static final int MIN_Y = 0;
    public static final int MAX_Y = 1023;

    private AsgardGenerator() {}

    /** Generate one chunk into {@code out}. */
    public static void generateChunk(Voxels out, int chunkX, int chunkZ) {
        // Chunks are 16 blocks wide, so the shift turns chunk coords into the world coords of the
        // first block.
        int minX = chunkX << 4, minZ = chunkZ << 4;
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++)
                Terrain.generateColumn(out, minX + dx, minZ + dz);

        // Covers the whole chunk column from MIN_Y to MAX_Y so pieces are clipped only sideways.
        Box chunk = new Box(minX, MIN_Y, minZ, minX + 15, MAX_Y, minZ + 15);
        AsgardLayout layout = AsgardLayout.get();
        // Terrain is written first; pieces then overwrite it, and Aerie's stair reads the terrain
        // height.
        for (Piece piece : layout.piecesFor(chunkX, chunkZ)) piece.generate(out, chunk);
    }
}
