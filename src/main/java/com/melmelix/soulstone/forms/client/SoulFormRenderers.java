/*
 * Binds six soul-form entity types to their renderer constructors and defines four of those
 * renderers as subclasses of the mod's own renderers. Each subclass reports a soul texture as its
 * skin, asks for it as a translucent render type, and sends its render through drawForm. drawForm
 * wraps the buffer in a SoulBuffer, which turns each soul skin into its current animated flame
 * frame. For a SoulForm, it also scales the body by presence inside its own push and pop, then
 * draws the sphere at the unscaled pose.
 */
package com.melmelix.soulstone.forms.client;

import com.melmelix.chambers.MalekithEntity;
import com.melmelix.client.CelestialRenderer;
import com.melmelix.client.MalekithRenderer;
import com.melmelix.client.SorcererRenderer;
import com.melmelix.client.VisionRenderer;
import com.melmelix.registry.ModEntities;
import com.melmelix.ronan.CelestialEntity;
import com.melmelix.sanctum.SorcererEntity;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.westview.VisionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The soul forms' renderers. Each form reuses the mod's own renderer for its body, with
 * the soul texture in place of the normal skin, and draws through a {@link SoulBuffer}.
 */
public final class SoulFormRenderers {
    private SoulFormRenderers() {
    }

    /**
     * Call with the renderer registration event; each constructor reference receives the provider
     * context when the game builds the renderer.
     */
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.SOUL_CELESTIAL.get(), Celestial::new);
        event.registerEntityRenderer(ModEntities.SOUL_MALEKITH.get(), Malekith::new);
        event.registerEntityRenderer(ModEntities.SOUL_VISION.get(), Vision::new);
        event.registerEntityRenderer(ModEntities.SOUL_ANCIENT_ONE.get(), AncientOne::new);
        event.registerEntityRenderer(ModEntities.SOUL_HOLE.get(), SoulHoleRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_NUKE.get(), SoulNukeRenderer::new);
    }

    /** The base render a soul form wraps. */
    interface Draw<T> {
        /**
         * Lets the static drawForm call a subclass's super.render through a lambda, since super
         * cannot be reached from a static helper.
         */
        void draw(T entity, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int light);
    }

    /** Draws the entity through a soul buffer; a soul form is scaled by its presence and
     * then gets its sphere drawn around it. */
    static <T> void drawForm(T e, float age, float yaw, float partial, PoseStack pose,
                             MultiBufferSource buffer, int light, Draw<T> base) {
        // An already wrapped buffer is reused as is, so colours are not tinted twice.
        var soul = SoulBuffer.wrap(buffer);
        if (e instanceof SoulForm f) {
            pose.pushPose();
            // scaleForm returns false below 0.02 presence and the body is skipped. At presence 0.5
            // the pose is scaled by (0.5, 0.575, 0.5) about the sphere height. Above 0.999 it is
            // left unscaled.
            if (SoulFormDraw.scaleForm(f, partial, pose)) {
                base.draw(e, yaw, partial, pose, soul, light);
            }
            // Popping first keeps the presence scale off the sphere, which sizes itself from the
            // morph curves.
            pose.popPose();
            SoulFormDraw.sphere(f, age, partial, pose, soul);
            return;
        }
        // Any other entity is drawn unscaled and without a sphere, but still through the soul
        // buffer.
        base.draw(e, yaw, partial, pose, soul, light);
    }

    /** The Celestial in soul form. */
    static final class Celestial extends CelestialRenderer {
        /**
         * SoulBuffer lists this texture with animated frames. Any of its listed render types,
         * entityTranslucent included, is drawn as the current frame, emissive and translucent.
         */
        private static final ResourceLocation SKIN = SoulBuffer.soul("celestial");
        Celestial(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public ResourceLocation getTextureLocation(CelestialEntity e) {
            return SKIN;
        }

        @Override
        protected RenderType getRenderType(CelestialEntity e, boolean visible, boolean trans, boolean glow) {
            // A null render type skips the body model. Otherwise the skin is always translucent,
            // even when the entity is only partly visible.
            return visible || trans ? RenderType.entityTranslucent(SKIN) : null;
        }

        @Override
        public void render(CelestialEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
            // The age of tickCount plus partial drives the sphere's rotation and pulse.
            drawForm(e, e.tickCount + partial, yaw, partial, pose, buffer, light,
                    (ent, ry, pt, ps, buf, lt) -> super.render(ent, ry, pt, ps, buf, lt));
        }
    }

    /** Malekith in soul form. */
    static final class Malekith extends MalekithRenderer {
        private static final ResourceLocation SKIN = SoulBuffer.soul("malekith");
        Malekith(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public ResourceLocation getTextureLocation(MalekithEntity m) {
            return SKIN;
        }

        @Override
        protected RenderType getRenderType(MalekithEntity e, boolean visible, boolean trans, boolean glow) {
            return visible || trans ? RenderType.entityTranslucent(SKIN) : null;
        }

        @Override
        public void render(MalekithEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
            drawForm(e, e.tickCount + partial, yaw, partial, pose, buffer, light,
                    (ent, ry, pt, ps, buf, lt) -> super.render(ent, ry, pt, ps, buf, lt));
        }
    }

    /** Vision in soul form; the skin follows the entity's current variant. */
    static final class Vision extends VisionRenderer {
        private static final ResourceLocation WHITE = SoulBuffer.soul("vision_white");
        private static final ResourceLocation ULTRON = SoulBuffer.soul("vision_ultron");
        private static final ResourceLocation PLAIN = SoulBuffer.soul("vision");

        Vision(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        /**
         * Variant 1 gives the white skin, 2 the Ultron skin, and any other value the plain one.
         * All three have animated frames in SoulBuffer.
         */
        private static ResourceLocation skin(VisionEntity v) {
            return switch (v.variant()) {
                case 1 -> WHITE;
                case 2 -> ULTRON;
                default -> PLAIN;
            };
        }

        @Override
        public ResourceLocation getTextureLocation(VisionEntity v) {
            return skin(v);
        }

        @Override
        protected RenderType getRenderType(VisionEntity e, boolean visible, boolean trans, boolean glow) {
            // Uses the same variant choice as getTextureLocation, so the render type and the
            // reported texture always match.
            return visible || trans ? RenderType.entityTranslucent(skin(e)) : null;
        }

        @Override
        public void render(VisionEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
            drawForm(e, e.tickCount + partial, yaw, partial, pose, buffer, light,
                    (ent, ry, pt, ps, buf, lt) -> super.render(ent, ry, pt, ps, buf, lt));
        }
    }

    /** The Ancient One in soul form. */
    static final class AncientOne extends SorcererRenderer {
        private static final ResourceLocation SKIN = SoulBuffer.soul("ancient_one");
        AncientOne(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public ResourceLocation getTextureLocation(SorcererEntity s) {
            return SKIN;
        }

        @Override
        protected RenderType getRenderType(SorcererEntity e, boolean visible, boolean trans, boolean glow) {
            // The same rule as the other forms: skipped when neither visible nor translucent,
            // otherwise the translucent soul skin.
            return visible || trans ? RenderType.entityTranslucent(SKIN) : null;
        }

        @Override
        public void render(SorcererEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
            drawForm(e, e.tickCount + partial, yaw, partial, pose, buffer, light,
                    (ent, ry, pt, ps, buf, lt) -> super.render(ent, ry, pt, ps, buf, lt));
        }
    }
}
