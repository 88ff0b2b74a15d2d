/*
 * Declares the shuttle blueprint item and the launch shuttle entity type in deferred registers.
 * The caller passes the mod event bus to register, which binds both registers to it and adds a
 * listener that places the blueprint in the mod's main creative tab. The entity's hitbox is 2
 * blocks wide and 4.8 tall.
 */
package com.melmelix.space.station.shuttle;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the {@code launch_shuttle} entity and its {@code shuttle_blueprint} item.
 */
public final class ShuttleRegistry {

    private ShuttleRegistry() {
    }

    /**
     * Entries added here are built only when the item registry event fires on the bus this
     * register is bound to.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The blueprint item; stacks to one.
     */
    public static final DeferredItem<ShuttleBlueprintItem> BLUEPRINT =
            ITEMS.register("shuttle_blueprint", () ->
                    new ShuttleBlueprintItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * The shuttle entity: tracked within 16 chunks and updated every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LaunchShuttleEntity>> SHUTTLE =
            ENTITIES.register("launch_shuttle", () ->
                    EntityType.Builder.of(LaunchShuttleEntity::new, MobCategory.MISC)
                            .sized(2.0F, 4.8F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("launch_shuttle"));

    /**
     * Call this once, with the mod event bus, while the mod is being set up. Otherwise neither
     * register is bound, and the BLUEPRINT and SHUTTLE holders are never filled.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(ShuttleRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The blueprint goes only into the main tab, and every other tab is left as it is.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) event.accept(BLUEPRINT.get());
    }
}
