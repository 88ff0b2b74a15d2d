// Stand-in for the host's LevelEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
