package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.power.BeamCut;
import com.melmelix.westview.UndeadEntity;
import com.melmelix.westview.UndeadMalekithEntity;
import com.melmelix.westview.ZombieThanosEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A skin-textured undead figure on the player model, with a per-figure skin
 * and a glowing eye layer.
 *
 * <p>Driven by data synced by {@link UndeadEntity}: an <em>emergence</em> out
 * of a rift (from the ground or the sky), a <em>cast</em> pose, a faint
 * translucent state, a beam at a target, Malekith's wings and the stone lit
 * in Thanos's gauntlet.
 */
public class UndeadRenderer<T extends UndeadEntity> extends HumanoidMobRenderer<T, PlayerModel<T>> {

    private final ResourceLocation skin;

    /** This frame's body alpha, mirrored into {@link #getRenderType} for the
     *  translucent pass. */
    private float alpha = 1f;

    /** This frame's partial tick, as passed to {@link #render}. */
    private float framePartial;

    static final class Model<T extends UndeadEntity> extends PlayerModel<T> {
        Model(ModelPart root, boolean slim) { super(root, slim); }

        @Override
        public void setupAnim(T e, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Only a ground emergence overrides the arms; emergence from the sky falls through to
            // casting or idle.
            if (e.emerging() > 0 && !e.fromSky()) {
                // an upward push out of the ground
                rightArm.xRot = -2.9f + Mth.sin(ageInTicks * 0.5f) * 0.5f;
                leftArm.xRot  = -2.9f + Mth.cos(ageInTicks * 0.5f) * 0.5f;
                rightArm.zRot = 0.25f;
                leftArm.zRot = -0.25f;
                head.xRot = -0.4f;
            } else if (e.casting()) {
                // one arm raised along the gaze, the other at rest
                boolean left = e instanceof ZombieThanosEntity;
                ModelPart a = left ? leftArm : rightArm;
                // Adding head.xRot makes the raised arm follow the gaze pitch.
                a.xRot = -1.45f + head.xRot;
                a.yRot = head.yRot + (left ? 0.15f : -0.15f);
                a.zRot = 0f;
            } else {
                return;   // idle: vanilla swing and gait already set in super()
            }
            // keep the outer layer (sleeves, hat) in step with the override
            hat.copyFrom(head);
            jacket.copyFrom(body);
            leftPants.copyFrom(leftLeg);
            rightPants.copyFrom(rightLeg);
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
        }
    }

    public UndeadRenderer(EntityRendererProvider.Context ctx, String skinName, boolean slim) {
        super(ctx, new Model<>(ctx.bakeLayer(slim
                ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5f);
        this.skin = MelmeLixMod.id("textures/entity/npc/" + skinName + ".png");
        // full-bright eye texture drawn over the skin
        RenderType eyes = RenderType.eyes(
                MelmeLixMod.id("textures/entity/npc/" + skinName + "_eyes.png"));
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buf, int light, T e,
                               float s, float s2, float p, float a, float y, float x) {
                // Below 0.5 the body is faint, so full-bright eyes would float visibly over a
                // barely visible body.
                if (alpha < 0.5f) return;   // no glowing eyes while faint
                getParentModel().renderToBuffer(pose, buf.getBuffer(eyes),
                        0xF00000, OverlayTexture.NO_OVERLAY);
            }
        });
        // Malekith's wings, attached to the body; held steadier while casting
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buf, int light, T e,
                               float s, float s2, float p, float a, float y, float x) {
                // Wings are drawn only for a winged Malekith, in the body's space so they follow
                // its rotation.
                if (!(e instanceof UndeadMalekithEntity m) || !m.winged()) return;
                pose.pushPose();
                getParentModel().body.translateAndRotate(pose);
                wings(pose, buf.getBuffer(RenderType.entityCutoutNoCull(WING)),
                        light, a, m.casting());
                pose.popPose();
            }
        });
    }

    private static final ResourceLocation WING =
            MelmeLixMod.id("textures/entity/malekith_wing.png");

    /** Two flapping wings, each built from an inner and an outer flat panel
     *  hinged together, swept back from the shoulders and beating over time;
     *  held in a fixed spread while casting. */
    private static void wings(PoseStack pose, VertexConsumer vc, int light, float t,
                              boolean spell) {
        float beat = Mth.sin(t * 0.16f);
        float pulse = Mth.sin(t * 0.16f - 0.8f);
        // While casting, all three angles are fixed so the wings stop beating.
        float flap = spell ? 0.15f : 0.1f + 0.55f * beat;   // raise/lower of the inner panel
        float fold = spell ? 0.10f : 0.35f * pulse;         // the wing-tip's own lag
        float lift = spell ? 0.25f : 0.55f;                 // sweep back around the vertical axis
        float len  = 0.95f, h = 1.05f;
        // side takes only the values -1 and 1, mirroring one wing onto the other.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * 0.12f, 0.18f, 0.14f);
            pose.mulPose(Axis.YP.rotation(side * lift));
            pose.mulPose(Axis.ZP.rotation(-side * flap));
            panel(pose.last(), vc, light, side, len, h, 0f, 0.5f);   // inner half
            // The outer panel starts at the inner panel's far edge, so a fold rotates only the
            // tip.
            pose.translate(side * len, 0f, 0f);                      // hinge at the joint
            pose.mulPose(Axis.ZP.rotation(-side * fold));
            panel(pose.last(), vc, light, side, len, h, 0.5f, 1f);   // the outer tip
            pose.popPose();
        }
    }

    /** One flat quad of a wing between the given texture columns. */
    private static void panel(PoseStack.Pose p, VertexConsumer vc, int light,
                              int side, float len, float h, float u0, float u1) {
        float sx = side, x1 = sx * len;
        // p0/p3: hinge edge; p1/p2: the panel's outer edge
        float[][] q = {
                {0, -h / 2, u0, 0}, {x1, -h / 2, u1, 0},
                {x1, h / 2, u1, 1}, {0, h / 2, u0, 1}};
        // Vertices are emitted in quad order p0 to p3 so the cull-free cutout draws both faces.
        for (int k : new int[]{0, 1, 2, 3})
            FxDraw.vertex(vc, p, q[k][0], q[k][1], 0, q[k][2], q[k][3],
                    0.75f, 0.72f, 0.74f, 1f, light);
    }

    @Override
    public ResourceLocation getTextureLocation(T e) { return skin; }

    @Override
    public boolean shouldRender(T e, Frustum frustum, double cx, double cy, double cz) {
        // the rift and the beam reach beyond the model's own bounds
        return super.shouldRender(e, frustum, cx, cy, cz)
                || e.emerging() > 0 || e.beamTarget() >= 0;
    }

    /** While faint, draw the body through the translucent pipeline. */
    @Override
    protected RenderType getRenderType(T e, boolean visible, boolean semiTransparent, boolean glowing) {
        // Matches the 0.999 threshold in render, so the translucent type and the faded buffer are
        // always used together.
        if (alpha < 0.999f)
            return RenderType.entityTranslucent(getTextureLocation(e));
        return super.getRenderType(e, visible, semiTransparent, glowing);
    }

    @Override
    public void render(T e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buf, int light) {
        float t = e.tickCount + partial;
        Vec3 at = e.getPosition(partial);
        int em = e.emerging();
        boolean shadow = ShaderCompat.shadowPass();

        if (em > 0 && !shadow) {
            // progress counts up from 0 as em counts down from 50; energy ramps in over the first
            // 10 ticks and out over the last 8. At em 45 with partial 0, progress is 5, so energy
            // is 0.5 × 1 = 0.5.
            float progress = 50 - em + partial;
            float energy = Mth.clamp(progress / 10f, 0f, 1f)
                    * Mth.clamp((em - partial) / 8f, 0f, 1f);
            // Effects are drawn in coordinates relative to the entity's interpolated position,
            // which is the origin of the pose stack here.
            Vec3 tear = e.riftSpot().subtract(at);
            if (e.fromSky()) {
                // the tear opens facing the camera
                Vec3 toward = Minecraft.getInstance().gameRenderer
                        .getMainCamera().getPosition();
                // Flattened to the horizontal plane, so the tear turns toward the camera only
                // around the vertical axis.
                Vec3 cam = toward.subtract(e.riftSpot()).multiply(1, 0, 1);
                ZombieWandaFx.tear(pose, buf, tear, cam, 2.6f, 4.5f, energy, t);
            } else {
                ZombieWandaFx.fissure(pose, buf, tear, 1.8f, energy, t);
            }
        }

        // faint: a translucent, flickering body
        this.alpha = e.faint() ? 0.3f + 0.1f * Mth.sin(t * 0.4f) : 1f;
        // Below 0.999 the buffer is wrapped so that vertex alpha is scaled; at full alpha the
        // original buffer passes through untouched.
        MultiBufferSource body = alpha >= 0.999f ? buf
                : new FadedBuffer(buf, alpha);
        super.render(e, yaw, partial, pose, body, light);
        // Rift effects are skipped in the shadow pass as well, so only the body itself casts
        // shadows.
        if (shadow) return;   // no effects in the shadow pass

        this.framePartial = partial;
        beam(e, at, t, pose, buf);

        if (e instanceof ZombieThanosEntity th)
            gauntlet(th, partial, t, pose, buf);
    }

    /** The figure's beam from its hand to the target, cut short by whatever
     *  blocks a straight beam. */
    private void beam(T e, Vec3 at, float t, PoseStack pose, MultiBufferSource buf) {
        int id = e.beamTarget();
        Entity target =
                id >= 0 ? e.level().getEntity(id) : null;
        if (target == null) return;
        // The partial tick is the one passed to render, so from, mark and the entity base all
        // share one value.
        float partial = framePartial;
        int col = e.beamColor();
        float cr = ((col >> 16) & 0xFF) / 255f;
        float cg = ((col >> 8) & 0xFF) / 255f;
        float cb = (col & 0xFF) / 255f;
        // one `partial` for every point, all relative to the same base
        Vec3 from = e instanceof ZombieThanosEntity gh
                ? gh.gauntletHand(partial)
                : e.beamFrom().add(e.getPosition(partial).subtract(e.position()));
        Vec3 mark = target.getPosition(partial).add(0, target.getBbHeight() * 0.55, 0);
        // Only style 0, the straight bolt, is cut short by obstacles. Tendrils always reach the
        // target.
        if (e.beamStyle() == 0) {
            BeamCut.Cut cut = BeamCut.intercept(
                    e.level(), from, mark, e);
            if (cut != null) mark = cut.point();
        }
        // Both ends become relative to the same base, at, which the pose stack already sits on.
        from = from.subtract(at);
        mark = mark.subtract(at);
        VertexConsumer vc = buf.getBuffer(RenderType.lightning());
        // The low-performance path draws a single strand and only the target glow, and returns
        // before the full effect.
        if (LowPerf.on()) {
            // one strand and one glow at the target
            if (e.beamStyle() == 0)
                RibbonDraw.ribbon(vc, pose.last().pose(), from, mark, 0.15f, cr, cg, cb, 0.85f);
            else
                RibbonDraw.tendril(vc, pose.last().pose(), from, mark, 0.10f, t, cr, cg, cb, 0.85f);
            ZombieWandaFx.glow(pose, buf, mark, 0.7f, new float[]{cr, cg, cb, 0.7f});
            return;
        }
        if (e.beamStyle() == 0) {            // a straight coloured bolt with a white core
            float crackle = 0.85f + 0.15f * Mth.sin(t * 1.7f);
            RibbonDraw.ribbon(vc, pose.last().pose(), from, mark, 0.22f * crackle, cr, cg, cb, 0.55f);
            RibbonDraw.ribbon(vc, pose.last().pose(), from, mark, 0.08f, 1f, 1f, 1f, 0.85f);
        } else {                             // three writhing tendrils
            // Each tendril is thinner (0.10, 0.075, 0.05) and offset by 6 ticks in phase, so the
            // three never line up.
            for (int s = 0; s < 3; s++)
                RibbonDraw.tendril(vc, pose.last().pose(), from, mark,
                        0.10f - s * 0.025f, t + s * 6f, cr, cg, cb, 0.75f);
        }
        ZombieWandaFx.glow(pose, buf, from, 0.45f, new float[]{cr, cg, cb, 0.9f});
        ZombieWandaFx.glow(pose, buf, mark, 0.7f, new float[]{cr, cg, cb, 0.7f});
    }

    /** The glow of the stone lit in the gauntlet, at the gauntlet hand. White
     *  means all stones: it cycles through the six colours and grows with the
     *  snap build-up. */
    private void gauntlet(ZombieThanosEntity e, float partial, float t,
                          PoseStack pose, MultiBufferSource buf) {
        int col = e.stone();
        if (col < 0) return;
        Vec3 at = e.gauntletHand(partial).subtract(e.getPosition(partial));
        float size = 0.45f + 0.08f * Mth.sin(t * 0.9f);
        // 0xFFFFFF is a sentinel meaning all stones, not a drawable colour; any negative value
        // means no stone is lit.
        if (col == 0xFFFFFF) {
            // Negative snapTicks are clamped to 0. At 70 ticks ch reaches 1, giving size 1.8, and
            // it keeps growing beyond that.
            int lay = Math.max(0, e.snapTicks());
            float ch = lay / 70f;
            // switch to the next of the six colours every three ticks
            int[] sh = {0xA032EB, 0x3270FF, 0xEB1E2D, 0xFF911E, 0xFFD728, 0x28E15A};
            // At t = 7.5, (int)(2.5) % 6 = 2 selects the third colour.
            col = sh[(int) (t / 3f) % sh.length];
            size = 0.60f + 1.2f * ch;
            // a wider white halo around the hand
            ZombieWandaFx.glow(pose, buf, at, size * 1.6f,
                    new float[]{1f, 1f, 1f, 0.35f + 0.4f * ch});
        }
        float r = ((col >> 16) & 0xFF) / 255f;
        float g = ((col >> 8) & 0xFF) / 255f;
        float b = (col & 0xFF) / 255f;
        ZombieWandaFx.glow(pose, buf, at, size, new float[]{r, g, b, 0.9f});
    }
}
