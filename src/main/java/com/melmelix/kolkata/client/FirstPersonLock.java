package com.melmelix.kolkata.client;

import com.melmelix.kolkata.Kolkata;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Keeps the player in first person while inside the horror area, while the OG camera is
 * active, or while any hold is set, and restores their previous view afterwards.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FirstPersonLock {

    private FirstPersonLock() {
    }

    /** The camera the player had before we took it; null while we aren't holding it. */
    private static CameraType before;

    /** Reasons to hold the view, each keyed by who set it. */
    private static final Set<String> HOLDS = new HashSet<>();

    /** Adds or removes a hold; this class owns the actual switch. */
    public static void hold(String key, boolean on) {
        // A set, so adding the same key twice still needs only one remove to clear it.
        if (on) {
            HOLDS.add(key);
        } else {
            HOLDS.remove(key);
        }
    }

    /**
     * Holds set through hold() are ignored for a missing or spectating player; the horror area and
     * OG camera checks are not gated that way here.
     */
    private static boolean held(Minecraft mc) {
        return inHorror(mc) || OgCam.active()
                || (!HOLDS.isEmpty() && mc.player != null && !mc.player.isSpectator());
    }

    /** Inside the horror area of the Kolkata level. */
    static boolean inHorror(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !Kolkata.isLevel(mc.level) || p.isSpectator()) {
            return false;
        }
        // X is measured from 6144, so the area spans world X 6138 to 6281 (exclusive), Z within 42
        // of zero and Y between 28 and 74.
        double lx = p.getX() - 6144.0;
        return lx > -6.0 && lx < 137.0
                && Math.abs(p.getZ()) < 42.0
                && p.getY() > 28.0 && p.getY() < 74.0;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leave the camera alone while the hunt hud is pressing.
        if (HuntHud.pressing()) {
            return;
        }
        // Only counts while the camera is on the player, so spectating another entity releases the
        // lock.
        boolean hold = held(mc) && mc.getCameraEntity() == mc.player;
        if (hold) {
            // Captured once per hold; later ticks must not overwrite it with the forced
            // first-person view.
            if (before == null) {
                // Remember the player's view so it can be restored later.
                before = mc.options.getCameraType();
            }
            if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                set(mc, CameraType.FIRST_PERSON);
            }
        } else if (before != null) {
            // Only restore what we took, and only once control is back with the player and
            // no other hold claims the view.
            if ((mc.player == null || mc.getCameraEntity() == mc.player) && !held(mc)) {
                set(mc, before);
                // Cleared only after restoring, so a blocked restore is retried on a later tick.
                before = null;
            }
        }
    }

    /** Switches the view, refreshing the entity post effect when the first-person flag changes. */
    private static void set(Minecraft mc, CameraType type) {
        // Read before setting, since the refresh depends on whether the first-person flag actually
        // flips.
        boolean wasFirst = mc.options.getCameraType().isFirstPerson();
        mc.options.setCameraType(type);
        if (wasFirst != type.isFirstPerson() && mc.getCameraEntity() != null) {
            mc.gameRenderer.checkEntityPostEffect(type.isFirstPerson() ? mc.getCameraEntity() : null);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Don't carry a first-person lock into the next world: a fresh client should start
        // with the options it saved, not whatever we happened to be holding.
        HOLDS.clear();
        // Set directly rather than through set(), so no post effect is refreshed on the way out.
        if (before != null) {
            Minecraft.getInstance().options.setCameraType(before);
            before = null;
        }
    }
}
