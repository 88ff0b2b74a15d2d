// Stand-in for the host's ToastComponent: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}
