package com.melmelix.ironman.suitfx.deploy;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The suit recall band, worn on the wrist. It carries the player's bond to a suit pod
 * ({@link RecallBandData}); the call itself is an ability ({@link DeployAbilities}).
 */
public class RecallBandItem extends Item {
    public RecallBandItem(Item.Properties properties) {
        super(properties);
    }

    /** The band's data, or null when the stack carries none. */
    public static RecallBandData data(ItemStack stack) {
        return stack.get(DeployRegistry.RECALL_BAND_DATA.get());
    }
}
