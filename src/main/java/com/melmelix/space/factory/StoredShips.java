/*
 * Keeps per-world saved data on the overworld that files parked ships under their owner's UUID,
 * with each entry holding the serialized entity plus hull, fuel and time for display. add and
 * remove update the per-owner lists and the flat set of ship ids together and mark the data dirty,
 * and the set serves quick isStored checks. Each entry records the game data version it was stored
 * under. upgraded() runs the stored entity through the data fixer from that version before it is
 * handed back. load skips malformed entries and keeps only the first occurrence of each ship id.
 */
package com.melmelix.space.factory;

import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Ships parked in storage by their owners, filed by owner UUID. Each entry carries the
 * serialized ship entity itself.
 */
public final class StoredShips extends SavedData {
    /**
     * The key under which the overworld's data storage files this data.
     */
    private static final String NAME = "melmelix_stored_ships";
    /**
     * Written as "Version" by save(); load marks older data dirty so it is rewritten in the
     * current layout.
     */
    public static final int VERSION = 1;

    /** One stored ship: identity, hull + fuel at parking time, and the full saved entity. */
    public static final class Entry {
        public final UUID ship;
        public final int tier;
        public final String name;
        public final float hull;
        public final float fuel;
        public final long when;
        /**
         * The game data version current when add() stored the entity. Entries loaded without a
         * "DataVersion" read 0, which upgraded() treats as unknown and leaves unfixed.
         */
        final int dataVersion;
        /**
         * The raw saved entity, written as is by save(). upgraded() copies it before fixing, so
         * the stored tag is left as stored.
         */
        final CompoundTag data;

        Entry(UUID ship, int tier, String name, float hull, float fuel, long when, int dataVersion, CompoundTag data) {
            this.ship = ship;
            this.tier = tier;
            // A null name is normalized to the empty string, so save() always has a string value
            // to write for "Name".
            this.name = name == null ? "" : name;
            this.hull = hull;
            this.fuel = fuel;
            this.when = when;
            this.dataVersion = dataVersion;
            this.data = data;
        }
    }

    /**
     * LinkedHashMap keeps owners in the order they first stored a ship, so save() writes them in a
     * stable order; each list keeps its owner's ships in store order.
     */
    private final Map<UUID, List<Entry>> byOwner = new LinkedHashMap<>();
    /**
     * Updated alongside byOwner by add, remove and load.
     */
    private final Set<UUID> ships = new HashSet<>(); // cheap "is this ship stored" check

    /**
     * Every dimension shares the one instance kept in the overworld's storage, which is created
     * empty on first use or read through load(). No data-fix type is passed for the file itself.
     */
    public static StoredShips get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StoredShips::new, StoredShips::load, null), NAME);
    }

    /** {@code owner}'s stored ships, in the order they were stored. */
    public List<Entry> of(UUID owner) {
        // A null or unknown owner gets an empty list. Otherwise the result is a read-only view
        // over the live internal list, so it reflects later adds and removes.
        List<Entry> l = owner == null ? null : byOwner.get(owner);
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    public int count(UUID owner) {
        return of(owner).size();
    }

    public boolean isStored(UUID ship) {
        return ship != null && ships.contains(ship);
    }

    /**
     * Stamps the current data version onto the entry and does not check whether the ship is
     * already stored.
     */
    void add(UUID owner, UUID ship, int tier, String name, float hull, float fuel, long when, CompoundTag data) {
        byOwner.computeIfAbsent(owner, k -> new ArrayList<>())
                .add(new Entry(ship, tier, name, hull, fuel, when, SharedConstants.getCurrentVersion().getDataVersion().getVersion(), data));
        ships.add(ship);
        setDirty();
    }

    /**
     * Returns null when the owner has no entry with that ship id.
     */
    Entry find(UUID owner, UUID ship) {
        for (Entry e : of(owner)) if (e.ship.equals(ship)) return e;
        return null;
    }

    /**
     * Drops every entry with that ship id under the owner. An emptied owner list is removed so
     * save() writes no empty owners, and nothing is marked dirty when no entry matched.
     */
    void remove(UUID owner, UUID ship) {
        List<Entry> l = byOwner.get(owner);
        if (l != null && l.removeIf(e -> e.ship.equals(ship))) {
            if (l.isEmpty()) byOwner.remove(owner);
            ships.remove(ship);
            setDirty();
        }
    }

    /** The entry's saved ship run through the data fixer, so older saves survive updates. */
    static CompoundTag upgraded(MinecraftServer server, Entry e) {
        CompoundTag tag = e.data.copy();
        int now = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        // Fixing runs only for a known version (above 0) older than the running game; entries at
        // the same or a newer version pass through unchanged.
        if (e.dataVersion > 0 && e.dataVersion < now) {
            try {
                Tag fixed = server.getFixerUpper()
                        .update(References.ENTITY, new Dynamic<>(NbtOps.INSTANCE, tag), e.dataVersion, now).getValue();
                // A result that is not a compound is ignored and the unfixed copy is returned.
                if (fixed instanceof CompoundTag c) tag = c;
            } catch (RuntimeException ignored) {
                // worst case the plain tag is handed over unfixed
            }
        }
        return tag;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes "Version", then an "Owners" list in which each element holds "Owner" and a
        // "Ships" list of entry compounds; load reads back these same keys.
        tag.putInt("Version", VERSION);
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, List<Entry>> o : byOwner.entrySet()) {
            CompoundTag ot = new CompoundTag();
            ot.putUUID("Owner", o.getKey());
            ListTag list = new ListTag();
            for (Entry e : o.getValue()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Ship", e.ship);
                t.putInt("Tier", e.tier);
                t.putString("Name", e.name);
                t.putFloat("Hull", e.hull);
                t.putFloat("Fuel", e.fuel);
                t.putLong("When", e.when);
                t.putInt("DataVersion", e.dataVersion);
                t.put("Entity", e.data);
                list.add(t);
            }
            ot.put("Ships", list);
            owners.add(ot);
        }
        tag.put("Owners", owners);
        return tag;
    }

    static StoredShips load(CompoundTag tag, HolderLookup.Provider registries) {
        StoredShips d = new StoredShips();
        // Tag type 10 is the compound type, so a list holding any other tag type reads as empty
        // and the casts below only see compounds.
        for (Tag x : tag.getList("Owners", 10)) {
            CompoundTag ot = (CompoundTag) x;
            // An owner compound without a UUID is skipped together with all of its ships.
            if (!ot.hasUUID("Owner")) continue;
            UUID owner = ot.getUUID("Owner");
            for (Tag y : ot.getList("Ships", 10)) {
                CompoundTag t = (CompoundTag) y;
                // Skips entries with no ship UUID or no compound "Entity", and any ship id already
                // loaded under any owner, so the first occurrence wins.
                if (!t.hasUUID("Ship") || !t.contains("Entity", 10) || d.ships.contains(t.getUUID("Ship"))) continue;
                Entry e = new Entry(t.getUUID("Ship"), t.getInt("Tier"), t.getString("Name"), t.getFloat("Hull"),
                        t.getFloat("Fuel"), t.getLong("When"), t.getInt("DataVersion"), t.getCompound("Entity"));
                d.byOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(e);
                d.ships.add(e.ship);
            }
        }
        // A missing "Version" reads as 0, so data saved before the version key existed is marked
        // dirty and rewritten on the next save.
        if (tag.getInt("Version") < VERSION) d.setDirty();
        return d;
    }
}
