package com.melmelix.space.station.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The drawing half of the mega station. {@link MegaStation} owns the positions of rooms,
 * doors, pads and the lift; this class paints the hull, decks, rooms and fittings into the
 * grid, one pen per stage, so that stages not yet repaired come out decayed.
 */
final class MegaShape {
    private MegaShape() {}

    /// Ellipse value from which the ring tube counts as shell.
    private static final double SHELL = 0.8;

    // ---- pens ------

    /** Writes blocks for one stage; a dead stage's blocks are decayed. Salt tags the writes and seeds the decay. */
    static final class Pen {
        final StationPlan.Grid g;
        final boolean dead;
        final int salt;
        Pen(StationPlan.Grid g, boolean dead, int salt) { this.g = g; this.dead = dead; this.salt = salt; }

        void set(int x, int y, int z, SMat m) { set(x, y, z, m, 0, 0); }
        /** Writes without decay. */
        void raw(int x, int y, int z, SMat m, int facing, int flag) {
            g.tag = (byte) salt;
            g.set(x, y, z, m, facing, flag);
        }
        void raw(int x, int y, int z, SMat m) { raw(x, y, z, m, 0, 0); }

        void set(int x, int y, int z, SMat m, int facing, int flag) {
            // The tag is set before the decay swap, so a decayed block still records the stage
            // that wrote it.
            g.tag = (byte) salt;                 // every write carries its stage's tag
            // Decay depends only on position and salt, so a redraw with the same repaired mask
            // gives the same blocks.
            if (dead) m = decay(m, x, y, z, salt);
            g.set(x, y, z, m, facing, flag);
        }

        /// Fittings only go into repaired stages.
        void fit(int x, int y, int z, SMat m, int facing, int flag) {
            // The tag is set even when nothing is written in a dead stage. This only changes the
            // grid's current tag, not any stored block.
            g.tag = (byte) salt;
            if (!dead) g.set(x, y, z, m, facing, flag);
        }
        void fit(int x, int y, int z, SMat m) { fit(x, y, z, m, 0, 0); }

        /** Inclusive box over two corners, either order. */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, SMat m) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, m);
        }

        /** Carves a void; in a dead stage some debris is left on its lowest row. */
        void air(int x0, int y0, int z0, int x1, int y1, int z1) {
            // Air carved here is tagged with this stage, which lets seal find the openings of live
            // stages.
            g.tag = (byte) salt;
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++) {
                        g.set(x, y, z, SMat.AIR);
                        // Debris appears on about 1 in 64 cells of the bottom row of a dead void.
                        // A quarter of that debris is bars and the rest is scorched hull.
                        if (dead && y == y0 && (MegaShape.hash(x, y, z, salt + 5) & 63) == 0)
                            g.set(x, y, z, (MegaShape.hash(x, y, z, salt + 6) & 3) == 0
                                    ? SMat.IRON_BARS : SMat.HULL_SCORCHED);
                    }
        }

        /**
         * Corners are inclusive and must be given low before high, because air() does not swap
         * them. Floor and roof overwrite the wall box on the bottom and top rows, and the interior
         * is hollowed last.
         */
        void room(int x0, int y0, int z0, int x1, int y1, int z1, SMat floor, SMat wall, SMat roof) {
            box(x0, y0, z0, x1, y1, z1, wall);
            box(x0, y0, z0, x1, y0, z1, floor);
            box(x0, y1, z0, x1, y1, z1, roof);
            air(x0 + 1, y0 + 1, z0 + 1, x1 - 1, y1 - 1, z1 - 1);
        }

        SMat mat(int x, int y, int z) { return g.mat(x, y, z); }

    }

    // ===== decay pass =====

    private static SMat decay(SMat m, int x, int y, int z, int seed) {
        // Four bits give h from 0 to 15. White hull becomes scorched for 0–2 (3/16) and grey for
        // 3–5 (3/16), and otherwise stays white.
        int h = hash(x, y, z, seed) & 15;
        return switch (m) {
            case PANEL_LIGHT -> SMat.HULL_GREY;
            case LIGHT, GLOW_STRIP, GREEN_LIGHT, RED_LIGHT, END_ROD -> SMat.HULL_DARK;
            case CORE_GLOW   -> SMat.HULL_SCORCHED;
            case HULL_WHITE  -> h < 3 ? SMat.HULL_SCORCHED : h < 6 ? SMat.HULL_GREY : SMat.HULL_WHITE;
            // Each material uses its own seed offset, so the rolls for different materials at one
            // cell are independent.
            case HULL_BLUE   -> (hash(x, y, z, seed + 1) & 7) < 3 ? SMat.HULL_SCORCHED : m;
            // One window in eight is lost to air; the rest go dark.
            case HULL_WINDOW -> (hash(x, y, z, seed + 2) & 7) == 0 ? SMat.AIR : SMat.DARK_WINDOW;
            case GLASS       -> (hash(x, y, z, seed + 3) & 3) == 0 ? SMat.AIR : m;
            case DECK        -> (hash(x, y, z, seed + 4) & 31) == 0 ? SMat.HULL_SCORCHED : m;
            default -> m;
        };
    }

    // ===== shared maths =====

    static int hash(int x, int y, int z, int salt) {
        // The result of this hash is always non-negative, so `% n` on it gives 0..n-1. Int
        // multiplication wraps on overflow, and the wrap is part of the mix.
        int h = x * 0x27d4eb2d ^ y * 0x165667b1 ^ z * 0x9e3779b1 ^ salt * 0x85ebca6b;
        h ^= h >>> 15; h *= 0x2c1b3c6d; h ^= h >>> 12; return h & 0x7fffffff;
    }
    static double ang(double x, double z) {
        // Returns degrees in [0, 360), measured from +x towards +z.
        double d = Math.toDegrees(Math.atan2(z, x));
        return d < 0 ? d + 360 : d;
    }
    static boolean inArc(double deg, double from, double to) {
        // Both offsets are normalised to [0, 360). A zero-width arc counts as the full circle, and
        // the end point `to` is excluded. For example, inArc(350, 300, 20) holds because 50 < 80.
        double a = ((deg - from) % 360 + 360) % 360;
        double w = ((to - from) % 360 + 360) % 360;
        return a < (w == 0 ? 360 : w);
    }
    /** Normalised squared distance from the centre of the ring tube's cross-section; 1 is its outer face. */
    static double ellipse(double r, int y) {
        // The tube is centred at radius 84 and y = 5, with half-extents of 16 radially and 9
        // vertically. At r = 100 and y = 5 the value is exactly 1.
        double dr = (r - 84.0) / 16.0;
        double dy = (y - 5) / 9.0;
        return dr * dr + dy * dy;
    }

    // ===== the drawing of it all =====

    static int back(int d) {
        // Swaps 0 with 1 and 2 with 3, and sends any other value to 2.
        return d == 0 ? 1 : d == 1 ? 0 : d == 2 ? 3 : 2;
    }

    /** Offsets along direction `d` and across it, as x and z. */
    static int px(int d, int along, int across) { return d == 3 ? along : d == 2 ? -along : across; }
    static int pz(int d, int along, int across) { return d == 1 ? along : d == 0 ? -along : across; }

    /// The revision the draw runs at, read by the parts that branch on it (door buttons, pad
    /// sizes) without each of them threading it through a dozen signatures.
    private static final ThreadLocal<Integer> REV = ThreadLocal.withInitial(() -> 4);

    static void draw(StationPlan.Grid g, int repaired) { draw(g, repaired, 4); }

    static void draw(StationPlan.Grid g, int repaired, int rev) {
        // Set before any part is drawn, because core, keel, airlock, quarters and piers all branch
        // on it through REV.get(). The value stays on the thread after the draw returns.
        REV.set(rev);
        // The caller's tagging state is remembered so that tags the draw turned on itself can be
        // dropped again afterwards.
        boolean keepTags = g.isTagging();
        // Tagging is switched on only for revision 3 and up; the seal pass reads these tags and
        // cannot work without them.
        if (rev >= 3) g.tagging();     // record which stage wrote each block, for the seal pass
        boolean core = MegaStation.has(repaired, 0);
        // Each pen's salt is its stage tag; seal sizes its dead table at 16, so salts must stay
        // within 1..15. Salt 0 is kept for breaches.
        Pen always = new Pen(g, false, 1);
        // The hub shares the core's repair flag, so the hub and the core decay together.
        Pen hubPen = new Pen(g, !core, 2);
        Pen corePen = new Pen(g, !core, 3);
        Pen ringW = new Pen(g, !MegaStation.has(repaired, 1), 4);   // west half of the ring
        Pen ringE = new Pen(g, !MegaStation.has(repaired, 5), 5);   // east half of the ring
        Pen hangar = new Pen(g, !MegaStation.has(repaired, 2), 6);
        Pen yard = new Pen(g, !MegaStation.has(repaired, 3), 7);
        Pen spire = new Pen(g, !MegaStation.has(repaired, 4), 8);
        Pen dome = new Pen(g, !MegaStation.has(repaired, 6), 9);

        List<int[]> breaches = new ArrayList<>();

        // The order of drawing matters. Later parts overwrite earlier ones cell by cell, so the
        // shaft after the spindle and hub carves its column through them. The airlock comes after
        // the hub and cuts into the hub wall.
        keel(hangar, yard, breaches);
        spindle(always, hubPen);
        core(corePen);
        hub(hubPen);
        ring(ringW, ringE, breaches);
        spokes(ringW, ringE);
        piers(ringW, ringE, breaches);
        struts(always, spire);
        spireDecks(spire, dome, breaches);
        // With the core dead, the mask passed is 0, so the shaft gets no lift pads at all.
        shaft(always, core ? repaired : 0, repaired);
        airlock(hubPen);

        // Close the holes the repaired stages leave to empty space, keeping the portals open.
        if (rev >= 3) {
            // Sealing runs after every part is drawn and before breaches are cut, so the holes a
            // breach makes are never filled.
            seal(g, new Pen[]{always, hubPen, corePen, ringW, ringE, hangar, yard, spire, dome},
                    MegaStation.portals(repaired, rev));
            // Tags are dropped only when this draw switched tagging on, so a caller that was
            // already tagging keeps the tags.
            if (!keepTags) g.dropTags();
        }

        // Breaches of dead stages, cut last so nothing drawn above fills them again.
        g.tag = 0;    // a breach belongs to no stage — without this it takes on the tag left over from the last pen
        for (int[] b : breaches) breach(g, b[0], b[1], b[2], b[3]);
    }

    // ----- hull -----

    /** The keel: hangar, workshop and shipyard hulls with their rooms, roof gear, mouths, pads and fittings. */
    private static void keel(Pen hangar, Pen yard, List<int[]> breaches) {
        int[] si = MegaStation.SHIPYARD_IN;
        int[] hi = MegaStation.HANGAR_IN;
        int[] wi = MegaStation.WORKSHOP_IN;
        int[] ga = MegaStation.GALLERY;
        mass(hangar, hi[0] - 6, hi[1] - 4, hi[2] - 6, hi[3] + 6, hi[4] + 4, hi[5] + 1, 8, 12, SMat.HULL_WHITE, SMat.HULL_DARK);
        mass(yard, wi[0] - 6, wi[1] - 3, wi[2] - 6, wi[3] + 6, wi[4] + 4, wi[5] + 2, 7, 10, SMat.HULL_WHITE, SMat.HULL_GREY);
        mass(yard, si[0] - 6, si[1] - 4, si[2] - 6, si[3] + 6, si[4] + 4, si[5] + 1, 8, 14, SMat.HULL_GREY, SMat.HULL_DARK);

        // --- stepped parapets on the hangar roof, either side of the workshop ---
        for (int x = -(hi[3] + 6); x <= hi[3] + 6; x++) {
            int ax = Math.abs(x);
            if (ax > wi[3] + 6 && ax <= hi[3] + 4) {
                // The parapet rises one block per block inward from the hangar edge and is capped
                // at 8 high.
                int top = hi[4] + 4 + Math.min(8, (hi[3] + 4) - ax);
                for (int z = wi[2] - 2; z <= wi[5]; z++)
                    for (int y = hi[4] + 4; y <= top; y++)
                        hangar.set(x, y, z, y == top ? SMat.HULL_WHITE : SMat.HULL_GREY);
            }
        }

        // --- interiors ---
        hangar.room(hi[0] - 1, hi[1] - 2, hi[2] - 1, hi[3] + 1, hi[4] + 1, hi[5] + 1, SMat.DECK, SMat.HULL_GREY, SMat.HULL_DARK);
        hangar.box(hi[0], hi[1] - 1, hi[2], hi[3], hi[1] - 1, hi[5], SMat.DECK);
        yard.room(wi[0] - 1, wi[1] - 2, wi[2] - 1, wi[3] + 1, wi[4] + 1, wi[5] + 1, SMat.DECK, SMat.HULL_GREY, SMat.HULL_GREY);
        yard.box(wi[0], wi[1] - 1, wi[2], wi[3], wi[1] - 1, wi[5], SMat.DECK);
        yard.room(si[0] - 1, si[1] - 2, si[2] - 1, si[3] + 1, si[4] + 1, si[5] + 1, SMat.DECK, SMat.HULL_GREY, SMat.HULL_DARK);
        yard.box(si[0], si[1] - 1, si[2], si[3], si[1] - 1, si[5], SMat.DECK);
        // --- the gallery, open at both ends ---
        yard.box(ga[0] - 1, ga[1] - 2, ga[2] - 1, ga[3] + 1, ga[4] + 1, ga[5] + 1, SMat.HULL_GREY);
        yard.box(ga[0] - 1, ga[1] - 1, ga[2] - 1, ga[3] + 1, ga[1] - 1, ga[5] + 1, SMat.DECK);
        yard.air(ga[0] - 1, ga[1], ga[2], ga[3] + 1, ga[4], ga[5]);
        // gallery lights and windows
        for (int x = ga[0] + 1; x <= ga[3] - 1; x += 3) {
            yard.set(x, ga[4] + 1, (ga[2] + ga[5]) / 2, SMat.PANEL_LIGHT);
            yard.set(x, ga[1] + 1, ga[2] - 1, SMat.HULL_WINDOW);
            yard.set(x, ga[1] + 2, ga[2] - 1, SMat.HULL_WINDOW);
            yard.set(x, ga[1] + 1, ga[5] + 1, SMat.HULL_WINDOW);
            yard.set(x, ga[1] + 2, ga[5] + 1, SMat.HULL_WINDOW);
        }
        // hazard stripes across the gallery ends
        stripeLine(yard, ga[0] - 1, ga[1] - 1, ga[2], ga[0] - 1, ga[5]);
        stripeLine(yard, ga[3] + 1, ga[1] - 1, ga[2], ga[3] + 1, ga[5]);

        // --- pipe runs along the hangar flank and in front of the shipyard ---
        for (int k = 0; k < 3; k++) {
            int x = -(hi[3] + 7), y = hi[1] + 8 + k * 2;
            for (int z = hi[2] + 2; z <= hi[5] - 6; z++)
                hangar.set(x, y, z, z % 10 == 0 ? SMat.HULL_DARK : (k == 1 ? SMat.COPPER : SMat.COPPER_DARK));
            int z = (si[2] - 7);
            for (int xx = si[0] + 10; xx <= si[3] - 6; xx++)
                yard.set(xx, y, z, xx % 10 == 0 ? SMat.HULL_DARK : (k == 1 ? SMat.COPPER : SMat.COPPER_DARK));
        }

        // --- radiator panels on a truss beside the hangar ---
        int by = hi[1] + 10;
        // The corner order is reversed here; box() sorts the corners itself.
        hangar.box(hi[0] - 7, by - 1, 60, hi[0] - 80, by + 1, 62, SMat.TRUSS);
        for (int k = 0; k < 3; k++) {
            int x1 = hi[0] - 12 - k * 24, x0 = x1 - 20;
            for (int x = x0; x <= x1; x++)
                for (int z = 30; z <= 92; z++) {
                    boolean edge = x == x0 || x == x1 || z == 30 || z == 92;
                    boolean seam = Math.floorMod(z, 8) == 0 || Math.floorMod(x - x0, 10) == 0;
                    hangar.set(x, by, z, edge ? SMat.HULL_BLUE : seam ? SMat.HULL_DARK : SMat.RADIATOR);
                }
            hangar.box(x0, by - 1, 60, x1, by + 1, 62, SMat.TRUSS);
            // a lit bar at each end of the panel
            hangar.set(x1, by + 2, 61, SMat.GLOW_STRIP);
            hangar.set(x0, by + 2, 61, SMat.GLOW_STRIP);
        }

        // gantry frames over the workshop roof
        int ry = wi[4] + 5;
        for (int z : new int[]{wi[2] + 8, wi[5] - 8}) {
            for (int sx = -1; sx <= 1; sx += 2) {
                int x = sx * (wi[3] + 3);
                yard.box(x - 1, ry, z - 1, x + 1, ry + 8, z + 1, SMat.TRUSS);
            }
            yard.box(-(wi[3] + 3), ry + 9, z - 1, wi[3] + 3, ry + 9, z + 1, SMat.TRUSS);
            yard.box(-(wi[3] + 3), ry + 8, z, wi[3] + 3, ry + 8, z, SMat.GLOW_STRIP);
        }
        // side beams and a row of beacon posts
        yard.box(-(wi[3] + 3), ry + 9, wi[2] + 8, -(wi[3] + 3), ry + 9, wi[5] - 8, SMat.TRUSS);
        yard.box(wi[3] + 3, ry + 9, wi[2] + 8, wi[3] + 3, ry + 9, wi[5] - 8, SMat.TRUSS);
        for (int k = 0; k < 4; k++) {
            int x = -16 + k * 10;
            yard.box(x, ry, wi[2] + 2, x, ry + 1, wi[2] + 2, SMat.HULL_DARK);
            yard.set(x, ry + 2, wi[2] + 2, SMat.END_ROD);
        }

        // arched trusses over the shipyard roof
        int yroof = si[4] + 5;
        for (int k = 0; k < 4; k++) {
            int x = si[0] + 12 + k * 25;
            for (int z = si[2] - 2; z <= si[5] + 2; z++) {
                // t runs from 0 to 1 over the span, so the arch height follows a sine from 0 up to
                // 10 and back to 0.
                double t = (double) (z - (si[2] - 2)) / (si[5] + 4 - si[2]);
                int h = (int) Math.round(10 * Math.sin(t * Math.PI));
                yard.set(x, yroof + h, z, SMat.TRUSS);
                yard.set(x + 1, yroof + h, z, SMat.TRUSS);
                // The cap is lit only where the arch has risen; at its feet the truss is simply
                // doubled.
                yard.set(x, yroof + h + 1, z, h > 0 ? SMat.GLOW_STRIP : SMat.TRUSS);
            }
        }

        // --- mouths ---
        mouth(hangar, MegaStation.HANGAR_MOUTH);
        mouth(yard, MegaStation.SHIPYARD_MOUTH);
        // Pads sized for the revision being drawn.
        int bayHalf = MegaStation.hangarBayHalf(REV.get());
        int[] cradleHalf = MegaStation.cradleHalf(REV.get());
        for (int[] b : MegaStation.HANGAR_BAYS) {
            pad(hangar, b[0], b[1] - 1, b[2], bayHalf, bayHalf);
            lightCross(hangar, b[0], hi[4] + 1, b[2], 4);
        }

        // --- hangar walls: windows ---
        for (int z = hi[2] + 6; z <= hi[5] - 6; z += 12) {
            for (int y = hi[4] - 6; y <= hi[4] - 4; y++) {
                hangar.box(hi[0] - 1, y, z, hi[0] - 1, y, z + 3, SMat.HULL_WINDOW);
                hangar.box(hi[3] + 1, y, z, hi[3] + 1, y, z + 3, SMat.HULL_WINDOW);
            }
        }
        stripeLine(hangar, hi[0], hi[1] - 1, hi[2] + 2, hi[3], hi[2] + 2);

        // --- hangar fittings: refuelling bay ---
        int[] rf = MegaStation.REFUEL_HANGAR;
        hangar.fit(rf[0] + 2, rf[1], rf[2], SMat.COPPER, 0, 0);
        hangar.fit(rf[0] + 2, rf[1] + 1, rf[2], SMat.TANK_GLASS, 0, 0);
        hangar.fit(rf[0] + 2, rf[1] + 2, rf[2], SMat.TANK_GLASS, 0, 0);
        hangar.fit(rf[0] + 2, rf[1] + 3, rf[2], SMat.COPPER, 0, 0);
        hangar.fit(rf[0] + 2, rf[1], rf[2] - 2, SMat.BARREL, 0, 0);
        hangar.fit(rf[0] + 2, rf[1], rf[2] + 2, SMat.BARREL, 0, 0);
        // --- storage by the hangar entrance ---
        for (int x = hi[0] + 2; x <= hi[0] + 6; x += 2) {
            hangar.fit(x, hi[1], hi[2] + 4, SMat.BARREL, 0, 0);
            hangar.fit(x, hi[1], hi[2] + 6, SMat.CHEST, 1, 0);
        }

        // --- the watch cabs on the hangar roof ---
        // A glazed box on each side with a desk and seat inside, reached by a ladder from the
        // hangar floor through a trapdoor in the cab floor.
        for (int sx = -1; sx <= 1; sx += 2) {
            int cx = sx * 33;
            int z0 = hi[5] - 10, z1 = hi[5] - 3, base = hi[4] + 5;
            int zc = (z0 + z1) / 2;
            hangar.box(cx - 3, base, z0, cx + 3, base, z1, SMat.DECK);              // floor of the cab
            hangar.box(cx - 3, base + 1, z0, cx + 3, base + 4, z1, SMat.GLASS);     // glass walls
            hangar.box(cx - 2, base + 1, z0 + 1, cx + 2, base + 3, z1 - 1, SMat.AIR);
            hangar.box(cx - 3, base + 5, z0, cx + 3, base + 5, z1, SMat.HULL_GREY); // roof
            hangar.set(cx, base + 5, zc, SMat.PANEL_LIGHT);
            // desk and seat
            hangar.fit(cx, base + 1, z1 - 2, SMat.DESK);
            hangar.fit(cx - 1, base + 1, z1 - 2, SMat.DESK_SLAB);
            hangar.fit(cx + 1, base + 1, z1 - 2, SMat.DESK_SLAB);
            hangar.fit(cx, base + 1, z1 - 3, SMat.SEAT, 1, 0);
            // Ladder column from the hangar floor up through the roof to the cab floor.
            for (int y = hi[4] + 1; y <= base; y++) hangar.raw(cx, y, zc + 1, SMat.AIR);
            hangar.box(cx, hi[1], zc + 2, cx, hi[4], zc + 2, SMat.HULL_GREY);
            for (int y = hi[1]; y <= base - 1; y++) hangar.fit(cx, y, zc + 1, SMat.LADDER, 0, 0);
            // In a dead stage the ladder and trapdoor are left out but the opening stays.
            hangar.fit(cx, base, zc + 1, SMat.TRAPDOOR, 0, 0x400);
        }

        // --- workshop pad ---
        int[] fp = MegaStation.FACTORY_PAD;
        pad(yard, fp[0], fp[1] - 1, fp[2], 10, 10);
        lightCross(yard, fp[0], wi[4] + 1, fp[2], 6);
        // keep the factory computer's cell clear
        int[] fc = MegaStation.FACTORY_COMPUTER;
        // Written with raw so no decay or later pass places a block where the factory computer
        // goes.
        yard.raw(fc[0], fc[1], fc[2], SMat.AIR);
        // freight lift: open the well from the hangar roof up to the workshop floor
        int[] fl = MegaStation.FREIGHT_LIFT;
        for (int x = fl[0]; x <= fl[3]; x++)
            for (int z = fl[2]; z <= fl[5]; z++)
                for (int y = hi[4] + 1; y <= wi[1] - 1; y++) yard.raw(x, y, z, SMat.AIR);
        // freight lift hazard trim and railing
        for (int x = fl[0] - 1; x <= fl[3] + 1; x++)
            for (int z = fl[2] - 1; z <= fl[5] + 1; z++) {
                boolean rim = x == fl[0] - 1 || x == fl[3] + 1 || z == fl[2] - 1 || z == fl[5] + 1;
                if (!rim) continue;
                yard.set(x, wi[1] - 1, z, SMat.HAZARD);
                yard.set(x, hi[1] - 1, z, SMat.HAZARD);
                // The side at the lowest z is left without bars so the lift can be entered there.
                if (z != fl[2] - 1) yard.fit(x, wi[1], z, SMat.IRON_BARS, 0, 0); // open front
            }

        // --- workbenches along the workshop ---
        for (int x = wi[0] + 2; x <= wi[0] + 8; x += 3) {
            yard.fit(x, wi[1], wi[5] - 2, SMat.SMITHING_TABLE, 0, 0);
            yard.fit(x + 1, wi[1], wi[5] - 2, SMat.ANVIL, 3, 0);
            yard.fit(x + 2, wi[1], wi[5] - 2, SMat.BLAST_FURNACE, 0, 0);
        }
        for (int x = wi[3] - 8; x <= wi[3] - 2; x += 2)
            yard.fit(x, wi[1], wi[5] - 2, SMat.BARREL, 0, 0);

        // --- workshop walls: windows ---
        stripeLine(yard, wi[0], wi[1] - 1, wi[2] + 2, wi[3], wi[2] + 2);
        for (int z = wi[2] + 6; z <= wi[5] - 6; z += 10) {
            yard.box(wi[0] - 1, wi[1] + 2, z, wi[0] - 1, wi[1] + 3, z + 3, SMat.HULL_WINDOW);
            yard.box(wi[3] + 1, wi[1] + 2, z, wi[3] + 1, wi[1] + 3, z + 3, SMat.HULL_WINDOW);
        }

        // --- hull cradles ---
        for (int[] c : MegaStation.CRADLES) {
            pad(yard, c[0], c[1] - 1, c[2], cradleHalf[0], cradleHalf[1]);
            // gantry posts at both ends and the middle
            for (int dz = -cradleHalf[1]; dz <= cradleHalf[1]; dz += cradleHalf[1]) {
                int z = c[2] + dz, hw = cradleHalf[0] + 3;
                yard.box(c[0] - hw, si[1], z, c[0] - hw, si[4] - 2, z, SMat.HULL_DARK);
                yard.box(c[0] + hw, si[1], z, c[0] + hw, si[4] - 2, z, SMat.HULL_DARK);
                // gantry arm
                yard.box(c[0] - hw, si[4] - 1, z, c[0] + hw, si[4] - 1, z, SMat.HULL_DARK);
                // work lights
                yard.box(c[0] - hw + 1, si[4] - 2, z, c[0] + hw - 1, si[4] - 2, z, SMat.GLOW_STRIP);
                yard.set(c[0] - hw, si[4] - 3, z, SMat.GLOW_STRIP);
                yard.set(c[0] + hw, si[4] - 3, z, SMat.GLOW_STRIP);
            }
            lightCross(yard, c[0], si[4] + 1, c[2], 8); // in the ceiling over each cradle
        }
        // shipyard viewing windows
        for (int x = si[0] + 4; x <= si[3] - 4; x += 8)
            yard.box(x, si[4] - 8, si[2] - 1, x + 3, si[4] - 5, si[2] - 1, SMat.HULL_WINDOW);
        stripeLine(yard, si[0], si[1] - 1, si[2] + 2, si[3], si[2] + 2);

        // Breaches in dead stages, fixed places: (cx, cy, cz, radius).
        if (hangar.dead) {
            breaches.add(new int[]{hi[0] - 4, hi[1] + 8, 60, 5});
            breaches.add(new int[]{hi[3] + 4, hi[1] + 12, 36, 4});
            breaches.add(new int[]{-10, hi[4] + 4, 90, 4});
        }
        if (yard.dead) {
            breaches.add(new int[]{si[0] + 40, si[4] + 4, 30, 6});
            breaches.add(new int[]{si[3] + 4, si[1] + 6, 60, 5});
            breaches.add(new int[]{si[0] + 80, si[1] - 3, 40, 5});
            breaches.add(new int[]{wi[3] + 4, wi[1] + 10, 40, 4});
            breaches.add(new int[]{-14, wi[4] + 4, 50, 4});
        }
    }

    /** Rounded hull mass around a box, with ribs every 16 blocks along z. */
    private static void mass(Pen p, int x0, int y0, int z0, int x1, int y1, int z1, int r1, int r2,
                             SMat top, SMat under) {
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int y = y0 - 1; y <= y1 + 1; y++)
                for (int z = z0 - 1; z <= z1; z++) {
                    // keel ribs: structure pokes through the skin at regular stations
                    boolean rib = Math.floorMod(z - 12, 16) == 0 && z > z0 + 4 && z < z1 - 4;

                    boolean in = inMass(x, y, z, x0, y0, z0, x1, y1, z1, r1, r2, 0);
                    if (in) {
                        // A cell counts as surface when it lies inside the mass but outside the
                        // mass shrunk by one.
                        boolean surf = !inMass(x, y, z, x0, y0, z0, x1, y1, z1, r1, r2, -1);
                        SMat m = y > y1 - 2 ? top : (y < y0 + 3 ? under : SMat.HULL_GREY);
                        if (surf && rib) m = SMat.HULL_DARK;
                        else if (surf && Math.floorMod(z - 12, 16) == 8 && (y == y0 + 6 || y == y1 - 6)) m = SMat.GLOW_STRIP;
                        p.set(x, y, z, m);
                    } else if (rib && inMass(x, y, z, x0, y0, z0, x1, y1, z1, r1, r2, 1)) {
                        p.set(x, y, z, SMat.HULL_DARK);
                    }
                }
    }

    /** Box with rounded x-y corners of radius r1 and a front end (low z) rounded in x-z with radius r2, grown by `grow`. */
    private static boolean inMass(int x, int y, int z, int x0, int y0, int z0, int x1, int y1, int z1, int r1, int r2, int grow) {
        if (x < x0 - grow || x > x1 + grow) return false;
        if (y < y0 - grow || y > y1 + grow) return false;
        // Growth never extends the back face at high z, so the rear stays flush at z1.
        if (z < z0 - grow || z > z1) return false;
        // x-y corner rounding
        double dx = Math.max(0, Math.max(x0 + r1 - x, x - (x1 - r1)));
        double dy = Math.max(0, Math.max(y0 + r1 - y, y - (y1 - r1)));
        if (dx * dx + dy * dy > (r1 + grow) * (r1 + grow)) return false;
        // rounded front end
        double dz = Math.max(0, z0 + r2 - z);
        double ex = Math.max(0, Math.max(x0 + r2 - x, x - (x1 - r2)));
        return ex * ex + dz * dz <= (r2 + grow) * (r2 + grow);
    }

    /** An opening in a hull wall: frame, lights, and guide arms with red beacons at the tips. */
    private static void mouth(Pen p, int[] m) {
        for (int x = m[0] - 1; x <= m[3] + 1; x++)
            for (int y = m[1] - 1; y <= m[4] + 1; y++) {
                boolean frame = x == m[0] - 1 || x == m[3] + 1 || y == m[1] - 1 || y == m[4] + 1;
                if (frame) p.set(x, y, m[2], y == m[1] - 1 ? SMat.HAZARD : SMat.HULL_DARK);
                else p.raw(x, y, m[2], SMat.AIR);
            }
        // light strip along the top rim
        for (int x = m[0] - 1; x <= m[3] + 1; x++) {
            p.set(x, m[4] + 2, m[2], SMat.GLOW_STRIP);
            // % is used rather than floorMod, so for negative x the rods still land on multiples
            // of 6 only.
            if (x % 6 == 0) p.set(x, m[4] + 2, m[2] + 1, SMat.END_ROD);
        }
        // light strips down the sides
        for (int y = m[1]; y <= m[4] + 1; y++) {
            p.set(m[0] - 2, y, m[2], SMat.GLOW_STRIP);
            p.set(m[3] + 2, y, m[2], SMat.GLOW_STRIP);
        }
        // guide arms reaching out, beacons at the tips
        int my = (m[1] + m[4]) / 2;
        for (int sx = -1; sx <= 1; sx += 2) {
            int x = sx < 0 ? m[0] - 5 : m[3] + 5;
            for (int k = 1; k <= 18; k++) {
                p.set(x, my, m[2] + k, SMat.TRUSS);
                p.set(x, my - 1, m[2] + k, k % 3 == 0 ? SMat.HULL_DARK : SMat.TRUSS);
                if (k % 3 == 0) p.set(x, my + 1, m[2] + k, SMat.GLOW_STRIP);
            }
            p.box(x - 1, my - 2, m[2] + 18, x + 1, my + 2, m[2] + 19, SMat.HULL_GREY);
            p.set(x, my, m[2] + 20, SMat.RED_LIGHT);
        }
    }

    /** Landing pad with a yellow edge and centre cross. */
    private static void pad(Pen p, int cx, int y, int cz, int hw, int hl) {
        for (int x = cx - hw; x <= cx + hw; x++)
            for (int z = cz - hl; z <= cz + hl; z++) {
                boolean edge = Math.abs(x - cx) == hw || Math.abs(z - cz) == hl;
                boolean cross = (x == cx && Math.abs(z - cz) <= 2) || (z == cz && Math.abs(x - cx) <= 2);
                p.set(x, y, z, edge ? SMat.PAD_YELLOW : (cross ? SMat.PAD_YELLOW : SMat.PAD_BLACK));
            }
    }

    /// Panel lights in a cross along both axes, every second block out to `arm`.
    private static void lightCross(Pen p, int cx, int y, int cz, int arm) {
        for (int k = -arm; k <= arm; k += 2) {
            p.set(cx + k, y, cz, SMat.PANEL_LIGHT);
            p.set(cx, y, cz + k, SMat.PANEL_LIGHT);
        }
    }

    private static void stripeLine(Pen p, int x0, int y, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                p.set(x, y, z, (x + z) % 2 == 0 ? SMat.HAZARD : SMat.HULL_DARK);
    }

    /** The core: a glowing sphere in a truss cage, with four arms ending in radiators. */
    private static void core(Pen p) {
        int cy = -24, r = 14;
        for (int x = -r - 1; x <= r + 1; x++)
            for (int y = cy - r - 1; y <= cy + r + 1; y++)
                for (int z = -r - 1; z <= r + 1; z++) {
                    double d = Math.sqrt(x * x + (y - cy) * (y - cy) + z * z);
                    if (d <= 7.5) p.set(x, y, z, SMat.CORE_GLOW);
                    else if (d <= 8.5) p.set(x, y, z, (x + y + z) % 2 == 0 ? SMat.CORE_GLOW : SMat.TRUSS);
                    else if (d > r - 1.2 && d <= r) {
                        boolean bar = Math.floorMod(x, 4) == 0 || Math.floorMod(y - cy, 4) == 0 || Math.floorMod(z, 4) == 0;
                        // Only empty cells get cage bars, so the glowing sphere drawn in the same
                        // pass is not overwritten.
                        if (bar && p.mat(x, y, z) == SMat.NONE) p.set(x, y, z, SMat.TRUSS);
                    } else if (d < r - 1.2 && p.mat(x, y, z) == SMat.NONE
                            && REV.get() < 3) p.raw(x, y, z, SMat.AIR); // older revisions fill the empty cage with air
                }
        // four arms; past the cage they carry radiator fins
        for (int d = 0; d < 4; d++) {
            // Three arms run from 8 to r + 8 = 22. The d == 1 arm runs only to r − 4 = 10.
            for (int k = 8; k <= r + (d == 1 ? -4 : 8); k++) { // the d == 1 arm stops short of the cage
                int x = px(d, k, 0), z = pz(d, k, 0);
                p.set(x, cy, z, k <= r ? SMat.TRUSS : SMat.RADIATOR);
                if (k > r) {
                    p.set(x, cy - 1, z, SMat.RADIATOR); p.set(x, cy + 1, z, SMat.RADIATOR);
                    p.set(x, cy - 2, z, SMat.RADIATOR); p.set(x, cy + 2, z, SMat.RADIATOR);
                }
                // side rails
                int dx = px(d, 0, 1), dz = pz(d, 0, 1);
                // Across offsets for direction d; the rails sit one block to either side of the
                // arm's centre line.
                p.set(x + dx, cy, z + dz, k <= r ? SMat.TRUSS : SMat.HULL_BLUE);
                p.set(x - dx, cy, z - dz, k <= r ? SMat.TRUSS : SMat.HULL_BLUE);
            }
        }
    }

    /// The spindle: a solid column with a lit skin, collar rings up its upper part, and two
    /// lower decks with corridors out to the keel.
    private static void spindle(Pen p, Pen hub) {
        int bottom = -61, top = 136;

        for (int y = bottom; y <= top; y++) {
            for (int x = -10; x <= 10; x++)
                for (int z = -10; z <= 10; z++) {
                    double r = Math.sqrt((double) x * x + (double) z * z);
                    // 10.3 just reaches the cells at radius 10 on the axes, so the skin stays
                    // closed.
                    if (r > 10.3) continue;
                    if (r > 9.0) {
                        boolean strip = (x == 0 || z == 0) && Math.floorMod(y, 2) == 0;
                        // Windows sit on odd y between −32 and −16, beside the core, on the
                        // diagonals and near the axes.
                        boolean coreWindow = y > -33 && y < -15 && Math.floorMod(y, 2) == 1 && (Math.abs(x) == Math.abs(z) || Math.abs(x) < 3 || Math.abs(z) < 3);
                        SMat m = strip ? SMat.GLOW_STRIP : (coreWindow ? SMat.HULL_WINDOW : (y < 0 ? SMat.HULL_DARK : SMat.HULL_GREY));
                        // The outer skin is painted with the hub pen and decays with the core. The
                        // solid interior is written raw with the always pen.
                        hub.set(x, y, z, m);
                    } else p.raw(x, y, z, SMat.HULL_DARK);
                }
            // collar rings every 12 blocks on the upper spindle
            if (y > 16 && y < 116 && Math.floorMod(y, 12) == 0) {
                for (int x = -12; x <= 12; x++)
                    for (int z = -12; z <= 12; z++) {
                        double r = Math.sqrt(x * x + z * z);
                        if (r > 10.0 && r <= 12.2) {
                            p.set(x, y, z, SMat.HULL_GREY);
                            p.set(x, y + 1, z, r > 11.2 ? SMat.GLOW_STRIP : SMat.HULL_GREY);
                            p.set(x, y - 1, z, SMat.HULL_DARK);
                        }
                    }
            }
        }

        // Two lower decks inside the spindle, each with a corridor out to its keel room.
        int[][] decks = {{-58, MegaStation.HANGAR_IN[2]}, {-34, MegaStation.WORKSHOP_IN[2]}};
        for (int[] dk : decks) {
            int f = dk[0], zEnd = dk[1];
            for (int x = -9; x <= 9; x++)
                for (int z = -9; z <= 9; z++) {
                    if (Math.sqrt(x * x + z * z) > 9.0) continue;
                    p.set(x, f - 1, z, SMat.DECK);
                    // Deck floors f are -58 and -34. The ceiling at f + 4 must match the shaft's
                    // landing list, which uses the same floors.
                    p.air(x, f, z, x, f + 3, z);
                    p.set(x, f + 4, z, (x == 0 || z == 0) ? SMat.PANEL_LIGHT : SMat.HULL_GREY);
                }
            // the corridor
            p.box(-3, f - 2, 8, 3, f + 4, zEnd, SMat.HULL_GREY);
            p.box(-2, f - 1, 8, 2, f - 1, zEnd, SMat.DECK);
            p.air(-2, f, 8, 2, f + 3, zEnd);
            for (int z = 10; z <= zEnd; z += 3) {
                p.set(0, f + 4, z, SMat.PANEL_LIGHT);
                p.set(-3, f + 1, z, SMat.HULL_WINDOW);
                p.set(3, f + 1, z, SMat.HULL_WINDOW);
            }
        }
    }

    /** The hub: a glazed round hall with a glass floor ring, stepped shells above and below, gardens and the station computer. */
    private static void hub(Pen p) {
        int R = 22;

        for (int x = -R - 1; x <= R + 1; x++)
            for (int z = -R - 1; z <= R + 1; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r > R + 0.5) continue;
                if (r > R - 1.0) {
                    // window bands broken by evenly spaced mullions
                    double deg = ang(x, z);
                    // An angular distance to the nearest 7.5° grid line is turned into an arc
                    // length in blocks. A mullion is a cell within 0.75 blocks of a grid line, so
                    // mullions stay about the same width at any radius.
                    boolean mullion = Math.abs(((deg + 3.75) % 7.5) - 3.75) * r * Math.PI / 180.0 < 0.75;
                    for (int y = -2; y <= 9; y++) {
                        boolean win = !mullion && (y >= 1 && y <= 3 || y == 5 || y == 6);
                        p.set(x, y, z, (y == -2 || y == 9) ? SMat.HULL_WHITE
                                : (y == 4) ? SMat.HULL_BLUE : win ? SMat.HULL_WINDOW : SMat.HULL_GREY);
                    }
                } else {
                    p.set(x, -2, z, SMat.HULL_DARK);
                    p.set(x, -1, z, (r >= 12 && r <= 15) ? SMat.GLASS
                            : r < 5 ? SMat.HULL_BLUE : ((int) r == 8 || (int) r == 18) ? SMat.GLOW_STRIP : SMat.DECK);
                    // Clearing under the glass leaves the ring clear to see through from below.
                    if (r >= 12 && r <= 15) p.raw(x, -2, z, SMat.AIR); // nothing under the glass ring
                    p.air(x, 0, z, x, 8, z);
                    boolean light = ((int) r == 10 || (int) r == 17) && Math.floorMod((int) Math.round(ang(x, z)), 15) == 0;
                    p.set(x, 9, z, light ? SMat.PANEL_LIGHT : SMat.HULL_GREY);
                }
            }

        // Stepped shells under and over the hall; the space inside the lower ones is opened up.
        for (int k = 1; k <= 7; k++) {
            // rb shrinks by 2 per step: 21, 19, …, 9.
            int rb = R - 2 * k + 1;
            ringShell(p, -2 - k, rb - 2, rb, SMat.HULL_DARK, k == 3 ? SMat.CORE_GLOW : (k == 6 ? SMat.GLOW_STRIP : null));
            ringShell(p, 9 + k, rb - 2, rb, SMat.HULL_WHITE, (k == 2 || k == 5) ? SMat.HULL_BLUE : null);
            for (int x = -rb + 2; x <= rb - 2; x++)
                for (int z = -rb + 2; z <= rb - 2; z++) {
                    // Air is placed only in the annulus between radius 10 and rb − 2, keeping the
                    // spindle column inside radius 10 untouched.
                    if (!(Math.sqrt(x * x + z * z) < rb - 2) || Math.sqrt(x * x + z * z) <= 10.0) continue;
                    // Only empty cells are filled, so shells already drawn stay intact.
                    if (p.mat(x, -2 - k, z) == SMat.NONE) p.raw(x, -2 - k, z, SMat.AIR);
                }
        }

        // Planters and seats in each quarter, lamps near the middle.
        for (int d = 0; d < 4; d++)
            for (int s = -1; s <= 1; s += 2) {
                int x = px(d, 17, s * 7), z = pz(d, 17, s * 7);
                p.fit(x, 0, z, SMat.MOSS, 0, 0);
                p.fit(x, 1, z, s < 0 ? SMat.AZALEA : SMat.FLOWERING_AZALEA, 0, 0);
                p.fit(px(d, 19, s * 4), 0, pz(d, 19, s * 4), SMat.SEAT, back(d), 0);
            }
        for (int d = 0; d < 4; d++) p.fit(px(d, 6, 0), 0, pz(d, 6, 0), SMat.FLOOR_LAMP, 0, 0);

        // A desk with a lamp, and the station computer flanked by lecterns.
        p.fit(0, 0, -8, SMat.DESK, 0, 0);
        p.fit(-1, 0, -8, SMat.DESK_SLAB, 0, 0);
        p.fit(1, 0, -8, SMat.DESK_SLAB, 0, 0);
        p.fit(0, 1, -8, SMat.GLASS, 0, 0);
        p.fit(0, 2, -8, SMat.END_ROD, 0, 0);
        int[] c = MegaStation.COMPUTER;
        // Written raw so the computer is never decayed; breach() also skips it.
        p.raw(c[0], c[1], c[2], SMat.STATION_COMPUTER, 0, 0);
        p.set(c[0] - 2, -1, c[2] - 1, SMat.HULL_BLUE);
        p.set(c[0] + 2, -1, c[2] - 1, SMat.HULL_BLUE);
        p.fit(c[0] - 2, 0, c[2], SMat.LECTERN, 0, 0);
        p.fit(c[0] + 2, 0, c[2], SMat.LECTERN, 0, 0);
        p.set(c[0], 8, c[2], SMat.PANEL_LIGHT);
        p.set(c[0], 8, c[2] - 2, SMat.PANEL_LIGHT);
    }

    private static void ringShell(Pen p, int y, int r0, int r1, SMat m, SMat glow) {
        for (int x = -r1 - 1; x <= r1 + 1; x++)
            for (int z = -r1 - 1; z <= r1 + 1; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r < r0 || r > r1 + 0.4) continue;
                p.set(x, y, z, (glow != null && r > r1 - 0.8) ? glow : m);
            }
    }

    /** Airlock off the hub: a short passage behind an iron door, ending in the outer hatch. */
    private static void airlock(Pen p) {
        p.box(-3, -2, -23, 3, 5, -16, SMat.HULL_GREY);
        p.box(-3, -2, -23, 3, -2, -16, SMat.HULL_DARK);
        p.box(-2, -1, -22, 2, -1, -17, SMat.DECK);
        p.air(-1, 0, -22, 1, 2, -17);
        p.set(0, 3, -19, SMat.PANEL_LIGHT);
        p.set(0, 3, -21, SMat.PANEL_LIGHT);
        // The outer hatch: open from revision 4, a field before.
        boolean hatch = REV.get() >= 4;
        int[] f = MegaStation.HUB_HATCH;
        for (int x = -2; x <= 2; x++)
            for (int y = -1; y <= 3; y++) {
                boolean in = x >= f[0] && x <= f[3] && y >= f[1] && y <= f[4];
                // Raw writes keep the hatch frame and its opening exact in a dead hub.
                p.raw(x, y, f[2], in ? (hatch ? SMat.AIR : SMat.FIELD) : (x == 0 || y == 1 ? SMat.HAZARD : SMat.HULL_DARK), 0, 0);
            }
        p.raw(0, 0, -16, SMat.IRON_DOOR, 1, 0);
        // 0x400 marks the upper half of the two-block door; the same flag marks open trapdoors and
        // bed heads elsewhere.
        p.raw(0, 1, -16, SMat.IRON_DOOR, 1, 0x400);
        p.raw(1, 1, -17, SMat.BUTTON, 0, 0);
        p.raw(1, 1, -15, SMat.BUTTON, 1, 0);
        p.set(0, 5, -20, SMat.GLOW_STRIP);
        p.set(0, 5, -18, SMat.GLOW_STRIP);
        p.set(-3, 1, -19, SMat.HULL_WINDOW);
        p.set(3, 1, -19, SMat.HULL_WINDOW);
        if (hatch) airlockOut(p);
    }

    /// The outer chamber behind the open hatch: a field window to space on one end and an iron
    /// door with buttons on the other.
    private static void airlockOut(Pen p) {
        int[] c = MegaStation.AIRLOCK_CHAMBER, f = MegaStation.AIRLOCK_FIELD, d = MegaStation.AIRLOCK_DOOR;
        int z0 = c[2] - 1, z1 = c[5] + 1, zc = d[2];
        p.box(f[0], -2, z0, d[0], 3, z1, SMat.HULL_GREY);                  // the shell
        p.box(f[0], -2, z0, d[0], -2, z1, SMat.HULL_DARK);                 // under the floor
        p.box(c[0], -1, c[2], c[3], -1, c[5], SMat.DECK);                  // floor
        p.air(c[0], c[1], c[2], c[3], c[4], c[5]);
        // the field wall: field in the window, stripes in the frame
        for (int z = z0; z <= z1; z++)
            for (int y = -1; y <= 3; y++) {
                boolean in = z >= f[2] && z <= f[5] && y >= f[1] && y <= f[4];
                p.raw(f[0], y, z, in ? SMat.FIELD : (z == zc || y == 1 ? SMat.HAZARD : SMat.HULL_DARK), 2, 0);
            }
        p.raw(d[0], 0, zc, SMat.IRON_DOOR, 3, 0);
        p.raw(d[0], 1, zc, SMat.IRON_DOOR, 3, 0x400);
        p.raw(d[0] - 1, 1, zc + 1, SMat.BUTTON, 2, 0);
        p.raw(d[0] + 1, 1, zc + 1, SMat.BUTTON, 3, 0);
        p.set(c[0] + 1, 3, zc, SMat.PANEL_LIGHT);
        p.set(c[3] - 1, 3, zc, SMat.PANEL_LIGHT);
        p.set((c[0] + c[3]) / 2, 1, z0, SMat.HULL_WINDOW);      // a window on either side
        p.set((c[0] + c[3]) / 2, 1, z1, SMat.HULL_WINDOW);
    }

    /// The ring: a tube hull split into a west and an east half, with its rooms and breaches.
    private static void ring(Pen west, Pen east, List<int[]> breaches) {
        int lim = 102;

        for (int x = -lim; x <= lim; x++)
            for (int z = -lim; z <= lim; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r < 67 || r > 101) continue;
                double deg = ang(x, z);
                // The west half is the arc [90, 270); the east half is everything else.
                Pen p = inArc(deg, 90, 270) ? west : east;
                // evenly spaced ribs
                boolean rib = Math.abs(((deg + 3.75) % 7.5) - 3.75) * r * Math.PI / 180 < 0.75;
                boolean quartersArc = inArc(deg, 92, 178) || inArc(deg, 272, 358);
                boolean gardenArc = inArc(deg, 182, 224);   // glass roof over the gardens

                for (int y = -5; y <= 15; y++) {
                    double e = ellipse(r, y);
                    if (e > 1) continue;
                    // The outer 20% of the ellipse value forms the shell; cells with e below SHELL
                    // are inside the tube.
                    if (e >= SHELL) {
                        // shell
                        boolean outer = r > 92.8, inner = r < 75.2;
                        SMat m;
                        if (y >= 11) m = gardenArc && r > 75 && r < 93 ? SMat.GLASS : SMat.HULL_WHITE;
                        else if (y <= 0) m = rib ? SMat.HULL_GREY : SMat.HULL_DARK;
                        else if (outer) m = rib ? SMat.HULL_GREY
                                        : (y >= 1 && y <= 3 || y == 7 || y == 8) ? SMat.HULL_WINDOW
                                        : y == 5 ? SMat.HULL_BLUE : y == 0 ? SMat.HULL_DARK : SMat.HULL_WHITE;
                        else if (inner) m = rib ? SMat.HULL_DARK
                                        : (y >= 1 && y <= 4 || y == 7) ? SMat.HULL_WINDOW
                                        : y == 6 ? SMat.HULL_BLUE : SMat.HULL_GREY;
                        else m = rib ? SMat.HULL_GREY : SMat.HULL_WHITE;
                        p.set(x, y, z, m);
                    } else if (y < -1) {
                        p.set(x, y, z, SMat.HULL_DARK);
                    } else if (y == -1) {                      // deck
                        boolean inlay = Math.abs(r - 79) < 0.6 && !gardenArc;
                        p.set(x, y, z, inlay ? SMat.GLOW_STRIP : SMat.DECK);
                    } else if (quartersArc && r >= 86 && y <= 5) {
                        // Under the quarters the outer part is built up to a raised deck at y = 5.
                        p.set(x, y, z, y == 5 ? SMat.DECK : SMat.HULL_GREY);
                    } else if (quartersArc && r >= 84.5 && y == 5) {
                        p.set(x, y, z, SMat.DECK);
                    } else {                                       // interior air, lights near the roof
                        p.air(x, y, z, x, y, z);
                        // Only cells just inside the shell (e from 0.72 to 0.8) near the top get
                        // lights, one every 2.5°.
                        if (e >= SHELL * 0.9 && y >= 9 && Math.floorMod((int) Math.round(deg * 2), 5) == 0 && Math.abs(r - 84) < 4)
                            p.set(x, y, z, SMat.PANEL_LIGHT);
                    }
                }

                // light bands along the top and the bottom of the tube
                if (Math.abs(r - 84) < 1.2) {
                    p.set(x, 14, z, SMat.GLOW_STRIP);
                    // At y = −5 the band follows the ribs so they stay unbroken.
                    p.set(x, -5, z, rib ? SMat.HULL_GREY : SMat.GLOW_STRIP);
                }

                // posts with lights along the inner side, outside the quarters
                if (!quartersArc && Math.abs(r - 72.5) < 0.6 && Math.floorMod((int) Math.round(deg), 10) == 0) {
                    p.box(x, 0, z, x, 7, z, SMat.HULL_GREY);
                    p.set(x, 8, z, SMat.GLOW_STRIP);
                }
            }

        // dorsal blisters
        for (int k = 0; k < 4; k++) {
            double rad = Math.toRadians(45 + 90 * k);
            Pen p = (k == 0 || k == 3) ? east : west;
            blister(p, (int) Math.round(86.0 * Math.cos(rad)), 12,
                    (int) Math.round(86.0 * Math.sin(rad)), 7);
        }

        // belly radiators, skipping the spoke directions
        for (int k = 0; k < 16; k++) {
            double deg = 11.25 + 22.5 * k;
            // Angles within 6° of the spoke directions 0, 90, 180 and 270 are skipped; 360 needs
            // no test, since deg stays below 360.
            if (Math.abs(deg - 90) < 6 || Math.abs(deg - 270) < 6 || deg < 6 || Math.abs(deg - 180) < 6) continue;
            double rad = Math.toRadians(deg);
            Pen p = inArc(deg, 90, 270) ? west : east;
            for (int r = 74; r <= 94; r++) {
                int x = (int) Math.round(r * Math.cos(rad));
                int z = (int) Math.round(r * Math.sin(rad));
                // Depth is 3 at r = 84, falling to 1 at the ends (integer division): r = 74 gives
                // 3 − 10/4 = 1.
                int depth = 3 - Math.abs(r - 84) / 4;
                for (int y = -5 - depth; y <= -6; y++)
                    p.set(x, y, z, y == -5 - depth ? SMat.HULL_BLUE : SMat.RADIATOR);
            }
        }

        // two towers on the roof
        for (int k = 0; k < 2; k++) {
            double rad = Math.toRadians(k == 0 ? 135 : 315);
            tower(k == 0 ? west : east, (int) Math.round(84.0 * Math.cos(rad)),
                  (int) Math.round(84.0 * Math.sin(rad)));
        }

        quarters(west, east);
        gardens(west);
        cantina(west);
        lounge(east);
        medbay(east);

        // Breaches in a dead half: six per half, spread along its arc.
        for (int i = 0; i < 2; i++) {
            Pen p = i == 0 ? west : east;
            if (!p.dead) continue;
            double from = i == 0 ? 90 : 270;
            for (int k = 0; k < 6; k++) {
                // Six breaches spread roughly 29° apart, each shifted by 0–8°, keep inside the
                // half's 180°.
                double deg = from + 12 + k * 29 + (hash(k, i, 0, 11) % 9);
                double rad = Math.toRadians(deg);
                int top = (hash(k, i, 1, 12) & 1) == 0 ? 14 : -4;
                // Radius 78, 84, 90 or 96 picked by two hash bits.
                int rr = 84 + ((hash(k, i, 2, 13) & 3) - 1) * 6;
                breaches.add(new int[]{(int) Math.round(rr * Math.cos(rad)), top,
                        (int) Math.round(rr * Math.sin(rad)), 3 + (hash(k, i, 3, 14) % 3)});
            }
        }
    }

    private static void tower(Pen p, int cx, int cz) {
        int base = 13, top = base + 18;
        for (int y = base - 4; y <= top; y++) {
            int hw = y >= top - 7 ? 5 : (y >= top - 8 ? 4 : 3);
            for (int x = -hw; x <= hw; x++)
                for (int z = -hw; z <= hw; z++) {
                    boolean edge = Math.abs(x) == hw || Math.abs(z) == hw;
                    boolean win = edge && y >= top - 6 && y <= top - 3 && !(Math.abs(x) == hw && Math.abs(z) == hw) && Math.floorMod(x + z, 3) != 0;
                    SMat m = y == top ? SMat.HULL_WHITE : win ? SMat.HULL_WINDOW : (y == top - 7 || y == top - 1) ? SMat.HULL_BLUE : (edge ? SMat.HULL_GREY : SMat.AIR);
                    if (m == SMat.AIR) {
                        if (y == top - 7) p.set(cx + x, y, cz + z, SMat.DECK);
                        else p.raw(cx + x, y, cz + z, SMat.AIR);
                    } else p.set(cx + x, y, cz + z, m);
                }
        }
        for (int y = 0; y <= top - 8; y++) p.fit(cx, y, cz - 2, SMat.LADDER, 1, 0);
        p.fit(cx, top - 7, cz - 2, SMat.TRAPDOOR, 1, 0x400);
        // The fit above puts nothing in a dead stage, so this raw write decides the cell. A dead
        // tower gets air and a live one gets the trapdoor.
        p.raw(cx, top - 7, cz - 2, p.dead ? SMat.AIR : SMat.TRAPDOOR, 1, 0x400); // a dead tower keeps an open hole here
        p.box(cx - 5, top + 1, cz - 5, cx + 5, top + 1, cz - 5, SMat.GLOW_STRIP); // lit roof edge
        p.box(cx - 5, top + 1, cz + 5, cx + 5, top + 1, cz + 5, SMat.GLOW_STRIP);
        p.box(cx - 5, top + 1, cz - 5, cx - 5, top + 1, cz + 5, SMat.GLOW_STRIP);
        p.box(cx + 5, top + 1, cz - 5, cx + 5, top + 1, cz + 5, SMat.GLOW_STRIP);
        p.box(cx, top + 1, cz, cx, top + 5, cz, SMat.HULL_DARK);
        p.set(cx, top + 6, cz, SMat.RED_LIGHT);
        p.set(cx, top - 8, cz, SMat.PANEL_LIGHT);
        p.set(cx, top - 1, cz, SMat.PANEL_LIGHT);
    }

    private static void blister(Pen p, int cx, int base, int cz, int r) {
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                for (int y = 0; y <= r; y++) {
                    double d = Math.sqrt(x * x + y * y + (double) z * z);
                    if (d > r + 0.5) continue;
                    // ribs every 45 degrees
                    double deg = ang(x, z);
                    boolean rib = Math.abs(((deg + 22.5) % 45) - 22.5) * Math.sqrt(x * x + (double) z * z) * Math.PI / 180 < 0.6;
                    if (d > r - 1) p.set(cx + x, base + y, cz + z, (y == 0 || rib) ? SMat.HULL_GREY : SMat.GLASS);
                    else p.raw(cx + x, base + y, cz + z, SMat.AIR);
                }
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                if (Math.sqrt((double) x * x + (double) z * z) <= r - 2)
                    for (int y = base - 3; y < base; y++)
                        if (p.mat(cx + x, y, cz + z) != SMat.NONE) p.raw(cx + x, y, cz + z, SMat.AIR); // open the ceiling under the blister
        p.box(cx - 1, base, cz - 1, cx + 1, base, cz + 1, SMat.DECK);
        p.fit(cx, base, cz, SMat.FLOOR_LAMP, 0, 0);
    }

    /// Crew quarters from MegaStation.QUARTERS, laid in three passes: every shell goes up
    /// before any room is hollowed, so a later room can never punch an earlier one open, and
    /// doors, windows and furniture go in last.
    private static void quarters(Pen west, Pen east) {
        // 1. Shells.
        for (MegaStation.Quarters q : MegaStation.QUARTERS) {
            Pen p = q.stage() == 1 ? west : east;
            int[] in = q.interior();
            p.box(in[0] - 1, in[1] - 1, in[2] - 1, in[3] + 1, in[4] + 1, in[5] + 1, SMat.HULL_GREY);
        }
        // 2. Floors, roofs, and the rooms hollowed out.
        for (MegaStation.Quarters q : MegaStation.QUARTERS) {
            Pen p = q.stage() == 1 ? west : east;
            int[] in = q.interior();
            p.box(in[0], in[1] - 1, in[2], in[3], in[1] - 1, in[5], SMat.DECK);          // floor
            // The roof covers the shell's full footprint, so the shell's top edge becomes deck.
            p.box(in[0] - 1, in[4] + 1, in[2] - 1, in[3] + 1, in[4] + 1, in[5] + 1, SMat.DECK); // roof
            p.air(in[0], in[1], in[2], in[3], in[4], in[5]);
        }
        // 3. Doors, windows and furniture.
        for (MegaStation.Quarters q : MegaStation.QUARTERS) {
            Pen p = q.stage() == 1 ? west : east;
            int[] in = q.interior();
            int f = q.floor();

            // the door
            int[] d = q.door();
            p.raw(d[0], d[1], d[2], SMat.IRON_DOOR, q.dir(), 0);
            p.raw(d[0], d[1] + 1, d[2], SMat.IRON_DOOR, q.dir(), 0x400);
            p.set(d[0], d[1] + 2, d[2], SMat.PANEL_LIGHT);

            // Button beside the entry; from revision 3 it faces the other way.
            int[] e = q.entry();
            int bx = q.dir() == 2 || q.dir() == 3 ? 0 : 1, bz = 1 - bx;      // along-wall offset
            // From revision 3 the button faces back(dir), the reverse of the door.
            p.raw(e[0] + bx, f + 1, e[2] + bz, SMat.BUTTON, REV.get() >= 3 ? back(q.dir()) : q.dir(), 0);

            // window band out to the hull
            int[] w = q.window();
            int ox = q.dir() == 2 ? 1 : q.dir() == 3 ? -1 : 0;
            int oz = q.dir() == 0 ? 1 : q.dir() == 1 ? -1 : 0;
            for (int t = -1; t <= 1; t++)
                for (int y = f + 1; y <= f + 2; y++)
                    for (int k = 0; k < 8; k++) {
                        int x = w[0] + ox * k + (ox == 0 ? t : 0);
                        int z = w[2] + oz * k + (oz == 0 ? t : 0);
                        // The band stops where it leaves the tube, so windows are never placed in
                        // open space.
                        if (ellipse(Math.sqrt(x * x + z * z), y) > 1) break;
                        p.set(x, y, z, SMat.HULL_WINDOW);
                    }

            // furnish the corners farthest from the entry: bed, then desk, then shelves
            int cx = (in[0] + in[3]) / 2, cz = (in[2] + in[5]) / 2;
            int[][] corners = {{in[0], in[2]}, {in[3], in[2]}, {in[0], in[5]}, {in[3], in[5]}};
            // Sorted by Manhattan distance from the entry, farthest first, so corners[0] gets the
            // bed. Ties keep the listed order because the sort is stable.
            Arrays.sort(corners, (u, v) ->
                    Integer.compare(Math.abs(v[0] - e[0]) + Math.abs(v[1] - e[2]), Math.abs(u[0] - e[0]) + Math.abs(u[1] - e[2])));
            int[] bc = corners[0], dc = corners[1], sc = corners[2];
            // The foot of the bed goes one block inward from the bed corner, staying inside the
            // room.
            int bz2 = bc[1] == in[2] ? bc[1] + 1 : bc[1] - 1; // 1 in from a boundary
            p.fit(bc[0], f, bc[1], SMat.BED, bc[1] == in[2] ? 0 : 1, 0x400);
            p.fit(bc[0], f, bz2, SMat.BED, bc[1] == in[2] ? 0 : 1, 0);
            p.fit(bc[0] == in[0] ? bc[0] + 1 : bc[0] - 1, f, bc[1], SMat.BUNK_CARPET);
            p.fit(dc[0], f, dc[1], SMat.DESK);
            p.fit(dc[0] == in[0] ? dc[0] + 1 : dc[0] - 1, f, dc[1], SMat.DESK_SLAB);
            p.fit(dc[0], f, dc[1] == in[2] ? dc[1] + 1 : dc[1] - 1, SMat.SEAT, dc[1] == in[2] ? 0 : 1, 0);
            p.fit(sc[0], f, sc[1], SMat.BOOKSHELF);
            p.fit(sc[0], f + 1, sc[1], SMat.BOOKSHELF);
            p.fit(cx, f + 4, cz, SMat.LANTERN, 0, 0);
            for (int[] cr : q.crates()) p.fit(cr[0], cr[1], cr[2], SMat.BARREL, 0, 0);
        }

        // Railing along the edge of the raised deck, and a ladder up at each end of the arc.
        for (int i = 0; i < 2; i++) {
            Pen p = i == 0 ? west : east;
            double from = i == 0 ? 92 : 272, to = i == 0 ? 178 : 358;
            for (int x = -98; x <= 98; x++)
                for (int z = -98; z <= 98; z++) {
                    double r = Math.sqrt(x * x + (double) z * z);
                    double deg = ang(x, z);
                    // Only edge cells at radius 84–84.9 on the raised deck with air above get
                    // bars.
                    if (inArc(deg, from, to) && r >= 84 && r <= 84.9
                            && (p.mat(x, 5, z) == SMat.DECK || p.mat(x, 5, z) == SMat.HULL_GREY)
                            && p.mat(x, 6, z) == SMat.AIR)
                        p.fit(x, 6, z, SMat.IRON_BARS, 0, 0);
                }
            for (double want : new double[]{from + 1.5, to - 1.5}) {
                // From revision 3 the ladder position is searched for. Older revisions use the
                // fixed angle even if it lands on a wall or door.
                double deg = REV.get() >= 3 ? ladderSpot(p, want, from, to) : want;
                double rad = Math.toRadians(deg);
                int x = (int) Math.round(84.0 * Math.cos(rad));
                int z = (int) Math.round(84.0 * Math.sin(rad));
                // The ladder faces the main axis of the radius through it.
                int dir = Math.abs(Math.cos(rad)) >= Math.abs(Math.sin(rad)) ? (x > 0 ? 2 : 3) : (z > 0 ? 0 : 1);
                for (int y = 0; y <= 5; y++)
                    p.fit(x, y, z, SMat.LADDER, dir, 0);
                // Clears the hatch cell before the trapdoor, so a dead stage still has a way up.
                p.raw(x, 6, z, SMat.AIR);
                p.fit(x, 6, z, SMat.TRAPDOOR, dir, 0x400);
            }
        }
    }

    /// The angle nearest `want`, inside the arc, where a ladder can climb: every cell of the
    /// column is air (or ladder) with solid wall behind it that is not a door, and no iron door
    /// stands beside it. Falls back to `want` if no such spot is found.
    private static double ladderSpot(Pen p, double want, double from, double to) {
        // Steps out from `want` in 0.5° steps, trying + before −, up to ±8°. Angles within 0.2° of
        // either arc end are skipped.
        for (int k = 0; k <= 16; k++)
            for (int sgn = 1; sgn >= -1; sgn -= 2) {
                double deg = want + sgn * 0.5 * k;
                if (deg <= from + 0.2 || deg >= to - 0.2) continue;
                double rad = Math.toRadians(deg);
                int x = (int) Math.round(84.0 * Math.cos(rad));
                int z = (int) Math.round(84.0 * Math.sin(rad));
                int dir = Math.abs(Math.cos(rad)) >= Math.abs(Math.sin(rad)) ? (x > 0 ? 2 : 3) : (z > 0 ? 0 : 1);
                int bx = dir == 2 ? 1 : dir == 3 ? -1 : 0;
                int bz = dir == 0 ? 1 : dir == 1 ? -1 : 0;
                boolean ok = true;
                for (int y = 0; y <= 5 && ok; y++) {
                    SMat here = p.mat(x, y, z), behind = p.mat(x + bx, y, z + bz);
                    ok = (here == SMat.AIR || here == SMat.LADDER) && behind.solid() && behind != SMat.IRON_DOOR;
                    for (int[] dd : StationPlan.DIRS)
                        if (dd[1] == 0 && p.mat(x + dd[0], y, z + dd[2]) == SMat.IRON_DOOR) ok = false;
                }
                if (ok) return deg;
            }
        return want;
    }

    /// Closes the holes of repaired stages: every air cell tagged by a live stage that touches
    /// an empty cell is filled, except inside the portals, with the hull material most common
    /// among its neighbours.
    private static void seal(StationPlan.Grid g, Pen[] pens, List<StationPlan.Portal> portals) {
        // Salts index this table directly, so every pen's salt must be below 16.
        boolean[] dead = new boolean[16];
        for (Pen p : pens) dead[p.salt] = p.dead;
        List<int[]> out = new ArrayList<>();
        g.forEach((x, y, z, v) -> {
            if (StationPlan.mat(v) != SMat.AIR) return;
            int t = g.tagAt(x, y, z);
            // Tag 0 (breaches, or untagged cells) and any dead stage's cells are never sealed.
            if (t <= 0 || t >= dead.length || dead[t]) return;
            // Portals stay open.
            for (StationPlan.Portal pt : portals) {
                int[] b = pt.box();
                if (x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4] && z >= b[2] && z <= b[5]) return;
            }
            // Air next to an empty cell is a hole to space.
            for (int[] d : StationPlan.DIRS)
                if (g.get(x + d[0], y + d[1], z + d[2]) == 0) {
                    // Cells are collected first and filled afterwards. Filling during the scan
                    // would change the neighbours later cells see.
                    out.add(new int[]{x, y, z, t});
                    return;
                }
        });
        for (int[] c : out) {
            // Majority vote over the touching hull cells; grey hull if there are none.
            Map<SMat, Integer> n = new EnumMap<>(SMat.class);
            for (int[] d : StationPlan.DIRS) {
                SMat m = g.mat(c[0] + d[0], c[1] + d[1], c[2] + d[2]);
                if (m == SMat.HULL_WHITE || m == SMat.HULL_GREY || m == SMat.HULL_DARK || m == SMat.HULL_BLUE
                        || m == SMat.GLASS || m == SMat.DECK || m == SMat.HULL_WINDOW || m == SMat.TRUSS)
                    n.merge(m, 1, Integer::sum);
            }
            SMat best = SMat.HULL_GREY; int most = 0;
            // EnumMap iterates in enum order and only a strictly larger count replaces the leader,
            // so ties go to the material declared first.
            for (var e : n.entrySet()) if (e.getValue() > most) { most = e.getValue(); best = e.getKey(); }
            // The filled cell keeps the tag of the air it replaced.
            g.tag = (byte) c[3];
            g.set(c[0], c[1], c[2], best, 0, 0);
        }
    }

    /// Gardens: planting beds, a pond, trees on the middle bed, and lanterns.
    private static void gardens(Pen p) {
        // Beds, pond and grating paths on the ring floor.
        for (int x = -100; x <= 0; x++)
            for (int z = -100; z <= 0; z++) {
                double r = Math.sqrt(x * x + z * z);
                double deg = ang(x, z);
                if (!inArc(deg, 184, 222)) continue;
                // Beds lie only inside the tube at floor level, between radius 74 and 95.
                if (ellipse(r, 0) >= SHELL || r < 74 || r > 95) continue;
                int h = hash(x, 0, z, 21);
                boolean bed = Math.abs(r - 78) < 1.6 || Math.abs(r - 85) < 1.6 || Math.abs(r - 92) < 1.6;
                boolean pond = Math.abs(r - 85) < 1.6 && inArc(deg, 199, 207);
                if (pond) { p.fit(x, -1, z, SMat.WATER, 0, 0); p.raw(x, -2, z, SMat.HULL_DARK, 0, 0); }
                else if (bed) {
                    p.fit(x, -1, z, SMat.GRASS_BLOCK, 0, 0);
                    if ((h & 7) < 3) p.fit(x, 0, z, (h & 8) == 0 ? SMat.AZALEA : SMat.FLOWERING_AZALEA, 0, 0);
                    else if ((h & 7) == 3) p.fit(x, 0, z, SMat.MOSS, 0, 0);
                }
                else if (Math.abs(r - 81.5) < 0.6 || Math.abs(r - 88.5) < 0.6) p.fit(x, -1, z, SMat.GRATE, 0, 0); // grating paths
                // trees on the middle bed, away from the pond
                if (Math.abs(r - 85) < 0.5 && Math.floorMod((int) Math.round(deg), 9) == 0 && !pond) {
                    for (int y = 0; y <= 3; y++) p.fit(x, y, z, SMat.LOG, 0, 0);
                    for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++)
                            for (int y = 3; y <= 5; y++)
                                if (Math.abs(dx) + Math.abs(dz) + (y - 3) <= 3 && (dx != 0 || dz != 0 || y != 3))
                                    p.fit(x + dx, y, z + dz, SMat.LEAVES, 0, 0);
                }
            }

        // Lanterns near the inner wall.
        for (int k = 0; k < 4; k++) {
            double rad = Math.toRadians(188 + k * 10.5);
            int x = (int) Math.round(76.0 * Math.cos(rad)), z = (int) Math.round(76.0 * Math.sin(rad));
            p.fit(x, 0, z, SMat.LANTERN, 0, 0);
        }
    }

    /// Cantina: two rows of tables with benches, a bar counter, barrels behind it, and a jukebox.
    private static void cantina(Pen p) {
        // Tables: desk block, lantern, a seat on either side.
        for (int k = 0; k < 7; k++) {
            double deg = 229 + k * 6.2, rad = Math.toRadians(deg);
            for (int rr : new int[]{77, 84}) {
                int x = (int) Math.round(rr * Math.cos(rad)), z = (int) Math.round(rr * Math.sin(rad));
                p.fit(x, 0, z, SMat.DESK, 0, 0);
                p.fit(x, 1, z, SMat.LANTERN, 0, 0);
                int ox = (int) Math.round(Math.cos(rad)), oz = (int) Math.round(Math.sin(rad));
                // Seats sit one block to either side of the table, across the radius, each facing
                // it.
                p.fit(x + oz, 0, z - ox, SMat.SEAT, oz != 0 ? (oz > 0 ? 2 : 3) : (ox > 0 ? 1 : 0), 0);
                p.fit(x - oz, 0, z + ox, SMat.SEAT, oz != 0 ? (oz > 0 ? 3 : 2) : (ox > 0 ? 0 : 1), 0);
            }
        }
        // Bar counter and the barrel wall behind it.
        for (int x = -100; x <= 0; x++)
            for (int z = -100; z <= 0; z++) {
                double r = Math.sqrt(x * x + z * z);
                double deg = ang(x, z);
                if (!inArc(deg, 230, 266)) continue;
                if (Math.abs(r - 90) < 0.6) { p.fit(x, 0, z, SMat.DESK, 0, 0); p.fit(x, 1, z, SMat.DESK_SLAB, 0, 0); }
                if (Math.abs(r - 93) < 0.6 && Math.floorMod((int) Math.round(deg), 3) == 0) {
                    p.fit(x, 0, z, (hash(x, 0, z, 31) & 1) == 0 ? SMat.BARREL : SMat.SMOKER, 0, 0);
                    p.fit(x, 1, z, SMat.BARREL, 0, 0);
                }
                if (Math.abs(r - 90) < 0.6 && Math.floorMod((int) Math.round(deg), 6) == 0)
                    p.fit(x, 4, z, SMat.LANTERN, 0, 0);
            }
        // Jukebox with a carpet beside it.
        double rad = Math.toRadians(248);
        p.fit((int) Math.round(75.0 * Math.cos(rad)), 0, (int) Math.round(75.0 * Math.sin(rad)), SMat.JUKEBOX, 0, 0);
        p.fit((int) Math.round(75.0 * Math.cos(rad)), 0, (int) Math.round(75.0 * Math.sin(rad)) + 1, SMat.BLUE_CARPET, 0, 0);
    }

    /// Lounge: a carpet band, bookshelves along the outer wall, seats along the inner wall, and
    /// an enchanting table between two lecterns.
    private static void lounge(Pen p) {
        for (int x = 0; x <= 100; x++)
            for (int z = 0; z <= 100; z++) {
                double r = Math.sqrt(x * x + z * z);
                double deg = ang(x, z);
                if (!inArc(deg, 4, 42)) continue;
                if (Math.abs(r - 80) < 2) p.fit(x, 0, z, SMat.BLUE_CARPET, 0, 0);
                if (Math.abs(r - 93) < 0.6 && Math.floorMod((int) Math.round(deg), 2) == 0) {
                    p.fit(x, 0, z, SMat.BOOKSHELF, 0, 0);
                    p.fit(x, 1, z, SMat.BOOKSHELF, 0, 0);
                }
                if (Math.abs(r - 77) < 0.6 && Math.floorMod((int) Math.round(deg), 4) == 0) {
                    int ox = (int) Math.round(Math.cos(Math.toRadians(deg))), oz = (int) Math.round(Math.sin(Math.toRadians(deg)));
                    p.fit(x, 0, z, SMat.SEAT, Math.abs(ox) >= Math.abs(oz) ? (ox > 0 ? 3 : 2) : (oz > 0 ? 1 : 0), 0);
                }
            }
        // Tables in the middle of the arc.
        double rad = Math.toRadians(23);
        int cx = (int) Math.round(84.0 * Math.cos(rad)), cz = (int) Math.round(84.0 * Math.sin(rad));
        p.fit(cx, 0, cz, SMat.ENCHANTING_TABLE, 0, 0);
        p.fit(cx + 2, 0, cz, SMat.LECTERN, 2, 0);
        p.fit(cx - 2, 0, cz, SMat.LECTERN, 3, 0);
        p.fit(cx, 0, cz + 3, SMat.JUKEBOX, 0, 0);
    }

    /// Medbay: six bunk pairs with brewing stands, and three cauldron stations.
    private static void medbay(Pen p) {
        for (int k = 0; k < 6; k++) {
            double rad = Math.toRadians(50 + k * 7);
            int x = (int) Math.round(90.0 * Math.cos(rad)), z = (int) Math.round(90.0 * Math.sin(rad));
            p.fit(x, 0, z, SMat.BUNK, 0, 0);
            p.fit(x, 1, z, SMat.BUNK_CARPET, 0, 0);
            int ox = (int) Math.round(Math.cos(rad)), oz = (int) Math.round(Math.sin(rad));
            p.fit(x - ox, 0, z - oz, SMat.BUNK, 0, 0);
            p.fit(x - ox, 1, z - oz, SMat.BUNK_CARPET, 0, 0);
            p.fit(x + oz, 0, z - ox, SMat.BREWING_STAND, 0, 0);
            p.fit(x, 4, z, SMat.LANTERN, 0, 0);
        }
        // Cauldron stations with a tank, a green light and a chest.
        for (int k = 0; k < 3; k++) {
            double rad = Math.toRadians(55 + k * 12);
            int x = (int) Math.round(77.0 * Math.cos(rad)), z = (int) Math.round(77.0 * Math.sin(rad));
            p.fit(x, 0, z, SMat.CAULDRON, 0, 0);
            p.fit(x + 1, 0, z, SMat.TANK_GLASS, 0, 0);
            p.fit(x + 1, 1, z, SMat.TANK_GLASS, 0, 0);
            p.fit(x + 1, 2, z, SMat.GREEN_LIGHT, 0, 0);
            p.fit(x - 1, 0, z, SMat.CHEST, 1, 0);
        }
    }

    /// Spokes: straight corridors from the hub out to the ring, with frames near both ends.
    private static void spokes(Pen west, Pen east) {
        for (int d = 0; d < 4; d++) {
            Pen p = (d == 2 || d == 0) ? west : east;
            corridor(p, d, 21, 72, 0);
            // frames around the corridor near both ends
            for (int along : new int[]{23, 65}) {
                for (int k = 0; k <= 1; k++)
                    for (int a = -4; a <= 4; a++)
                        for (int y = -2; y <= 5; y++) {
                            if (Math.abs(a) != 4 && y != -2 && y != 5) continue;
                            p.set(px(d, along + k, a), y, pz(d, along + k, a), SMat.HULL_GREY);
                        }
            }
        }
    }

    /// A walkable corridor: floor, white ceiling, grey walls, light strips, windows along three of every six blocks.
    private static void corridor(Pen p, int d, int a0, int a1, int f) {
        for (int along = a0; along <= a1; along++) {
            for (int a = -3; a <= 3; a++)
                for (int y = f - 2; y <= f + 4; y++) {
                    int x = px(d, along, a), z = pz(d, along, a);
                    boolean wall = Math.abs(a) == 3, floor = y == f - 1, roof = y == f + 4, under = y == f - 2;
                    if (under) p.set(x, y, z, (a == 0) ? SMat.GLOW_STRIP : SMat.HULL_DARK);
                    else if (roof) p.set(x, y, z, (a == 0) ? SMat.GLOW_STRIP : (Math.abs(a) == 2 ? SMat.HULL_GREY : SMat.HULL_WHITE));
                    else if (floor) p.set(x, y, z, wall ? SMat.HULL_GREY : SMat.DECK);
                    else if (wall) {
                        boolean win = (y == f + 1 || y == f + 2) && Math.floorMod(along, 6) < 3;
                        p.set(x, y, z, win ? SMat.HULL_WINDOW : (y == f ? SMat.HULL_DARK : SMat.HULL_GREY));
                    } else p.air(x, y, z, x, y, z);
                }
            if (Math.floorMod(along, 6) == 4) p.set(px(d, along, 0), f + 4, pz(d, along, 0), SMat.PANEL_LIGHT);
        }
    }

    /// Piers east and west of the ring: a corridor out to a ring frame with a field across it,
    /// from revision 3 a docking port, and a hulk parked on each side.
    private static void piers(Pen west, Pen east, List<int[]> breaches) {
        for (int d : new int[]{3, 2}) {
            Pen p = d == 2 ? west : east;
            int a0 = 96, a1 = 146;
            corridor(p, d, a0, a1, 0);
            // clear the first blocks of the pier where it meets the ring
            for (int along = a0; along <= 100; along++)
                for (int a = -2; a <= 2; a++)
                    for (int y = 0; y <= 3; y++)
                        p.air(px(d, along, a), y, pz(d, along, a), px(d, along, a), y, pz(d, along, a));
            // ring frame at the far end
            for (int k = -1; k <= 1; k++)
                for (int a = -8; a <= 8; a++)
                    for (int y = -7; y <= 9; y++) {
                        double rr = Math.sqrt(a * a + (y - 1) * (y - 1));
                        if (rr < 6 || rr > 8) continue;
                        boolean lit = k == 0 && rr > 7.2 && (a == 0 || y == 1 || Math.abs(a) == Math.abs(y - 1));
                        p.set(px(d, a1 + 1 + k, a), y, pz(d, a1 + 1 + k, a), lit ? SMat.GLOW_STRIP : SMat.HULL_GREY);
                    }
            // field across the corridor end
            for (int a = -1; a <= 1; a++)
                for (int y = 0; y <= 2; y++)
                    p.raw(px(d, a1 + 1, a), y, pz(d, a1 + 1, a), SMat.FIELD, d, 0);

            // The dock comes after the field, and from revision 3 its end wall overwrites the
            // field.
            if (REV.get() >= 3) dock(p, d, a1);

            // hulks parked on either side
            for (int s = -1; s <= 1; s += 2) {
                int c0 = s * 12;
                hulk(p, d, a0 + 22, c0 + s * 6, s);
                // truss walkways out to the hulk
                for (int k = 0; k <= 8; k++) {
                    p.set(px(d, a0 + 30, s * (3 + k)), 1, pz(d, a0 + 30, s * (3 + k)), SMat.TRUSS);
                    p.set(px(d, a0 + 20, s * (3 + k)), 1, pz(d, a0 + 20, s * (3 + k)), SMat.TRUSS);
                }
            }
            if (p.dead) {
                breaches.add(new int[]{px(d, a0 + 12, 3), 2, pz(d, a0 + 12, 3), 3});
                breaches.add(new int[]{px(d, a0 + 38, -3), 1, pz(d, a0 + 38, -3), 3});
            }
        }
    }

    /// The docking port at the pier end: a field window in a hazard frame, and a door with
    /// buttons on both sides a few blocks inside.
    private static void dock(Pen p, int d, int a1) {
        // The end wall with its field window (scorched in a dead stage).
        int end = a1 + 1, inner = a1 - 5;
        for (int a = -3; a <= 3; a++)
            for (int y = -2; y <= 4; y++) {
                int x = px(d, end, a), z = pz(d, end, a);
                if (Math.abs(a) <= 1 && y >= 0 && y <= 2)            // the field window
                    p.raw(x, y, z, p.dead ? SMat.HULL_SCORCHED : SMat.FIELD, d, 0);
                else p.raw(x, y, z,
                        (a == 0 || y == 1) && Math.abs(a) <= 2 && y >= -1 && y <= 3 ? SMat.HAZARD : SMat.HULL_DARK);
            }
        // Inner wall across the corridor.
        for (int a = -2; a <= 2; a++)
            for (int y = 0; y <= 3; y++) {
                int x = px(d, inner, a), z = pz(d, inner, a);
                p.raw(x, y, z,
                        y == 2 && a == 0 ? SMat.PANEL_LIGHT : SMat.HULL_GREY);
            }
        // The door through it, with a button on each side.
        p.raw(px(d, inner, 0), 0, pz(d, inner, 0), SMat.IRON_DOOR, d, 0);
        p.raw(px(d, inner, 0), 1, pz(d, inner, 0), SMat.IRON_DOOR, d, 0x400);
        p.raw(px(d, inner + 1, 1), 1, pz(d, inner + 1, 1), SMat.BUTTON, d, 0);
        p.raw(px(d, inner - 1, 1), 1, pz(d, inner - 1, 1), SMat.BUTTON, back(d), 0);
        p.set(px(d, a1 - 1, 0), 4, pz(d, a1 - 1, 0), SMat.PANEL_LIGHT);
    }

    /// A parked hulk, 21 blocks long from `a0`, centred `c0` across the pier.
    private static void hulk(Pen p, int d, int a0, int c0, int side) {
        // Hull tapering towards both ends, scorched in a dead stage.
        for (int a = 0; a <= 20; a++) {
            // Width grows from 2 at the nose, is capped at 5, and narrows toward the tail: at a =
            // 20 it is 2.
            int hw = Math.min(5, Math.min(2 + a, 1 + (20 - a) / 2 + 1));
            int hh = Math.max(1, hw - 2);
            for (int c = -hw; c <= hw; c++)
                for (int y = 1 - hh; y <= 1 + hh; y++) {
                    boolean edge = Math.abs(c) == hw || y == 1 - hh || y == 1 + hh;
                    SMat m = !edge ? SMat.HULL_DARK
                            : p.dead ? (((hash(a, y, c, 41) & 3) == 0) ? SMat.HULL_SCORCHED : SMat.HULL_GREY)
                            : (y == 1 + hh ? SMat.HULL_WHITE : SMat.HULL_GREY);
                    if (a >= 15 && a <= 18 && y == 1 + hh && Math.abs(c) <= 1) m = SMat.GLASS; // canopy
                    if (a == 0 && Math.abs(c) <= 2 && Math.abs(y - 1) <= 1) m = p.dead ? SMat.HULL_SCORCHED : SMat.RED_LIGHT;
                    p.set(px(d, a0 + a, c0 + c), y, pz(d, a0 + a, c0 + c), m);
                }
            // Fin stubs sweeping out on both sides.
            if (a >= 6 && a <= 10) {
                // The fins run outward one block per step from a = 6 to 10, mirrored across the
                // hulk.
                p.set(px(d, a0 + a, c0 + 6 * side + side * (a - 6)), 1, pz(d, a0 + a, c0 + 6 * side + side * (a - 6)), SMat.HULL_GREY);
                p.set(px(d, a0 + a, c0 - 6 * side - side * (a - 6)), 1, pz(d, a0 + a, c0 - 6 * side - side * (a - 6)), SMat.HULL_GREY);
            }
        }
    }

    /// Diagonal struts from the spindle to the ring: trusses below, lit grey beams above.
    private static void struts(Pen lower, Pen upper) {
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                double c = Math.cos(Math.toRadians(45));
                if (sz > 0)
                    line(lower, sx * 28, -14, 30,
                            (int) Math.round(sx * 78 * c), -5, (int) Math.round(sz * 78 * c), 1, SMat.TRUSS);
                else
                    line(lower, sx * 8, -26, sz * 8,
                            (int) Math.round(sx * 78 * c), -5, (int) Math.round(sz * 78 * c), 1, SMat.TRUSS);
                line(upper, sx * 9, 62, sz * 9,
                        (int) Math.round(sx * 76 * c), 14, (int) Math.round(sz * 76 * c), 1, SMat.HULL_GREY);
                line(upper, sx * 9, 63, sz * 9,
                        (int) Math.round(sx * 76 * c), 15, (int) Math.round(sz * 76 * c), 0, SMat.GLOW_STRIP);
            }
    }

    private static void line(Pen p, int x0, int y0, int z0, int x1, int y1, int z1, int t, SMat m) {
        int n = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        for (int i = 0; i <= n; i++) {
            // Steps along the dominant axis; if both ends are the same point, n is 0 and i/n
            // divides by zero.
            int x = x0 + Math.round((float) (x1 - x0) * i / n);
            int y = y0 + Math.round((float) (y1 - y0) * i / n);
            int z = z0 + Math.round((float) (z1 - z0) * i / n);
            for (int dx = -t; dx <= t; dx++)
                for (int dy = -t; dy <= t; dy++)
                    for (int dz = -t; dz <= t; dz++)
                        if (p.mat(x + dx, y + dy, z + dz) == SMat.NONE) p.set(x + dx, y + dy, z + dz, m);
        }
    }

    /// The spire: the lab deck and the bridge deck on the spindle, radiator fins between them,
    /// and the observatory dome on top.
    private static void spireDecks(Pen spire, Pen dome, List<int[]> breaches) {
        deck(spire, 40, 20, 7, 41, 43, 8, true);      // labs
        deck(spire, 80, 24, 8, 81, 85, 10, false);    // bridge
        research(spire);
        bridge(spire);
        // Radiator fins on the spindle between the decks.
        for (int d = 0; d < 4; d++)
            for (int k = 11; k <= 22; k++) {
                int x = px(d, k, 0), z = pz(d, k, 0);
                // Fin height shrinks from 7 to 3 as k goes from 11 to 22.
                int h = 7 - (k - 10) / 3;
                for (int y = 61 - h; y <= 61 + h; y++)
                    spire.set(x, y, z, (k == 22 || Math.abs(y - 61) == h) ? SMat.HULL_BLUE : SMat.RADIATOR);
            }
        observatory(dome);
        // Breaches in dead stages: (cx, cy, cz, radius).
        if (spire.dead) {
            breaches.add(new int[]{20, 43, 4, 4});
            breaches.add(new int[]{-6, 84, -23, 5});
            breaches.add(new int[]{14, 88, 14, 4});
        }
        if (dome.dead) {
            breaches.add(new int[]{-8, 132, 8, 6});
            breaches.add(new int[]{10, 130, -6, 4});
        }
    }

    private static void deck(Pen p, int f, int R, int h, int w0, int w1, int m, boolean lab) {
        for (int x = -R - 1; x <= R + 1; x++)
            for (int z = -R - 1; z <= R + 1; z++) {
                double r = Math.sqrt(x * x + (double) z * z);
                if (r > R + 0.5) continue;
                double deg = ang(x, z);
                // m is the mullion spacing in degrees, so it must be non-zero.
                boolean mullion = Math.abs(((deg + m / 2.0) % m) - m / 2.0) * r * Math.PI / 180 < 0.75;
                if (r > R - 1.0) {   // outer wall with a window band
                    for (int y = f - 2; y <= f + h + 1; y++) {
                        boolean win = !mullion && y >= w0 && y <= w1;
                        p.set(x, y, z, (y == f - 2 || y == f + h + 1) ? SMat.HULL_WHITE : win ? SMat.HULL_WINDOW : (y == w1 + 1 ? SMat.HULL_BLUE : SMat.HULL_GREY));
                    }
                } else {
                    p.set(x, f - 2, z, SMat.HULL_DARK);
                    p.set(x, f - 1, z, (int) r == R - 6 ? SMat.GLOW_STRIP : SMat.DECK);
                    p.air(x, f, z, x, f + h - 1, z);
                    boolean light = ((int) r == R - 4 || (int) r == R / 2) && Math.floorMod((int) Math.round(deg), 15) == 0;
                    p.set(x, f + h, z, light ? SMat.PANEL_LIGHT : SMat.HULL_GREY);
                }
            }
        // Up to (R − 10)/2 stepped shells are drawn, and none has a radius below 10.
        for (int k = 1; k <= (R - 10) / 2; k++) {
            int rb = R - 2 * k;
            if (rb < 10) break;
            ringShell(p, f - 2 - k, rb - 2, rb, SMat.HULL_DARK, k % 3 == 0 ? SMat.GLOW_STRIP : null);
            ringShell(p, f + h + 1 + k, rb - 2, rb, SMat.HULL_WHITE, k % 3 == 2 ? SMat.HULL_BLUE : null);
        }
        if (lab) for (int d = 0; d < 4; d++) { // masts on the lab deck's roof
            int x = px(d, R - 6, 0), z = pz(d, R - 6, 0);
            p.box(x, f + h + 1, z, x, f + h + 8, z, SMat.HULL_DARK);
            p.set(x, f + h + 9, z, SMat.END_ROD);
        }
    }

    private static void research(Pen p) {
        int f = 40;
        for (int d = 0; d < 4; d++) {
            for (int a = -6; a <= 6; a += 2) {
                p.fit(px(d, 14, a), f, pz(d, 14, a), SMat.DESK, 0, 0);
                p.fit(px(d, 14, a + 1), f, pz(d, 14, a + 1), SMat.DESK_SLAB, 0, 0);
                p.fit(px(d, 13, a), f, pz(d, 13, a), SMat.SEAT, d, 0);
            }
            p.fit(px(d, 16, 0), f, pz(d, 16, 0), SMat.LECTERN, back(d), 0);
            int x = px(d, 8, 5), z = pz(d, 8, 5);
            p.fit(x, f, z, SMat.COPPER, 0, 0);
            p.fit(x, f + 1, z, SMat.TANK_GLASS, 0, 0);
            p.fit(x, f + 2, z, SMat.TANK_GLASS, 0, 0);
            p.fit(x, f + 3, z, SMat.GREEN_LIGHT, 0, 0);
            p.fit(px(d, 8, -5), f, pz(d, 8, -5), d % 2 == 0 ? SMat.CARTOGRAPHY_TABLE : SMat.ENCHANTING_TABLE, 0, 0);
            p.fit(px(d, 10, -5), f, pz(d, 10, -5), SMat.BOOKSHELF, 0, 0);
            p.fit(px(d, 10, -5), f + 1, pz(d, 10, -5), SMat.BOOKSHELF, 0, 0);
        }
    }

    private static void bridge(Pen p) {
        int f = 80;
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++) {
                double r = Math.sqrt(x * x + (double) z * z);
                double deg = ang(x, z);
                if (Math.abs(r - 18) < 0.6 && Math.floorMod((int) Math.round(deg), 4) != 0) {
                    p.fit(x, f, z, SMat.DESK, 0, 0);
                    if (Math.floorMod((int) Math.round(deg), 4) == 2) p.fit(x, f + 1, z, SMat.DESK_SLAB, 0, 0);
                } else if (Math.abs(r - 16.5) < 0.6 && Math.floorMod((int) Math.round(deg), 8) == 0) {
                    int ox = (int) Math.round(Math.cos(Math.toRadians(deg))), oz = (int) Math.round(Math.sin(Math.toRadians(deg)));
                    p.fit(x, f, z, SMat.SEAT, Math.abs(ox) >= Math.abs(oz) ? (ox > 0 ? 3 : 2) : (oz > 0 ? 1 : 0), 0);
                }
                if (Math.abs(r - 11) < 0.5) p.set(x, f - 1, z, SMat.HULL_BLUE);
            }
        // Command seat and desk, and a beacon.
        p.set(0, f - 1, -8, SMat.HULL_BLUE);
        p.fit(0, f, -8, SMat.SEAT, 0, 0);
        p.fit(0, f, -12, SMat.DESK, 0, 0);
        p.fit(-1, f, -12, SMat.DESK_SLAB, 0, 0);
        p.fit(1, f, -12, SMat.DESK_SLAB, 0, 0);
        p.fit(0, f + 1, -12, SMat.GLASS, 0, 0);
        p.fit(0, f + 2, -12, SMat.END_ROD, 0, 0);
        p.fit(0, f, 8, SMat.BEACON, 0, 0);
        p.fit(0, f + 1, 8, SMat.GLASS, 0, 0);
    }

    /// Observatory: a ribbed glass dome with a copper telescope, seats and lamps, and a mast on top.
    private static void observatory(Pen p) {
        int f = 120, R = 16;
        for (int x = -R - 1; x <= R + 1; x++)
            for (int z = -R - 1; z <= R + 1; z++) {
                double r = Math.sqrt(x * x + (double) z * z);
                if (r > R + 0.5) continue;
                p.set(x, f - 3, z, SMat.HULL_DARK);
                p.set(x, f - 2, z, r > R - 1 ? SMat.GLOW_STRIP : SMat.HULL_GREY);
                p.set(x, f - 1, z, ((int) r == 6 || (int) r == 12) ? SMat.HULL_BLUE : SMat.DECK);
                double deg = ang(x, z);
                boolean rib = Math.abs(((deg + 22.5) % 45) - 22.5) * r * Math.PI / 180 < 0.75;
                for (int y = f; y <= f + R + 1; y++) {
                    double d = Math.sqrt((double) x * x + (double) z * z + (double) (y - f) * (y - f));
                    if (d > R + 0.5) continue;
                    if (d > R - 1) p.set(x, y, z, (rib || y == f) ? SMat.HULL_GREY : SMat.GLASS);
                    else p.air(x, y, z, x, y, z);
                }
            }
        for (int k = 1; k <= 3; k++)
            ringShell(p, f - 3 - k, R - 2 * k - 2, R - 2 * k, SMat.HULL_DARK, k == 2 ? SMat.GLOW_STRIP : null);
        for (int k = 0; k <= 3; k++) p.fit(8, f + k, -8, SMat.COPPER, 0, 0); // telescope stand
        for (int k = 1; k <= 5; k++) p.fit(8 + k, f + 3 + k / 2, -8 - k, SMat.COPPER, 0, 0);
        p.fit(14, f + 6, -14, SMat.END_ROD, 0, 0);
        p.fit(6, f, -8, SMat.LECTERN, 3, 0); p.fit(8, f, -6, SMat.LECTERN, 0, 0);
        p.fit(-8, f, 8, SMat.BEACON, 0, 0); p.fit(-8, f + 1, 8, SMat.GLASS, 0, 0);
        for (int d = 0; d < 4; d++) { p.fit(px(d, 11, 0), f, pz(d, 11, 0), SMat.SEAT, back(d), 0); p.fit(px(d, 12, 0), f, pz(d, 12, 0), SMat.FLOOR_LAMP, 0, 0); }
        // Mast on top of the dome: a thick base, a thin mast, a radiator disc, and lights.
        int top = f + R + 2;
        p.box(-1, top, -1, 1, top + 6, 1, SMat.HULL_DARK);
        p.box(0, top + 7, 0, 0, top + 24, 0, SMat.HULL_DARK);
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++) {
                double r = Math.sqrt(x * x + (double) z * z);
                if (r <= 5.4) p.set(x, top + 14, z, r > 4.4 ? SMat.HULL_GREY : SMat.RADIATOR);
            }
        p.set(0, top + 15, 0, SMat.END_ROD);
        p.set(0, top + 25, 0, SMat.LIGHT);
        p.set(0, top + 20, 0, SMat.RED_LIGHT);
    }

    /// The lift shaft up the spindle: a 7x7 column with a landing at every deck, a lift pad
    /// where `mask` has a stop, a ladder with a trapdoor at each landing, and openings on all
    /// four sides at each deck.
    private static void shaft(Pen p, int mask, int repaired) {
        int bottom = -59, top = 122;
        List<int[]> stops = MegaStation.liftStops(mask);
        Set<Integer> landing = new HashSet<>();
        Set<Integer> pads = new HashSet<>();
        for (int f : new int[]{-58, -34, 0, 40, 80, 120})
            landing.add(f - 1);
        for (int[] s : stops) pads.add(s[1] - 1);
        for (int y = bottom; y <= top; y++)
            for (int x = -3; x <= 3; x++)
                for (int z = -3; z <= 3; z++) {
                    boolean wall = Math.abs(x) == 3 || Math.abs(z) == 3;
                    if (wall) {
                        boolean corner = Math.abs(x) == 3 && Math.abs(z) == 3;
                        boolean slit = (x == 0 || z == 0) && Math.floorMod(y, 4) == 1;
                        p.raw(x, y, z, corner ? SMat.HULL_DARK : (slit ? SMat.HULL_WINDOW : SMat.HULL_GREY));
                    } else if (landing.contains(y)) {
                        // At each landing the ladder opens through (−2, −2) except at the bottom
                        // landing.
                        boolean hatch = x == -2 && z == -2 && y > bottom;   // ladder opening
                        // A lift pad goes only at a landing that also has a stop; without one the
                        // centre stays dark hull.
                        p.raw(x, y, z, (x == 0 && z == 0) ? (pads.contains(y) ? SMat.LIFT : SMat.HULL_DARK)
                                : (hatch ? SMat.AIR : SMat.DECK));
                    } else p.raw(x, y, z, SMat.AIR);
                }
        // Cap over the top.
        p.box(-3, top + 1, -3, 3, top + 1, 3, SMat.HULL_GREY);
        p.set(0, top + 1, 0, SMat.PANEL_LIGHT);
        // Ladder the full height, with a trapdoor at every landing.
        for (int y = bottom + 1; y <= top - 1; y++)
            if (landing.contains(y)) p.raw(-2, y, -2, SMat.TRAPDOOR, 1, 0x400);
            else p.raw(-2, y, -2, SMat.LADDER, 1, 0);
        // Openings on all four sides at each deck, with a light above that is only lit when
        // stage 0 is repaired.
        for (int f : new int[]{-58, -34, 0, 40, 80, 120})
            for (int d = 0; d < 4; d++) {
                for (int a = -1; a <= 1; a++)
                    for (int y = f; y <= f + 2; y++)
                        p.raw(px(d, 3, a), y, pz(d, 3, a), SMat.AIR);
                boolean lit = MegaStation.has(repaired, 0);
                p.raw(px(d, 3, 0), f + 3, pz(d, 3, 0), lit ? SMat.PANEL_LIGHT : SMat.HULL_GREY);
            }
    }

    /// Blasts a sphere of radius `r` to air, with a partly scorched shell around it. The lift and
    /// the station computer are left alone.
    private static void breach(StationPlan.Grid g, int cx, int cy, int cz, int r) {
        int rr = r + 2;
        for (int x = cx - rr; x <= cx + rr; x++)
            for (int y = cy - rr; y <= cy + rr; y++)
                for (int z = cz - rr; z <= cz + rr; z++) {
                    double d = Math.sqrt((x - cx) * (double) (x - cx) + (y - cy) * (double) (y - cy) + (z - cz) * (double) (z - cz));
                    SMat m = g.mat(x, y, z);
                    // Empty cells, air, the lift and the station computer are skipped, so a breach
                    // never creates blocks in open space and never harms those two.
                    if (m == SMat.NONE || m == SMat.AIR || m == SMat.LIFT || m == SMat.STATION_COMPUTER) continue;
                    if (d <= r) g.set(x, y, z, SMat.AIR);
                    else if (d <= rr && m.solid() && m != SMat.GLASS && m != SMat.HULL_WINDOW && ((hash(x, y, z, 51) & 3) != 0)) g.set(x, y, z, SMat.HULL_SCORCHED);
                }
    }
}
