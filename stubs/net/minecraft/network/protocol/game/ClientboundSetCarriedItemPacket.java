// Stand-in for the host's ClientboundSetCarriedItemPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket {
}
