/*
 * Registers every block on one deferred register in the melmelix namespace: the static fields
 * queue their entries as the class loads, and nothing reaches the game until register hands that
 * register to the mod bus. The shared stone base feeds most entries, while the glass and inlay
 * helpers add light and emissive rendering per colour. Three nested classes carry block state:
 * Glass adds a lead pattern, Inlay a lit flag, and Facing a horizontal facing with a partial shape
 * for north only.
 */
package com.melmelix.latveria;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Doomstadt's own blocks, the ones {@link DoomstadtPalette} places for the codes vanilla has no
 * block for: the stained glass (five colours, each in five lead patterns), the throne room's
 * bronze, floor and throne pieces, and the inlaid rings and fissures that can be lit. Light
 * levels follow {@link DoomstadtCodes#emission}, emissive rendering {@link DoomstadtCodes#emissive}.
 * The realm places them; they have no items and drop nothing.
 */
public final class DoomstadtBlocks {
    private DoomstadtBlocks() {}

    /**
     * Each block below is added to this one register while the class initialises; the suppliers
     * themselves run later, when the registry event fires.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");

    /**
     * Common base: hardness 3.5, blast resistance 6, and no loot table, so breaking drops nothing.
     * Callers may chain further settings, and a later call such as sound(SoundType.METAL) replaces
     * the deepslate-bricks sound set here.
     */
    private static BlockBehaviour.Properties stone(MapColor colour) {
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(3.5f, 6.0f)
                .sound(SoundType.DEEPSLATE_BRICKS)
                .noLootTable();
    }

    // ── Glass: one block per colour, the lead pattern in its state ──
    public static final DeferredBlock<Glass> GLASS_EMERALD = glass("doomstadt_glass_emerald", MapColor.EMERALD, DoomstadtCodes.G_EMERALD);
    public static final DeferredBlock<Glass> GLASS_GREEN = glass("doomstadt_glass_green", MapColor.COLOR_GREEN, DoomstadtCodes.G_GREEN);
    public static final DeferredBlock<Glass> GLASS_LIME = glass("doomstadt_glass_lime", MapColor.COLOR_LIGHT_GREEN, DoomstadtCodes.G_LIME);
    public static final DeferredBlock<Glass> GLASS_GOLD = glass("doomstadt_glass_gold", MapColor.GOLD, DoomstadtCodes.G_GOLD);
    public static final DeferredBlock<Glass> GLASS_PALE = glass("doomstadt_glass_pale", MapColor.COLOR_LIGHT_GRAY, DoomstadtCodes.G_PALE);

    /**
     * The light level is the same for all five patterns of a colour, so the PATTERN state never
     * changes brightness. An index outside GLASS_LIGHT's range throws while the class initialises,
     * before anything is registered.
     */
    private static DeferredBlock<Glass> glass(String id, MapColor colour, int index) {
        // Read here, when glass() runs during static init, and captured by the lambdas, rather
        // than looked up each time a state asks for its light.
        int light = DoomstadtCodes.GLASS_LIGHT[index];
        return BLOCKS.register(id, () -> new Glass(BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(0.6f)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .noLootTable()
                .lightLevel(s -> light)
                .emissiveRendering((s, g, p) -> true)
                .isViewBlocking((s, g, p) -> false)
                .isSuffocating((s, g, p) -> false)));
    }

    // ── The throne room ──
    public static final DeferredBlock<Block> BRONZE = BLOCKS.register("doomstadt_bronze",
            () -> new Block(stone(MapColor.COLOR_ORANGE).sound(SoundType.METAL)));
    public static final DeferredBlock<Block> RUNE_BAND = BLOCKS.register("doomstadt_rune_band",
            () -> new Block(stone(MapColor.DEEPSLATE)));
    public static final DeferredBlock<Block> RELIEF = BLOCKS.register("doomstadt_relief",
            () -> new Block(stone(MapColor.DEEPSLATE)));
    public static final DeferredBlock<Block> FLOOR = BLOCKS.register("doomstadt_floor",
            () -> new Block(stone(MapColor.COLOR_BLACK)));
    /** A floor line, running along its axis. */
    public static final DeferredBlock<RotatedPillarBlock> FLOOR_LINE = BLOCKS.register("doomstadt_floor_line",
            () -> new RotatedPillarBlock(stone(MapColor.COLOR_BLACK)));
    public static final DeferredBlock<Block> FLOOR_NODE = BLOCKS.register("doomstadt_floor_node",
            () -> new Block(stone(MapColor.COLOR_BLACK)));
    public static final DeferredBlock<Block> RADIAL = BLOCKS.register("doomstadt_radial",
            () -> new Block(stone(MapColor.COLOR_BLACK)));
    public static final DeferredBlock<Block> THRONE = BLOCKS.register("doomstadt_throne",
            () -> new Block(stone(MapColor.COLOR_GREEN)));
    /**
     * Built on the stone base but with the metal sound, like BRONZE and THRONE_CREST.
     */
    public static final DeferredBlock<Block> THRONE_TRIM = BLOCKS.register("doomstadt_throne_trim",
            () -> new Block(stone(MapColor.GOLD).sound(SoundType.METAL)));
    /** The seat, back and crest face the hall; they let light through (see {@link DoomstadtCodes#passesLight}). */
    public static final DeferredBlock<Facing> THRONE_SEAT = BLOCKS.register("doomstadt_throne_seat",
            () -> new Facing(stone(MapColor.COLOR_GREEN).noOcclusion(), Block.box(0, 0, 0, 16, 8, 16)));
    /**
     * Block.box works in pixels from 0 to 16: 0,0,12 to 16,16,16 is a full-width, full-height slab
     * 4 pixels deep against the south face of a north-facing cell.
     */
    public static final DeferredBlock<Facing> THRONE_BACK = BLOCKS.register("doomstadt_throne_back",
            () -> new Facing(stone(MapColor.COLOR_GREEN).noOcclusion(), Block.box(0, 0, 12, 16, 16, 16)));
    /**
     * Narrower than the back: 12 pixels wide (2 to 14), 14 high and 3 deep (13 to 16), again
     * against the south face. noOcclusion keeps the neighbouring faces drawn around these partial
     * shapes.
     */
    public static final DeferredBlock<Facing> THRONE_CREST = BLOCKS.register("doomstadt_throne_crest",
            () -> new Facing(stone(MapColor.GOLD).sound(SoundType.METAL).noOcclusion(), Block.box(2, 0, 13, 14, 14, 16)));
    /** A wall sconce: a small lit bracket. */
    public static final DeferredBlock<Block> SCONCE = BLOCKS.register("doomstadt_sconce",
            () -> new Block(stone(MapColor.GOLD).sound(SoundType.METAL).noOcclusion().noCollission()
                    .lightLevel(s -> DoomstadtCodes.emission(DoomstadtCodes.SCONCE))));

    // ── Inlays: rings and fissures, dim or lit ──
    public static final DeferredBlock<Inlay> RING_EMERALD = inlay("doomstadt_ring_emerald", MapColor.EMERALD,
            DoomstadtCodes.RING_EMERALD, DoomstadtCodes.RING_EMERALD_LIT);
    public static final DeferredBlock<Inlay> RING_GOLD = inlay("doomstadt_ring_gold", MapColor.GOLD,
            DoomstadtCodes.RING_GOLD, DoomstadtCodes.RING_GOLD_LIT);
    /** The green ring has no lit code; lit or not it glows the same. */
    public static final DeferredBlock<Inlay> RING_GREEN = inlay("doomstadt_ring_green", MapColor.COLOR_GREEN,
            DoomstadtCodes.RING_GREEN, DoomstadtCodes.RING_GREEN);
    public static final DeferredBlock<Inlay> FISSURE = inlay("doomstadt_fissure", MapColor.COLOR_BLACK,
            DoomstadtCodes.FISSURE, DoomstadtCodes.FISSURE_LIT);

    /**
     * The light and emissive lambdas choose the code per state: LIT true passes the lit code to
     * DoomstadtCodes, false passes the dim one. They can read LIT on every state only because
     * Inlay adds that property in createBlockStateDefinition.
     */
    private static DeferredBlock<Inlay> inlay(String id, MapColor colour, int dim, int lit) {
        return BLOCKS.register(id, () -> new Inlay(stone(colour)
                .lightLevel(s -> DoomstadtCodes.emission(s.getValue(Inlay.LIT) ? lit : dim))
                .emissiveRendering((s, g, p) -> DoomstadtCodes.emissive(s.getValue(Inlay.LIT) ? lit : dim))));
    }

    /**
     * Must be given the mod event bus during mod construction; referencing BLOCKS also loads this
     * class, which queues every entry above first.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    /** Stained glass; {@link #PATTERN} is the lead pattern (DoomstadtCodes.P_*). */
    public static class Glass extends Block {
        public static final MapCodec<Glass> CODEC = simpleCodec(Glass::new);
        /**
         * Five patterns, 0 to 4; a value outside that range is rejected by setValue with an
         * IllegalArgumentException.
         */
        public static final IntegerProperty PATTERN = IntegerProperty.create("pattern", 0, 4);

        public Glass(BlockBehaviour.Properties properties) {
            super(properties);
            // New glass starts in the P_FIELD pattern; that constant has to fall within 0 to 4 or
            // building the default state fails.
            registerDefaultState(stateDefinition.any().setValue(PATTERN, DoomstadtCodes.P_FIELD));
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(PATTERN);
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        /**
         * adjacent.is(this) matches only this exact block, so two panes of the same colour hide
         * their shared face whatever their patterns, while panes of different colours both still
         * draw it.
         */
        @Override
        protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
            // Neighbouring panes of the same glass hide the face between them.
            return adjacent.is(this) || super.skipRendering(state, adjacent, side);
        }
    }

    /** An inlaid ring or fissure; {@link #LIT} brightens it. */
    public static class Inlay extends Block {
        public static final MapCodec<Inlay> CODEC = simpleCodec(Inlay::new);
        public static final BooleanProperty LIT = BooleanProperty.create("lit");

        public Inlay(BlockBehaviour.Properties properties) {
            super(properties);
            // Inlays start dim; only a state with LIT set to true uses the lit code.
            registerDefaultState(stateDefinition.any().setValue(LIT, false));
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(LIT);
        }
    }

    /** A throne piece facing the hall, with a partial shape given in north-facing pixels. */
    public static class Facing extends HorizontalDirectionalBlock {
        /**
         * A codec carries only the properties, so a Facing built through it gets a full-cube shape
         * and loses the partial shape passed in by the registry entries.
         */
        public static final MapCodec<Facing> CODEC = simpleCodec(p -> new Facing(p, Block.box(0, 0, 0, 16, 16, 16)));

        /**
         * Used as given, never rotated; only the NORTH state returns it.
         */
        private final VoxelShape north;

        public Facing(BlockBehaviour.Properties properties, VoxelShape north) {
            super(properties);
            this.north = north;
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        /**
         * Collision by default follows this shape as well, so a north-facing seat is both outlined
         * and stood on at half a block, 8 pixels high.
         */
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The realm only places them facing north; other facings keep the full cell.
            return state.getValue(FACING) == Direction.NORTH ? north : super.getShape(state, level, pos, context);
        }
    }
}
