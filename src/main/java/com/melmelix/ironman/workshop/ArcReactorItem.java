package com.melmelix.ironman.workshop;

import net.minecraft.world.item.Item;

/**
 * The palladium arc reactor, worn in the core slot. Its charge is its durability, drained while
 * worn ({@link ArcReactors}).
 */
public class ArcReactorItem extends Item {
    public ArcReactorItem(Item.Properties properties) {
        super(properties);
    }
}
