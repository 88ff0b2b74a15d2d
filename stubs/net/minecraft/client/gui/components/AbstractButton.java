// Stand-in for the host's AbstractButton: only the members this mod calls.
package net.minecraft.client.gui.components;

public class AbstractButton {
}
