// Stand-in for the host's AbstractTexture: only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
