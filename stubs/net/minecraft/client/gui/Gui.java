// Stand-in for the host's Gui: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
