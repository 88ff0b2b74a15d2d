package com.melmelix.quantum.realm.peoples;

import com.melmelix.quantum.realm.fauna.SkyMantaEntity;
import com.melmelix.world.realm.RealmNoise;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Spawns tribefolk and sky mantas into the world.
 */
public final class PeopleSpawner {
	private PeopleSpawner() {}

	// City tribes appear twice for double weight; the others appear once each.
	private static final Tribe[] CITY = {
			Tribe.GELFOLK, Tribe.GELFOLK,
			Tribe.QUILLORB, Tribe.QUILLORB,
			Tribe.HORNVEIL, Tribe.HORNVEIL,
			Tribe.THATCHLING, Tribe.THATCHLING,
			Tribe.WICKWRIGHT, Tribe.WICKWRIGHT,
			Tribe.FACETBORN, Tribe.BROTHLING, Tribe.DUSKVEIL
	};

	/** Deterministic weighted pick of a tribe from a seed. */
	public static Tribe pick(long seed) {
		// The hash is scaled by 7919 and rounded before floorMod, so negative values still give a
		// valid index; the same seed always gives the same tribe.
		return CITY[Math.floorMod(Math.round(RealmNoise.hash(seed, seed >>> 21, 4411L) * 7919), CITY.length)];
	}

	// ---------------- spawns ----------------

	/** Spawns a tribefolk at {@code at}. {@code roam} = free-roam radius around the home position. */
	public static TribefolkEntity spawn(ServerLevelAccessor level, Tribe tribe, TribefolkEntity.Role role,
			BlockPos at, float yaw, int roam) {
		TribefolkEntity e = PeopleRegistry.TYPES.get(tribe).get().create(level.getLevel());
		// create may fail; every caller must handle a null result.
		if (e == null) return null;
		e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
		e.yHeadRot = yaw;
		e.yBodyRot = yaw;
		// finalizeSpawn runs before role, variant and home are set, so those values are not
		// overwritten by it.
		e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
		e.setRole(role);
		// The variant is derived from the position, so the same spot always yields the same look.
		e.setVariant((int) Math.floorMod(at.getX() * 73856093L ^ at.getZ() * 19349663L ^ at.getY() * 83492791L, 3L));
		e.home(at, roam);
		// A roam of zero means the tribefolk stays put, so it is marked as not seated but fixed at
		// its home.
		if (roam == 0) e.seat(false);
		level.addFreshEntity(e);
		return e;
	}

	/** A seated patron of a tribe picked from the seed. */
	public static TribefolkEntity patron(ServerLevelAccessor level, BlockPos seat, float yaw, long seed) {
		TribefolkEntity e = spawn(level, pick(seed), TribefolkEntity.Role.WORKER, seat, yaw, 0);
		// Overrides the unseated state set by spawn for zero roam.
		if (e != null) e.seat(true);
		return e;
	}

	/** A stationary trader with the given stock. */
	public static TribefolkEntity keeper(ServerLevelAccessor level, Tribe tribe, BlockPos at, float yaw, int stock) {
		TribefolkEntity e = spawn(level, tribe, TribefolkEntity.Role.TRADER, at, yaw, 0);
		if (e != null) e.setStock(stock);
		return e;
	}

	/** A roaming worker of a tribe picked from the seed; roams at least 2 blocks. */
	public static TribefolkEntity stroller(ServerLevelAccessor level, BlockPos at, long seed, int roam) {
		return spawn(level, pick(seed), TribefolkEntity.Role.WORKER, at,
				(float) (RealmNoise.hash(seed, 3L, 4412L) * 360), Math.max(2, roam));
	}

	public static SkyMantaEntity mantaDock(ServerLevelAccessor level, BlockPos at, float yaw) {
		SkyMantaEntity m = SkyMantaEntity.spawn(level, at, yaw);
		if (m != null) m.dock(at);
		return m;
	}

	public static SkyMantaEntity mantaPatrol(ServerLevelAccessor level, BlockPos centre, int radius,
			int altitude, Tribe rider) {
		// The manta starts at patrol altitude above the centre, and its rider is spawned in the
		// same place before mounting.
		BlockPos at = centre.above(altitude);
		SkyMantaEntity m = SkyMantaEntity.spawn(level, at, 0f);
		if (m == null) return null;
		m.patrol(centre, radius, altitude);
		if (rider != null) {
			TribefolkEntity e = spawn(level, rider, TribefolkEntity.Role.WORKER, at, 0f, 0);
			if (e != null) {
				e.seat(true);
				// Forced riding lets the rider mount even when the usual checks would refuse.
				e.startRiding(m, true);
			}
		}
		return m;
	}

	// ---------------- city residents ----------------

	/**
	 * Places one city resident of the given kind. Tribe and stock are picked
	 * deterministically from the seed and position.
	 */
	public static Entity city(ServerLevelAccessor level, String kind,
			int x, int y, int z, float yaw, long seed) {
		BlockPos at = new BlockPos(x, y, z);
		// A value from 0 to 999 that depends on the seed and the column. Its parity and remainders
		// choose tribe and stock below, so the same seed and position always place the same
		// resident.
		int pick = Math.floorMod(Math.round(RealmNoise.hash(seed, x * 31L + z, 4413L) * 1000), 1000);
		return switch (kind) {
			case "bartender" -> keeper(level, pick % 2 == 0 ? Tribe.HORNVEIL : Tribe.GELFOLK, at, yaw, 3);
			case "patron" -> patron(level, at, yaw, seed);
			case "vendor" -> keeper(level,
					new Tribe[] {Tribe.THATCHLING, Tribe.QUILLORB, Tribe.WICKWRIGHT, Tribe.HORNVEIL}[pick % 4],
					at, yaw, pick % 2 == 0 ? 1 : 2);
			case "docker" -> spawn(level, pick % 2 == 0 ? Tribe.WICKWRIGHT : Tribe.THATCHLING,
					TribefolkEntity.Role.WORKER, at, yaw, 6);
			case "handler" -> keeper(level, Tribe.DUSKVEIL, at, yaw, 4);
			case "bouncer" -> spawn(level, Tribe.QUILLORB, TribefolkEntity.Role.GUARD, at, yaw, 3);
			case "manta" -> mantaDock(level, at, yaw);
			case "manta_patrol" -> mantaPatrol(level, at, 40, 18, pick % 3 == 0 ? Tribe.HORNVEIL : Tribe.DUSKVEIL);
			// Unknown kinds become strollers with a roam of 10 instead of failing.
			default -> stroller(level, at, seed, 10);
		};
	}
}
