package com.melmelix.flashback.hellfire.story;

import net.minecraft.world.phys.Vec3;

/**
 * The named stage positions for the story runs. All of them derive from the
 * venue origins in {@link StoryPlan}.
 */
public final class StorySpots {

    /**
     * The floor height shared by all stage spots; TRAILER_WAKE sits one block above it.
     */
    static final double G = 64.0;

    private StorySpots() {}

    /** A stage position offset from a venue origin. */
    public static Vec3 at(final int[] venue, final double lx, final double y, final double lz) {
        // venue[0] is the x origin and venue[1] is the z origin; y is absolute rather than offset.
        // For example, a venue at {100, -40} with lx 0.5 and lz 4.5 gives (100.5, y, -35.5).
        return new Vec3(venue[0] + lx, y, venue[1] + lz);
    }

    // --- The garage ---
    public static final Vec3 GARAGE_IN  = at(StoryPlan.GARAGE,  0.5, G, 4.5);
    /**
     * The negative offset puts this spot west of the garage origin; the fractional parts keep
     * spots off block corners.
     */
    public static final Vec3 GARAGE_WORK = at(StoryPlan.GARAGE, -1.2, G, 2.2);

    // --- The fair ---
    public static final Vec3 TRAILER_WAKE = at(StoryPlan.FAIR, 48.5, G + 1, 1.5);
    public static final Vec3 RING_WATCH   = at(StoryPlan.FAIR, 10.5, G, -2.5);

    // --- The road ---
    public static final Vec3 ROAD_START = at(StoryPlan.ROAD, -420.5, G, 0.5);

    // --- The big run ---
    public static final Vec3 BIG_DECK   = at(StoryPlan.MODERN,
            ModernPlan.COURSE.startX, ModernPlan.COURSE.deckY(), ModernPlan.COURSE.startZ);
    /**
     * Unlike BIG_DECK, this spot uses fixed offsets rather than the course's values.
     */
    public static final Vec3 BIG_MIDDLE = at(StoryPlan.MODERN, 12.5, G, 0.5);

    // --- The apartment ---
    public static final Vec3 APT_DOOR = at(StoryPlan.APT, 0.5, G, 9.5);

    /**
     * Must come after GARAGE_IN; static fields are set up in order, so moving it above would leave
     * it null.
     */
    public static final Vec3 ENTRY = StorySpots.GARAGE_IN;

    /** Where each beat starts; anything unlisted starts inside the garage. */
    public static Vec3 entry(final int beat) {
        // Beats 0-2 and any unknown beat, including a negative one, start at GARAGE_IN.
        return switch (beat) {
            case 3 -> GARAGE_WORK;
            case 4 -> TRAILER_WAKE;
            case 5 -> RING_WATCH;
            case 6 -> ROAD_START;
            case 7 -> BIG_DECK;
            case 8 -> APT_DOOR;
            default -> GARAGE_IN;
        };
    }

    /** The yaw each beat's entry faces. */
    public static float entryYaw(final int beat) {
        // Beat 8 has no case, so it uses the 180 default together with every unlisted beat.
        return switch (beat) {
            case 3 -> 225f;
            case 4 -> 270f;
            case 5 -> 90f;
            // Unlike 156 and 206, this trapdoor is also open and faces north.
            case 6 -> 270f;
            case 7 -> 0f;
            default -> 180f;
        };
    }
}
