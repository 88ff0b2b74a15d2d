package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.SuitRuntime;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** A stored armour set, one stack per {@link SuitRuntime#SLOTS} entry. */
public record StoredSuit(List<ItemStack> pieces) {

    public static final StoredSuit EMPTY = new StoredSuit(List.of());

    public static final Codec<StoredSuit> CODEC = ItemStack.OPTIONAL_CODEC.listOf()
            .xmap(StoredSuit::new, StoredSuit::pieces);

    public static final StreamCodec<RegistryFriendlyByteBuf, StoredSuit> STREAM =
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.map(StoredSuit::new, StoredSuit::pieces);

    /**
     * Nulls become EMPTY and the list is copied into an immutable one. Later changes to the
     * caller's list do not reach it, and pieces can never be null.
     */
    public StoredSuit {
        List<ItemStack> copy = new ArrayList<>(4);
        for (ItemStack s : pieces) copy.add(s == null ? ItemStack.EMPTY : s);
        pieces = List.copyOf(copy);
    }

    /** Any real armour stored */
    public boolean present() {
        // A set made only of empty stacks counts as not present.
        for (ItemStack s : pieces) if (!s.isEmpty()) return true;
        return false;
    }

    /** The piece for one slot (empty stack for unknown slots / missing entries) */
    public ItemStack piece(EquipmentSlot slot) {
        for (int i = 0; i < SuitRuntime.SLOTS.length; i++) {
            if (SuitRuntime.SLOTS[i] == slot)
                return i < pieces.size() ? pieces.get(i) : ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /** The stored design data — read off the chestplate, falling back to any stored piece */
    public CustomSuitData data() {
        // Returns null when no piece carries suit data. designId() and name() then return null and
        // "".
        CustomSuitData d = CustomSuitItem.data(piece(EquipmentSlot.CHEST));
        if (d != null) return d;
        for (ItemStack s : pieces) {
            d = CustomSuitItem.data(s);
            if (d != null) return d;
        }
        return null;
    }

    public UUID designId() { CustomSuitData d = data(); return d == null ? null : d.designId(); }
    public String name() { CustomSuitData d = data(); return d == null ? "" : d.name(); }
    public int passive(Passive p) {
        CustomSuitData d = data(); return d == null ? 0 : d.passive(p.id());
    }

    /** Strip the wearer's whole suit into a stored set, leaving them bare. Server-side. */
    public static StoredSuit takeOff(ServerPlayer player) {
        // Only a recognised worn suit is stripped. Otherwise the armour is left on and EMPTY is
        // returned.
        if (SuitRuntime.worn(player).isEmpty()) return EMPTY;
        List<ItemStack> out = new ArrayList<>(4);
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            // The copy is stored before the slot is cleared, so the slot becomes empty while the
            // stored copy stays intact.
            out.add(player.getItemBySlot(slot).copy());
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        return new StoredSuit(out);
    }

    /** Dress the wearer in this set, routing any displaced armour to the inventory /
     *  the ground so nothing is destroyed. Server-side. */
    public void putOn(ServerPlayer player) {
        // Empty stored pieces leave that slot's current armour in place.
        for (int i = 0; i < SuitRuntime.SLOTS.length && i < pieces.size(); i++) {
            ItemStack piece = pieces.get(i);
            if (piece.isEmpty()) continue;
            EquipmentSlot slot = SuitRuntime.SLOTS[i];
            ItemStack old = player.getItemBySlot(slot);
            // A copy is equipped, so the stored set can be reused.
            player.setItemSlot(slot, piece.copy());
            // Displaced armour goes to the inventory first and is dropped only if it doesn't fit.
            if (!old.isEmpty() && !player.getInventory().add(old))
                player.drop(old, false);
        }
    }

    /** Drop a copy of every stored piece at the given entity */
    public void dropAt(Entity at) {
        for (ItemStack s : pieces)
            if (!s.isEmpty()) at.spawnAtLocation(s.copy());
    }

    public ListTag save(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : pieces)
            list.add(s.isEmpty() ? new CompoundTag() : s.save(registries));
        return list;
    }

    public static StoredSuit load(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> out = new ArrayList<>(4);
        for (Tag t : list) {
            // An empty compound is read back as an empty stack, which keeps every later piece at
            // its slot index.
            out.add(t instanceof CompoundTag c && !c.isEmpty()
                    ? ItemStack.parseOptional(registries, c) : ItemStack.EMPTY);
        }
        return new StoredSuit(out);
    }
}
