package com.melmelix.space.planet.content;

import com.melmelix.space.planet.Planets;
import com.melmelix.space.planet.content.gen.CMat;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;

import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Lays vault blocks into planet chunks that were generated before. Chunks touched by a vault
 * are queued as they load and a couple are laid per tick; newly generated chunks are only
 * recorded as done. The done chunks are saved per level; a save from another {@link #VERSION}
 * is dropped, so every vault is laid again.
 */
@EventBusSubscriber(modid = "melmelix")
public final class VaultRefit {
    /** The look a vault is laid as. Bump to give every existing vault the current one. */
    static final int VERSION = 106;

    /** Saved-data name. */
    private static final String NAME = "melmelix_vault_refit";

    private VaultRefit() {}

    /** Loaded chunks waiting to be laid, per level. */
    private static final Map<ResourceKey<Level>, Queue<Long>> PENDING = new ConcurrentHashMap<>();

    /** Newly generated chunks, per level. Only recorded as done. */
    private static final Map<ResourceKey<Level>, Queue<Long>> FRESH = new ConcurrentHashMap<>();

    /**
     * Holds which packed chunk positions already carry the current vault look, for one level.
     */
    public static final class Data extends SavedData {
        /** Packed {@link ChunkPos}s already brought to the current look. */
        final Set<Long> done = new HashSet<>();
        int version = VERSION;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("version", version);
            tag.putLongArray("done", done.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            var data = new Data();
            data.version = tag.getInt("version");
            // Done chunks are kept only for the matching version; any other version starts with an
            // empty set so every vault is laid again.
            if (data.version == VERSION) {
                for (long k : tag.getLongArray("done")) data.done.add(k);
            } else {
                // Another version: forget the done chunks so they are laid again.
                data.version = VERSION;
            }
            return data;
        }
    }

    static Data data(ServerLevel level) {
        // The saved data is created empty on first use; its version then starts at VERSION.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::read, null), NAME);
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)
                || !Planets.isPlanet(level)) return;
        ChunkPos c = chunk.getPos();
        // A cheap distance check before building any plan.
        for (Poi p : PlanetContent.pois(level)) {
            if (p.kind() != Poi.Kind.VAULT
                    || Math.abs(p.x() - c.getMinBlockX()) >= 200
                    || Math.abs(p.z() - c.getMinBlockZ()) >= 200) continue;
            if (Plans.of(p).touches(c.x, c.z)) {
                (event.isNewChunk() ? FRESH : PENDING)
                        .computeIfAbsent(level.dimension(), k -> new ConcurrentLinkedQueue<>())
                        .add(c.toLong());
                // One matching vault is enough to queue the chunk; lay() later handles every vault
                // crossing it.
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Fresh chunks were generated with the vault; just mark them done.
        Queue<Long> fresh = FRESH.get(level.dimension());
        if (fresh != null && !fresh.isEmpty()) {
            Data data = data(level);
            Long k;
            while ((k = fresh.poll()) != null) if (data.done.add(k)) data.setDirty();
        }

        Queue<Long> queue = PENDING.get(level.dimension());
        if (queue == null || queue.isEmpty()) return;
        Data data = data(level);
        // At most two chunks per tick.
        for (int n = 0; n < 2; n++) {
            Long k = queue.poll();
            if (k == null) return;
            if (data.done.contains(k)) continue;
            ChunkPos c = new ChunkPos(k);
            // Skip chunks that are no longer loaded.
            if (!level.hasChunk(c.x, c.z)) continue;
            lay(level, c);
            data.done.add(k);
            data.setDirty();
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The queues are static and would otherwise carry positions into the next server started
        // in the same process.
        PENDING.clear();
        FRESH.clear();
    }

    /** Stamp every vault block crossing {@code c} into the world, and give new chests their loot. */
    static void lay(ServerLevel level, ChunkPos c) {
        int minY = level.getMinBuildHeight(), maxY = level.getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Poi p : PlanetContent.pois(level)) {
            if (p.kind() != Poi.Kind.VAULT) continue;
            Plan plan = Plans.of(p);
            if (!plan.touches(c.x, c.z)) continue;
            Set<Long> placed = new HashSet<>();
            plan.forChunk(c.x, c.z, (x, y, z, material) -> {
                if (y < minY || y > maxY) return;
                pos.set(x, y, z);
                BlockState was = level.getBlockState(pos);
                // Skip air that is already air, and never touch a block with a block entity.
                if (material == CMat.AIR && was.isAir() || was.hasBlockEntity()) return;
                BlockState want = ContentBlocks.get(material);
                // Identical states are skipped so unchanged blocks are not resent and chests
                // already in place are not refilled.
                if (was == want) return;
                // Send to clients without neighbour shape updates.
                level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                if (material.chest()) placed.add(pos.asLong());
            });
            // Chests placed here get their loot table.
            for (Plan.Marker m : plan.markers(Plan.Type.CHEST)) {
                BlockPos at = new BlockPos(m.x(), m.y(), m.z());
                // Loot is given only to chests this call placed, so a chest already present is not
                // given a new loot table.
                if (placed.contains(at.asLong())) {
                    RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), at,
                            PlanetContent.lootTable(m.data()));
                }
            }
        }
    }
}
