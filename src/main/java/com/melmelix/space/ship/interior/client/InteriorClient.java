package com.melmelix.space.ship.interior.client;

import com.melmelix.space.ship.interior.InteriorNetwork;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Client side of the interior transfer: a dark fade that covers the level switch. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class InteriorClient {

    /** How long after a hop the vanilla level-loading screen is still suppressed. */
    private static final long HOLD_MS = 5000L;

    /** Normal hop cover, in ticks. */
    private static final int FADE = 12;
    /** Seating hop: a short blink. */
    private static final int SEAT_FADE = 6;
    /** Ejection hop: a slower settle. */
    private static final int EJECT_FADE = 26;

    /** A seating hop holds the cover until the player has left the old dimension and stands
     *  in a loaded chunk for {@link #SEAT_MIN} consecutive ticks, or at most {@link #SEAT_MAX}
     *  ticks. */
    private static final int SEAT_MIN = 2;
    private static final int SEAT_MAX = 30;

    private static boolean armed;
    private static long armedAt;

    private static int fade, fadeO, span = FADE;
    private static boolean holding;
    private static int held, settled;
    private static ResourceKey<Level> from;

    private InteriorClient() {}

    static void hop(InteriorNetwork.Hop hop) {
        // Arm the fade and the answer to the vanilla handover screen.
        armed = true;
        armedAt = Util.getMillis();
        Minecraft mc = Minecraft.getInstance();
        span = hop.phase() == 1 ? SEAT_FADE
                : hop.phase() == 2 ? EJECT_FADE : FADE;
        // Both values start at the full span, so masking() and the overlay are on from the first
        // frame.
        fade = fadeO = span;
        // Only a seating hop (phase 1) holds the cover at full strength until arrival; other
        // phases start fading on the next tick.
        holding = hop.phase() == 1;
        held = settled = 0;
        from = mc.level == null ? null : mc.level.dimension();
    }

    /** True while the transfer cover is on. */
    public static boolean masking() {
        return fade > 0 || fadeO > 0;
    }

    /**
     * Suppresses the vanilla level-loading screen shortly after a hop, so the fade
     * covers the switch instead.
     */
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Opening ev) {
        if (armed && ev.getNewScreen() instanceof ReceivingLevelScreen) {
            // Only cancels inside the hold window, but disarms either way, so at most one loading
            // screen per hop is affected.
            if (Util.getMillis() - armedAt < HOLD_MS) ev.setCanceled(true);
            armed = false;
        }
    }

    private static boolean arrived() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        // Comparing against the dimension recorded at hop time keeps the cover on while the client
        // still shows the old level; a null from means any level counts.
        if (from != null && mc.level.dimension() == from) return false;
        BlockPos pos = mc.player.blockPosition();
        // Block coordinates shifted right by 4 give the chunk coordinates, so this asks whether
        // the player's own chunk is loaded.
        return mc.level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post ev) {
        // fadeO is saved before any change so rendering can interpolate between the previous and
        // current tick.
        fadeO = fade;
        if (holding) {
            held++;
            // Settling must be consecutive: one tick without arrival resets the count to zero.
            settled = arrived() ? settled + 1 : 0;
            // The cover lifts after SEAT_MIN settled ticks, or unconditionally after SEAT_MAX so a
            // stalled transfer can't leave the screen dark forever.
            if ((held >= SEAT_MIN && settled >= SEAT_MIN) || held >= SEAT_MAX) holding = false;
        } else if (fade > 0) {
            fade--;
        }
        // Disarms once the hold window passes, so a loading screen opened much later is shown
        // normally.
        if (armed && Util.getMillis() - armedAt > HOLD_MS) armed = false;
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post ev) {
        if (fade <= 0 && fadeO <= 0) return;
        // Interpolates the remaining cover as a share of the span, e.g. fadeO 12, fade 11, partial
        // 0.5 over span 12 gives about 0.96, before boosting and smoothstepping.
        float t = (fadeO + (fade - fadeO) * ev.getPartialTick().getGameTimeDeltaPartialTick(false)) / (float) span;
        // With the 1.4 boost, t stays at 1 until the raw share drops below about 0.71, so the
        // first third or so of the fade keeps the screen fully dark.
        t = Math.min(1f, t * 1.4f); // stay fully covered through most of the fade
        t = t * t * (3f - 2f * t);
        // The alpha caps at 240 rather than 255, so even full cover leaves the world faintly
        // visible.
        int a = (int) (t * 240f);
        if (a <= 0) return;
        GuiGraphics g = ev.getGuiGraphics();
        // The alpha goes in the top byte over a fixed dark RGB; with a at most 240 the shift can't
        // overflow into the sign bit in a way that changes the colour.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), a << 24 | 0x05080C);
    }

    /** Client wiring: hooks the network handlers up to the client-side effects. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent ev) {
            // The handler assignments are queued to run on the main thread after setup rather than
            // straight from the event.
            ev.enqueueWork(() -> {
                InteriorNetwork.clientHop = InteriorClient::hop;
                InteriorNetwork.clientView = InteriorSkyEffects::receive;
                InteriorNetwork.clientAlert = InteriorFeel::alert;
                InteriorNetwork.clientContacts = InteriorSkyEffects::contacts;
            });
        }
    }
}
