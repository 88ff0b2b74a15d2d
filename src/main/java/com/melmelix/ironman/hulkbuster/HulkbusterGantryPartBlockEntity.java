package com.melmelix.ironman.hulkbuster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One part cell of the Hulkbuster gantry: it remembers the core cell it belongs to. */
public class HulkbusterGantryPartBlockEntity extends BlockEntity {
    /** The core this part belongs to; null until linked. */
    private BlockPos core;

    public HulkbusterGantryPartBlockEntity(BlockPos pos, BlockState state) {
        super(HulkbusterRegistry.PART_BE.get(), pos, state);
    }

    public BlockPos core() {
        return core;
    }

    public void setCore(BlockPos core) {
        this.core = core == null ? null : core.immutable();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (core != null) tag.putLong("core", core.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core = tag.contains("core") ? BlockPos.of(tag.getLong("core")) : null;
    }

    /** Clients need the link too, to route their clicks and draws to the core. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
