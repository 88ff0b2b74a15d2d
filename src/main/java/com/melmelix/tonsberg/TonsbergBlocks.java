/*
 * Turns the compact integer block codes of a module layout into Minecraft block states and places
 * them in a level. build clips the module's rotated world box to the given bounding box, maps each
 * world column back to module-local coordinates with TonsbergLayout.unrotate, and writes the state
 * from state for each non-zero cell. It then extends foundation columns down to solid ground.
 * state reads the code, facing, top flag and extra value from each packed cell and turns the
 * facing by the part's rotation, so block orientation stays consistent with the positions computed
 * by world and box. The only shared state is the code-to-block table, which block fills on its
 * first call.
 */
package com.melmelix.tonsberg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class TonsbergBlocks {
    private TonsbergBlocks() {}

    /**
     * Code-to-block table indexed by code, filled once by block on its first call. Index 0 stays
     * null.
     */
    private static Block[] blocks;

    /**
     * Resolves a code to its block. Codes outside 1–66 and the null slot at index 0 fall back to
     * air, so block(0) and block(67) both return Blocks.AIR, the same block that code 1 names.
     */
    private static Block block(int code) {
        if (blocks == null) {
            // Sized 67 so that codes 1 to 66 index the array directly.
            Block[] resolved = new Block[67];
            resolved[1] = Blocks.AIR;
            resolved[2] = Blocks.COBBLESTONE;
            resolved[3] = Blocks.MOSSY_COBBLESTONE;
            resolved[4] = Blocks.STONE_BRICKS;
            resolved[5] = Blocks.MOSSY_STONE_BRICKS;
            resolved[6] = Blocks.CRACKED_STONE_BRICKS;
            resolved[7] = Blocks.POLISHED_ANDESITE;
            resolved[8] = Blocks.GRAVEL;
            resolved[9] = Blocks.DIRT_PATH;
            resolved[10] = Blocks.CALCITE;
            resolved[11] = Blocks.DARK_OAK_LOG;
            resolved[12] = Blocks.SPRUCE_LOG;
            resolved[13] = Blocks.STRIPPED_DARK_OAK_LOG;
            resolved[14] = Blocks.DARK_OAK_PLANKS;
            resolved[15] = Blocks.SPRUCE_PLANKS;
            resolved[16] = Blocks.DEEPSLATE_TILES;
            resolved[17] = Blocks.DEEPSLATE_TILE_STAIRS;
            resolved[18] = Blocks.DEEPSLATE_TILE_SLAB;
            resolved[19] = Blocks.DARK_OAK_STAIRS;
            resolved[20] = Blocks.DARK_OAK_SLAB;
            resolved[21] = Blocks.SPRUCE_STAIRS;
            resolved[22] = Blocks.STONE_BRICK_STAIRS;
            resolved[23] = Blocks.BRICKS;
            resolved[24] = Blocks.COBBLESTONE_WALL;
            resolved[25] = Blocks.DARK_OAK_FENCE;
            resolved[26] = Blocks.SPRUCE_FENCE;
            resolved[27] = Blocks.GLASS_PANE;
            resolved[28] = Blocks.SPRUCE_DOOR;
            resolved[29] = Blocks.DARK_OAK_DOOR;
            resolved[30] = Blocks.LANTERN;
            resolved[31] = Blocks.CAMPFIRE;
            resolved[32] = Blocks.BELL;
            resolved[33] = Blocks.CANDLE;
            resolved[34] = Blocks.RED_CARPET;
            resolved[35] = Blocks.BOOKSHELF;
            resolved[36] = Blocks.BARREL;
            resolved[37] = Blocks.SMOKER;
            resolved[38] = Blocks.CRAFTING_TABLE;
            resolved[39] = Blocks.RED_BED;
            resolved[40] = Blocks.FARMLAND;
            resolved[41] = Blocks.WHEAT;
            resolved[42] = Blocks.CARROTS;
            resolved[43] = Blocks.POTATOES;
            resolved[44] = Blocks.WATER;
            resolved[45] = Blocks.COMPOSTER;
            resolved[46] = Blocks.HAY_BLOCK;
            resolved[47] = Blocks.DIRT;
            resolved[48] = Blocks.MUD_BRICKS;
            resolved[49] = Blocks.PACKED_MUD;
            resolved[50] = Blocks.DARK_OAK_WOOD;
            resolved[51] = Blocks.BROWN_TERRACOTTA;
            resolved[52] = Blocks.MOSS_BLOCK;
            resolved[53] = Blocks.GREEN_TERRACOTTA;
            resolved[54] = Blocks.SHROOMLIGHT;
            resolved[55] = Blocks.CHISELED_STONE_BRICKS;
            resolved[56] = Blocks.STONE_BRICK_SLAB;
            resolved[57] = Blocks.DEEPSLATE_BRICKS;
            resolved[58] = Blocks.CHAIN;
            resolved[59] = Blocks.LIGHTNING_ROD;
            resolved[60] = Blocks.SPRUCE_PRESSURE_PLATE;
            resolved[61] = Blocks.COBWEB;
            resolved[62] = Blocks.POLISHED_DEEPSLATE;
            resolved[63] = Blocks.STRIPPED_SPRUCE_LOG;
            resolved[64] = Blocks.COBBLESTONE_SLAB;
            resolved[65] = Blocks.POTTED_FERN;
            resolved[66] = Blocks.CHEST;
            // The table is published only once it is completely filled, so a reader never sees a
            // half-filled table through this field.
            blocks = resolved;
        }
        Block resolved = code > 0 && code < 67 ? blocks[code] : null;
        return resolved == null ? Blocks.AIR : resolved;
    }

    /**
     * Maps facing units 1–4 to the horizontal directions clockwise from north. Any other value,
     * including 0, yields UP, which is why callers in state substitute a default for 0 before
     * calling when the block needs a horizontal facing.
     */
    static Direction dir(int f) {
        switch (f) {
            case 1: return Direction.NORTH;
            case 2: return Direction.EAST;
            case 3: return Direction.SOUTH;
            case 4: return Direction.WEST;
            default: return Direction.UP;
        }
    }

    /**
     * Codes counted as full blocks that fences and panes connect to. For example, 4 (stone bricks)
     * and 35 (bookshelf) count, but 8 (gravel), 47 (dirt) and 52 (moss) do not.
     */
    static boolean solid(int b) {
        switch (b) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 23:
            case 35:
            case 36:
            case 37:
            case 38:
            case 46:
            case 48:
            case 49:
            case 50:
            case 55:
            case 57:
            case 62:
            case 63:
                return true;
            default:
                return false;
        }
    }

    /** Whether a fence or pane should open its side towards b (the same block, a solid block, or fence to fence). */
    private static boolean joins(int afence, int b) {
        if (b == afence) return true;
        if (solid(b)) return true;
        // Only the two fence codes, 25 and 26, cross-connect. For example, a glass pane (27)
        // beside a dark oak fence (25) fails all three tests and stays closed on that side.
        boolean a = afence == 26 || afence == 25;
        return a && (b == 26 || b == 25);
    }

    /**
     * Builds the state for packed value v at local cell (lx, ly, lz). Cases not listed keep the
     * default state.
     */
    public static BlockState state(TonsbergLayout.Part part, int v, int lx, int ly, int lz) {
        int b = TonsbergLayout.code(v);
        int rot = part.rot();
        Block blk = block(b);
        BlockState st = blk.defaultBlockState();
        // wf is the cell's facing after applying the part's rotation, where 0 means no horizontal
        // facing.
        int wf = TonsbergLayout.turn(TonsbergLayout.facing(v), rot);
        boolean upper = TonsbergLayout.top(v);
        int meta = TonsbergLayout.extra(v);

        switch (b) {
            case 11:
            case 12:
            case 13:
            case 50:
            case 63: {
                // Facing 0 gives a vertical log. East or west (2, 4) lays it along X, and every
                // other value lays it along Z.
                Direction.Axis axis = wf == 0 ? Direction.Axis.Y
                    : (wf == 2 || wf == 4) ? Direction.Axis.X : Direction.Axis.Z;
                st = st.setValue(RotatedPillarBlock.AXIS, axis);
                break;
            }
            case 17:
            case 19:
            case 21:
            case 22: {
                // Stairs with no facing default to north (1). The top flag selects an upside-down
                // stair.
                st = st.setValue(StairBlock.FACING, dir(wf == 0 ? 1 : wf))
                       .setValue(StairBlock.HALF, upper ? Half.TOP : Half.BOTTOM);
                break;
            }
            case 18:
            case 20:
            case 56:
            case 64: {
                // The top flag puts the slab in the upper half. A double slab is never produced
                // here.
                st = st.setValue(SlabBlock.TYPE, upper ? SlabType.TOP : SlabType.BOTTOM);
                break;
            }
            case 27:
            case 26:
            case 25: {
                // Open every side towards a neighbour this post joins with.
                for (int s = 1; s <= 4; s++) {
                    // Neighbours are looked up on the same layer ly only.
                    int other = TonsbergLayout.code(TonsbergLayout.at(part,
                        lx + TonsbergLayout.dx(s), ly, lz + TonsbergLayout.dz(s)));
                    if (joins(b, other)) {
                        switch (TonsbergLayout.turn(s, rot)) {
                            case 1: st = st.setValue(CrossCollisionBlock.NORTH, true); break;
                            case 2: st = st.setValue(CrossCollisionBlock.EAST, true); break;
                            case 3: st = st.setValue(CrossCollisionBlock.SOUTH, true); break;
                            default: st = st.setValue(CrossCollisionBlock.WEST, true); break;
                        }
                    }
                }
                break;
            }
            case 28:
            case 29: {
                // Doors and the other facing blocks below default to south (3) when wf is 0. The
                // top flag chooses the door half, so a full door needs two cells, one with each
                // flag.
                st = st.setValue(DoorBlock.FACING, dir(wf == 0 ? 3 : wf))
                       .setValue(DoorBlock.HALF, upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
                break;
            }
            case 30:
                // The top flag marks a lantern hanging from the block above rather than standing
                // on the one below.
                st = st.setValue(LanternBlock.HANGING, upper);
                break;
            case 31:
                st = st.setValue(CampfireBlock.FACING, dir(wf == 0 ? 3 : wf))
                       .setValue(CampfireBlock.SIGNAL_FIRE, false).setValue(CampfireBlock.LIT, true);
                break;
            case 32:
                st = st.setValue(BellBlock.FACING, dir(wf == 0 ? 3 : wf));
                break;
            case 33:
                // The extra value is clamped to the range the candle count accepts. For example,
                // meta 0 becomes 1 and meta 9 becomes 4.
                st = st.setValue(CandleBlock.CANDLES, Math.max(1, Math.min(4, meta)))
                       .setValue(CandleBlock.LIT, true);
                break;
            case 36:
                // A barrel without a horizontal facing points up instead of taking the south
                // default.
                st = st.setValue(BarrelBlock.FACING, wf == 0 ? Direction.UP : dir(wf));
                break;
            case 37:
                // For the smoker, the top flag is reused as the lit flag.
                st = st.setValue(BlockStateProperties.HORIZONTAL_FACING, dir(wf == 0 ? 3 : wf))
                       .setValue(BlockStateProperties.LIT, upper);
                break;
            case 39:
                st = st.setValue(BedBlock.FACING, dir(wf == 0 ? 3 : wf))
                       .setValue(BedBlock.PART, upper ? BedPart.HEAD : BedPart.FOOT);
                break;
            case 40:
                // Moisture 7 places the farmland fully wet.
                st = st.setValue(FarmBlock.MOISTURE, 7);
                break;
            case 41:
            case 42:
            case 43:
                // The cast holds because codes 41–43 are wheat, carrots and potatoes, all
                // CropBlock. The age is clamped to 0–7.
                st = ((CropBlock) blk).getStateForAge(Math.max(0, Math.min(7, meta)));
                break;
            case 66:
                st = st.setValue(ChestBlock.FACING, dir(wf == 0 ? 3 : wf));
                break;
            default:
                break;
        }
        return st;
    }

    /** A module-local coordinate mapped to its world position once the module is rotated. */
    public static BlockPos world(TonsbergLayout.Part part, BlockPos place, int lx, int ly, int lz) {
        // The local x and z are rotated by the part's rotation and then offset from place. ly is
        // added unchanged because rotation is only around the vertical axis.
        int[] r = TonsbergLayout.rotate(lx, lz, part.rot());
        return place.offset(r[0], ly, r[1]);
    }

    /** The world box a module occupies once rotated. */
    public static BoundingBox box(TonsbergLayout.Part part, BlockPos place) {
        int[] b = TonsbergLayout.box(part);
        // Both corners are rotated, and min and max are taken afterwards because a rotation can
        // swap their order. For example, if x is negated, a local range of 0 to 4 becomes 0 to -4,
        // and min/max restore it to -4 to 0.
        int[] xz = TonsbergLayout.rotate(b[0], b[2], part.rot());  // min corner
        int[] e = TonsbergLayout.rotate(b[3], b[5], part.rot());  // max corner
        int x0 = place.getX() + Math.min(xz[0], e[0]);
        int z0 = place.getZ() + Math.min(xz[1], e[1]);
        int x1 = place.getX() + Math.max(xz[0], e[0]);
        int z1 = place.getZ() + Math.max(xz[1], e[1]);
        // Y needs no reordering, since b[1] and b[4] are used as the lower and upper bounds
        // unchanged.
        return new BoundingBox(x0, place.getY() + b[1], z0, x1, place.getY() + b[4], z1);
    }

    /** Place a module at a world position, clipped to a chunk bounding box. */
    public static void build(LevelAccessor lvl, TonsbergLayout.Part part, BlockPos place,
                       BoundingBox clip, int flags) {
        // Work in rotated world space and map each column back to module-local coordinates.
        BoundingBox pb = box(part, place);
        int[] b = TonsbergLayout.box(part);
        // Only the overlap of the clip box and the module box is visited. If they do not overlap,
        // x0 > x1 or z0 > z1 and the loops run zero times.
        int x0 = Math.max(clip.minX(), pb.minX());
        int x1 = Math.min(clip.maxX(), pb.maxX());
        int z0 = Math.max(clip.minZ(), pb.minZ());
        int z1 = Math.min(clip.maxZ(), pb.maxZ());
        int yFound = TonsbergLayout.depth(part);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int wx = x0; wx <= x1; wx++) {
            for (int wz = z0; wz <= z1; wz++) {
                // Map the world column back to a module-local column for the code grid.
                int[] ml = TonsbergLayout.unrotate(wx - place.getX(), wz - place.getZ(), part.rot());
                int lx = ml[0], lz = ml[1];
                // Skips any world column whose unrotated position falls outside the module's local
                // footprint.
                if (lx < b[0] || lx > b[3] || lz < b[2] || lz > b[5]) continue;
                // Layers run from TonsbergLayout.depth(part) up to the top of the box. Layers
                // outside the clip's Y range are skipped one at a time.
                for (int ly = yFound; ly <= b[4]; ly++) {
                    int wy = place.getY() + ly;
                    if (wy < clip.minY() || wy > clip.maxY()) continue;
                    int c = TonsbergLayout.at(part, lx, ly, lz);
                    // Code 0 leaves the existing world block untouched, while code 1 writes air
                    // and so clears what was there.
                    if (TonsbergLayout.code(c) != 0) {
                        lvl.setBlock(m.set(wx, wy, wz), state(part, c, lx, ly, lz), flags);
                    }
                }
                // Fill down from the module (at most 24 blocks) until solid ground is reached.
                int fill = TonsbergLayout.foundation(part, lx, lz);
                if (fill != 0) {
                    BlockState fs = block(fill).defaultBlockState();
                    // The fill starts one block below place and goes down at most 24 blocks. For
                    // example, if the first solid non-water ground is at place.y-3, the loop fills
                    // place.y-1 and place.y-2 and then stops.
                    for (int b2 = 1; b2 <= 24; b2++) {
                        int wy = place.getY() - b2;
                        // Stops at whichever is higher, the clip floor or the level's minimum
                        // build height, so nothing is written outside either.
                        if (wy < Math.max(clip.minY(), lvl.getMinBuildHeight())) break;
                        // Stops where the module has its own non-zero cell at that negative layer,
                        // so the fill never overwrites blocks the layer loop already placed.
                        if (TonsbergLayout.code(TonsbergLayout.at(part, lx, -b2, lz)) != 0) break;
                        BlockState ground = lvl.getBlockState(m.set(wx, wy, wz));
                        if (ground.isSolid() && !ground.is(Blocks.WATER)) break;
                        // m still holds the position set on the line that read the ground state,
                        // so the fill goes into that same cell.
                        lvl.setBlock(m, fs, flags);
                    }
                }
            }
        }
    }

    /** Yaw (degrees) for the given facing once turned by rot. */
    public static float yaw(int unit, int rot) {
        switch (TonsbergLayout.turn(unit, rot)) {
            case 1: return 180f;       // north
            case 2: return -90f;       // east
            case 4: return 90f;        // west
            default: return 0f;        // south
        }
    }
}
