// Stand-in for the host's SpawnerBlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private EntityType<?> entityId;

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setEntityId(EntityType<?> type, RandomSource random) {
        // Only stores the type; Minecraft puts it in the spawner's next spawn data.
        this.entityId = type;
        setChanged();
    }
}
