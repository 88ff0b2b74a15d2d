// Stand-in for the host's AbstractContainerScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
