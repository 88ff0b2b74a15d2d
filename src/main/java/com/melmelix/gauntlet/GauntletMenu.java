package com.melmelix.gauntlet;

import com.melmelix.registry.ModMenus;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The gauntlet's socket panel: six gem sockets in a ring around the core, above the player's inventory and
 *  hotbar. The hand the gauntlet is worn in is locked out of the hotbar row (if main-hand) and out of hand
 *  swaps (if off-hand). */
public class GauntletMenu extends AbstractContainerMenu {
    /** The sockets clockwise from the top, in the order the ability bar shows the gems. */
    public static final List<GemType> RING_ORDER = List.of(
            GemType.TIME, GemType.POWER, GemType.SPACE, GemType.REALITY, GemType.SOUL, GemType.MIND);
    /** The ring's centre (the core) and radius, in panel coordinates. */
    public static final int CORE_X = 88, CORE_Y = 64, RING_R = 36;
    public static final int INV_Y = 128, HOTBAR_Y = 186;

    private final InteractionHand hand;
    /** The hotbar slot that holds the gauntlet, or -1 when it's worn in the off hand. */
    private final int lockedHotbarIndex;
    private final Container sockets;

    /** Client factory — the extra data carries which hand. */
    public GauntletMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, buf.readEnum(InteractionHand.class), new SimpleContainer(GemType.COUNT));
    }

    public GauntletMenu(int id, Inventory inventory, InteractionHand hand, Container sockets) {
        super(ModMenus.GAUNTLET.get(), id);
        checkContainerSize(sockets, GemType.COUNT);
        this.hand = hand;
        this.sockets = sockets;
        this.lockedHotbarIndex = hand == InteractionHand.MAIN_HAND ? inventory.selected : -1;

        // The sockets come first, in GemType ordinal order, each placed at its spot on the ring.
        for (GemType type : GemType.values()) {
            double a = ringAngle(RING_ORDER.indexOf(type));
            int x = (int) Math.round(CORE_X + Math.sin(a) * RING_R) - 8;
            int y = (int) Math.round(CORE_Y - Math.cos(a) * RING_R) - 8;
            addSlot(new GemSlot(sockets, type.ordinal(), x, y, type));
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++) {
            int x = 8 + col * 18;
            addSlot(col == lockedHotbarIndex ? new LockedSlot(inventory, col, x, HOTBAR_Y)
                    : new Slot(inventory, col, x, HOTBAR_Y));
        }
    }

    /** The angle of the {@code i}th ring place in radians, clockwise from the top; place 6 comes round to the top. */
    public static double ringAngle(int i) {
        return i * 2 * Math.PI / RING_ORDER.size();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // For SWAP, button is the hotbar index, or 40 for the off hand. Blocking swaps with the
        // gauntlet's own hand keeps it from being moved while its menu is open.
        if (clickType == ClickType.SWAP && (button == lockedHotbarIndex
                || button == 40 && hand == InteractionHand.OFF_HAND))
            return;
        super.clicked(slotId, button, clickType, player);
    }

    /** Shift-click: from a socket into the inventory, or a gem into its own empty socket. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index < GemType.COUNT) {
            if (!moveItemStackTo(stack, GemType.COUNT, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!(stack.getItem() instanceof GemItem gem)) {
            return ItemStack.EMPTY;
        } else {
            int socket = gem.type().ordinal();
            if (slots.get(socket).hasItem() || !moveItemStackTo(stack, socket, socket + 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the panel once the gauntlet leaves the hand.
        return player.getItemInHand(hand).getItem() instanceof GauntletItem
                && (!(sockets instanceof GauntletContainer c) || c.stillHeld());
    }
}
