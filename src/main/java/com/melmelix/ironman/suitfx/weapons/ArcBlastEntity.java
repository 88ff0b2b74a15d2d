package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suit.MarkBalance;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.ironman.suitfx.weapons.client.WeaponFlashes;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An arc blast fired from a repulsor ({@link Repulsors}). It flies straight at a fixed speed,
 * optionally curving after a locked target ({@link HaloTargeting}), and bursts where it hits an
 * entity or a block, or in mid-air when its flight time runs out. The burst damages the struck
 * entity, splashes the living around it and throws sparks and dust in the blast's colour.
 *
 * <p>Tiers 1-3 and the {@link #boost} size scale the damage, splash and particles; a caller may
 * set the damage and knockback directly through {@link #fixed}.
 */
public class ArcBlastEntity extends Entity {

    /** Flight speed, blocks/tick. */
    public static final double SPEED = 4.0;
    public static final double RADIUS = 1.4;

    /** The blast's rank, 1..3: picks the default damage and knockback and the burst size. */
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(ArcBlastEntity.class, EntityDataSerializers.INT);
    /** The blast's colour (RGB), taken from the shooter's suit energy. */
    private static final EntityDataAccessor<Integer> COLOUR =
            SynchedEntityData.defineId(ArcBlastEntity.class, EntityDataSerializers.INT);
    /** The blast's size multiplier, at least 1: scales damage, splash and particles. */
    private static final EntityDataAccessor<Float> BOOST =
            SynchedEntityData.defineId(ArcBlastEntity.class, EntityDataSerializers.FLOAT);

    /** Which player fired it — used for targeting, sparing and the damage source. */
    private UUID owner;

    /** Ticks of flight before it bursts in mid-air. */
    private int life = 30;

    /** The locked target's entity id, or -1. */
    private int lockId = -1;
    /**
     * The most the heading may turn per tick, in radians.
     */
    private static final float LOCK_TURN = 0.10471976F;

    /**
     * Where the blast first appeared on the client; entities within 2 blocks of it are ignored
     * when placing the impact flash.
     */
    public Vec3 clientOrigin;
    /** Entity event sent to the clients just before a burst discards the blast. */
    private static final byte BURST_EVENT = 3;
    /** Set on the client when the server reports a burst. */
    private boolean burstSeen;
    /** Damage and knockback set by the caller; negative = use the tier's. */
    private float fixedDamage = -1f;
    /**
     * A negative value in either field means the tier's table value is used instead.
     */
    private double fixedKnock = -1d;

    public ArcBlastEntity(EntityType<? extends ArcBlastEntity> type, Level level) {
        super(type, level);
        // With noPhysics and no gravity, the blast moves only through the setPos in tick.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static ArcBlastEntity create(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 dir, int tier,
                                 double range) {
        ArcBlastEntity blast = new ArcBlastEntity(WeaponsRegistry.ARC_BLAST.get(), level);
        blast.moveTo(at.x, at.y, at.z, 0f, 0f);
        Vec3 vel = dir.normalize().scale(SPEED);
        blast.setDeltaMovement(vel);
        // Yaw and pitch follow the velocity; for example, vel (0, 0, 4) gives yaw 0 and pitch 0.
        blast.setYRot((float) (Mth.atan2(-vel.x, vel.z) * Mth.RAD_TO_DEG));
        blast.setXRot((float) (-Mth.atan2(vel.y, vel.horizontalDistance()) * Mth.RAD_TO_DEG));
        // The previous rotation is set too, so the first rendered frame does not swing in from 0.
        blast.yRotO = blast.getYRot();
        blast.xRotO = blast.getXRot();
        blast.owner = owner.getUUID();
        blast.entityData.set(TIER, tier);
        blast.entityData.set(COLOUR, SuitEnergy.colour(owner));
        // Flight time covers the range at SPEED blocks a tick, at least 4 ticks.
        blast.life = Math.max(4, (int) Math.ceil(range / SPEED));
        return blast;
    }

    /**
     * A hulkbuster blast: rank 3, with the caller's damage, knockback and size, optionally locked
     * onto a target.
     */
    public static ArcBlastEntity hulkbuster(ServerLevel level, ServerPlayer owner, Vec3 at,
                                            Vec3 dir, double range, float damage, double knock,
                                            float size, LivingEntity lock) {
        ArcBlastEntity blast = create(level, owner, at, dir, 3, range);
        blast.boost(size);
        blast.fixed(damage, knock);
        if (lock != null) blast.lockOn(lock);
        return blast;
    }

    /** Sets the blast's damage and knockback, replacing what {@link #tier} implies. */
    void fixed(float damage, double knock) {
        this.fixedDamage = damage;
        this.fixedKnock = knock;
    }

    /** Sets the blast's size multiplier, at least 1. */
    void boost(float boost) {
        // Sizes below 1 are raised to 1, so the blast never shrinks below its base size.
        this.entityData.set(BOOST, Math.max(1f, boost));
    }

    /** The blast's size multiplier, at least 1. */
    public float boost() {
        return Math.max(1f, entityData.get(BOOST));
    }

    /** Locks this blast onto a target — it curves after them. */
    void lockOn(LivingEntity target) {
        this.lockId = target.getId();
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Set only when the client builds the entity from the spawn packet; otherwise it stays
        // null and the flash filter ignores it.
        this.clientOrigin = position();
    }

    /**
     * On the client, a blast that burst shows its impact flash: the server's hit test is replayed
     * over the last step, against terrain and living entities away from {@link #clientOrigin},
     * and the flash opens at the nearer hit. Other removals show nothing.
     */
    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        // burst sends BURST_EVENT before discard(), so only a real burst shows the flash.
        // Unloading or other removal reasons do not.
        if (!burstSeen) return;
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult terrain = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 cut = terrain.getType() == HitResult.Type.MISS ? to : terrain.getLocation();
        Vec3 eye = clientOrigin;
        EntityHitResult soft = ProjectileUtil.getEntityHitResult(level(), this, from, cut,
                new AABB(from, cut).inflate(0.4),
                e -> e instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                        && (eye == null || l.getEyePosition().distanceToSqr(eye) > 4.0));
        Vec3 at = soft != null ? soft.getLocation() : cut;
        WeaponFlashes.blastImpact(at, colour(), tier());
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BURST_EVENT) {
            burstSeen = true;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TIER, 1);
        builder.define(COLOUR, 0x59BFFF);
        builder.define(BOOST, 1f);
    }

    public int colour() {
        return entityData.get(COLOUR);
    }

    public int tier() {
        // tier indexes Repulsors.BLAST_DAMAGE and BLAST_KNOCK, so out-of-range synced values are
        // pulled back to 1..3.
        return Mth.clamp(entityData.get(TIER), 1, 3);
    }

    @Override
    public void tick() {
        super.tick();
        xRotO = getXRot();
        yRotO = getYRot();

        // ── CLIENT: just trail a little electric crackle as it streaks along ─────────────
        if (level().isClientSide) {
            // In low-performance mode only every third tick leaves a spark.
            if (!LowPerf.on() || tickCount % 3 == 0) {
                Vec3 back = position().subtract(getDeltaMovement().scale(0.4));
                level().addParticle(ParticleTypes.ELECTRIC_SPARK, back.x, back.y, back.z, 0, 0, 0);
            }
            return;
        }

        ServerLevel worldLevel = (ServerLevel) level();
        ServerPlayer shooter = owner == null ? null
                : worldLevel.getServer().getPlayerList().getPlayer(owner);
        Vec3 vel = getDeltaMovement();

        // A live locked target turns the bolt toward its intercept point, at most LOCK_TURN a tick.
        LivingEntity mark = lockId >= 0 && worldLevel.getEntity(lockId) instanceof LivingEntity l
                && l.isAlive() && !l.isSpectator() ? l : null;
        if (mark != null) {
            Vec3 want = HaloTargeting.intercept(position(), SPEED, mark).subtract(position());
            // Within one block of the intercept point the heading is left unchanged, which avoids
            // normalising a near-zero vector.
            if (want.lengthSqr() > 1.0) {
                vel = turnToward(vel.normalize(), want.normalize(), LOCK_TURN).scale(SPEED);
                setDeltaMovement(vel);
                setYRot((float) (Mth.atan2(-vel.x, vel.z) * Mth.RAD_TO_DEG));
                setXRot((float) (-Mth.atan2(vel.y, vel.horizontalDistance()) * Mth.RAD_TO_DEG));
            }
        }

        // ── THE FIRE TEST ────────────────────────────────────────────────────────────────
        // Sweep this tick's path for blocks, then for entities up to the block hit.
        Vec3 from = position();
        Vec3 to = from.add(vel);
        BlockHitResult block = worldLevel.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 strike = block.getType() != HitResult.Type.MISS ? block.getLocation() : to;
        // With the shooter offline or unknown, any living, non-spectator entity can be struck.
        // Otherwise SuitWeapons.target decides.
        EntityHitResult struck = ProjectileUtil.getEntityHitResult(worldLevel, this, from, strike,
                new AABB(from, strike).inflate(0.4),
                e -> shooter == null
                        ? e instanceof LivingEntity living && living.isAlive() && !living.isSpectator()
                        : SuitWeapons.target(shooter, e));
        if (struck != null) {
            burst(worldLevel, shooter, struck.getLocation(), (LivingEntity) struck.getEntity(),
                    vel.normalize());
        } else if (mark != null && (shooter == null || SuitWeapons.target(shooter, mark))
                && HaloTargeting.crosses(HaloTargeting.sweptBox(mark, 0.6), from, strike)) {
            // The locked target is struck when the path crosses its swept box, even if the
            // entity test above missed it.
            burst(worldLevel, shooter, mark.getBoundingBox().getCenter(), mark, vel.normalize());
        } else if (block.getType() != HitResult.Type.MISS || tickCount > life) {
            // On a block hit the burst is backed off 0.15 along the path, so the splash and
            // particles start outside the block.
            burst(worldLevel, shooter, block.getType() != HitResult.Type.MISS
                    ? strike.subtract(vel.normalize().scale(0.15)) : strike, null, vel.normalize());
        } else {
            // Position advances only on a tick with no hit.
            setPos(strike.x, strike.y, strike.z);
        }
    }

    /** The heading turned toward {@code want} by at most {@code maxRad}, shortest way round. */
    private static Vec3 turnToward(Vec3 heading, Vec3 want, float maxRad) {
        // The dot product is clamped to -1..1 so rounding cannot push acos to NaN.
        double angle = Math.acos(Mth.clamp(heading.dot(want), -1.0, 1.0));
        if (angle <= maxRad) return want;
        // Blending the unit vectors by maxRad/angle and renormalising turns the heading about
        // maxRad toward want.
        return heading.lerp(want, maxRad / angle).normalize();
    }

    /** The thunderclap — cyan lightning, a little splash, and the blast is spent. */
    private void burst(ServerLevel level, ServerPlayer shooter, Vec3 at,
                       LivingEntity struck, Vec3 dir) {
        int tier = tier();
        float boost = boost();
        // Default damage is BLAST_DAMAGE[tier] × size × MarkBalance.weapon(shooter). A
        // non-negative fixedDamage replaces all three factors.
        float damage = fixedDamage >= 0 ? fixedDamage
                : Repulsors.BLAST_DAMAGE[tier] * boost * MarkBalance.weapon(shooter);
        // The splash radius grows with the square root of the size.
        double splash = 1.9 * Math.sqrt(boost);
        DamageSource source = shooter == null ? level.damageSources().magic()
                : WeaponDamage.source(level, WeaponDamage.ARC, shooter);

        if (struck != null) {
            // Clearing invulnerableTime lets this hit land even right after another one.
            struck.invulnerableTime = 0;
            struck.hurt(source, damage);
            // Knockback is scaled down by the victim's knockback resistance.
            double resist = Mth.clamp(struck.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            // With knock 2 and 0.6 resistance, kb = 0.8, giving a lift of 0.18 × 0.8 + 0.1 =
            // 0.244.
            double kb = (fixedKnock >= 0 ? fixedKnock : Repulsors.BLAST_KNOCK[tier]) * (1 - resist);
            struck.setDeltaMovement(struck.getDeltaMovement()
                    .add(dir.x * kb, 0.18 * kb + 0.1, dir.z * kb));
            struck.hurtMarked = true;
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(splash),
                e -> e != struck && e.isAlive() && !e.isSpectator() && e.distanceToSqr(at) < splash * splash
                        && (shooter == null || !SuitWeapons.spared(shooter, e)))) {
            // Falloff with distance: k is 0.5 at half the splash radius and never below 0.3 at the
            // edge. Splash damage is a third of the direct damage times k.
            float k = (float) Mth.clamp(1.0 - Math.sqrt(e.distanceToSqr(at)) / splash, 0.3, 1);
            e.invulnerableTime = 0;
            e.hurt(source, damage / 3f * k);
            Vec3 push = e.position().subtract(at).normalize().scale(0.45 * k);
            e.push(push.x, 0.15 * k, push.z);
            e.hurtMarked = true;
        }

        // The burst scales with the tier and the size.
        int burstCount = (int) ((6 + 4 * tier) * Math.min(boost, 2.5f));
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                burstCount, 0.15, 0.15, 0.15, 0.35);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 3 + tier, 0.1, 0.1, 0.1, 0.12);
        // The dust wears the blast's own colour.
        float[] c = SuitEnergy.rgb(colour());
        level.sendParticles(new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), 1.4f),
                at.x, at.y, at.z, burstCount, 0.35, 0.35, 0.35, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS,
                0.9f, 1.5f + random.nextFloat() * 0.2f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
                0.5f, 1.7f);
        level.broadcastEntityEvent(this, BURST_EVENT);
        discard();
    }

    // ── non-physical entity ──────────────────────────────────────────────────────────

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    /**
     * Blasts are never saved, so the save hooks below stay empty.
     */
    @Override public boolean shouldBeSaved() { return false; }

    /** Rendered out to 128 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128.0 * 128.0; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
