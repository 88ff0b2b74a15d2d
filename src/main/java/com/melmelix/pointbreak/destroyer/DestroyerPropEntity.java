package com.melmelix.pointbreak.destroyer;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A scripted prop in the Destroyer fight: the hammer, an SUV, a truck or a
 * boulder. It can be held in place or flown along an arc to a mark, may burn
 * after landing, and removes itself when its lifetime runs out.
 */
public class DestroyerPropEntity extends Entity {
	/**
	 * Kind ids are synced as an int. span gives 1 block for any unknown id.
	 */
	public static final int HAMMER = 0;
	public static final int SUV = 1;
	public static final int TRUCK = 2;
	public static final int BOULDER = 3;

	private static final EntityDataAccessor<Integer> KIND =
			SynchedEntityData.defineId(DestroyerPropEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> FLYING =
			SynchedEntityData.defineId(DestroyerPropEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> BURNING =
			SynchedEntityData.defineId(DestroyerPropEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> HEADING =
			SynchedEntityData.defineId(DestroyerPropEntity.class, EntityDataSerializers.FLOAT);

	private Vec3 from;
	private Vec3 to;
	private int flightAt;
	private int flightTicks;
	private double arc;
	private Consumer<DestroyerPropEntity> onLand;
	/**
	 * This is an absolute tickCount deadline, not a countdown. 600 ticks is 30 seconds from spawn
	 * unless burn or lifetime moves it.
	 */
	private int life = 600;
	/** -1 when not held; otherwise a resting prop is discarded 600 ticks after this. */
	private int heldUntil = -1;

	public DestroyerPropEntity(EntityType<? extends DestroyerPropEntity> type, Level level) {
		super(type, level);
		// Position is set directly each tick, so collisions and gravity must stay off.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	static DestroyerPropEntity create(ServerLevel level, int kind, Vec3 at, float heading) {
		DestroyerPropEntity prop = DestroyerRegistry.PROP.get().create(level);
		// Returns null if the type couldn't create an entity, so callers must check.
		if (prop == null) return null;
		prop.entityData.set(KIND, kind);
		prop.entityData.set(HEADING, heading);
		prop.moveTo(at.x, at.y, at.z, heading, 0f);
		level.addFreshEntity(prop);
		return prop;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(KIND, HAMMER);
		builder.define(FLYING, false);
		builder.define(BURNING, false);
		builder.define(HEADING, 0f);
	}

	public int kind() { return entityData.get(KIND); }

	public boolean flying() { return entityData.get(FLYING); }

	public boolean burning() { return entityData.get(BURNING); }

	/** The yaw the prop was created with. */
	public float heading() { return entityData.get(HEADING); }

	// ---- scripted flight (server thread; synced for clients) ----

	/** Holds the prop still at the given position. */
	void hold(Vec3 at) {
		// Each hold pushes the deadline on. After the last hold, the prop is discarded once
		// tickCount passes heldUntil + 600, which is 604 ticks later.
		heldUntil = tickCount + 3;
		entityData.set(FLYING, false);
		setPos(at);
		setDeltaMovement(Vec3.ZERO);
	}

	/** Flies an arc to {@code to} over {@code ticks}, then runs {@code onLand}. */
	void fly(Vec3 to, int ticks, double arc, Consumer<DestroyerPropEntity> onLand) {
		this.from = position();
		this.to = to;
		this.flightAt = tickCount;
		// At least one tick, so flightProgress never divides by zero.
		this.flightTicks = Math.max(1, ticks);
		this.arc = arc;
		this.onLand = onLand;
		// Flying ends any hold, so the life deadline applies again after landing.
		this.heldUntil = -1;
		entityData.set(FLYING, true);
	}

	float flightProgress() {
		// Returns -1 when no flight is under way, otherwise a value in 0–1.
		return from == null ? -1f : Mth.clamp((float) (tickCount - flightAt) / flightTicks, 0f, 1f);
	}

	void burn(int ticks) {
		entityData.set(BURNING, true);
		// Burning restarts the lifetime from now.
		life = tickCount + ticks;
	}

	void lifetime(int ticks) { life = tickCount + ticks; }

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) return;
		ServerLevel level = (ServerLevel) level();
		if (from != null) {
			float p = flightProgress();
			// The lift 4·arc·p·(1−p) is zero at both ends and peaks at arc when p is 0.5. For
			// example, arc 6 at p 0.25 adds 4.5 blocks.
			Vec3 at = from.lerp(to, p).add(0, 4.0 * arc * p * (1.0 - p), 0);
			setDeltaMovement(at.subtract(position()));
			setPos(at);
			// thrown props other than the hammer trail smoke
			if (kind() != HAMMER && tickCount % 2 == 0) {
				level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z,
						2, 0.4, 0.3, 0.4, 0.01);
			}
			if (p >= 1f) {
				from = null;
				entityData.set(FLYING, false);
				setDeltaMovement(Vec3.ZERO);
				// onLand is cleared before it runs, so it runs once and may start a new flight
				// without that flight's callback being wiped.
				Consumer<DestroyerPropEntity> land = onLand;
				onLand = null;
				if (land != null) land.accept(this);
			}
		} else if (heldUntil >= 0 && tickCount > heldUntil + 600) {
			discard(); // held props are not kept forever
			return;
		}
		if (burning() && tickCount % 3 == 0) {
			level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.0, getZ(),
					3, 0.9, 0.4, 0.9, 0.01);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.6, getZ(),
					2, 0.6, 0.3, 0.6, 0.02);
			if (tickCount % 9 == 0) {
				level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + 1.4, getZ(),
						1, 0.4, 0.2, 0.4, 0.01);
			}
		}
		// Life only counts down while the prop neither flies nor is held.
		if (from == null && heldUntil < 0 && tickCount > life) discard();
		// 20 * 360 is 7200 ticks, and this cap applies whatever the other timers say.
		if (tickCount > 20 * 360) discard(); // hard cap of six minutes
	}

	// ---- entity mechanics ----

	@Override
	public boolean isPickable() { return false; }

	@Override
	public boolean isPushable() { return false; }

	@Override
	public boolean shouldRenderAtSqrDistance(double distanceSq) {
		return distanceSq < 200.0 * 200.0; // 200 blocks
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		// noSave: nothing to read
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		// noSave: nothing to write
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Props take no damage from any source.
		return false;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}

	/** Rough size of a prop kind in blocks. */
	public static float span(int moveKind) {
		return switch (moveKind) {
			case SUV -> 5.0f;
			case TRUCK -> 8.0f;
			case BOULDER -> 3.0f;
			default -> 1.0f;
		};
	}

	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
		super.lerpTo(x, y, z, yRot, xRot, Math.min(steps, 2)); // keep client interpolation short
	}

	@Override
	public void remove(RemovalReason reason) {
		super.remove(reason);
	}
}
