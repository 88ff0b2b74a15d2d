/*
 * Defines an arena mob whose stats are scaled from a throwaway Brute Frost Giant and whose whole
 * combat behaviour runs through one goal, WarGoal, which each tick dispatches on the synced kind.
 * create() sets the kind, equipment and base attributes; the goal then shares the cooldown fields
 * (chargeCd, throwCd, sweepCd, diveCd) and phase counters (charging, sweeping, diving) with the
 * entity, decrementing them once per tick. Two synced values reach clients: KIND and SHIELD_UP.
 * Action bytes sent with broadcastEntityEvent are stored client-side in clientAction and
 * clientActionAt. On the server, hurt() cuts frontal blows for a raised shield, and die() reports
 * the death to TrialOfTheRelic.foeDown.
 */
package com.melmelix.asgard.trial;

import com.melmelix.pointbreak.jotun.FrostGiantEntity;
import com.melmelix.registry.ModItems;
import com.melmelix.valkyrie.ValkyrieSpearEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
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
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Trial's warriors: four kinds of foe that share one stat base.
 *
 * Stats are DERIVED from the Jotun stat model (FrostGiantEntity.create Brute), dialled up by
 * OVER_GIANT; only the KIND shifts the curve —
 *   SHIELD    : sword and shield, the raised shield cuts frontal blows; charges when another shield stands near
 *   SPEAR     : fragile, hurls spears from range, backs off when the quarry comes close
 *   BERSERKER : most health, hardest blows, fastest; charges and sweeps, quicker still below half health
 *   VALKYRIE  : the only flier — circles the arena, spears from the sky, dives to cut you down
 */
public class TrialWarriorEntity extends Monster {

    /** Multiplier on the Brute Frost Giant's health and damage. */
    public static final double OVER_GIANT = 1.15;

    /**
     * The ordinal of the kind is what is synced in KIND, and kind() maps that int back by
     * position, so the constant order decides which int means which kind.
     */
    public enum Kind { SHIELD, SPEAR, BERSERKER, VALKYRIE }

    /** Base model scale of a warrior. */
    public static final double SCALE = 1.5;

    /**
     * handleEntityEvent treats the whole span 80 to 84 as warrior actions, so any new id must stay
     * inside that span or the range check must widen.
     */
    public static final byte EV_PARRY = 80, EV_CHARGE = 81, EV_SWEEP = 82, EV_THROW = 83, EV_DIVE = 84;

    /**
     * Holds Kind.ordinal(); it defaults to 0, which reads as SHIELD until create sets it.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(TrialWarriorEntity.class, EntityDataSerializers.INT);
    /**
     * Written by the shield logic and cleared in WarGoal.stop; read by hurt() on the server to
     * decide whether the frontal cut applies.
     */
    private static final EntityDataAccessor<Boolean> SHIELD_UP =
            SynchedEntityData.defineId(TrialWarriorEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Last warrior event id received, and the tickCount at which it arrived.
     */
    public byte clientAction;
    /**
     * Starts far in the past so that tickCount minus clientActionAt is large before any event has
     * arrived.
     */
    public int clientActionAt = -1000;

    /**
     * Tick cooldowns, lowered only while WarGoal runs. The starting values delay the first charge
     * by 60 ticks and the first throw by 40. chargeCd is shared by shield and berserker, and
     * sweepCd by strike() and the berserker sweep.
     */
    private int chargeCd = 60, throwCd = 40, sweepCd = 30, diveCd = 80;
    /**
     * flyT drives the valkyrie's hover wobble. A nonzero charging, sweeping or diving is the
     * number of ticks left in that phase, and while it lasts the phase takes the whole tick.
     */
    private int flyT, charging, sweeping, diving;
    /**
     * Fixed when a dive starts, so the dive heads for where the quarry was, not where it moves.
     */
    private Vec3 diveAt;
    /**
     * Advances 0.03 radians a tick, so one lap of the arena takes about 209 ticks.
     */
    private double hoverAngle;

    public TrialWarriorEntity(EntityType<? extends TrialWarriorEntity> type, Level level) {
        super(type, level);
        // No experience on death; persistence keeps the warrior from despawning.
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Defaults only: create overwrites max health, attack damage, scale and speed, while armour,
     * knockback, follow range and step height keep these values.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 180.0).add(Attributes.ATTACK_DAMAGE, 13.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0).add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0).add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    /** Build a warrior of one kind at a spot of the arena and arm him for it. */
    public static TrialWarriorEntity create(Level level, Vec3 at, float yaw, Kind kind) {
        // Kind is set straight after construction, before any code below reads kind().
        TrialWarriorEntity e = new TrialWarriorEntity(TrialRegistry.WARRIOR.get(), level);
        e.entityData.set(KIND, kind.ordinal());
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);

        // Base = the Jotun curve, dialled up by OVER_GIANT; the kind multiplies around it:
        // hp ×, dmg ×, scale ×, speed.
        FrostGiantEntity ref = FrostGiantEntity.create(level, FrostGiantEntity.Kind.BRUTE, at, yaw, -1);
        // The Brute is built only to read its max health and attack damage, then discarded. For
        // example, a Brute with 200 health gives 230 here, and a berserker then gets 230 × 2.2 =
        // 506.
        double hp = ref.getMaxHealth() * OVER_GIANT, dmg = ref.getAttributeValue(Attributes.ATTACK_DAMAGE) * OVER_GIANT;
        ref.discard();
        // SHIELD and VALKYRIE keep scale 1.5 and speed 0.33; only SPEAR and BERSERKER override
        // them.
        double scale = SCALE, speed = 0.33;
        switch (kind) {
            case SHIELD -> {
                // the Jotun, but a wall — sword and shield, with an uru helm
                hp *= 1.2;
                e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.URU_SWORD.get()));
                e.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                e.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.URU_HELMET.get()));
            }
            case SPEAR -> {
                // lighter, quicker, deadly from range
                hp *= 0.8; dmg *= 0.9; speed = 0.35;
                e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
            }
            case BERSERKER -> {
                // more health, harder blows, faster, bigger, dressed for the slaughter
                hp *= 2.2; dmg *= 1.4; scale *= 1.35; speed = 0.36;
                e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.URU_AXE.get()));
                e.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.URU_AXE.get()));
                e.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.URU_CHESTPLATE.get()));
            }
            // Everything not matched above lands here, which with the current constants is only
            // VALKYRIE.
            default -> {
                // valkyrie — an elite in her own plate, no gravity: the flying host
                hp *= 0.9;
                // Without gravity the entity moves only by the velocity that travel() applies,
                // which the valkyrie goal sets every tick.
                e.setNoGravity(true);
                e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
                e.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.VALKYRIE_HELMET.get()));
                e.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.VALKYRIE_CHESTPLATE.get()));
                e.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.VALKYRIE_LEGGINGS.get()));
                e.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.VALKYRIE_BOOTS.get()));
            }
        }
        set(e, Attributes.MAX_HEALTH, hp);
        set(e, Attributes.ATTACK_DAMAGE, dmg);
        set(e, Attributes.SCALE, scale);
        set(e, Attributes.MOVEMENT_SPEED, speed);

        // Zero chance in every slot, so no weapon or armour drops; dropCustomDeathLoot is also
        // empty.
        for (EquipmentSlot s : EquipmentSlot.values()) e.setDropChance(s, 0f);
        // Health is still the constructor's value from the old maximum, so it is refilled to the
        // new maximum; raising only the base would leave a berserker partly wounded.
        e.setHealth(e.getMaxHealth());
        return e;
    }

    /**
     * An entity without the attribute is silently skipped.
     */
    private static void set(LivingEntity e, Holder<Attribute> a, double v) {
        AttributeInstance i = e.getAttribute(a);
        if (i != null) i.setBaseValue(v);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, 0);
        builder.define(SHIELD_UP, false);
    }

    /**
     * An out-of-range synced value falls back to SHIELD instead of throwing.
     */
    public Kind kind() {
        Kind[] all = Kind.values();
        int i = entityData.get(KIND);
        return i >= 0 && i < all.length ? all[i] : Kind.SHIELD;
    }

    public boolean shieldUp() { return entityData.get(SHIELD_UP); }

    public boolean flier() { return kind() == Kind.VALKYRIE; }

    /**
     * WarGoal claims MOVE and LOOK, so the look goals at priority 7 and 8 run only while there is
     * no living target. HurtByTargetGoal ignores damage from other warriors, so they never turn on
     * each other. The player targeter checks every 10 ticks on average, needs sight, and skips
     * creative and spectator players.
     */
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new WarGoal());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this, TrialWarriorEntity.class));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator()));
    }

    /** Anything alive that is not us, an ally, or a creative/spectating player. */
    boolean foe(LivingEntity o) {
        // Used as the entity filter for the sweep and the dive cut, so allies inside the swing are
        // never hit.
        return o != this && o.isAlive()
                && !(o instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                && !isAlliedTo(o);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Warriors, spirit pegasi, Cerberus and Frost Giants count as allies, which keeps them out
        // of every area attack that filters through foe().
        return other instanceof TrialWarriorEntity || other instanceof SpiritPegasusEntity
                || other instanceof CerberusEntity
                || other instanceof FrostGiantEntity
                || super.isAlliedTo(other);
    }

    // ---- the war ------------------------------------------------------------------------------

    /** The shield-wall's standing ground: a line between the quarry and the arena centre, each shieldman his fixed file. */
    private Vec3 wallSpot(LivingEntity t) {
        // Gathers live shield warriors within 24 blocks, this one included, and uses this one's
        // position in the list as its file index.
        List<TrialWarriorEntity> wall = level().getEntitiesOfClass(TrialWarriorEntity.class,
                getBoundingBox().inflate(24), w -> w.kind() == Kind.SHIELD && w.isAlive());
        // Clamping n to at least 1 keeps the centring term defined even when the list comes back
        // empty.
        int idx = 0, n = Math.max(1, wall.size());
        for (int i = 0; i < wall.size(); i++) if (wall.get(i) == this) idx = i;
        Vec3 c = TrialArena.centre();
        Vec3 f = new Vec3(t.getX() - c.x, 0, t.getZ() - c.z);
        // A quarry standing on the arena centre gives no direction, so +Z is used instead.
        if (f.lengthSqr() < 0.01) f = new Vec3(0, 0, 1); else f = f.normalize();
        Vec3 right = new Vec3(-f.z, 0, f.x);
        Vec3 base = t.position().subtract(f.scale(5.5));
        // Files are spread 2.2 blocks apart and centred on the line; with n = 3, indices 0, 1 and
        // 2 get offsets of −2.2, 0 and +2.2.
        return base.add(right.scale((idx - (n - 1) / 2.0) * 2.2));
    }

    /**
     * One goal for all kinds: it owns movement and looking while a live target exists and hands
     * each tick to the routine for this warrior's kind.
     */
    private final class WarGoal extends Goal {
        private int repath;

        WarGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * There is no canContinueToUse override, so the goal keeps running only while this check
         * holds.
         */
        @Override public boolean canUse() { return getTarget() != null && getTarget().isAlive(); }
        /**
         * Ticking every game tick keeps every cooldown and phase counter in whole-tick units.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void stop() {
            getNavigation().stop();
            entityData.set(SHIELD_UP, false);
            // A flier keeps moving with its last velocity because travel() has no friction or
            // gravity for it, so its motion is zeroed.
            if (flier()) setDeltaMovement(Vec3.ZERO);
        }

        @Override
        public void tick() {
            LivingEntity t = TrialWarriorEntity.this.getTarget();
            if (t == null) return;
            // Goals tick only in the server world, so this cast holds.
            ServerLevel level = (ServerLevel) TrialWarriorEntity.this.level();
            double d = TrialWarriorEntity.this.distanceTo(t);
            TrialWarriorEntity.this.getLookControl().setLookAt(t, 30, 30);
            switch (TrialWarriorEntity.this.kind()) {
                case SHIELD -> shield(level, t, d);
                case SPEAR -> spear(level, t, d);
                case BERSERKER -> berserker(level, t, d);
                default -> valkyrie(level, t, d);
            }
        }

        /** The wall: stand, shield up, strike the close. With another shield beside him he breaks off to charge shoulder-down. */
        private void shield(ServerLevel level, LivingEntity t, double d) {
            // Counts down even during a charge; a charge that runs out without contact keeps the
            // cooldown set when it began.
            chargeCd--;
            // The charge steers at the quarry every tick and keeps the current vertical speed, so
            // gravity still acts.
            if (charging > 0) { // braced shoulder-down charge
                charging--;
                Vec3 to = new Vec3(t.getX() - getX(), 0, t.getZ() - getZ()).normalize();
                setDeltaMovement(new Vec3(to.x * 0.55, getDeltaMovement().y, to.z * 0.55));
                // Forces the new velocity to be sent to clients on this tick.
                hurtMarked = true;
                // Contact within 2.6 blocks deals 0.8× attack damage, throws the quarry 1.6
                // sideways and 0.5 up, and ends the charge with a fresh 100 to 159 tick cooldown.
                if (d < 2.6) {
                    t.hurt(damageSources().mobAttack(TrialWarriorEntity.this),
                            (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8f);
                    t.push(to.x * 1.6, 0.5, to.z * 1.6);
                    t.hurtMarked = true;
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.5f, 0.6f);
                    charging = 0;
                    chargeCd = 100 + random.nextInt(60);
                }
                return;
            }
            // shield up whenever the quarry is within 12 blocks
            entityData.set(SHIELD_UP, d < 12);
            // At least one other living shield must stand within 5 blocks before this one may
            // charge.
            boolean together = level.getEntitiesOfClass(TrialWarriorEntity.class,
                    getBoundingBox().inflate(5), w -> w != TrialWarriorEntity.this && w.kind() == Kind.SHIELD && w.isAlive())
                    .size() >= 1;
            // Charges only from 4 to 14 blocks away, and for at most 30 ticks.
            if (chargeCd <= 0 && together && d > 4 && d < 14) {
                charging = 30;
                chargeCd = 100 + random.nextInt(60);
                level().broadcastEntityEvent(TrialWarriorEntity.this, EV_CHARGE);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8f, 1.6f);
                return;
            }
            // Inside 2.8 blocks he stops and strikes; otherwise he re-paths to his wall file every
            // 10 ticks.
            if (d < 2.8) {
                getNavigation().stop();
                strike(level, t, 1.0f);
            } else if (--repath <= 0) {
                repath = 10;
                Vec3 spot = wallSpot(t);
                getNavigation().moveTo(spot.x, spot.y, spot.z, 1.0);
            }
        }

        /** The skirmisher: hurl the spear, back off to stay outside the reach, close in when too far. */
        private void spear(ServerLevel level, LivingEntity t, double d) {
            throwCd--;
            // Inside 3 blocks the spear fights in melee for 0.9× damage and does nothing else that
            // tick.
            if (d < 3) {
                getNavigation().stop();
                strike(level, t, 0.9f);
                return;
            }
            // Distance bands: under 7 he retreats, over 16 he closes in, and from 7 to 16 he holds
            // still. In any of the three he still throws if the cooldown has run out.
            if (d < 7) { // too close to throw safely — fade back
                if (--repath <= 0) {
                    repath = 8;
                    // The retreat point is 6 blocks directly away from the quarry, recomputed
                    // every 8 ticks.
                    Vec3 away = position().subtract(t.position()).normalize().scale(6).add(position());
                    getNavigation().moveTo(away.x, away.y, away.z, 1.1);
                }
            } else if (d > 16) {
                if (--repath <= 0) { repath = 10; getNavigation().moveTo(t, 1.0); }
            } else {
                getNavigation().stop(); // holding the throwing range
            }
            // Needs line of sight and under 24 blocks; the next throw comes 45 to 74 ticks later.
            if (throwCd <= 0 && d < 24 && TrialWarriorEntity.this.hasLineOfSight(t)) {
                throwSpear(level, t);
                throwCd = 45 + random.nextInt(30);
            }
        }

        /** The wrecking ball: charges from range, sweeps up close; below half health he charges and swings faster. */
        private void berserker(ServerLevel level, LivingEntity t, double d) {
            // Both cooldowns tick on every call, including during a sweep or a charge.
            sweepCd--;
            chargeCd--;
            // Rage below half health speeds up the charge, the chase, the charge cooldown and the
            // sweep cooldown.
            boolean rage = TrialWarriorEntity.this.getHealth() < TrialWarriorEntity.this.getMaxHealth() * 0.5f;
            // The sweep phase lasts 12 ticks and the blow lands when the counter reaches 6, which
            // is six ticks of wind-up followed by six of recovery.
            if (sweeping > 0) { // wind-up → the wide cleave
                sweeping--;
                if (sweeping == 6) sweep(level, t);
                return;
            }
            if (charging > 0) {
                charging--;
                Vec3 to = new Vec3(t.getX() - getX(), 0, t.getZ() - getZ()).normalize();
                // Charge speed is 0.55 blocks a tick, or 0.7 in rage.
                setDeltaMovement(new Vec3(to.x * (rage ? 0.7 : 0.55), getDeltaMovement().y, to.z * (rage ? 0.7 : 0.55)));
                hurtMarked = true;
                // Charge contact within 3.2 blocks goes straight into a sweep without checking or
                // resetting sweepCd.
                if (d < 3.2) {
                    charging = 0;
                    sweeping = 12;
                    level().broadcastEntityEvent(TrialWarriorEntity.this, EV_SWEEP);
                }
                return;
            }
            // Charges only from 6 to 18 blocks away, for at most 36 ticks; the cooldown of 70 or
            // 110 ticks starts at launch.
            if (chargeCd <= 0 && d > 6 && d < 18) {
                charging = 36;
                level().broadcastEntityEvent(TrialWarriorEntity.this, EV_CHARGE);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2f, 1.1f);
                chargeCd = rage ? 70 : 110;
                return;
            }
            if (d < 3.6) {
                getNavigation().stop();
                // Swings every 24 or 36 ticks when close; in between he just stands.
                if (sweepCd <= 0) { // start the sweep wind-up
                    sweeping = 12;
                    sweepCd = rage ? 24 : 36;
                    level().broadcastEntityEvent(TrialWarriorEntity.this, EV_SWEEP);
                }
            } else if (--repath <= 0) {
                repath = 8;
                getNavigation().moveTo(t, rage ? 1.3 : 1.1);
            }
        }

        /** The hunter of the sky: circles high, throws down on you, stoops to cut and climbs away. */
        private void valkyrie(ServerLevel level, LivingEntity t, double d) {
            // All three counters tick before the dive check, so throw and dive cooldowns keep
            // running during a dive.
            flyT++;
            throwCd--;
            diveCd--;
            // Movement is set directly as velocity, so pathfinding is kept off.
            getNavigation().stop();
            Vec3 c = TrialArena.centre();
            // The arena centre's height is the reference for hover altitude.
            double floor = c.y;
            if (diving > 0) {
                diving--;
                // diveAt is only null before the first dive; in that case the ticks pass with no
                // movement.
                if (diveAt != null) {
                    Vec3 to = diveAt.subtract(position());
                    double len = to.length();
                    // Steps toward diveAt at up to 1.3 blocks a tick; the min/max ratio shortens
                    // the last step to the remaining distance, so 10 blocks away moves 1.3 and 0.5
                    // blocks away moves 0.5.
                    setDeltaMovement(to.scale(Math.min(1.3, len) / Math.max(len, 0.001)));
                    faceDelta();
                    // The cut fires within 2.2 blocks of the point, or at the latest on the 29th
                    // dive tick when the counter falls below 8. Only the cut sets the next dive
                    // cooldown of 90 to 149 ticks.
                    if (len < 2.2 || diving < 8) { // the cut, on the way down
                        // Hits every foe in a box 2.8 wide and 2.5 tall around her for 1.2×
                        // damage, pushing each one in proportion to its offset.
                        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(position(), position()).inflate(2.8, 2.5, 2.8), TrialWarriorEntity.this::foe)) {
                            v.hurt(damageSources().mobAttack(TrialWarriorEntity.this),
                                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.2f);
                            v.push((v.getX() - getX()) * 0.4, 0.4, (v.getZ() - getZ()) * 0.4);
                            v.hurtMarked = true;
                        }
                        level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.5f, 0.9f);
                        diving = 0;
                        diveCd = 90 + random.nextInt(60);
                    }
                }
                return;
            }
            // circle the field at height: near centre, sliding in and out, never landing
            hoverAngle += 0.03;
            // The radius swings between 7 and 15 over about 126 ticks; the height bobs 1.5 around
            // floor + 8 over about 79 ticks.
            double r = 11 + Math.sin(flyT * 0.05) * 4;
            Vec3 want = new Vec3(c.x + Math.cos(hoverAngle) * r, floor + 8 + Math.sin(flyT * 0.08) * 1.5,
                    c.z + Math.sin(hoverAngle) * r);
            Vec3 to = want.subtract(position());
            double len = to.length();
            // Hover speed is capped at 0.45 blocks a tick, with the same shortened final step as
            // the dive.
            setDeltaMovement(to.scale(Math.min(0.45, len) / Math.max(len, 0.001)));
            faceDelta();
            // Unlike the spear kind, the valkyrie throws without a line-of-sight check.
            if (throwCd <= 0 && d < 26) {
                throwSpear(level, t);
                throwCd = 50 + random.nextInt(30);
            }
            // The early return during a dive keeps a new dive from starting until the cut resets
            // diveCd.
            if (diveCd <= 0 && d < 20) {
                diveAt = t.position().add(0, 0.8, 0);
                diving = 36;
                level().broadcastEntityEvent(TrialWarriorEntity.this, EV_DIVE);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 1.5f, 1.3f);
            }
        }

        private void faceDelta() {
            Vec3 v = getDeltaMovement();
            // Below 0.01 blocks a tick of horizontal speed the heading is left alone, so hovering
            // in place does not spin her.
            if (v.horizontalDistanceSqr() > 1e-4) {
                // atan2 in degrees minus 90 turns a velocity into the game's yaw, where 0 faces
                // +Z; rotLerp closes 30% of the gap each tick.
                float yaw = (float) (Mth.atan2(v.z, v.x) * (180F / Math.PI)) - 90F;
                setYRot(Mth.rotLerp(0.3F, getYRot(), yaw));
                setYBodyRot(getYRot());
            }
        }

        private void strike(ServerLevel level, LivingEntity t, float k) {
            // Post-decrement means that after a strike 22 calls are skipped and the 23rd strikes.
            // The counter only moves while strike is called, which is only in melee range.
            if (sweepCd-- > 0) return;
            sweepCd = 22;
            TrialWarriorEntity.this.swing(InteractionHand.MAIN_HAND);
            t.hurt(damageSources().mobAttack(TrialWarriorEntity.this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * k);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.0f, 0.8f);
        }

        private void sweep(ServerLevel level, LivingEntity t) {
            TrialWarriorEntity.this.swing(InteractionHand.MAIN_HAND);
            double yaw = Math.toRadians(yBodyRot);
            // With the game's yaw convention, yaw 0 gives a forward vector of +Z.
            Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(4.5, 2.0, 4.5), TrialWarriorEntity.this::foe)) {
                Vec3 to = new Vec3(v.getX() - getX(), 0, v.getZ() - getZ());
                // Hits foes almost on top of him, or those whose direction has a cosine above 0.2
                // with the facing, about 78° to either side.
                if (to.length() < 0.5 || fwd.dot(to.normalize()) > 0.2) {
                    v.hurt(damageSources().mobAttack(TrialWarriorEntity.this),
                            (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.15f);
                    Vec3 away = to.normalize();
                    v.push(away.x * 1.0, 0.35, away.z * 1.0);
                    v.hurtMarked = true;
                }
            }
            // Three sweep particles spread around a point 2 blocks ahead at chest height.
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, getX() + fwd.x * 2, getY() + 1.5, getZ() + fwd.z * 2, 3, 1.5, 0.3, 1.5, 0);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.6f, 0.7f);
        }

        private void throwSpear(ServerLevel level, LivingEntity t) {
            TrialWarriorEntity.this.level().broadcastEntityEvent(TrialWarriorEntity.this, EV_THROW);
            TrialWarriorEntity.this.swing(InteractionHand.MAIN_HAND);
            ValkyrieSpearEntity spear = new ValkyrieSpearEntity(level, TrialWarriorEntity.this,
                    new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
            // The thrown spear cannot be picked up.
            spear.pickup = AbstractArrow.Pickup.DISALLOWED;
            Vec3 from = TrialWarriorEntity.this.getEyePosition().subtract(0, 0.2, 0);
            spear.setPos(from);
            // lead the quarry by six ticks of its motion, aimed at mid-body
            Vec3 lead = t.position().add(t.getDeltaMovement().scale(6)).add(0, t.getBbHeight() * 0.5, 0);
            double dx = lead.x - from.x, dy = lead.y - from.y, dz = lead.z - from.z;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // Raises the aim by 7% of the flat distance to make up for the drop, so a 20 block
            // throw aims 1.4 blocks high. The speed is 2.3 and the spread 2.0.
            spear.shoot(dx, dy + flat * 0.07, dz, 2.3f, 2.0f);
            level.addFreshEntity(spear);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.0f, 0.9f);
        }
    }

    // ---- body ---------------------------------------------------------------------------------

    @Override
    public void travel(Vec3 input) {
        // A flier moves by its velocity alone on the server, with no friction or gravity, so the
        // velocity set by the goal persists until something changes it.
        if (flier()) {
            if (!level().isClientSide) this.move(MoverType.SELF, this.getDeltaMovement());
            return;
        }
        super.travel(input);
    }

    /** The raised shield turns the blow: frontal hits from a source entity are cut to a third. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Applies only on the server, to a shield warrior with the shield raised, when the damage
        // has an attacking entity and does not bypass invulnerability. For projectiles the
        // attacking entity is the shooter, so the shooter's position decides the side.
        if (!level().isClientSide && kind() == Kind.SHIELD && shieldUp() && source.getEntity() != null
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            Vec3 to = source.getEntity().position().subtract(position());
            double yaw = Math.toRadians(yBodyRot);
            Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // Frontal means the attacker's cosine to the facing is above 0.35, about 69° to either
            // side; a 30 damage blow becomes 9.9.
            if (to.length() > 0.1 && fwd.dot(new Vec3(to.x, 0, to.z).normalize()) > 0.35) {
                amount *= 0.33f;
                level().broadcastEntityEvent(this, EV_PARRY);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.2f, 1.0f);
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float mul, DamageSource source) { return false; }

    @Override
    public void handleEntityEvent(byte id) {
        // Warrior action ids are recorded for the client instead of passing to the default
        // handler.
        if (id >= EV_PARRY && id <= EV_DIVE) {
            clientAction = id;
            clientActionAt = tickCount;
        } else super.handleEntityEvent(id);
    }

    @Override
    public void die(DamageSource source) {
        // The trial is told of each death only in the server world, after the normal death
        // handling.
        super.die(source);
        if (level() instanceof ServerLevel) {
            TrialOfTheRelic.foeDown(this);
        }
    }

    // ---- never saved, never despawned, no loot ------------------------------------------------

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected boolean shouldDespawnInPeaceful() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {}

    /**
     * Player hurt and death sounds are used in place of the default monster ones.
     */
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PLAYER_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }
}
