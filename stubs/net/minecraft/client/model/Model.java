// Stand-in for the host's Model: only the members this mod calls.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    public Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public final RenderType renderType(ResourceLocation texture) {
        return renderType.apply(texture);
    }

    /**
     * Empty here, while Minecraft leaves it abstract for each model to draw.
     */
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
    }

    public final void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        renderToBuffer(pose, consumer, light, overlay, 0xFFFFFFFF);
    }
}
