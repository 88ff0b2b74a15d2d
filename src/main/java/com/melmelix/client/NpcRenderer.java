/*
 * Draws each NPC as a player model with a per-role skin and size. render first chooses an extra
 * transform around the base render: a lean for a forging Eitri, otherwise a vertical hover offset.
 * The model's setupAnim then hides parts per role and poses Heimdall and a forging Eitri. Both
 * layers read that posed parent model: the gear layer copies its pose into a separate Heimdall
 * model, and the hammer layer hangs blocks from the right hand. Skins are cached per role, and a
 * name shows only for the entity under the crosshair.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.world.asgard.GateEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/**
 * NPC renderer. A player model with a per-role skin, scaled per role. Eitri
 * carries a hammer built from blocks; Heimdall wears a gear layer that glows
 * while an active gate is nearby.
 */
public class NpcRenderer extends LivingEntityRenderer<NpcEntity, PlayerModel<NpcEntity>> {

    public NpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new NpcModel(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // Both layers are attached for every NPC, and each returns at once for roles it does not
        // draw.
        addLayer(new HeimdallGear(this));
        addLayer(new EitriHammer(this));
    }

    @Override
    public void render(NpcEntity e, float yaw, float pt, com.mojang.blaze3d.vertex.PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        // When the lean is non-zero this branch returns, so a forging Eitri is never given the
        // hover offset; a zero lean falls through to the hover check.
        if (e.role() == com.melmelix.npc.NpcRole.EITRI && e.forging) {
            // Leaning while forging: tilt the body along the facing direction.
            float[] l = com.melmelix.forge.EitriForging.lean(e, pt);
            if (l[0] != 0 || l[1] != 0) {
                double r = Math.toRadians(e.getViewYRot(pt));
                // (fx, fz) is the horizontal unit facing vector: a yaw of 0 gives (0, 1), and a
                // yaw of 90 gives (-1, 0).
                float fx = (float) -Math.sin(r), fz = (float) Math.cos(r);
                pose.pushPose();
                // Slide back along the facing, then tilt about the model's
                // origin (the feet).
                pose.translate(-fx * l[1], 0, -fz * l[1]);
                // The axis (-fz, 0, fx) is horizontal and perpendicular to the facing, so turning
                // by l[0] tips the body forward or back rather than sideways; at yaw 0 the axis is
                // (-1, 0, 0).
                pose.mulPose(new Quaternionf().rotateAxis(l[0], -fz, 0, fx));
                super.render(e, yaw, pt, pose, buffers, light);
                // Popping before the early return keeps the pose stack balanced for whatever
                // renders next.
                pose.popPose();
                return;
            }
        }
        // Lift the Stonekeeper off the ground while he hovers.
        float dy = com.melmelix.vormir.Stonekeeper.hover(e, pt);
        // With no offset, the push/pop pair is skipped.
        if (dy == 0) { super.render(e, yaw, pt, pose, buffers, light); return; }
        pose.pushPose();
        pose.translate(0, dy, 0);
        super.render(e, yaw, pt, pose, buffers, light);
        pose.popPose();
    }

    @Override
    protected void scale(NpcEntity e, com.mojang.blaze3d.vertex.PoseStack pose, float pt) {
        // 0.9375 is 15/16, so a role scale of 1.0 draws at 0.9375 and a role scale of 1.2 draws at
        // 1.125.
        float s = e.role().scale() * 0.9375f;
        pose.scale(s, s, s);
    }

    /** Player model that hides parts per role and poses Heimdall and a forging Eitri. */
    static final class NpcModel extends PlayerModel<NpcEntity> {
        NpcModel(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(NpcEntity e, float walk, float swing, float age, float yaw, float pitch) {
            super.setupAnim(e, walk, swing, age, yaw, pitch);
            // Red Skull is drawn without legs; Heimdall's body is hidden
            // entirely and drawn by his gear layer instead.
            boolean legs = e.role() != NpcRole.RED_SKULL;
            // Visibility is reset on every call because one model instance serves every NPC this
            // renderer draws; parts hidden for one role would otherwise stay hidden for the next.
            rightLeg.visible = legs; leftLeg.visible = legs;
            rightPants.visible = legs; leftPants.visible = legs;
            boolean body = e.role() != NpcRole.HEIMDALL;
            head.visible = body; hat.visible = body;
            this.body.visible = body; jacket.visible = body;
            rightArm.visible = body; leftArm.visible = body;
            rightSleeve.visible = body; leftSleeve.visible = body;
            // Heimdall also loses his legs, overriding the Red Skull check above.
            if (!body) { rightLeg.visible = false; leftLeg.visible = false;
                rightPants.visible = false; leftPants.visible = false; }
            if (e.role() == NpcRole.EITRI && e.forging) {
                // The age passed in is tickCount plus the partial tick, so this difference is the
                // partial tick, which eitri clamps to 0..1.
                eitri(e, age - e.tickCount);
                return;
            }
            // Roles other than Heimdall keep the animation set by the superclass.
            if (e.role() != NpcRole.HEIMDALL) return;
            // Heimdall's fixed pose: both arms raised forward, legs straight.
            rightArm.xRot = -1.25f; leftArm.xRot = -1.25f;
            rightArm.yRot = -0.32f; leftArm.yRot = 0.32f;
            rightArm.zRot = 0; leftArm.zRot = 0;
            rightLeg.xRot = 0; leftLeg.xRot = 0;
            // The sleeve and pants parts were posed by the superclass before these overrides, so
            // they must copy the new angles to stay attached.
            rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg); leftPants.copyFrom(leftLeg);
        }

        private void eitri(NpcEntity e, float pt) {
            pt = net.minecraft.util.Mth.clamp(pt, 0, 1);
            // Walk cycle while he moves, scaled by the walk amount.
            float[] w = com.melmelix.forge.EitriForging.walk(e, pt);
            if (w[1] > 0.01f) {
                // 0.6662 matches the stride frequency of the standard humanoid walk, and a caps
                // the amplitude at 1; a walk amount of 0.5 gives a leg swing peaking at 0.55
                // radians.
                float swing = w[0] * 3.0f * 0.6662f, a = Math.min(1, w[1]);
                rightLeg.xRot = net.minecraft.util.Mth.cos(swing) * 1.10f * a;
                // The left leg and right arm run half a cycle behind the right leg, which gives an
                // alternating gait.
                leftLeg.xRot = net.minecraft.util.Mth.cos(swing + (float) Math.PI) * 1.10f * a;
                rightArm.xRot = net.minecraft.util.Mth.cos(swing + (float) Math.PI) * 0.70f * a;
                leftArm.xRot = net.minecraft.util.Mth.cos(swing) * 0.70f * a;
                rightLeg.yRot = 0; leftLeg.yRot = 0;
            }
            float[] lever = com.melmelix.forge.EitriForging.leverArms(e, pt);
            if (lever != null) {
                // Blend both arms toward the lever pose.
                for (ModelPart arm : new ModelPart[]{rightArm, leftArm}) {
                    // lever[1] is the blend weight and lever[0] the target angle: 0 keeps the walk
                    // pose, and 1 gives the full lever pose with no side or twist rotation.
                    arm.xRot = Mth.lerp(lever[1], arm.xRot, lever[0]);
                    arm.yRot = Mth.lerp(lever[1], arm.yRot, 0f);
                    arm.zRot = Mth.lerp(lever[1], arm.zRot, 0f);
                }
                // Spread the legs in proportion to the lean.
                float k = lever[1] * com.melmelix.forge.EitriForging.lean(e, pt)[0] / 0.20f;
                rightLeg.xRot = Mth.lerp(k, rightLeg.xRot, 0.35f);
                leftLeg.xRot = Mth.lerp(k, leftLeg.xRot, -0.20f);
            }
            // Hammer arm angle; NaN leaves the right arm as it is.
            float a = com.melmelix.forge.EitriForging.hammerArm(e, pt);
            if (!Float.isNaN(a)) {
                // Keep part of the walk swing while moving.
                if (w[1] > 0.01f) a += rightArm.xRot * 0.25f;
                rightArm.xRot = a;
                // Turn the arm slightly inward when raised high.
                rightArm.yRot = a < -0.5f ? -0.12f : 0;
                rightArm.zRot = 0;
            }
            // Runs on every path through eitri, so the overlay parts follow whichever angles were
            // changed.
            rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg); leftPants.copyFrom(leftLeg);
        }
    }

    /** Eitri's hammer, built from scaled blocks held in his right hand. */
    static final class EitriHammer extends RenderLayer<NpcEntity, PlayerModel<NpcEntity>> {
        /**
         * Filled on the first hammer render and shared by all instances; the state argument of
         * piece indexes into it as 0 netherite, 1 gold, 2 blackstone.
         */
        private static BlockState[] STATES; // netherite, gold, blackstone

        EitriHammer(RenderLayerParent<NpcEntity, PlayerModel<NpcEntity>> parent) { super(parent); }

        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                           NpcEntity e, float ls, float lsa, float pt, float age, float yaw, float pitch) {
            if (e.role() != NpcRole.EITRI || !com.melmelix.forge.EitriForging.hammer(e)) return;
            if (STATES == null) STATES = new BlockState[] {
                    Blocks.NETHERITE_BLOCK.defaultBlockState(),
                    Blocks.GOLD_BLOCK.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE.defaultBlockState() };
            pose.pushPose();
            ((PlayerModel<?>) getParentModel()).translateToHand(HumanoidArm.RIGHT, pose);
            float x = -0.0625f; // one pixel
            // Each piece is an axis-aligned box given as min corner then max corner, in blocks
            // relative to the hand, stacked along y from 0.50 to 1.71.
            piece(pose, buffers, light, 2, x - 0.09f, 0.50f, -0.09f, x + 0.09f, 0.66f, 0.09f); // haft
            piece(pose, buffers, light, 0, x - 0.07f, 0.66f, -0.07f, x + 0.07f, 1.38f, 0.07f); // neck
            piece(pose, buffers, light, 1, x - 0.085f, 1.00f, -0.085f, x + 0.085f, 1.08f, 0.085f); // gold band
            piece(pose, buffers, light, 0, x - 0.18f, 1.38f, -0.32f, x + 0.18f, 1.70f, 0.32f); // head
            // The rims widen the head from ±0.32 to ±0.36 in z and stick out 0.01 past it in x and
            // y, so their edges sit just outside the head faces.
            piece(pose, buffers, light, 1, x - 0.19f, 1.37f, -0.36f, x + 0.19f, 1.71f, -0.32f); // rim fore
            piece(pose, buffers, light, 1, x - 0.19f, 1.37f, 0.32f, x + 0.19f, 1.71f, 0.36f);  // rim aft
            pose.popPose();
        }

        private static void piece(com.mojang.blaze3d.vertex.PoseStack pose,
                                  net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                                  int state, float x0, float y0, float z0, float x1, float y1, float z1) {
            pose.pushPose();
            pose.translate(x0, y0, z0);
            // renderSingleBlock draws a unit cube from 0 to 1, so moving to the min corner and
            // scaling by the extents maps it onto the box; the haft becomes 0.18 × 0.16 × 0.18.
            pose.scale(x1 - x0, y1 - y0, z1 - z0);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(STATES[state],
                    pose, buffers, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /** Heimdall's gear layer, skipped while invisible; glows while an active
     *  gate is within eight blocks. */
    static final class HeimdallGear extends RenderLayer<NpcEntity, PlayerModel<NpcEntity>> {
        private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/npc/heimdall_gear.png");
        private static final net.minecraft.client.renderer.RenderType EYES =
                net.minecraft.client.renderer.RenderType.eyes(
                        MelmeLixMod.id("textures/entity/npc/heimdall_gear_glow.png"));
        /**
         * Baked on the first Heimdall render and reused for every later one drawn by this layer.
         */
        private HeimdallModel model;
        /**
         * Starts at a value tickCount does not reach, so the first render always runs the gate
         * search.
         */
        private int glowTick = Integer.MIN_VALUE;
        private int glowId;
        private boolean glow;

        HeimdallGear(RenderLayerParent<NpcEntity, PlayerModel<NpcEntity>> parent) { super(parent); }

        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                           NpcEntity e, float ls, float lsa, float pt, float age, float yaw, float pitch) {
            if (e.role() != NpcRole.HEIMDALL || e.isInvisible()) return;
            if (model == null) model = new HeimdallModel(HeimdallModel.createLayer().bakeRoot());
            // Must follow the parent's setupAnim, which layers do; otherwise the gear would lag
            // one pose behind the body.
            model.pose(getParentModel()); // copy the body's pose
            // A whiteness of 0 leaves only the hurt and death red tint in the overlay.
            int overlay = LivingEntityRenderer.getOverlayCoords(e, 0);
            model.render(pose, buffers.getBuffer(
                    net.minecraft.client.renderer.RenderType.entityCutoutNoCull(TEX)),
                    light, overlay);
            // Look for an active gate at most once per tick per NPC.
            if (e.tickCount != glowTick || e.getId() != glowId) {
                glowTick = e.tickCount;
                glowId = e.getId();
                // The box is grown by 8 blocks on every side, and a gate counts as active when
                // active() is 0 or more; the result is cached until the tick or the NPC id
                // changes.
                glow = !e.level().getEntitiesOfClass(GateEntity.class,
                        e.getBoundingBox().inflate(8), g -> g.active() >= 0).isEmpty();
            }
            // Full-bright glow pass.
            if (glow) model.render(pose, buffers.getBuffer(EYES),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Shared by every renderer instance; computeIfAbsent calls texture() once per role and returns
     * the stored location after that.
     */
    private static final Map<NpcRole, ResourceLocation> SKINS = new EnumMap<>(NpcRole.class);

    @Override
    public ResourceLocation getTextureLocation(NpcEntity e) {
        return SKINS.computeIfAbsent(e.role(), NpcRole::texture);
    }

    @Override
    protected boolean shouldShowName(NpcEntity e) {
        // The name is drawn only while this NPC is the entity picked by the crosshair.
        return e == entityRenderDispatcher.crosshairPickEntity;
    }
}
