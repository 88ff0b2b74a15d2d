// Stand-in for the host's ReceivingLevelScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen {
}
