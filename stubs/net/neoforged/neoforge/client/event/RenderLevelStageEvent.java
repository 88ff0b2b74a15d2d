// Stand-in for the host's RenderLevelStageEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
