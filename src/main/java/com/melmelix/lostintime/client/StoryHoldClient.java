package com.melmelix.lostintime.client;

import com.melmelix.MelmeLixMod;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Holds the player still while a story box is shown: movement, jump and sneak input are zeroed, and the HUD
 * is reduced to the layers in KEEP, with the mod's own HUD layers hidden. When a box closes, the hold is cut
 * to a short bridge.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StoryHoldClient {
    private StoryHoldClient() {}

    /** Vanilla layers that stay visible while held. Every other vanilla layer is hidden. */
    private static final Set<ResourceLocation> KEEP = Set.of(
            VanillaGuiLayers.CHAT, VanillaGuiLayers.SUBTITLE_OVERLAY, VanillaGuiLayers.TITLE,
            VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.DEBUG_OVERLAY, VanillaGuiLayers.TAB_LIST,
            VanillaGuiLayers.SAVING_INDICATOR, VanillaGuiLayers.CAMERA_OVERLAYS,
            VanillaGuiLayers.SLEEP_OVERLAY);
    /** Mod HUD layers hidden while held. */
    private static final Set<ResourceLocation> MOD_HUD = Set.of(
            MelmeLixMod.id("ability_bar"), MelmeLixMod.id("health_counter"),
            MelmeLixMod.id("flight"));

    /**
     * Ticks of hold left, decremented once per client tick; 0 means not held.
     */
    private static int left;
    private static final int BRIDGE = 2;

    /** Hold the player still for {@code ticks}. */
    public static void hold(final int ticks) { left = Math.max(0, ticks); }

    /** The box is closing: shorten the hold to at most {@link #BRIDGE} ticks. */
    public static void boxClosed() { left = Math.min(left, BRIDGE); }

    /**
     * Also false when no player exists, so input and HUD are untouched on menus.
     */
    public static boolean held() { return left > 0 && Minecraft.getInstance().player != null; }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        if (left > 0) left--;
    }

    /** LOW priority, so the reset runs after handlers at normal or higher priority. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onInput(final MovementInputUpdateEvent event) {
        if (!held()) return;
        final Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        // Both the analog impulses and the key flags are cleared, so no later reader of the input
        // sees movement.
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    /** Hides the mod's HUD layers and every vanilla layer not in KEEP. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGuiLayer(final RenderGuiLayerEvent.Pre event) {
        if (!held()) return;
        final ResourceLocation name = event.getName();
        // Non-vanilla layers are hidden only when they are in MOD_HUD; other mods' layers still
        // draw.
        if (MOD_HUD.contains(name) || ("minecraft".equals(name.getNamespace()) && !KEEP.contains(name))) {
            event.setCanceled(true);
        }
    }

    /** A logout must never carry a hold into the next join. */
    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) { left = 0; }

    /** Same when the client player is replaced, as on respawn. */
    @SubscribeEvent
    public static void onRespawn(final ClientPlayerNetworkEvent.Clone event) { left = 0; }
}
