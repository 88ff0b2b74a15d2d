// Stand-in for the host's ClientboundAddEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
