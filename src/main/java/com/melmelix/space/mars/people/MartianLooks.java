/*
 * Decides which optional model parts a Martian shows, based on its role and one of COUNT looks.
 * MASK holds one bit set for each role and look, wears tests a single bit, and extra maps a part
 * name to its bit index.
 */
package com.melmelix.space.mars.people;

public final class MartianLooks {

  private MartianLooks() {
  }

  public static final int COUNT = 4;

  /**
   * Order matters: each name's position is the bit number used in MASK, so inserting or reordering
   * entries changes every outfit.
   */
  public static final String[] EXTRAS = {
      "crest_fan", "crest_twin", "crest_spines", "frill",
      "visor", "hood", "mantle", "drape",
      "kilt_long", "kilt_short", "belt", "satchel",
      "basket", "tray", "pad_r", "pad_l",
      "lance", "staff"};

  // Per role and look: bit set of EXTRAS indices that are worn.
  static final int[][] MASK = {
      {1 << 1 | 1 << 4 | 1 << 9 | 1 << 10 | 1 << 12 | 1 << 13, 1 | 1 << 9 | 1 << 10 | 1 << 12 | 1 << 13,
          1 << 2 | 1 << 4 | 1 << 9 | 1 << 10 | 1 << 12 | 1 << 13, 1 << 1 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 12 | 1 << 13},
      {1 | 1 << 6 | 1 << 8 | 1 << 10 | 1 << 11, 1 << 2 | 1 << 6 | 1 << 8 | 1 << 10 | 1 << 11,
          1 << 1 | 1 << 6 | 1 << 8 | 1 << 10 | 1 << 11, 1 << 5 | 1 << 6 | 1 << 8 | 1 << 10 | 1 << 11},
      {1 << 5 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 13, 1 << 1 | 1 << 6 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 13,
          1 << 5 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 13, 1 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 13},
      {1 | 1 << 7 | 1 << 9 | 1 << 10 | 1 << 14 | 1 << 15 | 1 << 16,
          1 << 2 | 1 << 4 | 1 << 9 | 1 << 10 | 1 << 14 | 1 << 15 | 1 << 16,
          1 | 1 << 4 | 1 << 7 | 1 << 9 | 1 << 10 | 1 << 14 | 1 << 15 | 1 << 16,
          1 << 1 | 1 << 7 | 1 << 9 | 1 << 10 | 1 << 14 | 1 << 15 | 1 << 16},
      {1 << 1 | 1 << 3 | 1 << 7 | 1 << 8 | 1 << 17, 1 << 5 | 1 << 7 | 1 << 8 | 1 << 17,
          1 | 1 << 3 | 1 << 6 | 1 << 7 | 1 << 8 | 1 << 17, 1 << 2 | 1 << 6 | 1 << 7 | 1 << 8 | 1 << 17},
      {1 | 1 << 9 | 1 << 10, 1 << 1 | 1 << 9 | 1 << 10, 1 << 9 | 1 << 10, 1 << 2 | 1 << 9 | 1 << 10},};

  public static boolean wears(MartianRole role, int look, int extra) {
    // Out-of-range input wraps instead of failing: role ordinals beyond the six rows wrap with %,
    // and floorMod maps look -1 to 3. For example, role 5, look 2, extra 9 reads 1<<9 | 1<<10 and
    // returns true.
    return extra >= 0 && (MASK[role.ordinal() % MASK.length][Math.floorMod(look, COUNT)] & 1 << extra) != 0;
  }

  /**
   * Searches the names in order; an unknown name gives -1, which wears reports as not worn.
   */
  public static int extra(String name) {
    for (int i = 0; i < EXTRAS.length; i++) {
      if (EXTRAS[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }
}
