// Stand-in for the host's RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the real RenderType, no type here sets up or clears any render state, and every type made
 * by the factory methods here uses QUADS mode with a 1536 buffer size, whatever its name. Real
 * types such as lines use other modes, formats and sizes.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private static final RenderType SOLID = plain("solid", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT_MIPPED = plain("cutout_mipped", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT = plain("cutout", DefaultVertexFormat.BLOCK);
    private static final RenderType TRANSLUCENT = plain("translucent", DefaultVertexFormat.BLOCK);
    private static final RenderType TRIPWIRE = plain("tripwire", DefaultVertexFormat.BLOCK);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // affectsCrumbling and sortOnUpload are passed on, but the constructor keeps neither,
        // unlike the real class, which holds both.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { }) {
            @Override
            public String toString() {
                return "RenderType[" + this.name + ":" + state + "]";
            }
        };
    }

    private static RenderType plain(String name, VertexFormat format) {
        return TYPES.computeIfAbsent(name, n -> create(n, format, VertexFormat.Mode.QUADS, 1536, false, false,
                CompositeState.builder().createCompositeState(false)));
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        return TYPES.computeIfAbsent(name + "/" + texture, n -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder()
                        .setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(false)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lightning() {
        return plain("lightning", DefaultVertexFormat.POSITION_COLOR);
    }

    public static RenderType gui() {
        return plain("gui", DefaultVertexFormat.POSITION_COLOR);
    }

    public static RenderType lines() {
        return plain("lines", DefaultVertexFormat.POSITION_COLOR);
    }

    public static RenderType textBackground() {
        return plain("text_background", DefaultVertexFormat.POSITION_COLOR);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return textured("eyes", texture);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType entityCutoutNoCullZOffset(ResourceLocation texture) {
        return textured("entity_cutout_no_cull_z_offset", texture);
    }

    public static RenderType entitySmoothCutout(ResourceLocation texture) {
        return textured("entity_smooth_cutout", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return textured("item_entity_translucent_cull", texture);
    }

    public static RenderType entityDecal(ResourceLocation texture) {
        return textured("entity_decal", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = states;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + "]";
        }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();

            private Builder add(RenderStateShard shard) {
                // Setters append here rather than replace. The real builder keeps one shard per
                // kind, so a second setTextureState call overrides the first, while here both stay
                // in the list.
                states.add(shard);
                return this;
            }

            public Builder setShaderState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setTextureState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setTransparencyState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setCullState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setLightmapState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setOverlayState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setLayeringState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setDepthTestState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setWriteMaskState(RenderStateShard shard) {
                return add(shard);
            }

            /**
             * The outline flag is dropped here, whereas the real builder stores it in the state.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(states));
            }
        }
    }
}
