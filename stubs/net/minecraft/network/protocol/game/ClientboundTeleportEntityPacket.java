// Stand-in for the host's ClientboundTeleportEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
