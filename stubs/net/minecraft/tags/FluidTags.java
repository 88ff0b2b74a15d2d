// Stand-in for the host's FluidTags: only the members this mod calls.
package net.minecraft.tags;

public class FluidTags {
}
