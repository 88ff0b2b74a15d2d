// Stand-in for the host's ChestedHorseModel: only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;

public class ChestedHorseModel<T extends AbstractChestedHorse> extends HorseModel<T> {
    public ChestedHorseModel(ModelPart root) {
        super(root);
    }
}
