// Stand-in for the host's LayeredDraw: only the members this mod calls.
package net.minecraft.client.gui;

public interface LayeredDraw {
    public interface Layer {
    }
}
