package com.melmelix.kolkata.hunt;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.HuntRooms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Electrified water hazards for the hunt rooms. Each room has two water
 * zones, each with its own breaker lever: pulling a breaker makes its
 * zone's water live for {@link #LIVE_TICKS}, shocking every living entity
 * in it once, and the breaker resets after {@link #RESET_TICKS}.
 *
 * Zone ids are room*2 + local zone, so every room keeps its own state
 * (see {@link #reset(ServerLevel, int)}).
 */
public final class Hazards {
    /** Ticks a zone's water stays live after a pull. */
    public static final int LIVE_TICKS = 60;
    /** Ticks before a pulled breaker resets. */
    public static final int RESET_TICKS = 200;
    /** Damage to a player caught in live water, capped to leave one health point. */
    private static final float PLAYER_HURT = 6f;

    private Hazards() {}

    /** Zones per room (id = room*2 + zone). */
    public static final int PER_ROOM = 2;

    /**
     * Sixteen slots hold eight rooms at two zones each; tick walks rooms()*PER_ROOM ids, so more
     * than eight rooms would index past these arrays.
     */
    private static final int[] LIVE = new int[16];
    private static final int[] SPENT = new int[16];
    /**
     * One set of entity UUIDs per zone id, filled up front so get(zone) never misses; it keeps a
     * shock to once per entity per pull.
     */
    private static final List<Set<UUID>> SHOCKED = new ArrayList<>();
    static {
        for (int i = 0; i < LIVE.length; i++) SHOCKED.add(new HashSet<>());
    }

    /** Told (local zone, entity) on each fresh hazard shock. */
    private static BiConsumer<Integer, Entity> shock = (z, e) -> {};
    public static void onShock(BiConsumer<Integer, Entity> listener) {
        shock = listener == null ? (z, e) -> {} : listener;
    }

    /**
     * Decides whether a player may pull a zone's breaker.
     * Default: always open.
     */
    private static BiPredicate<ServerPlayer, Integer> gate = (p, z) -> true;
    public static void setGate(BiPredicate<ServerPlayer, Integer> g) {
        gate = g == null ? (p, z) -> true : g;
    }

    /** Room 0's two water zones, as world AABBs. */
    public static List<AABB> waterZones() { return waterZones(0); }
    /** Room-explicit water zones: the authored local footprint moved to
     *  the room's world position. */
    public static List<AABB> waterZones(int room) {
        List<AABB> out = new ArrayList<>();
        int dz = HuntRooms.dz(room);
        for (int[] z : HuntPlan.ZONES)
            out.add(new AABB(6144 + z[0], 8, z[1] + dz,
                    6144 + z[2] + 1, 10, z[3] + 1 + dz));
        return out;
    }

    /* ===== zone ids: room*2 + local zone — ids < 2 ARE room 0 ===== */

    public static int id(int room, int zone) { return room * PER_ROOM + zone; }
    /**
     * Integer division and remainder undo id(): zone 5 is room 2, local zone 1.
     */
    public static int roomOfZone(int id) { return id / PER_ROOM; }
    public static int localZone(int id) { return id % PER_ROOM; }

    /** Which zone's breaker (any room) this is, or -1. */
    public static int zoneOf(BlockPos breaker) {
        // Only the breaker's own room is searched, so the returned id is always in that room's
        // range, or -1 if no authored breaker matches.
        int room = HuntGround.roomOf(breaker);
        for (int i = 0; i < HuntPlan.BREAKERS.size(); i++) {
            int[] b = HuntPlan.BREAKERS.get(i);
            if (HuntGround.pos(room, b[0], b[1], b[2]).equals(breaker)) return id(room, i);
        }
        return -1;
    }
    public static BlockPos breaker(int zone) {
        int[] b = HuntPlan.BREAKERS.get(localZone(zone));
        return HuntGround.pos(roomOfZone(zone), b[0], b[1], b[2]);
    }
    public static Vec3 generator(int zone) {
        double[] g = HuntPlan.GENERATORS.get(localZone(zone));
        return new Vec3(6144.0 + g[0], 12.2,
                g[1] + HuntRooms.dz(roomOfZone(zone)));
    }
    private static AABB water(int zone) {
        return waterZones(roomOfZone(zone)).get(localZone(zone));
    }
    public static boolean ready(int zone) {
        return LIVE[zone] <= 0 && SPENT[zone] <= 0;
    }

    /** Everyone standing in a zone's water. */
    public static List<Entity> inWater(ServerLevel level, int zone) {
        AABB box = water(zone);
        return level.getEntitiesOfClass(Entity.class, box,
                e -> e.isAlive() && !e.isSpectator() && e instanceof LivingEntity
                        && e.getY() < 9.4);
    }

    /**
     * A breaker pull. Out of range, still live or resetting, or refused by
     * the gate for {@code who}: only a dull click. Otherwise the zone goes
     * live and everyone caught in its water is returned.
     */
    public static List<Entity> leverPulled(ServerLevel level, int zone, ServerPlayer who) {
        // The range check must come first: ready() indexes the arrays directly and would throw on
        // a bad id.
        if (zone < 0 || zone >= LIVE.length || !ready(zone)
                || who != null && !gate.test(who, localZone(zone))) {
            // The clamp keeps breaker() from reading an out-of-range room, so a bad id still
            // clicks at a real lever; -1 clicks at room 0's first breaker.
            level.playSound(null, breaker(Math.max(0, Math.min(LIVE.length - 1, zone))),
                    SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.8f, 0.5f);
            return List.of();
        }
        // Live and reset timers start together, so the breaker stays spent for 140 ticks after the
        // water goes dead.
        LIVE[zone] = LIVE_TICKS;
        SPENT[zone] = RESET_TICKS;
        // Clearing here lets a new pull shock the same entities again, while zap still limits it
        // to once within this pull.
        SHOCKED.get(zone).clear();
        setBreaker(level, zone, true);
        BlockPos b = breaker(zone);
        Vec3 g = generator(zone);
        level.playSound(null, b, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1.5f, 0.6f);
        level.playSound(null, g.x, g.y, g.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.BLOCKS, 3f, 1.3f);
        level.playSound(null, g.x, g.y, g.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 2.5f, 0.5f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, g.x, g.y, g.z,
                60, 1.4, 0.6, 0.3, 0.5);
        level.sendParticles(ParticleTypes.FLASH, g.x, g.y, g.z, 1, 0, 0, 0, 0);
        // a flash and a shake for the players near the water
        AABB box = water(zone);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box.inflate(14)))
            { ScreenFx.flash(p, 0x9AD8FF, 5); ScreenFx.shake(p, 8, 0.25f); }
        HuntGround.noise(box.getCenter(), 1f);
        // Effects run before the catch so the flash and shake reach bystanders too; caught
        // entities are shocked now instead of waiting for the next tick.
        List<Entity> caught = inWater(level, zone);
        for (Entity e : caught) zap(level, zone, e);
        return caught;
    }

    /** A pull with no player: the gate is skipped. */
    public static List<Entity> leverPulled(ServerLevel level, int zone) {
        return leverPulled(level, zone, null);
    }

    private static void zap(ServerLevel level, int zone, Entity e) {
        // Set.add returns false for a UUID already shocked this pull, so entities staying in the
        // water are not hit every tick.
        if (!SHOCKED.get(zone).add(e.getUUID())) return;
        Vec3 at = e.position();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + e.getBbHeight() * 0.5,
                at.z, 40, e.getBbWidth() * 0.6, e.getBbHeight() * 0.4,
                e.getBbWidth() * 0.6, 0.6);
        if (e instanceof ServerPlayer p && !HuntGround.isBeast(e)) {
            // hurts, but always leaves the player one health point
            float hurt = Math.min(PLAYER_HURT, p.getHealth() - 1f);
            if (hurt > 0f) p.hurt(level.damageSources().magic(), hurt);
            Vec3 mid = water(zone).getCenter();
            Vec3 away = new Vec3(at.x - mid.x, 0, at.z - mid.z);
            // A player at the exact centre has no away direction, so normalize would divide by
            // zero; east is used instead.
            away = away.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : away.normalize();
            p.setDeltaMovement(away.x * 1.4, 0.75, away.z * 1.4);
            // Marks the player so the server sends the new velocity to the client.
            p.hurtMarked = true;
            ScreenFx.flash(p, 0xC8EEFF, 8);
            ScreenFx.shake(p, 14, 0.6f);
        }
        shock.accept(localZone(zone), e);
    }

    private static void setBreaker(ServerLevel level, int zone, boolean down) {
        BlockPos b = breaker(zone);
        BlockState s = level.getBlockState(b);
        // The block is checked and only changed when the flag differs, so a broken or replaced
        // lever is left alone and no needless update is sent.
        if (s.getBlock() instanceof HuntControlBlock
                && s.getValue(HuntControlBlock.USED) != down)
            level.setBlock(b, s.setValue(HuntControlBlock.USED, down), 18);
    }

    /* ===== the tick ===== */

    static void tick(ServerLevel level) {
        // Only zones of existing rooms are ticked; higher slots stay idle.
        for (int zone = 0; zone < HuntGround.rooms() * PER_ROOM; zone++) {
            if (LIVE[zone] > 0) {
                LIVE[zone]--;
                arcs(level, zone, LIVE[zone]);
                for (Entity e : inWater(level, zone)) zap(level, zone, e);
                // Checked after the decrement, so the burnout plays once, on the tick LIVE reaches
                // zero.
                if (LIVE[zone] == 0) {
                    Vec3 g = generator(zone);
                    level.playSound(null, g.x, g.y, g.z, SoundEvents.REDSTONE_TORCH_BURNOUT,
                            SoundSource.BLOCKS, 1.5f, 0.6f);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, g.x, g.y, g.z,
                            10, 0.8, 0.2, 0.2, 0.02);
                }
            }
            // The decrement only runs while positive, so the breaker raises once, when SPENT drops
            // from 1 to 0.
            if (SPENT[zone] > 0 && --SPENT[zone] == 0) {
                setBreaker(level, zone, false);
                level.playSound(null, breaker(zone), SoundEvents.LEVER_CLICK,
                        SoundSource.BLOCKS, 0.6f, 0.9f);
            }
        }
    }

    private static final DustParticleOptions ARC =
            new DustParticleOptions(new Vector3f(0.45f, 0.75f, 1.0f), 0.9f);
    private static final DustParticleOptions ARC_CORE =
            new DustParticleOptions(new Vector3f(0.9f, 0.97f, 1.0f), 0.6f);

    /** Random-walk arcs across the live water — cheap noise sells it. */
    private static void arcs(ServerLevel level, int zone, int left) {
        AABB box = water(zone);
        double y = 8.95;
        RandomSource r = level.getRandom();
        // Extra arcs fill the first 12 live ticks (left 59 down to 49) for a bright start.
        int count = 3 + (left > 48 ? 3 : 0);
        for (int n = 0; n < count; n++) {
            double x = box.minX + r.nextDouble() * box.getXsize();
            double z = box.minZ + r.nextDouble() * box.getZsize();
            double a = r.nextDouble() * Math.PI * 2;
            int steps = 6 + r.nextInt(6);
            for (int i = 0; i < steps; i++) {
                a += (r.nextDouble() - 0.5) * 1.6;
                // Each step is clamped to the box so the walk never leaves the water surface.
                x = Math.max(box.minX, Math.min(box.maxX, x + Math.cos(a) * 0.45));
                z = Math.max(box.minZ, Math.min(box.maxZ, z + Math.sin(a) * 0.45));
                level.sendParticles(i % 2 == 0 ? ARC : ARC_CORE, x,
                        y + r.nextDouble() * 0.15, z, 1, 0, 0, 0, 0);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.1, z,
                    3, 0.1, 0.05, 0.1, 0.3);
        }
        if (left % 4 == 0) {
            Vec3 g = generator(zone);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, g.x, g.y, g.z,
                    8, 1.2, 0.4, 0.2, 0.4);
        }
        if (left % 12 == 0) { // an electric hum
            Vec3 c = box.getCenter();
            level.playSound(null, c.x, y, c.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.BLOCKS, 1.6f, 1.6f + r.nextFloat() * 0.3f);
        }
        if (left % 7 == 0) { // a dry buzz off the water
            Vec3 c = box.getCenter();
            level.playSound(null, c.x, y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.BLOCKS, 0.9f, 1.6f + r.nextFloat() * 0.4f);
        }
    }

    /** Resets room 0. */
    public static void reset(ServerLevel level) {
        reset(level, 0);
    }

    /** Resets one room's two zones and raises its breakers, leaving
     *  other rooms untouched. */
    public static void reset(ServerLevel level, int room) {
        // Covers ids room*2 and room*2+1; room 1 resets zones 2 and 3.
        for (int zone = id(room, 0); zone < id(room, PER_ROOM); zone++) {
            LIVE[zone] = 0;
            SPENT[zone] = 0;
            SHOCKED.get(zone).clear();
            setBreaker(level, zone, false);
        }
    }

    /**
     * Also drops the shock listener and gate back to their no-op and always-open defaults.
     */
    static void clear() {
        Arrays.fill(LIVE, 0);
        Arrays.fill(SPENT, 0);
        for (Set<UUID> s : SHOCKED) s.clear();
        shock = (z, e) -> {};
        gate = (p, z) -> true;
    }
}
