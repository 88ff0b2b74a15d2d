// Stand-in for the host's LevelHeightAccessor: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Derives the world's top, section and range checks from its bottom and height.
 */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }
}
