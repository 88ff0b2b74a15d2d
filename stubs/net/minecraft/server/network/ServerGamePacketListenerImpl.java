// Stand-in for the host's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A player's connection: nothing goes over a network here; titles and action bar texts are printed, and the server's
 * choice of hotbar slot is the local client's player's, as a payload to it is (on a client run).
 */
public class ServerGamePacketListenerImpl implements PacketListener {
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
        } else if (packet instanceof ClientboundSetCarriedItemPacket p) {
            Player receiver = PacketDistributor.clientPlayer.get();
            if (receiver != null && player == PacketDistributor.serverPlayer.get()) receiver.getInventory().selected = p.slot();
        }
    }

    private void print(String kind, Component text) {
        System.out.println("[" + player.getScoreboardName() + " " + kind + "] " + text.getString());
    }

    /** A creative player puts a stack straight into a slot of the inventory menu. */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.serverLevel());
        int slot = packet.slotNum();
        if (player.isCreative() && slot >= 1 && slot < player.inventoryMenu.slots.size()) {
            player.inventoryMenu.getSlot(slot).setByPlayer(packet.itemStack());
        }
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
