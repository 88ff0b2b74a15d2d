package com.melmelix.pointbreak.jotun;

import com.melmelix.npc.Talker;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A frost giant. Its combat is telegraphed: every action starts with a windup
 * that is broadcast to the client as an entity event, and lands on the server
 * once the windup runs out.
 */
public class FrostGiantEntity extends Monster implements Talker {

    //Model dimensions (block units) at scale 1.0
    public static final float WIDTH = 1.5f;
    public static final float HEIGHT = 3.6f;
    public static final float EYE = 3.2f;

    /** Server-to-client action codes (sent via entity event). */
    public static final byte EV_SWING  = 90;
    public static final byte EV_THROW  = 91;
    public static final byte EV_SLAM   = 92;
    public static final byte EV_ROAR   = 93;
    public static final byte EV_CAST   = 94;
    public static final byte EV_NOVA   = 95;
    public static final byte EV_THRUST = 96;
    public static final byte EV_WALL   = 97;
    public static final byte EV_GRASP  = 98;

    /** Ticks between windup and impact, per action. */
    public static final int SWING_WINDUP = 12;
    public static final int CHAMPION_WINDUP = 15;
    public static final int THROW_WINDUP = 14;
    public static final int SLAM_WINDUP = 22;

    /** Giant variants; their stats are set in {@link #create}. The spear throws,
           the champion also slams, the king is driven by {@link JotunKing}. */
    public enum Kind { BRUTE, SPEAR, CHAMPION, KING }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(FrostGiantEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SURROUND =
            SynchedEntityData.defineId(FrostGiantEntity.class, EntityDataSerializers.BOOLEAN);
    /** How the client renders this one — see {@link #POSE_ENTHRONED}. */
    private static final EntityDataAccessor<Integer> POSE =
            SynchedEntityData.defineId(FrostGiantEntity.class, EntityDataSerializers.INT);
    /** Whether the giant wears armour; synced so the client can show it. */
    private static final EntityDataAccessor<Boolean> ARMOUR =
            SynchedEntityData.defineId(FrostGiantEntity.class, EntityDataSerializers.BOOLEAN);
    /** {@link #POSE}: none — the giant renders as itself. */
    public static final int POSE_NONE = 0;
    /** {@link #POSE}: seated on a throne. */
    public static final int POSE_ENTHRONED = 1;
    /** {@link #POSE}: kneeling. */
    public static final int POSE_KNEEL = 2;

    /** The king's fight state, present only when this one is the king. */
    JotunKing.State king;

    /** Encounter this giant belongs to; -1 when none. {@link #of} finds an
           encounter's giants by it. */
    public int trip = -1;
    /* --- client-side animation state (not synced) --- */
    /** The action being played, for the client animator. */
    public byte clientAction;
    public int clientActionAt = -1000;

    /* --- state --- */
    private int windup = -1;     //>=0 winding up a blow; reaching 0 performs it
    private byte pending;        //the EV_* being wound up
    private int attackCd = 20;
    private int slamCd = 80;
    private int throwCd = 30;
    private net.minecraft.world.phys.Vec3 closeIn;
    private double stopAt;
    private int roarIn;

    public FrostGiantEntity(EntityType<? extends FrostGiantEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 150.0)
                .add(Attributes.ATTACK_DAMAGE, 11.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    /**
     * Build one by kind, with health, damage, scale and speed set for it.
     */
    public static FrostGiantEntity create(Level level, Kind kind, net.minecraft.world.phys.Vec3 at,
                                          float yaw, int trip) {
        FrostGiantEntity e = new FrostGiantEntity(JotunRegistry.FROST_GIANT.get(), level);
        e.entityData.set(KIND, kind.ordinal());
        e.trip = trip;
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        //{health, damage, scale, speed}
        double hp = 150, dmg = 11, scale = 1.0, speed = 0.25;
        switch (kind) {
            case SPEAR -> {
                hp = 100; dmg = 8; scale = 0.93; speed = 0.27;
            }
            case CHAMPION -> {
                hp = 450; dmg = 17; scale = 1.38; speed = 0.23;
            }
            case KING -> {
                // The king is built smaller than a brute, with scale 0.68 against 1.0, but he has
                // far more health and damage.
                hp = 1800; dmg = 22; scale = 0.68; speed = 0.27;
            }
            default -> { }
        }
        set(e, Attributes.MAX_HEALTH, hp);
        set(e, Attributes.ATTACK_DAMAGE, dmg);
        set(e, Attributes.SCALE, scale);
        set(e, Attributes.MOVEMENT_SPEED, speed);
        if (kind == Kind.KING) {
            set(e, Attributes.ARMOR, 14.0);
            set(e, Attributes.KNOCKBACK_RESISTANCE, 1.0);
            set(e, Attributes.FOLLOW_RANGE, 64.0);
            e.king = new JotunKing.State();
        }
        // Health is set only after MAX_HEALTH has been raised, because otherwise it would be
        // capped at the default maximum.
        e.setHealth((float) hp);
        return e;
    }

    private static void set(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance inst = entity.getAttribute(attribute);
        // An attribute this entity type lacks is skipped silently.
        if (inst != null) inst.setBaseValue(value);
    }

    /* --- state accessors --- */

    public Kind kind() {
        Kind[] all = Kind.values();
        int i = entityData.get(KIND);
        // An ordinal that is out of range, whether from sync or elsewhere, falls back to BRUTE
        // instead of throwing.
        return i >= 0 && i < all.length ? all[i] : Kind.BRUTE;
    }

    /** Whether this giant is holding a ring position (see {@link #surround}). */
    public boolean surrounding() {
        return entityData.get(SURROUND);
    }

    public int pose() {
        return entityData.get(POSE);
    }

    /** Set by the encounter that owns the pose. */
    public void setPoseKind(int pose) {
        this.entityData.set(POSE, pose);
    }

    /** Whether the armour is on him — see {@link #ARMOUR}. */
    public boolean armoured() {
        return entityData.get(ARMOUR);
    }

    /** Puts the armour on or takes it off. */
    void setArmoured(boolean on) {
        entityData.set(ARMOUR, on);
    }

    public boolean isKing() {
        return kind() == Kind.KING;
    }

    /**
     * Close in on {@code point}, stopping {@code stop} blocks from it. The current
     * target is dropped; the fight goal stands down while {@link #surrounding}.
     */
    public void surround(net.minecraft.world.phys.Vec3 point, double stop) {
        this.entityData.set(SURROUND, true);
        this.closeIn = point;
        this.stopAt = stop;
        // The target is dropped and FightGoal.canUse is false while surrounding, so the giant does
        // not fight again until something clears SURROUND.
        this.setTarget(null);
        this.getNavigation().stop();
        // The first roar comes after 20 to 139 ticks; later ones come every 80 to 239 ticks and
        // are heard only one time in three.
        this.roarIn = 20 + this.getRandom().nextInt(120);
    }

    /* --- data & goals --- */

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, 0);
        builder.define(SURROUND, false);
        builder.define(POSE, POSE_NONE);
        builder.define(ARMOUR, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new FightGoal());
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        //retaliate against attackers, but never against another giant
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, FrostGiantEntity.class));
        //trickster clones are hunted on sight
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, TricksterEntity.class, 10, true, false,
                t -> t instanceof TricksterEntity k && k.isClone()));
        //then players; creative and spectator players are not prey
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator()));
        // This runs after the clone-only goal and the player goal, so real tricksters are chased
        // only when no clone or valid player is found.
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, TricksterEntity.class, true)); // then any trickster
    }

    private final class FightGoal extends Goal {
        private int repath;

        FightGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            return !surrounding() && !isKing() && t != null && t.isAlive(); //the king maneuvers — not this goal
        }

        @Override
        public boolean canContinueToUse() {
            // The goal keeps running while a blow is wound up, even if the target dies or it
            // starts surrounding, so a telegraphed swing still lands; stop() clears the windup
            // when the goal really ends.
            return canUse() || windup >= 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            // Clearing the windup here drops a blow that was cut off, so it never lands later
            // under a different goal.
            windup = -1;
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t != null) getLookControl().setLookAt(t, 30.0f, 30.0f);
            if (windup >= 0) {
                //winding up — root to the blow so the tell is honest
                getNavigation().stop();
                // The counter is checked before it drops, so a windup of 12 lands on the 13th tick
                // of the goal; after that windup is -1 and the goal can stop.
                if (windup-- == 0) perform(pending, t);
                return;
            }
            if (t == null) return;
            double d = Math.sqrt(distanceToSqr(t));
            //reach grows with the giant's scale and the target's width
            double reach = 2.4 + getScale() * 1.1 + t.getBbWidth() * 0.5;
            Kind k = kind();
            if (k == Kind.SPEAR) {
                // The spear throws only between 7 and 22 blocks with line of sight; closer in, it
                // falls back to the swing below.
                if (d > 7.0 && d < 22.0 && throwCd <= 0 && hasLineOfSight(t)) {
                    begin(EV_THROW, THROW_WINDUP);
                    throwCd = 46 + getRandom().nextInt(30);
                    return;
                }
                if (d <= reach && attackCd <= 0) {
                    begin(EV_SWING, SWING_WINDUP);
                    attackCd = 30;
                    return;
                }
                if (--repath <= 0) {                                       //keep throwing distance, not closing in
                    repath = 10;
                    // Backing off aims 6 blocks straight away from the target; between 6 and 16
                    // blocks with line of sight it holds still, which is the spear's throwing
                    // band.
                    if (d < 6.0) {                                         //too close, back off
                        net.minecraft.world.phys.Vec3 away = position()
                                .subtract(t.position()).normalize().scale(6.0).add(position());
                        getNavigation().moveTo(away.x, away.y, away.z, 1.0);
                    } else if (d > 16.0 || !hasLineOfSight(t)) {
                        getNavigation().moveTo(t, 1.0);
                    } else getNavigation().stop();
                }
                return;
            }
            if (k == Kind.CHAMPION && slamCd <= 0 && d < 6.5) {
                begin(EV_SLAM, SLAM_WINDUP);
                slamCd = 120 + getRandom().nextInt(60);
                // After a slam, a swing cannot follow sooner than 30 ticks.
                attackCd = Math.max(attackCd, 30);
                return;
            }
            if (d <= reach && attackCd <= 0) {
                begin(EV_SWING, k == Kind.CHAMPION ? CHAMPION_WINDUP : SWING_WINDUP);
                attackCd = k == Kind.CHAMPION ? 34 : 26;                  //the champion swings less often
                return;
            }
            // The 0.6 margin keeps the giant from pathing once it is nearly in reach, so it does
            // not keep shuffling against the target.
            if (d > reach - 0.6 && --repath <= 0) {                       //close the distance
                repath = 8;
                getNavigation().moveTo(t, 1.05);
            }
        }
    }

    /** Wind up an action — telegraph for {@code ticks}, then {@link #perform}. */
    private void begin(byte action, int ticks) {
        pending = action;
        windup = ticks;
        level().broadcastEntityEvent(this, action);
        if (action == EV_SLAM) playSound(JotunRegistry.ROAR.get(), 2.0f, 0.75f);
    }

    /** The impact — actual damage, on the server, once the windup ends. */
    private void perform(byte action, LivingEntity t) {
        // Damage is only dealt on the server; a client copy that somehow reached this point does
        // nothing.
        if (!(level() instanceof ServerLevel level)) return;
        switch (action) {
            case EV_THROW -> {
                if (t != null && t.isAlive()) IceShardEntity.throwSpear(this, t); //fired — the spear flies itself
            }
            case EV_SLAM -> slam(level);
            default -> {                                                  //any other action swings
                if (t != null && t.isAlive()) {
                    // This reach is 0.5 larger than the one used to start the swing, so a target
                    // that steps back a little during the windup is still hit; at scale 1.0
                    // against a 0.6-wide player it is 2.9 + 1.1 + 0.3 = 4.3 blocks.
                    double reach = 2.9 + getScale() * 1.1 + t.getBbWidth() * 0.5;
                    if (distanceToSqr(t) <= reach * reach) strike(t);
                    if (kind() == Kind.CHAMPION && distanceToSqr(t) <= reach * reach) { //the champion's swing also hits foes around the target
                        // The area check skips the main target so it is not struck twice, and it
                        // uses foe(), so other giants and creative or spectator players are never
                        // hit.
                        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                                t.getBoundingBox().inflate(2.2),
                                o -> o != t && foe(o))) strike(o);
                    }
                }
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.HOSTILE, 1.0f, 0.55f);
            }
        }
    }

    private void strike(LivingEntity t) {
        if (doHurtTarget(t)) {
            chill(t, 50);
            net.minecraft.world.phys.Vec3 dir = t.position().subtract(position()).normalize();
            // Knockback grows with scale; at 1.0 it is 0.9. The direction is negated because
            // knockback() takes the direction the push comes from.
            t.knockback(0.6 + 0.3 * getScale(), -dir.x, -dir.z);
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.SNOWFLAKE,
                        t.getX(), t.getY() + t.getBbHeight() * 0.6, t.getZ(),
                        14, 0.3, 0.4, 0.3, 0.05);
            }
        }
    }

    /**
     * Frost on a hit target: a brief slow, and for players extra freeze ticks,
     * capped at 130.
     */
    static void chill(LivingEntity t, int ticks) {
        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, true));
        // Freeze ticks stack from repeated hits but never go above 130; the slow lasts 40 ticks no
        // matter what is passed in.
        if (t instanceof Player) t.setTicksFrozen(Math.min(130, t.getTicksFrozen() + ticks));
    }

    private void slam(ServerLevel level) {
        // At scale 1.0 the radius is 5.5 blocks; for the champion at 1.38 it is about 7.6.
        double r = 5.5 * getScale();
        net.minecraft.world.phys.Vec3 c = position();
        level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.6f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, JotunRegistry.SHATTER.get(), SoundSource.HOSTILE, 1.5f, 0.7f);
        net.minecraft.world.level.block.state.BlockState ice = net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState();
        for (int i = 0; i < 28; i++) {
            double a = i * Math.PI * 2.0 / 28;
            for (double d = 1.5; d <= r; d += 1.5) {                      //particles only: chunks along the spokes
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, ice),
                        c.x + Math.cos(a) * d, c.y + 0.2, c.z + Math.sin(a) * d,
                        2, 0.2, 0.1, 0.2, 0.15);
            }
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 0.5, c.z, 60, r * 0.5, 0.4, r * 0.5, 0.1);
        // The box only gathers candidates; the distance check below turns it into a circle around
        // the giant's feet.
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r, 2.0, r), this::foe)) {
            double d = o.position().distanceTo(c);
            if (d > r) continue;
            // Damage falls off linearly from 12 at the centre to 6 at the edge; a foe at half the
            // radius takes 12 × 0.75 = 9.
            o.hurt(damageSources().mobAttack(this), (float) (12.0 * (1.0 - 0.5 * d / r)));
            net.minecraft.world.phys.Vec3 dir = o.position().subtract(c).normalize();
            o.push(dir.x * 1.1, 0.55, dir.z * 1.1);
            // Marking the entity as hurt makes the push from the slam reach the client.
            o.hurtMarked = true;               //force the velocity update to reach the client
            chill(o, 60);                      //the quake is cold too
        }
        //the slam shakes the screen of every player near its impact
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            // 400 is 20 squared, so this compares squared distances and avoids a square root.
            if (p.distanceToSqr(this) < 400.0) { //within 20 blocks
                com.melmelix.cinema.ScreenFx.shake(p, 14, 0.6f); //~0.7s
            }
        }
    }

    /** Same hunting rule as their own AI: living players not in creative or spectator, and tricksters. */
    boolean foe(LivingEntity o) {
        return o.isAlive() && (o instanceof Player p && !p.isCreative() && !p.isSpectator() || o instanceof TricksterEntity);
    }

    /** Giants never fight one another. */
    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        return other instanceof FrostGiantEntity || super.isAlliedTo(other);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (isKing() && level() instanceof ServerLevel level) {
            // A king loaded without going through create() gets its fight state built here, so the
            // null checks in hurt and isInvulnerableTo only matter before its first AI tick.
            if (king == null) king = new JotunKing.State();
            JotunKing.tick(this, level, king);
            return;
        }
        // The cooldowns count down every tick, including while surrounding, so a giant can strike
        // at once when it rejoins the fight. The king returns earlier and never uses them.
        attackCd--;
        slamCd--;
        throwCd--;
        if (surrounding() && closeIn != null) {
            //drift toward the point until close enough, facing it — no targets, no swings
            net.minecraft.world.phys.Vec3 to = closeIn.subtract(position());
            // Only horizontal distance is measured; height is left to the move control through
            // closeIn.y.
            double d = Math.sqrt(to.x * to.x + to.z * to.z);
            if (d > stopAt) {
                // Each tick aims 2 blocks ahead along the flat direction to the point; d is above
                // stopAt here, so the division is by a positive number.
                net.minecraft.world.phys.Vec3 step = position().add(to.x / d * 2.0, 0, to.z / d * 2.0);
                getMoveControl().setWantedPosition(step.x, closeIn.y, step.z, 0.55);
            }
            getLookControl().setLookAt(closeIn.x, closeIn.y + 1.0, closeIn.z);
            if (--roarIn <= 0) {          //a roar at intervals — sometimes audible
                roarIn = 80 + getRandom().nextInt(160);
                level().broadcastEntityEvent(this, EV_ROAR);
                if (getRandom().nextInt(3) == 0) {
                    this.playSound(JotunRegistry.ROAR.get(), 1.4f, 0.7f + getRandom().nextFloat() * 0.25f);
                }
            }
        }
    }

    /** Client side: an action byte arrived — start the animator's timeline. */
    @Override
    public void handleEntityEvent(byte id) {
        // Only codes from EV_SWING to EV_GRASP are taken as actions, so a new EV_* must stay
        // inside that range or the client hands it to the default handler instead of the animator.
        if (id >= EV_SWING && id <= EV_GRASP) {
            clientAction = id;
            clientActionAt = this.tickCount;
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        //a surrounding giant can't be hurt; the king only while his fight state says he is vulnerable
        return surrounding() || (isKing() && king != null && !king.vulnerable())
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // The king's fight state may shrink or fully absorb the damage; if nothing is left, the
        // hit counts as not taken.
        if (isKing() && level() instanceof ServerLevel level && king != null) {
            //the king's fight may reduce or absorb the damage — the remainder lands below
            amount = JotunKing.hurt(this, level, king, source, amount);
            if (amount <= 0.0f) return false;
        }
        return super.hurt(source, amount);
    }

    /** A direct blow for the king's fight, at 1.5x the given damage. */
    void kingStrike(LivingEntity t, float damage, double push) {
        // The king's strike bypasses doHurtTarget, so the giant's attack attributes do not change
        // its damage; only the 1.5 multiplier does.
        if (t.hurt(damageSources().mobAttack(this), damage * 1.5f)) {
            chill(t, 60);
            net.minecraft.world.phys.Vec3 dir = t.position().subtract(position()).normalize();
            t.knockback(push, -dir.x, -dir.z);
        }
    }

    public boolean foeOf(LivingEntity o) {
        return foe(o);
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level) shatter(level);
    }

    /**
     * A giant does not fall — it bursts into ice and powder, with a shatter sound.
     */
    public void shatter(ServerLevel level) {
        net.minecraft.world.level.block.state.BlockState ice =
                net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState();
        double h = getBbHeight(), w = getBbWidth();
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, ice),
                getX(), getY() + h * 0.5, getZ(), 70, w * 0.45, h * 0.35, w * 0.45, 0.2);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.BLUE_ICE.defaultBlockState()),
                getX(), getY() + h * 0.5, getZ(), 30, w * 0.4, h * 0.3, w * 0.4, 0.2);
        level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + h * 0.5, getZ(),
                30, w * 0.5, h * 0.4, w * 0.5, 0.06);
        level.playSound(null, getX(), getY(), getZ(), JotunRegistry.SHATTER.get(),
                SoundSource.HOSTILE, 1.2f, 0.8f + getRandom().nextFloat() * 0.3f);
    }

    /** No death animation: the body is removed 3 ticks after dying. */
    @Override
    protected void tickDeath() {
        // Removal happens only on the server, at the third death tick, and only once.
        if (++deathTime >= 3 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /* --- sound --- */

    @Override
    protected SoundEvent getAmbientSound() {
        return JotunRegistry.ROAR.get();
    }

    public int getAmbientSoundInterval() {
        return 260;
    }

    /* --- misc --- */

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null;         //death is the ice's shatter, not a vanilla groan
    }

    /**
     * The king's voice is lowest, the champion's next; brute and spear share the
     * same pitch, with a little random variation.
     */
    public float getVoicePitch() {
        return (kind() == Kind.KING ? 0.5f : kind() == Kind.CHAMPION ? 0.6f : 0.8f) + (getRandom().nextFloat() - 0.5f) * 0.15f;
    }

    @Override
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        this.playSound(SoundEvents.RAVAGER_STEP, 0.5f, 0.7f);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Since giants are never saved, the trip and kind saved below apply only when the entity
        // is serialized in some other way.
        return false;        //never written to the level save
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean recent) {
        //no drops
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Kind", kind().ordinal());
        tag.putInt("Trip", trip);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The kind read from the save is clamped into the enum range, so a bad tag becomes the
        // nearest valid kind.
        entityData.set(KIND, Mth.clamp(tag.getInt("Kind"), 0, Kind.values().length - 1));
        // A save with no Trip tag leaves the giant outside any encounter, so of() never returns
        // it.
        this.trip = tag.contains("Trip") ? tag.getInt("Trip") : -1;
    }

    /* --- Talker --- */

    @Override
    public net.minecraft.network.chat.Component speakerName() {
        return isKing() ? net.minecraft.network.chat.Component.translatable("entity.melmelix.jotun_king") : getName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        //options have no effect
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        JotunheimTrip.skipLine(player);
    }

    /** The living giants of an encounter within {@code box}. */
    public static List<FrostGiantEntity> of(ServerLevel level, net.minecraft.world.phys.AABB box, int trip) {
        // Only living giants carrying this trip id are returned; giants with trip -1 match only a
        // query for -1.
        return level.getEntitiesOfClass(FrostGiantEntity.class, box, g -> g.trip == trip && g.isAlive());
    }
}
