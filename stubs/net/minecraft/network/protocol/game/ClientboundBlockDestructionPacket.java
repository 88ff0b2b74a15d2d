// Stand-in for the host's ClientboundBlockDestructionPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) implements Packet<ClientGamePacketListener> {
}
