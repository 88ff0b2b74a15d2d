/*
 * Stores each mask style as 7 rows of 8 characters, addressed by column i and row j. A '.' is an
 * empty cell, an 'E' is an eye cell, and digits fill the other cells. byId falls back to the
 * default style instead of returning null.
 */
package com.melmelix.ironman.design;

import java.util.Locale;

public enum MaskStyle {
    A(".444443.",
      "23444332",
      "2EE43EE1",
      "22344321",
      ".233332.",
      ".211112.",
      "..2332.."),
    F(".34..43.",
      "24433442",
      "1EE43EE1",
      "21344312",
      ".234432.",
      ".211112.",
      "..2332.."),
    I(".444444.",
      "23333332",
      "EEE33EEE",
      "23344332",
      ".233332.",
      ".211112.",
      "..1221.."),
    /**
     * S has exactly the same grid as A and differs from it only through segmented().
     */
    S(".444443.",
      "23444332",
      "2EE43EE1",
      "22344321",
      ".233332.",
      ".211112.",
      "..2332..");

    public static final MaskStyle DEFAULT = A;

    public static final int W = 8;
    public static final int H = 7;

    private final String[] rows;

    MaskStyle(String... rows) {
        this.rows = rows;
    }

    /**
     * Coordinates outside the 8×7 grid read as '.', so neighbours can be probed without bounds
     * checks. i is the column and j the row, so at(1, 2) on A is rows[2].charAt(1) = 'E'.
     */
    public char at(int i, int j) {
        if (i < 0 || j < 0 || i >= W || j >= H) return '.';
        return rows[j].charAt(i);
    }

    public boolean eye(int i, int j) {
        return at(i, j) == 'E';
    }

    public boolean segmented() {
        return this == S;
    }

    public boolean clear(int i, int j) {
        return at(i, j) == '.';
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "suit.melmelix.mask." + id();
    }

    /**
     * An unknown or null id matches no style and yields DEFAULT.
     */
    public static MaskStyle byId(String id) {
        for (MaskStyle s : values())
            if (s.id().equals(id)) return s;
        return DEFAULT;
    }
}
