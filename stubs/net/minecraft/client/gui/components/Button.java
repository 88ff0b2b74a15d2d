// Stand-in for the host's Button: only the members this mod calls.
package net.minecraft.client.gui.components;

public class Button {
}
