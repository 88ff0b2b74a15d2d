package com.melmelix.ironman.workshop;

import java.util.function.IntConsumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The captive technician's journal. Using it opens the journal at the spread it was last left on
 * ({@link Workshop#JOURNAL_SPREAD}); turning pages is reported back to the server.
 */
public class CaptiveJournalItem extends Item {
    /** Opens the journal screen at a spread; set by the client during setup. */
    public static IntConsumer openScreen = spread -> {};

    public CaptiveJournalItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen is client-only; the server just reports success.
        if (level.isClientSide) openScreen.accept(stack.getOrDefault(Workshop.JOURNAL_SPREAD.get(), 0));
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
