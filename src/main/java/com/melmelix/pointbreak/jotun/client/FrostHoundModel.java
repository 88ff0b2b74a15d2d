/*
 * Builds and animates a four-legged model whose geometry comes from FaceUvCube's "frosthoundmodel"
 * part set: a body carrying neck, mane, head, jaw and a three-segment tail, plus four leg roots
 * that each hold a lower segment. Each frame setupAnim puts every part back to its baked pose,
 * then adds offsets in a fixed order: gallop from the limb swing, body bounce and tail sway,
 * breathing, head tracking, and last an action pose chosen by the entity's clientAction and timed
 * from its clientActionAt. Only the five root parts are drawn, and their children are drawn with
 * them.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.pointbreak.jotun.FrostHoundEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Frost hound model: FaceUvCube geometry, a procedural gallop, idle breathing
 * and strike poses driven by the entity's client action.
 */
public class FrostHoundModel extends EntityModel<FrostHoundEntity> {

    /**
     * Registered with createLayer in JotunClient and baked by FrostHoundRenderer, so both sides
     * resolve the same mesh through this key.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
        MelmeLixMod.id("jotun_frost_hound"), "main");

    public static final ResourceLocation TEXTURE =
        MelmeLixMod.id("textures/entity/jotun/frost_hound.png");

    /** Emissive overlay texture drawn over the body. */
    public static final ResourceLocation GLOW =
        MelmeLixMod.id("textures/entity/jotun/frost_hound_glow.png");

    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart mane;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart tail;
    private final ModelPart tail2;
    private final ModelPart tailTip;
    private final ModelPart rightFore;
    private final ModelPart leftFore;
    private final ModelPart rightForeLow;
    private final ModelPart leftForeLow;
    private final ModelPart rightHind;
    private final ModelPart leftHind;
    private final ModelPart rightHindLow;
    private final ModelPart leftHindLow;

    /**
     * The five top-level parts. Both the pose reset and renderToBuffer walk only this array, so a
     * new top-level part must be added here or it will neither reset nor draw.
     */
    private final ModelPart[] roots;

    /**
     * Child names must match the ones FaceUvCube.parts creates for this model. Each lookup goes
     * through the part that owns it, so the constructor also fixes the hierarchy the animation
     * relies on.
     */
    public FrostHoundModel(ModelPart root) {
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.mane = neck.getChild("mane");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.tail = body.getChild("tail");
        this.tail2 = tail.getChild("tail2");
        this.tailTip = tail2.getChild("tailtip");
        this.rightFore = root.getChild("right_fore");
        this.leftFore = root.getChild("left_fore");
        this.rightForeLow = rightFore.getChild("right_fore_low");
        this.leftForeLow = leftFore.getChild("left_fore_low");
        this.rightHind = root.getChild("right_hind");
        this.leftHind = root.getChild("left_hind");
        this.rightHindLow = rightHind.getChild("right_hind_low");
        this.leftHindLow = leftHind.getChild("left_hind_low");
        this.roots = new ModelPart[]{body, rightFore, leftFore, rightHind, leftHind};
    }

    /** Builds the mesh from FaceUvCube's "frosthoundmodel" parts. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "frosthoundmodel");
        // The 256x256 size is the texture space the cube UVs are laid out in, and is shared by the
        // base and glow textures.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Smoothstep: t is clamped to 0..1, then 3t² - 2t³ is returned. For example t = 0.25 gives
     * 0.0625 * 2.5 = 0.156, and t = 0.5 gives 0.5.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * One half-sine pulse over 0..span that is zero outside it. It peaks at 1 when t = span/2, so
     * bump(5, 10) = sin(π/2) = 1.
     */
    private static float bump(float t, float span) {
        if (t < 0f || t > span) return 0f;
        return Mth.sin(Mth.PI * t / span);
    }

    @Override
    public void setupAnim(FrostHoundEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Every pose below adds to the rotations and positions. Without this reset the offsets
        // would pile up from frame to frame.
        for (ModelPart p : roots) p.getAllParts().forEach(ModelPart::resetPose);

        // Gallop gait.
        float ph = limbSwing * 0.5f;
        // limbSwingAmount is scaled by 1.4 and capped at 1. An input of 0.5 gives 0.7, and
        // anything from about 0.714 up gives the full gait.
        float amt = Math.min(1f, limbSwingAmount * 1.4f);
        // a and b are half a cycle apart, so one diagonal leg pair swings forward while the other
        // swings back, each by up to ±0.85 rad at full amt.
        float a = Mth.cos(ph) * 0.85f * amt;                    // diagonal pair
        float b = Mth.cos(ph + Mth.PI) * 0.85f * amt;
        rightFore.xRot += a;  leftHind.xRot += a;
        leftFore.xRot += b;   rightHind.xRot += b;
        // A fore lower leg flexes only while its phase value is negative. With a = -0.5 the
        // rightForeLow bends by an extra -0.5 rad, and with a = +0.5 it is left alone. The hind
        // lower legs use the positive half at 0.8 strength.
        rightForeLow.xRot -= Math.max(0f, -a) * 1.0f;   // knees bend on the lift
        leftForeLow.xRot -= Math.max(0f, -b) * 1.0f;
        rightHindLow.xRot += Math.max(0f, a) * 0.8f;
        leftHindLow.xRot += Math.max(0f, b) * 0.8f;

        // Body bounce on each stride.
        body.y += Math.abs(Mth.sin(ph)) * 1.8f * amt;
        // The bounce above uses abs(sin), so it peaks twice per 2π of ph. The pitch and roll here
        // go through one full sine per cycle.
        body.xRot += Mth.sin(ph) * 0.07f * amt;
        body.zRot += Mth.sin(ph) * 0.03f * amt;
        // While moving, the neck keeps a steady 0.2*amt forward lean and bobs on top of that.
        neck.xRot += 0.2f * amt - Mth.sin(ph) * 0.08f * amt;    // bobs forward
        mane.xRot -= Mth.sin(ph + 0.6f) * 0.12f * amt;
        // The age term does not depend on amt, so the tail keeps a slow ±0.1 rad sway even when
        // standing still.
        tail.yRot += Mth.sin(ph) * 0.3f * amt + Mth.sin(age * 0.05f) * 0.1f;
        tail.xRot += Mth.sin(ph + 0.4f) * 0.15f * amt;
        // tail2 and the tip lag by 0.8 and 1.4 rad, so the swing travels down the tail as a wave.
        tail2.yRot += Mth.sin(ph - 0.8f) * 0.3f * amt;
        tailTip.yRot += Mth.sin(ph - 1.4f) * 0.3f * amt;

        // Idle breathing.
        float breath = Mth.sin(age * 0.07f);
        body.xRot += breath * 0.012f;
        // The jaw rests 0.08 rad open and breathes by ±0.04, so when idle it stays between 0.04
        // and 0.12 rad.
        jaw.xRot += 0.08f + breath * 0.04f;

        // Degrees become radians. The head takes 60% of the yaw and the neck 30%, together 90% of
        // netHeadYaw. Pitch goes to the head only, at 50%.
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
        neck.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.3f;
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.5f;

        // Strike poses.
        float t = age - e.clientActionAt;
        // t counts ticks since the action began. Each pose ends by its own timing curves rather
        // than by clientAction changing. Values other than 110-115 add nothing.
        switch (e.clientAction) {
            // back eases in over 8 ticks, then drops to zero over 3. snap is a 10-tick pulse from
            // t = 8 that peaks at t = 13. At t = 9, back = 0.667 and snap = sin(0.1π) = 0.309.
            case 110 -> { // bite
                int w = 8;
                float back = t < w ? ease(t / w)
                    : Math.max(0f, 1f - (t - w) / 3f);
                float snap = t < w ? 0f : bump(t - w, 10f);
                neck.xRot += -0.55f * back + 0.5f * snap;       // rear, then strike
                head.xRot += -0.35f * back + 0.35f * snap;
                jaw.xRot += 1.0f * back - 0.30f * snap;         // maw yawns wide, snaps
                body.xRot += 0.08f * snap;
                mane.xRot -= 0.3f * back;                       // ridge hackles
            }
            // The crouch eases in over 12 ticks and is gone by t = 15. The leap pulse runs 30
            // ticks from t = 12 and peaks at t = 27. Positive y lowers the body in model space.
            case 111 -> {
                // Crouch, then leap.
                int w = 12;
                float crouch = t < w ? ease(t / w)
                    : Math.max(0f, 1f - (t - w) / 3f);
                float fly = t < w ? 0f : bump(t - w, 30f);
                body.y += 4.0f * crouch;
                body.xRot += 0.15f * crouch - 0.25f * fly;
                rightFore.xRot += -0.6f * crouch - 1.3f * fly;
                leftFore.xRot += -0.6f * crouch - 1.2f * fly;
                rightForeLow.xRot += 0.5f * fly;
                leftForeLow.xRot += 0.5f * fly;
                rightHind.xRot += 0.7f * crouch + 1.0f * fly;   // legs tucked beneath
                leftHind.xRot += 0.7f * crouch + 1.0f * fly;
                neck.xRot += 0.2f * crouch - 0.35f * fly;
                jaw.xRot += 0.7f * fly;                          // snarling open in flight
                tail.xRot += -0.5f * fly;
                mane.xRot -= 0.3f * fly;
            }
            // The rear eases in over 14 ticks and fades over 6. stream holds at 1 from t = 14 to
            // 50, then falls to zero by t = 58; for example, t = 54 gives 1 - 4/8 = 0.5.
            case 112 -> {
                // Rear back with the maw open, then hold it open while streaming.
                int w = 14;
                float rear = t < w ? ease(t / w) : Math.max(0f, 1f - (t - w) / 6f);
                float stream = t < w ? 0f : (t < w + 36 ? 1f : Math.max(0f, 1f - (t - w - 36f) / 8f));
                body.xRot += -0.15f * rear;
                neck.xRot += -0.6f * rear + 0.3f * stream;
                head.xRot += -0.3f * rear + 0.15f * stream;
                jaw.xRot += 0.5f * rear + 0.9f * stream;
                mane.xRot -= 0.4f * rear + 0.2f * stream;
                rightFore.xRot += -0.25f * rear;
                leftFore.xRot += -0.25f * rear;
                // This head tremor is scaled by stream, so it only shows while the maw is held
                // open.
                head.zRot += Mth.sin(t * 0.9f) * 0.03f * stream;
            }
            // The paw rises over 8 ticks and lowers over 4. The stamp pulse runs 16 ticks from t =
            // 8 and peaks at t = 16.
            case 113 -> {
                // Right fore paw raised, then stamped down.
                int w = 8;
                float up = t < w ? ease(t / w) : Math.max(0f, 1f - (t - w) / 4f);
                float down = t < w ? 0f : bump(t - w, 16f);
                rightFore.xRot += -1.5f * up + 0.3f * down;       // raised, then stamp
                rightFore.zRot += -0.5f * up + 0.6f * down;
                rightForeLow.xRot += 0.6f * up;                   // cocked paw
                body.zRot += 0.08f * up - 0.1f * down;
                body.xRot += -0.1f * up + 0.12f * down;
                neck.xRot += -0.2f * up + 0.2f * down;
                jaw.xRot += 0.6f * up;
                leftFore.xRot += -0.2f * up;                      // weight shifts over support
            }
            case 114, 115 -> {
                // Howl; 115 is the longer pose that also rears and claws.
                int w = e.clientAction == 114 ? 50 : 70;
                float k = bump(t, w);
                float claw = e.clientAction == 115 ? k : 0f;
                body.xRot += -0.55f * claw - 0.10f * k;           // rears upright
                // Subtracting from y lifts the body, up to 6 units at the peak of the claw pose.
                body.y -= 6f * claw;
                // The two sine terms have opposite signs, so the fore paws rake in turn.
                rightFore.xRot += -1.3f * claw + Mth.sin(t * 0.5f) * 0.35f * claw; // claws
                leftFore.xRot += -1.1f * claw - Mth.sin(t * 0.5f) * 0.35f * claw;
                rightHind.xRot += 0.5f * claw;
                leftHind.xRot += 0.5f * claw;
                neck.xRot += -0.9f * k;
                head.xRot += -0.4f * k;
                jaw.xRot += 1.0f * k;                             // the howl
                mane.xRot -= 0.5f * k;
                tail.xRot += 0.3f * k;
            }
            default -> {}
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        // The color is passed to every part, which lets the glow layer tint the whole model.
        for (ModelPart p : roots) p.render(pose, buffer, light, overlay, color);
    }
}
