package com.melmelix.space.fuel;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side cache of the navigator's state and the fuel-gauge beacon, fed by {@link NavNetwork}. Both
 * arrive as payloads, so screens and the HUD just read the latest values here.
 */
public final class NavClientState {
    private NavClientState() {
    }

    /** The navigator's last payload. null until the first one arrives. */
    public static volatile NavNetwork.State state;
    /** Bumps on every fresh State, so a screen can notice without diffing the whole station list. */
    public static volatile int version;

    /** The fuel beacon: on + name + pos, as last sent by the server. */
    public static volatile boolean beaconOn;
    /**
     * Set only when the beacon is on and its position isn't the origin, so a zero position reads
     * as unknown.
     */
    public static volatile boolean beaconKnown;
    public static volatile Component beaconName = Component.empty();
    public static volatile Vec3 beaconPos = Vec3.ZERO;

    /**
     * Called on the client main thread through enqueueWork; the volatile fields let render code
     * read the latest value without locking.
     */
    static void state(NavNetwork.State s) {
        state = s;
        // The increment isn't atomic, but only that one thread writes it; a screen compares
        // against its own last seen value.
        version++;
    }

    static void beacon(NavNetwork.Beacon b) {
        beaconOn = b.on();
        beaconKnown = b.known();
        beaconName = b.name();
        beaconPos = b.pos();
    }
}
