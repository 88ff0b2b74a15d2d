// Stand-in for the host's BlockRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Every state gets the missing model and nothing is drawn, whereas the real dispatcher finds and
 * draws each state's model.
 */
public class BlockRenderDispatcher {
    public BakedModel getBlockModel(BlockState state) {
        return Minecraft.getInstance().getModelManager().getMissingModel();
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
                              VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data,
                              RenderType renderType) {
    }
}
