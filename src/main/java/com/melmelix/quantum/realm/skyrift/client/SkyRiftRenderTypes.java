package com.melmelix.quantum.realm.skyrift.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The sky rifts' render type and atlas. The rift geometry carries premultiplied colour, so it is
 * blended ONE / ONE_MINUS_SRC_ALPHA; it tests depth but never writes it.
 */
final class SkyRiftRenderTypes extends RenderType {

    private SkyRiftRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int capacity,
            boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, capacity, crumbling, sort, setup, clear);
    }

    /** The rift sprites, one atlas for every rift kind. */
    static final ResourceLocation ATLAS = MelmeLixMod.id("textures/environment/quantum_sky_rift.png");

    /** Premultiplied alpha: the sinks already scaled rgb by alpha. */
    private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
            new RenderStateShard.TransparencyStateShard("melmelix_premultiplied", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /** The world pass of the rifts. */
    static final RenderType RIFT = create("melmelix_sky_rift",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 8192, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_TEX_COLOR_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(ATLAS, false, false))
                    .setTransparencyState(PREMULTIPLIED)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));
}
