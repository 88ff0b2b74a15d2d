// Stand-in for the host's RenderGuiLayerEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
    public static class Pre<T, U> {
    }
}
