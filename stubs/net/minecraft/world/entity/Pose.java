// Stand-in for the host's Pose: only the members this mod calls.
package net.minecraft.world.entity;

public class Pose {
}
