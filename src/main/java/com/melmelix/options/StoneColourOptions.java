package com.melmelix.options;

import com.melmelix.gauntlet.GemType;

/**
 * The colour of each stone, as a client-side {@link ColorOpt} per stone. The default is the
 * stone type's own colour.
 */
public final class StoneColourOptions {

	public static final Opt<Integer> SPACE = stone(GemType.SPACE);
	public static final Opt<Integer> MIND = stone(GemType.MIND);
	public static final Opt<Integer> REALITY = stone(GemType.REALITY);
	public static final Opt<Integer> POWER = stone(GemType.POWER);
	public static final Opt<Integer> TIME = stone(GemType.TIME);
	public static final Opt<Integer> SOUL = stone(GemType.SOUL);

	/** Indexed by the enum's position, so {@link #of} need not switch on every stone. */
	private static final Opt<?>[] BY_TYPE = {SPACE, MIND, REALITY, POWER, TIME, SOUL};

	private StoneColourOptions() {
	}

	/**
	 * Ids take the form "stone_colour_" followed by the type's id, which must be unique across all
	 * options.
	 */
	private static Opt<Integer> stone(GemType type) {
		return Options.color("stone_colour_" + type.id(), OptionScope.CLIENT,
			Sections.STONE_COLOURS, type.color());
	}

	public static Opt<Integer> of(GemType type) {
		return (Opt<Integer>) BY_TYPE[type.ordinal()];
	}

	/** The colour of this stone: the player's, else the type's own. */
	public static int colour(GemType type) {
		Integer v = of(type).get();
		// Keeps the low 24 RGB bits and drops any alpha or high bits. For example 0xFF123456
		// becomes 0x123456.
		return v == null ? type.color() : v & 0xFFFFFF;
	}

	/** Touches the fields so that the calls run. */
	public static void init() {
	}
}
