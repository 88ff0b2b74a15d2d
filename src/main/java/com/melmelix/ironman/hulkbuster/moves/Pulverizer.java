/*
 * Runs a Hulkbuster grab-and-pound move as a staged server-side state machine. Starting it picks a
 * target: a body the pilot already holds, or one acquired within range; it refuses with a message
 * when there is none or the target is peaceful. Each tick, the run first re-pins the gripped body
 * and checks for an escape. It then steps through tackle, optional fall, ground slam, a chain of
 * fist strikes, and either a launching finisher or a broken-out scramble, before a recovery pose.
 * The branch taken sets the cooldown, so a full combo costs more than a miss or an early escape.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.anim.HbPulverizerPoses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * JACKHAMMER. If the target is already gripped, the tackle skips the
 * approach and grab and goes straight into the slam.
 */
public final class Pulverizer extends HulkbusterMove {
    /**
     * Strike-count limits checked after each strike: at least MIN_STRIKES before the player may
     * end the chain, at most MAX_STRIKES before the finisher is forced, and RESIST_STRIKES before
     * a resisting target breaks free.
     */
    public static final int MIN_STRIKES = 6;
    public static final int MAX_STRIKES = 16;
    public static final int RESIST_STRIKES = 8;
    public static final float STRIKE_SHARE = 0.6F;
    public static final float FINISH_SHARE = 0.625F;
    public static final float LANDING_SHARE = 0.15F;
    public static final float SLAM_SHARE = 1.5F;
    /**
     * Tackle tuning: base reach (scaled by the range config), top horizontal speed per tick, and
     * the tick limits for the tackle run and for the mid-air fall.
     */
    public static final double TACKLE_RANGE = 9.0;
    public static final double TACKLE_SPEED = 1.45;
    public static final int TACKLE_MAX = 12;
    public static final int FALL_MAX = 30;
    // ticks between consecutive strikes, speeding up as the run goes on
    private static final int[] GAP = {5, 5, 4, 4, 3, 3, 3, 2, 3, 2, 2, 3, 2, 2, 2, 2};
    // per-strike animation variant
    private static final float[] VARIANT = {0.1F, 0.72F, 0.38F, 0.95F, 0.22F, 0.6F, 0.05F, 0.85F, 0.3F, 0.68F, 0.15F,
            0.9F, 0.45F, 0.02F, 0.78F, 0.33F};
    /**
     * Animation keyframes and stage lengths, converted from seconds to ticks by the pose helper;
     * each stage checks its hit tick and its end tick against stageAge.
     */
    private static final int SLAM_HIT = HbPulverizerPoses.ticks(0.2F);
    private static final int SLAM_LEN = HbPulverizerPoses.ticks(HulkbusterAction.PULV_SLAM.seconds);
    private static final int STRIKE_HIT = HbPulverizerPoses.ticks(0.09F);
    private static final int FINISH_HIT = HbPulverizerPoses.ticks(0.62F);
    private static final int FINISH_RISE = HbPulverizerPoses.ticks(0.95F);
    private static final int FINISH_LEN = HbPulverizerPoses.ticks(HulkbusterAction.PULV_FINISH.seconds);
    private static final int RECOVER_LEN = HbPulverizerPoses.ticks(HulkbusterAction.PULV_RECOVER.seconds);

    public Pulverizer() {
        super(GemAbility.HB_JACKHAMMER);
    }

    @Override
    public int cooldown() {
        // Takes the configured hammer cooldown and keeps 60% of it, rounded. A base of 100 gives
        // 60. The recover, broken-out and finisher branches all derive their cooldowns from this
        // value.
        return (int) Math.round(HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.HAMMER_COOLDOWN) * 0.60);
    }

    static double range() {
        // Reach of target acquisition, also the base for the tackle's give-up distance (this plus
        // 6).
        return TACKLE_RANGE * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE);
    }

    @Override
    public Run start(ServerPlayer player) {
        // A body already in the grapple takes priority over acquiring a new one, which lets the
        // run skip the tackle entirely.
        LivingEntity carrying = HbGrapple.held(player);
        LivingEntity target = carrying != null ? carrying
                : HulkbusterHits.acquire(player, range(), 40.0);
        // Returning null tells the caller that no run was started.
        if (target == null || HbGrapple.peaceful(target)) {
            refuse(player, "no_target");
            return null;
        }
        PulverizerRun run = new PulverizerRun(this, player);
        run.target = target;
        run.held = true;
        return run;
    }

    /**
     * Whether the target is small enough to be laid flat in the palm.
     * Players piloting a suit are never laid.
     */
    static boolean layable(LivingEntity target) {
        // Height at most 3.6 and width at most 2.5. The result picks the grapple mode and the pin
        // and strike positions for the whole run.
        return target.getBbHeight() <= 3.6F
                && target.getBbWidth() <= 2.5F
                && !(target instanceof Player pilot && HulkbusterPilot.piloting(pilot));
    }

    // ---- run ----

    private static final class PulverizerRun extends Run {
        private static final int S_TACKLE = 0;
        private static final int S_FALL = 1;
        private static final int S_SLAM = 2;
        private static final int S_STRIKE = 3;
        private static final int S_FINISH = 4;
        private static final int S_RECOVER = 5;

        /**
         * strikes counts strikes begun, so it is already 1 during the first strike's hit; landed
         * counts hits that actually dealt damage; next is the current strike's length in ticks.
         */
        int strikes;
        int landed;
        int next;
        /**
         * gripped is true only while this run owns the grapple. laid and resist are fixed when the
         * grip is taken. let is set by release(). finisher records whether an overdrive finisher
         * was consumed. kneeling picks the recovery animation.
         */
        boolean gripped;
        boolean laid;
        boolean resist;
        boolean let;
        boolean finisher;
        boolean kneeling;

        PulverizerRun(HulkbusterMove move, ServerPlayer player) {
            super(move, player);
        }

        @Override
        protected void release() {
            // Only records the request; tickStrike reads it to end the chain once the minimum
            // strike count is reached.
            let = true;
        }

        private float strikeDmg() {
            // Damage of one chain strike. The grip slam and the hit on an ungrabbable target deal
            // 1.5 times this.
            return HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.HAMMER_STRIKE) * STRIKE_SHARE;
        }

        /** Where the held body is pinned: laid across the palm, or
         * upright beside it, dropped onto the ground below. */
        private Vec3 pinPoint() {
            // Palm anchor relative to the suit, shared by the laid pose.
            Vec3 base = at(1.4800000190734863, 0.0, -0.49000000953674316);
            Vec3 wanted;
            if (laid) {
                double h = target.getBbHeight();
                // Slides the body along the suit's right axis by 1.05 - 0.38h, so taller bodies
                // are centred further in. A body of height 1.8 sits about 0.37 to the right of the
                // palm.
                wanted = base.add(right().scale(1.0499999523162842 + 0.12 * h - 0.5 * h));
            } else {
                // Upright bodies stand just past the palm, with half their width plus a 0.2 gap
                // added so wide bodies don't overlap the hand.
                wanted = at(1.4800000190734863 + target.getBbWidth() * 0.5 + 0.20, 0.0, 0.0);
            }
            // Drops the point onto the ground, probing from 1.5 above down to 4, so the body rests
            // on the floor rather than floating at suit height.
            return HulkbusterHits.ground(level(), wanted.add(0.0, 1.5, 0.0), 4.0);
        }

        /** Where a strike lands: laid, at the head end of the body;
         * upright, at the strike fist. */
        private Vec3 headPoint() {
            if (laid) {
                Vec3 cock = at(1.4800000190734863, 0.0, 0.559999942779541);
                // Uses the horizontal position of the cocked fist, at the height of the body's top
                // surface when lying down (its Y plus half its width).
                return new Vec3(cock.x, target.getY() + target.getBbWidth() * 0.5, cock.z);
            }
            return fist(HulkbusterAction.PULV_STRIKE, STRIKE_HIT, true);
        }

        /** Releases the grapple if this run still holds the target. */
        private void letGo() {
            // The gripped check makes repeat calls harmless. The identity check avoids releasing
            // some other body the grapple has taken since.
            if (gripped) {
                gripped = false;
                if (HbGrapple.held(p) == target) {
                    HbGrapple.release(p);
                }
            }
        }

        private void recover(int cd) {
            letGo();
            // Any earlier stage funnels here, so the grip is always dropped before recovery
            // begins. The tick switch then roots the suit until RECOVER_LEN elapses.
            stage(S_RECOVER);
            play(kneeling ? HulkbusterAction.PULV_RECOVER : HulkbusterAction.HAMMER_RECOVER, 1.0F);
            HulkbusterMoveFx.sound(level(), at(1.0, 2.6, 0.9), HulkbusterSounds.Cue.DECOMPRESS, 0.6F);
            HbAimNet.handFx(p, 28, 0, at(1.0, 2.6, 1.2), new Vec3(0.0, 1.0, 0.0), 1.0F);
            // Overwrites the run's cooldown; each caller passes the cost of its own outcome.
            cooldown = cd;
        }

        private boolean airborne() {
            // Probes down to 64 blocks below the pilot. Being merely off the ground is not enough;
            // the pilot must also be more than 1.2 above the floor, so small hops still count as
            // grounded.
            Vec3 floor = HulkbusterHits.ground(level(), p.position().add(0.0, 0.5, 0.0), 64.0);
            return !p.onGround() && p.getY() - floor.y > 1.2;
        }

        @Override
        protected boolean tick() {
            ServerLevel level = level();
            // First-tick setup. A body already held skips the tackle, taking the grip state
            // straight from the grapple. A free target starts the tackle with thrust effects.
            if (age == 0) {
                if (HbGrapple.held(p) == target) {
                    gripped = true;
                    laid = layable(target);
                    resist = HbGrapple.resists(p, target);
                    // Switches the existing grapple to the laid or upright hold mode, matching
                    // what seize would use for a fresh grab.
                    HbGrapple.mode(p, laid ? 5 : 3);
                    if (airborne()) {
                        stage(S_FALL);
                        play(HulkbusterAction.PULV_TACKLE, 1.0F);
                    } else {
                        beginSlam();
                    }
                } else {
                    stage(S_TACKLE);
                    play(HulkbusterAction.PULV_TACKLE, 1.0F);
                    HulkbusterMoveFx.sound(level, at(0.0, 2.0, 0.0), HulkbusterSounds.Cue.THRUST_BURST, 0.9F);
                    HbFeel.cue(level, at(0.0, 2.0, 0.0), 20, 1.3F, 0.95F);
                    HulkbusterMoveFx.fx(level, 8, p.position(), fwd(), 0.7F);
                }
            }

            // a gripped body that's no longer held = escaped
            if (stage != S_TACKLE && stage != S_RECOVER && gripped && !keep()) {
                recover(Math.max(20, move.cooldown() / 3));
            }

            switch (stage) {
                case S_TACKLE -> tickTackle();
                case S_FALL -> tickFall();
                case S_SLAM -> tickSlam();
                case S_STRIKE -> tickStrike();
                case S_FINISH -> {
                    // Only the finisher and recovery stages can end the run; every other stage
                    // returns true and keeps it alive.
                    return tickFinish();
                }
                default -> {
                    root();
                    return stageAge < RECOVER_LEN;
                }
            }
            return true;
        }

        /** Keeps the held body at its pin point every tick; false once
         * the target escaped or is gone. From the finisher's impact on
         * the body is left to its launch. */
        private boolean keep() {
            // Any of these means the body is no longer ours: dead, removed, in another dimension,
            // or taken out of the grapple.
            if (target == null || !target.isAlive() || target.isRemoved()
                    || target.level() != p.level() || HbGrapple.held(p) != target) {
                return false;
            }
            if (stage == S_FALL) {
                // While falling, the body hangs in front of the suit and sinks by 40% of its
                // height, since pinPoint's ground probe would snap it to a floor far below.
                HbGrapple.carry(p, at(1.4800000190734863 + target.getBbWidth() * 0.5, 0.2, 0.0)
                        .subtract(0.0, target.getBbHeight() * 0.4, 0.0));
            } else if (stage != S_FINISH || stageAge < FINISH_HIT) {
                // From the finisher's hit tick on, nothing is carried, so the launch applied by
                // hit(true) is not overwritten.
                HbGrapple.carry(p, pinPoint());
            }
            return true;
        }

        private void tickTackle() {
            ServerLevel level = level();
            // Losing the target mid-tackle (beyond range + 6, or invalid) coasts forward briefly
            // and recovers at a quarter cooldown.
            if (!targetValid(range() + 6.0)) {
                drive(fwd().scale(0.30));
                recover(Math.max(20, move.cooldown() / 4));
                return;
            }
            track(14.0F);
            Vec3 to = target.position().subtract(p.position());
            // Horizontal gap between the suit's reach and the target's edge. At 4 blocks to a
            // 0.6-wide target: 4 - 0.3 - 1.3 = 2.4, so the step is min(1.45, 2.8) = 1.45.
            double dist = Math.sqrt(to.x * to.x + to.z * to.z) - target.getBbWidth() * 0.5 - 1.3;
            double drop = target.getY() - p.getY();
            // Grabs only when close and within 3.5 blocks of height either way; otherwise keeps
            // closing.
            boolean grab = dist <= 0.9 && drop > -3.5 && drop < 3.5;
            if (grab) {
                // Closes half the remaining gap on contact rather than overshooting into the
                // target.
                drive(fwd().scale(Math.max(0.0, dist * 0.5)));
                contact();
                return;
            }
            // Vertical pursuit is 35% of the height difference, capped at 0.9 per tick. When
            // grounded and not climbing, a small downward push keeps the suit on the floor.
            double climb = Mth.clamp(drop * 0.35, -0.9, 0.9);
            drive(fwd().scale(Math.min(TACKLE_SPEED, dist + 0.4))
                    .add(0.0, p.onGround() && climb <= 0 ? -0.08 : climb, 0.0));
            if (stageAge % 2 == 0) {
                HulkbusterMoveFx.fx(level, 31, at(-1.2, 2.4, 0.0), at(-3.6, 2.2, 0.0), 0.9F);
                Vec3 floor = HulkbusterHits.ground(level, p.position().add(0.0, 0.5, 0.0), 2.5);
                // Ground-skim effects only when the suit is within 1.2 of the floor.
                if (p.getY() - floor.y < 1.2) {
                    HulkbusterMoveFx.fx(level, 69, floor, floor.add(fwd().scale(-2.0)), 0.7F);
                }
            }
            // Gives up after TACKLE_MAX ticks or on hitting a wall. The first two ticks are
            // excluded, so a wall touch right at launch doesn't end it.
            if (stageAge >= TACKLE_MAX || (p.horizontalCollision && stageAge > 2)) {
                drive(fwd().scale(0.20));
                recover(Math.max(20, move.cooldown() / 4));
            }
        }

        private void contact() {
            ServerLevel level = level();
            Vec3 point = target.getBoundingBox().getCenter();
            HbSoundsR243.play(level, point, 0, 1.3F, 1.0F);
            HulkbusterMoveFx.impact(level, point, fwd(), 1.3F);
            HulkbusterMoveFx.fx(level, 29, point, new Vec3(18.0, 8.0, 0.0), 0.45F);
            // Opens a fresh hit window, and firstHit registers the target in it, before any damage
            // is dealt.
            newWindow();
            firstHit(target);

            if (!HbGrapple.canGrab(p, target)) {
                if (HbGrapple.stoneBoss(target)) {
                    say("grapple_immune");
                }
                // an ungrabbable target still takes one heavy hit
                HulkbusterHits.strike(this, target, strikeDmg() * 1.5F, fwd().scale(1.2).add(0, 0.25, 0), 8);
                HulkbusterHits.stagger(target, 24);
                HbFeel.hitStop(p, point, 3, 0.6F);
                // no grab: half the cooldown
                recover(move.cooldown() / 2);
                return;
            }

            laid = layable(target);
            // Seizing can fail even after canGrab passed; that is treated like a lost tackle.
            if (!HbGrapple.seize(p, target, laid ? 5 : 3)) {
                recover(Math.max(20, move.cooldown() / 4));
                return;
            }
            gripped = true;
            resist = HbGrapple.resists(p, target);
            HbFeel.hitStop(p, point, 3, 0.7F);

            // A grab in mid-air falls to the ground first, because the slam needs the floor.
            if (airborne()) {
                stage(S_FALL);
            } else {
                beginSlam();
            }
        }

        private void tickFall() {
            ServerLevel level = level();
            // downward drag; the hammer needs the floor
            drive(fwd().scale(0.25).add(0.0, -1.5, 0.0));
            if (stageAge % 2 == 0) {
                HulkbusterMoveFx.fx(level, 31, at(-0.4, 3.6, 0.0), at(-1.0, 6.5, 0.0), 1.0F);
            }
            if (!airborne() || stageAge > FALL_MAX) {
                beginSlam();
            }
        }

        private void beginSlam() {
            stage(S_SLAM);
            // From here on the run has knelt, so recovery uses the Pulverizer recovery pose
            // instead of the plain hammer one.
            kneeling = true;
            play(HulkbusterAction.PULV_SLAM, 1.0F);
            HulkbusterMoveFx.sound(level(), at(0.5, 2.4, 0.0), HulkbusterSounds.Cue.HYD_COMPRESS, 0.7F);
        }

        private void tickSlam() {
            ServerLevel level = level();
            // Holds the suit in place for the slam and each later stationary stage.
            root();

            if (stageAge == SLAM_HIT) {
                Vec3 bang = pinPoint();
                // only a body actually gripped takes the slam
                if (HbGrapple.held(p) == target) {
                    // Clears the damage-immunity ticks so the slam lands even right after the
                    // contact hit.
                    target.invulnerableTime = 0;
                    HulkbusterHits.strike(this, target, strikeDmg() * 1.5F, Vec3.ZERO, 21);
                    HulkbusterHits.stagger(target, 40);
                }
                // Ground effects play at the pin point even when the body slipped free, so the
                // slam still reads visually.
                HulkbusterMoveFx.slam(level, bang, 3.0, 2, 0.8F, p.tickCount);
                HbFeel.debris(level, bang, fwd(), 1.4F);
                HbFeel.decal(level, bang, 2.2, 8.0);
                HbFeel.cue(level, bang, 24, 1.3F, 0.95F);
                HulkbusterMoveFx.sound(level, bang, HulkbusterSounds.Cue.HEAVY_IMPACT, 0.8F);
                HulkbusterMoveFx.fx(level, 29, bang, new Vec3(20.0, 10.0, 0.0), 0.55F);
                HbAimNet.handFx(p, 20, 1, fist(HulkbusterAction.PULV_SLAM, SLAM_HIT, false), new Vec3(0, 0.6, 0), 0.8F);
                HbFeel.hitStop(p, bang, 4, 0.85F);
            }
            // mechanical cues after the slam
            if (stageAge == SLAM_HIT + 6) {
                HulkbusterMoveFx.sound(level, at(1.0, 2.6, 0.9), HulkbusterSounds.Cue.MECH_SHIFT, 0.7F);
            }
            if (stageAge == SLAM_HIT + 9) {
                HulkbusterMoveFx.sound(level, at(1.0, 2.6, 0.9), HulkbusterSounds.Cue.ACTUATOR_CHARGE, 0.6F);
            }

            if (stageAge >= SLAM_LEN) {
                // The slam flows straight into the first chain strike.
                strike();
            }
        }

        private void strike() {
            int which = strikes;
            strikes++;
            stage(S_STRIKE);
            // The strike index before increment picks the gap: the first strike uses GAP[0]. Past
            // the table's end, the last entry repeats; variants wrap with modulo.
            next = GAP[Math.min(which, GAP.length - 1)];
            play(HulkbusterAction.PULV_STRIKE, VARIANT[which % VARIANT.length]);
        }

        private void tickStrike() {
            ServerLevel level = level();
            root();
            // Lands the hit at STRIKE_HIT, but never later than one tick before the next strike.
            // With a 2-tick gap, the hit lands on tick 1.
            if (stageAge == Math.min(STRIKE_HIT, Math.max(1, next - 1))) {
                hit(false);
            }
            // Waits until the strike's full gap has elapsed, and stops if the stage changed during
            // this tick.
            if (stage != S_STRIKE || stageAge < next) {
                return;
            }
            // A resisting target is checked first, so it breaks out after eight strikes even if
            // the player has released.
            if (resist && strikes >= RESIST_STRIKES) {
                brokenOut();
            } else if (strikes >= MAX_STRIKES || (strikes >= MIN_STRIKES && (let || !held))) {
                stage(S_FINISH);
                play(HulkbusterAction.PULV_FINISH, 1.0F);
                // wind-up charge and tension cue
                HulkbusterMoveFx.sound(level, at(0.5, 2.8, 0.9), HulkbusterSounds.Cue.ACTUATOR_CHARGE, 1.0F);
                HbFeel.cue(level, at(0.5, 2.8, 0.9), 18, 0.8F, 1.1F);
            } else {
                strike();
            }
        }

        private void brokenOut() {
            ServerLevel level = level();
            letGo();
            Vec3 scatter = fwd().scale(-0.9);
            // Shoves the suit backward with a slight lift; hurtMarked makes the server send the
            // new velocity to the client.
            p.setDeltaMovement(scatter.add(0.0, 0.06, 0.0));
            p.hurtMarked = true;
            stage(S_RECOVER);
            play(HulkbusterAction.BRACE_SLIDE, 0.8F);
            say("broke_free");
            HbFeel.cue(level, at(1.5, 2.4, 0.0), 22, 1.1F, 1.0F);
            HulkbusterMoveFx.sound(level, at(1.5, 2.4, 0.0), HulkbusterSounds.Cue.STRAIN, 0.8F);
            HulkbusterMoveFx.fx(level, 69, p.position(), p.position().add(scatter.scale(4.0)), 1.1F);
            // Half the cooldown plus 5 ticks per strike; after 8 strikes on a cooldown of 60, that
            // is 30 + 40 = 70.
            cooldown = move.cooldown() / 2 + 5 * strikes;
        }

        /** Finisher. false = animation done. */
        private boolean tickFinish() {
            ServerLevel level = level();
            root();

            // fist flares building up before the finisher lands
            if (stageAge == 3 || stageAge == 7 || stageAge == 10) {
                // Flare strength grows with stageAge: 0.75, 0.95 and 1.1 at ticks 3, 7 and 10.
                HbAimNet.handFx(p, 30, 0, fist(HulkbusterAction.PULV_FINISH, stageAge, true),
                        HulkbusterMoveFx.ORANGE, 0.6F + 0.15F * stageAge / 3.0F);
            }
            if (stageAge == 6) {
                HulkbusterMoveFx.sound(level, at(0.0, 3.4, 0.9), HulkbusterSounds.Cue.LOCK, 0.8F);
                HbAimNet.handFx(p, 28, 0, fist(HulkbusterAction.PULV_FINISH, 6, true), new Vec3(0, 1, 0), 0.8F);
            }
            if (stageAge == FINISH_HIT - 2) {
                HulkbusterMoveFx.sound(level, at(0.5, 2.6, 0.9), HulkbusterSounds.Cue.HYD_EXTEND, 1.0F);
                HbFeel.cue(level, at(0.5, 2.6, 0.9), 3, 1.4F, 0.65F);
            }
            if (stageAge == FINISH_HIT) {
                // The finisher's damage, launch and shockwave all happen in hit(true) on this one
                // tick.
                hit(true);
            }
            // venting shortly after impact
            if (stageAge == FINISH_HIT + 8) {
                HbAimNet.handFx(p, 28, 0, at(1.4, 1.0, 0.6), new Vec3(0, 1, 0), 1.5F);
                HulkbusterMoveFx.sound(level, at(1.0, 2.0, 0.9), HulkbusterSounds.Cue.DECOMPRESS, 0.9F);
            }
            if (stageAge == FINISH_RISE) {
                HulkbusterMoveFx.sound(level, p.position().add(0.0, 2.0, 0.0), HulkbusterSounds.Cue.MECH_SHIFT, 0.6F);
            }
            // Returning false ends the run once the finisher animation has played out.
            return stageAge < FINISH_LEN;
        }

        private void hit(boolean finish) {
            ServerLevel level = level();
            Vec3 hand = fist(finish ? HulkbusterAction.PULV_FINISH : HulkbusterAction.PULV_STRIKE,
                    finish ? FINISH_HIT : STRIKE_HIT, true);
            // The hit counts as live only if this run still grips the same body. Otherwise effects
            // play at the fist and, for plain strikes, as a miss.
            boolean live = gripped && HbGrapple.held(p) == target;
            Vec3 grip = live ? headPoint() : hand;
            Vec3 floor = HulkbusterHits.ground(level, grip.add(0.0, 1.0, 0.0), 4.0);
            float power = actionStrength;
            // Ramps effects from 0 to full over the first 12 strikes; at strike 6, fury is 0.5.
            float fury = Math.min(1.0F, strikes / 12.0F);
            newWindow();
            if (finish) {
                // Consumes an overdrive finisher if one is available. That bigger version raises
                // the launch, shock radius and effect sizes.
                finisher = HbOverdrive.consumeFinisher(p);
                // release the body before the finishing blow
                letGo();
                float dmg = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.HAMMER_FINISH) * FINISH_SHARE;
                Vec3 launch = fwd().scale(finisher ? 1.6 : 1.1).add(0.0, finisher ? 1.35 : 1.05, 0.0);
                // Damage and launch apply only if the body was still gripped and is new to this
                // hit window; the shockwave below fires regardless.
                if (live && firstHit(target)
                        && HulkbusterHits.strike(this, target, dmg, launch, 25)) {
                    landed++;
                    // COLOSSAL bodies shrug the finisher launch
                    if (target.isAlive() && HbGrapple.weight(target) != HbGrapple.Weight.COLOSSAL) {
                        // Scales the launch vector by the knockback config, the overdrive knock
                        // multiplier and the target's own knock scale. It also passes 15% of the
                        // finisher damage twice.
                        HbGrapple.launch(p, target,
                                launch.scale(HulkbusterMovesConfig.knockback() * HbOverdrive.knock(p)
                                        * HulkbusterHits.knockScale(target)),
                                dmg * 0.15F, dmg * 0.15F);
                    }
                }
                double radius = finisher ? 6.5 : 4.0;
                // Area shock around the impact floor, dealing a quarter and a tenth of the
                // finisher damage.
                HulkbusterHits.shock(this, floor, radius, dmg * 0.25F, dmg * 0.10F, 0.6, 1.0, 3.0);
                HulkbusterMoveFx.slam(level, floor, radius + 1.0, finisher ? 3 : 2,
                        finisher ? 1.3F : 1.0F, p.tickCount);
                HulkbusterMoveFx.fx(level, 22, floor, new Vec3(finisher ? 7.0 : 4.5, 2.0, 9.0), finisher ? 1.1F : 0.8F);
                HulkbusterMoveFx.fx(level, 26, floor, new Vec3(1.6, finisher ? 7.0 : 5.0, 0.0), finisher ? 1.3F : 1.0F);
                HbAimNet.handFx(p, 23, 0, hand, HulkbusterMoveFx.WHITE, 2.8F);
                HbAimNet.handFx(p, 20, 0, hand, new Vec3(0, 1, 0), 1.6F);
                HbSoundsR243.play(level, floor, 2, finisher ? 1.8F : 1.5F, finisher ? 0.9F : 1.0F);
                HbFeel.cue(level, hand, 2, 1.4F, 0.9F);
                HulkbusterMoveFx.sound(level, floor, HulkbusterSounds.Cue.SHOCKWAVE, finisher ? 0.9F : 0.6F);
                HulkbusterMoveFx.fx(level, 29, floor, new Vec3(28.0, 14.0, 0.0), finisher ? 0.9F : 0.7F);
                HbFeel.debris(level, floor, Vec3.ZERO, finisher ? 2.4F : 1.7F);
                HbFeel.decal(level, floor, finisher ? 3.8 : 2.8, 9.0);
                HbFeel.hitStop(p, floor, 6, 1.0F);
                HbOverdrive.build(p, 0.10F);
                HulkbusterHits.terrain(p, floor, finisher ? 2.0 : 1.4, 0.55F);
                // Full cooldown plus 5 ticks per strike, so 16 strikes add 80 ticks. This replaces
                // any earlier cooldown set during the run.
                cooldown = move.cooldown() + 5 * strikes;
                return;
            }

            // ---- a plain strike ----
            HbSoundsR243.play(level, grip, 1, 0.9F + 0.4F * fury, 0.9F + 0.45F * fury);
            HbFeel.cue(level, hand, 3, 0.7F + 0.3F * fury, 0.95F + 0.6F * fury);

            // nothing in the grip: show a miss
            if (!live) {
                // Whiffed strikes still show a small flash and ground effect but deal no damage.
                HbAimNet.handFx(p, 28, 0, hand, fwd(), 0.4F);
                HulkbusterMoveFx.fx(level, 21, floor, fwd(), 0.5F);
                return;
            }

            // Each strike opened a new window, so firstHit passes once per strike; a landed strike
            // also staggers for 14 ticks.
            if (firstHit(target)
                    && HulkbusterHits.strike(this, target, strikeDmg(), Vec3.ZERO, 21)) {
                landed++;
                HulkbusterHits.stagger(target, 14);
            }
            // flashes grow stronger as the run goes on
            HbAimNet.handFx(p, 20, 0, hand, fwd().scale(-0.3).add(0, 0.7, 0), 0.6F + 0.4F * power + 0.6F * fury);
            HbAimNet.handFx(p, 23, 0, hand, HulkbusterMoveFx.WHITE, 0.9F + 0.3F * power + 0.6F * fury);
            // Effects are thinned out: ground effects on every second strike, and debris and
            // decals on every third, with the decal growing by 0.1 per strike.
            if (strikes % 2 == 0) {
                HulkbusterMoveFx.fx(level, 21, floor, fwd(), 0.45F + 0.07F * strikes);
            }
            if (strikes % 3 == 0) {
                HbFeel.debris(level, floor, new Vec3(0.0, 1.0, 0.0), 0.3F + 0.5F * fury);
                HbFeel.decal(level, floor, 1.2 + 0.1 * strikes, 6.0);
            }
            HulkbusterMoveFx.fx(level, 29, floor, new Vec3(12.0, 4.0, 0.0), 0.2F + 0.25F * fury);
            // strikes 4, 9 and 13 get a longer hit stop
            if (strikes == 4 || strikes == 9 || strikes == 13) {
                HbFeel.hitStop(p, hand, 2, 0.45F + 0.3F * fury);
            } else if (strikes % 2 == 1) {
                HbFeel.hitStop(p, hand, 1, 0.25F + 0.2F * fury);
            }
        }

        @Override
        protected void end(boolean interrupted) {
            // Whatever ends the run, normally or by interruption, the grapple is released if this
            // run still holds it.
            letGo();
        }

        @Override
        protected boolean recovering() {
            // Reports recovery once the finisher's venting tick has passed, not only in the
            // recovery stage itself.
            return stage == S_RECOVER
                    || (stage == S_FINISH && stageAge >= FINISH_HIT + 8);
        }
    }
}
