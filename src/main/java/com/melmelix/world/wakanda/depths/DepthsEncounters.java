/*
 * Once a second, each non-spectator player inside the depths footprint whose quest is open and not
 * yet ascended drives the fights. The first such player triggers a one-time sweep of leftover
 * forces. A player on the approach spawns the wrecks once, and each encounter's squad spawns the
 * first time a player comes within REACH of it while its chunk is loaded and written. The static
 * state is shared by all players and reset when the server stops. Encounters with no live forces
 * change from state 1 to state 2 while anyone is present. After 60 empty checks, live forces are
 * cleared and unfinished fights are forgotten; after 600 more, all state is dropped.
 */
package com.melmelix.world.wakanda.depths;

import com.melmelix.ultron.UltronForces;
import com.melmelix.world.wakanda.SafeSpawn;
import com.melmelix.world.wakanda.Wakanda;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The dungeon's fights: the squads from {@link DepthsSite#encounters} and the wrecks on the approach.
 * Each encounter's forces are tagged {@code "depths.<id>"}; its state is kept in memory until the
 * server stops.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DepthsEncounters {
    private DepthsEncounters() {}

    static final String PREFIX = "depths.";
    static final String WRECKS = PREFIX + "wrecks";
    /** Distance at which an encounter's squad is spawned. */
    static final double REACH = 44.0;

    // 1 = spawned and fighting, 2 = beaten
    private static final Map<String, Integer> STATE = new HashMap<>();
    /**
     * Set once the wrecks are spawned. It is cleared again by the one-minute cleanup so the wrecks
     * can return.
     */
    private static boolean wrecks;
    private static boolean swept; // leftovers are cleared once, when the first player arrives
    /**
     * Counts consecutive once-a-second checks with no player in the footprint. beatenAge counts
     * the checks after the 60th.
     */
    private static int empty;
    private static int beatenAge;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 13) return; // once a second
        ServerLevel level = event.getServer().getLevel(Wakanda.KEY);
        if (level == null) return;

        boolean anyone = false;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !DepthsSite.inFootprint(p.getX(), p.getZ())) continue;
            anyone = true;
            // anyone is already set at this point, so a player without the open quest still holds
            // off the cleanup.
            if (!DepthsQuest.open(p) || DepthsQuest.has(p, "vd.ascended")) continue;

            if (!swept) {
                swept = true;
                clearAll(level);
            }
            if (!wrecks && DepthsSite.onApproach(p.getX(), p.getY(), p.getZ())) {
                wrecks = true;
                for (double[] w : DepthsSite.wrecks()) {
                    UltronForces.wreck(level, new Vec3(w[0], w[1], w[2]), (float) w[3], (int) w[4], WRECKS);
                }
            }
            for (DepthsSite.Encounter e : DepthsSite.encounters()) {
                // The encounter is marked 1 before it spawns, so a second nearby player in the
                // same check cannot spawn it twice.
                if (STATE.containsKey(e.id())) continue;
                if (p.distanceToSqr(e.x(), e.y(), e.z()) > REACH * REACH) continue;
                if (!level.hasChunk((int) Math.floor(e.x()) >> 4, (int) Math.floor(e.z()) >> 4)) continue;
                if (!DepthsGen.written(level, (int) Math.floor(e.x()) >> 4, (int) Math.floor(e.z()) >> 4)) continue;
                STATE.put(e.id(), 1);
                SafeSpawn.squad(level, new Vec3(e.x(), e.y(), e.z()), e.spread(),
                        e.bots(), e.drones(), e.heavies(), PREFIX + e.id());
            }
        }

        if (anyone) {
            empty = 0;
            for (Map.Entry<String, Integer> s : STATE.entrySet()) {
                if (s.getValue() == 1
                        && UltronForces.alive(level, PREFIX + s.getKey()) == 0) {
                    s.setValue(2);
                }
            }
            return;
        }
        // When nothing is spawned and no state is held, the empty counter does not run at all.
        if (STATE.isEmpty() && !wrecks) return;
        empty++;
        if (empty == 60) { // unwatched for about a minute: clear live forces and unfinished fights
            clearAll(level);
            // Only beaten encounters (state 2) survive, so they do not respawn straight away.
            STATE.values().removeIf(v -> v == 1);
            wrecks = false;
            beatenAge = 0;
        } else if (empty > 60 && ++beatenAge >= 600) {
            STATE.clear(); // about ten more unwatched minutes: beaten encounters may spawn again
        }
    }

    private static void clearAll(ServerLevel level) {
        for (DepthsSite.Encounter e : DepthsSite.encounters()) {
            UltronForces.clear(level, PREFIX + e.id());
        }
        UltronForces.clear(level, WRECKS);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state would otherwise carry over into the next server started in the same
        // process.
        STATE.clear();
        wrecks = false;
        swept = false;
        empty = 0;
        beatenAge = 0;
    }
}
