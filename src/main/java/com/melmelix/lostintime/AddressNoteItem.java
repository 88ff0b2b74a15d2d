package com.melmelix.lostintime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The note with the recruiting office's address, handed out on the Brooklyn street. Using it
 * opens the note to read (see {@link LostInTimeNetwork#openNote}).
 */
public class AddressNoteItem extends Item {

	public AddressNoteItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		// The server sends the open request; the client shows the page.
		if (player instanceof ServerPlayer sp) {
			LostInTimeNetwork.openNote(sp);
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
	}

	/**
	 * Gives the player the note unless they already carry one, so a rejoin does not hand out a
	 * second copy. A full inventory drops it at their feet.
	 */
	public static void give(ServerPlayer player) {
		if (player.getInventory().contains(new ItemStack(LostInTimeRegistry.ADDRESS_NOTE.get()))) {
			return;
		}
		ItemStack note = new ItemStack(LostInTimeRegistry.ADDRESS_NOTE.get());
		if (!player.getInventory().add(note)) {
			player.drop(note, false);
		}
	}
}
