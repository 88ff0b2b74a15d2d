// Stand-in for the host's ChatScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The chat line, a focused edit box that starts with the given text: typed characters and backspace edit it;
 * Enter sends it, a line starting with "/" as the player's command on the server's next tick, and closes the chat.
 */
public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        addWidget(input);
        setFocused(input);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, or the keypad's
        if (keyCode != 257 && keyCode != 335) return super.keyPressed(keyCode, scanCode, modifiers);
        String line = input.getValue();
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (line.startsWith("/") && sp != null) {
            sp.server.execute(() -> sp.server.getCommands().performPrefixedCommand(sp.createCommandSourceStack(), line));
        }
        minecraft.setScreen(null);
        return true;
    }
}
