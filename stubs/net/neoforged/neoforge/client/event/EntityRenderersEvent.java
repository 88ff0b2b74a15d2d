// Stand-in for the host's EntityRenderersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
}
