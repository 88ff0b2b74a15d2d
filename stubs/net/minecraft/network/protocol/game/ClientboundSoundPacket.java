// Stand-in for the host's ClientboundSoundPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
