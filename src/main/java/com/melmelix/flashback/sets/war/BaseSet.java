package com.melmelix.flashback.sets.war;

import com.melmelix.flashback.sets.FlashbackSet;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The military base: the {@link BasePlan} layout built from {@link WarPalette} states.
 */
public final class BaseSet implements FlashbackSet {

  public static final BaseSet INSTANCE = new BaseSet();

  private BaseSet() {}

  @Override public int minY() { return 48; }
  @Override public int maxY() { return 130; }
  /**
   * Palette lookup of the plan code at these local coordinates.
   */
  @Override public BlockState at(int lx, int y, int lz) { return WarPalette.state(BasePlan.at(lx, y, lz)); }
}
