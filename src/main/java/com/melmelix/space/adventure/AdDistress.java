package com.melmelix.space.adventure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side list of the open distress calls, kept in step with what the server last sent
 * (see {@link AdNetwork#sendDistress}).
 */
public final class AdDistress {

    private AdDistress() {
    }

    /** One call - stable id, world position, and when it was first heard. */
    public record Heard(long id, double x, double y, double z, long since) {
    }

    /**
     * Replaced as a whole, never modified, so a reader on another thread always sees one complete
     * list.
     */
    private static volatile List<Heard> calls = List.of();

    public static List<Heard> calls() {
        return calls;
    }

    /** Replace the calls from the server's view, keeping the first-heard time of known ones. */
    static void sync(List<AdNetwork.Call> now) {
        Map<Long, Heard> old = new HashMap<>();
        for (Heard h : calls) {
            old.put(h.id(), h);
        }
        // Wall-clock time, not game time, so the "first heard" age keeps running while the game is
        // paused.
        long t = System.currentTimeMillis();
        List<Heard> next = new ArrayList<>(now.size());
        for (AdNetwork.Call c : now) {
            Heard h = old.get(c.id());
            // A call that drops out and comes back later gets a new first-heard time.
            next.add(new Heard(c.id(), c.x(), c.y(), c.z(), h != null ? h.since() : t));
        }
        calls = List.copyOf(next);
    }

    /** Drop all calls. */
    public static void clear() {
        if (!calls.isEmpty()) {
            calls = List.of();
        }
    }
}
