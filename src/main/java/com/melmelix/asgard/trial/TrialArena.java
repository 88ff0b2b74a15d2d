package com.melmelix.asgard.trial;

import com.melmelix.registry.ModBlocks;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.ArtifactRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The Trial's domed arena in the Asgard realm.
 *
 * {@link TrialPlan} maps every block of the chamber, and this class
 * turns each plan code into a block state, lays the chamber out, and
 * applies the fight's temporary edits through {@link #SCRATCH} so they
 * can be put back afterwards.
 */
public final class TrialArena {

    private TrialArena() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The registry checks placement by this key, so a different key counts as a new, unplaced
     * arena.
     */
    public static final String KEY = "asgard_trial_arena_v4";

    public static Vec3 centre() { return new Vec3(0.5, 47.0, 330.5); }
    public static Vec3 gate(boolean north) {
        // The gates are 26 blocks either side of the centre's z of 330.
        return new Vec3(0.5, 47.0, (north ? 304 : 356) + 0.5);
    }
    public static Vec3 tunnel(boolean north) {
        return new Vec3(0.5, 47.0, (north ? 293 : 367) + 0.5);
    }
    public static Vec3 oculus() { return new Vec3(0.5, 86.0, 330.5); }
    /**
     * The max corner is one past the last cell that build writes, so the box covers x -56..56, y
     * 40..96 and z 274..386.
     */
    public static AABB box() { return new AABB(-56.0, 40.0, 274.0, 57.0, 97.0, 387.0); }

    public static boolean inside(Vec3 at) {
        // Horizontal distance from (0.5, 330.5) must be under 57, with y in 45..96.
        double dx = at.x - 0.5, dz = at.z - 330 - 0.5;
        return at.y >= 45 && at.y <= 96
            && dx * dx + dz * dz < 57 * 57;
    }

    /**
     * A wider zone around the arena than {@link #inside}.
     */
    public static boolean near(Vec3 at) {
        double dx = at.x - 0.5, dz = at.z - 330 - 0.5;
        double r = 71.0;
        // Radius 71 and y 28..136 make a zone that contains the whole of inside.
        return at.y >= 28 && at.y <= 136
            && dx * dx + dz * dz < r * r;
    }

    /**
     * Lay the chamber out from the plan and mark it placed.
     */
    public static void ensure(ServerLevel realm) {
        // Only blocks that differ from the plan are rewritten; their
        // count is logged when there were any.
        int fixed = build(realm);
        ArtifactRegistry registry = ArtifactRegistry.get(realm);
        if (!registry.isPlaced(KEY)) {
            // ensure marks the arena placed only once, while rebuild always rewrites the registry
            // entry.
            registry.placed(KEY, realm.dimension(), new BlockPos(0, 46, 330));
        }
        // build has just set every cell to the plan, so the recorded originals are out of date.
        // Forgetting them keeps a later restore from writing the fight's edits back in.
        SCRATCH.forget();
        TrialData.get(realm.getServer()).arenaDirty(false);
        if (fixed > 0) {
            LOGGER.info("Infinity Bound: the Trial's arena had {} "
                + "blocks off its plan: laid back", fixed);
        }
    }

    /**
     * Rebuild whatever was broken, and mark the build done.
     */
    public static void rebuild(ServerLevel realm) {
        build(realm);
        // Same reason as in ensure: after a full build the table must not be replayed.
        SCRATCH.forget();
        TrialData.get(realm.getServer()).arenaDirty(false);
        ArtifactRegistry.get(realm).placed(
            KEY, realm.dimension(), new BlockPos(0, 46, 330));
    }

    /**
     * Set every cell of the build box to its planned state.
     *
     * @return how many blocks were laid back
     */
    private static int build(ServerLevel realm) {
        // Load the chunks the box covers before writing into them
        for (int cx = -4; cx <= 3; cx++) {
            for (int cz = 17; cz <= 24; cz++) {
                realm.getChunk(cx, cz);
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = 0;
        for (int x = -56; x <= 56; x++) {
            for (int z = 274; z <= 386; z++) {
                for (int y = 40; y <= 96; y++) {
                    int k = TrialPlan.at(x, y, z);
                    pos.set(x, y, z);
                    BlockState want = state(k);
                    // Whole states are compared, so a block of the right type with other
                    // properties also counts as off the plan and is rewritten.
                    if (!realm.getBlockState(pos).equals(want)) {
                        // Scratch.FLAGS updates clients but not neighbours, so laying the plan
                        // does not set off shape changes in the cells around it.
                        realm.setBlock(pos, want, Scratch.FLAGS);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    static BlockState state(int k) {
        return switch (k) {
            case 1 -> Blocks.DEEPSLATE.defaultBlockState();
            case 2 -> Blocks.TUFF.defaultBlockState();
            case 3 -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case 4 -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case 5 -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            case 6 -> Blocks.POLISHED_BASALT.defaultBlockState();
            case 7 -> ModBlocks.ASGARDIAN_GOLD.get().defaultBlockState();
            case 8 -> ModBlocks.ASGARDIAN_GOLD_FLUTED.get().defaultBlockState();
            case 9 -> ModBlocks.ASGARDIAN_LAMP.get().defaultBlockState();
            case 10 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 11 -> Blocks.CAMPFIRE.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true)
                .setValue(BlockStateProperties.SIGNAL_FIRE, false);
            case 12 -> Blocks.IRON_BARS.defaultBlockState();
            case 13 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case 14 -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            // All four codes give the same default stairs state.
            case 15, 16,
                 17, 18 -> Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState();
            case 19 -> Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState();
            case 20 -> Blocks.GOLD_BLOCK.defaultBlockState();
            case 21 -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case 22 -> Blocks.CHAIN.defaultBlockState();
            case 23 -> Blocks.BARRIER.defaultBlockState();
            // Code 0 and any code outside 1..23 become air.
            default -> Blocks.AIR.defaultBlockState();
        };
    }

    /**
     * Raise a gate's bars from the plan, or clear them to air.
     */
    public static void bars(ServerLevel realm, boolean north, boolean up) {
        // The bars stand one block outside the tunnel mouths at 298 and 362.
        int z = north ? 297 : 363;
        for (int x = -3; x <= 3; x++) {
            for (int y = 47; y <= 53; y++) {
                if (up) {
                    // Raised bars are written directly and not recorded, so restore does not lower
                    // them. Lowered bars go through SCRATCH, so restore puts the bars back.
                    realm.setBlock(new BlockPos(x, y, z), state(TrialPlan.at(x, y, z)),
                        Block.UPDATE_ALL);
                } else {
                    SCRATCH.set(realm, new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Every block the Trial painted into the realm, remembered with
     * what it was.
     */
    public static final class Scratch {
        private final Map<Long, BlockState> was =
            new LinkedHashMap<>();
        private ServerLevel level;

        /*
         * Clients are updated, neighbours are not, and no shape
         * updates are run.
         */
        static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

        /**
         * Paint and remember. The first paint of a cell is what it
         * keeps, so painting twice records nothing new.
         */
        public void set(ServerLevel level, BlockPos pos, BlockState state) {
            // One table is one realm
            if (this.level != null && this.level != level) restore();
            this.level = level;
            long k = pos.asLong();
            // Only the first paint of a cell stores the old state. A later paint leaves that
            // record alone, so restore returns the block that stood before the Trial, not an
            // intermediate paint.
            if (!was.containsKey(k)) {
                // Past 150,000 recorded cells a new cell is neither recorded nor painted, so
                // restore can always put back everything this table changed. Cells already in the
                // table are still repainted.
                if (was.size() > 150_000) return;
                // The dirty flag is raised only when the first cell goes into an empty table.
                // restore and forget clear the table, so the next paint raises it again.
                if (was.isEmpty()) TrialData.get(level.getServer()).arenaDirty(true);
                was.put(k, level.getBlockState(pos));
            }
            level.setBlock(pos, state, FLAGS);
        }

        /**
         * What stood here before the first {@link #set}, or the
         * current block if this cell was never painted, or air if
         * there is no level.
         */
        public BlockState original(BlockPos pos) {
            BlockState s = was.get(pos.asLong());
            return s != null ? s : level == null
                ? Blocks.AIR.defaultBlockState() : level.getBlockState(pos);
        }

        /**
         * Whether anything has painted this cell.
         */
        public boolean changed(BlockPos pos) {
            return was.containsKey(pos.asLong());
        }

        public int size() { return was.size(); }

        /**
         * Put everything back, last written first, and empty the
         * table.
         */
        public void restore() {
            if (level == null) { was.clear(); return; }
            // The level is kept locally because the field is nulled before the fluid sweep and the
            // dirty flag, which both still need it.
            ServerLevel l = level;
            List<Long> keys = new ArrayList<>(was.keySet());
            // The LinkedHashMap keeps first-paint order, and reversing it restores the cells
            // painted last before those painted first.
            Collections.reverse(keys);
            for (long k : keys) {
                l.setBlock(BlockPos.of(k), was.get(k), FLAGS);
            }
            was.clear();
            level = null;
            // Fluids in the lower chamber are reset only when the table was for the Asgard level.
            // The lava that openPit places can leave fluid cells outside the recorded cells, and
            // these are set back to the plan.
            if (LEVEL_KEY.equals(l.dimension())) clearFluids(l);
            TrialData.get(l.getServer()).arenaDirty(false);
        }

        /**
         * Drop the table without putting anything back.
         */
        void forget() {
            was.clear();
            level = null;
        }
    }

    /**
     * Whatever the Trial wrote in the realm.
     */
    public static final Scratch SCRATCH = new Scratch();

    static final ResourceKey<Level> LEVEL_KEY = BifrostAbility.ASGARD;

    public static final int DISC_R = 18;
    public static final int CHASM_DEPTH = 6;
    public static final int RIP_TOP = 92;

    /**
     * Replace every fluid cell in the lower chamber with its planned
     * state.
     *
     * @return how many cells were replaced
     */
    static int clearFluids(ServerLevel level) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = 0;
        int r = 34;
        // The 69 by 69 square, z 296..364 and y 40..55, covers the pit and the lava sources in its
        // wall. The cells written here are not recorded.
        for (int x = -r; x <= r; x++) {
            for (int z = 330 - r; z <= 330 + r; z++) {
                for (int y = 40; y <= 55; y++) {
                    pos.set(x, y, z);
                    if (!level.getFluidState(pos).isEmpty()) {
                        level.setBlock(pos, state(TrialPlan.at(x, y, z)), Scratch.FLAGS);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    public static void restore() {
        SCRATCH.restore();
    }

    // ===================================================================
    // The brazier ring
    // ===================================================================

    /** Every brazier, in ring order. */
    public static List<BlockPos> braziers() {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            int x = (int) Math.floor(0.5 + Math.cos(a) * 30.5);
            int z = (int) Math.floor(330.5 + Math.sin(a) * 30.5);
            // Every cell of the 3x3 around the ring point
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Only the plan's campfire cells, code 11, count as braziers. The ring points
                    // are 30 degrees apart at radius 30.5, and the 3x3 search allows for rounding
                    // of the point.
                    if (TrialPlan.at(x + dx, 52, z + dz) == 11) {
                        out.add(new BlockPos(x + dx, 52, z + dz));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Set every brazier to soul fire or ordinary fire.
     */
    public static void braziersBlue(ServerLevel level, boolean blue) {
        for (BlockPos b : braziers()) {
            BlockState want = (blue ? Blocks.SOUL_CAMPFIRE : Blocks.CAMPFIRE)
                .defaultBlockState()
                .setValue(BlockStateProperties.LIT, true)
                .setValue(BlockStateProperties.SIGNAL_FIRE, false);
            SCRATCH.set(level, b, want);
        }
    }

    /**
     * Switch the braziers that fall in one twelfth of the ring, with
     * sound and particles.
     */
    public static void brazierBlue(ServerLevel level, int step, boolean blue) {
        List<BlockPos> all = braziers();
        if (all.isEmpty()) return;
        // Integer division splits the list into twelve runs that cover every brazier once over
        // steps 0..11. With 20 braziers, step 5 covers indices 8 and 9, and step 11 ends at 20.
        int from = all.size() * step / 12;
        int to = all.size() * (step + 1) / 12;
        // The size bound keeps a step above 11 from indexing past the list.
        for (int i = from; i < to && i < all.size(); i++) brazierBlue(level, all.get(i), blue);
    }

    private static void brazierBlue(ServerLevel level, BlockPos b, boolean blue) {
        SCRATCH.set(level, b, (blue ? Blocks.SOUL_CAMPFIRE : Blocks.CAMPFIRE)
            .defaultBlockState().setValue(BlockStateProperties.LIT, true)
            .setValue(BlockStateProperties.SIGNAL_FIRE, false));
        level.playSound(null, b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5,
            SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.6f, 0.7f);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
            b.getX() + 0.5, b.getY() + 0.9, b.getZ() + 0.5, 12, 0.3, 0.4, 0.3, 0.03);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
            b.getX() + 0.5, b.getY() + 1.0, b.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * Clear every non-air block of the lair to air.
     */
    public static void smash(ServerLevel level) {
        for (int x = -8; x <= 8; x++) {
            for (int z = 283
                ; z <= 301; z++) {
                for (int y = 47; y <= 61; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Only non-air cells are recorded, so the table grows only by what the lair
                    // actually held.
                    if (!level.getBlockState(pos).isAir()) {
                        SCRATCH.set(level, pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    // ===================================================================
    // The lair and the pillars
    // ===================================================================

    /** The mouth of the lair. */
    public static Vec3 lair() {
        return new Vec3(0.5, 47.0, 289.5);
    }

    /** One of the twelve pillars around the hall. */
    public static Vec3 pillar(int k) {
        // The pillars are 30 degrees apart at radius 44 around (0, 330), one block above the tier
        // top at that radius.
        double a = k * Math.PI * 2 / 12;
        return new Vec3(Math.cos(a) * 44.0,
            TrialPlan.tierTop(44.0) + 1, 330.0 + Math.sin(a) * 44.0);
    }

    /**
     * Light a pillar's chiselled blocks as sea lanterns, or put back
     * what stood there.
     */
    public static void pillarLit(ServerLevel level, int k, boolean lit) {
        Vec3 c = pillar(k);
        int top = TrialPlan.domeTop(44.0);
        for (int x = (int) Math.floor(c.x) - 2; x <= (int) Math.floor(c.x) + 2; x++) {
            for (int z = (int) Math.floor(c.z) - 2; z <= (int) Math.floor(c.z) + 2; z++) {
                for (int y = 51; y <= top; y++) {
                    // Code 5 is chiselled deepslate in state(). Only those cells within a 5x5
                    // column around the pillar point are lit, from y 51 to the dome top.
                    if (TrialPlan.at(x, y, z) == 5) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // Unlighting writes the recorded original, and the cell stays in the
                        // table.
                        SCRATCH.set(level, pos, lit ? Blocks.SEA_LANTERN.defaultBlockState()
                            : SCRATCH.original(pos));
                    }
                }
            }
        }
    }

    // ===================================================================
    // The geysers and the gates
    // ===================================================================

    /** One of the geysers around the centre. */
    public static Vec3 geyser(int k) {
        // The geysers are 60 degrees apart, so k 0..5 gives six distinct points at radius 24.
        double a = k * Math.PI / 3;
        double r = 24.0;
        return new Vec3(0.5 + Math.cos(a) * r, 41.0,
            330.5 + Math.sin(a) * r);
    }

    /** The inner mouth of a gate tunnel. */
    public static Vec3 mouth(boolean north) {
        return new Vec3(0.5, 47.0,
            (north ? 298 : 362) + 0.5);
    }

    // ===================================================================
    // The pit
    // ===================================================================

    /** Whether a cell is on the open floor of the pit. */
    public static boolean onPitFloor(int x, int z) {
        // Measured to the cell centre
        double dx = x + 0.5 - 0.5;
        double dz = z + 0.5 - 330.5;
        return dx * dx + dz * dz < 29 * 29;
    }

    /**
     * The twelve banners between the braziers, on or off.
     */
    public static void banners(ServerLevel level, boolean up) {
        for (int i = 0; i < 12; i++) {
            double a = (i + 0.5) * Math.PI / 6;
            int x = (int) Math.floor(0.5 + Math.cos(a) * 30.5);
            int z = (int) Math.floor(330.5 + Math.sin(a) * 30.5);
            BlockPos pos = new BlockPos(x, 52, z);
            // Only air or cells already painted are touched, so lowering a banner works on a cell
            // that now holds one. The fallback puts back the recorded original.
            if (level.getBlockState(pos).isAir() || SCRATCH.changed(pos)) {
                SCRATCH.set(level, pos, up ? (i % 2 == 0 ? Blocks.YELLOW_BANNER
                    : Blocks.BLUE_BANNER).defaultBlockState()
                    : SCRATCH.original(pos));
            }
        }
    }

    /** Freeze over the ground at distance `reach` from the nearer gate. */
    public static void freezeOver(ServerLevel level, int reach) {
        Vec3 n = gate(true), s = gate(false);
        int y = 46;
        // Seeding by reach means the same reach always draws the same sequence. Reach 5 seeds
        // 39595, for example. Cells skipped before a draw still change which numbers later cells
        // get.
        Random rnd = new Random(reach * 7919L);
        for (int x = -30; x <= 30; x++) {
            for (int z = 300; z <= 360; z++) {
                double d = Math.min(Math.hypot(x + 0.5 - n.x, z + 0.5 - n.z),
                    Math.hypot(x + 0.5 - s.x, z + 0.5 - s.z));
                if (d > reach) continue;
                // Only cells with reach - 1 < d <= reach are frozen. Calling with reach 1, 2, 3
                // and so on advances a one-block rim away from the nearer gate.
                if (d <= reach - 1) continue; // only the advancing rim
                double dx = x + 0.5 - 0.5, dz = z + 0.5 - 330 - 0.5;
                double r = Math.sqrt(dx * dx + dz * dz);
                // r exactly 29 takes the floor branch, so the wall band is effectively 29 < r <=
                // 31.
                if (r <= 29 && r >= 4) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockState(pos).isAir()) continue;
                    int pick = rnd.nextInt(10);
                    Block top = pick == 0 ? Blocks.SNOW_BLOCK
                        : pick < 3 ? Blocks.BLUE_ICE : Blocks.PACKED_ICE;
                    SCRATCH.set(level, pos, top.defaultBlockState());
                    // Now and then icicles hang from the dome above
                    if (rnd.nextInt(90) == 0) {
                        int top2 = TrialPlan.domeTop(r) - 1;
                        int len = 2 + rnd.nextInt(3);
                        for (int k = 0; k < len; k++) {
                            BlockPos ip = new BlockPos(x, top2 - k, z);
                            if (level.getBlockState(ip).isAir()) {
                                SCRATCH.set(level, ip, (k == 0
                                    ? Blocks.PACKED_ICE : Blocks.BLUE_ICE).defaultBlockState());
                            }
                        }
                    }
                } else if (r >= 29 && r <= 31) {
                    // Frost creeps up the ring wall
                    for (int wy = y + 1; wy <= y + 4; wy++) {
                        BlockPos wp = new BlockPos(x, wy, z);
                        if (!level.getBlockState(wp).isAir() && rnd.nextInt(3) != 0) {
                            SCRATCH.set(level, wp,
                                (rnd.nextInt(4) == 0 ? Blocks.BLUE_ICE : Blocks.PACKED_ICE).defaultBlockState());
                        }
                    }
                }
            }
        }
    }

    /**
     * Annulus: every block with r0 <= r < r1 from the dome surface up
     * to {@link #RIP_TOP} is cleared to air.
     */
    public static void ripRing(ServerLevel level, double r0, double r1) {
        int top = RIP_TOP;
        for (int x = -51;
             x <= 51; x++) {
            for (int z = 279;
                 z <= 381; z++) {
                double dx = x + 0.5 - 0.5, dz = z + 0.5 - 330 - 0.5;
                double r = Math.sqrt(dx * dx + dz * dz);
                // Cells beyond radius 49 are never ripped, whatever r1 is.
                if (r < r0 || r >= r1 || r > 49.0) continue;
                // Clearing starts at the dome surface for this radius and runs up to RIP_TOP
                // inclusive.
                int from = TrialPlan.domeTop(r);
                for (int y = from; y <= top; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).isAir()) SCRATCH.set(level, pos, Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Open the ring around the centre disc into a lava pit, leaving the
     * bridges and raising the three shrine pillars, then switch the
     * lamps to ember.
     */
    public static void openPit(ServerLevel level) {
        int y0 = 40;
        for (int x = -30; x <= 30; x++) {
            for (int z = 300; z <= 360; z++) {
                double dx = x + 0.5 - 0.5, dz = z + 0.5 - 330 - 0.5;
                double r = Math.sqrt(dx * dx + dz * dz);
                // Only the ring with 18 <= r <= 29 is dug. The centre disc, the bridges and the
                // three shrine discs stay standing.
                if (r < DISC_R) continue;
                if (r > 29) continue;
                if (bridge(dx, dz, r)) continue;
                if (shrine(dx, dz) >= 0) continue;
                for (int y = y0; y <= 46; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Lava on the bottom layer, air above it
                    SCRATCH.set(level, pos, y == y0
                        ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The three shrines sit in it on their own pillars
        for (int k = 0; k < 3; k++) {
            // The shrines sit at 90, 210 and 330 degrees at radius 24. bridge and shrine use the
            // same angles, so the pillars, bridges and skipped discs line up.
            double a = Math.PI / 2 + k * Math.PI * 2 / 3;
            int sx = (int) Math.floor(0.5 + Math.cos(a) * 24.0);
            int sz = (int) Math.floor(330.5 + Math.sin(a) * 24.0);
            int pillarTop = 47;
            for (int x = sx - 1; x <= sx + 1; x++) {
                for (int z = sz - 1; z <= sz + 1; z++) {
                    for (int y = y0; y <= pillarTop; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // Shrine block in the middle of the top course
                        BlockState put = y == pillarTop
                            ? x == sx && z == sz ? shrineBlock(k)
                            : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                        SCRATCH.set(level, pos, put);
                    }
                }
            }
            // Only shrine 2, whose top is the copper block, gets a lightning rod above it.
            if (k == 2) SCRATCH.set(level, new BlockPos(sx, pillarTop + 1, sz),
                Blocks.LIGHTNING_ROD.defaultBlockState());
            // A lava source in the wall behind each shrine
            int wx = (int) Math.floor(0.5 + Math.cos(a) * 28.5);
            int wz = (int) Math.floor(330.5 + Math.sin(a) * 28.5);
            for (int y = 47; y <= 48; y++) {
                SCRATCH.set(level, new BlockPos(wx, y, wz), Blocks.AIR.defaultBlockState());
            }
            SCRATCH.set(level, new BlockPos(wx, 49,
                wz), Blocks.LAVA.defaultBlockState());
            // Chains hung on either side of each shrine
            for (int side = -1; side <= 1; side += 2) {
                double ca = a + side * 0.5;
                int cx = (int) Math.floor(0.5 + Math.cos(ca) * 26.0);
                int cz = (int) Math.floor(330.5 + Math.sin(ca) * 26.0);
                int top = TrialPlan.domeTop(26.0) - 1;
                for (int y = 44; y <= top; y++) {
                    BlockPos pos = new BlockPos(cx, y, cz);
                    // Chains go only into air or cells already painted. The pit cells dug above
                    // count as painted, so the chain runs down into the pit from y 44.
                    if (level.getBlockState(pos).isAir() || SCRATCH.changed(pos)) {
                        SCRATCH.set(level, pos, Blocks.CHAIN.defaultBlockState());
                    }
                }
            }
        }
        lampsEmber(level, true);
    }

    /**
     * Whether a block lies on one of the three bridges across the pit.
     */
    static boolean bridge(double dx, double dz, double r) {
        for (int k = 0; k < 3; k++) {
            double a = Math.PI / 2 + k * Math.PI * 2 / 3;
            // along is the distance out along the shrine's direction and across is the sideways
            // offset. A bridge is 3 cells wide, |across| <= 1.5, and runs 17 < along < 23, joining
            // the disc edge to the shrine.
            double along = dx * Math.cos(a) + dz * Math.sin(a);
            double across = -dx * Math.sin(a) + dz * Math.cos(a);
            if (along > 17 && along < 23
                    && Math.abs(across) <= 1.5) return true;
        }
        return false;
    }

    /** Which shrine's disc this block sits on, or -1. */
    static int shrine(double dx, double dz) {
        for (int k = 0; k < 3; k++) {
            double a = Math.PI / 2 + k * Math.PI * 2 / 3;
            double sx = Math.cos(a) * 24.0;
            double sz = Math.sin(a) * 24.0;
            // A 3.2-wide square around each shrine centre, wide enough to cover the 3x3 pillar.
            if (Math.abs(dx - sx) <= 1.6 && Math.abs(dz - sz) <= 1.6) return k;
        }
        return -1;
    }

    static BlockState shrineBlock(int k) {
        return switch (k) {
            case 0 -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case 1 -> Blocks.PACKED_ICE.defaultBlockState();
            default -> Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
        };
    }

    /**
     * Switch every planned lamp on the ring level to shroomlight, or
     * put back what stood there.
     */
    public static void lampsEmber(ServerLevel level, boolean ember) {
        for (int x = -56; x <= 56; x++) {
            for (int z = 274; z <= 386; z++) {
                int y = 49;
                // Only planned lamps, code 9, on the single level y 49 are switched.
                if (TrialPlan.at(x, y, z) == 9) {
                    BlockPos pos = new BlockPos(x, y, z);
                    SCRATCH.set(level, pos, ember ? Blocks.SHROOMLIGHT.defaultBlockState()
                        : SCRATCH.original(pos));
                }
            }
        }
    }
}
