package com.melmelix.kolkata;

import net.minecraft.world.item.Item;

/**
 * The blacklight bought at the shop. Carrying it is what counts: the keypad shows the worn keys'
 * prints to a player who has one ({@link KolkataTrip#hasBlacklight}).
 */
public class BlacklightItem extends Item {

    public BlacklightItem(Properties properties) {
        super(properties);
    }
}
