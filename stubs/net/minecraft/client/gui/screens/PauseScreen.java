// Stand-in for the host's PauseScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class PauseScreen {
}
