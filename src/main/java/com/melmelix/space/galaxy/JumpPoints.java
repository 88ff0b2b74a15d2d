package com.melmelix.space.galaxy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The fixed jump-point routes between galaxies. Each route has a gate in both of its galaxies,
 * placed on the line from that galaxy toward the other one.
 */
public final class JumpPoints {
    private JumpPoints() {}

    /** A traversable pair of galaxies. Order is just convention; travel is both ways. */
    public record Route(Galaxy a, Galaxy b) {
        /**
         * Identity comparison is enough here because galaxies are enum constants; any galaxy not
         * on the route is answered with a.
         */
        public Galaxy other(Galaxy from) { return from == a ? b : a; }
        public boolean joins(Galaxy from) { return from == a || from == b; }
    }

    /** Index = route id. These are the valid links - nothing else is traversable. */
    public static final Route[] ROUTES = {
        new Route(Galaxy.MILKY_WAY, Galaxy.ANDROMEDA),
        new Route(Galaxy.MILKY_WAY, Galaxy.LARGE_MAGELLANIC),
        new Route(Galaxy.ANDROMEDA, Galaxy.TRIANGULUM),
        new Route(Galaxy.LARGE_MAGELLANIC, Galaxy.SOMBRERO),
        new Route(Galaxy.TRIANGULUM, Galaxy.SOMBRERO),
        new Route(Galaxy.SOMBRERO, Galaxy.MILKY_WAY),
        new Route(Galaxy.SOMBRERO, Galaxy.ANDROMEDA),
        new Route(Galaxy.ANDROMEDA, Galaxy.REALM_ETERNAL),
    };

    /**
     * Not read anywhere in this class.
     */
    public static final double RADIUS = 90.0;

    public static final double CAPTURE = 55.0;

    public static final double REPEL = 75.0;

    /** The height at which every gate sits. */
    public static final double LIFT = 600.0;

    /**
     * How far from a galaxy's centre its gates sit: a fixed standoff for the Milky Way, just past
     * the outermost orbit for a galaxy with a star, and a short fixed distance otherwise.
     */
    public static double gateRadius(Galaxy g) {
        // For example, a galaxy with a star whose outer orbit is 4,000 gets its gates at 10,000
        // from its centre.
        return g == Galaxy.MILKY_WAY ? 150_000.0 : (g.hasStar() ? g.outerOrbit() + 6_000.0 : 9_000.0);
    }

    /** The world position of a route's jump point in galaxy {@code from}, or null if the route does not touch it. */
    public static Vec3 gate(int routeId, Galaxy from) {
        // Throws ArrayIndexOutOfBoundsException for an id outside 0 to ROUTES.length - 1.
        Route r = ROUTES[routeId];
        if (!r.joins(from)) return null;
        Galaxy to = r.other(from);
        // The angle is taken in the x-z plane only; height is ignored so every gate lands at LIFT.
        double a = Math.atan2(to.z - from.z, to.x - from.x);
        double rr = gateRadius(from);
        return new Vec3(from.x + Math.cos(a) * rr, LIFT, from.z + Math.sin(a) * rr);
    }

    /** The unit direction from {@code from}'s gate for this route towards {@code from}'s origin. */
    public static Vec3 facing(int routeId, Galaxy from) {
        // Throws NullPointerException if the route does not join from, because gate returns null
        // then.
        Vec3 g = gate(routeId, from);
        Vec3 d = from.origin().subtract(g);
        return d.normalize();
    }

    /** Every route that joins a galaxy, in route-id order. */
    public static List<Integer> routes(Galaxy from) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < ROUTES.length; i++) if (ROUTES[i].joins(from)) out.add(i);
        return out;
    }

    /** The first route whose gate in the galaxy at {@code pos} lies within {@code reach} of it, or -1 if none does. */
    public static int gateNear(Vec3 pos, double reach) {
        // Only gates of the galaxy containing pos are checked, so a gate of another galaxy is
        // never matched.
        Galaxy from = Galaxy.at(pos);
        for (int i : routes(from)) {
            // Compares squared distances to avoid a square root; reach 55 means within 3,025
            // squared.
            if (gate(i, from).distanceToSqr(pos) < reach * reach) return i;
        }
        return -1;
    }

    /** Where a ship emerges in {@code to} after crossing {@code routeId}: just off that side's gate. */
    public static Vec3 exit(int routeId, Galaxy to) {
        // Emerge a little way along the facing direction rather than on the point itself.
        return gate(routeId, to).add(facing(routeId, to).scale(150.0));
    }

    /**
     * The shortest chain of routes from {@code from} to {@code to} (route ids in order of travel),
     * or empty if it is unreachable. The graph is small, so a plain BFS is fine.
     */
    public static List<Integer> path(Galaxy from, Galaxy to) {
        List<Integer> none = new ArrayList<>();
        // Same start and goal gives an empty path, the same as unreachable, so callers cannot tell
        // the two apart by the list alone.
        if (from == to) return none;

        int n = Galaxy.values().length;
        int[] via = new int[n];   // the route that first reached each galaxy; -1 for the start, -2 unreached
        Arrays.fill(via, -2);
        via[from.ordinal()] = -1;
        ArrayDeque<Galaxy> q = new ArrayDeque<>();
        q.add(from);
        while (!q.isEmpty()) {
            Galaxy g = q.poll();
            // Stopping here is safe: via[to] was set when to was queued, and BFS sets each galaxy
            // only once, so its first route is already on a shortest path.
            if (g == to) break;
            for (int i : routes(g)) {
                Galaxy o = ROUTES[i].other(g);
                // Skipping anything already set keeps the first, shortest route and stops the
                // start from being reached again.
                if (via[o.ordinal()] != -2) continue;
                via[o.ordinal()] = i;
                q.add(o);
            }
        }
        if (via[to.ordinal()] == -2) return none;   // unreachable

        List<Integer> out = new ArrayList<>();
        // Walks back from the goal via recorded routes; inserting at the front puts the ids in
        // travel order.
        for (Galaxy g = to; g != from; ) {
            int r = via[g.ordinal()];
            out.add(0, r);
            g = ROUTES[r].other(g);
        }
        return out;
    }

    /** The Milky Way plus every galaxy on the path from it to {@code island}, in order. */
    public static List<Galaxy> chartedWith(Galaxy island) {
        List<Galaxy> out = new ArrayList<>();
        out.add(Galaxy.MILKY_WAY);
        Galaxy at = Galaxy.MILKY_WAY;
        for (int r : JumpPoints.path(Galaxy.MILKY_WAY, island)) {
            // Each route is followed from the current galaxy, which only works because path
            // returns routes in travel order starting at the Milky Way.
            at = JumpPoints.ROUTES[r].other(at);
            out.add(at);
        }
        return out;
    }
}
