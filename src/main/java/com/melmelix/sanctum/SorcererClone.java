package com.melmelix.sanctum;

import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.westview.UndeadEntity;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A mirror of the sorcerer: it either circles a target and shoots magic orbs
 * at it, or holds a seat in a ring around the target. It shatters when its
 * life runs out, its target is gone, or it is hit (durable clones only when
 * they die). Never saved.
 */
public class SorcererClone extends Monster {
	private static final EntityDataAccessor<Boolean> RING = SynchedEntityData.defineId(SorcererClone.class,
		EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> FOCUS = SynchedEntityData.defineId(SorcererClone.class,
		EntityDataSerializers.INT);
	/** How the clone renders: 0 = living, 1 = undead, 2 = soul. */
	private static final EntityDataAccessor<Byte> LOOK = SynchedEntityData.defineId(SorcererClone.class,
		EntityDataSerializers.BYTE);
	public static final byte LOOK_LIVING = 0;
	public static final byte LOOK_UNDEAD = 1;
	public static final byte LOOK_SOUL = 2;

	/** The entity being circled / shot at. */
	private UUID target;
	private float angle;
	private int life = 600;
	private boolean fast;

	/** Ring clones: the tick at which they stop turning around the target. */
	private int beamAt = -1;

	/** Clones that fight for real: more health, armor, and they only shatter
	 *  when they die. */
	private boolean durable;

	public SorcererClone(EntityType<? extends SorcererClone> type, Level level) {
		super(type, level);
		// No gravity and no physics let the clone be placed in the air each tick without falling
		// or colliding.
		this.setNoGravity(true);
		this.noPhysics = true;
	}

	/**
	 * Zero movement speed: the clone moves only by being placed, never by its own AI.
	 */
	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 6.0)
			.add(Attributes.MOVEMENT_SPEED, 0.0);
	}

	/** Turns this clone into a real enemy: it no longer shatters on every hit,
	 *  and undead allies cannot hurt it.
	 *  @param health max health, at least 6 */
	public void durable(float health) {
		this.durable = true;
		AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
		// Health below 6 is raised to 6, the default maximum, so a durable clone is never weaker
		// than a plain one.
		if (max != null) max.setBaseValue(Math.max(6.0F, health));
		AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
		if (armor != null) armor.setBaseValue(8.0);
		// Health is refilled after the maximum changes; otherwise the clone would keep its old,
		// lower health.
		this.setHealth(this.getMaxHealth());
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(RING, false);
		builder.define(FOCUS, -1);
		builder.define(LOOK, LOOK_LIVING);
	}

	public SorcererClone look(byte look) {
		this.entityData.set(LOOK, look);
		return this;
	}

	public byte look() {
		return this.entityData.get(LOOK);
	}

	public boolean ringing() {
		return this.entityData.get(RING);
	}

	public int focus() {
		return this.entityData.get(FOCUS);
	}

	/** Circles the target at a distance of 6 blocks and shoots orbs at it.
	 *  @param fast turn and shoot faster */
	public void circle(LivingEntity around, float startAngle, boolean fast) {
		this.target = around.getUUID();
		this.angle = startAngle;
		this.fast = fast;
		this.place(around, 6.0, 1.0);
	}

	/** A ring clone: turns around its target until the given delay has passed,
	 *  then holds still and lives a few more ticks.
	 *  @param beamIn ticks until it stops turning */
	public void ring(LivingEntity around, float startAngle, int beamIn) {
		this.target = around.getUUID();
		this.angle = startAngle;
		// beamAt is absolute on this clone's tickCount; -1 (the default) means a non-ring clone
		// never reaches the stop tick.
		this.beamAt = this.tickCount + beamIn;
		// Life covers the turning time plus 38 ticks of holding still, so the clone shatters 38
		// ticks after it stops turning.
		this.life = beamIn + 34 + 4;
		this.entityData.set(RING, true);
		this.entityData.set(FOCUS, around.getId());
		this.place(around, 4.5, 1.5);
	}

	/**
	 * The angle is in radians; r is the horizontal distance and up the height above the target's
	 * feet.
	 */
	private void place(LivingEntity around, double r, double up) {
		Vec3 p = around.position().add(Math.cos(this.angle) * r, up, Math.sin(this.angle) * r);
		this.moveTo(p.x, p.y, p.z, this.getYRot(), 0.0F);
		this.lookAt(EntityAnchorArgument.Anchor.EYES, around.getEyePosition());
	}

	@Override
	public void tick() {
		super.tick();

		if (this.level().isClientSide) {
			// Orange motes drifting upwards.
			this.level().addParticle(new DustParticleOptions(
				new Vector3f(1.0F, 0.75F, 0.25F), 0.7F),
				this.getX(), this.getY() + this.random.nextDouble() * 1.8, this.getZ(), 0.0, 0.02, 0.0);
			return;
		}

		// The target is looked up by UUID each tick, so a target that unloads or changes level
		// counts as gone.
		Entity t = this.target == null ? null : ((ServerLevel) this.level()).getEntity(this.target);
		// Life is decremented before the check, so a life of 600 shatters on the 600th server
		// tick; a missing, non-living or dead target also ends the clone at once.
		if (--this.life <= 0 || !(t instanceof LivingEntity around) || !around.isAlive()) {
			this.shatter();
			return;
		}

		if (this.ringing()) {
			// Keep turning until the stop tick, then hold the seat.
			boolean shooting = this.beamAt >= 0 && this.tickCount >= this.beamAt;
			if (!shooting) {
				// 0.28 radians per tick is about a full turn every 22 ticks, far faster than the
				// 0.035 or 0.07 of circling clones.
				this.angle += 0.28F;
				this.place(around, 4.5, 1.5);
			}
			return;
		}

		this.angle += this.fast ? 0.07F : 0.035F;
		this.place(around, 6.0, 1.0);
		// Fast clones fire more often; shots are staggered by entity id.
		int every = this.fast ? 28 : 45;
		// Matching tickCount against the id modulo the period spreads shots of several clones;
		// with every = 45, ids 90 and 91 fire one tick apart.
		if (this.tickCount % every == this.getId() % every) {
			MagicOrbEntity.shoot(this, around.getEyePosition().subtract(0.0, 0.4, 0.0),
				16756784, 0.35F, this.fast ? 7.0F : 6.0F, this.fast ? 1.1 : 0.9);
		}
	}

	private void shatter() {
		if (this.level() instanceof ServerLevel sl) {
			sl.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.25F), 1.4F),
				this.getX(), this.getY() + 1.0, this.getZ(), 30, 0.3, 0.6, 0.3, 0.0);
		}
		this.discard();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// The sorcerer and other clones can't hurt them.
		if (source.getEntity() instanceof SorcererEntity || source.getEntity() instanceof SorcererClone) return false;
		// Undead allies can't hurt durable clones.
		if (this.durable && source.getEntity() != null && UndeadEntity.ally(source.getEntity())) return false;
		boolean hit = super.hurt(source, amount);
		// Shattering only on the server keeps the client from discarding its copy on its own;
		// durable clones break only once the hit leaves them dead or dying.
		if (hit && !this.level().isClientSide && (!this.durable || this.isDeadOrDying())) {
			// Plain clones break on any hit; durable ones only when they die.
			this.shatter();
		} else if (hit && this.level() instanceof ServerLevel sl) {
			sl.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.25F), 1.0F),
				this.getX(), this.getY() + 1.0, this.getZ(), 8, 0.3, 0.5, 0.3, 0.0);
		}
		return hit;
	}

	public boolean shouldDropExperience() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return true;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
	}

	@Override
	public boolean shouldBeSaved() {
		// Transient; never restored from a save.
		return false;
	}
}
