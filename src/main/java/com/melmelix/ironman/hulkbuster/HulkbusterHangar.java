package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.hulkbuster.deploy.HbDeploy;
import com.melmelix.ironman.hulkbuster.deploy.HbDropPodEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Per-player record of each player's Hulkbuster.
 *
 * <p>A suit is either parked in the world (dimension, position, entity id, durability, online) or
 * stored in the hangar (durability only). Suits recalled from unloaded chunks are tombstoned so the
 * stale entity is dropped when its chunk loads again.</p>
 *
 * <p>The state lives on the server only; the client learns what to show through {@link #state} and
 * {@link #detail}.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class HulkbusterHangar extends SavedData {

    /**
     * Key of the saved-data file in the overworld's data storage; changing it orphans every
     * existing hangar record.
     */
    private static final String NAME = "melmelix_hulkbuster_hangar";

    /** State of your Hulkbuster, as shown to the player. */
    public static final int H_NONE = 0;
    public static final int H_PARKED = 1;      // in the world
    public static final int H_OFFLINE = 2;     // in the world, but repulsors down
    public static final int H_STORED = 3;      // back in storage
    public static final int H_PILOTING = 4;    // worn
    public static final int H_TRANSIT = 5;     // flying, or being recalled
    /** Your drop pod is out in the world. */
    public static final int H_POD = 6;

    /** Save data format; a newer one only logs a warning on load. */
    private static final int FORMAT = 2;

    /**
     * Search radius in blocks, matching the 24 used in landingSpot and its 576.0 squared bound (24
     * * 24).
     */
    public static final int SEARCH = 24;

    /** Where a player's parked suit was last seen. */
    record Spot(String dim, double x, double y, double z, UUID entity, float durability, boolean online) {}

    /**
     * Keyed by owner, so each player has at most one parked suit; a later note for the same owner
     * replaces the earlier spot.
     */
    private final Map<UUID, Spot> parked = new HashMap<>();
    /**
     * Stored durability per owner, from 0 to 6000; a player with an entry here is treated as
     * having the suit in storage.
     */
    private final Map<UUID, Float> stored = new HashMap<>();
    /**
     * Entity ids of suits recalled while their chunk was unloaded; each is removed the first time
     * that entity joins a level.
     */
    private final Set<UUID> tombstones = new HashSet<>();
    /**
     * Not saved: flights end with the server, so this lives outside the saved data and is cleared
     * on stop. Concurrent because it is static and shared outside one hangar instance.
     */
    private static final Map<UUID, UUID> IN_FLIGHT = new ConcurrentHashMap<>();

    /** Seconds for a stored suit to repair from nothing to full. */
    public static final int REPAIR_SECONDS = 600;

    private HulkbusterHangar() {
    }

    static HulkbusterHangar get(MinecraftServer server) {
        // Always stored with the overworld, so every dimension shares one hangar.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HulkbusterHangar::new, HulkbusterHangar::read, null), NAME);
    }

    // --- parking -----------------------------------------------------------------------------------

    /**
     * Record where a suit stands as its last pilot's parked suit.
     */
    static void note(HulkbusterEntity e) {
        // Unowned world Hulkbusters are not parkable and have no recall.
        if (e.lastPilot() == null || e.inTransit() || !(e.level() instanceof ServerLevel level)) {
            return;
        }
        HulkbusterHangar h = get(level.getServer());
        Spot s = new Spot(level.dimension().location().toString(), e.getX(), e.getY(), e.getZ(),
                e.getUUID(), e.durability(), e.online());
        // Map.put returns the previous spot; the record's equals compares every field, so an
        // unchanged spot does not mark the data dirty.
        if (!s.equals(h.parked.put(e.lastPilot(), s))) {
            h.setDirty();
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof HulkbusterEntity e)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A tombstoned suit was already recalled into storage: drop the stale copy.
        HulkbusterHangar h = get(level.getServer());
        // Removing the tombstone here means the stale copy is dropped once; a second load of the
        // same id is parked normally.
        if (h.tombstones.remove(e.getUUID())) {
            h.setDirty();
            // Cancelling the join keeps the entity out of the level, so the suit now in storage is
            // not duplicated in the world.
            event.setCanceled(true);
            return;
        }
        // A suit in transit is not parked.
        if (!e.inTransit()) {
            note(e);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof HulkbusterEntity e)
                || !(event.getLevel() instanceof ServerLevel level) || e.lastPilot() == null) {
            return;
        }
        // Whatever the reason, the suit is no longer flying.
        flying(e.lastPilot(), e.getUUID(), false);
        // Only a destroyed suit is forgotten; one merely unloaded is still parked out there.
        if (e.getRemovalReason() != null && e.getRemovalReason().shouldDestroy()) {
            HulkbusterHangar h = get(level.getServer());
            Spot s = h.parked.get(e.lastPilot());
            // Only forget the spot if it still points at this entity; a newer suit parked by the
            // same owner must not be cleared.
            if (s != null && s.entity().equals(e.getUUID())) {
                h.parked.remove(e.lastPilot());
                h.setDirty();
            }
        }
    }

    /** Once a second, stored suits regain 10 durability, up to full. */
    @SubscribeEvent
    public static void repairStored(ServerTickEvent.Post event) {
        MinecraftServer srv = event.getServer();
        // Every 20 ticks, about once a second, 10 is added, so from 0 a suit reaches 6000 in 600
        // seconds, matching REPAIR_SECONDS.
        if (srv.getTickCount() % 20 == 0 && srv.overworld() != null) {
            HulkbusterHangar h = get(srv);
            boolean changed = false;
            for (Map.Entry<UUID, Float> e : h.stored.entrySet()) {
                // A null value is treated as already full, so it is never changed.
                float d = e.getValue() == null ? 6000.0F : e.getValue();
                if (d < 6000.0F) {
                    // Writing through the entry is safe during iteration because no key is added
                    // or removed.
                    e.setValue(Math.min(6000.0F, d + 10f));
                    changed = true;
                }
            }
            if (changed) {
                h.setDirty();
            }
        }
    }

    /**
     * Forget all in-flight suits when the server stops.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        IN_FLIGHT.clear();
    }

    // --- the player-facing verbs ---------------------------------------------------------------------

    /**
     * Track which player has their Hulkbuster in flight, keyed by owner to the suit's entity id.
     */
    static void flying(UUID owner, UUID entity, boolean on) {
        if (owner == null) {
            return;
        }
        if (on) {
            IN_FLIGHT.put(owner, entity);
        } else {
            // The two-argument remove only clears the entry if it still maps to this entity, so a
            // stale suit leaving cannot end the flight of a newer one.
            IN_FLIGHT.remove(owner, entity);
        }
    }

    /**
     * Current state for the Wrist Repulsor's display.
     */
    public static int state(ServerPlayer p) {
        HulkbusterHangar h = get(p.server);
        // In flight outranks everything: it is the situation you are in
        if (IN_FLIGHT.containsKey(p.getUUID())) {
            return H_TRANSIT;
        }
        // The drop pod is out
        if (HbDeploy.podOut(p)) {
            return H_POD;
        }
        // Being recalled counts as transit
        if (HbDeploy.recalling(p)) {
            return H_TRANSIT;
        }
        // Stored
        if (h.stored.containsKey(p.getUUID())) {
            return H_STORED;
        }
        Spot s = h.parked.get(p.getUUID());
        if (s != null) {
            return s.online() ? H_PARKED : H_OFFLINE;
        }
        return HulkbusterPilot.piloting(p) ? H_PILOTING : H_NONE;
    }

    /**
     * Where your Hulkbuster is, as words: the pod's position, the stored durability, or the parked spot.
     */
    public static String detail(ServerPlayer p) {
        HulkbusterHangar h = get(p.server);
        // The drop pod is out in this dimension: show where it is
        HbDropPodEntity pod = HbDeploy.pod(p);
        // The pod's position is shown only in the player's own dimension; otherwise the text falls
        // through to the stored or parked state.
        if (pod != null && pod.level() == p.level()) {
            return String.format(Locale.ROOT, "%d, %d, %d - %d m",
                    Mth.floor(pod.getX()), Mth.floor(pod.getY()), Mth.floor(pod.getZ()),
                    Math.round(Math.sqrt(p.distanceToSqr(pod.position()))));
        }
        // In the hangar there is nowhere to show but the plating
        Float d = h.stored.get(p.getUUID());
        if (d != null) {
            // For example, stored 4321.6 shows as "4322/6000".
            return Math.round(d) + "/" + Math.round(6000.0F);
        }
        Spot s = h.parked.get(p.getUUID());
        if (s == null) {
            return "";
        }
        // Always name the dimension; add the distance only when it is the player's own
        String dim = s.dim().contains(":") ? s.dim().substring(s.dim().indexOf(':') + 1) : s.dim();
        String where = String.format(Locale.ROOT, "%d, %d, %d (%s)",
                Mth.floor(s.x()), Mth.floor(s.y()), Mth.floor(s.z()), dim.replace('_', ' '));
        // Distance across dimensions would mean nothing, so it is added only when the dimension
        // ids match.
        if (s.dim().equals(p.level().dimension().location().toString())) {
            where += String.format(Locale.ROOT, " - %d m",
                    Math.round(Math.sqrt(p.distanceToSqr(s.x(), s.y(), s.z()))));
        }
        return where;
    }

    /**
     * The recall key. While piloting, stows the worn suit; otherwise moves the parked suit into storage.
     * Returns {@code false} when nothing was done.
     */
    public static boolean recall(ServerPlayer p) {
        HulkbusterHangar h = get(p.server);
        UUID id = p.getUUID();
        // A press while worn stows the suit.
        if (HulkbusterPilot.piloting(p)) {
            return HbDeploy.recallWorn(p);
        }
        // Refuses while a suit is flying or the pod is down, so a second suit cannot be recalled
        // mid-flight.
        if (IN_FLIGHT.containsKey(id) || HbDeploy.podOut(p)) {
            return say(p, "message.melmelix.hulkbuster.hangar.busy", ChatFormatting.RED);
        }
        // Already in storage.
        if (h.stored.containsKey(id)) {
            return say(p, "message.melmelix.hulkbuster.hangar.full", ChatFormatting.RED);
        }
        Spot s = h.parked.get(id);
        if (s == null) {
            return say(p, "message.melmelix.hulkbuster.hangar.none", ChatFormatting.RED);
        }
        ResourceLocation dimId = ResourceLocation.tryParse(s.dim());
        // A saved dimension that no longer parses or exists leaves level null, and the suit is
        // handled as out of reach below.
        ServerLevel level = dimId == null ? null : p.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
        Entity found = level == null ? null : level.getEntity(s.entity());
        if (found instanceof HulkbusterEntity suit && suit.isAlive()) {
            if (suit.inTransit()) {
                return say(p, "message.melmelix.hulkbuster.hangar.busy", ChatFormatting.RED);
            }
            // Loaded suit: move it into storage and hand the entity to HbDeploy.
            h.stored.put(id, suit.durability());
            h.parked.remove(id);
            h.setDirty();
            HbDeploy.split(level, suit, id);
            return say(p, "message.melmelix.hulkbuster.hangar.recalled", ChatFormatting.AQUA);
        }
        // No suit where you left one. If the chunk is loaded, nobody is home — he is gone, forget it.
        if (level != null && level.areEntitiesLoaded(ChunkPos.asLong(
                BlockPos.containing(s.x(), s.y(), s.z())))) {
            h.parked.remove(id);
            h.setDirty();
            return say(p, "message.melmelix.hulkbuster.hangar.none", ChatFormatting.RED);
        }
        // Out of reach: store it now and tombstone the entity so it is dropped when its chunk loads.
        h.stored.put(id, s.durability());
        h.parked.remove(id);
        // The unloaded entity still exists on disk; the tombstone makes onJoin cancel it when it
        // loads, so the suit is not both stored and in the world.
        h.tombstones.add(s.entity());
        h.setDirty();
        return say(p, "message.melmelix.hulkbuster.hangar.recalled_far", ChatFormatting.AQUA);
    }

    /**
     * Bring a stored Hulkbuster out by calling it in to a landing spot near the player.
     * This is the partner of {@link #recall}: that takes a suit into storage, this sends a stored suit out.
     */
    public static boolean deploy(ServerPlayer p) {
        HulkbusterHangar h = get(p.server);
        UUID id = p.getUUID();
        // A suit already on its way blocks a second one
        if (IN_FLIGHT.containsKey(id) || HbDeploy.podOut(p)) {
            return say(p, "message.melmelix.hulkbuster.hangar.busy", ChatFormatting.RED);
        }
        Float d = h.stored.get(id);
        if (d == null) {
            return say(p, "message.melmelix.hulkbuster.hangar.empty", ChatFormatting.RED);
        }
        if (HulkbusterPilot.piloting(p)) {
            return say(p, "message.melmelix.hulkbuster.not_now", ChatFormatting.RED);
        }
        // Prefer a wide spot with a real margin from the player; fall back to a smaller, closer one.
        ServerLevel level = p.serverLevel();
        // 36.0 is a squared distance, so at least 6 blocks away with a 5x5 footprint (half 2); the
        // fallback needs 3 blocks and a 3x3 footprint.
        Vec3 at = landingSpot(level, p.position(), 36.0, 2);
        if (at == null) {
            at = landingSpot(level, p.position(), 9.0, 1);
        }
        if (at == null) {
            return say(p, "message.melmelix.hulkbuster.hangar.no_sky", ChatFormatting.RED);
        }
        // callIn reports its own failure, so no message is shown here.
        if (!HbDeploy.callIn(p, at)) {
            return false;
        }
        return say(p, "message.melmelix.hulkbuster.hangar.deployed", ChatFormatting.AQUA);
    }

    /** Whether a player has any Hulkbuster — parked, stored, worn, or on its way. */
    public static boolean hasSuit(ServerPlayer p) {
        HulkbusterHangar h = get(p.server);
        UUID id = p.getUUID();
        return h.stored.containsKey(id) || h.parked.containsKey(id) || IN_FLIGHT.containsKey(id)
                || HulkbusterPilot.piloting(p)
                // A suit on its way down or being recalled counts too
                || HbDeploy.podOut(p) || HbDeploy.recalling(p);
    }

    /**
     * Add a newly built Hulkbuster to this player's storage, at full durability, unless they already have one.
     * The player can then call it in via {@link #deploy}.
     */
    public static boolean storeBuilt(ServerPlayer p) {
        // At most one suit per player: parked, stored, worn or in flight all block a new one.
        if (hasSuit(p)) {
            return false;
        }
        HulkbusterHangar h = get(p.server);
        h.stored.put(p.getUUID(), 6000.0F);
        h.setDirty();
        return true;
    }


    /** The durability a stored suit is holding, or {@code null} if none is stored. */
    public static Float storedDurability(ServerPlayer p) {
        return get(p.server).stored.get(p.getUUID());
    }

    /**
     * Take a stored suit out of storage, returning its durability, or {@code null} if none is stored.
     */
    public static Float takeStored(ServerPlayer p) {
        HulkbusterHangar h = get(p.server);
        Float d = h.stored.remove(p.getUUID());
        if (d != null) {
            h.setDirty();
        }
        return d;
    }

    /**
     * Find a column near {@code near} where the Hulkbuster can land: clear of the player, close to the
     * player's height, on solid dry ground.
     */
    static Vec3 landingSpot(ServerLevel level, Vec3 near) {
        return landingSpot(level, near, 9.0, 1);
    }

    /**
     * Like {@link #landingSpot(ServerLevel, Vec3)}, but for a footprint of {@code half} blocks each way around the landing point.
     *
     * <p>{@code minD2} is the smallest squared horizontal distance from {@code near} allowed. Returns {@code null} if no spot fits.</p>
     */
    static Vec3 landingSpot(ServerLevel level, Vec3 near, double minD2, int half) {
        int px = Mth.floor(near.x);
        int pz = Mth.floor(near.z);
        int py = Mth.floor(near.y);
        // Nearest valid column within the search radius
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -24; dx <= 24; dx++) {
            for (int dz = -24; dz <= 24; dz++) {
                double dd = (double) dx * dx + (double) dz * dz;
                // Skips columns closer than minD2, outside the 24-block circle, or no nearer than
                // the best found, so the nearest valid column wins; ties keep the first found.
                if (dd < minD2 || dd > 576.0 || dd >= bestD) {
                    continue;
                }
                int x = px + dx;
                int z = pz + dz;
                // Checking unloaded chunks would load or generate them; they are skipped instead.
                if (!level.isLoaded(new BlockPos(x, py, z))) {
                    continue;
                }
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The top surface may be at most 24 above or 12 below the player's block.
                if (y > py + 24 || y < py - 12) {
                    continue; // a roof, or a pit: not where the player is standing
                }
                boolean ok = true;
                for (int ox = -half; ox <= half && ok; ox++) {
                    for (int oz = -half; oz <= half && ok; oz++) {
                        int yy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + ox, z + oz);
                        BlockPos below = new BlockPos(x + ox, yy - 1, z + oz);
                        // Every column in the footprint must lie within one block of the centre
                        // height and stand on a dry block whose top face is sturdy.
                        ok = Math.abs(yy - y) <= 1
                                && level.getFluidState(below).isEmpty()
                                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
                    }
                }
                if (ok) {
                    // Centred on the block, with y at the first free block above the surface.
                    best = new Vec3(x + 0.5, y, z + 0.5);
                    bestD = dd;
                }
            }
        }
        return best;
    }

    /**
     * Move any living entity standing in a suit's footprint aside, out of its way.
     */
    static void clearSpot(ServerLevel level, HulkbusterEntity suit) {
        for (Entity e : level.getEntities(suit, suit.getBoundingBox().inflate(0.2))) {
            if (e instanceof LivingEntity && !(e instanceof HulkbusterEntity)) {
                Vec3 away = e.position().subtract(suit.position()).multiply(1, 0, 1);
                // An entity exactly at the suit's centre has no direction away, so it is pushed
                // along +x.
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                Vec3 to = suit.position().add(away.scale(2.4));
                // Placed 2.4 blocks from the suit's centre, horizontally only, and never lowered
                // below either its own height or the suit's.
                e.teleportTo(to.x, Math.max(e.getY(), suit.getY()), to.z);
            }
        }
    }


    private static boolean say(ServerPlayer p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable(key).withStyle(colour), true);
        // Every red message is a refusal, so the colour doubles as the result: red returns false,
        // any other colour true.
        return colour != ChatFormatting.RED;
    }

    // --- persistence -------------------------------------------------------------------------------

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag p = new CompoundTag();
        parked.forEach((owner, s) -> {
            CompoundTag t = new CompoundTag();
            t.putString("dim", s.dim());
            t.putDouble("x", s.x());
            t.putDouble("y", s.y());
            t.putDouble("z", s.z());
            t.putUUID("entity", s.entity());
            t.putFloat("durability", s.durability());
            t.putBoolean("online", s.online());
            p.put(owner.toString(), t);
        });
        tag.put("parked", p);

        CompoundTag st = new CompoundTag();
        stored.forEach((owner, d) -> st.putFloat(owner.toString(), d));
        tag.put("stored", st);

        ListTag tomb = new ListTag();
        for (UUID u : tombstones) {
            tomb.add(StringTag.valueOf(u.toString()));
        }
        tag.put("tombstones", tomb);
        tag.putInt("format", FORMAT);
        return tag;
    }

    private static HulkbusterHangar read(CompoundTag tag, HolderLookup.Provider registries) {
        HulkbusterHangar h = new HulkbusterHangar();
        // A newer format is still read as far as possible.
        if (tag.getInt("format") > FORMAT) {
            LoggerFactory.getLogger(HulkbusterHangar.class)
                    .warn("Hulkbuster hangar saved by a newer version");
        }
        CompoundTag p = tag.getCompound("parked");
        for (String k : p.getAllKeys()) {
            CompoundTag t = p.getCompound(k);
            UUID owner = uuid(k);
            // Without an entity id the suit cannot be told from any other.
            if (owner != null && t.hasUUID("entity")) {
                h.parked.put(owner, new Spot(t.getString("dim"), t.getDouble("x"), t.getDouble("y"),
                        t.getDouble("z"), t.getUUID("entity"), t.getFloat("durability"),
                        t.getBoolean("online")));
            }
        }

        CompoundTag st = tag.getCompound("stored");
        for (String k : st.getAllKeys()) {
            UUID owner = uuid(k);
            if (owner != null) {
                h.stored.put(owner, st.getFloat(k));
            }
        }

        ListTag tomb = tag.getList("tombstones", Tag.TAG_STRING);
        for (int i = 0; i < tomb.size(); i++) {
            UUID u = uuid(tomb.getString(i));
            if (u != null) {
                h.tombstones.add(u);
            }
        }
        return h;
    }

    /**
     * Keys that are not valid UUIDs give null and are skipped by the callers, so one bad entry
     * does not fail the whole load.
     */
    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
