// Stand-in for the host's BlockAndTintGetter: only the members this mod calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter {
}
