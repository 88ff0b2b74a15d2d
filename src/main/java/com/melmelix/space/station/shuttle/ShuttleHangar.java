package com.melmelix.space.station.shuttle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The server's record of the launch shuttle - where each owner last parked theirs, whether it is
 * docked away from that spot, and whether it is in flight right now.
 *
 * <p>A mod-owned {@link SavedData}, kept apart from the shuttle entity's own NBT.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShuttleHangar extends SavedData {

    /** No shuttle on record. */
    public static final int S_NONE = 0;
    /** The shuttle is parked. */
    public static final int S_PARKED = 1;
    /** The shuttle is docked away from its parking spot. */
    public static final int S_DOCKED = 2;
    /** The shuttle is in flight right now. */
    public static final int S_FLIGHT = 3;

    /**
     * The data file name under the overworld's data storage; renaming it orphans every saved
     * record.
     */
    private static final String NAME = "melmelix_launch_shuttle";

    /** Radius, in blocks, searched around a point for a landing spot. */
    public static final int SEARCH = 24;

    /** {@code dimId, x, y, z} plus the facing, and the shuttle's uuid if one is tied to the spot. */
    record Spot(String dim, double x, double y, double z, float yaw, UUID entity) {
        /**
         * Null when the stored dimension id does not parse, so callers must handle a missing key.
         */
        ResourceKey<Level> key() {
            var id = ResourceLocation.tryParse(dim);
            return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
        }

        Vec3 pos() {
            return new Vec3(x, y, z);
        }

        /**
         * The dimension is stored as its id string so the spot survives save and reload without
         * registry lookups.
         */
        static Spot of(Level level, Vec3 p, float yaw, UUID entity) {
            return new Spot(level.dimension().location().toString(), p.x, p.y, p.z, yaw, entity);
        }
    }

    /** Owner -> where their shuttle last parked. */
    final Map<UUID, Spot> parked = new HashMap<>();

    /** Owners whose shuttle is not parked at its recorded spot. */
    final Set<UUID> docked = new HashSet<>();

    /** Owner -> where their last launch took off from. */
    final Map<UUID, Spot> pads = new HashMap<>();

    /** Owner -> the terminal block they last used. */
    final Map<UUID, Spot> computers = new HashMap<>();

    /**
     * Shuttle uuids removed on purpose. If one of them joins a level again it is cancelled once
     * and its entry is pruned.
     */
    final Set<UUID> tombstones = new HashSet<>();

    private ShuttleHangar() {
    }

    /**
     * Passing null as the data fixer type means the saved tag is read as is, with no upgrade step.
     */
    static ShuttleHangar get(MinecraftServer server) {
        // The record is per save, not per dimension, so it lives on the overworld.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(ShuttleHangar::new, ShuttleHangar::read, null), NAME);
    }

    /**
     * Order matters: in flight beats docked, and docked beats parked, so a shuttle that took off
     * still reports flight even if stale records remain.
     */
    public static int state(ServerPlayer p) {
        var h = get(p.server);
        UUID id = p.getUUID();
        // Being in flight takes precedence over any recorded state.
        if (IN_FLIGHT.containsKey(id)) return S_FLIGHT;
        if (h.docked.contains(id)) return S_DOCKED;
        return h.parked.containsKey(id) ? S_PARKED : S_NONE;
    }

    public static boolean has(ServerPlayer p) {
        return state(p) != S_NONE;
    }

    /** "x, y, z (dimension)" of the parked shuttle, plus the distance when in the same dimension; empty if none. */
    public static String detail(ServerPlayer p) {
        var s = get(p.server).parked.get(p.getUUID());
        if (s == null) return "";
        // Strips the namespace, so "minecraft:the_nether" reads as "the nether" after the
        // underscore swap.
        String dim = s.dim().contains(":") ? s.dim().substring(s.dim().indexOf(':') + 1) : s.dim();
        String where = String.format(Locale.ROOT, "%d, %d, %d (%s)",
                Mth.floor(s.x()), Mth.floor(s.y()), Mth.floor(s.z()), dim.replace('_', ' '));
        // Distance only means something within the same dimension.
        if (s.dim().equals(p.level().dimension().location().toString())) {
            where += String.format(Locale.ROOT, " - %d m",
                    Math.round(Math.sqrt(p.distanceToSqr(s.x(), s.y(), s.z()))));
        }
        return where;
    }

    // ---- facts, from where the shuttle is ----------------------------------------------------

    /**
     * A shuttle at rest is recorded as parked where it is, and no longer docked.
     */
    static void note(LaunchShuttleEntity e) {
        UUID owner = e.owner();
        // Only a shuttle at rest with an owner is recorded; a moving one would record a spot it is
        // about to leave.
        if (owner == null || e.moving() || !(e.level() instanceof ServerLevel level)) return;
        var h = get(level.getServer());
        Spot s = Spot.of(level, e.position(), e.getYRot(), e.getUUID());
        // A record that did not change writes nothing.
        boolean changed = !s.equals(h.parked.put(owner, s));
        // Non-short-circuit so the docked flag is cleared even when the parked spot already
        // matched.
        changed |= h.docked.remove(owner);
        if (changed) h.setDirty();
    }

    /**
     * The shuttle took off: it is no longer parked, and it is marked in flight. A launch also
     * records the spot it took off from.
     */
    static void tookOff(LaunchShuttleEntity e, boolean launch) {
        UUID owner = e.owner();
        if (owner == null) return;
        var h = get(e.getServer());
        h.parked.remove(owner);
        // Marks the owner docked so that, with no parked record, a stray copy of this shuttle
        // joining a level is cancelled.
        h.docked.add(owner);
        if (launch) {
            h.pads.put(owner, Spot.of(e.level(), e.base(), e.getYRot(), null));
        }
        h.setDirty();
        // Flight state is set after the saved record so state() reports flight at once; it is
        // never written to disk.
        IN_FLIGHT.put(owner, e.getUUID());
    }

    // ---- in flight - kept in memory only, cleared when the server stops ----------------------

    /** Owner -> the uuid of the shuttle they are flying. */
    static final Map<UUID, UUID> IN_FLIGHT = new ConcurrentHashMap<>();

    /**
     * The flight is over. With a shuttle uuid given, only that shuttle's flight entry is removed,
     * so a newer flight of the same owner is kept.
     */
    static void flightOver(UUID owner, UUID uuid) {
        if (owner == null) return;
        // Without a shuttle uuid the entry goes whatever shuttle it names; with one, the
        // two-argument remove leaves a newer flight untouched.
        if (uuid == null) IN_FLIGHT.remove(owner);
        else IN_FLIGHT.remove(owner, uuid);
    }

    /**
     * Marks the owner's shuttle as in flight.
     */
    static void flying(UUID owner, UUID uuid) {
        if (owner != null) IN_FLIGHT.put(owner, uuid);
    }

    /**
     * Drops the owner's parked, docked and in-flight records.
     */
    static void forget(MinecraftServer server, UUID owner) {
        var h = get(server);
        // A single | so both removals run; a short-circuit || would leave the docked flag behind.
        if (h.parked.remove(owner) != null | h.docked.remove(owner)) h.setDirty();
        IN_FLIGHT.remove(owner);
    }

    static Spot pad(MinecraftServer server, UUID owner) {
        return get(server).pads.get(owner);
    }

    static Spot computer(MinecraftServer server, UUID owner) {
        return get(server).computers.get(owner);
    }

    static void noteComputer(ServerPlayer p, BlockPos pos) {
        var h = get(p.server);
        // The terminal is stored as the bottom centre of its block, with the player's facing, not
        // the block's.
        Spot s = Spot.of(p.level(), Vec3.atBottomCenterOf(pos), p.getYRot(), null);
        if (!s.equals(h.computers.put(p.getUUID(), s))) h.setDirty();
    }

    // ---- behaviour ----------------------------------------------------------------------------

    /**
     * A shuttle joins a level. A tombstoned one is cancelled. An owned one at rest is cancelled if
     * it is not the shuttle on record (or, with no parked record, if the owner is docked);
     * otherwise its place is noted.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LaunchShuttleEntity e)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        var h = get(level.getServer());

        // A shuttle removed on purpose, loaded again: keep it gone.
        if (h.tombstones.remove(e.getUUID())) {
            h.setDirty();
            event.setCanceled(true);
            return;
        }

        UUID owner = e.owner();
        // Ownerless or moving shuttles pass without any check or record.
        if (owner == null || e.moving()) return;

        Spot s = h.parked.get(owner);
        // With a parked record, only the shuttle whose uuid is on it may join; without one, a
        // docked owner's shuttle is refused, and anything else is noted as the new parked spot.
        if (s != null ? !e.getUUID().equals(s.entity()) : h.docked.contains(owner)) {
            event.setCanceled(true);
            return;
        }
        note(e);
    }

    /**
     * A flight ends when the shuttle leaves the level for good (a removal that destroys it);
     * unloading or changing dimension does not end it.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Unloading and dimension change carry a removal reason that does not destroy, so flights
        // survive chunk unloads and portal travel.
        if (event.getEntity() instanceof LaunchShuttleEntity e
                && event.getLevel() instanceof ServerLevel
                && e.owner() != null && e.getRemovalReason() != null
                && e.getRemovalReason().shouldDestroy()) {
            flightOver(e.owner(), e.getUUID());
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // In-flight state is memory only; clearing it stops flights leaking into the next server
        // started in the same JVM.
        IN_FLIGHT.clear();
    }

    /**
     * The nearest loaded spot within {@link #SEARCH} blocks (but at least 4 away) whose surface
     * height is within 16 above and 12 below {@code near}, and whose footprint can hold the
     * shuttle. Null if there is none.
     */
    static Vec3 landingSpot(ServerLevel level, Vec3 near) {
        int px = Mth.floor(near.x), pz = Mth.floor(near.z), py = Mth.floor(near.y);
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -SEARCH; dx <= SEARCH; dx++)
            for (int dz = -SEARCH; dz <= SEARCH; dz++) {
                double d = dx * dx + dz * dz;
                // Skip spots too close, outside the search circle, or no nearer than the best so far.
                if (d < 16 || d > (double) SEARCH * SEARCH || d >= bestD) continue;
                int x = px + dx, z = pz + dz;
                // Unloaded columns are skipped so the search never forces chunks to load.
                if (!level.isLoaded(new BlockPos(x, py, z))) continue;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                if (y > py + 16 || y < py - 12 || !footprint(level, x, y, z)) continue;
                best = new Vec3(x + 0.5, y, z + 0.5);
                bestD = d;
            }
        return best;
    }

    /**
     * The 3x3 surface under the hull: every column within one block of {@code y}, no fluid, and a
     * sturdy top face to stand on.
     */
    static boolean footprint(ServerLevel level, int x, int y, int z) {
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++) {
                // Each column is measured on its own, so the 3x3 may step by up to one block but
                // no more.
                int yy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + ox, z + oz);
                // The block under the surface is the one the hull would stand on; fluid or a
                // non-sturdy top face rejects the spot.
                BlockPos below = new BlockPos(x + ox, yy - 1, z + oz);
                if (Math.abs(yy - y) > 1 || !level.getFluidState(below).isEmpty()
                        || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                    return false;
                }
            }
        return true;
    }

    // ---- persistence --------------------------------------------------------------------------

    private static CompoundTag spot(Spot s) {
        CompoundTag t = new CompoundTag();
        t.putString("dim", s.dim());
        t.putDouble("x", s.x());
        t.putDouble("y", s.y());
        t.putDouble("z", s.z());
        t.putFloat("yaw", s.yaw());
        // The entity uuid is written only when set, and read back as null when absent.
        if (s.entity() != null) t.putUUID("entity", s.entity());
        return t;
    }

    private static Spot spot(CompoundTag t) {
        return new Spot(t.getString("dim"), t.getDouble("x"), t.getDouble("y"), t.getDouble("z"),
                t.getFloat("yaw"), t.hasUUID("entity") ? t.getUUID("entity") : null);
    }

    private static CompoundTag map(Map<UUID, Spot> m) {
        CompoundTag out = new CompoundTag();
        m.forEach((k, v) -> out.put(k.toString(), spot(v)));
        return out;
    }

    private static void map(CompoundTag in, Map<UUID, Spot> m) {
        for (String k : in.getAllKeys()) {
            // Keys that are not valid uuids are dropped silently rather than failing the whole
            // load.
            UUID id = uuid(k);
            if (id != null) m.put(id, spot(in.getCompound(k)));
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("parked", map(parked));
        tag.put("pads", map(pads));
        tag.put("computers", map(computers));
        ListTag d = new ListTag();
        docked.forEach(u -> d.add(StringTag.valueOf(u.toString())));
        tag.put("docked", d);
        ListTag tomb = new ListTag();
        tombstones.forEach(u -> tomb.add(StringTag.valueOf(u.toString())));
        tag.put("tombstones", tomb);
        return tag;
    }

    private static ShuttleHangar read(CompoundTag tag, HolderLookup.Provider registries) {
        ShuttleHangar h = new ShuttleHangar();
        map(tag.getCompound("parked"), h.parked);
        map(tag.getCompound("pads"), h.pads);
        map(tag.getCompound("computers"), h.computers);
        // Entries of any other tag type are ignored by the typed list read.
        ListTag d = tag.getList("docked", Tag.TAG_STRING);
        for (int i = 0; i < d.size(); i++) {
            UUID u = uuid(d.getString(i));
            if (u != null) h.docked.add(u);
        }
        ListTag tomb = tag.getList("tombstones", Tag.TAG_STRING);
        for (int i = 0; i < tomb.size(); i++) {
            UUID u = uuid(tomb.getString(i));
            if (u != null) h.tombstones.add(u);
        }
        return h;
    }

    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
