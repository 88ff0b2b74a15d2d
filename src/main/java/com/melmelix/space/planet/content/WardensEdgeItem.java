package com.melmelix.space.planet.content;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/** The warden's edge, the blade taken from a dungeon's warden: a netherite-tier sword. */
public class WardensEdgeItem extends SwordItem {

    public WardensEdgeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
