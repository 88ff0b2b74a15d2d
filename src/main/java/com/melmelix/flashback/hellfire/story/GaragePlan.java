/*
 * Builds a garage scene as a static function from block coordinates to integer ids, with public
 * spawn positions other code reads. at() handles cells below ground, then sends the building
 * footprint to building. Outside the footprint it lays ground, road and driveway at layer 63, then
 * checks the fence, lamp post, cart, crates, trees and scattered cells in order. Inside the
 * footprint, building splits cells into floor, roof, outer walls through wallCell and the room
 * through interior.
 */
package com.melmelix.flashback.hellfire.story;

public final class GaragePlan
{
    private GaragePlan()
    {
    }

    static final int X0 = -8;
    static final int X1 = 8;
    static final int Z0 = -6;
    static final int Z1 = 6;
    static final int WALL_TOP = 69;
    static final int ROOF = 70;
    static final int DOOR_HW = 4;
    static final int DOOR_H = 4;

    public static final double BIKE_X = 0.5;
    public static final double BIKE_Z = 0.5;
    public static final double WORK_X = -1.2;
    public static final double WORK_Z = 2.2;
    public static final double LUC_X = 0.5;
    public static final double LUC_Z = 9.5;

    /**
     * The road is a 7-row band at z 24..30, eighteen blocks past the south wall.
     */
    static final int ROAD_Z0 = Z1 + 18;
    static final int ROAD_Z1 = Z1 + 24;

    public static int at(int x, int y, int z)
    {
        if (y < 63) return y == 62 ? 73 : 4;

        boolean inside = x > X0 && x < X1 && z > Z0 && z < Z1;
        boolean shell = x >= X0 && x <= X1 && z >= Z0 && z <= Z1;

        if (shell) return building(x, y, z, inside);

        if (y == 63)
        {
            // The middle road row, z = 27, is dashed: floorMod(x, 6) < 3 gives three cells of 78
            // followed by three of 77.
            if (z >= ROAD_Z0 && z <= ROAD_Z1) return z == (ROAD_Z0 + ROAD_Z1) / 2 && Math.floorMod(x, 6) < 3 ? 78 : 77;

            if (Math.abs(x) <= 4 && z > Z1 && z < ROAD_Z0) return 140;

            // The driveway check runs first, so this apron row only shows at |x| 5 and 6.
            if (z > Z1 && z <= Z1 + 1 && Math.abs(x) <= 6) return 152;

            int h = StoryPlan.hash(x, z);
            return (h & 7) == 0 ? 141 : (h & 15) == 5 ? 1 : 5;
        }

        // yard fence with an opening toward the road
        boolean fenceX = (x == -26 || x == 26) && z >= -22 && z <= 22;
        // The z = 22 side leaves an opening for |x| <= 5, taken from |X0| - 3.
        boolean fenceZ = (z == -22 || z == 22) && x >= -26 && x <= 26
            && !(z == 22 && Math.abs(x) <= Math.abs(X0) - 3);

        if ((fenceX || fenceZ) && y <= 65)
        {
            // Fence posts stand where (x + z) is a multiple of 3, with a rail along the whole top
            // at layer 65.
            return Math.floorMod(x + z, 3) == 0 || y == 65 ? 235 : 0;
        }

        if (x == 7 && z == 23)
        {
            if (y <= 68) return 80;
            if (y == 69) return 82;
        }

        if (x >= 12 && x <= 14 && z >= 8 && z <= 13 && y <= 66)
        {
            if (y == 64)
                return (x == 12 || x == 14) && (z == 9 || z == 12)
                    ? 66 : 0;

            if (y == 66) return z >= 10 && z <= 11 ? 84 : 0;

            return 113;
        }

        if (x >= -16 && x <= -12 && z >= 10 && z <= 12 && y == 64)
            return (x + z) % 2 == 0 ? 164 : 163;

        int[][] trees = {{-20, -16}, {18, -18}, {-34, 8}, {34, -4}, {-12, 36}, {22, 40}, {-40, -30}, {44, 20}};

        for (int[] t : trees)
        {
            // Tree height is 7 plus |x| mod 3; for example, the tree at (-20, -16) gets 7 + 2 = 9.
            int k = StoryPlan.tree(x, y, z, t[0], t[1], 7 + Math.abs(t[0]) % 3, 233, 234);
            if (k != -1) return k;
        }

        // One cell in sixteen gets 151, but the driveway strip (|x| <= 5, z between 1 and 23) is
        // kept clear.
        if (y == 64 && (StoryPlan.hash(x, z) & 15) == 7 && (Math.abs(x) > 5 || z <= 0 || z >= ROAD_Z0))
            return 151;

        return 0;
    }

    private static int building(int x, int y, int z, boolean inside)
    {
        // The edge ring of the floor gets 153, matching the wall base, while the inside gets 152.
        if (y == 63) return !inside ? 153 : 152;

        if (y > ROOF)
        {
            boolean edge = x == X0 || x == X1 || z == Z0 || z == Z1;
            // A one-block parapet sits on the roof edge; everything higher is empty.
            return y == ROOF + 1 && edge ? 153 : 0;
        }

        if (y == ROOF) return 155;

        if (!inside) return wallCell(x, y, z);

        return interior(x, y, z);
    }

    private static int wallCell(int x, int y, int z)
    {
        boolean south = z == Z1;
        boolean north = z == Z0;

        // The south door is the opening |x| <= 4 from layer 64 to 67, with a lintel of 156 at
        // layer 68.
        if (south && Math.abs(x) <= 4 && y <= 67) return 0;

        if (south && Math.abs(x) <= 4 && y == 68) return 156;

        if (north && (y == 66 || y == 67) && (Math.abs(x) == 5 || Math.abs(x) == 6)) return 168;

        if (north && x >= -4 && x <= -1 && y >= 66 && y <= 68) return 160;

        if ((x == X0 || x == X1) && (y == 66 || y == 67) && (z == -2 || z == -1)) return 168;

        // The wall bottom up to 65 and the top layer WALL_TOP get 153; the band between them gets
        // 154.
        return y <= 65 ? 153 : y == WALL_TOP ? 153 : 154;
    }

    private static int interior(int x, int y, int z)
    {
        // iy is the height above the floor layer, so iy = 1 is the first layer a player stands in.
        int iy = y - 63;

        // Only (0,0) and (1,1) of the 2x2 patch pass the parity test.
        if (iy == 1 && (x == 0 || x == 1) && (z == 0 || z == 1) && (x + z) % 2 == 0) return 167;

        if (iy == 6)
        {
            // Layer iy 6 is empty except for one 166 at x = -4 and x = 4, at z = 0.
            if (x != -4 && x != 4 || z < -2 || z > 2) return 0;

            return z == 0 ? 166 : 0;
        }

        if (iy == 5 && (x == -4 || x == 4) && z >= -2 && z <= 2) return 165;

        if (iy == 5 && x == 0 && z == 0) return 34;

        if (z == Z0 + 1)
        {
            if (x >= -6 && x <= -1)
            {
                // The bench along the north wall has legs at x = -6 and -1, a top at iy 2, two
                // items at iy 3 and more at iy 4 on even x from -4. (x & 1) == 0 also holds for
                // negative even numbers, so that means x = -4 and -2.
                if (iy == 1) return x == -6 || x == -1 ? 179 : 0;

                if (iy == 2) return 157;

                if (iy == 3 && (x == -4 || x == -2)) return LAMP_DESK_OR_BOOKS(x);

                if (iy == 4 && x >= -4 && (x & 1) == 0) return 161;

                return 0;
            }

            if (x == 1 && iy == 1) return 158;
            if (x == 3 && iy == 1) return 159;

            if (x >= 5 && x <= 7 && iy <= 2) return 163;
        }

        if (z == Z0 + 1 && x >= -4 && x <= -1 && iy == 4 && (x & 1) == 0) return 161;

        // X0 + 1 is the west wall column, x = -7; Z0 + 5..Z0 + 9 covers z -1..3.
        if (x == X0 + 1 && z == Z0 + 2 && iy <= 3) return 164;

        if (x == X0 + 1 && z >= Z0 + 5 && z <= Z0 + 9 && (iy == 3 || iy == 5)) return 162;

        // On the middle shelf layer, about half the cells are filled, chosen by one hash bit.
        if (x == X0 + 1 && z >= Z0 + 5 && z <= Z0 + 9 && iy == 4 && (StoryPlan.hash(x, z * 3) & 1) == 0)
            return 163;

        // The table spans x 4..6 and z -2..4. At iy 1 its corners get 164 and the rest 169. At iy
        // 2 the top narrows to the middle column x = 5 for z -1..3, plus rows z 0..2.
        if (x >= X0 + 12 && x <= X0 + 14 && z >= -2 && z <= 4 && iy <= 2)
        {
            if (iy == 1) return (x == X0 + 12 || x == X0 + 14) && (z == -2 || z == 4)
                ? 164 : 169;

            return z >= -1 && z <= 3 && x == X0 + 13 ? 169
                : z >= 0 && z <= 2 ? 169 : 0;
        }

        return 0;
    }

    private static int LAMP_DESK_OR_BOOKS(int x)
    {
        // x = -4 gets 241; any other x passed in gets 242.
        return x == -4 ? 241 : 242;
    }
}
