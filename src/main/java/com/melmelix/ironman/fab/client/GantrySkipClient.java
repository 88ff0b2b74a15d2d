package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.FabOptions;
import com.melmelix.ironman.fab.FabPayloads;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the player's gantry-animation skip preference to the server.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GantrySkipClient {

    private GantrySkipClient() {}

    /** Silently not sent if there is no connection to send it down. */
    public static void send(boolean skip) {
        // Before joining, or after leaving, there is no connection, and the preference is dropped
        // rather than queued.
        if (Minecraft.getInstance().getConnection() == null) return;
        try {
            PacketDistributor.sendToServer(new FabPayloads.GantrySkip(skip));
        } catch (RuntimeException ignored) {
            // a failed send is dropped
        }
    }

    /** The preference is sent on every login. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // A null option value is treated as false.
        Boolean skip = FabOptions.SKIP_GANTRY_ANIMATION.get();
        // It is sent on every login because the server keeps no memory of it between connections.
        send(skip != null && skip);
    }
}
