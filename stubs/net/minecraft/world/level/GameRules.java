// Stand-in for the host's GameRules: only the members this mod calls.
package net.minecraft.world.level;

public class GameRules {
}
