// Stand-in for the host's ClientboundSoundEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundEntityPacket {
}
