package com.melmelix.storm.charge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ground arcs the <em>Hammerspace</em> slam throws — branching arcs spreading out from the impact
 * over the terrain, each forking now and then into a smaller arc of its own. Pure math over the seed and
 * the blocks, so the same paths are computed wherever they are asked for.
 */
public final class SlamArcs {

    /** Distance an arc advances per step. */
    public static final double STEP = 0.85;
    /** Arc steps played out per tick. */
    public static final int STEPS_PER_TICK = 2;
    /** How far above the arc a surface may be and still be climbed. */
    public static final double CLIMB = 1.25;
    /** How far below the arc a surface may be before the arc ends. */
    public static final double DROP = 3.0;
    /** Chance per step that an advancing arc forks off a branch. */
    private static final float FORK_CHANCE = 0.11F;
    /** Cap on how many branches a single slam will throw. */
    private static final int MAX_FORKS = 18;
    /** Branching depth — beyond this an arc no longer forks. */
    private static final int MAX_DEPTH = 2;

    /** An arc along the ground. Its {@link #start} is a step index shared by all arcs of one slam, so a
     *  branch starts at the step where it left its parent. */
    public record Path(List<Vec3> points, int start, int depth) {
        /** The last step this arc reaches. */
        public int end() {
            // Point 0 sits at start, so a path of 5 points from step 3 ends at step 7.
            return start + points.size() - 1;
        }
    }

    private SlamArcs() {}

    /** The arcs themselves, walked step by step across the terrain. Deterministic in {@code seed}. */
    public static List<Path> paths(BlockGetter level, Vec3 origin, long seed, int count, double range) {
        // All randomness comes from this one source, so the same seed, origin and blocks give the
        // same paths.
        var r = RandomSource.create(seed);

        // Work list of arcs still to walk, branches appended as they fork. Each entry is packed as
        // {x, y, z, heading, length, start, depth}.
        List<Path> out = new ArrayList<>();
        List<double[]> todo = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // Headings are spread evenly round the circle, each jittered by up to ±0.225 rad; with
            // count 4 they sit near 0, 90, 180 and 270 degrees.
            double heading = i * 6.2831855F / count + (r.nextDouble() - 0.5) * 0.45;
            // Each arc runs 78% to 100% of range.
            double length = range * (0.78 + 0.22 * r.nextDouble());
            todo.add(new double[] {origin.x, origin.y, origin.z, heading, length, 0, 0});
        }
        int forks = 0;

        // Indexed loop, because branches are appended to the list while it is walked and must be
        // walked in turn.
        for (int k = 0; k < todo.size(); k++) {
            double[] t = todo.get(k);
            Vec3 at = new Vec3(t[0], t[1], t[2]);
            double heading = t[3];
            double length = t[4];
            // A branch's start is the step it left its parent, so branches play out in time with
            // the rest of the slam.
            int start = (int) t[5];
            int depth = (int) t[6];
            List<Vec3> pts = new ArrayList<>();
            pts.add(at);

            double run = 0;
            while (run < length) {
                // A gentle random wander in heading each step.
                heading += (r.nextDouble() - 0.5) * 0.6;
                double nx = at.x + Math.cos(heading) * STEP;
                double nz = at.z + Math.sin(heading) * STEP;
                Double gy = groundY(level, nx, at.y, nz);
                if (gy == null) {
                    break; // no ground in reach — the arc ends
                }
                // Points sit 0.06 above the surface.
                at = new Vec3(nx, gy + 0.06, nz);
                pts.add(at);
                run += STEP;

                // Only arcs with at least 1.5 blocks left may fork, and forks are capped per slam
                // and by depth.
                if (depth < MAX_DEPTH && forks < MAX_FORKS && run < length - 1.5
                        && r.nextFloat() < FORK_CHANCE) {
                    forks++;
                    double side = r.nextBoolean() ? 1 : -1;
                    todo.add(new double[] {at.x, at.y, at.z,
                            heading + side * (0.45 + r.nextDouble() * 0.5),
                            (length - run) * (0.45 + 0.35 * r.nextDouble()),
                            start + pts.size() - 1, depth + 1});
                }
            }

            // An arc that found no ground on its first step has one point and is dropped.
            if (pts.size() > 1) {
                out.add(new Path(List.copyOf(pts), start, depth));
            }
        }
        return out;
    }

    /** The top of the surface under a point, or {@code null} if the first surface found is more than
     *  {@link #CLIMB} above or {@link #DROP} below {@code y}, or none is found. */
    public static Double groundY(BlockGetter level, double x, double y, double z) {
        BlockPos top = BlockPos.containing(x, y + CLIMB, z);
        // With CLIMB 1.25 and DROP 3 this is 5, so six blocks are searched downward from the top.
        int span = (int) Math.ceil(CLIMB + DROP);
        for (int i = 0; i <= span; i++) {
            BlockPos b = top.below(i);
            BlockPos above = b.above();
            VoxelShape shape = level.getBlockState(b).getCollisionShape(level, b);
            // A block counts only with a solid shape and open space above, so the arc runs over a
            // surface, never inside terrain.
            if (shape.isEmpty() || !level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                continue; // nothing to stand on, or covered — press on down
            }
            double gy = b.getY() + shape.max(Direction.Axis.Y);
            // The first usable surface decides: out of range ends the search rather than looking
            // further down.
            if (gy > y + CLIMB || gy < y - DROP) {
                return null;
            }
            return gy;
        }
        return null;
    }
}
