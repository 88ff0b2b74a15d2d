package com.melmelix.flashback.sets.war;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Server-side helper: place / set / read the Vita-Ray Chamber and its stage.
 */
public final class VitaRayChamber {

  public static final int CLOSING_TICKS = 40;  // 2.0s
  public static final int INJECT_TICKS = 60;   // 3.0s
  public static final int POWER_DOWN_TICKS = 60; // 3.0s
  public static final int OPENING_TICKS = 60;  // 3.0s

  private VitaRayChamber() {}

  public enum Stage { OPEN, CLOSING, INJECT, CHARGING, POWER_DOWN, OPENING }

  /** Sets a chamber's stage, placing the block first if it is missing. */
  public static void set(ServerLevel level, BlockPos chamber, Stage stage) {
    if (level == null || chamber == null || stage == null) return;
    // Loads the chunk first so the state check and placement below act on real data.
    level.getChunkAt(chamber); // make sure the chunk is loaded
    // A missing chamber is placed facing north; an existing one keeps its facing.
    if (!level.getBlockState(chamber).is(WarSetsRegistry.VITA_RAY_CHAMBER.get())) {
      level.setBlock(chamber,
          WarSetsRegistry.VITA_RAY_CHAMBER.get().defaultBlockState().setValue(VitaRayChamberBlock.FACING, Direction.NORTH),
          Block.UPDATE_ALL);
    }
    if (level.getBlockEntity(chamber) instanceof VitaRayChamberBlockEntity be) {
      // The stage start is stamped with the current game time; animations measure age from it.
      be.setStage(stage, level.getGameTime());
    }
  }

  /** The chamber's current stage ({@link Stage#OPEN} when absent or not loaded). */
  public static Stage stage(ServerLevel level, BlockPos chamber) {
    // The isLoaded check keeps a read from loading chunks; unloaded chambers report OPEN.
    if (level == null || chamber == null || !level.isLoaded(chamber)) return Stage.OPEN;
    return level.getBlockEntity(chamber) instanceof VitaRayChamberBlockEntity be ? be.stage() : Stage.OPEN;
  }

}
