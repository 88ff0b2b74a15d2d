package com.melmelix.flashback.sets.war;

import com.melmelix.flashback.sets.FlashbackSet;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The Brooklyn scene: the {@link BrooklynPlan} layout built from {@link WarPalette} states,
 * the same tables the base uses.
 */
public final class BrooklynSet implements FlashbackSet {

  public static final BrooklynSet INSTANCE = new BrooklynSet();

  private BrooklynSet() {}

  @Override public int minY() { return 30; }
  @Override public int maxY() { return 215; }
  /**
   * Shares WarPalette with the base, so the same codes map to the same states.
   */
  @Override public BlockState at(int lx, int y, int lz) { return WarPalette.state(BrooklynPlan.at(lx, y, lz)); }

  @Override
  public boolean inPlay(int lx, int lz, int playRadius) {
    // The play area is decided by the plan, not by a default radius.
    return BrooklynPlan.inPlay(lx, lz, playRadius);
  }
}
