package com.melmelix.flashback;

/**
 * The flashback state as the client knows it.
 */
public final class FlashbackState {

    private FlashbackState() {}

    /** True while the player is in a flashback session. */
    public static volatile boolean inSession;

    /** {@link FlashbackLayout.Area#ordinal}, or -1. */
    public static volatile int area = -1;

    /** Ordinal of the player's {@link FlashbackPowers.Stage}. */
    public static volatile int stage;

    /**
     * Cleared to false by reset.
     */
    public static volatile boolean greyscale;

    /** How far the clouds have drifted. */
    public static volatile float cloudScroll;

    /** A single reset for logout/teardown, so the flags can't leak across a reconnect. */
    public static void reset() {
        // Every field goes back to its declared default.
        inSession = false;
        area = -1;
        stage = 0;
        greyscale = false;
        cloudScroll = 0;
    }
}
