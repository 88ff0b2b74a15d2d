// Stand-in for the host's CreativeModeInventoryScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
