package com.melmelix.client;

import com.melmelix.forge.ForgeSkip;
import com.melmelix.network.ForgeSkipPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the per-player "skip the forging cutscene" toggle to the server right
 * after joining, so a value already saved in the config takes effect.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ForgeSkipClient {

    private ForgeSkipClient() {}

    /** Sets the server's skip flag for this player. No-op when not connected, so
     *  it is harmless to call from the config screen. */
    public static void send(boolean skip) {
        // Without a connection there is nowhere to send the packet.
        if (Minecraft.getInstance().getConnection() == null) return;
        try {
            // Any RuntimeException from sending is swallowed; the player keeps playing without the
            // setting.
            PacketDistributor.sendToServer(new ForgeSkipPayload(skip));
        } catch (RuntimeException ignored) {
            // A server without this channel, or a connection mid-setup, can't
            // accept the packet; the toggle just doesn't sync.
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Sends the saved value on every login, since the server keeps the flag per player.
        send(ForgeSkip.SKIP_FORGE_CUTSCENE.get());
    }
}
