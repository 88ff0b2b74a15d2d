/*
 * Runs a multi-stage melee move on the server as a per-tick state machine: start hands back an R
 * whose tick dispatches on the current stage, and each stage method either moves to the next stage
 * or calls a transition helper (toFire, toHop, toRecover) that plays the next action. A seized foe
 * goes ENGAGE, LUNGE, LOCKDOWN, POUND, HOIST, PLUNGE, SLAM, FIRE, RECOVER; a foe that cannot be
 * seized goes from LUNGE to STRIKES, BURST, RECOVER; with no target the run goes to HOP, then the
 * shared PLUNGE, SLAM and FIRE. The fields target, pin, riseTo and wasFlying carry state between
 * stages, and end releases any foe still held.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.anim.HbMoveSetPoses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>HULKBUSTER CONTAINMENT PROTOCOL</b> — the World Breaker. The chassis
 * lunges at the locked foe, seizes it, pins it into the ground, POUNDS it
 * (with floor bursts every few fists), HOISTS it high, dives and SLAMS it
 * into a crater, then braces and fires a point-blank blast. A foe too big
 * to grab gets a volley of palm strikes sealed by a WORLD BURST; with no
 * target the suit hops and plunges instead.
 */
public final class HulkContainmentProtocol extends HulkbusterMove {

    /**
     * Stage lengths in ticks, compared against stageAge. LUNGE_MAX and PLUNGE_MAX are caps that
     * force a stage to resolve even if its goal was not met. POUND_SWITCH is when LOCKDOWN hands
     * over to POUND. RECOVER_TICKS is when recover returns false and the run ends.
     */
    public static final int ENGAGE_TICKS = 12;
    public static final int LUNGE_MAX = 12;
    public static final int HOIST_MAX = 12;
    public static final int PLUNGE_MAX = 24;
    public static final int POUND_SWITCH = 15; // grip → gauntlet swap
    public static final int HOP_TICKS = 7;
    public static final int RECOVER_TICKS = 22;

    /**
     * REACH is measured edge to edge: centre distance minus half of both hitbox widths.
     * LUNGE_SPEED caps horizontal speed per tick. HOIST_HEIGHT is the highest lift, and a ceiling
     * raycast can shorten it.
     */
    public static final double REACH = 2.4;
    public static final double LUNGE_SPEED = 1.5;
    public static final double HOIST_HEIGHT = 9.0;

    /**
     * Stage ids dispatched by the switch in tick; an id with no case ends the run.
     */
    private static final int ENGAGE = 0, LUNGE = 1, LOCKDOWN = 2, POUND = 3,
            HOIST = 4, PLUNGE = 5, SLAM = 6, FIRE = 7, STRIKES = 8, BURST = 9,
            HOP = 10, RECOVER = 11;

    /**
     * Timings in seconds converted to ticks. The *_LEN values take their seconds from the matching
     * HulkbusterAction, so those stages last exactly as long as their action.
     */
    private static final int LOCK_HIT = HbMoveSetPoses.ticks(0.55F);
    private static final int POUND_LEN = HbMoveSetPoses.ticks(2.1F);
    private static final int SLAM_LEN = HbMoveSetPoses.ticks(HulkbusterAction.HCP_SLAM.seconds);
    private static final int FIRE_AT = HbMoveSetPoses.ticks(0.85F);
    private static final int FIRE_LEN = HbMoveSetPoses.ticks(HulkbusterAction.HCP_BRACE_FIRE.seconds);
    private static final int STRIKES_LEN = HbMoveSetPoses.ticks(1.85F);
    private static final int BURST_AT = HbMoveSetPoses.ticks(0.8F);
    private static final int BURST_LEN = HbMoveSetPoses.ticks(HulkbusterAction.HCP_BURST.seconds);

    public HulkContainmentProtocol() {
        super(GemAbility.HB_WORLD_BREAKER);
    }

    @Override
    public int cooldown() {
        return HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.WB_COOLDOWN);
    }

    @Override
    public Run start(ServerPlayer p) {
        // No run is created while the player rides or sleeps.
        if (p.isPassenger() || p.isSleeping()) return null;
        return new R(this, p);
    }

    /**
     * Per-activation state; one instance lives from start until end.
     */
    static final class R extends Run {
        boolean grapple; // a free grip can be seized on approach; else strike
        /**
         * Set once when ENGAGE ends; true only for a foe not already held that
         * HbMoveHelpers.grabbable rejects.
         */
        boolean colossal;
        /**
         * Read at ENGAGE; widens the final blast radius by 1.3 and strengthens some of its
         * effects.
         */
        boolean finisher;
        /**
         * What HulkbusterFlight.suspend returned on entering HOIST or HOP; end reads it to resume
         * flight after an interruption.
         */
        boolean wasFlying;
        /**
         * Index of the next scheduled hit in POUND and STRIKES. Each index advances once when its
         * tick is reached, so no hit fires twice.
         */
        int poundNext, strikeNext;
        /**
         * Absolute Y that HOIST climbs toward, fixed when POUND ends.
         */
        double riseTo;
        Vec3 pin;    // where the foe is pinned on the ground
        Vec3 center; // the final blast's epicentre

        R(HulkbusterMove move, ServerPlayer p) {
            super(move, p);
        }

        /**
         * False once target is cleared or the grapple holds some other entity (or none), so stages
         * can check the grip each tick.
         */
        private boolean holding() {
            return target != null && HbGrapple.held(p) == target;
        }

        @Override
        protected boolean tick() {
            // A dead player ends the run at once.
            if (!p.isAlive()) return false;
            // A target that died, was removed or is in another level is dropped. Later stages test
            // target for null or use holding().
            if (target != null && (!target.isAlive() || target.isRemoved()
                    || target.level() != p.level())) target = null;
            // engage runs on the very first tick, before the switch, so it sets stage to ENGAGE
            // before dispatch.
            if (age == 0) engage();
            // Cleared every tick so the hop, hoist and plunge build up no fall distance.
            p.resetFallDistance();
            // Every stage method returns true to keep running. Only recover returns false, once
            // RECOVER_TICKS is reached.
            boolean running = switch (stage) {
                case ENGAGE -> engaging();
                case LUNGE -> lunge();
                case LOCKDOWN -> lockdown();
                case POUND -> pound();
                case HOIST -> hoist();
                case PLUNGE -> plunge();
                case SLAM -> slam();
                case FIRE -> fire();
                case STRIKES -> strikes();
                case BURST -> burst();
                case HOP -> hop();
                case RECOVER -> recover();
                default -> false;
            };
            return running;
        }

        // --- mechanics ------------------------------------------------------

        /** Roots on the ground; otherwise falls at a capped speed. */
        private void planted() {
            // Airborne fall: the previous vertical speed minus 0.08, floored at -0.6, with
            // horizontal speed zeroed. For example -0.55 becomes -0.63, which is clamped to -0.6.
            if (p.onGround()) root();
            else drive(new Vec3(0, Math.max(-0.6, p.getDeltaMovement().y - 0.08), 0));
        }

        /**
         * Turns only when the horizontal gap exceeds 0.2 blocks (squared 0.04), so no yaw is taken
         * from a near-zero vector.
         */
        private void faceTarget() {
            if (target != null) {
                Vec3 d = target.position().subtract(p.position());
                if (d.horizontalDistanceSqr() > 0.04) yaw = HbMoveSet.yaw(d);
            }
        }

        // ---------------- 0. ENGAGE: lock on and power up ----------------------
        private void engage() {
            // Sets up the run on its first tick: plays the action and effects, reads finisher,
            // then picks the target.
            ServerLevel level = level();
            stage(ENGAGE);
            play(HulkbusterAction.HCP_ENGAGE, 1.0F);
            Vec3 c = at(0.5, 3.4, 0.0);
            HbMoveSet.follow(level, 47, c, p, 200, 0.0, 1.6F);
            HbMoveSet.follow(level, 48, c, p, 16, 0.0, 1.0F);
            HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.OVERDRIVE, 1.0F);
            finisher = HbMoveHelpers.finisher(p);
            LivingEntity inHand = HbGrapple.held(p);
            // A foe already held in the grapple takes priority over acquiring one within the
            // configured range.
            target = inHand != null ? inHand
                    : HulkbusterHits.acquire(p, HulkbusterMovesConfig.range(HulkbusterMovesConfig.WB_RANGE), 35.0);
            if (target != null) {
                HbMoveSet.follow(level, 41, target.getBoundingBox().getCenter(), target, 60, 4.0, 0.0F);
                HbMoveSet.sound(level, p.getEyePosition(), HbMoveCues.Cue.LOCK_ON, 0.9F);
            }
        }

        private boolean engaging() {
            ServerLevel level = level();
            planted();
            if (target != null) faceTarget();
            else track(8.0F);
            // One-time burst of effects on the single tick equal to 0.4 seconds.
            if (stageAge == HbMoveSetPoses.ticks(0.4F)) {
                for (double s : new double[] { 1.1, -1.1 }) {
                    HulkbusterMoveFx.fx(level, 28, at(-0.2, 4.0, s), new Vec3(0, 1, 0), 1.4F);
                    HulkbusterMoveFx.fx(level, 28, at(1.0, 2.6, s * 1.4), new Vec3(0, .5, 0), 1.0F);
                }
                HulkbusterMoveFx.sound(level, p.position().add(0, 3, 0), HulkbusterSounds.Cue.HYD_COMPRESS, 1.0F);
                HulkbusterMoveFx.fx(level, 29, p.position(), new Vec3(16, 8, 0), 0.35F);
            }
            // When ENGAGE ends, the branch is chosen. No target leads to the hop. Otherwise the
            // lunge starts with grapple or colossal set.
            if (stageAge >= ENGAGE_TICKS) {
                if (target == null) { toHop(level); return true; }
                // A foe already in the palm always counts as grabbable. Only a free foe that
                // HbMoveHelpers.grabbable rejects becomes colossal and gets the palm-strike branch.
                colossal = HbGrapple.held(p) != target && !HbMoveHelpers.grabbable(p, target);
                grapple = !colossal;
                stage(LUNGE);
                play(HulkbusterAction.HCP_LUNGE, 1.0F);
                HbMoveSet.fx(level, 55, p.position(), fwd().scale(-1), 1.4F);
                HbMoveSet.sound(level, p.position().add(0, 2.5, 0), HbMoveCues.Cue.IGNITE, 1.0F);
                HbMoveSet.follow(level, 44, p.position(), p, 16, 0.0, 1.0F);
            }
            return true;
        }

        // ---------------- 1. LUNGE: the swing in, grapple or strike ------------
        private boolean lunge() {
            ServerLevel level = level();
            if (target == null) { toHop(level); return true; }
            faceTarget();
            Vec3 to = target.position().subtract(p.position());
            // Example: centres 6 apart, widths 2.0 and 0.6, so the gap is 6 - 1.3 = 4.7.
            double gap = Math.sqrt(to.x * to.x + to.z * to.z)
                    - (p.getBbWidth() + target.getBbWidth()) * 0.5;
            Vec3 flat = HbMoveSet.flat(to);
            if (gap > REACH) {
                // Speed shrinks near the end so the suit stops about at reach. A gap of 4.7 gives
                // min(1.5, 2.6) = 1.5, and a gap of 2.6 gives 0.5.
                double sp = Math.min(LUNGE_SPEED, gap - REACH + 0.3);
                // On the ground there is no vertical drive. In the air the suit follows the
                // target's height at 15% of the difference, falling no faster than 0.5.
                drive(new Vec3(flat.x * sp, p.onGround() ? 0.0 : Math.max(-0.5, to.y * 0.15), flat.z * sp));
                if (p.onGround() && stageAge % 2 == 0)
                    HulkbusterMoveFx.fx(level, 21, p.position(), flat.scale(-1), 0.5F);
            }
            // Resolves once within REACH or after LUNGE_MAX ticks. Horizontal motion is killed
            // first and the vertical part kept.
            if (gap <= REACH || stageAge >= LUNGE_MAX) {
                drive(new Vec3(0, p.getDeltaMovement().y, 0));
                // Still farther than 6.4 after the cap: the target is abandoned and the no-target
                // hop runs instead.
                if (gap > 6.4) { target = null; toHop(level); return true; }
                // A foe already held only has its grip mode set. Otherwise seize is tried, and a
                // failed seize falls through to the strike branch.
                if (grapple && (HbGrapple.held(p) == target ? setGrip() : HbGrapple.seize(p, target, 1))) {
                    stage(LOCKDOWN);
                    play(HulkbusterAction.HCP_LOCKDOWN, 1.0F);
                    HbFeel.cue(level, target.position(), 4, 1.2F, 0.7F);
                    HulkbusterMoveFx.impact(level, target.getBoundingBox().getCenter(), flat, 0.8F);
                    newWindow();
                } else { // colossal foe or failed grab: strike instead
                    grapple = false;
                    stage(STRIKES);
                    play(HulkbusterAction.HCP_STRIKES, 1.0F);
                    newWindow();
                }
            }
            return true;
        }

        // for targets already in the palm (chained move)
        private boolean setGrip() {
            // Always succeeds, so a foe carried in from an earlier hold goes straight to LOCKDOWN.
            HbGrapple.mode(p, 1);
            return true;
        }

        /**
         * Ground point found below at(forward, 1.0, 0.0); used for pin spots and floor effects.
         */
        private Vec3 groundAhead(double forward) {
            return HulkbusterHits.ground(level(), at(forward, 1.0, 0.0), 4.0);
        }

        // ---------------- 2. LOCKDOWN: pin the foe to the ground ---------------
        private boolean lockdown() {
            ServerLevel level = level();
            planted();
            // A lost grip skips the rest of the grapple path and goes to the final blast.
            if (!holding()) { toFire(level); return true; }
            // Before the hit the foe is carried at the hold point. From the hit on, it is held at
            // pin.
            if (stageAge < LOCK_HIT) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            else HbGrapple.carry(p, pin);
            // pin spot: the ground just ahead of the suit
            if (stageAge == LOCK_HIT - 1) pin = groundAhead(2.3);
            // The single pin impact: strike damage, ground effects and terrain at pin.
            if (stageAge == LOCK_HIT) {
                HbGrapple.carry(p, pin);
                newWindow();
                firstHit(target);
                HulkbusterHits.strike(this, target, HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.WB_STRIKE),
                        Vec3.ZERO, 5);
                HulkbusterMoveFx.slam(level, pin, 4.0, 2, 1.0F, p.getRandom().nextInt(10_000));
                HulkbusterHits.decal(level, pin, 2.6, 8.0);
                HulkbusterHits.debris(level, pin, new Vec3(0, 1, 0), 1.6F);
                HbMoveSet.sound(level, pin, HbMoveCues.Cue.BODY_CHECK, 1.0F);
                HulkbusterMoveFx.sound(level, pin, HulkbusterSounds.Cue.HEAVY_IMPACT, 1.0F);
                HbMoveHelpers.stop(p, pin, 5, 1.0F);
                HulkbusterHits.terrain(p, pin, 2.0, 0.6F);
            }
            // poundNext is reset so the pound schedule always starts from its first hit.
            if (stageAge >= POUND_SWITCH) {
                stage(POUND);
                play(HulkbusterAction.HCP_POUND, 1.0F);
                poundNext = 0;
            }
            return true;
        }

        // ---------------- 3. POUND: the grip trades for the gauntlet -----------
        private boolean pound() {
            ServerLevel level = level();
            planted();
            if (holding() && pin != null) HbGrapple.carry(p, pin);
            // Hit i fires on the tick converted from poundHit(i). Fists alternate, with even
            // indexes on the right, and k ramps from 1/n up to 1 to scale the effects.
            int n = HbMoveSetPoses.poundHits();
            if (poundNext < n && stageAge == HbMoveSetPoses.ticks(HbMoveSetPoses.poundHit(poundNext))) {
                boolean right = poundNext % 2 == 0;
                Vec3 f = fist(HulkbusterAction.HCP_POUND, actionTicks(), right);
                float k = (float) (poundNext + 1) / n;
                // Damage needs a live target, but the fist effects play either way.
                if (target != null) {
                    newWindow();
                    HulkbusterHits.strike(this, target, HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.HCP_POUND),
                            Vec3.ZERO, 5);
                }
                HulkbusterMoveFx.impact(level, f, new Vec3(0, -1, 0), 0.5F + 0.5F * k);
                HbMoveHelpers.sound(level, f, HbMoveSounds.Cue.POUND, k);
                HulkbusterMoveFx.fx(level, 29, f, new Vec3(16, 5, 0), 0.25F + 0.3F * k);
                // Floor bursts on every third fist (indexes 2, 5, 8...) and on the last. With n =
                // 7 that is indexes 2, 5 and 6.
                if (poundNext % 3 == 2 || poundNext == n - 1) {
                    // Falls back to the ground ahead when pin is unset.
                    HulkbusterMoveFx.fx(level, 22, pin == null ? groundAhead(2.3) : pin,
                            new Vec3(2.5 + 2.0 * k, 1, 5), 0.5F + 0.5F * k);
                    HulkbusterHits.debris(level, pin == null ? groundAhead(2.3) : pin, new Vec3(0, 1, 0), 0.6F);
                }
                poundNext++;
            }
            if (stageAge >= POUND_LEN) {
                // Only a foe still held is hoisted; otherwise the sequence goes to the blast.
                if (holding()) {
                    // rise: the foe is bound for the air
                    wasFlying = HulkbusterFlight.suspend(p);
                    Vec3 from = p.position().add(0, p.getBbHeight(), 0);
                    // Upward raycast from the head. On a miss the full HOIST_HEIGHT is used.
                    // Otherwise room is the distance to the block, minus the foe's height and 0.5,
                    // never below 0. A ceiling 5 above with a 2-tall foe gives 2.5.
                    BlockHitResult r = level.clip(new ClipContext(from, from.add(0, HOIST_HEIGHT, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                    double room = r.getType() == HitResult.Type.MISS ? HOIST_HEIGHT
                            : Math.max(0.0, r.getLocation().y - from.y - target.getBbHeight() - 0.5);
                    riseTo = p.getY() + room;
                    stage(HOIST);
                    play(HulkbusterAction.HCP_HOIST, 1.0F);
                    HbMoveSet.sound(level, p.position(), HbMoveCues.Cue.RISE, 1.0F);
                    HbMoveSet.fx(level, 55, p.position(), new Vec3(0, -1, 0), 1.5F);
                    HulkbusterMoveFx.fx(level, 22,
                            HulkbusterHits.ground(level, p.position(), 2.0), new Vec3(4, 1, 6), 0.6F);
                    HbMoveSet.follow(level, 44, p.position(), p, 40, 1.0, 1.0F);
                } else toFire(level);
            }
            return true;
        }

        // ---------------- 4. HOIST: lift the pinned foe ------------------------
        private boolean hoist() {
            ServerLevel level = level();
            // Climb speed is 0.4 times the remaining height plus 0.3, capped at 1.4: 9 left gives
            // 1.4, 1 left gives 0.7. Within 0.3 it hovers at 0.04.
            double left = riseTo - p.getY();
            drive(new Vec3(0, left > 0.3 ? Math.min(1.4, left * 0.4 + 0.3) : 0.04, 0));
            if (holding()) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            if (stageAge % 2 == 0)
                HulkbusterNet.sendFx(level, 2, p.position(), new Vec3(0, -1, 0), 1.0F);
            // Ends at HOIST_MAX or when near riseTo. The stageAge > 3 check keeps a zero-room
            // hoist from passing on its first tick.
            if (stageAge >= HOIST_MAX || (left < 0.4 && stageAge > 3)) {
                stage(PLUNGE);
                play(HulkbusterAction.HCP_PLUNGE, 1.0F);
                HbMoveSet.sound(level, p.position(), HbMoveCues.Cue.DIVE, 1.0F);
                HbMoveSet.fx(level, 52, groundAhead(1.5), new Vec3(6, 24, 0), 1.0F);
            }
            return true;
        }

        // ---------------- 5. PLUNGE: the SLAM into the deck --------------------
        private boolean plunge() {
            ServerLevel level = level();
            // k ramps 1/3, 2/3, 1, so the fall speed goes 1.2, 1.8, 2.4 and then holds at 2.4,
            // with a slight forward drift.
            double k = Math.min(1.0, (stageAge + 1) / 3.0);
            drive(fwd().scale(0.15).add(0, -(0.6 + 1.8 * k), 0));
            if (holding()) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            if (stageAge % 2 == 0)
                HulkbusterMoveFx.fx(level, 31, p.position(), p.position().add(0, 4, 0), 1.2F);
            // Counts as landed when on the ground, when colliding below, or after tick 2 when
            // MeteorPiledriver.height is under 0.3.
            boolean down = p.onGround() || p.verticalCollisionBelow
                    || (stageAge > 2 && MeteorPiledriver.height(p) < 0.3);
            // Water and the PLUNGE_MAX cap also force the slam, so the dive cannot run on forever.
            if (down || stageAge >= PLUNGE_MAX || p.isInWater()) {
                drive(Vec3.ZERO);
                stage(SLAM);
                play(HulkbusterAction.HCP_SLAM, 1.0F);
                // pin is recomputed here and replaces the LOCKDOWN spot; the later SLAM and FIRE
                // stages use this value.
                pin = groundAhead(1.8);
                if (holding()) {
                    HbGrapple.carry(p, pin);
                    newWindow();
                    firstHit(target);
                    HulkbusterHits.strike(this, target, HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.WB_SLAM),
                            Vec3.ZERO, 5);
                }
                Vec3 c = pin;
                HulkbusterMoveFx.slam(level, c, 6.0, 3, 1.3F, p.getRandom().nextInt(10_000));
                HbMoveSet.fx(level, 45, c, new Vec3(2.5, 8, 0), 1.0F);
                HulkbusterHits.decal(level, c, 4.0, 10.0);
                HulkbusterHits.debris(level, c, new Vec3(0, 1, 0), 2.5F);
                HbMoveSet.sound(level, c, HbMoveCues.Cue.WORLD_IMPACT, 1.0F);
                HulkbusterMoveFx.fx(level, 29, c, new Vec3(40, 16, 0), 1.0F);
                HbMoveHelpers.stop(p, c, 6, 1.0F);
                HulkbusterHits.terrain(p, c, 3.0, 0.8F);
                // A fresh hit window for the area shockwave, which deals 25% and 10% of the slam
                // damage.
                newWindow();
                if (target != null) firstHit(target);
                float slam = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.WB_SLAM);
                HulkbusterHits.shock(this, c, 4.5, slam * 0.25F, slam * 0.1F, 0.8, 1.2, 3.0);
                HbMoveSet.fx(level, 56, p.position(), new Vec3(p.getId(), 0, 0), 0.0F);
                HbMoveSet.follow(level, 47, at(0.5, 3.4, 0.0), p, 60, 0.0, 2.0F);
            }
            return true;
        }

        // ---------------- 6. SLAM: hold the pin until the pose ends ------------
        private boolean slam() {
            // Keeps the foe pinned until the SLAM action's length has passed.
            planted();
            if (holding() && pin != null) HbGrapple.carry(p, pin);
            if (stageAge >= SLAM_LEN) toFire(level());
            return true;
        }

        /**
         * Entered from LOCKDOWN or POUND after a lost grip, or from SLAM. pin is given a value
         * here because fire() reads it every tick: the target's position, or else the ground
         * ahead.
         */
        private void toFire(ServerLevel level) {
            stage(FIRE);
            play(HulkbusterAction.HCP_BRACE_FIRE, 1.0F);
            if (pin == null) pin = target != null ? target.position() : groundAhead(1.8);
            HbMoveSet.sound(level, p.position().add(0, 3, 0), HbMoveCues.Cue.OVERLOAD, 0.6F);
            HbFeel.cue(level, pin, 4, 1.0F, 0.6F);
        }

        // ---------------- 7. BRACE & FIRE: the final blast ---------------------
        private boolean fire() {
            // Charge effects run on even ticks from 4 up to FIRE_AT - 1, growing with stageAge /
            // FIRE_AT. At FIRE_AT the foe is let go with a small forward push and the blast fires.
            ServerLevel level = level();
            planted();
            if (holding()) HbGrapple.carry(p, pin);
            Vec3 palm = HbMoveHelpers.palm(this, HulkbusterAction.HCP_BRACE_FIRE, actionTicks(), true);
            if (stageAge > 3 && stageAge < FIRE_AT && stageAge % 2 == 0) {
                float k = (float) stageAge / FIRE_AT;
                HbMoveSet.fx(level, 42, palm, pin.subtract(palm).normalize(), k);
                if (stageAge % 4 == 0) HbMoveSet.sound(level, palm, HbMoveCues.Cue.OVERLOAD, k);
            }
            if (stageAge == FIRE_AT) {
                Vec3 c = pin;
                if (holding()) HbGrapple.release(p, fwd().scale(0.5).add(0, 0.25, 0));
                finalBlast(level, palm, c, true);
            }
            if (stageAge >= FIRE_LEN) toRecover(level);
            return true;
        }

        /**
         * The epicentre blast — point-blank when braced, from the joined
         * palms otherwise.
         */
        private void finalBlast(ServerLevel level, Vec3 from, Vec3 c, boolean pointBlank) {
            // Radius from config, times 1.3 for a finisher: a config value of 8 gives 10.4.
            center = c;
            float blast = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.WB_BLAST);
            double r = HulkbusterMovesConfig.range(HulkbusterMovesConfig.WB_RADIUS) * (finisher ? 1.3 : 1.0);
            newWindow();
            // The target takes the full blast, an outward horizontal push of 0.8 plus 0.35 up, and
            // a stagger, but only if firstHit accepts it in this new window.
            if (target != null && firstHit(target)) {
                Vec3 push = HbMoveSet.flat(c.subtract(p.position())).scale(0.8).add(0, 0.35, 0);
                HulkbusterHits.strike(this, target, blast, push, 10);
                HulkbusterHits.stagger(target, 60);
            }
            // Area shock at 45% and 8% of the blast damage across radius r.
            HulkbusterHits.shock(this, c, r, blast * 0.45F, blast * 0.08F, 1.3, 2.2, 4.0);
            HbMoveHelpers.swat(p, c, r);
            HbMoveSet.fx(level, 43, from, c, pointBlank ? 1.4F : 2.0F);
            HbMoveSet.fx(level, 50, c, new Vec3(r, 0, 0), 1.0F);
            HbMoveSet.fx(level, 46, c, new Vec3(r * 1.25, 14, 0), 1.3F);
            HulkbusterMoveFx.slam(level, c, r, 4, 1.5F, p.getRandom().nextInt(10_000));
            HbMoveHelpers.fx(level, 84, c, new Vec3(r * 1.1, finisher ? 9 : 7, 0), 1.0F);
            HulkbusterHits.decal(level, c, r * 0.5, 12.0);
            HulkbusterHits.debris(level, c, new Vec3(0, 1, 0), 3.5F);
            HulkbusterMoveFx.fx(level, 29, c, new Vec3(r * 4, 22, 0), 1.2F);
            HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.POINT_BLANK, 1.0F);
            HbMoveSet.sound(level, c, HbMoveCues.Cue.BLAST, 1.0F);
            HbMoveHelpers.stop(p, c, finisher ? 6 : 5, 1.0F);
            // Terrain radius is 0.4r capped at 5: r = 10.4 gives 4.16, and r = 15 gives 5.
            HulkbusterHits.terrain(p, c, Math.min(5.0, r * 0.4), 1.0F);
        }

        // ---------------- 8. PALM STRIKES: the volley for ungrabbable foes -----
        private boolean strikes() {
            // Same schedule scheme as POUND. Each fist sweeps from a shoulder point to the fist;
            // the target takes full damage and anyone else caught takes half.
            ServerLevel level = level();
            planted();
            faceTarget();
            int n = HbMoveSetPoses.strikeHits();
            if (strikeNext < n && stageAge == HbMoveSetPoses.ticks(HbMoveSetPoses.strikeHit(strikeNext))) {
                boolean right = strikeNext % 2 == 0;
                Vec3 f = fist(HulkbusterAction.HCP_STRIKES, actionTicks(), right);
                float dmg = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.WB_STRIKE);
                newWindow();
                for (LivingEntity e : HulkbusterHits.swept(p, at(0.4, 3.0, right ? 1.2 : -1.2), f,
                        1.8, p.getY()))
                    if (firstHit(e))
                        HulkbusterHits.strike(this, e, e == target ? dmg : dmg * 0.5F, fwd().scale(1.0).add(0, 0.2, 0),
                                9);
                // If the sweep missed the target but the fist ended within 3.5 of it, it is struck
                // anyway. firstHit keeps it from being hit twice in one window.
                if (target != null && firstHit(target) && HulkbusterHits.dist(target, f) < 3.5)
                    HulkbusterHits.strike(this, target, dmg, fwd().scale(1.0).add(0, 0.2, 0), 9);
                HulkbusterMoveFx.impact(level, f, fwd(), 1.0F);
                HulkbusterMoveFx.fx(level, 27, f, fwd(), 0.7F);
                HulkbusterMoveFx.sound(level, f, HulkbusterSounds.Cue.METAL_IMPACT, 1.0F);
                HbMoveHelpers.sound(level, f, HbMoveSounds.Cue.POUND, 0.6F + 0.1F * strikeNext);
                HbMoveHelpers.stop(p, f, 3, 0.7F);
                strikeNext++;
            }
            if (stageAge >= STRIKES_LEN) {
                // Entering BURST adds a backward hop: 0.7 back and 0.3 up.
                stage(BURST);
                play(HulkbusterAction.HCP_BURST, 1.0F);
                Vec3 back = fwd().scale(-0.7);
                drive(new Vec3(back.x, 0.3, back.z));
                HbMoveSet.fx(level, 55, p.position(), fwd(), 1.0F);
                HbMoveSet.sound(level, p.position().add(0, 3, 0), HbMoveCues.Cue.PALM_CHARGE, 0.6F);
            }
            return true;
        }

        // ---------------- 9. WORLD BURST: the closing blast --------------------
        private boolean burst() {
            ServerLevel level = level();
            // For the first 3 ticks planted is skipped, so the backward hop set when BURST began
            // is not overridden.
            if (stageAge > 3) planted();
            faceTarget();
            Vec3 mid = grip(HulkbusterAction.HCP_BURST, actionTicks());
            if (stageAge > 3 && stageAge < BURST_AT && stageAge % 2 == 0)
                HbMoveSet.fx(level, 42, mid, fwd(), (float) stageAge / BURST_AT);
            if (stageAge == BURST_AT) {
                Vec3 c;
                // The blast centre is the target's centre passed through HbMoveSet.clip along the
                // line from the palms. With no target it uses the look direction over 12 blocks.
                if (target != null) {
                    c = target.getBoundingBox().getCenter();
                    c = HbMoveSet.clip(p, mid, c.subtract(mid).normalize(), mid.distanceTo(c));
                } else c = HbMoveSet.clip(p, mid, p.getLookAngle(), 12.0);
                finalBlast(level, mid, c, false);
                // Recoil of 0.9 backward after the blast.
                Vec3 back = fwd().scale(-0.9);
                drive(new Vec3(back.x, 0.05, back.z));
            }
            if (stageAge >= BURST_LEN) toRecover(level);
            return true;
        }

        // ---------------- no pin: hop in, drive down, seal ---------------------
        private void toHop(ServerLevel level) {
            // Reached with no target, or when the lunge lost it. Flight is suspended and its prior
            // state kept in wasFlying.
            stage(HOP);
            play(HulkbusterAction.PILE_LAUNCH, 1.0F);
            wasFlying = HulkbusterFlight.suspend(p);
            HbMoveSet.fx(level, 55, p.position(), new Vec3(0, -1, 0), 1.4F);
            HbMoveSet.sound(level, p.position(), HbMoveCues.Cue.RISE, 0.8F);
        }

        private boolean hop() {
            ServerLevel level = level();
            track(6.0F);
            // Rises at 0.9 - 0.1 per tick (0.9 down to 0.3 over 7 ticks) while drifting forward,
            // then reuses PLUNGE. With nothing held, the slam then does only its area effects.
            if (stageAge < HOP_TICKS) drive(fwd().scale(0.25).add(0, 0.9 - stageAge * 0.1, 0));
            else {
                stage(PLUNGE);
                play(HulkbusterAction.PILE_DIVE, 1.0F);
                HbMoveSet.sound(level, p.position(), HbMoveCues.Cue.DIVE, 0.8F);
            }
            return true;
        }

        // ---------------- END: vent and recover --------------------------------
        private void toRecover(ServerLevel level) {
            // Plays the vent; recover then counts RECOVER_TICKS.
            stage(RECOVER);
            play(HulkbusterAction.HCP_RECOVER, 1.0F);
            HbMoveSet.sound(level, p.position().add(0, 3, 0), HbMoveCues.Cue.VENT, 1.0F);
            HbMoveSet.follow(level, 51, p.position(), p, 42, 0.0, 1.0F);
        }

        private boolean recover() {
            planted();
            return stageAge < RECOVER_TICKS;
        }

        @Override
        protected boolean recovering() {
            // Reports recovering once more than 8 ticks into RECOVER.
            return stage == RECOVER && stageAge > 8;
        }

        @Override
        protected void end(boolean interrupted) {
            // Any foe still held is dropped, whatever the outcome.
            if (holding()) HbGrapple.release(p);
            // On interruption, upward speed is cancelled while any fall is kept, and flight
            // resumes if it was suspended.
            if (interrupted && p.isAlive()) {
                drive(new Vec3(0, Math.min(0, p.getDeltaMovement().y), 0));
                HbMoveSet.fx(level(), 56, p.position(), new Vec3(p.getId(), 0, 0), 0.0F);
                if (wasFlying) HulkbusterFlight.resume(p);
            }
            p.resetFallDistance();
        }
    }
}
