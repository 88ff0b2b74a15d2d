package com.melmelix.quantum.turret;

import com.melmelix.flight.Flight;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.mystic.cloak.CloakFlight;
import com.melmelix.quantum.realm.QuantumRealm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Chronopolis air-defence director. It builds the turrets' sky-list: the city's players flying
 * above {@code deck + ceilingAboveDeck} (or their flying mounts) and - optionally - flying mobs. The
 * turrets rank those and pick a target; the beam is each turret's own work.
 * <p>
 * The height allowance is measured from the city's deck level, not the world surface - so flying low
 * over the city is allowed, and only fliers above deck+ceiling are shot.
 * <p>
 * It also stands the turret entities at their anchors every 2 s while players are near, and holds
 * players a turret has hit on the ground for a while (no elytra, no creative or mod flight).
 */
@EventBusSubscriber(modid = "melmelix")
public final class TurretDirector {

    private TurretDirector() {
    }

    /** turrets are stood up only within this many xz blocks of a player. */
    static final int STAND_RANGE = 176;
    static final int AIRBORNE_TICKS = 20;

    /** consecutive airborne ticks per player and per ridden vehicle. */
    private static final Map<UUID, Integer> AIRBORNE = new HashMap<>();
    /** players a turret has put on the ground - until this game time they can't fly. */
    private static final Map<UUID, Long> GROUNDED = new HashMap<>();
    /** the last time of each warning, per player: action bar | title | alarm (game times). */
    private static final Map<UUID, long[]> WARNED = new HashMap<>();
    /** which turret is locked on what; counted per target. */
    private static final Map<ChronoTurretEntity, Entity> LOCKS = new WeakHashMap<>();
    /** sky-list cached for a few ticks, shared by all turrets. */
    private static List<Entity> fliers = List.of();
    private static long fliersAt = Long.MIN_VALUE;
    private static ServerLevel fliersLevel;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = QuantumRealm.level(server);
        if (level != null) {
            long now = level.getGameTime();
            airborne(level);
            // Stands run on ticks where game time mod 40 equals 17, once every 40 ticks.
            if (now % 40 == 17) stand(level); // every 2 s
        }
        // Grounded players may be in any level, so the hold-down runs every tick even when the
        // realm level is not loaded.
        holdDown(server); // every tick
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        AIRBORNE.clear();
        GROUNDED.clear();
        WARNED.clear();
        LOCKS.clear();
        fliers = List.of();
        fliersAt = Long.MIN_VALUE;
        fliersLevel = null;
    }

    /** counts airborne ticks for each player and, separately, for the vehicle they ride. */
    private static void airborne(ServerLevel level) {
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            Entity e = p.getRootVehicle();
            count(p, seen);
            if (e != p) count(e, seen);
        }
        // Entries of players who left the level, or vehicles no longer ridden, are dropped so the
        // map cannot grow without bound.
        AIRBORNE.keySet().retainAll(seen);
    }

    private static void count(Entity e, Set<UUID> seen) {
        UUID id = e.getUUID();
        if (!seen.add(id)) return; // already counted this tick (shared vehicle)
        // A tick counts as airborne only while falling slower than 0.5 per tick, so a plain jump
        // or fall off a ledge cannot build the 20 ticks AIRBORNE_TICKS needs; any ground, fluid or
        // climbable contact resets it to 0. The count is capped at 10 000.
        boolean held = !e.onGround() && !e.isInWater() && !e.isInLava()
                && e.getDeltaMovement().y > -0.5 && !(e instanceof LivingEntity le && le.onClimbable());
        AIRBORNE.put(id, held ? Math.min(10_000, AIRBORNE.getOrDefault(id, 0) + 1) : 0);
    }

    /** stands one turret per anchor near players; removes them all when turrets are disabled. */
    private static void stand(ServerLevel level) {
        boolean on = TurretConfig.get(TurretConfig.ENABLED, true);
        TurretAnchors.Zone zone = TurretAnchors.zone();
        List<ServerPlayer> near = new ArrayList<>();
        double reach = zone.radius() + STAND_RANGE;
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - zone.cx(), dz = p.getZ() - zone.cz();
            if (dx * dx + dz * dz <= reach * reach) near.add(p);
        }
        if (near.isEmpty()) return;
        int minY = level.getMinBuildHeight(), maxY = level.getMaxBuildHeight();
        for (TurretAnchors.Anchor a : TurretAnchors.anchors()) {
            // Each anchor also needs a player within STAND_RANGE blocks.
            if (!closeTo(near, a.x() + 0.5, a.z() + 0.5)) continue;
            int cx = a.x() >> 4, cz = a.z() >> 4;
            // Spawning into a chunk whose entities are not loaded yet would miss an existing
            // turret and stand a second one.
            if (!level.hasChunk(cx, cz) || !level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) continue;
            // A 3x3 column through the full build height finds a turret at this anchor whatever
            // its y.
            AABB column = new AABB(a.x() - 1, minY, a.z() - 1, a.x() + 2, maxY, a.z() + 2);
            List<ChronoTurretEntity> there = level.getEntitiesOfClass(ChronoTurretEntity.class, column);
            if (!on) { there.forEach(Entity::discard); continue; }
            if (!there.isEmpty()) continue;
            // Integer.MIN_VALUE as an anchor y means place on the top motion-blocking block.
            int y = a.y() == Integer.MIN_VALUE
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, a.x(), a.z()) : a.y();
            ChronoTurretEntity t = TurretRegistry.CHRONO_TURRET.get().create(level);
            if (t == null) continue; // retried on the next pass
            t.moveTo(a.x() + 0.5, y, a.z() + 0.5, a.yaw(), 0f);
            t.setKind(a.kind());
            t.setRestYaw(a.yaw());
            level.addFreshEntity(t);
        }
    }

    private static boolean closeTo(List<ServerPlayer> players, double x, double z) {
        for (ServerPlayer p : players) {
            double dx = p.getX() - x, dz = p.getZ() - z;
            if (dx * dx + dz * dz <= STAND_RANGE * STAND_RANGE) return true;
        }
        return false;
    }

    /** keeps grounded players out of the air: no elytra, no creative-style flight. */
    private static void holdDown(MinecraftServer server) {
        if (GROUNDED.isEmpty()) return;
        boolean creativeToo = TurretConfig.get(TurretConfig.TARGET_CREATIVE, false);
        Iterator<Map.Entry<UUID, Long>> it = GROUNDED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> en = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // Entries end once their game time has passed or the player is offline, so a hold does
            // not carry over a relog.
            if (p == null || p.level().getGameTime() > en.getValue()) { it.remove(); continue; }
            if (p.isFallFlying()) p.stopFallFlying();
            // A creative player keeps flight unless targetCreative is set; spectators always keep
            // it.
            if (p.getAbilities().flying && !p.isSpectator() && (!p.isCreative() || creativeToo)) {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }
        }
    }

    /** the height allowance: flying above this gets shot. A fixed absolute y wins if set. */
    public static double ceiling() {
        int abs = TurretConfig.get(TurretConfig.ABSOLUTE_CEILING, -1);
        return abs != -1 ? abs : TurretAnchors.zone().deckY() + TurretConfig.get(TurretConfig.CEILING_ABOVE_DECK, 42);
    }

    /** the city's current sky-list - what a turret ranks. Cached for up to 4 ticks. */
    public static List<Entity> fliers(ServerLevel level) {
        long now = level.getGameTime();
        // The cache is reused only within the same level and for under 4 ticks; the now >=
        // fliersAt check rebuilds it if game time ran backwards.
        if (fliersLevel == level && now - fliersAt < 4 && now >= fliersAt) return fliers;
        fliersLevel = level;
        fliersAt = now;
        List<Entity> out = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        double ceil = ceiling();
        double range = TurretConfig.get(TurretConfig.RANGE, 128.0);
        boolean mobs = TurretConfig.get(TurretConfig.TARGET_MOBS, true);
        // The mob search box runs from the ceiling up to 128 above build height, so it is empty
        // when the ceiling is that high or higher; the top > ceil check skips it then.
        int top = level.getMaxBuildHeight() + 128; // search box top, well above build height
        for (ServerPlayer p : level.players()) {
            if (!TurretAnchors.inZone(p.getX(), p.getZ()) && !nearZone(p, range)) continue;
            Entity root = p.getRootVehicle();
            // Only a living mount stands in for its rider; a player in a boat or minecart stays
            // the entry, and isFlier judges that vehicle through its airborne count.
            Entity pick = root != p && root instanceof LivingEntity ? root : p;
            if (isFlier(pick) && ids.add(pick.getId())) out.add(pick);
            if (mobs && top > ceil) {
                AABB box = new AABB(p.getX() - range, ceil, p.getZ() - range,
                        p.getX() + range, top, p.getZ() + range);
                for (Mob m : level.getEntitiesOfClass(Mob.class, box))
                    if (!ids.contains(m.getId()) && isFlier(m) && ids.add(m.getId())) out.add(m);
            }
        }
        fliers = out;
        return out;
    }

    private static boolean nearZone(ServerPlayer p, double range) {
        TurretAnchors.Zone z = TurretAnchors.zone();
        double dx = p.getX() - z.cx(), dz = p.getZ() - z.cz();
        double r = z.radius() + range;
        return dx * dx + dz * dz <= r * r;
    }

    /** whether an entity counts as a flier above the ceiling over the city. */
    public static boolean isFlier(Entity e) {
        if (!e.isAlive() || e.isSpectator() || e instanceof ChronoTurretEntity) return false;
        if (e.isInWater() || e.isInLava()) return false;
        if (!QuantumRealm.isLevel(e.level())) return false;
        if (e.getY() <= ceiling()) return false;
        if (!TurretAnchors.inZone(e.getX(), e.getZ())) return false;
        if (e instanceof Player p) {
            if (p.isCreative() && !TurretConfig.get(TurretConfig.TARGET_CREATIVE, false)) return false;
            Entity root = p.getRootVehicle();
            // A player in a non-living vehicle is a flier only if that vehicle has been airborne
            // 20 ticks; a living mount is judged by its own entry in the sky-list instead.
            if (root != p) return !(root instanceof LivingEntity) && !root.onGround()
                    && AIRBORNE.getOrDefault(root.getUUID(), 0) >= AIRBORNE_TICKS;
            return p.isFallFlying() || p.getAbilities().flying || modFlight(p)
                    || AIRBORNE.getOrDefault(p.getUUID(), 0) >= AIRBORNE_TICKS;
        }
        if (e instanceof LivingEntity le && !e.onGround() && !excluded(e)) {
            boolean flies = e instanceof FlyingMob || e instanceof FlyingAnimal || e.isNoGravity();
            // A mount with a player on it counts even if it is not a flying type once it has been
            // airborne 20 ticks, and it counts regardless of targetMobs.
            if (ridden(e)) return flies || AIRBORNE.getOrDefault(e.getUUID(), 0) >= AIRBORNE_TICKS;
            return e instanceof Mob && flies && !le.isInvulnerable()
                    && TurretConfig.get(TurretConfig.TARGET_MOBS, true);
        }
        return false;
    }

    private static boolean modFlight(Player p) {
        return Flight.isFlying(p)
                || SuitFlight.flying(p)
                || CloakFlight.mode(p) != 0;
    }

    private static boolean ridden(Entity e) {
        for (Entity pass : e.getPassengers()) if (pass instanceof Player) return true;
        return false;
    }

    /**
     * Mobs from the city, conqueror and turret packages, matched by class name prefix, are never
     * targeted as loose mobs.
     */
    private static boolean excluded(Entity e) {
        String n = e.getClass().getName();
        return n.startsWith("com.melmelix.quantum.realm.chronopolis.")
                || n.startsWith("com.melmelix.quantum.conqueror.")
                || n.startsWith("com.melmelix.quantum.turret.");
    }

    /** how a turret registers what it is locked on, so locks per target can be counted. */
    static void lock(ChronoTurretEntity t, Entity target) { LOCKS.put(t, target); }
    static void unlock(ChronoTurretEntity t) { LOCKS.remove(t); }
    static int locksOn(Entity target) {
        int n = 0;
        Iterator<Map.Entry<ChronoTurretEntity, Entity>> it = LOCKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ChronoTurretEntity, Entity> en = it.next();
            // Removed turrets are pruned here, as well as by the weak keys, so they stop counting
            // against maxPerTarget.
            if (en.getKey().isRemoved()) { it.remove(); continue; }
            if (en.getValue() == target) n++;
        }
        return n;
    }

    /** warns the target if it is a player, and any player riding it. */
    static void warnFor(Entity target, long now) {
        if (target instanceof ServerPlayer p) warn(p, now);
        for (Entity pass : target.getPassengers()) if (pass instanceof ServerPlayer p) warn(p, now);
    }

    /** warns a targeted player: action bar, title and alarm, each on its own cooldown. */
    public static void warn(ServerPlayer p, long now) {
        if (!TurretConfig.get(TurretConfig.WARNINGS, true)) return;
        // Each slot starts at MIN_VALUE/2 so now - w[i] is large but does not overflow, and the
        // first warning fires at once.
        long[] w = WARNED.computeIfAbsent(p.getUUID(), k -> new long[] {
                Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2});
        // If any stamp lies in the future, for example after the game time was set back, all three
        // reset so the warnings are not held off.
        if (now < w[0] || now < w[1] || now < w[2]) w[0] = w[1] = w[2] = Long.MIN_VALUE / 2; // the clock went back
        Component msg = Component.translatable("message.melmelix.chrono_turret.warning")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        // Each warning has its own cooldown: the action bar every 10 ticks, the alarm every 20,
        // and the title every 70, longer than its 3+50+15 tick animation.
        if (now - w[0] >= 10) {
            w[0] = now;
            p.displayClientMessage(msg, true);
        }
        if (now - w[1] >= 70) {
            w[1] = now;
            p.connection.send(new ClientboundSetTitlesAnimationPacket(3, 50, 15));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("title.melmelix.chrono_turret.warning")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("message.melmelix.chrono_turret.warning")
                            .withStyle(ChatFormatting.RED)));
        }
        if (now - w[2] >= 20) {
            w[2] = now;
            p.playNotifySound(TurretRegistry.ALARM.get(), SoundSource.HOSTILE, 0.9f, 1.0f);
        }
    }

    /** the turret knocks a player out of the air and holds them on the ground for a while. */
    static void knockDown(ServerPlayer p, long now) {
        int hold = TurretConfig.get(TurretConfig.GROUND_TICKS, 60);
        if (hold > 0) {
            Flight.ground(p, now + hold); // grounds mod flight too
            // Math::max keeps the later end, so a second hit can extend the hold but never shorten
            // it.
            GROUNDED.merge(p.getUUID(), now + hold, Math::max);
        }
        if (p.isFallFlying()) p.stopFallFlying();
        if (p.getAbilities().flying && !p.isSpectator()
                && (!p.isCreative() || TurretConfig.get(TurretConfig.TARGET_CREATIVE, false))) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        if (!p.isPassenger()) { // not riding: pushed downward
            Vec3 v = p.getDeltaMovement();
            // Horizontal speed is cut to 30% and at least 1.1 is added downward; hurtMarked makes
            // the server send the new velocity to the client.
            p.setDeltaMovement(v.x * 0.3, Math.min(v.y, 0) - 1.1, v.z * 0.3);
            p.hurtMarked = true;
        }
    }

    /** is this player grounded by a turret right now. */
    public static boolean grounded(Player p) {
        Long until = GROUNDED.get(p.getUUID());
        // Inclusive of the stored tick, the same rule holdDown uses before it drops the entry.
        return until != null && p.level().getGameTime() <= until;
    }
}
