// Stand-in for the host's ChestedHorseRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ChestedHorseModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;

public class ChestedHorseRenderer<T extends AbstractChestedHorse> extends AbstractHorseRenderer<T, ChestedHorseModel<T>> {
    public ChestedHorseRenderer(EntityRendererProvider.Context context, float scale, ModelLayerLocation layer) {
        super(context, new ChestedHorseModel<>(context.bakeLayer(layer)), scale);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // Mules get the donkey texture too here; the game picks by entity type.
        return ResourceLocation.withDefaultNamespace("textures/entity/horse/donkey.png");
    }
}
