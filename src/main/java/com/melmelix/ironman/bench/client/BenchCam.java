package com.melmelix.ironman.bench.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.ironman.bench.BenchFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The bench's camera, driven by one float — {@link #blend()}. {@code 0} is the rider's own
 * eyes, {@code 1} is bench space, and everything between is the enter/leave dolly.
 *
 * <p>{@link #shot(float)} returns the blended eye: at {@code 1} it's the bench frame straight up,
 * at {@code 0} it's {@code null} and vanilla moves the camera. On top of that sit a lean toward
 * the cursor, a breath, and knock impulses, all damped.
 *
 * <p>{@link #onPlane} and {@link #project} map between the screen and bench-local space from the
 * bench eye.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BenchCam {

    /** Dolly durations in milliseconds. */
    private static final float IN_MS = 560f;
    /**
     * The out dolly is shorter than the in dolly, so leaving feels quicker than entering.
     */
    private static final float OUT_MS = 400f;

    private static BenchFrame frame;
    private static double enterAt;
    private static double leaveAt;
    /**
     * Starts at 1 so a leave before any blend was read still dollies from the full bench view.
     */
    private static float leaveFrom = 1f;

    private static float leanX;
    private static float leanY;
    private static float wantX;
    private static float wantY;
    private static double leanAt;

    private static float shake;
    private static double shakeAt;

    private static double fovNow = 70;

    /** 0 = bench eye, 1 = fully pulled back to the third-person offset. */
    private static float thirdBlend;

    private BenchCam() {
    }

    static void enter(BenchFrame f) {
        frame = f;
        enterAt = BenchClient.now();
        leaveAt = 0;
        wantX = wantY = 0;
        leanX = leanY = 0;
    }

    /** Start the dolly out; the frame clears when the blend reaches zero. */
    static void leave() {
        // A second leave while one is already running is ignored, so the dolly never restarts from
        // a lower blend.
        if (frame != null && leaveAt == 0) {
            leaveFrom = blend();
            leaveAt = BenchClient.now();
        }
    }

    /** Instant, for disconnect. */
    static void clear() {
        frame = null;
        leaveAt = 0;
        thirdBlend = 0;
    }

    /** Hover direction in, [-1,1] per axis. */
    static void lean(float x, float y) {
        wantX = Mth.clamp(x, -1f, 1f);
        wantY = Mth.clamp(y, -1f, 1f);
    }

    /** A knock landed; the strongest one wins until it decays. */
    static void knock(float amount) {
        // A weaker knock still resets the decay clock, so it extends the current, already decayed
        // shake without lowering it.
        double now = BenchClient.now();
        shake = Math.max(shake * (float) Math.exp(-(now - shakeAt) / 90.0), amount);
        shakeAt = now;
    }

    public static boolean active() {
        return frame != null;
    }

    /** The dolly position as a blend: 0 rider … 1 bench. */
    static float blend() {
        if (frame == null) return 0;
        double now = BenchClient.now();
        // Reading the blend has a side effect: a finished leave clears the frame here, so callers
        // must check the frame again afterwards.
        if (leaveAt > 0) {
            float t = (float) ((now - leaveAt) / OUT_MS);
            if (t >= 1f) {
                frame = null;
                leaveAt = 0;
                return 0;
            }
            // Scales from wherever the enter dolly stood, so leaving halfway through entering
            // doesn't jump to 1 first.
            return leaveFrom * (1f - BenchGeo.smooth(t));
        }
        return BenchGeo.smooth((float) ((now - enterAt) / IN_MS));
    }

    /** Nearly done entering and not leaving. */
    static boolean settled() {
        // Counts as settled at 90% of the enter time, about 504 ms of the 560 ms.
        return frame != null && leaveAt == 0 && BenchClient.now() - enterAt > IN_MS * 0.9;
    }

    // ---- The rig ----------------------------------------------------------

    /** Eye in bench-local space, with lean, breath, shake and the third-person offset applied. */
    private static Vec3 eyeLocal() {
        double now = BenchClient.now();
        // The step is capped at 0.1 s so a long pause between calls, or the first call with leanAt
        // at 0, can't snap the lean in one jump.
        float dt = (float) Math.min(0.1, (now - leanAt) / 1000.0);
        // Every call advances the shared clock, so calling eyeLocal twice in a frame gives the
        // second call a near-zero step.
        leanAt = now;
        leanX += (wantX - leanX) * BenchGeo.approach(dt, 0.35f);
        leanY += (wantY - leanY) * BenchGeo.approach(dt, 0.35f);

        float breath = (float) Math.sin(now / 1900.0) * 0.004f;
        // The shake halves roughly every 62 ms, since exp(-t/90) is 0.5 at t of about 62.
        float strength = shake * (float) Math.exp(-(now - shakeAt) / 90.0);
        float sx = strength * 0.012f * (float) Math.sin(now / 13.0);
        float sy = strength * 0.016f * (float) Math.cos(now / 17.0);

        // Leaning down pulls the eye forward (negative Z) and slightly lower, and leaning sideways
        // moves it along X.
        Vec3 eyePos = frame.eye().add(leanX * 0.035 + sx, breath + sy - leanY * 0.012, leanY * -0.02);

        // Ease the third-person pull-back toward its target instead of snapping.
        boolean want = wantThird();
        thirdBlend += ((want ? 1f : 0f) - thirdBlend) * BenchGeo.approach(dt, 0.14f);
        // Snaps the last small tail to exactly zero so the pull-back offset and the player render
        // check switch off cleanly.
        if (thirdBlend < 0.002f && !want) thirdBlend = 0;
        return thirdBlend <= 0 ? eyePos : eyePos.add(thirdOffset().scale(BenchGeo.smooth(thirdBlend)));
    }

    /**
     * The third-person offset in bench-local space: up, to the right and back from the eye.
     */
    private static Vec3 thirdOffset() {
        // world axes -> local frame axes; the eye basis maps local X to eye-right
        Vec3 right = frame.dirToLocal(frame.dirToWorld(1, 0, 0).multiply(1, 0, 1).normalize());
        Vec3 up = frame.dirToLocal(new Vec3(0, 1, 0));
        // Tilted past 45°, back off along the frame's Y axis instead of its Z axis.
        Vec3 out = Math.abs(frame.tilt()) > 45 ? frame.dirToWorld(0, 1, 0) : frame.dirToWorld(0, 0, 1);
        // Flattened to the horizontal so the camera backs off level with the ground whatever the
        // frame's tilt.
        Vec3 back = frame.dirToLocal(out.multiply(1, 0, 1).normalize());
        return right.scale(0.74).add(up.scale(0.84)).add(back.scale(1.16));
    }

    /**
     * Whether the camera should pull back: only outside first-person camera mode, and only when
     * the pulled-back eye position isn't inside a solid block.
     */
    private static boolean wantThird() {
        Minecraft mc = Minecraft.getInstance();
        if (frame != null && mc.level != null && !mc.options.getCameraType().isFirstPerson()) {
            Vec3 at = frame.toWorld(frame.eye().add(thirdOffset()));
            BlockPos blockPos = BlockPos.containing(at);
            // Only the target block cell is tested, not the path between the eye and it.
            return mc.level.getBlockState(blockPos).getCollisionShape(mc.level, blockPos).isEmpty();
        }
        return false;
    }

    /** True while the camera is pulled back, or wants to be. */
    public static boolean thirdPerson() {
        return frame != null && (thirdBlend > 0 || wantThird());
    }

    /** Look target in bench-local space: the frame's look point plus the eye's lean. */
    private static Vec3 lookLocal() {
        return frame.look().add(leanX * 0.02, 0, leanY * -0.015);
    }

    /**
     * The eye for this frame — blended between the rider's own camera and the bench view — or
     * {@code null} outside the bench.
     */
    public static ForgeCamera.Shot shot(float partial) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (frame == null || player == null) return null;

        float mix = blend();
        // blend() above may have finished a leave and nulled the frame.
        if (frame == null) return null; // a finished leave just cleared
        if (mix <= 0) return null;
        Vec3 eye = frame.toWorld(eyeLocal());
        Vec3 look = frame.toWorld(lookLocal());
        Vec3 dir = look.subtract(eye).normalize();
        // Minecraft yaw convention: 0 faces +Z, and yaw grows toward -X.
        float yaw = (float) (Mth.atan2(-dir.x, dir.z) * 180 / Math.PI);
        float pitch = (float) (-Math.asin(Mth.clamp(dir.y, -1, 1)) * 180 / Math.PI);

        if (mix >= 1) return new ForgeCamera.Shot(eye, yaw, pitch);

        // Partial: mix the rider's own camera toward the bench shot, angles through the short way.
        Vec3 own = player.getEyePosition(partial);
        float ownYaw = player.getViewYRot(partial);
        float ownPitch = player.getViewXRot(partial);
        return new ForgeCamera.Shot(
                own.lerp(eye, mix),
                ownYaw + Mth.wrapDegrees(yaw - ownYaw) * mix,
                Mth.lerp(mix, ownPitch, pitch));
    }

    /**
     * FOV blends the same way the eye does: the rider's configured value at 0, the bench frame's
     * field at 1.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only overrides the configured FOV, so any zoom or effect that already replaced it is
        // left alone.
        if (frame == null || !event.usedConfiguredFov()) return;
        float mix = blend();
        if (frame == null) return;
        double fov = Mth.lerp(mix, event.getFOV(), frame.fov());
        event.setFOV(fov);
        // Remembered so picking and projection use the same FOV that was actually rendered.
        fovNow = fov;
    }

    /** Hides the local player while the bench view isn't pulled back. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (frame != null && event.getEntity() == Minecraft.getInstance().player && !thirdPerson()) {
            event.setCanceled(true);
        }
    }

    // ---- Picking ------------------------------------------------------------

    /** Forward, right and up unit axes of the eye in bench-local space, flattened. */
    private static double[] axes(Vec3 eye) {
        Vec3 fwd = lookLocal().subtract(eye).normalize();
        Vec3 up = frame.dirToLocal(new Vec3(0, 1, 0));
        // Degenerate when looking straight along the frame's up axis; the cross product is then
        // zero.
        Vec3 right = fwd.cross(up).normalize();
        Vec3 upAxis = right.cross(fwd);
        return new double[]{fwd.x, fwd.y, fwd.z, right.x, right.y, right.z, upAxis.x, upAxis.y, upAxis.z};
    }

    private static double tanHalf() {
        return Math.tan(Math.toRadians(fovNow) * 0.5);
    }

    private static double aspect() {
        Minecraft mc = Minecraft.getInstance();
        // Height is held to at least 1 so a minimized window doesn't divide by zero.
        return (double) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
    }

    /**
     * [localX, localZ] under a cursor on the horizontal bench-local plane at {@code y}, or null
     * when the cursor ray doesn't point down.
     */
    static float[] onPlane(double mouseX, double mouseY, float y) {
        Minecraft mc = Minecraft.getInstance();
        if (frame == null) return null;
        Vec3 eye = eyeLocal();
        double[] basis = axes(eye);
        double gw = mc.getWindow().getGuiScaledWidth();
        double gh = mc.getWindow().getGuiScaledHeight();
        double nx = ((mouseX / gw) * 2 - 1) * tanHalf() * aspect();
        // Screen Y grows downward, so it is flipped to make up positive.
        double ny = (1 - (mouseY / gh) * 2) * tanHalf();
        double dx = basis[0] + basis[3] * nx + basis[6] * ny;
        double dy = basis[1] + basis[4] * nx + basis[7] * ny;
        double dz = basis[2] + basis[5] * nx + basis[8] * ny;
        // A ray that is level or pointing up never meets the plane below the eye, so the tiny
        // threshold also avoids a huge t.
        if (dy > -1e-4) return null;
        double t = (y - eye.y) / dy;
        return new float[]{(float) (eye.x + dx * t), (float) (eye.z + dz * t)};
    }

    /** Scaled-pixel screen [x,y] of a point, or null when behind the eye. */
    static float[] project(float x, float y, float z) {
        Minecraft mc = Minecraft.getInstance();
        if (frame == null) return null;
        Vec3 eye = eyeLocal();
        double[] basis = axes(eye);
        double rx = x - eye.x;
        double ry = y - eye.y;
        double rz = z - eye.z;
        double depth = rx * basis[0] + ry * basis[1] + rz * basis[2];
        // Points closer than 0.02 along the view axis are treated as behind the eye, avoiding
        // division by near-zero depth.
        if (depth < 0.02) return null;
        double sx = ((rx * basis[3] + ry * basis[4] + rz * basis[5]) / depth) / (tanHalf() * aspect());
        double sy = ((rx * basis[6] + ry * basis[7] + rz * basis[8]) / depth) / tanHalf();
        return new float[]{
                (float) ((sx * 0.5 + 0.5) * mc.getWindow().getGuiScaledWidth()),
                (float) ((0.5 - sy * 0.5) * mc.getWindow().getGuiScaledHeight())
        };
    }

    static Vec3 eye() {
        return frame == null ? Vec3.ZERO : eyeLocal();
    }

    static BenchFrame frame() {
        return frame;
    }
}
