package com.melmelix.mystic.arts.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person cast arms. On {@link RenderHandEvent}, while a cast pose or a held
 * sword is active, the vanilla hand is cancelled and the arm is drawn with a
 * matrix blended between the vanilla arm transform and {@link FpArm#cast}, or
 * fitted to the sword grip by {@link FpArm#gripArm}.
 */
public final class FirstPersonArms {

    private FirstPersonArms() {}

    static void onHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is drawn for an invisible or spectating player, and the vanilla hand is left
        // alone.
        if (player == null || player.isInvisible() || player.isSpectator()) return;

        HumanoidArm mainArm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        boolean right = mainArm == HumanoidArm.RIGHT;
        float pt = event.getPartialTick();
        float[] pose = CastAnim.pose(player, right, pt);
        float castWeight = pose == null ? 0.0f : pose[3];
        // Only the right arm ever holds a sword effect; the effect is ignored once it is marked
        // dead.
        SwordFx swordFx = right ? ArtsFx.SWORDS.get(player.getId()) : null;
        if (swordFx != null && swordFx.dead) swordFx = null;
        if (castWeight < 0.01f && swordFx == null) return;

        // Cancelled before the renderer check, so the vanilla hand stays hidden even if the custom
        // arm cannot be drawn.
        event.setCanceled(true);

        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // Swing, crouch and swim are cleared so they don't bend the arm part used below.
        model.attackTime = 0.0f;
        model.crouching = false;
        model.swimAmount = 0.0f;
        // Zeroed animation inputs leave the arm part at its rest pose.
        model.setupAnim(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        ModelPart upperArm = right ? model.rightArm : model.leftArm;

        // The arm part's own pivot transform; zero scales are treated as 1.
        Matrix4f pivot = new Matrix4f()
                .translate(upperArm.x / 16.0f, upperArm.y / 16.0f, upperArm.z / 16.0f)
                .rotate(new Quaternionf().rotationZYX(upperArm.zRot, upperArm.yRot, 0.0f))
                .scale(nz(upperArm.xScale), nz(upperArm.yScale), nz(upperArm.zScale));
        // Equip progress only applies to the main hand and fades out with the cast weight.
        float qRight = right == (player.getMainArm() == HumanoidArm.RIGHT)
                ? event.getEquipProgress() * (1.0f - castWeight) : 1.0f;
        Matrix4f vanilla = FpArm.vanilla(right, qRight, pivot);
        Matrix4f arm = pose == null ? vanilla
                : FpArm.blend(vanilla, FpArm.cast(pose[0], pose[1], pose[2], right), castWeight);
        // With a sword, the arm is fitted to the held item's grip instead.
        Vector3f gBase = null;
        Vector3f gAxis = null;
        Vector3f gEdge = null;
        if (swordFx != null) {
            Matrix4f held = SwordMoves.held(event.getEquipProgress(),
                    swordFx.heldSwing(player, pt), swordFx.swingIndex());
            gAxis = held.transformDirection(new Vector3f(FpArm.ITEM_AXIS)).normalize();
            gEdge = held.transformDirection(new Vector3f(FpArm.ITEM_EDGE)).normalize();
            Vector3f grip = held.transformPosition(new Vector3f(FpArm.ITEM_GRIP));
            // The sword grip always fits a right arm here, matching the right-only sword lookup.
            arm = FpArm.gripArm(grip, gAxis, gEdge, true);
            // The blade base sits a scale-dependent distance up the blade axis from the grip.
            gBase = new Vector3f(grip).add(
                    new Vector3f(gAxis).mul(FpArm.sigma() * 2.0f / 16.0f + 0.015f));
        }

        // The hand renderer applies the part's pivot itself, so it is divided out here.
        PoseStack raw = event.getPoseStack();
        raw.pushPose();
        Matrix4f delta = new Matrix4f(arm).mul(new Matrix4f(pivot).invert());
        raw.mulPose(delta);
        if (!ClientHooks.renderSpecificFirstPersonArm(
                raw, event.getMultiBufferSource(), event.getPackedLight(), player,
                right ? HumanoidArm.RIGHT : HumanoidArm.LEFT)) {
            if (right) renderer.renderRightHand(raw, event.getMultiBufferSource(), event.getPackedLight(), player);
            else renderer.renderLeftHand(raw, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
        // The pose is popped before the sword draws, so the held sword is placed from gBase and
        // gAxis, not the arm matrix.
        raw.popPose();

        // The final arm matrix is recorded after rendering, including a sword fit.
        HandAnchors.recordView(player, right, arm);

        if (swordFx != null) {
            swordFx.drawHeld(raw, event.getMultiBufferSource(), gBase, gAxis, gEdge, pt);
        }
    }

    /**
     * Treats near-zero scales as 1, because a zero scale would make the pivot matrix impossible to
     * invert.
     */
    private static float nz(float v) {
        return Math.abs(v) < 1.0e-4f ? 1.0f : v;
    }

}
