package com.melmelix.world.wakanda.people;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Royal Guard. Guards fight with a spear: in melee, or thrown at range.
 * <ul>
 *   <li><b>guard stance</b> — while halted on patrol they stand braced (gesture 5);</li>
 *   <li><b>throw</b> — at range with a clear line of sight they wind up (gesture 7) and
 *       throw a {@link ThrownSpear};</li>
 * </ul>
 * Patrols around its home post, slowly regenerates health, and attacks players holding a
 * grudge as well as hostile mobs. Shares stats and AI with {@link TribeSoldierEntity}.
 */
public class RoyalGuardEntity extends CitizenEntity {

    // Throw range (compared against distanceTo).
    public static final double THROW_MIN = 7.0;
    /**
     * Both bounds are inclusive, so a target exactly 7 or 22 blocks away still qualifies for a
     * throw.
     */
    public static final double THROW_MAX = 22.0;
    /**
     * Starts at 40 ticks, so a freshly spawned or loaded guard cannot throw in its first two
     * seconds.
     */
    private int throwCooldown = 40;

    // Soldier stats.
    public static final double SOLDIER_HEALTH = 56.0;
    public static final double SOLDIER_ARMOR = 10.0;
    public static final double SOLDIER_TOUGHNESS = 8.0;
    public static final double SOLDIER_DAMAGE = 7.0;
    public static final double SOLDIER_SPEED = 0.36;

    // Slow regen: a little health back every few seconds.
    public static final float REGEN_HP = 2.0F;
    /**
     * At 2 HP every 90 ticks a guard heals about 1.3 HP per 60 ticks, so a full 56 HP refill takes
     * roughly 42 seconds.
     */
    public static final int REGEN_TICKS = 90;

    public RoyalGuardEntity(EntityType<? extends RoyalGuardEntity> type, Level level) {
        super(type, level);
        // The look is rolled again in each subclass constructor, and setLook below forces the kind
        // to ROYAL_GUARD here.
        setLook(CitizenKind.ROYAL_GUARD, random.nextInt(CitizenKind.ROYAL_GUARD.variants()));
    }

    public static AttributeSupplier.Builder guardAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, SOLDIER_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, SOLDIER_SPEED)
                .add(Attributes.ATTACK_DAMAGE, SOLDIER_DAMAGE)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6)
                .add(Attributes.ARMOR, SOLDIER_ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS, SOLDIER_TOUGHNESS)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    public void setLook(CitizenKind kind, int variant) {
        // A Royal Guard always looks like a guard; only tribe soldiers keep a warrior kind.
        super.setLook(this instanceof TribeSoldierEntity && kind != null && kind.warrior()
                ? kind : CitizenKind.ROYAL_GUARD, variant);
    }

    /** Settle stats to current tuning; a guard loaded at full health stays at full health. */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Captured before the base stats change, because raising MAX_HEALTH alone would leave a
        // full guard short of its new maximum.
        boolean full = getHealth() >= getMaxHealth() - 0.01f;
        setBase(Attributes.MAX_HEALTH, SOLDIER_HEALTH);
        setBase(Attributes.MOVEMENT_SPEED, SOLDIER_SPEED);
        setBase(Attributes.ARMOR, SOLDIER_ARMOR);
        setBase(Attributes.ARMOR_TOUGHNESS, SOLDIER_TOUGHNESS);
        setBase(Attributes.KNOCKBACK_RESISTANCE, 0.5);
        setBase(Attributes.FOLLOW_RANGE, 40.0);
        // Tribe soldiers set their own attack damage from their kind.
        if (!(this instanceof TribeSoldierEntity)) {
            setBase(Attributes.ATTACK_DAMAGE, SOLDIER_DAMAGE);
        }
        // Health is refilled only for guards that were full; a wounded guard keeps its saved
        // health.
        if (full) setHealth(getMaxHealth());
    }

    /** Set an attribute's base value if it differs. */
    protected void setBase(Holder<Attribute> a, double v) {
        var inst = getAttribute(a);
        // Skipping an equal value avoids a needless attribute update when stats already match.
        if (inst != null && inst.getBaseValue() != v) inst.setBaseValue(v);
    }

    // ══════════════ kit ══════════════

    /** Whether the main hand holds the spear. */
    protected boolean spear() { return getMainHandItem().is(PeopleRegistry.SPEAR_ITEM.get()); }

    /** Hands the spear back when the main hand is empty. */
    @Override
    protected void dressFor(CitizenKind kind) {
        if (getMainHandItem().isEmpty()) {
            // A spear already in hand is never replaced, and any other held item is left alone.
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(PeopleRegistry.SPEAR_ITEM.get()));
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Throw before closing to melee if we have distance + lane.
        goalSelector.addGoal(1, new ThrowGoal());
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
        goalSelector.addGoal(4, new PatrolGoal());
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.9));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Strike back when hurt (not at citizens) and call other guards in; attack grudged
        // players on sight.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, CitizenEntity.class).setAlertOthers());
        // The player and mob target goals run only on every 10th and 5th check respectively;
        // unseen targets are ignored.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false,
                p -> p instanceof Player pl && PeopleEvents.grudge(pl)));
        // Hostile mobs are engaged on sight, citizens excepted.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Mob.class, 5, true, false,
                e -> e instanceof Enemy
                        && !(e instanceof CitizenEntity)));
    }

    /** Widen the melee box by a block on each side for the spear's reach. */
    @Override
    protected AABB getAttackBoundingBox() {
        return super.getAttackBoundingBox().inflate(1.0, 0.0, 1.0);
    }

    /** Keep the guard within 14 blocks of its home post. */
    @Override
    public void setHome(BlockPos pos) {
        super.setHome(pos);
        // Home must be set by super first, because restrictTo reads the home field.
        restrictTo(home, 14);
    }

    /** Ticks the throw cooldown, drops the braced stance when fighting, and regenerates slowly. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (throwCooldown > 0) throwCooldown--;
        // No braced stance while holding a target.
        if (getTarget() != null && gesture() == G_ATTENTION) setGesture(G_NONE);
        // Regen: every few seconds, heal a little.
        if (tickCount % REGEN_TICKS == 0 && isAlive() && getHealth() < getMaxHealth()) {
            heal(REGEN_HP);
        }
    }

    // ══════════════ patrol ══════════════

    /**
     * Pace around the home post: halt in a braced stance, walk to a random point near home,
     * then look outward from the post before the next halt.
     */
    final class PatrolGoal extends Goal {
        private BlockPos to;
        private int wait;
        private int repath;
        private int tries;

        PatrolGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            // Patrol yields at once to any target, and a guard without a home never patrols.
            return home != null && getTarget() == null && !isPassenger();
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void start() { to = null; wait = 40 + random.nextInt(120); }

        @Override
        public void stop() {
            setGesture(0);
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            if (wait > 0) {
                wait--;
                getNavigation().stop();
                setGesture(5); // a soldier stands braced while halted
                if (wait == 0) {
                    // nextInt(19) - 9 gives offsets from -9 to 9 on each axis, so patrol points
                    // stay inside the 14 block restriction.
                    to = home.offset(random.nextInt(19) - 9, 0, random.nextInt(19) - 9);
                    // Resets the stuck counter for the new leg.
                    repath = 0; tries = 0;
                    setGesture(0);
                }
                return;
            }
            // Arrival means within about 1.58 blocks, the square root of 2.5. Stuck means
            // navigation has finished after more than three re-paths.
            if (to == null || position().distanceToSqr(Vec3.atBottomCenterOf(to)) < 2.5
                    || (getNavigation().isDone() && tries > 3)) {
                // Arrived or stuck: a long rest before the next leg, looking away from home.
                wait = 100 + random.nextInt(200);
                Vec3 out = position().subtract(Vec3.atBottomCenterOf(home));
                // Skipped within a block of home, where the direction away from it is not
                // meaningful.
                if (out.lengthSqr() > 1) {
                    getLookControl().setLookAt(getX() + out.x * 4.0, getEyeY(), getZ() + out.z * 4.0);
                }
                return;
            }
            // Stalled-navigation kick: re-path every couple of seconds so the patrol never dies.
            if (--repath <= 0 && getNavigation().isDone()) {
                repath = 40; tries++;
                getNavigation().moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 0.5);
            }
        }
    }

    // ══════════════ throw ══════════════

    /** Winds up for 14 ticks, then throws a spear at a target in range. */
    final class ThrowGoal extends Goal {
        private int windup;

        ThrowGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            if (t == null || !t.isAlive() || throwCooldown > 0 || !spear()) return false;
            double d = distanceTo(t);
            // distanceTo is the true 3D distance, not a squared value.
            return d >= THROW_MIN && d <= THROW_MAX && getSensing().hasLineOfSight(t);
        }

        @Override
        public boolean canContinueToUse() {
            // Once started, a throw keeps going even if the target leaves range or line of sight,
            // until the wind-up ends.
            return windup > 0 && getTarget() != null && getTarget().isAlive();
        }

        @Override
        public void start() { windup = 14; getNavigation().stop(); setGesture(7); }

        @Override
        public void stop() {
            setGesture(0);
            // A wind-up cut short gets a 30 tick retry delay, shorter than the 70 to 119 ticks
            // after a real throw.
            if (windup > 0) throwCooldown = 30; // interrupted — try again soon
            windup = 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 40.0f, 40.0f);
            // The spear is released on the 14th tick. After that windup is 0, so canContinueToUse
            // ends the goal.
            if (--windup > 0) return;

            // Release: aim a little above the target to allow for the drop.
            ThrownSpear s = new ThrownSpear(level(), RoyalGuardEntity.this);
            double dx = t.getX() - getX(), dz = t.getZ() - getZ();
            // Aims at the target's mid-height, measured from the spear's spawn height.
            double dy = t.getY(0.5) - s.getY();
            double h = Math.sqrt(dx * dx + dz * dz);
            s.setBaseDamage(4.5);
            // Lift grows with distance: at 20 blocks the aim is raised by 1.6 blocks. Speed is 1.9
            // and spread is 2.0.
            s.shoot(dx, dy + h * 0.08, dz, 1.9f, 2.0f);
            level().addFreshEntity(s);
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.0f,
                    0.9f + random.nextFloat() * 0.2f);
            swing(InteractionHand.MAIN_HAND);
            // Leaving throwCooldown set stops the goal from starting again right away; melee fills
            // the gap.
            throwCooldown = 70 + random.nextInt(50);
        }
    }
}
