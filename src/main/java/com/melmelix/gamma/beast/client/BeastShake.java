package com.melmelix.gamma.beast.client;

import com.melmelix.client.LowPerf;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera shake for the player when the beast's feet land. Purely local:
 * driven by the footfall and impact events the dust/sound effects use
 * (see {@link BeastClient#sounds}), offset per-frame through the camera-angle
 * event. Low Perf scales it down.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BeastShake {
	private static int clock;
	private static int start;
	private static int ticks;
	private static float strength;

	private BeastShake() {
	}

	/** Fire a jolt. It replaces the running one only if it is at least as
	 *  strong as what remains of it. */
	static void jolt(int length, float s) {
		if (s <= 0.01f || length <= 0)
			return;
		// Remaining strength decays linearly over the jolt's length; halfway through a 0.4 jolt,
		// 0.2 remains.
		float left = ticks <= 0 ? 0f : strength * Math.max(0, 1f - (clock - start) / (float) ticks);
		if (s < left)
			return;
		start = clock;
		ticks = length;
		// Capped at 1.5, so stacked or scaled jolts cannot spin the camera too far.
		strength = Math.min(s, 1.5f);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// Counts client ticks so start and elapsed time share a tick base that renders can
		// interpolate with partial ticks.
		clock++;
	}

	@SubscribeEvent
	public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
		if (ticks <= 0)
			return;
		float t = clock - start + (float) event.getPartialTick();
		// Clearing ticks here ends the jolt, and the next jolt then compares against zero
		// remaining strength.
		if (t > ticks) {
			ticks = 0;
			return;
		}
		// Quadratic ease-out; the 0.6 * k pitch bias dips the view down most at the start.
		float k = 1f - t / ticks;
		float amp = strength * k * k * (LowPerf.on() ? 0.6f : 1f);
		event.setPitch(event.getPitch() + (Mth.sin(t * 2.7f) * 1.3f + 0.6f * k) * amp);
		event.setYaw(event.getYaw() + Mth.sin(t * 3.1f + 0.8f) * 0.5f * amp);
		event.setRoll(event.getRoll() + Mth.sin(t * 3.5f + 1.7f) * 0.7f * amp);
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Stops a running shake from carrying into the next session.
		ticks = 0;
	}
}
