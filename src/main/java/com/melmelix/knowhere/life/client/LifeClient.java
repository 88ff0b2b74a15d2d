/*
 * Registers client renderers for the stall keeper and dweller entity types, each as an anonymous
 * FolkRenderer that reads the entity's own look number. FolkRenderer draws a player-shaped body,
 * picks one of twenty skins from the look, and stretches the body by the look's height and breadth
 * factors from FolkLooks. Skin locations are built lazily and cached in a static array shared by
 * both renderers.
 */
package com.melmelix.knowhere.life.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.life.DwellerEntity;
import com.melmelix.knowhere.life.FolkLooks;
import com.melmelix.knowhere.life.LifeRegistry;
import com.melmelix.knowhere.life.StallKeeperEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renderers for the Knowhere folk: player-model bodies with a skin and proportions chosen by
 * each entity's look.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LifeClient {

    private LifeClient() {}

    @SubscribeEvent
    public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(LifeRegistry.STALL_KEEPER.get(),
                ctx -> new FolkRenderer<StallKeeperEntity>(ctx) {
                    @Override int look(final StallKeeperEntity e) { return e.look(); }
                });
        event.registerEntityRenderer(LifeRegistry.DWELLER.get(),
                ctx -> new FolkRenderer<DwellerEntity>(ctx) {
                    @Override int look(final DwellerEntity e) { return e.look(); }
                });
    }

    /** Player-model renderer whose skin and scale come from the entity's look. */
    abstract static class FolkRenderer<T extends Mob> extends HumanoidMobRenderer<T, PlayerModel<T>> {

        FolkRenderer(final EntityRendererProvider.Context ctx) {
            // The false argument selects the wide-armed player model, and 0.5F is the shadow
            // radius.
            super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        }

        abstract int look(T e);

        /**
         * Being static, this cache is shared by every FolkRenderer subclass; each slot is filled
         * the first time its skin index is rendered.
         */
        private static final ResourceLocation[] SKINS = new ResourceLocation[20];

        @Override
        public ResourceLocation getTextureLocation(final T e) {
            // floorMod keeps negative looks in range: a look of -3 gives index 17 and a look of 45
            // gives index 5.
            final int i = Math.floorMod(look(e), 20);
            ResourceLocation skin = SKINS[i];
            if (skin == null)
                SKINS[i] = skin = MelmeLixMod.id("textures/entity/knowhere_folk/folk_" + i + ".png");
            return skin;
        }

        /** Player scale (0.9375), stretched by the look's height and breadth. */
        @Override
        protected void scale(final T e, final PoseStack pose, final float partialTicks) {
            final float h = FolkLooks.height(look(e)) * 0.9375F;
            final float b = FolkLooks.breadth(look(e)) * 0.9375F;
            // Breadth scales both X and Z while height scales Y alone; a height factor of 1.1, for
            // example, yields 1.03125 on Y.
            pose.scale(b, h, b);
        }
    }
}
