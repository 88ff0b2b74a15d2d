/*
 * Turns coordinates in a bureau zone into block states by reading the zone's HqGrid code at that
 * spot. install hands two lookups to BureauHooks: at for the building grid and shaftAt for the
 * lift shafts, and both return null where the world block should be left alone. In at, panes, bars
 * and fences are rebuilt on every call from the codes of their four horizontal neighbours, through
 * joined and joins. Every other code goes through build once and is kept in a shared concurrent
 * cache keyed by the full code, so its facing, up and value bits each produce a separate cached
 * state.
 */
package com.melmelix.bureau.interior;

import com.melmelix.bureau.BureauHooks;
import com.melmelix.bureau.BureauLayout;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Translates the HQ grid codes into actual block states.
 *
 * <p>Panes, bars and fences are joined to their neighbours in the grid, so they form seamless
 * runs. All other states are built once per code and cached.
 */
public final class HqInterior {

    /**
     * Only static members; the class is never instantiated.
     */
    private HqInterior() {}

    /**
     * Keyed by the whole code rather than its kind, so two stairs that differ only in facing get
     * separate entries. Connecting kinds never land here, because their state depends on their
     * neighbours.
     */
    private static final ConcurrentHashMap<Integer, BlockState> CACHE = new ConcurrentHashMap<>();
    /**
     * build indexes this array with HqCodes.facing(code), so that value must lie in 0..3 for every
     * cached code, including kinds that ignore facing; 0 gives NORTH and 2 gives SOUTH.
     */
    private static final Direction[] DIRS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Both hooks are static method references, so they share CACHE and DIRS with every other
     * caller.
     */
    public static void install() {
        BureauHooks.setInterior(HqInterior::at);
        BureauHooks.setShafts(HqInterior::shaftAt);
    }

    /**
     * Block state for the lift shafts: air inside a shaft, a lift door leaf in a door opening,
     * null everywhere else.
     */
    public static BlockState shaftAt(int x, int y, int z) {
        // Only two shaft codes are acted on: 0 marks the inside of a shaft and 1 marks a possible
        // door cell.
        int code = HqShafts.code(x, y, z);

        // Shaft interiors are carved out to air.
        if (code == 0) return Blocks.AIR.defaultBlockState();
        // Any other code leaves the existing block in place.
        if (code != 1) return null;

        // As used below, hit[0] is a shaft id and hit[1] an index into that shaft's floors array.
        int[] hit = HqShafts.doorAt(x, y, z);
        HqShafts.Shaft shaft = hit == null ? null : HqShafts.byId(hit[0]);
        // A cell marked 1 with no door hit, or with an unknown shaft id, is left untouched rather
        // than being made air.
        if (shaft == null) return null;
        // Face 0 points the leaf NORTH and any other value points it SOUTH. ROW counts from one
        // block above the floor entry, so with a floor at 64 the cell y=65 is row 0 and y=66 is
        // row 1. rightLeaf(x) picks which half of the pair this column shows.
        return HqInteriorRegistry.LIFT_DOOR.get().defaultBlockState()
                .setValue(HqLiftDoorBlock.FACING, shaft.face == 0
                        ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH)
                .setValue(HqLiftDoorBlock.RIGHT, shaft.rightLeaf(x))
                .setValue(HqLiftDoorBlock.ROW, y - shaft.floors[hit[1]] - 1);
    }

    /**
     * Returns null outside the zone footprint, a per-call state for connecting kinds, and
     * otherwise the cached state for the code.
     */
    public static BlockState at(BureauLayout.Zone zone, int x, int y, int z) {
        HqGrid grid = HqPlan.grid(zone);
        int code = grid.world(x, y, z);

        if (code == HqCodes.NONE) return null;            // outside the footprint: don't touch

        int kind = HqCodes.kind(code);

        // These five kinds skip the cache, because the same code needs different side connections
        // at different spots.
        if (kind == HqCodes.PANE || kind == HqCodes.AMBER_PANE || kind == HqCodes.BROWN_PANE
                || kind == HqCodes.BARS || kind == HqCodes.FENCE) {
            return joined(grid, code, x, y, z);
        }

        // The get and put are not one atomic step, so two threads can build the same code at once.
        // build depends only on the code, so whichever put wins stores an equal state.
        BlockState state = CACHE.get(code);
        if (state == null) {
            state = build(code);
            CACHE.put(code, state);
        }
        return state;
    }

    /**
     * Any kind that is not one of the three panes or bars falls through to the dark oak fence.
     * Each side follows the Minecraft axes: north is z-1, east x+1, south z+1 and west x-1. All
     * four blocks share the CrossCollisionBlock side properties.
     */
    private static BlockState joined(HqGrid grid, int code, int x, int y, int z) {
        int kind = HqCodes.kind(code);
        Block block = kind == HqCodes.PANE ? Blocks.GLASS_PANE
                : kind == HqCodes.AMBER_PANE ? Blocks.ORANGE_STAINED_GLASS_PANE
                : kind == HqCodes.BROWN_PANE ? Blocks.BROWN_STAINED_GLASS_PANE
                : kind == HqCodes.BARS ? Blocks.IRON_BARS : Blocks.DARK_OAK_FENCE;

        return block.defaultBlockState()
                .setValue(CrossCollisionBlock.NORTH, joins(kind, grid.world(x, y, z - 1)))
                .setValue(CrossCollisionBlock.EAST, joins(kind, grid.world(x + 1, y, z)))
                .setValue(CrossCollisionBlock.SOUTH, joins(kind, grid.world(x, y, z + 1)))
                .setValue(CrossCollisionBlock.WEST, joins(kind, grid.world(x - 1, y, z)));
    }

    /**
     * self is a kind, but other is a full neighbour code, because isProp and solid are given the
     * code. Air, light, props, ladders, chains, lanterns and anything of kind NONE never connect,
     * whichever kind self is.
     */
    private static boolean joins(int self, int other) {
        int k = HqCodes.kind(other);

        if (k == HqCodes.NONE || k == HqCodes.AIR || k == HqCodes.LIGHT || HqCodes.isProp(other)
                || k == HqCodes.LADDER || k == HqCodes.CHAIN || k == HqCodes.LANTERN) {
            return false;
        }

        // A fence connects to another fence, or to a neighbour that solid reports as solid and
        // that is none of the pane or bar kinds. Kinds whose names contain stairs, slab or door
        // are also left out, so a fence next to glass stands alone.
        if (self == HqCodes.FENCE) {
            return k == HqCodes.FENCE || (k != HqCodes.PANE && k != HqCodes.BARS
                    && k != HqCodes.AMBER_PANE && k != HqCodes.BROWN_PANE && HqCodes.solid(other)
                    && !HqCodes.name(k).contains("stairs") && !HqCodes.name(k).contains("slab")
                    && !HqCodes.name(k).contains("door"));
        }

        // Panes and bars never connect to fences, which matches the fence branch above in the
        // other direction.
        if (k == HqCodes.FENCE) return false;

        // Panes and bars use the same solid test but also skip kinds named with carpet; other pane
        // or bar neighbours connect only when solid reports them solid. The tests match on the
        // kind's name, so a new kind joins or not by the words in its name.
        return HqCodes.solid(other) && !HqCodes.name(k).contains("stairs")
                && !HqCodes.name(k).contains("slab") && !HqCodes.name(k).contains("door")
                && !HqCodes.name(k).contains("carpet");
    }

    /**
     * facing and up are decoded for every code before the kind checks, even for kinds that ignore
     * them. Any kind not matched below falls through to air, and that air is cached like any other
     * result.
     */
    private static BlockState build(int code) {
        int kind = HqCodes.kind(code);
        Direction facing = DIRS[HqCodes.facing(code)];
        boolean up = HqCodes.up(code);

        if (kind == HqCodes.AIR) return Blocks.AIR.defaultBlockState();
        // The emblem check comes before the prop check and the plain kind comparisons. PART is the
        // offset from the EMBLEM base kind, so kind EMBLEM+3 becomes part 3.
        if (HqCodes.isEmblem(code)) {
            return HqInteriorRegistry.EMBLEM.get().defaultBlockState()
                    .setValue(HqEmblemBlock.PART, kind - HqCodes.EMBLEM);
        }
        if (HqCodes.isProp(code)) {
            // KIND is likewise the offset from the PROP base, and only props and lift panels among
            // the mod's own blocks take a facing.
            return HqInteriorRegistry.PROP.get().defaultBlockState()
                    .setValue(HqPropBlock.KIND, kind - HqCodes.PROP)
                    .setValue(HqPropBlock.FACING, facing);
        }

        if (kind == HqCodes.TZ_CREAM) return HqInteriorRegistry.TERRAZZO_CREAM.get().defaultBlockState();
        if (kind == HqCodes.TZ_BROWN) return HqInteriorRegistry.TERRAZZO_BROWN.get().defaultBlockState();
        if (kind == HqCodes.TZ_RUST) return HqInteriorRegistry.TERRAZZO_RUST.get().defaultBlockState();
        if (kind == HqCodes.WALL) return HqInteriorRegistry.WALL.get().defaultBlockState();
        if (kind == HqCodes.WALL_PANEL) return HqInteriorRegistry.WALL_PANEL.get().defaultBlockState();
        if (kind == HqCodes.VENEER) return HqInteriorRegistry.VENEER.get().defaultBlockState();
        if (kind == HqCodes.VENEER_LIGHT) return HqInteriorRegistry.VENEER_LIGHT.get().defaultBlockState();
        if (kind == HqCodes.VENEER_DARK) return HqInteriorRegistry.VENEER_DARK.get().defaultBlockState();
        if (kind == HqCodes.CEIL_LIGHT) return HqInteriorRegistry.CEILING_LIGHT.get().defaultBlockState();
        if (kind == HqCodes.DOME_LIGHT) return HqInteriorRegistry.DOME_LIGHT.get().defaultBlockState();
        if (kind == HqCodes.SHELL) return HqInteriorRegistry.SHELL.get().defaultBlockState();
        if (kind == HqCodes.BRASS) return HqInteriorRegistry.BRASS.get().defaultBlockState();
        if (kind == HqCodes.RECORDS) return HqInteriorRegistry.RECORDS.get().defaultBlockState();
        if (kind == HqCodes.LIFT) return HqInteriorRegistry.LIFT.get().defaultBlockState();
        if (kind == HqCodes.LIFT_PANEL) return HqInteriorRegistry.LIFT_PANEL.get().defaultBlockState()
                .setValue(HqLiftPanelBlock.FACING, facing);
        if (kind == HqCodes.GLASS) return Blocks.GLASS.defaultBlockState();
        if (kind == HqCodes.TINTED) return Blocks.TINTED_GLASS.defaultBlockState();
        if (kind == HqCodes.BOOKSHELF) return Blocks.BOOKSHELF.defaultBlockState();
        if (kind == HqCodes.CHISELED) {
            BlockState shelf = Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing);
            // Every slot is filled except index 4. With the vanilla shelf's six slots, that shows
            // five books with a gap in the bottom row.
            for (int i = 0; i < ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.size(); i++) {
                shelf = shelf.setValue(ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.get(i), i != 4);
            }
            return shelf;
        }
        if (kind == HqCodes.LADDER) {
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
        }
        if (kind == HqCodes.CARPET_BROWN) return Blocks.BROWN_CARPET.defaultBlockState();
        if (kind == HqCodes.CARPET_ORANGE) return Blocks.ORANGE_CARPET.defaultBlockState();
        if (kind == HqCodes.CARPET_GREEN) return Blocks.GREEN_CARPET.defaultBlockState();
        if (kind == HqCodes.CARPET_RED) return Blocks.RED_CARPET.defaultBlockState();
        if (kind == HqCodes.CARPET_YELLOW) return Blocks.YELLOW_CARPET.defaultBlockState();
        // The up bit selects the upper-half, upside-down stair shape.
        if (kind == HqCodes.OAK_STAIRS) return stairs(Blocks.DARK_OAK_STAIRS, facing, up);
        if (kind == HqCodes.SPRUCE_STAIRS) return stairs(Blocks.SPRUCE_STAIRS, facing, up);
        if (kind == HqCodes.CREAM_STAIRS) return stairs(Blocks.SMOOTH_SANDSTONE_STAIRS, facing, up);
        // For slabs the value field overrides the up bit: 1 gives a double slab whatever up says.
        if (kind == HqCodes.OAK_SLAB) return slab(Blocks.DARK_OAK_SLAB, up, HqCodes.value(code));
        if (kind == HqCodes.CREAM_SLAB) return slab(Blocks.SMOOTH_SANDSTONE_SLAB, up, HqCodes.value(code));
        if (kind == HqCodes.SPRUCE_SLAB) return slab(Blocks.SPRUCE_SLAB, up, HqCodes.value(code));
        if (kind == HqCodes.CREAM) return Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        if (kind == HqCodes.CREAM_CUT) return Blocks.CUT_SANDSTONE.defaultBlockState();
        if (kind == HqCodes.DARK_OAK) return Blocks.DARK_OAK_PLANKS.defaultBlockState();
        if (kind == HqCodes.SPRUCE) return Blocks.SPRUCE_PLANKS.defaultBlockState();
        if (kind == HqCodes.STRIPPED_LOG) {
            // Value 1 gives an east-west log and 2 a north-south log; 0 and any other value give
            // an upright one.
            Direction.Axis axis = switch (HqCodes.value(code)) {
                case 1 -> Direction.Axis.X;
                case 2 -> Direction.Axis.Z;
                default -> Direction.Axis.Y;
            };
            return Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
        }
        if (kind == HqCodes.QUARTZ_PILLAR) return Blocks.QUARTZ_PILLAR.defaultBlockState();
        if (kind == HqCodes.WHITE) return Blocks.WHITE_CONCRETE.defaultBlockState();
        if (kind == HqCodes.GRAY) return Blocks.GRAY_CONCRETE.defaultBlockState();
        if (kind == HqCodes.BLACK) return Blocks.BLACK_CONCRETE.defaultBlockState();
        if (kind == HqCodes.BROWN_CONCRETE) return Blocks.BROWN_CONCRETE.defaultBlockState();
        if (kind == HqCodes.DEEPSLATE) return Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        if (kind == HqCodes.DEEP_TILE) return Blocks.DEEPSLATE_TILES.defaultBlockState();
        if (kind == HqCodes.IRON) return Blocks.IRON_BLOCK.defaultBlockState();
        if (kind == HqCodes.IRON_DOOR) return door(Blocks.IRON_DOOR, facing, up);
        if (kind == HqCodes.OAK_DOOR) return door(Blocks.DARK_OAK_DOOR, facing, up);
        if (kind == HqCodes.COPPER) return Blocks.WAXED_CUT_COPPER.defaultBlockState();
        if (kind == HqCodes.COPPER_GRATE) return Blocks.WAXED_COPPER_GRATE.defaultBlockState();
        // The bulb is fixed in its lit state, and so is the redstone lamp further down.
        if (kind == HqCodes.COPPER_BULB) return Blocks.WAXED_COPPER_BULB.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true);
        if (kind == HqCodes.LANTERN) {
            // up chooses a lantern hung from the ceiling over one standing on the floor.
            return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, up);
        }
        if (kind == HqCodes.CHAIN) return Blocks.CHAIN.defaultBlockState();
        if (kind == HqCodes.LIGHT) {
            // Value 1 gives the dimmer level 10; every other value, including 0, gives full level
            // 15.
            return Blocks.LIGHT.defaultBlockState()
                    .setValue(LightBlock.LEVEL, HqCodes.value(code) == 1 ? 10 : 15);
        }
        if (kind == HqCodes.POTTED_FERN) return Blocks.POTTED_FERN.defaultBlockState();

        if (kind == HqCodes.BARREL) {
            // Barrels always open upward, whatever the facing bits say.
            return Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
        }
        if (kind == HqCodes.SMITHING) return Blocks.SMITHING_TABLE.defaultBlockState();
        if (kind == HqCodes.GRINDSTONE) return Blocks.GRINDSTONE.defaultBlockState();
        if (kind == HqCodes.ANVIL) return Blocks.ANVIL.defaultBlockState();
        if (kind == HqCodes.CAULDRON) return Blocks.CAULDRON.defaultBlockState();
        if (kind == HqCodes.BREWING) return Blocks.BREWING_STAND.defaultBlockState();
        if (kind == HqCodes.LECTERN) {
            return Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        if (kind == HqCodes.LIGHTNING_ROD) return Blocks.LIGHTNING_ROD.defaultBlockState();
        if (kind == HqCodes.CRAFTER) return Blocks.CRAFTER.defaultBlockState();
        if (kind == HqCodes.SCAFFOLD) return Blocks.SCAFFOLDING.defaultBlockState();
        if (kind == HqCodes.REDSTONE_LAMP) return Blocks.REDSTONE_LAMP.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true);

        if (kind == HqCodes.AMETHYST) return Blocks.AMETHYST_BLOCK.defaultBlockState();
        if (kind == HqCodes.CANDLE) return Blocks.WHITE_CANDLE.defaultBlockState();
        if (kind == HqCodes.SHROOM) return Blocks.SHROOMLIGHT.defaultBlockState();
        // Both trapdoor kinds share the helper below, and the up bit picks the top half of the
        // block.
        if (kind == HqCodes.TRAPDOOR) return trapdoor(Blocks.DARK_OAK_TRAPDOOR, facing, up);
        if (kind == HqCodes.SPRUCE_TRAPDOOR) return trapdoor(Blocks.SPRUCE_TRAPDOOR, facing, up);
        if (kind == HqCodes.CAKE) return Blocks.CAKE.defaultBlockState();

        if (kind == HqCodes.SMOKER) {
            return Blocks.SMOKER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        if (kind == HqCodes.DECOR_POT) return Blocks.DECORATED_POT.defaultBlockState();
        if (kind == HqCodes.BELL) return Blocks.BELL.defaultBlockState();
        if (kind == HqCodes.TARGET) return Blocks.TARGET.defaultBlockState();
        if (kind == HqCodes.OBSERVER) return Blocks.OBSERVER.defaultBlockState();
        if (kind == HqCodes.PISTON) return Blocks.PISTON.defaultBlockState();
        if (kind == HqCodes.BLAST) {
            return Blocks.BLAST_FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        if (kind == HqCodes.END_ROD) return Blocks.END_ROD.defaultBlockState();
        if (kind == HqCodes.SEA_LANTERN) return Blocks.SEA_LANTERN.defaultBlockState();
        if (kind == HqCodes.CRYING) return Blocks.CRYING_OBSIDIAN.defaultBlockState();

        // Unrecognised kinds become air instead of failing.
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * top gives Half.TOP, the upside-down stair used under ceilings and ledges.
     */
    private static BlockState stairs(Block block, Direction facing, boolean top) {
        return block.defaultBlockState()
                .setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    /**
     * value is tested first, so top matters only when value is not 1.
     */
    private static BlockState slab(Block block, boolean top, int value) {
        return block.defaultBlockState().setValue(SlabBlock.TYPE,
                value == 1 ? SlabType.DOUBLE : (top ? SlabType.TOP : SlabType.BOTTOM));
    }

    /**
     * Each code gives a single door half, with hinge and open state left at their defaults. A
     * whole door therefore needs a lower cell and an upper cell, matching in kind and facing, with
     * up set only on the upper one.
     */
    private static BlockState door(Block block, Direction facing, boolean upper) {
        return block.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
    }

    /**
     * Half.TOP hangs the closed trapdoor flush with the top of its block rather than the bottom.
     */
    private static BlockState trapdoor(Block block, Direction facing, boolean top) {
        return block.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, facing)
                .setValue(TrapDoorBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }
}
