// Stand-in for the host's TextureManager: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** The registered texture; an unknown location gets an atlas-like placeholder so callers can use it. */
    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, TextureAtlas::new);
    }

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) {
        AbstractTexture texture = textures.get(location);
        return texture != null ? texture : fallback;
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }
}
