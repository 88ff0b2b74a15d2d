// Stand-in for the host's ClientboundHurtAnimationPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundHurtAnimationPacket {
}
