package com.melmelix.pointbreak.client;

import net.minecraft.client.Minecraft;

/** Client-side entry point that opens and closes the Pointbreak overlays. */
public final class PointbreakClient {

    private PointbreakClient() {}

    /**
     * {@code ticks > 0} opens a new vision overlay for that many ticks; otherwise an open
     * vision overlay is closed.
     */
    public static void vision(int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (ticks > 0) {
            // Opening always replaces whatever screen is current.
            mc.setScreen(new VisionScreen(ticks));
        } else if (mc.screen instanceof VisionScreen v) {
            v.finish();
        }
        // 0 with no vision up does nothing.
    }

    /** Open (or close) the falling vision. */
    public static void fall(int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (ticks > 0) {
            // As with vision, a positive value opens a new overlay, and zero or less closes a
            // FallScreen only if one is showing.
            mc.setScreen(new FallScreen(ticks));
        } else if (mc.screen instanceof FallScreen f) {
            f.finish();
        }
    }
}
