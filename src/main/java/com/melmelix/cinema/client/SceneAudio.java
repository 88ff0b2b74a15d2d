package com.melmelix.cinema.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;

/**
 * Moves where sounds are heard from while a scene camera is playing.
 *
 * <p>Only non-relative {@code LINEAR} sounds are touched. A sound right at the
 * player's body is placed on the camera lens. A sound farther than
 * {@link #NEAR} (and no farther than {@link #FAR}) from the lens is pulled
 * toward it, to a stand-off that grows slowly with distance and is capped at a
 * share of the sound's attenuation range; sounds the camera faces are pulled
 * further than sounds behind it. Everything else keeps its own position.
 */
public final class SceneAudio {

    private SceneAudio() {}

    /** Sounds within this distance of the lens stay where they are. */
    private static final double NEAR = 6.0;
    /** How fast the stand-off grows with distance past {@link #NEAR}. */
    private static final double SLOPE = 0.12;
    /** Largest stand-off as a share of the sound's attenuation range. */
    private static final double CAP = 0.35;
    /** Sounds farther than this from the lens are left alone. */
    private static final double FAR = 200.0;
    /** Radius around the player's body inside which a sound is moved onto the lens. */
    private static final double MINE = 2.5;

    /** {@code getX/Y/Z} are asked for the same sound several times, so the
     *  placement is computed at most once per (instance, player tick). */
    private static int memoFrame = -1;
    /**
     * The memo is keyed by object identity and player tick count, so the same instance gets the
     * same position for the whole tick.
     */
    private static SoundInstance memoSound;
    private static double mx, my, mz;

    public static double x(SoundInstance s) { return place(s) ? mx : s.getX(); }
    public static double y(SoundInstance s) { return place(s) ? my : s.getY(); }
    public static double z(SoundInstance s) { return place(s) ? mz : s.getZ(); }

    /** Returns whether {@link #mx}/{@link #my}/{@link #mz} hold a moved
     *  position for this instance. {@code false} = use the original. */
    private static boolean place(SoundInstance s) {
        if (s == null || s.isRelative()) return false;
        if (s.getAttenuation() != SoundInstance.Attenuation.LINEAR) return false;
        if (!SceneCamClient.playing()) return false;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.gameRenderer == null) return false;

        // player.tickCount serves as the frame key, so the placement updates once per tick rather
        // than every render frame.
        final int frame = mc.player.tickCount;
        if (s == memoSound && frame == memoFrame) return true;

        final Camera cam = mc.gameRenderer.getMainCamera();
        if (cam == null || !cam.isInitialized()) return false;
        final Vec3 lens = cam.getPosition();
        final double sx = s.getX(), sy = s.getY(), sz = s.getZ();
        final double dx = sx - lens.x, dy = sy - lens.y, dz = sz - lens.z;
        final double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // A sound at the player's body is heard right at the lens.
        final Vec3 body = mc.player.position();
        final double bx = sx - body.x, by = sy - body.y, bz = sz - body.z;
        // Both a near-body and a lens distance beyond NEAR are required, so a body sound already
        // close to the lens keeps its position.
        if (bx * bx + by * by + bz * bz < MINE * MINE && d > NEAR) {
            set(s, frame, lens.x, lens.y, lens.z);
            return true;
        }

        if (d <= NEAR || d > FAR) return false;

        // The stand-off: grows slowly past NEAR, capped at a share of the
        // sound's attenuation range.
        Sound snd = s.getSound();
        // Volume counts only above 1, so quiet sounds never shrink the range. The default is 16
        // when no sound is resolved.
        final double range = Math.max(1.0F, s.getVolume())
                * (snd != null ? snd.getAttenuationDistance() : 16);
        // The target is never less than NEAR. For example, at d=56 the stand-off is 6+50×0.12=12,
        // capped at 0.35×range but not below 6.
        final double want = Math.min(NEAR + (d - NEAR) * SLOPE, Math.max(NEAR, CAP * range));
        // Already closer than the stand-off: leave it.
        if (want >= d) return false;

        // How much of the pull is applied follows how squarely the camera faces
        // the sound: 40% behind the look, up to the full pull in front of it.
        final Vec3 look = new Vec3(cam.getLookVector());
        final double dot = (dx * look.x + dy * look.y + dz * look.z) / d;
        // inView is 0 when the dot is -0.3 or less and 1 when it is 0.5 or more, so w runs from
        // 0.4 to 1.
        final double inView = Math.max(0.0, Math.min(1.0, (dot + 0.3) / 0.8));
        final double w = 0.4 + 0.6 * inView;

        final double to = d + (want - d) * w;
        // k scales the offset from the lens, so the sound keeps its direction and only its
        // distance changes.
        final double k = to / d;
        set(s, frame, lens.x + dx * k, lens.y + dy * k, lens.z + dz * k);
        return true;
    }

    private static void set(SoundInstance s, int frame, double x, double y, double z) {
        memoSound = s;
        memoFrame = frame;
        mx = x;
        my = y;
        mz = z;
    }
}
