package com.melmelix.storm;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.Terrain;
import com.melmelix.storm.charge.ThunderTier;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Stormbreaker's downward strike. On the ground it springs up, hangs a moment, then dives;
 * airborne, it dives at once. The crash makes a crater and throws a shockwave ring that damages
 * and knocks back everything it reaches, scaled by how far the player fell.
 *
 * <p>The slammer's own landing, and any fall shortly after it, is cancelled.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GodSlam {

    private GodSlam() {}

    /** Shockwave reach, in blocks. */
    public static final double RADIUS = 26;

    /** Ring expansion, in blocks per tick. */
    public static final double RING_SPEED = 2.2;

    /** Crater shape. */
    public static final double CRATER = 4.0;
    public static final double CRATER_DEPTH = 2.0;

    /** Base shockwave damage. */
    public static final float BASE = 12.0f;

    /** Bonus damage per block fallen. */
    public static final float PER_BLOCK = 0.4f;
    /** Cap on the counted drop, in blocks. */
    public static final double MAX_DROP = 30.0;

    /** How many ticks the spring lasts before the dive. */
    public static final int LEAP_TICKS = 16;
    /** How many ticks the dive may last before it lands regardless. */
    public static final int MAX_DIVE = 80;

    public static final double LEAP_SPEED = 1.5;
    public static final double DIVE_SPEED = 2.6;

    /** Dome radius, in blocks. */
    public static final float DOME = 9.0f;

    /** Forward offset of the striking axe, in blocks. */
    public static final double AXE_REACH = 1.1;

    /** Ticks after landing during which falls are still cancelled. */
    private static final int SAFE_AFTER = 20;

    /** Which half of the strike a slam is in: the spring or the dive. */
    private enum Phase {
        LEAP, DIVE
    }

    /** A slam in progress: its phase, ticks spent in it, and the highest Y reached. */
    private static final class Slam {
        Phase phase;
        int ticks;
        double peak;
    }

    /** A rolling shockwave. */
    private static final class Ring {
        final ServerLevel level;
        final UUID owner;
        final Vec3 centre;
        final float damage;
        double radius;
        final Set<Integer> hit = new HashSet<>();

        Ring(ServerLevel level, UUID owner, Vec3 centre, float damage) {
            this.level = level;
            this.owner = owner;
            this.centre = centre;
            this.damage = damage;
        }
    }

    /** Slams in progress, by caster. */
    private static final Map<UUID, Slam> SLAMS = new HashMap<>();

    /** Rolling shockwaves, every caster's, ticked independently. */
    private static final List<Ring> RINGS = new ArrayList<>();

    /** Until when each slammer's falls are cancelled: no deadline during the slam, then a
     * deadline a short while after the impact so later falls count again. */
    private static final Map<UUID, Long> SAFE = new HashMap<>();

    /** Wires the god slam into the server ability registry. */
    public static void register() {
        ServerAbilities.register(
                GemAbility.GOD_SLAM,
                new AbilityHandler() {
                    @Override
                    public boolean press(ServerPlayer player) {
                        return GodSlam.start(player);
                    }

                    @Override
                    public int state(ServerPlayer player) {
                        // Reports 1 through both the spring and the dive. A shockwave still
                        // rolling after impact does not count.
                        return SLAMS.containsKey(player.getUUID()) ? 1 : 0;
                    }
                });
    }

    /** Begins the slam: a spring if the player is on the ground, a dive from the current height
     * if not. Returns whether a slam started. */
    private static boolean start(ServerPlayer player) {
        // A player can have only one slam at a time.
        if (SLAMS.containsKey(player.getUUID()) || player.isPassenger() || player.isSpectator()) {
            return false;
        }
        // Only with the Stormbreaker in hand.
        if (!StormArts.holds(player, Weapon.STORMBREAKER)) {
            return false;
        }
        if (Flight.isFlying(player)) {
            Flight.stop(player);
        }
        Slam s = new Slam();
        s.peak = player.getY();
        ServerLevel level = player.serverLevel();

        if (player.onGround()) {
            // The spring: launch upward with a bolt at the feet.
            s.phase = Phase.LEAP;
            player.setDeltaMovement(0, LEAP_SPEED, 0);
            // Marks the player so the new velocity is sent to the client.
            player.hurtMarked = true;
            Vec3 at = player.position();
            StormArts.send(level, at, new StormFxPayload(
                    4, 0, player.getId(),
                    at.x, at.y, at.z, 0, 0, 0, 18.0f));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 1.2f, 1.2f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.PLAYERS, 1.0f, 0.9f);
            level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.1, at.z,
                    16, 0.5, 0.05, 0.5, 0.08);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.2, at.z,
                    30, 0.6, 0.2, 0.6, 0.3);
        } else {
            // Already airborne: dive straight away.
            s.phase = Phase.DIVE;
        }
        SLAMS.put(player.getUUID(), s);
        // Long.MAX_VALUE means falls stay cancelled for the whole slam. It is replaced by a real
        // deadline at impact or when the slam is cut short.
        SAFE.put(player.getUUID(), Long.MAX_VALUE);
        // Ready pose.
        pose(player, 1);
        // Fall distance gathered before the slam must not count on landing.
        player.fallDistance = 0.0f;
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips all work when nothing is active.
        if (SLAMS.isEmpty() && RINGS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Slam>> it = SLAMS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Slam> e = it.next();
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            // A dead, spectating, mounted or offline player ends the slam without an impact or
            // shockwave.
            if (p == null || !p.isAlive() || p.isSpectator() || p.isPassenger()) {
                it.remove();
                if (p != null) {
                    // Cut short: keep fall protection briefly and reset the pose.
                    SAFE.put(p.getUUID(), p.serverLevel().getGameTime() + SAFE_AFTER);
                    pose(p, 0);
                }
                continue;
            }
            Slam s = e.getValue();
            s.ticks++;
            // The peak is tracked every tick so the drop measures from the top of the spring, not
            // from where the slam started.
            s.peak = Math.max(s.peak, p.getY());
            // Fall distance is zeroed every tick so the dive itself never builds fall damage.
            p.fallDistance = 0.0f;

            if (s.phase == Phase.LEAP) {
                if (s.ticks >= LEAP_TICKS) {
                    s.phase = Phase.DIVE;
                    // Ticks restart here so MAX_DIVE counts from the start of the dive, not from
                    // the start of the spring.
                    s.ticks = 0;
                    p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                            ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 1.0f, 0.7f);
                }
                continue;
            }

            // The dive: held straight down until something stops it.
            p.setDeltaMovement(0, -DIVE_SPEED, 0);
            p.hurtMarked = true;
            ServerLevel level = p.serverLevel();
            if (s.ticks % 2 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 0.8, p.getZ(),
                        4, 0.3, 0.6, 0.3, 0.05);
            }
            // The landing check waits past the first dive tick, because onGround still reflects
            // where the player was before the downward push took effect. A dive that never meets
            // ground, water or lava still lands after MAX_DIVE ticks, at tick 81.
            if ((s.ticks > 1 && (p.onGround() || p.isInWater() || p.isInLava()))
                    || s.ticks > MAX_DIVE) {
                it.remove();
                impact(p, s);
            }
        }
        // Rings are ticked after slams, so a ring made by an impact this tick starts expanding at
        // once.
        tickRings(event.getServer());
    }

    /** The crash: makes the crater and throws the shockwave. */
    private static void impact(ServerPlayer p, Slam s) {
        ServerLevel level = p.serverLevel();
        Vec3 feet = p.position();
        // The axe comes down just ahead of the body; the impact centres on the ground there.
        float body = p.yBodyRot * Mth.DEG_TO_RAD;
        // A yaw of 0 faces +Z, so (-sin, cos) of the body yaw is the forward direction.
        Vec3 ahead = feet.add(-Mth.sin(body) * AXE_REACH, 0.0, Mth.cos(body) * AXE_REACH);
        Vec3 contact = StormArts.ground(level, ahead, 1, 3);
        // If no ground is found near the spot ahead, the feet height is used instead.
        Vec3 at = contact != null ? contact : new Vec3(ahead.x, feet.y, ahead.z);
        // The landing must not hurt the slammer: keep protection for a short while after it.
        SAFE.put(p.getUUID(), level.getGameTime() + SAFE_AFTER);
        p.fallDistance = 0.0f;
        // Stop the dive's momentum.
        double landed = feet.y;
        p.setDeltaMovement(0, 0, 0);
        p.hurtMarked = true;
        // Swings whichever hand holds the Stormbreaker, preferring the main hand.
        p.swing(StormArts.is(p.getMainHandItem(), Weapon.STORMBREAKER) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);

        // Counted drop is the highest Y reached minus the landing Y, capped at MAX_DROP. For
        // example, a peak of 70 and a landing at 20 counts as 30, giving (12 + 0.4 × 30) = 24
        // before the weapon scale.
        double drop = Mth.clamp(s.peak - landed, 0, MAX_DROP);
        float ringDamage = (BASE + PER_BLOCK * (float) drop)
                * StormArts.scale(p, Weapon.STORMBREAKER);

        // Another move may take over the impact; if it does, no shockwave.
        if (BreakerMoves.onSlam.impact(p, at, ringDamage)) {
            pose(p, 2);
            return;
        }

        // The ring rolls outward over the following ticks.
        RINGS.add(new Ring(level, p.getUUID(), at, ringDamage));
        // Column and cloud effects share a seed.
        long seed = level.random.nextLong();
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160, new ChargeFxPayload(
                37, p.getId(), at.x, at.y, at.z,
                26.0f, seed, 0, ThunderTier.GOD.ordinal()));
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 200, new ChargeFxPayload(
                38, p.getId(), at.x, at.y, at.z, 70.0f, seed ^ 0x9E3779B9L, 0, ThunderTier.GOD.ordinal()));
        Terrain.crater(level, p, at, CRATER, CRATER_DEPTH, 220);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 3.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.PLAYERS, 2.5f, 0.6f);
        // Shake the screens of players nearby, harder the closer they are.
        for (ServerPlayer near : level.players()) {
            double d = near.position().distanceTo(at);
            if (d < 48) {
                // The shake is 1.3 at the centre, 0.78 at 24 blocks, and tends to 0.26 near 48
                // blocks; there is none beyond 48.
                ScreenFx.shake(near, 20,
                        1.3f * (float) (0.2 + 0.8 * (1.0 - d / 48.0)));
            }
        }

        // Slamming pose.
        pose(p, 2);
        // Shockwave and dome effects.
        StormArts.send(level, at, StormFxPayload.at(1, 0, at.x, at.y, at.z, 0, 0, 0, 26.0f));
        StormArts.send(level, at, StormFxPayload.at(5, 0, at.x, at.y, at.z, 0, 0, 0, DOME));
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z,
                2, 0.3, 0.1, 0.3, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z,
                40, 1.2, 0.3, 1.2, 0.4);
        BlockPos under = BlockPos.containing(at.x, at.y - 0.5, at.z);
        BlockState ground = level.getBlockState(under);
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.1, at.z, 60, 2.0, 0.1, 2.0, 0.3);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.2f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.0f, 1.3f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.8f, 0.5f);
    }

    /** Broadcasts the slammer's pose: 0 normal, 1 ready, 2 slamming. */
    private static void pose(ServerPlayer p, int phase) {
        StormArts.send(p.serverLevel(), p.position(), new StormFxPayload(
                6, 0, p.getId(), p.getX(), p.getY(), p.getZ(), 0, 0, 0, phase));
    }

    /** Rolls the shockwaves outward, and throws what they reach. */
    private static void tickRings(MinecraftServer server) {
        Iterator<Ring> it = RINGS.iterator();
        while (it.hasNext()) {
            Ring r = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(r.owner);
            // A ring whose owner has logged out or changed level is dropped, since damage and
            // spare checks need the owner.
            if (owner == null || owner.serverLevel() != r.level) {
                it.remove();
                continue;
            }
            // The radius grows 2.2 per tick and is capped at 26, so the ring reaches full size on
            // its 12th tick (2.2 × 12 = 26.4, capped). It sweeps that full size once before it is
            // removed.
            r.radius = Math.min(RADIUS, r.radius + RING_SPEED);
            // The box is padded 1.5 blocks beyond the radius so wide entities whose edge touches
            // the ring are found. It spans from 2 below to 3 above the centre, matching the dy
            // test below.
            AABB box = new AABB(r.centre, r.centre).inflate(r.radius + 1.5, 0, r.radius + 1.5)
                    .expandTowards(0, 3, 0)
                    .expandTowards(0, -2, 0);
            for (LivingEntity e : StormArts.living(r.level, box)) {
                // Each ring hits an entity at most once across all its ticks. Entity ids are kept
                // per ring and are only meaningful within the ring's level.
                if (r.hit.contains(e.getId()) || StormArts.spared(owner, e)) {
                    continue;
                }
                double dx = e.getX() - r.centre.x;
                double dz = e.getZ() - r.centre.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                double dy = e.getY() - r.centre.y;
                // Half the entity's width is added so a hit counts when its edge, not its middle,
                // is within the ring.
                if (d > r.radius + e.getBbWidth() * 0.5 || dy < -2 || dy > 3) {
                    continue;
                }
                r.hit.add(e.getId());
                // Full strength at the centre, easing to 40% at the edge.
                float f = (float) (1.0 - 0.6 * Math.min(1.0, d / RADIUS));
                // Clear the hurt cooldown so an earlier hit does not swallow this one.
                e.invulnerableTime = 0;
                Electric.surge(e, StormArts.blow(owner), r.damage * f);
                // Thrown up and out from the centre.
                Vec3 out = d < 0.001 ? owner.getLookAngle() : new Vec3(dx, 0.0, dz);
                StormArts.knock(e, out, 1.9 * f, 0.35 + 0.3 * f);
                r.level.sendParticles(ParticleTypes.CRIT,
                        e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 8, 0.3, 0.3, 0.3, 0.2);
            }
            if (r.radius >= RADIUS) {
                it.remove();
            }
        }
    }

    /** Cancels a slammer's falls while protection lasts, and drops expired entries. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Long until = SAFE.get(p.getUUID());
        if (until == null) {
            return;
        }
        // An expired entry is only removed on the player's next fall. Until then it stays, or
        // until logout or server stop.
        if (p.serverLevel().getGameTime() <= until) {
            event.setCanceled(true);
        } else {
            SAFE.remove(p.getUUID());
        }
    }

    /** Disconnects must not leak slams. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Rings from this player are not removed here; tickRings drops them once the owner is
        // gone.
        SLAMS.remove(event.getEntity().getUUID());
        SAFE.remove(event.getEntity().getUUID());
    }

    /** Clears all slams, rings and deadlines when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SLAMS.clear();
        RINGS.clear();
        SAFE.clear();
    }
}
