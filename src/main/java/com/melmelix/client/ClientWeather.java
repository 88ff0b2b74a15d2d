/*
 * Two stateless handlers on the client event bus each fetch the current level from the Minecraft
 * singleton and pass it to the weather calming call, doing nothing while no level is loaded.
 */
package com.melmelix.client;

import com.melmelix.world.OverworldWeatherOnly;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Calms the client level's weather through {@link OverworldWeatherOnly#calm}
 * before and after every client tick.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClientWeather {
    private ClientWeather() {}

    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        if (Minecraft.getInstance().level != null) OverworldWeatherOnly.calm(Minecraft.getInstance().level);
    }

    @SubscribeEvent
    public static void onTickPost(ClientTickEvent.Post event) {
        // Calling again after the tick runs any weather change made during the tick back through
        // calm before the next tick starts.
        if (Minecraft.getInstance().level != null) OverworldWeatherOnly.calm(Minecraft.getInstance().level);
    }
}
