/*
 * Adds a render layer to every living-entity renderer and every player-skin renderer when layers
 * are registered. While rendering, the layer does not draw anything itself. When LimbWrap wants
 * the entity and LateGlow is deferring, it passes LimbWrap the entity, the parent model, the
 * current pose stack and the camera offset. Frames starts a fresh LimbWrap frame at the sky stage,
 * so each frame's captures are kept apart.
 */
package com.melmelix.client.wrap;

import com.melmelix.client.LateGlow;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Captures wanted entities while glow drawing is deferred, so the wrap can be drawn later from the captured snapshot.
 */
public final class LimbWrapLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public LimbWrapLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount, float partial, float age, float netHeadYaw, float headPitch) {
        // Both conditions must hold; otherwise this layer is a no-op and nothing is captured for
        // the entity.
        if (!LimbWrap.wanted(entity) || !LateGlow.deferring()) return;

        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 at = entity.getPosition(partial);

        // The offset is camera minus the entity's interpolated position. For example, a camera at
        // (10, 65, 0) and an entity at (8, 64, 0) give (2, 1, 0).
        LimbWrap.capture(entity, getParentModel(), pose, new Vector3f((float) (camera.x - at.x), (float) (camera.y - at.y), (float) (camera.z - at.z)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void add(EntityRenderer<?> r) {
        // Renderers that are not LivingEntityRenderer are skipped. The raw type lets a layer of
        // unknown generic type be added.
        if (r instanceof LivingEntityRenderer living)
            living.addLayer(new LimbWrapLayer<>(living));
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (EntityType<?> type : event.getEntityTypes()) {
                // A failure for one entity type is swallowed, so the remaining types still get the
                // layer.
                try {
                    add(renderer(event, type));
                } catch (RuntimeException ignored) {
                }
            }
            // Player renderers are looked up per skin model rather than per entity type, so they
            // are handled in this separate pass.
            for (PlayerSkin.Model skin : event.getSkins()) {
                EntityRenderer<? extends Player> r = event.getSkin(skin);
                add(r);
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static EntityRenderer<?> renderer(EntityRenderersEvent.AddLayers event, EntityType<?> type) {
            // The raw cast satisfies getRenderer's generic signature for a wildcard type.
            return event.getRenderer((EntityType) type);
        }
    }

    /**
     * Starts a new capture frame once the sky has been drawn.
     */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Frames {
        private Frames() {
        }

        @SubscribeEvent
        public static void stage(RenderLevelStageEvent event) {
            // Only the AFTER_SKY stage resets the frame; every other stage is ignored.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY)
                LimbWrap.newFrame();
        }
    }
}
