// Stand-in for the host's ClientboundSetSubtitleTextPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}
