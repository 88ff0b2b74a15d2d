// Stand-in for the host's ConfirmScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
