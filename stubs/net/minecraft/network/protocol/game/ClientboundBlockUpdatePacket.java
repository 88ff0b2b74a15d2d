// Stand-in for the host's ClientboundBlockUpdatePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;

public record ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) implements Packet<ClientGamePacketListener> {
}
