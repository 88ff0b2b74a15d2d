/*
 * Draws the Blackheart with one of two models, chosen by the entity's size flag. It picks the
 * texture by form and fades, tints, scales and moves the model by act. The active model is swapped
 * into the inherited field, and the fade and tint are written onto it before the parent render
 * runs. A glow layer reads the same model's alpha, so glow and body fade together.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Blackheart renderer. Shows no nameplate. Switches between the man and the legion model
 * by state, fades and tints by act, and adds a form-dependent glow layer.
 */
public class BlackheartRenderer extends MobRenderer<BlackheartEntity, BhModel> {

    static final ResourceLocation MAN = tex("blackheart");
    static final ResourceLocation DARK = tex("blackheart_dark");
    static final ResourceLocation ASCENDED = tex("blackheart_ascended");
    static final ResourceLocation LEGION = tex("blackheart_legion");
    /**
     * This scale factor applies to the large form. Without an act effect it makes the model 1.18
     * times its size.
     */
    static final float BIG = 1.18f;

    private final BhModel man;
    private final BhModel thing;

    static ResourceLocation tex(String n) {
        return MelmeLixMod.id("textures/entity/hellfire/finale/" + n + ".png");
    }

    public BlackheartRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BlackheartModel(ctx.bakeLayer(BlackheartModel.LAYER)), 0.5f);
        // model already holds the BlackheartModel that super built. It is kept here because render
        // overwrites model on each frame.
        this.man = model;
        this.thing = new LegionModel(ctx.bakeLayer(LegionModel.LAYER));
        addLayer(new FinaleGlow<>(
                this, e -> switch (e.form()) {
            // The glow texture depends on form. Any form not listed gets null.
            case BlackheartEntity.DARK -> tex("blackheart_dark_glow");
            case BlackheartEntity.ASCENDED -> tex("blackheart_ascended_glow");
            case BlackheartEntity.LEGION -> tex("blackheart_legion_glow");
            default -> null;
        }, (e, age) -> {
            float base = switch (e.act()) {
                // While kneeling or staggering, the glow pulses between 0.15 and 0.75.
                case BlackheartEntity.ACT_KNEEL, BlackheartEntity.ACT_STAGGER -> 0.45f + 0.30f * Mth.sin(age * 1.1f);
                case BlackheartEntity.ACT_CHANNEL, BlackheartEntity.ACT_ROAR, BlackheartEntity.ACT_STARED -> 1.0f;
                default -> 0.82f + 0.12f * Mth.sin(age * 0.2f);
            };
            return base * model.alpha; // the glow fades together with the body
        }));
    }

    /** Model alpha for the current act. */
    static float fade(BlackheartEntity e, float pt) {
        float t = e.poseAge(pt);
        return switch (e.act()) {
            case BlackheartEntity.ACT_VANISH -> 1f - Mth.clamp(t / 28f, 0, 1);
            case BlackheartEntity.ACT_TRANSFORM -> 1f - Mth.clamp((t - 20f) / 16f, 0, 1);
            case BlackheartEntity.ACT_DASH -> 0.55f;
            case BlackheartEntity.ACT_DIE -> 1f - Mth.clamp((t - 36f) / 30f, 0, 1);
            case BlackheartEntity.ACT_APPEAR -> Mth.clamp(t / 16f, 0, 1);
            default -> 1f;
        };
    }

    @Override
    public void render(BlackheartEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buf, int light) {
        // When flag 4 is set, nothing is drawn at all, including the shadow and the layers.
        if (e.flag(4)) return;
        // The model has to be swapped before alpha and tint are written. Those values live on the
        // model object, and the other model would keep stale ones.
        this.model = e.big() ? thing : man;
        model.alpha = fade(e, pt);
        if (model.alpha <= 0.02f) return; // nearly invisible, skip drawing
        float t = e.poseAge(pt);
        // Act 4 darkens toward black; acts 16/17 pulse a cold tint.
        float r = 1f, g = 1f, b = 1f;
        if (e.act() == BlackheartEntity.ACT_TRANSFORM) {
            float k = Mth.clamp(t / 20f, 0, 1);
            r = g = 1f - 0.85f * k;
            // At t = 20, red and green reach 0.15 and blue reaches 0.3.
            b = 1f - 0.7f * k;
        } else if (e.act() == BlackheartEntity.ACT_STARED || e.act() == BlackheartEntity.ACT_DIE) {
            // k swings between 0 and 1, so green dips to 0.75 and blue dips to 0.55.
            float k = 0.5f + 0.5f * Mth.sin((e.tickCount + pt) * 1.6f);
            g = 1f - 0.25f * k;
            b = 1f - 0.45f * k;
        }
        model.red = r;
        model.green = g;
        model.blue = b;
        shadowRadius = e.big() ? 1.3f : 0.5f;
        super.render(e, yaw, pt, pose, buf, light);
    }

    @Override
    protected void scale(BlackheartEntity e, PoseStack pose, float pt) {
        // During TRANSFORM, the size shrinks from t = 14 to t = 34 down to 0.7 of its value. That
        // is 0.7 for the small form and about 0.83 for the large one.
        float s = e.big() ? BIG : 1f;
        float t = e.poseAge(pt);
        if (e.act() == BlackheartEntity.ACT_TRANSFORM) s *= 1f - 0.3f * Mth.clamp((t - 14f) / 20f, 0, 1);
        if (e.act() == BlackheartEntity.ACT_DIE) {
            float k = Mth.clamp((t - 30f) / 30f, 0, 1);
            // The dying body spreads up to 1.5 times wide and 1.2 times tall by t = 60. This scale
            // stacks with the uniform one below.
            pose.scale(1f + 0.5f * k, 1f + 0.2f * k, 1f + 0.5f * k);
        }
        pose.scale(s, s, s);
    }

    @Override
    protected void setupRotations(BlackheartEntity e, PoseStack pose, float bob, float yaw,
                                  float pt, float scale) {
        super.setupRotations(e, pose, bob, yaw, pt, scale);
        int a = e.act();
        // These acts are matched by raw number. The body bobs up and down 0.12 blocks about every
        // 70 ticks.
        if (a == 11 || a == 10 || a == 14 || a == 12) {
            // Gentle vertical hover.
            pose.translate(0, 0.12f * Mth.sin((e.tickCount + pt) * 0.09f), 0);
        }
        // This act pitches the body forward about its mid-height, but only when the aim vector is
        // non-zero. The tilt is 0.95 rad for the large form and 1.15 rad for the small one.
        if (a == 7) {
            Vector3f aim = e.aim();
            float lean = e.big() ? 0.95f : 1.15f;
            float h = e.getBbHeight() * 0.5f;
            // Translating up by half the height, rotating and translating back puts the pivot at
            // the centre instead of at the feet.
            pose.translate(0, h, 0);
            pose.mulPose(Axis.XP.rotation((aim.lengthSquared() > 0 ? -lean : 0f)));
            pose.translate(0, -h, 0);
        }
        if (a == 17 || a == 16) {
            // This is a fast diagonal jitter of up to 0.03 blocks.
            float sh = 0.03f * Mth.sin((e.tickCount + pt) * 3.1f);
            pose.translate(sh, 0, -sh);
        }
    }

    /**
     * The visibility and glow flags are ignored, so the body always draws with the form texture.
     */
    @Override
    protected RenderType getRenderType(BlackheartEntity e, boolean vis, boolean trans, boolean glow) {
        // Always translucent so the model alpha can fade him.
        return RenderType.entityTranslucent(getTextureLocation(e));
    }

    @Override
    public ResourceLocation getTextureLocation(BlackheartEntity e) {
        // Any form that is not listed falls back to the plain man texture.
        return switch (e.form()) {
            case BlackheartEntity.DARK -> DARK;
            case BlackheartEntity.ASCENDED -> ASCENDED;
            case BlackheartEntity.LEGION -> LEGION;
            default -> MAN;
        };
    }

    @Override
    protected boolean shouldShowName(BlackheartEntity e) {
        return false;
    }
}
