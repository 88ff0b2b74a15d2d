// Stand-in for the host's StriderRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.StriderModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Strider;

public class StriderRenderer extends MobRenderer<Strider, StriderModel<Strider>> {
    public StriderRenderer(EntityRendererProvider.Context context) {
        super(context, new StriderModel<>(context.bakeLayer(ModelLayers.STRIDER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Strider entity) {
        // Always the warm texture; Minecraft uses the cold one for a suffocating strider.
        return ResourceLocation.withDefaultNamespace("textures/entity/strider/strider.png");
    }
}
