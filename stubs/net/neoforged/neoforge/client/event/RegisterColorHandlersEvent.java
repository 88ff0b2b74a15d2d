// Stand-in for the host's RegisterColorHandlersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {
    }

    /** A block's tint: its colour for a tint index (-1: none). */
    @FunctionalInterface
    public interface BlockColor {
        int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
    }

    /** An item's tint: its colour for a tint index (-1: none). */
    @FunctionalInterface
    public interface ItemColor {
        int getColor(net.minecraft.world.item.ItemStack stack, int tintIndex);
    }

    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        public Block() {
        }

        /**
         * In this stub the colour is only stored in this event's map under its own BlockColor
         * type, while the real event takes vanilla's client BlockColor and hands it to the game's
         * block colours.
         */
        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return colors;
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new LinkedHashMap<>();

        public Item() {
        }

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike i : items) colors.put(i.asItem(), color);
        }

        public Map<net.minecraft.world.item.Item, ItemColor> getColors() {
            return colors;
        }
    }
}
