package com.melmelix.space.galaxy;

import com.melmelix.space.SpaceSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side bookkeeping for warp rifts in space.
 *
 * <p>Opening a rift gives it an id, sends the OPEN packet to the space dimension
 * and remembers where it opened; it can then be closed at once or after a number
 * of ticks. When the server stops, all open and pending rifts are forgotten.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WarpRifts {
    private WarpRifts() {}

    /** Rift lifecycle actions, matching {@link GalaxyNetwork.Rift}. */
    public static final int OPEN = 0;
    public static final int CLOSE = 1;

    /** Radius of the tear, in blocks. */
    public static final double RADIUS = 70.0;

    private static int next = 1;
    /** rift id -> ticks left until this server closes it */
    private static final Map<Integer, Integer> CLOSING = new HashMap<>();
    /** rift id -> where it opened, kept so the close packet can carry the position */
    private static final Map<Integer, Vec3> OPEN_AT = new HashMap<>();

    /** Open a rift at {@code at} facing {@code facing} and broadcast it; returns its id. */
    static int open(ServerLevel space, Vec3 at, Vec3 facing, Galaxy tint) {
        // Ids start at 1 and are always positive, so close() and closeLater() can treat zero or
        // below as "no rift".
        int id = next++;
        // Wraps after a million, e.g. 1_000_000 is handed out and the next one is 1 again; an old
        // id still open could then be overwritten.
        if (next > 1_000_000) next = 1;
        // The position is stored before the packet goes out, so a close that comes later can
        // always find it.
        OPEN_AT.put(id, at);
        // The tint travels as the galaxy's ordinal.
        PacketDistributor.sendToPlayersInDimension(space, new GalaxyNetwork.Rift(id, OPEN, at, facing, tint.ordinal()));
        space.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.NEUTRAL, 6.0F, 1.4F);
        space.playSound(null, at.x, at.y, at.z, SoundEvents.PORTAL_TRIGGER, SoundSource.NEUTRAL, 5.0F, 0.6F);
        return id;
    }

    /** Close a rift now and notify the dimension. Non-positive or unknown ids are a no-op. */
    static void close(ServerLevel space, int id) {
        if (id <= 0) return;
        // Dropped first so that a pending delayed close cannot fire a second time for this id.
        CLOSING.remove(id);
        Vec3 at = OPEN_AT.remove(id);
        // Returning here means a second close of the same id sends no packet and plays no sound.
        if (at == null) return; // unknown (already closed, or forgotten on stop)
        // Facing and tint are irrelevant for CLOSE, so zero values are sent.
        PacketDistributor.sendToPlayersInDimension(space, new GalaxyNetwork.Rift(id, CLOSE, at, Vec3.ZERO, 0));
        space.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL, 5.0F, 0.5F);
        space.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.NEUTRAL, 5.0F, 0.4F);
    }

    /** Close an open rift after the given number of ticks (at least one). */
    static void closeLater(int id, int ticks) {
        // Only rifts still open can be scheduled; re-scheduling replaces the countdown. A ticks
        // value of 0 or less becomes 1, which closes on the next tick.
        if (id > 0 && OPEN_AT.containsKey(id)) CLOSING.put(id, Math.max(1, ticks));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Fast path: nothing is scheduled, so skip the level lookup.
        if (CLOSING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel space = server.getLevel(SpaceSystem.SPACE);
        Iterator<Map.Entry<Integer, Integer>> it = CLOSING.entrySet().iterator();
        // Collect due ids before closing: close() removes from CLOSING, which must not
        // happen while it is being iterated.
        List<Integer> due = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> e = it.next();
            // Counts down once per server tick; an entry put with 1 is due on the first tick after
            // it.
            int left = e.getValue() - 1;
            if (left <= 0) {
                due.add(e.getKey());
                it.remove();
            } else {
                e.setValue(left);
            }
        }
        for (int id : due) {
            // If the space level is not loaded, the rift is only forgotten, with no packet or
            // sound.
            if (space != null) close(space, id);
            else OPEN_AT.remove(id);
        }
    }

    /** Forget all rifts when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static and would otherwise survive into the next server started in the
        // same JVM.
        CLOSING.clear();
        OPEN_AT.clear();
    }
}
