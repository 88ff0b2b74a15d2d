// Stand-in for the host's ClientboundBlockEntityDataPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

// A block entity's update tag, taken when the packet is made.
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private static final RegistryAccess REGISTRIES = new RegistryAccess() {
    };

    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return create(be, (b, registries) -> b.getUpdateTag(registries));
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be,
            BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagMaker) {
        // The tag maker gets this stub's fixed empty registry access, whereas the real class
        // passes the registry access of the block entity's level.
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), tagMaker.apply(be, REGISTRIES));
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
