/*
 * Registers a FlashbackSky instance under the mod's "flashback" id on the client, when dimension
 * special effects are registered on the mod event bus.
 */
package com.melmelix.flashback.client;

import com.melmelix.MelmeLixMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/** Registers the flashback dimension's sky effects. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FlashbackClientSetup
{
    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private FlashbackClientSetup()
    {
    }

    @SubscribeEvent
    public static void skies(final RegisterDimensionSpecialEffectsEvent event)
    {
        event.register(MelmeLixMod.id("flashback"), new FlashbackSky());
    }
}
