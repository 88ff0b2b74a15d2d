package com.melmelix.quantum.story;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * What the client knows about the story right now. {@link #reset()} puts the main flags and texts
 * back to their empty defaults.
 */
public final class StoryState {
    private StoryState() {}

    /**
     * Every field is volatile because it is written on one thread and read on the render thread;
     * whole values are swapped, never mutated in place.
     */
    public static volatile boolean regulator;

    public static volatile boolean tracker;

    /** A target has been locked. */
    public static volatile boolean target;

    /** Where the locator reads. Only meaningful while {@link #target}. */
    public static volatile int targetX;
    public static volatile int targetY;
    public static volatile int targetZ;

    public static volatile String targetLabel = "";

    public static volatile boolean weak;

    public static volatile boolean scepterGone;

    /**
     * Always replaced with a new immutable set rather than edited.
     */
    public static volatile Set<UUID> trackers = Set.of();

    /** The current call; {@code 0} means there is no call. */
    public static volatile int callId;
    public static volatile int callNoise;
    public static volatile int callSerial;
    public static volatile String callSpeaker = "";
    public static volatile List<String> callLines = List.of();

    public static volatile boolean footage;
    public static volatile String footageCaption = "";

    public static volatile String footageSub = "";

    public static volatile int footageSerial;

    public static volatile int glanceSerial;
    public static volatile int glanceTicks;

    /**
     * Coordinates, call ids, noise and the serials are left untouched; only flags, texts and
     * collections go back to their defaults.
     */
    public static void reset() {
        regulator = false;
        tracker = false;
        target = false;
        weak = false;
        targetLabel = "";
        trackers = Set.of();
        callLines = List.of();
        callSpeaker = "";
        footage = false;
        footageCaption = "";
        footageSub = "";
        scepterGone = false;
    }
}
