/*
 * Grabs, carries, throws and slams a target, using HbGrapple as the shared record of what the
 * player holds. start picks one of three runs from that state: Reach when empty-handed, Throw when
 * holding, or an immediate set-down when sneaking while holding. The static slam entry starts a
 * Slam through the instance saved by the constructor. Each run's tick returns whether it should go
 * on, and its recovering method reports when the move is winding down. Cooldown, reach and damage
 * are base values multiplied by HulkbusterMovesConfig factors through cd, reach and scaled.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterMoves;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The clamp: reach out and grab the target in front. With something held,
 * the move throws it (or, sneaking, sets it down), and {@link #slam} drives
 * it into the ground — as a plunge when airborne, a plain slam otherwise.
 */
public final class ContainmentClamp extends HulkbusterMove {
    public static final float BITE = 60f;
    /**
     * SLAM, PLUNGE_BONUS, THROW_LANDING and THROW_SPLASH are base damages, always passed through
     * scaled before use.
     */
    public static final float SLAM = 150f;
    public static final float PLUNGE_BONUS = 110f;
    public static final float THROW_LANDING = 90f;
    public static final float THROW_SPLASH = 45f;
    /**
     * Base reach in blocks, multiplied by the RANGE factor in reach().
     */
    public static final double REACH = 4.6;
    public static final double THROW_SPEED = 2.3;
    public static final int COOLDOWN = 70;
    /**
     * The cooldown a Reach starts with, kept if the grab whiffs or recovers without a grip.
     */
    public static final int MISS_COOLDOWN = 16;

    /** Length of the reach animation. */
    private static final int SET = TitansWrath.ticks(HulkbusterAction.HAMMER_SET.seconds);
    /** The tick the clamp closes on the target. */
    private static final int GRIP = TitansWrath.ticks(0.28f);
    /**
     * Stage age at which each slam makes contact, converted from seconds by TitansWrath.ticks like
     * the other timings.
     */
    private static final int SLAM_HIT = TitansWrath.ticks(0.5f);
    private static final int SLAM_LEN = TitansWrath.ticks(HulkbusterAction.CLAMP_SLAM.seconds);
    private static final int THROW_AT = TitansWrath.ticks(0.34f);
    private static final int THROW_LEN = TitansWrath.ticks(HulkbusterAction.CLAMP_THROW.seconds);
    private static final int RECOVER = TitansWrath.ticks(HulkbusterAction.HAMMER_RECOVER.seconds);

    /** Set by the constructor so {@link #slam} can start a run. */
    private static ContainmentClamp instance;

    public ContainmentClamp() {
        super(GemAbility.HB_GRAB);
        // The most recently built instance wins, and slam refuses to start until one exists.
        instance = this;
    }

    @Override
    public int cooldown() {
        return cd(COOLDOWN);
    }

    /**
     * Rounds the config-scaled tick count, so a COOLDOWN factor of 1.5 turns 70 into 105.
     */
    static int cd(int ticks) {
        return (int) Math.round(ticks * HulkbusterMovesConfig.get(HulkbusterMovesConfig.COOLDOWN));
    }

    static double reach() {
        return REACH * HulkbusterMovesConfig.get(HulkbusterMovesConfig.RANGE);
    }

    static float scaled(float damage) {
        return damage * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE);
    }

    @Override
    public int idleState(ServerPlayer p) {
        // Reports state 2 while something is held and 0 otherwise.
        return HbGrapple.holding(p) ? 2 : 0;
    }

    // ── casting ──────────────────────────────────────────────────────────────

    @Override
    public Run start(ServerPlayer p) {
        // Holding decides the branch: sneak sets the target down, otherwise it is thrown, and an
        // empty hand reaches.
        if (HbGrapple.holding(p)) {
            // Sneaking with something held: set it down.
            if (p.isShiftKeyDown()) {
                HbGrapple.release(p);
                HulkbusterMoveFx.sound(
                        p.serverLevel(), p.position().add(0, 2.5, 0), HulkbusterSounds.Cue.SET_DOWN, 0.6f);
                HulkbusterMoves.action(p, HulkbusterAction.NONE, 0f);
                // Returning null starts no run, because the release is already done.
                return null;
            }
            return new Throw(this, p);
        }
        return new Reach(this, p);
    }

    /**
     * Starts the clamp's slam with whatever is held; false when nothing is
     * held or another move is running.
     */
    public static boolean slam(ServerPlayer p) {
        // Needs a constructed instance, a held target and no other running move.
        if (instance == null || !HbGrapple.holding(p) || HulkbusterCombat.busy(p)) return false;
        return HulkbusterCombat.start(p, new Slam(instance, p));
    }

    // ── grab ─────────────────────────────────────────────────────────────────

    private static final class Reach extends HulkbusterMove.Run {
        /**
         * Set only by a successful seize, after which the run carries the target and ends at SET -
         * 2.
         */
        boolean gripped;
        /** The target resisted; the clash runs until its callback sets {@link #done}. */
        boolean clash;

        /**
         * Written only by the clash callback, and ends the rooted clash wait.
         */
        boolean done;
        /** Age at which recovery began, or -1. */
        int recoverAt = -1;

        Reach(HulkbusterMove move, ServerPlayer p) {
            super(move, p);
            // Starts on the miss cooldown, which is replaced by 0 on a grip, by half the full
            // cooldown on a struck immune target, or by the clash result.
            cooldown = cd(MISS_COOLDOWN);
            // Look cone; re-validated at grip.
            target = HulkbusterHits.acquire(p, reach() + 2.5, 45);
        }

        /**
         * Checks that the target is near, ahead and at a similar height. The horizontal gap, less
         * half the target's width, must be at most reach + 0.6, so with reach 4.6 a 0.6-wide
         * target 5 blocks off passes (4.7 ≤ 5.2). The facing cosine must exceed 0.3, which is
         * within about 72° of forward. Its feet must be below p.getY() + 5 and its top above
         * p.getY() - 1.
         */
        private boolean inReach() {
            if (!targetValid(reach() + 5)) return false;
            Vec3 rel = target.position().subtract(p.position());
            double dist = Math.sqrt(rel.x * rel.x + rel.z * rel.z) - target.getBbWidth() * 0.5;
            Vec3 f = fwd();
            // The 0.001 floor keeps a target straight overhead from dividing by zero.
            double ahead = (rel.x * f.x + rel.z * f.z) / Math.max(0.001, Math.sqrt(rel.x * rel.x + rel.z * rel.z));
            return dist <= reach() + 0.6
                    && ahead > 0.3
                    && target.getY() < p.getY() + 5
                    && target.getBoundingBox().maxY > p.getY() - 1;
        }

        /**
         * Recording the age switches tick into its recovery branch, which lasts RECOVER ticks from
         * here.
         */
        private void recover() {
            recoverAt = age;
            play(HulkbusterAction.HAMMER_RECOVER, 1f);
            HulkbusterMoveFx.sound(
                    level(),
                    at(1.0, 3.3, -0.9),
                    HulkbusterSounds.Cue.DECOMPRESS,
                    0.5f);
        }

        @Override
        protected boolean tick() {
            ServerLevel level = level();
            // Animation and cues play once, on the first tick.
            if (age == 0) {
                play(HulkbusterAction.HAMMER_SET, 1f);
                HbFeel.cue(level, at(1.0, 3.3, -0.9), 4, 1.1f, 1f);
                HulkbusterMoveFx.sound(
                        level,
                        at(0.5, 3.2, -0.9),
                        HulkbusterSounds.Cue.LUNGE,
                        0.4f);
            }
            // During a clash the player stays rooted until the callback flips done.
            if (clash) {
                root();
                return !done;
            }
            // Once recovering, nothing else runs, and the run ends RECOVER ticks after recoverAt.
            if (recoverAt >= 0) {
                return age - recoverAt < RECOVER;
            }
            root();
            // Turns toward the target only until the clamp closes.
            if (age < GRIP) track(10f);

            // Every grab decision is made on this single tick.
            if (age == GRIP) {
                Vec3 hand = fist(HulkbusterAction.HAMMER_SET, GRIP, false);
                if (target == null || !inReach()) {
                    recover();
                    return true;
                }
                HbGrapple.Weight w = HbGrapple.weight(target);
                if (HbGrapple.peaceful(target)) {
                    recover();
                    return true;
                }
                HbAimNet.handFx(
                        p,
                        20,
                        1,
                        hand,
                        fwd().scale(-0.5).add(0, 0.4, 0),
                        0.5f);
                HulkbusterMoveFx.sound(level, hand, HulkbusterSounds.Cue.GRIP, 0.8f);
                // The checks run in order: an ungrabbable target is struck, a resisting one starts
                // a clash, a seizable one is gripped, and anything else leads to recovery.
                if (!HbGrapple.canGrab(p, target)) {
                    // Can't be grabbed: strike and stagger it instead.
                    if (HbGrapple.stoneBoss(target)) say("grapple_immune");
                    // Deals 60 at a DAMAGE factor of 1, with forward and slightly upward
                    // knockback.
                    HulkbusterHits.strike(this, target, scaled(60f), fwd().scale(1.2).add(0, 0.2, 0), 8);
                    HulkbusterHits.stagger(target, 24);
                    HulkbusterMoveFx.impact(level, hand, fwd(), 1f);
                    HbFeel.cue(level, hand, 1, 1f, 1f);
                    // Half the scaled cooldown, so 35 ticks at a COOLDOWN factor of 1.
                    cooldown = move.cooldown() / 2;
                    recover();
                } else if (HbGrapple.resists(p, target)) {
                    // The clash decides; a win leaves no cooldown.
                    clash = HbGrapple.clash(
                            p,
                            target,
                            won -> {
                                done = true;
                                cooldown = won ? 0 : move.cooldown();
                            });
                    // If no clash could start, the run falls back to recovery on the miss
                    // cooldown.
                    if (!clash) recover();
                } else if (HbGrapple.seize(p, target, 3)) {
                    gripped = true;
                    cooldown = 0;
                    // Hit-stop is 2 with strength 0.4 for LIGHT, and 3 for HEAVY or 4 for other
                    // weights, both with strength 0.7.
                    HbFeel.hitStop(
                            p,
                            hand,
                            w == HbGrapple.Weight.LIGHT ? 2 : w == HbGrapple.Weight.HEAVY ? 3 : 4,
                            w == HbGrapple.Weight.LIGHT ? 0.4f : 0.7f);
                    HbOverdrive.build(p, w == HbGrapple.Weight.LIGHT ? 0.03f : 0.06f);
                } else {
                    recover();
                }
            }

            // After a grip the target follows the hold point each tick until the short end at SET
            // - 2 leaves it held.
            if (gripped) {
                HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
                return age < SET - 2;
            }
            // Before GRIP the run keeps going; after GRIP, clash or recovery has already taken
            // over for the next tick.
            return true;
        }

        @Override
        protected boolean recovering() {
            // Also counts as recovering from two ticks after a successful grip.
            return recoverAt >= 0 || (gripped && age >= GRIP + 2);
        }
    }

    // ── release ──────────────────────────────────────────────────────────────

    private static final class Throw extends HulkbusterMove.Run {
        Throw(HulkbusterMove move, ServerPlayer p) {
            super(move, p);
            // Takes whatever is held when the cast starts.
            target = HbGrapple.held(p);
        }

        @Override
        protected boolean tick() {
            ServerLevel level = level();
            root();
            if (age == 0) {
                play(HulkbusterAction.CLAMP_THROW, 1f);
                HulkbusterMoveFx.sound(
                        level,
                        at(0.0, 3.0, -0.9),
                        HulkbusterSounds.Cue.HYD_COMPRESS,
                        0.6f);
            }
            if (age < THROW_AT) {
                track(12f);
                // Carries only while still holding, since the target can be lost before release.
                if (HbGrapple.holding(p)) HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            }
            if (age == THROW_AT - 2)
                HbFeel.cue(level, at(0.5, 3.2, -0.9), 23, 1.2f, 1f);
            // Releases exactly once, and only if the target is still held at THROW_AT.
            if (age == THROW_AT && HbGrapple.holding(p)) {
                Vec3 look = p.getLookAngle();
                Vec3 f = fwd();
                // Lift is look.y clamped to -0.2..0.8 plus 0.22. Looking level gives 0.22, so the
                // normalized direction is about 12° above horizontal before it is scaled by 2.3 ×
                // knockback × overdrive × haul.
                double up = Math.max(-0.2, Math.min(0.8, look.y)) + 0.22;
                // The horizontal part shrinks as the look steepens: at look.y = 0.8 it becomes
                // sqrt(0.36) = 0.6 against a lift of 1.02. The 0.1 floor keeps it from vanishing
                // at a vertical look.
                Vec3 v = new Vec3(f.x, 0, f.z)
                        .scale(Math.sqrt(Math.max(0.1, 1 - look.y * look.y)))
                        .add(0, up, 0)
                        .normalize()
                        .scale(THROW_SPEED
                                * HulkbusterMovesConfig.knockback()
                                * HbOverdrive.knock(p)
                                * HbGrapple.haul(target));
                Vec3 hand = fist(HulkbusterAction.CLAMP_THROW, THROW_AT, false);
                HbGrapple.hurl(p, v, scaled(THROW_LANDING), scaled(THROW_SPLASH));
                HbAimNet.handFx(p, 28, 1, hand, new Vec3(0, 1, 0), 0.8f);
                HulkbusterMoveFx.sound(level, hand, HulkbusterSounds.Cue.THROW, 0.9f);
                HulkbusterMoveFx.fx(level, 29, hand, new Vec3(12, 5, 0), 0.3f);
            }
            return age < THROW_LEN;
        }

        @Override
        protected boolean recovering() {
            // Counts as recovering from five ticks after the release.
            return age >= THROW_AT + 5;
        }
    }

    // ── slam / plunge ────────────────────────────────────────────────────────

    /**
     * Airborne at cast: a plunge that dives and slams on landing, with extra
     * damage for the height fallen. Grounded: a plain slam. A consumed
     * overdrive finisher makes a grounded slam hit twice.
     */
    private static final class Slam extends HulkbusterMove.Run {
        /**
         * S_SLAM and S_AGAIN share one code path, while S_DIVE and S_LAND have their own.
         */
        private static final int S_DIVE = 0, S_SLAM = 1, S_AGAIN = 2, S_LAND = 3;
        private static final int LAND_LEN = 22;

        /**
         * Decided at the first contact by consuming an overdrive finisher.
         */
        boolean finisher;
        boolean hit;
        /**
         * Cast height, later compared with the height at contact to give the fall distance.
         */
        double fromY;
        int slams;

        Slam(HulkbusterMove move, ServerPlayer p) {
            super(move, p);
            target = HbGrapple.held(p);
            fromY = p.getY();
        }

        /**
         * Airborne means off the ground and more than 3 blocks above the ground found within 64
         * blocks below.
         */
        private boolean airborne() {
            ServerLevel level = level();
            Vec3 ground = HulkbusterHits.ground(
                    level, p.position().add(0, 0.5, 0), 64);
            return !p.onGround() && (p.getY() - ground.y) > 3;
        }

        @Override
        protected boolean tick() {
            ServerLevel level = level();
            // Plunge or plain slam is chosen once, on the first tick.
            if (age == 0) {
                if (airborne()) {
                    stage(S_DIVE);
                    play(HulkbusterAction.CLAMP_DIVE, 1f);
                    HulkbusterMoveFx.sound(
                            level,
                            at(0.0, 2.0, 0.0),
                            HulkbusterSounds.Cue.THRUST_BURST,
                            1f);
                    HbFeel.cue(level, at(0.0, 2.0, 0.0), 20, 1.3f, 0.9f);
                } else {
                    beginSlam();
                }
            }
            // lost the held target before anything landed
            if (!HbGrapple.holding(p) && !hit) {
                cooldown = move.cooldown() / 2;
                return stage != S_DIVE && stageAge < SLAM_LEN;
            }

            if (stage == S_DIVE) {
                // dive forward and down until near the ground
                track(6f);
                Vec3 look = p.getLookAngle();
                // The forward weight is 1 + look.y clamped to 0.2..0.9 against a -1.9 drop.
                // Looking level gives about 65° below horizontal, and looking straight down gives
                // about 84°, always at speed 2.1.
                Vec3 v = fwd().scale(Math.max(0.2, Math.min(0.9, 1 + look.y)))
                        .add(0, -1.9, 0);
                drive(v.normalize().scale(2.1));
                HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
                if (stageAge % 2 == 0)
                    HulkbusterMoveFx.fx(
                            level,
                            31,
                            at(-0.5, 4, 0),
                            at(-1.5, 7, 0),
                            1.1f);
                if (stageAge % 6 == 3)
                    HulkbusterMoveFx.sound(
                            level,
                            at(0.0, 2.0, 0.0),
                            HulkbusterSounds.Cue.PLUNGE,
                            0.7f);
                Vec3 ground = HulkbusterHits.ground(
                        level, p.position().add(0, 0.5, 0), 4.5);
                // The dive ends on touchdown, within 3.2 blocks of the ground found within 4.5
                // below, or after 70 stage ticks.
                if (p.onGround() || (p.getY() - ground.y) < 3.2 || stageAge > 70) {
                    drive(Vec3.ZERO);
                    // Contact happens while the stage is still S_DIVE, so a plunge never becomes a
                    // double slam.
                    contact(at(2.3, 1.0, -0.7));
                    stage(S_LAND);
                    play(HulkbusterAction.METEOR_IMPACT, 1f);
                }
                return true;
            }
            if (stage == S_LAND) {
                root();
                return stageAge < LAND_LEN;
            }

            // S_SLAM / S_AGAIN
            root();
            // Only the first slam turns to aim, stopping three ticks before impact.
            if (stage == S_SLAM && stageAge < SLAM_HIT - 3) track(8f);
            if (HbGrapple.holding(p) && stageAge < SLAM_HIT)
                HbGrapple.carry(p, HbGrapple.holdPoint(p, this));
            if (stageAge == SLAM_HIT - 3)
                HulkbusterMoveFx.sound(
                        level,
                        at(0.5, 4.0, -0.9),
                        HulkbusterSounds.Cue.HYD_EXTEND,
                        0.9f);
            if (stageAge == SLAM_HIT)
                contact(fist(HulkbusterAction.CLAMP_SLAM, SLAM_HIT, false));
            // A second slam happens only with a finisher, after exactly one contact, five ticks
            // past impact, and with the target still held.
            if (stage == S_SLAM
                    && finisher
                    && slams == 1
                    && stageAge == SLAM_HIT + 5
                    && HbGrapple.holding(p)) {
                // finisher: a second slam, turned slightly
                stage(S_AGAIN);
                play(HulkbusterAction.CLAMP_SLAM, 1f);
                // Turns 35° and wraps the yaw back into -180..180.
                yaw = Mth.wrapDegrees(yaw + 35);
                HbFeel.cue(level, at(0.5, 3.0, -0.9), 23, 1.1f, 1.2f);
            }
            return stageAge < SLAM_LEN;
        }

        private void beginSlam() {
            ServerLevel level = level();
            stage(S_SLAM);
            play(HulkbusterAction.CLAMP_SLAM, 1f);
            HulkbusterMoveFx.sound(
                    level,
                    at(0.0, 3.0, -0.9),
                    HulkbusterSounds.Cue.HYD_COMPRESS,
                    0.7f);
            HbFeel.cue(level, at(0.5, 3.2, -0.9), 23, 0.9f, 0.85f);
        }

        /** The held target meets the ground below the hand. */
        private void contact(Vec3 hand) {
            ServerLevel level = level();
            // Without a held target nothing lands and hit stays false.
            if (!HbGrapple.holding(p)) return;
            Vec3 ground = HulkbusterHits.ground(
                    level, new Vec3(hand.x, p.getY() + 1.5, hand.z), 5);
            // The finisher is consumed only at the first contact.
            if (slams == 0) finisher = HbOverdrive.consumeFinisher(p);
            double fallen = Math.max(0, fromY - p.getY());
            // a plunge hits harder the farther it fell
            float bonus = scaled(PLUNGE_BONUS) * (float) Math.min(1.0, fallen / 24.0);
            float dmg = scaled(SLAM) + bonus;
            // Strength is 1 plus fall / 30, capped at 1.6, so a 12-block fall gives 1.4.
            float strength = 1.0f + (float) Math.min(0.6, fallen / 30.0);
            LivingEntity held = HbGrapple.held(p);
            slams++;
            hit = true;
            // Double slams apply only to grounded slams, because plunge contact happens in S_DIVE.
            boolean twice = finisher && stage != S_DIVE;
            if (twice && slams == 1 && held != null) {
                // first of two slams: half damage, target kept in hand
                HulkbusterHits.moveTo(held, ground);
                HbGrapple.carry(p, ground);
                // Clearing invulnerability lets this strike land even if the target was just hurt.
                held.invulnerableTime = 0;
                HulkbusterHits.strike(this, held, dmg * 0.5f, Vec3.ZERO, 20);
                HulkbusterMoveFx.slam(level, ground, 3.0, 2, 0.7f, p.tickCount);
                HbFeel.debris(level, ground, Vec3.ZERO, 1.4f);
                HbFeel.decal(level, ground, 2.2, 7);
                HbFeel.cue(level, ground, 24, 1.2f, 1.05f);
                HbFeel.hitStop(p, ground, 4, 0.8f);
                return;
            } else {
                // The final contact deals full damage, or half when it ends a double slam. The
                // fourth argument is 5 with a finisher, otherwise 3.2 plus fall / 10 capped at 2,
                // so 4.4 after a 12-block fall.
                HbGrapple.slam(
                        p,
                        ground,
                        twice ? dmg * 0.5f : dmg,
                        finisher ? 5 : 3.2 + Math.min(2.0, fallen / 10.0),
                        finisher ? Math.max(1.3f, strength) : strength);
            }
            // Overdrive gain and terrain damage happen only on the final contact, because the
            // first of a double slam returns early.
            HbOverdrive.build(p, 0.10f);
            HulkbusterHits.terrain(p, ground, 1.5, 0.5f);
        }

        @Override
        protected boolean recovering() {
            if (!hit) return false;
            // A landing recovers from stage tick 10 (LAND_LEN - 12). A slam recovers from SLAM_HIT
            // + 8 unless a second finisher slam is still pending.
            return stage == S_LAND
                    ? stageAge >= LAND_LEN - 12
                    : stageAge >= SLAM_HIT + 8 && (!finisher || slams != 1 || !HbGrapple.holding(p));
        }
    }
}
