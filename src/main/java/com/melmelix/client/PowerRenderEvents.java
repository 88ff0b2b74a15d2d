package com.melmelix.client;

import com.melmelix.power.Aberration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Skips rendering of living entities that are mostly turned to dust, and of players that
 * {@link Aberration} reports as invisible.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class PowerRenderEvents {

    private PowerRenderEvents() {}

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // At 75% dust or more, the entity is hidden entirely instead of drawn.
        if (ClientFx.dust(event.getEntity()) >= 0.75f) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Cancelling the Pre event skips the whole player render, layers included.
        if (com.melmelix.power.Aberration.isInvisible(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
