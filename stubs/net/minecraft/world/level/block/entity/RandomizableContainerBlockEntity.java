// Stand-in for the host's RandomizableContainerBlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/** A block entity with item slots that may also carry a loot table to roll when first opened or read. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements RandomizableContainer, MenuProvider {
    private NonNullList<ItemStack> items;
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this(type, pos, state, 27);
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    /** Saves the loot table not yet rolled, if any; a subclass then saves its items only when this is false. */
    public boolean trySaveLootTable(CompoundTag tag) {
        if (lootTable == null) return false;
        tag.putString("LootTable", lootTable.location().toString());
        // Always writes the seed; Minecraft leaves it out when it is 0.
        tag.putLong("LootTableSeed", lootTableSeed);
        return true;
    }

    /** Reads a loot table not yet rolled, if the tag has one; a subclass then reads its items only when this is false. */
    public boolean tryLoadLootTable(CompoundTag tag) {
        if (!tag.contains("LootTable", Tag.TAG_STRING)) return false;
        lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable")));
        lootTableSeed = tag.getLong("LootTableSeed");
        return true;
    }

    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }

    @Override
    public Component getDisplayName() {
        // No custom name is kept here, so this is always the default name; Minecraft shows a
        // custom name when one is set.
        return getDefaultName();
    }

    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return null;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        unpackLootTable(player);
        return createMenu(containerId, inventory);
    }

    /** Rolls the loot table into the slots once, then forgets it. */
    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel server) || server.getServer() == null) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        lootTable = null;
        // Unlike Minecraft, the params carry no origin, luck or opening player, and no loot-table
        // advancement is triggered.
        table.fill(this, new LootParams.Builder(server).create(LootContextParamSets.CHEST), lootTableSeed);
        setChanged();
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Override
    public int getContainerSize() {
        return getItems().size();
    }

    @Override
    public boolean isEmpty() {
        unpackLootTable(null);
        for (ItemStack s : getItems()) {
            if (!s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        unpackLootTable(null);
        return getItems().get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        unpackLootTable(null);
        ItemStack out = getItems().get(slot).split(amount);
        if (!out.isEmpty()) {
            setChanged();
        }
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        unpackLootTable(null);
        ItemStack out = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        unpackLootTable(null);
        // Stores the stack as given; Minecraft also cuts it down to the container's stack limit.
        getItems().set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Only checks removal; Minecraft also needs the player within reach.
        return !isRemoved();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getItems().size(); i++) {
            getItems().set(i, ItemStack.EMPTY);
        }
    }
}
