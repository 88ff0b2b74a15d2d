/*
 * Sets up the ship factory's content through three deferred registers under the "melmelix"
 * namespace: blocks, items and block entity types. Each entry is a supplier that runs only when
 * its registry fires, so a static field's get() works only after registration. register(modBus)
 * must be called during mod construction; it attaches the registers, adds the creative-tab filler
 * and hooks two station callbacks. The fixture block entity's supplier reads both fixture blocks,
 * so it relies on the block registry being filled before block entity types.
 */
package com.melmelix.space.factory;

import com.melmelix.registry.ModTabs;
import com.melmelix.space.station.StationHooks;
import com.melmelix.space.station.StationRegistry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The ship factory's registrations: the station fixtures, the factory computer,
 * the holo airlock, the fixture block entity and the ship blueprint item.
 */
public final class Factory {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * Destroy time -1 (set in fixture()) makes the block unbreakable by players, and the constant
     * lightLevel ignores the block state, so every state glows at level 6.
     */
    public static final DeferredBlock<FixtureBlock> BUILDING_STATION = BLOCKS.register(
            "building_station", () -> new FixtureBlock(fixture().lightLevel(s -> 6)));
    public static final DeferredBlock<FixtureBlock> DOCKING_CLAMP = BLOCKS.register(
            "docking_clamp", () -> new FixtureBlock(fixture().lightLevel(s -> 6)));
    /**
     * Same unbreakable, unpushable setup as the fixtures, but built inline with a gray map color
     * and a brighter glow of 9; it is not among the blocks FIXTURE_BE may host.
     */
    public static final DeferredBlock<FactoryComputerBlock> FACTORY_COMPUTER = BLOCKS.register(
            "factory_computer", () -> new FactoryComputerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(-1f, 3_600_000f).noLootTable()
                    .sound(SoundType.METAL).noOcclusion().lightLevel(s -> 9)
                    .pushReaction(PushReaction.BLOCK)));
    /** The airlock: an unbreakable, glowing block you can walk through. */
    public static final DeferredBlock<HoloAirlockBlock> HOLO_AIRLOCK = BLOCKS.register(
            "holo_airlock", () -> new HoloAirlockBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(-1f, 3_600_000f).noLootTable()
                    .noCollission().noOcclusion().sound(SoundType.AMETHYST)
                    .lightLevel(s -> 10).pushReaction(PushReaction.DESTROY)
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)));

    /**
     * Only the two fixture blocks may host this block entity; build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FixtureBlockEntity>> FIXTURE_BE =
            BLOCK_ENTITIES.register("station_fixture", () -> BlockEntityType.Builder
                    .of(FixtureBlockEntity::new, BUILDING_STATION.get(), DOCKING_CLAMP.get()).build(null));

    /**
     * Stacks to one, so each blueprint takes its own slot.
     */
    public static final DeferredItem<ShipBlueprintItem> SHIP_BLUEPRINT = ITEMS.register(
            "ship_blueprint", () -> new ShipBlueprintItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** Shared properties of the unbreakable, unpushable station fixtures. */
    private static BlockBehaviour.Properties fixture() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(-1f, 3_600_000f).noLootTable().sound(SoundType.METAL)
                .noOcclusion().pushReaction(PushReaction.BLOCK);
    }

    private Factory() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(Factory::fillTab);
        // Fittings are ensured after a station build, and the hangar is told when
        // an entity leaves a station.
        StationHooks.AFTER_BUILD.add(Fittings::ensure);
        StationHooks.LEFT_STATION.add(Hangar::left);
    }

    /**
     * Runs once for each creative tab being built; entries go only into the mod's main tab, and
     * other tabs pass through untouched.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // Only the starfighter blueprint is listed, as a stack prepared by
            // ShipBlueprintItem.of rather than a bare item.
            event.accept(ShipBlueprintItem.of(ShipBlueprint.STARFIGHTER));
            for (DeferredBlock<Block> b :
                    List.of(StationRegistry.HULL_WHITE, StationRegistry.HULL_GREY,
                            StationRegistry.HULL_DARK, StationRegistry.DECK,
                            StationRegistry.LIGHT_PANEL, StationRegistry.HAZARD)) {
                event.accept(b.get());
            }
            // The window is added after the six hull, deck, light and hazard blocks, so it comes
            // last in the tab.
            event.accept(StationRegistry.WINDOW.get());
        }
    }
}
