package com.melmelix.flashback.sets.war;

/**
 * Surface indices of the 1945 set's wall panels. Each constant is the first
 * index of its panel; a panel's cells take consecutive indices, row by row
 * from the top-left.
 */
public final class WarPanels {
    private WarPanels() {}

    public static final int ANTIQUES = 0;
    /**
     * Each panel's index range runs up to the next constant, so resizing a panel means shifting
     * every index after it.
     */
    public static final int NUMBER = 6, CLOCK = 7, PENDULUM = 8;
    public static final int POSTER_BONDS = 9, POSTER_ENLIST = 13, POSTER_SCRAP = 17;
    public static final int DINER = 21, BARBER = 24, HARDWARE = 27, NEWS = 30;
    public static final int ROAD_CLOSED = 32, HIGH_VOLTAGE = 34, RESTRICTED = 35, MAP = 36;
    public static final int SHELF_CANS = 91, SHELF_BOTTLES = 92, SHELF_RADIOS = 93, SHELF_BREAD = 94;
    public static final int MEAT_HOOKS = 95, SHELF_SHOES = 96, SHELF_SHIRTS = 97, CANDY_JARS = 98;
    public static final int MAGAZINES = 99, CIGARS = 100, TOOLS = 101, PATTERNS = 102;
    public static final int SODA = 103;
    public static final int SCREEN = 44, PICTURE = 48, CALENDAR = 49, BULLETIN = 50, NO_SMOKING = 51;
    public static final int GROCERY = 52, TAILOR = 55, DRUGS = 58, RADIO = 61, TOBACCO = 64;
    public static final int BAKERY = 67, MEATS = 70, SHOES = 73, FLOWERS = 76, BOOKS = 79;
    public static final int LAUNDRY = 82, CANDY = 85;
    public static final int MIRROR = 88, MENU = 89;
    public static final int PRICES = 105, CLOTH = 106;
    /**
     * COUNT is one past the highest index, CLOTH at 106.
     */
    public static final int COUNT = 107;

    /** Step along the panel's width for each facing. */
    private static final int[] RDX = {-1, 0, 1, 0};
    private static final int[] RDZ = {0, -1, 0, 1};

    /**
     * Surface code for the block at ({@code x,y,z}) on a {@code w}×{@code h}
     * panel whose top-left cell is at {@code (lx,top,lz)} with facing {@code r},
     * or {@link WarCodes#NONE} when the block lies outside the panel.
     */
    public static int at(int x, int y, int z, int first, int w, int h, int r, int lx, int top, int lz) {
        // For facing r the row runs along x by RDX or along z by RDZ, so the other axis must match
        // the panel's plane exactly.
        int dx = RDX[r], dz = RDZ[r];
        if (dx != 0 ? z != lz : x != lx) return WarCodes.NONE;
        // i counts cells along the row, j rows down from top; facing 0 with lx=5 and x=3 gives
        // i=(3-5)*-1=2.
        int i = (x - lx) * dx + (z - lz) * dz, j = top - y;
        // The cell index is first + j*w + i, so on a 4-wide panel at 9, cell (1,2) maps to
        // 9+4+2=15.
        return i < 0 || i >= w || j < 0 || j >= h ? WarCodes.NONE
                : WarCodes.panel(first + j * w + i, r);
    }
}
