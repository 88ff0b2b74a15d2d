package com.melmelix.ability.stone.time.client;

import com.melmelix.ability.stone.soul.client.SoulTintBuffer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps the buffers of a Glimpse afterimage as a soul echo is wrapped, except that the skin is
 * drawn translucent and self-lit like a ghost, tinted by the time colour and the fading alpha.
 */
public class GlimpseGhostBuffer extends SoulTintBuffer {

    public GlimpseGhostBuffer(MultiBufferSource inner, ResourceLocation skin, float r, float g, float b, float alpha) {
        super(inner, skin, r, g, b, alpha);
    }

    @Override
    protected RenderType skinType(ResourceLocation skin) {
        return RenderType.entityTranslucentEmissive(skin);
    }
}
