// Stand-in for the host's BakedModelWrapper: only the members this mod calls.
package net.neoforged.neoforge.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A model that hands every question to the model it wraps; subclasses change some answers. */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    /**
     * Unlike NeoForge's wrapper, this stub does not forward getModelData or the state-aware
     * ambient-occlusion and particle-icon calls.
     */
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }

    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        return originalModel.getQuads(state, side, rand);
    }

    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData extra,
            RenderType renderType) {
        return originalModel.getQuads(state, side, rand, extra, renderType);
    }

    public boolean useAmbientOcclusion() {
        return originalModel.useAmbientOcclusion();
    }

    public boolean isGui3d() {
        return originalModel.isGui3d();
    }

    public boolean usesBlockLight() {
        return originalModel.usesBlockLight();
    }

    public boolean isCustomRenderer() {
        return originalModel.isCustomRenderer();
    }

    public TextureAtlasSprite getParticleIcon() {
        return originalModel.getParticleIcon();
    }

    public ItemTransforms getTransforms() {
        return originalModel.getTransforms();
    }

    public ItemOverrides getOverrides() {
        return originalModel.getOverrides();
    }

    public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return originalModel.getRenderPasses(stack, fabulous);
    }

    public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return originalModel.getRenderTypes(stack, fabulous);
    }

    public List<RenderType> getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return originalModel.getRenderTypes(state, rand, data);
    }

    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        // NeoForge's wrapper returns the wrapped model's result here, while this stub applies the
        // transform to the pose stack and returns itself, so later calls still go through the
        // wrapper.
        originalModel.applyTransform(context, poseStack, applyLeftHandTransform);
        return this;
    }
}
