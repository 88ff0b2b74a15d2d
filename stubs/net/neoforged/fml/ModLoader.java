// Stand-in for the host's ModLoader: only the members this mod calls.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;

/** Posts a mod-bus event to every loaded mod (for host code such as creative tabs). */
public final class ModLoader {
    private ModLoader() {
    }

    /** Posts the event on the mod bus of each mod in ModList, in load order. */
    public static <T extends Event> T postEvent(T event) {
        for (ModContainer c : ModList.get().containers()) {
            if (c.getEventBus() != null) c.getEventBus().post(event);
        }
        return event;
    }
}
