/*
 * Registers the outskirts entity renderers and their model layers on the client mod bus. The
 * layers handler maps each LAYER location to its mesh factory, and the renderer factories later
 * bake those locations through the context, so each model used by a renderer needs its layer
 * registered here. The tex and glow helpers build paired texture paths from one name.
 * Outlander-type mobs share one mesh and differ by texture, and the marauder adds a per-entity
 * scale.
 */
package com.melmelix.quantum.realm.outskirts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.creature.client.WildRenderer;
import com.melmelix.quantum.realm.outskirts.OutskirtsDemons;
import com.melmelix.quantum.realm.outskirts.OutskirtsFolkEntity;
import com.melmelix.quantum.realm.outskirts.OutskirtsRegistry;
import com.melmelix.rider.lucifer.client.LuciferRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Bound to the mod bus with Dist.CLIENT, so both handlers run only on the physical client, where
 * the renderer and model classes exist.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OutskirtsClient {
    private OutskirtsClient() {
    }

    /**
     * For example, tex("outlaw") yields textures/entity/outskirts/outlaw.png, resolved through
     * MelmeLixMod.id.
     */
    static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/outskirts/" + name + ".png");
    }

    /**
     * Adds _glow before the extension, so glow("outlaw") yields
     * textures/entity/outskirts/outlaw_glow.png. Every renderer here passes tex(name) and
     * glow(name) for the same name.
     */
    static ResourceLocation glow(String name) {
        return MelmeLixMod.id("textures/entity/outskirts/" + name + "_glow.png");
    }

    // Outlander mesh with a per-name texture.
    private static WildRenderer<OutskirtsFolkEntity, OutlanderModel<OutskirtsFolkEntity>> outlander(
            EntityRendererProvider.Context c, String skin, float scale) {
        // Each call bakes a new OutlanderModel from the shared OutlanderModel.LAYER. The outlander
        // types therefore share one mesh but never share a model instance or its pose state.
        return new WildRenderer<>(c, new OutlanderModel<>(c.bakeLayer(OutlanderModel.LAYER)),
                tex(skin), glow(skin), 0.5f, scale);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // These lambdas are factories that run when renderers are built, not at registration, so
        // bakeLayer only runs after the layers handler has registered the definitions.
        event.registerEntityRenderer(OutskirtsRegistry.BARKEEPER.get(),
                c -> new WildRenderer<>(c, new BarkeeperModel(c.bakeLayer(BarkeeperModel.LAYER)),
                        tex("barkeeper"), glow("barkeeper"), 0.6f, 1f));
        event.registerEntityRenderer(OutskirtsRegistry.HOODED.get(),
                c -> new WildRenderer<>(c, new HoodedModel(c.bakeLayer(HoodedModel.LAYER)),
                        tex("hooded"), glow("hooded"), 0.5f, 1f));
        // The pit boss is drawn 1.12 times larger through the scale argument; the other outlanders
        // pass 1.
        event.registerEntityRenderer(OutskirtsRegistry.PIT_BOSS.get(),
                c -> outlander(c, "pit_boss", 1.12f));
        event.registerEntityRenderer(OutskirtsRegistry.GULCH_WARDEN.get(),
                c -> outlander(c, "gulch_warden", 1f));
        event.registerEntityRenderer(OutskirtsRegistry.PYRE_KEEPER.get(),
                c -> outlander(c, "pyre_keeper", 1f));
        event.registerEntityRenderer(OutskirtsRegistry.OUTLAW.get(), c -> outlander(c, "outlaw", 1f));
        // The marauder gets its own subclass because its size depends on each entity's champion
        // state, not on a fixed argument.
        event.registerEntityRenderer(OutskirtsRegistry.MARAUDER.get(),
                MarauderRenderer::new);
        event.registerEntityRenderer(OutskirtsRegistry.IMP.get(),
                c -> new WildRenderer<>(c, new ImpModel(c.bakeLayer(ImpModel.LAYER)),
                        tex("cinder_imp"), glow("cinder_imp"), 0.3f, 1f));
        event.registerEntityRenderer(OutskirtsRegistry.HOUND.get(),
                c -> new WildRenderer<>(c, new HoundModel(c.bakeLayer(HoundModel.LAYER)),
                        tex("brimstone_hound"), glow("brimstone_hound"), 0.6f, 1f));
        event.registerEntityRenderer(OutskirtsRegistry.HARPY.get(),
                c -> new WildRenderer<>(c, new HarpyModel(c.bakeLayer(HarpyModel.LAYER)),
                        tex("ash_harpy"), glow("ash_harpy"), 0.4f, 1f));
        event.registerEntityRenderer(OutskirtsRegistry.BRIMHORN.get(),
                c -> new WildRenderer<>(c, new BrimhornModel(c.bakeLayer(BrimhornModel.LAYER)),
                        tex("brimhorn"), glow("brimhorn"), 1.0f, 1f));
        event.registerEntityRenderer(OutskirtsRegistry.LUCIFER.get(), LuciferRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // OutlanderModel.LAYER is registered only once, yet the pit boss, gulch warden, pyre
        // keeper, outlaw and marauder renderers all bake it.
        event.registerLayerDefinition(OutlanderModel.LAYER, OutlanderModel::createLayer);
        event.registerLayerDefinition(BarkeeperModel.LAYER, BarkeeperModel::createLayer);
        event.registerLayerDefinition(HoodedModel.LAYER, HoodedModel::createLayer);
        event.registerLayerDefinition(ImpModel.LAYER, ImpModel::createLayer);
        event.registerLayerDefinition(HoundModel.LAYER, HoundModel::createLayer);
        event.registerLayerDefinition(HarpyModel.LAYER, HarpyModel::createLayer);
        event.registerLayerDefinition(BrimhornModel.LAYER, BrimhornModel::createLayer);
    }

    /** Outlander mesh with the marauder texture; champions render larger. */
    static final class MarauderRenderer extends WildRenderer<OutskirtsDemons.Marauder,
            OutlanderModel<OutskirtsDemons.Marauder>> {
        /**
         * Passes a fixed scale of 1f, then overrides scale() so the size is chosen per entity at
         * render time.
         */
        MarauderRenderer(EntityRendererProvider.Context c) {
            super(c, new OutlanderModel<>(c.bakeLayer(OutlanderModel.LAYER)),
                    tex("ash_marauder"), glow("ash_marauder"), 0.5f, 1f);
        }

        @Override
        protected void scale(OutskirtsDemons.Marauder e, PoseStack pose, float partial) {
            // A champion gets a uniform 1.3 on all three axes of the pose stack. A non-champion
            // gets 1.0, which leaves the pose unchanged.
            float s = e.isChampion() ? 1.3f : 1.0f; // champions render larger
            pose.scale(s, s, s);
        }
    }
}
