// Stand-in for the host's DifficultyInstance: only the members this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
}
