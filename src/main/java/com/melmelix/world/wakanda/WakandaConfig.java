/*
 * Builds a NeoForge config spec holding three true-by-default boolean options in a "wakanda"
 * section, and reads them through a helper that returns the caller's fallback until the spec has
 * loaded.
 */
package com.melmelix.world.wakanda;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Wakanda options. */
public final class WakandaConfig {

  public static final ModConfigSpec SPEC;
  public static final ModConfigSpec.BooleanValue PEACEFUL_CITY;
  public static final ModConfigSpec.BooleanValue PEACEFUL_SETTLEMENTS;
  public static final ModConfigSpec.BooleanValue BORDER_SHIMMER;

  static {
    ModConfigSpec.Builder b = new ModConfigSpec.Builder();
    // Each option defined between this push and the pop below gets its key inside the "wakanda"
    // section.
    b.comment("Wakanda (the hidden nation's dimension).").push("wakanda");
    PEACEFUL_CITY = b
        .comment("No hostile mobs spawn naturally inside the Golden City. Default true.")
        .translation("melmelix.configuration.wakandaPeacefulCity")
        .define("peacefulCity", true);
    PEACEFUL_SETTLEMENTS = b
        .comment("No hostile mobs spawn naturally inside the villages, stations and other reserved sites. Default true.")
        .translation("melmelix.configuration.wakandaPeacefulSettlements")
        .define("peacefulSettlements", true);
    BORDER_SHIMMER = b
        .comment("Show the cloaked border's shimmer to players who come near it. Default true.")
        .translation("melmelix.configuration.wakandaBorderShimmer")
        .define("borderShimmer", true);
    b.pop();
    SPEC = b.build();
  }

  private WakandaConfig() {}

  /** Read an option, falling back before the config has loaded. */
  public static boolean get(ModConfigSpec.BooleanValue value, boolean fallback) {
    try {
      // Before loading, get(PEACEFUL_CITY, true) yields true without touching the value; a read
      // that still throws IllegalStateException lands in the catch instead.
      return SPEC.isLoaded() ? value.get() : fallback;
    } catch (IllegalStateException e) {
      return fallback; // Not loaded yet -- safe default.
    }
  }
}
