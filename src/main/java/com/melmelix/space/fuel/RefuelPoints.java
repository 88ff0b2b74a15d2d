package com.melmelix.space.fuel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Places a parked ship can top up its fuel at. Anything that counts as a
 * fuelling stop registers a provider and is picked up by the low-fuel warning
 * and the slow refuel.
 */
public final class RefuelPoints {

    private RefuelPoints() {
    }

    /** A named place a parked ship can take on fuel. */
    public record Point(Component name, Vec3 pos, double radius) {
    }

    @FunctionalInterface
    public interface Provider {
        List<Point> points(ServerLevel level);
    }

    /**
     * Copy-on-write, so providers can register from any thread while all() iterates without
     * locking.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /**
     * Returns a fresh list on each call, since providers are asked every time. A provider that
     * returns null or throws adds nothing and does not stop the others.
     */
    public static List<Point> all(ServerLevel level) {
        List<Point> out = new ArrayList<>();
        for (Provider p : PROVIDERS) {
            try {
                List<Point> l = p.points(level);
                if (l != null) {
                    out.addAll(l);
                }
            } catch (RuntimeException ignored) {
                // a failing provider is skipped
            }
        }
        return out;
    }

    /** The closest refuelling point to {@code from}, or null if there is none. */
    public static Point nearest(ServerLevel level, Vec3 from) {
        Point best = null;
        double bd = Double.MAX_VALUE;
        for (Point p : all(level)) {
            double d = p.pos().distanceToSqr(from);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }
}
