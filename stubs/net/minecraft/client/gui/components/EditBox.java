// Stand-in for the host's EditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
