// Stand-in for the host's HorseArmorLayer: only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.animal.horse.Horse;

/**
 * Draws nothing here; Minecraft's layer renders the horse's worn armor.
 */
public class HorseArmorLayer extends RenderLayer<Horse, HorseModel<Horse>> {
    private final HorseModel<Horse> model;

    public HorseArmorLayer(RenderLayerParent<Horse, HorseModel<Horse>> renderer, EntityModelSet models) {
        super(renderer);
        this.model = new HorseModel<>(models.bakeLayer(ModelLayers.HORSE));
    }
}
