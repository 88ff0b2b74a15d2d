// Stand-in for the host's SocialInteractionsScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.social;

public class SocialInteractionsScreen {
}
