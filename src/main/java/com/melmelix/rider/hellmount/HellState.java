package com.melmelix.rider.hellmount;

import java.util.UUID;

/**
 * The "Hellfire" state stamped on a creature (a player's mount or a tamed-wolf pack member): who owns it, which kind
 * of thing it is, and the game-time it caught. {@link #NONE} means not Hellfire'd.
 */
public record HellState(UUID owner, Kind kind, long since) {

    public enum Kind {
        /** Not on fire. */
        NONE,
        /** The owner's riding mount. */
        MOUNT,
        /** A tamed wolf the owner owns, within range. */
        HOUND
    }

    /** The "not Hellfire'd" sentinel. */
    public static final HellState NONE = new HellState(new UUID(0L, 0L), Kind.NONE, 0L);

    public boolean active() { return kind != Kind.NONE; }
}
