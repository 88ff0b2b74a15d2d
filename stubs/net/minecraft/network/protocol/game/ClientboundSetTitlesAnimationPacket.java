// Stand-in for the host's ClientboundSetTitlesAnimationPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket {
}
