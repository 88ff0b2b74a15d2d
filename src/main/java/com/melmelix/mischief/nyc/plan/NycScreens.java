package com.melmelix.mischief.nyc.plan;

/**
 * Screen panels fused into a building facade, each showing its own procedurally generated
 * image in one of several color schemes and art styles (circle, stripes, text lines, rays,
 * framed center bar).
 */
final class NycScreens {

    private NycScreens() {}

    // Vertical band the screens occupy.
    private static final int BOTTOM = 70;
    static final int TOP = 99;          // highest y a screen may reach

    // Color schemes the screens are drawn in.
    private static final int[][] SCHEMES = {
            {NycCodes.C_BLUE, NycCodes.C_LBLUE, NycCodes.C_WHITE, NycCodes.LAMP_SEA},
            {NycCodes.C_RED, NycCodes.C_ORANGE, NycCodes.C_YELLOW, NycCodes.LAMP_WARM},
            {NycCodes.C_MAGENTA, NycCodes.C_PINK, NycCodes.C_WHITE, NycCodes.LAMP_PEARL},
            {NycCodes.C_BLACK, NycCodes.C_RED, NycCodes.C_WHITE, NycCodes.LAMP_SHROOM},
            {NycCodes.C_GREEN, NycCodes.C_LIME, NycCodes.C_YELLOW, NycCodes.LAMP_GREEN},
            {NycCodes.C_PURPLE, NycCodes.C_MAGENTA, NycCodes.C_CYAN, NycCodes.LAMP_SEA},
            {NycCodes.C_CYAN, NycCodes.C_LBLUE, NycCodes.C_WHITE, NycCodes.LAMP_PEARL},
            {NycCodes.C_YELLOW, NycCodes.C_ORANGE, NycCodes.C_BLACK, NycCodes.GLOWSTONE},
            {NycCodes.C_WHITE, NycCodes.C_LBLUE, NycCodes.C_RED, NycCodes.LAMP_SEA}
    };

    /**
     * @param u        column along the facade side
     * @param str      width of the facade side
     * @param y        world y
     * @param floors   facade height in storeys
     * @return palette block (screen pixel / bezel), NycCodes.NONE where there is no screen
     */
    static int at(NycGrid.Lot lot, int side, int u, int str, int y, int floors) {
        if (y < BOTTOM) return NycCodes.NONE; // below the screen band

        // The facade is treated as at least two storeys tall when placing the top of the band.
        int floorY = NycPlan.floorY(Math.max(2, floors));
        // Screens run up to two blocks below the top floor, capped at TOP.
        int topY = Math.min(TOP, floorY - 2);
        if (y > topY) return NycCodes.NONE; // above the screen band
        long sk = lot.seed * 31L + side;

        if (NycGrid.hash(sk, 1, 301) < 0.12) return NycCodes.NONE; // no screens on this side

        // on ~30% of sides a strip of window rows crosses the wall
        if (NycGrid.hash(sk, 2, 302) < 0.30 && (y == 77 || y == 79)) return NycCodes.C_BLACK;
        // This uses the same hash as the check above, so the black rows 77/79 and the lit row 78
        // always appear together.
        if (NycGrid.hash(sk, 2, 302) < 0.30 && y == 78) {
            // Glass runs two columns lit, two dark; each 4-column group is lit or not on its own
            // hash.
            boolean gl = (Math.floorMod(u, 4)) < 2;
            return (gl && NycGrid.hash(sk + u / 4, 3, 303) < 0.7) ? NycCodes.LAMP_WARM : NycCodes.C_BLACK;
        }

        // --- screen wall: panels side by side, each with its own width, scheme and art style.
        // Some are full-height, others split into a lower and an upper panel.
        int pu0 = 0;
        // Bounded at 61 panels; columns past the last panel fall through to NONE at the end.
        for (int pi = 0; pi <= 60; pi++) {
            // Panel width is 7 to 15 columns for a hash in [0,1), picked per panel index so the
            // layout is stable for a given side.
            int pw = 7 + (int) (NycGrid.hash(sk, pi, 304) * 9);
            // When the next panel would end within 3 columns of the side's edge, it stretches to
            // the edge instead, so no narrow leftover strip is left unframed.
            if (pu0 + pw >= str - 3) pw = str - pu0;
            if (u < pu0 + pw) {
                int pu = u - pu0;
                boolean dual = NycGrid.hash(sk, pi, 305) < 0.55;
                int ta, tb;
                int pidx;
                // A split panel's lower half is y 70..76 and its upper half starts at 80, leaving
                // rows 77..79 free for the window strip.
                if (dual && y <= 76) { ta = BOTTOM; tb = Math.min(76, topY); pidx = 0; }
                else if (dual) { ta = 80; tb = topY; pidx = 1; }
                else { ta = BOTTOM; tb = topY; pidx = 2; }
                if (y > tb || y < ta) return NycCodes.NONE;
                // occasionally a panel is left out
                if (NycGrid.hash(sk + pidx, pi, 306) < 0.15) return NycCodes.NONE;
                int pH = tb - ta + 1, py = y - ta, pl = pu;
                // bezel; the bottom edge between the sides is a polished deepslate ledge
                if (pl == 0 || pl == pw - 1 || py == 0 || py == pH - 1)
                    return (pl != 0 && pl != pw - 1 && py == 0) ? NycCodes.DEEPSLATE_POLISHED : NycCodes.C_BLACK;

                int[] sch = SCHEMES[(int) (NycGrid.hash(sk + pidx, pi, 307) * SCHEMES.length)];
                int art = (int) (NycGrid.hash(sk + pidx, pi, 308) * 5);
                // The inner area excludes the bezel, and iv is flipped so 0 is the bottom inner
                // row.
                int iu = pl - 1, iv = pH - 2 - py, iw = pw - 2, ih = pH - 2;
                switch (art) {
                    case 0: { // circle with bright core
                        double cx = iw * (0.3 + 0.4 * NycGrid.hash(sk, pi, 309)), cy = ih * 0.45;
                        double r = Math.min(iw, ih) * 0.32, d = Math.hypot(iu + 0.5 - cx, (iv + 0.5 - cy) * 1.0);
                        if (d < r * 0.55) return sch[3];
                        if (d < r) return sch[2];
                        return iv < ih / 3 ? sch[1] : sch[0];
                    }
                    case 1: { // flag stripes + accent lines
                        // Since iv < ih, stripe is 0..2; the max guards against a zero-height
                        // interior.
                        int stripe = iv * 3 / Math.max(1, ih);
                        if (iv == ih / 3 || iv == 2 * ih / 3) return sch[3];
                        return sch[Math.min(2, stripe)];
                    }
                    case 2: { // text lines + accent line
                        if (iv >= 1 && iv <= 2 && iu >= 1 && iu < iw - 1 && (Math.floorMod(iu, 5) != 4)) return sch[3];
                        if (iv >= 4 && iv < ih - 1 && (iv % 2 == 0) && iu >= 1 && iu < iw - 2
                                && NycGrid.hash(sk + iv, iu / 3, 310) < 0.75) return NycCodes.C_WHITE;
                        return sch[0];
                    }
                    case 3: { // diagonal rays
                        double a = Math.atan2(iv + 0.5, iu + 0.5);
                        // The angle from the bottom-left corner spans 0..pi/2 and is cut into 7
                        // alternating sectors.
                        int ray = (int) Math.floor(a / (Math.PI / 2) * 7);
                        // The cells nearest that corner form an accent hub.
                        if (iu + iv < 3) return sch[3];
                        return (ray % 2 == 0) ? sch[0] : sch[1];
                    }
                    default: { // checkered lamp border + center bar
                        if (iu == 0 || iu == iw - 1 || iv == 0 || iv == ih - 1)
                            return (((iu + iv) % 2) == 0) ? NycCodes.LAMP_WARM : sch[1];
                        if (iv > ih / 3 && iv < 2 * ih / 3 && iu > 1 && iu < iw - 2) return sch[2];
                        return sch[0];
                    }
                }
            }
            pu0 += pw;
        }
        return NycCodes.NONE;
    }
}
