// Stand-in for the host's RenderLivingEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Post<T, U> {
    }
    public static class Pre<T, U> {
    }
}
