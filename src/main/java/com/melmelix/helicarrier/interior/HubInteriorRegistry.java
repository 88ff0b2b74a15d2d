/*
 * Declares the hub interior's blocks, their block items and their block entity types as deferred
 * entries, and hooks them into the game through register(). Each block builds its settings from
 * fitting(), then adds its own light level, emissive rendering, collision or occlusion settings.
 * Every entry is a supplier, so nothing is built until the registers fire on the mod bus, and
 * items and block entity types call get() on block holders only inside those suppliers. register()
 * must run on the mod event bus before the registry events fire. It also subscribes fillTab, which
 * puts the seven block items into the mod's main creative tab.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.registry.ModTabs;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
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

/** Blocks, items and block entities that furnish the Helicarrier hub interior. */
public final class HubInteriorRegistry {
    /**
     * Holds only static registry entries; never instantiated.
     */
    private HubInteriorRegistry() {}

    /**
     * All four registers share the "melmelix" namespace, so each id below becomes
     * "melmelix:<id>". A block, its item and its block entity may reuse one id because they
     * sit in different registries.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    /**
     * Block entity types also live under "melmelix"; each one registered below accepts exactly one
     * block.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    // Every fixture is unbreakable and drops nothing.
    private static BlockBehaviour.Properties fitting(MapColor colour, SoundType sound) {
        // Each call starts a fresh Properties, so the lightLevel, noOcclusion and similar calls
        // each block chains on afterwards never leak into another block's settings.
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(-1.0F, 3_600_000.0F) // unbreakable; explosions bounce
                .sound(sound)
                .noLootTable();
    }

    /** Emissive ceiling panel at full light. */
    public static final DeferredBlock<Block> LIGHT_PANEL = BLOCKS.register("hub_light_panel",
            () -> new Block(fitting(MapColor.SNOW, SoundType.GLASS)
                    .lightLevel(s -> 15)
                    .emissiveRendering((state, level, pos) -> true)));

    /**
     * Like the panel but dimmer (level 12) and light blue on maps; both glow through emissive
     * rendering whatever the surrounding light.
     */
    public static final DeferredBlock<Block> LIGHT_STRIP = BLOCKS.register("hub_light_strip",
            () -> new Block(fitting(MapColor.COLOR_LIGHT_BLUE, SoundType.GLASS)
                    .lightLevel(s -> 12)
                    .emissiveRendering((state, level, pos) -> true)));

    /** Wall screen with a switchable screen state. */
    public static final DeferredBlock<HubMonitorBlock> MONITOR =
            BLOCKS.register("hub_monitor",
                    () -> new HubMonitorBlock(fitting(MapColor.COLOR_GRAY, SoundType.METAL)
                            .lightLevel(s -> 6).noOcclusion()));

    /** Lit display fixture without collision. */
    public static final DeferredBlock<HubDisplayBlock> DISPLAY =
            BLOCKS.register("hub_display",
                    () -> new HubDisplayBlock(fitting(MapColor.NONE, SoundType.GLASS)
                            .lightLevel(s -> 8).noCollission().noOcclusion()));

    /**
     * Light level 10; noOcclusion stops neighbouring faces from being culled against it.
     */
    public static final DeferredBlock<HolotableBlock> HOLOTABLE = BLOCKS.register("holotable",
            () -> new HolotableBlock(fitting(MapColor.COLOR_BLACK, SoundType.METAL)
                    .lightLevel(s -> 10).noOcclusion()));

    /** The cryostasis pod and its casing. */
    public static final DeferredBlock<CryoChamberBlock> CRYO_CHAMBER = BLOCKS.register("cryostasis_chamber",
            () -> new CryoChamberBlock(fitting(MapColor.METAL, SoundType.METAL).lightLevel(s -> 7)));
    /**
     * The casing has no light, no item and no block entity in this class, and is not added to the
     * creative tab.
     */
    public static final DeferredBlock<CryoCasingBlock> CRYO_CASING = BLOCKS.register("cryostasis_casing",
            () -> new CryoCasingBlock(fitting(MapColor.ICE, SoundType.GLASS).noOcclusion()));

    /** The kitchen/lab props — one block, the prop chosen by {@link HubPropBlock#KIND}, which also sets its light. */
    public static final DeferredBlock<HubPropBlock> PROP = BLOCKS.register("hub_prop",
            () -> new HubPropBlock(fitting(MapColor.METAL, SoundType.METAL).noOcclusion()
                    .lightLevel(s -> HubPropBlock.light(s.getValue(HubPropBlock.KIND)))));

    /**
     * Unlike the prop block above, whose light is computed per state (KIND 6, the hood, gives
     * level 12), the pedestal has a fixed level 6 and keeps default occlusion.
     */
    public static final DeferredBlock<VaultPedestalBlock> VAULT_PEDESTAL = BLOCKS.register("vault_pedestal",
            () -> new VaultPedestalBlock(fitting(MapColor.COLOR_BLUE, SoundType.METAL)
                    .lightLevel(s -> 6)));

    /**
     * block.get() runs only inside the item supplier, so the block is looked up when the item is
     * constructed during registration, not when the item field is initialised.
     */
    private static DeferredItem<BlockItem> item(String id, Supplier<? extends Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Each item reuses its block's id; the prop block and the cryo casing get no item.
     */
    public static final DeferredItem<BlockItem> LIGHT_PANEL_ITEM = item("hub_light_panel", LIGHT_PANEL);
    public static final DeferredItem<BlockItem> LIGHT_STRIP_ITEM = item("hub_light_strip", LIGHT_STRIP);
    public static final DeferredItem<BlockItem> MONITOR_ITEM = item("hub_monitor", MONITOR);
    public static final DeferredItem<BlockItem> DISPLAY_ITEM = item("hub_display", DISPLAY);
    public static final DeferredItem<BlockItem> HOLOTABLE_ITEM = item("holotable", HOLOTABLE);
    public static final DeferredItem<BlockItem> CRYO_ITEM = item("cryostasis_chamber", CRYO_CHAMBER);
    public static final DeferredItem<BlockItem> PEDESTAL_ITEM = item("vault_pedestal", VAULT_PEDESTAL);

    /**
     * The factory reads DISPLAY_BE.get() from its own holder, which works because it runs only
     * when a block entity is created, after registration has filled the holder. build(null) passes
     * no data-fixer type, and only the DISPLAY block may host this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HubFixtureBlockEntity>> DISPLAY_BE =
            BLOCK_ENTITIES.register("hub_display", () -> BlockEntityType.Builder
                    .of((pos, state) -> new HubFixtureBlockEntity(HubInteriorRegistry.DISPLAY_BE.get(), pos, state), DISPLAY.get())
                    .build(null));

    /**
     * Same pattern for the holotable; all four types create the same HubFixtureBlockEntity class
     * and differ only in the type passed in and their one valid block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HubFixtureBlockEntity>> HOLOTABLE_BE =
            BLOCK_ENTITIES.register("holotable", () -> BlockEntityType.Builder
                    .of((pos, state) -> new HubFixtureBlockEntity(HubInteriorRegistry.HOLOTABLE_BE.get(), pos, state), HOLOTABLE.get())
                    .build(null));

    /**
     * Keyed "cryostasis_chamber" and bound to the chamber block, not the casing.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HubFixtureBlockEntity>> CRYO_BE =
            BLOCK_ENTITIES.register("cryostasis_chamber", () -> BlockEntityType.Builder
                    .of((pos, state) -> new HubFixtureBlockEntity(HubInteriorRegistry.CRYO_BE.get(), pos, state), CRYO_CHAMBER.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HubFixtureBlockEntity>> PEDESTAL_BE =
            BLOCK_ENTITIES.register("vault_pedestal", () -> BlockEntityType.Builder
                    .of((pos, state) -> new HubFixtureBlockEntity(HubInteriorRegistry.PEDESTAL_BE.get(), pos, state), VAULT_PEDESTAL.get())
                    .build(null));

    /**
     * Call once with the mod bus; each register then creates its entries when the bus fires the
     * matching registry event.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(HubInteriorRegistry::fillTab);
    }

    /**
     * Runs once for each creative tab being built; only the main tab receives items, and they are
     * appended in the order listed.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        event.accept(LIGHT_PANEL_ITEM.get());
        event.accept(LIGHT_STRIP_ITEM.get());
        event.accept(MONITOR_ITEM.get());
        event.accept(DISPLAY_ITEM.get());
        event.accept(HOLOTABLE_ITEM.get());
        event.accept(CRYO_ITEM.get());
        event.accept(PEDESTAL_ITEM.get());
    }
}
