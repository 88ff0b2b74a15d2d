// Stand-in for the host's PigModel: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * No animation here, unlike Minecraft's pig model, which swings its legs and turns its head.
 */
public class PigModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;

    public PigModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        root.render(pose, consumer, light, overlay, color);
    }
}
