package com.melmelix.flashback.sets.hydra.plan;

/**
 * Terrain for the Wake scene: a city grid of stepped towers on 32x32 cells, with paved grounds
 * and trees around OUR TOWER. The scene starts on the tower's top floor (a room and a hallway)
 * and leads out onto a rooftop terrace.
 */
public final class WakePlan extends Plan {

  public static final WakePlan INSTANCE = new WakePlan();

  private static final int MIN_Y = 20, MAX_Y = 230;
  private static final int REACH = 196;

  // OUR TOWER
  /** Tower floor Y (player spawn height). */
  public static final int FLOOR = 160;
  /** Tower ceiling plane Y. */
  public static final int CEIL = 165;
  // Room: 13 wide x 11 deep.
  public static final int ROOM_X0 = -6, ROOM_X1 = 6, ROOM_Z0 = -5, ROOM_Z1 = 5;
  /** Bed position. */
  public static final int BED_X = 0, BED_Z = -3;
  /** Hallway belt north of the room. */
  public static final int HALL_Z0 = 7, HALL_Z1 = 9;
  /** X of the hallway's doorway onto the terrace. */
  public static final int DOORS_X = 22;
  /** Rooftop terrace. */
  public static final int TERRACE_X0 = 23, TERRACE_X1 = 38, TERRACE_Z0 = -4, TERRACE_Z1 = 20;

  // Each 32x32-block plan cell is one stepped tower; the 6-block strip at the cell's low edges is street.
  private static final int TX0 = -10, TX1 = 38, TZ0 = -9, TZ1 = 22; // our-tower footprint
  private static final int STREET = 30; // street level

  private WakePlan() {}

  @Override
  public int minY() {
    return MIN_Y;
  }

  @Override
  public int maxY() {
    return MAX_Y;
  }

  @Override
  protected void column(int x, int z, int[] col) {
    // Chebyshev distance, so the built area is a square of half-width REACH; columns beyond it are
    // left untouched.
    int dist = Math.max(Math.abs(x), Math.abs(z));
    if (dist > REACH) return;
    // Street surface; building lots get a different paving.
    put(col, STREET, M.c(Math.floorMod(x, 32) >= 6 && Math.floorMod(z, 32) >= 6 ? 49 : STREET));
    // Ground strata.
    fill(col, MIN_Y, STREET - 1, M.c(6));
    // OUR TOWER owns its footprint; everything else is the city.
    if (x >= TX0 && x <= TX1 && z >= TZ0 && z <= TZ1) {
      ourTower(x, z, col);
      return;
    }
    city(x, z, col);
  }

  /** CITY: each cell a tower with streets between; cells near our tower are paved grounds with trees. */
  private void city(int x, int z, int[] col) {
    // floorDiv/floorMod keep cells and local offsets correct for negative coordinates; x = -1
    // gives cell -1, offset 31.
    int gi = Math.floorDiv(x, 32), gj = Math.floorDiv(z, 32);
    int lx = Math.floorMod(x, 32), lz = Math.floorMod(z, 32);
    if (lx < 6 || lz < 6) {
      // The (x + z) % 14 test uses Java's signed remainder, so it holds only where x + z is a
      // multiple of 14, on either side of zero.
      if ((lx == 5 || lz == 5) && (x + z) % 14 == 0) { // sparse poles along the streets
        fill(col, STREET + 1, STREET + 4, M.c(121, 0));
        put(col, STREET + 5, M.c(80));
      }
      return;
    }
    // Cells within 24 blocks of our tower's footprint are open grounds instead of buildings.
    boolean grounds = gi * 32 + 32 > TX0 - 24 && gi * 32 < TX1 + 24 && gj * 32 + 32 > TZ0 - 24 && gj * 32 < TZ1 + 24;
    if (grounds) {
      // Paved grounds with trees on a 9-block grid, kept clear of the tower.
      put(col, STREET, M.c((lx + lz) % 7 == 0 ? 35 : 49));
      for (int i = -1; i <= 1; i++) {
        for (int j = -1; j <= 1; j++) {
          // Tree centres sit at offset 4 of each 9-block tile; scanning the 3x3 neighbouring tiles
          // lets a crown reach into columns of the next tile.
          int ti = (Math.floorDiv(x, 9) + i) * 9 + 4, tj = (Math.floorDiv(z, 9) + j) * 9 + 4;
          // Trees are skipped when their centre falls within 2 blocks of the footprint, so crowns
          // stay off the tower walls.
          if (M.hash(ti, 0, tj, 37) % 3 == 0 && (ti < TX0 - 2 || ti > TX1 + 2 || tj < TZ0 - 2 || tj > TZ1 + 2)) {
            Spruce.draw(this, col, x, z, ti, tj, STREET + 1, 1, 8, 2.4, ti * 7 + tj);
          }
        }
      }
      return;
    }
    int seed = gi * 131 + gj * 71;
    // The ratio is measured from the cell's interior centre: 6 street blocks plus half of the
    // 26-block lot gives 19.
    double ratio = Math.hypot(gi * 32 + 19, gj * 32 + 19) / REACH; // 0 near, ~1 at the reach
    int w = 14 + M.hash(gi, 0, gj, 31) % 9; // 14..22
    int depth = 14 + M.hash(gi, 1, gj, 32) % 9;
    // The building is centred in the 26-block lot after the street; w = 14 gives ox = 12, w = 22
    // gives ox = 8.
    int ox = 6 + (26 - w) / 2, oz = 6 + (26 - depth) / 2;
    if (lx < ox || lx >= ox + w || lz < oz || lz >= oz + depth) {
      put(col, STREET + 1, M.hash(x, 0, z, 33) % 9 == 0 ? M.c(22) : 0);
      return;
    }
    // A solid tower whose height falls off with distance from the centre.
    int h = 60 + (int) ((1 - ratio) * 95 * (0.4 + M.rand(gi, 2, gj, 34)))
        + M.hash(gi, 3, gj, 35) % 30;
    h = Math.min(224, h);
    int style = M.hash(gi, 4, gj, 36) % 4;
    int ex = lx - ox, ez = lz - oz;
    boolean edge = ex == 0 || ez == 0 || ex == w - 1 || ez == depth - 1;
    boolean corner = (ex == 0 || ex == w - 1) && (ez == 0 || ez == depth - 1);
    // Every building steps back two cells two-thirds of the way up.
    final int step1 = 30 + (h - 30) * 2 / 3;
    // The upper part is inset two blocks on every side, so it needs w and depth of at least 5; the
    // 14..22 range ensures that.
    boolean upper = ex >= 2 && ex < w - 2 && ez >= 2 && ez < depth - 2;
    boolean edgeU = upper && (ex == 2 || ez == 2 || ex == w - 3 || ez == depth - 3);
    int top = upper ? h : step1; // roof height of this column
    for (int y = 31; y <= top; y++) {
      boolean isEdge = y <= step1 ? edge : edgeU;
      // Interior columns stay hollow except for the roof slab, and the setback slab when the
      // column is part of the upper tower.
      if (!isEdge) {
        if (y == top || y == step1) put(col, y, M.c(style == 2 ? 30 : 31));
        continue;
      }
      boolean frame = corner || y == step1 || y == top;
      put(col, y, facade(x, y, z, style, frame, seed));
    }
    if (upper && ex == w / 2 && ez == depth / 2) { // rooftop mast at the roof's centre
      fill(col, h + 1, h + 4, M.c(73, 0));
      // The mast's top block is placed only on towers taller than 140.
      if (h > 140) put(col, h + 5, M.c(81, 0, true, 0));
    }
  }

  /** A facade block for a building of [style] at (x,y,z); [frame] marks the structural grid. */
  private static int facade(int x, int y, int z, int style, boolean frame, int seed) {
    if (frame) return M.c(style == 1 ? 49 : style == 2 ? 30 : 31);
    int band = style == 3 ? 3 : 4;
    if (Math.floorMod(y, band) == 0) return M.c(style == 2 ? 30 : style == 1 ? 49 : 33);
    // x / 2 truncates toward zero, so x = -1 and x = 1 share a pane cell with x = 0.
    int lit = M.hash(x / 2, y / band, z / 2, seed) % 100; // one pane per 2-block cell and band
    if (lit < 22) return M.c(lit < 6 ? 80 : lit < 16 ? 84 : 95); // lit panes
    return M.c(style == 0 ? 88 : style == 2 ? 90 : 87);           // plain panes
  }

  /**
   * OUR TOWER: facade walls up to the floor, then the top floor with the room and the hallway,
   * and the terrace on the east side.
   */
  private void ourTower(int x, int z, int[] col) {
    // Only the footprint's outer ring gets facade blocks; the inside stays empty except for the
    // slab under the floor.
    boolean edge = x == TX0 || x == TX1 || z == TZ0 || z == TZ1;
    for (int y = STREET + 1; y < FLOOR; y++) {
      if (edge) {
        put(col, y, facade(x, y, z, 1, (x == TX0 || x == TX1) && (z == TZ0 || z == TZ1), 7));
      } else if (y == FLOOR - 1) {
        put(col, y, M.c(31)); // slab under the floor
      }
    }
    boolean terrace = x >= TERRACE_X0 && x <= TERRACE_X1 && z >= TERRACE_Z0 && z <= TERRACE_Z1;
    if (terrace) {
      terrace(x, z, col);
      return;
    }
    // Columns east of TERRACE_X0 outside the terrace rectangle get only a bare floor and no walls
    // or ceiling.
    if (x >= TERRACE_X0) { // rest of the east side: bare floor
      put(col, FLOOR, M.c(31));
      return;
    }
    // Floor, ceiling slab and roof deck.
    put(col, FLOOR, M.c(135));
    put(col, CEIL, M.c(33));
    put(col, CEIL + 1, M.c(31));
    boolean room = x >= ROOM_X0 && x <= ROOM_X1 && z >= ROOM_Z0 && z <= ROOM_Z1;
    // The hallway starts one block west of the room and runs up to the terrace edge.
    boolean hall = x >= ROOM_X0 - 1 && x < TERRACE_X0 && z >= HALL_Z0 && z <= HALL_Z1;
    boolean door = x == BED_X && z == ROOM_Z1 + 1; // gap in the wall between room and hallway
    // DOORS_X is 22, the column just west of TERRACE_X0, so the doorway is the last hallway column
    // before the terrace.
    boolean hallDoor = x == DOORS_X && z >= HALL_Z0 && z <= HALL_Z1; // hallway end onto the terrace
    for (int y = FLOOR + 1; y < CEIL; y++) {
      if (room || hall || door) {
        put(col, y, M.c(1)); // open interior
      } else {
        put(col, y, M.c(edge ? 49 : y == FLOOR + 1 ? 31 : y == FLOOR + 3 ? 140 : 33));
      }
    }
    if (room) ward(x, z, col);
    else if (hall) hall(x, z, col);
    else if (door) put(col, FLOOR, M.c(135));
    if (hallDoor) { // doorway at the hallway's east end
      // The doorway column is filled, then its lower two blocks are cleared, giving a 2-high
      // opening.
      fill(col, FLOOR + 1, CEIL - 1, M.c(86, 1));
      put(col, FLOOR + 1, M.c(1));
      put(col, FLOOR + 2, M.c(1));
    }
    // The wall just north of the hallway gets glass in 3-of-6 blocks at FLOOR+2..+3, only between
    // x 5 and DOORS_X.
    if (z == HALL_Z1 + 1 && x > 4 && x < DOORS_X && Math.floorMod(x, 6) >= 3) fill(col, FLOOR + 2, FLOOR + 3, M.c(86, 2));
  }

  /** The room: rug, bed, ceiling lamps and furniture. */
  private void ward(int x, int z, int[] col) {
    put(col, FLOOR, M.c(135));
    // The rug covers |x| <= 4 and z from -4 to 3, leaving the room's outer rows as margin.
    put(col, FLOOR + 1, Math.abs(x) <= BED_X + 4 && z >= ROOM_Z0 + 1 && z <= ROOM_Z1 - 2 ? M.c(139) : 0);
    if (get(col, FLOOR + 1) == 0) put(col, FLOOR + 1, M.c(1)); // rug margin filler
    if ((x == ROOM_X0 + 3 || x == ROOM_X1 - 3) && (z == ROOM_Z0 + 3 || z == ROOM_Z1 - 3)) put(col, CEIL, M.c(80)); // ceiling lamps
    // The bed takes two blocks, at z = BED_Z and BED_Z - 1; the second block's type depends on
    // which half it is.
    if (x == BED_X && (z == BED_Z || z == BED_Z - 1)) { // bed
      put(col, FLOOR + 1, M.c(136, 0, true, 0));
      put(col, FLOOR + 2, M.c(z == BED_Z - 1 ? 137 : 138));
    }
    if (x == BED_X && z == ROOM_Z0) fill(col, FLOOR + 1, FLOOR + 2, M.c(134));
    if (x == 2 && z == ROOM_Z0 + 1) {
      put(col, FLOOR + 1, M.c(45, 0));
      put(col, FLOOR + 2, M.c(32));
      put(col, FLOOR + 3, M.c(87));
    }
    if (x == -2 && z == ROOM_Z0 + 2) { fill(col, FLOOR + 1, FLOOR + 2, M.c(46, 0)); put(col, FLOOR + 3, M.c(92, 0)); }
    if (x == BED_X + 3 && z == ROOM_Z0 + 6) put(col, FLOOR + 1, M.c(136));
    if (x == BED_X - 3 && z == ROOM_Z0 + 1) { put(col, FLOOR + 1, M.c(135)); put(col, FLOOR + 2, M.c(82)); }
  }

  /** The hallway belt: patterned floor, ceiling lamps, and pieces along its south side. */
  private void hall(int x, int z, int[] col) {
    put(col, FLOOR, M.c(Math.floorMod(x, 4) == 0 ? 134 : 135));
    if (z == HALL_Z1 - 1 && Math.floorMod(x, 5) == 2) put(col, CEIL, M.c(80));
    if (z == HALL_Z0 && Math.floorMod(x, 9) == 4) put(col, FLOOR + 1, M.c(136));
  }

  /** The rooftop terrace: checkered floor, railing, planters and lamps along the tower wall. */
  private void terrace(int x, int z, int[] col) {
    boolean rail = x == TERRACE_X1 || z == TERRACE_Z0 || z == TERRACE_Z1;
    // The checker uses a signed remainder, so if x + z were negative the odd cells would give -1
    // and fall into the second block type; terrace coordinates keep x + z at 19 or more.
    put(col, FLOOR, M.c((x + z) % 2 == 0 ? 35 : 49));
    if (rail) { // railing on the east, north and south edges
      put(col, FLOOR + 1, M.c(62));
      put(col, FLOOR + 2, M.c(86, x == TERRACE_X1 ? 1 : 2));
      return;
    }
    boolean planter = (x == 27 || x == 34) && (z == 2 || z == 14);
    if (planter) {
      put(col, FLOOR + 1, M.c(35));
      put(col, FLOOR + 2, M.c(19));
      put(col, FLOOR + 3, M.c(19));
    }
    if (x == 30 && (z == 2 || z == 14)) put(col, FLOOR + 1, M.c(68));
    // The lamps along the west edge skip the hallway rows, so they never sit in the doorway.
    if (x == 23 && Math.floorMod(z, 6) == 0 && (z < HALL_Z0 || z > HALL_Z1)) put(col, FLOOR + 3, M.c(80));
  }
}
