/*
 * Client-side setup for the chrono realm. On client setup it queues sky registration; on renderer
 * registration it binds renderers to three realm entity types; and it adds a helmet visor layer to
 * every player renderer. The bolt renderer draws three stacked ribbons along the bolt's velocity.
 * The straggler renderer uses the player model with skins picked by the entity's look value, and
 * its pose number selects a riding offset, a flat lying rotation, or (for pose 3) a separate
 * soldier model with its own flickering glow pass.
 */
package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.quantum.realm.chronopolis.StragglerEntity;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only chrono-realm setup on the MOD bus: the realm's entity renderers, plus the
 * sky registered through {@link ChronoSkyline}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChronoClient {
    private ChronoClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers sky registration to the main thread, after the parallel setup phase.
        event.enqueueWork(ChronoSkyline::registerSky);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The guardian type is drawn by TyrantRenderer.
        event.registerEntityRenderer(ChronoRegistry.GUARDIAN.get(), TyrantRenderer::new);
        event.registerEntityRenderer(ChronoRegistry.BOLT.get(), BoltRenderer::new);
        event.registerEntityRenderer(ChronoRegistry.STRAGGLER.get(), StragglerRenderer::new);
    }

    /** The ruined helmet's visor, on the player renderers of both skins. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only skins whose renderer is a PlayerRenderer get the visor; any other renderer is
            // skipped.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new HelmetVisor(renderer));
            }
        }
    }

    /** The guardian's bolt: layered ribbons along its flight line — a faint red rim
     *  around a white-hot core. Nothing is drawn in the shadow pass. */
    public static final class BoltRenderer extends EntityRenderer<com.melmelix.quantum.realm.chronopolis.GuardianBolt> {
        public BoltRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(com.melmelix.quantum.realm.chronopolis.GuardianBolt bolt, float yaw, float partial,
                           com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                           int light) {
            if (com.melmelix.client.ShaderCompat.shadowPass()) return;
            Vec3 velocity = bolt.getDeltaMovement();
            // Speeds below 0.001 (squared length under 1e-6) fall back to +Z, so a resting bolt
            // never normalises a zero vector.
            Vec3 dir = velocity.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : velocity.normalize();
            // The ribbons run from 0.35 ahead of the bolt to as far as 1.6 behind it. The heart
            // ends at 0.96 behind and the core at 0.3 behind.
            Vec3 a = dir.scale(0.35);
            Vec3 b = dir.scale(-1.6);
            float age = bolt.tickCount + partial;
            // Flicker swings between 0.8 and 1.2, so the rim's 0.42 varies from 0.336 to 0.504.
            // The core's 0.3 is not scaled.
            float flicker = 1.0F + 0.2F * net.minecraft.util.Mth.sin(age * 2.4F);
            org.joml.Matrix4f mat = pose.last().pose();
            // All three ribbons share one buffer and are drawn in order: rim, heart, core.
            com.mojang.blaze3d.vertex.VertexConsumer c = buffers.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
            com.melmelix.client.RibbonDraw.ribbon(c, mat, a, b, 0.42F * flicker, 1f, 0.08f, 0.05f, 0.45f); // smouldering rim
            com.melmelix.client.RibbonDraw.ribbon(c, mat, a, b.scale(0.6), 0.22F * flicker, 1f, 0.20f, 0.12f, 0.8f); // searing heart
            com.melmelix.client.RibbonDraw.ribbon(c, mat, a, dir.scale(-0.3), 0.3F, 1f, 0.8f, 0.74f, 1f); // white-hot core
        }

        @Override
        public net.minecraft.resources.ResourceLocation getTextureLocation(
                com.melmelix.quantum.realm.chronopolis.GuardianBolt bolt) {
            // Must return something, but the lightning render type used by render does not sample
            // a texture.
            return GuardianRenderer.GLOW;
        }
    }

    /** Stragglers on the player model with citizen or guard skins, plus the fallen-soldier
     *  render that lays the body flat. */
    public static final class StragglerRenderer extends MobRenderer<StragglerEntity, StragglerModel> {
        static final net.minecraft.resources.ResourceLocation[] SKINS = new net.minecraft.resources.ResourceLocation[6];
        static {
            // Indices 0–3 hold citizen skins and 4–5 hold guard skins. getTextureLocation depends
            // on this layout.
            for (int i = 0; i < 4; i++) SKINS[i] = com.melmelix.MelmeLixMod.id("textures/entity/chrono_straggler/citizen_" + i + ".png");
            SKINS[4] = com.melmelix.MelmeLixMod.id("textures/entity/chrono_straggler/guard_0.png");
            SKINS[5] = com.melmelix.MelmeLixMod.id("textures/entity/chrono_straggler/guard_1.png");
        }
        public static final net.minecraft.resources.ResourceLocation SOLDIER =
                com.melmelix.MelmeLixMod.id("textures/entity/chrono_soldier/soldier.png");
        public static final net.minecraft.resources.ResourceLocation SOLDIER_GLOW =
                com.melmelix.MelmeLixMod.id("textures/entity/chrono_soldier/soldier_glow.png");

        private final SoldierModel soldier;

        public StragglerRenderer(EntityRendererProvider.Context ctx) {
            // Bakes the vanilla player layer, and the shadow radius is 0.45.
            super(ctx, new StragglerModel(ctx.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER)), 0.45F);
            this.soldier = SoldierModel.create();
        }

        @Override
        public void render(StragglerEntity entity, float yaw, float partial,
                           com.mojang.blaze3d.vertex.PoseStack pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
            // pose 3 is a fallen soldier; everything else renders normally
            if (entity.pose() != 3) {
                super.render(entity, yaw, partial, pose, buffers, light);
                return;
            }
            // a seed stable per entity picks which way the body lies and drives the glow flicker
            int look = (int) (entity.getUUID().getLeastSignificantBits() >>> 7) & 0x7fff;
            boolean prone = look % 3 != 0;
            pose.pushPose();
            // 180 minus the interpolated body yaw, matching the facing the normal living-entity
            // render uses.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F
                    - net.minecraft.util.Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot)));
            pose.translate(0.0F, 0.22F, 0.0F);                                    // spine-ish pivot
            pose.mulPose(Axis.XP.rotationDegrees(prone ? 90.0F : -90.0F));
            pose.translate(0.0F, -1.2F, 0.0F);
            // model space from here down (player-model convention)
            pose.scale(-1.0F, -1.0F, 1.0F);
            pose.translate(0.0F, -1.501F, 0.0F);
            // Poses the soldier model before both render passes, so the base pass and the glow
            // pass share one pose.
            this.soldier.fallen(look, prone);
            this.soldier.render(pose, buffers.getBuffer(
                            net.minecraft.client.renderer.RenderType.entityCutoutNoCull(SOLDIER)),
                    light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            if (!com.melmelix.client.ShaderCompat.shadowPass()) {
                // Adding look desynchronises the flicker between bodies.
                float age = entity.tickCount + partial + look;
                float flicker = net.minecraft.util.Mth.sin(age * 0.37F) * net.minecraft.util.Mth.sin(age * 0.091F + look);
                // The product of two sines rarely exceeds 0.86, giving brief flashes at 0.75
                // brightness. Otherwise the glow idles between 0.10 and 0.16.
                float glow = flicker > 0.86F ? 0.75F : 0.13F + 0.03F * net.minecraft.util.Mth.sin(age * 0.05F);
                // For example, 0.75 gives g = 191, which is packed into the opaque grey tint
                // 0xFFBFBFBF.
                int g = (int) (glow * 255);
                this.soldier.render(pose, buffers.getBuffer(
                                net.minecraft.client.renderer.RenderType.eyes(SOLDIER_GLOW)),
                        net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                        0xFF000000 | g << 16 | g << 8 | g);
            }
            // Matches the push before the yaw rotation, so later entities get an unchanged stack.
            pose.popPose();
        }

        @Override
        public net.minecraft.resources.ResourceLocation getTextureLocation(StragglerEntity entity) {
            int look = entity.look();
            return entity.pose() == 3
                    ? SKINS[4 + (look & 1)]                   // fallen: guard skins
                    : SKINS[look % 4];           // citizen skins
        }

        @Override
        protected boolean shouldShowName(StragglerEntity entity) {
            // Straggler name tags are never drawn.
            return false;
        }

        @Override
        protected void setupRotations(StragglerEntity entity, com.mojang.blaze3d.vertex.PoseStack pose,
                                      float animationScale, float yBodyRot, float partial, float scale) {
            // Vanilla rotations are applied first, and the lying or riding adjustments stack on
            // top of them.
            super.setupRotations(entity, pose, animationScale, yBodyRot, partial, scale);
            int poseState = entity.pose();
            if (poseState == 2 || poseState == 3) {
                // lying flat: pose 2 on one side, pose 3 on the other, with a small tilt stable per id
                pose.translate(0.0F, 0.13F, 0.0F);
                pose.mulPose(Axis.XP.rotationDegrees(
                        poseState == 2 ? -90.0F : 90.0F));
                // The tilt is (id % 7 − 3) × 6 degrees. For non-negative ids this spans −18 to 18,
                // so id 10 gives 0 and id 0 gives −18.
                pose.mulPose(Axis.ZP.rotationDegrees((entity.getId() % 7 - 3) * 6.0F));
                pose.translate(0.0F, poseState == 2 ? -0.9F : -0.9F, 0.0F);
            } else if (poseState == 1) {
                // riding: seated model, lowered into the seat
                this.getModel().riding = true;
                // Sinks the model 0.6 so the seated pose sits in the vehicle rather than above it.
                pose.translate(0.0F, -0.6F, 0.0F);
            }
        }
    }
}
