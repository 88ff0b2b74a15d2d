package com.melmelix.mystic;

import com.melmelix.accessory.CoreSlot;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Sling Ring. Right-clicking hands off to {@link CoreSlot} to wear it; sneaking while using it
 * opens the saved destinations.
 */
public class SlingRingItem extends Item {

    public SlingRingItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive()) {
            // The destination list comes from the server, which opens the ring screen.
            if (level.isClientSide) {
                MysticSide.openDestinations.run();
            }
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
        return CoreSlot.equip(level, player, hand);
    }
}
