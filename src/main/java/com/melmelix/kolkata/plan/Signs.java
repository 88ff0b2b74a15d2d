/*
 * Maps world positions onto rectangular sign panels whose cells carry consecutive codes. The
 * constants give each panel's first code, and lit reports which codes glow. at() uses the facing
 * to pick the direction a row runs, then turns the position's column and row into an offset from
 * the first code.
 */
package com.melmelix.kolkata.plan;

/**
 * Sign panels.  A panel is a w x h block of sign cells whose codes run from
 * a first code, top row first.
 */
public final class Signs {
    /**
     * Only static members exist, so instances are never needed.
     */
    private Signs() {}

    /**
     * The gap to the next constant is the run of codes left for a panel. TEA's run is 0..2,
     * because SWEETS starts at 3.
     */
    public static final int TEA = 0;
    public static final int SWEETS = 3;
    public static final int PHARMACY = 6;
    public static final int ELECTRICALS = 9;
    public static final int TAILORS = 12;
    public static final int HOTEL = 15;
    public static final int HARDWARE = 18;
    public static final int BOOKS = 21;
    public static final int CLOTH = 24;
    public static final int MOBILE = 27;
    public static final int PHOTO = 30;
    public static final int STORE = 33;
    public static final int JEWELLER = 36;
    public static final int CLINIC = 39;
    public static final int NUMBER = 42;
    public static final int AD_TEA = 43;
    public static final int AD_SOAP = 44;
    public static final int AD_RADIO = 45;
    public static final int POSTER_A = 46;
    public static final int POSTER_B = 47;
    public static final int POSTER_C = 48;
    public static final int NOTICE = 49;
    public static final int CALENDAR = 50;
    public static final int MENU = 51;
    public static final int PRICE_LIST = 52;
    public static final int MIRROR = 53;
    public static final int PICTURE = 54;
    public static final int RESTRICTED = 55;
    public static final int LEVEL_B2 = 57;
    public static final int GAMMA_LAB = 59;
    public static final int AUTHORIZED = 61;
    public static final int EVACUATE = 63;
    public static final int TREFOIL = 65;
    public static final int BIOHAZARD = 66;
    public static final int ARROW = 67;
    public static final int FIRE_POINT = 68;
    public static final int READER = 69;
    public static final int CLIPBOARD = 70;
    public static final int WHITEBOARD = 71;
    public static final int XRAY = 72;
    public static final int STRIPES = 73;
    public static final int LEVEL_B1 = 74;
    public static final int LOCKDOWN = 76;
    public static final int CANTEEN = 78;
    public static final int SERVERS = 80;
    public static final int DORMS = 82;
    public static final int SECURITY = 84;
    public static final int RESEARCH = 86;
    public static final int CONTAINMENT = 88;
    public static final int MAINTENANCE = 91;
    /**
     * One past the last code; MAINTENANCE's run ends at 93.
     */
    public static final int COUNT = 94;

    /**
     * Returns true for 6..8 (PHARMACY's run), 27..29 (MOBILE), 36..38 (JEWELLER), 63..64
     * (EVACUATE), 69 (READER) and 76..77 (LOCKDOWN), and false for every other code.
     */
    public static boolean lit(int code) {
        return (code >= 6 && code < 9) || (code >= 27 && code < 30) || (code >= 36 && code < 39)
                || code == 69 || code == 63 || code == 64 || code == 76 || code == 77;
    }

    /**
     * These hold the unit step along a row for each facing: 0 is -x, 1 is -z, 2 is +x and 3 is +z.
     * They are indexed without masking, so facing must be 0..3.
     */
    private static final int[] RDX = {-1, 0, 1, 0};
    private static final int[] RDZ = {0, -1, 0, 1};

    /**
     * The sign code at a world position for a panel with top-left cell at (lx, top, lz),
     * or KolkataCodes.NONE if the position is not on the panel.
     */
    public static int at(int x, int y, int z, int first, int w, int h,
                         int facing, int lx, int top, int lz) {
        int rdx = RDX[facing], rdz = RDZ[facing];
        // The panel is one position thick, so the coordinate across the row must equal the panel's
        // own value.
        boolean along = rdx != 0 ? (z == lz) : (x == lx);
        if (!along) return KolkataCodes.NONE;
        // For example, with facing 2, lx 10 and x 12, col is 2. With facing 0 the same column lies
        // at x 8, since (8-10)*-1 = 2.
        int col = (x - lx) * rdx + (z - lz) * rdz;
        // Rows count downward from top, so the top row is 0.
        int row = top - y;
        if (col < 0 || col >= w || row < 0 || row >= h) return KolkataCodes.NONE;
        // Codes run row by row. Row 1, column 0 of a panel three wide gets first+3.
        return KolkataCodes.sign(first + row * w + col, facing);
    }
}
