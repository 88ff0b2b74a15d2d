/*
 * Runs a committed charge for a player as a chain of stages: a short wind-up, a steered rush that
 * speeds up toward a configured top speed, then a wall slam, a brake, a clash or an uppercut.
 * start refuses the move in water, while riding or while sleeping; otherwise it builds an R whose
 * tick runs the current stage's method each tick and records lastPos afterwards so the next tick
 * can measure headway and sweep the path. The carried list is shared by every stage: it is filled
 * at the start and during the rush, repositioned each tick, pruned before each stage runs, and let
 * go in end. A second press queues the uppercut, which the rush, wall and brake stages start once
 * something is carried.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.anim.HbMoveSetPoses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * COLOSSUS: one long, committed rush that carries smaller mobs, shoves other bodies aside, slams carried
 * targets into obstacles, or ends in an uppercut. Stone bosses stop the rush in a clash; heavy-class carried
 * targets slow the charge.
 */
public final class JuggernautRush extends HulkbusterMove {

    /**
     * Wind-up length in ticks; the airborne start is shorter so a flying rush launches almost at
     * once.
     */
    public static final int SET_TICKS = 10;
    public static final int AIR_SET_TICKS = 4;
    /**
     * Most the heading may turn toward the look direction per rush tick, in degrees.
     */
    public static final float STEER_DEG = 4.5f;
    public static final float AIR_STEER_DEG = 6.5f;
    /**
     * Rush speed on the first tick; an airborne rush adds 0.30 on top, so it starts at 0.75.
     */
    public static final double START_SPEED = 0.45;
    public static final double ACCEL = 0.17;
    /**
     * Speed cap factor while any heavy-class target is carried; with a top speed of 1.0 the cap
     * becomes 0.72.
     */
    public static final double HEAVY_DRAG = 0.72;
    /**
     * Stage ids, switched through stage() and dispatched in tick.
     */
    private static final int SET = 0;
    private static final int RUSH = 1;
    private static final int WALL = 2;
    private static final int BRAKE = 3;
    private static final int CLASH = 4;
    private static final int UPPER = 5;
    /**
     * Tick offsets within a stage, converted from seconds; the *_LEN values come from the matching
     * animation's length so each stage ends with its clip.
     */
    private static final int WALL_HIT = HbMoveSetPoses.ticks(0.10f);
    private static final int WALL_LEN = HbMoveSetPoses.ticks(HulkbusterAction.JUGG_WALL.seconds);
    private static final int WALL_PUSH = HbMoveSetPoses.ticks(0.55f);
    private static final int UPPER_HIT = HbMoveSetPoses.ticks(0.40f);
    private static final int UPPER_LEN = HbMoveSetPoses.ticks(HulkbusterAction.JUGG_UPPERCUT.seconds);
    private static final int BRAKE_LEN = HbMoveSetPoses.ticks(HulkbusterAction.JUGG_BRAKE.seconds);
    private static final int CLASH_LEN = HbMoveSetPoses.ticks(HulkbusterAction.JUGG_CLASH.seconds);

    public JuggernautRush() {
        super(GemAbility.HB_COLOSSUS);
    }

    @Override
    public int cooldown() {
        return HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.COLOSSUS_COOLDOWN);
    }

    @Override
    public HulkbusterMove.Run start(ServerPlayer p) {
        // Water, riding or sleeping refuses the move, and the null result means no run is started.
        if (p.isInWater() || p.isPassenger() || p.isSleeping()) {
            refuse(p, "colossus_blocked");
            return null;
        }
        // Airborne is decided once here and fixed for the whole run; it picks steering, gravity,
        // speeds and carry heights in every stage.
        boolean air = !p.onGround() || HulkbusterFlight.flying(p);
        return new R(this, p, air);
    }

    /**
     * Per-use state of one rush; the stage methods return false to end the run.
     */
    static final class R extends HulkbusterMove.Run {
        final boolean air;
        /**
         * Order matters: index 0 is the contact point for the slam and the main uppercut target,
         * and ramSpot fans targets out by index.
         */
        final List<LivingEntity> carried = new ArrayList<>();
        /**
         * The entity the grapple held when the run began; it is positioned through HbGrapple.carry
         * rather than moveTo, and it is skipped wherever the others are thrown or released.
         */
        LivingEntity gripped;
        Vec3 dir;
        Vec3 lastPos;
        double speed;
        /**
         * Vertical speed the ground rush builds up by itself while it is off the ground.
         */
        float vy;
        /**
         * Count of consecutive rush ticks with little headway; two in a row count as a wall.
         */
        int stall;
        boolean wantUpper;
        /**
         * Set when the slam lands; upper reads it again so a finisher slam carries into a stronger
         * uppercut.
         */
        boolean finisher;
        LivingEntity upperTarget;

        R(HulkbusterMove def, ServerPlayer p, boolean air) {
            super(def, p);
            this.air = air;
            // Airborne rushes aim along the full look vector, including pitch; ground rushes start
            // from fwd().
            dir = air ? p.getLookAngle() : fwd();
        }

        /**
         * Configured top speed, chosen by the air flag.
         */
        private double top() {
            return HulkbusterMovesConfig.get(air ? HulkbusterMovesConfig.COLOSSUS_AIR_SPEED
                    : HulkbusterMovesConfig.COLOSSUS_SPEED);
        }

        private int maxTicks() {
            return HulkbusterMovesConfig.get(HulkbusterMovesConfig.COLOSSUS_TICKS);
        }

        /**
         * Scales the configured base damage by k, for example 0.35 of it for a shove.
         */
        private float dmg(double k) {
            return (float) (HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.COLOSSUS_DAMAGE) * k);
        }

        @Override
        protected void press() {
            super.press();
            // super.press runs first. The uppercut can be queued during the wind-up, rush, wall
            // and brake, but not during a clash or an uppercut already under way.
            if (stage == RUSH || stage == WALL || stage == BRAKE || stage == SET) wantUpper = true;
        }

        @Override
        protected boolean tick() {
            // A dead player ends the run at once; end still gets to let go of the carried targets.
            if (!p.isAlive()) return false;
            // Pruning runs before the stage logic so no stage moves or strikes a dead, removed or
            // cross-level entity.
            prune();
            // The first tick sets the wind-up stage and picks up whatever the grapple holds.
            if (age == 0) begin();
            boolean more = switch (stage) {
                case SET -> set();
                case RUSH -> rush();
                case WALL -> wall();
                case BRAKE -> brake();
                case CLASH -> clash();
                case UPPER -> upper();
                default -> false;
            };
            lastPos = p.position();
            return more;
        }

        private void prune() {
            // Drops targets that died, were removed, or are no longer in the player's level.
            carried.removeIf(e -> !e.isAlive() || e.isRemoved() || e.level() != p.level());
            // Once the grapple lets go, the former gripped entity leaves the carried list as well,
            // so no stage drags it with moveTo afterwards.
            if (gripped != null && HbGrapple.held(p) != gripped) {
                carried.remove(gripped);
                gripped = null;
            }
        }

        private void begin() {
            stage(SET);
            play(HulkbusterAction.JUGG_SET, 1.0f);
            HulkbusterMoveFx.sound(level(), p.position().add(0, 2.0, 0),
                    HulkbusterSounds.Cue.HYD_COMPRESS, 0.7f);
            LivingEntity held = HbGrapple.held(p);
            if (held != null) {
                gripped = held;
                carried.add(held);
            }
        }

        private boolean set() {
            int len = air ? AIR_SET_TICKS : SET_TICKS;
            if (air) {
                // In the air the wind-up halves the player's velocity each tick and keeps aiming
                // along the look direction.
                drive(p.getDeltaMovement().scale(0.5));
                dir = p.getLookAngle();
                yaw = HbMoveSet.yaw(HbMoveSet.flat(dir));
            } else {
                // On the ground the player is held in place while turning toward the target at up
                // to 10 degrees a tick.
                root();
                track(10f);
                dir = fwd();
            }
            // Ignition effects fire on tick 1 in the air, or 0.30 seconds into the ground wind-up.
            int ignite = air ? 1 : HbMoveSetPoses.ticks(0.30f);
            if (stageAge == ignite) {
                ServerLevel level = level();
                HbMoveHelpers.sound(level, p.position().add(0, 2.5, 0),
                        HbMoveSounds.Cue.RUSH_IGNITE, 0.9f);
                HbMoveSet.fx(level, 55, p.position(), dir.scale(-1), 1.2f);
                HulkbusterMoveFx.fx(level, 21, p.position(), dir.scale(-1), 1.0f);
                HulkbusterMoveFx.fx(level, 29, p.position(), new Vec3(14, 6, 0), 0.3f);
            }
            // When the wind-up ends the rush starts at START_SPEED, and the trail effect is sized
            // to outlast the longest possible rush by 8 ticks.
            if (stageAge >= len) {
                stage(RUSH);
                speed = START_SPEED + (air ? 0.30 : 0.0);
                play(HulkbusterAction.JUGG_RUSH, 1.0f);
                newWindow();
                HbMoveSet.follow(level(), 44, p.position(), p, maxTicks() + 8, air ? 1.0 : 0.0, 1.0f);
            }
            return true;
        }

        private boolean rush() {
            ServerLevel level = level();
            // Ground rushes steer only in the horizontal plane, so looking down never drives the
            // player into the floor.
            Vec3 want = air ? p.getLookAngle() : HbMoveSet.flat(p.getLookAngle());
            // The heading eases toward the look direction by at most the steering angle, which
            // gives the rush its committed feel.
            dir = HbMoveSet.turn(dir, want, Math.toRadians(air ? AIR_STEER_DEG : STEER_DEG));
            yaw = HbMoveSet.yaw(HbMoveSet.flat(dir));
            // Drag is the smallest factor among carried targets; heavy-class is checked before
            // colossal, so a target counting as both uses HEAVY_DRAG.
            double drag = 1.0;
            for (LivingEntity e : carried) {
                if (HbMoveHelpers.heavyClass(e)) drag = Math.min(drag, HEAVY_DRAG);
                else if (HbMoveHelpers.colossal(e)) drag = Math.min(drag, HbGrapple.haul(e));
            }
            double cap = top() * drag;
            // Each tick adds a shrinking boost plus 0.02: with top 1.0 and speed 0.45 the next
            // speed is 0.45 + 0.17 * (1 - 0.45 / 1.15) + 0.02 ≈ 0.57. The boost stays above zero
            // even at top speed, so the cap is what halts it.
            speed = Math.min(cap, speed + ACCEL * (1.0 - speed / (top() * 1.15)) + 0.02);
            if (air) drive(dir.scale(speed));
            else {
                // On the ground a small downward push keeps the player on the ground; off a ledge
                // vy falls by 0.08 a tick down to -1.6.
                vy = p.onGround() ? -0.10f : Math.max(-1.6f, vy - 0.08f);
                drive(new Vec3(dir.x * speed, vy, dir.z * speed));
            }
            // Share of top speed reached, used to scale sound volumes and effects.
            float k = (float) (speed / top());
            if (stageAge % 6 == 0)
                HbMoveSet.sound(level, p.position().add(0, 2, 0), HbMoveCues.Cue.ROAR, k);
            // Every fourth tick on the ground plays a footstep with dust and debris.
            if (!air && p.onGround() && stageAge % 4 == 2) {
                HbMoveSet.sound(level, p.position(), HbMoveCues.Cue.CHARGE_STEP, 0.7f);
                HulkbusterMoveFx.fx(level, 21, p.position(), dir.scale(-1), 0.55f);
                HulkbusterMoveFx.fx(level, 29, p.position(), new Vec3(10, 4, 0), 0.14f);
                HulkbusterHits.debris(level, p.position(), dir.scale(-0.6).add(0, 0.4, 0), 0.35f);
            }
            if (!air && p.onGround() && stageAge % 3 == 0)
                HbMoveSet.fx(level, 54, p.position(), dir.scale(speed * 3.0), k);
            // collide can switch the stage to CLASH, so the rest of the rush is skipped when that
            // happens.
            collide(level);
            if (stage != RUSH) return true;
            // A target held back from its carry spot means they are pinned against something,
            // which counts as a wall.
            if (carry(level)) {
                hitWall(level);
                return true;
            }
            // Two ticks of little headway at speed count as running into a wall.
            if (lastPos != null && stageAge > 3) {
                // Ground headway counts only horizontal distance, so falling does not count as
                // progress.
                double moved = air ? p.position().distanceTo(lastPos)
                        : new Vec3(p.getX() - lastPos.x, 0, p.getZ() - lastPos.z).length();
                // Example: at speed 0.8, moving 0.2 is below 0.24 and counts as a stall tick; at
                // speeds of 0.6 or less a stall is never counted.
                stall = (moved < speed * 0.30 && speed > 0.6) ? stall + 1 : 0;
                if (stall >= 2) {
                    hitWall(level);
                    return true;
                }
            }
            // A queued uppercut with something carried brakes first; brake then starts the
            // uppercut from its fourth tick.
            if (wantUpper && !carried.isEmpty() && stageAge > 2) {
                toBrake(level);
                return true;
            }
            // The rush brakes when its configured length runs out or the player enters water.
            if (stageAge >= maxTicks() || p.isInWater()) toBrake(level);
            return true;
        }

        private void collide(ServerLevel level) {
            // The sweep box reaches ahead by this tick's travel plus 0.9 and grows sideways by
            // 0.35, and vertically only in the air.
            AABB box = p.getBoundingBox().expandTowards(dir.scale(speed + 0.9))
                    .inflate(0.35, air ? 0.35 : 0.0, 0.35);
            // Merging in the box at the previous position covers the whole path since last tick,
            // so fast movement does not skip bodies.
            if (lastPos != null)
                box = box.minmax(p.getBoundingBox().move(lastPos.subtract(p.position())));
            Vec3 flat = HbMoveSet.flat(dir);
            // Horizontal perpendicular to the heading, used to tell left from right.
            Vec3 right = new Vec3(-flat.z, 0, flat.x);
            // Hit strength scales from 0.45 at rest to 1.0 at top speed; at half of top speed it
            // is 0.45 + 0.275 = 0.725.
            float k = (float) Mth.clamp(0.45 + 0.55 * speed / top(), 0.45, 1.0);
            int max = HulkbusterMovesConfig.get(HulkbusterMovesConfig.JUGG_CARRY);
            for (Entity e : level.getEntities(p, box,
                    ent -> HulkbusterHits.valid(p, ent))) {
                LivingEntity le = (LivingEntity) e;
                // Bodies already carried, or rejected by firstHit, are skipped.
                if (carried.contains(le) || !firstHit(le)) continue;
                Vec3 rel = le.position().subtract(p.position());
                double side = rel.dot(right);
                double ahead = rel.dot(flat);
                Vec3 contact = p.position().add(flat.scale(p.getBbWidth() * 0.5 + 0.3))
                        .add(0, 2.4, 0);
                // A stone boss in front stops the rush outright: it is struck and staggered, the
                // player bounces back, and the return ends the sweep for this tick.
                if (HbGrapple.stoneBoss(le) && ahead > 0) {
                    HulkbusterHits.strike(this, le, dmg(k), flat.scale(0.6).add(0, 0.1, 0), 8);
                    HulkbusterHits.stagger(le, 30);
                    impact(level, contact, 1.0f);
                    HbMoveHelpers.stop(p, contact, 5, 0.9f);
                    stage(CLASH);
                    play(HulkbusterAction.JUGG_CLASH, 1.0f);
                    drive(flat.scale(-0.55).add(0, 0.05, 0));
                    newWindow();
                    return;
                }
                // A body is picked up only while room remains, when it is ahead and roughly
                // centred; with widths 1.0 and 0.6 the side limit is 0.7 + 0.3 = 1.0. It also has
                // to be grabbable, not riding or ridden, and not the body already in the grapple.
                if (carried.size() < max && ahead > 0
                        && Math.abs(side) < p.getBbWidth() * 0.7 + le.getBbWidth() * 0.5
                        && HbGrapple.canGrab(p, le) && !le.isPassenger() && !le.isVehicle()
                        && HbGrapple.held(p) != le) {
                    HulkbusterHits.strike(this, le, dmg(k), Vec3.ZERO, 12);
                    // A body the pickup strike kills is not added.
                    if (le.isAlive()) carried.add(le);
                    impact(level, contact, k);
                    continue;
                }
                // Everything else is knocked to whichever side it stands on, forward with the
                // rush, and slightly upward; a body exactly centred goes right.
                Vec3 out = right.scale(side >= 0 ? 1.0 : -1.0);
                HulkbusterHits.strike(this, le, dmg(k * 0.35),
                        out.scale(1.3).add(flat.scale(0.7 * speed)).add(0, 0.45, 0), 0);
                HbMoveSet.sound(level, le.position(), HbMoveCues.Cue.SHOVE, 0.5f);
                HulkbusterMoveFx.fx(level, 20, le.getBoundingBox().getCenter(), out, 0.6f);
            }
        }

        private void impact(ServerLevel level, Vec3 at, float k) {
            HulkbusterMoveFx.impact(level, at, dir, k);
            HbMoveSet.sound(level, at, HbMoveCues.Cue.BODY_CHECK, k);
        }

        /**
         * Carry position just ahead of the player's front face. With three targets the sideways
         * offsets are -0.9, 0 and 0.9.
         */
        private Vec3 ramSpot(LivingEntity e, int i, int n) {
            Vec3 flat = HbMoveSet.flat(dir);
            Vec3 right = new Vec3(-flat.z, 0, flat.x);
            double fan = n <= 1 ? 0.0 : (i - (n - 1) * 0.5) * 0.9;
            Vec3 base = p.position()
                    .add(flat.scale(p.getBbWidth() * 0.5 + e.getBbWidth() * 0.5 + 0.35))
                    .add(right.scale(fan));
            // In the air targets sit at mid-height, at least 0.3 above the player's feet; on the
            // ground they are raised 0.45.
            return air ? base.add(0, Math.max(0.3, p.getBbHeight() * 0.45 - e.getBbHeight() * 0.5), 0)
                    : base.add(0, 0.45, 0);
        }

        /**
         * Moves every carried target to its spot and reports whether any ended up more than about
         * 1.41 blocks away from it (a squared distance above 2.0) after the first two ticks.
         */
        private boolean carry(ServerLevel level) {
            boolean pinned = false;
            int n = carried.size();
            for (int i = 0; i < n; i++) {
                LivingEntity e = carried.get(i);
                Vec3 spot = ramSpot(e, i, n);
                Vec3 from = e.position();
                Vec3 got;
                if (e == gripped) {
                    HbGrapple.carry(p, spot);
                    got = e.position();
                } else {
                    got = HulkbusterHits.moveTo(e, spot);
                    e.setDeltaMovement(dir.scale(speed * 0.5));
                    // hurtMarked makes the server send the new velocity to clients.
                    e.hurtMarked = true;
                }
                if (got.distanceToSqr(spot) > 2.0 && stageAge > 2) pinned = true;
                // Every second tick on the ground, a target dragged more than 0.2 blocks leaves a
                // furrow as wide as it is, but at least 0.6.
                if (!air && e.onGround() && stageAge % 2 == 0 && from.distanceToSqr(got) > 0.04)
                    HbFeel.furrow(level, from, got, (float) Math.max(0.6, e.getBbWidth()));
            }
            return pinned;
        }

        private void hitWall(ServerLevel level) {
            // With nothing carried the player hits the wall themselves: terrain damage at chest
            // height in front, then a clash with a 0.4 bounce backward.
            if (carried.isEmpty()) {
                Vec3 at = p.position().add(HbMoveSet.flat(dir).scale(p.getBbWidth() * 0.5 + 0.4))
                        .add(0, 2.0, 0);
                HbMoveHelpers.fx(level, 85, at, HbMoveSet.flat(dir).scale(-1), 0.8f);
                HbMoveHelpers.sound(level, at, HbMoveSounds.Cue.WALL_CRUNCH, 0.7f);
                HulkbusterMoveFx.fx(level, 29, at, new Vec3(18, 8, 0), 0.6f);
                HulkbusterHits.terrain(p, at, 1.6, 0.5f);
                stage(CLASH);
                play(HulkbusterAction.JUGG_CLASH, 1.0f);
                drive(HbMoveSet.flat(dir).scale(-0.4).add(0, 0.05, 0));
                return;
            }
            stage(WALL);
            play(HulkbusterAction.JUGG_WALL, 1.0f);
            // On a wall slam the ground rush keeps only its vertical motion; the airborne rush
            // stops dead.
            drive(air ? Vec3.ZERO : new Vec3(0, p.getDeltaMovement().y, 0));
            newWindow();
        }

        private boolean wall() {
            ServerLevel level = level();
            if (air) drive(Vec3.ZERO);
            else root();
            int n = carried.size();
            // Targets are held against the wall until WALL_PUSH so the slam lands on them in
            // place.
            if (stageAge < WALL_PUSH) {
                for (int i = 0; i < n; i++) {
                    LivingEntity e = carried.get(i);
                    if (e == gripped) HbGrapple.carry(p, ramSpot(e, i, n));
                    else HulkbusterHits.moveTo(e, ramSpot(e, i, n));
                }
            }
            if (stageAge == WALL_HIT) crush(level);
            // Without a queued uppercut, targets get a light push off the wall when the hold ends.
            if (stageAge == WALL_PUSH && !wantUpper) {
                for (LivingEntity e : carried) {
                    if (e == gripped) continue;
                    e.setDeltaMovement(HbMoveSet.flat(dir).scale(0.1).add(0, 0.10, 0));
                    e.hurtMarked = true;
                }
            }
            // A queued uppercut takes over from two ticks before WALL_PUSH.
            if (wantUpper && stageAge >= WALL_PUSH - 2) {
                toUpper(level);
                return true;
            }
            return stageAge < WALL_LEN;
        }

        private void crush(ServerLevel level) {
            Vec3 flat = air ? dir : HbMoveSet.flat(dir);
            // The contact point defaults to just ahead of the player, and moves to the front face
            // of the first carried target when there is one.
            Vec3 contact = p.position().add(HbMoveSet.flat(dir).scale(p.getBbWidth() * 0.5 + 1.2))
                    .add(0, 1.6, 0);
            if (!carried.isEmpty()) contact = carried.get(0).getBoundingBox().getCenter()
                    .add(flat.scale(carried.get(0).getBbWidth() * 0.5));
            // Every carried target takes the full slam damage and a 40-tick stagger.
            float slam = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.COLOSSUS_SLAM);
            for (LivingEntity e : carried) {
                HulkbusterHits.strike(this, e, slam, flat.scale(0.3), 9);
                HulkbusterHits.stagger(e, 40);
            }
            finisher = HbMoveHelpers.finisher(p);
            // An airborne rush heading steeply downward (dir.y below -0.6) hits the ground rather
            // than a wall, with a crater and a decal.
            boolean ground = air && dir.y < -0.6;
            if (ground) {
                Vec3 g = HulkbusterHits.ground(level, contact, 4.0);
                HulkbusterMoveFx.slam(level, g, 3.5, 2, 0.9f, p.getRandom().nextInt(10000));
                HulkbusterHits.decal(level, g, 3.0, 6.0);
            } else {
                HbMoveHelpers.fx(level, 85, contact, flat.scale(-1), finisher ? 1.6f : 1.1f);
            }
            HulkbusterHits.debris(level, HulkbusterHits.ground(level, contact, 4.0),
                    flat.scale(-1).add(0, 0.5, 0), finisher ? 2.4f : 1.5f);
            HulkbusterMoveFx.impact(level, contact, flat.scale(-1), 1.0f);
            HbMoveHelpers.sound(level, contact, HbMoveSounds.Cue.WALL_CRUNCH, 1.0f);
            HulkbusterMoveFx.fx(level, 29, contact, new Vec3(24, 12, 0), 0.85f);
            HbMoveHelpers.stop(p, contact, 5, 1.0f);
            HulkbusterHits.terrain(p, contact, 2.0, 0.6f);
            // On a finisher the hit window is renewed and each carried target is passed to
            // firstHit before the shockwave, whose radius is 4 blocks times the configured range.
            if (finisher) {
                newWindow();
                for (LivingEntity e : carried) firstHit(e);
                double r = 4.0 * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE);
                HulkbusterHits.shock(this, contact, r, slam * 0.4f, slam * 0.15f, 0.8, 1.2, 3.0);
                HbMoveSet.fx(level, 46, contact, new Vec3(r * 1.3, 10.0, 0), 0.8f);
            }
        }

        private void toBrake(ServerLevel level) {
            stage(BRAKE);
            play(HulkbusterAction.JUGG_BRAKE, 1.0f);
            // Brake volume follows speed, clamped between 0.3 and 1.0.
            HbMoveSet.sound(level, p.position(), HbMoveCues.Cue.BRAKE,
                    (float) Mth.clamp(speed / top(), 0.3, 1.0));
            newWindow();
        }

        private boolean brake() {
            ServerLevel level = level();
            // Speed drops by 40% each tick: from 1.0 it goes 0.6, 0.36, 0.22, 0.13, 0.08, 0.05, so
            // the slide lasts about six ticks. stageAge < 7 caps it as well.
            speed *= 0.60;
            if (speed > 0.05 && stageAge < 7) {
                drive(air ? dir.scale(speed)
                        : new Vec3(dir.x * speed, p.onGround() ? -0.10 : p.getDeltaMovement().y,
                                dir.z * speed));
                if (!air && p.onGround() && stageAge % 2 == 0) {
                    HulkbusterMoveFx.fx(level, 21, p.position().add(HbMoveSet.flat(dir)), dir, 0.7f);
                    HbFeel.furrow(level, p.position(),
                            p.position().add(HbMoveSet.flat(dir).scale(speed * 2.0)), 1.2f);
                }
            } else if (!air) root();
            int n = carried.size();
            // Carried targets ride along for the first six brake ticks.
            if (stageAge < 6) {
                for (int i = 0; i < n; i++) {
                    LivingEntity e = carried.get(i);
                    if (e == gripped) HbGrapple.carry(p, ramSpot(e, i, n));
                    else HulkbusterHits.moveTo(e, ramSpot(e, i, n));
                }
            }
            if (wantUpper && stageAge >= 4 && !carried.isEmpty()) {
                toUpper(level);
                return true;
            }
            // On tick 6 every target except the gripped one is thrown forward and dropped; the
            // gripped one stays until the uppercut or end.
            if (stageAge == 6) {
                for (LivingEntity e : carried) {
                    if (e != gripped)
                        HulkbusterHits.push(e, HbMoveSet.flat(dir).scale(1.1).add(0, 0.35, 0));
                }
                carried.removeIf(e -> e != gripped);
            }
            return stageAge < BRAKE_LEN;
        }

        private boolean clash() {
            // After a clash, the ground bounce slides out at 70% a tick with ground scraping; in
            // the air velocity falls to 60% a tick.
            if (!air) {
                Vec3 v = p.getDeltaMovement();
                drive(new Vec3(v.x * 0.7, v.y, v.z * 0.7));
                if (p.onGround() && stageAge < 8 && stageAge % 2 == 0) {
                    HbFeel.furrow(level(), p.position(),
                            p.position().subtract(HbMoveSet.flat(dir).scale(0.6)), 1.4f);
                    HulkbusterMoveFx.fx(level(), 21, p.position(),
                            HbMoveSet.flat(dir).scale(-1), 0.6f);
                }
            } else drive(p.getDeltaMovement().scale(0.6));
            return stageAge < CLASH_LEN;
        }

        private void toUpper(ServerLevel level) {
            // Clearing the flag here matters: press cannot queue another uppercut during this
            // stage.
            wantUpper = false;
            // The first carried target becomes the main target, or none if nothing is carried.
            upperTarget = carried.isEmpty() ? null : carried.get(0);
            stage(UPPER);
            play(HulkbusterAction.JUGG_UPPERCUT, 1.0f);
            HulkbusterMoveFx.sound(level, p.position().add(0, 2.0, 0),
                    HulkbusterSounds.Cue.HYD_COMPRESS, 0.8f);
            newWindow();
        }

        private boolean upper() {
            ServerLevel level = level();
            if (air) drive(p.getDeltaMovement().scale(0.5));
            else root();
            Vec3 flat = HbMoveSet.flat(dir);
            // Before the punch lands, carried targets are held 0.35 lower than the carry spot.
            if (stageAge < UPPER_HIT) {
                int n = carried.size();
                for (int i = 0; i < n; i++) {
                    LivingEntity e = carried.get(i);
                    Vec3 spot = ramSpot(e, i, n).subtract(0, 0.35, 0);
                    if (e == gripped) HbGrapple.carry(p, spot);
                    else HulkbusterHits.moveTo(e, spot);
                }
            }
            if (stageAge == UPPER_HIT) {
                // A finisher either comes from the slam or is checked afresh at the hit.
                boolean fin = finisher || HbMoveHelpers.finisher(p);
                Vec3 f = fist(HulkbusterAction.JUGG_UPPERCUT, actionTicks(), true);
                float dmg = HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.JUGG_UPPERCUT);
                // The grapple lets go before the strike so the gripped target can be launched.
                if (gripped != null && HbGrapple.held(p) == gripped) HbGrapple.release(p);
                List<LivingEntity> hit = new ArrayList<>(
                        HulkbusterHits.swept(p, at(0.6, 2.4, 1.0), f, 1.6, p.getY() - 0.5));
                // The main target is put first in the list, so it is struck even when outside the
                // fist's sweep.
                if (upperTarget != null && upperTarget.isAlive() && !hit.contains(upperTarget))
                    hit.add(0, upperTarget);
                for (LivingEntity e : hit) {
                    if (!firstHit(e)) continue;
                    // Lift by weight: colossal 0, heavy-class 0.7, others 1.7; a finisher
                    // multiplies it by 1.6, so 1.7 becomes 2.72.
                    double lift = HbMoveHelpers.colossal(e) ? 0.0
                            : HbMoveHelpers.heavyClass(e) ? 0.7 : 1.7;
                    if (fin) lift *= 1.6;
                    // Only the main target takes full uppercut damage; anything else the sweep
                    // catches takes half.
                    float k = e == upperTarget ? 1.0f : 0.5f;
                    HulkbusterHits.strike(this, e, dmg * k, flat.scale(0.35).add(0, lift, 0), 9);
                }
                // After the punch nothing is carried, so later stages and end move nothing.
                carried.clear();
                gripped = null;
                HulkbusterMoveFx.impact(level, f, new Vec3(0, 1, 0), 1.0f);
                HulkbusterMoveFx.fx(level, 27, f, new Vec3(0, 1, 0), 0.8f);
                HbMoveHelpers.sound(level, f, HbMoveSounds.Cue.UPPERCUT, 1.0f);
                HbMoveHelpers.stop(p, f, fin ? 6 : 4, fin ? 1.0f : 0.7f);
                if (fin) {
                    // A finisher also hops the player upward and slightly forward.
                    drive(new Vec3(0, 0.85, 0).add(flat.scale(0.15)));
                    HbMoveSet.fx(level, 55, p.position(), new Vec3(0, -1, 0), 1.2f);
                    HulkbusterMoveFx.fx(level, 22,
                            HulkbusterHits.ground(level, p.position(), 3.0),
                            new Vec3(4, 2, 8), 0.8f);
                }
            }
            return stageAge < UPPER_LEN;
        }

        @Override
        protected void end(boolean interrupted) {
            // Every carried target still alive, except the gripped one, is let go with no velocity
            // and no fall distance.
            for (LivingEntity e : carried) {
                if (e != gripped && e.isAlive()) {
                    e.setDeltaMovement(Vec3.ZERO);
                    e.hurtMarked = true;
                    e.fallDistance = 0.0f;
                }
            }
            carried.clear();
            // Cut short or ending mid-rush, the player loses horizontal motion and any upward
            // motion; falling speed is kept.
            if (p.isAlive() && (interrupted || stage == RUSH))
                drive(new Vec3(0, Math.min(0.0, p.getDeltaMovement().y), 0));
            // Closing effect call, keyed by the player's entity id.
            HbMoveSet.fx(level(), 56, p.position(), new Vec3(p.getId(), 0, 0), 0);
        }

        /**
         * Reports recovery only late in the uppercut, brake, wall and clash stages; the wind-up
         * and the rush itself never count.
         */
        @Override
        protected boolean recovering() {
            return (stage == UPPER && stageAge > UPPER_HIT + 8)
                    || (stage == BRAKE && stageAge > 10)
                    || (stage == WALL && stageAge > WALL_PUSH + 4)
                    || (stage == CLASH && stageAge > 12);
        }
    }
}
