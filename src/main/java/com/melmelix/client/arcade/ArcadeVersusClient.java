package com.melmelix.client.arcade;

import com.melmelix.network.ArcadeVersusPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client entry point for inbound Versus packets.
 */
public final class ArcadeVersusClient {

    private ArcadeVersusClient() {}

    /**
     * Route an inbound Versus packet to the open arcade screen if it's for the game being played,
     * else answer it automatically.
     */
    public static void receive(ArcadeVersusPayload msg) {
        Minecraft mc = Minecraft.getInstance();
        // Packets go to the screen only if it is showing the same game id.
        if (mc.screen instanceof ArcadeScreen scr && scr.gameId().equals(msg.game())) {
            scr.versus(msg);
        } else if (mc.getConnection() != null) {
            // With no matching screen, kind 20 is answered with 4 and kinds 21 and 22 with 2, so
            // the sender is not left waiting.
            if (msg.kind() == 20) PacketDistributor.sendToServer(
                    ArcadeVersusPayload.of(4, msg.game(), 0, ""));
            else if (msg.kind() == 22 || msg.kind() == 21)
                PacketDistributor.sendToServer(ArcadeVersusPayload.of(2, msg.game(), 0, ""));
        }
    }
}
