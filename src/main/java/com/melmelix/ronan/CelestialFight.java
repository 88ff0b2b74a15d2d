package com.melmelix.ronan;

import com.melmelix.bossfight.BossGriefing;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The Celestial fight on Morag: awakening, chunk forcing, and terrain damage.
 *
 * Every block the Celestial changes is logged with the state it had, so the
 * terrain can be put back afterwards. The temple area is never touched.
 */
public final class CelestialFight {

    private CelestialFight() {
    }

    /** Home position of the Celestial. */
    public static final int HOME_X = 0;
    public static final int HOME_Z = -42;

    /** Protection margin around the temple. */
    private static final int TEMPLE_MARGIN = 6;
    /** Safety bound on the broken-block log. */
    private static final int MAX_LOGGED = 80_000;

    // --------------------------------------------------------------
    // Broken-block log + world-damage ledger
    // --------------------------------------------------------------

    public static final class Data extends SavedData {

        /**
         * positions, states and seen stay in step: index i of states is the original block at
         * positions[i], and seen mirrors positions for lookups.
         */
        final List<Long> positions = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        final Set<Long> seen = new HashSet<>();
        /** Chunk currently force-loaded (Long.MIN_VALUE = none). */
        long forced = Long.MIN_VALUE;
        /** Leveling centre and radius, plus the chunks that were leveled. */
        int levelX, levelZ, levelR;
        final Set<Long> leveledChunks = new HashSet<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (int i = 0; i < positions.size(); i++) {
                CompoundTag e = new CompoundTag();
                e.putLong("P", positions.get(i));
                e.put("S", NbtUtils.writeBlockState(states.get(i)));
                list.add(e);
            }
            tag.put("Changed", list);
            tag.putLong("Forced", forced);
            tag.putInt("LevelX", levelX);
            tag.putInt("LevelZ", levelZ);
            tag.putInt("LevelR", levelR);
            tag.putLongArray("Leveled",
                    leveledChunks.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            ListTag list = tag.getList("Changed", Tag.TAG_COMPOUND);
            HolderLookup.RegistryLookup<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                long p = e.getLong("P");
                // Duplicate positions in saved data are dropped so the first recorded state stays
                // the one restored.
                if (d.seen.add(p)) {
                    d.positions.add(p);
                    d.states.add(NbtUtils.readBlockState(blocks, e.getCompound("S")));
                }
            }
            // A missing key must read as "nothing forced", not chunk 0,0, which getLong would
            // give.
            d.forced = tag.contains("Forced") ? tag.getLong("Forced") : Long.MIN_VALUE;
            d.levelX = tag.getInt("LevelX");
            d.levelZ = tag.getInt("LevelZ");
            d.levelR = tag.getInt("LevelR");
            for (long l : tag.getLongArray("Leveled")) {
                d.leveledChunks.add(l);
            }
            return d;
        }
    }

    public static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "melmelix_celestial");
    }

    public static CelestialEntity celestial(ServerLevel level) {
        // Returns the first live, non-free Celestial; free ones do not count as the active fight.
        for (CelestialEntity c : level.getEntities(ModEntities.CELESTIAL.get(),
                e -> e.isAlive() && !e.free())) {
            return c;
        }
        return null;
    }

    /** Top solid-ground y at (x,z) — first block below the motion heightmap. */
    static int groundY(ServerLevel level, double x, double z) {
        // The heightmap gives the first free y above the surface, so subtracting 1 lands on the
        // top block itself.
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z)) - 1;
    }

    // --------------------------------------------------------------
    // Awakening
    // --------------------------------------------------------------

    /** Spawn the Celestial at its home position unless one is already active. */
    public static void awaken(ServerLevel level, Vec3 orbAt) {
        // Prevents a second Celestial when awaken fires again during an active fight.
        if (celestial(level) != null) {
            return;
        }
        CelestialEntity c = new CelestialEntity(ModEntities.CELESTIAL.get(), level);
        int y = groundY(level, HOME_X + 0.5, HOME_Z + 0.5) + 1;
        c.wake(new Vec3(HOME_X + 0.5, y, HOME_Z + 0.5), orbAt);
        level.addFreshEntity(c);
        RonanFight.Data d = RonanFight.data(level);
        d.celestial = true;
        d.setDirty();
    }

    // --------------------------------------------------------------
    // World damage: chunk forcing + logged breaks
    // --------------------------------------------------------------

    /** Force-load the given chunk, releasing any previously forced one. */
    static void holdChunk(ServerLevel level, ChunkPos at) {
        Data d = data(level);
        long want = at.toLong();
        // Re-forcing the same chunk is skipped so it is not released and reloaded.
        if (d.forced == want) {
            return;
        }
        // Only one chunk is ever force-loaded; the old one is released first so it is not left
        // loaded forever.
        releaseChunk(level);
        level.setChunkForced(at.x, at.z, true);
        d.forced = want;
        d.setDirty();
    }

    /** Release the force-loaded chunk, if any. */
    static void releaseChunk(ServerLevel level) {
        Data d = data(level);
        if (d.forced != Long.MIN_VALUE) {
            ChunkPos old = new ChunkPos(d.forced);
            level.setChunkForced(old.x, old.z, false);
            d.forced = Long.MIN_VALUE;
            d.setDirty();
        }
    }

    /** True inside the protected temple box: x[-21,21], z[22,76]. */
    static boolean temple(int x, int z) {
        return x >= -21 && x <= 21
                && z >= 22 && z <= 76;
    }

    /** True once leveled chunks are recorded and the temple reports itself leveled. */
    static boolean leveled(ServerLevel level) {
        return !data(level).leveledChunks.isEmpty() && CelestialLeveling.templeLeveled(level);
    }

    /**
     * Set a block under Morag's rules: only on Morag, refuses temple ground entirely,
     * logs everything else (first state wins) so it can be restored.
     */
    static boolean set(ServerLevel level, BlockPos pos, BlockState to) {
        if (!RonanFight.isMorag(level) || temple(pos.getX(), pos.getZ())) {
            return false;
        }
        BlockState was = level.getBlockState(pos);
        // Identity compare works because block states are shared instances; block-entity blocks
        // and unbreakable blocks (negative destroy speed) are never changed.
        if (was == to || was.hasBlockEntity() || was.getDestroySpeed(level, pos) < 0) {
            return false; // containers, bedrock — leave them be
        }
        Data d = data(level);
        long key = pos.asLong();
        // Only the first change at a position is logged, so restoring brings back the pre-fight
        // block rather than an intermediate crater state.
        if (!d.seen.contains(key)) {
            // At the cap unlogged positions are refused outright, so every block changed stays
            // restorable.
            if (d.positions.size() >= MAX_LOGGED) {
                return false; // never blow through the safety bound
            }
            d.seen.add(key);
            d.positions.add(key);
            d.states.add(was);
            d.setDirty();
        }
        // No neighbour updates are sent, so the edit does not trigger physics or cascading block
        // changes.
        level.setBlock(pos, to, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        return true;
    }

    // --------------------------------------------------------------
    // Destruction
    // --------------------------------------------------------------

    /**
     * Excavate a crater: bowl-shaped dig centred on the impact, scorched floor,
     * everything logged. Temple ground is skipped, as is anything unbreakable.
     */
    public static void crater(ServerLevel level, Vec3 at, double radius) {
        if (!BossGriefing.allowed(level)) {
            return;
        }
        // Square scan of side 2r+1, trimmed to a disc by the d > 1 check below.
        int r = (int) Math.ceil(radius);
        double depth = radius * 0.45;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.hypot(dx, dz) / radius;
                if (d > 1.0) {
                    continue;
                }
                int x = (int) Math.floor(at.x) + dx;
                int z = (int) Math.floor(at.z) + dz;
                if (temple(x, z)) {
                    continue;
                }
                int top = groundY(level, x, z);
                // Depth follows a bowl, deepest (0.45 x radius) at the centre and zero at the rim,
                // with up to 0.6 random jitter: radius 10, d 0.5 gives about 3.4 to 4 blocks.
                int dig = (int) Math.round(depth * (1.0 - d * d) + level.random.nextDouble() * 0.6);
                // Dig down, then clear anything standing up to three blocks above.
                for (int k = 0; k < dig; k++) {
                    set(level, p.set(x, top - k, z), Blocks.AIR.defaultBlockState());
                }
                // Clears up to three blocks above the surface so tall grass, trees or logs do not
                // float over the hole.
                for (int k = 1; k <= 3; k++) {
                    if (!level.getBlockState(p.set(x, top + k, z)).isAir()) {
                        set(level, p, Blocks.AIR.defaultBlockState());
                    }
                }
                // Scorch the floor: magma possible near the centre, otherwise blackstone, coarse dirt or basalt.
                int floor = top - dig;
                double roll = level.random.nextDouble();
                // Magma only in the inner 35% and on half the rolls; elsewhere the same roll gives
                // blackstone under 0.45, coarse dirt under 0.8, else basalt.
                BlockState scorched = d < 0.35 && roll < 0.5 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : roll < 0.45 ? Blocks.BLACKSTONE.defaultBlockState()
                        : roll < 0.8 ? Blocks.COARSE_DIRT.defaultBlockState()
                        : Blocks.BASALT.defaultBlockState();
                // The floor is only scorched when solid, so air pockets stay open.
                if (!level.getBlockState(p.set(x, floor, z)).isAir()) {
                    set(level, p, scorched);
                }
            }
        }
    }

    /** Put back every logged block, newest first, then clear the log. */
    public static void restoreTerrain(ServerLevel level) {
        Data d = data(level);
        if (d.positions.isEmpty()) {
            return;
        }
        // Reverse order means the oldest change is applied last; with one entry per position it
        // only matters if that invariant breaks.
        for (int i = d.positions.size() - 1; i >= 0; i--) {
            level.setBlock(BlockPos.of(d.positions.get(i)), d.states.get(i),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        d.positions.clear();
        d.states.clear();
        d.seen.clear();
        d.setDirty();
    }

    // --------------------------------------------------------------
    // Rumble FX
    // --------------------------------------------------------------

    /**
     * Earthquake effects around every player: falling dust, ground bursts and
     * rumble sounds, sent per player.
     */
    static void rumble(ServerLevel level, float strength, int tick) {
        BlockState dust = Blocks.GRAVEL.defaultBlockState();
        for (ServerPlayer p : level.players()) {
            // falling dust overhead, scaled by strength
            int n = 1 + (int) (strength * 5);
            for (int i = 0; i < n; i++) {
                double x = p.getX() + (level.random.nextDouble() - 0.5) * 24.0;
                double z = p.getZ() + (level.random.nextDouble() - 0.5) * 24.0;
                level.sendParticles(p, new BlockParticleOption(ParticleTypes.FALLING_DUST, dust),
                        true, x, p.getY() + 8.0 + level.random.nextDouble() * 8.0, z,
                        2, 0.4, 0.4, 0.4, 0.0);
            }
            // occasional burst of block particles at the real surface nearby
            if (level.random.nextFloat() < strength * 0.5f) {
                double x = p.getX() + (level.random.nextDouble() - 0.5) * 14.0;
                double z = p.getZ() + (level.random.nextDouble() - 0.5) * 14.0;
                BlockPos g = BlockPos.containing(x, groundY(level, x, z), z);
                level.sendParticles(p, new BlockParticleOption(ParticleTypes.BLOCK,
                        level.getBlockState(g)), true, x, g.getY() + 1.1, z,
                        12, 0.6, 0.1, 0.6, 0.15);
            }
            // rumble audio, louder with strength, plus periodic booms when strong
            if (tick % 20 == 0) {
                p.playNotifySound(SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE,
                        0.6f + strength, 0.5f);
            }
            if (tick % 33 == 0 && strength > 0.3f) {
                p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                        0.5f * strength, 0.3f);
            }
        }
    }

    /** Stop leveling, restore all changed terrain and release the forced chunk. */
    static void cleanUp(ServerLevel level) {
        // Leveling is stopped before restoring so it cannot re-damage the terrain being put back;
        // the chunk is released last, after all block writes.
        CelestialLeveling.stop(level);
        restoreTerrain(level);
        CelestialLeveling.restore(level);
        releaseChunk(level);
    }
}
