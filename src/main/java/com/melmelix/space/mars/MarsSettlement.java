/*
 * Places the Mars settlement into world generation and reports where its landmarks are. init hooks
 * place into the Mars planet features. For each chunk, place gets that chunk's voxels from
 * MarsLayout and writes them, then runs a second pass over blocks whose shape depends on their
 * neighbours. The point accessors turn layout coordinates into BlockPos and cache each kind's list
 * after its first use, while centre, pad and terminal are rebuilt on every call.
 */
package com.melmelix.space.mars;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.mars.gen.MMat;
import com.melmelix.space.mars.gen.MarsLayout;
import com.melmelix.space.planet.PlanetFeatures;
import com.melmelix.space.planet.Planets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class MarsSettlement {

  private MarsSettlement() {
  }

  /**
   * Makes init register the feature only once, however often it is called; it is read and written
   * only inside the synchronized method.
   */
  private static boolean registered;

  public static synchronized void init() {
    if (registered) {
      return;
    }
    registered = true;
    PlanetFeatures.register(SpaceSystem.Body.MARS, MarsSettlement::place);
  }

  public static boolean isMars(Level level) {
    return level != null && Planets.MARS != null && level.dimension() == Planets.MARS;
  }

  static void place(WorldGenLevel level, int chunkX, int chunkZ) {
    // Chunks that the settlement does not reach return before anything is allocated.
    if (!MarsLayout.get().touches(chunkX, chunkZ)) {
      return;
    }
    // One mutable position is reused for every voxel, so any position kept after the callback must
    // be copied with immutable().
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    List<BlockPos> connect = new ArrayList<BlockPos>();

    int minY = level.getMinBuildHeight();
    int maxY = level.getMaxBuildHeight() - 1;
    MarsLayout.generateChunk((x, y, z, m) -> {
      // Voxels outside the build range are dropped rather than written; the range runs from the
      // minimum height up to the maximum height minus one.
      if (y < minY || y > maxY) {
        return;
      }
      pos.set(x, y, z);
      // Air over a block that is already empty is skipped to save a write, but air over solid
      // ground still carves it out.
      if (m == MMat.AIR && level.isEmptyBlock(pos)) {
        return;
      }
      level.setBlock(pos, MarsBlocks.get(m), Block.UPDATE_CLIENTS);
      // A connecting material's state depends on its neighbours, and some of them may not exist
      // yet, so the block is recorded for the pass that runs after the whole chunk is written.
      if (m.connects()) {
        connect.add(pos.immutable());
      }
    }, chunkX, chunkZ);

    // Recomputes each connecting block from its final neighbours and writes it back only when the
    // state changed.
    for (BlockPos p : connect) {
      BlockState s = level.getBlockState(p);
      BlockState joined = Block.updateFromNeighbourShapes(s, level, p);
      if (joined != s) {
        level.setBlock(p, joined, Block.UPDATE_CLIENTS);
      }
    }
  }

  private static BlockPos pos(int[] p) {
    return new BlockPos(p[0], p[1], p[2]);
  }

  private static final EnumMap<MarsLayout.Kind, List<BlockPos>> CACHE = new EnumMap<>(MarsLayout.Kind.class);

  /**
   * Builds a kind's list on first request and returns the stored one afterwards; it is
   * synchronized because EnumMap is not thread-safe, and Stream.toList gives an unmodifiable list.
   */
  private static synchronized List<BlockPos> list(MarsLayout.Kind kind) {
    return CACHE.computeIfAbsent(kind, k -> MarsLayout.get().points(k).stream().map(MarsSettlement::pos).toList());
  }

  public static BlockPos centre() {
    return pos(MarsLayout.get().centre());
  }

  public static BlockPos landingPad() {
    return pos(MarsLayout.get().pad());
  }

  public static BlockPos depotTerminal() {
    return pos(MarsLayout.get().depotTerminal());
  }

  public static List<BlockPos> spawnPoints() {
    return list(MarsLayout.Kind.SPAWN);
  }

  public static List<BlockPos> plazaWaypoints() {
    return list(MarsLayout.Kind.PLAZA);
  }

  public static List<BlockPos> pathWaypoints() {
    return list(MarsLayout.Kind.PATH);
  }

  public static List<BlockPos> homes() {
    return list(MarsLayout.Kind.HOME);
  }

  public static List<BlockPos> marketStalls() {
    return list(MarsLayout.Kind.STALL);
  }

  public static List<BlockPos> seats() {
    return list(MarsLayout.Kind.SEAT);
  }

  public static List<BlockPos> guardPosts() {
    return list(MarsLayout.Kind.GUARD);
  }

  public static List<BlockPos> gardenPoints() {
    return list(MarsLayout.Kind.GARDEN);
  }

  public static List<BlockPos> mineFaces() {
    return list(MarsLayout.Kind.MINE);
  }

  public static List<BlockPos> depotPoints() {
    return list(MarsLayout.Kind.DEPOT);
  }

  /**
   * Height at which an entity stands in a column, one above the layout's top block: a top of 64
   * gives 65.
   */
  public static int standY(int x, int z) {
    return MarsLayout.get()
        .topAt(x, z) + 1;
  }
}
