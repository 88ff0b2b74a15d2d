package com.melmelix.quantum.antman.client;

import com.melmelix.quantum.antman.GiantGrab;
import com.melmelix.quantum.belt.client.BeltClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The giant-size grab pose.
 *
 * <ul>
 *   <li>Third person: a {@link HumanoidModel} animate hook eases each player
 *       model with a grab anim toward the pose table in
 *       {@link GiantGrab#pose}, weighted by the pose's blend.</li>
 *   <li>First person: while holding, the vanilla hand pass is cancelled and
 *       both arms are drawn reaching for the grip points from
 *       {@link GiantGrab#hand}, going through the suit renderer first.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AntManPose {

    /** While our own hand pass runs, so the model hook leaves that pose alone. */
    private static boolean drawing;

    private AntManPose() {}

    private static float since(Player player, GiantGrab.Anim anim, float partial) {
        // Kind 2 stays at its opening pose.
        if (anim.kind() == 2) return 0f;
        // Ticks since the anim began, plus the frame fraction so the pose moves smoothly between
        // ticks. Clamped at zero because a start a tick ahead of the client's clock would
        // otherwise give a negative age.
        return Math.max(0f, player.level().getGameTime() - anim.start() + partial);
    }

    // ------------------------------------------------------------------
    // Third person
    // ------------------------------------------------------------------

    /** Called after the model's own pose setup, on every humanoid model. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Set only while drawArm runs, so the first-person arm drawn through the player renderer
        // keeps the pose our own hand pass aims it with, instead of also getting the third-person
        // table.
        if (drawing) return;
        if (!(entity instanceof Player player)) return;
        GiantGrab.Anim anim = GiantGrab.anim(player);
        if (anim == null) return;

        // Only the fractional part of ageInTicks is used as the partial tick; the whole ticks come
        // from the level's game time in since.
        float partial = ageInTicks - Mth.floor(ageInTicks);
        float age = since(player, anim, partial);
        float[] p = GiantGrab.pose(anim.kind(), age);
        if (p == null) return;

        // Slot 11 weights the body and arms and slot 12 weights the leg swing. Below 0.001 the
        // pose adds nothing visible, so vanilla's pose is left as it is.
        float k = p[11];
        float kL = p[12];
        if (k <= 0.001f) return;

        float bend = p[0];
        float yaw = p[1];
        model.body.xRot = Mth.lerp(k, model.body.xRot, bend);
        model.body.yRot = Mth.lerp(k, model.body.yRot, yaw);
        // Body and head drop with the bend, 6.4 and 8.4 model units per unit of bend, so a bend of
        // 1 lowers the head 8.4 units, which is just over half a block at 16 units per block.
        model.body.y = Mth.lerp(k, model.body.y, 6.4f * bend);
        model.head.y = Mth.lerp(k, model.head.y, 8.4f * bend);
        // The head eases at 60% of the pose weight, so some of the vanilla look direction stays
        // through the grab.
        model.head.xRot = Mth.lerp(k * 0.6f, model.head.xRot, p[10]);

        // Shoulders follow the bent torso.
        float my = (float) GiantGrab.shoulderY(bend);

        // Shoulder pivots sit 5 units out from the body's centre, turned by the torso yaw. At yaw
        // 0 the right arm sits at x -5 and the left at x +5, as in vanilla. The arm's own yaw is
        // added on top of the torso's.
        arm(model.rightArm, k, -Mth.cos(yaw) * 5f, my, Mth.sin(yaw) * 5f, p[2], p[3] + yaw, p[4]);
        arm(model.leftArm, k, Mth.cos(yaw) * 5f, my, -Mth.sin(yaw) * 5f, p[5], p[6] + yaw, p[7]);

        // Legs step back under a forward bend.
        float back = Math.max(0f, bend) * 8f;
        // Only a forward (positive) bend moves the legs; a backward lean leaves them under the
        // body.
        model.rightLeg.z = Mth.lerp(k, model.rightLeg.z, back);
        model.leftLeg.z = Mth.lerp(k, model.leftLeg.z, back);
        model.rightLeg.y = Mth.lerp(k, model.rightLeg.y, 12f + 0.4f * Math.max(0f, bend));
        model.leftLeg.y = Mth.lerp(k, model.leftLeg.y, 12f + 0.4f * Math.max(0f, bend));

        // NaN leaves the leg swing to vanilla.
        if (!Float.isNaN(p[8])) {
            // Leg pitch uses its own weight from slot 12, so the legs can blend in later or sooner
            // than the upper body.
            model.rightLeg.xRot = Mth.lerp(kL, model.rightLeg.xRot, p[8]);
            model.leftLeg.xRot = Mth.lerp(kL, model.leftLeg.xRot, p[9]);
        }
    }

    /**
     * Eases one arm's pivot and rotation toward the target by k, where 0 keeps vanilla and 1 snaps
     * to the target.
     */
    private static void arm(ModelPart part, float k, float x, float y, float z,
                            float pitch, float yaw, float roll) {
        part.x = Mth.lerp(k, part.x, x);
        part.y = Mth.lerp(k, part.y, y);
        part.z = Mth.lerp(k, part.z, z);
        part.xRot = Mth.lerp(k, part.xRot, pitch);
        part.yRot = Mth.lerp(k, part.yRot, yaw);
        part.zRot = Mth.lerp(k, part.zRot, roll);
    }

    // ------------------------------------------------------------------
    // First person — your own hands reach for the grip.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null) return;
        // Another mod already took the hand pass this frame; leave it be.
        if (event.isCanceled()) return;
        GiantGrab.Anim anim = GiantGrab.anim(me);
        if (anim == null) return;
        if (!GiantGrab.holding(anim.kind())) return;

        float partial = event.getPartialTick();
        float age = since(me, anim, partial);

        float[] p = GiantGrab.pose(anim.kind(), age);
        // Below 5% weight the arms would barely leave rest, so the vanilla hands draw instead.
        if (p == null || p[11] < 0.05f) return;

        // Cancelled for both hands, so the off-hand event also draws nothing of its own.
        event.setCanceled(true);
        // Only the main-hand event draws — both arms are drawn together.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        float blend = p[11];

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition();
        // Inverse camera rotation, to carry world offsets from the eye into view space.
        Quaternionf inv = new Quaternionf(cam.rotation()).conjugate();
        float actorYaw = Mth.rotLerp(partial, me.yBodyRotO, me.yBodyRot);
        Vec3 feet = me.getPosition(partial);
        // Floored at 0.05 because the camera offset is divided by it below; a zero scale would
        // give infinite coordinates.
        float scale = Math.max(0.05f, me.getScale());

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            float sx = right ? 1f : -1f;
            Vec3 world = GiantGrab.toWorld(GiantGrab.hand(p, right), scale, actorYaw, feet);
            // Camera space, back to actor units.
            Vector3f want = new Vector3f((float) (world.x - eye.x), (float) (world.y - eye.y),
                    (float) (world.z - eye.z)).rotate(inv).div(scale);
            // Shoulder spot in view space: right or left of the eye, below it and a little behind.
            Vector3f shoulder = new Vector3f(sx * 0.38f, -0.62f, 0.06f);
            Vector3f dir = new Vector3f(want).sub(shoulder);
            // When the grip lands on the shoulder, normalising would give NaN, so the arm points
            // straight ahead (-z) instead.
            if (dir.lengthSquared() < 1e-4f) dir.set(0, 0, -1);
            dir.normalize();
            // Ease from a hanging rest toward the grip as the pose weight rises.
            Vector3f rest = new Vector3f(sx * 0.15f, -1f, -0.35f).normalize();
            // At blend 0 the arm hangs at rest and at 1 it points at the grip. It is normalised
            // again because a lerp between unit vectors comes out shorter.
            dir = rest.lerp(dir, blend, new Vector3f()).normalize();
            pose.pushPose();
            pose.translate(shoulder.x, shoulder.y, shoulder.z);
            // The arm's bone runs along +y: turn it onto the aim, then a
            // quarter turn about its length per side.
            pose.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, dir.x, dir.y, dir.z));
            // Quarter turn, π/2, opposite per side, so each hand's palm faces inward.
            pose.mulPose(new Quaternionf().rotationY(sx * -Mth.HALF_PI));
            drawArm(pose, buffers, light, me, right);
            pose.popPose();
        }
    }

    /** The player's own arm, drawn through the suit renderer when it handles it. */
    private static void drawArm(PoseStack pose, MultiBufferSource buffers, int light,
                                AbstractClientPlayer player, boolean right) {
        Object raw = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        // Nothing is drawn if the player's renderer is not a PlayerRenderer.
        if (!(raw instanceof PlayerRenderer renderer)) return;
        pose.pushPose();
        // Offsets the vanilla hand model's pivot: 5 pixels out to the side and 2 down, each 1/16
        // block.
        pose.translate((right ? 5f : -5f) / 16f, -0.125f, 0f);
        drawing = true;
        // The finally clears drawing even if a renderer throws, or the third-person pose would
        // stay off for good.
        try {
            // The suit renderer goes first; vanilla arms draw only when it returns false.
            if (!BeltClient.suitArm(pose, buffers, light, player, right)) {
                if (right) {
                    renderer.renderRightHand(pose, buffers, light, player);
                } else {
                    renderer.renderLeftHand(pose, buffers, light, player);
                }
            }
        } finally {
            drawing = false;
        }
        pose.popPose();
    }
}
