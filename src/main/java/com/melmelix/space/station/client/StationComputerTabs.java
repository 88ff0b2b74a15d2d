package com.melmelix.space.station.client;

import com.melmelix.space.station.Station;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * Registry of station-computer tabs. The computer opens as a row of tabs; each tab is a
 * {@link StationTab} that draws its own body and reports its clicks and typing back.
 *
 * <pre>{@code StationComputerTabs.register("mymod:traffic", Component.literal("Traffic"), 55,
 *     ctx -> new TrafficTab(ctx)); }</pre>
 */
public final class StationComputerTabs {
    private StationComputerTabs() {}

    /** One registered tab: a stable id (for override), a title shown in the strip, its
     *  display order, a predicate deciding at which stations it appears, and the factory that
     *  builds a fresh instance per opened computer. */
    public record Entry(String id, Component title, int order,
                        Predicate<Station> visible, Function<StationTab.Context, StationTab> factory) {}

    /**
     * Copy-on-write so registration can run while all() copies the list from another thread.
     */
    private static final List<Entry> TABS = new CopyOnWriteArrayList<>();

    /** Registers a tab. Re-registering an existing {@code id} replaces it (later call wins), so a
     *  mod can override a built-in. */
    public static void register(String id, Component title, int order,
                                Predicate<Station> visible, Function<StationTab.Context, StationTab> factory) {
        // Removing first keeps ids unique, so a later registration replaces an earlier one.
        TABS.removeIf(e -> e.id().equals(id));
        // A null predicate means the tab shows at every station.
        TABS.add(new Entry(id, title, order, visible == null ? station -> true : visible, factory));
    }

    public static void register(String id, Component title, int order, Function<StationTab.Context, StationTab> factory) {
        register(id, title, order, null, factory);
    }

    /** All tabs in display order. */
    public static List<Entry> all() {
        List<Entry> out = new ArrayList<>(TABS);
        // The sort is stable, so equal orders keep registration order; a replaced tab moves to the
        // end of its order group.
        out.sort(Comparator.comparingInt(Entry::order));
        return out;
    }
}
