package com.melmelix.serum.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.vibranium.VibraniumShields;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The shield slam, the serum's area heavy.
 *
 * <p>The soldier drives down onto the ground shield-first. Fall distance is cleared while
 * diving. The impact deals area damage scaled by drop height, bursts dust and shockwave
 * particles, and after a mid-air dive goes into the landing roll.
 *
 * <p>Two modes, one impact: pressed on the ground it is a short hop followed by the dive;
 * pressed mid-air it is a straight dive at the ground.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldSlam {
    /** Upward hop velocity for a grounded launch. */
    public static final double HOP = 0.75;
    /** Downward dive speed (blocks per tick). */
    public static final double DIVE = 1.80;
    /** Flat impact damage before drop-height scaling. */
    public static final float BASE = 8.0f;
    /** Extra damage per block of drop. */
    public static final float PER_BLOCK = 1.6f;
    /** Damage cap. */
    public static final float MAX = 40.0f;
    /** Impact shockwave radius for a grounded slam. */
    public static final double RING_GROUND = 2.2;
    /** Impact radius cap for a mid-air dive (grows with the drop). */
    public static final double RING_AIR = 4.5;
    /** Hard cap on a slam's life. */
    public static final int TIMEOUT = 120;
    /** Animation length in ticks. */
    public static final int ANIM_LENGTH = 20;
    /** Animation tick at which the shield lands — where impact aligns. */
    public static final int ANIM_IMPACT = 9;
    /** Ticks after impact before the roll starts. */
    public static final int ROLL_DELAY = 4;
    /** Ticks after which the upward phase always gives over to the fall. */
    private static final int RISE_MAX = 7;

    /**
     * Per-player state for one slam in flight. peak is the highest Y seen, and age counts ticks
     * since the press.
     */
    private static final class Slam {
        boolean rising; // grounded launch still in its hop
        boolean air;
        double peak;
        int age;
    }

    /**
     * Only touched from server player ticks and handlers. The logout hook and every end condition
     * remove the entry, so a stale one cannot block a new slam.
     */
    private static final Map<UUID, Slam> SLAMS = new HashMap<>();

    private ShieldSlam() {}

    /** Registers the slam handler. */
    public static void register() {
        ServerAbilities.register(GemAbility.SERUM_SLAM, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return ShieldSlam.start(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // Reports 1 while a slam is in flight, 0 otherwise.
                return SLAMS.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /** True while this player's slam is in flight. */
    public static boolean slamming(ServerPlayer player) {
        return SLAMS.containsKey(player.getUUID());
    }

    private static boolean start(ServerPlayer player) {
        // Only one slam per player at a time. A second press during flight is refused.
        if (!SoldierMoves.able(player) || SLAMS.containsKey(player.getUUID())) return false;
        if (player.isInWater() || player.isInLava()) return false;
        // ready may move a shield from the inventory into a hand as a side effect before the slam
        // begins.
        if (!SerumShield.ready(player)) {
            SerumShield.tellNeeded(player);
            return false;
        }
        Slam s = new Slam();
        s.air = !player.onGround();
        s.rising = !s.air;
        // Starting height for the drop. The tick handler raises it while hopping so damage counts
        // from the top of the hop.
        s.peak = player.getY();
        Vec3 vel = player.getDeltaMovement();
        if (s.rising) {
            // Hop: damp the drift and rise before the dive.
            player.setDeltaMovement(vel.x * 0.5, HOP, vel.z * 0.5);
        } else {
            // Dive: kill most of the drift and drive down.
            player.setDeltaMovement(vel.x * 0.4, -DIVE, vel.z * 0.4);
        }
        // Forces the velocity change to be sent to the client, which otherwise predicts its own
        // motion.
        player.hurtMarked = true;
        SLAMS.put(player.getUUID(), s);

        // Time the clip so its impact frame lines up with the predicted landing.
        int toImpact = s.air ? airTicks(player) : hopTicks();
        // Delays the clip so its impact frame falls on the landing tick. Example: a 5-tick drop
        // gives 5 + 20 - 9 = 16. With no ground found (-1) it plays with no delay.
        SoldierAnims.play(player, SoldierMove.SLAM,
            toImpact < 0 ? 0 : toImpact + ANIM_LENGTH - ANIM_IMPACT);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 0.7f);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Slam s = SLAMS.get(player.getUUID());
        if (s == null) return;
        // Age counts up before the checks, so the first handled tick is age 1.
        s.age++;
        // Water, lava, flight, riding, spectating, death or running past TIMEOUT end the slam
        // silently, with no impact.
        if (!player.isAlive() || player.isSpectator() || player.isInWater() || player.isInLava()
                || player.getAbilities().flying || player.isPassenger() || s.age > TIMEOUT) {
            SLAMS.remove(player.getUUID());
            return;
        }
        s.peak = Math.max(s.peak, player.getY());
        Vec3 vel = player.getDeltaMovement();

        if (s.rising) {
            // The hop rises briefly, then the dive takes over.
            if (s.age >= RISE_MAX || (s.age >= 3 && vel.y <= 0.05)) {
                s.rising = false;
                player.setDeltaMovement(vel.x * 0.4, -DIVE, vel.z * 0.4);
                player.hurtMarked = true;
            }
            // Still hopping: there is no landing check here, since the player starts on the
            // ground.
            return;
        }

        // age >= 2 ignores ground contact on the launch tick of a mid-air press that began just
        // above the ground.
        if (player.onGround() && s.age >= 2) {
            impact(player, s);
            return;
        }
        // Falling: hold the dive speed and keep the fall distance cleared.
        if (vel.y > -DIVE * 0.8) {
            player.setDeltaMovement(vel.x * 0.9, -DIVE, vel.z * 0.9);
            player.hurtMarked = true;
        }
        // Cleared every falling tick so vanilla fall damage never applies to the slam's drop.
        player.resetFallDistance();
    }

    // ===== Timing =====

    /** Ticks until the dive reaches the ground, or -1 if {@code dropBelow} reports none. */
    private static int airTicks(ServerPlayer player) {
        double drop = SoldierMoves.dropBelow(player);
        if (drop < 0.0) return -1;
        // Rounded up and at least 1. Example: 5 blocks at 1.8 per tick gives ceil(2.78) = 3 ticks.
        return Math.max(1, (int) Math.ceil(drop / DIVE));
    }

    /** Predicted ticks from a grounded launch to impact: the hop plus the dive back down. */
    private static int hopTicks() {
        // Simulates vanilla gravity (-0.08) and drag (×0.98) from HOP. The total rise is then
        // dived back down at DIVE speed.
        double v = HOP, rise = 0.0;
        int t = 0;
        while (t < RISE_MAX) {
            t++;
            rise += v;
            // Example: 0.75 → 0.6566 → 0.5651 … until the hop's break condition is met.
            v = (v - 0.08) * 0.98;
            if (t >= 3 && v <= 0.05) break;
        }
        return t + Math.max(1, (int) Math.ceil(rise / DIVE));
    }

    /** Landing hook: delivers the impact if the slam is past its hop. */
    static boolean landed(ServerPlayer player, float distance) {
        Slam s = SLAMS.get(player.getUUID());
        // Ignored while still hopping, so a landing at the start of the hop does not end the slam
        // early.
        if (s == null || s.rising) return false;
        impact(player, s);
        return true;
    }

    /** Damage as a function of drop height. */
    public static float damage(double drop) {
        // Example: a 10-block drop gives 8 + 16 = 24. Drops of 20 blocks or more hit the 40 cap.
        return Mth.clamp(BASE + PER_BLOCK * (float) Math.max(0.0, drop), BASE, MAX);
    }

    private static void impact(ServerPlayer player, Slam s) {
        // Removed first so a landing hook firing again in the same tick finds no slam and cannot
        // deal damage twice.
        SLAMS.remove(player.getUUID());
        player.resetFallDistance();
        ServerLevel level = player.serverLevel();
        double drop = Math.max(0.0, s.peak - player.getY());
        // A grounded slam deals 75% damage. The mastery multiplier applies after the cap, so it
        // can push damage above MAX.
        float dmg = damage(drop) * (s.air ? 1.0f : 0.75f) * SerumMastery.damageMul(player);
        // The mid-air radius grows 0.08 per block from 2.6, reaching the 4.5 cap at about 24
        // blocks of drop.
        double ring = s.air ? Math.min(RING_AIR, 2.6 + drop * 0.08) : RING_GROUND;
        double kb = 0.6 + Math.min(1.2, drop / 20.0);

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(ring, 1.5, ring),
                o -> o != player && o.isAlive() && !o.isSpectator())) {
            if (PowerBlast.spared(e, player)) continue;
            // Horizontal distance only; height is limited by the 1.5 vertical inflate of the
            // search box.
            Vec3 away = e.position().subtract(player.position()).multiply(1, 0, 1);
            double d = away.length();
            // The search box is square, so this trims its corners to a circle, widened by half the
            // target's width.
            if (d > ring + e.getBbWidth() * 0.5) continue;
            boolean under = d < 0.6 + e.getBbWidth() * 0.5;
            // Targets right under the player take full damage. Others take 25–70%, falling off
            // with distance.
            float f = under ? 1.0f : Mth.clamp(1.0f - (float) (d / (ring + 1.0)), 0.25f, 0.7f);
            e.hurt(player.damageSources().playerAttack(player), dmg * f);
            // Fallback direction for a target at the exact same spot, avoiding a division by zero.
            Vec3 dir = d < 0.001 ? new Vec3(1, 0, 0) : away.scale(1.0 / d);
            // knockback pushes away from the given point, so the direction is negated to send
            // targets outward.
            e.knockback(kb * (under ? 0.6 : 1.0), -dir.x, -dir.z);
            e.setDeltaMovement(e.getDeltaMovement().add(0, 0.25, 0));
            e.hurtMarked = true;
        }

        // Sound and particle strength grow with drop and reach full at 25 blocks.
        float force = (float) Math.min(1.0, drop / 25.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            VibraniumShields.SLAM.get(), SoundSource.PLAYERS,
            1.0f + force, 0.95f - 0.10f * force + player.getRandom().nextFloat() * 0.08f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.35f + 0.4f * force, 1.3f - 0.3f * force);
        SoldierMoves.dust(level, player, 14 + (int) (14 * force));
        // A ring of crits outward.
        int pts = 20;
        for (int i = 0; i < pts; i++) {
            double ang = 2 * Math.PI * i / pts;
            level.sendParticles(ParticleTypes.CRIT, player.getX() + Math.cos(ang) * ring * 0.8,
                player.getY() + 0.2, player.getZ() + Math.sin(ang) * ring * 0.8, 1, 0.05, 0.05, 0.05, 0.05);
        }
        if (drop > 6.0) {
            level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 0.3, player.getZ(),
                1, 0.0, 0.0, 0.0, 0.0);
        }

        SoldierAnims.impact(player, SoldierMove.SLAM);
        // Only a mid-air dive rolls afterwards; a grounded hop-slam does not.
        if (s.air) SoldierMoves.rollLater(player, ROLL_DELAY);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SLAMS.remove(event.getEntity().getUUID());
    }
}
