/*
 * Generates the outer ring of a city laid out around the point (5376, -5936). The ground method
 * draws one surface column at a time and chooses by radius between the district paving and rail
 * below 1000, the city wall from 1000 to 1024, the moat from 1024 to 1066, and the cladded edge
 * and road beyond. The nested Piece classes are buildings. Each build writes only the part of its
 * bounds that falls inside the 16-by-16 window of the given buffer, and each solids method adds
 * coarse shapes for the same building. The plan method walks the 32 arcs, adds one Far piece per
 * arc, and uses the shared Random to fill five rows of lots, place floating discs and scatter
 * pedestrians.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.world.realm.RealmNoise;

import java.util.List;
import java.util.Random;

import static com.melmelix.quantum.realm.chronopolis.CM.AIR;
import static com.melmelix.quantum.realm.chronopolis.CM.AMBER;
import static com.melmelix.quantum.realm.chronopolis.CM.BLACKSTONE;
import static com.melmelix.quantum.realm.chronopolis.CM.BRONZE;
import static com.melmelix.quantum.realm.chronopolis.CM.CHANNEL;
import static com.melmelix.quantum.realm.chronopolis.CM.DARK;
import static com.melmelix.quantum.realm.chronopolis.CM.DEEP_BRICK;
import static com.melmelix.quantum.realm.chronopolis.CM.FILL;
import static com.melmelix.quantum.realm.chronopolis.CM.GLYPH;
import static com.melmelix.quantum.realm.chronopolis.CM.GRILLE;
import static com.melmelix.quantum.realm.chronopolis.CM.GRINDSTONE;
import static com.melmelix.quantum.realm.chronopolis.CM.HULL;
import static com.melmelix.quantum.realm.chronopolis.CM.LIGHT;
import static com.melmelix.quantum.realm.chronopolis.CM.LIGHT_OFF;
import static com.melmelix.quantum.realm.chronopolis.CM.RIM;
import static com.melmelix.quantum.realm.chronopolis.CM.ROAD;
import static com.melmelix.quantum.realm.chronopolis.CM.ROAD2;
import static com.melmelix.quantum.realm.chronopolis.CM.SLAB_BOT;
import static com.melmelix.quantum.realm.chronopolis.CM.STEEL;
import static com.melmelix.quantum.realm.chronopolis.CM.TRIM;
import static com.melmelix.quantum.realm.chronopolis.CM.WALL;
import static com.melmelix.quantum.realm.chronopolis.CM.WINDOW;
import static com.melmelix.quantum.realm.chronopolis.CM.WINDOW_DARK;
import static com.melmelix.quantum.realm.chronopolis.ChronoMega.LADDER;

/**
 * The outer ring of Chronopolis: its roads and rail, the city wall and the
 * moat beyond it, and the buildings placed between the rings.
 */
public final class ChronoOuter {
    private ChronoOuter() {}

    /**
     * One arc of the ring: 2π/32 ≈ 0.19635 rad. Spokes, arcs, the Far pieces and the lot rows all
     * step by this angle, and every fourth step meets an avenue.
     */
    static final double STEP = Math.PI * 2 / 32;

    /** Perpendicular distance from the nearest spoke. */
    static double spoke(double ux, double uz, double r) {
        // The angle is measured from π/2 and reduced by its nearest multiple of STEP, so the
        // residual is the angle to the nearest spoke line through the centre. Then
        // |sin(residual)|·r is the perpendicular distance to that line. For example, r = 800 and a
        // residual of 0.005 rad give about 4.0, which falls inside the spoke road (sp < 5.5) in
        // pave.
        double f = CM.wrap(Math.atan2(uz, ux) - Math.PI / 2);
        return Math.abs(Math.sin(f - Math.round(f / STEP) * STEP)) * r;
    }

    /**
     * Three bands, each 16 blocks wide, centred on 648, 784 and 912. The outer two share their
     * centres with the rail rings, so the rail decks stand over those ring roads.
     */
    static boolean ringRoad(double r) {
        return (r > 640 && r <= 656) || (r > 776 && r <= 792) || (r > 904 && r <= 920);
    }

    /** Rail stations: one on each side of every avenue, at both rail rings. */
    static final int[][] STATIONS = new int[32][];
    static {
        // The table holds 8 avenues × 2 rail rings × 2 sides, which fills all 32 slots in order.
        // Each entry is {x, z, ring}, and rail matches entries to the current ring through the
        // third element.
        int k = 0;
        for (int o = 0; o < 8; o++) {
            double[] d = ChronopolisPlan.avenueDir(o);
            for (int i = 0; i < 2; i++) {
                int ring = i == 0 ? 784 : 912;
                for (int side = -1; side <= 1; side += 2) {
                    // The station sits 7 blocks beyond the ring radius along the avenue direction
                    // (d[0], d[1]). It is then shifted 19 blocks to one side along the
                    // perpendicular (-d[1], d[0]), so each avenue gets one platform on each side.
                    STATIONS[k++] = new int[]{
                            5376 + (int) Math.round(d[0] * (ring + 7) - d[1] * side * 19.0),
                            -5936 + (int) Math.round(d[1] * (ring + 7) + d[0] * side * 19.0), ring};
                }
            }
        }
    }

    /** One surface column of the outer ring at (x, z). */
    static void ground(ChronoBuf b, int x, int z, double ux, double uz, double r, double ad, double f) {
        // Beyond 1066 only the road surface and headroom up to 74 are set. Cladding from -64 to 67
        // and a walkway rim are added only in the first 1.3 blocks past 1066, and only off the
        // avenue band (ad ≥ 11.5), which forms the outer lip of the moat.
        if (r > 1066) {
            b.column(x, z, 69, 74, AIR);
            b.set(x, 68, z, ad < 11.5 ? avenue(ad, r) : ROAD2);
            // floorMod(x + z, 9) == 0 picks one block in nine along diagonals, so the rim blocks
            // come out evenly spaced whatever the local angle.
            if (r < 1067.3 && ad >= 11.5) {
                for (int y = -64; y < 68; y++) b.set(x, y, z, ChronopolisPlan.clad(x, y, z, f, r));
                // The walkway rim, with a rim block every ninth position.
                b.set(x, 69, z, Math.floorMod(x + z, 9) == 0 ? RIM : TRIM);
            }
            return;
        }

        // The moat handles its own columns from -64 up to 74 and returns before the air and fill
        // below, so nothing above 74 is cleared there.
        if (r > 1024) { moat(b, x, z, r, ad, f); return; }

        // Air up to 255 and the fill from 65 to 67 are written before the wall branch. The avenue
        // span in wall writes only from 115 upward, so the clearing done here is what leaves the
        // gate passage open beneath it.
        b.column(x, z, 69, 255, AIR);
        b.column(x, z, 65, 67, FILL);

        // The wall band is 24 blocks wide, and wall centres its layout on 1012.
        if (r >= 1000) {                                     // the city wall
            b.set(x, 68, z, ad < 11.5 ? avenue(ad, r) : ROAD2);
            wall(b, x, z, r, ad, f);
            return;
        }

        // The first lamp row stands at ad ≈ 13, just past the avenue edge at 11.5, on every radius
        // that is a multiple of 32. The second stands at sp ≈ 6, just past the spoke edge at 5.5,
        // where r mod 48 is 24. This offset keeps spoke lamps halfway between the multiples of 48.
        // Both rows skip the ring roads.
        double sp = spoke(ux, uz, r);
        b.set(x, 68, z, pave(x, z, r, ad, sp, f));
        if (Math.abs(ad - 13) < 0.5 && Math.floorMod((int) Math.round(r), 32) == 0 && !ringRoad(r))
            ChronopolisPlan.lamp(b, x, z);
        else if (ad > 15.5 && Math.abs(sp - 6) < 0.5 && Math.floorMod((int) Math.round(r), 48) == 24 && !ringRoad(r))
            ChronopolisPlan.lamp(b, x, z);

        // rail runs last, so its pylons, decks and station shafts overwrite the paving and lamps
        // set just above.
        rail(b, x, z, ux, uz, r, f);
    }

    /**
     * Inside the avenue band there is a centre line under 0.6 that ChronopolisPlan.dash turns into
     * channel or trim segments. A trim line runs from about 6.45 to 7.55, and trim edges run from
     * 10.3 to 11.5. Everything else is road.
     */
    static short avenue(double ad, double r) {
        if (ad < 0.6) return ChronopolisPlan.dash(r) ? CHANNEL : TRIM;
        return Math.abs(ad - 7) < 0.55 || ad > 10.3 ? TRIM : ROAD;
    }

    /** Paving for the outer ring: avenues, ring roads, spoke roads, and a grid between. */
    static short pave(int x, int z, double r, double ad, double sp, double f) {
        if (ad < 11.5) return avenue(ad, r);

        // The centre c is picked from the band the radius falls in. For r = 790, c is 784 and dd
        // is 6, so the block is road. At dd > 6.8 it turns to the trim edge, leaving a block or so
        // before the band ends 8 from the centre.
        if (ringRoad(r)) {                                   // the ring roads, dashed down the middle
            double c = r > 904 ? 912 : r > 776 ? 784 : 648;
            double dd = Math.abs(r - c);
            return dd < 0.6 ? (ChronopolisPlan.dash(f * r) ? CHANNEL : TRIM)
                    : dd > 6.8 ? TRIM : ROAD;
        }
        // On the spoke centre line, floorMod((int) r, 16) < 2 marks 2 blocks in every 16 of radius
        // as channel. The rest of the centre line is trim, and sp > 4.4 gives the edge trim.
        if (sp < 5.5) {                                      // the spoke roads
            return sp < 0.6 ? (Math.floorMod((int) r, 16) < 2 ? CHANNEL : TRIM)
                    : sp > 4.4 ? TRIM : ROAD;                // the road edges
        }
        // Everything between roads falls on an 8×8 grid. The cx != cz test leaves the crossing
        // points, where both are 0, as plain trim. Channel appears on a line only where CM.h for
        // the 8×8 cell (x>>3, z>>3) is under 0.012 and ChronopolisPlan.dash also agrees.
        int cx = Math.floorMod(x, 8), cz = Math.floorMod(z, 8);
        if (cx == 0 || cz == 0) {                            // grid lines
            return CM.h(x >> 3, z >> 3, 80L) < 0.012 && cx != cz && ChronopolisPlan.dash(x + z)
                    ? CHANNEL : TRIM;
        }
        // Grid cells: grilles inside the middle rail ring, dark brick beyond it.
        return r < 776
                ? (CM.h(x >> 2, z >> 2, 82L) < 0.3 ? GRILLE : ROAD2)
                : (CM.h(x >> 2, z >> 2, 81L) < 0.5 ? ROAD2 : DEEP_BRICK);
    }

    static void rail(ChronoBuf b, int x, int z, double ux, double uz, double r, double f) {
        // Only columns within 17 blocks of a rail ring do anything here; the window covers the 3.6
        // deck half-width plus the station offset of 7 and platform radius 9, with a block spare
        // for the rounded station positions.
        int st = Math.abs(r - 784) < 17 ? 784 : Math.abs(r - 912) < 17 ? 912 : 0;
        // Columns more than 17 from both rail rings leave without touching anything.
        if (st == 0) return;
        double dr = Math.abs(r - st);

        boolean stop = false;
        // The search scans all 32 entries but keeps only those on the same ring within a 9-block
        // square. stop records whether the column lies on any round platform of radius 9 (px² +
        // pz² ≤ 81), not just the square.
        for (int[] stn : STATIONS) {                         // station platforms and their ladder shafts
            if (stn[2] != st || Math.abs(x - stn[0]) > 9 || Math.abs(z - stn[1]) > 9) continue;
            int px = x - stn[0], pz = z - stn[1];
            int ch = Math.max(Math.abs(px), Math.abs(pz));
            stop |= px * px + pz * pz <= 81;
            // The centre and its eight neighbours (Chebyshev distance ≤ 1) form a 3×3 shaft from
            // 69 to 98: a ladder in the middle and hull around it, with bronze every sixth level.
            // The early return keeps deck and train blocks out of the shaft.
            if (ch <= 1) {
                for (int y = 69; y <= 97; y++) {
                    // The doorway sits only on the +z neighbour (px == 0, pz == 1). It is open at
                    // 69–70 at ground level and at 95–96, the two levels just above the deck at
                    // 94.
                    boolean door = px == 0 && pz == 1 && (y <= 70 || (y > 94 && y <= 96));
                    b.set(x, y, z, ch == 0 ? LADDER : door ? AIR : ((y - 68) % 6 == 0 ? BRONZE : HULL));
                }
                b.set(x, 98, z, ch == 0 ? AMBER : TRIM);
                return;
            }
        }
        // Past here a column is either on the deck (dr ≤ 3.6) or on a platform beyond it.
        if (dr > 3.6 && !stop) return;

        // f·st turns the angle into a distance along the rail ring. The dashed centre line and the
        // parapet pattern use it so they keep a steady spacing in blocks.
        double arc = f * st;
        // Shifting the angle by half a STEP moves the zero crossings to midway between spokes, and
        // the same |sin|·r trick as in spoke measures the distance to that line. Where that
        // distance and dr are both under 2.6, a pylon fills 69 to 92 under the deck.
        if (dr <= 3.6) {
            // Support pylons midway between spokes.
            double ff = CM.wrap(f - Math.PI / 2 - ChronoOuter.STEP / 2);
            if (Math.abs(Math.sin(ff - Math.round(ff / STEP) * STEP)) * r < 2.6 && dr < 2.6)
                for (int y = 69; y <= 92; y++)
                    b.set(x, y, z, (y - 68) % 8 == 0 ? BRONZE
                            : Math.floorMod(x + z, 4) == 0 ? TRIM : HULL);
        }
        // The underside at 93 spans both the deck and any platform, with an amber dot on each 6×6
        // grid point.
        b.set(x, 93, z, Math.floorMod(x, 6) == 0 && Math.floorMod(z, 6) == 0 ? AMBER : DARK);
        // Platform columns beyond the deck get a ROAD2 floor at deck height and stop before any
        // rails or train.
        if (dr > 3.6) { b.set(x, 94, z, ROAD2); return; }

        // Because dr is a distance, the test |dr - 1.5| < 0.55 lays two steel rails, one on each
        // side of the centre line. The order of the tests puts the rails ahead of the dashed
        // centre and the edge trim.
        b.set(x, 94, z, Math.abs(dr - 1.5) < 0.55 ? STEEL
                : dr < 0.6 && ChronopolisPlan.dash(arc) ? CHANNEL
                : (dr > 2.6 ? TRIM : ROAD));
        // The parapet at 95 is left out wherever stop is set, which opens the deck edge onto the
        // platforms.
        if (dr > 2.6 && !stop) b.set(x, 95, z, Math.floorMod((int) Math.floor(arc), 12) == 0 ? RIM : TRIM);

        // A four-car train parked on every other avenue sector, alternating between the rings.
        double fv = CM.wrap(f - Math.PI / 2);
        // c is the nearest multiple of π/4 from the π/2 origin. along is the arc distance past
        // that line, minus 44, so a train starts 44 blocks past the line. A negative residual
        // gives a negative along and no train on that side.
        int c = (int) Math.round(fv / (Math.PI / 4));
        double along = (fv - c * (Math.PI / 4)) * st - 44;
        // The truncation is safe for the cast because cradle already excludes along < 0. Cars
        // repeat every 13 blocks and each is 12 long (loc < 12). For along in [0, 51), car 3
        // covers 39 to 51, so there are four cars with one-block gaps.
        int car = (int) (along / 13);
        // The parity term places trains on even c at ring 784 and on odd c at ring 912, so each
        // sector has a train on only one of the two rings.
        boolean cradle = along < 0 || along >= 51 || Math.floorMod(c + (st == 784 ? 0 : 1), 2) != 0;

        // A car is 4.2 wide (dr ≤ 2.1). Columns with dr ≤ 1.1 get only the floor at q = 1 and the
        // roof at q = 4, which leaves the inside hollow. The side columns build full walls.
        if (!cradle && dr <= 2.1) {
            double loc = along - car * 13;
            if (loc < 12) {
                // The nose is the first and last block of each car. Amber marks only the front of
                // car 0 and the rear of car 3, the two ends of the train.
                boolean nose = loc < 1 || loc >= 11, winSide = dr > 1.1;
                for (int y = 95; y <= 98; y++) {
                    int q = y - 94;
                    // Inner columns skip the middle levels unless they are on a nose, which closes
                    // each car's ends.
                    if (q != 1 && q != 4 && !nose && !winSide) continue;
                    if (q == 4) b.set(x, y, z, DARK);
                    else if (q == 1) b.set(x, y, z, TRIM);
                    else if (nose) b.set(x, y, z, (car == 0 && loc < 1) || (car == 3 && loc >= 11) ? AMBER : HULL);
                    else if (q == 3) b.set(x, y, z, (int) loc % 3 == 1 ? WINDOW : WINDOW_DARK);
                    else b.set(x, y, z, HULL);
                }
            }
        }
    }

    static void wall(ChronoBuf b, int x, int z, double r, double ad, double f) {
        // dr is measured from 1012, the middle of the 1000–1024 band. arc counts steps of 2 blocks
        // along the wall, and the pilasters, posts and field panels repeat on it.
        double dr = Math.abs(r - 1012);
        // floor keeps arc stepping evenly through negative angles, where a plain cast would round
        // toward zero.
        int arc = (int) Math.floor(f * r / 2);
        // Beyond ad 19.5 is plain wall. Between 13.5 and 19.5 stand the gate towers, and inside
        // 13.5 is the span over the avenue.
        if (ad > 19.5) {
            // The wall between avenues: 96 evenly spaced towers rise above it,
            // and a gallery passage runs along its base.
            double ti = (f + Math.PI) / (Math.PI * 2) * 96;
            // ti is the position in units of 1/96 of a turn. Its distance to the nearest whole
            // number, times the spacing 2πr/96 (about 66.2 blocks at r = 1012), gives the distance
            // in blocks to the nearest tower axis. Under 7 gives towers about 14 blocks wide.
            boolean tower = Math.abs(ti - Math.round(ti)) * (Math.PI * 2 * r / 96) < 7;
            // Towers reach 196 and the wall between them 164, which is also the top of the avenue
            // span and the Far wall solid.
            int top = 68 + (tower ? 128 : 96);
            // These thresholds leave about one block of facade on each face. Every column in
            // between is wall core.
            boolean outer = r > 1022.9, inner = r < 1001.1;
            for (int y = 69; y <= top; y++) {
                int q = y - 68;
                short m = DARK;
                // The top level has bronze on the faces and a dashed centre line on the walkway.
                // The facade rules that follow skip it.
                if (y == top) {
                    m = (outer || inner) ? BRONZE : dr < 0.6 && ChronopolisPlan.dash(f * r) ? CHANNEL : ROAD2;
                } else if (outer || inner) {
                    // Bands at q 90–91 are glyph on the outer face and trim on the inner. Window
                    // rows at q%8 == 4 get a lit share set by a CM.h threshold, 0.5 on towers and
                    // 0.22 on plain wall.
                    if (q == 90 || q == 91) m = outer ? GLYPH : TRIM;
                    else if (q % 8 == 0) m = TRIM;
                    else if (q % 16 == 12 && tower) m = BRONZE;
                    else if (q % 8 == 4) m = CM.h(arc / 2, q, 64L) < (tower ? 0.5 : 0.22) ? WINDOW : WINDOW_DARK;
                    else m = Math.floorMod(arc, 9) == 0 ? TRIM : (tower ? HULL : DARK);
                } else if (q <= 5 && dr <= 2.5) {
                    // The passage is 5 high and about 5 wide (dr ≤ 2.5). The ground floor set in
                    // ground at 68 is replaced below.
                    m = AIR;                                 // the gallery passage
                } else if (q <= 5 && dr <= 3.6) {
                    // The side walls of the gallery carry field panels at q 2–3 where arc mod 10
                    // is 5, halfway between the posts at arc mod 10 == 0.
                    m = (q == 2 || q == 3) && Math.floorMod(arc, 10) == 5 ? FIELD : HULL;
                }
                b.set(x, y, z, m);
            }
            // The floor is written after the loop, so it replaces the ROAD2 that ground put at 68.
            // Posts swap it for bronze. Their caps at 73, with grindstone at 72 toward the sides,
            // sit inside the passage headroom up to 73.
            if (dr <= 2.5) {
                // The gallery floor, with a post every tenth arc step.
                b.set(x, 68, z, dr < 0.6 ? (ChronopolisPlan.dash(f * r) ? CHANNEL : TRIM) : ROAD);
                if (Math.floorMod(arc, 10) == 0) {
                    b.set(x, 68, z, BRONZE);
                    if (dr > 1.5) { b.set(x, 73, z, TRIM); b.set(x, 72, z, GRINDSTONE); }
                    else b.set(x, 73, z, TRIM);
                }
            }
            // A crenellation above the facade columns: 2 of every 4 arc steps are trim. The other
            // steps are rim on towers and air on plain wall.
            if (outer || inner) b.set(x, top + 1, z, Math.floorMod(arc, 4) < 2 ? TRIM : (tower ? RIM : AIR));
            return;
        }

        if (ad > 13.5) {
            // Gate towers beside each avenue, with the gallery passing through
            // at the base and a lit crown on top.
            for (int y = 69; y <= 196; y++) {
                int q = y - 68;
                // The gate towers reach 196. The passage (dr ≤ 1.5, q ≤ 4) cuts through the base
                // and lines up with the gallery, a bronze lintel sits at q = 5, and q > 126 lights
                // the top two levels. The channel strips appear only in the first ad block
                // (13.5–14.5) beside the avenue, below q 44.
                b.set(x, y, z, (dr <= 1.5 && q <= 4) ? AIR
                        : q > 126 ? LIGHT
                        : q % 6 == 0 ? TRIM
                        : (ad < 14.5 && q < 44 && q % 6 == 3) ? CHANNEL
                        : (dr <= 2.5 && q == 5) ? BRONZE : HULL);
            }
            // The bronze floor continues the gallery across each gate tower.
            if (dr <= 1.5) b.set(x, 68, z, BRONZE);
            return;
        }

        // The span over the avenue between the gate towers.
        for (int y = 115; y <= 164; y++) {
            // The loop covers q 47 to 96, so the span's underside sits 46 blocks above the avenue
            // surface.
            int q = y - 68;
            // Only the two faces carry the mural. The core is dark.
            boolean mural = r > 1022.9 || r < 1001.1;
            // The lit underside forms a cross where the wall centre line (dr < 0.6) meets the
            // avenue centre line (ad < 0.6). The rest of the underside has amber every 4 arc
            // steps. On the faces a glyph band runs at q 64–70.
            b.set(x, y, z, q == 47
                    ? (dr < 0.6 || ad < 0.6 ? LIGHT
                        : Math.floorMod(arc, 4) == 0 ? AMBER : TRIM)
                    : y == 164 ? BRONZE
                    : mural
                        ? (q % 8 == 0 ? TRIM
                            : q >= 64 && q <= 70 ? GLYPH
                            : q % 8 == 4 ? WINDOW : HULL)
                        : DARK);
        }
    }

    /**
     * The moat outside the wall: a deep open trench with a patterned floor,
     * clad walls at both lips, and bridges where the avenues cross.
     */
    static void moat(ChronoBuf b, int x, int z, double r, double ad, double f) {
        // ad < 11.5 is the same avenue band used in avenue and pave, so bridges line up with the
        // road on both sides.
        boolean bridge = ad < 11.5;
        // The first 1.5 blocks inside and outside the trench are solid cladding topped at 68. Off
        // the avenues the top is a bronze edge.
        if (r <= 1025.5 || r > 1064.5) {
            for (int y = -64; y < 68; y++) b.set(x, y, z, ChronopolisPlan.clad(x, y, z, f, r));
            b.column(x, z, 69, 74, AIR);
            b.set(x, 68, z, bridge ? avenue(ad, r) : BRONZE);
            return;
        }
        // Everything from -63 to 74 is cleared, leaving a trench about 130 blocks deep.
        b.column(x, z, -63, 74, AIR);
        // The noise thresholds give sparse patches: above 0.8 is light and a thin band from 0.775
        // to 0.8 is glyph. A 16-block grid with dashed channel comes next, and ROAD2 covers the
        // rest.
        double n = RealmNoise.fbm(x, z, 48.0, 3, 16411L);
        b.set(x, -64, z, n > 0.8 ? LIGHT : n > 0.775 ? GLYPH
                : (Math.floorMod(x, 16) == 0 || Math.floorMod(z, 16) == 0) ? (ChronopolisPlan.dash(x + z) ? CHANNEL : TRIM)
                : ROAD2);
        b.set(x, -65, z, DARK);

        // Off the avenues the trench stays open to the sky.
        if (!bridge) return;

        // The bridge deck over the moat, with a pier at mid-span.
        b.column(x, z, 65, 67, DARK);
        // The bridge is a deck from 64 to 68. Its underside at 64 has amber on an 8×8 grid, and
        // the running surface at 68 uses the same avenue pattern as the land on either side.
        b.set(x, 64, z, Math.floorMod(x, 8) == 0 && Math.floorMod(z, 8) == 0 ? AMBER : TRIM);
        b.set(x, 68, z, avenue(ad, r));
        // The railing runs along the outer 1.2 blocks of the avenue band (ad 10.3–11.5), with rim
        // on one diagonal in nine as at the moat lip.
        if (ad > 10.3) b.set(x, 69, z, Math.floorMod(x + z, 9) == 0 ? RIM : TRIM);
        // 1045 is the middle of the 1024–1066 trench. The pier covers about 9 blocks of radius and
        // 10 of width, and rises from the floor at -63 to just under the deck at 64.
        if (ad < 5.0 && Math.abs(r - 1045) < 4.5) {
            for (int y = -63; y < 64; y++)
                b.set(x, y, z, Math.floorMod(y, 16) == 0 ? BRONZE
                        : (Math.floorMod(x + z, 5) == 0 ? TRIM : HULL));
        }
    }

    /** Facade pattern for a tower shell: bronze bands, trim lines and windows. */
    static short skin(int t, int q, int style, long key) {
        // The tests run in priority order: bronze every 20 levels, then trim every 5 levels and on
        // every sixth column t, then the window row. With storeys 5 high, the trim lines match the
        // storey floors.
        if (q % 20 == 0) return BRONZE;
        if (q % 5 == 0 || Math.floorMod(t, 6) == 0) return TRIM;
        // q / 5 gives one value per storey, so a whole storey-wide window stays lit or dark as one
        // unit at each t.
        if (q % 5 == 2) return CM.h3(t, q / 5, key, 441L) < 0.28 ? WINDOW : WINDOW_DARK;
        // Anything not caught above takes the style's body block.
        return CM.body(style);
    }

    /**
     * One storey inside a building: a central corridor, room walls with
     * doors, and hashed furnishing and lights in each room.
     */
    static void storey(ChronoBuf b, int x, int z, int lx, int lz, int hw, int hd, int f, long key) {
        // Rooms repeat every 8 along lz. Room walls fall at mod 4 and doors at mod 0, so each door
        // sits midway between two walls.
        int ax = Math.abs(lx), mod = Math.floorMod(lz, 8);
        // Each storey is 5 levels: the floor at f and air from f+1 to f+4. A caller must step f by
        // 5 to stack them.
        b.column(x, z, f + 1, f + 4, AIR);
        // The corridor is 3 wide (|lx| ≤ 1) with a dashed centre line. A bronze floor mark at each
        // room wall lines it up with the wall.
        if (ax <= 1) {                                       // the central corridor
            b.set(x, f, z, lx == 0 ? (ChronopolisPlan.dash(lz) ? CHANNEL : TRIM) : ROAD);
            if (mod == 4) {
                b.set(x, f, z, BRONZE);
                // Inverted stair corners at the corridor ceiling, oriented by side, frame each
                // room-wall position.
                if (ax == 1) b.set(x, f + 4, z, lx < 0 ? CORN_W : CORN_E);
            }
            return;
        }
        b.set(x, f, z, ROAD2);
        if (ax == 2) {                                       // corridor wall with doors
            // Doors skip the last two positions before each end (|lz| < hd - 2), which keeps them
            // clear of the shell.
            boolean door = mod == 0 && Math.abs(lz) < hd - 2;
            // Panels sit at mod 2 on the +x side and mod 6 on the −x side, so the two walls do not
            // mirror each other.
            boolean cell = lx > 0 ? mod == 2 : mod == 6;     // field panels, offset per side
            for (int y = f + 1; y <= f + 4; y++) {
                int q = y - f;
                b.set(x, y, z, door && q <= 2 ? AIR
                        : door && q == 3 ? TRIM
                        : cell && (q == 2 || q == 3) ? FIELD
                        : q == 4 ? TRIM : HULL);
            }
            return;
        }
        // mod 4 is a room wall running from the corridor wall to the shell.
        if (mod == 4) { b.column(x, z, f + 1, f + 4, HULL); return; }   // walls between rooms
        // Adding 4 before floorDiv puts each wall at the end of its room's range, so a room spans
        // lz 8n-4 to 8n+3. Doubling and adding 1 for +x gives a separate index for each side.
        // Example: lz = 5, lx = 3 gives floorDiv(9, 8)·2 + 1 = 3.
        int room = Math.floorDiv(lz + 4, 8) * 2 + (lx > 0 ? 1 : 0);
        // k depends only on room, floor height and key, so every column of one room makes the same
        // choice. Below, the furnishing at the outer wall uses disjoint k ranges (bunks, bronze
        // fittings, dark console), and a ceiling light at the middle column between the corridor
        // wall and the shell needs k > 0.55, lit only above 0.8.
        double k = CM.h3(room, f, key, 442L);
        // hw - 1 is the last column inside the shell, since callers pass the shell's half-width as
        // hw.
        if (ax == hw - 1) {
            if (k < 0.4 && (mod == 1 || mod == 2 || mod == 6 || mod == 7)) {
                b.set(x, f + 1, z, SLAB_BOT);
                b.set(x, f + 3, z, SLAB_BOT);
            } else if (k >= 0.4 && k < 0.6 && mod % 2 == 1) {
                b.set(x, f + 1, z, BRONZE);
                if (mod == 3) b.set(x, f + 2, z, GRILLE);
            } else if (k >= 0.6 && k < 0.75 && mod == 0) {
                b.set(x, f + 1, z, DARK);
                b.set(x, f + 2, z, GLYPH);
            }
        }
        // A ceiling light in some rooms, lit or unlit.
        if (mod == 0 && ax == (hw + 2) / 2 && k > 0.55)
            b.set(x, f + 4, z, k > 0.8 ? AMBER : LIGHT_OFF);
    }

    /** A three-high doorway with stair corners above and bronze sill and lintel. */
    static void doorX(ChronoBuf b, int x, int z, int lx, int base) {
        // The opening is 3 high. At the middle column the stair level is air too, so the centre is
        // one block taller than the sides.
        b.column(x, z, base + 1, base + 3, AIR);
        // Stairs sit on the two side columns of the doorway only, and a column with lx == 0 gets
        // air here.
        b.set(x, base + 4, z, lx < 0 ? CORN_W : lx > 0 ? CORN_E : AIR);
        // A bronze lintel goes at base+5, two above the top of the opening, and a bronze sill goes
        // at base.
        b.set(x, base + 5, z, BRONZE);
        b.set(x, base, z, BRONZE);
    }

    /**
     * Same doorway for openings in faces that run along z. lz picks the corner orientation.
     */
    static void doorZ(ChronoBuf b, int x, int z, int lz, int base) {
        b.column(x, z, base + 1, base + 3, AIR);
        b.set(x, base + 4, z, lz < 0 ? CORN_N : lz > 0 ? CORN_S : AIR);
        b.set(x, base + 5, z, BRONZE);
        b.set(x, base, z, BRONZE);
    }

    /** Approximates a rectangular footprint with square solids laid along its long side. */
    static void box(List<ChronoMega.Solid> out, int cx, int cz, int hw, int hd, double y0, double y1, int rgb, int gl) {
        // The shorter half-extent sets the square size, and the ratio of the sides rounded sets
        // the count. Example: hw = 14, hd = 30 gives slab 14 and bays round(2.14) = 2, with
        // offsets (i - 0.5)·30 = -15 and +15 along z because hw is not larger.
        int slab = Math.min(hw, hd), bays = Math.max(1, (int) Math.round((double) Math.max(hw, hd) / slab));
        for (int i = 0; i < bays; i++) {
            double off = bays == 1 ? 0 : (i - (bays - 1) / 2.0) * (2.0 * Math.max(hw, hd) / bays);
            // Each solid is given 1.414·slab, which is √2 times the half-extent, together with a
            // quarter-turn angle π/4. The +0.5 moves the centre to the middle of the block.
            out.add(new ChronoMega.Solid(0, cx + 0.5 + (hw > hd ? off : 0), cz + 0.5 + (hw > hd ? 0 : off),
                    y0, y1, slab * 1.414, slab * 1.414, Math.PI / 4, 0, 4, rgb, gl, cx, cz));
        }
    }

    // ---- stepped towers ---------------------------------------------

    /**
     * A square tower of three stepped tiers, each filled with storeys of
     * rooms, with a ladder shaft up the middle and a mast on the top tier.
     */
    static final class Stack extends ChronopolisPlan.Piece {
        /**
         * th holds the top height of each tier above 68, in blocks.
         */
        final int cx, cz, hw, style; final int[] th = new int[3];
        Stack(int cx, int cz, int hw, int top, int style) {
            this.cx = cx; this.cz = cz; this.hw = hw; this.style = style;
            // The height is capped at 174 and cut to whole storeys. Example: top = 123 gives h =
            // 120, th[0] = max(10, 65) = 65, th[1] = max(75, 95) = 95, th[2] = max(105, 120) =
            // 120.
            int h = Math.min(174, top) / 5 * 5;          // whole storeys of five blocks
            // Each max forces a tier to rise at least 10 above the one below. All three values
            // stay multiples of 5, so floors at 68 + 5n line up across tiers.
            th[0] = Math.max(10, (int) (h * 0.55) / 5 * 5);
            th[1] = Math.max(th[0] + 10, (int) (h * 0.8) / 5 * 5);
            th[2] = Math.max(th[1] + 10, h);
            // The bounds reach 2 past the shell to take in the plaza ring.
            bounds(cx - hw - 2, cz - hw - 2, cx + hw + 2, cz + hw + 2);
        }
        void build(ChronoBuf b) {
            // The key is taken from the position, so the facade and room choices repeat exactly
            // however many times build runs for different windows.
            long key = cx * 31L + cz;
            // Clipping to b.x0..b.x0+15 and b.z0..b.z0+15 lets each call fill only its share of
            // the piece, window by window.
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++)
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    // cy is the Chebyshev distance, so equal values form square rings around the
                    // centre.
                    int lx = x - cx, lz = z - cz, cy = Math.max(Math.abs(lx), Math.abs(lz));
                    // The plaza floor is blackstone with a trim ring at its outer edge, hw + 2.
                    if (cy > hw) {                        // the plaza around it
                        b.set(x, 68, z, cy == hw + 2 ? TRIM : BLACKSTONE);
                        continue;
                    }
                    // Each tier is 3 narrower per side than the one below. A column belongs to the
                    // highest tier whose footprint contains it, so the outer two columns of each
                    // lower tier become open terraces.
                    int tier = cy <= hw - 6 ? 2 : cy <= hw - 3 ? 1 : 0;
                    // The ladder column lies inside the top-tier footprint (cy = hw - 7 ≤ hw - 6),
                    // so it climbs through all three tiers. Tiers shrink by 3 a side, so the
                    // ladder lands inside the top tier only when hw ≥ 7.
                    boolean stair = lx == 0 && lz == -(hw - 7);
                    // A column in tier t takes storeys from every tier below it as well, stacked
                    // up from 69.
                    for (int j = 0; j <= tier; j++) {
                        // Tier j starts one above the top of tier j-1 and ends at 68 + th[j].
                        int half = hw - 3 * j, y0 = j == 0 ? 69 : 68 + th[j - 1] + 1, y1 = 68 + th[j];
                        // Only the tier whose half-width equals cy draws a shell. For every other
                        // tier, the column lies inside that tier's storeys.
                        if (cy == half) {                // the shell
                            // t runs along the face: lz on the faces at constant x and lx on the
                            // others. That keeps the skin's columns in line along each face.
                            int t = Math.abs(lx) == half ? lz : lx;
                            for (int y = y0; y <= y1; y++)
                                b.set(x, y, z, Math.abs(lx) == half && Math.abs(lz) == half
                                        ? TRIM : skin(t, y - 68, style, key));
                            // Ground-floor doors go on the +z face and both x faces. The −z face,
                            // which holds the ladder, has no door.
                            if (j == 0 && lz == hw && Math.abs(lx) <= 1) doorX(b, x, z, lx, 68);
                            else if (j == 0 && Math.abs(lx) == hw && Math.abs(lz) <= 1) doorZ(b, x, z, lz, 68);
                        } else {                         // the storeys inside
                            // For tier 0 with th[0] = 65, f runs 68, 73, … 128 for 13 storeys. The
                            // condition f + 5 ≤ y1 stops before a storey would pass the tier top.
                            for (int f = y0 - 1; f + 5 <= y1; f += 5) {
                                storey(b, x, z, lx, lz, half, half, f, key);
                                // The ladder overwrites what storey placed, including the floor
                                // above ground, so the shaft stays open from one storey to the
                                // next.
                                if (stair) {
                                    b.set(x, f, z, f == 68 ? ROAD : LADDER);
                                    b.column(x, z, f + 1, f + 4, LADDER);
                                } else if (lx == 0 && lz == -(hw - 6)) {
                                    b.column(x, z, f + 1, f + 4, HULL);   // wall beside the ladder
                                    b.set(x, f + 2, z, FIELD);
                                }
                            }
                        }
                    }
                    // The roof of a column sits at the top of its own tier, so the terraces of the
                    // lower tiers get roofs at their own heights.
                    int top = 68 + th[tier];
                    // The roof of each tier, with a railing along its edge.
                    b.set(x, top, z, cy == hw - 3 * tier ? BRONZE
                            : stair && tier == 2 ? LADDER
                                : (Math.floorMod(lx, 8) == 0 || Math.floorMod(lz, 8) == 0)
                                    ? TRIM : ROAD2);
                    // A railing stands above the shell edge of each tier, with rim on every sixth
                    // diagonal.
                    if (cy == hw - 3 * tier) {
                        b.set(x, top + 1, z, Math.floorMod(lx + lz, 6) == 0 ? RIM : TRIM);
                    } else if (tier == 2 && cy == 0) {   // the rooftop mast
                        b.column(x, z, top + 1, top + 7, WALL);
                        b.set(x, top + 8, z, AMBER);
                    }
                }
        }
        /**
         * One box per tier. style 1 picks the lighter colour, and only the middle tier gets a glow
         * colour.
         */
        void solids(List<ChronoMega.Solid> out) {
            for (int j = 0; j < 3; j++)
                box(out, cx, cz, hw - 3 * j, hw - 3 * j,
                        j == 0 ? 68 : 68 + th[j - 1], 68 + th[j],
                        style == 1 ? 0x5C666E : 0x363A42, j == 1 ? 0xFFC46A : 0);
        }
    }

    /**
     * A cell block: four floors of cells on both sides of a central aisle,
     * fronted by field panels, with a ladder at one end and a door at the other.
     */
    static final class CellBlock extends ChronopolisPlan.Piece {
        final int cx, cz;
        /**
         * The building is 29 by 61, with floors every PITCH = 7. Cells repeat every 8 along z,
         * with walls at mod 7.
         */
        static final int HW = 14, HD = 30, PITCH = 7, FLOORS = 4;
        CellBlock(int cx, int cz) {
            this.cx = cx; this.cz = cz;
            // The margin of 2 past the shell gives a blackstone apron.
            bounds(cx - HW - 2, cz - HD - 2, cx + HW + 2, cz + HD + 2);
        }
        void build(ChronoBuf b) {
            // top = 68 + 28 = 96, the roof level and the top of the shell.
            int top = 68 + PITCH * FLOORS;
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++)
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    int lx = x - cx, lz = z - cz, ax = Math.abs(lx), az = Math.abs(lz);
                    // Columns past the shell but inside the bounds are apron.
                    if (ax > HW || az > HD) { b.set(x, 68, z, BLACKSTONE); continue; }
                    if (ax == HW || az == HD) {          // the outer shell
                        for (int y = 69; y <= top; y++) {
                            int q = y - 68;
                            // Bronze marks each floor line. The glyph band sits 3 below the roof
                            // (q = 25), and pilasters fall every 7 along the face.
                            b.set(x, y, z, q % PITCH == 0 ? BRONZE
                                    : q == top - 68 - 3 ? GLYPH
                                    : (Math.floorMod(ax == HW ? lz : lx, PITCH) == 0 ? TRIM : DARK));
                        }
                        // The only doorway is centred on the +z face.
                        if (lz == HD && ax <= 1) doorX(b, x, z, lx, 68);
                        continue;
                    }
                    // The roof grid has trim every 7 in both directions.
                    b.set(x, top, z, (Math.floorMod(lx, PITCH) == 0 || Math.floorMod(lz, PITCH) == 0) ? TRIM : ROAD2);
                    // The ladder sits at the −z end of the aisle, opposite the door.
                    boolean stairs = lx == 0 && lz == -(HD - 1);
                    for (int k = 0; k < FLOORS; k++) {
                        int f = 68 + k * PITCH;
                        // Each floor is cleared from f+1 to f+6, and the next floor's f sits
                        // directly above.
                        b.column(x, z, f + 1, f + PITCH - 1, AIR);
                        // Cell index and wall position are both taken on a pitch of 8 along z,
                        // with walls at mod 7. Each cell covers mod 0 to 6.
                        int mod = Math.floorMod(lz, 8);
                        int room = Math.floorDiv(lz, 8) * 2 + (lx > 0 ? 1 : 0);
                        if (stairs) {
                            // On the ground floor the ladder starts one above the floor. Higher up
                            // it replaces the floor block, so the shaft is open between floors.
                            b.column(x, z, f + (k == 0 ? 1 : 0), f + PITCH - 1, LADDER);
                        } else if (ax <= 2) {            // the aisle
                            b.set(x, f, z, lx == 0 ? (ChronopolisPlan.dash(lz) ? CHANNEL : BLACKSTONE) : BLACKSTONE);
                            // Bronze floor marks and inverted stairs at the aisle ceiling line up
                            // with each cell wall.
                            if (mod == 7) {
                                b.set(x, f, z, BRONZE);
                                if (ax == 2) b.set(x, f + PITCH - 1, z, lx < 0 ? CORN_W : CORN_E);
                            }
                        } else if (mod == 7) {           // walls between cells
                            b.set(x, f, z, BLACKSTONE);
                            b.column(x, z, f + 1, f + PITCH - 1, DARK);
                        } else {
                            b.set(x, f, z, BLACKSTONE);
                            // Whether a cell is open is decided per cell and floor, and mixes in
                            // cx + cz so neighbouring blocks differ.
                            boolean open = CM.h3(room, k, cx + cz, 443L) < 0.2;
                            if (ax == 3) {               // the cell front: a framed field panel
                                for (int y = f + 1; y <= f + PITCH - 1; y++) {
                                    // The panel's frame covers both vertical edges (mod 0 and 6)
                                    // and the top and bottom rows. Edge posts use the y-axis
                                    // frame, and the horizontal rows use the z-axis frame.
                                    boolean edge = mod == 0 || mod == 6 || y == f + 1 || y == f + PITCH - 1;
                                    // In an open cell the field is removed and the bottom frame at
                                    // mod 2–4 is cleared, which leaves a low gap to step through.
                                    b.set(x, y, z, edge ? (open && y == f + 1 && mod >= 2 && mod <= 4 ? AIR
                                            : (mod == 0 || mod == 6 ? FRAME_Y : FRAME)) : (open ? AIR : FIELD));
                                }
                            } else {
                                // A slab bunk lies against the outer wall, near the back of each
                                // cell.
                                if (ax >= 12 && mod >= 1 && mod <= 3) b.set(x, f + 1, z, SLAB_BOT);
                                // An entity is placed in some closed cells only, facing one of two
                                // fixed yaws by side. Its last value keeps 1 in the low bits and
                                // the room's low two bits in bits 4–5, the same layout the
                                // pedestrians use.
                                if (!open && ax == 8 && mod == 3 && CM.h3(room, k, cx - cz, 444L) < 0.14)
                                    b.spawn("straggler", x + 0.5, f + 1, z + 0.5,
                                            lx < 0 ? 90.0F : 270.0F, 1 | ((room & 3) << 4));
                            }
                        }
                    }
                }
        }
        /**
         * A single box spanning floors 68 to 96.
         */
        void solids(List<ChronoMega.Solid> out) {
            box(out, cx, cz, HW, HD, 68, 68 + PITCH * FLOORS, 0x24272D, 0x8FE6FF);
        }
    }

    /**
     * The block ids are resolved by string when the class initialises. storey, CellBlock and
     * Barracks use FIELD.
     */
    static final short FIELD = ChronoBuf.id("melmelix:chrono_cell_field");

    /**
     * Upside-down deepslate stairs, one per facing, used as ceiling corners by the door and
     * corridor code.
     */
    static final short CORN_W = CM.stairs("polished_deepslate", "west", true);
    static final short CORN_E = CM.stairs("polished_deepslate", "east", true);
    static final short CORN_N = CM.stairs("polished_deepslate", "north", true);
    static final short CORN_S = CM.stairs("polished_deepslate", "south", true);

    /**
     * The two frame orientations used for the cell fronts.
     */
    static final short FRAME = ChronoBuf.id("melmelix:chrono_cell_frame[axis=z]");
    static final short FRAME_Y = ChronoBuf.id("melmelix:chrono_cell_frame[axis=y]");

    /** A long barracks hall: bunks along the walls and soldiers down the aisle. */
    static final class Barracks extends ChronopolisPlan.Piece {
        final int cx, cz;
        /**
         * The hall is 21 by 53, with bunks and pilasters repeating every 8 along z.
         */
        static final int HW = 10, HD = 26;
        Barracks(int cx, int cz) {
            this.cx = cx; this.cz = cz;
            bounds(cx - HW - 1, cz - HD - 1, cx + HW + 1, cz + HD + 1);
        }
        void build(ChronoBuf b) {
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++)
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    int lx = x - cx, lz = z - cz, ax = Math.abs(lx), az = Math.abs(lz);
                    int mod = Math.floorMod(lz, 8);
                    if (ax > HW || az > HD) { b.set(x, 68, z, BLACKSTONE); continue; }
                    // Example: ax = 0 gives 81 and ax = 10 gives 76. Integer division steps the
                    // roof down one level every two columns.
                    int roof = 76 + (HW - ax) / 2;       // a pitched roof, highest over the aisle
                    b.set(x, roof, z, ax == 0 ? (mod < 2 ? CHANNEL : BRONZE)
                            : mod == 4 ? BRONZE : HULL);
                    if (ax == HW || az == HD) {
                        for (int y = 69; y < roof; y++) {
                            int q = y - 68;
                            // The long walls (ax == HW) get field windows at q 3–4 on each mod-0
                            // column and pilasters at mod 4. A trim line runs at q 6 all round.
                            b.set(x, y, z, ax == HW && (q == 3 || q == 4) && mod == 0 ? FIELD
                                    : q == 6 ? TRIM : (mod == 4 && ax == HW ? TRIM : DARK));
                        }
                        if (az == HD && ax <= 1) doorX(b, x, z, lx, 68);
                        continue;
                    }
                    b.column(x, z, 69, roof - 1, AIR);
                    b.set(x, 68, z, ax == 0 ? (ChronopolisPlan.dash(lz) ? CHANNEL : TRIM)
                            : (ax <= 2 ? ROAD : ROAD2));
                    // Two-level bunks on slabs at 69 and 71 fill the four columns nearest each
                    // long wall, leaving gaps at mod 0, 3, 4 and 7.
                    if (ax >= 8 && (mod == 1 || mod == 2 || mod == 5 || mod == 6)) {
                        b.set(x, 69, z, SLAB_BOT); b.set(x, 71, z, SLAB_BOT);   // bunks along the walls
                    } else if (ax == HW - 1 && (mod == 3 || mod == 7)) {
                        b.column(x, z, 69, 70, BRONZE);  // the racks
                    } else if (ax == 4 && Math.floorMod(lz, 3) == 0 && az <= HD - 4) {
                        CM.soldier(b, x, 69, z, lx < 0 ? "east" : "west");
                    }
                    if (mod == 4 && ax == HW - 1) b.set(x, roof - 1, z, TRIM);
                }
        }
        void solids(List<ChronoMega.Solid> out) {
            // Heights 68–79 cover the shell and most of the pitched roof, which peaks at 81.
            box(out, cx, cz, HW, HD, 68, 79, 0x363A42, 0);
        }
    }

    /**
     * A square open yard: either a landing pad with a skiff on it, or a
     * parade ground with a standard in the middle and ranks of soldiers.
     */
    static final class Yard extends ChronopolisPlan.Piece {
        /**
         * Yards add no solids, so they show only as blocks.
         */
        final int cx, cz, half; final boolean pad;
        Yard(int cx, int cz, int half, boolean pad) {
            this.cx = cx; this.cz = cz; this.half = half; this.pad = pad;
            bounds(cx - half, cz - half, cx + half, cz + half);
        }
        void build(ChronoBuf b) {
            // Soldiers face toward the city centre.
            String f = Math.abs(cx - 5376) > Math.abs(cz + 5936)
                    ? (cx > 5376 ? "west" : "east") : (cz > -5936 ? "north" : "south");
            // Only one of the two floor patterns is drawn, picked by pad, inside the trim and dash
            // border at cy == half.
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++)
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    int lx = x - cx, lz = z - cz, ax = Math.abs(lx), az = Math.abs(lz), cy = Math.max(ax, az);
                    // d gives the rings on the pad. The parade pattern uses ax, az and cy.
                    double d = Math.sqrt(lx * lx + lz * lz);
                    if (cy == half) b.set(x, 68, z, ChronopolisPlan.dash(lx + lz) ? CHANNEL : TRIM);
                    else if (pad) {
                        // The pad has a dashed outer ring at half - 5, a trim ring at radius 8 and
                        // an amber centre under 1.5. The skiff is then drawn on every pad column,
                        // centred on the yard.
                        b.set(x, 68, z, Math.abs(d - (half - 5)) < 0.7
                                ? (ChronopolisPlan.dash(Math.atan2(lz, lx) * half) ? CHANNEL : TRIM)
                                : (Math.abs(d - 8) < 0.7 ? TRIM : (d < 1.5 ? AMBER : BLACKSTONE)));
                        skiff(b, x, z, lx, lz, 68);
                    } else {
                        // Trim lines at ax == 3 and az == 3 box in the 7×7 centre. The rest is a
                        // 6-block checker, and negative odd sums give -1, which still counts as
                        // odd.
                        b.set(x, 68, z, (ax == 3 || az == 3) ? TRIM
                                : ((Math.floorDiv(lx, 6) + Math.floorDiv(lz, 6)) % 2 == 0 ? BLACKSTONE : ROAD));
                        // The standard is 3×3: a bronze pole in the centre with glyph at 75 and
                        // amber at 79–80, and dark bases at 69–70 on the eight around it.
                        if (ax <= 1 && az <= 1) {        // the standard
                            for (int y = 69; y <= 80; y++)
                                b.set(x, y, z, cy == 0
                                        ? (y >= 79 ? AMBER : (y == 75 ? GLYPH : BRONZE))
                                        : y <= 70 ? DARK : AIR);
                        } else if (ax >= 5 && az >= 5 && ax <= half - 4 && az <= half - 4
                                && (ax - 5) % 3 == 0 && (az - 5) % 3 == 0) {
                            CM.soldier(b, x, 69, z, f);      // clear of the standard
                        }
                    }
                }
        }
    }

    /**
     * A small flyer standing on four legs: an ellipsoid hull with a dark
     * canopy towards +z and side fins.
     */
    static void skiff(ChronoBuf b, int x, int z, int lx, int lz, int f) {
        // f is the deck level. The hull's centre is 5 above it.
        int ax = Math.abs(lx);
        for (int y = f + 3; y <= f + 7; y++) {
            // e ≤ 1 is the ellipsoid with half-axes 4.6 across, 2.6 up and 11 along z. At the very
            // centre of the lowest layer, f+3, e = (2/2.6)² ≈ 0.59, so the hull reaches down to
            // f+3.
            double e = (lx / 4.6) * (lx / 4.6) + ((y - (f + 5)) / 2.6) * ((y - (f + 5)) / 2.6)
                    + (lz / 11.0) * (lz / 11.0);
            // The mid-height layer near the surface (e > 0.55) forms a trim band, with channel
            // every 4 along z. Past lz 5 the top two layers are dark canopy. Outside the hull on
            // that layer, fins run from lz 7 to 16 at ax 3 and to 13 at ax 4, with a rim at lz >
            // 14. Legs stand at ax 2, lz -6 and 5, filling f+1 to f+2.
            if (e <= 1.0) b.set(x, y, z, y == f + 5 && e > 0.55 ? (Math.floorMod(lz, 4) == 0 ? CHANNEL : TRIM)
                    : lz > 5 && y >= f + 6 ? WINDOW_DARK
                    : y == f + 3 ? DARK : HULL);
            else if (y == f + 5 && (ax == 3 || ax == 4) && lz > 6 && lz <= 16 - (ax - 3) * 3)
                b.set(x, y, z, lz > 14 ? RIM : HULL);   // the fins
        }
        // Landing legs.
        if (ax == 2 && (lz == -6 || lz == 5)) b.column(x, z, f + 1, f + 2, CM.WALL);
    }

    // ---- the flyer hangar ------------------------------------------

    /** A vaulted hangar, closed at one end and open at the other, with a skiff inside. */
    static final class Hangar extends ChronopolisPlan.Piece {
        final int cx, cz;
        /**
         * The hangar is 37 by 57. Ribs repeat every 8 along z.
         */
        static final int HW = 18, HD = 28;
        Hangar(int cx, int cz) {
            this.cx = cx; this.cz = cz;
            bounds(cx - HW - 1, cz - HD - 1, cx + HW + 1, cz + HD + 1);
        }
        void build(ChronoBuf b) {
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++)
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    int lx = x - cx, lz = z - cz, ax = Math.abs(lx), az = Math.abs(lz);
                    int mod = Math.floorMod(lz, 8);
                    if (ax > HW || az > HD) { b.set(x, 68, z, BLACKSTONE); continue; }
                    // A vault of radius 19 scaled by 0.9. Example: lx = 0 gives 77 + 17 = 94, and
                    // lx = 18 gives 77 + round(√37·0.9) = 82.
                    int roof = 77 + (int) Math.round(Math.sqrt(Math.max(0, 361 - lx * lx)) * 0.9);
                    b.set(x, 68, z, ax == 0 ? (ChronopolisPlan.dash(lz) ? CHANNEL : TRIM)
                            : (Math.abs(ax - 9) == 0 ? TRIM : BLACKSTONE));
                    // Ribs fall every 8 along z and also across the +z end.
                    boolean rib = mod == 0 || lz == HD;
                    // Skylights run along the ridge between the ribs, with a light hung one block
                    // below each.
                    b.set(x, roof, z, rib ? BRONZE : (ax <= 1 && mod == 4 ? WINDOW_DARK : HULL));
                    if (ax <= 1 && mod == 4) b.set(x, roof - 1, z, LIGHT);
                    // Side walls carry field panels at q%4 == 2 midway between ribs. The −z end is
                    // closed with windows every third column.
                    if (ax == HW) {
                        for (int y = 69; y < roof; y++)
                            b.set(x, y, z, rib ? TRIM : ((y - 68) % 4 == 2 && mod == 4 ? FIELD : DARK));
                    } else if (lz == -HD) {
                        // Windows sit on the mid rows between bronze bands.
                        for (int y = 69; y < roof; y++)
                            b.set(x, y, z, (y - 68) % 8 == 0 ? BRONZE
                                    : ((y - 68) % 8 == 4 && ax % 3 == 1 ? WINDOW : DARK));
                    } else {
                        // No wall is set at lz == HD, so the +z end stays open. The interior is
                        // cleared to roof - 2, leaving a layer under the vault.
                        b.column(x, z, 69, roof - 2, AIR);   // the hangar floor space
                        // Passing lz + 6 moves the skiff 6 toward the closed end.
                        skiff(b, x, z, lx, lz + 6, 68);
                        // A bronze bracket sits inside each side wall, two blocks past each rib.
                        if (ax == HW - 1 && mod == 2) b.set(x, 69, z, BRONZE);
                    }
                }
        }
        void solids(List<ChronoMega.Solid> out) {
            box(out, cx, cz, HW, HD, 68, 92, 0x5A5148, 0x8FE6FF);
        }
    }

    // ---- gear mill: a round drum with a gear on top -----------------

    /**
     * A round mill: a drum of machinery, a gear-toothed deck on its roof, and
     * an axle column rising through the middle to a smaller gear near its tip.
     */
    static final class GearMill extends ChronopolisPlan.Piece {
        /**
         * R is the drum radius, body its height above 68, and spin the length of the axle above
         * the roof gear.
         */
        final int cx, cz, R, body, spin, style;
        GearMill(int cx, int cz, int R, int body, int spin, int style) {
            this.cx = cx; this.cz = cz; this.R = R; this.body = body;
            // The cap gives gear = 68 + body + 4 + spin ≤ 246 for any body, which keeps the amber
            // tip clear of 255.
            this.spin = Math.min(spin, 186 - body - 12);
            this.style = style;
            // The margin of 7 covers the roof teeth out to R + 6.
            bounds(cx - R - 7, cz - R - 7, cx + R + 7, cz + R + 7);
        }
        void build(ChronoBuf b) {
            // top is the drum roof, and gear is the amber tip, 4 above the roof gear plus spin.
            int top = 68 + body, gear = top + 4 + spin;
            for (int x = Math.max(x0, b.x0); x <= Math.min(x1, b.x0 + 15); x++)
                for (int z = Math.max(z0, b.z0); z <= Math.min(z1, b.z0 + 15); z++) {
                    int lx = x - cx, lz = z - cz;
                    // f lies in (-π, π], so f + π is non-negative for the floor-based arc and
                    // tooth indices below.
                    double d = Math.sqrt(lx * lx + lz * lz), f = Math.atan2(lz, lx);
                    // arc steps 2 blocks along a circle of radius R, like the wall's arc, and sets
                    // the pilasters and machines.
                    int arc = (int) Math.floor((f + Math.PI) * R / 2);
                    // Teeth alternate every 7 blocks of arc at radius R, adding 3 to the gear
                    // radius on even segments.
                    int teeth = Math.floorMod((int) Math.floor((f + Math.PI) * R / 7), 2) == 0 ? 3 : 0;
                    // The roof gear covers top+1 to top+4. Its outer 1.4 blocks, named axle here,
                    // form a trim rim with a rim band at top+3. Inside it, the top face has a
                    // glyph ring at 0.6R and eight spokes where |sin 4f|·d < 0.8.
                    if (d <= R + 3 + teeth) {            // the gear on the roof
                        // The second clause is already covered by the first when teeth is 0.
                        boolean axle = d > R + 1.6 + teeth || (teeth == 0 && d > R + 1.6);
                        for (int y = top + 1; y <= top + 4; y++)
                            b.set(x, y, z, axle ? (y == top + 3 ? RIM : TRIM)
                                    : (y == top + 4 ? (Math.abs(d - R * 0.6) < 0.7 ? GLYPH
                                        : Math.abs(Math.sin(f * 4)) * d < 0.8 ? TRIM : ROAD2)
                                    : DARK));
                    }
                    // A smaller gear near the top of the axle column.
                    boolean rider = d <= 9 + (Math.floorMod((int) Math.floor((f + Math.PI) * 9 / 4), 2) == 0 ? 2 : 0);
                    // The rider gear has radius 9, with 2-block teeth alternating about every 4
                    // blocks of arc. It is drawn only outside the column (d > 4), two layers just
                    // below the tip.
                    if (rider && d > 4) {
                        b.set(x, gear - 3, z, DARK);
                        b.set(x, gear - 2, z, d > 7.4 ? RIM : BRONZE);
                    }
                    // The column is written after the roof gear, so inside d ≤ 4 it overwrites the
                    // gear's layers from top+1 to top+4.
                    if (d <= 4) {                        // the axle column
                        for (int y = 69; y <= gear; y++)
                            b.set(x, y, z, y == gear ? AMBER
                                    : d > 2.7 ? (Math.abs(lx) == Math.abs(lz)
                                        ? ((y - 68) % 6 < 2 ? CHANNEL : TRIM)
                                        : ((y - 68) % 8 == 0 ? BRONZE : (y < top && (y - 68) % 4 == 2 ? AMBER : HULL)))
                                    : DARK);
                        // This bronze base replaces the machinery floor under the column.
                        b.set(x, 68, z, BRONZE);
                    } else if (d > R) {                  // the apron around the drum
                        // The apron is 5 blocks of blackstone around the drum with a trim edge at
                        // R + 6.
                        if (d <= R + 6) b.set(x, 68, z, d > R + 5 ? TRIM : BLACKSTONE);
                    } else {
                        // Every drum column gets the dark roof at top, whether shell or machinery
                        // floor.
                        b.set(x, top, z, DARK);
                        // The shell is the outer 1.3 blocks of the drum.
                        if (d > R - 1.3) {               // the shell
                            // min(|lx|, |lz|) ≤ 1 picks the 3-wide crossings with the two axes,
                            // which gives four doorways.
                            boolean door = Math.min(Math.abs(lx), Math.abs(lz)) <= 1;
                            for (int y = 69; y < top; y++) {
                                int q = y - 68;
                                b.set(x, y, z, q % 8 == 0 ? BRONZE
                                        : (Math.floorMod(arc, 8) == 0 ? TRIM
                                            : (q % 8 == 4 ? (CM.h3(arc / 2, q, cx, 445L) < 0.3 ? WINDOW : GRILLE)
                                            : CM.body(style))));
                            }
                            // |lx| ≤ 1 means the +z or −z face, which takes the doorway built for
                            // faces along x.
                            if (door) {
                                if (Math.abs(lx) <= 1) doorX(b, x, z, lx, 68); else doorZ(b, x, z, lz, 68);
                            }
                        } else {                          // the machinery floor
                            // The drum is hollow from 69 to top - 1. Its floor has a dashed ring
                            // at 0.55R and trim rings wherever the whole distance is a multiple of
                            // 6.
                            b.column(x, z, 69, top - 1, AIR);
                            b.set(x, 68, z, Math.abs(d - R * 0.55) < 0.7
                                    ? (ChronopolisPlan.dash(f * R) ? CHANNEL : TRIM)
                                    : (Math.floorMod((int) d, 6) == 0 ? TRIM : ROAD2));
                            // Machines along the inner wall, and pillars in a ring around the axle.
                            if (Math.abs(d - (R - 4)) < 1.0 && Math.floorMod(arc, 10) < 3
                                    && Math.min(Math.abs(lx), Math.abs(lz)) > 3) {
                                // Machines stand on a ring 4 inside the shell, in 3 of every 10
                                // arc steps. The test min(|lx|, |lz|) > 3 keeps them out of the
                                // door lines, and arc mod 10 == 1 gives the middle one a glyph
                                // top.
                                b.set(x, 69, z, GRILLE);
                                b.set(x, 70, z, Math.floorMod(arc, 10) == 1 ? GLYPH : BRONZE);
                            }
                            // Pillars stand on a ring of radius 8 in segments of 3/8 rad. Index
                            // mod 4 == 0 selects 0, 4, 8 and 12 and a short 16th, since a full
                            // turn holds about 16.8 segments.
                            if (Math.abs(d - 8) < 0.7 && Math.floorMod((int) Math.floor((f + Math.PI) * 8 / 3), 4) == 0)
                                b.column(x, z, 69, top - 1, WALL);
                        }
                    }
                }
        }
        void solids(List<ChronoMega.Solid> out) {
            int top = 68 + body;
            // The drum solid spans 68 to top.
            out.add(new ChronoMega.Solid(0, cx + 0.5, cz + 0.5, 68, top, R, R, 0, 0, 12, 0x363A42, 0, cx, cz));
            // The roof gear disc is widened to R + 5 to take in the teeth.
            out.add(new ChronoMega.Solid(0, cx + 0.5, cz + 0.5, top, top + 4, R + 5, R + 5, 0, 0, 16, 0x24272D, 0x8FE6FF, cx, cz));
            // The axle has radius 4 and runs up from the roof gear by spin.
            out.add(new ChronoMega.Solid(0, cx + 0.5, cz + 0.5, top + 4, top + 4 + spin, 4, 4, 0, 0, 6, 0x5A5148, 0xFFC46A, cx, cz));
            // The rider disc has radius 10 and covers heights near the rider gear's blocks just
            // below the tip.
            out.add(new ChronoMega.Solid(0, cx + 0.5, cz + 0.5, top + spin, top + spin + 2, 10, 10, 0, 0, 10, 0x24272D, 0, cx, cz));
        }
    }

    // ---- ring segments ----------------------------------------------

    /**
     * One arc of the outer ring that places no blocks and only contributes
     * solids: the wall segment and the two rail segments.
     */
    static final class Far extends ChronopolisPlan.Piece {
        /**
         * j is the arc index, 0 to 31, matching the arcs in plan.
         */
        final int j;
        Far(int j) {
            this.j = j;
            // The bounds shrink to one point at the middle of the arc at radius 1000, since build
            // writes nothing.
            double f = Math.PI / 2 + (j + 0.5) * STEP;
            int ax = 5376 + (int) (Math.cos(f) * 1000), az = -5936 + (int) (Math.sin(f) * 1000);
            bounds(ax, az, ax, az);
        }
        /**
         * Empty: this piece adds only the two solids below.
         */
        void build(ChronoBuf b) {}
        void solids(List<ChronoMega.Solid> out) {
            // f0 and f1 are the arc's edges, using the same π/2 origin and STEP as the spokes and
            // lots.
            double f0 = Math.PI / 2 + j * STEP, f1 = f0 + STEP, fc = (f0 + f1) / 2;
            // g = 0.0115 rad is about 11.6 blocks at the wall's mid radius 1012, close to the
            // avenue half-width 11.5. The first arc of each group of four (j%4 == 0) loses g at
            // its start and the last (j%4 == 3) at its end, so the wall solid stops at the avenue
            // edges.
            double g = 0.0115;
            // The wall segment, trimmed slightly at the avenue ends.
            out.add(new ChronoMega.Solid(2, 0, 0, 68, 164, 1001, 1023,
                    f0 + (j % 4 == 0 ? g : 0), f1 - (j % 4 == 3 ? g : 0), 0, 0x363A42, 0x8FE6FF,
                    5376 + Math.cos(fc) * 1000, -5936 + Math.sin(fc) * 1000));
            // Each deck solid spans r ± 3.5 at heights 92–95, matching the blocks rail draws for
            // dr ≤ 3.6 with deck and parapet from 93 to 95.
            for (int rr : new int[]{784, 912})             // the two rail decks
                out.add(new ChronoMega.Solid(2, 0, 0, 92, 95, rr - 3.5, rr + 3.5,
                        f0, f1, 0, 0x24272D, 0, 5376 + Math.cos(fc) * rr, -5936 + Math.sin(fc) * rr));
        }
    }

    /** Which pair of buildings fills the outermost row of arc {@code o}, by octant. */
    static int outerKind(int o) {
        // Octants pair as 0 and 7, 1 and 6, 2 and 5, then 3 and 4.
        int oct = o / 4;                                 // 8 octants of four arcs
        if (oct == 0 || oct == 7) return 0;              // barracks and parade yards
        if (oct == 1 || oct == 6) return 1;              // hangars and landing pads
        if (oct == 2 || oct == 5) return 2;              // gear mills and drum towers
        return 3;                                        // cell blocks and stepped towers
    }

    /** Places the outer ring's buildings, floating discs and pedestrians. */
    static void plan(ChronopolisPlan.Plan p, Random rng) {
        // {radius, max lot radius, lots per arc, row kind}
        int[][] rows = {
            {693, 27, 2, 0},
            {748, 19, 3, 0},
            {822, 23, 3, 1},
            {875, 24, 3, 1},
            {960, 34, 2, 2},
        };
        // Arcs are processed in order and each draws from rng. Changing the order, or the number
        // of calls per lot, shifts every placement after it for the same seed.
        for (int o = 0; o < 32; o++) {
            // One Far piece per arc gives the wall and rail solids around the whole ring.
            p.pieces.add(new Far(o));
            double f0 = Math.PI / 2 + o * STEP;
            // Margins clear of the avenue or spoke on each side of the arc.
            double w0 = (o % 4 == 0 ? 11.5 : 5.5) + 5;
            // An arc edge with index divisible by 4 is an avenue, half-width 11.5, and any other
            // edge is a spoke, 5.5. The extra 5 is clearance. The lot span is cut by these widths
            // divided by r, turning blocks into radians.
            double w1 = ((o + 1) % 4 == 0 ? 11.5 : 5.5) + 5;
            for (int[] row : rows) {
                double r = row[0];
                // r is each row's radius: 693 and 748 between the first two ring roads, 822 and
                // 875 between the second and third, and 960 between the last ring road and the
                // wall.
                double a0 = f0 + w0 / r, a1 = f0 + STEP - w1 / r;
                int n = row[2];
                // Half the space per lot, less 2, capped by the row's limit. Example: row 748 at o
                // = 0 has a span of 146.9 - 27 = 119.9 blocks. 119.9 / 3 / 2 - 2 = 17.98, which
                // truncates to 17, under the cap 19.
                int rad = (int) Math.min(row[1], (a1 - a0) * r / n / 2 - 2);
                for (int i = 0; i < n; i++) {
                    // Lot centres sit at the middle of n equal slices of the span.
                    double f = a0 + (a1 - a0) * (i + 0.5) / n;
                    int x = (int) Math.round(5376 + Math.cos(f) * r), z = (int) Math.round(-5936 + Math.sin(f) * r);
                    // style and k are drawn for every lot, even when the chosen piece ignores
                    // them, so the number of draws per lot stays the same across branches.
                    int style = rng.nextInt(3);
                    double k = rng.nextDouble();
                    ChronopolisPlan.Piece pc;
                    if (row[3] == 0) {
                        // Only the 693 row is under 720.
                        boolean hi = row[0] < 720;       // the inner row gets taller buildings
                        // The 693 row gets tops of 96–171 and the 748 row 44–103. Disc towers take
                        // k below 0.5 or 0.2, drum towers below 0.8 or 0.5, and gear mills the
                        // rest.
                        int top = hi ? 96 + rng.nextInt(76) : 44 + rng.nextInt(60);
                        pc = (k < (hi ? 0.5 : 0.2)) ? new ChronoMega.DiscTower(x, z, rad - 4, top, style, rng).grounded()
                            : (k < (hi ? 0.8 : 0.5)) ? new ChronoMega.DrumTower(x, z, rad - 4, top, style, rng).grounded()
                            : new GearMill(x, z, rad - 7, 14 + rng.nextInt(12),
                                hi ? 60 + rng.nextInt(70) : 16 + rng.nextInt(40), style);
                    } else if (row[3] == 1) {
                        // The 822 row gets tops of 70–164 and the 875 row 45–114. 12% are drum
                        // towers, and the rest are stepped towers with half-width min(18, 0.7·rad)
                        // minus 0 to 2.
                        int top = (row[0] < 850 ? 70 : 45) + rng.nextInt(row[0] < 850 ? 95 : 70);
                        // Stack caps its height at 174, so top values above that lose their
                        // excess.
                        pc = k < 0.12 ? new ChronoMega.DrumTower(x, z, rad - 6, top, style, rng).grounded()
                           : new Stack(x, z, Math.min(18, (int) (rad * 0.7)) - rng.nextInt(3), top, style);
                    } else {
                        int kind = outerKind(o);
                        // The outer row has two lots. For o%4 of 0 or 1 the first lot (i == 0)
                        // gets the lead building; for 2 or 3 the second one does.
                        boolean lead = (o % 4 < 2) == (i == 0);
                        pc = switch (kind) {
                            case 0 -> lead ? new Barracks(x, z) : new Yard(x, z, 22, false);
                            case 1 -> lead ? new Hangar(x, z) : new Yard(x, z, 22, true);
                            case 2 -> lead ? new GearMill(x, z, 26, 18 + rng.nextInt(8), 30 + rng.nextInt(40), style)
                                     : new ChronoMega.DrumTower(x, z, 22, 40 + rng.nextInt(40), style, rng).grounded();
                            // Cell blocks are forced at the second lot of arc 15 and the first lot
                            // of arc 16. Elsewhere in these octants they take k < 0.2, and the
                            // rest are stepped towers of half-width 17 and style 2.
                            default -> (o == 15 && i == 1) || (o == 16 && i == 0) || k < 0.2
                                    ? new CellBlock(x, z)
                                    : new Stack(x, z, 17, 40 + rng.nextInt(40), 2);
                        };
                    }
                    p.pieces.add(pc);
                    // Each lot is recorded with its radius plus 3.
                    p.lots.add(new double[]{x, z, rad + 3});
                }
            }
            // A floating disc over the moat on every other arc.
            if (o % 2 == 1) {
                // Odd arcs get a disc at mid-arc at radius 1038, inside the 1024–1066 trench.
                double f = f0 + STEP / 2;
                p.pieces.add(new ChronoMega.FloatDisc((int) Math.round(5376 + Math.cos(f) * 1038),
                        (int) Math.round(-5936 + Math.sin(f) * 1038), 162, 20));
            }
        }
        // Scatter pedestrians along the ring roads and down the spokes.
        int made = 0;
        // Placement stops at 90 people or after 4000 attempts, whichever comes first. Rejected
        // attempts still count toward the 4000.
        for (int tries = 0; made < 90 && tries++ < 4000; ) {
            double r, f;
            if (rng.nextBoolean()) {
                // 780 and 908 are 4 inside the rail centres 784 and 912, so with the Gaussian
                // spread some samples land on the rail lines and are rejected below.
                int[] rr = {648, 780, 908};
                // The Gaussian spread of 1.5 keeps most walkers within a few blocks of each road
                // centre.
                r = rr[rng.nextInt(3)] + rng.nextGaussian() * 1.5;
                f = rng.nextDouble() * Math.PI * 2;
            } else {
                // Spoke walkers range over radii 656 to 996, between the first ring road and the
                // wall.
                r = 656 + rng.nextDouble() * 340;
                // The angular jitter of ±0.5·6/r rad is ±3 blocks sideways at any radius, which
                // keeps walkers on the spoke road.
                f = Math.PI / 2 + rng.nextInt(32) * STEP + (rng.nextDouble() - 0.5) * (6.0 / r);
            }
            double x = 5376 + Math.cos(f) * r, z = -5936 + Math.sin(f) * r;
            // Example: r = 781 gives |781 - 784| = 3 < 4, so the sample is skipped without
            // counting toward made.
            if (Math.abs(r - 784) < 4 || Math.abs(r - 912) < 4) continue;   // not on the rail lines
            // Variant in the low bits, a random extra value in bits 4 and 5.
            double k = rng.nextDouble();
            // Kinds are split 40%, 30% and 30%.
            int kind = k < 0.4 ? 0 : k < 0.7 ? 1 : 2;
            // y = 69 is the level just above the paving at 68. The kind goes in the low bits, and
            // bits 4–5 take a random 0 to 3.
            p.people.add(new ChronopolisPlan.Person(x, 69.0, z, rng.nextFloat() * 360.0F, kind | (rng.nextInt(4) << 4)));
            made++;
        }
    }
}
