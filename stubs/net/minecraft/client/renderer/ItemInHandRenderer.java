// Stand-in for the host's ItemInHandRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
