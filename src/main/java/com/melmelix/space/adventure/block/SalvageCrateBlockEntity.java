/*
 * Chest-sized container entity that holds SIZE stacks and opens as a three-row chest menu. The
 * inherited RandomizableContainerBlockEntity reads and replaces the stacks through getItems and
 * setItems. Saving and loading keep either a pending loot table or the stacks themselves, never
 * both.
 */
package com.melmelix.space.adventure.block;

import com.melmelix.space.adventure.AdRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A salvage crate's 27 slots; the site's loot table rolls into them when the crate is first opened. */
public class SalvageCrateBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Must equal the 27 slots of the three-row chest menu and the list length.
     */
    public static final int SIZE = 27;

    /**
     * Replaced with a new list on load and through setItems rather than cleared in place.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public SalvageCrateBlockEntity(BlockPos pos, BlockState state) {
        super(AdRegistry.CRATE_BE.get(), pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    /** Saves the loot table not yet rolled, else the items in their slots. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // trySaveLootTable writes the table and returns true while it is still unrolled. Only
        // after the roll are the stacks written.
        if (!trySaveLootTable(tag)) ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starting from a new empty list means slots absent from the tag end up empty instead of
        // keeping old stacks.
        this.items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        if (!tryLoadLootTable(tag)) ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.melmelix.salvage_crate");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // threeRows needs a container of at least 27 slots, which getContainerSize reports.
        return ChestMenu.threeRows(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }
}
