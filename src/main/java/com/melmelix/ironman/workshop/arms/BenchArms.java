package com.melmelix.ironman.workshop.arms;

import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.fab.GantryApi;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.workshop.AdvancedWorkbenchBlock;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Robotic arms that work an Advanced Workbench: they enable automatic
 *  crafting, supply a speed factor, and carry finished results to a linked
 *  gantry. */
public final class BenchArms {
    private BenchArms() {}

    /**
     * Installing replaces any earlier hook on BenchCrafting, so the bench's crafting then consults
     * these arms for auto mode, speed and finished results.
     */
    static void install() {
        BenchCrafting.arms = new BenchCrafting.ArmsHook() {
            @Override public boolean canAuto(Level level, BlockPos main) { return BenchArms.canAuto(level, main); }
            @Override public float timeScale(Level level, BlockPos main) { return BenchArms.timeScale(level, main); }
            @Override public ItemStack finished(ServerLevel level, BlockPos main, ItemStack result) {
                return BenchArms.finished(level, main, result);
            }
        };
    }

    public static final int MAX = 2;
    /** What hosts the hands: the workbench, a gantry, or nothing. */
    public static final int HOST_NONE = 0, HOST_BENCH = 1, HOST_GANTRY = 2;
    /** Time factor with two arms present. */
    public static final float TWO_ARMS = 0.82f;
    public static final double LINK_RANGE = 24.0;

    /** What kind of hands host is at {@code pos}, or {@link #HOST_NONE}.
     *  Lower Advanced Workbench parts count as a bench; anything else is
     *  checked for being a gantry. */
    public static int hostKind(Level level, BlockPos pos) {
        // Unloaded positions report no host, so the block state is never read from a chunk that is
        // not loaded.
        if (level == null || pos == null || !level.isLoaded(pos)) return HOST_NONE;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof AdvancedWorkbenchBlock
                && !state.getValue(AdvancedWorkbenchBlock.PART).top())
            return HOST_BENCH;
        return GantryApi.isGantry(state) ? HOST_GANTRY : HOST_NONE;
    }

    /** Canonical lower/main bench cell for {@code partOrMain}. */
    public static BlockPos benchMain(Level level, BlockPos partOrMain) {
        return AdvancedWorkbenchBlock.mainPos(level, partOrMain);
    }

    /** The lower-level arm seats: canonical main plus the side cell that pairs
     *  with it. The top row is excluded. */
    static List<BlockPos> lowerParts(Level level, BlockPos main) {
        List<BlockPos> out = new ArrayList<>(2);
        // On a null or unloaded main, or a cell that is not the MAIN part, the list is empty, and
        // callers then see no arms.
        if (level == null || main == null || !level.isLoaded(main)) return out;
        BlockState state = level.getBlockState(main);
        if (!(state.getBlock() instanceof AdvancedWorkbenchBlock)
                || state.getValue(AdvancedWorkbenchBlock.PART) != AdvancedWorkbenchBlock.Part.MAIN) return out;
        Direction facing = state.getValue(MakeshiftWorkbenchBlock.FACING);
        out.add(main);
        out.add(main.offset(AdvancedWorkbenchBlock.offset(
                AdvancedWorkbenchBlock.Part.SIDE, facing)));
        return out;
    }

    /** Attached arm housings, sorted by packed position and capped at
     *  {@link #MAX}. Each housing must sit next to one of this bench's two
     *  lower cells and face towards it. */
    public static List<BlockPos> arms(Level level, BlockPos main) {
        List<BlockPos> out = new ArrayList<>(MAX);
        for (BlockPos part : lowerParts(level, main)) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos neighbour = part.relative(side);
                // Neighbours in unloaded chunks are skipped rather than loaded just to look for an
                // arm.
                if (!level.isLoaded(neighbour)) continue;
                BlockState state = level.getBlockState(neighbour);
                // An arm counts only when its FACING points back at this bench cell, so a housing
                // beside the bench that faces elsewhere is ignored; the contains check keeps a
                // cell reached from both lower parts from counting twice.
                if (state.getBlock() instanceof WorkshopArmBlock
                        && state.getValue(WorkshopArmBlock.FACING) == side.getOpposite()
                        && !out.contains(neighbour)) out.add(neighbour.immutable());
            }
        }
        // Sorting by packed position makes the cap pick the same arms on every call, whatever
        // order the scan found them in, so count and the arm that carries a result stay stable.
        out.sort(Comparator.comparingLong(BlockPos::asLong));
        return out.size() > MAX ? new ArrayList<>(out.subList(0, MAX)) : out;
    }

    public static int count(Level level, BlockPos main) { return arms(level, main).size(); }

    /** A single arm is enough for automatic crafting. */
    public static boolean canAuto(Level level, BlockPos main) { return count(level, main) >= 1; }

    /** {@link #TWO_ARMS} with two arms, otherwise 1.0. Computed live from the
     *  attached arms. */
    public static float timeScale(Level level, BlockPos main) { return count(level, main) >= 2 ? TWO_ARMS : 1f; }

    /** Position of the material work-spot, taken from the host's bench frame
     *  when there is one, otherwise just above the main cell. */
    static Vec3 matCentre(Level level, BlockPos main) {
        BenchHost host = BenchHost.at(level, main);
        if (host != null) {
            BenchFrame f = host.benchFrame();
            // The frame's local point (-8, 1, 0) is turned into world space, so the work-spot
            // follows the host's orientation.
            if (f != null) return f.toWorld(-8.0, 1.0, 0.0);
        }
        // Without a frame the spot is the centre of the main cell raised by 0.56.
        return Vec3.atCenterOf(main).add(0.0, 0.56, 0.0);
    }

    /** Index of the arm closest to {@code p}, or -1 with no arms. Near ties
     *  keep the earlier index. */
    public static int nearest(List<BlockPos> arms, Vec3 p) {
        int best = -1; double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < arms.size(); i++) {
            double dist = Vec3.atCenterOf(arms.get(i)).distanceToSqr(p);
            // The 1e-6 margin makes a near tie keep the lower index, e.g. distances 4.0 and
            // 4.0000005 both pick arm 0.
            if (dist < bestDist - 1.0e-6) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    /** Automatic completion: hands {@code result} to the gantry linked to the
     *  closest idle arm. Returns the stack to place locally when there is no
     *  usable arm or link or the gantry rejects it, or EMPTY once the arm has
     *  started carrying it. */
    public static ItemStack finished(ServerLevel level, BlockPos main, ItemStack result) {
        // A null or empty result is returned untouched, so no arm work starts for it.
        if (level == null || result == null || result.isEmpty()) return result;
        List<BlockPos> arms = arms(level, main);
        if (arms.isEmpty()) return result;
        Vec3 mat = matCentre(level, main);
        /* Closest arm to the material first; only that arm's own link is
         * consulted. */
        List<BlockPos> order = new ArrayList<>(arms);
        order.sort(Comparator.comparingDouble(candidate ->
                Vec3.atCenterOf(candidate).distanceToSqr(mat)));
        for (BlockPos armPos : order) {
            if (!(level.getBlockEntity(armPos) instanceof WorkshopArmBlockEntity arm)) continue;
            // A busy arm is passed over, so a second result can go out with the other arm while
            // the first is still carrying.
            if (arm.carrying()) continue;
            SuitAssemblyGantryBlockEntity gantry = arm.linkedGantry(level);
            // The first idle arm in distance order decides the outcome: with no link, or a gantry
            // that refuses the stack, the result stays local and farther arms are not tried.
            if (gantry == null || !GantryApi.accepts(gantry, result)) return result;
            // A copy is handed over because the caller gets EMPTY back, and the arm must not share
            // the stack that caller placed or dropped.
            arm.startTransfer(result.copy(), mat, gantry.getBlockPos());
            return ItemStack.EMPTY;
        }
        return result;
    }
}
