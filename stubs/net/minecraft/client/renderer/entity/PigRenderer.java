// Stand-in for the host's PigRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Pig;

public class PigRenderer extends MobRenderer<Pig, PigModel<Pig>> {
    /**
     * No saddle layer is added here, unlike Minecraft's pig renderer.
     */
    public PigRenderer(EntityRendererProvider.Context context) {
        super(context, new PigModel<>(context.bakeLayer(ModelLayers.PIG)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Pig entity) {
        return ResourceLocation.withDefaultNamespace("textures/entity/pig/pig.png");
    }
}
