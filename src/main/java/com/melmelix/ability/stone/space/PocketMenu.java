package com.melmelix.ability.stone.space;

import com.melmelix.registry.ModMenus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pocket storage menu. Its only real slots are the player's inventory and
 * hotbar; the stored cells are sent to the client as pages of
 * {@link PocketViewPayload} and clicks on them come back as
 * {@link PocketActionPayload}. All storage logic runs on the server.
 */
public class PocketMenu extends AbstractContainerMenu {

    public static final int GRID_X = 8;
    public static final int GRID_Y = 18;
    public static final int MAX_ROWS = 6;
    public static final int INV_X = 8;
    public static final int INV_Y = 140;
    public static final int HOTBAR_Y = 198;

    private final Player player;
    private String search = "";
    private int sort;
    private int row;
    private boolean dirty = true;

    /** Client factory; the buffer is not read. */
    public PocketMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory);
    }

    public PocketMenu(int id, Inventory inventory) {
        super(ModMenus.POCKET.get(), id);
        this.player = inventory.player;

        // The player's inventory, then the hotbar.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Container indices 9..35 are the main inventory, so menu slots 0..26 map to it
                // and menu slots 27..35 to the hotbar at indices 0..8.
                addSlot(new Slot(inventory, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            addSlot(new Slot(inventory, c, INV_X + c * 18, HOTBAR_Y));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    /**
     * Shift-clicking an inventory slot stores as much of its stack in the pocket
     * as fits. This only happens on the server.
     */
    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        // Always returns EMPTY, so the vanilla shift-click loop runs once instead of repeating. It
        // is a no-op on the client, which has no store.
        if (!(who instanceof ServerPlayer sp) || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty() || !slot.mayPickup(who)) {
            return ItemStack.EMPTY;
        }
        PocketStore store = PocketStore.get(sp.server, sp.getUUID());
        if (refused(sp, stack)) {
            return ItemStack.EMPTY;
        }
        // The relic snapshot is taken before insert, which may change the stack, so PocketRelics
        // sees the item as it was.
        ItemStack relic = PocketRelics.before(stack);
        int in = store.insert(stack, stack.getCount());
        if (in > 0) {
            PocketRelics.stored(sp, relic);
            stack.shrink(in);
            slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
            slot.setChanged();
            dirty = true;
        } else {
            full(sp);
        }
        return ItemStack.EMPTY;
    }

    /** Whether a stack may not enter; a non-empty reason is shown to the player. */
    private static boolean refused(ServerPlayer sp, ItemStack stack) {
        String why = PocketStore.refusal(stack, sp.registryAccess());
        // Storing the player's last Space Stone is refused, presumably because it would lock the
        // pocket away.
        if (why == null && PocketRelics.lastSpaceStone(sp, stack)) {
            why = "message.melmelix.pocket.own_stone";
        }
        if (why != null) {
            // An empty reason refuses silently, with no message shown.
            if (!why.isEmpty()) {
                sp.displayClientMessage(Component.translatable(why).withStyle(ChatFormatting.RED), true);
            }
            return true;
        }
        return false;
    }

    private static void full(ServerPlayer sp) {
        sp.displayClientMessage(Component.translatable("message.melmelix.pocket.full")
                .withStyle(ChatFormatting.RED), true);
    }

    // --- clicks ------------------------------------------------------------------

    /**
     * A click on the grid. A carried stack is deposited, or a single item of it
     * on right-click. With nothing carried, clicking a cell puts a stack of it on
     * the cursor, shift-click moves it to the inventory and right-click takes half.
     */
    void click(ServerPlayer sp, PocketActionPayload action) {
        PocketStore store = PocketStore.get(sp.server, sp.getUUID());
        ItemStack carried = getCarried();

        if (!carried.isEmpty()) {
            if (refused(sp, carried)) {
                return;
            }
            ItemStack relic = PocketRelics.before(carried);
            int in = store.insert(carried, action.right() ? 1 : carried.getCount());
            if (in > 0) {
                PocketRelics.stored(sp, relic);
                carried.shrink(in);
                setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
                dirty = true;
            } else {
                full(sp);
            }
        } else if (action.cell() >= 0) {
            PocketStore.Cell cell = store.cell(action.cell());
            if (cell == null) {
                dirty = true; // The page was computed before the cell went away.
            } else {
                int stackMax = cell.proto.getMaxStackSize();
                // At most one stack is taken. Right-click takes the larger half: 5 items take 3.
                int n = Math.min(cell.count, stackMax);
                if (action.right() && !action.shift()) {
                    n = (n + 1) / 2;
                }
                ItemStack taken = store.take(cell.id, n);
                if (action.shift()) {
                    sp.getInventory().add(taken);
                    // Whatever does not fit in the inventory is put back into the store, so no
                    // items are lost.
                    store.giveBack(taken);
                } else {
                    setCarried(taken);
                }
                dirty = true;
            }
        }
        broadcastChanges();
    }

    /** Sends the current view right away. */
    public void refresh() {
        dirty = true;
        broadcastChanges();
    }

    void query(String search, int sort, int row) {
        this.search = search == null ? "" : (search.length() > PocketQueryPayload.SEARCH_MAX
                ? search.substring(0, PocketQueryPayload.SEARCH_MAX) : search);
        // The query comes from the client, so the sort is kept to the three known orders.
        this.sort = Math.floorMod(sort, 3);
        // A negative row becomes 0. Rows that are too large are clamped in send once the view size
        // is known.
        this.row = Math.max(0, row);
        dirty = true;
        broadcastChanges();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only the server sends views, and only when something changed, so repeated broadcasts
        // stay cheap.
        if (dirty && player instanceof ServerPlayer sp) {
            dirty = false;
            send(sp);
        }
    }

    /**
     * Sends the visible page of the filtered and sorted view, split into parts
     * by their encoded size.
     */
    private void send(ServerPlayer sp) {
        PocketStore store = PocketStore.get(sp.server, sp.getUUID());
        List<PocketStore.Cell> view = store.view(search, sort);
        boolean searching = !search.isBlank();
        // Outside a search, one spare empty cell is counted in.
        int needed = Math.max(1, (view.size() + (searching ? 0 : 1) + 8) / 9);
        int rows = Math.min(MAX_ROWS, needed);
        int maxRow = Math.max(0, needed - rows);
        row = Math.min(row, maxRow);

        List<PocketViewPayload.Entry> entries = new ArrayList<>();
        for (int i = row * 9; i < view.size() && entries.size() < rows * 9; i++) {
            PocketStore.Cell c = view.get(i);
            entries.add(new PocketViewPayload.Entry(c.id, c.proto.copy(), c.count));
        }

        // Chunked by encoded size, not by count, since entries differ widely in size.
        List<List<PocketViewPayload.Entry>> parts = new ArrayList<>();
        List<PocketViewPayload.Entry> part = new ArrayList<>();
        int bytes = 0;
        // The scratch buffer is released in finally so that it is not leaked even if encoding
        // throws.
        ByteBuf scratch = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf measure = new RegistryFriendlyByteBuf(scratch, sp.registryAccess());
            for (PocketViewPayload.Entry e : entries) {
                measure.clear();
                PocketViewPayload.Entry.CODEC.encode(measure, e);
                int size = measure.readableBytes();
                // A part is never left empty, so a single entry larger than 256 KiB is still sent
                // alone in its own part.
                if (!part.isEmpty() && bytes + size > 262144) {
                    parts.add(part);
                    part = new ArrayList<>();
                    bytes = 0;
                }
                part.add(e);
                bytes += size;
            }
        } finally {
            scratch.release();
        }
        parts.add(part);

        // Every part carries the page header and whether more parts follow.
        for (int i = 0; i < parts.size(); i++) {
            PacketDistributor.sendToPlayer(sp, new PocketViewPayload(containerId, view.size(),
                    store.used(), 8100, row, rows, i, i < parts.size() - 1, parts.get(i)));
        }
    }
}
