package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.chambers.MalekithFight;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Malekith drawn on the player model, blending into his Aether skin, with
 * glowing eyes, wings and the effects of his fight drawn around him.
 */
public class MalekithRenderer extends HumanoidMobRenderer<MalekithEntity, PlayerModel<MalekithEntity>> {

    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/malekith.png");
    private static final ResourceLocation AETHER =
            MelmeLixMod.id("textures/entity/npc/malekith_aether.png");
    private static final ResourceLocation EYES =
            MelmeLixMod.id("textures/entity/npc/malekith_aether_eyes.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation FIELD =
            MelmeLixMod.id("textures/misc/forcefield.png");
    private static final ResourceLocation WING =
            MelmeLixMod.id("textures/entity/malekith_wing.png");

    private static final SkinBlend BLEND =
            new SkinBlend(SKIN, AETHER, MelmeLixMod.id("dynamic/malekith_aether"), 0x141E);

    public MalekithRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        // Glowing eyes, shown only once the Aether skin is mostly blended in.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers,
                               int light, MalekithEntity m, float limbSwing, float limbSwingAmount,
                               float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                // Eyes appear only at a blend of 0.6 or more, matching the threshold above which
                // the body gets the light floor in render.
                if (m.aetherSkin(partialTick) < 0.6F) return;
                getParentModel().renderToBuffer(pose,
                        buffers.getBuffer(RenderType.eyes(EYES)),
                        0xF00000, OverlayTexture.NO_OVERLAY);
            }
        });
        // The wings, grown in as the fight calls for them.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers,
                               int light, MalekithEntity m, float limbSwing, float limbSwingAmount,
                               float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                float grown = m.wings(partialTick);
                // A tiny threshold skips drawing wings that would be only a few pixels wide.
                if (grown <= 0.01F) return;
                pose.pushPose();
                // Attach the wings to the body bone so they follow the torso.
                getParentModel().body.translateAndRotate(pose);
                wings(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(WING)),
                        light, m, ageInTicks, grown);
                pose.popPose();
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(MalekithEntity m) {
        // The texture is picked from the blend at partial tick 0, so it steps per tick, not per
        // frame.
        return BLEND.at(m.aetherSkin(0.0F));
    }

    @Override
    public boolean shouldRender(MalekithEntity m, Frustum frustum,
                                double camX, double camY, double camZ) {
        // From stage 2 on his effects reach far beyond his box, so never cull him.
        return m.stage() >= MalekithEntity.STAGE_PAUSE || super.shouldRender(m, frustum, camX, camY, camZ);
    }

    // ------------------------------------------------------------------
    // The spectacle, all drawn relative to him
    // ------------------------------------------------------------------

    @Override
    public void render(MalekithEntity m, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float t = m.tickCount + partialTick;

        // The body, lowered while kneeling and shaking while he swells.
        if (m.present()) {
            pose.pushPose();
            if (m.kneeling()) {
                pose.translate(0.0F, -0.4F, 0.0F);
            }
            float swell = m.swell(partialTick);
            if (swell > 0.0F) {
                RandomSource r = m.getRandom();
                float sc = 0.05F * swell;
                // Vertical shake is half the horizontal; at full swell each axis moves up to
                // ±0.025 blocks, ±0.0125 vertically.
                pose.translate((r.nextFloat() - 0.5F) * sc, (r.nextFloat() - 0.5F) * sc * 0.5F,
                        (r.nextFloat() - 0.5F) * sc);
            }
            // Keep the Aether skin lit at least to a fixed floor.
            super.render(m, yaw, partialTick, pose, buffers,
                    m.aetherSkin(partialTick) > 0.6F
                            ? Math.max(packedLight & 0xFFFF, 0xA0) | Math.max(packedLight >>> 16, 0xA0) << 16 : packedLight);
            // The pop comes before the glow, column and other effects so the kneel offset and
            // shake do not move them.
            pose.popPose();

            // A red bloom that grows with the swell.
            if (swell > 0.0F) {
                glow(new Vec3(0, 1.0, 0), 0.8F + swell * 1.8F,
                        new float[]{1F, 0.10F, 0.15F, 0.35F + 0.5F * swell}, pose, buffers);
            }
        }

        if (m.touching()) {
            column(m, t, partialTick, pose, buffers);
        }

        // The aura is scaled by his scale so it wraps him at any size, inside its own push and
        // pop.
        if (m.present() && (m.stage() == MalekithEntity.STAGE_AETHER || m.floating())) {
            pose.pushPose();
            float sc = m.getScale();
            pose.scale(sc, sc, sc);
            aura(m, t, pose, buffers);
            pose.popPose();
        }
        if (m.present() && m.shielded()) {
            shield(m, t, pose, buffers);
        }

        burst(m, partialTick, pose, buffers);

        float orb = m.orb();
        if (orb > 0.01F && m.present()) {
            orb(m, orb, t, pose, buffers);
        }

        if (m.stage() == MalekithEntity.STAGE_AETHER && MalekithFight.isChambers(m.level())) {
            hold(m, partialTick, t, pose, buffers);
        }
    }

    // ------------------------------------------------------------------
    // The shared glow sprite
    // ------------------------------------------------------------------

    /** One soft-glow sprite, facing the camera, at an offset from him. */
    private void glow(Vec3 at, float size, float[] rgba, PoseStack pose, MultiBufferSource buffers) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Multiplying by the camera orientation turns the quad to face the viewer wherever he is.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(),
                size, rgba, 0xF000F0);
        pose.popPose();
    }

    // ------------------------------------------------------------------
    // The column
    // ------------------------------------------------------------------

    /** Bolts reaching from the column down to his hand. */
    private void column(MalekithEntity m, float t, float partial, PoseStack pose, MultiBufferSource buffers) {
        // The partial tick passed to render, so the world anchor stays on the pose.
        var at = m.getPosition(partial);
        // The hand: in front of him and a little to one side, at shoulder height.
        float yr = m.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
        // The side vector (-z, x) is perpendicular to forward; scaling it by -0.35 puts the hand
        // 0.35 to one side, 0.85 ahead and 1.4 up.
        Vec3 to = fwd.scale(0.85).add(new Vec3(-fwd.z, 0, fwd.x).scale(-0.35)).add(0, 1.4, 0);
        VertexConsumer arcs = buffers.getBuffer(RenderType.lightning());
        // Six bolts, or every other one on low performance.
        for (int i = 0; i < 6; i += LowPerf.on() ? 2 : 1) {
            // The start height cycles through 67 to 76.5 over time, offset per bolt so the bolts
            // do not move in step.
            float y = 67 + ((i * 1.7F + t * 0.07F) % 9.5F);
            float z = Mth.sin(i * 2.3F + t * 0.05F) * 1.5F;
            // The bolts start at fixed world coordinates, so subtracting his position turns them
            // into offsets in his pose space.
            Vec3 from = new Vec3(2.05, y, z)
                    .subtract(at);
            RibbonDraw.tendril(arcs, pose.last().pose(), from, to,
                    0.07F, t + i * 5, 1.0F, 0.08F, 0.15F, 0.75F);
        }
        // A glow where the bolts land.
        glow(to, 0.55F + 0.1F * Mth.sin(t * 0.7F),
                new float[]{1F, 0.15F, 0.20F, 0.9F}, pose, buffers);
    }

    /** Red ribbons spiralling up around him, with a soft glow over them. */
    private void aura(MalekithEntity m, float t, PoseStack pose, MultiBufferSource buffers) {
        boolean low = LowPerf.on();
        VertexConsumer arcs = buffers.getBuffer(RenderType.lightning());
        for (int i = 0; i < (low ? 2 : 4); i++) {
            // Every other strand turns the opposite way.
            float spin = t * 0.12F * (i % 2 == 0 ? 1 : -1) + i * 1.6F;
            Vec3 prev = null;
            for (int k = 0; k <= 10; k++) {
                float a = spin + k * 0.45F;
                float y = 0.1F + k * 0.2F;
                float r = 0.75F + 0.12F * Mth.sin(t * 0.2F + k);
                Vec3 p = new Vec3(Mth.cos(a) * r, y, Mth.sin(a) * r);
                if (prev != null) {
                    RibbonDraw.ribbon(arcs, pose.last().pose(), prev, p, 0.035F, 1.0F, 0.1F, 0.15F,
                            0.55F * Mth.sin(k / 10.0F * Mth.PI));
                }
                prev = p;
            }
        }
        if (!low) {
            glow(new Vec3(0, 1.0, 0), 1.6F + 0.15F * Mth.sin(t * 0.15F),
                    new float[]{0.85F, 0.05F, 0.1F, 0.35F}, pose, buffers);
        }
    }

    /** Tendrils from his hand to the grabbed entity: a thin one or a heavy burst. */
    private void burst(MalekithEntity m, float partial, PoseStack pose, MultiBufferSource buffers) {
        int id = m.grabbed();
        // A negative id means nothing is grabbed; the lookup can still return null if the entity
        // is gone on this client.
        Entity at = id < 0 ? null : m.level().getEntity(id);
        if (at != null && m.pulse() != MalekithEntity.PULSE_NONE) {
            Vec3 origin = m.getPosition(partial);
            // The target is aimed at mid-height of its box, relative to his interpolated position.
            Vec3 to = at.getPosition(partial).add(0, at.getBbHeight() * 0.5, 0).subtract(origin);
            float yr = m.yBodyRot * Mth.DEG_TO_RAD;
            float sc = m.getScale();
            Vec3 hand = new Vec3(-Mth.sin(yr) * 0.8 * sc, 1.4 * sc, Mth.cos(yr) * 0.8 * sc);
            VertexConsumer arcs = buffers.getBuffer(RenderType.lightning());
            float t = m.tickCount + partial;
            if (m.pulse() == MalekithEntity.PULSE_GATHER) {
                RibbonDraw.tendril(arcs, pose.last().pose(), hand, to,
                        0.03F, t, 1.0F, 0.1F, 0.15F, 0.35F);
                glow(hand, 0.35F + 0.1F * Mth.sin(t * 1.3F),
                        new float[]{1F, 0.15F, 0.20F, 0.9F}, pose, buffers);
            } else {
                int n = LowPerf.on() ? 1 : 3;
                for (int i = 0; i < n; i++) {
                    // Each extra strand is thinner, 0.16 down to 0.08, lighter in colour and
                    // offset in time by 4 ticks so they do not overlap exactly.
                    RibbonDraw.tendril(arcs, pose.last().pose(), hand, to,
                            0.16F - i * 0.04F, t + i * 4, 1.0F, 0.12F + i * 0.2F, 0.18F + i * 0.2F, 0.85F);
                }
                glow(to, 1.1F, new float[]{1F, 0.2F, 0.2F, 0.8F}, pose, buffers);
            }
        }
    }

    /** The orb: layered glows, a white pulse near full charge, and arcs around it. */
    private void orb(MalekithEntity m, float size, float t, PoseStack pose, MultiBufferSource buffers) {
        Vec3 at = MalekithEntity.orbOffset(size, m.getScale());
        boolean channel = m.channeling();
        float flick = channel ? 0.9F + 0.1F * Mth.sin(t * (1.0F + size)) : 1.0F + 0.05F * Mth.sin(t * 0.4F);
        float r = 0.55F * size * flick;
        boolean low = LowPerf.on();
        if (!low) {
            glow(at, r * 2.6F, new float[]{0.8F, 0.03F, 0.08F, 0.75F}, pose, buffers);
        }
        glow(at, r * 1.5F, new float[]{1F, 0.12F, 0.15F, 0.9F}, pose, buffers);
        glow(at, r * 0.7F, new float[]{1F, 0.6F, 0.55F, 1F}, pose, buffers);
        float charge = channel ? m.charge() : 0.0F;
        if (charge > 0.65F) {
            // Pulses faster and brighter over the last stretch of the charge.
            float k = (charge - 0.65F) / 0.35F;
            float pulse = 0.5F + 0.5F * Mth.sin(t * (0.35F + k * 1.1F));
            glow(at, r * (0.6F + 0.9F * pulse * k),
                    new float[]{1F, 1F, 1F, 0.85F * k * pulse}, pose, buffers);
        }
        VertexConsumer arcs = buffers.getBuffer(RenderType.lightning());
        // On low performance no orbiting arcs are drawn; channelling raises them from 4 to 7.
        int n = low ? 0 : channel ? 7 : 4;
        for (int i = 0; i < n; i++) {
            float a = t * 0.35F + i * 1.9F;
            Vec3 out = at.add(Mth.cos(a) * r * 1.3F, Mth.sin(a * 1.3F) * r * 1.1F, Mth.sin(a) * r * 1.3F);
            RibbonDraw.tendril(arcs, pose.last().pose(), at, out,
                    0.04F * size, t + i * 5, 1.0F, 0.15F, 0.2F, 0.8F);
        }
        if (channel) {
            // Feed the orb from above his head while channelling.
            Vec3 hand = new Vec3(0, 2.3 * m.getScale(), 0);
            for (int i = 0; i < (low ? 1 : 3); i++) {
                RibbonDraw.tendril(arcs, pose.last().pose(), hand, at,
                        0.08F, t * 1.4F + i * 6, 1.0F, 0.12F, 0.18F, 0.8F);
            }
        }
    }

    /** Two jointed wings on his back, posed by what he is doing. */
    private static void wings(PoseStack pose, VertexConsumer vc, int light, MalekithEntity m, float age, float grown) {
        boolean beating = m.stage() == MalekithEntity.STAGE_AETHER && !m.stunned() && !m.channeling();
        float beat = Mth.sin(age * 0.12F);
        float trail = Mth.sin(age * 0.12F - 0.8F);
        // Channelling takes priority over stunned, then beating, then a folded rest pose.
        float spread = m.channeling() ? 0.15F : m.stunned() ? -0.55F : beating ? 0.1F + 0.55F * beat : -0.3F;
        float tip = m.channeling() ? 0.1F : m.stunned() ? -0.5F : beating ? 0.35F * trail : -0.6F;
        // Half-grown wings stay swept back.
        float sweep = (m.channeling() ? 0.25F : 0.55F) + (1.0F - grown) * 1.0F;
        float span = 0.95F * grown;
        float h = 1.05F * grown;
        // side takes only -1 and 1, mirroring the translation and rotations for each wing.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * 0.12F, 0.18F, 0.14F);
            pose.mulPose(Axis.YP.rotation(side * sweep));
            pose.mulPose(Axis.ZP.rotation(-side * spread));
            panel(pose.last(), vc, light, side, span, h, 0.0F, 0.5F);
            // The outer panel is jointed at the inner panel's tip, so the tip rotation bends it
            // about that joint.
            pose.translate(side * span, 0.0F, 0.0F);
            pose.mulPose(Axis.ZP.rotation(-side * tip));
            panel(pose.last(), vc, light, side, span, h, 0.5F, 1.0F);
            pose.popPose();
        }
    }

    /** One flat wing section, textured with the given slice of the wing texture. */
    private static void panel(PoseStack.Pose p, VertexConsumer vc, int light, int side, float span, float h,
                              float u0, float u1) {
        float x1 = side * span;
        // Corners go counter-clockwise from bottom-left, with u0..u1 picking this panel's half of
        // the wing texture.
        float[][] q = {{0, -h / 2, u0, 0}, {x1, -h / 2, u1, 0}, {x1, h / 2, u1, 1}, {0, h / 2, u0, 1}};
        for (int k : new int[]{0, 1, 2, 3}) {
            FxDraw.vertex(vc, p, q[k][0], q[k][1], 0.0F, q[k][2], q[k][3], 1.0F, 1.0F, 1.0F, 1.0F, light);
        }
    }

    /** The shield: a sphere around him. */
    private void shield(MalekithEntity m, float t, PoseStack pose, MultiBufferSource buffers) {
        float sc = m.getScale();
        float r = 1.25F * sc;
        pose.pushPose();
        // The sphere is centred a little under his mid-height, scaled with him.
        pose.translate(0, 0.95F * sc, 0);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(FIELD));
        PoseStack.Pose e = pose.last();
        // Each quad is emitted in both windings so it shows from inside and out.
        boolean low = LowPerf.on();
        int lat = low ? 8 : 12, lon = low ? 16 : 24;
        float a = low ? 0.5F : 0.45F + 0.1F * Mth.sin(t * 0.2F);
        for (int i = 0; i < lat; i++) {
            // Latitude runs from -π/2 to π/2, so the first and last rows meet at the poles.
            float t0 = Mth.PI * i / lat - Mth.HALF_PI;
            float t1 = Mth.PI * (i + 1) / lat - Mth.HALF_PI;
            for (int j = 0; j < lon; j++) {
                float p0 = Mth.TWO_PI * j / lon;
                float p1 = Mth.TWO_PI * (j + 1) / lon;
                float[][] q = {{t0, p0}, {t0, p1}, {t1, p1}, {t1, p0}};
                // Index order 0..3 then 3..0 emits the same quad with reversed winding, so the
                // sphere is visible from inside as well as outside.
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                    float th = q[k][0], ph = q[k][1];
                    float x = Mth.cos(th) * Mth.cos(ph) * r;
                    float y = Mth.sin(th) * r;
                    float z = Mth.cos(th) * Mth.sin(ph) * r;
                    FxDraw.vertex(vc, e, x, y, z,
                            ph * 2 + t * 0.010F, th * 2 - t * 0.015F,
                            1.0F, 0.15F, 0.18F, a, 0xF000F0);
                }
            }
        }
        pose.popPose();
    }

    /**
     * The wall around the arena centre, faded in as the camera nears its edge
     * and drawn only on the side facing the camera.
     */
    private void hold(MalekithEntity m, float partial, float t, PoseStack pose, MultiBufferSource buffers) {
        var cam0 = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double near = Math.hypot(cam0.x - MalekithFight.CENTRE.x, cam0.z - MalekithFight.CENTRE.z);
        // Press is 0 until the camera is 16 blocks from the centre and climbs to 1 at 23, the wall
        // radius; at 19.5 blocks it is 0.5.
        float press = Mth.clamp((float) (1.0 - (23.0 - near)
                / 7.0), 0.0F, 1.0F);
        if (press <= 0.02F) return;
        // The wall stands at the arena centre, drawn relative to him.
        Vec3 anchor = new Vec3(MalekithFight.CENTRE.x, 61.0,
                MalekithFight.CENTRE.z);
        // The wall is drawn in his pose space, so its fixed world anchor is shifted by his
        // interpolated position; using another partial tick here would make the wall jitter
        // against the world.
        Vec3 off = anchor.subtract(m.getPosition(partial));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(FIELD));
        PoseStack.Pose e = pose.last();
        float r = 23.0F;
        float hgt = 34.0F;
        int segs = LowPerf.on() ? 48 : 96;
        // Only the segments within 70 degrees of the camera's bearing are drawn.
        float bearing = (float) Math.atan2(cam0.z - MalekithFight.CENTRE.z,
                cam0.x - MalekithFight.CENTRE.x);
        for (int s = 0; s < segs; s++) {
            float a0 = s * Mth.TWO_PI / segs, a1 = (s + 1) * Mth.TWO_PI / segs;
            // The angle off the camera's bearing is wrapped to -180..180 degrees before abs, so a
            // segment just past 0 and a bearing just under 2π still count as close together.
            float off0 = Math.abs(Mth.wrapDegrees((a0 - bearing) * Mth.RAD_TO_DEG));
            if (off0 > 70) continue;
            // Fade falls linearly from the full press at the bearing to zero at 70 degrees off,
            // capped at 0.55 alpha; 35 degrees off at full press gives 0.275.
            float fade = press * (1.0F - off0 / 70.0F) * 0.55F;
            // The texture scrolls slowly along and up the wall.
            float u0 = s * 12.0F / segs + t * 0.004F, u1 = (s + 1) * 12.0F / segs + t * 0.004F, v = t * 0.006F;
            float[][] wall = {
                    {Mth.cos(a0) * r, 0, Mth.sin(a0) * r, u0, v + 4},
                    {Mth.cos(a1) * r, 0, Mth.sin(a1) * r, u1, v + 4},
                    {Mth.cos(a1) * r, hgt, Mth.sin(a1) * r, u1, v},
                    {Mth.cos(a0) * r, hgt, Mth.sin(a0) * r, u0, v}};
            // Each segment is emitted in both windings so the wall shows from inside the arena and
            // out.
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                float[] p = wall[k];
                FxDraw.vertex(vc, e, (float) off.x + p[0], (float) off.y + p[1], (float) off.z + p[2],
                        p[3], p[4], 1.0F, 0.15F, 0.18F, fade, 0xF000F0);
            }
        }
    }

}
