package com.melmelix.ironman.workshop;

import net.minecraft.world.item.Item;

/** The advanced arc reactor: worn like the palladium one, but it never drains ({@link ArcReactors}). */
public class AdvancedArcReactorItem extends ArcReactorItem {
    public AdvancedArcReactorItem(Item.Properties properties) {
        super(properties);
    }
}
