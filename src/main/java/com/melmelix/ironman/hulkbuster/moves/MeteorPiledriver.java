/*
 * Runs one charged leap-and-slam as a per-tick state machine: start refuses the move while the
 * player is in water, riding or sleeping, otherwise it returns a Session whose tick dispatches on
 * stage to one method per phase. Each phase method returns true to keep running and switches phase
 * by calling stage(), so state set earlier (charge, aimPoint, climbTo, gripped, center) is read by
 * later phases. A grappled entity is carried through every phase and slammed first on landing.
 * When the run finishes, end clears the follow effects and restores flight only if the move was
 * cut short before impact.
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
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Meteor Piledriver: a charged leap-and-slam. It locks a target (or a free-aim point along the look ray),
 * climbs higher the more it was charged, hovers, then dives onto the aim point and slams. Phases:
 * CHARGE (hold to build, 30 ticks full, 70 max); LAUNCH (climb, clipped under a ceiling); APEX (hover and
 * mark the aim point); DIVE (steep plunge); IMPACT (AoE burst scaled by charge, with an aftershock on a
 * finisher).
 */
public final class MeteorPiledriver extends HulkbusterMove {

    /**
     * Stage ids keep this order because end tests the airborne phases as the range LAUNCH to DIVE.
     */
    private static final int CHARGE = 0;
    private static final int LAUNCH = 1;
    private static final int APEX = 2;
    private static final int DIVE = 3;
    private static final int IMPACT = 4;

    /**
     * Charge is stageAge / FULL capped at 1, so 15 ticks of holding gives 0.5; at MAX_HOLD ticks
     * the launch is forced even while still held.
     */
    public static final int FULL = 30;
    public static final int MAX_HOLD = 70;
    public static final int LAUNCH_TICKS = 9;
    public static final int APEX_TICKS = 8;
    /**
     * A dive that has not landed after this many ticks ends the run without any impact.
     */
    public static final int DIVE_MAX = 70;
    /**
     * Scaled by the RANGE config for locking; a lock survives out to 1.6 times this, and free aim
     * reaches 0.8 times it, which is 22.4 blocks.
     */
    public static final double LOCK_RANGE = 28;
    public static final double LOCK_CONE = 30;
    /**
     * Dive speed ramps from 0.8 up to this over the first four dive ticks.
     */
    public static final double DIVE_SPEED = 2.4;
    /**
     * Climb height for the minimum charge; a full charge climbs to the PILE_HEIGHT config value.
     */
    public static final double MIN_CLIMB = 5;
    /**
     * The IMPACT phase, and so the run, ends once stageAge reaches this many ticks.
     */
    private static final int IMPACT_LEN = HbMoveSetPoses.ticks(HulkbusterAction.PILE_IMPACT.seconds);

    public MeteorPiledriver() {
        super(GemAbility.HB_SLAM);
    }

    @Override
    public int cooldown() {
        return HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.PILE_COOLDOWN);
    }

    @Override
    public Run start(ServerPlayer p) {
        if (p.isInWater() || p.isPassenger() || p.isSleeping()) {
            refuse(p, "not_in_water");
            return null;
        }
        return new Session(this, p);
    }

    /** How far the ground sits below the feet (nothing within 32 blocks counts as 32). */
    static double height(ServerPlayer p) {
        Vec3 from = p.position().add(0, 0.1, 0);
        // Fluid.ANY lets a water surface stop the ray, so hovering over water measures height to
        // the surface.
        net.minecraft.world.phys.BlockHitResult r = p.level().clip(new net.minecraft.world.level.ClipContext(from,
                from.subtract(0, 32, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.ANY, p));
        return r.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? 32 : Math.max(0, p.getY() - r.getLocation().y);
    }

    /**
     * Holds the state of one use of the move, shared by all the phase methods below.
     */
    static final class Session extends Run {
        /**
         * Ranges from 0 to 1; it is raised to at least 0.15 at launch and scales climb height,
         * radius, damage, knockback and effects.
         */
        float charge;
        boolean released;
        boolean wasFlying;
        boolean finisher;
        /**
         * The entity held by the grapple; each tick clears it once the grapple no longer holds it.
         */
        net.minecraft.world.entity.LivingEntity gripped;
        Vec3 aimPoint;
        Vec3 last;
        double climbTo;
        double fell;
        /**
         * Tick within IMPACT at which the aftershock fires; -1 means none is scheduled.
         */
        int aftershock = -1;
        Vec3 center;

        Session(HulkbusterMove move, ServerPlayer p) {
            super(move, p);
        }

        @Override
        protected void release() {
            released = true;
        }

        @Override
        protected boolean tick() {
            // Death or mounting something ends the run at once.
            if (!p.isAlive() || p.isPassenger()) return false;
            if (gripped != null && HbGrapple.held(p) != gripped) gripped = null;
            // begin runs before the switch so the first tick already dispatches as CHARGE.
            if (age == 0) begin();
            // Resetting every tick keeps the climb and dive from building fall distance.
            p.resetFallDistance();
            return switch (stage) {
                case CHARGE -> charge();
                case LAUNCH -> launch();
                case APEX -> apex();
                case DIVE -> dive();
                case IMPACT -> impact();
                default -> false;
            };
        }

        private void begin() {
            ServerLevel level = level();
            stage(CHARGE);
            play(HulkbusterAction.PILE_CHARGE, 1f);
            gripped = HbGrapple.held(p);
            target = HulkbusterHits.acquire(p, LOCK_RANGE * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE), LOCK_CONE);
            // A held entity is never also the locked target.
            if (target == gripped) target = null;
            if (target != null) {
                HbMoveSet.follow(level, 41, target.getBoundingBox().getCenter(), target, 130, 8, 0);
                HbMoveSet.sound(level, p.getEyePosition(), HbMoveCues.Cue.LOCK_ON, 0.6f);
            }
            HulkbusterMoveFx.sound(level, p.position().add(0, 2, 0), HulkbusterSounds.Cue.HYD_COMPRESS, 0.7f);
        }

        /** Where the suit dives: the lock if still valid, else the point the look ray hits within 22.4
         *  blocks — always ground-snapped. */
        private Vec3 aim() {
            // A target that drifts past 1.6 times the lock range is dropped for good, and the aim
            // falls back to the look ray.
            if (target != null && targetValid(LOCK_RANGE * 1.6)) return target.position();
            target = null;
            Vec3 eye = p.getEyePosition();
            Vec3 hit = HbMoveSet.clip(p, eye, p.getLookAngle(), LOCK_RANGE * 0.8);
            return HulkbusterHits.ground(level(), hit.add(0, 1, 0), 24);
        }

        /**
         * For example, a base of 4 and a bonus of 3 at charge 0.5 give a radius of 5.5.
         */
        private double radius() {
            return HulkbusterMovesConfig.range(HulkbusterMovesConfig.PILE_RADIUS)
                    + HulkbusterMovesConfig.range(HulkbusterMovesConfig.PILE_BONUS_RADIUS) * charge;
        }

        private boolean charge() {
            ServerLevel level = level();
            // On the ground the suit is rooted; in the air it keeps 60% of its horizontal speed
            // with a slight lift, so it hangs while charging.
            if (p.onGround()) {
                root();
            } else {
                drive(new Vec3(p.getDeltaMovement().x * 0.6, 0.02, p.getDeltaMovement().z * 0.6));
            }
            track(8f);
            charge = Math.min(1f, stageAge / (float) FULL);
            if (gripped != null) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            if (stageAge % 4 == 0) {
                HbMoveHelpers.sound(level, p.position().add(0, 1.5, 0), HbMoveSounds.Cue.PILE_CHARGE, charge);
                Vec3 g = aim();
                HbMoveSet.fx(level, 52, g, new Vec3(radius(), 8, 0), 0.4f + 0.6f * charge);
            }
            if (stageAge % 3 == 0) {
                HulkbusterNet.sendFx(level, 2, p.position(), new Vec3(0, -1, 0), 0.3f + 0.5f * charge);
                if (p.onGround()) HulkbusterMoveFx.fx(level, HulkbusterMoveFx.DUST, p.position(), Vec3.ZERO, 0.3f + 0.5f * charge);
            }
            if (stageAge == FULL) {
                HulkbusterMoveFx.sound(level, p.position().add(0, 3, 0), HulkbusterSounds.Cue.LOCK, 0.8f);
                HulkbusterMoveFx.fx(level, HulkbusterMoveFx.STEAM, at(0.3, 3.4, 1.1), new Vec3(0, 1, 0), 1.0f);
                HulkbusterMoveFx.fx(level, HulkbusterMoveFx.STEAM, at(0.3, 3.4, -1.1), new Vec3(0, 1, 0), 1.0f);
            }
            // A release needs at least 3 ticks, so a tap still launches at tick 3, with charge
            // raised to the 0.15 floor.
            if (((released || !held) && stageAge >= 3) || stageAge >= MAX_HOLD) toLaunch(level);
            return true;
        }

        /** Release: fix the ground aim point and the climb height, which grows with charge. */
        private void toLaunch(ServerLevel level) {
            charge = Math.max(0.15f, charge);
            wasFlying = HulkbusterFlight.suspend(p);
            aimPoint = aim();
            // With PILE_HEIGHT 15 and charge 0.5, want is 5 + 10 * 0.5 = 10 blocks.
            double want = MIN_CLIMB + (HulkbusterMovesConfig.get(HulkbusterMovesConfig.PILE_HEIGHT) - MIN_CLIMB) * charge;
            // The ceiling check starts at the head; room stops 0.5 short of any block hit, and
            // climbTo is measured from the feet.
            Vec3 from = p.position().add(0, p.getBbHeight(), 0);
            net.minecraft.world.phys.BlockHitResult r = level.clip(new net.minecraft.world.level.ClipContext(from,
                    from.add(0, want, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
            double room = r.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    ? want : Math.max(0, r.getLocation().y - from.y - 0.5); // under a ceiling: climb what there is
            climbTo = p.getY() + room;
            stage(LAUNCH);
            play(HulkbusterAction.PILE_LAUNCH, 1f);
            HbMoveHelpers.sound(level, p.position(), HbMoveSounds.Cue.PILE_LAUNCH, charge);
            HbMoveSet.fx(level, 55, p.position(), new Vec3(0, -1, 0), 1f + charge);
            HulkbusterMoveFx.fx(level, HulkbusterMoveFx.RINGS, HulkbusterHits.ground(level, p.position(), 2),
                    new Vec3(3 + 2 * charge, 1f, 6), 0.5f);
            HulkbusterMoveFx.fx(level, HulkbusterMoveFx.DUST, p.position(), Vec3.ZERO, 1.2f);
            HulkbusterHits.debris(level, p.position(), new Vec3(0, 0.6, 0), 0.6f);
            HbMoveSet.follow(level, 44, p.position(), p, 120, 1.0, 1.0f);
        }

        private boolean launch() {
            ServerLevel level = level();
            double left = climbTo - p.getY();
            Vec3 over = new Vec3(aimPoint.x - p.getX(), 0, aimPoint.z - p.getZ());
            double h = over.length();
            // Horizontal drift is h * 0.6 / LAUNCH_TICKS per tick, capped at 0.9, so about 60% of
            // the gap is covered during the climb; a 9-block gap gives 0.6 per tick.
            Vec3 drift = h < 0.001 ? Vec3.ZERO : over.scale(Math.min(0.9, h * 0.6 / LAUNCH_TICKS) / h);
            // For example, 6 blocks left gives 2.4, clamped to 2.2, and 1 block gives 0.65; under
            // 0.3 left only 0.05 is applied.
            double up = Mth.clamp(left * 0.35 + 0.3, 0.2, 2.2);
            drive(new Vec3(drift.x, left > 0.3 ? up : 0.05, drift.z));
            if (h > 0.5) yaw = HbMoveSet.yaw(over);
            if (gripped != null) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            if (stageAge % 2 == 0) {
                HulkbusterNet.sendFx(level, 2, p.position(), new Vec3(0, -1, 0), 1f);
            }
            // Apex starts when the tick budget is spent, the top is nearly reached, or a ceiling
            // is hit after the first two ticks.
            if (stageAge >= LAUNCH_TICKS || left < 0.4 || (p.verticalCollision && stageAge > 2)) {
                stage(APEX);
                play(HulkbusterAction.PILE_APEX, 1f);
                HulkbusterMoveFx.sound(level, p.position().add(0, 3.5, 0), HulkbusterSounds.Cue.LOCK, 0.7f);
            }
            return true;
        }

        private boolean apex() {
            ServerLevel level = level();
            aimPoint = aim();
            Vec3 over = new Vec3(aimPoint.x - p.getX(), 0, aimPoint.z - p.getZ());
            if (over.lengthSqr() > 0.25) yaw = HbMoveSet.yaw(over);
            // Closes 4% of the horizontal gap per tick with a slight upward push to hover while
            // the aim is re-taken each tick.
            drive(new Vec3(over.x * 0.04, 0.02, over.z * 0.04));
            if (gripped != null) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            if (stageAge == 2) { // ring marker at the aim point
                HbMoveSet.fx(level, 52, aimPoint, new Vec3(radius(), 70, 0), 1f);
            }
            if (stageAge >= APEX_TICKS) {
                stage(DIVE);
                play(HulkbusterAction.PILE_DIVE, 1f);
                HbMoveHelpers.sound(level, p.position(), HbMoveSounds.Cue.PILE_DIVE, charge);
                HbMoveSet.fx(level, 55, p.position().add(0, 3, 0), new Vec3(0, 1, 0), 1f);
                // Seeds the previous position used for the dive trail and the drop total.
                last = p.position();
            }
            return true;
        }

        private boolean dive() {
            ServerLevel level = level();
            aimPoint = aim(); // may track a locked target mid-dive
            Vec3 to = aimPoint.subtract(p.position());
            Vec3 dir = to.lengthSqr() < 1.0E-4 ? new Vec3(0, -1, 0) : to.normalize();
            // Shallower directions are rebuilt from 0.57 horizontal and -0.82 vertical, roughly 55
            // degrees below horizontal.
            if (dir.y > -0.82) { // keep the plunge at least this steep
                Vec3 flat = HbMoveSet.flat(dir);
                dir = flat.scale(0.57).add(0, -0.82, 0).normalize();
            }
            // k goes 0.25, 0.5, 0.75, 1, giving speeds of 1.2, 1.6, 2.0 and 2.4.
            double k = Math.min(1.0, (stageAge + 1) / 4.0);
            drive(dir.scale(0.8 + (DIVE_SPEED - 0.8) * k));
            Vec3 flat = HbMoveSet.flat(dir);
            if (flat.lengthSqr() > 0.01) yaw = HbMoveSet.yaw(flat);
            if (gripped != null) {
                // The held entity is placed one dive step ahead, lowered by half its height so it
                // leads the suit into the ground.
                HbGrapple.carry(p, p.position().add(dir.scale(DIVE_SPEED)).subtract(0, gripped.getBbHeight() * 0.5, 0));
            }
            Vec3 now = p.position();
            fell += Math.max(0, last.y - now.y);
            if (stageAge % 2 == 0) {
                HulkbusterMoveFx.fx(level, HulkbusterMoveFx.TRAIL, now.add(0, 1, 0), last.add(0, 3.5, 0), 1f);
            }
            last = now;
            // Being within 0.3 blocks of the ground after tick 2 already counts as landed, and a
            // wall hit after tick 3 also lands; otherwise a timeout or water ends the run with no
            // impact.
            boolean down = p.onGround() || p.verticalCollisionBelow
                    || (stageAge > 2 && height(p) < 0.3);
            if (down || (p.horizontalCollision && stageAge > 3)) land(level);
            else if (stageAge > DIVE_MAX || p.isInWater()) return false;
            return true;
        }

        private void land(ServerLevel level) {
            stage(IMPACT);
            play(HulkbusterAction.PILE_IMPACT, charge);
            drive(Vec3.ZERO);
            // The slam centre sits 1.2 blocks ahead of the suit, snapped to the ground.
            Vec3 c = HulkbusterHits.ground(level, p.position().add(fwd().scale(1.2)).add(0, 1, 0), 4);
            center = c;
            double r = radius();
            // Damage scales from 0.8 to 1.2 times base with charge, and the edge of the area takes
            // 20% of the centre damage.
            float mult = 0.8f + 0.4f * charge;
            float close = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.PILE_DAMAGE) * mult;
            float far = close * 0.2f;
            finisher = HbMoveHelpers.finisher(p);
            newWindow();
            // firstHit marks the held entity, so the sphere loop below skips it after its 1.1
            // times slam.
            if (gripped != null && HbGrapple.held(p) == gripped) { // a carried entity is slammed first
                firstHit(gripped);
                HbGrapple.slam(p, c, close * 1.1f, 0, 1.0f);
            }
            gripped = null;
            for (net.minecraft.world.entity.LivingEntity e : HulkbusterHits.sphere(p, c, r)) {
                // Only entities in a vertical band near the centre are struck: feet no more than 4
                // above it and box top no more than 1.5 below it.
                if (e.getY() > c.y + 4 || e.getBoundingBox().maxY < c.y - 1.5) continue;
                if (!firstHit(e)) continue;
                double d = HulkbusterHits.dist(e, c);
                // k is 1 at the centre and 0 at the edge; damage falls off with k squared, so
                // close 20, far 4 and k 0.5 give 4 + 16 * 0.25 = 8.
                float k = (float) Math.max(0, 1 - d / r);
                Vec3 away = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
                away = away.lengthSqr() < 0.01 ? fwd() : away.normalize();
                double lift = HbMoveHelpers.colossal(e) ? 0.05 : HbMoveHelpers.heavyClass(e) ? 0.25 : 0.5 + 1.3 * k;
                // Outward push grows toward the edge and with charge, while lift is largest near
                // the centre for entities that are not heavy.
                Vec3 push = away.scale(0.5 + 1.4 * (1 - k) * (0.5 + charge)).add(0, lift, 0);
                float dmg = far + (close - far) * k * k;
                if (e == target) dmg = Math.max(dmg, close * 0.9f); // the locked target takes near-full damage
                if (HulkbusterHits.strike(this, e, dmg, push, 8)) {
                    // Stagger runs from 15 ticks up to 40 at full charge in the centre: 15 + 25 *
                    // 1 * 1.
                    HulkbusterHits.stagger(e, 15 + (int) (25 * charge * (0.4 + 0.6 * k)));
                }
            }
            HbMoveHelpers.swat(p, c, r);
            // Charge 0 gives 2 rings, 0.5 gives 3 and 1 gives 4.
            int rings = 2 + Math.round(2 * charge);
            HulkbusterMoveFx.slam(level, c, r, rings, 0.9f + 0.6f * charge, p.getRandom().nextInt(10000));
            HulkbusterMoveFx.fx(level, HulkbusterMoveFx.PLUME, c, new Vec3(1.6 + r * 0.1, 6 + 6 * charge, 0), 1f + charge);
            HulkbusterHits.decal(level, c, r * 0.6, 8 + 4 * charge);
            HulkbusterHits.debris(level, c, new Vec3(0, 1, 0), 2f + 2f * charge);
            HbMoveSet.fx(level, 45, c, new Vec3(1.5 + r * 0.15, 6 + 4 * charge, 0), 0.6f + 0.6f * charge);
            HulkbusterMoveFx.fx(level, HulkbusterMoveFx.SHAKE, c, new Vec3(r * 3.5, 18, 0), 0.9f + 0.3f * charge);
            HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.PILE_IMPACT, 0.6f + 0.4f * charge);
            HulkbusterMoveFx.sound(level, c, HulkbusterSounds.Cue.SHOCKWAVE, 1f);
            HbMoveHelpers.stop(p, c, 4 + Math.round(2 * charge), 0.8f + 0.2f * charge);
            HulkbusterHits.terrain(p, c, Math.min(4.5, r * 0.4), 0.6f + 0.4f * charge);
            HbMoveSet.fx(level, 56, p.position(), new Vec3(p.getId(), 0, 0), 0);
            // Finishers schedule the aftershock 9 ticks into IMPACT.
            if (finisher) aftershock = 9;
        }

        private boolean impact() {
            ServerLevel level = level();
            root(); // hold in place through the impact
            // The aftershock reaches 1.35 times the radius and uses 35% of base damage without the
            // charge multiplier, in a new hit window as the slam did.
            if (aftershock >= 0 && stageAge == aftershock) { // finisher aftershock
                double r = radius() * 1.35;
                newWindow();
                float close = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.PILE_DAMAGE) * 0.35f;
                HulkbusterHits.shock(this, center, r, close, close * 0.3f, 1, 1.8, 3.5);
                HulkbusterMoveFx.slam(level, center, r, 2, 1.2f, p.getRandom().nextInt(10000));
                HbMoveSet.fx(level, 46, center, new Vec3(r, 12, 0), 1f);
                HulkbusterMoveFx.sound(level, center, HulkbusterSounds.Cue.SHOCKWAVE, 1f);
            }
            if (stageAge == 6) {
                HulkbusterMoveFx.sound(level, p.position(), HulkbusterSounds.Cue.DEBRIS, 0.9f);
            }
            // The grunt tick grows with charge: ticks(0.30) at zero charge and ticks(0.75) at
            // full.
            int haul = HbMoveSetPoses.ticks(0.30f + 0.45f * charge);
            if (stageAge == haul) { // the strain grunt lands where the pull ends
                HulkbusterMoveFx.sound(level, p.position().add(0, 2, 0), HulkbusterSounds.Cue.STRAIN, 0.8f);
                HulkbusterMoveFx.fx(level, HulkbusterMoveFx.STEAM, at(0.3, 2.6, 1.1), new Vec3(0, 1, 0), 1.3f);
                HulkbusterMoveFx.fx(level, HulkbusterMoveFx.STEAM, at(0.3, 2.6, -1.1), new Vec3(0, 1, 0), 1.3f);
            }
            return stageAge < IMPACT_LEN;
        }

        @Override
        protected boolean recovering() {
            // Recovery is reported from 6 ticks after the grunt until the IMPACT phase ends.
            int haul = HbMoveSetPoses.ticks(0.30f + 0.45f * charge);
            return stage == IMPACT && stageAge > haul + 6;
        }

        @Override
        protected void end(boolean interrupted) {
            p.resetFallDistance();
            HbMoveSet.fx(level(), 56, p.position(), new Vec3(p.getId(), 0, 0), 0);
            if (target != null) {
                HbMoveSet.fx(level(), 56, p.position(), new Vec3(target.getId(), 0, 0), 0);
            }
            // An airborne interruption drops horizontal and upward speed and keeps only a fall
            // already under way.
            if (interrupted && stage >= LAUNCH && stage <= DIVE && p.isAlive()) {
                drive(new Vec3(0, Math.min(0, p.getDeltaMovement().y), 0));
            }
            // Flight comes back only for a run cut short before impact.
            if (wasFlying && p.isAlive() && interrupted && stage != IMPACT) {
                HulkbusterFlight.resume(p);
            }
        }
    }
}
