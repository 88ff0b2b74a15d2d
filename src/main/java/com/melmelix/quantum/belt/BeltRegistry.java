/*
 * Declares the deferred registers for items, data components, menus and entity types under the
 * "melmelix" namespace, along with every quantum entry they hold. register attaches all four
 * registers and the creative-tab listener to the mod bus. It then sets up networking and the
 * ability, shot and air handlers. Each entry is a holder that resolves lazily, so get() is only
 * valid once registration has run.
 */
package com.melmelix.quantum.belt;

import com.melmelix.herosuit.HeroSuits;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All the quantum kit's registry entries in one place, registered on the mod
 * event bus.
 */
public final class BeltRegistry {

    private BeltRegistry() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melmelix");

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The hitbox is 0.3 wide and 0.15 tall. It is tracked by clients within 6 chunks, its position
     * is sent every tick, and it cannot be created by summon commands.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DiscShotEntity>> DISC_SHOT =
            ENTITIES.register("quantum_disc_shot", () -> EntityType.Builder.<DiscShotEntity>of(
                            DiscShotEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.15f)
                    .clientTrackingRange(6)
                    .updateInterval(1)
                    .noSummon()
                    .build("quantum_disc_shot"));

    /**
     * Saved to disk through BeltState.CODEC and synced to clients through BeltState.STREAM.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BeltState>> BELT_STATE =
            COMPONENTS.register("quantum_belt", () -> DataComponentType.<BeltState>builder()
                    .persistent(BeltState.CODEC)
                    .networkSynchronized(BeltState.STREAM)
                    .build());

    /** The empty, unloaded disc. */
    public static final DeferredItem<Item> SUBATOMIC_DISC = ITEMS.register(
            "subatomic_disc",
            () -> new SubatomicDiscItem(SubatomicDiscItem.Kind.EMPTY, new Item.Properties().stacksTo(64)));

    /**
     * The loaded red disc; BeltMenu's slot 0 rebuilds stacks of this item.
     */
    public static final DeferredItem<Item> SHRINK_DISC = ITEMS.register(
            "shrink_disc",
            () -> new SubatomicDiscItem(SubatomicDiscItem.Kind.SHRINK, new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON)));

    /**
     * The loaded blue disc; BeltMenu's slot 1 rebuilds stacks of this item.
     */
    public static final DeferredItem<Item> GROW_DISC = ITEMS.register(
            "grow_disc",
            () -> new SubatomicDiscItem(SubatomicDiscItem.Kind.GROW, new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON)));

    /**
     * Stacks to one, with its durability taken from HeroSuits.ANT_MAN.pool().
     */
    public static final DeferredItem<Item> QUANTUM_BELT = ITEMS.register(
            "quantum_belt",
            () -> new QuantumBeltItem(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .durability(HeroSuits.ANT_MAN.pool())));

    /** Blueprints for the disc and the belt. */
    public static final DeferredItem<Item> DISC_BLUEPRINT = ITEMS.register(
            "subatomic_disc_blueprint",
            () -> new QuantumBlueprintItem(QuantumBlueprintItem.Kind.DISC, new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> BELT_BLUEPRINT = ITEMS.register(
            "quantum_belt_blueprint",
            () -> new QuantumBlueprintItem(QuantumBlueprintItem.Kind.BELT, new Item.Properties().stacksTo(1)));

    /**
     * IMenuTypeExtension hands the client a buffer, so BeltMenu::new resolves to the
     * three-argument client constructor.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BeltMenu>> BELT_MENU =
            MENUS.register("quantum_belt", () -> IMenuTypeExtension.create(BeltMenu::new));

    /**
     * All four deferred registers must be attached to the mod bus here, or none of their entries
     * are ever created.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        MENUS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(BeltRegistry::fillTab);
        // BeltNetwork.register also registers BeltBench.
        BeltNetwork.register(modBus);

        BeltAbilities.register();
        DiscShot.register();
        QuantumAir.register();
    }

    /** Adds the quantum items to the main creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets these items, added in the order listed.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(DISC_BLUEPRINT.get());
            event.accept(BELT_BLUEPRINT.get());
            event.accept(SUBATOMIC_DISC.get());
            event.accept(SHRINK_DISC.get());
            event.accept(GROW_DISC.get());
            event.accept(QUANTUM_BELT.get());
        }
    }
}
