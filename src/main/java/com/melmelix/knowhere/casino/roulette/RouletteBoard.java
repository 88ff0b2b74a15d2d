package com.melmelix.knowhere.casino.roulette;

/**
 * The betting board's geometry in face pixels, 0/0 at the top-left: a grid
 * of 14 columns by 5 rows of {@code CW x CH} cells inside a margin of
 * {@code M}. Zero fills the first column over the three number rows, the
 * column bets take the last column, and the dozens and even-money bets lie
 * in the two rows below the numbers.
 */
public final class RouletteBoard {
    private RouletteBoard() {}

    public static final int CW = 56, CH = 96, M = 12;
    public static final int W = M + 14 * CW + M, H = M + 5 * CH + M;

    /** The even-money row, left to right, two cells each. */
    private static final int[] EVEN_MONEY = {
        Roulette.LOW, Roulette.EVEN, Roulette.RED_BET, Roulette.BLACK_BET, Roulette.ODD, Roulette.HIGH};

    /** {@code {minX, minY, maxX, maxY}} of a bet's plate, in face pixels. */
    public static int[] box(int spot) {
        if (spot == 0) {
            return new int[]{M, M, M + CW, M + 3 * CH};
        }
        if (spot >= 1 && spot <= 36) {
            // Numbers run in columns of three with the lowest at the bottom row: for example 1
            // sits at column 1, row 2, and 3 at column 1, row 0.
            int c = (spot - 1) / 3 + 1, r = 2 - (spot - 1) % 3;
            return new int[]{M + c * CW, M + r * CH, M + (c + 1) * CW, M + (r + 1) * CH};
        }
        if (spot >= Roulette.COLUMN_1 && spot <= Roulette.COLUMN_3) {
            // COLUMN_1 holds 1, 4, 7…, which lie on the bottom number row, so it is drawn at row
            // 2.
            int r = 2 - (spot - Roulette.COLUMN_1);
            return new int[]{M + 13 * CW, M + r * CH, M + 14 * CW, M + (r + 1) * CH};
        }
        if (spot >= Roulette.DOZEN_1 && spot <= Roulette.DOZEN_3) {
            int c = 1 + 4 * (spot - Roulette.DOZEN_1);
            return new int[]{M + c * CW, M + 3 * CH, M + (c + 4) * CW, M + 4 * CH};
        }
        for (int i = 0; i < EVEN_MONEY.length; i++) {
            if (EVEN_MONEY[i] == spot) {
                int c = 1 + 2 * i;
                return new int[]{M + c * CW, M + 4 * CH, M + (c + 2) * CW, M + 5 * CH};
            }
        }
        // Unknown spots get an empty box at the origin rather than an exception.
        return new int[]{0, 0, 0, 0};
    }

    /** A bet's plate centre as face {@code {u, v}} fractions. */
    public static double[] centre(int spot) {
        int[] b = box(spot);
        return new double[]{(b[0] + b[2]) * 0.5 / W, (b[1] + b[3]) * 0.5 / H};
    }

    /** The plate under a click at face {@code {u, v}} fractions, or -1. */
    public static int spotAt(double u, double v) {
        // Converts the fractions to pixels inside the margin; clicks in the margin fall outside
        // and return -1.
        double x = u * W - M, y = v * H - M;
        if (x < 0 || y < 0 || x >= 14 * CW || y >= 5 * CH) {
            return -1;
        }
        int c = (int) (x / CW), r = (int) (y / CH);
        if (r <= 2) {
            // This inverts box(): cell (c, r) holds number 3(c-1) + 3 - r, for example c = 1, r =
            // 2 gives 1.
            return c == 0 ? 0 : c == 13 ? Roulette.COLUMN_1 + (2 - r) : 3 * (c - 1) + (3 - r);
        }
        // The cells below zero and below the column bets hold no plate.
        if (c == 0 || c == 13) {
            return -1;
        }
        return r == 3 ? Roulette.DOZEN_1 + (c - 1) / 4 : EVEN_MONEY[(c - 1) / 2];
    }
}
