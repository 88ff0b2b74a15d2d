/*
 * Renders the bartender mob as a slightly shrunken player figure whose skin is one of nine
 * textures chosen by the entity's variant. Each frame the model reads the entity's act, trick and
 * act progress and overwrites arm, head, body and leg rotations on top of the vanilla player
 * animation. The Props layer draws the main and off-hand items. During some throw tricks it asks
 * airborne for a model-space position and twirl angle, built by arc between the two hand points,
 * and draws the main prop there instead of in the hand.
 */
package com.melmelix.knowhere.casino.bar.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.bar.BartenderEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * Client side of the bartender: the player model, nine skins picked by
 * variant, the per-act poses and the carried props.
 */
public class BartenderRenderer extends MobRenderer<BartenderEntity, PlayerModel<BartenderEntity>> {

    public BartenderRenderer(EntityRendererProvider.Context context) {
        // Bakes the vanilla player layer, so skins use the player texture layout; 0.5 is the
        // shadow radius.
        super(context, new BartenderModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // The prop layer reuses the context's item-in-hand renderer, so held props are drawn the
        // way vanilla draws held items.
        addLayer(new Props(this, context.getItemInHandRenderer()));
    }

    /**
     * Lazy cache with one slot per skin index; a slot stays null until that skin is first asked
     * for.
     */
    private static final ResourceLocation[] SKINS = new ResourceLocation[9];

    @Override
    public ResourceLocation getTextureLocation(BartenderEntity e) {
        // floorMod keeps any variant, negative or large, inside 0 to 8: variant -1 gives 8, and
        // variant 10 gives 1.
        int i = Math.floorMod(e.variant(), 9);
        ResourceLocation skin = SKINS[i];
        if (skin == null) {
            // The location is built only once per index and then reused, so rendering does not
            // allocate a new ResourceLocation every frame.
            skin = SKINS[i] = MelmeLixMod.id("textures/entity/bartender/bartender_" + i + ".png");
        }
        return skin;
    }

    @Override
    protected void scale(BartenderEntity e, PoseStack pose, float partial) {
        // 15/16 of player size.
        pose.scale(0.9375f, 0.9375f, 0.9375f);
    }

    /**
     * During act 6 with trick 1 the whole figure turns once around,
     * eased in and out.
     */
    @Override
    protected void setupRotations(BartenderEntity e, PoseStack pose, float bob, float yBodyRot, float partial, float scale) {
        // The body yaw is applied first, so the extra spin turns the figure about its own vertical
        // axis.
        super.setupRotations(e, pose, bob, yBodyRot, partial, scale);
        if (e.act() == BartenderEntity.ACT_TOSS && e.trick() == 1) {
            float p = e.actProgress(partial);
            // The spin takes up p from 0.15 to 0.60. For example, p = 0.375 gives k = 0.5,
            // smoothstep keeps it at 0.5, and the figure has turned -180 degrees.
            float k = Mth.clamp((p - 0.15f) / 0.45f, 0f, 1f);
            k = k * k * (3f - 2f * k); // smoothstep ease-in-out
            // At k = 1 the turn is a full -360 degrees, so the figure ends facing where it started
            // and the pose does not jump after the window.
            pose.mulPose(Axis.YP.rotationDegrees(-360f * k));
        }
    }

    /*
     * Hand positions in model space, used when a prop is drawn free in
     * the air during a throw instead of in the hand.
     */
    static final float[] RIGHT_HAND = {-0.31f, 0.20f, -0.60f};
    /**
     * Mirror of RIGHT_HAND across x. Both points are fed to arc and used directly as translations
     * in the prop layer.
     */
    static final float[] LEFT_HAND = {0.31f, 0.20f, -0.60f};

    /** Linear from one point to the other with a parabolic lift that
     * peaks {@code high} above the line at the midpoint. */
    static float[] arc(float[] from, float[] to, float high, float t) {
        // x and z move linearly. At t = 0 and t = 1 the lift term is zero, so the arc starts and
        // ends exactly on the two points.
        float x = Mth.lerp(t, from[0], to[0]);
        float z = Mth.lerp(t, from[2], to[2]);
        // Model space has y pointing down, so subtracting lifts the prop upward. At t = 0.5,
        // 4·t·(1−t) = 1, so the full height is reached there.
        float y = Mth.lerp(t, from[1], to[1]) - high * 4f * t * (1f - t);
        return new float[]{x, y, z};
    }

    /**
     * Where, if anywhere, the prop rides in the air this frame:
     * {@code {x, y, z, twirl degrees}} in model space. Null means the
     * prop is in hand and the ordinary carry applies.
     */
    static float[] airborne(BartenderEntity e, float partial) {
        // Each trick owns a window of p. Outside every window, and for any act other than ACT_FLIP
        // or ACT_TOSS, the method returns null.
        float p = e.actProgress(partial);
        if (e.act() == BartenderEntity.ACT_FLIP && e.trick() == 0 && p > 0.22f && p < 0.78f) {
            // One tall arc back into the same hand, two turns.
            float t = (p - 0.22f) / 0.56f;
            float[] at = arc(RIGHT_HAND, RIGHT_HAND, 1.25f, t);
            // t maps p from 0.22–0.78 onto 0–1. At p = 0.5, t = 0.5, so the prop sits 1.25 above
            // the hand with a twirl of 360 degrees.
            return new float[]{at[0], at[1], at[2], 720f * t};
        }
        if (e.act() == BartenderEntity.ACT_TOSS) {
            if (e.trick() == 0) {
                if (p > 0.08f && p < 0.55f) {                    // the toss
                    float t = (p - 0.08f) / 0.47f;
                    float[] at = arc(RIGHT_HAND, LEFT_HAND, 1.30f, t);
                    // 540 degrees is one and a half turns by the time the prop reaches the left
                    // hand.
                    return new float[]{at[0], at[1], at[2], 540f * t};
                }
                if (p >= 0.55f && p < 0.62f) {                   // the catch
                    // For p from 0.55 to 0.62 the prop rests at the left hand with the twirl
                    // frozen at 540.
                    return new float[]{LEFT_HAND[0], LEFT_HAND[1], LEFT_HAND[2], 540f};
                }
                if (p >= 0.62f && p < 0.86f) {                   // the return
                    float t = (p - 0.62f) / 0.24f;
                    float[] at = arc(LEFT_HAND, RIGHT_HAND, 0.30f, t);
                    // A low arc back that adds 180 degrees, so the prop ends at 720 degrees, a
                    // whole number of turns.
                    return new float[]{at[0], at[1], at[2], 540f + 180f * t};
                }
            } else if (p > 0.10f && p < 0.70f) {                 // the juggle
                float t = (p - 0.10f) / 0.60f;
                float[] at = arc(RIGHT_HAND, RIGHT_HAND, 1.60f, t);
                return new float[]{at[0], at[1], at[2], 360f * t};
            }
        }
        return null;
    }

    /**
     * Player model posed per act on top of the vanilla animation.
     */
    static final class BartenderModel extends PlayerModel<BartenderEntity> {

        BartenderModel(ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(BartenderEntity e, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {
            int act = e.act();
            if (act != BartenderEntity.ACT_WALK) {
                // The swing is zeroed before super runs, so the vanilla arm and leg swing never
                // starts in the other acts.
                limbSwingAmount = 0f; // only act 1 keeps the limb swing
            }
            super.setupAnim(e, limbSwing, limbSwingAmount, age, headYaw, headPitch);

            // The age passed in is tickCount plus the partial tick, so subtracting tickCount
            // recovers the partial tick for the entity's timing methods.
            float partial = age - e.tickCount;
            float p = e.actProgress(partial);
            // p is used as a 0 to 1 fraction of the act in windows such as 0.22–0.78. t only feeds
            // sine and cosine oscillations.
            float t = e.actTime(partial);

            switch (act) {
                case BartenderEntity.ACT_IDLE -> {
                    // The left arm's sway is offset by 1 radian, so the two arms do not move in
                    // step.
                    arms(-0.35f + Mth.sin(age * 0.06f) * 0.03f, -0.15f,
                            -0.35f + Mth.sin(age * 0.06f + 1f) * 0.03f, 0.15f);
                }
                case BartenderEntity.ACT_WALK -> {
                    if (e.propMain() != 0) {
                        // With a prop in the main hand, the walk swing is damped to 40% and the
                        // arm is lifted forward by 0.45 radians.
                        rightArm.xRot = rightArm.xRot * 0.4f - 0.45f;
                    }
                }
                case BartenderEntity.ACT_REACH -> {
                    // up is 0 at both ends of the act and 1 at p = 0.5, where the arm reaches its
                    // highest at -2.85 radians.
                    float up = Mth.sin(p * Mth.PI);
                    rightArm.xRot = -0.40f - 2.45f * up;
                    rightArm.yRot = 0f;
                    rightArm.zRot = 0.08f;
                    leftArm.xRot = -0.20f;
                    head.xRot = -0.55f * up;
                    head.yRot = 0f;
                }
                case BartenderEntity.ACT_FLIP -> {
                    left(-0.95f, 0.35f);
                    if (e.trick() == 0) {
                        // Throw arm: wind up, throw, hold while the prop is up, catch.
                        float throwR = p < 0.15f ? -1.1f + p / 0.15f * 0.45f
                                : p < 0.25f ? -0.65f - (p - 0.15f) / 0.1f * 1.10f
                                : p < 0.75f ? -1.75f
                                : p < 0.85f ? -1.75f + (p - 0.75f) / 0.1f * 0.5f
                                : -1.25f + (p - 0.85f) / 0.15f * 0.15f;
                        // Trace of throwR: -1.1 at p = 0, -0.65 at 0.15, -1.75 from 0.25 to 0.75,
                        // -1.25 at 0.85 and -1.10 at 1. The arm ends where it began.
                        rightArm.xRot = throwR;
                        rightArm.yRot = -0.15f;
                        rightArm.zRot = 0f;
                        // The head looks up while the prop is in the air.
                        float air = p > 0.22f && p < 0.78f
                                ? Mth.sin((p - 0.22f) / 0.56f * Mth.PI) : 0f;
                        // air uses the same 0.22–0.78 window as airborne, so the head tilts
                        // furthest back when the prop is highest.
                        head.xRot = -0.70f * air;
                        head.yRot = 0f;
                    } else {
                        // Any other trick: the arm bobs twice and sweeps sideways once over the
                        // act.
                        rightArm.xRot = -1.15f + Mth.sin(p * Mth.TWO_PI * 2f) * 0.12f;
                        rightArm.yRot = -0.25f + Mth.sin(p * Mth.TWO_PI) * 0.30f;
                        rightArm.zRot = 0f;
                        head.xRot = 0.25f;
                    }
                }
                case BartenderEntity.ACT_POUR -> {
                    rightArm.xRot = -2.05f + Mth.sin(t * 0.5f) * 0.04f;
                    rightArm.yRot = -0.50f;
                    rightArm.zRot = 0f;
                    left(-0.95f, 0.45f);
                    head.xRot = 0.30f;
                    head.yRot = 0f;
                }
                case BartenderEntity.ACT_SHAKE -> {
                    // Both arms share s, so they shake together within ±0.32 radians.
                    float s = Mth.sin(t * 1.5f) * 0.32f;
                    rightArm.xRot = -2.35f + s;
                    rightArm.yRot = -0.50f;
                    rightArm.zRot = 0f;
                    leftArm.xRot = -2.15f + s;
                    leftArm.yRot = 0.65f;
                    leftArm.zRot = 0f;
                    body.yRot = Mth.sin(t * 0.75f) * 0.08f;
                    head.yRot = -0.20f;
                }
                case BartenderEntity.ACT_TOSS -> {
                    if (e.trick() == 0) {
                        // Toss from the right hand, catch with the left, hand it back.
                        float throwR = p < 0.10f ? p / 0.10f : 1f - Mth.clamp((p - 0.6f) / 0.3f, 0f, 1f) * 0.4f;
                        // throwR rises from 0 to 1 over the first 10% of the act and holds there.
                        // From p = 0.6 to 0.9 it falls to 0.6, so the arm goes from -1.0 up to
                        // -1.9 and settles at -1.54.
                        rightArm.xRot = -1.0f - 0.9f * throwR;
                        rightArm.yRot = -0.1f;
                        rightArm.zRot = 0f;
                        // The catch window 0.45–0.70 spans the toss's end at 0.55 and the catch
                        // hold in airborne.
                        float catchL = p > 0.45f && p < 0.70f ? Mth.sin((p - 0.45f) / 0.25f * Mth.PI) : 0f;
                        left(-1.5f + 0.4f * catchL, 0.2f);
                        // The head follows the toss window 0.08–0.55 from airborne.
                        head.xRot = -0.6f * (p > 0.08f && p < 0.55f ? Mth.sin((p - 0.08f) / 0.47f * Mth.PI) : 0f);
                        head.yRot = 0f;
                    } else {
                        // up matches airborne's juggle window 0.10–0.70, so the head and left arm
                        // peak with the prop.
                        float up = p > 0.10f && p < 0.70f ? Mth.sin((p - 0.10f) / 0.6f * Mth.PI) : 0f;
                        rightArm.xRot = -1.3f - 0.6f * (p < 0.12f ? p / 0.12f : 1f - up * 0.3f);
                        rightArm.yRot = -0.1f;
                        rightArm.zRot = 0f;
                        leftArm.xRot = -0.3f;
                        leftArm.zRot = -0.6f * up;
                        head.xRot = -0.65f * up;
                    }
                }
                case BartenderEntity.ACT_STRAIN -> {
                    rightArm.xRot = -1.75f;
                    rightArm.yRot = -0.55f;
                    rightArm.zRot = 0f;
                    left(-0.9f, 0.4f);
                    head.xRot = 0.4f;
                    head.yRot = 0f;
                }
                case BartenderEntity.ACT_SLIDE -> {
                    // push climbs to 1 at the midpoint, then eases back to 0.3 at p = 1.
                    float push = p < 0.5f ? p / 0.5f : 1f - (p - 0.5f) / 0.5f * 0.7f;
                    left(-0.9f - 0.7f * push, 0.4f - 0.3f * push);
                    rightArm.xRot = -0.35f;
                    rightArm.yRot = -0.15f;
                    body.xRot = 0.18f * push;
                    head.xRot = 0.15f;
                }
                case BartenderEntity.ACT_WIPE -> {
                    float s = t * 0.35f;
                    arms(-0.80f + Mth.cos(s) * 0.12f, -0.30f + Mth.sin(s) * 0.35f, -0.35f, 0.15f);
                    head.xRot = 0.35f;
                    head.yRot = Mth.sin(s) * 0.15f;
                }
                case BartenderEntity.ACT_TAP -> {
                    // pull rises over the first 15% of the act, falls over the last 15%, and is 1
                    // in between. For example, p = 0.05 gives 0.333.
                    float pull = Mth.clamp(p / 0.15f, 0f, 1f) * Mth.clamp((1f - p) / 0.15f, 0f, 1f);
                    rightArm.xRot = -2.10f + 0.55f * pull;
                    rightArm.yRot = -0.20f;
                    rightArm.zRot = 0f;
                    left(-1.15f, 0.25f);
                    head.xRot = 0.35f;
                    head.yRot = 0f;
                }
                case BartenderEntity.ACT_RINSE -> {
                    // The left hand runs 1.6 radians ahead, so the two hands circle out of step.
                    float s = t * 0.6f;
                    rightArm.xRot = -0.90f + Mth.sin(s) * 0.15f;
                    rightArm.yRot = -0.20f + Mth.cos(s) * 0.15f;
                    rightArm.zRot = 0f;
                    left(-0.90f + Mth.sin(s + 1.6f) * 0.15f, 0.20f + Mth.cos(s + 1.6f) * 0.15f);
                    head.xRot = 0.55f;
                    head.yRot = 0f;
                    body.xRot = 0.20f;
                }
                case BartenderEntity.ACT_WELL -> {
                    rightArm.xRot = -1.25f + Mth.sin(t * 0.5f) * 0.04f;
                    rightArm.yRot = -0.30f;
                    rightArm.zRot = 0f;
                    left(-0.75f, 0.20f);
                    head.xRot = 0.60f;
                    head.yRot = 0f;
                    body.xRot = 0.12f;
                }
                // Other acts keep the vanilla pose.
                default -> {
                }
            }

            if (act != BartenderEntity.ACT_WALK) {
                // Outside act 1 the legs stay planted.
                rightLeg.xRot = 0f;
                leftLeg.xRot = 0f;
            }

            // The overlay parts follow the posed parts.
            hat.copyFrom(head);
            // The vanilla player animation already copied these parts, but before the act
            // overrides above, so without this second copy the outer skin layer would lag behind
            // the posed parts.
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }

        /**
         * Every zRot is reset, so a roll set by another act does not leak into this pose.
         */
        private void arms(float rx, float ry, float lx, float ly) {
            rightArm.xRot = rx;
            rightArm.yRot = ry;
            rightArm.zRot = 0f;
            left(lx, ly);
        }

        private void left(float x, float y) {
            leftArm.xRot = x;
            leftArm.yRot = y;
            leftArm.zRot = 0f;
        }
    }

    /**
     * Draws the bartender's props: in hand, or free in the air while a
     * throw is in progress.
     */
    static final class Props extends RenderLayer<BartenderEntity, PlayerModel<BartenderEntity>> {

        private final ItemInHandRenderer hands;

        Props(RenderLayerParent<BartenderEntity, PlayerModel<BartenderEntity>> parent, ItemInHandRenderer hands) {
            super(parent);
            this.hands = hands;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, BartenderEntity e,
                           float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
            ItemStack main = BartenderEntity.propStack(e.propMain());
            ItemStack off = BartenderEntity.propStack(e.propOff());
            // A prop in the air is drawn free of the hand, on its arc.
            float[] air = main.isEmpty() ? null : BartenderRenderer.airborne(e, partial);
            if (air != null) {
                pose.pushPose();
                // The layer shares the model's pose, so the arc coordinates apply directly. The Z
                // flip turns the item upright in the downward-y model space, then the twirl spins
                // it about X.
                pose.translate(air[0], air[1], air[2]);
                pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180f));
                pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(air[3]));
                pose.scale(0.75f, 0.75f, 0.75f);
                // The item is drawn with the FIXED display context, and the entity id is passed as
                // the seed.
                net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(main,
                        net.minecraft.world.item.ItemDisplayContext.FIXED, light,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, pose, buffers,
                        e.level(), e.getId());
                pose.popPose();
            } else if (!main.isEmpty()) {
                // When nothing is airborne, the main prop falls back to the ordinary right-hand
                // carry.
                held(pose, buffers, light, e, main, HumanoidArm.RIGHT, partial);
            }
            if (!off.isEmpty()) {
                held(pose, buffers, light, e, off, HumanoidArm.LEFT, partial);
            }
        }

        private void held(PoseStack pose, MultiBufferSource buffers, int light, BartenderEntity e,
                          ItemStack stack, HumanoidArm arm, float partial) {
            boolean left = arm == HumanoidArm.LEFT;
            pose.pushPose();
            ((PlayerModel<?>) getParentModel()).translateToHand(arm, pose);
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90f));
            pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f));
            pose.translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);

            float p = e.actProgress(partial);
            int act = e.act();
            // Per-act tilt or spin of the prop in the right hand.
            if (!left) {
                if (act == BartenderEntity.ACT_WELL) {
                    // tip rises over the first 20% of the act and falls over the last 15%. At p =
                    // 0.1, tip = 0.5, giving a 75-degree tilt.
                    float tip = Mth.clamp(p / 0.20f, 0f, 1f) * Mth.clamp((1f - p) / 0.15f, 0f, 1f);
                    pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(150f * tip));
                } else if (act == BartenderEntity.ACT_POUR) {
                    float tip = Mth.clamp(p / 0.20f, 0f, 1f) * Mth.clamp((1f - p) / 0.15f, 0f, 1f);
                    pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(125f * tip));
                } else if (act == BartenderEntity.ACT_STRAIN) {
                    float tip = Mth.clamp(p / 0.25f, 0f, 1f) * Mth.clamp((1f - p) / 0.15f, 0f, 1f);
                    // ACT_STRAIN tips the prop sideways about Z instead of forward about X.
                    pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-100f * tip));
                } else if (act == BartenderEntity.ACT_FLIP && e.trick() == 1) {
                    // Three turns about an axis slightly above the grip.
                    float spin = Mth.clamp((p - 0.10f) / 0.80f, 0f, 1f);
                    // Translate, rotate, translate back makes the spin pivot 0.15 above the grip.
                    // spin reaches 1 at p = 0.90, which is 1080 degrees.
                    pose.translate(0f, 0.15f, 0f);
                    pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(1080f * spin));
                    pose.translate(0f, -0.15f, 0f);
                } else if (act == BartenderEntity.ACT_SHAKE) {
                    // Rocks ±12 degrees with the same sin(t·1.5) that drives the shaking arms.
                    pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(Mth.sin(e.actTime(partial) * 1.5f) * 12f));
                }
            }

            // The left flag and display context let the item renderer mirror the item for the left
            // hand.
            hands.renderItem(e, stack,
                    left ? net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                            : net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    left, pose, buffers, light);
            // Pops the pose pushed at the start, so later layers start from the model's pose.
            pose.popPose();
        }
    }
}
