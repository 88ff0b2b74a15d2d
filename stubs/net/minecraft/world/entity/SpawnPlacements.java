// Stand-in for the host's SpawnPlacements: each entity type's spawn rule, as the mods register it.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

/** A type with no rule spawns anywhere. */
public final class SpawnPlacements {
    private static final Map<EntityType<?>, Data> DATA = new ConcurrentHashMap<>();

    private SpawnPlacements() {
    }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement,
            SpawnPredicate<T> predicate) {
        // A second registration for a type replaces the first here; the game throws an
        // IllegalStateException on a duplicate registration.
        DATA.put(type, new Data(placement, predicate));
    }

    /** The type's predicate (one that always passes when it has no rule). */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> SpawnPredicate<T> predicate(EntityType<T> type) {
        Data data = DATA.get(type);
        return data == null ? (t, level, reason, pos, random) -> true : (SpawnPredicate<T>) data.predicate();
    }

    public static boolean isSpawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        Data data = DATA.get(type);
        return data == null || data.placement().isSpawnPositionOk(level, pos, type);
    }

    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return predicate(type).test(type, level, reason, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }

    private record Data(SpawnPlacementType placement, SpawnPredicate<?> predicate) {
    }
}
