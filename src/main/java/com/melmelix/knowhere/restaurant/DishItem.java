package com.melmelix.knowhere.restaurant;

import net.minecraft.world.item.Item;

/**
 * A dish from the Jemiah's menu. Eating it is plain food: its nutrition, effects and the bowl it
 * hands back all come from the FoodProperties it is registered with.
 */
public class DishItem extends Item {

    public DishItem(Properties properties) {
        super(properties);
    }
}
