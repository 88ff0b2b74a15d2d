package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.SetBox;
import com.melmelix.flashback.sets.hydra.plan.BomberPlan;
import com.melmelix.flashback.sets.hydra.plan.FortressPlan;
import com.melmelix.flashback.sets.hydra.plan.TonsbergPlan;
import com.melmelix.tonsberg.TonsbergLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** The authored coordinates for the Hydra sequence. */
public final class HydraSpots {
    private HydraSpots() {}

    // --- phase 0: the drop ---
    public static final Vec3 TONSBERG_ARRIVAL = new Vec3(0.5, 64, 44.5);
    public static final float TONSBERG_ARRIVAL_YAW = 180;
    /**
     * Unlike the Vec3 spots, this is a block position, so it has no half-block centring.
     */
    public static final BlockPos TONSBERG_CHURCH_ORIGIN = new BlockPos(TonsbergPlan.CHURCH_X, 63, TonsbergPlan.CHURCH_Z);
    // --- phase A: the church quarters ---
    /** Over the nave, looking down the cathedral. */
    public static final Vec3 CHURCH_TOP = feet(TonsbergPlan.church(2, 1, 25));
    public static final float CHURCH_TOP_YAW = 0;
    /** The cellar hull. */
    public static final SetBox CELLAR = new SetBox(-8, 48, -38, 8, 53, -12);
    public static final Vec3 SKULL_POST = feet(TonsbergPlan.church(-5, -14, 24));
    /**
     * The extra 0.22 on X moves the old man off the centre of his block; the other church spots
     * stay centred.
     */
    public static final Vec3 OLD_MAN = feet(TonsbergPlan.church(TonsbergLayout.OLD_MAN[0],
            TonsbergLayout.OLD_MAN[1], TonsbergLayout.OLD_MAN[2]))
            .add(0.22, 0, 0);
    /**
     * The -0.5 on X moves the spot from the centre of its block onto the block's west edge.
     */
    public static final Vec3 CELLAR_STAIR = feet(TonsbergPlan.church(2, -14, 9)).add(-0.5, 0, 0);
    public static final float SKULL_POST_YAW = 27;
    public static final float OLD_MAN_YAW = 90;
    /** The cellar soldiers' spots, one per layout entry. */
    public static final Vec3[] CELLAR_SOLDIERS = soldiers();
    // --- phase B: the midnight car ---
    public static final Vec3 TONSBERG_PLANE = new Vec3(0.5, 64, 56.5);
    public static final float TONSBERG_PLANE_YAW = 90;
    // --- phase C: the prison camp ---
    public static final Vec3 OUTSIDE = new Vec3(215.5, 64, 150.5);
    public static final float OUTSIDE_YAW = -170;
    public static final SetBox SIDE_ENTRANCE = new SetBox(58, 64, -4, 63, 67, -1);
    public static final Vec3[] CELL_DOORS = cells(-5, 1);
    public static final Vec3[] CELL_INSIDES = cells(-8, 4);
    public static final SetBox SOLITARY = new SetBox(9, 50, -72, 11, 52, -11);
    public static final BlockPos[] SOLITARY_LAMPS = lamps();
    public static final Vec3 HANGAR_START = new Vec3(10.5, 44, -83.5);
    public static final float HANGAR_START_YAW = 180;
    /** The hangar hull. */
    public static final SetBox HANGAR = new SetBox(-108, 44, -298, 108, 95, -82);
    // --- phase D: the bridge ---
    public static final Vec3 BRIDGE_SKULL = new Vec3(0.5, 74, -188.5);
    public static final float BRIDGE_SKULL_YAW = 0;
    /** The stair from the hangar deck to the bridge, bottom tread. */
    public static final Vec3 BRIDGE_STAIR_FOOT = new Vec3(107.5, 44, -156.5);
    // --- phase E: to the sky ---
    public static final Vec3 ROOF_HATCH = new Vec3(-106.5, 100, -217.5);
    /** The roof slab's hull. */
    public static final SetBox ROOF = new SetBox(-109, 100, -299, 109, 108, -80);
    public static final Vec3[] JETS = jets();
    public static final float JETS_YAW = 180;
    public static final Vec3 BOMBER_START = new Vec3(0.5, 100, -150.5);
    public static final Vec3 BOMBER_AWAY = new Vec3(0.5, 200, -640.5);
    public static final float BOMBER_YAW = 180;
    // --- phase F: the camp ---
    public static final Vec3[] TRAIL = flat(FortressPlan.TRAIL);
    public static final Vec3[] YARD_POSTS = flat(FortressPlan.YARD_POSTS);
    public static final Vec3[][] PATROLS = routes(FortressPlan.PATROLS);
    public static final Vec3[] TANK_POSTS = flat(FortressPlan.TANK_POSTS);
    public static final float[] TANK_YAWS = yaws(FortressPlan.TANK_POSTS);
    public static final Vec3[] HANGAR_POSTS = hangarPosts();
    public static final Vec3[] HANGAR_TANKS = floor(FortressPlan.HANGAR_TANKS);
    public static final float[] HANGAR_TANK_YAWS = yaws(FortressPlan.HANGAR_TANKS);
    public static final Vec3[] PARKED_PLANES = floor(FortressPlan.PARKED_PLANES);
    public static final float[] PARKED_PLANE_YAWS = yaws(FortressPlan.PARKED_PLANES);
    /**
     * Works out to x -40.5, at the bridge's height and on the same Z line as BRIDGE_SKULL.
     */
    public static final Vec3 SKULL_EXIT = new Vec3(-33 - 1 - 6.5, 74, BRIDGE_SKULL.z);
    // --- phase G: the command car ---
    public static final Vec3 BAY_START = new Vec3(0.5, 120, 26.5);
    public static final float BAY_START_YAW = 180;
    /** The cockpit hull. */
    public static final SetBox COCKPIT = new SetBox(-14, 123, -36, 14, 135, 1);
    public static final Vec3 COCKPIT_START = new Vec3(0.5, 123, -2.5);
    public static final float COCKPIT_START_YAW = 180;
    /** The bay's swivel mount. */
    public static final Vec3 TURRET = new Vec3(0.5, 126, -26.5);
    /** The bulkhead's plane. */
    public static final double BARRIER_Z = -22.5;
    /** The control table's cockpit seats. */
    public static final Vec3[] CONTROL_SEATS = {
            new Vec3(BomberPlan.SEAT_X[0] + 0.5, 126, -39.5),   // the pilot's swivel chair
            new Vec3(BomberPlan.SEAT_X[1] + 0.5, 126, -39.5)};  // the second pilot's
    /** The six nose seats. */
    public static final Vec3[] NOSE_SEATS = {
            new Vec3(-5.5, 126, -38.5),
            new Vec3(5.5, 126, -38.5),
            new Vec3(-0.5, 126, -38.5),
            new Vec3(-8.5, 126, -37.5),
            new Vec3(8.5, 126, -37.5),
            new Vec3(0.5, 126, -36.5)};
    // --- skybox ---
    public static final Vec3 SKY_ANCHOR = new Vec3(0.5, 200, 0.5);
    /**
     * The spacing between skybox lanes, measured in blocks from SKY_ANCHOR.
     */
    public static final double SKY_LANE = 6;

    // --- the set piece: the descent ---
    public static final Vec3 CRASH_FROM = new Vec3(0.5, 180, -200.5);
    public static final Vec3 CRASH_AT = new Vec3(0.5, 62, 60.5);
    public static final Vec3 CRASH_CAMERA = new Vec3(60.5, 72, 90.5);

    /**
     * Centres an integer cell on its block in X and Z but keeps Y at the block's bottom face, so
     * an entity placed here stands on the floor; for example, cell {3, 50, -7} gives (3.5, 50,
     * -6.5).
     */
    private static Vec3 feet(int[] cell) {
        return new Vec3(cell[0] + 0.5, cell[1], cell[2] + 0.5);
    }

    /**
     * Builds one spot per TonsbergLayout.SOLDIERS row in the same order, so an index here matches
     * the layout entry it came from.
     */
    private static Vec3[] soldiers() {
        var out = new Vec3[TonsbergLayout.SOLDIERS.length];
        for (int i = 0; i < out.length; i++) {
            int[] s = TonsbergLayout.SOLDIERS[i];
            out[i] = feet(TonsbergPlan.church(s[0], s[1], s[2]));
        }
        return out;
    }

    /** One row of cells at northZ, then the same X's at southZ. */
    private static Vec3[] cells(int northZ, int southZ) {
        // An empty CELL_X gives an empty array, not an error.
        int[] xs = FortressPlan.CELL_X;
        var out = new Vec3[xs.length * 2];
        for (int i = 0; i < xs.length; i++) {
            out[i] = new Vec3(xs[i] + 0.5, 56, northZ + 0.5);
            out[i + xs.length] = new Vec3(xs[i] + 0.5, 56, southZ + 0.5);
        }
        return out;
    }

    /**
     * Every lamp shares x 10 and y 53, and only Z comes from the plan, so all the lamps fall in
     * one line along the solitary corridor.
     */
    private static BlockPos[] lamps() {
        int[] zs = FortressPlan.SOL_LAMPS;
        var out = new BlockPos[zs.length];
        for (int i = 0; i < zs.length; i++) {
            out[i] = new BlockPos(10, 53, zs[i]);
        }
        return out;
    }

    /** XZ posts at ground height (y 64). */
    private static Vec3[] flat(int[][] xz) {
        var out = new Vec3[xz.length];
        for (int i = 0; i < xz.length; i++) {
            out[i] = new Vec3(xz[i][0] + 0.5, 64, xz[i][1] + 0.5);
        }
        return out;
    }

    /** XZ posts on the hangar floor (y 44). */
    private static Vec3[] floor(int[][] xz) {
        var out = new Vec3[xz.length];
        for (int i = 0; i < xz.length; i++) {
            out[i] = new Vec3(xz[i][0] + 0.5, 44, xz[i][1] + 0.5);
        }
        return out;
    }

    /** Facings for the rows that author one (a third column); zero for the rest. */
    private static float[] yaws(int[][] rows) {
        var out = new float[rows.length];
        for (int i = 0; i < rows.length; i++) {
            out[i] = rows[i].length > 2 ? rows[i][2] : 0;
        }
        return out;
    }

    /**
     * Each patrol keeps its own length, so routes can have different numbers of waypoints, and
     * each waypoint is placed at ground height like the other flat posts.
     */
    private static Vec3[][] routes(int[][][] r) {
        var out = new Vec3[r.length][];
        for (int i = 0; i < r.length; i++) {
            out[i] = flat(r[i]);
        }
        return out;
    }

    /** The hangar floor posts, plus two up on the bridge level. */
    private static Vec3[] hangarPosts() {
        var floor = floor(FortressPlan.HANGAR_POSTS);
        var out = new Vec3[floor.length + 2];
        System.arraycopy(floor, 0, out, 0, floor.length);
        double bz = -188.5;
        out[floor.length] = new Vec3(30.5, 74, bz);
        out[floor.length + 1] = new Vec3(-30.5, 74, bz);
        return out;
    }

    /**
     * All the jets share y 100 and z -100.5, which puts them on the roof level in a single row
     * along X.
     */
    private static Vec3[] jets() {
        int[] xs = FortressPlan.JET_X;
        var out = new Vec3[xs.length];
        for (int i = 0; i < xs.length; i++) {
            out[i] = new Vec3(xs[i] + 0.5, 100, -100.5);
        }
        return out;
    }
}
