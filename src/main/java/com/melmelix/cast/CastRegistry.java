/*
 * Registers the cast entity type through a deferred register and supplies its attributes when the
 * mod bus fires the attribute creation event; register must receive the mod event bus so both
 * steps happen.
 */
package com.melmelix.cast;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the cast entity type and its attributes.
 */
public final class CastRegistry {
    private CastRegistry() {}

    /**
     * All entries register under the "melmelix" namespace.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * Built lazily when the deferred register fires: a 0.6 by 1.95 block hitbox, tracked by
     * clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CastEntity>> CAST =
            ENTITIES.register("cast", () -> EntityType.Builder
                    .of(CastEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("cast"));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Every living entity type needs attributes, so this listener supplies the cast's
        // attributes.
        modBus.addListener(CastRegistry::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Uses CastEntity's set: 40 health, full knockback resistance.
        event.put(CAST.get(), CastEntity.attributes().build());
    }
}
