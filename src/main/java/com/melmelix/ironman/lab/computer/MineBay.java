package com.melmelix.ironman.lab.computer;

import com.melmelix.ability.stone.space.PocketStore;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.space.fuel.Oil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * MINE//BAY — the desk's delivery shop. Prices are in emeralds, taken from
 * the inventory, the ender chest and the pocket store.
 *
 * New-user package (once per player): gantry parts, one parcel per
 * {@link #PACKAGE_SHARE} of each gantry cost.
 */
public final class MineBay {

    /** One listing: {@code count} of {@code item} for {@code price} emeralds. */
    public record Listing(Supplier<Item> item, int count, int price) {}

    public static final List<Listing> LISTINGS = List.of(
            new Listing(LabComputerRegistry.ELECTRONIC_CHIP::get, 4, 3),
            new Listing(Workshop.ELECTRONIC_SCRAP::get, 8, 2),
            new Listing(Workshop.COPPER_WIRING::get, 8, 2),
            new Listing(() -> Items.IRON_INGOT, 16, 2),
            new Listing(() -> Items.COPPER_INGOT, 16, 1),
            new Listing(() -> Items.GOLD_INGOT, 8, 3),
            new Listing(LabComputerRegistry.TITANIUM_INGOT::get, 4, 4),
            new Listing(Workshop.PALLADIUM_PIECE::get, 4, 4),
            new Listing(Workshop.CYCLOTRON::get, 1, 6),
            new Listing(Workshop.DEUTERIUM_CANISTER::get, 2, 3),
            new Listing(Workshop.CAR_BATTERY_ITEM::get, 1, 5),
            new Listing(() -> Items.REDSTONE, 16, 1),
            new Listing(() -> Items.GLOWSTONE_DUST, 8, 2),
            new Listing(() -> Items.QUARTZ, 16, 3),
            new Listing(() -> Items.FIRE_CHARGE, 4, 2),
            new Listing(() -> Items.TNT, 4, 4),
            new Listing(LabComputerRegistry.OXYGEN_TANK::get, 1, 8),
            new Listing(() -> Items.DIAMOND, 1, 24),
            new Listing(() -> Items.NETHERITE_SCRAP, 1, 64),
            new Listing(Oil.OIL_CANISTER::get, 2, 3));

    /** How many of a gantry part one parcel stands for. */
    public static final int PACKAGE_SHARE = 4;

    /** Parcels for {@code gantryCount} parts, rounded up. */
    public static int packageCount(int gantryCount) {
        // Rounds up, e.g. 9 parts at a share of 4 gives (9 + 3) / 4 = 3 parcels; 0 gives 0.
        return (gantryCount + PACKAGE_SHARE - 1) / PACKAGE_SHARE;
    }

    private MineBay() {}

    private static boolean emerald(ItemStack s) {
        return s.is(Items.EMERALD);
    }

    /** Emeralds across the inventory, the ender chest and the pocket store. */
    public static int balance(ServerPlayer player) {
        int n = count(player.getInventory()) + count(player.getEnderChestInventory());
        return n + PocketStore.get(player.server, player.getUUID()).count(MineBay::emerald);
    }

    private static int count(Container c) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (emerald(s)) n += s.getCount();
        }
        return n;
    }

    /** Take {@code price} emeralds, in order: inventory → ender chest → pocket store. */
    public static boolean spend(ServerPlayer player, int price) {
        // A free or negative price always succeeds and takes nothing.
        if (price <= 0) return true;
        // The full balance is checked first, so a short purchase takes nothing instead of draining
        // part of it.
        if (balance(player) < price) return false;
        int left = take(player.getInventory(), price);
        left = take(player.getEnderChestInventory(), left);
        // The pocket store is reached only when the inventory and ender chest run short.
        if (left > 0) left -= PocketStore.get(player.server, player.getUUID())
                .extract(MineBay::emerald, left);
        player.getInventory().setChanged();
        return left <= 0;
    }

    private static int take(Container c, int n) {
        // The loop stops once n reaches 0; any remainder is returned for the next container.
        for (int i = 0; i < c.getContainerSize() && n > 0; i++) {
            ItemStack s = c.getItem(i);
            if (emerald(s)) {
                int k = Math.min(n, s.getCount());
                s.shrink(k);
                n -= k;
                c.setChanged();
            }
        }
        return n;
    }

    /** BUY {@code lots} × listing at {@code index}. Insufficient funds is a
     *  single line and a refusal sound. */
    static void buy(ServerPlayer player, int index, int lots) {
        if (index < 0 || index >= LISTINGS.size()) return;
        // Lots are clamped to 1..16, so e.g. 40 lots of a price-3 listing cost 48 emeralds for 16
        // × count items.
        int n = Math.max(1, Math.min(16, lots));
        Listing l = LISTINGS.get(index);
        if (!spend(player, l.price() * n)) {
            LabComputers.say(player, "message.melmelix.minebay.short");
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.6f, 1f);
            return;
        }
        // Items are handed over only after payment has gone through.
        give(player, new ItemStack(l.item().get()), l.count() * n);
        player.playNotifySound(SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.5f, 1.3f);
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.4f, 1.2f);
    }

    /** Same balance check and sounds as {@link #buy}, but takes and delivers
     *  nothing. */
    static void buyNothing(ServerPlayer player, int index, int lots) {
        if (index < 0 || index >= LISTINGS.size()) return;
        int n = Math.max(1, Math.min(16, lots));
        // The balance is compared against the same clamped total that buy would charge.
        if (balance(player) < LISTINGS.get(index).price() * n) {
            LabComputers.say(player, "message.melmelix.minebay.short");
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.6f, 1f);
        } else {
            player.playNotifySound(SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.5f, 1.3f);
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.4f, 1.2f);
        }
    }

    /** The new-user package. Once per player; gantry parts, one desk's worth. */
    static void claimNewUser(ServerPlayer player) {
        if (LabProgress.has(player, 16)) {
            LabComputers.say(player, "message.melmelix.minebay.claimed_already");
            return;
        }
        // The claim is marked before the items are given, so it can't be claimed twice.
        LabProgress.mark(player, 16);
        for (LabDesktop.Cost c : LabDesktop.GANTRY_COST)
            give(player, new ItemStack(c.item().get()), packageCount(c.count()));
        LabComputers.say(player, "message.melmelix.minebay.package");
        player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    /** Hand over {@code total} of {@code kind}, stacked; overflow drops at the
     *  player's feet. */
    static void give(ServerPlayer player, ItemStack kind, int total) {
        // At least 1 per stack so the loop always makes progress, even for an item that reports a
        // stack size of 0.
        int max = Math.max(1, kind.getMaxStackSize());
        while (total > 0) {
            int n = Math.min(max, total);
            total -= n;
            ItemStack stack = kind.copyWithCount(n);
            player.getInventory().add(stack);
            // Whatever the inventory couldn't hold is left in the stack and dropped at the player.
            if (!stack.isEmpty()) player.drop(stack, false);
        }
    }
}
