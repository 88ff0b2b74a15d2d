// Stand-in for the host's Vec3: only the members this mod calls.
package net.minecraft.world.phys;

public class Vec3 {
}
