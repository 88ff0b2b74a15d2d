/*
 * Declares the three Chitauri entity types in a deferred register and, once attached to the mod
 * bus, supplies attribute sets for the two mob types when the attribute creation event fires. The
 * types resolve lazily, so the get calls in attributes run only after entity registration. The
 * shot type receives no attribute set.
 */
package com.melmelix.mischief.chitauri;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the Chitauri entity types and their attributes.
 */
public final class ChitauriRegistry {

    private ChitauriRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * A 0.7 by 2.0 hitbox with eyes at 1.7, tracked by clients within 10 chunks and synced every 2
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChitauriEntity>> CHITAURI =
            ENTITIES.register("chitauri", () -> EntityType.Builder
                    .of(ChitauriEntity::new, MobCategory.MONSTER)
                    .sized(0.7f, 2.0f)
                    .eyeHeight(1.7f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("chitauri"));

    /**
     * A 5 by 4 hitbox with a 24-chunk tracking range that syncs every tick. It takes no fire
     * damage and cannot be created with /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LeviathanEntity>> LEVIATHAN =
            ENTITIES.register("chitauri_leviathan", () -> EntityType.Builder
                    .of(LeviathanEntity::new, MobCategory.MONSTER)
                    .sized(5.0f, 4.0f)
                    .clientTrackingRange(24)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("chitauri_leviathan"));

    /**
     * Shots sync every tick and, like the leviathan, take no fire damage and cannot be created
     * with /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChitauriShotEntity>> SHOT =
            ENTITIES.register("chitauri_shot", () -> EntityType.Builder
                    .of(ChitauriShotEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("chitauri_shot"));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The game rejects living entity types that have no attribute set, so this listener covers
        // CHITAURI and LEVIATHAN on the mod bus.
        modBus.addListener(ChitauriRegistry::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(CHITAURI.get(), ChitauriEntity.attributes().build());
        event.put(LEVIATHAN.get(), LeviathanEntity.attributes().build());
    }
}
