package com.melmelix.serum.moves;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.combat.m1.M1Chain;
import com.melmelix.combat.m1.M1Net;
import com.melmelix.combat.m1.M1Step;
import com.melmelix.combat.m1.M1Style;
import com.melmelix.power.Aim;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.melmelix.vibranium.VibraniumShields;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The Super Soldier's M1 combos: a fist chain (jab / kick / elbow / uppercut) and a shield chain
 *  (bash / roundhouse / toss / slam), both registered with {@link M1Chain}. The toss is a ranged step:
 *  it launches the shield, whose flight passes deal the damage. */
public final class SoldierM1 {

    /** Style ids. */
    public static final String FISTS_ID = "soldier";
    public static final String SHIELD_ID = "soldier_shield";

    /** Client-side combat check, installed by the client. {@code false} until then. */
    public static Predicate<Player> clientCombat = p -> false;

    // ---- combo timing (server ticks) ----

    // fists: jab → kick → elbow → uppercut (the finisher)
    public static final int JAB_LEN = 9, JAB_HIT = 3, JAB_CANCEL = 5;
    public static final int KICK_LEN = 12, KICK_HIT = 5, KICK_CANCEL = 8;
    public static final int ELBOW_LEN = 10, ELBOW_HIT = 4, ELBOW_CANCEL = 6;
    public static final int UPPER_LEN = 17, UPPER_HIT = 7;
    // shield: bash → roundhouse → toss → slam (the finisher)
    public static final int BASH_LEN = 11, BASH_HIT = 4, BASH_CANCEL = 7;
    public static final int ROUND_LEN = 14, ROUND_HIT = 6, ROUND_CANCEL = 9;
    public static final int TOSS_LEN = 18, TOSS_RELEASE = 4, TOSS_OUT = 3, TOSS_TURN = 6;
    public static final int TOSS_CATCH = 13;
    public static final int TOSS_CANCEL = 14;
    public static final int SLAM_LEN = 20, SLAM_HIT = 10;

    // style-local mechanics (tuning knobs)
    public static final double TOSS_RANGE = 9.5;
    public static final int TOSS_PIERCE = 3;
    public static final double SLAM_HOP = 0.42;

    public static final M1Step JAB = M1Step.of(SoldierMove.SOLDIER_M1_JAB, JAB_LEN)
            .impact(JAB_HIT).cancel(JAB_CANCEL).mul(0.9F).reach(3.1).arc(45).stop(2).knock(0.3).lunge(0.22)
            .shake(0.15F).fx(0).build();
    public static final M1Step KICK = M1Step.of(SoldierMove.SOLDIER_M1_KICK, KICK_LEN)
            .impact(KICK_HIT).cancel(KICK_CANCEL).mul(1.1F).reach(3.5).arc(45).stop(3).knock(0.75).lift(0.18)
            .lunge(0.18).shake(0.3F).fx(4).build();
    public static final M1Step ELBOW = M1Step.of(SoldierMove.SOLDIER_M1_ELBOW, ELBOW_LEN)
            .impact(ELBOW_HIT).cancel(ELBOW_CANCEL).mul(1.05F).reach(2.8).arc(70).stop(3).knock(0.35)
            .lunge(0.28).shake(0.25F).sweep().fx(0).build();
    public static final M1Step UPPERCUT = M1Step.of(SoldierMove.SOLDIER_M1_UPPERCUT, UPPER_LEN)
            .impact(UPPER_HIT).mul(1.7F).reach(3.2).arc(45).stop(5).knock(0.2).lift(0.85).lunge(0.25)
            .shake(0.55F).fx(0).finisher().build();

    public static final M1Step BASH = M1Step.of(SoldierMove.SHIELD_M1_BASH, BASH_LEN)
            .impact(BASH_HIT).cancel(BASH_CANCEL).mul(1.0F).reach(3.3).arc(55).stop(3).knock(0.55).lunge(0.25)
            .shake(0.25F).fx(2).build();
    public static final M1Step ROUNDHOUSE = M1Step.of(SoldierMove.SHIELD_M1_ROUNDHOUSE, ROUND_LEN)
            .impact(ROUND_HIT).cancel(ROUND_CANCEL).mul(1.1F).reach(3.6).arc(80).stop(3).knock(0.8)
            .lift(0.2).lunge(0.15).shake(0.3F).sweep().fx(4).build();
    // the toss: no melee contact of its own — the shield's damage comes from the flight passes in tick()
    public static final M1Step TOSS = M1Step.of(SoldierMove.SHIELD_M1_TOSS, TOSS_LEN)
            .impact(TOSS_RELEASE).cancel(TOSS_CANCEL).mul(1.2F).reach(TOSS_RANGE).stop(0).knock(0.6)
            .lift(0.1).lunge(0.0).shake(0.25F).ranged().fx(2).build();
    // the slam: negative lift drives hit foes downward; radius widens the area hit
    public static final M1Step SLAM = M1Step.of(SoldierMove.SHIELD_M1_SLAM, SLAM_LEN)
            .impact(SLAM_HIT).mul(1.8F).reach(3.6).arc(55).stop(6).knock(0.35).lift(-0.95).lunge(0.3)
            .radius(3.0).shake(0.7F).fx(5).finisher().build();

    public static final Fists FISTS = new Fists();
    public static final Shield SHIELD = new Shield();

    private SoldierM1() {}

    /** Registers both styles. */
    public static void register() {
        M1Chain.register(FISTS);
        M1Chain.register(SHIELD);
    }

    /** The combat check: the server side asks {@link SuperSoldier}; the client side defers to
     *  {@link #clientCombat}. */
    static boolean combat(Player p) {
        // Until the client installs its predicate, the client side always answers false, so
        // neither style is active there.
        return p.level().isClientSide ? clientCombat.test(p) : SuperSoldier.combat(p);
    }

    /** The hand carrying the shield (main hand preferred; the off hand only with an empty main hand),
     *  or null. */
    public static InteractionHand shieldHand(Player p) {
        // A shield in the main hand always wins. A shield in the off hand counts only while the
        // main hand is empty.
        if (VibraniumShieldItem.is(p.getMainHandItem())) return InteractionHand.MAIN_HAND;
        return p.getMainHandItem().isEmpty() && VibraniumShieldItem.is(p.getOffhandItem())
                ? InteractionHand.OFF_HAND : null;
    }

    /** Melee mastery award, only for hitting an {@link Enemy}. */
    private static void award(ServerPlayer p, LivingEntity target, float xp) {
        // Hits on non-Enemy targets still deal damage but award no mastery.
        if (target instanceof Enemy) SerumMastery.award(p, xp, "melee");
    }

    /** Plays the swing whoosh at chest height with a slightly randomised pitch. */
    private static void swish(ServerPlayer p, float pitch) {
        p.serverLevel().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.45F, pitch + p.getRandom().nextFloat() * 0.1F);
    }

    /** Sets the upward speed to {@code up} if the player is on the ground. */
    private static void hop(ServerPlayer p, double up) {
        if (p.onGround()) {
            Vec3 m = p.getDeltaMovement();
            p.setDeltaMovement(m.x, up, m.z);
            // Marks the velocity change to be sent to the client; without it the client would not
            // see the hop.
            p.hurtMarked = true;
        }
    }

    // =================================================================================================
    // Fists — jab → kick → elbow → uppercut (finisher)
    // =================================================================================================

    public static final class Fists implements M1Style {

        private static final M1Step[] STEPS = {JAB, KICK, ELBOW, UPPERCUT};

        @Override public String id() { return FISTS_ID; }
        @Override public int priority() { return 10; }

        /** Bare-handed: empty main hand and no shield in the off hand. */
        @Override public boolean active(Player p) {
            // Together with Shield.active this makes the two styles exclusive: any shield that
            // shieldHand would find either fills the main hand or sits in the off hand, and both
            // cases fail this test.
            return CoreSlot.serumWorn(p) && combat(p)
                    && p.getMainHandItem().isEmpty() && !VibraniumShieldItem.is(p.getOffhandItem());
        }

        @Override public int steps(Player p) { return STEPS.length; }
        /**
         * floorMod wraps any index, negatives included, into the chain; for example -1 maps to 3,
         * the uppercut.
         */
        @Override public M1Step step(Player p, int i) { return STEPS[Math.floorMod(i, STEPS.length)]; }
        @Override public float base(ServerPlayer p) { return SerumMastery.fist(p); }

        @Override
        public void started(ServerPlayer p, int i, M1Step s) {
            // Step indexes follow STEPS: 1 is the kick and 3 is the uppercut, each with a lower
            // whoosh.
            swish(p, i == 1 ? 0.8F : i == 3 ? 0.7F : 1.1F);
        }

        @Override
        public void struck(ServerPlayer p, int i, M1Step s, LivingEntity target, float damage) {
            Vec3 c = target.getBoundingBox().getCenter();
            ServerLevel level = p.serverLevel();
            // per-move contact audio; the uppercut adds the crit sound
            level.playSound(null, c.x, c.y, c.z,
                    i == 3 ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.PLAYERS, i == 3 ? 1.0F : 0.8F,
                    i == 1 ? 0.8F : 0.95F + p.getRandom().nextFloat() * 0.1F);
            if (i == 3) level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 0.9F, 0.8F);
            award(p, target, i == 3 ? 1.5F : 0.5F);
        }
    }

    // =================================================================================================
    // Shield — bash → roundhouse → toss (ranged, pierces) → slam (finisher)
    // =================================================================================================

    public static final class Shield implements M1Style {

        private static final M1Step[] STEPS = {BASH, ROUNDHOUSE, TOSS, SLAM};

        @Override public String id() { return SHIELD_ID; }
        @Override public int priority() { return 15; }
        @Override public boolean active(Player p) {
            return CoreSlot.serumWorn(p) && combat(p) && shieldHand(p) != null;
        }

        @Override public int steps(Player p) { return STEPS.length; }
        /**
         * floorMod wraps any index, negatives included, into the chain; for example -1 maps to 3,
         * the slam.
         */
        @Override public M1Step step(Player p, int i) { return STEPS[Math.floorMod(i, STEPS.length)]; }
        // the shield hits harder than bare fists — same mastery curve, a flat multiplier
        @Override public float base(ServerPlayer p) { return SerumMastery.fist(p) * 1.1F; }

        @Override
        public void started(ServerPlayer p, int i, M1Step s) {
            // hop() only lifts a grounded player, so a slam started in the air gets no extra
            // height.
            if (i == 3) hop(p, SLAM_HOP); // the slam starts with a hop
            swish(p, i == 1 ? 0.75F : i == 3 ? 0.65F : 1.0F);
        }

        @Override
        public void impact(ServerPlayer p, int i, M1Step s, M1Chain.Run run) {
            if (i == 2) {
                release(p, run); // the toss: launch the shield
                return;
            }
            // The melee hit runs for every step except the toss, which returns above after the
            // release.
            List<LivingEntity> hit = M1Chain.melee(p, this, i, s, run);
            if (i == 3) {
                // slam effect at the target if it was hit, else just ahead of the player
                Vec3 face = M1Chain.flat(p.getLookAngle(), p);
                // The slam effect is placed on the target only if this swing actually hit it, not
                // merely because a target is held.
                Vec3 at = run.target != null && hit.contains(run.target)
                        ? run.target.position() : p.position().add(face.scale(1.5));
                ServerLevel level = p.serverLevel();
                M1Net.fx(p, 2, (float) at.x, (float) at.y, (float) at.z,
                        (float) s.radius, Float.intBitsToFloat(12571903), 0);
                level.playSound(null, at.x, at.y, at.z, VibraniumShields.SLAM.get(), SoundSource.PLAYERS,
                        1.0F, 1.0F);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND,
                        SoundSource.PLAYERS, 0.8F, 0.8F);
                // A slam that connects gets its pause from each strike, so only a miss needs this
                // one.
                if (hit.isEmpty()) run.pause(2); // a whiffed slam still pauses briefly
            }
        }

        @Override
        public void struck(ServerPlayer p, int i, M1Step s, LivingEntity target, float damage) {
            Vec3 c = target.getBoundingBox().getCenter();
            ServerLevel level = p.serverLevel();
            if (i == 1) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                        SoundSource.PLAYERS, 0.9F, 0.85F);
            } else {
                // the shield ringing on the target
                level.playSound(null, c.x, c.y, c.z, VibraniumShields.CLANG.get(), SoundSource.PLAYERS,
                        i == 3 ? 1.0F : 0.75F, 0.9F + p.getRandom().nextFloat() * 0.15F);
            }
            // The slam's slowness lasts 30 ticks at amplifier 2 and is applied to every target the
            // slam strikes.
            if (i == 3) target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, false, false));
            award(p, target, i == 3 ? 1.5F : 0.5F);
        }

        // ---- the toss: released on the impact frame, flight passes run from tick() ----

        /** Launches the shield: stores the flight path {@code {from, out}} in run.data and sends the
         *  throw effect. */
        private void release(ServerPlayer p, M1Chain.Run run) {
            ServerLevel level = p.serverLevel();
            Vec3 eye = p.getEyePosition();
            Vec3 from = eye.add(0, -0.35, 0); // just below the eyes
            Vec3 out = tossPoint(p, run);
            // tick() reads this array to run both flight passes; from and out are fixed here at
            // release.
            run.data = new Vec3[] {from, out};
            InteractionHand hand = shieldHand(p);
            M1Net.fx(p, 0, (float) out.x, (float) out.y, (float) out.z,
                    TOSS_PIERCE, 6.0F, hand == InteractionHand.OFF_HAND ? 1.0F : 0F);
            level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), VibraniumShields.THROW.get(),
                    SoundSource.PLAYERS, 0.9F, 1.1F + p.getRandom().nextFloat() * 0.1F);
        }

        /** The toss destination: the current target if alive and within range (plus one block), else the
         *  entity under the aim, else the first block along the look line, or the range's end. */
        private static Vec3 tossPoint(ServerPlayer p, M1Chain.Run run) {
            Vec3 eye = p.getEyePosition();
            LivingEntity t = run.target != null && run.target.isAlive()
                    && run.target.distanceTo(p) <= TOSS_RANGE + 1.0 ? run.target : null;
            if (t == null) {
                EntityHitResult e = Aim.entity(p, TOSS_RANGE,
                        x -> M1Chain.hittable(p, x), 0.6);
                if (e != null && e.getEntity() instanceof LivingEntity le) t = le;
            }
            if (t != null) {
                run.target = t;
                return t.getBoundingBox().getCenter();
            }
            Vec3 end = eye.add(p.getLookAngle().scale(TOSS_RANGE));
            BlockHitResult hit = p.level().clip(new ClipContext(
                    eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // A MISS means no block lies along the look line, so the shield flies the full
            // TOSS_RANGE.
            return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        }

        @Override
        public void tick(ServerPlayer p, int i, M1Step s, M1Chain.Run run, int elapsed) {
            if (i == 3) {
                // This runs every tick of the slam, so a fall that began with the hop lands
                // without damage.
                p.resetFallDistance(); // no fall damage from the slam's hop
                return;
            }
            // The passes run only when release() has stored a Vec3[] path in run.data for this
            // toss; any other data, or none, skips them.
            if (i != 2 || !(run.data instanceof Vec3[] path)) return;
            ServerLevel level = p.serverLevel();
            // Flight timing from the toss step's start: 7 equals TOSS_RELEASE + TOSS_OUT, the
            // outbound pass.
            if (elapsed == 7) {
                pass(p, s, run, path[0], path[1], 1.0F, TOSS_PIERCE); // outbound: full damage, pierces
                level.playSound(null, path[1].x, path[1].y, path[1].z, VibraniumShields.RICOCHET.get(),
                        SoundSource.PLAYERS, 0.8F, 1.1F);
            } else if (elapsed == 10) {
                // return flight back to the player: reduced damage, up to 2 more targets
                Vec3 home = p.getEyePosition().add(0, -0.35, 0);
                pass(p, s, run, path[1], home, 0.45F, 2);
            } else if (elapsed == TOSS_CATCH) {
                // the shield is caught
                level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), VibraniumShields.CATCH.get(),
                        SoundSource.PLAYERS, 0.8F, 1.05F);
            }
        }

        /** One flight segment's damage pass: strikes up to {@code most} not-yet-hit entities whose
         *  (slightly inflated) box touches the segment, nearest first, at {@code share} of the step's
         *  damage. Each landed strike pauses the run. */
        private void pass(ServerPlayer p, M1Step s, M1Chain.Run run, Vec3 a, Vec3 b, float share, int most) {
            // Passes are instantaneous: each covers its whole segment in the one tick it runs.
            Vec3 d = b.subtract(a);
            // A segment shorter than 0.01 blocks has no usable direction for knockback, so nothing
            // is hit.
            if (d.lengthSqr() < 1e-4) return;
            Vec3 dir = M1Chain.flat(d, p);
            // For example, with a base of 10, the outbound pass deals 10 × 1.2 × 1.0 = 12 and the
            // return deals 10 × 1.2 × 0.45 = 5.4.
            float dmg = base(p) * s.mul * share;
            int n = 0;
            // This is a broad query box around the segment; the exact per-entity test is below.
            AABB sweep = new AABB(a, b).inflate(1.0);
            List<LivingEntity> line = p.serverLevel().getEntitiesOfClass(LivingEntity.class, sweep,
                    entity -> M1Chain.hittable(p, entity) && !run.hit.contains(entity.getId()));
            // Sorting by distance from the segment's start makes the pierce limit take the first
            // bodies along the flight.
            line.sort((x, y) -> Double.compare(x.distanceToSqr(a), y.distanceToSqr(a)));
            for (LivingEntity e : line) {
                if (n >= most) break;
                // Box.clip finds no entry when a segment starts or ends inside a box, so
                // containment of either end is tested as well.
                AABB box = e.getBoundingBox().inflate(0.45);
                if (box.contains(a) || box.clip(a, b).isPresent() || box.contains(b)) {
                    if (M1Chain.strike(p, this, 2, s, run, e, dmg, dir)) {
                        run.pause(s.stop);
                    }
                    // A contact counts toward the limit even when strike() reports it did not
                    // land.
                    n++;
                }
            }
        }
    }
}
