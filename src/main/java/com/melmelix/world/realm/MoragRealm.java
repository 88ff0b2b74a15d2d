/*
 * Generates the realm one block at a time through at(), which returns a block state or null per
 * position. Terrain comes from height(), noise blended down to the shelf height G near the temple
 * rectangle, with a one-column per-thread cache because at() asks for the same column at every y.
 * Inside the temple rectangle and the portico strip south of it, temple() answers first, handing
 * the front strip to portico() and carved rooms to interior(), whose trap rows come from trap().
 * After the blocks exist, populate() arms the dispensers, sets the spawners and places the orb
 * once per world.
 */
package com.melmelix.world.realm;

import com.melmelix.bossfight.BossTest;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Mt. Morag: mountain terrain flattened around a ruined temple. The
 * temple holds a trap hall with tripwires and arrow dispensers, side
 * chambers with spawners, and a vault where the orb rests on its
 * pedestal.
 */
public class MoragRealm extends Realm {

    /**
     * BASE is the realm's lowest y; G is the shelf level that becomes the temple floor.
     */
    public static final int BASE = 40;
    public static final int G = 70; // the rock shelf the temple stands on
    /**
     * The temple footprint is inclusive: x from -15 to 15 and z from 28 to 70, 31 by 43 columns.
     */
    public static final int TX0 = -15;
    public static final int TX1 = 15;
    public static final int TZ0 = 28;
    public static final int TZ1 = 70;
    /**
     * Top layer of the temple; temple() returns null above it.
     */
    public static final int TOP = 84;
    /** The lever in the trap hall. */
    public static final BlockPos LEVER = new BlockPos(-2, 72, 54);
    /** The sealed wall between the trap hall and the vault. */
    public static final int DOOR_Z = 57;
    /** Where the orb rests. */
    public static final BlockPos PEDESTAL = new BlockPos(0, 71, 63);

    /**
     * The z rows of the two tripwire traps, read both by interior() when carving and by fixtures()
     * when filling the dispensers.
     */
    private static final int[] TRAP_Z = { 38, 48 };
    /**
     * Spawner type follows the index in fixtures(): even indices get zombies and odd ones
     * skeletons, so each z row has one of each.
     */
    private static final BlockPos[] SPAWNERS = { // east and west side chambers
            new BlockPos(-10, G + 1, 43), new BlockPos(10, G + 1, 43),
            new BlockPos(-10, G + 1, 31), new BlockPos(10, G + 1, 31)
    };
    /**
     * Per-thread cache of the last column: slot 0 holds the packed x/z key, slot 1 the height.
     * Long.MIN_VALUE marks it as empty at first.
     */
    private static final ThreadLocal<long[]> COLUMN = ThreadLocal.withInitial(() -> new long[] { Long.MIN_VALUE, 0 });

    @Override
    public int minY() {
        return BASE;
    }

    @Override
    public int maxY() {
        return 120;
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Every chunk belongs to this realm; the terrain has no outer edge.
        return true;
    }

    @Override
    public BlockPos landing() {
        // Origin lies 28 blocks south of the temple, so the landing height is blended about 78
        // percent toward the raw terrain.
        return new BlockPos(0, height(0, 0) + 1, 0);
    }

    public static int height(int x, int z) {
        // x goes in the high 32 bits and z in the low 32; the mask stops a negative z's sign bits
        // from overwriting x.
        long key = (long) x << 32 ^ (z & 0xffffffffL);
        long[] c = COLUMN.get();
        if (c[0] == key) {
            return (int) c[1];
        }
        double h = 66 + RealmNoise.fbm(x, z, 96, 4, 11) * 22.0 - 6;
        h += RealmNoise.ridge(x, z, 40, 12) * 4.0;
        // Blend toward the temple shelf height over 40 blocks, so its
        // edges are not cliffs.
        double dx = Math.max(0, Math.max(TX0 - x, x - TX1));
        double dz = Math.max(0, Math.max(TZ0 - z, z - TZ1));
        double lip = Math.sqrt(dx * dx + dz * dz);
        double s = Math.min(1.0, lip / 40.0);
        // Smoothstep 3s² - 2s³ gives a gentle start and end, e.g. 10 blocks out s = 0.25 becomes
        // 0.156, keeping about 16 percent of the height difference from G. Inside the rectangle s
        // is 0, so the height is exactly G; from 40 blocks out it is raw terrain.
        s = s * s * (3 - 2 * s);
        int result = (int) Math.round(G + (h - G) * s);
        c[0] = key;
        c[1] = result;
        return result;
    }

    private static boolean inTemple(int x, int z) {
        return x >= TX0 && x <= TX1 && z >= TZ0 && z <= TZ1;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        // The temple itself and the portico strip just south of it.
        if (inTemple(x, z) || (z >= TZ0 - 4 && z < TZ0 && Math.abs(x) <= 15 && y <= TOP)) {
            BlockState t = temple(x, y, z);
            // Inside the footprint at or above G the temple's answer is final, even null; in the
            // portico strip, or below G where temple() gives null, a null answer falls through to
            // terrain.
            if (t != null || (inTemple(x, z) && y >= G)) {
                return t;
            }
        }
        int h = height(x, z);
        // Fissures in the terrain, kept away from the temple.
        double crack = RealmNoise.ridge(x, z, 23, 13);
        // nearTemple has strict bounds, so fissures stay out of a band 29 blocks wide around the
        // rectangle.
        boolean fissure = crack > 0.94 && !nearTemple(x, z);
        if (y > h) {
            // Dust drifts piled up near the temple.
            int drift = dustDrift(x, z);
            // Powder stacks from h + 1 up to h + drift; with a drift of 0, everything above the
            // surface is null.
            return y <= h + drift ? Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState() : null;
        }
        // A fissure opens the top 8 blocks: gravel at h - 8, air from h - 7 up to h.
        if (fissure && y > h - 9) {
            return y == h - 9 + 1 ? Blocks.GRAVEL.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        double n = RealmNoise.hash(x, z * 7 + y, 14);
        // Surface block: dust noise over 0.62 gives powder, from 0.5 up to 0.62 gravel, otherwise
        // hash n picks andesite below 0.5, tuff below 0.8, else cobblestone.
        if (y == h) {
            double dust = RealmNoise.fbm(x, z, 18, 2, 15);
            if (dust > 0.62) {
                return Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState();
            }
            if (dust > 0.5) {
                return Blocks.GRAVEL.defaultBlockState();
            }
            return n < 0.5 ? Blocks.ANDESITE.defaultBlockState()
                    : n < 0.8 ? Blocks.TUFF.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        }
        return n < 0.6 ? Blocks.STONE.defaultBlockState()
                : n < 0.85 ? Blocks.ANDESITE.defaultBlockState() : Blocks.TUFF.defaultBlockState();
    }

    private static boolean nearTemple(int x, int z) {
        // Band around the temple rectangle used only to keep fissures away from it.
        return x > TX0 - 30 && x < TX1 + 30 && z > TZ0 - 30 && z < TZ1 + 30;
    }

    /**
     * Height of the dust drift: strongest at the temple walls, fading out
     * 12 blocks away, and left clear in front of the entrance.
     */
    private static int dustDrift(int x, int z) {
        double dx = Math.max(0, Math.max(TX0 - x, x - TX1));
        // Measured from TZ0 - 4, so the portico strip counts as part of the wall the dust piles
        // against.
        double dz = Math.max(0, Math.max(TZ0 - 4 - z, z - TZ1));
        double reach = Math.sqrt(dx * dx + dz * dz);
        // Nothing beyond 12 blocks, and a lane with |x| of 3 or less in front of the entrance
        // stays clear.
        if (reach > 12 || (z < TZ0 && Math.abs(x) <= 3)) {
            return 0;
        }
        // Height falls off linearly with reach and is scaled by noise, e.g. reach 6 with a noise
        // value of 0.5 gives 0.5 × 6 × 0.85 = 2.55, rounded to 3.
        return (int) Math.round((1 - reach / 12.0) * 6.0 * (0.7 + 0.3 * RealmNoise.value(x, z, 5, 16)));
    }

    private static BlockState temple(int x, int y, int z) {
        // Below the shelf the temple has no blocks and at() uses terrain.
        if (y < G) {
            return null;
        }
        if (z < TZ0) {
            return portico(x, y, z);
        }
        if (y == G) {
            // On the floor around the pedestal, a sea lantern ring lies between radius 2 and 3. A
            // chiseled ring near radius 4.5 appears only in alternating 30-degree sectors. Because
            // the division truncates, the sector around 0 degrees spans -29 to 29 and is twice as
            // wide.
            if (z >= 58 && z <= 68 && Math.abs(x) <= 6) { // rings around the pedestal
                double d = Math.hypot(x, z - PEDESTAL.getZ());
                if (Math.abs(d - 2.5) < 0.5) {
                    return Blocks.SEA_LANTERN.defaultBlockState();
                }
                if (Math.abs(d - 4.5) < 0.4
                        && (int) Math.round(Math.toDegrees(Math.atan2(z - PEDESTAL.getZ(), x))) / 30 % 2 == 0) {
                    return Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
                }
            }
            return Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        if (y > TOP) {
            return null;
        }
        // The hole threshold rises by 0.08 per layer, from 0.33 at G + 10 to 0.65 at TOP, so
        // higher roof layers lose more blocks.
        if (y >= G + 10 && RealmNoise.fbm(x, z, 7, 2, 17)
                < 0.33 + (y - G - 10) * 0.08) {
            return Blocks.AIR.defaultBlockState(); // the roof is full of holes
        }
        // Carved rooms take priority over the wall bands and wall fill below; null from interior()
        // means solid wall.
        BlockState t = interior(x, y, z);
        if (t != null) {
            return t;
        }
        // Decorative bands at G + 9 and at the roof top.
        if (y == G + 9 || y == TOP) {
            return Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        }
        double n = RealmNoise.hash(x * 3 + y, z, 18);
        return n < 0.22 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                : n < 0.3 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
    }

    private static BlockState portico(int x, int y, int z) {
        int ax = Math.abs(x);
        if (y == G) {
            return Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        // Six columns at |x| of 4, 9 and 14 in the row z = 25; the one at x = -9 is broken off at
        // G + 4.
        boolean column = (ax == 4 || ax == 9 || ax == 14) && z == TZ0 - 3;
        if (column) {
            int top = x == -9 ? G + 4 : G + 12;
            if (y > top) {
                return null;
            }
            return y == top ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                    : Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        // The portico roof runs from G + 13 to TOP, with the outer parts beyond |x| 9 missing
        // layer G + 14; the hash removes about a quarter of its blocks.
        if (y >= G + 13 && z >= TZ0 - 4 && ax <= 15
                && (ax <= 9 || y != G + 14)) {
            return RealmNoise.hash(x, z, 19) < 0.25 ? null : Blocks.STONE_BRICKS.defaultBlockState();
        }
        if (y == 71 && z == 22 && x >= -13 && x <= -7) {
            return Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        return null;
    }

    private static BlockState interior(int x, int y, int z) {
        int ax = Math.abs(x);
        int h = y - G;
        // Entrance chamber: z 28 to 34, |x| up to 5, up to 7 above the floor.
        if (z <= 34 && ax <= 5 && h <= 7) { // entrance chamber
            // In the front wall the doorway is 5 wide (|x| up to 2) and reaches 5 above the floor;
            // the rest stays wall.
            if (z == TZ0 && (ax > 2 || h > 5)) {
                return null;
            }
            if (z > TZ0 && h <= 2) {
                // Dust heaps 3 high on both sides just inside the doorway, z 29 to 30 at |x| 4 and
                // 5.
                if (z <= TZ0 + 2 && ax >= 4) { // dust piled beside the entrance
                    return Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState();
                }
            }
            return Blocks.AIR.defaultBlockState();
        }
        // The two pairs of side chambers, at |x| 7 to 12, hold the spawners.
        if (h <= 4 && ((ax >= 7 && ax <= 12 && z >= 29 && z <= 33) // shrines
                || (ax >= 7 && ax <= 12 && z >= 38 && z <= 48))) {
            return Blocks.AIR.defaultBlockState();
        }
        // Doorways through the wall at |x| 6 into the side chambers, at z 31 and 43.
        if (h <= 3 && ax >= 6 && ax <= 6 && (z == 38 - 7 || z == 38 + 5)) { // shrine doorways
            return Blocks.AIR.defaultBlockState();
        }
        // At z = 43 the opening runs from |x| 3 to 6, joining the trap hall to the rear side
        // chambers.
        if (h <= 3 && ax >= 3 && ax <= 6 && z == 38 + 5) { // shrine niches
            return Blocks.AIR.defaultBlockState();
        }
        // Trap hall: z 35 up to the sealed wall, walkable only for |x| up to 2; trap() can still
        // place hooks and dispensers in the walls at |x| 3.
        if (z >= 35 && z <= DOOR_Z - 1 && h <= 5) { // trap hall
            for (int tz : TRAP_Z) {
                if (z == tz) {
                    BlockState t = trap(x, h);
                    if (t != null) {
                        return t;
                    }
                }
            }
            if (ax <= 2) {
                // Lever at h = 2 matches LEVER's y of G + 2; it hangs on a wall facing east.
                if (h == 2 && x == LEVER.getX() && z == LEVER.getZ()) {
                    return Blocks.LEVER.defaultBlockState()
                            .setValue(LeverBlock.FACE, AttachFace.WALL)
                            .setValue(LeverBlock.FACING, Direction.EAST);
                }
                return Blocks.AIR.defaultBlockState();
            }
            return null; // the hall's walls
        }
        // At z = 57, the middle 5 columns are chiseled stone and x 3 to 7 is an open side passage;
        // other columns stay wall.
        if (z == DOOR_Z && h >= 1 && h <= 5) { // the sealed wall and a side passage
            if (ax <= 2) {
                return Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            }
            if (x >= 3 && x <= 7) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        // Vault: z 58 to 68, |x| up to 6, up to 8 above the floor.
        if (z >= DOOR_Z + 1 && z <= 68 && ax <= 6 && h <= 8) { // the vault
            // Pedestal block at G + 1, matching PEDESTAL's y.
            if (x == PEDESTAL.getX() && z == PEDESTAL.getZ() && h == 1) {
                return Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
            }
            // Four pillars at x = ±6 on rows 59 and 67, one block short of the vault ceiling.
            if (ax == 6 && (z == 59 || z == 67) && h <= 7) {
                return Blocks.POLISHED_ANDESITE.defaultBlockState();
            }
            return Blocks.AIR.defaultBlockState();
        }
        return null;
    }

    private static BlockState trap(int x, int h) {
        // Tripwire one block above the floor: hooks at x = ±3 face inward and the wire between
        // them is set attached and joined east and west.
        if (h == 1) {
            if (x == -3) {
                return Blocks.TRIPWIRE_HOOK.defaultBlockState()
                        .setValue(TripWireHookBlock.FACING, Direction.EAST)
                        .setValue(TripWireHookBlock.ATTACHED, true);
            }
            if (x == 3) {
                return Blocks.TRIPWIRE_HOOK.defaultBlockState()
                        .setValue(TripWireHookBlock.FACING, Direction.WEST)
                        .setValue(TripWireHookBlock.ATTACHED, true);
            }
            if (Math.abs(x) <= 2) {
                return Blocks.TRIPWIRE.defaultBlockState()
                        .setValue(TripWireBlock.ATTACHED, true)
                        .setValue(TripWireBlock.EAST, true)
                        .setValue(TripWireBlock.WEST, true);
            }
        }
        // Dispensers sit one above each hook and face into the hall.
        if (h == 2 && Math.abs(x) == 3) {
            return Blocks.DISPENSER.defaultBlockState()
                    .setValue(DispenserBlock.FACING, x < 0 ? Direction.EAST : Direction.WEST);
        }
        return null;
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        fixtures(level, chunk);
        orb(level, chunk);
    }

    /** Fills the trap dispensers with arrows and places the spawners that lie in this chunk. */
    public static void fixtures(WorldGenLevel level, ChunkPos chunk) {
        // These positions match the dispensers trap() places at (±3, G + 2, each trap row);
        // inChunk limits the work to this chunk. Each dispenser gets two stacks of 32 arrows.
        for (int tz : TRAP_Z) {
            for (int x : new int[] { -3, 3 }) {
                BlockPos p = new BlockPos(x, G + 2, tz);
                if (inChunk(chunk, p.getX(), p.getZ())) {
                    BlockEntity be = level.getBlockEntity(p);
                    if (be instanceof DispenserBlockEntity d) {
                        d.setItem(0, new ItemStack(Items.ARROW, 32));
                        d.setItem(1, new ItemStack(Items.ARROW, 32));
                    }
                }
            }
        }
        for (int i = 0; i < SPAWNERS.length; i++) {
            BlockPos p = SPAWNERS[i];
            if (inChunk(chunk, p.getX(), p.getZ())) {
                // Flag 2 sends the change to clients without a neighbour update; the spawner's
                // block entity must exist before its type can be set.
                level.setBlock(p, Blocks.SPAWNER.defaultBlockState(), 2);
                if (level.getBlockEntity(p) instanceof SpawnerBlockEntity s) {
                    s.setEntityId(i % 2 == 0 ? EntityType.ZOMBIE : EntityType.SKELETON, level.getRandom());
                }
            }
        }
    }

    private static void orb(WorldGenLevel level, ChunkPos chunk) {
        // Only the chunk holding the pedestal places the orb.
        if (!inChunk(chunk, PEDESTAL.getX(), PEDESTAL.getZ())) {
            return;
        }
        ArtifactRegistry reg = ArtifactRegistry.get(level.getLevel());
        // The registry and the held check stop a second orb from being spawned.
        if (reg.isPlaced("orb") || BossTest.held("orb")) {
            return; // already placed or held
        }
        // The container floats 1.35 above the pedestal's bottom centre, at (0.5, 72.35, 63.5).
        Vec3 at = Vec3.atBottomCenterOf(PEDESTAL).add(0, 1.35, 0);
        level.addFreshEntity(ContainerEntity.spawn(level.getLevel(), ContainerKind.ORB, at, true));
        // The registry records the block above the pedestal, (0, 72, 63), as the orb's place.
        reg.placed("orb", level.getLevel().dimension(), PEDESTAL.above());
    }
}
