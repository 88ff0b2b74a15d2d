// Stand-in for the host's UndeadHorseRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class UndeadHorseRenderer extends AbstractHorseRenderer<AbstractHorse, HorseModel<AbstractHorse>> {
    private final ModelLayerLocation layer;

    public UndeadHorseRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, new HorseModel<>(context.bakeLayer(layer)), 1.0F);
        this.layer = layer;
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractHorse entity) {
        // Picks by the layer's name here, where Minecraft picks the texture by the entity's type.
        return layer.toString().contains("zombie")
                ? ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_zombie.png")
                : ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_skeleton.png");
    }
}
