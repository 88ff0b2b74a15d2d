package com.melmelix.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Persistent, per-world record of each tracked artifact: the chunk it is claimed for, where it
 * last lay, its state and who holds it. Stored with the overworld's saved data.
 */
@EventBusSubscriber(modid = "melmelix")
public class ArtifactRegistry extends SavedData {

    /**
     * The data storage file name; changing it leaves existing saves behind under the old name.
     */
    private static final String NAME = "melmelix_artifacts";

    public enum State { UNCLAIMED, INTACT, HELD, DESTROYED }

    public static final class Entry {
        /** {@link Long#MIN_VALUE} until claimed; once set, a claim is never moved. */
        public long claimedChunk = Long.MIN_VALUE;
        /** Where it was last put down. */
        public ResourceKey<Level> dimension = Level.OVERWORLD;
        /**
         * Null until a position is recorded; save omits it then and read restores null.
         */
        public BlockPos pos;
        /** Set while the holder keeps it pocketed (see {@link #pocketed}) rather than in hand. */
        public boolean pocket;
        public State state = State.UNCLAIMED;
        /** The last known holder, or {@code ""} if never held. */
        public String holder = "";
    }

    /**
     * Insertion order is kept, so all() and save list entries in the order they were first
     * tracked.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** The loaded registry, or {@code null} while no overworld is loaded. */
    private static volatile ArtifactRegistry instance;

    /**
     * May return null; callers holding only this form must handle no loaded overworld.
     */
    public static ArtifactRegistry get() {
        return instance;
    }

    /** Get-or-load the registry, touching the overworld data storage. */
    public static ArtifactRegistry get(ServerLevel any) {
        // Read the volatile field once so the null check and the return see the same value.
        ArtifactRegistry r = instance;
        return r != null ? r : load(any);
    }

    private static ArtifactRegistry load(ServerLevel any) {
        // Always loads from the overworld, whichever level is passed, so every dimension shares
        // one registry.
        ServerLevel overworld = any.getServer().overworld();
        ArtifactRegistry r = overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ArtifactRegistry::new, ArtifactRegistry::read, null), NAME);
        // Set here as well as on level load, so a get(level) call before the load event still
        // caches it.
        instance = r;
        return r;
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Only the overworld owns the data; other dimensions loading must not replace the
        // instance.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD)
            load(level);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Dropping the reference on overworld unload stops a later world from seeing this world's
        // entries.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD)
            instance = null;
    }

    /**
     * Creates the entry on first use, so merely asking for a key adds it to the saved data once
     * marked dirty.
     */
    public synchronized Entry entry(String key) {
        return entries.computeIfAbsent(key, k -> new Entry());
    }

    /** Every tracked entry, in insertion order — a snapshot. */
    public synchronized java.util.Map<String, Entry> all() {
        // Copies the map only; the Entry objects are shared, so changes through them reach the
        // live registry.
        return new LinkedHashMap<>(entries);
    }

    /** An entry, or {@code null} if it was never tracked. */
    public synchronized Entry find(String key) {
        return entries.get(key);
    }

    /**
     * Tie a stone to a chunk — but only if it isn't already. A claim that succeeded (or
     * already held) answers {@code true}; a stone claimed elsewhere answers {@code false},
     * leaving the first claim standing. Without a loaded registry nothing is claimed.
     */
    public static boolean claim(String key, ChunkPos chunk) {
        ArtifactRegistry r = instance;
        if (r == null) return false;
        // Locks the same monitor as the synchronized instance methods, so entry() and the
        // check-then-set happen as one step.
        synchronized (r) {
            Entry e = r.entry(key);
            // Long.MIN_VALUE marks an unclaimed stone; any other value is a packed ChunkPos and is
            // kept.
            if (e.claimedChunk == Long.MIN_VALUE) {
                e.claimedChunk = chunk.toLong();
                r.setDirty();
                return true;
            }
            // Re-claiming the same chunk counts as success and does not mark the data dirty.
            return e.claimedChunk == chunk.toLong();
        }
    }

    /** Where a stone is claimed, or {@code null} if it is unclaimed or no registry is loaded. */
    public static net.minecraft.world.level.ChunkPos claimedChunk(String key) {
        ArtifactRegistry r = instance;
        if (r == null) return null;
        synchronized (r) {
            Entry e = r.entries.get(key);
            // A fresh ChunkPos is unpacked from the stored long each call.
            return e == null || e.claimedChunk == Long.MIN_VALUE
                    ? null : new net.minecraft.world.level.ChunkPos(e.claimedChunk);
        }
    }

    public synchronized void placed(String key, ResourceKey<Level> dimension, BlockPos pos) {
        Entry e = entry(key);
        e.dimension = dimension;
        // Stores an immutable copy so a mutable position passed in cannot change the record later.
        e.pos = pos.immutable();
        e.state = State.INTACT;
        e.pocket = false;
        setDirty();
    }

    /** Whether a position has ever been recorded for the stone. */
    public synchronized boolean isPlaced(String key) {
        Entry e = entries.get(key);
        return e != null && e.pos != null;
    }

    public synchronized void heldBy(String key, String player) {
        Entry e = entry(key);
        // Only writes and marks dirty on a real change, so calling this every tick does not keep
        // saving.
        if (e.state != State.HELD || !player.equals(e.holder) || e.pocket) {
            e.state = State.HELD;
            e.holder = player;
            e.pocket = false;
            setDirty();
        }
    }

    /** The holder keeps the stone pocketed: still held, with the pocket flag set. */
    public synchronized void pocketed(String key, String player) {
        Entry e = entry(key);
        // Mirrors heldBy but with the pocket flag set; switching between hand and pocket counts as
        // a change.
        if (e.state != State.HELD || !player.equals(e.holder) || !e.pocket) {
            e.state = State.HELD;
            e.holder = player;
            e.pocket = true;
            setDirty();
        }
    }

    /** Drop a stone's record entirely. */
    public synchronized void forget(String key) {
        // Marks dirty only when a record was actually removed.
        if (entries.remove(key) != null) setDirty();
    }

    public synchronized void destroyed(String key) {
        Entry e = entry(key);
        // Holder, position and claim are left as they were; only the state and pocket flag change.
        if (e.state != State.DESTROYED) {
            e.state = State.DESTROYED;
            e.pocket = false;
            setDirty();
        }
    }

    /** A stone was found lying at a position rather than held; records it as intact there. */
    public synchronized void lying(String key, ResourceKey<Level> dimension, BlockPos pos) {
        Entry e = entry(key);
        // Compares with equals, so an unchanged position found again does not mark the data dirty.
        if (e.state != State.INTACT || !pos.equals(e.pos) || !dimension.equals(e.dimension)) {
            e.state = State.INTACT;
            e.dimension = dimension;
            e.pos = pos.immutable();
            e.pocket = false;
            setDirty();
        }
    }

    // =========================================================================================
    // Persistence
    // =========================================================================================

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        entries.forEach((key, e) -> {
            CompoundTag t = new CompoundTag();
            // Written even when unclaimed, so Long.MIN_VALUE round-trips and the entry still reads
            // as unclaimed.
            t.putLong("claimed", e.claimedChunk);
            t.putString("dimension", e.dimension.location().toString());
            if (e.pos != null) t.put("pos", NbtUtils.writeBlockPos(e.pos));
            t.putString("state", e.state.name());
            t.putString("holder", e.holder);
            // Written only when true; a missing key reads back as false.
            if (e.pocket) t.putBoolean("pocket", true);
            all.put(key, t);
        });
        tag.put("artifacts", all);
        return tag;
    }

    private static ArtifactRegistry read(CompoundTag tag, HolderLookup.Provider registries) {
        ArtifactRegistry r = new ArtifactRegistry();
        CompoundTag all = tag.getCompound("artifacts");
        for (String key : all.getAllKeys()) {
            CompoundTag t = all.getCompound(key);
            Entry e = new Entry();
            // An entry saved without this key reads as 0, which is a claimed chunk, not the
            // unclaimed marker.
            e.claimedChunk = t.getLong("claimed");
            ResourceLocation dim = ResourceLocation.tryParse(t.getString("dimension"));
            // An unparsable dimension leaves the default, the overworld.
            if (dim != null) e.dimension = ResourceKey.create(Registries.DIMENSION, dim);
            e.pos = NbtUtils.readBlockPos(t, "pos").orElse(null);
            try {
                // An unknown or missing state name falls back to UNCLAIMED instead of failing the
                // whole load.
                e.state = State.valueOf(t.getString("state"));
            } catch (IllegalArgumentException ignored) {
                e.state = State.UNCLAIMED;
            }
            e.holder = t.getString("holder");
            e.pocket = t.getBoolean("pocket");
            r.entries.put(key, e);
        }
        return r;
    }
}
