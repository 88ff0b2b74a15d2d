// Stand-in for the host's RenderStateShard: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    public static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = shard("rendertype_entity_translucent");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = shard("translucent_transparency");
    public static final RenderStateShard NO_CULL = shard("no_cull");
    public static final RenderStateShard LIGHTMAP = shard("lightmap");
    public static final RenderStateShard OVERLAY = shard("overlay");
    public static final RenderStateShard POLYGON_OFFSET_LAYERING = shard("polygon_offset_layering");
    public static final RenderStateShard LEQUAL_DEPTH_TEST = shard("lequal_depth_test");
    public static final RenderStateShard DEPTH_WRITE = shard("depth_write");
    public static final RenderStateShard COLOR_WRITE = shard("color_write");
    public static final RenderStateShard COLOR_DEPTH_WRITE = shard("color_depth_write");
    public static final RenderStateShard RENDERTYPE_LIGHTNING_SHADER = shard("rendertype_lightning");
    public static final RenderStateShard RENDERTYPE_EYES_SHADER = shard("rendertype_eyes");
    public static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = shard("rendertype_entity_translucent_emissive");
    public static final RenderStateShard POSITION_TEX_COLOR_SHADER = shard("position_tex_color");
    public static final RenderStateShard LIGHTNING_TRANSPARENCY = shard("lightning_transparency");
    public static final RenderStateShard ADDITIVE_TRANSPARENCY = shard("additive_transparency");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /**
     * Shards made here set and clear nothing, unlike Minecraft's, which each switch render state
     * such as blending, culling, depth test or shader.
     */
    private static RenderStateShard shard(String name) {
        return new RenderStateShard(name, () -> { }, () -> { }) { };
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final Optional<ResourceLocation> texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Binds nothing here, and blur and mipmap are ignored, while Minecraft's shard binds
            // the texture with those settings.
            super("texture", () -> { }, () -> { });
            this.texture = Optional.of(texture);
        }

        @Override
        public String toString() {
            return name + "[" + texture + "]";
        }
    }
}
