package com.melmelix.pointbreak;

import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.kolkata.TripStash;
import com.melmelix.panther.TempLoadout;
import com.melmelix.pointbreak.jotun.JotunStash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Pointbreak kitbag. Items given while the inventory cannot take them are kept in the player's persisted data
 * and handed back once there is room and no other system is holding the inventory.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PbKeep {
    /** Key of the kept items inside the player's persisted data. */
    private static final String KEPT = "melmelix_pb_kept";

    private PbKeep() {
    }

    /**
     * Give a stack to the player. What does not fit, or everything while the inventory is held elsewhere, goes into
     * the kitbag; the stack is emptied either way.
     */
    public static void give(ServerPlayer p, ItemStack stack) {
        if (p == null || stack == null || stack.isEmpty()) return;
        // While another system holds the inventory, the whole stack goes to the kitbag.
        boolean awayFromHome = busy(p);
        ItemStack placed = awayFromHome ? stack.copy() : place(p, stack);
        // The caller's stack is emptied even when everything went to the kitbag, so the same items
        // are never held in two places.
        stack.setCount(0);
        if (placed.isEmpty()) return;
        ListTag list = list(p);
        // Only the leftover is saved, so a partial fit keeps just the count that did not go into
        // the inventory.
        list.add(placed.save(p.registryAccess()));
        store(p, list);
        p.sendSystemMessage(Component.translatable("message.melmelix.pointbreak.kept", placed.getHoverName())
                .withStyle(ChatFormatting.GRAY));
    }

    /** Is there anything waiting in the kitbag? */
    public static boolean holds(ServerPlayer p) {
        // True only while the key exists; store removes the key when the list empties, so an empty
        // bag never reads as holding.
        return p != null && p.getPersistentData().getCompound("PlayerPersisted").contains(KEPT);
    }

    /**
     * Put a stack into the player's real inventory: top up what they carry of the same item, then fill empty
     * slots, and give back whatever still will not fit.
     */
    private static ItemStack place(ServerPlayer p, ItemStack stack) {
        Inventory inv = p.getInventory();
        ItemStack left = stack.copy();
        // Unstackable items skip the top-up pass and only ever take an empty slot.
        if (left.isStackable()) {
            for (int i = 0; i < inv.items.size() && !left.isEmpty(); i++) {
                ItemStack slot = inv.items.get(i);
                if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, left)) continue;
                // The smaller of the item's and the inventory's cap; a slot already at or over it
                // gives a room of zero or less and is left alone.
                int room = Math.min(slot.getMaxStackSize(), inv.getMaxStackSize()) - slot.getCount();
                int moved = Math.min(room, left.getCount());
                if (moved > 0) {
                    slot.grow(moved);
                    left.shrink(moved);
                }
            }
        }
        for (int i = 0; i < inv.items.size() && !left.isEmpty(); i++) {
            if (inv.items.get(i).isEmpty()) {
                // The whole remainder goes into the first empty slot in one piece, so at most one
                // empty slot is used per call.
                inv.items.set(i, left);
                left = ItemStack.EMPTY;
            }
        }
        inv.setChanged();
        p.inventoryMenu.broadcastChanges();
        return left;
    }

    /** Whether any other system currently holds the player's inventory. */
    private static boolean busy(ServerPlayer p) {
        return FlashbackPowers.inSession(p) || JotunStash.holds(p) || TripStash.holds(p) || TempLoadout.active(p);
    }

    /** Everything waiting, empty when nothing is. */
    private static ListTag list(ServerPlayer p) {
        // getCompound and getList hand back empty values when missing, so a player with no bag
        // gets an empty list, not null.
        return p.getPersistentData().getCompound("PlayerPersisted").getList(KEPT, Tag.TAG_COMPOUND);
    }

    private static void store(ServerPlayer p, ListTag list) {
        CompoundTag persisted = p.getPersistentData().getCompound("PlayerPersisted");
        if (list.isEmpty()) {
            persisted.remove(KEPT);
        } else {
            persisted.put(KEPT, list);
        }
        // The compound is put back explicitly, because getCompound may return a fresh empty tag
        // that is not attached to the player's data.
        p.getPersistentData().put("PlayerPersisted", persisted);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Checked once every 40 ticks.
        if (p.tickCount % 40 != 7 || !holds(p) || !p.isAlive() || p.isSpectator() || busy(p)) return;
        ListTag list = list(p);
        ListTag still = new ListTag();
        List<Component> back = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(p.registryAccess(), list.getCompound(i));
            // Entries that no longer parse to an item are dropped here and are not written back.
            if (s.isEmpty()) continue;
            Component name = s.getHoverName();
            ItemStack left = place(p, s);
            if (!left.isEmpty()) still.add(left.save(p.registryAccess()));
            // A message is sent for any entry of which at least one item came back, even if part
            // of it stays in the bag.
            if (left.getCount() < s.getCount()) back.add(name);
        }
        // The whole list is rewritten from what is still left, which also removes the key when
        // everything came back.
        store(p, still);
        for (Component name : back) {
            p.sendSystemMessage(Component.translatable("message.melmelix.pointbreak.kept_back", name)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
