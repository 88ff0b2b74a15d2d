package com.melmelix.pointbreak.destroyer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wreck damage around the Destroyer: vehicles that can burn and be torn loose,
 * smashed blocks, craters and fused glass. Every block change goes through a
 * saved log so it can be restored later.
 */
final class DestroyerWreck
{
	/** One vehicle found on the strip. */
	static final class Vehicle
	{
		/** Bed bounds, starting one block above the ground line. */
		final BlockPos min;
		final BlockPos max;
		/** {@link DestroyerPropEntity} kind it becomes when torn loose. */
		final int kind;
		/** Resting heading in degrees. */
		final float heading;
		boolean burning;
		boolean taken;

		Vehicle(BlockPos min, BlockPos max, int kind, float heading)
		{
			this.min = min;
			this.max = max;
			this.kind = kind;
			this.heading = heading;
		}

		Vec3 centre()
		{
			// The +1 moves from block corners to the block-space centre. For x from 8 to 10 this
			// gives 9.5. Y stays at the bed floor.
			return new Vec3(
				(min.getX() + max.getX() + 1) * 0.5,
				min.getY(),
				(min.getZ() + max.getZ() + 1) * 0.5);
		}
	}

	private static final int SMASH_MAX = 48;

	final ServerLevel level;
	final List<Vehicle> vehicles = new ArrayList<>();

	DestroyerWreck(ServerLevel level)
	{
		this.level = level;
	}

	// ------------------------------------------------------------------
	//  Strip inventory -- found by what the build left in the strand
	// ------------------------------------------------------------------

	// A vehicle only counts if at least half its bed footprint is concrete,
	// so what is actually in the world decides which wrecks exist.
	void findVehicles(BlockPos c)
	{
		vehicles.clear();
		addVehicle(c,  8, 26, 3, 5, 1, 0f);
		addVehicle(c, 12, 26, 3, 5, 1, 0f);
		addVehicle(c, 16, -19, 5, 3, 1, 90f);
		addVehicle(c, 22, -12, 8, 3, 2, 90f);
	}

	private void addVehicle(BlockPos c, int dx, int dz, int sx, int sz, int kind,
		float heading)
	{
		BlockPos min = c.offset(dx, 1, dz);
		BlockPos max = c.offset(dx + sx - 1, 3, dz + sz - 1);
		// Both corners must be loaded. Otherwise the vehicle is left out of this scan instead of
		// being judged on unloaded air.
		if (!level.isLoaded(min) || !level.isLoaded(max))
			return;
		int found = 0;
		// Only the bottom layer (y + 1) is counted; the upper layers of the bed may hold anything.
		for (BlockPos p : BlockPos.betweenClosed(min.getX(), min.getY(), min.getZ(),
			max.getX(), min.getY(), max.getZ()))
		{
			BlockState s = level.getBlockState(p);
			if (s.is(Blocks.BLACK_CONCRETE) || s.is(Blocks.LIGHT_GRAY_CONCRETE)
				|| s.is(Blocks.GRAY_CONCRETE) || s.is(Blocks.WHITE_CONCRETE))
				found++;
		}
		// Integer division rounds down, so a 3x5 bed needs 7 of its 15 floor cells, and an 8x3 bed
		// needs 12 of 24.
		if (found >= sx * sz / 2)
			vehicles.add(new Vehicle(min, max, kind, heading));
	}

	/** Nearest untaken vehicle within reach, or null. */
	Vehicle nearestVehicle(Vec3 at, double reach)
	{
		Vehicle best = null;
		double bd = reach * reach;
		for (Vehicle v : vehicles)
		{
			// The height is pinned to the bed floor, so this is a horizontal distance check and
			// reach is compared squared. A result exactly equal to reach misses.
			double d = v.centre().distanceToSqr(at.x, v.min.getY(), at.z);
			if (!v.taken && d < bd)
			{
				bd = d;
				best = v;
			}
		}
		return best;
	}

	// ------------------------------------------------------------------
	//  Flame — fire smears over the bed footprint, smoke on top
	// ------------------------------------------------------------------

	void ignite(Vehicle v)
	{
		// Ignite happens only once: a second call, or a call on a vehicle that was already torn
		// loose, does nothing.
		if (v.burning || v.taken)
			return;
		v.burning = true;
		Vec3 c = v.centre().add(0, 1.2, 0);
		level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z,
			1, 0, 0, 0, 0);
		level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z,
			40, 1.4, 0.8, 1.4, 0.08);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
			SoundSource.BLOCKS, 3f, 0.8f);
		// scorch the cab — glass blows out, bodywork goes matte grey
		for (BlockPos p : BlockPos.betweenClosed(v.min, v.max))
		{
			BlockState s = level.getBlockState(p);
			if (s.is(Blocks.BLACK_STAINED_GLASS) || s.is(Blocks.GRAY_STAINED_GLASS))
				set(p, Blocks.AIR.defaultBlockState());
			else if (s.is(Blocks.LIGHT_GRAY_CONCRETE) || s.is(Blocks.WHITE_CONCRETE))
				set(p, Blocks.GRAY_CONCRETE.defaultBlockState());
		}
	}

	/** Fire and smoke over the burning beds, every 4th tick. */
	void burnTick(int t)
	{
		// Effects run every 4th tick; the t % 16 and t % 40 checks inside add rarer signal smoke
		// and fire sound on top of that cadence.
		if (t % 4 != 0)
			return;
		for (Vehicle v : vehicles)
		{
			if (!v.burning || v.taken)
				continue;
			Vec3 c = v.centre();
			double w = (v.max.getX() - v.min.getX() + 1) * 0.35;
			double l = (v.max.getZ() - v.min.getZ() + 1) * 0.35;
			level.sendParticles(ParticleTypes.FLAME, c.x, c.y + 2.2, c.z, 4, w, 0.3, l, 0.02);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 2.8, c.z, 2, w * 0.6, 0.3, l * 0.6, 0.03);
			if (t % 16 == 0)
				level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, c.x, c.y + 3, c.z, 1, 0.3, 0.1, 0.3, 0.01);
			if (t % 40 == 0)
				level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_AMBIENT,
					SoundSource.BLOCKS, 1.5f, 0.7f);
		}
	}

	/** Tear the vehicle loose into a prop entity, clearing its blocks. */
	DestroyerPropEntity tear(Vehicle v)
	{
		// The vehicle is marked taken first, so ignite, burnTick and nearestVehicle ignore it even
		// if creating the prop fails and returns null.
		v.taken = true;
		// Clear every block of the bed that has no block entity.
		for (BlockPos p : BlockPos.betweenClosed(v.min, v.max))
		{
			if (!level.getBlockState(p).isAir() && level.getBlockEntity(p) == null)
				set(p, Blocks.AIR.defaultBlockState());
		}
		Vec3 c = v.centre();
		level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.2, c.z, 20, 1.5, 0.1, 1.5, 0.05);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 2f, 0.5f);
		DestroyerPropEntity e = DestroyerPropEntity.create(level, v.kind, c, v.heading);
		if (e != null && v.burning)
			e.burn(20 * 60);
		return e;
	}

	// ------------------------------------------------------------------
	//  Smash — clear blocks inside a box
	// ------------------------------------------------------------------

	/**
	 * Knock blocks out inside `box` from `floorY` up, at most SMASH_MAX of them.
	 * Unbreakable blocks, block entities, fluids and blocks without collision
	 * are left alone.
	 */
	int smash(AABB box, double floorY)
	{
		int n = 0;
		int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX);
		int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ);
		// The +0.01 nudges a floor that sits exactly on a block top up into that block, so the
		// ground block under the box is never dug.
		int y0 = Mth.floor(floorY + 0.01), y1 = Mth.floor(box.maxY);
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				for (int z = z0; z <= z1; z++)
				{
					p.set(x, y, z);
					BlockState s = level.getBlockState(p);
					if (s.isAir() || !smashable(s, p))
						continue;
					if (n % 3 == 0)
						level.levelEvent(2001, p, Block.getId(s)); // break FX sample
					set(p.immutable(), Blocks.AIR.defaultBlockState());
					// The per-call cap stops a large box from clearing an unbounded number of
					// blocks in one tick. The early return also skips the sound and particles.
					if (++n >= SMASH_MAX)
						return n;
				}
		if (n > 0)
		{
			Vec3 c = box.getCenter();
			level.playSound(null, c.x, c.y, c.z,
				n > 6 ? SoundEvents.GENERIC_EXPLODE.value() : SoundEvents.IRON_GOLEM_DAMAGE,
				SoundSource.BLOCKS, 1.4f, 0.6f);
			level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z,
				Math.min(12, n), 1, 1.2, 1, 0.04);
		}
		return n;
	}

	private boolean smashable(BlockState s, BlockPos p)
	{
		if (s.getDestroySpeed(level, p) < 0 || level.getBlockEntity(p) != null
			|| !s.getFluidState().isEmpty())
			return false;
		return !s.getCollisionShape(level, p).isEmpty();
	}

	// ------------------------------------------------------------------
	//  Craters — dig a bowl, scorch its floor
	// ------------------------------------------------------------------

	void crater(Vec3 at, int r)
	{
		BlockPos c = BlockPos.containing(at.x, at.y - 0.5, at.z);
		for (int dx = -r; dx <= r; dx++)
			for (int dz = -r; dz <= r; dz++)
			{
				double d = Math.sqrt(dx * dx + dz * dz);
				if (d > r + 0.3)
					continue;
				BlockPos top = c.offset(dx, 0, dz);
				BlockState s = level.getBlockState(top);
				if (s.isAir() || level.getBlockEntity(top) != null
					|| s.getDestroySpeed(level, top) < 0)
					continue;
				// This hash is fixed by x and z, so the same spot always gets the same scorch
				// material and edge pattern.
				long h = top.getX() * 3129871L ^ top.getZ() * 116129781L;
				// Excavation depth falls off with distance: deep crown inside.
				int dig = d < r * 0.45 ? 2 : d < r * 0.8 ? 1 : 0;
				for (int k = 0; k < dig; k++)
				{
					BlockPos q = top.below(k);
					if (level.getBlockEntity(q) == null
						&& level.getBlockState(q).getDestroySpeed(level, q) >= 0)
						set(q, Blocks.AIR.defaultBlockState());
				}
				BlockPos floor = top.below(dig);
				BlockState fs = level.getBlockState(floor);
				if (fs.isAir() || level.getBlockEntity(floor) != null
					|| fs.getDestroySpeed(level, floor) < 0)
					continue;
				// Scorch the floor: magma at the centre, blackstone, basalt or
				// coarse dirt elsewhere; the outer edge is left patchy.
				BlockState burnt = d < 1.3 ? Blocks.MAGMA_BLOCK.defaultBlockState()
					: (h & 3) == 0 ? Blocks.BLACKSTONE.defaultBlockState()
					: (h & 3) == 1 ? Blocks.BASALT.defaultBlockState()
					: Blocks.COARSE_DIRT.defaultBlockState();
				// Inside 95% of the radius the floor is always scorched; past that, only when the
				// hash is even, which gives a ragged rim.
				if (d < r * 0.95 || (h & 1) == 0)
					set(floor, burnt);
			}
	}

	// ------------------------------------------------------------------
	//  Glass — sand and dirt fuse where the blast hit
	// ------------------------------------------------------------------

	/**
	 * Fuse the ground around `at` into glass: the centre cell always, each of
	 * its four neighbours when the matching bit of `seed` is set. Returns the
	 * positions that were changed.
	 */
	List<BlockPos> glass(Vec3 at, int seed)
	{
		List<BlockPos> out = new ArrayList<>(5);
		BlockPos c = BlockPos.containing(at.x, at.y - 0.4, at.z);
		// Centre plus its four neighbours.
		int[][] cells = { {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
		for (int i = 0; i < cells.length; i++)
		{
			// Bit i of seed (i from 1 to 4) enables neighbour i. Bit 0 is ignored because the
			// centre is always fused.
			if (i > 0 && ((seed >> i) & 1) == 0)
				continue;
			BlockPos p = c.offset(cells[i][0], 0, cells[i][1]);
			// Highest fusible block within one level that has air above it.
			for (int dy = 1; dy >= -1; dy--)
			{
				BlockPos q = p.above(dy);
				BlockState s = level.getBlockState(q);
				if (!level.getBlockState(q.above()).isAir())
					continue;
				BlockState g = fused(s);
				if (g != null)
				{
					set(q, g);
					out.add(q.immutable());
					break;
				}
			}
		}
		return out;
	}

	private static BlockState fused(BlockState s)
	{
		if (s.is(Blocks.SAND) || s.is(Blocks.SANDSTONE) || s.is(Blocks.SMOOTH_SANDSTONE)
			|| s.is(Blocks.CUT_SANDSTONE) || s.is(Blocks.SUSPICIOUS_SAND))
			return Blocks.GLASS.defaultBlockState();
		if (s.is(Blocks.RED_SAND) || s.is(Blocks.RED_SANDSTONE)
			|| s.is(Blocks.SMOOTH_RED_SANDSTONE) || s.is(Blocks.TERRACOTTA)
			|| s.is(Blocks.ORANGE_TERRACOTTA))
			return Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
		if (s.is(Blocks.COARSE_DIRT) || s.is(Blocks.DIRT) || s.is(Blocks.GRAVEL))
			return Blocks.BROWN_STAINED_GLASS.defaultBlockState();
		return null;
	}

	// ------------------------------------------------------------------

	private void set(BlockPos p, BlockState s)
	{
		// Reads the state before writing so the log records the first pre-wreck state. Skipping
		// identical states keeps a no-op write from creating a log entry that restore would later
		// undo.
		BlockState was = level.getBlockState(p);
		if (was == s)
			return;
		Log.get(level).put(p, was, s);
		// Flag 18 is UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: clients are told of the change, but
		// neighbours do not get shape updates. This keeps sand from falling and torches from
		// popping off while the wreck is being dug.
		level.setBlock(p, s, 18);
	}

	// ------------------------------------------------------------------
	//  Rewind — put logged blocks back
	// ------------------------------------------------------------------

	/**
	 * Restore logged blocks in loaded chunks. A block that has changed since,
	 * other than to air or fire, keeps its current state. `shimmer` adds cloud
	 * particles while blocks are restored.
	 */
	static void restore(ServerLevel level, boolean shimmer)
	{
		Log log = Log.peek(level);
		if (log == null || log.blocks.isEmpty())
			return;
		int n = 0;
		Iterator<Map.Entry<BlockPos, BlockState[]>> it = log.blocks.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<BlockPos, BlockState[]> e = it.next();
			BlockPos p = e.getKey();
			if (!level.isLoaded(p))
				continue; // entry survives if the chunk isn't loaded
			BlockState now = level.getBlockState(p);
			BlockState left = e.getValue()[1];
			// The block is rolled back only if it still matches what was last written, or has
			// since become air or fire. Anything a player or another system placed afterwards
			// wins, and its entry is dropped.
			if (now != left && !now.isAir() && !now.is(Blocks.FIRE))
			{
				it.remove(); // changed since: leave it as it is
				continue;
			}
			level.setBlock(p, e.getValue()[0], 18);
			if (shimmer && n++ % 6 == 0)
				level.sendParticles(ParticleTypes.CLOUD,
					p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
					1, 0.3, 0.3, 0.3, 0);
			it.remove();
		}
		// This marks the log dirty even when nothing changed, which is harmless because save
		// simply rewrites the remaining entries.
		log.setDirty();
	}

	/** True while the log still holds entries. */
	static boolean pending(ServerLevel level)
	{
		Log log = Log.peek(level);
		return log != null && !log.blocks.isEmpty();
	}

	// ------------------------------------------------------------------

	static final class Log extends SavedData
	{
		static final String NAME = "melmelix_destroyer_wreck";

		/**
		 * Insertion order is kept so the list is saved, and blocks restored, in the order they
		 * were first changed.
		 */
		final Map<BlockPos, BlockState[]> blocks = new LinkedHashMap<>();

		static Log get(ServerLevel level)
		{
			return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(Log::new, Log::load, null), NAME);
		}

		static Log peek(ServerLevel level)
		{
			// Unlike get, this never creates the saved data, so restore and pending on an
			// untouched level do not add an empty file.
			return level.getDataStorage().get(
				new SavedData.Factory<>(Log::new, Log::load, null), NAME);
		}

		void put(BlockPos p, BlockState was, BlockState now)
		{
			BlockState[] e = blocks.get(p);
			if (e == null)
				blocks.put(p.immutable(), new BlockState[] { was, now });
			else
				e[1] = now; // keep the very first "was"
			setDirty();
		}

		static Log load(CompoundTag tag, HolderLookup.Provider lookup)
		{
			Log l = new Log();
			ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
			HolderLookup.RegistryLookup<Block> blocks = lookup.lookupOrThrow(Registries.BLOCK);
			for (int i = 0; i < list.size(); i++)
			{
				CompoundTag t = list.getCompound(i);
				l.blocks.put(BlockPos.of(t.getLong("pos")),
					new BlockState[] {
						NbtUtils.readBlockState(blocks, t.getCompound("was")),
						NbtUtils.readBlockState(blocks, t.getCompound("now")) });
			}
			return l;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup)
		{
			ListTag list = new ListTag();
			for (Map.Entry<BlockPos, BlockState[]> e : blocks.entrySet())
			{
				CompoundTag t = new CompoundTag();
				t.putLong("pos", e.getKey().asLong());
				t.put("was", NbtUtils.writeBlockState(e.getValue()[0]));
				t.put("now", NbtUtils.writeBlockState(e.getValue()[1]));
				list.add(t);
			}
			tag.put("blocks", list);
			return tag;
		}
	}
}
