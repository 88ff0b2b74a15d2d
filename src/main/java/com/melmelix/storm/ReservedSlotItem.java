package com.melmelix.storm;

import com.melmelix.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;

/**
 * The placeholder held in a slot while a {@link ThrownStormbreaker} reserves it.
 * It exists only to lock the slot: invisible, untouchable, and never dropped or kept
 * on death.
 */
@EventBusSubscriber(modid = "melmelix")
public class ReservedSlotItem extends Item {
    /** NBT key holding the reserving throw's token inside the item's custom_data. */
    private static final String TOKEN = "melmelix_reserved_for";

    public ReservedSlotItem(Properties properties) {
        super(properties);
    }

    /** A reserved-slot item carrying the {@code thrown} throw's token. */
    public static ItemStack make(UUID thrown) {
        ItemStack stack = new ItemStack(ModItems.RESERVED_SLOT.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID(TOKEN, thrown);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The throw token a stack carries, or {@code null} for a plain item. */
    public static UUID token(ItemStack stack) {
        // Any other item yields null before the tag is read, so a foreign stack that happens to
        // carry the same key is never taken for a reservation.
        if (!(stack.getItem() instanceof ReservedSlotItem)) return null;
        // copyTag hands back a fresh tag, so reading it cannot alter the stack; a stack with no
        // custom_data reads as an empty tag and yields null.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(TOKEN) ? tag.getUUID(TOKEN) : null;
    }

    /** Whether {@code stack} belongs to the reservation owned by {@code thrown}. */
    public static boolean is(ItemStack stack, UUID thrown) {
        // A null owner never matches, even against a placeholder whose token is also null.
        return thrown != null && thrown.equals(token(stack));
    }

    /** Removes itself once no throw of the holding player reserves it, so the slot is freed. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server decides when a reservation ends; a client-side removal would fall out of
        // step with the server inventory.
        if (level.isClientSide) return;
        // A placeholder held by a non-player, or one whose token no throw of this player still
        // holds, has nothing to guard and is cleared.
        if (!(entity instanceof Player player) || !ThrownStormbreaker.reserving(player, token(stack))) {
            // Setting the count to zero empties the stack in place, which frees the slot without
            // needing to know its index.
            stack.setCount(0);
        }
    }

    /** If somehow spawned as an item entity, delete it the tick it hits the world. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Discarding only on the server keeps the client from dropping an entity the server still
        // tracks; returning true on both sides skips the usual item-entity update.
        if (!entity.level().isClientSide) entity.discard();
        return true;
    }

    /** Cannot be thrown out of the inventory. */
    @Override
    public boolean onDroppedByPlayer(ItemStack item, Player player) {
        return false;
    }

    /** Swallows every click of another stack onto this one, so nothing can be placed or merged here. */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
            Player player, SlotAccess access) {
        return true;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        // Returning true here claims the click, so the placeholder is never merged into or swapped
        // with the stack in the clicked slot.
        return true;   // a stack sitting in the slot never merges/takes
    }

    /** Cannot be put inside bundles or other container items. */
    public boolean canFitInsideContainerItems() {
        return false;
    }

    /** Blank name so any accidental exposure is invisible. */
    @Override
    public Component getName(ItemStack stack) {
        return Component.empty();
    }

    /**
     * Whether a slot click must be blocked: anything touching a reserved stack — it on the
     * cursor, sitting in the clicked slot, or being swapped out via a hotbar number key
     * (including the offhand, id 40).
     */
    public static boolean blocksClick(AbstractContainerMenu menu, int slotId, int button, ClickType type,
            Player player) {
        // The cursor is checked first, since a placeholder on the cursor could otherwise be placed
        // anywhere.
        if (menu.getCarried().getItem() instanceof ReservedSlotItem) return true;
        // The bounds check skips slotId -999 (clicks outside the window) and any other index the
        // menu does not have.
        if (slotId >= 0 && slotId < menu.slots.size()
                && menu.slots.get(slotId).getItem().getItem() instanceof ReservedSlotItem) return true;
        // For a hotbar-key swap the button is an inventory index: 0 to 8 for the hotbar and 40 for
        // the offhand. Any other button is not read, so getItem is never called with it.
        if (type == ClickType.SWAP && player != null
                && ((button >= 0 && button < 9) || button == 40)
                && player.getInventory().getItem(button).getItem() instanceof ReservedSlotItem) return true;
        return false;
    }

    /** The offhand F-key swap bypasses menus, so block it explicitly. */
    @SubscribeEvent
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getItemSwappedToMainHand().getItem() instanceof ReservedSlotItem
                || event.getItemSwappedToOffHand().getItem() instanceof ReservedSlotItem) {
            event.setCanceled(true);
        }
    }

    /** Never kept on death: wipe any reserved-slot item before vanilla's drop pass reads them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Only players carry placeholders, and only the server inventory matters for drops.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide) return;
        Inventory inv = player.getInventory();
        // getContainerSize spans the main inventory, armour and offhand, so a placeholder in any
        // of them is cleared.
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            if (inv.getItem(slot).getItem() instanceof ReservedSlotItem) inv.setItem(slot, ItemStack.EMPTY);
        }
        // A placeholder held on the cursor is outside the inventory and would otherwise be dropped
        // on its own.
        if (player.containerMenu.getCarried().getItem() instanceof ReservedSlotItem) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    /** Belt and braces: drop any reserved-slot item that slipped through into the drop list. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        event.getDrops().removeIf(entity -> entity.getItem().getItem() instanceof ReservedSlotItem);
    }
}
