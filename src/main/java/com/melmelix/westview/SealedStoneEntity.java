/*
 * Holds a stone over a fixed point while sealed and runs a three-phase server tick keyed on the
 * synced RELEASED counter. At -1 it stays sealed: the stone drifts to HOLD and throws nearby
 * players outward. release() sets the counter to 0 once, and from then on it rises each tick,
 * giving a flare for UNDO_TICKS ticks, a slow sink toward the centre column, and finally an item
 * drop and removal. All motion and effects run on the server.
 */
package com.melmelix.westview;

import com.melmelix.item.HeavyItemEntity;
import com.melmelix.registry.ModItems;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A sealed Mind Stone held above the realm centre, pushing nearby players
 * away. Once released it flares for a moment, then sinks to the ground and
 * drops as an item.
 */
public class SealedStoneEntity extends Entity {
	/**
	 * Holds -1 while sealed; from 0 on it counts ticks since release().
	 */
	private static final EntityDataAccessor<Integer> RELEASED =
			SynchedEntityData.defineId(SealedStoneEntity.class, EntityDataSerializers.INT);

	/** Radial power field, in blocks. */
	public static final float RADIUS = 2.6F;
	/** Ticks between the release and the stone starting to fall. */
	public static final int UNDO_TICKS = 30;
	/** Held eighteen blocks above the realm centre until the seal is broken. */
	private static final Vec3 HOLD = WestviewRealm.CENTRE.add(0.0, 18.0, 0.0);

	public SealedStoneEntity(EntityType<? extends SealedStoneEntity> type, Level level) {
		super(type, level);
		// Position is driven by hand in tick(), so physics and gravity are off.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	public int released() {
		return this.entityData.get(RELEASED);
	}

	/**
	 * Breaks the seal once and plays the release sounds; later calls do nothing.
	 */
	public void release() {
		// Only the first call moves the counter off -1; tick() then advances it, so later calls
		// see 0 or more and do nothing.
		if (this.released() < 0) {
			this.entityData.set(RELEASED, 0);
			this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
					SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0F, 0.7F);
			this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
					SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide) return;
		ServerLevel level = (ServerLevel) this.level();
		int rel = this.released();
		if (rel < 0) {
			Vec3 to = HOLD.subtract(this.position());
			// Moves up to 0.2 blocks per tick toward HOLD and stops once within 0.2 (squared
			// 0.04), which keeps it from jittering around the point.
			Vec3 step = to.lengthSqr() > 0.04 ? to.normalize().scale(Math.min(0.2, to.length())) : Vec3.ZERO;
			// A sine drift of up to 0.01 per tick keeps it bobbing even at rest.
			this.setPos(this.position().add(step).add(0.0, Math.sin(this.tickCount * 0.05) * 0.01, 0.0));
			// The box, with half-size RADIUS+1.5, is only a coarse search; the distance check
			// below does the real cut.
			for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
					new AABB(this.position(), this.position()).inflate(RADIUS + 1.5),
					pl -> !pl.isSpectator())) {
				// Vector from the stone to the middle of the player's height.
				Vec3 out = p.position().add(0.0, p.getBbHeight() / 2.0F, 0.0).subtract(this.position());
				// Players closer than 3.4 blocks are pushed.
				if (out.length() < RADIUS + 0.8) {
					// Velocity becomes 0.9 outward plus 0.2 up; a player right on the stone goes
					// straight up, so a zero vector is never normalised.
					Vec3 push = (out.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize()).scale(0.9);
					p.setDeltaMovement(push.add(0.0, 0.2, 0.0));
					// Flags the velocity change to be sent to the player's client, which moves its
					// own player.
					p.hurtMarked = true;
					level.sendParticles(new DustParticleOptions(new Vector3f(0.9F, 0.08F, 0.15F), 1.4F),
							p.getX(), p.getY() + 1.0, p.getZ(), 12, 0.4, 0.5, 0.4, 0.0);
					// Keyed on the entity's tick count, so the sound plays on every 8th tick for
					// each pushed player.
					if (this.tickCount % 8 == 0) {
						level.playSound(null, p.getX(), p.getY(), p.getZ(),
								SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 1.5F, 0.5F);
					}
				}
			}
			return;
		}
		// The counter advances every tick after release, through the sinking phase as well.
		this.entityData.set(RELEASED, rel + 1);
		if (rel < UNDO_TICKS) {
			// Every third flare tick fires a burst: 10 bursts over ticks 0 to 27.
			if (rel % 3 == 0) {
				level.sendParticles(new DustParticleOptions(new Vector3f(0.9F, 0.08F, 0.15F), 1.6F),
						this.getX(), this.getY(), this.getZ(), 20, RADIUS * 0.6, RADIUS * 0.6, RADIUS * 0.6, 0.02);
			}
			return;
		}
		// The flare is over: the stone sinks slowly toward the ground.
		double ground = 81.6;
		if (this.getY() > ground) {
			// Each tick x and z close 5% of the gap to the centre and y falls 0.12, so one block
			// takes about 8 ticks; y is clamped at ground.
			this.setPos(this.getX() + (WestviewRealm.CENTRE.x - this.getX()) * 0.05,
					Math.max(ground, this.getY() - 0.12),
					this.getZ() + (WestviewRealm.CENTRE.z - this.getZ()) * 0.05);
			if (this.tickCount % 4 == 0) {
				level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(),
						1, 0.1, 0.1, 0.1, 0.0);
			}
			return;
		}
		// Runs once y reaches ground, or straight after the flare if the stone already sits at or
		// below it; the item lands half a block lower and the entity is then removed.
		HeavyItemEntity.dropNear(level, this.position().add(0.0, -0.5, 0.0),
				new ItemStack(ModItems.MIND_STONE.get()));
		level.playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 2.0F, 1.0F);
		this.discard();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(RELEASED, -1);
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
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
	public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
		// The culling box covers the push field's radius plus one block.
		return this.getBoundingBox().inflate(RADIUS + 1.0);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The argument is squared, so the cut-off is 200 blocks.
		return distance < 200.0 * 200.0;
	}
}
