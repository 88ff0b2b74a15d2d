// Stand-in for the host's Display: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Holds the display's data tag as loaded, so saving gives back what was set. */
public class Display extends Entity {
    private CompoundTag data = new CompoundTag();

    public Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Keys from earlier loads stay in the held tag unless a later load overwrites them.
        data = data.merge(tag.copy());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.merge(data);
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // The item is a plain field here, not synched entity data as in the game.
            if (tag.contains("item") && level() != null) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
        }

        @Override
        public SlotAccess getSlot(int slot) {
            if (slot != 0) return super.getSlot(slot);
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return item;
                }

                @Override
                public boolean set(ItemStack stack) {
                    item = stack.copy();
                    return true;
                }
            };
        }
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
