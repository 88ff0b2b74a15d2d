// Stand-in for the host's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: nothing goes over a network here; titles and action bar texts are printed. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket p) {
            print("title", p.text());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket p) {
            print("subtitle", p.text());
        } else if (packet instanceof ClientboundSetActionBarTextPacket p) {
            print("actionbar", p.text());
        }
    }

    private void print(String kind, Component text) {
        System.out.println("[" + player.getScoreboardName() + " " + kind + "] " + text.getString());
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public void resetPosition() {
    }

    public void disconnect(Component reason) {
        player.server.getPlayerList().remove(player);
    }
}
