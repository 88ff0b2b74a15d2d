package com.melmelix.space.planet.content.gen;

import com.melmelix.space.planet.gen.PBody;

/**
 * One buildable place on a body: a settlement, a dungeon or a mystery site.
 *
 * @param id      unique id; also the source of {@link #seed()}.
 * @param body    the owning body.
 * @param kind    what kind of place this is.
 * @param theme   the theme that selects the palette.
 * @param x       world x of the local origin.
 * @param z       world z of the local origin.
 * @param floor   ground Y of the place.
 * @param reserve half-extent of the reserved footprint, in blocks.
 * @param yaw     the {@link Plan} turn, 0-3.
 */
public record Poi(String id, PBody body, Kind kind, Theme theme,
		int x, int z, int floor, int reserve, int yaw) {

	public enum Kind {
		TOWN, OUTPOST, VAULT, RUIN, WRECK, MYSTERY;
		public boolean settlement() { return this == TOWN || this == OUTPOST; }
		public boolean dungeon() { return this == VAULT || this == RUIN || this == WRECK; }
	}

	/** Body themes a place can take. */
	public enum Theme { VENUS, MARS, EUROPA, IO, GANYMEDE, CALLISTO, NEPTUNE, TRITON,
			MOON, MERCURY, PHOBOS, ENCELADUS, OBERON }

	/** Y a standing player occupies: one above the floor. */
	public int standY() { return floor + 1; }

	/** Seed for a POI's own deterministic hashes, derived from its id. */
	public long seed() { return id.hashCode() * -7046029254386353131L; }
}
