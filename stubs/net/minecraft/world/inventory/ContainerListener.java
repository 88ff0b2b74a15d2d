// Stand-in for the host's ContainerListener: only the members this mod calls.
package net.minecraft.world.inventory;

public interface ContainerListener {
}
