/*
 * Registers the client-side renderers, model layers, HUD layer and client hooks for the finale
 * entities, and spawns Blackheart's aura particles. Setup runs on the mod bus during client
 * startup. It binds each entity type to a renderer factory and each model layer to its definition,
 * and puts FinaleHud above the other GUI layers. On client setup it routes FinaleNet's QTE
 * callback to FinaleHud.accept and Blackheart's client effect hook to aura. The renderers suppress
 * name tags. Wallow's renderer fades its translucent body and adds a FinaleGlow layer, and the
 * Soul Knot is never drawn.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.melmelix.flashback.hellfire.finale.CarterEntity;
import com.melmelix.flashback.hellfire.finale.FinaleNet;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.finale.SoulKnotEntity;
import com.melmelix.flashback.hellfire.finale.WallowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Client-only render wiring for the finale's cast.
 */
public final class FinaleClient {

    /**
     * Subscribed on the mod event bus in the client distribution only, so the renderer and GUI
     * classes referenced here load only on clients.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

    private Setup() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The Carter and Wallow constructors bake their models from layers registered in layers()
        // below, so a renderer and its layer must be added together.
        event.registerEntityRenderer(FinaleRegistry.CARTER.get(), CarterRenderer::new);
        event.registerEntityRenderer(FinaleRegistry.WALLOW.get(), WallowRenderer::new);
        event.registerEntityRenderer(FinaleRegistry.BLACKHEART.get(), BlackheartRenderer::new);
        // The Soul Knot still gets a registered renderer, but that renderer never draws anything.
        event.registerEntityRenderer(FinaleRegistry.SOUL_KNOT.get(), NoBody::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CarterModel.LAYER, CarterModel::createLayer);
        event.registerLayerDefinition(WallowModel.LAYER, WallowModel::createLayer);
        event.registerLayerDefinition(BlackheartModel.LAYER, BlackheartModel::createLayer);
        event.registerLayerDefinition(LegionModel.LAYER, LegionModel::createLayer);
    }

    @SubscribeEvent
    public static void gui(RegisterGuiLayersEvent event) {
        // Added above the other GUI layers; FinaleHud.render returns at once unless a QTE message
        // arrived in the last 1.5 seconds.
        event.registerAboveAll(MelmeLixMod.id("hf_finale_struggle"), new FinaleHud());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        FinaleFx.setup();
        // Each incoming QTE message goes to FinaleHud.accept, which refreshes the overlay state
        // and its arrival timestamp.
        FinaleNet.onQte = FinaleHud::accept;
        // Installs aura as Blackheart's client particle hook; aura decides on each call whether to
        // spawn anything.
        BlackheartEntity.ClientFx.fx = FinaleClient::aura;
    }
    }

    /** The Soul Knot renders nothing at all. */
    static final class NoBody extends EntityRenderer<SoulKnotEntity> {
        NoBody(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public boolean shouldRender(SoulKnotEntity e, net.minecraft.client.renderer.culling.Frustum frustum,
                double x, double y, double z) {
            // Returning false means render is never called for this entity; the texture below is
            // returned only because the base renderer requires one.
            return false;
        }

        @Override
        public ResourceLocation getTextureLocation(SoulKnotEntity e) {
            return BlackheartRenderer.MAN;
        }
    }

    /* --------------------------------------------------------------- Carter */
    static final class CarterRenderer extends MobRenderer<CarterEntity, CarterModel> {
        private static final ResourceLocation TEX = BlackheartRenderer.tex("carter");

        CarterRenderer(EntityRendererProvider.Context ctx) {
            // 0.5F is the shadow radius.
            super(ctx, new CarterModel(ctx.bakeLayer(CarterModel.LAYER)), 0.5F);
        }

        @Override
        protected void setupRotations(CarterEntity e, PoseStack pose, float bob, float bodyYaw,
                float partial, float scale) {
            super.setupRotations(e, pose, bob, bodyYaw, partial, scale);
            // When pose() is 3 the model is lowered by 0.56 blocks, applied after the base
            // rotations so it moves within the rotated frame.
            if (e.pose() == 3) pose.translate(0.0F, -0.56F, 0.0F);
        }

        @Override
        public ResourceLocation getTextureLocation(CarterEntity e) {
            return TEX;
        }

        @Override
        protected boolean shouldShowName(CarterEntity e) {
            // Names are never drawn for this entity, whether or not it has a name tag.
            return false;
        }
    }

    /* --------------------------------------------------------------- Wallow */
    static final class WallowRenderer extends MobRenderer<WallowEntity, WallowModel> {
        private static final ResourceLocation TEX = BlackheartRenderer.tex("wallow");
        private static final ResourceLocation GLOW = BlackheartRenderer.tex("wallow_glow");

        WallowRenderer(EntityRendererProvider.Context ctx) {
            // Shadow radius 0, so no shadow is cast.
            super(ctx, new WallowModel(ctx.bakeLayer(WallowModel.LAYER)), 0);
            // The glow always uses the wallow_glow sheet; strength is full in pose 3 and otherwise
            // swings between 0.55 and 0.95 with age, e.g. age 9.24 gives sin(1.57)≈1 and strength
            // 0.95.
            addLayer(new FinaleGlow<>(this, e -> GLOW,
                    (e, t) -> e.pose() == 3 ? 1f
                            : 0.75f + 0.2f * net.minecraft.util.Mth.sin(t * 0.17f)));
        }

        @Override
        public void render(WallowEntity e, float yaw, float partial, PoseStack pose,
                MultiBufferSource buffers, int light) {
            float t = e.poseAge(partial);
            // pose 4 fades the body out over 30 ticks
            model.alpha = e.pose() == 4 ? 1f - net.minecraft.util.Mth.clamp(t / 30f, 0, 1) : 1f;
            // Example: 15 ticks into pose 4 alpha is 0.5; from about 29.4 ticks alpha is at or
            // below 0.02 and the whole render, glow layer included, is skipped.
            if (model.alpha > 0.02f) super.render(e, yaw, partial, pose, buffers, light);
        }

        @Override
        protected void scale(WallowEntity e, PoseStack pose, float partial) {
            // Scales the model uniformly to 115% of its modelled size.
            pose.scale(1.15f, 1.15f, 1.15f);
        }

        @Override
        protected RenderType getRenderType(WallowEntity e, boolean visible, boolean translucent,
                boolean glowing) {
            // A translucent type lets partial alpha blend the body; it is returned whatever the
            // visible, translucent and glowing flags say.
            return RenderType.entityTranslucent(TEX);
        }

        @Override
        public ResourceLocation getTextureLocation(WallowEntity e) {
            return TEX;
        }

        @Override
        protected boolean shouldShowName(WallowEntity e) {
            return false;
        }
    }

    /** Blackheart's ambient aura particles, by form and act. */
    static void aura(BlackheartEntity e) {
        Minecraft mc = Minecraft.getInstance();
        // Skips when no player is loaded, the game is paused, the entity has F_HIDDEN set, or it
        // is over 96 blocks away; comparing squared distance against 9216 avoids a square root.
        if (mc.player == null || mc.isPaused() || e.flag(BlackheartEntity.F_HIDDEN)
                || e.distanceToSqr(mc.player) > 96 * 96) return;
        int stage = e.form();
        // In HUMAN form particles appear only during vanish, absorb or transform; every other form
        // emits in any act.
        if (stage == BlackheartEntity.HUMAN && e.act() != BlackheartEntity.ACT_VANISH
                && e.act() != BlackheartEntity.ACT_ABSORB && e.act() != BlackheartEntity.ACT_TRANSFORM) return;
        net.minecraft.util.RandomSource r = e.getRandom();
        double w = e.getBbWidth(), h = e.getBbHeight();
        int act = e.act();
        // big() raises the base budget from one particle to three and enables the soul-fire column
        // and the feet smoke.
        boolean screen = e.big();
        // some acts read denser - per-act particle budgets
        int  n = LowPerf.particles(screen ? 3 : 1);
        // These four acts replace the base budget with LowPerf.particles(10) regardless of size.
        if (act == BlackheartEntity.ACT_VANISH || act == BlackheartEntity.ACT_TRANSFORM
                || act == BlackheartEntity.ACT_DIE || act == BlackheartEntity.ACT_RISE) {
            n = LowPerf.particles(10);
        }
        for (int i = 0; i < n; i++) {
            // Spawn points spread over 1.3 times the bounding-box width around the entity's
            // position and over its full height.
            double ax = e.getX() + (r.nextDouble() - 0.5) * w * 1.3;
            double az = e.getZ() + (r.nextDouble() - 0.5) * w * 1.3;
            double ay = e.getY() + r.nextDouble() * h;
            // Six equal outcomes: 0–1 slowly rising squid ink, 2–3 smoke, 4 dust, 5 soul fire only
            // for big forms, so small forms spawn nothing on that roll.
            int pick = r.nextInt(6);
            if (pick < 2) {
                e.level().addParticle(net.minecraft.core.particles.ParticleTypes.SQUID_INK, ax, ay, az, 0,
                        0.02 + r.nextDouble() * 0.03, 0);
            } else if (pick < 4) {
                e.level().addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE, ax, ay, az, 0, 0.03, 0);
            } else if (pick == 4) {
                // dust: violet, or red in form 3
                e.level().addParticle(new DustParticleOptions(stage == BlackheartEntity.LEGION ? RED : VIOLET, 1.1f),
                        ax, ay, az, 0, 0, 0);
            } else if (screen) {
                // big forms: soul fire at chest height
                e.level().addParticle(
                        stage == BlackheartEntity.LEGION ? net.minecraft.core.particles.ParticleTypes.SOUL
                                : net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                        e.getX() + (r.nextDouble() - 0.5) * 0.8, e.getY() + h * 0.62,
                        e.getZ() + (r.nextDouble() - 0.5) * 0.8,
                        (r.nextDouble() - 0.5) * 0.06, 0.04, (r.nextDouble() - 0.5) * 0.06);
            }
        }
        // big forms: slow smoke drifting outward around the feet
        if (screen && r.nextInt(LowPerf.on() ? 6 : 2) == 0) {
            // A random angle places the smoke on a ring at 0.6 of the width around the feet, with
            // velocity pointing outward along that angle.
            double a = r.nextDouble() * Math.PI * 2;
            e.level().addParticle(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    e.getX() + Math.cos(a) * w * 0.6, e.getY() + 0.1, e.getZ() + Math.sin(a) * w * 0.6,
                    Math.cos(a) * 0.04, 0.004, Math.sin(a) * 0.04);
        }
        // act 7: dark ink burst
        if (act == BlackheartEntity.ACT_DASH) {
            // These are added on top of the regular particles, with zero velocity and spread over
            // the bare bounding box.
            for (int i = 0; i < LowPerf.particles(8); i++) {
                e.level().addParticle(net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                        e.getX() + (r.nextDouble() - 0.5) * w, e.getY() + r.nextDouble() * h,
                        e.getZ() + (r.nextDouble() - 0.5) * w, 0, 0, 0);
            }
        }
    }

    /**
     * Dust colours for aura: red for the LEGION form, violet for every other form.
     */
    private static final org.joml.Vector3f VIOLET = new org.joml.Vector3f(0.55f, 0.22f, 0.95f);
    private static final org.joml.Vector3f RED = new org.joml.Vector3f(0.95f, 0.12f, 0.1f);

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private FinaleClient() {
    }
}
