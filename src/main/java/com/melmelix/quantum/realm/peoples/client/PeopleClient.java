/*
 * Registers the client-side renderers and model layers for the realm's people on the mod event
 * bus. Every tribe in Tribe.ALL gets a PeopleRenderer bound to its entity type and a layer built
 * by PeopleModel for that tribe. The sky manta gets MantaRenderer, whose model bakes
 * SkyMantaModel.LAYER, the layer that layers() registers.
 */
package com.melmelix.quantum.realm.peoples.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.fauna.SkyMantaEntity;
import com.melmelix.quantum.realm.peoples.PeopleRegistry;
import com.melmelix.quantum.realm.peoples.Tribe;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client wiring for the realm's living people: one renderer + mesh-defined model per tribe, plus the
 *  sky-manta mount. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PeopleClient {
    private PeopleClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (Tribe t : Tribe.ALL) {
            // The lambda captures the loop variable t, so each renderer is built for its own
            // tribe.
            event.registerEntityRenderer(PeopleRegistry.TYPES.get(t).get(),
                    ctx -> new PeopleRenderer(ctx, t));
        }
        // The sky-manta mount.
        event.registerEntityRenderer(PeopleRegistry.SKY_MANTA.get(), MantaRenderer::new);
    }

    /** Sky-manta renderer: one skin per variant, a wide ray in flight. */
    static final class MantaRenderer extends MobRenderer<SkyMantaEntity, SkyMantaModel> {
        /**
         * There is one skin per variant. e.variant() must stay within 0..2, or getTextureLocation
         * indexes past the array.
         */
        private final ResourceLocation[] skins = new ResourceLocation[3];
        MantaRenderer(EntityRendererProvider.Context ctx) {
            // 1.4F is the shadow radius passed to MobRenderer.
            super(ctx, new SkyMantaModel(ctx.bakeLayer(SkyMantaModel.LAYER)), 1.4F);
            for (int i = 0; i < skins.length; i++)
                skins[i] = MelmeLixMod.id("textures/entity/quantum/sky_manta_" + i + ".png");
        }
        @Override public ResourceLocation getTextureLocation(SkyMantaEntity e) { return skins[e.variant()]; }
        @Override protected void scale(SkyMantaEntity e, PoseStack pose, float partialTick) {
            pose.scale(1.6F, 1.6F, 1.6F);    // hulking ray-mounts
            // The translate runs after the scale, so its offset is scaled too: 0.35 × 1.6 = 0.56
            // units.
            pose.translate(0.0F, 0.35F, 0.0F); // shift the model down a little
        }
        /**
         * The name tag appears only when the manta has a custom name.
         */
        @Override protected boolean shouldShowName(SkyMantaEntity e) { return e.hasCustomName(); }
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Tribe t : Tribe.ALL) {
            // Each layer is supplied lazily, so a tribe's mesh is built from its part definitions
            // only when the layer is baked.
            event.registerLayerDefinition(PeopleModel.layer(t), () -> PeopleModel.createLayer(t));
        }
        event.registerLayerDefinition(SkyMantaModel.LAYER, SkyMantaModel::createLayer);
    }
}
