/*
 * Builds a fixed table of prop kinds when the class loads, and works out which code belongs at a
 * world position near a placed prop. Kind ids index parallel per-kind arrays that the first static
 * block fills through define. The second static block then links TAXI and CAR to the rear kinds
 * they carry. ghostAt rotates each listed ghost cell by the prop's facing through turn and
 * compares it with the asked position. It then repeats that test for an attached part, so one
 * anchor can claim several positions around it.
 */
package com.melmelix.kolkata.plan;

/**
 * Catalogue of props.  Each has a bounding box, a solid flag, a light level and
 * a list of ghost cells (offsets from the prop's anchor, rotated by facing).
 */
public final class Props {
    /**
     * Everything here is static table data, so instances are never needed.
     */
    private Props() {}

    /**
     * Kind ids run consecutively from 0, and each one indexes NAMES and the per-kind arrays below.
     * Adding a kind means taking the next id, raising COUNT, appending a name and giving it a
     * define call.
     */
    public static final int TAXI = 0;
    public static final int AUTO = 1;
    public static final int RICKSHAW = 2;
    public static final int BICYCLE = 3;
    public static final int SCOOTER = 4;
    public static final int HANDCART = 5;
    public static final int STALL_FRUIT = 6;
    public static final int STALL_VEG = 7;
    public static final int STALL_TEA = 8;
    public static final int STALL_FLOWERS = 9;
    public static final int CRATES = 10;
    public static final int SACKS = 11;
    public static final int BASKETS = 12;
    public static final int WATER_TANK = 13;
    public static final int AC_UNIT = 14;
    public static final int DISH = 15;
    public static final int LAUNDRY = 16;
    public static final int BULB_STRING = 17;
    public static final int BULB = 18;
    public static final int CABLES = 19;
    public static final int JUNCTION = 20;
    public static final int HANDPUMP = 21;
    public static final int DUSTBIN = 22;
    public static final int SANDWICH_BOARD = 23;
    public static final int BENCH = 24;
    public static final int CHARPOY = 25;
    public static final int PLASTIC_CHAIR = 26;
    public static final int SMALL_TABLE = 27;
    public static final int OLD_TV = 28;
    public static final int CEILING_FAN = 29;
    public static final int SHELF_GOODS = 30;
    public static final int SHELF_ELECTRONICS = 31;
    public static final int GLASS_COUNTER = 32;
    public static final int SWEETS_COUNTER = 33;
    public static final int MEDICINE_SHELF = 34;
    public static final int REPAIR_BENCH = 35;
    public static final int BOOK_STACK = 36;
    public static final int COOKING_POT = 37;
    public static final int NEWS_STAND = 38;
    public static final int WATER_POTS = 39;
    public static final int GAS_CYLINDER = 40;
    public static final int ANTENNA = 41;
    public static final int LAB_BENCH = 42;
    public static final int LAB_BENCH_WRECKED = 43;
    public static final int CART = 44;
    public static final int CART_TIPPED = 45;
    public static final int MONITOR_DESK = 46;
    public static final int SERVER_RACK = 47;
    public static final int SERVER_RACK_FALLEN = 48;
    public static final int CHAIR_TIPPED = 49;
    public static final int PAPERS = 50;
    public static final int PAPERS_HEAVY = 51;
    public static final int GOUGES = 52;
    public static final int DOOR_THROWN = 53;
    public static final int DOOR_FRAME_TORN = 54;
    public static final int FILE_CABINET = 55;
    public static final int FILE_CABINET_FALLEN = 56;
    public static final int SUPPLY_SPILL = 57;
    public static final int GLASS_SHARDS = 58;
    public static final int GURNEY = 59;
    public static final int CEILING_PANEL = 60;
    public static final int CABLES_HANGING = 61;
    public static final int LOCKER = 62;
    public static final int LOCKER_DENTED = 63;
    public static final int GAMMA_EMITTER = 64;
    public static final int WARNING_LIGHT = 65;
    public static final int BUNKER_DOOR = 66;
    public static final int GOUGES_FLOOR = 67;
    public static final int BIOHAZARD_BIN = 68;
    public static final int SAFETY_SHOWER = 69;
    /**
     * TAXI_REAR and CAR_REAR are the child kinds that the second static block attaches behind TAXI
     * and CAR.
     */
    public static final int TAXI_REAR = 70;
    public static final int CAR = 71;
    public static final int CAR_REAR = 72;
    public static final int SCOOTER_RED = 73;
    public static final int CYCLE_VAN = 74;
    public static final int LOG_TERMINAL = 75;
    public static final int CCTV_BANK = 76;
    public static final int CAMP_BED = 77;
    public static final int INHIBITOR_RIG = 78;
    public static final int RUBBLE = 79;
    public static final int PIPES_BURST = 80;
    public static final int OFFICE_DESK = 81;
    public static final int EMITTER_LENS = 82;
    public static final int CAPACITOR = 83;
    public static final int CONTROL_PANEL = 84;
    public static final int FLOOR_CABLES = 85;
    public static final int FLOOR_CABLES_BEND = 86;
    public static final int COOLANT_PIPE = 87;
    public static final int COOLANT_RISER = 88;
    public static final int SCORCH = 89;
    public static final int LAMP_FALLEN = 90;
    public static final int JUNCTION_BOX = 91;
    public static final int RING_H_TOP = 92;
    public static final int RING_H_BOT = 93;
    public static final int RING_V_UP = 94;
    public static final int RING_V_DOWN = 95;
    public static final int RING_DIAG_HIGH = 96;
    public static final int RING_DIAG_LOW = 97;
    public static final int FLOODLIGHT = 98;
    /**
     * One past the highest id; it sizes NAMES' partner arrays, so an id at or above it throws when
     * indexed.
     */
    public static final int COUNT = 99;

    /**
     * NAMES[k] is the lowercase name of kind k, so entries must stay in id order; there are 99 of
     * them, matching COUNT.
     */
    public static final String[] NAMES = {
        "taxi", "auto", "rickshaw", "bicycle", "scooter", "handcart", "stall_fruit", "stall_veg",
        "stall_tea", "stall_flowers", "crates", "sacks", "baskets", "water_tank", "ac_unit", "dish",
        "laundry", "bulb_string", "bulb", "cables", "junction", "handpump", "dustbin", "sandwich_board",
        "bench", "charpoy", "plastic_chair", "small_table", "old_tv", "ceiling_fan", "shelf_goods",
        "shelf_electronics", "glass_counter", "sweets_counter", "medicine_shelf", "repair_bench",
        "book_stack", "cooking_pot", "news_stand", "water_pots", "gas_cylinder", "antenna",
        "lab_bench", "lab_bench_wrecked", "cart", "cart_tipped", "monitor_desk", "server_rack",
        "server_rack_fallen", "chair_tipped", "papers", "papers_heavy", "gouges", "door_thrown",
        "door_frame_torn", "file_cabinet", "file_cabinet_fallen", "supply_spill", "glass_shards",
        "gurney", "ceiling_panel", "cables_hanging", "locker", "locker_dented", "gamma_emitter",
        "warning_light", "bunker_door", "gouges_floor", "biohazard_bin", "safety_shower",
        "taxi_rear", "car", "car_rear", "scooter_red", "cycle_van", "log_terminal", "cctv_bank",
        "camp_bed", "inhibitor_rig", "rubble", "pipes_burst", "office_desk", "emitter_lens",
        "capacitor", "control_panel", "floor_cables", "floor_cables_bend", "coolant_pipe",
        "coolant_riser", "scorch", "lamp_fallen", "junction_box", "ring_h_top", "ring_h_bot",
        "ring_v_up", "ring_v_down", "ring_diag_high", "ring_diag_low", "floodlight"
    };

    /**
     * SHAPE[k] holds the local box from box(); x and z stay within 0 to 16 here, while TAXI and
     * AUTO boxes rise to 22 and 24.
     */
    public static final int[][] SHAPE = new int[COUNT][];
    /**
     * SOLID is filled by define and is not read anywhere in this class.
     */
    public static final boolean[] SOLID = new boolean[COUNT];
    /**
     * LIGHT is 0 for most kinds; only kinds given a nonzero value in define carry a level.
     */
    public static final int[] LIGHT = new int[COUNT];
    /** Ghost offsets from the anchor: {right, up, back} (+ optional per-cell ghost height). */
    public static final int[][][] CELLS = new int[COUNT][][];
    /** Default ghost height for cells that don't give their own. */
    public static final int[] GHOST = new int[COUNT];
    /** Composite attachments: {childKind, right, back}, placed with the parent's facing. */
    public static final int[][] PART = new int[COUNT][];

    /**
     * The box and cells arrays are stored as given, not copied, so kinds defined from another
     * kind's arrays share them. A call with no cells stores an empty array, so ghostAt's loop
     * simply runs zero times. Any kind never passed here would leave null in CELLS and SHAPE.
     */
    private static void define(int k, boolean solid, int light, int[] box, int ghost, int[]... cells) {
        SHAPE[k] = box;
        SOLID[k] = solid;
        LIGHT[k] = light;
        GHOST[k] = ghost;
        CELLS[k] = cells;
    }

    /** A local box {x0, y0, z0, x1, y1, z1}. */
    private static int[] box(int x0, int y0, int z0, int x1, int y1, int z1) {
        // The order is min corner then max corner, in the prop's local frame before any facing is
        // applied.
        return new int[]{x0, y0, z0, x1, y1, z1};
    }

    /** A ghost cell at {right, up, back} from the anchor (re-rotated by facing). */
    private static int[] cell(int right, int up, int back) {
        // A three-element cell takes its ghost height from GHOST[k]. For example, HANDCART's
        // cell(0, 0, -1) resolves to height 10.
        return new int[]{right, up, back};
    }

    /** A ghost cell with its own ghost height {right, up, back, ghostY}. */
    private static int[] cell(int right, int up, int back, int ghostY) {
        // ghostAt tells the two forms apart by length, so the fourth element overrides GHOST[k]
        // for this cell only.
        return new int[]{right, up, back, ghostY};
    }

    static {
        // The five cells cover right 0..1 and back -1..1, which with the anchor gives a 2 by 3
        // footprint. Every cell names its own height, and the rear part added through PART extends
        // the car further back.
        define(TAXI, true, 0, box(2, 0, 0, 16, 22, 16), 22,
                cell(1, 0, 0, 22), cell(0, 0, -1, 16), cell(1, 0, -1, 16),
                cell(0, 0, 1, 24), cell(1, 0, 1, 24));                                    // 0
        define(AUTO, true, 0, box(0, 0, 0, 16, 24, 16), 24,
                cell(0, 0, -1, 16), cell(0, 0, 1, 24));                                   // 1
        // One cell sits behind the anchor and one in front; only the front one overrides the
        // default height of 10.
        define(RICKSHAW, true, 0, box(0, 0, 0, 16, 20, 16), 10,
                cell(0, 0, -1, 10), cell(0, 0, 1, 16));                                   // 2
        // A kind with ghost 0 and no cells claims only its anchor position; ghostAt returns NONE
        // everywhere else.
        define(BICYCLE, true, 0, box(6, 0, 0, 10, 16, 16), 0);                           // 3
        define(SCOOTER, true, 0, box(5, 0, 1, 11, 16, 16), 0);                           // 4
        define(HANDCART, true, 0, box(1, 0, 0, 15, 12, 16), 10, cell(0, 0, -1));         // 5
        define(STALL_FRUIT, true, 0, box(0, 0, 2, 16, 14, 16), 14, cell(1, 0, 0));       // 6
        define(STALL_VEG, true, 0, box(0, 0, 2, 16, 14, 16), 14, cell(1, 0, 0));         // 7
        define(STALL_TEA, true, 3, box(0, 0, 2, 16, 16, 16), 16, cell(1, 0, 0));         // 8
        define(STALL_FLOWERS, true, 0, box(0, 0, 2, 16, 14, 16), 14, cell(1, 0, 0));     // 9
        define(CRATES, true, 0, box(1, 0, 1, 15, 16, 15), 0);                            // 10
        define(SACKS, true, 0, box(1, 0, 1, 15, 11, 15), 0);                             // 11
        define(BASKETS, true, 0, box(1, 0, 1, 15, 7, 15), 0);                            // 12
        define(WATER_TANK, true, 0, box(1, 0, 1, 15, 16, 15), 0);                        // 13
        define(AC_UNIT, false, 0, box(1, 2, 8, 15, 14, 16), 0);                          // 14
        define(DISH, false, 0, box(2, 2, 6, 14, 16, 16), 0);                             // 15
        define(LAUNDRY, false, 0, box(0, 2, 6, 16, 16, 10), 0);                          // 16
        define(BULB_STRING, false, 10, box(0, 8, 6, 16, 16, 10), 0);                     // 17
        define(BULB, false, 13, box(6, 4, 6, 10, 16, 10), 0);                            // 18
        define(CABLES, false, 0, box(0, 8, 4, 16, 16, 12), 0);                           // 19
        define(JUNCTION, false, 0, box(2, 0, 2, 14, 16, 14), 0);                         // 20
        define(HANDPUMP, true, 0, box(4, 0, 3, 12, 16, 13), 0);                          // 21
        define(DUSTBIN, true, 0, box(3, 0, 3, 13, 13, 13), 0);                           // 22
        define(SANDWICH_BOARD, true, 0, box(2, 0, 5, 14, 14, 11), 0);                    // 23
        define(BENCH, true, 0, box(0, 0, 3, 16, 8, 13), 0);                              // 24
        define(CHARPOY, true, 0, box(0, 0, 0, 16, 7, 16), 0);                            // 25
        define(PLASTIC_CHAIR, true, 0, box(3, 0, 3, 13, 8, 13), 0);                      // 26
        define(SMALL_TABLE, true, 0, box(1, 0, 1, 15, 12, 15), 0);                       // 27
        define(OLD_TV, true, 0, box(2, 0, 3, 14, 11, 14), 0);                            // 28
        define(CEILING_FAN, false, 0, box(1, 10, 1, 15, 16, 15), 0);                     // 29
        define(SHELF_GOODS, true, 0, box(0, 0, 6, 16, 16, 16), 0);                       // 30
        define(SHELF_ELECTRONICS, true, 1, box(0, 0, 6, 16, 16, 16), 0);                 // 31
        define(GLASS_COUNTER, true, 3, box(0, 0, 2, 16, 14, 14), 0);                     // 32
        define(SWEETS_COUNTER, true, 3, box(0, 0, 2, 16, 14, 14), 0);                    // 33
        define(MEDICINE_SHELF, true, 1, box(0, 0, 6, 16, 16, 16), 0);                    // 34
        define(REPAIR_BENCH, true, 4, box(0, 0, 3, 16, 16, 16), 0);                      // 35
        define(BOOK_STACK, true, 0, box(2, 0, 2, 14, 10, 14), 0);                        // 36
        define(COOKING_POT, true, 4, box(1, 0, 1, 15, 13, 15), 0);                       // 37
        define(NEWS_STAND, true, 0, box(0, 0, 4, 16, 16, 16), 0);                        // 38
        define(WATER_POTS, true, 0, box(1, 0, 1, 15, 10, 15), 0);                        // 39
        define(GAS_CYLINDER, true, 0, box(4, 0, 4, 12, 13, 12), 0);                      // 40
        define(ANTENNA, false, 0, box(2, 0, 2, 14, 16, 14), 0);                          // 41
        define(LAB_BENCH, true, 2, box(0, 0, 1, 16, 16, 16), 0);                         // 42
        define(LAB_BENCH_WRECKED, true, 0, box(0, 0, 1, 16, 11, 16), 0);                 // 43
        define(CART, true, 0, box(2, 0, 3, 14, 15, 13), 0);                              // 44
        define(CART_TIPPED, true, 0, box(0, 0, 3, 16, 10, 13), 0);                       // 45
        define(MONITOR_DESK, true, 3, box(0, 0, 2, 16, 16, 16), 0);                      // 46
        // A cell whose up value is 1 stacks directly above the anchor; up is never rotated, so
        // facing does not move it.
        define(SERVER_RACK, true, 3, box(1, 0, 1, 15, 16, 15), 16, cell(0, 1, 0));       // 47
        define(SERVER_RACK_FALLEN, true, 1, box(0, 0, 1, 16, 12, 15), 12, cell(0, 0, -1));// 48
        define(CHAIR_TIPPED, true, 0, box(1, 0, 1, 15, 8, 15), 0);                       // 49
        define(PAPERS, false, 0, box(0, 0, 0, 16, 1, 16), 0);                            // 50
        define(PAPERS_HEAVY, false, 0, box(0, 0, 0, 16, 2, 16), 0);                      // 51
        define(GOUGES, false, 0, box(0, 0, 15, 16, 16, 16), 0);                          // 52
        define(DOOR_THROWN, true, 0, box(0, 0, 0, 16, 3, 16), 2, cell(0, 0, -1));        // 53
        define(DOOR_FRAME_TORN, false, 0, box(0, 0, 13, 16, 16, 16), 0);                 // 54
        define(FILE_CABINET, true, 0, box(2, 0, 4, 14, 16, 16), 0);                      // 55
        define(FILE_CABINET_FALLEN, true, 0, box(0, 0, 2, 16, 8, 14), 0);                // 56
        define(SUPPLY_SPILL, false, 0, box(0, 0, 0, 16, 5, 16), 0);                      // 57
        define(GLASS_SHARDS, false, 0, box(0, 0, 0, 16, 1, 16), 0);                      // 58
        define(GURNEY, true, 0, box(0, 0, 2, 16, 12, 14), 12, cell(0, 0, -1));           // 59
        define(CEILING_PANEL, false, 0, box(0, 2, 0, 16, 16, 16), 0);                    // 60
        define(CABLES_HANGING, false, 0, box(2, 0, 2, 14, 16, 14), 0);                   // 61
        define(LOCKER, true, 0, box(1, 0, 4, 15, 16, 16), 16, cell(0, 1, 0));            // 62
        define(LOCKER_DENTED, true, 0, box(1, 0, 4, 15, 16, 16), 16, cell(0, 1, 0));     // 63
        // The cells run from right -1 to 1 across two rows, up 0 and 1. Together with the anchor
        // they fill a 3 by 2 wall of six positions.
        define(GAMMA_EMITTER, true, 6, box(0, 0, 2, 16, 16, 14), 16,
                cell(-1, 0, 0), cell(1, 0, 0), cell(-1, 1, 0), cell(0, 1, 0), cell(1, 1, 0));// 64
        define(WARNING_LIGHT, false, 8, box(4, 4, 8, 12, 12, 16), 0);                    // 65
        // These eight cells surround the anchor on a 3 by 3 face with up -1..1, so the door also
        // reaches one position below its anchor.
        define(BUNKER_DOOR, true, 0, box(0, 0, 10, 16, 16, 16), 16,
                cell(-1, -1, 0), cell(0, -1, 0), cell(1, -1, 0),
                cell(-1, 0, 0), cell(1, 0, 0),
                cell(-1, 1, 0), cell(0, 1, 0), cell(1, 1, 0));                           // 66
        define(GOUGES_FLOOR, false, 0, box(0, 0, 0, 16, 1, 16), 0);                      // 67
        define(BIOHAZARD_BIN, true, 0, box(3, 0, 3, 13, 12, 13), 0);                     // 68
        define(SAFETY_SHOWER, false, 0, box(4, 0, 4, 12, 16, 12), 0);                    // 69
        // This must stay before CAR_REAR, which reads SHAPE[TAXI_REAR] and CELLS[TAXI_REAR] while
        // the block runs.
        define(TAXI_REAR, true, 0, box(2, 0, 0, 16, 16, 8), 16,
                cell(1, 0, 0, 16), cell(0, 0, -1, 22), cell(1, 0, -1, 22));             // 70
        // CAR reuses TAXI's box and cell arrays by reference, so a change to either changes both.
        // This call must follow TAXI's define or it would store null.
        define(CAR, true, 0, SHAPE[TAXI], 22, CELLS[TAXI]);                              // 71
        define(CAR_REAR, true, 0, SHAPE[TAXI_REAR], 16, CELLS[TAXI_REAR]);               // 72
        // SCOOTER_RED shares SCOOTER's box array, and like SCOOTER it has no cells.
        define(SCOOTER_RED, true, 0, SHAPE[SCOOTER], 0);                                 // 73
        // The single cell lies one position in front (back -1 is behind), with its own height
        // equal to the default of 12.
        define(CYCLE_VAN, true, 0, box(0, 0, 0, 16, 16, 16), 12, cell(0, 0, 1, 12));     // 74
        define(LOG_TERMINAL, true, 3, box(0, 0, 1, 16, 16, 16), 0);                      // 75
        // Like BUNKER_DOOR, the eight cells ring the anchor on a 3 by 3 face, just listed in a
        // different order.
        define(CCTV_BANK, true, 5, box(0, 0, 6, 16, 16, 16), 16,
                cell(-1, 0, 0), cell(1, 0, 0), cell(-1, -1, 0), cell(0, -1, 0), cell(1, -1, 0),
                cell(-1, 1, 0), cell(0, 1, 0), cell(1, 1, 0));                           // 76
        define(CAMP_BED, true, 0, box(0, 0, 2, 16, 8, 14), 8, cell(1, 0, 0));            // 77
        define(INHIBITOR_RIG, false, 4, box(1, 0, 1, 15, 16, 15), 0);                    // 78
        define(RUBBLE, true, 0, box(1, 0, 1, 15, 6, 15), 0);                             // 79
        define(PIPES_BURST, false, 0, box(0, 0, 9, 16, 16, 16), 0);                      // 80
        define(OFFICE_DESK, true, 2, box(0, 0, 1, 16, 12, 16), 0);                       // 81
        define(EMITTER_LENS, true, 9, box(8, 8, 0, 16, 16, 16), 0);                      // 82
        define(CAPACITOR, true, 2, box(1, 0, 1, 15, 16, 15), 14, cell(0, 1, 0));         // 83
        define(CONTROL_PANEL, true, 2, box(0, 0, 3, 16, 16, 16), 6, cell(0, 1, 0));      // 84
        define(FLOOR_CABLES, false, 0, box(2, 0, 0, 14, 3, 16), 0);                      // 85
        define(FLOOR_CABLES_BEND, false, 0, box(2, 0, 0, 16, 3, 16), 0);                 // 86
        define(COOLANT_PIPE, true, 0, box(0, 0, 2, 16, 8, 14), 0);                       // 87
        define(COOLANT_RISER, true, 0, box(1, 0, 5, 15, 16, 11), 0);                     // 88
        define(SCORCH, false, 0, box(0, 0, 0, 16, 1, 16), 0);                            // 89
        define(LAMP_FALLEN, false, 0, box(1, 0, 1, 15, 3, 15), 0);                       // 90
        define(JUNCTION_BOX, false, 0, box(3, 0, 10, 13, 14, 16), 0);                    // 91
        define(RING_H_TOP, true, 0, box(0, 3, 3, 16, 14, 13), 0);                        // 92
        define(RING_H_BOT, true, 0, box(0, 0, 3, 16, 13, 13), 0);                        // 93
        define(RING_V_UP, true, 0, box(2, 0, 3, 13, 16, 13), 0);                         // 94
        define(RING_V_DOWN, true, 0, box(2, 0, 3, 13, 16, 13), 0);                       // 95
        define(RING_DIAG_HIGH, true, 0, box(0, 0, 3, 16, 16, 13), 0);                    // 96
        define(RING_DIAG_LOW, true, 0, box(0, 0, 3, 16, 16, 13), 0);                     // 97
        define(FLOODLIGHT, true, 12, box(2, 0, 2, 14, 16, 14), 8, cell(0, 1, 0));        // 98
    }

    /** Rotate a local {right, back} offset by facing. */
    public static int[] turn(int right, int back, int facing) {
        // The mask maps any int to 0..3, for example -1 to 3 and 5 to 1, so callers may pass
        // unnormalised facings. Each step is a quarter turn of the {right, back} pair.
        return switch (facing & 3) {
            // For example, turn(0, 3, 1) gives {-3, 0}, so "back" points toward -x at facing 1.
            case 1 -> new int[]{-back, right};
            // Facing 2 negates both axes; turn(1, -1, 2) gives {-1, 1}.
            case 2 -> new int[]{-right, -back};
            case 3 -> new int[]{back, -right};
            default -> new int[]{right, back};
        };
    }

    /**
     * Ghost code at a world position for a prop anchored at (ax, ay, az), or KolkataCodes.NONE.
     * Composite props also check their attached part.
     */
    public static int ghostAt(int k, int ax, int ay, int az, int facing, int x, int y, int z) {
        // Only right and back go through turn. up (c[1]) is added to ay unchanged, so props rotate
        // only about the vertical axis.
        for (int[] c : CELLS[k]) {
            int[] r = turn(c[0], c[2], facing);
            // For example, TAXI at facing 2 has cell(1, 0, -1, 16), which turns to {-1, 1}. The
            // position (ax-1, ay, az+1) therefore returns KolkataCodes.ghost(16).
            if (ax + r[0] == x && ay + c[1] == y && az + r[1] == z)
                return KolkataCodes.ghost(c.length > 3 ? c[3] : GHOST[k]);
        }
        // Parent cells are tested before the part, so if the two ever overlapped, the parent's
        // ghost would win.
        int[] part = PART[k];
        if (part != null) {
            int[] r = turn(part[1], part[2], facing);
            // The child anchor keeps the parent's ay, because PART has no up offset.
            int px = ax + r[0], pz = az + r[1];
            // The child's own anchor reports the child prop with the parent's facing, not a ghost.
            if (px == x && ay == y && pz == z) return KolkataCodes.prop(part[0], facing);
            // The child is checked with the same facing. Recursion stops after one level, because
            // TAXI_REAR and CAR_REAR have no PART of their own.
            return ghostAt(part[0], px, ay, pz, facing, x, y, z);
        }
        // The parent's own anchor also ends here, since no shown cell lists the offset {0, 0, 0}.
        return KolkataCodes.NONE;
    }

    // Composite attachments: child props placed offset from the parent anchor.
    static {
        // This block runs after the definitions above. Each rear sits three positions back: at
        // az+3 for facing 0 and at ax-3 for facing 1. With the rear's cells at back 2..3, a taxi
        // covers right 0..1 by back -1..3, which is ten positions.
        PART[TAXI] = new int[]{TAXI_REAR, 0, 3};
        PART[CAR] = new int[]{CAR_REAR, 0, 3};
    }
}
