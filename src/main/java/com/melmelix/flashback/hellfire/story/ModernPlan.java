package com.melmelix.flashback.hellfire.story;

import com.melmelix.flashback.hellfire.Course;

/// The modern finale: a stadium bowl around the field, a screen at each end
/// and a parking lot behind it; [ModernCity] builds its own area.
///
/// All coordinates world-absolute.
public final class ModernPlan {
  private ModernPlan() {}

  /// The stadium bowl around the field.
  public static final Bowl BOWL = new Bowl(
      63,
      36,
      78,
      4,
      30,
      3,
      1,
      6,
      16,
      14,
      3);
  /// Walk row: gets a rail instead of seats.
  static final int WALK_ROW = 13;
  /// Field course and camera parameters.
  public static final Course COURSE = new Course(
      StoryPlan.MODERN[0], StoryPlan.MODERN[1],
      63, -100, -95, 20, -64, -42, -20,
      10, 44, 70,
      9, 3,
      12.0, 90.0, 0.5, -97.5, 98.0,
      Double.NaN, Double.NaN, Double.NaN, 16.0, 0.8);

  public static final float COPTER_YAW = 90f;

  /// Copter positions (x, y, z).
  public static final double[][] COPTERS = {
      {0.5, 67.7, -8.25}, {0.5, 81.4, 12.25}, {0.5, 67.25, 32.75}};

  /// Pyro columns along both sides of the field.
  public static final int[][] PYRO = {   // {x, z}, at Y 64
      {-33, -60}, {33, -60}, {-33, -30}, {33, -30}, {-33, 0},
      {33, 0}, {-33, 30}, {33, 30}, {-33, 60}, {33, 60}};

  /// One screen at each end of the field.
  public static final double[][] SCREENS = {   // {x, y, z, halfW, halfH, normal}
      {0.5, 100.5, -133, 14, 6.5, 1}, {0.5, 100.5, 134, 14, 6.5, -1}};

  /// Parking lot bounds.
  public static final int LOT_Z0 = 152;
  public static final int LOT_Z1 = 206;
  public static final int LOT_X = 54;
  /// Truck spot in the lot.
  public static final double TRUCK_X = 0.5;
  public static final double TRUCK_Z = 182.0;

  static final int CANOPY_D = 20;

  private static final int[] RAMPS = {181, 184, 33, 26, 27, 184, 187, 184};

  /**
   * One rule sets the canopy height for the stand, the back and the screen braces: seven blocks
   * above the top step.
   */
  static int canopyY() { return BOWL.stepY(BOWL.rows - 1) + 7; }

  /// 1 where no seat goes: the walk row, and the low rows over the tunnel.
  public static int skipSeat(int x, int z) {
    int row = BOWL.seatRow(x, z);
    // Rows 0..2 are skipped only where the tunnel also runs, so the walk row is the one seatless
    // row elsewhere.
    return row == WALK_ROW || (tunnel(x, z) && row < 3) ? 1 : 0;
  }

  /// Tunnel through the stand along the x centre line; its interior spans
  /// |x| ≤ TUN_HW with walls one block further out.
  static boolean tunnel(int x, int z) {
    // The +1 takes in the wall columns; along z the span runs from one block inside the wall to
    // one block past the outer edge of the bowl.
    return Math.abs(x) <= TUN_HW + 1
        && z >= BOWL.L + BOWL.W - 1 && z <= BOWL.L + BOWL.W + BOWL.outer() + 1;
  }

  public static final int TUN_HW = 3;

  public static int at(int x, int y, int z) {
    if (ModernCity.in(x, z)) return ModernCity.at(x, y, z);
    // Everything below the field surface is filler: one layer of 73 directly under Y63, 4 further
    // down.
    if (y < 63) return y == 62 ? 73 : 4;
    // Screens are checked before the bowl distance, so a screen face or brace wins over whatever
    // bowl block shares its cell.
    int s = screen(x, y, z);
    if (s != -1) return s;
    // Sampled at the block centre; negative means inside the field, and the bands below are tested
    // in ascending distance, so their order matters.
    double d = BOWL.dist(x + 0.5, z + 0.5);
    if (d < 0) return floor(x, y, z);   // over the field
    // Checked before the wall and stand bands so the tunnel cuts through them; above Y69 the stand
    // resumes.
    if (tunnel(x, z) && y <= 69) {      // tunnel through the stand, top Y69
      if (y == 63) return 3;            // tunnel floor
      // The walls are the outer column on each side, |x| = TUN_HW + 1, i.e. |x| = 4 with TUN_HW =
      // 3.
      if (Math.abs(x) >= TUN_HW + 1) return y <= 68 ? 184 : 181;
      // Roof of the tunnel, with a 185 block every fourth z.
      if (y == 69) return Math.floorMod(z, 4) == 0 ? 185 : 184;
      return 0;    // tunnel interior
    }
    if (d < BOWL.wall) return wall(x, y, z, d);
    if (d < BOWL.wall + BOWL.rows) return stand(x, y, z, d);
    if (d < BOWL.outer()) return back(x, y, z);
    return outside(x, y, z, d);
  }

  private static int floor(int x, int y, int z) {
    Course c = COURSE;
    if (y == 63) {   // field surface, with a strip along the flat part of the course
      // The strip only runs where the course height is zero, so it stops under ramps and raised
      // parts.
      if (Math.abs(x) <= c.rw && z > c.deckZ0 && z < c.stopZ + 4 && c.height(z + 0.5) == 0) {
        return 3;
      }
      return (StoryPlan.hash(x, z) & 7) == 0 ? 2 : 1;
    }
    // A course block overrides the field decoration below; where it is 184 inside the deck span,
    // every fourth layer from Y65 becomes 186.
    int k = StoryPlan.course(c, x, y, z, ModernPlan.RAMPS);
    if (k != -1) return k == 184 && z >= c.deckZ0 && z <= c.deckZ1
        && (y - 63) % 4 == 2 ? 186 : k;
    // marker strip across the course at z 104..105
    if (z >= 104 && z <= 105 && Math.abs(x) <= c.rw + 3 && y <= 66) return 239;
    for (int[] p : PYRO) if (x == p[0] && z == p[1] && y == 64) return 184;
    // lighting trusses over the field (Y100)
    final int ty = 100;
    if (y == ty && (x == -16 || x == 16) && Math.abs(z) <= 104) return 197;
    if (y == ty && (z == -70 || z == 0 || z == 70) && Math.abs(x) <= 16) return 144;
    // Truss hangers at z ≡ 6 mod 12, e.g. z = 6, 18, -6, kept within |z| ≤ 100.
    if (y == ty - 1 && (x == -16 || x == 16) && Math.floorMod(z, 12) == 6 && Math.abs(z) <= 100)
      return 198;
    // lights at Y69
    if (y == 69 && Math.floorMod(x, 5) == 2 && Math.floorMod(z, 5) == 2) return 34;
    return 0;
  }

  private static int wall(int x, int y, int z, double d) {
    int capY = 68;
    // Above the cap only the outermost block of the wall band gets a 196, the wall's rail.
    if (y > capY) return y == capY + 1 && d >= BOWL.wall - 1
        ? 196 : 0;
    if (y == capY) return 181;   // cap band
    if (d < 1) {   // face of the wall: 12-block panels
      if (y == capY - 1) return 186;
      double s = BOWL.along(x + 0.5, z + 0.5);
      // s is the distance along the bowl; panels cycle through four styles, e.g. s = 30 gives
      // panel 2 and u = 6.
      int panel = Math.floorMod((int) Math.floor(s / 12), 4);
      int u = Math.floorMod((int) Math.floor(s), 12);
      if (u == 0) return 181;                        // panel seams
      return switch (panel) {
        case 0 -> y == capY - 3 && u >= 3 && u <= 8 ? 185 : 184;
        case 1 -> 182;
        case 2 -> y == capY - 2 ? 187 : 184;
        default -> 183;
      };
    }
    return 184;   // wall body
  }

  private static int stand(int x, int y, int z, double d) {
    // Row counts whole blocks beyond the wall, so row 0 is the first step.
    int row = (int) Math.floor(d - BOWL.wall);
    int top = BOWL.stepY(row);
    // At tierRow the rise between this step and the one below is filled as a visible face instead
    // of plain fill.
    if (row == BOWL.tierRow && y < top && y > BOWL.stepY(row - 1)) {   // tier step
      return y == top - 1 ? 181 : 238;
    }
    if (y < top) return 181;   // fill under the step
    if (y == top) {   // step top: rail on the walk row, aisle or seat elsewhere
      int o = BOWL.outward(x + 0.5, z + 0.5);
      if (row == WALK_ROW) return 196;
      // The block id is offset by the outward direction o, so these ranges must hold four
      // consecutive ids each (188..191, 192..195).
      return BOWL.aisle(x, z) ? 192 + o : 188 + o;
    }
    // 20 - BOWL.wall is the first row under the canopy; that row carries the edge block.
    if (row >= 20 - BOWL.wall && y == canopyY() - 1 && Math.floorMod(x, 6) == 3
        && Math.floorMod(z, 6) == 3) return 34;   // lights under the canopy
    if (row >= 20 - BOWL.wall && y == canopyY())   // canopy, with an edge row
      return row == 20 - BOWL.wall ? 185 : 201;
    if (row < 20 - BOWL.wall && y == top + 4 && Math.floorMod(x, 7) == 3
        && Math.floorMod(z, 7) == 3) return 34;
    return 0;
  }

  private static int back(int x, int y, int z) {
    int cy = canopyY();
    if (y > cy + 1) return 0;
    if (y == cy + 1) return 185;
    if (y == cy) return 201;
    double s = BOWL.along(x + 0.5, z + 0.5);
    int u = Math.floorMod((int) Math.floor(s), 10);
    if (u == 0) return 186;          // column lines
    int band = (y - 63) % 9;
    return band == 4 ? 183 : 182;
  }

  /// Screen faces with a rim, plus braces above them; -1 where there is none.
  private static int screen(int x, int y, int z) {
    for (double[] sc : SCREENS) {
      // The screen is one block thick at the floored z of its centre.
      int zz = (int) Math.floor(sc[2]);
      if (z == zz) {
        // The half sizes grow by one to add a one-block rim around the face.
        double hx = sc[3] + 1, hy = sc[4] + 1;
        if (Math.abs(x + 0.5 - sc[0]) <= hx && Math.abs(y + 0.5 - sc[1]) <= hy) {
          boolean rim = Math.abs(x + 0.5 - sc[0]) > hx - 1 || Math.abs(y + 0.5 - sc[1]) > hy - 1;
          return rim ? 200 : 199;
        }
        // braces from the top of each screen up to the canopy
        if ((Math.abs(x + 0.5 - sc[0] + 10) < 0.6 || Math.abs(x + 0.5 - sc[0] - 10) < 0.6)
            && y > sc[1] + hy && y < canopyY()) return 166;
      }
    }
    return -1;
  }

  private static int outside(int x, int y, int z, double d) {
    // These bounds repeat LOT_X, LOT_Z0 and LOT_Z1 as literals and need to change with them.
    boolean lot = Math.abs(x) <= 54 && z >= 152 && z <= 206;
    if (y == 63) {
      if (lot) {
        boolean line = Math.floorMod(x, 9) == 0 && z >= 194 && z <= 202
            && Math.abs(x) > 10;   // parking stall lines
        return line ? 40 : 39;
      }
      return (StoryPlan.hash(x, z) & 3) == 0 ? 79 : 75;
    }
    if (lot) {
      if ((Math.abs(x) == 54 || z == 206) && y <= 65) return 41;
      // lot lights
      int[][] lamps = {{-30, 166}, {30, 166}, {-30, 196}, {30, 196}};
      for (int[] l : lamps) if (x == l[0] && z == l[1]) return y <= 70
          ? 80 : y == 71 ? 83 : 0;
      if (y == 68 && Math.floorMod(x, 7) == 3 && Math.floorMod(z, 7) == 3) return 34;
      return 0;
    }
    // street lights around the bowl
    if (Math.floorMod(x, 24) == 12 && Math.floorMod(z, 24) == 12 && d < BOWL.outer() + 30)
      return y <= 69 ? 80
          : y == 70 ? 82 : 0;
    return 0;
  }

}
