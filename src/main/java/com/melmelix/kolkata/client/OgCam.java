package com.melmelix.kolkata.client;

import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.kolkata.Kolkata;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client state of the Kolkata camera mode: whether the camera is taken over, whether the HUD is hidden and
 * whether the FOV is locked. Set by the server mode and by local holds. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OgCam {
    private OgCam() {}

    /** The FOV the view is scaled to while restricted, whatever the FOV option says. */
    public static final double FOV = 50.0;

    /**
     * Last mode from the server; 0 after logout. Modes 1 and 2 take over the camera, and mode 3
     * only hides the HUD.
     */
    private static int server;

    /**
     * Local hold ids. A set, so adding the same id twice needs only one removal.
     */
    private static final Set<String> HOLDS = new HashSet<>();

    /** Stores the mode the server sent. */
    public static void sync(int mode) {
        server = mode;
    }

    /** Adds or removes a local hold that keeps the camera mode active. */
    public static void hold(String id, boolean on) {
        if (on) HOLDS.add(id); else HOLDS.remove(id);
    }

    /** True when a local hold exists, or the server mode is 1 or 2 and the player is in the Kolkata level. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A spectator never counts as active, even with holds or a server mode set.
        if (player == null || mc.level == null || player.isSpectator()) return false;
        return !HOLDS.isEmpty() || ((server == 1 || server == 2) && Kolkata.isLevel(mc.level));
    }

    /** True while active, and also in server mode 3 inside the Kolkata level. */
    public static boolean hudHidden() {
        if (active()) return true;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        return server == 3 && player != null && mc.level != null && !player.isSpectator() && Kolkata.isLevel(mc.level);
    }

    /** Server mode 1 with no local holds: the FOV is locked as well. */
    public static boolean restricted() {
        // Any local hold cancels the restriction, so a hold gives the lower mode even when the
        // server sends 1.
        return active() && HOLDS.isEmpty() && server == 1;
    }

    /** Active but not restricted. */
    public static boolean lower() {
        return active() && !restricted();
    }

    /** Only the player's own camera counts, not a spectated entity or a playing scene camera. */
    private static boolean own(Minecraft mc) {
        return mc.getCameraEntity() == mc.player && !SceneCamClient.playing();
    }

    // While restricted, speed and effect FOV changes are ignored.
    @SubscribeEvent
    public static void onFovModifier(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getPlayer() == mc.player && restricted()) event.setNewFovModifier(1F);
    }

    /** While restricted, scales the configured FOV to {@link #FOV} so the view is the same for every FOV option. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.usedConfiguredFov() || !restricted() || !own(mc)) return;
        int window = mc.options.fov().get();
        // Example: with the FOV option at 100 and a computed FOV of 110, the result is 110 * 50 /
        // 100 = 55. The check on window guards against dividing by zero.
        if (window > 0) event.setFOV(event.getFOV() * FOV / window);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Mode and holds are cleared so they cannot carry over into the next server.
        server = 0;
        HOLDS.clear();
    }
}
