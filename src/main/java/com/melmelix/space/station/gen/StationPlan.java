/*
 * Builds voxel plans of a modular space station from a bitmask of installed modules, and publishes
 * fixed coordinates (spawn, airlocks, bays, lift stops, portals) laid out to match those plans.
 * plan() looks up a small shared cache and otherwise calls build(), which draws the base deck,
 * each selected tier and lower deck, the lift shaft, the docking rooms and the masts in that
 * order. Later writes overwrite earlier cells, and revision 2 then swaps the palette. Grid stores
 * packed words in sparse 16³ sections and tracks the bounds of placed material; Outside and
 * downsample read a finished Grid. Masks carrying MEGA bypass all of this and go to MegaStation.
 */
package com.melmelix.space.station.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StationPlan {
    private StationPlan() {}
    /**
     * Module bits of the mask: TIER2 to TIER5 add stacked segments, COMPUTER_BIT puts the computer
     * on deck B, and HANGAR, WORKSHOP and SHIPYARD add lower decks. ROOM_BIT is the lowest of
     * ROOM_COUNT consecutive room bits (128 << 0..5, so 128 to 4096), which is why SHIPYARD sits
     * at 8192. MEGA at bit 30 selects MegaStation and is stripped before delegating.
     */
    public static final int TIER2 = 1, TIER3 = 2, TIER4 = 4, TIER5 = 8, COMPUTER_BIT = 16,
            HANGAR = 32, WORKSHOP = 64, ROOM_BIT = 128, ROOM_COUNT = 6, SHIPYARD = 8192,
           MEGA = 1 << 30;
    /**
     * True only when bit 30 is set; the remaining bits are then read by MegaStation, not by this
     * class.
     */
    public static boolean isMega(int mask) { return (mask & MEGA) != 0; }

    /**
     * Newest layout revision; plan(int) uses it, and plan(int, int) clamps any requested revision
     * into 1..REVISION.
     */
    public static final int REVISION = 2;
    /**
     * Inclusive world bounds of the grid that build() allocates; Grid.put drops writes outside
     * them, so every module must stay within x and z ±50 and y -100..124.
     */
    public static final int X0 = -50, X1 = 50, Y0 = -100, Y1 = 124, Z0 = -50, Z1 = 50;

    /**
     * Facing codes stored in bits 8-9 of a grid word (facing() masks them with 3); N^1 gives S and
     * W^1 gives E, which room() uses for the opposite side. UP equals 1 << 10 = 0x400, the same
     * bit that flag() tests and that the upper halves of doors and beds carry as 1024.
     */
    public static final int N = 0, S = 1, W = 2, E = 3, UP = 1 << 10; //facing
    /**
     * Walkable heights of each deck: segments lay their floor slab at one below these values, and
     * stops() turns them into lift stops, so a change here must match the segment builders.
     */
    public static final int DECK_A = 0, DECK_B = 7, LAB_FLOOR = 21, HAB_FLOOR = 37, RESEARCH_FLOOR = 53, HUB_FLOOR = 81, DOME_FLOOR = 89, HANGAR_FLOOR = -64, WORKSHOP_FLOOR = -38, SHIPYARD_FLOOR = -96;
    /**
     * Centre-line radius of the hub's ring promenade; ringBand measures the walkable band and
     * walls as offsets from it.
     */
    public static final int RING_R = 36;
    /**
     * Standing point on deck A, three cells inside the airlock's inner door at z -14.
     */
    public static final int[] SPAWN = {0, 0, -11};
    /**
     * AIRLOCK lies inside the home airlock room (z -18..-15); AIRLOCK_OUTSIDE is one cell beyond
     * its field plane at z -19.
     */
    public static final int[] AIRLOCK = {0, 0, -16}, AIRLOCK_OUTSIDE = {0, 0, -20};
    /**
     * Centre of the middle landing pad, at the walkable height above the hangar floor slab (-65);
     * it is also the first entry of HANGAR_BAYS.
     */
    public static final int[] HANGAR_BAY = {0, -64, 10};
    /**
     * Lies inside HANGAR_MOUTH (x ±17, y -64..-49, z 32), i.e. in the opening of the hangar's
     * south wall.
     */
    public static final int[] HANGAR_EXIT = {0, -58, 32};
    /**
     * Centre of the workshop's factory pad, one above the workshop floor slab at -39; workshop()
     * draws a pad of half-size FACTORY_PAD_HALF around it.
     */
    public static final int[] FACTORY_PAD = {4, -38, 15};
    /**
     * workshop() places desks at x 5 and 7 beside this cell and clears the cell itself to air.
     */
    public static final int[] FACTORY_COMPUTER = {6, -38, 2};
    /**
     * COMPUTER is the centre desk of deck B's south row that deckB() swaps for the station
     * computer; REFUEL_HANGAR marks where the hangar's refuel lane starts.
     */
    public static final int[] COMPUTER = {0, 7, 9}, REFUEL_HANGAR = {21, -64, 24}, REFUEL_CORE = {3, 0, -10};

    /**
     * Three pads 16 apart along x on the hangar floor; hangar() draws each as a square of
     * half-size HANGAR_BAY_HALF, e.g. x -5..5 and z 5..15 for the middle one.
     */
    public static final List<int[]> HANGAR_BAYS = List.of(HANGAR_BAY, new int[] {-16, -64, 10}, new int[] {16, -64, 10});
    public static final int HANGAR_BAY_HALF = 5, FACTORY_PAD_HALF = 10;
    /**
     * Boxes here use the layout {minX, minY, minZ, maxX, maxY, maxZ}. The mouth is one cell thick
     * at z 32, which is the hangar hull's south wall (HANGAR_IN max z 31 plus one).
     */
    public static final int[] HANGAR_MOUTH = {-17, -64, 32, 17, -49, 32};
    /**
     * Interior air of the hangar; hangar() draws its hull one cell outside these bounds.
     */
    public static final int[] HANGAR_IN = {-24, -64, -8, 24, -41, 31};
    public static final int[] WORKSHOP_IN = {-20, -38, -8, 19, -19, 31};
    /**
     * The same 3×3 cells that airlock() fills with FIELD at z -19, and the box of the home dock
     * portal.
     */
    public static final int[] AIRLOCK_FIELD = {-1, 0, -19, 1, 2, -19};
    /**
     * Column shared by the hangar and the workshop: a striped pad on the hangar floor, and an
     * opening cut through the workshop floor and the hangar roof; its x centre (-19 + -13) / 2 =
     * -16 is where the belt runs in.
     */
    public static final int[] FREIGHT_LIFT = {-19, -64, 17, -13, -38, 23};
    /**
     * Shipyard interior; as with the hangar, the mouth sits one cell beyond its max z, at z 32.
     */
    public static final int[] SHIPYARD_IN = {-44, -96, -20, 44, -73, 31};
    public static final int[] SHIPYARD_MOUTH = {-37, -96, 32, 37, -81, 32};
    public static final int[] SHIPYARD_EXIT = {0, -89, 32};
    /**
     * Two cradle centres on the shipyard floor; shipyard() draws each as 25 by 35 cells from the
     * half-sizes below.
     */
    public static final List<int[]> CRADLES = List.of(new int[] {-22, -96, 6}, new int[] {22, -96, 6});
    /**
     * SHAFT is the half-width of the lift shaft: its walls stand at |x| or |z| = 3, and the
     * collars and doorways are laid around that square.
     */
    public static final int CRADLE_HALF_W = 12, CRADLE_HALF_L = 17, SHAFT = 3;

    /**
     * Waypoints from the factory pad west to the lift column's x (-16), south to its z centre
     * (20), down to the hangar floor, east to x 0 and north to the middle hangar pad.
     */
    public static final List<int[]> CONVEYOR = List.of(
            new int[] {4, -38, 15}, new int[] {-16, -38, 15}, new int[] {-16, -38, 20},
            new int[] {-16, -64, 20}, new int[] {0, -64, 20}, new int[] {0, -64, 10});

    /**
     * For mega masks the list comes from MegaStation; otherwise there is one point on the shaft
     * axis (x = z = 0) per stop, in the bottom-to-top order of stops().
     */
    public static List<int[]> liftStops(int mask) {
        if (isMega(mask)) return MegaStation.liftStops(mask & ~MEGA);
        List<int[]> out = new ArrayList<>();
        for (int f : stops(mask)) out.add(new int[] {0, f, 0});
        return out;
    }

    /**
     * Heights are added in ascending order, and shaft() relies on that order, taking the first
     * entry as the lowest stop and the last as the highest. 0 and DECK_B are included for every
     * mask, and TIER5 adds two stops. Example: HANGAR | TIER2 gives [-64, 0, 7, 21].
     */
    private static List<Integer> stops(int mask) {
        List<Integer> s = new ArrayList<>();
        if ((mask & SHIPYARD) != 0) s.add(SHIPYARD_FLOOR);
        if ((mask & HANGAR) != 0) s.add(HANGAR_FLOOR);
        if ((mask & WORKSHOP) != 0) s.add(WORKSHOP_FLOOR);
        s.add(0);
        s.add(DECK_B);
        if ((mask & TIER2) != 0) s.add(LAB_FLOOR);
        if ((mask & TIER3) != 0) s.add(HAB_FLOOR);
        if ((mask & TIER4) != 0) s.add(RESEARCH_FLOOR);
        if ((mask & TIER5) != 0) { s.add(HUB_FLOOR); s.add(DOME_FLOOR); }
        return s;
    }

    /** One docking room off a segment: "a" runs outward along dir, "c" runs across it. */
    public record Room(int index, int dir, int floor, int segR) {
        /**
         * The index selects one of the room bits, e.g. index 3 gives 128 << 3 = 1024.
         */
        public int bit() { return ROOM_BIT << index; }

        /* Local (along, across) → world x and z for the room's direction. */
        public int x(int a, int c) { return dir == E ? a : (dir == W ? -a : c); }
        /**
         * Together with x(), maps a local point to world: for E, x = a and z = c; for W, x = -a
         * and z = c; for S, x = c and z = a; for N, x = c and z = -a. "a" therefore always grows
         * away from the station centre.
         */
        public int z(int a, int c) { return dir == S ? a : (dir == N ? -a : c); }

        /**
         * Converts both local corners to world and sorts each axis, so the result has min ≤ max
         * even for W and N rooms, where a negates.
         */
        private int[] box(int a0, int c0, int y0, int a1, int c1, int y1) {
            int xa = x(a0, c0), xb = x(a1, c1), za = z(a0, c0), zb = z(a1, c1);
            return new int[] {Math.min(xa, xb), y0, Math.min(za, zb),
                    Math.max(xa, xb), y1, Math.max(za, zb)};
        }
        /**
         * Matches the air inside the shell that room() draws (along 19..44, across -13..12,
         * floor-1..floor+12), one cell in from each wall. Example for room 0 (E, floor 0): x
         * 20..43, y 0..11, z -12..11.
         */
        public int[] interior() { return box(20, -12, floor, 43, 11, floor + 11); }

        /**
         * Along 19 is the room's inner wall, where room() hangs the door. airlock() is mid-passage
         * at 46 (air spans 45..47), airlockOutside() is one beyond the field at 48, and entry() is
         * just inside the door.
         */
        public int[] door() { return new int[] {x(19, 0), floor, z(19, 0)}; }
        public int[] airlock() { return new int[] {x(46, 0), floor, z(46, 0)}; }
        public int[] airlockOutside() { return new int[] {x(49, 0), floor, z(49, 0)}; }
       /** The cells of the outer field. */
        public int[] field() { return box(48, -1, floor, 48, 1, floor + 2); }
        /**
         * Two cells past the door line, inside the room's air.
         */
        public int[] entry() { return new int[] {x(21, 0), floor, z(21, 0)}; }
       /** The outer field as a portal facing away from the station. */
        public Portal portal() {
            // The axis is 0 (x) for E and W rooms and 2 (z) for N and S rooms, and the sign is +1
            // when outward is +x or +z. Example: room 0 (E, floor 0) gives box {48, 0, -1, 48, 2,
            // 1}, axis 0, sign 1.
            boolean xAxis = dir == E || dir == W;
            return new Portal(field(), xAxis ? 0 : 2, (dir == E || dir == S) ? 1 : -1, false);
        }
    }

    /**
     * Two rooms per deck on opposite sides; segR equals the radius of the segment the room joins
     * (base 14, lab 12, hab 13), which room() uses to start the corridor just inside that wall.
     */
    public static final List<Room> ROOMS = List.of(
            new Room(0, E, DECK_A, 14), new Room(1, W, DECK_A, 14),
            new Room(2, S, LAB_FLOOR, 12), new Room(3, N, LAB_FLOOR, 12),
            new Room(4, E, HAB_FLOOR, 13), new Room(5, W, HAB_FLOOR, 13));

    /**
     * Keeps ROOMS order; mega masks yield an empty list because their rooms are not drawn here.
     */
    public static List<Room> rooms(int mask) {
        List<Room> out = new ArrayList<>();
        if (isMega(mask)) return out;
        for (Room r : ROOMS) if ((mask & r.bit()) != 0) out.add(r);
        return out;
    }

    /**
     * box uses the min/max layout, axis is 0 for x and 2 for z, sign is the outward direction
     * along that axis, and ships is set only for the hangar and shipyard mouths.
     */
    public record Portal(int[] box, int axis, int sign, boolean ships) {}

    /**
     * Order: the home airlock first, then one portal per present room in ROOMS order, then the
     * hangar mouth and the shipyard mouth. The home dock faces -z to match the airlock's outer
     * opening.
     */
    public static List<Portal> portals(int mask) {
        if (isMega(mask)) return MegaStation.portals(mask & ~MEGA);
        List<Portal> out = new ArrayList<>();
        out.add(new Portal(AIRLOCK_FIELD, 2, -1, false)); // home dock, always
        for (Room r : rooms(mask)) out.add(r.portal());
        if ((mask & HANGAR) != 0) out.add(new Portal(HANGAR_MOUTH, 2, 1, true));
        if ((mask & SHIPYARD) != 0) out.add(new Portal(SHIPYARD_MOUTH, 2, 1, true));
        return out;
    }

    /**
     * Receives world coordinates and the raw packed word of one stored cell.
     */
    public interface CellVisitor { void cell(int x, int y, int z, int word); }

    /** Sparse grid in 16³ sections. Each word packs material | facing << 8 | the 0x400 flag
       (mat/facing/flag accessors below). */
    public static final class Grid {
        /**
         * Inclusive bounds as given to the constructor; ny and nz are the y and z extents in
         * cells.
         */
        final int x0, x1, y0, y1, z0, z1, ny, nz;
        /**
         * One 4096-short array per 16³ section, allocated on the first non-zero write; a null
         * entry reads as all zeros.
         */
        private final short[][] sec;
        /**
         * Section counts per axis; sy and sz are also the strides that si() and forEach() use.
         */
        private final int sx, sy, sz;
        /**
         * Bounds of cells holding material other than NONE or AIR. They start inverted, so minX >
         * maxX means nothing has been placed, and they only grow: overwriting a cell with air does
         * not shrink them.
         */
        public int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        /**
         * Parallel per-section tag arrays; non-null only between tagging() and dropTags().
         */
        private byte[][] tags;
        /**
         * Tag recorded for each non-empty write while tagging; 0 records nothing.
         */
        public byte tag;
        public Grid(int x0, int x1, int y0, int y1, int z0, int z1) {
            this.x0 = x0; this.x1 = x1; this.y0 = y0; this.y1 = y1; this.z0 = z0; this.z1 = z1;
            ny = y1 - y0 + 1; nz = z1 - z0 + 1;
            // (n + 15) >> 4 rounds the extent up to whole sections. Example for the default grid:
            // x -50..50 is 101 cells, giving (100 + 16) >> 4 = 7 sections; y has 225 cells, giving
            // 15; z gives 7; 735 sections in all.
            sx = (x1 - x0 + 16) >> 4; sy = (ny + 15) >> 4; sz = (nz + 15) >> 4;
            sec = new short[sx * sy * sz][];
        }
        /**
         * Inclusive on every face; get, put and tagAt all check this first, so callers may pass
         * any coordinate.
         */
        boolean in(int x, int y, int z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1; }
        /**
         * Sections are ordered x-major, then y, then z: index = (xs·sy + ys)·sz + zs. forEach()
         * inverts exactly this formula.
         */
        private int si(int x, int y, int z) {
            return (((x - x0) >> 4) * sy + ((y - y0) >> 4)) * sz + ((z - z0) >> 4); }
        /**
         * Packs the low four bits of each offset as x·256 + y·16 + z. Callers pass offsets from
         * the grid origin, which in() keeps non-negative, so they line up with the section
         * boundaries.
         */
        private static int ci(int x, int y, int z) {
            return ((x & 15) << 8) | ((y & 15) << 4) | (z & 15); }
        /**
         * Reads 0 outside the bounds or in a section never allocated, the same value put() leaves
         * unallocated.
         */
        public int get(int x, int y, int z) {
            if (!in(x, y, z)) return 0;
            short[] c = sec[si(x, y, z)];
            return c == null ? 0 : c[ci(x - x0, y - y0, z - z0)]; }
        /** Material of the cell. */
        public SMat mat(int x, int y, int z) { return SMat.of(get(x, y, z) & 0xFF); }
        /**
         * Writes outside the bounds are silently ignored, and the word is stored truncated to 16
         * bits. Every write, including writes of air, goes through here, so tags and bounds stay
         * consistent with the stored cells.
         */
        public void put(int x, int y, int z, int value) {
            if (!in(x, y, z)) return;
            int i = si(x, y, z);
            short[] c = sec[i];
            // A zero write into an empty section returns early, so clearing untouched space
            // allocates nothing.
            if (c == null) { if (value == 0) return; c = sec[i] = new short[4096]; }
            c[ci(x - x0, y - y0, z - z0)] = (short) value;
            // Tags are recorded only when tagging is on, tag is non-zero and the value is
            // non-zero; a later zero write leaves the old tag in place.
            if (tags != null && tag != 0 && value != 0) {
                byte[] t = tags[i];
                if (t == null) t = tags[i] = new byte[4096];
                t[ci(x - x0, y - y0, z - z0)] = tag; }
            // Only the low byte is the material; facing and flag bits do not affect the bounds
            // test.
            SMat m = SMat.of(value & 0xFF);
            if (value != 0 && m != SMat.NONE && m != SMat.AIR) { // bounds cover placed material only
                minX = Math.min(minX, x); minY = Math.min(minY, y);
                minZ = Math.min(minZ, z); maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z); }
         }

        /**
         * Word layout: material ordinal in bits 0-7, facing in bits 8-9 and flag 0x400 in bit 10.
         * An ordinal must stay below 256 and facing within 0..3 for mat() and facing() to read the
         * fields back unchanged.
         */
        void set(int x, int y, int z, SMat m, int facing, int flag) {
            put(x, y, z, m.ordinal() | (facing << 8) | flag); }
            /** While tagging, each non-empty write records the current tag for its cell. */
        public void tagging() { if (tags == null) tags = new byte[sec.length][]; }
        /**
         * True between tagging() and dropTags().
         */
        public boolean isTagging() { return tags != null; }
        /**
         * Frees all tag arrays and also resets the current tag, so a later tagging() starts with
         * tag 0.
         */
        public void dropTags() { tags = null; tag = 0; }
        /**
         * Returns 0 when not tagging, out of bounds, or in a section with no tagged write yet.
         */
        public int tagAt(int x, int y, int z) {
            if (tags == null || !in(x, y, z)) return 0;
            byte[] t = tags[si(x, y, z)];
            return t == null ? 0 : t[ci(x - x0, y - y0, z - z0)]; }
        /**
         * Plain material with facing 0 and no flag.
         */
        void set(int x, int y, int z, SMat m) { set(x, y, z, m, 0, 0); }
        /**
         * Inclusive box whose corners may be given in any order; each cell goes through set() and
         * put(), so bounds and tags update as for single writes.
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, SMat m) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, m); }
        /**
         * Order matters: the wall material fills the whole box, the floor and roof slabs then
         * overwrite the bottom and top layers, and finally the inside is hollowed to air. Example:
         * the airlock's room(-2, -1, -19, 2, 3, -14) leaves air at x -1..1, y 0..2, z -18..-15.
         */
        void room(int x0, int y0, int z0, int x1, int y1, int z1, SMat floor, SMat wall, SMat roof) {
            box(x0, y0, z0, x1, y1, z1, wall);
            box(x0, y0, z0, x1, y0, z1, floor);
            box(x0, y1, z0, x1, y1, z1, roof);
            box(x0 + 1, y0 + 1, z0 + 1, x1 - 1, y1 - 1, z1 - 1, SMat.AIR); }

        /** Visit stored non-zero cells in world coordinates. */
        public void forEach(CellVisitor visitor) {
            // Returns at once when no material has been placed, even if air words are stored.
            if (minX > maxX) return;
            for (int i = 0; i < sec.length; i++) {
                short[] c = sec[i];
                if (c == null) continue;
                // Reverses si(): i / (sy·sz) is the x section, (i / sz) % sy is the y section and
                // i % sz is the z section. Example with sy = 15 and sz = 7: i = 110 gives x
                // section 1, y section 0 and z section 5, so the base is (x0+16, y0, z0+80).
                int bx = x0 + ((i / (sy * sz)) << 4);
                int by = y0 + ((i / sz % sy) << 4);
                int bz = z0 + ((i % sz) << 4);
                // Unpacks k exactly as ci() packed it: x = k >> 8, y = (k >> 4) & 15, z = k & 15.
                for (int k = 0; k < 4096; k++) {
                    short word = c[k];
                    if (word != 0) visitor.cell(bx + (k >> 8), by + ((k >> 4) & 15), bz + (k & 15), word);
                }
            }
        }
    }
    /** Decoders for a stored grid word. */
    public static SMat mat(int value) { return SMat.of(value & 0xFF); }
    /**
     * Bits 8-9 of the word, i.e. one of N, S, W, E.
     */
    public static int facing(int value) { return (value >> 8) & 3; }
    /**
     * Bit 0x400, the same bit as UP and the 1024 the builders pass for upper door and bed halves.
     */
    public static boolean flag(int value) { return (value & 0x400) != 0; }

    /** Non-solid cells connected to the outside, flood-filled from a corner one cell beyond the grid's bounds. */
    public static final class Outside {
        /**
         * Origin (ox, oy, oz) and extents of a box one cell larger on every side than the grid's
         * placed-material bounds; cells are indexed (x·ny + y)·nz + z.
         */
        private final int ox, oy, oz, ny, nz, nx;
        private final boolean[] out;
        /**
         * Assumes the grid has placed material, so that minX..maxZ hold real bounds. Index 0 is
         * the corner (minX-1, minY-1, minZ-1), which lies outside those bounds, and the flood fill
         * starts from it.
         */
        public Outside(Grid g) {
            ox = g.minX - 1; oy = g.minY - 1; oz = g.minZ - 1;
            nx = g.maxX + 2 - ox; ny = g.maxY + 2 - oy; nz = g.maxZ + 2 - oz;
            out = new boolean[nx * ny * nz];
            // Iterative depth-first fill on an explicit stack of flat indices; the stack doubles
            // when full instead of recursing.
            int[] stack = new int[1 << 16]; int sp = 0;
            out[0] = true; stack[sp++] = 0;
            while (sp > 0) { int c = stack[--sp]; int cz = c % nz, cy = (c / nz) % ny, cx = c / (nz * ny);
                // Decodes the popped index back to (cx, cy, cz) and tries its six neighbours,
                // skipping those past the padded box.
                for (int[] d : DIRS) { int x = cx + d[0], y = cy + d[1], z = cz + d[2];
                    if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) continue;
                    int i = (x * ny + y) * nz + z;
                    // Stops at cells whose material reports solid(); cells already marked are
                    // skipped, so each cell is pushed at most once.
                    if (out[i] || g.mat(x + ox, y + oy, z + oz).solid()) continue;
                    out[i] = true;
                    if (sp == stack.length) stack = Arrays.copyOf(stack, stack.length * 2);
                    stack[sp++] = i;
                } }
        }
        /** World coordinate standing in open air connected to the outside of the plan shell. */
        public boolean out(int x, int y, int z) {
            if (x < ox || y < oy || z < oz || x >= ox + nx || y >= oy + ny || z >= oz + nz) return true;
            return out[((x - ox) * ny + (y - oy)) * nz + (z - oz)]; }
               /** True if any neighbour of the cell is outside air. */
        public boolean shows(int x, int y, int z) {
            // True when any of the six face neighbours is outside air; diagonal contact does not
            // count.
            for (int[] d : DIRS) if (out(x + d[0], y + d[1], z + d[2])) return true;
            return false;
        }
    }

    /**
     * dy is the height above the segment's floor slab, so dy = 1 is the lowest wall cell.
     */
    interface Wall { SMat at(int x, int dy, int z); }

    /** Downsample by f: each block keeps its most common solid material if it is common enough. */
    public static Grid downsample(Grid g, int f) {
        // floorDiv rounds toward negative infinity, so negative coordinates fall into the right
        // block: with f = 4, x -50 maps to -13, the block covering -52..-49.
        Grid out = new Grid(Math.floorDiv(g.x0, f), Math.floorDiv(g.x1, f), Math.floorDiv(g.y0, f),
                Math.floorDiv(g.y1, f), Math.floorDiv(g.z0, f), Math.floorDiv(g.z1, f));
        // An empty source yields an empty grid of the reduced size.
        if (g.minX > g.maxX) return out;
        // One counter per material, reset for each output block.
        int[] count = new int[SMat.values().length];
        // Only blocks that overlap the placed-material bounds are examined; everything else stays
        // empty.
        for (int X = Math.floorDiv(g.minX, f); X <= Math.floorDiv(g.maxX, f); X++)
            for (int Y = Math.floorDiv(g.minY, f); Y <= Math.floorDiv(g.maxY, f); Y++)
                for (int Z = Math.floorDiv(g.minZ, f); Z <= Math.floorDiv(g.maxZ, f); Z++) {
                    Arrays.fill(count, 0);
                    int best = -1, n = 0;
                    // Source cells of block (X, Y, Z) are X·f .. X·f+f-1 on each axis.
                    for (int x = X * f; x < X * f + f; x++) for (int y = Y * f; y < Y * f + f; y++)
                        for (int z = Z * f; z < Z * f + f; z++) {
                            SMat m = g.mat(x, y, z);
                            // Air, NONE and any non-solid material never count toward a block's
                            // material.
                            if (m == SMat.NONE || m == SMat.AIR || !m.solid()) continue;
                            int c = ++count[m.ordinal()];
                            // On a tie the material that reached the top count first keeps the
                            // block.
                            if (c > n) { n = c; best = m.ordinal(); }
                        }
                    // The leader needs only n·2 ≥ f cells out of f³, e.g. at least 2 cells for f =
                    // 4.
                    if (best >= 0 && n * 2 >= f) out.set(X, Y, Z, SMat.of(best));
                } return out;
    }

   /** The six axis-aligned neighbour steps. */
    public static final int[][] DIRS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * The third constructor argument makes the map access-ordered, so get() refreshes an entry and
     * the eldest entry is the least recently used. The map is not synchronized itself; plan()
     * guards every access with a lock on it.
     */
    private static final Map<Integer, Grid> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        // Evicts after an insert once more than 8 plans are held.
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Grid> e) { return size() > 8; }
    };

    /**
     * Current-revision plan; like plan(int, int), it returns the shared cached Grid, so changing
     * it changes what every later caller sees.
     */
    public static Grid plan(int mask) { return plan(mask, REVISION); }
    /** Revision 1 rebuilds the original layout; revision 2 is the current one. */
    public static Grid plan(int mask, int rev) {
        // Mega plans skip the cache and ignore the revision.
        if (isMega(mask)) return MegaStation.plan(mask & ~MEGA);
        // Clamps into 1..REVISION, e.g. 0 becomes 1 and 5 becomes 2.
        int r = Math.max(1, Math.min(REVISION, rev));
        // r fits in the low three bits, so distinct (mask, revision) pairs give distinct keys for
        // masks below 2^28.
        int key = mask * 8 + r;
        // The build runs while holding the lock, so concurrent callers for the same key wait and
        // then receive the same Grid rather than building twice.
        synchronized (CACHE) {
            Grid g = CACHE.get(key);
            if (g == null) { g = build(mask, r); CACHE.put(key, g); }
            return g;
        }
    }

    /**
     * Placed-material bounds of the current-revision plan, in {minX, minY, minZ, maxX, maxY, maxZ}
     * order.
     */
    public static int[] bounds(int mask) {
        Grid g = plan(mask);
        return new int[] {g.minX, g.minY, g.minZ, g.maxX, g.maxY, g.maxZ};
    }

    /**
     * Builds a fresh, uncached grid at the current revision.
     */
    static Grid build(int mask) { return build(mask, REVISION); }
    /**
     * Each step overwrites what came before, so the order is load-bearing. The shaft comes after
     * every segment so it cuts through their floors, rooms come after the shaft, and retexture()
     * runs last so it sees every cell. The workshop reads the hangar's lift rim, so the hangar
     * must be drawn first.
     */
    static Grid build(int mask, int rev) {
        Grid g = new Grid(X0, X1, Y0, Y1, Z0, Z1);
        base(g, mask);
        if ((mask & TIER2) != 0) lab(g);
        if ((mask & TIER3) != 0) hab(g);
        if ((mask & TIER4) != 0) research(g);
        if ((mask & TIER5) != 0) crown(g, rev);
        if ((mask & HANGAR) != 0) hangar(g, rev);
        if ((mask & WORKSHOP) != 0) workshop(g, rev);
        if ((mask & SHIPYARD) != 0) shipyard(g);
        shaft(g, mask, rev);
        for (Room r : rooms(mask)) room(g, r, rev);
        masts(g, mask);
        if (rev >= 2) retexture(g);
        return g;
    }

    /** Revision 2 swaps the original palette for the hull materials, keeping facing and flag bits. */
    private static void retexture(Grid g) {
        // Swaps are collected during the walk and written afterwards, so the grid is not changed
        // while forEach() is still visiting it.
        List<int[]> swap = new ArrayList<>();
        g.forEach((x, y, z, v) -> {
            // Only the low byte is remapped; (v & ~0xFF) keeps facing and flag, e.g. a WINDOW word
            // with facing 2 becomes HULL_WINDOW with facing 2.
            SMat to = switch (SMat.of(v & 0xFF)) {
            case WHITE_PANEL -> SMat.HULL_WHITE;
            case GREY_PANEL -> SMat.HULL_GREY;
            case TITANIUM -> SMat.HULL_DARK;
            case DEEPSLATE_TILES, GREY_FLOOR -> SMat.DECK;
            case WINDOW -> SMat.HULL_WINDOW;
            case LIGHT -> SMat.PANEL_LIGHT;
            case STRIPE_YELLOW, STRIPE_BLACK -> SMat.HAZARD;
            default -> null;
            };
            if (to != null) swap.add(new int[] {x, y, z, (v & ~0xFF) | to.ordinal()});
        });
        for (int[] c : swap) g.put(c[0], c[1], c[2], c[3]);
    }

    /**
     * Uses r² + r rather than r², so the circle is a little fuller at its edges. Example r = 14:
     * the limit is 210, so (14, 3) at 205 is inside and (14, 4) at 212 is not.
     */
    static boolean disc(int x, int z, int r) { return x * x + z * z <= r * r + r; }

   /** Round segment: floor, roof and a wall ring drawn by the given Wall. */
    static void segment(Grid g, int y0, int y1, int r, SMat floor, SMat roof, Wall wall) {
        // A column is an edge when it lies in disc r but not in disc r - 1, a ring one cell wide.
        // Edge columns get dark floor and roof and are walled by the Wall for each height between
        // the slabs; all other columns are air between the slabs. The roof uses the given material
        // inside r - 3 and grey panel between r - 3 and the edge.
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (!disc(x, z, r)) continue;
            boolean edge = !disc(x, z, r - 1);
            g.set(x, y0, z, edge ? SMat.POLISHED_DEEPSLATE : floor);
            g.set(x, y1, z, edge ? SMat.POLISHED_DEEPSLATE
                    : disc(x, z, r - 3) ? roof : SMat.GREY_PANEL);
            for (int y = y0 + 1; y < y1; y++) g.set(x, y, z,
                    edge ? wall.at(x, y - y0, z) : SMat.AIR);
        }
    }

    /**
     * Same one-cell ring test as segment(), laid at a single height as a floor or roof accent.
     */
    static void inlay(Grid g, int y, int r, SMat m) {
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++)
            if (disc(x, z, r) && !disc(x, z, r - 1)) g.set(x, y, z, m); }

    /**
     * The half-step offset π/n keeps lamps off the axes: n = 4 puts them at 45°, so at r = 9 they
     * land at (±6, ±6).
     */
    static void lightRing(Grid g, int y, int r, int n, SMat m) {
        for (int k = 0; k < n; k++) { double a = k * Math.PI * 2 / n + Math.PI / n;
            g.set((int) Math.round(Math.cos(a) * r), y, (int) Math.round(Math.sin(a) * r), m); }
    }

    /** True on every "every"-th wall column around a ring of radius r. */
    static boolean mullion(int x, int z, int r, int every) {
        // atan2 + π gives an angle of 0..2π, and a·r is the arc length, so k counts 2-cell steps
        // around the ring; every "every"-th step is a mullion. Example r = 14: a turn is about 88
        // cells, i.e. 44 steps, and every = 3 marks 15 of them.
        double a = Math.atan2(z, x) + Math.PI;
        int k = (int) Math.floor(a * r / 2);
        return k % every == 0; }

    /** Wall with grey bands at the bottom and top and mullioned windows at the given heights. */
    static Wall band(int r, int top, int every, int... windows) {
        // Bottom (dy 1) and top rows are grey; the listed rows are windows except on mullion
        // columns; the rest is white. Example: band(12, 8, 3, 3, 4, 5) gives the lab three window
        // rows under a grey top at dy 8.
        return (x, dy, z) -> {
            if (dy == 1 || dy == top) return SMat.GREY_PANEL;
            for (int w : windows) if (dy == w) return mullion(x, z, r, every)
                    ? SMat.WHITE_PANEL : SMat.WINDOW;
            return SMat.WHITE_PANEL; };
    }

    /**
     * Base segment of radius 14 with its floor slab at -1 and roof at 13, holding deck A (y 0) and
     * deck B (y 7).
     */
    private static void base(Grid g, int mask) {
        int r = 14;
        segment(g, -1, 13, r, SMat.DEEPSLATE_TILES, SMat.TITANIUM, (x, dy, z) -> {
            // The floor slab sits at -1, so y = dy - 1 is the world height of the wall cell.
            int y = dy - 1;
            // y 6 is deck B's floor, marked on the outside by a dark band.
            if (y == 6) return SMat.POLISHED_DEEPSLATE;
            // Grey bands at deck A floor level, under deck B and at the roof line.
            if (y == 0 || y == 12 || y == 5) return SMat.GREY_PANEL;
            // Deck A's window band at heights 2-3, a panel on every third arc step.
            if (y == 2 || y == 3) return mullion(x, z, r, 3) ? SMat.WHITE_PANEL : SMat.WINDOW;
            // Deck B's rows 8-11; z > 4 selects the south arc, where deck B's desk row faces.
            if (y >= 8 && y <= 11) {
               /** Deck B: a tall window band on the south face (z>4), a narrower one elsewhere. */
                boolean south = z > 4;
                if (south) return (mullion(x, z, r, 5) && (y == 8 || y == 11))
                        ? SMat.WHITE_PANEL : (mullion(x, z, r, 5) ? SMat.GREY_PANEL : SMat.WINDOW);
                // Away from the south arc, deck B gets only two window rows (9-10).
                return (y == 9 || y == 10) && !mullion(x, z, r, 3) ? SMat.WINDOW : SMat.WHITE_PANEL; }
            return SMat.WHITE_PANEL; });
        // Fills deck B's floor inside the wall ring (radius 13 stays within the edge ring of
        // radius 14).
        for (int x = -13; x <= 13; x++) for (int z = -13; z <= 13; z++)
            if (disc(x, z, 13)) g.set(x, 6, z, SMat.POLISHED_DEEPSLATE);              // deck B floor
        // Blue accent rings of radius 9 on the base floor and on deck B's floor.
        inlay(g, -1, 9, SMat.BLUE_PANEL); inlay(g, 6, 9, SMat.BLUE_PANEL);
        // Stepped dish under the base deck.
        int[][] dish = {{-2, 12}, {-3, 10}, {-4, 7}};
        // Three stepped discs at y -2, -3 and -4 with radii 12, 10 and 7, each rimmed in dark
        // deepslate.
        for (int[] d : dish) {
            for (int x = -d[1]; x <= d[1]; x++) for (int z = -d[1]; z <= d[1]; z++) {
                if (!disc(x, z, d[1])) continue;
                g.set(x, d[0], z, disc(x, z, d[1] - 1) ? SMat.DEEPSLATE_TILES : SMat.POLISHED_DEEPSLATE); }
        }
        // Written after the dish, so these 12 lamps replace cells on its outer rim.
        lightRing(g, -2, 12, 12, SMat.LIGHT);
        fins(g);
        lightRing(g, 6, 9, 8, SMat.LIGHT);
        lightRing(g, 13, 9, 8, SMat.LIGHT);
        lightRing(g, 6, 5, 4, SMat.LIGHT); lightRing(g, 13, 5, 4, SMat.LIGHT);
        // Port red at -x and starboard green at +x, in the top wall band.
        g.set(-14, 12, 0, SMat.RED_LIGHT); g.set(14, 12, 0, SMat.GREEN_LIGHT);        // port/starboard
        // The airlock's box replaces the segment wall around z -14, and the deck furnishings are
        // placed last so nothing overwrites them.
        airlock(g);
        deckA(g); deckB(g, (mask & COMPUTER_BIT) != 0);
    }

    /** Four diagonal solar fins under the base segment, with a tip light each. */
    private static void fins(Grid g) {
        // One fin per diagonal quadrant, chosen by the signs sx and sz.
        for (int sx : new int[] {-1, 1}) for (int sz : new int[] {-1, 1}) {
            for (int t = 3; t <= 20; t++) {
                // Integer division shapes the taper: at t = 3 the fin spans -15..-3, and at t = 20
                // it spans -15 + 17/4 = -11 up to -3 - 34/5 = -9.
                int top = -3 - (t - 3) * 2 / 5, bottom = -15 + (t - 3) / 4;
                for (int y = bottom; y <= top; y++) {
                    // Iron frames every fourth column, the top and bottom rows, every fifth row up
                    // from the bottom, and the last column.
                    boolean frame = t % 4 == 0 || y == top || y == bottom
                            || (y - bottom) % 5 == 0 || t == 20;
                    SMat m = frame ? SMat.IRON_BLOCK : SMat.SOLAR_BLUE;
                    // Each cell is written at x steps t and t + 1, so the fin is two cells wide.
                    g.set(sx * t, y, sz * t, m); g.set(sx * (t + 1), y, sz * t, m);
                }
            }
            // Tip light at the outer bottom corner (y -11 is the bottom at t = 20); the +x fins
            // get green and the -x fins red.
            g.set(sx * 21, -11, sz * 20, sx > 0 ? SMat.GREEN_LIGHT : SMat.RED_LIGHT);
        }
    }
    /**
     * The airlock's box spans x -2..2, y -1..3 and z -19..-14, sticking out of the base wall
     * toward -z.
     */
    private static void airlock(Grid g) {
        // Leaves air at x -1..1, y 0..2, z -18..-15; the end wall at z -19 is later replaced by
        // the field and its frame.
        g.room(-2, -1, -19, 2, 3, -14, SMat.DEEPSLATE_TILES, SMat.TITANIUM, SMat.TITANIUM);
        // Repaints the inner end wall, which doubles as the base's wall at that point.
        for (int x = -2; x <= 2; x++) for (int y = 0; y <= 3; y++) g.set(x, y, -14, SMat.WHITE_PANEL);
        // Two-block door facing S; its upper half carries the 0x400 flag.
        g.set(0, 0, -14, SMat.IRON_DOOR, 1, 0); g.set(0, 1, -14, SMat.IRON_DOOR, 1, 1024);
        // One button on each side of the door: base side at z -13 facing S, airlock side at z -15
        // facing N.
        g.set(1, 1, -13, SMat.BUTTON, 1, 0); g.set(-1, 1, -15, SMat.BUTTON, 0, 0);
       /** The field across the outer opening at z -19. */
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++) g.set(x, y, -19, SMat.FIELD);
       /** Frame: threshold, lintel and jambs in alternating hazard stripes. */
        for (int x = -2; x <= 2; x++) { g.set(x, -1, -19, (x & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK);
                 g.set(x, 3, -19, (x & 1) == 0 ? SMat.STRIPE_BLACK : SMat.STRIPE_YELLOW); }
        // Jambs at x ±2 alternate with y, so threshold, lintel and jambs together form a striped
        // frame around the field.
        for (int y = 0; y <= 2; y++) { g.set(-2, y, -19, (y & 1) == 0 ? SMat.STRIPE_BLACK : SMat.STRIPE_YELLOW);
            g.set(2, y, -19, (y & 1) == 0 ? SMat.STRIPE_BLACK : SMat.STRIPE_YELLOW); }
        // Green lights by the inner door, red by the outer opening.
        g.set(-2, 1, -15, SMat.GREEN_LIGHT); g.set(2, 1, -15, SMat.GREEN_LIGHT);
        // Red lamps at z -18 sit just inside the outer opening.
        g.set(-2, 1, -18, SMat.RED_LIGHT); g.set(2, 1, -18, SMat.RED_LIGHT);
        // Ceiling lamp over the middle of the airlock.
        g.set(0, 3, -16, SMat.LIGHT);
    }

    /** Deck A quarters: four bunk beds, workbench line, stores and plants. */
    private static void deckA(Grid g) {
        // Deck A stands on the base floor slab; items sit at y 0 or above.
        int y = DECK_A;
        // The single-element inner loop picks the head x: -11 for the outer rows (z ±6) and -12
        // for the inner rows (z ±4). The foot is at hx+1 facing W, the head at hx with flag 1024,
        // and the upper bunk is two and three cells up.
        for (int z : new int[] {-6, -4, 4, 6}) for (int hx : new int[] {z == -6 || z == 6 ? -11 : -12}) {
            g.set(hx + 1, y, z, SMat.BED, 2, 0); g.set(hx, y, z, SMat.BED, 2, 1024);
            g.set(hx, y + 2, z, SMat.BUNK); g.set(hx + 1, y + 2, z, SMat.BUNK);        // upper bunk
            g.set(hx, y + 3, z, SMat.BUNK_CARPET); g.set(hx + 1, y + 3, z, SMat.BUNK_CARPET);
        }
        // Partitions at z ±5 (x -11) and ±3 (x -12) stand between the bed rows and the
        // neighbouring spaces.
        for (int z : new int[] {-5, -3, 3, 5}) for (int dy = 0; dy <= 3; dy++)
            g.set(z == -5 || z == 5 ? -11 : -12, y + dy, z, SMat.IRON_BARS);        // partitions between beds
        // Crafting row along the east wall (x 11-12) on the north side; stores on the south side.
        g.set(12, y, -5, SMat.CRAFTING_TABLE); g.set(12, y, -4, SMat.FURNACE, 2, 0);
        g.set(12, y, -3, SMat.BLAST_FURNACE, 2, 0); g.set(11, y, -6, SMat.SMOKER, 2, 0);
        g.set(12, y, 3, SMat.CHEST, 2, 0); g.set(12, y, 4, SMat.CHEST, 2, 0);
        g.set(12, y, 5, SMat.BARREL, 2, 0); g.set(11, y, 6, SMat.SMITHING_TABLE);
        // Small table on the z 8 line with seats on both sides and a lantern on top.
        g.set(0, y, 8, SMat.DESK); g.set(-1, y, 8, SMat.DESK_SLAB); g.set(1, y, 8, SMat.DESK_SLAB);
        g.set(0, y + 1, 8, SMat.LANTERN);
        g.set(-1, y, 9, SMat.SEAT, 0, 0); g.set(1, y, 9, SMat.SEAT, 0, 0);
        g.set(-1, y, 7, SMat.SEAT, 1, 0); g.set(1, y, 7, SMat.SEAT, 1, 0);
        for (int x : new int[] {-4, -3, 3, 4}) { g.set(x, y, 12, SMat.BARREL, 0, 0); g.set(x, y + 1, 12, SMat.BARREL, 0, 0); }
        for (int x : new int[] {-6, -5, -4}) g.set(x, y, -12, SMat.BARREL, 1, 0);
        // Stack at (5, -11) with a lightning rod beside it.
        g.set(5, y, -11, SMat.COPPER); g.set(5, y + 1, -11, SMat.COPPER_DARK);
        g.set(5, y + 2, -11, SMat.RED_LIGHT); g.set(4, y, -11, SMat.LIGHTNING_ROD);
        // Two planters near the south wall at x ±8.
        g.set(-8, y, 9, SMat.MOSS); g.set(-8, y + 1, 9, SMat.FLOWERING_AZALEA);
        g.set(8, y, 9, SMat.MOSS); g.set(8, y + 1, 9, SMat.AZALEA);
    }

    private static void deckB(Grid g, boolean computer) {
        // Deck B stands on the slab drawn at y 6.
        int y = DECK_B;
       /** Desk row on the south side; the centre desk is the station computer once installed. */
        for (int x = -3; x <= 3; x++) g.set(x, y, 9, x == 0 && computer ? SMat.STATION_COMPUTER : SMat.DESK, x == 0 && computer ? 0 : 0, 0);
        // The end desks step north (z 8, then z 7), curving the row along the south wall.
        g.set(-4, y, 8, SMat.DESK); g.set(4, y, 8, SMat.DESK);
        g.set(-5, y, 7, SMat.DESK); g.set(5, y, 7, SMat.DESK);
        // Seats on the z 6 side of the desk row, facing N.
        g.set(0, y, 6, SMat.SEAT, 0, 0); g.set(-3, y, 6, SMat.SEAT, 0, 0);
        g.set(3, y, 6, SMat.SEAT, 0, 0);
       /** Side desks with lamps. */
        for (int z : new int[] {-4, 4}) {
            // Side desks at x ±11, each topped with a floor lamp.
            g.set(-11, y, z, SMat.DESK); g.set(-11, y + 1, z, SMat.FLOOR_LAMP);
            g.set(11, y, z, SMat.DESK); g.set(11, y + 1, z, SMat.FLOOR_LAMP); }
       /** North side: cartography table with seats, bookshelves and lanterns. */
        g.set(0, y, -8, SMat.CARTOGRAPHY_TABLE); g.set(-1, y, -8, SMat.SEAT, 3, 0);
        // Three seats around the chart table, each with its own facing.
        g.set(1, y, -8, SMat.SEAT, 2, 0); g.set(0, y, -9, SMat.SEAT, 1, 0);
        // Shelves at x ±6 on the north side with lanterns above.
        g.set(-6, y, -9, SMat.BOOKSHELF); g.set(6, y, -9, SMat.BOOKSHELF);
        g.set(-6, y + 1, -9, SMat.LANTERN); g.set(6, y + 1, -9, SMat.LANTERN);
    }

    /**
     * Lab segment of radius 12, with its floor slab at 20 and roof at 29.
     */
    private static void lab(Grid g) {
        int r = 12, y = LAB_FLOOR;
        // Three window rows at heights 3-5, a mullion on every third arc step.
        segment(g, y - 1, y + 8, r, SMat.DEEPSLATE_TILES, SMat.TITANIUM, band(r, 8, 3, 3, 4, 5));
        // Dark inner ring of radius 7 on the floor slab.
        inlay(g, y - 1, 7, SMat.POLISHED_DEEPSLATE);
        // Bench ring along the wall, leaving the spoke lines clear.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++)
            if (disc(x, z, 11) && !disc(x, z, 10) && Math.abs(x) > 2 && Math.abs(z) > 2) g.set(x, y, z, SMat.DESK);
        // Each entry pairs a kit position with the item at the same index in "what"; the item is
        // placed only if the grid already holds a desk there. Desks come from the bench ring,
        // which covers cells with 110 < x² + z² ≤ 132 and |x|, |z| > 2, such as (8, 8) at 128.
        int[][] kit = {{-6, -8}, {6, -8}, {-8, 6}, {8, -6}, {6, 8}, {-8, -6}};
        SMat[] what = {SMat.BREWING_STAND, SMat.LANTERN, SMat.BREWING_STAND, SMat.LANTERN, SMat.LANTERN, SMat.BREWING_STAND};
        for (int i = 0; i < kit.length; i++) if (g.mat(kit[i][0], y, kit[i][1]) == SMat.DESK)
            g.set(kit[i][0], y + 1, kit[i][1], what[i]);
        // Four specimen tanks at ±6: lit base, two glass cells, iron cap.
        for (int sx : new int[] {-1, 1}) for (int sz : new int[] {-1, 1}) {
            // Tanks at (±6, ±6), inside the bench ring (72 is below 110), so nothing overwrites
            // them.
            int x = sx * 6, z = sz * 6;
            g.set(x, y, z, SMat.LIGHT); g.set(x, y + 1, z, SMat.TANK_GLASS);
            g.set(x, y + 2, z, SMat.TANK_GLASS); g.set(x, y + 3, z, SMat.IRON_BLOCK);
        }
        // Single fixtures, one on each spoke at distance 7.
        g.set(0, y, 7, SMat.ENCHANTING_TABLE);
        g.set(-7, y, 0, SMat.CARTOGRAPHY_TABLE);
        g.set(7, y, 0, SMat.LECTERN, 2, 0);
        g.set(0, y, -7, SMat.CAULDRON);
        // Eight roof lamps on radius 8.
        lightRing(g, y + 8, 8, 8, SMat.LIGHT);
        // Red at -x and green at +x, near the top of the wall.
        g.set(-12, y + 6, 0, SMat.RED_LIGHT); g.set(12, y + 6, 0, SMat.GREEN_LIGHT);
    }

    /**
     * Habitat segment of radius 13, with its floor slab at 36 and roof at 45.
     */
    private static void hab(Grid g) {
        int r = 13, y = HAB_FLOOR;
        // Window rows at heights 3, 4 and 6, a mullion on every fourth arc step.
        segment(g, y - 1, y + 8, r, SMat.DEEPSLATE_TILES, SMat.TITANIUM, band(r, 8, 4, 3, 4, 6));
        inlay(g, y - 1, 8, SMat.BLUE_PANEL);
        // Five bunk columns (x -4..4, step 2) on each side. The foot is at |z| 10 and the flagged
        // head at |z| 11, facing N on the north side and S on the south side; an upper bunk sits
        // two and three cells up.
        for (int x = -4; x <= 4; x += 2) for (int s : new int[] {-1, 1}) {
            g.set(x, y, s * 10, SMat.BED, s < 0 ? 0 : 1, 0); g.set(x, y, s * 11, SMat.BED, s < 0 ? 0 : 1, 1024);
            g.set(x, y + 2, s * 10, SMat.BUNK); g.set(x, y + 2, s * 11, SMat.BUNK);
            g.set(x, y + 3, s * 10, SMat.BUNK_CARPET); g.set(x, y + 3, s * 11, SMat.BUNK_CARPET);
            // Bars stand between adjacent columns only, so none is placed past x 4.
            if (x < 4) for (int dy = 0; dy <= 3; dy++) g.set(x + 1, y + dy, s * 11, SMat.IRON_BARS);
        }
        // Galley corner at the east-north side.
        g.set(10, y, -5, SMat.SMOKER, 2, 0); g.set(10, y, -6, SMat.BARREL, 2, 0);
        g.set(9, y, -7, SMat.CAULDRON);
        g.set(8, y, -8, SMat.CHEST, 1, 0);                 // wash-up: cauldron, clean chest
        // Two-seat table with a lantern and seats on both long sides.
        g.set(6, y, -4, SMat.DESK); g.set(7, y, -4, SMat.DESK); g.set(6, y + 1, -4, SMat.LANTERN);
        g.set(6, y, -3, SMat.SEAT, 1, 0); g.set(7, y, -3, SMat.SEAT, 1, 0);   // mess table seats
        g.set(6, y, -5, SMat.SEAT, 0, 0); g.set(7, y, -5, SMat.SEAT, 0, 0);
        // Planter strip at the west-south side; the x parity of each spot picks the plant type.
        for (int[] p : new int[][] {{-10, 5}, {-9, 6}, {-8, 7}, {-10, 4}, {-9, 7}, {-7, 8}}) {
            g.set(p[0], y, p[1], SMat.MOSS); g.set(p[0], y + 1, p[1], (p[0] & 1) == 0 ? SMat.FLOWERING_AZALEA : SMat.AZALEA);
        }
        // Jukebox on the west side, and two seats facing E on the opposite side of the axis.
        g.set(-6, y, 5, SMat.JUKEBOX); g.set(-6, y, -5, SMat.SEAT, 3, 0); g.set(-6, y, -6, SMat.SEAT, 3, 0);
        // Two roof lamp rings, eight on radius 9 and four on radius 5.
        lightRing(g, y + 8, 9, 8, SMat.LIGHT);
        lightRing(g, y + 8, 5, 4, SMat.LIGHT);
        // Side lights at the wall radius ±13.
        g.set(-13, y + 6, 0, SMat.RED_LIGHT); g.set(13, y + 6, 0, SMat.GREEN_LIGHT);
    }

    /**
     * Research segment of radius 11, with its floor slab at 52 and roof at 61.
     */
    private static void research(Grid g) {
        int r = 11, y = RESEARCH_FLOOR;
        // Four window rows at heights 3-6, a mullion on every fourth arc step.
        segment(g, y - 1, y + 8, r, SMat.POLISHED_DEEPSLATE, SMat.TITANIUM, band(r, 8, 4, 3, 4, 5, 6));
        inlay(g, y - 1, 7, SMat.BLUE_PANEL);
        // Desk ring on 90 < x² + z² ≤ 110 with the spoke lines (|x| or |z| ≤ 2) left clear.
        for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++)
            if (disc(x, z, 10) && !disc(x, z, 9) && Math.abs(x) > 2 && Math.abs(z) > 2) {
                g.set(x, y, z, SMat.DESK);
                // (x + z) & 3 is zero exactly when x + z is a multiple of 4, negatives included,
                // so every fourth diagonal gets a lamp.
                if (((x + z) & 3) == 0) g.set(x, y + 1, z, SMat.FLOOR_LAMP);
            }
        // Lecterns and shelves on the diagonals at (±6, ±6).
        g.set(-6, y, -6, SMat.LECTERN, 1, 0); g.set(6, y, 6, SMat.LECTERN, 0, 0);
        g.set(6, y, -6, SMat.BOOKSHELF); g.set(-6, y, 6, SMat.BOOKSHELF);
        // Four lightning rods on desks on the N/S/E/W spokes.
        for (int[] t : new int[][] {{0, -8}, {0, 8}, {-8, 0}, {8, 0}}) {
            // The spoke cells lie in the desk ring's gap, so the desk is set explicitly under the
            // bars and rod.
            g.set(t[0], y + 2, t[1], SMat.LIGHTNING_ROD); g.set(t[0], y + 1, t[1], SMat.IRON_BARS);
            g.set(t[0], y, t[1], SMat.DESK);
        }
        // Eight roof lamps on radius 7.
        lightRing(g, y + 8, 7, 8, SMat.LIGHT);
        // Each s builds an arm, an end disc and a pod toward -z or +z.
        for (int s : new int[] {-1, 1}) {
           // Arms along ±Z: iron frames every 4, bars between, a chain down the middle.
            for (int d = 11; d <= 26; d++) {
                // Arm slices run from d 11, the wall radius, so the first slice replaces wall
                // cells; full iron rings fall at d 11, 15, 19 and 23.
                boolean ring = (d - 11) % 4 == 0;
                for (int ay = y + 2; ay <= y + 4; ay++) for (int ax = -1; ax <= 1; ax++) {
                    // In the 3×3 cross-section at y+2..y+4, the corners are always iron and the
                    // centre is the chain; the other four cells are iron on ring slices and bars
                    // otherwise.
                    boolean corner = (ay == y + 2 || ay == y + 4) && ax != 0;
                    boolean mid = ay == y + 3 && ax == 0;
                    if (corner) g.set(ax, ay, s * d, SMat.IRON_BLOCK);
                    else if (!mid && ring) g.set(ax, ay, s * d, SMat.IRON_BLOCK);
                    else if (!mid) g.set(ax, ay, s * d, SMat.IRON_BARS);
                    else g.set(ax, ay, s * d, SMat.CHAIN_Z);
                }
            }
            // Disc in the x-y plane at |z| 27, centred at y+3: titanium where dx² + dy² ≤ 12
            // (radius about 3.5), with a lit core where it is at most 2.
            for (int ax = -3; ax <= 3; ax++) for (int ay = y; ay <= y + 6; ay++) {
                int dx = ax, dy = ay - y - 3;
                if (dx * dx + dy * dy <= 12) g.set(ax, ay, s * 27,
                        dx * dx + dy * dy <= 2 ? SMat.LIGHT : SMat.TITANIUM);
            }
            // Red marker on the -z end and green on the +z end, above the disc.
            g.set(0, y + 7, s * 27, s < 0 ? SMat.RED_LIGHT : SMat.GREEN_LIGHT);
            // The pod begins at d 28, right after the disc at 27, at the arm's centre height.
            pod(g, s, y + 3);
        }
        // Radiator panels along ±X.
        for (int s : new int[] {-1, 1}) for (int d = 12; d <= 19; d++) for (int ry = y + 1; ry <= y + 7; ry++) {
            // Radiator fins at z 0 extending from x ±12 to ±19, framed by bars on the outer edge
            // and the top and bottom rows.
            boolean edge = d == 19 || ry == y + 1 || ry == y + 7;
            g.set(s * d, ry, 0, edge ? SMat.IRON_BARS : SMat.RADIATOR);
        }
    }

    /**
     * A 3×3 tube along z from d 28 to 34 around height c. The four corner cells are dropped at
     * both ends to round them, d 34 is a blue cap, a roof window runs over d 30..32, and d 31 has
     * a blue belly band.
     */
    private static void pod(Grid g, int s, int c) {
        for (int d = 28; d <= 34; d++) for (int ax = -1; ax <= 1; ax++) for (int ay = c - 1; ay <= c + 1; ay++) {
            boolean corner = ax != 0 && ay != c;
            if (corner && (d == 28 || d == 34)) continue;                  // truncated end corners
            SMat m = d == 34 ? SMat.BLUE_PANEL
                    : (ay == c + 1 && ax == 0 && d >= 30 && d <= 32) ? SMat.WINDOW
                    : (d == 31 && ay == c - 1) ? SMat.BLUE_PANEL : SMat.WHITE_PANEL;
            g.set(ax, ay, s * d, m);
        }
        // Side lights at x ±2 at the pod's middle and a lamp just past the cap at d 35.
        g.set(-2, c, s * 31, SMat.RED_LIGHT); g.set(2, c, s * 31, SMat.GREEN_LIGHT);
        g.set(0, c, s * 35, SMat.LIGHT);
    }

    /* ---- Hub ring and dome ---- */

    static boolean ringBand(int x, int z, double in, double out) {
        // Half-open band [R + in, R + out) in horizontal distance. Example: in -2.5 and out 2.5
        // give 33.5 ≤ rho < 38.5.
        double rho = Math.sqrt(x * x + z * z);
        return rho >= RING_R + in && rho < RING_R + out; }

    /** Arc distance past the edge of the ring's gap (32° either side of -Z); negative inside the gap. */
    static double fromGap(int x, int z) {
        // a + π/2 is the angle from -Z, folded into 0..π. Subtracting 32° and multiplying by the
        // radius turns it into arc length past the gap edge. Example: (0, -36) gives about -20
        // (deep in the gap), and (36, 0) gives (π/2 - 0.559)·36 ≈ 36.4.
        double a = Math.atan2(z, x);
        double d = Math.abs(a + Math.PI / 2);
        if (d > Math.PI) d = 2 * Math.PI - d;
        return (d - Math.toRadians(32)) * Math.sqrt(x * x + z * z); }

    /**
     * The walkable band of the promenade, excluding the gap and the 1.5-cell cap walls that
     * crown() draws at its ends.
     */
    static boolean ringInside(int x, int z) { return ringBand(x, z, -2.5, 2.5) && fromGap(x, z) >= 1.5; }

    /**
     * Hub segment of radius 8, with its floor slab at 80 and roof at 88; the ring, corridors, dome
     * and mast are built around it.
     */
    private static void crown(Grid g, int rev) {
        int hubR = 8, h = HUB_FLOOR;
        segment(g, h - 1, h + 7, hubR, SMat.DEEPSLATE_TILES, SMat.TITANIUM, band(hubR, 7, 3, 3, 4, 5));

        int R = RING_R;
       /** The ring promenade: windowed outer and inner walls, closed by caps at the gap. */
        for (int x = -R - 4; x <= R + 4; x++) for (int z = -R - 4; z <= R + 4; z++) {
            // The ±3.5 band includes both wall rings. Cells in the gap (gap < 0) are skipped so
            // the ring stays open there, and cells within 1.5 of the gap edge become full-height
            // end caps.
            if (!ringBand(x, z, -3.5, 3.5)) continue;
            double gap = fromGap(x, z);
            if (gap < 0) continue;
            boolean cap = gap < 1.5;                                   // end wall at the gap
            // Outer wall ring is 38.5 ≤ rho < 39.5 and inner is 32.5 ≤ rho < 33.5, one cell thick
            // each.
            boolean outer = ringBand(x, z, 2.5, 3.5);
            boolean inner = ringBand(x, z, -3.5, -2.5);
            g.set(x, h - 1, z, outer || inner || cap ? SMat.POLISHED_DEEPSLATE : SMat.DEEPSLATE_TILES);
            g.set(x, h + 7, z, outer || inner || cap ? SMat.POLISHED_DEEPSLATE : SMat.GREY_PANEL);
            // Caps are white with a lamp at mid-height. The outer wall has grey top and bottom
            // rows, a white middle row and windows elsewhere except on mullions. The inner wall
            // has windows only at h+2..h+4.
            for (int y = h; y <= h + 6; y++)
                g.set(x, y, z, cap ? (y == h + 3 ? SMat.LIGHT : SMat.WHITE_PANEL)
                        : outer ? ((y == h || y == h + 6) ? SMat.GREY_PANEL
                        : (y == h + 3 ? SMat.WHITE_PANEL
                        : (mullion(x, z, R + 3, 4) ? SMat.WHITE_PANEL : SMat.WINDOW)))
                        : inner ? ((y == h || y == h + 6) ? SMat.GREY_PANEL
                        : ((y >= h + 2 && y <= h + 4 && !mullion(x, z, R - 3, 4)) ? SMat.WINDOW : SMat.WHITE_PANEL))
                        : SMat.AIR);
        }
       // Floor inlay and roof lights along the ring, plants toward the outer wall.
        for (int k = 0; k < 360; k += 2) {
            // Every 2° a floor inlay cell on the centre line, with a roof lamp every 10°. Every
            // 20° a planter two cells toward the outer wall, flowering every 40°. ringInside keeps
            // all of them out of the gap and caps.
            double a = Math.toRadians(k);
            int x = (int) Math.round(Math.cos(a) * R), z = (int) Math.round(Math.sin(a) * R);
            if (ringInside(x, z)) { g.set(x, h - 1, z, SMat.BLUE_PANEL);
                if (k % 10 == 0) g.set(x, h + 7, z, SMat.LIGHT); }
            if (k % 20 == 0) {
                int px = (int) Math.round(Math.cos(a) * (R + 2)), pz = (int) Math.round(Math.sin(a) * (R + 2));
                if (ringInside(px, pz)) { g.set(px, h, pz, SMat.MOSS); g.set(px, h + 1, pz, k % 40 == 0 ? SMat.FLOWERING_AZALEA : SMat.AZALEA); }
            }
        }
       // Red and green lights outside the two ends of the gap.
        for (int s : new int[] {-1, 1}) {
            // At ±32° from -Z, the gap edges, at radius R + 4 = 40, just outside the outer wall.
            double a = -Math.PI / 2 + s * Math.toRadians(32);
            int x = (int) Math.round(Math.cos(a) * (R + 4)), z = (int) Math.round(Math.sin(a) * (R + 4));
            g.set(x, h + 3, z, s < 0 ? SMat.RED_LIGHT : SMat.GREEN_LIGHT); }

       /** Corridors along ±X from the hub to the ring, plus iron struts on the southern diagonals. */
        for (int s : new int[] {-1, 1}) {
            // Corridors run along x from d 6 to 35 with a 5-wide, 5-tall shell around 3×3 air. The
            // air is always written, so it cuts through the hub and ring walls. Shell cells inside
            // the hub (disc 7) or the ring's walkable band are skipped so they don't block those
            // spaces.
            for (int d = 6; d <= R - 1; d++) {
                int x = s * d;
                for (int z = -2; z <= 2; z++) { for (int y = h - 1; y <= h + 3; y++) {
                    boolean inside = z > -2 && z < 2 && y >= h && y <= h + 2;
                    if (inside) { g.set(x, y, z, SMat.AIR); continue; }
                    if (disc(x, z, hubR - 1) || ringInside(x, z)) continue;
                    g.set(x, y, z, y == h - 1 ? SMat.DEEPSLATE_TILES
                            : y == h + 3 ? SMat.TITANIUM
                            : (y == h + 1 && (z == -2 || z == 2) && d % 3 != 0) ? SMat.WINDOW : SMat.TITANIUM);
                }
                }
                // Lamps every 6 cells. Revision 2 sets them into the roof at h+3 and skips any
                // inside the hub (d 6: 36 ≤ 56 lies in disc 7); revision 1 hangs them at h+2 in
                // the corridor air.
                if (d % 6 == 0 && (rev < 2 || !disc(x, 0, hubR - 1))) g.set(x, rev >= 2 ? h + 3 : h + 2, 0, SMat.LIGHT);
            }
            // 90 ± 45 degrees gives the two +z diagonals (45° and 135°), from radius 9 to 32. Each
            // cell has an iron top at h+3 and alternating bars or iron below it.
            for (int d = hubR + 1; d <= R - 4; d++) {
                double a = Math.toRadians(90 + s * 45);
                int x = (int) Math.round(Math.cos(a) * d), z = (int) Math.round(Math.sin(a) * d);
                g.set(x, h + 3, z, SMat.IRON_BLOCK); g.set(x, h + 2, z, (d & 1) == 0 ? SMat.IRON_BARS : SMat.IRON_BLOCK);
            }
        }

       /** Glass dome over the hub. */
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) for (int y = h + 8; y <= h + 16; y++) {
            // Distance from the point (0, h+7, 0): under 7.5 is air and 7.5..8.5 is glass, with
            // the base layer at h+8 in titanium. Only y ≥ h+8 is touched, so the hub roof at h+7
            // stays in place as the dome's floor.
            double d = Math.sqrt(x * x + z * z + (y - h - 7) * (y - h - 7));
            if (d < 7.5) g.set(x, y, z, SMat.AIR);
            else if (d < 8.5) g.set(x, y, z, y == h + 8 ? SMat.TITANIUM : SMat.GLASS);
        }
        // h+15 lies in the glass shell (distance 8), so revision 2 puts the lamp in the shell
        // itself; revision 1 closes it with titanium and hangs the lamp one below.
        if (rev >= 2) g.set(0, h + 15, 0, SMat.LIGHT);
        else { g.set(0, h + 15, 0, SMat.TITANIUM); g.set(0, h + 14, 0, SMat.LIGHT); }
        // Each entry is {x, z, facing}; the seats face the centre.
        for (int[] s : new int[][] {{0, -6, 1}, {0, 6, 0}, {-6, 0, 3}, {6, 0, 2}})
            g.set(s[0], h + 8, s[1], SMat.SEAT, s[2], 0);
        for (int[] t : new int[][] {{4, 4}, {-4, 4}, {4, -4}, {-4, -4}}) {           // four desks with rods
            g.set(t[0], h + 8, t[1], SMat.DESK); g.set(t[0], h + 9, t[1], SMat.LIGHTNING_ROD);
        }
        // The beacon sits at h+16, just above the shell, at the foot of the chain mast.
        g.set(0, h + 16, 0, SMat.BEACON);
        // The mast tops out with an end rod at h+37 = 118, inside the grid's Y1 of 124.
        for (int y = h + 17; y <= h + 36; y++) g.set(0, y, 0, SMat.CHAIN_Y);       // antenna mast
       /** Cross braces on the mast every 6 blocks. */
        for (int y = h + 19; y <= h + 31; y += 6) {
            // Braces at h+19, h+25 and h+31 on all four sides of the mast.
            g.set(1, y, 0, SMat.IRON_BARS); g.set(-1, y, 0, SMat.IRON_BARS);
            g.set(0, y, 1, SMat.IRON_BARS); g.set(0, y, -1, SMat.IRON_BARS);
        }
        // Red lamps halfway up, on both x sides.
        g.set(0, h + 37, 0, SMat.END_ROD); g.set(1, h + 27, 0, SMat.RED_LIGHT); g.set(-1, h + 27, 0, SMat.RED_LIGHT);
       /** Chain pylons on the ring at 0°, 90° and 180°. */
        for (int k : new int[] {0, 90, 180}) {
            // 270° would put a pylon at (0, -36), inside the gap, so only 0°, 90° and 180° are
            // used.
            double a = Math.toRadians(k);
            int x = (int) Math.round(Math.cos(a) * R), z = (int) Math.round(Math.sin(a) * R);
            for (int y = h + 8; y <= h + 15; y++) g.set(x, y, z, SMat.CHAIN_Y);
            g.set(x, h + 16, z, SMat.RED_LIGHT);
        }
    }

    /**
     * Box hull with grey walls, then dark edges and white wall bands.
     */
    private static void hull(Grid g, int x0, int y0, int z0, int x1, int y1, int z1,
                             SMat floor, SMat roof) {
        // room() leaves the inside as air, so hull() adds only surface detail afterwards.
        g.room(x0, y0, z0, x1, y1, z1, floor, SMat.GREY_PANEL, roof);
       /** Dark edges on the box, white bands on the walls every 8 blocks. */
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // A cell lying on two or three of the box's extreme planes is an edge or corner, and
            // gets dark deepslate.
            boolean xe = x == x0 || x == x1, ze = z == z0 || z == z1;
            for (int y = y0; y <= y1; y++) {
                boolean ye = y == y0 || y == y1;
                int edges = (xe ? 1 : 0) + (ze ? 1 : 0) + (ye ? 1 : 0);
                // Wall cells at offsets 5 and 6 within each 8-row cycle are white. Example: with
                // y0 = -65, rows -60, -59, -52, -51 and so on.
                if (edges >= 2) g.set(x, y, z, SMat.POLISHED_DEEPSLATE);
                else if ((xe || ze) && (y - y0) % 8 >= 5 && (y - y0) % 8 <= 6)
                    g.set(x, y, z, SMat.WHITE_PANEL);
            }
        }
    }

    /**
     * Draws only the rectangle's rim at height y; (x + z) parity alternates yellow and black.
     */
    private static void stripes(Grid g, int x0, int x1, int y, int z0, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (x == x0 || x == x1 || z == z0 || z == z1)
                g.set(x, y, z, ((x + z) & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK);
    }

    /** Hangar deck with its open mouth on the south wall. */
    private static void hangar(Grid g, int rev) {
        // Hull from x -25 to 25, y -65 to -40, z -9 to 32, one cell outside HANGAR_IN on every
        // side.
        int[] in = HANGAR_IN;
        hull(g, in[0] - 1, in[1] - 1, in[2] - 1, in[3] + 1, in[4] + 1, in[5] + 1,
                SMat.POLISHED_DEEPSLATE, SMat.TITANIUM);

        // The floor slab, one below the walkable height -64.
        int fy = in[1] - 1;     // floor level
        int[] m = HANGAR_MOUTH;
        // The frame is striped before the mouth is cut; it lies outside the mouth box, so the cut
        // leaves it intact.
        for (int x = m[0] - 1; x <= m[3] + 1; x++) {
            g.set(x, m[1] - 1, m[2], (x & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK);
            g.set(x, m[4] + 1, m[2], (x & 1) == 0 ? SMat.STRIPE_BLACK : SMat.STRIPE_YELLOW);
        }
        for (int y = m[1]; y <= m[4]; y++) {
            g.set(m[0] - 1, y, m[2], (y & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK);
            g.set(m[3] + 1, y, m[2], (y & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK);
        }
        // Clears the mouth in the south hull wall, opening the hangar to space.
        g.box(m[0], m[1], m[2], m[3], m[4], m[5], SMat.AIR);   // the mouth
        // Lamps on the hull above the lintel every 6 cells, starting at x -18.
        for (int x = m[0] - 1; x <= m[3] + 1; x += 6) g.set(x, m[4] + 2, m[2], SMat.LIGHT);

       /** Three landing pads with taxiways to the mouth and corner lights. */
        int h = HANGAR_BAY_HALF;
        // Each pad is yellow on its edge and centre cross and black elsewhere, 11 by 11 cells.
        for (int[] b : HANGAR_BAYS) {
            for (int x = b[0] - h; x <= b[0] + h; x++) for (int z = b[2] - h; z <= b[2] + h; z++) {
                boolean edge = Math.abs(x - b[0]) == h || Math.abs(z - b[2]) == h;
                boolean cross = x == b[0] || z == b[2];
                g.set(x, fy, z, (!edge && !cross) ? SMat.PAD_BLACK : SMat.PAD_YELLOW);
            }
            // Dashed taxiway: z values that are multiples of 3 are left as plain floor. For the
            // west pad, the lift pad written later replaces the part of this line it covers.
            for (int z = b[2] + h + 1; z <= in[5]; z++)                 // taxiway to the mouth
                if (z % 3 != 0) g.set(b[0], fy, z, SMat.PAD_YELLOW);
            // Lamps just beyond the two north corners of each pad.
            g.set(b[0] - h - 1, fy, b[2] - h - 1, SMat.LIGHT);
            g.set(b[0] + h + 1, fy, b[2] - h - 1, SMat.LIGHT);
        }

       /** Roof lights, wall lights and side windows. */
        for (int x = -20; x <= 20; x += 8)
            for (int z = -4; z <= 28; z += 8) g.set(x, in[4] + 1, z, SMat.LIGHT);
        // Every 6 cells along z: a lamp at y -55, in the hull wall for revision 2 and one cell
        // inside it for revision 1. Below each, a window 3 rows by 4 cells is cut into both side
        // walls.
        for (int z = -6; z <= 30; z += 6) {
            g.set(rev >= 2 ? in[0] - 1 : in[0], -55, z, SMat.LIGHT);
            g.set(rev >= 2 ? in[3] + 1 : in[3], -55, z, SMat.LIGHT);
            for (int y = -50; y <= -48; y++) for (int dz = 0; dz <= 3; dz++) {
                g.set(in[0] - 1, y, z + dz, SMat.WINDOW);
                g.set(in[3] + 1, y, z + dz, SMat.WINDOW);
            }
        }

       /** Freight lift pad with a striped rim. */
        int[] f = FREIGHT_LIFT;
        // The striped rim is drawn first and the inner grey pad second, so only the rim stays
        // striped.
        stripes(g, f[0] - 1, f[3] + 1, fy, f[2] - 1, f[5] + 1);
        g.box(f[0], fy, f[2], f[3], fy, f[5], SMat.GREY_FLOOR);

       // Refuel point on the east wall, barrels and chests along the north wall.
        int[] p = REFUEL_HANGAR;
        // Fixtures on the east interior edge (x 24), with a lightning rod one cell in.
        g.set(in[3], p[1], p[2], SMat.COPPER); g.set(in[3], p[1] + 1, p[2], SMat.COPPER_DARK);
        g.set(in[3], p[1] + 2, p[2], SMat.RED_LIGHT); g.set(in[3] - 1, p[1], p[2], SMat.LIGHTNING_ROD);
        // Lane three cells wide (z 23..25) from x 21 to 23.
        for (int z = p[2] - 1; z <= p[2] + 1; z++) for (int x = p[0]; x <= in[3] - 1; x++)
            g.set(x, fy, z, SMat.STRIPE_YELLOW);                           // the refuel lane
        // Stacked barrels along the north interior edge (z -8) every second x from 6 to 22.
        for (int x = 6; x <= 22; x += 2) { g.set(x, in[1], in[2], SMat.BARREL, 1, 0); g.set(x, in[1] + 1, in[2], SMat.BARREL, 1, 0); }
        for (int x = -22; x <= -16; x++) g.set(x, in[1], in[2], SMat.CHEST, 1, 0);

        // Side lights just outside the mouth frame, red at the west and green at the east.
        g.set(m[0] - 2, m[4] + 1, m[2], SMat.RED_LIGHT);
        g.set(m[3] + 2, m[4] + 1, m[2], SMat.GREEN_LIGHT);
    }

    /** Workshop deck: factory pad, belt to the freight lift, workbenches and stores. */
    private static void workshop(Grid g, int rev) {
        int[] in = WORKSHOP_IN;
        // Hull from x -21 to 20, y -39 to -18, z -9 to 32.
        hull(g, in[0] - 1, in[1] - 1, in[2] - 1, in[3] + 1, in[4] + 1, in[5] + 1,
                SMat.GREY_FLOOR, SMat.TITANIUM);
        // The floor slab at -39, which is also the hangar roof's level plus one.
        int fy = in[1] - 1;

       /** Dark border around the floor. */
        for (int x = in[0]; x <= in[3]; x++) { g.set(x, fy, in[2], SMat.POLISHED_DEEPSLATE);
            g.set(x, fy, in[5], SMat.POLISHED_DEEPSLATE); }
        for (int z = in[2]; z <= in[5]; z++) { g.set(in[0], fy, z, SMat.POLISHED_DEEPSLATE);
            g.set(in[3], fy, z, SMat.POLISHED_DEEPSLATE); }

        int[] p = FACTORY_PAD;
        int h = FACTORY_PAD_HALF;
        // Pad 21 by 21 around (4, 15), i.e. x -6..14 and z 5..25. Its edge is yellow, and smooth
        // stone marks cells where x + z is a multiple of 8.
        for (int x = p[0] - h; x <= p[0] + h; x++) for (int z = p[2] - h; z <= p[2] + h; z++) {
            boolean edge = Math.abs(x - p[0]) == h || Math.abs(z - p[2]) == h;
            g.set(x, fy, z, edge ? SMat.PAD_YELLOW
                    : ((x + z) & 7) == 0 ? SMat.SMOOTH_STONE : SMat.GREY_FLOOR);
        }
       /** Posts with red lights at the pad's four corners. */
        for (int[] c : new int[][] {{p[0] - h - 1, p[2] - h - 1}, {p[0] + h + 1, p[2] - h - 1},
                {p[0] - h - 1, p[2] + h + 1}, {p[0] + h + 1, p[2] + h + 1}}) {
            // Posts stand one cell diagonally outside each pad corner.
            g.set(c[0], p[1], c[1], SMat.STRIPE_YELLOW);
            g.set(c[0], p[1] + 1, c[1], SMat.IRON_BLOCK);
            g.set(c[0], p[1] + 2, c[1], SMat.RED_LIGHT);
        }

       /** Belt from the pad to the freight lift, edged in copper. */
        int[] f = FREIGHT_LIFT;
        // (-19 + -13) / 2 = -16, the lift column's centre in x.
        int lx = (f[0] + f[3]) / 2;
        // The belt runs west along z 15 from the lift column (x -17) to just outside the pad (x
        // -7), flanked by copper, on the floor under the first CONVEYOR leg.
        for (int x = lx - 1; x <= p[0] - h - 1; x++) {
            g.set(x, fy, p[2] - 1, SMat.COPPER); g.set(x, fy, p[2], SMat.BELT); g.set(x, fy, p[2] + 1, SMat.COPPER);
        }
        // The second leg turns toward the lift at x -16 and stops before the lift's first row (z
        // 17).
        for (int z = p[2] + 1; z < f[2]; z++) {
            g.set(lx - 1, fy, z, SMat.COPPER); g.set(lx, fy, z, SMat.BELT); g.set(lx + 1, fy, z, SMat.COPPER);
        }
        // Open the lift shaft through the floor.
        g.box(f[0], fy - 1, f[2], f[3], fy, f[5], SMat.AIR);
               // With the hangar's lift rim below, corner poles run from the hangar floor to its roof.
        if (rev >= 2 && (g.mat(f[0] - 1, -65, f[2] - 1) == SMat.STRIPE_YELLOW
                || g.mat(f[0] - 1, -65, f[2] - 1) == SMat.STRIPE_BLACK)) {
            // Only when the hangar's stripe rim is present below (revision 2): poles at the four
            // rim corners rise from -64 to the hangar's top (-41). Each has a stripe at the base
            // and a lamp every 6 from k 3, i.e. y -61, -55, -49, -43.
            int top = HANGAR_IN[4];
            for (int cx : new int[] {f[0] - 1, f[3] + 1})
                for (int cz : new int[] {f[2] - 1, f[5] + 1})
                    for (int y = -64; y <= top; y++) {
                        int k = y - (-64);
                        g.set(cx, y, cz, k == 0 ? SMat.STRIPE_YELLOW : (k % 6 == 3 ? SMat.LIGHT : SMat.POLISHED_DEEPSLATE));
                    }
        }

        // The rim is checkered on the floor, with a two-high rail above it; cells with z ≤ 18 (the
        // belt side) get barrier and the rest iron bars.
        for (int x = f[0] - 1; x <= f[3] + 1; x++) for (int z = f[2] - 1; z <= f[5] + 1; z++) {
            boolean rim = x == f[0] - 1 || x == f[3] + 1 || z == f[2] - 1 || z == f[5] + 1;
            if (!rim) continue;
            g.set(x, fy, z, ((x + z) & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK);
            if (x >= in[0] && x <= in[3]) {
               // Barrier on the belt side, iron bars on the rest of the rail.
                SMat rail = z <= f[2] + 1 ? SMat.BARRIER : SMat.IRON_BARS;
                g.set(x, p[1], z, rail); g.set(x, p[1] + 1, z, rail);
            }
        }
        int[] c = FACTORY_COMPUTER;
        // Desks flank the computer cell on x, with a lamp on the west desk.
        g.set(c[0] - 1, c[1], c[2], SMat.DESK);
        g.set(c[0] + 1, c[1], c[2], SMat.DESK);
        g.set(c[0] - 1, c[1] + 1, c[2], SMat.FLOOR_LAMP);
        g.set(c[0], c[1], c[2], SMat.AIR);                     // the computer's own cell stays clear

       /** Stores and workbenches along the walls. */
        for (int x = -18; x <= -6; x++) g.set(x, p[1], in[2], (x & 1) == 0 ? SMat.CHEST : SMat.BARREL, 1, 0);
        // In the x 8..13 row, 10, 11 and 12 are anvil, smithing and crafting tables, and the other
        // cells are barrels.
        for (int x = 8; x <= 13; x++) g.set(x, p[1], in[2],
                x == 10 ? SMat.ANVIL : x == 11 ? SMat.SMITHING_TABLE
                : x == 12 ? SMat.CRAFTING_TABLE : SMat.BARREL, 1, 0);
        // Blast furnaces on the west interior edge face E; barrels on the east edge face W.
        for (int z = -4; z <= 12; z += 4) g.set(in[0], p[1], z, SMat.BLAST_FURNACE, 3, 0);
        for (int z = 0; z <= 28; z += 4) g.set(in[3], p[1], z, SMat.BARREL, 2, 0);
                 /** Roof lights and windows in the side and south walls. */
        for (int x = -16; x <= 16; x += 8) for (int z = -4; z <= 28; z += 8)
            g.set(x, in[4] + 1, z, SMat.LIGHT);
        // Window rows at y -28..-26, three cells wide every 5 along z, cut into both side walls.
        for (int z = -6; z <= 28; z += 5) for (int y = -28; y <= -26; y++) for (int dz = 0; dz <= 2; dz++) {
            g.set(in[0] - 1, y, z + dz, SMat.WINDOW);
            g.set(in[3] + 1, y, z + dz, SMat.WINDOW);
        }
        // Same window rows on the south wall, every 5 cells along x.
        for (int x = -18; x <= 16; x += 5) for (int y = -28; y <= -26; y++) for (int dx = 0; dx <= 2; dx++)
            g.set(x + dx, y, in[5] + 1, SMat.WINDOW);
    }

    /** Shipyard: two framed cradles and a wide mouth on the south wall. */
    private static void shipyard(Grid g) {
        int[] in = SHIPYARD_IN;
        // Hull from x -45 to 45, y -97 to -72, z -21 to 32.
        hull(g, in[0] - 1, in[1] - 1, in[2] - 1, in[3] + 1, in[4] + 1, in[5] + 1,
                SMat.DEEPSLATE_TILES, SMat.TITANIUM);
        int fy = in[1] - 1;

        int[] m = SHIPYARD_MOUTH;
        // Solid yellow frame, drawn before the mouth is cut, with lamps every 8 and red and green
        // side lights.
        for (int x = m[0] - 1; x <= m[3] + 1; x++) {
            g.set(x, m[1] - 1, m[2], SMat.STRIPE_YELLOW); g.set(x, m[4] + 1, m[2], SMat.STRIPE_YELLOW);
        }
        for (int y = m[1]; y <= m[4]; y++) {
            g.set(m[0] - 1, y, m[2], SMat.STRIPE_YELLOW); g.set(m[3] + 1, y, m[2], SMat.STRIPE_YELLOW);
        }
        g.box(m[0], m[1], m[2], m[3], m[4], m[5], SMat.AIR);
        for (int x = m[0] - 1; x <= m[3] + 1; x += 8) g.set(x, m[4] + 2, m[2], SMat.LIGHT);
        g.set(m[0] - 2, m[4] + 1, m[2], SMat.RED_LIGHT); g.set(m[3] + 2, m[4] + 1, m[2], SMat.GREEN_LIGHT);

        // Each cradle is 25 by 35 cells, e.g. x -34..-10 and z -11..23 for the west one. The edge
        // is yellow, with a dashed yellow centre line on even z.
        for (int[] c : CRADLES) {
            for (int x = c[0] - CRADLE_HALF_W; x <= c[0] + CRADLE_HALF_W; x++)
                for (int z = c[2] - CRADLE_HALF_L; z <= c[2] + CRADLE_HALF_L; z++) {
                    boolean edge = Math.abs(x - c[0]) == CRADLE_HALF_W
                            || Math.abs(z - c[2]) == CRADLE_HALF_L;
                    boolean centre = x == c[0] && (z & 1) == 0;
                    g.set(x, fy, z, (edge || centre) ? SMat.PAD_YELLOW : SMat.PAD_BLACK);
                }
            // Dashed taxiway from the cradle's south edge to the mouth, skipping multiples of 3.
            for (int z = c[2] + CRADLE_HALF_L + 1; z <= in[5]; z++) if (z % 3 != 0)
                g.set(c[0], fy, z, SMat.PAD_YELLOW);
            for (int sx : new int[] {-1, 1}) for (int sz : new int[] {-1, 1}) {
                // Posts two cells out in x and one in z from each cradle corner; the bounds check
                // keeps any post off the hull.
                int px = c[0] + sx * (CRADLE_HALF_W + 2), pz = c[2] + sz * (CRADLE_HALF_L + 1);
                if (px < in[0] || px > in[3] || pz < in[2] || pz > in[5]) continue;
                g.set(px, in[1], pz, SMat.STRIPE_YELLOW); g.set(px, in[1] + 1, pz, SMat.IRON_BLOCK);
                g.set(px, in[1] + 2, pz, SMat.RED_LIGHT);
            }
        }

        // Roof grid of lamps every 10 along x and 11 along z.
        for (int x = -40; x <= 40; x += 10) for (int z = -16; z <= 28; z += 11)
            g.set(x, in[4] + 1, z, SMat.LIGHT);
        // Wall lamps at y -87 every 8 along z, with 3 by 4 windows higher up at y -82..-80 on both
        // sides.
        for (int z = -16; z <= 28; z += 8) {
            g.set(in[0] - 1, -87, z, SMat.LIGHT); g.set(in[3] + 1, -87, z, SMat.LIGHT);
            for (int y = -82; y <= -80; y++) for (int dz = 0; dz <= 3; dz++) {
                g.set(in[0] - 1, y, z + dz, SMat.WINDOW);
                g.set(in[3] + 1, y, z + dz, SMat.WINDOW);
            }
        }

        // Barrels along the north wall, clear of the shaft.
        for (int x = in[0] + 2; x <= in[3] - 2; x += 2)
            if (Math.abs(x) > 5) {
                // x runs in steps of 2, so (x & 2) alternates and every second barrel gets a
                // second one on top; |x| > 5 keeps the north row off the shaft.
                g.set(x, in[1], in[2], SMat.BARREL, 1, 0);
                if ((x & 2) == 0) g.set(x, in[1] + 1, in[2], SMat.BARREL, 1, 0);
            }

        // Collars around the shaft above the shipyard roof.
        for (int y = in[4] + 2; y <= -66; y += 3)
            for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
                // Rings at y -71 and -68, between the shipyard roof at -72 and the hangar floor.
                if (!disc(x, z, 5)) continue;
                // Only ring cells outside the shaft's 7×7 square are set, so the shaft walls drawn
                // later are not touched.
                if (Math.abs(x) > SHAFT || Math.abs(z) > SHAFT)
                    g.set(x, y, z, disc(x, z, 4) ? SMat.POLISHED_DEEPSLATE : SMat.GREY_PANEL);
            }
    }

    /**
     * True when the mask contains the given bit.
     */
    private static boolean topSeg(int mask, int bit) { return (mask & bit) != 0; }
    /**
     * Checks the highest tier first, so lower bits don't matter once a higher one is set. Results:
     * TIER5 gives 88 (the hub roof), TIER4 61, TIER3 45, TIER2 29, and the base alone 13.
     */
    private static int top(int mask) {
        // Roof height of the highest segment present.
            if (topSeg(mask, TIER5)) return DOME_FLOOR - 1;
            if (topSeg(mask, TIER4)) return RESEARCH_FLOOR + 8;
            if (topSeg(mask, TIER3)) return HAB_FLOOR + 8;
            if (topSeg(mask, TIER2)) return LAB_FLOOR + 8;
            return DECK_A + 13;
        }

       /** Central lift shaft: walls, landings, ladder and doorways at each stop. */
        private static void shaft(Grid g, int mask, int rev) {
        // The shaft starts under the lowest deck: -97 with a shipyard, -65 with a hangar,
        // otherwise -15, below the base's dish.
        boolean hangar = (mask & HANGAR) != 0;
        int bottom = (mask & SHIPYARD) != 0 ? SHIPYARD_FLOOR - 1 : hangar ? HANGAR_FLOOR - 1 : -15;
        int top = top(mask);
        List<Integer> stops = stops(mask);
        Set<Integer> landing = new HashSet<>();
        // Landings are the floor slab under each stop; lo and hi come from the first and last
        // stop, relying on the ascending order of stops().
        for (int f : stops) landing.add(f - 1);
        int lo = stops.get(0);
        int hi = stops.get(stops.size() - 1);

        // Fills a 7×7 column with walls at |x| or |z| = 3. Corners are dark, and a window slit
        // sits on each face centre where floorMod(y, 4) = 1 (e.g. y -3), floorMod keeping the
        // pattern regular below zero.
        for (int y = bottom; y <= top; y++)
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                boolean wall = Math.abs(x) == 3 || Math.abs(z) == 3;
                if (wall) {
                    boolean slit = (x == 0 || z == 0) && Math.floorMod(y, 4) == 1;
                    boolean corner = Math.abs(x) == 3 && Math.abs(z) == 3;
                    g.set(x, y, z, corner ? SMat.POLISHED_DEEPSLATE
                            : (slit ? SMat.WINDOW : SMat.TITANIUM));
                } else if (landing.contains(y)) {
                    // The ladder cell at (-2,-2) stays open through every landing above the lowest.
                    boolean hatch = x == -2 && z == -2 && y > lo - 1;
                    g.set(x, y, z, x == 0 && z == 0 ? SMat.LIFT
                            : (hatch ? SMat.AIR : SMat.GREY_FLOOR));
                } else if (y < lo - 1) g.set(x, y, z, SMat.TITANIUM);
                else g.set(x, y, z, SMat.AIR);
            }

       /** Without a hangar or shipyard the shaft ends under the base in a lit cap. */
        if (!hangar && (mask & SHIPYARD) == 0) for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) if (disc(x, z, 4)) {
            // Cap at y -16, one below the shaft's bottom: a disc of radius 4 with lamps between
            // the central 3×3 and radius 3.
            boolean glow = disc(x, z, 3) && (Math.abs(x) > 1 || Math.abs(z) > 1);
            g.set(x, -16, z, glow ? SMat.LIGHT : SMat.POLISHED_DEEPSLATE);
        }

       /** Collars at the necks between segments. */
        int[][] necks = {{14, 19}, {30, 35}, {46, 51}, {62, 79}};
        // Each pair is the layer just above one segment's roof and the layer just below the next
        // segment's floor slab, e.g. 14 and 19 between the base and the lab. A pair is drawn only
        // when its upper tier is present.
        int[] need = {TIER2, TIER3, TIER4, TIER5};
        for (int i = 0; i < necks.length; i++) if ((mask & need[i]) != 0) {
            for (int y : new int[] {necks[i][0], necks[i][1]})
                for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
                    // Collars skip the shaft's 7×7 square and anything outside radius 5.
                    if (!disc(x, z, 5) || (Math.abs(x) <= SHAFT && Math.abs(z) <= SHAFT)) continue;
                    g.set(x, y, z, disc(x, z, 4) ? SMat.POLISHED_DEEPSLATE : SMat.GREY_PANEL);
                }
            // The long neck below the hub gets extra rings at 67 and 73, each with four red lamps
            // one cell above.
            if (i == 3) for (int y = necks[i][0] + 5; y <= necks[i][1] - 4; y += 6) {
                for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
                    if (disc(x, z, 4) && (Math.abs(x) > SHAFT || Math.abs(z) > SHAFT))
                        g.set(x, y, z, SMat.GREY_PANEL);
                lightRing(g, y + 1, 4, 4, SMat.RED_LIGHT);
            }
        }

        // From the lowest to the highest stop: trapdoors (flag 1024) at landing heights and ladder
        // elsewhere. Example: stops [0, 7] give a ladder at 0..5 and a trapdoor at 6.
        for (int y = lo; y <= hi - 1; y++) {
            // Trapdoors at the landings, ladder between them.
            if (landing.contains(y)) g.set(-2, y, -2, SMat.TRAPDOOR, 1, 1024);
            else g.set(-2, y, -2, SMat.LADDER, 1, 0);
       }
        // Doorways at each stop, in order N, S, W, E.
        for (int f : stops) {
                    // Open sides are listed in the order N, S, W, E, matching the facing codes;
                    // the hangar closes the north side and the workshop opens only S and E. The
                    // dome stop gets no doorway.
                    boolean[] open;
            if (f == SHIPYARD_FLOOR) open = new boolean[] {true, true, true, true};
            else if (f == HANGAR_FLOOR) open = new boolean[] {false, true, true, true};
            else if (f == WORKSHOP_FLOOR) open = new boolean[] {false, true, false, true};
            else if (f == DOME_FLOOR) continue;
            else open = new boolean[] {true, true, true, true};
            // Each opening is 3 wide and 3 high in the shaft wall on that side: on N and S the
            // cells run along x at z ∓3, on W and E along z at x ∓3.
            for (int d = 0; d < 4; d++) if (open[d])
                for (int a = -1; a <= 1; a++) for (int y = f; y <= f + 2; y++) {
                    int x = d == 2 ? -SHAFT : d == 3 ? SHAFT : a;
                    int z = d == 0 ? -SHAFT : d == 1 ? SHAFT : a;
                    g.set(x, y, z, SMat.AIR);
                }
            // Revision 2 sets a lamp in the wall above each doorway; revision 1 hangs one lamp in
            // the shaft corner at (2, 2).
            if (rev >= 2) {
                for (int d = 0; d < 4; d++) if (open[d])
                    g.set(d == 2 ? -SHAFT : d == 3 ? SHAFT : 0, f + 3,
                            d == 0 ? -SHAFT : d == 1 ? SHAFT : 0, SMat.LIGHT);   // light over each doorway
            } else g.set(SHAFT - 1, f + 3, SHAFT - 1, SMat.LIGHT);
        }
    }

    /**
     * Crowned stations get their mast from crown() instead.
     */
    private static void masts(Grid g, int mask) {
        // Two masts on the top roof; the crown has its own.
        if ((mask & TIER5) != 0) return;
        int top = top(mask);
        // Two chain masts on opposite diagonals at (5, 5) and (-5, -5), just outside the shaft
        // walls, each 7 high and capped red.
        for (int[] p : new int[][] {{SHAFT + 2, SHAFT + 2}, {-(SHAFT + 2), -(SHAFT + 2)}}) {
            for (int y = top + 1; y <= top + 7; y++) g.set(p[0], y, p[1], SMat.CHAIN_Y);
            g.set(p[0], top + 8, p[1], SMat.RED_LIGHT);
        }
        // Lamp on the roof over the shaft's axis.
        g.set(0, top + 1, 0, SMat.LIGHT);
    }

    /* ================= Module: docking room ==================== */

    private static void rset(Grid g, Room r, int a, int y, int c, SMat m, int f, int flag) {
        // Converts the room-local (a, c) to world x and z through the Room, passing facing and
        // flag through.
        g.set(r.x(a, c), y, r.z(a, c), m, f, flag); }
    /**
     * Plain material, no facing or flag.
     */
    private static void rset(Grid g, Room r, int a, int y, int c, SMat m) {
        rset(g, r, a, y, c, m, 0, 0); }

   /** Docking room: corridor from the segment, room shell, airlock and outer field. */
    private static void room(Grid g, Room r, int rev) {
        // out is the room's direction and in = out ^ 1 is its opposite, e.g. E (3) gives W (2).
        int f = r.floor(), out = r.dir(), in = out ^ 1;
        // Corridor from the segment wall to the room door.
        for (int a = r.segR() - 2; a <= 19; a++) for (int c = -2; c <= 2; c++)
                 for (int y = f - 1; y <= f + 3; y++) {
             // The corridor spans a from segR - 2 to 19 with a 5×5 shell around 3×3 air. The air
             // is always written, so it cuts through the segment wall. Shell cells inside disc
             // segR - 1 are skipped, e.g. for the base rooms a runs 12..19 and no shell is drawn
             // inside radius 13.
             boolean inside = Math.abs(c) <= 1 && y >= f && y <= f + 2;
             if (inside) { rset(g, r, a, y, c, SMat.AIR); continue; }
             if (disc(r.x(a, c), r.z(a, c), r.segR() - 1)) continue;        // inside the segment
             rset(g, r, a, y, c, y == f - 1 ? SMat.DEEPSLATE_TILES
                     : ((y == f + 1) && (a & 1) == 0 && Math.abs(c) == 2) ? SMat.WINDOW : SMat.TITANIUM);
         }

        // Lamp two cells past the segment radius, in the roof for revision 2 and hanging in the
        // air at f+2 for revision 1.
        rset(g, r, r.segR() + 2, rev >= 2 ? f + 3 : f + 2, 0, SMat.LIGHT);
      // Room shell: dark edges, floor and roof, windowed walls.
        for (int a = 19; a <= 44; a++) for (int c = -13; c <= 12; c++) {
            // The shell spans a 19..44, c -13..12 and y f-1..f+12. A cell on two or more extreme
            // planes is a dark edge.
            boolean ae = a == 19 || a == 44, ce = c == -13 || c == 12;
            for (int y = f - 1; y <= f + 12; y++) {
                // skinAxis marks edges and corners; cells on one extreme plane only are floor,
                // roof or wall.
                boolean ye = y == f - 1 || y == f + 12, skinAxis = (ae ? 1 : 0) + (ce ? 1 : 0) + (ye ? 1 : 0) >= 2;
                SMat m;
                if (skinAxis) m = SMat.POLISHED_DEEPSLATE;
                else if (ye) m = y == f - 1 ? SMat.GREY_FLOOR : SMat.TITANIUM;
                else if (ae || ce) {
                    int dy = y - f;
                    // Windows at dy 5..7 except every fourth column, never on the inner wall (a
                    // 19); grey bands at dy 0, 4, 8 and 11.
                    boolean window = dy >= 5 && dy <= 7 && (ae ? Math.floorMod(c, 4) != 0 : Math.floorMod(a, 4) != 0) && a != 19;
                    m = window ? SMat.WINDOW : (dy == 0 || dy == 11 || dy == 4 || dy == 8) ? SMat.GREY_PANEL : SMat.WHITE_PANEL;
                } else m = SMat.AIR;
                rset(g, r, a, y, c, m);
            }
        }
        // Roof lights.
        for (int a = 23; a <= 41; a += 6) for (int c = -9; c <= 9; c += 6)
            rset(g, r, a, f + 12, c, SMat.LIGHT);
        // Room door with buttons on both sides.
        rset(g, r, 19, f, 0, SMat.IRON_DOOR, out, 0);
        // Upper half of the door, flagged 1024 like the home airlock's.
        rset(g, r, 19, f + 1, 0, SMat.IRON_DOOR, out, 1024);
        // The shell drew air here; the lintel closes the cell above the two-high door.
        rset(g, r, 19, f + 2, 0, SMat.GREY_PANEL);                  // lintel
        // The corridor-side button (a 18) faces inward and the room-side one (a 20) faces outward.
        rset(g, r, 18, f + 1, 1, SMat.BUTTON, in, 0);
        rset(g, r, 20, f + 1, -1, SMat.BUTTON, out, 0);
        // Green marker beside the lintel on the +c side.
        rset(g, r, 19, f + 2, 1, SMat.GREEN_LIGHT);

        // Airlock from the room's outer wall to the striped field frame.
        for (int a = 44; a <= 48; a++) for (int c = -2; c <= 2; c++) for (int y = f - 1; y <= f + 3; y++) {
            // Passage spans a 44..48: a 44 is the room's outer wall, a 45..47 is 3×3 air, a 48 is
            // the striped frame around the field, and the rest is deck floor and titanium.
            boolean inside = a > 44 && a < 48 && Math.abs(c) <= 1 && y >= f && y <= f + 2;
            // Fills the wall opening at a 44 with white panels, which the inner airlock door then
            // replaces at c 0.
            if (a == 44 && Math.abs(c) != 2 && y != f - 1 && y != f + 3) { rset(g, r, a, y, c, SMat.WHITE_PANEL); continue; }
            rset(g, r, a, y, c, inside ? SMat.AIR : a == 48 ? ((a + c + y) & 1) == 0 ? SMat.STRIPE_YELLOW : SMat.STRIPE_BLACK
                    : (y == f - 1 ? SMat.DEEPSLATE_TILES : SMat.TITANIUM));
        }
        // The inner airlock door faces back toward the room, with buttons on both sides.
        rset(g, r, 44, f, 0, SMat.IRON_DOOR, in, 0);
        rset(g, r, 44, f + 1, 0, SMat.IRON_DOOR, in, 1024);
        rset(g, r, 43, f + 1, 1, SMat.BUTTON, in, 0);
        rset(g, r, 45, f + 1, -1, SMat.BUTTON, out, 0);
        // Field facing: E for rooms on the X axis from revision 2, otherwise N.
        int fieldFacing = rev >= 2 && (out == E || out == W) ? E : N;
        // These are the cells of r.field() and so the portal box; they replace the centre of the
        // striped frame.
        for (int c = -1; c <= 1; c++) for (int y = f; y <= f + 2; y++) rset(g, r, 48, y, c, SMat.FIELD, fieldFacing, 0);
        // Lamp in the roof over the middle of the passage.
        rset(g, r, 46, f + 3, 0, SMat.LIGHT);
        // Revision 2 sets the side lamps in the passage wall (c 2); revision 1 puts them in the
        // air at c 1.
        int lc = rev >= 2 ? 2 : 1;
        rset(g, r, 45, f + 1, lc, SMat.GREEN_LIGHT);
        rset(g, r, 47, f + 1, lc, SMat.RED_LIGHT);

        // Room number as lights over the corridor end, five to a row.
        for (int k = 0; k <= r.index(); k++) rset(g, r, 18 - k / 5, f + 3, -2 + k % 5, SMat.LIGHT);
    }

}
