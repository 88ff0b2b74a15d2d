package com.melmelix.space.station;

import com.melmelix.space.SpaceSystem;
import com.melmelix.world.RealmGuard;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Aegis -- the shared mega-station. Like legacy stations it has a repair mask,
 * from which its upgrades are derived via {@link MegaLayout}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mega {

    /** The sentinel owner UUID of Aegis. */
    public static final UUID OWNER = new UUID(0L, 0L);
    /** The body Aegis orbits. */
    public static final SpaceSystem.Body BODY = SpaceSystem.Body.EARTH;

    private Mega() {
    }

    /** Get (creating if needed) Aegis. Queues the hull build when it is first created. */
    public static Station get(MinecraftServer server) {
        Stations data = Stations.get(server);
        Station s = data.sharedOrNull();
        // A null here means no shared station has been recorded yet, so creation, the hull build
        // and the client sync run only on this first call.
        if (s == null) {
            s = data.shared(server.overworld().getGameTime());
            StationBuilder.queue(server, s);
            // The new station is pushed to every client so that client() sees it without waiting
            // for a later sync.
            StationNetwork.syncAll(server);
        }
        return s;
    }

    /** Client-side view. */
    public static Station client() {
        return Stations.shared(Stations.client());
    }

    public static boolean is(Station s) {
        return s != null && s.shared();
    }

    /** Called when Aegis's repair mask changes: re-apply its upgrades and queue a rebuild. */
    static void repairsChanged(MinecraftServer server, Station s) {
        // Upgrades are always recomputed from the whole repair mask, so applying the same mask
        // twice yields the same tiers.
        s.setUpgrades(MegaLayout.upgrades(s.repaired()));
        StationBuilder.queue(server, s);
    }

    /** World position of Aegis's spawn point. */
    public static BlockPos spawn(Station s) {
        return s.abs(s.layout().spawn());
    }

    /** Move a player to Aegis's spawn inside the space dimension. */
    static void toSpawn(ServerPlayer p, Station s) {
        ServerLevel level = p.server.getLevel(Stations.LEVEL);
        // Does nothing when the space dimension is not loaded, leaving the player where they are.
        if (level == null) return;
        BlockPos at = spawn(s);
        // The player is dismounted first so the teleport moves them alone, not together with a
        // vehicle.
        p.stopRiding();
        // The 0.5 offsets centre the player on the spawn block; the teleport runs inside
        // RealmGuard.authorized so the dimension change is allowed.
        RealmGuard.authorized(() -> p.teleportTo(level, at.getX() + 0.5, at.getY(),
                at.getZ() + 0.5, p.getYRot(), p.getXRot()));
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Station s = get(server);
        // Re-apply tiers from the persisted mask and, if the hull is stale,
        // queue a rebuild.
        s.setUpgrades(MegaLayout.upgrades(s.repaired()));
        // A rebuild is queued only when the hull is stale, so a normal restart does not rebuild
        // it.
        if (StationBuilder.megaStale(s)) StationBuilder.queue(server, s);
        // Start migrating existing stations.
        StationMigration.start(server);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Called before the checks so that Aegis exists even on the very first login.
        Station s = get(p.server);
        // If the player is in the space dimension but not at a station and not
        // awaiting migration, drop them on Aegis.
        if (Stations.isStations(p.level()) && Stations.get(p.server)
                .atPos(p.getX(), p.getZ()) == null
                && !StationMigration.pending(p.server, p.getX(), p.getZ())) {
            toSpawn(p, s);
        }
        // Tell them about any pending migration, then deliver their quarters if
        // they have any.
        StationMigration.notice(p);
        // A negative quarters index means the player has no quarters on Aegis.
        if (s.quartersOf(p.getUUID()) >= 0) Quarters.deliver(p.server, s, p.getUUID());
    }
}
