// Stand-in for the host's Toast: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
