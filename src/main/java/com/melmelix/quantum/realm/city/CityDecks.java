/*
 * Builds the city's central decks into one 16×16 chunk buffer at a time, all laid out by distance
 * and angle from a hub centre at x 4150, z −4900. build is the entry point and calls each
 * structure in a fixed order. Each structure first tests whether its footprint reaches the buffer,
 * then writes only the cells inside it. CitySite.PLATFORMS is read by nearly every step. OUT_A is
 * shared by links and RING_GAPS, so each walkway ends where the circuit rail is left open. people
 * only fills a list of figures at fixed spots on these decks and writes no blocks.
 */
package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

import java.util.List;

/**
 * The city's decks: the central concourse, the outer circuit ring, the platforms with their support columns, the
 * hangar, the piers, the moored skiffs and cargo piles, and the people placed on them.
 */
final class CityDecks {
    private CityDecks() {}

    /** Outward bearings of the links from the three platforms to the circuit. */
    static final double[] OUT_A = {0.872, 5.248, 2.423};

    /** Angular gaps in the concourse rail: west, south, and toward each platform. */
    static final double[][] CONC_GAPS = {
            {Math.PI, 0.22}, {Math.PI / 2, 0.10},
            {bearing(0), 0.10}, {bearing(1), 0.10}, {bearing(2), 0.10}
    };

    /** Angular gaps in the circuit rail: west, south, and at the three outward links. */
    static final double[][] RING_GAPS = {
            {Math.PI, 0.09}, {Math.PI / 2, 0.026},
            {OUT_A[0], 0.026}, {OUT_A[1], 0.026}, {OUT_A[2], 0.026}
    };

    /**
     * Angle of a platform's offset from the hub, taken from its first two entries; CONC_GAPS uses
     * it so the concourse rail opens where each link walkway leaves.
     */
    static double bearing(int platform) {
        return CityKit.ang(
                CitySite.PLATFORMS[platform][0], CitySite.PLATFORMS[platform][1]);
    }

    /**
     * Each gap row is a centre angle and a half-width in radians; the angle is open if it lies
     * within any row's half-width.
     */
    static boolean inGap(double[][] gaps, double angle) {
        for (double[] g : gaps) {
            // atan2 of sin and cos wraps the difference into (−π, π], so a gap centred at π also
            // catches angles just past −π; e.g. angle 3.0 against the west gap is 0.14 away, under
            // 0.22, so it is open.
            if (Math.abs(Math.atan2(Math.sin(angle - g[0]), Math.cos(angle - g[0]))) < g[1]) {
                return true;
            }
        }
        return false;
    }

    /** True where the angle lines up with one of the rises, which the circuit rail leaves open. */
    static boolean riseGap(double angle) {
        for (int[] t : CityUnder.RISES) {
            // RISES stores its bearing in degrees in the first entry; 0.014 rad at the rail radius
            // of about 186.7 leaves roughly 2.6 blocks open either side.
            double d = angle - Math.toRadians(t[0]);
            if (Math.abs(Math.atan2(Math.sin(d), Math.cos(d))) < 0.014) {
                return true;
            }
        }
        return false;
    }

    /**
     * Platforms are written after the links, so the deck top and emptied layers over each disc are
     * written after the walkway ends.
     */
    static void build(ChronoBuf buf) {
        links(buf);
        concourse(buf);
        circuit(buf);
        for (int i = 0; i < CitySite.PLATFORMS.length; i++) {
            platform(buf, i);
        }
        hangar(buf);
        piers(buf);
        // Each value is one above a platform's deck height, the layer that skiffs and piles stand
        // on.
        int ya = CitySite.PLATFORMS[0][3] + 1;
        int yb = CitySite.PLATFORMS[1][3] + 1;
        int yc = CitySite.PLATFORMS[2][3] + 1;
        // Arguments are world x, standing y, world z, heading and stripe style.
        skiff(buf, 4238, ya, -4868, 1, 0);
        skiff(buf, 4247, ya, -4830, 0, 1);
        skiff(buf, 4230, ya, -4844, 2, 2);
        skiff(buf, 4293, ya, -4861, 2, 1);
        skiff(buf, 4183, yb, -5036, 0, 2);
        skiff(buf, 4198, yb, -5019, 3, 0);
        skiff(buf, 4078, yc, -4788, 1, 1);
        int[][] piles = {
                {104, 26}, {113, 86}, {122, 82}, {86, 80}, {150, 66}, {152, 58},
                {150, 34}, {134, 68}, {26, -116}, {52, -134}, {-80, 100}, {-62, 122}
        };
        // Offsets are from the hub; the first eight piles take platform 0's height, the next two
        // platform 1's, the last two platform 2's, and the index doubles as the hash seed so each
        // pile gets its own input.
        for (int i = 0; i < piles.length; i++) {
            int[] p = piles[i];
            pile(buf, 4150 + p[0], i < 8 ? ya : i < 10 ? yb : yc,
                    -4900 + p[1], i);
        }
    }

    /** Walkways from the concourse to each platform and on to the circuit, plus the south walkway. */
    static void links(ChronoBuf buf) {
        for (int i = 0; i < CitySite.PLATFORMS.length; i++) {
            int[] p = CitySite.PLATFORMS[i];
            // concourse edge → platform edge
            double l = Math.hypot(p[0], p[1]);
            double du = p[0] / l;
            double dv = p[1] / l;
            CityKit.walk(buf, 4150.0 + du * 44.5, -4900.0 + dv * 44.5, 96,
                    4150 + p[0] - du * (p[2] - 1), -4900 + p[1] - dv * (p[2] - 1), p[3],
                    2.3, XM.DECK, true, true);
            // platform edge → circuit, along the outward bearing
            double tu = Math.cos(OUT_A[i]) * 187.0;
            double tv = Math.sin(OUT_A[i]) * 187.0;
            double m = Math.hypot(tu - p[0], tv - p[1]);
            double eu = (tu - p[0]) / m;
            double ev = (tv - p[1]) / m;
            CityKit.walk(buf, 4150 + p[0] + eu * (p[2] - 1),
                    -4900 + p[1] + ev * (p[2] - 1), p[3],
                    4150.0 + tu, -4900.0 + tv, 96, 2.3, XM.DECK,
                    true, true);
        }
        // south walkway from the concourse to the circuit
        CityKit.walk(buf, 4150.5, -4855.5, 96,
                4150.5, -4713.0, 96, 3.3, XM.DECK,
                true, true);
    }

    // --------------------------------------------------------------------- concourse

    static void concourse(ChronoBuf buf) {
        // Radius 47 is one block past the rail's outer edge at 46, so chunks wholly outside do no
        // work.
        if (!CityKit.hits(buf, 4150.0, -4900.0, 47.0)) {
            return;
        }
        // Rail ring just inside the outer edge, left open at the gaps.
        CityKit.Pred rail = (lx, lz) -> {
            // Block centres (+0.5) are measured from the hub; the same predicate is handed to
            // CityKit.rail below as well as tested here.
            double u = lx + 0.5 - 4150.0;
            double v = lz + 0.5 - -4900.0;
            double r = Math.hypot(u, v);
            return r >= 44.6 && r < 46.0 && !inGap(CONC_GAPS, CityKit.ang(u, v));
        };
        for (int x = buf.x0; x < buf.x0 + 16; x++) {
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                double u = x + 0.5 - 4150.0;
                double v = z + 0.5 - -4900.0;
                double r = Math.hypot(u, v);
                // Only the annulus 14.5–46 is painted here; no deck block is set in this method.
                if (r > 46 || r < 14.5) {
                    continue;
                }
                double a = CityKit.ang(u, v);
                // a·43 is arc length at radius 43, so each index spans about 3 blocks and even
                // ones form the dashes; e.g. a = 0.1 gives 1.43, arc 1, no dash.
                int arc = (int) Math.floor(a * 43 / 3.0);
                // marking rings at radius 30 and 38
                if (Math.abs(r - 30) < 0.6 || Math.abs(r - 38) < 0.6) {
                    buf.set(x, 96, z, XM.MARK);
                }
                // dashed landing band near the edge
                if (r >= 42 && r < 43.2 && arc % 2 == 0) {
                    buf.set(x, 96, z, XM.LAND);
                }
                if (rail.at(x, z)) {
                    CityKit.rail(buf, x, 97, z, false, rail);
                }
            }
        }
        // lamp posts every 30°, skipped at the rail gaps
        for (int i = 0; i < 12; i++) {
            // Half-step offset puts lamps at 15°, 45°, …; the nearest to west and south are 15°
            // away, beyond those gaps' half-widths, so only a platform gap can drop a lamp.
            double a = (i + 0.5) * Math.PI / 6;
            int x = 4150 + (int) Math.floor(Math.cos(a) * 40);
            int z = -4900 + (int) Math.floor(Math.sin(a) * 40);
            if (!inGap(CONC_GAPS, a)) {
                buf.column(x, z, 97, 100, XM.WALL);
                buf.set(x, 101, z, XM.LAMP);
            }
            // every third, a vent with a holo column above it
            if (i % 3 == 1) {
                int hx = 4150 + (int) Math.floor(Math.cos(a) * 25);
                int hz = -4900 + (int) Math.floor(Math.sin(a) * 25);
                buf.set(hx, 97, hz, XM.VENT);
                buf.column(hx, hz, 98, 105, XM.HOLO);
            }
        }
    }

    // --------------------------------------------------------------------- outer circuit

    static void circuit(ChronoBuf buf) {
        int chunkX = buf.x0 + 8 - 4150;
        int chunkZ = buf.z0 + 8 - -4900;
        // A chunk's half-diagonal is about 11.3, so any chunk touching the 186–198 deck or a pylon
        // (192 + 5.2) has its centre within 174.7–209.3, inside this window.
        if (Math.hypot(chunkX, chunkZ) < 172 || Math.hypot(chunkX, chunkZ) > 212) {
            return;  // only chunks near the ring band are built
        }
        CityKit.Pred rail = (lx, lz) -> {
            double u = lx + 0.5 - 4150.0;
            double v = lz + 0.5 - -4900.0;
            double r = Math.hypot(u, v);
            // Besides the fixed gaps the rail is left open at every rise bearing.
            return r >= 186 && r < 187.4 && !inGap(RING_GAPS, CityKit.ang(u, v))
                    && !riseGap(CityKit.ang(u, v));
        };
        // ---- ring deck between radius 186 and 198 ----
        for (int x = buf.x0; x < buf.x0 + 16; x++) {
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                double u = x + 0.5 - 4150.0;
                double v = z + 0.5 - -4900.0;
                double r = Math.hypot(u, v);
                if (r < 186 || r >= 198) {
                    continue;
                }
                double a = CityKit.ang(u, v);
                double deg = Math.toDegrees(a);
                // Arc length at the radius-192 guide line cut into 3-block segments: the guide
                // dashes 6 on and 6 off, rim windows fall every third segment and under-ribs every
                // sixth.
                int arc = (int) Math.floor(a * 192.0 / 3.0);
                boolean lip = r >= 196.8;
                // deck top: edge rib, dashed guide line at radius 192
                buf.set(x, 96, z,
                        lip ? XM.RIB : Math.abs(r - 192) < 0.6 ? (arc % 4 < 2 ? XM.MARK : XM.DECK) : XM.DECK);
                // underside: dark between the rims, windowed rims
                buf.set(x, 95, z, !(r < 187.2) && !lip ? XM.DARK : arc % 3 == 0 ? XM.WIN : XM.HULL);
                if (arc % 6 == 0 && r > 188 && r < 196) {
                    buf.set(x, 94, z, XM.RIB);
                }
                if (rail.at(x, z)) {
                    CityKit.rail(buf, x, 97, z, false, rail);
                }
                // a mast every 60°
                double ga = Math.abs(((deg + 30) % 60 + 60) % 60 - 30)
                        * Math.PI / 180.0 * 192.0;
                // ga folds the angle to its distance in degrees from the nearest multiple of 60°,
                // the double modulo keeping negative angles in range, then converts it to arc
                // length at radius 192; e.g. 60.2° gives about 0.67 blocks, a mast, while 61°
                // gives 3.35, none.
                if (ga < 1.0) {
                    // Posts stand only at the inner and outer edges; across the deck layer 105
                    // becomes a NEON_C beam between them, with a sign row above chosen by hash.
                    boolean post = r < 188.4 || r > 195.6;
                    if (post) {
                        buf.column(x, z, 97, 104, XM.RIB);
                    }
                    buf.set(x, 105, z, post ? XM.RIB : XM.NEON_C);
                    buf.set(x, 106, z, XM.h(x, z, 81L) < 0.6 ? XM.SIGN : XM.DARK);
                }
            }
        }
        // ---- lamp posts along the outer edge, then support pylons ----
        for (int i = 0; i < 60; i++) {
            // 60 lamps every 6°, offset 3°, at radius 196.6 over the lip, alternating LAMP and
            // NEON_M.
            double a = (i + 0.5) * Math.PI / 30.0;
            int x = 4150 + (int) Math.floor(Math.cos(a) * 196.6);
            int z = -4900 + (int) Math.floor(Math.sin(a) * 196.6);
            buf.column(x, z, 97, 99, XM.WALL);
            buf.set(x, 100, z, i % 2 == 0 ? XM.LAMP : XM.NEON_M);
        }
        for (int i = 0; i < 12; i++) {
            // Twelve pylons every 30°, turned by 0.26 rad, each running from y 7 up to the deck
            // underside at 94.
            double a = i * Math.PI / 6.0 + 0.26;
            double fx = 4150.0 + Math.cos(a) * 192.0;
            double fz = -4900.0 + Math.sin(a) * 192.0;
            if (!CityKit.hits(buf, fx, fz, 5.0)) {
                continue;
            }
            CityKit.cyl(buf, fx, fz, 3.1, 7, 94, XM.HULL);
            // Collars at y 7, 19, …, 91, each with a band six above; y % 24 == 7 makes the bands
            // at 13, 37, 61 and 85 neon and the others windows.
            for (int y = 7; y <= 94; y += 12) {
                CityKit.cyl(buf, fx, fz, 4.0, y, y, XM.RIB);
                CityKit.ring(buf, fx, fz, 2.2, 3.1, y + 6, y + 6, (y % 24 == 7)
                        ? XM.NEON_C : XM.WIN);
            }
            CityKit.cyl(buf, fx, fz, 5.2, 92, 94, XM.RIB);
        }
    }

    // --------------------------------------------------------------------- platforms

    static void platform(ChronoBuf buf, int index) {
        // p holds the x and z offset from the hub, radius R and deck height py.
        int[] p = CitySite.PLATFORMS[index];
        double pcx = 4150 + p[0] + 0.5;
        double pcz = -4900 + p[1] + 0.5;
        int R = p[2];
        int py = p[3];
        // Platform 0 also carries an apron at local x 116–162, z 14–78; this box test lets a chunk
        // touching only the apron still build it.
        boolean apron = index == 0 && CityKit.hitsBox(buf, 4266, -4886, 4312, -4822);
        if (!CityKit.hits(buf, pcx, pcz, R + 1) && !apron) {
            return;
        }
        // Disc deck with a stepped hull below it; the first platform also carries a rectangular apron.
        for (int x = buf.x0; x < buf.x0 + 16; x++) {
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                double u = x + 0.5 - pcx;
                double v = z + 0.5 - pcz;
                double r = Math.hypot(u, v);
                int lu = x - 4150;
                int lv = z - -4900;
                boolean onApron = index == 0 && lu >= 116 && lu <= 162 && lv >= 14 && lv <= 78;
                if (r > R && !onApron) {
                    continue;
                }
                double a = CityKit.ang(u, v);
                // R here is the rim radius, so each segment is about 3 blocks long at the edge.
                int arc = (int) Math.floor(a * R / 3.0);
                // Six layers above the deck are emptied over the disc and apron.
                buf.column(x, z, py + 1, py + 6, XM.AIR);
                if (r <= R) {
                    // By priority: an outer 1.2-block rib rim, a dashed landing band 2.2–3.4 in
                    // from the edge, marking rings at 0.45R and 0.75R, and a cross through the
                    // centre inside the inner ring.
                    short top = r > R - 1.2 ? XM.RIB
                            : (r >= R - 3.4 && r < R - 2.2 && arc % 2 == 0) ? XM.LAND
                            : (Math.abs(r - R * 0.45) < 0.6 || Math.abs(r - R * 0.75) < 0.6
                            || (Math.abs(u) < 0.6 || Math.abs(v) < 0.6) && r < R * 0.45)
                            ? XM.MARK : XM.DECK;
                    buf.set(x, py, z, top);
                    for (int d = 1; d <= 9; d++) {
                        // Layer d shrinks to R − 0.55d², so the hull tapers faster with depth; for
                        // R = 20 the layers reach 19.45, 17.8, 15.05 and 11.2, and d = 5 (6.25)
                        // stops under the floor of 7.
                        double rd = R - 0.55 * d * d;
                        if (rd < 7 || r > rd) {
                            break;
                        }
                        // A cell is rim when within 1.3 of this layer's edge or outside the next
                        // layer's radius, i.e. visible from below; the rest is DARK fill.
                        boolean rim = r > rd - 1.3 || r > R - 0.55 * (d + 1) * (d + 1);
                        buf.set(x, py - d, z, !rim ? XM.DARK
                                : d == 1 ? (arc % 8 == 0 ? XM.NEON_M : XM.RIB)
                                : d == 2 ? (arc % 2 == 0 ? XM.WIN : XM.HULL)
                                : (d % 3 == 0 ? XM.RIB : XM.HULL));
                    }
                    continue;
                }
                // apron outside the disc: edged slab with ribs underneath
                boolean edge = lu == 162 || lv == 14 || lv == 78;
                // Edges are the east side (lu 162) and the sides at lv 14 and 78; no west edge is
                // drawn.
                buf.set(x, py, z, edge ? XM.RIB : XM.DECK);
                buf.set(x, py - 1, z, edge ? XM.HULL : XM.DARK);
                buf.set(x, py - 2, z, edge ? ((lu + lv) % 2 == 0 ? XM.WIN : XM.HULL) : XM.DARK);
                if ((lu % 8 == 2 || lv % 8 == 6) && !edge) {
                    buf.set(x, py - 3, z, XM.RIB);
                }
            }
        }
        // central support column down from under the hull
        int base = py - 10;
        CityKit.cyl(buf, pcx, pcz, 6.4, 7, base, XM.HULL);
        // hy counts from 6, so collars fall at y 20, 34, … and bands at 13, 27, …; bands where hy
        // % 28 == 7 (13, 41, …) are neon.
        for (int y = 7; y <= base; y++) {
            int hy = y - 6;
            if (hy % 14 == 0) {
                CityKit.cyl(buf, pcx, pcz, 7.4, y, y, XM.RIB);
            } else if (hy % 14 == 7) {
                CityKit.ring(buf, pcx, pcz, 5.4, 6.4, y, y, hy % 28 == 7 ? XM.NEON_C : XM.WIN);
            }
        }
        // four struts under the deck, each with a wider foot
        for (int k = 0; k < 4; k++) {
            // Adding index in radians turns each platform's strut set to a different angle.
            double a = Math.PI / 4 + k * Math.PI / 2 + index;
            double sx = pcx + Math.cos(a) * R * 0.62;
            double sz = pcz + Math.sin(a) * R * 0.62;
            CityKit.cyl(buf, sx, sz, 1.9, 7, py - 4, XM.RIB);
            CityKit.cyl(buf, sx, sz, 2.9, 7, 9, XM.HULL);
        }
        if (index == 0) {
            // two extra struts under the apron
            for (int[] q : new int[][] {{156, 20}, {156, 72}}) {
                CityKit.cyl(buf, 4150 + q[0], -4900 + q[1], 2.6, 7, py - 3, XM.RIB);
            }
        }
    }

    /** Hangar roof height over local column lu: 24 at the west wall, rising eastward to at most 34. */
    static int roofH(int lu) {
        // lu 126 gives 24; lu 140 gives 33 since 9.8 is truncated; from 141 on 10.5 is capped at
        // 10, giving 34.
        return 24 + (int) Math.min(10.0, (lu - 126) * 0.7);
    }

    // --------------------------------------------------------------------- hangar

    static void hangar(ChronoBuf buf) {
        // The box covers the hall plus the annex and its stacks.
        if (!CityKit.hitsBox(buf, 4264, -4888, 4308, -4826)) {
            return;
        }
        // Floor, walls and roof of the hangar, column by column; the west wall carries the door and the mural.
        for (int x = Math.max(buf.x0, 4276); x <= Math.min(buf.x0 + 15, 4308); x++) {
            for (int z = Math.max(buf.z0, -4872); z <= Math.min(buf.z0 + 15, -4826); z++) {
                int lu = x - 4150;
                int lv = z - -4900;
                int h = roofH(lu);
                boolean west = lu == 126;
                boolean east = lu == 158;
                boolean ns = lv == 28 || lv == 74;
                buf.set(x, 108, z, (lu % 8 == 0 || lv % 8 == 3) ? XM.MARK : XM.DECK);
                // Every cell up to the roof is written, and cells matching no case below get AIR,
                // so the interior is emptied.
                for (int y = 109; y <= 108 + h; y++) {
                    int hy = y - 108;
                    short m = XM.AIR;
                    if (hy == h) {
                        // rake is exactly the stretch west of 141 where roofH is under 34, so the
                        // slope is glazed; mullions fall at lv % 5 == 3 and, every third column,
                        // where the roof runs level on both sides.
                        boolean rake = lu < 141;
                        m = (ns || west || east) ? XM.RIB : rake
                                ? ((lv % 5 == 3 || (roofH(lu + 1) == h && roofH(lu - 1) == h && lu % 3 == 0))
                                ? XM.RIB : XM.GLASS)
                                : lu % 6 == 0 ? XM.PIPES
                                : XM.h(lu, lv, 91L) < 0.05 ? XM.VENT : XM.DARK;
                    } else if (west) {
                        // Door is 15 wide and 12 high; the test order gives the mural priority
                        // over its frame, then door frame, mural frame, sign, neon band, window
                        // row and panels.
                        boolean door = lv >= 32 && lv <= 46 && hy <= 12;
                        // The 16×16 mural spans lv 51–66 and y 127 down to 112 with row 0 on top;
                        // its frame reaches one column past each side and two rows above, where
                        // row −2 (hy 21) takes precedence over the hy 21 window row.
                        int col = lv - 51;
                        int row = 127 - y;
                        if (door) {
                            m = XM.AIR;
                        } else if (col >= 0 && col < 16 && row >= 0 && row < 16) {
                            m = XM.mural(col, row);
                        } else if (lv >= 31 && lv <= 47 && hy <= 13) {
                            m = (hy == 13) ? XM.LAND : XM.RIB;
                        } else if (col >= -1 && col <= 16 && row >= -2 && row <= 16) {
                            m = row == -2 ? ((col % 5 == 2) ? XM.LAND : XM.DARK) : XM.RIB;
                        } else if (hy == 15 && lv >= 32 && lv <= 46) {
                            m = XM.SIGN;
                        } else if (hy == h - 1) {
                            m = XM.NEON_M;
                        } else if (hy == 21) {
                            m = (lv % 2 == 0) ? XM.WIN : XM.HULL;
                        } else if (lv % 6 != 1 && hy % 8 != 0) {
                            // The hash over 3×4 blocks makes patchy dark panels; cells on the lv %
                            // 6 == 1 or hy % 8 == 0 grid fall to the RIB branch.
                            m = XM.h(lv / 3, hy / 4, 93L) < 0.40 ? XM.DARK
                                    : ((hy < 4 && lv % 6 == 4) ? XM.VENT : XM.HULL);
                        } else {
                            m = XM.RIB;
                        }
                    } else if (ns || east) {
                        // The east wall patterns along z, the others along x: ribs every 5, and a
                        // window row where hy % 6 == 4 (4, 10, 16, …), lit or dark by hash.
                        int side = east ? lv : lu;
                        m = (side % 5 == 0) ? XM.RIB
                                : (hy % 6 == 4)
                                ? (XM.h3(side, y, 0L, 92L) < 0.6 ? XM.WIN : XM.WIN_DARK)
                                : east ? ((side % 5 == 2) ? XM.PIPES : XM.DARK) : XM.HULL;
                    } else if (hy == h - 1 && lu % 8 == 6 && lv % 8 == 3) {
                        // Ceiling lamps on an 8-block grid one below the roof.
                        m = XM.LAMP;
                    } else if (hy == h - 2 && lv % 8 == 3 && h > hy + 1) {
                        m = XM.RIB;
                    }
                    buf.set(x, y, z, m);
                }
            }
        }
        // low annex beside the hangar with two stacks on its roof
        int ty = 109;
        // Annex body at y 109–114, x 4267–4283, z −4884 to −4873, just north of the hall's z
        // −4872; rib roof at 115 and a window strip at 112 on its west and north faces.
        CityKit.box(buf, 4267, ty, -4884, 4283, ty + 5, -4873, XM.HULL);
        CityKit.box(buf, 4267, ty + 6, -4884, 4283, ty + 6, -4873, XM.RIB);
        CityKit.box(buf, 4267, ty + 3, -4884, 4267, ty + 3, -4873, XM.WIN);
        CityKit.box(buf, 4268, ty + 3, -4884, 4283, ty + 3, -4884, XM.WIN);
        for (int k = 0; k < 2; k++) {
            // Stacks at (4271.5, −4878.5) and (4279.5, −4877.5), tops at 159 and 153.
            double px = 4271.5 + k * 8;
            double pz = -4878.5 + k;
            int top = ty + 50 - k * 6;
            CityKit.cyl(buf, px, pz, 3.4, ty + 6, top, XM.STACK);
            // Hollowing from ty + 20 up leaves the shaft open, and the vent disc four below the
            // top sits inside it.
            CityKit.cyl(buf, px, pz, 2.2, ty + 20, top, XM.AIR);
            CityKit.cyl(buf, px, pz, 2.2, top - 4, top - 4, XM.VENT);
            for (int y : new int[] {ty + 12, ty + 28, top - 9}) {
                CityKit.ring(buf, px, pz, 3.4, 4.5, y, y + 1, XM.RIB);
            }
            CityKit.ring(buf, px, pz, 3.4, 4.5, top - 1, top, XM.RIB);
            // Comes after the collar at ty + 28 to ty + 29, so the last write at ty + 29 is this
            // neon.
            CityKit.ring(buf, px, pz, 3.4, 4.5, ty + 29, ty + 29, XM.NEON_M);
        }
    }

    /** A small moored skiff; dir picks its heading, look its stripe colour. */
    static void skiff(ChronoBuf buf, int gx, int gy, int gz, int dir, int look) {
        // The 11×5 hull lies within radius 8 of its centre.
        if (!CityKit.hits(buf, gx, gz, 8.0)) {
            return;
        }
        short stripe = look == 0 ? XM.GOLD
                : look == 1 ? XM.NEON_M : XM.NEON_G;
        for (int l = -5; l <= 5; l++) {
            for (int w = -2; w <= 2; w++) {
                int aw = Math.abs(w);
                // l runs along the hull with the bow at +5, w across; dir 0 points the bow +x, 2
                // −x, 1 +z and any other value −z.
                int px = dir == 0 ? gx + l : dir == 2 ? gx - l : dir == 1 ? gx - w : gx + w;
                int pz = dir == 0 ? gz + w : dir == 2 ? gz - w : dir == 1 ? gz + l : gz - l;
                // Cells are checked one by one since the hull can straddle a buffer edge.
                if (!buf.in(px, pz)) {
                    continue;
                }
                if ((l == 3 || l == -3) && aw == 1) {
                    buf.set(px, gy, pz, XM.WALL);       // clamp rings
                }
                // Half-width per station: 0 at the bow tip, 1 at l = 4, 2 elsewhere, and −1 at the
                // stern so no hull cell there; the next branches fill it with the slab and corner
                // lights.
                int reach = l == 5 ? 0 : l == 4 ? 1 : l == -5 ? -1 : 2;
                if (aw <= reach) {
                    buf.set(px, gy + 1, pz,
                            (aw == 2 && l % 2 == 0) ? stripe : XM.SKIFF);
                } else if (l == -5 && aw == 2) {
                    buf.set(px, gy + 1, pz, XM.NEON_C);  // the running light on the stern corner
                } else if (l == -5 && aw < 2) {
                    buf.set(px, gy + 1, pz, XM.RIB);     // the stern slab
                }
                // Cabin row: glass from l = 0 forward, hull behind, with side sills aft.
                if (aw <= 1 && l >= -4 && l <= 2) {
                    buf.set(px, gy + 2, pz, l >= 0 ? XM.BLUE_GLASS : XM.SKIFF);
                } else if (aw == 2 && l >= -4 && l <= -2) {
                    buf.set(px, gy + 2, pz, l == -4 ? XM.SKIFF : XM.SLAB);
                }
                // Mast behind the cabin, pennant in the stripe colour.
                if (w == 0 && l == -4) {
                    buf.set(px, gy + 3, pz, XM.SKIFF);
                    buf.set(px, gy + 4, pz, stripe);            // the pennant
                }
            }
        }
    }

    /** A cargo pile: crate stacks and the odd tank, laid out by the seed. */
    static void pile(ChronoBuf buf, int gx, int gy, int gz, int seed) {
        if (!CityKit.hits(buf, gx, gz, 4.0)) {
            return;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                double q = XM.h3(dx, seed, dz, 95L);
                // Per-cell hash with the seed gives a stack of 0–3 blocks; corners are held to at
                // most 1 to round the outline.
                int n = q < 0.30 ? 0 : q < 0.60 ? 1 : q < 0.85 ? 2 : 3;
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                    n = Math.min(n, 1);
                }
                // A second hash seed picks tanks, which get a SLAB lid one above their top; with n
                // = 0 the cell stays empty whatever this says.
                boolean tank = XM.h3(dx, seed, dz, 96L) < 0.25;
                if (n > 0) {
                    buf.column(gx + dx, gz + dz, gy, gy + n - 1,
                            tank ? XM.TANK : XM.CARGO);
                    if (tank) {
                        buf.set(gx + dx, gy + n, gz + dz, XM.SLAB);
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------- piers

    static void piers(ChronoBuf buf) {
        // Each pier runs along PIER_A[i] from radius 30 to 88 at y 40; the margin of 8 also covers
        // the pad of radius 5.2 at the far end.
        for (int i = 0; i < CitySite.PIER_A.length; i++) {
            double c = Math.cos(CitySite.PIER_A[i]);
            double s = Math.sin(CitySite.PIER_A[i]);
            double ax = 4150.0 + c * 30;
            double az = -4900.0 + s * 30;
            double bx = 4150.0 + c * 88;
            double bz = -4900.0 + s * 88;
            if (!CityKit.hitsSeg(buf, ax, az, bx, bz, 8.0)) {
                continue;
            }
            CityKit.walk(buf, ax, az, 40, bx, bz, 40, 2.4, XM.DECK, false, false);
            // round pad with a landing ring at the far end
            CityKit.cyl(buf, bx, bz, 5.2, 39, 39, XM.DARK);
            CityKit.cyl(buf, bx, bz, 5.2, 40, 40, XM.DECK);
            CityKit.ring(buf, bx, bz, 4.0, 5.2, 40, 40, XM.LAND);
            // Six fittings at radius 36, 45.5, …, 83.5; (−s, c) is perpendicular to the pier, so
            // even k put lamps 2 blocks to one side and odd k bollards 2 blocks to the other.
            for (int k = 0; k < 6; k++) {
                double r = 36 + k * 9.5;
                double side = k % 2 == 0 ? 2.0 : -2.0;
                int px = (int) Math.floor(4150.0 + c * r - s * side);
                int pz = (int) Math.floor(-4900.0 + s * r + c * side);
                if (k % 2 == 0) {
                    buf.column(px, pz, 41, 43, XM.WALL);
                    buf.set(px, 44, pz, XM.LAMP);
                } else {
                    buf.set(px, 41, pz, XM.RIB);
                    buf.set(px, 42, pz, XM.ROD);
                }
            }
            int ex = (int) Math.floor(bx);
            int ez = (int) Math.floor(bz);
            buf.column(ex, ez, 41, 45, XM.WALL);
            buf.set(ex, 46, ez, XM.NEON_G);
            // Chain spots are fixed offsets from the hub, x ±2 at z +60 and +86, not derived from
            // the pier angle.
            if (i == 0) {
                // chains hanging over the first pier
                for (int r : new int[] {60, 86}) {
                    for (int side = -2; side <= 2; side += 4) {
                        buf.column(4150 + side, -4900 + r, 41, 93, XM.CHAIN);
                    }
                }
            } else {
                for (int k = 1; k < 40; k++) {
                    // 39 ribs from radius 26.9 to 61.1; integer division raises them one block per
                    // three steps, from 25 at k = 1 to 38 at k = 39, just under the pier deck.
                    double r = 26 + k * 0.9;
                    int px = (int) Math.floor(4150.0 + c * r);
                    int pz = (int) Math.floor(-4900.0 + s * r);
                    buf.set(px, 38 - (40 - k) / 3, pz, XM.RIB); // rib line sloping up toward the pier
                }
            }
        }
    }

    // --------------------------------------------------------------------- people

    static void people(List<CityPlan.Person> out) {
        int ya = CitySite.PLATFORMS[0][3] + 1;
        int[][] dockers = {{92, 44}, {104, 60}, {110, 36}, {138, 46}, {146, 60}};
        for (int i = 0; i < dockers.length; i++) {
            // +0.5 centres each figure on its block; (i·73) mod 360 spreads headings, and the last
            // argument counts up from 100.
            out.add(new CityPlan.Person("docker", 4150 + dockers[i][0] + 0.5, ya,
                    -4900 + dockers[i][1] + 0.5, (i * 73) % 360, 100 + i));
        }
        // Stands between the two skiffs on platform 1; the next stands beside the skiff on
        // platform 2.
        out.add(new CityPlan.Person("docker", 4190.5, CitySite.PLATFORMS[1][3] + 1,
                -5026.5, 40f, 110));
        out.add(new CityPlan.Person("docker", 4083.5, CitySite.PLATFORMS[2][3] + 1,
                -4793.5, 200f, 111));
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4 + 0.4;
            // y 97 is one above the deck at 96; radius 32 lies on the concourse and radius 191
            // inside the circuit's 186–198 deck.
            out.add(new CityPlan.Person("shopper", 4150.0 + Math.cos(a) * 32 + 0.5, 97.0,
                    -4900.0 + Math.sin(a) * 32 + 0.5, (i * 47) % 360, 120 + i));
        }
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5.0 + 0.15;
            out.add(new CityPlan.Person("shopper", 4150.0 + Math.cos(a) * 191 + 0.5, 97.0,
                    -4900.0 + Math.sin(a) * 191 + 0.5, (i * 131) % 360, 140 + i));
        }
        for (int i = 0; i < CitySite.PIER_A.length; i++) {
            double c = Math.cos(CitySite.PIER_A[i]);
            double s = Math.sin(CitySite.PIER_A[i]);
            // Two per pier on its deck: one at radius 50 facing out along the pier, one at 84
            // turned 180° to face back; the 160 and 170 bases stay distinct for up to ten piers.
            out.add(new CityPlan.Person("handler", 4150.0 + c * 50 + 0.5, 41.0,
                    -4900.0 + s * 50 + 0.5, (float) Math.toDegrees(CitySite.PIER_A[i]), 160 + i));
            out.add(new CityPlan.Person("handler", 4150.0 + c * 84 + 0.5, 41.0,
                    -4900.0 + s * 84 + 0.5, (float) Math.toDegrees(CitySite.PIER_A[i]) + 180f, 170 + i));
        }
        // Each berth row supplies x, y, z and heading.
        double[][] berths = CitySite.mantaBerths();
        for (int i = 0; i < berths.length; i++) {
            out.add(new CityPlan.Person("manta", berths[i][0], berths[i][1], berths[i][2],
                    (float) berths[i][3], 180 + i));
        }
    }
}
