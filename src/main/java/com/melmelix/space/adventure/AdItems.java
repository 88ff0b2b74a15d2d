package com.melmelix.space.adventure;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item stacks by id, for the adventure pack's hand-outs of items other packs register. */
public final class AdItems {

    private AdItems() {}

    /** A stack of the item with this id; an unknown id yields an empty stack. */
    public static ItemStack stack(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        // The registry hands back air for an id it does not know.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, count);
    }
}
