package com.melmelix.knowhere.casino.roulette;

/**
 * Roulette rules (bets, payouts, the single-zero wheel) and the wheel and
 * ball animation maths.
 */
public final class Roulette {
    private Roulette() {}

    /** The pocket number at each position around the wheel, starting at 0. */
    public static final int[] WHEEL = {
        0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10,
        5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26
    };
    public static final int POCKETS = WHEEL.length;

    private static final boolean[] RED = new boolean[37];
    private static final int[] INDEX = new int[37];
    static {
        // The red set is fixed by the table layout, not by wheel position; 0 is in neither colour
        // set.
        for (int n : new int[]{1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36}) {
            RED[n] = true;
        }
        // INDEX inverts WHEEL, so index(WHEEL[i]) == i; this relies on WHEEL holding each of 0-36
        // exactly once.
        for (int i = 0; i < WHEEL.length; i++) {
            INDEX[WHEEL[i]] = i;
        }
    }

    /**
     * The range check keeps 0 and out-of-range values from reading RED, so zero is neither red nor
     * black.
     */
    public static boolean red(int n) { return n >= 1 && n <= 36 && RED[n]; }
    public static boolean black(int n) { return n >= 1 && n <= 36 && !RED[n]; }

    /** Where a pocket sits on the wheel, counted from 0. */
    public static int index(int n) { return INDEX[Math.floorMod(n, 37)]; }

    /* Bet identifiers: 0-36 a number, then the outside spots. */
    public static final int RED_BET = 37;
    public static final int BLACK_BET = 38;
    public static final int ODD = 39;
    public static final int EVEN = 40;
    public static final int LOW = 41;
    public static final int HIGH = 42;
    public static final int DOZEN_1 = 43;
    public static final int DOZEN_2 = 44;
    public static final int DOZEN_3 = 45;
    public static final int COLUMN_1 = 46;
    public static final int COLUMN_2 = 47;
    public static final int COLUMN_3 = 48;
    public static final int SPOTS = 49;

    /** Whether {@code spot} wins on {@code result}. Zero loses everything
     *  but itself. */
    public static boolean wins(int spot, int result) {
        if (spot >= 0 && spot <= 36) {
            return spot == result;
        }
        // Every outside spot loses on zero, which gives the house its edge over the even-money and
        // two-to-one payouts.
        if (result == 0) {
            return false;
        }
        return switch (spot) {
            case RED_BET -> red(result);
            case BLACK_BET -> black(result);
            // Only reached for results 1-36 after the zero check, so ODD and EVEN never both win.
            case ODD -> result % 2 == 1;
            case EVEN -> result % 2 == 0;
            case LOW -> result <= 18;
            case HIGH -> result >= 19;
            // Dozens split 1-12, 13-24, 25-36; for example result 13 gives (13 - 1) / 12 = 1,
            // which matches DOZEN_2.
            case DOZEN_1, DOZEN_2, DOZEN_3 -> (result - 1) / 12 == spot - DOZEN_1;
            // Columns go by the remainder mod 3: 1, 4, 7 fall in COLUMN_1 and 3, 6, 36 fall in
            // COLUMN_3.
            case COLUMN_1, COLUMN_2, COLUMN_3 -> (result - 1) % 3 == spot - COLUMN_1;
            default -> false;
        };
    }

    /** Net multiple per unit staked. Numbers pay thirty-five to one, dozens
     *  and columns two to one, the remaining outside bets even money. */
    public static int pays(int spot) {
        if (spot >= 0 && spot <= 36) return 35;
        // Depends on the ids ordering, with DOZEN_1 through COLUMN_3 numbered last; any new spot
        // above DOZEN_1 would also pay two to one.
        if (spot >= DOZEN_1) return 2;
        return 1;
    }

    /** Credits returned (stake plus winnings) when a bet wins. */
    public static int returned(int spot, int stake) {
        // For example a 10-credit straight bet returns 10 * 36 = 360 credits.
        return stake * (1 + pays(spot));
    }

    /**
     * A string key naming a bet spot; all straight numbers share
     * {@code "number"}.
     */
    public static String spotKey(int spot) {
        return switch (spot) {
            case RED_BET -> "red";
            case BLACK_BET -> "black";
            case ODD -> "odd";
            case EVEN -> "even";
            case LOW -> "low";
            case HIGH -> "high";
            case DOZEN_1 -> "dozen1";
            case DOZEN_2 -> "dozen2";
            case DOZEN_3 -> "dozen3";
            case COLUMN_1 -> "column1";
            case COLUMN_2 -> "column2";
            case COLUMN_3 -> "column3";
            default -> "number";
        };
    }

    /* The wheel's idle rotation — one turn every this many ticks. */
    public static final double IDLE_PERIOD = 360.0;
    /** Extra rotation a spin gives the wheel: three full turns. */
    public static final double BOOST = 18.84955592153876;
    public static final double BOOST_UP = 10.0;
    public static final double BOOST_DOWN = 260.0;
    /** Ball ticks until the ball comes to rest over its pocket. */
    public static final int SETTLE = 168;
    /** Ball ticks spent orbiting the rim before it drops. */
    public static final int DROP = 118;
    public static final int ANNOUNCE = 176;
    public static final int SPIN_TICKS = 200;
    public static final int MATERIALS = 6;
    public static final int MAX_PER_SPOT = 64;
    public static final int MAX_PER_SPIN = 256;

    /** The wheel's extra angle at {@code t} ticks into a spin: it speeds up
     *  over {@link #BOOST_UP} ticks, slows down over {@link #BOOST_DOWN}
     *  ticks and ends {@link #BOOST} further on. */
    public static double boostAngle(double t) {
        if (t <= 0) {
            return 0;
        }
        // With a linear ramp up and down, the area under the speed curve is peak * (UP + DOWN) /
        // 2, so this peak makes the total rotation exactly BOOST, about 0.1382 per tick.
        double peak = BOOST / (0.5 * BOOST_UP + 0.5 * BOOST_DOWN);
        if (t < BOOST_UP) {
            return 0.5 * peak * t * t / BOOST_UP;
        }
        double up = 0.5 * peak * BOOST_UP;
        if (t < BOOST_UP + BOOST_DOWN) {
            double s = t - BOOST_UP;
            // Speed falls linearly from peak to 0 across BOOST_DOWN, so the angle keeps rising
            // smoothly and reaches BOOST at BOOST_UP + BOOST_DOWN.
            return up + peak * s - 0.5 * peak * s * s / BOOST_DOWN;
        }
        return BOOST;
    }

    /** The wheel's idle angle: one full turn every {@link #IDLE_PERIOD}
     *  ticks. */
    public static double idleAngle(long ticks, double partialTick) {
        // Taking the remainder before converting keeps the double small for large tick counts. The
        // literal 360 has to agree with IDLE_PERIOD.
        return (ticks % 360 + partialTick) / 360.0 * Math.PI * 2.0;
    }

    /** Where a pocket sits on the wheel, as an angle. */
    public static double pocketAngle(int n) {
        return index(n) * Math.PI * 2.0 / POCKETS;
    }

    /**
     * The ball's angle relative to the wheel at {@code t} ticks after the
     * spin began: it leaves from a launch angle derived from the seed, runs
     * thirteen or fourteen laps while slowing down, and comes to rest over
     * the winning pocket at {@link #SETTLE}. After {@link #DROP} a damped
     * wobble is added that fades out by the time the ball settles.
     */
    public static double ballRelative(double t, int result, int seed) {
        double start = launchAngle(seed);
        double end = pocketAngle(result);
        if (t >= SETTLE) {
            return end;
        }
        double tau = 2.0 * Math.PI;
        // The forward offset from launch to pocket, normalised into [0, 2π) even when end < start.
        double rest = ((end - start) % tau + tau) % tau;
        // Subtracting whole laps makes the ball run backwards relative to the wheel; seed parity
        // picks 13 or 14 laps.
        double delta = rest - tau * (13 + Math.floorMod(seed, 2));
        double u = Math.max(0, t) / SETTLE;
        // Ease-out quadratic: the speed is highest at launch and zero at u = 1, so the ball
        // arrives at end with no jump at SETTLE.
        double ease = 1.0 - (1.0 - u) * (1.0 - u);
        double a = start + delta * ease;
        // Damped bounce between the drop and the settle.
        if (t > DROP) {
            double s = (t - DROP) / (SETTLE - DROP);
            // The envelope reaches 0 at SETTLE, so the wobble vanishes exactly where the return
            // value switches to end.
            double env = (1.0 - s) * (1.0 - s);
            double ph = Math.floorMod(seed, 13) * 0.7;
            a += env * (0.22 * Math.sin(s * 19.0 + ph) + 0.09 * Math.sin(s * 41.0 + ph * 2.0));
        }
        return a;
    }

    /**
     * The ball's journey from rim to pocket, as {@code {radius factor,
     * hop height}}: on the rim until {@link #DROP}, then the radius eases
     * down over fourteen ticks while the ball makes three damped hops over
     * forty-four ticks.
     */
    public static double[] ballRadiusHop(double t, int seed) {
        if (t <= DROP) {
            return new double[]{1, 0};
        }
        double s = t - DROP;
        double fall = Math.max(0, 1.0 - s / 14.0);
        // Smoothstep on fall moves the radius from 1 to 0 over fourteen ticks with zero slope at
        // both ends.
        double r = fall * fall * (3.0 - 2.0 * fall);
        double hop = 0;
        double span = 44.0;
        if (s < span) {
            double k = s / span * 3.0;
            // k runs from 0 to 3, so i picks the hop (0, 1, 2) and f is the progress through it;
            // each hop is 0.45 times the height of the one before.
            int i = (int) k;
            double f = k - i;
            hop = Math.sin(f * Math.PI) * Math.pow(0.45, i);
            // While hopping the ball is kept lifted off the centre in proportion to the hop
            // height.
            r = Math.max(r, 0.25 * hop * Math.pow(0.6, i));
        }
        return new double[]{r, hop};
    }

    /** A deterministic launch angle for a spin — `seed * Knuth`, tenths of
     *  a degree across the full turn. */
    public static double launchAngle(int seed) {
        // The long cast stops the product overflowing; floorMod keeps the result in 0-3599 even
        // for negative seeds.
        return Math.floorMod((long) seed * 2654435761L, 3600L) / 3600.0 * Math.PI * 2.0;
    }

}
