package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.chambers.FrostShardEntity;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.power.BeamCut;
import com.melmelix.power.ModDamage;
import com.melmelix.ronan.PowerMissileEntity;
import com.melmelix.vibranium.ShieldDefence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Inferno Inversion. Holding the ability raises a lens in front of the wielder that absorbs ranged attacks
 * coming from the front. Every absorbed hit feeds a fire jet that burns along the wielder's gaze until its
 * pool runs dry. Release or holding too long lowers the lens; the cooldown grows with how long it was held
 * (200 to 600 ticks).
 *
 * Lens and jet state are mirrored to clients through {@link InversionPayload}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class InfernoInversion {

    /** Hold ceiling: 8 s of lensing. */
    public static final int MAX_HOLD = 160;
    /** Recharge scales with hold time: instant release 200 ticks, ceiling 600 ticks. */
    public static final int COOLDOWN_MIN = 200, COOLDOWN_MAX = 600;
    /** The forward hemisphere the lens covers: a 140 degree cone. */
    public static final double CONE_DEGREES = 140.0, CONE_COS = 0.342;
    public static final double LENS_OUT = 1.0, LENS_DROP = 0.3, LENS_RADIUS = 1.3;
    private static final double CATCH_RADIUS = 2.6;
    /** Multiplier from absorbed energy into the jet's damage pool. */
    public static final float RETURN = 1.5f;
    /** Multiplier for high-force energy (lightning, beams, sonic booms). */
    public static final float HIGH = 2.0f;
    /** Most energy a single absorbed hit can yield. */
    public static final float ENERGY_CAP = 40.0f;
    /** Beam energy per hit, and the most beam energy absorbed in one tick. */
    public static final float BEAM_TICK = 2.0f, BEAM_TICK_CAP = 5.0f;
    /** Jet: each absorbed hit adds 12 ticks plus 0.8 ticks a unit, capped at five seconds; it burns every 4 ticks. */
    public static final int JET_MAX = 100, JET_HIT_EVERY = 4;
    /** Cone reach: six blocks at zero size, twenty-two at full size. */
    private static final double JET_RANGE = 6.0, JET_RANGE_MAX = 22.0;
    /** Cone cosine: narrow at zero size, wider at full size. */
    private static final double JET_COS_NARROW = 0.978, JET_COS_WIDE = 0.899;

    private static final TagKey<DamageType> MAGIC_POWER = TagKey.create(Registries.DAMAGE_TYPE,
            MelmeLixMod.id("is_magic_power"));
    private static final TagKey<DamageType> BOSS_POWER = TagKey.create(Registries.DAMAGE_TYPE,
            MelmeLixMod.id("boss_power"));

    private static final DustColorTransitionOptions EMBERS =
            new DustColorTransitionOptions(RealityFx.RED, new Vector3f(0.5f, 0.08f, 0.75f), 1.4f);

    private static final class Lens {
        /**
         * Server tick when raised. Hold age and the cooldown come from it.
         */
        final int start;
        float drunk;
        /**
         * Starts far in the past so the first absorbed hit always flares.
         */
        int lastFx = -100;
        /**
         * Server tick of the last beam hit; -1 means none yet.
         */
        int beamTick = -1;
        float beamThisTick;
        Lens(int start) { this.start = start; }
    }

    /** The charged jet: remaining damage pool, ticks left and ticks burned so far. */
    private static final class Jet {
        float pool;
        int ticks, age;
    }

    /**
     * Server-side state keyed by player UUID, touched only from server events and ticks. A player
     * has at most one lens and one jet.
     */
    private static final Map<UUID, Lens> LENSES = new HashMap<>();
    private static final Map<UUID, Jet> JETS = new HashMap<>();
    /** Client-side set of entity ids with a raised lens, kept current by payloads. */
    public static final Set<Integer> CLIENT_ACTIVE = ConcurrentHashMap.newKeySet();

    private InfernoInversion() {}

    public static void register() {
        ServerAbilities.register(GemAbility.INFERNO_INVERSION, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                if (started) {
                    raise(player);
                }
                Lens lens = LENSES.get(player.getUUID());
                if (lens == null) {
                    return;
                }
                // Hold age counts from the server tick the lens was raised. Reaching MAX_HOLD
                // lowers it with the full 600 tick cooldown.
                int age = player.server.getTickCount() - lens.start;
                if (age >= MAX_HOLD) {
                    lower(player);
                    return;
                }
                catchShots(player);
                // Hum every 30 ticks, at ages 15, 45, 75 and so on.
                if (age % 30 == 15) {
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.9f, 1.4f);
                }
            }

            @Override
            public void release(ServerPlayer player) {
                lower(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return LENSES.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    private static void raise(ServerPlayer player) {
        // Raising is ignored while a lens is already up or the ability is cooling down. In that
        // case hold() below finds no lens and does nothing.
        if (LENSES.containsKey(player.getUUID())
                || !ServerAbilities.isReady(player, GemAbility.INFERNO_INVERSION)) {
            return;
        }
        LENSES.put(player.getUUID(), new Lens(player.server.getTickCount()));
        send(player, 1, 0, 0.0f);
        ServerLevel level = player.serverLevel();
        Vec3 centre = lens(player, 1.0f);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 1.0f, 0.7f);
        level.sendParticles(EMBERS, centre.x, centre.y, centre.z, 20, 0.5, 0.5, 0.5, 0.02);
    }

    private static void lower(ServerPlayer player) {
        // Removing first makes a second lower, whether from release after a timeout or a logout, a
        // no-op. That way the cooldown starts only once.
        Lens lens = LENSES.remove(player.getUUID());
        if (lens == null) {
            return;
        }
        send(player, 0, 0, 0.0f);
        int held = player.server.getTickCount() - lens.start;
        float fraction = Mth.clamp(held / (float) MAX_HOLD, 0.0f, 1.0f);
        // Linear in hold time. Holding 80 of 160 ticks gives 200 + 400*0.5 = 400. The clamp keeps
        // it between 200 and 600.
        int cooldown = Math.round(COOLDOWN_MIN + (COOLDOWN_MAX - COOLDOWN_MIN) * fraction);
        ServerAbilities.startCooldown(player, GemAbility.INFERNO_INVERSION, cooldown);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    /**
     * Ops sent: 1 raised, 0 lowered, 2 flare with its energy, 3 jet ticks and size.
     */
    private static void send(ServerPlayer player, int op, int ticks, float strength) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new InversionPayload(player.getId(), op, ticks, strength));
    }

    // ---------- The hemisphere ----------

    /** The lens hangs a step ahead of the eyes and slightly below. */
    public static Vec3 lens(Player player, float partial) {
        return player.getEyePosition(partial)
                .add(player.getViewVector(partial).scale(LENS_OUT * player.getScale()))
                .add(0.0, -LENS_DROP * player.getScale(), 0.0);
    }

    /**
     * Jet direction: from the lens centre to whatever the view ray meets within reach (or the end of the
     * reach in open air). Falls back to the look direction when that point is too close or behind.
     */
    public static Vec3 jetDir(Player player, float partial, float size) {
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial);
        Vec3 end = eye.add(look.scale(jetRange(size)));
        var hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 target = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        Vec3 dir = target.subtract(lens(player, partial));
        // A wall under one block from the lens, or a point behind it, would give an unstable or
        // backwards direction. In that case the jet uses the plain look vector.
        if (dir.lengthSqr() < 1.0 || dir.dot(look) <= 0.0) {
            return look.normalize();
        }
        return dir.normalize();
    }

    /** Jet reach/spread at a charge fraction the client can also compute from the payload strength. */
    public static double jetRange(float size) {
        // Size 0.5 reaches 6 + 16*0.5 = 14 blocks. Out-of-range sizes are clamped.
        return JET_RANGE + (JET_RANGE_MAX - JET_RANGE) * Mth.clamp(size, 0.0f, 1.0f);
    }

    public static double jetCos(float size) {
        // Size 0.5 gives a cone cosine of about 0.9385. A lower cosine means a wider cone.
        return JET_COS_NARROW + (JET_COS_WIDE - JET_COS_NARROW) * Mth.clamp(size, 0.0f, 1.0f);
    }

    public static boolean active(Entity entity) {
        if (!(entity instanceof Player)) {
            return false;
        }
        // Clients use the payload-fed id set, and the server uses the lens map.
        return entity.level().isClientSide
                ? CLIENT_ACTIVE.contains(entity.getId())
                : LENSES.containsKey(entity.getUUID());
    }

    public static boolean facing(Player player, Vec3 from) {
        Vec3 to = from.subtract(player.getEyePosition());
        Vec3 look = player.getViewVector(1.0f);
        // Compared horizontally; the full vectors are used only when either points straight up or down.
        Vec3 flatTo = new Vec3(to.x, 0.0, to.z);
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // When either vector points straight up or down its horizontal part vanishes, and
        // normalising it would be meaningless. The check then falls back to a full 3D front test.
        if (flatTo.lengthSqr() < 1.0e-6 || flatLook.lengthSqr() < 1.0e-6) {
            return to.dot(look) > 0.0;
        }
        // CONE_COS is cos 70 degrees, half of the 140 degree cone, compared on the horizontal
        // plane only.
        return flatTo.normalize().dot(flatLook.normalize()) >= CONE_COS;
    }

    // ---------- Beams stop at the lens sphere ----------

    /** Where a beam from {@code source} meets the lens sphere, or null if the lens does not block it. */
    public static Vec3 beamHit(Player player, Vec3 from, Vec3 to, Entity source) {
        // The lens blocks beams only from the front, never its own wielder's, and never while dead
        // or spectating.
        if (player == source || !player.isAlive() || player.isSpectator()
                || !active(player) || !facing(player, from)) {
            return null;
        }
        return BeamCut.sphere(from, to, lens(player, 1.0f), LENS_RADIUS * player.getScale());
    }

    /** Server: a beam washes over the lens and is absorbed as high-force energy, capped per tick. */
    public static void beamStruck(Player struck, Vec3 at, Entity source) {
        if (!(struck instanceof ServerPlayer player)) {
            return;
        }
        Lens lens = LENSES.get(player.getUUID());
        if (lens == null) {
            return;
        }
        int now = player.server.getTickCount();
        if (lens.beamTick != now) {
            lens.beamTick = now;
            lens.beamThisTick = 0.0f;
        }
        // The per-tick total resets whenever the server tick changes. Within one tick the first
        // two beam hits give 2 each, the third gives 1, and later ones give nothing.
        float add = Math.min(BEAM_TICK, BEAM_TICK_CAP - lens.beamThisTick);
        if (add <= 0.0f) {
            return;
        }
        lens.beamThisTick += add;
        absorb(player, lens, add, true, at);
    }

    // ---------- Shots and hits absorbed by the lens ----------

    /**
     * Sweeps the space around the lens: any shot inside the catch radius, in front of the wielder and moving
     * towards them is consumed (tridents are stopped instead) and its energy absorbed.
     */
    private static void catchShots(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Lens lens = LENSES.get(player.getUUID());
        Vec3 centre = lens(player, 1.0f);
        double radius = CATCH_RADIUS * player.getScale();
        for (Entity entity : level.getEntities((Entity) null,
                new AABB(centre, centre).inflate(radius + 2.0), Entity::isAlive)) {
            float energy = shotEnergy(entity, player);
            if (energy <= 0.0f) {
                continue;
            }
            Vec3 velocity = entity.getDeltaMovement();
            // A shot must be inside the catch sphere, moving toward the wielder's eyes, and in
            // front. Shots flying away or passing behind are left alone.
            if (entity.position().distanceToSqr(centre) > radius * radius
                    || velocity.dot(player.getEyePosition().subtract(entity.position())) <= 0.0
                    || !facing(player, entity.position())) {
                continue;
            }
            drink(entity);
            absorb(player, lens, energy, false, entity.position());
        }
    }

    /** What a shot in front of the lens is worth; 0 means it passes (own shots, relic holders, non-shots). */
    private static float shotEnergy(Entity entity, ServerPlayer player) {
        if (entity instanceof Projectile projectile) {
            // A player's own shots and relic-held projectiles pass through untouched.
            if (projectile.getOwner() == player || RealityFx.holdsRelic(projectile)) {
                return 0.0f;
            }
            if (projectile instanceof ThrownTrident) {
                return 8.0f;
            }
            if (projectile instanceof AbstractArrow arrow) {
                double speed = arrow.getDeltaMovement().length();
                // Arrows scale with speed times base damage, with at least 2. Nearly stopped
                // arrows pass through.
                return speed < 0.1 ? 0.0f : (float) Math.max(2.0, speed * arrow.getBaseDamage());
            }
            if (projectile instanceof LargeFireball) {
                return 9.0f;
            }
            if (projectile instanceof AbstractHurtingProjectile) {
                return 6.0f;
            }
            // Any other projectile is worth 4 while it still moves. A resting one passes.
            return projectile.getDeltaMovement().lengthSqr() > 0.01 ? 4.0f : 0.0f;
        }
        UUID self = player.getUUID();
        if (entity instanceof MagicOrbEntity orb) {
            return self.equals(orb.ownerId()) ? 0.0f : 8.0f;
        }
        if (entity instanceof BulletEntity bullet) {
            return self.equals(bullet.ownerId()) ? 0.0f : 5.0f;
        }
        if (entity instanceof PowerMissileEntity missile) {
            return self.equals(missile.ownerId()) ? 0.0f : 10.0f;
        }
        if (entity instanceof FrostShardEntity shard) {
            return self.equals(shard.ownerId()) ? 0.0f : 6.0f;
        }
        return 0.0f;
    }

    /** Tridents are stopped in place; every other consumed shot is removed. */
    private static void drink(Entity entity) {
        if (entity instanceof ThrownTrident) {
            entity.setDeltaMovement(Vec3.ZERO);
            // Flags the changed velocity so it is sent to clients.
            entity.hurtMarked = true;
        } else {
            entity.discard();
        }
    }

    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        // Quick exit when no lens is raised anywhere.
        if (LENSES.isEmpty() || event.isCanceled()
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Lens lens = LENSES.get(player.getUUID());
        Projectile shot = event.getProjectile();
        if (lens == null || !facing(player, shot.position())) {
            return;
        }
        float energy = shotEnergy(shot, player);
        if (energy <= 0.0f) {
            return;
        }
        // Cancelling the impact keeps the hit from landing before the shot is consumed.
        event.setCanceled(true);
        drink(shot);
        absorb(player, lens, energy, false, shot.position());
    }

    /**
     * Ranged damage from the front is cancelled and absorbed while the lens is up. Runs at high priority so
     * it sees the damage before normal-priority handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Same quick exit. Non-player victims are never affected.
        if (LENSES.isEmpty() || event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Lens lens = LENSES.get(player.getUUID());
        DamageSource src = event.getSource();
        // Damage that bypasses invulnerability is never absorbed, even from the front.
        if (lens == null || !ranged(src, player) || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        boolean lightning = src.is(DamageTypeTags.IS_LIGHTNING);
        Vec3 from = src.getSourcePosition();
        if (from == null && src.getEntity() != null) {
            from = src.getEntity().position();
        }
        // Lightning is absorbed from any side. Damage with no known origin is also absorbed, and
        // its flare is placed at the lens.
        if (!lightning && from != null && !facing(player, from)) {
            return;                                              // a blow to the back still lands
        }
        event.setCanceled(true);
        // Only lightning, beams and sonic booms get the high-force doubling.
        boolean high = lightning || ShieldDefence.beam(src) || src.is(DamageTypes.SONIC_BOOM);
        absorb(player, lens, event.getAmount(), high, from == null ? lens(player, 1.0f) : from);
    }

    /**
     * What the lens eats: lightning, projectiles, beams, shots from non-living entities and power attacks
     * from beyond melee reach; never melee, thorns or stings.
     */
    static boolean ranged(DamageSource src, ServerPlayer holder) {
        if (src.is(DamageTypes.MOB_ATTACK) || src.is(DamageTypes.PLAYER_ATTACK)
                || src.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || src.is(DamageTypes.THORNS)
                || src.is(DamageTypes.STING)) {
            return false;
        }
        if (src.is(DamageTypeTags.IS_LIGHTNING) || src.is(DamageTypeTags.IS_PROJECTILE)
                || ShieldDefence.beam(src)) {
            return true;
        }
        Entity direct = src.getDirectEntity();
        Entity cause = src.getEntity();
        // Explosions count only when a projectile caused them. Other explosions fall through as
        // not ranged.
        if (src.is(DamageTypeTags.IS_EXPLOSION) && !(direct instanceof Projectile)) {
            return false;
        }
        // A non-living direct entity that differs from the attacker, such as a thrown or fired
        // object, counts as ranged.
        if (direct != null && direct != cause && !(direct instanceof LivingEntity)) {
            return true;
        }
        boolean power = src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypes.SONIC_BOOM) || src.is(DamageTypes.DRAGON_BREATH)
                || src.is(DamageTypes.FIREBALL)
                || src.is(MAGIC_POWER) || src.is(BOSS_POWER);
        // Power damage with no causing entity is not absorbed.
        if (power && cause != null) {
            if (src.is(DamageTypes.SONIC_BOOM)) {
                return true;                                     // sonic booms count at any distance
            }
            // Power attacks count only from beyond melee reach. A cause 0.6 wide must be more than
            // 3.6 blocks away.
            double reach = 3.0 + cause.getBbWidth();
            return cause.distanceToSqr(holder) > reach * reach;
        }
        return false;
    }

    // ---------- Charge, jet, FX ----------

    /**
     * Logs one absorbed hit. High-force energy is doubled and each hit is capped at ENERGY_CAP. The energy
     * feeds the jet's pool and lengthens its burn time; a fresh jet roars as it starts. The lens flares at
     * most every 3 ticks.
     */
    private static void absorb(ServerPlayer player, Lens lens, float amount, boolean high, Vec3 at) {
        // High-force energy is doubled before the cap. For example, 25 high becomes 50, which is
        // cut to 40. Zero or negative amounts are dropped, so they neither start nor extend a jet.
        float energy = Math.min(ENERGY_CAP, amount * (high ? HIGH : 1.0f));
        if (energy <= 0.0f) {
            return;
        }
        lens.drunk += energy;
        Jet jet = JETS.computeIfAbsent(player.getUUID(), uuid -> new Jet());
        // This must be read before ticks are added below, or no jet would ever count as new and
        // the roar would never play.
        boolean fresh = jet.ticks <= 0;
        jet.pool += energy * RETURN;
        // Burn time grows with each hit. A 10-energy hit adds 12 + 8 = 20 ticks. Stacked hits
        // never push it past JET_MAX (100).
        jet.ticks = Math.min(JET_MAX, jet.ticks + 12 + Math.round(energy * 0.8f));
        ServerLevel level = player.serverLevel();
        int now = player.server.getTickCount();
        Vec3 centre = lens(player, 1.0f);
        // Flare effects are throttled to once every 3 ticks. The jet update below is sent on every
        // hit.
        if (now - lens.lastFx >= 3) {
            lens.lastFx = now;
            send(player, 2, 0, energy);
            level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.5f, 0.45f);
            level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.PLAYERS, 0.9f, 0.5f);
            level.sendParticles(EMBERS, centre.x, centre.y, centre.z, 12, 0.35, 0.35, 0.35, 0.05);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.05);
        }
        send(player, 3, jet.ticks, size(jet.pool));
        if (fresh) {                                             // a new jet starts
            roar(level, centre, size(jet.pool));
        }
    }

    /** Charge fraction from the pool: square-root curve, clamped to 0.15..1. */
    private static float size(float pool) {
        // Pool 60 gives 1.0 and pool 15 gives 0.5. A tiny pool still reads as 0.15, so even a weak
        // jet has some reach and spread.
        return Mth.clamp((float) Math.sqrt(pool / 60.0f), 0.15f, 1.0f);
    }

    private static void roar(ServerLevel level, Vec3 centre, float size) {
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f + size, 0.5f);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, 0.8f + size, 0.55f);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    // ---------- Jet drain, server authoritative ----------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (JETS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Iterates over a copy because entries are removed inside the loop.
        for (var entry : new ArrayList<>(JETS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Jet jet = entry.getValue();
            // A jet ends when its owner is gone or dead, its time runs out, or its pool is nearly
            // spent. Whichever comes first drops the entry.
            if (player == null || !player.isAlive() || jet.ticks <= 0 || jet.pool <= 0.01f) {
                JETS.remove(entry.getKey());
                continue;
            }
            if (jet.age % JET_HIT_EVERY == 0) {
                // Spreads what is left of the pool evenly over the bursts still to come. For
                // example, pool 30 with 20 ticks left gives 30*4/20 = 6 per burst, which covers
                // five bursts. The max() keeps the divisor at least JET_HIT_EVERY, so with 4 or
                // fewer ticks left the whole remaining pool goes in one burst, and it never
                // divides by zero.
                float hit = jet.pool * JET_HIT_EVERY / Math.max(JET_HIT_EVERY, jet.ticks);
                burn(player, hit, size(jet.pool));
                jet.pool -= hit;
            }
            if (jet.age % 10 == 9) {
                Vec3 centre = lens(player, 1.0f);
                player.serverLevel().playSound(null, centre.x, centre.y, centre.z,
                        SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.5f, 0.6f);
                player.serverLevel().playSound(null, centre.x, centre.y, centre.z,
                        SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.6f, 0.45f);
            }
            jet.age++;
            jet.ticks--;
        }
    }

    /**
     * One burst of the jet: every touchable, non-allied living entity inside the cone with a clear line from
     * the lens is set on fire and hurt, scaled by the wielder's offense. Fire-immune targets take half as
     * generic reality damage instead.
     */
    private static void burn(ServerPlayer player, float damage, float size) {
        ServerLevel level = player.serverLevel();
        Vec3 from = lens(player, 1.0f);
        Vec3 dir = jetDir(player, 1.0f, size);
        double range = jetRange(size);
        double cos = jetCos(size);
        float amount = damage * RealityFx.offense(player);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(range + 1.0), candidate -> candidate != player
                        && candidate.isAlive() && !candidate.isSpectator()
                        && !candidate.isAlliedTo(player)
                        && RealityFx.touchable(candidate, player))) {
            Vec3 centre = entity.getBoundingBox().getCenter();
            Vec3 to = centre.subtract(from);
            double dist = to.length();
            // Range is measured to the target's centre, extended by half its width. Near-zero
            // distances are skipped before dividing by dist below.
            if (dist > range + entity.getBbWidth() * 0.5 || dist < 1.0e-4) {
                continue;
            }
            // Targets closer than their own width are hit even outside the cone, so something
            // pressed against the lens still burns.
            if (to.scale(1.0 / dist).dot(dir) < cos && dist > entity.getBbWidth()) {
                continue;                                        // outside the cone (near-contact always coats)
            }
            var blocked = level.clip(new ClipContext(from, centre, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (blocked.getType() != HitResult.Type.MISS) {
                continue;                                        // a wall ate the breath
            }
            // Clears hurt immunity so bursts every 4 ticks are not swallowed by the previous hit's
            // invulnerability window.
            entity.invulnerableTime = 0;
            if (entity.fireImmune()) {
                // Fire-immune targets skip ignition and take half as reality damage.
                entity.hurt(RealityFx.source(player), amount * 0.5f);
            } else {
                entity.igniteForSeconds(4.0f + 4.0f * size);
                // Fire damage is credited to the wielder as both direct and causing entity.
                entity.hurt(ModDamage.source(level, DamageTypes.IN_FIRE, player, player), amount);
            }
            level.sendParticles(ParticleTypes.FLAME, centre.x, centre.y, centre.z, 6,
                    entity.getBbWidth() / 2.0, entity.getBbHeight() / 2.0, entity.getBbWidth() / 2.0, 0.02);
        }
    }

    // ---------- Tracking and cleanup ----------

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)
                || !(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        // Players who start seeing the wielder late get the current lens and jet state, since
        // earlier payloads never reached them.
        if (LENSES.containsKey(target.getUUID())) {
            PacketDistributor.sendToPlayer(viewer,
                    new InversionPayload(target.getId(), 1, 0, 0.0f));
        }
        Jet jet = JETS.get(target.getUUID());
        if (jet != null && jet.ticks > 0) {
            PacketDistributor.sendToPlayer(viewer, new InversionPayload(target.getId(),
                    3, jet.ticks, size(jet.pool)));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            lower(player);
        }
        LENSES.remove(event.getEntity().getUUID());
        JETS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A jet does not follow its owner across dimensions.
        JETS.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player
                && LENSES.containsKey(player.getUUID())) {
            // After a dimension change, clients there have not seen the raise, so it is sent
            // again. The jet is dropped outright.
            send(player, 1, 0, 0.0f);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops all state so nothing carries over to the next server start.
        LENSES.clear();
        JETS.clear();
    }
}
