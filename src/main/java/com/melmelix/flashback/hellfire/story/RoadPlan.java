package com.melmelix.flashback.hellfire.story;

/// The highway run: a straight two-lane road along X with fenced verges,
/// rolling noise relief, dead trees and undergrowth beside it.
public final class RoadPlan {
  private RoadPlan() {}

  /// Road ends along X.
  public static final int X0 = -440, X1 = 440;
  public static final int HW = 3;   // road half-width
  public static final int FENCE = 7;   // |z| of the verge fences
  /// Truck start position.
  public static final double START_X = -420.5, START_Z = 0.5;

  /// Ground relief: flat near the road, noise berms and dips further out.
  static int ground(int x, int z) {
    int az = Math.abs(z);
    if (az <= FENCE + 2) return 63;
    // The relief ramps in over 14 blocks past FENCE + 2, so at |z| = 16 it is half strength and
    // from |z| = 23 on it is full.
    double k = Math.min(1.0, (az - FENCE - 2) / 14.0);
    double n = StoryPlan.noise(x, z, 28, 3) * 0.7 + StoryPlan.noise(x, z, 9, 7) * 0.3;
    // The two noise terms are weighted 0.7 and 0.3, then scaled by up to six blocks.
    return 63 + (int) Math.floor(k * n * 6);
  }

  public static int at(int x, int y, int z) {
    int g = ground(x, z);
    int az = Math.abs(z);
    // The top two layers under the ground are 73, the rest 4.
    if (y < g) return y >= g - 2
        ? 73 : 4;
    if (y == g) {
      if (x < X0 - 2 || x > X1 + 2) return 141;   // beyond the road ends
      if (az <= HW) return az == HW && (StoryPlan.hash(x, z) & 3) == 0
          ? 141 : 140;
      if (az <= HW + 2) return (StoryPlan.hash(x, z) & 1) == 0
          ? 141 : 140;
      int h = StoryPlan.hash(x, z);
      return (h & 7) < 2 ? 150 : 141;
    }
    // fence end columns
    if ((x == X0 - 1 || x == X1 + 1) && az <= FENCE && y <= 65)
      return (z & 1) == 0 ? 143 : (y == 65 ? 145 : 0);
    if (az == FENCE && x >= X0 - 1 && x <= X1 + 1) {
      if ((x & 1) == 0 && y <= 65) return 143;
      if ((x & 1) != 0 && y == 65) return 144;
    }
    // poles and rails along z -12..-10
    if (z >= -12 && z <= -10 && x >= X0 && x <= X1) {
      boolean pole = Math.floorMod(x, 24) == 0;
      if (pole && z == -11 && y <= 72) return 146;
      if (pole && y == 71) return 147;
      // Rails sit in the rows either side of the pole line, at Y71; rail cells on a pole column
      // take the pole's head block.
      if (z != -11 && y == 71 && !pole) return 144;
      if (z != -11 && y == 71) return 147;
    }
    if (az > 10 && y > g) {   // dead trees and undergrowth
      // One tree candidate per 22×22 cell; the offset mask 13 places the trunk 4..17 blocks into
      // the cell.
      int cx = Math.floorDiv(x, 22), cz = Math.floorDiv(z, 22);
      int h = StoryPlan.hash(cx * 7 + 1, cz * 13 - 5);
      if ((h & 3) == 0) {
        int tx = cx * 22 + 4 + ((h >>> 4) & 13), tz = cz * 22 + 4 + ((h >>> 9) & 13);
        // Trunks near the road are dropped so no tree lands on the fences or road.
        if (Math.abs(tz) > 10) {
          int tg = ground(tx, tz);
          // y is shifted by the ground height at the trunk, so the tree sits on the relief.
          int k = StoryPlan.deadTree(x, y - (tg - 63), z, tx, tz,
              5 + ((h >>> 14) & 3), h >>> 18);
          if (k != -1) return k;
        }
      }
      if (y == g + 1) {
        int hh = StoryPlan.hash(x * 3, z * 5);
        if ((hh & 31) == 1) return 142;
        if ((hh & 255) == 7) return 149;
      }
    }
    // tufts beside the road
    if (az > 4 && az < 7 && y == g + 1 && (StoryPlan.hash(x, z * 7) & 63) == 9)
      return 142;
    return 0;
  }
}
