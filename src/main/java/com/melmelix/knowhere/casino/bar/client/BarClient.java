package com.melmelix.knowhere.casino.bar.client;

import com.melmelix.client.LowPerf;
import com.melmelix.knowhere.casino.bar.BarRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of the bar. Holds the tipsy clock that the camera wobble
 * hangs off, and registers the bar's entity renderers.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BarClient {

    /** Client ticks counted so far -- the wobble's clock. */
    private static int clock;
    private static int tipsyStart;
    /** Total length of the current wobble; 0 = sober. */
    private static int tipsyTicks;

    private BarClient() {}

    /**
     * Dial the wobble up. Dosing again stacks on top of what's left rather
     * than restarting, capped at 300 ticks.
     */
    public static void tipsy(int ticks) {
        // Ticks still left on the current wobble; negative once it has run out, hence the clamp
        // below.
        int left = tipsyTicks - (clock - tipsyStart);
        // Restart the clock here so the remainder and the new dose count down as one span.
        tipsyStart = clock;
        // E.g. 100 ticks left plus a 160-tick dose gives 260; a third dose tops out at 300.
        tipsyTicks = Math.min(300, Math.max(0, left) + ticks);
    }

    /** Advances the wobble's clock and clears state on logout. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        clock++;
        var mc = net.minecraft.client.Minecraft.getInstance();
        // With no player, as after logout, the wobble is dropped so it can't carry into the next
        // world.
        if (mc.player == null) tipsyTicks = 0;
    }

    /**
     * Sway the view while tipsy: a mix of slow sines on roll, yaw and pitch,
     * eased in at the start and out at the end.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (tipsyTicks <= 0) return;
        // Partial tick keeps the sway smooth between client ticks.
        float t = (clock - tipsyStart) + (float) event.getPartialTick();
        // Past the end the wobble turns itself off, so later frames return at the first check.
        if (t > tipsyTicks) {
            tipsyTicks = 0;
            return;
        }
        // Eases in over a second, out over three; never a hard switch either way.
        float k = Mth.clamp(t / 20F, 0F, 1F) * Mth.clamp((tipsyTicks - t) / 60F, 0F, 1F);
        // Low-performance mode halves the sway.
        float amp = k * (LowPerf.on() ? 0.5F : 1F);
        // The phase runs on the global clock rather than time since dosing, so a stacked dose
        // carries on without a jump.
        float s = clock + (float) event.getPartialTick();
        event.setRoll(event.getRoll() + (Mth.sin(s * 0.075F) * 3.2F + Mth.sin(s * 0.19F + 1F) * 0.8F) * amp);
        event.setYaw(event.getYaw() + Mth.sin(s * 0.05F + 0.7F) * 1.6F * amp);
        event.setPitch(event.getPitch() + Mth.sin(s * 0.11F + 2.1F) * 0.9F * amp);
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Renderers {
        private Renderers() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(BarRegistry.BARTENDER.get(), BartenderRenderer::new);
            event.registerEntityRenderer(BarRegistry.GLASS.get(), BarGlassRenderer::new);
            // Seats are invisible and draw nothing.
            event.registerEntityRenderer(BarRegistry.SEAT.get(), NoopRenderer::new);
        }
    }
}
