/*
 * Registers the realm's blocks and their block items in two deferred registers under the
 * "melmelix" namespace, and builds most block properties from four shared presets (rock, crystal,
 * glass, soil). The state method turns an integer palette code into a block state, using these
 * blocks, vanilla blocks or the nanotech registry, and hands any other code to FloraBlocks. Both
 * state and fillTab read the deferred holders, so register must first be called with the mod event
 * bus; it also attaches the creative-tab listener and the realm air registration. The nested block
 * classes add custom behaviour: glowcap bouncing, lightfall slow fall, plasma burning and lift,
 * and reduced outline shapes.
 */
package com.melmelix.quantum.realm;

import com.melmelix.nanotech.NanoRegistry;
import com.melmelix.quantum.realm.flora.FloraBlocks;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class QuantumRealmBlocks {

    /**
     * Every id passed below becomes a registry name in this namespace. The items register uses the
     * same namespace, so each block item shares its block's id.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /**
     * Fields built with simple or pane register both the block and its item while the class
     * initialises. The blocks registered directly with their own class get their items in the
     * static block further down.
     */
    public static final DeferredBlock<Block> PRISM_CRUST = simple("prism_crust", () -> rock(MapColor.COLOR_LIGHT_GRAY, 2.5f));
    /**
     * crystal gives hardness 1.5, blast resistance 6, a correct-tool requirement for drops and a
     * light level of 9 for every state.
     */
    public static final DeferredBlock<Block> PRISM_CRYSTAL = simple("prism_crystal", () -> crystal(MapColor.DIAMOND, 9));
    /**
     * This is built without the rock preset, so it drops without a tool requirement.
     * strength(0.6f) sets both hardness and resistance to 0.6.
     */
    public static final DeferredBlock<Block> LUMEN = simple("lumen_pool", () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD).strength(0.6f).sound(SoundType.FROGLIGHT).lightLevel(s -> 15));

    public static final DeferredBlock<Block> EMBER_CRUST = simple("ember_crust", () -> rock(MapColor.COLOR_BROWN, 2.0f));
    /**
     * rock already sets the DEEPSLATE sound. Builder calls later in the chain replace it, so this
     * block sounds like netherrack and glows at level 13.
     */
    public static final DeferredBlock<Block> EMBER_CORE = simple("ember_core", () -> rock(MapColor.COLOR_ORANGE, 1.0f)
            .lightLevel(s -> 13).sound(SoundType.NETHERRACK));
    public static final DeferredBlock<Block> CINDER = simple("cinder", () -> rock(MapColor.COLOR_BLACK, 1.5f)
            .sound(SoundType.BASALT));
    /**
     * glass sets GLASS sound and strength 0.8. The chained sound call replaces only the sound;
     * light 5 and the non-solid predicates stay.
     */
    public static final DeferredBlock<HalfTransparentBlock> TENDRIL = pane("quantum_tendril", () -> glass(MapColor.COLOR_ORANGE, 5)
            .sound(SoundType.HONEY_BLOCK));
    public static final DeferredBlock<HalfTransparentBlock> TENDRIL_TIP = pane("quantum_tendril_tip", () -> glass(MapColor.COLOR_YELLOW, 11)
            .sound(SoundType.HONEY_BLOCK));

    public static final DeferredBlock<Block> FLOATSTONE = simple("violet_floatstone", () -> rock(MapColor.COLOR_PURPLE, 2.0f));
    public static final DeferredBlock<Block> VIOLET_CRYSTAL = simple("violet_crystal", () -> crystal(MapColor.COLOR_MAGENTA, 9));

    /**
     * A destroy time of -1 makes the block unbreakable by players, and the huge resistance ignores
     * explosions. noCollission lets entities stand inside it so PlasmaBlock.entityInside runs.
     * replaceable lets other placements overwrite it.
     */
    public static final DeferredBlock<PlasmaBlock> PLASMA = BLOCKS.registerBlock("plasma_pillar", PlasmaBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(-1f, 3_600_000f)
                    .noLootTable().noCollission().noOcclusion().lightLevel(s -> 15).pushReaction(PushReaction.BLOCK).sound(SoundType.CANDLE)
                    .replaceable());
    /**
     * Uses the same property set as PLASMA, so it is equally unbreakable, walk-through and
     * overwritable. Only the block class differs.
     */
    public static final DeferredBlock<LightfallBlock> LIGHTFALL = BLOCKS.registerBlock("lightfall", LightfallBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(-1f, 3_600_000f)
                    .noLootTable().noCollission().noOcclusion().lightLevel(st -> 15).pushReaction(PushReaction.BLOCK).sound(SoundType.CANDLE)
                    .replaceable());

    public static final DeferredBlock<Block> VOID_SLATE = simple("void_slate", () -> rock(MapColor.COLOR_BLACK, 3.5f));

    public static final DeferredBlock<HalfTransparentBlock> LATTICE = pane("lattice_crystal", () -> glass(MapColor.EMERALD, 7)
            .sound(SoundType.AMETHYST));
    public static final DeferredBlock<Block> LATTICE_FRAME = simple("lattice_frame", () -> rock(MapColor.COLOR_GREEN, 2.0f)
            .sound(SoundType.AMETHYST).lightLevel(s -> 3));

    public static final DeferredBlock<Block> TIMEGLASS = simple("timeglass", () -> rock(MapColor.COLOR_LIGHT_GRAY, 1.5f)
            .sound(SoundType.CALCITE));
    public static final DeferredBlock<HalfTransparentBlock> FROZEN_SHARD = pane("frozen_shard", () -> glass(MapColor.SNOW, 4)
            .sound(SoundType.GLASS));

    public static final DeferredBlock<Block> BRINE_SILT = simple("brine_silt", () -> soil(MapColor.COLOR_CYAN, SoundType.SAND));
    public static final DeferredBlock<Block> ABYSS_BLOOM = simple("abyss_bloom", () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).strength(1.0f).sound(SoundType.CORAL_BLOCK).lightLevel(s -> 12));

    public static final DeferredBlock<Block> GLINT_TURF = simple("glint_turf", () -> soil(MapColor.COLOR_LIGHT_BLUE, SoundType.MOSS));
    /**
     * crystal first sets strength 1.5/6; the later strength(2.0f, 6.0f) overrides it and leaves
     * the crystal sound and light level 3.
     */
    public static final DeferredBlock<Block> SHARD_TRUNK = simple("shard_trunk", () -> crystal(MapColor.COLOR_BLUE, 3)
            .strength(2.0f, 6.0f));
    /**
     * The single-argument strength replaces glass's 0.8 and sets both hardness and resistance to
     * 0.4.
     */
    public static final DeferredBlock<HalfTransparentBlock> SHARD_LEAF = pane("shard_leaf", () -> glass(MapColor.COLOR_PINK, 6)
            .sound(SoundType.AMETHYST_CLUSTER).strength(0.4f));

    public static final DeferredBlock<Block> SPORE_TURF = simple("spore_turf", () -> soil(MapColor.COLOR_PURPLE, SoundType.NYLIUM));
    public static final DeferredBlock<Block> FUNGAL_STEM = simple("fungal_stem", () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(1.5f).sound(SoundType.STEM));
    /**
     * Registered directly so GlowcapBlock's bounce logic applies. Its item comes from the static
     * block below.
     */
    public static final DeferredBlock<GlowcapBlock> GLOWCAP = BLOCKS.registerBlock("glowcap", GlowcapBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(0.8f).sound(SoundType.WART_BLOCK).lightLevel(s -> 10));
    public static final DeferredBlock<Block> SPORE_GILL = simple("spore_gill", () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_MAGENTA).strength(0.6f).sound(SoundType.WART_BLOCK).lightLevel(s -> 12));

    public static final DeferredBlock<Block> DRIFT_MOSS = simple("drift_moss", () -> soil(MapColor.COLOR_LIGHT_GREEN, SoundType.MOSS));
    public static final DeferredBlock<Block> MIST_STONE = simple("mist_stone", () -> rock(MapColor.QUARTZ, 1.8f)
            .sound(SoundType.CALCITE));

    public static final DeferredBlock<Block> HASTE_SAND = simple("haste_sand", () -> soil(MapColor.GOLD, SoundType.SAND));
    public static final DeferredBlock<Block> CHRONO_STONE = simple("chrono_stone", () -> rock(MapColor.TERRACOTTA_YELLOW, 2.5f));

    public static final DeferredBlock<Block> DENSE_MATTER = simple("dense_matter", () -> rock(MapColor.COLOR_BLACK, 9.0f)
            .sound(SoundType.NETHERITE_BLOCK));
    public static final DeferredBlock<Block> GRAVITON = simple("graviton_core", () -> rock(MapColor.COLOR_PURPLE, 6.0f)
            .sound(SoundType.LODESTONE).lightLevel(s -> 9));

    public static final DeferredBlock<Block> WIND_SHALE = simple("wind_shale", () -> rock(MapColor.COLOR_LIGHT_GRAY, 1.6f)
            .sound(SoundType.TUFF));
    /**
     * offsetType XZ shifts the model horizontally by a per-position amount, which
     * RibbonGrassBlock.getShape follows. With instabreak the block breaks at once, and with
     * PushReaction.DESTROY a piston push breaks it.
     */
    public static final DeferredBlock<RibbonGrassBlock> RIBBON_GRASS = BLOCKS.registerBlock("ribbon_grass", RibbonGrassBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
                    .replaceable().noOcclusion().offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY));

    public static final DeferredBlock<Block> RED_CRUST = simple("red_crust", () -> rock(MapColor.COLOR_RED, 1.4f)
            .sound(SoundType.TUFF));
    public static final DeferredBlock<Block> FULGURITE = simple("fulgurite", () -> crystal(MapColor.COLOR_RED, 7));
    public static final DeferredBlock<Block> ASH_PLATE = simple("ash_plate", () -> rock(MapColor.COLOR_GRAY, 2.5f)
            .sound(SoundType.METAL));

    public static final DeferredBlock<Block> RUIN_ALLOY = simple("ruin_alloy", () -> rock(MapColor.METAL, 4.0f)
            .sound(SoundType.METAL));
    public static final DeferredBlock<Block> UPFALL_STONE = simple("upfall_stone", () -> rock(MapColor.DIAMOND, 2.5f).lightLevel(s -> 10));

    public static final DeferredBlock<Block> SCRAP_PLATE = simple("scrap_plate", () -> rock(MapColor.COLOR_BROWN, 3.0f)
            .sound(SoundType.COPPER));

    public static final DeferredBlock<Block> GUST_VENT = simple("gust_vent", () -> rock(MapColor.SNOW, 2.0f)
            .lightLevel(s -> 8).sound(SoundType.COPPER_GRATE));

    public static final DeferredBlock<Block> RIFT_ROCK = simple("rift_rock", () -> rock(MapColor.TERRACOTTA_ORANGE, 2.0f));
    public static final DeferredBlock<Block> RIFT_ROCK_DARK = simple("rift_rock_dark", () -> rock(MapColor.TERRACOTTA_BROWN, 2.2f));
    /**
     * emissiveRendering returns true for every state, so the block renders fully lit whatever
     * light surrounds it, on top of emitting level 12.
     */
    public static final DeferredBlock<Block> RIFT_MOLTEN = simple("rift_molten", () -> rock(MapColor.COLOR_ORANGE, 1.6f)
            .lightLevel(s -> 12).emissiveRendering((s, l, p) -> true));

    public static final DeferredBlock<Block> AZURE_CRYSTAL = simple("azure_crystal", () -> crystal(MapColor.COLOR_LIGHT_BLUE, 10));
    /**
     * noCollission and noOcclusion suit the smaller outline box in AzureClusterBlock. With
     * PushReaction.DESTROY a piston push breaks it.
     */
    public static final DeferredBlock<AzureClusterBlock> AZURE_CLUSTER = BLOCKS.registerBlock("azure_cluster",
            AzureClusterBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.6f).sound(SoundType.AMETHYST_CLUSTER)
                    .noCollission().noOcclusion().lightLevel(s -> 7).pushReaction(PushReaction.DESTROY));

    // Block items for the blocks registered with their own classes above
    static {
        // Static initialisers run in source order, so all the fields above already hold their
        // DeferredBlocks here. Leave one out and that block has no item and never appears in
        // fillTab.
        ITEMS.registerSimpleBlockItem(AZURE_CLUSTER);
        ITEMS.registerSimpleBlockItem(PLASMA);
        ITEMS.registerSimpleBlockItem(LIGHTFALL);
        ITEMS.registerSimpleBlockItem(GLOWCAP);
        ITEMS.registerSimpleBlockItem(RIBBON_GRASS);
    }

    private QuantumRealmBlocks() {
    }

    /**
     * Resistance is fixed at 6 whatever the hardness, for example rock(COLOR_BLACK, 9.0f) gives
     * 9/6. Callers that chain sound or lightLevel override or add to these defaults.
     */
    private static BlockBehaviour.Properties rock(MapColor color, float hardness) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(hardness, 6f).requiresCorrectToolForDrops()
                .sound(SoundType.DEEPSLATE);
    }

    /**
     * The light value is captured in the lambda, so every state of the block emits the same level.
     */
    private static BlockBehaviour.Properties crystal(MapColor color, int light) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(1.5f, 6f).requiresCorrectToolForDrops()
                .sound(SoundType.AMETHYST).lightLevel(s -> light);
    }

    /**
     * With noOcclusion and the four predicates returning false, mobs cannot spawn on it, it does
     * not carry redstone power, it never suffocates and it does not block vision. pane pairs these
     * properties with HalfTransparentBlock.
     */
    private static BlockBehaviour.Properties glass(MapColor color, int light) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(0.8f).sound(SoundType.GLASS)
                .noOcclusion().lightLevel(s -> light)
                .isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }

    /**
     * The supplier is called at once, so the properties are built while the class initialises
     * rather than deferred. The item is registered right after the block so it gets the same id.
     */
    private static DeferredBlock<Block> simple(String id, Supplier<BlockBehaviour.Properties> props) {
        DeferredBlock<Block> block = BLOCKS.registerBlock(id, Block::new, props.get());
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    /**
     * Same as simple but builds a HalfTransparentBlock, which hides the faces it shares with an
     * identical neighbour, so runs of the same glass-like block render as one volume.
     */
    private static DeferredBlock<HalfTransparentBlock> pane(String id, Supplier<BlockBehaviour.Properties> props) {
        DeferredBlock<HalfTransparentBlock> block = BLOCKS.registerBlock(id, HalfTransparentBlock::new, props.get());
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    /**
     * No correct-tool requirement, so these drop with any tool or by hand. 0.7 serves as both
     * hardness and resistance.
     */
    private static BlockBehaviour.Properties soil(MapColor color, net.minecraft.world.level.block.SoundType soundType) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(0.7f).sound(soundType);
    }

    /**
     * Maps a palette code to the block state to place. Codes not listed here are
     * resolved by {@link FloraBlocks#state(int)}.
     */
    public static BlockState state(int paletteCode) {
        // Codes 1–41, 112 and 115–119 give this class's blocks, 160–163 give nanotech blocks, and
        // the other listed codes give vanilla blocks. Everything else, including 0, negatives and
        // the gap 120–159, goes to FloraBlocks.state. For example, state(17) returns the default
        // water state and state(0) returns FloraBlocks.state(0). Renumbering a case changes what
        // callers place for that code.
        BlockState state = switch (paletteCode) {
            case 1 -> PRISM_CRUST.get().defaultBlockState();
            case 2 -> PRISM_CRYSTAL.get().defaultBlockState();
            case 3 -> LUMEN.get().defaultBlockState();
            case 4 -> EMBER_CRUST.get().defaultBlockState();
            case 5 -> EMBER_CORE.get().defaultBlockState();
            case 6 -> CINDER.get().defaultBlockState();
            case 7 -> TENDRIL.get().defaultBlockState();
            case 8 -> TENDRIL_TIP.get().defaultBlockState();
            case 9 -> FLOATSTONE.get().defaultBlockState();
            case 10 -> VIOLET_CRYSTAL.get().defaultBlockState();
            case 11 -> PLASMA.get().defaultBlockState();
            case 12 -> VOID_SLATE.get().defaultBlockState();
            case 13 -> LATTICE.get().defaultBlockState();
            case 14 -> LATTICE_FRAME.get().defaultBlockState();
            case 15 -> TIMEGLASS.get().defaultBlockState();
            case 16 -> FROZEN_SHARD.get().defaultBlockState();
            // The default water and lava states are source blocks, so placing code 17 or 61 places
            // a full source.
            case 17 -> Blocks.WATER.defaultBlockState();
            case 18 -> BRINE_SILT.get().defaultBlockState();
            case 19 -> ABYSS_BLOOM.get().defaultBlockState();
            case 20 -> GLINT_TURF.get().defaultBlockState();
            case 21 -> SHARD_TRUNK.get().defaultBlockState();
            case 22 -> SHARD_LEAF.get().defaultBlockState();
            case 23 -> SPORE_TURF.get().defaultBlockState();
            case 24 -> FUNGAL_STEM.get().defaultBlockState();
            case 25 -> GLOWCAP.get().defaultBlockState();
            case 26 -> SPORE_GILL.get().defaultBlockState();
            case 27 -> DRIFT_MOSS.get().defaultBlockState();
            case 28 -> MIST_STONE.get().defaultBlockState();
            case 29 -> HASTE_SAND.get().defaultBlockState();
            case 30 -> CHRONO_STONE.get().defaultBlockState();
            case 31 -> DENSE_MATTER.get().defaultBlockState();
            case 32 -> GRAVITON.get().defaultBlockState();
            case 33 -> WIND_SHALE.get().defaultBlockState();
            case 34 -> RIBBON_GRASS.get().defaultBlockState();
            case 35 -> RED_CRUST.get().defaultBlockState();
            case 36 -> FULGURITE.get().defaultBlockState();
            case 37 -> ASH_PLATE.get().defaultBlockState();
            case 38 -> RUIN_ALLOY.get().defaultBlockState();
            case 39 -> UPFALL_STONE.get().defaultBlockState();
            case 40 -> SCRAP_PLATE.get().defaultBlockState();
            case 41 -> GUST_VENT.get().defaultBlockState();
            // Every vanilla entry uses its default state, so facing and similar properties stay at
            // their default values.
            case 42 -> Blocks.CHEST.defaultBlockState();
            case 43 -> Blocks.IRON_BARS.defaultBlockState();
            case 44 -> Blocks.CHAIN.defaultBlockState();
            case 45 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 46 -> Blocks.SHROOMLIGHT.defaultBlockState();
            case 47 -> Blocks.RED_WOOL.defaultBlockState();
            case 48 -> Blocks.CAMPFIRE.defaultBlockState();
            case 49 -> Blocks.BONE_BLOCK.defaultBlockState();
            case 50 -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
            case 51 -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case 52 -> Blocks.MOSS_CARPET.defaultBlockState();
            case 53 -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
            case 54 -> Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState();
            case 55 -> Blocks.GRAY_CONCRETE_POWDER.defaultBlockState();
            case 56 -> Blocks.TUFF.defaultBlockState();
            case 57 -> Blocks.BASALT.defaultBlockState();
            case 58 -> Blocks.SMOOTH_BASALT.defaultBlockState();
            case 59 -> Blocks.BLACKSTONE.defaultBlockState();
            case 60 -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case 61 -> Blocks.LAVA.defaultBlockState();
            case 62 -> Blocks.NETHERRACK.defaultBlockState();
            case 63 -> Blocks.CRIMSON_NYLIUM.defaultBlockState();
            case 64 -> Blocks.RED_TERRACOTTA.defaultBlockState();
            case 65 -> Blocks.TERRACOTTA.defaultBlockState();
            case 66 -> Blocks.RED_SANDSTONE.defaultBlockState();
            case 67 -> Blocks.RED_NETHER_BRICKS.defaultBlockState();
            case 68 -> Blocks.NETHER_BRICKS.defaultBlockState();
            case 69 -> Blocks.OBSIDIAN.defaultBlockState();
            case 70 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case 71 -> Blocks.SOUL_SOIL.defaultBlockState();
            case 72 -> Blocks.FIRE.defaultBlockState();
            case 73 -> Blocks.SOUL_FIRE.defaultBlockState();
            case 74 -> Blocks.NETHER_WART_BLOCK.defaultBlockState();
            case 75 -> Blocks.COAL_BLOCK.defaultBlockState();
            case 76 -> Blocks.DARK_OAK_LOG.defaultBlockState();
            case 77 -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            case 78 -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case 79 -> Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
            case 80 -> Blocks.LANTERN.defaultBlockState();
            case 81 -> Blocks.SOUL_LANTERN.defaultBlockState();
            case 82 -> Blocks.BARREL.defaultBlockState();
            case 83 -> Blocks.DARK_OAK_FENCE.defaultBlockState();
            case 84 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case 85 -> Blocks.GRAVEL.defaultBlockState();
            case 86 -> Blocks.BLACK_WOOL.defaultBlockState();
            case 87 -> Blocks.DARK_OAK_SLAB.defaultBlockState();
            case 88 -> Blocks.GLASS.defaultBlockState();
            case 89 -> Blocks.BROWN_CARPET.defaultBlockState();
            case 90 -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case 91 -> Blocks.SANDSTONE.defaultBlockState();
            case 92 -> Blocks.YELLOW_TERRACOTTA.defaultBlockState();
            case 93 -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
            case 94 -> Blocks.HONEYCOMB_BLOCK.defaultBlockState();
            case 95 -> Blocks.MUSHROOM_STEM.defaultBlockState();
            case 96 -> Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
            case 97 -> Blocks.CALCITE.defaultBlockState();
            case 98 -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            case 99 -> Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();
            case 100 -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
            case 101 -> Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
            case 102 -> Blocks.YELLOW_STAINED_GLASS.defaultBlockState();
            case 103 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
            case 104 -> Blocks.BROWN_TERRACOTTA.defaultBlockState();
            case 105 -> Blocks.PACKED_MUD.defaultBlockState();
            case 106 -> Blocks.WARPED_WART_BLOCK.defaultBlockState();
            case 107 -> Blocks.WARPED_STEM.defaultBlockState();
            case 108 -> Blocks.DARK_PRISMARINE.defaultBlockState();
            case 109 -> Blocks.PRISMARINE.defaultBlockState();
            case 110 -> Blocks.DEEPSLATE.defaultBlockState();
            case 111 -> Blocks.PINK_STAINED_GLASS.defaultBlockState();
            // Lightfall sits at 112, among the vanilla codes, not in the 1–41 run.
            case 112 -> LIGHTFALL.get().defaultBlockState();
            case 113 -> Blocks.SAND.defaultBlockState();
            case 114 -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            case 115 -> RIFT_ROCK.get().defaultBlockState();
            case 116 -> RIFT_ROCK_DARK.get().defaultBlockState();
            case 117 -> RIFT_MOLTEN.get().defaultBlockState();
            case 118 -> AZURE_CRYSTAL.get().defaultBlockState();
            case 119 -> AZURE_CLUSTER.get().defaultBlockState();
            // ---- nanotech blocks ----
            case 160 -> NanoRegistry.NANITE_BED.get().defaultBlockState();
            // These resolve through NanoRegistry's holders, so they need that registry registered
            // as well before state is called.
            case 161 -> NanoRegistry.NANITE_PLATE.get().defaultBlockState();
            case 162 -> NanoRegistry.NANITE_FORMATION.get().defaultBlockState();
            case 163 -> NanoRegistry.NANITE_SPIRE.get().defaultBlockState();
            // Every code not matched above reaches FloraBlocks, so codes that flora handles must
            // not also be listed in this switch, or this method would return its own block
            // instead.
            default -> FloraBlocks.state(paletteCode);
        };
        return state;
    }

    public static void register(IEventBus modBus) {
        // Blocks must be registered before items, because each block item looks up its block
        // holder during item registration.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Attaches the creative tab builder to the mod bus. Without this, none of the items reach
        // any creative tab.
        modBus.addListener(QuantumRealmBlocks::fillTab);
        // Realm air is registered on the same bus in the same call, so one call to register sets
        // up both.
        com.melmelix.quantum.realm.air.RealmAir.register(modBus);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The keys are compared by identity; ResourceKey instances are interned, so the same key
        // gives the same object. Every other tab's event is ignored.
        if (event.getTabKey() == com.melmelix.registry.ModTabs.MAIN.getKey()) {
            // Walks every item holder in ITEMS, both the ones simple and pane add and the ones
            // from the static block, so a new block gets into the tab just by being registered
            // here.
            for (net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item> item : ITEMS.getEntries()) {
                // get() resolves the holder, which works because the tab event fires after
                // registration.
                event.accept(item.get());
            }
        }
    }

    /** Bouncy cap: cancels fall damage and bounces falling entities back up. */
    public static final class GlowcapBlock extends Block {
        public GlowcapBlock(BlockBehaviour.Properties props) {
            super(props);
        }
        /**
         * When bounce is not suppressed, fall damage runs with a damage multiplier of 0, so the
         * fall is still processed but the entity takes no damage. When it is suppressed, the
         * normal block fall handling applies.
         */
        @Override
        public void fallOn(net.minecraft.world.level.Level level, BlockState state, BlockPos pos, net.minecraft.world.entity.Entity entity, float fallDistance) {
            if (entity.isSuppressingBounce()) {
                super.fallOn(level, state, pos, entity, fallDistance);
            } else {
                entity.causeFallDamage(fallDistance, 0.0f, level.damageSources().fall());
            }
        }

        /**
         * The super call is the vanilla landing path, which zeroes vertical speed, so an entity
         * suppressing bounce just stops. Otherwise only downward motion is reflected; if the
         * entity is not moving down, its velocity is left as it is.
         */
        @Override
        public void updateEntityAfterFallOn(BlockGetter level, net.minecraft.world.entity.Entity entity) {
            if (entity.isSuppressingBounce()) {
                super.updateEntityAfterFallOn(level, entity);
                return;
            }
            net.minecraft.world.phys.Vec3 v = entity.getDeltaMovement();
            if (v.y < 0.0) {
                // A living entity landing at y speed -1.0 leaves at 0.85 upward, any other entity
                // at 0.6. Each later bounce loses 15 or 40 percent, so the bouncing dies away.
                double k = entity instanceof net.minecraft.world.entity.LivingEntity ? 0.85 : 0.6;
                entity.setDeltaMovement(v.x, -v.y * k, v.z);
            }
        }
    }

    /** Small crystal cluster with a reduced outline shape. */
    public static final class AzureClusterBlock extends Block {
        /**
         * Box units are sixteenths of a block: 12 wide and deep, centred, and 13 tall from the
         * floor. This is the outline shape; noCollission on the properties keeps entities from
         * colliding with it.
         */
        private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 13, 14);
        public AzureClusterBlock(BlockBehaviour.Properties props) {
            super(props);
        }
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }
    }

    /** Ribbon grass with a reduced outline shape that follows the random XZ offset. */
    public static final class RibbonGrassBlock extends Block {
        /**
         * Same 12×13×12 box as the azure cluster, centred before the offset is applied.
         */
        private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 13, 14);
        public RibbonGrassBlock(BlockBehaviour.Properties props) {
            super(props);
        }
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // getOffset gives this position's random XZ shift from offsetType XZ. Moving the box
            // by it keeps the outline on the shifted model; without it the outline would sit at
            // the block centre while the grass is drawn elsewhere.
            var o = state.getOffset(level, pos);
            return SHAPE.move(o.x, o.y, o.z);
        }
        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            // Returning true lets skylight pass through the grass without being dimmed, so it does
            // not darken the blocks below it.
            return true;
        }
    }

    /** Slows the fall of entities inside it and resets their fall distance. */
    public static final class LightfallBlock extends Block {
        public LightfallBlock(BlockBehaviour.Properties props) {
            super(props);
        }
        /**
         * Runs for every entity on both sides, so client and server apply the same cap. A downward
         * speed of -0.5 becomes -0.18, while -0.1 or any upward speed is left unchanged.
         */
        @Override
        protected void entityInside(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
            net.minecraft.world.phys.Vec3 d = entity.getDeltaMovement();
            if (d.y < -0.18) {
                entity.setDeltaMovement(d.x, -0.18, d.z);
            }
            // Fall distance is cleared every tick the entity is inside, so a long drop ending in
            // the block builds no fall damage. Distance starts counting again only after the
            // entity leaves.
            entity.resetFallDistance();
        }
        @Override
        protected boolean skipRendering(BlockState state, BlockState next, net.minecraft.core.Direction side) {
            // Hides faces between two lightfall blocks, so a stacked column renders as one volume
            // with no inner faces.
            return next.is(this) || super.skipRendering(state, next, side);
        }
    }

    /** Burning pillar: hurts and ignites living entities that are not fire immune and lifts them upward. */
    public static final class PlasmaBlock extends Block {
        public PlasmaBlock(BlockBehaviour.Properties props) {
            super(props);
        }

        /**
         * Returns early on the client and for non-living or fire-immune entities, so damage, fire
         * and lift are applied only on the server to living entities that can burn.
         */
        @Override
        protected void entityInside(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
            if (level.isClientSide() || !(entity instanceof net.minecraft.world.entity.LivingEntity living) || living.fireImmune()) {
                return;
            }
            // Game time is world-wide, so every entity in plasma is hurt on the same ticks, once
            // every 10. One entering at tick 11 is first hurt at tick 20, and hurt may still
            // refuse damage during invulnerability time.
            if (level.getGameTime() % 10 == 0) {
                living.hurt(level.damageSources().inFire(), 3.0f);
            }
            // Called every tick inside, so the fire timer keeps being refreshed to 4 seconds and
            // runs down only after the entity leaves.
            living.igniteForSeconds(4);
            net.minecraft.world.phys.Vec3 d = living.getDeltaMovement();
            // Horizontal speed shrinks by 10 percent each tick, and vertical speed grows by 0.12
            // up to 1.2. A y speed of -0.5 becomes -0.38, and 1.15 is capped at 1.2, so entities
            // are pushed steadily upward.
            living.setDeltaMovement(d.x * 0.9, Math.min(1.2, d.y + 0.12), d.z * 0.9);
            // Clears fall distance like lightfall does, so an entity lifted and then dropped is
            // not charged for the height it had before entering.
            living.resetFallDistance();
        }
    }
}
