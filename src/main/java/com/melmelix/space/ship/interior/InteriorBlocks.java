/*
 * Turns a packed plan cell code into the block state placed for it at a ship tier, and remembers
 * each answer. state decodes the material, facing and flag through InteriorPlan and tries up to
 * three palettes in turn: MilanoBlocks for tier 6, small for tiers 3 and below, and make for
 * whatever is still unresolved. Only the first non-null answer is stored. dir and withFacing turn
 * the decoded facing into a horizontal block property for every palette.
 */
package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.interior.gen.IMat;
import com.melmelix.space.ship.interior.gen.InteriorPlan;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps an {@link InteriorPlan} cell code to the block state it places, per
 * tier. Results are cached per (tier, code); the bay blocks are the module
 * consoles ({@link ModuleBayBlock}).
 */
public final class InteriorBlocks {
    /**
     * No instances are made; callers use only the static methods.
     */
    private InteriorBlocks() {}

    /**
     * Facing values run clockwise from north: 1 is EAST, 2 is SOUTH, 3 is WEST. Every other value,
     * including 0, negatives and anything above 3, gives NORTH, so an out-of-range facing never
     * fails.
     */
    static Direction dir(int f) {
        return switch (f) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /** Per-(tier, code) state cache. */
    private static final java.util.Map<Long, BlockState> CACHE = new java.util.HashMap<>();

    /** The block state for a placed cell code at the given tier. */
    public static BlockState state(int tier, int code) {
        // The tier fills the high 32 bits and the code fills the low 32 bits. The code is masked
        // first so a negative code can't sign-extend into the tier half. For example, tier 3 with
        // code -1 gives 0x00000003FFFFFFFF, whereas an unmasked -1 would set every bit and clash
        // across tiers.
        long key = ((long) tier << 32) | (code & 0xffffffffL);
        // HashMap isn't thread-safe, so the lookup, the palette calls and the insert all run under
        // one lock. Concurrent misses on the same key are therefore resolved and stored only once.
        synchronized (CACHE) {
            BlockState s = CACHE.get(key);
            if (s == null) {
                // Tier 6 tries the Milano palette first.
                s = tier == 6 ? MilanoBlocks.state(
                        InteriorPlan.mat(code),
                        dir(InteriorPlan.facing(code)), InteriorPlan.flag(code)) : null;
                // Any tier up to 3 reaches small, including 0 or negative tiers. Tiers 2 and below
                // pass true and get the skylark variants, so tier 3 alone gets the kestrel ones. A
                // tier-6 miss in the Milano palette skips this step.
                if (s == null && tier <= 3) {
                    s = small(tier <= 2, InteriorPlan.mat(code),
                            dir(InteriorPlan.facing(code)), InteriorPlan.flag(code));
                }
                // This is the fallback for all tiers. Tier 5 and up pass true and get the zenith
                // variants; tier 4 and below get the vanguard ones. For example, a DECK code at
                // tier 2 returns null from small and lands here, while a tier-6 code the Milano
                // palette misses comes here with zenith set.
                if (s == null) {
                    s = make(tier >= 5, InteriorPlan.mat(code),
                            dir(InteriorPlan.facing(code)), InteriorPlan.flag(code));
                }
                // Nothing ever removes entries, so each (tier, code) pair is resolved once and the
                // same state is returned for the life of the map.
                CACHE.put(key, s);
            }
            return s;
        }
    }

    /** The small-craft (tiers 1-3) palette; null for materials it doesn't
     *  cover, which then resolve through {@link #make}. */
    private static BlockState small(boolean skylark, IMat m, Direction f, int flag) {
        // Covers only the plating, bed, carpet, sofa and tank materials. Every other material
        // returns null so make supplies the shared furniture and fittings.
        return switch (m) {
            case PANEL -> (skylark ? InteriorRegistry.SKYLARK_PANEL
                    : InteriorRegistry.KESTREL_PANEL).get().defaultBlockState();
            case PANEL_B -> (skylark ? InteriorRegistry.SKYLARK_KICK
                    : InteriorRegistry.KESTREL_KICK).get().defaultBlockState();
            case STRIPE -> (skylark ? InteriorRegistry.SKYLARK_STRIPE
                    : InteriorRegistry.KESTREL_STRIPE).get().defaultBlockState();
            case RIB -> (skylark ? InteriorRegistry.SKYLARK_RIB
                    : InteriorRegistry.KESTREL_RIB).get().defaultBlockState();
            case CORE -> (skylark ? InteriorRegistry.SKYLARK_CORE
                    : InteriorRegistry.KESTREL_CORE).get().defaultBlockState();
            case CORE_FRAME -> (skylark ? InteriorRegistry.SKYLARK_CORE_FRAME
                    : InteriorRegistry.KESTREL_CORE_FRAME).get().defaultBlockState();
            // A flag of 1 places the bed's head half and any other flag places the foot half. Both
            // halves take the same facing from the code.
            case BED -> withFacing(skylark ? Blocks.BLUE_BED : Blocks.RED_BED, f)
                    .setValue(net.minecraft.world.level.block.state.properties
                            .BlockStateProperties.BED_PART,
                            flag == 1 ? net.minecraft.world.level.block.state
                                    .properties.BedPart.HEAD
                                    : net.minecraft.world.level.block.state
                                    .properties.BedPart.FOOT);
            case CARPET -> (skylark ? Blocks.BLUE_CARPET : Blocks.RED_CARPET).defaultBlockState();
            case SOFA -> withFacing(skylark ? Blocks.BIRCH_STAIRS : Blocks.CRIMSON_STAIRS, f);
            case TANK -> Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
            default -> null; // everything else falls through to make
        };
    }

    /**
     * This is a switch expression over IMat with no default, so it must name every constant. A new
     * material won't compile until it gets a case here. zenith only changes the per-class plating,
     * bed, carpet and tank blocks.
     */
    private static BlockState make(boolean zenith, IMat m, Direction f, int flag) {
        return switch (m) {
            // Per-class plating.
            case PANEL -> (zenith ? InteriorRegistry.ZENITH_PANEL
                    : InteriorRegistry.VANGUARD_PANEL).get().defaultBlockState();
            case PANEL_B -> (zenith ? InteriorRegistry.ZENITH_KICK
                    : InteriorRegistry.VANGUARD_KICK).get().defaultBlockState();
            case STRIPE -> (zenith ? InteriorRegistry.ZENITH_STRIPE
                    : InteriorRegistry.VANGUARD_STRIPE).get().defaultBlockState();
            case RIB -> (zenith ? InteriorRegistry.ZENITH_RIB
                    : InteriorRegistry.VANGUARD_RIB).get().defaultBlockState();
            case CORE -> (zenith ? InteriorRegistry.ZENITH_CORE
                    : InteriorRegistry.VANGUARD_CORE).get().defaultBlockState();
            case CORE_FRAME -> (zenith ? InteriorRegistry.ZENITH_CORE_FRAME
                    : InteriorRegistry.VANGUARD_CORE_FRAME).get().defaultBlockState();
            case BED -> withFacing(zenith ? Blocks.ORANGE_BED : Blocks.CYAN_BED, f)
                    .setValue(net.minecraft.world.level.block.state.properties
                            .BlockStateProperties.BED_PART,
                            flag == 1 ? net.minecraft.world.level.block.state
                                    .properties.BedPart.HEAD
                                    : net.minecraft.world.level.block.state
                                    .properties.BedPart.FOOT);
            case CARPET -> (zenith ? Blocks.ORANGE_CARPET : Blocks.CYAN_CARPET).defaultBlockState();
            // The sofa uses the same stairs for both classes, so zenith has no effect here.
            case SOFA -> withFacing(Blocks.WARPED_STAIRS, f);
            case TANK -> (zenith ? Blocks.LIGHT_BLUE_STAINED_GLASS
                    : Blocks.PURPLE_STAINED_GLASS).defaultBlockState();

            // NONE and AIR both clear the cell to air.
            case NONE, AIR -> Blocks.AIR.defaultBlockState();
            case DECK -> InteriorRegistry.DECK.get().defaultBlockState();
            case GRATE -> InteriorRegistry.GRATE.get().defaultBlockState();
            case CEILING -> InteriorRegistry.CEILING.get().defaultBlockState();
            case LIGHT -> InteriorRegistry.LIGHT.get().defaultBlockState();
            case VIEWPORT -> InteriorRegistry.VIEWPORT.get().defaultBlockState();
            case HAZARD -> InteriorRegistry.HAZARD.get().defaultBlockState();
            case HELM -> withFacing(InteriorRegistry.HELM.get(), f);
            case CONSOLE -> withFacing(InteriorRegistry.CONSOLE.get(), f);
            case HATCH -> InteriorRegistry.HATCH.get().defaultBlockState();
            // SEAT and STAIRS produce the identical state; only the material code tells them
            // apart.
            case SEAT -> withFacing(Blocks.POLISHED_DEEPSLATE_STAIRS, f);
            case STAIRS -> withFacing(Blocks.POLISHED_DEEPSLATE_STAIRS, f);
            // A top-half slab makes the table surface sit at the upper half of the cell.
            case TABLE -> Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.state.properties
                                    .BlockStateProperties.SLAB_TYPE,
                            net.minecraft.world.level.block.state.properties.SlabType.TOP);
            case COUNTER -> Blocks.SMOOTH_STONE.defaultBlockState();
            case BARS -> Blocks.IRON_BARS.defaultBlockState();
            // The three chain materials differ only in the AXIS value. The facing and flag are
            // ignored for them.
            case CHAIN_Y -> Blocks.CHAIN.defaultBlockState().setValue(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS,
                    Direction.Axis.Y);
            case CHAIN_X -> Blocks.CHAIN.defaultBlockState().setValue(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS,
                    Direction.Axis.X);
            case CHAIN_Z -> Blocks.CHAIN.defaultBlockState().setValue(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS,
                    Direction.Axis.Z);
            case LADDER -> withFacing(Blocks.LADDER, f);

            // The bunk frame is an iron trapdoor set to its top half and turned by the cell's
            // facing.
            case BUNK_FRAME -> withFacing(Blocks.IRON_TRAPDOOR, f)
                    .setValue(net.minecraft.world.level.block.state.properties
                                    .BlockStateProperties.HALF,
                            net.minecraft.world.level.block.state.properties.Half.TOP);
            // Two materials share this branch, so m picks the block. A flag of 1 gives the LEFT
            // half of a double chest, 2 gives the RIGHT half, and any other flag gives a single
            // chest.
            case CHEST, TRAPPED_CHEST -> withFacing(
                    m == IMat.CHEST ? Blocks.CHEST : Blocks.TRAPPED_CHEST, f)
                    .setValue(net.minecraft.world.level.block.ChestBlock.TYPE,
                            flag == 1 ? net.minecraft.world.level.block.state
                                    .properties.ChestType.LEFT
                                    : flag == 2 ? net.minecraft.world.level.block
                                            .state.properties.ChestType.RIGHT
                                    : net.minecraft.world.level.block.state
                                            .properties.ChestType.SINGLE);
            // The barrel takes the six-way FACING property, but f always comes from dir. That
            // means it is only ever horizontal, and a barrel never faces up or down.
            case BARREL -> Blocks.BARREL.defaultBlockState().setValue(
                    net.minecraft.world.level.block.state.properties
                            .BlockStateProperties.FACING, f);
            case SMOKER -> withFacing(Blocks.SMOKER, f);
            case FURNACE -> withFacing(Blocks.FURNACE, f);
            case BLAST_FURNACE -> withFacing(Blocks.BLAST_FURNACE, f);
            // A full water cauldron.
            case CAULDRON -> Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL, 3);
            // The grindstone stands on the floor.
            case CRAFTING -> Blocks.CRAFTING_TABLE.defaultBlockState();
            case SMITHING -> Blocks.SMITHING_TABLE.defaultBlockState();
            case ANVIL -> withFacing(Blocks.ANVIL, f);
            // The grindstone is attached to the floor and turned by the cell's facing.
            case GRINDSTONE -> withFacing(Blocks.GRINDSTONE, f)
                    .setValue(net.minecraft.world.level.block.state.properties
                            .BlockStateProperties.ATTACH_FACE,
                            net.minecraft.world.level.block.state.properties
                                    .AttachFace.FLOOR);
            case BREWING -> Blocks.BREWING_STAND.defaultBlockState();
            case BOOKSHELF -> Blocks.BOOKSHELF.defaultBlockState();
            case LECTERN -> withFacing(Blocks.LECTERN, f);
            case JUKEBOX -> Blocks.JUKEBOX.defaultBlockState();
            // A potted fern fills the whole plant cell; no separate pot block is placed.
            case PLANT -> Blocks.POTTED_FERN.defaultBlockState();
            case CARPET_B -> Blocks.GRAY_CARPET.defaultBlockState();
            case LANTERN -> Blocks.LANTERN.defaultBlockState();
            case COPPER -> Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
            case RED_LIGHT -> Blocks.SHROOMLIGHT.defaultBlockState();
            case STONECUTTER -> withFacing(Blocks.STONECUTTER, f);
            case LOOM -> withFacing(Blocks.LOOM, f);
            // The turret station's TURRET property comes from the flag's low bit.
            case TURRET_STATION -> withFacing(InteriorRegistry.TURRET_STATION.get(), f)
                    .setValue(TurretStationBlock.TURRET,
                            flag & 1);
            // Module bays: the material picks the bay type.
            case BAY_REACTOR, BAY_ENGINE, BAY_SHIELD, BAY_WEAPONS, BAY_CARGO,
                 BAY_JUMP, BAY_HULL -> withFacing(InteriorRegistry
                    .bay(ShipStations.Bay.values()[m.bay()]).get(), f);
        };
    }

    /**
     * Starts from the block's default state and sets only HORIZONTAL_FACING. The block must have
     * that property, and any other properties keep their defaults unless the caller sets them
     * afterwards.
     */
    private static BlockState withFacing(net.minecraft.world.level.block.Block b, Direction f) {
        return b.defaultBlockState().setValue(
                net.minecraft.world.level.block.state.properties.BlockStateProperties
                        .HORIZONTAL_FACING, f);
    }
}
