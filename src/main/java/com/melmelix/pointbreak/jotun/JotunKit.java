package com.melmelix.pointbreak.jotun;

import com.melmelix.accessory.CapeSlot;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.storm.StormBond;
import com.melmelix.storm.StormBondData;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.armor.ThunderArmor;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** The story's Thor kit: armor, cape and a bound story hammer. */
public final class JotunKit {

    /** Custom-data flag that marks a Mjolnir as the story hammer. */
    private static final String TAG = "melmelix_story_mjolnir";

    private JotunKit() {}

    /** A Mjolnir stack flagged as the story hammer. */
    public static ItemStack storyHammer() {
        ItemStack stack = new ItemStack(ModItems.MJOLNIR.get());
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** True for a Mjolnir carrying the story flag. */
    public static boolean isStory(ItemStack stack) {
        // A null or non-Mjolnir stack is never a story hammer; a missing custom-data component
        // reads as an empty tag, so the flag reads false.
        return stack != null && stack.getItem() instanceof MjolnirItem
            && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getBoolean(TAG);
    }

    /**
     * True while a player is the story's Thor: on the client while in Jotunheim,
     * on the server while the trip marks him as Thor.
     */
    public static boolean wields(Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) return Jotunheim.here(player);
        return player instanceof ServerPlayer sp && JotunheimTrip.thor(sp);
    }

    /**
     * True on the server when a story hammer is held by anyone other than the
     * current Thor.
     */
    public static boolean stray(ItemStack stack, Entity holder) {
        if (!isStory(stack) || holder == null || holder.level().isClientSide) return false;
        // Client-side calls always give false, so only the server decides a hammer is stray.
        return !(holder instanceof ServerPlayer sp && JotunheimTrip.thor(sp));
    }

    /**
     * Puts on the armor and cape and, if he has no hammer, hands him a newly bound
     * story hammer. Returns the new bond id, or null if none was made.
     */
    static UUID give(ServerPlayer player) {
        wear(player, EquipmentSlot.CHEST, ThunderArmor.CHESTPLATE.get());
        wear(player, EquipmentSlot.LEGS, ThunderArmor.LEGGINGS.get());
        wear(player, EquipmentSlot.FEET, ThunderArmor.BOOTS.get());
        if (!CapeSlot.get(player).is(ThunderArmor.CAPE.get())) {
            CapeSlot.set(player, new ItemStack(ThunderArmor.CAPE.get()));
        }
        UUID bond = null;
        if (!hasHammer(player)) {
            ItemStack hammer = storyHammer();
            // bind returns null if a Mjolnir bond already exists; the hammer is then handed out
            // without a bond component.
            bond = bind(player, hammer);
            // Put the hammer in hotbar slot 0 and select it, moving whatever was there.
            Inventory inv = player.getInventory();
            // The hammer takes slot 0 before add, so add cannot put the old item back into slot 0.
            ItemStack was = inv.getItem(0);
            inv.setItem(0, hammer);
            if (!was.isEmpty() && !inv.add(was)) player.drop(was, false);
            inv.selected = 0;
            // Changing the selected slot on the server does not update the client's held slot by
            // itself, so the packet is needed.
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
        }
        player.inventoryMenu.broadcastChanges();
        return bond;
    }

    /** Repairs the worn armor pieces and equips the kit again. */
    static UUID refresh(ServerPlayer player) {
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Pieces not from the kit are repaired too; give then swaps them out.
            player.getItemBySlot(slot).setDamageValue(0);
        }
        return give(player);
    }

    private static void wear(ServerPlayer player, EquipmentSlot slot, Item piece) {
        ItemStack worn = player.getItemBySlot(slot);
        if (worn.is(piece)) {
            worn.setDamageValue(0);
            return;
        }
        // Keep whatever was worn by moving a copy into the inventory.
        if (!worn.isEmpty()) {
            ItemStack kept = worn.copy();
            if (!player.getInventory().add(kept)) player.drop(kept, false);
        }
        player.setItemSlot(slot, new ItemStack(piece));
    }

    /**
     * If he has no hammer, drops the old bond and gives the kit again;
     * otherwise keeps the current bond.
     */
    static UUID ensureHammer(ServerPlayer player, UUID bond) {
        if (hasHammer(player)) return bond;
        // The old bond is dropped first so bind below can make a new one.
        if (bond != null) unbond(player.server, player.getUUID(), bond);
        return give(player);
    }

    private static boolean hasHammer(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // A reserved-slot item counts as holding the hammer, as does a hammer in flight below.
            if (isStory(inv.getItem(i)) || inv.getItem(i).getItem() instanceof ReservedSlotItem) {
                return true;
            }
        }
        // The last check covers a hammer thrown and not yet back.
        return ThrownStormbreaker.inFlightFor(player, Weapon.MJOLNIR);
    }

    /**
     * Binds the hammer to the player, unless he already has a Mjolnir bond.
     * Returns the new bond id, or null if one already existed.
     */
    private static UUID bind(ServerPlayer player, ItemStack hammer) {
        StormBondData data = StormBondData.get(player.server);
        // Bonds are keyed per player and weapon, so each player has at most one Mjolnir bond.
        if (data.get(Weapon.MJOLNIR.key(player.getUUID())) != null) return null;
        StormBond bond = new StormBond(player.getUUID(), player.getGameProfile().getName(),
            UUID.randomUUID(), 0, true);
        hammer.set(ModComponents.BOND.get(), bond);
        data.bond(bond);
        StormLoyalty.sync(player);
        return bond.id();
    }

    /** Removes story hammers (held or thrown), reserved slots, caskets and the bond. */
    static void strip(ServerPlayer player, UUID bond) {
        // Discard thrown story hammers nearby first.
        for (ThrownStormbreaker thrown : player.serverLevel().getEntitiesOfClass(
                ThrownStormbreaker.class, player.getBoundingBox().inflate(160.0),
                t -> isStory(t.getItem()))) {
            // Thrown hammers are found only within 160 blocks of the player; farther ones are
            // kept.
            thrown.discard();
        }
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isStory(inv.getItem(i))
                    || inv.getItem(i).getItem() instanceof ReservedSlotItem
                    || inv.getItem(i).is(JotunRegistry.CASKET_ITEM.get())) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        if (bond != null) {
            unbond(player.server, player.getUUID(), bond);
            StormLoyalty.sync(player);
        }
        player.inventoryMenu.broadcastChanges();
    }

    /** Takes off the kit's armor pieces and cape, if worn. */
    static void unwear(ServerPlayer player) {
        Item[] pieces = {
            ThunderArmor.CHESTPLATE.get(), ThunderArmor.LEGGINGS.get(), ThunderArmor.BOOTS.get()
        };
        EquipmentSlot[] slots = {
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        for (int i = 0; i < slots.length; i++) {
            if (player.getItemBySlot(slots[i]).is(pieces[i])) {
                player.setItemSlot(slots[i], ItemStack.EMPTY);
            }
        }
        if (CapeSlot.get(player).is(ThunderArmor.CAPE.get())) {
            CapeSlot.set(player, ItemStack.EMPTY);
        }
        player.inventoryMenu.broadcastChanges();
    }

    /** Removes the player's Mjolnir bond, but only if it is still the given one. */
    static void unbond(MinecraftServer server, UUID player, UUID bond) {
        StormBondData data = StormBondData.get(server);
        UUID key = Weapon.MJOLNIR.key(player);
        StormBondData.Entry entry = data.get(key);
        // A bond made later under the same key is left alone.
        if (entry != null && entry.id.equals(bond)) data.unbondKey(key);
    }
}
