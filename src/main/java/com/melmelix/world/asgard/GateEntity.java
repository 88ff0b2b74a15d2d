package com.melmelix.world.asgard;

import com.melmelix.registry.ModEntities;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.asgard.gen.AsgardGenerator;
import com.melmelix.world.asgard.gen.Terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GateEntity extends Entity {
	private static final EntityDataAccessor<Integer> ACTIVE =
			SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);
	public static final int ACTIVE_TICKS = 115;
	public static final int HOLD_AT = 70;

	private long holdUntil;
	public GateEntity(EntityType<? extends GateEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** The gate's resting place. */
	public static Vec3 home() {
		return new Vec3(0.5, 109, Terrain.HZ + 0.5);
	}

	/** The centre of the window the rift opens in. */
	public static Vec3 window() {
		return new Vec3(0.5, 112.5, Terrain.HZ + 15.5);
	}

	/** The window shifted by however far the gate has moved from home. */
	public Vec3 windowAt() {
		Vec3 h = home();
		// Only x and z follow the gate; the window height stays fixed at 112.5 even after settle()
		// lowers the gate.
		return window().add(getX() - h.x, 0, getZ() - h.z);
	}

	/** Whether this gate stands in Asgard itself. */
	private boolean real() {
		return SpaceSites.inAsgard(this);
	}

	public static GateEntity create(Level level) {
		GateEntity gate = new GateEntity(ModEntities.GATE.get(), level);
		Vec3 h = home();
		gate.moveTo(h.x, h.y, h.z, 0, 0);
		return gate;
	}

	public int active() {
		return entityData.get(ACTIVE);
	}

	public void activate() {
		activate(0);
	}

	/** Starts the gate opening; once fully open it stays so for {@code hold} ticks. */
	public void activate(int hold) {
		holdUntil = level().getGameTime() + hold;
		// Only the hold end is refreshed while the stage is in 0..70; a closing gate (71 and up)
		// or an idle one restarts from 0.
		if (active() >= 0 && active() <= HOLD_AT) return; // already rising or open
		entityData.set(ACTIVE, 0);
		level().playSound(null, getX(), getY(), getZ(),
				SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3.0F, 0.6F);
		level().playSound(null, getX(), getY(), getZ(),
				SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 3.0F, 0.4F);
	}

	@Override
	public void tick() {
		super.tick();
		// Every 40 ticks on the server, starting at tick 1, so a freshly loaded gate settles and
		// reseals almost at once.
		if (!level().isClientSide && tickCount % 40 == 1) {
			settle();
			// An idle gate keeps its window barred.
			if (active() < 0 && real()) seal(true);
		}

		int stage = active();
		// The stage machine runs only on the server; clients just read the synced value.
		if (stage < 0 || level().isClientSide) return;

		if (stage == 30) {
			// The window unseals as the gate opens.
			if (real()) seal(false);
			Vec3 w = windowAt();
			level().playSound(null, w.x, w.y, w.z,
					SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 3.0F, 0.4F);
		}
		if (stage == 50) {
			level().playSound(null, getX(), getY(), getZ(),
					SoundEvents.TRIDENT_THUNDER.value(), SoundSource.BLOCKS, 2.0F, 0.8F);
		}
		// Stage stays at HOLD_AT without advancing while game time is below holdUntil; with hold 0
		// it passes straight through on the next tick.
		if (stage == HOLD_AT && level().getGameTime() < holdUntil) {
			// Held fully open until the hold runs out.
			if (tickCount % 30 == 0) {
				Vec3 w = windowAt();
				level().playSound(null, w.x, w.y, w.z,
						SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS, 1.5F, 0.6F);
			}
			if (level() instanceof ServerLevel sl && tickCount % 3 == 0) {
				Vec3 w = windowAt();
				sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
						w.x, w.y, w.z - 0.3, 6, 3.04, 3.04, 0.1, 0.02);
			}
			return;
		}
		if (stage == 71) {
			// The gate starts closing.
			Vec3 w = windowAt();
			level().playSound(null, w.x, w.y, w.z,
					SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 3.0F, 0.4F);
			level().playSound(null, w.x, w.y, w.z,
					SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.0F, 0.6F);
		}
		// Fully closed: bar the window again.
		if (stage + 1 >= ACTIVE_TICKS && real()) seal(true);
		// The stage counts 0 up to ACTIVE_TICKS - 1, then wraps to -1 (idle); 115 ticks from
		// activation to idle when no hold is set.
		entityData.set(ACTIVE, (stage + 1) >= ACTIVE_TICKS ? -1 : stage + 1);
	}

	/** Fills the window with barriers (or clears them): the plate at dz 15 plus
	 *  a thin ring shell around it. */
	private void seal(boolean shut) {
		int hz = Terrain.HZ;
		int wy = 112; // window center
		// Loop radius 9 covers the 8.4 disc; cells beyond it are skipped below.
		int r = (int) Math.ceil(8.4);
		BlockState barrier = Blocks.BARRIER.defaultBlockState();
		for (int x = -r; x <= r; x++)
			for (int y = wy - r; y <= wy + r; y++) {
				double planar = Math.hypot(x, y - wy);
				if (planar > 8.4) continue;
				for (int dz = 10; dz <= 16; dz++) {
					// Distance in the horizontal x/dz plane, so the shell is a curved band near dz
					// 15; e.g. x=0, dz=15 gives 15.0, inside the band.
					double dist = Math.sqrt((double) x * x + dz * dz);
					boolean plate = dz == 15;
					// Off the plate, only the shell between 14.5 and 15.5 within radius 7.6.
					if (!plate && (planar > 7.6 || dist <= 14.5 || dist > 15.5)) continue;
					BlockPos at = new BlockPos(x, y, hz + dz);
					BlockState now = level().getBlockState(at);
					// Only air becomes barrier and only barrier becomes air, so other blocks in
					// the window are never touched.
					if (shut && now.isAir()) level().setBlock(at, barrier, Block.UPDATE_CLIENTS);
					else if (!shut && now.is(Blocks.BARRIER))
						level().setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
			}
	}

	/** /melmelix reset gate: regenerate the blocks around the gate's window. */
	public static Component rebuild(MinecraftServer server) {
		ServerLevel level = server.getLevel(BifrostAbility.ASGARD);
		Component name = Component.translatable("commands.melmelix.reset.gate");
		if (level == null)
			return Component.translatable("commands.melmelix.reset.not_generated", name);
		int hz = Terrain.HZ, wy = 112;
		double reach = 15.1;
		int r = (int) Math.ceil(reach);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Chunk range spans x from -16 to 15 (reach rounds up to 16) and z from hz+3 to hz+18,
		// matching the block filter below.
		for (int cx = (-r) >> 4; cx <= (r >> 4); cx++)
			for (int cz = (hz + 3) >> 4; cz <= (hz + 15 + 3) >> 4; cz++) {
				final int fcx = cx, fcz = cz;
				level.getChunk(cx, cz);
				AsgardGenerator.generateChunk((x, y, z, mat) -> {
					// The generator may emit blocks outside the requested chunk; those are dropped
					// so each block is written once.
					if ((x >> 4) != fcx || (z >> 4) != fcz || z < hz + 3 || z > hz + 15 + 3
							|| y <= 104 || Math.hypot(x, y - wy) > reach) return;
					pos.set(x, y, z);
					BlockState want = AsgardBlocks.get(mat);
					// Writing only differing states avoids needless updates; neighbour shape
					// updates are suppressed.
					if (level.getBlockState(pos) != want) level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				}, cx, cz);
			}
		var c = window();
		return Component.translatable("commands.melmelix.reset.done",
				name, (int) Math.floor(c.x), wy, (int) Math.floor(c.z));
	}

	/** Ends any hold so the open gate closes. */
	public void release() {
		holdUntil = 0;
	}

	/** Whether the gate stands fully open. */
	public boolean riftOpen() {
		return active() == HOLD_AT;
	}

	/** Whether a point lies in the slab just around the window. */
	public static boolean inRift(Vec3 p) {
		Vec3 w = window();
		return p.z >= w.z - 0.9 && p.z <= w.z + 2.5 && Math.hypot(p.x - w.x, p.y - w.y) <= 7.6;
	}

	/** Drops the gate onto the ground when it floats up to five blocks above it. */
	private void settle() {
		BlockPos below = blockPosition().below();
		int drop = 0;
		// Probes at most six blocks down; a drop of six or more air blocks leaves the gate where
		// it is.
		while (drop < 6 && level().getBlockState(below).isAir()) { below = below.below(); drop++; }
		if (drop > 0 && drop < 6) setPos(getX(), below.getY() + 1, getZ());
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// -1 means idle; nothing is saved, so a reloaded gate starts idle with no hold.
		builder.define(ACTIVE, -1);
	}
	@Override protected void readAdditionalSaveData(CompoundTag tag) { }
	@Override protected void addAdditionalSaveData(CompoundTag tag) { }

	@Override public boolean hurt(DamageSource source, float amount) { return false; }
	@Override public boolean isPickable() { return false; }
	@Override public void kill() { }
	/**
	 * 192 blocks, compared squared as the parameter is a squared distance.
	 */
	@Override public boolean shouldRenderAtSqrDistance(double dist) { return dist < 192 * 192; }
	@Override public AABB getBoundingBoxForCulling() {
		// The culling box stretches 220 blocks along +z so the rift stays rendered when the gate
		// itself is off screen.
		return new AABB(getX() - 16, getY() - 6, getZ() - 16,
				getX() + 16, getY() + 40, getZ() + 220);
	}
}
