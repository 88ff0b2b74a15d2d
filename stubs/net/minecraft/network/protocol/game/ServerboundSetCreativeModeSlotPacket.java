// Stand-in for the host's ServerboundSetCreativeModeSlotPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetCreativeModeSlotPacket {
}
