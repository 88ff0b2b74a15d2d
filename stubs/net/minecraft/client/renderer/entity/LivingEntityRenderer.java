// Stand-in for the host's LivingEntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /** Poses the model and its layers; the drawing itself does nothing. */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        setupRotations(entity, pose, 0.0F, yaw, partialTick, 1.0F);
        pose.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, pose, partialTick);
        pose.translate(0.0F, -1.501F, 0.0F);
        // Limb swing, age and head angles go in as zero, whereas the real renderer takes them from
        // the entity.
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        model.setupAnim(entity, 0.0F, 0.0F, partialTick, 0.0F, 0.0F);
        RenderType type = getRenderType(entity, isBodyVisible(entity), false, false);
        if (type != null) {
            model.renderToBuffer(pose, buffers.getBuffer(type), light, getOverlayCoords(entity, 0.0F), 0xFFFFFFFF);
        }
        for (RenderLayer<T, M> layer : layers) {
            layer.render(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, partialTick, 0.0F, 0.0F);
        }
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        return bodyVisible ? model.renderType(getTextureLocation(entity)) : null;
    }

    /**
     * Always true, while the real check returns false for invisible entities.
     */
    protected boolean isBodyVisible(T entity) {
        return true;
    }

    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    protected float getFlipDegrees(T entity) {
        return 90.0F;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        // Never sets the red hurt tint that the real method takes from hurt and death time.
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(false));
    }
}
