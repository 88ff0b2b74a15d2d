// Stand-in for the host's EyesLayer: only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class EyesLayer<T, U> {
}
