/*
 * Writes a foundry into a ChronoBuf one vertical block column at a time, reading only the site
 * coordinates (u, v) and the world coordinates (x, z) where blocks go. column checks the site
 * bounds, runs the builders for reactor, descent, research, chamber, hall and passage in that
 * fixed order, then adds lamps. Builders overwrite each other where their footprints share a cell,
 * and several write only where b.get still returns FM.AIR, so the call order decides the final
 * blocks. Since each call sees one column, footprint tests such as floorT1, lowTier, gantry and
 * highTier are re-run on the four neighbouring cells to find edges for railings. The only shared
 * state is the lamp map, built once on first use.
 */
package com.melmelix.quantum.realm.construct.foundry;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.quantum.realm.construct.KM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The foundry blueprint. For one block column at site coordinates (u, v) it writes every block
 * of the foundry into the given {@link ChronoBuf}, touching only that column.
 */
public final class FoundryPlan {

    /**
     * Holds only static members, so no instances are made.
     */
    private FoundryPlan() {}

    /** Lamp positions bucketed by their (u,v) column, built lazily on first use. */
    private static volatile Map<Long, List<int[]>> lampCols;

    /**
     * Packs u into the high 32 bits and v into the low 32 bits, so distinct (u, v) pairs give
     * distinct keys. The mask stops a negative v from sign-extending over u: for u = 1, v = -1 the
     * key is 0x1_FFFFFFFF, not the value -1L would give after the XOR.
     */
    private static long key(int u, int v) { return ((long) u << 32) ^ (v & 0xFFFFFFFFL); }

    /**
     * Reads the volatile field once into a local, so the map that is tested is also the map that
     * is returned.
     */
    private static Map<Long, List<int[]>> lampCols() {
        Map<Long, List<int[]>> m = lampCols;
        if (m == null) {
            m = new HashMap<>();
            // Each entry is {y, kind}: kind 0 is a work lamp, 1 a warning lamp.
            for (int[] l : FoundrySite.workLamps()) m.computeIfAbsent(key(l[0], l[2]), k -> new ArrayList<>()).add(new int[]{l[1], 0});
            // Lamp arrays are read as {u, y, v}: l[0] and l[2] form the column key and l[1] is
            // stored as the height. Warning lamps are added after work lamps, so in a shared
            // column the work lamps come first in the list.
            for (int[] l : FoundrySite.warningLamps()) m.computeIfAbsent(key(l[0], l[2]), k -> new ArrayList<>()).add(new int[]{l[1], 1});
            lampCols = m;
        }
        return m;
    }

    /**
     * Entry point for one column. Lamps are placed last so they overwrite builder blocks, and so
     * their chains test the column after every builder has run.
     */
    public static void column(ChronoBuf b, int x, int z, int u, int v) {
        // Columns outside the site get nothing written, not even air.
        if (!FoundrySite.inBounds(u, v)) return;
        reactor(b, x, z, u, v);
        descent(b, x, z, u, v);
        research(b, x, z, u, v);
        chamber(b, x, z, u, v);
        hall(b, x, z, u, v);
        passage(b, x, z, u, v);
        // Lamps in this column; those at y >= 30 hang from a chain running up through open air.
        List<int[]> lamps = lampCols().get(key(u, v));
        // get returns null for columns with no lamp, which is the usual case.
        if (lamps != null) for (int[] l : lamps) {
            // Kind 0 gives FM.LAMP_ON; any other kind gives FM.WARN_OFF.
            b.set(x, l[0], z, l[1] == 0 ? FM.LAMP_ON : FM.WARN_OFF);
            // The condition l[0] >= 30 sits inside the loop test, so lamps below 30 get no chain.
            // Otherwise the chain climbs at most 40 blocks and stops at the first block that is
            // not air. Example: a lamp at y = 50 under the hall roof gets chain from 51 to 63,
            // because y = 64 holds the roof.
            for (int y = l[0] + 1; l[0] >= 30 && y <= l[0] + 40; y++) {
                if (b.get(x, y, z) != FM.AIR) break;
                b.set(x, y, z, FM.CHAIN);
            }
        }
    }

    /**
     * Forwards to ChronoBuf.column with the same arguments, passing the lower y first.
     */
    private static void col(ChronoBuf b, int x, int z, int y0, int y1, short id) {
        b.column(x, z, y0, y1, id);
    }

    /** Riveted hull shell whose seams follow the column index {@code along}. */
    static short wall(int along, int y, int x, int z) {
        // Every eighth position along the wall is a vertical FM.BEAM seam, whatever the height.
        // Example: along = 16 gives BEAM at every y.
        if (Math.floorMod(along, 8) == 0) return FM.BEAM;
        // The FoundrySite.h input mixes y into its first argument (x * 31 + y), so each height of
        // one column is tested on its own. FM.RUST replaces the plate where the value is below
        // 0.16.
        if (FoundrySite.h(x * 31L + y, z, 3L) < 0.16) return FM.RUST;
        // Every eighth row (y mod 8 == 7) is an FM.HULL band, using floorMod so negative heights
        // follow the same pattern.
        return (Math.floorMod(y, 8) == 7) ? FM.HULL : FM.STEEL;
    }

    /** Work-deck plating with the odd patch of rust or soot. */
    static short deck(int x, int z) {
        // One FoundrySite.h value picks the block: below 0.05 is RUST, 0.05 to 0.09 is SOOT,
        // anything higher is DECK.
        double r = FoundrySite.h(x, z, 5L);
        return r < 0.05 ? FM.RUST : r < 0.09 ? FM.SOOT : FM.DECK;
    }

    /** A figure strung up from a chain: head, torso, legs. */
    static void shell(ChronoBuf b, int x, int z, int top, int chains, String facing) {
        // The figure takes chains + 3 blocks. Example: top = 55, chains = 2 gives chain at 54..55,
        // head at 53, torso at 52 and legs at 51.
        col(b, x, z, top - chains + 1, top, FM.CHAIN);
        b.set(x, top - chains,     z, FM.part("head", facing));
        b.set(x, top - chains - 1, z, FM.part("torso", facing));
        b.set(x, top - chains - 2, z, FM.part("legs", facing));
    }

    /** The sloped entry passage: a stair run in the middle, walls on either side. */
    static void passage(ChronoBuf b, int x, int z, int u, int v) {
        // k counts rows south from v = -250: v = -251 is step 1 and v = -298 is step 48. The
        // passage spans |u| <= 5, which is eleven columns.
        int k = -250 - v, au = Math.abs(u);
        if (au > 5 || k < 1 || k > 49) return;
        // Row 49 (v = -299) is left to the hall and gantry, so steps run from 1 to 48.
        if (k == 49) return;
        // Step 1 is at y = 70 and step 48 at y = 23, one block above the gantry deck at y = 22
        // that starts at v = -299.
        int sy = 71 - k;                               // stair height drops one per step
        // t grows from about 0.02 to 1 along the passage.
        double t = k / 48.0;
        // The threshold 1.4t - 0.15 rises with depth, so "old" skin becomes more likely further
        // down. It is negative for k <= 5 (k = 5 gives -0.004) and first positive at k = 6
        // (0.025).
        boolean old = FoundrySite.h(x, z, 21L) < t * 1.4 - 0.15;
        // Skin that is not old uses FM.PANEL on every sixth step and FM.PLATE otherwise.
        short skin = old ? (FoundrySite.h(x, z, 22L) < 0.22 ? FM.RUST : FM.STEEL)
                         : (k % 6 == 0 ? FM.PANEL : FM.PLATE);
        // sy <= 64 from step 7 (v = -257) on, which puts the stair below the hall roof at y = 64.
        boolean inHall = sy <= 64;
        // The walking width is |u| <= 4. Those cells get a stair block, a support under it and a
        // cleared head space, then return before any wall code.
        if (au <= 4) {
            b.set(x, sy, z, FM.stairs("south"));
            b.set(x, sy - 1, z, old ? FM.STEEL : FM.PLATE);
            // Head space is eight blocks but never above 70, and never above 69 once inside the
            // hall. Example: k = 3 gives sy = 68 and top = min(76, 70) = 70; k = 20 gives sy = 51
            // and top = 59.
            int top = Math.min(sy + 8, 70);
            if (v < -259) top = Math.min(top, 69);
            col(b, x, z, sy + 1, top, FM.AIR);
            // A ceiling block is set only when top is between 64 and 68, which is only near the
            // entrance. At u = ±2 on every sixth step (k mod 6 == 3) it is a light: FM.COLD while
            // t < 0.45, FM.LAMP_ON after.
            if (top < 69 && top + 1 > 64) b.set(x, top + 1, z, k % 6 == 3 && au == 2 ? (t < 0.45 ? FM.COLD : FM.LAMP_ON) : skin);
            // A rib at y = 71 over the row v = -260 (k = 10).
            if (v == -260) b.set(x, 71, z, FM.RIB);
            return;
        }
        // For steps 1..9, which lie outside the hall, the side columns at |u| = 5 are solid plate
        // from just below the step up to 69, capped by a rib at 71.
        if (v >= -259) {
            col(b, x, z, sy - 1, 69, FM.PLATE);
            b.set(x, 71, z, FM.RIB);
            return;
        }
        // Inside the hall the side wall starts at 65, so it never cuts through the hall roof at 64
        // and 65 is rewritten with skin. Outside the hall it starts at sy - 1. The top is sy + 9,
        // capped at 69.
        int lo = inHall ? 65 : sy - 1, hi = Math.min(sy + 8 + 1, 69);
        for (int y = lo; y <= hi; y++) {
            // On every sixth step (k mod 6 == 3) the block at sy + 4 is a light instead of skin.
            // Its choice depends on t and on FoundrySite.h(x, z, 23).
            b.set(x, y, z, k % 6 == 3 && y == sy + 4 ? (t < 0.45 ? FM.COLD : (FoundrySite.h(x, z, 23L) < 0.6 ? FM.LAMP_ON : FM.LAMP_OFF)) : skin);
        }
        if (inHall) {              // inside the hall the side walls become beams and bars
            b.set(x, sy, z, FM.BEAM);
            b.set(x, sy - 1, z, FM.BEAM);
            if (sy + 1 <= 64) b.set(x, sy + 1, z, FM.BARS_V);
            // Every eighth step gets a beam from the floor below up to sy - 2: from -57 over the
            // pit, or from 1 over the solid deck.
            if (k % 8 == 0) col(b, x, z, FoundrySite.voidAt(u, v) ? -57 : 1, sy - 2, FM.BEAM);
        }
    }

    /** Footprint of the gantry deck at y = 22. */
    static boolean gantry(int u, int v) {
        // The footprint is clipped to |u| <= 58 and v >= -303, inside the hall walls at |u| = 61
        // and v = -304.
        int au = Math.abs(u);
        if (v < -303 || au > 58) return false;
        // A wide platform at the south end: v <= -299 and |u| <= 22.
        if (v <= -299 && au <= 22) return true;
        // Two runs five blocks wide, centred on u = ±20, from the south end up to v = -204.
        if (Math.abs(au - 20) <= 2 && v <= -204) return true;
        // Three cross rows, each five rows deep, centred on v = -254, -230 and -206, spanning the
        // full width. Example: (40, -230) fails the earlier tests but passes here.
        return Math.abs(v + 254) <= 2 || Math.abs(v + 230) <= 2 || Math.abs(v + 206) <= 2;
    }

    /** The gantry plus the cells its rails must not face (stair openings). */
    private static boolean gantryish(int u, int v) {
        // Used only to find the gantry's edges. The extra cells make the rail stop short of two
        // openings: the top of the main-deck stair at v = -203 beside the runs at |u| = 20, and
        // the passage's last step at v = -298 above the south platform.
        if (gantry(u, v)) return true;
        if (Math.abs(Math.abs(u) - 20) <= 1 && v == -203) return true;
        return Math.abs(u) <= 4 && v == -298;
    }

    /** Rows where the main deck bridges across the open pit. */
    static boolean crossBridge(int v) { return Math.abs(v + 242) <= 1 || Math.abs(v + 266) <= 1; }

    /** The two conveyor lines. */
    static boolean conveyor(int u, int v) {
        // Each line is three columns wide, centred on u = -11 and u = 11, and runs over v from
        // -296 to -205.
        return v >= -296 && v <= -205 && (Math.abs(u - 11) <= 1 || Math.abs(u + 11) <= 1);
    }

    /** The main deck at y = 0: solid ground, bridges over the pit, and the conveyors. */
    static boolean floorT1(int u, int v) {
        // Solid ground counts only where the cell is neither void nor trench. The second term adds
        // the bridge rows over the open cells, and conveyor cells always count, even over the pit.
        return (!FoundrySite.voidAt(u, v) && !FoundrySite.trenchAt(u, v)) || (crossBridge(v) && (FoundrySite.voidAt(u, v) || FoundrySite.trenchAt(u, v))) || conveyor(u, v);
    }

    /** Stair from the main deck down to the low tier; step height, or MIN_VALUE off the stair. */
    static int lowStair(int u, int v) {
        // j counts rows south from v = -206, so the stair covers v = -206..-234 at u = -24..-22.
        // The step height is -j: 0 at v = -206 down to -28 at v = -234, level with the low tier.
        int j = -206 - v;
        return (u >= -24 && u <= -22 && j >= 0 && j <= 28) ? 0 - j : Integer.MIN_VALUE;
    }

    /** The low catwalk tier at y = -28, over parts of the pit. */
    static boolean lowTier(int u, int v) {
        // Only void cells can carry the low tier.
        if (!FoundrySite.voidAt(u, v)) return false;
        int au = Math.abs(u);
        // Covered areas: both sides with |u| >= 22, the south end v <= -292, the north end v >=
        // -208, a five-row band around v = -250, and a disc of radius 6 around (0, -250). Casting
        // to double keeps the squared sum in floating point.
        return au >= 22 || v <= -292 || v >= -208
            || Math.abs(v + 250) <= 2 || u * u + (v + 250) * (double) (v + 250) <= 36.0;
    }

    /** The high gallery ring at y = 44, left open where its stair and the lift gap are. */
    static boolean highTier(int u, int v) {
        int au = Math.abs(u);
        // The && binds tighter than ||, so the width limit |u| <= 58 applies only to the two
        // four-row end bands at v = -301..-298 and v = -181..-178. The side bands are |u| = 55..58
        // over the full length.
        boolean ring = (au >= 55 && au <= 58 && v >= -301 && v <= -178)
                    || ((v >= -301 && v <= -298) || (v >= -181 && v <= -178)) && au <= 58;
        // Two cuts: the stair well at u = -57..-55, v = -227..-207, and the centre of the south
        // band, |u| <= 5, where the passage comes down.
        return ring && !(u >= -57 && u <= -55 && v <= -207 && v >= -227)
                    && !(au <= 5 && v <= -298);
    }

    /** Stair from the main deck up to the high tier; step height, or MIN_VALUE off the stair. */
    static int highStair(int u, int v) {
        // j runs 1..22 for v = -207..-228. The returned height is 23..44, so the last step at v =
        // -228 is level with the high tier. The first step at y = 23 sits over the gantry's cross
        // row around v = -206, whose deck is at y = 22.
        int j = -207 - v + 1;
        return (u >= -57 && u <= -55 && j >= 1 && j <= 22) ? 22 + j : Integer.MIN_VALUE;
    }

    /** Giant chains hanging from the roof: {u, v, lowest y}. */
    static final int[][] GIANT_CHAINS = {{-14, -247, 6}, {14, -282, -14}, {-3, -219, 30}, {9, -226, 12}};

    /** Giant chain links from the roof down to a hanging weight. */
    static void giantChain(ChronoBuf b, int x, int z, int u, int v) {
        for (int[] c : GIANT_CHAINS) {
            int du = u - c[0], dv = v - c[1];
            // Only columns within one block of a chain's centre are drawn.
            if (Math.abs(du) > 1 || Math.abs(dv) > 1) continue;
            for (int y = c[2]; y <= 63; y++) {
                // t counts down from the roof, and each link is four blocks tall. Example: y = 62
                // gives t = 1, link 0 and ly = 1.
                int t = 63 - y, link = t / 4, ly = t % 4;
                boolean planeU = link % 2 == 0;                                // link plane alternates
                // Links alternate between the u plane and the v plane. In its plane a link is a
                // loop: the end rows (ly 0 and 3) fill only the centre, and the middle rows (ly 1
                // and 2) fill the two cells at ±1. Example: y = 63 (ly 0) sets only the centre; y
                // = 62 (ly 1) sets du = ±1 on dv = 0.
                boolean hit = planeU ? (dv == 0 && (ly == 0 || ly == 3 ? du == 0 : Math.abs(du) == 1))
                                     : (du == 0 && (ly == 0 || ly == 3 ? dv == 0 : Math.abs(dv) == 1));
                // The rust test uses the chain's own coordinates, so the whole chain either has
                // rust or not. When it does, rust appears at t mod 16 == 9, which is one block of
                // every fourth link.
                if (hit) b.set(x, y, z, (t % 16) == 9 && FoundrySite.h(c[0], c[1], 88L) < 0.5 ? FM.RUST : FM.BEAM);
            }
            if (du == 0 && dv == 0) {
                // The centre column gets a weight just below the lowest link and a light against
                // the roof at 63.
                b.set(x, c[2] - 1, z, FM.ANVIL);
                b.set(x, 63, z, FM.WARN_ON);
            }
        }
    }

    /** The main hall: floor, pit, decks at several tiers, walls and roof. */
    static void hall(ChronoBuf b, int x, int z, int u, int v) {
        int au = Math.abs(u);
        // The hall covers |u| <= 61 and v from -304 to -175. The boundary rows and columns are
        // handled first and return early.
        if (au > 61 || v < -304 || v > -175) return;
        if (au == 61 || v == -304 || v == -175) {
            // along is the coordinate that changes along the wall, so wall() puts its beam seams
            // at regular steps along the wall's length.
            int along = (au == 61) ? v : u;
            for (int y = -60; y <= 65; y++) {
                short m = wall(along, y, x, z);
                if (v == -175 && au <= 26 && y >= 22 && y <= 42) {
                    // Window grid in the north wall: a beam every sixth column and every fifth row
                    // (y mod 5 == 2), FM.COLD between. Example: u = 3, y = 24 gives COLD.
                    m = (Math.floorMod(u, 6) != 0 && Math.floorMod(y, 5) != 2) ? FM.COLD : FM.BEAM;
                }
                if (v == -304 && au <= 18 && y >= 6 && y <= 56 && Math.floorMod(u, 6) != 0 && Math.floorMod(y, 9) != 0) {
                    // South wall windows, with a beam every sixth column and every ninth row. The
                    // FoundrySite.h value for each block chooses FM.GLASS_G or FM.COLD.
                    m = FoundrySite.h(x * 7L + y, z, 89L) < 0.5 ? FM.GLASS_G : FM.COLD;
                }
                // Applied last so the gate opening wins over the window grid. Its rows 6..10 match
                // the air the research corridor clears on the other side of this wall.
                if (v == -175 && au <= 2 && y >= 6 && y <= 10) m = FM.AIR; // open gate
                b.set(x, y, z, m);
            }
            return;
        }
        b.set(x, -60, z, FM.STEEL);
        // The slag river runs in void cells within two blocks of FoundrySite.slagRiver(v), and in
        // trench cells within three blocks of u = 37.
        boolean river = (FoundrySite.voidAt(u, v) && Math.abs(u - FoundrySite.slagRiver(v)) <= 2)
                     || (FoundrySite.trenchAt(u, v) && Math.abs(u - 37) <= 3);
        b.set(x, -59, z, FM.TILES);
        b.set(x, -58, z, river ? FM.LAVA
                : FoundrySite.h(x, z, 81L) < 0.3 ? FM.SOOT : (FoundrySite.h(x, z, 82L) < 0.08 ? FM.MAGMA : FM.TILES));
        // Clears the whole hall interior from the pit floor to below the roof. Later steps add
        // decks and fittings into this air, and the passage, which runs after the hall, cuts its
        // stair in afterwards.
        col(b, x, z, -57, 63, FM.AIR);
        // Scattered parts and soot heaps on the pit floor.
        if (!river && FoundrySite.h(x, z, 83L) < 0.035) {
            b.set(x, -57, z, FM.part(FoundrySite.h(x, z, 84L) < 0.5 ? "limb" : "head", FM.dir(FoundrySite.h(x, z, 85L))));
        } else if (!river && (FoundrySite.voidAt(u, v) || FoundrySite.trenchAt(u, v)) && FoundrySite.h(x / 3, z / 3, 86L) < 0.12) {
            // Heap height adds (int)(h * 3) blocks to -57.
            col(b, x, z, -57, -57 + (int) (FoundrySite.h(x, z, 87L) * 3.0), FM.SOOT);
        }
        // Roof with a beam grid.
        b.set(x, 64, z, Math.floorMod(u, 12) != 0 && Math.floorMod(v, 12) != 0 ? FM.STEEL : FM.BEAM);
        b.set(x, 65, z, FM.STEEL);

        // The main deck at y = 0.
        boolean deck = floorT1(u, v);
        boolean open = FoundrySite.voidAt(u, v) || FoundrySite.trenchAt(u, v);
        if (deck) {
            if (open) {
                // Over the open pit the deck is grating on a beam; conveyor cells there get steel
                // instead.
                b.set(x, 0, z, conveyor(u, v) ? FM.STEEL : FM.GRATE);
                b.set(x, -1, z, FM.BEAM);
            } else {
                b.set(x, -1, z, FM.STEEL);
                b.set(x, 0, z, deck(x, z));
                // Columns on a 16-block grid get a beam down to the pit floor.
                if (Math.floorMod(u, 16) == 0 && Math.floorMod(v, 16) == 0) col(b, x, z, -57, -2, FM.BEAM);
            }
            // Railing along the deck's edge, left open at the head of the low stair.
            boolean edge = !conveyor(u, v) && (!floorT1(u - 1, v) || !floorT1(u + 1, v) || !floorT1(u, v - 1) || !floorT1(u, v + 1));
            // Tests this row and the next row south. The cell just north of the stair also counts
            // as a stair head: at v = -205, lowStair(u, -206) is 0, so no rail is set across the
            // top step.
            boolean stairHead = lowStair(u, v - 1) != Integer.MIN_VALUE || lowStair(u, v) != Integer.MIN_VALUE;
            if (edge && !stairHead) b.set(x, 1, z, FM.BARS_X);
        } else if (open && Math.floorMod(u + 2, 24) == 0 && Math.floorMod(v, 24) == 0 && !lowTier(u, v) && !FoundrySite.trenchAt(u, v)) {
            col(b, x, z, -57, -29, FM.BEAM);
        }
        // Water channel along the west side.
        if (u >= -58 && u <= -56) {
            // The channel is three wide. The middle column u = -57 holds water at y = 0 and -1,
            // with grating on every fifth row. The outer two columns are grating over steel.
            b.set(x, 0, z, u == -57 && Math.floorMod(v, 5) != 0 ? FM.WATER : FM.GRATE);
            b.set(x, -1, z, u == -57 ? FM.WATER : FM.STEEL);
            b.set(x, -2, z, FM.STEEL);
        }
        int ls = lowStair(u, v);
        if (ls != Integer.MIN_VALUE) {
            // The top step (ls = 0) is level deck plating; the other steps get FM.stairs("south").
            b.set(x, ls, z, ls == 0 ? FM.DECK : FM.stairs("south"));
            b.set(x, ls - 1, z, FM.BEAM);
            // Three blocks of head room, capped at -1 so the main deck at 0 is not cut. Example:
            // ls = -10 clears -9..-7.
            col(b, x, z, ls + 1, Math.min(-1, ls + 3), FM.AIR);
            // The u = -22 edge of the stair gets bars one block above each step below the top.
            if (u == -22 && ls < 0) b.set(x, ls + 1, z, FM.BARS_V);
        }
        // The low tier at y = -28.
        if (lowTier(u, v)) {
            b.set(x, -28, z, FM.GRATE);
            // The underside beam lattice covers one in four diagonals.
            b.set(x, -29, z, Math.floorMod(u + v, 4) == 0 ? FM.BEAM : FM.AIR);
            if (Math.floorMod(u, 16) == 0 && Math.floorMod(v, 16) == 0) col(b, x, z, -57, -30, FM.BEAM);
            boolean edge = !lowTier(u - 1, v) || !lowTier(u + 1, v) || !lowTier(u, v - 1) || !lowTier(u, v + 1);
            boolean stairFoot = lowStair(u, v) != Integer.MIN_VALUE || lowStair(u, v - 1) != Integer.MIN_VALUE;
            // Rails are left off every stair cell and its foot, so the stair can be entered.
            if (edge && !stairFoot && ls == Integer.MIN_VALUE) b.set(x, -27, z, FM.BARS_X);
            // Around (0, -250): FM.PIPE where the distance is below 1.2, FM.HULL out to 2.2, for y
            // = -27..-25.
            if (Math.hypot(u, v + 250) <= 2.2) col(b, x, z, -27, -25, Math.hypot(u, v + 250) < 1.2 ? FM.PIPE : FM.HULL);
            // Two pipes at u = ±4, v = -252 rise from the low tier to just under the main deck.
            if (Math.abs(u) == 4 && v == -252) col(b, x, z, -27, -1, FM.PIPE);
        }
        // These sub-builders run after the floor and decks so their fittings overwrite them. The
        // pipe and gear code below fills only blocks that are still air.
        furnaces(b, x, z, u, v);
        lines(b, x, z, u, v);
        tables(b, x, z, u, v);
        overhead(b, x, z, u, v);
        giantChain(b, x, z, u, v);

        if (au == 60) {   // horizontal pipe runs along the side walls
            // Fixed heights for the wall pipes. Every ninth row is a beam instead of pipe.
            for (int y : new int[]{-44, -42, -18, -16, 12, 14, 30, 52, 54}) {
                if (b.get(x, y, z) == FM.AIR) b.set(x, y, z, Math.floorMod(v, 9) == 0 ? FM.BEAM : FM.PIPE);
            }
            // Vertical risers up the side walls.
            if (Math.floorMod(v, 24) == 6) for (int y = -57; y < 64; y++) if (b.get(x, y, z) == FM.AIR) b.set(x, y, z, Math.floorMod(y, 10) == 0 ? FM.BEAM : FM.PIPE);
        }
        // Each gear lies in the v/y plane of the column u = -59, as {v centre, y centre, radius}.
        if (u == -59) {   // gear wheels on the west wall: {v, y, radius}
            for (int[] g : new int[][]{{-250, 20, 7}, {-237, 30, 5}, {-262, 13, 4}, {-280, -20, 9}}) {
                for (int y = g[1] - g[2] - 1; y <= g[1] + g[2] + 1; y++) {
                    // d and a are the distance and angle from the gear centre in the (v, y) plane.
                    // The scan spans one block beyond the radius so the teeth fit.
                    double d = Math.hypot(v - g[0], y - g[1]), a = Math.atan2(y - g[1], v - g[0]);
                    if (b.get(x, y, z) != FM.AIR) continue;
                    if (d < 1.6) b.set(x, y, z, FM.STEEL);                              // hub
                    else if (d <= g[2] && (d >= g[2] - 1.2 || v == g[0] || y == g[1])) b.set(x, y, z, FM.BEAM); // rim + spokes
                    else if (d > g[2] && d <= g[2] + 1 && Math.floorMod((int) Math.floor(a * g[2] / 1.6), 2) == 0) b.set(x, y, z, FM.RUST); // teeth
                }
            }
        }
        if (gantry(u, v)) {
            b.set(x, 22, z, FM.GRATE);
            // eu is true when a neighbour along u is off the gantry, ev when a neighbour along v
            // is. Both together mark a corner.
            boolean eu = !gantryish(u - 1, v) || !gantryish(u + 1, v), ev = !gantryish(u, v - 1) || !gantryish(u, v + 1);
            if (eu || ev) {
                b.set(x, 23, z, eu && ev ? FM.BARS_X : eu ? FM.BARS_V : FM.BARS_U);
                // Support posts under the gantry's edge, down to whatever floor lies below.
                if (Math.floorMod(u + v, floorT1(u, v) ? 12 : 24) == 0 && (u < 24 || u > 46) && b.get(x, 1, z) == FM.AIR) {
                    // A post starts on whatever floor lies below: the main deck (1), the low tier
                    // (-27) or the pit floor (-57).
                    int from = floorT1(u, v) ? 1 : lowTier(u, v) ? -27 : -57;
                    col(b, x, z, from, 21, FM.BEAM);
                }
            }
        }
        // The high tier at y = 44.
        if (highTier(u, v)) {
            b.set(x, 44, z, FM.GRATE);
            boolean edge = !highTier(u - 1, v) || !highTier(u + 1, v) || !highTier(u, v - 1) || !highTier(u, v + 1);
            // Railed around the edge, left open where the stair arrives.
            if (edge && highStair(u, v + 1) == Integer.MIN_VALUE && highStair(u, v) == Integer.MIN_VALUE) {
                b.set(x, 45, z, FM.BARS_X);
            }
            // Chains from the rail to the roof on every tenth step of u + v along the edge. The
            // outermost columns at |u| = 58 are skipped.
            if (edge && Math.floorMod(u + v, 10) == 0 && au < 58) col(b, x, z, 45, 63, FM.CHAIN);
        }
        int hs = highStair(u, v);
        if (hs != Integer.MIN_VALUE) {
            // The top step (hs = 44) is grating level with the tier; lower ones are
            // FM.stairs("north").
            b.set(x, hs, z, hs == 44 ? FM.GRATE : FM.stairs("north"));
            b.set(x, hs - 1, z, FM.BEAM);
            col(b, x, z, hs + 1, hs + 3, FM.AIR);
        }
        // Stairs from the main deck up to the gantry.
        int j = v + 204;
        if (Math.abs(au - 20) <= 1 && j >= 1 && j <= 22) {
            b.set(x, 23 - j, z, FM.stairs("north"));
            b.set(x, 22 - j, z, FM.BEAM);
            col(b, x, z, 24 - j, 26 - j, FM.AIR);
        }
        // Short beams at y 1..3 at |u| = 25 on a 16-row grid. They appear only on rows where the
        // centre column u = 0 is void.
        if (au == 25 && FoundrySite.voidAt(0, v) && Math.floorMod(v + 294 - 4, 16) == 0) col(b, x, z, 1, 3, FM.BEAM);
        // Beams just above the low tier at |u| = 24, every twentieth row from v = -214 southward.
        if (au == 24 && Math.floorMod(v + 294 - 8, 20) == 0 && v <= -214) col(b, x, z, -27, -26, FM.BEAM);
        station(b, x, z, u, v);
    }

    /** Furnaces along the east side: a lava channel in front of the lit ones and a tall stack each. */
    static void furnaces(ChronoBuf b, int x, int z, int u, int v) {
        // Each furnace is centred at u = 53 and v = FURN_V[i]. A cell can lie near more than one
        // furnace, and later furnaces overwrite earlier ones.
        for (int i = 0; i < FoundrySite.FURN_V.length; i++) {
            boolean lit = FoundrySite.furnaceLit(i);
            int fv = FoundrySite.FURN_V[i];
            // Lava channel fronting a lit furnace.
            if (lit && v >= fv - 1 && v <= fv + 1 && u >= 36 && u <= 48) {
                boolean mid = (v == fv);
                // The trough at u = 36..38 is glass from the pit floor up to -1, with lava in the
                // middle column u = 37 and air at deck level. The middle cell at u = 38 is
                // excluded and handled below as the channel's start.
                if (u >= 36 && u <= 38 && !(u == 38 && mid)) {
                    for (int y = -57; y <= -1; y++) b.set(x, y, z, (u == 37 && mid) ? FM.LAVA : FM.GLASS_O);
                    b.set(x, 0, z, FM.AIR);
                } else {
                    if (u == 38) col(b, x, z, -57, -3, FM.GLASS_O);
                    b.set(x, -2, z, FM.TILES);
                    b.set(x, -1, z, (mid ? FM.LAVA : FM.TILES));
                    // East of u = 45 the middle row is grating and the side rows keep whatever y =
                    // 0 held. Further west the middle row is open over the lava and the sides are
                    // tiles.
                    b.set(x, 0, z, u >= 45 ? (mid ? FM.GRATE : b.get(x, 0, z)) : (mid ? FM.AIR : FM.TILES));
                    // Side rows with u <= 44 clear y = 1, which removes any rail the deck code put
                    // there.
                    if (u <= 44 && !mid) b.set(x, 1, z, FM.AIR);
                }
            }
            // The furnace body and its stack.
            double d = Math.hypot(u - 53, v - fv);
            if (d > 6.5) continue;
            // The mouth faces lower u, three rows wide.
            boolean mouth = u < 53 && Math.abs(v - fv) <= 1;
            int topBody = 40;
            // Cells with d from 4.5 to 6.5 form the shell, from the pit floor to y = 40. Inside
            // 4.5 is the interior.
            if (d > 4.5) {
                for (int y = -57; y <= topBody; y++) {
                    // Beam bands every sixth height. Lit furnaces have sparse soot (below 0.12);
                    // unlit ones have heavier rust (below 0.40).
                    short m = (y % 6 == 0) ? FM.BEAM
                        : lit ? (FoundrySite.h(x * 7L + y, z, 31L) < 0.12 ? FM.SOOT : FM.TILES)
                              : (FoundrySite.h(x * 7L + y, z, 31L) < 0.40 ? FM.RUST : FM.TILES);
                    if (mouth && y >= 1 && y <= 4) {
                        // At y 1..4 the mouth is tiles up to 2. Above that the outer ring gets
                        // bars and the inner ring air, so the opening shows through.
                        m = (d > 5.4) ? ((y <= 2) ? FM.TILES : FM.BARS_V)
                                      : ((y <= 2) ? FM.TILES : FM.AIR);
                    } else if (lit && u < 53 && Math.abs(v - fv) == 2 && y >= 1 && y <= 2 && d > 5.1) {
                        m = FM.id("blast_furnace[facing=west,lit=true]");
                    } else if (lit && (((y >= 12 && y <= 14) || (y >= 26 && y <= 27) || (y >= -30 && y <= -28))
                            && Math.floorMod((int) Math.round(Math.atan2(v - fv, u - 53) * 4.0), 3) == 0 && d > 5.4)) {
                        m = FM.GLASS_O; // glowing window bands
                    }
                    b.set(x, y, z, m);
                }
            } else {                // the furnace interior
                // The floor is filled up to deck level; lit furnaces use FM.MAGMA.
                col(b, x, z, -57, 0, lit ? FM.MAGMA : FM.TILES);
                // Lit: two blocks of lava above the floor, then air, with magma bands at y 11..15
                // and 25..28 in the ring from 3.4 to 4.5. Unlit: air, with coal on part of the
                // floor.
                if (lit) { col(b, x, z, 1, 2, FM.LAVA); col(b, x, z, 3, topBody - 1, FM.AIR); if (d > 3.4) { col(b, x, z, 11, 15, FM.MAGMA); col(b, x, z, 25, 28, FM.MAGMA); } }
                else { col(b, x, z, 1, topBody - 1, FM.AIR); if (FoundrySite.h(x, z, 33L) < 0.3) b.set(x, 1, z, FM.COAL); }
                b.set(x, topBody, z, FM.TILES);
            }
            // Stack tapering above the body up to the roof.
            for (int y = topBody + 1; y <= 64; y++) {
                // The stack radius shrinks by 0.7 per block above the body, with a floor of 2.6.
                // Example: y = 41 gives 5.8, y = 45 gives 3.0, and from y = 46 it stays 2.6 up to
                // the roof.
                double r = Math.max(2.6, 6.5 - (y - topBody) * 0.7);
                if (d <= r) b.set(x, y, z, (y % 4 == 0) ? FM.BEAM : FM.STEEL);
            }
            // A warning light six blocks above the body, on the low-u half of a lit furnace's
            // inner 1.5 radius.
            if (lit && d <= 1.5 && u < 53) b.set(x, topBody + 6, z, FM.WARN_ON);
        }
    }

    /** The two conveyor lines with parts on the belt and hoppers over them. */
    static void lines(ChronoBuf b, int x, int z, int u, int v) {
        // Same v span as conveyor(); each line reaches three blocks either side of its centre.
        if (v < -296 || v > -205) return;
        // cu takes only -11 and 11.
        for (int cu = -11; cu <= 11; cu += 22) {
            int e = u - cu, ae = Math.abs(e);
            if (ae > 3) continue;
            // the belt sits one lower where it crosses a bridge
            int by = crossBridge(v) ? 0 : 1;
            if (ae <= 1) {
                b.set(x, by, z, (e == 0) ? FM.BELT : FM.BEAM);
                // stairs at the belt's ends and where it meets a bridge
                String step = null;
                // A north-facing step at the line's north end and on the row just south of a
                // bridge. Example: v = -244 has v + 1 = -243 inside a bridge, so it gets "north".
                if (v == -205 || (crossBridge(v + 1) && !crossBridge(v))) step = "north";
                else if (v == -296 || (crossBridge(v - 1) && !crossBridge(v))) step = "south";
                // continue skips the rest of this line's code for the cell, including the hoppers
                // below.
                if (step != null) { b.set(x, 1, z, FM.stairs(step)); continue; }
                // On bridge rows y = 1 is cleared above the sunk belt, which removes deck rails
                // there.
                if (by == 0) b.set(x, 1, z, FM.AIR);
                // parts riding the belt
                if (e == 0 && by == 1 && Math.floorMod(v, 5) == 2 && FoundrySite.h(x, z, 41L) < 0.75) {
                    double r = FoundrySite.h(x, z, 42L);
                    b.set(x, 2, z, FM.part((r < 0.55) ? "head" : (r < 0.80) ? "limb" : "torso", FM.dir(FoundrySite.h(x, z, 43L))));
                }
                // The side beams get a support down to the pit floor every 24 rows.
                if (ae == 1 && Math.floorMod(v, 24) == 0) col(b, x, z, -57, -2, FM.BEAM);
            }
            // hoppers over the belt, on legs at their corners
            for (int pv = -282; pv <= -222; pv += 30) {
                int dv = Math.abs(v - pv);
                if (dv > 2) continue;
                // Legs at the four corners (|e| = 3, dv = 2) run up to 9 from the low tier, the
                // pit floor or the main deck, whichever is below.
                if (ae == 3 && dv == 2) { col(b, x, z, lowTier(u, v) ? -27 : FoundrySite.voidAt(u, v) ? -57 : 1, 9, FM.BEAM); continue; }
                if (ae > 3) continue;
                // The hopper is a 7 by 5 box at y 9..10, with beams along its two end rows.
                b.set(x, 10, z, FM.STEEL);
                b.set(x, 9, z, dv == 2 ? FM.BEAM : FM.STEEL);
                // A 3x3 chute from 5 to 8 with a pipe in the centre. The -11 line's hopper at v =
                // -252 has no chute.
                if (ae <= 1 && dv <= 1 && !(cu == -11 && pv == -252))
                    col(b, x, z, 5, 8, ae == 0 && dv == 0 ? FM.PIPE : FM.BEAM);
                // Hazard marking replaces the deck under the outer two columns of the hopper.
                if (ae >= 2) b.set(x, 0, z, FM.HAZ);
            }
        }
    }

    /** Assembly tables on the west side, every third one left in disarray. */
    static void tables(ChronoBuf b, int x, int z, int u, int v) {
        // Tables sit in the band u = -50..-27.
        if (u < -50 || u > -27) return;
        // Rows are grouped in twelves centred on tv = -292 + 12k, so dv runs from -6 to 5.
        // Example: v = -280 gives v + 298 = 18, k = 1, tv = -280, dv = 0.
        int k = Math.floorDiv(v + 292 + 6, 12);
        int tv = -292 + k * 12;
        int dv = v - tv;
        // Only table rows k = 0..7 exist, at tv = -292 through -208.
        if (k < 0 || k > 7) return;
        // Rows k = 2 and 5 are the torn tables.
        boolean torn = (k % 3 == 2);
        // Each tabletop is three rows deep from u = -48 to -30.
        if (Math.abs(dv) <= 1 && u >= -48 && u <= -30) {
            b.set(x, 1, z, FM.HULL);
            if (dv == 0) {
                // On tidy tables the parts repeat every six columns as torso, head, limb, nothing,
                // limb, nothing.
                int m = Math.floorMod(u + 48, 6);
                String part = (m == 0) ? "torso" : (m == 1) ? "head" : (m == 2 || m == 4) ? "limb" : null;
                if (torn) {
                    double r = FoundrySite.h(x, z, 51L);
                    // On torn tables a FoundrySite.h value picks the part instead: limb below
                    // 0.20, head to 0.30, torso to 0.36, otherwise nothing.
                    part = (r < 0.20) ? "limb" : (r < 0.30) ? "head" : (r < 0.36) ? "torso" : null;
                }
                // The m == 4 column is skipped when its FoundrySite.h value is 0.5 or more, on
                // tidy and torn tables alike.
                if (part != null && (m != 4 || FoundrySite.h(x, z, 52L) < 0.5))
                    b.set(x, 2, z, FM.part(part, torn ? FM.dir(FoundrySite.h(x, z, 53L)) : "east"));
            } else if (torn && FoundrySite.h(x, z, 54L) < 0.15) {
                b.set(x, 2, z, FM.part("limb", FM.dir(FoundrySite.h(x, z, 55L))));
            }
        } else if (torn && Math.abs(dv) <= 3 && FoundrySite.h(x, z, 56L) < 0.06) {
            b.set(x, 1, z, FM.part((FoundrySite.h(x, z, 57L) < 0.5) ? "limb" : "head", FM.dir(FoundrySite.h(x, z, 58L))));
        }
        // On the centre row: a post at u = -28 up to 5, an arm at y = 5 over u = -29 and -30, and
        // a rod hanging at -30.
        if (dv == 0) {   // a post with an arm and a rod at the table's east end
            if (u == -28) col(b, x, z, 1, 5, FM.BEAM);
            else if (u == -29 || u == -30) {
                b.set(x, 5, z, FM.BEAM);
                if (u == -30) b.set(x, 4, z, FM.ROD_DOWN);
            }
        }
    }

    /** Diagonal overhead rails: {y, v at u = 0, v step per two u, max chain length}. */
    static final int[][] RAILS = {
        {56, -232, 1, 3},
        {47, -268, -1, 3},
        {38, -250, 1, 2},
        {31, -224, -1, 1},
        {28, -262, 1, 1},
        {52, -214, -1, 3},
    };
    /** Straight overhead rails along v: {u, y}, two blocks wide. */
    static final int[][] LONG_RAILS = {
        {-40, 40}, {34, 42}, {-22, 50},
    };

    /** Overhead rails with hanging figures, cranes, and roof pipework. */
    static void overhead(ChronoBuf b, int x, int z, int u, int v) {
        // Diagonal rails are drawn only from u = -57 to 44.
        if (u >= -57 && u <= 44) {
            for (int[] r : RAILS) {
                int y = r[0], v0 = r[1] + r[2] * Math.floorDiv(u, 2);
                // Each rail is two rows wide: v0 and v0 + 1.
                if (v == v0 || v == v0 + 1) {
                    b.set(x, y, z, FM.BEAM);
                    // Every sixteenth column of the v0 row gets a warning light on top; other
                    // cells write back what y + 1 already held.
                    b.set(x, y + 1, z, (v == v0 && Math.floorMod(u, 16) == 8) ? FM.WARN_ON : b.get(x, y + 1, z));
                    // Every third block something hangs from the rail: a bare chain or a figure.
                    if (v == v0 && Math.floorMod(u, 3) == 0 && b.get(x, y - 1, z) == FM.AIR) {
                        if (FoundrySite.h(x, z, 61L) < 0.20) col(b, x, z, y - 3, y - 1, FM.CHAIN);
                        else {
                            // Chain length runs from 1 up to 1 + (int)(h × maximum), and the
                            // figure faces south or north by the sign of the rail's step.
                            int chains = 1 + (int) (FoundrySite.h(x, z, 62L) * r[3]);
                            shell(b, x, z, y - 1, chains, r[2] > 0 ? "south" : "north");
                        }
                    }
                    // Every twentieth column the second row carries a chain up to the roof.
                    if (v == v0 + 1 && Math.floorMod(u, 20) == 0) col(b, x, z, y + 1, 63, FM.CHAIN);   // hangers to the roof
                }
            }
        }
        for (int[] r : LONG_RAILS) {
            if ((u == r[0] || u == r[0] + 1) && v >= -297 && v <= -186) {
                int y = r[1];
                b.set(x, y, z, FM.BEAM);
                // Figures every third row where the block below is still air. Most are figures;
                // bare two-block chains take the lowest values.
                if (u == r[0] && Math.floorMod(v, 3) == 0 && b.get(x, y - 1, z) == FM.AIR) {
                    if (FoundrySite.h(x, z, 63L) < 0.15) col(b, x, z, y - 2, y - 1, FM.CHAIN);
                    else shell(b, x, z, y - 1, 1 + (int) (FoundrySite.h(x, z, 64L) * 3.0), "east");
                }
                // The warning light is set after the chain, so it replaces the chain's bottom
                // block.
                if (u == r[0] + 1 && Math.floorMod(v, 18) == 0) { col(b, x, z, y + 1, 63, FM.CHAIN); b.set(x, y + 1, z, FM.WARN_ON); }
            }
        }
        // overhead cranes across the hall: {v, hook u, kind}
        int[][] cranes = {{-272, -36, 0}, {-228, 24, 1}, {-200, 4, 2}};
        for (int[] c : cranes) {
            int cv = c[0], tu = c[1];
            if (v == cv || v == cv + 1) {
                // Each crane bridge is two rows wide at y 50..51 across the whole hall, with a
                // steel block at 52 every ten columns.
                col(b, x, z, 50, 51, FM.BEAM);
                if (Math.floorMod(u, 10) == 0 && v == cv) b.set(x, 52, z, FM.STEEL);
                if (Math.abs(u - tu) <= 2) b.set(x, 49, z, FM.STEEL);   // trolley
                if (Math.abs(u) == 59 && v == cv) b.set(x, 52, z, FM.WARN_ON);
                if (u == tu && v == cv) {
                    // Kind 0 hangs its hook at 27, kind 1 at 34 and kind 2 at 30. The chain runs
                    // from just above the hook up to the trolley at 49.
                    int hook = c[2] == 0 ? 27 : c[2] == 1 ? 34 : 30;
                    col(b, x, z, hook + 1, 48, FM.CHAIN);
                    b.set(x, hook, z, FM.ANVIL);
                    // Only kind 0 carries a figure under the hook, at 26 and 25.
                    if (c[2] == 0) {
                        b.set(x, hook - 1, z, FM.part("torso", "east"));
                        b.set(x, hook - 2, z, FM.part("legs", "east"));
                    }
                }
            }
            // The kind 1 crane gets a 3x3 block at y 30..32 with magma in the middle, topped by a
            // beam at 33 directly under its hook at 34.
            if (c[2] == 1 && Math.abs(u - tu) <= 1 && Math.abs(v - cv) <= 1) {   // platform under the second crane's hook
                boolean mid = (u == tu && v == cv);
                b.set(x, 30, z, FM.TILES);
                col(b, x, z, 31, 32, mid ? FM.MAGMA : FM.TILES);
                if (mid) b.set(x, 33, z, FM.BEAM);
            }
        }
        // Crane runway along the side walls.
        if (Math.abs(u) == 60) {
            // Runway beams at y 49, level with the trolleys, with a bracket below every eighth
            // row.
            b.set(x, 49, z, FM.BEAM);
            if (Math.floorMod(v, 8) == 0) b.set(x, 48, z, FM.BEAM);
        }
        // Two large pipes along the roof, each with a riser down to the main deck.
        for (int pu = -34; pu <= 34; pu += 68) {
            // The pipe's cross-section is a disc of radius 2.3 around (u = pu, y = 60), which
            // spans y 58..62. It fills only air, so rails and cranes already there stay.
            for (int y = 58; y <= 62; y++)
                if (Math.hypot(u - pu, y - 60) <= 2.3 && b.get(x, y, z) == FM.AIR) b.set(x, y, z, Math.floorMod(v, 9) == 0 ? FM.BEAM : FM.PIPE);
            // Each riser stands near v = -190 and runs from the main deck to the pipe.
            if (Math.hypot(u - pu, v + 190) <= 1.5) col(b, x, z, 1, 58, FM.PIPE);
        }
        // A cross pipe between them.
        if (Math.abs(u) < 34) {
            // The cross pipe's disc of radius 1.5 around v = -248, y = 60 covers a 3x3 square of
            // rows and heights.
            for (int y = 59; y <= 61; y++) if (Math.hypot(v + 248, y - 60) <= 1.5 && b.get(x, y, z) == FM.AIR) b.set(x, y, z, FM.PIPE);
        }
    }

    /** The raised control station by the hall's north gate, with its access stair. */
    static void station(ChronoBuf b, int x, int z, int u, int v) {
        // j = 1..5 covers v = -191..-195, three wide. The step height 6 - j runs from 5 at v =
        // -191, level with the station floor, down to 1 at v = -195.
        int au = Math.abs(u), j = -190 - v;
        if (au <= 2 && j >= 1 && j <= 5) {   // stair up to the station floor
            b.set(x, 6 - j, z, FM.stairs("south"));
            // Steel fills under each step down to the deck. Returning here keeps the station body
            // code off the stair cells.
            col(b, x, z, 1, 5 - j, FM.STEEL);
            return;
        }
        // The station body spans |u| <= 12 and v from -190 to -176.
        if (au > 12 || v < -190 || v > -176) return;
        col(b, x, z, 1, 4, FM.STEEL);
        // Station floor at 5, with a hull stripe every fourth column.
        b.set(x, 5, z, Math.floorMod(u, 4) == 0 ? FM.HULL : FM.DECK);
        col(b, x, z, 6, 9, FM.AIR);
        b.set(x, 10, z, FM.STEEL);
        // A beam parapet at y = 11 around the edge.
        b.set(x, 11, z, (au == 12 || v == -190) ? FM.BEAM : FM.AIR);
        if (au == 12 || v == -190) {   // windowed walls with a door at the stair
            boolean door = (v == -190 && au <= 2);
            for (int y = 6; y <= 9; y++) {
                int along = (au == 12) ? v : u;
                // Beams every fourth block and at the two front corners; windows between hull rows
                // at y 6 and 9.
                short m = (Math.floorMod(along, 4) == 0 || (au == 12 && v == -190)) ? FM.BEAM
                        : (y == 6 || y == 9) ? FM.HULL : FM.GLASS_G;
                // The door (|u| <= 2, y 6..8 in the front wall) lines up with the stair top at v =
                // -191.
                b.set(x, y, z, door && y <= 8 ? FM.AIR : m);
            }
            return;
        }
        if (v == -189 && au >= 4 && au <= 10) {   // console row along the front wall
            b.set(x, 6, z, FM.HULL);
            // Consoles along the front, at |u| 4..10; only the one at u = 6 passes true.
            b.set(x, 7, z, FM.terminal("south", u == 6));
        }
        if (v == -180 && au <= 3) {
            b.set(x, 6, z, FM.HULL);
            if (u == 0) b.set(x, 7, z, FM.DEVICE);
            else if (u == -2) b.set(x, 7, z, FM.ROD_UP);
            else if (u == 3) b.set(x, 7, z, FM.CANDLE);
            else if (u == -3) b.set(x, 7, z, FM.STAND);
        }
        if (v == -179 && u == 6) {
            b.set(x, 6, z, FM.HULL);
            b.set(x, 7, z, FM.note("north"));
        }
        // Barrel stacks of one to two blocks fill part of the back corner: v >= -178, u <= -8.
        if (v >= -178 && u <= -8 && FoundrySite.h(x, z, 71L) < 0.7) {   // barrel stacks
            col(b, x, z, 6, 6 + (int) (FoundrySite.h(x, z, 72L) * 2.0), FoundrySite.h(x, z, 73L) < 0.4 ? FM.BARREL_OPEN : FM.BARREL);
        }
    }

    /** The research block: a central corridor with four furnished rooms off it. */
    static void research(ChronoBuf b, int x, int z, int u, int v) {
        int au = Math.abs(u);
        // The block spans |u| <= 23 and v from -174 to -150. Floor at 4..5 and ceiling at 11..12
        // run across all of it.
        if (au > 23 || v < -174 || v > -150) return;
        int top = 11;
        b.set(x, 4, z, FM.STEEL);
        // The corridor (|u| <= 2) has deck plating in the middle and a hull stripe at |u| = 2.
        b.set(x, 5, z, au <= 2 ? (au == 2 ? FM.HULL : FM.DECK) : deck(x, z));
        b.set(x, top, z, FM.STEEL);
        b.set(x, top + 1, z, FM.STEEL);
        boolean east = u > 0;
        boolean north = v >= -173 && v <= -163;
        boolean south = v >= -161 && v <= -151;
        // Outer walls at |u| = 23 and at v = -150, plus cross walls at v = -162 and -174 outside
        // the corridor. The corridor ends at v = -174 and v = -150 stay open, toward the hall gate
        // at v = -175 and the chamber's south opening.
        if (au == 23 || (au > 2 && v == -150) || (au > 3 && (v == -162 || v == -174))) {
            for (int y = 6; y < top; y++) b.set(x, y, z, wall((au == 23) ? v : u, y, x, z));
            return;
        }
        if (au == 3) {   // corridor walls with doors, windowed into the south-east room
            // Doors at v = -169..-167 and -157..-155 on both sides, two blocks tall.
            boolean door = (Math.abs(v + 168) <= 1 || Math.abs(v + 156) <= 1);
            for (int y = 6; y < top; y++) {
                short m = wall(v, y, x, z);
                if (door && y <= 8) m = FM.AIR;
                else if (east && south && y >= 7 && y <= 9 && Math.floorMod(v, 4) != 0) m = FM.GLASS_G;
                b.set(x, y, z, m);
            }
            return;
        }
        // Rooms are cleared from 6 to 10 before their furniture is placed.
        col(b, x, z, 6, top - 1, FM.AIR);
        if (au <= 2) {
            if (au == 2) b.set(x, top - 1, z, FM.PIPE);     // ceiling pipes
            if (au == 2 && FoundrySite.h(x, z, 81L) < 0.05) b.set(x, 6, z, FM.BARREL_OPEN);
            return;
        }
        if (!east && north) {
            if (v == -170 && u >= -18 && u <= -8) {
                b.set(x, 6, z, FM.HULL);
                int m = Math.floorMod(u, 4);
                // Parts repeat every four columns: torso, head, limb, then a gap.
                if (m != 3) b.set(x, 7, z, FM.part(m == 0 ? "torso" : m == 1 ? "head" : "limb", "south"));
            }
            if (v == -168 && u >= -14 && u <= -10) {
                b.set(x, 6, z, FM.HULL);
                if (u == -12) b.set(x, 7, z, FM.note("north"));
                else if (u == -10) b.set(x, 7, z, FM.STAND);
            }
            if (u == -20 && v == -165) col(b, x, z, 6, 9, FM.BEAM);
            else if ((u == -19 || u == -18) && v == -165) { b.set(x, 9, z, FM.BEAM); if (u == -18) b.set(x, 8, z, FM.ROD_DOWN); }
            // One chain at 10 under the ceiling, then head at 9, torso at 8 and legs at 7, above
            // the floor at 5.
            if (u == -6 && v == -171) shell(b, x, z, top - 1, 1, "east");
        } else if (!east && south) {      // living quarters
            // Two bed halves at u = -20 and -19; the boolean marks the u = -20 half.
            if (v == -153 && (u == -20 || u == -19)) b.set(x, 6, z, KM.bed("west", u == -20));
            // Barrels from u = -21 to -17; the one at u = -21 is two high.
            if (v == -160 && u <= -17) col(b, x, z, 6, 6 + (u == -21 ? 1 : 0), (u == -19) ? FM.BARREL_OPEN : FM.BARREL);
            if (u == -10 && v == -156) b.set(x, 6, z, FM.CAMPFIRE);
            else if (u == -9 && v == -158) b.set(x, 6, z, FM.CAULDRON);
            else if (u == -21 && v == -156) b.set(x, 6, z, FM.CRAFT);
            else if (u == -6 && v == -152) b.set(x, 6, z, FM.POT);
            if (v == -152 && (u == -14 || u == -13)) {
                b.set(x, 6, z, FM.HULL);
                b.set(x, 7, z, u == -14 ? FM.note("north") : FM.CANDLE);
            }
            // Carpet only where no furniture was placed, and only in the corner u <= -15, v >=
            // -156.
            if (b.get(x, 6, z) == FM.AIR && u <= -15 && v >= -156 && FoundrySite.h(x, z, 82L) < 0.5)
                b.set(x, 6, z, FM.CARPET);
        } else if (east && north) {       // terminal room
            // Terminals on every other row of the u = 21 wall; the one at v = -168 passes true.
            // Conduits stand at u = 22.
            if (u == 21 && Math.floorMod(v, 2) == 0) {
                b.set(x, 6, z, FM.HULL);
                b.set(x, 7, z, FM.terminal("west", v == -168));
            } else if (u == 22) col(b, x, z, 6, 8, FM.CONDUIT);
            if (v == -170 && u >= 8 && u <= 16) {
                b.set(x, 6, z, FM.HULL);
                if (u == 12) b.set(x, 7, z, FM.note("north"));
                else if (u % 4 == 2) b.set(x, 7, z, FM.terminal("north", false));
            }
        } else if (east && south) {       // scorched room with scattered parts
            double sc = Math.hypot(u - 13, v + 156);
            // The scorch patch is a disc of radius 4.5 around (13, -156). The threshold 0.75 -
            // 0.1·distance thins it outward: 0.75 at the centre, about 0.3 at the edge.
            if (sc < 4.5 && FoundrySite.h(x, z, 83L) < 0.75 - sc * 0.1) b.set(x, 5, z, FoundrySite.h(x, z, 84L) < 0.4 ? FM.COAL : FM.SOOT);
            if (v == -156 && (u == 10 || u == 16)) col(b, x, z, 6, 9, FM.BEAM);
            else if (v == -156 && u > 10 && u < 16) b.set(x, 9, z, u == 13 ? FM.ROD_DOWN : FM.BEAM);
            if (u == 18 && v == -152) b.set(x, 6, z, FM.part("torso", "west"));
            else if (u == 10 && v == -154) b.set(x, 6, z, FM.part("head", "south"));
            else if ((u == 20 && v == -155) || (u == 7 && v == -159) || (u == 15 && v == -160)) b.set(x, 6, z, FM.part("limb", FM.dir(FoundrySite.h(x, z, 85L))));
            if (u == 14 && v == -153) {
                b.set(x, 6, z, FM.HULL);
                b.set(x, 7, z, FM.note("north"));
            }
        }
    }

    /** The round chamber: domed room with a central glass vessel, radial pipes and a desk area. */
    static void chamber(ChronoBuf b, int x, int z, int u, int v) {
        // The chamber is centred at (0, -122) with a radius of 27.6.
        int du = u, dv = v + 122;
        double d = Math.hypot(du, dv);
        if (d > 27.6) return;
        double a = Math.atan2(dv, du);
        // The dome height is 33 plus a third of a circle of radius 26. Example: d = 0 gives 33 + 8
        // = 41; d = 20 gives 33 + (int)5.48 = 38; from d = 26 outward it is 33.
        int top = 33 + (int) (0.33 * Math.sqrt(Math.max(0.0, 676.0 - d * d)));
        // ai is the angle in steps of π/32, which is 64 per full turn.
        int ai = (int) Math.round(a * 32 / Math.PI);
        // The wall ring is 26.5..27.6. wall() gets a fixed position 1, so it adds no seams;
        // instead a beam stands every eight angle steps, eight in all.
        if (d > 26.5) {       // outer wall with an opening south and a door east
            for (int y = 4; y <= 34; y++)
                b.set(x, y, z, Math.floorMod(ai, 8) == 0 ? FM.BEAM : wall(1, y, x, z));
            // The south opening (dv < 0, |du| <= 2) faces the research corridor. The door on the
            // east side (du > 0, |dv| <= 2) leads to the descent stair, which starts at u = 28.
            if (dv < 0 && Math.abs(du) <= 2) { col(b, x, z, 6, 10, FM.AIR); b.set(x, 5, z, FM.HAZ); }
            else if (du > 0 && Math.abs(dv) <= 2) { col(b, x, z, 6, 10, FM.DOOR); b.set(x, 5, z, FM.HAZ); }
            return;
        }
        // distance from the nearest of the eight radial lines
        double k8 = Math.round(a / (Math.PI / 4)) * (Math.PI / 4);
        // off8 is the perpendicular distance to the nearest of eight radial lines. Example: angle
        // 0.1 rad at d = 10 gives about 1.0, which misses the 0.7 band.
        double off8 = Math.abs(Math.sin(a - k8)) * d;
        b.set(x, 4, z, FM.STEEL);
        // The floor gets conduit spokes beyond the vessel (d > 6.5), a beam ring at d = 12, and
        // deck plating elsewhere.
        b.set(x, 5, z, (off8 < 0.7 && d > 6.5) ? FM.CONDUIT : (Math.abs(d - 12.0) < 0.6 ? FM.BEAM : deck(x, z)));
        col(b, x, z, 6, top - 1, FM.AIR);
        b.set(x, top, z, off8 < 0.7 ? FM.BEAM : FM.STEEL);
        b.set(x, top + 1, z, FM.STEEL);
        int pb = 6;
        // central vessel: glass cylinder on a plinth, capped, with a conduit up to the dome
        if (d <= 6.5) {
            // Plinth rings from the outside in: beam (5.4..6.5], cold (4.3..5.4], then grating
            // with glow beneath it inside 3.2.
            if (d > 5.4) b.set(x, pb, z, FM.BEAM);
            else if (d > 4.3) b.set(x, pb, z, FM.COLD);
            else { b.set(x, pb, z, FM.GRATE); b.set(x, 5, z, d <= 3.2 ? FM.GLOW : FM.STEEL); }
            // The glass wall is the ring 3.2..4.3, from 7 to 20, with a beam band at 14.
            if (d > 3.2 && d <= 4.3) for (int y = pb + 1; y <= pb + 14; y++)
                b.set(x, y, z, y == pb + 8 ? FM.BEAM : (FoundrySite.h(x * 13L + y, z, 91L) < 0.24 ? FM.GLASS_W : (FoundrySite.h(x * 13L + y, z, 91L) < 0.40 ? FM.GLASS_G : FM.GLASS_B)));
            if (d <= 5.4) b.set(x, pb + 15, z, d > 3.2 ? FM.COLD : FM.GLOW);
            col(b, x, z, pb + 16, pb + 17, d > 5.4 ? FM.BEAM : FM.STEEL);
            // Above the cap a conduit rises inside radius 2, and pipes on every fourth angle step
            // in the ring up to 3, both reaching the dome.
            if (d <= 2.0) col(b, x, z, pb + 18, top - 1, FM.CONDUIT);
            else if (d <= 3.0) col(b, x, z, pb + 18, top - 1, (Math.floorMod(ai, 4) == 0 ? FM.PIPE : FM.AIR));
        }
        // four diagonal braces around the vessel
        double k4 = (Math.PI / 4) + Math.round((a - Math.PI / 4) / (Math.PI / 2)) * (Math.PI / 2);
        double off4 = Math.abs(Math.sin(a - k4)) * d;
        // Braces lie within one block of a diagonal between d 4.3 and 7.6. Past 6.5 they are full
        // posts with a light at 12; closer in they are two short cross beams.
        if (off4 < 1.0 && d > 4.3 && d <= 7.6) {
            if (d > 6.5) {
                col(b, x, z, pb, pb + 17, FM.BEAM);
                b.set(x, pb + 6, z, FM.WARN_ON);
            } else {
                col(b, x, z, pb + 3, pb + 4, FM.BEAM);
                col(b, x, z, pb + 11, pb + 12, FM.BEAM);
            }
        }
        // eight sagging pipes from the vessel top out to the wall
        if (d > 6.0 && d < 25.7) {
            for (int k = 0; k < 8; k++) {
                // Pipe angles are offset by π/8 so they fall between the eight floor spokes. The
                // test cos > 0 keeps only the ray on the pipe's own side.
                double ak = k * Math.PI / 4 + Math.PI / 8;
                double off = Math.abs(Math.sin(a - ak)) * d;
                if (off < 0.9 && Math.cos(a - ak) > 0) {
                    double t = (d - 6.0) / 19.7;
                    // t goes from 0 at d = 6 to 1 at d = 25.7. The height moves from 23 to 28 and
                    // sags by up to 7 in the middle. Example: t = 0.5 gives 23 + 2.5 - 7 = 18.5,
                    // which rounds to 19.
                    int y = (int) Math.round(pb + 17 + t * (28 - pb - 17) - 7 * Math.sin(Math.PI * t));
                    // A clamp every fifth rounded distance.
                    boolean clamp = Math.floorMod((int) Math.round(d), 5) == 0;
                    b.set(x, y, z, clamp ? FM.BEAM : FM.PIPE);
                    b.set(x, y + 1, z, clamp ? FM.BEAM : (k % 2 == 0 ? FM.CONDUIT : FM.PIPE));
                    // Near the wall each pipe is held up by a beam to the dome.
                    if (d > 24.4) col(b, x, z, y + 2, top - 1, FM.BEAM);
                }
            }
            for (int k = 0; k < 4; k++) {   // glowing floor lines
                // Four floor lines at angles 3π/16 + k·π/2, lit from below.
                double ak = k * Math.PI / 2 + Math.PI / 8 + Math.PI / 16;
                if (Math.abs(Math.sin(a - ak)) * d < 0.6 && Math.cos(a - ak) > 0 && d > 6.6) { b.set(x, 5, z, FM.GLASS_B); b.set(x, 4, z, FM.COLD); }
            }
        }
        if (du == -11 && Math.abs(dv) <= 1)
            b.set(x, 6, z, dv == 0 ? FM.terminal("west", true) : FM.CONDUIT);
        // A second terminal stands at (22, 5) with a hazard pad in the 3x3 around it; the
        // terminal's own cell keeps its floor.
        if (du == 22 && dv == 5) b.set(x, 6, z, FM.terminal("west", true));
        else if (du >= 21 && du <= 23 && dv >= 4 && dv <= 6) b.set(x, 5, z, FM.HAZ);
        // desks in the north-west quarter, barrels around the rim
        if (du >= -13 && du <= -6 && dv >= 12 && dv <= 18) {
            // Desk blocks form a checkerboard over du = -13..-6, dv = 12..18, with a few left out.
            if (Math.floorMod(du + dv, 2) == 0 && FoundrySite.h(x, z, 92L) < 0.85) {
                b.set(x, 6, z, FM.HULL);
                double r = FoundrySite.h(x, z, 93L);
                b.set(x, 7, z, r < 0.3 ? FM.GLASS_G : r < 0.5 ? FM.STAND : r < 0.7 ? FM.CONDUIT : r < 0.85 ? FM.ROD_UP : FM.terminal("north", false));
            }
        } else if (d > 22.5 && d < 25.5 && FoundrySite.h(x, z, 94L) < 0.045 && Math.abs(du) > 4 && Math.abs(dv) > 4) col(b, x, z, 6, 6 + (int) (FoundrySite.h(x, z, 95L) * 2.0), FM.BARREL);
    }

    /** The way down east of the chamber: a stair, then the gallery, the shaft, the lift and the corridors. */
    static void descent(ChronoBuf b, int x, int z, int u, int v) {
        // j = u - 28 runs 0..15 over u = 28..43, seven rows wide around v = -122.
        int j = u - 28;
        if (j >= 0 && j <= 15 && Math.abs(v + 122) <= 3) {
            // j = 0 is a landing at 5, level with the chamber floor. Steps 1..14 follow 6 - j from
            // 5 down to -8, and j = 15 is a landing at -9, level with the gallery floor.
            int sy = (j == 0) ? 5 : (j == 15) ? -9 : 6 - j;
            // The outer rows at |v + 122| = 3 are walls from just under the step to seven above.
            if (Math.abs(v + 122) == 3) { for (int y = sy - 1; y <= sy + 7; y++) b.set(x, y, z, wall(u, y, x, z)); }   // stairwell walls
            else {
                b.set(x, sy - 1, z, FM.STEEL);
                b.set(x, sy, z, (j == 0 || j == 15) ? FM.DECK : FM.stairs("west"));
                col(b, x, z, sy + 1, sy + 6, FM.AIR);
                // The ceiling is a steel slab seven above the step, with a pipe along the rows at
                // |v + 122| = 2.
                b.set(x, sy + 7, z, Math.abs(v + 122) == 2 ? FM.PIPE : FM.STEEL);
            }
        }
        gallery(b, x, z, u, v);
        shaft(b, x, z, u, v);
        lift(b, x, z, u, v);
        corridor(b, x, z, u, v);
    }

    /** The gallery north from the stair foot: a central walk with presses and alcoves along its sides. */
    static void gallery(ChronoBuf b, int x, int z, int u, int v) {
        // The gallery spans u 42..50 and v -125..-90, centred on u = 46.
        if (u < 42 || u > 50 || v < -125 || v > -90) return;
        int e = Math.abs(u - 46);
        boolean alcoveV = (v == -117 || v == -105 || v == -93 || v == -111 || v == -99);
        // westOk is false on the stairwell rows, so the west side there gets no alcove.
        boolean westOk = Math.abs(v + 122) > 3;                          // clear of the stairwell
        if (u <= 48 && u >= 44) {
            if (v != -125 && v != -90) {
                boolean press = false;
                // A row counts as a press row when it is within one of any FoundrySite.PRESS_V
                // entry.
                for (int pv : FoundrySite.PRESS_V) press |= Math.abs(v - pv) <= 1;
                // headroom narrows toward the sides
                int hgt = press ? 5 : e == 2 ? 6 : e == 1 ? 7 : 8;
                b.set(x, -11, z, FM.STEEL);
                // The centre column carries a water channel under its grating.
                b.set(x, -10, z, e == 0 ? FM.WATER : FM.STEEL);
                b.set(x, -9, z, press ? FM.HAZ : (e == 0 ? FM.GRATE : deck(x, z)));
                col(b, x, z, -8, -9 + hgt, FM.AIR);
                col(b, x, z, -9 + hgt + 1, 0, press ? FM.STEEL : Math.floorMod(v, 6) == 0 ? FM.BEAM : FM.TILES);
                // On press rows a two-block press head at -5..-4 is set into the air.
                if (press) col(b, x, z, -5, -4, FM.BEAM);
                else if (e == 1 && hgt >= 7) { b.set(x, -9 + hgt, z, FM.PIPE); if (FoundrySite.h(x, z, 75L) < 0.22) col(b, x, z, -4, -9 + hgt - 1, FM.CHAIN); }
                else if (e == 0 && Math.floorMod(v, 9) == 4) b.set(x, -1, z, FM.WARN_ON);
                return;
            }
            for (int y = -10; y <= 0; y++) b.set(x, y, z, wall(u, y, x, z));
            // The opening at v = -90 lines up with the shaft's door there, whose y -9..-1 the
            // shaft code leaves untouched.
            if (v == -90 && e <= 1) {   // opening north into the shaft
                col(b, x, z, -8, -5, FM.AIR);
                b.set(x, -9, z, FM.HAZ);
            }
            return;
        }
        boolean east = u > 48;
        if (u != 49 && u != 43) {
            // The outer columns u = 42 and 50 form the back of each alcove: rust from -9 to -4
            // with two lights.
            if (alcoveV && (east || westOk) && v <= -91) {
                col(b, x, z, -9, -4, FM.RUST);
                b.set(x, -8, z, FM.WARN_ON);
                b.set(x, -6, z, FM.WARN_ON);
            }
        } else {
            // At u = 43 beside the stairwell nothing is written, so the stair's landing and walls
            // stay.
            if (!east && Math.abs(v + 122) <= 2) return;     // open to the stairwell
            if (east || u == 43) for (int y = -10; y <= 0; y++) b.set(x, y, z, wall(v, y, x, z));
            // An alcove opens the wall from -8 to -5, hangs a figure from -4 (head -5, torso -6,
            // legs -7) and lays grating at -9.
            if (alcoveV && v <= -91 && (east || westOk)) { col(b, x, z, -8, -5, FM.AIR); shell(b, x, z, -4, 1, east ? "west" : "east"); b.set(x, -9, z, FM.GRATE); }   // alcove with a hanging figure
            if (Math.floorMod(v, 6) == 0) b.set(x, -3, z, FM.BEAM);
        }
        if (!east && u == 43 && Math.abs(v + 122) <= 2) return;
    }

    /** The catwalk route across the shaft at y = -9. */
    static boolean catwalk(int u, int v) {
        // Path segments: a strip from the gallery door, a row along v -85..-83 to u = 57 with a
        // gap at u 51..52, a strip along u 55..57 to v = -71, a spur along v -73..-71 to the lift
        // door at u = 61, a one-wide walk at u = 46 from v = -82 to -70, and a landing at v
        // -69..-67.
        if (u >= 45 && u <= 47 && v >= -89 && v <= -83) return true;
        if (v >= -85 && v <= -83 && u >= 45 && u <= 57) return u != 51 && u != 52;
        if (u >= 55 && u <= 57 && v >= -85 && v <= -71) return true;
        if (v >= -73 && v <= -71 && u >= 55 && u <= 60) return true;
        if (u == 46 && v > -83 && v <= -70) return true;
        return u >= 45 && u <= 47 && v >= -69 && v <= -67;
    }

    /** The deep shaft over a lava floor, crossed by the catwalk. */
    static void shaft(ChronoBuf b, int x, int z, int u, int v) {
        // The shaft box is u 35..61 by v -90..-66, and its walls run from -41 to 4.
        if (u < 35 || u > 61 || v < -90 || v > -66) return;
        boolean edge = u == 35 || u == 61 || v == -90 || v == -66;
        if (edge) {
            boolean galDoor = v == -90 && Math.abs(u - 46) <= 1;
            boolean liftDoor = u == 61 && Math.abs(v + 72) <= 1;
            for (int y = -41; y <= 4; y++) {
                // Skipping these heights leaves the gallery's opening at v = -90 as the gallery
                // wrote it.
                if (galDoor && y >= -9 && y <= -1) continue;
                short m = wall(u + v, y, x, z);
                // The lift door at u = 61, v -73..-71, clears -8..-6, just above the catwalk floor
                // at -9.
                if (liftDoor && y >= -8 && y <= -6) m = FM.AIR;
                b.set(x, y, z, m);
            }
            if (u == 46 && v == -66) b.set(x, -8, z, FM.sw("north"));
            return;
        }
        b.set(x, -41, z, FM.STEEL);
        b.set(x, -40, z, FM.TILES);
        // Two layers of lava, then air up to the ceiling at 3..4.
        col(b, x, z, -39, -38, FM.LAVA);
        col(b, x, z, -37, 2, FM.AIR);
        b.set(x, 3, z, Math.floorMod(u, 6) != 0 && Math.floorMod(v, 6) != 0 ? FM.STEEL : FM.BEAM);
        b.set(x, 4, z, FM.STEEL);
        // Side pipes every eighth row. The test on u - 1 keeps them out of the catwalk spur that
        // ends at u = 60.
        if ((u == 36 || u == 60) && Math.floorMod(v, 8) == 0 && !catwalk(u, v) && !catwalk(u - 1, v)) col(b, x, z, -37, 2, FM.PIPE);
        if (catwalk(u, v)) {
            b.set(x, -9, z, FM.GRATE);
            // Catwalk supports on a six-block grid reach down to just above the lava.
            if (Math.floorMod(u, 6) == 0 && Math.floorMod(v, 6) == 0) col(b, x, z, -37, -10, FM.BEAM);
        }
        // two lava columns in glass
        for (int[] t : new int[][]{{40, -78}, {51, -76}}) {
            int a = Math.abs(u - t[0]), c = Math.abs(v - t[1]);
            if (a <= 1 && c <= 1) {
                // Each column is a 3x3 glass tube with lava in the middle from -37 to -1, topped
                // by pipes to the ceiling.
                col(b, x, z, -37, -1, a == 0 && c == 0 ? FM.LAVA : FM.GLASS_O);
                col(b, x, z, 0, 2, FM.PIPE);
            }
        }
        // Figures hang from the ceiling on three chain blocks (0..2), with the head at -1 and the
        // legs at -3.
        if ((u == 42 && v == -86) || (u == 58 && v == -79) || (u == 50 && v == -69)) shell(b, x, z, 2, 3, "south");
    }

    /** The lift shaft east of the shaft, from the catwalk level down to the corridor level. */
    static void lift(ChronoBuf b, int x, int z, int u, int v) {
        // The lift is a 5x5 box centred on (63, -72); the inner 3x3 is the car's well.
        int a = Math.abs(u - 63), c = Math.abs(v + 72);
        if (a > 2 || c > 2) return;
        if (a != 2 && c != 2) {
            b.set(x, -46, z, FM.STEEL);
            col(b, x, z, -45, 2, FM.AIR);
            // A grating at -9 matches the catwalk level at the door. The floor at -46 sits one
            // below the corridor floor at -45.
            b.set(x, -9, z, FM.GRATE);
            b.set(x, 3, z, FM.BEAM);
            return;
        }
        // Here the lift's west wall coincides with the shaft's east wall, which shaft() already
        // wrote from -41 up, door included. Only -46..-42 below it is added.
        if (u == 61 && v >= -90 && v <= -66 && c <= 1) {
            col(b, x, z, -46, -42, FM.STEEL);
            return;
        }
        for (int y = -46; y <= 4; y++) {
            short m = a == 2 && c == 2 ? FM.BEAM : wall(u + v, y, x, z);
            // The exit at v = -74 opens onto the corridor's first row at v = -75.
            if (v == -74 && a <= 1 && y >= -44 && y <= -42) m = FM.AIR;   // exit to the corridor
            b.set(x, y, z, m);
        }
        if (u == 65 && c == 0) {
            // Switches on the far wall at the upper stop (-7) and the lower stop (-43).
            b.set(x, -7, z, FM.sw("west"));
            b.set(x, -43, z, FM.sw("west"));
        }
    }

    /** The lower corridors: south from the lift, a side room to the east, and west to the reactor. */
    static void corridor(ChronoBuf b, int x, int z, int u, int v) {
        // The main corridor is u 60..66 by v -139..-75: floor -46..-45, air -44..-40, ceiling
        // -39..-38.
        if (u >= 60 && u <= 66 && v >= -139 && v <= -75) {
            boolean wallU = u == 60 || u == 66;
            boolean end = v == -139;
            if (!wallU && !end) {
                boolean jet = false;
                boolean arc = false;
                for (int jv : FoundrySite.JET_V) jet |= v == jv;
                // Rows listed in FoundrySite.JET_V and FoundrySite.ARC_V get special floors; a row
                // in both is treated as a jet row.
                for (int av : FoundrySite.ARC_V) arc |= v == av;
                b.set(x, -46, z, FM.STEEL);
                b.set(x, -45, z, jet ? FM.GRATE : arc ? FM.HAZ : u == 63 ? FM.GRATE : deck(x, z));
                col(b, x, z, -44, -40, FM.AIR);
                b.set(x, -39, z, jet ? FM.PIPE : FM.STEEL);
                b.set(x, -38, z, FM.STEEL);
                // Arc rows get opposing rods at -43 on the two outer walk columns.
                if (arc && u == 61) b.set(x, -43, z, FM.ROD_E);
                else if (arc && u == 65) b.set(x, -43, z, FM.ROD_W);
                // Beams at u = 61 and 65 on the first row flank the lift exit.
                if (v == -75 && (u == 61 || u == 65)) for (int y = -44; y <= -40; y++) b.set(x, y, z, FM.BEAM);
            } else {
                // Doors: west at u = 60 toward the reactor corridor, and east at u = 66 into the
                // side room.
                boolean west = u == 60 && Math.abs(v + 136) <= 2;
                boolean shop = u == 66 && Math.abs(v + 103) <= 1;
                for (int y = -46; y <= -38; y++) {
                    // A pipe runs along both long walls at -41. Doors overwrite it where they
                    // reach that height.
                    short m = y == -41 && wallU ? FM.PIPE : wall(wallU ? v : u, y, x, z);
                    if ((west && y >= -44 && y <= -40) || (shop && y >= -44 && y <= -42)) m = FM.AIR;
                    b.set(x, y, z, m);
                }
                if (west || shop) b.set(x, -45, z, FM.DECK);
                // Three valves at v = -78, -80 and -82 on the west wall.
                if (u == 60) for (int i = 0; i < 3; i++) if (v == -78 - i * 2) b.set(x, -43, z, FM.valve("east"));
            }
        }
        if (u >= 67 && u <= 76 && v >= -107 && v <= -99) {   // the side room
            // The room's interior is u 67..75 by v -106..-100; its west side is the corridor wall
            // with the door.
            if (u != 76 && v != -107 && v != -99) {
                b.set(x, -46, z, FM.STEEL);
                b.set(x, -45, z, deck(x, z));
                col(b, x, z, -44, -41, FM.AIR);
                b.set(x, -40, z, FM.STEEL);
                b.set(x, -39, z, FM.STEEL);
                if (v == -101 && u >= 68 && u <= 74) {
                    b.set(x, -44, z, FM.HULL);
                    b.set(x, -43, z, u % 2 == 0 ? FM.part("head", "north") : u == 71 ? FM.STAND : FM.AIR);
                } else if (v == -103 && u >= 72 && u <= 74) {
                    b.set(x, -44, z, FM.HULL);
                    b.set(x, -43, z, u == 73 ? FM.note("west") : u == 74 ? FM.CANDLE : FM.AIR);
                } else if (v == -105 && (u == 74 || u == 73)) {
                    b.set(x, -44, z, KM.bed("east", u == 74));
                } else if (u == 69 && v == -105) {
                    // With zero chains the head sits at -41, directly under the ceiling at -40,
                    // with torso and legs below.
                    shell(b, x, z, -41, 0, "north");
                } else if (u == 75 && v == -100) {
                    b.set(x, -44, z, FM.BARREL_OPEN);
                } else if (u == 70 && v == -100) {
                    b.set(x, -44, z, FM.part("torso", "north"));
                }
            } else {
                for (int y = -46; y <= -39; y++) b.set(x, y, z, wall(u + v, y, x, z));
            }
        }
        // The reactor corridor spans u 32..59 and is seven rows wide; its west end meets the
        // reactor's east door.
        if (u > 31 && u < 60 && Math.abs(v + 136) <= 3) {   // west to the reactor
            if (Math.abs(v + 136) == 3) {
                for (int y = -46; y <= -38; y++) b.set(x, y, z, wall(u, y, x, z));
                if (u == 36 && v == -139) b.set(x, -44, z, FM.terminal("south", true));
            } else {
                b.set(x, -46, z, FM.STEEL);
                b.set(x, -45, z, v == -136 ? FM.GRATE : deck(x, z));
                col(b, x, z, -44, -40, FM.AIR);
                b.set(x, -39, z, FM.STEEL);
                b.set(x, -38, z, FM.STEEL);
            }
        }
    }

    /** The reactor: a domed round hall with a ring walkway, an entry platform and a spherical core. */
    static void reactor(ChronoBuf b, int x, int z, int u, int v) {
        // The reactor is centred at (0, -136) with a radius of 31.6.
        int du = u, dv = v + 136;
        double d = Math.hypot(du, dv);
        if (d > 31.6) return;
        double a = Math.atan2(dv, du);
        int ai = (int) Math.round(a * 32 / Math.PI);
        // The dome height is -29 plus half of a circle of radius 30. Example: d = 0 gives -14;
        // from d = 30 outward it is -29.
        int top = -29 + (int) (0.5 * Math.sqrt(Math.max(0.0, 900.0 - d * d)));
        if (d > 30.5) {           // outer wall with the door east
            for (int y = -87; y <= -28; y++)
                b.set(x, y, z, Math.floorMod(ai, 4) == 0 ? FM.CONDUIT : Math.floorMod(y, 10) == 0 ? FM.BEAM : wall(1, y, x, z));
            // The door is at walkway height, -44..-40, and faces the corridor.
            if (du > 0 && Math.abs(dv) <= 2) { col(b, x, z, -44, -40, FM.DOOR); b.set(x, -45, z, FM.HAZ); }
            return;
        }
        double k8 = Math.round(a / (Math.PI / 4)) * (Math.PI / 4);
        double off8 = Math.abs(Math.sin(a - k8)) * d;
        b.set(x, -87, z, FM.STEEL);
        boolean fuel = (off8 < 0.7 || Math.abs(d - 22.0) < 0.7);                      // glowing radial lines and ring
        // Glowing floor lines follow the eight radials and the ring at d = 22. Elsewhere a beam
        // grid runs every sixth u and v.
        b.set(x, -86, z, fuel ? FM.GLOW
                : (Math.floorMod(du, 6) == 0 || Math.floorMod(dv, 6) == 0) ? FM.BEAM : FM.STEEL);
        col(b, x, z, -85, top - 1, FM.AIR);
        b.set(x, top, z, off8 < 0.7 ? FM.BEAM : FM.STEEL);
        b.set(x, top + 1, z, FM.STEEL);
        boolean bridge = (du > 0 && Math.abs(dv) <= 2);                               // walkway in from the east door
        // The ring walkway at -45 uses deck beyond 28 and grating inside, railed at its inner edge
        // except where the bridge arrives.
        if (d >= 24.5) {
            // ring walkway along the wall
            b.set(x, -45, z, d > 28.0 ? FM.DECK : FM.GRATE);
            if (d < 25.5 && !bridge) b.set(x, -44, z, FM.BARS_X);
            // Hangers from the floor up to the walkway, eight around (ai mod 8 == 4).
            if (d >= 27.0 && d < 28.2 && Math.floorMod(ai, 8) == 4) col(b, x, z, -85, -46, FM.BEAM);
        } else if (bridge && du >= 17) {
            b.set(x, -45, z, FM.GRATE);
            if (Math.abs(dv) == 2) b.set(x, -44, z, FM.BARS_U);
        } else if (du >= 10 && du <= 16 && Math.abs(dv) <= 4) {   // railed platform at the walkway's end
            b.set(x, -45, z, (Math.abs(dv) == 4 || du == 10) ? FM.HAZ : FM.DECK);
            if (Math.abs(dv) == 4 || du == 10) b.set(x, -44, z, (Math.abs(dv) == 4 && du == 10) ? FM.BARS_X : (du == 10 ? FM.BARS_V : FM.BARS_U));
            else if (du == 16 && Math.abs(dv) == 3) b.set(x, -44, z, FM.BARS_V);
            if (du == 11 && dv == 0) b.set(x, -44, z, FM.terminal("east", true));
            // The platform rests on a 3x3 support at du 12..14.
            if (Math.abs(du - 13) <= 1 && Math.abs(dv) <= 1) col(b, x, z, -85, -46, FM.BEAM);
        }
        // Four pillars on the diagonals.
        if (Math.abs(Math.abs(du) - 15) <= 1 && Math.abs(Math.abs(dv) - 15) <= 1) col(b, x, z, -85, top - 1, (Math.abs(du) == 15 && Math.abs(dv) == 15) ? FM.CONDUIT : FM.BEAM);
        // Diagonal braces toward the core above and below it.
        else if (Math.abs(du) == Math.abs(dv) && d >= 11.5 && d < 21.0) for (int y : new int[]{-46, -66}) b.set(x, y, z, d < 12.8 ? FM.COLD : FM.BEAM);
        // Axial conduit through the core.
        if (d <= 1.5) { col(b, x, z, -85, -68, FM.CONDUIT); b.set(x, -67, z, FM.COLD); b.set(x, -45, z, FM.COLD); col(b, x, z, -44, top - 1, FM.CONDUIT); }
        // The core sphere and three rings around it.
        for (int y = -70; y <= -42; y++) {
            // The core is centred at y = -56. The scan from -70 to -42 reaches 14 blocks either
            // way, enough for the rings.
            int dy = y + 56;
            double d3 = Math.sqrt(d * d + dy * dy);
            // Inside the sphere of radius 9, the outermost block is beam on the equator and along
            // the eight radials; the rest is FM.CORE.
            if (d3 <= 9.0) b.set(x, y, z, d3 > 8.0 && (dy == 0 || off8 < 0.7) ? FM.BEAM : FM.CORE);
            else if (d3 >= 12.6 && d3 <= 13.6 && (dy == 0 || Math.abs(dy - dv) <= 0.75 || Math.abs(dy + du) <= 0.75)) b.set(x, y, z, FoundrySite.h(x * 17L + y, z, 97L) < 0.25 ? FM.GLOW : FM.BEAM);
        }
    }
}
