package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.earth10005.client.DoomEntranceCam;
import com.melmelix.ironman.bench.client.BenchCam;
import com.melmelix.ironman.fab.client.SuitUpClient;
import com.melmelix.ironman.hulkbuster.deploy.client.HbDeployCam;
import com.melmelix.ironman.suitfx.deploy.client.DeployClient;
import com.melmelix.world.asgard.AsgardianEntity;

import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The shared cinematic lock. While a scene plays, the HUD and the hand are
 * hidden, and the local player's body is hidden when a detached camera sits
 * inside it.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClientCinematic {

    /** Upper bound for one scene lock; after this the lock lifts on its own. */
    private static final int MAX_TICKS = 20 * 300;

    /** Vanilla layers that stay visible during a scene. */
    private static final Set<ResourceLocation> KEEP = Set.of(
            VanillaGuiLayers.CHAT,
            VanillaGuiLayers.SUBTITLE_OVERLAY,
            VanillaGuiLayers.TITLE,
            VanillaGuiLayers.OVERLAY_MESSAGE,
            VanillaGuiLayers.DEBUG_OVERLAY,
            VanillaGuiLayers.TAB_LIST,
            VanillaGuiLayers.SAVING_INDICATOR,
            VanillaGuiLayers.CAMERA_OVERLAYS,
            VanillaGuiLayers.SLEEP_OVERLAY);

    /** This mod's own HUD layers, hidden during a scene. */
    private static final Set<ResourceLocation> MOD_HUD = Set.of(
            MelmeLixMod.id("ability_bar"),
            MelmeLixMod.id("health_counter"),
            MelmeLixMod.id("flight"));

    private static boolean active;
    /** Client ticks since the current scene began; 0 while not in one. */
    private static int ticks;

    private ClientCinematic() {}

    /** True while a scene or any cinematic camera is running. */
    public static boolean active() {
        // Camera checks are read live each call rather than latched on the tick, so a camera that
        // stops frees the HUD in the same frame.
        return active || camera();
    }

    /** Whether one of the mod's cinematic cameras or a duel is currently running. */
    private static boolean camera() {
        return DoomEntranceCam.playing() || CasinoJackpotClient.playing()
                || TimeJourneyClient.active() || SuitUpClient.playing()
                || DeployClient.playing() || HbDeployCam.playing()
                || ClientDuels.locked()
                || BenchCam.active()
                || SceneCamClient.playing();
    }

    /**
     * Whether the local player carries the scene effect flags, or is being
     * enchanted by a nearby Asgardian.
     */
    private static boolean inScene(Minecraft mc) {
        LocalPlayer local = mc.player;
        if (local == null || mc.level == null) return false;
        // Scene effect bits.
        if (ClientFx.has(local, 16781312)) return true;
        // Only Asgardians within 32 blocks of the player's block are scanned, so an enchanter
        // farther away does not start a scene.
        for (AsgardianEntity god : mc.level.getEntitiesOfClass(AsgardianEntity.class,
                new AABB(local.blockPosition()).inflate(32))) {
            // The enchanter is matched by network entity id, which is valid only within the
            // current level.
            if (god.enchanting() && god.enchanterId() == local.getId()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        boolean scene = inScene(Minecraft.getInstance());
        // A scene that stays on keeps counting, so the lock drops once MAX_TICKS (6000 ticks, five
        // minutes at 20 ticks per second) is passed; leaving the scene restarts the count at 0.
        ticks = scene ? ticks + 1 : 0;
        // Only the scene flag times out; active() still reports true while any camera from
        // camera() runs, whatever the count.
        active = scene && ticks <= MAX_TICKS;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (!active()) return;
        ResourceLocation name = event.getName();
        // Hide the mod's own bars and every vanilla layer not kept.
        if (MOD_HUD.contains(name)
                || "minecraft".equals(name.getNamespace()) && !KEEP.contains(name)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHand(RenderHandEvent event) {
        if (active()) event.setCanceled(true);
    }

    /** Hides the local player's body when the detached camera is inside it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Other players keep rendering; only the local player's body can be hidden.
        if (event.getEntity() != mc.player || !active()) return;

        // The suit-up scene shows the player's body.
        if (SuitUpClient.playing()) return;

        Camera camera = mc.gameRenderer.getMainCamera();
        // This is a squared distance, so the 1.0 threshold means the camera lies within one block
        // of the eyes.
        double renderDist = camera.getPosition()
                .distanceToSqr(mc.player.getEyePosition(event.getPartialTick()));
        // A first-person camera is never detached, so the body is only hidden for third-person or
        // scripted cameras.
        if (camera.isDetached() && renderDist < 1.0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the counter so a new session does not inherit a half-spent scene timeout.
        active = false;
        ticks = 0;
    }

    /** Resets the lock on respawn. */
    @SubscribeEvent
    public static void onRespawn(ClientPlayerNetworkEvent.Clone event) {
        // Clone fires when the local player entity is replaced, so the new player starts with no
        // lock.
        active = false;
        ticks = 0;
    }
}
