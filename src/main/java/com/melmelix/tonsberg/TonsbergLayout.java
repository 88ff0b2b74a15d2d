package com.melmelix.tonsberg;

/**
 * The settlement layout as plain integer math: the parts, the plan of each
 * part, and the packed cells that say which block goes where.
 */
public final class TonsbergLayout {

  // Cells: code in the low byte, facing, a top-half bit and an extra nibble
  // packed above it; turn() rotates facings as ((dir - 1 + rot) & 3) + 1.
  public static final int NONE = 0, AIR = 1, COBBLE = 2, MOSSY_COBBLE = 3,
    STONE_BRICKS = 4, MOSSY_BRICKS = 5, CRACKED_BRICKS = 6, ANDESITE = 7,
    GRAVEL = 8, PATH = 9, CALCITE = 10, DARK_LOG = 11, SPRUCE_LOG = 12,
    STRIPPED_DARK_LOG = 13, DARK_PLANKS = 14, SPRUCE_PLANKS = 15,
    SLATE = 16, SLATE_STAIRS = 17, SLATE_SLAB = 18, DARK_STAIRS = 19,
    DARK_SLAB = 20, SPRUCE_STAIRS = 21, BRICK_STAIRS = 22, BRICKS = 23,
    COBBLE_WALL = 24, DARK_FENCE = 25, SPRUCE_FENCE = 26, PANE = 27,
    SPRUCE_DOOR = 28, DARK_DOOR = 29, LANTERN = 30, CAMPFIRE = 31,
    BELL = 32, CANDLE = 33, CARPET = 34, BOOKSHELF = 35, BARREL = 36,
    SMOKER = 37, CRAFTING = 38, BED = 39, FARMLAND = 40, WHEAT = 41,
    CARROTS = 42, POTATOES = 43, WATER = 44, COMPOSTER = 45, HAY = 46,
    DIRT = 47, MUD_BRICKS = 48, PACKED_MUD = 49, DARK_WOOD = 50,
    BROWN_TERRACOTTA = 51, MOSS = 52, GREEN_TERRACOTTA = 53, SHROOMLIGHT = 54,
    CHISELED = 55, BRICK_SLAB = 56, DEEPSLATE_BRICKS = 57, CHAIN = 58,
    LIGHTNING_ROD = 59, PRESSURE_PLATE = 60, COBWEB = 61, POLISHED_DEEPSLATE = 62,
    STRIPPED_SPRUCE_LOG = 63, COBBLE_SLAB = 64, FLOWER_POT = 65,
    CHEST = 66, CODES = 67;
  public static final int UP = 0, N = 1, E = 2, S = 3, W = 4;
  public static final int SQUARE = 0, CHURCH = 1, HOUSE = 2;
  public static final int WHITE = 0, STONE = 1, TIMBER = 2;

  /**
   * Packs a cell as bits 0-7 code, 8-10 facing, 11 top half, 12 and up extra. Code must stay under
   * 256, facing under 8 and extra under 16, or fields bleed into each other; extra(cell) only
   * reads four bits back.
   */
  public static int cell(int code, int facing, boolean topHalf, int extra) {
    return code | (facing << 8) | (topHalf ? 1 << 11 : 0) | (extra << 12);
  }

  public static int cell(int code) {
    return code;
  }

  private static int cell(int code, int facing) {
    return cell(code, facing, false, 0);
  }

  public static int code(int cell) {
    return cell & 0xFF;
  }

  public static int facing(int cell) {
    return (cell >> 8) & 0x7;
  }

  public static boolean top(int cell) {
    return ((cell >> 11) & 1) != 0;
  }

  public static int extra(int cell) {
    return (cell >> 12) & 0xF;
  }

  /**
   * Cycles N, E, S, W by quarter turns, leaving UP alone: facing E (2) with rot 3 gives ((2 - 1 +
   * 3) & 3) + 1 = 1, which is N. Any rot works, since only its low two bits count.
   */
  public static int turn(int facing, int rot) {
    return facing == UP ? UP : ((facing - 1 + rot) & 3) + 1;
  }

  public static int dx(int facing) {
    return facing == E ? 1 : facing == W ? -1 : 0;
  }

  public static int dz(int facing) {
    return facing == S ? 1 : facing == N ? -1 : 0;
  }

  /** Plan coordinates → world offsets, turned by rot quarter turns. */
  public static int[] rotate(int x, int z, int rot) {
    // Masking with 3 keeps negative or large rot in range; rot -1 acts like 3.
    return switch (rot & 3) {
      case 1 -> new int[]{-z, x};
      case 2 -> new int[]{-x, -z};
      case 3 -> new int[]{z, -x};
      default -> new int[]{x, z};
    };
  }

  /** World offsets → plan coordinates. */
  public static int[] unrotate(int x, int z, int rot) {
    // Turning by 4 - rot finishes the full circle, so unrotate undoes rotate: rotate(2, 5, 1)
    // gives (-5, 2), and unrotate(-5, 2, 1) gives (2, 5) again.
    return rotate(x, z, 4 - (rot & 3));
  }

  // === Settlement parts ===
  // kind: 0 square and road, 1 church, 2 house. rot turns plan coordinates
  // into the world. style 0 whitewash, 1 stone, 2 timber. seed picks
  // materials, the garden and the chimney side.
  public record Part(int kind, int x, int z, int rot, int style, int seed) {
  }

  public static final Part[] PARTS = {
    new Part(0, 0, 0, 0, 0, 0),      // square, road and well
    new Part(1, 0, -8, 2, 0, 0),     // church
    new Part(2, -12, -4, 1, 0, 1),
    new Part(2, -12, 7, 1, 1, 2),
    new Part(2, 12, -4, 3, 2, 3),
    new Part(2, 12, 7, 3, 0, 4),
    new Part(2, -7, 14, 0, 2, 5),
    new Part(2, 7, 14, 0, 1, 6),
    new Part(2, -14, -16, 1, 1, 7),
    new Part(2, 14, -16, 3, 0, 8)
  };

  public static final int CHURCH_PART = 1;
  public static final int REACH = 42;

  public static int[] box(Part p) {
    return switch (p.kind()) {
      case 0 -> new int[]{-10, 0, -7, 10, 7, 21};
      // The church box reaches up to 32, over the spire tip at y = TOWER + 10 = 31.
      case 1 -> new int[]{-10, 0, -1, 10, 32, 32};
      // The house box grows from depth 8 to 14 when the seed gets a garden, matching the garden
      // rows GZ0..GZ1 that house() and foundation() add.
      default -> new int[]{-6, 0, -3, 6, 15, garden(p.seed()) ? 14 : 8};
    };
  }

  public static int depth(Part p) {
    // A negative depth lets callers read the cellar, whose floor sits at FLOOR = -15 with a cobble
    // shell one block lower.
    return p.kind() == CHURCH ? -17 : 0; // the church reaches down to its cellar
  }

  public static int at(Part p, int x, int y, int z) {
    return switch (p.kind()) {
      case 0 -> square(x, y, z);
      case 1 -> church(x, y, z);
      default -> house(p.style(), p.seed(), x, y, z);
    };
  }

  /** Ground block laid under a part's column, or 0 for none. */
  public static int foundation(Part p, int x, int z) {
    return switch (p.kind()) {
      case 0 -> inSquare(x, z) || road(x, z) ? DIRT : 0;
      case 1 -> Math.abs(x) <= 5 && z >= -1 && z <= 27 ? COBBLE
        : Math.abs(x) <= 7 && z >= -2 && z <= 29 ? DIRT : 0;
      default -> {
        if (Math.abs(x) <= 4 && z >= 0 && z <= 6) {
          yield COBBLE;
        }
        if (Math.abs(x) <= 1 && z >= -2 && z < 0) {
          yield DIRT;
        }
        yield garden(p.seed()) && Math.abs(x) <= 4 && z >= 8 && z <= 14
          ? DIRT : 0;
      }
    };
  }

  static int hash(int x, int y, int z, int seed) {
    // Mixes the coordinates and the seed into one int. Overflow wraps silently in Java, which is
    // fine here, since only the bit pattern matters.
    int h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ seed * 2654435;
    h ^= h >>> 13;
    h *= 1540483477;
    h ^= h >>> 15;
    // Clearing the sign bit keeps the result at 0 or more, so callers' % n gives 0..n-1 and never
    // a negative remainder.
    return h & 0x7FFFFFFF;
  }

  /** A rough mix of cobble and brick for stone walls. */
  private static int rubble(int x, int y, int z, int seed) {
    // Bands out of 100: 0-45 cobble, 46-71 bricks, 72-85 mossy cobble, 86-93 mossy bricks, 94-99
    // cracked bricks.
    int h = hash(x, y, z, seed) % 100;
    if (h < 46) {
      return COBBLE;
    }
    if (h < 72) {
      return STONE_BRICKS;
    }
    if (h < 86) {
      return MOSSY_COBBLE;
    }
    return h < 94 ? MOSSY_BRICKS : CRACKED_BRICKS;
  }

  /** Footprint: 19 wide × 19 deep, the corners cut off. */
  static boolean inSquare(int x, int z) {
    // At |x| 8 or 9 only z from -5 to 9 is kept, which cuts the four corners.
    return Math.abs(x) <= 9 && z >= -7 && z <= 11 && (Math.abs(x) < 8 || z > -6 && z < 10);
  }

  static boolean road(int x, int z) {
    return Math.abs(x) <= 1 && z > 11 && z <= 21;
  }

  static final int[][] LAMPS = {{-7, -5}, {7, -5}, {-8, 8}, {8, 8}};

  static int square(int x, int y, int z) {
    boolean sq = inSquare(x, z), rd = road(x, z);
    if (!sq && !rd) {
      return NONE;
    }
    if (rd) {
      // Road cells clear air up to y = 4 above the path, and leave everything above that alone.
      return y == 0 ? (hash(x, 0, z, 9) % 5 == 0 ? GRAVEL : PATH)
        : y <= 4 ? AIR : NONE;
    }
    // The well is centred two blocks south of the square's origin.
    int wx = x, wz = z - 2;
    // The well: a brick curb around the water, fence posts, a slab roof and a lantern.
    if (Math.abs(wx) <= 1 && Math.abs(wz) <= 1) {
      boolean mid = wx == 0 && wz == 0;
      if (y == 0) {
        return mid ? WATER : STONE_BRICKS;
      }
      if (y == 1) {
        return mid ? AIR : (hash(x, y, z, 3) % 3 == 0 ? MOSSY_BRICKS : STONE_BRICKS);
      }
      if (y == 2 || y == 3) {
        if (Math.abs(wx) == 1 && Math.abs(wz) == 1) {
          return SPRUCE_FENCE;
        }
        // The lantern hangs over the water.
        return mid && y == 3 ? cell(LANTERN, UP, true, 0) : AIR;
      }
      return y == 4 ? DARK_SLAB : AIR;
    }
    for (int[] l : LAMPS) {
      if (x == l[0] && z == l[1]) {
        return y == 0 ? STONE_BRICKS : y == 1 ? COBBLE_WALL
          : y <= 3 ? DARK_FENCE : y == 4 ? LANTERN : AIR;
      }
    }
    if (y == 0) {
      int h = hash(x, 0, z, 1) % 100;
      // The rim of the square is brick; the inner paving mixes cobble, andesite and gravel.
      if (Math.abs(x) == 9 || z == -7 || z == 11) {
        return h < 60 ? STONE_BRICKS : MOSSY_BRICKS;
      }
      return h < 42 ? COBBLE : h < 64 ? MOSSY_COBBLE
        : h < 80 ? ANDESITE : h < 92 ? STONE_BRICKS : GRAVEL;
    }
    if (y == 1 && x == -8 && (z == 3 || z == 4)) {
      return HAY;
    }
    if (y == 2 && x == -8 && z == 3) {
      return HAY;
    }
    if (y == 1 && x == 8 && (z == 2 || z == 4)) {
      return cell(BARREL, UP);
    }
    // Benches facing north.
    if (y == 1 && z == -2 && (x == -5 || x == -4 || x == 4 || x == 5)) {
      return cell(SPRUCE_STAIRS, N);
    }
    // Clearing only up to y = 6 leaves anything higher untouched.
    return y <= 6 ? AIR : NONE;
  }

  // === Family houses ===
  static final int HW = 4, D = 6, WALL = 4, HOUSE_TOP = 15;
  static final int GZ0 = 8, GZ1 = 14, TW = 3, TD = 6, TOWER = TD + 15;
  static final int NX = 4, NZ0 = 6, NZ1 = D + 20, NW = 6;
  public static final int BX = HW + 3, BZ0 = 5, BZ1 = D + 23, FLOOR = -WALL - 11;
  static final int STX = 2, STZ = 24, STEPS = 14;
  public static final int STAIR_X = STX, STAIR_Z = STZ, STAIR_STEPS = STEPS;

  static boolean garden(int seed) {
    // Only seeds 0..6 get a garden. In PARTS that is the houses with seeds 1 to 6, and not 7 or 8.
    return seed <= 6;
  }

  /** Chimney on the +x side for even seeds, on the -x side for odd ones. */
  static int chimneySide(int seed) {
    return seed % 2 == 0 ? 1 : -1;
  }

  /** Roof step at depth z, rising toward the ridge at z = 3. */
  static int inset(int z) {
    // Depth z runs 0..6 over the house; z = -1 and z = 7 give 0, the eave stairs. z = 3 gives 4,
    // the ridge.
    return z <= 3 ? z + 1 : 7 - z;
  }

  static int house(int style, int seed, int x, int y, int z) {
    int ax = Math.abs(x), c = chimneySide(seed);
    final int roofBlock, roofStair, roofSlab;
    final boolean slateRoof = style != 1;
    roofBlock = slateRoof ? SLATE : DARK_PLANKS;
    roofStair = slateRoof ? SLATE_STAIRS : DARK_STAIRS;
    roofSlab = slateRoof ? SLATE_SLAB : DARK_SLAB;
    int post = style == 2 ? SPRUCE_LOG : DARK_LOG;
    // Chimney stack beside the side wall, up to its cap.
    if (x == c * (HW + 1) && (z == 2 || z == 3) && y >= 1 && y <= HOUSE_TOP) {
      if (y == HOUSE_TOP) { // a campfire on top for the smoke
        return z == 2 ? cell(CAMPFIRE, S) : cell(COBBLE_SLAB);
      }
      if (y == HOUSE_TOP - 1) {
        return z == 2 ? STONE_BRICKS : cell(COBBLE_SLAB);
      }
      return style == 1 ? rubble(x, y, z, seed + 5)
        : (hash(x, y, z, seed) % 4 == 0 ? STONE_BRICKS : BRICKS);
    }
    if (y < 0) {
      return NONE;
    }
    // Roof, gables and loft.
    if (ax <= HW + 1 && z >= -1 && z <= 7 && y >= HW) {
      int i = inset(z);
      // Each inset step raises the roof two blocks: inset 1 sits at y 4-5, and the ridge (inset 4)
      // at y 10-11 with a slab at 12.
      int face = z < 3 ? S : N, base = 4 + 2 * i - 2;
      if (i == 0) {
        if (y == 4) {
          return cell(roofStair, face);
        }
      } else {
        if (z == 3) {
          if (y >= base && y <= base + 1) {
            return roofBlock;
          }
          if (y == base + 2) {
            return roofSlab;
          }
        } else {
          if (y == base + 2) {
            return cell(roofStair, face);
          }
          // At eave height the tops of the front and back walls stay free.
          if (y >= base && y <= base + 1 && (y != 4 || ax > 4 || (z != 0 && z != 6))) {
            return roofBlock;
          }
        }
        if (ax == 4 && z > 0 && z < D && y > 4 && y < base) {
          // The gable's attic window — skipped on the chimney's side.
          if (z == 3 && y >= 7 && y <= 8 && x != c * HW) {
            return PANE;
          }
          return gable(style, x, y, z, seed, post);
        }
        if (ax < HW && z > 0 && z < D && y > 4 && y < base) {
          // The plank row at WALL + 1 is the loft floor.
          return y == WALL + 1 ? SPRUCE_PLANKS : AIR;
        }
      }
    }
    boolean foot = ax <= HW && z >= 0 && z <= D;
    if (foot && y == 0) {
      // A plank floor inside a cobble rim.
      if (ax == HW || z == 0 || z == D) {
        return COBBLE;
      }
      return style == 2 ? DARK_PLANKS : SPRUCE_PLANKS;
    }
    boolean wall = foot && (ax == HW || z == 0 || z == D);
    if (wall && y >= 1 && y <= WALL) {
      return wallAt(style, seed, x, y, z, post, c);
    }
    if (foot && y >= 1 && y <= WALL) {
      return interior(style, seed, x, y, z, c);
    }
    // The path up to the door.
    if (ax <= 1 && (z == -1 || z == -2)) {
      if (y == 0) {
        return hash(x, 0, z, seed) % 4 == 0 ? GRAVEL : PATH;
      }
      return y <= 3 ? AIR : NONE;
    }
    // A one-block ring of air around the house clears ground growth next to the walls.
    if (ax <= HW + 1 && z >= -1 && z <= 7 && y >= 1 && y <= 3) {
      return AIR;
    }
    if (garden(seed) && ax <= HW && z >= GZ0 && z <= GZ1) {
      return gardenAt(seed, x, y, z);
    }
    return NONE;
  }

  /** Gable wall infill by style. */
  private static int gable(int style, int x, int y, int z, int seed, int post) {
    if (style == 1) {
      return rubble(x, y, z, seed);
    }
    if (style == 2) {
      // Timber gables put posts at z = 1 and z = D - 1, in line with the wall posts below.
      return z == 1 || z == D - 1 ? cell(post) : DARK_PLANKS;
    }
    // Whitewash with a log beam across the gable and a post up its middle.
    if (y == WALL + 2 && z != 3) {
      return cell(post, S);
    }
    if (z == 3 && y > 8) {
      return cell(post);
    }
    return CALCITE;
  }

  /** Outer wall blocks of a house, by style. */
  private static int wallAt(
    int style, int seed, int x, int y, int z, int post, int c
  ) {
    int ax = Math.abs(x);
    boolean frontBack = z == 0 || z == D;
    boolean corner = ax == HW && frontBack;
    // Doorway in the front wall.
    if (x == 0 && z == 0 && (y == 1 || y == 2)) {
      // The top half of the door is flagged through the topHalf bit; both halves face S.
      return cell(style == 2 ? DARK_DOOR : SPRUCE_DOOR, S, y == 2, 0);
    }
    // Windows in the front and back walls and on the side without the chimney.
    if (y == 2 || y == 3) {
      if (frontBack && ax == 2) {
        return PANE;
      }
      if (ax == HW && z == 3 && x != c * HW) {
        return PANE;
      }
    }
    if (style == 1) {
      if (corner) {
        return y % 2 == 0 ? STONE_BRICKS : ANDESITE;
      }
      if (y == 4) {
        // A log plate along the wall top.
        return cell(SPRUCE_LOG, frontBack ? E : S);
      }
      return rubble(x, y, z, seed);
    }
    if (corner) {
      return cell(post);
    }
    if (y == 1) {
      return hash(x, y, z, seed) % 4 == 0 ? MOSSY_COBBLE : COBBLE;
    }
    // A log plate along the wall top.
    if (y == 4) {
      return cell(post, frontBack ? E : S);
    }
    // Half-timbering: posts beside the door and near the corners, infill between.
    return frontBack ? (ax == 1 && z == 0 ? post
      : ax == HW - 1 ? post : (style == 2 ? DARK_PLANKS : CALCITE))
      : (z == 1 || z == D - 1 ? post : (style == 2 ? DARK_PLANKS : CALCITE));
  }

  /** Furnishings inside a house. */
  private static int interior(
    int style, int seed, int x, int y, int z, int c
  ) {
    // A lantern hanging under the loft.
    if (x == 0 && y == WALL && z == 3) {
      return cell(LANTERN, UP, true, 0);
    }
    if (y == 1) {
      // Kitchen on the chimney side.
      if (x == c * 3 && z == 2) {
        // The smoker faces into the room, away from the chimney wall.
        return cell(SMOKER, c > 0 ? W : E, true, 0);
      }
      if (x == c * 3 && z == 4) {
        return cell(BARREL, UP);
      }
      if (x == c * 3 && z == D - 1) {
        return CRAFTING;
      }
      // Bed and bookshelf on the other side.
      if (x == -c * 3 && z == HW) {
        // The bed takes two cells along z: foot at z = 4, head (top flag) at z = 5.
        return cell(BED, S, false, 0);
      }
      if (x == -c * 3 && z == D - 1) {
        return cell(BED, S, true, 0);
      }
      if (x == -c * 3 && z == 1) {
        return BOOKSHELF;
      }
      // A table with a chair on each side.
      if (x == 0 && z == HW) {
        return SPRUCE_FENCE;
      }
      if (x == -1 && z == HW) {
        return cell(SPRUCE_STAIRS, W);
      }
      if (x == 1 && z == HW) {
        return cell(SPRUCE_STAIRS, E);
      }
    }
    if (y == 2 && x == 0 && z == HW) {
      return PRESSURE_PLATE; // the table top
    }
    if (y == 2 && x == c * 3 && z == HW) {
      return FLOWER_POT;
    }
    if (y == 2 && x == -c * 3 && z == 1) {
      // The candle count rides in the extra nibble (2 here), within its 0..15 range.
      return cell(CANDLE, UP, false, 2);
    }
    return AIR;
  }

  private static int gardenAt(int seed, int x, int y, int z) {
    int ax = Math.abs(x);
    // The rows at GZ0 and GZ1 and the sides at |x| = HW form a fenced border on dirt.
    boolean edge = ax == HW || z == GZ1 || z == GZ0;
    if (y == 0) {
      if (edge) {
        return DIRT;
      }
      // A water hole for the crops and a spot for the composter.
      if (x == 0 && z == GZ0 + 3) {
        return WATER;
      }
      if (x == TW && z == GZ0 + 1) {
        return DIRT;
      }
      return FARMLAND;
    }
    if (y == 1) {
      if (edge) {
        return SPRUCE_FENCE;
      }
      if (x == 0 && z == GZ0 + 3) {
        return AIR;
      }
      if (x == TW && z == GZ0 + 1) {
        return COMPOSTER;
      }
      int crop = seed % 3 == 0 ? WHEAT : seed % 3 == 1 ? POTATOES : CARROTS;
      // On even seeds the middle three columns always grow wheat, whatever the seed's crop.
      if (ax <= 1 && seed % 2 == 0) {
        crop = WHEAT;
      }
      // The age goes in the extra nibble; 3 + (0..4) keeps it at 3..7, inside four bits.
      return cell(crop, UP, false, 3 + hash(x, 1, z, seed) % 5); // age 3..7
    }
    return y <= 3 && !edge ? AIR : NONE;
  }

  /** Where the old man stands in the church cellar, and which way he faces. */
  public static final int[] OLD_MAN = {-7, -14, STZ};
  public static final int OLD_MAN_FACING = E;

  /** Soldier spots in the church cellar. */
  public static final int[][] SOLDIERS = {{-2, -14, 21}, {5, -14, 27},
    {-4, -14, 11}, {5, -14, 15}};

  /** Cellar bounds: min x, y, z, then max x, y, z. */
  public static final int[] CELLAR = {-8, -15, 4, 8, -2, 30};

  // === The church ===

  /** Height of the cellar's vaulted ceiling at x. */
  public static int vault(int x) {
    // Integer division makes steps: x = 0 gives -4, x = 4 gives -5, x = 7 gives -8.
    return -4 - x * x / 12;
  }

  /** Whether a spot lies in the open room of the cellar. */
  public static boolean inCellar(int x, int y, int z) {
    // Open only strictly above FLOOR and up to the vault height at that x.
    return Math.abs(x) <= BX && z >= BZ0 && z <= BZ1
      && y > FLOOR && y <= vault(x);
  }

  // Tree picture on the cellar's end wall, one row per block down from y = -4.
  static final String[] TREE = new String[]{
    "....LLLoLLL....", "...LoLLLLLoL...", "..LLLBLLLBLLL..",
    ".LLLLLBLBLLLLL.", "LoLLBLLBLLBLLoL", "LLBBL.BTB.LBBLL",
    ".L..BBTTTBB..L.", "......TTT......", "......TTT......",
    "..RRRRTTTRRRR..", "oRr.Ro.T.oR.rRo"};

  static char tree(int x, int y) {
    // Row 0 is y = -4 and each lower y goes one row down. The 15 columns cover x from -7 to 7;
    // outside that the picture is blank.
    int r = -4 - y, col = x + 7;
    if (r < 0 || r >= TREE.length || col < 0 || col > 14) {
      return '.';
    }
    return TREE[r].charAt(col);
  }

  static int church(int x, int y, int z) {
    int ax = Math.abs(x);
    if (y < 0) {
      return below(x, y, z);
    }
    // The spire sits on top of the tower.
    if (ax <= HW && z >= -1 && z <= 7 && y >= TOWER) {
      return spire(x, y, z);
    }
    if (ax <= TW && z >= 0 && z <= TD) {
      return tower(x, y, z);
    }
    // The nave is asked first; NONE falls through to the churchyard path and air around it.
    if (ax <= HW + 1 && z >= TD && z <= NZ1 + 1) {
      int n = nave(x, y, z);
      if (n != NONE) {
        return n;
      }
    }
    if (ax <= 7 && z >= -2 && z <= 29) {
      if (y == 0) {
        return hash(x, 0, z, 9) % 3 == 0 ? GRAVEL : PATH;
      }
      if (y <= HW + 1) {
        return AIR;
      }
    }
    return NONE;
  }

  /** Bell tower: door, stair, windows, two plank floors and the bell. */
  private static int tower(int x, int y, int z) {
    int ax = Math.abs(x);
    boolean wall = ax == TW || z == 0 || z == TD;
    if (y == 0) {
      return wall ? COBBLE : ANDESITE;
    }
    if (wall) {
      if (x == 0 && z == 0 && (y == 1 || y == 2)) {
        return cell(DARK_DOOR, S, y == 2, 0);
      }
      // The opening into the nave, with upside-down stairs at its top corners.
      if (z == TD && ax <= 1 && y <= WALL) {
        return y == WALL && ax == 1
          ? cell(BRICK_STAIRS, x < 0 ? W : E, true, 0) : AIR;
      }
      // Narrow windows halfway up.
      if ((y == 8 || y == 9) && ((z == 0 && x == 0) || (ax == TW && z == 3))) {
        return PANE;
      }
      // Open arches in the bell chamber.
      if (y >= TOWER - 4 && y <= TOWER - 2 && ((z == 0 || z == TD) && ax <= 1
        || ax == TW && Math.abs(z - 3) <= 1)) {
        // Only the top row of each arch, at its outer edges, gets upside-down stairs; the rest
        // stays open.
        return y == TOWER - 2 && ((z == 0 || z == TD) ? ax == 1
          : Math.abs(z - 3) == 1)
          ? cell(BRICK_STAIRS, z == 0 || z == TD ? (x < 0 ? W : E)
          : (z < 3 ? N : S), true, 0) : AIR;
      }
      if (y == TOWER - 5 || y == TOWER - 1) {
        return ANDESITE; // bands at the bell chamber's floor and top
      }
      // Corner stones.
      if (ax == TW && (z == 0 || z == TD)) {
        return y % 2 == 0 ? STONE_BRICKS : CRACKED_BRICKS;
      }
      return rubble(x, y, z, 11);
    }
    if (y == 5 || y == 16) {
      return SPRUCE_PLANKS;
    }
    if (y == 4 && x == 0 && z == 3) {
      return cell(LANTERN, UP, true, 0);
    }
    if (y == 17 && x == 0 && z == 3) {
      return cell(BELL, S);
    }
    return AIR;
  }

  /** The spire: a slate pyramid stepping in to a lightning rod. */
  private static int spire(int x, int y, int z) {
    // k counts layers above the tower top (TOWER = 21). k below 0 is the top course itself, k = 0
    // a solid slate cap.
    int k = y - TOWER - 1, ax = Math.abs(x), az = Math.abs(z - 3);
    if (k < 0) { // the tower top and a ring of slabs around it
      if (ax <= TW && z >= 0 && z <= TD) {
        return ax == TW || z == 0 || z == TD ? ANDESITE : AIR;
      }
      return cell(BRICK_SLAB, UP, true, 0);
    }
    if (k == 0) {
      return SLATE;
    }
    // The ring half-width shrinks by one every two layers, from 4 at k = 1 down to 0 at k = 8,
    // where the tip stands with a rod at k = 9.
    int e = HW - k / 2, m = Math.max(ax, az);
    if (e <= 0) { // the tip
      if (m != 0) {
        return NONE;
      }
      return k == 8 ? SLATE : k == 9 ? LIGHTNING_ROD : NONE;
    }
    // Inside a ring is air; outside is left alone.
    if (m != e) {
      return m < e ? AIR : NONE;
    }
    // Even layers are solid slate, odd layers stairs facing out from the centre.
    if (k % 2 == 0) {
      return SLATE;
    }
    int f = ax >= az ? (x > 0 ? W : E) : (z > 3 ? N : S);
    return cell(SLATE_STAIRS, f);
  }

  private static int nave(int x, int y, int z) {
    // i counts steps in from the eave: x = ±5 gives 0, the ridge x = 0 gives 5.
    int ax = Math.abs(x), i = HW + 1 - ax;
    // The roof, stepping up from both eaves to the ridge.
    if (y >= 6) {
      if (i == 0) {
        return y == 6 ? cell(SLATE_STAIRS, x < 0 ? E : W) : NONE;
      }
      int base = 6 + 2 * i - 2;
      if (x == 0) {
        if (y >= base && y <= base + 1) {
          return SLATE;
        }
        if (y == base + 2) {
          return SLATE_SLAB;
        }
      } else {
        if (y == base + 2) {
          return cell(SLATE_STAIRS, x < 0 ? E : W);
        }
        if (y >= base && y <= base + 1
          && (y != 6 || ax != HW)) {
          return SLATE;
        }
      }
      // The row past the back wall carries only the roof overhang.
      if (z == NZ1 + 1) {
        return NONE;
      }
      // The back gable, with a window in its middle.
      if (z == NZ1 && ax <= HW && y > 6 && y < base) {
        return x == 0 && (y == 9 || y == 10) ? PANE
          : rubble(x, y, z, 12);
      }
      if (ax < HW && z > NZ0 && z < NZ1 && y < base) {
        if (x == 0 && (z == 12 || z == 20) && y >= 6) {
          return CHAIN; // the chains the lanterns hang from
        }
        return AIR;
      }
    }
    if (z == NZ1 + 1) {
      return NONE;
    }
    // Buttresses along the sides.
    if (ax == HW + 1) {
      if (z == 11 || z == 16 || z == 21 || z == NZ1) {
        if (y >= 1 && y <= 3) {
          return rubble(x, y, z, 13);
        }
        if (y == 4) {
          return cell(BRICK_STAIRS, x < 0 ? E : W);
        }
        if (y == 0) {
          return COBBLE;
        }
      }
      return NONE;
    }
    boolean wall = ax == HW || z == NZ1 || z == TD;
    if (y == 0) {
      if (wall) {
        return COBBLE;
      }
      // The cellar stairs open in the floor.
      if (x >= 2 && x <= 3) {
        if (z == STZ) {
          return cell(BRICK_STAIRS, S);
        }
        if (z >= 21 && z < STZ) {
          return AIR;
        }
      }
      return x == 0 ? DARK_PLANKS : (hash(x, 0, z, 4) % 5 == 0 ? STONE_BRICKS : ANDESITE);
    }
    if (wall && y <= 6) {
      if (ax == HW && (z == 9 || z == 13 || z == 18 || z == 23) && y >= 2 && y <= 4) {
        return PANE;
      }
      if (y == 6) {
        return ANDESITE;
      }
      return rubble(x, y, z, 12);
    }
    if (y < 6) {
      return naveInside(x, y, z);
    }
    return NONE;
  }

  private static int naveInside(int x, int y, int z) {
    int ax = Math.abs(x);
    // Two hanging lanterns on chains.
    if (y == 5 && x == 0 && (z == 12 || z == 20)) {
      return CHAIN;
    }
    if (y == 4 && x == 0 && (z == 12 || z == 20)) {
      return cell(LANTERN, UP, true, 0);
    }
    if (y == 1) {
      // The railing around the cellar stairs.
      if (x == 1 && z >= 20 && z < STZ || z == 20 && x >= 2 && x <= 3) {
        return SPRUCE_FENCE;
      }
      if (z == 25 && ax <= 1) {
        return x == 0 ? CHISELED : STONE_BRICKS; // the altar
      }
      // Pews on both sides of the aisle.
      if ((z == 9 || z == 11 || z == 13 || z == 15 || z == 17) && ax >= 2 && ax <= 3) {
        return cell(SPRUCE_STAIRS, N);
      }
      if (x == 0 && z > TD && z < STZ) {
        return CARPET; // the aisle
      }
    }
    // Candles on the altar.
    if (y == 2 && z == 25 && ax <= 1) {
      return cell(CANDLE, UP, false, x == 0 ? 4 : 3);
    }
    return AIR;
  }

  /** Below ground: the cellar stairs, the vaulted cellar and its walls. */
  private static int below(int x, int y, int z) {
    int ax = Math.abs(x);
    if (z <= STZ && z >= STZ - STEPS && x >= 1 && x <= 4) {
      // Each block north of STZ goes one step lower; k = 14 reaches step -14, one above FLOOR.
      int k = STZ - z, step = -k;
      boolean onStair = x >= STX && x <= STX + 1;
      if (onStair) {
        if (y == step) {
          return cell(BRICK_STAIRS, S);
        }
        if (y > step && y <= step + 3) {
          return AIR;
        }
        if (y < step && y > FLOOR) {
          return STONE_BRICKS;
        }
        // A ceiling block over the stair, unless the cellar room already opens there.
        if (y == step + 4 && !inCellar(x, y, z)) {
          return STONE_BRICKS;
        }
      } else if (!inCellar(x, y, z)) {
        if (y >= step - 1 && y <= step + 4) {
          return STONE_BRICKS;
        }
      } else {
        if (y <= step) {
          return STONE_BRICKS;
        }
        if (y == step + 1) {
          return SPRUCE_FENCE; // the railing beside the stairs
        }
      }
    }
    if (inCellar(x, y, z)) {
      return cellar(x, y, z);
    }
    // A shell up to two blocks thick around the room; the outermost layer is cobble.
    if (ax <= BX + 2 && z >= BZ0 - 2 && z <= BZ1 + 2 && y >= FLOOR - 1
      && y <= vault(Math.min(ax, BX)) + 2) {
      boolean outer = ax > BX + 1 || z < BZ0 - 1 || z > BZ1 + 1
        || y < FLOOR || y > vault(Math.min(ax, BX)) + 1;
      if (outer) {
        return COBBLE;
      }
      // The end wall carries the tree picture.
      if (z == BZ1 + 1 && ax <= BX && y > FLOOR && y <= vault(x)) {
        return panel(x, y);
      }
      if (y == FLOOR) {
        return (x + z) % 2 == 0 ? STONE_BRICKS
          : (hash(x, y, z, 21) % 3 == 0 ? CRACKED_BRICKS : COBBLE);
      }
      // Ribs fall at z = 7, 11, 15, and so on. z - BZ0 never goes negative here, so % stays
      // positive.
      boolean rib = (z - BZ0) % 4 == 2; // ribs across the vault every fourth block
      if (ax <= BX && y > vault(x)) {
        return rib ? STONE_BRICKS : BRICKS;
      }
      if (rib) {
        return ANDESITE;
      }
      return hash(x, y, z, 22) % 7 == 0 ? MOSSY_BRICKS
        : (hash(x, y, z, 23) % 9 == 0 ? CRACKED_BRICKS : STONE_BRICKS);
    }
    return NONE;
  }

  /** The cellar's end wall: the tree picture in coloured blocks. */
  private static int panel(int x, int y) {
    return switch (tree(x, y)) {
      case 'L' -> hash(x, y, 7, 5) % 3 == 0 ? GREEN_TERRACOTTA : MOSS;
      case 'o' -> SHROOMLIGHT;
      case 'B', 'R' -> DARK_WOOD;
      case 'T' -> DARK_LOG;
      case 'r' -> BROWN_TERRACOTTA;
      default -> Math.abs(x) == 7 || y == vault(x) ? DARK_PLANKS : MUD_BRICKS;
    };
  }

  private static int cellar(int x, int y, int z) {
    int ax = Math.abs(x), floor = FLOOR + 1;
    // The tree's trunk and roots reach out of the end wall.
    if (z == BZ1) {
      char t = tree(x, y);
      // Only the lower trunk comes out of the wall as logs.
      if (t == 'T' && ax <= 1 && y <= -10) {
        return cell(DARK_LOG);
      }
      if (t == 'R' && y == floor) {
        return DARK_WOOD;
      }
    }
    // Lanterns at z 9, 17 and 25, hanging from the crown of the vault.
    if (x == 0 && y == vault(0) && (z == BZ0 + 4 || z == (BZ0 + BZ1) / 2
      || z == BZ1 - 4)) {
      return cell(LANTERN, UP, true, 0); // three lanterns along the crown
    }
    // Cobwebs where the vault meets the side walls.
    if (ax == BX && y == vault(x) && (z == BZ0 || z == BZ1 || z == 14)) {
      return COBWEB;
    }
    if (y == floor) {
      if (ax == BX && z >= 6 && z <= 12) {
        return BOOKSHELF;
      }
      if (x == BX && z >= 19 && z <= 26) {
        return BOOKSHELF;
      }
      // A table of upper slabs.
      if (x >= -3 && x <= -2 && z >= 14 && z <= 18) {
        return cell(DARK_SLAB, UP, true, 0);
      }
      // A 2×2 barrel group with (5, 7) left open.
      if ((x == 5 || x == 6) && (z == 6 || z == 7) && (x != 5 || z != 7)) {
        return cell(BARREL, UP);
      }
      if (x == -BX && (z == 22 || z == 26)) {
        return cell(CANDLE, UP, false, z == 22 ? 3 : 2);
      }
      if (x == -6 && z == 27) {
        return cell(CHEST, E);
      }
    }
    if (y == floor + 1) {
      if (ax == BX && z >= 6 && z <= 12) {
        return BOOKSHELF;
      }
      if (x == BX && z >= 19 && z <= 26) {
        return BOOKSHELF;
      }
      // Candles on the table.
      if (x == -3 && (z == 15 || z == 17)) {
        return cell(CANDLE, UP, false, 2);
      }
      if (x == 6 && z == 6) {
        return cell(BARREL, UP);
      }
    }
    if (y == floor + 2 && ax == BX && z >= 7 && z <= 11) {
      return BOOKSHELF;
    }
    return AIR;
  }

  // Villagers: part index, plan x and z, and a variant number.
  public static final int[][] FOLK = {
    {2, 2, -2, 0}, {3, -2, -2, 1}, {4, 2, -2, 2}, {5, -2, -2, 3},
    {6, 2, -2, 1}, {7, -2, -2, 0}, {8, 2, -2, 3}, {9, -2, -2, 2},
    {0, -3, 5, 4}, {0, 3, 6, 5}, {0, 2, -4, 4}
  };

  private TonsbergLayout() {
  }
}
