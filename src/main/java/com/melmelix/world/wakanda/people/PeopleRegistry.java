/*
 * Declares the deferred entity-type and item registers for the citizen, royal guard, tribe
 * soldier, thrown spear, spear weapon and three spawn eggs, all under the "melmelix" namespace.
 * Entries are only created when the registers are attached to the mod event bus. register must
 * therefore be called with the mod bus during setup. It also adds the listeners that give the
 * three living entity types their attributes and that put the four items into the main creative
 * tab.
 */
package com.melmelix.world.wakanda.people;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PeopleRegistry {

    private PeopleRegistry() {}

    /**
     * Every entity type below is registered through this register, using the suppliers it is
     * given.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /** Ordinary citizen, villager-sized. */
    public static final DeferredHolder<EntityType<?>, EntityType<CitizenEntity>> CITIZEN =
            ENTITIES.register("wakandan_citizen", () -> EntityType.Builder
                    .of(CitizenEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10)
                    .build("wakandan_citizen"));

    /** Royal guard, same size as a citizen. */
    public static final DeferredHolder<EntityType<?>, EntityType<RoyalGuardEntity>> ROYAL_GUARD =
            ENTITIES.register("wakandan_royal_guard", () -> EntityType.Builder
                    .of(RoyalGuardEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10)
                    .build("wakandan_royal_guard"));

    /** Tribe soldier; shares the guard's attributes. */
    public static final DeferredHolder<EntityType<?>, EntityType<TribeSoldierEntity>> TRIBE_SOLDIER =
            ENTITIES.register("wakandan_tribe_soldier", () -> EntityType.Builder
                    .of(TribeSoldierEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10)
                    .build("wakandan_tribe_soldier"));

    /**
     * The thrown spear is a small 0.5-block box. It has a tracking range of 4 chunks, and its
     * position is sent to clients every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownSpear>> SPEAR =
            ENTITIES.register("wakandan_spear", () -> EntityType.Builder
                    .<ThrownSpear>of(ThrownSpear::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(4).updateInterval(20)
                    .build("wakandan_spear"));

    /** Diamond-tier spear, built as a sword with its own damage and attack-speed attributes. */
    public static final DeferredItem<SwordItem> SPEAR_ITEM =
            ITEMS.register("wakandan_spear", () -> new SwordItem(Tiers.DIAMOND,
                    new Item.Properties().rarity(Rarity.UNCOMMON)
                            .attributes(SwordItem.createAttributes(Tiers.DIAMOND, 4, -2.9F))));

    /**
     * The egg takes the holder instead of the resolved type, so the entity type is looked up only
     * when needed. The two hex values are the egg's base and spot colors.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CITIZEN_EGG =
            ITEMS.register("wakandan_citizen_spawn_egg",
                    () -> new DeferredSpawnEggItem(CITIZEN, 0x3F7A3A, 0xE7C24B, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> GUARD_EGG =
            ITEMS.register("wakandan_royal_guard_spawn_egg",
                    () -> new DeferredSpawnEggItem(ROYAL_GUARD, 0xA8242C, 0xD8AE4A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> SOLDIER_EGG =
            ITEMS.register("wakandan_tribe_soldier_spawn_egg",
                    () -> new DeferredSpawnEggItem(TRIBE_SOLDIER, 0x2C5A2C, 0xC8C9C6, new Item.Properties()));

    /**
     * Without this call, none of the types or items above exist, and neither listener runs.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(PeopleRegistry::attributes);
        modBus.addListener(PeopleRegistry::fillTab);
    }

    /**
     * The game requires an attribute set for each living entity type. This event is where the
     * three humanoid types receive theirs.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(CITIZEN.get(), CitizenEntity.attributes().build());
        event.put(ROYAL_GUARD.get(), RoyalGuardEntity.guardAttributes().build());
        // The soldier reuses the guard's attribute builder, so the two share health, damage and
        // the other stats.
        event.put(TRIBE_SOLDIER.get(), RoyalGuardEntity.guardAttributes().build());
    }

    /**
     * Items are added only when the tab being built is the mod's main tab; every other tab is left
     * unchanged.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // The cast selects the ItemLike overload of accept.
            event.accept((ItemLike) SPEAR_ITEM.get());
            event.accept((ItemLike) CITIZEN_EGG.get());
            event.accept((ItemLike) GUARD_EGG.get());
            event.accept((ItemLike) SOLDIER_EGG.get());
        }
    }
}
