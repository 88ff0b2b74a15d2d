// Stand-in for the host's MouseHandler: only the members this mod calls, and the devices' entry points.
package net.minecraft.client;

/** What the mouse's buttons and wheel reach. */
public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
