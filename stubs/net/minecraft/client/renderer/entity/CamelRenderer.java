// Stand-in for the host's CamelRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.CamelModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.camel.Camel;

public class CamelRenderer extends MobRenderer<Camel, CamelModel<Camel>> {
    public CamelRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        // Shadow radius is 0.5 here; the game's camel renderer passes 0.7.
        super(context, new CamelModel<>(context.bakeLayer(layer)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Camel entity) {
        return ResourceLocation.withDefaultNamespace("textures/entity/camel/camel.png");
    }
}
