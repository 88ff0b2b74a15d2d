// Stand-in for the host's EffectRenderingInventoryScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class EffectRenderingInventoryScreen {
}
