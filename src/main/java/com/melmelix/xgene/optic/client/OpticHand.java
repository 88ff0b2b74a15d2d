package com.melmelix.xgene.optic.client;

import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Raises the right arm toward the head while the optic hand pose is wanted: on the player model for everyone, and as the first-person hand for the local player. The pose eases in over IN ticks and out over OUT ticks. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OpticHand {
    private OpticHand() {}

    static final float IN = 3f;
    static final float OUT = 5f;

    /** Hand target in the head's model space. */
    static final float TX = -6.65f;
    static final float TY = -4.8f;
    static final float TZ = 0.6f;

    /** How far the shoulder lifts and moves inward at the full pose. */
    static final float SHRUG = 1.0f;
    static final float SHRUG_IN = 0.30f;

    /** Arm y-scale at the full pose. */
    static final float SQUASH = 0.8f;

    static final float PRESS_IN = 0.45f;
    static final float ARM = 0.72f;

    /**
     * Entity id to {current, previous} pose amount. An entry exists only while the pose is wanted
     * or still easing out.
     */
    private static final Map<Integer, float[]> HAND = new HashMap<>();
    /** Arm parts whose yScale was changed, so reset() can restore them; weak keys so dropped models are not kept. */
    private static final Set<ModelPart> SCALED = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            HAND.clear();
            return;
        }

        for (Player p : mc.level.players()) {
            // Full pose is reached in 3 ticks and dropped in 5.
            boolean want = p.isAlive() && !p.isSpectator() && OpticClient.handWanted(p);
            float[] st = HAND.get(p.getId());
            if (st == null) {
                if (!want) continue;
                st = new float[2]; // [current, previous] pose amount
                HAND.put(p.getId(), st);
            }
            st[1] = st[0];
            st[0] = want ? Math.min(1, st[0] + 1f / IN) : Math.max(0, st[0] - 1f / OUT);
        }
        // An entry is removed once it has fully settled at 0, or once its entity is no longer a
        // player in this level.
        HAND.entrySet().removeIf(e ->
                (e.getValue()[0] <= 0 && e.getValue()[1] <= 0)
                        || !(mc.level.getEntity(e.getKey()) instanceof Player));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        HAND.clear();
    }

    static float amount(Player p, float partial) {
        float[] st = HAND.get(p.getId());
        // partial is clamped so a render time outside the tick cannot overshoot the two stored
        // values.
        return st == null ? 0 : OpticDraw.smooth(Mth.lerp(Mth.clamp(partial, 0, 1), st[1], st[0]));
    }

    /** Restores the right arm's yScale if a previous pass changed it. */
    public static void reset(HumanoidModel<?> model) {
        if (SCALED.remove(model.rightArm)) model.rightArm.yScale = 1;
    }

    /** Points the right arm at a target fixed in the head's frame, blended in by the pose amount. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // ageInTicks 0 is skipped; players with no entry keep the vanilla pose.
        if (!(entity instanceof Player p) || ageInTicks == 0 || !HAND.containsKey(p.getId())) return;
        // Fractional part of the render time, used as the partial tick.
        float partial = ageInTicks - entity.tickCount;
        float k = amount(p, partial);
        if (k <= 0.001f) return;

        ModelPart arm = model.rightArm;
        ModelPart head = model.head;
        float press = OpticClient.press(p, partial);

        float tx = TX + 0.45f * press;
        float ty = TY;
        float tz = TZ;
        if (OpticClient.charging(p)) {
            // Charging: a pulsing push plus a small tremble.
            float beat = net.minecraft.util.Mth.sin(ageInTicks * 1.7f);
            tx += 0.22f * Math.max(0, beat);
            ty += 0.12f * net.minecraft.util.Mth.sin(ageInTicks * 4.3f + 1.1f);
            tz += 0.1f * net.minecraft.util.Mth.sin(ageInTicks * 3.1f);
        }
        arm.y -= SHRUG * k;
        arm.x += SHRUG_IN * k;
        // Target rotated by the head, in model space.
        Vector3f t = new Quaternionf().rotationZYX(head.zRot, head.yRot, head.xRot)
                .transform(new Vector3f(tx, ty, tz)).add(head.x, head.y, head.z);
        // Offset from a point one unit inward of the arm pivot to the target.
        Vector3f d = t.sub(arm.x - 1f, arm.y, arm.z);
        if (d.lengthSquared() < 1e-4f) return;
        d.normalize();

        // Adding -PI turns the arm so it points up toward a target above it.
        float xr = -Mth.PI - (float) Math.asin(Mth.clamp(d.z, -1, 1));
        float zr = (float) Mth.atan2(d.x, -d.y);
        arm.xRot = Mth.lerp(k, arm.xRot, xr);
        arm.yRot = Mth.lerp(k, arm.yRot, 0f);
        arm.zRot = Mth.lerp(k, arm.zRot, zr);

        // Registered in SCALED so reset() can set yScale back to 1 before the next pass.
        arm.yScale = Mth.lerp(k, 1f, SQUASH);
        SCALED.add(arm);
    }

    /** Replaces the first-person right hand with the raised pose. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Skipped in third person, when viewing another entity, while invisible, or during a
        // shader shadow pass.
        if (p == null || !mc.options.getCameraType().isFirstPerson() || mc.getCameraEntity() != p
                || p.isInvisible() || ShaderCompat.shadowPass() || !HAND.containsKey(p.getId())) return;
        // True for the hand drawn on the right side, whichever hand is the main one.
        boolean rightArm = (event.getHand() == InteractionHand.MAIN_HAND)
                == (p.getMainArm() == HumanoidArm.RIGHT);
        if (!rightArm) return;
        float partial = event.getPartialTick();
        float k = amount(p, partial);
        if (k < 0.01f) return;
        // The vanilla hand is cancelled only once the pose is visible, so the swap shows no gap.
        event.setCanceled(true);

        float time = p.tickCount + partial;
        float press = OpticClient.press(p, partial);
        float twitch = OpticClient.charging(p) ? 0.012f * Math.max(0, net.minecraft.util.Mth.sin(time * 1.7f)) : 0f;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Rise from below the screen as the pose eases in.
        float u = 1 - k;
        // At k 0 the arm sits 0.75 lower and rolled 20 degrees; at k 1 these offsets are zero.
        pose.translate(0.18f * u, -0.75f * u, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(-20f * u));
        Vector3f fist = new Vector3f(0.46f + 0.02f * press + twitch, 0.20f + 0.5f * twitch, -0.55f);
        // Pivot ARM units back from the fist along the arm direction, then align the arm's y axis with it.
        Vector3f dir = new Vector3f(-0.3f, 0.8f, -0.5f).normalize();
        Vector3f pivot = new Vector3f(fist).sub(new Vector3f(dir).mul(ARM));
        pose.translate(pivot.x, pivot.y, pivot.z);
        pose.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, dir.x, dir.y, dir.z));
        pose.mulPose(Axis.YP.rotationDegrees(70f));
        pose.translate(0.3125f, -0.125f, 0f);
        if (mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer renderer) {
            renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), p);
        }
        pose.popPose();
    }
}
