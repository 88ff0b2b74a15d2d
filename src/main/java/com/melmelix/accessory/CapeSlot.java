package com.melmelix.accessory;

import com.melmelix.item.CapeItem;
import com.melmelix.network.CapeSlotPayload;
import com.melmelix.registry.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The cape slot backing {@link CapeContainer} — allowed items, the right-click
 * equip route, server ticking, attachment sync, and drop handling. Holds a
 * {@link CapeItem} or an elytra.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CapeSlot {

    /** Last stack synced to each player, so changes are only sent once. */
    private static final Map<ServerPlayer, ItemStack> SENT = new WeakHashMap<>();

    private CapeSlot() {}

    // ---- stack helpers --------------------------------------------------

    /** The item in the cape slot, or {@link ItemStack#EMPTY}. */
    public static ItemStack get(Player player) {
        // The attachment is read directly; callers that change the returned stack change the slot.
        return player.getData(ModAttachments.CAPE_SLOT.get());
    }

    public static void set(Player player, ItemStack stack) {
        // Null is stored as EMPTY so readers never see null.
        player.setData(ModAttachments.CAPE_SLOT.get(),
                stack == null ? ItemStack.EMPTY : stack);
    }

    /** Whether this slot is allowed to hold the given stack: a cape or an elytra. */
    public static boolean accepts(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof CapeItem || isElytra(stack));
    }

    /** Whether the stack is an elytra. */
    public static boolean isElytra(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ElytraItem;
    }

    /**
     * The elytra in this slot if the entity is a player who can currently fly
     * with it, else {@code null}.
     */
    public static ItemStack elytra(LivingEntity entity) {
        if (!(entity instanceof Player player)) return null;
        ItemStack worn = get(player);
        // An elytra that cannot fly right now counts as absent, so callers get null, not an empty
        // stack.
        return isElytra(worn) && worn.canElytraFly(player) ? worn : null;
    }

    /** The index of the last {@link CapeMenuSlot} in {@code menu}, or -1 if none. */
    public static int index(AbstractContainerMenu menu) {
        // Scans from the end so the last matching slot wins.
        for (int i = menu.slots.size() - 1; i >= 0; i--) {
            if (menu.slots.get(i) instanceof CapeMenuSlot) return i;
        }
        return -1;
    }

    // ---- vanilla-equip route -------------------------------------------------

    /**
     * Equips the held item into the cape slot and hands back what was worn. Fails
     * if the worn item has Curse of Binding (outside creative) or matches the held one.
     */
    public static InteractionResultHolder<ItemStack> equip(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = get(player);
        // Curse of Binding keeps the worn item on, except in creative.
        if (EnchantmentHelper.has(worn, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE) && !player.isCreative()) {
            return InteractionResultHolder.fail(held);
        }
        // Equipping an identical stack would only swap it for itself, so it fails.
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }

        // Stats and sound run only on the server, so they are not doubled on the client.
        if (!level.isClientSide()) {
            player.awardStat(Stats.ITEM_USED.get(held.getItem()));
            if (held.getItem() instanceof CapeItem cape) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        cape.getEquipSound(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
        // When the slot was empty the held stack itself is returned; by then it has been emptied
        // by copyAndClear unless in creative.
        ItemStack back = worn.isEmpty() ? held : worn.copyAndClear();
        set(player, player.isCreative() ? held.copyWithCount(1) : held.copyAndClear());
        // Creative stores a one-item copy and leaves the held stack unchanged.
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide());
    }

    /** Put a displaced cape somewhere sane: the cape slot if free, else the inventory, else at your feet. */
    private static void stow(ServerPlayer player, ItemStack stack) {
        // An empty slot takes the stack; otherwise the inventory, then the ground.
        if (get(player).isEmpty()) {
            set(player, stack);
        } else if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    // ---- lifecycle events ------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A cape or elytra in the accessory slot is moved over here.
        ItemStack acc = AccessorySlot.get(player);
        // Moved out first, so the checks below see the cape slot after the transfer.
        if (acc.getItem() instanceof CapeItem || isElytra(acc)) {
            AccessorySlot.set(player, ItemStack.EMPTY);
            stow(player, acc);
        }

        // Same for a cape in the chest armor slot.
        int chestIdx = EquipmentSlot.CHEST.getIndex();
        // Armor index of the chest slot, taken from EquipmentSlot, not a fixed number.
        ItemStack maybeCape = player.getInventory().armor.get(chestIdx);
        if (maybeCape.getItem() instanceof CapeItem) {
            player.getInventory().armor.set(chestIdx, ItemStack.EMPTY);
            stow(player, maybeCape);
        }

        // Read after both moves, since stow may have filled the slot.
        ItemStack stack = get(player);
        // Anything not allowed here goes back to the inventory, or is dropped.
        if (!stack.isEmpty() && !accepts(stack)) {
            set(player, ItemStack.EMPTY);
            // Anything the slot does not accept, for example after a direct attachment write, is
            // pushed out here.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            stack = get(player);
        }
        // Resync on change only.
        ItemStack last = SENT.get(player);
        // Matches compares item, count and components; the stored copy keeps later mutation from
        // hiding a change.
        if (last == null || !ItemStack.matches(last, stack)) {
            SENT.put(player, stack.copy());
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new CapeSlotPayload(player.getId(), stack.copy()));
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof Player target)) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        // A new viewer would otherwise not see the cape until it next changes.
        PacketDistributor.sendToPlayer(viewer,
                new CapeSlotPayload(target.getId(), get(target).copy()));
    }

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

    private static void resend(Player player) {
        // Clearing the cache makes the next tick see a change and broadcast again.
        if (player instanceof ServerPlayer sp) SENT.remove(sp); // tick will resync next time
    }

    /** Apply an incoming cape state to the local player's attachment. */
    public static void receive(Player player, ItemStack stack) {
        set(player, stack);
    }

    // ---- death -----------------------------------------------------------

    /**
     * Without keepInventory the cape is removed from the slot and dropped at the
     * player, unless it has Curse of Vanishing.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // With keepInventory the cape stays in the slot across death.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;

        ItemStack stack = get(player);
        // The slot is emptied before the vanishing check, so a vanishing cape is removed and not
        // dropped.
        if (stack.isEmpty()) return;
        set(player, ItemStack.EMPTY);

        // Curse of Vanishing: the item is simply gone.
        if (EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) return;

        ItemStack toDrop = stack;
        // Spawned slightly below eye height with a 40-tick pickup delay, as for the accessory
        // drop.
        ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), toDrop);
        item.setPickUpDelay(40);
        event.getDrops().add(item);
    }
}
