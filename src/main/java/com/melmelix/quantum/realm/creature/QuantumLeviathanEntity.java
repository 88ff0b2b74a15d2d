/*
 * A large flying mob that, in its wild form, cruises towards distant air points chosen by
 * CruiseGoal, sings on a timer and flees after being hit by an entity. mountRider puts a player
 * aboard and calls setHell, which switches to a synced hell form with attribute modifiers.
 * hellTick then runs a 70-tick transformation sequence, after which the form regenerates, is
 * steered by the rider and can breathe flame and fire. Server logic changes three synced values
 * (HELL, FLAMING, RIDER) and broadcasts entity events. Both sides ease animation blends (hellK,
 * lean, roll, wave, flameK) each tick for rendering and particles. tick runs the vanilla tick,
 * then the blends, then hellTick on the server, and travel either steers for the rider or lets the
 * cruise velocity decay.
 */
package com.melmelix.quantum.realm.creature;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.skybeast.SkyBeast;
import com.melmelix.rider.skybeast.SkyBeastConfig;
import com.melmelix.rider.steed.SteedRegistry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Quantum Leviathan: a large flying ambient creature that wanders the sky and
 * occasionally sings. A suitable rider can transform it into its hell form and steer it.
 */
public class QuantumLeviathanEntity extends PathfinderMob {
    public static final float WIDTH = 5f, HEIGHT = 4f, EYE = 2.6f;
    /**
     * Event ids sent with broadcastEntityEvent and decoded in handleEntityEvent; any other id
     * falls through to the vanilla handler.
     */
    public static final byte EV_SING = 100, EV_FLINCH = 101;
    /**
     * Number of wild aiStep ticks a song lasts; singTimer does not count down while songLeft is
     * positive.
     */
    public static final int SING_TICKS = 140;
    public static final int CRUISE_MIN = 24, CRUISE_MAX = 60;
    public static final byte EV_ROAR = 102, EV_FIRE = 103;
    /**
     * TRANSFORM_TICKS sets both the length of the transformation timeline in hellTick and the form
     * blend speed, since hellK moves by 1/70 per tick.
     */
    public static final int TRANSFORM_TICKS = 70, ROAR_TICKS = 80;

    /**
     * Synced so clients can blend and render the form; hellTick clears RIDER only after the blend
     * has faded to zero, and hurt compares attackers against it.
     */
    private static final EntityDataAccessor<Boolean> HELL =
            SynchedEntityData.defineId(QuantumLeviathanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLAMING =
            SynchedEntityData.defineId(QuantumLeviathanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> RIDER =
            SynchedEntityData.defineId(QuantumLeviathanEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Fixed modifier ids, so modifier() can remove the previous amount before adding a new one and
     * repeated form switches never stack.
     */
    private static final ResourceLocation HELL_HEALTH = MelmeLixMod.id("hell_leviathan_health");
    private static final ResourceLocation HELL_ARMOR = MelmeLixMod.id("hell_leviathan_armor");
    private static final ResourceLocation HELL_TOUGH = MelmeLixMod.id("hell_leviathan_toughness");

    /** Ascend key used while steering (client supplied; false on the server). */
    public static java.util.function.BooleanSupplier ascendKey = () -> false;
    /** Low-performance switch: reduces the hell form particles. */
    public static java.util.function.BooleanSupplier lowPerf = () -> false;
    /** Last sing/flinch/roar event and the tick it arrived, read by the renderer. */
    public byte clientAction;
    /**
     * Starts far below any tickCount, so the gap between tickCount and the last action is large
     * from the first tick.
     */
    public int clientActionAt = -1000;
    /** Current cruise target; null = pick a new one. */
    private net.minecraft.world.phys.Vec3 goal;
    /**
     * The first song comes no sooner than 600 wild aiStep ticks; setHell also raises the timer
     * back to at least 600.
     */
    private int singTimer = 600;
    private int songLeft;
    /**
     * Counts down in aiStep; while positive, CruiseGoal accelerates harder, flies faster and picks
     * goals away from fleeFrom.
     */
    private int fleeTicks;
    private net.minecraft.world.phys.Vec3 fleeFrom;
    /** Animation state, derived from the actual motion. */
    private float lean, hellK, hellKO, roll, rollO, leanO, wave, waveO, flameK, flameKO;
    /**
     * Lets the first client updateForm snap hellK to the current form, so an entity that arrives
     * already in hell form skips the blend.
     */
    private boolean formSeen;
    /**
     * Ticks since the last form change, counted by hellTick; it drives the transformation
     * timeline.
     */
    private int changeT;
    private int fireCd;
    /**
     * flameT counts ticks since the last setFlaming call; lassoHold counts the remaining ticks of
     * a lasso hold.
     */
    private int flameT, lassoHold;
    public int clientFireAt = -1000;

    public QuantumLeviathanEntity(EntityType<? extends QuantumLeviathanEntity> type, Level level) {
        super(type, level);
        // Flight is handled entirely by the velocity set in steer and CruiseGoal.
        this.setNoGravity(true);
        this.xpReward = 0;
        this.setPersistenceRequired(); // never despawns on its own
    }

    /**
     * Wild-form base values; with the default config, setHell adds +500 health (900 - 400) and +16
     * armor (28 - 12) on top of them.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 400)
                .add(Attributes.ARMOR, 12)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Every new leviathan starts wild, not flaming and with no rider.
        b.define(HELL, false);
        b.define(FLAMING, false);
        b.define(RIDER, Optional.empty());
    }

    public boolean hellForm() { return entityData.get(HELL); }
    public float hell(float pt) { return Mth.lerp(pt, hellKO, hellK); }
    /**
     * True only once the blend has fully reached the hell form, about TRANSFORM_TICKS after the
     * switch; it gates steering, flaming and the fireball.
     */
    public boolean empowered() { return hellForm() && hellK >= 1f; }

    /**
     * Requires the blend to be above 0.6, so the breath stops counting as soon as the form is
     * fading back.
     */
    public boolean flaming() { return entityData.get(FLAMING) && hellK > 0.6f; }

    public UUID riderId() { return entityData.get(RIDER).orElse(null); }

    // ---- client animation accessors (models/renderer read these) ----
    public float roll(float pt) { return Mth.lerp(pt, rollO, roll); }
    public float pitchLean(float pt) { return Mth.lerp(pt, leanO, lean); }
    public float wave(float pt) { return Mth.lerp(pt, waveO, wave); }
    public float flame(float pt) { return Mth.lerp(pt, flameKO, flameK); }

    /** The player riding the hell form, or null. */
    public Player hellRider() {
        // Unlike getControllingPassenger, this does not wait for the blend to finish.
        return hellForm() && this.getFirstPassenger() instanceof Player p ? p : null;
    }

    // ---- attachment geometry, rotated about the body pivot by lean, roll and yaw ----
    public static final float SEAT_UP = 1.74f, SEAT_AHEAD = 0.56f, PIVOT_Y = 3.5f;
    public static final float MAW_AHEAD = 8.2f, MAW_UP = 2.7f;

    public Vec3 seatPos() { return position().add(seatOffset()); }

    /**
     * Rotates the saddle point (SEAT_UP up, SEAT_AHEAD forward) by lean in the vertical plane,
     * tilts its height sideways by roll, adds the pivot height and then turns it by yaw. With lean
     * and roll at zero, the offset before yaw is (0, 5.24, 0.56).
     */
    private Vec3 seatOffset() {
        float c = Mth.cos(lean), s = Mth.sin(lean);
        double up = SEAT_UP * c - SEAT_AHEAD * s, ahead = SEAT_AHEAD * c + SEAT_UP * s;
        double left = up * Mth.sin(roll), uprr = up * Mth.cos(roll);
        return new Vec3(left, PIVOT_Y + uprr, ahead).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Maw position in world space. */
    public Vec3 mawPos() {
        float c = Mth.cos(lean), s = Mth.sin(lean);
        // The maw is offset from the pivot by MAW_UP - PIVOT_Y = -0.8; with lean at zero it sits
        // at (0, 2.7, 8.2) before yaw, and a positive lean swings it downwards.
        double up = (MAW_UP - PIVOT_Y) * c - MAW_AHEAD * s, ahead = MAW_AHEAD * c + (MAW_UP - PIVOT_Y) * s;
        return position().add(new Vec3(0, PIVOT_Y + up, ahead).yRot(-getYRot() * Mth.DEG_TO_RAD));
    }

    /** Body facing direction, including the pitch lean. */
    public Vec3 facing() {
        // A unit vector; a positive lean tips the nose down, so a lean of 0.5 rad gives a y of
        // about -0.48.
        return new Vec3(0, -Mth.sin(lean), Mth.cos(lean)).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Clamps a firing direction to a 60 degree cone around the facing. */
    public Vec3 fireDir(Vec3 look) {
        // Expects look to be a unit vector, since the raw dot product is compared with cos 60° =
        // 0.5. Outside the cone, look is split into its part along the facing and a perpendicular
        // side, and rebuilt at exactly 60°: 0.5 times the facing plus 0.866 times the unit side.
        Vec3 f = facing();
        double c = f.dot(look);
        double min = Math.cos(Math.toRadians(60.0));
        if (c >= min) return look;
        Vec3 side = look.subtract(f.scale(c));
        // A look exactly opposite the facing has no usable side direction, so the facing itself is
        // returned.
        if (side.lengthSqr() < 1e-6) return f;
        return f.scale(min).add(side.normalize().scale(Math.sqrt(1.0 - min * min))).normalize();
    }

    /** Holds the creature in place for a while after it has been lassoed. */
    public void lassoed() {
        // Lasts 100 ticks; hellTick damps the velocity by 0.6 each of those ticks, while aiStep
        // and CruiseGoal pause the wild behaviour.
        lassoHold = 100;
        goal = null;
        fleeTicks = 0;
        setDeltaMovement(getDeltaMovement().scale(0.3));
        level().broadcastEntityEvent(this, EV_FLINCH);
        playSound(CreatureRegistry.LEVIATHAN_FLINCH.get(), 3.0F, 0.8F);
    }

    public boolean canCarry(Player p) {
        // Refuses if anything at all is already aboard.
        return isAlive() && !isVehicle() && p != null && p.isAlive() && !p.isSpectator();
    }

    public boolean mountRider(ServerPlayer p) {
        if (level().isClientSide || !canCarry(p)) return false;
        // The player leaves any earlier vehicle first.
        if (p.isPassenger()) p.stopRiding();
        lassoHold = 0;
        // If mounting fails, neither RIDER nor the form has been changed yet.
        if (!p.startRiding(this, true)) return false;
        entityData.set(RIDER, Optional.of(p.getUUID()));
        setHell(true);
        return true;
    }

    /** Switches between the wild and the hell form (server side). */
    public void setHell(boolean hell) {
        // Calls that keep the same form do nothing, so effects are not replayed and changeT is not
        // reset.
        if (level().isClientSide || hell == hellForm()) return;
        entityData.set(HELL, hell);
        entityData.set(FLAMING, false);
        changeT = 0;
        songLeft = 0;
        singTimer = Math.max(singTimer, 600);
        // If the configured value is at or below the base (for example a health of 300), the
        // amount is zero or less and modifier() only removes the bonus.
        modifier(Attributes.MAX_HEALTH, HELL_HEALTH,
                hell ? SkyBeastConfig.get(SkyBeastConfig.HEALTH, 900.0) - 400.0 : 0.0);
        modifier(Attributes.ARMOR, HELL_ARMOR, hell ? SkyBeastConfig.get(SkyBeastConfig.ARMOR, 28.0) - 12.0 : 0.0);
        modifier(Attributes.ARMOR_TOUGHNESS, HELL_TOUGH, hell ? 12.0 : 0.0);
        // Taken once, so every sound and particle burst of the switch comes from the saddle.
        Vec3 at = seatPos();
        if (hell) {
            // Filled to the new maximum after the health modifier raised it.
            setHealth(getMaxHealth());
            level().broadcastEntityEvent(this, EV_ROAR);
            playSound(CreatureRegistry.LEVIATHAN_FLINCH.get(), 4.0F, 0.6F);
            level().playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 3.0F, 0.5F);
            level().playSound(null, at.x, at.y, at.z, SteedRegistry.CRACKLE.get(), SoundSource.NEUTRAL, 3.0F, 0.7F);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 60, 1.2, 0.5, 1.2, 0.08);
                sl.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 10, 0.8, 0.3, 0.8, 0.0);
            }
        } else {
            // Dropping the modifier lowers the maximum back to the base, so the current health has
            // to be clamped.
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
            fleeTicks = 0;
            goal = null;
            level().playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 3.0F, 0.5F);
            level().playSound(null, at.x, at.y, at.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.NEUTRAL, 2.0F, 0.5F);
            if (level() instanceof ServerLevel sl) {
                for (int i = 0; i < 8; i++) {
                    // Eight smoke puffs spaced 3.6 blocks apart, from 6 ahead of the position to
                    // 19.2 behind it, 3 blocks up.
                    Vec3 q = position().add(facing().scale(6.0 - i * 3.6)).add(0, 3, 0);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, q.x, q.y, q.z, 14, 1.6, 1.2, 1.6, 0.03);
                    sl.sendParticles(ParticleTypes.ASH, q.x, q.y, q.z, 30, 1.8, 1.4, 1.8, 0.02);
                }
            }
        }
    }

    /** Replaces a transient additive modifier; amounts of zero or less just remove it. */
    private void modifier(Holder<Attribute> attr, ResourceLocation id, double amount) {
        AttributeInstance a = getAttribute(attr);
        // An entity without this attribute just skips the change.
        if (a == null) return;
        a.removeModifier(id);
        // ADD_VALUE adds to the base value; transient modifiers are not saved, which is why
        // readAdditionalSaveData clamps health.
        if (amount > 0) a.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Moves the form blend towards the current form over TRANSFORM_TICKS. */
    private void updateForm() {
        // Runs on both sides each tick, driven by the synced HELL flag.
        float target = hellForm() ? 1f : 0f;
        if (!formSeen) {
            formSeen = true;
            // Only the client snaps; the server always blends, starting from hellK = 0.
            if (level().isClientSide) hellK = target;
        }
        hellKO = hellK;
        float step = 1f / TRANSFORM_TICKS;
        // Steps by 1/70 per tick without overshooting, so a full switch takes 70 ticks either way.
        hellK = hellK < target ? Math.min(target, hellK + step) : Math.max(target, hellK - step);
    }

    /** Server tick: lasso hold, cooldowns, the transformation sequence and riding. */
    private void hellTick() {
        // The lasso hold also counts down in hell form.
        if (lassoHold > 0) {
            lassoHold--;
            setDeltaMovement(getDeltaMovement().scale(0.6));
        }
        if (fireCd > 0) fireCd--;
        if (!hellForm()) {
            // RIDER is kept after leaving the hell form until the blend is fully back at zero.
            if (hellK <= 0f && entityData.get(RIDER).isPresent()) entityData.set(RIDER, Optional.empty());
            return;
        }
        // hellTick is only called from tick on the server, so the level is a ServerLevel.
        ServerLevel sl = (ServerLevel) level();
        Player rider = hellRider();
        // No player aboard, a dead rider, or Rider.isFlameOn returning false all end the form
        // right away.
        if (rider == null || !rider.isAlive() || !Rider.isFlameOn(rider)) {
            // the hell form only lasts while a flame-bearing rider stays on
            if (rider != null) rider.stopRiding();
            setHell(false);
            return;
        }
        // changeT is 1 on the first hell tick after setHell reset it.
        changeT++;
        Vec3 mid = position().add(0, PIVOT_Y, 0);
        // For changeT 1 to 69, the entity is slowed by 0.85 per tick, and every 4th tick a burst
        // is placed behind the seat. The burst distance is 26 * changeT / 70, so at changeT 35
        // bursts land 9 to 13 blocks behind.
        if (changeT < TRANSFORM_TICKS) {
            setDeltaMovement(getDeltaMovement().scale(0.85));
            if (changeT % 4 == 0) {
                double reach = 26.0 * changeT / TRANSFORM_TICKS;
                Vec3 q = seatPos().add(facing().scale(-reach + random.nextDouble() * 4.0));
                sl.sendParticles(ParticleTypes.FLAME, q.x, q.y - 1.0, q.z, 14, 1.8, 1.6, 1.8, 0.05);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, q.x, q.y, q.z, 4, 1.6, 1.2, 1.6, 0.02);
            }
            // Crackles at changeT 6, 18, 30, 42, 54 and 66.
            if (changeT % 12 == 6) playSound(SteedRegistry.CRACKLE.get(), 4.0F, 0.6F + random.nextFloat() * 0.3F);
        }
        // Halfway point, changeT 35 by integer division.
        if (changeT == TRANSFORM_TICKS / 2) {
            playSound(SteedRegistry.FIRE_ROAR.get(), 5.0F, 0.6F);
            sl.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 3.0F, 0.5F);
            // Six effect points along the body, from 7 blocks ahead of the pivot to 18 behind it.
            for (int i = 0; i < 6; i++) {
                Vec3 q = mid.add(facing().scale(7.0 - i * 5.0));
                RiderFx.send(sl, 6, getId(), q, Vec3.ZERO, 2.2F);
                RiderFx.send(sl, 4, getId(), q, new Vec3(0, 0.06, 0), 4.0F);
            }
            RiderFx.send(sl, 1, getId(), mid, RiderFx.AMBER, 22.0F);
            RiderFx.shake(sl, mid, 64.0, 24, 0.9F);
        }
        // Reached exactly once per transformation, since changeT only grows until setHell resets
        // it.
        if (changeT == TRANSFORM_TICKS) {
            level().broadcastEntityEvent(this, EV_ROAR);
            playSound(CreatureRegistry.LEVIATHAN_SONG.get(), 5.0F, 0.45F);
            playSound(SteedRegistry.FIRE_ROAR.get(), 5.0F, 0.45F);
            sl.playSound(null, mid.x, mid.y, mid.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.NEUTRAL, 3.0F, 0.6F);
            RiderFx.shake(sl, mid, 64.0, 30, 0.6F);
            if (rider instanceof ServerPlayer sp) SkyBeast.ready(sp, this);
        }
        // After the transformation, health regenerates every 20 ticks by the REGEN config value
        // (default 4); a value of zero or less turns regeneration off.
        if (changeT > TRANSFORM_TICKS) {
            float regen = (float) SkyBeastConfig.get(SkyBeastConfig.REGEN, 4.0);
            if (regen > 0f && tickCount % 20 == 0 && getHealth() < getMaxHealth()) heal(regen);
            if (rider instanceof ServerPlayer sp) SkyBeast.ridingTick(sp, this);
            if (entityData.get(FLAMING)) {
                // the breath runs out unless setFlaming renews it
                if (++flameT <= 8 && rider instanceof ServerPlayer sp) {
                    SkyBeast.flameTick(sp, this);
                } else {
                    entityData.set(FLAMING, false);
                }
            }
        }
    }

    /**
     * Each call resets flameT, renewing the breath window in hellTick; it can only turn on once
     * empowered, and the roar plays only on a switch from off to on.
     */
    public void setFlaming(boolean on) {
        if (level().isClientSide) return;
        flameT = 0;
        boolean now = on && empowered();
        if (now != entityData.get(FLAMING)) {
            entityData.set(FLAMING, now);
            if (now) playSound(SteedRegistry.FIRE_ROAR.get(), 4.0F, 0.8F);
        }
    }

    public boolean fireball(ServerPlayer rider, net.minecraft.world.phys.Vec3 aim) {
        // Refused while flaming, during the cooldown or before the form is empowered. Otherwise it
        // starts the cooldown (default 14 ticks, counted down in hellTick), broadcasts EV_FIRE for
        // the maw flash and returns true so the caller knows the shot was allowed.
        if (level().isClientSide || !empowered() || fireCd > 0 || entityData.get(FLAMING)) return false;
        fireCd = com.melmelix.rider.skybeast.SkyBeastConfig.get(
                com.melmelix.rider.skybeast.SkyBeastConfig.FIREBALL_COOLDOWN, 14);
        level().broadcastEntityEvent(this, EV_FIRE);
        return true;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // only the fully transformed form is steered by its rider
        return empowered() && this.getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity e, EntityDimensions d, float sc) {
        // The same offset that seatPos adds to the position, so the rendered seat and the dismount
        // point agree.
        return seatOffset();
    }

    /** Dismount point = the saddle, not the vanilla floor. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        return seatPos().add(0, 0.3, 0);
    }

    @Override
    protected void removePassenger(Entity e) {
        // The vanilla removal runs first, so the passenger list is already updated when SkyBeast
        // is told.
        super.removePassenger(e);
        if (!level().isClientSide && e instanceof ServerPlayer sp) {
            com.melmelix.rider.skybeast.SkyBeast.dismounted(sp, this);
        }
    }

    @Override
    public boolean fireImmune() { return true; }

    /** Rider steering: fly along the rider's view, strafe, ascend and turn towards the view yaw. */
    private void steer(Player p) {
        // Speeds come from the config; a boost takes the larger of the two values, so boosting is
        // never slower than cruising.
        double cruise = com.melmelix.rider.skybeast.SkyBeastConfig.get(
                com.melmelix.rider.skybeast.SkyBeastConfig.FLY_SPEED, 1.25);
        double top = com.melmelix.rider.skybeast.SkyBeastConfig.get(
                com.melmelix.rider.skybeast.SkyBeastConfig.BOOST_SPEED, 2.3);
        boolean boost = com.melmelix.rider.cycle.MountSpeed.wantsBoost(p);
        double speed = boost ? Math.max(cruise, top) : cruise;

        net.minecraft.world.phys.Vec3 look = p.getLookAngle();
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // The horizontal unit vector to the rider's left for this yaw: at yaw 0 the forward
        // direction is +z and left is +x.
        net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        net.minecraft.world.phys.Vec3 want = net.minecraft.world.phys.Vec3.ZERO;
        // Inputs inside ±0.05 count as released, so small stick drift does nothing.
        if (p.zza > 0.05f) want = look.scale(speed);                 // forward = along the view, full pitch
        else if (p.zza < -0.05f) want = look.scale(-cruise * 0.4);   // back-paddle, slow
        // Only the sign of the strafe input is used, which always gives 0.45 of the cruise speed
        // sideways.
        if (Math.abs(p.xxa) > 0.05f) want = want.add(left.scale(Math.signum(p.xxa) * cruise * 0.45));
        if (ascendKey.getAsBoolean()) want = want.add(0, cruise * 0.7, 0);  // ascend key held -> rise

        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        // Closes 7.5% of the gap to the wanted velocity per tick (10% when boosting); from rest
        // with a wanted speed of 1.25, the first tick reaches about 0.094.
        setDeltaMovement(v.add(want.subtract(v).scale(boost ? 0.10 : 0.075)));  // ease towards the wanted velocity

        // turn towards the rider's view, rate-capped
        float turn = Mth.wrapDegrees(p.getYRot() - getYRot());
        // Turns by 18% of the yaw gap, capped at 6° per tick; a 90° gap gives 16.2°, which is
        // capped to 6.
        setYRot(getYRot() + Mth.clamp(turn * 0.18f, -6f, 6f));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new FlyingPathNavigation(this, level);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new CruiseGoal());
    }

    /**
     * Raw lean in radians, without interpolation.
     */
    public float pitchLean() { return lean; }

    @Override
    public void tick() {
        // Taken before the vanilla tick, so the roll below reacts to this tick's full yaw change.
        float yawBefore = getYRot();
        super.tick();
        updateForm();

        // Only an empowered form with a player aboard counts as ridden.
        boolean ridden = getControllingPassenger() != null;
        // wild form: turn the body towards the horizontal heading
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        if (!ridden && !hellForm() && v.horizontalDistance() > 0.01) {
            // Turns the velocity heading into a Minecraft yaw (57.29… converts radians to degrees,
            // and -90 shifts the zero); rotLerp then covers 6% of the gap per tick.
            float yaw = (float) (Mth.atan2(v.z, v.x) * 57.2957763671875D) - 90f;
            setYRot(Mth.rotLerp(0.06f, getYRot(), yaw));
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
        // pitch lean follows the vertical speed
        double vy = hellForm() ? getY() - yo : v.y;
        leanO = lean;
        lean = Mth.lerp(ridden ? 0.12f : 0.05f, lean,
                (float) Mth.clamp(-vy * (ridden ? 0.5 : 2.5), -0.5, 0.5));

        // roll into turns
        float dyaw = Mth.wrapDegrees(getYRot() - yawBefore);
        rollO = roll;
        // A 6° per tick turn gives a target roll of -0.54, clamped to -0.45, and the roll closes
        // 8% of the gap per tick.
        roll = Mth.lerp(0.08f, roll, Mth.clamp(-dyaw * 0.09f, -0.45f, 0.45f));

        // body wave speeds up with the actual movement
        double spd = position().subtract(xo, yo, zo).length();
        waveO = wave;
        // The phase advance scales with hellK, so the wave stops in the wild form; at full blend
        // and a speed of 2 or more blocks per tick it grows by 0.145 per tick.
        wave += hellK * (0.035f + 0.11f * (float) Math.min(1.0, spd / 2.0));

        flameKO = flameK;
        // Moves by 0.18 per tick, so the flame blend goes from off to full in about 6 ticks.
        flameK = Mth.approach(flameK, flaming() ? 1f : 0f, 0.18f);

        // Server logic runs after the animation step, so it sees this tick's lean and roll in
        // seatPos and facing.
        if (!level().isClientSide) hellTick();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) {
            // Past a blend of 0.3 the hell particles take over; otherwise an end rod particle
            // appears about one tick in three.
            if (hellK > 0.3f) {
                hellParticles();
            } else if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.END_ROD, getRandomX(1.2), getY() + random.nextFloat() * getBbHeight(),
                        getRandomZ(1.2), 0, -0.01, 0);
            }
            return;
        }
        // riding, hell form or a lasso hold pause the wild behaviour
        if (hellForm() || isVehicle() || lassoHold > 0) return;
        // While a song plays the timer waits; each new interval is 900 to 2099 ticks.
        if (songLeft > 0) {
            songLeft--;
        } else if (--singTimer <= 0) {
            singTimer = 900 + random.nextInt(1200);
            songLeft = SING_TICKS;
            level().broadcastEntityEvent(this, EV_SING);
            playSound(CreatureRegistry.LEVIATHAN_SONG.get(), 4.0F, 0.9F + random.nextFloat() * 0.2F);
        }
        if (fleeTicks > 0) fleeTicks--;
        // on contact: drift upwards and pick a new goal
        if (horizontalCollision || verticalCollision) {
            setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
            goal = null;
        }
    }

    /** Client particles of the hell form: a flame stream along the body and a trail behind the tail. */
    private void hellParticles() {
        boolean low = lowPerf.getAsBoolean();

        Vec3 f = facing();
        double spd = position().subtract(xo, yo, zo).length();
        // One particle in low-performance mode, otherwise 2 plus min(4, speed × 3) rounded down: 5
        // particles at 1 block per tick.
        int n = low ? 1 : (2 + (int) Math.min(4, spd * 3));
        for (int i = 0; i < n; i++) {
            // Spread from 8 blocks ahead to 23 behind the position, drifting backwards and
            // upwards; one particle in four is smoke.
            double along = 8.0 - random.nextDouble() * 31.0;
            Vec3 q = position().add(f.scale(along))
                    .add((random.nextDouble() - 0.5) * 3.2, PIVOT_Y + (random.nextDouble() - 0.4) * 2.6,
                            (random.nextDouble() - 0.5) * 3.2);
            level().addParticle(random.nextInt(4) == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME,
                    true, q.x, q.y, q.z, -f.x * 0.05, 0.04 + random.nextDouble() * 0.05, -f.z * 0.05);
        }
        // The tail trail is 24 blocks behind and appears only above 0.5 blocks per tick, and never
        // in low-performance mode.
        if (spd > 0.5 && !low) {
            Vec3 tailEnd = position().add(f.scale(-24.0)).add(0, PIVOT_Y, 0);
            for (int i = 0; i < 3; i++) {
                level().addParticle(ParticleTypes.FLAME, true,
                        tailEnd.x + (random.nextDouble() - 0.5) * 5.0,
                        tailEnd.y + (random.nextDouble() - 0.5) * 1.5,
                        tailEnd.z + (random.nextDouble() - 0.5) * 5.0,
                        -f.x * 0.2, 0.02, -f.z * 0.2);
            }
            if (random.nextInt(3) == 0) level().addParticle(ParticleTypes.LAVA, true, tailEnd.x, tailEnd.y, tailEnd.z, 0, 0, 0);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (hellForm()) {
            // immune to fire, explosions and its own rider; other hits are capped
            Entity by = source.getEntity();
            // A hit refused here returns false; since riderId() may be null, the UUID test only
            // matches when a rider is recorded.
            if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION)
                    || (by != null && (by == getFirstPassenger() || by.getUUID().equals(riderId())))) return false;
            return super.hurt(source, Math.min(amount, 14f));
        }
        // Wild hits are capped at 20. A flinch and flight only start when damage was applied by a
        // source with an entity, and fleeFrom keeps the attacker's position at the moment of the
        // hit.
        boolean did = super.hurt(source, Math.min(amount, 20f));
        if (did && !level().isClientSide && source.getEntity() != null) {
            level().broadcastEntityEvent(this, EV_FLINCH);
            playSound(CreatureRegistry.LEVIATHAN_FLINCH.get(), 3.0F, 1.0F);
            fleeFrom = source.getEntity().position();
            fleeTicks = 300;   // start fleeing
            goal = null;       // re-route away on the next cruise pick
        }
        return did;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Only the latest sing, flinch or roar is kept; fire keeps its own time and shows a flash
        // at the maw, and every other id reaches the vanilla handler.
        if (id == EV_SING || id == EV_FLINCH || id == EV_ROAR) { clientAction = id; clientActionAt = tickCount; }
        else if (id == EV_FIRE) {
            clientFireAt = tickCount;
            Vec3 m = mawPos();
            for (int i = 0; i < 10; i++) {
                level().addParticle(ParticleTypes.FLAME, true,
                        m.x, m.y, m.z,
                        (random.nextDouble() - 0.5) * 0.3, (random.nextDouble() - 0.5) * 0.3, (random.nextDouble() - 0.5) * 0.3);
            }
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public boolean isPushable() { return false; }
    /**
     * The leviathan neither pushes nor is pushed, collides with no entity, and takes no fall
     * damage.
     */
    @Override
    protected void pushEntities() { /* pushes nothing */ }
    @Override
    public boolean canCollideWith(Entity other) { return false; }
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }
    @Override
    protected void checkFallDamage(double y, boolean g, net.minecraft.world.level.block.state.BlockState s, net.minecraft.core.BlockPos p) {}

    /** Ridden: the rider steers. Otherwise the cruise goal sets the velocity, which slowly decays here. */
    @Override
    public void travel(Vec3 in) {
        // Movement is only computed on the side that controls this entity.
        if (isControlledByLocalInstance()) {
            if (getControllingPassenger() instanceof Player p) {
                steer(p);
                move(MoverType.SELF, getDeltaMovement());
            } else {
                move(MoverType.SELF, getDeltaMovement());
                // The cruise velocity loses 3% per tick, while CruiseGoal adds at most 0.028 per
                // tick (0.0504 when fleeing) and caps the speed.
                setDeltaMovement(getDeltaMovement().scale(0.97));
            }
        }
        calculateEntityAnimation(false);
    }

    @Override protected SoundEvent getHurtSound(DamageSource s) { return CreatureRegistry.LEVIATHAN_FLINCH.get(); }
    @Override protected SoundEvent getDeathSound() { return CreatureRegistry.LEVIATHAN_SONG.get(); }
    @Override protected float getSoundVolume() { return 3.0F; }
    @Override public int getAmbientSoundInterval() { return 1000; }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // The distance is squared, so 25600 means farther than 160 blocks; a hell form or one
        // carrying a passenger is never removed this way.
        return distance > 25600 && !hellForm() && !isVehicle();
    }

    /**
     * No form, rider or timer field is written, so a reloaded leviathan starts in the wild form
     * with default timers.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // the hell modifiers are transient, so clamp the loaded health to the current max
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    /** Wild flight: picks a distant point in the air and accelerates towards it. */
    final class CruiseGoal extends net.minecraft.world.entity.ai.goal.Goal {
        /**
         * Claims both movement and look, so no other goal can steer the leviathan while this one
         * runs.
         */
        CruiseGoal() { setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() {
            return !hellForm() && !isVehicle() && lassoHold <= 0;
        }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() {
            // A new goal is picked when there is none, when within 6 blocks of it (36 is 6
            // squared), or every 400 ticks.
            if (goal == null || distanceToSqr(goal) < 36 || tickCount % 400 == 0) {
                goal = pick();
            }
            if (goal == null) return;
            Vec3 want = goal.subtract(position());
            double len = want.length();
            if (len < 0.01) return;
            Vec3 dir = want.scale(1.0 / len);
            // Adds 0.028 per tick towards the goal (0.0504 when fleeing), and the speed is capped
            // at 0.32 (0.55 when fleeing).
            double speed = 0.028 * (fleeTicks > 0 ? 1.8 : 1.0);
            Vec3 v = getDeltaMovement().add(dir.scale(speed));
            double max = fleeTicks > 0 ? 0.55 : 0.32;
            if (v.length() > max) v = v.scale(max / v.length());
            setDeltaMovement(v);
        }

        private Vec3 pick() {
            // Up to ten attempts; if none lands in an empty block, the fallback is 10 blocks
            // straight up.
            for (int i = 0; i < 10; i++) {
                double ang;
                if (fleeTicks > 0 && fleeFrom != null) {
                    // away from the attacker, with some spread
                    Vec3 away = position().subtract(fleeFrom);
                    // Fleeing spreads ±0.6 rad around the direction away from the attacker;
                    // wandering spreads ±0.8 rad around the current heading, or picks a random
                    // angle when nearly still.
                    ang = Mth.atan2(away.z, away.x) + (random.nextDouble() - 0.5) * 1.2;
                } else {
                    Vec3 v = getDeltaMovement();
                    double cur = v.horizontalDistance() > 0.02 ? Mth.atan2(v.z, v.x)
                            : random.nextDouble() * Math.PI * 2;
                    ang = cur + (random.nextDouble() - 0.5) * 1.6;
                }
                // Candidates are 60 to 120 blocks away horizontally.
                double d = 60 + random.nextDouble() * 60;
                Vec3 c = position().add(Math.cos(ang) * d, 0, Math.sin(ang) * d);
                // when not fleeing, the first tries head for a calling point, if there is one
                Vec3 call = fleeTicks <= 0 && i <= 4 ? SkyBeast.calling(QuantumLeviathanEntity.this) : null;
                boolean low = call != null;
                if (low) c = call.add((random.nextDouble() - 0.5) * 24, 0,
                        (random.nextDouble() - 0.5) * 24);
                BlockPos top = level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(c));
                double ground = top.getY();
                // Heights are 24 to 30 blocks above the ground near a calling point and 24 to 60
                // elsewhere. If the heightmap shows no ground above the minimum build height + 2,
                // the target stays within ±10 of the current height.
                double y = ground > level().getMinBuildHeight() + 2
                        ? ground + 24 + random.nextDouble() * (low ? 6 : 36)
                        : getY() + (random.nextDouble() - 0.5) * 20;         // no ground under -> hold altitude
                // Keeps targets at least 40 blocks inside both build limits.
                y = Mth.clamp(y, level().getMinBuildHeight() + 40, level().getMaxBuildHeight() - 40);
                c = new Vec3(c.x, y, c.z);
                // A candidate is accepted only if its block is empty.
                if (level().isEmptyBlock(BlockPos.containing(c))) return c;
            }
            return position().add(0, 10, 0);
        }
    }
}
