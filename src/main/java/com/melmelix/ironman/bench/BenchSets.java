package com.melmelix.ironman.bench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of bench sets, kept in registration order. Registering an id again replaces the
 * earlier set.
 */
public final class BenchSets {
	/**
	 * Insertion order is kept for all(); a re-put id keeps its first position.
	 */
	private static final Map<String, BenchSet> SETS = Collections.synchronizedMap(new LinkedHashMap<>());

	private BenchSets() {}

	/** Add a set. Returns it for {@code static final} binding. */
	public static BenchSet register(final BenchSet set) {
		SETS.put(set.id, set);
		return set;
	}

	public static BenchSet get(final String id) {
		// Null and empty ids both return null without touching the map.
		return id != null && !id.isEmpty() ? SETS.get(id) : null;
	}

	/** All sets, in registration order. */
	public static List<BenchSet> all() {
		// Copying needs the map's own lock: iterating a synchronizedMap view without it can throw
		// on concurrent register.
		synchronized (SETS) {
			return new ArrayList<>(SETS.values());
		}
	}

}
