// Stand-in for the host's GameType: only the members this mod calls.
package net.minecraft.world.level;

public class GameType {
}
