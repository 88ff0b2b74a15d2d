/*
 * Keeps world-wide story state as saved data in the overworld's data storage, so it persists with
 * the world. It holds a record per player (a pickup position and facing, and an arrived flag), a
 * 64-bit ledger of finished hub-crew posts with a generation counter, and one shared cave string.
 * Each static accessor calls get(server) again. Readers use peek so they never create records,
 * while writers use rec and then setDirty so the game later calls save. The read method rebuilds
 * the same fields from NBT.
 */
package com.melmelix.initiative;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class InitiativeData extends SavedData {

    /**
     * Key under which the data is stored and looked up in the overworld's data storage.
     */
    private static final String NAME = "melmelix_initiative";

    /**
     * Mutable per-player state; a null pickup means none is stored, and then save writes no px,
     * py, pz or pyaw keys.
     */
    static final class Rec {
        Vec3 pickup;
        float pickupYaw;
        boolean arrived;
    }

    /**
     * Entries are added only through rec, and nothing in this class removes them.
     */
    private final Map<UUID, Rec> players = new HashMap<>();
    /**
     * Bitset where bit n means post n is done, so only posts 0..63 fit.
     */
    private long crewDone;
    /**
     * Grows only through resetCrew; it is an int, so it wraps past Integer.MAX_VALUE.
     */
    private int crewGen;

    /**
     * Creates an empty record on first use, so the setters always have a target to write to.
     */
    Rec rec(UUID id) {
        return players.computeIfAbsent(id, k -> new Rec());
    }

    /**
     * Returns null for an unknown id without adding an entry, so getters never grow the map.
     */
    Rec peek(UUID id) {
        return players.get(id);
    }

    public static InitiativeData get(MinecraftServer server) {
        // Loads the stored data through read, or builds an empty instance; the null third argument
        // applies no data-fix type.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(InitiativeData::new, InitiativeData::read, null), NAME);
    }

    /** Generation counter for the hub crew; bumped on every reset. */
    static int crewGen(MinecraftServer server) {
        return get(server).crewGen;
    }

    public static Vec3 pickup(MinecraftServer server, UUID id) {
        Rec r = get(server).peek(id);
        // Null both when the player has no record and when the record has no pickup.
        return r == null ? null : r.pickup;
    }

    public static float pickupYaw(MinecraftServer server, UUID id) {
        Rec r = get(server).peek(id);
        return r == null ? 0f : r.pickupYaw;
    }

    public static void setPickup(MinecraftServer server, UUID id, Vec3 at, float yaw) {
        InitiativeData d = get(server);
        Rec r = d.rec(id);
        r.pickup = at;
        r.pickupYaw = yaw;
        // Marks dirty every time, even when the same position and yaw are written again.
        d.setDirty();
    }

    public static boolean arrived(MinecraftServer server, UUID id) {
        Rec r = get(server).peek(id);
        return r != null && r.arrived;
    }

    public static void setArrived(MinecraftServer server, UUID id, boolean on) {
        InitiativeData d = get(server);
        Rec r = d.rec(id);
        // Only a real change marks dirty, avoiding a needless save.
        if (r.arrived != on) {
            r.arrived = on;
            d.setDirty();
        }
    }

    /* ---------- hub-crew cinematics ledger ---------- */

    /** True when the hub cinematic for {@code post} is recorded as done;
     *  posts outside 0..63 are never done. */
    static boolean crewDone(MinecraftServer server, int post) {
        // The range check comes first because Java uses only the low 6 bits of a long shift count,
        // so 1L << 64 equals 1L and post 64 would read bit 0; for example, post 3 tests mask 8.
        return post >= 0 && post < 64 && (get(server).crewDone & (1L << post)) != 0;
    }

    /** Marks a hub-crew cinematic done. */
    static void setCrewDone(MinecraftServer server, int post) {
        InitiativeData d = get(server);
        // Expects post in 0..63, the range that crewDone reads.
        d.crewDone |= 1L << post;
        d.setDirty();
    }

    /** Rewinds the hub-crew record: clears the ledger and bumps the generation. */
    static void resetCrew(MinecraftServer server) {
        InitiativeData d = get(server);
        d.crewDone = 0;
        // Code that kept an earlier crewGen value sees a different one after this call.
        d.crewGen++;
        d.setDirty();
    }

    /**
     * A single value shared by all players rather than stored per player.
     */
    private String cave = "";

    /** The shared cave text; "" when unset or without a server. */
    public static String cave(MinecraftServer server) {
        // A null server returns "" without touching storage.
        return server == null ? "" : get(server).cave;
    }

    /** Sets the shared cave text; only a real change writes. */
    static void setCave(MinecraftServer server, String text) {
        InitiativeData d = get(server);
        // Compares with equals, so writing the same text leaves the dirty flag alone.
        if (!d.cave.equals(text)) {
            d.cave = text;
            d.setDirty();
        }
    }

    private static InitiativeData read(CompoundTag tag, HolderLookup.Provider registries) {
        InitiativeData d = new InitiativeData();
        // CompoundTag getters return 0, false or "" for a missing key, so a sparse tag still loads
        // with defaults.
        d.crewDone = tag.getLong("hub_crew_v1");
        d.crewGen = tag.getInt("crew_gen");
        d.cave = tag.getString("cave");
        // Yields an empty list when the key is missing or holds another type, so the loop simply
        // does not run.
        ListTag list = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            try {
                Rec r = new Rec();
                // The px key alone decides whether a pickup exists, matching save, which writes
                // all four pickup keys together.
                if (t.contains("px")) {
                    r.pickup = new Vec3(t.getDouble("px"), t.getDouble("py"), t.getDouble("pz"));
                    r.pickupYaw = t.getFloat("pyaw");
                }
                r.arrived = t.getBoolean("arrived");
                // UUID.fromString throws IllegalArgumentException for a malformed id; the catch
                // skips that entry so the other players still load.
                d.players.put(UUID.fromString(t.getString("id")), r);
            } catch (IllegalArgumentException ignored) {
                // malformed entry — drop it
            }
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // These key names must match the ones read uses.
        tag.putLong("hub_crew_v1", crewDone);
        tag.putInt("crew_gen", crewGen);
        tag.putString("cave", cave);
        ListTag list = new ListTag();
        // HashMap order is unspecified, so the list order can change between saves; read does not
        // depend on order.
        for (Map.Entry<UUID, Rec> e : players.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString("id", e.getKey().toString());
            Rec r = e.getValue();
            if (r.pickup != null) {
                t.putDouble("px", r.pickup.x);
                t.putDouble("py", r.pickup.y);
                t.putDouble("pz", r.pickup.z);
                t.putFloat("pyaw", r.pickupYaw);
            }
            t.putBoolean("arrived", r.arrived);
            list.add(t);
        }
        tag.put("players", list);
        return tag;
    }
}
