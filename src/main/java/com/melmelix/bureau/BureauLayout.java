package com.melmelix.bureau;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Bureau's plan in block coordinates: the Plaza Deck, HQ and its parts, the zones inside
 * HQ, and the Loom region behind it. HQ is centred on (X0, Z0) of the current revision; earlier
 * revisions sit {@link #VERSION_PITCH} apart along -Z.
 *
 * <p>Every zone is a box with a {@link Kind} and a level (0 = main floor).
 */
public final class BureauLayout {

    private BureauLayout() {}

    /** An axis-aligned box of block positions, both corners inside. */
    public record Box(int x0, int y0, int z0, int x1, int y1, int z1) {
        public boolean has(int x, int y, int z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }

        /** True if the box's floor footprint holds (x, z) at any height. */
        public boolean hasColumn(int x, int z) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1;
        }

        /** True if the box intersects the chunk (chunkX, chunkZ). */
        public boolean touchesChunk(int chunkX, int chunkZ) {
            int cx0 = chunkX << 4;
            int cz0 = chunkZ << 4;
            // Chunk (chunkX, chunkZ) spans x from chunkX*16 to chunkX*16+15; e.g. chunk -2 covers
            // x -32..-17.
            return cx0 + 15 >= x0 && cx0 <= x1 && cz0 + 15 >= z0 && cz0 <= z1;
        }

        public int cx() {
            // Arithmetic shift floors the midpoint: a box from -3 to 0 gives -2.
            return (x0 + x1) >> 1;
        }

        public int cz() {
            return (z0 + z1) >> 1;
        }

        public int sx() {
            return x1 - x0 + 1;
        }

        public int sy() {
            return y1 - y0 + 1;
        }

        public int sz() {
            return z1 - z0 + 1;
        }
    }

    // ===== version pitches =====

    /** The plan revision. */
    public static final int VERSION = 5;

    /**
     * Spacing between the frames of successive plan revisions: revision {@code v} sits around
     * z {@code -v * VERSION_PITCH}.
     */
    public static final int VERSION_PITCH = 16384;

    // ===== the plaza deck =====

    /** Centre column of the plan. */
    public static final int X0 = 0;

    /** Centre depth of the current revision. */
    public static final int Z0 = -5 * VERSION_PITCH;

    /** Vertical bounds of the plan. */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 447;

    /** Walking level on the Plaza Deck. */
    public static final int PLAZA = 100;

    /** Floor height shared by the stacked zones. */
    public static final int FLOOR_H = 6;

    /** Horizontal reach of one revision's frame around the centre. */
    public static final int REACH = 760;

    /** The Plaza Deck's slab, just below the walking level. */
    public static final Box PLAZA_DECK = new Box(-200, 92, Z0 - 150, 199, PLAZA - 1, Z0 + 199);

    /** Landing point and facing on the Plaza. */
    public static final int SPAWN_X = -48;

    public static final int SPAWN_Y = 100;

    public static final int SPAWN_Z = Z0 + 172;

    public static final float SPAWN_YAW = 196f;

    /** The keeper statues: their centre, spacing and height. */
    public static final int KEEPERS_X = X0;

    public static final int KEEPERS_Z = Z0 + 112;

    public static final int KEEPER_GAP = 14;

    public static final int KEEPER_HEIGHT = 60;

    /** The ring: centre height, radius and tube thickness. */
    public static final int RING_Y = 184;

    public static final int RING_R = 26;

    public static final int RING_TUBE = 4;

    // ===== HQ =====

    /** Footprints relative to the centre are noted beside each. */
    public static final Box PODIUM = centred(88, PLAZA, 64, 131);      // -88..87 x -64..63
    public static final Box TOWER = centred(40, 132, 40, 239);         // -40..39
    public static final Box TOWER_UPPER = centred(28, 240, 28, 299);   // -28..27
    public static final int CROWN_Y = 312;
    public static final int CROWN_R = 60;
    public static final int CROWN_HALF_H = 12;
    public static final int SPIRE_TOP = 372;

    // ===== the wings =====
    public static final Box WING_WEST = new Box(-88 - 76, PLAZA, Z0 - 36, -88 - 12, PLAZA + 15 * FLOOR_H - 1, Z0 + 35);
    public static final Box WING_EAST = new Box(88 + 12, PLAZA, Z0 - 36, 88 + 75, PLAZA + 15 * FLOOR_H - 1, Z0 + 35);
    public static final int WING_CROWN_Y = 200;
    public static final int WING_CROWN_R = 44;
    public static final int WING_CROWN_HALF_H = 8;
    /** The plinth HQ stands on, up to just below the plaza level. */
    public static final Box PLINTH = centred(96, 40, 72, 99); // -96..95 x -72..71
    /** Entry in the podium's south face: the threshold is at y100. */
    public static final int ENTRANCE_Z = PODIUM.z1();
    public static final int ENTRANCE_HALF_W = 7;
    public static final int ENTRANCE_H = 9;                        // y plaza..108
    /** The podium's north face. */
    public static final int NORTH_DOOR_Z = PODIUM.z0();

    /** Arrival marks at the entrance; the out mark is three blocks outside it. */
    public static final int ENTRANCE_X = X0;
    public static final int ENTRANCE_Y = PLAZA;
    public static final int ENTRANCE_OUT_Z = ENTRANCE_Z + 3;
    /** The central core column. */
    public static final Box CORE = centred(8, 56, 8, 299);            // x -8..7 y56..299
    /** The Loom observatory, inside the plinth. */
    public static final Box OBSERVATORY = new Box(-40, 56, PLINTH.z0(), 39, 71, CORE.z1() + 2);
    /** The airlock bay at the plinth's north end. */
    public static final Box AIRLOCK_BAY = new Box(-15, 40, PLINTH.z0(),          // x -15..14 y40..55
            14, 55, PLINTH.z0() + 51);
    /** Kinds of zone. */
    public enum Kind {
        LOBBY, CANTEEN, OFFICE, LIBRARY, HOLDING, HEARING, RECORDS, UPPER_OFFICE, DIRECTORS,
        RND, WING_OFFICE, LOOM_OBSERVATORY
    }

    /** A zoned box: {@code level} 0 is the main floor, positive above it, negative below. */
    public record Zone(Kind kind, Box box, int level) {}

    /**
     * Filled in the static block below, which must run before any query; fields declared after it,
     * such as HQ_HULL, still rely only on boxes declared above.
     */
    private static final List<Zone> ZONES = new ArrayList<>();

    /** A box centred on (X0, Z0) with half-widths hx and hz, from y0 to y1. */
    private static Box centred(int hx, int y0, int hz, int y1) {
        // The upper corner is X0 + hx - 1, so the width is exactly 2*hx; centred(88, ...) spans x
        // -88..87.
        return new Box(X0 - hx, y0, Z0 - hz, X0 + hx - 1, y1, Z0 + hz - 1);
    }

    private static void zone(Kind kind, int level, Box box) {
        ZONES.add(new Zone(kind, box, level));
    }

    /** A floor box in the tower. */
    private static Box towerFloor(int y0, int height) {
        return centred(38, y0, 38, y0 + height - 1);
    }

    /** A floor box in the narrower upper tower. */
    private static Box upperFloor(int y0, int height) {
        return centred(26, y0, 26, y0 + height - 1);
    }

    static {
        // the main floor and the canteen above it
        zone(Kind.LOBBY, 0, centred(86, PLAZA - 1, 62, 123));   // -86..85 y99-123
        zone(Kind.CANTEEN, 1, centred(86, 124, 62, 131));

        // the tower's offices: a floor every 6 from y132, levels counting up from 2
        int lvl = 2;
        for (int y = 132; y < 168; y += FLOOR_H) {
            zone(Kind.OFFICE, lvl++, towerFloor(y, FLOOR_H));
        }
        // the library band y168..191
        zone(Kind.LIBRARY, lvl++, towerFloor(168, 24));
        // holding floors
        for (int y = 192; y < 210; y += FLOOR_H) {
            zone(Kind.HOLDING, lvl++, towerFloor(y, FLOOR_H));
        }
        // the hearing room above them
        zone(Kind.HEARING, lvl++, towerFloor(210, 12));
        // records floors
        for (int y = 222; y < 240; y += FLOOR_H) {
            zone(Kind.RECORDS, lvl++, towerFloor(y, FLOOR_H));
        }
        // the upper tower's offices y240..281
        for (int y = 240; y < 282; y += FLOOR_H) {
            zone(Kind.UPPER_OFFICE, lvl++, upperFloor(y, FLOOR_H));
        }
        // and the directors' floor on top
        zone(Kind.DIRECTORS, lvl++, upperFloor(282, 18));

        // R&D below the main floor
        zone(Kind.RND, -2, centred(72, 72, 52, 83));
        zone(Kind.RND, -1, centred(72, 84, 52, 95));
        // the Loom observatory and the airlock bay
        zone(Kind.LOOM_OBSERVATORY, -3, OBSERVATORY);
        zone(Kind.LOOM_OBSERVATORY, -4, AIRLOCK_BAY);
        // the wings' floors, each wing numbered from 0
        for (Box w : new Box[]{WING_WEST, WING_EAST}) {
            int floor = 0;
            // A floor is added only if its whole 6-block height fits the wing; wings span 15
            // floors, giving floors 0..14 each, inset 2 blocks from the wing's sides.
            for (int y = PLAZA; y + FLOOR_H - 1 <= w.y1(); y += FLOOR_H) {
                zone(Kind.WING_OFFICE, floor++,
                        new Box(w.x0() + 2, y, w.z0() + 2, w.x1() - 2, y + FLOOR_H - 1, w.z1() - 2));
            }
        }
    }

    /** The whole HQ hull: both wings, from the plinth up to the spire. */
    public static final Box HQ_HULL = new Box(WING_WEST.x0(), PLINTH.y0(), PLINTH.z0(),
            WING_EAST.x1(), SPIRE_TOP, PLINTH.z1());

    /** The north door's mark and radius. */
    public static final int DOOR_X = X0;
    public static final int DOOR_Y = 47;
    public static final int DOOR_Z = PLINTH.z0();
    public static final int DOOR_R = 6;
    /** The gangway from the plinth's north edge toward the Loom: centre line, height, half-width, start, length and end. */
    public static final int GANGWAY_X = X0;
    public static final int GANGWAY_Y = 41;
    public static final int GANGWAY_HALF_W = 3;
    public static final int GANGWAY_START_Z = PLINTH.z0() - 1;
    /** The Loom's centre and shape. */
    public static final int LOOM_X = 0;
    public static final int LOOM_Y = 76;
    public static final int LOOM_Z = Z0 - 700;
    public static final int LOOM_R = 108;
    public static final int LOOM_R_OUT = 84;
    public static final int LOOM_WAIST = 26;
    public static final int LOOM_HALF_LEN = 150;

    public static final int GANGWAY_LEN = 290;

    /**
     * The gangway runs toward -Z: it starts at PLINTH.z0() - 1 and ends GANGWAY_LEN blocks further
     * north.
     */
    public static final int GANGWAY_END_Z = GANGWAY_START_Z - GANGWAY_LEN;
    /** The region behind the Plaza Deck that holds the Loom. */
    public static final Box LOOM_REGION = new Box(-700,
            MIN_Y, -84620,
            PLAZA_DECK.x1() + 500, MAX_Y, PLAZA_DECK.z0() - 1);
    /** The approach strip under the Deck, from its north edge to the gangway's start. */
    public static final Box LOOM_APPROACH = new Box(-12, MIN_Y,
            PLAZA_DECK.z0(), 11, 91,
            GANGWAY_START_Z);

    /** The columns the realm spans. */
    public static final Box REALM_BOUNDS = new Box(
            -REACH, MIN_Y,
            Math.min(Z0 - REACH, LOOM_REGION.z0()), REACH - 1, MAX_Y,
            Z0 + REACH - 1);
    /**
     * Stated in addition to REALM_BOUNDS; nothing here reads it.
     */
    public static final int CEILING_Y0 = 436;
    public static final int CEILING_REACH = 420;

    // ===== zone queries =====

    /** Every zone, in the order added. */
    public static List<Zone> zones() {
        // A read-only view; the per-kind query below returns a fresh copy.
        return Collections.unmodifiableList(ZONES);
    }

    /** Every zone of one kind. */
    public static List<Zone> zones(Kind kind) {
        List<Zone> out = new ArrayList<>();
        for (Zone z : ZONES) {
            if (z.kind() == kind) {
                out.add(z);
            }
        }
        return out;
    }

    /** The first zone holding (x, y, z), null outside the hull or any zone. */
    public static Zone zoneAt(int x, int y, int z) {
        // The hull test rejects most positions before the zone list is walked.
        if (!HQ_HULL.has(x, y, z)) {
            return null;
        }
        // Zones may overlap, so the order added decides which wins.
        for (Zone zn : ZONES) {
            if (zn.box().has(x, y, z)) {
                return zn;
            }
        }
        return null;
    }

    /** True if the column (x, z) is under the podium or a wing. */
    public static boolean hqColumn(int x, int z) {
        return PODIUM.hasColumn(x, z) || WING_WEST.hasColumn(x, z) || WING_EAST.hasColumn(x, z);
    }

    /** True inside the Loom region or its approach. */
    public static boolean inLoomRegion(int x, int y, int z) {
        return LOOM_REGION.has(x, y, z) || LOOM_APPROACH.has(x, y, z);
    }

    /** True inside the frame of an earlier revision. */
    public static boolean inOldFrame(int x, int z) {
        if (Math.abs(x - X0) > REACH) {
            return false;
        }
        for (int v = 1; v < VERSION; v++) {
            int zv = -v * VERSION_PITCH;
            // Each earlier frame spans from 2700 blocks north of its centre to REACH south of it;
            // e.g. revision 1 covers z -19084..-15624.
            if (z >= zv - 2700 && z <= zv + REACH) {
                return true;
            }
        }
        return false;
    }

    /** True inside the realm's bounds, at any height. */
    public static boolean inReach(int x, int z) {
        return REALM_BOUNDS.hasColumn(x, z);
    }
}
