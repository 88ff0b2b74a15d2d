/*
 * Builds a fairground arena as a static function from block coordinates to integer ids, along with
 * fixed positions that other code reads. at() handles cells below ground first, then takes each
 * cell's distance from BOWL.dist and picks a builder: floor for negative distance, then booth, the
 * east gate tunnel, wall, stand, back, and finally outside. The helpers return -1 for cells that
 * are not theirs, so the caller falls through to the next check. No field is written after class
 * initialisation.
 */
package com.melmelix.flashback.hellfire.story;

import com.melmelix.flashback.hellfire.ArenaPlan;
import com.melmelix.flashback.hellfire.Course;

public final class FairPlan
{
    private FairPlan()
    {
    }

    public static final Bowl BOWL = new Bowl(63, 16, 34, 2, 7, 1, 1, 4, 13);

    /**
     * COURSE takes one of its values from BOWL.stepY(4), so BOWL must stay declared above it or
     * static initialisation would read a null BOWL.
     */
    public static final Course COURSE = new Course(StoryPlan.FAIR[0], StoryPlan.FAIR[1], 63, -46, -43, 6, -30,
        -16, -6, 5, 10, 24, 4, 2, 2.5, 71.5, 0.5, -44.5, 34.0, -22.5, BOWL.stepY(4) + 1, 2.5, 4.0, 0.86);

    public static final double RING_X = 0.5;
    public static final double RING_Y = 72.5;
    public static final double RING_Z = 2.5;
    public static final double RING_R = 2.2;
    static final int POST_W = -3;
    static final int POST_E = 3;
    static final int POST_TOP = 72;

    public static final double WATCH_X = 10.5;
    public static final double WATCH_Z = -2.5;

    static final int AMB_X0 = 9;
    static final int AMB_X1 = 12;
    static final int AMB_Z0 = 17;
    static final int AMB_Z1 = 24;

    /**
     * These offsets move a world cell into ArenaPlan's trailer frame; inTrailer and outside apply
     * the same shift, so both stay in step.
     */
    public static final int TR_DX = 51;
    public static final int TR_DZ = -143;

    static final int GATE = 3;

    /**
     * Handed to StoryPlan.course by floor for every cell above ground level inside the bowl.
     */
    private static final int[] RAMPS = {32, 31, 33, 26, 27, 30, 175, 178};

    /**
     * Returns 1 for cells under the east gate band (x > 0, |z| <= GATE) and for west cells whose
     * centre lies within 4 of COURSE.lucZ, and 0 otherwise; for example x = 5, z = -2 gives 1.
     */
    public static int skipSeat(int x, int z)
    {
        if (x > 0 && Math.abs(z) <= GATE) return 1;
        return x < 0 && Math.abs(z + 0.5 - COURSE.lucZ) <= 4.0 ? 1 : 0;
    }

    public static boolean inTrailer(double x, double y, double z)
    {
        return ArenaPlan.inTrailer(x - TR_DX, y, z - TR_DZ);
    }

    public static int at(int x, int y, int z)
    {
        // Every plan answers the same way below ground: the layer at 62 gets 73 and everything
        // deeper gets 4.
        if (y < 63) return y == 62 ? 73 : 4;

        double d = BOWL.dist(x + 0.5, z + 0.5);
        // A negative distance counts as inside the bowl, so the arena floor is decided before the
        // booth or any stand check.
        if (d < 0.0) return floor(x, y, z);

        // The booth is checked before the gate and distance bands, so it wins over any stand or
        // back cell it overlaps.
        int b = booth(x, y, z);
        if (b != -1) return b;

        // entrance tunnel cut through the stands on the east side
        boolean gate = x > 0 && Math.abs(z) <= GATE && d < BOWL.outer();
        if (gate)
        {
            // Inside the tunnel, layer 63 is floored, 64 to 67 stay open with side walls only at
            // |z| == GATE, and the rows above the inner wall become stands or backing as usual.
            if (y == 63) return 1;

            if (y <= 67) return Math.abs(z) == GATE ? 179 : 0;

            if (d < BOWL.wall) return 0;

            return d < BOWL.wall + BOWL.rows ? stand(x, y, z, d) : back(x, y, z);
        }

        if (d < BOWL.wall) return wall(x, y, z, d);

        if (d < BOWL.wall + BOWL.rows) return stand(x, y, z, d);

        if (d < BOWL.outer()) return back(x, y, z);

        return outside(x, y, z);
    }

    private static int floor(int x, int y, int z)
    {
        Course c = COURSE;
        // Cells with |x| within the course half-width count as the run.
        boolean run = Math.abs(x) <= c.rw;

        if (y == 63)
        {
            // Ground on the run between deckZ0 and stopZ gets 3 wherever the course height is
            // zero; elsewhere roughly one cell in eight, picked by the low three hash bits, gets
            // 2.
            if (run && z > c.deckZ0 && z < c.stopZ && c.height(z + 0.5) == 0.0) return 3;
            return (StoryPlan.hash(x, z) & 7) == 0 ? 2 : 1;
        }

        // Course pieces take priority over the ring posts, ambulance and lamp grid.
        int k = StoryPlan.course(c, x, y, z, RAMPS);

        if (k != -1) return k;

        // The two ring posts stand in the block column that holds RING_Z, at x = -3 and 3, up to
        // layer 72.
        if (z == (int) Math.floor(RING_Z) && (x == POST_W || x == POST_E) && y <= POST_TOP) return 225;

        int a = ambulance(x, y, z);

        if (a != -1) return a;

        if (z >= 40 && z <= 41 && Math.abs(x) <= c.rw + 2 && y <= 65) return 35;

        // Lamps hang at layer 68 on a 5-block grid; floorMod keeps negative coordinates in the
        // same pattern, so x = -3 qualifies just like x = 2.
        if (y == 68 && Math.floorMod(x, 5) == 2 && Math.floorMod(z, 5) == 2) return 34;

        return 0;
    }

    /**
     * Returns -1 outside the box x 9..12, z 17..24, up to layer 67, so floor can fall through; the
     * first two z rows form the cab.
     */
    private static int ambulance(int x, int y, int z)
    {
        if (x < AMB_X0 || x > AMB_X1 || z < AMB_Z0 || z > AMB_Z1 || y > 67) return -1;

        boolean edgeX = x == AMB_X0 || x == AMB_X1;

        if (y == 64)
            return edgeX && (z == AMB_Z0 + 1 || z == AMB_Z1 - 1) ? 66 : 0;

        boolean cab = z <= AMB_Z0 + 1;

        if (cab && y == 67)
            return z == AMB_Z0 + 1 && (x == AMB_X0 + 1 || x == AMB_X0 + 2) ? 230 : 0;

        if (cab && y == 66 && z == AMB_Z0) return 168;

        if (y == 66 && edgeX && !cab) return 229;

        // The back roof at layer 67 has the same two-cell pair as the cab, one row further back at
        // z = 19.
        if (y == 67 && !cab) return z == AMB_Z0 + 2 && (x == AMB_X0 + 1 || x == AMB_X0 + 2) ? 230 : 228;

        return 228;
    }

    private static int wall(int x, int y, int z, double d)
    {
        // The wall is capped at layer 66; nothing is placed above it.
        int capY = 66;

        if (y > capY) return 0;

        if (y == capY) return 21;

        // Only the innermost metre of the wall is patterned, using the arc length from BOWL.along.
        // Each 7-block stretch cycles through three ids, and its first block gets 179. For
        // example, s = 15.3 gives panel 2 and u = 1, which yields 177.
        if (d < 1.0)
        {
            double s = BOWL.along(x + 0.5, z + 0.5);
            int panel = Math.floorMod((int) Math.floor(s / 7.0), 3);
            int u = Math.floorMod((int) Math.floor(s), 7);

            if (u == 0) return 179;

            return panel == 0 ? 175 : panel == 1 ? 178 : 177;
        }

        return 170;
    }

    private static int stand(int x, int y, int z, double d)
    {
        // The row is the whole-block distance past the wall, and BOWL.stepY gives its seat height,
        // so rows climb outward.
        int row = (int) Math.floor(d - BOWL.wall);
        int top = BOWL.stepY(row);

        if (y == top) return 171 + BOWL.outward(x + 0.5, z + 0.5);

        if (y == top - 1) return 170;

        // Below the seat, only every fourth x and z gets 179, along with ground layer 63; the rest
        // stays hollow.
        if (y < top - 1) return Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0 || y == 63 ? 179 : 0;

        return 0;
    }

    private static int back(int x, int y, int z)
    {
        // The backing rises two layers above the last row's seat.
        int top = BOWL.stepY(BOWL.rows - 1) + 2;

        // The backing is hollow between layer 65 and top - 3, with 179 where (x + z) is a multiple
        // of 3; every other cell up to top gets 170.
        if (y <= top) return y > 64 && y < top - 2 ? Math.floorMod(x + z, 3) == 0 ? 179 : 0 : 170;

        if (y == top + 1)
        {
            double s = BOWL.along(x + 0.5, z + 0.5);

            // The crest above the backing cycles through four ids, each spanning 2 blocks of arc
            // length.
            return 175 + Math.floorMod((int) Math.floor(s / 2.0), 4);
        }

        return 0;
    }

    private static int booth(int x, int y, int z)
    {
        int top = BOWL.stepY(BOWL.rows - 1) + 2;
        // The booth sits just beyond the bowl's outer edge on the west side. It is 5 blocks deep,
        // 9 wide and 5 tall, starting one layer above the backing.
        int x0 = -BOWL.W - BOWL.outer() - 1;
        int x1 = x0 + 4;
        int y0 = top + 1;
        int y1 = top + 5;

        if (x < x0 || x > x1 || Math.abs(z) > 4 || y < y0 || y > y1) return -1;

        if (y == y1) return 226;

        // The east face gets 168 for |z| <= 2 at the middle layer, and 170 elsewhere.
        if (x == x1) return y == y0 + 2 && Math.abs(z) <= 2 ? 168 : 170;

        return Math.abs(z) == 4 || x == x0 || y == y0 ? 170 : 0;
    }

    private static int outside(int x, int y, int z)
    {
        // The trailer uses the same shift as inTrailer, so the two agree on where it stands.
        int t = ArenaPlan.trailer(x - TR_DX, y, z - TR_DZ);

        if (t != -1) return t;

        if (y == 63)
        {
            // The ground path runs east along z -1..1 up to x 48, then covers the block x 49..52,
            // z -8..1.
            boolean path = (z >= -1 && z <= 1 && x > 0 && x <= 48) || (x >= 49 && x <= 52 && z >= -8 && z <= 1);

            return path ? 224 : StoryPlan.hash(x, z) % 11 == 0 ? 141 : 5;
        }

        int[][] poles = {{-34, -26}, {34, -26}, {-34, 26}, {34, 26}, {-30, -54}, {30, 54}};

        for (int[] p : poles)
        {
            if (x == p[0] && z == p[1])
            {
                if (y <= 78) return 179;

                if (y == 79) return 180;
            }

            // Each pole's column ends at layer 79, and the four cells next to it at layer 78 also
            // get 180.
            if (y == 78 && Math.abs(x - p[0]) + Math.abs(z - p[1]) == 1) return 180;
        }

        if (x >= 34 && x <= 40 && z >= 24 && z <= 30)
        {
            boolean corner = (x == 34 || x == 40) && (z == 24 || z == 30);

            // The tent roof is checkered at layer 67, with a smaller 5x5 layer above it; below the
            // roof only the four corners and a front rail at layer 64 are filled.
            if (y == 67) return (x + z) % 2 == 0 ? 226 : 227;

            if (y == 68 && x >= 35 && x <= 39 && z >= 25 && z <= 29) return x % 2 == 0 ? 226 : 227;

            if (corner && y < 67) return 179;

            if (z == 24 && x > 34 && x < 40 && y == 64) return 170;

            return 0;
        }

        if (x >= 62 && x <= 64 && z >= 6 && z <= 12 && y <= 66)
        {
            if (y == 64) return (x == 62 || x == 64) && (z == 7 || z == 11) ? 66 : 0;

            if (y == 66) return z >= 9 && z <= 10 ? 84 : 0;

            return 110;
        }

        int[][] hay = {{30, -14}, {31, -14}, {30, -15}, {44, 16}, {45, 16}, {58, -14}};

        for (int[] h : hay)
        {
            if (x == h[0] && z == h[1] && y == 64) return 35;
        }

        int[][] trees = {{-60, -40}, {-70, 10}, {-58, 48}, {78, -30}, {84, 26}, {20, -80}, {-20, 80}, {70, 60},
            {-90, -70}, {100, -60}};

        for (int[] tr : trees)
        {
            // Tree height is 6 plus |x + z| mod 3; for example, the tree at (-60, -40) gets 6 +
            // 100 % 3 = 7.
            int k = StoryPlan.tree(x, y, z, tr[0], tr[1], 6 + Math.abs(tr[0] + tr[1]) % 3, 233, 234);

            if (k != -1) return k;
        }

        // One cell in 32, picked by the low five hash bits, gets 151 at layer 64, but only where
        // |x| > 30.
        if (y == 64 && (StoryPlan.hash(x, z) & 31) == 3 && Math.abs(x) > 30) return 151;

        return 0;
    }
}
