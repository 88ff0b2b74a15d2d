// Stand-in for the host's Blender: only the members this mod calls.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
