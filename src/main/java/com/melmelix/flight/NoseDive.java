package com.melmelix.flight;

import com.melmelix.ironman.suitfx.flight.FlightPayloads;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.power.PowerBlast;
import com.melmelix.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The nose dive for flight powers: a steep dive started high enough above
 * the ground ends, on landing, in a shockwave scaled by the height fallen.
 * The dive ends without a shockwave when the matching flight stops, the
 * player dies, hits water or lava, or the dive runs past {@link #MAX_TICKS}.
 * Fall damage is cancelled during the dive and for a short time after
 * landing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class NoseDive {
    /** Dive kinds: which flight power is diving. */
    public static final int SUIT = 0;
    public static final int MJOLNIR = 1;
    public static final int STORMBREAKER = 2;
    public static final int MIND = 3;

    /** Dive trigger pitch (degrees; 90 = straight down). */
    public static final float TRIGGER_PITCH = 75f;

    /** How far below {@link #TRIGGER_PITCH} the server still accepts a start. */
    public static final float PITCH_SLACK = 10f;

    public static final float PULL_OUT_PITCH = 30f;

    public static final double MIN_HEIGHT = 4.0;

    /** Height fallen (blocks) at which the landing reaches its full size. */
    public static final double FULL_HEIGHT = 80.0;

    public static final double SPEED_MIN = 1.6;
    public static final double SPEED_MAX = 6.0;
    public static final double ACCEL_MIN = 0.12;
    public static final double ACCEL_MAX = 0.3;
    public static final double H_DRAG = 0.85;
    public static final double STEER = 0.12;
    public static final double PULL_KEEP = 0.35;

    /** Shockwave radius (blocks) from no height fallen to {@link #FULL_HEIGHT}. */
    public static final float RADIUS_MIN = 2f;
    public static final float RADIUS_MAX = 6f;

    /** Same, for the Mind's dive. */
    public static final float MIND_RADIUS_MIN = 4f;
    public static final float MIND_RADIUS_MAX = 10f;

    /** Damage dealt by the Mind's shockwave; the other kinds deal none. */
    public static final float MIND_DAMAGE_MIN = 4f;
    public static final float MIND_DAMAGE_MAX = 14f;

    /** Outward knockback and lift, scaled by height fallen. */
    public static final double KNOCK_MIN = 0.35;
    public static final double KNOCK_MAX = 0.8;
    public static final double LIFT_MIN = 0.2;
    public static final double LIFT_MAX = 0.35;

    public static final double MIND_KNOCK_MIN = 0.7;
    public static final double MIND_KNOCK_MAX = 1.5;
    public static final double MIND_LIFT_MIN = 0.35;
    public static final double MIND_LIFT_MAX = 0.6;

    /** Dive abandon guards (ticks): hard cap; landed fall-damage grace. */
    public static final int MAX_TICKS = 12 * 50;
    public static final int LAND_POSE_TICKS = 16;
    public static final int LAND_SAFE_TICKS = 20;

    /** kind, Y at the start, server tick the dive began */
    private record Dive(int kind, double startY, int start) {}

    /**
     * Keyed by player UUID; an entry exists only between an accepted start and its landing,
     * release or abandonment.
     */
    private static final Map<UUID, Dive> DIVES = new ConcurrentHashMap<>();
    /** server tick of the last landing (fall-damage grace anchor) */
    private static final Map<UUID, Integer> LANDED = new ConcurrentHashMap<>();

    private NoseDive() {}

    /** Distance to the ground below (capped; 81 = no ground in sight). */
    public static double heightAbove(Entity e) {
        Vec3 from = e.position();
        var hit = e.level().clip(new ClipContext(
                from, from.add(0, -81, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, e));
        // A miss reports 81, one past the ray, which heightShare still clamps to 1.
        return hit.getType() == HitResult.Type.MISS ? 81 : from.y - hit.getLocation().y;
    }

    /** A height as a share of {@link #FULL_HEIGHT}, clamped to 0–1. */
    public static double heightShare(double height) {
        return Mth.clamp(height / FULL_HEIGHT, 0, 1);
    }

    public static boolean diving(Player p) { return DIVES.containsKey(p.getUUID()); }

    /** Which nose-divable flight the player has right now (-1: none). */
    private static int kindOf(ServerPlayer p) {
        if (SuitFlight.flying(p)) return SUIT;
        Flight.State st = Flight.state(p);
        if (st == null) return -1;
        return switch (st.source()) {
            case MJOLNIR -> MJOLNIR;
            case STORMBREAKER -> STORMBREAKER;
            case MIND -> MIND;
        };
    }

    /**
     * Handles a client's start or release; on is true for a start request.
     */
    public static void request(ServerPlayer p, boolean on) {
        UUID id = p.getUUID();
        if (!on) {
            // release is always honored; a suppressed start was never stored
            Dive d = DIVES.remove(id);
            if (d != null) {
                PacketDistributor.sendToPlayersTrackingEntity(p,
                        state(p, 0, d.kind(), 0, 0, p.position()));
            }
            return;
        }
        // A repeated start while diving is ignored without a reply.
        if (DIVES.containsKey(id)) return;
        int kind = kindOf(p);
        // The pitch check allows 65 degrees and steeper, leaving room for the client's 75-degree
        // trigger to drift before the server sees it.
        if (kind < 0 || p.getXRot() < TRIGGER_PITCH - PITCH_SLACK
                || p.onGround() || p.isInWater() || p.isInLava()
                || SuitFlight.frozen(p) || heightAbove(p) < 3.0) {
            // suppressed: tell the asking client the dive didn't start
            refuse(p, Math.max(0, kind));
            return;
        }
        // The start Y fixes the height fallen that sizes the landing.
        DIVES.put(id, new Dive(kind, p.getY(), p.server.getTickCount()));
        // drop any boost while diving
        if (kind == SUIT) SuitFlight.setBoost(p, 0);
        else Flight.setBoost(p, false);
        // Starts the dive with no fall distance built up before it.
        p.resetFallDistance();

        ServerLevel level = p.serverLevel();
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                ModSounds.SUIT_DIVE.get(), SoundSource.PLAYERS, 0.8f,
                (kind == SUIT ? 0.95f : 0.8f) + p.getRandom().nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1.0, p.getZ(),
                10, 0.3, 0.3, 0.3, 0.05);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                state(p, 1, kind, 0, 0, p.position()));
    }

    /** Tells only the requesting player that the dive is off. */
    private static void refuse(ServerPlayer p, int kind) {
        PacketDistributor.sendToPlayer(p,
                state(p, 0, kind, 0, 0, p.position()));
    }

    /**
     * Mode 0 is off, 1 diving, 2 landed; power and radius only matter for a landing.
     */
    private static FlightPayloads.NoseDiveState state(ServerPlayer p, int mode,
                                                      int kind, float power, float radius, Vec3 at) {
        return new FlightPayloads.NoseDiveState(p.getId(), mode, kind, power, radius,
                at.x, at.y, at.z);
    }

    /**
     * Sends an off state only if a dive was actually removed, so calling it for a non-diver does
     * nothing.
     */
    private static void end(ServerPlayer p) {
        Dive d = DIVES.remove(p.getUUID());
        if (d != null) PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                state(p, 0, d.kind(), 0, 0, p.position()));
    }

    /** Did the matching flight power survive into this tick? */
    private static boolean stillFlying(ServerPlayer p, int kind) {
        return kind == SUIT ? SuitFlight.flying(p) : Flight.isFlying(p);
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Dive d = DIVES.get(p.getUUID());
        if (d == null) return;

        int now = p.server.getTickCount();
        // Only the server side runs the dive; a dive entry with no ground contact keeps ticking
        // here until it lands or is abandoned.
        if (p.onGround() && p.isAlive()) {
            land(p, d);
            return;
        }
        // abandonment: death, the matching flight stopping, or the hard cap
        if (!p.isAlive() || !stillFlying(p, d.kind()) || now - d.start() > MAX_TICKS) {
            end(p);
            return;
        }
        if (p.isInWater() || p.isInLava()) {
            // a dive into water or lava ends with a splash instead of a shockwave
            p.serverLevel().sendParticles(ParticleTypes.SPLASH,
                    p.getX(), p.getY() + 0.5, p.getZ(), 30, 0.5, 0.2, 0.5, 0.3);
            p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.8f, 1f);
            end(p);
            return;
        }

        // Held at zero each tick so the landing never counts as a fall.
        p.resetFallDistance();

        // periodic resync for players tracking the diver
        if ((now - d.start()) % 20 == 0) PacketDistributor.sendToPlayersTrackingEntity(p,
                state(p, 1, d.kind(), 0, 0, p.position()));
    }

    private static void land(ServerPlayer p, Dive d) {
        // Removed before the flight is stopped, so nothing that follows sees this player as still
        // diving.
        DIVES.remove(p.getUUID());
        int now = p.server.getTickCount();
        // Anchors the fall-damage grace at this tick.
        LANDED.put(p.getUUID(), now);
        p.resetFallDistance();

        // the landing's power is the height fallen since the dive began
        float charge = (float) heightShare(Math.max(0, d.startY() - p.getY()));
        boolean mind = d.kind() == MIND;
        float radius = Mth.lerp(charge,
                mind ? MIND_RADIUS_MIN : RADIUS_MIN,
                mind ? MIND_RADIUS_MAX : RADIUS_MAX);

        // Suit flight has its own landing; other kinds simply stop flying.
        if (d.kind() == SUIT) SuitFlight.noseDiveLand(p); else Flight.stop(p);
        shockwave(p, d.kind(), charge, radius);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                state(p, 2, d.kind(), charge, radius, p.position()));
    }

    /** Landing impact: sounds, three rings of ground debris, and an outward
     * knockback (plus damage for the Mind) on everything in the radius. */
    private static void shockwave(ServerPlayer p, int kind, float charge, float radius) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        boolean mind = kind == MIND;

        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.PLAYERS, 0.8f + 0.4f * charge, (mind ? 0.75f : 0.95f) - 0.2f * charge);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.25f + 0.5f * charge, mind ? 0.7f : 1.1f);
        if (kind != SUIT) {
            level.playSound(null, at.x, at.y, at.z, ModSounds.SUIT_LANDING.get(),
                    SoundSource.PLAYERS, 0.6f, 0.8f);
        }
        if (mind) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1f, 0.6f);
        }

        for (int ring = 1; ring <= 3; ring++) {
            // Rings sit at a third, two thirds and the full radius.
            double r = radius * ring / 3.0;
            // Larger rings get more points; at radius 6 the outer ring has 12 + 30 = 42.
            int n = (int) (12 + 5 * r);
            for (int i = 0; i < n; i++) {
                // Each ring is turned by half a step per ring so their points don't line up.
                double ang = Math.PI * 2 * (i + 0.5 * ring) / n;
                double c = Math.cos(ang);
                double s = Math.sin(ang);
                double x = at.x + c * r;
                double z = at.z + s * r;
                BlockState ground = groundAt(level, x, at.y, z);
                if (ground != null) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            x, at.y + 0.15, z, 2 + ring, 0.15, 0.1, 0.15, 0.15);
                }
                if (ring == 1) {
                    // count 0: the offsets are the cloud's direction of travel
                    level.sendParticles(ParticleTypes.CLOUD, at.x + c * 0.6, at.y + 0.1, at.z + s * 0.6,
                            0, c, 0.02, s, 0.25 + 0.25 * radius / 6.0);
                }
                if (mind && ring == 3) {
                    level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.84f, 0.3f), 1.6f),
                            x, at.y + 0.2, z, 1, 0.05, 0.05, 0.05, 0);
                }
            }
        }
        // The explosion puff only shows past 32 blocks fallen.
        if (charge > 0.4f) {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        }
        if (mind) {
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.4, at.z, 20, 0.4, 0.2, 0.4, 0.25);
        }

        double knock = Mth.lerp(charge, mind ? MIND_KNOCK_MIN : KNOCK_MIN, mind ? MIND_KNOCK_MAX : KNOCK_MAX);
        double lift  = Mth.lerp(charge, mind ? MIND_LIFT_MIN  : LIFT_MIN,  mind ? MIND_LIFT_MAX  : LIFT_MAX);
        float damage = mind ? Mth.lerp(charge, MIND_DAMAGE_MIN, MIND_DAMAGE_MAX) : 0;
        // The box reaches 1.5 below and 3 above the landing point; the true range is the flat
        // circle checked below.
        AABB box = new AABB(at.x - radius, at.y - 1.5, at.z - radius,
                            at.x + radius, at.y + 3.0, at.z + radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != p && other.isAlive() && !other.isSpectator())) {
            if (spared(p, e)) continue;
            Vec3 away = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
            double dist = away.length();
            // Filters the box corners, leaving a circle on the ground plane.
            if (dist > radius) continue;
            // 1 at the center, 0 at the rim
            double f = 1 - dist / radius;
            if (damage > 0) {
                // Damage runs from half at the rim to full at the center, for example 14 at the
                // center of a full-height Mind dive.
                e.hurt(p.damageSources().playerAttack(p), damage * (float) (0.5 + 0.5 * f));
            }
            // flying players are hurt but not pushed
            if (e instanceof Player other && other.getAbilities().flying) continue;
            double resist = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            // Knockback share runs from 0.4 at the rim to 1.0 at the center, scaled down by
            // knockback resistance.
            double k = (0.4 + 0.6 * f) * (1 - resist);
            // An entity exactly at the center is pushed along +X rather than dividing by zero.
            Vec3 out = dist < 0.001 ? new Vec3(1, 0, 0) : away.scale(1 / dist);
            e.setDeltaMovement(e.getDeltaMovement().add(out.x * knock * k, lift * k, out.z * knock * k));
            // Makes the server send the changed motion to clients.
            e.hurtMarked = true;
        }
    }

    /** First non-air block up to three below the point; null if none or if it holds fluid. */
    private static BlockState groundAt(ServerLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y - 0.5, z);
        for (int i = 0; i < 3; i++) {
            BlockState st = level.getBlockState(pos);
            // A block holding fluid yields no debris, so waterlogged ground stays clean.
            if (!st.isAir()) return st.getFluidState().isEmpty() ? st : null;
            pos = pos.below();
        }
        return null;
    }

    /**
     * True for anyone the shockwave leaves alone: allies, armor stands, the diver's own pets,
     * players the diver may not harm, and creative players.
     */
    private static boolean spared(ServerPlayer who, LivingEntity e) {
        return PowerBlast.spared(e, who) || e.isAlliedTo(who) || e instanceof ArmorStand
                || (e instanceof OwnableEntity pet && who.getUUID().equals(pet.getOwnerUUID()))
                || (e instanceof Player other && !who.canHarmPlayer(other)
                    || e instanceof Player player && player.isCreative());
    }

    /** Cancel fall damage in the dive and for a beat after landing. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        boolean fall = event.getSource().is(DamageTypes.FALL);
        Integer since = LANDED.get(p.getUUID());
        // Fall damage is cancelled during a dive and for 20 ticks after the last landing.
        boolean cover = fall && (since != null && p.server.getTickCount() - since <= LAND_SAFE_TICKS
                || DIVES.containsKey(p.getUUID()));
        // flying into a wall is also harmless during an active dive
        cover |= DIVES.containsKey(p.getUUID())
                && event.getSource().is(DamageTypes.FLY_INTO_WALL);
        if (cover) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops both entries so nothing outlives the session.
        DIVES.remove(event.getEntity().getUUID());
        LANDED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dive does not carry across dimensions or past a respawn; these end it without a
        // shockwave.
        if (event.getEntity() instanceof ServerPlayer p) end(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) end(p);
    }
}
