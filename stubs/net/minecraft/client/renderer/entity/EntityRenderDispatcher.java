// Stand-in for the host's EntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

/** The entity renderers by type; a launcher adds them with {@link #register}. */
public class EntityRenderDispatcher {
    public Camera camera;
    public Entity crosshairPickEntity;
    private final Minecraft minecraft;
    private final EntityModelSet modelSet;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    private boolean renderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft, EntityModelSet modelSet) {
        this.minecraft = minecraft;
        this.modelSet = modelSet;
        this.camera = minecraft.gameRenderer.getMainCamera();
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getItemRenderer(), minecraft.getBlockRenderer(),
                minecraft.gameRenderer.itemInHandRenderer, minecraft.getModelManager(), modelSet, minecraft.font);
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context()));
    }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return renderers;
    }

    /** The player renderers by skin model, made on first use. */
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        // The real dispatcher fills both skin renderers on resource reload rather than on the
        // first call.
        if (playerRenderers.isEmpty()) {
            playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context(), false));
            playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context(), true));
        }
        return playerRenderers;
    }

    /** The renderer of the entity's type (players by skin model); typed as the caller's variable asks. */
    @SuppressWarnings("unchecked")
    public <T extends Entity, R extends EntityRenderer<? super T>> R getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (R) getSkinMap().get(player.getSkin().model());
        }
        return (R) renderers.get(entity.getType());
    }

    /**
     * Unlike the real dispatcher, this only translates and calls the renderer, drawing no render
     * offset, shadow, fire or hitbox.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public Quaternionf cameraOrientation() {
        return camera != null ? camera.rotation() : new Quaternionf();
    }

    public double distanceToSqr(Entity entity) {
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position());
    }

    /**
     * Always full bright, where the real method asks the entity's renderer for its light.
     */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    public void setRenderShadow(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }
}
