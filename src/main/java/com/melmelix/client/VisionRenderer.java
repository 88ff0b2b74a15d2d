/*
 * Draws the Vision entity with a player model, picking its skin from entity state and adding three
 * layers: a forehead spark, extra arm posing and an emissive glow. After the model, it draws
 * world-space beam effects. `render` lowers the model while the entity is fallen, then draws the
 * target beam, the charge-gathering arcs and the great blast. Each effect reads entity state at
 * the interpolated partial tick. All beam geometry goes into the lightning render type as offsets
 * from the entity's position, on the pose that is current when the model is done. When LowPerf is
 * on, every effect switches to fewer and thinner pieces.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.power.BeamCut;
import com.melmelix.westview.VisionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VisionRenderer extends HumanoidMobRenderer<VisionEntity, PlayerModel<VisionEntity>> {

    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/vision.png");
    private static final ResourceLocation HUMAN =
            MelmeLixMod.id("textures/entity/npc/vision_human.png");
    private static final ResourceLocation GREY =
            MelmeLixMod.id("textures/entity/npc/vision_grey.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/entity/npc/vision_white.png");
    private static final ResourceLocation ULTRON =
            MelmeLixMod.id("textures/entity/npc/vision_ultron.png");
    private static final ResourceLocation ULTRON_GLOW =
            MelmeLixMod.id("textures/entity/npc/vision_ultron_glow.png");

    public VisionRenderer(EntityRendererProvider.Context ctx) {
        // `UltronArms.pose` runs after the vanilla `setupAnim`, so its changes to the arms are the
        // ones that stay for this frame. The trailing 0.5f is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false) {
            @Override
            public void setupAnim(VisionEntity entity, float limbSwing, float limbSwingAmount,
                                  float ageInTicks, float netHeadYaw, float headPitch) {
                super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks,
                        netHeadYaw, headPitch);
                UltronArms.pose(this, entity, ageInTicks);
            }
        }, 0.5f);

        // Layers draw in the order added: spark, then arms, then the emissive glow over the
        // finished skin.
        addLayer(new StoneLayer(this));
        addLayer(new UltronArms.Layer(this));

        addLayer(new RenderLayer<VisionEntity, PlayerModel<VisionEntity>>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                               VisionEntity entity, float limbSwing, float limbSwingAmount,
                               float partialTick, float age, float netHeadYaw, float headPitch) {
                // The glow only applies to variant 2, and it stops whenever the texture switches
                // to grey (death past tick 12 or a fall of 120 ticks or more).
                if (entity.variant() != 2 || entity.deathTime > 12) return;
                if (entity.fallen() && entity.fallTicks() >= 120) return;
                // The eyes render type draws `ULTRON_GLOW` unlit on top of the same posed model,
                // so it shows in the dark.
                getParentModel().renderToBuffer(pose,
                        buffers.getBuffer(RenderType.eyes(ULTRON_GLOW)),
                        15728640, OverlayTexture.NO_OVERLAY);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(VisionEntity entity) {
        // The grey checks come before the human and variant checks, so every form turns grey once
        // death passes tick 12 or a fall reaches 120 ticks. A fall at tick 119 still shows the
        // normal skin.
        if (entity.deathTime > 12) return GREY;
        if (entity.fallen() && entity.fallTicks() >= 120) return GREY;
        if (entity.human()) return HUMAN;
        return switch (entity.variant()) {
            case 1 -> WHITE;
            case 2 -> ULTRON;
            default -> SKIN;
        };
    }

    @Override
    public void render(VisionEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // From fall tick 25 the whole model is dropped 0.4 blocks so it appears to sit. The
        // push/pop wraps only `super.render`, so the beams below start from the unshifted pose.
        boolean sit = entity.fallen() && entity.fallTicks() >= 25;
        if (sit) {
            pose.pushPose();
            pose.translate(0.0f, -0.4f, 0.0f);
        }
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
        if (sit) pose.popPose();
        beam(entity, partialTick, pose, buffers);
        float charge = entity.ultCharge(partialTick);
        // `ultCharge` returns a negative value when no charge is running, which skips the gather
        // effect.
        if (charge >= 0f) gathering(entity, charge, partialTick, pose, buffers);
        if (entity.blastTicks() >= 0) greatBeam(entity, partialTick, pose, buffers);
    }

    @Override
    public boolean shouldRender(VisionEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // While an ult, blast or sweep is active the entity always renders, even with its box
        // outside the frustum, because those beams reach far past the hitbox.
        return entity.ultTicks() >= 0 || entity.blastTicks() >= 0 || entity.sweepTicks() >= 0
                || super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    private static Vec3 browRel(VisionEntity entity) {
        return entity.brow().subtract(entity.position());
    }

    /**
     * `p` is the charge from `ultCharge`. Arcs fly inward toward the brow, and one to three tilted
     * rings grow around it. Non-lite at p = 0.5 gives 8 + 5 = 13 arcs; lite gives 4 + 2 = 6.
     */
    private static void gathering(VisionEntity entity, float p, float partialTick,
                                  PoseStack pose, MultiBufferSource buffers) {
        Vec3 brow = browRel(entity);
        float ft = entity.tickCount + partialTick;
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        boolean lite = LowPerf.on();
        int arcs = lite ? 4 + (int) (p * 4) : 8 + (int) (p * 10);
        for (int a = 0; a < arcs; a++) {
            // Azimuth steps by a fixed angle per arc and elevation follows `sin(a*3.1)`, so
            // directions scatter around the head but stay the same from frame to frame.
            double az = a * 2.399 + Math.sin(a * 1.7) * 0.4;
            double el = Math.sin(a * 3.1) * 1.1;
            Vec3 d = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el),
                    Math.sin(az) * Math.cos(el));
            // `f` is each arc's phase in [0, 1), offset by 0.37 per arc, and it advances faster as
            // the charge grows. Reach goes from 28 at f = 0 down to 2 near f = 1, so arcs close in
            // on the brow. `sin(f*pi)` fades them in and out at both ends.
            float f = ( ft * (0.025f + 0.02f * p) + a * 0.37f) % 1.0f;
            double reach = (1 - f) * 26.0 + 2.0;
            // The tail trails the tip by 6 + 4p blocks but never comes closer than 1 block to the
            // brow. For example, with p = 1 and reach 28, the trail sits at 18.
            double trail = Math.max(1.0, reach - 6.0 - 4.0 * p);
            Vec3 tip = brow.add(d.scale(reach));
            Vec3 tail = brow.add(d.scale(trail));
            float fade = (0.35f + 0.5f * p) * Mth.sin(f * (float) Math.PI);
            if (lite) {
                RibbonDraw.ribbon(vc, m, tip, tail, 0.15f + 0.2f * p,
                        1f, 0.9f, 0.45f, fade);
            } else {
                RibbonDraw.ribbon(vc, m, tip, tail, 0.25f + 0.35f * p,
                        1f, 0.8f, 0.2f, fade * 0.6f);
                RibbonDraw.ribbon(vc, m, tip, tail, 0.08f + 0.12f * p,
                        1f, 0.97f, 0.7f, fade);
            }
        }
        // Ring radius grows from 2 at no charge to 9 at full charge, wobbling by ±5%.
        float radius = (2.0f + 7.0f * p) * (0.95f + 0.05f * Mth.sin(ft * 0.9f));
        int segs = lite ? 12 : 24;
        for (int ring = 0; ring < (lite ? 1 : 3); ring++) {
            // Rings alternate spin direction and are offset by their index. Tilts are 0.5, 1.1 and
            // 1.7 radians, so the three rings cross.
            float spin = ft * (0.05f + 0.1f * p) * (ring % 2 == 0 ? 1 : -1) + ring;
            float tilt = 0.5f + ring * 0.6f;
            Vec3 prev = null;
            // Running `i` up to `segs` inclusive repeats the first angle, which closes the loop.
            // `prev` is null only for the first point, so `segs` segments are drawn.
            for (int i = 0; i <= segs; i++) {
                float ang = spin + (float) (Math.PI * 2) * i / segs;
                Vec3 pt = brow.add(
                        Mth.cos(ang) * radius,
                        Mth.sin(ang) * radius * Mth.sin(tilt),
                        Mth.sin(ang) * radius * Mth.cos(tilt));
                if (prev != null) {
                    RibbonDraw.ribbon(vc, m, prev, pt, 0.12f + 0.25f * p,
                            1f, 0.85f, 0.3f, 0.25f + 0.4f * p);
                }
                prev = pt;
            }
        }
    }

    private static void greatBeam(VisionEntity entity, float partialTick,
                                  PoseStack pose, MultiBufferSource buffers) {
        // `grow` ramps from its floor of 0.08 up to 1 over the first 6 ticks. `decay` holds at 1
        // until tick 30, then falls linearly to 0 at tick 50; tick 40 gives 0.5.
        float f = entity.blastTicks() + partialTick;
        float grow = Mth.clamp(f / 6.0f, 0.08f, 1.0f);
        float decay = f < 30.0f ? 1.0f : Math.max(0.0f, (50.0f - f) / 20.0f);
        if (decay <= 0.0f) return;

        Vec3 posNow = entity.getPosition(partialTick);
        Vec3 localEye = browRel(entity);
        Vec3 localAim = entity.ultAim().subtract(posNow);
        Vec3 axisVec = localAim.subtract(localEye);
        double dist = axisVec.length();
        // Under one block from eye to aim there is no usable direction, and the division on the
        // next line would blow up.
        if (dist < 1.0) return;
        Vec3 axis = axisVec.scale(1.0 / dist);
        // The beam runs 52 blocks past the aim point.
        double travel = dist + 40.0 + 12.0;

        // The reference vector is swapped when the axis is nearly vertical, so the cross product
        // never collapses to zero. `right` and `up` then span the plane around the axis.
        Vec3 ref = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = axis.cross(ref).normalize();
        Vec3 up = axis.cross(right).normalize();

        float ft = entity.tickCount + partialTick;
        // Beam radius rises linearly from `coreN` at the eye to `coreMid` at the aim point and
        // keeps widening past it. For example, with dist 20 and grow 1, the far end at 72 blocks
        // gets 2.5 + 43.5 × 3.6 ≈ 159.
        float coreN = 2.5f * grow;
        float coreMid = 46.0f * grow;

        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        boolean lite = LowPerf.on();
        int segs = lite ? 16 : 32;
        int slices = lite ? 3 : 6;

        // {grow mult, r, g, b, alpha}
        float[][] layers = lite ? new float[][] {
                {1.0f, 1f, 0.88f, 0.4f, 0.45f}
        } : new float[][] {
                {1.08f, 1f, 0.75f, 0.15f, 0.18f},   // amber shell
                {0.85f, 1f, 0.86f, 0.3f, 0.35f},    // warm body
                {0.35f, 1f, 0.98f, 0.8f, 0.55f}     // near-white core
        };
        // Each layer is a cone scaled by `L[0]`, cut into `slices` pieces along the axis and
        // `segs` quads around it. The whole cone turns by `ft*0.02`.
        for (float[] L : layers) {
            float alpha = L[4] * decay;
            for (int s = 0; s < slices; s++) {
                double p0 = travel * s / slices, p1 = travel * (s + 1) / slices;
                double s0 = coreN + (coreMid - coreN) * p0 / dist;
                double s1 = coreN + (coreMid - coreN) * p1 / dist;
                double r0 = s0 * L[0], r1 = s1 * L[0];
                Vec3 c0 = localEye.add(axis.scale(p0));
                Vec3 c1 = localEye.add(axis.scale(p1));
                for (int i = 0; i < segs; i++) {
                    float a1 = (float) (Math.PI * 2) * i / segs + ft * 0.02f;
                    float a2 = (float) (Math.PI * 2) * (i + 1) / segs + ft * 0.02f;
                    Vec3 d1 = right.scale(Mth.cos(a1)).add(up.scale(Mth.sin(a1)));
                    Vec3 d2 = right.scale(Mth.cos(a2)).add(up.scale(Mth.sin(a2)));
                    Vec3[] ring = { c0.add(d1.scale(r0)), c0.add(d2.scale(r0)),
                            c1.add(d2.scale(r1)), c1.add(d1.scale(r1)) };
                    // Each quad is emitted once in each winding order, so it shows from inside and
                    // outside the cone regardless of face culling.
                    for (int k : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
                        vc.addVertex(m, (float) ring[k].x, (float) ring[k].y, (float) ring[k].z)
                                .setColor(L[1], L[2], L[3], alpha);
                    }
                }
            }
        }
        // Non-lite only: 14 bright streaks, each at a fixed angle and radial fraction `rr` inside
        // the cone. Each slides along the axis with its own phase and is up to 18 blocks long, cut
        // off at `travel`.
        for (int i = 0; i < (lite ? 0 : 14); i++) {
            float a = i * 2.399f;
            float rr = (float) ((i * 0.37) % 1.0);
            float f2 = (ft * 0.08f + i * 0.29f) % 1.0f;
            double p0 = travel * f2;
            double p1 = Math.min(travel, p0 + 18.0);
            double r0 = (coreN + (coreMid - coreN) * p0 / dist) * rr;
            double r1 = (coreN + (coreMid - coreN) * p1 / dist) * rr;
            Vec3 d = right.scale(Mth.cos(a)).add(up.scale(Mth.sin(a)));
            RibbonDraw.ribbon(vc, m,
                    localEye.add(axis.scale(p0)).add(d.scale(r0)),
                    localEye.add(axis.scale(p1)).add(d.scale(r1)),
                    0.6f, 1f, 0.98f, 0.8f, 0.7f * decay);
        }
    }

    private static void beam(VisionEntity entity, float partialTick,
                             PoseStack pose, MultiBufferSource buffers) {
        // A negative id means no target. A target the client level can't find also ends the
        // method.
        int id = entity.beamTarget();
        Entity target = id < 0 ? null : entity.level().getEntity(id);
        if (target == null) return;

        float sc = entity.getScale();
        Vec3 pos = entity.getPosition(partialTick);
        Vec3 look = entity.getViewVector(partialTick);
        // The beam starts 0.12 × scale above eye height and 0.3 × scale along the look vector,
        // relative to the entity. It aims at 55% of the target's height.
        Vec3 eye = new Vec3(0, entity.getEyeHeight() + 0.12 * sc, 0)
                .add(look.scale(0.3 * sc));
        Vec3 chest = target.getPosition(partialTick)
                .add(0, target.getBbHeight() * 0.55, 0);

        Vec3 to = chest.subtract(pos);
        // `intercept` works in world coordinates, so the entity position is added to both ends. A
        // hit shortens `to` to the cut point, back in local space.
        BeamCut.Cut cut = BeamCut.intercept(entity.level(),
                eye.add(pos), to.add(pos), entity);
        if (cut != null) to = cut.point().subtract(pos);

        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        float ft = entity.tickCount + partialTick;
        float pulse = 1.0f + 0.15f * Mth.sin(ft * 1.4f);
        // Above scale 1.5, widths use 0.22 × scale; otherwise they are unscaled.
        float sz = sc > 1.5f ? sc * 0.22f : 1.0f;
        float[] deep = entity.deep();
        float[] hot = entity.hot();
        boolean lite = LowPerf.on();
        if (lite) {
            RibbonDraw.ribbon(vc, pose.last().pose(), eye, to, 0.16f * sz,
                    hot[0], hot[1], hot[2], 0.95f);
        } else {
            RibbonDraw.ribbon(vc, pose.last().pose(), eye, to, 0.28f * pulse * sz,
                    deep[0], deep[1], deep[2], 0.45f);
            RibbonDraw.ribbon(vc, pose.last().pose(), eye, to, 0.11f * pulse * sz,
                    hot[0], hot[1], hot[2], 0.95f);
        }

        // On a scatter cut, four rays fan out from the hit point. Seeding with the entity id keeps
        // each entity's pattern distinct. Ray lengths alternate between 2.5 and 3.7, times `sz`
        // when `sz` exceeds 1.
        if (cut != null && cut.kind() == BeamCut.Kind.SCATTER) {
            Vec3 dir = to.subtract(eye);
            Vec3[] rays = BeamCut.scatter(dir,
                    entity.getId() * 37L, 4, ft);
            for (int i = 0; i < rays.length; i++) {
                Vec3 tip = to.add(rays[i].scale((2.5 + (i % 2) * 1.2) * Math.max(1f, sz)));
                if (lite) {
                    RibbonDraw.ribbon(vc, pose.last().pose(), to, tip, 0.06f * sz,
                            hot[0], hot[1], hot[2], 0.9f);
                } else {
                    RibbonDraw.ribbon(vc, pose.last().pose(), to, tip, 0.1f * pulse * sz,
                            deep[0], deep[1], deep[2], 0.4f);
                    RibbonDraw.ribbon(vc, pose.last().pose(), to, tip, 0.04f * pulse * sz,
                            hot[0], hot[1], hot[2], 0.9f);
                }
            }
        }
    }

    /**
     * Draws a two-tone glowing spark fixed to the forehead and turned to face the camera. Its size
     * and alpha depend on the fight stage.
     */
    private static final class StoneLayer
            extends RenderLayer<VisionEntity, PlayerModel<VisionEntity>> {

        StoneLayer(RenderLayerParent<VisionEntity, PlayerModel<VisionEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                           VisionEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float age, float netHeadYaw, float headPitch) {
            // The spark hides in human form, after death tick 12, and from fall tick 25, the same
            // tick the model drops to sitting.
            if (entity.human() || entity.deathTime > 12) return;
            if (entity.fallen() && entity.fallTicks() >= 25) return;

            float size = 0.18f;
            float alpha = 0.8f;
            // Only the pause stage reads `pauseTicks`; elsewhere -1 sends control to the charge,
            // blast, charging and third-stage checks, in that order. If none applies, size stays
            // 0.18 and alpha stays 0.8.
            int pt = entity.stage() == VisionEntity.STAGE_PAUSE ? entity.pauseTicks() : -1;
            if (pt >= 0) {
                // pause: ramp into a steady spark

                float k = Mth.clamp((pt + partialTick - 70f) / 60f, 0f, 1f);
                // `k` stays 0 for 70 ticks, then reaches 1 at tick 130, taking size from 0.18 to
                // 1.78.
                size = 0.18f + k * 1.6f;
                alpha = 0.8f + 0.2f * k;
            } else {
                float p = entity.ultCharge(partialTick);
                if (p >= 0f) {
                    // charging: swell and pulse faster as the charge grows

                    size = 0.35f + 1.05f * p + (0.05f + 0.1f * p)
                            * Mth.sin(age * (0.4f + 1.6f * p));
                    alpha = 0.85f + 0.15f * p;
                } else if (entity.blastTicks() >= 0) {
                    // blast: shrink as the blast runs out

                    size = 1.0f * Math.max(0.3f, 1f - entity.blastTicks() / 50f);
                    // Blast size drops from 1 and bottoms out at 0.3 from blast tick 35 on (1 -
                    // 35/50).
                    alpha = 1.0f;
                } else if (entity.charging()) {
                    size = 0.5f + 0.15f * Mth.sin(age * 1.6f);
                } else if (entity.stage() == VisionEntity.STAGE_THIRD) {
                    size = entity.variant() == 0 ? 0.3f : 0.38f;
                }
            }

            pose.pushPose();
            // Applying the head's transform makes the spark follow head yaw and pitch. The extra
            // translate moves it up and forward onto the brow.
            getParentModel().head.translateAndRotate(pose);
            pose.translate(0.0f, -0.375f, -0.26875f);
            // Transforming the origin gives the brow's camera-relative position. Popping right
            // after keeps the head transform from reaching later layers.
            Vector3f local = pose.last().pose().transformPosition(new Vector3f());
            pose.popPose();

            // The new stack starts from `local`, which already includes the full transform, then
            // adds the camera rotation so the quad faces the viewer.
            PoseStack billboard = new PoseStack();
            billboard.translate(local.x, local.y, local.z);
            billboard.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(GLOW));

            float sc = entity.getScale();
            boolean lite = LowPerf.on();
            // The spark flickers by ±10%, except in lite mode.
            float flick = lite ? 1.0f : 0.9f + 0.1f * Mth.sin(age * 0.7f);
            float[] deep = entity.deep();
            float[] hot = entity.hot();
            // The outer quad uses the deep colour at 80% alpha. The inner hot core is 45% of that
            // size and is skipped in lite mode.
            FxDraw.quad(vc, billboard.last(), size * sc * flick,
                    new float[] {deep[0], deep[1], deep[2], alpha * 0.8f}, 0xF000F0);
            if (lite) return;
            FxDraw.quad(vc, billboard.last(), size * 0.45f * sc * flick,
                    new float[] {hot[0], hot[1], hot[2], alpha}, 0xF000F0);
        }
    }
}
