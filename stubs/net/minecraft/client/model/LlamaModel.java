// Stand-in for the host's LlamaModel: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;

/**
 * No animation here, unlike Minecraft's llama model, which poses its parts.
 */
public class LlamaModel<T extends AbstractChestedHorse> extends EntityModel<T> {
    private final ModelPart root;

    public LlamaModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        root.render(pose, consumer, light, overlay, color);
    }
}
