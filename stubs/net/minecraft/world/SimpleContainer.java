// Stand-in for the host's SimpleContainer: only the members this mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
