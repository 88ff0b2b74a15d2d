/*
 * Draws both guardian variants with one class, where the boolean selects model layer, texture,
 * glow texture, shadow radius and scale. For each entity the model is tinted by the entity's theme
 * only for the span of one render call, and an eyes layer draws the glow texture over the base
 * model.
 */
package com.melmelix.space.planet.content.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.planet.content.GuardianEntity;
import com.melmelix.space.planet.content.gen.Poi;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public class GuardianRenderer extends MobRenderer<GuardianEntity, GuardianModel> {
    private final boolean big;
    private final ResourceLocation texture;

    public GuardianRenderer(EntityRendererProvider.Context context, boolean big) {
        super(context, new GuardianModel(context.bakeLayer(big ? GuardianModel.WARDEN
                : GuardianModel.SENTRY), big), big ? 1.4F : 0.6F);
        this.big = big;
        this.texture = MelmeLixMod.id("textures/entity/vault/"
                + (big ? "warden" : "sentry") + ".png");
        // RenderType.eyes draws full-bright regardless of light; the type is built once here and
        // returned by the layer each time.
        RenderType glow = RenderType.eyes(MelmeLixMod.id(
                "textures/entity/vault/" + (big ? "warden" : "sentry") + "_glow.png"));
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return glow;
            }
        });
    }

    /**
     * Themes without a case get the default value; every tint has alpha FF, so tinting never makes
     * the model translucent.
     */
    static int tint(Poi.Theme t) {
        return switch (t) {
            case MARS -> 0xFFE0A88C;
            case IO -> 0xFFB0A49A;
            case EUROPA -> 0xFFA8D8CC;
            case VENUS -> 0xFF8A8690;
            case NEPTUNE -> 0xFF9CD0C4;
            case TRITON -> 0xFFD4E4F4;
            default -> 0xFFC8C4B4;
        };
    }

    @Override
    public void render(GuardianEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        model.tint(tint(entity.theme()));
        super.render(entity, yaw, partial, pose, buffer, light);
        // Restores neutral white so one entity's theme color does not carry over on the shared
        // model.
        model.tint(0xFFFFFFFF);
    }

    @Override
    protected void scale(GuardianEntity entity, PoseStack pose, float partial) {
        // Warden 1.95 for every entity; a sentry is 1.55 when champion() is true, otherwise 1.08.
        float s = big ? 1.95F : (entity.champion() ? 1.55F : 1.08F);
        pose.scale(s, s, s);
    }

    @Override
    public ResourceLocation getTextureLocation(GuardianEntity entity) {
        return texture;
    }
}
