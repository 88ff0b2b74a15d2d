package com.melmelix.knowhere.casino;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed spots in the Knowhere casino, in world block coordinates: seats,
 * dealer and bartender marks, counters, stage marks and walk routes.
 * The casino has two floors: guests stand at y=FEET on the ground floor and
 * at y=UFEET on the upper floor. Level tags in the tables below are 0 for the
 * ground floor and UP for the upper floor.
 */
public final class CasinoSpots {
    private CasinoSpots() {}

    /** Floor block layer of the ground floor. */
    public static final int F = 124;
    /** Ground-floor standing y. */
    public static final int FEET = 125;
    /** Upper-floor standing y. */
    public static final int UFEET = 134;
    public static final double SEAT_Y = FEET + 0.5;    // stool/seat centre
    public static final double USEAT_Y = UFEET + 0.5;  // upper-floor seat centre
    /** Standing y on the stage. */
    public static final int STAGE_Y = 126;
    /** Level tag of the upper floor and its height above the ground floor. */
    public static final int UP = 9;

    /** Block bounds of the casino shell. */
    public static final int X0 = -49, X1 = -27, Z0 = 0, Z1 = 44;

    /** Heights above F: roof, ground-floor ceiling, upper ceiling and cove. */
    public static final int TOP = 22;
    public static final int CEIL = 8;
    public static final int UCEIL = 20;
    public static final int COVE = 21;

    /** z of the front door. */
    public static final int DOOR_Z = 22;

    /** Atrium bounds, ringed by the pillars. */
    public static final int ATRIUM_X0 = -42, ATRIUM_X1 = -33, ATRIUM_Z0 = 15, ATRIUM_Z1 = 28;

    /** The four pillars around the atrium. */
    public static final int[][] PILLARS = { {-43, 14}, {-32, 14}, {-43, 29}, {-32, 29} };

    /** Stairs between the floors: x STAIR_X0..STAIR_X1, running from
     * z=STAIR_Z0 to z=STAIR_Z1. */
    public static final int STAIR_X0 = -30, STAIR_X1 = -28, STAIR_Z0 = 13, STAIR_Z1 = 6;

    /** A floor machine block: position + outward direction (dx,dz). */
    public record Cabinet(int x, int z, int dx, int dz) {}

    /**
     * The slot machines: the back-wall row, the west-wall column and the two
     * back-to-back island rows, each with the direction its player seat lies in.
     */
    public static final Cabinet[] CABINETS;
    public static final double[][] SLOT_SEATS;

    static {
        // Cabinets keep insertion order: back-wall row, west-wall column, then island pairs;
        // SLOT_SEATS index i belongs to CABINETS index i.
        final List<Cabinet> cabs = new ArrayList<>();
        // Wall rows: back wall at z=1 and west wall at x=-48.
        for (int x = -46; x <= -30; x++) cabs.add(new Cabinet(x, 1, 0, 1));
        // Each wall cabinet's (dx,dz) points into the room, so its seat is the next block out from
        // the wall.
        for (int z = 3; z <= 12; z++) cabs.add(new Cabinet(-48, z, 1, 0));
        // Slot island back-to-back pairs, facing away from it.
        for (int[] seg : new int[][] { { -44, -40 }, { -37, -33 } }) {
            for (int x = seg[0]; x <= seg[1]; x++) {
                // Each island segment yields four cabinets per x: rows 6 and 7 stand back to back,
                // as do rows 11 and 12, and each seat lies on the outer side of its row.
                cabs.add(new Cabinet(x, 6, 0, -1));
                cabs.add(new Cabinet(x, 7, 0, 1));
                cabs.add(new Cabinet(x, 11, 0, -1));
                cabs.add(new Cabinet(x, 12, 0, 1));
            }
        }
        CABINETS = cabs.toArray(new Cabinet[0]);
        // Built after the cabinet list is fixed so both arrays have the same length.
        SLOT_SEATS = new double[CABINETS.length][];
        for (int i = 0; i < CABINETS.length; i++) {
            Cabinet c = CABINETS[i];
            // The seat is the block one step along (dx,dz), turned to face the cabinet centre;
            // e.g. cabinet (-46,1,0,1) gets seat cell (-46,2) facing back toward z=1.5.
            SLOT_SEATS[i] = seatFacing(c.x() + c.dx(), c.z() + c.dz(),
                    c.x() + 0.5, c.z() + 0.5);
        }
    }

    /** x, z, level of each blackjack dealer; the table centre lies two blocks
     * east of the dealer and the guest seats wrap around the far side. */
    static final int[][] BJ = { {-47, 17, 0}, {-47, 26, 0}, {-47, 10, 9} };
    /** Dealer marks, table centres and guest seats per blackjack table. */
    public static final double[][] BLACKJACK_DEALERS = new double[BJ.length][];
    public static final double[][] BLACKJACK_TABLES = new double[BJ.length][];
    public static final double[][][] BLACKJACK_SEATS = new double[BJ.length][][];
    /**
     * Offsets from the dealer block for the table felt, two columns east of the dealer.
     */
    static final int[][] BJ_FELT = { {1,0},{1,-1},{1,1},{1,-2},{1,2},{2,0},{2,-1},{2,1} };
    /**
     * Offsets of the five guest seats from the dealer block; they arc around the east side of the
     * felt, with the middle seat three blocks east of the dealer.
     */
    static final int[][] BJ_SEAT = { {2,-2},{3,-1},{3,0},{3,1},{2,2} };

    /** x, z, level of each card table; the centre is at +1.5 on both axes and
     * one seat sits at the middle of each side. */
    static final int[][] CARD = { {-41,16,0}, {-35,16,0}, {-46,3,9}, {-40,3,9} };
    public static final double[][][] CARD_TABLE_SEATS = new double[CARD.length][][];
    public static final double[][] CARD_TABLES = new double[CARD.length][];
    /**
     * These alias the card-table arrays, not copies, so a write through either name shows in both.
     */
    public static final double[][] POKER_TABLES = CARD_TABLES;
    public static final double[][][] POKER_SEATS = CARD_TABLE_SEATS;

    static {
        for (int t = 0; t < BJ.length; t++) {
            int lv = BJ[t][2];
            // Yaw -90 faces +x, toward the table centre two blocks east.
            BLACKJACK_DEALERS[t] = at(BJ[t][0], feet(lv), BJ[t][1], -90);
            // The table mark sits one above standing height, at the felt top; e.g. dealer
            // (-47,17,0) gives (-45.0,126,17.5).
            BLACKJACK_TABLES[t] = new double[] { BJ[t][0] + 2.0, feet(lv) + 1, BJ[t][1] + 0.5 };
            double cx = BJ[t][0] + 2.0;
            double cz = BJ[t][1] + 0.5;
            BLACKJACK_SEATS[t] = new double[BJ_SEAT.length][];
            for (int s = 0; s < BJ_SEAT.length; s++) {
                // The level is passed so upper-floor tables get seats at USEAT_Y.
                BLACKJACK_SEATS[t][s] = seatFacing(BJ[t][0] + BJ_SEAT[s][0], BJ[t][1] + BJ_SEAT[s][1], cx, cz, lv);
            }
        }
        for (int t = 0; t < CARD.length; t++) {
            int fx = CARD[t][0];
            int fz = CARD[t][1];
            int lv = CARD[t][2];
            // The card table covers a 2x2 footprint from (fx,fz); its centre is at +1.5, e.g.
            // (-41,16) gives (-39.5,17.5).
            CARD_TABLES[t] = new double[] { fx + 1.5, feet(lv) + 1, fz + 1.5 };
            // One seat per side, in order north, east, south, west, each at the middle of the side
            // facing the centre.
            int[][] s = { {fx + 1, fz - 1}, {fx + 3, fz + 1}, {fx + 1, fz + 3}, {fx - 1, fz + 1} };
            CARD_TABLE_SEATS[t] = new double[s.length][];
            for (int i = 0; i < s.length; i++) {
                CARD_TABLE_SEATS[t][i] = seatFacing(s[i][0], s[i][1], fx + 1.5, fz + 1.5, lv);
            }
        }
    }

    public static final double[] CASHIER = at(-32, FEET, 26, 180), CASHIER_WINDOW = at(-32, FEET, 24, 0), BROKER = { -29.5, FEET, 18.5, 0 };

    /** Bars: the ground-floor bar with its shelf wall at x=-48 and counter at
     * x=-45 (z 30..42), and the upper sky-bar with its shelf at z=43 and
     * counter at z=40 (x -47..-30). Stations 0-1 serve the ground bar,
     * stations 2-3 the sky-bar. */
    public static final int BAR_SHELF_X = -48, BAR_COUNTER_X = -45, BAR_Z0 = 30, BAR_Z1 = 42;
    public static final int SKY_SHELF_Z = 43, SKY_COUNTER_Z = 40, SKY_X0 = -47, SKY_X1 = -30;
    public static final double[][] BAR_STOOLS,BAR_COUNTER;
    public static final int[] BAR_OF_STOOL;
    public static final double[][] BARTENDERS={at(-46, FEET, 33, -90), at(-46, FEET, 38, -90), at(-42, UFEET, 41, 180), at(-35, UFEET, 41, 180)}, BARTENDER_WORK={at(-47, FEET, 33, 90), at(-47, FEET, 38, 90), at(-42, UFEET, 42, 0), at(-35, UFEET, 42, 0)}, BARTENDER_TAP={at(-47, FEET, 31, 90), at(-47, FEET, 40, 90), at(-45, UFEET, 42, 0), at(-32, UFEET, 42, 0)}, BARTENDER_SINK={at(-47, FEET, 35, 90), at(-47, FEET, 35, 90), at(-38, UFEET, 42, 0), at(-38, UFEET, 42, 0)};
    /**
     * Station index order matches BARTENDERS, BARTENDER_WORK, BARTENDER_TAP and BARTENDER_SINK;
     * the first two stations share bar 0.
     */
    public static final int[] BAR_OF_STATION={0,0,1,1};
    public static final int[][] BAR_SINKS={{-48, FEET, 35}, {-38, UFEET, 43}}, BAR_TAPS={{-48, FEET, 31}, {-48, FEET, 40}, {-45, UFEET, 43}, {-32, UFEET, 43}}, BAR_WELLS={{-45, FEET, 33}, {-45, FEET, 38}, {-42, UFEET, 40}, {-35, UFEET, 40}};
    /** Bartender serving marks: centres of the counter top blocks opposite each
     * station. */
    public static final double[][] BAR_COUNTER_FRONT = { {-44.5, FEET + 1, 33.5}, {-44.5, FEET + 1, 38.5}, {-41.5, UFEET + 1, 40.5}, {-34.5, UFEET + 1, 40.5} };
    /** z span of the ground-floor bar aisle. */
    public static final int BAR_WALK_Z0 = 31, BAR_WALK_Z1 = 41;

    /** Stage bounds and band marks; the band faces 180. */
    public static final int STAGE_X0 = -40, STAGE_X1 = -31, STAGE_Z0 = 38, STAGE_Z1 = 42;
    /**
     * This is stored as a raw array, not through at(), so x is -35 exactly and the entries are x,
     * y, z, yaw.
     */
    public static final double[] STAGE_CENTER = { -35, STAGE_Y, 40.5, 180 };
    public static final double[][] BAND_SPOTS = { at(-36, STAGE_Y, 39, 180), at(-39, STAGE_Y, 39, 180), at(-32, STAGE_Y, 39, 180), at(-39, STAGE_Y, 41, 180), at(-36, STAGE_Y, 41, 180) };

    /** x, z, level of each 1x1 lounge table. */
    static final int[][] LOUNGE_TABLES = { {-39,33,0},{-35,33,0},{-31,33,0},{-44,33,9},{-39,33,9},{-34,33,9},{-40,10,9},{-35,10,9} };
    /** x, z, level, yaw of the upper-floor balcony chairs along the side walls. */
    static final int[][] BALCONY_CHAIRS = { {-48,16,9,-90},{-48,19,9,-90},{-48,24,9,-90},{-48,27,9,-90},{-28,16,9,90},{-28,19,9,90},{-28,25,9,90},{-28,28,9,90} };
    static final int[][] SIDE_TABLES = { {-48,17,9},{-48,25,9},{-28,17,9},{-28,26,9} };

    /** Standing spots for idle watchers on both floors. */
    public static final double[][] WATCH_SPOTS = { at(-43, FEET, 21, -135), at(-36, FEET, 20, 90), at(-36, FEET, 24, 90), at(-42, FEET, 29, -90), at(-37, FEET, 36, 0), at(-34, FEET, 36, 0), at(-32, FEET, 10, 90), at(-42, FEET, 36, 0), at(-44, UFEET, 18, -90), at(-44, UFEET, 25, -90), at(-31, UFEET, 21, 90), at(-37, UFEET, 30, 180), at(-38, UFEET, 13, 0) };
    /** Waypoint loops for strolling guests; the last route runs on the upper floor. */
    public static final double[][][] WALK_ROUTES = { {{-31.5,FEET,22.5},{-36.5,FEET,14.5},{-45.5,FEET,14.5},{-45.5,FEET,9.5},{-38.5,FEET,9.5},{-38.5,FEET,3.5},{-32.5,FEET,3.5},{-32.5,FEET,9.5},{-32.5,FEET,13.5},{-31.5,FEET,16.5}}, {{-31.5,FEET,22.5},{-42.5,FEET,22.5},{-42.5,FEET,28.5},{-41.5,FEET,30.5},{-41.5,FEET,35.5},{-37.5,FEET,36.5},{-33.5,FEET,36.5},{-29.5,FEET,30.5},{-35.5,FEET,29.5},{-35.5,FEET,23.5}}, {{-29.5,FEET,21.5},{-36.5,FEET,22.5},{-36.5,FEET,14.5},{-45.5,FEET,14.5},{-45.5,FEET,3.5},{-32.5,FEET,3.5},{-32.5,FEET,13.5},{-42.5,FEET,22.5},{-42.5,FEET,28.5},{-41.5,FEET,36.5},{-30.5,FEET,36.5},{-29.5,FEET,30},{-35.5,FEET,29.5}}, {{-30.5,UFEET,3.5},{-35.5,UFEET,7.5},{-42.5,UFEET,7.5},{-42.5,UFEET,13.5},{-45.5,UFEET,13.5},{-45.5,UFEET,21.5},{-45.5,UFEET,30.5},{-41.5,UFEET,36.5},{-36.5,UFEET,30.5},{-30.5,UFEET,30.5},{-29.5,UFEET,21.5},{-30.5,UFEET,30.5},{-45.5,UFEET,30.5},{-45.5,UFEET,13.5},{-36.5,UFEET,7.5}} };

    /** Roulette table bounds, wheel, croupier mark and guest seats. */
    public static final int ROULETTE_X0 = -41, ROULETTE_X1 = -37, ROULETTE_Z0 = 25, ROULETTE_Z1 = 26;
    /**
     * The wheel and croupier take their z from the table centre, so moving the table's z moves
     * both with it.
     */
    public static final double[] ROULETTE_TABLE = { -38.5, FEET + 1, 26.0 }, ROULETTE_WHEEL = { -40.0, FEET + 1, ROULETTE_TABLE[2] }, ROULETTE_CROUPIER = { -41.6, FEET, ROULETTE_TABLE[2], -90 };
    /**
     * Three seats on each long side and two at the east end, each facing across the table.
     */
    public static final double[][] ROULETTE_SEATS = { at(-39, SEAT_Y, 24, 0), at(-38, SEAT_Y, 24, 0), at(-37, SEAT_Y, 24, 0), at(-39, SEAT_Y, 27, 180), at(-38, SEAT_Y, 27, 180), at(-37, SEAT_Y, 27, 180), at(-36, SEAT_Y, 25, 90), at(-36, SEAT_Y, 26, 90) };
    public static final int[][] ROULETTE_LAMPS = { {-40,26}, {-38,25} };

    /** True when (x,y,z) lies inside the casino interior. */
    public static boolean inside(double x, double y, double z) {
        // The interior is the shell bounds less one block of wall on the low x and z sides, with
        // half-open upper ends; y covers from ground standing height to just below the shell top.
        return x >= -48.0 && x < -27.0 && z >= 1.0 && z < 44.0 && y >= 125.0 && y < 144.0;
    }

    /** True when (x,y,z) lies within {@code margin} of the casino shell. */
    public static boolean near(double x, double y, double z, double margin) {
        // Unlike inside(), the upper bounds are inclusive and reach one block past the shell on
        // each axis; the y floor ignores the margin.
        return x >= -49.0 - margin && x <= -26.0 + margin && z >= 0.0 - margin && z <= 45.0 + margin && y >= 122.0
                && y <= 146.0 + margin;
    }

    /** Centre of block cell (bx,bz) at height y, with the given yaw. */
    static double[] at(int bx, double y, int bz, double yaw) {
        return new double[] { bx + 0.5, y, bz + 0.5, yaw };
    }

    /** Minecraft yaw for a face looking from (x,z) toward (tx,tz). */
    public static double yawToward(double x, double z, double tx, double tz) {
        // Minecraft yaw 0 faces +z, while atan2 measures from +x, hence the -90; e.g. facing +x
        // gives atan2 = 0, so yaw -90.
        return Math.toDegrees(Math.atan2(tz - z, tx - x)) - 90.0;
    }

    static double[] seatFacing(int bx, int bz, double tx, double tz) {
        // Seats always use ground-floor height; the level overload is needed for the upper floor.
        return at(bx, SEAT_Y, bz, yawToward(bx + 0.5, bz + 0.5, tx, tz));
    }

    /** {@link #seatFacing} on the ground floor for level 0, otherwise on the
     * upper floor. */
    static double[] seatFacing(int bx, int bz, double tx, double tz, int level) {
        // Any level other than 0 counts as upper floor, so the tag value UP itself isn't checked.
        return at(bx, level == 0 ? SEAT_Y : USEAT_Y, bz,
                yawToward(bx + 0.5, bz + 0.5, tx, tz));
    }

    /** Standing y for a level tag. */
    static int feet(int level) { return level == 0 ? FEET : UFEET; }

    /** Bar stools: ground-floor stools at x=-44, z 32..40, and sky-bar stools
     * along z=39, each with the counter spot in front of it. */
    static {
        final List<double[]> stools = new ArrayList<>();
        final List<double[]> counter = new ArrayList<>();
        final List<Integer> of = new ArrayList<>();
        // Every second z from 32 to 40 gives five ground-floor stools, yaw 90 facing -x toward the
        // counter.
        for (int z = 32; z <= 40; z += 2) {
            stools.add(at(-44, SEAT_Y, z, 90));
            counter.add(new double[] { -44.5, FEET + 1, z + 0.5 });
            of.add(0);
        }
        // Sky-bar station: stools in front of the counter, facing it.
        for (int x = -45; x <= -33; x += 2) {
            // Sky-bar stools stand one block south of the counter row and face +z toward it.
            stools.add(at(x, USEAT_Y, SKY_COUNTER_Z - 1, 0));
            counter.add(new double[] { x + 0.5, UFEET + 1, SKY_COUNTER_Z + 0.5 });
            of.add(1);
        }
        BAR_STOOLS = stools.toArray(new double[0][]);
        BAR_COUNTER = counter.toArray(new double[0][]);
        // BAR_OF_STOOL holds 0 for ground bar and 1 for sky-bar stools, not the 0-3 station index
        // used by BAR_OF_STATION.
        BAR_OF_STOOL = of.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Lounge seats around the lounge tables (facing their table centre), along
     * the east wall and on the balcony chairs. */
    public static final double[][] LOUNGE_SEATS;
    static {
        final List<double[]> lounge = new ArrayList<>();
        for (int[] tb : LOUNGE_TABLES) {
            // Three seats per lounge table, west, east and north of it; the south side has none.
            lounge.add(seatFacing(tb[0] - 1, tb[1], tb[0] + 0.5, tb[1] + 0.5, tb[2]));
            lounge.add(seatFacing(tb[0] + 1, tb[1], tb[0] + 0.5, tb[1] + 0.5, tb[2]));
            lounge.add(seatFacing(tb[0], tb[1] - 1, tb[0] + 0.5, tb[1] + 0.5, tb[2]));
        }
        // ground-floor seats along the east wall at x=-28, z 31..41
        for (int z = 31; z <= 41; z += 2) lounge.add(at(-28, SEAT_Y, z, 90));
        // Balcony chairs keep their listed yaw rather than facing a table.
        for (int[] c : BALCONY_CHAIRS) lounge.add(at(c[0], c[2] == 0 ? SEAT_Y : USEAT_Y, c[1], c[3]));
        LOUNGE_SEATS = lounge.toArray(new double[0][]);
    }
}
