// Stand-in for the host's ClientboundSetActionBarTextPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetActionBarTextPacket {
}
