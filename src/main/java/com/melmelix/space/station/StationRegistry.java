/*
 * Declares the station's blocks, their block items and one block entity type through NeoForge
 * deferred registers, all under the melmelix namespace. Static initializers queue entries in
 * textual order. Hull-style blocks go through hullBlock, which queues a block with shared metal
 * properties and its item together. The computer, airlock field, lift pad and window are built
 * with their own properties, and of those only the window gets an item here. Nothing is created
 * until register hands the three deferred registers to the mod event bus, after which the
 * DeferredBlock and holder fields can resolve.
 */
package com.melmelix.space.station;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The station blocks, their block items and the station computer's block
 * entity. The station computer, airlock field and lift pad are unbreakable
 * and drop nothing.
 */
public final class StationRegistry {

    /**
     * Blocks, items and block entities all use the "melmelix" namespace, so each registry
     * name below becomes an "melmelix:..." id.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    /**
     * Holds only the station computer's block entity type, which is queued near the end of the
     * class.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /** The unbreakable station computer. */
    public static final DeferredBlock<StationComputerBlock> STATION_COMPUTER = BLOCKS.register(
            "station_computer",
            () -> new StationComputerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 11)));

    /** Unbreakable, walk-through airlock field. */
    public static final DeferredBlock<AirlockFieldBlock> AIRLOCK_FIELD = BLOCKS.register(
            "airlock_field",
            () -> new AirlockFieldBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.AMETHYST)
                    .noCollission()
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 8)));

    /** An unbreakable glowing pad. */
    public static final DeferredBlock<Block> LIFT_PAD = BLOCKS.register(
            "lift_pad",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.METAL)
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 10)));

    /**
     * Must be declared above the first hullBlock call: static fields initialize top to bottom, so
     * ITEMS would still be null when hullBlock uses it if this moved below the hull fields.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Shared base for every hullBlock entry: hardness 5 and blast resistance 6 with metal sounds.
     * It returns a fresh Properties each call, so the chained lightLevel in hullBlock only affects
     * that one block.
     */
    private static BlockBehaviour.Properties hull(MapColor colour) {
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(5.0F, 6.0F)
                .sound(SoundType.METAL);
    }

    /**
     * Registers a full-cube block and a plain block item under the same name. For example,
     * hullBlock("station_light", MapColor.SNOW, 15) yields melmelix:station_light as both block
     * and item, emitting light 15 in every state.
     */
    private static DeferredBlock<Block> hullBlock(String name, MapColor colour, int luminance) {
        DeferredBlock<Block> block = BLOCKS.register(name,
                () -> new Block(hull(colour).lightLevel(state -> luminance)));
        // The returned item holder is dropped because callers only keep the block field.
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    // Hull shells.
    public static final DeferredBlock<Block> HULL_WHITE = hullBlock("station_hull_white", MapColor.QUARTZ, 0);
    public static final DeferredBlock<Block> HULL_GREY = hullBlock("station_hull_grey", MapColor.COLOR_LIGHT_GRAY, 0);
    public static final DeferredBlock<Block> HULL_DARK = hullBlock("station_hull_dark", MapColor.COLOR_GRAY, 0);
    // Decking and trim.
    public static final DeferredBlock<Block> DECK = hullBlock("station_deck", MapColor.COLOR_GRAY, 0);
    /**
     * LIGHT_PANEL and CORE_GLOW emit 15, GLOW_STRIP emits 13, and the other hull blocks emit none.
     */
    public static final DeferredBlock<Block> LIGHT_PANEL = hullBlock("station_light", MapColor.SNOW, 15);
    public static final DeferredBlock<Block> HAZARD = hullBlock("station_hazard", MapColor.COLOR_YELLOW, 0);
    // Coloured hull, core glow and truss.
    public static final DeferredBlock<Block> HULL_BLUE = hullBlock("station_hull_blue", MapColor.COLOR_BLUE, 0);
    public static final DeferredBlock<Block> HULL_SCORCHED = hullBlock("station_hull_scorched", MapColor.COLOR_BLACK, 0);
    public static final DeferredBlock<Block> CORE_GLOW = hullBlock("station_core_glow", MapColor.DIAMOND, 15);
    public static final DeferredBlock<Block> TRUSS = hullBlock("station_truss", MapColor.COLOR_GRAY, 0);
    // Glow strip, grate, and a see-through window.
    public static final DeferredBlock<Block> GLOW_STRIP = hullBlock("station_glow_strip", MapColor.COLOR_LIGHT_BLUE, 13);
    public static final DeferredBlock<Block> GRATE = hullBlock("station_grate", MapColor.COLOR_GRAY, 0);
    /**
     * Built outside hullBlock because glass needs different behaviour: the false predicates stop
     * mob spawning, redstone conduction, suffocation and view blocking. The single-argument
     * strength sets hardness and resistance both to 0.6.
     */
    public static final DeferredBlock<StationWindowBlock> WINDOW = BLOCKS.register(
            "station_window",
            () -> new StationWindowBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .strength(0.6F)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)));
    /**
     * The window needs its own item registration since it bypasses hullBlock.
     */
    public static final DeferredItem<BlockItem> WINDOW_ITEM = ITEMS.registerSimpleBlockItem(WINDOW);

    /**
     * STATION_COMPUTER.get() sits inside the supplier so it runs only when block entity types are
     * being registered, after the block exists. Calling it while this class initializes would fail
     * because the block is not yet registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StationComputerBlockEntity>> COMPUTER_BE =
            BLOCK_ENTITIES.register("station_computer",
                    () -> BlockEntityType.Builder.of(StationComputerBlockEntity::new, STATION_COMPUTER.get()).build(null));

    private StationRegistry() {}

    /**
     * Call once with the mod event bus. Until then, every DeferredBlock, DeferredItem and holder
     * above stays unresolved.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
