package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Wraps each {@code <type>_stone} inventory model so that, while its stone has
 * a custom colour, the stone layer is drawn from a recoloured texture.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StoneModels {
    private StoneModels() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void wrap(ModelEvent.ModifyBakingResult event) {
        // Runs at lowest priority so it sees the final baked models and wraps whatever other
        // listeners put in place.
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        for (GemType type : GemType.values()) {
            ModelResourceLocation key = ModelResourceLocation.inventory(MelmeLixMod.id(type.id() + "_stone"));
            BakedModel generated = models.get(key);
            // A model that is already a Recoloured is left alone, so a second pass over the same
            // map never wraps twice; a tier with no baked stone model is skipped.
            if (generated != null && !(generated instanceof Recoloured)) {
                models.put(key, new Recoloured(generated, type));
            }
        }
    }

    /**
     * One tier's stone model. When the tier has a custom colour, the render
     * passes, render types and quads all point at the recoloured stone texture;
     * otherwise everything is delegated to the wrapped model.
     */
    static final class Recoloured extends BakedModelWrapper<BakedModel> {
        private final GemType type;
        /** Wrappers for the models returned by the wrapped model's display transforms. */
        private final Map<BakedModel, Recoloured> shown = new IdentityHashMap<>();
        /**
         * The stone quads with their UVs remapped to 0..1, per side; index 6
         * holds the list for no side.
         */
        private final List<BakedQuad>[] unit = new List[7];
        /**
         * Looked up once on first use; spriteRead tells a null result apart from one not yet read,
         * so a model without a stone sprite is never rescanned.
         */
        private TextureAtlasSprite sprite;
        private boolean spriteRead;

        Recoloured(BakedModel original, GemType type) {
            super(original);
            this.type = type;
        }

        /**
         * The recoloured texture to draw, or null when the tier has no custom
         * colour or the model carries no stone sprite.
         */
        private ResourceLocation texture() {
            // Checked on every call, so switching a tier's custom colour off falls back to the
            // wrapped model at once, with nothing to clear.
            if (!StoneColours.custom(type)) {
                return null;
            }
            if (!spriteRead) {
                spriteRead = true;
                sprite = stoneSprite(originalModel);
            }
            return sprite == null ? null : StoneTextures.sprite(sprite);
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
            // Display transforms may return another model. Returning the original untouched would
            // drop the recolouring, so it is mapped back to this wrapper.
            BakedModel inner = originalModel.applyTransform(context, pose, leftHand);
            if (inner == originalModel || inner == this || inner instanceof Recoloured) {
                return inner == originalModel ? this : inner;
            }
            // Any other returned model gets its own wrapper, created once per model by identity
            // and reused, so its quad and sprite caches survive across frames.
            return shown.computeIfAbsent(inner, model -> new Recoloured(model, type));
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // A single pass of this wrapper means the stone is drawn once, through the overridden
            // render type and quads.
            return texture() != null ? List.of(this) : originalModel.getRenderPasses(stack, fabulous);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            ResourceLocation sprite = texture();
            // The render type binds the recoloured texture itself rather than the atlas, which is
            // why the quads need UVs over the whole 0..1 range.
            return sprite != null
                ? List.of(RenderType.itemEntityTranslucentCull(sprite))
                : originalModel.getRenderTypes(stack, fabulous);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
            return texture() != null ? unitQuads(side, rand) : originalModel.getQuads(state, side, rand);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData extra, RenderType renderType) {
            return texture() != null ? unitQuads(side, rand) : originalModel.getQuads(state, side, rand, extra, renderType);
        }

        /** The stone layer's quads for a side, with UVs remapped to the whole texture. */
        private List<BakedQuad> unitQuads(Direction side, RandomSource rand) {
            // Direction ordinals run 0..5, so slot 6 holds the quads with no side.
            int i = side == null ? 6 : side.ordinal();
            List<BakedQuad> out = unit[i];
            if (out == null) {
                out = new ArrayList<>();
                // Only quads drawn from this tier's stone sprite are kept; other layers in the
                // model are dropped while the custom colour is on.
                for (BakedQuad quad : originalModel.getQuads(null, side, rand)) {
                    if (StoneTextures.stoneOf(quad.getSprite()) == type) {
                        out.add(StoneTextures.toUnit(quad));
                    }
                }
                // Cached for the model's lifetime; the random source is only used on the first
                // call for each side.
                unit[i] = out;
            }
            return out;
        }

        /** The first sprite of this tier's stone found among the model's quads, or null. */
        private TextureAtlasSprite stoneSprite(BakedModel model) {
            // A fixed seed keeps the chosen sprite the same from run to run for models that pick
            // quads at random.
            RandomSource rand = RandomSource.create(42L);
            List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, rand));
            for (Direction side : Direction.values()) {
                quads.addAll(model.getQuads(null, side, rand));
            }
            for (BakedQuad quad : quads) {
                if (StoneTextures.stoneOf(quad.getSprite()) == type) {
                    return quad.getSprite();
                }
            }
            return null;
        }
    }
}
