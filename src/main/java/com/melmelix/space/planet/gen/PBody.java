/*
 * Lists the bodies that can be generated and gives each one a name lookup, a gas-giant flag and a
 * terrain baseline height.
 */
package com.melmelix.space.planet.gen;

public enum PBody {
    MERCURY, VENUS, MOON, MARS, JUPITER, SATURN, URANUS, NEPTUNE,
    PHOBOS, DEIMOS, IO, EUROPA, GANYMEDE, CALLISTO, RHEA, ENCELADUS, TITANIA, OBERON, TRITON;

    public static PBody of(String name) {
        // Matching is exact and case-sensitive, and an unknown name returns null rather than
        // throwing.
        for (PBody b : values()) if (b.name().equals(name)) return b;
        return null;
    }

    /** Whether this body is treated as a gas giant. */
    public boolean gas() {
        // NEPTUNE is not included and returns false.
        return this == JUPITER || this == SATURN || this == URANUS;
    }

    /** Per-body terrain baseline height. */
    public int floor() {
        return switch (this) {
            case NEPTUNE -> 30;
            case EUROPA -> 88;
            default -> 40;
        };
    }
}
