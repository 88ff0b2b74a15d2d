// Stand-in for the host's LayerLightEventListener: only the members this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

@FunctionalInterface
public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);

    /** No stored light sections: light is worked out per position. */
    default DataLayer getDataLayerData(SectionPos pos) {
        return null;
    }
}
