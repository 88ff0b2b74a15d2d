package com.melmelix.accessory;

import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.gamma.GammaContainmentUnitItem;
import com.melmelix.gamma.materials.GammaContainmentUnitEmptyItem;
import com.melmelix.ironman.workshop.ArcReactorItem;
import com.melmelix.mystic.SlingRingItem;
import com.melmelix.network.CoreSlotPayload;
import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherRegistry;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.registry.ModAttachments;
import com.melmelix.rider.Rider;
import com.melmelix.serum.SuperSoldierSerumItem;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.xgene.XGene;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The core slot: a dedicated player slot holding one power item (arc reactor,
 * serum, Gamma unit, X-Gene, Quantum belt, Rider contract, sling ring or
 * Panther herb) or an empty Gamma unit.
 *
 * <p>Storage is the {@link ModAttachments#CORE_SLOT} data attachment; changes
 * are sent to the player and everyone tracking them with {@link CoreSlotPayload}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CoreSlot {
    private CoreSlot() {}

    /** The stack worn in the core slot, or empty. */
    public static ItemStack get(Player player) {
        return player.getData(ModAttachments.CORE_SLOT.get());
    }

    /** Writes the slot; {@code null} clears it. */
    public static void set(Player player, ItemStack stack) {
        // A null argument is stored as EMPTY, so get never returns null for a value written here.
        player.setData(ModAttachments.CORE_SLOT.get(), stack == null ? ItemStack.EMPTY : stack);
    }

    /** Is this stack an Arc Reactor? */
    public static boolean isReactor(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ArcReactorItem;
    }

    public static boolean isSerum(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof SuperSoldierSerumItem;
    }

    /** An active Gamma containment unit. */
    public static boolean isGamma(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof GammaContainmentUnitItem;
    }

    /** An X-Gene. */
    public static boolean isXGene(ItemStack stack) {
        return XGene.is(stack);
    }

    /** The items that count as a power worn in the core slot. */
    public static boolean isPower(ItemStack stack) {
        // Adding a new power item means adding it here as well; holds, powerWorn and blocksWeapon
        // all follow this list.
        return isReactor(stack) || isSerum(stack) || isGamma(stack) || isXGene(stack)
                || QuantumBelt.is(stack)
                || Rider.isContract(stack)
                || isSlingRing(stack)
                || Panther.isHerb(stack);
    }

    public static boolean isSlingRing(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof SlingRingItem;
    }

    /** An empty Gamma containment unit. */
    public static boolean isEmptyGamma(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof GammaContainmentUnitEmptyItem;
    }

    /** Is an empty Gamma unit worn in the core slot. */
    public static boolean emptyGammaWorn(Player player) {
        return player != null && isEmptyGamma(get(player));
    }

    /** What the core slot can hold: a power item or an empty Gamma unit. */
    public static boolean holds(ItemStack stack) {
        return isPower(stack) || isEmptyGamma(stack);
    }

    public static boolean serumWorn(Player player) {
        return player != null && isSerum(get(player));
    }

    /** Is an active Gamma unit worn in the core slot. */
    public static boolean gammaWorn(Player player) {
        return player != null && isGamma(get(player));
    }

    /** Is an X-Gene worn in the core slot. */
    public static boolean xgeneWorn(Player player) {
        return player != null && isXGene(get(player));
    }

    /** Is any power item worn. */
    public static boolean powerWorn(Player player) {
        return player != null && isPower(get(player));
    }

    /**
     * Which weapon bond closes the slot for {@code player}, or {@code null}.
     * Mjolnir is checked before Stormbreaker.
     */
    public static Weapon closedBy(Player player) {
        if (player == null) return null;
        // The slot stays open during a flashback session.
        if (FlashbackPowers.inSession(player)) return null;
        var mjo = StormLoyalty.bondId(player, Weapon.MJOLNIR);
        if (mjo != null) return Weapon.MJOLNIR;
        var stb = StormLoyalty.bondId(player, Weapon.STORMBREAKER);
        return stb != null ? Weapon.STORMBREAKER : null;
    }

    /** Whether the slot is closed at all — see {@link #closedBy}. */
    public static boolean closed(Player player) {
        return closedBy(player) != null;
    }

    /** The closed-slot message for that weapon. */
    public static MutableComponent closedText(Weapon weapon) {
        return Component.translatable(weapon == Weapon.MJOLNIR
                ? "slot.melmelix.core.closed.mjolnir"
                : "slot.melmelix.core.closed.stormbreaker");
    }

    /**
     * Whether {@code player} may put {@code stack} into the core slot.
     * Refused while a bond keeps the slot closed.
     */
    public static boolean accepts(Player player, ItemStack stack) {
        return holds(stack) && !closed(player);
    }

    /**
     * The index of the core slot in {@code menu}, or {@code -1}. Found by type
     * rather than by a fixed index.
     */
    public static int index(AbstractContainerMenu menu) {
        // Searches from the last slot back, so if a menu has more than one core slot the highest
        // index is returned.
        for (int i = menu.slots.size() - 1; i >= 0; i--) {
            if (menu.slots.get(i) instanceof CoreMenuSlot) return i;
        }
        return -1;
    }

    /** A Stormbreaker-type weapon (other than a plain Mjolnir) is blocked while a power is worn. */
    public static boolean blocksWeapon(Player player, ItemStack stack) {
        // Only on the stack's item type; unlike the other checks, an empty stack is not tested for
        // first.
        return stack.getItem() instanceof StormbreakerItem
                && !MjolnirItem.plain(stack)
                && powerWorn(player);
    }

    public static boolean refuseWeapon(Player player, ItemStack stack) {
        if (!blocksWeapon(player, stack)) return false;
        // 40 ticks between messages, two seconds at 20 ticks per second; on the client it refuses
        // without a message.
        if (player instanceof ServerPlayer sp) tell(sp, 40);
        return true;
    }

    /**
     * Refuses a bond while a power is worn, telling the player; without
     * {@code message} the telling is rate-limited.
     */
    public static boolean refuseBond(ServerPlayer player, boolean message) {
        if (!powerWorn(player)) return false;
        // With message set, 0 tells the player every time; otherwise at most once per TELL_EVERY
        // ticks.
        tell(player, message ? 0 : TELL_EVERY);
        return true;
    }

    /**
     * 600 ticks, thirty seconds at 20 ticks per second.
     */
    public static final int TELL_EVERY = 600;

    /** Last stack sent for each player; weak-keyed so players who leave don't linger. */
    private static final Map<ServerPlayer, ItemStack> SENT =
            new WeakHashMap<>();

    /** Game time each player was last told; cleared on logout. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /** Shows the remove message, at most once per {@code every} ticks (0 means always). */
    private static void tell(ServerPlayer player, int every) {
        long now = player.serverLevel().getGameTime();
        Long last = TOLD.get(player.getUUID());
        // now >= last guards against game time going backwards, for example after a world reload;
        // then the message is shown and the time reset.
        if (every > 0 && last != null && now >= last && now - last < every) return;
        TOLD.put(player.getUUID(), now);
        player.displayClientMessage(removeText(get(player)).withStyle(ChatFormatting.RED), true);
    }

    /** The message asking the player to remove what is worn. */
    public static MutableComponent removeText(ItemStack worn) {
        // With nothing worn the reactor message is used, so the text never needs an empty hover
        // name.
        if (worn.isEmpty() || isReactor(worn)) {
            return Component.translatable("message.melmelix.core.remove_reactor");
        }
        return Component.translatable("message.melmelix.core.remove_item", worn.getHoverName().copy());
    }

    /** The message shown when the worn item is ejected from the slot. */
    public static MutableComponent ejectedText(ItemStack stack) {
        if (stack.isEmpty() || isReactor(stack)) {
            return Component.translatable("message.melmelix.core.ejected");
        }
        return Component.translatable("message.melmelix.core.ejected_item", stack.getHoverName().copy());
    }

    /**
     * Right-click use: wears the held item in the core slot and hands back
     * whatever was worn before.
     */
    public static InteractionResultHolder<ItemStack> equip(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // A bond keeps the slot closed.
        Weapon by = closedBy(player);
        if (by != null) {
            if (!level.isClientSide) player.displayClientMessage(
                    closedText(by).withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(held);
        }
        // Mirror vanilla's armour rule: a worn item that prevents armour
        // changes can't be swapped out, unless in creative.
        ItemStack worn = get(player);
        // Checked on the worn stack before comparing it with the held one, so a locked item blocks
        // even an identical swap.
        if (EnchantmentHelper.has(worn, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
                && !player.isCreative()) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.melmelix.arc_reactor.slot_taken")
                                .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResultHolder.fail(held);
        }
        // Wearing an identical stack changes nothing.
        if (ItemStack.matches(held, worn)) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.melmelix.arc_reactor.slot_taken")
                                .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResultHolder.fail(held);
        }
        // Stat and feedback are server-only; the client still does the swap below so its
        // prediction matches.
        if (!level.isClientSide) {
            player.awardStat(Stats.ITEM_USED.get(held.getItem()));
            worn(player, held);
        }
        // The previously worn item goes back to the hand.
        ItemStack back = worn.isEmpty() ? held : worn.copyAndClear();
        // Creative wears a copy and keeps the held stack; survival takes it
        // from the hand.
        set(player, player.isCreative() ? held.copyWithCount(1) : held.copyAndClear());
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide());
    }

    /** Plays the sounds and shows the message for what was just worn. */
    private static void worn(Player player, ItemStack stack) {
        // The empty Gamma unit is tested before the active one, and anything not matched falls
        // through to the arc reactor feedback.
        if (isEmptyGamma(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.5f, 0.9f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.gamma.worn_empty").withStyle(ChatFormatting.DARK_GREEN), true);
        } else if (isGamma(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 0.7f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0f, 0.6f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.gamma.worn").withStyle(ChatFormatting.GREEN), true);
        } else if (QuantumBelt.is(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.8f, 1.3f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.4f, 2.0f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.quantum_belt.worn").withColor(0xD8343A), true);
        } else if (Rider.isContract(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.9f, 0.5f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0f, 0.5f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.rider.worn").withColor(0xFF6A1A), true);
        } else if (isXGene(stack)) {
            // The message and colour follow the gene's variant, with a fallback.
            XGene.Variant v = XGene.Variant.of(stack);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.7f, 0.7f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9f, 0.6f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0f, 1.1f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.x_gene.worn." + (v == null ? "optic_blast" : v.id))
                    .withColor(v == null ? 0xE8283A : v.color), true);
        } else if (isSlingRing(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.PLAYERS, 1.0f, 1.2f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.4f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.sling_ring.worn").withColor(0xFFA526), true);
        } else if (Panther.isHerb(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    PantherRegistry.HERB.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.panther.worn").withColor(0x9B5CFF), true);
        } else if (isSerum(stack)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.7f, 0.8f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.9f, 1.4f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.serum.worn").withStyle(ChatFormatting.AQUA), true);
        } else {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.8f);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8f, 1.2f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.arc_reactor.worn").withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * Picking up an item the core slot holds while the slot is empty and open
     * wears one of it straight away.
     */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ItemStack original = event.getOriginalStack();
        // Only when some of the stack was actually picked up.
        if (!holds(original)
                || event.getCurrentStack().getCount() >= original.getCount()
                || !get(player).isEmpty() || closed(player)) return;
        Inventory inv = player.getInventory();
        // Takes one item from the first main-inventory stack matching the picked-up item, which
        // may be an older stack already held.
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack s = inv.items.get(i);
            if (holds(s) && ItemStack.isSameItemSameComponents(s, original)) {
                set(player, s.split(1));
                inv.setChanged();
                worn(player, original);
                return;
            }
        }
    }

    /**
     * Puts an item straight into the core slot without {@link #equip}'s
     * checks. Refuses an item the slot can't hold, a full slot or a closed
     * slot.
     */
    public static boolean wear(ServerPlayer player, ItemStack stack) {
        if (!holds(stack) || !get(player).isEmpty() || closed(player)) return false;
        set(player, stack.copyWithCount(1));
        worn(player, stack);
        return true;
    }

    /** Gives {@code stack} to the player, dropping it if the inventory is full. */
    private static void give(ServerPlayer player, ItemStack stack) {
        // Inventory.add puts into the inventory what fits; whatever is left is dropped at the
        // player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * Per tick: moves an arc reactor or sling ring out of the accessory slot
     * into the core slot, ejects anything the core slot can't keep, and sends
     * the slot to tracking clients when it changed.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack acc = AccessorySlot.get(player);
        // Reactors and sling rings placed in the accessory slot are moved before the core slot is
        // checked, so one just moved in is also ejected if the slot cannot keep it.
        if (isReactor(acc) || isSlingRing(acc)) {
            AccessorySlot.set(player, ItemStack.EMPTY);
            // Into the core slot if it is empty and open, otherwise back to the player.
            if (get(player).isEmpty() && !closed(player)) set(player, acc);
            else give(player, acc);
        }
        ItemStack stack = get(player);
        if (!stack.isEmpty()) {
            // Anything the slot can't hold goes back to the player.
            if (!holds(stack)) {
                set(player, ItemStack.EMPTY);
                give(player, stack);
            } else if (closed(player)) {
                // A bond closed the slot: eject the item and say so.
                set(player, ItemStack.EMPTY);
                give(player, stack);
                player.displayClientMessage(ejectedText(stack).withStyle(ChatFormatting.GRAY), true);
            }
            // Re-read after ejecting, so the copy sent below is what the slot holds now.
            stack = get(player);
        }
        ItemStack sent = SENT.get(player);
        // Sends only on a change; a missing entry, after resend or for a new player object, always
        // sends.
        if (sent != null && ItemStack.matches(sent, stack)) return;
        // Copies are stored and sent so later changes to the worn stack don't alter what counts as
        // sent.
        SENT.put(player, stack.copy());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CoreSlotPayload(player.getId(), stack.copy()));
    }

    /** Forgets when the player was last told. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().getUUID());
    }

    /** On login, respawn and dimension change the slot is sent again on the next tick. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangeDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        resend(event.getEntity());
    }

    private static void resend(Player player) {
        // Removing the entry makes the next tick's comparison fail, so the slot goes out again.
        if (player instanceof ServerPlayer sp) SENT.remove(sp);
    }

    /** Apply an incoming core slot state to the local player's attachment. */
    public static void receive(Player player, ItemStack stack) {
        set(player, stack);
    }

    /** Sends a player's core slot to a viewer who starts tracking them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Player target && event.getEntity() instanceof ServerPlayer viewer) {
            // Sent straight away, because the per-tick send skips viewers once the stack is
            // unchanged.
            PacketDistributor.sendToPlayer(viewer,
                    new CoreSlotPayload(target.getId(), get(target).copy()));
        }
    }

    /**
     * On death without keepInventory, empties the core slot and drops its item,
     * unless the item has an effect that prevents equipment drops.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        ItemStack stack = get(player);
        if (stack.isEmpty()) return;
        set(player, ItemStack.EMPTY);
        // An item that prevents equipment drops is not dropped.
        if (EnchantmentHelper.has(stack,
                EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) return;
        // Dropped at eye height with a 40-tick pickup delay.
        ItemEntity item = new ItemEntity(
                player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), stack);
        // 40 ticks is two seconds before anyone can pick it up.
        item.setPickUpDelay(40);
        event.getDrops().add(item);
    }

}
