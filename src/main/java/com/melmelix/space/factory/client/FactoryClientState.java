package com.melmelix.space.factory.client;

import com.melmelix.space.factory.ConveyorPath;
import com.melmelix.space.factory.FactoryNetwork;
import com.melmelix.space.factory.ShipBlueprint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * The last synced factory state of each station. Between syncs the client advances the job
 * itself: the running tick count the server synced, plus the ticks since it arrived.
 */
public final class FactoryClientState {

    private FactoryClientState() {}

    /**
     * at is the client game time when the snapshot arrived; elapsed ticks are measured from it.
     */
    private record Entry(FactoryNetwork.Sync sync, long at) {}

    // Written from the network handler, read while rendering.
    private static final Map<Integer, Entry> BY_STATION = new ConcurrentHashMap<>();

    /**
     * A newer sync for the same station replaces the old entry outright.
     */
    static void receive(FactoryNetwork.Sync s) { BY_STATION.put(s.station(), new Entry(s, now())); }

    /** Drops every station's state. */
    static void clear() { BY_STATION.clear(); }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the time reads 0, so since() clamps to no less than 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    public static FactoryNetwork.Sync get(int station) {
        Entry e = BY_STATION.get(station);
        return e == null ? null : e.sync;
    }

    /** Ticks elapsed since the snapshot landed, partial tick included, capped at 200. */
    private static float since(Entry e, float partial) {
        // The 200-tick cap keeps a lost or late sync from letting the local guess run far ahead of
        // the server; the lower clamp covers a time reset.
        return Math.max(0, Math.min(200f, now() - e.at + partial));
    }

    /**
     * The running stage's tick count. -1 while nothing is being welded.
     */
    public static float running(int station, float partial) {
        Entry e = BY_STATION.get(station);
        if (e == null || e.sync.running() < 0) return -1;
        ShipBlueprint b = ShipBlueprint.byOrdinal(e.sync.blueprint());
        float t = e.sync.running() + since(e, partial);
        // Held at the stage's length until the next snapshot.
        return b == null ? t : Math.min(t, b.stage(e.sync.done()).ticks());
    }

    /** 0-1 fraction of the stage in hand. */
    public static float stageProgress(int station, float partial) {
        Entry e = BY_STATION.get(station);
        if (e == null) return 0;
        ShipBlueprint b = ShipBlueprint.byOrdinal(e.sync.blueprint());
        float r = running(station, partial);
        // For example, 90 ticks into a 120-tick stage gives 0.75; the result never goes past 1.
        return b == null || r < 0 ? 0 : Math.min(1f, r / b.stage(e.sync.done()).ticks());
    }

    /**
     * Where the tray is along the belt path. -1 has no tray. Advanced between syncs like
     * {@link #running}, capped at the path's length.
     */
    public static double conveyT(int station, List<int[]> path, float partial) {
        Entry e = BY_STATION.get(station);
        if (e == null || e.sync.convey() < 0) return -1;
        // The belt moves 0.1 path units per tick; 40 ticks after a sync at 3.0 it reads 7.0,
        // unless the path is shorter.
        return Math.min(ConveyorPath.total(path), e.sync.conveyT() + 0.1F * since(e, partial));
    }
}
