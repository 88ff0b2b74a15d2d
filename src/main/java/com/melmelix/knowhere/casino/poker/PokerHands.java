package com.melmelix.knowhere.casino.poker;

import java.util.Arrays;

/**
 * Poker hand evaluation over the casino's card integers ({@code card % 13} gives the value, {@code card / 13}
 * the suit). {@link #score} ranks five cards for showdown; {@link #strength} and {@link #discards} read a
 * five-card hand.
 */
public final class PokerHands {
    private PokerHands() {}

    /**
     * These numbers are the score's top field and index IDS, so their order is the ranking order.
     */
    public static final int HIGH = 0, PAIR = 1, TWO_PAIR = 2, TRIPS = 3, STRAIGHT = 4, FLUSH = 5,
            FULL_HOUSE = 6, QUADS = 7, STRAIGHT_FLUSH = 8;

    public static final String[] IDS = {
            "high", "pair", "two_pair", "trips", "straight", "flush", "full_house", "quads", "straight_flush"
    };

    /** The value of a card: 2-14 with the ace high. */
    public static int value(int card) {
        // A remainder of 0 is the ace, so card 0 maps to 14 and card 1 to 2; card 12 gives 13, the
        // king.
        int r = card % 13;
        return r == 0 ? 14 : r + 1;
    }

    public static int suit(int card) {
        return card / 13;
    }

    /** A comparable hand score for five cards: the category, then five ranks in 4-bit steps; bigger beats smaller. */
    public static long score(int[] cards) {
        // Indexed by value 2..14, so slots 0 and 1 stay unused.
        int[] count = new int[15];
        for (int c : cards) count[value(c)]++;
        boolean flush = true;
        for (int c : cards) {
            if (suit(c) != suit(cards[0])) {
                flush = false;
                break;
            }
        }
        int straight = straightHigh(count);
        // Values from 14 down to 2, sorted by count and then by value, so paired ranks lead; a
        // full house of kings over twos starts 13,13,13,2,2.
        Integer[] byRank = new Integer[13];
        for (int i = 0; i < 13; i++) byRank[i] = 14 - i;
        Arrays.sort(byRank, (a, b) -> count[b] != count[a] ? count[b] - count[a] : b - a);
        int[] tie = new int[5];
        int n = 0;
        for (int r : byRank) {
            for (int k = 0; k < count[r] && n < 5; k++) tie[n++] = r;
        }
        // The two largest counts tell quads, a full house, two pair and a pair apart without
        // counting groups.
        int top = count[byRank[0]];
        int second = count[byRank[1]];
        int cat;
        if (straight > 0 && flush) cat = STRAIGHT_FLUSH;
        else if (top == 4) cat = QUADS;
        else if (top == 3 && second == 2) cat = FULL_HOUSE;
        else if (flush) cat = FLUSH;
        else if (straight > 0) cat = STRAIGHT;
        else if (top == 3) cat = TRIPS;
        else if (top == 2 && second == 2) cat = TWO_PAIR;
        else if (top == 2) cat = PAIR;
        else cat = HIGH;
        // Only the top card ranks a straight, so a wheel (ace to five) scores under a six-high
        // straight even though the ace is 14.
        if (cat == STRAIGHT || cat == STRAIGHT_FLUSH) tie = new int[]{straight, 0, 0, 0, 0};
        long s = cat;
        // Category then five 4-bit ranks: a pair of aces over K,Q,J is 1,14,14,13,12,11, which is
        // 0x1EEDCB.
        for (int r : tie) s = s * 16 + r;
        return s;
    }

    /** Top card of a five-high-or-better straight by rank counts (an ace-low straight tops at five), 0 if none. */
    private static int straightHigh(int[] count) {
        // Lowest high card is 5 so the ace can stand as rank 1 in a wheel; rank 1 is read from the
        // ace's slot 14.
        for (int hi = 14; hi >= 5; hi--) {
            boolean ok = true;
            for (int k = 0; k < 5; k++) {
                int r = hi - k;
                if (r == 1) r = 14;
                // Exactly one of each rank is needed, so a paired hand never counts as a straight.
                if (count[r] != 1) {
                    ok = false;
                    break;
                }
            }
            if (ok) return hi;
        }
        return 0;
    }

    public static int category(long score) {
        // Five 4-bit ranks take the low 20 bits, leaving the category above them.
        return (int) (score >> 20);
    }

    /** A rough strength of a hand, 0..1, from its category and its leading rank. */
    public static double strength(int[] hand) {
        long s = score(hand);
        int cat = category(s);
        // The first tie-break rank: the paired rank for a pair, the high card for a high hand, the
        // top card for a straight.
        int top = (int) ((s >> 16) & 0xF);
        double base;
        switch (cat) {
            // A seven-high hand gives 0.04; lower high cards are never reached in a valid
            // five-card hand, and the clamp below keeps the result within 0..1.
            case HIGH -> base = 0.04 + (top - 7) * 0.02;
            case PAIR -> base = 0.28 + (top - 2) * 0.022;
            case TWO_PAIR -> base = 0.6 + (top - 3) * 0.008;
            case TRIPS -> base = 0.72 + (top - 2) * 0.006;
            case STRAIGHT -> base = 0.8;
            case FLUSH -> base = 0.85;
            case FULL_HOUSE -> base = 0.9;
            case QUADS -> base = 0.96;
            default -> base = 0.99;
        }
        return Math.max(0.0, Math.min(1.0, base));
    }

    /**
     * A bitmask of the cards to redraw: none for a straight or better, the unpaired cards when anything is
     * paired, else the odd card of a four-flush, else the card outside a four-card run, else the three lowest.
     */
    public static int discards(int[] hand) {
        long s = score(hand);
        int cat = category(s);
        // Trips ranks below a straight (3 < 4), so this test lets straights and better through and
        // returns 0 for them.
        if (cat >= PokerHands.STRAIGHT && cat != PokerHands.TRIPS) return 0;
        int[] count = new int[15];
        for (int c : hand) count[value(c)]++;
        // Trips, two pair and pair redraw every card whose value appears once; this also reaches a
        // full house or quads only if the earlier return is changed.
        if (cat >= PokerHands.PAIR) {
            int mask = 0;
            for (int i = 0; i < 5; i++) {
                if (count[value(hand[i])] == 1) mask |= 1 << i;
            }
            return mask;
        }
        int[] suits = new int[4];
        for (int c : hand) suits[suit(c)]++;
        // With five cards at most one suit can hold four, so the first match is the only one.
        for (int st = 0; st < 4; st++) {
            if (suits[st] == 4) {
                for (int i = 0; i < 5; i++) {
                    if (suit(hand[i]) != st) return 1 << i;
                }
            }
        }
        for (int skip = 0; skip < 5; skip++) {
            int[] v = new int[4];
            int n = 0;
            for (int i = 0; i < 5; i++) {
                if (i != skip) v[n++] = value(hand[i]);
            }
            Arrays.sort(v);
            // Four distinct values spanning three form an open run; runs reaching the ace or down
            // to two are skipped, so only open-ended draws keep four cards.
            if (v[3] - v[0] == 3 && v[0] != v[1] && v[1] != v[2] && v[2] != v[3]
                    && v[3] < 14 && v[0] > 2) {
                return 1 << skip;
            }
        }
        Integer[] idx = {0, 1, 2, 3, 4};
        // Sorts positions by value, highest first, and redraws the three lowest; ties keep their
        // order in the hand.
        Arrays.sort(idx, (a, b) -> value(hand[b]) - value(hand[a]));
        int mask = 0;
        for (int k = 2; k < 5; k++) mask |= 1 << idx[k];
        return mask;
    }

    /** Whether a redraw mask is legal: up to three cards, four only when the kept card is an ace, never five. */
    public static boolean legalDiscard(int[] hand, int mask) {
        // Only the low five bits count, one per card position, so higher mask bits are ignored.
        int n = Integer.bitCount(mask & 31);
        if (n <= 3) return true;
        if (n == 4) {
            for (int i = 0; i < 5; i++) {
                // The single kept card decides: four are allowed only with an ace held.
                if ((mask & (1 << i)) == 0) return value(hand[i]) == 14;
            }
        }
        return false;
    }
}
