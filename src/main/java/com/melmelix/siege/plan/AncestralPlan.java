/*
 * Describes a procedural map as functions of block coordinates. ground gives the surface height
 * from seeded noise, a mound under the great tree and a pool basin. at returns the block id for
 * any position within radius REACH of the origin. at fills each column from a stone slab up
 * through dirt to one surface block. Above the ground it then checks water, the great tree and
 * king plaza in great, small trees from treeNear, and finally one layer of plants.
 */
package com.melmelix.siege.plan;

public final class AncestralPlan {
  public static final int REACH = 190;
  public static final int PLAY = 120;
  public static final int BASE = 62;

  private AncestralPlan() {}

  public static final double[] WAKE = {0.5, 0, 64.5};
  public static final double[] KING = {0.5, 0, -57.5};
  public static final int TREE_X = 0;
  public static final int TREE_Z = -72;
  public static final int POOL_X = -26;
  public static final int POOL_Z = -4;
  public static final int POOL_R = 13;

  private static final long SEED = 1587652548L;

  /**
   * Returns the path's centre x for a given z. The second wiggle is multiplied by a clamp of
   * (60−z)/30. That clamp is 0 for z ≥ 60 and 1 for z ≤ 30, so the wiggle fades out near WAKE.
   */
  public static double pathX(double z) {
    return 9.0 * Math.sin((z - 64.0) / 34.0)
        + 4.0 * Math.sin(z / 13.0 + 1.3) * Math.max(0.0, Math.min(1.0, (60.0 - z) / 30.0));
  }

  /**
   * The Gaussian mound adds 7 at the great tree and about 2.6 at 30 blocks away, since its
   * denominator is 900.
   */
  public static int ground(int x, int z) {
    double h = BASE + 3.4 * (SB.noise(x / 46.0, z / 46.0, SEED) - 0.5) * 2.0
        + 1.2 * (SB.noise(x / 15.0, z / 15.0, SEED + 1) - 0.5)
        + 7.0 * Math.exp(-((x - TREE_X) * (x - TREE_X) + (z - TREE_Z) * (z - TREE_Z)) / (15.0 * 15.0 * 4.0));
    double pd = Math.hypot(x - POOL_X, z - POOL_Z);
    // Within POOL_R+6 the height blends toward BASE−1. At 16 blocks from the pool centre k is 0.5,
    // and at 13 or less the height is fully 61. Inside the pool a bowl up to 2.6 deep is cut, so
    // the centre floors to 58.
    if (pd < POOL_R + 6) {
      double k = Math.max(0, Math.min(1, (POOL_R + 6 - pd) / 6.0));
      h = h * (1 - k) + (BASE - 1.0) * k;
      if (pd < POOL_R) h -= 2.6 * Math.sqrt(1 - (pd / POOL_R) * (pd / POOL_R));
    }
    return (int) Math.floor(h);
  }

  /**
   * Returns one above the surface block of the containing cell, so standing height snaps to whole
   * blocks.
   */
  public static double feetY(double x, double z) {
    return ground((int) Math.floor(x), (int) Math.floor(z)) + 1;
  }

  static boolean pool(int x, int z) {
    return Math.hypot(x - POOL_X, z - POOL_Z) < POOL_R;
  }

  /**
   * Space is split into 26-block cells centred on multiples of 26. A hash above 0.42 leaves the
   * cell empty. Otherwise the tree is offset by (int)(hash·14)−7 on each axis. Trees near the
   * path, pool, great tree or outer edge are dropped. The result holds x, z and a trunk height of
   * 5 + (int)(hash·4).
   */
  private static int[] treeNear(int x, int z) {
    int gx = Math.floorDiv(x + 13, 26);
    int gz = Math.floorDiv(z + 13, 26);
    if (SB.hash(gx, gz, SEED + 7) > 0.42) return null;
    int tx = gx * 26 + (int) (SB.hash(gx, gz, SEED + 8) * 14) - 7;
    int tz = gz * 26 + (int) (SB.hash(gx, gz, SEED + 9) * 14) - 7;
    if (Math.abs(tx - pathX(tz)) < 9
        || Math.hypot(tx - POOL_X, tz - POOL_Z) < POOL_R + 5
        || Math.hypot(tx - TREE_X, tz - TREE_Z) < 34
        || Math.hypot(tx, tz) > REACH - 12) return null;
    return new int[] {tx, tz, 5 + (int) (SB.hash(gx, gz, SEED + 10) * 4)};
  }

  public static int at(int x, int y, int z) {
    double far = Math.hypot(x, z);
    if (far > REACH) return SB.NONE;
    int g = ground(x, z);

    // Below BASE−8 only y 48 to 53 is stone; anything deeper is empty.
    if (y < BASE - 8) return y >= BASE - 14 ? SB.STONE : SB.NONE;

    boolean water = pool(x, z);

    if (y <= g) {
      // The plaza floor lies at the king point's ground height, which can be below this column's
      // surface. That is why great is tried before the stone and dirt rules. The distance here
      // works out to hypot(x, z+58).
      if (y == ground((int) KING[0], (int) KING[2])
          && Math.hypot(x - KING[0] + 0.5, z - KING[2] + 0.5) < 5.5) {
        int p = great(x, y, z, g);
        if (p != SB.NONE) return p;
      }
      // Stone lies below g−2 and dirt fills g−2 and g−1. The rules below pick the single surface
      // block at y == g.
      if (y < g - 2) return SB.STONE;
      if (y < g) return SB.DIRT;
      if (water) {
        return SB.hash(x, z, SEED + 20) < 0.06 ? SB.AMETHYST
            : SB.hash(x, z, SEED + 21) < 0.5 ? SB.DEEPSLATE
            : SB.TUFF;
      }
      double pd = Math.abs(x - pathX(z));
      // Paving runs for z between −62 and 70, within 1.3 of the centreline. Rows with z mod 3 == 2
      // are skipped and about 18% of the rest are left bare, which breaks the path into steps.
      if (z < PLAY - 50 && z > -62 && pd < 1.3) {
        int step = Math.floorMod(z, 3);
        if (step != 2 && SB.hash(x, z, SEED + 2) < 0.82) {
          return SB.hash(x, z, SEED + 3) < 0.25
              ? SB.ANDESITE : SB.CALCITE;
        }
      }
      double rib = SB.noise(x / 21.0, z / 21.0, SEED + 4);
      if (rib < 0.16 && SB.hash(x, z, SEED + 6) < 0.55 && pd > 4) {
        return SB.SCULK;
      }
      return SB.MYCELIUM;
    }

    if (water && y <= BASE - 2) return SB.WATER;

    int v = great(x, y, z, g);
    if (v != SB.NONE) return v;
    int[] t = treeNear(x, z);
    if (t == null) {
      int[] hit = null;
      // A tree centred in a neighbouring cell can still reach this column. So offsets of ±8 are
      // probed, and the first tree whose trunk lies within 6 on both axes is used.
      for (int ox = -8; ox <= 8 && hit == null; ox += 8) {
        for (int oz = -8; oz <= 8 && hit == null; oz += 8) {
          int[] c = treeNear(x + ox, z + oz);
          if (c != null && Math.abs(c[0] - x) <= 6 && Math.abs(c[1] - z) <= 6) hit = c;
        }
      }
      t = hit;
    }
    if (t != null) {
      int tg = ground(t[0], t[1]);
      int dx = x - t[0];
      int dz = z - t[1];
      // k counts levels above the small tree's own ground. The trunk fills levels 1 to top, and
      // short arms run along the axes at top. A leaf disc of radius 5.2 at top+1 has about 7%
      // gaps, and a smaller disc sits at top+2.
      int k = y - tg;
      int top = t[2];
      if (dx == 0 && dz == 0 && k >= 1 && k <= top) return SB.ACACIA_LOG;
      double r = Math.hypot(dx, dz);
      if (k == top + 1 && r < 5.2 && SB.hash(x, z, SEED + 11) < 0.93) {
        return SB.ACACIA_LEAVES;
      }
      if (k == top + 2 && r < 3.3) return SB.ACACIA_LEAVES;
      if (k == top && r > 0 && r < 2.4 && (dx == 0 || dz == 0)) return SB.ACACIA_LOG;
    }

    // Plants occupy only the single layer directly above dry ground.
    if (y == g + 1 && !water) return plant(x, z, g);
    return SB.NONE;
  }

  /**
   * Plants are skipped on the wider 2.4 path band and where the rib noise is low. Soul lanterns
   * stand every 16 z, 3 blocks off the rounded centreline, and switch sides each time. z = 0 and
   * 32 get +3, while z = 16 and −16 get −3, because z/16 truncates before floorMod.
   */
  private static int plant(int x, int z, int g) {
    double pd = Math.abs(x - pathX(z));
    boolean onPath = z < PLAY - 50 && z > -62 && pd < 2.4;
    double h = SB.hash(x, z, SEED + 30);
    double rib = SB.noise(x / 21.0, z / 21.0, SEED + 4);
    if (onPath || rib < 0.16) return SB.NONE;
    if (z < PLAY - 54 && z > -56 && Math.floorMod(z, 16) == 0) {
      int side = Math.floorMod(z / 16, 2) == 0 ? 1 : -1;
      if (x == (int) Math.round(pathX(z)) + side * 3) return SB.SOUL_LANTERN;
    }
    if (rib > 0.72) {
      return h < 0.035 ? SB.HERB
          : h < 0.06 ? SB.ALLIUM
          : h < 0.20 ? SB.DEAD_BUSH : SB.NONE;
    }
    double pl = Math.hypot(x - POOL_X, z - POOL_Z);
    if (pl < POOL_R + 3) {
      return h < 0.06 ? SB.HERB
          : h < 0.12 ? SB.ORCHID
          : h < 0.22 ? SB.DEAD_BUSH : SB.NONE;
    }
    // Elsewhere the thresholds leave hash bands 0.120, 0.008, 0.006 and 0.0015 wide, so dead
    // bushes are common and herbs rare.
    return h < 0.120 ? SB.DEAD_BUSH
        : h < 0.128 ? SB.ALLIUM
        : h < 0.134 ? SB.ORCHID
        : h < 0.1365 ? SB.HERB : SB.NONE;
  }

  /**
   * k is measured from the great tree's own ground. The trunk shifts +x by 0.12 per level. Its
   * radius is 3.15, 2.7 and 2.25 for k 1 to 3, then 2.1 up to k 16.
   */
  private static int great(int x, int y, int z, int g) {
    int dx = x - TREE_X;
    int dz = z - TREE_Z;
    double r = Math.hypot(dx, dz);
    if (r > 30) return SB.NONE;
    int tg = ground(TREE_X, TREE_Z);
    int k = y - tg;
    double lean = 0.12 * k;
    double tr = Math.hypot(dx - lean, dz);
    double bole = k <= 0 ? 0 : k < 4 ? 3.6 - 0.45 * k : k < 17 ? 2.1 : 0;
    if (k >= 1 && k < 17 && tr < bole) {
      return SB.hash3(x, y, z, SEED + 40) < 0.10
          ? SB.DARK_WOOD : SB.ACACIA_WOOD;
    }
    if (k == 1 && r < 7 && r >= 3
        && (Math.abs(dx) == Math.abs(dz) || dx == 0 || dz == 0)
        && SB.hash(x, z, SEED + 41) < 0.80) return SB.ACACIA_WOOD;
    // Six branches start every 60° from 0.4 rad, all rooted at (2,0) from the centre. along and
    // across are coordinates in each branch's frame. A branch rises 0.3 per block from k 15 and is
    // two levels thick for its first 9 blocks. Even-numbered branches carry blackstone posts, with
    // a sea lantern near the tip.
    for (int b = 0; b < 6; b++) {
      double a = b * Math.PI / 3 + 0.4;
      double ca = Math.cos(a);
      double sa = Math.sin(a);
      double along = (dx - 2) * ca + dz * sa;
      double across = Math.abs(-(dx - 2) * sa + dz * ca);
      if (along > 0 && along < 20) {
        int by = 15 + (int) (along * 0.3);
        if (across < 1.2 && (k == by || (k == by - 1 && along < 9))) {
          return SB.ACACIA_WOOD;
        }
        if (b % 2 == 0 && along > 9 && along < 15 && across < 1.2) {
          int ph = k - by;
          if (ph == 1) return SB.BLACKSTONE;
          if (ph == 2 && along > 13) return across < 0.6
              ? SB.SEA_LANTERN : SB.BLACKSTONE;
        }
      }
    }
    // Canopy layers at k 20 to 24 have radii 23, 25.5, 22, 15 and 8 around (2,0), each eroded by
    // noise. The lowest layer drops about 40% of its leaves.
    int ck = k - 20;
    if (ck >= 0 && ck <= 4) {
      double cr = ck == 0 ? 23 : ck == 1 ? 25.5 : ck == 2 ? 22 : ck == 3 ? 15 : 8;
      double wob = 2.4 * SB.noise(x / 5.0, z / 5.0, SEED + 42);
      double rr = Math.hypot(dx - 2, dz);
      if (rr < cr - wob) {
        if (ck <= 1 && SB.hash3(x, y, z, SEED + 43) < 0.008) return SB.PEARL;
        if (ck == 0 && SB.hash(x, z, SEED + 44) < 0.40) return SB.NONE;
        return SB.ACACIA_LEAVES;
      }
    }
    // Hangers sit on a 6-block grid between radii 6 and 21. A lantern goes at level 19−len with
    // chain above it up to 19; for example, len 2 puts the lantern at 17 and chain at 18 and 19.
    if (k >= 16 && k <= 19 && Math.floorMod(dx, 6) == 0 && Math.floorMod(dz, 6) == 3
        && r > 6 && r < 21) {
      int len = 1 + (int) (SB.hash(x, z, SEED + 45) * 3);
      if (k == 19 - len) return SB.SOUL_HANG;
      if (k > 19 - len) return SB.CHAIN;
    }
    if (k == 0 || k == 1) {
      double kr = Math.hypot(x - KING[0] + 0.5, z - KING[2] + 0.5);
      int kg = ground((int) KING[0], (int) KING[2]);
      if (y == kg && kr < 5.5) {
        return kr < 1.5 ? SB.AMETHYST
            : kr >= 4.6 ? (SB.hash(x, z, SEED + 47) < 0.45
                ? SB.CALCITE : SB.POLISHED_DEEP)
            : ((int) Math.floor(kr) % 2 == 0 ? SB.DEEP_TILES : SB.POLISHED_DEEP);
      }
      // The raised ring 5.5 to 7.5 out appears only where the ground is level with the plaza.
      // Cells within 0.09 rad of a multiple of π/4, and closer than 6.6, form spokes; only even
      // spokes, every 90°, get soul fire.
      if (y == kg + 1 && kr >= 5.5 && kr < 7.5 && g == kg) {
        double a = Math.atan2(z - KING[2], x - KING[0]);
        int spoke = Math.floorMod(Math.round(a / (Math.PI / 4)), 8);
        if (Math.abs(a - Math.round(a / (Math.PI / 4)) * (Math.PI / 4)) < 0.09 && kr < 6.6) {
          return spoke % 2 == 0 ? SB.SOUL_FIRE : SB.NONE;
        }
        return SB.hash(x, z, SEED + 46) < 0.22 ? SB.HERB : SB.NONE;
      }
    }
    return SB.NONE;
  }
}
