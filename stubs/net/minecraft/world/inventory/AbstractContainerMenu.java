// Stand-in for the host's AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
