package com.melmelix.xgene.optic.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** Over-the-shoulder camera for the local player while the optic beam asks for it. The previous perspective is remembered and handed back once the camera has eased out.
 *
 * Also applies the beam's movement limits to the local player's input while rooted. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OpticCam {
    private OpticCam() {}

    /** How far back, to the side and up the camera sits, in body-scale blocks. */
    public static final double DIST = 4.8;
    public static final double SIDE = 1.3;
    public static final double RAISE = 0.45;

    /** Ease-in and ease-out durations in ticks. */
    public static final float IN = 10f;
    public static final float OUT = 12f;

    /**
     * Shoulder blend amount, 0..1, stepped once per client tick; kPrev holds the last tick's value
     * for partial-tick lerping.
     */
    private static float k;
    private static float kPrev;
    /**
     * Perspective to restore. Set only while forced is true.
     */
    private static CameraType before;
    private static boolean forced;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            reset();
            return;
        }

        // Only when the local player is the camera entity; spectating another entity lets the
        // camera ease out.
        boolean want = OpticClient.selfShoulder() && mc.getCameraEntity() == mc.player;
        kPrev = k;
        // 0 to 1 takes 10 ticks in and 12 ticks out.
        k = want ? Math.min(1, k + 1f / IN) : Math.max(0, k - 1f / OUT);

        // before is captured only on the first wanted tick, so the forced third-person view is
        // never stored as the one to return to.
        if (want && !forced) {
            before = mc.options.getCameraType();
            forced = true;
        }
        if (!forced) return;

        // The perspective stays forced while k eases back to 0, so the ease-out still renders over
        // the shoulder.
        if (!want && k <= 0) {
            // Fully eased out: give back the perspective the player had before.
            mc.options.setCameraType(before == null ? CameraType.FIRST_PERSON : before);
            forced = false;
            before = null;
            kPrev = 0;
            return;
        }

        // Keep third-person back for as long as the shoulder camera is active.
        if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK)
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Hands the saved perspective back only when one was captured; otherwise it leaves the current
     * camera type.
     */
    private static void reset() {
        if (forced && before != null) Minecraft.getInstance().options.setCameraType(before);
        forced = false;
        before = null;
        kPrev = 0;
        k = 0;
    }

    /** The shoulder camera position, or null to leave the camera to vanilla. Only for the local player. */
    public static Vec3 camera(Entity entity, float partial, boolean detached, boolean mirrored, Vec3 vanilla) {
        Minecraft mc = Minecraft.getInstance();
        // Returns null for other entities, first-person rendering and the mirrored front view.
        if (!forced || entity != mc.player || !detached || mirrored) return null;

        float raw = Mth.lerp(partial, kPrev, k);
        // Eases out, e.g. raw 0.5 gives t = 1 - 0.125 = 0.875.
        float t = 1 - (1 - raw) * (1 - raw) * (1 - raw); // ease-out cubic
        Vec3 eye = entity.getEyePosition(partial);
        // Ease from the vanilla camera if the player was already in a third-person view, else from the eyes.
        Vec3 base = before == null || before.isFirstPerson() ? eye : vanilla;
        return base.lerp(shoulder(entity, partial), Mth.clamp(t, 0f, 1f));
    }

    /** To the right of the eyes, raised, then pulled back along the view; both steps stop short of blocks. */
    private static Vec3 shoulder(Entity e, float partial) {
        double s = e instanceof LivingEntity living ? living.getScale() : 1;
        Vec3 eye = e.getEyePosition(partial);
        Vec3 look = e.getViewVector(partial);

        float yaw = e.getViewYRot(partial) * Mth.DEG_TO_RAD;
        // Yaw 0 gives (-1, 0, 0), i.e. a horizontal right-hand direction that ignores pitch.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 base = eye.add(right.scale(SIDE * s)).add(0, RAISE * s, 0);
        // The side offset is clipped first, so the pull-back starts from a point on the eye's side
        // of any wall.
        base = clip(e, eye, base);
        return clip(e, base, base.subtract(look.scale(DIST * s)));
    }

    /** Moves {@code to} back toward {@code from} so it stays 0.3 blocks short of the first block in the way. */
    private static Vec3 clip(Entity e, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 1e-4) return to;
        Vec3 unit = d.scale(1 / len);
        // The ray reaches 0.3 past the target so a block just beyond it still pulls the camera in.
        BlockHitResult hit = e.level().clip(new ClipContext(from, to.add(unit.scale(0.3)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, e));
        if (hit.getType() == HitResult.Type.MISS) return to;
        double at = Math.max(0, hit.getLocation().distanceTo(from) - 0.3);
        // Never farther than the target and never behind from, e.g. a hit 2.0 away on a 4.8 ray
        // gives 1.7.
        return from.add(unit.scale(Math.min(len, at)));
    }

    /** While rooted, scales the player's movement input; a factor of 0 stops all movement. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player's own input, and only while the beam roots them.
        if (event.getEntity() != Minecraft.getInstance().player || !OpticClient.selfRooted()) return;
        Input in = event.getInput();
        float move = OpticClient.selfMove();
        if (move > 0) {
            // Slowed: lower factors also take away jumping and sprinting.
            in.forwardImpulse *= move;
            in.leftImpulse *= move;
            // Below 0.6 jumping also goes; below 0.85 sprinting goes.
            if (move < 0.6f) in.jumping = false;
            if (move < 0.85f) event.getEntity().setSprinting(false);
            return;
        }
        // Zero or negative factors freeze movement entirely, including sneaking.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
        event.getEntity().setSprinting(false);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}
