package com.melmelix.kolkata.client;

import com.melmelix.cinema.client.SceneCamClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * the exploring camera. while calm it caps movement to a steady walking pace (no sprint);
 * the camera gets a footfall bob, a slow breathing sway and a faint drift, and breathes
 * harder when chased.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ExploreCam {
    private ExploreCam() {}

    public static boolean active() { return on; }

    // only survival play, viewed from the player, in the horror view or OgCam's view,
    // outside scene playback and not riding anything
    private static boolean exploring(Minecraft mc) {
        LocalPlayer p = mc.player;
        return p != null && !p.isCreative() && !p.isSpectator()
                && mc.getCameraEntity() == p
                && (FirstPersonLock.inHorror(mc) || OgCam.active())
                && !SceneCamClient.playing()
                && !p.isPassenger();
    }

    // ---- steady walking pace (movement side) ------------------------------------------------
    static final float PACE = 0.66f;          // calm walk fraction of the input impulse
    /**
     * Both are recomputed each tick; walkOnly implies on.
     */
    private static boolean on, walkOnly;
    private static int clock;                 // tick counter for the breathing and drift
    private static float breath;              // breathing phase, advanced each tick by its rate
    // ---- measured pace (camera side) --------------------------------------------------------
    private static float stride,  strideO;    // footfall swing — settles to 0 when it stops
    private static float winded,  windedO;    // chase breathing — 0 calm, ramps with the run
    static final float STRIDE_PITCH = 1.35f;  // footfall nod (deg @ full stride)
    static final float STRIDE_ROLL  = 1.9f;   // footfall shoulder roll
    static final float STRIDE_YAW   = 0.9f;   // figure-8 sway — the weight landing each side
    static final float BREATH_PITCH = 0.55f;  // breathing nod
    static final float BREATH_ROLL  = 0.25f;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Pre e) {
        clock++;
        breath = (breath + 0.075f + 0.09f * winded) % (float) (Math.PI * 4);
        Minecraft mc = Minecraft.getInstance();
        boolean now = exploring(mc);
        // Set before the early return, so the input hook sees the current tick's state.
        on = now;
        // the pace cap applies only in the horror view, when not lowered and the hud is calm
        boolean confined = now && FirstPersonLock.inHorror(mc)
                && !OgCam.lower() && HuntHud.hudMode() == 0;
        walkOnly = confined;
        // Previous values are saved first so the camera can interpolate between ticks.
        strideO = stride; windedO = winded;
        LocalPlayer p = mc.player;
        if (now && p != null) {
            // no sprinting while confined, unless the alarm is up
            if (confined && !OgClient.alarm() && p.isSprinting()) p.setSprinting(false);
            boolean chased = OgClient.alarm() || HuntHud.hudMode() == 4;
            boolean free   = OgCam.lower() && !chased;
            // Running sway needs both a chase and actual running; the alarm alone counts as
            // running.
            boolean runCam = chased && (OgClient.alarm() || p.isSprinting());
            double spd = Math.sqrt(p.getDeltaMovement().x * p.getDeltaMovement().x
                                 + p.getDeltaMovement().z * p.getDeltaMovement().z);
            // free view is held steady: no footfall swing
            float want = free ? 0f
                       : p.onGround() ? Mth.clamp((float) (spd / 0.075), 0, runCam ? 1.5f : 1f) : stride * 0.9f;
            stride += (want - stride) * 0.18f;                              // settles within a step or two
            float w = free ? 0f : (runCam ? 1f : (spd > 0.2 ? 0.6f : 0f));
            if (free && winded > 0) winded += (0f - winded) * 0.05f;        // exhale to nothing
            // Rises at rate 0.04 but calms at 0.006, so breathing stays heavy long after a chase.
            winded += (w - winded) * (w > winded ? 0.04f : 0.006f);         // winds up faster than it calms
            // Returns so the idle decay below applies only when not exploring.
            return;
        }
        stride += (0f - stride) * 0.2f;
        winded += (0f - winded) * 0.05f;
    }

    // zero the dynamics and drop the gate before the next world starts.
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        windedO = 0; winded = 0; strideO = 0; stride = 0; walkOnly = false; on = false;
    }

    /** clamps the forward and strafe impulse to the calm pace while confined and no alarm is up. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        // The alarm lifts the pace cap, so the player can flee at full speed.
        if (!on || !walkOnly || OgClient.alarm()) return;
        Input in = e.getInput();
        // A full impulse of 1 becomes 0.66; smaller analogue inputs pass through unchanged.
        in.forwardImpulse = Mth.clamp(in.forwardImpulse, -PACE, PACE);
        in.leftImpulse    = Mth.clamp(in.leftImpulse,    -PACE, PACE);
    }

    /** adds the footfall bob, the breathing sway and a slow drift to the camera angles. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        float partial = (float) e.getPartialTick();
        // tick-smoothed inputs; keep applying while they settle after exploring ends
        float s  = Mth.lerp(partial, strideO, stride);
        float wd = Mth.lerp(partial, windedO, winded);
        // Still runs after exploring ends until stride and breath fall under 0.01, so the sway
        // fades instead of cutting off.
        if (p == null || (!on && s < 0.01f && wd < 0.01f)) return;
        // gait drives off distance actually walked (sign flips each step → alternating feet)
        float walk = Mth.lerp(partial, p.walkDistO, p.walkDist);
        // One π per block walked; sin changes sign each block, alternating the roll between feet.
        float ph = walk * (float) Math.PI;
        // footfall nod shaped with |cos|: a sharp dip each step. the −0.5 centres it around 0.
        float impact = Math.abs(Mth.cos(ph)) - 0.5f;
        float pitch  = impact * 2f * STRIDE_PITCH * s;
        float roll   = Mth.sin(ph)  * STRIDE_ROLL  * s;   // alternating weight shift
        float yaw    = Mth.sin(ph * 0.5f + 0.6f) * STRIDE_YAW * s;   // slow figure-8, not just pitch+roll
        // the breath: a slow rhythm off its own phase, stronger when winded.
        // (phase + partial step) so it moves between ticks — no 20hz hitch like a raw game-tick sine.
        float t = clock + partial;
        float hz   = 0.075f + 0.09f * wd;                 // faster when winded
        float bp   = breath + partial * hz;
        float beat = Mth.sin(bp);
        // At full stride, breathing and drift drop to 40% so the gait dominates.
        float ride = 1f - Mth.clamp(s, 0f, 1f) * 0.6f;    // breathing and drift damped while walking
        pitch += beat * BREATH_PITCH * (1f + 1.6f * wd) * ride;
        roll  += Mth.sin(bp * 0.5f + 1.3f) * BREATH_ROLL * (1f + wd) * ride;
        // a slow yaw drift so the held frame isn't perfectly still
        yaw   += (Mth.sin(t * 0.021f) * 0.35f + Mth.sin(t * 0.047f + 2f) * 0.2f) * ride;
        pitch += Mth.sin(t * 0.033f + 0.8f) * 0.25f * ride;            // a hairline of secondary motion
        e.setPitch(e.getPitch() + pitch);
        e.setYaw  (e.getYaw()   + yaw);
        e.setRoll (e.getRoll()  + roll);
    }
}
