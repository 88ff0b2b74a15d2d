// Stand-in for the host's ItemBlockRenderTypes: only the members this mod calls.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
