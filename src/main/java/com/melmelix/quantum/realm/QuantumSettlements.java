/*
 * Decides where the realm's towns stand and builds them, using only hashes of world coordinates.
 * Faction hubs come from the fixed city list and are built once, lazily, into a shared array.
 * Hamlets come from a 620-block lattice: each cell is hashed to decide whether it holds a town
 * and, if so, its position, size and faction, and the answer is memoized per cell. Each Site plans
 * its buildings, chests and folk spots when constructed. Terrain generation then calls flatten to
 * grade ground toward each town's deck, and build to stamp streets, walls, buildings and chests
 * into one 16x16 chunk at a time.
 */
package com.melmelix.quantum.realm;

import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Towns of the Quantum realm: the three factions' settlements.
 *
 * The faction hubs ({@link QuantumLayout#CITIES}) are walled cities; further {@code settlement(gx,gz)}
 * sites (one possible hamlet per lattice cell) fill the world with smaller towns.
 *
 * The {@link QuantumRegion} under a site picks its faction — see {@link #factionOf}.
 *
 * Each town is flattened to its own deck height and stamped with faction-specific buildings.
 */
public final class QuantumSettlements {

    /** The town lattice — one slot per {@value} blocks. */
    public static final int CELL = 620;

    // ---------- the plan palette ----------
    static final int HUT       = 0;   // cap-hut (Lumari) / facet-tower (Spindle) / shack (Scrapjaw)
    static final int CENTRE    = 1;   // focusing-spire / spore-frame / bonfire (per faction)
    static final int STALL     = 2;   // market stall
    static final int TOWER     = 3;   // watchtower (Scrapjaw)
    /**
     * The hub centrepiece. plan gives one to each city and none to a hamlet, and each faction
     * builder draws it differently.
     */
    static final int LANDMARK  = 4;

    /** A planned structure: what, where (block centre), which way its door faces, how big. */
    public record Piece(int kind, int x, int y, int z, double door, int size, int height, long seed) {}

    /** One town: plan, chests, folk spots, its faction. Immutable & deterministic. */
    public static final class Site {
        /**
         * Always "settlement" for hamlets; hubs carry the city id from the layout.
         */
        public final String id;
        public final QuantumLayout.Faction faction;
        public final boolean city;             // a faction hub (walls, bigger) vs a hamlet
        public final int x, z, r;              // centre, pad radius
        public final int deck;                 // its deck: flat pad height, paths, foundations all here
        /**
         * Hubs get 16400 plus their list index, and hamlets mix their lattice coordinates. Every
         * planning hash and piece seed is derived from this value, so a given site always plans
         * the same way.
         */
        public final long seed;
        public final List<Piece> pieces;
        /**
         * The fourth entry is 0 for chests planned from buildings and 1 for the two landmark
         * chests.
         */
        public final List<int[]> chests;       // x,y,z, kind
        public final List<int[]> folk;         // x,y,z

        /**
         * plan runs only after every field it reads (centre, radius, deck, city, faction, seed)
         * has been assigned; calling it earlier would see zeros and a null faction. The lists are
         * then wrapped read-only, so no caller can change the plan of a cached site.
         */
        Site(final String id, final QuantumLayout.Faction f, final boolean city, final int x, final int z,
             final int r, final int deck, final long seed) {
            this.id = id; this.faction = f; this.city = city; this.x = x; this.z = z; this.r = r;
            this.deck = deck; this.seed = seed;
            final List<Piece> p = new ArrayList<>();
            final List<int[]> ch = new ArrayList<>(), fk = new ArrayList<>();
            plan(this, p, ch, fk);
            this.pieces = Collections.unmodifiableList(p);
            this.chests = Collections.unmodifiableList(ch);
            this.folk = Collections.unmodifiableList(fk);
        }
    }

    private QuantumSettlements() {}

    /**
     * Callers treat the result as a fraction between 0 and 1: they compare it with thresholds or
     * scale it by a span. Each call site uses its own salt, so draws for position, size, faction
     * and so on differ even within one cell.
     */
    private static double unitHash(final long cellX, final long cellZ, final long salt) {
        return RealmNoise.hash(cellX, cellZ, salt);
    }

    // ---------- cells ----------
    private static final Map<Long, Object> CELLS = new ConcurrentHashMap<>();
    /**
     * Sentinel stored for cells that hold no town, so a negative answer is cached too. A stored
     * null could not be told apart from a missing key by get.
     */
    private static final Object NONE = new Object();
    /**
     * Filled lazily by cities(). It is volatile so that the double-checked read below sees a fully
     * built array.
     */
    private static volatile Site[] cities;

    /**
     * Double-checked lazy initialisation: the unlocked read serves the common case, and the second
     * read under the class lock stops two threads from both building the hubs. The field is
     * assigned only after every slot is filled. Callers receive the shared array itself, not a
     * copy.
     */
    public static Site[] cities() {
        Site[] c = cities;
        if (c == null) synchronized (QuantumSettlements.class) {
            if ((c = cities) == null) {
                c = new Site[QuantumLayout.CITIES.length];
                for (int i = 0; i < c.length; i++) {
                    final QuantumLayout.City q = QuantumLayout.CITIES[i];
                    // Hub seeds are 16400 plus the index, so the third hub gets 16402. Its deck is
                    // sampled from the raw ground at its centre.
                    c[i] = new Site(q.id(), q.faction(), true, q.x(), q.z(), q.r(),
                            deck(q.x(), q.z()), 16400 + i);
                }
                cities = c;
            }
        }
        return c;
    }

    /** A town's pad height: the raw ground under its centre. */
    private static int deck(final int x, final int z) {
        // Uses the ground before any flattening and rounds it to the nearest block, so 63.5
        // becomes 64. Sampling the unflattened height keeps a town's deck from depending on its
        // own grading.
        return (int) Math.round(QuantumShape.rawGround(QuantumRegions.weights(x, z), x, z));
    }

    /** The settlement in lattice cell (gx,gz), or null. Results are cached per cell. */
    public static Site settlement(int gx, int gz) {
        // Packs gx into the high 32 bits and gz's bits into the low 32. The mask stops a negative
        // gz from sign-extending over gx. For example, (1,-1) packs to 0x00000001FFFFFFFF; without
        // the mask it would be 0xFFFFFFFEFFFFFFFF.
        long key = ((long) gx << 32) ^ (gz & 0xffffffffL);
        Object o = CELLS.get(key);
        // Two threads can both miss and both run make; the later put then overwrites the earlier
        // entry, so the race costs only duplicate work.
        if (o == null) {
            o = make(gx, gz);
            if (o == null) o = NONE;
            // Bound the cache size.
            if (CELLS.size() > 4096) CELLS.clear();
            CELLS.put(key, o);
        }
        // Converts the sentinel back to null for callers.
        return o == NONE ? null : (Site) o;
    }

    /**
     * Returns null at the first test that fails, running the cheap per-cell hashes before the
     * world queries.
     */
    private static Site make(final int gx, final int gz) {
        // A cell keeps its town only when this hash is at most 0.42.
        if (unitHash(gx, gz, 16300) > 0.42) return null;                      // only some cells hold a town
        // The centre lies between 40 and CELL-40 blocks into the cell, which keeps a 40-block
        // margin from each edge. For example, cell gx=2 with hash 0.5 gives 1240 + 40 + 270 =
        // 1550.
        final int x = gx * CELL + 40 + (int) (unitHash(gx, gz, 16301) * (CELL - 80));
        final int z = gz * CELL + 40 + (int) (unitHash(gx, gz, 16302) * (CELL - 80));
        final int r = 18 + (int) (unitHash(gx, gz, 16303) * 10);              // 18–27 block pad radius
        // The squares are computed in double, so large coordinates cannot overflow int here.
        if (x * (double) x + z * (double) z < 1100 * 1100) return null;      // not near the origin
        if (QuantumLayout.chronoDist(x, z) < 1258) return null;
        // The hub, outskirts and trail tests each widen the pad radius by a buffer, so the new pad
        // keeps at least that many blocks of clearance.
        if (QuantumLayout.cityAt(x, z, r + 160) != null) return null;        // not near a hub
        if (QuantumOutskirts.siteNear(x, z, r + 160)) return null;           // keep clear of outskirts sites
        if (TrailSites.nearBuilt(x, z, r + 100)) return null;                // and of trail sites
        if (QuantumRegions.dominance(x, z) < 0.75) return null;               // borderlands are not built
        // The roll only matters for the two shared border regions in factionOf; any other region
        // ignores it.
        final QuantumLayout.Faction f = factionOf(QuantumRegions.at(x, z), unitHash(gx, gz, 16304));
        if (f == null) return null;
        // A town must be on land (no sea within its ring).
        final int sea = QuantumRegion.PROBABILITY_SEA.ordinal();
        for (int i = 0; i < 6; i++) {
            final double a = 2 * Math.PI * i / 6;
            if (QuantumRegions.weights(x + Math.cos(a) * (r + 16), z + Math.sin(a) * (r + 16))[sea] > 0.01f) return null;
        }
        // The seed multiplies the two cell coordinates by large constants and XORs them, so cell
        // (1,0) gets 73856093.
        return new Site("settlement", f, false, x, z, r, deck(x, z), gx * 73856093L ^ gz * 19349663L);
    }

    /**
     * The faction that settles a region; border regions split between two factions by {@code roll}.
     * Returns null where no faction settles.
     */
    static QuantumLayout.Faction factionOf(final QuantumRegion r, final double roll) {
        // Four regions map to each faction. SHARDWOOD and AMBER_HOLLOWS split on roll < 0.5, and
        // every other region yields null, which make treats as no town.
        return switch (r) {
            case PRISMATIC_PLAIN, SPORE_MEADOW, STILL_HOUR, GILDED_GROVE -> QuantumLayout.Faction.LUMARI;
            case QUICKSTEP_FLATS, GALE_REACH, LATTICE_VOID, TIDAL_EXPANSE -> QuantumLayout.Faction.SPINDLE;
            case SCARLET_WASTES, SHATTERED_REACH, AMBER_TENDRILS, GRAVEWELL -> QuantumLayout.Faction.SCRAPJAW;
            case SHARDWOOD     -> roll < 0.5 ? QuantumLayout.Faction.LUMARI : QuantumLayout.Faction.SPINDLE;
            case AMBER_HOLLOWS -> roll < 0.5 ? QuantumLayout.Faction.SPINDLE : QuantumLayout.Faction.SCRAPJAW;
            default -> null;
        };
    }

    /** Town sites whose pad reaches within {@code margin} of (x,z). */
    public static List<Site> sitesNear(final double x, final double z, final double margin) {
        // Checks every hub first, then the 3x3 lattice cells around (x,z).
        final List<Site> out = new ArrayList<>(2);
        // Distance is measured from (x,z) itself, with no half-block offset, and compared with pad
        // radius plus margin.
        for (final Site s : cities()) if (Math.hypot(x - s.x, z - s.z) < s.r + margin) out.add(s);
        // Floor division keeps negative coordinates in the correct cell, so x = -10 maps to cell
        // -1 rather than 0. A hamlet two cells away has its centre at least 660 blocks off,
        // because of the 40-block edge margin, so the 3x3 scan finds every pad whose radius plus
        // margin is under 660.
        final int gx = (int) Math.floor(x / (double) CELL), gz = (int) Math.floor(z / (double) CELL);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                final Site s = settlement(gx + i, gz + j);
                if (s != null && Math.hypot(x - s.x, z - s.z) < s.r + margin) out.add(s);
            }
        }
        return out;
    }

    /** Inside any hamlet's pad+margin. */
    public static boolean padNear(final double x, final double z, final double margin) {
        // Inside 1000 blocks of the origin this answers false without touching the cell cache.
        // make places no hamlet centre within 1100 of the origin. Only hamlets are tested here,
        // not hubs.
        if (x * x + z * z < 1000 * 1000) return false;
        final int gx = (int) Math.floor(x / (double) CELL), gz = (int) Math.floor(z / (double) CELL);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                final Site s = settlement(gx + i, gz + j);
                if (s != null && Math.hypot(x - s.x, z - s.z) < s.r + margin) return true;
            }
        }
        return false;
    }

    // ---------- terrain grading ----------

    /**
     * Blends the ground height {@code g} toward the deck of any hub or hamlet nearby, so each town
     * sits on a flat pad that eases back into the surrounding terrain.
     */
    static double flatten(final double g, final int x, final int z) {
        // Hubs are handled first. Each layout city is matched to its built Site by centre
        // coordinates to read its deck.
        double v = g;
        for (final QuantumLayout.City c : QuantumLayout.CITIES) {
            // Adding 0.5 measures from the centre of the block column.
            final double d = Math.hypot(x + 0.5 - c.x(), z + 0.5 - c.z());
            if (d < c.r() + 24) for (final Site s : cities())
                if (s.x == c.x() && s.z == c.z()) {
                    // The hub blend only applies inside r+24. t is 1 minus smooth over the band
                    // from r+1 to r+24.
                    final double t = 1 - QuantumRegions.smooth(c.r() + 1, c.r() + 24, d);
                    // v moves the fraction t of the way toward the deck: t=1 sets it to the deck
                    // and t=0 leaves it unchanged. Blends apply one after another, so where two
                    // towns overlap, the later town blends from the value the earlier one already
                    // adjusted.
                    v += (s.deck - v) * t;
                }
        }
        // Skips hamlet lookups near the origin, using the same 1000-block cutoff as padNear.
        if (x * (double) x + z * (double) z < 1000 * 1000) return v;
        // Math.floorDiv gives the same cell as the Math.floor division in sitesNear and padNear,
        // including for negative coordinates.
        final int gx = Math.floorDiv(x, CELL), gz = Math.floorDiv(z, CELL);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                final Site s = settlement(gx + i, gz + j);
                if (s == null) continue;
                final double d = Math.hypot(x + 0.5 - s.x, z + 0.5 - s.z);
                // A hamlet's grading band is 12 blocks wide and starts at the pad edge, narrower
                // than a hub's band from r+1 to r+24.
                if (d < s.r + 12) {
                    final double t = 1 - QuantumRegions.smooth(s.r, s.r + 12, d);
                    v += (s.deck - v) * t;
                }
            }
        }
        return v;
    }

    // ---------- plan ----------

    private static void plan(final Site s, final List<Piece> p, final List<int[]> chests, final List<int[]> folk) {
        // Every piece stands one block above the deck, and chests and folk spots take their y from
        // the pieces.
        final int y = s.deck + 1;
        if (s.city) {
            // The landmark gets size and height 0; its builders use fixed dimensions instead.
            p.add(new Piece(LANDMARK, s.x, y, s.z, 0, 0, 0, s.seed * 31 + 1));
            // Building counts per ring grow with the radius but never fall below 6 inner and 9
            // outer. For example, r=80 gives 10 and 16, and r=30 gives the minimums.
            final int ringA = Math.max(6, (int) (s.r * 0.13)), ringB = Math.max(9, (int) (s.r * 0.2));
            for (int ring = 0; ring < 2; ring++) {
                final int n = ring == 0 ? ringA : ringB;
                // The inner ring sits at 0.42 r and the outer at 0.74 r. Both lie inside the wall
                // at r and away from the ring road at 0.58 r.
                final double rad = s.r * (ring == 0 ? 0.42 : 0.74);
                for (int i = 0; i < n; i++) {
                    // The half-step offset, plus 0.3 rad on the outer ring, staggers the two
                    // rings' buildings.
                    final double a = 2 * Math.PI * (i + 0.5) / n + ring * 0.3;
                    // Leave the compass streets clear.
                    final double m = Math.abs(((a % (Math.PI / 2) + Math.PI / 2) % (Math.PI / 2)) - Math.PI / 4);
                    if (m > Math.PI / 4 - 0.16) continue;
                    // The seed is unique per ring and slot, and it drives the kind, size, height
                    // and dressing draws below.
                    final long seed = s.seed * 977 + ring * 131 + i;
                    final int bx = (int) Math.round(s.x + Math.cos(a) * rad);
                    final int bz = (int) Math.round(s.z + Math.sin(a) * rad);
                    // A slot becomes a stall with chance 0.25 on the inner ring or 0.15 on the
                    // outer. Failing that, a Scrapjaw slot becomes a watchtower on a 0.20 draw,
                    // and every other slot becomes a hut.
                    final int kind = unitHash(seed, 1, 16310) < (ring == 0 ? 0.25 : 0.15) ? STALL
                            : s.faction == QuantumLayout.Faction.SCRAPJAW && unitHash(seed, 2, 16311) < 0.20 ? TOWER : HUT;
                    // The door angle is the building's outward bearing from the town centre;
                    // doorway and shack both turn this into a gap facing back toward the centre.
                    p.add(piece(s, kind, bx, y, bz, a, seed, true));
                }
            }
        } else {
            // A hamlet's centre piece sits exactly at the site centre and is drawn per faction as
            // a spire, frame or bonfire.
            p.add(new Piece(CENTRE, s.x, y, s.z, 0, 0, 0, s.seed * 31 + 2));
            // Three buildings plus up to three more, depending on the hash.
            final int n = 3 + (int) (unitHash(s.seed, 3, 16312) * 4);
            final double off = unitHash(s.seed, 4, 16313) * Math.PI * 2;
            for (int i = 0; i < n; i++) {
                // Buildings are evenly spread from a random starting angle, each jittered by up to
                // 0.25 rad either way.
                final double a = off + 2 * Math.PI * i / n + (unitHash(s.seed, i, 16314) - 0.5) * 0.5;
                // Buildings stand at 0.55 to 0.70 of the pad radius, inside the pad but clear of
                // the central plaza.
                final double rad = s.r * (0.55 + unitHash(s.seed, i, 16315) * 0.15);
                final long seed = s.seed * 977 + i;
                final int bx = (int) Math.round(s.x + Math.cos(a) * rad);
                final int bz = (int) Math.round(s.z + Math.sin(a) * rad);
                // In a Scrapjaw hamlet the first building is always a watchtower.
                final int kind = i == 0 && s.faction == QuantumLayout.Faction.SCRAPJAW ? TOWER
                        : unitHash(seed, 5, 16316) < 0.20 ? STALL : HUT;
                p.add(piece(s, kind, bx, y, bz, a, seed, false));
            }
        }
        // Dressing from the buildings: chests and folk spots.
        for (final Piece q : p) {
            // Unit vector of the outward door bearing. Adding it moves away from the town centre;
            // subtracting it moves toward the door side.
            final double dx = Math.cos(q.door), dz = Math.sin(q.door);
            switch (q.kind) {
                case HUT -> {
                    // 70% of huts get a chest at the wall on the side away from the door.
                    if (unitHash(q.seed, 7, 16317) < 0.7)
                        chests.add(new int[]{ q.x + (int) Math.round(dx * (q.size - 1)), q.y, q.z + (int) Math.round(dz * (q.size - 1)), 0 });
                    // One folk spot in every hut. Half the huts add a second one size+2 blocks
                    // out, in front of the door.
                    folk.add(new int[]{ q.x, q.y, q.z });
                    if (unitHash(q.seed, 8, 16318) < 0.5)
                        folk.add(new int[]{ q.x - (int) Math.round(dx * (q.size + 2)), q.y, q.z - (int) Math.round(dz * (q.size + 2)) });
                }
                case CENTRE -> {
                    // Three folk spots 5 blocks from the centre piece, 120 degrees apart.
                    for (int i = 0; i < 3; i++) {
                        final double a = 2 * Math.PI * i / 3 + 0.4;
                        folk.add(new int[]{ q.x + (int) Math.round(Math.cos(a) * 5), q.y, q.z + (int) Math.round(Math.sin(a) * 5) });
                    }
                }
                case STALL -> {
                    chests.add(new int[]{ q.x, q.y, q.z, 0 });                 // behind the counter
                    // The stall keeper's spot is 3 blocks toward the town centre from the stall.
                    folk.add(new int[]{ q.x - (int) Math.round(dx * 3), q.y, q.z - (int) Math.round(dz * 3) });
                }
                case TOWER -> {
                    // The platform deck is at height, so the chest and the lookout's spot sit one
                    // block above it.
                    chests.add(new int[]{ q.x, q.y + q.height + 1, q.z, 0 });   // the lookout's coffer
                    folk.add(new int[]{ q.x + 1, q.y + q.height + 1, q.z });
                    folk.add(new int[]{ q.x - (int) Math.round(dx * 3), q.y, q.z - (int) Math.round(dz * 3) });
                }
                case LANDMARK -> {
                    // Scrapjaw landmark chests land at offsets (+6,-6) and (-6,+6). Other factions
                    // put them at (+2,+2) and (-2,-2). Both are tagged kind 1.
                    final int o = s.faction == QuantumLayout.Faction.SCRAPJAW ? 6 : 2;
                    chests.add(new int[]{ q.x + o, q.y, q.z - (s.faction == QuantumLayout.Faction.SCRAPJAW ? o : -o), 1 });
                    chests.add(new int[]{ q.x - o, q.y, q.z + (s.faction == QuantumLayout.Faction.SCRAPJAW ? o : -o), 1 });
                    for (int i = 0; i < 6; i++) {
                        // Six folk spots at a quarter of the radius around the landmark.
                        final double a = 2 * Math.PI * i / 6 + 0.2, rr = s.r * 0.25;
                        folk.add(new int[]{ q.x + (int) Math.round(Math.cos(a) * rr), q.y, q.z + (int) Math.round(Math.sin(a) * rr) });
                    }
                    // Four folk spots on the compass axes, 5 blocks inside the wall, where the
                    // compass streets run.
                    for (int i = 0; i < 4; i++) {
                        final double a = Math.PI / 2 * i;
                        folk.add(new int[]{ q.x + (int) Math.round(Math.cos(a) * (s.r - 5)), q.y, q.z + (int) Math.round(Math.sin(a) * (s.r - 5)) });
                    }
                }
            }
        }
    }

    private static Piece piece(final Site s, final int kind, final int bx, final int y, final int bz,
                               final double a, final long seed, final boolean city) {
        // Size is 3 or 4; Lumari get one more inside a city. The switch covers every faction, so
        // it needs no default.
        final int size = switch (s.faction) {
            case LUMARI  -> 3 + (int) (unitHash(seed, 9, 16319) * 2) + (city ? 1 : 0);
            case SPINDLE -> 3 + (int) (unitHash(seed, 9, 16319) * 2);
            case SCRAPJAW -> 3 + (int) (unitHash(seed, 9, 16319) * 2);
        };
        // Towers are 8 to 11 tall, Spindle huts 6 to 11, other huts 4, and every other kind 3.
        final int height = switch (kind) {
            case TOWER -> 8 + (int) (unitHash(seed, 10, 16320) * 4);
            case HUT   -> s.faction == QuantumLayout.Faction.SPINDLE ? 6 + (int) (unitHash(seed, 10, 16320) * 6) : 4;
            default    -> 3;
        };
        return new Piece(kind, bx, y, bz, a, size, height, seed);
    }

    // ---------- build ----------

    /** Stamps streets, walls, buildings and chests of every town overlapping this chunk. */
    static void build(final byte[] blocks, final int x0, final int z0, final int[] ground) {
        // A 30-block margin around the chunk centre more than covers the chunk's half-diagonal of
        // about 11.3 blocks.
        final double cx = x0 + 8, cz = z0 + 8;
        for (final Site s : sitesNear(cx, cz, 30)) {
            // Skips sites whose pad, plus 4 blocks, misses the chunk's x0..x0+15 and z0..z0+15
            // box.
            if (s.x + s.r + 4 < x0 || s.x - s.r - 4 > x0 + 15 || s.z + s.r + 4 < z0 || s.z - s.r - 4 > z0 + 15) continue;
            // Streets go down before the buildings, so the buildings' clearing and walls overwrite
            // the paving where they overlap.
            streets(blocks, x0, z0, s);
            if (s.city) walls(blocks, x0, z0, s);
            for (final Piece q : s.pieces) {
                // Landmark pieces have size 0, so they get a fixed 24-block reach instead of
                // size+4.
                final int reach = q.kind == LANDMARK ? 24 : q.size + 4;
                if (q.x + reach < x0 || q.x - reach > x0 + 15 || q.z + reach < z0 || q.z - reach > z0 + 15) continue;
                switch (s.faction) {
                    case LUMARI  -> lumari(blocks, x0, z0, s, q);
                    case SPINDLE -> spindle(blocks, x0, z0, s, q);
                    case SCRAPJAW -> scrapjaw(blocks, x0, z0, s, q);
                }
            }
            // Chests are placed after every building of the site, so the building passes cannot
            // overwrite them.
            for (final int[] ch : s.chests) QuantumShape.set(blocks, ch[0] - x0, ch[1], ch[2] - z0, 42); // chest
        }
    }

    /**
     * Turns world coordinates into chunk-local ones before writing.
     */
    private static void set(final byte[] blocks, final int x0, final int z0,
                            final int x, final int y, final int z, final int code) {
        QuantumShape.set(blocks, x - x0, y, z - z0, code);
    }

    /** The block code each faction paves its streets with. */
    private static int pathCode(final QuantumLayout.Faction f) {
        return switch (f) {
            case LUMARI  -> 28;
            case SPINDLE -> 15;
            case SCRAPJAW -> 51;
        };
    }

    /** The roads: plaza, compass streets and ring road in a city, spokes to each building in a hamlet.
     *  Low cover over the pad is cleared too. */
    private static void streets(final byte[] blocks, final int x0, final int z0, final Site s) {
        // Paving lies at the deck level itself, one block under the pieces' floor.
        final int code = pathCode(s.faction);
        final int g = s.deck;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                final int x = x0 + lx, z = z0 + lz;
                final double dx = x + 0.5 - s.x, dz = z + 0.5 - s.z;
                final double d = Math.hypot(dx, dz);
                // Only columns inside the pad radius are touched.
                if (d > s.r) continue;
                // The plaza is a disc of radius 9 in a city and 5 in a hamlet.
                boolean path = d < (s.city ? 9 : 5);                                  // the central plaza
                if (s.city) {
                    // Because of the +0.5 offset, |dx| < 2.5 selects the five columns from
                    // centre-2 to centre+2.
                    path |= Math.abs(dx) < 2.5 || Math.abs(dz) < 2.5;                // the compass streets
                    // The ring road is the band within 1.6 blocks of 0.58 r.
                    path |= Math.abs(d - s.r * 0.58) < 1.6;                          // and the ring road
                } else {
                    // hamlet: paths fan from the centre to every building
                    for (final Piece q : s.pieces) {
                        if (q.kind == CENTRE) continue;
                        final double px = q.x - s.x, pz = q.z - s.z, len = Math.hypot(px, pz);
                        // t is the column's projection along the spoke from the centre to the
                        // building, as a fraction of the spoke length. A column is paved when t is
                        // strictly between 0 and 1 and its perpendicular distance is under 1. For
                        // example, a building at (10,0) and a column at (4.5,0.5) give t=0.45 and
                        // distance 0.5, so it is paved.
                        final double t = (dx * px + dz * pz) / (len * len);
                        if (t > 0 && t < 1 && Math.abs(dx * pz - dz * px) / len < 1.0) path = true;
                    }
                }
                // Columns where the hash is 0.9 or more stay unpaved.
                if (path && RealmNoise.hash(x, z, 16330) < 0.9) set(blocks, x0, z0, x, g, z, code);
                // This clearing runs on every pad column, paved or not, for the three blocks above
                // the deck.
                for (int y = g + 1; y <= g + 3; y++) {
                    // clear certain blocks just above the pad
                    final int k = QuantumShape.get(blocks, lx, y, lz);
                    if (k == 34 || k == 38 || k == 36 || k == 2) QuantumShape.set(blocks, lx, y, lz, 0);
                }
            }
        }
    }

    /** The ring wall of a city, with compass gates and towers, styled per faction. */
    private static void walls(final byte[] blocks, final int x0, final int z0, final Site s) {
        final int g = s.deck;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                final int x = x0 + lx, z = z0 + lz;
                final double dx = x + 0.5 - s.x, dz = z + 0.5 - s.z;
                final double d = Math.hypot(dx, dz);
                // Only columns within 1.2 blocks of the pad radius form the wall.
                if (Math.abs(d - s.r) > 1.2) continue;
                // Gates occupy the columns within 3 blocks of either compass axis.
                final boolean gate = Math.abs(dx) < 3.0 || Math.abs(dz) < 3.0;   // the compass gates
                final double ang = Math.atan2(dz, dx);
                // towerA is the angular distance to the nearest multiple of π/4, folded for
                // negative angles. Multiplied by r it becomes arc length. Any column within 2.6
                // blocks of arc from an axis mark lies inside a gate, so towers only rise at the
                // four diagonals.
                final double towerA = Math.abs(((ang + Math.PI / 8) % (Math.PI / 4) + Math.PI / 4) % (Math.PI / 4) - Math.PI / 8);
                final boolean tower = towerA * s.r < 2.6 && !gate;               // towers every eighth of the ring
                switch (s.faction) {
                    case LUMARI -> {
                        final int hgt = tower ? 6 : 3;
                        if (gate) {
                            // an open arch: the middle stays clear, pillars at its sides
                            if (Math.abs(dx) <= 2.0 || Math.abs(dz) <= 2.0) continue;
                            // The top block differs from the pillar blocks below it.
                            for (int y = 1; y <= 4; y++) set(blocks, x0, z0, x, g + y, z, y == 4 ? 46 : 24);
                        } else {
                            for (int y = 1; y <= hgt; y++)
                                set(blocks, x0, z0, x, g + y, z, tower && y == hgt ? 46 : y == hgt ? 25 : 24);
                        }
                    }
                    case SPINDLE -> {
                        final int hgt = tower ? 10 : 5;
                        if (gate) {
                            // a lintel over the gap
                            set(blocks, x0, z0, x, g + 6, z, 15);
                            set(blocks, x0, z0, x, g + 7, z, 2);
                        } else {
                            // Spindle wall tops alternate by block parity, which crenellates the
                            // rim. On towers the third block up uses a different code.
                            for (int y = 1; y <= hgt; y++)
                                set(blocks, x0, z0, x, g + y, z, y == hgt ? ((x + z & 1) == 0 ? 2 : 0)
                                        : (y == 3 && tower ? 45 : 15));
                        }
                    }
                    case SCRAPJAW -> {
                        final int hgt = tower ? 11 : 7;
                        if (gate) {
                            // a lintel over the gap
                            set(blocks, x0, z0, x, g + 7, z, 40);
                            set(blocks, x0, z0, x, g + 8, z, 44);
                        } else {
                            for (int y = 1; y <= hgt; y++) {
                                // Scrapjaw tops alternate by parity. Lower courses are picked by
                                // arithmetic patterns on x and z.
                                final int code = y == hgt ? ((x + z & 1) == 0 ? 49 : 43)  // crenellated top
                                        : (y == 4 && (x + z) % 4 == 0 ? 43 : tower && y == hgt - 1 ? 48
                                        : ((x * 7 + z * 3) % 5 == 0 ? 6 : 40));
                                set(blocks, x0, z0, x, g + y, z, code);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Clear a cylinder of radius {@code r} and height {@code h} starting at {@code y0}. */
    private static void clearCyl(final byte[] blocks, final int x0, final int z0, final int cx, final int y0,
                                 final int cz, final double r, final int h) {
        // Every column within radius r is emptied from y0 for h blocks.
        final int ir = (int) Math.ceil(r);
        for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
            if (dx * dx + dz * dz <= r * r) for (int y = 0; y < h; y++) set(blocks, x0, z0, cx + dx, y0 + y, cz + dz, 0);
        }
    }

    /** Is this ring column inside the door gap of a building whose door angle is {@code door}? */
    private static boolean doorway(final int dx, final int dz, final double door, final double r) {
        // Compares the column's bearing from the building centre with door+π, wrapped into [-π, π]
        // through atan2 of sine and cosine. Multiplying by r turns that angle into arc length, so
        // the gap spans under 1.1 blocks on either side. Since door points outward, the gap faces
        // the town centre.
        final double a = Math.atan2(dz, dx);
        final double toward = door + Math.PI;
        final double diff = Math.abs(Math.atan2(Math.sin(a - toward), Math.cos(a - toward)));
        return diff * r < 1.1;                                                   // about two blocks of arc
    }

    // ---------- the Lumari ----------

    private static void lumari(final byte[] blocks, final int x0, final int z0, final Site s, final Piece q) {
        switch (q.kind) {
            // The hut radius is size + 0.5, so size 4 gives 4.5.
            case HUT -> capHut(blocks, x0, z0, q.x, q.y, q.z, q.size + 0.5, q.door, q.seed);
            case CENTRE -> {
                // the focusing spire: a column with four arms over a ring dais
                for (int y = 0; y < 7; y++) set(blocks, x0, z0, q.x, q.y + y, q.z, 24);
                for (int i = 0; i < 4; i++) {
                    final int dx = i == 0 ? 1 : i == 1 ? -1 : 0, dz = i == 2 ? 1 : i == 3 ? -1 : 0;
                    set(blocks, x0, z0, q.x + dx, q.y + 6, q.z + dz, 24);
                    set(blocks, x0, z0, q.x + dx * 2, q.y + 6, q.z + dz * 2, 24);
                    set(blocks, x0, z0, q.x + dx * 2, q.y + 5, q.z + dz * 2, 46);   // lights hanging from the arms
                }
                set(blocks, x0, z0, q.x, q.y + 7, q.z, 46);                        // and the cap
                for (int i = 0; i < 16; i++) {
                    final double a = 2 * Math.PI * i / 16;
                    set(blocks, x0, z0, q.x + (int) Math.round(Math.cos(a) * 3.6), q.y,
                            q.z + (int) Math.round(Math.sin(a) * 3.6), 25);        // dais ring
                }
            }
            case STALL -> stall(blocks, x0, z0, q, 24, 25, 46);
            case LANDMARK -> {
                // the court: a ring of pillars and a central spire under a large cap
                final int top = 14;
                final double R = 12;
                // Clears the court, radius 12 and 12 high, before anything is placed.
                clearCyl(blocks, x0, z0, q.x, q.y, q.z, R, 12);
                for (int i = 0; i < 10; i++) {                                     // pillar ring
                    final double a = 2 * Math.PI * i / 10;
                    // Ten pillars on a 9-block circle, each two columns wide along x and 9 high.
                    final int px = q.x + (int) Math.round(Math.cos(a) * 9), pz = q.z + (int) Math.round(Math.sin(a) * 9);
                    for (int y = 0; y < 9; y++) {
                        set(blocks, x0, z0, px, q.y + y, pz, 24);
                        set(blocks, x0, z0, px + 1, q.y + y, pz, 24);
                    }
                }
                for (int y = 0; y < top; y++) {                                    // central spire, hollow at its foot
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                        // The spire is 3x3 and 14 high; its centre column is left open below y=3.
                        if (y >= 3 || Math.abs(dx) + Math.abs(dz) != 0) set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, 24);
                    }
                }
                QuantumWilds.glowcap(blocks, x0, z0, q.x, q.y + top - 6, q.z, 1, R + 3, false, false); // the cap
                for (int i = 0; i < 6; i++) {                                      // lights around the spire
                    final double a = 2 * Math.PI * i / 6 + 0.3;
                    final int px = q.x + (int) Math.round(Math.cos(a) * 5), pz = q.z + (int) Math.round(Math.sin(a) * 5);
                    set(blocks, x0, z0, px, q.y + top - 6, pz, 44);
                    set(blocks, x0, z0, px, q.y + top - 7, pz, 46);
                }
                for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) { // the dais
                    // A diamond dais (|dx|+|dz| ≤ 4) replaces the ground layer under the court.
                    if (Math.abs(dx) + Math.abs(dz) <= 4) set(blocks, x0, z0, q.x + dx, q.y - 1, q.z + dz, 26);
                }
            }
        }
    }

    /** Cap-hut: a round wall with a door gap facing {@code door}, a cap on top and a light in the middle. */
    private static void capHut(final byte[] blocks, final int x0, final int z0, final int cx, final int y0,
                               final int cz, final double r, final double door, final long seed) {
        // Scans one block past the wall radius so the whole wall band fits.
        final int ir = (int) Math.ceil(r) + 1;
        // The interior is emptied first, so the wall and floor are placed into air.
        clearCyl(blocks, x0, z0, cx, y0, cz, r + 0.6, 5);
        for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
            final double d = Math.hypot(dx, dz);
            // The wall is the band within 0.55 of the radius; columns inside it get a floor
            // instead.
            if (Math.abs(d - r) < 0.55) {                                         // the wall, doorway cut toward {door}
                final boolean dw = doorway(dx, dz, door, r);
                for (int y = 0; y < 4; y++) {
                    // The doorway leaves the bottom two blocks open and keeps the wall above them.
                    if (dw && y < 2) continue;                                    // walk-in opening
                    // Windows appear at y=1 in columns picked by the (dx + 3dz) % 5 pattern, and
                    // never in the doorway.
                    final boolean window = y == 1 && !dw && (dx + dz * 3) % 5 == 0;
                    set(blocks, x0, z0, cx + dx, y0 + y, cz + dz, window ? 0 : 24);
                }
            } else if (d < r - 0.45) {
                set(blocks, x0, z0, cx + dx, y0 - 1, cz + dz, 28);                // floor
            }
        }
        QuantumWilds.glowcap(blocks, x0, z0, cx, y0 + 3, cz, 0, r + 1.8, false, false); // the cap
        set(blocks, x0, z0, cx, y0 + 3, cz, 46);
        // With chance 0.6, one extra block is placed at floor level next to the centre.
        if (unitHash(seed, 11, 16340) < 0.6)
            set(blocks, x0, z0, cx - (int) Math.round(Math.cos(door) * -1), y0, cz, 52);
    }

    /** A market stall: corner posts, a roof, a lamp and two crates. */
    private static void stall(final byte[] blocks, final int x0, final int z0, final Piece q,
                              final int post, final int roof, final int lamp) {
        // A 5x5 footprint: corner posts three high, the rest emptied, and a full roof at y+3.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            final boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
            for (int y = 0; y < 3; y++) set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, corner ? post : 0);
            set(blocks, x0, z0, q.x + dx, q.y + 3, q.z + dz, roof);
        }
        set(blocks, x0, z0, q.x, q.y + 2, q.z, lamp);
        set(blocks, x0, z0, q.x + 1, q.y, q.z, 50);
        set(blocks, x0, z0, q.x - 1, q.y, q.z, 50);
    }

    // ---------- the Spindle ----------

    private static void spindle(final byte[] blocks, final int x0, final int z0, final Site s, final Piece q) {
        switch (q.kind) {
            case HUT -> facetTower(blocks, x0, z0, q.x, q.y, q.z, q.size + 0.5, q.height, q.door);
            case CENTRE -> {
                // the spore-frame: a thick trunk thinning to a single column, a lamp on top, a ring below
                for (int y = 0; y < 9; y++) {
                    // The trunk is 3x3 for its first five blocks and a single column above.
                    final int r = y < 5 ? 1 : 0;
                    for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                        set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, 2);
                }
                set(blocks, x0, z0, q.x, q.y + 9, q.z, 45);
                // A ring of 20 blocks at radius 4 goes into the ground layer.
                for (int i = 0; i < 20; i++) {
                    final double a = 2 * Math.PI * i / 20;
                    set(blocks, x0, z0, q.x + (int) Math.round(Math.cos(a) * 4), q.y - 1,
                            q.z + (int) Math.round(Math.sin(a) * 4), 3);
                }
            }
            case STALL -> stall(blocks, x0, z0, q, 14, 15, 45);
            case LANDMARK -> {
                // the spire: a 40-tall tapering shell with floors every 8 blocks, a mast and an outer helix
                final int top = 40;
                for (int y = 0; y < top; y++) {
                    // The shell radius shrinks by 0.14 per storey, from 7.5 at the base to about
                    // 2.04 at y=39.
                    final double r = 7.5 - y * 0.14;
                    final int ir = (int) Math.ceil(r);
                    for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
                        // A skewed mix of Manhattan and Chebyshev distance gives the tower its
                        // faceted footprint.
                        final double d = Math.abs(dx) + Math.abs(dz) * 0.9 + Math.max(Math.abs(dx), Math.abs(dz)) * 0.4;
                        if (d > r * 1.25) continue;
                        // The shell is the outer 1.3 units of that distance; everything inside is
                        // air except on floor storeys.
                        final boolean shell = d > r * 1.25 - 1.3;
                        final boolean floor = y % 8 == 0;
                        // Doorways are cut on storeys 1 to 3 wherever a column is within 1 of a
                        // compass axis.
                        final boolean door = y > 0 && y < 4 && (Math.abs(dx) <= 1 || Math.abs(dz) <= 1); // entrances on the cardinals
                        final int code = (shell && !door) ? ((y + (dx & 3)) % 6 < 2 ? 15 : y % 8 == 4 && (dx + dz) % 2 == 0 ? 13 : 2)
                                : floor ? 15 : 0;
                        set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, code);
                    }
                    // The lamp goes on the third storey of each 8-block level, at y = 3, 11, 19
                    // and so on.
                    if (y % 8 == 3) set(blocks, x0, z0, q.x, q.y + y, q.z, 45);       // one lamp per storey
                }
                // An 8-block mast above the top, with a different block at its tip.
                for (int y = top; y < top + 8; y++) set(blocks, x0, z0, q.x, q.y + y, q.z, y == top + 7 ? 45 : 2);
                for (int y = 1; y < top - 2; y++) {                                // the helix
                    // The helix turns 0.5 rad per block up; its radius shrinks from 5.2 but never
                    // drops below 2.0.
                    final double a = y * 0.5;
                    final double r = Math.max(2.0, 5.2 - y * 0.12);
                    set(blocks, x0, z0, q.x + (int) Math.round(Math.cos(a) * r), q.y + y,
                            q.z + (int) Math.round(Math.sin(a) * r), 15);
                }
            }
        }
    }

    /** Facet-tower: an octagonal tower with a door gap facing {@code door} and a tapering cap. */
    private static void facetTower(final byte[] blocks, final int x0, final int z0, final int cx, final int y0,
                                   final int cz, final double r, final int height, final double door) {
        final int ir = (int) Math.ceil(r) + 1;
        clearCyl(blocks, x0, z0, cx, y0, cz, r + 0.6, height + 2);
        for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
            // An octagon-like distance: for example (3,0) scores 3.06 and (2,2) scores 2.88, so
            // the diagonals pull in a little.
            final double d = Math.max(Math.abs(dx), Math.abs(dz)) * 0.6 + (Math.abs(dx) + Math.abs(dz)) * 0.42; // octagon-ish distance
            if (Math.abs(d - r) < 0.5) {
                final boolean dw = doorway(dx, dz, door, r);
                for (int y = 0; y < height; y++) {
                    // The doorway is 3 blocks high.
                    if (dw && y < 3) continue;
                    // Every fourth course is a band, and some columns on the course two below a
                    // band use a third code.
                    final int code = y % 4 == 3 ? 15 : y % 4 == 1 && (dx + dz) % 3 == 0 ? 13 : 2;
                    set(blocks, x0, z0, cx + dx, y0 + y, cz + dz, code);
                }
            } else if (d < r - 0.5) {
                set(blocks, x0, z0, cx + dx, y0 - 1, cz + dz, 15);
                set(blocks, x0, z0, cx + dx, y0 + height - 1, cz + dz, 15);  // floor + roof
            }
        }
        // The cap is floor(1.6 r) layers high, and each diamond layer shrinks by 0.62. For
        // example, r=3.5 gives five layers with radii 3.5, 2.88, 2.26, 1.64 and 1.02.
        for (int y = 0; y < (int) (r * 1.6); y++) {                               // the cap, shrinking to its axis
            final double rr = r - y * 0.62;
            final int irr = (int) Math.ceil(rr);
            for (int dx = -irr; dx <= irr; dx++) for (int dz = -irr; dz <= irr; dz++) {
                if (Math.abs(dx) + Math.abs(dz) <= rr) set(blocks, x0, z0, cx + dx, y0 + height + y, cz + dz, 2);
            }
        }
        set(blocks, x0, z0, cx, y0 + height - 2, cz, 45);                         // a lamp under the roof
    }

    // ---------- the Scrapjaw ----------

    private static void scrapjaw(final byte[] blocks, final int x0, final int z0, final Site s, final Piece q) {
        switch (q.kind) {
            case HUT -> shack(blocks, x0, z0, q);
            case CENTRE -> bonfire(blocks, x0, z0, q.x, q.y, q.z);
            case STALL -> stall(blocks, x0, z0, q, 43, 40, 48);
            case TOWER -> watchtower(blocks, x0, z0, q);
            case LANDMARK -> keep(blocks, x0, z0, q);
        }
    }

    /** A shack: a rectangular box with a door, a stepped roof and a few ornaments. */
    private static void shack(final byte[] blocks, final int x0, final int z0, final Piece q) {
        // alongX holds when the door points more along z; the shack's long side then runs along x
        // and the door sits in a z wall.
        final boolean alongX = Math.abs(Math.cos(q.door)) < Math.abs(Math.sin(q.door));
        final int hw = q.size, hd = q.size - 1;
        final int ax = alongX ? hw : hd, az = alongX ? hd : hw;                   // half-extents
        // sx and sz are the signs of the direction toward the town centre, which picks the wall
        // for the door.
        final int sx = (int) Math.signum(-Math.cos(q.door)), sz = (int) Math.signum(-Math.sin(q.door));
        // hollow the air
        for (int dx = -ax - 1; dx <= ax + 1; dx++) for (int dz = -az - 1; dz <= az + 1; dz++)
            for (int y = 0; y < 6; y++) set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, 0);
        for (int dx = -ax; dx <= ax; dx++) for (int dz = -az; dz <= az; dz++) {
            final boolean wall = Math.abs(dx) == ax || Math.abs(dz) == az;
            final boolean corner = Math.abs(dx) == ax && Math.abs(dz) == az;
            set(blocks, x0, z0, q.x + dx, q.y - 1, q.z + dz, 51);                 // floor
            if (wall) {
                // The door is the middle column of the wall on the side facing sx or sz.
                final boolean doorCol = alongX ? (dx == 0 && dz == az * sz) : (dz == 0 && dx == ax * sx);
                for (int y = 0; y < 4; y++) {
                    if (doorCol && y < 2) continue;
                    final boolean window = y == 1 && !corner && (dx + dz) % 3 == 0;
                    set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, corner ? 6 : (window ? 43 : 40));
                }
            }
            // stepped roof
            final int roof = 4 + ((alongX ? dz : dx) > 0 ? 1 : 0);
            set(blocks, x0, z0, q.x + dx, q.y + roof, q.z + dz, 40);
            // Under the raised half, the wall columns are filled at y+4 so the step leaves no gap.
            if (roof == 5 && wall) set(blocks, x0, z0, q.x + dx, q.y + 4, q.z + dz, 40);
        }
        // ornaments outside the door and on the roof corners
        final int bx = q.x + (alongX ? 2 : ax * sx + sx), bz = q.z + (alongX ? az * sz + sz : 2);
        set(blocks, x0, z0, bx, q.y + 3, bz, 47);
        set(blocks, x0, z0, bx, q.y + 2, bz, 47);
        set(blocks, x0, z0, q.x + ax, q.y + 6, q.z + az, 49);
        set(blocks, x0, z0, q.x - ax, q.y + 5, q.z - az, 49);
        set(blocks, x0, z0, q.x, q.y + 3, q.z, 44);      // lamp
    }

    /** Watchtower: four legs, a platform with a parapet, a ladder shaft up the centre. */
    private static void watchtower(final byte[] blocks, final int x0, final int z0, final Piece q) {
        // legs
        for (int y = 0; y <= q.height; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            final boolean leg = Math.abs(dx) == 1 && Math.abs(dz) == 1;
            set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, leg ? 51 : (y % 3 == 0 && dx == 0 && dz == 0 ? 40 : 0));
        }
        // platform: a 5x5 slab with a parapet around its edge
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            set(blocks, x0, z0, q.x + dx, q.y + q.height, q.z + dz, 40);
            // A 5x5 platform at height, with a one-block parapet around its edge and air above it.
            final boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
            set(blocks, x0, z0, q.x + dx, q.y + q.height + 1, q.z + dz, edge ? 43 : 0);
            set(blocks, x0, z0, q.x + dx, q.y + q.height + 2, q.z + dz, 0);
        }
        set(blocks, x0, z0, q.x - 1, q.y + q.height + 1, q.z - 1, 48);
        set(blocks, x0, z0, q.x + 2, q.y + q.height + 2, q.z + 2, 49);
        set(blocks, x0, z0, q.x - 2, q.y + q.height + 2, q.z + 2, 47);
        // Rebuilds the central shaft: a block every third level and air between them.
        for (int y = 1; y < q.height; y++) set(blocks, x0, z0, q.x, q.y + y, q.z, y % 3 == 0 ? 44 : 0); // ladder rungs
    }

    /** The bonfire: a fire on a ring of floor blocks, with a decorated post beside it. */
    private static void bonfire(final byte[] blocks, final int x0, final int z0, final int cx, final int y, final int cz) {
        set(blocks, x0, z0, cx, y, cz, 48);
        // Twelve blocks on a radius-3 ring, one layer below the fire.
        for (int i = 0; i < 12; i++) {
            final double a = 2 * Math.PI * i / 12;
            set(blocks, x0, z0, cx + (int) Math.round(Math.cos(a) * 3), y - 1, cz + (int) Math.round(Math.sin(a) * 3), 51);
        }
        final int tx = cx + 5, tz = cz;
        // A six-high post 5 blocks east of the fire, with a different block on top.
        for (int k = 0; k < 6; k++) set(blocks, x0, z0, tx, y + k, tz, k == 5 ? 6 : 49);
        set(blocks, x0, z0, tx + 1, y + 3, tz, 47);
        set(blocks, x0, z0, tx - 1, y + 3, tz, 47);
        set(blocks, x0, z0, tx, y + 4, tz + 1, 49);
        set(blocks, x0, z0, tx, y + 4, tz - 1, 49);
    }

    /** The keep: a square walled yard with four gates, corner towers, a sunken pit, a stack and a bonfire. */
    private static void keep(final byte[] blocks, final int x0, final int z0, final Piece q) {
        // The yard is 19x19 (half-width 9) with 14-high walls.
        final int hw = 9, top = 14;
        // hollow the air above
        for (int dx = -hw - 1; dx <= hw + 1; dx++) for (int dz = -hw - 1; dz <= hw + 1; dz++)
            for (int y = 0; y < top + 6; y++) set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, 0);
        for (int dx = -hw; dx <= hw; dx++) for (int dz = -hw; dz <= hw; dz++) {
            final boolean wall = Math.abs(dx) == hw || Math.abs(dz) == hw;
            // Each side has a gate three blocks wide at its midpoint, left open for its bottom
            // four blocks.
            final boolean gate = (Math.abs(dx) <= 1 && Math.abs(dz) == hw) || (Math.abs(dz) <= 1 && Math.abs(dx) == hw);
            set(blocks, x0, z0, q.x + dx, q.y - 1, q.z + dz, 51);              // yard floor
            if (wall) {
                for (int y = 0; y < top; y++) {
                    if (gate && y < 4) continue;
                    // Slits appear every fourth course at every fourth diagonal. Every fifth
                    // course uses a different code.
                    final boolean slit = y % 4 == 2 && (dx + dz) % 4 == 0;     // sight slits
                    set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, slit ? 43 : (y % 5 == 4 ? 6 : 40));
                }
                set(blocks, x0, z0, q.x + dx, q.y + top, q.z + dz, ((dx + dz) & 1) == 0 ? 49 : 0);       // crenellation
            }
            // A gallery ring at y+6 covers the yard outside the central 7x7.
            if (!wall && (Math.abs(dx) > 3 || Math.abs(dz) > 3)) set(blocks, x0, z0, q.x + dx, q.y + 6, q.z + dz, 40); // a mid-height gallery
        }
        // sunken pit in the centre
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            final boolean edge = Math.abs(dx) == 3 || Math.abs(dz) == 3;
            // The pit is 4 deep, with walled edges, a floor at y-5 and a rim at ground level.
            for (int y = -4; y < 0; y++) set(blocks, x0, z0, q.x + dx, q.y + y, q.z + dz, edge ? 6 : 0);
            set(blocks, x0, z0, q.x + dx, q.y - 5, q.z + dz, 51);
            if (edge) set(blocks, x0, z0, q.x + dx, q.y, q.z + dz, 43);
        }
        // corner towers
        for (int k = 0; k < 4; k++) {
            // 3x3 corner towers rise 4 above the walls, with a parapet and a centre block on their
            // top layer.
            final int tx = q.x + (k % 2 == 0 ? hw : -hw), tz = q.z + (k < 2 ? hw : -hw);
            for (int y = 0; y < top + 4; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                set(blocks, x0, z0, tx + dx, q.y + y, tz + dz,
                        y == top + 3 && (dx != 0 || dz != 0) ? 43 : (y == top + 3 ? 48 : 51));
        }
        // A 12-high stack rises from the top of the wall, 2 blocks in from the north side (z minus
        // 7 from the centre).
        for (int y = top; y < top + 12; y++) set(blocks, x0, z0, q.x, q.y + y, q.z - hw + 2, 44); // the stack
        for (int y = top + 6; y < top + 12; y++) { set(blocks, x0, z0, q.x + 1, q.y + y, q.z - hw + 2, 47); set(blocks, x0, z0, q.x + 2, q.y + y, q.z - hw + 2, 47); }
        // A bonfire sits in the yard's north-west quarter, offset (-6,-6) from the centre.
        bonfire(blocks, x0, z0, q.x - 6, q.y, q.z - 6);
    }

}
