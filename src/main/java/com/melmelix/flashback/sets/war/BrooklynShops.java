/*
 * Maps one cell of a Brooklyn lot to a block code. cell() drops party walls, columns past 7 and
 * depths outside 1 to 11, then sends heights up to 68 to ground() and higher ones to flat().
 * ground() places the envelope wall, floor and ceiling itself. It hands interior cells to
 * display() for a shop's front window row, or to one per-trade method chosen by typeOf(); HOME
 * lots go to parlour(). Each per-trade method is a chain of coordinate tests where the first match
 * wins, so the order of the if blocks decides which piece overrides another, and flat() furnishes
 * the storeys above from seed-driven choices.
 */
package com.melmelix.flashback.sets.war;

import static com.melmelix.flashback.sets.war.WarCodes.*;

import com.melmelix.world.realm.RealmNoise;

/**
 * Block codes for the Brooklyn lots: a furnished ground floor, either a shop of one trade or a
 * home parlour, and furnished flats on the storeys above.
 */
public final class BrooklynShops {

  /**
   * HOME is -1 so it sits outside the trade codes 0 to 14, which double as indices into SIGNS;
   * sign(HOME) therefore gives -1.
   */
  public static final int HOME = -1;
  public static final int GROCER = 0;
  public static final int BARBER = 1;
  public static final int DINER = 2;
  public static final int TAILOR = 3;
  public static final int TOBACCO = 4;
  public static final int HARDWARE = 5;
  public static final int PHARMACY = 6;
  public static final int RADIO = 7;
  public static final int BAKERY = 8;
  public static final int BUTCHER = 9;
  public static final int SHOES = 10;
  public static final int FLORIST = 11;
  public static final int BOOKS = 12;
  public static final int LAUNDRY = 13;
  public static final int CANDY = 14;

  private BrooklynShops() {
  }

  /** Shop type per lot in row 0. */
  private static final int[] ROW0 =
      {BOOKS, GROCER, DINER, TAILOR, PHARMACY, RADIO, BAKERY, BUTCHER,
        SHOES, FLORIST, BARBER, TOBACCO, LAUNDRY, HARDWARE, HOME, CANDY};
  /** Shop type per lot in row 1. */
  private static final int[] ROW1 =
      {LAUNDRY, HOME, HOME, BARBER, HOME, TOBACCO, PHARMACY, HOME,
        HOME, GROCER, HOME, RADIO, DINER, TAILOR, HOME, BAKERY};

  /** Sign code per shop type. */
  private static final int[] SIGNS =
      {52, 24, 21, 55, 64, 27, 58, 61, 67, 70, 73, 76, 79, 82, 85};

  public static final int CHECK_C = 3;
  public static final int CHECK_D = 6;

  /**
   * Any row other than 0 reads ROW1, and a lot outside 0 to 15 counts as HOME. For example
   * typeOf(1, 3) is BARBER and typeOf(0, 16) is HOME. ROW0 holds each of the fifteen trades once
   * plus a HOME at lot 14.
   */
  public static int typeOf(int row, int lot) {
    int[] t = row == 0 ? ROW0 : ROW1;
    return lot < 0 || lot >= t.length ? HOME : t[lot];
  }

  /**
   * Indexes SIGNS directly by trade code, so sign(GROCER) is 52 and sign(CANDY) is 85; HOME or any
   * code outside 0 to 14 yields -1.
   */
  public static int sign(int type) {
    return type < 0 || type >= SIGNS.length ? -1 : SIGNS[type];
  }

  /** The block at interior coordinates, c across and d deep; NONE where nothing is placed. */
  public static int cell(
      int y, int c, int w, int d, int row, int lot, boolean shopfront, int storeys, long seed) {
    // A party wall is the outer column on an end lot: c 0 of lot 0 or c w-1 of lot 15. Together
    // with the column and depth tests below, this means ground() and flat() only see c within 0 to
    // 7 and d within 1 to 11.
    boolean partyWall = (c == 0 && lot == 0) || (c == w - 1 && lot == 15);
    if (partyWall || c > 7) {
      return WarCodes.NONE;
    }
    if (d < 1 || d > 11) {
      return WarCodes.NONE;
    }
    // out is facing 0 for row 0 and 2 for row 1; it orients panels, droppers, lecterns and seats,
    // and WarCodes.back(out) supplies the second facing passed on as in.
    int out = row == 0 ? 0 : 2;
    // The ground storey spans y 63, its floor, to y 68, its ceiling; everything higher belongs to
    // the flats.
    if (y <= 68) {
      // A lot that is not a shopfront gets the parlour even if its table entry names a trade.
      int type = shopfront ? typeOf(row, lot) : HOME;
      return ground(y, c, w, d, row, type, shopfront, out, seed);
    }
    return flat(y, c, w, d, storeys, out, seed);
  }

  /* ===== envelope ===== */

  private static int wall(int k) {
    // k 0 is the lowest course above the floor, y 64, which is dark oak planks; higher courses are
    // smooth sandstone.
    return k == 0 ? DARK_OAK_PLANKS : SMOOTH_SANDSTONE;
  }

  private static int ground(
      int y, int c, int w, int d, int row, int type, boolean shopfront, int out, long seed) {
    // k is the height inside the room: y 64 to 67 give k 0 to 3. The trade methods use k 3, just
    // under the ceiling, for lamps, fans and hanging chains.
    int k = y - 64;
    // Column 0 and depth 11 form the outer wall. At floor and ceiling height they return NONE, and
    // between those heights they return wall(k).
    boolean edge = c == 0 || d == 11;
    if (!edge) {
      if (y == 63) {
        return floor(type, c, d);
      }
      if (y == 68) {
        return ceiling(type);
      }
      // v depends only on the seed, not on c, d or y, so every call with the same seed gets the
      // same v. It is the hash scaled by 8 and truncated, and it shifts flower choices, cloth bolt
      // colours and the parlour table item.
      int v = (int) (RealmNoise.hash(seed, 29L, 5741L) * 8.0);
      // On a shopfront the window runs from c 1 to w-2 with c 2 left out; otherwise it is c 5 and
      // 6. Example: w 9 gives display cells at c 1 and c 3 to 7.
      boolean window =
          shopfront ? c >= 1 && c <= w - 2 && c != 2 : c == 5 || c == 6;
      // Only the front row d 1 shows a display, and HOME lots skip it, so a non-shopfront lot
      // never reaches display().
      if (d == 1 && window && type != HOME) {
        return display(type, c, k, out, v);
      }
      int in = WarCodes.back(out);
      boolean r0 = row == 0;
      // Cells reaching this switch have c 1 to 7 and d 1 to 10; HOME and any code without a case
      // fall to parlour().
      switch (type) {
        case GROCER:
          return grocer(c, d, k, out, in, r0, v);
        case BARBER:
          return barber(c, d, k, out, in, r0);
        case DINER:
          return diner(c, d, k, out, in, r0);
        case TAILOR:
          return tailor(c, d, k, out, in, r0, v);
        case TOBACCO:
          return tobacco(c, d, k, out, in, r0);
        case HARDWARE:
          return hardware(c, d, k, out, in, r0);
        case PHARMACY:
          return pharmacy(c, d, k, out, in, r0);
        case RADIO:
          return radio(c, d, k, out, in, r0);
        case BAKERY:
          return bakery(c, d, k, out, in, r0);
        case BUTCHER:
          return butcher(c, d, k, out, in, r0);
        case SHOES:
          return shoes(c, d, k, out, in, r0);
        case FLORIST:
          return florist(c, d, k, out, in, r0, v);
        case BOOKS:
          return books(c, d, k, out, in, r0);
        case LAUNDRY:
          return laundry(c, d, k, out, in, r0);
        case CANDY:
          return candy(c, d, k, out, in, r0);
        default:
          return parlour(c, d, k, out, in, r0, v);
      }
    }
    return y == 63 || y == 68 ? WarCodes.NONE : wall(k);
  }

  private static int floor(int type, int c, int d) {
    // chk alternates with the parity of c + d to make a checkerboard: (3, 5) sums to 8 and takes
    // the first tile, (3, 4) the second. Trades without a case, such as TAILOR or BOOKS, get dark
    // oak.
    boolean chk = ((c + d) & 1) == 0;
    switch (type) {
      case HOME:
        return OAK_PLANKS;
      case GROCER:
      case HARDWARE:
      case FLORIST:
        return SPRUCE_PLANKS;
      case BARBER:
      case DINER:
        return chk ? WHITE_CONCRETE : BLACK_CONCRETE;
      case PHARMACY:
      case CANDY:
        return chk ? WHITE_CONCRETE : RED_TERRACOTTA;
      case BAKERY:
      case BUTCHER:
      case LAUNDRY:
        return chk ? POLISHED_DIORITE : CALCITE;
      default:
        return DARK_OAK_PLANKS;
    }
  }

  /**
   * HOME and trades without a case, such as GROCER or TAILOR, get birch planks.
   */
  private static int ceiling(int type) {
    switch (type) {
      case BARBER:
      case DINER:
      case PHARMACY:
      case CANDY:
        return SMOOTH_QUARTZ;
      case TOBACCO:
      case HARDWARE:
        return SPRUCE_PLANKS;
      case BAKERY:
      case BUTCHER:
      case LAUNDRY:
        return WHITE_CONCRETE;
      default:
        return BIRCH_PLANKS;
    }
  }

  /**
   * A ceiling lamp exists only at k 3, one block below the ceiling, at the given column and depth.
   */
  private static boolean lamp(int c, int d, int k, int lc, int ld) {
    return k == 3 && c == lc && d == ld;
  }

  /**
   * Returns NONE rather than AIR for cells outside the fan, so the caller can tell "not the fan"
   * from an empty cell and keep testing. At k 3 the centre is a lantern and the four cells at
   * distance 1 are dark oak trapdoors with facing 0, each carrying the same 0x1000 flag as the
   * lanterns.
   */
  private static int fan(int c, int d, int k, int fc, int fd) {
    if (k != 3) {
      return WarCodes.NONE;
    }
    if (c == fc && d == fd) {
      return LANTERN | 0x1000;
    }
    if (Math.abs(c - fc) + Math.abs(d - fd) == 1) {
      return WarCodes.f(DARK_OAK_TRAPDOOR, 0) | 0x1000;
    }
    return WarCodes.NONE;
  }

  /** A w-wide run of consecutive panel codes, ordered by facing and row. */
  private static int wide(int first, int w, int facing, int along, int a0, boolean r0, int out) {
    // i is the offset from a0; outside 0 to w-1 the cell is AIR. leftIsLow decides whether the
    // lowest panel code sits at a0 or at the far end. Example: the diner calls wide(89, 2, out, c,
    // 5, ...); in row 0 out is 0, so c 5 gets 90 and c 6 gets 89, while in row 1 out is 2, so c 5
    // gets 89 and c 6 gets 90.
    int i = along - a0;
    if (i < 0 || i >= w) {
      return AIR;
    }
    boolean leftIsLow = facing == 1 || facing == 3
        ? (facing == 3) == r0
        : facing == 2;
    return WarCodes.panel(first + (leftIsLow ? i : w - 1 - i), facing);
  }

  /* ===== the window display, per trade ===== */

  private static int display(int type, int c, int k, int out, int v) {
    // Window displays use only k 0, a base, and k 1, the goods; k 2 and 3 stay open.
    if (k >= 2) {
      return AIR;
    }
    switch (type) {
      // Barbers and diners show only a fern on a slab at each end of the window, c 1 and c 6.
      case BARBER:
      case DINER:
        if (k == 0) {
          return c == 1 || c == 6 ? SPRUCE_SLAB | 0x1000 : AIR;
        }
        return c == 1 || c == 6 ? POTTED_FERN : AIR;
      case TAILOR:
        // Dress forms on fence posts, cloth between them.
        if (c == 1 || c == 4 || c == 6) {
          // form(c) colours by c % 4, so c 1 is blue, c 4 grey and c 6 brown.
          return k == 0 ? DARK_OAK_FENCE : form(c);
        }
        return k == 0 ? DARK_OAK_SLAB | 0x1000 : c == 3 ? BLUE_CARPET : GRAY_WOOL;
      default:
        break;
    }
    // For the remaining trades k 0 is a base chosen by trade; the grocer's is a full plank block
    // rather than a slab.
    if (k == 0) {
      switch (type) {
        case PHARMACY:
        case CANDY:
          return SMOOTH_STONE_SLAB | 0x1000;
        case GROCER:
          return SPRUCE_PLANKS;
        case BUTCHER:
          return SMOOTH_STONE_SLAB | 0x1000;
        case TOBACCO:
        case RADIO:
        case SHOES:
        case BOOKS:
          return DARK_OAK_SLAB | 0x1000;
        default:
          return SPRUCE_SLAB | 0x1000;
      }
    }
    // The goods at k 1 depend on the column; any column a trade does not name gets that trade's
    // last alternative, such as a cake for the bakery at c 3, 5, 6 or 7.
    switch (type) {
      case GROCER:
        return c == 1 ? MELON : c == 4 ? PUMPKIN : c == 6 ? HAY : WarCodes.val(COMPOSTER, 7);
      case BAKERY:
        return c == 4 ? DECORATED_POT : c == 1 ? WarCodes.panel(94, out) : CAKE;
      case BUTCHER:
        return c == 1 || c == 6 ? POTTED_FERN : c == 4 ? SCALE_PLATE : AIR;
      case LAUNDRY:
        return c == 1 ? WHITE_WOOL : c == 3 ? LIGHT_BLUE_WOOL : c == 4 ? WHITE_CARPET : WarCodes.panel(97, out);
      case PHARMACY:
        return c == 3 || c == 6 ? DECORATED_POT : c == 5 ? FLOWER_POT : BREWING_STAND;
      case RADIO:
        return c == 1 || c == 5 ? NOTE_BLOCK : c == 3 ? JUKEBOX : c == 4 ? LIGHTNING_ROD : DAYLIGHT_DETECTOR;
      case BOOKS:
        return c == 4 ? WarCodes.f(LECTERN, out)
            : c == 6 ? CANDLE : WarCodes.f(CHISELED_BOOKSHELF, out);
      case SHOES:
        return c == 1 ? FLOWER_POT : WarCodes.panel(96, out);
      case HARDWARE:
        return c == 3 ? WarCodes.val(GRINDSTONE, 1) : c == 4 ? BELL : c == 5 || c == 1 ? LANTERN : CHAIN;
      case FLORIST:
        // flower(c + v) walks the six-pot cycle along the window, and v shifts where the cycle
        // starts for that lot.
        return flower(c + v);
      case CANDY:
        return c == 3 || c == 5 ? CAKE : c == 4 ? DECORATED_POT : WarCodes.panel(98, out);
      case TOBACCO:
        return c == 1 ? WarCodes.panel(99, out) : c == 3 ? DECORATED_POT
            : c == 5 ? CANDLE : WarCodes.panel(100, out);
    }
    return AIR;
  }

  /** Wool colour of a tailor's dress form. */
  private static int form(int c) {
    // The tailor calls this with window columns and with d + 1 for the back forms, so d 3 gives
    // grey and d 6 gives black.
    switch (c % 4) {
      case 0:
        return GRAY_WOOL;
      case 1:
        return BLUE_WOOL;
      case 2:
        return BROWN_WOOL;
      default:
        return BLACK_WOOL;
    }
  }

  private static int flower(int i) {
    // floorMod keeps the index in 0 to 5 even for a negative argument. Example: flower(9) is 9 mod
    // 6 = 3, a potted tulip.
    switch (Math.floorMod(i, 6)) {
      case 0:
        return POTTED_POPPY;
      case 1:
        return POTTED_DANDELION;
      case 2:
        return POTTED_ORCHID;
      case 3:
        return POTTED_TULIP;
      case 4:
        return POTTED_ALLIUM;
      default:
        return POTTED_AZALEA;
    }
  }

  /* ===== the interior, per trade ===== */

  private static int grocer(int c, int d, int k, int out, int in, boolean r0, int v) {
    // Lamps are tested first, so they win over any fixture below that claims the same cell at k 3.
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 7) || lamp(c, d, k, 4, 10)) {
      return LANTERN | 0x1000;
    }
    // Side bins along c 1 cycle produce by d % 3: d 3 is melon, d 4 a composter, d 5 a pumpkin,
    // then the cycle repeats. Shelf panels 91 facing 1 fill k 1 and 2 above them.
    if (c == 1 && d >= 3 && d <= 9) {
      return k == 0
          ? (d % 3 == 0 ? MELON : d % 3 == 1 ? WarCodes.val(COMPOSTER, 7) : PUMPKIN)
          : k <= 2 ? WarCodes.panel(91, 1) : AIR;
    }
    // The centre stand puts hay where c + d is a multiple of 3, and otherwise a composter whose
    // value is 6 or 7 by the parity of c + d. Example: (4, 5) is hay, (4, 4) gives 6 and (4, 6)
    // gives 7.
    if ((c == 4 || c == 5) && d >= 4 && d <= 6) {
      return k == 0 ? (((c + d) % 3 == 0) ? HAY : WarCodes.val(COMPOSTER, 6 + ((c + d) & 1))) : AIR;
    }
    if (d == 8 && c >= 3) {
      if (k == 0) {
        return WarCodes.val(STRIPPED_DARK_OAK_LOG, 1);
      }
      if (k == 1) {
        return c == 3 ? SCALE_PLATE : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000
            : c == 7 ? CANDLE : AIR;
      }
      return AIR;
    }
    // At d 5 the k 2 panel is 105 instead of 91, breaking the shelf run.
    if (c == 7 && d >= 3 && d <= 7) {
      if (k == 0) {
        return BARREL;
      }
      if (k == 2 && d == 5) {
        return WarCodes.panel(105, 3);
      }
      return k <= 2 ? WarCodes.panel(91, 3) : AIR;
    }
    // The back shelf leaves c 3 open at floor level.
    if (d == 10 && c >= 3) {
      if (k == 0) {
        return c == 3 ? AIR : BARREL;
      }
      return k <= 2 ? WarCodes.panel(91, out) : AIR;
    }
    return AIR;
  }

  private static int barber(int c, int d, int k, int out, int in, boolean r0) {
    // fan() runs before the lamps; its NONE result means the cell is not part of the fan centred
    // at (4, 6).
    int fan = fan(c, d, k, 4, 6);
    if (fan != WarCodes.NONE) {
      return fan;
    }
    if (lamp(c, d, k, 3, 3) || lamp(c, d, k, 5, 9)) {
      return LANTERN | 0x1000;
    }
    // Three chairs at c 6 face 3, one beside each cauldron that c 7 holds at odd depths.
    if (c == 6 && (d == 3 || d == 5 || d == 7) && k == 0) {
      return WarCodes.f(RED_NETHER_BRICK_STAIRS, 3);
    }
    if (c == 7 && d >= 3 && d <= 8) {
      if (k == 0) {
        return (d & 1) == 1 ? CAULDRON : SMOOTH_QUARTZ;
      }
      if (k == 1) {
        return d == 4 ? BREWING_STAND : d == 6 ? CANDLE : d == 8 ? FLOWER_POT : AIR;
      }
      return k == 2 ? WarCodes.panel(88, 3) : AIR;
    }
    // Column 1 has stairs for d 4 to 7, a slab table with panel 99 at d 3 and a fence at d 9.
    // Other c 1 depths end as AIR because the d 10 test needs c 3 or more.
    if (c == 1) {
      if (d >= 4 && d <= 7) {
        return k == 0 ? WarCodes.f(DARK_OAK_STAIRS, 3)
            : k == 2 && d == 5 ? WarCodes.panel(49, 1) : AIR;
      }
      if (d == 3) {
        return k == 0 ? DARK_OAK_SLAB | 0x1000 : k == 1 ? WarCodes.panel(99, 1) : AIR;
      }
      if (d == 9) {
        return k <= 1 ? DARK_OAK_FENCE : AIR;
      }
    }
    if (d == 10 && c >= 3 && c <= 6) {
      if (k == 0) {
        return c == 4 || c == 5 ? BARREL : AIR;
      }
      return k == 2 && c == 4 ? WarCodes.panel(7, out)
          : k == 1 && c == 5 ? BREWING_STAND : AIR;
    }
    return AIR;
  }

  private static int diner(int c, int d, int k, int out, int in, boolean r0) {
    int fan = fan(c, d, k, 3, 6);
    if (fan != WarCodes.NONE) {
      return fan;
    }
    if (lamp(c, d, k, 3, 2) || lamp(c, d, k, 6, 4) || lamp(c, d, k, 6, 8)) {
      return LANTERN | 0x1000;
    }
    // The c 1 booths split at d 5 into two groups of three: p is 0, 1, 2 for d 2 to 4 and again
    // for d 6 to 8. p 0 faces out, p 2 faces in, and p 1 is the slab table, so d 3 and d 7 are
    // tables.
    if (c == 1 && d >= 2 && d <= 8 && d != 5) {
      int p = d < 5 ? d - 2 : d - 6;
      if (k == 0) {
        return p == 0 ? WarCodes.f(RED_NETHER_BRICK_STAIRS, out)
            : p == 2 ? WarCodes.f(RED_NETHER_BRICK_STAIRS, in) : (DARK_OAK_SLAB | 0x1000);
      }
      if (k == 1 && p == 1) {
        return d < 5 ? FLOWER_POT : CANDLE;
      }
      return k == 2 && p == 1 ? WarCodes.panel(48, 1) : AIR;
    }
    if (c == 1 && d == 5) {
      return k == 2 ? WarCodes.panel(7, 1) : AIR;
    }
    if (c == 1 && (d == 9 || d == 10)) {
      return k == 0 && d == 10 ? JUKEBOX : AIR;
    }
    // Odd depths 3 to 9 along c 4 are fence-post stools topped with red carpet, next to the c 5
    // counter.
    if (c == 4 && d >= 3 && d <= 9 && (d & 1) == 1) {
      return k == 0 ? DARK_OAK_FENCE : k == 1 ? RED_CARPET : AIR;
    }
    // The counter's ends at d 3 and 9 are quartz and its middle red terracotta.
    if (c == 5 && d >= 3 && d <= 9) {
      if (k == 0) {
        return d == 3 || d == 9 ? SMOOTH_QUARTZ : RED_TERRACOTTA;
      }
      if (k == 1) {
        return d == 4 ? CAKE : d == 6 ? DECORATED_POT : d == 8 ? FLOWER_POT : AIR;
      }
      return AIR;
    }
    if (c == 7 && d >= 3 && d <= 9) {
      if (k == 0) {
        // Smokers at d 5 and 6 face 3 and carry the value 1 through WarCodes.val.
        return d == 5 || d == 6 ? WarCodes.val(WarCodes.f(SMOKER, 3), 1) : POLISHED_ANDESITE;
      }
      if (k == 1) {
        return d == 3 || d == 8 ? CAULDRON : d == 4 ? BREWING_STAND : AIR;
      }
      return AIR;
    }
    // This k 2 test runs before the c 5 to 7 back counter, so the two-panel run covers c 5 and 6
    // at that height; c 2, 3, 4 and 7 at d 10, k 2 get AIR from wide().
    if (d == 10 && k == 2) {
      return wide(89, 2, out, c, 5, r0, out);
    }
    if (d == 10 && c >= 5) {
      return k == 0 ? (c == 5 ? BARREL : SMOOTH_QUARTZ) : AIR;
    }
    return AIR;
  }

  private static int tailor(int c, int d, int k, int out, int in, boolean r0, int v) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // At c 1 the cloth wall fills k 0 to 2, except at d 6, which has a plank base and panel 106
    // above. The bolt index is (3d + k + v) mod 7; for example d 3, k 0, v 0 gives 9 mod 7 = 2,
    // brown wool.
    if (c == 1 && d >= 3 && d <= 9) {
      if (k == 3) {
        return AIR;
      }
      if (d == 6) {
        return k == 0 ? DARK_OAK_PLANKS : WarCodes.panel(106, 1);
      }
      int[] bolts = {GRAY_WOOL, BLUE_WOOL, BROWN_WOOL, BLACK_WOOL, LIGHT_GRAY_WOOL, WHITE_WOOL, GREEN_WOOL};
      return bolts[Math.floorMod(d * 3 + k + v, bolts.length)];
    }
    // form(d + 1) makes the form at d 3 grey and the one at d 6 black, with a lightning rod at k
    // 2.
    if (c == 7 && (d == 3 || d == 6)) {
      return k == 0 ? DARK_OAK_FENCE : k == 1 ? form(d + 1) : k == 2 ? LIGHTNING_ROD : AIR;
    }
    if (c == 5 && (d == 4 || d == 6)) {
      if (d == 4) {
        return k == 0 ? WarCodes.f(LOOM, out) : AIR;
      }
      return k == 0 ? DARK_OAK_SLAB | 0x1000 : k == 1 ? WHITE_CARPET : AIR;
    }
    if (c == 5 && d == 5 && k == 0) {
      return WarCodes.f(SPRUCE_STAIRS, in);
    }
    if (d == 8 && c >= 3 && c <= 5) {
      if (k == 0) {
        return DARK_OAK_PLANKS;
      }
      return k == 1 ? (c == 3 ? BLUE_CARPET : c == 4 ? LIGHT_GRAY_CARPET : SCALE_PLATE) : AIR;
    }
    if (c == 7 && (d == 8 || d == 9)) {
      return k == 1 || k == 2 ? WarCodes.panel(88, 3) : AIR;
    }
    // The back wall panels are 102 at c 3 and 4 and 106 from c 5 on; k 3 here stays AIR.
    if (d == 10 && c >= 3) {
      if (k == 0) {
        return c == 3 ? AIR : BARREL;
      }
      if (k == 1 || k == 2) {
        return c <= 4 ? WarCodes.panel(102, out) : WarCodes.panel(106, out);
      }
    }
    return AIR;
  }

  private static int tobacco(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 9)) {
      return LANTERN | 0x1000;
    }
    // Shelves run along c 1 with panel 99 facing 1, and along c 7 from d 3 to 5 with panel 99
    // facing 3.
    if (c == 1 && d >= 3 && d <= 9) {
      return k == 0 ? (SPRUCE_SLAB | 0x1000) : k <= 2 ? WarCodes.panel(99, 1) : AIR;
    }
    if (c == 7 && d >= 3 && d <= 5) {
      return k == 0 ? BARREL : k <= 2 ? WarCodes.panel(99, 3) : AIR;
    }
    // Floor-level panels 100 facing out stand at c 4 to 6, in front of the d 7 counter.
    if (d == 6 && c >= 4 && c <= 6 && k == 0) {
      return WarCodes.panel(100, out);
    }
    if (d == 7 && c >= 3) {
      if (k == 0) {
        return DARK_OAK_PLANKS;
      }
      if (k == 1) {
        return c == 3 ? WarCodes.f(LECTERN, out)
            : c == 4 ? CANDLE
            : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000
            : c == 6 ? DECORATED_POT : AIR;
      }
      return AIR;
    }
    if (d == 10 && c >= 3) {
      if (k == 0) {
        return c == 3 ? AIR : BARREL;
      }
      return k <= 2 ? WarCodes.panel(100, out) : AIR;
    }
    return AIR;
  }

  private static int hardware(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 5) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // Chains hang at k 3 at (4, 3) and (6, 3).
    if (k == 3 && (c == 4 || c == 6) && d == 3) {
      return CHAIN;
    }
    if (c == 1 || c == 7) {
      if (d >= 3 && d <= 9) {
        // The ladder at (7, 9) is returned at every height, k 3 included, because it is tested
        // before any k check.
        if (c == 7 && d == 9) {
          return WarCodes.f(LADDER, 3);
        }
        if (k == 0) {
          // Even depths are chests facing 1 on the c 1 wall and 3 on the c 7 wall; odd depths are
          // barrels.
          return (d & 1) == 0
              ? WarCodes.f(CHEST, c == 1 ? 1 : 3)
              : BARREL;
        }
        return k <= 2 ? WarCodes.panel(101, c == 1 ? 1 : 3) : AIR;
      }
    }
    // The anvil at (5, 6) has nothing above it. The other three island cells hold a lantern on c 4
    // or a chain on c 5.
    if ((c == 4 || c == 5) && (d == 5 || d == 6)) {
      if (k == 0) {
        return c == 5 && d == 6 ? WarCodes.f(ANVIL, out) : BARREL;
      }
      return k == 1 && !(c == 5 && d == 6) ? (c == 4 ? LANTERN : CHAIN) : AIR;
    }
    if (d == 9 && c >= 3 && c <= 6) {
      if (k == 0) {
        return WarCodes.val(STRIPPED_DARK_OAK_LOG, 1);
      }
      return k == 1 ? (c == 4 ? WarCodes.f(DROPPER, out) | 0x4000
          : c == 6 ? WarCodes.val(WarCodes.f(GRINDSTONE, out), 1) : AIR) : AIR;
    }
    if (d == 10 && c >= 3) {
      return k == 0 ? (c == 3 ? AIR : BARREL) : k <= 2 ? WarCodes.panel(101, out) : AIR;
    }
    return AIR;
  }

  private static int pharmacy(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 3, 8) || lamp(c, d, k, 6, 6)) {
      return LANTERN | 0x1000;
    }
    if (c == 1 && d >= 3 && d <= 9) {
      return k == 0 ? SPRUCE_PLANKS : k <= 2 ? WarCodes.panel(92, 1) : AIR;
    }
    if (c == 4 && (d == 3 || d == 5 || d == 7)) {
      return k == 0 ? DARK_OAK_FENCE : k == 1 ? RED_CARPET : AIR;
    }
    if (c == 5 && d >= 3 && d <= 8) {
      if (k == 0) {
        return SMOOTH_QUARTZ;
      }
      return k == 1 ? (d == 3 || d == 6 ? BREWING_STAND
          : d == 4 ? CAKE : d == 8 ? FLOWER_POT : AIR) : AIR;
    }
    if (c == 7 && d >= 3 && d <= 8) {
      if (k == 0) {
        return POLISHED_DIORITE;
      }
      if (k == 1) {
        return d == 4 ? CAULDRON : d == 6 ? BREWING_STAND : d == 7 ? DECORATED_POT : AIR;
      }
      // wide(103, 2, 3, d, 4, ...) fills only d 4 and 5. With facing 3, leftIsLow equals r0, so
      // row 0 gets 103 at d 4 and 104 at d 5, and row 1 the reverse.
      return k == 2 ? wide(103, 2, 3, d, 4, r0, out) : AIR;
    }
    if (d == 10 && c >= 3) {
      if (k == 0) {
        return c == 3 ? AIR : DARK_OAK_PLANKS;
      }
      if (k == 1) {
        return c == 4 ? BREWING_STAND
            : c == 6 ? WarCodes.f(DROPPER, out) | 0x4000 : AIR;
      }
      return k == 2 ? WarCodes.panel(92, out) : AIR;
    }
    return AIR;
  }

  private static int radio(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    if (c == 1 && d >= 3 && d <= 9) {
      // Even depths are jukeboxes and odd depths note blocks, with panel 93 facing 1 above.
      return k == 0 ? ((d & 1) == 0 ? JUKEBOX : NOTE_BLOCK)
          : k <= 2 ? WarCodes.panel(93, 1) : AIR;
    }
    if (c == 7 && d >= 4 && d <= 7) {
      if (k == 0) {
        return DARK_OAK_PLANKS;
      }
      // The c 7 bench holds a repeater, a torch, a comparator and a note block for d 4 to 7; the
      // stool at (6, 5) faces 3.
      if (k == 1) {
        return d == 4 ? WarCodes.f(REPEATER, 3)
            : d == 5 ? REDSTONE_TORCH
            : d == 6 ? WarCodes.f(COMPARATOR, 3) : NOTE_BLOCK;
      }
      return k == 2 ? WarCodes.panel(93, 3) : AIR;
    }
    if (c == 6 && d == 5 && k == 0) {
      return WarCodes.f(SPRUCE_STAIRS, 3);
    }
    // (7, 3) holds a two-high lightning rod at k 0 and 1.
    if (c == 7 && d == 3) {
      return k <= 1 ? LIGHTNING_ROD : AIR;
    }
    if (d == 8 && c >= 3 && c <= 5) {
      if (k == 0) {
        return WarCodes.val(STRIPPED_DARK_OAK_LOG, 1);
      }
      return k == 1 ? (c == 3 ? NOTE_BLOCK : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000 : DAYLIGHT_DETECTOR) : AIR;
    }
    if (d == 10 && c >= 3) {
      return k == 0 ? (c == 3 ? AIR : NOTE_BLOCK)
          : k <= 2 ? WarCodes.panel(93, out) : AIR;
    }
    return AIR;
  }

  private static int bakery(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    if (c == 1 && d >= 3 && d <= 9) {
      return k == 0 ? BARREL : k <= 2 ? WarCodes.panel(94, 1) : AIR;
    }
    // White wool runs along c 7 for d 3 to 5, with a second layer only at d 4.
    if (c == 7 && d >= 3 && d <= 5) {
      return k == 0 || (k == 1 && d == 4) ? WHITE_WOOL : AIR;
    }
    if (d == 7 && c >= 3) {
      if (k == 0) {
        return SPRUCE_PLANKS;
      }
      return k == 1 ? (c == 4 || c == 6 ? CAKE
          : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000 : AIR) : AIR;
    }
    // The oven row has furnaces at c 4 and 6 between bricks, a brick layer at k 1 and panel 94 at
    // k 2; c 3 is left open at k 0 and 1.
    if (d == 10 && c >= 3) {
      if (k == 0) {
        return c == 3 ? AIR : (c == 4 || c == 6
            ? WarCodes.val(WarCodes.f(FURNACE, out), 1) : BRICKS);
      }
      if (k == 1) {
        return c == 3 ? AIR : BRICKS;
      }
      return k == 2 ? WarCodes.panel(94, out) : AIR;
    }
    if (c == 7 && d == 9 && k == 0) {
      return DARK_OAK_SLAB | 0x1000;
    }
    return AIR;
  }

  private static int butcher(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // The d 7 counter is glass at k 1, except for the scale at c 3 and the dropper at c 7.
    if (d == 7 && c >= 3) {
      return k == 0 ? WHITE_CONCRETE
          : k == 1 ? (c == 3 ? SCALE_PLATE
          : c == 7 ? WarCodes.f(DROPPER, out) | 0x4000 : GLASS)
          : AIR;
    }
    if (d == 10 && c >= 3) {
      // At d 10 the floor is open except for white concrete at c 7, with panel 95 at k 1 and 2
      // from c 3 to 7.
      return k == 0 ? (c == 3 ? AIR : (c == 7 ? WHITE_CONCRETE : AIR))
          : k <= 2 ? WarCodes.panel(95, out) : AIR;
    }
    if (c == 5 && d == 9 && k == 0) {
      return STRIPPED_DARK_OAK_LOG;
    }
    if (c == 7 && (d == 3 || d == 4)) {
      return k <= 1 ? WHITE_CONCRETE : AIR;
    }
    // The c 1 wall has a barrel at d 6 under panel 105, and stone slabs elsewhere under panel 95.
    if (c == 1 && d >= 3 && d <= 9) {
      if (k == 0) {
        return d == 6 ? BARREL : (SMOOTH_STONE_SLAB | 0x1000);
      }
      if (k == 2 && d == 6) {
        return WarCodes.panel(105, 1);
      }
      return k <= 2 ? WarCodes.panel(95, 1) : AIR;
    }
    return AIR;
  }

  private static int shoes(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // face is the panel facing for each wall: 1 at c 1 and 3 at c 7. Seats at c 1 for d 4 to 6 are
    // stairs; the other wall cells are slab bases.
    if ((c == 1 || c == 7) && d >= 3 && d <= 9) {
      int face = c == 1 ? 1 : 3;
      if (k == 0) {
        return c == 1 && d >= 4 && d <= 6 ? WarCodes.f(DARK_OAK_STAIRS, 3)
            : (SPRUCE_SLAB | 0x1000);
      }
      return k <= 2 ? WarCodes.panel(96, face) : AIR;
    }
    // (4, 5) is a spruce slab without the 0x1000 flag the other slabs carry.
    if (c == 4 && d == 5 && k == 0) {
      return SPRUCE_SLAB;
    }
    if (d == 8 && c >= 4 && c <= 6) {
      if (k == 0) {
        return WarCodes.val(STRIPPED_DARK_OAK_LOG, 1);
      }
      return k == 1 ? (c == 5 ? WarCodes.f(DROPPER, out) | 0x4000 : c == 6 ? CANDLE : AIR) : AIR;
    }
    // The d 10 workbench puts an anvil at c 5 on the floor and a grindstone at c 4 on k 1.
    if (d == 10 && c >= 3) {
      if (k == 0) {
        return c == 3 ? AIR : (c == 5 ? WarCodes.f(ANVIL, out) : DARK_OAK_PLANKS);
      }
      if (k == 1) {
        return c == 4 ? WarCodes.val(WarCodes.f(GRINDSTONE, out), 1)
            : c == 6 ? CANDLE : AIR;
      }
      return k == 2 ? WarCodes.panel(96, out) : AIR;
    }
    return AIR;
  }

  private static int florist(int c, int d, int k, int out, int in, boolean r0, int v) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    if ((c == 1 || c == 7) && d >= 3 && d <= 9) {
      // At c 7 the front depths, d 3 and 4, are cauldrons holding a flower offset by 2 from d + v.
      if (c == 7 && d <= 4) {
        return k == 0 ? CAULDRON : k == 1 ? flower(d + v + 2) : AIR;
      }
      if (k == 0) {
        return SPRUCE_SLAB | 0x1000;
      }
      // Along the stands k 1 uses flower(2d + c + v) and k 2 adds a potted fern on even depths.
      // Example: v 0, c 1, d 4 gives 9 mod 6 = 3, a tulip.
      return k == 1 ? flower(d * 2 + c + v) : (k == 2 && (d & 1) == 0 ? POTTED_FERN : AIR);
    }
    // The centre island mixes c + d + v, so its four cells hold differing pots.
    if ((c == 4 || c == 5) && (d == 5 || d == 6)) {
      return k == 0 ? (SPRUCE_SLAB | 0x1000) : (k == 1 ? flower(c + d + v) : AIR);
    }
    if (d == 9 && c >= 3 && c <= 6) {
      if (k == 0) {
        return SPRUCE_PLANKS;
      }
      return k == 1 ? (c == 4 ? WHITE_CARPET
          : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000 : c == 6 ? POTTED_AZALEA : AIR) : AIR;
    }
    return AIR;
  }

  private static int books(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // Both side walls are bookshelves from k 0 to 2 for d 3 to 10. The desk at d 10 covers only c
    // 4 to 6, so the c 7 shelf there is untouched.
    if ((c == 1 || c == 7) && d >= 3 && d <= 10) {
      return k <= 2 ? BOOKSHELF : AIR;
    }
    // The reading table spans c 4 at d 5 and 6, with a lantern on it at d 5.
    if ((c == 4) && (d == 5 || d == 6)) {
      return k == 0 ? (DARK_OAK_SLAB | 0x1000)
          : (k == 1 && d == 5 ? LANTERN : AIR);
    }
    if (c == 5 && d == 8 && k == 0) {
      return WarCodes.f(DARK_OAK_STAIRS, in);
    }
    if (d == 10 && c >= 4 && c <= 6) {
      if (k == 0) {
        return DARK_OAK_PLANKS;
      }
      return k == 1 ? (c == 4 ? WarCodes.f(LECTERN, out)
          : c == 6 ? WarCodes.f(DROPPER, out) | 0x4000 : CANDLE) : (k == 2 && c == 5 ? WarCodes.panel(7, out) : AIR);
    }
    return AIR;
  }

  private static int laundry(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 3) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // A row of chains with val 1 hangs at k 3 along d 7 from c 3 to 7.
    if (k == 3 && d == 7 && c >= 3) {
      return WarCodes.val(CHAIN, 1);
    }
    // The laundry's counter stands at the front, d 4, from c 3 to 7.
    if (d == 4 && c >= 3) {
      if (k == 0) {
        return SPRUCE_PLANKS;
      }
      return k == 1 ? (c == 3 ? WHITE_WOOL
          : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000
          : c == 6 ? LIGHT_BLUE_WOOL : AIR) : AIR;
    }
    if (d == 9 && c >= 4 && c <= 6) {
      return k == 0 ? CAULDRON : AIR;
    }
    // A folding bench runs along c 1 for d 6 to 8, with a scale at d 7.
    if (c == 1 && d >= 6 && d <= 8) {
      return k == 0 ? (SPRUCE_SLAB | 0x1000) : (k == 1 && d == 7 ? SCALE_PLATE : AIR);
    }
    if (c == 1 && d == 3) {
      return k <= 2 ? WarCodes.panel(97, 1) : AIR;
    }
    if (c == 7 && d >= 5 && d <= 9) {
      return k == 0 ? BARREL : k <= 2 ? WarCodes.panel(97, 3) : AIR;
    }
    if (d == 10 && c >= 3) {
      return k == 0 ? (c == 3 ? AIR : WHITE_WOOL)
          : k <= 2 ? WarCodes.panel(97, out) : AIR;
    }
    return AIR;
  }

  private static int candy(int c, int d, int k, int out, int in, boolean r0) {
    if (lamp(c, d, k, 3, 4) || lamp(c, d, k, 5, 8)) {
      return LANTERN | 0x1000;
    }
    // Wall shelves have a barrel at d 6 and stone slabs elsewhere, under panel 98 facing 1 on c 1
    // and 3 on c 7.
    if ((c == 1 || c == 7) && d >= 3 && d <= 9) {
      int face = c == 1 ? 1 : 3;
      return k == 0 ? (d == 6 ? BARREL : SMOOTH_STONE_SLAB | 0x1000)
          : k <= 2 ? WarCodes.panel(98, face) : AIR;
    }
    if (d == 7 && c >= 3 && c <= 6) {
      if (k == 0) {
        return SMOOTH_QUARTZ;
      }
      return k == 1 ? (c == 3 ? CAKE : c == 4 ? GLASS
          : c == 5 ? WarCodes.f(DROPPER, out) | 0x4000 : DECORATED_POT) : AIR;
    }
    if (d == 10 && c >= 3) {
      return k == 0 ? (c == 3 ? AIR : BARREL) : k <= 2 ? WarCodes.panel(98, out) : AIR;
    }
    return AIR;
  }

  private static int parlour(int c, int d, int k, int out, int in, boolean r0, int v) {
    if (lamp(c, d, k, 5, 4) || lamp(c, d, k, 2, 7)) {
      return LANTERN | 0x1000;
    }
    // Column 1 returns in every case: a fence at d 2, panels 48 and 7 at k 2 on d 4 and d 8, and a
    // plank block between bookshelves at d 7 to 9; anything else there is AIR.
    if (c == 1) {
      if (d == 2) {
        return k <= 1 ? DARK_OAK_FENCE : AIR;
      }
      if (d == 4 && k == 2) {
        return WarCodes.panel(48, 1);
      }
      if (d == 8 && k == 2) {
        return WarCodes.panel(7, 1);
      }
      if (d >= 7 && d <= 9 && k == 0) {
        return d == 8 ? DARK_OAK_PLANKS : BOOKSHELF;
      }
      return AIR;
    }
    // Column 7 likewise returns in every case, so the rug and table tests below only ever see c 2
    // to 6.
    if (c == 7) {
      if (d == 3 && k == 0) {
        return WarCodes.f(DARK_OAK_STAIRS, 1);
      }
      if (d == 6) {
        return k == 0 ? DARK_OAK_FENCE : k == 1 ? LANTERN : AIR;
      }
      if (d == 8 && k == 0) {
        return JUKEBOX;
      }
      return AIR;
    }
    if (d == 7 && c >= 4 && c <= 6) {
      return k == 0 ? WarCodes.f(RED_NETHER_BRICK_STAIRS, in) : AIR;
    }
    // The table at (5, 5) is tested before the rug, so the rug's red centre shows only at (5, 4).
    // The low bit of v picks a flower pot or a candle.
    if (d == 5 && c == 5) {
      return k == 0 ? DARK_OAK_SLAB | 0x1000 : k == 1 ? (v & 1) == 0 ? FLOWER_POT : CANDLE : AIR;
    }
    // The rug covers c 4 to 6 and d 3 to 6 at k 0, with a brown border and a red centre.
    if (k == 0 && c >= 4 && c <= 6 && d >= 3 && d <= 6) {
      return c == 4 || c == 6 || d == 3 || d == 6 ? BROWN_CARPET : RED_CARPET;
    }
    return AIR;
  }

  /* ===== the upper storeys ===== */

  private static final int[] CURTAINS =
      {RED_WOOL, GREEN_WOOL, BLUE_WOOL, YELLOW_WOOL, BROWN_WOOL, RED_WOOL, LIGHT_GRAY_WOOL, GREEN_WOOL};

  /**
   * WHITE_TERRACOTTA takes two of the six slots here, and CURTAINS repeats RED_WOOL and GREEN_WOOL
   * among its eight.
   */
  private static final int[] PAPER =
      {WHITE_TERRACOTTA, YELLOW_TERRACOTTA, LIGHT_GRAY_TERRACOTTA, SMOOTH_SANDSTONE, WHITE_TERRACOTTA, CALCITE};

  /** One furnished flat per upper storey; wallpaper, curtains and layout are picked by seed. */
  private static int flat(int y, int c, int w, int d, int storeys, int out, long seed) {
    // s counts four-block storeys from y 64, so y 69 to 71 give s 1 and y 72 gives s 2. storeys
    // includes the ground storey, so storeys 3 gives flats at s 1 and 2. Flats are five deep, and
    // d over 5 is NONE.
    int s = (y - 64) >> 2;
    if (s < 1 || s >= storeys || d > 5) {
      return WarCodes.NONE;
    }
    // ka is the height above the storey floor. The floor is at 64 + 4s, giving ka -1, and
    // furniture uses ka 0 to 2. For s 1 that floor row would be y 68, which cell() sends to
    // ground() as the shop ceiling.
    int ka = y - (65 + 4 * s);
    if (ka < 0) {
      // The storey's floor.
      return d <= 4 && c >= 1 ? SPRUCE_PLANKS : WarCodes.NONE;
    }
    // fs mixes the storey into the seed, so each storey makes its own wallpaper, curtain, net and
    // layout choices.
    long fs = seed * 31L + s;
    // Each choice scales a hash by the table length or layout count and truncates it to an index,
    // using a different salt pair per choice.
    int paper = PAPER[(int) (RealmNoise.hash(fs, 41L, 5751L) * PAPER.length)];
    // c 0 and the back row d 5 are the flat's wallpapered walls.
    if (c == 0 || d == 5) {
      return paper;
    }
    // The two windows sit at c 2 and c w-3. For w 9 that is c 2 and 6, with drapes at c 1, 3, 5
    // and 7.
    int w1 = 2;
    int w2 = w - 3;
    int curtain = CURTAINS[(int) (RealmNoise.hash(fs, 43L, 5752L) * CURTAINS.length)];
    boolean nets = RealmNoise.hash(fs, 47L, 5753L) < 0.55;
    // Front row: net curtains at the two windows, drapes beside them.
    if (d == 1) {
      if (c == w1 || c == w2) {
        // Net curtains appear only at ka 1 and only when the hash falls below 0.55. The flag ORed
        // into NET_CURTAIN is picked by whether out is 0 or 2.
        return ka == 1 && nets
            ? WarCodes.NET_CURTAIN | (out == 0 || out == 2 ? 327680 : 163840)
            : AIR;
      }
      if ((Math.abs(c - w1) == 1 || Math.abs(c - w2) == 1) && ka <= 1) {
        return curtain;
      }
      return AIR;
    }
    // kind picks one of four layouts, and the default branch serves both layout 3 and any other
    // value. Each layout furnishes only d 2 to 4, since d 1 and d 5 were handled above.
    int kind = (int) (RealmNoise.hash(fs, 53L, 5754L) * 4.0);
    int in = WarCodes.back(out);
    switch (kind) {
      // Layout 0: stairs facing in along d 4 at c 4 to 6 with panel 48 above c 5, a fence with a
      // lantern at c 1, bookshelves at c 2 and 3 and a jukebox at c 7. A slab table with a candle
      // stands at (5, 3) and stairs facing out at (3, 2), on a red rug for d 2 to 3.
      case 0:
        if (ka == 2 && c == 4 && d == 2) {
          return LANTERN | 0x1000;
        }
        if (d == 4) {
          if (c >= 4 && c <= 6) {
            return ka == 0 ? WarCodes.f(RED_NETHER_BRICK_STAIRS, in)
                : (ka == 1 && c == 5 ? WarCodes.panel(48, out) : AIR);
          }
          if (c == 1) {
            return ka == 0 ? DARK_OAK_FENCE : (ka == 1 ? LANTERN : AIR);
          }
          if (c == 2 || c == 3) {
            return ka == 0 ? BOOKSHELF : AIR;
          }
          return c == 7 && ka == 0 ? JUKEBOX : AIR;
        }
        if (d == 3 && c == 5) {
          return ka == 0 ? (DARK_OAK_SLAB | 0x1000) : (ka == 1 ? WarCodes.val(CANDLE, 1) : AIR);
        }
        if (d == 2 && c == 3 && ka == 0) {
          return WarCodes.f(DARK_OAK_STAIRS, out);
        }
        return ka == 0 && c >= 4 && c <= 6 && d <= 3 ? RED_CARPET : AIR;
      // Layout 1: along d 4 a furnace at c 2, a two-high white concrete block at c 6, barrels at c
      // 4 and 5 with a pot and a candle, and panel 49 over c 3. A slab table at d 2 spans c 4 and
      // 5, between stairs at c 3 and c 6 facing 3 and 1.
      case 1:
        if (ka == 2 && c == 4 && d == 3) {
          return LANTERN | 0x1000;
        }
        if (d == 4) {
          if (c == 2) {
            return ka == 0 ? WarCodes.val(WarCodes.f(FURNACE, out), 1) : AIR;
          }
          if (c == 6) {
            return ka <= 1 ? WHITE_CONCRETE : AIR;
          }
          if (c == 4 || c == 5) {
            return ka == 0 ? BARREL
                : (ka == 1 ? (c == 4 ? FLOWER_POT : WarCodes.val(CANDLE, 1)) : AIR);
          }
          return c == 3 && ka == 1 ? WarCodes.panel(49, out) : AIR;
        }
        if (d == 2 && (c == 4 || c == 5)) {
          return ka == 0 ? (SPRUCE_SLAB | 0x1000) : (ka == 1 && c == 4 ? DECORATED_POT : AIR);
        }
        if (d == 2 && (c == 3 || c == 6) && ka == 0) {
          return WarCodes.f(SPRUCE_STAIRS, c == 3 ? 3 : 1);
        }
        return AIR;
      // Layout 2: at c 4 and 5 the d 4 row is white wool and the d 3 row takes the curtain colour,
      // with panel 48 over (4, 4). A barrel and candle stand at (3, 4), plank blocks at c 6 and 7,
      // and a brown rug runs along d 2.
      case 2:
        if (ka == 2 && c == 5 && d == 2) {
          return LANTERN | 0x1000;
        }
        if ((c == 4 || c == 5) && (d == 3 || d == 4)) {
          return ka == 0 ? (d == 4 ? WHITE_WOOL : curtain)
              : (ka == 1 && d == 4 && c == 4 ? WarCodes.panel(48, out) : AIR);
        }
        if (c == 3 && d == 4) {
          return ka == 0 ? BARREL : (ka == 1 ? WarCodes.val(CANDLE, 1) : AIR);
        }
        if ((c == 6 || c == 7) && d == 4) {
          return ka <= 1 ? DARK_OAK_PLANKS : AIR;
        }
        return ka == 0 && d == 2 && c >= 3 && c <= 6 ? BROWN_CARPET : AIR;
      // Layout 3: two-high bookshelves at c 1 and 2 along d 4, a slab desk at c 5 and 6 with a
      // lantern on c 6, panel 7 over c 3 and a jukebox at c 7. Stairs facing out stand at (5, 3),
      // and a green rug runs along d 2.
      default:
        if (ka == 2 && c == 3 && d == 3) {
          return LANTERN | 0x1000;
        }
        if (d == 4) {
          if (c <= 2) {
            return ka <= 1 ? BOOKSHELF : AIR;
          }
          if (c == 5 || c == 6) {
            return ka == 0 ? (DARK_OAK_SLAB | 0x1000) : (ka == 1 && c == 6 ? LANTERN : AIR);
          }
          return c == 3 && ka == 1 ? WarCodes.panel(7, out) : c == 7 && ka == 0 ? JUKEBOX : AIR;
        }
        if (d == 3 && c == 5 && ka == 0) {
          return WarCodes.f(DARK_OAK_STAIRS, out);
        }
        return ka == 0 && d == 2 && c >= 3 && c <= 6 ? GREEN_CARPET : AIR;
    }
  }
}
