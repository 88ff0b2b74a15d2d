/*
 * Chooses the material of one outpost block from its position and the local floor height. A dome
 * habitat centred at x = HAB_X, z = 0 is checked first, then a rectangular depot, then a round
 * landing pad at the origin, so the earlier structure wins where they overlap. Everything below
 * the floor is packed ice. Blocks that belong to none of the three give null.
 */
package com.melmelix.space.mars.gen;

public final class OutpostPlan {

  public static final int PAD_R = 9;
  public static final int HAB_X = 15;
  public static final int HAB_R = 5;
  public static final int REACH = 22;

  private OutpostPlan() {
  }

  public static MMat at(int x, int y, int z, int floor) {
    int h = y - floor;
    double hx = x - HAB_X;
    double hr = Math.hypot(hx, z);
    if (hr <= HAB_R + 0.2) {
      if (h < 0) {
        return MMat.PACKED_ICE;
      }
      if (h == 0) {
        return hr > HAB_R - 1 ? MMat.WHITE_CONCRETE : MMat.SMOOTH_STONE;
      }
      // The shell is the band of the sphere from HAB_R - 1 to HAB_R + 0.2, about one block thick.
      // For example, hx 0, z 0, h 4 gives d = 4, the top of the dome, which holds a sea lantern.
      double d = Math.sqrt(hx * hx + z * z + h * h);
      if (d >= HAB_R - 1 && d < HAB_R + 0.2) {
        // Cuts a doorway three blocks wide and three high through the wall on the negative x side.
        if (hx < 0 && Math.abs(z) <= 1 && h <= 3) {
          return MMat.AIR;
        }
        if (h == 4 && hx == 0 && z == 0) {
          return MMat.SEA_LANTERN;
        }
        return h >= 3 ? MMat.BLUE_GLASS : MMat.WHITE_CONCRETE;
      }
      if (d < HAB_R - 1) {
        if (h == 1 && hx == 2 && z == 0) {
          return MMat.BARREL;
        }
        return MMat.AIR;
      }
      return null;
    }
    // The depot is 8 by 4 blocks. Only its corner posts are solid below the roof, and the pump and
    // terminal stand against light blue concrete on the z = -14 side.
    if (x >= -2 && x <= 5 && z >= -14 && z <= -11) {
      if (h < 0) {
        return MMat.PACKED_ICE;
      }
      if (h == 0) {
        return MMat.SMOOTH_STONE;
      }
      boolean post = (x == -2 || x == 5) && (z == -14 || z == -11);
      if (h == 4) {
        return x == -2 || x == 5 || z == -14 || z == -11 ? MMat.WHITE_CONCRETE : MMat.BLUE_GLASS;
      }
      if (h > 4) {
        return MMat.AIR;
      }
      if (post) {
        return MMat.WHITE_CONCRETE;
      }
      if (h == 1 && z == -12 && x == 0) {
        return MMat.PUMP_S;
      }
      if (h == 1 && z == -12 && x == 3) {
        return MMat.TERMINAL_S;
      }
      if (z == -14 && h <= 2 && (x == 0 || x == 3)) {
        return MMat.LIGHT_BLUE_CONCRETE;
      }
      return MMat.AIR;
    }
    // Distance is measured from the block centre to the origin corner, so the pad is symmetric
    // about the point shared by blocks 0 and -1 on each axis.
    double r = Math.hypot(x + 0.5, z + 0.5);
    if (r > PAD_R + 0.5) {
      return null;
    }
    if (h > 0) {
      return MMat.AIR;
    }
    if (h < 0) {
      return MMat.PACKED_ICE;
    }
    if (r > PAD_R - 0.5) {
      // The rim lights use k, the angle in 30-degree steps; a block becomes a lamp when its arc
      // distance to the nearest step is under 0.6 blocks. For block (8, 0), r is about 8.52, k
      // about 0.112 and the distance about 0.50, so it is a sea lantern.
      double k = Math.atan2(z + 0.5, x + 0.5) / (Math.PI / 6);
      return Math.abs(k - Math.rint(k)) * r * Math.PI / 6 < 0.6 ? MMat.SEA_LANTERN : MMat.GREY_CONCRETE;
    }
    if (r > 5.8 && r < 7) {
      return MMat.LIGHT_BLUE_CONCRETE;
    }
    // Forms a cross two blocks wide, with x or z in -1..0, inside radius 3.6.
    if (r < 3.6 && (Math.abs(x + 0.5) < 1 || Math.abs(z + 0.5) < 1)) {
      return MMat.WHITE_CONCRETE;
    }
    return MMat.SMOOTH_STONE;
  }
}
