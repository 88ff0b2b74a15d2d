/*
 * Keeps a list of shake impulses, each stamped with the game tick it was added; add and at fill
 * it, and the camera-angle listener sums their faded strengths every frame and removes expired
 * ones. setup must run once to hook that listener and the FX kind 7 handler, and clear empties the
 * list on logout.
 */
package com.melmelix.rider.moves.client;

import com.melmelix.rider.moves.RiderMovesConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Camera shake: a stack of decaying impulses timed by world game time, strength scaled by RiderMovesConfig.CAMERA_SHAKE. */
public final class RiderShake {

    private record Shake(float strength, int ticks, long born) {
    }

    private static final List<Shake> LIVE = new ArrayList<>();

    private RiderShake() {
    }

    /** One impulse: full strength now, quadratic decay over the given ticks. */
    public static void add(float strength, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || strength <= 0f || ticks <= 0) {
            return;
        }
        // Drops the oldest impulse once more than 16 are live, so the list never holds more than
        // 17.
        if (LIVE.size() > 16) {
            LIVE.remove(0); // cap the stack
        }
        LIVE.add(new Shake(strength, ticks, mc.level.getGameTime()));
    }

    /** Impulse with linear falloff by the player's distance from a position. */
    public static void at(Vec3 at, double range, int ticks, float strength) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        double dist = Math.sqrt(mc.player.distanceToSqr(at));
        if (dist >= range) {
            return;
        }
        // Example: 3 blocks away with range 12 gives 0.75 of the strength.
        add(strength * (float) (1 - dist / range), ticks);
    }

    static void setup() {
        NeoForge.EVENT_BUS.addListener(RiderShake::onAngles);
        // FX kind 7 reads the position from ax/ay/az, the range from bx, the tick count from by
        // and the strength from size.
        RiderMoveClient.onFx(7, fx ->
                at(new Vec3(fx.ax(), fx.ay(), fx.az()), fx.bx(), (int) fx.by(), fx.size()));
    }

    static void clear() {
        LIVE.clear();
    }

    private static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (LIVE.isEmpty() || mc.level == null) {
            return;
        }
        float scale = (float) RiderMovesConfig.get(RiderMovesConfig.CAMERA_SHAKE);
        float now = mc.level.getGameTime() + (float) event.getPartialTick();
        float total = 0f;
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            Shake shake = LIVE.get(i);
            float progress = (mc.level.getGameTime() - shake.born + (float) event.getPartialTick()) / shake.ticks;
            // Negative progress means the birth tick lies ahead of the world clock; below -1 the
            // entry is dropped rather than held.
            if (progress >= 1f || progress < -1f) {
                LIVE.remove(i);
                continue;
            }
            float fade = 1f - Mth.clamp(progress, 0f, 1f);
            // Quadratic decay: halfway through (progress 0.5) an impulse adds a quarter of its
            // strength.
            total += shake.strength * fade * fade;
        }
        // Capping the sum at 2 bounds the offset at 4.4 degrees times the config scale.
        total = Math.min(total, 2f) * scale;
        if (total <= 0.001f) {
            return;
        }
        float degrees = 2.2f * total;
        // Sines at unrelated frequencies and phases give an irregular wobble instead of a visible
        // loop.
        event.setPitch(event.getPitch() + degrees * (Mth.sin(now * 1.9f) * 0.6f
                + Mth.sin(now * 3.7f + 1.1f) * 0.4f));
        event.setYaw(event.getYaw() + degrees * (Mth.sin(now * 2.3f + 2.0f) * 0.6f
                + Mth.sin(now * 4.1f) * 0.4f));
        event.setRoll(event.getRoll() + degrees * 0.6f * Mth.sin(now * 2.9f + 0.5f));
    }
}
