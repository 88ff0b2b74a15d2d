// Stand-in for the host's RenderLayer: only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
