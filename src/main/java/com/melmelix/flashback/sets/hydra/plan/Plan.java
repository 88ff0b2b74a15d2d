package com.melmelix.flashback.sets.hydra.plan;

import java.util.Arrays;

/** Describes a structure column by column: for a position and height, which cell occupies that spot. */
public abstract class Plan {
  /** Lowest y this structure occupies. */
  public abstract int minY();

  /** Highest y this structure occupies. */
  public abstract int maxY();

  /**
   * Fill one column of cells. The array arrives cleared to {@link M#NONE}.
   *
   * @param lx column x
   * @param lz column z
   * @param col column to fill, index 0 is {@link #minY()}
   */
  protected abstract void column(int lx, int lz, int[] col);

  // column cache — one computed column answers many cells

  private static final class Col {
    /**
     * Coordinates of the column currently held in cells.
     */
    int lx, lz;
    int[] cells;
    /**
     * Cleared while column() runs, so a column that throws partway is not reused as complete.
     */
    boolean valid;
  }

  /**
   * Each thread gets its own one-column cache, so concurrent callers never overwrite each other's
   * cells. Repeated y queries on the same column reuse one column() call.
   */
  private final ThreadLocal<Col> cache = ThreadLocal.withInitial(Col::new);

  public final int cell(int lx, int y, int lz) {
    if (y < minY() || y > maxY()) return M.NONE;
    Col c = cache.get();
    if (!c.valid || c.lx != lx || c.lz != lz) {
      // The array is sized once per thread from minY and maxY, so those must not change after the
      // first call. Reuse is cleared to NONE to meet column()'s contract.
      if (c.cells == null) c.cells = new int[maxY() - minY() + 1];
      else Arrays.fill(c.cells, M.NONE);
      c.valid = false;
      column(lx, lz, c.cells);
      c.lx = lx;
      c.lz = lz;
      c.valid = true;
    }
    return c.cells[y - minY()];
  }

  // primitives the columns compose from

  protected final void put(int[] col, int y, int cell) {
    int i = y - minY();
    // Writes outside the structure's y range are dropped silently, so painters do not need to
    // clip.
    if (i >= 0 && i < col.length) col[i] = cell;
  }

  protected final int get(int[] col, int y) {
    int i = y - minY();
    return i < 0 || i >= col.length ? M.NONE : col[i];
  }

  protected final void fill(int[] col, int y0, int y1, int cell) {
    // Clamps the inclusive range to the structure. If y0 > y1, or if the range is wholly outside,
    // nothing is written.
    int a = Math.max(y0, minY());
    int b = Math.min(y1, maxY());
    for (int y = a; y <= b; y++) col[y - minY()] = cell;
  }

  /** Inclusive range test. */
  protected static boolean in(int v, int a, int b) {
    return v >= a && v <= b;
  }

  /** Inclusive footprint test: the rectangle [x0,x1]×[z0,z1] contains (x,z). */
  protected static boolean inBox(int x, int z, int x0, int z0, int x1, int z1) {
    return x >= x0 && x <= x1 && z >= z0 && z <= z1;
  }

  /** Distance from (px,pz) to the segment ax,az→bx,bz. */
  protected static double segDist(
      double px, double pz, double ax, double az, double bx, double bz) {
    double dx = bx - ax, dz = bz - az;
    double l = dx * dx + dz * dz;
    // t is the projection of the point onto the segment, clamped to [0,1] so the nearest point
    // stays between the endpoints. A zero-length segment falls back to the distance from a.
    double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / l));
    double qx = ax + t * dx - px, qz = az + t * dz - pz;
    return Math.sqrt(qx * qx + qz * qz);
  }

  /** Whether a cell is a full block. Air, fluids, plants, leaves, panes, carpets and small fixtures are not. */
  protected static boolean solid(int cell) {
    // A tons cell always counts as solid, and NONE never does.
    if (cell == M.NONE || M.isTons(cell)) return cell != M.NONE;
    return switch (M.code(cell)) {
      case M.SPRUCE_LEAVES,
          M.AIR,
          M.WATER,
          M.FERN,
          M.LARGE_FERN,
          M.SHORT_GRASS,
          M.BERRIES,
          M.SNOW,
          M.COBWEB,
          M.LADDER,
          M.IRON_BARS,
          M.LANTERN,
          M.SOUL_LANTERN,
          M.END_ROD,
          M.GLASS_PANE,
          M.BLUE_PANE,
          M.WHITE_PANE,
          M.GRAY_PANE,
          M.LIGHT_GRAY_PANE,
          M.CHAIN,
          M.RAIL,
          M.LEVER,
          M.STONE_BUTTON,
          M.TRIPWIRE_HOOK,
          M.LIGHTNING_ROD,
          M.BARRIER,
          M.CAMPFIRE,
          M.RED_CARPET,
          M.LIGHT,
          M.BLACK_CARPET,
          M.GRAY_CARPET,
          M.WHITE_CARPET,
          M.LIGHT_GRAY_CARPET -> false;
      default -> true;
    };
  }
}
