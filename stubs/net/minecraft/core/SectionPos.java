// Stand-in for the host's SectionPos: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

// A 16x16x16 section by section coordinates.
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos bottomOf(ChunkAccess chunk) {
        return of(chunk.getPos().x, blockToSectionCoord(chunk.getMinBuildHeight()), chunk.getPos().z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }
}
