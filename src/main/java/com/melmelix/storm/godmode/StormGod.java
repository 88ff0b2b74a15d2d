/*
 * Replaces the four Stormbreaker move hooks with god versions and runs the cleave walls that one
 * of them starts. install points BreakerMoves at strike, slam, cleave and orbitTick, and each of
 * those returns false without acting unless god(p) holds. cleave only queues a Wall in WALLS and
 * plays its launch effects. onServerTick then moves every wall one step per server tick through
 * tickWall, and drops a wall when its owner is gone or it passes CLEAVE_RANGE. orbitTick keeps
 * per-entity touch cooldowns in ORBIT_HIT, which onServerTick prunes, and both collections are
 * emptied when the server stops.
 */
package com.melmelix.storm.godmode;

import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.Terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Storm God's versions of the Stormbreaker moves: strike, slam, cleave and the orbiting axe.
 *
 * The cleave leaves as a wall of stormlight that runs out across the ground, hurting, knocking and stunning what it
 * meets, and tearing up the terrain where it walks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StormGod {
    private StormGod() {}

    /**
     * A player counts as the god only while stormGod holds and calling does not; every public move
     * below checks this first.
     */
    private static boolean god(ServerPlayer p) { return GodOfThunder.stormGod(p) && !GodOfThunder.calling(p); }
    public static final float SLAM_BOOST = 1.3f;
    public static final double CLEAVE_HALF = 22.0;
    public static final double CLEAVE_HEIGHT = 18.0;
    public static final double CLEAVE_RANGE = 96.0;
    public static final double CLEAVE_SPEED = 1.8;
    public static final float CLEAVE_HIT = 3.0f;
    public static final int RIP_DEPTH = 2;
    public static final int RIP_UP = 6;
    public static final int RIP_BUDGET = 400;
    public static final double RIP_SHARE = 0.7;
    public static final float ORBIT_BASE = 14.0f;
    public static final float ORBIT_TOUCH = 1.0f;
    public static final float CRIT = 3.0f;
    public static final float CRIT_CHANCE = 0.25f;
    public static final double ORBIT_RIP = 1.8;
    public static final double ORBIT_REACH = 12.0;
    public static final int ORBIT_CHAIN_EVERY = 6;
    public static final int ORBIT_CHAINS = 6;
    public static final int ORBIT_RIP_BUDGET = 40;
    /**
     * Assigns the four BreakerMoves hooks, so whatever handler they held before is replaced rather
     * than chained.
     */
    static void install() {
        BreakerMoves.onStrike = StormGod::strike;
        BreakerMoves.onCleave = StormGod::cleave;
        BreakerMoves.onOrbitTick = StormGod::orbitTick;
        BreakerMoves.onSlam = StormGod::slam;
    }
    /**
     * Hands the whole strike to GodMoves.riftStrike at the damage given, returning true only when
     * the god version ran.
     */
    public static boolean strike(ServerPlayer p, float damage) {
        if (!god(p)) return false;
        GodMoves.riftStrike(p, damage);
        return true;
    }

    /** Slam: the god's slam at the given spot, boosted. */
    public static boolean slam(ServerPlayer p, Vec3 at, float damage) {
        // A null spot gives false with no effect; otherwise damage is scaled by SLAM_BOOST, so 10
        // becomes 13.
        if (!god(p) || at == null) return false;
        GodMoves.slamAt(p, at, damage * SLAM_BOOST, 1.25d);
        return true;
    }

    /** Earthbreaker: a wall of stormlight leaves the axe and runs out along the ground in the facing direction. */
    public static boolean cleave(ServerPlayer p, Vec3 dir, float damage) {
        if (!god(p)) return false;
        ServerLevel level = p.serverLevel();
        // Only the horizontal part of the aim counts, so looking steeply up or down still sends
        // the wall along the ground.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is nearly straight up or down the flattened vector is close to zero and
        // cannot be normalized, so the direction is rebuilt from the body yaw as (-sin yaw, 0, cos
        // yaw); yaw 0 gives (0, 0, 1).
        if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(-Mth.sin(p.getYRot() * Mth.DEG_TO_RAD), 0, Mth.cos(p.getYRot() * Mth.DEG_TO_RAD));
        flat = flat.normalize();
        // The wall starts 1.5 blocks ahead of the player and is dropped onto the ground found
        // there; if no ground is found it keeps the player's height.
        Vec3 start = p.position().add(flat.scale(1.5));
        Vec3 ground = StormArts.ground(level, start, 2, 6);
        if (ground != null) start = ground;
        // The wall does nothing yet: onServerTick moves it each tick and tickWall does the hitting
        // and the terrain tearing.
        WALLS.add(new Wall(level, p.getUUID(), start, flat, damage));
        // Yaw of the travel direction in degrees, measured from +x toward +z, carried in the
        // effect payload.
        float yaw = (float) (Mth.atan2(flat.z, flat.x) * Mth.RAD_TO_DEG);
        GodOfThunder.broadcastNear(level, start, new GodFxPayload(11, p.getId(), start.x, start.y, start.z, yaw, level.random.nextLong(), 96));
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3f, 0.5f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 5f, 0.5f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 4f, 0.6f);
        GodMoves.shake(level, start, 72, 20, 1.2f);
        return true;
    }

    /** The wall, brought forward a step. */
    private static void tickWall(Wall w, ServerPlayer owner) {
        ServerLevel level = w.level;
        // Each call covers the slab the wall crossed during this step: with CLEAVE_SPEED 1.8 and
        // ticks 3, back is 3.6 and front is 5.4 blocks from start.
        double back = (w.ticks - 1) * CLEAVE_SPEED, front = w.ticks * CLEAVE_SPEED;
        Vec3 mid = w.start.add(w.dir.scale(front));
        // The box spans the slab and is widened past CLEAVE_HALF and CLEAVE_HEIGHT to give a broad
        // search that the exact tests below narrow.
        AABB box = new AABB(w.start.add(w.dir.scale(back)), mid).inflate(24, 18, 24);
        for (LivingEntity e : StormArts.living(level, box)) {
            if (e == owner || w.hit.contains(e.getId()) || StormArts.spared(owner, e)) continue;
            // The entity's offset is projected onto the travel direction (along) and its sideways
            // axis (across), using only x and z.
            Vec3 rel = e.position().subtract(w.start);
            double along = rel.x * w.dir.x + rel.z * w.dir.z;
            double across = rel.x * w.side.x + rel.z * w.side.z;
            // The accepted band runs from 2.5 blocks behind the slab to half the entity's width
            // past its front, overlapping the previous step.
            if (along > front + e.getBbWidth() * 0.5 || along < back - 2.5) continue;
            if (Math.abs(across) > CLEAVE_HALF + e.getBbWidth() * 0.5) continue;
            // Ground is looked for below the entity; when none is found the height test is skipped
            // and the entity can still be hit.
            Vec3 under = StormArts.ground(level, e.position(), 0, 12);
            if (under != null && e.getY() - under.y > CLEAVE_HEIGHT) continue;   // too high above the ground for the wall
            // Recording the id keeps each entity to one hit per wall, even when it lies in several
            // slabs.
            w.hit.add(e.getId());
            // Damage fades with distance: at along 48 the factor is 1 - 0.3 * 0.5 = 0.85, and from
            // 96 on it stays at 0.7.
            float f = (float) (1 - 0.3 * Math.min(1, along / CLEAVE_RANGE));
            // Clearing the hurt cooldown lets this hit land even right after other damage.
            e.invulnerableTime = 0;
            // Burning follows only when the hurt call reports success.
            if (Electric.hurt(e, StormArts.lightning(owner), w.damage * CLEAVE_HIT * f)) e.igniteForSeconds(3);
            StormArts.knock(e, w.dir, 2.4, 1.1);
            ThunderStun.stun(e, 20);
            Vec3 c = StormArts.centre(e);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 16, 0.4, 0.5, 0.4, 0.4);
        }
        if (Terrain.allowed(level)) {
            // At most 400 blocks are torn per step, and only successful rips use up the budget.
            int budget = 400;
            double half = RIP_SHARE * CLEAVE_HALF;   // terrain is torn across the inner share of the wall's width
            // Columns are sampled on a 0.8-block grid over the slab depth and across ±15.4 blocks,
            // about 3 rows by 39 columns per step.
            for (double t = back; t < front && budget > 0; t += 0.8) {
                for (double u = -half; u <= half && budget > 0; u += 0.8) {
                    Vec3 col = w.start.add(w.dir.scale(t)).add(w.side.scale(u));
                    // The ground search for every column starts at the wall's starting height, not
                    // at the column's own height.
                    Vec3 g = StormArts.ground(level, new Vec3(col.x, w.start.y, col.z), 8, 12);
                    if (g == null) continue;
                    int gy = Mth.floor(g.y - 0.01);
                    // The inner half of the torn band goes one block deeper than its edges.
                    int depth = Math.abs(u) < half * 0.5 ? 2 : 1;
                    // Clears from 6 blocks above the ground block down to it; in the inner band
                    // (depth 2) it goes one block further, to gy - 1.
                    for (int y = gy + 6; y > gy - depth && budget > 0; y--) {
                        BlockPos bp = BlockPos.containing(col.x, y, col.z);
                        // The state is read before ripping so the particles show the block that
                        // was torn out.
                        BlockState st = level.getBlockState(bp);
                        if (Terrain.rip(level, owner, bp)) {
                            budget--;
                            // Particles go out on every sixth successful rip, so a full budget of
                            // 400 gives about 66 bursts.
                            if (budget % 6 == 0)
                                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                                    bp.getX() + 0.5, bp.getY() + 0.8, bp.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.3);
                        }
                    }
                }
            }
        }
        // Sound and a camera shake at the wall's front on every third step.
        if (w.ticks % 3 == 0) {
            level.playSound(null, mid.x, mid.y, mid.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 3f, 0.7f + level.random.nextFloat() * 0.3f);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5f, 0.6f);
            GodMoves.shake(level, mid, 32, 6, 0.5f);
        }
    }

    /** The orbiting axe: tears terrain around it, hits what it touches and chains lightning to nearby foes. */
    public static boolean orbitTick(ServerPlayer p, Entity axe, int ticks) {
        if (!god(p) || axe == null) return false;
        ServerLevel level = p.serverLevel();
        Vec3 at = axe.position();
        // Base damage is the weapon's art might times ORBIT_BASE; a touch deals it in full and a
        // chain hop deals 0.8 of it.
        float base = StormbreakerItem.artMight(p, Weapon.STORMBREAKER) * ORBIT_BASE;
        // Sounds follow the orbit's tick count: one at 48, a louder burst with a shake at 60, then
        // another every 30 ticks.
        if (ticks == 48) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 1.4f, 0.55f);
        } else if (ticks == 60) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3f, 0.55f);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2f, 0.6f);
            GodMoves.shake(level, p.position(), 24, 10, 0.5f);
        } else if (ticks > 60 && ticks % 30 == 0) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.9f, 0.5f + level.random.nextFloat() * 0.1f);
        }
        // Game time of this level; the touch cooldowns in ORBIT_HIT are compared against it.
        long now = level.getGameTime();
        if (Terrain.allowed(level)) {
            int budget = ORBIT_RIP_BUDGET;
            // The cube is searched out to r = ceil(1.8) = 2 and then trimmed to a sphere, with at
            // most 40 successful rips per tick.
            int r = Mth.ceil(ORBIT_RIP);
            BlockPos c = BlockPos.containing(at);
            for (int dx = -r; dx <= r && budget > 0; dx++) {
                for (int dy = -r; dy <= r && budget > 0; dy++) {
                    for (int dz = -r; dz <= r && budget > 0; dz++) {
                        // 3.24 is ORBIT_RIP squared, so an offset like (1,1,1) at 3 is kept and
                        // (2,0,0) at 4 is dropped.
                        if (dx * dx + dy * dy + dz * dz > 3.24) continue;
                        BlockPos bp = c.offset(dx, dy, dz);
                        BlockState st = level.getBlockState(bp);
                        if (Terrain.rip(level, p, bp)) {
                            budget--;
                            // Particles go out on every fifth successful rip.
                            if (budget % 5 == 0)
                                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                                    bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.25);
                        }
                    }
                }
            }
        }
        // Entities within 2.5 blocks of the axe's box are struck unless their cooldown in
        // ORBIT_HIT still lies ahead of now.
        for (LivingEntity e : StormArts.living(level, axe.getBoundingBox().inflate(2.5))) {
            if (e == p || StormArts.spared(p, e) || ORBIT_HIT.getOrDefault(e.getId(), 0L) > now) continue;
            // Each touch blocks further touches on that entity for 10 game ticks.
            ORBIT_HIT.put(e.getId(), now + 10L);
            strike(p, e, base * ORBIT_TOUCH);
        }
        // Every sixth tick, lightning chains from the axe through up to 6 foes, each hop searching
        // within ORBIT_REACH of the last target.
        if (ticks % ORBIT_CHAIN_EVERY == 0) {
            Set<Integer> skip = new HashSet<>();
            // The skip set starts with the player and gains every target, so no foe is struck
            // twice in one chain.
            skip.add(p.getId());
            Vec3 from = at;
            for (int i = 0; i < ORBIT_CHAINS; i++) {
                LivingEntity next = StormArts.nearestFoe(p, level, from, ORBIT_REACH, skip);
                if (next == null) break;
                skip.add(next.getId());
                Vec3 to = StormArts.centre(next);
                StormArts.arc(level, Weapon.STORMBREAKER, from, to, 6);
                strike(p, next, base * 0.8f);
                from = to;
            }
            if (skip.size() == 1) {   // nobody to chain to: arc into the ground instead
                double a = level.random.nextDouble() * Mth.TWO_PI;
                Vec3 g = StormArts.ground(level, at.add(Math.cos(a) * 4, 0, Math.sin(a) * 4), 4, 8);
                if (g != null) StormArts.arc(level, Weapon.STORMBREAKER, at, g, 5);
            }
            level.playSound(null, at.x, at.y, at.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 1.6f, 1.0f + level.random.nextFloat() * 0.3f);
        }
        if (ticks % 4 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.5, 0.5, 0.5, 0.4);
        return true;
    }

    /** One orbit hit, with a chance to crit. */
    private static void strike(ServerPlayer p, LivingEntity e, float damage) {
        ServerLevel level = p.serverLevel();
        // A 25% roll triples the damage and doubles the stun to 20 ticks, with stronger knockback
        // and extra effects.
        boolean crit = level.random.nextFloat() < CRIT_CHANCE;
        e.invulnerableTime = 0;
        if (Electric.hurt(e, StormArts.lightning(p), damage * (crit ? CRIT : 1.0f))) e.igniteForSeconds(2);
        // Knockback points from the player toward the target, not along the axe's path.
        StormArts.knock(e, e.position().subtract(p.position()), crit ? 1.6 : 0.9, crit ? 0.7 : 0.4);
        ThunderStun.stun(e, crit ? 20 : 10);
        Vec3 c = StormArts.centre(e);
        if (crit) {
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 30, 0.5, 0.6, 0.5, 0.6);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, c.x, c.y, c.z, 20, 0.5, 0.6, 0.5, 0.5);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.4f, 0.8f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.6f, 0.7f);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.3, 0.4, 0.3, 0.3);
        }
    }

    /**
     * Cleave walls in flight: added by cleave, moved and removed by onServerTick, emptied when the
     * server stops.
     */
    private static final List<Wall> WALLS = new ArrayList<>();
    /** Entity id to the game time until which the orbiting axe will not touch it again. */
    private static final Map<Integer, Long> ORBIT_HIT = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!WALLS.isEmpty()) {
            Iterator<Wall> it = WALLS.iterator();
            while (it.hasNext()) {
                Wall w = it.next();
                ServerPlayer owner = event.getServer().getPlayerList().getPlayer(w.owner);
                // The count rises before the step, so the first tickWall call sees ticks 1 and
                // covers 0 to 1.8 blocks.
                w.ticks++;
                // A wall runs while its owner is online and in the wall's level and ticks * 1.8
                // stays within 96, which allows 53 steps (53 * 1.8 = 95.4); otherwise it is
                // removed.
                if (owner != null && owner.serverLevel() == w.level && !(w.ticks * CLEAVE_SPEED > CLEAVE_RANGE)) {
                    tickWall(w, owner);
                    continue;
                }
                it.remove();
            }
        }
        // Every 200 server ticks, cooldown entries that ran out more than 200 game ticks ago are
        // pruned, measured against overworld time.
        if (!ORBIT_HIT.isEmpty() && event.getServer().getTickCount() % 200 == 0) {
            long now = event.getServer().overworld().getGameTime();
            ORBIT_HIT.values().removeIf(t -> t < now - 200L);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WALLS.clear();
        ORBIT_HIT.clear();
    }

    /** A running cleave wall. */
    private static final class Wall {
        final ServerLevel level;
        final java.util.UUID owner;
        final Vec3 start, dir, side;
        final float damage;
        /**
         * Ids of the entities this wall has already hit.
         */
        final java.util.Set<Integer> hit = new java.util.HashSet<>();
        /**
         * Steps taken so far, raised by onServerTick before each tickWall call.
         */
        int ticks;
        Wall(ServerLevel level, java.util.UUID owner, Vec3 start, Vec3 dir, float damage) {
            this.level = level; this.owner = owner; this.start = start; this.dir = dir;
            // The sideways axis is dir turned a quarter turn in the horizontal plane, so (1, 0, 0)
            // gives (0, 0, 1).
            this.side = new Vec3(-dir.z, 0, dir.x);
            this.damage = damage;
        }
    }
}
