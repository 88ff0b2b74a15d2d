/*
 * Moves players into and out of the Doomstadt dimension and keeps that dimension's fixed residents
 * in place. A chat command is intercepted at the highest priority and cancelled. Entering stores a
 * return record in the player's persistent data, loads and prepares the chunks around the arrival
 * point, picks a standable spot and teleports through move, which flags the player in MOVING while
 * RealmGuard authorizes the journey. Leaving reads that record back, or falls back to the
 * overworld spawn. Every 40 ticks, while players are present, one Doctor and one mural are kept at
 * their spots and players who fell below the world are rescued.
 */
package com.melmelix.latveria;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.wakanda.SafeSpawn;
import com.mojang.brigadier.ParseResults;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class Earth828 {

    /** Id of this world. */
    public static final String ID = "earth_828";

    private Earth828() {}

    /** The Doomstadt dimension. */
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id(ID));

    /**
     * Null-safe: a null level is simply not Doomstadt.
     */
    public static boolean isLevel(Level level) {
        return level != null && LEVEL.equals(level.dimension());
    }

    public static boolean isLevel(ResourceKey<Level> key) {
        return LEVEL.equals(key);
    }

    /** Last word of {@code /melmelix world <word>}: enter with this one, leave with the other. */
    private static final String IN = "828";
    /**
     * "overworld" is only acted on while the player is inside Doomstadt.
     */
    private static final String OUT = "overworld";

    /** Permission demanded to use the travel command. */
    private static final int PERMISSION = 0; // 0 = anyone

    /**
     * Name of the compound inside the player's persistent data that holds the return record;
     * enter, leave and onChangedDimension all read and write it.
     */
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Key of the return record: dim, x, y, z, yaw and pitch, written by enter.
     */
    private static final String RETURN = "melmelix_earth828_return";

    /** Players mid-transfer. */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    /**
     * True only while move is running a teleport for this entity, so callers can recognise this
     * class's own transfers.
     */
    public static boolean carrying(Entity entity) {
        return entity != null && MOVING.contains(entity.getUUID());
    }

    // ---- the command

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(CommandEvent event) {
        ParseResults<CommandSourceStack> parsed = event.getParseResults();
        if (parsed == null) {
            return;
        }
        // Trimming and dropping one leading slash make "/melmelix world 828" and "melmelix world
        // 828" match alike.
        String command = parsed.getReader().getString().trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        // Case is ignored and any run of whitespace splits words, so "MelmeLix  World 828" gives
        // melmelix, world, 828; with any other word count the command is left to normal dispatch.
        String[] words = command.toLowerCase(Locale.ROOT).split("\\s+");
        if (words.length != 3 || !words[0].equals("melmelix") || !words[1].equals("world")) {
            return;
        }
        CommandSourceStack source = parsed.getContext().getSource();
        // Console and command-block sources pass through untouched.
        if (!(source.isPlayer() && source.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!source.hasPermission(PERMISSION)) {
            return;
        }
        // "828" is cancelled even when the player is already inside, where it then does nothing;
        // "overworld" is only cancelled from inside, so elsewhere it reaches normal handling.
        if (words[2].equals(IN)) {
            event.setCanceled(true);
            if (!isLevel(player.level())) {
                enter(player);
            }
        } else if (words[2].equals(OUT) && isLevel(player.level())) {
            event.setCanceled(true);
            leave(player);
        }
    }

    /** Where players arrive in Doomstadt. */
    private static Vec3 arrival() {
        // Layout point (102.5, -24.5) is converted to world x and z; the height is fixed at 106.
        double[] point = DoomstadtLayout.worldPoint(102.5, -24.5);
        return new Vec3(point[0], 106.0, point[1]);
    }

    // ---- travel

    private static void ensure(ServerLevel level, double x, double z, int radius) {
        // Floor before the shift so negative coordinates land in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is -1. The loops then force-load a square of (2r+1)² chunks to FULL
        // status, 25 for radius 2.
        int cx = (int) Math.floor(x) >> 4;
        int cz = (int) Math.floor(z) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
            }
        }
    }

    /** Sends the player to Doomstadt, remembering where they came from. */
    static boolean enter(ServerPlayer player) {
        // If the dimension is absent, nothing is recorded and the player stays put.
        ServerLevel doom = player.server.getLevel(LEVEL);
        if (doom == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        // getCompound hands back a fresh empty tag when the key is absent, so the tag is put back
        // into data below. Any earlier return record is replaced.
        CompoundTag persisted = data.getCompound(PERSISTED);
        CompoundTag ret = new CompoundTag();
        ret.putString("dim", player.level().dimension().location().toString());
        ret.putDouble("x", player.getX());
        ret.putDouble("y", player.getY());
        ret.putDouble("z", player.getZ());
        ret.putFloat("yaw", player.getYRot());
        ret.putFloat("pitch", player.getXRot());
        persisted.put(RETURN, ret);
        data.put(PERSISTED, persisted);

        // Load and build the chunks around the arrival point before the player gets there.
        Vec3 at = arrival();
        ensure(doom, at.x, at.z, 2);
        // Runs after the chunks are loaded, over the same radius.
        Earth828Rebuild.prepare(doom, at.x, at.z, 2);

        // Try the arrival point, then five points further along, then one block higher.
        Vec3 feet = at;
        // Candidates after the arrival point: i = 0..4 step along layout x to 104.5, 106.5 …
        // 112.5, and i = 5 is the arrival point one block up. The loop stops at the first
        // standable point; the last candidate is taken without a further check.
        for (int i = 0; i < 6 && !SafeSpawn.standable(doom, feet); i++) {
            double[] point = DoomstadtLayout.worldPoint(102.5 + 2.0 * (i + 1), -24.5);
            feet = i < 5 ? new Vec3(point[0], at.y, point[1]) : at.add(0, 1, 0);
        }
        Vec3 to = feet;
        float yaw = DoomstadtLayout.arrivalYaw();
        // Dismount before teleporting.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        // Pitch is fixed at -6.
        move(player, () -> player.teleportTo(doom, to.x, to.y, to.z, Set.of(), yaw, -6f));
        // Clearing fall distance and velocity keeps motion from the old place from carrying over.
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        // The teleport may not have happened; the return record stays stored, and the residents
        // are placed only after a real arrival.
        if (!isLevel(player.level())) {
            return false;
        }
        // Place the Doctor and the mural as soon as the player arrives.
        ensureDoom(doom);
        ensureMural(doom);
        return true;
    }

    /** Sends the player back to where they entered from, or to the overworld spawn. */
    static boolean leave(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound(PERSISTED);
        // A missing record comes back empty, which leads to the spawn fallback.
        CompoundTag ret = persisted.getCompound(RETURN);

        ServerLevel level = null;
        double x = 0;
        double y = 0;
        double z = 0;
        float yaw = 0f;
        float pitch = 0f;
        if (!ret.isEmpty()) {
            // A malformed id parses to null, and an unknown dimension gives no level; both fall
            // back to spawn.
            ResourceLocation id = ResourceLocation.tryParse(ret.getString("dim"));
            level = id == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            // The coordinates below are still read but are overwritten by the fallback.
            if (level != null && isLevel(level)) {
                level = null; // the record points back into Doomstadt
            }
            x = ret.getDouble("x");
            y = ret.getDouble("y");
            z = ret.getDouble("z");
            yaw = ret.getFloat("yaw");
            pitch = ret.getFloat("pitch");
        }
        ServerLevel overworld = player.server.overworld();
        // Read up front because the second attempt below also uses it.
        BlockPos spot = overworld.getSharedSpawnPos();
        if (level == null) {
            // Fall back to the overworld spawn.
            level = overworld;
            // Adding 0.5 centres the player on the spawn block.
            x = spot.getX() + 0.5;
            y = spot.getY();
            z = spot.getZ() + 0.5;
            yaw = overworld.getSharedSpawnAngle();
            pitch = 0f;
        }
        // Load the destination chunk first.
        ServerLevel dest = level;
        // Effectively final copies for the lambda.
        double tx = x; double ty = y; double tz = z;
        float tyaw = yaw; float tpitch = pitch;
        dest.getChunk(BlockPos.containing(tx, ty, tz));
        // Dismount before teleporting.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        move(player, () -> player.teleportTo(dest, tx, ty, tz, Set.of(), tyaw, tpitch));
        // If that move did not take him out, try the overworld spawn.
        if (isLevel(player.level()) && dest != overworld) {
            move(player, () -> player.teleportTo(overworld, spot.getX() + 0.5, spot.getY(),
                    spot.getZ() + 0.5, Set.of(), overworld.getSharedSpawnAngle(), 0f));
        }
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);

        // The return record is spent once he is out of Doomstadt.
        if (isLevel(player.level())) {
            // A failed exit keeps the record for a later attempt.
            return false;
        }
        persisted.remove(RETURN);
        data.put(PERSISTED, persisted);
        return true;
    }

    /**
     * The finally clears the flag even if the teleport throws, so carrying() cannot stay true.
     */
    private static void move(ServerPlayer player, Runnable journey) {
        MOVING.add(player.getUUID());
        try {
            // Let the realm guard allow this teleport.
            RealmGuard.authorized(journey);
        } finally {
            MOVING.remove(player.getUUID());
        }
    }

    // ---- the throne, and the man himself

    /** Where the Doctor sits. */
    public static Vec3 seat() {
        double[] point = DoomstadtLayout.worldPoint(0.43, 29.42);
        // Layout point (0.43, 29.42) at a fixed height of 132.9625.
        return new Vec3(point[0], 132.9625, point[1]);
    }

    /** The layout's +z direction, turned about. */
    public static float seatYaw() {
        // Faces opposite the layout's +z direction.
        return DoomstadtLayout.yawPlusZ() + 180f;
    }

    /** Enthrone the Doctor, and make him the only one there. */
    static void ensureDoom(ServerLevel level) {
        Vec3 at = seat();
        // Nothing to do while the seat's chunk is not loaded.
        if (!level.hasChunkAt(BlockPos.containing(at))) {
            return;
        }
        // Searches 96 blocks each way around the seat, living entities only.
        List<DoomEntity> there = level.getEntitiesOfClass(DoomEntity.class, new AABB(at, at).inflate(96),
                Entity::isAlive);
        DoomEntity keep = null;
        for (DoomEntity doom : there) {
            // The first seated Doctor within 0.1 block of the seat (squared distance below 0.01)
            // is kept; every other one is dismissed, seated duplicates included.
            if (keep == null && doom.seated() && doom.position().distanceToSqr(at) < 0.01) {
                keep = doom;
            } else {
                doom.dismiss();
            }
        }
        if (keep == null) {
            DoomEntity.enthrone(level, at, seatYaw());
        }
    }

    /** Keep exactly one mural at its spot. */
    static void ensureMural(ServerLevel level) {
        Vec3 at = DoomstadtMuralEntity.spot();
        if (!level.hasChunkAt(BlockPos.containing(at))) {
            return;
        }
        // Same rule within 64 blocks, without the seated test; extra murals are discarded
        // outright.
        List<DoomstadtMuralEntity> there = level.getEntitiesOfClass(DoomstadtMuralEntity.class,
                new AABB(at, at).inflate(64), Entity::isAlive);
        DoomstadtMuralEntity keep = null;
        for (DoomstadtMuralEntity mural : there) {
            if (keep == null && mural.position().distanceToSqr(at) < 0.01) {
                keep = mural;
            } else {
                mural.discard();
            }
        }
        if (keep == null) {
            // If create returns null, no mural is added this pass.
            DoomstadtMuralEntity m = ModEntities.DOOMSTADT_MURAL.get().create(level);
            if (m != null) {
                // Faces 90 degrees left of the layout's +z direction.
                m.moveTo(at.x, at.y, at.z, DoomstadtLayout.yawPlusZ() - 90f, 0f);
                level.addFreshEntity(m);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once in 40 ticks, every two seconds at 20 ticks per second.
        if (server.getTickCount() % 40 != 0) {
            return;
        }
        ServerLevel level = server.getLevel(LEVEL);
        // Residents are maintained only while the dimension is loaded and has a player in it.
        if (level == null || level.players().isEmpty()) {
            return;
        }
        ensureDoom(level);
        ensureMural(level);
        // Players who fall below the world are put back at the arrival point.
        for (ServerPlayer player : List.copyOf(level.players())) {
            // Eight blocks under the lowest buildable layer: with a minimum of -64, below y = -72.
            if (player.getY() < level.getMinBuildHeight() - 8) {
                Vec3 to = arrival();
                player.teleportTo(level, to.x, to.y, to.z, Set.of(),
                        DoomstadtLayout.arrivalYaw(), 0f);
                player.resetFallDistance();
            }
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ResourceKey<Level> from = event.getFrom();
        ResourceKey<Level> to = event.getTo();
        // Acts only on moves from Doomstadt to another dimension, so a player who leaves by any
        // route other than leave does not keep a stale record.
        if (!isLevel(from) || isLevel(to)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound(PERSISTED);
        if (persisted.contains(RETURN)) {
            persisted.remove(RETURN);
            data.put(PERSISTED, persisted);
        }
    }
}
