// Stand-in for the host's MouseHandler: only the members this mod calls, and the devices' entry points.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/** What the mouse's buttons and wheel reach. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos = Double.NaN;
    private double ypos = Double.NaN;
    /** The button held down, or -1. */
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The mouse's movement, in window pixels, since the player was last turned. */
    private double accumulatedDX;
    private double accumulatedDY;

    /**
     * The cursor moved to this point of the window, in its pixels: with a screen open and a button held, that screen
     * is dragged at the cursor by the move (both in GUI pixels); with no screen open, the move is added up to turn the player.
     */
    public void onMove(long window, double x, double y) {
        double dx = x - (Double.isNaN(xpos) ? minecraft.getWindow().getWidth() / 2.0 : xpos);
        double dy = y - (Double.isNaN(ypos) ? minecraft.getWindow().getHeight() / 2.0 : ypos);
        this.xpos = x;
        this.ypos = y;
        double scale = minecraft.getWindow().getGuiScale();
        if (minecraft.screen != null && activeButton != -1) {
            minecraft.screen.mouseDragged(x(), y(), activeButton, dx / scale, dy / scale);
        } else if (minecraft.screen == null) {
            accumulatedDX += dx;
            accumulatedDY += dy;
        }
    }

    /**
     * Each frame, the player is turned by the mouse's movement since the last: right turns right, down looks down,
     * by the options' sensitivity (0.3 degrees a pixel at 1).
     */
    public void turnPlayer(double movementTime) {
        LocalPlayer player = minecraft.player;
        double s = minecraft.options.sensitivity().get() * 2.0;
        if (player != null && (accumulatedDX != 0 || accumulatedDY != 0)) player.turn(accumulatedDX * s, accumulatedDY * s);
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    /**
     * A button pressed or let go (held down until then): posted first (a cancelled press goes no further), then an open screen is clicked or
     * released at the cursor, then it presses or releases the key mappings bound to it (with a screen open only a
     * release), then posted as done.
     */
    public void onPress(long window, int button, int action, int modifiers) {
        if (action == GLFW.GLFW_PRESS) activeButton = button;
        else if (button == activeButton) activeButton = -1;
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
