// Stand-in for the host's ClientboundBlockDestructionPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockDestructionPacket {
}
