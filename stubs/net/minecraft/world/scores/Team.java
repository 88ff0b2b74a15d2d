// Stand-in for the host's Team: only the members this mod calls.
package net.minecraft.world.scores;

public class Team {
}
