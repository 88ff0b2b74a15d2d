package com.melmelix.siege.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.siege.SiegeActorEntity;
import com.melmelix.world.wakanda.people.client.WeaponHold;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * siege actors drawn as player-shaped people: a skin per kind (with per-entity variants), body language
 * from the pose number the entity carries, done as bone rotations on the player model. the suited king
 * and the spirit are drawn by hand instead of through the vanilla pipeline
 */
public class SiegeActorRenderer extends HumanoidMobRenderer<SiegeActorEntity, SiegeActorRenderer.Model> {

    /**
     * the superclass builds the wide model and stores it in the mutable model field; this copy
     * keeps it reachable after render swaps model to slim
     */
    private final Model wide = model;
    private final Model slim;

    public SiegeActorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);

        slim = new Model(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // swap the vanilla held-item layer for Held so managed weapons go through WeaponHold
        layers.removeIf(l -> l instanceof ItemInHandLayer<?, ?> && !(l instanceof Held));
        addLayer(new Held(this, ctx.getItemInHandRenderer()));
    }

    /** held-item layer that hands managed weapons to {@link WeaponHold} and leaves everything else to vanilla */
    static final class Held extends ItemInHandLayer<SiegeActorEntity, Model> {
        private final net.minecraft.client.renderer.ItemInHandRenderer hand;

        Held(SiegeActorRenderer parent, net.minecraft.client.renderer.ItemInHandRenderer hand) {
            super(parent, hand);
            this.hand = hand;
        }

        @Override
        protected void renderArmWithItem(LivingEntity e, net.minecraft.world.item.ItemStack stack,
                                         net.minecraft.world.item.ItemDisplayContext ctx, HumanoidArm arm,
                                         PoseStack pose, MultiBufferSource buffers, int packed) {
            // the spear thrust only reads the main hand's attackTime; the off hand always passes
            // zero swing
            if (e instanceof SiegeActorEntity actor && WeaponHold.managed(stack)) {
                boolean main = arm == actor.getMainArm();
                float amt = main ? getParentModel().attackTime : 0f;
                // a spear in the main hand thrusts with the swing; the kneeling pose (7) holds it further out
                float guard = 0f;
                if (WeaponHold.spear(stack) && main) {
                    // the pose number is checked on the entity, not the model, so a spear held in
                    // pose 7 keeps its 0.7 guard even before the kneel has fully blended in
                    guard = WeaponHold.thrust(actor.pose() == SiegeActorEntity.P_KNEEL ? 0.7f : 0f, amt);
                }
                WeaponHold.render(getParentModel(), hand, e, stack, ctx, arm, guard, pose, buffers, packed);
            } else {
                super.renderArmWithItem(e, stack, ctx, arm, pose, buffers, packed);
            }
        }
    }

    public static class Model extends PlayerModel<SiegeActorEntity> {

        public Model(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(SiegeActorEntity e, float limbSwing, float limbVel, float age,
                              float yaw, float pitch) {
            super.setupAnim(e, limbSwing, limbVel, age, yaw, pitch);
            // poses ease in over six ticks of pose age, lerping from whatever the locomotion just set
            float blend = Mth.clamp(e.poseAge(age - (int) age) / 6f, 0f, 1f);
            // a slight breathing sway, mixed into some poses and the neutral stance
            float breathe = Mth.sin(age * 0.08f) * 0.04f;
            switch (e.pose()) {
                case SiegeActorEntity.P_HALT -> { // right arm held out forward
                    arm(rightArm, -1.45f, 0f, 0.15f, blend);
                }
                case SiegeActorEntity.P_WORK -> {
                    // fists up, bobbing
                    float wind = Mth.sin(age * 0.5f) * 0.25f;
                    arm(rightArm, -1.1f + wind, -0.2f, 0f, blend);
                    arm(leftArm, -0.9f + Mth.cos(age * 0.45f) * 0.2f, 0.2f, 0f, blend);
                }
                case SiegeActorEntity.P_CROSSED -> { // both arms bent and turned outward
                    arm(rightArm, -0.95f, -0.75f, 0f, blend);
                    arm(leftArm, -0.95f, 0.75f, 0f, blend);
                }
                case SiegeActorEntity.P_TELL -> { // pointing, with a small bob
                    arm(rightArm, -0.7f + Mth.sin(age * 0.18f) * 0.18f, -0.25f, 0.25f + breathe, blend);
                    arm(leftArm, -0.2f, 0f, -0.1f, blend);
                }
                case SiegeActorEntity.P_HEART -> { // right arm forward and across, left arm loose
                    arm(rightArm, -1.25f, -0.95f, 0f, blend);
                    arm(leftArm, breathe, 0f, -0.08f, blend);
                }
                case SiegeActorEntity.P_POINT -> { // right arm held level
                    arm(rightArm, -1.55f, -0.1f, 0f, blend);
                }
                case SiegeActorEntity.P_KNEEL -> { // kneeling: right arm raised high, right leg forward
                    arm(rightArm, -2.2f, -0.4f, 0.2f, blend);
                    arm(leftArm, -1.0f, 0.5f, 0f, blend);
                    // legs are lerped here rather than through arm() because only xRot should
                    // ease; rightLeg.yRot is scaled directly and ignores its walking value
                    rightLeg.xRot = Mth.lerp(blend, rightLeg.xRot, -1.45f);
                    leftLeg.xRot = Mth.lerp(blend, leftLeg.xRot, -0.15f);
                    rightLeg.yRot = 0.2f * blend;
                }
                case SiegeActorEntity.P_OFFER -> { // both arms forward
                    arm(rightArm, -1.05f + breathe, -0.3f, 0f, blend);
                    arm(leftArm, -1.05f + breathe, 0.3f, 0f, blend);
                }
                case SiegeActorEntity.P_FALLEN -> { // fall: arms thrown out, knees give, then the body topples
                    // the fall ignores blend and sets every bone outright, so it does not mix with
                    // the locomotion pose at all
                    float age2 = e.poseAge(age - (int) age);
                    // burst rises over ticks 0 to 4, holds until 6, then fades out by 14; e.g. at
                    // age 10 it is 1 times (1 minus 0.5), so 0.5
                    float burst = Mth.clamp(age2 / 4f, 0f, 1f) * (1f - Mth.clamp((age2 - 6f) / 8f, 0f, 1f));
                    float k = fallKneel(age2);
                    float down = fallTopple(age2);
                    // the factor (1 minus down) hands the kneel over to the topple, so by age 26
                    // only the down terms remain
                    rightArm.xRot = -1.1f * burst - 0.25f * k * (1f - down);
                    leftArm.xRot = -0.9f * burst - 0.2f * k * (1f - down);
                    rightArm.yRot = 0f;
                    leftArm.yRot = 0f;
                    rightArm.zRot = 0.55f * burst + 0.12f + 0.5f * down;
                    leftArm.zRot = -0.55f * burst - 0.12f - 0.15f * down;
                    rightLeg.xRot = -1.45f * k * (1f - down) - 0.2f * down;
                    leftLeg.xRot = -0.25f * k * (1f - down) + 0.15f * down;
                    rightLeg.yRot = 0.2f * k * (1f - down);
                    leftLeg.yRot = 0f;
                    head.xRot = 0.35f * burst - 0.25f * k * (1f - down) + 0.15f * down;
                    head.yRot = 0.3f * down; // head turned aside as he goes down
                    body.xRot = -0.2f * burst + 0.15f * k * (1f - down);
                    // hat is copied from head here because this branch overwrote head after
                    // super.setupAnim had already synced them
                    hat.copyFrom(head);
                }
                default -> {
                    // a trickle of arm life even on the neutral stance
                    rightArm.zRot += breathe * 0.5f;
                    leftArm.zRot -= breathe * 0.5f;
                }
            }
            // keep the outer layers riding the posed limbs
            leftPants.copyFrom(leftLeg);
            rightPants.copyFrom(rightLeg);
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
            jacket.copyFrom(body);
        }

        /** knee bend of the fall: a smoothstep from pose age 5 to 14 */
        static float fallKneel(float age) {
            float t = Mth.clamp((age - 5f) / 9f, 0f, 1f);
            return t * t * (3f - 2f * t);
        }

        /** topple of the fall: a smootherstep blended with a quadratic ease, from pose age 13 to 26 */
        static float fallTopple(float age) {
            float t = Mth.clamp((age - 13f) / 13f, 0f, 1f);
            // both terms reach 1 at t 1 and their weights add up to 1, so the topple ends at
            // exactly 1 by age 26; at t 0.5 it gives 0.3 plus 0.1, which is 0.4
            return t * t * t * (t * (t * 6f - 15f) + 10f) * 0.6f + t * t * 0.4f;
        }

        private static void arm(ModelPart part, float x, float y, float z, float blend) {
            part.xRot = Mth.lerp(blend, part.xRot, x);
            part.yRot = Mth.lerp(blend, part.yRot, y);
            part.zRot = Mth.lerp(blend, part.zRot, z);
        }
    }

    /**
     * caches ResourceLocations by path so the texture switch does not build a new one every frame;
     * it is only touched from the render thread
     */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    private static ResourceLocation tex(String path) {
        return TEX.computeIfAbsent(path,
                p -> MelmeLixMod.id("textures/entity/" + p + ".png"));
    }

    private static int variant(SiegeActorEntity e, int count) {
        // the UUID hash is fixed for an entity, so its variant stays the same across frames and
        // reloads; floorMod keeps the result in 0 to count minus 1
        return Math.floorMod(e.getUUID().hashCode() >>> 4, count);
    }

    private static boolean slimOf(SiegeActorEntity e) {
        return switch (e.kind()) {
            // the slim choice is derived from the same variant number as the texture, so each skin
            // always pairs with the same arm width
            case SiegeActorEntity.WORKER -> variant(e, 4) % 2 == 1;
            case SiegeActorEntity.CIVILIAN -> variant(e, 8) % 2 == 0;
            case SiegeActorEntity.GENERAL, SiegeActorEntity.GUARD -> true;
            default -> false;
        };
    }

    @Override
    public ResourceLocation getTextureLocation(SiegeActorEntity e) {
        return switch (e.kind()) {
            case SiegeActorEntity.MEDIC -> tex("siege/medic");
            case SiegeActorEntity.ELDER -> tex("siege/elder");
            case SiegeActorEntity.CIVILIAN -> tex("wakanda_people/citizen_" + variant(e, 8));
            case SiegeActorEntity.WORKER -> tex("wakanda_people/engineer_" + variant(e, 4));
            case SiegeActorEntity.GENERAL -> tex("siege/general");
            case SiegeActorEntity.GUARD -> tex("wakanda_people/royal_guard_" + variant(e, 6));
            default -> tex("wakanda_people/royal_guard_0");
        };
    }

    // panther suit drawn over the king and the spirit; the model part is baked lazily on first use
    private static final net.minecraft.resources.ResourceLocation SUIT =
            MelmeLixMod.id("textures/entity/panther/tchaka_suit.png");
    private static final net.minecraft.resources.ResourceLocation SUIT_GLOW =
            MelmeLixMod.id("textures/entity/panther/tchaka_suit_glow.png");
    private net.minecraft.client.model.geom.ModelPart suit;

    @Override
    public void render(SiegeActorEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // model is set on every call because the renderer is shared by all actors; the king and
        // the spirit then ignore it and use wide directly
        model = slimOf(e) ? slim : wide;
        if (e.kind() == SiegeActorEntity.FALLEN) {
            king(e, partialTick, pose, buffers, packedLight);
            return;
        }
        if (e.kind() == SiegeActorEntity.SPIRIT) {
            spirit(e, yaw, partialTick, pose, buffers);
            return;
        }
        pose.pushPose();
        // the kneeling pose sinks the whole body as it eases in
        if (e.pose() == SiegeActorEntity.P_KNEEL) {
            float held = e.poseAge(partialTick);
            // the same six-tick ease as the model blend, so the body has sunk the full 0.32 blocks
            // once the pose is fully in
            pose.translate(0, -0.32 * Mth.clamp(held / 6f, 0f, 1f), 0);
        }
        super.render(e, yaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }

    /** the king: a royal-guard body in the panther suit, kneeling and then toppling during the fall pose */
    private void king(com.melmelix.siege.SiegeActorEntity e, float partial,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        float age = e.tickCount + partial;
        float fall = e.pose() == SiegeActorEntity.P_FALLEN
                ? e.poseAge(partial) : 0f;
        float knee = Model.fallKneel(fall);
        float down = Model.fallTopple(fall);

        // same transform as the vanilla living renderer, facing along the body yaw
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        pose.pushPose();
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - bodyYaw));
        // sink while the knees bend, then roll onto the side as the body topples,
        // lifted a little so the torso does not clip the ground
        pose.translate(0f, -0.32f * knee * (1f - down), 0f);
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(88f * down));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-8f * down));
        pose.translate(0f, 0.06f * down, 0f);
        // flip and scale, then translate by 1.501, the same steps the vanilla living renderer
        // takes so model space lines up with the entity's feet
        pose.scale(-1f, -1f, 1f);
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        pose.translate(0f, -1.501f, 0f);

        Model m = wide;
        // these flags are reset by hand because this path skips the vanilla render that would
        // normally set them
        m.attackTime = 0;
        m.riding = false;
        m.young = false;
        m.prepareMobModel(e, 0f, 0f, partial);
        // limb swing, look yaw and pitch are zero, so the king stands still with his head straight
        // and only the pose animates him
        m.setupAnim(e, 0f, 0f, age, 0f, 0f);

        // the suit part is shared by the king and the spirit on this renderer and is built once,
        // on whichever of them draws first
        if (suit == null) {
            suit = com.melmelix.panther.client.PantherSuitModel.build(0);
        }
        // the suit bones copy the model's pose after setupAnim so the suit follows the limbs;
        // copying before setupAnim would leave it a frame behind
        suit.getChild("head").copyFrom(m.head);
        suit.getChild("body").copyFrom(m.body);
        suit.getChild("right_arm").copyFrom(m.rightArm);
        suit.getChild("left_arm").copyFrom(m.leftArm);
        suit.getChild("right_leg").copyFrom(m.rightLeg);
        suit.getChild("left_leg").copyFrom(m.leftLeg);

        // the royal-guard skin under the suit
        int overlay = OverlayTexture.NO_OVERLAY;
        m.renderToBuffer(pose, buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(tex("wakanda_people/royal_guard_0"))),
                light, overlay);
        suit.render(pose, buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(SUIT)), light, overlay);
        // the glow pass is left out of shader shadow passes so the emissive layer does not cast a
        // shadow
        if (!com.melmelix.client.ShaderCompat.shadowPass()) {
            // the glow fades as he topples
            int glow = (int) (110f * (1f - 0.7f * down));
            suit.render(pose, buffers.getBuffer(
                    net.minecraft.client.renderer.RenderType.eyes(SUIT_GLOW)), light,
                    overlay, (glow << 24) | (glow << 16) | (glow << 8) | glow);
        }
        pose.popPose();
    }

    /**
     * the spirit: a translucent, full-bright suited figure hovering above the ground, its opacity and glow
     * following presence; drawn on the wide model
     */
    private void spirit(com.melmelix.siege.SiegeActorEntity e, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers) {
        float presence = e.presence() / 100f;
        // presence is on a 0 to 100 scale; 1 or less draws nothing
        if (presence <= 0.01f) {
            return; // not visible yet
        }
        float age = e.tickCount + partial;
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        float headYaw = net.minecraft.util.Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot) - bodyYaw;

        pose.pushPose();
        // hovers, bobbing slowly
        pose.translate(0.0, 0.08 + net.minecraft.util.Mth.sin(age * 0.05f) * 0.05, 0.0);
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - bodyYaw));
        pose.scale(-1f, -1f, 1f);
        pose.scale(0.97499996f, 0.97499996f, 0.97499996f);   // a touch larger than the king's 0.9375
        pose.translate(0f, -1.501f, 0f);

        // the head follows the entity's look direction
        Model m = wide;
        m.attackTime = 0;
        m.riding = false;
        m.young = false;
        m.prepareMobModel(e, 0f, 0f, partial);
        m.setupAnim(e, 0f, 0f, age, headYaw, net.minecraft.util.Mth.lerp(partial, e.xRotO, e.getXRot()));

        if (suit == null) {
            suit = com.melmelix.panther.client.PantherSuitModel.build(0);
        }
        suit.getChild("head").copyFrom(m.head);
        suit.getChild("body").copyFrom(m.body);
        suit.getChild("right_arm").copyFrom(m.rightArm);
        suit.getChild("left_arm").copyFrom(m.leftArm);
        suit.getChild("right_leg").copyFrom(m.rightLeg);
        suit.getChild("left_leg").copyFrom(m.leftLeg);

        // e.g. presence 100 gives an alpha of 209; the suit never goes fully opaque
        int alpha = (int) (presence * 0.82f * 255f); // transparency ∝ presence
        int tint = (alpha << 24) | 0xd8d0ff;        // pale ghost-blue

        // full-bright and translucent: a faint violet skin pass, then the tinted suit
        int light = net.minecraft.client.renderer.LightTexture.FULL_BRIGHT;
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityTranslucent(tex("wakanda_people/royal_guard_0")));
        m.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY,
                (Math.max(0, alpha - 40) << 24) | 0x6050a0);
        vc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.entityTranslucent(SUIT));
        suit.render(pose, vc, light, OverlayTexture.NO_OVERLAY, tint);
        if (!com.melmelix.client.ShaderCompat.shadowPass()) {
            float pulse = 0.7f + 0.3f * net.minecraft.util.Mth.sin(age * 0.12f); // slow glow pulse
            // the glow pulses between 70% and 100% of presence, so it fades out together with the
            // figure
            int glow = (int) (presence * pulse * 255);
            suit.render(pose, buffers.getBuffer(
                    net.minecraft.client.renderer.RenderType.eyes(SUIT_GLOW)), light, OverlayTexture.NO_OVERLAY,
                    (glow << 24) | (glow << 16) | (glow << 8) | glow);
        }
        pose.popPose();
    }
}
