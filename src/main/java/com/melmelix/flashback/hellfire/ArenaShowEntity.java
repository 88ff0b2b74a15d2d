package com.melmelix.flashback.hellfire;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

//
// An invisible, non-physical entity carrying synced show state (mood, speed,
// target, venue, origin) to clients. It cannot be hurt, picked or moved between
// dimensions, and saves no extra data.
//
public class ArenaShowEntity extends Entity {

	// crowd moods
	public static final int IDLE = 0;
	public static final int CHANT = 1;
	public static final int HUSH = 2;
	public static final int ROAR = 3;
	public static final int CHEER = 4;

	/**
	 * Data ids are handed out in the order these are defined, so server and client must define the
	 * same set in the same order.
	 */
	private static final EntityDataAccessor<Integer> MOOD = SynchedEntityData.defineId(ArenaShowEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> SLOW = SynchedEntityData.defineId(ArenaShowEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Vector3f> TARGET = SynchedEntityData.defineId(ArenaShowEntity.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Integer> VENUE = SynchedEntityData.defineId(ArenaShowEntity.class, EntityDataSerializers.INT);
	public static final int V_ARENA = 0, V_FAIR = 1, V_MODERN = 2;

	// synced anchor position; NaN until set
	private static final EntityDataAccessor<Vector3f> ORIGIN = SynchedEntityData.defineId(ArenaShowEntity.class, EntityDataSerializers.VECTOR3);

	// client-side clock, advanced by slow() each tick; clockO is the previous value for interpolation
	public float clock;
	public float clockO;

	// tickCount at which the current mood began
	public int moodSince;
	/**
	 * Starts at -1 so the first client tick always sets moodSince.
	 */
	private int lastMood = -1;

	public ArenaShowEntity(EntityType<? extends ArenaShowEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(MOOD, IDLE);
		builder.define(SLOW, 1.0F);
		// Default target before any setTarget call.
		builder.define(TARGET, new Vector3f(0, 0, -87.0F));
		builder.define(VENUE, V_ARENA);
		builder.define(ORIGIN, new Vector3f(Float.NaN, Float.NaN, Float.NaN)); // NaN until anchored
	}

	/** anchor this entity to a world position. */
	public void setOrigin(Vec3 at) {
		// Stored as floats: near x=1,000,000 the spacing between floats is 0.0625, so the anchor
		// can be off by up to about 0.03 blocks.
		this.entityData.set(ORIGIN, new Vector3f((float) at.x, (float) at.y, (float) at.z));
	}

	public boolean hasOrigin() {
		// Only x is tested; setOrigin always writes all three components.
		return !Float.isNaN(this.entityData.get(ORIGIN).x());
	}

	/** the anchor's x/y/z, or the entity's own position when no anchor is set. */
	public double originX() { return hasOrigin() ? this.entityData.get(ORIGIN).x() : this.getX(); }
	public double originY() { return hasOrigin() ? this.entityData.get(ORIGIN).y() : this.getY(); }
	public double originZ() { return hasOrigin() ? this.entityData.get(ORIGIN).z() : this.getZ(); }

	public int venue() { return this.entityData.get(VENUE); }
	public ArenaShowEntity setVenue(int venue) { this.entityData.set(VENUE, venue); return this; }

	public int mood() { return this.entityData.get(MOOD); }
	public void setMood(int mood) { this.entityData.set(MOOD, mood); }

	public float slow() { return this.entityData.get(SLOW); }
	public void setSlow(float s) { this.entityData.set(SLOW, s); }

	public Vector3f target() { return this.entityData.get(TARGET); }
	public void setTarget(double lx, double y, double lz) { this.entityData.set(TARGET, new Vector3f((float) lx, (float) y, (float) lz)); }

	@Override
	public void tick() {
		super.tick();
		// The clock runs only on the client. With the default speed of 1.0 it gains 1 per tick,
		// and setSlow(0.5) halves that.
		if (this.level().isClientSide) {
			this.clockO = this.clock;
			this.clock += this.slow();
			if (mood() != lastMood) { lastMood = mood(); moodSince = this.tickCount; }
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The threshold is 102,400.
		return distance < 320.0 * 320.0; // render up to 320 blocks away
	}

	/**
	 * Nothing extra is saved, so mood, speed, target, venue and origin return to their defaults
	 * after the entity is reloaded.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		// This stops it from going through portals.
		return false;
	}
}
