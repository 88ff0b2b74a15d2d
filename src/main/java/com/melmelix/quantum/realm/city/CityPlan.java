/*
 * Generates the city one chunk at a time into a ChronoBuf. touches() decides whether a chunk lies
 * close enough to matter. build() runs the ground pass, then the CityUnder, CityDecks and
 * CityVenues passes, then spawns the residents. The ground pass clears every column inside the
 * city radius and lays either the outer floor or the shaft interior; shaft columns near the rim go
 * on to wall() for the segmented lining. Residents are collected once into a shared unmodifiable
 * list that later calls reuse.
 */
package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

import java.util.ArrayList;
import java.util.List;

/** Block and entity layout of the city: ground, shaft and wall, then decks, venues and residents. */
public final class CityPlan {
    private CityPlan() {}

    /**
     * Clamps the shaft centre into the chunk's 16-block span on each axis, giving the chunk's
     * closest column, and tests that column against R_SHAFT + 84 = 202, the same half-width as
     * CitySite.footprint(). For chunkX = 259 the span is 4144..4159, so x stays at CX = 4150 and
     * only the z offset counts.
     */
    public static boolean touches(int chunkX, int chunkZ) {
        double x = Math.max(chunkX << 4, Math.min(CitySite.CX, (chunkX << 4) + 15));
        double z = Math.max(chunkZ << 4, Math.min(CitySite.CZ, (chunkZ << 4) + 15));
        return CitySite.dist(x, z) <= CitySite.R_SHAFT + 84;
    }

    /**
     * ground() runs first so that the later passes write into already cleared columns, and
     * residents are spawned only after every block pass.
     */
    public static void build(ChronoBuf buf) {
        ground(buf);
        CityUnder.build(buf);
        CityDecks.build(buf);
        CityVenues.build(buf);
        for (Person p : people()) buf.spawn(p.kind(), p.x(), p.y(), p.z(), p.yaw(), p.seed());
    }

    /** An entity placed in the city at generation time. */
    public record Person(String kind, double x, double y, double z, float yaw, int seed) {}

    private static volatile List<Person> PEOPLE;

    /**
     * The first call adds venue residents before deck residents, and List.copyOf stores an
     * unmodifiable snapshot in the volatile field, so later calls skip the rebuild.
     */
    public static List<Person> people() {
        List<Person> out = PEOPLE;
        if (out == null) {
            out = new ArrayList<>();
            CityVenues.people(out);
            CityDecks.people(out);
            PEOPLE = out = List.copyOf(out);
        }
        return out;
    }

    static final int WSEC = 36, WBAND = 20;   // wall segmentation grid

    /** Ground pass for one chunk: clears the sky, lays the outer floor and hollows the shaft. */
    static void ground(ChronoBuf b) {
        for (int x = b.x0; x < b.x0 + 16; x++) for (int z = b.z0; z < b.z0 + 16; z++) {
            // Distances are taken from the block centre, hence the 0.5 offset; columns beyond
            // R_CITY + 2 = 202 are left untouched.
            double dx = x + 0.5 - CitySite.CX, dz = z + 0.5 - CitySite.CZ;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > CitySite.R_CITY + 2) continue;
            b.column(x, z, 7, 255, XM.AIR);                  // clear everything above the floor
            if (d >= CitySite.R_SHAFT + 0.5) {
                // Outside the shaft: a rib band at the rim, then a patchy floor.
                if (d < CitySite.R_SHAFT + 3) { b.column(x, z, 4, 6, XM.RIB); continue; }
                // Past the rib band, the y 6 floor is solid out to R_SHAFT + 32 = 150. Further out
                // it is kept only where a hash over 4x4-block cells falls below 0.35, so other
                // cells are left without a floor block.
                if (d < CitySite.R_SHAFT + 32 || XM.h(x >> 2, z >> 2, 1) < 0.35) {
                    b.set(x, 6, z, XM.h(x, z, 2) < 0.12
                            ? XM.VENT : ((x + z) & 7) == 0 ? XM.RIB : XM.DARK);
                }
                continue;
            }
            // Inside the shaft: sealed bottom, open column, and a lit floor at the sump.
            b.column(x, z, CitySite.SUMP - 7, CitySite.SUMP - 1, XM.DARK);
            // The sealing layer runs from y -191 to -185 and the cleared column from -183 up to 6,
            // which leaves y -184 free for the sump floor.
            b.column(x, z, CitySite.SUMP + 1, CitySite.FLOOR, XM.AIR);
            double ang = CityKit.ang(dx, dz);
            int sp = (int) Math.floor(ang / (2 * Math.PI) * 24);
            double spokeFrac = ang / (2 * Math.PI) * 24 - sp;
            // One spoke spans 2*PI*d/24, about 0.26*d blocks of arc. The test therefore keeps
            // columns within 0.8 blocks of the spoke's centre line, giving lanes about 1.6 blocks
            // wide at any radius beyond 44.
            boolean spineLane = Math.abs(spokeFrac - 0.5) * d * 0.26 < 0.8 && d > 44;
            boolean rings = Math.abs(d - 60) < 1 || Math.abs(d - 96) < 1;
            b.set(x, CitySite.SUMP, z,
                    spineLane || rings ? XM.NEON_C
                            : XM.h(x, z, 3) < 0.05 ? XM.VENT : ((x ^ z) % 5 == 0 ? XM.RIB : XM.DARK));
            if (d < CitySite.R_SHAFT - 16) continue;   // open core: no wall
            wall(b, x, z, d, ang);
        }
    }

    /** Segmented shaft wall column with recessed window bays and a lining near the rim. */
    private static void wall(ChronoBuf b, int x, int z, double d, double ang) {
        double segExact = ang / (2 * Math.PI) * WSEC;
        int seg = (int) Math.floor(segExact), arc = (int) Math.floor(ang * CitySite.R_SHAFT / 2);
        double frac = segExact - seg;
        boolean inner = d >= CitySite.R_SHAFT - 1.5;
        for (int y = CitySite.SUMP + 1; y <= 6; y++) {
            short w = -9;
            // Bands are 20 blocks tall, counted up from the sump. At y = -150 the band is 1 and
            // its base is -164. At y = 6 the band is 9, which the band < 9 test keeps free of
            // bays.
            int band = Math.floorDiv(y - CitySite.SUMP, WBAND);
            int bandY = CitySite.SUMP + band * WBAND;
            double bayHash = XM.h(seg, band, 11);
            if (bayHash < 0.56 && band < 9) {
                double depth = 5 + XM.h(seg, band, 12) * 10;
                double mouth = 0.24 + XM.h(seg, band, 13) * 0.20;
                int loY = bandY + 2, hiY = bandY + 8 + (int) (XM.h(seg, band, 14) * 10);
                double bevel = 0.053411319885076754;   // side-edge width as a fraction of a segment
                // A bay is a box from radius R_SHAFT - depth out to the rim, centred in its
                // segment. back is its innermost shell and side its edges nearest the mouth.
                if (y >= loY && y <= hiY && Math.abs(frac - 0.5) < mouth && d >= CitySite.R_SHAFT - depth) {
                    boolean back = d < CitySite.R_SHAFT - depth + 1.1;
                    boolean side = Math.abs(frac - 0.5) > mouth - bevel;
                    if (y == hiY) w = back || side ? XM.RIB : (XM.h(x, z, 15) < 0.04
                            ? XM.LAMP : XM.DARK);
                    else if (y == loY) w = back ? XM.NEON_C : XM.RIB;
                    else if (back || side) {
                        int row = (y - loY) % 3;
                        int style = (int) (XM.h(seg, band, 16) * 4);
                        w = row == 1 && (back ? arc % 2 == 0 : ((int) Math.floor(d)) % 2 == 0)
                                ? (XM.h3(arc, y, seg, 17) < 0.62
                                        ? (style == 3 ? XM.WIN_BLUE : XM.WIN) : XM.WIN_DARK)
                                : style == 1 ? XM.DARK : XM.HULL;
                    } else w = XM.DARK;
                }
            }
            // -9 means no block chosen yet. A cell outside every bay gets the lining only within
            // 1.5 blocks of the rim; any other unchosen cell keeps the air that ground() left.
            if (w == -9 && inner) {
                int rel = y - bandY;
                w = rel == 0 ? XM.RIB
                        : (arc % 11 == 3 ? XM.PIPES
                        : rel % 5 == 2 && XM.h3(arc / 3, y, 0, 18) < 0.22
                        ? (XM.h3(arc / 3, y, 1, 18) < 0.30 ? XM.WIN_BLUE : XM.WIN)
                        : XM.h3(arc / 4, y / 6, 2, 18) < 0.4 ? XM.DARK : XM.HULL);
            }
            if (w != -9) b.set(x, y, z, w);
        }
    }
}
