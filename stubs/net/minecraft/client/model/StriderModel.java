// Stand-in for the host's StriderModel: only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Strider;

public class StriderModel<T extends Strider> extends HierarchicalModel<T> {
    private final ModelPart root;

    public StriderModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
