/*
 * Defines the two left-click combo styles for suit wearers and registers them with M1Chain, which
 * calls back into each style by step index. Each style keeps a four-step array and wraps any index
 * into it. Marks sends steps 0 and 2 to M1Chain.melee, fires a repulsor bolt entity on step 1 and
 * sweeps a beam on step 3. Mark1 uses melee for steps 0 to 2 and a fuel-gated flame cone on step
 * 3. Both styles share the free() gate and the servo and clank sounds. Their active() checks split
 * on Mark1Armor.fullSet, so at most one of them applies to a player.
 */
package com.melmelix.ironman.suit;

import com.melmelix.combat.m1.M1Chain;
import com.melmelix.combat.m1.M1Net;
import com.melmelix.combat.m1.M1Step;
import com.melmelix.combat.m1.M1Style;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.ironman.suitfx.weapons.ArcBlastEntity;
import com.melmelix.ironman.suitfx.weapons.Repulsors;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;
import com.melmelix.ironman.suitfx.weapons.WeaponDamage;
import com.melmelix.registry.ModSounds;
import com.melmelix.serum.anim.SoldierMove;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * <b>The Iron Man M1 chains</b> — the left-click combos for suit wearers.
 *
 * <ul>
 *   <li>{@link Marks} — an active suit (not a full Mark I set): punch,
 *       repulsor blast, kick, and a repulsor beam finisher.</li>
 *   <li>{@link Mark1} — a full, powered Mark I set: right and left jabs,
 *       a hook, and a fuel-burning flame finisher that fails underwater.</li>
 * </ul>
 */
public final class IronM1 {

    private IronM1() {
    }

    /**
     * These ids are what the two styles return from id().
     */
    public static final String MARKS_ID = "ironman";
    public static final String MARK1_ID = "mark1";

    // --- Marks: punch, blast, kick, beam ---

    public static final int PUNCH_LEN = 12;
    /**
     * Each HIT value goes to impact() and each CANCEL value to cancel(). Every cancelable step
     * keeps HIT < CANCEL < LEN, for example 5 < 8 < 12 here.
     */
    public static final int PUNCH_HIT = 5;
    public static final int PUNCH_CANCEL = 8;

    public static final int BLAST_LEN = 10;
    public static final int BLAST_HIT = 3;
    public static final int BLAST_CANCEL = 6;

    public static final int KICK_LEN = 14;
    public static final int KICK_HIT = 6;
    public static final int KICK_CANCEL = 9;

    /**
     * The beam step is 18 long, and Marks.tick plays the beam-stop sound when t reaches 13 inside
     * it.
     */
    public static final int BEAM_LEN = 18;
    public static final int BEAM_HIT = 6;
    /** Duration passed to the beam effect. */
    public static final int BEAM_TICKS = 7;

    // --- Mark I: right, left, hook, flame ---

    public static final int M1_PUNCH_LEN = 12;
    public static final int M1_PUNCH_HIT = 5;
    public static final int M1_PUNCH_CANCEL = 8;

    public static final int HOOK_LEN = 15;
    public static final int HOOK_HIT = 7;
    public static final int HOOK_CANCEL = 10;

    public static final int FLAME_LEN = 18;
    public static final int FLAME_HIT = 6;
    public static final int FLAME_TICKS = 7;

    /**
     * BEAM_RANGE is both the BEAM step's reach and the aimHit range. BEAM_RADIUS is used for both
     * aimHit and beamHits.
     */
    public static final double BEAM_RANGE = 20.0;
    public static final double BEAM_RADIUS = 0.45;
    /**
     * FLAME_RANGE is both the FLAME step's reach and how far the entity search box is inflated in
     * Mark1.impact.
     */
    public static final double FLAME_RANGE = 5.5;
    /** Half-angle of the fire cone, degrees. */
    public static final double FLAME_ARC = 26.0;
    /** Fuel drawn per flame burst. */
    public static final int FLAME_FUEL = 10;

    // --- step seeds: base damage × step mul, reach/arc/knock/lift/lunge/stop/shake/fx ---

    public static final M1Step PUNCH = M1Step.of(SoldierMove.IRON_M1_PUNCH, PUNCH_LEN)
            .impact(PUNCH_HIT).cancel(PUNCH_CANCEL).mul(1.2f)
            .reach(3.3).arc(45).stop(4).knock(0.8).lift(0.12).lunge(0.22).shake(0.4f).fx(3).build();

    // Ranged: BLAST fires a bolt (handled in Marks.blast).
    public static final M1Step BLAST = M1Step.of(SoldierMove.IRON_M1_BLAST, BLAST_LEN)
            .impact(BLAST_HIT).cancel(BLAST_CANCEL).mul(1.0f)
            .reach(32).stop(0).lunge(0).shake(0.15f).ranged().fx(6).build();

    /**
     * The kick has a higher multiplier and more knock and lift than the punch, and it counts as
     * the heavy blow in clank.
     */
    public static final M1Step KICK = M1Step.of(SoldierMove.IRON_M1_KICK, KICK_LEN)
            .impact(KICK_HIT).cancel(KICK_CANCEL).mul(1.35f)
            .reach(3.5).arc(50).stop(4).knock(1.1).lift(0.25).lunge(0.18).shake(0.45f).fx(3).build();

    /**
     * The beam sets no cancel point and is marked finisher, as FLAME is. It is ranged, so
     * Marks.impact handles it through beam() rather than melee.
     */
    public static final M1Step BEAM = M1Step.of(SoldierMove.IRON_M1_BEAM, BEAM_LEN)
            .impact(BEAM_HIT).mul(1.8f)
            .reach(BEAM_RANGE).stop(3).knock(1.2).lift(0.15).lunge(0).shake(0.5f).ranged().fx(6)
            .finisher()
            .build();

    /**
     * The right and left jabs are the same apart from their animation move.
     */
    public static final M1Step M1_RIGHT = M1Step.of(SoldierMove.MARK1_M1_RIGHT, M1_PUNCH_LEN)
            .impact(M1_PUNCH_HIT).cancel(M1_PUNCH_CANCEL).mul(1.0f)
            .reach(3.1).arc(45).stop(3).knock(0.6).lunge(0.18).shake(0.3f).fx(3).build();

    public static final M1Step M1_LEFT = M1Step.of(SoldierMove.MARK1_M1_LEFT, M1_PUNCH_LEN)
            .impact(M1_PUNCH_HIT).cancel(M1_PUNCH_CANCEL).mul(1.0f)
            .reach(3.1).arc(45).stop(3).knock(0.6).lunge(0.18).shake(0.3f).fx(3).build();

    /**
     * The hook has the widest arc of any melee step (70) and is the only one that calls sweep().
     */
    public static final M1Step HOOK = M1Step.of(SoldierMove.MARK1_M1_HOOK, HOOK_LEN)
            .impact(HOOK_HIT).cancel(HOOK_CANCEL).mul(1.3f)
            .reach(3.0).arc(70).stop(4).knock(0.9).lunge(0.2).shake(0.4f).sweep().fx(3).build();

    /**
     * FLAME is ranged and marked finisher. Mark1.impact does its own cone test instead of calling
     * melee.
     */
    public static final M1Step FLAME = M1Step.of(SoldierMove.MARK1_M1_FLAME, FLAME_LEN)
            .impact(FLAME_HIT).mul(1.0f)
            .reach(FLAME_RANGE).stop(0).knock(0.25).lunge(0).shake(0.2f).ranged().fx(7)
            .finisher()
            .build();

    /**
     * Single shared instances, and these are the objects that register() hands to M1Chain.
     */
    public static final Marks MARKS = new Marks();
    public static final Mark1 MARK1 = new Mark1();

    /**
     * Both styles return priority 12. The Mark1Armor.fullSet check in their active() methods keeps
     * them from both applying to the same player.
     */
    public static void register() {
        M1Chain.register(MARKS);
        M1Chain.register(MARK1);
    }

    /** Combo for an active suit that is not a full Mark I set. */
    public static final class Marks implements M1Style {

        /** Steps in chain order: punch, blast, kick, beam. */
        private static final M1Step[] STEPS = {PUNCH, BLAST, KICK, BEAM};

        @Override
        public String id() {
            return MARKS_ID;
        }

        @Override
        public int priority() {
            return 12;
        }

        @Override
        public boolean active(Player p) {
            // Full Mark I sets belong to Mark1.
            return !Mark1Armor.fullSet(p) && SuitRuntime.active(p) && free(p);
        }

        @Override
        public int steps(Player p) {
            return STEPS.length;
        }

        @Override
        public M1Step step(Player p, int i) {
            // floorMod wraps any index into the array: i = 5 gives 1 (BLAST), and i = -1 gives 3
            // (BEAM).
            return STEPS[Math.floorMod(i, STEPS.length)];
        }

        @Override
        public float base(ServerPlayer p) {
            // Base damage never drops below 4: a punch value of 2.5 becomes 4.0.
            return (float) Math.max(4.0, MarkPunch.punch(p));
        }

        @Override
        public LivingEntity assist(ServerPlayer p, double reach) {
            // A valid lock within reach is used as the melee target.
            LivingEntity t = SuitWeapons.lockedTarget(p);
            // The lock is used only if SuitWeapons.target accepts it and it lies within reach plus
            // one block. With the punch reach of 3.3 that allows up to 4.3 blocks. Otherwise the
            // result is null.
            return t != null && SuitWeapons.target(p, t) && t.distanceTo(p) <= reach + 1.0 ? t : null;
        }

        @Override
        public void started(ServerPlayer p, int i, M1Step s) {
            ServerLevel level = p.serverLevel();
            // The blast and the beam (steps 1 and 3) open with the repulsor charge sound, the beam
            // at the lower pitch of 0.9. The punch and kick get the servo sound, the kick at 0.8.
            if (i == 1 || i == 3) {
                level.playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                        ModSounds.SUIT_REPULSOR_CHARGE.get(), SoundSource.PLAYERS,
                        0.6f, i == 3 ? 0.9f : 1.3f);
            } else {
                servo(p, i == 2 ? 0.8f : 1.0f);
            }
        }

        @Override
        public void impact(ServerPlayer p, int i, M1Step s, M1Chain.Run run) {
            // Steps 1 and 3 deal their own damage. Every other index goes through the chain's
            // melee handling.
            if (i == 1) {
                blast(p);
            } else if (i == 3) {
                beam(p, s, run);
            } else {
                M1Chain.melee(p, this, i, s, run);
            }
        }

        @Override
        public void struck(ServerPlayer p, int i, M1Step s, LivingEntity target, float damage) {
            // Metal impact sounds on the punch and the kick.
            if (i == 0 || i == 2) {
                // Step 2, the kick, passes heavy as true for a louder, lower clang.
                clank(p, target, i == 2);
            }
        }

        private void blast(ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            // Stops the charge sound that started() began for this step, before the bolt fires.
            Repulsors.cutCharge(p, ModSounds.SUIT_REPULSOR_CHARGE.get());
            Vec3 from = SuitWeapons.palm(p, 1.0f, -1);
            LivingEntity lock = SuitWeapons.lockedTarget(p);
            // A lock that SuitWeapons.target no longer accepts is replaced with null before it is
            // passed to the bolt.
            if (lock != null && !SuitWeapons.target(p, lock)) {
                lock = null;
            }
            Vec3 at = SuitWeapons.aim(p, BLAST.reach);
            Vec3 dir = at.subtract(from);
            // If the aim point is within one block of the palm (squared length below 1), the
            // nearly zero vector is replaced with the look direction.
            if (dir.lengthSqr() < 1.0) {
                dir = p.getLookAngle();
            }
            // Damage is the larger of the punch-based hit and the repulsor tier's bolt damage.
            int tier = Mth.clamp(SuitRuntime.tier(p, Attachment.REPULSORS.id()), 1, 3);
            // The tier is clamped to 1..3, so only indices 1 to 3 of BLAST_DAMAGE are read. For
            // example, a base of 5 against a tier bolt times weapon multiplier of 3 gives 5.
            float dmg = Math.max(base(p) * BLAST.mul, Repulsors.BLAST_DAMAGE[tier] * MarkBalance.weapon(p));
            // The bolt gets BLAST.reach (32) as its range and takes its knockback from the same
            // clamped tier.
            ArcBlastEntity bolt = ArcBlastEntity.hulkbuster(level, p, from, dir,
                    BLAST.reach, dmg, Repulsors.BLAST_KNOCK[tier], 1.0f, lock);
            level.addFreshEntity(bolt);
            level.playSound(null, from.x, from.y, from.z,
                    ModSounds.SUIT_REPULSOR_BLAST.get(), SoundSource.PLAYERS,
                    1.0f, 1.05f + p.getRandom().nextFloat() * 0.08f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    from.x, from.y, from.z, 5, 0.08, 0.08, 0.08, 0.15);
        }

        private void beam(ServerPlayer p, M1Step s, M1Chain.Run run) {
            ServerLevel level = p.serverLevel();
            Repulsors.cutCharge(p, ModSounds.SUIT_REPULSOR_CHARGE.get());
            // The beam starts from a fixed offset from the player, unlike the blast, which starts
            // from the palm.
            Vec3 from = SuitWeapons.offset(p, 1.0f, 0.85, 0.0, 0.42);
            SuitWeapons.AimHit aim = SuitWeapons.aimHit(p, 1.0f, BEAM_RANGE, BEAM_RADIUS);
            // The wall caps the ray, and the aimed target only counts if the
            // ray actually reaches it.
            Vec3 end = SuitWeapons.clip(p, from, aim.point());
            // 0.36 is 0.6 squared, so the aimed target counts only if the clipped end lies within
            // 0.6 blocks of the aim point.
            boolean reached = end.distanceToSqr(aim.point()) < 0.36;
            DamageSource src = WeaponDamage.source(level, WeaponDamage.ARC, p);
            Vec3 dir = M1Chain.flat(end.subtract(from), p);
            // Beam damage is base × 1.8 × weapon multiplier. A base of 4 with a multiplier of 1
            // gives 7.2.
            float dmg = base(p) * s.mul * MarkBalance.weapon(p);
            // Each hit along the segment is struck as step 3 with the same damage, direction and
            // arc damage source. The aimed target is added only when the ray reached it.
            for (LivingEntity e : SuitWeapons.beamHits(p, from, end, BEAM_RADIUS,
                    reached ? aim.target() : null)) {
                M1Chain.strike(p, this, 3, s, run, e, dmg, dir, src);
            }
            // Sends effect kind 1 with the clipped end point, so the visible beam stops at a wall
            // too.
            M1Net.fx(p, 1, (float) end.x, (float) end.y, (float) end.z, BEAM_TICKS);
            level.playSound(null, from.x, from.y, from.z,
                    ModSounds.SUIT_BEAM_START.get(), SoundSource.PLAYERS, 1.0f, 1.15f);
            level.playSound(null, from.x, from.y, from.z,
                    ModSounds.SUIT_REPULSOR_BLAST.get(), SoundSource.PLAYERS, 0.9f, 0.75f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    end.x, end.y, end.z, 10, 0.25, 0.25, 0.25, 0.3);
        }

        @Override
        public void tick(ServerPlayer p, int i, M1Step s, M1Chain.Run run, int t) {
            // Plays the beam-stop sound once, when step 3 reports t == 13.
            if (i == 3 && t == 13) {
                p.serverLevel().playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                        ModSounds.SUIT_BEAM_STOP.get(), SoundSource.PLAYERS, 0.7f, 1.2f);
            }
        }
    }

    /** Combo for a full, powered Mark I set: two jabs, a hook, and the flame finisher. */
    public static final class Mark1 implements M1Style {

        private static final M1Step[] STEPS = {M1_RIGHT, M1_LEFT, HOOK, FLAME};

        @Override
        public String id() {
            return MARK1_ID;
        }

        @Override
        public int priority() {
            return 12;
        }

        @Override
        public boolean active(Player p) {
            return Mark1Armor.fullSet(p) && Mark1Armor.powered(p) && free(p);
        }

        @Override
        public int steps(Player p) {
            return STEPS.length;
        }

        @Override
        public M1Step step(Player p, int i) {
            return STEPS[Math.floorMod(i, STEPS.length)];
        }

        @Override
        public float base(ServerPlayer p) {
            return (float) Math.max(4.0, MarkPunch.punch(p));
        }

        @Override
        public void started(ServerPlayer p, int i, M1Step s) {
            // The flame finisher opens with a flint-and-steel click, and the three punches use the
            // servo sound at pitch 0.7.
            if (i == 3) {
                p.serverLevel().playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                        SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.7f, 0.8f);
            } else {
                servo(p, 0.7f);
            }
        }

        @Override
        public void impact(ServerPlayer p, int i, M1Step s, M1Chain.Run run) {
            if (i != 3) {
                M1Chain.melee(p, this, i, s, run);
                return;
            }
            ServerLevel level = p.serverLevel();
            // The burst goes ahead only if Mark1Fuel.draw succeeds for FLAME_FUEL and the wearer
            // is not underwater.
            boolean fuel = Mark1Fuel.draw(p, FLAME_FUEL) && !p.isUnderWater();
            // The effect is sent either way, with a last argument of 1 for a real burst and 0 for
            // a failed one.
            M1Net.fx(p, 3, FLAME_TICKS, fuel ? 1.0f : 0.0f);
            if (!fuel) {
                level.playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                        SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 1.4f);
                return;
            }
            level.playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.9f, 0.8f);
            level.playSound(null, p.getX(), p.getY() + 1.2, p.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9f, 0.7f);
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            // The cone test compares against cos 26°, about 0.899. A target must have a unit
            // direction whose dot product with the look vector is at least that.
            double cos = Math.cos(Math.toRadians(FLAME_ARC));
            // Flame damage is base × 1.0 with no weapon multiplier, unlike the beam and the blast.
            float dmg = base(p) * s.mul;
            // Candidates come from a box inflated by FLAME_RANGE and are kept only if
            // M1Chain.hittable accepts them. The checks below then trim the box to a cone.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(FLAME_RANGE), e -> M1Chain.hittable(p, e))) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                double d = to.length();
                // Range is measured to the body centre plus half its width. A target 0.6 wide is
                // accepted up to 5.8 blocks away.
                if (d > FLAME_RANGE + e.getBbWidth() * 0.5) {
                    continue;
                }
                // A target closer than 0.001 skips the cone test, which avoids dividing by a
                // near-zero length.
                if (d > 1.0e-3 && to.scale(1.0 / d).dot(look) < cos) {
                    continue;
                }
                // Targets behind cover or immune to fire are skipped, so they take neither damage
                // nor ignition.
                if (!p.hasLineOfSight(e) || e.fireImmune()) {
                    continue;
                }
                M1Chain.strike(p, this, 3, s, run, e, dmg, M1Chain.flat(to, p));
                // The target is set alight for 4 seconds after the strike is applied.
                e.igniteForSeconds(4.0f);
            }
        }

        @Override
        public void struck(ServerPlayer p, int i, M1Step s, LivingEntity target, float damage) {
            // The flame step gets no clank, and the hook (step 2) gets the heavy one.
            if (i != 3) {
                clank(p, target, i == 2);
            }
        }
    }

    /** Empty main hand, not flying the suit, not piloting a Hulkbuster, not gliding. */
    private static boolean free(Player p) {
        // All four conditions must hold. Holding any item in the main hand blocks both combos.
        return p.getMainHandItem().isEmpty()
                && !SuitFlight.flying(p)
                && !HulkbusterPilot.piloting(p)
                && !p.isFallFlying();
    }

    /** The servo whir and swing sound of a suit movement. */
    private static void servo(ServerPlayer p, float pitch) {
        ServerLevel level = p.serverLevel();
        // The whir pitch gets up to 0.08 of random variation on top of the given base.
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                ModSounds.SUIT_SERVO_WHIR.get(), SoundSource.PLAYERS, 0.45f,
                pitch + p.getRandom().nextFloat() * 0.08f);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.35f, 0.6f);
    }

    /** The metal-on-metal sounds of a connecting blow, played at the struck
     *  body. {@code heavy} makes the clang louder and lower. */
    private static void clank(ServerPlayer p, LivingEntity target, boolean heavy) {
        // The sounds play at the target's bounding-box centre rather than at the attacker.
        Vec3 c = target.getBoundingBox().getCenter();
        ServerLevel level = p.serverLevel();
        level.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.PLAYERS, heavy ? 1.0f : 0.8f, heavy ? 0.8f : 0.95f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.22f, 1.5f + p.getRandom().nextFloat() * 0.2f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 0.8f, 0.7f);
    }
}
