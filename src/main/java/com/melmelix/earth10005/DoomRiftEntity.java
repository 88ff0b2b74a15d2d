package com.melmelix.earth10005;

import com.melmelix.registry.ModEntities;
import com.melmelix.world.seamless.Seamless;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A Doom gateway. A {@link #SHOW} rift is only on display; an {@link #ENTER} rift takes its player
 * through {@link Earth10005#throughArcadeRift}; an {@link #EXIT} rift pulls its player in and sends
 * them home. Rifts are never saved.
 */
public class DoomRiftEntity extends Entity {
	/** Kind values, as synched to the client. */
	public static final int SHOW = 0, ENTER = 1, EXIT = 2;

	/** Ticks for the disc to open and to close. */
	public static final int OPEN_TICKS = 12, CLOSE_TICKS = 10;

	/**
	 * KIND and LIFE are synched so the client can draw the open and close animation from them.
	 */
	private static final EntityDataAccessor<Integer> KIND =
			SynchedEntityData.defineId(DoomRiftEntity.class, EntityDataSerializers.INT);
	/** The tick at which it closes; brought forward once used. */
	private static final EntityDataAccessor<Integer> LIFE =
			SynchedEntityData.defineId(DoomRiftEntity.class, EntityDataSerializers.INT);

	/** The player who triggered it (null for an ownerless display rift). */
	private UUID target;
	Vec3 standAt;
	float standYaw;

	BlockPos cabinet;

	private boolean used;

	public DoomRiftEntity(EntityType<? extends DoomRiftEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** Opens one at {@code at}, turned to face {@code facing}, closing after {@code lifeTicks}. */
	static DoomRiftEntity open(ServerLevel level, Vec3 at, Vec3 facing, int kind,
							   ServerPlayer target, int lifeTicks) {
		var rift = new DoomRiftEntity(ModEntities.DOOM_RIFT.get(), level);
		// Yaw is set so the rift faces the 'facing' point; pitch is always 0.
		rift.moveTo(at.x, at.y, at.z, yawToward(at, facing), 0.0F);
		rift.entityData.set(KIND, kind);
		rift.entityData.set(LIFE, lifeTicks);
		rift.target = target == null ? null : target.getUUID();
		level.addFreshEntity(rift);
		level.playSound(null, at.x, at.y + 1.2, at.z, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 0.5F, 1.6F);
		level.playSound(null, at.x, at.y + 1.2, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.0F, 0.6F);
		return rift;
	}

	static float yawToward(Vec3 from, Vec3 to) {
		// Minecraft yaw 0 faces +Z, hence the 90 degree offset: a point straight along +X gives
		// atan2 of 0, so a yaw of -90.
		return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90.0F;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(KIND, SHOW);
		// Default life of 40 ticks; open() overwrites it when spawning.
		builder.define(LIFE, 40);
	}

	public int kind() { return entityData.get(KIND); }
	public int life() { return entityData.get(LIFE); }

	/** 0 shut, 1 fully open. */
	public float open(float partial) {
		// Example with life 40: at age 6 'in' is 0.5; at age 35 'out' is 0.5; a life under
		// OPEN_TICKS never opens fully.
		float age = tickCount + partial;
		float in = Math.min(1.0F, age / OPEN_TICKS);
		float out = Math.min(1.0F, Math.max(0.0F, (life() - age) / CLOSE_TICKS));
		return Math.max(0.0F, Math.min(in, out));
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) return;
		var level = (ServerLevel) level();
		// LIFE counts against tickCount, not as a countdown, so closeSoon() can bring it forward.
		if (tickCount >= life()) {
			level.playSound(null, getX(), getY() + 1.2, getZ(), SoundEvents.BEACON_DEACTIVATE,
					SoundSource.HOSTILE, 0.8F, 1.4F);
			discard();
			return;
		}
		if (tickCount % 40 == 5) {
			level.playSound(null, getX(), getY() + 1.2, getZ(), SoundEvents.PORTAL_AMBIENT,
					SoundSource.HOSTILE, 0.25F, 1.4F);
		}
		// keep the arrival area loaded while an enter rift is open
		if (tickCount % 100 == 1 && kind() == ENTER) {
			Seamless.warm(level.getServer().getLevel(Earth10005.LEVEL), Earth10005.ARRIVAL, 3);
		}
		if (tickCount % 3 == 0) {
			level.sendParticles(DoomEntity.dust(1.0F), getX(), getY() + 1.3, getZ(), 2, 0.45, 0.8, 0.45, 0.0);
		}
		// Display rifts and used rifts only animate and expire; they never act on a player.
		if (kind() == SHOW || used) return;
		var p = target == null ? null : level.getServer().getPlayerList().getPlayer(target);
		// The 40-block leash is compared squared, 1600.
		if (p == null || p.level() != level || !p.isAlive() || p.distanceToSqr(this) > 40.0 * 40.0) {
			// The player logged off or wandered off: close it.
			closeSoon();
			return;
		}
		var heart = position().add(0.0, 1.2, 0.0);
		if (kind() == EXIT) {
			// An exit rift pulls its player toward its centre.
			Vec3 pull = heart.subtract(p.position().add(0.0, 0.9, 0.0));
			double d = pull.length();
			if (d > 1.0e-3) {
				p.setDeltaMovement(p.getDeltaMovement().scale(0.5)
						.add(pull.scale(Math.min(0.35, 0.08 + 0.04 * d) / d)));
				// Sets hurtMarked so the server sends the changed velocity to the client.
				p.hurtMarked = true;
				p.fallDistance = 0.0F;
			}
		}
		if (p.getBoundingBox().intersects(getBoundingBox().inflate(0.15))) {
			// Marked used before teleporting, so the player is sent only once even if still
			// touching next tick.
			used = true;
			closeSoon();
			if (kind() == ENTER) {
				Earth10005.throughArcadeRift(p, this);
			} else {
				Earth10005.sendHome(p);
			}
		}
	}

	/** Shortens the remaining life to the closing animation and marks the rift used. */
	private void closeSoon() {
		// Never lengthens life: a rift already closing keeps its earlier end.
		var now = tickCount + CLOSE_TICKS;
		if (now < life()) entityData.set(LIFE, now);
		used = true;
	}

	@Override public boolean hurt(DamageSource source, float amount) { return false; }
	@Override public boolean isPickable() { return false; }
	@Override public boolean isPushable() { return false; }
	/**
	 * Not saved and no save data, so a rift never survives a reload or a dimension change.
	 */
	@Override public boolean shouldBeSaved() { return false; }
	@Override public boolean canChangeDimensions(Level from, Level to) { return false; }

	@Override protected void readAdditionalSaveData(CompoundTag tag) {}
	@Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
