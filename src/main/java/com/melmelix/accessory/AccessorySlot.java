package com.melmelix.accessory;

import com.melmelix.eye.EyeItem;
import com.melmelix.ironman.lab.computer.OxygenTankItem;
import com.melmelix.network.AccessoryPayload;
import com.melmelix.registry.ModAttachments;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.worthy.WeaponLock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The accessory slot backing the {@link AccessoryContainer} — allowed items,
 * server ticking, attachment sync, and drop handling.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AccessorySlot {

    /** Last stack synced to each player, so changes are only sent once. */
    private static final Map<ServerPlayer, ItemStack> SENT = new WeakHashMap<>();

    private AccessorySlot() {}

    // ---- stack helpers --------------------------------------------------

    /** The accessory currently equipped, or {@link ItemStack#EMPTY}. */
    public static ItemStack get(Player player) {
        // The attachment is read directly; callers that change the returned stack change the slot.
        return player.getData(ModAttachments.ACCESSORY.get());
    }

    public static void set(Player player, ItemStack stack) {
        // Null is stored as EMPTY so readers never see null.
        player.setData(ModAttachments.ACCESSORY.get(), stack == null ? ItemStack.EMPTY : stack);
    }

    /** Whether this slot is allowed to hold the given stack. */
    public static boolean accepts(Player player, ItemStack stack) {
        // Armor is refused before the allowed types are checked, so an item that is both armor and
        // one of them stays out.
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof ArmorItem) return false;
        if (stack.getItem() instanceof EyeItem) return true;
        if (stack.getItem() instanceof OxygenTankItem) return true;
        // An unenchanted Mjolnir always fits; an enchanted one only when WeaponLock lets this
        // player lift it.
        if (stack.getItem() instanceof MjolnirItem) return !MjolnirItem.enchanted(stack) || WeaponLock.mayLiftMjolnir(player); // enchanted Mjolnir only for those who may lift it
        if (stack.getItem() instanceof StormbreakerItem) return true;
        return false;
    }

    /** Delegates to {@link CapeSlot#elytra}. */
    public static ItemStack elytra(LivingEntity entity) {
        return CapeSlot.elytra(entity);
    }

    /** Whether the stack is a Stormbreaker, which gets ticked while in this slot. */
    public static boolean weapon(ItemStack stack) {
        return stack.getItem() instanceof StormbreakerItem;
    }

    // ---- menu helpers ----------------------------------------------------

    /** The index of the last {@link AccessoryMenuSlot} in {@code menu}, or -1 if none. */
    public static int index(AbstractContainerMenu menu) {
        // Scans from the end so the last matching slot wins.
        for (int i = menu.slots.size() - 1; i >= 0; i--) {
            if (menu.slots.get(i) instanceof AccessoryMenuSlot) return i;
        }
        return -1;
    }

    /** Whether shift-clicking {@code stack} should move it into the accessory slot at {@code acc}. */
    public static boolean shiftsIn(Player player, ItemStack stack, AbstractContainerMenu menu, int acc) {
        // The oxygen tank goes in whenever the slot is free.
        if (stack.getItem() instanceof OxygenTankItem) {
            // The tank only needs the slot to be free and accepted, not the chest slot state.
            return acc >= 0 && !menu.slots.get(acc).hasItem() && accepts(player, stack);
        }
        // An Eye that equips to the chest only goes here while the chest slot (menu slot 6) is taken.
        if (!(stack.getItem() instanceof EyeItem)) return false;
        if (acc < 0 || menu.slots.get(acc).hasItem() || !accepts(player, stack)) return false;
        // Index 6 is taken as the chest slot; menus with 7 or fewer slots count as having no chest
        // slot.
        Slot chest = menu.slots.size() > 6 ? menu.slots.get(6) : null;
        // An Eye that does not equip to the chest always goes here when the slot is free; a chest
        // Eye goes here only when the chest is taken or missing.
        return player.getEquipmentSlotForItem(stack) != EquipmentSlot.CHEST
                || chest == null || chest.hasItem();
    }

    // ---- lifecycle events ------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ItemStack stack = get(player);
        if (weapon(stack)) {
            // Unworthy holders lose the item at once: inventory first, else dropped at their feet.
            if (MjolnirItem.enchanted(stack) && !WeaponLock.mayLiftMjolnir(player)) {
                // Not worthy: move it back to the inventory, or drop it.
                set(player, ItemStack.EMPTY);
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            } else {
                // The loyalty tick can use up the stack, in which case the slot is cleared.
                StormLoyalty.inventoryTick(stack, player.serverLevel(), player);
                if (stack.isEmpty()) set(player, ItemStack.EMPTY);
            }
            // Re-read because the branches above may have changed the slot.
            stack = get(player);
        }
        // Resync on change only.
        ItemStack last = SENT.get(player);
        // Matches compares item, count and components, so any change resends; the copy keeps later
        // mutation of the live stack from hiding a change.
        if (last == null || !ItemStack.matches(last, stack)) {
            SENT.put(player, stack.copy());
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new AccessoryPayload(player.getId(), stack.copy()));
        }
    }

    /** Send a player's accessory to a viewer that starts tracking them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof Player target)) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        // A new viewer would otherwise not see the accessory until it next changes.
        PacketDistributor.sendToPlayer(viewer, new AccessoryPayload(target.getId(), get(target).copy()));
    }

    /** Newly-logged-in / respawned / changed-dimension players need a full resync. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resend(event.getEntity());
    }

    // ---- network ---------------------------------------------------------

    private static void resend(Player player) {
        // Clearing the cache makes the next tick see a change and broadcast again.
        if (player instanceof ServerPlayer sp) SENT.remove(sp); // tick will resync next time
    }

    /** Apply an incoming accessory state to the local player's attachment. */
    public static void receive(Player player, ItemStack stack) {
        set(player, stack);
    }

    // ---- death -----------------------------------------------------------

    /**
     * Without keepInventory the accessory is removed from the slot and dropped at
     * the player, unless it has Curse of Vanishing.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // With keepInventory the item stays in the slot across death.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;

        ItemStack acc = get(player);
        // The slot is emptied before the vanishing check, so a vanishing item is removed and not
        // dropped.
        if (acc.isEmpty()) return;
        set(player, ItemStack.EMPTY);

        // Curse of Vanishing: the item is simply gone.
        if (EnchantmentHelper.has(acc, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) return;

        ItemStack toDrop = acc;
        // Spawned slightly below eye height; the 40-tick pickup delay matches a normal death drop.
        ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), toDrop);
        item.setPickUpDelay(40);
        event.getDrops().add(item);
    }
}
