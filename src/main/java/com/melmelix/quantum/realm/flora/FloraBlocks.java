/*
 * Registers the Quantum flora blocks and a block item for each with NeoForge deferred registers
 * under the "melmelix" namespace, and maps the integer palette codes 120-147 to the blocks'
 * default states. Static field initializers run top to bottom, and each one registers its block
 * and then its item through simple or pane, so the items' order in ITEMS follows field order. The
 * spore thread is the exception: its item is added in the static block after every other item.
 * register must hand both registers and the creative-tab listener to the mod event bus. state
 * needs the registries to be filled, because each get() resolves a deferred entry.
 */
package com.melmelix.quantum.realm.flora;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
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
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All Quantum flora blocks. {@link #state(int)} maps the codes 120-147
 * to their blocks.
 *
 * Plain blocks; the only special behaviours come from shapes
 * (spore threads), transparency and light emission.
 */
public final class FloraBlocks {

    /**
     * Blocks and items share one namespace, so each block and its item get the same id, for
     * example melmelix:pore_bark.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    // Bark stalks (120-121)
    public static final DeferredBlock<Block> PORE_BARK = simple("pore_bark", of(MapColor.TERRACOTTA_BROWN, 2.0f, SoundType.STEM));
    /**
     * The light lambda ignores the state, so every state of this block glows at a constant level
     * of 8.
     */
    public static final DeferredBlock<Block> PORE_BARK_LIT = simple("pore_bark_lit", of(MapColor.TERRACOTTA_ORANGE, 2.0f, SoundType.STEM)
            .lightLevel(s -> 8));
    // Shelf fungi (122-123)
    public static final DeferredBlock<Block> SHELF_FUNGUS = simple("shelf_fungus", of(MapColor.COLOR_ORANGE, 1.0f, SoundType.WART_BLOCK));
    public static final DeferredBlock<Block> SHELF_FUNGUS_PALE = simple("shelf_fungus_pale", of(MapColor.SAND, 1.0f, SoundType.WART_BLOCK));
    // Spore thread (124): thin column without collision; its item is registered last
    public static final DeferredBlock<ThreadBlock> SPORE_THREAD = BLOCKS.registerBlock("spore_thread", ThreadBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_YELLOW)
                    .strength(0.1f).sound(SoundType.VINE).noCollission().noOcclusion().pushReaction(PushReaction.DESTROY));
    // Bubble pod (125)
    public static final DeferredBlock<HalfTransparentBlock> BUBBLE_POD = pane("bubble_pod", clear(MapColor.QUARTZ, 6, SoundType.FROGLIGHT));
    // Pollen bloom (126-128)
    public static final DeferredBlock<Block> POLLEN_STALK = simple("pollen_stalk", of(MapColor.TERRACOTTA_ORANGE, 2.0f, SoundType.STEM));
    public static final DeferredBlock<Block> POLLEN_FROND = simple("pollen_frond", of(MapColor.COLOR_YELLOW, 1.0f, SoundType.STEM));
    /**
     * The lowest hardness among the plain blocks, paired with the brightest fixed light, 12.
     */
    public static final DeferredBlock<Block> POLLEN_BULB = simple("pollen_bulb", of(MapColor.COLOR_ORANGE, 0.6f, SoundType.FROGLIGHT)
            .lightLevel(s -> 12));
    // Tube (129-130)
    public static final DeferredBlock<Block> TUBE_STALK = simple("tube_stalk", of(MapColor.TERRACOTTA_YELLOW, 1.5f, SoundType.STEM));
    public static final DeferredBlock<Block> TUBE_MOUTH = simple("tube_mouth", of(MapColor.TERRACOTTA_YELLOW, 1.5f, SoundType.STEM)
            .lightLevel(s -> 6));
    // Sponge coral (131-132)
    public static final DeferredBlock<Block> SPONGE_CORAL = simple("sponge_coral", of(MapColor.TERRACOTTA_RED, 1.2f, SoundType.CORAL_BLOCK));
    public static final DeferredBlock<Block> CORAL_POLYP = simple("coral_polyp", of(MapColor.COLOR_PINK, 1.0f, SoundType.CORAL_BLOCK)
            .lightLevel(s -> 9));
    // Bone rock / marrow (133-134)
    public static final DeferredBlock<Block> BONE_ROCK = simple("bone_rock", of(MapColor.SAND, 2.2f, SoundType.BONE_BLOCK).requiresCorrectToolForDrops());
    /**
     * requiresCorrectToolForDrops means breaking it without a suitable tool drops nothing.
     */
    public static final DeferredBlock<Block> BONE_MARROW = simple("bone_marrow", of(MapColor.COLOR_LIGHT_BLUE, 2.2f, SoundType.BONE_BLOCK)
            .requiresCorrectToolForDrops().lightLevel(s -> 9));
    // Silk sand (135, 146)
    public static final DeferredBlock<Block> SILK_SAND = simple("silk_sand", of(MapColor.SAND, 0.6f, SoundType.SAND));
    /**
     * This block is coded 146, not next to SILK_SAND, because the switch in state fixes codes
     * separately from field order.
     */
    public static final DeferredBlock<Block> SILK_SAND_DARK = simple("silk_sand_dark", of(MapColor.TERRACOTTA_ORANGE, 0.6f, SoundType.SAND));
    // Orb shell (136-138, 147)
    public static final DeferredBlock<Block> ORB_SHELL = simple("orb_shell", of(MapColor.TERRACOTTA_BROWN, 2.0f, SoundType.MUD_BRICKS).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> ORB_SHELL_LIT = simple("orb_shell_lit", of(MapColor.COLOR_CYAN, 2.0f, SoundType.MUD_BRICKS)
            .requiresCorrectToolForDrops().lightLevel(s -> 8));
    public static final DeferredBlock<Block> ORB_SINEW = simple("orb_sinew", of(MapColor.TERRACOTTA_GRAY, 1.2f, SoundType.WART_BLOCK));
    public static final DeferredBlock<Block> ORB_MOSS = simple("orb_moss", of(MapColor.WARPED_NYLIUM, 0.8f, SoundType.MOSS));
    // Crystal bloom (139-141, 145)
    public static final DeferredBlock<Block> BLOOM_AZURE = simple("crystal_bloom_azure", of(MapColor.COLOR_LIGHT_BLUE, 1.5f, SoundType.AMETHYST)
            .requiresCorrectToolForDrops().lightLevel(s -> 10));
    public static final DeferredBlock<Block> BLOOM_LIME = simple("crystal_bloom_lime", of(MapColor.COLOR_LIGHT_GREEN, 1.5f, SoundType.AMETHYST)
            .requiresCorrectToolForDrops().lightLevel(s -> 10));
    public static final DeferredBlock<Block> BLOOM_VIOLET = simple("crystal_bloom_violet", of(MapColor.COLOR_PURPLE, 1.5f, SoundType.AMETHYST)
            .requiresCorrectToolForDrops().lightLevel(s -> 10));
    public static final DeferredBlock<Block> BLOOM_STEM = simple("crystal_bloom_stem", of(MapColor.QUARTZ, 1.5f, SoundType.CALCITE).requiresCorrectToolForDrops());
    // Mycel turf (142)
    public static final DeferredBlock<Block> MYCEL_TURF = simple("mycel_turf", of(MapColor.TERRACOTTA_BROWN, 0.8f, SoundType.NYLIUM));
    // Veil membrane (143)
    public static final DeferredBlock<HalfTransparentBlock> VEIL_MEMBRANE = pane("veil_membrane", clear(MapColor.COLOR_ORANGE, 5, SoundType.HONEY_BLOCK));
    // Spire horn (144)
    public static final DeferredBlock<Block> SPIRE_HORN = simple("spire_horn", of(MapColor.TERRACOTTA_RED, 1.8f, SoundType.BONE_BLOCK));

    static { ITEMS.registerSimpleBlockItem(SPORE_THREAD); }

    /**
     * A holder of static registrations only, never instantiated.
     */
    private FloraBlocks() {}

    /**
     * strength(hardness, 3.0f) makes the caller's value the break time while blast resistance
     * stays 3.0; of(..., 2.0f, ...) gives hardness 2.0 and resistance 3.0.
     */
    private static BlockBehaviour.Properties of(MapColor c, float strength, SoundType sound) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(strength, 3.0f).sound(sound);
    }

    /**
     * The single-argument strength(0.5f) sets both hardness and blast resistance to 0.5, and light
     * is captured as a constant for every state.
     */
    private static BlockBehaviour.Properties clear(MapColor c, int light, SoundType sound) {
        // The four predicates all return false, so mobs cannot spawn on these blocks, they do not
        // conduct redstone, and they neither suffocate entities nor block the view.
        return BlockBehaviour.Properties.of().mapColor(c).strength(0.5f).sound(sound)
                .noOcclusion()
                .lightLevel(s -> light)
                .isValidSpawn((s, l, p, t) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }
    /**
     * Registers the block with the given id, then its block item. The item registration here fixes
     * the block's place in the creative tab.
     */
    private static DeferredBlock<Block> simple(String id, BlockBehaviour.Properties props) {
        // Block::new is passed as the factory, so construction is deferred until the block
        // registry event fires.
        DeferredBlock<Block> b = BLOCKS.registerBlock(id, Block::new, props);
        ITEMS.registerSimpleBlockItem(b);
        return b;
    }

    /**
     * Same as simple but builds a HalfTransparentBlock, which skips rendering faces shared with a
     * neighbour of the same block, so stacked pods or membranes look like one mass.
     */
    private static DeferredBlock<HalfTransparentBlock> pane(String id, BlockBehaviour.Properties props) {
        DeferredBlock<HalfTransparentBlock> b = BLOCKS.registerBlock(id, HalfTransparentBlock::new, props);
        ITEMS.registerSimpleBlockItem(b);
        return b;
    }

    /**
     * Call once with the mod bus during mod setup; without it neither registry gets its entries
     * and every get() in state fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The listener is added to the mod bus because creative-tab content events are fired
        // there.
        modBus.addListener(FloraBlocks::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Every creative tab fires its own event, and only the main tab receives these items;
        // other tabs are left untouched.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // Add every registered item to the main tab, in registration order.
            for (DeferredHolder<Item, ? extends Item> item
                    : ITEMS.getEntries()) {
                // Entries come back in registration order, so the spore thread item, added by the
                // static block after all field initializers, is listed last.
                event.accept(item.get());
            }
        }
    }

    /**
     * Thin vertical thread block.
     */
    public static final class ThreadBlock extends Block {
        /**
         * Box coordinates are in sixteenths of a block: a 6×16×6 column centred on x and z that
         * spans the full height.
         */
        private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);
        public ThreadBlock(BlockBehaviour.Properties props) { super(props); }
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // One shape for every state, used for outline and hit testing. Since the block has
            // noCollission, entities pass through it.
            return SHAPE;
        }
        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            // Returning true lets skylight pass straight down, so a thread does not darken the
            // blocks beneath it.
            return true;
        }
    }

    /** Resolve a palette code to the block's default state (null if unknown). */
    public static BlockState state(int code) {
        // Each code from 120 to 147 maps to exactly one block, but not in field order: 145-147 are
        // stem, dark sand and moss. For example, state(137) yields the default state of
        // ORB_SHELL_LIT.
        return switch (code) {
            case 120 -> PORE_BARK.get().defaultBlockState();
            case 121 -> PORE_BARK_LIT.get().defaultBlockState();
            case 122 -> SHELF_FUNGUS.get().defaultBlockState();
            case 123 -> SHELF_FUNGUS_PALE.get().defaultBlockState();
            case 124 -> SPORE_THREAD.get().defaultBlockState();
            case 125 -> BUBBLE_POD.get().defaultBlockState();
            case 126 -> POLLEN_STALK.get().defaultBlockState();
            case 127 -> POLLEN_FROND.get().defaultBlockState();
            case 128 -> POLLEN_BULB.get().defaultBlockState();
            case 129 -> TUBE_STALK.get().defaultBlockState();
            case 130 -> TUBE_MOUTH.get().defaultBlockState();
            case 131 -> SPONGE_CORAL.get().defaultBlockState();
            case 132 -> CORAL_POLYP.get().defaultBlockState();
            case 133 -> BONE_ROCK.get().defaultBlockState();
            case 134 -> BONE_MARROW.get().defaultBlockState();
            case 135 -> SILK_SAND.get().defaultBlockState();
            case 136 -> ORB_SHELL.get().defaultBlockState();
            case 137 -> ORB_SHELL_LIT.get().defaultBlockState();
            case 138 -> ORB_SINEW.get().defaultBlockState();
            case 139 -> BLOOM_AZURE.get().defaultBlockState();
            case 140 -> BLOOM_LIME.get().defaultBlockState();
            case 141 -> BLOOM_VIOLET.get().defaultBlockState();
            case 142 -> MYCEL_TURF.get().defaultBlockState();
            case 143 -> VEIL_MEMBRANE.get().defaultBlockState();
            case 144 -> SPIRE_HORN.get().defaultBlockState();
            case 145 -> BLOOM_STEM.get().defaultBlockState();
            case 146 -> SILK_SAND_DARK.get().defaultBlockState();
            case 147 -> ORB_MOSS.get().defaultBlockState();
            // Any code outside 120-147, such as 119, 148 or a negative value, yields null, and
            // callers must handle that.
            default -> null;
        };
    }
}
