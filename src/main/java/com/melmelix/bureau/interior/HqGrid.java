package com.melmelix.bureau.interior;

import com.melmelix.bureau.BureauLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A zone's interior as a grid of cell codes, with the figures placed in it.
 *
 * <p>The grid is right-handed: X east, Y up, Z south; facing 0 = -Z (north).
 */
public final class HqGrid {

    public final BureauLayout.Zone zone;
    public final int sx, sy, sz;
    /** World origin of local (0, 0, 0). */
    public final int ox, oy, oz;
    /** Row-major [Y][Z][X], cell codes. */
    private final char[] data;

    public final Random rnd;

    /** The placed figures. */
    public final List<Post> posts = new ArrayList<>();
    /** Waypoint loops of walking figures, indexed by their post's value. */
    public final List<double[][]> routes = new ArrayList<>();
    /**
     * Kept in the order added; nothing here reads or fills it.
     */
    public final List<int[]> landings = new ArrayList<>();

    public static final int STAY = 0, WALK = 1, WANDER = 2;

    HqGrid(BureauLayout.Zone zone) {
        this.zone = zone;
        BureauLayout.Box b = zone.box();
        this.sx = b.sx();
        this.sy = b.sy();
        this.sz = b.sz();
        this.ox = b.x0();
        this.oy = b.y0();
        this.oz = b.z0();
        this.data = new char[sx * sy * sz];
        // The seed comes only from zone kind, level and origin, so the same zone always builds the
        // same way; the level term is multiplied by 7919 to spread it.
        this.rnd = new Random(0x7B2108L ^ ((long) zone.kind().ordinal() << 32)
                ^ zone.level() * 7919L ^ ox * 31L ^ oz);
    }

    // ---- raw access -----------------------------------------------------

    public int get(int x, int y, int z) {
        // Anything outside the grid reads as NONE, so callers can probe neighbours without a
        // bounds check.
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return HqCodes.NONE;
        return data[(y * sz + z) * sx + x];
    }

    public int world(int wx, int wy, int wz) {
        return get(wx - ox, wy - oy, wz - oz);
    }

    public boolean in(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz;
    }

    public void set(int x, int y, int z, int code) {
        // Writes outside the grid are dropped without notice; the code is cut to 16 bits, which
        // holds every field.
        if (in(x, y, z)) data[(y * sz + z) * sx + x] = (char) code;
    }

    /** Place only where nothing is built yet. */
    public void put(int x, int y, int z, int code) {
        int v = get(x, y, z);
        // Only unset cells and air cells are overwritten; air with a facing or value set still
        // counts as empty.
        if (v == HqCodes.NONE || HqCodes.kind(v) == HqCodes.AIR) set(x, y, z, code);
    }

    /** A filled volume, clipped to the grid. */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, int code) {
        // Corners may come in either order and are clamped, so a box entirely outside the grid
        // writes nothing.
        int lx0 = Math.max(0, Math.min(x0, x1)), lx1 = Math.min(sx - 1, Math.max(x0, x1));
        int ly0 = Math.max(0, Math.min(y0, y1)), ly1 = Math.min(sy - 1, Math.max(y0, y1));
        int lz0 = Math.max(0, Math.min(z0, z1)), lz1 = Math.min(sz - 1, Math.max(z0, z1));
        for (int y = ly0; y <= ly1; y++)
            for (int z = lz0; z <= lz1; z++)
                for (int x = lx0; x <= lx1; x++)
                    data[(y * sz + z) * sx + x] = (char) code;
    }

    /** Four walls of a box. */
    public void walls(int x0, int y0, int z0, int x1, int y1, int z1, int code) {
        // Walls meet at the corners and the corner columns are written twice; no floor or ceiling
        // is written.
        fill(x0, y0, z0, x1, y1, z0, code);
        fill(x0, y0, z1, x1, y1, z1, code);
        fill(x0, y0, z0, x0, y1, z1, code);
        fill(x1, y0, z0, x1, y1, z1, code);
    }

    public void disc(double cx, double cz, double r, int y, int code) {
        // Scans a box one cell larger than the radius and tests cell corners, not centres, so a
        // disc at cx=2, cz=2, r=1 holds five cells.
        for (int z = (int) Math.floor(cz - r - 1); z <= cz + r + 1; z++)
            for (int x = (int) Math.floor(cx - r - 1); x <= cx + r + 1; x++)
                if ((x - cx) * (x - cx) + (z - cz) * (z - cz) <= r * r) set(x, y, z, code);
    }

    public void ring(double cx, double cz, double r0, double r1, int y, int code) {
        for (int z = (int) Math.floor(cz - r1 - 1); z <= cz + r1 + 1; z++)
            for (int x = (int) Math.floor(cx - r1 - 1); x <= cx + r1 + 1; x++) {
                double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
                // Inner edge included and outer edge excluded, so rings with r1 of one equal to r0
                // of the next neither overlap nor leave gaps.
                if (d >= r0 && d < r1) set(x, y, z, code);
            }
    }

    /** The 5x5 emblem. */
    public void emblem(int x, int y, int z) {
        // k runs along X first, so part k sits at (k % 5, k / 5); part 7 goes to x+2, z+1.
        for (int k = 0; k < 25; k++) set(x + k % 5, y, z + k / 5, HqCodes.EMBLEM + k);
    }

    /** Light blocks in the air cells of layer y, on a grid of the given step. */
    public void fillLights(int y, int step) {
        // Starts at half a step so lights sit centred within each step; step 4 puts them at 2, 6,
        // 10 and so on. Step must be positive.
        for (int x = step / 2; x < sx; x += step)
            for (int z = step / 2; z < sz; z += step)
                if (HqCodes.kind(get(x, y, z)) == HqCodes.AIR) set(x, y, z, HqCodes.LIGHT);
    }

    /** Stamp one of the 36 prop codes at a local cell. */
    public void prop(int x, int y, int z, int kind, int facing) {
        set(x, y, z, HqCodes.prop(kind, facing));
    }

    // ---- world placement -------------------------------------------------

    /** The world coordinate of a cell's centre. */
    public double wx(int x) {
        return ox + x + 0.5;
    }

    public double wz(int z) {
        return oz + z + 0.5;
    }

    public int wy(int y) {
        return oy + y;
    }

    /** Facing code -> yaw in model space (facing 0 = north = -Z). */
    public static float yaw(int facing) {
        // Facing 2 (south, +Z) is yaw 0, and each clockwise step subtracts 90 degrees.
        return switch (facing & 3) {
            case 0 -> 180f;
            case 1 -> -90f;
            case 2 -> 0f;
            default -> 90f;
        };
    }

    /** A post at a cell: the cell centre, the cell's own floor. */
    public void stand(String role, int variant, int x, int y, int z, int facing, String pose) {
        posts.add(new Post(role, variant, wx(x), wy(y), wz(z), yaw(facing), pose, STAY, 0, false));
    }

    /** A seated post; {@code seatTop} is the seat's rise above its cell. */
    public void seat(String role, int variant, int x, int y, int z, int facing, String pose, double seatTop) {
        posts.add(new Post(role, variant, wx(x), wy(y) + seatTop, wz(z), yaw(facing), pose, STAY, 0, true));
    }

    /** A figure that walks a loop of (x, y, z) cells. */
    public void walker(String role, int variant, int[][] waypoints, String pose) {
        // An empty loop adds neither a route nor a post.
        if (waypoints.length == 0) return;
        double[][] route = new double[waypoints.length][];
        for (int i = 0; i < waypoints.length; i++) {
            route[i] = new double[] { wx(waypoints[i][0]), wy(waypoints[i][1]), wz(waypoints[i][2]) };
        }
        routes.add(route);
        // The figure starts at the first waypoint, and its value is the index of the route just
        // added.
        posts.add(new Post(role, variant, route[0][0], route[0][1], route[0][2], 0f, pose, WALK, routes.size() - 1, false));
    }

    /** A figure that wanders within a radius of a cell. */
    public void wanderer(String role, int variant, int x, int y, int z, int radius, String pose) {
        posts.add(new Post(role, variant, wx(x), wy(y), wz(z), 0f, pose, WANDER, radius, false));
    }

    /** A random pick, seeded per zone — rebuilds come out the same. */
    public int pick(int n) {
        // Non-positive n is treated as 1 and always gives 0, so nextInt never sees a zero bound.
        return rnd.nextInt(Math.max(1, n));
    }

    public boolean chance(double p) {
        return rnd.nextDouble() < p;
    }

    // ---- what the generators produce ------------------------------------

    /**
     * A placed figure. {@code mode} is STAY, WALK or WANDER; {@code value} is
     * the route index for WALK and the radius for WANDER.
     */
    public record Post(String role, int variant, double x, double y, double z, float yaw,
                       String pose, int mode, int value, boolean seated) {}
}
