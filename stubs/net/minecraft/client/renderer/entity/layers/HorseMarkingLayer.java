// Stand-in for the host's HorseMarkingLayer: only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.animal.horse.Horse;

public class HorseMarkingLayer extends RenderLayer<Horse, HorseModel<Horse>> {
    public HorseMarkingLayer(RenderLayerParent<Horse, HorseModel<Horse>> renderer) {
        super(renderer);
    }
}
