// Stand-in for the host's KeyboardHandler: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

/** Hands key presses to the open screen, as GLFW's key callback would. */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }

    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        // Ctrl+B toggles the narrator; there is no narrator here, so the key goes on to the screen.
        if (action == 1 && key == 66 && Screen.hasControlDown()) return;
        if (minecraft.screen != null && action == 1) minecraft.screen.keyPressed(key, scanCode, modifiers);
    }
}
