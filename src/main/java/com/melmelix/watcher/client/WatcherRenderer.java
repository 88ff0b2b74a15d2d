/*
 * Draws a WatcherEntity in one of two forms, chosen by its kind: a ten-part statue built by
 * mesh(), or the right arm alone, scaled up and rising from the ground as a hand. On each frame
 * render calls apply. apply asks angles for the target angles of the current pose and the previous
 * one, blends them over the first six ticks of the pose, and writes them onto the shared model
 * parts. It leaves the lean in a field that render then reads. Presence fades the whole figure
 * from opaque cutout to translucent, and flare brightens a second, emissive pass of the head.
 */
package com.melmelix.watcher.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.watcher.WatcherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders the Watcher: either the posed statue or the giant hand. */
public class WatcherRenderer extends EntityRenderer<WatcherEntity> {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/watcher/watcher.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/watcher/watcher_glow.png");
    /**
     * Packed light value given to parts that must draw at full brightness whatever the world light
     * is; the eye pass and the hand use it.
     */
    private static final int FULL = 0x00F0_00F0;

    /**
     * These parts are baked once per renderer and re-posed on every frame, so they carry state
     * between calls; each frame must reset them before setting new angles.
     */
    private final ModelPart head, collarBack, collarR, collarL, body, mantle, rightArm, leftArm, skirt, cape;
    private final ModelPart[] all;

    public WatcherRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
        // The child names looked up below must match those given in mesh(). The order of all is
        // the order in which the statue's parts are drawn.
        ModelPart root = mesh().bakeRoot();
        head = root.getChild("head");
        collarBack = root.getChild("collar_back");
        collarR = root.getChild("collar_r");
        collarL = root.getChild("collar_l");
        body = root.getChild("body");
        mantle = root.getChild("mantle");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        skirt = root.getChild("skirt");
        cape = root.getChild("cape");
        all = new ModelPart[] {head, collarBack, collarR, collarL, body, mantle, rightArm, leftArm, skirt, cape};
    }

    /**
     * The Watcher mesh: cubes sized in model pixels, with the head above the
     * root and the body, arms and skirt hanging below it.
     */
    static LayerDefinition mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -10, -4, 8, 10, 8)
                // thin cap on the crown
                .texOffs(96, 0).addBox(-3.5f, -11, -3.5f, 7, 1, 7),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));

        // hood/collar around the head: a back plate standing off the nape,
        // rising past the crown, and two side lobes framing the face
        root.addOrReplaceChild("collar_back", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-8, -14, 0, 16, 16, 1),
                PartPose.offsetAndRotation(0, -1f, 4.4f, -0.16f, 0, 0));
        // The side lobes sit 5.2 pixels either side of the centre and turn 0.42 radians inward in
        // opposite senses; the left one reuses the right one's texture region, mirrored.
        root.addOrReplaceChild("collar_r", CubeListBuilder.create()
                .texOffs(66, 0).addBox(-0.5f, -12, -7, 1, 13, 7),
                PartPose.offsetAndRotation(-5.2f, -1, 4.4f, 0, 0.42f, 0));
        root.addOrReplaceChild("collar_l", CubeListBuilder.create().mirror()
                .texOffs(66, 0).addBox(-0.5f, -12, -7, 1, 13, 7).mirror(false),
                PartPose.offsetAndRotation(5.2f, -1, 4.4f, 0, -0.42f, 0));

        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 20).addBox(-4, 0, -2, 8, 12, 4),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // a mantle over the shoulders
        root.addOrReplaceChild("mantle", CubeListBuilder.create()
                .texOffs(24, 20).addBox(-5, -0.5f, -2.5f, 10, 4, 5),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));

        // arms pivot at the shoulder
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(56, 20).addBox(-3, -2, -2, 4, 12, 4)
                .texOffs(72, 20).addBox(-3.5f, 3, -2.5f, 5, 5, 5), // hand
                PartPose.offsetAndRotation(-5, 2, 0, 0, 0, 0.06f));
        // The left arm reuses the right arm's texture regions at 56,20 and 72,20, mirrored. The
        // baked shoulder tilts of ±0.06 survive posing because apply adds to zRot rather than
        // replacing it.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().mirror()
                .texOffs(56, 20).addBox(-1, -2, -2, 4, 12, 4)
                .texOffs(72, 20).addBox(-1.5f, 3, -2.5f, 5, 5, 5).mirror(false),
                PartPose.offsetAndRotation(5, 2, 0, 0, 0, -0.06f));

        // The skirt hangs from 12 pixels down, so its lower cube ends at 24 pixels, or 1.5 model
        // units; render's final -1.501 offset is sized to that.
        root.addOrReplaceChild("skirt", CubeListBuilder.create()
                .texOffs(0, 38).addBox(-4.5f, 0, -2.5f, 9, 7, 5)
                .texOffs(28, 38).addBox(-5, 6, -3, 10, 6, 6),
                PartPose.offsetAndRotation(0, 12, 0, 0, 0, 0));

        // a long back sheet hung from the shoulders
        root.addOrReplaceChild("cape", CubeListBuilder.create()
                .texOffs(64, 30).addBox(-7, 0, 0, 14, 23, 1),
                PartPose.offsetAndRotation(0, 0.5f, 2.6f, 0.07f, 0, 0));

        // The texture is 128 by 64 pixels, and every texOffs region above must fit inside it.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ResourceLocation getTextureLocation(WatcherEntity e) {
        return TEX;
    }

    // always rendered, never frustum-culled
    @Override
    public boolean shouldRender(WatcherEntity e, Frustum f,
                                double x, double y, double z) {
        return true;
    }

    /**
     * Smoothstep on a clamped input: it is flat at 0 and at 1, and t = 0.25 gives 0.0625 × 2.5 =
     * 0.15625. Inputs below 0 give 0, so callers subtract a start tick to delay a ramp.
     */
    static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Cubic ease-out on a clamped input, fast at first and slowing into 1; t = 0.5 gives 1 − 0.125
     * = 0.875.
     */
    private static float easeOut(float t) {
        t = Mth.clamp(t, 0, 1);
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /** Index layout of the angle buffer. */
    private static final int HX = 0, HY = 1, LEAN = 2, RX = 3, RY = 4, RZ = 5,
            LX = 6, LY = 7, LZ = 8, CAPE = 9, N = 10;

    /**
     * Target angles for a pose at the given age, on top of the idle sway that
     * every pose shares, so that two poses can be blended index by index.
     */
    static float[] angles(int pose, float age, float t) {
        // Every index starts at 0, and each case overwrites only the indices it animates, so the
        // rest keep the idle value or zero and apply can still blend all N values.
        float[] o = new float[N];

        // idle sway every pose shares
        float breath = Mth.sin(t * 0.07f);
        // breath completes a cycle every 2π/0.07 ticks, about 90; both arms rise and fall by 0.02
        // radians with it.
        o[RX] = -0.06f + 0.02f * breath;
        o[RZ] = 0.08f;
        o[LX] = -0.06f + 0.02f * breath;
        o[LZ] = -0.08f;
        o[CAPE] = 0.08f + 0.03f * Mth.sin(t * 0.06f);

        // Pose values with no case fall to the empty default and keep only the idle sway.
        switch (pose) {
            case WatcherEntity.P_OBSERVE -> {
                o[HX] = 0.06f;
                o[LX] = -0.62f;
                o[LY] = -0.10f;
                o[LZ] = 0.42f;
                o[RX] = -0.62f;
                o[RY] = 0.10f;
                o[RZ] = -0.42f;
            }
            case WatcherEntity.P_REACH -> {
                // Over 14 ticks the right arm swings up to -1.62; at age 7, s = 0.875, so RX =
                // -0.20 + 0.875 × -1.42 ≈ -1.44.
                float s = easeOut(age / 14f);
                o[RX] = Mth.lerp(s, -0.20f, -1.62f);
                o[RZ] = Mth.lerp(s, 0.10f, -0.05f);
                o[LX] = 0.25f * s;
                o[LEAN] = 0.10f * s;
            }
            case WatcherEntity.P_GRAB -> {
                // The ramp holds until tick 6 and finishes at tick 28. It starts from -1.62, the
                // value REACH ends on, so a reach followed by a grab does not jump.
                float p = smooth((age - 6f) / 22f);
                o[RX] = Mth.lerp(p, -1.62f, -0.95f);
                o[RZ] = -0.05f;
                o[LX] = 0.30f;
                o[LZ] = -0.25f;
                o[LEAN] = Mth.lerp(p, 0.10f, -0.12f);
                o[HX] = -0.08f * p;
            }
            case WatcherEntity.P_STRIKE -> {
                // Three stacked ramps: a wind-back over ticks 0–4, the strike over 4–8 and a
                // recede over 18–28. The recede weight is outermost, so once it reaches 1 the arm
                // rests at -0.30 whatever the others are. At age 6, rise = 1 and reach = 0.875, so
                // RX = 0.55 + 0.875 × -2.17 ≈ -1.35.
                float rise = smooth(age / 4f);
                float reach = easeOut((age - 4f) / 4f);
                float recede = smooth((age - 18f) / 10f);
                o[RX] = Mth.lerp(recede, Mth.lerp(reach, Mth.lerp(rise, -0.10f, 0.55f), -1.62f), -0.30f);
                o[RY] = Mth.lerp(reach, 0f, 0.18f) * (1 - recede);
                o[LX] = Mth.lerp(reach, 0f, 0.45f) * (1 - recede);
                o[LZ] = -0.20f;
                o[LEAN] = Mth.lerp(reach, -0.05f, 0.18f) * (1 - recede);
            }
            case WatcherEntity.P_BLAST -> {
                float s = easeOut(age / 8f);
                o[RX] = -1.55f * s;
                o[RZ] = -0.15f * s;
                o[LX] = -1.55f * s;
                o[LZ] = 0.15f * s;
                o[LEAN] = 0.08f * s;
            }
            case WatcherEntity.P_HURL -> {
                // The wind-up runs over ticks 0–7 and the throw over ticks 7–12. Before tick 7 go
                // is 0, so the arms follow the wind-up alone, reaching -2.75 over the head.
                float wind = smooth(age / 7f);
                float go = easeOut((age - 7f) / 5f);
                // both arms wind up over the head, then swing forward together
                float arms = Mth.lerp(go, Mth.lerp(wind, -1.0f, -2.75f), -1.05f);
                o[RX] = arms;
                o[LX] = arms + 0.12f;
                o[RZ] = Mth.lerp(go, 0.25f, -0.20f);
                o[LZ] = Mth.lerp(go, -0.25f, 0.20f);
                o[LEAN] = Mth.lerp(go, -0.16f * wind, 0.22f);
                o[HX] = Mth.lerp(go, -0.12f * wind, 0.10f);
            }
            case WatcherEntity.P_BLOCK -> {
                float s = easeOut(age / 5f);
                o[LX] = -1.75f * s;
                o[LY] = -0.35f * s;
                o[LZ] = 0.55f * s;
                o[RX] = 0.20f * s;
                o[RZ] = 0.20f;
                o[LEAN] = -0.06f * s;
            }
            case WatcherEntity.P_SPEAK -> {
                // The tremor follows pose age rather than world time, so it restarts with each new
                // speech pose.
                float tremor = Mth.sin(age * 0.09f);
                o[RX] = -0.72f + 0.08f * tremor;
                o[RY] = 0.15f;
                o[RZ] = -0.08f + 0.05f * tremor;
                o[HX] = 0.04f * Mth.sin(age * 0.05f);
            }
            case WatcherEntity.P_BLESS -> {
                float s = easeOut(age / 16f);
                o[RX] = -0.60f * s;
                o[LX] = -0.60f * s;
                o[RZ] = Mth.lerp(s, 0.08f, 1.05f);
                o[LZ] = Mth.lerp(s, -0.08f, -1.05f);
                o[HX] = -0.12f * s;
            }
            case WatcherEntity.P_POINT -> {
                float s = easeOut(age / 10f);
                o[RX] = -1.72f * s;
                o[RZ] = -0.10f * s;
                o[HX] = -0.05f * s;
            }
            case WatcherEntity.P_FAREWELL -> {
                float s = easeOut(age / 18f);
                o[HX] = 0.36f * s;
                o[RX] = -1.0f * s;
                o[RZ] = -0.30f * s;
            }
            case WatcherEntity.P_SWEEP -> {
                // tear swings the arm's yaw from -0.9 to 0.95 radians over 8 ticks; from tick 14
                // to 24, ease scales the whole sweep down to zero.
                float tear = smooth(age / 8f);
                float ease = smooth((age - 14f) / 10f);
                o[RX] = -1.5f * (1 - ease);
                o[RY] = Mth.lerp(tear, -0.9f, 0.95f) * (1 - ease);
                o[LX] = -0.20f;
                o[LEAN] = 0.06f * (1 - ease);
            }
            case WatcherEntity.P_LIFT -> {
                float s = easeOut(age / 18f);
                o[RX] = Mth.lerp(s, -1.60f, -2.45f);       // arm sweeps up past the brow
                o[RZ] = -0.05f;
                o[LX] = -0.25f;
                o[LZ] = -0.45f * s;
                o[HX] = -0.15f * s;
            }
            default -> {
            }
        }
        return o;
    }

    private void apply(WatcherEntity e, float pt, float t) {
        // Age is used both for the current pose's own ramps and for how far the blend from the
        // previous pose has gone.
        float age = e.poseAge(pt);
        float[] cur = angles(e.pose(), age, t);
        // Age 30 is past the end of every ramp in angles, the latest ending at tick 28, so the
        // prior pose is taken at its final hold rather than where it was cut off.
        float[] prev = angles(e.prevPose(), 30f, t); // settled form of the prior pose

        // blend prev->cur over the first ticks of the transition
        float k = smooth(age / 6f);
        // k comes from age/6: at age 3, k = smooth(0.5) = 0.5, an even mix, and from tick 6 on
        // only the current pose counts.
        float[] v = new float[N];
        for (int i = 0; i < N; i++) {
            v[i] = Mth.lerp(k, prev[i], cur[i]);
        }

        // resetPose restores each part to the pose baked in mesh(), so the angles from the last
        // frame do not pile up.
        for (ModelPart p : all) {
            p.resetPose();
        }
        head.xRot = v[HX];
        head.yRot = v[HY];
        rightArm.xRot = v[RX];
        rightArm.yRot = v[RY];
        // The x and y angles replace the baked zeros, while zRot is added onto the baked tilt.
        rightArm.zRot += v[RZ];
        leftArm.xRot = v[LX];
        leftArm.yRot = v[LY];
        leftArm.zRot += v[LZ];
        // the cape lifts as the statue leans back; the skirt swings against the lean
        cape.xRot = v[CAPE] + Math.max(0, -v[LEAN]) * 0.6f;
        // The cape lifts only for a backward lean, which is negative: a lean of -0.12 adds 0.072
        // radians. The skirt takes half the lean, reversed, plus a slow 0.015-radian drift.
        skirt.xRot = -v[LEAN] * 0.5f + 0.015f * Mth.sin(t * 0.05f + 1f);

        // Kept for render, which tilts the whole statue by the lean instead of a single part.
        lean = v[LEAN];
    }

    /**
     * Written by apply and read later in the same render call, so apply must run before the lean
     * rotation uses it.
     */
    private float lean;

    @Override
    public void render(WatcherEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // Presence runs on a 0–100 scale, so v is normally 0 to 1.
        float v = e.presence() / 100f;
        if (v <= 0.01f) {
            return; // nothing to draw
        }
        float t = e.tickCount + pt;
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);

        apply(e, pt, t);

        // At presence 50, v = 0.5 and alpha = 127; color is white with that alpha in its top byte.
        int alpha = (int) (Mth.clamp(v, 0, 1) * 255f);
        int color = (alpha << 24) | 0xFFFFFF;
        // At 0.99 and above the figure counts as opaque and uses the cutout type; below that it
        // uses the translucent type.
        RenderType base = v >= 0.99f
                ? RenderType.entityCutoutNoCull(TEX)
                : RenderType.entityTranslucent(TEX); // fades with presence
        VertexConsumer vc = v >= 0.99f
                ? buf.getBuffer(base)
                // translucent parts go through the sorted buffer
                : LateGlow.sorted(buf, base);
        int ov = OverlayTexture.NO_OVERLAY;

        // eye brightness pulses and rises with flare, scaled by presence
        float flare = e.flare() / 100f;
        // With no flare and the sine at zero, glow = 0.72 and each channel is 183. Full flare
        // raises the sum to as much as 1.06, which the clamp caps at 1.
        float glow = Mth.clamp((0.72f + 0.06f * Mth.sin(t * 0.11f) + 0.28f * flare) * v, 0, 1);
        // Opaque grey: the same byte goes into red, green and blue.
        int eyeColor = 0xFF000000 | (((int) (glow * 255)) << 16) | (((int) (glow * 255)) << 8) | ((int) (glow * 255));

        pose.pushPose();

        // The hand path draws, pops its own pose and returns here, so none of the statue
        // transforms below apply to it.
        if (e.kind() == WatcherEntity.HAND) {
            hand(e, pose, vc, light, ov, color, pt, bodyYaw);
            pose.popPose();
            return;
        }

        // gentle hover above the ground
        float hover = 0.14f + 0.06f * Mth.sin(t * 0.055f);
        // hover swings between 0.08 and 0.20 blocks.
        pose.translate(0, hover, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        // lean pivots about the sternum
        pose.translate(0, 1.1f, 0);
        // The lean is held in radians and converted to degrees for the rotation.
        pose.mulPose(Axis.XP.rotationDegrees(-lean * (180f / (float) Math.PI)));
        pose.translate(0, -1.1f, 0);
        // Negating x and y flips into model space, where y grows downward, and enlarges it 1.5
        // times.
        pose.scale(-SCALE, -SCALE, SCALE);
        // The skirt's bottom lies 1.5 model units below the root, so this offset puts it 0.001
        // units above the hover point, about 0.0015 blocks after scaling.
        pose.translate(0, -1.501f, 0);

        for (ModelPart p : all) {
            p.render(pose, vc, light, ov, color);
        }
        // eyes are drawn again with the emissive glow texture at full brightness
        head.render(pose, buf.getBuffer(RenderType.eyes(GLOW)), FULL, ov, eyeColor);

        pose.popPose();
        // Called after popPose, so the base renderer works from the entity's own transform, not
        // the statue's.
        super.render(e, yaw, pt, pose, buf, light);
    }

    /** Scale for the Watcher statue. */
    static final float SCALE = 1.5f;
    /** the hand is 3× the statue */
    static final float HAND_SCALE = 4.5f;

    /** The hand: the right arm alone, scaled up and raised out of the ground. */
    private void hand(WatcherEntity e, PoseStack pose, VertexConsumer vc, int light,
            int ov, int color, float pt, float bodyYaw) {
        float age = e.poseAge(pt);
        // During GRAB the hand sinks: rise holds at 1 until tick 4 and falls to 0 by tick 32. In
        // any other pose it rises over 18 ticks, with rise = 0.875 at tick 9.
        float rise = e.pose() == WatcherEntity.P_GRAB
                ? (1 - smooth((age - 4f) / 28f))
                : easeOut(age / 18f);

        pose.translate(0, 1f, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        pose.scale(-HAND_SCALE, -HAND_SCALE, HAND_SCALE);

        // apply has already posed rightArm for the statue; resetting here drops that pose so the
        // hand starts from the baked one.
        rightArm.resetPose();
        // in the scaled space: the arm points up and slides out as it rises,
        // trembling slightly until fully extended
        rightArm.x = 1f;
        rightArm.y = 0;
        rightArm.z = 13f - 12.5f * rise;
        // The tremble's amplitude is 0.06 radians times (1 − rise), so it dies out as the arm
        // finishes rising; at rise 0, z is 13 pixels, and at rise 1 it is 0.5.
        rightArm.xRot = -Mth.HALF_PI + 0.06f * Mth.sin((e.tickCount + pt) * 0.3f) * (1 - rise);
        rightArm.zRot = e.pose() == WatcherEntity.P_GRAB ? 0.18f : 0f;
        // Drawn at FULL light, so the hand ignores world lighting, while color still carries the
        // presence fade.
        rightArm.render(pose, vc, FULL, ov, color);
    }
}
