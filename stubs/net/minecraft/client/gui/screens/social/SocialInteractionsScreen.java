// Stand-in for the host's SocialInteractionsScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.social;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SocialInteractionsScreen extends Screen {
    public SocialInteractionsScreen() {
        super(Component.translatable("gui.socialInteractions.title"));
    }
}
