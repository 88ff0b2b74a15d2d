// Stand-in for the host's Rotation: only the members this mod calls.
package net.minecraft.world.level.block;

public class Rotation {
}
