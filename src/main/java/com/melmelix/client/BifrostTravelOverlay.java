package com.melmelix.client;

import com.melmelix.world.seamless.client.TravelTunnel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * The Bifrost transition: a dark veil with the tunnel of light, fading in and out over a
 * fixed duration.
 */
public class BifrostTravelOverlay implements LayeredDraw.Layer {

    private static final long DURATION_MS = 2400;

    /**
     * -1 means idle; render clears it back to -1 when the transition ends or is taken over.
     */
    private static long startedAt = -1;

    /** Starts the transition. */
    public static void start() {
        startedAt = System.currentTimeMillis();
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        if (startedAt < 0) return;
        // The seamless travel tunnel takes over while it is active.
        if (TravelTunnel.active()) {
            // Cancels rather than pauses, so the overlay does not resume after the seamless tunnel
            // ends.
            startedAt = -1;
            return;
        }
        long elapsed = System.currentTimeMillis() - startedAt;

        // The system clock is used, so game pauses do not stop the transition.
        if (elapsed > DURATION_MS) {
            startedAt = -1;
            return;
        }

        float f = elapsed / (float) DURATION_MS;

        // Envelope: in over the first 12%, out over the last 40%.
        float env = f < 0.12f ? f / 0.12f : f > 0.6f ? Math.max(0f, 1f - (f - 0.6f) / 0.4f) : 1f;
        int sw = g.guiWidth(), sh = g.guiHeight();
        // The peak veil alpha is 165, so the world shows through faintly.
        g.fill(0, 0, sw, sh, (int) (env * 165) << 24 | 0x05040C);

        // The veil still draws in low-performance mode; only the tunnel is skipped.
        if (LowPerf.on()) return;
        // The tunnel: the screen's own effect, centred, scaled to fill, fading with the envelope.
        float scale = Math.max(sw, sh) / 260f;
        g.pose().pushPose();
        g.pose().translate(sw / 2f, sh / 2f, 0);
        g.pose().scale(scale, scale, 1f);
        BifrostScreen.drawTunnel(g, 0, 0, elapsed / 1000f * 1.8f, 0.85f * env);
        g.pose().popPose();
    }
}
