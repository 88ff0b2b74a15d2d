package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.peoples.PeopleSpawner;
import com.melmelix.quantum.realm.peoples.Tribe;
import com.melmelix.quantum.realm.peoples.TribefolkEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Places the city's townsfolk through {@link PeopleSpawner}: which kind of
 * person stands at which seat the plan leaves.
 *
 * <p>Called by {@link CityGen} from the chunk writer. Everything is seeded
 * from the seat's position and variant, so a re-laid chunk gets the same
 * people.</p>
 */
public final class CityFolk {
    private CityFolk() {}

    /** Tribes a vendor seat picks from by its seed. */
    private static final Tribe[] VENDORS = {
        Tribe.THATCHLING, Tribe.QUILLORB, Tribe.GELFOLK, Tribe.HORNVEIL,
        Tribe.WICKWRIGHT, Tribe.BROTHLING, Tribe.FACETBORN, Tribe.MYCEL_SEER,
    };

    /** Spawns the person for one seat. Unknown kinds are ignored. */
    public static void spawn(ServerLevelAccessor level, String kind,
                             double x, double y, double z, float yaw, int seed) {
        BlockPos at = BlockPos.containing(x, y, z);
        // Mixes the packed position with the variant so that two seats sharing a variant still get
        // different seeds. Overflow wraps, which is fine for a seed.
        long s = at.asLong() * 0x9E3779B97F4A7C15L ^ seed;
        switch (kind) {
            // Bit 0 of the seed picks the tribe, so one chunk re-laid gives the same keeper.
            case "bartender" -> PeopleSpawner.keeper(level,
                (seed & 1) == 0 ? Tribe.HORNVEIL : Tribe.GELFOLK, at, yaw, 3);
            case "vendor" -> PeopleSpawner.keeper(level,
                VENDORS[Math.floorMod(seed, VENDORS.length)], at, yaw,
                (seed & 1) == 0 ? 1 : 2);
            case "handler" -> PeopleSpawner.keeper(level,
                Tribe.THATCHLING, at, yaw, 4);
            case "patron" -> PeopleSpawner.patron(level, at, yaw, s);
            case "shopper" -> PeopleSpawner.stroller(level, at, s, 9);
            case "docker" -> PeopleSpawner.spawn(level, Tribe.WICKWRIGHT,
                TribefolkEntity.Role.WORKER, at, yaw, 6);
            case "guard" -> PeopleSpawner.spawn(level, Tribe.QUILLORB,
                TribefolkEntity.Role.GUARD, at, yaw, 3);
            case "manta" -> PeopleSpawner.mantaDock(level, at, yaw);
            default -> {}
        }
    }
}
