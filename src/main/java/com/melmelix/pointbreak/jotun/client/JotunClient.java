/*
 * Client-only mod-bus subscriber that links each Jotun entity type to its renderer and each model
 * layer key to the method that builds its mesh. Renderers bake their layers by these keys, so
 * every layer they use must be registered here.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.pointbreak.jotun.JotunRegistry;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class JotunClient {

    private JotunClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(JotunRegistry.FROST_GIANT.get(), FrostGiantRenderer::new);
        event.registerEntityRenderer(JotunRegistry.TRICKSTER.get(), TricksterRenderer::new);
        event.registerEntityRenderer(JotunRegistry.SHARD.get(), ShardRenderer::new);
        event.registerEntityRenderer(JotunRegistry.FROST_BEAST.get(), FrostBeastRenderer::new);
        // The hound renderer bakes FrostHoundModel.LAYER, which is registered in layers() below.
        event.registerEntityRenderer(JotunRegistry.FROST_HOUND.get(), FrostHoundRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(FrostGiantModel.LAYER, FrostGiantModel::createLayer);
        // The frost giant has a second layer key with its own builder, so it has two meshes.
        event.registerLayerDefinition(FrostGiantModel.KING_LAYER, FrostGiantModel::createKingLayer);
        event.registerLayerDefinition(FrostBeastModel.LAYER, FrostBeastModel::createLayer);
        event.registerLayerDefinition(FrostHoundModel.LAYER, FrostHoundModel::createLayer);
    }
}
