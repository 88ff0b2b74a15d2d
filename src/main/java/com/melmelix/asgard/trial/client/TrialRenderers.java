/*
 * Draws the trial's warriors and spectators on the client as player-shaped models. The warrior
 * renderer poses a WarriorModel from the entity's kind, flight state and timed client action;
 * setupAnim also stores a spear angle in spearAim, which WeaponLayer reads in the same frame, so
 * the model's setup must run before that layer draws. Spectators use a SpectatorModel posed from a
 * mood value and the time since a cheer, and are drawn through a translucent emissive render type
 * at full block light. Glow is a generic emissive overlay layer driven by a per-entity tint
 * function.
 */
package com.melmelix.asgard.trial.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.TrialSpectatorEntity;
import com.melmelix.asgard.trial.TrialWarriorEntity;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.ToIntFunction;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Client renderers for the trial's warriors and spectators.
 */
public final class TrialRenderers {

    /**
     * A private constructor stops instantiation; the class only holds nested renderers, models and
     * layers.
     */
    private TrialRenderers() {}

    /** Full-bright emissive overlay drawn from a separate sheet, tinted per entity. */
    static final class Glow<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
        /**
         * Texture sheet drawn through the eyes render type, separate from the entity's own skin.
         */
        private final ResourceLocation sheet;
        /**
         * Gives the packed colour passed to renderToBuffer for each entity, so every entity can
         * glow in its own tint.
         */
        private final ToIntFunction<T> tint;

        Glow(RenderLayerParent<T, M> parent, ResourceLocation sheet, ToIntFunction<T> tint) {
            super(parent);
            this.sheet = sheet;
            this.tint = tint;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light,
                           T e, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Returns early in shader shadow passes and for invisible entities, so the overlay
            // neither lands in the shadow map nor outlines an entity that should not be seen.
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            // 15728880 = full-bright packed light
            getParentModel().renderToBuffer(pose, buffer.getBuffer(RenderType.eyes(sheet)), 15728880,
                    OverlayTexture.NO_OVERLAY, tint.applyAsInt(e));
        }
    }

    /** The trial warrior: player-shaped, armored, with a spear-aware held-item layer. */
    public static final class Warrior
            extends HumanoidMobRenderer<TrialWarriorEntity, PlayerModel<TrialWarriorEntity>> {

        /** Warrior skins, picked by {@link TrialWarriorEntity.Kind} ordinal. */
        private static final net.minecraft.resources.ResourceLocation[] SKINS = {
            MelmeLixMod.id("textures/entity/npc/einherjar.png"),
            MelmeLixMod.id("textures/entity/npc/asgardian_warrior.png"),
            MelmeLixMod.id("textures/entity/npc/asgardian_warrior_2.png"),
            MelmeLixMod.id("textures/entity/npc/valkyrie_captain.png"),
        };

        /**
         * The 0.5f argument is the shadow radius.
         */
        public Warrior(EntityRendererProvider.Context ctx) {
            super(ctx, new WarriorModel(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
            this.addLayer(new HumanoidArmorLayer<TrialWarriorEntity, PlayerModel<TrialWarriorEntity>, HumanoidModel<TrialWarriorEntity>>(
                    this,
                    new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                    ctx.getModelManager()));
            // swap vanilla's held-item layer for the spear-aware one
            this.layers.removeIf(layer -> layer instanceof ItemInHandLayer);
            // The removeIf runs after the superclass constructor has added the standard held-item
            // layer; without it, held items would be drawn twice.
            this.addLayer(new WeaponLayer(this, ctx.getItemInHandRenderer()));
        }

        @Override public ResourceLocation getTextureLocation(TrialWarriorEntity e) {
            // The modulo keeps the index inside the four skins even if Kind gains more constants;
            // for example, ordinal 5 wraps to index 1.
            return SKINS[e.kind().ordinal() % SKINS.length];
        }

        /**
         * Warrior name tags are never drawn.
         */
        @Override protected boolean shouldShowName(TrialWarriorEntity e) { return false; }
    }

    /** Player model posed from the warrior's kind, flight and current client action. */
    static final class WarriorModel extends PlayerModel<TrialWarriorEntity> {
        // spear elevation in degrees, read by WeaponLayer
        float spearAim = 170f;

        /**
         * The false argument selects the wide-armed player model rather than the slim one.
         */
        WarriorModel(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(TrialWarriorEntity e, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            TrialWarriorEntity.Kind kind = e.kind();
            // Arm poses are set before super.setupAnim because the humanoid setup reads them. The
            // left arm holds an item for SHIELD (or blocks while shieldUp is true) and for
            // BERSERKER, and is empty for every other kind.
            rightArmPose = HumanoidModel.ArmPose.ITEM;
            leftArmPose = kind == TrialWarriorEntity.Kind.SHIELD
                    ? (e.shieldUp() ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.ITEM)
                    : kind == TrialWarriorEntity.Kind.BERSERKER ? HumanoidModel.ArmPose.ITEM
                    : HumanoidModel.ArmPose.EMPTY;
            super.setupAnim(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // ticks since the current action started, whole and partial
            int since = e.tickCount - e.clientActionAt;
            float sf = since + (ageInTicks - e.tickCount);
            // lean builds up the forward tilt; legs says whether that tilt also applies to the
            // legs; aim is the spear elevation before any action changes it.
            float lean = 0f;
            boolean legs = false;
            float aim = 170f;
            // Fliers lean 0.3 rad and trail their legs with a small ±0.08 rad oscillation, and
            // they hold the spear lower at 125 degrees.
            if (e.flier()) {
                float trail = Mth.sin(ageInTicks * 0.2f) * 0.08f;
                lean = 0.3f;
                rightLeg.xRot = 0.35f + trail;
                leftLeg.xRot = 0.25f - trail;
                rightLeg.yRot = leftLeg.yRot = 0f;
                legs = true;
                aim = 125f;
                // For action 84, a flier takes a 36-tick dive pose: a deep 0.9 lean, the right arm
                // thrown forward and the spear at 55 degrees.
                if (e.clientAction == 84 && since < 36) {
                    lean = 0.9f;
                    rightArm.xRot = -2.2f;
                    rightArm.yRot = 0f;
                    leftArm.xRot = -0.5f;
                    rightLeg.xRot = 0.2f;
                    leftLeg.xRot = 0.1f;
                    aim = 55f;
                }
            }
            // Action 80 kicks the left arm back by 0.6 rad, fading linearly to nothing over 6
            // ticks; at sf 3 the offset is 0.3.
            if (e.clientAction == 80 && since < 6) {
                leftArm.xRot -= 0.6f * (1f - sf / 6f);
            }
            // Action 81 holds for 30 ticks. It adds 0.35 to the lean, lifts the head and fixes the
            // left arm forward and outward.
            if (e.clientAction == 81 && since < 30) {
                lean += 0.35f;
                head.xRot -= 0.3f;
                leftArm.xRot = -1.75f;
                leftArm.yRot = 0.5f;
            }
            // Action 82 is a 12-tick two-handed sweep. Both arms go from -2.8 rad overhead to 0.4
            // while the torso twist runs from -0.5 to 0.5; at k 0.5 the arms are at -1.2 and the
            // twist is 0.
            if (e.clientAction == 82 && since < 12) {
                float k = sf / 12f;
                float twist = -0.5f + k * 1.0f;
                rightArm.xRot = -2.8f + k * 3.2f;
                rightArm.yRot = -0.9f + k * 1.6f + twist;
                leftArm.xRot = -2.8f + k * 3.2f;
                leftArm.yRot = 0.9f - k * 1.6f + twist;
                body.yRot = twist;
            }
            // an attack swing levels the spear towards a forward thrust
            float stab = attackTime > 0f ? Mth.sin(attackTime * Mth.PI) : 0f;
            aim += (92f - aim) * stab;
            // Action 83 raises the right arm from -3 to -0.6 over 10 ticks. Its weight w pins the
            // spear near 100 degrees for 8 ticks, then fades out by tick 12; at sf 10, w is 0.5.
            if (e.clientAction == 83 && since < 12) {
                float k = Math.min(1f, sf / 10f);
                rightArm.xRot = -3f + k * 2.4f;
                rightArm.yRot = 0f;
                float w = sf < 8f ? 1f : Math.max(0f, 1f - (sf - 8f) / 4f);
                aim += (100f - aim) * w;
            }
            // The arms, and the legs when flying, get the same tilt as the body so they stay
            // aligned with the torso. The hips are only re-hung when there is a lean.
            body.xRot += lean;
            if (lean != 0f) {
                rightArm.xRot += lean;
                leftArm.xRot += lean;
                if (legs) {
                    rightLeg.xRot += lean;
                    leftLeg.xRot += lean;
                }
                carry(rightLeg, -1.9f, 12f);
                carry(leftLeg, 1.9f, 12f);
            }
            // The shoulders are re-hung every frame, since action 82 can twist body.yRot even with
            // no lean.
            carry(rightArm, -5f, 2f);
            carry(leftArm, 5f, 2f);
            // The final angle is handed to WeaponLayer, which draws after this setup.
            spearAim = aim;
            // The overlay parts are copied last so the outer skin layer matches every change made
            // above.
            hat.copyFrom(head);
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
            leftPants.copyFrom(leftLeg);
            rightPants.copyFrom(rightLeg);
            jacket.copyFrom(body);
        }

        // re-hang a limb from its attachment offset on the rotated torso
        private void carry(ModelPart limb, float lx, float ly) {
            // The limb's attachment offset (lx, ly, 0) is rotated about X by body.xRot, then about
            // Y by body.yRot, and added to the body pivot. With no rotation, a hip offset of
            // (-1.9, 12) lands at body.x-1.9, body.y+12. At xRot π/2 the same hip swings to y
            // equal to body.y and z equal to body.z+12.
            float cx = Mth.cos(body.xRot);
            float sx = Mth.sin(body.xRot);
            float cy = Mth.cos(body.yRot);
            float sy = Mth.sin(body.yRot);
            float y1 = ly * cx;
            float z1 = ly * sx;
            limb.x = body.x + lx * cy + z1 * sy;
            limb.y = body.y + y1;
            limb.z = body.z - lx * sy + z1 * cy;
        }
    }

    /**
     * Trial spectators: the standard player model in a small set of skins,
     * drawn translucent-emissive. Spectators never show a name.
     */
    public static final class Spectator
            extends MobRenderer<TrialSpectatorEntity, SpectatorModel> {

        /**
         * Spectator skins, indexed by the entity's skin value.
         */
        private static final net.minecraft.resources.ResourceLocation[] SKINS = {
            MelmeLixMod.id("textures/entity/npc/einherjar.png"),
            MelmeLixMod.id("textures/entity/npc/asgardian_warrior.png"),
            MelmeLixMod.id("textures/entity/npc/asgardian_knight.png"),
        };

        /**
         * A shadow radius of zero means spectators cast no shadow.
         */
        public Spectator(EntityRendererProvider.Context ctx) {
            super(ctx, new SpectatorModel(ctx.bakeLayer(ModelLayers.PLAYER)), 0.0f);
        }

        /** Skipped in shader shadow passes; low-perf mode drops every odd-id spectator. */
        @Override
        public void render(TrialSpectatorEntity e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buf, int light) {
            // Because id parity never changes, the same half of the crowd stays hidden from frame
            // to frame.
            if (ShaderCompat.shadowPass() || (LowPerf.on() && (e.getId() & 1) == 1)) return;
            super.render(e, yaw, partial, pose, buf, light);
        }

        @Override protected net.minecraft.client.renderer.RenderType getRenderType(
                TrialSpectatorEntity e, boolean visible, boolean seeThrough, boolean glowing) {
            // The visibility flags are ignored and a render type is always returned, so the body
            // still draws even though isBodyVisible reports false.
            return net.minecraft.client.renderer.RenderType.entityTranslucentEmissive(
                    getTextureLocation(e));
        }

        // the body always counts as not visible; getRenderType supplies the translucent layer
        @Override protected boolean isBodyVisible(TrialSpectatorEntity e) { return false; }
        /**
         * Block light is forced to 15, so spectators stay lit whatever their surroundings.
         */
        @Override protected int getBlockLightLevel(TrialSpectatorEntity e, BlockPos pos) { return 15; }

        @Override
        public ResourceLocation getTextureLocation(TrialSpectatorEntity e) {
            // floorMod maps any int, even a negative one, into range; for example, skin -1 picks
            // index 2.
            return SKINS[Math.floorMod(e.skin(), SKINS.length)];
        }

        /**
         * Spectator name tags are never drawn.
         */
        @Override protected boolean shouldShowName(TrialSpectatorEntity e) { return false; }
    }

    /**
     * Draws the held items from the hands; the valkyrie spear is re-aimed about
     * its grip to follow {@link WarriorModel#spearAim}.
     */
    static final class WeaponLayer
            extends RenderLayer<TrialWarriorEntity, PlayerModel<TrialWarriorEntity>> {
        // grip pivot in hand space
        private static final float GX = 1f / 16f, GY = 0.52525f, GZ = 0.215f / 16f;
        // haft direction Y/Z components
        private static final float HAFT_Y = 0.19575f;
        private static final float HAFT_Z = -1.109875f;
        private static final float GRIP = 0.30f;
        // spear scale
        private static final float SIZE = 1.45f;
        // angle the spear is aimed from
        private static final float HELD_AT = 80f;

        /**
         * Item renderer used to draw each held stack.
         */
        private final ItemInHandRenderer hands;

        WeaponLayer(RenderLayerParent<TrialWarriorEntity, PlayerModel<TrialWarriorEntity>> parent,
                    ItemInHandRenderer hands) {
            super(parent);
            this.hands = hands;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light,
                           TrialWarriorEntity e, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // For a right-handed entity the main-hand item goes in the right hand; a left-handed
            // entity swaps the two stacks.
            boolean main = e.getMainArm() == HumanoidArm.RIGHT;
            hold(pose, buffer, light, e, main ? e.getMainHandItem() : e.getOffhandItem(),
                    HumanoidArm.RIGHT);
            hold(pose, buffer, light, e, main ? e.getOffhandItem() : e.getMainHandItem(),
                    HumanoidArm.LEFT);
        }

        private void hold(PoseStack pose, MultiBufferSource buffer, int light,
                          TrialWarriorEntity e, ItemStack stack, HumanoidArm arm) {
            // An empty stack returns before pushPose, so the push and pop stay balanced.
            if (stack.isEmpty()) return;
            boolean left = arm == HumanoidArm.LEFT;
            pose.pushPose();
            // Moves the pose into the arm's space, so the item follows the arm's current rotation.
            this.getParentModel().translateToHand(arm, pose);
            // The spear adjustment needs spearAim, so it applies only when the parent model is a
            // WarriorModel.
            if (stack.is(ModItems.VALKYRIE_SPEAR.get())
                    && getParentModel() instanceof WarriorModel wm) {
                // rotate and scale about the grip, then shift along the haft
                float side = left ? 1f : -1f;
                // The arm's pitch is added to spearAim so its own rotation cancels out. For
                // example, with spearAim 170 and the right arm at -2.2 rad (about -126.05
                // degrees), turn is 80 - 43.95, or about 36.05 degrees.
                float armAt = (left ? wm.leftArm : wm.rightArm).xRot * Mth.RAD_TO_DEG;
                float turn = HELD_AT - (wm.spearAim + armAt);
                float slide = 0.15f;
                // Translating to the grip, rotating, scaling and translating back makes the spear
                // pivot and grow about its grip. The back-translation also slides the spear along
                // its haft, and because it happens after scaling, that slide is scaled by SIZE
                // too.
                pose.translate(side * GX, GY, GZ);
                pose.mulPose(Axis.XP.rotationDegrees(turn));
                pose.scale(SIZE, SIZE, SIZE);
                pose.translate(-side * GX, -GY - slide * HAFT_Y, -GZ - slide * HAFT_Z);
            }
            // This is the same hand-to-item transform the standard held-item layer applies, so
            // other items sit in the hand as usual.
            pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
            pose.mulPose(Axis.YP.rotationDegrees(180.0f));
            pose.translate(left ? -1f / 16f : 1f / 16f, 0.125f, -0.625f);
            // The left flag tells the item renderer to mirror the stack for the left hand.
            hands.renderItem(e, stack,
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                         : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    left, pose, buffer, light);
            pose.popPose();
        }
    }

    /** Spectator poses: idle sway, cheering on beats, and mood-specific stances. */
    static final class SpectatorModel extends PlayerModel<TrialSpectatorEntity> {
        /**
         * Uses the wide-armed player model.
         */
        SpectatorModel(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(TrialSpectatorEntity e, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // no walk animation
            super.setupAnim(e, 0f, 0f, ageInTicks, netHeadYaw, headPitch);
            // per-entity phase so neighbours don't move in lockstep
            float phase = e.getId() * 0.7f;
            // age is the time since the cheer mark returned by cheerSeen. For example, a mark of
            // 1000 at ageInTicks 1030 gives age 30, which is inside the 60-tick cheering window. A
            // negative age does not count as cheering.
            float age = ageInTicks - e.cheerSeen(ageInTicks);
            int cue = e.mood();
            // cheer in mood 2 or for 60 ticks after a cheer; otherwise sway slowly
            boolean pumping = cue == 2 || (age >= 0 && age < 60);
            // While pumping, pump bounces between 0 and 1 at 0.5 rad per tick; otherwise it sways
            // gently between 0.15 and 0.35.
            float pump = pumping
                    ? Mth.abs(Mth.sin(ageInTicks * 0.5f + phase))
                    : 0.25f + Mth.sin(ageInTicks * 0.08f + phase) * 0.10f;
            // The arms are raised overhead, with xRot going from -2.2 to -3.1 as pump rises, and
            // they spread wider on the z axis.
            rightArm.xRot = -2.2f - pump * 0.9f;
            leftArm.xRot  = -2.2f - pump * 0.9f;
            rightArm.zRot = -0.25f - pump * 0.2f;
            leftArm.zRot  =  0.25f + pump * 0.2f;
            // Negative y is up in model space, so a pumping body bobs up by as much as 2 units.
            body.y = pumping ? -Mth.abs(Mth.sin(ageInTicks * 0.5f + phase)) * 2f : 0f;
            // Mood 2 is always pumping, and it also waves the arms out to the sides.
            if (cue == 2) {
                // arms waving out to the sides
                float jig = Mth.sin(ageInTicks * 0.35f + phase);
                rightArm.zRot -= 0.35f + jig * 0.30f;
                leftArm.zRot  += 0.35f - jig * 0.30f;
            } else if (cue == 3) {
                // arms low, head tilted up
                rightArm.xRot = -0.35f + Mth.sin(ageInTicks * 0.05f + phase) * 0.05f;
                leftArm.xRot  = -0.25f;
                rightArm.zRot = -0.12f;
                leftArm.zRot  =  0.12f;
                // Math.min keeps the head tilted up by at least 0.55 rad while still allowing a
                // steeper upward look.
                head.xRot = Math.min(head.xRot, -0.55f);
            } else if (cue == 4) {
                // arms hanging, head bowed, no bounce
                rightArm.xRot = 0.10f; leftArm.xRot = 0.10f;
                rightArm.zRot = -0.05f; leftArm.zRot = 0.05f;
                head.xRot = 0.75f;
                body.y = 0f;
            }
            // The head and arms follow body.y, so the bob lifts the whole upper body. The arms sit
            // at their usual base of 2.
            head.y = body.y;
            rightArm.y = leftArm.y = 2f + body.y;
            // overlay parts follow their base parts
            hat.copyFrom(head);
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
            jacket.copyFrom(body);
        }
    }
}
