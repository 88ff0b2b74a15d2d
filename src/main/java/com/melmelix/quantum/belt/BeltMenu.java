/*
 * Builds the belt's disc menu: two disc slots over the player's main inventory and hotbar. On the
 * server, the disc slots read and write through a Discs container that mirrors the disc counts
 * QuantumBelt keeps for the player, so a stack placed or taken here changes the stored count at
 * once. On the client, a plain two-slot container is filled by menu sync. Shift-clicks send each
 * loaded disc to the slot of its colour, and the regulator button flips a flag on the server and
 * plays a sound.
 */
package com.melmelix.quantum.belt;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The belt's disc menu: a shrink disc slot on the left, a grow disc slot on
 * the right, and the player's inventory underneath.
 *
 * Each disc slot only accepts loaded discs of its own colour.
 */
public class BeltMenu extends AbstractContainerMenu {

    /** Menu button id: toggle the regulator. */
    public static final int BUTTON_REGULATOR = 0;

    /** Screen layout, in pixels. */
    public static final int RED_X = 44;
    public static final int BLUE_X = 116;
    public static final int DISC_Y = 38;
    /**
     * Top edge of the three main-inventory rows; the hotbar sits 58 px lower (3 rows of 18 px plus
     * a 4 px gap).
     */
    public static final int INV_Y = 96;

    private final Player player;

    /** Client-side constructor; the disc slots are filled by menu sync. */
    public BeltMenu(int id, Inventory inv, FriendlyByteBuf extra) {
        // The extra buffer is ignored; the two disc slots start empty here and are filled by the
        // server's sync.
        this(id, inv, new SimpleContainer(2));
    }

    /** Server-side constructor, backed by the disc counts stored on the belt. */
    public BeltMenu(int id, Inventory inv) {
        // Discs reads and writes the counts QuantumBelt keeps for this player.
        this(id, inv, new Discs(inv.player));
    }

    private BeltMenu(int id, Inventory inv, Container discs) {
        super(BeltRegistry.BELT_MENU.get(), id);
        this.player = inv.player;

        // The disc slots must be added first so they take indices 0 (red) and 1 (blue);
        // quickMoveStack depends on that order.
        addSlot(new DiscSlot(discs, 0, RED_X, DISC_Y, true));
        addSlot(new DiscSlot(discs, 1, BLUE_X, DISC_Y, false));

        // Inventory indices 9..35 in rows of 9 at an 18 px pitch; for example, row 1, column 2 is
        // index 20 at x 44, y 114.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, 9 + row * 9 + col, 8 + col * 18, INV_Y + row * 18));
        // Hotbar indices 0..8, drawn at y 154.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));
    }

    public Player player() {
        return player;
    }

    @Override
    public boolean stillValid(Player p) {
        // The menu closes as soon as QuantumBelt.suited is false for the player.
        return QuantumBelt.suited(p);
    }

    /** A disc slot that refuses everything except loaded discs of its own colour. */
    private static final class DiscSlot extends Slot {

        /**
         * Chooses which colour SubatomicDiscItem.loaded checks for.
         */
        private final boolean red;

        DiscSlot(Container c, int i, int x, int y, boolean red) {
            super(c, i, x, y);
            this.red = red;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return SubatomicDiscItem.loaded(stack, red);
        }

        @Override
        public int getMaxStackSize() {
            // The limit is 64, matching the 0..64 range that BeltState clamps disc counts to.
            return 64;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 64;
        }
    }

    /**
     * Only the regulator button, pressed by a server player who has the regulator unlocked, does
     * anything; every other case returns false.
     */
    public boolean clickMenuButton(Player p, int id) {
        if (id != BUTTON_REGULATOR || !(p instanceof ServerPlayer sp) || !QuantumBelt.regulatorUnlocked(sp))
            return false;
        // Reads the stored flag and stores its opposite.
        boolean off = !QuantumBelt.state(sp).regulatorOff();
        QuantumBelt.setRegulatorOff(sp, off);
        // A null player makes everyone nearby hear the sound, the clicker included; switching the
        // regulator off plays at pitch 1.6, switching it on at pitch 1.2.
        sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                off ? SoundEvents.RESPAWN_ANCHOR_CHARGE : SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.PLAYERS, 0.6f, off ? 1.6f : 1.2f);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // The two disc slots lead the menu, so they are the first two indices.
        if (index < 2) {
            // Reverse order fills the inventory from its last slot, the rightmost hotbar slot,
            // backwards.
            if (!moveItemStackTo(stack, 2, slots.size(), true))
                return ItemStack.EMPTY;
        } else if (SubatomicDiscItem.loaded(stack, true)) {
            // A loaded red disc may only go into slot 0, a loaded blue disc only into slot 1.
            if (!moveItemStackTo(stack, 0, 1, false))
                return ItemStack.EMPTY;
        } else if (SubatomicDiscItem.loaded(stack, false)) {
            if (!moveItemStackTo(stack, 1, 2, false))
                return ItemStack.EMPTY;
        } else {
            // Anything that is not a loaded disc stays where it is.
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrank the stack in place, so a stack that is now empty means everything
        // moved and the source slot is cleared.
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();

        // A non-empty return tells the caller something moved; returning EMPTY ends its repeat
        // loop.
        return copy;
    }

    /**
     * The disc slots' backing store. Each read re-syncs the held stack with
     * the disc count stored on the belt, and each change writes the counts
     * back.
     */
    private static final class Discs implements Container {

        private final Player player;
        /**
         * The last stack handed out for each slot; live() replaces it whenever it no longer
         * matches the stored count.
         */
        private final ItemStack[] held = {ItemStack.EMPTY, ItemStack.EMPTY};

        Discs(Player player) {
            this.player = player;
        }

        /**
         * Rebuilds the slot's stack when its count differs from the stored count, or when it is
         * not a loaded disc of the slot's colour. For example, a stored red count of 5 with an
         * empty held stack gives a new shrink-disc stack of 5, and a count of 0 gives EMPTY.
         */
        private ItemStack live(int slot) {
            boolean red = slot == 0;
            int n = QuantumBelt.discs(player, red);
            if (held[slot].getCount() != n
                    || n > 0 && !SubatomicDiscItem.loaded(held[slot], red))
                held[slot] = n <= 0 ? ItemStack.EMPTY
                        : new ItemStack(red
                                ? BeltRegistry.SHRINK_DISC.get()
                                : BeltRegistry.GROW_DISC.get(), n);
            return held[slot];
        }

        /**
         * Both slots are written on every change; a held stack that is not a loaded disc of the
         * slot's colour is stored as 0.
         */
        private void write() {
            for (int i = 0; i < 2; i++) {
                boolean red = i == 0;
                ItemStack s = held[i];
                QuantumBelt.setDiscs(player, red,
                        SubatomicDiscItem.loaded(s, red) ? s.getCount() : 0);
            }
        }

        @Override
        public int getContainerSize() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return live(0).isEmpty() && live(1).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return live(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // split takes the amount off the live stack itself, so write() sees what is left; for
            // example, 10 discs with amount 3 gives out 3 and stores 7.
            ItemStack out = live(slot).split(amount);
            write();
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack out = live(slot);
            // The whole stack is handed out, so the slot and its stored count drop to empty.
            held[slot] = ItemStack.EMPTY;
            write();
            return out;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // The stack is kept as given; write() stores its count only if it is a loaded disc of
            // the right colour.
            held[slot] = stack;
            write();
        }

        @Override
        public int getMaxStackSize() {
            return 64;
        }

        @Override
        public void setChanged() {
            write();
        }

        @Override
        public boolean stillValid(Player p) {
            // Unlike the menu, which checks QuantumBelt.suited, this container checks
            // QuantumBelt.worn.
            return QuantumBelt.worn(p);
        }

        @Override
        public void clearContent() {
            held[0] = ItemStack.EMPTY;
            held[1] = ItemStack.EMPTY;
            write();
        }
    }
}
