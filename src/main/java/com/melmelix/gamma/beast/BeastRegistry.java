/*
 * Declares the entity types for the gamma beast and its rip chunk through a deferred register, and
 * supplies the beast's attribute map. register must be called with the mod bus so both the types
 * and the attribute listener are attached.
 */
package com.melmelix.gamma.beast;

import com.melmelix.gamma.moves.RipChunkEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BeastRegistry {

    private BeastRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The beast is a monster 1.6 blocks wide and 4.3 tall, with its eyes at 3.75.
     * updateInterval(1) sends its position every tick, and clientTrackingRange is counted in
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GammaBeastEntity>> GAMMA_BEAST =
            ENTITIES.register("gamma_beast", () -> EntityType.Builder
                    .of(GammaBeastEntity::new, MobCategory.MONSTER)
                    .sized(1.6f, 4.3f)
                    .eyeHeight(3.75f)
                    .clientTrackingRange(10)
                    // Position synced every tick.
                    .updateInterval(1)
                    .fireImmune()
                    .build("gamma_beast"));

    /**
     * noSave keeps the rip chunk from being written with its chunk, so it does not persist across
     * reloads. noSummon keeps it out of the summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RipChunkEntity>> RIP_CHUNK =
            ENTITIES.register("gamma_rip_chunk", () -> EntityType.Builder
                    .<RipChunkEntity>of(
                            RipChunkEntity::new, MobCategory.MISC)
                    .sized(2.4f, 2.0f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .build("gamma_rip_chunk"));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(BeastRegistry::attributes);
    }

    /**
     * Living entity types need an attribute map; this one supplies the beast's, built from
     * GammaBeastEntity.attributes().
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(GAMMA_BEAST.get(), GammaBeastEntity.attributes().build());
    }
}
