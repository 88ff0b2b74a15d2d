// Stand-in for the host's Brain: only the members this mod calls.
package net.minecraft.world.entity.ai;

public interface Brain<T> {
}
