/*
 * Holds the machine id of one placed sheet, saves it and syncs it to clients, while a static set
 * tracks loaded sheets so callers can list them per level. Sheets join the set in onLoad and leave
 * it on removal or chunk unload, and in(level) also skips removed entries. The site is never
 * stored; it is recomputed from the id, position and facing.
 */
package com.melmelix.ironman.lab.supe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SupeBlueprintBlockEntity extends BlockEntity {

    /** every blueprint currently loaded, so they can be found without
     *  scanning the world's block entities */
    public static final Set<SupeBlueprintBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    /** the blueprinted machine's id — "" for a blank sheet */
    private String machine = "";

    public SupeBlueprintBlockEntity(BlockPos pos, BlockState state) {
        super(SupeRegistry.BLUEPRINT_BE.get(), pos, state);
    }

    public SupeMachine machine() {
        // An empty id means a blank sheet and gives null; otherwise the id is looked up in
        // SupeMachines.
        return machine.isEmpty() ? null : SupeMachines.get(machine);
    }

    public String machineId() { return machine; }

    void setMachine(String id) {
        // Null is stored as "" so the field stays non-null for machine() and for saving.
        this.machine = id == null ? "" : id;
        setChanged();
        // Only the server pushes the change; sendBlockUpdated leads to getUpdatePacket, whose data
        // carries the new id to clients.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** this sheet's resolved site — the block's facing against the machine plan */
    public SupeFormed site() {
        SupeMachine mach = machine();
        // Recomputed on each call from the current block state, so a changed facing moves the site
        // with no stored copy going stale.
        return mach == null ? null : SupeBlueprintBlock.site(mach, getBlockPos(), getBlockState());
    }

    public static List<SupeBlueprintBlockEntity> in(Level level) {
        List<SupeBlueprintBlockEntity> out = new ArrayList<>();
        for (SupeBlueprintBlockEntity be : LOADED) {
            // The returned list is a snapshot filtered to this level, so callers can iterate it
            // while sheets load or unload.
            if (be.getLevel() == level && !be.isRemoved()) out.add(be);
        }
        return out;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        LOADED.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        LOADED.remove(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("machine", machine);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as "", which loads as a blank sheet.
        machine = tag.getString("machine");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data, machine id included, goes out when the chunk is sent, so clients
        // know the machine from the start.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
