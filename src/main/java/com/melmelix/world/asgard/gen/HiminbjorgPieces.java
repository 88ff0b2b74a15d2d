package com.melmelix.world.asgard.gen;

/**
 * Hand-built pieces for Himinbjorg: the clearing volumes, the railed court
 * with its toothed gold ring, the floor refit for older chunks, the domed
 * keep with its spire, gate and door, the inner chamber with its dais and
 * wall wheels, and the jetty piers.
 */
public final class HiminbjorgPieces {
    private HiminbjorgPieces() {
    }

    /**
     * Smallest angle between two bearings in radians, always in [0, PI]; e.g. 0.1 and 2*PI-0.1
     * give 0.2, not about 6.08.
     */
    static double angDist(double a, double b) {
        double d = Math.abs(a - b) % (Math.PI * 2);
        return d > Math.PI ? Math.PI * 2 - d : d;
    }

    /** Radius of the keep's inner floor. */
    public static final int KEEP_R = 15;

    /** Radius of the court; its rail runs along this rim. */
    public static final int COURT_R = 38;

    /** Top of the keep wall — the dome's upper shell starts above it. */
    static final int WALL_TOP = 115;

    /** Centre height of the dome sphere. */
    static final int CY = 112;

    /**
     * Inner dome shell sits just outside the keep floor radius: 15.8.
     */
    static final double R_IN = KEEP_R + 0.8;

    /**
     * Outer dome shell and wall skin radius: 22.0, so the wall is about seven blocks thick.
     */
    static final double R_OUT = KEEP_R + 7.0;

    /**
     * Top of the outer shell, 133; the spire starts two blocks below it.
     */
    static final int APEX = CY + 21;

    static final int SPIRE_H = 42;

    /** Centre height of the round door in the wall. */
    static final int DOOR_Y = 109;

    /**
     * Open radius of the door; its frame reaches DOOR_R + 1.6.
     */
    static final double DOOR_R = 5.0;

    public static final int WINDOW_Y = CY;

    public static final double WINDOW_R = 7.6;

    /** Offset from the keep centre to the gate's middle ring. */
    public static final int GATE_Z = KEEP_R;

    /** Open radius of the gate's innermost ring. */
    public static final double GATE_HOLE = 8.4;

    /**
     * Open radius one ring either side of GATE_Z; the arch widens 8.4, 10.6, 11.8 and then
     * GATE_BORE.
     */
    public static final double GATE_STEP1 = 10.6;

    public static final double GATE_STEP2 = 11.8;

    public static final double GATE_BORE = 12.6;

    /**
     * Outer radius of the arch; past it the wall returns to cream or the dome skin.
     */
    public static final double GATE_RH = 13.6;

    public static final int PEDESTAL_Y = 108;

    /** Bearings, in degrees, of the large wheels on the chamber wall. */
    static final double[] WHEELS = {30, 150, 210, 330};

    static final double[] SMALL_WHEELS = {0, 180};

    static final double[] FINS = {0, 30, 150, 180, 210, 330};

    static final int ROAD_HX = 6;

    /**
     * Sector count of the gold ring; with alternate sectors fluted, an odd count would put two
     * like teeth side by side at the seam.
     */
    static final int TEETH = 48;

    /**
     * Radial band, in blocks from the keep centre, where raised teeth stand.
     */
    static final double TOOTH_IN = 24.5;

    static final double TOOTH_OUT = 26.5;

    static final class Clear extends Piece {
        Clear(Box dom) {
            // Every Clear returns air throughout its box, so each box bounds exactly what it
            // empties.
            super(24, dom);
        }

        @Override
        protected Mat at(int x, int y, int z) {
            return Mat.AIR;
        }

        /** Clears the air above the court and the keep. */
        static Clear island() {
            return new Clear(new Box(-40, 105, Terrain.HZ - COURT_R - 2,
                    40, 244, Terrain.HZ + COURT_R + 2));
        }

        /** Clears the air over the jetty beyond the court rim. */
        static Clear jetty() {
            return new Clear(new Box(-11, 104, Terrain.HZ + COURT_R + 3,
                    11, 110, Terrain.HZ + 2 * COURT_R));
        }
    }

    /** The road crossing the court on the negative-z side, outside the keep. */
    static boolean road(int x, int dz, double d) {
        // Starting the road past KEEP_R + 0.5 keeps its pattern off the chamber floor.
        return dz < 0 && Math.abs(x) <= ROAD_HX && d > KEEP_R + 0.5;
    }

    /** Every other of the {@link #TEETH} sectors of the gold ring is fluted. */
    static boolean flutedTooth(int x, int dz) {
        // The quarter turn moves tooth 0 to point along negative z, so a tooth, not a seam, is
        // centred on the road.
        double a = Piece.wrap(Math.atan2(dz, x) + Math.PI / 2);
        // Adding 0.5 before flooring centres each tooth on its bearing; the modulo folds the last
        // half-sector back into tooth 0.
        int i = (int) Math.floor(a / (Math.PI * 2) * TEETH + 0.5) % TEETH;
        return i % 2 == 1;
    }

    /**
     * Court floor by distance from the keep centre; bands are checked inward first, so each test
     * relies on the ones above it having failed.
     */
    static Mat floor(int x, int dz, double d) {
        if (road(x, dz, d)) {
            int ax = Math.abs(x);
            // Road cross-section: bifrost for |x| <= 4, a gold edge at 5, a fluted kerb at 6.
            return ax <= 4 ? Mat.BIFROST : (ax == 5 ? Mat.GOLD : Mat.GOLD_FLUTED);
        }
        if (d <= R_OUT) {
            return Mat.PAVING;
        }
        if (d <= 27.5) {
            return flutedTooth(x, dz) ? Mat.GOLD_FLUTED : Mat.GOLD;
        }
        // outer bands: bifrost stripe, fluted band, gold bands and the rim.
        if (d >= 29.0 && d < 31.0) return Mat.BIFROST;
        if (d < 32.5) return Mat.GOLD_FLUTED;
        if (d >= 34.0 && d < 35.5 || d > 37.5) return Mat.GOLD;
        return Mat.PAVING;
    }

    static boolean raisedTooth(int x, int dz, double d) {
        // Fluted teeth stand one block proud, except where the road crosses.
        return d > TOOTH_IN && d <= TOOTH_OUT && flutedTooth(x, dz) && !road(x, dz, d);
    }

    /** Teeth raised by the earlier ring layout, which the refit clears. */
    static boolean oldRaisedTooth(int x, int dz, double d) {
        // Unlike flutedTooth, this has no quarter-turn offset or rounding and marks even sectors,
        // so the old teeth sit at other bearings; only the old road gap (|x| <= 4 at negative z)
        // is spared.
        int tooth = (int) Math.floor(Piece.wrap(Math.atan2(dz, x)) / (Math.PI * 2) * TEETH);
        return d > TOOTH_IN && d <= TOOTH_OUT && tooth % 2 == 0 && (dz >= 0 || Math.abs(x) > 4);
    }

    /**
     * The court: a flat yard around the keep with a railed rim, lantern
     * posts along the rail and an opening where the road comes in.
     */
    static final class Court extends Piece {
        Court() {
            super(25, new Box(-COURT_R - 1, 104, Terrain.HZ - COURT_R - 1,
                    COURT_R + 1, 107, Terrain.HZ + COURT_R + 1));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dz = z - Terrain.HZ;
            double d = dist(x, dz);
            if (d > COURT_R + 0.5) {
                return null;
            }
            // The rail test measures arc length, so posts are spaced evenly along the rim at 0.6
            // blocks of tolerance.
            double a = Piece.wrap(angle(x, dz));
            boolean rail = d > COURT_R - 0.5;
            // a post every sixteenth of the rim.
            boolean post = rail && angDist(a, Math.round(a / (Math.PI / 8)) * (Math.PI / 8)) * COURT_R < 0.6;
            boolean opening = dz < 0 && Math.abs(x) <= ROAD_HX;
            if (y == 104) {
                return floor(x, dz, d);
            }
            if (y == 105 && raisedTooth(x, dz, d)) {
                return Mat.GOLD_FLUTED;
            }
            if (rail && !opening) {
                if (post) {
                    return y <= 106 ? Mat.GOLD_FLUTED : (y == 107 ? Mat.LANTERN : null);
                }
                return y == 105 ? Mat.DARK_RAIL : null;
            }
            // Air up to 106 clears the yard; 107 is left as is except for lanterns.
            return y <= 106 ? Mat.AIR : null;
        }
    }

    /**
     * Re-lays the court floor outside the keep and replaces teeth raised by
     * the earlier ring layout with the current ones.
     */
    static final class CourtRefit extends Piece {
        CourtRefit() {
            super(25, new Box(-COURT_R - 1, 104, Terrain.HZ - COURT_R - 1,
                    COURT_R + 1, 105, Terrain.HZ + COURT_R + 1));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dz = z - Terrain.HZ;
            double d = dist(x, dz);
            // Inside the keep the chamber owns the floor, so the refit leaves it untouched.
            if (d > COURT_R + 0.5 || d <= KEEP_R + 0.5) {
                return null;
            }
            if (y == 104) return floor(x, dz, d);
            if (raisedTooth(x, dz, d)) return Mat.GOLD_FLUTED;
            // Current teeth are placed before old ones are cleared, so a block in both layouts
            // stays fluted.
            return oldRaisedTooth(x, dz, d) ? Mat.AIR : null;
        }
    }

    /**
     * The keep: a wall under a gold dome with an inner shell, window slits,
     * fins, a spire over the apex, the gate and the door.
     */
    static final class Dome extends Piece {
        Dome() {
            super(32, new Box(-26, 105, Terrain.HZ - 22 - 14,
                    26, 177, Terrain.HZ + 22 + 4));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dz = z - Terrain.HZ;
            double d = dist(x, dz);
            double dy = y - CY;
            double big = Math.sqrt(d * d + dy * dy);
            // The apex area goes wholly to spire() before gate and door cut-outs are considered.
            if (y >= APEX - 2) return spire(x, y, dz, d, big);
            // Gate on the positive-z side.
            if (dz > 0) {
                Mat g = gate(x, y, dz, d, big);
                if (g != null) {
                    return g;
                }
            }
            // Door through the wall on the negative-z side.
            if (dz < 0 && y <= WALL_TOP) {
                Mat door = door(x, y, dz, d, big);
                if (door != null) {
                    return door;
                }
            }
            // Skin is the outermost two blocks of the shell, where the gold finish lies; deeper
            // blocks are cream.
            boolean skin = big > R_OUT - 1.5 && big <= R_OUT + 0.5;
            if (y <= WALL_TOP) {
                if (d <= KEEP_R - 0.5) {
                    return Mat.AIR;
                }
                if (big <= R_OUT + 0.5) {
                    return skin ? skin(x, y, dz, d) : Mat.CREAM;
                }
                return fin(x, y, dz, d, big);
            }
            // Inner shell: crown light, ribs and a celestial band.
            if (big < R_IN - 0.5) {
                return Mat.AIR;
            }
            if (big <= R_IN + 0.5) {
                if (d < 2.2) {
                    return Mat.LIGHT;
                }
                if (rib(x, dz, d, 16)) {
                    return Mat.GOLD_FLUTED;
                }
                return dy > 5.5 && dy < 10.5 ? Mat.CELESTIAL : Mat.GOLD;
            }
            // Outer shell with its ring of windows.
            if (big <= R_OUT + 0.5) {
                if (window(x, y, dz, d)) {
                    return Mat.GLASS;
                }
                return skin ? skin(x, y, dz, d) : Mat.CREAM;
            }
            return fin(x, y, dz, d, big);
        }

        /** Window slits on two rows, flanking each sixteenth of the shell. */
        static boolean window(int x, int y, int dz, double d) {
            if (y != CY + 6 && y != CY + 7) {
                return false;
            }
            double a = Piece.wrap(angle(x, dz));
            double bay = Math.PI / 8;
            // Angular offset from the nearest bay centre times radius gives arc distance; slits
            // sit 2.2 to 3.6 blocks either side.
            double off = Math.abs((a + bay / 2) % bay - bay / 2) * d;
            return off > 2.2 && off <= 3.6;
        }

        /** Whether the column lies on one of {@code n} radial ribs. */
        static boolean rib(int x, int dz, double d, int n) {
            // Near the axis every bearing falls within the rib width, so the centre is excluded.
            if (d < 1.5) {
                return false;
            }
            double a = Piece.wrap(angle(x, dz));
            double bay = Math.PI * 2 / n;
            double off = (a + bay / 2) % bay - bay / 2;
            return Math.abs(off) * d < 0.6;
        }

        /** Gold shell: fluted and gold bands at the foot, fluted ribs above. */
        static Mat skin(int x, int y, int dz, double d) {
            if (y <= CY - 5) {
                return y == CY - 6 ? Mat.GOLD : Mat.GOLD_FLUTED;
            }
            return rib(x, dz, d, 16) ? Mat.GOLD_FLUTED : Mat.GOLD;
        }

        /** Fluted fins at the {@link #FINS} bearings, standing less proud of
         *  the shell as they climb. */
        static Mat fin(int x, int y, int dz, double d, double big) {
            if (y > CY + 8) {
                return null;
            }
            // Fins stand 2.4 blocks proud at y 104 and narrow by 1.9 over 16 rows; at CY + 8 (120)
            // they are 0.5 proud.
            double proud = 2.4 - 1.9 * (y - 104) / 16.0;
            if (big > R_OUT + 0.5 + proud) {
                return null;
            }
            double a = angle(x, dz);
            for (double deg : FINS) {
                if (angDist(a, Math.toRadians(deg)) * d < 0.55) {
                    return Mat.GOLD_FLUTED;
                }
            }
            return null;
        }

        /** Crown plate at the apex and the tapering, leaning spire above it. */
        static Mat spire(int x, int y, int dz, double d, double big) {
            if (y <= APEX + 1) {
                if (d <= 4.2 && y >= APEX - 2) {
                    return y == APEX + 1 ? Mat.GOLD_FLUTED : Mat.GOLD;
                }
                return big <= R_OUT + 0.5 ? Mat.GOLD : null;
            }
            int h = y - (APEX + 1);
            if (h > SPIRE_H) {
                return null;
            }
            // The spire leans toward negative z by one block every five rows.
            double cz = -0.2 * h;
            // Radius tapers linearly from 3.15 at the base to 0.45 at the tip; the top two rows
            // are light.
            double rr = 2.7 * (1 - (double) h / SPIRE_H) + 0.45;
            double dd = dist(x, dz - cz);
            if (dd > rr) {
                return null;
            }
            if (h >= SPIRE_H - 1) {
                return Mat.LIGHT;
            }
            if (h % 8 == 0) {
                return Mat.GOLD;
            }
            return Mat.GOLD_FLUTED;
        }

        /** Round door through the wall, framed in gold. */
        static Mat door(int x, int y, int dz, double d, double big) {
            double rr = Math.hypot(x, y - DOOR_Y);
            if (rr > DOOR_R + 1.6 || big > R_OUT + 0.5 || y < 105) {
                return null;
            }
            if (rr <= DOOR_R) {
                // The hole cuts the wall and the chamber edge but nothing beyond the shell.
                return d <= KEEP_R - 0.5 || big <= R_OUT + 0.5 ? Mat.AIR : null;
            }
            if (d <= KEEP_R - 0.5) {
                return null;
            }
            // Fluted frame on the outer skin, gold inside it.
            if (big > R_OUT - 1.5) {
                return Mat.GOLD_FLUTED;
            }
            return rr <= DOOR_R + 1 ? Mat.GOLD : null;
        }
    }

    /** The gate on the positive-z side: a stepped round arch through the
     *  wall, centred at {@link #GATE_Z}, and a bore through the dome shell
     *  beyond it. */
    static Mat gate(int x, int y, int dz, double d, double big) {
        double rr = Math.hypot(x, y - CY);
        // Bore through the dome shell beyond the wall.
        if (dz > GATE_Z + 2) {
            if (big > R_OUT + 0.5 || rr > GATE_RH + 2.6) {
                return null;
            }
            if (rr <= GATE_BORE) return Mat.AIR;
            if (rr <= GATE_RH) return Mat.GOLD_FLUTED;
            if (big > R_OUT - 1.5) return rr <= GATE_RH + 1.3 ? Mat.POLISHED_BLACKSTONE : Mat.GOLD_FLUTED;
            return null;
        }
        // Stepped arch: each ring away from GATE_Z opens wider.
        if (rr > GATE_RH || dz < GATE_Z - 3 && d <= KEEP_R - 0.5) {
            return null;
        }
        int k = Math.abs(dz - GATE_Z);
        double hole = k == 0 ? GATE_HOLE : (k == 1 ? GATE_STEP1 : (k == 2 ? GATE_STEP2 : GATE_BORE));
        if (rr <= hole) return Mat.AIR;
        if (k == 0) return rr <= GATE_STEP1 ? Mat.POLISHED_BLACKSTONE : Mat.CREAM;
        if (k == 1) {
            if (rr > GATE_STEP2) return Mat.CREAM;
            double deg = Math.toDegrees(Math.atan2(y - CY, x));
            // Offset from the nearest 30-degree mark, folded into [0, 15]; values of 11 or more
            // are the gaps between glass panes.
            double off = Math.abs(((deg - 15.0) % 30.0 + 30.0) % 30.0 - 15.0);
            // No glass within 40 degrees of straight up or down, so panes line the sides only.
            boolean side = Math.abs(Math.abs(deg) - 90) >= 40;
            return side && off >= 11 ? Mat.GLASS : Mat.GOLD;
        }
        if (k == 2 && rr <= GATE_BORE) {
            return Mat.GOLD_FLUTED;
        }
        // Gold lips mark the front and back faces of the arch.
        return (dz == GATE_Z + 2 || dz == GATE_Z - 3) ? Mat.GOLD : Mat.CREAM;
    }

    /**
     * The chamber inside the keep: a patterned floor, a stepped dais with
     * the keystone and four corner posts, and a wall ring carrying wheels.
     */
    static final class Chamber extends Piece {
        Chamber() {
            super(50, new Box(-16, 104, Terrain.HZ - KEEP_R - 1,
                    16, WALL_TOP, Terrain.HZ + KEEP_R + 1));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int dz = z - Terrain.HZ;
            double d = dist(x, dz);
            if (d > KEEP_R + 0.5) return null;
            double a = angle(x, dz);
            if (y == 104) {
                if (d <= 6.5) return Mat.GOLD;
                if (Math.abs(d - 8.5) <= 0.5) return Mat.BIFROST;
                // Gold rim and ring, fluted ring and eight spokes, dark field between.
                if (d > 14.5 || Math.abs(d - 11.0) < 0.5) return Mat.GOLD;
                if (Math.abs(d - 13.5) < 0.5
                        || Math.abs(Math.sin(4 * (a - Math.PI / 8))) < 0.1) return Mat.GOLD_FLUTED;
                return Mat.POLISHED_BLACKSTONE;
            }
            if (d <= 14.5) {
                return dais(x, y, dz, d, a);
            }
            // Leave the gate and door openings to the dome.
            if (dz >= GATE_Z - 3 && Math.hypot(x, y - CY) <= GATE_RH) return null;
            if (dz < 0 && Math.hypot(x, y - DOOR_Y) <= DOOR_R + 1.6) return null;
            if (y == 105) return Mat.GOLD;
            if (y == WALL_TOP) return Mat.GOLD_FLUTED;
            // Spoked wheels set into the wall ring.
            Mat wheel = wheel(a, y, WHEELS, 4.6, CY - 2);
            if (wheel == null) {
                wheel = wheel(a, y, SMALL_WHEELS, 2.4, CY - 3);
            }
            return wheel != null ? wheel : Mat.BLACKSTONE_BRICKS;
        }

        /** Stepped dais with the keystone on top and lit corner posts. */
        static Mat dais(int x, int y, int dz, double d, double a) {
            if (y == 105 && d <= 6.5) {
                return Math.abs(d - 6.0) < 0.5 || Math.abs(Math.sin(4 * (a - Math.PI / 8))) < 0.12
                        ? Mat.GOLD_FLUTED : Mat.GOLD;
            }
            if (y == 106 && d <= 4.5) {
                return Math.abs(d - 4.0) < 0.5 ? Mat.GOLD_FLUTED : Mat.GOLD;
            }
            if (y == 107 && d <= 2.5) return Mat.GOLD_BLOCK;
            if (y == 108 && x == 0 && dz == 0) return Mat.KEYSTONE;
            // Four corner posts topped with lights.
            boolean postHere = Math.abs(Math.abs(x) - 6) <= 0 && Math.abs(Math.abs(dz) - 6) <= 0;
            if (postHere) {
                return y <= 107 ? Mat.GOLD_FLUTED : (y == 108 ? Mat.LIGHT : null);
            }
            return null;
        }

        /**
         * Wheels are drawn on the unrolled wall: arc length along radius KEEP_R + 0.5 is the
         * horizontal axis, y the vertical.
         */
        static Mat wheel(double a, int y, double[] bearings, double r, int cy) {
            for (double deg : bearings) {
                double s = angDist(a, Math.toRadians(deg)) * (KEEP_R + 0.5);
                double rr = Math.hypot(s, y - cy);
                if (rr > r) {
                    continue;
                }
                if (rr <= 0.8) return Mat.LIGHT;
                double spoke = Math.atan2(y - cy, s);
                boolean onSpoke = Math.abs(Math.sin(4 * spoke)) < 0.22;
                if (rr > r - 1) {
                    return Mat.GOLD_FLUTED;
                }
                // Only wheels over radius 3 get the dark inner band; the small ones go straight
                // from rim to spokes.
                if (r > 3 && rr > r - 2) {
                    return onSpoke ? Mat.GOLD : Mat.GILDED_BLACKSTONE;
                }
                return onSpoke ? Mat.GOLD_FLUTED : Mat.GOLD;
            }
            return null;
        }
    }

    /**
     * One jetty pier: two cream legs with fluted caps under a gold deck
     * row at {@code pz}.
     */
    static final class Pier extends Piece {
        final int pz;

        Pier(int pz) {
            // Deck at y 102; legs run down to y 78.
            super(31, new Box(-7, 78, pz - 1, 7, 102, pz + 1));
            this.pz = pz;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int ax = Math.abs(x);
            if (y == 102) {
                // Deck spans the road width on the centre row only; the fluted edge columns run
                // the full depth.
                return ax <= ROAD_HX && z == pz ? Mat.GOLD : (ax >= ROAD_HX - 1 && ax <= ROAD_HX ? Mat.GOLD_FLUTED : null);
            }
            return ax >= ROAD_HX - 1 && ax <= ROAD_HX ? (y == 101 ? Mat.GOLD_FLUTED : Mat.CREAM) : null;
        }
    }

}
