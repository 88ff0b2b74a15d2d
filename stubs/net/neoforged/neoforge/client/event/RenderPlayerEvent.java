// Stand-in for the host's RenderPlayerEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent {
    public static class Post<T, U> {
    }
    public static class Pre<T, U> {
    }
}
