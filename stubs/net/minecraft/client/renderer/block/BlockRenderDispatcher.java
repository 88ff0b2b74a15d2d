// Stand-in for the host's BlockRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
