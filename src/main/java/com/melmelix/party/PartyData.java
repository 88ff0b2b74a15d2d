/*
 * Holds every party of the world as one saved-data entry on the overworld: an id map, a
 * player-to-party index, and per-player names, last-seen times and pending exits. get loads or
 * creates the entry. The package-private mutators keep each party's members and byPlayer in step
 * and call setDirty so the storage writes the data again. read and save convert it to and from
 * NBT, and player lookups go through byPlayer, which maps a player to one party.
 */
package com.melmelix.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every party in the world, saved on the overworld's data storage:
 * members and leaders by UUID, plus the last known name and last-seen
 * time of each member and any pending exits.
 */
public final class PartyData extends SavedData {

    /** one party: a leader, its members, a colour and the friendly-fire flag */
    public static final class Party {
        /**
         * The leader changes only through leave and setLeader, which both pick a current member.
         */
        public final int id;
        UUID leader;
        /**
         * Insertion order is join order; leave uses it to pick the next leader.
         */
        final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        int colour;
        boolean friendlyFire;

        Party(int id, UUID leader, int colour) {
            this.id = id;
            this.leader = leader;
            this.colour = colour;
        }

        public UUID leader() { return leader; }
        public Collection<UUID> members() { return members; }
        public int colour() { return colour; }

        public boolean friendlyFire() { return friendlyFire; }

        public boolean isLeader(UUID p) { return leader.equals(p); }
    }

    private static final String NAME = "melmelix_parties";

    /** the most members a party may have */
    public static final int MAX_MEMBERS = 8;

    private final Map<Integer, Party> parties = new LinkedHashMap<>();
    /**
     * Every mutator updates this index together with members, so partyOf agrees with members().
     */
    private final Map<UUID, Party> byPlayer = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    /** last time each known player was seen */
    private final Map<UUID, Long> seen = new HashMap<>();
    /** pending exits: player to party id */
    private final Map<UUID, Integer> exits = new HashMap<>();
    private int nextId = 1;

    /**
     * Returned by get when there is no server or overworld; it is not held by the data storage, so
     * its contents are never saved.
     */
    private static final PartyData EMPTY = new PartyData();

    private PartyData() { }

    public static PartyData get(MinecraftServer server) {
        if (server == null || server.overworld() == null) return EMPTY;
        // Loads the entry under NAME, or builds an empty instance when none is stored; the null
        // argument gives no data fixer type.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PartyData::new, PartyData::read, null), NAME);
    }

    public Party partyOf(UUID player) {
        return player == null ? null : byPlayer.get(player);
    }

    public Party byId(int id) {
        return parties.get(id);
    }

    public Collection<Party> all() {
        return parties.values();
    }

    public boolean sameParty(UUID a, UUID b) {
        Party pa = partyOf(a);
        // A null a yields a null pa, so this returns false before a.equals runs. The same UUID
        // twice is false; otherwise both must map to the same Party instance.
        return pa != null && !a.equals(b) && pa == partyOf(b);
    }

    public boolean friendlyFire(UUID player) {
        Party p = partyOf(player);
        return p != null && p.friendlyFire;
    }

    public String name(UUID player) {
        return names.getOrDefault(player, "?");
    }

    /** last time the player was seen — 0 if never recorded */
    public long lastSeen(UUID player) {
        return seen.getOrDefault(player, 0L);
    }

    void seen(UUID player, long at) {
        seen.put(player, at);
        setDirty();
    }

    /** records a pending exit of the player from the given party */
    void exitLater(UUID player, int party) {
        exits.put(player, party);
        setDirty();
    }

    /** removes and returns the player's pending exit, if any */
    Integer takeExit(UUID player) {
        Integer p = exits.remove(player);
        if (p != null) setDirty();
        return p;
    }

    /** remembers a player's latest name */
    void remember(UUID player, String name) {
        // put returns the previous name, so storing an unchanged name does not mark the data
        // dirty; a null name is ignored.
        if (name != null && !name.equals(names.put(player, name))) {
            setDirty();
        }
    }

    /** creates a new party with the leader in it, the colour derived from the id */
    Party create(UUID leader) {
        // Colours: id 1 gives 8, id 2 gives 13, id 3 gives 18 % 16 = 2. Because 5 and 16 share no
        // factor, 16 consecutive ids get distinct colours. The leader is not removed from any
        // earlier party, so callers pass a partyless leader.
        int id = nextId++;
        Party p = new Party(id, leader, ((id * 5) + 3) % 16);
        p.members.add(leader);
        parties.put(id, p);
        byPlayer.put(leader, p);
        setDirty();
        return p;
    }

    void join(Party p, UUID player) {
        p.members.add(player);
        byPlayer.put(player, p);
        setDirty();
    }

    /** a leader leaving passes leadership to the next member */
    void leave(UUID player) {
        // A player without a party returns here without marking anything dirty.
        Party p = byPlayer.remove(player);
        if (p == null) return;
        p.members.remove(player);
        if (p.members.isEmpty()) {
            parties.remove(p.id);
        } else if (p.leader.equals(player)) {
            // With members A, B, C and leader A leaving, B becomes leader as the earliest
            // remaining joiner.
            p.leader = p.members.iterator().next();
        }
        setDirty();
    }

    void disband(Party p) {
        for (UUID m : p.members) byPlayer.remove(m);
        p.members.clear();
        parties.remove(p.id);
        setDirty();
    }

    void setLeader(Party p, UUID player) {
        // A non-member leaves the leader unchanged and nothing is marked dirty.
        if (p.members.contains(player)) {
            p.leader = player;
            setDirty();
        }
    }

    void setColour(Party p, int colour) {
        // floorMod keeps the colour in 0 to 15 even for negative input: -1 becomes 15 and 17
        // becomes 1.
        p.colour = Math.floorMod(colour, 16);
        setDirty();
    }

    void setFriendlyFire(Party p, boolean on) {
        p.friendlyFire = on;
        setDirty();
    }

    /** a copy of the party list */
    List<Party> snapshot() {
        // A new list, so callers may iterate it while parties are added or removed; the Party
        // objects themselves are shared.
        return new ArrayList<>(parties.values());
    }

    private static PartyData read(CompoundTag tag, HolderLookup.Provider registries) {
        PartyData d = new PartyData();
        // A missing NextId reads as 0 and is raised to 1.
        d.nextId = Math.max(1, tag.getInt("NextId"));
        ListTag list = tag.getList("Parties", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            ListTag ms = t.getList("Members", Tag.TAG_STRING);
            // A malformed leader or member UUID skips the whole party; because byPlayer is filled
            // only after the member loop, a skipped party leaves no index entries.
            try {
                Party p = new Party(t.getInt("Id"), UUID.fromString(t.getString("Leader")),
                        t.getInt("Colour"));
                p.friendlyFire = t.getBoolean("FriendlyFire");
                for (int k = 0; k < ms.size(); k++) {
                    UUID m = UUID.fromString(ms.getString(k));
                    if (d.byPlayer.containsKey(m)) continue; // one party per player, first one wins
                    p.members.add(m);
                }
                for (UUID m : p.members) d.byPlayer.put(m, p);
                // A party whose members were all claimed by earlier parties is dropped. Otherwise
                // a leader outside the members becomes the first member, and nextId moves past the
                // id: a stored NextId of 3 with party id 5 gives 6.
                if (!p.members.isEmpty()) {
                    if (!p.members.contains(p.leader)) p.leader = p.members.iterator().next();
                    d.parties.put(p.id, p);
                    d.nextId = Math.max(d.nextId, p.id + 1);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        CompoundTag n = tag.getCompound("Names");
        for (String key : n.getAllKeys()) {
            try {
                d.names.put(UUID.fromString(key), n.getString(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        CompoundTag s = tag.getCompound("Seen");
        for (String key : s.getAllKeys()) {
            try {
                d.seen.put(UUID.fromString(key), s.getLong(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        CompoundTag x = tag.getCompound("Exits");
        for (String key : x.getAllKeys()) {
            try {
                d.exits.put(UUID.fromString(key), x.getInt(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextId", nextId);
        ListTag list = new ListTag();
        // Members are written in set order, so read restores the same join order.
        for (Party p : parties.values()) {
            CompoundTag t = new CompoundTag();
            t.putInt("Id", p.id);
            t.putString("Leader", p.leader.toString());
            t.putInt("Colour", p.colour);
            t.putBoolean("FriendlyFire", p.friendlyFire);
            ListTag ms = new ListTag();
            for (UUID m : p.members) ms.add(StringTag.valueOf(m.toString()));
            t.put("Members", ms);
            list.add(t);
        }
        tag.put("Parties", list);
        CompoundTag n = new CompoundTag();
        // Names and last-seen times are written only for current party members, so entries of
        // players outside every party are lost on reload; seen times of 0 or less are dropped too.
        for (Party p : parties.values()) {
            for (UUID m : p.members) {
                String name = names.get(m);
                if (name != null) n.putString(m.toString(), name);
            }
        }
        tag.put("Names", n);
        CompoundTag s = new CompoundTag();
        for (Party p : parties.values()) {
            for (UUID m : p.members) {
                Long at = seen.get(m);
                if (at != null && at > 0L) s.putLong(m.toString(), at);
            }
        }
        tag.put("Seen", s);
        CompoundTag x = new CompoundTag();
        for (Map.Entry<UUID, Integer> e : exits.entrySet()) {
            x.putInt(e.getKey().toString(), e.getValue());
        }
        tag.put("Exits", x);
        return tag;
    }
}
