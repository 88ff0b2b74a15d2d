/*
 * Declares the deferred registers for Knowhere's resident entity types and the parcel item under
 * the melmelix namespace. register must run on the mod event bus during setup; only then do the
 * holders resolve and the attribute listener give both mob types their attributes.
 */
package com.melmelix.knowhere.life;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types and items for Knowhere's residents. */
public final class LifeRegistry {

    private LifeRegistry() {}

    /**
     * Both registers use the mod's namespace, so the ids become "melmelix:...".
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    /**
     * Item register sharing the entity register's namespace.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Keepers are 0.6 wide and 1.95 tall, tracked by clients within 10 chunks; the build id
     * matches the registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StallKeeperEntity>> STALL_KEEPER =
            ENTITIES.register("knowhere_stall_keeper", () -> EntityType.Builder
                    .of(StallKeeperEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(10)
                    .build("knowhere_stall_keeper"));

    public static final DeferredHolder<EntityType<?>, EntityType<DwellerEntity>> DWELLER =
            ENTITIES.register("knowhere_dweller", () -> EntityType.Builder
                    .of(DwellerEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(10)
                    .build("knowhere_dweller"));

    /** A parcel item that does not stack. */
    public static final DeferredItem<Item> PARCEL = ITEMS.register("knowhere_parcel",
            () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * Attaches both registers and the attribute listener; STALL_KEEPER.get() and DWELLER.get() are
     * usable only after this has run.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(LifeRegistry::attributes);
    }

    /**
     * Each of the two mob types gets the attribute set built from its own attributes() builder.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(STALL_KEEPER.get(), StallKeeperEntity.attributes().build());
        event.put(DWELLER.get(), DwellerEntity.attributes().build());
    }
}
