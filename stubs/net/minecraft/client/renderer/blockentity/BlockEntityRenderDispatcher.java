// Stand-in for the host's BlockEntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The block entity renderers by type; a launcher adds them with {@link #register}. */
public class BlockEntityRenderDispatcher {
    private final Minecraft minecraft;
    private final EntityModelSet modelSet;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher(Minecraft minecraft, EntityModelSet modelSet) {
        this.minecraft = minecraft;
        this.modelSet = modelSet;
    }

    /**
     * The real dispatcher has no register method; it rebuilds this map from the registered
     * providers on each resource reload.
     */
    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(new BlockEntityRendererProvider.Context(this, minecraft.getBlockRenderer(),
                minecraft.getItemRenderer(), minecraft.getEntityRenderDispatcher(), modelSet, minecraft.font)));
    }

    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers() {
        return renderers;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
