// Stand-in for the host's RenderLayerParent: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
