/*
 * Plans one fixed city around the site centre (5376, -5936) the first time it is needed, then
 * writes it into chunk buffers on demand. make() lets ChronoMega, the citadel and ChronoOuter add
 * their pieces, scatters people, and indexes both by chunk key so that build() only handles what
 * overlaps the current chunk. build() fills every column with ground first (the void, the deck,
 * the wall ring and the street furniture), then raises the chunk's pieces, cuts the turret shafts
 * and spawns people. The column routines work in site offsets u, v and radius r, and radial bands
 * decide which routine fills a column.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntBinaryOperator;

/**
 * The Chronopolis as a placed set of {@link Piece}s planned by
 * {@link ChronoMega}, {@link ChronoCitadel} and {@link ChronoOuter} from
 * deterministic RNGs, indexed by chunk. This class owns the footprint
 * bookkeeping, the distance functions, the ground/void rules and the people.
 */
public final class ChronopolisPlan {

    /**
     * Holds no instances; all state lives in the single static Plan.
     */
    private ChronopolisPlan() {}

    /**
     * One building: its footprint, how to raise itself into a chunk, and its
     * collision solids.
     */
    public static abstract class Piece {
        /**
         * Inclusive block footprint: make() indexes chunks from x0 >> 4 through x1 >> 4, so x1 and
         * z1 count as the last covered block, and they must be set before make() indexes the
         * piece.
         */
        public int x0, z0, x1, z1;

        /**
         * Sets all four bounds at once and returns this so a constructor chain can place the piece
         * in one expression.
         */
        Piece bounds(int ax0, int az0, int ax1, int az1) {
            x0 = ax0; z0 = az0; x1 = ax1; z1 = az1;
            return this;
        }

        /**
         * Called by ChronopolisPlan.build for each chunk whose index lists this piece, so one
         * piece may run many times, once per touched chunk, after the ground has been laid.
         */
        abstract void build(ChronoBuf b);

        /** Collision solids; none by default. */
        void solids(List<ChronoMega.Solid> out) {}
    }

    /**
     * World position of a walker; yaw is in degrees, and for generated people the low bits of
     * variant hold a look from 0 to 2 and bits 4–5 an outfit.
     */
    public record Person(double x, double y, double z, float yaw, int variant) {}

    /**
     * Everything one planning pass yields; byChunk and peopleByChunk are filled only after all
     * planners have added to pieces and people.
     */
    static final class Plan {
        final List<Piece> pieces = new ArrayList<>();
        final List<Person> people = new ArrayList<>();
        final Map<Long, List<Piece>> byChunk = new HashMap<>();
        final Map<Long, List<Person>> peopleByChunk = new HashMap<>();
        /**
         * Each entry is {x, z, clearance radius} in world coordinates; people() keeps walkers at
         * least two blocks outside every radius.
         */
        final List<double[]> lots = new ArrayList<>(); // x, z, clearance radius
    }

    /**
     * Volatile so that the double-checked read in plan() never sees a half-built Plan from another
     * thread.
     */
    private static volatile Plan plan;

    /**
     * Double-checked lazy start: make() runs at most once, and later callers return the built plan
     * without taking the lock.
     */
    static Plan plan() {
        Plan p = plan;
        if (p == null) {
            synchronized (ChronopolisPlan.class) {
                p = plan;
                if (p == null) {
                    p = make();
                    plan = p;
                }
            }
        }
        return p;
    }

    /**
     * Puts cx in the high 32 bits and cz's low 32 bits below it; the mask stops a negative cz from
     * sign-extending over cx, so key(1, -1) is 0x00000001_FFFFFFFF rather than -1.
     */
    static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    private static Plan make() {
        Plan p = new Plan();
        // A fixed seed makes the plan identical on every run; ChronoMega.plan and people() share
        // this generator, so reordering these calls changes every later draw.
        Random rng = new Random(3289514533L);
        ChronoMega.plan(p, rng);
        p.pieces.add(new ChronoCitadel.Citadel());
        people(p, rng);
        // ChronoOuter gets its own seed, so its layout does not depend on how many numbers the
        // planners before it drew.
        ChronoOuter.plan(p, new Random(3289514537L));
        // Index every piece into each chunk its footprint touches.
        for (Piece piece : p.pieces) {
            // The arithmetic shift floors negative coordinates: a footprint from x0 = -1 to x1 =
            // 40 lands in chunk columns -1, 0, 1 and 2.
            for (int cx = piece.x0 >> 4; cx <= (piece.x1) >> 4; cx++) {
                for (int cz = piece.z0 >> 4; cz <= (piece.z1) >> 4; cz++) {
                    p.byChunk.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(piece);
                }
            }
        }
        // Flooring before the cast keeps negative fractions in the right chunk: x = -0.5 floors to
        // -1 and so chunk -1, where a plain cast would give 0.
        for (Person person : p.people) {
            p.peopleByChunk
                    .computeIfAbsent(key((int) Math.floor(person.x()) >> 4, (int) Math.floor(person.z()) >> 4),
                            k -> new ArrayList<>())
                    .add(person);
        }
        return p;
    }

    /**
     * Returns the plan's own list, not a copy, building the plan on first use.
     */
    public static List<Person> people() {
        return plan().people;
    }

    // === Avenues and ring roads ===

    /** Unit direction of avenue i of eight. */
    static double[] avenueDir(int i) {
        // Avenue 0 points along +v (angle π/2) and each next one turns a further 45°, so avenues i
        // and i + 4 are opposite.
        double a = Math.PI / 2 + i * Math.PI / 4;
        return new double[]{Math.cos(a), Math.sin(a)};
    }

    private static final double[][] DIRS = new double[8][];
    static final int GATE_H = 96;

    static {
        for (int i = 0; i < 8; i++) DIRS[i] = avenueDir(i);
    }

    /** Distance from site-centre offset (u, v) to the nearest avenue ray. */
    static double avenueDist(double u, double v) {
        // For each ray the point lies ahead of, the perpendicular distance is the absolute cross
        // product with the unit direction; rays pointing away are skipped. For (5, 100), avenue 0
        // gives along = 100 and distance 5. Eight rays cover every direction, so the 1e9 start is
        // always replaced.
        double best = 1e9;
        for (int i = 0; i < 8; i++) {
            double[] d = DIRS[i];
            double along = u * d[0] + v * d[1];
            if (along < 0) continue;
            best = Math.min(best, Math.abs(-u * d[1] + v * d[0]));
        }
        return best;
    }

    /** The three ring-road bands. */
    static boolean onRingRoad(double r) {
        // Three 16-block bands centred on radii 244, 408 and 548, matching the ring centres used
        // by people() and deck().
        return (r > 236 && r <= 252) || (r > 400 && r <= 416) || (r > 540 && r <= 556);
    }

    // === People ===

    private static void people(Plan p, Random rng) {
        // Draws candidates until 72 walkers are placed or 6000 attempts are used; rejected
        // candidates still consume draws, so the result stays deterministic.
        int tries = 0;
        while (p.people.size() < 72 && tries++ < 6000) {
            double a = rng.nextDouble() * Math.PI * 2;
            int kind = rng.nextInt(4);
            double r;
            switch (kind) {
                // Kind 0 gives a radius in [186, 234), inside the plaza, which ends at r 236.
                case 0 -> r = 304 - 118 + rng.nextDouble() * 48;
                case 1 -> {                                                    // near a ring road
                    double[] rings = {244, 408, 548};
                    // Gaussian spread with a deviation of 3 blocks about the chosen ring centre.
                    r = rings[rng.nextInt(3)] + rng.nextGaussian() * 3;
                }
                case 2 -> {
                    // Kind 2 walkers keep to radius [262, 490) within ±0.31 rad of avenue 0's
                    // direction, the wedge that holds the fountain and the soldier plinths.
                    r = 262 + rng.nextDouble() * 228;
                    a = Math.PI / 2 + (rng.nextDouble() - 0.5) * 2 * 0.31;
                }
                default -> {                                                   // along an avenue
                    r = 236 + rng.nextDouble() * 362;
                    int av = rng.nextInt(8);
                    // An angular jitter of ±8/r radians gives about ±8 blocks of sideways offset
                    // at any radius: at r 400 it is ±0.02 rad.
                    a = Math.PI / 2 + av * Math.PI / 4 + (rng.nextDouble() - 0.5) * (16.0 / r);
                }
            }
            double x = 5376 + Math.cos(a) * r;
            double z = -5936 + Math.sin(a) * r;
            double u = x - 5376, v = z + 5936;
            // Clear of the fountain and every planned lot.
            boolean clear = Math.hypot(u, v - 330) > 27;
            for (double[] l : p.lots) {
                if (Math.hypot(x - l[0], z - l[1]) < l[2] + 2) { clear = false; break; }
            }
            if (!clear) continue;
            // Kind 2 walkers keep off occupied soldier plinths.
            if (kind == 2 && legion((int) Math.floor(u), (int) Math.floor(v)) > 0) continue;
            // One block above the deck surface at 68.
            double y = 69.0;
            double roll = rng.nextDouble();
            // Splits the roll 40/30/30 among looks 0, 1 and 2, then ORs a draw of 0–3 into bits
            // 4–5.
            int variant = roll < 0.4 ? 0 : roll < 0.7 ? 1 : 2;
            variant |= rng.nextInt(4) << 4;   // outfit in the high bits
            p.people.add(new Person(x, y, z, rng.nextFloat() * 360, variant));
        }
        // The citadel's people are appended after the loop, so the cap of 72 limits only the
        // generated walkers.
        ChronoCitadel.people(p.people);
    }

    // === Built output ===

    /** Whether the chunk's centre lies within the city's reach. */
    public static boolean touches(int cx, int cz) {
        // Tests the centre block of the chunk, (cx·16 + 8, cz·16 + 8), against a reach of 1092
        // from the site.
        int x = (cx << 4) + 8, z = (cz << 4) + 8;
        return ChronopolisSite.dist(x, z) < 1092;
    }

    /**
     * @param terrain supplies the natural surface elevation at the city's
     * edge (nullable: a flat level of 68 is used instead).
     */
    public static void build(ChronoBuf b, IntBinaryOperator terrain) {
        // Chunks out of reach return before plan() is called, so they never force planning.
        if (!touches(b.cx, b.cz)) return;
        Plan p = plan();
        // Ground goes down first so that pieces, shafts and seats overwrite it.
        ground(b, terrain);
        List<Piece> ps = p.byChunk.get(key(b.cx, b.cz));
        if (ps != null) for (Piece piece : ps) piece.build(b);
        // Clear each turret's shaft and set its seat.
        for (int[] t : ChronopolisSite.turretAnchors()) {
            if (t[0] + 3 < b.x0 || t[0] - 3 > b.x0 + 15
                    || t[2] + 3 < b.z0 || t[2] - 3 > b.z0 + 15) continue;
            int clear = t[3] == 0 ? 8 : 10;
            for (int dx = -3; dx <= 3; dx++)
                for (int dz = -3; dz <= 3; dz++)
                    b.column(t[0] + dx, t[2] + dz, t[1],
                            Math.min(255, t[1] + clear), CM.AIR);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    b.set(t[0] + dx, t[1] - 1, t[2] + dz,
                            dx != 0 && dz != 0 ? CM.BRONZE
                            : dx == 0 && dz == 0 ? CM.GLYPH : CM.CHANNEL);
        }
        // Each person is indexed in exactly one chunk, so building that chunk spawns them once.
        List<Person> here = p.peopleByChunk.get(key(b.cx, b.cz));
        if (here != null) {
            for (Person person : here) {
                b.spawn("straggler", person.x(), person.y(), person.z(), person.yaw(), person.variant());
            }
        }
    }

    // === Ground & void ===

    /**
     * Ground, void, walls and street furniture for every column of the chunk.
     * Beyond r 1072 the natural terrain is blended toward the city level.
     *
     * @param terrain natural surface elevation, or null for a flat base level
     */
    static void ground(ChronoBuf b, IntBinaryOperator terrain) {
        // Columns are measured from their centre (+0.5); beyond r 1080 a column is left alone,
        // 1072–1080 blends terrain, 640–1072 goes to ChronoOuter and the rest is the inner city.
        for (int x = b.x0; x < b.x0 + 16; x++) {
            for (int z = b.z0; z < b.z0 + 16; z++) {
                double u = x + 0.5 - 5376, v = z + 0.5 + 5936;
                double r = Math.sqrt(u * u + v * v);
                if (r > 1080) continue;
                if (r > 1072) {
                    // With no terrain source t is 68 and hgt equals t, so nothing changes. With t
                    // = 80 and k = 0.5, hgt = 74: air from 75 to 82 and a new top at 74. With t =
                    // 60 and k = 0.25, hgt = 62: slate at 60 and 61 under the top.
                    int t = terrain == null ? 68 : terrain.applyAsInt(x, z);
                    double k = ChronopolisSite.blend(x + 0.5, z + 0.5);
                    int hgt = (int) Math.round(t + (68 - t) * k);
                    if (t > hgt) b.column(x, z, hgt + 1, t + 2, CM.AIR);
                    else if (t < hgt) b.column(x, z, t, hgt - 1, CM.SLATE);
                    if (t != hgt) {
                        b.set(x, hgt, z, CM.h(x, z, 61) < 0.5
                                ? CM.ROAD2 : CM.SLATE);
                    }
                    continue;
                }
                double ad = avenueDist(u, v);
                double ang = Math.atan2(v, u);
                if (r > 640) {
                    ChronoOuter.ground(b, x, z, u, v, r, ad, ang);
                    continue;
                }
                // Open sky above the deck.
                b.column(x, z, 69, 255, CM.AIR);

                boolean deckHere = true;
                // At r ≥ 540 the deck rests on fill; from 540 to 543 a wall drops to -185, clad on
                // its inner 1.2 blocks and dark behind.
                if (r >= 540) {
                    // Outer band: filled under the deck, clad wall at its inner edge.
                    b.column(x, z, 24, 67, CM.FILL);
                    if (r < 543) {
                        for (int y = -185; y < 68; y++) {
                            b.set(x, y, z, r < 541.2 ? clad(x, y, z, ang, r) : CM.DARK);
                        }
                    }
                } else {
                    // Inside r 540 the void routine decides whether this column carries a deck at
                    // all.
                    deckHere = abyss(b, x, z, u, v, r, ad, ang);
                }

                if (deckHere) b.set(x, 68, z, deck(x, z, u, v, r, ad, ang));
                // Whole-block site offsets for the soldier grid.
                int iu = x - 5376, iv = z - -5936;
                // Wall ring between r 604 and 624: towers and curtain, gate posts beside the avenues.
                if (r >= 604 && r <= 624) {
                    if (ad > 18.5) {
                        // Maps the angle to 64 segments and measures the distance to the nearest
                        // segment boundary along the arc. At r 614 a segment is about 60.3 blocks,
                        // so towers about 12 wide recur every 60 blocks; they rise 84 above the
                        // deck against 56 for the curtain.
                        double seg = (ang + Math.PI) / (2 * Math.PI) * 64.0;
                        boolean tower = Math.abs(seg - Math.round(seg))
                                * (2 * Math.PI * r / 64.0) < 6.0;
                        int top = 68 + (tower ? 84 : 56);
                        // The outermost and innermost tenth of a block of the band take the facade
                        // pattern; the inside is solid dark.
                        boolean outer = r > 622.9, inner = r < 605.1;
                        int arc = (int) Math.floor(ang * r / 2.0);
                        for (int y = 69; y <= top; y++) {
                            int hy = y - 68;
                            short m;
                            if (y == top) {
                                m = (outer || inner) ? CM.BRONZE : CM.ROAD2;
                            } else if (outer || inner) {
                                // Facade rows: a glyph band outside, or trim inside, at heights
                                // 51–52, trim every 8 rows, and windows midway between, sparser on
                                // towers.
                                m = hy == 51 || hy == 52 ? (outer ? CM.GLYPH : CM.TRIM)
                                        : hy % 8 == 0 ? CM.TRIM
                                        : (tower && hy % 8 == 4 && arc % 3 == 0)
                                                ? CM.WINDOW
                                        : (!tower && hy % 8 == 4)
                                                ? (CM.h(arc / 2, hy, 63) < 0.25
                                                        ? CM.WINDOW : CM.WINDOW_DARK)
                                        : tower ? CM.HULL : CM.DARK;
                            } else {
                                m = CM.DARK;
                            }
                            b.set(x, y, z, m);
                        }
                        // Only on the outer or inner 1.5 blocks of a tower top, so it forms a
                        // parapet edge.
                        if (tower && Math.abs(r - 614) > 8.5) {
                            b.set(x, top + 1, z, CM.TRIM);
                        }
                    } else if (ad > 13.5) {
                        // Gate posts rise to 164 with a lit cap above height 94 and a dark core;
                        // the inner-edge strip gets channel marks below height 44.
                        for (int y = 69; y <= 164; y++) {
                            int hy = y - 68;
                            boolean core = ad > 14.5 && ad < 17.5
                                    && r > 605.5 && r < 622.5;
                            b.set(x, y, z, hy > 94
                                    ? CM.LIGHT
                                    : core ? CM.DARK
                                    : hy % 6 == 0 ? CM.TRIM
                                    : (ad < 14.5 && hy < 44 && hy % 6 == 3)
                                            ? CM.CHANNEL
                                            : CM.HULL);
                        }
                    }
                }
                // Street furniture between the plaza and the wall.
                if (!(r <= 168) && !(r >= 604) && deckHere) {
                    // Lamps along the avenue edges every 32 blocks of radius.
                    if (r > 236 && Math.abs(ad - 13) < 0.5
                            && Math.floorMod((int) Math.round(r), 32) == 0) {
                        lamp(b, x, z);
                    }
                    int rank = legion(iu, iv);
                    if (rank > 0) {
                        CM.soldier(b, x, 69, z, soldierFacing(iu, iv));
                    }
                    double hd = Math.hypot(u, v - 330);
                    if (hd <= 24) {
                        // The fountain: a stepped basin around (0, 330).
                        int h = hd <= 16 ? 4 : hd <= 19 ? 3 : hd <= 22 ? 2 : 1;
                        for (int y = 69; y <= 68 + h; y++) b.set(x, y, z, CM.DARK);
                        double ha = Math.atan2(v - 330, u);
                        short top = h < 4 ? CM.TRIM
                                : Math.abs(hd - 12) < 0.7 ? CM.GLYPH
                                : (Math.abs(hd - 6) < 0.7
                                   || Math.abs(Math.sin(ha * 4)) * hd < 0.7)
                                   ? CM.TRIM : CM.BLACKSTONE;
                        b.set(x, 68 + h, z, top);
                        // Four spouts on tier 3, along the two axes through the centre, each a
                        // trim block at 72 topped with amber at 73.
                        if (h == 3 && Math.abs(Math.sin(ha * 2)) * hd < 1.0) {
                            b.set(x, 72, z, CM.TRIM);
                            b.set(x, 73, z, CM.AMBER);
                        }
                    }
                }
            }
        }
    }

    /** Height of the central disc's underside at radius r. */
    static int discUnder(double r) {
        // At r ≤ 130 the disc is solid down to 24; beyond, t runs from 0 at r 130 to 1 at r 252,
        // so the underside rises from 24 to 56. At r 191, t = 0.5 and 32·0.354 truncates to 11,
        // giving 68 − 23 = 45.
        if (r <= 130) return 24;
        double t = Math.min(1.0, (r - 130) / 122.0);
        return 68 - (int) (12 + 32 * Math.pow(1 - t, 1.5));
    }

    /** Cladding for a curved wall: bronze bands, ribs, windows and hull panels. */
    static short clad(int x, int y, int z, double ang, double r) {
        // The pattern repeats every 16 blocks in height, with arc measured in 3-block units so the
        // spacing holds at any radius; a rib comes every 12 units (36 blocks).
        int hy = Math.floorMod(y, 16);
        int arc = (int) Math.floor(ang * r / 3.0);
        if (hy == 0) return CM.BRONZE;
        if (Math.floorMod(arc, 12) == 0) {
            return hy % 4 == 2 ? CM.CHANNEL : CM.TRIM;
        }
        if (hy == 8) return CM.TRIM;
        if (hy == 4 || hy == 12) {
            double h = CM.h3(arc / 2, y >> 2, 3, 401);
            return h < 0.3 ? CM.WINDOW
                    : h < 0.85 ? CM.WINDOW_DARK : CM.GRILLE;
        }
        return CM.h3(arc / 5, y >> 4, 5, 402) < 0.5
                ? CM.HULL : CM.DARK;
    }

    /**
     * Lays the floor of the void at -184 over a dark base at -185: rare noise peaks give light or
     * glyph patches, 16-block joint lines are dashed, and cells are mixed road.
     */
    static void floor(ChronoBuf b, int x, int z) {
        double n = RealmNoise.fbm(x, z, 64, 3, 0x4011L);
        short m = n > 0.74 ? CM.LIGHT
                : n > 0.71 ? CM.GLYPH
                : (Math.floorMod(x, 16) != 0 && Math.floorMod(z, 16) != 0)
                        ? (CM.h(x >> 2, z >> 2, 403) < 0.5
                        ? CM.ROAD2 : CM.ROAD)
                : dash(x + z) ? CM.CHANNEL : CM.TRIM;
        b.set(x, -184, z, m);
        b.set(x, -185, z, CM.DARK);
    }

    /**
     * Builds the void under the deck: the central disc and drum, bridge
     * slabs, piers and rails, and the floor far below. Returns whether a deck
     * belongs on the column.
     */
    static boolean abyss(ChronoBuf b, int x, int z,
                         double u, double v, double r, double ad, double ang) {
        // The disc edge is toothed: along the arc the edge alternates between r 252 and 255 in
        // 10-block steps at r 252.
        if (r <= 255.5) {
            int tooth = (Math.floorMod((int) Math.floor(ang * 252.0 / 10), 2) == 0) ? 3 : 0;
            if (r <= 252 + tooth) {
                int under = discUnder(r);
                b.column(x, z, under + 1, 67, CM.FILL);
                // Within 1.6 blocks of the edge the disc's side is banded from its underside to
                // 67, with a rim two below the deck, glyphs at five and six and windows at nine.
                if (r > 252 + tooth - 1.6 || (tooth == 0 && r > 250.4)) {
                    for (int y = under; y < 68; y++) {
                        int k = 68 - y;
                        b.set(x, y, z, k == 2 ? CM.RIM
                                : (k == 5 || k == 6) ? CM.GLYPH
                                : k == 9 ? CM.WINDOW
                                : CM.TRIM);
                    }
                } else {
                    int arc = (int) Math.floor(ang * r / 3.0);
                    b.set(x, under, z, Math.floorMod((int) r, 12) == 0
                            ? (arc % 3 == 0 ? CM.AMBER : CM.TRIM)
                            : Math.floorMod(arc, 16) == 0
                            ? CM.TRIM : CM.DARK);
                }
                // The solid core is walled with cladding from -117 up to its underside at 24 and
                // also passed to drum() for the floor below.
                if (r <= 130) {
                    if (r > 127.5) {
                        int stop = r <= 196 ? -117 : -183;
                        for (int y = stop; y < under; y++) {
                            b.set(x, y, z, r > 128.8 ? clad(x, y, z, ang, r) : CM.DARK);
                        }
                    }
                    drum(b, x, z, ang, r);
                    return true;
                }
                // Under the rest of the disc the column is emptied from 0 up to the underside,
                // then filled below by the drum or the void floor.
                b.column(x, z, 0, under - 1, CM.AIR);
                if (r <= 199) drum(b, x, z, ang, r);
                else floor(b, x, z);
                return true;
            }
        }
        if (r <= 199) {
            b.column(x, z, 0, 68, CM.AIR);
            drum(b, x, z, ang, r);
            return false;
        }
        // Slab thickness picks the deck type: 4 on avenues and the middle ring road, 6 in the
        // parade, 5 on the field, and 0 for no deck.
        int slab = ad < 11.5 ? 4
                : (r > 400 && r <= 416) ? 4
                : ChronopolisSite.inParade(u, v) ? 6
                : ChronopolisSite.inField(u, v) ? 5
                : 0;
        if (slab == 0) {
            // No deck here: open air down to the floor.
            b.column(x, z, 0, 68, CM.AIR);
            floor(b, x, z);
            return false;
        }

        b.column(x, z, 68 - slab + 1, 67, CM.DARK);
        int ir = (int) Math.floor(r);
        boolean pier;
        if (ad < 11.5) {
            // Avenue piers fill the central 10 blocks in 9-block runs where the radius mod 96 is
            // 44–52.
            pier = ad < 5.0 && Math.floorMod(ir, 96) >= 44 && Math.floorMod(ir, 96) < 53;
        } else if (slab == 4) {
            // Ring-road piers sit on 32 angles spaced π/16 apart, skipping every fourth, so 24
            // remain, each about 9×9 around r 408.
            double off = CM.wrap(ang - Math.round(ang / (Math.PI / 16))
                    * (Math.PI / 16));
            pier = Math.abs(Math.sin(off)) * r < 4.5 && Math.abs(r - 408) < 4.5
                    && Math.floorMod((int) Math.round(ang / (Math.PI / 16)), 4) != 0;
        } else {
            int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
            // Parade and field piers are 9×9 blocks on a 96-block grid shifted by (52, 20).
            pier = Math.floorMod(iu + 52, 96) < 9 && Math.floorMod(iv + 20, 96) < 9;
        }
        if (pier) {
            // One continuous support from the slab down to the floor.
            for (int y = -183; y <= 68 - slab; y++) {
                b.set(x, y, z, Math.floorMod(y, 16) == 0 ? CM.BRONZE
                        : (Math.floorMod(y, 16) == 8
                        && CM.h3(x, y, z, 404) < 0.5) ? CM.WINDOW
                        : Math.floorMod(x + z, 5) == 0 ? CM.TRIM : CM.HULL);
            }
            b.set(x, -184, z, CM.DARK);
            return true;
        }

        // Slab underside, then air down to the floor.
        b.set(x, 68 - slab, z, Math.floorMod(x, 8) == 0 && Math.floorMod(z, 8) == 0
                ? CM.AMBER
                : Math.floorMod(x + z, 6) == 0 ? CM.TRIM : CM.DARK);
        b.column(x, z, 0, 68 - slab - 1, CM.AIR);
        floor(b, x, z);
        // Guardrail along the edges of a deck.
        boolean open = false;
        // Rails go on the outer 1.2 blocks of an avenue except where it crosses the ring road,
        // parade or field, on a ring road beyond 6.8 from its centre except inside the parade, and
        // on parade or field columns with an off-deck neighbour 1.6 blocks away.
        if (ad < 11.5) {
            open = ad > 10.3 && !(r > 399 && r <= 417)
                    && !ChronopolisSite.inParade(u, v) && !ChronopolisSite.inField(u, v);
        } else if (slab == 4) {
            open = Math.abs(r - 408) > 6.8 && !ChronopolisSite.inParade(u, v);
        } else if (r > 257) {
            open = !platform(u + 1.6, v) || !platform(u - 1.6, v)
                    || !platform(u, v + 1.6) || !platform(u, v - 1.6);
        }
        if (open) {
            b.set(x, 69, z, Math.floorMod(x + z, 9) == 0 ? CM.RIM : CM.TRIM);
        }
        return true;
    }

    /** Is site-centre offset (u, v) part of a deck plane? */
    static boolean platform(double u, double v) {
        // Mirrors the deck choice in abyss() and ground(): the disc, the outer band, the parade,
        // the field, the avenues and the middle ring road.
        double r = Math.sqrt(u * u + v * v);
        return r <= 255 || r >= 540 || ChronopolisSite.inParade(u, v)
                || ChronopolisSite.inField(u, v) || avenueDist(u, v) < 11.5
                || (r > 400 && r <= 416);
    }

    /** The central drum: a toothed clad wall around a floor at -118. */
    static void drum(ChronoBuf b, int x, int z, double ang, double r) {
        // Teeth alternate in 12-block arc steps at r 196; the wall runs from 193.5 out to 196 or
        // 199 and down from -118 to -184, clad beyond 194.7. Inside, a floor spans 127.5–193.5 at
        // -118 with a lit ring at r 138.
        int tooth = (Math.floorMod((int) Math.floor(ang * 196.0 / 12), 2) == 0) ? 3 : 0;
        if (r > 196 + tooth) { floor(b, x, z); return; }
        if (r > 193.5) {
            for (int y = -184; y <= -118; y++) {
                b.set(x, y, z, r > Math.min(196, 196 + tooth) - 1.3
                        ? clad(x, y, z, ang, r) : CM.DARK);
            }
        } else if (r > 127.5) {
            b.set(x, -118, z, Math.abs(r - 138) < 0.7 ? CM.LIGHT
                    : Math.floorMod((int) r, 8) == 0 ? CM.TRIM : CM.ROAD2);
            b.set(x, -119, z, CM.DARK);
        }
        b.set(x, -184, z, CM.DARK);
    }

    /**
     * Soldier plinths on a 4-block grid inside 24-block parade cells, away
     * from the fountain and the statues. Returns 1 where a soldier stands,
     * else 0.
     */
    static int legion(int u, int v) {
        // Cells are 24 blocks wide, with u shifted by 12 so each cell centres on a multiple of 24;
        // plinths stand where both in-cell offsets are 4, 8, 12, 16 or 20, 25 per cell. Cell
        // column 0 on the v axis is excluded, as is any cell whose corners ±15 leave the parade,
        // that lies within 46 of the fountain or within 30 of a statue. A hash keeps about 62% of
        // the remaining cells.
        int cu = Math.floorDiv(u + 12, 24), cv = Math.floorDiv(v, 24);
        int lu = Math.floorMod(u + 12, 24), lv = Math.floorMod(v, 24);
        if (lu < 4 || lu > 20 || lv < 4 || lv > 20 || lu % 4 != 0 || lv % 4 != 0) return 0;
        double mu = cu * 24, mv = cv * 24 + 12;
        if (cu == 0 || !ChronopolisSite.inParade(mu - 15, mv - 15)
                || !ChronopolisSite.inParade(mu + 15, mv - 15)
                || !ChronopolisSite.inParade(mu - 15, mv + 15)
                || !ChronopolisSite.inParade(mu + 15, mv + 15)
                || Math.hypot(mu, mv - 330) < 46) return 0;
        for (int[] st : ChronopolisSite.STATUES) {
            if (Math.hypot(mu - st[0], mv - st[1]) < 30) return 0;
        }
        return CM.h(cu, cv, 91) < 0.62 ? 1 : 0;
    }

    /**
     * The facing of a soldier: legion soldiers face toward v = 330, others
     * face toward the site centre.
     */
    public static String soldierFacing(int u, int v) {
        // Legion soldiers face v 330, where the fountain stands; others face the centre along
        // whichever axis dominates their offset.
        if (legion(u, v) > 0) return v < 330 ? "south" : "north";
        return Math.abs(u) > Math.abs(v)
                ? (u > 0 ? "west" : "east")
                : (v > 0 ? "north" : "south");
    }

    /** A lamp post. */
    static void lamp(ChronoBuf b, int x, int z) {
        // Dark base at 69–70, wall shaft to 77, light at 78 capped by a slab.
        for (int y = 69; y <= 77; y++) b.set(x, y, z, y <= 70 ? CM.DARK : CM.WALL);
        b.set(x, 78, z, CM.LIGHT);
        b.set(x, 79, z, CM.SSLAB);
    }

    /** True for the first two of every eight blocks along a line. */
    static boolean dash(double along) {
        // floorMod keeps the pattern steady across zero: along = 9.3 gives 1, so true, and -7.5
        // floors to -8, giving 0, so true.
        return Math.floorMod((int) Math.floor(along), 8) < 2;
    }

    /** The deck surface material at site offset (u, v). */
    static short deck(int x, int z, double u, double v, double r, double ad, double ang) {
        // Bands outward: plain road to r 168, the patterned plaza to 236, then avenues, ring
        // roads, the parade, the field, a strip by the wall and plain plates.
        if (r <= 168) return CM.ROAD;
        if (r <= 236) {
            // Plaza: two dashed rings, radial lines and flagstone bands.
            if (Math.abs(r - 190) < 0.6 || Math.abs(r - 224) < 0.6) {
                return dash(ang * r) ? CM.CHANNEL : CM.TRIM;
            }
            // The offset to the nearest multiple of π/8 gives 16 radial lines; |sin(off)|·r is the
            // perpendicular distance to that line.
            double off = CM.wrap(ang - Math.round(ang / (Math.PI / 8))
                    * (Math.PI / 8));
            if (Math.abs(Math.sin(off)) * r < 0.7) return CM.TRIM;
            // Four-block bands from r 168: every fourth is trim, the rest alternate road and
            // blackstone; at r 181 the band is 3, so trim.
            int band = (int) Math.floor((r - 168) / 4.0);
            return band % 4 == 3 ? CM.TRIM
                    : band % 2 == 0 ? CM.ROAD : CM.BLACKSTONE;
        }
        if (ad < 11.5) {
            if (ad < 0.6) return dash(r) ? CM.CHANNEL : CM.TRIM;
            if (Math.abs(ad - 7) < 0.55) return CM.TRIM; // lanes
            return ad > 10.3 ? CM.TRIM : CM.ROAD;
        }
        if (onRingRoad(r)) {
            double mid = r > 540 ? 548 : r > 400 ? 408 : 244;
            double off = Math.abs(r - mid);
            return off < 0.6 ? (dash(ang * r) ? CM.CHANNEL : CM.TRIM)
                    : off > 6.8 ? CM.TRIM : CM.ROAD;
        }
        if (ChronopolisSite.inParade(u, v)) {
            // Parade: lined 24-block cells with chequered fields between.
            int iu = (int) Math.floor(u) + 12, iv = (int) Math.floor(v);
            boolean cu = Math.floorMod(iu, 24) == 0, cv = Math.floorMod(iv, 24) == 0;
            if (!cu && !cv) {
                // Cell interiors are chequered in 12-block squares.
                return ((Math.floorDiv(iu, 12) + Math.floorDiv(iv, 12)) % 2 == 0)
                        ? CM.BLACKSTONE : CM.ROAD;
            }
            // Every other cell line carries a dashed lane.
            boolean lane = cu ? Math.floorMod(iu, 48) == 0 : Math.floorMod(iv, 48) == 0;
            return (cu && cv) || !lane ? CM.TRIM
                    : dash(cu ? v : u) ? CM.CHANNEL : CM.TRIM;
        }
        if (ChronopolisSite.inField(u, v)) {
            // Three circular pitches, each ringed by a dashed track.
            double fu = Math.abs(u);
            for (int k = 0; k < 3; k++) {
                double cf = 282 + k * 46;
                double d = Math.hypot(fu - cf, v);
                if (Math.abs(d - 17) < 0.7) return dash(Math.atan2(v, fu - cf) * 17)
                        ? CM.CHANNEL : CM.TRIM;
                if (d < 17) {
                    boolean kick = Math.min(Math.abs(fu - cf), Math.abs(v)) < 0.7 && d > 3;
                    return kick ? CM.TRIM
                            : d < 1.5 ? CM.AMBER : CM.BLACKSTONE;
                }
            }
            return CM.ROAD2;
        }
        // From r 603 to the wall the deck is plain, so it meets the wall ring flush.
        if (r >= 603) return CM.ROAD2;   // flush to the wall ring
        // Plates on an 8-block grid with trim joints and a rare lit seam.
        int gx = Math.floorMod(x, 8), gz = Math.floorMod(z, 8);
        if (gx == 0 || gz == 0) {
            return CM.h(x >> 3, z >> 3, 80) < 0.015 && (gx != gz)
                    && dash(x + z) ? CM.CHANNEL : CM.TRIM;
        }
        return CM.h(x >> 2, z >> 2, 81) < 0.5
                ? CM.ROAD2 : CM.DEEP_BRICK;
    }

}
