// Stand-in for the host's EmptyBlockGetter: only the members this mod calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
