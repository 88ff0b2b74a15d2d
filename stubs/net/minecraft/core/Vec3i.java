// Stand-in for the host's Vec3i: only the members this mod calls.
package net.minecraft.core;

public class Vec3i {
}
