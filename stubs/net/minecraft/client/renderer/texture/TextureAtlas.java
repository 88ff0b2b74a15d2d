// Stand-in for the host's TextureAtlas: only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
