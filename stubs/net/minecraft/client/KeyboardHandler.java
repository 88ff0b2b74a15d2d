// Stand-in for the host's KeyboardHandler: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Hands key presses and releases to the open screen, or else presses the key mappings bound to the key (a release
 * lets them go either way), and posts the key, as GLFW's key callback would; the key reads as down until it is released.
 */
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
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        // Ctrl+B is the narrator shortcut: there is no narrator here, so the press is just taken.
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_B && Screen.hasControlDown()) return;
        if (minecraft.screen != null && action == GLFW.GLFW_PRESS) minecraft.screen.keyPressed(key, scanCode, modifiers);
        else if (minecraft.screen != null && action == GLFW.GLFW_RELEASE) minecraft.screen.keyReleased(key, scanCode, modifiers);
        if (minecraft.screen == null || action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(InputConstants.getKey(key, scanCode), action != GLFW.GLFW_RELEASE);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action));
    }
}
