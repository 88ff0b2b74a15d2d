package com.melmelix.flashback.sets.war;

import com.melmelix.world.realm.RealmNoise;

/**
 * WAR set — Desert Outpost.
 *
 * A pure function of (x, y, z) returning the state id to place, or NONE to keep
 * the natural terrain. Geometry: a 200×200 compound (surface y=63) ringed by a
 * fence at ±100, with an HQ over an underground briefing room, three hangars,
 * watch towers, gate booths, barracks, a tent camp, pits, a water tower and two
 * yards; outside the fence, dunes and mesas run out to the edge of the plan.
 */
public final class BasePlan {

  private BasePlan() {}

  public static final int MIN_Y = 48;
  public static final int MAX_Y = 130;

  private static final int FENCE = 100;
  private static final int REACH = 515;
  private static final int[] HANGARS = {-60, 0, 60};

  /** {centerX, centerZ, horizontalRadius, height} — flat-topped, slightly tapered. */
  private static final int[][] MESAS = {
      {-260, -180, 40, 40}, {300, -240, 55, 55}, {-380, 200, 60, 48},
      {220, 330, 45, 36}, {430, 60, 50, 58}, {-150, 420, 40, 32},
      {20, -430, 60, 45}, {-460, -60, 45, 52}, {120, -330, 30, 28},
      {-330, -360, 50, 44},
  };

  /** Terracotta bands cycled by height on the mesa faces. */
  private static final int[] BANDS = {
      WarCodes.ORANGE_TERRACOTTA, WarCodes.ORANGE_TERRACOTTA,
      WarCodes.WHITE_TERRACOTTA, WarCodes.RED_TERRACOTTA,
      WarCodes.ORANGE_TERRACOTTA, WarCodes.YELLOW_TERRACOTTA,
      WarCodes.BROWN_TERRACOTTA, WarCodes.ORANGE_TERRACOTTA,
      WarCodes.LIGHT_GRAY_TERRACOTTA, WarCodes.RED_TERRACOTTA,
      WarCodes.ORANGE_TERRACOTTA, WarCodes.TERRACOTTA,
      WarCodes.ORANGE_TERRACOTTA, WarCodes.WHITE_TERRACOTTA,
  };

  /** State id at (x,y,z), or NONE to leave the natural terrain untouched. */
  public static int at(int x, int y, int z) {
    // Dispatch is first-match by priority: the underground rooms beat the compound, the compound
    // beats the desert, and a NONE from any stage falls through to the natural terrain. Anything
    // above MAX_Y or below MIN_Y is never touched.
    if (y < MIN_Y || y > MAX_Y) return WarCodes.NONE;
    // Chebyshev distance gives square rings, which matches the square fence at ±100 and the square
    // REACH limit at ±515.
    int cheb = Math.max(Math.abs(x), Math.abs(z));
    if (cheb > REACH) return WarCodes.NONE;
    // the underground rooms overwrite the ground below the HQ
    if (x >= -9 && x <= 8 && z >= -22 && z <= 7 && y <= 63) {
      // A NONE here means the cell is outside the stairs and room volumes, so it falls through to
      // the normal sub-surface fill.
      int c = underground(x, y, z);
      if (c != WarCodes.NONE) return c;
    }
    if (cheb <= FENCE) {
      if (y >= 63) return compound(x, y, z);
      // Inside the fence the ground from 56 to 62 is filled with sandstone. Below 56 it is filled
      // only in the band around the HQ footprint (x -12..11, z -25..12), which encases the
      // briefing room; elsewhere deeper ground is left natural.
      return y < 56 && (x < -12 || x > 11 || z < -25 || z > 12)
          ? WarCodes.NONE : WarCodes.SANDSTONE;
    }
    return desert(x, y, z);
  }

  // ── underground: the stairway down and the briefing room ─────────────────
  private static int underground(int x, int y, int z) {
    if (z >= -3 && z <= 6 && x >= -2 && x <= 1) {
      // One step per z: z=-3 gives a tread at 54, one above the briefing-room floor at 53, and z=6
      // gives a tread at 63, at lobby floor level.
      int s = 57 + z; // step height, rising toward +z
      // The solid under-step layer at s-1 follows the stair diagonally, so nothing below it needs
      // to be carved.
      if (y < s - 1) return WarCodes.NONE;     // left untouched below
      if (x == -2 || x == 1) return WarCodes.LIGHT_GRAY_CONCRETE; // side walls
      if (y == s - 1) return WarCodes.LIGHT_GRAY_CONCRETE; // under the steps
      if (y == s) return WarCodes.f(WarCodes.STONE_BRICK_STAIRS, 2);
      if (y <= s + 4) { // headroom; lanterns on every other step down the center
        // The y<63 test keeps a lantern out of the lobby floor slab at the top of the stairs. Bit
        // 12 appears to mark the hanging variant, as it does for every other ceiling lantern in
        // this class.
        return x == 0 && y == s + 4 && (z & 1) == 0 && y < 63
            ? WarCodes.LANTERN | (1 << 12) : WarCodes.AIR;
      }
      return WarCodes.LIGHT_GRAY_CONCRETE;     // ceiling
    }
    // briefing room: x:-8..7, z:-21..-4, y:53 floor / 59 ceiling
    if (x >= -8 && x <= 7 && z >= -21 && z <= -4 && y >= 53 && y <= 59) {
      boolean wall = x == -8 || x == 7 || z == -21 || z == -4;
      // This two-wide, four-high opening in the z=-4 wall is where the stairway enters the room.
      // It must be checked before the wall branch, or the wall would seal the opening.
      if (z == -4 && (x == -1 || x == 0) && y >= 54 && y <= 57) return WarCodes.AIR;
      // Floor: a concrete perimeter, a dark-oak border ring one block inside it, and spruce in the
      // middle.
      if (y == 53) return wall ? WarCodes.LIGHT_GRAY_CONCRETE
          : (x == -7 || x == 6 || z == -20 || z == -5) ? WarCodes.DARK_OAK_PLANKS
          : WarCodes.SPRUCE_PLANKS;
      if (y == 59) return WarCodes.SMOOTH_STONE;
      if (wall) {
        // The wall is wainscoted: spruce up to 55, a dark-oak rail at 56, and concrete up to the
        // ceiling.
        return y <= 55 ? WarCodes.SPRUCE_PLANKS
            : y == 56 ? WarCodes.DARK_OAK_PLANKS : WarCodes.LIGHT_GRAY_CONCRETE;
      }
      return briefing(x, y, z);
    }
    return WarCodes.NONE;
  }

  /**
   * Furnishes the inside of the briefing room, x -7..6, z -20..-5, y 54..58. Order matters: the
   * y=58 lantern grid and the table volume take priority over the wall fixtures.
   */
  private static int briefing(int x, int y, int z) {
    if (y == 58) { // lantern grid
      boolean lamp = ((x == -4 || x == 3) && (z == -8 || z == -17))
          || (x == -1 && z == -13);
      return lamp ? WarCodes.LANTERN | (1 << 12) : WarCodes.AIR;
    }
    if (x >= -2 && x <= 1 && z >= -14 && z <= -12) { // the briefing table
      // Only the table surface is placed. The cells above the table are air.
      return y == 54 ? WarCodes.CARTOGRAPHY_TABLE : WarCodes.AIR;
    }
    // The z != -13 check skips the middle row, so each side of the table gets two armchairs.
    if (y == 54 && z >= -14 && z <= -12 && (x == -3 || x == 2) && z != -13) {
      return WarCodes.f(WarCodes.SPRUCE_STAIRS, x < 0 ? 3 : 1); // armchairs
    }
    if (z == -20) {
      // Panel placement is delegated to WarPanels.at. Its NONE means the cell lies outside the
      // panel, which lets the bookshelf fallback apply.
      int c = WarPanels.at(x, y, z, 36, 4, 2, 2, -2, 57, -20);
      if (c != WarCodes.NONE) return c;
      // The bookshelves fill the west part of the back wall from the floor to y=56.
      if (x <= -4 && y <= 56) return WarCodes.BOOKSHELF;
    }
    if (x == 6) {
      int c = WarPanels.at(x, y, z, 44, 2, 2, 3, 6, 57, -13);
      if (c != WarCodes.NONE) return c;
      if (z == -7 && y == 56) return WarCodes.panel(50, 3);
    }
    if (x == -7) {
      if (z >= -19 && z <= -16 && y <= 55) return WarCodes.dials(3);
      int c = WarPanels.at(x, y, z, 17, 2, 2, 1, -7, 56, -6);
      if (c != WarCodes.NONE) return c;
      if (z == -12 && y == 57) return WarCodes.panel(7, 1);
    }
    // Bit 14 is set only on this observer; its meaning is defined by WarCodes.
    if (x == -6 && z == -13) { // observer on a slab
      return y == 54 ? WarCodes.SPRUCE_SLAB | (1 << 12)
          : y == 55 ? WarCodes.f(WarCodes.OBSERVER, 1) | (1 << 14)
          : WarCodes.AIR;
    }
    if (z == -18 && x >= 3 && x <= 5 && y <= 55) { // desk with a lantern and a note block
      if (y == 54) return WarCodes.DARK_OAK_PLANKS;
      if (y == 55) return x == 3 ? WarCodes.LANTERN
          : x == 5 ? WarCodes.NOTE_BLOCK : WarCodes.AIR;
      return WarCodes.AIR;
    }
    if (z == -19 && x == 4 && y == 54) {
      return WarCodes.f(WarCodes.DARK_OAK_STAIRS, 0); // desk chair
    }
    if (z == -18 && x == 5 && y == 56) { // lever on the wall above the desk
      // WarCodes.val applies a second state value on top of the facing set by f. Here the lever is
      // given the value 1.
      return WarCodes.val(WarCodes.f(WarCodes.LEVER, 2), 1);
    }
    return WarCodes.AIR;
  }

  private static int compound(int x, int y, int z) {
    int ax = Math.abs(x), az = Math.abs(z);
    // The fence line is checked before any building, so the gate towers and booths near ±100 can
    // never replace a fence cell.
    if (ax == FENCE || az == FENCE) return fence(x, y, z, ax, az);

    int c;
    // HQ at the centre
    if ((c = hq(x, y, z)) != WarCodes.NONE) return c;

    // hangars
    for (int hx : HANGARS) {
      // Each hangar covers a 31-block span centred on its x offset. The x offsets -60, 0 and 60
      // are exactly 60 apart, so adjacent spans never overlap. The shell is then computed in
      // hangar-local x.
      if (Math.abs(x - hx) <= 15 && z >= -98 && z <= -71) return hangar(x - hx, y, z);
    }
    // four corner watch towers + two flanking the gate
    if ((c = tower(x, y, z, 94, 94)) != WarCodes.NONE) return c;
    if ((c = tower(x, y, z, -94, 94)) != WarCodes.NONE) return c;
    if ((c = tower(x, y, z, 94, -94)) != WarCodes.NONE) return c;
    if ((c = tower(x, y, z, -94, -94)) != WarCodes.NONE) return c;
    // The gate towers at x=12 and x=-13 and the booths at x0 9 and -10 sit unevenly around x=0,
    // matching the gate span of -6..6 and the off-centre x ranges used throughout this class.
    if ((c = tower(x, y, z, 12, 95)) != WarCodes.NONE) return c;
    if ((c = tower(x, y, z, -13, 95)) != WarCodes.NONE) return c;
    // gate booths, barracks, tent camp
    if ((c = booth(x, y, z, 9)) != WarCodes.NONE) return c;
    if ((c = booth(x, y, z, -10)) != WarCodes.NONE) return c;
    // A cheap x test comes first, so barracks() is only called inside the west band.
    if (x >= -92 && x <= -38 && (c = barracks(x, y, z)) != WarCodes.NONE) return c;
    if (x >= 36 && x <= 92 && z >= 32 && z <= 92 && (c = tents(x, y, z)) != WarCodes.NONE) return c;
    // pits, water tower
    if ((c = pit(x, y, z, 22, 92)) != WarCodes.NONE) return c;
    if ((c = pit(x, y, z, -22, 92)) != WarCodes.NONE) return c;
    if ((c = pit(x, y, z, 32, 1)) != WarCodes.NONE) return c;
    if ((c = pit(x, y, z, -32, 1)) != WarCodes.NONE) return c;
    // The offsets centre the water tower at x=84, z=-40.
    if ((c = waterTower(x - 84, y, z + 40)) != WarCodes.NONE) return c;
    // yards, mast, barrel stacks, ground
    if ((c = yards(x, y, z)) != WarCodes.NONE) return c;
    if (x == 0 && z == 24 && y >= 64) {
      return y <= 75 ? WarCodes.IRON_BARS
          : y == 76 ? WarCodes.LIGHTNING_ROD : WarCodes.NONE; // mast
    }
    if (y == 64 || y == 65) {
      boolean drums = (x >= 88 && x <= 91 && z >= -22 && z <= -19)
          || ((Math.abs(x + 43) <= 1 || Math.abs(x - 17) <= 1 || Math.abs(x - 77) <= 1)
          && (z == -73 || z == -72));
      // The bottom barrel of each drum stack is always placed. A second barrel is added on top of
      // about 40% of columns, using a per-column hash so the result is stable.
      if (drums && (y == 64 || RealmNoise.hash(x, z, 6101) < 0.4)) return WarCodes.BARREL;
    }
    if (y == 63) return surface(x, z);
    // Dead bushes are placed only on plain sand. Surface is computed again here because it is not
    // cached.
    if (y == 64 && surface(x, z) == WarCodes.SAND
        && RealmNoise.hash(x, z, 6102) < 0.008) return WarCodes.DEAD_BUSH;
    return WarCodes.NONE;
  }

  private static int surface(int x, int z) {
    int ax = Math.abs(x);
    if (z >= -62 && z <= -50 && ax <= 96) { // main road with a dashed centre line
      // floorMod keeps the dash pattern continuous across x=0. With a plain % the pattern would
      // flip for negative x.
      if (z == -56 && (Math.floorMod(x, 8) < 4) && ax <= 84) return WarCodes.WHITE_CONCRETE;
      // crossing stripes at both ends
      if (ax >= 88 && ax <= 92 && (z & 1) == 0 && z != -62 && z != -50) return WarCodes.WHITE_CONCRETE;
      return WarCodes.LIGHT_GRAY_CONCRETE;
    }
    if (z >= -70 && z <= -63 && ax <= 96) return WarCodes.SMOOTH_STONE;       // hangar apron
    if (z >= -49 && z <= -28 && ax <= 40) return WarCodes.LIGHT_GRAY_CONCRETE; // HQ terrace
    // plaza
    if (x >= -30 && x <= 30 && z >= 20 && z <= 60) {
      return (x == -30 || x == 30 || z == 20 || z == 60) ? WarCodes.WHITE_CONCRETE
          : WarCodes.SMOOTH_SANDSTONE;
    }
    if (x >= 36 && x <= 92 && z >= -24 && z <= 10) return WarCodes.SMOOTH_STONE; // east commons
    // roads
    boolean road = (ax <= 3 && z >= 11 && z <= 100) || (z >= 14 && z <= 18 && ax <= 96)
        || ((Math.abs(x - 26) <= 2 || Math.abs(x + 26) <= 2) && z >= -27 && z <= 13);
    // Hash seeds 6101 onward are used once each, so no two scatter patterns in this class are
    // correlated.
    if (road) return RealmNoise.hash(x, z, 6103) < 0.3 ? WarCodes.GRAVEL : WarCodes.ANDESITE;
    if (x >= -92 && x <= -38 && z >= -26 && z <= 86) // west compound earth
      return RealmNoise.hash(x, z, 6104) < 0.5 ? WarCodes.COARSE_DIRT : WarCodes.SAND;
    return WarCodes.SAND;
  }

  private static int fence(int x, int y, int z, int ax, int az) {
    if (y == 63) return WarCodes.COARSE_DIRT;
    // south gate
    boolean gate = z == FENCE && ax <= 6;
    // Bits 16 and 18 are both set, which appears to connect the bars across the gate span.
    if (gate) return y <= 65 ? WarCodes.IRON_BARS | (5 << 16) : WarCodes.NONE;
    boolean ns = ax == FENCE;
    int along = ns ? z : x;
    // A post goes every 6 blocks, and at the four corners, where the two sides meet.
    if (Math.floorMod(along, 6) == 0 || (az == FENCE && ax == FENCE)) {
      return y <= 67 ? WarCodes.SPRUCE_FENCE : WarCodes.NONE; // posts
    }
    // The packed constants equal the bit pairs used elsewhere in this class: 163840 is
    // (1<<15)|(1<<17) and 327680 is (1<<16)|(1<<18). So bars on the x sides (ns) get bits 15 and
    // 17, and bars on the z sides get bits 16 and 18.
    if (y <= 66) return WarCodes.IRON_BARS | (ns ? 163840 : 327680);
    return WarCodes.NONE;
  }

  // ── HQ at the centre ─────────────────────────────────────────────────────
  private static int hq(int x, int y, int z) {
    // entrance porch: two wall posts under a slab canopy
    if (x >= -4 && x <= 3 && z >= 11 && z <= 13) {
      if (y == 63) return WarCodes.SMOOTH_STONE;
      if (y >= 64 && y <= 67) return (x == -4 || x == 3) && z == 13
          ? WarCodes.SANDSTONE_WALL : WarCodes.NONE;
      return y == 68 ? WarCodes.SMOOTH_SANDSTONE_SLAB : WarCodes.NONE;
    }
    // The HQ is solid from x -20 to 19 and z -10 to 10. The porch handled above lies just outside
    // z=10.
    if (x < -20 || x > 19 || z < -10 || z > 10 || y < 63) return WarCodes.NONE;
    boolean lobby = x >= -6 && x <= 5 && z >= -8 && z <= 9;
    boolean edgeX = x == -20 || x == 19, edgeZ = z == -10 || z == 10;
    // The roof mast is tested before the y>=73 parapet rule. Otherwise that rule would return NONE
    // for the mast column.
    if (x == 14 && z == -6 && y >= 73) { // roof mast
      return y <= 86 ? WarCodes.IRON_BARS
          : y == 87 ? WarCodes.LIGHTNING_ROD : WarCodes.NONE;
    }
    if (y >= 73) { // parapet slab ring
      return y == 73 && (edgeX || edgeZ) ? WarCodes.SMOOTH_SANDSTONE_SLAB : WarCodes.NONE;
    }
    if (y == 72) return (edgeX || edgeZ) ? WarCodes.SMOOTH_SANDSTONE : WarCodes.POLISHED_ANDESITE;
    if (y == 63) {
      // The lobby floor leaves a hole at x -1..0, z 3..6 over the stairway, and underground()
      // fills that shaft.
      if (lobby) return ((x == -1 || x == 0) && z >= 3 && z <= 6) ? WarCodes.NONE : WarCodes.SPRUCE_PLANKS;
      return WarCodes.SMOOTH_SANDSTONE;
    }
    if (edgeX || edgeZ) return hqWall(x, y, z, edgeZ);
    // The lobby volume is open only up to y=67. From y=68 up it falls through to the upper floor
    // and the solid fill.
    if (lobby && y <= 67) return lobby(x, y, z);
    // window recesses behind the panes
    boolean pocket = ((x == -19 || x == 18) && isHqWindow(y, z))
        || ((z == -9 || z == 9) && isHqWindow(y, x));
    // The cells just inside each window are air, so light passes through the panes. The rest of
    // the HQ is solid cut sandstone.
    if (pocket) return WarCodes.AIR;
    // upper floor at y=68; the rest of the block is solid
    return y == 68 ? WarCodes.SPRUCE_PLANKS : WarCodes.CUT_SANDSTONE;
  }

  /** Window rows two high in every four, one column in every three. */
  private static boolean isHqWindow(int y, int along) {
    // The bitwise mask gives a period of 4 in y from 64: rows 65 and 66, then 69 and 70, are
    // windows. floorMod puts windows at along ≡ 1 (mod 3), for example at -2, 1 and 4.
    int yy = (y - 64) & 3;
    return (yy == 1 || yy == 2) && Math.floorMod(along, 3) == 1;
  }

  private static int hqWall(int x, int y, int z, boolean edgeZ) {
    // front door
    if (z == 10 && (x == -1 || x == 0) && y <= 65) {
      // The door gets two values: val 0 or 1 by column and bit 12 for the upper half. The two
      // halves of each leaf share their settings.
      return WarCodes.val(WarCodes.f(WarCodes.SPRUCE_DOOR, 0), x == 0 ? 1 : 0)
          | (y == 65 ? (1 << 12) : 0);
    }
    boolean corner = (x == -20 || x == 19) && (z == -10 || z == 10);
    if (corner || y == 64 || y == 71) return WarCodes.SMOOTH_SANDSTONE; // bands
    int along = edgeZ ? x : z;
    // Windows are skipped on the front wall around the door columns, x -2..1.
    if (isHqWindow(y, along) && (z != 10 || x < -2 || x > 1)) {
      return WarCodes.GLASS_PANE | (edgeZ ? 327680 : 163840);
    }
    if (z == 10 && y == 67 && x >= -3 && x <= 2) return WarCodes.SMOOTH_SANDSTONE; // lintel
    return WarCodes.CUT_SANDSTONE;
  }

  private static int lobby(int x, int y, int z) {
    if (y == 67) {
      boolean lamp = (x == -4 || x == 3) && (z == -5 || z == 6);
      return lamp ? WarCodes.LANTERN | (1 << 12) : WarCodes.AIR;
    }
    if (y == 64) {
      // railing around the stairwell down
      if ((x == -2 || x == 1) && z >= 2 && z <= 6) {
        // The z=2 posts get one extra bit each (16 or 18), which appears to join them to the bars
        // across x -1..0 at z=2.
        return WarCodes.IRON_BARS | 163840 | (z == 2 ? (x == -2 ? (1 << 16) : (1 << 18)) : 0);
      }
      if ((x == -1 || x == 0) && z == 2) return WarCodes.IRON_BARS | (5 << 16);
    }
    // the stairwell down to the briefing room stays open
    if ((x == -1 || x == 0) && z >= 3 && z <= 6) return WarCodes.AIR;
    // desk with a lantern
    if (z == -2 && x >= 2 && x <= 4) {
      return y == 64 ? WarCodes.DARK_OAK_PLANKS
          : (y == 65 && x == 3) ? WarCodes.LANTERN : WarCodes.AIR;
    }
    if (x == -5 && z >= -1 && z <= 1 && y == 64) {
      return WarCodes.f(WarCodes.SPRUCE_STAIRS, 3);
    }
    if (x == -6) {
      int c = WarPanels.at(x, y, z, 13, 2, 2, 1, -6, 66, 6);
      if (c != WarCodes.NONE) return c;
    }
    if (x == 5 && z == 5 && y == 65) return WarCodes.panel(50, 3);
    if (z == -8 && x == -1 && y == 66) return WarCodes.panel(35, 2);
    if (z == -8 && x == 2 && y == 66) return WarCodes.panel(7, 2);
    return WarCodes.AIR;
  }

  // ── hangars: half-cylinder shells, radius 15 ─────────────────────────────
  private static int hangar(int hx, int y, int z) {
    if (y == 63) return WarCodes.SMOOTH_STONE;
    if (y < 63) return WarCodes.NONE;
    // Distance is measured in the x–y plane only, so the shell is a half-cylinder running along z.
    double d = Math.sqrt((double) hx * hx + (y - 63.0) * (y - 63.0));
    // The shell is about 1.3 blocks thick, from 14.0 to 15.3. Cells beyond it return NONE, so the
    // sand outside shows through.
    if (d >= 15.3) return WarCodes.NONE;
    boolean shell = d >= 14.0;
    if (shell) {
      // skylight strip along the crown + andesite ribs
      if (Math.abs(hx) <= 1 && y >= 76 && Math.floorMod(z, 4) != 0) return WarCodes.GLASS;
      return Math.floorMod(z, 6) == 1 ? WarCodes.POLISHED_ANDESITE : WarCodes.LIGHT_GRAY_TERRACOTTA;
    }
    // interior: back wall at z=-98, workbench row in front of it
    if (z == -98) return WarCodes.LIGHT_GRAY_TERRACOTTA;
    if (z == -97 && (y == 64 || y == 65) && Math.abs(hx) >= 4 && Math.abs(hx) <= 9) {
      return y == 64 ? (Math.abs(hx) == 6 ? WarCodes.ANVIL : WarCodes.BARREL)
          : Math.abs(hx) == 5 ? WarCodes.LANTERN : WarCodes.AIR;
    }
    return WarCodes.AIR;
  }

  // ── watch tower: 5x5 footprint, ladder, fenced deck ~10 up ───────────────
  private static int tower(int x, int y, int z, int tx, int tz) {
    int dx = x - tx, dz = z - tz;
    if (Math.abs(dx) > 2 || Math.abs(dz) > 2 || y < 64 || y > 78) return WarCodes.NONE;
    boolean corner = Math.abs(dx) == 1 && Math.abs(dz) == 1;
    boolean ladder = dx == 1 && dz == 2;
    // The ladder is on the +z face. It is checked before the leg rule and runs through the floor
    // at 74 so it can be climbed.
    if (ladder && y <= 74) return WarCodes.f(WarCodes.LADDER, 2);
    if (y <= 73) return corner ? WarCodes.SPRUCE_LOG : WarCodes.NONE;
    if (y == 74) return WarCodes.SPRUCE_PLANKS; // floor
    boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
    if (y == 75) {
      if (ladder) return WarCodes.AIR;
      if (!rim) return WarCodes.NONE;
      int c = WarCodes.SPRUCE_FENCE;
      // Rail connection bits: 15 and 17 join neighbours along z, 16 and 18 join neighbours along
      // x. A corner gets only the bits that point inward along its edges.
      if (Math.abs(dx) == 2) c |= (dz > -2 ? 1 << 15 : 0) | (dz < 2 ? 1 << 17 : 0);
      if (Math.abs(dz) == 2) c |= (dx > -2 ? 1 << 18 : 0) | (dx < 2 ? 1 << 16 : 0);
      return c;
    }
    if (y == 78) return WarCodes.SPRUCE_SLAB; // roof
    // Only the four corner posts hold up the roof slab. The open sides at 76 and 77 return NONE.
    if (Math.abs(dx) == 2 && Math.abs(dz) == 2) return WarCodes.SPRUCE_FENCE;
    return (y == 77 && dx == 0 && dz == 0) ? WarCodes.LANTERN | (1 << 12) : WarCodes.NONE;
  }

  private static int booth(int x, int y, int z, int x0) {
    // 3x3 gate booth with windows on every side
    int dx = x - x0, dz = z - 95;
    if (dx < 0 || dx > 2 || dz < 0 || dz > 2 || y < 64 || y > 67) return WarCodes.NONE;
    if (y == 67) return WarCodes.SPRUCE_SLAB;
    // The centre column returns air at every height below the roof, so the booth is hollow.
    if (dx == 1 && dz == 1) return WarCodes.AIR;
    if (y == 65 && (dx == 1 || dz == 1)) return WarCodes.GLASS_PANE
        | (dx == 1 ? 327680 : 163840);
    if (dx == 1 && dz == 0 && y == 64) return WarCodes.AIR; // doorway
    return WarCodes.SPRUCE_PLANKS;
  }

  // ── barracks: two columns of pitched-roof huts ───────────────────────────
  private static final int[] HUT_ROWS = {-24, -6, 22, 40, 58, 76};

  /** Bounds of the two yards south of the plaza. */
  public static final int YARD_W_X0 = -36, YARD_W_X1 = -6;
  public static final int YARD_E_X0 = 6, YARD_E_X1 = 35;
  public static final int YARD_Z0 = 63, YARD_Z1 = 86;
  /** Top y of the yard volume. */
  public static final int YARD_TOP = 76;

  private static int barracks(int x, int y, int z) {
    // The column is chosen by x: the huts span x -92..-68 and -62..-38, each 25 blocks wide
    // including the margins.
    int x0 = x <= -65 ? -92 : -62, x1 = x0 + 24;
    if (x < x0 || x > x1) return WarCodes.NONE;
    for (int rowZ : HUT_ROWS) {
      int zz = z - rowZ;
      // Rows are 9 wide in z, from rowZ to rowZ+8, and are spaced so they never overlap. The first
      // row that matches returns.
      if (zz < 0 || zz > 8) continue;
      if (y == 63) return (zz >= 1 && zz <= 7 && x > x0 && x < x1) ? WarCodes.SPRUCE_PLANKS
          : WarCodes.NONE;
      // For example, zz=0 gives y 67, zz=4 gives the ridge at 71, and zz=8 gives 67 again.
      int roofY = 67 + Math.min(zz, 8 - zz); // pitched along z, ridge y=71
      if (y == roofY) {
        return zz == 4 ? WarCodes.DEEPSLATE_TILE_SLAB
            : WarCodes.f(WarCodes.DEEPSLATE_TILE_STAIRS, zz < 4 ? 2 : 0);
      }
      // Cells above the roof, and the outer zz/x border, are NONE. That border is the eave
      // overhang.
      if (y > roofY || zz == 0 || zz == 8 || x == x0 || x == x1) return WarCodes.NONE;
      boolean endWall = x == x0 + 1 || x == x1 - 1, sideWall = zz == 1 || zz == 7;
      if (endWall && sideWall) return y <= 66 ? WarCodes.SPRUCE_LOG : WarCodes.BIRCH_PLANKS;
      if (endWall) { // door in the +x end wall
        if (x == x1 - 1 && zz == 4 && y <= 65) {
          return WarCodes.val(WarCodes.f(WarCodes.SPRUCE_DOOR, 3), 0)
              | (y == 65 ? (1 << 12) : 0);
        }
        return WarCodes.BIRCH_PLANKS;
      }
      if (sideWall) {
        if (y >= 67) return WarCodes.BIRCH_PLANKS;
        return (y == 65 && Math.floorMod(x, 3) == 0) ? WarCodes.GLASS_PANE | (5 << 16)
            : WarCodes.BIRCH_PLANKS;
      }
      // At y 67 and above the inside is NONE rather than air, so the space under the roof keeps
      // whatever the terrain holds there.
      return y >= 67 ? WarCodes.NONE : WarCodes.AIR;
    }
    return WarCodes.NONE;
  }

  // ── tent camp: green terracotta tents on a grid, some slots left empty ───
  private static int tents(int x, int y, int z) {
    // floorDiv and the remainder give cells 9 wide in x and 8 in z. tx and tz are always in 0..8
    // and 0..7, even for negative offsets.
    int ix = Math.floorDiv(x - 36, 9), iz = Math.floorDiv(z - 32, 8);
    int tx = x - 36 - 9 * ix, tz = z - 32 - 8 * iz; // position inside the grid cell
    // Columns whose tent would reach past x=95 are dropped. With ix up to 6, that removes the last
    // column (36+54+6=96).
    if (36 + 9 * ix + 6 > 95) return WarCodes.NONE; // clip to the compound wall
    // Empty slots are chosen by hashing the cell, so a whole tent is kept or dropped together. Row
    // iz=3 is always left clear as an aisle.
    if (RealmNoise.hash(ix, iz, 6105) < 0.18 || iz == 3) return WarCodes.NONE; // empty slots, aisle
    if (tx < 1 || tx > 6 || tz < 1 || tz > 5 || y < 64 || y > 66) return WarCodes.NONE;
    int dz = Math.abs(tz - 3);
    int k = y - 64;
    // The width narrows as height rises: 5 wide at 64, 3 at 65 and 1 at 66, giving a ridge along
    // x.
    if (dz > 2 - k) return WarCodes.NONE; // ridged tent profile
    if (tz == 3 && y == 64 && (tx == 1 || tx == 2)) return WarCodes.AIR; // door
    return WarCodes.GREEN_TERRACOTTA;
  }

  // ── pit: sandstone ring, open on the side facing the compound centre ────
  private static int pit(int x, int y, int z, int cx, int cz) {
    int dx = x - cx, dz = z - cz;
    if (Math.abs(dx) > 3 || Math.abs(dz) > 3 || y < 64 || y > 65) return WarCodes.NONE;
    double r = Math.sqrt((double) dx * dx + (double) dz * dz);
    if (r < 2.2 || r > 3.4) return WarCodes.NONE;
    int ox = -Integer.signum(cx), oz = -Integer.signum(cz); // opening faces the compound centre
    // This is the dot product with the unit vector toward the centre. Ring cells two or more
    // blocks on that side are cut away to form the opening.
    if (dx * ox + dz * oz >= 2) return WarCodes.NONE;
    return y == 64 ? WarCodes.SMOOTH_SANDSTONE : WarCodes.SMOOTH_SANDSTONE_SLAB;
  }

  private static int waterTower(int dx, int y, int dz) {
    if (Math.abs(dx) > 4 || Math.abs(dz) > 4 || y < 64 || y > 83) return WarCodes.NONE;
    if (y <= 75) return (Math.abs(dx) == 2 && Math.abs(dz) == 2) ? WarCodes.SPRUCE_FENCE : WarCodes.NONE;
    double r = Math.sqrt((double) dx * dx + (double) dz * dz);
    // Bit 12 on the y=76 slab appears to select the top half, so the tank floor sits flush under
    // the plank tank.
    if (y <= 81) return r <= 3.2 ? (y == 76 ? WarCodes.SPRUCE_SLAB | (1 << 12)
        : WarCodes.SPRUCE_PLANKS) : WarCodes.NONE;
    if (y == 82) return r <= 2.3 ? WarCodes.DARK_OAK_SLAB : WarCodes.NONE;
    return r <= 0.5 ? WarCodes.LIGHTNING_ROD : WarCodes.NONE; // antenna
  }

  // ── desert terrain: low-frequency dunes + deterministic mesas ────────────
  private static int desert(int x, int y, int z) {
    int cheb = Math.max(Math.abs(x), Math.abs(z));
    // ramp the dunes in past the compound wall
    double ramp = Math.max(0, Math.min(1, (cheb - 112) / 90.0));
    // the road south of the gate keeps a dune-free strip
    boolean road = Math.abs(x) <= 3 && z > FENCE;
    // The road strip is flat, and the dunes ease back in over 14 blocks on each side. For example,
    // |x|=10 gives 0.5.
    double roadFlat = road ? 0 : Math.min(1, Math.max(0, (Math.abs(x) - 3) / 14.0));
    if (z <= FENCE) roadFlat = 1; // the road only flattens south of the fence
    // ridged dunes plus a gentle swell
    double dune = ramp * roadFlat * (Math.pow(RealmNoise.ridge(x * 0.8, z, 42, 6201), 2) * 9
        + RealmNoise.fbm(x, z, 90, 2, 6202) * 7);
    int top = 63 + (int) dune;
    // a mesa may raise this column: flat top with a sloping skirt
    int mesaTop = -1;
    for (int[] m : MESAS) {
      double dx = x - m[0], dz = z - m[1];
      // The bounding reach of radius×1.15+12 covers the widest edge plus the skirt, so the sqrt is
      // skipped for far columns.
      double dd = dx * dx + dz * dz, reach = m[2] * 1.15 + 12;
      if (dd > reach * reach) continue;
      double d = Math.sqrt(dd);
      // The noisy edge lies between 0.8 and 1.15 times the radius when fbm is in [0,1]. The seed
      // is offset by the centre x, so each mesa gets a different outline.
      double edge = m[2] * (0.8 + 0.35 * RealmNoise.fbm(x, z, 22, 2, 6203 + m[0]));
      double h;
      if (d <= edge) h = m[3];
      else if (d <= edge + 12) {
        double t = 1 - (d - edge) / 12;
        // The skirt falls off quadratically: 6 blocks past the edge, t=0.5 and the height is a
        // quarter of the full height.
        h = m[3] * t * t;
      } else continue;
      mesaTop = Math.max(mesaTop, 63 + (int) h);
    }
    if (mesaTop > top) {
      if (y > mesaTop) return WarCodes.NONE;
      if (y <= top) return y >= top - 3 ? WarCodes.SAND : WarCodes.SANDSTONE; // dune ground
      // floorMod keeps the band index in range even for negative noise. The noise offset makes the
      // strata wave.
      int band = Math.floorMod(y + (int) (RealmNoise.fbm(x, z, 30, 2, 6204) * 3), BANDS.length);
      return BANDS[band];
    }
    if (y > top + 2) return WarCodes.NONE;
    if (y > top) { // sparse cacti and dead bushes
      double n = RealmNoise.hash(x, z, 6205);
      if (road || dune > 7) return WarCodes.NONE;
      // Cactus covers y from top+1 to top+2, making a cactus two blocks tall.
      if (n < 0.004 && y <= top + 2) return WarCodes.CACTUS;
      return (n < 0.012 && y == top + 1) ? WarCodes.DEAD_BUSH : WarCodes.NONE;
    }
    // This cutoff applies only below the ground here, so mesa bands are unaffected.
    if (y < 56) return WarCodes.NONE;
    if (y == top && road) return RealmNoise.hash(x, z, 6206) < 0.4
        ? WarCodes.COARSE_DIRT : WarCodes.GRAVEL;
    return y >= top - 3 ? WarCodes.SAND : WarCodes.SANDSTONE;
  }

  // ── yards: west yard and east archery range ──────────────────────────────
  // {x, height} of the stepped towers in the west yard
  private static final int[][] DJ_TOWERS = { { -12, 3 }, { -18, 4 }, { -24, 5 } };
  public static final int TOWER_DECK = 74;

  private static int yards(int x, int y, int z) {
    // The yards live in z 63..86 and y 63..76. Cells outside that volume skip both yard builders.
    if (z < YARD_Z0 || z > YARD_Z1 || y < 63 || y > YARD_TOP) return WarCodes.NONE;
    if (x >= YARD_W_X0 && x <= YARD_W_X1) return yardWest(x, y, z);
    if (x >= YARD_E_X0 && x <= YARD_E_X1) return yardEast(x, y, z);
    return WarCodes.NONE;
  }

  /** Fence post with a lantern on top. */
  private static int lanternPost(int y) {
    return y <= 66 ? WarCodes.SPRUCE_FENCE : y == 67 ? WarCodes.LANTERN : WarCodes.AIR;
  }

  private static int yardWest(int x, int y, int z) {
    boolean edge = x == -36 || x == -6 || z == YARD_Z0 || z == YARD_Z1;
    if (edge) {
      // openings: east side at z=74-76 and z=83-84, north side at x:-22..-20
      boolean gap = (x == -6 && ((z >= 74 && z <= 76) || (z >= 83 && z <= 84)))
          || (z == YARD_Z0 && x >= -22 && x <= -20);
      return yardEdge(x, y, z, -36, -6, gap);
    }

    // stepped towers: log corners around a plank core, carpet on top
    for (int[] t : DJ_TOWERS) {
      int dx = x - t[0], dz = z - 66;
      if (Math.abs(dx) > 1 || Math.abs(dz) > 1) continue;
      int top = 63 + t[1];
      if (y == 63) return WarCodes.SPRUCE_PLANKS; // base
      if (y <= top) {
        if (Math.abs(dx) == 1 && Math.abs(dz) == 1) // corner logs
          return WarCodes.val(WarCodes.STRIPPED_DARK_OAK_LOG, 2);
        // Even heights and the top layer are spruce, and odd heights below the top are oak. For
        // example, the height-5 tower alternates spruce and oak, with spruce at 68.
        return (y != top && (y & 1) != 0) ? WarCodes.OAK_PLANKS : WarCodes.SPRUCE_PLANKS;
      }
      if (y == top + 1 && dx == 0 && dz == 0) return WarCodes.YELLOW_CARPET; // carpet on top
      return WarCodes.AIR;
    }
    // plank walls on log posts at z=80 and z=85
    if ((z == 80 || z == 85) && x >= -32 && x <= -14 && y >= 64 && y <= 68) {
      // Posts go every 6 blocks from x=-32: at -32, -26, -20 and -14.
      boolean post = Math.floorMod(x + 32, 6) == 0;
      if (y == 68) return post ? WarCodes.DARK_OAK_SLAB : WarCodes.AIR;
      if (post) return WarCodes.val(WarCodes.SPRUCE_LOG, 2);
      return y == 67 ? WarCodes.DARK_OAK_PLANKS : y == 66 ? WarCodes.OAK_PLANKS
          : WarCodes.SPRUCE_PLANKS;
    }
    // carpet strip
    if (y == 64 && (z == 74 || z == 75) && x >= -30 && x <= -12) return WarCodes.GREEN_CARPET;
    // lantern posts
    if ((x == -31 || x == -11) && (z == 71 || z == 78)) return y == 63 ? WarCodes.SMOOTH_SANDSTONE : lanternPost(y);
    // hay bales and barrels
    if (y >= 64 && y <= 65 && x >= -35 && x <= -33 && z >= 64 && z <= 65 && (y == 64 || x == -35))
      return WarCodes.HAY;
    // Operator precedence groups this as (y 64 and x -35 and z 77..78) or (y 65 and x -35 and z
    // 77): two barrels on the ground with a third on top.
    if (y == 64 && x == -35 && (z == 77 || z == 78) || y == 65 && x == -35 && z == 77)
      return WarCodes.BARREL;
    if (x == -7 && z == 78 && y >= 64 && y <= 65) // panel on a fence post
      return y == 64 ? WarCodes.SPRUCE_FENCE : WarCodes.panel(50, 1);
    // ground markings
    if (y == 63) {
      if (z == 70 && x >= -30 && x <= -9) return WarCodes.WHITE_CONCRETE;
      if ((z == 72 || z == 77) && x >= -32 && x <= -10) return WarCodes.WHITE_CONCRETE;
      if (z >= 73 && z <= 76 && x >= -32 && x <= -10) return WarCodes.SMOOTH_SANDSTONE;
      if (z >= 81 && z <= 84 && x >= -32 && x <= -14) return WarCodes.SAND; // sand patch
      return RealmNoise.hash(x, z, 6901) < 0.45 ? WarCodes.COARSE_DIRT : WarCodes.SAND;
    }
    return WarCodes.AIR;
  }

  /** Yard perimeter: low sandstone wall, lantern posts on the corners, openings at the gaps. */
  private static int yardEdge(int x, int y, int z, int x0, int x1, boolean gap) {
    boolean corner = (x == x0 || x == x1) && (z == YARD_Z0 || z == YARD_Z1);
    // A gap clears the wall but keeps the corner posts. The gap cells get coarse dirt in place of
    // the sandstone footing.
    if (y == 63) return (corner || !gap) ? WarCodes.SMOOTH_SANDSTONE : WarCodes.COARSE_DIRT;
    if (corner) {
      return y <= 66 ? WarCodes.SPRUCE_FENCE : y == 67 ? WarCodes.LANTERN : WarCodes.AIR;
    }
    if (gap) return WarCodes.AIR;
    return y == 64 ? WarCodes.SMOOTH_SANDSTONE : y == 65 ? WarCodes.SMOOTH_SANDSTONE_SLAB
        : WarCodes.AIR;
  }

  private static int yardEast(int x, int y, int z) {
    boolean edge = x == YARD_E_X0 || x == YARD_E_X1 || z == YARD_Z0 || z == YARD_Z1;
    if (edge) {
      // target wall on the east edge
      if (x == YARD_E_X1 && z >= 79 && z <= 85 && y >= 63 && y <= 68) {
        if (y == 68) return WarCodes.SMOOTH_SANDSTONE_SLAB;
        if ((y == 65 || y == 66) && z >= 80 && z <= 84 && (z & 1) == 0)
          return WarCodes.TARGET_BLOCK;
        return WarCodes.CUT_SANDSTONE;
      }
      // openings in the west edge at z=74-76 and z=82-83
      boolean gap = x == YARD_E_X0 && ((z >= 74 && z <= 76) || (z >= 82 && z <= 83));
      return yardEdge(x, y, z, YARD_E_X0, YARD_E_X1, gap);
    }

    // lookout tower with a ladder on its west side
    if (x >= 29 && x <= 33 && z >= 64 && z <= 67 && y >= 64) {
      // The ladder column is air, not NONE, so the space around the ladder stays open.
      if (x == 29) // ladder
        return (z == 65 && y <= 74) ? WarCodes.f(WarCodes.LADDER, 3)
            : (y == 63) ? WarCodes.NONE : WarCodes.AIR;
      if (y == 74) return WarCodes.SPRUCE_PLANKS; // deck
      if (y < 74) {
        boolean leg = (x == 30 || x == 33) && (z == 64 || z == 67);
        if (leg) return WarCodes.val(WarCodes.SPRUCE_LOG, 2);
        if (x == 30 && z == 65) return WarCodes.SPRUCE_PLANKS; // ladder backing
        if (y == 69 && (x == 30 || x == 33 || z == 64 || z == 67)) // log ring at y=69
          return WarCodes.val(WarCodes.STRIPPED_DARK_OAK_LOG, (x == 30 || x == 33) ? 3 : 1);
        return WarCodes.AIR;
      }
      // Each rail neighbour that is also a rail cell sets one connection bit (15 for -z, 16 for
      // +x, 17 for +z, 18 for -x), so the fence joins only along the rim.
      if (y == 75 && rail(x, z)) { // deck railing
        int c = WarCodes.SPRUCE_FENCE;
        c |= rail(x, z - 1) ? 1 << 15 : 0;
        c |= rail(x + 1, z) ? 1 << 16 : 0;
        c |= rail(x, z + 1) ? 1 << 17 : 0;
        c |= rail(x - 1, z) ? 1 << 18 : 0;
        return c;
      }
      if (y == 76 && x == 33 && z == 64) return WarCodes.LANTERN;
      return WarCodes.AIR;
    }
    // benches: fence legs under a slab top
    if ((x == 15 || x == 20) && z >= 75 && z <= 78 && y >= 64 && y <= 66)
      return (z == 75 || z == 78) ? WarCodes.DARK_OAK_FENCE
          : y == 66 ? WarCodes.SPRUCE_SLAB | (1 << 12) : WarCodes.AIR;
    // lantern posts
    if ((x == 17 || x == 27) && z == 73) return y == 63 ? WarCodes.SMOOTH_SANDSTONE : lanternPost(y);
    if (x == 13 && z == 79) return y == 63 ? WarCodes.SMOOTH_SANDSTONE : lanternPost(y);
    // hay and barrels
    if (x == 7 && z >= 64 && z <= 66 && y == 64) return z == 65 ? WarCodes.HAY : WarCodes.BARREL;
    if (x == 7 && z == 73 && y >= 64 && y <= 65)
      return y == 64 ? WarCodes.SPRUCE_FENCE : WarCodes.panel(50, 1);
    if (y == 63) return eastGround(x, z);
    return WarCodes.AIR;
  }

  /**
   * Railing cells of the lookout deck (x=30..33, z=64..67): the rim, minus the
   * ladder opening at (30,65) and the gap at z=67, x:31..32.
   */
  private static boolean rail(int x, int z) {
    if (x < 30 || x > 33 || z < 64 || z > 67) return false;
    // Interior deck cells are never rails.
    if (x > 30 && x < 33 && z > 64 && z < 67) return false;
    return (x != 30 || z != 65) && !(z == 67 && (x == 31 || x == 32));
  }

  /** Target pedestals of the archery range. */
  public static final int[][] RANGE_TARGETS = {
      {16, 81}, {20, 84}, {24, 81}, {28, 84}, {32, 82}};

  private static int eastGround(int x, int z) {
    // The integer squares are taken before the sqrt, so the arithmetic is exact for these small
    // offsets.
    double ring = Math.sqrt((x - 11) * (x - 11) + (z - 69) * (z - 69));
    if (ring <= 3.4) return ring > 2.5 ? WarCodes.WHITE_CONCRETE : WarCodes.SAND;
    double circle = Math.sqrt((x - 21) * (x - 21) + (z - 68) * (z - 68));
    if (circle <= 3.2) return circle > 2.4 ? WarCodes.WHITE_CONCRETE
        : circle < 0.9 ? WarCodes.YELLOW_CONCRETE : WarCodes.SMOOTH_SANDSTONE;
    // This is tested before the under-tower rule, so the ring marking wins where the two overlap
    // at z 68..74. No such overlap exists within z 64..67, since z 68..74 lies outside that range.
    if (x >= 28 && z >= 68 && z <= 74) { // ring marking beside the tower
      double pad = Math.sqrt((x - 31) * (x - 31) + (z - 70) * (z - 70));
      return pad <= 1 ? WarCodes.YELLOW_CONCRETE
          : (pad >= 2 && pad <= 2.8) ? WarCodes.WHITE_CONCRETE : WarCodes.SAND;
    }
    if (x >= 30 && x <= 33 && z >= 64 && z <= 67) return WarCodes.SAND; // under the tower
    // bench area
    if (z >= 75 && z <= 78 && x >= 8 && x <= 24)
      return (z == 75 || z == 78) ? WarCodes.WHITE_CONCRETE : WarCodes.SMOOTH_STONE;
    if (z >= 80 && z <= 85) {
      if (x == 10) return WarCodes.WHITE_CONCRETE; // firing line
      if (x >= 7 && x <= 9) return WarCodes.SMOOTH_STONE;
    }
    for (int[] t : RANGE_TARGETS) { // target pedestals
      if (x == t[0] && z == t[1]) return WarCodes.POLISHED_ANDESITE;
    }
    return RealmNoise.hash(x, z, 6902) < 0.45 ? WarCodes.COARSE_DIRT : WarCodes.SAND;
  }

}
