// Stand-in for the host's RandomizableContainer: only the members this mod calls.
package net.minecraft.world;

public class RandomizableContainer {
}
