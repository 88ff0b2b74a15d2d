package com.melmelix.quantum.realm.peoples;

import java.util.Locale;

/**
 * The peoples of the Quantum Realm, with their body size, combat stats and
 * disposition toward players.
 */
public enum Tribe {
	/**
	 * Arguments are width, height, health, damage, armor, speed, stance, city and translucent.
	 * Reordering constants changes ALL, the iteration order and the command listing.
	 */
	FACETBORN(0.60f, 1.95f, 24, 5, 2, 0.26, Stance.FRIENDLY, false, false),
	WICKWRIGHT(0.80f, 2.10f, 34, 7, 8, 0.24, Stance.NEUTRAL, false, false),
	BROTHLING(0.85f, 1.45f, 26, 4, 0, 0.22, Stance.FRIENDLY, false, true),
	DUSKVEIL(0.65f, 2.25f, 30, 7, 4, 0.29, Stance.WARY, false, false),
	MYCEL_SEER(0.80f, 1.80f, 26, 5, 2, 0.23, Stance.FRIENDLY, false, false),
	GELFOLK(0.80f, 1.30f, 22, 3, 0, 0.20, Stance.FRIENDLY, true, true),
	QUILLORB(0.75f, 1.15f, 18, 4, 4, 0.27, Stance.NEUTRAL, true, false),
	HORNVEIL(0.70f, 2.40f, 28, 5, 2, 0.24, Stance.NEUTRAL, true, false),
	THATCHLING(0.75f, 1.85f, 20, 3, 0, 0.23, Stance.FRIENDLY, true, false);

	public enum Stance { FRIENDLY, NEUTRAL, WARY }

	/** Lower-case registry id. */
	public final String id = name().toLowerCase(Locale.ROOT);
	/** Entity hitbox size. */
	public final float width, height;
	public final double health, damage, armor, speed;
	public final Stance stance;
	/** Whether the tribe is a city people. */
	public final boolean city;
	/** Whether the tribe's bodies are translucent. */
	public final boolean translucent;

	Tribe(float width, float height, double health, double damage, double armor, double speed,
			Stance stance, boolean city, boolean translucent) {
		this.width = width;
		this.height = height;
		this.health = health;
		this.damage = damage;
		this.armor = armor;
		this.speed = speed;
		this.stance = stance;
		this.city = city;
		this.translucent = translucent;
	}

	/** Whether two distinct tribes are allies; all city tribes are allied with each other. */
	public boolean ally(Tribe o) {
		// Alliance is symmetric and never holds for a tribe with itself. Any two city tribes are
		// allied even without a listed pair.
		return o != this && (pair(o, FACETBORN, MYCEL_SEER) || pair(o, WICKWRIGHT, BROTHLING)
				|| pair(o, DUSKVEIL, MYCEL_SEER) || (city && o.city));
	}

	/** Whether two tribes are rivals. */
	public boolean rival(Tribe o) {
		// Only Duskveil and Wickwright are rivals, in either order.
		return pair(o, DUSKVEIL, WICKWRIGHT);
	}

	private boolean pair(Tribe o, Tribe a, Tribe b) {
		return (this == a && o == b) || (this == b && o == a);
	}

	/**
	 * Cached once because values() copies the array on each call; callers must not modify it.
	 */
	public static final Tribe[] ALL = values();

	public static Tribe byId(String id) {
		for (Tribe t : ALL) if (t.id.equals(id)) return t;
		// Unknown or null ids give null, which the camp command reads as any people.
		return null;
	}
}
