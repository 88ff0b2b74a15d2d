// Stand-in for the host's BlockEntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
