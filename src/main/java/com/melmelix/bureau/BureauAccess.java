package com.melmelix.bureau;

import com.melmelix.bureau.loom.LoomAtomize;
import com.melmelix.world.RealmGuard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Entry, exit and presence handling for the Temporal Bureau:
 *
 * <ul>
 *   <li><b>{@link #visit(ServerPlayer)} / {@link #leave(ServerPlayer)}</b> -- moving a player in and out. The visitor's return
 *       point is persisted to {@code PlayerPersisted} before the arrival teleport, and {@code leave} sends them back to it
 *       (or to the overworld spawn).</li>
 *   <li><b>The server tick</b> -- players who may not stay and are not guests are sent home; players in the old frame or
 *       below the floor are put back into the room; new arrivals get the arrival title.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class BureauAccess {
    private BureauAccess() {}

    /** {@code PlayerPersisted} compound root. */
    private static final String PERSISTED = "PlayerPersisted";
    /** Persisted return point, read by {@link #leave}. */
    private static final String RETURN = "melmelix_bureau_return";
    /** Set while a visitor is a <b>guest</b>. */
    private static final String GUEST = "melmelix_bureau_guest";

    /** True while this player is a guest. */
    static boolean guest(ServerPlayer p) {
        return p.getPersistentData().getCompound(PERSISTED).getBoolean(GUEST);
    }

    private static void setGuest(ServerPlayer p, boolean v) {
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        if (v) persisted.putBoolean(GUEST, true);
        else persisted.remove(GUEST);
        p.getPersistentData().put(PERSISTED, persisted);
    }

    // ── The dimension ──────────────────────────────────────────────────────────

    /** The Bureau level, or {@code null} if the dimension is not loaded. */
    public static ServerLevel level(MinecraftServer server) { return server.getLevel(Bureau.KEY); }

    /** Load a {@code (2r+1)^2} square of full chunks around the given position. */
    static void ensure(ServerLevel level, double x, double z, int radius) {
        // Floor before the shift keeps negative coordinates in the correct chunk: x -47.5 floors
        // to -48, and -48 >> 4 gives chunk -3.
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
    }

    // ── Visiting ───────────────────────────────────────────────────────────────

    /** Persist where the player is about to return to. No-op when already inside the Bureau. */
    public static void remember(ServerPlayer p) {
        if (Bureau.isLevel(p.level())) return;
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        CompoundTag r = new CompoundTag();
        r.putString("dim", p.level().dimension().location().toString());
        r.putDouble("x", p.getX());
        r.putDouble("y", p.getY());
        r.putDouble("z", p.getZ());
        r.putFloat("yaw", p.getYRot());
        r.putFloat("pitch", p.getXRot());
        persisted.put(RETURN, r);
        p.getPersistentData().put(PERSISTED, persisted);
    }

    /**
     * Send {@code p} into the Bureau, recording {@link #setGuest guest} status. Returns true only when the move actually landed
     * them inside the Bureau level.
     */
    public static boolean visit(ServerPlayer p) {
        ServerLevel level = level(p.server);
        if (level == null) return false;
        // Persist the return point before moving.
        remember(p);
        // Guest status is set before the move, so the tick watcher does not send the visitor home
        // even when they lack permission to stay.
        setGuest(p, true);
        // Fixed arrival point inside the principal room. The tick watcher uses the same
        // coordinates and facing, so both must be kept in step.
        final double x = -47.5, y = 100.0, z = -81747.5;
        // Radius 2 loads a 5x5 square of full chunks around the target before the teleport, so the
        // player never lands in an unloaded area.
        ensure(level, x, z, 2);
        Bureau.carrying(p, () -> RealmGuard.authorized(() -> p.teleportTo(level, x, y, z, 196f, 0f)));
        p.resetFallDistance();
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // The arrival title is shown only when the teleport landed; a blocked or failed move
        // returns false with the return point and guest flag already stored.
        if (Bureau.isLevel(p.level())) { arrived(p); return true; }
        return false;
    }

    /** Show the arrival title and subtitle. */
    public static void arrived(ServerPlayer p) {
        p.connection.send(new ClientboundSetTitlesAnimationPacket(15, 70, 25));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("title.melmelix.bureau.arrive.sub").withStyle(ChatFormatting.GOLD)));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("title.melmelix.bureau.arrive").withStyle(ChatFormatting.WHITE)));
    }

    /** Send {@code p} back to the persisted return point (or the overworld spawn if none was recorded). True once they have left. */
    public static boolean leave(ServerPlayer p) {
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        CompoundTag r = persisted.getCompound(RETURN);
        ServerLevel to = null;
        double x = 0, y = 0, z = 0;
        float yaw = 0, pitch = 0;
        if (!r.isEmpty()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(r.getString("dim")));
            to = p.server.getLevel(key);
            // A stored return point inside the Bureau is discarded and the overworld spawn is used
            // instead.
            if (to != null && Bureau.isLevel(to)) to = null; // never "return" into the Bureau itself
            // The stored coordinates are read even when the dimension was discarded; the spawn
            // block below then overwrites them.
            x = r.getDouble("x"); y = r.getDouble("y"); z = r.getDouble("z");
            yaw = r.getFloat("yaw"); pitch = r.getFloat("pitch");
        }
        if (to == null) {
            to = p.server.overworld();
            BlockPos s = to.getSharedSpawnPos();
            // Adding 0.5 centres the player on the spawn block, for example spawn x 10 gives 10.5.
            x = s.getX() + 0.5; y = s.getY(); z = s.getZ() + 0.5;
            yaw = to.getSharedSpawnAngle(); pitch = 0f;
        }
        final ServerLevel target = to;
        final double tx = x, ty = y, tz = z;
        final float tyaw = yaw, tpitch = pitch;
        // Load the target chunk before placing the player there.
        target.getChunk(new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.containing(tx, ty, tz)).x,
                new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.containing(tx, ty, tz)).z);
        Bureau.carrying(p, () -> RealmGuard.authorized(() -> p.teleportTo(target, tx, ty, tz, tyaw, tpitch)));
        // If the first teleport left the player inside the Bureau, they get a second try at the
        // overworld spawn. This is skipped when the overworld was already the target.
        if (Bureau.isLevel(p.level()) && target != p.server.overworld()) {
            ServerLevel ow = p.server.overworld();
            BlockPos s = ow.getSharedSpawnPos();
            Bureau.carrying(p, () -> RealmGuard.authorized(() -> p.teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, ow.getSharedSpawnAngle(), 0f)));
        }
        p.resetFallDistance();
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // The return point and guest flag are cleared even when the player is still inside, so a
        // later leave falls back to the overworld spawn.
        persisted.remove(RETURN);
        persisted.remove(GUEST);
        p.getPersistentData().put(PERSISTED, persisted);
        return !Bureau.isLevel(p.level());
    }

    // ── The arrival tick ───────────────────────────────────────────────────────

    /** The players seen in the Bureau on the previous check, so a new arrival can be noticed and given its title. */
    private static final Set<UUID> SEEN = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only on ticks divisible by 40, that is every 2 seconds at 20 ticks per second.
        if (server.getTickCount() % 40 != 0) return; // every 2 seconds
        ServerLevel level = level(server);
        if (level == null) return;

        Set<UUID> now = new HashSet<>();
        // Iterates over a copy, because leave and teleport change the level's player list during
        // the loop.
        for (ServerPlayer p : new ArrayList<>(level.players())) {
            now.add(p.getUUID());

            // Administrators, creative, spectator players and guests remain; others are returned to their previous world.
            if (!Bureau.mayStay(p) && !guest(p)) {
                p.displayClientMessage(Component.translatable("message.melmelix.bureau.sent_home").withStyle(ChatFormatting.GRAY), false);
                // leave runs here without an outcome check; a player it fails to move is still
                // added to now and is checked again after 40 ticks.
                leave(p);
                continue;
            }

            // Players inside the old frame are put back into the principal room.
            if (BureauLayout.inOldFrame(p.getBlockX(), p.getBlockZ()) && !p.isSpectator()) {
                final double x = -47.5, y = 100.0, z = -81747.5;
                ensure(level, x, z, 2);
                Bureau.carrying(p, () -> RealmGuard.authorized(() -> p.teleportTo(level, x, y, z, 196f, 0f)));
                p.resetFallDistance();
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                continue;
            }
            // Players who fell below the floor are recovered; inside the Loom region they go back onto its own column instead.
            boolean loom = BureauLayout.LOOM_REGION.hasColumn(p.getBlockX(), p.getBlockZ());
            // The Loom region has a deeper floor of -58; everywhere else a player below 20 is
            // recovered. Spectators are skipped because they pass through the floor freely.
            if (p.getY() < (loom ? -58.0 : 20.0) && !p.isSpectator()) {
                double x = -47.5, y = 100.0, z = -81747.5;
                if (loom) {
                    x = 0.5;
                    y = 41.0;
                    // z is clamped between 8 past the Loom midpoint and 2 short of the gangway
                    // start, so the player keeps roughly the same place along the column.
                    z = Math.max(LoomAtomize.MID_Z + 8.0, Math.min(BureauLayout.GANGWAY_START_Z - 2, p.getZ()));
                }
                final double tx = x, ty = y, tz = z;
                Bureau.carrying(p, () -> RealmGuard.authorized(() -> p.teleportTo(level, tx, ty, tz, 196f, 0f)));
                p.resetFallDistance();
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            }

            // The arrival title for players not seen on the previous check.
            if (!SEEN.contains(p.getUUID()) && !BureauCommands.justMoved(p)) {
                arrived(p);
            }
        }

        // Players who were here last time, are no longer here but are still online lose their guest status.
        for (UUID id : SEEN) {
            // Players still present are skipped; a player who has gone offline is not found by the
            // lookup, so their guest flag is kept.
            ServerPlayer p = now.contains(id) ? null : server.getPlayerList().getPlayer(id);
            if (p != null && guest(p)) setGuest(p, false);
        }
        // SEEN is changed only on the server tick thread, so a plain HashSet is used without
        // locking.
        SEEN.clear(); SEEN.addAll(now);
    }
}
