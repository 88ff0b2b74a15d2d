// Stand-in for the host's ClientboundSetTitleTextPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}
