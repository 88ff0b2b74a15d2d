// Stand-in for the host's ItemInHandLayer: only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T, U> {
}
