// Stand-in for the host's ItemFrame: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction facing) {
        super(EntityType.ITEM_FRAME, level, pos);
        setDirection(facing);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        setItem(stack, true);
    }

    /**
     * The update flag is ignored; the game uses it to play the placement sound and notify
     * neighbours.
     */
    public void setItem(ItemStack stack, boolean update) {
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation % 8;
    }

    /**
     * Drop chance, Fixed and Invisible are not saved, unlike the game.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty() && level() != null) tag.put("Item", item.save(registryAccess()));
        tag.putByte("ItemRotation", (byte) rotation);
        tag.putByte("Facing", (byte) getDirection().get3DDataValue());
        tag.putInt("TileX", pos.getX());
        tag.putInt("TileY", pos.getY());
        tag.putInt("TileZ", pos.getZ());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Item") && level() != null) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        rotation = tag.getByte("ItemRotation");
        if (tag.contains("Facing")) setDirection(Direction.from3DDataValue(tag.getByte("Facing")));
        if (tag.contains("TileX")) pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ"));
    }
}
