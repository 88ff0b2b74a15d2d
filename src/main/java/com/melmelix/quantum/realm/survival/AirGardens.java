/*
 * Keeps a per-level set of garden block positions and answers whether a player stands inside a
 * garden's shelter. The block's place and remove hooks add and drop packed positions in a saved
 * set that both they and zone share. zone scans that set for the first position within R
 * horizontally and RY vertically of the player. While scanning, it prunes loaded entries whose
 * block is no longer a garden.
 */
package com.melmelix.quantum.realm.survival;

import com.melmelix.client.LowPerf;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.air.SafeAir;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Air gardens in the realm: each placed garden block is tracked per level and
 *  provides a {@link SafeAir.Zone} of radius 12 to players near it. */
public final class AirGardens {
    /**
     * Horizontal radius, measured from the centre of the garden's block column, and also the
     * radius handed to the returned Zone.
     */
    public static final int R = 12;
    /**
     * Vertical half-window, measured from the garden block's own Y. A garden at y = 64 covers
     * players from y 54 to 74.
     */
    public static final int RY = 10;

    private AirGardens() {}

    static final class Data extends SavedData {
        /**
         * Positions packed with BlockPos.asLong; the set collapses duplicates, so one garden is
         * never counted twice.
         */
        final LongOpenHashSet at = new LongOpenHashSet();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // The whole set is written as one long array under "at"; hash-set order is not kept.
            tag.putLongArray("at", at.toLongArray());
            return tag;
        }

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            for (long l : tag.getLongArray("at")) {
                d.at.add(l);
            }
            return d;
        }
    }

    private static Data data(ServerLevel level) {
        // Loads the set through Data::read, or creates an empty one on first use, under one fixed
        // key per level. The hooks and zone all go through this one instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::read, null), "melmelix_air_gardens");
    }

    /** The air garden shielding this spot, or null. Self-heals: a block broken without
     *  our remove hook drops out of the persisted set here once its chunk is loaded. */
    public static SafeAir.Zone zone(Player p) {
        if (!(p.level() instanceof ServerLevel level) || !QuantumRealm.isLevel(level)) {
            return null;
        }
        Data d = data(level);
        if (d.at.isEmpty()) {
            return null;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The first match is returned, so with overlapping gardens the winner depends on hash-set
        // iteration order.
        for (LongIterator it = d.at.iterator(); it.hasNext(); ) {
            long l = it.nextLong();
            m.set(BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l));
            // Example: a garden at (10, 64, 10) and a player at (20.5, 64, 10.5) give dx = 10, dz
            // = 0 and dy = 0. Then 100 <= 144, so the player is inside.
            double dx = p.getX() - (m.getX() + 0.5);
            double dz = p.getZ() - (m.getZ() + 0.5);
            double dy = p.getY() - m.getY();
            if (dx * dx + dz * dz <= (double) R * R && Math.abs(dy) <= RY) {
                // Only loaded chunks can be checked. Removing through the iterator keeps the scan
                // going, and setDirty makes the pruning persist.
                if (level.isLoaded(m) && !(level.getBlockState(m).getBlock() instanceof AirGardenBlock)) {
                    it.remove();
                    d.setDirty();
                    continue;
                }
                // Unloaded gardens still count, at their recorded position.
                return new SafeAir.Zone("air_garden", m.getX(), m.getZ(), R);
            }
        }
        return null;
    }

    /** The garden block itself; registers and unregisters its position in the level data. */
    public static final class AirGardenBlock extends Block {
        public AirGardenBlock(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
            super.onPlace(state, level, pos, old, moved);
            // Skipping the case where the old state is already this block keeps state-only changes
            // from touching the set. add returns false for a known position, so the data is marked
            // dirty only on a real change.
            if (level instanceof ServerLevel sl && !old.is(this)) {
                Data d = data(sl);
                if (d.at.add(pos.asLong())) {
                    d.setDirty();
                }
            }
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
            // A replacement by this same block keeps the position tracked. The set is updated
            // before super.onRemove runs.
            if (level instanceof ServerLevel sl && !now.is(this)) {
                Data d = data(sl);
                if (d.at.remove(pos.asLong())) {
                    d.setDirty();
                }
            }
            super.onRemove(state, level, pos, now, moved);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource r) {
            // Spawns a particle on one tick in 2 normally, or one in 6 when LowPerf is on. It
            // appears over the middle 0.6 of the top face and drifts upward at 0.03 to 0.06.
            if (r.nextInt(LowPerf.on() ? 6 : 2) != 0) {
                return;
            }
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + 0.2 + r.nextDouble() * 0.6,
                    pos.getY() + 1.05,
                    pos.getZ() + 0.2 + r.nextDouble() * 0.6,
                    0, 0.03 + r.nextDouble() * 0.03, 0);
        }
    }
}
