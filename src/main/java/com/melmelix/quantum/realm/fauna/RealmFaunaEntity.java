/*
 * Runs every species of realm fauna through one mob class whose behaviour branches on the species
 * looked up from its entity type: fliers lose gravity and steer with FlightGoal and their own
 * travel damping, swimmers get smooth swimming controls, water navigation and custom air handling,
 * and ground kinds get vanilla goals plus EcoGoal and an optional PounceGoal. On the server,
 * aiStep calls the EcoBrain's think every ten ticks, staggered by entity id, and EcoGoal and
 * FlightGoal read the brain's act number and goal position to decide where to move. Two synced
 * values, a variant index and an ECO bit set, carry state to clients, where aiStep only spawns
 * particles. The combat hooks hurt, doHurtTarget and die apply species flag effects such as
 * rallying kin, teleporting, status effects on hit and a cloud on death.
 */
package com.melmelix.quantum.realm.fauna;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The realm's inhabitants — one entity class for every species, shaped by its
 * {@link FaunaSpecies}. Each mob periodically runs an {@link EcoBrain} that picks a habitat
 * act (carried out by the {@link EcoGoal}) and keeps a synced {@code ECO} posture
 * (resting/grazing/alert/dug-in/frozen). Airborne kinds fly with their own goal,
 * swimmers get water navigation and air handling.
 */
public class RealmFaunaEntity extends PathfinderMob {

    /**
     * Synced variant index, saved under "Variant"; readers should go through variant(), which
     * clamps it to the species' range.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(RealmFaunaEntity.class, EntityDataSerializers.INT);
    /**
     * Synced posture bit set: bits 1, 2, 4, 8 and 16 are read by resting, grazing, alert, dugIn
     * and frozen, and it is written through ecoFlags.
     */
    private static final EntityDataAccessor<Byte> ECO =
            SynchedEntityData.defineId(RealmFaunaEntity.class, EntityDataSerializers.BYTE);

    /**
     * Resolved lazily by species() because the Mob super constructor already calls
     * createNavigation and registerGoals, which need the species before any field of this class
     * could be initialised.
     */
    private FaunaSpecies species;

    /**
     * Created on first use by brain() for the same reason as the species: super-constructor
     * callbacks and saved-data loading can reach it early.
     */
    private EcoBrain brain;

    private Vec3 aim;       // wander waypoint for flight
    /**
     * Set to 80 by hurt and counted down only inside FlightGoal; while it is positive a flier
     * ignores the brain's act and wanders, and ambient fliers speed up and climb.
     */
    private int fleeing;    // ticks left fleeing after being hurt
    /**
     * Set to 24 after each flight strike and decremented in the server branch of aiStep; a strike
     * needs it at zero.
     */
    private int strikeCd;   // flight strike cooldown
    /**
     * Set to 100 after a successful teleport in hurt; it stays zero when all placement tries fail.
     */
    private int blinkCd;    // teleport cooldown
    /**
     * Set to 70 when a pounce starts; PounceGoal cannot start again until it is back to zero.
     */
    private int leapCd;     // pounce cooldown
    /**
     * Set to 26 to 39 ticks after a strike and counted down in FlightGoal; while positive the
     * flier skips the chase branch and follows its peel-off waypoint.
     */
    private int backOff;    // breathing room after a flight strike before closing in again

    public RealmFaunaEntity(EntityType<? extends RealmFaunaEntity> type, Level level) {
        super(type, level);
        // Goes through species() rather than the field because registerGoals and createNavigation
        // have already run during super(...).
        FaunaSpecies s = species();
        if (s.airborne()) {
            setNoGravity(true);
        } else if (s.swims()) {
            // Swimmers replace the default controls so they pitch and turn smoothly under water;
            // fliers keep default controls because FlightGoal sets their velocity and yaw
            // directly.
            moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.06f, 0.1f, true);
            lookControl = new SmoothSwimmingLookControl(this, 10);
        }
        xpReward = s.xp();
    }

    /**
     * Returns the cached species, or looks it up from the entity type once and falls back to the
     * first entry of FaunaTable.ALL when the registry has none, so later callers never see the
     * field null.
     */
    public FaunaSpecies species() {
        if (species == null) {
            species = FaunaRegistry.species(getType());
            if (species == null) species = FaunaTable.ALL[0];
        }
        return species;
    }

    EcoBrain brain() {
        if (brain == null) brain = new EcoBrain(this);
        return brain;
    }

    /** This kind's habitat agenda. */
    public FaunaEcology ecology() {
        // Looked up by species id on every call; nothing is cached here.
        return FaunaEcoTable.of(species().id());
    }

    public boolean eco(int flag) { return (entityData.get(ECO) & flag) != 0; }
    /**
     * Writes only when the byte differs, so repeated calls with the same posture do not mark the
     * data dirty and resend it; flags are cut to a byte, so for example 20 becomes alert plus
     * frozen.
     */
    void ecoFlags(int flags) { if (entityData.get(ECO) != (byte) flags) entityData.set(ECO, (byte) flags); }
    public boolean resting() { return eco(1); }
    public boolean grazing() { return eco(2); }
    public boolean alert() { return eco(4); }
    public boolean dugIn() { return eco(8); }
    public boolean frozen() { return eco(16); }

    /** Settles this mob at the given position. */
    public void settle(BlockPos at) { brain().settle(at); }

    public int variant() {
        // Clamps the stored index into 0 to variants minus one: with 3 variants a stored 5 reads
        // as 2, and with 0 variants everything reads as 0.
        return Mth.clamp(entityData.get(VARIANT), 0, Math.max(0, species().variants() - 1));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(VARIANT, 0);
        b.define(ECO, (byte) 0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves the raw unclamped index; the brain adds its own keys to the same tag.
        tag.putInt("Variant", entityData.get(VARIANT));
        brain().save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(VARIANT, tag.getInt("Variant"));
        // Loading order mirrors saving: variant first, then the brain state from the same tag.
        brain().load(tag);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        // Picks a uniform variant on spawn; Math.max keeps nextInt from receiving zero when a
        // species lists no variants.
        entityData.set(VARIANT, random.nextInt(Math.max(1, species().variants())));
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Swimmers path through water only; everything else, fliers included, keeps the default
        // ground navigation.
        return species().swims()
                ? new WaterBoundPathNavigation(this, level)
                : super.createNavigation(level);
    }

    @Override
    protected void registerGoals() {
        final FaunaSpecies s = species();
        // Ambient species never get melee or target goals; they panic or fly instead.
        final boolean fights = !s.ambient();
        if (s.airborne()) {
            // Fliers get a single movement goal whose canUse is always true, so no other movement
            // goal is registered for them.
            goalSelector.addGoal(1, new FlightGoal());
        } else if (s.swims()) {
            if (fights) goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.3D, true));
            else goalSelector.addGoal(1, new PanicGoal(this, 1.6D));
            goalSelector.addGoal(3, new EcoGoal());
            goalSelector.addGoal(4, new RandomSwimmingGoal(this, 1.0D, 20));
        } else {
            // Lower numbers win when goals compete for the same flags, so swimming up, pouncing
            // and melee outrank avoidance, habitat acts and strolling.
            goalSelector.addGoal(0, new FloatGoal(this));
            // Species flag 32 enables the pounce, ranked above melee so a leap can start while the
            // mob is chasing.
            if (s.has(32)) goalSelector.addGoal(1, new PounceGoal());
            if (fights) goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25D, true));
            else goalSelector.addGoal(2, new PanicGoal(this, 1.6D));
            // Flag 2048 makes the mob keep 7 blocks from players while it has no target, walking
            // at 1.0 and sprinting at 1.4; creative and spectator players are ignored.
            if (s.has(2048)) goalSelector.addGoal(3, new AvoidEntityGoal<>(this,
                    Player.class, e -> getTarget() == null, 7.0F, 1.0D, 1.4D,
                    e -> !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
            // EcoGoal sits below combat and avoidance, and its own canUse also refuses while a
            // target is set.
            goalSelector.addGoal(4, new EcoGoal());
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        }
        if (fights) {
            // Every fighting species retaliates; only hostile ones also seek players unprompted.
            targetSelector.addGoal(1, new HurtByTargetGoal(this));
            if (s.hostile()) {
                // Checks roughly one tick in ten and needs line of sight; swimmers only pick
                // players who are in water, the brain must wake for the player, and a frozen mob
                // picks nobody.
                targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true,
                        false, e -> (!species().swims() || e.isInWater()) && brain().wakesFor(e)
                                && !frozen()));
            }
        }
    }

    // --- tick ------------------------------------------------------------

    @Override
    public void aiStep() {
        // Vanilla AI and movement run first on both sides; the rest splits into client visuals and
        // server logic.
        super.aiStep();
        final FaunaSpecies s = species();
        if (level().isClientSide) {
            // About one client tick in eight emits a mote, a small flame for species with flag
            // 1024 and a glow otherwise.
            if (s.has(4096) && random.nextInt(8) == 0) {
                ParticleOptions mote = s.has(1024)
                        ? ParticleTypes.SMALL_FLAME : ParticleTypes.GLOW;
                level().addParticle(mote, getRandomX(0.6D), getRandomY(), getRandomZ(0.6D),
                        0.0D, 0.01D, 0.0D);
            }
            if (dugIn() && random.nextInt(12) == 0) {
                level().addParticle(ParticleTypes.POOF, getRandomX(0.5D), getY() + 0.1D,
                        getRandomZ(0.5D), 0.0D, 0.02D, 0.0D);
            }
            // Clients stop here, so cooldowns and brain thinking run only on the server.
            return;
        }
        // The habitat read, throttled and staggered by id so not every mob thinks on the same tick.
        if ((tickCount + getId()) % 10 == 0) brain().think();

        if (frozen() && !species().airborne()) {
            // Frozen ground mobs stand still; fliers are exempt and keep drifting.
            getNavigation().stop();
            // Only horizontal motion is zeroed so the mob still falls or settles under gravity.
            setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        }
        // All three cooldowns count down once per server tick here.
        if (strikeCd > 0) strikeCd--;
        if (blinkCd > 0) blinkCd--;
        if (leapCd > 0) leapCd--;
    }

    /** Swimmers refill their air in water and drown slowly out of it. */
    @Override
    public void baseTick() {
        // Air is read before super.baseTick so any change vanilla makes to a swimmer's air supply
        // this tick is replaced by the value computed below.
        int air = getAirSupply();
        super.baseTick();
        if (species().swims() && isAlive()) {
            if (isInWaterOrBubble()) {
                setAirSupply(300);
            } else {
                // Out of water the supply drops by one per tick from its pre-tick value; from a
                // full 300 it takes 320 ticks to reach -20, then each further 20 ticks deals
                // another 2 drowning damage.
                setAirSupply(air - 1);
                if (getAirSupply() == -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            }
        }
    }

    @Override
    protected int decreaseAirSupply(int air) {
        // Leaves a swimmer's air untouched during vanilla's underwater handling, so only the
        // override above changes it.
        return species().swims() ? air : super.decreaseAirSupply(air);
    }

    @Override
    public boolean isPushedByFluid() { return !species().swims(); }

    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // Swimmers only need no overlapping entities, which lets them spawn inside water instead
        // of being refused by the default check.
        return species().swims()
                ? level.isUnobstructed(this)
                : super.checkSpawnObstruction(level);
    }

    @Override
    public void travel(Vec3 input) {
        FaunaSpecies s = species();
        if (s.airborne()) {
            // Fliers ignore the input vector and move by the velocity FlightGoal set; with no
            // gravity and a 0.94 drag per tick, speed halves in about 11 ticks.
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.94D));
            calculateEntityAnimation(false);
        } else if (s.swims() && isControlledByLocalInstance() && isInWater()) {
            moveRelative(getSpeed(), input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.9D));
        } else {
            super.travel(input);
        }
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Fliers never accumulate fall distance damage, neither while falling nor on landing.
        if (!species().airborne()) super.checkFallDamage(y, onGround, state, pos);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return !species().airborne() && super.causeFallDamage(distance, multiplier, source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Vanilla decides first; the reactions below run only on the server and only when damage
        // actually landed.
        boolean hurt = super.hurt(source, amount);
        if (!hurt || level().isClientSide) return hurt;
        FaunaSpecies s = species();
        // Start fleeing, alarm non-hostile kinds, rally nearby kin against the attacker
        // and, for teleporting kinds, blink away.
        fleeing = 80;
        // Dropping the waypoint makes a wandering flier choose a fresh one next tick.
        aim = null;
        // Only non-hostile species are alarmed, and only when an entity caused the damage; the
        // brain receives the attacker's position.
        if (source.getEntity() != null && !species().hostile()) brain().alarmed(source.getEntity().position());

        // Flag 64 rallies untargeted kin of the same type within 14 blocks horizontally and 6
        // vertically against a living attacker, unless that attacker is a creative or spectator
        // player.
        if (s.has(64) && source.getEntity() instanceof LivingEntity foe
                && (!(foe instanceof Player p) || (!p.isCreative() && !p.isSpectator()))) {
            List<RealmFaunaEntity> kin = level().getEntitiesOfClass(RealmFaunaEntity.class,
                    getBoundingBox().inflate(14.0D, 6.0D, 14.0D),
                    e -> e != this && e.getType() == getType() && e.getTarget() == null);
            for (RealmFaunaEntity e : kin) e.setTarget(foe);
        }
        // Flag 128 teleports: up to eight random tries at 4 to 8 blocks away; the first spot that
        // passes both checks wins and the rest are skipped.
        if (s.has(128) && blinkCd == 0 && isAlive()
                && level() instanceof ServerLevel sl) {
            // Teleport: particles where it stood and where it lands.
            for (int i = 0; i < 8; i++) {
                double a = random.nextDouble() * Math.PI * 2.0D;
                double d = 4.0D + random.nextDouble() * 4.0D;
                double x = getX() + Math.cos(a) * d;
                double z = getZ() + Math.sin(a) * d;
                // Fliers land 0 to 2 blocks above their current height; ground kinds land on the
                // surface from the heightmap at that column.
                double y = s.airborne() ? getY() + random.nextDouble() * 2.0D
                        : sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                Mth.floor(x), Mth.floor(z));
                // A spot more than 6 blocks above or below is rejected, as is one where the moved
                // bounding box would collide.
                if (Math.abs(y - getY()) > 6.0D) continue;
                if (!sl.noCollision(this, getBoundingBox().move(x - getX(), y - getY(), z - getZ())))
                    continue;
                sl.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5D), getZ(),
                        14, 0.3D, 0.3D, 0.3D, 0.2D);
                teleportTo(x, y, z);
                sl.sendParticles(ParticleTypes.PORTAL, x, y + getBbHeight() * 0.5D, z,
                        14, 0.3D, 0.3D, 0.3D, 0.2D);
                blinkCd = 100;
                break;
            }
        }
        // Always true here, because the early return already handled an unsuccessful hit.
        return true;
    }

    /** Killing another fauna mob counts as feeding. */
    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        // Only fauna victims count as feeding; other kills just reach vanilla.
        if (victim instanceof RealmFaunaEntity) brain().fed();
        return super.killedEntity(level, victim);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // A frozen mob's attacks do no damage and apply no effects.
        if (frozen()) return false; // frozen mobs don't strike
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            FaunaSpecies s = species();
            // Each flag adds its own effect to a landed hit: flag 1 poison for 100 ticks, flag 2
            // slowness level II for 80 ticks, flag 16 weakness for 120 ticks.
            if (s.has(1))
                living.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0), this);
            if (s.has(2))
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1), this);
            if (s.has(16))
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0), this);
            if (s.has(4)) living.igniteForSeconds(4.0F);
            // Flag 8 deals an extra 2 indirect magic damage and a short strong slowness, with
            // sparks sent from the server.
            if (s.has(8)) {
                living.hurt(damageSources().indirectMagic(this, this), 2.0F);
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2), this);
                if (level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, living.getX(),
                            living.getY(0.6D), living.getZ(), 12, 0.3D, 0.4D, 0.3D, 0.1D);
                }
            }
            // Knockback uses attacker minus target as its direction, so the target is pushed away
            // from this mob.
            if (s.has(512))
                living.knockback(0.7D, getX() - living.getX(), getZ() - living.getZ());
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        FaunaSpecies s = species();
        // Flag 256 releases a cloud on death that affects living non-fauna mobs within 3 blocks:
        // poison when the species also has flag 1, slowness otherwise, for 80 ticks.
        if (s.has(256) && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY(0.5D), getZ(),
                    40, 1.2D, 0.8D, 1.2D, 0.02D);
            sl.sendParticles(ParticleTypes.SNEEZE, getX(), getY(0.5D), getZ(),
                    12, 0.8D, 0.5D, 0.8D, 0.02D);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(3.0D), e -> e.isAlive() && !(e instanceof RealmFaunaEntity))) {
                e.addEffect(new MobEffectInstance(
                        s.has(1) ? MobEffects.POISON : MobEffects.MOVEMENT_SLOWDOWN,
                        80, 0), this);
            }
        }
    }

    // --- voice -----------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() { return FaunaRegistry.voice(species(), 0); }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Voice index 0 is ambient, 1 hurt and 2 death.
        return FaunaRegistry.voice(species(), 1);
    }

    @Override
    protected SoundEvent getDeathSound() { return FaunaRegistry.voice(species(), 2); }

    @Override
    public float getVoicePitch() {
        // Species pitch times a random factor from 0.92 to 1.08.
        return species().pitch() * (0.92F + random.nextFloat() * 0.16F);
    }

    /**
     * Species shorter than 0.7 blocks speak at 0.5 volume, others at 0.9.
     */
    @Override
    protected float getSoundVolume() { return species().height() < 0.7f ? 0.5F : 0.9F; }

    @Override
    public int getAmbientSoundInterval() { return 200; }

    /**
     * Only hostile species are removed on peaceful difficulty.
     */
    @Override
    protected boolean shouldDespawnInPeaceful() { return species().hostile(); }

    @Override
    public int getMaxSpawnClusterSize() { return species().groupMax(); }

    /**
     * Also keeps mobs whose brain is marked settled, so settle(...) makes a mob persistent.
     */
    @Override
    public boolean removeWhenFarAway(double distSq) {
        // Named or settled mobs don't despawn.
        return !hasCustomName() && !brain().settled;
    }

    // --- goals -------------------------------------------------------------

    /**
     * Carries out the brain's current habitat act: flee from, approach or hold near its
     * goal position. Only runs while the mob has no target.
     */
    final class EcoGoal extends Goal {
        /**
         * Ticks until the path is recomputed; starting at zero makes the first tick path
         * immediately, then every 10 ticks.
         */
        private int repath;

        EcoGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            // Runs only while the brain has a nonzero act and a goal position and the mob has no
            // target.
            return brain().act != 0 && brain().goal != null && getTarget() == null;
        }

        @Override
        public void start() { repath = 0; }

        @Override
        public void stop() { getNavigation().stop(); }

        @Override
        public void tick() {
            EcoBrain eb = brain();
            Vec3 g = eb.goal;
            // A frozen mob keeps its current navigation untouched and does not repath.
            if (g == null || frozen()) return;
            if (--repath > 0) return;
            repath = 10;
            switch (eb.act) {
                case 1 -> {
                    // Away, not at it: aim ten blocks out along the escape bearing, keeping
                    // the current height if the ground there is too far up or down.
                    Vec3 away = position().subtract(g);
                    // Example: mob at (0, y, 0) and goal at (3, y, 4) gives away (-3, -4), length
                    // 5, so the flee point is (-6, ?, -8), 10 blocks out; the 0.001 floor avoids
                    // dividing by zero when standing on the goal.
                    double al = Math.max(0.001D, away.horizontalDistance());
                    double x = getX() + away.x / al * 10.0D;
                    double z = getZ() + away.z / al * 10.0D;
                    double y = species().swims() ? getY()
                            : level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    Mth.floor(x), Mth.floor(z));
                    // Flees at 1.5 speed; surface heights more than 8 blocks off the current
                    // height are replaced by the current height, and swimmers always keep their
                    // height.
                    getNavigation().moveTo(x, Math.abs(y - getY()) > 8.0D ? getY() : y, z, 1.5D);
                }
                case 2 -> {
                    // Walk to the patch and stop once close.
                    if (distanceToSqr(g) > 4.0D) getNavigation().moveTo(g.x, g.y, g.z, 0.8D);
                    else getNavigation().stop();
                }
                case 4 -> {
                    // Act 4 keeps moving at 1.15 speed without a stop radius.
                    getNavigation().moveTo(g.x, g.y, g.z, 1.15D);
                }
                case 6 -> {
                    // Stops within about 4.5 blocks (squared 20) and keeps looking 1.5 blocks
                    // above the goal.
                    if (distanceToSqr(g) > 20.0D) getNavigation().moveTo(g.x, g.y, g.z, 0.8D);
                    else getNavigation().stop();
                    getLookControl().setLookAt(g.x, g.y + 1.5D, g.z);
                }
                default -> { // walk to the goal, slightly slower for act 5
                    getNavigation().moveTo(g.x, g.y, g.z,
                            eb.act == 5 ? 0.85D : 0.9D);
                }
            }
        }
    }

    /**
     * Ground leap at the target: only from the ground, 3 to 7 blocks away (squared 9 to 49), with
     * line of sight, cooldown at zero and a one-in-six chance per check.
     */
    final class PounceGoal extends Goal {
        PounceGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP)); }

        @Override
        public boolean canUse() {
            LivingEntity tg = getTarget();
            if (tg == null || !tg.isAlive() || !onGround() || leapCd > 0) return false;
            double d = distanceToSqr(tg);
            return d > 9.0D && d < 49.0D && random.nextInt(6) == 0 && hasLineOfSight(tg);
        }

        @Override
        public boolean canContinueToUse() { return !onGround(); }

        @Override
        public void start() {
            LivingEntity tg = getTarget();
            if (tg == null) return;
            Vec3 to = new Vec3(tg.getX() - getX(), 0.0D, tg.getZ() - getZ());
            double len = Math.max(0.001D, to.length());
            // Launches 0.85 horizontally toward the target and 0.46 upward; the 0.001 floor covers
            // a target straight above.
            setDeltaMovement(to.x / len * 0.85D, 0.46D, to.z / len * 0.85D);
            leapCd = 70;
            getLookControl().setLookAt(tg, 30.0F, 30.0F);
        }
    }

    /** Airborne movement: strike passes at a target, otherwise habitat acts or wandering. */
    final class FlightGoal extends Goal {
        /**
         * Claims both movement and look, and canUse is always true, so for fliers this goal steers
         * every tick.
         */
        FlightGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() { return true; }

        /**
         * Without this the goal would tick only every other tick, making flight steering uneven.
         */
        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            FaunaSpecies s = species();
            // Move type 'V' marks hovering fliers: half the base speed, slower easing, a gentle
            // bob and shorter wander hops.
            boolean hover = s.move() == 'V';
            if (fleeing > 0) fleeing--;
            if (backOff > 0) backOff--;
            // Ambient fliers never chase, and a dead target counts as none.
            LivingEntity tg = (s.ambient()) ? null : getTarget();
            if (tg != null && !tg.isAlive()) tg = null;

            double base = s.speed() * (hover ? 0.5D : 0.8D);
            Vec3 to;
            double speed = base;

            if (tg != null && backOff == 0) {
                // Close in on the target's eyes, strike once in reach, then back off.
                to = tg.getEyePosition().subtract(position().add(0, getBbHeight() * 0.5D, 0));
                speed = base * 1.7D;
                // Example: own width 0.6 and target width 0.6 give reach 0.36 + 0.3 + 1.0 = 1.66
                // blocks from mid-body to the target's eyes.
                double reach = getBbWidth() * 0.6D + tg.getBbWidth() * 0.5D + 1.0D;
                // A strike needs strikeCd at zero; it sets the cooldowns, then the backOff window
                // sends the flier to a point 3 to 6 blocks up and within 5 blocks sideways.
                if (to.lengthSqr() < reach * reach && strikeCd == 0) {
                    swing(InteractionHand.MAIN_HAND);
                    doHurtTarget(tg);
                    strikeCd = 24;
                    backOff = 26 + random.nextInt(14);
                    // Peel off to a random point above and around.
                    aim = position().add((random.nextDouble() - 0.5D) * 10.0D,
                            3.0D + random.nextDouble() * 3.0D,
                            (random.nextDouble() - 0.5D) * 10.0D);
                }
            } else {
                EcoBrain eb = brain();
                // While fleeing, act is forced to 0 so the flier wanders instead of following the
                // brain.
                int act = fleeing > 0 ? 0 : eb.act;
                if (act != 0 && eb.goal != null) {
                    // The brain's habitat act overrides wandering; fliers reach the
                    // shared goal position in their own way.
                    Vec3 g = eb.goal;
                    switch (act) {
                        case 1 -> {
                            Vec3 away = position().subtract(g);
                            double al = Math.max(0.001D, away.horizontalDistance());
                            // Flees 8 blocks out and 3 up at double speed, recomputed every tick.
                            to = new Vec3(away.x / al * 8.0D, 3.0D, away.z / al * 8.0D);
                            speed = base * 2.0D;
                        }
                        case 2 -> {
                            // Perches 0.4 above the top blocking block at the goal column, keeping
                            // its height when that column reports nothing above the bottom of the
                            // world; it stops within 1 block.
                            int floor = level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                                    Mth.floor(g.x), Mth.floor(g.z));
                            double perch = floor <= level().getMinBuildHeight() + 1
                                    ? getY() : floor + 0.4D;
                            to = new Vec3(g.x - getX(), perch - getY(), g.z - getZ());
                            speed = to.lengthSqr() < 1.0D ? 0.0D : base * 0.7D;
                        }
                        case 6 -> {
                            // Hovers 2.2 above the goal and stops within about 3.5 blocks (squared
                            // 12).
                            to = new Vec3(g.x - getX(), g.y + 2.2D - getY(), g.z - getZ());
                            speed = to.lengthSqr() < 12.0D ? 0.0D : base;
                        }
                        default -> {
                            // Act 5 aims altLo + 2 above the goal, others 0.6 above it; it stops
                            // within about 1.4 blocks, and act 4 flies a quarter faster.
                            to = new Vec3(g.x - getX(),
                                    g.y + (act == 5 ? s.altLo() + 2.0D : 0.6D) - getY(),
                                    g.z - getZ());
                            speed = to.lengthSqr() < 2.0D ? 0.0D
                                    : base * (act == 4 ? 1.25D : 1.0D);
                        }
                    }
                    // Clearing the waypoint makes wandering pick a new one once the act ends.
                    aim = null;
                } else {
                    // Wandering: pick a new waypoint when reached, blocked, or periodically.
                    if (aim == null || position().distanceToSqr(aim) < 4.0D
                            || tickCount % 240 == 0 || horizontalCollision) aim = pickAim(s);
                    to = aim.subtract(position());
                    if (fleeing > 0 && s.ambient()) speed = base * 2.0D;
                }
            }

            // Rescales the direction to the chosen speed; a speed of 0 gives zero, so the flier
            // eases to a stop.
            double len = Math.max(0.001D, to.length());
            Vec3 want = to.scale(speed / len);
            // Bob phase is offset by id times 13 so hovering neighbours do not bob in step.
            if (hover) want = want.add(0.0D,
                    Math.sin((tickCount + getId() * 13) * 0.08D) * 0.02D, 0.0D);
            if (fleeing > 0 && s.ambient()) want = want.add(0.0D, 0.08D, 0.0D);

            // Eases 5% (hover) or 9% per tick toward the wanted velocity; travel then applies the
            // 0.94 drag.
            Vec3 v = getDeltaMovement().lerp(want, hover ? 0.05D : 0.09D);
            setDeltaMovement(v);

            if (v.horizontalDistanceSqr() > 1.0E-5D) {
                // Faces the horizontal direction of travel using Minecraft's yaw convention,
                // turning at most 8 degrees per tick, and body and head follow at once.
                float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
                setYRot(Mth.approachDegrees(getYRot(), yaw, 8.0F));
                yBodyRot = getYRot();
                yHeadRot = getYRot();
            }
        }

        private Vec3 pickAim(FaunaSpecies s) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            // Picks a point 6 to 14 blocks away for hovering kinds and 6 to 24 for others, in a
            // random direction.
            double d = 6.0D + random.nextDouble() * (s.move() == 'V' ? 8.0D : 18.0D);
            int x = Mth.floor(getX() + Math.cos(a) * d);
            int z = Mth.floor(getZ() + Math.sin(a) * d);
            int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // With no blocks in the column, the ground is taken as altLo below the current height,
            // so the result lands near the mob's own altitude.
            if (ground <= level().getMinBuildHeight() + 1) ground = Mth.floor(getY()) - s.altLo();
            int span = Math.max(1, s.altHi() - s.altLo());
            // Example: ground 64, altLo 4, altHi 10 gives a height from 68 to 74; the result is
            // capped 8 below the build limit and centred on its block.
            double y = ground + s.altLo() + random.nextInt(span + 1);
            return new Vec3(x + 0.5D, Math.min(level().getMaxBuildHeight() - 8, y), z + 0.5D);
        }
    }
}
