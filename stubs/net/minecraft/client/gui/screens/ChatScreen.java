// Stand-in for the host's ChatScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
