package com.melmelix.quantum.antman.client;

import com.melmelix.quantum.antman.AntManNet;
import com.melmelix.quantum.antman.ShrunkLeap;
import com.melmelix.quantum.resize.QuantumSize;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The shrunk leap's client input half. Hold jump, the ring fills, release to
 * launch; a short tap is still an ordinary jump.
 *
 * While the key is held the vanilla jump is swallowed and movement slowed;
 * the server is told when the charge starts, is cancelled, or fires. After a
 * launch the horizontal speed is held up for a while in the air.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShrunkLeapClient {

    /** Ticks off the ground tolerated before a held charge is dropped. */
    private static final int OFF_GROUND_GRACE = 3;

    /** Held ticks before the jump turns into a charge. */
    private static final int BEAT = 4;

    /**
     * pressing means the key went down on the ground this press; started means the charge passed
     * BEAT and the server was told.
     */
    private static boolean pressing, started, wasDown, flying;
    /** Ticks the jump has been held this press. */
    private static int held;
    private static int offGround;
    /** Ticks since the launch, and the horizontal speed held up in the air. */
    private static int airTicks;
    private static double airCap;
    private static float clock;

    private ShrunkLeapClient() {}

    /** Whether a charge is building. */
    public static boolean charging() {
        return pressing && started;
    }

    /** 0..1 charge, the HUD ring's fill. */
    public static float charge() {
        // The first BEAT ticks don't count toward the charge, so the ring starts empty when the
        // charge starts.
        return charging() ? ShrunkLeap.chargeAt(held - BEAT) : 0f;
    }

    /** LOWEST priority so other handlers have adjusted the input first. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own input is handled.
        if (!(event.getEntity() instanceof LocalPlayer lp) || lp != mc.player) return;
        clock++;

        Input in = event.getInput();
        boolean jumpDown = mc.options.keyJump.isDown() && mc.screen == null;

        // Runs before the able check, so the speed held after a launch keeps going even when a
        // leap isn't currently possible.
        flight(lp);

        if (!ShrunkLeap.able(lp)) {
            if (pressing && started) {
                // Kind 2 cancels a charge the server knows of; nothing is sent if the charge never
                // started.
                PacketDistributor.sendToServer(new AntManNet.LeapPayload(2, 0f));
            }
            pressing = started = false;
            // wasDown is kept up to date even here, so a key still held when leaping becomes
            // possible again doesn't count as a fresh press.
            wasDown = jumpDown;
            return;
        }

        if (pressing) {
            if (jumpDown) {
                held++;
                // Swallow the jump while the key is held.
                in.jumping = false;
                if (held >= BEAT && !started) {
                    started = true;
                    PacketDistributor.sendToServer(new AntManNet.LeapPayload(0, 0f));
                }
                if (started) {
                    // Slow the holder to a crawl while charging.
                    in.forwardImpulse *= 0.35f;
                    in.leftImpulse *= 0.35f;
                }
                // Counts ticks in a row off the ground; any grounded tick resets it, so small
                // bumps don't drop the charge.
                offGround = lp.onGround() ? 0 : offGround + 1;
                if (offGround > OFF_GROUND_GRACE) {
                    // Left the ground: drop the charge.
                    if (started) {
                        PacketDistributor.sendToServer(new AntManNet.LeapPayload(2, 0f));
                    }
                    pressing = started = false;
                }
            } else {
                // Release: before the charge starts it's just a jump,
                // otherwise launch.
                if (!started) {
                    // A short tap only hops if still grounded; released in the air, nothing
                    // happens.
                    if (lp.onGround()) in.jumping = true;   // vanilla hop
                } else {
                    // Kind 1 fires with the charge read before the flags are cleared, since
                    // charge() returns 0 once charging stops.
                    launch(lp, charge());
                }
                pressing = started = false;
            }
        } else if (jumpDown && !wasDown && lp.onGround()) {
            // Start: cancel THIS tick's jump so the key can be held.
            pressing = true;
            started = false;
            // The pressing tick counts as the first held tick, so started is set on the fourth
            // tick of holding.
            held = 1;
            offGround = 0;
            in.jumping = false;
        }
        wasDown = jumpDown;
    }

    /** Launch at {@code charge}, applying the leap's impulse locally and
     *  telling the server. */
    private static void launch(LocalPlayer lp, float charge) {
        double[] d = ShrunkLeap.launch(charge, QuantumSize.scale(lp), lp.getYRot(), lp.getXRot());
        // Keep half of the existing horizontal motion on top of the leap.
        Vec3 cur = lp.getDeltaMovement();
        lp.setDeltaMovement(d[0] + cur.x * 0.5, d[1], d[2] + cur.z * 0.5);
        lp.hasImpulse = true;
        flying = true;
        airTicks = 0;
        // The launch's own horizontal speed, without the carried motion, is the most that flight
        // holds up.
        airCap = Math.sqrt(d[0] * d[0] + d[2] * d[2]);
        PacketDistributor.sendToServer(new AntManNet.LeapPayload(1, charge));
    }

    /** Holds up the leap's horizontal speed in the air until landing, water,
     *  riding, flying or 200 ticks, letting it decay slowly. */
    private static void flight(LocalPlayer lp) {
        if (!flying) return;
        airTicks++;
        // The first two ticks skip the ground check, because the player may still be touching
        // ground right after launch.
        if ((airTicks > 2 && lp.onGround()) || lp.isInWater()
                || lp.isPassenger() || lp.getAbilities().flying || airTicks > 200) {
            flying = false;
            return;
        }
        Vec3 v = lp.getDeltaMovement();
        double h = v.horizontalDistance();
        if (h > 1.0E-4 && airCap > 0.05 && !lp.horizontalCollision) {
            // For two ticks speed is pinned to the cap. After that the cap acts as a floor, but by
            // at most 0.985/0.91, about 1.08, times this tick's speed, which undoes most of air
            // drag and still lets speed fall off.
            double want = airTicks <= 2
                    ? airCap
                    : Math.min(h * 0.985 / 0.91, Math.max(airCap, h));
            lp.setDeltaMovement(v.x / h * want, v.y, v.z / h * want);
        }
        // The cap shrinks 1.5% a tick, to about 0.05 of its start by tick 200.
        airCap *= 0.985;
    }

    /** Draw the charge ring at the crosshair; hidden with the GUI. */
    public static void renderHud(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !charging()) return;
        // Uses this class's own tick counter rather than game time, so the pulse keeps running as
        // long as input events keep coming.
        float partial = clock + delta.getGameTimeDeltaPartialTick(false);
        ring(g, g.guiWidth() / 2, g.guiHeight() / 2, charge(), partial);
    }

    /** The ring itself: segmented arc filling clockwise from the top, and a
     *  centre chevron that rises with the charge. */
    static void ring(GuiGraphics g, int cx, int cy, float charge, float time) {
        int r = 12;
        boolean full = charge >= 0.999f;
        int red = 0xE8504A;
        // Full charge pulses toward white: "ready to release".
        int onRgb = full
                ? mix(0xFFFFFF, red, 0.5f + 0.5f * Mth.sin(time * 1.4f))
                : mix(0x7A1E1A, red, charge);

        // Arc fill — 16 cells, dim past the charge.
        final float TAU = 6.2831855f;
        int cells = 16;
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                float d = Mth.sqrt(x * x + y * y);
                // Keeps a band about two pixels wide just inside radius 12.
                if (d > r + 0.2f || d < r - 2.2f) continue;
                // atan2(x, -y) with screen y pointing down gives 0 at the top, growing clockwise.
                float ang = (float) Math.atan2(x, -y);   // 0 at the top, clockwise
                if (ang < 0f) ang += TAU;
                float cell = ang / TAU * cells;
                if (cell - Mth.floor(cell) > 0.78f) continue;   // groove between cells
                // A cell lights once the charge reaches its far edge; the 1e-4 lets a full charge
                // light the last cell despite float rounding.
                boolean on = (Mth.floor(cell) + 1f) / cells <= charge + 1e-4f;
                int argb = on ? (0xF0000000 | onRgb) : 0x78201010;
                g.fill(cx + x, cy + y, cx + x + 1, cy + y + 1, argb);
            }
        }

        // Chevron: rises 12px over the charge; white on full charge.
        int top = cy + 6 - Math.round(12f * charge);
        int argb = full ? 0xFFFFFFFF : (0xE0000000 | onRgb);
        for (int i = 0; i < 3; i++) {
            g.fill(cx - i, top + i, cx - i + 1, top + i + 1, argb);
            g.fill(cx + i, top + i, cx + i + 1, top + i + 1, argb);
        }
    }

    /**
     * Blends two RGB colours per channel by t clamped to 0..1. Alpha is dropped; callers OR it
     * back in.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, a >> 16 & 0xff, b >> 16 & 0xff);
        int gn = (int) Mth.lerp(t, a >> 8 & 0xff, b >> 8 & 0xff);
        int bl = (int) Mth.lerp(t, a & 0xff, b & 0xff);
        return (r << 16) | (gn << 8) | bl;
    }
}
