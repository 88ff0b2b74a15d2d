package com.melmelix.ronan;

import com.melmelix.gauntlet.LockedSlot;
import com.melmelix.registry.ModMenus;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The rod's socket panel: one stone socket above the player's inventory and hotbar. When the rod is broken
 *  the socket is shut. The hand the rod is wielded in is locked out of the hotbar row (if main-hand) and out
 *  of hand swaps (if off-hand). */
public class CosmiRodMenu extends AbstractContainerMenu {
	public static final int SOCKET_X = 80, SOCKET_Y = 56;
	public static final int INV_Y = 128, HOTBAR_Y = 186;

	private final InteractionHand hand;
	/** The hotbar slot that holds the rod, or -1 when it's held in the off hand. */
	private final int lockedHotbarIndex;
	private final boolean broken;
	private final Container socket;

	/** Client factory — the extra data carries which hand, and whether the rod is broken. */
	public CosmiRodMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
		// Reads hand then broken, the order CosmiRodItem.use writes them. The client socket is a
		// plain one-slot container, filled by menu sync.
		this(id, inventory, buf.readEnum(InteractionHand.class), new SimpleContainer(1), buf.readBoolean());
	}

	public CosmiRodMenu(int id, Inventory inventory, InteractionHand hand, Container socket, boolean broken) {
		super(ModMenus.COSMI_ROD.get(), id);
		checkContainerSize(socket, 1);
		this.hand = hand;
		this.broken = broken;
		this.socket = socket;
		// Slot index in the hotbar row equals the hotbar index 0 to 8, so a main-hand rod's own
		// slot is the one locked below.
		this.lockedHotbarIndex = hand == InteractionHand.MAIN_HAND ? inventory.selected : -1;

		// The socket must be slot 0: clicked and quickMoveStack treat index 0 as the socket and 1
		// upward as the inventory.
		addSlot(new Socket(socket, SOCKET_X, SOCKET_Y, inventory.player, broken));
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++)
				addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
		for (int col = 0; col < 9; col++) {
			int x = 8 + col * 18;
			addSlot(col == lockedHotbarIndex ? new LockedSlot(inventory, col, x, HOTBAR_Y)
					: new Slot(inventory, col, x, HOTBAR_Y));
		}
	}

	public boolean broken() { return broken; }

	/** Stone socket with the worthiness gate. Inactive and shut to everything when the rod is broken. */
	public static class Socket extends Slot {
		private final Player player;
		private final boolean broken;

		public Socket(Container container, int x, int y, Player player, boolean broken) {
			super(container, 0, x, y);
			this.player = player;
			this.broken = broken;
		}

		@Override public boolean isActive() { return !broken; }
		@Override public boolean mayPlace(ItemStack stack) {
			return !broken && CosmiRodItem.accepts(stack) && CosmiRodItem.mayInsert(player, stack);
		}
		@Override public boolean mayPickup(Player player) { return !broken && super.mayPickup(player); }
		/**
		 * One stone per socket even when a stack of gems is placed.
		 */
		@Override public int getMaxStackSize() { return 1; }
	}

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// For SWAP, button is the hotbar index, or 40 for the off hand. Blocking swaps with the
		// rod's own hand keeps the rod from being moved while its menu is open.
		if (clickType == ClickType.SWAP && (button == lockedHotbarIndex
				|| button == 40 && hand == InteractionHand.OFF_HAND))
			return;
		if (slotId == 0) {
			if (broken) return;
			// Refuse a stone the player isn't worthy of before the click goes through.
			ItemStack incoming = clickType == ClickType.SWAP ? player.getInventory().getItem(button)
					: clickType == ClickType.PICKUP ? getCarried() : ItemStack.EMPTY;
			if (refused(player, incoming)) return;
		}
		super.clicked(slotId, button, clickType, player);
	}

	/** Whether {@code gem} is a stone the player may <i>not</i> seat; if so, tells the player why with a
	 *  message and a sound (mirrors the socket's {@link Slot#mayPlace} gate). */
	private static boolean refused(Player player, ItemStack gem) {
		// Non-stones return false here; mayPlace still rejects them, but without a message.
		if (!CosmiRodItem.accepts(gem) || CosmiRodItem.mayInsert(player, gem)) return false;
		if (player instanceof ServerPlayer sp) {
			sp.displayClientMessage(Component.translatable("message.melmelix.cosmi_rod.unworthy",
					gem.getHoverName(), CosmiRodItem.worthinessFor(player, gem))
					.withStyle(ChatFormatting.RED), true);
			sp.playNotifySound(SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8F, 0.6F);
		}
		return true;
	}

	/** Shift-click: from the socket into the inventory, or a stone into the empty socket when the rod isn't
	 *  broken and the player is worthy. */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		ItemStack result = ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return result;
		ItemStack stack = slot.getItem();
		result = stack.copy();
		if (index == 0) {
			// Moves into slots 1 to the end, filling from the hotbar end first.
			if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
		} else if (broken || !CosmiRodItem.accepts(stack) || slots.get(0).hasItem()
				|| refused(player, stack) || !moveItemStackTo(stack, 0, 1, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return result;
	}

	@Override public boolean stillValid(Player player) {
		// Closes the panel once the rod leaves the hand, or the server-side container reports it
		// is no longer held.
		return player.getItemInHand(hand).getItem() instanceof CosmiRodItem
				&& (!(socket instanceof CosmiRodContainer c) || c.stillHeld());
	}
}
