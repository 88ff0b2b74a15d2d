package com.melmelix.mastery;

import com.melmelix.options.BoolOpt;
import com.melmelix.options.IntOpt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.OptionSection;
import com.melmelix.options.Options;

/**
 * Stone Mastery world options. With the enable switch off, every ability
 * and passive counts as unlocked.
 */
public final class MasteryOptions {
	private MasteryOptions() {
	}

	public static final OptionSection SECTION = Options.section("stone_mastery", 350, true);

	/**
	 * Defaults to on for each world.
	 */
	public static final BoolOpt STONE_MASTERY = Options.bool("stone_mastery", OptionScope.WORLD, SECTION, true);
	/**
	 * Default 100 percent, allowed from 10 to 1000.
	 */
	public static final IntOpt XP_RATE = Options.integer("stone_mastery_xp_rate", OptionScope.WORLD, SECTION, 100, 10, 1000);

	public static void init() { /* static init realises the options */ }
}
