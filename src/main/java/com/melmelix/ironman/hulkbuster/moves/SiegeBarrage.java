package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterMissileEntity;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.anim.HbMoveSetPoses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Siege barrage ({@link HulkbusterAction#SIEGE_DEPLOY}): the missile pods
 * deploy, up to {@value #MAX_MARKS} targets in a {@value #MARK_CONE}° cone are
 * painted, and the salvo is launched at them in volleys. Then each palm cannon
 * fires one shell, which bursts where it lands, and the rig stows over
 * {@value #STOW_LEN} ticks.
 */
public final class SiegeBarrage extends HulkbusterMove {

    /** Ticks the pods take to deploy. */
    public static final int DEPLOY_TICKS = 26;
    /** Ticks between missile launches within a volley. */
    public static final int EVERY = 2;
    /** Extra ticks between volleys. */
    public static final int VOLLEY_GAP = 8;
    /** Targets painted per deployment. */
    public static final int MAX_MARKS = 10;
    /** The paint cone, degrees. */
    public static final double MARK_CONE = 70;
    /** Burst radius on impact, blocks, scaled by the range slider. */
    public static final double SHELL_RADIUS = 3.6;
    /** Shell speed, blocks per tick. */
    public static final double SHELL_SPEED = 3.2;
    /** Stages: deploy, salvo, cannon, stow. */
    private static final int DEPLOY = 0, SALVO = 1, CANNON = 2, STOW = 3;
    /** When the barrel fires within the cannon stage. */
    private static final int CANNON_FIRE = HbMoveSetPoses.ticks(0.4f);
    private static final int CANNON_LEN = HbMoveSetPoses.ticks(HulkbusterAction.SIEGE_CANNON.seconds);
    private static final int STOW_LEN = HbMoveSetPoses.ticks(HulkbusterAction.SIEGE_STOW.seconds);

    public SiegeBarrage() {
        super(GemAbility.HB_SIEGEBREAKER);
    }

    @Override
    public int cooldown() {
        return HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.SIEGE_COOLDOWN);
    }

    @Override
    public Run start(ServerPlayer player) {
        if (player.isPassenger() || player.isSleeping()) return null;
        return new R(this, player);
    }

    /** A cannon shell in flight: where it bursts, its direction, and the age at which it bursts. */
    private record Shell(Vec3 at, Vec3 dir, int due) {}

    static final class R extends Run {

        /** Painted threats in lock order. */
        final List<LivingEntity> marks = new ArrayList<>();
        /** Cannon shells in flight. */
        final List<Shell> shells = new ArrayList<>();

        /** Marks shown so far — marks are shown one by one, not all at once. */
        int locked;
        /** Missiles in the salvo, and missiles per volley. */
        int total, perVolley;
        /** Missiles launched so far. */
        int fired;
        /** Salvo-stage tick just after the last launch. */
        int salvoEnd;
        /** Rotating index of the next mark to fire at. */
        int next;
        /** Cannon shots fired. */
        int shots;
        /** Whether the salvo started as a finisher; widens the shell bursts. */
        boolean finisher;

        R(HulkbusterMove move, ServerPlayer player) {
            super(move, player);
        }

        @Override
        protected boolean tick() {
            if (!p.isAlive()) return false;
            if (age == 0) begin();
            // Dead, removed or cross-dimension marks are dropped every tick before any stage reads
            // the list, so the indices in fire and locked apply to the pruned list.
            for (int i = marks.size() - 1; i >= 0; i--) {
                LivingEntity m = marks.get(i);
                if (!m.isAlive() || m.isRemoved() || m.level() != p.level()) {
                    marks.remove(i);
                    if (i < locked) locked--;
                }
            }

            // hold and detonate run before the stage step, so a shell whose due tick arrives
            // bursts even on the tick the stage changes.
            hold();
            detonate();
            boolean keep = switch (stage) {
                case DEPLOY -> deploy();
                case SALVO -> salvo();
                case CANNON -> cannon();
                case STOW -> stow();
                default -> false;
            };
            // Keep running until every cannon shell in flight has burst.
            return keep || !shells.isEmpty();
        }

        private void begin() {
            ServerLevel lvl = level();
            stage(DEPLOY);
            play(HulkbusterAction.SIEGE_DEPLOY, 1);

            total = Math.max(1, HulkbusterMovesConfig.get(HulkbusterMovesConfig.SIEGE_MISSILES));
            // Volleys are clamped to 1..total, so perVolley is never zero and launchTick never
            // divides by zero.
            int volleys = Math.max(1, Math.min(total,
                HulkbusterMovesConfig.get(HulkbusterMovesConfig.SIEGE_WAVES)));
            // Ceiling division, so the last volley may be short: 10 missiles over 3 volleys gives
            // 4 per volley, launched as 4, 4 and 2.
            perVolley = (total + volleys - 1) / volleys;
            // One tick past the last launch. With 10 missiles, 4 per volley, EVERY 2 and
            // VOLLEY_GAP 8, round 9 leaves at 2*(4*2+8)+1*2 = 34, so salvoEnd is 35.
            salvoEnd = launchTick(total - 1) + 1;
            // Covers every stage: deploy, salvo, the 6-tick pause before the cannon, two cannon
            // stages (one per arm) and stow.
            int life = DEPLOY_TICKS + salvoEnd + 6 + 2 * CANNON_LEN + STOW_LEN;

            // One effect that follows the player for the whole move.
            HbMoveHelpers.follow(lvl, 80, p.position(), p, life, 0, 1);
            HbMoveHelpers.sound(lvl, p.position().add(0, 3.8, 0), HbMoveSounds.Cue.POD_DEPLOY, 0.8f);
            HulkbusterMoveFx.sound(lvl, p.position().add(0, 2, 0),
                HulkbusterSounds.Cue.HYD_COMPRESS, 0.6f);
        }

        /** Faces the aim (except while stowing) and roots on the ground; in the air, sinks slowly. */
        private void hold() {
            if (stage != STOW) track(stage == CANNON ? 4 : 3);
            if (p.onGround()) {
                root();
            } else {
                drive(new Vec3(0, Math.max(-0.05, p.getDeltaMovement().y * 0.5), 0));
            }
        }

        /** Tick when round {@code shot} leaves the rail: {@link #VOLLEY_GAP} ticks between volleys, {@link #EVERY} within one. */
        private int launchTick(int shot) {
            // Integer division puts round shot into volley vol at slot idx; each earlier volley
            // costs perVolley*EVERY ticks plus the gap.
            int vol = shot / perVolley, idx = shot % perVolley;
            return vol * (perVolley * EVERY + VOLLEY_GAP) + idx * EVERY;
        }

        private boolean deploy() {
            ServerLevel lvl = level();
            // Three lock-in pulses on both pods.
            if (stageAge == 4 || stageAge == 9 || stageAge == 14) {
                HulkbusterMoveFx.sound(lvl, p.position().add(0, 4, 0),
                    HulkbusterSounds.Cue.LOCK, 0.6f);
                HulkbusterMoveFx.fx(lvl, 28, at(-0.2, 4.1, 1.2), new Vec3(0.3, 1, 0), 0.6f);
                HulkbusterMoveFx.fx(lvl, 28, at(-0.2, 4.1, -1.2), new Vec3(-0.3, 1, 0), 0.6f);
            }
            if (stageAge == 7) acquire();
            // Show one mark every few ticks, each with a hologram that lasts
            // until the cannon stage is over.
            if (stageAge >= 9 && locked < marks.size()
                    && ((stageAge - 9) % EVERY == 0 || stageAge >= DEPLOY_TICKS)) {
                LivingEntity mark = marks.get(locked++);
                // The hologram covers the rest of deploy, the whole salvo and both cannon stages,
                // plus 10 ticks of slack.
                int flight = DEPLOY_TICKS - stageAge + salvoEnd + 2 * CANNON_LEN + 10;
                HbMoveSet.follow(lvl, 41, mark.getBoundingBox().getCenter(),
                    mark, flight, 5, 0);
                HbMoveSet.sound(lvl, p.getEyePosition(), HbMoveCues.Cue.LOCK_ON,
                    0.3f + 0.07f * locked);
            }
            if (stageAge == 16) {
                HulkbusterMoveFx.sound(lvl, p.position().add(0, 3.5, 0),
                    HulkbusterSounds.Cue.SURGE, 0.5f);
            }
            if (stageAge >= DEPLOY_TICKS) {
                stage(SALVO);
                play(HulkbusterAction.SIEGE_SALVO, 1);
                // The finisher state is sampled once, when the salvo starts, and decides the burst
                // radius of both shells.
                finisher = HbMoveHelpers.finisher(p);
                // Slow the marks until the salvo is over.
                for (LivingEntity m : marks) {
                    m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        salvoEnd + 30, 1, false, false, true));
                }
            }
            return true;
        }

        /** Paints visible targets in the cone, up to {@link #MAX_MARKS}. */
        private void acquire() {
            double range = HulkbusterMovesConfig.range(HulkbusterMovesConfig.SIEGE_RANGE);
            Vec3 eye = p.getEyePosition();
            List<LivingEntity> found = new ArrayList<>();
            for (LivingEntity e : HulkbusterHits.cone(p, p.position().add(0, 2, 0),
                    HbMoveSet.flat(p.getLookAngle()), range, MARK_CONE)) {
                if (HulkbusterHits.lineOfSight(p, eye, e)) found.add(e);
            }
            LivingEntity held = HulkbusterHits.acquire(p, range, 6);
            // The aimed target first, then hostiles, then by distance.
            found.sort(Comparator.comparingDouble(e ->
                (e == held ? -1e6 : 0)
                    + (HbMoveSet.hostile(p, e) ? 0 : 10000)
                    + e.distanceToSqr(p)));
            for (LivingEntity e : found) {
                if (marks.size() >= MAX_MARKS) break;
                marks.add(e);
            }
        }

        /** Launches the missiles on schedule, then brings up the cannon. */
        private boolean salvo() {
            ServerLevel lvl = level();
            while (fired < total && launchTick(fired) <= stageAge) fire(lvl, fired++);
            // Six ticks after the last launch the first cannon stage starts; true selects the
            // right arm.
            if (stageAge >= salvoEnd + 6) toCannon(lvl, true);
            return true;
        }

        private void fire(ServerLevel lvl, int shot) {
            // Even rounds come from one pod and odd rounds from the other; bit 1 picks the upper
            // or lower rail, so four rounds cycle through all four chutes.
            boolean left = (shot & 1) == 0;
            Vec3 fwd = fwd(), rt = right();
            // Alternate pods, and two rows per pod.
            double rail = ((shot >> 1) & 1) == 0 ? 0 : -0.22;
            Vec3 chute = at(-0.25, 4.45 + rail, left ? 1.2 : -1.2);
            // Ejected upward, out to the pod's side and a little forward.
            double up = 0.5 + p.getRandom().nextDouble() * 0.12;
            double out = (left ? 1 : -1) * (0.12 + p.getRandom().nextDouble() * 0.1);
            Vec3 v = new Vec3(0, up, 0).add(rt.scale(out))
                .add(fwd.scale(0.02 + p.getRandom().nextDouble() * 0.08));
            LivingEntity tgt = null;
            for (int i = 0; i < marks.size(); i++) {
                // Round-robin from next skips dead marks; next moves past the chosen one so
                // missiles spread over the marks. With no marks the loop never runs and tgt stays
                // null.
                LivingEntity m = marks.get((next + i) % marks.size());
                if (m.isAlive()) {
                    tgt = m;
                    next = (next + i + 1) % Math.max(1, marks.size());
                    break;
                }
            }
            // No living mark: aim at random ground around where the player looks.
            Vec3 fall = null;
            if (tgt == null) {
                double span = HulkbusterMovesConfig.range(HulkbusterMovesConfig.SIEGE_RANGE) * 0.75;
                Vec3 mid = HbMoveSet.clip(p, p.getEyePosition(), p.getLookAngle(), span);
                double ang = p.getRandom().nextDouble() * Math.PI * 2;
                double r = 1 + p.getRandom().nextDouble() * 5;
                fall = HulkbusterHits.ground(lvl,
                    mid.add(Math.cos(ang) * r, 2, Math.sin(ang) * r), 12);
            }
            double bow = (left ? 1 : -1) * (0.6 + p.getRandom().nextDouble() * 1); // lateral bow
            float dmg = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.SIEGE_MISSILE);
            HulkbusterMissileEntity.launch(lvl, p, chute, v, tgt, fall,
                4 + (shot % 3), bow, dmg, dmg * 0.3f);
            HbMoveSet.fx(lvl, 53, chute, v.normalize(), 1);
            HbMoveSet.sound(lvl, chute, HbMoveCues.Cue.MISSILE_LAUNCH, 0.4f + 0.3f * p.getRandom().nextFloat());
            // The first round of each volley gets an extra effect.
            if (shot % perVolley == 0)
                HulkbusterMoveFx.fx(lvl, 29, chute, new Vec3(12, 4, 0), 0.2f);
        }

        /** Enters the cannon stage for one arm ({@code true} is the right arm). */
        private void toCannon(ServerLevel lvl, boolean silent) {
            stage(CANNON);
            play(HulkbusterAction.SIEGE_CANNON, silent ? 1 : 0);
            HbMoveSet.sound(lvl, palm(silent), HbMoveCues.Cue.PALM_CHARGE, 0.5f);
        }

        /** Palm position of the given arm in the cannon pose ({@code true} is the right arm). */
        private Vec3 palm(boolean guide) {
            return HbMoveHelpers.palm(this, HulkbusterAction.SIEGE_CANNON, Math.max(0, actionTicks()), guide);
        }

        private boolean cannon() {
            ServerLevel lvl = level();
            // actionStrength picks the arm: the first cannon stage plays at 1 (right arm) and the
            // second at 0, so the second ends in stow instead of looping.
            boolean guide = actionStrength >= 0.5f;
            // Charge builds on the palm until the shot.
            if (stageAge > 2 && stageAge < CANNON_FIRE && stageAge % 2 == 0) {
                float t = (float) stageAge / CANNON_FIRE;
                HbMoveSet.fx(lvl, 42, palm(guide), p.getLookAngle(), t);
                HulkbusterMoveFx.sound(lvl, palm(guide), HulkbusterSounds.Cue.ACTUATOR_CHARGE, t);
            }
            if (stageAge == CANNON_FIRE) shoot(lvl, guide);
            if (stageAge >= CANNON_LEN) {
                // Re-enters the cannon stage with strength 0, so next time guide is false and the
                // move stows.
                if (guide) toCannon(lvl, false);   // the other arm fires next
                else {
                    stage(STOW);
                    play(HulkbusterAction.SIEGE_STOW, 1);
                    HbMoveHelpers.sound(lvl, p.position().add(0, 4, 0),
                        HbMoveSounds.Cue.POD_STOW, 0.7f);
                }
            }
            return true;
        }

        /** Cannon target: the aimed mark, else the nearest living mark, else whatever is aimed at. */
        private LivingEntity priority() {
            LivingEntity held = HulkbusterHits.acquire(p,
                HulkbusterMovesConfig.range(HulkbusterMovesConfig.SIEGE_RANGE), 8);
            // The aimed entity wins only if it is a mark; otherwise the nearest living mark comes
            // first, and the unmarked aimed entity is the last choice.
            if (held != null && marks.contains(held)) return held;
            LivingEntity best = null;
            for (LivingEntity m : marks) {
                if (!m.isAlive()) continue;
                if (best == null || m.distanceToSqr(p) < best.distanceToSqr(p)) best = m;
            }
            return best != null ? best : held;
        }

        /** Fires a shell at the priority target, or along the look direction when none is in reach. */
        private void shoot(ServerLevel lvl, boolean guide) {
            Vec3 palm = palm(guide);
            LivingEntity held = priority();
            double reach = HulkbusterMovesConfig.range(HulkbusterMovesConfig.SIEGE_PALM_RANGE) * 1.4;
            Vec3 hit;
            if (held != null && held.distanceTo(p) < reach) {
                Vec3 center = held.getBoundingBox().getCenter();
                // The clip runs 0.5 blocks past the target centre so a shell aimed at the target
                // is not stopped short of it.
                hit = HbMoveSet.clip(p, palm, center.subtract(palm).normalize(),
                    palm.distanceTo(center) + 0.5);
            } else {
                hit = HbMoveSet.clip(p, palm, p.getLookAngle(), reach);
            }
            Vec3 fwd = hit.subtract(palm);
            // A hit point on top of the palm has no usable direction, so the armor's forward
            // vector is used instead.
            fwd = fwd.lengthSqr() < 1.0e-4 ? fwd() : fwd.normalize();

            // Flight time is rounded up and at least 1 tick: a 10-block shot at 3.2 blocks per
            // tick bursts 4 ticks later.
            int due = age + Math.max(1, (int) Math.ceil(palm.distanceTo(hit) / SHELL_SPEED));
            shells.add(new Shell(hit, fwd, due));
            HbMoveHelpers.fx(lvl, 86, palm, hit, 1);
            HbMoveHelpers.sound(lvl, palm, HbMoveSounds.Cue.SHELL, 1);
            HulkbusterMoveFx.fx(lvl, 27, palm, fwd, 1.2f);
            HulkbusterMoveFx.fx(lvl, 29, palm, new Vec3(18, 6, 0), 0.4f);
            // Recoil: push the armor back, away from the shot.
            Vec3 back = HbMoveSet.flat(fwd).scale(-0.35);
            drive(new Vec3(back.x, p.onGround() ? 0.02 : p.getDeltaMovement().y, back.z));
            shots++;
        }

        /** Detonate whatever has landed. */
        private void detonate() {
            // Backwards so removing index i does not skip the next shell.
            for (int i = shells.size() - 1; i >= 0; i--) {
                Shell s = shells.get(i);
                if (age >= s.due()) {
                    shells.remove(i);
                    blast(level(), s.at(), s.dir());
                }
            }
        }

        private void blast(ServerLevel lvl, Vec3 at, Vec3 dir) {
            double radius = SHELL_RADIUS * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE) * (finisher ? 1.4 : 1);
            float dmg = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.SIEGE_SHELL);
            // Each burst is its own hit window: one blow per entity per burst.
            newWindow();
            for (LivingEntity e : HulkbusterHits.sphere(p, at, radius)) {
                if (!firstHit(e)) continue;
                // Falloff k is 1 at the centre and 0 at the edge; damage runs from 100% down to
                // 30% and knockback from 1.8 down to 0.4.
                float k = (float) Math.max(0, 1 - HulkbusterHits.dist(e, at) / radius);
                Vec3 push = e.getBoundingBox().getCenter().subtract(at);
                push = push.lengthSqr() < 1.0e-4 ? dir : push.normalize();
                // Colossal targets get no upward lift.
                double up = HbMoveHelpers.colossal(e) ? 0 : 0.3 + 0.6 * k;
                if (HulkbusterHits.strike(this, e, dmg * (0.3f + 0.7f * k),
                        push.scale(0.4 + 1.4 * k).add(0, up, 0), 10)) {
                    HulkbusterHits.stagger(e, 20);
                }
            }
            // Bursts always show; only bursts near the ground scar the terrain.
            Vec3 floor = HulkbusterHits.ground(lvl, at, 3);
            // Only bursts within 1.5 blocks of ground found within 3 blocks below leave decals and
            // debris.
            boolean grounded = at.y - floor.y < 1.5;
            HbMoveSet.fx(lvl, 46, at, new Vec3(radius * 1.4, 9, 0), 1);
            HbMoveSet.fx(lvl, 40, at, dir.scale(0.3), 2.2f);
            HulkbusterMoveFx.fx(lvl, 23, at, HulkbusterMoveFx.BLUE, 5);
            HulkbusterMoveFx.fx(lvl, 29, at, new Vec3(26, 10, 0), 0.55f);
            if (grounded) {
                HulkbusterHits.decal(lvl, floor, radius * 0.6, 6);
                HulkbusterHits.debris(lvl, floor, new Vec3(0, 1, 0), 1.4f);
                HulkbusterMoveFx.fx(lvl, 21, floor, Vec3.ZERO, 1.4f);
            }
            HbMoveHelpers.sound(lvl, at, HbMoveSounds.Cue.SHELL_BURST, 1);
            HulkbusterHits.terrain(p, at, 2.2, 0.6f);
        }

        /** Folds the pods away. */
        private boolean stow() {
            // Four retraction pulses, two at the pods and two lower down.
            if (stageAge == 6) {
                HulkbusterMoveFx.fx(level(), 28, at(-0.2, 4.1, 1.2), new Vec3(0.2, 1, 0), 1);
                HulkbusterMoveFx.fx(level(), 28, at(-0.2, 4.1, -1.2), new Vec3(-0.2, 1, 0), 1);
                HulkbusterMoveFx.fx(level(), 28, at(1.2, 2.6, 1.6), new Vec3(0, 1, 0), 0.7f);
                HulkbusterMoveFx.fx(level(), 28, at(1.2, 2.6, -1.6), new Vec3(0, 1, 0), 0.7f);
            }
            return stageAge < STOW_LEN;
        }

        @Override
        protected void end(boolean cancelled) {
            // End the effects following every mark, and the player's own when cut short.
            for (LivingEntity m : marks)
                HbMoveSet.fx(level(), 56, p.position(), new Vec3(m.getId(), 0, 0), 0);
            if (cancelled) HbMoveSet.fx(level(), 56, p.position(), new Vec3(p.getId(), 0, 0), 0);
            marks.clear();
            shells.clear();
        }

        @Override
        protected boolean recovering() {
            // Recovery starts after the retraction pulses at stow tick 6.
            return stage == STOW && stageAge > 6;
        }
    }
}
