package com.melmelix.ironman.suitfx.flight.client;

import com.melmelix.client.FovGuard;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.ironman.suitfx.hud.HudOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SuitCameraFx {
    private SuitCameraFx() {}

    // =======================================================================
    //  Tunables
    // =======================================================================

    /** Bank degrees per horizontal-lag degree. */
    public static final float ROLL_PER_LAG_DEG = 0.4f;
    /** Max bank angle (degrees). */
    public static final float ROLL_MAX = 90f;
    /** Rattle amplitude on yaw/pitch (degrees) at full envelope. */
    public static final float RATTLE_DEG = 0.32f;
    /** Share of the rattle amplitude applied to roll. */
    public static final float RATTLE_ROLL = 0.6f;

    // =======================================================================
    //  State (client tick smoothing)
    // =======================================================================

    private static float bank, bankO;
    private static float shake, shakeO;

    /** Suit weight factor: higher means a slower, more inertial camera response. */
    static float heaviness(LocalPlayer p) {
        // Higher handling gives a lighter feel. The clamp keeps the result in 0.1..0.85, so
        // handling 1.0 gives 0.25, and handling 1.5 or more stays at 0.1.
        return Mth.clamp(1.25f - SuitFlight.handling(p), 0.1f, 0.85f);
    }

    /** The player's screen-effect accessibility slider — gates the warp camera only. */
    static float distortion() {
        return Minecraft.getInstance().options.screenEffectScale().get().floatValue();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // The previous bank is copied before the pause and null checks, so bankO == bank while
        // paused and the render lerp holds still.
        bankO = bank;

        if (p == null || mc.isPaused()) return;

        boolean on = SuitFlightClient.flying(p);
        float heavy = heaviness(p);

        // --- Bank: lean into the lateral lag, weight-scaled ----------
        float want = 0f;
        if (on) {
            float hv = (float) FlightClient.localVelocity().horizontalDistance();
            float boost = SuitFlightClient.boostBlend(p);
            // Smoothstep on the boost blend, 3b²−2b³. It keeps 0 and 1 and flattens both ends, so
            // 0.5 stays 0.5 and 0.25 becomes 0.156.
            boost = boost * boost * (3f - 2f * boost);
            // Roll is opposite to the lag. It is weighted by horizontal speed squared, capped at
            // 1, so hv 0.5 gives a quarter of the bank. It is clamped to ±ROLL_MAX before the
            // boost scale.
            want = Mth.clamp(-SuitFlightClient.lag * ROLL_PER_LAG_DEG * Math.min(hv * hv, 1f),
                    -ROLL_MAX, ROLL_MAX) * boost;
        }
        // responsive on a light suit, inertial on a heavy one
        bank += (want - bank) * (0.6f - 0.3f * heavy);

        // --- Rattle envelope: top-end turbulence, amplified by weight -
        float want2 = 0f;
        if (on && HudOptions.boostShake()) {
            float boost = SuitFlightClient.boostBlend(p);
            boost = boost * boost * (3f - 2f * boost);
            // Rattle tracks the speed ratio rather than the eased velocity,
            // so it builds with speed and holds steady at max.
            float sp = Mth.clamp(SuitFlightClient.speedRatio, 0f, 1.6f);
            // The clamp to 1.6 does not raise the result, because sp² is capped at 1 anyway.
            // Weight scales the envelope from 0.85 (heaviness 0.1) to 1.225 (0.85).
            want2 = boost * Math.min(1f, sp * sp) * (0.8f + 0.5f * heavy)
                    * (1f + 0.4f * SuitFlightClient.turnLoad); // quick turns add to it
        }
        // shakeO is set only after the pause check, unlike bankO, so the shake lerp can still move
        // between the last two samples while paused.
        shakeO = shake;
        // rises a little slower than it falls
        shake += (want2 - shake) * (want2 > shake ? 0.18f : 0.3f);
    }

    // =======================================================================
    //  Layer 1 — roll + rattle on the camera
    // =======================================================================

    private static float rattle(float t, float seed) {
        // Three sines at unrelated rates with weights that sum to 1 keep the output within ±1
        // without a repeating pattern. The seed decorrelates the yaw, pitch and roll channels.
        return 0.5f * Mth.sin(t * 1.13f + seed)
                + 0.3f * Mth.sin(t * 1.87f + seed * 2.1f)
                + 0.2f * Mth.sin(t * 2.71f + seed * 3.7f);
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // The handler keeps running after landing until bank and shake have decayed, so the camera
        // eases back instead of snapping level.
        if (p == null || (!SuitFlightClient.flying(p)
                && Math.abs(bank) < 0.01f && shake < 0.001f)) return;
        // The screen-effect slider is the warp kill-switch: off → no roll, no rattle.
        if (distortion() <= 0f) return;

        float partial = (float) event.getPartialTick();
        float roll = Mth.lerp(partial, bankO, bank);
        // The roll from SuitFlightClient is added before the rattle, but it is still skipped
        // whenever the screen-effect slider is at 0.
        roll += SuitFlightClient.cameraRollDegrees(partial);

        // The rattle is scaled by the slider, so a setting of 0.5 halves the amplitude. At full
        // envelope and full slider, yaw moves by up to ±0.32°.
        float k = Mth.lerp(partial, shakeO, shake) * distortion();
        if (k > 0.001f) {
            float t = p.tickCount + partial;
            float a = RATTLE_DEG * k;
            event.setYaw(event.getYaw() + a * rattle(t, 0f));
            event.setPitch(event.getPitch() + a * rattle(t, 1.7f));
            roll += a * RATTLE_ROLL * rattle(t, 4.2f);
        }
        event.setRoll(event.getRoll() + roll);
    }

    // =======================================================================
    //  Layer 2 — boost FOV expansion + velocity pull-back
    // =======================================================================

    /** Max FOV widen at full engagement. */
    public static final float FOV_BOOST = 0.1f;
    /**
     * Steering pushes the FOV out a touch beyond the base boost. Rides the
     * boostBlend engagement so it only exists while flying.
     */
    public static final float FOV_TURN = 0.03f;

    /**
     * Rush margin — felt velocity widening the view on top of the throttle,
     * so reaching for top speed reads as rushing.
     */
    public static final float FOV_RUSH = 0.05f;

    /**
     * Each suit tier reads faster: a small, flat FOV step per boost step of
     * the tier, capped at FOV_STEP_MAX.
     */
    public static final float FOV_STEP = 0.02f;
    public static final float FOV_STEP_MAX = 0.15f;
    /** Camera pull-back per boost step of the tier. */
    public static final float CAMERA_STEP = 0.04f;
    public static float tierFov(LocalPlayer p) {
        // For example, 5 boost steps give 0.10 extra FOV, and 8 or more steps stay at the 0.15
        // cap.
        return Math.min(FOV_STEP_MAX,
                FOV_STEP * com.melmelix.ironman.suitfx.flight.SuitFlight
                        .boostSteps(com.melmelix.ironman.suitfx.flight.SuitFlight.tier(p)));
    }
    /** Camera pull-back for the player's tier (see {@link #CAMERA_STEP}). */
    public static float boostZoom(LocalPlayer p) {
        // Unlike tierFov, this value is not capped.
        return CAMERA_STEP * com.melmelix.ironman.suitfx.flight.SuitFlight
                .boostSteps(com.melmelix.ironman.suitfx.flight.SuitFlight.tier(p));
    }

    /**
     * Widens the FOV as boost engages. LOW priority so it works on the FOV
     * other handlers have already produced. Only touches the configured FOV.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Only the configured FOV is widened, and only while flying, so other FOV states are left
        // as they are.
        if (p == null || !SuitFlightClient.flying(p) || !event.usedConfiguredFov()) return;

        float effects = mc.options.fovEffectScale().get().floatValue();
        // When the user's FOV-effects slider is 0, the bump must fully disappear, so the handler
        // returns before any change.
        if (effects <= 0f) return; // options hard rule: 0 must remove the bump

        float boost = SuitFlightClient.boostBlend(p);
        boost = boost * boost * (3f - 2f * boost);
        // With full boost, no turn load and tier 0, the push is 0.10, which multiplies the FOV by
        // 1.10 at full effects scale.
        float push = (FOV_BOOST + FOV_TURN * SuitFlightClient.turnLoad + tierFov(p)) * boost;
        // Felt velocity (not the throttle), so the stretch tracks actual momentum.
        float rush = SuitFlightClient.rush((float) event.getPartialTick());
        // The rush term adds on top of the boost, and because it is squared, half rush gives only
        // a quarter of FOV_RUSH.
        push += FOV_RUSH * rush * rush;

        // One guard for the whole suit-FOV stack.
        event.setFOV(FovGuard.widen(event.getFOV(), 1f + push * effects));
    }
}
