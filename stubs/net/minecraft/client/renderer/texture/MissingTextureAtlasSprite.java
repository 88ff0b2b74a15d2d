// Stand-in for the host's MissingTextureAtlasSprite: only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
}
