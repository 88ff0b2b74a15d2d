// Stand-in for the host's ClientboundStopSoundPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket {
}
