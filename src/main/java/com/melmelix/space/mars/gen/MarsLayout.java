package com.melmelix.space.mars.gen;

import com.melmelix.space.planet.gen.PlanetTerrain;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Mars outpost as one lazily built, cached blueprint. Each build site is a
 * {@link Part} whose {@link Part#at} answers one absolute voxel from pure
 * arithmetic, and the parts are replayed chunk by chunk in order.
 *
 * <p>The colony lines the canyon road: a plaza with a fountain and benches, a
 * market of stalls, a depot pad with a pump and a terminal, glass garden domes,
 * small home domes, dwellings and mines set into the canyon walls, and a
 * watchtower at each end. Every site records typed points ({@link Kind}).
 */
public final class MarsLayout {

    /** Layout version. */
    public static final int VERSION = 1;

    /** Surface level of the paved floors. */
    public static final int FLOOR = 64;
    /** Standing level, one above the floor. */
    public static final int Y = 65;

    /** World-x extent of the colony along the canyon. */
    public static final int X_MIN = -124;
    public static final int X_MAX = 124;

    /** X of the depot pad centre. */
    public static final int PAD_X = 60;
    /** Radius of the depot pad. */
    public static final int PAD_R = 10;

    /** Road centre line z at a given x, following the canyon. */
    public static int cz(final int blockX) {
        return (int) Math.round(PlanetTerrain.canyonZ(blockX));
    }

    /** Terrain height of Mars at a block column. */
    static int ground(final int blockX, final int blockZ) {
        return PlanetTerrain.height("MARS", blockX, blockZ);
    }

    /** What a recorded point is for. */
    public enum Kind {
        SPAWN,    // spawn points (plaza ring, depot side)
        PLAZA,    // loiter spots on the plaza and the market street
        PATH,     // road waypoints
        HOME,     // home domes and dwellings
        STALL,    // market stall spots
        SEAT,     // a bench's block
        GUARD,    // guard posts
        GARDEN,   // spots inside the garden domes
        MINE,     // mine spots
        DEPOT,    // depot anchors
        FOUNTAIN  // the plaza fountain
    }

    /** The built outpost, queryable in world coordinates. */
    public static MarsLayout get() {
        // Double-checked locking: the volatile field makes a fully built layout visible to other
        // threads, and the second read inside the lock keeps two threads from each building one.
        MarsLayout l = instance;
        if (l == null) {
            synchronized (MarsLayout.class) {
                l = instance;
                if (l == null) {
                    l = new MarsLayout();
                    instance = l;
                }
            }
        }
        return l;
    }

    private static volatile MarsLayout instance;

    private final List<Part> parts = new ArrayList<>();
    private final Map<Long, List<Part>> index = new HashMap<>();
    private final EnumMap<Kind, List<int[]>> points = new EnumMap<>(Kind.class);
    /** Placement reservations {x, z, radius} shared by every site. */
    private final List<double[]> taken = new ArrayList<>();

    /** The depot pad centre {x, y, z}. */
    private final int[] pad;

    /**
     * Construction order matters. Sites are reserved in the order they are built, so the plaza,
     * market stalls, depot, gardens and watchtowers always claim their spots. Home domes and wall
     * buildings that come later are moved or skipped when their spot is already taken.
     */
    private MarsLayout() {
        for (Kind k : Kind.values()) points.put(k, new ArrayList<>());
        // The pad sits on the road centre line at PAD_X. depotPump and depotTerminal rebuild their
        // positions from this value.
        pad = new int[]{PAD_X, Y, cz(PAD_X)};

        road();
        plaza();
        market();
        depot();
        // Each entry is {x, side}, where the side is +1 or -1 of the road. The array index also
        // picks the crop, so garden i grows CROPS[i % 4].
        int[][] gardens = {{-32, 1}, {-56, -1}, {-84, 1}, {88, -1}};
        for (int i = 0; i < gardens.length; i++) garden(gardens[i][0], gardens[i][1], i);
        // A home dome whose reservation overlaps an earlier site is skipped without replacement,
        // so fewer than eleven homes may appear.
        int[][] homes = {{-20, -1}, {-20, 1}, {-40, -1}, {-48, 1},
                {-68, 1}, {-74, -1}, {-100, -1}, {-102, 1},
                {80, 1}, {98, 1}, {104, -1}};
        for (int[] h : homes) homeDome(h[0], h[1]);
        // Dwellings and mines try nearby x positions along the canyon wall. An entry can move by
        // up to 9 blocks, or be dropped when no free wall foot is found.
        int[][] dwellings = {{-106, 1}, {-64, 1}, {-12, 1}, {30, 1},
                {74, 1}, {104, 1},
                {-96, -1}, {-76, -1}, {-30, -1},
                {12, -1}, {86, -1}, {108, -1}};
        for (int[] d : dwellings) dwelling(d[0], d[1]);
        int[][] mines = {{-96, 1}, {8, 1}, {54, 1}, {-52, -1}, {34, -1}};
        for (int[] m : mines) mine(m[0], m[1]);
        // Watchtowers at both ends of the road.
        watchtower(-118, 1);
        watchtower(118, -1);

        // Parts are replayed in ascending order, so a higher order overwrites a lower one where
        // their boxes overlap. The road (5) goes first, then the plaza (10), fountain (12), stalls
        // (14), wall buildings (16), home domes (18), gardens (20), watchtowers (25), depot (30,
        // 31) and benches (40). List.sort is stable, so parts with equal order keep the order they
        // were added in.
        parts.sort((a, b) -> Integer.compare(a.order, b.order));
        for (Part p : parts) {
            // The arithmetic shift floors toward negative infinity, so x = -1 falls in chunk -1
            // rather than 0. Every chunk column that overlaps the box gets the part, even when the
            // part leaves that chunk untouched.
            for (int cx = p.x0 >> 4; cx <= p.x1 >> 4; cx++) {
                for (int cz = p.z0 >> 4; cz <= p.z1 >> 4; cz++) {
                    index.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(p);
                }
            }
        }
    }

    private static long key(final int cx, final int cz) {
        // The chunk x fills the high 32 bits and the chunk z the low 32 bits. The mask stops a
        // negative z from sign-extending over the x half, so every (cx, cz) pair gets its own key.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    // ---- runtime API ------------------------------------------------------------

    /** Recorded points of a kind, in build order. */
    public List<int[]> points(final Kind kind) {
        // Returns the live internal list, so a caller that modifies it changes what every later
        // caller sees.
        return points.get(kind);
    }

    /** A copy of the depot pad centre {x, y, z}. */
    public int[] pad() {
        // Returns a clone so callers cannot shift the pad that the depot part and depotPump use.
        return pad.clone();
    }

    /** Plaza center {x, y, z} — where the fountain sits. */
    public int[] centre() {
        return new int[]{0, Y, cz(0)};
    }

    /** The outpost surface: within 24 blocks of the road the ground is clamped
     *  to the floor band, the real ground everywhere else. */
    public int topAt(final int blockX, final int blockZ) {
        if (blockX >= X_MIN && blockX <= X_MAX
                && Math.abs(blockZ - cz(blockX)) <= 24) {
            // Near the road the ground is clamped to FLOOR..Y (64..65). A ground height of 70
            // reads as 65, and 60 reads as 64.
            return Math.max(FLOOR, Math.min(ground(blockX, blockZ), Y));
        }
        return ground(blockX, blockZ);
    }

    public int partCount() {
        return parts.size();
    }

    /** True when a chunk holds any part. */
    public boolean touches(final int chunkX, final int chunkZ) {
        // Gives the same answer as a non-null index entry in generateChunk. Calling it builds the
        // layout on first use.
        return index.containsKey(key(chunkX, chunkZ));
    }

    /** Replays the parts touching one chunk, in order; later parts overwrite
     *  earlier ones inside their own boxes. */
    public static void generateChunk(final MVox out, final int chunkX, final int chunkZ) {
        List<Part> ps = get().index.get(key(chunkX, chunkZ));
        // A chunk with no parts is left exactly as generated.
        if (ps == null) return;
        int x0 = chunkX << 4;
        int z0 = chunkZ << 4;
        // Each part is clipped to the chunk's 16x16 columns but covers its full y range. Parts
        // come from the index in sorted order, so overlaps resolve the same way in every chunk.
        for (Part p : ps) p.generate(out, x0, z0, x0 + 15, z0 + 15);
    }

    /**
     * One build site. {@link #at} is PURE arithmetic (no RNG stream, no shared
     * mutation) and the replay pass is ordered by {@link #order} — which is all
     * that keeps final blocks deterministic however chunks are visited.
     */
    abstract static class Part {
        final int order;
        final int x0, y0, z0, x1, y1, z1; // inclusive box

        /**
         * Corners may be given in either order. The box is normalised so x0 <= x1, y0 <= y1 and z0
         * <= z1, which the chunk index and the clipping in generate rely on.
         */
        Part(final int order, final int x0, final int y0, final int z0,
                final int x1, final int y1, final int z1) {
            this.order = order;
            this.x0 = Math.min(x0, x1);
            this.y0 = Math.min(y0, y1);
            this.z0 = Math.min(z0, z1);
            this.x1 = Math.max(x0, x1);
            this.y1 = Math.max(y0, y1);
            this.z1 = Math.max(z0, z1);
        }

        /** The material at absolute {x,y,z}, or null for "leave as is". */
        abstract MMat at(int x, int y, int z);

        void generate(final MVox out, final int cx0, final int cz0,
                final int cx1, final int cz1) {
            int ax = Math.max(x0, cx0);
            int bx = Math.min(x1, cx1);
            int az = Math.max(z0, cz0);
            int bz = Math.min(z1, cz1);
            // When the box misses the chunk, ax > bx or az > bz and the loops do not run.
            for (int x = ax; x <= bx; x++) {
                for (int z = az; z <= bz; z++) {
                    for (int y = y0; y <= y1; y++) {
                        MMat m = at(x, y, z);
                        // A null leaves whatever an earlier part or the terrain placed there. AIR,
                        // by contrast, actively clears the block.
                        if (m != null) out.set(x, y, z, m);
                    }
                }
            }
        }
    }

    private void add(final Part p) {
        parts.add(p);
    }

    private void point(final Kind k, final int x, final int y, final int z) {
        points.get(k).add(new int[]{x, y, z});
    }

    private boolean free(final double x, final double z, final double r) {
        for (double[] t : taken) {
            // Two sites clash when their centres are closer than the sum of their radii plus a
            // one-block gap. For radii 5 and 5 the centres must be at least 11 apart.
            if (Math.hypot(x - t[0], z - t[1]) < r + t[2] + 1.0) return false;
        }
        return true;
    }

    private void take(final double x, final double z, final double r) {
        taken.add(new double[]{x, z, r});
    }

    /** One bench block, its facing chosen from the direction {@code fx, fz}. */
    private void bench(final int x, final int z, final double fx, final double fz) {
        // The dominant axis of the facing vector wins, and a tie goes to x. For example, (0, 1)
        // gives BENCH_N and (1, 0) gives BENCH_W.
        final MMat m = Math.abs(fx) >= Math.abs(fz)
                ? (fx > 0 ? MMat.BENCH_W : MMat.BENCH_E)
                : (fz > 0 ? MMat.BENCH_N : MMat.BENCH_S);
        add(new Part(40, x, Y, z, x, Y, z) {
            @Override
            MMat at(final int px, final int py, final int pz) {
                return m;
            }
        });
        point(Kind.SEAT, x, Y, z);
    }

    private static int hash(final int x, final int y, final int z) {
        // A fixed hash of the position, so the scattered plants and ore land the same way on every
        // run and in every chunk order.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        return h ^ (h >>> 15);
    }

    // ---- the road ---------------------------------------------------------------

    /**
     * The road along the canyon centre line: a five-wide paved strip with lamp
     * posts every 24 blocks, alternating sides.
     */
    private void road() {
        int zmin = Integer.MAX_VALUE;
        int zmax = Integer.MIN_VALUE;
        for (int x = X_MIN; x <= X_MAX; x++) {
            zmin = Math.min(zmin, cz(x));
            zmax = Math.max(zmax, cz(x));
        }
        // The road's box spans the widest canyon swing over the whole x range, plus 4 blocks. The
        // lamp posts at |d| = 3 fit inside it.
        add(new Part(5, X_MIN, FLOOR - 1, zmin - 4, X_MAX, Y + 4, zmax + 4) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int d = z - cz(x);
                int ad = Math.abs(d);
                // Lamp posts every 24 blocks, alternating sides.
                if (Math.floorMod(x, 24) == 12 && ad == 3
                        && (d > 0) == (Math.floorMod(x, 48) == 12)) {
                    int h = y - Y;
                    return h < 0 ? MMat.CUT_RED_SANDSTONE
                            : h <= 1 ? MMat.CALCITE
                            : h == 2 ? MMat.FROGLIGHT
                            : h == 3 ? MMat.LIGHTNING_ROD
                            : null;
                }
                // Only five blocks are paved, with |d| <= 2. Everything past that, except the
                // posts, is left to the terrain.
                if (ad > 2) return null;
                if (y < FLOOR) return MMat.RED_SANDSTONE;
                if (y == FLOOR) {
                    return ad == 0 ? MMat.CUT_SANDSTONE
                            : ad == 1 ? MMat.SMOOTH_SANDSTONE
                            : MMat.CUT_RED_SANDSTONE;
                }
                return MMat.AIR;
            }
        });
        // Road waypoints, skipping the plaza and the depot stretch.
        for (int x = -116; x <= 116; x += 12) {
            // Skips |x| <= 14, which is the plaza, and x in 47..73, which is the pad centred at 60
            // with radius 10 and a small margin.
            if (Math.abs(x) > 14 && !(x >= 47 && x <= 73)) point(Kind.PATH, x, Y, cz(x));
        }
    }

    /**
     * The central plaza: a ringed calcite and sandstone floor with verdigris
     * rays, a fountain in the middle and benches facing it.
     */
    private void plaza() {
        final int c = cz(0);
        final int R = 12;
        // Reserves radius 13 around the plaza so later home domes and wall buildings stay off it.
        take(0, c, R + 1);
        add(new Part(10, -R - 1, FLOOR - 2, c - R - 1, R + 1, Y + 10, c + R + 1) {
            @Override
            MMat at(final int x, final int y, final int z) {
                // The +0.5 measures from the block centre, so the rings are symmetric around the
                // block corner at (0, c).
                double dx = x + 0.5;
                double dz = z - c + 0.5;
                double r = Math.hypot(dx, dz);
                if (r > R + 0.5) return null;
                if (y > FLOOR) return MMat.AIR;
                if (y < FLOOR) return MMat.CALCITE;
                // Eight verdigris rays from the centre.
                double a = Math.atan2(dz, dx);
                double k = a / (Math.PI / 4.0);
                // k is the angle in eighths of a turn. Multiplying its distance from the nearest
                // whole number by r·π/4 gives an arc length in blocks, so each ray stays about one
                // block wide at every radius.
                boolean ray = r > 5.0 && r < R - 0.5
                        && Math.abs(k - Math.rint(k)) * r * Math.PI / 4.0 < 0.55;
                if (ray) return MMat.VERDIGRIS;
                if (r > R - 0.5) return MMat.CUT_RED_SANDSTONE; // kerb
                return (int) Math.floor(r / 2.0) % 2 == 0
                        ? MMat.CALCITE : MMat.SMOOTH_SANDSTONE;
            }
        });
        // The fountain: a water basin around a lit central pillar.
        add(new Part(12, -4, Y - 2, c - 4, 4, Y + 7, c + 4) {
            @Override
            MMat at(final int x, final int y, final int z) {
                double dx = x + 0.5;
                double dz = z - c + 0.5;
                double r = Math.hypot(dx, dz);
                int h = y - Y;
                if (x == 0 && z == c) {
                    // The two lower branches both give CALCITE, so everything from h = -2 to 1 is
                    // calcite.
                    return h < -1 ? MMat.CALCITE
                            : h <= 1 ? MMat.CALCITE
                            : h <= 4 ? MMat.GRATE
                            : h == 5 ? MMat.FROGLIGHT
                            : h == 6 ? MMat.LIGHTNING_ROD
                            : null;
                }
                if (r < 2.7) {
                    // The water pool.
                    return h == -2 ? MMat.CALCITE
                            : h == -1 ? MMat.WATER
                            : null;
                }
                if (r < 3.7) {
                    // The basin rim.
                    return h <= -1 ? MMat.CALCITE
                            : h == 0 ? MMat.CUT_SANDSTONE
                            : null;
                }
                return null;
            }
        });
        // Fountain, an inner ring of loiter spots and an outer ring of spawns.
        point(Kind.FOUNTAIN, 0, Y, c);
        for (int i = 0; i < 8; i++) {
            // The offset is π/8, which places the eight loiter spots midway between the verdigris
            // rays.
            double a = i * Math.PI / 4.0 + 0.39269908169872414;
            point(Kind.PLAZA, (int) Math.floor(Math.cos(a) * 5.5), Y,
                    c + (int) Math.floor(Math.sin(a) * 5.5));
        }
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0 + 0.3;
            point(Kind.SPAWN, (int) Math.floor(Math.cos(a) * 10.0), Y,
                    c + (int) Math.floor(Math.sin(a) * 10.0));
        }
        point(Kind.GUARD, -11, Y, c + 3);
        point(Kind.GUARD, 10, Y, c - 3);
        // Benches facing the fountain, doubled on the north and south sides.
        bench(0, c - 8, 0, 1);
        bench(-1, c - 8, 0, 1);
        bench(0, c + 8, 0, -1);
        bench(-1, c + 8, 0, -1);
        bench(-8, c - 5, 1, 0);
        bench(-8, c + 5, 1, 0);
        bench(7, c - 5, -1, 0);
        bench(7, c + 5, -1, 0);
    }

    /**
     * The market: eight stalls east of the plaza, in pairs on both sides of
     * the road, with loiter spots between the pairs.
     */
    private void market() {
        int[] xs = {17, 24, 31, 38};
        int n = 0;
        for (int x : xs) {
            for (int s = -1; s <= 1; s += 2) stall(x, s, n++);
            // The loiter spot lies between stall pairs and switches side with each pair. After the
            // first pair n is 2, so it goes to the -1 side; after the second n is 4, so the +1
            // side.
            if (x < 38) point(Kind.PLAZA, x + 3, Y, cz(x + 3) + (n % 4 == 0 ? 1 : -1));
        }
    }

    private void stall(final int xc, final int s, final int n) {
        // Stalls sit five blocks off the road centre on side s. In the local frame, b runs away
        // from the road for either side.
        final int c = cz(xc) + s * 5;
        take(xc, c, 3.0);
        // Both stalls of a pair share n / 2, so they get the same goods. The pairs cycle barrel,
        // loom, barrel, pot.
        final MMat goods = new MMat[]{MMat.BARREL, MMat.LOOM, MMat.BARREL, MMat.POT}[(n / 2) % 4];
        add(new Part(14, xc - 2, Y - 2, c - 3, xc + 2, Y + 4, c + 3) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - xc;    // across the wide side
                int b = s * (z - c); // toward the back wall
                int h = y - Y;
                if (b < -2 || b > 2) return null;
                if (h < 0) {
                    // A sandstone footing under the stall.
                    return (h == -1 && b <= 1 && Math.abs(a) <= 2)
                            ? MMat.SMOOTH_SANDSTONE : null;
                }
                if (h == 3) {
                    // Striped awning.
                    return ((a + 2) % 2 == 0) ? MMat.WOOL_ORANGE : MMat.WOOL_CYAN;
                }
                boolean post = Math.abs(a) == 2 && (b == -1 || b == 2);
                if (post) return h < 3 ? MMat.CALCITE : null;
                if (b == 2 && Math.abs(a) <= 1) return MMat.WOOL_BROWN; // back wall
                if (b == -1 && Math.abs(a) <= 1 && h == 0) {
                    // The serving counter — a slab seam down the middle.
                    return a == 0 ? MMat.SANDSTONE_SLAB : MMat.CUT_SANDSTONE;
                }
                // The goods block sits at the stall's right-hand inner corner as seen from the
                // road, whichever side the stall is on.
                if (b == 1 && a == (s > 0 ? 1 : -1) && h == 0) return goods;
                if (Math.abs(a) <= 2 && b >= -1 && b <= 1) return MMat.AIR; // open front
                return null;
            }
        });
        point(Kind.STALL, xc, Y, c);
    }

    /**
     * The depot: a round landing pad with a lit rim, a yellow marking ring and
     * a white centre cross, and behind it a service yard with two tanks, the
     * pump, the terminal and a copper-roofed shelter.
     */
    private void depot() {
        final int px = pad[0];
        final int pc = pad[2];
        final int R = 10;
        // Reserves the pad radius plus 2, which covers the red sandstone apron out to R + 1.5.
        take(px, pc, R + 2);
        add(new Part(30, px - R - 2, FLOOR - 1, pc - R - 2, px + R + 2, Y + 24, pc + R + 2) {
            @Override
            MMat at(final int x, final int y, final int z) {
                double dx = x - px + 0.5;
                double dz = z - pc + 0.5;
                double r = Math.hypot(dx, dz);
                if (r > R + 1.5) return null;
                if (y > FLOOR) return MMat.AIR;
                if (r > R + 0.5) {
                    return y == FLOOR ? MMat.CUT_RED_SANDSTONE : MMat.RED_SANDSTONE;
                }
                if (y < FLOOR) return MMat.SMOOTH_STONE;
                // The rim, with twelve lights.
                if (r > R - 0.5) {
                    double k = Math.atan2(dz, dx) / (Math.PI / 6.0);
                    // Same arc-length test as the plaza rays, but in twelfths of a turn: twelve
                    // lights, each about 1.2 blocks wide along the rim.
                    return Math.abs(k - Math.rint(k)) * r * Math.PI / 6.0 < 0.6
                            ? MMat.FROGLIGHT : MMat.GREY_CONCRETE;
                }
                if (r > 6.8 && r < 8.0) return MMat.YELLOW_CONCRETE;
                // The centre cross.
                if (r < 4.6 && (Math.abs(dx) < 1.0 || Math.abs(dz) < 1.0)) {
                    return MMat.WHITE_CONCRETE;
                }
                return MMat.SMOOTH_STONE;
            }
        });
        // The service yard behind the pad.
        int yz = pc - R - 6;
        take(px, yz, 9.0);
        add(new Part(31, px - 10, FLOOR - 1, yz - 5, px + 10, Y + 8, yz + 4) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - px;
                int b = z - yz;
                int h = y - Y;
                if (h < 0) {
                    // Paving with a grey diagonal pattern.
                    return h == -1
                            ? ((a + b) % 4 == 0 && Math.abs(a) < 9 ? MMat.GREY_CONCRETE : MMat.SMOOTH_STONE)
                            : MMat.RED_SANDSTONE;
                }
                // Two tanks with copper bands.
                for (int t = -1; t <= 1; t += 2) {
                    double r = Math.hypot(a - t * 6, b + 1.5);
                    if (r < 2.9) {
                        if (h > 6) return null;
                        return (h == 1 || h == 5) ? MMat.COPPER
                                : (r < 2.0 && h == 6) ? MMat.VERDIGRIS
                                : MMat.POLISHED_BLACKSTONE;
                    }
                }
                if (h == 2 && b == -1 && Math.abs(a) <= 3) return MMat.GRATE; // pipe between the tanks
                if (a == 0 && b >= 0 && b <= 2 && h == 2) return MMat.GRATE;  // pipe to the pump
                if (a == 0 && b == 3) {
                    // The pump, under a copper cap.
                    return h == 0 ? MMat.PUMP_S
                            : h <= 2 ? MMat.GRATE
                            : h == 4 ? MMat.COPPER : MMat.AIR;
                }
                if (a == 3 && b == 3) {
                    return h == 0 ? MMat.TERMINAL_S
                            : h == 4 ? MMat.COPPER : MMat.AIR;
                }
                // Outside the shelter the yard is cleared up to h = 7, which clears the space
                // above the paving.
                if (a < -2 || a > 5 || b < 1 || b > 4) return h <= 7 ? MMat.AIR : null;
                // Shelter: corner posts under a copper roof.
                boolean post = (a == -2 || a == 5) && (b == 1 || b == 4);
                if (post) return h <= 3 ? MMat.CALCITE : MMat.VERDIGRIS;
                if (h == 4) return (a == 1 && b == 3) ? MMat.FROGLIGHT
                        : (a == -2 || a == 5 || b == 1 || b == 4) ? MMat.VERDIGRIS : MMat.COPPER;
                return h <= 7 ? MMat.AIR : null;
            }
        });
        point(Kind.DEPOT, px + 3, Y, yz + 5); // in front of the terminal
        point(Kind.DEPOT, px - 2, Y, yz + 5);
        point(Kind.GUARD, px - 4, Y, yz + 5);
        // Points on the road either side of the pad.
        point(Kind.GUARD, px + R + 3, Y, cz(px + R + 3) + 2);
        point(Kind.SPAWN, px - R - 3, Y, cz(px - R - 3) - 2);
    }

    /** The pump's block. */
    public int[] depotPump() {
        // pad[2] - 13 equals yz + 3, the pump's row in the yard when R is 10. Changing R or the
        // yard offset in depot() without changing this would put it in the wrong place.
        return new int[]{pad[0], Y, pad[2] - 13};
    }

    /** The terminal's block. */
    public int[] depotTerminal() {
        // The terminal is the block at a = 3, b = 3 in the yard, three blocks east of the pump.
        return new int[]{pad[0] + 3, Y, pad[2] - 13};
    }

    // ---- gardens and homes ------------------------------------------------------

    private static final MMat[] CROPS = {MMat.WHEAT, MMat.POTATOES,
            MMat.BEETROOTS, MMat.CARROTS};

    /**
     * A glass garden dome beside the road: farmland beds with two water
     * runnels and a centre path, moss and plants around the edge, one crop per
     * garden, and a door facing the road.
     */
    private void garden(final int xc, final int s, final int n) {
        final int c = cz(xc) + s * 15;
        final int R = 9;
        // The reservation uses the dome radius with no extra margin. free() adds the one-block
        // gap.
        take(xc, c, R);
        final MMat crop = CROPS[n % CROPS.length];
        add(new Part(20, xc - R, FLOOR - 1, c - R, xc + R, FLOOR + R + 1, c + R) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - xc;
                // The dome is mirrored by side, so the door (b < 0) always faces the road.
                int b = s * (z - c); // away from the road
                double hr = Math.hypot(a, b);
                if (hr > R + 0.2) return null;
                int h = y - FLOOR;
                if (h < 0) return MMat.CALCITE;
                if (h == 0) {
                    // The floor: calcite rim, centre path, moss edge, beds.
                    if (hr >= R - 1.0) return MMat.CALCITE;
                    if (Math.abs(a) <= 1) return MMat.CUT_SANDSTONE;
                    if (hr >= 7.0) return MMat.MOSS;
                    return Math.abs(a) == 4
                            ? MMat.WATER // two little irrigation runnels
                            : MMat.FARMLAND;
                }
                // Floor cells use the horizontal distance hr. Above the floor, the 3D distance d
                // gives a one-block shell from R - 1 to R + 0.2.
                double d = Math.sqrt(a * a + b * b + h * h);
                boolean door = b < 0 && Math.abs(a) <= 1 && h <= 3;
                if (d >= R - 1.0 && d < R + 0.2) {
                    if (door) return MMat.AIR;
                    // Door frame.
                    if (b < 0 && Math.abs(a) == 2 && h <= 4) return MMat.VERDIGRIS;
                    if (h == 1) return MMat.CALCITE; // skirt
                    if (h == R - 1 && a == 0 && b == 0) return MMat.FROGLIGHT;
                    // Verdigris ribs along the axes and one ring, glass between.
                    boolean rib = (a == 0 || b == 0) && h < R - 2 || h == 4;
                    return rib ? MMat.VERDIGRIS : MMat.GLASS;
                }
                if (d < R - 1.0) {
                    if (h != 1 || hr >= R - 1.0) return MMat.AIR;
                    // Crops on the beds, scattered plants on the moss edge.
                    if (Math.abs(a) <= 1 || (Math.abs(a) == 4 && hr < 7.0)) return MMat.AIR;
                    if (hr >= 7.0) return (hash(x, 0, z) & 3) == 0 ? MMat.AZALEA
                            : (hash(x, 1, z) & 3) == 0 ? MMat.FERN : MMat.AIR;
                    return crop;
                }
                return null;
            }
        });
        // Tend spots along the centre line.
        for (int b = -4; b <= 4; b += 4) point(Kind.GARDEN, xc, Y, c + s * b);
        // A road waypoint in front of the garden.
        point(Kind.PATH, xc, Y, cz(xc) + s * 2);
    }

    /**
     * A small home dome beside the road, skipped where the spot is taken: a
     * door toward the road, side windows, a rug and a barrel.
     */
    private void homeDome(final int xc, final int s) {
        final int c = cz(xc) + s * 9;
        final int R = 5;
        // Skipped quietly when this spot overlaps an earlier reservation. No fallback spot is
        // tried.
        if (!free(xc, c, R)) return;
        take(xc, c, R);
        // The HOME count so far decides the dome's wall and rug colours, so the colours alternate
        // with build order, not by position.
        final int n = points.get(Kind.HOME).size();
        add(new Part(18, xc - R, FLOOR - 1, c - R, xc + R, FLOOR + R + 1, c + R) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - xc;
                int b = s * (z - c); // away from the road
                double hr = Math.hypot(a, b);
                if (hr > R + 0.2) return null;
                int h = y - FLOOR;
                if (h < 0) return MMat.CALCITE;
                if (h == 0) return hr >= R - 1.0 ? MMat.CALCITE : MMat.SMOOTH_SANDSTONE;
                double d = Math.sqrt(a * a + b * b + h * h);
                if (d >= R - 1.0 && d < R + 0.2) {
                    if (b < 0 && Math.abs(a) <= 1 && h <= 3) return MMat.AIR; // doorway
                    if (b < 0 && Math.abs(a) == 2 && h <= 3) return MMat.CUT_SANDSTONE;
                    // Side windows at eye level.
                    if (h == 2 && Math.abs(a) >= 3 && Math.abs(b) <= 1) return MMat.GLASS;
                    if (h == R - 1 && a == 0 && b == 0) return MMat.FROGLIGHT;
                    return h >= 3 ? MMat.VERDIGRIS
                            : (n % 2 == 0 ? MMat.CALCITE : MMat.WHITE_TERRACOTTA);
                }
                if (d < R - 1.0) {
                    if (h == 1 && a == 0 && b == 1) {
                        return n % 2 == 0 ? MMat.CARPET_CYAN : MMat.CARPET_ORANGE;
                    }
                    if (h == 1 && b == 3 && a == 0) return MMat.BARREL;
                    return MMat.AIR;
                }
                return null;
            }
        });
        point(Kind.HOME, xc, Y, c);
    }

    // ---- buildings in the canyon walls ------------------------------------------

    /** Distance from the road, from 18 up to 69, at which the ground first
     *  reaches height 68 on side {@code s}; -1 if it never does. */
    private static int wallFoot(final int x, final int s) {
        int c = cz(x);
        // Searches only 18..69 blocks out. A wall closer than 18 is ignored, and -1 means no wall
        // within reach.
        for (int d = 18; d < 70; d++) {
            if (ground(x, c + s * d) >= 68) return d;
        }
        return -1;
    }

    /** Tries x and then spots 3 apart to either side for a free wall foot;
     *  reserves it and returns {x, foot}, or null if none fits. */
    private int[] wallSpot(final int x, final int s) {
        for (int k = 0; k < 7; k++) {
            // For k = 0..6 the offsets are 0, -3, +3, -6, +6, -9, +9.
            int xc = x + (k % 2 == 0 ? (k / 2) * 3 : -(k / 2 + 1) * 3);
            int foot = wallFoot(xc, s);
            if (foot < 0) continue;
            // Reserves a radius of 5.5 about 1.5 blocks past the foot, roughly the front half of a
            // building that reaches 6 to 9 rows into the wall.
            double mz = cz(xc) + s * (foot + 1.5);
            if (free(xc, mz, 5.5)) {
                take(xc, mz, 5.5);
                return new int[]{xc, foot};
            }
        }
        return null;
    }

    /**
     * A small red-sandstone house backed into the canyon wall: a stoop, a
     * doorway with two windows, a rug, a froglight, and a loom or a barrel.
     */
    private void dwelling(final int x, final int s) {
        final int[] at = wallSpot(x, s);
        if (at == null) return;
        final int xc = at[0];
        final int c = cz(xc);
        // The front wall is one row short of the first row where the ground reaches 68, so the
        // stoop at b < 0 lies on open ground.
        final int bf = at[1] - 1; // the front wall's row
        final int n = points.get(Kind.HOME).size();
        add(new Part(16, xc - 3, FLOOR - 1, c + s * (bf - 3), xc + 3, Y + 5, c + s * (bf + 6)) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - xc;
                // b counts rows into the wall from the front, mirrored by side so the door always
                // faces the road.
                int b = s * (z - c) - bf; // into the wall
                int h = y - Y;
                if (b < 0) {
                    // The stoop in front of the door.
                    if (h == -1) return MMat.CUT_RED_SANDSTONE;
                    return h >= 0 ? MMat.AIR : null;
                }
                if (h < -1 || h > 3) return null;
                boolean shell = b == 0 || b == 6 || Math.abs(a) == 3 || h == -1 || h == 3;
                if (!shell) {
                    // Furnishings.
                    if (h == 0 && b == 5 && a == -2) {
                        // Uses the shared HOME count, which includes home domes, so the loom or
                        // barrel choice follows overall build order.
                        return n % 3 == 0 ? MMat.LOOM : MMat.BARREL;
                    }
                    if (h == 0 && b == 2 && a == 0) return MMat.CARPET_ORANGE; // rug
                    return MMat.AIR;
                }
                if (h > 3) return null;
                if (b == 0) {
                    // Front wall: doorway, two windows, carved corners.
                    if (a == 0 && h >= 0 && h <= 2) return MMat.AIR;
                    if (Math.abs(a) == 2 && h == 1) return MMat.GLASS;
                    if (h == 3) return MMat.VERDIGRIS;
                    return Math.abs(a) == 3 ? MMat.CHISELED_RED_SANDSTONE
                            : MMat.CUT_RED_SANDSTONE;
                }
                if (h == 3 && b == 3 && a == 0) return MMat.FROGLIGHT;
                return h == -1 ? MMat.SMOOTH_RED_SANDSTONE : MMat.CUT_RED_SANDSTONE;
            }
        });
        point(Kind.HOME, xc, Y, c + s * (bf + 3));
        point(Kind.PATH, xc, Y, c + s * (bf - 2));
    }

    /**
     * A mine cut into the canyon wall: a framed entrance with a light, a short
     * tunnel with hematite ore in its rock, and a barrel outside.
     */
    private void mine(final int x, final int s) {
        final int[] at = wallSpot(x, s);
        if (at == null) return;
        final int xc = at[0];
        final int c = cz(xc);
        final int bf = at[1] - 1;
        add(new Part(16, xc - 3, FLOOR - 1, c + s * (bf - 2), xc + 3, Y + 4, c + s * (bf + 9)) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - xc;
                int b = s * (z - c) - bf; // 0 the entrance, then into the wall
                int h = y - Y;
                if (b < 0) {
                    // The ground in front, with a barrel beside the entrance.
                    if (h == -1) return MMat.CUT_RED_SANDSTONE;
                    if (b == -1 && a == 3 && h == 0) return MMat.BARREL;
                    return h >= 0 && h <= 3 ? MMat.AIR : null;
                }
                if (b == 0 && Math.abs(a) <= 2) {
                    // The entrance frame.
                    if (Math.abs(a) == 2 && h <= 3) {
                        return h == 3 ? MMat.CUT_RED_SANDSTONE : MMat.CHISELED_RED_SANDSTONE;
                    }
                    if (h == 3) return a == 0 ? MMat.FROGLIGHT : MMat.CUT_RED_SANDSTONE;
                    return h >= 0 ? MMat.AIR : MMat.RED_SANDSTONE;
                }
                if (Math.abs(a) <= 2 && b <= 8 && h >= -1 && h <= 3) {
                    // The tunnel, its rock speckled with ore.
                    boolean rock = Math.abs(a) == 2 || h == 3 || h == -1 || b == 8;
                    if (rock) {
                        int k = hash(x, y, z) & 7;
                        // About three rock blocks in eight (hash values 0 to 2) become ore, but
                        // never in the floor row h = -1.
                        return k < 3 && h >= 0 ? MMat.HEMATITE_ORE
                                : h == -1 ? MMat.RED_SANDSTONE
                                : MMat.RED_SANDSTONE;
                    }
                    return MMat.AIR;
                }
                return null;
            }
        });
        point(Kind.MINE, xc, Y, c + s * (bf + 5));
        point(Kind.PATH, xc, Y, c + s * (bf - 2));
    }

    /**
     * A watchtower near one end of the road: a calcite column with verdigris
     * bands, a lit platform with an iron railing, and a lightning rod on top.
     */
    private void watchtower(final int xc, final int s) {
        final int c = cz(xc) + s * 6;
        take(xc, c, 3.0);
        add(new Part(25, xc - 2, FLOOR - 1, c - 2, xc + 2, FLOOR + 17, c + 2) {
            @Override
            MMat at(final int x, final int y, final int z) {
                int a = x - xc;
                int b = z - c;
                int h = y - Y;
                boolean core = Math.abs(a) <= 1 && Math.abs(b) <= 1;
                if (h < 0) return core ? MMat.CALCITE : null;
                if (h <= 12) {
                    // The column, banded at 5 and 10.
                    if (!core) return null;
                    if (h == 5 || h == 10) return MMat.VERDIGRIS;
                    return (Math.abs(a) == 1 && Math.abs(b) == 1)
                            ? MMat.CUT_SANDSTONE : MMat.CALCITE;
                }
                if (h == 13) return (a == 0 && b == 0)
                        ? MMat.FROGLIGHT : MMat.SMOOTH_SANDSTONE;
                if (h == 14) {
                    // Lookout platform with an iron guard rail.
                    return (Math.abs(a) == 2 || Math.abs(b) == 2)
                            ? MMat.IRON_BARS : null;
                }
                if (h == 15 && a == 0 && b == 0) return MMat.LIGHTNING_ROD;
                return null;
            }
        });
        // Two guard posts at the tower's foot, on the road side.
        final int g = c - s * 3;
        point(Kind.GUARD, xc - 1, Y, g);
        point(Kind.GUARD, xc + 2, Y, g);
    }
}
