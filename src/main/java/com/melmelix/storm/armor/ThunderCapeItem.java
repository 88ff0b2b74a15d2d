package com.melmelix.storm.armor;

import com.melmelix.item.CapeItem;

import net.minecraft.world.item.Item;

/** The thunder suit's cape. */
public class ThunderCapeItem extends CapeItem {

    /** Storm crimson, the cape's default color. */
    public static final int CRIMSON = 0x7A1320;

    public ThunderCapeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int defaultColor() {
        // Used whenever the stack carries no color of its own.
        return CRIMSON;
    }
}
