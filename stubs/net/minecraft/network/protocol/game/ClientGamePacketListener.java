// Stand-in for the host's ClientGamePacketListener: only the members this mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
