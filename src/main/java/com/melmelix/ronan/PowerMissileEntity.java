package com.melmelix.ronan;

import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A purple missile that homes gently onto its target and bursts wherever it meets a living entity or a
 *  block, or on its own when it grows too old: a hit plus a shove for everyone near the impact except its
 *  owner. Never saved with the world. */
public class PowerMissileEntity extends Entity {
	/** Damage dealt to each entity caught in the burst. */
	public static final float DAMAGE = 11.0F;
	/** Ticks it flies before bursting on its own. */
	private static final int MAX_AGE = 110;

	private UUID owner;
	private int target = -1;
	private Vec3 vel = Vec3.ZERO;

	public PowerMissileEntity(EntityType<? extends PowerMissileEntity> type, Level level) {
		super(type, level);
		// Movement is done by hand in tick(), so vanilla physics and gravity are turned off.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** Launches a missile from {@code at} with velocity {@code initial}, homing on {@code target}. */
	public static void launch(LivingEntity from, Vec3 at, LivingEntity target, Vec3 initial) {
		PowerMissileEntity m = new PowerMissileEntity(ModEntities.POWER_MISSILE.get(), from.level());
		m.moveTo(at.x, at.y, at.z, 0, 0);
		m.owner = from.getUUID();
		m.target = target.getId();
		m.vel = initial;
		from.level().addFreshEntity(m);
		from.level().playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.5F, 0.5F);
	}

	public UUID ownerId() { return owner; }

	/** Reports the missile's own velocity, by which it moves itself. */
	@Override public Vec3 getDeltaMovement() { return vel; }

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) {
			// A smoke puff and two purple dust specks around the missile each tick.
			for (int i = 0; i < 3; i++)
				level().addParticle(i == 0 ? ParticleTypes.LARGE_SMOKE
								: new DustParticleOptions(new Vector3f(
										0.55F + random.nextFloat() * 0.3F, 0.15F, 0.95F), 1.5F),
						getX() + (random.nextDouble() - 0.5) * 0.3, getY() + (random.nextDouble() - 0.5) * 0.3,
						getZ() + (random.nextDouble() - 0.5) * 0.3, 0, 0.01, 0);
			return;
		}
		ServerLevel level = (ServerLevel) level();
		if (tickCount > MAX_AGE) { burst(level); return; }
		Entity t = level.getEntity(target);
		// The first 6 ticks fly straight on the launch velocity before homing starts.
		if (t instanceof LivingEntity living && living.isAlive() && tickCount > 6) {
			// Gentle homing toward the target's middle.
			Vec3 want = living.position().add(0, living.getBbHeight() * 0.5, 0).subtract(position())
					.normalize().scale(0.6);
			// Moves 9% of the way toward a 0.6-block-per-tick aim each tick, so turns are gradual
			// rather than instant.
			vel = vel.lerp(want, 0.09);
		}
		// Caps speed at 0.65 blocks per tick, just above the 0.6 homing speed, so a fast launch
		// slows toward it.
		if (vel.length() > 0.65) vel = vel.normalize().scale(0.65);              // speed cap
		Vec3 from = position();
		Vec3 to = from.add(vel);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(0.7),
				e -> e.isAlive() && !e.getUUID().equals(owner))) {
			// Entities are checked before blocks, so a living target just behind a wall's face
			// still takes the hit.
			setPos(e.position().add(0, e.getBbHeight() * 0.5, 0));       // snap onto the first entity in the path
			burst(level);
			return;
		}
		HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this));
		if (hit.getType() != HitResult.Type.MISS) {
			setPos(hit.getLocation());
			burst(level);
			return;
		}
		setPos(to);
	}

	/** The blast: a hit and a shove for every living entity caught in it (owner excepted), then the missile
	 *  is gone. */
	public void burst(ServerLevel level) {
		// Guards against bursting twice in one tick, for example from burstHere after a tick
		// burst.
		if (isRemoved()) return;
		Entity src = owner == null ? null : level.getEntity(owner);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(2.5), e -> e.isAlive() && !e.getUUID().equals(owner))) {
			// Cleared so each burst lands even on an entity hit moments before; otherwise the 11
			// damage could be ignored.
			e.invulnerableTime = 0;
			// Falls back to plain magic damage when the owner is gone or not living, so the kill
			// is not credited.
			e.hurt(src instanceof LivingEntity l ? damageSources().indirectMagic(this, l)
					: damageSources().magic(), DAMAGE);
			Vec3 push = e.position().subtract(position()).normalize();
			// Horizontal shove of 0.8 along the direction from the blast, plus a fixed 0.4 lift.
			// An entity at the exact centre normalizes to zero and gets only the lift.
			e.setDeltaMovement(e.getDeltaMovement().add(push.x * 0.8, 0.4, push.z * 0.8));
			// Forces the new velocity to be sent to the client.
			e.hurtMarked = true;
		}
		level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 2.4F),
				getX(), getY(), getZ(), 40, 0.8, 0.8, 0.8, 0);
		level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 20, 0.6, 0.6, 0.6, 0.05);
		level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
		level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.HOSTILE, 1.6F, 1.3F);
		discard();
	}

	/** Bursts the missile where it is, when on the server. */
	public void burstHere() { if (level() instanceof ServerLevel level) burst(level); }

	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
	@Override public boolean shouldBeSaved() { return false; }
	@Override protected void readAdditionalSaveData(CompoundTag tag) {}
	@Override protected void addAdditionalSaveData(CompoundTag tag) {}
	@Override public boolean hurt(DamageSource s, float a) { return false; }
	@Override public boolean isPickable() { return false; }
}
