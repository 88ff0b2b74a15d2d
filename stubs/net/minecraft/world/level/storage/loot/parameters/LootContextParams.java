// Stand-in for the host's LootContextParams: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>(ResourceLocation.withDefaultNamespace("this_entity"));
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>(ResourceLocation.withDefaultNamespace("origin"));
    public static final LootContextParam<BlockState> BLOCK_STATE = new LootContextParam<>(ResourceLocation.withDefaultNamespace("block_state"));
    public static final LootContextParam<ItemStack> TOOL = new LootContextParam<>(ResourceLocation.withDefaultNamespace("tool"));
}
