/*
 * A summoned ant ally that the server drives each tick. aiStep dismisses it when the owner is
 * missing, dead or in another level, or when its life counter runs out. It then rescales the ant
 * to the owner's quantum size, picks or drops targets by mode, and advances any carpenter bridge
 * span. Kind, owner, mode and a working flag sit in synced entity data so clients see them. All
 * target changes in this class pass through setTarget, while bites and burrows reach clients as
 * entity events stamped with the tick they arrive.
 */
package com.melmelix.quantum.antman;

import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An ant of the colony. One entity, three kinds (bullet, carpenter, fire ants): it bites
 * (and the bullet ant stings), the carpenter weaves bridges, the fire ant ignites what it hits.
 *
 * It never targets its owner, another ant or anything the owner spares, and picks its own
 * foes only from what hurt, or was hurt by, its owner. It dissolves when the owner is gone,
 * dead, in another level, or when its lifetime runs out.
 */
public class AntAllyEntity extends PathfinderMob implements OwnableEntity {

    /**
     * LIFETIME is counted in server ticks: 30 * 60 = 1800 ticks, which is 90 seconds at the
     * standard 20 ticks per second.
     */
    public static final float WIDTH = 1.1f, HEIGHT = 0.75f, EYE = 0.5f;
    public static final int LIFETIME = 30 * 60;
    /**
     * Custom entity event ids sent through broadcastEntityEvent; handleEntityEvent consumes
     * exactly these two before falling back to the base class.
     */
    public static final byte EV_BITE = 100, EV_BURROW = 101;
    // ant mode (synced): follow / attack the ordered target / stay put
    public static final int MODE_FOLLOW = 0, MODE_ATTACK = 1, MODE_STAY = 2;
    /** damage multiplier for hits that don't bypass invulnerability */
    public static final float SHELL = 0.22f;

    /**
     * Per-kind tuning table. size multiplies the owner's quantum scale in aiStep, and the speed,
     * health, damage, armour and toughness columns become attribute base values through stats.
     */
    public enum Kind {
        //          level perCall cap  size   speed  hp    dmg   armor tough   colour
        BULLET(1,    2,    4,   1.0f,  0.36, 40,   50,   14,   12,   0x1A1410),
        /**
         * With the owner at scale 1, a carpenter is matched to factor 1.35 and a fire ant to 0.72.
         */
        CARPENTER(2, 1,    2,   1.35f, 0.30, 80,   50,   20,   14,   0x2C1E14),
        FIRE(3,      3,    6,   0.72f, 0.34, 24,   36,   14,   12,   0xB4381E);

        public final int level, cap, perCall, colour;
        public final float size;
        public final double speed, health, damage, armour, toughness;

        /**
         * Arguments follow the column order of the table above; max is stored as cap and hex as
         * colour.
         */
        Kind(int u, int per, int max, float s, double sp, double h, double d, double a, double t, int hex) {
            level = u; perCall = per; cap = max; size = s; speed = sp; health = h; damage = d;
            armour = a; toughness = t; colour = hex;
        }

        /**
         * Lower-case enum name such as "carpenter", taken with Locale.ROOT so the result doesn't
         * change with the system locale.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Clamps out-of-range ordinals instead of throwing, so a stored value of 7 yields FIRE and
         * -1 yields BULLET.
         */
        public static Kind byOrdinal(int i) { return values()[Mth.clamp(i, 0, values().length - 1)]; }
    }

    /**
     * Kind travels as its ordinal and is decoded through byOrdinal, so any integer read back maps
     * to a valid kind.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(AntAllyEntity.class, EntityDataSerializers.INT);
    /**
     * An ant with no owner stores empty here; getOwnerUUID turns empty into null.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(AntAllyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Holds one of the MODE_ constants. order and readAdditionalSaveData write it directly, and
     * other callers go through setMode.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(AntAllyEntity.class, EntityDataSerializers.INT);
    /**
     * Set true by weaveStep while a span is pending, and reset in aiStep once the span is empty.
     */
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(AntAllyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Last custom event id seen on the client; the -1000 default below places the last action far
     * in the past.
     */
    public byte clientAction;
    /** client: tickCount of the last bite/burrow event */
    public int clientActionAt = -1000;
    /**
     * Counts down once per server aiStep and is saved as Life, so a reloaded ant keeps its
     * remaining time.
     */
    private int life = LIFETIME;
    /**
     * UUID of the entity named by order; in attack mode, aiStep drops back to follow when the live
     * target isn't this one.
     */
    private UUID orderedTarget;
    /** carpenter's remaining bridge span */
    private final List<BlockPos> span = new ArrayList<>();
    /**
     * Counter shared by both phases of weaveStep. While approaching, it counts toward the 200
     * give-up limit; once in reach, it paces placement. It is reset only when the span finishes or
     * a new bridge starts.
     */
    private int weave;

    public AntAllyEntity(EntityType<? extends AntAllyEntity> type, Level level) {
        super(type, level);
        // No experience on death, and persistence is required, so the despawn check never removes
        // it; removal is left to aiStep's dismissal.
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // Type-wide defaults. setKind and readAdditionalSaveData overwrite most of these with the
        // kind's stats, leaving FOLLOW_RANGE and STEP_HEIGHT as set here.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20D)
                .add(Attributes.ATTACK_DAMAGE, 5D)
                .add(Attributes.ARMOR, 14D)
                .add(Attributes.ARMOR_TOUGHNESS, 12D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 40D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    // ── identity ─────────────────────────────────────────────────────────────────

    public Kind kind() { return Kind.byOrdinal(entityData.get(KIND)); }

    public void setKind(Kind k) {
        // Order matters: stats must raise MAX_HEALTH before setHealth, because health set above
        // the current maximum is capped (for example 40 for a bullet ant against the default 20).
        entityData.set(KIND, k.ordinal());
        stats(k);
        setHealth((float) k.health);
    }

    /**
     * Also reapplies knockback resistance 0.8, matching the attributes default.
     */
    private void stats(Kind k) {
        set(Attributes.MAX_HEALTH, k.health);
        set(Attributes.ATTACK_DAMAGE, k.damage);
        set(Attributes.MOVEMENT_SPEED, k.speed);
        set(Attributes.ARMOR, k.armour);
        set(Attributes.ARMOR_TOUGHNESS, k.toughness);
        set(Attributes.KNOCKBACK_RESISTANCE, 0.8D);
    }

    /**
     * Silently skips an attribute this entity lacks.
     */
    private void set(Holder<Attribute> a, double v) {
        AttributeInstance i = getAttribute(a);
        if (i != null) i.setBaseValue(v);
    }

    public int mode() { return entityData.get(MODE); }

    public void setMode(int m) {
        entityData.set(MODE, m);
        // Leaving attack mode forgets both the ordered UUID and the live target, so follow or stay
        // starts with no target.
        if (m != MODE_ATTACK) { orderedTarget = null; setTarget(null); }
    }

    public boolean working() { return entityData.get(WORKING); }

    @Override
    public UUID getOwnerUUID() { return entityData.get(OWNER).orElse(null); }

    /**
     * A null player clears the owner, and aiStep then dismisses the ant on its next server tick.
     */
    public void setOwner(Player p) { entityData.set(OWNER, Optional.ofNullable(p == null ? null : p.getUUID())); }

    /**
     * Resolves through OwnableEntity.getOwner and gives null when the owner is absent or isn't a
     * player.
     */
    public Player owner() { return getOwner() instanceof Player p ? p : null; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are BULLET (ordinal 0), no owner, follow mode and not working.
        builder.define(KIND, 0);
        builder.define(OWNER, Optional.empty());
        builder.define(MODE, MODE_FOLLOW);
        builder.define(WORKING, false);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win when goal flags overlap: floating first, biting before
        // heeling, heeling before strolling, looking last.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new BiteGoal());
        goalSelector.addGoal(3, new HeelGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D, 0.01f) {
            // Strolling is suppressed in stay mode and while a bridge span is pending, so it can't
            // pull the carpenter off its path.
            @Override public boolean canUse() { return mode() != MODE_STAY && span.isEmpty() && super.canUse(); }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // no target goals needed: setTarget guards every acquisition
    }

    /** the summoner's order: this ant is told to attack {@code target}. */
    public void order(LivingEntity target) {
        Player o = owner();
        // Rejects the owner, itself, dead or spectating targets, ground or flying ants sharing
        // this owner, and anything PowerBlast.spared reports for the owner; a rejected order
        // changes nothing. An ant of another owner passes here, but setTarget then refuses it, so
        // aiStep finds no target and returns to follow on the next tick.
        if (target == null || target == o || target == this
                || !target.isAlive() || target.isSpectator()
                || target instanceof AntAllyEntity a && a.getOwnerUUID() != null
                    && a.getOwnerUUID().equals(getOwnerUUID())
                || target instanceof FlyingAntEntity f
                    && f.getOwnerUUID() != null && f.getOwnerUUID().equals(getOwnerUUID())
                || o != null && PowerBlast.spared(target, o)) return;
        // Mode, ordered UUID and live target are set together; attack continues only while the
        // live target still carries orderedTarget's UUID.
        entityData.set(MODE, MODE_ATTACK);
        orderedTarget = target.getUUID();
        setTarget(target);
    }

    /** start a carpenter bridge span, laid block by block. */
    public void bridge(List<BlockPos> blocks) {
        // Replaces any unfinished span with the given positions and resets the pacing counter.
        span.clear();
        span.addAll(blocks);
        weave = 0;
        // Also drops any attack order and target, so once the span is done the ant follows rather
        // than fights.
        setMode(MODE_FOLLOW);
    }

    /** dismissal: a puff of dust, gone. */
    public void dismiss() {
        // Effects run only on the server, which broadcasts them to clients; discard runs on either
        // side.
        if (level() instanceof ServerLevel sl) {
            sl.broadcastEntityEvent(this, EV_BURROW);
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 6,
                    getBbWidth() * 0.4, 0.05, getBbWidth() * 0.4, 0.01);
            sl.playSound(null, getX(), getY(), getZ(), AntManRegistry.ANT_CHIRP.get(),
                    SoundSource.NEUTRAL, 0.6f, 1.3f);
        }
        discard();
    }

    // ── brain ────────────────────────────────────────────────────────────────────

    @Override
    public void setTarget(LivingEntity target) {
        // every acquisition path funnels through here
        Player o = owner();
        // Null always passes, so clearing a target is never blocked; any ant is refused, whatever
        // its owner.
        if (target != null && (target == o || target instanceof AntAllyEntity
                || target instanceof FlyingAntEntity
                || o != null && PowerBlast.spared(target, o))) return;
        super.setTarget(target);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) {
            // Client side only draws fire-ant flames, about one tick in eight, and skips all the
            // logic below.
            if (kind() == Kind.FIRE && random.nextInt(8) == 0) {
                level().addParticle(ParticleTypes.SMALL_FLAME, getRandomX(0.6),
                        getY() + getBbHeight() * 0.8, getRandomZ(0.6), 0, 0.02, 0);
            }
            return;
        }
        Player o = owner();
        // Because of short-circuiting, --life runs only when the owner is present and alive, so
        // each such tick costs one life.
        if (o == null || !o.isAlive() || --life <= 0 || o.level() != level()) {
            dismiss();
            return;
        }
        // track the owner's quantum size every tenth tick
        if (tickCount % 10 == 0) {
            // For an owner at scale 0.5 and a carpenter (1.35), the target factor is 0.675.
            matchScale(this, QuantumSize.scale(o) * kind().size);
        }
        LivingEntity t = getTarget();
        // Attack mode validates the ordered target. Otherwise, an existing live target is kept
        // within a leash, and with no target a recent foe of the owner is picked up.
        if (mode() == MODE_ATTACK) {
            // done when the target's gone or it's not the one ordered
            if (t == null || !t.isAlive() || orderedTarget == null
                    || !t.getUUID().equals(orderedTarget)) setMode(MODE_FOLLOW);
        } else if (t != null && t.isAlive()) {
            // Compared squared: at scale 0.5 the leash is 16 blocks, a squared distance of 256.
            if (distanceToSqr(o) > Mth.square(32 * getScale())) setTarget(null); // too far from the player
        } else {
            // strike back at whatever hurt the owner, or what the owner last hurt
            LivingEntity foe = null;
            // The 100-tick window (five seconds) limits retaliation to fresh fights, and whoever
            // hurt the owner takes precedence over whom the owner hurt.
            if (o.getLastHurtByMob() != null && o.tickCount - o.getLastHurtByMobTimestamp() < 100)
                foe = o.getLastHurtByMob();
            else if (o.getLastHurtMob() != null && o.tickCount - o.getLastHurtMobTimestamp() < 100)
                foe = o.getLastHurtMob();
            // Reach scales too: 24 blocks at scale 1, 12 at scale 0.5.
            if (foe != null && foe.isAlive() && distanceToSqr(foe) < 24 * 24 * Mth.square(getScale()))
                setTarget(foe); // setTarget refuses the owner, other ants and spared targets
        }
        // carpenter work
        if (!span.isEmpty()) weaveStep(); else if (working()) entityData.set(WORKING, false);
    }

    /** push size to an entity — only touching it on a real delta */
    static void matchScale(LivingEntity e, float factor) {
        // Compares against the entity's current factor with a 0.001 tolerance, so tiny float
        // differences don't trigger a write every tenth tick.
        if (Math.abs(QuantumSize.factor(e) - factor) > 1.0e-3f)
            QuantumSize.set(e, factor);
    }

    /** walk the span, laying a bridge block every fourth tick once in reach. */
    private void weaveStep() {
        // Marks the ant working on every call; aiStep clears the flag once the span is empty.
        entityData.set(WORKING, true);
        BlockPos next = span.get(0);
        Vec3 at = Vec3.atCenterOf(next).add(0, 0.6, 0);
        double d2 = distanceToSqr(at);
        // Reach is 2.2 blocks times scale; outside it, the ant re-paths only every tenth tick.
        if (d2 > Mth.square(2.2 * getScale())) {
            if (tickCount % 10 == 0) getNavigation().moveTo(at.x, at.y, at.z, 1.1);
            // too far or taking too long → give the span up
            if (d2 > 24 * 24 || ++weave > 200) span.clear();
            return;
        }
        // In reach, one block every fourth call. weave carries its count over from the approach
        // phase, so the first placement may come sooner.
        if (++weave % 4 != 0) return;
        BlockState now = level().getBlockState(next);
        // Places only into replaceable blocks whose space holds no living entity other than an
        // ant. The position is removed below either way, so a blocked spot is skipped, not
        // retried.
        if (now.canBeReplaced() && level().getEntitiesOfClass(LivingEntity.class,
                new AABB(next), e -> !(e instanceof AntAllyEntity)).isEmpty()) {
            level().setBlock(next, AntManRegistry.ANT_BRIDGE.get().defaultBlockState(), Block.UPDATE_ALL);
            // schedule the bridge block's own tick
            level().scheduleTick(next, AntManRegistry.ANT_BRIDGE.get(), 400 + weave * 2);
            level().playSound(null, next, AntManRegistry.BRIDGE_SOUND.get(),
                    SoundSource.NEUTRAL, 0.5f, 0.9f + random.nextFloat() * 0.3f);
            // Reuses the bite event, so clients record the same action as a bite for each placed
            // block.
            if (level() instanceof ServerLevel sl) sl.broadcastEntityEvent(this, EV_BITE);
        }
        span.remove(0);
        if (span.isEmpty()) weave = 0;
    }

    // ── bite / sting / ignite ─────────────────────────────────────────────────────

    @Override
    public boolean doHurtTarget(Entity target) {
        // Broadcast before the hit resolves, so clients record the bite even when it misses.
        if (level() instanceof ServerLevel sl) sl.broadcastEntityEvent(this, EV_BITE);
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity le) {
            switch (kind()) {
                case BULLET -> {
                    // Bullet extras: 80 ticks of Poison I, then a separate 6-point sting credited
                    // to the owner when present and to the ant itself otherwise.
                    le.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0), this);
                    le.hurt(ModDamage.source(level(),
                            AntManRegistry.ANT_STING, this,
                            owner() == null ? this : owner()), 6f);
                    playSound(AntManRegistry.ANT_STING_SOUND.get(),
                            0.8f, 1f + random.nextFloat() * 0.2f);
                }
                // Fire ants set the target burning for 4 seconds; carpenters deal only the base
                // hit.
                case FIRE -> le.igniteForSeconds(4f);
                default -> {}
            }
        }
        return hit;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Player o = owner();
        // Damage caused by the owner is ignored entirely.
        if (o != null && source.getEntity() == o) return false;
        boolean through = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // Damage without the bypasses-invulnerability tag is scaled by SHELL before armour, so a
        // 10-point hit arrives as 2.2.
        return super.hurt(source, through ? amount : amount * SHELL);
    }

    /**
     * No fall damage, no despawning at distance, and no leash.
     */
    @Override public boolean causeFallDamage(float f, float m, DamageSource s) { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean canBeLeashed() { return false; }

    // every sound is the chirp; volume follows the ant's scale, capped at double
    @Override protected SoundEvent getAmbientSound() {
        return AntManRegistry.ANT_CHIRP.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource s) {
        return AntManRegistry.ANT_CHIRP.get(); }
    @Override protected SoundEvent getDeathSound() {
        return AntManRegistry.ANT_CHIRP.get(); }
    /**
     * 240 ticks between ambient chirp chances.
     */
    @Override public int getAmbientSoundInterval() { return 240; } // sparse
    @Override protected float getSoundVolume() {
        // Scale 0.5 gives 0.3 volume; scale 5 caps at 1.2.
        return 0.6f * Math.min(2.0f, getScale()); }

    // ── bookkeeping ──────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Kind and Mode are saved as raw ints, and the owner only when present. orderedTarget,
        // span and weave aren't saved, so a reloaded ant in attack mode reverts to follow on its
        // first tick.
        tag.putInt("Kind", entityData.get(KIND));
        tag.putInt("Mode", mode());
        tag.putInt("Life", life);
        UUID o = getOwnerUUID();
        if (o != null) tag.putUUID("Owner", o);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // kind() decodes through byOrdinal, so an out-of-range saved value still loads as a valid
        // kind.
        entityData.set(KIND, tag.getInt("Kind"));
        // re-arm stats first, then clamp health to the restored maximum
        stats(kind());
        // The base class restored health before this, so the clamp catches a value above the
        // kind's maximum.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        entityData.set(MODE, tag.getInt("Mode"));
        // A missing Life tag gives a full lifetime.
        life = tag.contains("Life") ? tag.getInt("Life") : LIFETIME;
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Records the two custom events with the client tick they arrived; every other id falls
        // through to the base handling.
        if (id == EV_BITE || id == EV_BURROW) {
            clientAction = id;
            clientActionAt = tickCount;
            return;
        }
        super.handleEntityEvent(id);
    }

    /** the bite: only while no bridge span is pending. */
    final class BiteGoal extends MeleeAttackGoal {
        /**
         * Speed modifier 1.3, and true keeps the chase going even when the target is out of sight.
         */
        BiteGoal() { super(AntAllyEntity.this, 1.3D, true); }
        @Override public boolean canUse() { return span.isEmpty() && super.canUse(); }
        @Override protected boolean canPerformAttack(LivingEntity target) {
            // Squared distance must be under (1.4 × own width + target width)²: a 1.1-wide ant
            // against a 0.6-wide target reaches 1.54 + 0.6 = 2.14 blocks. The attack cooldown and
            // line of sight must also pass.
            return isTimeToAttack() && distanceToSqr(target) < Mth.square(getBbWidth() * 1.4 + target.getBbWidth())
                    && getSensing().hasLineOfSight(target);
        }
    }

    /** follow the summoner, teleporting to them when far behind. */
    final class HeelGoal extends Goal {
        /**
         * Ticks until the next re-path or teleport check; it starts at 0, so the first tick acts.
         */
        private int cool;
        HeelGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            Player o = owner();
            // Starts beyond 4 blocks times scale but keeps going until within 2.5, so the goal
            // doesn't toggle at a single distance.
            return o != null && mode() != MODE_STAY && getTarget() == null && span.isEmpty()
                    && distanceToSqr(o) > Mth.square(4 * getScale());
        }
        @Override
        public boolean canContinueToUse() {
            Player o = owner();
            // Also ends when navigation reports done, handing control back to canUse.
            return o != null && getTarget() == null && span.isEmpty() && !getNavigation().isDone()
                    && distanceToSqr(o) > Mth.square(2.5 * getScale());
        }
        @Override
        public void tick() {
            Player o = owner();
            if (o == null) return;
            getLookControl().setLookAt(o, 10f, 30f);
            if (--cool <= 0) {
                cool = 8;
                double d2 = distanceToSqr(o);
                // Teleports only beyond 28 blocks times scale, and only while the owner is a
                // server player standing on ground, landing at a Gaussian spread of 1.5 at the
                // owner's height. Otherwise it walks, faster beyond 10 unscaled blocks (d2 > 100).
                if (d2 > Mth.square(28 * getScale()) && o.onGround() && o instanceof ServerPlayer) {
                    Vec3 at = o.position().add(random.nextGaussian() * 1.5, 0, random.nextGaussian() * 1.5);
                    teleportTo(at.x, at.y, at.z);
                    getNavigation().stop();
                } else {
                    getNavigation().moveTo(o, d2 > 100 ? 1.4D : 1.0D);
                }
            }
        }
        /**
         * Ending the goal halts any path in progress.
         */
        @Override public void stop() { getNavigation().stop(); }
    }
}
