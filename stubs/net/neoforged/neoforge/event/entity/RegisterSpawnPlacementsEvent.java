// Stand-in for the host's RegisterSpawnPlacementsEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

/** Collects the spawn rule of each entity type. */
public class RegisterSpawnPlacementsEvent extends Event {
    private final List<Placement<?>> placements = new ArrayList<>();

    public RegisterSpawnPlacementsEvent() {
    }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate, Operation operation) {
        placements.removeIf(p -> p.type() == type && operation == Operation.REPLACE);
        placements.add(new Placement<>(type, placementType, heightmap, predicate, operation));
    }

    public List<Placement<?>> getPlacements() {
        return placements;
    }

    public record Placement<T extends Entity>(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate, Operation operation) {
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos,
                RandomSource random);
    }

    public enum Operation {
        REPLACE,
        OR,
        AND
    }
}
