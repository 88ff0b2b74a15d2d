// Stand-in for the host's NeoForge: only the members this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus: every non-mod-bus event is posted here. */
    public static final IEventBus EVENT_BUS = new EventBus("game");

    private NeoForge() {
    }
}
