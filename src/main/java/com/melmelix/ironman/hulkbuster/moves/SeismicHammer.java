package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.anim.HbMoveSetPoses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Seismic Hammer</b>: a ground slam that sends out an expanding shockwave.
 *
 * <ul>
 *   <li><b>From the ground</b>: stamp, raise and lock the arm, then bring the hammer down
 *       at {@code HIT}; the shockwave grows to full radius over {@link #WAVE_TICKS}.</li>
 *   <li><b>From the air</b> (flying, or more than {@link #AIR_HEIGHT} above ground): a dive
 *       that drives the suit down and slams on landing with a larger impact.</li>
 * </ul>
 *
 * <p><b>Follow-up.</b> Pressing again during the swing, or after the dive lands, turns into a
 * forward charge along the ground that hits everything in a flat box ahead once.</p>
 *
 * <p>Colossal targets are not pushed; heavy targets are pushed less and barely lifted.
 * A finisher impact adds a second, larger ring behind the first.</p>
 */
public final class SeismicHammer extends HulkbusterMove {

    // Ground form
    private static final int HIT      = HbMoveSetPoses.ticks(0.75F); // the hammer lands
    private static final int LEN      = HbMoveSetPoses.ticks(HulkbusterAction.SEISMIC_HAMMER.seconds);
    /** A queued follow-up starts from here (see {@link R#slam}). */
    private static final int OPEN     = HbMoveSetPoses.ticks(0.80F);
    /** Presses after this no longer queue the follow-up; the swing counts as recovering. */
    private static final int CLOSE    = HbMoveSetPoses.ticks(1.40F);
    // Follow-up charge
    private static final int F_HIT    = HbMoveSetPoses.ticks(0.45F); // the charge hits
    private static final int F_LEN    = HbMoveSetPoses.ticks(HulkbusterAction.SEISMIC_FOLLOW.seconds);
    /** How long the landing pose of the air form holds. */
    private static final int DROP_LAND_LEN = HbMoveSetPoses.ticks(HulkbusterAction.PILE_IMPACT.seconds) - 6;
    private static final int SLAM = 0, FOLLOW = 1, DROP = 2, DROP_LAND = 3;
    /** A hammer shockwave reaches full radius in WAVE_TICKS. */
    public static final int WAVE_TICKS = 8;
    /** The air form triggers above this height (or while flying); below it's a ground swing. */
    public static final double AIR_HEIGHT = 3.0;
    // The follow-up charge box
    /** The charge's near edge along the facing direction. */
    public static final double FOLLOW_NEAR = 1.2;
    /** The charge's far end along the facing direction, scaled by range. */
    public static final double FOLLOW_FAR = 5.4;
    /** The charge's half-width, metres, scaled by range. */
    public static final double FOLLOW_HALF = 1.9;

    public SeismicHammer() {
        super(GemAbility.HB_SEISMIC);
    }

    @Override public int cooldown() { return HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.SEISMIC_COOLDOWN); }

    @Override
    public Run start(ServerPlayer p) {
        // Refused in water. Airborne while flying or high enough above ground: the air form.
        if (p.isInWater()) { refuse(p, "not_in_water"); return null; }
        // The air form needs the suit off the ground and either flying or above AIR_HEIGHT.
        // Otherwise it is a ground swing.
        boolean air = !p.onGround()
            && (HulkbusterFlight.flying(p) || MeteorPiledriver.height(p) > AIR_HEIGHT);
        return new R(this, p, air);
    }

    static final class R extends Run {
        final boolean air;
        /** The last wave's center (slam impact, or where the air form meets the ground). */
        Vec3 center;
        /** Tick the shockwave front starts radiating from {@link #center}. */
        int waveAt = -100;
        /** Tick the finisher's second, larger ring starts. */
        int wave2At = -100;
        double radius;
        /** Set by a press during the swing or after landing; starts the follow-up charge. */
        boolean followQueued;
        /** Whether this impact was a finisher ({@link HbMoveHelpers#finisher}); adds the second ring. */
        boolean finisher;

        R(HulkbusterMove move, ServerPlayer p, boolean air) { super(move, p); this.air = air; }

        @Override
        protected void press() {
            super.press();
            // A follow-up is only queued in the window from HIT through CLOSE, or any time during
            // the dive landing. An earlier press does nothing.
            if ((stage == SLAM && age >= HIT && age <= CLOSE)
                    || stage == DROP_LAND) followQueued = true;
        }

        @Override
        protected boolean tick() {
            if (!p.isAlive()) return false;
            if (age == 0) {
                if (air) {
                    // Flight is suspended so the dive's drive, not flight, controls the descent.
                    HulkbusterFlight.suspend(p);
                    stage(DROP);
                    play(HulkbusterAction.METEOR_DIVE, 1f);
                    HulkbusterMoveFx.sound(level(), p.position(), HulkbusterSounds.Cue.PLUNGE, 0.8f);
                } else {
                    stage(SLAM);
                    play(HulkbusterAction.SEISMIC_HAMMER, 1f);
                    HulkbusterMoveFx.sound(level(), at(0, 2, 0), HulkbusterSounds.Cue.HYD_COMPRESS, 0.6f);
                }
            }
            // Fall distance is cleared every tick, so the dive never builds up fall damage.
            p.resetFallDistance();
            waves();
            return switch (stage) {
                case SLAM -> slam();
                case FOLLOW -> follow();
                case DROP -> drop();
                case DROP_LAND -> dropLand();
                default -> false;
            };
        }

        // ---- ground form
        //
        // Stamp, raise and lock the arm, then the hammer comes down at HIT. A press queued
        // between HIT and CLOSE turns into the follow-up charge once OPEN is reached.

        private boolean slam() {
            var level = level();
            root();
            // Aim tracking stops at tick 12, so the arm is locked before the hammer comes down.
            if (age < 12) track(6f); // turns toward the aim only during the wind-up
            // Footstamps
            if (age == 2 || age == 6) {
                Vec3 ground = at(0, 0.1, age == 2 ? 0.9 : -0.9);
                HbMoveHelpers.sound(level, ground, HbMoveSounds.Cue.STAMP, 0.7f);
                HulkbusterMoveFx.fx(level, 21, ground, Vec3.ZERO, 0.5f);
                HulkbusterMoveFx.fx(level, 29, ground, new Vec3(10, 4, 0), 0.15f);
            }
            // Arm raise and lock
            if (age == 7) HulkbusterMoveFx.sound(level, at(0, 3.5, 0), HulkbusterSounds.Cue.HYD_EXTEND, 0.6f);
            if (age == 11 || age == 12) {
                HulkbusterMoveFx.sound(level, at(0, 4.2, 0), HulkbusterSounds.Cue.LOCK, 0.7f);
                HulkbusterMoveFx.fx(level, 20, at(0.3, 4.6, 0), new Vec3(0, 1, 0), 0.35f);
            }
            if (age == HIT - 1) HulkbusterMoveFx.sound(level, at(0.5, 2.5, 0), HulkbusterSounds.Cue.HYD_EXTEND, 1f);
            if (age == HIT) {
                // The impact point follows the hand's position at HIT, projected onto the ground
                // below.
                Vec3 g = grip(HulkbusterAction.SEISMIC_HAMMER, HIT); // impact follows the hand at the hit
                impact(level, HulkbusterHits.ground(level, new Vec3(g.x, p.getY() + 1, g.z), 4), 1f);
            }
            if (age == HIT + 4) HulkbusterMoveFx.sound(level, at(1, 0.5, 0), HulkbusterSounds.Cue.DEBRIS, 0.7f);
            // A queued press cuts the rest of the swing into the follow-up.
            if (followQueued && age >= OPEN) { toFollow(level); return true; }
            if (age == HIT + 10) { // after-hit effects on both sides
                HulkbusterMoveFx.fx(level, 28, at(0.3, 3.4, 1.1), new Vec3(0, 1, 0), 1f);
                HulkbusterMoveFx.fx(level, 28, at(0.3, 3.4, -1.1), new Vec3(0, 1, 0), 1f);
            }
            // The run keeps going past LEN until the main wave has reached its full radius. The
            // finisher's second ring starts 5 ticks later and can be cut short.
            return age < LEN || (waveAt >= 0 && age - waveAt <= WAVE_TICKS);
        }

        /** Shared impact for the slam and the dive landing: sets the shockwave center and
         *  radius at {@code c} and plays the effects. */
        private void impact(ServerLevel level, Vec3 c, float mult) {
            center = c;
            radius = HulkbusterMovesConfig.range(HulkbusterMovesConfig.SEISMIC_RADIUS) * mult;
            // The impact opens a fresh hit window, so targets struck by an earlier hit in this run
            // can be hit by this wave.
            newWindow();
            // waveAt records the impact tick. waves() starts growing the front on the next tick,
            // since it needs age > waveAt.
            waveAt = age;
            finisher = HbMoveHelpers.finisher(p);
            // Finisher: a second, larger ring follows the first.
            if (finisher) wave2At = age + 5;
            int rings = HulkbusterMovesConfig.get(HulkbusterMovesConfig.SEISMIC_RINGS);
            HulkbusterMoveFx.fx(level, 22, c, new Vec3(radius, rings, 8), mult);
            HulkbusterMoveFx.fx(level, 25, c, new Vec3(radius * 0.55, p.getRandom().nextInt(10000), 7), mult);
            HulkbusterMoveFx.fx(level, 26, c, new Vec3(1.4 + radius * 0.08, 4.5, 0), mult);
            HulkbusterMoveFx.fx(level, 23, c.add(0, 0.4, 0), HulkbusterMoveFx.WHITE, 3f);
            HulkbusterMoveFx.fx(level, 29, c, new Vec3(radius * 3, 16, 0), 0.9f * mult);
            HulkbusterHits.decal(level, c, radius * 0.45, 7);
            HulkbusterHits.debris(level, c, new Vec3(0, 1, 0), 1.8f * mult);
            HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.HAMMER, mult);
            HulkbusterMoveFx.sound(level, c, HulkbusterSounds.Cue.SHOCKWAVE, 0.8f);
            HbMoveHelpers.stop(p, c, 4, 0.8f);
            // Anything swatted around the impact gets a blue flash.
            int swatted = HbMoveHelpers.swat(p, c, radius);
            if (swatted > 0) HulkbusterMoveFx.fx(level, 23, c.add(0, 2, 0), HulkbusterMoveFx.BLUE, 4f);
            // Terrain damage, capped at radius 4.
            HulkbusterHits.terrain(p, c, Math.min(4, radius * 0.35), mult);
        }

        /** Advances the shockwave fronts: the main ring, then the finisher's second ring. */
        private void waves() {
            // No wave runs until an impact has set center, so this is a no-op during the wind-up
            // and the dive.
            if (center == null) return;
            if (waveAt >= 0 && age > waveAt && age - waveAt <= WAVE_TICKS)
                front((age - waveAt) * 1.0 / WAVE_TICKS * radius, radius, 1f);
            // Finisher ring: a new hit window, so ring 1's targets can be hit again.
            if (wave2At >= 0 && age >= wave2At && age - wave2At < WAVE_TICKS) {
                // On its first tick the finisher ring opens a new hit window, so targets hit by
                // ring 1 can be struck once more. The ring reaches 1.35 times the radius, at half
                // damage.
                if (age == wave2At) {
                    newWindow();
                    double r2 = radius * 1.35;
                    HulkbusterMoveFx.fx(level(), 22, center, new Vec3(r2, 2, 8), 1.2f);
                    HbMoveSet.fx(level(), 46, center, new Vec3(r2, 8, 0), 0.9f);
                    HulkbusterMoveFx.sound(level(), center, HulkbusterSounds.Cue.SHOCKWAVE, 1f);
                }
                // The +1 makes ring 2 already have some reach on its first tick. Ring 1 skips its
                // start tick instead, because its test uses age > waveAt.
                front((age - wave2At + 1) * 1.0 / WAVE_TICKS * radius * 1.35, radius * 1.35, 0.5f);
            }
        }

        /** One expanding ring: everything it reaches is hit once, harder near the center. */
        private void front(double reach, double r, float mult) {
            float close = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.SEISMIC_CLOSE) * mult;
            float far = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.SEISMIC_FAR) * mult;
            for (var e : HulkbusterHits.sphere(p, center, reach)) {
                // The sphere check alone would also catch targets high above or well below the
                // impact. Only targets from 1.5 below to 3.5 above the center are hit.
                if (e.getY() > center.y + 3.5 || e.getBoundingBox().maxY < center.y - 1.5) continue;
                // Each target takes one hit per hit window, so the growing front does not hit the
                // same target again on later ticks.
                if (!firstHit(e)) continue;
                // k falls linearly from 1 at the center to 0 at radius r and is floored at 0, so
                // targets past r get the far damage. For example, with r = 6 and a target 3 away,
                // k = 0.5 and damage sits halfway between far and close.
                float k = (float) Math.max(0, 1 - HulkbusterHits.dist(e, center) / r);
                Vec3 away = new Vec3(e.getX() - center.x, 0, e.getZ() - center.z);
                // A target almost exactly on the center has no usable outward direction, so it is
                // pushed along the suit's facing instead of normalizing a near-zero vector.
                away = away.lengthSqr() < 1e-2 ? fwd() : away.normalize();
                Vec3 push;
                if (HbMoveHelpers.colossal(e)) push = Vec3.ZERO;
                else if (HbMoveHelpers.heavyClass(e)) push = away.scale(0.6 + 0.6 * k).add(0, 0.12, 0);
                else push = away.scale(0.5 + 0.9 * (1 - k)).add(0, 0.45 + 1.1 * k, 0);
                if (HulkbusterHits.strike(this, e, far + (close - far) * k, push, 8))
                    HulkbusterHits.stagger(e, HbMoveHelpers.colossal(e) ? 40 : 14 + (int) (16 * k));
            }
        }

        // ---- follow-up: a forward charge along the ground

        private void toFollow(ServerLevel level) {
            followQueued = false;
            stage(FOLLOW);
            play(HulkbusterAction.SEISMIC_FOLLOW, 1f);
            HulkbusterMoveFx.sound(level, at(0.5, 1, 0), HulkbusterSounds.Cue.HYD_EXTEND, 0.8f);
            HulkbusterMoveFx.fx(level, 21, at(1.8, 0, 0), new Vec3(0, 1, 0), 0.8f);
            HulkbusterHits.debris(level, at(1.8, 0, 0), new Vec3(0, 0.8, 0), 0.6f);
        }

        private boolean follow() {
            var level = level();
            root();
            // Tracking stops 2 ticks before the charge hits, so the box direction is fixed by the
            // hit.
            if (stageAge < F_HIT - 2) track(8f);
            if (stageAge == F_HIT) {
                // A new window lets targets already hit by the slam wave be struck by the charge,
                // once each.
                newWindow(); // one hit per target
                // A flat box ahead of the suit.
                float dmg = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.SEISMIC_FOLLOW);
                double reach = HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE);
                Vec3 f = fwd(), r = right();
                // The sphere gathers candidates around a point 3.2 * reach ahead. The box test
                // below then keeps only those inside the flat charge box.
                for (var e : HulkbusterHits.sphere(p, at(3.2 * reach, 0.5, 0), 4.0 * reach)) {
                    Vec3 rel = e.position().subtract(p.position());
                    double ahead = rel.dot(f), side = Math.abs(rel.dot(r));
                    // Each box edge is widened by half the target's width, so a target that only
                    // partly overlaps the box still counts.
                    if (ahead < FOLLOW_NEAR - e.getBbWidth() * 0.5
                            || ahead > FOLLOW_FAR * reach + e.getBbWidth() * 0.5
                            || side > FOLLOW_HALF * reach + e.getBbWidth() * 0.5) continue;
                    if (e.getY() > p.getY() + 3.0 || !firstHit(e)) continue;
                    double lift = HbMoveHelpers.colossal(e) ? 0 : HbMoveHelpers.heavyClass(e) ? 0.3 : 0.95;
                    HulkbusterHits.strike(this, e, dmg, f.scale(0.9).add(0, lift, 0), 9);
                    HulkbusterHits.stagger(e, 20);
                }
                Vec3 g = grip(HulkbusterAction.SEISMIC_FOLLOW, F_HIT);
                Vec3 c = HulkbusterHits.ground(level, new Vec3(g.x, p.getY() + 1, g.z), 4);
                double ext = FOLLOW_FAR * reach;
                HulkbusterMoveFx.fx(level, 24, c, f.scale(ext), 22f);
                HulkbusterMoveFx.fx(level, 25, c, new Vec3(2.2, p.getRandom().nextInt(10000), 5), 1f);
                HulkbusterMoveFx.fx(level, 26, c, new Vec3(1.2, 3.5, 0), 1f);
                HulkbusterMoveFx.impact(level, c.add(0, 0.5, 0), new Vec3(0, 1, 0), 1f);
                HulkbusterHits.decal(level, c, 2, 5);
                HulkbusterHits.debris(level, c, f.scale(0.6).add(0, 0.8, 0), 1.4f);
                HbMoveHelpers.sound(level, c, HbMoveSounds.Cue.HAMMER, 0.8f);
                HbMoveHelpers.stop(p, c, 4, 0.8f);
                HulkbusterHits.terrain(p, c, 1.8, 0.6f);
            }
            // Ticks with stageAge, not age, because the follow-up restarts its stage clock. It
            // still waits for any main wave that is still expanding.
            return stageAge < F_LEN || (waveAt >= 0 && age - waveAt <= WAVE_TICKS);
        }

        // ---- air form: the dive

        /** Drives the suit down and forward until it lands, then places the landing impact
         *  just ahead of it. */
        private boolean drop() {
            var level = level();
            if (p.isInWater()) return false;
            track(4f);
            // k goes 0.25, 0.5, 0.75 and then stays at 1 from stageAge 3. The descent speed ramps
            // from 1.025 to 2.0 per tick.
            double k = Math.min(1, (stageAge + 1) / 4.0); // eased onset into the dive
            drive(fwd().scale(0.2 * k).add(0, -(0.7 + 1.3 * k), 0));
            if (stageAge % 2 == 0)
                HulkbusterMoveFx.fx(level, 31, p.position().add(0, 2.8, 0), p.position().add(0, 5, 0), 0.7f);
            // The height check only counts after stageAge 2, so the dive is not treated as landed
            // on its first ticks.
            if (p.onGround() || p.verticalCollisionBelow
                    || (stageAge > 2 && MeteorPiledriver.height(p) < 0.3)) {
                stage(DROP_LAND);
                play(HulkbusterAction.PILE_IMPACT, 0);
                // Forward drive is cleared before the impact, so the suit stops at the landing.
                drive(Vec3.ZERO);
                impact(level,
                        HulkbusterHits.ground(level, p.position().add(fwd().scale(1)).add(0, 1, 0), 4),
                        1.15f);
            } else if (stageAge >= 80) return false; // gives up if it never lands
            return true;
        }

        private boolean dropLand() {
            root();
            // A queued follow-up after landing waits until 8 ticks into the landing pose.
            if (followQueued && stageAge >= 8) { toFollow(level()); return true; }
            // The landing pose holds for DROP_LAND_LEN and also waits for the landing wave to
            // finish expanding.
            return stageAge < DROP_LAND_LEN || age - waveAt <= WAVE_TICKS;
        }

        @Override
        protected boolean recovering() {
            // Recovery begins after CLOSE in the swing, 8 ticks after the charge hits, or 14 ticks
            // into the landing. In the swing this matches the point where presses stop queuing.
            return (stage == SLAM && age > CLOSE)
                || (stage == FOLLOW && stageAge > F_HIT + 8)
                || (stage == DROP_LAND && stageAge > 14);
        }

        @Override
        protected void end(boolean interrupted) {
            p.resetFallDistance(); // no fall damage from the dive
        }

    }
}
