/*
 * Stores per-player trial state in the overworld's saved data: a lockout deadline and a won flag
 * for each UUID, plus one arena-dirty flag. get() loads or creates the single instance under NAME,
 * and read() and save() share one layout in which each player has one "locks" entry holding both
 * fields. Every mutator that changes state calls setDirty so the next world save writes it.
 */
package com.melmelix.asgard.trial;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TrialData extends SavedData {
    private static final String NAME = "melmelix_trial";
    /**
     * 20 minutes: 20 * 60 * 1000 = 1,200,000 ms.
     */
    public static final long LOCKOUT_MS = 20L * 60L * 1000L;

    /**
     * Values are absolute System.currentTimeMillis deadlines, so a lockout keeps running while the
     * server is offline.
     */
    private final Map<UUID, Long> lockUntil = new HashMap<>();
    private final Map<UUID, Boolean> won = new HashMap<>();
    private boolean arenaDirty;

    public static TrialData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                     .computeIfAbsent(new Factory<>(TrialData::new, TrialData::read, null), NAME);
    }

    private static TrialData read(CompoundTag tag, HolderLookup.Provider registries) {
        TrialData d = new TrialData();
        ListTag l = tag.getList("locks", Tag.TAG_COMPOUND);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompound(i);
            // Entries without an id are skipped; a winner with no lock reloads with until 0, which
            // lockLeft reads as unlocked.
            if (!e.hasUUID("id")) continue;
            d.lockUntil.put(e.getUUID("id"), e.getLong("until"));
            if (e.getBoolean("won")) {
                d.won.put(e.getUUID("id"), true);
            }
        }
        d.arenaDirty = tag.getBoolean("arena_dirty");
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag l = new ListTag();
        // Takes the union of both key sets so a player who appears in only one map still gets a
        // single entry, with 0 or false filling the missing field.
        Set<UUID> ids = new HashSet<>(lockUntil.keySet());
        ids.addAll(won.keySet());
        for (UUID id : ids) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", id);
            e.putLong("until", lockUntil.getOrDefault(id, 0L));
            e.putBoolean("won", won.getOrDefault(id, false));
            l.add(e);
        }
        tag.put("locks", l);
        tag.putBoolean("arena_dirty", arenaDirty);
        return tag;
    }

    public long lockLeft(UUID id) {
        long until = lockUntil.getOrDefault(id, 0L);
        // For example, until = now + 5000 gives 5000, while an expired or absent deadline gives 0
        // and never a negative value.
        return Math.max(0L, until - System.currentTimeMillis());
    }

    public void lock(UUID id) {
        lockUntil.put(id, System.currentTimeMillis() + LOCKOUT_MS);
        setDirty();
    }

    public void unlock(UUID id) {
        // Marks the data dirty only when a lock was actually removed.
        if (lockUntil.remove(id) != null) setDirty();
    }

    public boolean hasWon(UUID id) {
        return won.getOrDefault(id, false);
    }

    public Set<UUID> winners() {
        // Builds a new set from the entries whose flag is true, so callers can change the result
        // without touching the stored map.
        Set<UUID> out = new LinkedHashSet<>();
        won.forEach((k, v) -> {
            if (Boolean.TRUE.equals(v)) out.add(k);
        });
        return out;
    }

    public void setWon(UUID id, boolean v) {
        // Passing false removes the key rather than storing false, so hasWon falls back to its
        // default.
        if (v) won.put(id, true);
        else won.remove(id);
        setDirty();
    }

    public boolean arenaDirty() {return arenaDirty;}

    public void arenaDirty(boolean v) {
        // Marks the data dirty only when the flag actually changes.
        if (arenaDirty != v) {arenaDirty = v; setDirty();}
    }
}
