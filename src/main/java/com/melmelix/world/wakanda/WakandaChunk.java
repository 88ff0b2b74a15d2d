package com.melmelix.world.wakanda;

import java.util.Random;

/**
 * The block buffer a chunk build fills. Every block-writing call works in world block coordinates;
 * blocks are written and read as the integer ids from {@link WBlocks}.
 */
public interface WakandaChunk {

  int chunkX();

  int chunkZ();

  /** Lowest block x covered by this chunk. */
  default int minX() {
    // Shifting by 4 times 16: chunk 3 starts at block 48, chunk -1 at block -16.
    return chunkX() << 4;
  }

  /** Lowest block z covered by this chunk. */
  default int minZ() {
    return chunkZ() << 4;
  }

  WakandaMap map();

  /** Write a block by internal id at a world position. */
  void set(int x, int y, int z, int id);

  /** Write a block by spec at a world position. */
  default void set(int x, int y, int z, String spec) {
    set(x, y, z, WBlocks.id(spec));
  }

  /** The block id at a world position. */
  int getId(int x, int y, int z);

  /** The block spec at a world position. */
  default String get(int x, int y, int z) {
    return WBlocks.spec(getId(x, y, z));
  }

  /** Whether a world column lies inside this chunk. */
  default boolean inChunk(int x, int z) {
    // An arithmetic shift floors, so x = -1 maps to chunk -1, not 0 as division would give.
    return (x >> 4) == chunkX() && (z >> 4) == chunkZ();
  }

  /** The surface y of a column. */
  int top(int x, int z);

  /**
   * A random source keyed on the seed+chunk+salt, so a given pass lays identically every time.
   */
  default Random random(long salt) {
    // The chunk coords and salt are mixed through large multipliers into the seed, so neighbouring
    // chunks and different salts draw different streams. The same seed, chunk and salt always
    // repeat the same sequence.
    long s = map().seed() ^ (chunkX() * 341873128712L + chunkZ() * 132897987541L)
        ^ (salt * -7046029254386353131L);
    return new Random(s);
  }

  /** Spawn an entity by registry id at a position with a yaw. */
  void spawn(String entityId, double x, double y, double z, float yaw);

  /** The live level, untyped. */
  Object level();

  /** Places a named feature at a world position; does nothing by default. */
  default void feature(String id, int x, int y, int z) {
  }

  /** The block light at a world position, or {@code -1} when unknown (the default). */
  default int light(int x, int y, int z) {
    return -1;
  }

  /** Whether the border wall is built; true by default. */
  default boolean borderWall() {
    return true;
  }

  /** Lets water flow from a world position; does nothing by default. */
  default void flowWater(int x, int y, int z) {
  }
}
