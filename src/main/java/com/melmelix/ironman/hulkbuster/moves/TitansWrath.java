/*
 * Runs a staged melee move for a ServerPlayer. start() creates a TitansWrathRun, and its tick()
 * dispatches on the current stage using per-stage tick counters. The run moves through three chain
 * hits, each one advanced by a buffered primary press once its recovery tick arrives, and then a
 * dash. The dash either seizes the target into a drag that ends in a ground blow, or falls through
 * to a single strike. A counter window that is open at start skips straight to that strike. Hit
 * index, target, flags and timers live on the run between ticks, and damage, range and cooldown
 * are scaled by HulkbusterMovesConfig values.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * TITAN'S WRATH — a three-hit chain plus one finish.
 *
 * Hit 1 is a sweeping forearm line, hit 2 is an uppercut plus a boot follow-through, hit 3 is a
 * palm wave that shoves targets in a cone. Pressing primary after a hit's recovery point starts the
 * next one. The finish dashes at a target: if it can be grabbed it is dragged along and then
 * face-punched into the ground; otherwise the dash ends in a straight strike.
 *
 * Counter-strike: if the guard's counter window is open, the move opens with the strike instead.
 */
public final class TitansWrath extends HulkbusterMove {
    /**
     * Indexed by hit number 0 to 2. begin() plays HITS[newHit] and the fist and grip probes reuse
     * the same entry, so HITS, RECOVER and LENGTH must keep the same length and order.
     */
    private static final HulkbusterAction[] HITS =
            {HulkbusterAction.TITAN_SWEEP, HulkbusterAction.TITAN_LAUNCH, HulkbusterAction.TITAN_WAVE};
    /**
     * Elapsed tick from which a buffered press starts the next hit. Through ticks() these are 11,
     * 18 and 16.
     */
    private static final int[] RECOVER =
            {ticks(0.54F), ticks(0.9F), ticks(0.8F)};
    /**
     * Full length of each chain hit in ticks, taken from its action's seconds. tickHit adds the
     * clamped grace to this.
     */
    private static final int[] LENGTH =
            {ticks(HulkbusterAction.TITAN_SWEEP.seconds), ticks(HulkbusterAction.TITAN_LAUNCH.seconds), ticks(HulkbusterAction.TITAN_WAVE.seconds)};
    /**
     * Elapsed ticks at which each blow lands, after rounding seconds × 20: sweep 7, uppercut 6,
     * kick 14, wave 10, face 10, counter 4.
     */
    private static final int SWEEP_HIT = ticks(0.36F);
    private static final int LAUNCH_HIT = ticks(0.30F);
    private static final int KICK_HIT = ticks(0.72F);
    private static final int WAVE_HIT = ticks(0.50F);
    private static final int FACE_HIT = ticks(0.50F);
    private static final int FACE_LEN = ticks(HulkbusterAction.TITAN_FACE.seconds);
    private static final int COUNTER_HIT = ticks(0.20F);
    private static final int COUNTER_LEN = ticks(HulkbusterAction.COUNTER.seconds);

    /**
     * kick() takes the remaining 1 - 0.45 = 0.55, so the uppercut and the kick together deal the
     * full configured TITAN_BACKHAND value.
     */
    public static final float LAUNCH_SHARE  = 0.45F; // uppercut's share of the backhand damage
    /**
     * Fractions of the configured TITAN_OVERDRIVE damage used by the palm wave and the face blow.
     */
    public static final float WAVE_SHARE    = 0.50F;
    public static final float FACE_SHARE    = 0.85F;
    /**
     * wave() multiplies this by the RANGE config. WAVE_HALF is passed to the cone test as its
     * angle.
     */
    public static final double WAVE_RANGE     = 9.0;   // reach of the palm shove
    public static final double WAVE_HALF      = 62.0;  // its cone angle
    /**
     * Multiplied by the RANGE config when the dash looks for a target.
     */
    public static final double DASH_RANGE     = 14.0;  // how far the lock-on reaches for a target
    public static final double DASH_SPEED     = 1.7;   // top dash speed per tick
    public static final int DASH_MAX          = 12;    // ticks before the dash calls off
    public static final double DRAG_SPEED     = 1.05;  // drag speed while holding a victim
    public static final int DRAG_MIN          = 10;    // ticks before releasing the button ends the drag
    public static final int DRAG_MAX          = 50;    // longest drag
    /**
     * Base cooldown in ticks, scaled by the COOLDOWN config in cooldown().
     */
    public static final int FULL_COOLDOWN     = 16;

    public TitansWrath() {
        super(GemAbility.HB_TITANS_WRATH);
    }

    @Override
    public int cooldown() {
        // Example: a COOLDOWN multiplier of 1.5 gives 16 × 1.5 = 24. A multiplier of 0.3 gives
        // 4.8, which rounds to 5.
        return (int) Math.round(FULL_COOLDOWN * HulkbusterMovesConfig.get(HulkbusterMovesConfig.COOLDOWN));
    }

    @Override
    public int barState(HulkbusterMove.Run run) {
        // hit is -1 before the first tick, so this reports 0 at first. It then reports 1 to 3 over
        // the chain, and 4 for the dash, drag, face and non-counter strike, all of which keep hit
        // = 3. A counter sets hit = 0 and reports 1.
        return 1 + ((TitansWrathRun) run).hit;
    }

    @Override
    public HulkbusterMove.Run start(ServerPlayer player) {
        // The guard window is checked only here, when the run is created. The counter flag is
        // acted on at age 0 in tick().
        if (HbGuard.counterOpen(player)) {
            TitansWrathRun counter = new TitansWrathRun(this, player);
            counter.counter = true; // open with the counter-strike
            return counter;
        }
        return new TitansWrathRun(this, player);
    }

    static int ticks(float seconds) {
        // 20 ticks per second, rounded to the nearest tick: 0.54 s becomes 10.8, which rounds to
        // 11.
        return Math.round(seconds * 20.0F);
    }

    private static final class TitansWrathRun extends HulkbusterMove.Run {
        /**
         * Stage ids passed to stage(). tick() dispatches on them, and any value other than the
         * first four goes to tickStrike.
         */
        private static final int S_HIT = 0, S_DASH = 1, S_DRAG = 2, S_FACE = 3, S_STRIKE = 4;

        /**
         * -1 means no hit has begun yet. Values 0 to 2 are the chain hits, and 3 is the finishing
         * phase.
         */
        int hit = -1;
        /**
         * Value of age when the current chain hit began. tickHit measures every timing from it.
         */
        int hitStart;
        boolean counter;
        /**
         * Set to whether the kick and the uppercut of hit 1 struck anything. begin() clears both
         * for each new hit.
         */
        boolean kicked;
        boolean launched;
        boolean finisher; // an overdrive finisher was consumed for this blow
        /**
         * Ticks spent in the drag stage. It is reset on a successful grab and compared against
         * DRAG_MIN and DRAG_MAX.
         */
        int dragTicks;

        Vec3 dashFrom; // where the dash started
        /**
         * Base damage of the grab itself. It is scaled by the DAMAGE config and dealt with zero
         * knockback.
         */
        private static final float DRAG_HIT = 20.0F;

        TitansWrathRun(HulkbusterMove move, ServerPlayer player) {
            super(move, player);
            // Within this class only tickFace and tickStrike assign cooldown. A run that ends by
            // chain timeout, or through a counter strike, keeps the 0 set here.
            this.cooldown = 0; // the move's own cooldown is set when the finish ends
        }

        private double reach() {
            // Configured TITAN_REACH, used by target acquisition, the sweep, the uppercut, the
            // kick and the strike.
            return HulkbusterMovesConfig.range(HulkbusterMovesConfig.TITAN_REACH);
        }

        private float dmg(ModConfigSpec.DoubleValue v, float share) {
            // Configured damage of v times share. Example: a TITAN_BACKHAND of 40 with share 0.45
            // gives 18.
            return HulkbusterMovesConfig.dmg(v) * share;
        }

        /**
         * Starts chain hit newHit (0 to 2), or the dash when newHit is 3. Clearing pressed means
         * the press that triggered this hit cannot also skip the next one. The per-hit flags are
         * cleared and a new hit window is opened before any blow is tested.
         */
        private void begin(int newHit) {
            hit = newHit;
            hitStart = age;
            pressed = false;
            launched = false;
            kicked = false;
            newWindow();
            // Searches within reach + 2.5 and a 55-degree cone. When nothing is found, the
            // previous target is kept so later hits can still turn toward it.
            LivingEntity found = HulkbusterHits.acquire(p, reach() + 2.5, 55.0);
            if (found != null) {
                target = found;
            }
            ServerLevel level = level();
            if (newHit < 3) {
                stage(S_HIT);
                play(HITS[newHit], 1.0F);
                // The last argument grows with each hit: 0.30, 0.55, 0.80.
                HulkbusterMoveFx.sound(level, at(0.0, 3.0, 0.0), HulkbusterSounds.Cue.HYD_COMPRESS, 0.30F + 0.25F * newHit);
            } else {
                // The press after the third hit's recovery tick lands here through begin(3), so
                // the finish needs no separate input.
                beginDash();
            }
        }

        // ============================================================ MAIN
        @Override
        protected boolean tick() {
            // Age 0 runs the opening branch before the switch, so the stage is already set when it
            // is dispatched on that same tick.
            if (age == 0) {
                if (counter) {
                    beginStrike(true);
                } else {
                    begin(0);
                }
            }
            // Each handler returns whether the run goes on. A stage change made inside a handler
            // is dispatched from the next tick on.
            return switch (stage) {
                case S_HIT -> tickHit();
                case S_DASH -> tickDash();
                case S_DRAG -> tickDrag();
                case S_FACE -> tickFace();
                default -> tickStrike();
            };
        }

        // ---- the chain hits
        private boolean tickHit() {
            // Every timing below is compared to this count since the hit began, not to age.
            int elapsed = age - hitStart;
            ServerLevel level = level();
            root();
            int strikeAge = hit == 0 ? SWEEP_HIT : hit == 1 ? LAUNCH_HIT : WAVE_HIT;
            // Turns toward the target only until one tick before contact. For the sweep that is
            // elapsed 0 to 5, with contact at 7. The wave turns at 6 per tick instead of 9.
            if (elapsed < strikeAge - 1) {
                track(hit == 2 ? 6.0F : 9.0F);
            }
            switch (hit) {
                case 0 -> { // sweep
                    // Sweep timeline: wind-up cue at 4, blow at 7, recoil sound at 11.
                    if (elapsed == SWEEP_HIT - 3) {
                        HulkbusterMoveFx.sound(level, at(0.5, 3.2, 0.8), HulkbusterSounds.Cue.HYD_EXTEND, 0.5F);
                        HbFeel.cue(level, at(0.5, 3.2, 0.8), 3, 0.8F, 0.85F);
                    }
                    if (elapsed == SWEEP_HIT) {
                        sweep();
                    }
                    if (elapsed == SWEEP_HIT + 4) {
                        HulkbusterMoveFx.sound(level, at(0.0, 3.2, 0.0), HulkbusterSounds.Cue.RECOIL, 0.4F);
                    }
                }
                case 1 -> { // uppercut, then kick
                    // Uppercut timeline: cue and hand glow at 3, blow at 6, thrust burst at 10,
                    // kick at 14, landing step at 19.
                    if (elapsed == LAUNCH_HIT - 3) {
                        HbFeel.cue(level, at(0.5, 2.0, -0.8), 3, 0.9F, 1.0F);
                        HbAimNet.handFx(p, 30, 1, fist(HITS[1], elapsed, false), HulkbusterMoveFx.ORANGE, 0.5F);
                    }
                    if (elapsed == LAUNCH_HIT) {
                        uppercut();
                    }
                    if (elapsed == KICK_HIT - 4) {
                        HulkbusterMoveFx.sound(level, at(0.0, 2.0, 0.0), HulkbusterSounds.Cue.THRUST_BURST, 0.4F);
                        HulkbusterMoveFx.fx(level, 2, at(-0.3, 0.2, -0.4), new Vec3(0.0, -1.0, 0.0), 0.8F);
                    }
                    if (elapsed == KICK_HIT) {
                        kick();
                    }
                    if (elapsed == KICK_HIT + 5) {
                        HulkbusterMoveFx.sound(level, at(0.0, 0.5, 0.0), HulkbusterSounds.Cue.STEP, 1.0F);
                        HulkbusterMoveFx.fx(level, 21, HulkbusterHits.ground(level, at(0.6, 1.0, 0.4), 4.0), fwd(), 0.6F);
                    }
                }
                default -> { // palm charge, then the wave
                    // Wave timeline: charge sound at 2, hand glow at 2, 4 and 6 with sizes 0.7,
                    // 0.9 and 1.1, forming effect at 8, shove at 10, release puff at 16.
                    if (elapsed == 2) {
                        HulkbusterMoveFx.sound(level, at(0.5, 3.0, 0.0), HulkbusterSounds.Cue.ACTUATOR_CHARGE, 0.70F);
                    }
                    if (elapsed >= 2 && elapsed <= 7 && elapsed % 2 == 0) {
                        HbAimNet.handFx(p, 30, 4, grip(HITS[2], elapsed), HulkbusterMoveFx.BLUE, 0.5F + 0.1F * elapsed);
                    }
                    if (elapsed == WAVE_HIT - 2) {
                        waveFx();
                    }
                    if (elapsed == WAVE_HIT) {
                        wave();
                    }
                    if (elapsed == WAVE_HIT + 6) {
                        HbAimNet.handFx(p, 28, 0, fist(HITS[2], elapsed, true), new Vec3(0.0, 1.0, 0.0), 0.9F);
                        HbAimNet.handFx(p, 28, 1, fist(HITS[2], elapsed, false), new Vec3(0.0, 1.0, 0.0), 0.9F);
                        HulkbusterMoveFx.sound(level, at(0.5, 3.0, 0.0), HulkbusterSounds.Cue.DECOMPRESS, 0.6F);
                    }
                }
            }
            // pressed is cleared only in begin() here, so a press made before RECOVER[hit] stays
            // buffered and fires on the first tick the recovery point is reached. After hit 2 this
            // call enters the dash.
            if (pressed && elapsed >= RECOVER[hit]) {
                begin(hit + 1);
                return true;
            }
            // Extra ticks allowed past LENGTH for chaining: the configured window minus the ticks
            // already between RECOVER and LENGTH, clamped to 0..6. Example: a window of 12 with
            // LENGTH 20 and RECOVER 11 gives 12 - 9 = 3, so without a press the hit ends once
            // elapsed reaches 23.
            int grace = HulkbusterMovesConfig.get(HulkbusterMovesConfig.TITAN_CHAIN_WINDOW);
            grace -= LENGTH[hit] - RECOVER[hit];
            return elapsed < LENGTH[hit] + Math.max(0, Math.min(6, grace));
        }

        @Override
        protected boolean recovering() {
            // True once the current blow is past its recovery point. For chain hits that is from
            // RECOVER[hit] while no press is buffered, for the face from stage tick 18, and for
            // the strike from stage tick 11. The hit >= 0 test keeps RECOVER from being indexed
            // with -1 before the first hit begins. The dash and drag stages never report
            // recovering.
            return stage == S_HIT && hit >= 0 && age - hitStart >= RECOVER[hit] && !pressed
                    || stage == S_FACE && stageAge >= FACE_HIT + 8
                    || stage == S_STRIKE && stageAge >= COUNTER_HIT + 7;
        }

        private void sweep() {
            ServerLevel level = level();
            // Right fist at the contact tick. It is the effect position when nothing is hit.
            Vec3 fist = fist(HITS[0], SWEEP_HIT, true);
            float damage = dmg(HulkbusterMovesConfig.TITAN_CROSS, 1.0F);
            // Knockback goes mostly sideways, 1.5 to the left against 1.0 forward, with a 0.32
            // lift.
            Vec3 knock = fwd().scale(1.0).subtract(right().scale(1.50)).add(0.0, 0.32, 0.0);
            double sweepReach = reach() + 1.6;
            Vec3 anchor = at(0.20, 2.2, 0.0);
            Vec3 vfx = fist;
            int hits = 0;
            // Uses a 78-degree cone from chest height, reaching reach + 1.6.
            for (LivingEntity entity : HulkbusterHits.cone(p, anchor, fwd(), sweepReach, 78.0)) {
                // Skips targets whose box top is more than 0.6 below the player's feet, and
                // targets standing more than 5 above them.
                if (entity.getBoundingBox().maxY < p.getY() - 0.6) {
                    continue;
                }
                if (entity.getY() > p.getY() + 5.0) {
                    continue;
                }
                // Short-circuit order matters here. Only entities new to this window that the
                // strike actually lands on are counted, and only the first of them moves the
                // effect point onto its box.
                if (firstHit(entity) && HulkbusterHits.strike(this, entity, damage, knock, 1) && hits++ == 0) {
                    vfx = nearestOn(entity, fist);
                }
            }
            // Ground under the effect point, sampled from one block above the player's feet, so
            // debris lands on the floor even when the blow connected high.
            Vec3 ground = HulkbusterHits.ground(level, new Vec3(vfx.x, p.getY() + 1.0, vfx.z), 4.0);
            Vec3 slicePush = right().scale(-1.0);
            if (hits > 0) {
                HulkbusterMoveFx.impact(level, vfx, slicePush, 1.0F);
                HulkbusterMoveFx.sound(level, vfx, HulkbusterSounds.Cue.METAL_IMPACT, 0.6F);
                HbFeel.cue(level, vfx, 1, 1.1F, 1.0F);
                HbFeel.debris(level, ground, slicePush, 0.7F);
            } else {
                HulkbusterMoveFx.fx(level, 21, ground, slicePush, 0.5F);
                HulkbusterMoveFx.sound(level, vfx, HulkbusterSounds.Cue.PUNCH, 0.3F);
            }
        }

        private void uppercut() {
            ServerLevel level = level();
            Vec3 origin = fist(HITS[1], LAUNCH_HIT, false);
            Vec3 anchor = at(1.2, 0.8, -0.7);
            float damage = dmg(HulkbusterMovesConfig.TITAN_BACKHAND, LAUNCH_SHARE);
            // Knockback is nearly straight up at 1.05, with a small 0.18 forward push, which lifts
            // targets toward the kick.
            Vec3 knock = fwd().scale(0.18).add(0.0, 1.05, 0.0);
            newWindow();
            int hits = 0;
            Vec3 vfx = origin;
            // The swing reaches reach - 2 ahead of the fist, but at least 0.8. Example: reach 5
            // gives 3, and reach 2.5 gives 0.8.
            Vec3 swingEnd = origin.add(fwd().scale(Math.max(0.8, reach() - 2.0)));
            // Capsule of radius 1.9 from the low anchor to swingEnd, with a floor at the player's
            // feet minus 0.5.
            List<LivingEntity> swept = HulkbusterHits.swept(p, anchor, swingEnd, 1.9, p.getY() - 0.5);
            for (LivingEntity entity : swept) {
                if (firstHit(entity) && HulkbusterHits.strike(this, entity, damage, knock, 1) && hits++ == 0) {
                    vfx = nearestOn(entity, origin);
                    // Checked only on the first landed hit. That entity becomes the target unless
                    // the current target is itself inside the swept set, so the kick follows
                    // whoever was actually caught.
                    if (target == null || !swept.contains(target)) {
                        target = entity; // tee up the kick
                    }
                }
            }
            // Records whether the uppercut struck anything.
            launched = hits > 0;
            HulkbusterMoveFx.sound(level, origin, HulkbusterSounds.Cue.PISTON_STRIKE, 0.8F);
            if (hits > 0) {
                HulkbusterMoveFx.impact(level, vfx, new Vec3(0.0, 1.0, 0.0), 0.9F);
                HbFeel.cue(level, vfx, 0, 1.1F, 1.1F);
                HbAimNet.handFx(p, 23, 1, origin, HulkbusterMoveFx.WHITE, 1.4F);
            }
        }

        private void kick() {
            ServerLevel level = level();
            // Boot contact point, 2.7 ahead and 2.3 up. The sphere radius equals its forward
            // offset.
            Vec3 point = at(2.70, 2.30, 0.50);
            // Uses the remaining 55% of TITAN_BACKHAND.
            float damage = dmg(HulkbusterMovesConfig.TITAN_BACKHAND, 1.0F - LAUNCH_SHARE);
            Vec3 knock = fwd().scale(2.3).add(0.0, 0.38, 0.0);
            // A fresh window lets entities already struck by the uppercut be struck again by the
            // boot.
            newWindow();
            int hits = 0;
            Vec3 vfx = point;
            List<LivingEntity> boot = HulkbusterHits.sphere(p, point, 2.70);
            // A launched target may have risen out of the boot sphere, so it is added when it sits
            // in a box in front of the player. The box runs from 0.5 behind to reach + 2.5 ahead,
            // under 2.6 to either side, and from 1 below to 6.5 above. Example with reach 5: a
            // target 4 ahead, 1 to the side and 3 up qualifies.
            if (target != null && target.isAlive() && !boot.contains(target) && HulkbusterHits.valid(p, target)) {
                Vec3 rel = target.position().subtract(p.position());
                double ahead = rel.x * fwd().x + rel.z * fwd().z;
                double outside = Math.abs(rel.x * right().x + rel.z * right().z);
                if (ahead > -0.5 && ahead < reach() + 2.5 && outside < 2.6
                        && rel.y > -1.0 && rel.y < 6.5) {
                    // Placed first so it is struck before the others and sets the effect point.
                    boot.add(0, target);
                }
            }
            for (LivingEntity entity : boot) {
                if (firstHit(entity) && HulkbusterHits.strike(this, entity, damage, knock, 9) && hits++ == 0) {
                    vfx = nearestOn(entity, point);
                }
            }
            kicked = hits > 0;
            HbFeel.cue(level, point, 8, 1.2F, 1.0F);
            if (hits > 0) {
                HulkbusterMoveFx.impact(level, vfx, fwd(), 1.3F);
                HbFeel.cue(level, vfx, 1, 1.2F, 0.9F);
                HulkbusterMoveFx.fx(level, 71, vfx, fwd(), 1.4F);
            }
        }

        private void waveFx() {
            ServerLevel level = level();
            // Runs two ticks before wave(). The vector carries yaw plus 9 and 62, the same figures
            // as WAVE_RANGE and WAVE_HALF, but without the RANGE multiplier that wave() applies.
            Vec3 from = at(1.4, 3.1, 0.0);
            HulkbusterMoveFx.fx(level, 64, from, new Vec3(yaw, 9.0, 62.0), 1.0F); // the shove, forming
            HbFeel.cue(level, from, 9, 1.4F, 1.0F);
            HbAimNet.handFx(p, 27, 18, fist(HITS[2], WAVE_HIT, true), fwd(), 1.1F);
            HbAimNet.handFx(p, 27, 19, fist(HITS[2], WAVE_HIT, false), fwd(), 1.1F);
        }

        private void wave() {
            ServerLevel level = level();
            Vec3 point = at(0.6, 1.2, 0.0);
            float damage = dmg(HulkbusterMovesConfig.TITAN_OVERDRIVE, WAVE_SHARE);
            newWindow();
            int hits = 0;
            // Reach is WAVE_RANGE times the RANGE config, for example 9 × 1.2 = 10.8.
            double range = WAVE_RANGE * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE);
            for (LivingEntity entity : HulkbusterHits.cone(p, point, fwd(), range, WAVE_HALF)) {
                if (entity.getY() > p.getY() + 6.0) {
                    continue; // too high above
                }
                if (entity.getBoundingBox().maxY < p.getY() - 1.5) {
                    continue; // ...or too far below
                }
                // Line of sight is traced from a point 3 up on the suit, so only targets visible
                // from there are shoved.
                if (firstHit(entity) && HulkbusterHits.lineOfSight(p, at(0.5, 3.0, 0.0), entity)) {
                    // Horizontal direction from the player to the target. When they are under 0.1
                    // blocks apart it falls back to forward, so normalize() never gets a near-zero
                    // vector.
                    Vec3 out = new Vec3(entity.getX() - p.getX(), 0.0, entity.getZ() - p.getZ());
                    out = out.lengthSqr() < 0.01 ? fwd() : out.normalize();
                    // Push scales down by up to 40% with distance. At 0 blocks it is 1.0, at 5
                    // blocks it is 0.8, and at 10 or more it is 0.6.
                    double falloff = 1.0 - Math.min(1.0, entity.distanceTo(p) / 10.0) * 0.4;
                    // Example at 5 blocks: 1.7 × 0.8 = 1.36 outward plus 0.34 upward.
                    if (HulkbusterHits.strike(this, entity, damage, out.scale(1.7 * falloff).add(0.0, 0.34, 0.0), 3)) {
                        hits++;
                        HulkbusterHits.stagger(entity, 12);
                    }
                }
            }
            Vec3 hitMid = at(3.5, 2.6, 0.0);
            if (hits > 0) {
                // Overdrive gain is added once per wave, however many targets were hit.
                HbOverdrive.build(p, 0.06F);
                HbFeel.hitStop(p, hitMid, 3, 0.6F);
            }
            // The shove shears out along the ground ahead.
            Vec3 shearGround = HulkbusterHits.ground(level, at(3.0, 1.0, 0.0), 4.0);
            HulkbusterMoveFx.fx(level, 24, shearGround, fwd().scale(7.2), 43.399998F);
            HulkbusterMoveFx.fx(level, 29, hitMid, new Vec3(20.0, 10.0, 0.0), 0.45F);
            HulkbusterMoveFx.sound(level, hitMid, HulkbusterSounds.Cue.PALM_BURST, 0.9F);
        }

        // ============================================================ DASH — lock on + carry
        /** The finishing phase: dash at a target, grab and drag it when possible, otherwise end
         * the dash in a strike. */
        private void beginDash() {
            ServerLevel level = level();
            // Searches out to DASH_RANGE times the RANGE config, within a narrower 45-degree cone
            // than the chain hits use.
            LivingEntity found = HulkbusterHits.acquire(p,
                    DASH_RANGE * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE), 45.0);
            if (found != null) {
                target = found;
            } else if (target != null && (!target.isAlive() || target.distanceToSqr(p) > 294.0)) {
                target = null; // nobody here — the dash stays a gap-closer
            }
            // hit 3 makes barState report 4 for the rest of the finish.
            hit = 3;
            stage(S_DASH);
            this.dashFrom = p.position();
            if (target != null) {
                Vec3 toward = target.position().subtract(p.position());
                if (toward.horizontalDistanceSqr() > 0.01) {
                    // The atan2 angle from +X is turned into degrees (57.29… is 180/π) and shifted
                    // by 90 into the game's yaw, where 0 faces +Z. This is skipped within 0.1
                    // horizontally, where the heading would be undefined.
                    yaw = (float) (Mth.atan2(toward.z, toward.x) * 57.2957763671875) - 90.0F;
                }
            } else {
                // Without a target, the dash heads where the player is looking.
                yaw = p.getYRot();
            }
            play(HulkbusterAction.TITAN_DASH, 1.0F);
            HulkbusterMoveFx.sound(level, at(0.0, 2.0, 0.0), HulkbusterSounds.Cue.THRUST_BURST, 0.9F);
            HbFeel.cue(level, at(0.0, 2.0, 0.0), 20, 1.3F, 1.0F);
            HulkbusterMoveFx.fx(level, 8, p.position(), fwd(), 0.7F);
        }

        private boolean tickDash() {
            ServerLevel level = level();
            // Seeking requires the target to be alive, valid for this player and in the same
            // level. Otherwise the dash runs straight ahead.
            boolean seeking = target != null && target.isAlive()
                    && HulkbusterHits.valid(p, target) && target.level() == p.level();
            if (seeking) {
                track(14.0F);
                Vec3 to = target.position().subtract(p.position());
                // Gap to the target's near edge minus a 1.6 standoff. Example: 5 blocks to a
                // 0.6-wide target gives 5 - 0.3 - 1.6 = 3.1, so the speed is min(1.7, 3.5) = 1.7.
                // At 2.6 blocks the gap is 0.7, which is within 1, so the dash arrives.
                double horiz = Math.sqrt(to.x * to.x + to.z * to.z) - target.getBbWidth() * 0.5 - 1.6;
                // Vertical steering is 35% of the height difference, limited to ±0.9 per tick.
                double rise = Mth.clamp((target.getY() - p.getY()) * 0.35, -0.90, 0.90);
                if (horiz <= 1.0 && Math.abs(target.getY() - p.getY()) < 4.5) {
                    // Arrived: slow down and try the grab.
                    drive(fwd().scale(Math.max(0.0, horiz * 0.5)).add(0.0, p.onGround() ? 0.0 : rise, 0.0));
                    arrive();
                    // Returning here skips the timeout check below, because arrive() has already
                    // chosen the next stage.
                    return true;
                }
                // Close in, capped at DASH_SPEED.
                drive(fwd().scale(Math.min(DASH_SPEED, horiz + 0.4))
                        .add(0.0, p.onGround() && rise <= 0.0 ? -0.08 : rise, 0.0));
            } else {
                // No target: dash straight ahead.
                drive(fwd().scale(DASH_SPEED * 0.85).add(0.0, p.onGround() ? -0.08 : -0.2, 0.0));
            }
            // Trail effects are emitted on even stage ticks only.
            if (stageAge % 2 == 0) {
                HulkbusterMoveFx.fx(level, 31, at(-1.2, 2.4, 0.0), at(-3.6, 2.2, 0.0), 0.9F); // flight streak
                Vec3 rideGround = HulkbusterHits.ground(level, p.position().add(0.0, 0.5, 0.0), 2.5);
                // Dust is drawn only while the player is within 1.2 of the sampled ground.
                if (p.getY() - rideGround.y < 1.2) {
                    HulkbusterMoveFx.fx(level, 69, rideGround, rideGround.add(fwd().scale(-2.0)), 0.7F); // ground dust
                }
            }
            // Gives up after 12 ticks, or on a wall collision after stage tick 2, and falls back
            // to a forward strike. Collisions on ticks 0 to 2 are ignored.
            if (stageAge >= DASH_MAX || (p.horizontalCollision && stageAge > 2)) {
                beginStrike(false);
            }
            return true;
        }

        /** Reached the target: grab it if it can be lifted and is near the ground, else strike. */
        private void arrive() {
            ServerLevel level = level();
            // Left-hand grip point at the dash animation's current tick.
            Vec3 grip = fist(HulkbusterAction.TITAN_DASH, actionTicks(), false);
            HbGrapple.Weight weight = HbGrapple.weight(target);
            boolean grabbable = HbGrapple.canGrab(p, target);
            Vec3 ground = HulkbusterHits.ground(level, target.position().add(0.0, 0.5, 0.0), 2.5);
            boolean onFoot = target.getY() - ground.y < 2.4 && !HulkbusterFlight.flying(p);
            // The grab needs canGrab, a target within 2.4 of the ground below it, a player who is
            // not flying, and a successful seize(). If any of these fails, the move goes to the
            // strike.
            if (grabbable && onFoot && HbGrapple.seize(p, target, 3)) {
                stage(S_DRAG);
                dragTicks = 0;
                play(HulkbusterAction.TITAN_DRAG, 1.0F);
                HbFeel.cue(level, grip, 4, 1.2F, 1.0F);
                HulkbusterMoveFx.sound(level, grip, HulkbusterSounds.Cue.GRIP, 0.8F);
                HbAimNet.handFx(p, 20, 1, grip, fwd().scale(-0.5).add(0.0, 0.4, 0.0), 0.6F);
                // Lighter targets get a shorter, softer hit-stop: 3 and 0.6 instead of 4 and 0.8.
                HbFeel.hitStop(p, grip, weight == HbGrapple.Weight.LIGHT ? 3 : 4,
                        weight == HbGrapple.Weight.LIGHT ? 0.6F : 0.8F);
                // Deals DRAG_HIT × DAMAGE, for example 20 × 1.5 = 30, with zero knockback.
                HulkbusterHits.strike(this, target,
                        DRAG_HIT * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE),
                        net.minecraft.world.phys.Vec3.ZERO, 21);
            } else {
                // No grab: strike instead.
                if (HbGrapple.stoneBoss(target)) {
                    // The message is sent only for stone bosses. The strike still follows.
                    say("grapple_immune");
                }
                beginStrike(false);
            }
        }

        private boolean tickDrag() {
            ServerLevel level = level();
            LivingEntity victim = HbGrapple.held(p);
            // If nothing is held, or the held entity is no longer the target, the drag turns into
            // a strike.
            if (victim == null || victim != target) {
                beginStrike(false); // the grab was lost
                return true;
            }
            dragTicks++;
            // Steers toward the player's look by at most 4.5 degrees per tick, with wrapDegrees
            // handling the ±180 seam. Example: yaw 170 and look -170 give diff wrap(-340) = 20,
            // clamped to 4.5, for a new yaw of 174.5.
            float diff = Mth.wrapDegrees(p.getYRot() - yaw);
            yaw = Mth.wrapDegrees(yaw + Mth.clamp(diff, -4.5F, 4.5F));
            Vec3 ground = HulkbusterHits.ground(level, p.position().add(0.0, 0.6, 0.0), 3.0);
            // Drops at 0.35 per tick while more than 0.3 above ground. Otherwise a small 0.08
            // downward push keeps the suit on the floor.
            double fall = p.getY() - ground.y > 0.3 ? -0.35 : -0.08;
            // Drag speed is DRAG_SPEED scaled by the victim's haul factor.
            drive(fwd().scale(DRAG_SPEED * HbGrapple.haul(victim)).add(0.0, fall, 0.0));
            Vec3 grip = fist(HulkbusterAction.TITAN_DRAG, actionTicks(), false);
            // The victim is dragged along the ground under the hand.
            Vec3 hold = HulkbusterHits.ground(level, new Vec3(grip.x, p.getY() + 1.2, grip.z), 4.0);
            HbGrapple.drag(p, hold);
            if (dragTicks % 3 == 0) {
                HbAimNet.handFx(p, 20, 1, grip, fwd().scale(-1.0).add(0.0, 0.5, 0.0), 0.5F);
                HulkbusterMoveFx.fx(level, 29, grip, new Vec3(14.0, 4.0, 0.0), 0.2F); // the drag's sparks
            }
            if (dragTicks % 4 == 0) {
                HulkbusterMoveFx.fx(level, 31, at(-1.2, 1.6, 0.0), at(-3.2, 1.5, 0.0), 0.8F);
            }
            // A wall only counts after 2 drag ticks. It can be detected through horizontal
            // collision or through the ray in wallAhead().
            boolean pinned = dragTicks > 2 && (p.horizontalCollision || wallAhead());
            if (pinned) {
                // The drag ends at the wall with an impact.
                Vec3 wallAt = victim.getBoundingBox().getCenter();
                HulkbusterMoveFx.impact(level, wallAt, fwd(), 1.2F);
                HbFeel.debris(level, hold, fwd().scale(-1.0), 1.2F);
                HbFeel.cue(level, wallAt, 1, 1.2F, 0.85F);
            }
            // The drag ends at a wall, at 50 ticks, or when the button is released after at least
            // 10 ticks. A release at tick 6 therefore drags on until tick 10.
            if (pinned || dragTicks >= DRAG_MAX || (dragTicks >= DRAG_MIN && !this.held)) {
                beginFace();
            }
            return true;
        }

        // ---- the finisher: face into the ground
        private void beginFace() {
            ServerLevel level = level();
            stage(S_FACE);
            play(HulkbusterAction.TITAN_FACE, 1.0F);
            // A small 0.25 forward push into the blow.
            drive(fwd().scale(0.25));
            HulkbusterMoveFx.sound(level, at(0.0, 3.0, 0.8), HulkbusterSounds.Cue.ACTUATOR_CHARGE, 1.0F);
            HbFeel.cue(level, at(0.0, 0.5, 0.0), 22, 1.0F, 1.1F); // the lock-in
            Vec3 approachGround = HulkbusterHits.ground(level, p.position().add(0.0, 0.5, 0.0), 3.0);
            HulkbusterMoveFx.fx(level, 69, approachGround, approachGround.add(fwd().scale(2.5)), 1.2F);
        }

        private boolean tickFace() {
            ServerLevel level = level();
            root();
            LivingEntity victim = HbGrapple.held(p);
            Vec3 grip = fist(HulkbusterAction.TITAN_FACE, actionTicks(), false);
            Vec3 held = HulkbusterHits.ground(level, new Vec3(grip.x, p.getY() + 1.2, grip.z), 4.0);
            // The victim is carried under the hand until contact at tick 10. faceStrike then
            // releases it.
            if (victim != null && stageAge < FACE_HIT) {
                HbGrapple.carry(p, held); // keep carrying until the hit
            }
            // Face timeline: hand glow at 3 and 7, lock sound at 7, extend cue at 8, blow at 10,
            // release puff at 18.
            if (stageAge == 3 || stageAge == 7) {
                HbAimNet.handFx(p, 30, 0, fist(HulkbusterAction.TITAN_FACE, stageAge, true), HulkbusterMoveFx.ORANGE, 0.8F);
            }
            if (stageAge == 7) {
                HulkbusterMoveFx.sound(level, at(0.0, 3.6, 0.9), HulkbusterSounds.Cue.LOCK, 0.8F);
            }
            if (stageAge == FACE_HIT - 2) {
                HulkbusterMoveFx.sound(level, at(0.5, 3.0, 0.9), HulkbusterSounds.Cue.HYD_EXTEND, 1.0F);
                HbFeel.cue(level, at(0.5, 3.0, 0.9), 3, 1.2F, 0.75F);
            }
            if (stageAge == FACE_HIT) {
                faceStrike(victim, held);
            }
            if (stageAge == FACE_HIT + 8) {
                HbAimNet.handFx(p, 28, 0, at(1.6, 1.4, 0.8), new Vec3(0.0, 1.0, 0.0), 1.4F);
                HulkbusterMoveFx.sound(level, at(1.0, 2.0, 0.9), HulkbusterSounds.Cue.DECOMPRESS, 0.8F);
            }
            // The move's cooldown is applied only when the face stage runs to FACE_LEN.
            if (stageAge >= FACE_LEN) {
                cooldown = move.cooldown();
                return false;
            }
            return true;
        }

        /** The finisher blow. A held target is released, put down under the hand and struck;
         * a consumed overdrive finisher also launches it and widens the shockwave. */
        private void faceStrike(LivingEntity victim, Vec3 held) {
            ServerLevel level = level();
            Vec3 fist = fist(HulkbusterAction.TITAN_FACE, FACE_HIT, true);
            float damage = dmg(HulkbusterMovesConfig.TITAN_OVERDRIVE, FACE_SHARE);
            // Consumed on every face blow, whether or not a victim is still held.
            finisher = HbOverdrive.consumeFinisher(p);
            // Impact point on the ground below the fist, sampled from 1.2 above the feet.
            Vec3 impact = HulkbusterHits.ground(level, new Vec3(fist.x, p.getY() + 1.2, fist.z), 4.0);
            // The new window plus firstHit(victim) keeps the shockwave below from striking the
            // held target a second time.
            newWindow();
            if (victim != null) {
                firstHit(victim); // the held target is not hit again by the shockwave
                HbGrapple.release(p);
                // The center is taken before moveTo, so the impact effect plays where the target
                // was held rather than where it is put down.
                AABB before = victim.getBoundingBox();
                Vec3 from = before.getCenter();
                HulkbusterHits.moveTo(victim, held);
                // A landed blow staggers for 40. With a finisher, a target that is still alive is
                // also launched, carrying 0 and 15% of the blow's damage as its two amounts.
                if (HulkbusterHits.strike(this, victim, damage, fwd().scale(0.5).add(0.0, 0.5, 0.0), 25)) {
                    HulkbusterHits.stagger(victim, 40);
                    if (finisher && victim.isAlive()) {
                        HbGrapple.launch(p, victim, fwd().scale(1.6).add(0.0, 1.0, 0.0),
                                damage * 0.0F, damage * 0.15F);
                    }
                }
                HulkbusterMoveFx.impact(level, from, new Vec3(0.0, -1.0, 0.0), 1.8F);
            }
            // Example with a configured radius of 4: 4 × 1.8 = 7.2 with a finisher, and 4 × 1.1 =
            // 4.4 without.
            double shake = HulkbusterMovesConfig.range(HulkbusterMovesConfig.TITAN_SHOCK_RADIUS)
                    * (finisher ? 1.8 : 1.1);
            // The shockwave carries 20% and 8% of the face damage as its two amounts.
            HulkbusterHits.shock(this, impact, shake, damage * 0.2F, damage * 0.08F, 0.5, 0.9, 2.5);
            HulkbusterMoveFx.slam(level, impact, shake + 1.0, finisher ? 3 : 2, finisher ? 1.2F : 0.85F, p.tickCount);
            HbFeel.debris(level, impact, Vec3.ZERO, finisher ? 2.4F : 1.6F);
            // Decal size grows with the shock. Example: shake 4.4 gives 2 + 1.76 = 3.76.
            HbFeel.decal(level, impact, 2.0 + shake * 0.4, 8.0);
            HbFeel.cue(level, impact, 2, 1.4F, 1.0F);
            HulkbusterMoveFx.sound(level, impact, HulkbusterSounds.Cue.HEAVY_IMPACT, 1.0F);
            HulkbusterMoveFx.sound(level, impact, HulkbusterSounds.Cue.SHOCKWAVE, finisher ? 0.9F : 0.5F);
            HbAimNet.handFx(p, 23, 0, fist, HulkbusterMoveFx.WHITE, 2.6F);
            HbFeel.hitStop(p, impact, finisher ? 6 : 5, 1.0F);
            // Overdrive gain and terrain damage apply whether or not anything was hit.
            HbOverdrive.build(p, 0.10F);
            HulkbusterHits.terrain(p, impact, 1.5, 0.6F);
        }

        // ============================================================ STRIKE / COUNTER
        private void beginStrike(boolean fromGuard) {
            ServerLevel level = level();
            // Releases the grip only if the held entity is this run's target.
            if (HbGrapple.holding(p) && HbGrapple.held(p) == target) {
                HbGrapple.release(p); // drop anything still held
            }
            // A counter shows bar state 1. A strike reached from the dash or drag shows 4.
            hit = fromGuard ? 0 : 3;
            // Resets counter to false when the strike comes from the finish, so damage, stagger
            // and cooldown use the non-counter values.
            counter = fromGuard;
            stage(S_STRIKE);
            newWindow();
            if (fromGuard) {
                // Prefers the guard's recorded attacker, and falls back to a target search within
                // reach + 2.5 and 60 degrees.
                LivingEntity attacker = HbGuard.counterTarget(p);
                if (attacker == null) {
                    attacker = HulkbusterHits.acquire(p, reach() + 2.5, 60.0);
                }
                target = attacker;
                // Marks the counter window as spent so it can open the move only once.
                HbGuard.counterUsed(p);
            }
            // A large 40 turn rate snaps the facing onto the target at once. tickStrike then keeps
            // turning at 12.
            track(40.0F);
            play(HulkbusterAction.COUNTER, 1.0F);
            if (!fromGuard) {
                // Only the non-counter strike steps forward.
                drive(fwd().scale(0.3));
            }
            HbFeel.cue(level, at(0.5, 3.2, 0.9), 3, 1.2F, fromGuard ? 1.1F : 0.85F);
            HulkbusterMoveFx.sound(level, at(0.5, 3.2, 0.9), HulkbusterSounds.Cue.HYD_EXTEND, 0.9F);
        }

        private boolean tickStrike() {
            ServerLevel level = level();
            root();
            // Tracks during stage ticks 0 to 2, then holds the facing through contact at tick 4.
            if (stageAge < COUNTER_HIT - 1) {
                track(12.0F);
            }
            if (stageAge == COUNTER_HIT) {
                Vec3 fist = fist(HulkbusterAction.COUNTER, COUNTER_HIT, true);
                Vec3 root = at(0.0, 3.35, 0.95);
                Vec3 push = fwd();
                // The swing extends reach - 1.6 past the fist, but at least 0.8.
                Vec3 endpoint = fist.add(push.scale(Math.max(0.8, reach() - 1.6)));
                // A counter deals a flat 160 scaled by DAMAGE. Otherwise it deals 85% of the
                // configured TITAN_OVERDRIVE.
                float damage = counter
                        ? 160.0F * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE)
                        : dmg(HulkbusterMovesConfig.TITAN_OVERDRIVE, 0.85F);
                // Consumed at contact even when the swing hits nothing.
                finisher = HbOverdrive.consumeFinisher(p);
                // Push is 2.4 forward for a counter and 2.0 otherwise, with a 0.6 lift.
                Vec3 knock = push.scale(counter ? 2.4 : 2.0).add(0.0, 0.6, 0.0);
                int hits = 0;
                Vec3 vfx = fist;
                for (LivingEntity entity : HulkbusterHits.swept(p, root, endpoint, 1.9, p.getY() - 0.5)) {
                    if (!firstHit(entity)) {
                        continue;
                    }
                    if (HulkbusterHits.strike(this, entity, damage, knock, 25)) {
                        if (hits++ == 0) {
                            vfx = nearestOn(entity, fist);
                        }
                        HulkbusterHits.stagger(entity, counter ? 40 : 24);
                        // With a finisher, only LIGHT targets are launched.
                        if (finisher && HbGrapple.weight(entity) == HbGrapple.Weight.LIGHT) {
                            HbGrapple.launch(p, entity, knock.scale(1.1), 0.0F, damage * 0.15F);
                        }
                    }
                }
                Vec3 ground = HulkbusterHits.ground(level, new Vec3(vfx.x, p.getY() + 1.0, vfx.z), 4.0);
                if (hits > 0) {
                    HulkbusterMoveFx.impact(level, vfx, push, 1.7F);
                    HulkbusterMoveFx.fx(level, 24, ground, push.scale(finisher ? 8.0 : 5.0), 26.0F);
                    HulkbusterMoveFx.fx(level, 71, vfx, push, 1.6F);
                    HbFeel.debris(level, ground, push, 1.3F);
                    HbFeel.cue(level, vfx, 2, 1.3F, counter ? 1.1F : 1.0F);
                    HulkbusterMoveFx.sound(level, vfx, HulkbusterSounds.Cue.HEAVY_IMPACT, 0.9F);
                    HbAimNet.handFx(p, 23, 0, fist, HulkbusterMoveFx.WHITE, 2.4F);
                    HbFeel.hitStop(p, vfx, finisher ? 6 : 5, 1.0F);
                    HbOverdrive.build(p, 0.10F);
                    // The extra radius-5 shockwave happens only when a finisher was consumed and
                    // something was hit.
                    if (finisher) {
                        HulkbusterHits.shock(this, ground, 5.0, damage * 0.2F, damage * 0.08F, 0.5, 1.0, 2.5);
                        HulkbusterMoveFx.fx(level, 22, ground, new Vec3(5.0, 2.0, 9.0), 0.9F);
                    }
                } else {
                    HulkbusterMoveFx.fx(level, 21, ground, push, 0.7F);
                    HulkbusterMoveFx.sound(level, fist, HulkbusterSounds.Cue.PISTON_STRIKE, 0.6F);
                }
            }
            if (stageAge == COUNTER_HIT + 6) {
                HbAimNet.handFx(p, 28, 0, at(2.0, 3.2, 0.9), new Vec3(0.0, 1.0, 0.0), 1.0F);
                HulkbusterMoveFx.sound(level, at(1.0, 3.2, 0.9), HulkbusterSounds.Cue.DECOMPRESS, 0.7F);
            }
            if (stageAge >= COUNTER_LEN) {
                // A counter leaves the cooldown at 0. A strike ending the finish applies the
                // move's cooldown.
                cooldown = counter ? 0 : move.cooldown();
                return false;
            }
            return true;
        }

        @Override
        protected void end(boolean interrupted) {
            // Runs however the run ends, including interruption, so a grabbed target is not left
            // held. Entities other than the target are left alone.
            if (HbGrapple.holding(p) && HbGrapple.held(p) == target) {
                HbGrapple.release(p);
            }
        }

        /** Is there a wall a step ahead? */
        private boolean wallAhead() {
            // Ray from 1.6 up at the player to 2.4 ahead, against block collision shapes and
            // ignoring fluids. Any block hit counts as a wall.
            BlockHitResult hit = p.level().clip(new ClipContext(
                    at(0.0, 1.6, 0.0), at(2.4, 1.6, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            return hit.getType() != HitResult.Type.MISS;
        }

        /**
         * Clamps the point to the box on each axis. Example: box x 1..2 with point x 3 gives 2,
         * and a point inside the box is returned unchanged.
         */
        private static Vec3 nearestOn(LivingEntity victim, Vec3 point) {
            AABB box = victim.getBoundingBox();
            return new Vec3(Math.max(box.minX, Math.min(point.x, box.maxX)),
                    Math.max(box.minY, Math.min(point.y, box.maxY)),
                    Math.max(box.minZ, Math.min(point.z, box.maxZ)));
        }
    }
}
