// Stand-in for the host's ColorResolver: only the members this mod calls.
package net.minecraft.world.level;

public class ColorResolver {
}
