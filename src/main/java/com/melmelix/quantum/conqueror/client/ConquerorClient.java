/*
 * Registers the client renderers for the two Conqueror entity types when the renderer-registration
 * event fires: the main entity uses ConquerorRenderer, and the hologram uses the nested renderer
 * below. That renderer culls on the entity's own distance check plus the camera frustum. It then
 * passes the pose, buffers, height, facing, a game-time clock, the gesture and a fade-in alpha to
 * ConquerorHologram.render.
 */
package com.melmelix.quantum.conqueror.client;

import com.melmelix.quantum.conqueror.ConquerorHologramEntity;
import com.melmelix.quantum.conqueror.ConquerorRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only renderer registration for the Conqueror entities, subscribed on
 * the MOD bus for {@code Dist.CLIENT}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ConquerorClient {

    private ConquerorClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ConquerorRegistry.CONQUEROR.get(),
                ConquerorRenderer::new);
        event.registerEntityRenderer(ConquerorRegistry.CONQUEROR_HOLOGRAM.get(),
                HologramRenderer::new);
    }

    /**
     * Draws the hologram entity through {@link ConquerorHologram}, with
     * visibility gated by {@link ConquerorHologramEntity#shouldRender}.
     */
    private static final class HologramRenderer
            extends net.minecraft.client.renderer.entity.EntityRenderer<ConquerorHologramEntity> {

        HologramRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context ctx) {
            super(ctx);
            // A zero shadow radius means no ground shadow is drawn under the hologram.
            this.shadowRadius = 0f;
        }

        @Override
        public net.minecraft.resources.ResourceLocation getTextureLocation(
                ConquerorHologramEntity e) { return ConquerorHologram.TEX; }

        @Override
        public boolean shouldRender(ConquerorHologramEntity e,
                                    net.minecraft.client.renderer.culling.Frustum f,
                                    double x, double y, double z) {
            // The entity's own check runs first, so the frustum test is skipped when it fails.
            return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBoxForCulling());
        }

        @Override
        public void render(ConquerorHologramEntity e, float yaw, float pt,
                           com.mojang.blaze3d.vertex.PoseStack pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers,
                           int light) {
            // Age counts from spawn and only drives the fade-in: alpha is min(1, age / 30), so at
            // age 15 it is 0.5 and it is fully opaque from 30 ticks on.
            float age = e.tickCount + pt;
            // Animation clock from the world game time, wrapped at 240000 ticks.
            float t = (e.level().getGameTime() % 240000L) + pt;
            // The clock comes from level time, not entity age, so every hologram in a level
            // animates in step.
            ConquerorHologram.render(pose, buffers, e.heightBlocks(), e.facing(), t,
                    e.gesture(), Math.min(1f, age / 30f));
        }
    }
}
