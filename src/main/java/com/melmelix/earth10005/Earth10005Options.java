package com.melmelix.earth10005;

import com.melmelix.options.ChoiceOpt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/** Earth-10005 client options: the haze setting, {@code auto}, {@code always} or {@code off}. */
public final class Earth10005Options {
	private Earth10005Options() {}

	public static final ChoiceOpt EARTH10005_HAZE = Options.choice(
			"earth_10005_haze", OptionScope.CLIENT, Sections.GENERAL, "auto", "auto", "always", "off");

	public static String haze() {
		String v = EARTH10005_HAZE.get();
		// A null stored value reads as "auto", the default.
		return v == null ? "auto" : v;
	}

	/**
	 * Calling init() loads the class, which registers the option.
	 */
	public static void init() {}
}
