// Stand-in for the host's ClientPlayerNetworkEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public ClientPlayerNetworkEvent() {
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn() {
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        public Clone() {
        }
    }
}
