// Stand-in for the host's ClientPlayerNetworkEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class Clone {
    }
    public static class LoggingOut {
    }
}
