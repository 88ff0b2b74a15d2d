// Stand-in for the host's TextureAtlasSprite: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite that covers its whole atlas: u and v run 0..1. */
public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final SpriteContents contents;
    private final float u0 = 0.0F;
    private final float u1 = 1.0F;
    private final float v0 = 0.0F;
    private final float v1 = 1.0F;

    public TextureAtlasSprite(ResourceLocation atlas, SpriteContents contents) {
        this.atlas = atlas;
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }
}
