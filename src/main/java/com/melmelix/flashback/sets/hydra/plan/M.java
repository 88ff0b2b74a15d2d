/*
 * M is the shared vocabulary for the structure plans: it gives each block kind and direction an
 * int code and packs a code with a facing, a top flag and a 4-bit extra into one int cell. A
 * separate tons form sets bit 30 and carries a part index beside a 16-bit cell. Plan.solid reads
 * cells through isTons and code, and Spruce builds its log, leaf and snow cells with c and varies
 * its shapes with hash. Deterministic hashing and two-octave value noise give repeatable variation
 * from coordinates and a seed, and rgb maps each code to a preview colour.
 */
package com.melmelix.flashback.sets.hydra.plan;

public final class M {

  private M() {}

  /**
   * Directions 0 to 4 fit in the three bits that facing() reads, so M.c(code, UP) leaves bits 8 to
   * 10 at zero.
   */
  public static final int UP = 0;
  public static final int N = 1;
  public static final int E = 2;
  public static final int S = 3;
  public static final int W = 4;

  /**
   * NONE is 0, so an int array starts out as all NONE. It is kept apart from AIR: Plan hands
   * columns cleared to NONE, and Spruce.snowOnLeaves only places snow where a cell is still NONE.
   */
  public static final int NONE = 0;
  public static final int AIR = 1;
  public static final int GRASS = 2;
  public static final int DIRT = 3;
  public static final int COARSE = 4;
  public static final int PODZOL = 5;
  public static final int STONE = 6;
  public static final int SNOW_BLOCK = 7;
  public static final int SNOW = 8;
  public static final int GRAVEL = 9;
  public static final int PACKED_ICE = 10;
  public static final int ICE = 11;
  public static final int BLUE_ICE = 12;
  public static final int WATER = 13;
  public static final int MOSS = 14;

  public static final int ANDESITE = 15;
  public static final int COBBLE = 16;
  public static final int MOSSY_COBBLE = 17;
  public static final int SPRUCE_LOG = 18;
  public static final int SPRUCE_LEAVES = 19;
  public static final int FERN = 20;
  public static final int LARGE_FERN = 21;
  public static final int SHORT_GRASS = 22;
  public static final int BERRIES = 23;
  public static final int PATH = 24;
  public static final int TUFF = 25;
  public static final int CALCITE = 26;
  public static final int DEEPSLATE = 27;
  public static final int ROOTED_DIRT = 28;
  public static final int MUD = 29;
  public static final int GRAY_CONCRETE = 30;
  public static final int LIGHT_GRAY_CONCRETE = 31;
  public static final int BLACK_CONCRETE = 32;
  public static final int WHITE_CONCRETE = 33;
  public static final int YELLOW_CONCRETE = 34;

  public static final int POLISHED_ANDESITE = 35;
  public static final int STONE_BRICKS = 36;
  public static final int CRACKED_BRICKS = 37;
  public static final int DEEPSLATE_TILES = 38;
  public static final int DEEPSLATE_BRICKS = 39;
  public static final int POLISHED_DEEPSLATE = 40;
  public static final int BLACKSTONE_BRICKS = 41;
  public static final int POLISHED_BLACKSTONE = 42;
  public static final int BRICKS = 43;
  public static final int IRON_BLOCK = 44;
  public static final int IRON_BARS = 45;
  public static final int CHAIN = 46;
  public static final int IRON_DOOR = 47;
  public static final int IRON_TRAPDOOR = 48;
  public static final int SMOOTH_STONE = 49;
  public static final int CRACKED_TILES = 50;
  public static final int MOSSY_BRICKS = 51;
  public static final int CHISELED_DEEPSLATE = 52;
  public static final int SMOOTH_BASALT = 53;
  public static final int CYAN_TERRACOTTA = 54;
  public static final int GRAY_TERRACOTTA = 55;
  public static final int LIGHT_GRAY_TERRACOTTA = 56;

  /**
   * Codes skip some numbers between groups, but each must stay below 256 because code() keeps only
   * the low 8 bits.
   */
  public static final int TILE_STAIRS = 60;
  public static final int TILE_SLAB = 61;
  public static final int SMOOTH_SLAB = 62;
  public static final int ANDESITE_STAIRS = 63;
  public static final int ANDESITE_SLAB = 64;
  public static final int BLACKSTONE_STAIRS = 65;
  public static final int BLACKSTONE_SLAB = 66;
  public static final int SPRUCE_STAIRS = 67;
  public static final int SPRUCE_SLAB = 68;
  public static final int DARK_STAIRS = 69;
  public static final int LADDER = 70;
  public static final int LEVER = 71;
  public static final int TRIPWIRE_HOOK = 72;
  public static final int LIGHTNING_ROD = 73;

  public static final int SEA_LANTERN = 80;
  public static final int REDSTONE_LAMP = 81;
  public static final int LANTERN = 82;
  public static final int SOUL_LANTERN = 83;
  public static final int GLOWSTONE = 84;
  public static final int GLASS = 85;
  public static final int GLASS_PANE = 86;
  public static final int TINTED_GLASS = 87;
  public static final int BLUE_GLASS = 88;
  public static final int GRAY_PANE = 89;
  public static final int BLACK_GLASS = 90;
  public static final int LIGHT = 91;
  public static final int END_ROD = 92;
  public static final int BLUE_PANE = 93;
  public static final int LIGHT_GRAY_PANE = 94;
  public static final int SHROOMLIGHT = 95;
  public static final int WHITE_PANE = 96;

  public static final int BARRIER = 100;
  public static final int BARREL = 101;
  public static final int SPRUCE_PLANKS = 102;
  public static final int DARK_PLANKS = 103;
  public static final int COBWEB = 104;
  public static final int HAY = 105;
  public static final int CAMPFIRE = 106;
  public static final int RAIL = 107;
  public static final int CAULDRON = 108;
  public static final int COAL_BLOCK = 109;
  public static final int BLACKSTONE = 110;
  public static final int OBSERVER = 111;
  public static final int BLAST_FURNACE = 112;
  public static final int HOPPER = 113;
  public static final int GRAY_WOOL = 114;
  public static final int BLACK_CARPET = 115;
  public static final int GRAY_CARPET = 116;
  public static final int DISPENSER = 117;
  public static final int TARGET = 118;

  public static final int SCAFFOLDING = 119;
  public static final int STONE_BUTTON = 120;
  public static final int DARK_FENCE = 121;
  public static final int SPRUCE_FENCE = 122;
  public static final int POLISHED_BASALT = 123;
  public static final int SOUL_SOIL = 124;
  public static final int ANVIL = 125;
  public static final int GRINDSTONE = 126;
  public static final int LODESTONE = 127;
  public static final int DAYLIGHT = 128;
  public static final int CRAFTER = 129;
  public static final int RED_CARPET = 130;
  public static final int BOOKSHELF = 131;
  public static final int LECTERN = 132;
  public static final int RED_TERRACOTTA = 133;
  public static final int QUARTZ_BLOCK = 134;
  public static final int SMOOTH_QUARTZ = 135;
  public static final int QUARTZ_SLAB = 136;
  public static final int WHITE_WOOL = 137;
  public static final int WHITE_CARPET = 138;
  public static final int LIGHT_GRAY_CARPET = 139;
  public static final int CYAN_CONCRETE = 140;

  /**
   * One more than the highest code defined here, which is CYAN_CONCRETE at 140.
   */
  public static final int CODES = 141;
  /**
   * Bit 30 marks a tons cell. Cells from c() use only bits 0 to 15, so they never carry it, and
   * the sign bit stays clear.
   */
  public static final int TONS = 1 << 30;

  /**
   * A bare code means facing 0 (UP), no top flag and extra 0.
   */
  public static int c(final int code) {
    return code;
  }

  /**
   * Facing and code are not masked. Facing must stay within 0 to 7 and code below 256, or they
   * spill into the top and extra bits.
   */
  public static int c(final int code, final int facing) {
    return code | (facing << 8);
  }

  /**
   * Layout is bits 0 to 7 for the code, 8 to 10 for facing, bit 11 for top, and 12 to 15 for
   * extra. Only extra is masked, so 17 becomes 1. For example, c(SNOW, UP, false, 3) gives 8 | 0 |
   * 0 | 3 << 12 = 12296.
   */
  public static int c(
          final int code, final int facing, final boolean top, final int extra) {
    return code | (facing << 8) | (top ? 1 << 11 : 0) | ((extra & 0xF) << 12);
  }

  /**
   * The low 16 bits hold an ordinary cell whole, because c() never sets anything higher. The part
   * goes in bits 16 to 29, the 14 bits that tonsPart reads back. The part is not masked here, so a
   * value of 2^14 or more would reach the flag bit.
   */
  public static int tons(final int part, final int cell) {
    return TONS | (part << 16) | (cell & 0xFFFF);
  }

  /**
   * Plan.solid counts any cell with this bit as solid, whatever its inner cell holds.
   */
  public static boolean isTons(final int cell) {
    return (cell & TONS) != 0;
  }

  public static int tonsPart(final int cell) {
    return (cell >> 16) & 0x3FFF;
  }

  public static int tonsCell(final int cell) {
    return cell & 0xFFFF;
  }

  /**
   * On a tons cell this returns the code of the inner cell, because that cell sits in the same low
   * bits.
   */
  public static int code(final int cell) {
    return cell & 0xFF;
  }

  public static int facing(final int cell) {
    return (cell >> 8) & 0x7;
  }

  public static boolean top(final int cell) {
    return ((cell >> 11) & 1) != 0;
  }

  public static int extra(final int cell) {
    return (cell >> 12) & 0xF;
  }

  /**
   * Each coordinate and the seed are multiplied by a constant and xored together, then mixed with
   * two shift-xors and a multiply. Int overflow wraps, and the final mask keeps the result between
   * 0 and 2^31-1, so callers can take % n directly, as Spruce does with % 4 and % 100. The same
   * inputs always give the same value.
   */
  public static int hash(final int x, final int y, final int z, final int seed) {
    int h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ seed * 2654435;
    h ^= h >>> 13;
    h *= 1540483477;
    h ^= h >>> 15;
    return h & 0x7FFFFFFF;
  }

  /**
   * Yields a value from 0 to 0.99999 in steps of 0.00001, taken from the last five decimal digits
   * of the hash.
   */
  public static double rand(final int x, final int y, final int z, final int seed) {
    return (hash(x, y, z, seed) % 100_000) / 100_000.0;
  }

  /**
   * Value noise works on a grid spaced by scale. Each grid corner gets rand at y = 0, and the
   * point blends its four surrounding corners. Math.floor keeps negatives on the right cell: x =
   * -3 with scale 10 gives fx = -0.3, x0 = -1 and tx = 0.7. The result stays in [0, 1) because it
   * is a convex mix of rand values.
   */
  public static double noise(final double x, final double z, final double scale, final int seed) {
    final double fx = x / scale;
    final double fz = z / scale;
    final int x0 = (int) Math.floor(fx);
    final int z0 = (int) Math.floor(fz);
    double tx = fx - x0;
    double tz = fz - z0;
    // The smoothstep 3t² - 2t³ has zero slope at grid lines, so neighbouring cells join without
    // creases. For example, tx = 0.5 stays 0.5, while tx = 0.25 becomes 0.15625.
    tx = tx * tx * (3 - 2 * tx);
    tz = tz * tz * (3 - 2 * tz);

    final double a = rand(x0, 0, z0, seed);
    final double b = rand(x0 + 1, 0, z0, seed);
    final double c = rand(x0, 0, z0 + 1, seed);
    final double d = rand(x0 + 1, 0, z0 + 1, seed);

    // This blends along x on both z edges first, then between the two edges along z.
    final double ab = a + (b - a) * tx;
    final double cd = c + (d - c) * tx;
    return ab * (1 - tz) + cd * tz;
  }

  /**
   * The second octave uses a grid 2.7 times finer and seed + 17, so its corners do not share
   * values with the first. The weights 0.65 and 0.35 sum to 1, so the result stays in [0, 1).
   */
  public static double fbm(final double x, final double z, final double scale, final int seed) {
    return noise(x, z, scale, seed) * 0.65 + noise(x, z, scale / 2.7, seed + 17) * 0.35;
  }

  /** Representative colour for a code, packed 0xRRGGBB. */
  public static int rgb(final int code) {
    // Expects a bare code, such as code(cell). A packed cell with facing or flags set, or NONE,
    // matches no case.
    return switch (code) {
      case AIR -> 0x16161c;
      case GRASS -> 0x5f8a3c;
      case DIRT, ROOTED_DIRT -> 0x7a5636;
      case COARSE -> 0x6e5038;
      case PODZOL -> 0x5c3f1e;
      case STONE -> 0x7d7d7d;
      case SNOW_BLOCK, SNOW -> 0xf2f6fa;
      case GRAVEL -> 0x837f7c;
      case PACKED_ICE -> 0x8db4f0;
      case ICE -> 0x9cc0f4;
      case BLUE_ICE -> 0x74a6f2;
      case WATER -> 0x22385e;
      case MOSS -> 0x5a7a2c;
      case ANDESITE, POLISHED_ANDESITE, ANDESITE_STAIRS, ANDESITE_SLAB ->
              0x8a8c8e;
      case COBBLE -> 0x777777;
      case MOSSY_COBBLE, MOSSY_BRICKS -> 0x667756;
      case SPRUCE_LOG -> 0x3b2716;
      case SPRUCE_LEAVES -> 0x2f4a2f;
      case FERN, LARGE_FERN, SHORT_GRASS -> 0x4f7a34;
      case BERRIES -> 0x3f6a34;
      case PATH -> 0x947a48;
      case TUFF -> 0x6c6d66;
      case CALCITE -> 0xdedfdb;
      case DEEPSLATE -> 0x4a4a50;
      case MUD -> 0x3c3437;
      case GRAY_CONCRETE -> 0x37393e;
      case LIGHT_GRAY_CONCRETE -> 0x7d7d73;
      case BLACK_CONCRETE, BLACK_CARPET -> 0x08090d;
      case WHITE_CONCRETE, WHITE_PANE -> 0xcfd5d6;
      case YELLOW_CONCRETE -> 0xf1af15;
      case STONE_BRICKS, CRACKED_BRICKS -> 0x7a7a7a;
      case DEEPSLATE_TILES, CRACKED_TILES, TILE_STAIRS, TILE_SLAB -> 0x36363a;
      case DEEPSLATE_BRICKS, CHISELED_DEEPSLATE -> 0x464649;
      case POLISHED_DEEPSLATE -> 0x48484b;
      case BLACKSTONE_BRICKS, POLISHED_BLACKSTONE, BLACKSTONE_STAIRS, BLACKSTONE_SLAB,
              BLACKSTONE -> 0x302b31;
      case BRICKS -> 0x965a4a;
      case IRON_BLOCK -> 0xdcdcdc;
      case IRON_BARS, CHAIN, IRON_DOOR, IRON_TRAPDOOR,
              LIGHTNING_ROD -> 0xa8a8a8;
      case SMOOTH_STONE, SMOOTH_SLAB -> 0x9e9e9e;
      case SMOOTH_BASALT, POLISHED_BASALT -> 0x48484e;
      case CYAN_TERRACOTTA -> 0x575b5b;
      case GRAY_TERRACOTTA -> 0x3a2a24;
      case LIGHT_GRAY_TERRACOTTA -> 0x876b62;
      case SPRUCE_STAIRS, SPRUCE_SLAB, LADDER, SPRUCE_PLANKS, SPRUCE_FENCE -> 0x735531;
      case DARK_STAIRS, DARK_PLANKS, DARK_FENCE -> 0x432b14;
      case LEVER, TRIPWIRE_HOOK, STONE_BUTTON -> 0x8a8a8a;
      case SEA_LANTERN, BLUE_GLASS, LIGHT, END_ROD, BLUE_PANE -> 0xaee0f0;
      case REDSTONE_LAMP, LANTERN, GLOWSTONE, SHROOMLIGHT -> 0xf8c860;
      case SOUL_LANTERN -> 0x60e0e8;
      case GLASS, GLASS_PANE -> 0xb8d8e0;
      case TINTED_GLASS, BLACK_GLASS -> 0x1e1a24;
      case GRAY_PANE, LIGHT_GRAY_PANE -> 0x5a5e62;
      case BARRIER -> 0xff2020;
      case BARREL -> 0x7a5430;
      case COBWEB -> 0xdddddd;
      case HAY -> 0xc0a020;
      case CAMPFIRE -> 0xff7020;
      case RAIL -> 0x806040;
      case CAULDRON, HOPPER, ANVIL, GRINDSTONE, LODESTONE -> 0x48484c;
      case COAL_BLOCK -> 0x101010;
      case OBSERVER, BLAST_FURNACE, DISPENSER, CRAFTER -> 0x5c5c5c;
      case GRAY_WOOL, GRAY_CARPET -> 0x3e4447;
      case TARGET -> 0xd0a0a0;
      case SCAFFOLDING -> 0xc8a860;
      case SOUL_SOIL -> 0x4c3a2e;
      case DAYLIGHT -> 0x8c7454;
      case RED_CARPET -> 0xa02020;
      case BOOKSHELF, LECTERN -> 0x8a5a30;
      case RED_TERRACOTTA -> 0x8f3d2e;
      case QUARTZ_BLOCK, SMOOTH_QUARTZ, QUARTZ_SLAB -> 0xebe5de;
      case WHITE_WOOL, WHITE_CARPET -> 0xe9ecec;
      case LIGHT_GRAY_CARPET -> 0x8e8e86;
      case CYAN_CONCRETE -> 0x157788;
      // Unmatched codes come out magenta, so they stand out in a preview.
      default -> 0xff00ff;
    };
  }
}
