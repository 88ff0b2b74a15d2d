// Stand-in for the host's BlockEntityType: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * Here the chest type also accepts the trapped chest, which has its own type in Minecraft.
     */
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest",
            Builder.of(ChestBlockEntity::new, Blocks.CHEST, Blocks.TRAPPED_CHEST).build(null));
    public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = register("brewing_stand",
            Builder.of(BrewingStandBlockEntity::new, Blocks.BREWING_STAND).build(null));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntityType<T> type) {
        BuiltInRegistries.registry(Registries.BLOCK_ENTITY_TYPE).register(ResourceLocation.withDefaultNamespace(id), type);
        return type;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws on a block given twice, while Minecraft's builder keeps duplicates as
            // one.
            return new Builder<>(factory, Set.of(blocks));
        }

        public BlockEntityType<T> build(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }
}
