package com.melmelix.gamma;

import com.melmelix.accessory.CoreSlot;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The active Gamma containment unit, the Gamma power worn in the core slot (see
 * {@link CoreSlot#isGamma}). Using it from the hand puts it on.
 */
public class GammaContainmentUnitItem extends Item {

    public GammaContainmentUnitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Wearing is handed to the core slot; its result decides whether the use succeeds.
        return CoreSlot.equip(level, player, hand);
    }
}
