// Stand-in for the host's Tooltip: only the members this mod calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
