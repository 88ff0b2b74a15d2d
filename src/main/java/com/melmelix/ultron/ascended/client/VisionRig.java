package com.melmelix.ultron.ascended.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.client.TyrantModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Vision's animated body, posed from the shared rig data (see {@link AscendedMesh}).
 *
 * <p>This class:
 * <ul>
 *   <li>samples the shared rig for the entity's clip and converts the rig's
 *       rotations to the model frame (Y and Z negated, X unchanged; the root's
 *       Y position becomes a vertical offset);</li>
 *   <li>eases between clips so state changes never snap;</li>
 *   <li>renders a 24-unit humanoid plus a part cube (cape and gem following
 *       the head), translucent below full {@code glass}, with glowing eyes and
 *       an optional gold shell.</li>
 * </ul>
 */
public final class VisionRig {

    public static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/depths/vision_body.png");
    public static final ResourceLocation GOLD = MelmeLixMod.id("textures/entity/depths/vision_body_gold.png");
    public static final ResourceLocation EYES = MelmeLixMod.id("textures/entity/depths/vision_body_eyes.png");
    public static final ResourceLocation PARTS = MelmeLixMod.id("textures/entity/depths/vision_parts.png");

    /** 24u scaled to a grown player. */
    public static final float BASE_SCALE = 24f / 20f;

    /** Rig PX → model-unit Y (rootStep is authored in rig px). */
    private static final float PX = 0.044f;

    /** Pose-to-pose ease time (ticks). */
    private static final float BLEND = 5f;

    private final ModelPart head, torso, jacket, rightArm, leftArm, rightLeg, leftLeg;
    private final ModelPart cape, gem;

    /** Per-entity blend state, weak-keyed. */
    private static final class State {
        int action = -1;
        float since;
        float[] from, last;
    }

    private final Map<LivingEntity, State> states = new WeakHashMap<>();
    private float[] rot = new float[0];
    private float[] pos = new float[0];
    private final float[] angles = new float[22];

    float bodyYaw;
    float scale = 1f;

    public VisionRig() {
        ModelPart body = body().bakeRoot();
        head = body.getChild("head");
        torso = body.getChild("torso");
        jacket = body.getChild("jacket");
        rightArm = body.getChild("right_arm");
        leftArm = body.getChild("left_arm");
        rightLeg = body.getChild("right_leg");
        leftLeg = body.getChild("left_leg");
        ModelPart parts = parts().bakeRoot();
        cape = parts.getChild("cape");
        gem = parts.getChild("gem");
    }

    /** 24-unit humanoid on a 64×64 skin. */
    private static LayerDefinition body() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation shell = new CubeDeformation(0.25f);

        PartDefinition h = root.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-4f, -8f, -4f, 8, 8, 8), PartPose.ZERO);
        h.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4f, -8f, -4f, 8, 8, 8, new CubeDeformation(0.3f)), PartPose.ZERO);
        root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4f, 0f, -2f, 8, 12, 4), PartPose.ZERO);
        root.addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4f, 0f, -2f, 8, 12, 4, shell), PartPose.ZERO);

        PartDefinition ra = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(-3f, -2f, -2f, 4, 12, 4), PartPose.offset(-5f, 2f, 0f));
        ra.addOrReplaceChild("sleeve", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-3f, -2f, -2f, 4, 12, 4, shell), PartPose.ZERO);
        PartDefinition la = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 48).addBox(-1f, -2f, -2f, 4, 12, 4), PartPose.offset(5f, 2f, 0f));
        la.addOrReplaceChild("sleeve", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1f, -2f, -2f, 4, 12, 4, shell), PartPose.ZERO);
        PartDefinition rl = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-2f, 0f, -2f, 4, 12, 4), PartPose.offset(-1.9f, 12f, 0f));
        rl.addOrReplaceChild("pants", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-2f, 0f, -2f, 4, 12, 4, shell), PartPose.ZERO);
        PartDefinition ll = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(16, 48).addBox(-2f, 0f, -2f, 4, 12, 4), PartPose.offset(1.9f, 12f, 0f));
        ll.addOrReplaceChild("pants", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-2f, 0f, -2f, 4, 12, 4, shell), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition parts() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("cape", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-6f, 0f, 0f, 12, 21, 1),
                PartPose.offset(0f, 0.2f, 2.3f));
        root.addOrReplaceChild("gem", CubeListBuilder.create().texOffs(28, 0)
                .addBox(-1f, -7f, -4.7f, 2, 2, 1), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    // ── pose ──────────────────────────────────────────────────────────────

    private static int boneIndex(TyrantModel.Data d, String name) {
        return d.bone(name) * 3;
    }

    /** Samples + blends the shared rig for this tick. False if no model data. */
    public boolean pose(LivingEntity entity, String clip, float clipTime, float partial,
                        boolean idleLook) {
        TyrantModel.Data d = AscendedMesh.data();
        if (d == null) return false;
        int nb = d.bones();
        // Buffers are reallocated only when the bone count changes; they are cleared every call
        // because sample writes into them rather than replacing them.
        if (rot.length != nb * 3) {
            rot = new float[nb * 3];
            pos = new float[nb * 3];
        }
        Arrays.fill(rot, 0f);
        Arrays.fill(pos, 0f);
        TyrantModel.Clip c = d.clips.get(clip);
        // An unknown clip name falls back to the hover clip, so a missing clip never leaves the
        // body unposed.
        if (c == null) c = d.clips.get("asc_hover");
        TyrantModel.sample(c, clipTime, 1f, rot, pos);

        // Age includes the partial tick so the blend advances smoothly between ticks.
        float age = entity.tickCount + partial;

        // Rig → model frame: negate Y and Z. X (pitch) passes through.
        float[] now = new float[22];
        // Each index is the bone's start in the flat rot/pos arrays, three floats per bone (X, Y,
        // Z).
        int hd = boneIndex(d, "head"), nk = boneIndex(d, "neck"), ch = boneIndex(d, "chest");
        int ws = boneIndex(d, "waist"), ur = boneIndex(d, "uarm_r"), fr = boneIndex(d, "farm_r");
        int ul = boneIndex(d, "uarm_l"), fl = boneIndex(d, "farm_l");
        int tr = boneIndex(d, "thigh_r"), sr = boneIndex(d, "shin_r");
        int tl = boneIndex(d, "thigh_l"), sl = boneIndex(d, "shin_l");
        int rt = boneIndex(d, "root");
        // Layout of the 22-slot pose: 0-2 head, 3-5 upper body, 6-8 right arm, 9-11 left arm,
        // 12-13 right leg X/Z, 14-15 left leg X/Z, 16-18 root, 19 root step Y. Slots 20 and 21
        // stay zero. The head takes only 70% of the neck pitch, and forearms and shins fold a
        // fraction of their pitch into the single limb part.
        now[0] = rot[hd] + rot[nk] * 0.7f;  now[1] = -(rot[hd + 1] + rot[nk + 1]); now[2] = -(rot[hd + 2] + rot[nk + 2]);
        now[3] = rot[ch] + rot[ws];  now[4] = -(rot[ch + 1] + rot[ws + 1]); now[5] = -(rot[ch + 2] + rot[ws + 2]);
        now[6] = rot[ur] + rot[fr] * 0.5f;  now[7] = -rot[ur + 1]; now[8] = -rot[ur + 2];
        now[9] = rot[ul] + rot[fl] * 0.5f;  now[10] = -rot[ul + 1]; now[11] = -rot[ul + 2];
        now[12] = rot[tr] + rot[sr] * 0.35f;  now[13] = -rot[tr + 2];
        now[14] = rot[tl] + rot[sl] * 0.35f;  now[15] = -rot[tl + 2];
        now[16] = rot[rt]; now[17] = -rot[rt + 1]; now[18] = -rot[rt + 2];
        now[19] = pos[rt + 1]; // root stepY (rig px)

        // Ease from the last posed frame of the previous action.
        State s = states.computeIfAbsent(entity, e -> new State());
        // The action key is the clip name's hash, so two names with equal hashes would not trigger
        // a blend; the state resets only when the key changes.
        int key = clip.hashCode();
        if (s.action != key) {
            // Blending starts from the last drawn frame, not the previous clip's target, so a
            // switch mid-blend continues smoothly. On an entity's first frame there is no last
            // pose and the clip is used directly.
            s.from = s.last == null ? null : s.last.clone();
            s.action = key;
            s.since = age;
        }
        float t = Mth.clamp((age - s.since) / BLEND, 0f, 1f);
        // Smoothstep easing: t = 0.5 stays 0.5, t = 0.25 becomes 0.156, so the blend starts and
        // ends with zero speed. BLEND = 5 means the ease finishes five ticks after the switch.
        t = t * t * (3f - 2f * t);
        if (t < 1f && s.from != null) {
            for (int i = 0; i < now.length; i++) now[i] = s.from[i] + (now[i] - s.from[i]) * t;
        }
        // Shadow passes must not overwrite the blend state.
        if (!com.melmelix.client.ShaderCompat.shadowPass()) s.last = now.clone();

        // The blended pose is kept apart from angles so the head-look offset below is added per
        // frame and never stored in the blend state.
        System.arraycopy(now, 0, angles, 0, angles.length);
        if (idleLook) {
            // Head yaw relative to the body, wrapped to -180..180 and then clamped to ±50°, so a
            // turn past the seam does not spin the head. Only 80% of it is applied (50° gives
            // 40°).
            float yaw = Mth.clamp(Mth.wrapDegrees(
                    Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot)
                            - Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot)), -50f, 50f);
            float pitch = Mth.clamp(Mth.lerp(partial, entity.xRotO, entity.getXRot()), -35f, 35f);
            angles[1] += yaw * 0.8f;
            angles[0] += pitch * 0.6f;
        }
        bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        scale = BASE_SCALE * entity.getScale();
        return true;
    }

    /** Death pose: lean onto the back, sunk. */
    public void husk() {
        // Clears the slots first so husk does not depend on the last animated frame; the blend
        // state in states is left untouched.
        for (int i = 0; i < angles.length; i++) angles[i] = 0;
        angles[16] = -88f;  // pitch (model space)
        // Slot 19 is in rig px; at PX = 0.044 this sinks the body about 0.66 blocks at base scale.
        angles[19] = -15.000001f; // sunk
        angles[1] = 28f;
        angles[8] = 14f;
        angles[11] = -14f;
        angles[13] = 4f;
        angles[15] = -4f;
    }

    // ── draw ──────────────────────────────────────────────────────────────

    private static float toRadians(float deg) {
        return deg * ((float) java.lang.Math.PI / 180f);
    }

    private void frame(PoseStack pose) {
        // The step is scaled by the entity's own size only: dividing by BASE_SCALE removes the rig
        // factor already in scale. For example, 10 px at entity scale 1 lifts by 0.44 blocks.
        float lift = angles[19] * PX * (scale / BASE_SCALE);
        pose.translate(0, lift, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        // A negative X and Y scale flips the model so its Y-down units point up while keeping its
        // handedness.
        pose.scale(-scale, -scale, scale); // model-unit → block, Y-flip, feet at y=0
        pose.translate(0, -1.501f, 0); // neutral feet at y=0, head apex ~24u
        // Body lean (root torso pitch / roll) — shared by draw + socket.
        pose.translate(0, 0.75f, 0);
        // Rotation order Z, Y, X matches upper(); socket() relies on the same order to line up
        // with what is drawn.
        pose.mulPose(Axis.ZP.rotationDegrees(angles[18]));
        pose.mulPose(Axis.YP.rotationDegrees(angles[17]));
        pose.mulPose(Axis.XP.rotationDegrees(angles[16]));
        pose.translate(0, -0.75f, 0);
    }

    /** Upper-body motion (chest/waist) layered above the lower body. */
    private void upper(PoseStack pose) {
        pose.translate(0, 0.75f, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(angles[5]));
        pose.mulPose(Axis.YP.rotationDegrees(angles[4]));
        pose.mulPose(Axis.XP.rotationDegrees(angles[3]));
        pose.translate(0, -0.75f, 0);
    }

    private void apply() {
        head.setRotation(toRadians(angles[0]), toRadians(angles[1]), toRadians(angles[2]));
        rightArm.setRotation(toRadians(angles[6]), toRadians(angles[7]), toRadians(angles[8]));
        leftArm.setRotation(toRadians(angles[9]), toRadians(angles[10]), toRadians(angles[11]));
        rightLeg.setRotation(toRadians(angles[12]), 0f, toRadians(angles[13]));
        leftLeg.setRotation(toRadians(angles[14]), 0f, toRadians(angles[15]));
        // Torso and jacket never rotate themselves; their motion comes only from upper() on the
        // pose stack.
        torso.setRotation(0, 0, 0);
        jacket.setRotation(0, 0, 0);
        // Cape trails the back; its pitch follows the body lean, clamped.
        cape.xRot = Mth.clamp(toRadians(5.73f + java.lang.Math.max(0f, angles[16]) * 0.5f
                + java.lang.Math.max(0f, -angles[3]) * 0.3f), 0.05f, 1.2f);
    }

    /**
     * Renders the body. {@code glass} 1 = intact skin; below that the body is
     * drawn translucent (and skipped in the shadow pass).
     * {@code eyes} gates the glowing eyes; {@code gold} the gold shell;
     * {@code corruption} how far the eyes shift toward red.
     */
    public void draw(LivingEntity entity, PoseStack pose, MultiBufferSource bufferSource,
                     int light, float glass, float eyes, float corruption, float gold, float age) {
        apply();
        boolean shadow = com.melmelix.client.ShaderCompat.shadowPass();
        boolean low = com.melmelix.client.LowPerf.on();
        // The hurt overlay row is chosen only while hurtTime is positive, giving the red damage
        // flash.
        int ov = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(entity.hurtTime > 0));
        pose.pushPose();
        frame(pose);

        int tint = -1;
        VertexConsumer body;
        // Below full glass the body blends as tinted translucent geometry,
        // with the alpha taken from glass. The shadow pass gets no
        // translucent geometry at all.
        if (glass >= 0.999f) {
            body = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEX));
        } else {
            // Pops the push above before returning so the caller's pose stack stays balanced.
            if (shadow) {
                pose.popPose();
                return;
            }
            // The alpha is floored at 8 so even glass near 0 leaves a faint outline instead of
            // vanishing.
            int a = Mth.clamp((int) (glass * 255f), 8, 255);
            tint = a << 24 | 0xffe7a0;
            body = com.melmelix.client.LateGlow.sorted(bufferSource,
                    RenderType.entityTranslucentEmissive(TEX));
        }
        // Translucent geometry is drawn at full brightness; only intact skin takes the world
        // light.
        int lt = glass >= 0.999f ? light : 0xF000F0;

        rightLeg.render(pose, body, lt, ov, tint);
        leftLeg.render(pose, body, lt, ov, tint);

        pose.pushPose(); // upper body: waist/chest motion on top of the lower pose
        upper(pose);
        head.render(pose, body, lt, ov, tint);
        torso.render(pose, body, lt, ov, tint);
        jacket.render(pose, body, lt, ov, tint);
        rightArm.render(pose, body, lt, ov, tint);
        leftArm.render(pose, body, lt, ov, tint);

        // Part cube: cape on the upper body, gem following the head.
        VertexConsumer parts = glass >= 0.999f
                ? bufferSource.getBuffer(RenderType.entityCutoutNoCull(PARTS))
                : com.melmelix.client.LateGlow.sorted(bufferSource,
                RenderType.entityTranslucentEmissive(PARTS));
        cape.render(pose, parts, lt, ov, tint);
        // Copying the head pose each frame makes the gem follow the head's rotation, even though
        // the gem belongs to a separately baked root.
        gem.copyFrom(head);
        gem.render(pose, parts, 0xF000F0, ov, tint);

        if (!shadow) {
            // Gem glow: a slow grey pulse, drawn unlit.
            int iris = (int) (255f * Mth.clamp(0.7f + 0.3f * Mth.sin(age * 0.12f), 0f, 1f));
            gem.render(pose, bufferSource.getBuffer(RenderType.eyes(PARTS)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, 0xff000000 | iris << 16 | iris << 8 | iris);

            // Glowing eyes, full light, with a corruption flicker.
            if (eyes > 0.01f) {
                // The flicker fires only when both unrelated sines are high together, giving rare,
                // irregular moments where corruption drops to 30%.
                boolean flick = Mth.sin(age * 0.73f) * Mth.sin(age * 0.29f) > 0.82f;
                float crush = corruption * (flick ? 0.3f : 1f);
                int rr = (int) (255f * eyes);
                // At full corruption with no flicker, green falls to 28% and blue to 14% while red
                // stays full, tinting the eyes red.
                int gg = (int) (255f * eyes * (1f - 0.72f * crush));
                int bb = (int) (255f * eyes * (1f - 0.86f * crush));
                head.render(pose, bufferSource.getBuffer(RenderType.eyes(EYES)), 0xF000F0,
                        OverlayTexture.NO_OVERLAY, 0xff000000 | rr << 16 | gg << 8 | bb);
            }

            // Gold shell over the upper body.
            if (gold > 0.01f && glass >= 0.999f && !low) {
                int ga = Mth.clamp((int) (255f * gold), 0, 255);
                int gt = ga << 24 | 0xffffff;
                VertexConsumer goldBuf = com.melmelix.client.LateGlow.sorted(bufferSource,
                        RenderType.entityTranslucentEmissive(GOLD));
                head.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
                torso.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
                jacket.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
                rightArm.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
                leftArm.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
            }
        }
        pose.popPose(); // upper body
        // Gold shell over the legs, outside the upper-body transform.
        if (!shadow && gold > 0.01f && glass >= 0.999f && !low) {
            int ga = Mth.clamp((int) (255f * gold), 0, 255);
            int gt = ga << 24 | 0xffffff;
            VertexConsumer goldBuf = com.melmelix.client.LateGlow.sorted(bufferSource,
                    RenderType.entityTranslucentEmissive(GOLD));
            rightLeg.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
            leftLeg.render(pose, goldBuf, 0xF000F0, OverlayTexture.NO_OVERLAY, gt);
        }
        pose.popPose();
    }

    /** Attach points: 0 gem, 1 right palm, 2 left palm, 3 chest, 4 eye, 5 above the head. */
    public static final int S_STONE = 0, S_PALM_R = 1, S_PALM_L = 2, S_CHEST = 3,
            S_EYES = 4, S_OVER = 5;

    /**
     * Feet-relative socket position under the CURRENT pose (call after
     * {@link #pose} / {@link #husk}). Transforms through the same posed parts
     * the renderer draws, so effects lock to the body through every anim.
     */
    public Vec3 socket(int which) {
        // apply() runs here too so sockets read the current pose even when draw has not run this
        // frame.
        apply();
        PoseStack ps = new PoseStack();
        frame(ps);
        ModelPart part;
        Vector3f local;
        // Every socket sits on an upper-body part, so the upper-body transform always applies.
        boolean upperBody = true;
        switch (which) {
            case S_PALM_R -> { part = rightArm; local = new Vector3f(-1f, 10.5f, 0f); }
            case S_PALM_L -> { part = leftArm; local = new Vector3f(1f, 10.5f, 0f); }
            case S_CHEST -> { part = torso; local = new Vector3f(0f, 4f, -2.4f); }
            case S_EYES -> { part = head; local = new Vector3f(0f, -4.5f, -4.3f); }
            case S_OVER -> { part = head; local = new Vector3f(0f, -12f, 0f); }
            default -> { part = head; local = new Vector3f(0f, -6f, -5f); }
        }
        if (upperBody) upper(ps);
        // The model's pixel offsets are divided by 16 to match the part's block-unit transform.
        part.translateAndRotate(ps);
        Vector3f v = ps.last().pose().transformPosition(new Vector3f(
                local.x / 16f, local.y / 16f, local.z / 16f));
        return new Vec3(v.x, v.y, v.z);
    }
}
