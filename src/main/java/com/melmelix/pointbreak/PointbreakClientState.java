package com.melmelix.pointbreak;

/** Client-side state mirrored from the storm's ambience packets. */
public final class PointbreakClientState {
    private PointbreakClientState() {}

    /** mode bits, same numbering the server sends */
    public static final int STORM = 1;
    public static final int LIGHTS = 2;
    public static final int STEALTH = 4;
    public static final int OMEN = 8;

    public static volatile int mode;
    public static volatile int cx, cy, cz;
    public static volatile float suspicion;
    public static volatile boolean alarmed;
    /** Ticks since the last ambience packet. */
    public static volatile int since = 1000;

    public static volatile int struggleTicks;
    public static volatile int struggleSerial;
    public static volatile float strain;
    public static volatile boolean hideSelf;

    static void ambience(PointbreakNetwork.Ambience data) {
        mode = data.mode();
        cx = data.cx();
        cy = data.cy();
        cz = data.cz();
        suspicion = data.suspicion();
        alarmed = data.alarmed();
        since = 0;
    }

    /** True if the mode bit is set and the last ambience packet is recent. */
    public static boolean on(int bit) {
        // Packets arrive every 10 ticks. The check goes false once since reaches 40, which drops
        // the ambience after about four missed packets. since starts at 1000, so nothing shows
        // before the first packet.
        return since < 40 && (mode & bit) != 0;
    }

    public static void reset() {
        // cx, cy and cz are not cleared here; they are only read while on() is true.
        mode = 0;
        since = 1000;
        struggleTicks = 0;
        strain = 0f;
        alarmed = false;
        suspicion = 0f;
        hideSelf = false;
    }
}
