// Stand-in for the host's MouseHandler: only the members this mod calls, and the devices' entry points.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/** What the mouse's buttons and wheel reach. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos = Double.NaN;
    private double ypos = Double.NaN;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The cursor moved to this point of the window, in its pixels. */
    public void onMove(long window, double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /**
     * A button pressed or let go: posted first (a cancelled press goes no further), then an open screen is clicked or
     * released at the cursor, then it presses or releases the key mappings bound to it (with a screen open only a
     * release), then posted as done.
     */
    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) return;
        Screen screen = minecraft.screen;
        if (screen != null && action == GLFW.GLFW_PRESS) screen.mouseClicked(x(), y(), button);
        else if (screen != null) screen.mouseReleased(x(), y(), button);
        if (screen == null || action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action == GLFW.GLFW_PRESS);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action));
    }

    /**
     * The wheel turned: an open screen is scrolled at the cursor; else it is posted, and unless a listener cancels it,
     * moves the hotbar's selected slot (up is left).
     */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(x(), y(), xOffset, yOffset);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset)).isCanceled()) return;
        if (minecraft.player == null) return;
        Inventory inventory = minecraft.player.getInventory();
        inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), Inventory.getSelectionSize());
    }

    /** The cursor's GUI position; until it first moves it rests at the window's centre. */
    public double x() {
        return (Double.isNaN(xpos) ? minecraft.getWindow().getWidth() / 2.0 : xpos) / minecraft.getWindow().getGuiScale();
    }

    public double y() {
        return (Double.isNaN(ypos) ? minecraft.getWindow().getHeight() / 2.0 : ypos) / minecraft.getWindow().getGuiScale();
    }
}
