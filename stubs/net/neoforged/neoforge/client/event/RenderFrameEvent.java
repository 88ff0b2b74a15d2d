// Stand-in for the host's RenderFrameEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Pre<T, U> {
    }
}
