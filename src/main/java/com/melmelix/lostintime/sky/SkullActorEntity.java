package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.npc.Talker;
import com.melmelix.serum.SerumBody;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Red Skull as a scripted actor: stands, sits, lies stunned, is lifted into the rift while the cube is torn
 * out of him (REJECT), and fights a duel (DUEL) with a pistol, a lunge and a cube burst. Outside the script he
 * has no goals; {@link #setFloor} keeps his health from dropping below a set value.
 */
public class SkullActorEntity extends PathfinderMob implements Talker, CutsceneSkip.Skippable, SerumBody {

    public static final float HEALTH = 972f;
    public static final float SWIPE_DAMAGE = 6.25f;

    public static final float HEIGHT_SCALE = 1.134375f;

    /** Duel regen: HP per beat, the beat length, and how long he must go unhurt before it starts. */
    public static final float REGEN_HP = 2f;
    public static final int REGEN_EVERY = 20;
    public static final int REGEN_AFTER = 80;

    /** The next tick he may swipe while stunned. */
    private int nextSwipe;

    /** Rejection timeline ticks. */
    public static final int R_HOLD = 20, R_RAISE = 50, R_SPARK = 60, R_RIFT = 110, R_BEAM = 150, R_GONE = 250, R_SHUT = 255, R_SHUT_END = 277, R_END = 300;
    public static final double RIFT_UP = 4.6;

    public enum Mode {
        STAND,     // on his feet; the script drives him
        SEATED,    // sitting
        STUNNED,   // down, swiping at whoever is in reach
        REJECT,    // lifted into the rift while the cube is torn out of him
        DUEL       // fighting for real
    }

    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(SkullActorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE_T = SynchedEntityData.defineId(SkullActorEntity.class, EntityDataSerializers.INT);
    /** Whether he is holding the cube. */
    private static final EntityDataAccessor<Boolean> HOLDS = SynchedEntityData.defineId(SkullActorEntity.class, EntityDataSerializers.BOOLEAN);
    /** Where he hovers through the rejection — his block position when REJECT starts. */
    private static final EntityDataAccessor<BlockPos> BASE = SynchedEntityData.defineId(SkullActorEntity.class, EntityDataSerializers.BLOCK_POS);
    /** The face state: -1 the skull · -2 the human face · 0..69 the unmasking ticks · 70 unmasked, the mask on the ground. */
    private static final EntityDataAccessor<Integer> FACE = SynchedEntityData.defineId(SkullActorEntity.class, EntityDataSerializers.INT);
    /** Where the dropped mask lies. */
    private static final EntityDataAccessor<Vector3f> MASK_AT = SynchedEntityData.defineId(SkullActorEntity.class, EntityDataSerializers.VECTOR3);
    public static final int FACE_SKULL = -1, FACE_HUMAN = -2;
    public static final int U_REACH = 12, U_GRIP = 18, U_SWAP = 24, U_PEEL = 34, U_DROP = 50, U_LAND = 62, U_END = 70;

    /** Server-side, his health never drops below this. */
    private float floor = 1f;
    /** The skippable scene: it stays skippable while {@code sceneStill} holds; {@code sceneStep} advances it. */
    private java.util.function.BooleanSupplier sceneStill;
    private Runnable sceneStep;

    private UUID cube;
    private Vec3 cubeFrom; // where the cube appears
    private boolean cubeLanded;

    // ---- the duel (DUEL mode) ----
    public static final int A_NONE = 0, A_AIM = 1, A_WIND = 2, A_LUNGE = 3, A_BURST = 4;
    public static final float PISTOL_DAMAGE = 8.75f, LUNGE_DAMAGE = 13.75f, BURST_DAMAGE = 12f;
    public static final double BURST_R = 6.5;
    private static final int AIM_T = 14, WIND_T = 14, LUNGE_T = 9, BURST_T = 32;

    private int atk, atkT, nextAtk = 40, shots;
    private boolean fierce;
    private Vec3 lungeDir = Vec3.ZERO;
    private final Set<UUID> lungeHit = new HashSet<>();

    public SkullActorEntity(EntityType<? extends SkullActorEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static SkullActorEntity spawn(ServerLevel level, Vec3 at, float yaw) {
        SkullActorEntity e = new SkullActorEntity(SkyFightRegistry.SKULL_ACTOR.get(), level);
        // Rotation is set before the entity is added, so clients see the initial facing at spawn.
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        e.setYHeadRot(yaw);
        e.yBodyRot = yaw;
        level.addFreshEntity(e);
        return e;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, (double) HEALTH)
            .add(Attributes.MOVEMENT_SPEED, 0.32)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ARMOR, 6.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, Mode.STAND.ordinal());
        builder.define(MODE_T, 0);
        builder.define(HOLDS, false);
        builder.define(BASE, BlockPos.ZERO);
        builder.define(FACE, -1);
        builder.define(MASK_AT, new org.joml.Vector3f());
    }

    // ---- the mask ----
    public int face() { return entityData.get(FACE); }

    /** Whether the human face shows: the human state, or early in the unmasking before the swap. */
    public boolean human(float partial) {
        int f = face();
        // Ticks 0 to 23 of the unmasking still show the human face; the skull takes over at
        // U_SWAP.
        return f == FACE_HUMAN || (f >= 0 && f < U_SWAP);
    }

    /** Unmasking ticks elapsed (-1 when not unmasking; held at U_END once done) — drives the rig. */
    public float unmaskTicks(float partial) {
        int f = face();
        // Below U_END the partial fraction smooths the rig; from U_END on the value is held.
        return f < 0 ? -1f : (f < U_END ? f + partial : U_END);
    }

    /** Where the mask lies once dropped, or null while it's still on him. */
    public Vec3 maskAt() {
        // This covers -1, -2 and the unmasking ticks before U_DROP, because the mask position is
        // only written at U_DROP.
        if (face() < U_DROP) return null;
        Vector3f v = entityData.get(MASK_AT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public void setHuman(boolean on) { entityData.set(FACE, on ? FACE_HUMAN : FACE_SKULL); }

    /** Starts the unmasking if the human face is showing. */
    public void unmask() { if (face() == FACE_HUMAN) entityData.set(FACE, 0); }

    /** Jumps straight to the end of the unmasking, dropping the mask; does nothing if it is already done. */
    public void unmaskedNow() {
        int f = face();
        // The mask is dropped here because jumping past U_DROP would skip the drop done in
        // unmaskTick.
        if (f == FACE_HUMAN || (f >= 0 && f < U_END)) { dropMask(); entityData.set(FACE, U_END); }
    }

    /** Places the mask on the ground in front of him, a little to the side. */
    private void dropMask() {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        // The mask lands 0.75 blocks ahead of him and 0.35 blocks to the side, using his body yaw.
        // It is raised 0.02 so it sits on the surface.
        Vec3 at = new Vec3(getX() + fx * 0.75 - fz * 0.35, getY() + 0.02, getZ() + fz * 0.75 + fx * 0.35);
        entityData.set(MASK_AT, new org.joml.Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /** Advances the unmasking one tick (server), with its sounds and the mask drop. */
    private void unmaskTick(ServerLevel level) {
        int f = face();
        if (f < 0 || f >= U_END) return;
        if (f == U_GRIP) level.playSound(null, getX(), getY() + 1.7, getZ(),
            SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.HOSTILE, 1.2f, 0.6f);
        if (f == U_SWAP) level.playSound(null, getX(), getY() + 1.7, getZ(),
            SoundEvents.SLIME_SQUISH_SMALL, SoundSource.HOSTILE, 1f, 0.5f);
        if (f + 1 == U_DROP) dropMask();
        if (f == U_LAND) {
            Vec3 m = maskAt();
            if (m != null) level.playSound(null, m.x, m.y, m.z, SoundEvents.WOOL_FALL, SoundSource.HOSTILE, 1f, 0.8f);
        }
        // FACE advances by one per server tick and stops at U_END, where unmaskTick returns early.
        entityData.set(FACE, f + 1);
    }

    @Override
    protected void registerGoals() {
        // no goals: the script and the duel logic below drive him
    }

    /**
     * An out-of-range synced ordinal falls back to STAND instead of throwing.
     */
    public Mode mode() { int m = entityData.get(MODE); return (m < 0 || m >= Mode.values().length) ? Mode.STAND : Mode.values()[m]; }

    /** Mode clock plus this render tick's fraction while the rejection is still running. */
    public float modeTicks(float partial) { return entityData.get(MODE_T) + (mode() == Mode.REJECT && modeTicks0() < R_END ? partial : 0f); }
    private int modeTicks0() { return entityData.get(MODE_T); }

    public boolean holdsCube() { return entityData.get(HOLDS); }

    public void setHoldsCube(boolean on) { entityData.set(HOLDS, on); }

    /** The window in which he raises the cube during the rejection. */
    public boolean raising() { if (mode() != Mode.REJECT) return false; float t = modeTicks(0f); return t >= R_RAISE && t < R_BEAM; }

    /** 1 normally; fades out late in the rejection as he is taken into the rift. */
    public float presence(float partial) {
        if (mode() != Mode.REJECT) return 1f;
        // Fading starts at R_SHUT - 40 = 215 and takes 35 ticks, so he is fully gone at 250, which
        // matches R_GONE.
        return 1f - Mth.clamp((modeTicks(partial) - (R_SHUT - 40f)) / 35f, 0f, 1f);
    }

    /** The rift's strength: ramps up from 110 to 140, holds until 255, fades out by 277. */
    public float rift(float partial) {
        if (mode() != Mode.REJECT) return 0f;
        float t = modeTicks(partial);
        if (t < R_RIFT) return 0f;
        // The rift ramps over 30 ticks, reaching full strength at 140, then holds until R_SHUT.
        // The fade takes 22 ticks, so it ends at 277 = R_SHUT_END.
        if (t < R_SHUT) return Mth.clamp((t - R_RIFT) / 30f, 0f, 1f);
        return Mth.clamp(1f - (t - R_SHUT) / 22f, 0f, 1f);
    }

    public Vec3 base() { return Vec3.atBottomCenterOf(entityData.get(BASE)); }

    /** The centre of the rift, above his base. */
    public Vec3 riftCentre() { return base().add(0, RIFT_UP, 0); }

    public void setMode(Mode m) {
        entityData.set(MODE, m.ordinal());
        entityData.set(MODE_T, 0);
        if (m == Mode.REJECT) {
            // BASE is captured once when REJECT starts, and the whole rise and the rift are placed
            // relative to it.
            entityData.set(BASE, blockPosition());
            setNoGravity(true);
            noPhysics = true;   // the rejection sets his position directly; blocks must not push him around
            getNavigation().stop();
        }
    }

    /**
     * The floor is never below 1, so server-side clamping keeps him alive.
     */
    public void setFloor(float floor) { this.floor = Math.max(1f, floor); }

    /** Whether his health is down to the floor. */
    public boolean drained() { return getHealth() <= floor + 0.01f; }

    /** Sets the skippable scene: skippable while {@code still} holds, advanced by {@code step}. */
    public void setScene(java.util.function.BooleanSupplier still, Runnable step) { sceneStill = still; sceneStep = step; }

    /** The current skippable scene, or null when there is none. */
    @Override
    public CutsceneSkip.Scene skippableScene() {
        var still = sceneStill; var step = sceneStep;
        // The fields are read once, so a concurrent setScene cannot pair a new condition with an
        // old step. Without a step, or once the condition is false, nothing is skippable.
        return (still != null && step != null && still.getAsBoolean()) ? CutsceneSkip.Scene.of(this, still, step) : null;
    }

    public void walkTo(double x, double y, double z, double speed) {
        if (isNoAi()) setNoAi(false);
        getNavigation().moveTo(x, y, z, speed);
    }

    /** Turns body and head toward a point. */
    public void face(Vec3 at) {
        double dx = at.x - getX(), dz = at.z - getZ();
        // atan2 gives the angle from +X. Subtracting 90 turns it into Minecraft yaw, where 0 faces
        // +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
        getLookControl().setLookAt(at.x, at.y, at.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (mode() == Mode.STUNNED && tickCount % 4 == 0) {
                // sparks circling his head while stunned
                double a = tickCount * 0.35;
                level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX() + Math.cos(a) * 0.45, getY() + 1.75, getZ() + Math.sin(a) * 0.45, 0, 0.02, 0);
            }
            return;
        }
        unmaskTick((ServerLevel) level());
        if (mode() == Mode.DUEL) duelTick((ServerLevel) level());
        if (mode() == Mode.STUNNED && tickCount >= nextSwipe) {
            // With no one in reach, he looks again in 30 ticks; after a hit, the next swipe waits
            // 45 to 74 ticks.
            nextSwipe = tickCount + 30;
            // a swipe at whoever is in reach
            Player prey = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.8),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative()).stream().findFirst().orElse(null);
            if (prey != null) {
                swing(InteractionHand.MAIN_HAND);
                prey.hurt(damageSources().mobAttack(this), SWIPE_DAMAGE);
                // If the player stands exactly on him, normalize returns zero and the push is only
                // upward.
                Vec3 push = prey.position().subtract(position()).multiply(1, 0, 1).normalize();
                prey.push(push.x * 0.9, 0.25, push.z * 0.9);
                prey.hurtMarked = true;
                nextSwipe = tickCount + 45 + random.nextInt(30);
            }
        }
    }

    // ============================= the duel (DUEL mode) =============================

    /** Fierce: shorter pauses between attacks, a faster chase, and the cube burst. */
    public void setFierce(boolean on) { fierce = on; }

    private Player duelTarget(ServerLevel level) {
        // Only players within 32 blocks are considered, and of those the nearest living,
        // non-spectator, non-creative one is chosen.
        Player best = null; double bd = 32 * 32;
        for (Player p : level.players()) {
            double d = p.distanceToSqr(this);
            if (p.isAlive() && !p.isSpectator() && !p.isCreative() && d < bd) { best = p; bd = d; }
        }
        return best;
    }

    /**
     * The pause before the next attack is 20 to 37 ticks when fierce, otherwise 32 to 49.
     */
    private void endAttack() { atk = A_NONE; atkT = 0; shots = 0; nextAtk = (fierce ? 20 : 32) + random.nextInt(18); }

    private void duelTick(ServerLevel level) {
        // slow regen while unhurt for a while, only up to a third of his health
        if (tickCount - getLastHurtByMobTimestamp() > REGEN_EVERY * 4 && tickCount % REGEN_EVERY == 0
            && getHealth() < getMaxHealth() / 3f) setHealth(Math.min(getMaxHealth() / 3f, getHealth() + REGEN_HP));

        Player t = duelTarget(level);
        if (t == null) { getNavigation().stop(); return; }
        if (isNoAi()) setNoAi(false);
        double d = distanceTo(t);
        // During the lunge he does not turn, so the direction fixed at the end of the windup
        // holds.
        if (atk != A_LUNGE) face(t.getEyePosition());
        // The counter is incremented before the switch. Because an attack is started with atkT =
        // 0, its first tick in the switch sees atkT == 1.
        atkT++;

        switch (atk) {
            case A_NONE -> {
                // close in; hold the distance once he has it
                if (d > 4.5) getNavigation().moveTo(t, fierce ? 1.25 : 1.1); else getNavigation().stop();
                if (--nextAtk > 0) return;
                // pick the next attack: sometimes the burst when fierce, the lunge up close, the pistol further out
                atkT = 0;
                if (fierce && random.nextFloat() < 0.35f) atk = A_BURST;
                else if (d < 7) atk = A_WIND;
                else atk = A_AIM;
            }
            case A_AIM -> {
                getNavigation().stop();
                Vec3 hand = handPos();
                if (atkT == 1) level.playSound(null, getX(), getY() + 1.4, getZ(), SoundEvents.LEVER_CLICK, SoundSource.HOSTILE, 1.2f, 1.6f);
                if (atkT < AIM_T && atkT % 3 == 0) level.sendParticles(ParticleTypes.SMOKE, hand.x, hand.y, hand.z, 1, 0.02, 0.02, 0.02, 0);
                // Shots fire at atkT 14, 19 and 24, and the third one ends the attack.
                if (atkT >= AIM_T && (atkT - AIM_T) % 5 == 0) {
                    swing(InteractionHand.MAIN_HAND);
                    BulletEntity.fire(this, hand, t.getEyePosition().add(0, -0.35, 0), 0, PISTOL_DAMAGE, 2.6, 0.7);
                    level.sendParticles(ParticleTypes.SMOKE, hand.x, hand.y, hand.z, 4, 0.05, 0.05, 0.05, 0.02);
                    if (++shots >= 3) endAttack();
                }
            }
            case A_WIND -> {
                getNavigation().stop();
                if (atkT == 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8f, 1.4f);
                if (atkT % 2 == 0) {
                    DustParticleOptions red = new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.1f), 1.3f);
                    for (int i = 0; i < 12; i++) { // a red ring on the ground
                        double a = i * Math.PI * 2 / 12 + atkT * 0.2;
                        level.sendParticles(red, getX() + Math.cos(a) * 1.2, getY() + 0.1, getZ() + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
                    }
                }
                if (atkT >= WIND_T) {
                    // the lunge direction is fixed at the end of the windup
                    Vec3 to = t.position().subtract(position()).multiply(1, 0, 1);
                    // When the target stands almost exactly on him, the lunge is still but keeps
                    // the damage check.
                    lungeDir = to.lengthSqr() < 1e-4 ? Vec3.ZERO : to.normalize();
                    lungeHit.clear();
                    atk = A_LUNGE; atkT = 0;
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.4f, 0.6f);
                }
            }
            case A_LUNGE -> {
                setDeltaMovement(lungeDir.x * 0.85, getDeltaMovement().y, lungeDir.z * 0.85);
                hurtMarked = true;
                level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.2, getZ(), 2, 0.2, 0.05, 0.2, 0.01);
                for (Player q : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0),
                        p -> p.isAlive() && !p.isSpectator() && !p.isCreative())) {
                    // Each player is hit at most once per lunge, even though the overlap is
                    // checked on every tick.
                    if (!lungeHit.add(q.getUUID())) continue;
                    swing(InteractionHand.MAIN_HAND);
                    q.hurt(damageSources().mobAttack(this), LUNGE_DAMAGE);
                    q.push(lungeDir.x * 1.3, 0.45, lungeDir.z * 1.3);
                    q.hurtMarked = true;
                }
                // The lunge ends after LUNGE_T ticks or on hitting a wall, and momentum is zeroed
                // so he does not slide on.
                if (atkT >= LUNGE_T || horizontalCollision) { setDeltaMovement(Vec3.ZERO); endAttack(); }
            }
            case A_BURST -> {
                getNavigation().stop();
                float k = Math.min(1f, atkT / (float) BURST_T);
                if (atkT == 1) {
                    // He lets go of the cube as the burst begins.
                    setHoldsCube(false);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.5f);
                }
                if (atkT % 2 == 0) {
                    DustParticleOptions blue = new DustParticleOptions(new Vector3f(0.35f, 0.75f, 1.0f), 1.6f);
                    double rad = BURST_R * k; // the ring widens as the burst gathers
                    // The particle count grows with the radius, reaching about 42 at the full
                    // 6.5-block ring.
                    int n = 10 + (int) (rad * 5);
                    for (int i = 0; i < n; i++) {
                        double a = i * Math.PI * 2 / n;
                        level.sendParticles(blue, getX() + Math.cos(a) * rad, getY() + 0.1, getZ() + Math.sin(a) * rad, 1, 0, 0, 0, 0);
                    }
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.2, getZ(), 3, 0.3, 0.6, 0.3, 0.1);
                }
                if (atkT >= BURST_T) {
                    level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(), 50, BURST_R * 0.5, 0.2, BURST_R * 0.5, 0.15);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.0f, 0.7f);
                    // The box is only a coarse filter; the true range check is the distance test
                    // below.
                    for (Player q : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(BURST_R, 2, BURST_R),
                            p -> p.isAlive() && !p.isSpectator() && !p.isCreative())) {
                        // Players in the air escape the burst, so jumping dodges it.
                        if (q.distanceTo(this) > BURST_R || !q.onGround()) continue; // out of range or airborne escapes
                        // invulnerableTime is reset so the burst lands even right after another
                        // hit, such as a lunge or a shot.
                        q.invulnerableTime = 0;
                        q.hurt(damageSources().magic(), BURST_DAMAGE);
                        Vec3 away = q.position().subtract(position()).multiply(1, 0, 1);
                        // A player standing at his exact centre is pushed along +X.
                        away = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
                        q.push(away.x * 1.4, 0.5, away.z * 1.4);
                        q.hurtMarked = true;
                    }
                    endAttack();
                }
            }
            default -> endAttack();
        }
    }

    /** The pistol hand's position, where the shots leave from. */
    private Vec3 handPos() {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        // The offset is 0.7 forward and 0.35 to the side at a height of 1.4, matching the arm on
        // the rig.
        return new Vec3(getX() + fx * 0.7 - fz * 0.35, getY() + 1.4, getZ() + fz * 0.7 + fx * 0.35);
    }

    /** Advances the rejection by one tick (server only, REJECT mode only). */
    public void advanceReject() {
        if (mode() != Mode.REJECT || level().isClientSide) return;
        entityData.set(MODE_T, modeTicks0() + 1);
        rejectTick((ServerLevel) level());
    }

    private void rejectTick(ServerLevel level) {
        int t = (int) modeTicks(0f);
        Vec3 base = base();
        if (t == R_HOLD) {
            setHoldsCube(true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.7f);
        }
        if (t == R_RAISE) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.6f);
        if (t >= R_SPARK && t < 180) { // sparks around the cube and him
            Vec3 c = base.add(0, 2.6, 0);
            if (t % 3 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 6, 0.3, 0.3, 0.3, 0.3);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.0, getZ(), 4, 0.4, 0.8, 0.4, 0.2);
            }
            // an irregular electrical crunch: hum, torch burnout, and now and then a lightning impact
            if (t % 9 == 0) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEEHIVE_WORK, SoundSource.HOSTILE, 1.5f, 0.5f);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.HOSTILE, 1.0f, 0.5f + random.nextFloat() * 0.4f);
            }
            if (t % 24 == 0) level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 0.7f, 1.6f);
        }
        if (t == R_RIFT) {
            // the rift opens
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 1.5f, 1.2f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.0f, 1.4f);
        }
        if (t == R_BEAM) { // the cube comes out
            setHoldsCube(false);
            cubeFrom = base.add(0, 2.6, 0);
            ContainerEntity c = ContainerEntity.spawn(level, ContainerKind.TESSERACT, cubeFrom, true);
            c.addTag("melmelix_locked");
            c.addTag("melmelix_ch3_bomber_cube");
            level.addFreshEntity(c);
            cube = c.getUUID();
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.5f);
        }
        if (t > R_BEAM && t <= R_GONE) { // he rises toward the rift, turning faster as he goes
            // This is a smoothstep over 100 ticks (150 to 250). At t = 200, k = 0.5 and e = 0.5,
            // so he is halfway up. The top is RIFT_UP - 1.4 = 3.2 blocks above his base.
            double k = Math.min(1, (t - R_BEAM) / 100.0);
            double e = k * k * (3 - 2 * k);
            setPos(base.x, Mth.lerp(e, base.y, base.y + RIFT_UP - 1.4), base.z);
            setDeltaMovement(Vec3.ZERO);
            // The spin grows with k, from 0 to 3 degrees per tick by R_GONE.
            setYRot(getYRot() + 3.0f * (float) k);
            yBodyRot = getYRot();
            if (t % 4 == 0) level.sendParticles(new DustParticleOptions(new Vector3f(0.5f, 0.85f, 1.0f), 1.5f), getX(), getY() + 1.0, getZ(), 10, 0.4, 0.8, 0.4, 0.02);
            if (t == 210) level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 1.5f, 0.4f);
        } else if (t <= R_BEAM) {
            setDeltaMovement(0, 0, 0);
        }
        if (t == R_SHUT) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.8f);
        // once the rift shuts, the cube falls until it meets something solid or drops well below his base
        if (t >= R_SHUT && cube != null && !cubeLanded && level.getEntity(cube) instanceof ContainerEntity c) {
            BlockPos below = BlockPos.containing(c.getX(), c.getY() - 0.3, c.getZ());
            // A fall that never meets anything solid still ends once the cube is 2 blocks below
            // his base.
            boolean ground = !level.getBlockState(below).getCollisionShape(level, below).isEmpty() || c.getY() < base.y - 2.0;
            if (!ground) {
                // The fall speeds up by 0.012 per tick after the shut. It drops 0.12 at t = 255
                // and 0.24 at t = 265.
                c.setPos(c.getX(), c.getY() - 0.12 - (t - R_SHUT) * 0.012, c.getZ());
            } else {
                // Landing is handled only once; afterwards normal gravity takes over the cube.
                cubeLanded = true;
                c.setNoGravity(false);
                level.playSound(null, c.getX(), c.getY(), c.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2.0f, 0.8f);
                level.playSound(null, c.getX(), c.getY(), c.getZ(), SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.HOSTILE, 1.0f, 0.7f);
            }
        }
    }

    public boolean rejectDone() { return mode() == Mode.REJECT && modeTicks(0f) >= R_END; }

    public UUID cube() { return cube; }

    // only players can hurt him, and only while he is stunned or duelling (plus anything that bypasses invulnerability)
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability always goes through, whatever the mode or the
        // source.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // Otherwise only a player-caused hit while STUNNED or DUEL lands. Returning false means
        // the hit is ignored entirely: no knockback and no hurt timestamp.
        if ((mode() != Mode.STUNNED && mode() != Mode.DUEL) || !(source.getEntity() instanceof Player)) return false;
        return super.hurt(source, amount);
    }

    /** Server-side, health never drops below the floor. */
    @Override
    public void setHealth(float health) {
        // Client-side the health is not clamped, so synced values show as they come. level() can
        // be null while the base constructor sets the starting health, so that case also takes 0
        // instead of reading the floor.
        super.setHealth(Math.max(health, level() == null || level().isClientSide ? 0f : floor));
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * He is not written to disk with the chunk, so none of the scene or duel state needs saving.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128 * 128; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // during the rejection he rises above his box, so widen it; otherwise keep the dropped mask in view too
        if (mode() == Mode.REJECT) return getBoundingBox().inflate(4, 8, 4);
        Vec3 m = maskAt();
        // The culling box is grown to include the mask, so he is not culled while the mask is
        // still on screen.
        return m == null ? super.getBoundingBoxForCulling() : getBoundingBox().minmax(new AABB(m, m).inflate(0.5));
    }

    @Override
    public Component speakerName() { return Component.translatable("entity.melmelix.red_skull"); }

    @Override
    public void choose(ServerPlayer player, int option) {
        // no dialogue options
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
