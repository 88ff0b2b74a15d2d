package com.melmelix.ironman.cave;

import com.melmelix.ironman.workshop.BlueprintSheetBlock;
import com.melmelix.ironman.workshop.BustedRadioBlock;
import com.melmelix.ironman.workshop.CarBatteryBlock;
import com.melmelix.ironman.workshop.CaveRubbleBlock;
import com.melmelix.ironman.workshop.JerichoMissileBlock;
import com.melmelix.ironman.workshop.LightTableBlock;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlock;
import com.melmelix.ironman.workshop.OldLaptopBlock;
import com.melmelix.ironman.workshop.SuitGantryBlock;
import com.melmelix.ironman.workshop.Workshop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Stamps the cave relative to an origin at the mouth centre: dx and dz are offsets from it, and y
 * values are absolute. Each pass writes only inside the given box, so calling once per chunk
 * assembles the whole cave.
 */
final class IronCaveBuilder {

    // ---- geometry (offsets relative to origin = the mouth centre) -------------
    static final int PAD_X = 18, PAD_Z0 = -2, PAD_Z1 = 21, BLEND = 5;   // spawn pad + ground grade
    static final int HILL_Z = -22;                                      // hill centre runs north of the mouth
    static final int HILL_RX = 24, HILL_RZ = 23;                        // hummock extent (plus lumpy rim)
    static final int ROOM_X = 10, ROOM_Z0 = -40, ROOM_Z1 = -24, ROOM_DEPTH = 6, ROOM_H = 5;
    static final int BENCH_X = 0, BENCH_Z = -32, BATTERY_X = 2;
    static final int CELL_X0 = -14, CELL_X1 = -12, CELL_Z0 = -28, CELL_Z1 = -24, BARS_X = -11, GATE_Z = -25;
    static final int GUARD_X = 11, GUARD_Z = -29, PASSAGE_X1 = 14;
    static final int MIN_X = -30, MAX_X = 30, MIN_Z = -50, MAX_Z = 27, BELOW = 14, ABOVE = 30;

    // ---- internals ------------------------------------------------------------
    private final WorldGenLevel level;
    private final BoundingBox box;
    /**
     * cy is the mouth's floor level: the pad is laid at cy and the tunnel steps down from it.
     */
    private final int ox, oz, cy;     // origin block coordinates
    private final int floor;          // workshop floor Y
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private IronCaveBuilder(WorldGenLevel level, BoundingBox box, BlockPos origin) {
        this.level = level;
        this.box = box;
        this.ox = origin.getX();
        this.oz = origin.getZ();
        this.cy = origin.getY();
        // The workshop floor sits six below the mouth. tunnelFloor bottoms out at the same depth,
        // so the tunnel meets the room level. workbench() and the other -5 offsets point at floor
        // + 1, the standing level.
        this.floor = cy - 6;
    }

    // ---- public API -----------------------------------------------------------

    /** The maximal axis-aligned region the cave may touch at {@code origin}. */
    static BoundingBox box(BlockPos origin) {
        // Every write from build() must fall inside this box, or it is lost when clipped. BELOW is
        // 14, and terrain only fills from cy - 12.
        return new BoundingBox(origin.getX() + MIN_X, origin.getY() - BELOW, origin.getZ() + MIN_Z,
                origin.getX() + MAX_X, origin.getY() + ABOVE, origin.getZ() + MAX_Z);
    }

    /** The makeshift workbench in the middle of the workshop room. */
    static BlockPos workbench(BlockPos origin) { return origin.offset(BENCH_X, -5, BENCH_Z); }

    /** The rock-fall that seals the tunnel a few blocks inside the mouth. */
    static BlockPos rockfall(BlockPos origin) { return origin.offset(0, 0, -6); }

    /** The origin for a rock-fall marker found in the world; undoes {@code rockfall}. */
    static BlockPos originOfRockfall(BlockPos marker) { return marker.offset(0, 0, 6); }

    /** Between the two bar stacks in the room's south wall. */
    static BlockPos technicianCell(BlockPos origin) { return origin.offset(6, -5, -23); }

    /** The middle of the cell. */
    static BlockPos mentorSpot(BlockPos origin) { return origin.offset(-14, -5, -26); }

    /**
     * Together with cellMax, gives the inclusive air volume of the cell, three blocks high from
     * floor + 1 to floor + 3.
     */
    static BlockPos cellMin(BlockPos origin) { return origin.offset(CELL_X0, -5, CELL_Z0); }

    static BlockPos cellMax(BlockPos origin) { return origin.offset(CELL_X1, -3, CELL_Z1); }

    /** The iron door of the guard post in the room's east wall. */
    static BlockPos guardDoor(BlockPos origin) { return origin.offset(GUARD_X, -5, GUARD_Z); }

    /** Where the guard stands, in the passage behind the guard post door. */
    static BlockPos guardSpawn(BlockPos origin) { return origin.offset(GUARD_X + 2, -5, GUARD_Z); }

    /** The iron door in the cell's bars. */
    static BlockPos cellGate(BlockPos origin) { return origin.offset(BARS_X, -5, GATE_Z); }

    /**
     * Re-fit a cave stamped before the prison existed, in place: only the cell and the guard post
     * are built, exactly as a fresh stamp builds them.
     *
     * The guard door marks a cave that is already fitted. If the chunks around the prison are not
     * loaded, nothing is done and false is returned, so a later call can finish the job.
     */
    static boolean retrofit(ServerLevel level, BlockPos origin) {
        // Checking the guard door first keeps retrofit idempotent. A cave whose door is already
        // iron is never rebuilt.
        if (level.getBlockState(guardDoor(origin)).is(Blocks.IRON_DOOR)) {
            return true;                       // already fitted -- the marker says so
        }
        // Spans the cell shell (dx -15..-11, dz -29..-23) and the guard post (dx 11..15, dz
        // -30..-28), plus one or two blocks of slack. Their hull is dx -16..16, dz -30..-22.
        BlockPos lo = origin.offset(CELL_X0 - 2, -7, GUARD_Z - 1);
        BlockPos hi = origin.offset(GUARD_X + 5, -1, CELL_Z1 + 2);
        if (!level.hasChunksAt(lo, hi)) {
            return false;                      // not loaded yet; try again when it is
        }
        // The full cave box is used as the clip, so nothing is cut. The loaded-chunk check above
        // keeps the writes inside loaded chunks.
        IronCaveBuilder b = new IronCaveBuilder(level, box(origin), origin);
        b.cell();
        b.guardPost();
        return true;
    }

    /** Where arriving players land: one block above the pad, south of the mouth. */
    static BlockPos arrival(BlockPos origin) { return origin.offset(0, 1, 14); }

    /** Stamp the whole cave, clipped to {@code chunkBox}. */
    static void build(WorldGenLevel level, BoundingBox chunkBox, BlockPos origin, Heightmap.Types heights) {
        // The passes run in order. Terrain lays rock and air first, carve hollows it out, and the
        // yard and workshop props come after, so a later pass overwrites an earlier one where they
        // overlap.
        IronCaveBuilder b = new IronCaveBuilder(level, chunkBox, origin);
        b.terrain(heights);
        b.carve();
        b.yard();
        b.workshop();
    }

    /** Cheap stateless per-block noise in [0,1] -- the only randomness the cave uses. */
    static float noise(int x, int z, int salt) {
        // Deterministic in (x, z, salt), so every chunk sees the same values at the same block.
        // This is what keeps features seamless across chunk borders. A different salt gives an
        // independent pattern for each use.
        long h = x * 3129871L ^ z * 116129781L ^ salt * -7046029254386353131L;
        h = h * h * 42317861L + h * 11L;
        // Keeps 16 bits of the mixed hash and scales them to 0..1 inclusive. For example, 0xFFFF
        // maps to 1.0.
        return ((h >> 16) & 0xFFFF) / 65535f;
    }

    // ---- primitives -----------------------------------------------------------

    private boolean in(int dx, int y, int dz) {
        return box.isInside(ox + dx, y, oz + dz);
    }

    private void set(int dx, int y, int dz, BlockState s) {
        if (in(dx, y, dz)) {
            // Flag 2 sends the change to clients without a block update, so neighbours such as
            // sand or lanterns are not updated as the cave is stamped.
            level.setBlock(cursor.set(ox + dx, y, oz + dz), s, 2);
        }
    }

    private void set(int dx, int y, int dz, Block b) {
        set(dx, y, dz, b.defaultBlockState());
    }

    private static BlockState log(Block b, Direction.Axis axis) {
        return b.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    // ---- 1) the terrain pass --------------------------------------------------

    /** The rock shell: striated sandstone and terracotta bands, speckled with stone. */
    private BlockState rock(int x, int y, int z) {
        // Mixing y into both noise arguments varies the speckle in 3D rather than repeating it
        // straight down each column.
        float n = noise(x * 3 + y * 7, z * 5 - y * 11, 17);
        if (n < 0.07f) return Blocks.ANDESITE.defaultBlockState();
        if (n < 0.12f) return Blocks.STONE.defaultBlockState();
        if (n < 0.14f) return Blocks.COBBLESTONE.defaultBlockState();
        // The bands repeat every 9 blocks of height. The coarse noise shifts them by 0..2 blocks
        // so the strata wave. floorMod keeps the band non-negative below y = 0.
        int band = Math.floorMod(y + (int) (noise(x >> 2, z >> 2, 5) * 3f), 9);
        return switch (band) {
            case 4 -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case 5 -> Blocks.TERRACOTTA.defaultBlockState();
            case 7 -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
            default -> Blocks.SANDSTONE.defaultBlockState();
        };
    }

    /** The stretches that must stay inside the hill: where the room and the tunnel are carved. */
    private static boolean core(int dx, int dz) {
        // The margins reach past the carved room (|dx| <= 10, dz -40..-24) and the tunnel (|dx| <=
        // 2). This leaves the wobbling rim a few blocks of rock around both.
        return (Math.abs(dx) <= 13 && dz >= -43 && dz <= -21)   // the workshop room and its margin
                || (Math.abs(dx) <= 5 && dz >= -24 && dz <= -1); // the tunnel
    }

    /** Hill top Y, or Integer.MIN_VALUE when (dx, dz) is outside the hill. */
    private int hillTop(int dx, int dz) {
        // The mouth is at dz = -1, so the hill stops there and the pad keeps to the south.
        if (dz > -1) {
            return Integer.MIN_VALUE;                      // nothing on the pad side of the mouth
        }
        int x = ox + dx, z = oz + dz;
        double ex = dx / (double) HILL_RX;
        double ez = (dz - HILL_Z) / (double) HILL_RZ;
        // Lumpy, low-frequency rim so the hill isn't a cone: an angular harmonic + noise.
        double wobble = 1.0 + 0.07 * Math.sin(Math.atan2(ez, ex) * 5.0 + 0.9)
                + 0.06 * (noise(x, z, 3) - 0.5);
        // With ex and ez normalised by the radii, d = 1 traces the ellipse. The wobble of about
        // ±13% pushes the rim in and out.
        double d = Math.sqrt(ex * ex + ez * ez) / wobble;  // <=1 inside the rim
        if (core(dx, dz)) {
            // Capping d at 0.96 keeps core columns inside the hill even where the wobble would cut
            // the rim across them. They also keep at least 7 + 8·(1 − 0.92) ≈ 7.6 blocks plus
            // lumps of height.
            d = Math.min(d, 0.96);                         // never let the rim cut into the core
        }
        if (d > 1.0) {
            return Integer.MIN_VALUE;
        }
        // Crown lumps give the top some chunky silhouette instead of a smooth dome.
        double lumps = 1.5 * Math.sin(x * 0.31 + z * 0.17) + 1.2 * Math.cos(z * 0.27 - x * 0.12)
                + 0.8 * noise(x, z, 4);
        // The height rises from 7 at the rim to 15 at the centre, plus lumps of about −2.7 to
        // +3.5. For example, with d = 0.5 and no lumps the top is cy + round(7 + 6) = cy + 13.
        // This stays under cy + ABOVE.
        return cy + (int) Math.round(7.0 + 8.0 * (1.0 - d * d) + lumps);
    }

    private void terrain(Heightmap.Types heights) {
        // Clipping the loops to both the chunk box and the cave extent keeps each chunk's pass
        // limited to its own columns.
        int x0 = Math.max(box.minX(), ox + MIN_X), x1 = Math.min(box.maxX(), ox + MAX_X);
        int z0 = Math.max(box.minZ(), oz + MIN_Z), z1 = Math.min(box.maxZ(), oz + MAX_Z);
        int roof = cy + ABOVE;

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int dx = x - ox, dz = z - oz;
                // The heightmap reports the first free Y, so subtracting one gives the topmost
                // existing block.
                int surface = level.getHeight(heights, x, z) - 1;  // top natural block
                int top = hillTop(dx, dz);

                if (top != Integer.MIN_VALUE) {
                    // The hill: solid rock to the crown, clear what stood above it, dust it with sand.
                    for (int y = cy - BELOW + 2; y <= top; y++) {
                        set(dx, y, dz, rock(x, y, z));
                    }
                    // Clears up to two blocks above the higher of the natural surface and the
                    // crown. Ground that stood taller than the hill is removed, and the roof caps
                    // it.
                    for (int y = top + 1; y <= Math.min(roof, Math.max(surface, top) + 2); y++) {
                        set(dx, y, dz, Blocks.AIR);
                    }
                    float n = noise(x, z, 8);
                    if (n < 0.60f) {
                        set(dx, top, dz, Blocks.SAND);
                        if (n < 0.025f) {
                            set(dx, top + 1, dz, Blocks.DEAD_BUSH);
                        }
                    }
                } else if (Math.abs(dx) <= PAD_X && dz >= PAD_Z0 && dz <= PAD_Z1) {
                    // The spawn pad: dead flat at the mouth's floor level, under generous headroom.
                    for (int y = cy + 1; y <= Math.min(roof, Math.max(surface, cy) + 2); y++) {
                        set(dx, y, dz, Blocks.AIR);
                    }
                    // Fills only the gap between the natural surface and the pad. The fill is at
                    // most 8 deep, so a deep valley leaves an overhang instead of a tall pillar.
                    for (int y = Math.max(surface + 1, cy - 8); y < cy; y++) {
                        set(dx, y, dz, Blocks.SANDSTONE);
                    }
                    set(dx, cy, dz, Blocks.SAND);
                } else {
                    // Blend strip: grade from the pad level toward the natural surface.
                    int out = Math.max(Math.max(0, Math.abs(dx) - PAD_X), Math.max(0, dz - PAD_Z1));
                    // The strip runs 1..5 blocks beyond the pad's east, west and south edges, and
                    // not north of it. Corners use the larger of the two distances.
                    if (dz < PAD_Z0 || out < 1 || out > BLEND) {
                        continue;
                    }
                    // Dividing by 6 rather than BLEND keeps the outermost ring, t = 5/6, a step
                    // short of the natural surface. For example, with the surface 12 above cy, out
                    // = 3 gives y0 = cy + 6.
                    double t = out / 6.0;
                    int y0 = (int) Math.round(cy + (surface - cy) * t);
                    for (int y = y0 + 1; y <= Math.min(roof, Math.max(surface, y0) + 1); y++) {
                        set(dx, y, dz, Blocks.AIR);
                    }
                    for (int y = Math.max(surface + 1, y0 - 8); y < y0; y++) {
                        set(dx, y, dz, Blocks.SANDSTONE);
                    }
                    set(dx, y0, dz, Blocks.SAND);
                }
            }
        }
    }

    // ---- 2) the interior ------------------------------------------------------

    /** Tunnel floor Y at dz: one block lower every three blocks in, at most six below the mouth. */
    private int tunnelFloor(int dz) {
        // For example, dz = -1..-5 gives cy. dz = -6..-8 gives cy - 1. From dz = -21 the floor
        // stays at cy - 6, the workshop floor. Java's division truncates toward zero, so (-dz - 3)
        // / 3 is 0 near the mouth and the max() only guards the sign.
        return cy - Math.max(0, Math.min(6, (-dz - 3) / 3));
    }

    /** Rough cave ground: mostly coarse dirt, with packed mud, gravel and stone. */
    private BlockState floorBlock(int dx, int dz) {
        float n = noise(ox + dx, oz + dz, 23);
        if (n < 0.50f) return Blocks.COARSE_DIRT.defaultBlockState();
        if (n < 0.70f) return Blocks.PACKED_MUD.defaultBlockState();
        if (n < 0.85f) return Blocks.GRAVEL.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    private void carve() {
        // ---- tunnel: 3 wide, 3 headroom, stepping down toward the room, with random notches
        //      in the walls and ceiling.
        for (int dz = -1; dz >= -23; dz--) {
            // A hanging lantern at f + 3 fills the top headroom slot at each frame, every four
            // blocks.
            int f = tunnelFloor(dz);
            for (int dx = -1; dx <= 1; dx++) {
                set(dx, f, dz, floorBlock(dx, dz));
                for (int y = f + 1; y <= f + 3; y++) {
                    set(dx, y, dz, Blocks.AIR);
                }
            }
            // The side steps from -2 to 2 and skips the lane itself, giving exactly the two wall
            // columns.
            for (int side = -2; side <= 2; side += 4) {          // alcoves off each wall
                if (noise(ox + side, oz + dz, 31) < 0.25f) {
                    set(side, f + 2, dz, Blocks.AIR);
                }
            }
            if (noise(ox, oz + dz, 33) < 0.35f) {               // the odd high crack above the lane
                set(0, f + 4, dz, Blocks.AIR);
            }
        }

        // ---- spruce support frames with a hanging lantern every four blocks.
        for (int dz = -4; dz >= -22; dz -= 4) {
            int f = tunnelFloor(dz);
            for (int y = f + 1; y <= f + 3; y++) {
                set(-2, y, dz, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y));
                set(2, y, dz, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y));
            }
            for (int dx = -2; dx <= 2; dx++) {
                set(dx, f + 4, dz, log(Blocks.SPRUCE_LOG, Direction.Axis.X));
            }
            set(0, f + 3, dz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        // ---- the mouth itself: a spruce frame at pad level.
        for (int y = cy + 1; y <= cy + 3; y++) {
            set(-2, y, -1, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
            set(2, y, -1, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        }
        for (int dx = -2; dx <= 2; dx++) {
            set(dx, cy + 4, -1, log(Blocks.SPRUCE_LOG, Direction.Axis.X));
        }
        set(0, cy + 3, -1, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // ---- the rock-fall block just inside the mouth.
        BlockPos fall = rockfall(new BlockPos(ox, cy, oz));
        set(fall.getX() - ox, fall.getY(), fall.getZ() - oz, Workshop.ROCKFALL.get().defaultBlockState());

        // ---- the workshop room: ROOM_H blocks of headroom over a rough floor, corners left
        //      solid, with random pits in the ceiling away from the walls.
        for (int dx = -ROOM_X; dx <= ROOM_X; dx++) {
            for (int dz = ROOM_Z0; dz <= ROOM_Z1; dz++) {
                // Leaves the four corner columns unbuilt so the room reads as rounded.
                if (Math.abs(dx) == ROOM_X && (dz == ROOM_Z0 || dz == ROOM_Z1)) continue; // rounded corners
                set(dx, floor, dz, floorBlock(dx, dz));
                for (int y = floor + 1; y <= floor + ROOM_H; y++) {
                    set(dx, y, dz, Blocks.AIR);
                }
                // Pits stay at least two blocks in from the walls, so the ceiling edge stays
                // solid.
                boolean inner = Math.abs(dx) <= ROOM_X - 2 && dz >= ROOM_Z0 + 2 && dz <= ROOM_Z1 - 2;
                if (inner && noise(ox + dx, oz + dz, 41) < 0.45f) {
                    set(dx, floor + ROOM_H + 1, dz, Blocks.AIR);
                }
            }
        }
        // Random alcoves in each side wall.
        for (int dz = ROOM_Z0 + 2; dz <= ROOM_Z1 - 2; dz++) {
            for (int side = -1; side <= 1; side += 2) {
                // Column ±11 is the first one past the room wall (ROOM_X = 10).
                if (noise(ox + side * 11, oz + dz, 43) < 0.30f) {
                    for (int y = floor + 1; y <= floor + 3; y++) {
                        set(side * 11, y, dz, Blocks.AIR);
                    }
                    set(side * 11, floor, dz, floorBlock(side * 11, dz));
                }
            }
        }
        // A three-wide nook off the room's south wall, roofed with rock.
        for (int dx = 5; dx <= 7; dx++) {
            set(dx, floor, -23, floorBlock(dx, -23));
            for (int y = floor + 1; y <= floor + 3; y++) {
                set(dx, y, -23, Blocks.AIR);
            }
            set(dx, floor + 4, -23, rock(ox + dx, floor + 4, oz + -24 + 1));
        }

        // ---- random alcoves in the room's north wall, clear of its centre.
        for (int dx = -8; dx <= 8; dx++) {
            // |dx| <= 1 keeps the wall behind the forge (dx -1..1 at dz -39) unbroken.
            if (Math.abs(dx) <= 1 || noise(ox + dx, oz + ROOM_Z0 - 1, 47) >= 0.30f) continue;
            for (int y = floor + 1; y <= floor + 3; y++) {
                set(dx, y, ROOM_Z0 - 1, Blocks.AIR);
            }
            set(dx, floor, ROOM_Z0 - 1, floorBlock(dx, ROOM_Z0 - 1));
        }
    }

    // ---- 3) the yard ----------------------------------------------------------

    private void yard() {
        final int g = cy; // yard floor level

        // The path from the mouth across the pad: coarse dirt with patches of gravel.
        for (int dz = 0; dz <= 21; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                float n = noise(ox + dx, oz + dz, 51);
                set(dx, g, dz, n < 0.7f ? Blocks.COARSE_DIRT : Blocks.GRAVEL);
            }
        }

        // ---- the shelter over the path: spruce fence posts under a patchy trapdoor canopy,
        //      with hatches hung open along its sides and far end.
        for (int dz = 0; dz <= 12; dz += 4) {
            for (int side = -4; side <= 4; side += 8) {
                for (int y = g + 1; y <= g + 3; y++) {
                    set(side, y, dz, Blocks.SPRUCE_FENCE);
                }
            }
        }

        // the canopy: closed trapdoors with the odd gap
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = 0; dz <= 12; dz++) {
                float n = noise(ox + dx, oz + dz, 53);
                if (n < 0.10f) continue;
                // Noise below 0.10 leaves a gap, 0.10..0.28 gives jungle, and the rest gives
                // birch, so about 72% of the canopy is birch.
                Block trap = n < 0.28f ? Blocks.JUNGLE_TRAPDOOR : Blocks.BIRCH_TRAPDOOR;
                set(dx, g + 4, dz, net(trap, Direction.NORTH, false));
            }
        }
        for (int dz = 0; dz <= 12; dz++) {                              // east + west sides
            if (noise(ox - 5, oz + dz, 55) < 0.65f) {
                set(-5, g + 3, dz, net(Blocks.BIRCH_TRAPDOOR, Direction.WEST, true));
            }
            if (noise(ox + 5, oz + dz, 55) < 0.65f) {
                set(5, g + 3, dz, net(Blocks.BIRCH_TRAPDOOR, Direction.EAST, true));
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            // Leaves the three path columns open at the far end.
            if (Math.abs(dx) > 1 && noise(ox + dx, oz + 13, 57) < 0.60f) {
                set(dx, g + 3, 13, net(Blocks.BIRCH_TRAPDOOR, Direction.SOUTH, true));
            }
        }

        // ---- the camp: two tents, stacked planks and barrels, and a campfire between log seats.
        tent(-11, 5, 5);
        // The tents span dx ±2 around their centre: 9..13 on the east and -13..-9 on the west.
        // They sit in dz 5..9 and 9..13.
        tent(11, 9, 5);
        set(8, g + 1, 2, Blocks.SPRUCE_PLANKS);
        set(9, g + 1, 2, Blocks.SPRUCE_PLANKS);
        set(8, g + 2, 2, Blocks.SPRUCE_PLANKS);
        set(8, g + 1, 3, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.EAST));
        set(9, g + 2, 2, Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.BOTTOM));
        BlockState drum = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
        set(-8, g + 1, 1, drum);
        set(-7, g + 1, 1, drum);
        set(-8, g + 1, 2, drum);
        set(-8, g + 2, 1, drum);
        set(14, g + 1, 4, drum);
        set(-15, g + 1, 14, Blocks.SPRUCE_PLANKS);
        set(-15, g + 1, 15, Blocks.SPRUCE_PLANKS);
        set(-14, g + 1, 15, drum);
        set(7, g + 1, 15, Blocks.CAMPFIRE);
        for (int dx = 6; dx <= 8; dx++) {
            set(dx, g + 1, 13, log(Blocks.SPRUCE_LOG, Direction.Axis.X));
            set(dx, g + 1, 17, log(Blocks.SPRUCE_LOG, Direction.Axis.X));
        }

        // ---- a low sandstone wall across the yard, with lantern-topped fence posts either
        //      side of the path.
        for (int dx = -12; dx <= 12; dx++) {
            // Leaves the three-wide path through the wall, with fence posts at ±3 beside it.
            if (Math.abs(dx) < 3) continue;                             // the path stays open
            if (Math.abs(dx) == 3) {
                set(dx, g + 1, 19, Blocks.SPRUCE_FENCE);
                set(dx, g + 2, 19, Blocks.SPRUCE_FENCE);
                set(dx, g + 3, 19, Blocks.LANTERN);
            } else {
                set(dx, g + 1, 19, Blocks.SMOOTH_SANDSTONE);
                if (noise(ox + dx, oz + 19, 59) < 0.80f) {
                    set(dx, g + 2, 19, Blocks.SANDSTONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
                }
            }
        }
    }

    /** A bottom-half trapdoor with the given facing, open or closed. */
    private static BlockState net(Block trapdoor, Direction facing, boolean open) {
        // OPEN set to true hangs the hatch against the FACING side, which makes the canopy's
        // walls.
        return trapdoor.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, facing)
                .setValue(TrapDoorBlock.HALF, Half.BOTTOM)
                .setValue(TrapDoorBlock.OPEN, open);
    }

    /** A wool ridge tent {@code len} blocks deep, closed at its front end, with a barrel inside. */
    private void tent(int cx, int z0, int len) {
        final int g = cy;
        for (int dz = z0; dz < z0 + len; dz++) {
            set(cx - 2, g + 1, dz, Blocks.LIGHT_GRAY_WOOL);
            set(cx + 2, g + 1, dz, Blocks.LIGHT_GRAY_WOOL);
            set(cx - 1, g + 2, dz, Blocks.LIGHT_GRAY_WOOL);
            set(cx + 1, g + 2, dz, Blocks.LIGHT_GRAY_WOOL);
            set(cx, g + 3, dz, Blocks.WHITE_WOOL);
            // The front row at z0 is filled to close it. The row is still overwritten by nothing
            // else, so the barrel at z0 + 1 sits inside.
            if (dz == z0) { // closed front
                set(cx - 1, g + 1, dz, Blocks.LIGHT_GRAY_WOOL);
                set(cx, g + 1, dz, Blocks.LIGHT_GRAY_WOOL);
                set(cx + 1, g + 1, dz, Blocks.LIGHT_GRAY_WOOL);
                set(cx, g + 2, dz, Blocks.LIGHT_GRAY_WOOL);
            } else { // open back with a rug
                for (int dx = cx - 1; dx <= cx + 1; dx++) {
                    set(dx, g + 1, dz, Blocks.BROWN_CARPET);
                }
            }
        }
        set(cx - 1, g + 1, z0 + 1, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
    }

    // ---- 4) the workshop ------------------------------------------------------

    private void workshop() {
        // Every prop below sits at floor + 1, the first air block above the room floor.
        final int f = floor + 1; // standing level of the room floor

        // The workbench, with the car battery beside it.
        set(BENCH_X, f, BENCH_Z, Workshop.WORKBENCH.get().defaultBlockState()
                .setValue(MakeshiftWorkbenchBlock.FACING, Direction.SOUTH));
        set(BATTERY_X, f, BENCH_Z, Workshop.CAR_BATTERY.get().defaultBlockState()
                .setValue(CarBatteryBlock.FACING, Direction.SOUTH));

        // Missiles along the north wall and down both side walls.
        missile(-7, -39, Direction.EAST, 0);
        missile(-3, -39, Direction.WEST, 0);
        missile(3, -39, Direction.EAST, 2);
        missile(7, -39, Direction.WEST, 1);
        missile(-9, -35, Direction.NORTH, 0);
        missile(-9, -31, Direction.NORTH, 3);
        missile(-9, -27, Direction.NORTH, 0);
        missile(9, -35, Direction.SOUTH, 1);
        missile(9, -31, Direction.SOUTH, 3);
        missile(9, -27, Direction.SOUTH, 0);

        // The forge: a campfire between two lit furnaces, and an anvil in front.
        set(0, f, -39, Blocks.CAMPFIRE);
        set(-1, f, -39, Blocks.BLAST_FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH).setValue(AbstractFurnaceBlock.LIT, true));
        set(1, f, -39, Blocks.FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH).setValue(AbstractFurnaceBlock.LIT, true));
        set(0, f, -36, Blocks.ANVIL.defaultBlockState().setValue(AnvilBlock.FACING, Direction.EAST));

        // Busted radios to salvage.
        radio(-6, -36, Direction.SOUTH, 4);
        radio(6, -36, Direction.SOUTH, 4);
        radio(-6, -29, Direction.EAST, 4);
        radio(6, -29, Direction.WEST, 4);
        radio(-4, -34, Direction.SOUTH, 3);
        radio(4, -35, Direction.WEST, 3);

        // Slab stands with candles, a lantern and a pressure plate on top.
        BlockState stand = Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        set(-3, f, -28, stand); set(-3, f + 1, -28, Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        set(3, f, -28, stand); set(3, f + 1, -28, Blocks.LANTERN);
        set(-7, f, -32, stand); set(-7, f + 1, -32, Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE);
        set(7, f, -32, stand); set(7, f + 1, -32, Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));

        // Clutter: barrels in the corners, a cauldron, loose chains and cobwebs under the ceiling.
        BlockState rust = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
        set(-10, f, -38, rust); set(-10, f, -37, rust);
        set(10, f, -38, rust); set(10, f, -37, rust);
        set(10, f, -25, rust);
        set(8, f, -24, Blocks.CAULDRON);
        set(-2, f, -29, log(Blocks.CHAIN, Direction.Axis.X));
        set(5, f, -26, log(Blocks.CHAIN, Direction.Axis.Z));
        set(-10, floor + ROOM_H, -39, Blocks.COBWEB);
        set(10, floor + ROOM_H, -25, Blocks.COBWEB);
        set(-10, floor + ROOM_H - 1, -30, Blocks.COBWEB);
        set(9, floor + ROOM_H, -40, Blocks.COBWEB);

        // The suit gantry.
        set(-4, f, -31, Workshop.SUIT_GANTRY.get().defaultBlockState()
                .setValue(SuitGantryBlock.FACING, Direction.SOUTH));

        // The old laptop on a stand next to the bench, and a plain crafting table.
        set(-1, f, -32, stand); set(-1, f + 1, -32, Workshop.OLD_LAPTOP.get().defaultBlockState()
                .setValue(OldLaptopBlock.FACING, Direction.SOUTH));
        set(5, f, -32, Blocks.CRAFTING_TABLE);

        // Rubble piles holding ore.
        rubble(-8, -38, CaveRubbleBlock.Ore.IRON);
        rubble(8, -38, CaveRubbleBlock.Ore.IRON);
        rubble(-7, -24, CaveRubbleBlock.Ore.IRON);
        rubble(-5, -24, CaveRubbleBlock.Ore.IRON);
        rubble(4, -24, CaveRubbleBlock.Ore.IRON);
        rubble(10, -33, CaveRubbleBlock.Ore.IRON);
        rubble(-10, -33, CaveRubbleBlock.Ore.GOLD);
        rubble(-10, -27, CaveRubbleBlock.Ore.COPPER);
        rubble(10, -27, CaveRubbleBlock.Ore.COPPER);
        rubble(-2, -38, CaveRubbleBlock.Ore.REDSTONE);
        rubble(2, -38, CaveRubbleBlock.Ore.REDSTONE);
        rubble(-5, -38, CaveRubbleBlock.Ore.COAL);
        set(-2, f, -34, Workshop.LIGHT_TABLE.get().defaultBlockState()
                .setValue(LightTableBlock.FACING, Direction.SOUTH));

        // Four blueprint pages scattered on the floor.
        sheet(-6, -33, 0);
        sheet(7, -30, 1);
        sheet(-2, -26, 2);
        sheet(3, -37, 3);

        // Bars either side of the nook in the south wall, a chain strung between them.
        for (int y = f; y <= f + 2; y++) {
            set(5, y, -23, Blocks.IRON_BARS);
            set(7, y, -23, Blocks.IRON_BARS);
        }
        set(6, f + 2, -23, Blocks.CHAIN);

        // Lanterns hung on chains from the room's ceiling, and two more on the floor.
        hang(-7, -28); hang(5, -31); hang(0, -27); hang(0, -36);
        set(-2, f, -24, Blocks.LANTERN);
        set(2, f, -24, Blocks.LANTERN);

        // The prison is built last so its shell, placed over the room walls, isn't carved away
        // again. retrofit runs the same two methods alone.
        cell();
        guardPost();
    }

    // ---- the cell -------------------------------------------------------------

    private static BlockState bars(boolean north, boolean south, boolean east, boolean west) {
        // Connections are set by hand because flag 2 skips the neighbour updates that would
        // otherwise wire them.
        return Blocks.IRON_BARS.defaultBlockState()
                .setValue(CrossCollisionBlock.NORTH, north)
                .setValue(CrossCollisionBlock.SOUTH, south)
                .setValue(CrossCollisionBlock.EAST, east)
                .setValue(CrossCollisionBlock.WEST, west);
    }

    private static BlockState door(Direction facing, boolean upper, boolean open, DoorHingeSide hinge) {
        return Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, open)
                .setValue(DoorBlock.HINGE, hinge);
    }

    /**
     * The cell off the room's west wall: a 3x5 space carved into solid rock, fronted by iron bars
     * on x = BARS_X with an open iron door at GATE_Z.
     */
    private void cell() {
        // The shell occupies dx -15..-11 and dz -29..-23, one block beyond the 3x5 interior in
        // every direction. The west wall of the room is at dx -10.
        final int f = floor + 1;

        // Rock shell around the cell, air inside, and the bar line left open below the ceiling.
        for (int dx = -15; dx <= -11; dx++) {
            for (int dz = -29; dz <= -23; dz++) {
                boolean inside = dx >= CELL_X0 && dx <= CELL_X1 && dz >= CELL_Z0 && dz <= CELL_Z1;
                // The bar column has its floor and its top block (floor + 4) placed. Its rows
                // floor + 1..floor + 3 are left to the bars loop.
                boolean barsLine = dx == BARS_X && dz >= CELL_Z0 && dz <= CELL_Z1;
                set(dx, floor, dz, !inside && !barsLine ? rock(ox + dx, floor, oz + dz) : floorBlock(dx, dz));
                for (int y = f; y <= floor + 4; y++) {
                    if (inside && y <= floor + 3) {
                        set(dx, y, dz, Blocks.AIR);
                    } else if (!barsLine || y == floor + 4) {
                        set(dx, y, dz, rock(ox + dx, y, oz + dz));
                    }
                }
            }
        }
        // The bars, leaving a two-high gap for the door; panes next to the gap don't connect to it.
        for (int dz = CELL_Z0; dz <= CELL_Z1; dz++) {
            for (int y = f; y <= floor + 3; y++) {
                // At GATE_Z only the top row gets bars, above the two-high door.
                if (dz != GATE_Z || y >= floor + 3) {
                    // A pane connects to a neighbour that is bars. The end panes also connect
                    // outward into the shell, and the panes beside the gate do not connect toward
                    // the gap.
                    boolean n = dz > CELL_Z0 && (dz - 1 != GATE_Z || y >= floor + 3);
                    boolean s = dz < CELL_Z1 && (dz + 1 != GATE_Z || y >= floor + 3);
                    set(BARS_X, y, dz, bars(n || dz == CELL_Z0, s || dz == CELL_Z1, false, false));
                }
            }
        }
        set(BARS_X, f, GATE_Z, door(Direction.EAST, false, true, DoorHingeSide.LEFT));
        set(BARS_X, f + 1, GATE_Z, door(Direction.EAST, true, true, DoorHingeSide.LEFT));
        set(BARS_X + 1, f, GATE_Z, Blocks.AIR);
        set(BARS_X + 1, f + 1, GATE_Z, Blocks.AIR);

        // Furnishings: a hay bed, a rug, a cauldron, a candle, a chain and a lantern.
        set(-14, f, -28, Blocks.HAY_BLOCK);
        set(-13, f, -28, Blocks.BROWN_CARPET);
        set(-13, f, -27, Blocks.BROWN_CARPET);
        set(-14, f, -24, Blocks.CAULDRON);
        set(-12, f, -24, Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, 1).setValue(CandleBlock.LIT, true));
        set(-13, floor + 3, -26, Blocks.CHAIN);
        set(-12, f, -28, Blocks.LANTERN);
    }

    // ---- the guard post -------------------------------------------------------

    /**
     * A short passage into the room's east wall behind a closed iron door, framed in spruce,
     * with a soul lantern at its far end.
     */
    private void guardPost() {
        final int f = floor + 1;
        // The box covers dx 11..15 and dz -30..-28 around the passage row GUARD_Z. Everything
        // except the air volume is refilled with rock, replacing any alcove carve left there.
        for (int dx = 11; dx <= 15; dx++) {
            for (int dz = -30; dz <= -28; dz++) {
                // The passage floor runs to PASSAGE_X1 = 14. Air runs from dx 12..14 over floor +
                // 1 and floor + 2, while dx 11 stays for the door.
                boolean way = dz == GUARD_Z && dx <= PASSAGE_X1;
                set(dx, floor, dz, way ? floorBlock(dx, dz) : rock(ox + dx, floor, oz + dz));
                for (int y = f; y <= floor + 4; y++) {
                    boolean open = way && dx > GUARD_X && y <= floor + 2;
                    set(dx, y, dz, open ? Blocks.AIR.defaultBlockState() : rock(ox + dx, y, oz + dz));
                }
            }
        }
        // The posts flank the doorway in the rows beside GUARD_Z. The lintel log at f + 2 caps the
        // door.
        for (int y = f; y <= f + 2; y++) {
            set(GUARD_X, y, -30, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y));
            set(GUARD_X, y, -28, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y));
        }
        set(GUARD_X, f + 2, GUARD_Z, log(Blocks.SPRUCE_LOG, Direction.Axis.Z));
        set(GUARD_X, f, GUARD_Z, door(Direction.WEST, false, false, DoorHingeSide.LEFT));
        set(GUARD_X, f + 1, GUARD_Z, door(Direction.WEST, true, false, DoorHingeSide.LEFT));
        // hang() writes rock into the ceiling above, which keeps the room-side lantern supported
        // even after a retrofit.
        hang(9, GUARD_Z);
        set(14, f, GUARD_Z, Blocks.SOUL_LANTERN.defaultBlockState());
        set(10, f, GUARD_Z, Blocks.AIR);
        set(10, f + 1, GUARD_Z, Blocks.AIR);
    }

    // ---- props ----------------------------------------------------------------

    /** A three-block missile centred on (mx, mz): tail behind, nose ahead along {@code facing}. */
    private void missile(int mx, int mz, Direction facing, int kind) {
        // The tail goes behind and the nose ahead. For a NORTH facing centred on -35, the tail is
        // at -34 and the nose at -36.
        BlockState s = Workshop.JERICHO_MISSILE.get().defaultBlockState()
                .setValue(JerichoMissileBlock.FACING, facing)
                .setValue(JerichoMissileBlock.KIND, kind);
        final int f = floor + 1;
        set(mx - facing.getStepX(), f, mz - facing.getStepZ(),
                s.setValue(JerichoMissileBlock.PART, JerichoMissileBlock.Part.TAIL));
        set(mx, f, mz, s.setValue(JerichoMissileBlock.PART, JerichoMissileBlock.Part.MIDDLE));
        set(mx + facing.getStepX(), f, mz + facing.getStepZ(),
                s.setValue(JerichoMissileBlock.PART, JerichoMissileBlock.Part.NOSE));
    }

    private void sheet(int dx, int dz, int piece) {
        set(dx, floor + 1, dz, Workshop.BLUEPRINT_SHEET.get().defaultBlockState()
                .setValue(BlueprintSheetBlock.PIECE, piece));
    }

    private void rubble(int dx, int dz, CaveRubbleBlock.Ore ore) {
        set(dx, floor + 1, dz, Workshop.CAVE_RUBBLE.get().defaultBlockState()
                .setValue(CaveRubbleBlock.ORE, ore));
    }

    private void radio(int dx, int dz, Direction facing, int scrap) {
        set(dx, floor + 1, dz, Workshop.BUSTED_RADIO.get().defaultBlockState()
                .setValue(BustedRadioBlock.FACING, facing)
                .setValue(BustedRadioBlock.CHARGES, scrap));
    }

    /** A lantern hung on a chain from the room's ceiling, with rock above to hold it. */
    private void hang(int dx, int dz) {
        set(dx, floor + ROOM_H + 1, dz, rock(ox + dx, floor + ROOM_H + 1, oz + dz));
        set(dx, floor + ROOM_H, dz, Blocks.CHAIN);
        set(dx, floor + ROOM_H - 1, dz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }
}
