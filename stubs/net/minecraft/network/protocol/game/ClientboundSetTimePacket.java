// Stand-in for the host's ClientboundSetTimePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTimePacket {
}
