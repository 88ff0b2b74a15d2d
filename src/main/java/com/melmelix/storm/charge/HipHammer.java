package com.melmelix.storm.charge;

import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.Weapon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/*
 * While a bound Mjolnir is carried in the inventory but not in a hand, it is shown hanging at its
 * bearer's hip. The server checks every few ticks and tells the bearer and everyone tracking them
 * whenever that state changes.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HipHammer {
    private HipHammer() {}

    /** Whether {@code player}'s own bond is held anywhere in their inventory but in a hand. */
    public static boolean hanging(Player player) {
        // Without a Mjolnir bond nothing can hang, and a bonded hammer held in either hand counts
        // as drawn, not hanging.
        UUID bond = StormLoyalty.bondId(player, Weapon.MJOLNIR);
        if (bond == null || isIt(player.getMainHandItem(), bond) || isIt(player.getOffhandItem(), bond)) {
            return false;
        }
        Inventory inv = player.getInventory();
        // Every slot is scanned, hands included; slots that are the hands were already ruled out
        // above, so any other match means it hangs.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isIt(inv.getItem(i), bond)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isIt(ItemStack s, UUID bond) {
        // Only a bound, non-plain Mjolnir whose bond matches this player's counts; another
        // player's hammer in the bag does not.
        return s.getItem() instanceof MjolnirItem && !MjolnirItem.plain(s) && StormLoyalty.isBond(s, bond);
    }

    /**
     * Last hip state sent per player, so packets go out only on a change. Server thread only;
     * entries are dropped on respawn, dimension change, logout and stop.
     */
    private static final Map<UUID, Boolean> SHOWN = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checked every fifth tick of the player's own age, not the server's, so players are
        // polled out of step with each other.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 0) {
            return;
        }
        // A spectator never shows the hammer, even while carrying it.
        boolean now = hanging(p) && !p.isSpectator();
        Boolean was = SHOWN.put(p.getUUID(), now);
        // With no entry yet, only a hanging state is sent, since clients start with it hidden;
        // afterwards any flip is sent.
        if (was == null ? now : was != now) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, payload(p, now));
        }
    }

    private static ChargeFxPayload payload(Player p, boolean on) {
        // Kind 8 carries the on/off state in the float slot: 1 shown, 0 hidden.
        return new ChargeFxPayload(8, p.getId(), 0, 0, 0, on ? 1.0F : 0.0F, 0, 0, 0);
    }

    /** Tell a viewer who starts tracking a player whose hammer is already hanging. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a known hanging state is replayed; an unknown or false one needs no packet.
        if (event.getTarget() instanceof Player target
                && event.getEntity() instanceof ServerPlayer viewer
                && Boolean.TRUE.equals(SHOWN.get(target.getUUID()))) {
            PacketDistributor.sendToPlayer(viewer, payload(target, true));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Clearing the entry makes the next poll resend a hanging state to the fresh set of
        // trackers.
        SHOWN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SHOWN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SHOWN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SHOWN.clear();
    }
}
