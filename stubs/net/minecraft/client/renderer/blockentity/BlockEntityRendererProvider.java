// Stand-in for the host's BlockEntityRendererProvider: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
}
