package com.melmelix.space.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types for the combat layer. */
public final class CombatRegistry {

    private CombatRegistry() {
    }

    /**
     * Registered under the "melmelix" namespace; the register call below must reach the mod
     * bus before the holders here resolve.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** One entity type for every enemy craft kind. */
    public static final DeferredHolder<EntityType<?>, EntityType<HostileShipEntity>> HOSTILE =
            ENTITIES.register("hostile_ship", () -> EntityType.Builder
                    .<HostileShipEntity>of(HostileShipEntity::new, MobCategory.MISC)
                    .sized(4.0F, 2.4F)
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .fireImmune()
                    .noSave()
                    .noSummon()
                    .build("hostile_ship"));

    /**
     * Registers entities and sounds on the mod bus, then fills the loot defaults; called once
     * during mod construction.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        CombatSounds.SOUNDS.register(modBus);
        SpaceLoot.defaults();
    }
}
