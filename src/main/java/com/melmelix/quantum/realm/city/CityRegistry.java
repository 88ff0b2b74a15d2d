/*
 * Declares the city's blocks in the melmelix namespace through NeoForge deferred registers,
 * pairing each with a plain block item and collecting them in declaration order for the main
 * creative tab. The metal, glassy and prop helpers build shared property sets that individual
 * entries extend or override. register() attaches both registers to the given mod bus, subscribes
 * the tab filler and appends a population hook that forwards to CityGen.populate.
 */
package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.registry.ModTabs;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the city's blocks and items, its creative tab entries and its chunk population hook. */
public final class CityRegistry {
    private CityRegistry() {}

    /**
     * Both registers use the "melmelix" namespace; every city block id is prefixed "city_".
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items  ITEMS  = DeferredRegister.createItems("melmelix");

    /**
     * The shared base for solid city blocks has hardness 3 and blast resistance 8, drops only with
     * the correct tool, and uses netherite sounds. Entries chain extra settings, such as a light
     * level, onto the returned builder.
     */
    private static BlockBehaviour.Properties metal(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(3f, 8f)
                .requiresCorrectToolForDrops().sound(SoundType.NETHERITE_BLOCK);
    }

    /** Glass-like blocks: see-through, never spawnable, never suffocating or view-blocking. */
    private static BlockBehaviour.Properties glassy(MapColor c) {
        // These blocks also do not conduct redstone; GLASS, CANOPY and LIFT start from this set.
        return BlockBehaviour.Properties.of().mapColor(c).strength(0.8f, 4f).sound(SoundType.GLASS)
                .noOcclusion().isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false);
    }

    /** Decorative props: light, non-occluding, and destroyed when pushed. */
    private static BlockBehaviour.Properties prop(MapColor c, SoundType sound) {
        // These blocks also do not conduct redstone; TABLE_LAMP, AWNING and SEAT replace the
        // DESTROY push reaction with NORMAL.
        return BlockBehaviour.Properties.of().mapColor(c).strength(0.6f, 2f).sound(sound).noOcclusion()
                .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)
                .pushReaction(PushReaction.DESTROY);
    }

    /**
     * Holds the tab entries in registration order. It must stay above every block field, because
     * static fields initialise top to bottom and add() would otherwise find it null.
     */
    private static final List<DeferredBlock<? extends Block>> TAB = new java.util.ArrayList<>();
    /**
     * Every block passes through here, which registers a simple block item under the same id and
     * queues the block for the tab.
     */
    private static <T extends Block> DeferredBlock<T> add(DeferredBlock<T> b) {
        ITEMS.registerSimpleBlockItem(b);
        TAB.add(b); return b;
    }
    /**
     * Registers a plain Block under the id city_<n>, so "hull" becomes city_hull.
     */
    private static DeferredBlock<Block> simple(String n, BlockBehaviour.Properties p) {
        return add(BLOCKS.registerBlock("city_" + n, Block::new, p));
    }

    public static final DeferredBlock<Block> HULL        = simple("hull", metal(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> HULL_DARK   = simple("hull_dark", metal(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> RIB         = simple("rib", metal(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> PIPES       = simple("pipes", metal(MapColor.COLOR_BROWN));
    /**
     * Light levels are constants that ignore block state: 6 for vents, 10 and 9 for the lit
     * windows, and none for the dark window.
     */
    public static final DeferredBlock<Block> VENT        = simple("vent", metal(MapColor.COLOR_BLACK)
            .lightLevel(s -> 6));
    public static final DeferredBlock<Block> WINDOW      = simple("window", metal(MapColor.COLOR_ORANGE)
            .lightLevel(s -> 10));
    public static final DeferredBlock<Block> WINDOW_BLUE = simple("window_blue", metal(MapColor.COLOR_LIGHT_BLUE)
            .lightLevel(s -> 9));
    public static final DeferredBlock<Block> WINDOW_DARK = simple("window_dark", metal(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> DECK        = simple("deck", metal(MapColor.TERRACOTTA_GRAY));
    public static final DeferredBlock<Block> DECK_MARK   = simple("deck_mark", metal(MapColor.TERRACOTTA_YELLOW));
    /**
     * At light level 13 this is among the brightest blocks here, below only LAMP.
     */
    public static final DeferredBlock<Block> LANDING_LIGHT = simple("landing_light", metal(MapColor.SNOW)
            .lightLevel(s -> 13));
    public static final DeferredBlock<Block> TANK        = simple("tank", metal(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> SMOKESTACK  = simple("smokestack", metal(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> CARGO       = simple("cargo", metal(MapColor.COLOR_CYAN));
    /**
     * CRATE and BAR_COUNTER skip metal(): they have wood sound and strength 2/3, and drop without
     * needing the correct tool.
     */
    public static final DeferredBlock<Block> CRATE       = simple("crate", BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2f, 3f).sound(SoundType.WOOD));
    public static final DeferredBlock<Block> SKIFF       = simple("skiff", metal(MapColor.QUARTZ));
    /**
     * Overrides metal()'s strength and sound with 1.5/6 and glass and emits the maximum light of
     * 15; the three neons and SIGN use the same lower strength.
     */
    public static final DeferredBlock<Block> LAMP        = simple("lamp", metal(MapColor.GOLD)
            .strength(1.5f, 6f).sound(SoundType.GLASS).lightLevel(s -> 15));
    public static final DeferredBlock<Block> NEON_MAGENTA = simple("neon_magenta", metal(MapColor.COLOR_MAGENTA)
            .strength(1.5f, 6f).lightLevel(s -> 12));
    public static final DeferredBlock<Block> NEON_CYAN   = simple("neon_cyan", metal(MapColor.COLOR_CYAN)
            .strength(1.5f, 6f).lightLevel(s -> 12));
    public static final DeferredBlock<Block> NEON_GREEN  = simple("neon_green", metal(MapColor.COLOR_LIGHT_GREEN)
            .strength(1.5f, 6f).lightLevel(s -> 12));
    public static final DeferredBlock<Block> SIGN        = simple("sign", metal(MapColor.COLOR_BLACK)
            .strength(1.5f, 6f).lightLevel(s -> 10));
    public static final DeferredBlock<Block> GOLD       = simple("gold", metal(MapColor.GOLD));
    /**
     * Keeps the metal properties but swaps the sound for stone.
     */
    public static final DeferredBlock<Block> TERRACE    = simple("terrace", metal(MapColor.TERRACOTTA_ORANGE)
            .sound(SoundType.STONE));
    public static final DeferredBlock<Block> BAR_COUNTER= simple("bar_counter", BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2f, 3f).sound(SoundType.WOOD).lightLevel(s -> 5));

    /**
     * Blocks with their own classes are registered directly, then passed through add() so they
     * still get items and tab entries.
     */
    public static final DeferredBlock<TransparentBlock> GLASS = add(BLOCKS.registerBlock("city_glass",
            TransparentBlock::new, glassy(MapColor.COLOR_ORANGE)));
    public static final DeferredBlock<TransparentBlock> CANOPY = add(BLOCKS.registerBlock("city_canopy",
            TransparentBlock::new, glassy(MapColor.COLOR_PURPLE).sound(SoundType.WOOL)));
    /** Lift block: no collision, practically explosion-proof and immovable by pistons. */
    public static final DeferredBlock<CityBlocks.Lift> LIFT = add(BLOCKS.registerBlock(
            "city_lift", CityBlocks.Lift::new, glassy(MapColor.COLOR_LIGHT_BLUE)
                    .noCollission().lightLevel(s -> 9)
                    .strength(0.3f, 3_600_000f).pushReaction(PushReaction.BLOCK)));
    /**
     * Block.box uses sixteenths of a block, so the hologram is a 10x16x10 column centred in the
     * cell; it has no collision and emits light 11.
     */
    public static final DeferredBlock<CityBlocks.Shaped> HOLO = add(BLOCKS.registerBlock(
            "city_holo", p -> new CityBlocks.Shaped(p, Block.box(3, 0, 3, 13, 16, 13), false),
            prop(MapColor.COLOR_LIGHT_GREEN, SoundType.GLASS).noCollission().lightLevel(s -> 11)));
    /**
     * The shape is 14 wide and 15 tall. This entry keeps collision and overrides prop()'s DESTROY
     * with NORMAL.
     */
    public static final DeferredBlock<CityBlocks.Shaped> TABLE_LAMP = add(BLOCKS.registerBlock(
            "city_table_lamp", p -> new CityBlocks.Shaped(p, Block.box(1, 0, 1, 15, 15, 15), true),
            prop(MapColor.WOOD, SoundType.WOOD).lightLevel(s -> 13).pushReaction(PushReaction.NORMAL)));
    /**
     * The shape is 12 wide and 10 tall, with no collision and a faint light of 3.
     */
    public static final DeferredBlock<CityBlocks.Shaped> DRINKS = add(BLOCKS.registerBlock(
            "city_drinks", p -> new CityBlocks.Shaped(p, Block.box(2, 0, 2, 14, 10, 14), false),
            prop(MapColor.COLOR_MAGENTA, SoundType.GLASS).noCollission().lightLevel(s -> 3)));
    /**
     * A thin slab spanning the whole cell between heights 13 and 15 sixteenths.
     */
    public static final DeferredBlock<CityBlocks.Shaped> AWNING = add(BLOCKS.registerBlock(
            "city_awning", p -> new CityBlocks.Shaped(p, Block.box(0, 13, 0, 16, 15, 16), true),
            prop(MapColor.COLOR_RED, SoundType.WOOL).pushReaction(PushReaction.NORMAL)));
    public static final DeferredBlock<CityBlocks.Seat> SEAT = add(BLOCKS.registerBlock(
            "city_seat", CityBlocks.Seat::new, prop(MapColor.COLOR_PURPLE, SoundType.WOOL)
                    .pushReaction(PushReaction.NORMAL)));
    /**
     * RAIL and GOLD_RAIL share CityBlocks.Rail and differ only in map colour; noOcclusion keeps
     * neighbouring faces rendered.
     */
    public static final DeferredBlock<CityBlocks.Rail> RAIL = add(BLOCKS.registerBlock("city_rail",
            CityBlocks.Rail::new, metal(MapColor.COLOR_BLACK).noOcclusion()));
    public static final DeferredBlock<CityBlocks.Rail> GOLD_RAIL = add(BLOCKS.registerBlock("city_gold_rail",
            CityBlocks.Rail::new, metal(MapColor.GOLD).noOcclusion()));
    public static final DeferredBlock<CityBlocks.Mural> MURAL = add(BLOCKS.registerBlock("city_mural",
            CityBlocks.Mural::new, metal(MapColor.TERRACOTTA_WHITE)));

    /**
     * Each call appends one more hook to QuantumRealm.populateHooks, and that hook passes the
     * level and position straight to CityGen.populate.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(CityRegistry::fillTab);
        QuantumRealm.populateHooks.add((level, pos) -> CityGen.populate(level, pos));
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent e) {
        // Only the mod's MAIN tab receives the blocks, compared by key with ==, and they appear in
        // TAB order.
        if (e.getTabKey() == ModTabs.MAIN.getKey())
            for (DeferredBlock<? extends Block> b : TAB) e.accept(b);
    }
}
