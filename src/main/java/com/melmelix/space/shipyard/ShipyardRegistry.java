/*
 * Declares four deferred registers in the "melmelix" namespace and fills them as the class loads:
 * a ship-module data component, one module item per ModuleType, four salvage items, and the module
 * fabricator block with its item and block entity type. register(modBus) attaches the registers to
 * the mod bus, then hooks the creative-tab listener, the shipyard network payloads and the
 * research tree. Registration has to happen while the mod is being built, before the registry
 * events fire. Until then, no holder here can produce its object. The creative tab builds its
 * module stacks from ShipModule for each type and tier, and repeats weapons once per WeaponKind.
 */
package com.melmelix.space.shipyard;

import com.melmelix.registry.ModTabs;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the shipyard: the ship module items and their data
 * component, the salvage materials, and the module fabricator block.
 */
public final class ShipyardRegistry {
    private ShipyardRegistry() {}

    /**
     * Entries added to these registers exist only after register(IEventBus) has attached them and
     * the registry event has run; calling get() on a holder earlier fails.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melmelix");
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
        DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");

    /**
     * The persistent codec stores the module in item data, and the stream codec sends it to
     * clients; cacheEncoding reuses the encoded form of equal values.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ShipModule>> MODULE =
        COMPONENTS.register("ship_module", () -> DataComponentType.<ShipModule>builder()
            .persistent(ShipModule.CODEC)
            .networkSynchronized(ShipModule.STREAM)
            .cacheEncoding()
            .build());

    // ── one item per module type ───────────────────────────────────────────────

    private static final Map<ModuleType, DeferredItem<ShipModuleItem>> MODULES =
        new EnumMap<>(ModuleType.class);

    static {
        // Registers one item per ModuleType under "ship_" plus the type's id, which the research
        // nodes use as their icon "melmelix:ship_" + id. WEAPON and CARGO stack to 4; every other
        // type stacks to 1.
        for (ModuleType t : ModuleType.values()) {
            // The supplier captures t, so each ShipModuleItem is built with its own type only when
            // the item registry event runs.
            MODULES.put(t, ITEMS.register("ship_" + t.id(), () -> new ShipModuleItem(t,
                new Item.Properties()
                    .stacksTo(t == ModuleType.WEAPON || t == ModuleType.CARGO ? 4 : 1)
                    .rarity(Rarity.UNCOMMON)
                    .fireResistant())));
        }
    }

    /**
     * MODULES holds every ModuleType constant, so the map lookup always finds a holder, but get()
     * works only after item registration.
     */
    public static ShipModuleItem item(ModuleType type) { return MODULES.get(type).get(); }

    // ── salvage materials ──────────────────────────────────────────────────────

    public static final DeferredItem<Item> SALVAGED_PLATE = ITEMS.registerSimpleItem(
        "salvaged_hull_plate", new Item.Properties());
    public static final DeferredItem<Item> SALVAGED_CIRCUITRY = ITEMS.registerSimpleItem(
        "salvaged_circuitry", new Item.Properties());
    public static final DeferredItem<Item> POWER_CELL = ITEMS.registerSimpleItem(
        "derelict_power_cell", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> QUANTUM_COMPONENT = ITEMS.registerSimpleItem(
        "quantum_component", new Item.Properties().rarity(Rarity.RARE));

    // ── the fabricator ──────────────────────────────────────────────────────────

    public static final DeferredBlock<ModuleFabricatorBlock> MODULE_FABRICATOR =
        BLOCKS.register("module_fabricator", () -> new ModuleFabricatorBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY).strength(4.0f, 12.0f)
            .sound(SoundType.NETHERITE_BLOCK).noOcclusion().lightLevel(s -> 7)));

    /**
     * Shares the block's registry name and places MODULE_FABRICATOR.
     */
    public static final DeferredItem<BlockItem> MODULE_FABRICATOR_ITEM =
        ITEMS.registerSimpleBlockItem(MODULE_FABRICATOR,
            new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * The supplier calls MODULE_FABRICATOR.get(), so it can run only after blocks are registered;
     * the type is valid only on that block, and build(null) gives it no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ModuleFabricatorBlockEntity>>
        FABRICATOR_BE = BLOCK_ENTITIES.register("module_fabricator",
            () -> BlockEntityType.Builder.of(ModuleFabricatorBlockEntity::new,
                MODULE_FABRICATOR.get()).build(null));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        // Listens on the mod bus, where creative-tab contents events are posted.
        modBus.addListener(ShipyardRegistry::fillTab);
        ShipyardNetwork.register(modBus);
        // init() guards itself with a flag, so a repeated call does not add the tree twice.
        ShipyardResearch.init();
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Any tab other than the mod's main tab is left untouched.
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        event.accept(MODULE_FABRICATOR_ITEM);
        event.accept(SALVAGED_PLATE);
        event.accept(SALVAGED_CIRCUITRY);
        event.accept(POWER_CELL);
        event.accept(QUANTUM_COMPONENT);
        // Every module at every tier; weapons once per kind.
        for (ModuleType t : ModuleType.values()) {
            // Weapons are listed per kind and then per tier, so the tab gets kinds × (maxTier −
            // minTier + 1) stacks; for example, 5 kinds over tiers 1–3 give 15 stacks.
            if (t == ModuleType.WEAPON) {
                for (WeaponKind k : WeaponKind.values()) {
                    for (int tier = t.minTier(); tier <= t.maxTier(); tier++) {
                        event.accept(ShipModule.weapon(k, tier).stack());
                    }
                }
            } else {
                for (int tier = t.minTier(); tier <= t.maxTier(); tier++) {
                    event.accept(ShipModule.of(t, tier).stack());
                }
            }
        }
    }
}
