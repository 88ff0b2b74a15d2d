package com.melmelix.latveria;

import com.melmelix.world.realm.RealmNoise;

/**
 * Doomstadt Castle geometry: towers, curtain walls, a gate and bridge, the
 * keep, a grand hall and a domed octagon throne hall, all built once into a
 * byte voxel grid and then weathered.
 *
 * Coordinates: x=0 is the castle's mirror axis for everything authored
 * symmetric (see {@link #setM} and {@link #fillM}).
 */
public final class DoomstadtPlan {

    /** Inclusive bounds of the castle's voxel grid. */
    public static final int X0 = -80, X1 = 220, Y0 = -64, Y1 = 127, Z0 = -84, Z1 = 72;
    /**
     * Grid sizes include both bounds: NX = 220 - (-80) + 1 = 301, NY = 192, NZ = 157, so the
     * finished array holds about 9.07 million bytes.
     */
    private static final int NX = X1 - X0 + 1, NY = Y1 - Y0 + 1, NZ = Z1 - Z0 + 1;
    private static final long SEED = 2190278746L;

    // mix codes, resolved into varied materials by finish()
    private static final int WALL_MIX = 120, EXT_MIX = 121, ROOF_MIX = 122, PAVE_MIX = 123;

    private static final int FOUND_Y = -32; // foundation bottom

    /**
     * Published only once build() has filled and weathered a complete grid, so a reader that sees
     * it non-null never sees a half-built castle; volatile makes the finished contents visible to
     * other threads.
     */
    private static volatile byte[] vox;
    /**
     * Work buffer, non-null only while build() runs under its lock; every set/get in the stages
     * writes and reads this array, never vox.
     */
    private static byte[] voxelBuffer;

    private DoomstadtPlan() {}

    /** Castle code at a castle-local voxel (0 = not built here). */
    public static int at(int bx, int by, int bz) {
        // Out-of-grid coordinates answer 0 (not built) without forcing a build.
        if (bx < X0 || bx > X1 || by < Y0 || by > Y1 || bz < Z0 || bz > Z1) return 0;
        byte[] v = vox;
        // First caller triggers the whole build; later callers read the published grid directly.
        if (v == null) v = build();
        // Codes are stored as signed bytes, so masking with 255 restores 0..255 (the mix codes
        // 120..123 and the light codes 104+ would otherwise be fine, but anything above 127 would
        // come back negative).
        return v[idx(bx, by, bz)] & 255;
    }

    /**
     * Block to place at a castle-local voxel: castle solids first, then the
     * terrain below the ground line, then water in low spots above it.
     */
    public static int block(int bx, int by, int bz) {
        int solid = at(bx, by, bz);
        if (solid != 0) return solid;
        // Castle solids win; only where nothing is built does the terrain decide, which is why
        // foundations and piers must reach down into the ground.
        int surface = DoomstadtTerrain.ground(bx, bz);
        if (by > surface) {
            // Above the ground line water only appears at or below y = -50, and only where the
            // terrain reports a water spot; elsewhere the cell is empty (0).
            return by <= -50
                    && DoomstadtTerrain.water(bx, bz, surface) ? 36 : 0;
        }
        return DoomstadtTerrain.groundCode(bx, by, bz, surface);
    }

    // ── limits ──

    private static int idx(int bx, int by, int bz) {
        // Layout is x-major, then z, with y varying fastest, so a vertical column is contiguous;
        // finish() loops y innermost for that reason.
        return ((bx - X0) * NZ + (bz - Z0)) * NY + (by - Y0);
    }

    /**
     * Writes outside the grid are silently dropped, which lets the shapes below (rings, mirrored
     * fills, piers down to Y0) overrun the bounds without checks.
     */
    private static void set(int bx, int by, int bz, int code) {
        if (bx < X0 || bx > X1 || by < Y0 || by > Y1 || bz < Z0 || bz > Z1) {
            return;
        }
        // Narrowing cast keeps the low 8 bits, so codes must stay within 0..255 to round-trip
        // through at()/get().
        voxelBuffer[idx(bx, by, bz)] = (byte) code;
    }

    /**
     * Reads outside the grid count as 0 (empty), so wall() treats off-grid cells as fillable and
     * the fills are then dropped by set().
     */
    private static int get(int bx, int by, int bz) {
        if (bx < X0 || bx > X1 || by < Y0 || by > Y1 || bz < Z0 || bz > Z1) {
            return 0;
        }
        return voxelBuffer[idx(bx, by, bz)] & 255;
    }

    /** Solid box from (x0,y0,z0) to (x1,y1,z1) inclusive. */
    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1, int code) {
        // Corners may be given in either order; min/max normalise them, so fill(5,..,1,..) equals
        // fill(1,..,5,..).
        for (int bx = Math.min(x0, x1); bx <= Math.max(x0, x1); bx++) {
            for (int bz = Math.min(z0, z1); bz <= Math.max(z0, z1); bz++) {
                for (int by = Math.min(y0, y1); by <= Math.max(y0, y1); by++) {
                    set(bx, by, bz, code);
                }
            }
        }
    }

    /** fill() mirrored in X (the castle's bilateral layout). */
    private static void fillM(int x0, int y0, int z0, int x1, int y1, int z1, int code) {
        // Second fill negates both X corners, so a box at x 3..5 is also drawn at x -5..-3; a box
        // spanning x = 0 is simply drawn twice over itself.
        fill(x0, y0, z0, x1, y1, z1, code);
        fill(-x0, y0, z0, -x1, y1, z1, code);
    }

    /** Lit air cell: only replaces plain air (code 1). */
    private static void airLight(int bx, int by, int bz, int level) {
        // Only plain air (code 1) becomes lit air; empty (0) and any solid are left alone, so a
        // light placed inside masonry has no effect.
        if (get(bx, by, bz) == 1) {
            set(bx, by, bz, 104 + level);
        }
    }

    /** set() mirrored in X. */
    private static void setM(int bx, int by, int bz, int code) {
        set(bx, by, bz, code);
        set(-bx, by, bz, code);
    }

    /** Horizontal ring: voxels whose centre is within [rIn, rOut] of (cx,cz). */
    private static void ring(double cx, double cz, double rIn, double rOut, int by, int code) {
        // Search square is one cell wider than the outer radius so the +0.35 tolerance below can
        // still reach cells at the rim.
        int r = (int) Math.ceil(rOut) + 1;
        int bx0 = (int) Math.floor(cx), bz0 = (int) Math.floor(cz);
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Distances are measured from cell centres (+0.5), so a centre at a whole number
                // like 103.0 sits on a cell corner and the ring comes out symmetric around four
                // cells.
                double d = Math.hypot(bx0 + x + 0.5 - cx, bz0 + z + 0.5 - cz);
                // The 0.35 slack widens both edges so thin rings still form a closed band: with
                // rIn = rOut - 1 a cell counts if its centre is within a 1.7-wide annulus.
                if (d <= rOut + 0.35 && d > rIn - 0.35) {
                    set(bx0 + x, by, bz0 + z, code);
                }
            }
        }
    }

    /** Half-width of an arch that springs at halfWidth; -1 above its rise. */
    private static int archHalf(int halfWidth, int rel, int rise) {
        // At or below the springing line the full half-width applies; above the rise there is no
        // opening at all (-1), and callers stop or draw a cap there.
        if (rel <= 0) return halfWidth;
        if (rel > rise) return -1;
        double t = (double) rel / rise;
        // Elliptical profile with a small bias down: halfWidth 4, rise 4, rel 2 gives t = 0.5, 4 ×
        // √0.75 ≈ 3.46, minus 0.15 is 3.31, which rounds to 3.
        return (int) Math.round(halfWidth * Math.sqrt(Math.max(0, 1 - t * t)) - 0.15);
    }

    // ── building vocabulary ──

    /** Standing lamp: two post cells and a lantern on top. */
    private static void lamp(int x, int z, int floorY) {
        set(x, floorY + 1, z, 32);
        set(x, floorY + 2, z, 32);
        set(x, floorY + 3, z, 55);
    }

    /** Tall lamp: base, post with a mid band, lantern bowl at bowlY. */
    private static void tallLamp(int x, int z, int floorY, int bowlY) {
        set(x, floorY + 1, z, 6);
        // The post runs from floorY+2 up to just below the bowl; the one cell at the midpoint of
        // that run gets code 7 as a band, e.g. floorY -23 and bowlY -18 put the band at -20.
        for (int y = floorY + 2; y < bowlY; y++) {
            set(x, y, z, y == floorY + 2 + (bowlY - floorY - 2) / 2
                    ? 7 : 32);
        }
        set(x, bowlY, z, 55);
    }

    /** Crenellations along the rim of a rectangular platform. */
    private static void crenels(int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean outer = x == x0 || x == x1 || z == z0 || z == z1;
                // Only rim cells are considered, and ((x+z) & 3) < 2 keeps two cells on, two off
                // along each edge.
                if (outer && ((x + z) & 3) < 2) {
                    set(x, y, z, EXT_MIX);
                }
            }
        }
    }

    /**
     * Synchronized with a re-check of vox, so concurrent first callers build the castle only once;
     * the rest return the published grid.
     */
    private static synchronized byte[] build() {
        if (vox != null) return vox;
        voxelBuffer = new byte[NX * NY * NZ];
        // Stage order matters: later stages overwrite earlier ones (openings carve air into walls,
        // lights replace air), and wall(), lineWalls() and airLight() read what earlier stages
        // left.
        foundations();
        towers();
        curtains();
        forecourtGateBridge();
        keep();
        grandHall();
        octagonShell();
        hallFloor();
        pillarsAndRibs();
        dais();
        throne();
        windowWall();
        entry();
        landing();
        chandelierSteps();
        chandelier();
        shaftLight();
        // Must run last: it turns every mix code still present into a real material, so any mix
        // written after it would reach at() unresolved.
        finish();
        byte[] done = voxelBuffer;
        // Clear the work buffer before publishing so no helper can touch the shared grid after it
        // is visible.
        voxelBuffer = null;
        vox = done;
        return done;
    }

    // ── stage 1: foundations ──

    private static void foundations() {
        // solid masonry under the octagon hall and its shell
        for (int bx = -19; bx <= 19; bx++) {
            for (int bz = -3; bz <= 34; bz++) {
                // Only columns within 3 cells of the octagon interior get masonry, matching the
                // shell and roof ring drawn in octagonShell().
                if (!nearOct(bx, bz, 3)) {
                    continue;
                }
                fill(bx, FOUND_Y, bz, bx, -1, bz, EXT_MIX);
            }
        }
        // keep and grand hall bases
        fill(-26, FOUND_Y, -38, 22, -6, -2, EXT_MIX);
        // This base is sized to the grand hall footprint (x 23..98, z -67..17) used in
        // grandHall().
        fill(23, FOUND_Y, -67, 98, -24, 17, EXT_MIX);
    }

    /**
     * True if any cell in the (2·pad+1)² square around (bx,bz) is inside the octagon; pad 0 is
     * just octIn itself.
     */
    private static boolean nearOct(int bx, int bz, int pad) {
        for (int dx = -pad; dx <= pad; dx++) {
            for (int dz = -pad; dz <= pad; dz++) {
                if (DoomstadtLayout.octIn(bx + dx, bz + dz)) return true;
            }
        }
        return false;
    }

    // ── stage 2: towers + curtain walls ──

    /** Round tower: drum, belt-course rings, parapet, an optional narrower
     *  upper drum with its own parapet, and a spire. Returns the spire's top Y. */
    private static int roundTower(double cx, double cz, double r, int y0, int top,
            int[] collarYs, double upperR, int upperTop, int spireH) {
        // The drum comes first so that the collars and parapet rings drawn afterwards overwrite
        // its outer cells.
        drum(cx, cz, r, y0, top);
        for (int cy : collarYs) {
            // Each collar is three stacked rings: an inner course below, a wider band at cy and a
            // projecting outer lip above it.
            ring(cx, cz, r - 1.0, r + 0.8, cy - 1, 6);
            ring(cx, cz, r - 1.0, r + 1.6, cy, 25);
            ring(cx, cz, r + 0.6, r + 1.6, cy + 1, 13);
        }
        int crown = parapet(cx, cz, r, top);
        double rr = r;
        // With upperR 0 (as for most towers) the upper drum is skipped and the spire sits directly
        // on the main parapet.
        if (upperR > 0) { // upper drum steps in under an intermediate parapet
            drum(cx, cz, upperR, crown, upperTop);
            crown = parapet(cx, cz, upperR, upperTop);
            rr = upperR;
        }
        // The spire is sized to whichever drum is topmost, so it never overhangs a narrower upper
        // stage.
        return spire(cx, cz, rr, crown, spireH);
    }

    /** The drum: masonry shell (solid at the top and below -24), hollow
     *  inside, with slit windows spiralling up the side. */
    private static void drum(double cx, double cz, double r, int y0, int y1) {
        int rr = (int) Math.ceil(r) + 1;
        int bx0 = (int) Math.floor(cx), bz0 = (int) Math.floor(cz);
        for (int x = -rr; x <= rr; x++) {
            for (int z = -rr; z <= rr; z++) {
                double d = Math.hypot(bx0 + x + 0.5 - cx, bz0 + z + 0.5 - cz);
                // Same 0.35 tolerance as ring(), so drum edges line up with the collar and parapet
                // rings around them.
                if (d > r + 0.35) {
                    continue;
                }
                for (int y = y0; y <= y1; y++) {
                    // The shell is 1.7 cells thick; the top layer and everything at or below -24
                    // are solid, so each tower stands on a filled plinth with a hollow interior
                    // above.
                    boolean wall = d > r - 1.7 || y == y1 || y <= -24;
                    set(bx0 + x, y, bz0 + z, wall ? EXT_MIX : 1);
                }
            }
        }
        // slit windows: two cells tall, one every 9 levels at phased angles
        int step = 9;
        // Slits start at the later of -18 and 6 above the base, and stop 5 below the top, so they
        // never cut the solid plinth or the crown.
        for (int y = Math.max(-18, y0 + 6), k = 0; y < y1 - 5; y += step, k++) {
            // The angle advances 2.4 radians per slit and is phased by the tower's position, so
            // neighbouring towers don't line their slits up.
            double a = k * 2.4 + cx * 0.7 + cz * 0.3;
            // Radius r - 0.2 places the slit inside the outer wall band, so it replaces masonry
            // instead of landing outside the drum.
            int ox = (int) Math.floor(cx + Math.cos(a) * (r - 0.2));
            int oz = (int) Math.floor(cz + Math.sin(a) * (r - 0.2));
            set(ox, y, oz, DoomstadtCodes.glass(3, 1));
            set(ox, y + 1, oz, DoomstadtCodes.glass(3, 1));
        }
    }

    /** Crenellated parapet ring; returns the Y above its floor. */
    private static int parapet(double cx, double cz, double r, int top) {
        ring(cx, cz, r - 1.0, r + 0.9, top - 1, 6);
        // The floor ring runs from the centre out, capping the hollow drum beneath the walk.
        ring(cx, cz, 0.0, r + 1.8, top, 25);              // floor + walk
        ring(cx, cz, r + 0.9, r + 1.8, top + 1, EXT_MIX); // merlon base course
        int rr = (int) Math.ceil(r + 2.0) + 1;
        int bx0 = (int) Math.floor(cx), bz0 = (int) Math.floor(cz);
        for (int x = -rr; x <= rr; x++) {
            for (int z = -rr; z <= rr; z++) {
                double d = Math.hypot(bx0 + x + 0.5 - cx, bz0 + z + 0.5 - cz);
                // Merlons alternate by the parity of x + z, giving a checker of raised cells
                // around the outer edge.
                if (d <= r + 2.15 && d > r + 0.9 && ((x + z) & 1) == 0) {
                    set(bx0 + x, top + 2, bz0 + z, EXT_MIX); // merlons
                }
            }
        }
        // top + 1 is the first free level above the walkway; spires and upper drums start from it.
        return top + 1;
    }

    /** Conical spire on the crown ring; returns its top voxel. */
    private static int spire(double cx, double cz, double r, int y1, int height) {
        // The base ring overhangs the drum by 1.4 to form an eave under the cone.
        ring(cx, cz, 0.0, r + 1.4, y1, 31);
        for (int k = 1; k < height; k++) {
            double t = (double) k / height;
            // Radius shrinks by (1 - t)^1.35, a slightly concave taper: at t = 0.5 the radius is
            // about 0.39 of the base (r + 0.7).
            double cr = (r + 0.7) * Math.pow(1 - t, 1.35);
            // Every sixth course (k = 5, 11, …) uses the trim code instead of roof mix, giving
            // visible bands up the cone.
            ring(cx, cz, 0.0, cr, y1 + k, k % 6 == 5 ? 31 : ROOF_MIX);
        }
        int ox = (int) Math.floor(cx), oz = (int) Math.floor(cz);
        int top = y1 + height;
        set(ox, top, oz, 32); // finial
        set(ox, top + 1, oz, 32);
        set(ox, top + 2, oz, 20);
        // Returned height includes the two finial cells above the cone.
        return top + 2;
    }

    /** Small corner turret: corbel, drum, parapet and spire. */
    private static void bartizan(double cx, double cz, double r, int y0, int top, int spireH) {
        for (int k = 0; k < 4; k++) { // corbel: widening 4-ring stack
            // Corbel radius grows from 0.35·r to r over four courses, so the turret sits on a
            // widening bracket; the top course uses code 25.
            ring(cx, cz, 0.0, r * (0.35 + 0.65 * k / 3), y0 + k,
                    k == 3 ? 25 : 6);
        }
        // Drum starts above the four corbel courses.
        drum(cx, cz, r, y0 + 4, top);
        int crown = parapet(cx, cz, r, top);
        spire(cx, cz, r, crown, spireH);
    }

    private static void towers() {
        // Arguments: centre x/z, radius, base y, drum top, collar heights, upper-drum radius (0 =
        // none), upper top, spire height.
        roundTower(-40.0, -46.0, 9.0, -48, 64, new int[]{14, 40}, 6.0, 86, 30);
        roundTower(12.0, -50.0, 5.0, -40, 82, new int[]{30, 58}, 0.0, 0, 22);
        roundTower(103.0, -69.0, 6.0, -42, 46, new int[]{10}, 0.0, 0, 20);
        roundTower(103.0, 19.0, 6.0, -42, 40, new int[]{8}, 0.0, 0, 18);
        // These two have a drum top of 8 and a collar at -12, so they are much lower than the
        // rest.
        roundTower(137.0, -51.0, 5.5, -54, 8, new int[]{-12}, 0.0, 0, 18);
        roundTower(137.0, 1.0, 5.5, -54, 8, new int[]{-12}, 0.0, 0, 18);
        roundTower(-18.0, 31.0, 6.0, -48, 72, new int[]{20, 46}, 4.0, 88, 24);
        roundTower(18.0, 31.0, 5.5, -44, 62, new int[]{30}, 0.0, 0, 20);
        roundTower(-30.0, 5.0, 5.0, -40, 54, new int[]{26}, 0.0, 0, 18);
        roundTower(-52.0, 22.0, 5.0, -44, 66, new int[]{30}, 0.0, 0, 22);
        roundTower(60.0, 33.0, 5.0, -36, 52, new int[]{20}, 0.0, 0, 18);
    }

    /** Curtain wall along an XZ line (3 wide), filling only empty cells,
     *  with crenellations and slits along its top. */
    private static void wall(int ax, int az, int bx, int bz, int top) {
        // Steps follow the longer axis, so the 3×3 brush touches every cell along a diagonal
        // without gaps.
        int steps = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
        for (int s = 0; s <= steps; s++) {
            // A zero-length segment is handled as a single point instead of dividing by zero.
            double t = steps == 0 ? 0 : (double) s / steps;
            int px = (int) Math.round(ax + (bx - ax) * t);
            int pz = (int) Math.round(az + (bz - az) * t);
            for (int u = -1; u <= 1; u++) {
                for (int v = -1; v <= 1; v++) {
                    for (int y = -42; y <= top; y++) {
                        // Only cells still empty (code 0) are filled, so curtains running into a
                        // tower or hall keep that building's interior and facing.
                        if (get(px + u, y, pz + v) == 0) {
                            set(px + u, y, pz + v, EXT_MIX);
                        }
                    }
                }
            }
            // Crenellations sit on even steps only, so they alternate along the line.
            if ((s & 1) == 0) {
                set(px, top + 1, pz, EXT_MIX); // crenellation
            }
            // One slit every 9 steps, offset by 4 so walls don't start with one at their
            // endpoints.
            if (s % 9 == 4) {
                set(px, top - 3, pz, 7); // arrow slits
            }
        }
    }

    private static void curtains() {
        // All curtains share a crown at y = -8, well below the tower parapets.
        final int wt = -8; // curtain crown
        wall(-46, -52, -64, -24, wt);
        wall(-64, -24, -64, 14, wt);
        wall(-64, 14, -57, 22, wt);
        wall(-48, 26, -24, 38, wt);
        wall(-12, 42, 12, 42, wt);
        wall(24, 38, 56, 36, wt);
        wall(65, 31, 98, 23, wt);
        wall(-32, -54, 7, -53, wt);
        wall(17, -54, 22, -72, wt);
        wall(22, -72, 97, -72, wt);
        wall(109, -71, 131, -54, wt);
        wall(109, 21, 131, 4, wt);
    }

    // ── stage 3: forecourt, east gate + bridge ──

    private static void forecourtGateBridge() {
        // forecourt: base, paving, cleared air above, a central path with lamps
        fill(101, -32, -60, 130, -24, 10, EXT_MIX);
        // The forecourt paving is at y = -23, the same level as the grand hall floor, the gate
        // passage and the bridge deck.
        fill(101, -23, -60, 130, -23, 10, PAVE_MIX);
        // Clears everything above the paving up to y = 7, removing any tower or wall masonry
        // written into the forecourt.
        fill(101, -22, -60, 130, 7, 10, 1);
        for (int x = 101; x <= 130; x++) {
            set(x, -23, -28, 6);
            set(x, -23, -22, 6);
            // A 5-wide path along z -27..-23, centred on the gate axis z = -25, between the two
            // edge lines at -28 and -22.
            for (int dz = -2; dz <= 2; dz++) {
                set(x, -23, -25 + dz, 3);
            }
        }
        for (int s = -1; s <= 1; s += 2) {
            // Lamps stand 8 either side of the axis, at z -33 and -17.
            tallLamp(101, -25 + s * 8, -23, -18);
            tallLamp(114, -25 + s * 8, -23, -18);
        }
        // gate tower
        fill(131, -38, -46, 142, 0, -4, EXT_MIX);
        // The crenels ride on the tower's top at y = 1, one above the fill that ends at y = 0.
        crenels(131, -46, 142, -4, 1);
        for (int z = -46; z <= -4; z++) {
            set(143, -3, z, 28);
            set(130, -3, z, 29);
        }
        // gate arch, centred on z = -25
        int hw0 = 4;
        // The arch head: rows -11..-7 narrow from half-width 4 to 0 following archHalf.
        for (int k = 0; k <= 4; k++) {
            int hw = archHalf(hw0, k, 4);
            // Stops at the first row above the rise, so no stray empty row is cut.
            if (hw < 0) break;
            fill(131, -11 + k, -25 - hw, 142, -11 + k, -25 + hw, 1);
        }
        // The straight part of the passage, from just above the pavement up to the springing line.
        fill(131, -22, -25 - hw0, 142, -12, -25 + hw0, 1);
        fill(131, -23, -25 - hw0, 142, -23, -25 + hw0, PAVE_MIX);
        // jambs and arch ring on both faces
        for (int xf : new int[]{131, 142}) {
            // The jamb runs k -1..16: up to k 11 it follows the straight side at hw0 + 1, above
            // that it traces the arch one cell outside its half-width.
            for (int k = -1; k <= 16; k++) {
                for (int s = -1; s <= 1; s += 2) {
                    int hw = archHalf(hw0, k - 11, 4);
                    // Every fourth course of the jamb (k % 4 == 0) uses code 7 as a band.
                    if (k <= 11) set(xf, -23 + k, -25 + s * (hw0 + 1), k % 4 == 0 ? 7 : 6);
                    else if (hw >= 0) set(xf, -22 + k, -25 + s * (hw + 1), 6);
                }
            }
            set(xf, -6, -25, 52); // keystone medallion
        }
        // Bars on every other z, so the portcullis reads as a grille.
        for (int z = -25 - hw0; z <= -25 + hw0; z += 2) { // portcullis bars
            fill(133, -14, z, 133, -12, z, 21);
        }
        // bridge: 11 wide deck with parapets, arched spans between the piers
        final int bridgeY = -23, faceX0 = 143;
        int[] piers = DoomstadtLayout.BRIDGE_PIERS;
        // Each span starts at the previous pier's east face (pier centre + 4) and ends at the next
        // pier's west face (centre - 4); the first starts at the gate face.
        int[] span0 = {faceX0, piers[0] + 4, piers[1] + 4};  // span starts (pier faces)
        // The last span runs to 213, just past the deck end at 212, so the last arch is symmetric
        // about the abutment.
        int[] span1 = {piers[0] - 4, piers[1] - 4, 213};     // span ends
        for (int bx = faceX0; bx <= 212; bx++) {
            for (int dz = -5; dz <= 5; dz++) {
                int bz = -25 + dz;
                // Rails are the outermost cells at dz ±5; the deck between is 9 cells of paving.
                boolean rail = Math.abs(dz) == 5;
                set(bx, bridgeY - 1, bz, EXT_MIX);                 // structural deck
                set(bx, bridgeY - 2, bz, rail ? 6 : EXT_MIX);
                set(bx, bridgeY, bz, rail ? EXT_MIX : PAVE_MIX);
                if (rail) {
                    set(bx, bridgeY + 1, bz, EXT_MIX);
                    if ((bx & 1) == 0) set(bx, bridgeY + 2, bz, 13);
                }
            }
            // arch soffit below the deck for this span
            for (int s = 0; s < 3; s++) {
                int sx0 = span0[s], sx1 = span1[s];
                if (bx < sx0 || bx > sx1) continue;
                // Each span is a circular arch over its own width; half is the radius, centred on
                // the span.
                double half = (sx1 - sx0) / 2.0, cx = (sx0 + sx1) / 2.0;
                double relx = Math.abs((bx + 0.5) - cx);
                // Soffit y: deck - 3 minus the circle's rise, minus 0.2·half for extra depth; at
                // the span centre relx ≈ 0 so it equals bridgeY - 3 - 0.2·half.
                int soffit = (int) Math.round(bridgeY - 3 - (half - Math.sqrt(
                        Math.max(0, half * half - relx * relx))) - half * 0.2);
                for (int dz = -4; dz <= 4; dz++) {
                    // Everything between the deck and the soffit is filled, clamped at Y0, with
                    // the soffit line itself as trim.
                    for (int y = bridgeY - 3; y >= Math.max(soffit, Y0); y--) {
                        set(bx, y, -25 + dz, y == soffit ? 6 : EXT_MIX);
                    }
                }
            }
        }
        for (int px : piers) { // piers down into the ground
            for (int bx = px - 3; bx <= px + 3; bx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    int bz = -25 + dz;
                    // Piers reach 3 below the terrain surface so they read as sunk into the
                    // ground.
                    int terrY = DoomstadtTerrain.ground(bx, bz) - 3;
                    // Math.max with Y0 stops the loop at the grid floor where the terrain is
                    // lower.
                    for (int y = bridgeY - 3; y >= Math.max(terrY, Y0); y--) {
                        set(bx, y, bz, EXT_MIX);
                    }
                }
            }
            // Lamps sit on the rail lines (z -30 and -20) on each pier, one above the deck.
            tallLamp(px, -30, bridgeY + 1, bridgeY + 5);
            tallLamp(px, -20, bridgeY + 1, bridgeY + 5);
        }
        // east abutment
        fill(210, -32, -30, 216, bridgeY - 1, -20, EXT_MIX);
    }

    // ── stage 4: the keep ──

    private static void keep() {
        // The keep is a solid block first; the hall void is carved out of it next.
        fill(-26, -5, -38, 22, 74, -2, EXT_MIX);
        // The void stops 2 short of each side and 2 below the top, leaving those thicknesses as
        // walls and roof.
        fill(-24, 38, -36, 20, 72, -4, 1); // upper hall void
        // cornice bands and roof trim
        for (int x = -26; x <= 22; x++) {
            set(x, 72, -39, 26);
            set(x, 73, -39, 6);
            set(x, 74, -39, 6);
        }
        // Side trim sits one cell outside the keep on both x faces (-27 and 23), matching the z
        // face at -39.
        for (int z = -38; z <= -2; z++) {
            set(-27, 72, z, 28);
            set(-27, 73, z, 6);
            set(-27, 74, z, 6);
            set(23, 72, z, 29);
            set(23, 73, z, 6);
            set(23, 74, z, 6);
        }
        crenels(-27, -39, 23, -2, 75);
        // Turrets are centred on the keep's outer corners, half a cell outside, so they straddle
        // both walls.
        bartizan(-26.5, -38.5, 3.5, 60, 80, 14); // corner turrets
        bartizan(23.5, -38.5, 3.5, 60, 80, 14);
        bartizan(-26.5, -1.5, 3.5, 60, 80, 14);
        bartizan(23.5, -1.5, 3.5, 60, 80, 14);
        // tall windows in the west wall
        for (int k = 0; k < 4; k++) {
            // Windows at z -31, -23, -15, -7, eight apart.
            int z = -31 + k * 8;
            for (int y = 46; y <= 62; y++) {
                // The top two cells of each window (y 61, 62) are a lintel instead of glass.
                boolean key = y >= 61;
                set(-26, y, z, key ? 7
                        : DoomstadtCodes.glass(y % 5 == 0 ? 1 : 3, y % 5 == 0 ? 2 : 1));
                set(-25, y, z, key ? EXT_MIX : 1);
            }
            set(-25, 54, z, 116);
        }
        // tall windows in the north wall
        for (int k = 0; k < 5; k++) {
            // North windows at x -20, -12, -4, 4, 12.
            int x = -20 + k * 8;
            for (int y = 46; y <= 62; y++) {
                boolean key = y >= 61;
                set(x, y, -38, key ? 7
                        : DoomstadtCodes.glass(y % 5 == 0 ? 1 : 3, y % 5 == 0 ? 2 : 1));
                set(x, y, -37, key ? EXT_MIX : 1);
            }
            set(x, 54, -37, 116);
        }
    }

    // ── stage 5: the grand hall ──

    /** Gabled roof line over the grand hall: 44 at the ridge (z = -25),
     *  falling 20 over 25 blocks to either side. */
    private static int ghRoofY(int z) {
        // Worked: z = -25 gives 44; z = 0 gives 44 - 20 = 24; z = -67 gives 44 - round(33.6) = 10.
        return 44 - (int) Math.round(Math.abs(z - -25) * 20.0 / 25);
    }

    /** Half-width of a 7-wide arched side window at height gy; -1 outside it. */
    private static int ghWindowHalf(int gy) {
        // Window rows are -10..18; the straight part ends at 14 and the head rises 5 more, with
        // archHalf returning -1 above 19.
        if (gy < -10 || gy > 18) return -1;
        // Half-width 3 is the 7-wide opening.
        return archHalf(3, gy - 14, 5);
    }

    /** Stained glass for the grand hall side windows: gold at the centre,
     *  darker bands toward the edges, with mullions and transoms. */
    private static int ghGlass(int dx, int sy, boolean sun) {
        // rel counts rows up from the sill at y -10, so v runs 0..1 over 28 rows.
        int rel = sy - -10;
        int ad = Math.abs(dx);
        double v = rel / 28.0;
        int color = switch (ad) {
            case 0 -> v > 0.35 && v < 0.8 ? 4 : 3;
            case 1 -> (rel / 4) % 2 == 0 ? 3 : 2;
            case 2 -> 2;
            default -> (rel / 5) % 2 == 0 ? 1 : 0;
        };
        // The shaded side is one shade darker, floored at 0.
        if (!sun) color = Math.max(0, color - 1);    // shaded side
        if (v < 0.10 && ad > 0) color = Math.max(0, color - 1); // sill shadow
        // The arch head (above y 14) overrides everything else with the two lightest shades.
        if (sy > 14) color = ad == 0 ? 4 : 3;        // arch head
        boolean mullion = ad == 2;
        // Transoms every 5 rows, but not at the sill (rel 0) nor in the arch head.
        boolean transom = rel > 0 && rel % 5 == 0 && sy <= 14;
        int pattern = (mullion && transom) ? 4 : mullion ? 1 : transom ? 2 : ad >= 3 ? 3 : 0;
        return DoomstadtCodes.glass(color, pattern);
    }

    private static void grandHall() {
        final int xa = 23, xb = 98, za = -67, zb = 17;
        // shell: walls, floor, ceiling band, solid mass above it and the roof
        for (int x = xa - 1; x <= xb + 1; x++) {
            for (int z = za - 1; z <= zb + 1; z++) {
                // Roof height is used for both the eave and the wall top; peak is the inner
                // ceiling, read from the layout.
                int rt = ghRoofY(z);
                int peak = DoomstadtLayout.ghCeilingY(z);
                boolean eave = x < xa || x > xb || z < za || z > zb;
                // The ring one outside the footprint only gets a roof cell, forming an eave over
                // the walls.
                if (eave) {
                    if (z >= za - 1 && z <= zb + 1) set(x, rt, z, ROOF_MIX);
                    continue;
                }
                // End walls are two cells thick at each x end and rise 2 above the roof line as
                // gables.
                boolean short_ = x <= xa + 1 || x >= xb - 1;   // end walls (x)
                boolean rapier = z <= za + 1 || z >= zb - 1;   // side walls (z)
                // Interior columns run floor (40 at y -23), air, a 2-thick ceiling (code 3) at
                // peak, solid above it and roof skin at the top two.
                for (int y = -23; y <= rt + (short_ ? 2 : 0); y++) {
                    int code;
                    if (!short_ && !rapier) {
                        if (y == -23) {
                            code = 40;
                        } else if (y >= peak && y <= peak + 1) {
                            code = 3;
                        } else if (y >= rt - 1) {
                            code = ROOF_MIX;
                        } else if (y > peak + 1) {
                            code = EXT_MIX;
                        } else {
                            code = 1;
                        }
                    } else {
                        // Only the inner face of the walls gets the interior wall mix, and only up
                        // to the ceiling; the rest is exterior mix.
                        boolean innerFace = x == xa + 1 || x == xb - 1 || z == za + 1 || z == zb - 1;
                        code = y >= rt - 1 && !short_ ? ROOF_MIX
                                : innerFace && y <= peak + 1 ? WALL_MIX : EXT_MIX;
                        // Above the roof line end walls stay exterior masonry, so the gable isn't
                        // roofed.
                        if (short_ && y > rt) code = EXT_MIX;
                    }
                    set(x, y, z, code);
                }
            }
        }
        // ridge crest line
        for (int x = xa - 1; x <= xb + 1; x++) {
            set(x, ghRoofY(-25) + 1, -25, (x & 7) == 3 ? 20 : 31);
        }
        // stepped exterior buttresses along both side walls
        for (int bc : DoomstadtLayout.GH_COLUMNS) {
            for (int s = -1; s <= 1; s += 2) {
                int z0 = s < 0 ? za : zb;
                for (int k = 1; k <= 3; k++) {
                    // Each buttress steps down outward: tops at 22, 12 and 0 for the first, second
                    // and third cell out from the wall.
                    int ty = k == 1 ? 22 : k == 2 ? 12 : 0;
                    fill(bc - 1, -32, z0 + s * k, bc + 1, ty, z0 + s * k, EXT_MIX);
                    set(bc, ty + 1, z0 + s * k, 13);
                }
            }
        }
        // floor: central field with bordered sides
        for (int x = 25; x <= 96; x++) {
            for (int z = -65; z <= 15; z++) {
                // Floor border: within 14 of the axis is the main field (40); 15..16 is a band
                // (5); 17 and beyond is the edge (4).
                int dz = Math.abs(z - -25);
                set(x, -23, z, dz >= 17 ? 4 : dz >= 15 ? 5 : 40);
            }
        }
        // aisle lines toward the east door
        for (int x = 69; x <= 96; x++) {
            set(x, -23, -27, 41);
            set(x, -23, -23, 41);
            // Medallions every 7 cells starting at x = 72.
            if ((x - 69 - 3) % 7 == 0) set(x, -23, -25, 43);
        }
        // raised west platform
        fill(25, -22, -65, 30, -6, 15, 2);
        // Platform top at y = -5, from x 25 to 30.
        fill(25, -5, -65, 30, -5, 15, 40);
        for (int z = -65; z <= 15; z++) {
            set(31, -5, z, Math.abs(z - -25) <= 31 ? 0 : 6);
            set(30, -6, z, 6);
        }
        // grand stairs rising west to the platform, with side rails and lamps
        for (int x = 30; x < 69; x++) {
            // Stair heights come from the layout so lights and other code share the same profile.
            int surf = DoomstadtLayout.grandStairTop(x);
            // Which columns are step nosings: x 30, odd offsets from 31 up to 48, 54, then odd
            // offsets from 55; these get the cap codes 34/35 instead of 4/5.
            boolean capS = x == 30 || x >= 31 && x < 49 && (x - 31 & 1) == 1
                    || x == 54 || x >= 55 && (x - 55 & 1) == 1;
            for (int z = -58; z <= 8; z++) {
                int side = Math.abs(z - -25);
                if (x > 30) {
                    // The stair body is filled under each tread; outside the 31-cell run the fill
                    // uses trim (6).
                    fill(x, -22, z, x, surf - 1, z, side > 31 ? 6 : 2);
                }
                if (side <= 31) {
                    int code = capS ? (side == 31 ? 35 : 34) : (side == 31 ? 5 : 4);
                    set(x, surf, z, code);
                }
            }
            for (int s = -1; s <= 1; s += 2) {
                // Rails run one (z = ±32) and two (±33) beyond the stairs' edge.
                int rz = -25 + s * 32;
                int oz = -25 + s * 33;
                set(x, surf, rz, 6);
                set(x, surf + 1, rz, 5);
                set(x, surf, oz, 6);
                set(x, surf + 1, oz, 13);
                // A post with a lantern every fourth column from x 31.
                if (x > 30 && (x - 31) % 4 == 0) {
                    set(x, surf + 2, rz, 32); // posts
                    set(x, surf + 3, rz, 55);
                }
            }
        }
        // newels at the stair foot and rails along the platform edge
        for (int s = -1; s <= 1; s += 2) {
            // Newels fill from the rail line out to 33 from the axis, on both sides.
            for (int z = -25 + s * 32; Math.abs(z - -25) <= 33; z += s) {
                fill(69, -22, z, 70, -20, z, 6);
                fill(69, -19, z, 70, -19, z, 7);
            }
            tallLamp(69, -25 + s * 32, -19, -14);
            set(70, -18, -25 + s * 33, 52);
            // Platform rail from 34 out to 39 from the axis.
            for (int z = -25 + s * 34; Math.abs(z - -25) <= 39; z += s) {
                set(30, -4, z, 6);
                set(30, -3, z, 13);
            }
            tallLamp(30, -25 + s * 34, -5, 0);
        }
        // columns along both side walls, each with a ceiling rib
        for (int bc : DoomstadtLayout.GH_COLUMNS) {
            for (int s = -1; s <= 1; s += 2) {
                int cz = s < 0 ? -63 : 13;
                // Columns at or west of x = 31 stand on the platform top (-5) instead of the hall
                // floor (-23).
                int floorY = bc <= 31 ? -5 : -23; // west columns stand on the platform
                for (int bx = -2; bx <= 2; bx++) {
                    for (int bz = -2; bz <= 2; bz++) {
                        int ax = bc + bx, az = cz + bz;
                        // Column footprint cells more than 40 from the axis are skipped so columns
                        // don't punch through the side walls.
                        if (Math.abs(az - -25) > 40) {
                            continue;
                        }
                        boolean core = Math.abs(bx) <= 1 && Math.abs(bz) <= 1;
                        boolean face = Math.abs(bx) == 2 && Math.abs(bz) == 2;
                        if (core) { // 3x3 shaft with banded collars
                            boolean arm = bx == 0 || bz == 0;
                            for (int y = floorY + 1; y <= 18; y++) {
                                // The bottom two courses are a base (6); collars at y -15 and 0
                                // use 52 on the arms and 7 on the corners.
                                int code = y <= floorY + 2 ? 6
                                        : y != -15 && y != 0 ? (arm && (bx != 0 || bz != 0) ? 5 : 4)
                                        : arm ? 52 : 7;
                                set(ax, y, az, code);
                            }
                        } else {
                            if (!face) {
                                set(ax, floorY + 1, az, 13); // base
                                set(ax, 17, az, bx == -2 ? 28 : bx == 2 ? 29 : bz == -2 ? 26 : 27);
                            } else {
                                set(ax, 17, az, 14);
                            }
                            set(ax, 18, az, face ? 5 : 7); // capital
                        }
                        set(ax, 19, az, 4);
                    }
                }
                // The lamp bracket sits on the hall side of the column (toward the axis).
                int fz = cz - s * 2;
                set(bc, floorY + 7, fz, 14);
                set(bc, floorY + 8, fz, 55);
            }
            // rib across the ceiling, deeper toward the sides
            for (int z = -65; z <= 15; z++) {
                int by = DoomstadtLayout.ghCeilingY(z);
                // Ribs hang 2 below the ceiling near the centre and deepen by 1 every 3 cells
                // beyond 12 from the axis; e.g. 24 out gives 2 + 4 = 6.
                int drop = 2 + (Math.abs(z - -25) > 12 ? (Math.abs(z - -25) - 12) / 3 : 0);
                // Rib bottoms never go below y = 20.
                for (int y = by - 1; y >= Math.max(by - drop, 20); y--) {
                    set(bc, y, z, 4);
                }
            }
            set(bc, DoomstadtLayout.ghCeilingY(-25) - 3, -25, 52);
        }
        // ridge beam along the ceiling apex
        for (int x = 25; x <= 96; x++) {
            set(x, DoomstadtLayout.ghCeilingY(-25) - 1, -25, 4);
            set(x, DoomstadtLayout.ghCeilingY(-25) - 2, -25, 4);
        }
        // arched side windows with stone frames, and a niche under each
        for (int wc : DoomstadtLayout.GH_WINDOWS) {
            for (int s = -1; s <= 1; s += 2) {
                // wz is the glass plane in the outer wall; rz is one cell inside, where the reveal
                // and frame go.
                int wz = s < 0 ? -67 : 17, rz = s < 0 ? -66 : 16;
                // The +z side is the sunny side and gets the brighter glass.
                boolean warm = s > 0;
                for (int gy = -11; gy <= 19; gy++) {
                    int half = ghWindowHalf(gy);
                    for (int dx = -4; dx <= 4; dx++) {
                        boolean open = half >= 0 && Math.abs(dx) <= half;
                        if (open) {
                            set(wc + dx, gy, wz, ghGlass(dx, gy, warm));
                            set(wc + dx, gy, rz, 1); // reveal
                        } else {
                            // frame: cells within one of the opening on this or an adjacent row
                            int hwBelow = ghWindowHalf(gy - 1), hwAbove = ghWindowHalf(gy + 1);
                            // A cell is framed if it is just outside this row's opening or within
                            // one cell of the opening above or below, closing the ring around the
                            // arch head.
                            boolean frame = (half >= 0 && Math.abs(dx) == half + 1)
                                    || (hwBelow >= 0 && Math.abs(dx) <= hwBelow + 1)
                                    || (hwAbove >= 0 && Math.abs(dx) <= hwAbove + 1);
                            if (frame) set(wc + dx, gy, rz, (gy - -10) % 5 != 0 && gy <= 14
                                    ? 6 : 7);
                        }
                    }
                }
                set(wc, 19, rz, 52); // keystone
                // A niche at the wall's foot under each window, facing into the hall.
                niche(wc, s < 0 ? -66 : 16, true, -s, -23, 2, 5);
            }
        }
        // skirting along the side walls and a band at y = -12
        for (int x = 25; x <= 96; x++) {
            for (int s = -1; s <= 1; s += 2) {
                int zr = s < 0 ? -66 : 16;
                set(x, -22, zr, 5);
                set(x, -21, zr, 5);
                // The band only replaces interior wall mix, so it skips windows, niches and
                // columns already placed.
                if (get(x, -12, zr) == WALL_MIX) {
                    set(x, -12, zr, 54);
                }
            }
        }
        // east door: arched opening through the end wall
        int dh = 5;
        for (int gy = -22; gy <= -4; gy++) {
            // The door is straight up to y -8, then arches 4 more rows.
            int half = gy <= -8 ? dh : archHalf(dh, gy - -8, 4);
            for (int dz = -dh - 1; dz <= dh + 1; dz++) {
                for (int bx = 97; bx <= 98; bx++) {
                    // Both cells of the 2-thick end wall are cut; the frame is one cell outside
                    // the opening, and above the arch a 3-wide cap.
                    if (half >= 0 && Math.abs(dz) <= half) {
                        set(bx, gy, -25 + dz, 1);
                    } else if (half >= 0 && Math.abs(dz) == half + 1
                            || half < 0 && Math.abs(dz) <= 1) {
                        set(bx, gy, -25 + dz, (gy - -23) % 4 == 0 ? 7 : 6);
                    }
                }
            }
        }
        fill(97, -23, -25 - dh, 98, -23, -25 + dh, 5); // sill
        set(98, -2, -25, 52);
        // three arched windows above the east door: {dz0, dz1, sillY, springY, apexY}
        int[][] east = {{-4, 4, -2, 20, 26}, {-9, -6, 0, 16, 20}, {6, 9, 0, 16, 20}};
        for (int[] w : east) {
            // For the side windows, half is (−6 − −9)/2 = 1 by integer division, so the 4-wide
            // span opens 3 cells around mid −7.
            int half = (w[1] - w[0]) / 2;
            int mid = (w[0] + w[1]) / 2;
            for (int gy = w[2] - 1; gy <= w[4] + 1; gy++) {
                int hw = gy <= w[3] ? half : archHalf(half, gy - w[3], w[4] - w[3]);
                for (int dz = w[0] - 1; dz <= w[1] + 1; dz++) {
                    int rel = dz - mid;
                    // Glass starts at the sill row; the row below and everything around it become
                    // frame, plain below the springing line and code 7 above.
                    boolean open = gy >= w[2] && hw >= 0 && Math.abs(rel) <= hw;
                    int bz = -25 + dz;
                    if (open) {
                        int d = Math.abs(dz);
                        // Only the centre window (mid 0) has the graded gold core; the side
                        // windows use two tones.
                        int color = mid == 0 ? (d <= 1 ? 4 : d == 2 ? 3 : d == 3 ? 2 : 1)
                                : Math.abs(rel) == 0 ? 2 : 1;
                        int pattern = (gy - w[2]) % 5 == 4 ? 2 : d == 3 ? 1 : 0;
                        set(98, gy, bz, DoomstadtCodes.glass(color, pattern));
                        set(97, gy, bz, 1);
                    } else if (gy >= w[2] - 1) {
                        set(97, gy, bz, gy > w[3] ? 7 : 6);
                    }
                }
            }
        }
        // west arch through to the landing
        int archW = 6;
        for (int gy = -4; gy <= 15; gy++) {
            // The west arch is straight to y 8 and rises 7 above it, 13 wide.
            int half = gy <= 8 ? archW : archHalf(archW, gy - 8, 7);
            for (int dz = -archW - 1; dz <= archW + 1; dz++) {
                for (int bx = 23; bx <= 24; bx++) {
                    if (half >= 0 && Math.abs(dz) <= half) {
                        set(bx, gy, -25 + dz, 1);
                    } else if (bx == 24 && (half >= 0 && Math.abs(dz) == half + 1
                            || half < 0 && Math.abs(dz) <= 2)) {
                        set(bx, gy, -25 + dz, (gy - -5) % 4 == 0 ? 7 : 6);
                    }
                }
            }
        }
        // A sill across the arch at y -5, level with the platform and the landing floor.
        fill(23, -5, -25 - archW, 24, -5, -25 + archW, 5);
        set(24, 16, -25, 52);
        // flatWall runs after the arch so its windows and pilasters overwrite the end wall beside
        // it.
        flatWall();
    }

    /** Arched wall recess with a lit lantern at its foot. along/face are the
     *  coordinates along and across the wall; zFace picks the wall's axis. */
    private static void niche(int along, int face, boolean zFace, int dir,
            int floorY, int halfW, int height) {
        // Rows cover the straight part (height) plus the semicircular head (halfW) and one cap
        // row.
        for (int y = floorY + 1; y <= floorY + height + halfW + 1; y++) {
            int k = y - (floorY + height);
            // Above the straight part the half-width follows a circle of radius halfW, rounded
            // with a small bias down.
            int hw = k <= 0 ? halfW : (k > halfW ? -1
                    : (int) Math.round(Math.sqrt(Math.max(0, halfW * halfW - k * k)) - 0.2));
            for (int d = -halfW - 1; d <= halfW + 1; d++) {
                if (hw >= 0 && Math.abs(d) <= hw) {
                    // The niche clears the wall face and sets a back panel one cell deeper
                    // (against dir); the lowest row of the back is a sill.
                    put(zFace, along + d, y, face, 1);
                    put(zFace, along + d, y, face - dir, y == floorY + 1 ? 5 : 56); // back
                } else if (hw >= 0 && Math.abs(d) == hw + 1
                        || hw < 0 && Math.abs(d) <= 1 && k == halfW + 1) {
                    put(zFace, along + d, y, face, (y - floorY) % 3 == 0 ? 7 : 6);
                }
            }
        }
        // A lantern on a base fills the foot of the niche.
        put(zFace, along, floorY + 1, face, 6);
        put(zFace, along, floorY + 2, face, 55);
    }

    private static void put(boolean zFace, int along, int y, int face, int code) {
        // zFace means the wall lies along x at fixed z; otherwise along z at fixed x.
        if (zFace) set(along, y, face, code);
        else set(face, y, along, code);
    }

    /** West end wall of the grand hall: paired windows beside the arch,
     *  pilasters, a round window above it and a band of tall windows. */
    private static void flatWall() {
        // Reveal at x 24 (the hall side) and glass at x 23.
        final int xr = 24, xg = 23; // reveal and glass planes
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 0; k < 2; k++) {
                // Paired windows at 8 and 10 from the axis on both sides.
                int z = -25 + s * (8 + 2 * k);
                // The outer window of each pair is two rows shorter, with its head two rows lower.
                for (int y = -3; y <= 13 - k * 2; y++) {
                    boolean head = y >= 12 - k * 2;
                    set(xr, y, z, 1);
                    set(xg, y, z, DoomstadtCodes.glass(head ? 4 : k == 0 ? 3 : 2, y % 4 == 0 ? 2 : 1));
                }
                set(xr, -4, z, 7);
            }
            // pilaster up to the ceiling
            int pz = -25 + s * 13;
            // Pilasters stop two below the ceiling at their z.
            for (int y = -4; y < DoomstadtLayout.ghCeilingY(pz) - 1; y++) {
                // Base courses at -4..-3, then band codes every 10 rows (y 5, 15, …).
                int code = y <= -3 ? 6 : (y - -5) % 10 == 0 ? 52 : 4;
                set(25, y, pz, code);
                set(25, y, pz + s, code);
                set(26, y, pz, y <= -3 ? 6 : 5);
            }
            tallLamp(28, -25 + s * 10, -5, 2);
        }
        // window above the arch
        for (int dz = -5; dz <= 5; dz++) {
            // A rectangle framed in code 7 with air behind; glass goes in the 9×3 interior.
            for (int y = 17; y <= 21; y++) {
                set(xr, y, -25 + dz, Math.abs(dz) != 5 && y != 17 && y != 21 ? 1 : 7);
                if (Math.abs(dz) < 5 && y > 17 && y < 21) {
                    set(xg, y, -25 + dz, DoomstadtCodes.glass(Math.abs(dz) <= 1 ? 4 : 3, 3));
                }
            }
        }
        set(xr, 22, -25, 52);
        set(23, -2, -25, 119);
        set(23, 4, -25, 119);
        set(19, 1, -25, 118);
        set(13, 1, -25, 116);
        // tall arched windows along the band, each with a niche below
        for (int bc : DoomstadtLayout.GH_BAND) {
            int half0 = 2;
            for (int gy = -1; gy <= 25; gy++) {
                // Each band window opens from y 0, is straight to 20, and has a 4-row arch head.
                int half = gy < 0 ? -1 : gy <= 20 ? half0 : archHalf(half0, gy - 20, 4);
                for (int dz = -half0 - 1; dz <= half0 + 1; dz++) {
                    int bz = bc + dz;
                    if (half >= 0 && Math.abs(dz) <= half) {
                        int rel = gy - 0;
                        int d = Math.abs(dz);
                        int color = d == 0 ? (rel > 6 && rel < 16 ? 4 : 3)
                                : d == 1 ? (rel / 4 % 2 == 0 ? 2 : 3)
                                : (rel / 5 % 2 == 0 ? 1 : 0);
                        if (gy > 20) color = d == 0 ? 4 : 3;
                        set(xg, gy, bz, DoomstadtCodes.glass(color,
                                rel % 5 == 4 && gy <= 20 ? 2 : d == 2 ? 3 : 1));
                        set(xr, gy, bz, 1);
                    } else if (gy >= -1) {
                        set(xr, gy, bz, gy <= 20 && (gy - 0) % 5 != 0 ? 6 : 7);
                    }
                }
            }
            set(xr, 26, bc, 52);
            // Niche on the reveal plane, opening east into the hall (dir 1).
            niche(bc, xr, false, 1, -5, 1, 4);
        }
    }

    // ── stage 6: octagon hall shell ──

    private static int octRoofY(int bx, int bz) {
        // Roof height falls 1.3 per block from 62 at (0,16); e.g. 10 blocks out gives 62 - 13 =
        // 49.
        return 62 - (int) Math.round(Math.hypot(bx, bz - 16) * 1.3);
    }

    private static void octagonShell() {
        // interior, its 2-thick wall ring, and the roof slope out to 3 cells
        for (int bx = -19; bx <= 19; bx++) {
            for (int bz = -3; bz <= 34; bz++) {
                boolean inner = DoomstadtLayout.octIn(bx, bz);
                // The shell is the 2-cell band around the interior; the third ring out only gets a
                // roof cell as an eave.
                boolean shell = !inner && nearOct(bx, bz, 2);
                if (!inner && !shell) {
                    if (nearOct(bx, bz, 3)) set(bx, octRoofY(bx, bz), bz, ROOF_MIX);
                    continue;
                }
                int rt = octRoofY(bx, bz), vy = DoomstadtLayout.vaultY(bx, bz);
                if (shell) {
                    // Cells touching the interior form the inner face, which gets wall mix from
                    // the floor up to just above the vault.
                    boolean innerFace = nearOct(bx, bz, 1);
                    for (int y = -32; y <= rt; y++) {
                        int code = y >= rt - 1 ? ROOF_MIX
                                : innerFace && y >= 0 && y <= vy + 1 ? WALL_MIX : EXT_MIX;
                        set(bx, y, bz, code);
                    }
                    continue;
                }
                // The interior starts at y 0 (the hall floor); the foundations below come from
                // stage 1.
                for (int y = 0; y <= rt; y++) {
                    int code;
                    if (y == 0) code = 40;                   // floor
                    else if (y < vy) code = 1;               // hall air
                    else if (y <= vy + 1) code = 3;          // vault
                    else if (y >= rt - 1) code = ROOF_MIX;   // roof skin
                    else code = 1;
                    set(bx, y, bz, code);
                }
            }
        }
        // spire on the roof's crown
        fill(-1, octRoofY(0, 16) - 1, 15, 1, octRoofY(0, 16) + 3, 17, EXT_MIX);
        // The block under the spire gives it a 3×3 base above the roof peak.
        spireSmall(0, 16, octRoofY(0, 16) + 4, 12);
        // skirting and a band on the inner wall face
        for (int bx = -17; bx <= 17; bx++) {
            for (int bz = -1; bz <= 32; bz++) {
                if (DoomstadtLayout.octIn(bx, bz)) continue;
                // Cells next to the interior get skirting at y 1..2 and a band at y 10.
                if (nearOct(bx, bz, 1)) {
                    set(bx, 1, bz, 5);
                    set(bx, 2, bz, 5);
                    set(bx, 10, bz, 54);
                }
            }
        }
    }

    /** Slim spire: 3 wide for its lower third, then 1 wide, with a finial. */
    private static void spireSmall(int cx, int cz, int y0, int height) {
        for (int k = 0; k < height; k++) {
            // For height 12 the first four layers are 3×3 and the rest are 1 wide.
            int r = k < height / 3 ? 1 : 0;
            fill(cx - r, y0 + k, cz - r, cx + r, y0 + k, cz + r, ROOF_MIX);
        }
        set(cx, y0 + height, cz, 32);
        set(cx, y0 + height + 1, cz, 20);
    }

    // ── stage 7: octagon hall floor ──

    /** Ring tile of radius 6 around (0, 12); 0 elsewhere. */
    public static int courtTile(int x, int z) {
        double dist = Math.hypot(x - 0, z - 12);
        // Cells within 0.5 of radius 6 are tiled, giving a ring about 1 cell thick.
        return Math.abs(dist - 6.0) <= 0.5 ? 51 : 0;
    }

    /** Worn floor patches in front of the dais (0 = plain floor): noise-driven
     *  pools and cracks that fade with distance from the dais foot. */
    public static int apronTile(int x, int z) {
        // Only inside the hall, at least 8 out from the dais (per daisOut) and at or before z 27.
        if (!DoomstadtLayout.octIn(x, z) || DoomstadtLayout.daisOut(x, z) < 8 || z > 27) {
            return 0;
        }
        int lift = 20;
        // Wear is strongest near z 20 and falls to 0 by z 6 (14 cells away).
        double r = Math.max(0, lift - z);
        double w = Math.pow(Math.max(0, 1 - r / 14), 1.6);
        // Wear also fades sideways beyond the step-7 half-width, over 8 cells.
        double sq = Math.max(0, Math.abs(x) - DoomstadtLayout.daisStepHalf(7) - 1);
        w *= Math.max(0, 1 - sq / 8.0);
        w *= 1 - 0.3 * Math.abs(x) / 15;                     // lighter toward the edges
        if (w <= 0.02) return 0;
        double h = RealmNoise.hash(x, z, SEED + 71);
        double bowl = RealmNoise.fbm(x * 1.15 + 0.5, z * 0.9 + 0.5, 3.4, 3, SEED + 72)
                + 0.42 * w - 0.26;
        double crack = Math.max(RealmNoise.ridge(x + 0.5, z + 0.5, 6.5, SEED + 73),
                RealmNoise.ridge(x * 0.7 + 3.1, z * 1.3 + 0.5, 4.0, SEED + 74));
        // Noise bands: deep pools give 45 or 50, shallow pools 50 or 44, cracks 49 or 50, and a
        // sparse scatter of 50 elsewhere.
        if (bowl > 0.78) return bowl > 0.86 && h < 0.7 ? 45 : 50;
        if (bowl > 0.70) return h < 0.5 ? 50 : 44;
        if (crack > 0.90 - 0.06 * w && h < 0.35 + 0.6 * w) {
            return h < 0.25 + 0.30 * w ? 50 : 49;
        }
        return h < 0.03 * w ? 50 : 0;
    }

    private static void hallFloor() {
        for (int bx = -17; bx <= 17; bx++) {
            for (int bz = -1; bz <= 32; bz++) {
                if (!DoomstadtLayout.octIn(bx, bz)) continue;
                set(bx, 0, bz, nearOctEdge(bx, bz) ? 5 : 40); // border along the walls
            }
        }
        // runner lines from the door
        for (int bz = 1; bz <= 5; bz++) {
            // Runner lines at x ±2 from z 1 to 5, with a centre mark every third cell.
            setM(2, 0, bz, 42);
            if (bz % 3 == 1) set(0, 0, bz, 43);
        }
        // tile ring in the middle of the hall
        int r = (int) Math.ceil(6.5) + 1;
        for (int bx = 0 - r; bx <= 0 + r; bx++) {
            for (int bz = 12 - r; bz <= 12 + r; bz++) {
                int code = courtTile(bx, bz);
                if (code != 0) {
                    set(bx, 0, bz, code);
                }
            }
        }
        // worn patches in front of the dais
        for (int bx = -17; bx <= 17; bx++) {
            for (int bz = -1; bz <= 32; bz++) {
                int code = apronTile(bx, bz);
                if (code != 0) {
                    set(bx, 0, bz, code);
                }
            }
        }
    }

    private static boolean nearOctEdge(int bx, int bz) {
        // An interior cell with any 4-neighbour outside is on the edge.
        return !DoomstadtLayout.octIn(bx + 1, bz) || !DoomstadtLayout.octIn(bx - 1, bz)
                || !DoomstadtLayout.octIn(bx, bz + 1) || !DoomstadtLayout.octIn(bx, bz - 1);
    }

    /** The dais: half-block steps rising toward z = 27, a half-slab cap
     *  wherever the surface lands on a half height. */
    private static void dais() {
        // Half-width of the widest step plus one; sets how far out the cheeks go.
        int widest = DoomstadtLayout.daisStepHalf(7) + 1;
        for (int bz = 20; bz <= 30; bz++) {
            // out counts steps out from the platform at z 27: z 20 is 7 out, z 27..30 are 0.
            int out = bz >= 27 ? 0 : 27 - bz;
            int hw = out == 0 ? 4 : DoomstadtLayout.daisStepHalf(out);
            // Each step is half a block: out 0 gives 5.0, out 1 gives 4.5, so full = 3 and the
            // half gets a slab on top.
            double surf = 5.0 - out * 0.5;
            int full = (int) Math.floor(surf) - 1;
            // A 0.5 fraction gets a slab (13) at full + 1; a whole number tops the stack with a
            // tread.
            boolean half = surf - Math.floor(surf) > 0.25;
            for (int bx = -hw; bx <= hw; bx++) {
                for (int by = 1; by <= full; by++) {
                    set(bx, by, bz, by == full && !half
                            ? (out == 0 ? 40 : Math.abs(bx) == hw ? 52 : 3)
                            : 2);
                }
                if (half) set(bx, full + 1, bz, 13);
            }
            for (int s = -1; s <= 1; s += 2) { // flanks
                int bx = s * (hw + 1);
                for (int by = 1; by <= full; by++) {
                    set(bx, by, bz, 6);
                }
                if (half) set(bx, full + 1, bz, 13);
            }
        }
        // stepped cheeks beside the platform
        for (int bz = 27; bz <= 30; bz++) {
            for (int s = -1; s <= 1; s += 2) {
                // Cheeks step down outward at the same half-block rate as the front.
                for (int k = 1; k <= widest - 4 + 1; k++) {
                    double surf = 5.0 - k * 0.5;
                    int full = (int) Math.floor(surf) - 1;
                    int bx = s * (4 + k);
                    fill(bx, 1, bz, bx, full, bz, 6);
                    if (surf - Math.floor(surf) > 0.25) {
                        set(bx, full + 1, bz, 13);
                    }
                }
            }
        }
        // front edge of the platform
        for (int bx = -3; bx <= 3; bx++) {
            set(bx, 4, 27, Math.abs(bx) == 3 ? 43 : 41);
        }
        for (int s = -1; s <= 1; s += 2) {
            // Lamps at x ±8, z 18 on the hall floor.
            tallLamp(s * 8, 18, 0, 7);
        }
    }

    // ── stage 8: the throne at (0, 29) ──

    private static void throne() {
        // The throne base at y 4 covers x -2..2, z 27..30, on the dais platform.
        fill(-2, 4, 27, 2, 4, 30, 5);
        for (int bz = 27; bz <= 30; bz++) {
            // Trim at x ±2 along the base, with medallions at the front corners.
            setM(2, 4, bz, 6);
        }
        setM(2, 4, 27, 52);
        // Throne parts are stacked at x 0, z 29 with air cells (1) between them.
        final int ty = 5;
        set(0, ty, 29, 58);
        set(0, ty + 1, 29, 1);
        set(0, ty + 2, 29, 59);
        set(0, ty + 3, 29, 1);
        set(0, ty + 4, 29, 37);
    }

    // ── stage 9: pillars + vault ribs ──

    private static void pillarsAndRibs() {
        for (int[] p : DoomstadtLayout.PILLARS) {
            for (int s = -1; s <= 1; s += 2) {
                int cx = s * p[0], cz = p[1];
                for (int bx = -2; bx <= 2; bx++) {
                    for (int bz = -2; bz <= 2; bz++) {
                        int qx = cx + bx, qz = cz + bz;
                        boolean core = Math.abs(bx) <= 1 && Math.abs(bz) <= 1;
                        boolean face = Math.abs(bx) == 2 && Math.abs(bz) == 2;
                        if (core) { // 3x3 shaft with banded collars, up into the vault
                            boolean arm = bx == 0 || bz == 0;
                            // Shafts rise to y 25, then continue up to the vault.
                            for (int y = 1; y <= 25; y++) {
                                int code = y <= 2 ? 6
                                        : y != 8 && y != 15 ? (arm && (bx != 0 || bz != 0) ? 5 : 4)
                                        : arm ? 52 : 7;
                                set(qx, y, qz, code);
                            }
                            for (int y = 26; y < DoomstadtLayout.vaultY(qx, qz); y++) {
                                set(qx, y, qz, 4);
                            }
                        } else if (DoomstadtLayout.octIn(qx, qz)) {
                            if (!face) {
                                set(qx, 1, qz, 13); // base
                                set(qx, 24, qz, bx == -2 ? 28
                                        : bx == 2 ? 29
                                        : bz == -2 ? 26
                                        : 27);
                            } else {
                                set(qx, 24, qz, 14);
                            }
                            set(qx, 25, qz, face ? 5 : 7); // capital
                            set(qx, 26, qz, 4);
                        }
                    }
                }
                // rib along the vault from the pillar to the midline
                int steps = Math.abs(cx);
                for (int st = 0; st <= steps; st++) {
                    // t runs 0..1 across the span; a pillar at x 0 would divide 0 by 0.
                    double t = (double) st / steps;
                    int tx = (int) Math.round(cx * (1.0 - t));
                    int vy = DoomstadtLayout.vaultY(tx, cz);
                    // The rib only replaces air, so it stops where pillars or other ribs already
                    // are.
                    if (get(tx, vy - 1, cz) == 1) {
                        set(tx, vy - 1, cz, 4);
                    }
                }
            }
        }
        // spine rib along the midline
        for (int bz = 1; bz <= 30; bz++) {
            set(0, DoomstadtLayout.vaultY(0, bz) - 1, bz, 4);
        }
        for (int[] p : DoomstadtLayout.PILLARS) {
            set(0, DoomstadtLayout.vaultY(0, p[1]) - 2, p[1], 52);
        }
        for (int s = -1; s <= 1; s += 2) {
            // wall sconces at the first in-hall cell from x = 15
            for (int vz : new int[]{6, 18}) {
                // Scan inward from x 15 to the first cell inside the hall, so the sconce hangs on
                // the wall.
                int vx = 15; while (vx > 0 && !DoomstadtLayout.octIn(vx, vz)) vx--;
                set(s * vx, 5, vz, 14);
                set(s * vx, 6, vz, 55);
            }
            lamp(s * 14, 12, 0);
        }
    }

    // ── stage 10: the back-wall windows ──

    /** Window opening row at height y as {x0, x1}, or null outside it:
     *  straight up to w[3], then narrowing to the apex at w[4].
     *  Window entries are {x0, x1, sillY, springY, apexY}. */
    public static int[] windowRow(int[] w, int y) {
        if (y < w[2] || y > w[4]) return null;
        // Below the springing line the row spans the full width.
        if (y <= w[3]) return new int[]{w[0], w[1]};
        int k = y - w[3], h = w[4] - w[3];
        // The head narrows linearly: each row cuts about (width/2)/(h + 1); e.g. width 7 and h 3
        // give cuts of 1, 2, 3.
        int cut = (int) Math.round(k * ((w[1] - w[0] + 1) / 2.0) / (h + 1));
        return new int[]{w[0] + cut, w[1] - cut};
    }

    /** Stained glass for back-wall window wi: the centre window (wi == 1)
     *  is gold in the middle with mullions and transoms, the others a
     *  simpler two-tone pattern. */
    public static int windowGlass(int wi, int bx, int by) {
        int[] w = DoomstadtLayout.WINDOWS[wi];
        // v is the fraction of the way from sill to apex.
        double v = (double) (by - w[2]) / (w[4] - w[2]);   // 0 sill .. 1 apex
        int rel = by - w[2];
        boolean head = by > w[3];
        // Window 1 is the centre one; its colours are computed around x 0.
        if (wi == 1) {
            int ad = Math.abs(bx);
            int color = switch (ad) {
                case 0 -> 4;
                case 1 -> v > 0.20 ? 4 : 3;
                case 2 -> (rel / 5 + (bx > 0 ? 1 : 0)) % 2 == 0 ? 3 : 2;
                case 3 -> 2;
                default -> (rel / 5) % 2 == 0 ? 1 : 0;
            };
            // Near sill and apex the non-centre columns darken one shade.
            if (v < 0.08 || v > 0.90) color = Math.max(0, ad > 0 ? color - 1 : color);
            if (head) color = ad <= 1 ? 4 : 3;
            boolean mullion = ad == 2;
            boolean transom = rel > 0 && rel % 5 == 0 && !head;
            return DoomstadtCodes.glass(color, mullion && transom ? 4 : mullion ? 1 : transom ? 2 : ad >= 4 ? 3 : 0);
        }
        // Other windows are measured from their own centre column.
        int ad = Math.abs(bx - (w[0] + w[1]) / 2);
        int color = switch (ad) {
            case 0 -> v > 0.25 && v < 0.75 ? 3 : 2;
            default -> 1;
        };
        if (head) color = 2;
        boolean transom = rel > 0 && rel % 5 == 0 && !head;
        return DoomstadtCodes.glass(color, transom ? 2 : ad == 1 ? 1 : 0);
    }

    private static void windowWall() {
        for (int wi = 0; wi < DoomstadtLayout.WINDOWS.length; wi++) {
            int[] w = DoomstadtLayout.WINDOWS[wi];
            // Rows go one beyond the sill and apex so the frame ring is included.
            for (int by = w[2] - 1; by <= w[4] + 1; by++) {
                int[] row = windowRow(w, by);
                for (int bx = w[0] - 1; bx <= w[1] + 1; bx++) {
                    boolean inside = row != null && bx >= row[0] && bx <= row[1];
                    if (inside) {
                        set(bx, by, 32, windowGlass(wi, bx, by));
                        set(bx, by, 31, 1);
                    } else {
                        // frame: within one cell of the opening on this or an adjacent row
                        boolean ring = false;
                        // A frame cell lies within one cell of the opening on its own row or a
                        // neighbour.
                        for (int dy = -1; dy <= 1 && !ring; dy++) {
                            int[] r = windowRow(w, by + dy);
                            ring = r != null && bx >= r[0] - 1 && bx <= r[1] + 1;
                        }
                        if (ring) set(bx, by, 31, (by - w[2]) % 5 != 0 && by <= w[3]
                                ? 6 : 7);
                    }
                }
            }
            // keystone above the apex
            int keyY = w[4] + 1;
            set((w[0] + w[1]) / 2, keyY, 31, 52);
        }
        // glazed wall segments at the back corners (|x| > 9, z 25..29)
        for (int bx = -19; bx <= 19; bx++) {
            for (int bz = 25; bz <= 29; bz++) {
                // Only shell cells more than 9 from the axis in z 25..29.
                if (DoomstadtLayout.octIn(bx, bz) || !nearOct(bx, bz, 2) || Math.abs(bx) <= 9) continue;
                int z = bz - 25, zm = 4;
                boolean frame = z == 0 || z == zm;
                for (int y = 3; y <= 30; y++) {
                    boolean cap = y > 28;
                    // The top rows are capped with code 7 on the frame and on the row beside them.
                    if (cap && (frame || y == 30 && (z == 1 || z == zm - 1))) {
                        set(bx, y, bz, 7);
                        continue;
                    }
                    int color = frame ? 0 : y > 10 && y < 21 ? (z == zm / 2 ? 3 : 2) : 1;
                    set(bx, y, bz, DoomstadtCodes.glass(color, (y - 3) % 5 == 4 ? 2 : 3));
                }
            }
        }
        // tall side windows at x = ±17
        for (int s = -1; s <= 1; s += 2) {
            for (int bz = 10; bz <= 14; bz++) {
                boolean rim = bz == 10 || bz == 14;
                // Glass at x ±17 with air behind it at ±16; the top row at the rim cells becomes
                // frame.
                for (int by = 7; by <= 26; by++) {
                    if (by > 25 && rim) {
                        set(s * 16, by, bz, 7);
                    } else {
                        set(s * 17, by, bz, DoomstadtCodes.glass(rim ? 0 : by > 13 && by < 20 ? 2 : 1,
                                (by - 7) % 4 == 3 ? 2 : 3));
                        set(s * 16, by, bz, 1);
                    }
                }
            }
        }
    }

    // ── stage 11: entrance doorway ──

    private static void entry() {
        // The doorway cuts through the two-cell wall at z -1 and 0.
        final int z0 = -1, hw = 10, dh = 20; // opening x -10..10, 20 tall
        fill(-hw, 1, z0, hw, dh, z0 + 1, 1);
        // stepped head above the opening
        for (int k = 1; k <= 4; k++) {
            // Each course above the opening narrows by 2 per side: 8, 6, 4, 2.
            int s = hw - 2 * k;
            if (s < 0) break;
            fill(-s, dh + k, z0, s, dh + k, z0 + 1, 1);
            for (int z = z0; z <= z0 + 1; z++) {
                set(-s - 1, dh + k, z, 29);
                set(s + 1, dh + k, z, 28);
            }
        }
        // jambs, keystone and threshold
        for (int z = z0; z <= z0 + 1; z++) {
            // Jambs at x ±11, banded at the base, middle and top.
            fillM(hw + 1, 1, z, hw + 1, dh, z, 6);
            setM(hw + 1, 1, z, 7);
            setM(hw + 1, dh / 2, z, 7);
            setM(hw + 1, dh, z, 7);
            set(0, dh + 5, z, 52);
            // A threshold across the opening on both cells.
            fill(-hw, 0, z, hw, 0, z, 5);
        }
    }

    // ── stage 12: the landing ──

    /** Turns exterior masonry on the rim around a box into wall mix. */
    private static void lineWalls(int x0, int x1, int z0, int z1, int y0, int y1) {
        // Only exterior mix on the rim becomes wall mix, so openings and trim already placed stay
        // as they are.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0 - 1; x <= x1 + 1; x++) {
                for (int z = z0 - 1; z <= z1 + 1; z++) {
                    boolean rim = x == x0 - 1 || x == x1 + 1 || z == z0 - 1 || z == z1 + 1;
                    if (rim && get(x, y, z) == EXT_MIX) {
                        set(x, y, z, WALL_MIX);
                    }
                }
            }
        }
    }

    /** Diagonal checker floor with lines every 4 cells. */
    private static int diamond(int bx, int bz) {
        // Cells are sorted into 4-wide diagonal bands in both directions; the line cells and
        // alternate diamonds differ.
        int cx = Math.floorDiv(bx + bz, 4), cz = Math.floorDiv(bx - bz, 4);
        boolean line = Math.floorMod(bx + bz, 4) == 0 || Math.floorMod(bx - bz, 4) == 0;
        return line ? 5 : ((cx + cz) & 1) == 0
                ? 40 : 4;
    }

    /** 2x2 column from y0 to y1 with a base and a band every 9 levels. */
    private static void column2(int c0, int z0, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            // The bottom two courses are base; bands sit 6, 15, 24… above y0.
            int code = y <= y0 + 1 ? 6 : (y - y0) % 9 == 6 ? 7 : 4;
            fill(c0, y, z0, c0 + 1, y, z0 + 1, code);
        }
    }

    /** Landing ceiling: 22 at z = -25, lower toward both sides. */
    private static int landingCeil(int bz) {
        // Worked: z = -25 gives 22; z = -31 or -19 gives 22 - 4 = 18.
        return 22 - (int) Math.round(Math.abs(bz - -25) * 4.0 / 6);
    }

    private static void landing() {
        // volume: air, ceiling, diamond floor
        for (int bx = -12; bx <= 22; bx++) {
            for (int bz = -31; bz <= -19; bz++) {
                int c = landingCeil(bz);
                // Air runs from the floor at -5 up to the ceiling, then a ceiling cell and the
                // diamond floor.
                fill(bx, -4, bz, bx, c - 1, bz, 1);
                set(bx, c, bz, 3);
                set(bx, -5, bz, diamond(bx, bz));
            }
        }
        // The landing walls are lined after carving so only the cells around the void change.
        lineWalls(-12, 22, -31, -19, -4, 22);
        // skirting and a band on the side walls
        for (int bx = -12; bx <= 22; bx++) {
            for (int bz : new int[]{-32, -18}) {
                // Skirting only on interior wall mix, so pilasters and openings are skipped.
                if (get(bx, -4, bz) == WALL_MIX) {
                    set(bx, -4, bz, 5);
                    set(bx, -3, bz, 5);
                }
                if (get(bx, 5, bz) == WALL_MIX) set(bx, 5, bz, 54);
            }
        }
        // pilasters with sconces along the north side
        for (int px = -6; px <= 18; px += 6) {
            // Pilasters at x -6, 0, 6, 12, 18 up to the ceiling on the north side.
            for (int y = -4; y <= landingCeil(-31) - 1; y++) {
                set(px, y, -31, y <= -3 ? 6 : (y - -5) % 8 == 0 ? 7 : 4);
            }
            set(px, 1, -30, 14);
            set(px, 2, -30, 55);
        }
        // A single pilaster on the south side at x 14.
        for (int y = -4; y <= landingCeil(-19) - 1; y++) {
            set(14, y, -19, y <= -3 ? 6 : 4);
        }
        // framed panel on the west wall
        int mx = -13;
        // z0 = -29, z1 = -19, y1 = 12: an 11-wide, 15-tall panel.
        int z0 = (int) Math.floor(-30.0) + 1;
        int z1 = z0 + 11 - 1;
        int y0 = -3;
        int y1 = y0 + 15;
        // The panel sits one cell outside the wall at x -13.
        fill(mx, y0, z0, mx, y1 - 1, z1, 5);
        for (int bz : new int[]{z0 - 1, z1 + 1}) {
            for (int y = -4; y <= y1 + 1; y++) {
                set(-12, y, bz, y != y1 + 1 && (y - y0) % 5 != 0 ? 6 : 7);
            }
        }
        fill(-12, y0 - 1, z0, -12, y0 - 1, z1, 6); // sill
        fill(-12, y1, z0, -12, y1, z1, 7);         // lintel
        fill(-12, y1 + 1, z0 + 2, -12, y1 + 1, z1 - 2, 13);
        set(-12, y1 + 1, (z0 + z1) / 2, 52);
        set(-12, y1 + 2, (z0 + z1) / 2, 52);
        // Lamps at the panel's two edges, on the landing floor.
        lamp(-9, z0, -5);
        lamp(-9, z1, -5);
        set(-10, 4, -31, 14);
        set(-10, 5, -31, 55);
        set(-10, 4, -19, 14);
        set(-10, 5, -19, 55);
        // Light cells on the panel, at its centre and 3 cells either side.
        int zm = (z0 + z1) / 2;
        set(-10, y0 + 2, zm, 118);
        set(-10, y0 + 7, zm - 3, 117);
        set(-10, y0 + 7, zm + 3, 117);
        set(-10, y0 + 12, zm, 116);
        lamp(6, -19, -5);
        lamp(18, -19, -5);
    }

    // ── stage 13: the chandelier hall ──

    /** Chandelier hall ceiling: 34 at x = 0, lower toward the sides. */
    private static int anteCeil(int bx) {
        // Worked: x = 0 gives 34; x = ±11 gives 34 - 6 = 28.
        return 34 - (int) Math.round(Math.abs(bx) * 6.0 / 11);
    }

    private static void chandelierSteps() {
        final int hw = 11;
        // floor, then steps rising toward z = -2, air up to the ceiling
        for (int bx = -hw; bx <= hw; bx++) {
            int c = anteCeil(bx);
            for (int bz = -18; bz <= -2; bz++) {
                // Flat floor north of z -12; from there steps rise one per 2 cells, capped at 4.
                int step = bz < -12 ? -1 : Math.min(4, (bz - -12) / 2); // -1 = flat floor
                int topY = step < 0 ? -5 : -4 + step;
                fill(bx, -5, bz, bx, topY - 1, bz, 2);
                // The nosing is on the first cell of each step.
                boolean seam = step >= 0 && (bz - -12) % 2 == 0;
                int code = step < 0 ? diamond(bx, bz)
                        : seam ? (Math.abs(bx) == hw ? 33 : 19)
                        : (Math.abs(bx) == hw ? 5 : 4);
                set(bx, topY, bz, code);
                // Air up to the ceiling, which is two cells thick.
                fill(bx, topY + 1, bz, bx, c - 1, bz, 1);
                set(bx, c, bz, 3);
                set(bx, c + 1, bz, 3);
            }
        }
        // arched wall closing the north end above the opening
        for (int bx = -hw; bx <= hw; bx++) {
            // The closing wall curves from y 17 in the middle down to y 12 at the sides.
            int hy = 12 + (int) Math.round(Math.sqrt(Math.max(0, 1 - (double) (bx * bx) / (hw * hw))) * 5.0);
            for (int y = hy; y <= anteCeil(bx) + 1; y++) set(bx, y, -18, EXT_MIX);
            // The arch's lowest row is trimmed unless it is at or above the ceiling.
            if (hy <= anteCeil(bx)) set(bx, hy, -18, 7);
        }
        // Lining reaches y 35 to include the double ceiling.
        lineWalls(-hw, hw, -18, -2, -4, 35);
        for (int bz = -18; bz <= -2; bz++) {
            for (int s = -1; s <= 1; s += 2) {
                if (get(s * (hw + 1), 14, bz) == WALL_MIX) {
                    set(s * (hw + 1), 14, bz, 54);
                }
            }
        }
        // corner columns
        for (int s = -1; s <= 1; s += 2) {
            // Columns sit in the corners; the right one starts at hw - 1 since column2 is 2 wide.
            int cx = s < 0 ? -hw : hw - 1;
            column2(cx, -18, -4, 26);
            // The southern columns start at y 1, on top of the steps.
            column2(cx, -3, 1, 26);
        }
        for (int s = -1; s <= 1; s += 2) {
            lamp(s * (hw - 4), -15, -5);
            set(s * 6, 0, -10, 114);
            set(s * 6, 2, -4, 113);
        }
        set(0, 1, -15, 113);
    }

    /** Chandelier hung from the ceiling at (0.5, -7.5): rod, straps, canopy,
     *  a glass drum, rings, hanging chains and a lower glass tier. */
    private static void chandelier() {
        final double cx = 0.5, cz = -7.5;
        // With cx 0.5 and cz -7.5, the centre cell is (0, -8).
        int bcx = (int) Math.floor(cx), bcz = (int) Math.floor(cz);
        int top = 22;
        // rod up to the ceiling
        for (int y = top + 1; y < anteCeil(0); y++) set(bcx, y, bcz, 21);
        // four straps
        for (int[] off : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
            for (int y = top; y <= top + 4; y++) {
                set(bcx + off[0], y, bcz + off[1], 21);
            }
        }
        // canopy
        ring(cx, cz, 0, 1.2, top, 52);
        ring(cx, cz, 0, 2.4, top - 1, 52);
        // glass drum, segmented every 30 degrees
        for (int y = top - 5; y <= top - 2; y++) {
            int rr = 4;
            for (int x = -rr; x <= rr; x++) {
                for (int z = -rr; z <= rr; z++) {
                    double d = Math.hypot(bcx + x + 0.5 - cx, bcz + z + 0.5 - cz);
                    // The drum is a shell from 2.2 to 3.55 out.
                    if (d > 3.55 || d <= 2.2) {
                        continue;
                    }
                    double ang = Math.atan2(z, x);
                    // Angles are quantised into 30-degree segments; even ones are spokes.
                    int seg = (int) Math.round(ang / (Math.PI / 6));
                    boolean radSpoke = Math.floorMod(seg, 2) == 0;
                    set(bcx + x, y, bcz + z, DoomstadtCodes.glass(
                            radSpoke ? 3 : 4, y == top - 2 ? 2 : 1));
                }
            }
        }
        ring(cx, cz, 2.2, 3.6, top - 6, 52);
        ring(cx, cz, 2.5, 4.4, top - 7, 14);
        ring(cx, cz, 3.4, 5.0, top - 8, DoomstadtCodes.glass(4, 3));
        // hanging chains off the outer ring
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                double d = Math.hypot(bcx + x + 0.5 - cx, bcz + z + 0.5 - cz);
                if (d > 3.6 && d <= 5.2 && ((x + z) & 1) == 0) {
                    set(bcx + x, top - 9, bcz + z, 21);
                    // Some chain cells hang a second link.
                    if ((x * 3 + z & 3) == 0) {
                        set(bcx + x, top - 10, bcz + z, 21);
                    }
                }
            }
        }
        // lower glass tier
        for (int y = top - 11; y <= top - 9; y++) {
            ring(cx, cz, 0.9, 2.3, y, DoomstadtCodes.glass(3, y == top - 9 ? 2 : 0));
        }
        ring(cx, cz, 0.0, 2.3, top - 12, 52);
        set(bcx, top - 13, bcz, DoomstadtCodes.glass(4, 0));
        // hollow inside the drum
        for (int y = top - 5; y <= top - 2; y++) {
            // The drum's inner cells are cleared after it is drawn.
            ring(cx, cz, 0.0, 2.1, y, 1);
        }
        set(bcx, top - 3, bcz, 119);
        set(bcx, top - 10, bcz, 118);
    }

    // ── stage 14: light cells ──

    private static void shaftLight() {
        set(0, 3, 17, 112);
        // Light cells in the octagon hall, with mirrored pairs at x ±5, ±7 and ±4.
        setM(5, 3, 20, 111);
        set(0, 4, 19, 111);
        setM(7, 4, 15, 110);
        set(2, 4, 8, 109);
        setM(4, 7, 28, 113);
        set(0, 8, 26, 115);
        // lit air one above the walking surface: {x, z, level}
        int[][] walk = {{0, -3, 9}, {0, 1, 9},
                {-8, 1, 7}, {8, 1, 7},
                {0, 5, 8}, {0, 9, 8}, {0, 13, 8},
                {0, 21, 10}, {0, 23, 10}, {0, 25, 10}};
        for (int[] p : walk) {
            // Each light sits in the first air cell above the floor surface there; airLight skips
            // any that land in a solid.
            airLight(p[0], (int) Math.floor(DoomstadtLayout.surfaceY(p[0] + 0.5, p[1] + 0.5)) + 1, p[1], p[2]);
        }
        // lights along the grand stairs
        for (int bx : new int[]{52, 64, 76}) {
            // x 76 is past the stairs, so it uses the last stair column, 68.
            int ty = DoomstadtLayout.grandStairTop(Math.min(bx, 68));
            // Where the layout reports no stair, the hall floor at -23 is used.
            if (ty == Integer.MIN_VALUE) ty = -23;
            set(bx, ty + 2, -19, 111);
            set(bx - 4, ty + 2, -33, 110);
        }
    }

    // ── stage 15: weathering ──

    /** Resolves the mix codes (120..123) into varied materials by noise. */
    private static void finish() {
        for (int bx = X0; bx <= X1; bx++) {
            for (int bz = Z0; bz <= Z1; bz++) {
                for (int y = Y0; y <= Y1; y++) {
                    int i = idx(bx, y, bz);
                    int c = voxelBuffer[i] & 255;
                    // Codes under 120 are final; only the mix codes are changed, and codes above
                    // 123 fall to the default and are kept.
                    if (c < WALL_MIX) continue;
                    // Hash and noise depend on height so each course looks different.
                    double h = RealmNoise.hash(bx * 3L + y * 7919L, bz, SEED + 40);
                    double n = RealmNoise.value(bx + y * 0.7, bz + y * 0.4, 6.0, SEED + 41);
                    int out = switch (c) {
                        // Wall mix: rare 8, patches of 3, otherwise 2.
                        case 120 -> h < 0.05 ? 8 : n > 0.78 ? 3 : 2;
                        // Exterior mix: scattered 8, 9 and 25, noise patches of 3, otherwise 2.
                        case 121 -> h < 0.09 ? 8 : h < 0.16 ? 9 : h < 0.2 ? 25 : n > 0.8 ? 3 : 2;
                        case 122 -> n > 0.8 ? 31 : 30;
                        case 123 -> h < 0.2 ? 9 : n > 0.6 ? 6 : 3;
                        default -> c;
                    };
                    // Rewrite in place; building ends after this.
                    voxelBuffer[i] = (byte) out;
                }
            }
        }
    }
}
