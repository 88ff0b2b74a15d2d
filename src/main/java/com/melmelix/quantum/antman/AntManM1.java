package com.melmelix.quantum.antman;

import com.melmelix.combat.m1.M1Chain;
import com.melmelix.combat.m1.M1Net;
import com.melmelix.combat.m1.M1Step;
import com.melmelix.combat.m1.M1Style;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.belt.SubatomicDiscItem;
import com.melmelix.quantum.resize.QuantumMastery;
import com.melmelix.quantum.resize.QuantumSize;
import com.melmelix.quantum.resize.Resize;
import com.melmelix.serum.anim.SoldierMove;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The suited Ant-Man's close-quarters chain: a jab, the shrunk Bullet kick, and a finisher. The
 * finisher throws a Quantum Disc that shrinks the target when one is at hand; out of discs it is an
 * uppercut instead.
 */
public final class AntManM1 implements M1Style {

    public static final String ID = "antman";
    public static final AntManM1 INSTANCE = new AntManM1();

    public static final float BASE = 15f;
    /**
     * Checked against Resize.scale in active(): at or below 1.6 the chain applies, so from the Ant
     * Ride size upward another style takes the click.
     */
    public static final float GIANT_AT = 1.6f;     // above this (the Ant Ride) the chain steps aside

    /** Shrink depths (out of 1.0). */
    public static final float BULLET_SCALE = 0.25f;
    /**
     * The disc's shrink factor on the target; a boss gets its square root instead, about 0.59, so
     * it shrinks less.
     */
    public static final float DISC_SCALE = 0.35f;

    // ---- the Sucker Punch — a straight jab ---------------------------------

    public static final int SUCKER_LEN = 8, SUCKER_HIT = 2, SUCKER_CANCEL = 4;

    // ---- the Bullet — shrunk, launched at the target, kick on contact -------

    // 3 the launch, 3..6 the steered flight, 10 the regrow
    public static final int BULLET_LEN = 17, BULLET_LAUNCH = 3, BULLET_HIT = 6, BULLET_GROW = 10;
    /**
     * Tick 13 of 17: the Bullet can only be cancelled after the regrow at tick 10 has run.
     */
    public static final int BULLET_CANCEL = 13;

    // ---- the Quantum Disc — the swing releases the disc -------

    // 3 the release, 5 the disc lands and shrinks the target, 9 the knock
    public static final int DISC_LEN = 18, DISC_RELEASE = 3, DISC_FLIGHT = 2, DISC_HIT = 9;

    // the uppercut, hitting at 6
    public static final int UPPER_LEN = 15, UPPER_HIT = 6;

    // ---- the strikes' reach --------------------------------------------------

    public static final double DISC_RANGE = 12.0, BULLET_RANGE = 6.5;

    // ---- the parts -------------------------------------------------------------

    public static final M1Step SUCKER = M1Step.of(SoldierMove.ANT_M1_SUCKER, SUCKER_LEN)
            .impact(SUCKER_HIT).cancel(SUCKER_CANCEL).mul(0.9f).reach(3.0)
            .arc(45).stop(2).knock(0.35).lunge(0.3).shake(0.15f).fx(0).build();
    /**
     * Marked ranged so the chain does not resolve its hit as a swing; kickLands and the impact
     * callback strike it instead.
     */
    public static final M1Step BULLET = M1Step.of(SoldierMove.ANT_M1_BULLET, BULLET_LEN)
            .impact(BULLET_HIT).cancel(BULLET_CANCEL).mul(1.3f).reach(BULLET_RANGE)
            .arc(50).stop(3).knock(0.95).lift(0.25).lunge(0.0).shake(0.35f).ranged()
            .fx(4).build();
    /**
     * No cancel tick, so the disc throw plays out to its knock at tick 9 and the size restore that
     * follows it.
     */
    public static final M1Step DISC = M1Step.of(SoldierMove.ANT_M1_DISC, DISC_LEN)
            .impact(DISC_RELEASE)                // the impact tick releases the disc; the strike lands later
            .mul(1.5f).reach(DISC_RANGE).arc(35).stop(4).knock(1.45).lift(0.4).lunge(0.0)
            .shake(0.5f).ranged().fx(0).finisher().build();
    public static final M1Step UPPER = M1Step.of(SoldierMove.ANT_M1_UPPER, UPPER_LEN)
            .impact(UPPER_HIT).mul(1.5f).reach(3.2)
            .arc(45).stop(4).knock(0.2).lift(0.8).lunge(0.25).shake(0.45f).fx(0).finisher().build();

    private AntManM1() {}

    public static void register() { M1Chain.register(INSTANCE); }

    @Override public String id() { return ID; }

    /** Suited, empty-handed and not grown past the giant threshold. */
    @Override public boolean active(Player p) {
        return QuantumBelt.suited(p) && p.getMainHandItem().isEmpty()
                && Resize.scale(p) <= GIANT_AT;
    }

    @Override public int priority() { return 14; }

    @Override public int steps(Player p) { return 3; }

    /**
     * floorMod keeps a negative or past-the-end index inside 0..2. The finisher is chosen on every
     * call, so it can read DISC here and still end as the uppercut if useDisc finds nothing at
     * release.
     */
    @Override public M1Step step(Player p, int i) {
        return switch (Math.floorMod(i, 3)) {
            case 0 -> SUCKER;
            case 1 -> BULLET;
            default -> hasDisc(p) ? DISC : UPPER;
        };
    }

    /**
     * Each mastery level adds 8% to the base; at level 5 that is 15 * 1.4 = 21.
     */
    @Override public float base(ServerPlayer p) { return BASE * (1f + 0.08f * QuantumMastery.level(p)); }

    // ---- the discs ---------------------------------------------------------------------------

    /** True in creative, or when the belt or the inventory holds a loaded disc. */
    public static boolean hasDisc(Player p) {
        // Creative counts as always having a disc, so hasDisc and useDisc both pass without taking
        // anything.
        return p.isCreative() || QuantumBelt.discs(p, true) > 0 || invSlot(p) >= 0;
    }

    /**
     * Returns the first inventory slot with a loaded disc, or -1 when there is none.
     */
    private static int invSlot(Player p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (SubatomicDiscItem.loaded(p.getInventory().getItem(i), true)) return i;
        return -1;
    }

    /**
     * Spends a disc in this order: creative takes nothing, then the belt, then the first loaded
     * disc in the inventory. Only a disc that is really spent earns mastery.
     */
    private static boolean useDisc(ServerPlayer p) {
        if (p.isCreative()) return true;                          // free, nothing is taken
        if (QuantumBelt.consumeDisc(p, true)) {
            QuantumMastery.award(p, 6f);
            return true;
        }
        int i = invSlot(p);
        if (i < 0) return false;
        ItemStack s = p.getInventory().getItem(i);
        s.shrink(1);
        p.getInventory().setChanged();
        QuantumMastery.award(p, 6f);
        return true;
    }

    // ---- the wiring --------------------------------------------------------------------------

    @Override public void started(ServerPlayer p, int step, M1Step s) {
        ServerLevel lv = p.serverLevel();
        if (step == 1) {
            // A player already at 0.4 scale or less is left as he is, so the regrow at tick 10 is
            // what brings the size back.
            if (p.getScale() > 0.4f)
                QuantumSize.applyQuick(p, BULLET_SCALE, BULLET_GROW);  // shrink for the Bullet
            sound(lv, p, SoundEvents.PUFFER_FISH_BLOW_OUT, 0.6f, 1.8f);
        } else {
            sound(lv, p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, step == 0 ? 1.4f : 1f);
        }
    }

    @Override public void impact(ServerPlayer p, int step, M1Step s, M1Chain.Run run) {
        if (step == 1) {
            // the kick has not landed during the flight — try it once more around him
            if (!(run.data instanceof Boolean)) kickLands(p, s, run, true);
            return;
        }
        // When the step was resolved as the UPPER step it takes the melee path below, and no disc
        // is thrown.
        if (step == 2 && s == DISC) { release(p, run); return; }
        M1Chain.melee(p, this, step, s, run);    // the sucker punch and the uppercut are plain melee
    }

    @Override public void tick(ServerPlayer p, int step, M1Step s, M1Chain.Run run, int t) {
        if (step == 1) bulletTick(p, s, run, t);
        else if (step == 2 && s == DISC) discTick(p, s, run, t);
    }

    @Override public void struck(ServerPlayer p, int step, M1Step s, LivingEntity target, float damage) {
        Vec3 c = target.getBoundingBox().getCenter();
        ServerLevel lv = p.serverLevel();
        lv.playSound(null, c.x, c.y, c.z, step == 0 ? SoundEvents.PLAYER_ATTACK_STRONG
                : SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.9f, step == 1 ? 1.4f : 1f);
        if (step == 2) lv.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 0.9f, 1.3f);
    }

    // ---- the Bullet's flight — he guides himself to the mark ---------------------------------

    private void bulletTick(ServerPlayer p, M1Step s, M1Chain.Run run, int t) {
        p.resetFallDistance();
        LivingEntity target = run.target;
        // The target is only steered toward while alive, hittable and within BULLET_RANGE + 2 (8.5
        // blocks). Otherwise he flies along his look direction.
        if (target == null || !target.isAlive() || !M1Chain.hittable(p, target)
                || target.distanceTo(p) > BULLET_RANGE + 2) target = null;

        if (t == BULLET_LAUNCH) {
            // launch at the target's center, else where he is looking
            Vec3 dir = target != null
                    ? target.getBoundingBox().getCenter().subtract(
                            p.position().add(0, p.getBbHeight() * 0.5, 0))
                    : p.getLookAngle();
            double len = dir.length();
            // A target at his own centre gives no usable direction, so the flattened look vector
            // is used instead.
            dir = len < 1.0E-3 ? M1Chain.flat(p.getLookAngle(), p) : dir.scale(1 / len);
            // Speed grows with distance and is clamped to 0.7..1.6; a target 7 blocks off gives
            // 2.0, clamped to 1.6.
            double speed = target != null ? Math.min(1.6, Math.max(0.7, len / 3.5)) : 1.0;
            // The vertical speed has a floor of 0.12 so the launch always lifts him a little off
            // the ground.
            p.setDeltaMovement(dir.x * speed, Math.max(0.12, dir.y * speed + 0.12), dir.z * speed);
            // Without hurtMarked the server's new velocity is not sent to the client that owns the
            // player.
            p.hurtMarked = true;
            sound(p.serverLevel(), p, SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.5f, 1.9f);
        } else if (t > BULLET_LAUNCH && t <= BULLET_HIT && !(run.data instanceof Boolean) && target != null) {
            // the flight: blend the velocity toward the target and strike on contact
            Vec3 to = target.getBoundingBox().getCenter()
                    .subtract(p.position().add(0, p.getBbHeight() * 0.5, 0));
            Vec3 v = p.getDeltaMovement();
            // At least 0.7, so a slowed flight still closes in on the target.
            double sp = Math.max(0.7, v.length());
            Vec3 want = to.normalize().scale(sp);
            // Each tick keeps 40% of the current velocity and adds 60% toward the target: he turns
            // smoothly instead of snapping.
            p.setDeltaMovement(v.scale(0.4).add(want.scale(0.6)));
            p.hurtMarked = true;
            if (contactBox(p).intersects(target.getBoundingBox())) {
                run.target = target;
                kickLands(p, s, run, false);
            }
        }
        // The regrow happens at tick 10 even if the kick never landed.
        if (t == BULLET_GROW) {
            QuantumSize.applyQuick(p, 1f, 0);     // back to full size
            sound(p.serverLevel(), p, SoundEvents.PUFFER_FISH_BLOW_UP, 0.6f, 1.5f);
        }
    }

    /** The Bullet's kick — on contact in flight, or late at the impact tick against whatever is in reach. */
    private void kickLands(ServerPlayer p, M1Step s, M1Chain.Run run, boolean late) {
        // Set first, so both the flight and the impact tick treat the kick as tried, whether or
        // not it hits.
        run.data = Boolean.TRUE;
        LivingEntity t = run.target;
        if (late) {
            // The late check reaches 0.6 further than the flight check. If the stored target is
            // not inside it, the first hostile entity found is taken.
            AABB box = contactBox(p).inflate(0.6);
            if (t == null || !t.isAlive() || !box.intersects(t.getBoundingBox())
                    || !M1Chain.hittable(p, t)) {
                t = null;
                for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                        e -> M1Chain.hostile(p, e))) { t = e; break; }
            }
        }
        List<LivingEntity> hit = List.of();
        if (t != null) {
            Vec3 dir = M1Chain.flat(t.position().subtract(p.position()), p);
            hit = M1Chain.strike(p, this, 1, s, run, t, base(p) * s.mul, dir)
                    ? List.of(t) : List.of();
        }
        if (!hit.isEmpty()) {
            run.pause(s.stop);
            Vec3 back = M1Chain.flat(p.position().subtract(hit.get(0).position()), p);
            // The bounce is only applied when the strike went through; a blocked or missed kick
            // leaves his motion as it was.
            p.setDeltaMovement(back.x * 0.35, 0.38, back.z * 0.35);   // he bounces off the kick
            p.hurtMarked = true;
        }
    }

    // ---- the disc ----------------------------------------------------------------------------

    private void release(ServerPlayer p, M1Chain.Run run) {
        ServerLevel lv = p.serverLevel();
        if (!useDisc(p)) {
            // no disc left — fall back to the uppercut
            M1Chain.melee(p, this, 2, UPPER, run);
            return;
        }
        LivingEntity t = run.target;
        // Past DISC_RANGE + 1 the disc is thrown at the point 12 blocks along his look, and no
        // target is shrunk.
        if (t == null || !t.isAlive() || t.distanceTo(p) > DISC_RANGE + 1) t = null;
        Vec3 to = t != null ? t.getBoundingBox().getCenter()
                : p.getEyePosition().add(p.getLookAngle().scale(DISC_RANGE));
        run.target = t;
        // discTick checks for this array, so an uppercut fallback, which leaves no array, runs no
        // disc ticks.
        run.data = new double[] { to.x, to.y, to.z };   // the point the disc flies to
        // thrown from the main hand side toward the mark
        M1Net.fx(p, 5, (float) to.x, (float) to.y, (float) to.z, 2f,
                p.getMainArm() == HumanoidArm.RIGHT ? 1f : -1f, t == null ? -1f : t.getId());
        lv.playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.5f, 1.8f);
    }

    private void discTick(ServerPlayer p, M1Step s, M1Chain.Run run, int t) {
        LivingEntity target = run.target;
        if (target == null || !target.isAlive() || !(run.data instanceof double[])) return;
        ServerLevel lv = p.serverLevel();

        // 3 + 2 = tick 5.
        int downAt = DISC_RELEASE + DISC_FLIGHT;   // the disc arrives
        if (t == downAt) {                          // shrink the target until the knock
            float d = QuantumSize.boss(target) ? (float) Math.sqrt(DISC_SCALE) : DISC_SCALE;
            // The duration is 9 - 5 + 8 = 12 ticks, so it outlasts the knock; the knock at tick 9
            // restores the size early anyway.
            QuantumSize.applyQuick(target, d, DISC_HIT - downAt + 8);
            lv.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.7f);
        } else if (t == DISC_HIT - 2) {             // a short hop toward the target
            Vec3 to = target.position().subtract(p.position());
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            // The gap leaves half the target's width plus 1.1 blocks. The hop only happens on the
            // ground and for gaps between 0.2 and 5 blocks, and it is capped at 0.9 speed.
            double gap = flat - target.getBbWidth() * 0.5 - 1.1;   // stop at striking range
            if (gap > 0.2 && gap < 5 && p.onGround()) {
                p.setDeltaMovement(to.x / flat * Math.min(0.9, gap * 0.45), 0.05,
                        to.z / flat * Math.min(0.9, gap * 0.45));
                p.hurtMarked = true;
            }
        } else if (t == DISC_HIT) {                 // the knock, then the target's size is restored
            if (target.distanceTo(p) <= DISC_RANGE + 2 && M1Chain.hittable(p, target)) {
                Vec3 dir = M1Chain.flat(target.position().subtract(p.position()), p);
                if (M1Chain.strike(p, this, 2, s, run, target, base(p) * s.mul, dir))
                    run.pause(s.stop);
            }
            // The size is restored even when the strike misses or the target is now out of range.
            QuantumSize.applyQuick(target, 1f, 0);
            lv.playSound(null, target.getX(), target.getY() + 0.5, target.getZ(),
                    SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    // ---- shared ---------------------------------------------------------------------------------

    private static void sound(ServerLevel lv, Player p, SoundEvent e, float vol, float pitch) {
        lv.playSound(null, p.getX(), p.getY() + 0.5, p.getZ(), e, SoundSource.PLAYERS, vol, pitch);
    }

    /** The kicks' reach box — wider when shrunk. */
    public static AABB contactBox(Player p) {
        // At 0.25 scale this grows by 0.55 + 0.45 = 1.0; at full size or larger, by 0.55.
        return p.getBoundingBox().inflate(0.55 + 0.6 * (1.0 - Math.min(1.0, p.getScale())));
    }
}
