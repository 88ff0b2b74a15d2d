/*
 * Resets the client-side chapter flags to zero whenever the local player logs out of a server.
 */
package com.melmelix.initiative.client;

import com.melmelix.story.ChapterProgress;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Registered only on the client, so this handler never runs on a dedicated server.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class InitiativeClient {

    private InitiativeClient() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ChapterProgress.clientFlags = 0; // don't leak one account's gate onto the next
    }
}
