// Stand-in for the host's ClientboundBlockEntityDataPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
