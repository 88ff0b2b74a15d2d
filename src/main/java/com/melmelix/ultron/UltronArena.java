package com.melmelix.ultron;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A space Ultron can shape. The boss fight is written against this seam,
 * never against a structure's layout: anything that can say where his floor
 * is, where his walls are, and where his machinery lives is an arena.
 *
 * Every method except centre and radius has a default that falls back to
 * flat-world assumptions, so a new arena is fightable with just those two.
 */
public interface UltronArena {

    /** Centre of the arena. */
    Vec3 centre();

    /** Arena radius. */
    double radius();

    /** The floor the army stands on. */
    default double floorY() {
        // The floor defaults to the centre's height.
        return centre().y;
    }

    /** The ceiling, if the volume is closed; open sky is fine. */
    default double ceilingY() {
        // By default the ceiling is 28 blocks above the floor.
        return floorY() + 28;
    }

    /** Where he arrives from. */
    default Vec3 bossSpawn() {
        return centre();
    }

    // ---- Where the machinery is ----
    //
    // The defaults are points evenly spaced on rings around the centre, at
    // floor height.

    /** Where the army walks in. Four, evenly spaced. */
    default List<Vec3> doors() {
        // Doors sit 2 blocks inside the rim, turned 0.4 radians so they fall off the axes.
        return ring(radius() - 2, 4, 0.4);
    }

    /** The ring-phase conduits. Six. */
    default List<Vec3> conduits() {
        // Conduits sit on a ring at 55% of the radius, the first one on the +X axis.
        return ring(radius() * 0.55, 6, 0.0);
    }

    /** Débris he throws during the collapse. Five. */
    default List<Vec3> debris() {
        // Five throw points 1 block inside the rim, phased 1.1 radians.
        return ring(radius() - 1, 5, 1.1);
    }

    /** Throw a conduit's shield across the arena (or let it fall). */
    default void overload(ServerLevel level, int conduit, boolean on) {}

    /** Collapse stage {@code stage} of the walls. */
    default void collapse(ServerLevel level, int stage) {}

    /** Patch every wound. */
    default void restore(ServerLevel level) {}

    /** The vision platform, high above the arena. */
    default Vec3 visionChamber() {
        return centre().add(0, 40, 0);
    }

    /** Waypoints from the arena up to the vision chamber, in order. */
    default List<Vec3> transferPath() {
        Vec3 c = centre();
        Vec3 v = visionChamber();
        // Climbs out at 80% of the radius on +X, rises 60% of the height, then comes in 4 blocks
        // off the chamber and 2 below it.
        return List.of(c.add(radius() * 0.8, 3, 0), c.add(radius() * 0.8, (v.y - c.y) * 0.6, 0),
                v.add(4, -2, 0), v);
    }

    /** Vision-presentation dressing (stairs, rubble, light — whatever exists). */
    default void vision(ServerLevel level, int stage) {}

    // -----------------------------------------------------------------

    private List<Vec3> ring(double r, int n, double phase) {
        List<Vec3> out = new ArrayList<>();
        Vec3 c = centre();
        for (int i = 0; i < n; i++) {
            double a = phase + i * Math.PI * 2 / n;
            // Every ring point sits at floor height, whatever the centre's Y.
            out.add(new Vec3(c.x + Math.cos(a) * r, floorY(), c.z + Math.sin(a) * r));
        }
        return out;
    }

    /** A plain arena on the given floor, using the defaults for everything else. */
    static UltronArena simple(Vec3 centre, double radius, double floorY) {
        return new UltronArena() {
            // The centre is pinned to the floor height, so floorY() and centre().y always match.
            private final Vec3 c = new Vec3(centre.x, floorY, centre.z);

            @Override
            public Vec3 centre() {
                return c;
            }

            @Override
            public double radius() {
                return radius;
            }
        };
    }
}
