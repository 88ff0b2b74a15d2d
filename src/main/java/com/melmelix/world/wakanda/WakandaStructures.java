package com.melmelix.world.wakanda;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class WakandaStructures {

    /**
     * Order sets the run position; equal orders fall back to id order.
     */
    public record Entry(String id, int order, WakandaStructureGenerator generator) {}

    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Sorted copy for readers without the lock; replaced whole on each registration.
     */
    private static volatile List<Entry> sorted = List.of();
    private static volatile boolean booted;
    /**
     * True while the module bootstraps run; guarded by the class lock.
     */
    private static boolean booting;

    private WakandaStructures() {
    }

    public static synchronized void register(String id, int order, WakandaStructureGenerator generator) {
        // Registering an id again replaces its earlier entry.
        ENTRIES.removeIf(e -> e.id().equals(id));
        // Every generator except the settlement is wrapped by DecoTrack.
        ENTRIES.add(new Entry(id, order,
                id.equals("wk_settle") ? generator : DecoTrack.wrap(generator)));
        List<Entry> s = new ArrayList<>(ENTRIES);
        s.sort(Comparator.comparingInt(Entry::order).thenComparing(Entry::id));
        sorted = List.copyOf(s);
    }

    public static List<Entry> all() {
        bootstrap();
        return sorted;
    }

    public static void bootstrap() {
        // Double-checked: booted is volatile, so the fast path needs no lock.
        if (booted) {
            return;
        }
        synchronized (WakandaStructures.class) {
            if (booted || booting) {
                return;
            }
            // booting is set before the calls so a module registering back into this class during
            // bootstrap does not start a second bootstrap; booted is set only once all have run.
            booting = true;
            for (String cls : new String[]{
                    "com.melmelix.world.wakanda.city.WakandaCity",
                    "com.melmelix.world.wakanda.region.WakandaRegions",
                    "com.melmelix.world.wakanda.people.WakandaPeople",
                    "com.melmelix.world.wakanda.transit.TransitGen"}) {
                try {
                    // Each module is loaded by name and its static bootstrap run, which registers
                    // its generators; one failing module does not stop the rest.
                    Class.forName(cls).getMethod("bootstrap").invoke(null);
                } catch (ClassNotFoundException | NoSuchMethodException notReady) {
                    // Module absent or without a bootstrap method: skip it.
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    System.err.println("[melmelix] Wakanda: " + cls
                            + ".bootstrap() failed: " + failure);
                }
            }
            booted = true;
        }
    }
}
