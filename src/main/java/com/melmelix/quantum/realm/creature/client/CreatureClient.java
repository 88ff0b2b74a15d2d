/*
 * Registers, on the client only, a renderer for each quantum realm creature entity type and the
 * model layer definitions that those renderers bake. Both handlers are static and are reached
 * through the mod event bus subscription, so nothing calls them directly. The renderers call
 * ctx.bakeLayer with the LAYER locations that layers() registers, so a model added to one method
 * needs its matching entry in the other. The ant saddle layer is not listed here because
 * AntSaddleLayer registers its own definition through its nested subscriber.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.quantum.realm.creature.CreatureRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the quantum realm creatures: entity renderers and model layer definitions.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CreatureClient {

    /**
     * Private so that the class only holds static event handlers and is never instantiated.
     */
    private CreatureClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The worker ant and the queen share one renderer class; the boolean is the only
        // difference between the two registrations, false for the worker and true for the queen.
        event.registerEntityRenderer(CreatureRegistry.QUANTUM_ANT.get(), ctx -> new QuantumAntRenderer(ctx, false));
        event.registerEntityRenderer(CreatureRegistry.QUANTUM_ANT_QUEEN.get(), ctx -> new QuantumAntRenderer(ctx, true));
        event.registerEntityRenderer(CreatureRegistry.MOTE_JELLY.get(), MoteJellyRenderer::new);
        event.registerEntityRenderer(CreatureRegistry.PRISM_MITE.get(), PrismMiteRenderer::new);
        event.registerEntityRenderer(CreatureRegistry.TENDRIL_LURKER.get(), TendrilLurkerRenderer::new);
        event.registerEntityRenderer(CreatureRegistry.QUANTUM_LEVIATHAN.get(), LeviathanRenderer::new);
        // Each lambda builds its model from the baked layer when the renderer is created, then
        // passes WildRenderer the base texture and glow sheet declared on that model class, plus
        // the numeric arguments.
        event.registerEntityRenderer(CreatureRegistry.SPORE_PUFFER.get(), ctx ->
            new WildRenderer<>(ctx, new SporePufferModel(ctx.bakeLayer(SporePufferModel.LAYER)),
                SporePufferModel.TEXTURE, SporePufferModel.GLOW, 0.4F, 1.0F, 3));
        event.registerEntityRenderer(CreatureRegistry.SHARDBACK.get(), ctx ->
            new WildRenderer<>(ctx, new ShardbackModel(ctx.bakeLayer(ShardbackModel.LAYER)),
                ShardbackModel.TEXTURE, ShardbackModel.GLOW, 0.8F, 1.0F, 3));
        event.registerEntityRenderer(CreatureRegistry.GLASS_EEL.get(), ctx ->
            new WildRenderer<>(ctx, new GlassEelModel(ctx.bakeLayer(GlassEelModel.LAYER)),
                GlassEelModel.TEXTURE, GlassEelModel.GLOW, 0.3F, 1.0F, 3));
        event.registerEntityRenderer(CreatureRegistry.GALE_RAY.get(), ctx ->
            new WildRenderer<>(ctx, new GaleRayModel(ctx.bakeLayer(GaleRayModel.LAYER)),
                GaleRayModel.TEXTURE, GaleRayModel.GLOW, 0.0F, 1.0F, 3));
        // These last four registrations leave out the trailing integer that the four before them
        // pass, so they resolve to a different WildRenderer constructor.
        event.registerEntityRenderer(CreatureRegistry.STATIC_WRAITH.get(), ctx ->
            new WildRenderer<>(ctx, new StaticWraithModel(ctx.bakeLayer(StaticWraithModel.LAYER)),
                StaticWraithModel.TEXTURE, StaticWraithModel.GLOW, 0.0F, 1.0F));
        event.registerEntityRenderer(CreatureRegistry.LUMARI.get(), ctx ->
            new WildRenderer<>(ctx, new LumariModel(ctx.bakeLayer(LumariModel.LAYER)),
                LumariModel.TEXTURE, LumariModel.GLOW, 0.35F, 1.0F));
        event.registerEntityRenderer(CreatureRegistry.SPINDLEFOLK.get(), ctx ->
            new WildRenderer<>(ctx, new SpindlefolkModel(ctx.bakeLayer(SpindlefolkModel.LAYER)),
                SpindlefolkModel.TEXTURE, SpindlefolkModel.GLOW, 0.45F, 1.0F));
        event.registerEntityRenderer(CreatureRegistry.SCRAPJAW.get(), ctx ->
            new WildRenderer<>(ctx, new ScrapjawModel(ctx.bakeLayer(ScrapjawModel.LAYER)),
                ScrapjawModel.TEXTURE, ScrapjawModel.GLOW, 0.6F, 1.0F));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(QuantumAntModel.LAYER, QuantumAntModel::createLayer);
        event.registerLayerDefinition(MoteJellyModel.LAYER, MoteJellyModel::createLayer);
        event.registerLayerDefinition(PrismMiteModel.LAYER, PrismMiteModel::createLayer);
        event.registerLayerDefinition(TendrilLurkerModel.LAYER, TendrilLurkerModel::createLayer);
        event.registerLayerDefinition(LeviathanModel.LAYER, LeviathanModel::createLayer);
        // The leviathan is the only model here with two layer locations, each built by its own
        // factory method, so both must be registered before anything bakes them.
        event.registerLayerDefinition(LeviathanModel.LAYER_HELL, LeviathanModel::createHellLayer);
        event.registerLayerDefinition(SporePufferModel.LAYER, SporePufferModel::createLayer);
        event.registerLayerDefinition(ShardbackModel.LAYER, ShardbackModel::createLayer);
        event.registerLayerDefinition(GlassEelModel.LAYER, GlassEelModel::createLayer);
        event.registerLayerDefinition(GaleRayModel.LAYER, GaleRayModel::createLayer);
        event.registerLayerDefinition(StaticWraithModel.LAYER, StaticWraithModel::createLayer);
        event.registerLayerDefinition(LumariModel.LAYER, LumariModel::createLayer);
        event.registerLayerDefinition(SpindlefolkModel.LAYER, SpindlefolkModel::createLayer);
        event.registerLayerDefinition(ScrapjawModel.LAYER, ScrapjawModel::createLayer);
    }
}
