package com.melmelix.ability.stone.reality;

import com.melmelix.client.LowPerf;
import com.melmelix.registry.ModEntities;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Carrier for Aether's grip / crystal / soul drain visuals, planted on the TARGET rather than hung
 * off the caster, so each effect lives per victim.
 *
 * <p>The marker follows its target until {@link #shatter()} is called; from then on it stays where
 * it is for {@link #BURST_TICKS} ticks and is then discarded.
 */
public class AetherFxEntity extends Entity {
	/**
	 * Kind codes stored in the synced KIND field; only CRYSTAL changes the dust count, and only
	 * GRIP and SOUL_DRAIN end with their owner.
	 */
	public static final int GRIP = 0;
	public static final int CRYSTAL = 1;
	/** The drain variant; like the grip, it ends when its owner is gone. */
	public static final int SOUL_DRAIN = 2;
	/**
	 * Every field is synced so clients can follow the target and draw without extra packets.
	 */
	private static final EntityDataAccessor<Integer> KIND =
			SynchedEntityData.defineId(AetherFxEntity.class, EntityDataSerializers.INT);
	/**
	 * Entity network id of the owner, or -1 when spawned without one; owner() maps negatives to
	 * null.
	 */
	private static final EntityDataAccessor<Integer> OWNER =
			SynchedEntityData.defineId(AetherFxEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> TARGET =
			SynchedEntityData.defineId(AetherFxEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DURATION =
			SynchedEntityData.defineId(AetherFxEntity.class, EntityDataSerializers.INT);
	/** Tick count at which the burst began; zero while not bursting. */
	private static final EntityDataAccessor<Integer> BURST =
			SynchedEntityData.defineId(AetherFxEntity.class, EntityDataSerializers.INT);

	/** Ticks from the burst start until the marker is discarded. */
	public static final int BURST_TICKS = 12;

	public AetherFxEntity(EntityType<? extends AetherFxEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** Plant a new visual on {@code target}. {@code owner} may be null (e.g. crystal outlives it). */
	public static AetherFxEntity spawn(int kind, Entity owner, Entity target, int duration) {
		// Built in the target's level so the marker always shares the victim's world.
		AetherFxEntity e = new AetherFxEntity(ModEntities.AETHER_FX.get(), target.level());
		e.entityData.set(KIND, kind);
		e.entityData.set(OWNER, owner == null ? -1 : owner.getId());
		e.entityData.set(TARGET, target.getId());
		e.entityData.set(DURATION, duration);
		// Starting on the target keeps the first frame from drawing at the origin before tick()
		// follows.
		e.moveTo(target.getX(), target.getY(), target.getZ(), 0, 0);
		target.level().addFreshEntity(e);
		return e;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(KIND, GRIP);
		builder.define(OWNER, -1);
		builder.define(TARGET, -1);
		// Default life of 200 ticks, used only when spawn() did not set one.
		builder.define(DURATION, 200);
		builder.define(BURST, 0);
	}

	public int kind() {
		return this.entityData.get(KIND);
	}

	public Entity owner() {
		int id = this.entityData.get(OWNER);
		return id < 0 ? null : this.level().getEntity(id);
	}

	public Entity target() {
		return this.level().getEntity(this.entityData.get(TARGET));
	}

	public int duration() {
		return this.entityData.get(DURATION);
	}

	/** Ticks since the burst started, or {@code -1} if it hasn't started. */
	public int burstAge() {
		int b = this.entityData.get(BURST);
		// Zero means not bursting, which is why shatter() stores at least 1.
		return b <= 0 ? -1 : Math.max(0, this.tickCount - b);
	}

	/** Starts the burst; later calls keep the first start tick. */
	public void shatter() {
		if (this.entityData.get(BURST) <= 0) {
			// At tickCount 0 the start is stored as 1, so the burst is never mistaken for not
			// started.
			this.entityData.set(BURST, Math.max(1, this.tickCount));
		}
	}

	@Override
	public void tick() {
		super.tick();
		// The target is looked up by id each tick and is null once it leaves the level or was
		// never found.
		Entity target = target();
		// Follow the victim until the burst starts.
		if (target != null && burstAge() < 0) {
			this.setPos(target.getX(), target.getY(), target.getZ());
		}
		// The client only follows and draws dust; discard decisions are made on the server.
		if (this.level().isClientSide) {
			if (target != null) {
				clientDust(target);
			}
			return;
		}
		// Discard the marker when the burst has finished, the target is gone before any burst,
		// its life has run out, or the owner of a grip / soul drain is gone.
		int b = burstAge();
		// Hard cap: with the default 200-tick duration the marker goes after tick 232 even if
		// nothing else ended it.
		if (b >= BURST_TICKS
				|| (b < 0 && (target == null || !target.isAlive() || target.isRemoved()))
				|| this.tickCount > this.duration() + BURST_TICKS + 20
				|| ((kind() == GRIP || kind() == SOUL_DRAIN) && (owner() == null || !owner().isAlive()))) {
			this.discard();
		}
	}

	/** Sparse red and dark dust over the victim, every third tick. */
	private void clientDust(Entity target) {
		// Example: at tickCount 9 dust is drawn, at 10 and 11 it is skipped.
		if (this.tickCount % 3 != 0) {
			return;
		}
		int n = LowPerf.particles(this.kind() == CRYSTAL ? 3 : 2);
		// Half the body width plus 0.2, so dust scatters a little outside the hitbox on both
		// sides.
		double w = target.getBbWidth() / 2.0 + 0.2;
		for (int i = 0; i < n; i++) {
			double x = target.getX() + (this.random.nextDouble() - 0.5) * 2.0 * w;
			double y = target.getY() + this.random.nextDouble() * target.getBbHeight();
			double z = target.getZ() + (this.random.nextDouble() - 0.5) * 2.0 * w;
			this.level().addParticle(new DustParticleOptions(
							this.random.nextBoolean() ? RealityFx.RED : RealityFx.DARK, 0.9F),
					x, y, z, 0.0, 0.02, 0.0);
		}
	}

	@Override
	public boolean shouldBeSaved() {
		// Markers are never written to disk, so the empty save hooks below have nothing to
		// restore.
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Drawn within 96 blocks; the argument is already squared, so the limit is squared too.
		return distance < 96.0 * 96.0;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		// The visuals span between the marker and its owner, so the box must hold both.
		Entity owner = owner();
		AABB box = this.getBoundingBox().inflate(2.0);
		// Without the owner's box the beam would be culled while the marker itself is off-screen.
		return owner == null ? box : box.minmax(owner.getBoundingBox().inflate(1.0));
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	/** Middle of the bound target's body, or this marker's position when there is no target. */
	public Vec3 targetMiddle(float partial) {
		Entity t = target();
		return t == null ? this.getPosition(partial) : t.getPosition(partial).add(0, t.getBbHeight() / 2.0, 0);
	}
}
