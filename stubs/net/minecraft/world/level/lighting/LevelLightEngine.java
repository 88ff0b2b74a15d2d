// Stand-in for the host's LevelLightEngine: only the members this mod calls.
package net.minecraft.world.level.lighting;

import java.util.function.ToIntBiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

/** Light worked out on demand: sky light from what is above, block light from the block itself. */
public class LevelLightEngine {
    private final LayerLightEventListener sky;
    private final LayerLightEventListener block;

    public LevelLightEngine(ToIntBiFunction<LightLayer, BlockPos> light) {
        this.sky = pos -> light.applyAsInt(LightLayer.SKY, pos);
        this.block = pos -> light.applyAsInt(LightLayer.BLOCK, pos);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    public int getRawBrightness(BlockPos pos, int darken) {
        return Math.max(sky.getLightValue(pos) - darken, block.getLightValue(pos));
    }
}
