// Stand-in for the host's BakedModel: only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Every method has a default here, where Minecraft leaves most abstract; quads come back empty and
 * the particle icon is null.
 */
public interface BakedModel {
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                     RenderType renderType) {
        return getQuads(state, side, random);
    }

    default boolean useAmbientOcclusion() {
        return true;
    }

    default boolean isGui3d() {
        return false;
    }

    default boolean usesBlockLight() {
        return false;
    }

    default boolean isCustomRenderer() {
        return false;
    }

    default TextureAtlasSprite getParticleIcon() {
        return null;
    }

    default ItemTransforms getTransforms() {
        return ItemTransforms.NO_TRANSFORMS;
    }

    default ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }

    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        return this;
    }

    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return List.of(RenderType.entityCutout(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS));
    }

    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // Always the first chunk layer; NeoForge looks the layers up for the block state.
        return RenderType.chunkBufferLayers().subList(0, 1);
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }
}
