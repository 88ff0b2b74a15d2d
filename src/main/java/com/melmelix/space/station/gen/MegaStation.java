package com.melmelix.space.station.gen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The mega station: a layout whose sections appear as their stages are
 *  repaired. Coordinates are station-local. */
public final class MegaStation {
    private MegaStation() {}

    /** Stage indices (bit positions in the repaired mask). */
    public static final int CORE = 0, RING_W = 1, HANGAR = 2, YARD = 3,
            SPIRE = 4, RING_E = 5, DOME = 6;
    public static final int STAGES = 7;
    public static final String[] STAGE_NAMES = {
            "core", "ring_w", "hangar", "yard", "spire", "ring_e", "dome"};

    /** Stage bits that must be repaired before each stage. */
    public static final int[] REQUIRES = {0, 1, 1, 4, 2, 2, 16};

    // ------------------------------------------------- footprint (local)

    /** Revision of the current geometry. */
    public static final int REVISION = 4;

    public static final int X0 = -160, X1 = 160, Y0 = -100, Y1 = 180,
            Z0 = -160, Z1 = 160;

    /** Half-width of the station's plot. */
    public static final int PLOT_HALF = 170;

    public static final int RING_R = 84;
    public static final int RING_A = 16;
    public static final int RING_B = 9;
    public static final int RING_Y = 5;
    public static final int SPINDLE_R = 10;
    public static final int HUB_R = 22;
    public static final int SHAFT = 3;
    public static final int CORE_Y = -24;
    public static final int CORE_R = 14;
    public static final int HUB_FLOOR = 0;
    public static final int RESEARCH_FLOOR = 40;
    public static final int BRIDGE_FLOOR = 80;
    public static final int DOME_FLOOR = 120;
    public static final int WORKSHOP_FLOOR = -34;
    public static final int HANGAR_FLOOR = -58;
    public static final int SHIPYARD_FLOOR = HANGAR_FLOOR;

    public static boolean has(int repaired, int stage) {
        // Stage must be 0..30; the plan cache keeps only the low 7 bits.
        return (repaired & (1 << stage)) != 0;
    }

    public static final int[] SPAWN = {0, 0, -14};
    public static final int[] AIRLOCK = {-7, 0, -27};
    public static final int[] AIRLOCK_OUTSIDE = {-13, 0, -27};
    public static final int[] COMPUTER = {0, 0, 14};
    public static final int[] REFUEL_CORE = {4, 0, -12};
    /** Airlock as a sluice: outer field face, chamber, inner door. */
    public static final int[] AIRLOCK_FIELD = {-10, 0, -28, -10, 2, -26};   // outer face
    public static final int[] AIRLOCK_CHAMBER = {-9, 0, -28, -4, 2, -26};
    public static final int[] AIRLOCK_DOOR = {-3, 0, -27};                  // inner door
    /** The hatch in the hub wall. */
    public static final int[] HUB_HATCH = {-1, 0, -23, 1, 2, -23};

    public static final int[] WORKSHOP_IN = {-24, -34, 20, 23, -15, 68};
    public static final int[] HANGAR_IN = {-40, -58, 16, 40, -37, 112};
    /** Ship openings, held open by a field. */
    public static final int[] HANGAR_MOUTH = {-24, HANGAR_FLOOR,
            113, 24, HANGAR_FLOOR + 15, 113};
    public static final int[] SHIPYARD_IN = {50, -58, 16, 150, -37, 84};
    public static final int[] SHIPYARD_MOUTH = {60, HANGAR_FLOOR,
            RING_R + 1, 140, HANGAR_FLOOR + 15, RING_R + 1};
    public static final int[] GALLERY = {41, -58, 46, 49, -54, 54};
    public static final int[] HANGAR_BAY = {0, -58, 70};
    public static final int[] HANGAR_EXIT = {0, -51, 113};
    public static final int[] SHIPYARD_EXIT = {100, -51, 85};
    public static final int[] FACTORY_PAD = {0, -34, 44};
    public static final int[] FACTORY_COMPUTER = {2, -34, 22};
    public static final int[] REFUEL_HANGAR = {36, -58, 104};

    /** The hangar's landing bays. */
    public static final List<int[]> HANGAR_BAYS = List.of(
            HANGAR_BAY,
            new int[] {-24, HANGAR_FLOOR, 70},
            new int[] {24, HANGAR_FLOOR, 70});
    /**
     * Bays from revision 2 on; see hangarBayHalf for older plans.
     */
    public static final int HANGAR_BAY_HALF = 8;    // half-width of a bay
    public static final int FACTORY_PAD_HALF = 10;
    /** The shipyard's cradles. */
    public static final List<int[]> CRADLES = List.of(
            new int[] {75, HANGAR_FLOOR, 50},
            new int[] {125, HANGAR_FLOOR, 50});
    public static final int CRADLE_HALF_W = 16;
    public static final int CRADLE_HALF_L = 23;
    /** Pre-rev-2 bays were smaller. */
    public static int hangarBayHalf(int rev) { return rev < 2 ? 6 : HANGAR_BAY_HALF; }
    /** Pre-rev-2 cradles were 12×17. */
    public static int[] cradleHalf(int rev) {
        return rev < 2 ? new int[] {12, 17}
                : new int[] {CRADLE_HALF_W, CRADLE_HALF_L};
    }
    public static final int[] FREIGHT_LIFT = {-23, HANGAR_FLOOR, 49,
            -17, HANGAR_FLOOR + 24, 55};
    /** The belt: from the factory pad down to the hangar bay. */
    public static final List<int[]> CONVEYOR = List.of(
            new int[] {0, WORKSHOP_FLOOR, 44},       // the factory pad
            new int[] {-20, WORKSHOP_FLOOR, 44},
            new int[] {-20, WORKSHOP_FLOOR, 52},
            new int[] {-20, HANGAR_FLOOR, 52},
            new int[] {0, HANGAR_FLOOR, 52},
            new int[] {0, HANGAR_FLOOR, 70});        // the hangar bay
    public static final int DOCK_END = 147;
    public static final int DOCK_CHAMBER = 5;       // dock airlock chamber length

    /** Lift stops available for the repaired stages. */
    public static List<int[]> liftStops(int repaired) {
        List<int[]> s = new ArrayList<>();
        // Stops are added bottom to top, so the list is in floor order.
        if (has(repaired, HANGAR)) s.add(new int[] {0, HANGAR_FLOOR, 0});
        if (has(repaired, YARD)) s.add(new int[] {0, WORKSHOP_FLOOR, 0});
        s.add(new int[] {0, HUB_FLOOR, 0});            // always available
        if (has(repaired, SPIRE)) {
            s.add(new int[] {0, RESEARCH_FLOOR, 0});
            s.add(new int[] {0, BRIDGE_FLOOR, 0});
        }
        if (has(repaired, DOME)) s.add(new int[] {0, DOME_FLOOR, 0});
        return s;
    }

    /** Field-held openings for the repaired stages at a revision. */
    public static List<StationPlan.Portal> portals(int repaired) { return portals(repaired, REVISION); }
    public static List<StationPlan.Portal> portals(int repaired, int rev) {
        List<StationPlan.Portal> out = new ArrayList<>();
        // The hub airlock field exists only from revision 4, matching the airlock registry.
        if (rev >= 4) out.add(new StationPlan.Portal(AIRLOCK_FIELD, 0, -1, false));
        if (has(repaired, HANGAR)) out.add(new StationPlan.Portal(HANGAR_MOUTH, 2, 1, true));
        if (has(repaired, YARD)) out.add(new StationPlan.Portal(SHIPYARD_MOUTH, 2, 1, true));
        if (rev >= 3) {
            if (has(repaired, RING_E)) out.add(new StationPlan.Portal(DOCK_E_FIELD, 0, 1, false));
            if (has(repaired, RING_W))
                out.add(new StationPlan.Portal(DOCK_W_FIELD, 0, -1, false));
        }
        return out;
    }
    public static final int[] DOCK_E_FIELD = {147, 0, -1, 147, 2, 1};
    public static final int[] DOCK_W_FIELD = {-147, 0, -1, -147, 2, 1};
    public static final int QUARTERS_PER_ROW = 10;  // per arc, per row
    public static final int QUARTERS_PER_ARC = 20;
    public static final int GALLERY_FLOOR = 6;

    // ================================================= airlock registry
    public enum AirlockKind { PERSON, SHIP, ROOM, HATCH }

    public record Airlock(String name, int stage, AirlockKind kind,
            int[] outer, int axis, int sign,
            int[] chamber, int[] door, int doorFacing, List<int[]> buttons,
            int[] triggerIn, int[] triggerOut) {
        /** Stage -1 is always powered. */
        public boolean powered(int repaired) {
            return stage < 0 || has(repaired, stage);
        }
    }

    /** Every airlock at a revision: hub, docks, ship mouths and cabin doors. */
    public static List<Airlock> airlocks(int rev) {
        List<Airlock> out = new ArrayList<>();
        out.add(new Airlock(rev >= 4 ? "hub_hatch" : "hub",
                -1, rev >= 4 ? AirlockKind.HATCH : AirlockKind.PERSON, HUB_HATCH, 2, -1,
                new int[] {-1, 0, -22, 1, 2, -17}, new int[] {0, 0, -16}, 1,
                List.of(new int[] {1, 1, -17}, new int[] {1, 1, -15}),
                new int[] {-1, 0, -15, 1, 1, -14},
                new int[] {-1, 0, -18, 1, 1, -17}));
        if (rev >= 4) {
            int[] c = AIRLOCK_CHAMBER, d = AIRLOCK_DOOR;
            out.add(new Airlock("hub", -1, AirlockKind.PERSON,
                    AIRLOCK_FIELD, 0, -1, c, d, 3,
                    List.of(new int[] {d[0] - 1, 1, d[2] + 1},
                            new int[] {d[0] + 1, 1, d[2] + 1}),
                    new int[] {d[0] + 1, 0, d[2] - 1, d[0] + 2, 1, d[2] + 1},
                    new int[] {d[0] - 2, 0, d[2] - 1, d[0] - 1, 1, d[2] + 1}));
        }
        if (rev >= 3) {
            for (int sign : new int[] {1, -1}) {
                // For the east dock: end 147, inner 141; chamber spans x 142..146, so c0/c1 hold
                // min/max for either sign.
                int end = sign * DOCK_END, inner = sign * (DOCK_END - DOCK_CHAMBER - 1);
                int c0 = Math.min(inner + sign, end - sign),
                        c1 = Math.max(inner + sign, end - sign);
                // i0..i1 is the two cells inward of the inner door, o0..o1 the two cells outward;
                // min/max keeps bounds ordered when sign is -1.
                int i0 = Math.min(inner - sign, inner - 2 * sign),
                        i1 = Math.max(inner - sign, inner - 2 * sign);
                int o0 = Math.min(inner + sign, inner + 2 * sign),
                        o1 = Math.max(inner + sign, inner + 2 * sign);
                out.add(new Airlock(sign > 0 ? "dock_e" : "dock_w",
                        sign > 0 ? 5 : 1, AirlockKind.PERSON,
                        sign > 0 ? DOCK_E_FIELD : DOCK_W_FIELD, 0, sign,
                        new int[] {c0, 0, -2, c1, 3, 2}, new int[] {inner, 0, 0},
                        sign > 0 ? 3 : 2,
                        List.of(new int[] {inner + sign, 1, 1},
                                new int[] {inner - sign, 1, 1}),
                        new int[] {i0, 0, -1, i1, 1, 1},
                        new int[] {o0, 0, -1, o1, 1, 1}));
            }
        }
        // the ship mouths: no chamber, no door, no buttons
        out.add(new Airlock("hangar", 2, AirlockKind.SHIP,
                HANGAR_MOUTH, 2, 1, null, null, -1, List.of(), null, null));
        out.add(new Airlock("shipyard", 3, AirlockKind.SHIP,
                SHIPYARD_MOUTH, 2, 1, null, null, -1, List.of(), null, null));
        // one door per cabin, with a single button just inside
        for (Quarters q : QUARTERS) {
            int[] d = q.door();
            int[] in1 = q.doorCellPublic(-1), out1 = q.doorCellPublic(1);
            // The button is offset one cell along the wall, across from the door direction's axis.
            int bx = q.dir() == 2 || q.dir() == 3 ? 0 : 1, bz = 1 - bx;
            out.add(new Airlock("quarters_" + q.index(),
                    q.stage(), AirlockKind.ROOM,
                    new int[] {d[0], d[1], d[2], d[0], d[1] + 1, d[2]},
                    q.dir() == 2 || q.dir() == 3 ? 0 : 2, q.dir() == 3 || q.dir() == 1 ? 1 : -1,
                    null, d, q.dir(),
                    List.of(new int[] {in1[0] + bx, q.floor() + 1, in1[2] + bz}),
                    new int[] {in1[0], in1[1], in1[2],
                            in1[0], in1[1] + 1, in1[2]},
                    new int[] {out1[0], out1[1], out1[2],
                            out1[0], out1[1] + 1, out1[2]}));
        }
        return out;
    }

    /** A crew cabin: centre (cx, cz), floor height and door facing. */
    public static record Quarters(int index, int stage,
            int cx, int cz, int floor, int dir) {
        public int[] interior() {
            // An 8-wide, 5-high interior from cx-4 to cx+3; walls sit one cell outside it.
            return new int[] {cx - 4, floor, cz - 4, cx + 3, floor + 4, cz + 3};
        }
        /** The door cell in the wall. */
        public int[] door() { return doorCell(0); }
        /** The cell just inside the door. */
        public int[] entry() { return doorCell(-1); }

        /** Two crate cells beside the entry, at the far end of the wall. */
        public List<int[]> crates() {
            int[] e = doorCell(-1), in = interior();
            boolean xAxis = dir == 2 || dir == 3;
            int far;
            if (xAxis) {
                // Crates go to whichever interior end is farther from the entry; the second one
                // steps back toward the entry.
                far = e[2] <= (in[2] + in[5]) / 2 ? in[5] : in[2];
                int step = far > e[2] ? 1 : -1;
                return List.of(new int[] {e[0], floor, far},
                        new int[] {e[0], floor, far - step});
            }
            far = e[0] <= (in[0] + in[3]) / 2 ? in[3] : in[0];
            int step = far > e[0] ? 1 : -1;
            return List.of(new int[] {far, floor, e[2]},
                    new int[] {far - step, floor, e[2]});
        }
        /** The window cell in the wall opposite the door, two blocks up. */
        public int[] window() {
            int[] d = doorCell(0), in = interior();
            return switch (dir) {
                case 0 -> new int[]{d[0], floor + 2, in[5] + 1};
                case 1 -> new int[]{d[0], floor + 2, in[2] - 1};
                case 2 -> new int[]{in[3] + 1, floor + 2, d[2]};
                default -> new int[]{in[0] - 1, floor + 2, d[2]};
            };
        }

        /** The cell on the door line k steps outward (negative is inside). */
        public int[] doorCellPublic(int k) { return doorCell(k); }

        private int[] doorCell(int k) {
            int[] in = interior();
            if (dir == 0 || dir == 1) {
                // Positive k walks outward from the wall; k = 0 is the wall cell itself.
                int z = dir == 0 ? in[2] - 1 - k : in[5] + 1 + k;
                int zf = dir == 0 ? in[2] - 1 : in[5] + 1;
                // the wall column closest to the station axis
                int bx = in[0] + 1;
                // Strict < keeps the lowest column on ties, so the door cell is deterministic.
                for (int xx = in[0] + 1; xx <= in[3] - 1; xx++)
                    if (xx * xx + zf * zf < bx * bx + zf * zf) bx = xx;
                return new int[] {bx, floor, z};
            }
            int x = dir == 2 ? in[0] - 1 - k : in[3] + 1 + k;
            int xf = dir == 2 ? in[0] - 1 : in[3] + 1;
            int bz = in[2] + 1;
            for (int zz = in[2] + 1; zz <= in[5] - 1; zz++)
                if (xf * xf + zz * zz < xf * xf + bz * bz) bz = zz;
            return new int[] {x, floor, bz};
        }
    }
    /**
     * Built once at class load; Airlock indices and doors derive from this fixed order.
     */
    public static final List<Quarters> QUARTERS = quarters();

    /** Cabins on two quarter arcs of the ring, two rows of ten per arc, each
     *  door on the side facing the station's centre. */
    private static List<Quarters> quarters() {
        List<Quarters> out = new ArrayList<>();
        for (int arc = 0; arc < 2; arc++) {
            double from = arc == 0 ? 90.0 : 270.0;
            for (int row = 0; row < 2; row++) {
                for (int i = 0; i < QUARTERS_PER_ROW; i++) {
                    // Cabin centres sit at arc midpoints: for i = 0 in the first arc, theta = 90 +
                    // 90·0.5/10 = 94.5 degrees.
                    double theta = from + 90.0 * (i + 0.5)
                            / QUARTERS_PER_ROW;
                    double rad = Math.toRadians(theta);
                    // Row 1 sits two blocks farther out and RING_Y + 1 = 6 blocks higher than row
                    // 0.
                    int r = 90 + row * 2;
                    int cx = (int) Math.round(r * Math.cos(rad)),
                            cz = (int) Math.round(r * Math.sin(rad));
                    // The door faces whichever axis dominates the radial direction, on the side
                    // toward the centre.
                    int dir = Math.abs(Math.cos(rad)) >= Math.abs(Math.sin(rad))
                            ? (cx > 0 ? 2 : 3) : (cz > 0 ? 0 : 1);
                    // Index = arc·20 + row·10 + i, so indices 0..39 are unique while
                    // QUARTERS_PER_ARC equals two rows.
                    out.add(new Quarters(arc * QUARTERS_PER_ARC
                            + row * QUARTERS_PER_ROW + i,
                            arc == 0 ? RING_W : RING_E,
                            cx, cz, row * (RING_Y + 1), dir));
                }
            }
        }
        return out;
    }
    /** A cabin is open once its stage is repaired. */
    public static boolean quartersOpen(int repaired, Quarters q) {
        return has(repaired, q.stage());
    }

    // ------------------------------------------------------ shared cache
    // Access-ordered: keeps the three most recently used plans.
    private static final Map<Integer, StationPlan.Grid> CACHE =
            new LinkedHashMap<Integer, StationPlan.Grid>(8, 0.75f, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<Integer, StationPlan.Grid> eldest) {
                    // Only three plans are kept; older ones are rebuilt on demand by plan().
                    return size() > 3;
                }
            };

    /** Plan at a stage signature, current revision. */
    public static StationPlan.Grid plan(int repaired) {
        return plan(repaired, REVISION);
    }

    /** Plan at a stage signature and revision (clamped to 1..current). */
    public static StationPlan.Grid plan(int repaired, int rev) {
        // key: the 7 stage bits plus the revision above them
        int r = Math.max(1, Math.min(REVISION, rev));
        // Masks differing only above bit 6 share a key; revision is clamped first so out-of-range
        // requests share the clamped plan.
        int key = (repaired & 127) | (r << 7);
        // The map is access-ordered, so even get() changes it and needs the lock.
        synchronized (CACHE) {
            StationPlan.Grid g = CACHE.get(key);
            if (g == null) {
                // The build runs while the lock is held, so callers wait rather than building the
                // same plan twice.
                g = build(repaired & 127, r);
                CACHE.put(key, g);
            }
            return g;
        }
    }
    /** Shell AABB {minX,minY,minZ,maxX,maxY,maxZ} at a stage signature. */
    public static int[] bounds(int repaired) {
        StationPlan.Grid g = plan(repaired);
        return new int[] {g.minX, g.minY, g.minZ, g.maxX, g.maxY, g.maxZ};
    }

    static StationPlan.Grid build(int repaired) {
        return build(repaired, REVISION);
    }
    static StationPlan.Grid build(int repaired, int rev) {
        StationPlan.Grid g = new StationPlan.Grid(X0, X1, Y0, Y1, Z0, Z1);
        MegaShape.draw(g, repaired, rev);
        return g;
    }
    /** An uncached plan built with section tagging on. */
    public static StationPlan.Grid buildTagged(int repaired, int rev) {
        StationPlan.Grid g = new StationPlan.Grid(X0, X1, Y0, Y1, Z0, Z1);
        // Tagged plans are never cached, so they do not replace the untagged grids plan() hands
        // out.
        g.tagging();
        MegaShape.draw(g, repaired & 127, Math.max(1,
                Math.min(REVISION, rev)));
        return g;
    }
    public static final String[] SECTION_NAMES = {"-", "frame", "hub",
            "core", "ring_w", "ring_e", "hangar", "yard", "spire",
            "dome"};
    /** The stage that guards each section (-1: always live). */
    public static final int[] SECTION_STAGE = {-1, -1, 0, 0, 1, 5, 2, 3, 4,
            6};
}
