package com.melmelix.panther;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flashback.Stash;
import com.melmelix.flight.Flight;
import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Temporary loadouts on top of the main one. Applying one banks the player's main loadout in a
 * {@link Stash} pocket and locks a herb into the core slot; locked herbs can't be dropped or tossed,
 * and restoring the loadout switches its powers off and gives the main loadout back.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TempLoadout {
    private TempLoadout() {
    }

    /** Every temporary loadout. */
    public enum Loadout {
        TCHAKA
    }

    /** The stash pocket holding the main loadout while a temporary one is worn. */
    public static final Stash.Pocket POCKET = new Stash.Pocket("melmelix_panther_stash", d -> false);

    /**
     * This is in-memory only and is rebuilt from the banked pocket on login. Concurrent because
     * tick, login and logout handlers all touch it.
     */
    private static final Set<UUID> loadoutPlayers = ConcurrentHashMap.newKeySet();

    /** Bank the wearer's main loadout and put on {@code loadout}'s set. */
    public static boolean apply(ServerPlayer p, Loadout loadout) {
        if (p == null || loadout == null || p.hasDisconnected()) return false;
        // Powers are silenced only when nothing is banked yet, so re-applying over a worn loadout
        // doesn't silence the loadout's own powers first.
        if (!POCKET.has(p.server, p.getUUID())) {
            try {
                // Switch the main loadout's powers off before banking it.
                Flight.stop(p);
                // A failure here is logged and the swap still goes ahead, so a power error can't
                // leave the player half-banked.
                ServerAbilities.silence(p, a -> true);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Infinity Bound: couldn't switch a player's powers off before a temporary loadout", e);
            }
        }
        // The main loadout must be banked before wear() swaps the core slot, or the worn core item
        // would be lost from the bank.
        POCKET.save(p, null);
        loadoutPlayers.add(p.getUUID());
        wear(p);
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(8f);
        Kinetic.set(p, 0f); // start the loadout with no kinetic energy
        return true;
    }

    /** Strip the worn temp loadout and put the main loadout back. */
    public static boolean restore(ServerPlayer p) {
        if (p == null) return false;
        MinecraftServer server = p.server;
        // The set entry is dropped before any early return, so the tick handler stops re-dressing
        // the player in every case.
        boolean held = POCKET.has(server, p.getUUID());
        loadoutPlayers.remove(p.getUUID());
        // An unconfirmed pocket while the locked herb is still worn means a swap never finished, so restore anyway.
        boolean redo = !held && POCKET.unconfirmed(server, p.getUUID()) && lockedWorn(p);
        if (!held && !redo) {
            purge(p, true); // nothing banked — remove any stray locked herb
            return false;
        }
        // Switch the loadout's powers off before the main loadout comes back.
        try {
            ServerAbilities.silence(p, a -> true);
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Infinity Bound: couldn't switch a loadout's powers off", e);
        }
        // Powers are silenced and kinetic energy cleared before the pocket comes back, so nothing
        // built up on the loadout carries into the main loadout.
        Kinetic.set(p, 0f); // drop any kinetic energy built up during the loadout
        POCKET.restore(p, false);
        Panther.clear(p); // clear any leftover herb state
        return true;
    }

    /** True while the wearer is on that loadout. */
    public static boolean active(Player p) {
        return Panther.worn(p) && Panther.state(p).locked();
    }

    /** Re-dress a temp wearer (e.g. after respawn). No-op outside the loadout. */
    public static void refresh(ServerPlayer p) {
        if (p == null || !POCKET.has(p.server, p.getUUID())) return;
        loadoutPlayers.add(p.getUUID());
        wear(p);
    }

    private static ItemStack tchakaHerb() {
        ItemStack herb = PantherRegistry.herb();
        // The herb is created already suited and locked, which is why onDamaged never charges it
        // wear.
        herb.set(PantherRegistry.STATE.get(), new PantherState(true, 1, true));
        return herb;
    }

    private static boolean locked(ItemStack s) {
        return Panther.isHerb(s) && Panther.state(s).locked();
    }

    private static boolean lockedWorn(Player p) {
        return locked(CoreSlot.get(p));
    }

    /** Put the locked herb in the core slot — whatever was worn goes to inventory, or is dropped if it's full. */
    private static void wear(ServerPlayer p) {
        ItemStack core = CoreSlot.get(p);
        if (!locked(core)) {
            // Copies are used because CoreSlot.set replaces the slot right after. Anything the
            // inventory can't hold is dropped into the world.
            if (!core.isEmpty() && !p.getInventory().add(core.copy())) p.drop(core.copy(), false);
            CoreSlot.set(p, tchakaHerb());
        }
        // Purging after dressing removes duplicates in the inventory or cursor but leaves the worn
        // herb alone.
        purge(p, false);
    }

    /** Pull every locked herb out of inventory and cursor; optionally take the worn one too. */
    private static void purge(ServerPlayer p, boolean worn) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (locked(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        // The cursor stack is checked too, because a herb carried in an open menu would otherwise
        // slip past the inventory sweep.
        if (locked(p.containerMenu.getCarried())) p.containerMenu.setCarried(ItemStack.EMPTY);
        if (worn && lockedWorn(p)) {
            CoreSlot.set(p, ItemStack.EMPTY);
            Panther.clear(p);
        }
    }

    /** Keeps loadout wearers dressed; periodically purges stray locked herbs from everyone else. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (loadoutPlayers.contains(p.getUUID())) {
            // Dead wearers are skipped so the core slot isn't refilled mid-death. onRespawn
            // dresses them again.
            if (p.isAlive()) wear(p);
        } else if (p.tickCount % 40 == 7 && lockedWorn(p) && !POCKET.has(p.server, p.getUUID())) {
            // A locked herb worn without a banked pocket is a stray.
            purge(p, true);
        }
    }

    /** Nothing drops from a loadout wearer or anyone wearing the locked herb. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && (loadoutPlayers.contains(p.getUUID()) || lockedWorn(p)))
            event.setCanceled(true);
    }

    /** Locked herbs can't be tossed. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (locked(event.getEntity().getItem())) event.setCanceled(true);
    }

    /** Re-dress a loadout wearer after respawn. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) refresh(p);
    }

    /** A banked pocket means the temp loadout is still worn; an unfinished swap is restored. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        MinecraftServer server = p.server;
        if (POCKET.has(server, p.getUUID())) {
            loadoutPlayers.add(p.getUUID());
            if (!lockedWorn(p)) {
                // The herb is gone: clear what's left before dressing the player again.
                p.getInventory().clearContent();
                CoreSlot.set(p, ItemStack.EMPTY);
                AccessorySlot.set(p, ItemStack.EMPTY);
                CapeSlot.set(p, ItemStack.EMPTY);
            }
            wear(p);
        } else if (POCKET.unconfirmed(server, p.getUUID()) && lockedWorn(p)) {
            // An unconfirmed pocket with the herb still worn: the swap never completed, so finish it now.
            restore(p);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Login rebuilds the entry from the pocket, so dropping it here loses nothing.
        loadoutPlayers.remove(event.getEntity().getUUID());
    }

    /** On save, confirm an unconfirmed pocket once the locked herb is no longer worn. */
    @SubscribeEvent
    public static void onSaveToFile(PlayerEvent.SaveToFile event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Confirmation waits until the herb is off, so a crash mid-restore still leaves an
        // unconfirmed pocket that onLogin can finish.
        if (lockedWorn(p)) return;
        if (POCKET.unconfirmed(p.server, p.getUUID())) POCKET.confirm(p.server, p.getUUID());
    }
}
