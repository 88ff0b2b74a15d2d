// Stand-in for the host's MissingTextureAtlasSprite: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    public static ResourceLocation getLocation() {
        return MISSING;
    }
}
