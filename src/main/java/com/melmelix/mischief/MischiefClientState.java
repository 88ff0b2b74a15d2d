package com.melmelix.mischief;

/**
 * The client mirror of the mischief session - everything the network layer ({@link MischiefNetwork}) feeds in and
 * the HUD reads out. Plain volatiles.
 */
public final class MischiefClientState {
    private MischiefClientState() {
    }

    // ── sky ──
    public static volatile float portalTarget;
    public static volatile int stage;

    // The portal anchor sent by the server.
    public static volatile double portalX, portalY, portalZ;

    // ── HUD plane ──
    public static volatile String hudStep = "";
    public static volatile int hudCount;
    public static volatile int hudOf;
    public static volatile int hudSerial;

    // ── feed plane ──
    public static volatile int feedMode;
    public static volatile String feedCaption = "";
    public static volatile boolean vaultEmpty;
    public static volatile int feedSerial;
    /** Bumped only when the caption CHANGES. */
    public static volatile int captionSerial;

    // ── comms ──
    public static volatile String commsWho = "";
    public static volatile String commsLine = "";
    public static volatile int commsTicks;
    public static volatile int commsSerial;

    /** Apply a sky push from the server; the portal value is clamped to 0..1. */
    static void sky(MischiefNetwork.Sky m) {
        // Values out of range are clamped here, so readers never see a portal value outside 0..1.
        portalTarget = Math.max(0f, Math.min(1f, m.portal()));
        stage = m.stage();
        portalX = m.x();
        portalY = m.y();
        portalZ = m.z();
    }

    /** Apply a top-plane update. */
    static void hud(MischiefNetwork.Hud m) {
        hudStep = m.step();
        hudCount = m.count();
        hudOf = m.of();
        // The HUD serial bumps on every update, even when nothing changed, so readers treat each
        // push as new.
        hudSerial++;
    }

    /** Apply a bottom-plane update. {@link #feedSerial} advances when the mode changes;
     *  {@link #captionSerial} advances when the caption changes. */
    static void feed(MischiefNetwork.Feed m) {
        // Compared before the fields are overwritten; doing the assignments first would mean no
        // serial ever advances.
        if (m.mode() != feedMode) feedSerial++;
        // Assumes the incoming caption is non-null.
        if (!m.caption().equals(feedCaption)) captionSerial++;
        feedMode = m.mode();
        feedCaption = m.caption();
        vaultEmpty = m.vaultEmpty();
    }

    /** Apply a comms push: one new line. */
    static void comms(MischiefNetwork.Comms m) {
        commsWho = m.who();
        commsLine = m.line();
        // Negative durations are clamped to 0.
        commsTicks = Math.max(0, m.ticks());
        commsSerial++;
    }

    /** Clear everything back to the quiet state. */
    public static void reset() {
        portalTarget = 0f;
        stage = 0;
        hudStep = "";
        hudOf = 0;
        hudCount = 0;
        feedMode = 0;
        feedCaption = "";
        vaultEmpty = false;
        commsLine = "";
        commsWho = "";
        commsTicks = 0;
        hudSerial++;
        feedSerial++;
        commsSerial++;
    }
}
