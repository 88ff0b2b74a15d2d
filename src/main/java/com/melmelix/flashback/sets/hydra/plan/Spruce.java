package com.melmelix.flashback.sets.hydra.plan;

/**
 * A spruce tree drawn column by column: a trunk with a layered cone of leaves that
 * narrows toward the top.
 */
public final class Spruce {

  private Spruce() {}

  /**
   * Paint a tree into a column. Call it for every column near a tree; it only
   * writes where the tree passes.
   *
   * @param lx column being filled
   * @param lz column being filled
   * @param tx trunk x
   * @param tz trunk z
   * @param base y the trunk starts at
   * @param size trunk width: 1, 2 or 3
   * @param h tree height above {@code base}
   * @param maxR widest radius of the canopy
   * @param seed seed for the hash-based variation
   */
  public static void draw(
      Plan plan,
      int[] col,
      int lx,
      int lz,
      int tx,
      int tz,
      int base,
      int size,
      int h,
      double maxR,
      int seed) {
    // a 2x2 trunk is centred between its four columns
    double cx = size == 2 ? tx + 0.5 : tx;
    // Trunk sizes 1 and 3 are centred on the (tx,tz) column itself.
    double cz = size == 2 ? tz + 0.5 : tz;
    double dx = lx - cx;
    double dz = lz - cz;
    double d = Math.sqrt(dx * dx + dz * dz);
    // Columns beyond the canopy radius plus a 1.5 margin cannot receive anything, so the method
    // returns early.
    if (d > maxR + 1.5) return;
    boolean trunk =
        switch (size) {
          // A size-3 trunk covers the 3x3 block around (tx,tz). A size-2 trunk covers tx..tx+1 by
          // tz..tz+1.
          case 3 -> Math.abs(lx - tx) <= 1 && Math.abs(lz - tz) <= 1;
          case 2 -> (lx == tx || lx == tx + 1) && (lz == tz || lz == tz + 1);
          default -> lx == tx && lz == tz;
        };

    int top = base + h;
    int log = M.c(M.SPRUCE_LOG, M.UP);
    int leaves = M.c(M.SPRUCE_LEAVES);

    if (trunk) {
      // the trunk stops below the top and is capped with leaves
      plan.fill(col, base, top - 2, log);
      if (size == 1) {
        plan.put(col, top - 1, leaves);
        plan.put(col, top, leaves);
      } else plan.put(col, top - 1, leaves);
      return;
    }
    // a little root flare on the larger trees
    if (size >= 2 && d <= size * 0.5 + 1.2) {
      // hash%4 gives no flare for 0, one log for 1 or 2, and two logs for 3.
      int hh = M.hash(lx, 1, lz, seed) % 4;
      if (hh > 0) plan.fill(col, base, base + (hh == 3 ? 1 : 0), log);
    }

    // Small trees start leaves 2 above the base. Larger ones start at least 6 up, or a quarter of
    // the height, whichever is higher.
    int start = base + (size == 1 ? 2 : Math.max(6, h / 4));
    for (int y = start; y < top; y++) {
      int fromTop = top - y;
      double r;
      if (size == 1) {
        // For small trees the radius grows by 0.42 per layer below the top and shrinks by 1 on
        // every third layer. For example, fromTop=3 gives 1.86-1 = 0.86.
        r = Math.min(maxR, 0.6 + fromTop * 0.42);
        if (fromTop % 3 == 0) r -= 1.0;
      } else {
        // For larger trees the radius reaches maxR at about 62% of h below the top. Layers with
        // phase 0 and 3 are pulled in to form the tiers.
        r = Math.min(maxR, 1.0 + fromTop * (maxR / (h * 0.62)));
        int phase = fromTop % 4;
        if (phase == 0) r *= 0.62;
        else if (phase == 3) r *= 0.85;
      }
      double dd = d - r;
      // Cells up to 0.35 beyond the radius still get leaves, which softens the cone's outline.
      if (dd > 0.35) continue;
      // thin the outer needles a little so the crown breathes instead of filling solid
      if (dd > -0.9 && M.hash(lx, y, lz, seed + 3) % 100 < 28) continue;
      plan.put(col, y, leaves);
    }
  }

  /**
   * Put a snow layer (1 to 3 deep) on every leaf cell of a column that has an empty
   * cell above it.
   */
  public static void snowOnLeaves(int[] col, int lx, int lz, int seed) {
    // Starts at the second-highest cell so that i+1 stays in bounds, and walks downward.
    for (int i = col.length - 2; i >= 0; i--) {
      if (M.code(col[i]) != M.SPRUCE_LEAVES) continue;
      if (col[i + 1] != M.NONE) continue;
      int hh = M.hash(lx, i, lz, seed) % 3;
      // The extra field holds the depth, 1 to 3. Only NONE cells above leaves are covered, so
      // explicit AIR and other blocks are left alone.
      col[i + 1] = M.c(M.SNOW, M.UP, false, 1 + hh);
    }
  }
}
