package com.melmelix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's own render types for glowing effects.
 *
 * <p>{@link #ENERGY} and {@link #BEAM} take plain coloured quads (position and colour, like
 * lightning); the textured types take full entity vertices (colour, uv, overlay, light, normal).
 * Textured types are memoized per texture, so each texture gets one type, not a new one on every
 * draw.
 */
public final class ModRenderTypes extends RenderType {

    private ModRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int capacity,
            boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, capacity, crumbling, sort, setup, clear);
    }

    /**
     * Additive coloured quads that write no depth: lightning, crackle and every energy glow.
     * LateGlow draws its deferred batch into this type.
     */
    public static final RenderType ENERGY = create("melmelix_energy",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Coloured beam and trail ribbons blended by their alpha, writing no depth, so fading trails
     * overlap without cutting each other.
     */
    public static final RenderType BEAM = create("melmelix_beam",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    private static final Function<ResourceLocation, RenderType> GLOW_DECAL = Util.memoize(tex ->
            create("melmelix_glow_decal", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    false, true, RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false)));

    private static final Function<ResourceLocation, RenderType> DECAL = Util.memoize(tex ->
            create("melmelix_decal", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    false, true, RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .setOverlayState(RenderStateShard.OVERLAY)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false)));

    private static final Function<ResourceLocation, RenderType> PLASMA_GLOW = Util.memoize(tex ->
            create("melmelix_plasma_glow", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    false, true, RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false)));

    private static final Function<ResourceLocation, RenderType> BOLT_BODY = Util.memoize(tex ->
            create("melmelix_bolt_body", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    false, true, RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setOverlayState(RenderStateShard.OVERLAY)
                            .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                            .createCompositeState(false)));

    private static final Function<ResourceLocation, RenderType> HOLO_DEPTH = Util.memoize(tex ->
            create("melmelix_holo_depth", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    false, false, RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .setOverlayState(RenderStateShard.OVERLAY)
                /* Depth only: the translucent layers drawn after it show just the nearest surface. */
                            .setWriteMaskState(RenderStateShard.DEPTH_WRITE)
                            .createCompositeState(false)));

    private static final Function<ResourceLocation, RenderType> PORTAL_VIEW = Util.memoize(tex ->
            create("melmelix_portal_view", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                    false, true, RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setOverlayState(RenderStateShard.OVERLAY)
                            .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                            .createCompositeState(false)));

    /** Additive textured glow, unlit; fades are baked into the colour. */
    public static RenderType glowDecal(ResourceLocation tex) {
        return GLOW_DECAL.apply(tex);
    }

    /** Translucent textured decal with real alpha, lit by the world, writing no depth. */
    public static RenderType decal(ResourceLocation tex) {
        return DECAL.apply(tex);
    }

    /** Alpha-blended unlit glow (plasma sheets), writing no depth. */
    public static RenderType plasmaGlow(ResourceLocation tex) {
        return PLASMA_GLOW.apply(tex);
    }

    /** The solid-looking, self-lit body of a bolt, writing depth. */
    public static RenderType boltBody(ResourceLocation tex) {
        return BOLT_BODY.apply(tex);
    }

    /** Depth-only pass of a hologram's texture. */
    public static RenderType holoDepth(ResourceLocation tex) {
        return HOLO_DEPTH.apply(tex);
    }

    /** A portal's picture of its destination, full bright. */
    public static RenderType portalView(ResourceLocation tex) {
        return PORTAL_VIEW.apply(tex);
    }
}
