/*
 * Runs the overcharged thunder moves (charge, slam, rift strike) and the harness hover, bound into
 * the ThunderMoves hook fields by install(). The charge, slam and strike hooks each require the
 * OVERCHARGE tier and pay their cost through payOver. They then strike nearby entities at once and
 * queue delayed effects: expanding Ring fronts in RINGS and timed Rift barrages in RIFTS.
 * onServerTick advances both lists every tick, rings before rifts, and drops an entry when its
 * owner is offline, has changed level, or its time is up. Harness state sits in HARNESSED from the
 * first harness call until harnessEnd, logout or server stop. The area, roll, crater, debris, bolt
 * and shake helpers are shared by the moves.
 */
package com.melmelix.storm.godmode;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.armor.ThunderSuitUp;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.charge.ThunderMoves;
import com.melmelix.storm.charge.ThunderTier;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The overcharged moves (charge, slam, strike) and the harness, installed as the
 * {@link ThunderMoves} hooks.
 *
 * <p>Rolling fronts and sky rifts are kept here and stepped every server tick until they
 * run out or their owner leaves the level.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GodMoves {

    /**
     * No instances; every piece of state below is static and shared by all players on the server.
     */
    private GodMoves() {
    }

    /** Install the hooks. */
    static void install() {
        // Method references bind each hook to the static methods below; the stun hook points
        // straight at ThunderStun.stun, which the moves here also call directly.
        ThunderMoves.onCharge = GodMoves::charge;
        ThunderMoves.onSlam = GodMoves::slam;
        ThunderMoves.onStrike = GodMoves::strike;
        ThunderMoves.onHarness = GodMoves::harness;
        ThunderMoves.onHarnessEnd = GodMoves::harnessEnd;
        ThunderMoves.stun = ThunderStun::stun;
    }

    /** Drain the cost only when the charge is past 100; false leaves the charge untouched. */
    private static boolean payOver(ServerPlayer p, int cost) {
        // Only charge above 100 can pay: at 100 nothing is spent and the move is refused, while at
        // 130 the charge's cost of 30 leaves exactly 100.
        int raw = StormCharge.raw(p);
        if (raw <= 100) {
            return false;
        }
        // The clamp only matters for a cost above 100; with the costs below, 101 raw paying the
        // strike's 60 leaves 41.
        StormCharge.set(p, Math.max(0, raw - cost));
        return true;
    }

    // ── Empowered Charge ──────────────────────────────────────────────────────────────

    /** Damage multiplier on the struck target. */
    public static final float CHARGE_HIT = 2.5f;
    /** Damage multiplier for those caught in the blast around the target. */
    public static final float CHARGE_AREA = 1.2f;
    /**
     * CHARGE_CHAIN scales the damage of each chained hit, CHARGE_BLAST is the blast radius
     * measured from the target's centre, CHARGE_CRATER the crater radius, and CHARGE_REACH with
     * CHARGE_CHAINS go straight to StormArts.chain.
     */
    public static final float CHARGE_CHAIN = 0.8f;
    public static final double CHARGE_BLAST = 8.0;
    public static final double CHARGE_CRATER = 3.6;
    public static final double CHARGE_REACH = 16.0;
    public static final int CHARGE_CHAINS = 8;
    /**
     * Passed to ThunderStun.stun for every entity the charge, slam and final bolt hit.
     */
    public static final int STUN = 20;
    /**
     * The costs are drained by payOver, so at 150 charge a charge leaves 120, a slam 100 and a
     * strike 90.
     */
    public static final int CHARGE_COST = 30;
    public static final int SLAM_COST = 50;
    public static final int STRIKE_COST = 60;

    /**
     * Returns false without side effects when the tier is lower, there is no target or the charge
     * cannot pay; otherwise the target takes CHARGE_HIT, the surrounding blast CHARGE_AREA with
     * falloff, and the chain CHARGE_CHAIN.
     */
    public static boolean charge(ThunderTier tier, ServerPlayer p, LivingEntity target, float damage) {
        if (tier != ThunderTier.OVERCHARGE || target == null || !payOver(p, CHARGE_COST)) {
            return false;
        }
        ServerLevel level = p.serverLevel();
        Vec3 at = StormArts.centre(target);
        Set<Integer> hit = new HashSet<>();
        hit.add(target.getId());
        // Zeroing the damage-immunity timer lets the surge land even if the target was hurt
        // moments ago; each damage call below does the same.
        target.invulnerableTime = 0;
        Electric.surge(target, StormArts.blow(p), damage * CHARGE_HIT);
        // The target is knocked away from the player, along the line from the player's feet to its
        // own.
        StormArts.knock(target, target.position().subtract(p.position()), 2.2, 0.8);
        ThunderStun.stun(target, STUN);

        // The blast around the target.
        for (LivingEntity e : StormArts.living(level, new AABB(at, at).inflate(CHARGE_BLAST))) {
            // The hit set holds the target's id, so the blast never strikes it a second time.
            if (e == p || hit.contains(e.getId()) || StormArts.spared(p, e)) {
                continue;
            }
            double d = StormArts.centre(e).distanceTo(at);
            // Half the bounding-box width is allowed so large mobs whose centre lies just outside
            // the radius are still caught.
            if (d > CHARGE_BLAST + e.getBbWidth() * 0.5) {
                continue;
            }
            hit.add(e.getId());
            // The factor falls linearly from 1 at the centre to 0.5 at the edge; at 4 blocks out
            // it is 0.75, so the blast deals damage × 1.2 × 0.75 = 0.9 × damage.
            float f = (float) (1.0 - 0.5 * Math.min(1.0, d / CHARGE_BLAST));
            e.invulnerableTime = 0;
            Electric.hurt(e, StormArts.lightning(p), damage * CHARGE_AREA * f);
            StormArts.knock(e, e.position().subtract(at), 1.6 * f, 0.7 * f);
            ThunderStun.stun(e, STUN);
        }

        // Chain on to those not yet hit; everyone the chain reaches is stunned too.
        Set<Integer> before = new HashSet<>(hit);
        StormArts.chain(p, Weapon.MJOLNIR, at, CHARGE_CHAINS, CHARGE_REACH, damage * CHARGE_CHAIN, hit);
        // Any id that StormArts.chain added to hit is missing from the snapshot taken just before
        // the call, so only newly chained entities get stunned here.
        for (Integer id : hit) {
            if (!before.contains(id) && level.getEntity(id) instanceof LivingEntity e) {
                ThunderStun.stun(e, STUN);
            }
        }

        // The crater is centred on the target's feet, not the blast centre, and is only 1.6 deep.
        crater(level, p, target.position(), CHARGE_CRATER, 1.6);
        GodOfThunder.broadcastNear(level, at,
                new GodFxPayload(4, p.getId(), at.x, at.y, at.z, (float) CHARGE_BLAST, level.random.nextLong(), 2));
        // The bolt's height adapts to terrain above the target, up to 34 blocks.
        blueBolt(level, target.position(), 0.8f, 34.0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 90, 1.4, 1.0, 1.4, 0.9);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.4f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 3.0f, 0.8f);
        // Felt by players within 44 blocks for 16 ticks; see shake for the falloff.
        shake(level, at, 44.0, 16, 1.1f);
        return true;
    }

    // ── Slam ──────────────────────────────────────────────────────────────────────────

    public static final float SLAM_HIT = 2.5f;
    public static final float WALL_HIT = 1.6f;
    public static final double SLAM_CRATER = 5.5;
    public static final double WALL_RANGE = 44.0;
    public static final double WALL_SPEED = 1.6;
    public static final double WALL_HEIGHT = 8.0;

    /**
     * Refused under the same three conditions as the charge; a paid slam is always full size.
     */
    public static boolean slam(ThunderTier tier, ServerPlayer p, Vec3 at, float damage) {
        if (tier != ThunderTier.OVERCHARGE || at == null || !payOver(p, SLAM_COST)) {
            return false;
        }
        // Scale 1.0 gives a 5.5 radius, 3-deep crater, a wall rolling out to 44 blocks, and shake
        // reaching SHAKE blocks.
        slamAt(p, at, damage, 1.0);
        return true;
    }

    /** The slam itself; {@code scale} sizes the crater, the ring's reach and the shake. */
    static void slamAt(ServerPlayer p, Vec3 at, float damage, double scale) {
        ServerLevel level = p.serverLevel();

        Set<Integer> hit = new HashSet<>();
        // The query box is fixed and does not grow with scale, so the direct slam always covers
        // SLAM_CRATER plus half a mob width, within 3 blocks vertically.
        for (LivingEntity e : StormArts.living(level, new AABB(at, at).inflate(6.5, 3.0, 6.5))) {
            if (e == p || StormArts.spared(p, e)) {
                continue;
            }
            double dx = e.getX() - at.x;
            double dz = e.getZ() - at.z;
            // Distance is horizontal only; anything in the box's 3-block height band counts
            // regardless of its height.
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > SLAM_CRATER + e.getBbWidth() * 0.5) {
                continue;
            }
            hit.add(e.getId());
            // The falloff is gentler than the charge blast: 1.0 at the centre down to 0.7 at
            // SLAM_CRATER.
            float f = (float) (1.0 - 0.3 * Math.min(1.0, d / SLAM_CRATER));
            e.invulnerableTime = 0;
            Electric.surge(e, StormArts.blow(p), damage * SLAM_HIT * f);
            // An entity standing exactly on the point would give a zero push vector, so it is
            // thrown along the player's view instead.
            StormArts.knock(e, d < 0.001 ? p.getLookAngle() : new Vec3(dx, 0.0, dz), 1.6, 1.3);
            ThunderStun.stun(e, STUN);
        }

        // The slam's victims are later handed to the wall ring as its initial hit set, so the
        // shockwave skips them.
        crater(level, p, at, SLAM_CRATER * scale, 3.0 * scale);
        // The shockwave rolls outward; those already hit by the slam are skipped.
        RINGS.add(new Ring(level, p.getUUID(), at, WALL_RANGE * scale, WALL_SPEED,
                WALL_HEIGHT, damage * WALL_HIT, STUN, hit));

        GodOfThunder.broadcastNear(level, at,
                new GodFxPayload(5, p.getId(), at.x, at.y, at.z, (float) (WALL_RANGE * scale),
                        level.random.nextLong(), 0));
        StormArts.send(level, at, StormFxPayload.at(5, 1, at.x, at.y, at.z, 0.0, 0.0, 0.0, 10.0f));
        blueBolt(level, at, 1.0f, 40);
        debris(level, at, SLAM_CRATER, 160);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 3.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.5f, 0.5f);
        // Low thunder under the crack.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 4.0f, 0.7f);
        // The SHAKE constant is declared lower in the class and is scaled together with the crater
        // and wall.
        shake(level, at, SHAKE * scale, 28, 1.4f);
    }

    // ── Rift strike ───────────────────────────────────────────────────────────────────

    public static final double STRIKE_REACH = 80.0;
    public static final double RIFT_UP = 40.0;
    public static final double RIFT_RADIUS = 24.0;
    public static final double BARRAGE_SPREAD = 20.0;
    /**
     * The barrage starts at tick 14 and fires every 2 ticks for 22 bolts, at ticks 14, 16 … 56;
     * the final bolt falls at tick 62.
     */
    public static final int RIFT_OPEN = 14;
    public static final int BARRAGE = 22;
    public static final int BARRAGE_EVERY = 2;
    public static final int FINAL_AT = 62;
    public static final int RIFT_LIFE = 84;
    /** The barrage's force per bolt. */
    public static final float BOLT_HIT = 0.9f;
    public static final float ROLL_HIT = 0.4f;
    public static final float FINAL_DIRECT = 7.5f;
    public static final float FINAL_AREA = 2.5f;
    public static final double BOLT_RADIUS = 5.0;
    public static final double FINAL_RADIUS = 16.0;
    public static final double FINAL_ROLL = 28.0;
    public static final double FINAL_CRATER = 5.0;
    public static final double FINAL_DIRECT_RADIUS = 3.5;
    /** How far a barrage bolt's front rolls out along the ground. */
    public static final double BARRAGE_ROLL = 12.0;

    /**
     * Only the tier and payment are checked here; all damage happens later, as the queued rift is
     * ticked.
     */
    public static boolean strike(ThunderTier tier, ServerPlayer p, float damage) {
        if (tier != ThunderTier.OVERCHARGE || !payOver(p, STRIKE_COST)) {
            return false;
        }
        riftStrike(p, damage);
        return true;
    }

    /**
     * Also callable without payment from elsewhere in the package; it picks the aimed ground
     * point, opens the rift above it and queues it for onServerTick.
     */
    static void riftStrike(ServerPlayer p, float damage) {
        ServerLevel level = p.serverLevel();
        Vec3 target = aim(p);
        // skyTop gives the height the rift's visuals and opening thunder come from, up to RIFT_UP
        // above the target.
        double top = GodOfThunder.skyTop(level, target, RIFT_UP);

        // The rift starts at zero ticks, and the first increment happens in the next onServerTick.
        RIFTS.add(new Rift(level, p.getUUID(), target, top, damage));
        GodOfThunder.broadcastNear(level, target,
                new GodFxPayload(6, p.getId(), target.x, top, target.z, (float) RIFT_RADIUS,
                        level.random.nextLong(), RIFT_LIFE));
        level.playSound(null, target.x, top, target.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 6.0f, 0.45f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4f, 0.5f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.8f, 0.5f);
        shake(level, target, 72.0, 10, 0.3f);
    }

    /** Where the player is looking: the first living thing or block along the view, snapped to the ground. */
    private static Vec3 aim(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(STRIKE_REACH));
        // The block trace runs up to STRIKE_REACH from the eye and ignores fluids, so water does
        // not stop the aim.
        HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        Vec3 stop = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        // The entity search only runs up to the block hit, so mobs behind a wall are never picked;
        // the box is inflated by 1.5 and candidates by 0.6 to make thin targets easier to hit.
        EntityHitResult ent = ProjectileUtil.getEntityHitResult(level, p, eye, stop,
                new AABB(eye, stop).inflate(1.5), e -> e instanceof LivingEntity && e != p
                        && e.isAlive() && !e.isSpectator(), 0.6f);
        // An aimed entity gives its feet position; otherwise the block hit point is used, or the
        // full-reach end if nothing was met.
        Vec3 at = ent != null ? ent.getEntity().position() : stop;
        Vec3 ground = StormArts.ground(level, at, 2, 40);
        // If no ground is found near the point, the strike uses the unsnapped point, which may be
        // mid-air.
        return ground != null ? ground : at;
    }

    /**
     * Called once per tick with the rift's tick count already incremented; the owner is
     * re-resolved each tick so damage and ownership follow the current player object.
     */
    private static void tickRift(Rift r, ServerPlayer owner) {
        ServerLevel level = r.level;
        int t = r.ticks;

        // The barrage: sky bolts at random points across the rift's disc.
        if (t >= RIFT_OPEN && t < RIFT_OPEN + BARRAGE * BARRAGE_EVERY
                && (t - RIFT_OPEN) % BARRAGE_EVERY == 0) {
            // fired counts barrage bolts from 1 to 22 and drives the every-fourth and every-third
            // cadences below.
            r.fired++;
            double a = level.random.nextDouble() * Mth.TWO_PI;
            // Taking the square root of the random value spreads bolts evenly over the disc's area
            // instead of bunching them at the centre.
            double d = Math.sqrt(level.random.nextDouble()) * BARRAGE_SPREAD;
            Vec3 aim = r.target.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            Vec3 at = StormArts.ground(level, aim, 6, 12);
            // Points with no ground found nearby are struck in place.
            if (at == null) {
                at = aim;
            }
            skyBolt(level, owner, at, 0.45f + level.random.nextFloat() * 0.25f);
            // Each bolt deals damage × 0.9 within 5 blocks, falling to half at the edge, with a
            // stun value of 10.
            area(level, owner, at, BOLT_RADIUS, r.damage * BOLT_HIT, 10, 0.9);
            // Every fourth bolt rolls a front out along the ground.
            if (r.fired % 4 == 0) {
                // With 22 bolts, the fronts roll out on bolts 4, 8, 12, 16 and 20.
                roll(level, owner, at, BARRAGE_ROLL, 5, r.damage * ROLL_HIT, 10);
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                    2.0f, 0.7f + level.random.nextFloat() * 0.4f);
            level.playSound(null, at.x, at.y, at.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS,
                    2.4f, 0.8f + level.random.nextFloat() * 0.3f);
            // The thunderclap plays on bolts 3, 6 … 21, seven times in all.
            if (r.fired % 3 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.PLAYERS, 3.0f, 0.6f + level.random.nextFloat() * 0.3f);
            }
            shake(level, at, 24.0, 4, 0.35f);
        }

        // The final bolt: large, cratering, with a wide front rolling out of it.
        if (t == FINAL_AT) {
            // The final bolt lands on the aimed point itself, not a random spot across the disc.
            Vec3 at = r.target;
            skyBolt(level, owner, at, 1.0f);
            for (LivingEntity e : StormArts.living(level, new AABB(at, at).inflate(FINAL_RADIUS, 6, FINAL_RADIUS))) {
                if (e == owner || StormArts.spared(owner, e)) {
                    continue;
                }
                double dx = e.getX() - at.x;
                double dz = e.getZ() - at.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                // Unlike area, this uses the raw radius without a half-width margin and rejects
                // anything more than 6 blocks above or below the target.
                if (d > FINAL_RADIUS || Math.abs(e.getY() - at.y) > 6) {
                    continue;
                }
                // Mobs within 3.5 blocks plus half their width take the direct multiplier of 7.5;
                // the rest fall off from 2.5, so at 8 blocks out f = 2.5 × (1 − 0.25) = 1.875.
                boolean direct = d <= FINAL_DIRECT_RADIUS + e.getBbWidth() * 0.5;
                float f = direct ? FINAL_DIRECT : (float) (FINAL_AREA * (1.0 - 0.5 * d / FINAL_RADIUS));
                e.invulnerableTime = 0;
                Electric.bolt(e, StormArts.lightning(owner), r.damage * f);
                // Direct hits are pushed less than those further out, because they already take
                // the heavy damage.
                StormArts.knock(e, d < 0.001 ? owner.getLookAngle() : new Vec3(dx, 0, dz),
                        direct ? 0.6 : 1.4, direct ? 0.3 : 0.8);
                ThunderStun.stun(e, STUN);
                if (direct) {
                    level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + e.getBbHeight() * 0.6,
                            e.getZ(), 30, 0.4, 0.5, 0.4, 0.5);
                }
            }
            crater(level, owner, at, FINAL_CRATER, 3.2);
            // The closing front reaches 28 blocks with twice the roll damage and the full STUN,
            // drawn with 16 arcs.
            roll(level, owner, at, FINAL_ROLL, 16, r.damage * ROLL_HIT * 2.0f, STUN);
            StormArts.send(level, at, StormFxPayload.at(5, 1, at.x, at.y, at.z, 0.0, 0.0, 0.0, 12f));
            debris(level, at, FINAL_CRATER, 140);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 2, 1.0, 0.3, 1.0, 0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 6.0f, 0.6f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 6.0f, 0.45f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0f, 0.5f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0f, 0.6f);
            shake(level, at, 88.0, 30, 1.6f);
        }
    }

    // ── Harness ───────────────────────────────────────────────────────────────────────

    /** Height above the starting ground the harness lifts him to. */
    public static final double HARNESS_LIFT = 4.0;
    /** The ground strikes' farthest reach from him. */
    public static final double HARNESS_REACH = 11.0;
    /** Multiplier on the hammer's art might for each ground strike. */
    public static final float HARNESS_GROUND = 6.0f;

    /**
     * Called each tick while the harness is held, with the held tick count; it needs 100 charge or
     * more, unlike the moves' strict over-100, and spends nothing.
     */
    public static boolean harness(ThunderTier tier, ServerPlayer p, int ticks) {
        if (!GodOfThunder.active(p) || GodOfThunder.calling(p)
                || StormCharge.raw(p) < 100) {
            return false;
        }
        ServerLevel level = p.serverLevel();
        // The starting ground height is recorded once per harness session, so the lift target
        // stays fixed while the player rises.
        Held h = HARNESSED.get(p.getUUID());
        if (h == null) {
            h = new Held();
            Vec3 g = StormArts.ground(level, p.position(), 1, 8);
            h.groundY = g != null ? g.y : p.getY();
            HARNESSED.put(p.getUUID(), h);
        }

        // Announce the harness to clients once.
        if (!h.shown) {
            h.shown = true;
            GodOfThunder.broadcast(p, GodFxPayload.of(9, p.getId(), 1f));
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
        }
        // Rise to HARNESS_LIFT above the starting ground over twelve ticks, bobbing slightly.
        double want = h.groundY + HARNESS_LIFT * Math.min(1.0, ticks / 12.0)
                + Math.sin(ticks * 0.15) * 0.12;
        // The velocity closes 45% of the gap to the target height each tick, capped at 0.45 up and
        // 0.3 down; 3 blocks below gives 1.35, clipped to 0.45. Horizontal motion is zeroed,
        // holding the player in place.
        p.setDeltaMovement(0, Mth.clamp((want - p.getY()) * 0.45, -0.3, 0.45), 0);
        // Marking the player as hurt makes the server push the new velocity to the client, which
        // otherwise owns its own motion.
        p.hurtMarked = true;
        // Resetting fall distance every tick keeps the hover from building up fall damage.
        p.fallDistance = 0f;

        // Bolts down onto the hammer head: every 9 ticks at 200 charge, every 5 below.
        boolean full = StormCharge.raw(p) >= 200;
        int every = full ? 9 : 5;
        // No bolts fall during the first five ticks; after that they fall at ticks 6? no: at 5?
        // The first bolt lands at tick 10 below 200 charge (ticks 10, 15, 20 …) and at tick 9 at
        // full charge (ticks 9, 18 …).
        if (ticks >= 6 && ticks % every == 0) {
            Vec3 head = StormCharge.hammerHead(p, 1.0f, true);
            double top = GodOfThunder.skyTop(level, head, 40.0);
            GodOfThunder.broadcastNear(level, head,
                    new GodFxPayload(2, p.getId(), head.x + (level.random.nextDouble() - 0.5) * 8.0, top,
                            head.z + (level.random.nextDouble() - 0.5) * 8.0, 1.0f, level.random.nextLong(), 1));
            level.playSound(null, head.x, head.y, head.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                    2.0f, 0.6f + level.random.nextFloat() * 0.3f);
            level.playSound(null, head.x, head.y, head.z, ModSounds.STORM_BOLT.get(),
                    SoundSource.PLAYERS, 2.5f, 0.7f + level.random.nextFloat() * 0.2f);
            // Thunder follows every third bolt: at ticks 15, 30 … below 200 charge, or 27, 54 … at
            // full charge.
            if (ticks % (every * 3) == 0) {
                level.playSound(null, head.x, head.y, head.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.PLAYERS, 3.0f, 0.6f);
            }
            ScreenFx.shake(p, 4, 0.3f);
            // Each bolt tops the suit up via ThunderSuitUp.recharge.
            ThunderSuitUp.recharge(p, 0.05f);
        }

        // Ground strikes begin at tick 10 and repeat every 7 ticks (10, 17, 24 …).
        if (ticks >= 8 && ticks % 7 == 3) {
            // Three ground strikes around him, rated by the hammer's might.
            float hurt = StormbreakerItem.artMight(p, Weapon.MJOLNIR) * HARNESS_GROUND;
            for (int i = 0; i < 3; i++) {
                double ang = level.random.nextDouble() * Mth.TWO_PI;
                // Each strike lands 4 to 11 blocks from the player in a random direction.
                double d = 4.0 + level.random.nextDouble() * 7.0;
                // The search starts one block above the recorded starting ground, not at the hover
                // height, so strikes hit the floor beneath the player.
                Vec3 aim = new Vec3(p.getX() + Math.cos(ang) * d, h.groundY + 1.0,
                        p.getZ() + Math.sin(ang) * d);
                Vec3 g = StormArts.ground(level, aim, 2, 6);
                // A spot with no ground nearby is skipped, so a tick can produce fewer than three
                // strikes.
                if (g == null) {
                    continue;
                }
                GodOfThunder.broadcastNear(level, g,
                        new GodFxPayload(3, p.getId(), g.x, g.y, g.z, 0.6f, level.random.nextLong(), 0));
                area(level, p, g, 3.5, hurt, 10, 0.7);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, g.x, g.y + 0.1, g.z,
                        10, 0.3, 0.1, 0.3, 0.3);
                level.playSound(null, g.x, g.y, g.z, ModSounds.LIGHTNING_CRACKLE.get(),
                        SoundSource.PLAYERS, 1.0f, 1.0f + level.random.nextFloat() * 0.3f);
            }
        }
        // True means the hover was applied this tick; false, returned before any state is made,
        // means the harness did not hold.
        return true;
    }

    public static void harnessEnd(ServerPlayer p) {
        // Ending a harness that was never started, or that was already ended, does nothing and
        // sends no broadcast.
        if (HARNESSED.remove(p.getUUID()) == null) {
            return;
        }
        GodOfThunder.broadcast(p, GodFxPayload.of(9, p.getId(), 0f));
        // Ease him down instead of dropping him.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, false));
        p.fallDistance = 0f;
    }

    /**
     * A falling sky bolt at {@code at}: broadcast the stroke, flash it, and throw up dust from
     * the ground it met.
     */
    private static void skyBolt(ServerLevel level, ServerPlayer owner, Vec3 at, float size) {
        // owner only supplies the entity id for the payload; this helper deals no damage.
        GodOfThunder.broadcastNear(level, at,
                new GodFxPayload(7, owner.getId(), at.x, at.y, at.z, size,
                        level.random.nextLong(), 0));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z,
                (int) (20 + 60 * size), 0.8, 0.3, 0.8, 0.6);
        // The block half a block below the strike point decides the dust; an air block there means
        // no dust.
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.1, at.z,
                    (int) (16 + 60 * size), 0.8, 0.2, 0.8, 0.35);
        }
    }

    /**
     * A blue bolt from the sky at {@code at}: broadcast the stroke, a burst of sparks and the
     * thunderclap. Its height adapts to the terrain above, up to {@code up}.
     */
    static void blueBolt(ServerLevel level, Vec3 at, float size, double up) {
        // Unlike skyBolt, the payload carries no owner (id −1) and its last value is the gap from
        // at up to skyTop, rounded up and at least 2.
        double top = GodOfThunder.skyTop(level, at, up);
        GodOfThunder.broadcastNear(level, at,
                new GodFxPayload(7, -1, at.x, at.y, at.z, size, level.random.nextLong(),
                        Math.max(2, (int) Math.ceil(top - at.y))));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.5, at.z, 60, 1.2, 0.6, 1.2, 0.7);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                5.0f, 0.7f + level.random.nextFloat() * 0.2f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0f, 0.6f);
    }

    /** Damage, ignite, push and stun everyone within {@code radius} of {@code at}. */
    static void area(ServerLevel level, ServerPlayer owner, Vec3 at, double radius,
            float damage, int stun, double push) {
        // The box reaches 3 blocks vertically; inside it the distance test is horizontal, with
        // half the mob width as margin.
        for (LivingEntity e : StormArts.living(level, new AABB(at, at).inflate(radius, 3.0, radius))) {
            if (e == owner || StormArts.spared(owner, e)) {
                continue;
            }
            double dx = e.getX() - at.x;
            double dz = e.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > radius + e.getBbWidth() * 0.5) {
                continue;
            }
            // Damage and push fall linearly from 1 at the centre to 0.5 at the radius.
            float f = (float) (1.0 - 0.5 * Math.min(1.0, d / radius));
            e.invulnerableTime = 0;
            // Fire is set only when Electric.hurt reports that the hit landed.
            if (Electric.hurt(e, StormArts.lightning(owner), damage * f)) {
                e.igniteForSeconds(2.0f);
            }
            // A mob exactly on the point is pushed along +X, so the knock vector is never zero.
            StormArts.knock(e, d < 0.001 ? new Vec3(1, 0, 0) : new Vec3(dx, 0, dz), push * f, 0.5 * f);
            ThunderStun.stun(e, stun);
        }
    }

    /** Roll a low front out from {@code at} to {@code range}, drawn with {@code arcs} arcs. */
    static void roll(ServerLevel level, ServerPlayer owner, Vec3 at, double range,
            int arcs, float damage, int stun) {
        // Rolls use a fixed speed of 2.2 and height 3 with a fresh hit set, so mobs the caller
        // already struck can be hit again by the front.
        RINGS.add(new Ring(level, owner.getUUID(), at, range, 2.2, 3.0, damage, stun, new HashSet<>()));
        GodOfThunder.broadcastNear(level, at,
                new GodFxPayload(8, owner.getId(), at.x, at.y, at.z, (float) range,
                        level.random.nextLong(), arcs));
    }

    // ── ground ────────────────────────────────────────────────────────────────────────

    /**
     * Break the blocks under a blow into a dish: {@code depth} deep at the centre, thinning
     * to the rim, at most 450 blocks.
     *
     * <p>Respects {@linkplain StoryProtection story protection}, and does nothing when
     * <em>mobGriefing</em> is false.
     */
    static void crater(ServerLevel level, ServerPlayer owner, Vec3 at, double radius, double depth) {
        // With mob griefing off, no blocks break at all, though the callers still show the debris
        // and effects.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return;
        }
        // The 450-block budget caps a single crater; hitting it ends the dig at once, so the
        // shallowest layers are removed first.
        int budget = 450;
        // The centre is the block just under the impact point, so the dig starts in the ground,
        // not in the air above it.
        BlockPos c = BlockPos.containing(at.x, at.y - 0.5, at.z);
        double r = radius;
        int ri = Mth.ceil(r);
        int rising = Mth.ceil(depth);
        // Layers go from the surface (dy 0) down to ceil(depth) below it.
        for (int dy = 0; dy >= -rising; dy--) {
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double h2 = (dx * dx + dz * dz) / (r * r);
                    // A column at normalised squared distance h2 digs down to depth × (1 − h2) +
                    // 0.25; with depth 3, the centre loses layers 0 to −3 while a column at h2 =
                    // 0.5 loses only 0 and −1.
                    if (h2 > 1.0 || -dy > depth * (1.0 - h2) + 0.25) {
                        continue;
                    }
                    if (budget <= 0) {
                        return;
                    }
                    BlockPos p = c.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(p);
                    // Air, anything holding fluid, unbreakable blocks (negative destroy speed) and
                    // block entities are left alone and cost no budget.
                    if (st.isAir() || !st.getFluidState().isEmpty()
                            || st.getDestroySpeed(level, p) < 0.0f || st.hasBlockEntity()) {
                        continue;
                    }
                    if (!StoryProtection.canBreakByEffect(level, p, owner)) {
                        continue;
                    }
                    // The original state is logged before the block is cleared, so RestoreLog
                    // still sees what stood there.
                    RestoreLog.broken(level, p, st);
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    budget--;
                }
            }
        }
    }

    /** Throw dust of the ground under a blow into the air, plus a ring of cloud at its edge. */
    static void debris(ServerLevel level, Vec3 at, double r, int n) {
        // If the impact point sits one block above the surface, the block 1.5 below is tried
        // before giving up.
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (ground.isAir()) {
            ground = level.getBlockState(BlockPos.containing(at.x, at.y - 1.5, at.z));
        }
        if (ground.isAir()) {
            return;
        }
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        // The main dust cloud is spread over 60% of the radius horizontally.
        level.sendParticles(dust, at.x, at.y + 0.2, at.z, n, r * 0.6, 0.2, r * 0.6, 0.5);
        // Shards thrown up and out in a ring, each at its own angle and speed.
        for (int i = 0; i < 36; i++) {
            double a = i * Mth.TWO_PI / 36.0f + level.random.nextDouble() * 0.2;
            double up = 0.6 + level.random.nextDouble() * 0.7;
            double out = 0.3 + level.random.nextDouble() * 0.45;
            // A count of 0 makes the offset values the particle's velocity, scaled by the last
            // argument, so each shard flies out along its own angle.
            level.sendParticles(dust, at.x + Math.cos(a) * 0.8, at.y + 0.3, at.z + Math.sin(a) * 0.8, 0,
                    Math.cos(a) * out, up, Math.sin(a) * out, 1.0);
        }
        // A ring of cloud pushed outward from the edge.
        for (int i = 0; i < 48; i++) {
            double a = i * Mth.TWO_PI / 48.0f;
            // The cloud ring starts on the radius and drifts outward at 0.8 per tick.
            level.sendParticles(ParticleTypes.CLOUD, at.x + Math.cos(a) * r, at.y + 0.2, at.z + Math.sin(a) * r,
                    0, Math.cos(a) * 0.8, 0.03, Math.sin(a) * 0.8, 1.0);
        }
    }

    /**
     * A front spreading out from {@code centre}, striking each living thing once as its edge
     * passes.
     */
    private static final class Ring {
        /**
         * The owner is held by UUID and looked up each tick, so a ring can never act for a player
         * who has logged out.
         */
        final ServerLevel level;
        final UUID owner;
        final Vec3 centre;
        final double range, speed, height;
        final float damage;
        final int stun;
        /**
         * The same set object the caller passed in; ids are added as the front strikes, so nobody
         * is hit twice by one ring.
         */
        final Set<Integer> hit;
        /** Ticks since it started. */
        int ticks;

        Ring(ServerLevel level, UUID owner, Vec3 centre, double range, double speed,
                double height, float damage, int stun, Set<Integer> hit) {
            this.level = level;
            this.owner = owner;
            this.centre = centre;
            this.range = range;
            this.speed = speed;
            this.height = height;
            this.damage = damage;
            this.stun = stun;
            this.hit = hit;
        }
    }

    /**
     * A rift of thunder held open in the sky over a ground point: a barrage of ground
     * strikes, then the large bolt.
     */
    private static final class Rift {
        final ServerLevel level;
        final UUID owner;
        final Vec3 target;
        final double top;
        final float damage;
        int ticks;
        /**
         * The number of barrage bolts fired so far, used for the sound and roll cadences.
         */
        int fired;

        Rift(ServerLevel level, UUID owner, Vec3 target, double top, float damage) {
            this.level = level;
            this.owner = owner;
            this.target = target;
            this.top = top;
            this.damage = damage;
        }
    }

    /** Per-player harness state. */
    private static final class Held {
        /**
         * The ground height at the first harness tick; the lift and the ground strikes are both
         * measured from it.
         */
        double groundY;
        boolean shown;
    }

    /**
     * Entries leave these lists only through the iterators in onServerTick, or through harnessEnd,
     * logout and server stop.
     */
    private static final List<Ring> RINGS = new ArrayList<>();
    private static final List<Rift> RIFTS = new ArrayList<>();
    private static final Map<UUID, Held> HARNESSED = new HashMap<>();

    /** Screen-shake reach of a full-size slam. */
    public static final double SHAKE = 72.0;

    /** A nearby player's view leans with the blow — within range, falling off with distance. */
    static void shake(ServerLevel level, Vec3 at, double range, int ticks, float strength) {
        // Players in the same level are checked, with straight-line distance from their feet.
        for (ServerPlayer near : level.players()) {
            double d = near.position().distanceTo(at);
            if (d <= range) {
                // Strength runs from full at the blow down to a quarter at the range's edge;
                // halfway out gives 0.625 of it.
                ScreenFx.shake(near, ticks, strength * (float) (0.25 + 0.75 * (1.0 - d / range)));
            }
        }
    }

    // ── tick ──────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Rings are stepped before rifts because tickRift can add rings through roll; adding to
        // RINGS while its iterator was open would throw a ConcurrentModificationException, so the
        // new ring first advances next tick.
        MinecraftServer server = event.getServer();

        if (!RINGS.isEmpty()) {
            Iterator<Ring> it = RINGS.iterator();
            while (it.hasNext()) {
                Ring r = it.next();
                // The owner is looked up from the player list each tick, so an offline owner
                // returns null and the entry is dropped.
                ServerPlayer owner = server.getPlayerList().getPlayer(r.owner);
                r.ticks++;
                // A ring lives while its front is within range + 1: the slam wall (44 at speed
                // 1.6) is last stepped at tick 28 with its front at 44.8, and a barrage roll (12
                // at 2.2) at tick 5.
                if (owner == null || owner.serverLevel() != r.level || r.ticks * r.speed > r.range + 1.0) {
                    it.remove();
                    continue;
                }
                tickRing(r, owner);
            }
        }

        if (!RIFTS.isEmpty()) {
            Iterator<Rift> it = RIFTS.iterator();
            while (it.hasNext()) {
                Rift r = it.next();
                ServerPlayer owner = server.getPlayerList().getPlayer(r.owner);
                r.ticks++;
                // A rift is last stepped at tick 62 for the final bolt and removed on tick 63.
                if (owner == null || owner.serverLevel() != r.level || r.ticks > FINAL_AT) {
                    it.remove();
                    continue;
                }
                tickRift(r, owner);
            }
        }
    }

    /**
     * The front is a band: only mobs between back and front this tick are tested, so anyone
     * standing inside the ring's starting radius is never struck.
     */
    private static void tickRing(Ring r, ServerPlayer owner) {
        double front = r.ticks * r.speed;
        // The band is at least 2.5 blocks deep, and deeper for fast fronts (2.88 at speed 1.6,
        // 3.96 at 2.2), so a mob cannot fall between one tick's front and the next.
        double back = front - Math.max(2.5, r.speed * 1.8);

        // The box grows with the front and spans 8 blocks vertically around the centre.
        for (LivingEntity e : StormArts.living(r.level,
                new AABB(r.centre, r.centre).inflate(front + 1.0, 8, front + 1.0))) {
            if (e == owner || r.hit.contains(e.getId()) || StormArts.spared(owner, e)) {
                continue;
            }
            double dx = e.getX() - r.centre.x;
            double dz = e.getZ() - r.centre.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The same half-width margin as the other moves applies on the outer edge but not the
            // inner one.
            if (d > front + e.getBbWidth() * 0.5 || d < back) {
                continue;
            }
            // Only what is close enough to the ground is struck.
            Vec3 under = StormArts.ground(r.level, e.position(), 0, 8);
            // If no ground is found within the search, the mob counts as 99 blocks up and is
            // skipped.
            double above = under == null ? 99 : e.getY() - under.y;
            if (above > r.height || Math.abs(e.getY() - r.centre.y) > 10) {
                continue;
            }
            r.hit.add(e.getId());
            // Damage eases from 1 at the centre down to 0.6 at full range; at 22 of 44 blocks it
            // is 0.8.
            float f = (float) (1.0 - 0.4 * Math.min(1.0, d / r.range));
            e.invulnerableTime = 0;
            if (Electric.hurt(e, StormArts.lightning(owner), r.damage * f)) {
                e.igniteForSeconds(2.0f);
            }
            StormArts.knock(e, new Vec3(dx, 0, dz), 1.3 * f, 0.6 * f);
            ThunderStun.stun(e, r.stun);
            Vec3 c = StormArts.centre(e);
            r.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 14, 0.3, 0.4, 0.3, 0.3);
            r.level.playSound(null, c.x, c.y, c.z, ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS,
                    0.9f, 1.2f + r.level.random.nextFloat() * 0.3f);
        }

        // Tall fronts rumble at a random point along their edge every third tick.
        if (r.ticks % 3 == 0 && r.height > 3) {
            // Only the slam wall (height 8) rumbles; rolls have height 3 and stay silent here.
            double a = r.level.random.nextDouble() * Mth.TWO_PI;
            r.level.playSound(null, r.centre.x + Math.cos(a) * front, r.centre.y,
                    r.centre.z + Math.sin(a) * front, ModSounds.STORM_BOLT.get(),
                    SoundSource.PLAYERS, 2.0f, 0.9f + r.level.random.nextFloat() * 0.3f);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the harness state here starts the next login fresh; rings and rifts are removed
        // on the next tick, once their owner lookup fails.
        HARNESSED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The static lists hold ServerLevel references, so they are emptied to keep entries from
        // one server running on into another started in the same process.
        RINGS.clear();
        RIFTS.clear();
        HARNESSED.clear();
    }
}
