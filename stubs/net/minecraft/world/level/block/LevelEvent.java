// Stand-in for the host's LevelEvent: only the members this mod calls.
package net.minecraft.world.level.block;

public class LevelEvent {
}
