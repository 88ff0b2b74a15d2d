package com.melmelix.ability.stone.time.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client side overlay for a time stone revive. The server selects one of four phases and its
 * duration; each phase is drawn over the HUD, below the chat, until it has run its course.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ReviveOverlay implements LayeredDraw.Layer {

    private static final int FLASH = 0, REWIND = 1, DEATH = 2, RISE = 3;

    private static int phase = -1;
    private static int length = 1;
    private static long clock;
    private static long since;

    /** Starts the given phase, lasting at least one tick, from the current local tick. */
    public static void handle(int animation, int durationTicks) {
        phase = animation;
        // Clamped to at least one so the progress division in render never divides by zero or goes
        // negative.
        length = Math.max(1, durationTicks);
        // Measured against the local tick counter, so the phase starts on arrival whatever the
        // server's own time is.
        since = clock;
    }

    /** Counts local ticks and clears the overlay once its length (plus grace) has passed. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        // The 40 tick grace keeps the overlay up after its length if the server is late to send
        // the next phase; the cap still clears it if none comes.
        if (phase >= 0 && clock - since > length + 40) phase = -1;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so a phase never carries into the next session.
        phase = -1;
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped before scaling so it always fits the top byte.
        return ((int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int green() {
        return StoneColours.shift(GemType.TIME, 0x4DFF73);
    }

    @Override
    public void render(GuiGraphics graphics, net.minecraft.client.DeltaTracker delta) {
        if (phase < 0) return;
        Minecraft mc = Minecraft.getInstance();
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // Partial tick smooths motion between ticks; elapsed can exceed length, so progress p is
        // clamped to 0..1.
        float elapsed = (clock - since) + delta.getGameTimeDeltaPartialTick(false);
        float p = Mth.clamp(elapsed / length, 0f, 1f);
        int c = green();

        switch (phase) {
            case FLASH -> {
                float alpha = 0.55f * (1f - p);
                // The flash fades linearly from 0.55 alpha and ends itself once progress reaches
                // 1, before the tick grace would.
                if (alpha <= 0f) {
                    phase = -1;
                    return;
                }
                graphics.fill(0, 0, w, h, argb(alpha, c));
            }
            case REWIND -> {
                // Tinted top and bottom edges with bands sweeping upwards.
                float fade = Math.min(1f, elapsed / 6f);
                int band = Math.max(8, h / 10);
                graphics.fillGradient(0, 0, w, h / 3, argb(0.45f * fade, c), argb(0f, c));
                graphics.fillGradient(0, h - h / 3, w, h, argb(0f, c), argb(0.45f * fade, c));
                // Bands move 9 pixels per tick and wrap every three band heights, so at h = 240
                // (band 24) the pattern repeats every 8 ticks.
                int offset = (int) (elapsed * 9f) % (band * 3);
                for (int y = h - offset; y > -band; y -= band * 3) {
                    graphics.fill(0, y, w, y + band / 3, argb(0.12f * fade, c));
                }
                Component text = Component.translatable("overlay.melmelix.revive.rewind");
                graphics.drawCenteredString(mc.font, text, w / 2, h / 6, argb(0.9f * fade, c));
            }
            case DEATH -> {
                // Death screen look, tinted over in the last 40% of the phase.
                graphics.fillGradient(0, 0, w, h, 0x60500000, 0xA0803030);
                graphics.pose().pushPose();
                // Scaling the pose doubles all coordinates, so the centre x is halved to w / 2 / 2
                // to stay centred.
                graphics.pose().scale(2f, 2f, 2f);
                graphics.drawCenteredString(mc.font, Component.translatable("deathScreen.title"),
                        w / 2 / 2, 30, 0xFFFFFF);
                graphics.pose().popPose();
                // Zero until 60% progress, then rises to 1 at the end; at p = 0.8 back is 0.5,
                // giving 0.25 alpha.
                float back = Mth.clamp((p - 0.6f) / 0.4f, 0f, 1f);
                if (back > 0f) {
                    graphics.fill(0, 0, w, h, argb(0.5f * back, c));
                }
            }
            case RISE -> {
                // A tinted gradient climbing from the bottom of the screen.
                int top = (int) (h * (1f - 0.8f * p));
                graphics.fillGradient(0, top, w, h, argb(0f, c), argb(0.25f + 0.35f * p, c));
            }
            // Unknown phase numbers clear the overlay rather than drawing nothing every frame.
            default -> phase = -1;
        }
    }

    /** Registers the overlay as a GUI layer on the mod bus. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerBelow(VanillaGuiLayers.CHAT,
                    MelmeLixMod.id("time_revive"), new ReviveOverlay());
        }
    }
}
