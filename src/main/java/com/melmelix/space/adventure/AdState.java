package com.melmelix.space.adventure;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent state for adventure sites — the part that cannot be computed:
 * which sites have been stamped into the world and which have been resolved.
 * Everything else ({@link AdSites}) is a pure function of the cell position.
 *
 * <p>Keyed by {@link AdSites.Site#id()}, stored in the overworld's data storage
 * as two {@code LongArrayTag}s.
 */
public final class AdState extends SavedData {

    /**
     * Storage key for the save file; renaming it loses the stored sets.
     */
    private static final String NAME = "melmelix_adventure";
    private static final int VERSION = 1;

    private final Set<Long> stamped = new HashSet<>();
    private final Set<Long> resolved = new HashSet<>();

    public static AdState get(MinecraftServer server) {
        // Always overworld storage, so one state is shared across all dimensions.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AdState::new, AdState::load, null),
                NAME);
    }

    private static AdState load(CompoundTag tag, HolderLookup.Provider registries) {
        AdState s = new AdState();
        // A missing tag reads as an empty array, leaving the set empty.
        for (long id : tag.getLongArray("Stamped")) s.stamped.add(id);
        for (long id : tag.getLongArray("Resolved")) s.resolved.add(id);
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Version is written but not read on load.
        tag.putInt("Version", VERSION);
        tag.put("Stamped", new LongArrayTag(stamped.stream().mapToLong(Long::longValue).toArray()));
        tag.put("Resolved", new LongArrayTag(resolved.stream().mapToLong(Long::longValue).toArray()));
        return tag;
    }

    // ── Stamped set ──────────────────────────────────────────────────────────

    public boolean stamped(long site) { return stamped.contains(site); }

    public void stamp(long site) {
        // Marked dirty only when the id is new, so repeat stamps trigger no save.
        if (stamped.add(site)) setDirty();
    }

    // ── Resolved set ─────────────────────────────────────────────────────────

    public boolean resolved(long site) { return resolved.contains(site); }

    public void resolve(long site) {
        if (resolved.add(site)) setDirty();
    }

    /**
     * Clears only the resolved mark; the stamped mark stays, so the site is not stamped again.
     */
    public void reset(long site) {
        if (resolved.remove(site)) setDirty();
    }

    /** False when there's no server. */
    public static boolean resolved(MinecraftServer server, long site) {
        return server != null && get(server).resolved(site);
    }
}
