package com.melmelix.serum.moves.agility;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.serum.moves.SerumShield;
import com.melmelix.serum.moves.ShieldSlam;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.melmelix.vibranium.VibraniumShields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Kinetic Slam - the soldier's hop-slam: leap, then hammer the ground with the shield.
 *
 * Damage the Vibranium shield absorbs while guarding banks charge (capped at 1, decaying
 * if unused). Pressing the move leaps up and drives the shield down; the landing radiates
 * a shockwave sized by the banked charge, and empties it.
 *
 * Incoming damage is observed at LOWEST priority with receiveCanceled because a
 * shield-blocked hit arrives canceled.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KineticSlam {
    /** Charge banked per point of blocked damage (+1 charge per 60 absorbed HP). */
    public static final float PER_DAMAGE = 1 / 60f;
    /** Charge lost per tick once idle. */
    public static final float DECAY = 0.004f;
    /** Idle ticks before charge starts draining. */
    public static final int IDLE = 400;

    /** Shockwave size and damage: base value plus the charge-scaled part. */
    public static final double RADIUS = 4.0;
    /**
     * At full charge the radius is 4 + 8 = 12 blocks and base damage is 6 + 30 = 36 before the
     * mastery multiplier.
     */
    public static final double RADIUS_CHARGE = 8.0;
    public static final float DAMAGE = 6.0f;
    public static final float DAMAGE_CHARGE = 30.0f;

    /** Leap and drop physics. */
    public static final double HOP = 0.7; // initial rise (vanilla jump is 0.42)
    /**
     * Downward speed forced during the dive; in blocks per tick, as the landing estimates use it.
     */
    public static final double DIVE = 1.7;
    /** Safety valve: end the slam this long after launch even if nothing lands it. */
    public static final int TIMEOUT = 100;
    /** Rise cap in ticks. */
    public static final int RISE_MAX = 7;
    /** Kinetic slam animation length and impact frame, in ticks. */
    public static final int ANIM_LENGTH = 22;
    public static final int ANIM_IMPACT = 10;

    private static final class Charge {
        float value;
        /**
         * The last value sent to the client; used to skip syncs of changes under 0.01.
         */
        float sent;
        long last;
    }

    private static final Map<UUID, Charge> CHARGE = new HashMap<>();
    private static final class Slam {
        boolean rising;
        int age;
    }

    /** Mid-slam state: rising to the apex or dropping; impact fires on landing. */
    private static final Map<UUID, Slam> SLAMS = new HashMap<>();

    private KineticSlam() {
    }

    static void register() {
        ServerAbilities.register(GemAbility.SERUM_KINETIC_SLAM, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer p) {
                return KineticSlam.start(p);
            }

            @Override
            public int state(ServerPlayer p) {
                // 1 while a slam is in progress, 0 otherwise.
                return SLAMS.containsKey(p.getUUID()) ? 1 : 0;
            }
        });
    }

    /** Banked charge 0-1. */
    public static float charge(ServerPlayer p) {
        Charge c = CHARGE.get(p.getUUID());
        return c == null ? 0f : c.value;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only hits that another handler already canceled are counted; an uncanceled hit banks
        // nothing.
        if (!event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        if (!CoreSlot.serumWorn(p) || !ShieldDefence.guarding(p)
                || !VibraniumShieldItem.is(p.getUseItem()) || SoldierMoves.dodging(p)) return;
        // Hits with no source entity, such as falls, fire or starving, bank nothing.
        if (event.getSource().getEntity() == null && event.getSource().getDirectEntity() == null) return;
        float amount = event.getAmount();
        if (amount <= 0) return;
        Charge c = CHARGE.computeIfAbsent(p.getUUID(), k -> new Charge());
        // Capped at 1: blocking 30 damage adds 0.5; a 90-damage block fills the bank.
        c.value = Math.min(1f, c.value + amount * PER_DAMAGE);
        c.last = p.level().getGameTime();
        send(p, c, true);
    }

    private static void send(ServerPlayer p, Charge c, boolean force) {
        // Skips changes under 0.01, but always sends the drop to exactly 0 so the client meter
        // empties.
        if (!force && Math.abs(c.value - c.sent) < 0.01f && !(c.value == 0 && c.sent != 0)) return;
        c.sent = c.value;
        Agility.sync(p, Agility.SYNC_KINETIC, 0, c.value, List.of());
    }

    private static boolean start(ServerPlayer p) {
        if (!Agility.able(p) || !SerumMastery.unlocked(p, SerumUnlock.KINETIC_SLAM)
                || SLAMS.containsKey(p.getUUID())
                || ShieldSlam.slamming(p)) return false;
        // Needs the serum shield ready.
        if (!SerumShield.ready(p)) {
            SerumShield.tellNeeded(p);
            return false;
        }

        Slam s = new Slam();
        // A slam on the ground hops up first; one started in the air goes straight into the dive.
        s.rising = p.onGround();
        Vec3 v = p.getDeltaMovement();
        {
            // Launch: keep some horizontal drift; hop up from the ground, dive when airborne.
            p.setDeltaMovement(v.x * 0.4, s.rising ? HOP : -DIVE, v.z * 0.4);
        }

        // Forces the new velocity to be sent to the client, which drives its own movement.
        p.hurtMarked = true;
        SLAMS.put(p.getUUID(), s);
        // Phase the animation so its impact frame lines up with the landing; with no ground
        // found below, play it without phasing.
        int toImpact = s.rising ? hopTicks() : airTicks(p);
        SoldierAnims.play(p, SoldierMove.KINETIC_SLAM,
                toImpact < 0 ? 0 : toImpact + ANIM_LENGTH - ANIM_IMPACT);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Charge c = CHARGE.get(p.getUUID());
        if (c != null) {
            long now = p.level().getGameTime();
            // Decay starts only after IDLE ticks with no block: 0.004 per tick drains a full bank
            // in 250 ticks.
            if (c.value > 0 && now - c.last > IDLE) {
                c.value = Math.max(0, c.value - DECAY);
                send(p, c, false);
            }
            if (!CoreSlot.serumWorn(p) && c.value > 0) {
                c.value = 0; // charge is lost once the serum is no longer worn
                send(p, c, true);
            }
        }

        Slam s = SLAMS.get(p.getUUID());
        if (s == null) return;
        s.age++;
        // Any of these aborts the slam with no impact and leaves the charge banked.
        if (!p.isAlive() || p.isSpectator() || p.isInWater() || p.isInLava()
                || p.getAbilities().flying || p.isPassenger() || s.age > TIMEOUT) {
            SLAMS.remove(p.getUUID());
            SoldierAnims.stop(p, SoldierMove.KINETIC_SLAM);
            return;
        }
        Vec3 v = p.getDeltaMovement();
        if (s.rising) {
            // End the rise at the cap, or once it has nearly stalled at the apex.
            if (s.age >= RISE_MAX || (s.age >= 3 && v.y <= 0.05)) {
                s.rising = false;
                p.setDeltaMovement(v.x * 0.4, -DIVE, v.z * 0.4); // dive
                p.hurtMarked = true;
            }
            return;
        }
        // Falling: touching the ground resolves the slam.
        if (p.onGround() && s.age >= 2) {
            impact(p);
            return;
        }
        // Keep the dive speed up if the fall slows.
        if (v.y > -DIVE * 0.8) {
            p.setDeltaMovement(v.x * 0.9, -DIVE, v.z * 0.9);
            p.hurtMarked = true;
        }
        // Fall distance is cleared every dive tick so the landing cannot deal fall damage on any
        // path.
        p.resetFallDistance();
    }

    /**
     * A fall during the dive resolves the slam and cancels the fall event, so the landing
     * costs no health.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFall(LivingFallEvent event) {
        // HIGH priority resolves the slam before lower-priority fall handlers; a fall already
        // canceled is left alone.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        Slam s = SLAMS.get(p.getUUID());
        // A fall while still rising is left to vanilla.
        if (s == null || s.rising) return;
        impact(p);
        event.setCanceled(true);
    }

    /** Ticks until landing at dive speed from the current height, or -1 when no ground is
     *  found below the player. */
    private static int airTicks(ServerPlayer p) {
        double drop = dropBelow(p);
        if (drop < 0) return -1;
        // At least 1 tick even when standing on the ground: a 5-block drop gives ceil(5 / 1.7) = 3
        // ticks.
        return Math.max(1, (int) Math.ceil(drop / DIVE));
    }

    /** Blocks from the player's feet to the ground surface below, or -1 when nothing
     *  collidable lies within 64 blocks. */
    private static double dropBelow(ServerPlayer p) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Probes 65 blocks, the feet block down to 64 below, on the player's column only.
        for (int i = 0; i <= 64; i++) {
            at.set(p.getX(), p.getY() - i, p.getZ());
            if (!p.level().getBlockState(at).getCollisionShape(p.level(), at).isEmpty()) {
                // Distance to the top of the first collidable block, floored at 0 when the feet
                // sit inside it.
                return Math.max(0, p.getY() - (at.getY() + 1));
            }
        }
        return -1;
    }

    /** Ticks for a ground hop: the simulated rise (gravity -0.08, drag 0.98, same cutoff as
     *  onPlayerTick) plus the dive back down from the apex height. */
    private static int hopTicks() {
        // Rebuilds vanilla jump motion per tick; it must stay in step with the rise cut in
        // onPlayerTick or the animation phase drifts.
        double y = 0;
        double v = HOP;
        int t = 0;
        while (t < RISE_MAX) {
            t++;
            y += v;
            v = (v - 0.08) * 0.98;
            if (t >= 3 && v <= 0.05) { break; } // matches the ascent cap in onPlayerTick
        }
        return t + Math.max(1, (int) Math.ceil(y / DIVE));
    }

    private static void impact(ServerPlayer p) {
        // The slam is removed first so a fall event or tick in the same tick cannot land it twice.
        SLAMS.remove(p.getUUID());
        p.resetFallDistance();
        ServerLevel level = p.serverLevel();
        // computeIfAbsent makes the charge 0 for players who never blocked, giving the base
        // shockwave.
        Charge c = CHARGE.computeIfAbsent(p.getUUID(), k -> new Charge());
        float charge = c.value;
        double radius = RADIUS + RADIUS_CHARGE * charge;
        float dmg = (DAMAGE + DAMAGE_CHARGE * charge) * SerumMastery.damageMul(p);
        double push = 0.8 + 1.6 * charge;
        double lift = 0.30 + 0.40 * charge;

        int struck = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(radius, 2.5, radius),
                target -> target != p && target.isAlive() && !target.isSpectator())) {
            if (PowerBlast.spared(e, p)) continue;
            Vec3 d = e.position().subtract(p.position()).multiply(1, 0, 1);
            double dist = d.length();
            // The box query is square; this keeps a circle, widened by half the target's width so
            // large mobs at the edge still count.
            if (dist > radius + e.getBbWidth() * 0.5) continue;
            // Falloff from full strength at the centre to half at the edge: at half the radius the
            // share is 0.75.
            float share = Mth.clamp(1f - 0.5f * (float) (dist / radius), 0.5f, 1f);
            e.hurt(p.damageSources().playerAttack(p), dmg * share);
            // A target directly on the player gets pushed along +X so the push direction never
            // comes from a zero-length vector.
            Vec3 n = dist < 1.0e-3 ? new Vec3(1, 0, 0) : d.scale(1 / dist);
            e.knockback(push * share, -n.x, -n.z);
            e.setDeltaMovement(e.getDeltaMovement().add(0, lift * share, 0));
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    20 + (int) (30 * charge), 2, false, false));
            e.hurtMarked = true;
            struck++;
        }

        // Blast sounds and particles, scaled by the charge.
        float heavy = charge;
        level.playSound(null, p.getX(), p.getY(), p.getZ(), VibraniumShields.SLAM.get(),
                SoundSource.PLAYERS, 1.2f + heavy, 0.85f - 0.15f * heavy);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.4f + 0.6f * heavy, 1.2f - 0.4f * heavy);
        // Low anvil thud layered under the blast.
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.35f, 0.5f);
        cracks(level, p, radius);
        SoldierMoves.dust(level, p, 16);
        int ringPts = 24 + (int) (24 * heavy);
        for (int i = 0; i < ringPts; i++) {
            double a = Math.PI * 2 * i / ringPts;
            level.sendParticles(ParticleTypes.CRIT,
                    p.getX() + Math.cos(a) * radius * 0.9, p.getY() + 0.2, p.getZ() + Math.sin(a) * radius * 0.9,
                    1, 0.05, 0.05, 0.05, 0.05);
        }
        if (heavy > 0.4f) {
            level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 0.3, p.getZ(), 1, 0, 0, 0, 0);
        }
        SoldierAnims.impact(p, SoldierMove.KINETIC_SLAM);

        // XP only when something was hit, capped at 10: three targets at charge 0.5 give 2 + 4.5 +
        // 3 = 9.5.
        if (struck > 0) Agility.award(p, Math.min(10, 2f + struck * 1.5f + 6f * charge), "kinetic_slam", false);
        // The bank is spent on every landing, even when nothing was hit.
        c.value = 0; // the hit spent the bank
        send(p, c, true);
    }

    /** Rings of ground-block particles spreading out to the shockwave radius. */
    private static void cracks(ServerLevel level, ServerPlayer p, double radius) {
        for (double r = 1.0; r <= radius; r += 1.0) {
            // About 5 particles per block of circumference; the r * 0.37 offset turns each ring so
            // the spokes do not line up.
            int n = (int) (r * 5);
            for (int i = 0; i < n; i++) {
                double a = Math.PI * 2 * (i + r * 0.37) / n;
                double x = p.getX() + Math.cos(a) * r;
                double z = p.getZ() + Math.sin(a) * r;
                BlockPos below = BlockPos.containing(x, p.getY() - 0.2, z);
                BlockState ground = level.getBlockState(below);
                // Air under a ring point falls back to dirt particles, since air makes no visible
                // block particle.
                if (ground.isAir()) ground = Blocks.DIRT.defaultBlockState();
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x, p.getY() + 0.05, z, 2, 0.15, 0.02, 0.15, 0.1);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are cleared on logout, so banked charge does not carry over to the next login.
        SLAMS.remove(event.getEntity().getUUID());
        CHARGE.remove(event.getEntity().getUUID());
    }
}
