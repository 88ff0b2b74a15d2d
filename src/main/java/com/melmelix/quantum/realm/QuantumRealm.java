/*
 * Moves players into and out of the Quantum Realm dimension and runs the realm's per-tick effects.
 * Entering first saves the player's outside position under their persistent data, then teleports
 * them high above the landing point; leaving reads that record back, or falls back to overworld
 * spawn, and deletes it. Every teleport runs inside carrying, which marks the entity in MOVING for
 * the length of the move. The server tick rescues players who fall below the world, sends one
 * delayed rift hint, draws rift particles, and counts consecutive ticks in a rift eye in HELD
 * until the count reaches RIFT_HOLD and calls leave. HELD and HINTS are keyed by player UUID,
 * reset by enter and leave, and emptied when the server stops.
 */
package com.melmelix.quantum.realm;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.QuantumStory;
import com.melmelix.quantum.story.Stranding;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.seamless.Seamless;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The Quantum Realm dimension: entering it, returning from it, and the rift
 *  climb (held for RIFT_HOLD ticks) that lifts a player back out. */
@EventBusSubscriber(modid = "melmelix")
public final class QuantumRealm {
    public static final String ID = "quantum_realm";

    private QuantumRealm() {}

    public static final ResourceKey<Level> KEY = ResourceKey.create(
            Registries.DIMENSION, MelmeLixMod.id("quantum_realm"));
    public static final ResourceLocation BIOME = MelmeLixMod.id("quantum_realm");
    public static final String MARK_REALM = "qr.realm";
    /**
     * Consecutive ticks a player must stay inside a rift eye before leave is called; it also
     * scales the climb sound's pitch.
     */
    public static final int RIFT_HOLD = 50;

    /**
     * Outer compound inside the entity's persistent data; RETURN is the key of the saved return
     * point within it.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String RETURN = "melmelix_quantum_return";
    /**
     * Concurrent set of UUIDs of entities currently inside a carrying move; carrying(Entity) reads
     * it.
     */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();
    /**
     * Per-player count of consecutive ticks spent in a rift eye; an entry is removed as soon as
     * the player is outside every eye.
     */
    private static final Map<UUID, Integer> HELD = new HashMap<>();
    /**
     * Server tick count at which each player's single rift hint becomes due.
     */
    private static final Map<UUID, Integer> HINTS = new HashMap<>();

    public static boolean isLevel(Level level) {
        return level != null && level.dimension().equals(KEY);
    }

    public static boolean isLevel(ResourceKey<Level> key) { return KEY.equals(key); }

    /**
     * A CopyOnWriteArrayList, so adding a hook does not disturb an iteration already in progress.
     */
    public static final List<BiConsumer<WorldGenLevel, ChunkPos>> populateHooks
            = new CopyOnWriteArrayList<>();

    public static boolean inRealm(Player p) {
        return p != null && isLevel(p.level());
    }

    public static ServerLevel level(MinecraftServer server) {
        return server == null ? null : server.getLevel(KEY);
    }

    public static boolean carrying(Entity e) {
        return e != null && MOVING.contains(e.getUUID());
    }

    /**
     * The UUID is removed in finally, so a move that throws does not leave the entity marked as
     * moving.
     */
    static void carrying(Entity e, Runnable move) {
        MOVING.add(e.getUUID());
        try { move.run(); } finally { MOVING.remove(e.getUUID()); }
    }

    /** Ground height of the realm's terrain at a column. */
    public static int surfaceY(int x, int z) {
        return QuantumShape.groundY(x, z);
    }

    public static void warmLanding(MinecraftServer server) {
        ServerLevel level = level(server);
        if (level != null) {
            Seamless.warm(level, landing(), 3);
        }
    }

    /** Enter point: just above the ground at the origin. */
    public static Vec3 landing() {
        // Block-centred at x and z, one block above the terrain at the origin column.
        return new Vec3(0.5, QuantumShape.groundY(0, 0) + 1, 0.5);
    }

    /**
     * Chunk coordinates come from floor then an arithmetic shift by 4, so x = -0.5 floors to -1
     * and lands in chunk -1. Every chunk in the square of side 2 * radius + 1 is loaded to FULL
     * status; radius 2 gives 25 chunks.
     */
    static void ensure(ServerLevel level, double x, double z, int radius) {
        int cx = ((int) Math.floor(x)) >> 4;
        int cz = ((int) Math.floor(z)) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
            }
        }
    }

    /**
     * Does nothing while the player is already in the realm, so entering from inside never
     * overwrites the outside return point.
     */
    private static void remember(ServerPlayer p) {
        if (isLevel(p.level())) return;
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        CompoundTag r = new CompoundTag();
        r.putString("dim", p.level().dimension().location().toString());
        r.putDouble("x", p.getX());
        r.putDouble("y", p.getY());
        r.putDouble("z", p.getZ());
        r.putFloat("yaw", p.getYRot());
        r.putFloat("pitch", p.getXRot());
        persisted.put(RETURN, r);
        // getCompound hands back a fresh empty tag when the key is absent, so the outer compound
        // must be stored again for a first write to persist.
        p.getPersistentData().put(PERSISTED, persisted);
    }

    /**
     * remember runs before the teleport because it reads the player's current dimension and
     * position.
     */
    public static boolean enter(ServerPlayer p) {
        ServerLevel level = level(p.server);
        if (level == null) return false;
        remember(p);
        Vec3 l = landing();
        ensure(level, l.x, l.z, 2);
        double y = l.y + 11.0; // slow-fall cushions the last 11 blocks
        Seamless.around(p, () -> carrying(p, () -> RealmGuard.authorized(
                () -> p.teleportTo(level, l.x, y, l.z, 180.0F, 12.0F))));
        // If the teleport did not leave the player in the realm, false is returned and the
        // effects, title, hint and HELD reset below are skipped.
        if (!isLevel(p.level())) return false;
        p.resetFallDistance();
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 150, 0, false, false, false));
        // Title fade in, stay and fade out in ticks (20, 70, 30). The timing packet is sent before
        // the text packets.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 70, 30));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("title.melmelix.quantum.arrive.sub")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("title.melmelix.quantum.arrive")
                        .withStyle(ChatFormatting.WHITE)));
        level.playSound(null, l.x, l.y, l.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.AMBIENT, 1.2F, 0.5F);
        level.playSound(null, l.x, l.y, l.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.AMBIENT, 1.5F, 0.6F);
        level.sendParticles(ParticleTypes.END_ROD, l.x, y, l.z, 60, 1.5, 1.5, 1.5, 0.05);
        QuantumStory.mark(p, MARK_REALM);
        // The rift hint becomes due 200 ticks (10 seconds) after arrival.
        HINTS.put(p.getUUID(), p.server.getTickCount() + 200);
        // Clears any climb count so it cannot carry over into this visit.
        HELD.remove(p.getUUID());
        return true;
    }

    /**
     * Returns false when the player is not in the realm or Stranding refuses; otherwise true only
     * if the player ends up outside the realm.
     */
    public static boolean leave(ServerPlayer p) {
        if (!isLevel(p.level())) return false;
        if (Stranding.refuse(p)) return false;
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        CompoundTag r = persisted.getCompound(RETURN);
        ServerLevel to = null;
        double x = 0, y = 0, z = 0;
        float yaw = 0, pitch = 0;
        if (!r.isEmpty()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(r.getString("dim")));
            to = p.server.getLevel(key);
            // A saved dimension that is the realm itself, or one the server no longer has, counts
            // as missing and leads to overworld spawn.
            if (to != null && isLevel(to)) to = null;
            x = r.getDouble("x");
            y = r.getDouble("y");
            z = r.getDouble("z");
            yaw = r.getFloat("yaw");
            pitch = r.getFloat("pitch");
        }
        if (to == null) {
            to = p.server.overworld();
            BlockPos s = to.getSharedSpawnPos();
            x = s.getX() + 0.5;
            y = s.getY();
            z = s.getZ() + 0.5;
            yaw = to.getSharedSpawnAngle();
            pitch = 0.0F;
        }
        // Final copies so the teleport lambdas can capture the chosen destination.
        final ServerLevel target = to;
        final double tx = x;
        final double ty = y;
        final double tz = z;
        final float tyaw = yaw;
        final float tpitch = pitch;
        // Loads the destination chunk before the teleport.
        target.getChunk(BlockPos.containing(tx, ty, tz));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.AMBIENT, 1.0F, 1.6F);
        Seamless.warm(target, tx, ty, tz, 2);
        Seamless.around(p, () -> carrying(p, () -> RealmGuard.authorized(
                () -> p.teleportTo(target, tx, ty, tz, tyaw, tpitch))));
        // If the player is still in the realm and the target was not the overworld, one retry goes
        // straight to overworld spawn without Seamless.around. A failed move to the overworld gets
        // no retry.
        if (isLevel(p.level()) && target != p.server.overworld()) {
            ServerLevel ow = p.server.overworld();
            BlockPos s = ow.getSharedSpawnPos();
            carrying(p, () -> RealmGuard.authorized(() -> p.teleportTo(ow,
                    s.getX() + 0.5, s.getY(), s.getZ() + 0.5, ow.getSharedSpawnAngle(), 0.0F)));
        }
        p.resetFallDistance();
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, false));
        // The return point is dropped after any attempt, including one that leaves the player in
        // the realm.
        persisted.remove(RETURN);
        p.getPersistentData().put(PERSISTED, persisted);
        HELD.remove(p.getUUID());
        HINTS.remove(p.getUUID());
        return !isLevel(p.level());
    }

    // ---- rifts ------------------------------------------------------------

    public static List<int[]> riftsNear(double x, double z, int reach) {
        return QuantumShape.riftsNear((int) Math.floor(x), (int) Math.floor(z), reach);
    }

    /**
     * Compass name from the angle of (dx, dz), with +z treated as south. dx = 0, dz = 5 gives 90°,
     * index 2, "south". dx = -1, dz = -1 gives -135°, shifted to 225°, index 5, "north_west".
     * Angles of 337.5° and above round to 8, which wraps to "east".
     */
    private static String heading(double dx, double dz) {
        double a = Math.toDegrees(Math.atan2(dz, dx));
        a = (a + 360) % 360;
        String[] names = {"east", "south_east", "south", "south_west", "west", "north_west", "north", "north_east"};
        return names[(int) Math.round(a / 45) % 8];
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = level(server);
        if (level == null) return;
        int now = server.getTickCount();
        // Copies the list because teleports inside the loop can change the level's player list.
        List<ServerPlayer> players = new ArrayList<>(level.players());
        for (ServerPlayer p : players) {
            if (p.isSpectator()) continue;
            // Players within one block of the world floor are put back two blocks above the
            // landing point, keeping their rotation.
            if (p.getY() < level.getMinBuildHeight() + 1.0) {
                Vec3 l = landing();
                final ServerPlayer fp = p;
                carrying(p, () -> RealmGuard.authorized(
                        () -> fp.teleportTo(level, l.x, l.y + 2, l.z, fp.getYRot(), fp.getXRot())));
                p.resetFallDistance();
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            }
            // One hint toward the nearest rift, shortly after arrival.
            Integer hint = HINTS.get(p.getUUID());
            // The entry is removed before the message is built, so the hint fires at most once
            // even when no rift is found.
            if (hint != null && now >= hint) {
                HINTS.remove(p.getUUID());
                int[] rift = QuantumShape.nearestRift(p.getBlockX(), p.getBlockZ());
                if (rift != null) {
                    p.displayClientMessage(Component.translatable(
                            "message.melmelix.quantum.rift_hint",
                            Component.translatable("message.melmelix.quantum.dir."
                                    + heading(rift[0] - p.getX(), rift[2] - p.getZ())),
                            (int) Math.hypot(rift[0] - p.getX(), rift[2] - p.getZ()))
                            .withStyle(ChatFormatting.GRAY), false);
                }
            }

            boolean inEye = false;
            for (int[] r : riftsNear(p.getX(), p.getZ(), 64)) {
                double cx = r[0] + 0.5;
                double cz = r[2] + 0.5;
                double d = Math.hypot(p.getX() - cx, p.getZ() - cz);
                // Particles are drawn on even ticks only, for rifts within 64 horizontal blocks.
                if (now % 2 == 0 && d < 64) {
                    // Spiral arms of END_ROD motes winding up the rift column,
                    // deterministic in the tick count.
                    double t = now * 0.11;
                    // Three arms 120° apart, each with a radius swinging between 1.0 and 3.4.
                    // Height h cycles from 0 to 7 above the rift and is also added to the angle,
                    // so each mote traces a helix.
                    for (int i = 0; i < 3; i++) {
                        double a = t + i * Math.PI * 2.0 / 3.0;
                        double rr = 2.2 + 1.2 * Math.sin(t * 0.5 + i);
                        double h = ((now * 0.07) + i * 2.3) % 7.0;
                        level.sendParticles(ParticleTypes.END_ROD,
                                cx + Math.cos(a + h) * rr, r[1] + 1 + h,
                                cz + Math.sin(a + h) * rr, 1, 0, 0, 0, 0);
                    }
                    // Nested inside the even-tick check, so the REVERSE_PORTAL burst fires every
                    // sixth tick.
                    if (now % 6 == 0) {
                        level.sendParticles(ParticleTypes.REVERSE_PORTAL, cx,
                                r[1] + 1.2, cz, 6, 0.8, 0.3, 0.8, 0.02);
                    }
                }
                // The eye is within 1.7 blocks horizontally of the rift centre, with feet between
                // one block below and six blocks above the rift's y.
                if (d < 1.7 && p.getY() > r[1] - 1 && p.getY() < r[1] + 6) {
                    inEye = true;
                    // Each tick in the eye raises the count by one, and lift grows with it: held 1
                    // gives 0.064, held 49 gives 0.256. Horizontal speed is halved every tick.
                    // hurtMarked makes the server send this velocity to the client.
                    int held = HELD.merge(p.getUUID(), 1, Integer::sum);
                    p.setDeltaMovement(p.getDeltaMovement().x * 0.5,
                            0.06 + held * 0.004, p.getDeltaMovement().z * 0.5);
                    p.hurtMarked = true;
                    p.resetFallDistance();
                    // Plays on held 1, 11, 21, 31 and 41, with pitch rising from about 0.62 to
                    // 1.42.
                    if (held % 10 == 1) {
                        level.playSound(null, cx, r[1] + 1, cz,
                                SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT,
                                0.8F, 0.6F + held / (float) RIFT_HOLD);
                    }
                    // Action-bar text every five ticks until the hold completes.
                    if (held % 5 == 0 && held < RIFT_HOLD) {
                        p.displayClientMessage(Component.translatable(
                                "message.melmelix.quantum.rising")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
                    }
                    if (held >= RIFT_HOLD) {
                        // The position is captured before leave so the flash is drawn where the
                        // player stood in the realm.
                        double fx = p.getX(), fy = p.getY(), fz = p.getZ();
                        if (!leave(p)) {
                            // Refused: restart the climb instead of retrying every tick.
                            HELD.remove(p.getUUID());
                            continue;
                        }
                        level.sendParticles(ParticleTypes.FLASH, fx, fy + 1,
                                fz, 1, 0, 0, 0, 0);
                        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 40, 20));
                        p.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
                        p.connection.send(new ClientboundSetTitleTextPacket(
                                Component.translatable("title.melmelix.quantum.out")
                                        .withStyle(ChatFormatting.WHITE)));
                    }
                }
            }
            // Any tick spent outside every eye restarts the climb from zero.
            if (!inEye) HELD.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Emptied so UUID state does not carry over into a later server started in the same
        // process.
        MOVING.clear();
        HELD.clear();
        HINTS.clear();
    }
}
