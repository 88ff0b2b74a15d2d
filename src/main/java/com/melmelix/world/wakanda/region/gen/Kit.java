/*
 * Builds outdoor settlement features by queueing work on a Plan: each public builder adds a Part
 * made from a Box around the area it edits, a number passed to Part.of (10, 20 or 30 here) and a
 * lambda that writes blocks through an Out when it runs. Ground answers terrain height and water
 * level, and a water level of Integer.MIN_VALUE means dry. path splits a line into pieces, segment
 * paves one piece and switches to bridge over water, and tree defers to drawTree and canopy.
 * Randomness comes from seeds and positions, so the same inputs redraw the same layout.
 */
package com.melmelix.world.wakanda.region.gen;

/**
 * Exterior features that are not architecture: paths, bridges, farms, animal paddocks,
 * fire pits, trees and the small props around a settlement.
 */
public final class Kit {

    private Kit() {}

    public static final Blk GRASS = Blk.of("grass_block");
    public static final Blk PATH = Blk.of("dirt_path");
    public static final Blk COARSE = Blk.of("coarse_dirt");
    public static final Blk PACKED_MUD = Blk.of("packed_mud");
    public static final Blk FARMLAND = Blk.of("farmland[moisture=7]");

    /* ------------------------------------------------------------------ */
    /*  Paths and bridges                                                  */
    /* ------------------------------------------------------------------ */

    public static void path(Plan p, Ground g, int x0, int z0, int x1, int z1,
                            double width, Blk[] mats, String deck, long seed) {
        double len = Math.hypot(x1 - x0, z1 - z0);
        // Splits the line into pieces of at most 24 blocks, with at least one piece. Example:
        // (0,0) to (50,0) gives len 50 and n = 3, so the pieces run 0→17, 17→33 and 33→50. A
        // zero-length path still paves one piece.
        int n = Math.max(1, (int) Math.ceil(len / 24));
        for (int i = 0; i < n; i++) {
            double ta = i / (double) n, tb = (i + 1) / (double) n;
            // Piece endpoints come from the same rounding, so neighbouring pieces share an
            // endpoint and leave no gap.
            int ax = (int) Math.round(x0 + (x1 - x0) * ta);
            int az = (int) Math.round(z0 + (z1 - z0) * ta);
            int bx = (int) Math.round(x0 + (x1 - x0) * tb);
            int bz = (int) Math.round(z0 + (z1 - z0) * tb);
            segment(p, g, ax, az, bx, bz, width, mats, deck, seed);
        }
    }

    static void segment(Plan p, Ground g, int ax, int az, int bx, int bz,
                        double width, Blk[] mats, String deck, long seed) {
        // Margin of half the width rounded up, plus 2, around the piece; width 3 gives m = 4. The
        // box runs from the ground's minimum Y up to 319, so bridge posts and cleared headroom
        // stay inside it.
        int m = (int) Math.ceil(width / 2) + 2;
        Box box = new Box(Math.min(ax, bx) - m, g.minY(), Math.min(az, bz) - m,
                Math.max(ax, bx) + m, 319, Math.max(az, bz) + m);
        double half = width / 2;
        p.add(Part.of(box, 10, o -> {
            double vx = bx - ax, vz = bz - az;
            // Floored so a zero-length piece does not divide by zero; t is then 0 and the piece
            // paves a round patch around point a.
            double l2 = Math.max(1e-6, vx * vx + vz * vz);
            for (int x = box.x0(); x <= box.x1(); x++) {
                for (int z = box.z0(); z <= box.z1(); z++) {
                    // t projects the cell onto the piece and is clamped to [0,1], so d is the
                    // distance to the piece itself, not to the infinite line. Ends come out round
                    // and overlap the next piece.
                    double t = Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / l2));
                    double d = Math.hypot(x - (ax + vx * t), z - (az + vz * t));
                    // Cells within half+0.5 are paved, and those beyond half−0.5 count as edge.
                    // Width 3 gives half 1.5, so d ≤ 2 is paved and d > 1 is edge.
                    if (d > half + .5) continue;
                    boolean edge = d > half - .5;
                    int w = g.water(x, z);
                    if (w != Integer.MIN_VALUE) {
                        // Over water the deck sits one above the water level. Edge cells where x+z
                        // is a multiple of 4 become lantern posts.
                        bridge(o, g, x, z, w + 1, edge, (x + z) % 4 == 0, deck);
                        continue;
                    }
                    int h = g.height(x, z);
                    double r = Rng.unit(seed, x, z);
                    // Edge cells get no surface block about half the time, which leaves the
                    // existing ground and makes a ragged border. The same r also picks the
                    // material, and the modulo keeps the index inside mats.
                    Blk b = edge && r < .5 ? null
                            : mats[(int) (r * mats.length) % mats.length];
                    if (b != null) o.set(x, h, z, b);
                    // Headroom is cleared even where no surface block was placed.
                    o.set(x, h + 1, z, B.AIR);
                    o.set(x, h + 2, z, B.AIR);
                }
            }
        }));
    }

    /** A plank span over water, with fenced edges and lantern posts reaching down to the ground. */
    public static void bridge(Out o, Ground g, int x, int z, int y,
                              boolean edge, boolean post, String wood) {
        // Deck plank at y. Edge cells get a fence, and post cells also get a lantern on top and a
        // vertical log column down to one block above the ground. The column loop does nothing
        // when the ground is within one block of the deck.
        o.set(x, y, z, Blk.of(wood + "_planks"));
        if (edge) {
            o.set(x, y + 1, z, Blk.of(wood + "_fence"));
            if (post) {
                o.set(x, y + 2, z, Blk.of("lantern"));
                for (int yy = y - 1; yy >= g.height(x, z) + 1; yy--) {
                    // Bamboo gets bamboo_block here, while every other wood uses its _log name.
                    o.set(x, yy, z, Blk.log(wood.equals("bamboo") ? "bamboo_block" : wood + "_log", 'y'));
                }
            }
        } else {
            o.set(x, y + 1, z, B.AIR);
            o.set(x, y + 2, z, B.AIR);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Farms and animal pens                                              */
    /* ------------------------------------------------------------------ */

    /**
     * A tended field: farmland rows with crops, water channels every fifth row,
     * an optional fence at the edge.
     */
    public static void field(Plan p, Ground g, int cx, int cz, int hu, int hv,
                             int dir, int y, String[] crops, String edge, long seed) {
        // The box is a square of the larger half-extent plus 2, reaching 24 below and 4 above y.
        int r = Math.max(hu, hv) + 2;
        Box box = Box.around(cx, cz, r, y - 24, y + 4);
        p.add(Part.of(box, 20, o -> {
            Frame f = new Frame(o, cx, y, cz, dir);
            // Loops one cell past each half-extent; that outer ring is the rim.
            for (int u = -hu - 1; u <= hu + 1; u++) {
                for (int v = -hv - 1; v <= hv + 1; v++) {
                    int wx = f.wx(u, v), wz = f.wz(u, v);
                    int h = g.height(wx, wz);
                    // Fills with dirt from y−1 down to the terrain height, but never deeper than
                    // 24, which matches the bottom of the box.
                    for (int yy = y - 1; yy > h - 1 && yy >= y - 24; yy--) o.set(wx, yy, wz, Blk.of("dirt"));
                    // Clears from y+1 up to the terrain height or y+3, whichever is higher, so
                    // hills over the field are cut away.
                    for (int yy = y + 1; yy <= Math.max(h, y + 3); yy++) o.set(wx, yy, wz, B.AIR);
                    boolean rim = Math.abs(u) == hu + 1 || Math.abs(v) == hv + 1;
                    if (rim) {
                        o.set(wx, y, wz, GRASS);
                        // The fence skips the single rim cell at u = 0, v = −hv−1, which leaves an
                        // opening.
                        if (edge != null && (v != -hv - 1 || u != 0)) o.set(wx, y + 1, wz, Blk.of(edge));
                        continue;
                    }
                    // Every fifth row is a water channel.
                    if (Math.floorMod(u, 5) == 2) o.set(wx, y, wz, B.WATER);
                    else {
                        o.set(wx, y, wz, FARMLAND);
                        // Crops change in bands of five rows: floorDiv(u+2,5) is 0 for u −2…2 and
                        // 1 for u 3…7, and each band ends in a channel row (u = 2, 7). The seed&7
                        // offset shifts which crop starts. Example: two crops and seed&7 = 3 give
                        // band 0 crop index 1.
                        String c = crops[Math.floorMod(Math.floorDiv(u + 2, 5) + (int) (seed & 7), crops.length)];
                        o.set(wx, y + 1, wz, Blk.of(c));
                    }
                }
            }
        }));
    }

    /** A penned paddock with a water cauldron, hay and a fence-gate, plus its animals. */
    public static void pen(Plan p, Ground g, int cx, int cz, int r, int y, int gateDir,
                           String fence, String[] animals, int count, Rng rng) {
        Box box = Box.around(cx, cz, r + 1, y - 24, y + 4);
        p.add(Part.of(box, 20, o -> {
            // B.pad is given the square one past the pen radius at height y, with coarse dirt and
            // dirt.
            B.pad(o, g, cx - r - 1, cz - r - 1, cx + r + 1, cz + r + 1, y, COARSE, Blk.of("dirt"), 3);
            for (int dx = -r - 1; dx <= r + 1; dx++)
                for (int dz = -r - 1; dz <= r + 1; dz++) {
                    // Corners of the square outside the r+1 disc become grass, cells on the r ring
                    // get fence, and interior cells turn to grass with a 0.35 chance keyed on cx,
                    // dx and dz.
                    if (!B.inDisc(dx, dz, r + 1)) {
                        o.set(cx + dx, y, cz + dz, GRASS);
                    } else if (B.onRing(dx, dz, r)) {
                        // The gate needs the ring cell on the centre line. For an even gateDir
                        // that means dx = 0, with dz negative for 0 and positive otherwise. For an
                        // odd gateDir it means dz = 0, with dx positive for 1 and negative
                        // otherwise. Example: gateDir 0 puts the gate at (0, −r).
                        boolean gate = Math.abs(gateDir % 2 == 0 ? dx : dz) <= 0
                                && (gateDir % 2 == 0 ? Integer.signum(dz) == (gateDir == 0 ? -1 : 1)
                                : Integer.signum(dx) == (gateDir == 1 ? 1 : -1));
                        o.set(cx + dx, y + 1, cz + dz, gate
                                ? Blk.of(fence + "_fence_gate[facing=" + Blk.FACE[gateDir] + "]")
                                : Blk.of(fence + "_fence"));
                    } else if (Rng.unit(cx, dx, dz) < .35) {
                        o.set(cx + dx, y, cz + dz, Blk.of("grass_block"));
                    }
                }
            // Cauldron and hay sit at fixed offsets next to the centre, inside the fence.
            o.set(cx + 1, y + 1, cz, Blk.of("water_cauldron[level=3]"));
            o.set(cx - 1, y + 1, cz + 1, Blk.of("hay_block"));
        }));
        // Spawns are registered at once, not inside the Part, and they consume rng in order. Each
        // animal lands at a random angle within r−1.5 of the block centre, and the type list
        // repeats when count exceeds it.
        for (int i = 0; i < count; i++) {
            double a = rng.nextDouble() * Math.PI * 2, d = rng.nextDouble() * (r - 1.5);
            p.spawn(animals[i % animals.length], cx + .5 + Math.cos(a) * d, y + 1, cz + .5 + Math.sin(a) * d,
                    (float) (rng.nextDouble() * 360));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Fire pits and trees                                                */
    /* ------------------------------------------------------------------ */

    public static void firePit(Plan p, Ground g, int cx, int cz, int y, String stone, String bench) {
        Box box = Box.around(cx, cz, 5, y - 24, y + 3);
        p.add(Part.of(box, 20, o -> {
            B.pad(o, g, cx - 5, cz - 5, cx + 5, cz + 5, y, PATH, Blk.of("dirt"), 3);
            // Stone ring of radius 1.6 around the campfire.
            B.ring(o, cx, y, cz, 1.6, Blk.of(stone));
            o.set(cx, y, cz, Blk.of("campfire[lit=true]"));
            // Four benches of three logs each, at offset 4 from the centre, placed through
            // B.rx/B.rz for each dir. The log axis alternates between x and z with the parity of
            // dir.
            for (int a = 0; a < 4; a++) {
                int dir = a;
                for (int s = -1; s <= 1; s++) {
                    int u = s, v = 4;
                    o.set(cx + B.rx(dir, u, v), y + 1, cz + B.rz(dir, u, v),
                            Blk.log(bench, (dir & 1) == 0 ? 'x' : 'z'));
                }
            }
        }));
    }

    public static void tree(Plan p, Ground g, int x, int z, String kind, long seed) {
        // Height is sampled once at the trunk cell. The trunk starts one block above it, and the
        // box allows 30 blocks of growth and 7 of spread.
        int h0 = g.height(x, z);
        Box box = Box.around(x, z, 7, h0 - 2, h0 + 30);
        p.add(Part.of(box, 30, o -> drawTree(o, x, h0 + 1, z, kind, seed)));
    }

    public static void drawTree(Out o, int x, int y, int z, String kind, long seed) {
        // The shift binds tighter than the xor, so the seed is xor-ed with x·31+z. The same tree
        // at the same spot draws identically.
        Rng r = new Rng(seed ^ (long) x * 31 + z);
        switch (kind) {
            case "acacia" -> {
                int h = r.range(5, 7);
                int lx = r.range(-1, 1), lz = r.range(-1, 1);
                Blk log = Blk.log("acacia_log", 'y');
                int tx = x, tz = z;
                for (int k = 0; k < h; k++) {
                    // Halfway up, the trunk steps by (lx,lz) to make a kink, and the main canopy
                    // sits over the shifted top.
                    if (k == h / 2) { tx += lx; tz += lz; }
                    o.set(tx, y + k, tz, log);
                }
                canopy(o, tx, y + h, tz, 3.4, 1, Blk.of("acacia_leaves[persistent=true]"));
                if (r.chance(.6)) { // a second, lower canopy on a side branch
                    // The optional side branch leans the opposite way from the kink, two blocks
                    // out with ±1 jitter.
                    int bx = x - lx * 2 + r.range(-1, 1), bz = z - lz * 2 + r.range(-1, 1);
                    o.set(x - lx, y + h / 2, z - lz, log);
                    o.set(bx, y + h / 2 + 1, bz, log);
                    canopy(o, bx, y + h / 2 + 2, bz, 2.2, 1, Blk.of("acacia_leaves[persistent=true]"));
                }
            }
            case "baobab" -> {
                int h = r.range(8, 11);
                Blk log = Blk.log("stripped_acacia_log", 'y');
                for (int k = 0; k < h; k++) {
                    // Thick trunk of radius 1.6 that narrows to 0.6 for the top three layers.
                    double rad = k < h - 3 ? 1.6 : .6;
                    B.disc(o, x, y + k, z, rad, log);
                }
                for (int a = 0; a < 5; a++) { // ragged crown branches
                    // Five branches spaced 1.2566 radians apart, each with up to one radian of
                    // random jitter.
                    double ang = a * 1.2566 + r.nextDouble();
                    int bx = x + (int) Math.round(Math.cos(ang) * 3), bz = z + (int) Math.round(Math.sin(ang) * 3);
                    o.set(x + (int) Math.round(Math.cos(ang) * 2), y + h, z + (int) Math.round(Math.sin(ang) * 2), log);
                    o.set(bx, y + h + 1, bz, log);
                    canopy(o, bx, y + h + 2, bz, 2.0, 1, Blk.of("acacia_leaves[persistent=true]"));
                }
            }
            case "jungle" -> {
                int h = r.range(11, 16);
                Blk log = Blk.log("jungle_log", 'y');
                for (int k = 0; k < h; k++) { o.set(x, y + k, z, log); o.set(x + 1, y + k, z, log); o.set(x, y + k, z + 1, log); o.set(x + 1, y + k, z + 1, log); }
                // Four root logs at the base, one beside each side of the 2×2 trunk.
                for (int a = 0; a < 4; a++) o.set(x + (a == 0 ? -1 : a == 1 ? 2 : 0), y, z + (a == 2 ? -1 : a == 3 ? 2 : 0), log);
                canopy(o, x, y + h - 2, z, 4.6, 3, Blk.of("jungle_leaves[persistent=true]"));
                // Vines on the west face every third block, stopping below the canopy.
                for (int k = 2; k < h - 3; k += 3) o.set(x - 1, y + k, z, Blk.of("vine[west=false,east=true]"));
            }
            case "fruit" -> {
                int h = r.range(3, 4);
                for (int k = 0; k < h; k++) o.set(x, y + k, z, Blk.log("oak_log", 'y'));
                canopy(o, x, y + h - 1, z, 2.4, 2, Blk.of(r.chance(.5) ? "flowering_azalea_leaves[persistent=true]" : "azalea_leaves[persistent=true]"));
            }
            case "spruce" -> {
                int h = r.range(8, 12);
                for (int k = 0; k < h; k++) o.set(x, y + k, z, Blk.log("spruce_log", 'y'));
                for (int k = 2; k <= h; k++) {
                    // Radius shrinks by 0.33 per layer toward the top, and odd layers get 0.6
                    // more, which gives the tiered look. Example h = 10: k = 2 gives 2.64 and k =
                    // 3 gives 2.91.
                    double rad = (h - k) * .33 + (k % 2) * .6;
                    int ir = (int) Math.ceil(rad);
                    for (int dx = -ir; dx <= ir; dx++)
                        for (int dz = -ir; dz <= ir; dz++)
                            if ((dx != 0 || dz != 0 || k == h) && B.inDisc(dx, dz, rad))
                                o.set(x + dx, y + k, z + dz, Blk.of("spruce_leaves[persistent=true]"));
                }
                o.set(x, y + h + 1, z, Blk.of("spruce_leaves[persistent=true]"));
            }
            default -> { // dark oak: two-log trunk with a wide crown
                int h = r.range(5, 7);
                for (int k = 0; k < h; k++) { o.set(x, y + k, z, Blk.log("dark_oak_log", 'y')); o.set(x + 1, y + k, z, Blk.log("dark_oak_log", 'y')); }
                canopy(o, x, y + h - 1, z, 4.0, 3, Blk.of("dark_oak_leaves[persistent=true]"));
            }
        }
    }

    public static void canopy(Out o, int x, int y, int z, double r, int layers, Blk leaves) {
        for (int k = 0; k <= layers; k++) {
            // The top layer uses 0.55·r, and when layers > 1 the bottom layer is reduced by 0.8.
            // Example r = 4.0, layers 3: radii are 3.2, 4.0, 4.0 and 2.2.
            double rad = k == layers ? r * .55 : r - (k == 0 && layers > 1 ? .8 : 0);
            int ir = (int) Math.ceil(rad);
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++)
                    if (B.inDisc(dx, dz, rad) && !(Math.abs(dx) == ir && Math.abs(dz) == ir))
                        o.set(x + dx, y + k, z + dz, leaves);
        }
    }

    /** A standing lamp: two blocks of wall topped by a lantern. */
    public static void lamp(Out o, int x, int y, int z, String wall, boolean soul) {
        o.set(x, y, z, Blk.of(wall));
        o.set(x, y + 1, z, Blk.of(wall));
        o.set(x, y + 2, z, Blk.of(soul ? "soul_lantern" : "lantern"));
    }

    /** Spawns a villager keyed as "villager:&lt;profession&gt;:&lt;type&gt;". */
    public static void villager(Plan p, double x, double y, double z, String prof, String type, float yaw) {
        p.spawn("villager:" + prof + ":" + type, x, y, z, yaw);
    }
}
