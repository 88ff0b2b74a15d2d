package com.melmelix.space.transfer.client;

import com.melmelix.space.transfer.SpaceTransfer;
import com.melmelix.space.transfer.SpaceTransferPayload;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The player side of a crossing.
 *
 * <p>It records heading and velocity when the crossing starts, suppresses the
 * stock "Loading terrain" screen for a while, turns heading and velocity
 * about the arrival face, and lays a brief pale veil over the arriving world.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SpaceTransferClient {
    private SpaceTransferClient() {
    }

    // How long the loading screen is held back for, measured from the start of
    // the crossing. After that the screen is shown as usual.
    private static final long HOLD_MS = 8_000;
    private static final int FLASH = 7;

    private static boolean armed;
    private static long armedAt;
    // The player's velocity and heading as the crossing started.
    private static Vec3 vel = Vec3.ZERO;
    private static float crossYaw, crossPitch;
    // Ticks to keep looking for the vehicle after arrival.
    private static final int VEHICLE_WAIT = 60;
    private static int pendingVehicle = -1;
    private static int vehicleWait;
    private static int pendingFace;
    private static int flash, flashO;

    public static void handle(SpaceTransferPayload p) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;

        switch (p.phase()) {
            case 0 -> {
                // With no player there is nothing to record, and the arrival phase will then find
                // armed false.
                if (pl == null) return;
                armed = true;
                armedAt = Util.getMillis();
                pendingVehicle = -1;
                vel = pl.getDeltaMovement();
                crossYaw = pl.getYRot();
                crossPitch = pl.getXRot();
                // The root vehicle's motion is null when not riding.
                Entity v = pl.getRootVehicle();
                // The root vehicle is the player itself when not riding, so its yaw and pitch are
                // the player's own.
                vehicleVel = v != pl ? v.getDeltaMovement() : null;
                vehicleYaw = v.getYRot();
                vehiclePitch = v.getXRot();
            }
            case 1 -> {
                // An arrival without a start recorded here is ignored, and clears any leftover
                // state.
                if (!armed || pl == null) {
                    armed = false;
                    return;
                }
                armed = false;

                // Turn the heading about the arrival face.
                int f = p.face();
                float[] a = SpaceTransfer.angles(SpaceTransfer.turn(f, SpaceTransfer.look(crossYaw, crossPitch)));
                pl.setYRot(a[0]);
                pl.setXRot(a[1]);
                // Old and head and body rotations are set too, so the frame does not interpolate
                // from the pre-crossing heading.
                pl.yRotO = a[0];
                pl.xRotO = a[1];
                pl.yHeadRot = pl.yHeadRotO = a[0];
                pl.yBodyRot = pl.yBodyRotO = a[0];

                if (p.vehicle() < 0) {
                    // No vehicle: the player's own velocity is turned.
                    pl.setDeltaMovement(SpaceTransfer.turn(f, vel));
                } else if (vehicleVel != null) {
                    // The vehicle may not exist on the client yet; it is retried each tick.
                    pendingVehicle = p.vehicle();
                    pendingFace = f;
                    vehicleWait = VEHICLE_WAIT;
                    applyVehicle(mc);
                }

                flash = FLASH;
            }
            default -> armed = false;
        }
    }

    // The root vehicle's velocity and heading as the crossing started.
    private static Vec3 vehicleVel;
    private static float vehicleYaw, vehiclePitch;

    // Applies the turned velocity and yaw to the vehicle once it is present, giving up after VEHICLE_WAIT tries.
    private static void applyVehicle(Minecraft mc) {
        if (pendingVehicle < 0 || mc.level == null) return;
        Entity v = mc.level.getEntity(pendingVehicle);
        if (v == null) {
            // VEHICLE_WAIT counts tries, made once per client tick, about three seconds at 20
            // ticks per second.
            if (--vehicleWait <= 0) pendingVehicle = -1;
            return;
        }
        pendingVehicle = -1;
        v.setDeltaMovement(SpaceTransfer.turn(pendingFace, vehicleVel));
        // Face 0 leaves the vehicle's heading alone; only its velocity is turned.
        if (pendingFace != 0) {
            float[] a = SpaceTransfer.angles(SpaceTransfer.turn(pendingFace, SpaceTransfer.look(vehicleYaw, vehiclePitch)));
            v.setYRot(a[0]);
            v.yRotO = a[0];
        }
    }

    // Suppresses the loading screen during a crossing, until HOLD_MS has passed.
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Opening event) {
        if (!armed) return;
        if (!(event.getNewScreen() instanceof ReceivingLevelScreen)) return;

        // Within the hold the screen is cancelled. Once the hold is over the crossing is dropped,
        // so the screen opens normally.
        if (Util.getMillis() - armedAt < HOLD_MS) {
            event.setCanceled(true);
        } else {
            armed = false;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // flashO keeps last tick's value for interpolating within a frame.
        flashO = flash;
        if (flash > 0) flash--;
        if (pendingVehicle >= 0) applyVehicle(Minecraft.getInstance());
        // Disarms even if no loading screen ever opened, so a later screen is not suppressed.
        if (armed && Util.getMillis() - armedAt > HOLD_MS) armed = false;
    }

    // The veil after arrival.
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (flash <= 0 && flashO <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        float t = Mth.lerp(mc.getTimer().getGameTimeDeltaPartialTick(false), flashO, flash) / (float) FLASH;
        // Eased out by the square. At flash 7 the veil is at 35% alpha, 89; halfway, t=0.5 gives
        // about 22.
        int a = (int) (Mth.clamp(t * t, 0, 1) * 0.35f * 255);
        if (a <= 0) return;
        GuiGraphics g = event.getGuiGraphics();
        // The alpha sits in the top byte over a fixed pale RGB.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | 0xBFD8FF);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        armed = false;
        pendingVehicle = -1;
        flashO = flash = 0;
    }
}
