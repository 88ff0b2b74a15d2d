package com.melmelix.space.station.shuttle;

import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationSalvage;
import com.melmelix.space.station.Stations;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Who has station access and the transport beam.
 *
 * <p>Both are flags kept in the player's persisted data, so they survive death and dimension
 * change; they are migrated once on login and copied over on clone. Clients read them from
 * {@link ShuttleNet}'s sync packet.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StationAccess {

    /**
     * The persisted sub-tag of the player's persistent data.
     */
    static final String PERSISTED = "PlayerPersisted";

    /**
     * The station-access flag.
     */
    static final String ACCESS = "melmelix_station_access";

    /**
     * The transport beam flag.
     */
    static final String BEAM = "melmelix_transport_beam";

    /**
     * Set once the one-time access migration has run for the player.
     */
    static final String MIGRATED = "melmelix_station_access_r133";

    /**
     * The dealer chart flag; holding it grants access during migration.
     */
    private static final String DEALER = "melmelix_dealer_chart";

    private StationAccess() {
    }

    /**
     * The persisted sub-tag is the part of persistent data the game carries over death; the flags
     * live there.
     */
    static CompoundTag kept(Player p) {
        CompoundTag root = p.getPersistentData();
        // Create the persisted sub-tag on first use.
        if (!root.contains(PERSISTED)) root.put(PERSISTED, new CompoundTag());
        return root.getCompound(PERSISTED);
    }

    /**
     * Does this player have station access? On the client this is the value last pushed by
     * {@link ShuttleNet.State}; on the server it is read from the persisted data.
     */
    public static boolean has(Player p) {
        if (p == null) return false;
        // On the client the flag comes from the last synced packet, false until one arrives.
        if (p.level().isClientSide) return ShuttleNet.clientAccess;
        return kept(p).getBoolean(ACCESS);
    }

    /**
     * The transport beam flag, with the same side split as {@link #has}.
     */
    public static boolean beam(Player p) {
        if (p == null) return false;
        if (p.level().isClientSide) return ShuttleNet.clientBeam;
        return kept(p).getBoolean(BEAM);
    }

    /**
     * Grants station access. A repeat grant does nothing and returns false.
     */
    public static boolean grant(ServerPlayer p, boolean announce) {
        CompoundTag t = kept(p);
        // The early return keeps the message, sound and sync from repeating.
        if (t.getBoolean(ACCESS)) return false;
        t.putBoolean(ACCESS, true);
        if (announce) {
            p.sendSystemMessage(Component.translatable("message.melmelix.station.access_granted")
                    .withStyle(ChatFormatting.AQUA));
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        ShuttleNet.send(p);
        return true;
    }

    /**
     * Grants the transport beam.
     */
    static void grantBeam(ServerPlayer p) {
        kept(p).putBoolean(BEAM, true);
        ShuttleNet.send(p);
    }

    // ---- persistence: migrate on login, copy on revival ---------------------------------------

    /**
     * Runs once per player: grants access to a player who holds the dealer chart flag or has
     * used a station.
     */
    static void migrate(ServerPlayer p) {
        CompoundTag t = kept(p);
        if (t.getBoolean(MIGRATED)) return;
        // The flag is set before the check, so the migration never runs twice even if it grants
        // nothing.
        t.putBoolean(MIGRATED, true);
        if (!t.getBoolean(ACCESS) && (t.getBoolean(DEALER) || usedStation(p))) {
            t.putBoolean(ACCESS, true);
        }
    }

    /**
     * Whether the player has used a station: they are in the stations dimension, own, belong to,
     * have quarters on, have contributed to or appear in the log of a station, or have salvage
     * credit or stacks.
     */
    static boolean usedStation(ServerPlayer p) {
        if (Stations.isStations(p.level())) return true;
        UUID id = p.getUUID();
        String name = p.getGameProfile().getName();
        for (Station s : Stations.get(p.server).all()) {
            // A quarters index of -1 means none, so any index from 0 counts as use.
            if (id.equals(s.owner()) || s.isMember(id) || s.quartersOf(id) >= 0 || s.contributor(id) != null) return true;
            // Appearing by name in a station's log also counts.
            for (Station.LogLine l : s.log()) {
                // This match is by current name, so a renamed player is not matched by older log
                // lines.
                if (name.equals(l.arg())) return true;
            }
        }
        var salvage = StationSalvage.get(p.server);
        return salvage.credit(id) > 0 || salvage.stacks(id) > 0;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Migration runs before the sync so the first packet already carries any access it
        // granted.
        if (event.getEntity() instanceof ServerPlayer p) { migrate(p); ShuttleNet.send(p); }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) ShuttleNet.send(p);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData().getCompound(PERSISTED);
        CompoundTag now = kept(event.getEntity());
        boolean changed = false;
        // Flags are only ever set true on the new player; a true flag is never cleared by cloning.
        for (String k : new String[]{ACCESS, BEAM, MIGRATED, DEALER}) {
            if (old.getBoolean(k) && !now.getBoolean(k)) {
                now.putBoolean(k, true);
                changed = true;
            }
        }
        // The sub-tag is put back explicitly so the copied flags are stored on the new player even
        // if kept() returned a detached tag.
        if (changed) event.getEntity().getPersistentData().put(PERSISTED, now);
    }
}
