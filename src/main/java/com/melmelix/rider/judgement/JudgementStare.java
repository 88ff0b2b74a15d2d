/*
 * Runs a seize-and-judge ability. start finds a victim with the view-cone search in find, refuses
 * immune ones with judge, and otherwise creates a Stare run that ticks each game tick. The run
 * holds the victim, deals player hits on PenanceTimeline beats, delivers the verdict at the DEATH
 * beat, and clears its state in end. The shared PROTECTED map, checked by onIncomingDamage,
 * shields caster and victim from outside damage. The judging flag is raised around the stare's own
 * hits so those hits get through.
 */
package com.melmelix.rider.judgement;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMovesConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Judgement Stare. Seizes a target in front of the caster, holds it through
 * a timed cutscene (see PenanceTimeline) and judges it on release.
 *
 * Anchored targets (boss blows, very tall or wide bodies, riders and mounts) stay
 * in place while the caster closes in; smaller bodies are hauled in front of the
 * caster's face.
 */
public final class JudgementStare extends RiderMove {
    // aux bits
    public static final int GRIP = 0x0, RELEASED = 0x1;
    // data flags
    public static final int F_LONG = 1, F_ANCHORED = 2, F_PENANCE = 4, F_ASH = 8, F_BURN = 16;

    /**
     * IMMUNE seizes nothing. DAMNED is dealt a Float.MAX_VALUE result on release. BURN takes
     * percentage hits during the stare and nothing on release. BLOW gets a computed
     * JudgementDamage result and always anchors the target.
     */
    public enum Verdict { IMMUNE, DAMNED, BURN, BLOW }

    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so speed drops to 5%, for
     * example from 0.1 to 0.005. NO_JUMP's -1.0 brings jump strength to zero.
     */
    private static final AttributeModifier ROOT = new AttributeModifier(
            MelmeLixMod.id("judgement_root"), -0.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier NO_JUMP = new AttributeModifier(
            MelmeLixMod.id("judgement_nojump"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /** Entity ids of casters and victims → game time until which incoming damage is cancelled. */
    private static final Map<Integer, Long> PROTECTED = new ConcurrentHashMap<>();
    /** Set while the stare deals its own damage, so the protection stands down. */
    private static boolean judging = false;

    public static final String IMMUNE_KEY = "message.melmelix.rider.move.penance_immune";

    public JudgementStare() { super(GemAbility.JUDGEMENT_STARE); }

    /**
     * The configured cooldown defaults to 1800 and passes through the shared cooldown scaling.
     */
    @Override
    public int cooldown() { return RiderMovesConfig.cooldownScale(JudgementConfig.get(JudgementConfig.COOLDOWN, 1800)); }

    @Override
    public Run start(ServerPlayer p) {
        // A caster whose protection entry is still live is already staring, so a second stare is
        // not started.
        if (inStare(p)) return null;
        LivingEntity victim = find(p);
        // A victim already held by another stare cannot be seized twice.
        if (victim == null || inStare(victim)) {
            refuse(p, "judgement_no_victim");
            return null;
        }
        if (judge(p, victim) == Verdict.IMMUNE) {
            // Nothing seized: a soft refusal on the action bar.
            p.displayClientMessage(Component.translatable(IMMUNE_KEY).withStyle(ChatFormatting.GRAY), true);
            RiderFx.sound(p.serverLevel(), p.getEyePosition(), SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.6f);
            return null;
        }
        return new Stare(this, p, victim);
    }

    /**
     * Entries expire lazily. Once game time passes the stored tick, the entry is removed and false
     * is returned, even if end never ran.
     */
    public static boolean inStare(Entity e) {
        Long until = PROTECTED.get(e.getId());
        if (until == null) return false;
        if (e.level().getGameTime() > until) { PROTECTED.remove(e.getId()); return false; }
        return true;
    }

    /** Decides what the stare does to the victim. */
    public static Verdict judge(ServerPlayer caster, LivingEntity v) {
        // Other mods' bosses are immune.
        if (JudgementDamage.modBoss(v)) return Verdict.IMMUNE;
        // Players are never DAMNED: wearing the contract or having flame on makes them immune,
        // otherwise they get BURN.
        if (v instanceof Player pl) {
            return Rider.contractWorn(pl) || Rider.isFlameOn(pl) ? Verdict.IMMUNE
                    : Verdict.BURN;
        }
        if (JudgementDamage.foreignBoss(v) || RiderDamage.boss(v)) return Verdict.BLOW;
        // Equal values count as justified, because the test is "not greater than". A condemned or
        // soulfire-marked victim is justified whatever its worthiness.
        boolean justified = !(JudgementDamage.worthiness(v) > JudgementDamage.oneShotAt(caster))
                || JudgementHooks.condemned(v) || JudgementHooks.soulfireStacks(v) > 0;
        if (justified) return Verdict.DAMNED;
        if (v instanceof Enemy) return Verdict.DAMNED;
        if (v instanceof Mob m && (m.getTarget() != null || m.isAggressive())) return Verdict.DAMNED;
        // Only passive, unprovoked non-enemies reach this point. Their fate depends on the
        // INNOCENTS_IMMUNE setting, which defaults to immune.
        return JudgementConfig.get(JudgementConfig.INNOCENTS_IMMUNE, true)
                ? Verdict.IMMUNE : Verdict.DAMNED; // configurable
    }

    // ------------------------------------------------------------------------

    /** A running stare: holds the victim, deals player hits, and releases with the verdict. */
    static final class Stare extends Run {
        /**
         * The game tick at which the stare began. Every beat is measured as an offset from it.
         */
        final long start;
        final int length;
        final int hits;
        final boolean anchored;
        final Verdict verdict;
        final double grabDist;
        /**
         * released is set once judged has run. ash marks a victim that died under a non-BLOW
         * verdict.
         */
        boolean released, ash;
        /**
         * deadAt holds the stare tick of an ash death, and -1 means none.
         */
        int hitsDone, deadAt = -1;

        Stare(RiderMove move, ServerPlayer p, LivingEntity victim) {
            super(move, p);
            this.target = victim;
            this.verdict = JudgementStare.judge(p, victim);
            // Size alone can anchor a victim. For example, a body 3.5 tall is anchored even under
            // a DAMNED verdict.
            this.anchored = verdict == Verdict.BLOW
                    || victim.getBbHeight() > 3.4f || victim.getBbWidth() > 2.2f
                    || victim.isPassenger() || victim.isVehicle();
            this.length = JudgementConfig.get(JudgementConfig.CUTSCENE_TICKS, PenanceTimeline.LENGTH);
            this.hits = JudgementConfig.get(JudgementConfig.PLAYER_HITS, 5);
            this.start = p.serverLevel().getGameTime();
            // Held at the distance of contact.
            this.grabDist = Math.max(1.2, p.getEyePosition()
                    .distanceTo(victim.getBoundingBox().getCenter()));
            // Length goes in the low 16 bits and the flags above them, so the configured length
            // must stay below 65536.
            this.data = length | (flags() << 16);
            // Caster and victim are shielded from outside damage for the whole stare plus a margin.
            long until = start + length + 40;
            PROTECTED.put(p.getId(), until);
            PROTECTED.put(victim.getId(), until);
            // A riding caster is not rooted, since the modifiers would not stop the mount.
            if (!p.isPassenger()) rooted(p, true);
            if (!anchored && victim instanceof Player) rooted(victim, true); // held players cannot walk away
            stage(0);
            broadcast(0);
            RiderFx.sound(p.serverLevel(), p.getEyePosition(), JudgementRegistry.SEIZE.get(), 1.0f, 1.0f);
        }

        int flags() {
            return JudgementStare.F_PENANCE | (anchored ? JudgementStare.F_ANCHORED : 0)
                    | (ash ? JudgementStare.F_ASH : 0)
                    | (verdict == Verdict.BURN ? JudgementStare.F_BURN : 0);
        }

        /**
         * Returns true to keep running. For example, with length 230 the verdict comes at tick
         * round(0.88 × 230) = 202, and the run ends at tick 230.
         */
        @Override
        protected boolean tick() {
            ServerLevel level = level();
            int t = (int) (level.getGameTime() - start);
            float u = (float) t / length;
            LivingEntity v = target;
            // This is a hard stop even if release never happened.
            if (t > length + 20) return false;
            if (!released) {
                boolean gone = v == null || v.isRemoved() || v.level() != level;
                if (!gone && !v.isAlive()) { judged(v, true); return true; } // died while held
                // Break: event 2 is broadcast and the cooldown is capped at 200 ticks.
                if (gone || p.getEyePosition().distanceTo(v.getBoundingBox().getCenter()) > grabDist + 6.0) {
                    // Victim lost or out of reach: the stare breaks.
                    broadcast(2);
                    cooldown = Math.min(cooldown, 200);
                    return false;
                }
                hold(v, u);
                sounds(level, v, t);
                // Player verdicts take their hits across the stare.
                if (verdict == Verdict.BURN) {
                    // This is a loop rather than an if, so any hit beats passed since the last
                    // tick are all dealt now. With 5 hits and length 230, hits land at ticks 85,
                    // 108, 131, 154 and 177.
                    while (hitsDone < hits && t >= PenanceTimeline.hitTick(hitsDone, hits, length)) {
                        hitsDone++;
                        burn(v);
                        if (!v.isAlive()) { judged(v, true); return true; }
                    }
                }
                // judged sets released, so this branch delivers the verdict only once.
                if (t >= PenanceTimeline.tickOf(PenanceTimeline.DEATH, length)) judged(v, false);
            } else {
                root();
                // After an early ash death, the run ends 30 ticks later, but only if the DEATH
                // beat has not yet come.
                if (deadAt >= 0 && t >= deadAt + 30 && t < PenanceTimeline.tickOf(PenanceTimeline.DEATH, length)) {
                    return false; // victim died early: end shortly after
                }
            }
            return t < length;
        }

        /**
         * Each cue fires only on its exact tick, so a skipped tick loses that cue. The pulses
         * always use five beats regardless of the configured hit count, and each pulse lowers
         * pitch by 0.05.
         */
        private void sounds(ServerLevel level, LivingEntity v, int t) {
            if (t == PenanceTimeline.tickOf(0.09f, length))
                RiderFx.sound(level, p.getEyePosition(), JudgementRegistry.HUSH.get(), 0.9f, 1.0f);
            if (t == PenanceTimeline.tickOf(PenanceTimeline.IGNITE, length))
                RiderFx.sound(level, p.getEyePosition(), JudgementRegistry.IGNITE.get(), 1.1f, 1.0f);
            for (int i = 0; i < 5; i++) {
                if (t == PenanceTimeline.hitTick(i, 5, length)) {
                    RiderFx.sound(level, v.getEyePosition(), JudgementRegistry.PULSE.get(), 1.0f, 1.0f - 0.05f * i);
                    fx(4, v.getBoundingBox().getCenter(), new Vec3(0, 0.07, 0), 1.0f + 0.4f * i);
                    level.sendParticles(ParticleTypes.SMOKE,
                            v.getX(), v.getY() + v.getBbHeight() * 0.7, v.getZ(),
                            4 + 2 * i, v.getBbWidth() * 0.3, v.getBbHeight() * 0.25, v.getBbWidth() * 0.3, 0.01);
                }
            }
        }

        /**
         * Reports recovery only after release and once 95% of the length has passed.
         */
        @Override
        protected boolean recovering() {
            return released && level().getGameTime() - start
                    >= PenanceTimeline.tickOf(0.95f, length);
        }

        @Override
        protected void end(boolean interrupted) {
            // Protection is removed now rather than left to expire, and a player target is
            // unrooted even if it was anchored and never rooted.
            if (target != null) {
                PROTECTED.remove(target.getId());
                if (target instanceof Player pl) rooted(pl, false);
            }
            PROTECTED.remove(p.getId());
            rooted(p, false);
            // Only a stare interrupted before its verdict counts as broken.
            if (interrupted && !released) {
                broadcast(2);
                cooldown = Math.min(cooldown, 200); // a broken stare costs a shorter cooldown
            }
        }

        private void hold(LivingEntity v, float u) {
            // Reset every tick so the victim takes no fall damage from being carried.
            v.fallDistance = 0;
            if (v instanceof Mob m) { // no AI fights the hold
                m.getNavigation().stop();
                if (!anchored) m.setTarget(null);
            }
            if (anchored) {
                // Anchored targets stay put; early on the caster is drawn toward them.
                if (u < 0.1f && !p.isPassenger()) {
                    Vec3 c = v.getBoundingBox().getCenter();
                    Vec3 to = new Vec3(c.x - p.getX(), 0, c.z - p.getZ());
                    double gap = to.length() - (v.getBbWidth() * 0.5 + 0.9);
                    if (gap > 0.05) {
                        Vec3 vel = to.normalize().scale(Math.min(1.6, gap * 0.45));
                        drive(new Vec3(vel.x, p.getDeltaMovement().y, vel.z));
                    }
                }
                return;
            }
            // Smaller bodies are held in front of the caster's face.
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no horizontal look, so the body yaw supplies the
            // direction.
            flat = flat.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, p.getYRot()) : flat.normalize();
            Vec3 side = new Vec3(-flat.z, 0, flat.x);
            // For a victim 0.6 wide, close = 1.08 and arm = 1.53 blocks from the eye.
            double close = 0.78 + v.getBbWidth() * 0.5;
            double arm = close + 0.45;
            // Pulled to arm's length during the seize, then hauled close.
            double d = u < PenanceTimeline.SEIZE
                    ? Mth.lerp(PenanceTimeline.smooth(0.0f, PenanceTimeline.SEIZE, u), grabDist, arm)
                    : Mth.lerp(PenanceTimeline.haul(u), arm, close);
            float age = u * length;
            float fight = PenanceTimeline.struggle(u);
            // The wobble moves sideways only, and struggle scales it, fading to zero after DEAD.
            double wob = fight * (0.07 * Math.sin(age * 1.9) + 0.04 * Math.sin(age * 3.7 + 1.0));
            double bob = fight * 0.04 * Math.sin(age * 2.6 + 0.4);
            double faceY = eye.y - 0.04 - v.getEyeHeight(); // victim's eyes just below the caster's
            // Raised from its own height (no lower than 0.6 below face level) up to face level as
            // the haul progresses.
            double lift = Mth.lerp(PenanceTimeline.haul(u), Math.max(v.getY(), faceY - 0.6), faceY);
            Vec3 want = new Vec3(eye.x + flat.x * d + side.x * wob,
                    lift + bob, eye.z + flat.z * d + side.z * wob);
            // The victim closes half the remaining gap each tick, capped at 2 blocks per tick
            // because lengthSqr over 4 means more than 2.
            Vec3 vel = want.subtract(v.position()).scale(0.5);
            if (vel.lengthSqr() > 4.0) vel = vel.normalize().scale(2.0);
            v.setDeltaMovement(vel);
            // Flags the velocity change so it is sent to clients.
            v.hurtMarked = true;
            if (v instanceof Mob mob) {
                // Converts radians to degrees, and subtracting 90 turns the atan2 angle into
                // entity yaw, so the mob faces the caster.
                float yaw = (float) (Mth.atan2(eye.z - v.getZ(), eye.x - v.getX()) * 57.2957763671875) - 90.0f;
                mob.setYRot(yaw);
                mob.setYHeadRot(yaw);
                mob.yBodyRot = yaw;
            }
        }

        private void burn(LivingEntity v) {
            // The hit is a share of max health. The default is 0.15, so a 20-health player takes 3
            // per hit and 15 over five hits.
            float amount = v.getMaxHealth() * (float) JudgementConfig.get(JudgementConfig.PLAYER_HIT_PERCENT, 0.15);
            // Without this flag, onIncomingDamage would cancel the hit, because the victim is in
            // PROTECTED.
            judging = true;
            try {
                v.invulnerableTime = 0; // so the hit is not swallowed by hurt immunity
                v.hurt(JudgementHooks.source(p), amount);
                v.invulnerableTime = 0; // and the next hit lands as well
            } finally {
                judging = false;
            }
        }

        private void judged(LivingEntity v, boolean early) {
            // Set first, so later ticks stop holding and only root.
            released = true;
            ServerLevel level = level();
            int t = (int) (level.getGameTime() - start);
            if (v instanceof Player) rooted(v, false);
            // An early death came from a hit or an outside cause, so no verdict damage is added.
            if (!early) {
                if (verdict != Verdict.BURN) { // player verdicts were already dealt their hits
                    JudgementDamage.Result r = verdict == Verdict.DAMNED
                            ? new JudgementDamage.Result(Float.MAX_VALUE, true, JudgementDamage.worthiness(v), false, false)
                            : JudgementDamage.of(p, v);
                    judging = true;
                    try {
                        JudgementDamage.apply(p, v, r);
                    } finally {
                        judging = false;
                    }
                    // Runs after the damage, for both DAMNED and BLOW.
                    JudgementHooks.consume(v);
                }
            }
            ash = !v.isAlive() && verdict != Verdict.BLOW;
            if (ash) deadAt = t;
            // Repacked because ash may have changed the flags.
            data = length | (flags() << 16);
            stage(1);
            Vec3 c = v.getBoundingBox().getCenter();
            RiderFx.sound(level, c, JudgementRegistry.RELEASE.get(), ash ? 1.2f : 1.5f, ash ? 0.8f : 1.0f);
            if (ash) {
                fx(4, c, new Vec3(0, 0.05, 0), 3.0f);
                fx(5, c, new Vec3(0, 0.03, 0), 2.0f);
                level.sendParticles(ParticleTypes.ASH, c.x, c.y, c.z, 60,
                        v.getBbWidth() * 0.4, v.getBbHeight() * 0.4, v.getBbWidth() * 0.4, 0.02);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 8, 0.3, 0.5, 0.3, 0.01);
            } else {
                fx(1, c, RiderFx.WHITE_HOT, 6.0f);
                fx(6, c, Vec3.ZERO, 1.0f);
                fx(4, c, new Vec3(0, 0.06, 0), 2.0f);
                float shake = (float) JudgementConfig.get(JudgementConfig.CAMERA_SHAKE, 0.7);
                if (shake > 0) RiderFx.shake(level, c, 20.0, 10, shake);
                // Slowness IV for 80 ticks, Weakness II for 100 ticks and Darkness for 60 ticks,
                // credited to the caster.
                if (v.isAlive()) { // survivors are left weakened
                    v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3, false, false, true), p);
                    v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, false, true), p);
                    v.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true), p);
                }
            }
            broadcast(1);
        }

        /**
         * Event 0 starts the stare, 1 releases it and 2 breaks it. The packet goes to the caster
         * and to everyone tracking the caster.
         */
        private void broadcast(int event) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new JudgementNet.StarePayload(p.getId(),
                    target == null ? -1 : target.getId(), start, length, flags(), event));
        }
    }

    // ------------------------------------------------------------------------
    // Acquisition: a view cone widened by the body's angular size; a recently hit target gets
    // more reach, a wider cone and a score bonus.
    // ------------------------------------------------------------------------

    static LivingEntity find(ServerPlayer p) {
        double reach = JudgementConfig.get(JudgementConfig.REACH, 4.5);
        double track = JudgementConfig.get(JudgementConfig.TRACK_REACH, 9.0);
        double cone = Math.toRadians(JudgementConfig.get(JudgementConfig.CONE, 28.0));
        int trackTicks = JudgementConfig.get(JudgementConfig.TRACK_TICKS, 60);
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        LivingEntity tracked = p.getLastHurtMob();
        // The last mob the caster hurt counts as tracked only within trackTicks, 60 by default.
        boolean trackOk = tracked != null && p.tickCount - p.getLastHurtMobTimestamp() <= trackTicks;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        double far = Math.max(reach, track);
        // The box only pre-filters. Each candidate is then checked against its own reach.
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(eye, eye).inflate(far),
                c -> RiderDamage.valid(p, c) && c.isAttackable() && !c.isInvulnerable())) {
            AABB box = e.getBoundingBox();
            Vec3 c = box.getCenter();
            // Distance to the closest point on the body, not its center.
            Vec3 near = new Vec3(Mth.clamp(eye.x, box.minX, box.maxX),
                    Mth.clamp(eye.y, box.minY, box.maxY), Mth.clamp(eye.z, box.minZ, box.maxZ));
            double dist = eye.distanceTo(near);
            boolean isTracked = trackOk && e == tracked;
            if (dist > (isTracked ? track : reach)) continue;
            Vec3 to = c.subtract(eye);
            double len = to.length();
            // The eye sits at the body's center, so no angle can be computed and the body is taken
            // at once.
            if (len < 1.0e-4) return e;
            double ang = Math.acos(Mth.clamp(to.dot(look) / len, -1.0, 1.0));
            // The cone opens by the body's own angular radius, so large bodies count up close.
            double size = Math.atan2(Math.max(box.getXsize(), box.getYsize()) * 0.5, len);
            double off = Math.max(0.0, ang - size);
            if (off > cone * (isTracked ? 1.5 : 1.0)) continue;
            if (!p.hasLineOfSight(e)) continue;
            // The lowest score wins. Angle dominates, each block adds 0.02, and being tracked
            // subtracts 0.15.
            double score = off + dist * 0.02 - (isTracked ? 0.15 : 0.0);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    // ------------------------------------------------------------------------
    // Rooting: transient modifiers on movement speed and jump strength.
    // ------------------------------------------------------------------------

    private static void rooted(LivingEntity e, boolean on) {
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
        if (speed != null) {
            // Removing first means repeated calls leave at most one copy of each modifier, and
            // calling with false simply clears them.
            speed.removeModifier(ROOT.id());
            if (on) speed.addTransientModifier(ROOT);
        }
        if (jump != null) {
            jump.removeModifier(NO_JUMP.id());
            if (on) jump.addTransientModifier(NO_JUMP);
        }
    }

    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Cheap exit when no stare is active, or while the stare is dealing its own damage.
        if (PROTECTED.isEmpty() || judging) return;
        LivingEntity e = event.getEntity();
        // Sources tagged as bypassing invulnerability still get through.
        if (!e.level().isClientSide && inStare(e)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    static void onServerStopping(ServerStoppingEvent event) {
        // Also resets judging, so a hit interrupted mid-call cannot leave protection switched off.
        PROTECTED.clear(); // nothing to protect once the server stops
        judging = false;
    }

}
