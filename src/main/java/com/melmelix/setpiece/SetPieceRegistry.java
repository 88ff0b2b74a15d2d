package com.melmelix.setpiece;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity registration for the Set Piece gameplay-object framework. */
public final class SetPieceRegistry {
    private SetPieceRegistry() {
    }

    /**
     * Must be handed to the mod bus through register() before registration runs, or
     * SET_VEHICLE.get() fails.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** One entity type shared by every set vehicle kind. */
    public static final DeferredHolder<EntityType<?>, EntityType<SetVehicleEntity>> SET_VEHICLE =
            ENTITIES.register("set_vehicle", () -> EntityType.Builder.<SetVehicleEntity>of(SetVehicleEntity::new, MobCategory.MISC)
                    .sized(2F, 2F)                 // actual size comes from the kind
                    .clientTrackingRange(16)       // ~256 blocks
                    .updateInterval(1)
                    .fireImmune()
                    .build("set_vehicle"));

    /** Wires the entity type into the mod's deferred registry. */
    public static void register(IEventBus modBus) {
        // Call once during mod construction with the mod event bus.
        ENTITIES.register(modBus);
    }
}
