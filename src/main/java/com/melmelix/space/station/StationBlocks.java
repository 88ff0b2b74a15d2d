/*
 * Turns encoded station plan values into Minecraft block states. StationPlan splits each value
 * into a material, a facing code and a flag. dir maps the facing code to a horizontal direction,
 * and make picks the block and sets its facing, half, axis or part from those three pieces. state
 * caches each result per value. exterior reuses state for everything except the glass-like
 * materials, which get their own outside look; facingState is the helper shared by blocks that
 * turn with the slot.
 */
package com.melmelix.space.station;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.space.station.gen.SMat;
import com.melmelix.space.station.gen.StationPlan;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * The {@link SMat} -> BlockState vocabulary for encoded station plan values.
 */
public final class StationBlocks {
    private StationBlocks() {}

    /** Plan facing code -> world direction. */
    private static Direction dir(int facing) {
        // Only codes 1, 2 and 3 are told apart; 0 and every other number, negatives included, give
        // NORTH, so the result is always a horizontal direction.
        return switch (facing) { case 1 -> Direction.SOUTH; case 2 -> Direction.WEST;
                                 case 3 -> Direction.EAST; default -> Direction.NORTH; };
    }

    /** Cached BlockState per encoded value. */
    private static final Map<Integer, BlockState> CACHE = new HashMap<>();

    /**
     * Looks the value up and, on a miss, decodes it and builds it with make, then stores it. Each
     * distinct value is therefore built once, and later calls return that same instance.
     */
    public static BlockState state(int value) {
        // The lookup and the insert both run under the map's own lock because HashMap cannot take
        // concurrent writers, so threads asking for states wait on each other here.
        synchronized (CACHE) {
            BlockState s = CACHE.get(value);
            // The get and the put sit inside one synchronized block, so two threads can never both
            // miss and build the same value.
            if (s == null) { s = make(StationPlan.mat(value),
                    dir(StationPlan.facing(value)), StationPlan.flag(value)); CACHE.put(value, s); }
            return s;
        }
    }

    /** Same encoding as {@link #state}, but the look from outside: glass, fields
     *  and windows are swapped for their exterior blocks; everything else is
     *  the interior state. */
    public static BlockState exterior(int value) {
        // Only the material is decoded here; the facing and the flag matter just for values that
        // fall through to state.
        SMat m = StationPlan.mat(value);
        if (m == SMat.GLASS) return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        // A field loses its axis in this view and shows as the same stained glass as GLASS.
        if (m == SMat.FIELD)  return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        // lit windows read as glowing from outside
        if (m == SMat.WINDOW || m == SMat.HULL_WINDOW)
            return Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        // Inside, DARK_WINDOW and HULL_WINDOW both become the station WINDOW block; only this
        // outside view separates them, as gray glass against froglight.
        if (m == SMat.DARK_WINDOW) return Blocks.GRAY_STAINED_GLASS.defaultBlockState();
        // Any material not swapped above looks the same from outside as inside, and it comes from
        // the cache.
        return state(value);
    }

    /**
     * The switch has a case for each SMat constant and no default, so a new constant will not
     * compile until it gets a case here. Only TRAPDOOR, IRON_DOOR and BED read the flag; the
     * direction is used only by the facing blocks, the barrel, the field and the computer.
     */
    private static BlockState make(SMat m, Direction d, boolean flag) {
        return switch (m) {
            // NONE and AIR both clear the position.
            case NONE, AIR      -> Blocks.AIR.defaultBlockState();
            case DEEPSLATE_TILES -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case POLISHED_DEEPSLATE -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case DEEPSLATE_BRICKS -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case CHISELED_DEEPSLATE -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            case IRON_BLOCK     -> Blocks.IRON_BLOCK.defaultBlockState();
            // Registry entries are resolved the first time a value using them is asked for; after
            // that the cached state is returned without touching the registry again.
            case TITANIUM       -> LabComputerRegistry.TITANIUM_BLOCK.get().defaultBlockState();
            case WHITE_PANEL    -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case GREY_PANEL     -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case BLUE_PANEL     -> Blocks.BLUE_CONCRETE.defaultBlockState();
            case GLASS          -> Blocks.GLASS.defaultBlockState();
            case LIGHT          -> Blocks.SEA_LANTERN.defaultBlockState();
            case IRON_BARS      -> Blocks.IRON_BARS.defaultBlockState();
            case CHAIN_X        -> Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            case CHAIN_Y        -> Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            case CHAIN_Z        -> Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
            case STRIPE_YELLOW  -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case STRIPE_BLACK   -> Blocks.BLACK_CONCRETE.defaultBlockState();
            // STRIPE_BLACK and PAD_BLACK give the same block, as do STRIPE_YELLOW and PAD_YELLOW,
            // so once placed in the world the two cannot be told apart.
            case PAD_BLACK      -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case PAD_YELLOW     -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            // the field's axis follows the facing: X stays X, anything else becomes Z
            case FIELD          -> StationRegistry.AIRLOCK_FIELD.get().defaultBlockState()
                                       .setValue(AirlockFieldBlock.AXIS,
                                                 (d.getAxis() == Direction.Axis.X)
                                                     ? Direction.Axis.X : Direction.Axis.Z);
            // The daylight detector keeps its default state, so the facing and the flag have no
            // effect on it.
            case SOLAR          -> Blocks.DAYLIGHT_DETECTOR.defaultBlockState();
            case RADIATOR       -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case COPPER         -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
            case COPPER_DARK    -> Blocks.WAXED_EXPOSED_COPPER.defaultBlockState();
            case BELT           -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case GREEN_LIGHT    -> Blocks.VERDANT_FROGLIGHT.defaultBlockState();
            case RED_LIGHT      -> Blocks.SHROOMLIGHT.defaultBlockState();
            case GREY_FLOOR     -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case SMOOTH_STONE   -> Blocks.SMOOTH_STONE.defaultBlockState();
            case CRAFTING_TABLE -> Blocks.CRAFTING_TABLE.defaultBlockState();
            case FURNACE        -> facingState(Blocks.FURNACE, d);
            case BLAST_FURNACE  -> facingState(Blocks.BLAST_FURNACE, d);
            case SMOKER         -> facingState(Blocks.SMOKER, d);
            case CHEST          -> facingState(Blocks.CHEST, d);
            // The barrel sets the six-way FACING property, but dir only yields horizontal
            // directions, so a barrel from the plan never faces up or down.
            case BARREL         -> Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, d);
            case ANVIL          -> facingState(Blocks.ANVIL, d);
            case SMITHING_TABLE -> Blocks.SMITHING_TABLE.defaultBlockState();
            case CARTOGRAPHY_TABLE -> Blocks.CARTOGRAPHY_TABLE.defaultBlockState();
            case BREWING_STAND  -> Blocks.BREWING_STAND.defaultBlockState();
            case BOOKSHELF      -> Blocks.BOOKSHELF.defaultBlockState();
            case LECTERN        -> facingState(Blocks.LECTERN, d);
            case CAULDRON       -> Blocks.CAULDRON.defaultBlockState();
            case MOSS           -> Blocks.MOSS_BLOCK.defaultBlockState();
            case AZALEA         -> Blocks.AZALEA.defaultBlockState();
            case FLOWERING_AZALEA -> Blocks.FLOWERING_AZALEA.defaultBlockState();
            case FERN_POT       -> Blocks.POTTED_FERN.defaultBlockState();
            case BUNK           -> Blocks.WHITE_WOOL.defaultBlockState();
            case BUNK_CARPET    -> Blocks.LIGHT_BLUE_CARPET.defaultBlockState();
            case BLUE_CARPET    -> Blocks.BLUE_CARPET.defaultBlockState();
            case LADDER         -> facingState(Blocks.LADDER, d);
            // The flag moves the trapdoor to the top half of its block space; without it the
            // trapdoor rests at the bottom.
            case TRAPDOOR       -> facingState(Blocks.WAXED_COPPER_TRAPDOOR, d)
                                       .setValue(BlockStateProperties.HALF, flag ? Half.TOP : Half.BOTTOM);
            // One value gives one half of a door. A whole door takes two values that differ only
            // in the flag, both with a left hinge and the same facing; placing just one leaves
            // half a door.
            case IRON_DOOR      -> facingState(Blocks.IRON_DOOR, d)
                                       .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                                                 flag ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
                                       .setValue(BlockStateProperties.DOOR_HINGE, DoorHingeSide.LEFT);
            // The button is always wall-mounted, never on a floor or ceiling, and faces the
            // decoded direction.
            case BUTTON         -> facingState(Blocks.STONE_BUTTON, d)
                                       .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL);
            case SEAT           -> facingState(Blocks.POLISHED_DEEPSLATE_STAIRS, d);
            case DESK           -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case DESK_SLAB      -> Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
            case BEACON         -> Blocks.BEACON.defaultBlockState();
            // Both rods always point up, whatever facing code the value carries.
            case END_ROD        -> Blocks.END_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
            case LIGHTNING_ROD  -> Blocks.LIGHTNING_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
            case TANK_GLASS     -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            // the station computer terminal, placed with the slot's facing
            case STATION_COMPUTER -> StationRegistry.STATION_COMPUTER.get().defaultBlockState()
                                         .setValue(StationComputerBlock.FACING, d);
            case LANTERN          -> Blocks.LANTERN.defaultBlockState();
            case ENCHANTING_TABLE -> Blocks.ENCHANTING_TABLE.defaultBlockState();
            case JUKEBOX          -> Blocks.JUKEBOX.defaultBlockState();
            case FLOOR_LAMP       -> Blocks.SOUL_LANTERN.defaultBlockState();
            // Like the door, a bed needs two values, one with the flag set for the head and one
            // without it for the foot.
            case BED            -> facingState(Blocks.BLUE_BED, d)
                                       .setValue(BlockStateProperties.BED_PART,
                                                 flag ? BedPart.HEAD : BedPart.FOOT);
            // The plain WINDOW is clear glass from inside; exterior shows it as lit froglight.
            case WINDOW         -> Blocks.GLASS.defaultBlockState();
            // the tower's vertical lift, see StationLiftPadBlock
            case LIFT           -> StationRegistry.LIFT_PAD.get().defaultBlockState();
            case SOLAR_BLUE     -> Blocks.LAPIS_BLOCK.defaultBlockState();
            case BARRIER        -> Blocks.BARRIER.defaultBlockState();
            // the station's own hull palette
            case HULL_WHITE     -> StationRegistry.HULL_WHITE.get().defaultBlockState();
            case HULL_GREY      -> StationRegistry.HULL_GREY.get().defaultBlockState();
            case HULL_DARK      -> StationRegistry.HULL_DARK.get().defaultBlockState();
            case DECK           -> StationRegistry.DECK.get().defaultBlockState();
            case HULL_WINDOW    -> StationRegistry.WINDOW.get().defaultBlockState();
            case PANEL_LIGHT    -> StationRegistry.LIGHT_PANEL.get().defaultBlockState();
            case HAZARD         -> StationRegistry.HAZARD.get().defaultBlockState();
            case HULL_BLUE      -> StationRegistry.HULL_BLUE.get().defaultBlockState();
            case HULL_SCORCHED  -> StationRegistry.HULL_SCORCHED.get().defaultBlockState();
            case CORE_GLOW      -> StationRegistry.CORE_GLOW.get().defaultBlockState();
            case TRUSS          -> StationRegistry.TRUSS.get().defaultBlockState();
            case GLOW_STRIP     -> StationRegistry.GLOW_STRIP.get().defaultBlockState();
            case GRATE          -> StationRegistry.GRATE.get().defaultBlockState();
            // The water uses its default state, which is a full source block.
            case WATER          -> Blocks.WATER.defaultBlockState();
            // nature blocks; leaves are persistent so they don't decay
            case LOG            -> Blocks.OAK_LOG.defaultBlockState();
            case LEAVES         -> Blocks.OAK_LEAVES.defaultBlockState()
                                       .setValue(BlockStateProperties.PERSISTENT, true);
            case GRASS_BLOCK    -> Blocks.GRASS_BLOCK.defaultBlockState();
            case DARK_WINDOW    -> StationRegistry.WINDOW.get().defaultBlockState();
        };
    }

    /**
     * Used for blocks that turn on HORIZONTAL_FACING. setValue throws if a block lacks that
     * property, so only blocks that have it may be passed in.
     */
    private static BlockState facingState(Block b, Direction d) {
        return b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, d);
    }
}
