/*
 * Keeps the raid quest's persistent state in the overworld's saved data: one Rec per player, and a
 * shared map from a village's centre chunk to the player who claimed it. get loads or creates the
 * single instance, of and peek hand out records, and assign, taken and forget keep the claims
 * apart so each player holds at most one chunk. save writes the players as a compound keyed by
 * UUID string and the claims as a list of entries, and read rebuilds both, skipping entries it
 * cannot parse.
 */
package com.melmelix.ironman.raid;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld saved data for the raid quest. Every player has a {@link Rec}; the
 * assigned-chunk map is shared, so villages can be kept apart between players.
 *
 * Server-side truth only.
 */
public final class RaidData extends SavedData {

    /**
     * Key under which the overworld's data storage files this data.
     */
    private static final String NAME = "melmelix_raid";

    /** One player's raid. */
    public static final class Rec {
        /** {@code -1} when unset. */
        public double timer = -1;
        public boolean paperGiven;
        public int lostTicks;

        public BlockPos anchor;
        /** The village this player's raid targets. */
        public BlockPos village;
        public boolean camp;
        public boolean spawned;
        public int pendingRaiders;
        public int pendingTanks;

        /** Tracked entities by id, each with a packed position. */
        public final Map<UUID, Long> raiders = new LinkedHashMap<>();
        public final Map<UUID, Long> tanks = new LinkedHashMap<>();
        public final Map<UUID, Long> jets = new LinkedHashMap<>();

        public int jetsLeft;
        public int respawns;
        public int airborne;

        /**
         * A village alone is not enough: the record counts as active only once spawned is also
         * true.
         */
        public boolean active() { return village != null && spawned; }

        /**
         * anchor and village are written only when set, so load's contains checks turn a missing
         * key back into null.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putDouble("timer", timer);
            t.putBoolean("paper_given", paperGiven);
            t.putInt("lost", lostTicks);
            if (anchor != null) t.putLong("anchor", anchor.asLong());
            if (village != null) t.putLong("village", village.asLong());
            t.putBoolean("camp", camp);
            t.putBoolean("spawned", spawned);
            t.putInt("pending_raiders", pendingRaiders);
            t.putInt("pending_tanks", pendingTanks);
            t.put("raiders", saveIds(raiders));
            t.put("tanks", saveIds(tanks));
            t.put("jets", saveIds(jets));
            t.putInt("jets_left", jetsLeft);
            t.putInt("respawns", respawns);
            t.putInt("airborne", airborne);
            return t;
        }

        static Rec load(CompoundTag t) {
            Rec r = new Rec();
            // A missing timer falls back to -1, the same value as the unset default, while the
            // other numbers and flags default to 0 or false.
            r.timer = t.contains("timer") ? t.getDouble("timer") : -1;
            r.paperGiven = t.getBoolean("paper_given");
            r.lostTicks = t.getInt("lost");
            r.anchor = t.contains("anchor") ? BlockPos.of(t.getLong("anchor")) : null;
            r.village = t.contains("village") ? BlockPos.of(t.getLong("village")) : null;
            r.camp = t.getBoolean("camp");
            r.spawned = t.getBoolean("spawned");
            r.pendingRaiders = t.getInt("pending_raiders");
            r.pendingTanks = t.getInt("pending_tanks");
            // Reads each list as compound tags, the form saveIds writes.
            loadIds(t.getList("raiders", 10), r.raiders);
            loadIds(t.getList("tanks", 10), r.tanks);
            loadIds(t.getList("jets", 10), r.jets);
            r.jetsLeft = t.getInt("jets_left");
            r.respawns = t.getInt("respawns");
            r.airborne = t.getInt("airborne");
            return r;
        }

        /**
         * The maps are LinkedHashMaps, so the list keeps insertion order, and loadIds puts entries
         * back in that same order.
         */
        private static ListTag saveIds(Map<UUID, Long> ids) {
            ListTag list = new ListTag();
            ids.forEach((id, pos) -> {
                CompoundTag e = new CompoundTag();
                e.putUUID("id", id);
                e.putLong("pos", pos);
                list.add(e);
            });
            return list;
        }

        private static void loadIds(ListTag list, Map<UUID, Long> into) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                // An entry without an id is skipped; a missing pos reads as 0.
                if (e.hasUUID("id")) into.put(e.getUUID("id"), e.getLong("pos"));
            }
        }
    }

    private final Map<UUID, Rec> players = new HashMap<>();
    /** Centre-chunk packed → the player who owns that village. */
    private final Map<Long, UUID> assigned = new HashMap<>();

    /**
     * Always stored in the overworld, so every dimension shares one instance; computeIfAbsent
     * returns the stored instance, loading it through read or creating an empty one.
     */
    public static RaidData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(RaidData::new, RaidData::read, null), NAME);
    }

    /**
     * of inserts a blank Rec for an unknown player, while peek returns null and adds nothing.
     */
    public Rec of(UUID player) { return players.computeIfAbsent(player, u -> new Rec()); }

    public Rec peek(UUID player) { return players.get(player); }

    /**
     * Returns the backing map itself, so changes made through it change the stored records.
     */
    public Map<UUID, Rec> all() { return players; }

    /** Forget a player's raid entirely. Their village chunks free up. */
    public void forget(UUID player) {
        players.remove(player);
        // Removing by value clears any chunk this player held, which frees it for others.
        assigned.values().removeIf(player::equals);
        setDirty();
    }

    /** Is this centre chunk — or one in the assignment ring around it — claimed by someone else? */
    public boolean taken(ChunkPos chunk, UUID except, int chunks) {
        for (var e : assigned.entrySet()) {
            if (e.getValue().equals(except)) continue;
            ChunkPos o = new ChunkPos(e.getKey());
            if (Math.abs(o.x - chunk.x) <= chunks && Math.abs(o.z - chunk.z) <= chunks) return true;
        }
        return false;
    }

    public void assign(ChunkPos chunk, UUID player) {
        // Clearing first means a new assign moves the claim instead of adding a second one.
        assigned.values().removeIf(player::equals); // one village per player
        assigned.put(chunk.toLong(), player);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        // Player ids are saved as UUID strings and parsed back by read.
        players.forEach((id, r) -> all.put(id.toString(), r.save()));
        tag.put("players", all);

        ListTag list = new ListTag();
        assigned.forEach((chunk, id) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("chunk", chunk);
            e.putUUID("owner", id);
            list.add(e);
        });
        tag.put("assigned", list);
        return tag;
    }

    private static RaidData read(CompoundTag tag, HolderLookup.Provider registries) {
        RaidData d = new RaidData();
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            // UUID.fromString throws IllegalArgumentException for a malformed key, which skips
            // that one record.
            try { d.players.put(UUID.fromString(key), Rec.load(all.getCompound(key))); }
            catch (IllegalArgumentException ignored) { /* corrupt key; drop that entry only */ }
        }
        ListTag list = tag.getList("assigned", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // Claims without an owner are skipped; a missing chunk reads as 0.
            if (e.hasUUID("owner")) d.assigned.put(e.getLong("chunk"), e.getUUID("owner"));
        }
        return d;
    }
}
