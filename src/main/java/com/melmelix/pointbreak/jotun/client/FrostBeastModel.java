/*
 * Defines and animates the frost beast's model: a body carrying a neck, head, jaw and two-piece
 * tail, plus four upper legs that each carry a lower leg, built from face-UV cube data on a 128 by
 * 160 texture. Each frame, setupAnim first returns every part to its rest pose. It then layers on
 * the walk cycle, breathing, head tracking and an enraged jaw tremble, and last an action pose
 * chosen by the entity's clientAction and timed from clientActionAt. The helpers ease and bump
 * shape those action timings. renderToBuffer draws the five top-level parts, and each part's
 * children are drawn with it.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.pointbreak.jotun.FrostBeastEntity;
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
 * Quadruped frost beast model with a two-segment tail, jointed legs and a hinged jaw.
 */
public class FrostBeastModel extends EntityModel<FrostBeastEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
        MelmeLixMod.id("jotun_frost_beast"), "main");
    public static final ResourceLocation TEXTURE =
        MelmeLixMod.id("textures/entity/jotun/frost_beast.png");
    public static final ResourceLocation GLOW =
        MelmeLixMod.id("textures/entity/jotun/frost_beast_glow.png");

    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart tail;
    private final ModelPart tail2;
    private final ModelPart rightFore;
    private final ModelPart leftFore;
    private final ModelPart rightForeLow;
    private final ModelPart leftForeLow;
    private final ModelPart rightHind;
    private final ModelPart leftHind;
    private final ModelPart rightHindLow;
    private final ModelPart leftHindLow;
    /**
     * The five parts attached directly to the mesh root. setupAnim resets everything beneath them
     * and renderToBuffer draws them, so a new top-level part must be added here to be posed and
     * drawn.
     */
    private final ModelPart[] roots;

    /**
     * Each name must exist in the baked layer under the parent used here, for example jaw under
     * head, under neck, under body.
     */
    public FrostBeastModel(final ModelPart root) {
        this.body = root.getChild("body");
        this.neck = this.body.getChild("neck");
        this.head = this.neck.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.tail = this.body.getChild("tail");
        this.tail2 = this.tail.getChild("tail2");
        this.rightFore = root.getChild("right_fore");
        this.leftFore = root.getChild("left_fore");
        this.rightForeLow = this.rightFore.getChild("right_fore_low");
        this.leftForeLow = this.leftFore.getChild("left_fore_low");
        this.rightHind = root.getChild("right_hind");
        this.leftHind = root.getChild("left_hind");
        this.rightHindLow = this.rightHind.getChild("right_hind_low");
        this.leftHindLow = this.leftHind.getChild("left_hind_low");
        this.roots = new ModelPart[]{this.body, this.rightFore, this.leftFore, this.rightHind, this.leftHind};
    }

    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        // Geometry comes from the face-UV cube definitions named "frostbeastmodel".
        FaceUvCube.parts(root, "frostbeastmodel");
        // UVs are laid out against a 128 by 160 pixel texture.
        return LayerDefinition.create(mesh, 128, 160);
    }

    /**
     * Smoothstep: t is clamped to [0, 1] and 3u² − 2u³ is returned, so motion starts and ends with
     * zero speed. For example, ease(0.5) = 0.25 × 2 = 0.5, and ease(2) = 1.
     */
    private static float ease(final float t) {
        final float u = Mth.clamp(t, 0.0F, 1.0F);
        return u * u * (3.0F - 2.0F * u);
    }

    /** A buildup→impact→recover curve: zero outside [0, span], a single hump peaked at span/2. */
    private static float bump(final float t, final float span) {
        if (t < 0.0F || t > span) {
            return 0.0F;
        }
        // With span 10, t = 5 gives sin(π/2) = 1 and t = 3 gives about 0.81.
        return Mth.sin((float) Math.PI * t / span);
    }

    @Override
    public void setupAnim(final FrostBeastEntity entity, final float limbSwing, final float limbSwingAmount,
                          final float age, final float netHeadYaw, final float headPitch) {
        for (final ModelPart p : this.roots) {
            // Every pose change below uses += or -=, so this reset to the layer's rest pose is
            // what stops offsets piling up from frame to frame.
            p.getAllParts().forEach(ModelPart::resetPose);
        }
        final float ph = limbSwing * 0.55F;
        // Leg swing grows with speed and then saturates: limbSwingAmount 0.5 gives 0.65, and
        // anything from about 0.77 up gives 1.
        final float amt = Math.min(1.0F, limbSwingAmount * 1.3F);
        // Diagonal pairs walk together; the swing ramps with speed.
        final float stride = Mth.cos(ph) * 0.75F * amt;
        // cos(ph + π) equals −cos(ph), so counterStride is always the negation of stride.
        final float counterStride = Mth.cos(ph + (float) Math.PI) * 0.75F * amt;
        this.rightFore.xRot += stride;
        this.leftHind.xRot += stride;
        this.leftFore.xRot += counterStride;
        this.rightHind.xRot += counterStride;
        // Lower leg joints bend on one half of the stride only.
        this.rightForeLow.xRot -= Math.max(0.0F, -stride) * 0.90F;
        this.leftForeLow.xRot -= Math.max(0.0F, -counterStride) * 0.90F;
        this.rightHindLow.xRot += Math.max(0.0F, stride) * 0.70F;
        this.leftHindLow.xRot += Math.max(0.0F, counterStride) * 0.70F;
        // The absolute sine peaks twice per stride cycle, shifting the body by up to 1.2 units at
        // full speed.
        this.body.y += Math.abs(Mth.sin(ph)) * 1.2F * amt;
        this.body.zRot += Mth.sin(ph) * 0.04F * amt;
        // The neck bobs at twice the stride rate.
        this.neck.xRot += Mth.sin(ph * 2.0F) * 0.06F * amt;
        // The tail sways at its root and its second segment follows out of phase.
        this.tail.yRot += Mth.sin(ph) * 0.35F * amt + Mth.sin(age * 0.05F) * 0.12F;
        this.tail2.yRot += Mth.sin(ph - 0.8F) * 0.30F * amt;
        // Idle breathing.
        final float breath = Mth.sin(age * 0.08F);
        this.body.xRot += breath * 0.015F;
        // The constant 0.04 outweighs the ±0.03 breathing term, so the jaw always sits at least
        // 0.01 rad open beyond its rest pose.
        this.jaw.xRot += 0.04F + breath * 0.03F;
        // Look direction is shared: the head takes 60% of the yaw and the neck 30%, so a
        // netHeadYaw of 50° adds 30° to the head and 15° to the neck.
        this.head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.6F;
        this.neck.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.3F;
        this.head.xRot += headPitch * Mth.DEG_TO_RAD * 0.5F;
        // Enraged: the jaw opens further and trembles.
        if (entity.enraged()) {
            this.jaw.xRot += 0.08F + Math.abs(Mth.sin(age * 0.3F)) * 0.06F;
        }
        // Attack telegraphs by action id — t counts from action start; each pose is
        // buildup → impact → recovery laid over the base locomotion.
        final float t = age - entity.clientActionAt;
        switch (entity.clientAction) {
            case 100: {
                final int w = 9;
                // Up to t = 9 the head draws back. After that, back falls linearly to 0 over 3
                // ticks while snap runs a 10-tick hump, so at t = 12 back is 0 and snap is about
                // 0.81.
                final float back = t < w ? ease(t / w) : Math.max(0.0F, 1.0F - (t - w) / 3.0F);
                final float snap = t < w ? 0.0F : bump(t - w, 10.0F);
                this.neck.xRot += -0.5F * back + 0.45F * snap;
                this.head.xRot += -0.35F * back + 0.30F * snap;
                this.jaw.xRot += 0.9F * back - 0.2F * snap;
                this.body.xRot += 0.06F * snap;
                break;
            }
            case 101: {
                final int w = 16;
                // A 16-tick crouch shifts body.y by up to 3 and folds the legs. A 22-tick leap
                // hump then swings the fore legs one way and the hind legs the other, and opens
                // the jaw.
                final float crouch = t < w ? ease(t / w) : Math.max(0.0F, 1.0F - (t - w) / 3.0F);
                final float fly = t < w ? 0.0F : bump(t - w, 22.0F);
                this.body.y += 3.0F * crouch;
                this.rightFore.xRot += -0.5F * crouch - 1.1F * fly;
                this.leftFore.xRot += -0.5F * crouch - 1.0F * fly;
                this.rightHind.xRot += 0.6F * crouch + 0.9F * fly;
                this.leftHind.xRot += 0.6F * crouch + 0.9F * fly;
                this.neck.xRot += -0.3F * fly;
                this.jaw.xRot += 0.6F * fly;
                this.tail.xRot += -0.4F * fly;
                break;
            }
            case 102: {
                final int w = 10;
                // wind drops straight to 0 at t = 10, and a 14-tick hump then whips the body and
                // tail the opposite way to their windup.
                final float wind = t < w ? ease(t / w) : 0.0F;
                final float whip = t < w ? 0.0F : bump(t - w, 14.0F);
                this.body.yRot += 0.35F * wind - 0.7F * whip;
                this.tail.yRot += -0.6F * wind + 1.4F * whip;
                this.tail2.yRot += 0.6F * whip;
                break;
            }
            case 103: {
                final int w = 18;
                final float rear = t < w ? ease(t / w) : Math.max(0.0F, 1.0F - (t - w) / 6.0F);
                // stream holds at 1 for 40 ticks after the 18-tick rear-up (t from 18 to 58), then
                // fades linearly to 0 by t = 66.
                final float stream = t < w ? 0.0F : (t < w + 40 ? 1.0F : Math.max(0.0F, 1.0F - (t - w - 40.0F) / 8.0F));
                this.body.xRot += -0.2F * rear;
                this.neck.xRot += -0.5F * rear + 0.25F * stream;
                this.head.xRot += -0.3F * rear + 0.1F * stream;
                this.jaw.xRot += 0.5F * rear + 0.85F * stream;
                this.rightFore.xRot += -0.3F * rear;
                this.leftFore.xRot += -0.3F * rear;
                break;
            }
            case 104:
            case 105: {
                // Both ids share one hump, lasting 40 ticks for 104 and 70 ticks for 105. Only 105
                // adds the clawing foreleg pose, so 104 moves just the body, neck, head and jaw.
                final float span = entity.clientAction == 105 ? 70.0F : 40.0F;
                final float k = bump(t, span);
                final float claw = entity.clientAction == 105 ? k : 0.0F;
                this.body.xRot += -0.45F * claw - 0.1F * k;
                this.rightFore.xRot += -1.1F * claw + Mth.sin(t * 0.5F) * 0.3F * claw;
                this.leftFore.xRot += -0.9F * claw - Mth.sin(t * 0.5F) * 0.3F * claw;
                this.neck.xRot += -0.8F * k;
                this.head.xRot += -0.4F * k;
                this.jaw.xRot += 0.9F * k;
                break;
            }
            case 106: {
                final float k = bump(t, 80.0F);
                // The head rolls at twice the rate of the body sway, and both are scaled by a
                // single 80-tick hump.
                this.head.zRot += Mth.sin(t * 0.7F) * 0.35F * k;
                this.neck.xRot += 0.35F * k;
                this.body.zRot += Mth.sin(t * 0.35F) * 0.08F * k;
                this.jaw.xRot += 0.4F * k;
                break;
            }
            // Any other id adds nothing beyond the base pose.
            default:
                break;
        }
    }

    @Override
    public void renderToBuffer(final PoseStack pose, final VertexConsumer buffer, final int light,
                               final int overlay, final int color) {
        for (final ModelPart p : this.roots) {
            // Rendering a root also renders its children, so the neck, head, jaw, tail and lower
            // legs need no separate calls.
            p.render(pose, buffer, light, overlay, color);
        }
    }
}
