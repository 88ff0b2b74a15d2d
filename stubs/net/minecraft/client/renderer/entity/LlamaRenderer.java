// Stand-in for the host's LlamaRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.LlamaModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.Llama;

public class LlamaRenderer extends MobRenderer<Llama, LlamaModel<Llama>> {
    public LlamaRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, new LlamaModel<>(context.bakeLayer(layer)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Llama entity) {
        // Always the creamy texture here; Minecraft picks it by the llama's variant.
        return ResourceLocation.withDefaultNamespace("textures/entity/llama/creamy.png");
    }
}
