package com.melmelix.sanctum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The block layout of the sanctum: a stone hall with an open atrium, gallery decks, a round window
 * in the front gable and a slate roof.
 *
 * Coordinates are local to the centre of the front wall: the plaza lies at negative z, the hall runs
 * from the front wall at z = 0 back to the rear wall at z = 48.
 */
public final class SanctumLayout {
    private SanctumLayout() {}

    // ===== horizontal extent (half-widths, in blocks) =====
    public static final int HX = 27;      // outer x, main mass
    public static final int Z0 = 0;       // front face (the plaza-facing wall)
    public static final int Z1 = 48;      // rear wall
    public static final int CORNICE = 40; // top of the walls — the roof rests here

    // flat roof deck height
    public static final int DECK = 55;
    // ===== gallery =====
    public static final int F2 = 13;      // mezzanine deck
    public static final int F3 = 24;      // second deck
    public static final int F4 = 35;      // third deck, the hall ceiling
    // the atrium void
    public static final int AX = 14, AZ0 = 10, AZ1 = 38;
    public static final int SEAL_Z = 24, DOOR_HX = 4, DOOR_TOP = 8;
    // centre height and radius of the round gable window
    public static final int WIN_Y = 48;
    public static final double WIN_R = 5.6;

    // fixed points (origin-relative) for the rest of the mod
    public static final BlockPos ARENA = new BlockPos(0, 1, 20);
    public static final BlockPos HOME = new BlockPos(0, 1, 24);

    // origin-relative bounds of box()
    public static final int MIN_X = -31;
    public static final int MAX_X = 31;
    public static final int MIN_Z = -14;
    public static final int MAX_Z = 50;
    public static final int MAX_Y = 64;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState ANDESITE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    private static final BlockState BRICK = Blocks.BRICKS.defaultBlockState();
    private static final BlockState SLATE = Blocks.DEEPSLATE_TILES.defaultBlockState();
    private static final BlockState COPPER = Blocks.OXIDIZED_CUT_COPPER.defaultBlockState();
    private static final BlockState DARK = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    private static final BlockState SPRUCE = Blocks.SPRUCE_PLANKS.defaultBlockState();
    private static final BlockState PILLAR = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();
    private static final BlockState BOOKS = Blocks.BOOKSHELF.defaultBlockState();
    private static final BlockState GOLD = Blocks.GOLD_BLOCK.defaultBlockState();
    private static final BlockState BLACK = Blocks.POLISHED_BLACKSTONE.defaultBlockState();

    public static BlockPos world(BlockPos origin, BlockPos local) { return origin.offset(local); }

    public static BoundingBox box(BlockPos o) {
        // These bounds equal MIN_X..MAX_X, MIN_Z..MAX_Z and 0..MAX_Y around the origin; a change
        // to either must be made to both.
        return new BoundingBox(o.getX() - HX - 4, o.getY(), o.getZ() - 14,
                o.getX() + HX + 4, o.getY() + 64, o.getZ() + Z1 + 2);
    }

    /** Lays every block of the sanctum that falls inside the clip box. */
    public static void build(LevelAccessor level, BlockPos origin, BoundingBox clip) {
        BoundingBox b = box(origin);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only the overlap of the clip box and box(origin) is walked, so each call touches just
        // its own slice; if they do not overlap, a min exceeds its max and the loops do nothing.
        int x0 = Math.max(clip.minX(), b.minX()), x1 = Math.min(clip.maxX(), b.maxX());
        int z0 = Math.max(clip.minZ(), b.minZ()), z1 = Math.min(clip.maxZ(), b.maxZ());
        int y0 = Math.max(clip.minY(), b.minY()), y1 = Math.min(clip.maxY(), b.maxY());
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int lx = x - origin.getX(), lz = z - origin.getZ();
                for (int y = y0; y <= y1; y++) {
                    BlockState s = at(lx, y - origin.getY(), lz);
                    // Flag 2 sends the change to clients without neighbour block updates, so
                    // placed lanterns, fences and stairs keep the states set here rather than
                    // reshaping to their neighbours while the hall is laid column by column.
                    if (s != null) level.setBlock(pos.set(x, y, z), s, 2);
                }
                // Only the hall and the plaza are carried down; the eave ring and the clearance
                // around them float by design.
                if (footprint(lx, lz) || plaza(lx, lz)) {
                    // ground bond: carry the stone down to firmness so nothing floats
                    for (int y = origin.getY() - 1; y > origin.getY() - 24 && y >= level.getMinBuildHeight(); y--) {
                        BlockState below = level.getBlockState(pos.set(x, y, z));
                        // Water counts as open here even if it reports solid, so the stone
                        // replaces it; the first other solid block stops the fill.
                        if (below.isSolid() && !below.is(Blocks.WATER)) break;
                        level.setBlock(pos, STONE, 2);
                    }
                }
            }
        }
    }

    /** Opens or shuts the front doorway. */
    public static void doors(LevelAccessor level, BlockPos origin, boolean shut) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -DOOR_HX; x <= DOOR_HX; x++) {
            for (int y = 1; y <= DOOR_TOP; y++) {
                // Flag 3 also updates neighbours, unlike build(), so the change reaches adjacent
                // blocks.
                level.setBlock(pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + Z0),
                        shut ? door(x, y) : AIR, 3);
            }
        }
    }

    private static BlockState door(int x, int y) {
        int ax = Math.abs(x);
        if (x == 0) return Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
        if (ax == 1 && y == 4) return GOLD;
        if (y == 1 || y == DOOR_TOP || ax == DOOR_HX) return Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();
        if (y == 4 || ax == 2) return Blocks.DARK_OAK_PLANKS.defaultBlockState();
        return Blocks.SPRUCE_PLANKS.defaultBlockState();
    }

    // ===== footprint =====

    /** The hall proper; above CORNICE the roof takes over. */
    public static boolean footprint(int x, int z) {
        boolean body = Math.abs(x) <= HX && z >= Z0 && z <= Z1;
        return body;
    }

    /** The paved plaza in front of the hall. */
    public static boolean plaza(int x, int z) {
        return Math.abs(x) <= HX + 4 && z >= -13 && z < Z0;
    }

    // ===== windows and roof inset =====

    static int inset(int y) { return y <= CORNICE ? 0 : Math.min(8, (y - CORNICE + 1) / 2); }

    private static boolean frontWindow(int ax, boolean ground) {
        return (ax >= 7 && ax <= 9) || (ax >= 15 && ax <= 17) || (ax >= 22 && ax <= 24)
                || (!ground && ax <= 2);   // above the ground storey the centre bay is glazed too
    }

    /**
     * From z 6 every 8 blocks a window three wide: z 6..8, 14..16, up to 38..40.
     */
    private static boolean sideWindow(int z) { return z >= 5 && z <= 43 && Math.floorMod(z - 6, 8) <= 2; }

    private static boolean windowRow(int y) { return (y >= 3 && y <= 9) || (y >= 16 && y <= 21) || (y >= 27 && y <= 32); }

    /** The local position -> block map. Null means the existing block is left as it is. */
    public static BlockState at(int x, int y, int z) {
        int ax = Math.abs(x);
        // Heights outside 0..64 leave the world untouched, matching the height of box().
        if (y < 0 || y > 64) return null;
        // Everything off the hall goes to outside() first, so the eave ring at CORNICE is drawn
        // even though it lies beyond the walls.
        if (!footprint(x, z)) return outside(x, y, z, ax);   // eave, plaza and clearance
        if (y == 0) return groundFloor(x, z);
        if (y <= CORNICE) {
            boolean shell = ax == HX || z == Z0 || z == Z1;
            return shell ? wall(x, y, z, ax) : interior(x, y, z, ax);
        }
        return roof(x, y, z, ax);
    }

    private static BlockState outside(int x, int y, int z, int ax) {
        // a ring of slabs, so the roof has an eave instead of an edge
        if (y == CORNICE && ax <= HX + 1 && z >= -1 && z <= Z1 + 1) {
            return Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        }
        // Off the plaza, the clearance zone is cleared to air from y 1 up to 62 and left alone
        // beyond it; y 0 there keeps the existing ground.
        if (!plaza(x, z)) return (y <= 62 && ax <= HX + 4 && z >= -14 && z <= Z1 + 2 && y > 0) ? AIR : null;
        if (y == 0) {
            if (z == -13) return SMOOTH;   // the threshold
            if (ax <= 4) return STONE;     // the dressed apron
            return (Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0) ? ANDESITE : Blocks.ANDESITE.defaultBlockState();
        }
        // lantern posts flanking the approach
        if ((ax == 14 || ax == 27) && z == -10) {
            if (y <= 6) return (y == 1) ? Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState() : Blocks.DARK_OAK_FENCE.defaultBlockState();
            if (y == 7) return Blocks.LANTERN.defaultBlockState();
        }
        return (y <= 62) ? AIR : null;
    }

    private static BlockState wall(int x, int y, int z, int ax) {
        boolean outside = z == Z0, back = z == Z1, side = ax == HX;
        // quoins: alternating courses at the outer corners only — the body stays plain
        if (((side && (z <= Z0 + 2 || z >= Z1 - 2)) || ((outside || back) && ax >= HX - 2)) && y < CORNICE) {
            return (y % 2 == 0) ? STONE : SMOOTH;
        }
        if (y == CORNICE) return STONE;   // the cornice course
        // the doorway with its lintel and quartz jambs
        if (outside && y <= 11) {
            // The doorway opening matches doors(): |x| <= DOOR_HX and y 1..DOOR_TOP, so doors()
            // can fill or clear exactly this gap.
            if (ax <= 4 && y <= 8) return AIR;
            if (ax <= 4 && y <= 10) return (x == 0 && y == 10) ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : STONE;
            if (ax == 5) return Blocks.QUARTZ_PILLAR.defaultBlockState();   // door jamb
        }
        boolean ground = y <= 12;
        boolean window = (!outside && !back) ? sideWindow(z) : frontWindow(ax, ground);
        if (windowRow(y) && window) return GLASS;
        boolean sill = y == 10 || y == 22 || y == 33;
        if (sill && window) return ground ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : STONE;
        if (ground) return (y == 12 || y == 1) ? SMOOTH : ANDESITE;
        if (y == 13 || y == 24 || y == 39) return SMOOTH;
        return ((y == 15 || y == 26) && window) ? Blocks.SMOOTH_STONE.defaultBlockState() : BRICK;
    }

    // ===== interior / roof =====

    private static boolean atrium(int x, int z) { return Math.abs(x) <= AX && z >= AZ0 && z <= AZ1; }

    // the grand stair on the midline: z 26 -> 38, rising one block per step up to the mezzanine
    private static BlockState grandStair(int x, int y, int z) {
        int ax = Math.abs(x);
        if (ax > 5 || z < 26 || z > 38) return null;
        // Z 26 gives tread 1 and z 38 gives tread 13 = F2, so the stair lands level with the
        // mezzanine deck.
        int b = z - 25;                 // the tread's own block: 1..13
        if (y == b) return Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
        // Below each tread the stair is filled solid, stripped log on the outer columns and planks
        // inside.
        if (y < b) return ax == 5 ? Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState() : DARK;
        if (y == b + 1 && ax == 5) return fence(Direction.NORTH, Direction.SOUTH);   // the handrail
        return null;   // above the stair the rest of the interior decides
    }

    // the side stairs: the east flight climbs from F2 to F3, the west flight from F3 to F4
    private static BlockState sideStair(int x, int y, int z) {
        boolean p = x >= 17 && x <= 20, n = x <= -17 && x >= -20;
        if (!(p || n) || z < 13 || z > 24) return null;
        int b = p ? 13 : 24, apex = p ? 24 : 35;
        // Each flight fills only the storey it climbs: x 17..20 from above F2 up to F3, x -20..-17
        // from above F3 up to F4.
        if (y <= b || y > apex) return null;
        if (z == 13) return null;   // the first row is left to the deck
        // Treads rise one block per row: z 14 puts the tread at b + 1 and z 24 at b + 11, so the
        // east flight tops out at 24 = F3 and the west at 35 = F4.
        int t = b + (z - 13);
        if (y == t) return Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
        return (y < t) ? DARK : AIR;
    }

    private static BlockState fence(Direction a, Direction b) {
        BlockState s = Blocks.DARK_OAK_FENCE.defaultBlockState();
        for (Direction d : new Direction[]{a, b}) {
            s = s.setValue(d == Direction.NORTH ? CrossCollisionBlock.NORTH : d == Direction.SOUTH ? CrossCollisionBlock.SOUTH
                    : d == Direction.EAST ? CrossCollisionBlock.EAST : CrossCollisionBlock.WEST, true);
        }
        return s;
    }

    private static BlockState groundFloor(int x, int z) {
        if (z == Z0 || z == Z1 || Math.abs(x) == HX) return STONE;   // under the walls
        if (atrium(x, z)) {
            // floor inlay: rings and a diamond around the atrium centre
            double r = Math.hypot(x, z - 24);
            int d = Math.abs(x) + Math.abs(z - 24);
            if (Math.abs(r - 11.0) < 0.6 || d == 8) return BLACK;        // the outer ring + the diamond
            if (Math.abs(r - 5.8) < 0.55 || r < 1.2) return GOLD;        // the inner ring + the centre
            if (r < 11.8) return Blocks.POLISHED_DIORITE.defaultBlockState(); // the field between
        }
        return ((x + z) % 2 == 0) ? DARK : SPRUCE;   // the checkered plank floor
    }

    private static BlockState interior(int x, int y, int z, int ax) {
        BlockState up = grandStair(x, y, z);
        // The stairs are tested before the decks, so their treads and the air they clear override
        // the F2, F3 and F4 floors they cut through.
        if (up != null) return up;                    // the grand stair owns the midline
        BlockState side = sideStair(x, y, z);
        if (side != null) return side;                // and the side stairs their flanks
        boolean atrium = atrium(x, z);

        if (y == 1 && ax <= 2 && z < 10) return Blocks.RED_CARPET.defaultBlockState();   // carpet from the door to the atrium

        // This places pillars at |x| = 15, on the rail line just outside the atrium.
        if (ax == HX - 12 && (z == AZ0 - 1 || z == AZ1 + 1 || z == 24) && y < F4) return PILLAR;

        // the ceiling: a glass oculus over the atrium centre inside a gridded frame
        if (y == F4) {
            if (atrium) {
                double r = Math.hypot(x, z - 24);
                if (r < 5.6) return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
                if (Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0) return PILLAR;
                return DARK;
            }
            return DARK;
        }

        if (!atrium && (y == F2 || y == F3)) return DARK;        // the gallery decks
        // Inside the atrium every storey below F4 is handed to atriumSpace, so no deck, railing or
        // pedestal is placed there.
        if (atrium && y < F4) return atriumSpace(x, y, z);       // the atrium stays open up to the ceiling

        if ((y == F2 + 1 || y == F3 + 1) && railing(x, z)) {
            // the rail leaves a gap at the head of the grand stair
            if (y == F2 + 1 && z == 39 && Math.abs(x) <= 5) return AIR;
            return (Math.abs(x) == 15) ? fence(Direction.NORTH, Direction.SOUTH) : fence(Direction.EAST, Direction.WEST);
        }
        // library galleries along the side and rear walls at each mezzanine, clear of the side stairs
        if ((ax == HX - 1 || z == Z1 - 1) && y > F2 && y < F4 && y != F3 && y != F3 - 1 && y != F4 - 1) {
            boolean win = (ax == HX - 1) ? sideWindow(z) : frontWindow(ax, false);
            // Shelves stop at window columns and, on the side walls, across z 13..24 where the
            // side stairs reach the wall.
            if (!win && !(ax == HX - 1 && z >= 13 && z <= 24)) return BOOKS;
        }
        // hanging lanterns under each deck
        if ((y == F2 - 1 || y == F3 - 1 || y == F4 - 1) && !atrium
                && ((ax == AX + 8 && Math.floorMod(z, 9) == 4) || ((z == 5 || z == 43) && Math.floorMod(x, 9) == 0))) {
            return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        }
        // relic pedestals along both side aisles
        if (y <= 2 && ax == AX + 8 && (z == AZ0 + 3 || z == AZ0 + 9 || z == AZ0 + 19 || z == AZ0 + 25)) {
            return (y == 1) ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : relic(x, z);
        }
        if (y > F4 && y <= CORNICE) return attic(x, y, z, ax);
        return AIR;
    }

    // the fence line around the atrium on each gallery deck
    private static boolean railing(int x, int z) {
        int ax = Math.abs(x);
        return (ax == AX + 1 && z >= AZ0 - 1 && z <= AZ1 + 1) || ((z == AZ0 - 1 || z == AZ1 + 1) && ax <= AX + 1);
    }

    private static BlockState relic(int x, int z) {
        // The item varies with position: the pedestal at x = 22, z = 13 gives (22 + 39) mod 5 = 1,
        // a skull.
        return switch (Math.floorMod(x + z * 3, 5)) {
            case 0 -> Blocks.AMETHYST_CLUSTER.defaultBlockState();
            case 1 -> Blocks.SKELETON_SKULL.defaultBlockState();
            case 2 -> Blocks.LODESTONE.defaultBlockState();
            case 3 -> Blocks.ENCHANTING_TABLE.defaultBlockState();
            default -> Blocks.RESPAWN_ANCHOR.defaultBlockState();
        };
    }

    private static BlockState atriumSpace(int x, int y, int z) {
        int ax = Math.abs(x);
        // The carpet continues past the atrium edge only outside radius 12.2, so it stops at the
        // floor inlay.
        if (y == 1 && ax <= 2 && z < 24 && Math.hypot(x, z - 24) > 12.2) return Blocks.RED_CARPET.defaultBlockState();
        // the central chandelier: a chain from the ceiling to a cross of lanterns
        if (z == 24 && x == 0 && y > 24) return Blocks.CHAIN.defaultBlockState();
        if (y == 24 && ((x == 0 && Math.abs(z - 24) <= 1) || (z == 24 && ax <= 1))) {
            return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        }
        if (y == 25 && ((x == 0 && Math.abs(z - 24) == 1) || (z == 24 && ax == 1))) return Blocks.CHAIN.defaultBlockState();
        // four smaller lanterns hanging on chains
        if (ax == AX - 6 && (z == AZ0 + 4 || z == AZ1 - 4)) {
            if (y > F4 - 8) return Blocks.CHAIN.defaultBlockState();
            if (y == F4 - 8) return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        }
        return AIR;
    }

    // the attic: a row of shelves along the side and rear walls
    private static BlockState attic(int x, int y, int z, int ax) {
        if (y == F4 + 1 && (ax == HX - 1 || z == Z1 - 1) && (ax != HX - 1 || !sideWindow(z))) return BOOKS;
        return AIR;
    }

    // ===== roof =====

    private static boolean hull(int x, int z, int ins) {
        int ax = Math.abs(x);
        // The middle bay (|x| <= 11) keeps its front at Z0 at every height, so the gable face at z
        // = 0 stays flush while the roof to either side steps back.
        int zLo = ax <= 11 ? Z0 : Z0 + ins;   // the gable bay stays flush with the front wall
        return ax <= HX - ins && z <= Z1 - ins && z >= zLo;
    }

    private static boolean inner(int x, int z, int ins) {
        int ax = Math.abs(x);
        // The bay is one narrower than hull(), so the slate at |x| = 11 on the front face stays as
        // the gable's side edge rather than being hollowed.
        int zLo = (ax <= 10) ? Z0 : Z0 + ins;
        return ax < HX - ins && z < Z1 - ins && z > zLo;
    }

    private static BlockState roof(int x, int y, int z, int ax) {
        // chimneys rise through everything
        BlockState ch = chimney(x, y, z);
        if (ch != null) return ch;
        if (z == Z0 && ax <= 10 && y < 55) return gable(x, y);   // the front gable with the round window
        // The parapet shrinks two blocks a side per course: |x| <= 10 at y 55, <= 9 at 56, <= 7 at
        // 57, down to <= 1 at 60.
        if (z == Z0 && y >= 55 && y <= 60 && ax <= 10 - (y - 55) * 2 + (y == 55 ? 0 : 1)) {
            // a stepped parapet crowning the gable
            return (y == 60 || ax == 0 && y == 59) ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : STONE;
        }
        // The deck is laid where the inset-8 hull or the gable bay reaches; its outer rim (inside
        // inset 8 but outside inset 9, beyond the bay) is copper, the rest polished deepslate.
        if (y == DECK) return (hull(x, z, 8) || (ax <= 11 && z >= Z0 && z <= Z0 + 8))
                ? ((hull(x, z, 9) || (ax <= 10 && z <= Z0 + 8)) ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : COPPER) : null;
        // Above the deck only the chimneys and the parapet, already returned above, place
        // anything; every other block is left as is.
        if (y > DECK) return null;
        int ins = inset(y);
        if (!hull(x, z, ins)) return null;
        // Only the outer shell of each inset is slate; the inside stays hollow, so the roof is a
        // single skin down to the cornice.
        if (inner(x, z, ins)) return AIR;
        if (y == CORNICE + 1) return COPPER;   // gutter course: crisp edge
        // dormer windows on the front, rear and side faces
        boolean dormBand = y >= 45 && y <= 49;
        boolean front = z == Z0 + ins && ax > 11, side = ax == HX - ins;
        boolean dormZ = (front || z == Z1 - ins) && Math.floorMod(ax, 8) >= 1 && Math.floorMod(ax, 8) <= 2;
        boolean dormX = side && Math.floorMod(z - 5, 9) <= 1;
        if (dormBand && (dormZ || dormX)) return GLASS;
        if (y == 50 && (dormZ || dormX)) return COPPER;   // dormer cap
        return SLATE;
    }

    private static BlockState gable(int x, int y) {
        double rx = x, ry = y - 48, rr = Math.hypot(rx, ry);
        if (rr <= WIN_R) {
            // the round window: dark oak spokes every 45 degrees, a hub and a ring over light blue glass
            double deg = Math.toDegrees(Math.atan2(y - 48, x));
            // The angle is folded to its distance from the nearest multiple of 45 degrees, so
            // under 7 puts a block on one of eight spokes.
            double spoke = Math.abs(deg - Math.round(deg / 45.0) * 45.0);
            boolean muntin = spoke < 7.0 || rr < 1.8 || Math.abs(rr - 4.0) < 0.5;
            return muntin ? Blocks.DARK_OAK_PLANKS.defaultBlockState() : Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        }
        if (rr <= WIN_R + 1.8) return PILLAR;   // the window frame
        // quoins at the gable edges
        if (Math.abs(x) == HX - 17) return y % 2 == 0 ? STONE : SMOOTH;
        return y == 41 ? COPPER : STONE;
    }

    private static BlockState chimney(int x, int y, int z) {
        // four chimney stacks above the roof deck
        int ax = Math.abs(x);
        if ((ax == 16 || ax == 17) && (z == 11 || z == 12 || z == 36 || z == 37) && y > 55 && y <= 62) {
            return y == 62 ? STONE : BRICK;   // capped with stone brick
        }
        return null;
    }

    public static Vec3 arena(BlockPos o) { return Vec3.atBottomCenterOf(o.offset(ARENA)); }
}
