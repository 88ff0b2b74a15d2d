// Stand-in for the host's ClientboundBlockUpdatePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}
