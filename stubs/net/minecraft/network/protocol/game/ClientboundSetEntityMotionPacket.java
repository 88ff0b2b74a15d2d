// Stand-in for the host's ClientboundSetEntityMotionPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
