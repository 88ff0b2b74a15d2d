/*
 * Block entity for the module fabricator that hands its crafting to the shared bench code. Through
 * the BenchHost methods it supplies its CraftSession, a frame oriented from the block's FACING,
 * and the fixed kind 16. The server tick calls BenchCrafting.tick only on a ServerLevel and only
 * while the session is not idle. The session is written both to disk saves and to the client sync
 * tag, and benchChanged marks the entity dirty and pushes a block update so clients receive the
 * new state.
 */
package com.melmelix.space.shipyard;

import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.CraftSession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The fabricator's state - it is a {@link BenchHost}, so the shared bench crafting does
 *  the work and this only supplies its session and its frame. */
public class ModuleFabricatorBlockEntity extends BlockEntity implements BenchHost {

    /** Bench kind reported to the shared crafting code. */
    public static final int KIND = 16;

    /**
     * There is one session per block entity; saveAdditional, loadAdditional and getUpdateTag all
     * read or write it.
     */
    private final CraftSession craft = new CraftSession();

    public ModuleFabricatorBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ShipyardRegistry.FABRICATOR_BE.get(), pos, state);
    }

    @Override
    public CraftSession craft() { return craft; }

    @Override
    public BenchFrame benchFrame() {
        BlockState s = getBlockState();
        // The yaw is the negated toYRot of FACING (east, 270, gives -270), and it falls back to 0
        // when the state has no FACING property.
        float yaw = s.hasProperty(ModuleFabricatorBlock.FACING)
            ? -s.getValue(ModuleFabricatorBlock.FACING).toYRot() : 0f;
        return BenchFrame.table(getBlockPos(), yaw, 0, 0.5f, 0.5f);
    }

    @Override
    public void benchChanged() {
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            // Flag 2 sends the change to clients without a neighbour update; the resulting packet
            // carries getUpdateTag, session included.
            level.sendBlockUpdated(worldPosition, state, state, 2);
        }
    }

    @Override
    public int benchKind() { return KIND; }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ModuleFabricatorBlockEntity be) {
        // Returns early for an idle session or a client-side level, so crafting only advances on
        // the server while a craft is running.
        if (be.craft.idle() || !(level instanceof ServerLevel sl)) return;
        BenchCrafting.tick(sl, pos, be);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        craft.save(tag, lookup);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // The level may be null during the first load from disk, and is then treated as
        // server-side.
        craft.load(tag, lookup, level != null && level.isClientSide);
    }

    // The craft session rides the sync so a player who walks near, or walks
    // back in, sees the forge live.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = super.getUpdateTag(lookup);
        craft.save(tag, lookup);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create fills its data from getUpdateTag, so the packet
        // carries the craft session.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
