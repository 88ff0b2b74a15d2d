/*
 * Keeps one item stack as the microscope's stage sample, saves it to NBT and mirrors it to
 * clients, and checks the client's scope reply before granting research. setSample and takeSample
 * each end with sync, which marks the entity changed and, on the server, pushes a block update so
 * that getUpdateTag and getUpdatePacket carry the sample to clients. The static examined method
 * looks the block entity up by position. It acts only for a non-spectator within REACH of a loaded
 * position whose microscope holds a sample.
 */
package com.melmelix.nanotech;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The microscope's block entity. Holds the single sample on the stage and answers the scope
 * reply.
 */
public class MicroscopeBlockEntity extends BlockEntity {

    /** Beyond this you're looking at it from across the room, not through an eyepiece. */
    public static final double REACH = 6.0;

    /**
     * Never null: setSample maps null to EMPTY and loadAdditional falls back to EMPTY, so an empty
     * stack means no sample.
     */
    private ItemStack sample = ItemStack.EMPTY;

    public MicroscopeBlockEntity(BlockPos pos, BlockState state) {
        super(NanoRegistry.MICROSCOPE_BE.get(), pos, state);
    }

    public boolean hasSample() {
        return !sample.isEmpty();
    }

    public ItemStack sample() {
        return sample;
    }

    /** Puts a stack on the stage; null clears it. */
    void setSample(ItemStack s) {
        sample = s == null ? ItemStack.EMPTY : s;
        sync();
    }

    /** Removes the sample from the stage and returns it. */
    ItemStack takeSample() {
        // Returns the held stack object itself and leaves EMPTY behind, so the caller takes over
        // the stack.
        ItemStack s = sample;
        sample = ItemStack.EMPTY;
        sync();
        return s;
    }

    /**
     * The scope reply from the client. Grants what {@link NanoResearch#grantMakeup} grants; if
     * nothing new is granted the player gets the flavour line instead.
     */
    static void examined(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Compares against REACH squared so no square root is needed: 6.0 gives 36, so a player
        // 6.1 blocks from the block centre (37.21) is turned away.
        if (player.isSpectator()
                || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getCenter()) > REACH * REACH) {
            return;
        }
        // The position arrives in the client's reply, so the block there is read again; any other
        // block, or an empty stage, ends the call with no sound or message.
        if (!(level.getBlockEntity(pos) instanceof MicroscopeBlockEntity be) || !be.hasSample()) {
            return;
        }
        level.playSound(null, pos, NanoRegistry.SCOPE_RESOLVED.get(), SoundSource.BLOCKS, 0.8F,
                1.0F);
        // The boolean from grantMakeup picks the reply: true sends two chat lines, and false sends
        // one action-bar line because the final argument is true.
        if (NanoResearch.grantMakeup(player)) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.microscope.resolved")
                            .withStyle(ChatFormatting.AQUA),
                    false);
            player.displayClientMessage(
                    Component.translatable("message.melmelix.microscope.next")
                            .withStyle(ChatFormatting.GRAY),
                    false);
        } else {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.microscope.known")
                            .withStyle(ChatFormatting.GRAY),
                    true);
        }
    }

    public void sync() {
        setChanged();
        // Flag 2 on sendBlockUpdated sends the change to clients; on a client only setChanged
        // runs.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty stage writes no sample key, which loadAdditional reads back as EMPTY.
        if (!sample.isEmpty()) {
            tag.put("sample", sample.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // 10 is the NBT compound tag type; a missing key or a key of any other type gives EMPTY.
        sample = tag.contains("sample", 10)
                ? ItemStack.parseOptional(registries, tag.getCompound("sample"))
                : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag reuses the save format, so the client's loadAdditional restores the
        // sample from it.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
