package com.melmelix.panther;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.combat.m1.M1Chain;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Panther combat kit.
 *
 * M1 is a bare-handed claw chain: three strikes and a finisher. Later
 * steps hit harder, and the finisher can spend banked Kinetic for a
 * heavier blow that also cleaves foes in front of the player.
 * Claws-out holds a few seconds after any swing.
 *
 * Pounce - a leap at the lock-on target or the best-aligned target in
 * view (or a free leap along the look direction), striking the first
 * target reached.
 *
 * Counter - opens a short guard. An evadable hit taken during the guard
 * is cancelled and answered with a riposte against the attacker, or the
 * lock-on target when the attacker is out of reach.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PantherCombat {

    /** Re-swing window (ticks) within which the M1 chain escalates. */
    public static final int COMBO_WINDOW = 24;
    /** Claws-out duration after any swing / leap / guard. */
    public static final int CLAWS_OUT = 70;
    public static final float THIRD = 1.15f;
    public static final float FINISH = 1.7f;
    /** Finisher multiplier when suited with a bank to spend. */
    public static final float FINISH_CHARGED = 2.4f;
    public static final float UNSUITED = 0.7f;
    /** Finisher cleave radius around the player. */
    public static final double SWEEP = 2.8;
    public static final float SWEEP_SHARE = 0.6f;

    public static final float CLAW_CHARGE = 2.5f;
    /** Charge spent per finisher while Kinetic Claws is unlocked. */
    public static final float CLAW_SPEND = 15f;

    // ---- Pounce ----
    public static final double POUNCE_RANGE = 18.0;
    public static final float POUNCE_MUL = 1.8f;
    public static final float POUNCE_CHARGE = 6f;

    // ---- Counter ----
    /** Guard window (ticks) after pressing the counter. */
    public static final int GUARD_TICKS = 14;
    /** Re-press lock after a caught hit. */
    public static final int GUARD_LOCK = 10;
    public static final double RIPOSTE_REACH = 6.0;
    public static final float RIPOSTE_MUL = 1.3f;
    public static final float COUNTER_CHARGE = 10f;

    private static final class State {
        int combo;
        long lastHit = -1000;
        /** Tick + target of the last outgoing swing (vanilla damages after AttackEntityEvent). */
        long swingTick = -1;
        long clawsUntil = -1;
        int swingTarget = -1;
        int swingStep;
        long pounceStart = -1;
        long pounceUntil = -1;
        int pounceTarget = -1;
        long guardUntil = -1;
        long guardLock = -1;
        long climbUntil = -1;
        boolean climbing;
    }

    private static final Map<UUID, State> STATE = new HashMap<>();

    private PantherCombat() {
    }

    private static State state(ServerPlayer p) {
        return STATE.computeIfAbsent(p.getUUID(), u -> new State());
    }

    /** Wires the ability presses. */
    static void register() {
        ServerAbilities.register(GemAbility.PANTHER_POUNCE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer p) {
                return pounce(p);
            }
        });
        ServerAbilities.register(GemAbility.PANTHER_COUNTER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer p) {
                return guard(p);
            }
        });
    }

    /** View bitmask: 1 = claws-out, 2 = mid-pounce, 4 = guarding. */
    static int flags(ServerPlayer p) {
        State s = STATE.get(p.getUUID());
        if (s == null) {
            return 0;
        }
        long now = p.serverLevel().getGameTime();
        // Claws-out shows only while suited, but pounce and guard flags do not check the suit.
        return (Panther.suited(p) && now <= s.clawsUntil ? 1 : 0)
                | (now <= s.pounceUntil ? 2 : 0)
                | (now <= s.guardUntil ? 4 : 0);
    }

    /** Opens the claw gleam. */
    public static void clawsOut(ServerPlayer p) {
        state(p).clawsUntil = p.serverLevel().getGameTime() + CLAWS_OUT;
    }

    /** True while a pounce is in progress. */
    public static boolean pouncing(ServerPlayer p) {
        State s = STATE.get(p.getUUID());
        return s != null && p.serverLevel().getGameTime() <= s.pounceUntil;
    }

    private static float strength(ServerPlayer p) {
        return PantherMastery.claw(p) * (Panther.suited(p) ? 1f : UNSUITED);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Panther.worn(p) || event.isCanceled()) {
            return;
        }
        State s = state(p);
        long now = p.serverLevel().getGameTime();
        s.swingTick = now;
        s.swingTarget = event.getTarget().getId();
        // armed swings and non-living targets skip the claw chain
        if (!p.getMainHandItem().isEmpty() || !(event.getTarget() instanceof LivingEntity)) {
            // A step of -1 tells onOutgoing to apply only the weapon multiplier to this swing.
            s.swingStep = -1;
            return;
        }
        // A gap longer than COMBO_WINDOW ticks since the last claw swing restarts the chain at the
        // first strike.
        if (now - s.lastHit > COMBO_WINDOW) {
            s.combo = 0;
        }
        int step = s.combo;
        // an active M1 chain owns the combo: always the opening claw
        boolean chain = M1Chain.byId("panther") != null && PantherM1.INSTANCE.active(p);
        if (chain) {
            step = 0;
        }
        s.swingStep = step;
        // The combo counts 0..3 and wraps after the finisher. While the M1 chain is active, the
        // counter stays at 0 so every swing opens fresh.
        s.combo = chain ? 0 : (step + 1) % 4;
        s.lastHit = now;
        s.clawsUntil = now + CLAWS_OUT;

        SoldierMove move = step == 0 ? SoldierMove.PANTHER_CLAW_RIGHT
                : step == 1 ? SoldierMove.PANTHER_CLAW_LEFT
                : step == 2 ? SoldierMove.PANTHER_CLAW_CROSS : SoldierMove.PANTHER_FINISHER;
        SoldierAnims.play(p, move, 0);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                step == 3 ? PantherRegistry.FINISHER.get() : PantherRegistry.CLAW_SWIPE.get(),
                SoundSource.PLAYERS, step == 3 ? 0.9f : 0.6f,
                step == 3 ? 1.0f : 0.95f + step * 0.1f + p.getRandom().nextFloat() * 0.08f);
    }

    /** True when this damage comes from the swing recorded this tick against this target. */
    private static boolean swinging(ServerPlayer p, State s, LivingEntity target) {
        // Vanilla applies melee damage after AttackEntityEvent in the same tick. Matching both the
        // tick and the entity id ties the damage event to the swing that onAttack recorded.
        return s != null && s.swingTick == p.serverLevel().getGameTime()
                && s.swingTarget == target.getId();
    }

    /**
     * Outgoing swings: bare-handed claw hits scale with the combo step and
     * the swing's charge; the finisher can spend banked Kinetic for a
     * heavier hit and cleaves foes in front of the player. Armed hits only
     * take the mastery weapon multiplier.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOutgoing(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof ServerPlayer p) || src.getDirectEntity() != p
                || !src.is(DamageTypes.PLAYER_ATTACK) || !Panther.worn(p)
                || event.getEntity() == p) {
            return;
        }
        State s = STATE.get(p.getUUID());
        LivingEntity target = event.getEntity();
        if (!swinging(p, s, target)) {
            return;
        }
        ItemStack held = p.getMainHandItem();
        float dmg = event.getAmount();
        if (!held.isEmpty() || s.swingStep < 0) {
            // armed hits only take the mastery weapon multiplier
            event.setAmount(dmg * PantherMastery.weaponMul(p));
            return;
        }
        // Clears the swing so a second damage event in the same tick cannot get the claw bonus
        // again. The early return for armed swings above does not clear it.
        s.swingTick = -1;
        int step = s.swingStep;
        boolean suited = Panther.suited(p);
        float mul = step == 2 ? THIRD : step == 3 ? FINISH : 1f;
        boolean charged = false;
        if (step == 3 && suited && PantherMastery.unlocked(p, PantherUnlock.KINETIC_CLAWS)
                && Kinetic.spend(p, CLAW_SPEND)) {
            mul = FINISH_CHARGED; // banked Kinetic pays for a heavier finisher
            charged = true;
        }
        // scale the bonus by how charged the vanilla swing was (capped at 1.5)
        double base = Math.max(1, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // The ratio of this hit to base attack damage measures how charged the swing was. For
        // example, base 4 and dmg 2 give 0.5, so only half the combo bonus is added. The max(1,
        // ...) guard keeps the divisor from reaching zero.
        float charge = (float) Math.min(1.5, dmg / base);
        float combat = strength(p) * mul;
        // Only the bonus (combat - 1) is scaled and added, so the vanilla amount is kept. A combat
        // value below 1 lowers the hit instead.
        event.setAmount(dmg + (combat - 1f) * charge);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        Vec3 at = target.getBoundingBox().getCenter();
        level.playSound(null, at.x, at.y, at.z, PantherRegistry.CLAW_HIT.get(), SoundSource.PLAYERS,
                0.7f, 0.9f + 0.1f * step + p.getRandom().nextFloat() * 0.1f);
        // hit effects; a charged finisher flares brighter
        Kinetic.fxAll(p, step == 3 ? 5 : 4, at, charged ? 2f : 1f, p.getYRot(), step);
        // A charged finisher spends the bank instead of refilling it.
        if (suited && !charged) {
            Kinetic.add(p, step == 3 ? 5f : CLAW_CHARGE);
        }
        // mastery only from hostile targets
        if (target instanceof Enemy) {
            PantherMastery.award(p, step == 3 ? 2f : 0.5f, "melee");
        }
        if (step == 3) {
            Vec3 fwd = PantherLock.facing(p, 6.0);
            target.knockback(charged ? 1.3 : 0.9, -fwd.x, -fwd.z);
            if (charged) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false));
            }
            // finisher cleave: a share of the strike to others in front of the player
            List<LivingEntity> around = level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(SWEEP, 1, SWEEP),
                    e -> e != target && Kinetic.strikes(p, e));
            for (LivingEntity e : around) {
                Vec3 rel = e.position().subtract(p.position()).multiply(1, 0, 1);
                // The cleave hits only within SWEEP plus half the target's width, and only targets
                // within about 78 degrees of facing (dot product of 0.2 or more).
                if (rel.length() > SWEEP + e.getBbWidth() * 0.5 || rel.normalize().dot(fwd) < 0.2) {
                    continue;
                }
                // The cleave share uses the charge capped at 1. Overcharge raises only the main
                // hit.
                e.hurt(p.damageSources().playerAttack(p), combat * SWEEP_SHARE * Math.min(1f, charge));
                e.knockback(0.5, -fwd.x, -fwd.z);
            }
        }
    }

    // ---- Pounce ----

    private static boolean pounce(ServerPlayer p) {
        if (!Panther.able(p) || p.isPassenger() || p.isInWater() || p.isInLava()
                || p.getAbilities().flying || p.isFallFlying()) {
            return false;
        }
        State s = state(p);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();

        // prefer the lock-on target; otherwise pick the best-aligned visible
        // target in range, passive animals included
        LivingEntity lock = PantherLock.target(p, 27.0);
        LivingEntity target = (lock != null && lock.distanceTo(p) >= 1.0) ? lock : null;
        // A lock-on target starts with a best score of -1, which no candidate can beat. In that
        // case the scan list is empty anyway.
        double best = target != null ? -1 : Double.MAX_VALUE;
        for (LivingEntity e : target != null ? List.<LivingEntity>of() : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(POUNCE_RANGE),
                e -> Kinetic.strikes(p, e)
                        || (e instanceof Animal && e.isAlive() && !PowerBlast.spared(e, p)))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            // Skips targets closer than 1.5 blocks so the leap always covers some distance.
            if (dist > POUNCE_RANGE || dist < 1.5) {
                continue;
            }
            double dot = to.scale(1.0 / dist).dot(look);
            // A dot product of 0.92 with the look direction allows roughly a 23 degree cone around
            // the crosshair.
            if (dot < 0.92 || !p.hasLineOfSight(e)) {
                continue;
            }
            // non-hostile targets score worse, so enemies are preferred
            double score = dist * (1.0 + (1.0 - dot) * 12.0) * (e instanceof Enemy ? 1.0 : 1.6);
            if (score < best) {
                best = score;
                target = e;
            }
        }

        int air;
        Vec3 vel;
        if (target != null) {
            // leap straight at the chosen prey: airtime sized to its range,
            // horizontal velocity aimed at its chest
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0);
            Vec3 rel = aim.subtract(p.position());
            double flat = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
            // Airtime is about one tick per 1.15 blocks of flat distance, held to 6..16 ticks. For
            // example, 11.5 blocks gives 10 ticks, and 3 blocks is raised to 6.
            air = Mth.clamp((int) Math.round(flat / 1.15), 6, 16);
            // walk the integrator's actual drop rather than approximating it
            double dropAtAir = 0, vert = 0, decay = 1, decaySum = 0;
            for (int t = 0; t < air; t++) {
                decaySum += decay;
                dropAtAir += vert;
                vert = (vert - 0.08) * 0.98;
                decay *= 0.98;
            }
            // Solves for a launch speed vy whose first air ticks end at the target's height, given
            // that each tick moves by the current vertical speed and then applies vertical =
            // (vertical - 0.08) * 0.98. After t ticks the launch speed has contributed vy *
            // decaySum, so vy = (rel.y - dropAtAir) / decaySum.
            double vy = (rel.y - dropAtAir) / decaySum;
            double horDist = 0, hGeo = 1;
            // Horizontal speed decays by 0.91 per tick here, so the distance covered in air ticks
            // is v * (1 + 0.91 + 0.91^2 + ...). Dividing rel.x and rel.z by that sum gives the
            // launch speed needed to land on the target.
            for (int t = 0; t < air; t++) {
                horDist += hGeo;
                hGeo *= 0.91;
            }
            // The vertical clamp wins over the solved value, so very high or very low targets are
            // not reached exactly. The horizontal part stays unclamped and grows with range.
            vel = new Vec3(rel.x / horDist, Mth.clamp(vy, 0.25, 1.4), rel.z / horDist);
            s.pounceTarget = target.getId();
        } else {
            // free leap: launch along the horizontal look direction
            Vec3 horizontal = look.multiply(1, 0, 1);
            // When looking straight up or down, the horizontal look is near zero and cannot be
            // normalised. The leap falls back to the body yaw instead.
            horizontal = horizontal.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, p.getYRot())
                    : horizontal.normalize();
            double hSpeed = 1.25;
            double vy = 0.5 + Math.max(0, look.y) * 0.5;
            air = 14;
            vel = new Vec3(horizontal.x * hSpeed, vy, horizontal.z * hSpeed);
            s.pounceTarget = -1;
        }
        p.setDeltaMovement(vel);
        // Marking the player as hurt makes the server send the new velocity to the client. Without
        // it, the launch would be overwritten by client motion.
        p.hurtMarked = true;
        p.resetFallDistance();
        s.pounceStart = now;

        // pounceUntil gates pounceTick. The extra 12 ticks keep strike checks alive past the
        // planned airtime.
        s.pounceUntil = now + air + 12; // strike window outlasts the flight
        s.clawsUntil = now + CLAWS_OUT;
        SoldierMoves.dodge(p, 4);
        SoldierAnims.play(p, SoldierMove.PANTHER_POUNCE, air + 4);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.POUNCE.get(),
                SoundSource.PLAYERS, 0.9f, 0.95f + p.getRandom().nextFloat() * 0.1f);
        Kinetic.fxAll(p, 6, p.position(), 1f, p.getYRot(), 0);
        return true;
    }

    /** Mid-pounce strike checks and landing. */
    private static void pounceTick(ServerPlayer p, State s, long now) {
        p.resetFallDistance(); // no fall damage while pouncing

        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        LivingEntity struck = null;
        // pounceTarget is -1 for a free leap and -2 once spent. Only ids of 0 or more are looked
        // up.
        Entity pinned = s.pounceTarget >= 0 ? level.getEntity(s.pounceTarget) : null;
        // The pinned prey is struck once within 2.3 blocks plus half its width. The check uses
        // squared distance to avoid a square root.
        if (pinned instanceof LivingEntity le && le.isAlive()
                && le.distanceToSqr(p) < Mth.square(2.3 + le.getBbWidth() * 0.5)) {
            struck = le;
        } else if (now - s.pounceStart >= 3) {
            // after a few ticks, strike the first valid target touched
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(1.3),
                    e -> Kinetic.strikes(p, e))) {
                struck = e;
                break;
            }
        }

        if (struck != null) {
            float dmg = strength(p) * POUNCE_MUL;
            // Clearing invulnerability lets the pounce land even right after another hit. The same
            // applies to the riposte.
            struck.invulnerableTime = 0;
            struck.hurt(p.damageSources().playerAttack(p), dmg);
            Vec3 fwd = PantherLock.facing(p, 6.0);
            struck.knockback(0.7, -fwd.x, -fwd.z);
            struck.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3, false, false));
            p.setDeltaMovement(-fwd.x * 0.18, 0.28, -fwd.z * 0.18); // bounce back off the target
            p.hurtMarked = true;
            Vec3 at = struck.getBoundingBox().getCenter();
            level.playSound(null, at.x, at.y, at.z, PantherRegistry.CLAW_HIT.get(),
                    SoundSource.PLAYERS, 1f, 0.8f);
            Kinetic.fxAll(p, 5, at, 1f, p.getYRot(), 3f);
            SoldierAnims.play(p, SoldierMove.PANTHER_POUNCE_STRIKE, 0);
            if (Panther.suited(p)) {
                Kinetic.add(p, POUNCE_CHARGE);
            }
            PantherMastery.award(p, 3f, "pounce");
            // A -2 target stops the landing branch from ending this window early. The window then
            // closes on its own after 8 ticks.
            s.pounceUntil = now + 8; // 8-tick grace after the strike
            s.pounceTarget = -2; // spent
            s.clawsUntil = now + CLAWS_OUT;
            return;
        }
        // Landing is ignored in the first 3 ticks, while the player may still be touching the
        // ground at take-off.
        if (s.pounceTarget != -2 && p.onGround() && now - s.pounceStart > 3) {
            s.pounceUntil = -1;
            SoldierAnims.stop(p, SoldierMove.PANTHER_POUNCE);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.LAND.get(),
                    SoundSource.PLAYERS, 0.6f, 1f);
        }
    }

    // ---- Counter ----

    /**
     * Opens the guard, unless still locked after a recently caught hit.
     */
    private static boolean guard(ServerPlayer p) {
        if (!Panther.able(p)) {
            return false;
        }
        State s = state(p);
        long now = p.serverLevel().getGameTime();
        // guardLock is set only by a caught hit, so a fresh press is refused for GUARD_LOCK ticks
        // afterwards.
        if (now < s.guardLock) {
            return false;
        }
        s.guardUntil = now + GUARD_TICKS;
        s.clawsUntil = now + CLAWS_OUT;
        SoldierAnims.play(p, SoldierMove.PANTHER_GUARD, 18);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.COUNTER.get(),
                SoundSource.PLAYERS, 0.7f, 1f);
        return true;
    }

    /**
     * A live guard cancels an evadable hit, banks Kinetic when suited and
     * ripostes the attacker (or the lock-on target) when one is in reach.
     * A caught hit clears the counter's cooldown.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        State s = STATE.get(p.getUUID());
        long now = p.serverLevel().getGameTime();
        if (s == null || now > s.guardUntil || !Panther.worn(p)
                || !SoldierMoves.evadable(event.getSource())) {
            return;
        }
        event.setCanceled(true);
        // A guard catches only one hit; it closes as soon as a hit is caught.
        s.guardUntil = -1;
        s.guardLock = now + GUARD_LOCK;
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        float caught = event.getAmount();
        if (Panther.suited(p)) {
            // The Kinetic gain is 10 plus 1.5 per point caught, capped at 30. For example, a
            // 6-damage hit banks 19.
            Kinetic.add(p, Math.min(30f, COUNTER_CHARGE + caught * 1.5f));
        }
        // riposte the attacker when close; otherwise fall back to the lock-on target
        Entity attacker = event.getSource().getEntity();
        double reach = RIPOSTE_REACH;
        Vec3 feedbackPos = p.position().add(0, 1.1, 0);
        // When the attacker is out of reach, dead or not living, the lock-on target within 7.5
        // blocks takes its place, and the reach widens to match.
        if (!(attacker instanceof LivingEntity hit && hit != p && hit.isAlive() && hit.distanceTo(p) <= reach)) {
            LivingEntity locked = PantherLock.target(p, 7.5);
            if (locked != null) {
                attacker = locked;
                reach = 7.5;
            }
        }
        if (attacker instanceof LivingEntity a && a != p && a.isAlive() && a.distanceTo(p) <= reach) {
            Vec3 away = a.position().subtract(p.position()).multiply(1, 0, 1);
            // When the target overlaps the player, the horizontal offset is near zero. The
            // knockback direction falls back to the look direction.
            away = away.lengthSqr() < 1.0e-4 ? p.getLookAngle() : away.normalize();
            a.invulnerableTime = 0;
            a.hurt(p.damageSources().playerAttack(p), strength(p) * RIPOSTE_MUL);
            a.knockback(1.0, -away.x, -away.z);
            a.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3, false, false));
            a.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false));
            feedbackPos = a.getBoundingBox().getCenter();
            SoldierAnims.play(p, SoldierMove.PANTHER_RIPOSTE, 0);
        } else {
            SoldierAnims.stop(p, SoldierMove.PANTHER_GUARD); // nobody to riposte
        }
        level.playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.COUNTER_HIT.get(),
                SoundSource.PLAYERS, 1f, 1f);
        Kinetic.fxAll(p, 2, feedbackPos, 1f, p.getYRot(), 0f);
        PantherMastery.award(p, 6f, "counter");
        // A caught hit refunds the counter, so it can be pressed again once guardLock expires.
        ServerAbilities.clearCooldown(p, GemAbility.PANTHER_COUNTER);
    }

    /**
     * Client-reported moves: 0 = climb start, 1 = climb stop,
     * 2 = lock-on target.
     */
    static void clientMove(ServerPlayer p, int move, int arg) {
        State s = state(p);
        long now = p.serverLevel().getGameTime();
        switch (move) {
            case 0 -> {
                if (!Panther.parkour(p) || p.isInWater()) {
                    return;
                }
                p.resetFallDistance();
                // Each climb-start report extends climbing by 14 ticks, so the client must keep
                // reporting to hold it.
                s.climbUntil = now + 14;
                s.clawsUntil = now + 30;
                if (!s.climbing) {
                    s.climbing = true;
                    SoldierAnims.playOthers(p, SoldierMove.PANTHER_CLIMB, 0);
                    PantherMastery.award(p, 1f, "sprint");
                }
                p.level().playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                        PantherRegistry.CLIMB.get(), SoundSource.PLAYERS,
                        0.45f, 0.9f + p.getRandom().nextFloat() * 0.3f);
            }
            case 1 -> {
                if (s.climbing) {
                    s.climbing = false;
                    // A stop report leaves a 6-tick window of fall-damage immunity. onPlayerTick
                    // handles the animation when the report stops arriving.
                    s.climbUntil = now + 6; // short grace after letting go
                    SoldierAnims.playOthers(p, SoldierMove.PANTHER_CLIMB, -1);
                }
            }
            case 2 -> PantherLock.set(p, arg);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        State s = STATE.get(p.getUUID());
        if (s == null) {
            return;
        }
        long now = p.serverLevel().getGameTime();
        // Taking off the suit drops the whole state, including any open guard, pounce or
        // claws-out.
        if (!Panther.worn(p)) {
            STATE.remove(p.getUUID()); // suit removed: drop all combat state
            return;
        }
        if (now <= s.pounceUntil) {
            pounceTick(p, s, now);
        }
        if (now <= s.climbUntil) {
            p.resetFallDistance(); // no fall damage while climbing
        } else if (s.climbing) {
            s.climbing = false;
            SoldierAnims.playOthers(p, SoldierMove.PANTHER_CLIMB, -1);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry on logout keeps the map from keeping state for players who have left.
        STATE.remove(event.getEntity().getUUID());
    }
}
