// Stand-in for the host's AbstractWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
