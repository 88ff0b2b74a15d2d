package com.melmelix.options;

/**
 * The one place the options pages are declared. A section is a titled page of the options screen;
 * the {@code order} value sorts the pages, and the {@code true} argument marks a page meant for
 * operators only.
 */
public final class Sections {

	/**
	 * Each field calls Options.section during class initialisation, so reusing an id here throws
	 * and stops the class from loading.
	 */
	public static final OptionSection GENERAL = Options.section("general", 100, false);

	public static final OptionSection PERFORMANCE = Options.section("performance", 200, false);

	/**
	 * The third argument is opOnly: STORY through IRON_MAN are flagged for operators only.
	 */
	public static final OptionSection STORY = Options.section("story", 300, true);

	public static final OptionSection WORTHINESS = Options.section("worthiness", 400, true);

	public static final OptionSection WEAPONS = Options.section("weapons", 500, true);

	public static final OptionSection FORGE = Options.section("forge", 600, true);

	public static final OptionSection IRON_MAN = Options.section("iron_man", 650, true);

	public static final OptionSection CUTSCENES = Options.section("cutscenes", 700, false);

	public static final OptionSection DIALOGUE_COLOURS = Options.section("dialogue_colours", 800, false);

	public static final OptionSection LIGHTNING_COLOURS = Options.section("lightning_colours", 900, false);

	public static final OptionSection STONE_COLOURS = Options.section("stone_colours", 1000, false);

	public static final OptionSection IRON_MAN_COLOURS = Options.section("iron_man_colours", 1100, false);

	private Sections() {
	}

	/** Touches the fields so that the calls run. */
	static void init() {
	}
}
