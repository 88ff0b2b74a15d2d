package com.melmelix.space.shipyard.client;

import com.melmelix.space.shipyard.ShipyardNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Client copy of the last shipyard bay received via {@code ShipyardNetwork}. */
public final class ShipyardClientState {

    private static volatile ShipyardNetwork.Bay bay;
    /** Bumped on every receive. */
    private static volatile long stamp;

    private ShipyardClientState() {}

    static void receive(ShipyardNetwork.Bay b) {
        // Only the latest bay is kept, and each receive replaces the previous one wholesale.
        bay = b;
        // The increment is not atomic, so readers should only compare stamps for change and not
        // count exact receives.
        stamp++;
    }

    /** The received ships for {@code computer}, or empty. */
    public static List<ShipyardNetwork.Entry> ships(
            BlockPos computer) {
        // The field is read once, so the null check and the use see the same bay.
        ShipyardNetwork.Bay b = bay;
        return b == null || !b.computer().equals(computer)
                ? List.of() : b.ships();
    }

    /** Number of bays received so far. */
    public static long stamp() {
        return stamp;
    }
}
