/*
 * Holds the accelerator's running flag, the game time of its last run-state change and a tesseract
 * flag, saves them to NBT and mirrors them to clients through block updates. The setters do
 * nothing until the entity has a level. Each real change marks the entity dirty and sends a block
 * update, so clients receive the new update tag.
 */
package com.melmelix.mischief.accel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Persists the accelerator's run state, the game time it last changed, and
 * its tesseract flag, and syncs them to clients.
 */
public class PortalAcceleratorBlockEntity extends BlockEntity {

    private boolean running;
    /**
     * Holds the game time of the last setRunning change. Toggling tesseract leaves it unchanged,
     * and it stays 0 until the first change or when it is absent from NBT.
     */
    private long since;
    private boolean tesseract;

    public PortalAcceleratorBlockEntity(BlockPos pos, BlockState state) {
        super(MischiefRegistry.ACCELERATOR_BE.get(), pos, state);
    }

    public boolean running() {
        return running;
    }

    public boolean tesseract() {
        return tesseract;
    }

    public void setTesseract(boolean in) {
        // Setting the current value again does nothing, and so does calling before the entity is
        // in a level, in which case the value is dropped.
        if (in == tesseract || level == null) return;
        tesseract = in;
        setChanged();
        // Flag 3 combines a neighbour update with a client sync. The old and new states are the
        // same because only block entity data changed.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public long since() {
        return since;
    }

    public void setRunning(boolean on) {
        if (on == running || level == null) return;
        running = on;
        // Stamp the game time at which the run state changed.
        since = level.getGameTime();
        setChanged();
        // Push the new state to clients.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("running", running);
        tag.putLong("since", since);
        tag.putBoolean("tesseract", tesseract);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as false and 0, so data saved without these fields loads as a stopped,
        // non-tesseract accelerator with since at 0.
        running = tag.getBoolean("running");
        since = tag.getLong("since");
        tesseract = tag.getBoolean("tesseract");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive a fresh tag that holds only the three fields, not the full save data.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("running", running);
        tag.putLong("since", since);
        tag.putBoolean("tesseract", tesseract);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) fills the packet from getUpdateTag, so the client receives the same three
        // keys.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
