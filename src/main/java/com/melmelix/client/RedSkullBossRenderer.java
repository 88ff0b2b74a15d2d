package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.container.ContainerKind;
import com.melmelix.hydra.RedSkullBoss;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Red Skull boss: a face blended from the human skin into the
 * skull, the suitcase, the Tesseract, electricity, the ultimate, the beam
 * to his target and the rift.
 */
public class RedSkullBossRenderer extends HumanoidMobRenderer<RedSkullBoss, PlayerModel<RedSkullBoss>> {

    private static final ResourceLocation HUMAN =
            MelmeLixMod.id("textures/entity/npc/schmidt.png");
    private static final ResourceLocation SKULL =
            MelmeLixMod.id("textures/entity/npc/red_skull_boss.png");
    private static final ResourceLocation CASE =
            MelmeLixMod.id("textures/entity/suitcase.png");
    private static final ResourceLocation RIFT =
            MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/rift_swirl.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    // Blends the human skin into the skull texture.
    private static final SkinBlend FACE = new SkinBlend(HUMAN, SKULL,
            MelmeLixMod.id("dynamic/red_skull_face"), 4242L);

    private final ContainerRenderer containers;

    private float presence = 1.0F;

    public RedSkullBossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.containers = new ContainerRenderer(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(RedSkullBoss e) {
        return FACE.at(e.skull(0.0F));
    }

    @Override
    public boolean shouldRender(RedSkullBoss e, Frustum frustum, double x, double y, double z) {
        // The rift and the ultimate reach well beyond the body.
        return e.rift(0.0F) > 0.0F || e.tesseractOut() || super.shouldRender(e, frustum, x, y, z);
    }

    @Override
    protected RenderType getRenderType(RedSkullBoss e, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Partly present: draw the body translucent.
        if (presence < 1.0F) {
            return RenderType.entityTranslucent(getTextureLocation(e));
        }
        return super.getRenderType(e, bodyVisible, translucent, glowing);
    }

    @Override
    public void render(RedSkullBoss e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The presence is cached on the renderer because getRenderType takes no partial tick; it
        // must be set before super.render so the body picks translucent or opaque for this frame.
        this.presence = e.presence(pt);
        float age = e.phaseTicks() + pt;
        float t = e.tickCount + pt;

        if (presence > 0.0F) {
            // The push and pop keep the kneeling drop off everything drawn after the body, which
            // is placed from points already worked out relative to the boss.
            pose.pushPose();
            // This drop must match the one in handPoint, or the cube, beam and electricity drawn
            // at the hands would float above a kneeling body.
            if (e.kneeling()) pose.translate(0.0F, -0.4F, 0.0F);
            // A body fading in or out goes through FadedBuffer with the presence as its factor; at
            // full presence the buffers pass straight through.
            MultiBufferSource body = presence < 1.0F ? new FadedBuffer(buffers, presence) : buffers;
            super.render(e, yaw, pt, pose, body, light);
            pose.popPose();

            Vec3 leftHand = handPoint(e, pt, HumanoidArm.LEFT, 0.85F);
            Vec3 rightHand = handPoint(e, pt, HumanoidArm.RIGHT, 0.85F);

            if (e.stage() == RedSkullBoss.STAGE_CASE) {
                suitcase(e, age, pt, pose, buffers, light);
                if (e.holdsTesseract() && age >= 55.0F) {
                    // Passed from the left hand up over the right, shrinking.
                    float k = Mth.clamp((age - 55.0F) / 20.0F, 0.0F, 1.0F);
                    // Smoothstep eases the hand-over: at k of 0.5 it gives 0.5, at 0.25 about
                    // 0.16, with zero speed at both ends.
                    float eased = k * k * (3.0F - 2.0F * k);
                    Vec3 from = leftHand;
                    Vec3 to = rightHand.add(0.0, 0.35, 0.0);
                    // The cube shrinks from 0.9 to 0.5 over the twenty ticks, following the raw k
                    // and not the eased one.
                    cube(from.lerp(to, eased), 0.9F - 0.4F * k, t, pose, buffers);
                } else if (e.holdsTesseract()) {
                    cube(leftHand, 0.9F, t, pose, buffers);
                }
            } else if (e.holdsTesseract()) {
                // Lifted a little while raising; shakes as the raise goes on.
                Vec3 cubePos = e.raising() ? leftHand.add(0.0, 0.2, 0.0) : leftHand;
                if (e.raising() && age >= 80.0F) {
                    float charge = Mth.clamp((age - 80.0F) / 80.0F, 0.0F, 1.0F);
                    float shake = 0.03F + 0.10F * charge;
                    // Seeded from the frame time times three, the jitter holds steady within a
                    // third of a tick and then jumps, so the shake looks the same for every draw
                    // in that window.
                    RandomSource jitter = RandomSource.create((long) (t * 3.0F));
                    cubePos = cubePos.add(
                            (jitter.nextFloat() - 0.5) * shake,
                            (jitter.nextFloat() - 0.5) * shake,
                            (jitter.nextFloat() - 0.5) * shake);
                }
                cube(cubePos, 0.9F, t, pose, buffers);
                // Electricity crackles from the cube late in the raise.
                if (e.raising() && age >= 90.0F) {
                    // This reads the age past ninety over forty ticks, floored at 0.2 so the first
                    // arcs are visible; at age 110 it gives 0.5.
                    float madness = Mth.clamp((age - 80.0F - 10.0F) / 40.0F, 0.2F, 1.0F);
                    electricity(e, cubePos, t, pose, buffers, madness);
                }
            }
            // Stage 4: a fading burst of electricity around the body.
            if (e.stage() == RedSkullBoss.STAGE_FALLEN && age >= 175.0F && age < 205.0F) {
                // The burst is anchored to the centre of the block he stands in, relative to the
                // interpolated position, so it stays put while he moves within the block.
                Vec3 hang = Vec3.atBottomCenterOf(e.blockPosition())
                        .subtract(e.getPosition(pt))
                        .add(0.0, 1.2, 0.0);
                // Over the thirty-tick window the intensity falls linearly from 1 to 0; at age 190
                // it is 0.5.
                float madness = 1.0F - (age - 175.0F) / 30.0F;
                electricity(e, hang, t, pose, buffers, madness);
            }

            if (e.tesseractOut()) {
                ultimate(e, age, t, pt, rightHand, pose, buffers);
            } else if (e.hasCannon() && e.stage() == RedSkullBoss.STAGE_CANNON) {
                // Pulsing glow over the right hand while the cannon is out.
                glow(rightHand.add(0.0, 0.35, 0.0), 0.35F + 0.05F * Mth.sin(t * 0.5F),
                        new float[]{0.4F, 0.75F, 1.0F, 0.7F}, pose, buffers);
            }

            beam(e, pt, rightHand, pose, buffers);
        }

        float rift = e.rift(pt);
        if (rift > 0.0F) rift(e, rift, age, t, pt, pose, buffers);
    }

    /**
     * The ultimate: the cube flies from his hand into place and swells as it
     * charges, with arcs drawn into it and tethers to each held entity; once
     * the beam fires, layered beams run from the cube to each of them and fade.
     */
    private void ultimate(RedSkullBoss e, float age, float t, float pt,
                          Vec3 rightHand, PoseStack pose, MultiBufferSource buffers) {
        int ult = e.ultTicks();
        int beam = e.ultBeamTicks();
        // Full power once the beam fires.
        float charge = beam >= 0 ? 1.0F : Math.max(0.0F, e.ultCharge(pt));
        Vec3 center = e.ultCubeOffset(pt);
        Vec3 cubePos = center;
        float scale = 0.9F + 0.9F * charge;

        // For the first sixteen ultimate ticks the flight overrides both position and scale; after
        // that the cube stays at its centre offset and scales with the charge.
        if (ult >= 0 && ult + pt < 16.0F) {
            // Flies from the hand into place, swelling as it comes.
            float k = Mth.clamp((ult + pt) / 16.0F, 0.0F, 1.0F);
            k = k * k * (3.0F - 2.0F * k);
            cubePos = rightHand.add(0.0, 0.35, 0.0).lerp(center, k);
            scale = 0.5F + 0.4F * k;
        }

        // The fade holds at full for ten beam ticks, then drops to zero over thirty; at beam tick
        // 25 it is 0.5.
        float fade = beam < 0 ? 1.0F : 1.0F - Mth.clamp((beam + pt - 10.0F) / 30.0F, 0.0F, 1.0F);
        // Low-performance mode: no flicker and fewer layers.
        boolean gravity = LowPerf.on();
        float flicker = gravity ? 1.0F : 0.85F + 0.15F * Mth.sin(t * (0.3F + charge * 0.9F));
        if (charge > 0.85F && beam < 0) {
            // Shakes near full charge.
            RandomSource jitter = RandomSource.create((long) (t * 3.0F));
            // Shake ramps from zero at 0.85 charge up to 0.08 at full charge and stops once the
            // beam fires.
            float shake = 0.08F * (charge - 0.85F) / 0.15F;
            cubePos = cubePos.add(
                    (jitter.nextFloat() - 0.5) * shake,
                    (jitter.nextFloat() - 0.5) * shake,
                    (jitter.nextFloat() - 0.5) * shake);
        }
        cube(cubePos, scale, t, pose, buffers);

        // A soft aura plus a brighter inner glow at the cube's position.
        glow(cubePos, (0.8F + 2.6F * charge) * flicker,
                new float[]{0.35F, 0.7F, 1.0F, (0.3F + 0.5F * charge) * fade}, pose, buffers);
        if (!gravity) {
            glow(cubePos, (0.4F + 1.0F * charge) * flicker,
                    new float[]{0.75F, 0.92F, 1.0F, (0.4F + 0.5F * charge) * fade}, pose, buffers);
        }

        Matrix4f mtx = pose.last().pose();
        Vec3 bossPos = e.getPosition(pt);

        // Arcs drawn in toward the cube from random points around it.
        if (ult >= 16) {
            VertexConsumer bolt = buffers.getBuffer(RenderType.lightning());
            // Seeded per quarter-tick block and per entity id, so the swarm redraws every four
            // ticks and two bosses never share a pattern.
            RandomSource sr = RandomSource.create(31L * (long) (t / 4.0F) + e.getId());
            int swarmSize = gravity ? 1 + (int) (charge * 2.0F) : 3 + (int) (charge * 6.0F);
            for (int i = 0; i < swarmSize; i++) {
                double a = sr.nextDouble() * Math.PI * 2.0;
                // The tilt is biased upward, from about minus 0.36 to 0.84 radians, so most arcs
                // come from above the cube.
                double tilt = (sr.nextDouble() - 0.3) * 1.2;
                double rr = 3.0 + sr.nextDouble() * 3.5;
                Vec3 spot = cubePos.add(Math.cos(a) * Math.cos(tilt) * rr,
                        Math.sin(tilt) * rr,
                        Math.sin(a) * Math.cos(tilt) * rr);
                RibbonDraw.tendril(bolt, mtx, spot, cubePos, 0.035F + 0.03F * charge,
                        t + i * 7, 0.45F, 0.78F, 1.0F, 0.35F + 0.4F * charge);
            }
        }

        // Held ids whose entity is no longer loaded on the client are skipped, not drawn at the
        // origin.
        for (int id : e.ultHeld()) {
            Entity victim = e.level().getEntity(id);
            if (victim == null) continue;
            // Target points are moved into the boss's local space, since the pose stack is centred
            // on him.
            Vec3 victimPos = victim.getPosition(pt)
                    .add(0.0, victim.getBbHeight() * 0.55, 0.0)
                    .subtract(bossPos);
            VertexConsumer bolt = buffers.getBuffer(RenderType.lightning());
            if (beam < 0 && ult >= 16) {
                // Charging: a thin tether from the cube to the held entity.
                RibbonDraw.tendril(bolt, mtx, cubePos, victimPos, 0.025F,
                        t + id, 0.5F, 0.8F, 1.0F, 0.45F);
                glow(victimPos, 0.6F,
                        new float[]{0.35F, 0.7F, 1.0F, 0.35F}, pose, buffers);
            } else if (beam >= 0) {
                // The beams widen over the first six beam ticks, so they never pop in at full
                // width.
                float grow = Mth.clamp((beam + pt) / 6.0F, 0.0F, 1.0F);
                float w = grow * fade * (gravity ? 1.0F : 0.9F + 0.1F * Mth.sin(t * 1.4F));
                if (gravity) {
                    RibbonDraw.ribbon(bolt, mtx, cubePos, victimPos, 0.7F * w, 0.55F, 0.85F, 1.0F, 0.85F * fade);
                    glow(victimPos, 1.6F * w,
                            new float[]{0.45F, 0.8F, 1.0F, 0.8F * fade}, pose, buffers);
                } else {
                    RibbonDraw.ribbon(bolt, mtx, cubePos, victimPos, 1.0F * w, 0.25F, 0.55F, 1.0F, 0.45F * fade);
                    RibbonDraw.ribbon(bolt, mtx, cubePos, victimPos, 0.5F * w, 0.55F, 0.85F, 1.0F, 0.75F * fade);
                    RibbonDraw.ribbon(bolt, mtx, cubePos, victimPos, 0.2F * w, 1.0F, 1.0F, 1.0F, fade);
                    glow(victimPos, 1.6F * w,
                            new float[]{0.45F, 0.8F, 1.0F, 0.8F * fade}, pose, buffers);
                }
            }
        }
    }

    /**
     * Point down an arm, relative to the boss, following the player model's
     * own transform: body yaw, the model's flip, the kneeling drop and the
     * hand offset.
     */
    private Vec3 handPoint(RedSkullBoss e, float pt, HumanoidArm arm, float reach) {
        PoseStack modelPose = new PoseStack();
        if (e.kneeling()) modelPose.translate(0.0F, -0.4F, 0.0F);
        float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        // These steps copy the living-entity renderer's own model transform, so hand points land
        // where the drawn arms are; changing one side without the other splits them apart.
        modelPose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        modelPose.scale(-1.0F, -1.0F, 1.0F);
        // The offset matches the standard model translation after the flip, putting the model
        // origin at head height rather than the feet.
        modelPose.translate(0.0F, -1.501F, 0.0F);
        this.getModel().translateToHand(arm, modelPose);
        Vector3f tip = modelPose.last().pose()
                .transformPosition(new Vector3f(arm == HumanoidArm.LEFT ? 0.0625F : -0.0625F,
                        reach, -0.08F));
        return new Vec3(tip.x, tip.y, tip.z);
    }

    /**
     * Jagged electric arcs from the given point and around the body.
     */
    private void electricity(RedSkullBoss e, Vec3 origin, float t,
                             PoseStack pose, MultiBufferSource buffers, float intensity) {
        boolean gravity = LowPerf.on();
        // Re-seeded every few frames so the arcs flicker rather than stick.
        RandomSource rand = RandomSource.create(7919L * (long) (t / (gravity ? 6 : 2)) + e.getId());
        VertexConsumer bolt = buffers.getBuffer(RenderType.lightning());
        Matrix4f mtx = pose.last().pose();

        int arcs = gravity ? 1 + (int) (intensity * 2.0F) : 2 + (int) (intensity * 5.0F);
        for (int i = 0; i < arcs; i++) {
            // Arc end points are local to the boss (origin is relative to him).
            Vec3 end = new Vec3(
                    (rand.nextFloat() - 0.5) * 0.9,
                    0.1 + rand.nextFloat() * 1.9,
                    (rand.nextFloat() - 0.5) * 0.9);
            // About sixty percent of arcs start at the given origin, and the rest at a random spot
            // on the body.
            Vec3 start = rand.nextFloat() < 0.6F ? origin
                    : new Vec3((rand.nextFloat() - 0.5) * 0.9,
                               rand.nextFloat() * 2.0,
                               (rand.nextFloat() - 0.5) * 0.9);
            Vec3 prev = start;
            int steps = 5;
            for (int s = 1; s <= steps; s++) {
                // The last step always lands exactly on the end point; the in-between points are
                // bent from the straight line by up to 0.175 on each axis.
                Vec3 next = s == steps ? end
                        : start.lerp(end, (double) s / steps).add(
                                (rand.nextFloat() - 0.5) * 0.35,
                                (rand.nextFloat() - 0.5) * 0.35,
                                (rand.nextFloat() - 0.5) * 0.35);
                if (gravity) {
                    // One ribbon per segment in low-performance mode.
                    RibbonDraw.ribbon(bolt, mtx, prev, next, 0.03F,
                            0.75F, 0.9F, 1.0F, 0.9F * intensity);
                } else {
                    RibbonDraw.ribbon(bolt, mtx, prev, next, 0.05F,
                            0.55F, 0.8F, 1.0F, 0.75F * intensity);
                    RibbonDraw.ribbon(bolt, mtx, prev, next, 0.018F,
                            1.0F, 1.0F, 1.0F, 0.95F * intensity);
                }
                prev = next;
            }
        }
    }

    private void cube(Vec3 pos, float scale, float angle, PoseStack pose, MultiBufferSource buffers) {
        pose.pushPose();
        pose.translate(pos.x, pos.y, pos.z);
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(angle * 2.0F));
        // The cube is drawn fully bright whatever the light level.
        containers.drawArtifact(ContainerKind.TESSERACT, pose, buffers, 0xF000F0, -1.0F, angle);
        pose.popPose();

        if (!LowPerf.on()) {
            glow(pos, 0.5F * scale, new float[]{0.35F, 0.7F, 1.0F, 0.45F}, pose, buffers);
        }
    }

    /** Camera-facing additive glow quad, local-space. */
    private void glow(Vec3 pos, float size, float[] rgba, PoseStack pose, MultiBufferSource buffers) {
        pose.pushPose();
        pose.translate(pos.x, pos.y, pos.z);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(glow, pose.last(), size, rgba, 0xF000F0);
        pose.popPose();
    }

    /**
     * The suitcase on the ground in front of him from tick 10 to 96, its lid
     * swinging open from tick 20.
     */
    private void suitcase(RedSkullBoss e, float age, float pt,
                          PoseStack pose, MultiBufferSource buffers, int light) {
        // Outside ticks 10 to 96 nothing is drawn, the lid light included.
        if (age < 10.0F || age > 96.0F) return;

        float yawRad = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;

        // The lid opens over fourteen ticks from tick 20, reaching about 100 degrees.
        float open = Mth.clamp((age - 20.0F) / 14.0F, 0.0F, 1.0F);

        VertexConsumer itemConsumer = buffers.getBuffer(RenderType.entityCutoutNoCull(CASE));
        pose.pushPose();
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot)));
        pose.translate(0.0F, 0.0F, 1.1F);
        // Base slab plus a lid hinged at the back edge.
        float[] wh = {1, 1, 1, 1};
        FxDraw.box(itemConsumer, pose.last(), -0.45F, 0.0F, -0.30F, 0.45F, 0.22F, 0.30F,
                wh, light, OverlayTexture.NO_OVERLAY);
        // The pivot moves to the top back edge, where the lid's hinge sits.
        pose.translate(0.0F, 0.22F, 0.3F);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-100.0F * open));
        FxDraw.box(itemConsumer, pose.last(), -0.45F, 0.0F, -0.6F, 0.45F, 0.08F, 0.0F,
                wh, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();

        // Blue light from the opened case.
        if (open > 0.0F && age < 40.0F) {
            // This places the light at the case's spot in front of him, since the case pose was
            // popped; the yaw is negated to match the case rotation.
            Vec3 near = new Vec3(-Mth.sin(yawRad) * 1.1, 0.3, Mth.cos(yawRad) * 1.1);
            glow(near, 0.5F * open, new float[]{0.4F, 0.7F, 1.0F, 0.5F}, pose, buffers);
        }
    }

    /**
     * The beam from his hand to the current beam target: layered ribbons
     * with a glow where it hits.
     */
    private void beam(RedSkullBoss e, float pt, Vec3 rightHand,
                      PoseStack pose, MultiBufferSource buffers) {
        int targetId = e.beamTarget();
        // A negative id means there is no target; a target that is not loaded also skips the beam.
        Entity target = targetId < 0 ? null : e.level().getEntity(targetId);
        if (target == null) return;

        Vec3 bossPos = e.getPosition(pt);
        Vec3 look = Vec3.directionFromRotation(e.getViewXRot(pt),
                Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot));
        // The beam starts a little out along his look direction and above the hand, so it leaves
        // clear of the arm.
        Vec3 start = rightHand.add(look.scale(1.1)).add(0.0, 0.25, 0.0);
        Vec3 end = target.getPosition(pt)
                .add(0.0, target.getBbHeight() * 0.55, 0.0)
                .subtract(bossPos);

        float age = e.tickCount + pt;
        float pulse = 0.85F + 0.15F * Mth.sin(age * 1.3F);

        VertexConsumer bolt = buffers.getBuffer(RenderType.lightning());
        Matrix4f mtx = pose.last().pose();
        if (LowPerf.on()) {
            // Low-performance mode: a single ribbon.
            RibbonDraw.ribbon(bolt, mtx, start, end, 0.15F, 0.55F, 0.85F, 1.0F, 0.9F);
            glow(end, 0.6F, new float[]{0.4F, 0.75F, 1.0F, 0.8F}, pose, buffers);
            return;
        }
        RibbonDraw.ribbon(bolt, mtx, start, end, 0.30F * pulse, 0.25F, 0.55F, 1.0F, 0.5F);
        RibbonDraw.ribbon(bolt, mtx, start, end, 0.13F * pulse, 0.6F, 0.85F, 1.0F, 0.8F);
        RibbonDraw.ribbon(bolt, mtx, start, end, 0.05F, 1.0F, 1.0F, 1.0F, 1.0F);
        glow(end, 0.6F * pulse, new float[]{0.4F, 0.75F, 1.0F, 0.8F}, pose, buffers);
    }

    /**
     * The rift: spinning textured discs at the rift centre, growing with how
     * far it is open, and a column of light from phase tick 175 to 299.
     */
    private void rift(RedSkullBoss e, float intensity, float age, float t, float pt,
                      PoseStack pose, MultiBufferSource buffers) {
        // The rift centre is taken relative to the boss, since the pose stack is centred on him.
        Vec3 center = e.riftCentre().subtract(e.getPosition(pt));
        float radius = 3.2F * intensity;

        // Up to three textured layers spinning at different rates.
        boolean gravity = LowPerf.on();
        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90.0F)); // lie flat
        for (int layer = 0; layer < (gravity ? 1 : 3); layer++) {
            pose.pushPose();
            if (!gravity) {
                pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(t * (layer == 0 ? 2.0F : layer == 1 ? -5.0F : 3.5F)));
            }
            VertexConsumer ring = buffers.getBuffer(layer == 0
                    ? RenderType.entityTranslucent(RIFT)
                    : RenderType.entityTranslucentEmissive(SWIRL));
            float r = radius * (layer == 0 ? 1.0F : layer == 1 ? 1.15F : 1.3F);
            float glowAlpha = layer == 0 ? 0.95F : 0.6F;
            // Front and back faces so the disc reads from below too.
            float[][] verts = {{-r, -r, 0.0F, 1.0F}, {r, -r, 1.0F, 1.0F},
                               {r, r, 1.0F, 0.0F}, {-r, r, 0.0F, 0.0F}};
            // Each quad is listed forward and then reversed, so both windings are present and the
            // disc shows from both sides.
            for (int idx : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                FxDraw.vertex(ring, pose.last(), verts[idx][0], verts[idx][1],
                        layer * 0.02F, verts[idx][2], verts[idx][3],
                        0.7F, 0.85F, 1.0F, glowAlpha, 0xF000F0);
            }
            pose.popPose();
        }
        pose.popPose();
        if (!gravity) {
            // A soft blue glow over the rift.
            glow(center, radius * 1.2F, new float[]{0.35F, 0.65F, 1.0F, 0.5F * intensity}, pose, buffers);
        }

        if (age >= 175.0F && age < 299.0F) {
            // A column of light between the rift centre and the boss, plus tendrils.
            float column = 0.85F + 0.15F * Mth.sin(t * 1.1F);
            // The column ends one block above his feet.
            Vec3 top = new Vec3(0.0, 1.0, 0.0);
            VertexConsumer bolt = buffers.getBuffer(RenderType.lightning());
            Matrix4f mtx = pose.last().pose();
            // The column widens over eight ticks from tick 175.
            float grow = Mth.clamp((age - 175.0F) / 8.0F, 0.0F, 1.0F);
            if (gravity) {
                RibbonDraw.ribbon(bolt, mtx, center, top, 0.6F * grow, 0.6F, 0.85F, 1.0F, 0.8F);
                // Returning here skips the wider layers and tendrils in low-performance mode.
                return;
            }
            RibbonDraw.ribbon(bolt, mtx, center, top, 1.1F * column * grow, 0.3F, 0.6F, 1.0F, 0.45F);
            RibbonDraw.ribbon(bolt, mtx, center, top, 0.55F * column * grow, 0.6F, 0.85F, 1.0F, 0.7F);
            RibbonDraw.ribbon(bolt, mtx, center, top, 0.2F * grow, 1.0F, 1.0F, 1.0F, 1.0F);
            for (int i = 0; i < 3; i++) {
                RibbonDraw.tendril(bolt, mtx, center, top, 0.06F,
                        t + i * 9, 0.6F, 0.85F, 1.0F, 0.7F);
            }
        }
    }

}
