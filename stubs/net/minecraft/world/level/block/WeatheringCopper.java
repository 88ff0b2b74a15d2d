// Stand-in for the host's WeatheringCopper: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
    default Optional<BlockState> getNext(BlockState state) {
        return Optional.empty();
    }
}
