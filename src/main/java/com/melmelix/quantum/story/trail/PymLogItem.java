package com.melmelix.quantum.story.trail;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Hank Pym's log. Using it opens the log screen. */
public class PymLogItem extends Item {

    /** Opens the log screen; the client sets it at setup, until then it does nothing. */
    public static volatile Runnable openScreen = () -> {};

    public PymLogItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen is purely client-side; the server only answers success.
        if (level.isClientSide) openScreen.run();
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
