/*
 * Carries a set of block pieces, stored as offsets around one centre, and moves them in one of
 * three server-driven modes: hovering and bobbing around an anchor, flying a gravity arc after
 * launch(), or gliding to a spot via slide() and placing the blocks there. lump() builds a piece
 * list, setup() serialises it into synced entity data, and pieces() decodes it lazily on either
 * side, with the cache dropped whenever that data changes. tick() picks the mode: a pending slide
 * wins on the server, then the thrown flag chooses flight over hover, while the client only
 * extrapolates flight. A flight ends in burst() and a slide in block placement, and both then
 * discard the entity.
 */
package com.melmelix.westview;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A floating lump of blocks. It hovers until thrown, then flies and bursts on
 * impact; it can also slide to a spot and set its blocks down there.
 */
public class RockFormationEntity extends Entity {
	/**
	 * Holds a compound with list "b" of {x, y, z, s} entries; it stays empty until setup() runs,
	 * and then pieces() has nothing to return.
	 */
	private static final EntityDataAccessor<CompoundTag> BLOCKS =
			SynchedEntityData.defineId(RockFormationEntity.class, EntityDataSerializers.COMPOUND_TAG);
	/**
	 * Synced so the client knows to extrapolate flight; launch() sets it and nothing here clears
	 * it.
	 */
	private static final EntityDataAccessor<Boolean> THROWN =
			SynchedEntityData.defineId(RockFormationEntity.class, EntityDataSerializers.BOOLEAN);

	/** Block offset from the entity position, relative to the centre block. */
	public record Piece(int x, int y, int z, BlockState state) {}

	/**
	 * Explosion strength handed to explode() in burst().
	 */
	private static final float POWER = 3.2F;

	/**
	 * Hover centre, set by setup() or, if still null, by the first hovering server tick.
	 */
	private Vec3 anchor;
	/**
	 * Server ticks since launch(); once past 100 the lump bursts in mid-air.
	 */
	private int flight;
	private Vec3 slideFrom;
	/**
	 * Non-null means slide mode, which tick() checks before anything else on the server.
	 */
	private Vec3 slideTo;
	private int slideT;
	private int slideTicks;
	/**
	 * Decoded cache of BLOCKS; null means the next pieces() call rebuilds it.
	 */
	private List<Piece> pieces;

	public RockFormationEntity(EntityType<? extends RockFormationEntity> type, Level level) {
		super(type, level);
		// Position is set by hand each tick, so engine physics and gravity are off; flight gravity
		// is added in tick().
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/* ---- assembly: a small rounded lump ---- */
	public static List<Piece> lump(RandomSource r, boolean house) {
		List<Piece> out = new ArrayList<>();
		// Radius lies in [1.6, 2.8); its ceiling n is 2 or 3 and bounds the scanned cube.
		double size = 1.6 + r.nextDouble() * 1.2;
		int n = (int) Math.ceil(size);
		for (int x = -n; x <= n; x++) {
			for (int y = -n; y <= n; y++) {
				for (int z = -n; z <= n; z++) {
					// Vertical offsets weigh 1.6 times in the squared distance, which flattens the
					// lump, and up to 0.6 of jitter roughens the edge. With size 2.0, (0,1,0)
					// scores at most 1.27+0.6=1.87 and is always kept, while (0,2,0) scores at
					// least 2.53 and never is. The centre scores under 0.6, so the list is never
					// empty.
					double d = Math.sqrt(x * x + y * y * 1.6 + z * z) + r.nextDouble() * 0.6;
					if (d > size) continue;
					// House lumps get quartz at y ≥ 0 over birch log; otherwise grass at y ≥ 1,
					// dirt at y -1 and 0, and stone below.
					BlockState s = house
							? (y >= 0 ? Blocks.SMOOTH_QUARTZ : Blocks.STRIPPED_BIRCH_LOG).defaultBlockState()
							: (y >= 1 ? Blocks.GRASS_BLOCK.defaultBlockState()
											: y >= -1 ? Blocks.DIRT.defaultBlockState()
													: Blocks.STONE.defaultBlockState());
					out.add(new Piece(x, y, z, s));
				}
			}
		}
		return out;
	}

	public void setup(Vec3 at, List<Piece> blocks) {
		this.anchor = at;
		// A random yaw makes lumps face different ways.
		this.moveTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
		ListTag list = new ListTag();
		for (Piece p : blocks) {
			CompoundTag t = new CompoundTag();
			t.putInt("x", p.x());
			t.putInt("y", p.y());
			t.putInt("z", p.z());
			t.put("s", NbtUtils.writeBlockState(p.state()));
			list.add(t);
		}
		CompoundTag tag = new CompoundTag();
		tag.put("b", list);
		// Pieces live only in synced data, so both sides rebuild them through pieces().
		this.entityData.set(BLOCKS, tag);
	}

	public List<Piece> pieces() {
		if (this.pieces == null) {
			this.pieces = new ArrayList<>();
			// Tag type 10 selects compound entries; a missing list comes back empty.
			ListTag list = this.entityData.get(BLOCKS).getList("b", 10);
			// Block states are resolved through the level's block registry lookup.
			HolderLookup<Block> lookup = this.level().holderLookup(Registries.BLOCK);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag t = list.getCompound(i);
				this.pieces.add(new Piece(t.getInt("x"), t.getInt("y"), t.getInt("z"),
						NbtUtils.readBlockState(lookup, t.getCompound("s"))));
			}
		}
		return this.pieces;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Drops the cache so the next pieces() call decodes the new list.
		if (BLOCKS.equals(key)) this.pieces = null;
	}

	public boolean thrown() {
		return this.entityData.get(THROWN);
	}

	public void launch(Vec3 at) {
		this.entityData.set(THROWN, true);
		Vec3 d = at.subtract(this.position());
		// Flight lasts at least 14 ticks, otherwise distance/1.5, so horizontal speed tops out at
		// 1.5 blocks per tick.
		double ticks = Math.max(14.0, d.length() / 1.5);
		// The extra vertical term offsets the 0.04 per-tick gravity added in tick(). For a target
		// 30 blocks away at the same height: ticks=20, horizontal speed 1.5, starting vy 0.4.
		// After 20 ticks the arc ends 0.4 below the target height, unless it hits something first.
		this.setDeltaMovement(d.x / ticks, d.y / ticks + 0.04 * ticks * 0.5, d.z / ticks);
		// Restarts the 100-tick flight limit.
		this.flight = 0;
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 2.0F, 0.5F);
	}

	/**
	 * Glides to the given spot over the given number of ticks, then places its
	 * blocks there.
	 */
	public void slide(Vec3 to, int ticks) {
		this.slideFrom = this.position();
		this.slideTo = to;
		this.slideT = 0;
		// Tick counts below 1 are raised to 1, which finishes the glide on the first slide tick.
		this.slideTicks = Math.max(1, ticks);
	}

	private void slideTick(ServerLevel level) {
		this.slideT++;
		// Progress lies in (0, 1] and reaches 1 on tick slideTicks.
		float f = Math.min(1.0F, (float) this.slideT / this.slideTicks);
		// With 20 ticks, tick 5 gives f 0.25 and k 0.156, and tick 10 gives 0.5 and 0.5.
		float k = f * f * (3.0F - 2.0F * f); // smoothstep: surge, then the settle
		this.setPos(this.slideFrom.lerp(this.slideTo, k));
		this.setYRot(0.0F);
		this.setXRot(0.0F);
		if (this.slideT % 10 == 0) {
			level.playSound(null, this.getX(), this.getY(), this.getZ(),
					SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.8F, 0.4F);
		}
		// Blocks are placed only once progress reaches 1.
		if (f < 1.0F) return;
		// The centre is floored to the block holding the entity, and each piece goes to that cell
		// plus its offset.
		int ox = net.minecraft.util.Mth.floor(this.getX());
		int oy = net.minecraft.util.Mth.floor(this.getY());
		int oz = net.minecraft.util.Mth.floor(this.getZ());
		for (Piece p : this.pieces()) {
			BlockPos at = new BlockPos(ox + p.x(), oy + p.y(), oz + p.z());
			// Only replaceable blocks such as air are overwritten; where solid terrain sits, that
			// piece is simply not placed.
			if (level.getBlockState(at).canBeReplaced()) {
				// Flag 18 is 2 plus 16: send the change to clients and skip neighbour shape
				// updates.
				level.setBlock(at, p.state(), 18);
			}
		}
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
				this.getX(), this.getY(), this.getZ(), 30, 1.5, 0.5, 1.5, 0.1);
		level.playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 2.0F, 0.5F);
		// Removal right after placing makes the slide finish only once.
		this.discard();
	}

	@Override
	public void tick() {
		super.tick();
		// A pending slide overrides hover and flight on the server.
		if (!this.level().isClientSide && this.slideTo != null) {
			slideTick((ServerLevel) this.level());
			return;
		}
		if (this.level().isClientSide) {
			// The client only extrapolates flight from the last known velocity; hover positions
			// come from the server.
			if (this.thrown()) {
				this.setPos(this.position().add(this.getDeltaMovement()));
			}
			return;
		}
		if (!this.thrown()) {
			if (this.anchor == null) this.anchor = this.position();
			// Bobs 0.6 blocks around the anchor with a cycle of about 157 ticks; the entity id
			// offsets the phase so several lumps don't move in step.
			this.setPos(this.anchor.x,
					this.anchor.y + Math.sin((this.tickCount + this.getId()) * 0.04) * 0.6,
					this.anchor.z);
			this.setYRot(this.getYRot() + 0.2F);
			return;
		}
		this.flight++;
		// Gravity is added before moving, which matches the lift term in launch().
		Vec3 vel = this.getDeltaMovement().add(0, -0.04, 0);
		this.setDeltaMovement(vel);
		Vec3 from = this.position();
		Vec3 to = from.add(vel);
		// Casts a ray from the current to the next position against block collision shapes,
		// ignoring fluids.
		HitResult block = this.level().clip(new net.minecraft.world.level.ClipContext(from, to,
				net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, this));
		// Any living entity within 1.6 blocks of the swept box counts as a hit, except
		// VisionEntity and MindStoneCore instances.
		boolean hitSomeone = !this.level().getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(1.6),
				e -> e.isAlive()
						&& !(e instanceof VisionEntity)
						&& !(e instanceof MindStoneCore)).isEmpty();
		// Bursts on a block hit, on a nearby entity, or on the 101st flight tick.
		if (block.getType() != HitResult.Type.MISS || hitSomeone || this.flight > 100) {
			// Snaps to the block hit point when there is one, so the blast sits at the surface.
			this.setPos(block.getType() != HitResult.Type.MISS ? block.getLocation() : to);
			this.burst((ServerLevel) this.level());
			return;
		}
		this.setPos(to);
		this.setYRot(this.getYRot() + 14.0F);
		this.setXRot(this.getXRot() + 9.0F);
	}

	private void burst(ServerLevel level) {
		// The first VisionEntity within 90 blocks, if any, is credited with the explosion damage.
		Entity vision = level.getEntitiesOfClass(VisionEntity.class, this.getBoundingBox().inflate(90.0))
				.stream().findFirst().orElse(null);
		// ExplosionInteraction.NONE with no fire: the blast hurts and pushes entities but breaks
		// no blocks.
		level.explode(this, vision == null ? null : this.damageSources().mobAttack((LivingEntity) vision),
				null, this.getX(), this.getY(), this.getZ(), POWER, false, Level.ExplosionInteraction.NONE);
		// Six particles per piece, at that piece's offset, scatter the lump's own block types.
		for (Piece p : this.pieces()) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, p.state()),
					this.getX() + p.x(), this.getY() + p.y(), this.getZ() + p.z(),
					6, 0.4, 0.4, 0.4, 0.15);
		}
		level.playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.6F);
		level.playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
		this.discard();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(BLOCKS, new CompoundTag());
		builder.define(THROWN, false);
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
		// Inflated by 4 so the lump stays rendered while its pieces, which reach up to 3 blocks
		// out in lump(), are on screen.
		return this.getBoundingBox().inflate(4.0);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The argument is squared, so the cut-off is 160 blocks.
		return distance < 160.0 * 160.0;
	}
}
