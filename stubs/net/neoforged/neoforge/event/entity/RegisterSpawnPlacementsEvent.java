// Stand-in for the host's RegisterSpawnPlacementsEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

/** Sets the spawn rule of each entity type in {@link SpawnPlacements}. */
public class RegisterSpawnPlacementsEvent extends Event {
    public RegisterSpawnPlacementsEvent() {
    }

    /** REPLACE puts this rule in place of the type's; AND and OR join its predicate with the one the type has. */
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.SpawnPredicate<T> had = SpawnPlacements.predicate(type);
        SpawnPlacements.register(type, placementType, switch (operation) {
            case REPLACE -> predicate;
            case AND -> (t, level, reason, pos, random) -> had.test(t, level, reason, pos, random)
                    && predicate.test(t, level, reason, pos, random);
            case OR -> (t, level, reason, pos, random) -> had.test(t, level, reason, pos, random)
                    || predicate.test(t, level, reason, pos, random);
        });
    }

    public enum Operation {
        REPLACE,
        OR,
        AND
    }
}
