package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataNetwork;
import com.melmelix.kolkata.KolkataRegistry;
import com.melmelix.kolkata.TrailGearItem;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import org.lwjgl.glfw.GLFW;

/**
 * HUD handling while {@link OgCam#hudHidden()} is true: hides all GUI layers except a fixed set, and handles the
 * tracker key that raises and lowers the tracker.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OgHud {
    private OgHud() {}

    /** Key that raises the tracker; defaults to M. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.melmelix.og_tracker", InputConstants.Type.KEYSYM, InputConstants.KEY_M,
            "key.categories.melmelix");

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    // Vanilla layers that stay visible while the HUD is hidden; every other vanilla layer is cancelled.
    private static final Set<ResourceLocation> KEEP_VANILLA = Set.of(
            VanillaGuiLayers.CHAT, VanillaGuiLayers.SUBTITLE_OVERLAY, VanillaGuiLayers.TITLE,
            VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.DEBUG_OVERLAY,
            VanillaGuiLayers.TAB_LIST, VanillaGuiLayers.SAVING_INDICATOR,
            VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.SLEEP_OVERLAY);
    // Mod layers that stay visible besides the kolkata_ ones; layers of other mods are cancelled.
    private static final Set<ResourceLocation> KEEP_MOD = Set.of(
            MelmeLixMod.id("dialogue_line"),
            MelmeLixMod.id("cinema"),
            MelmeLixMod.id("flashback_grey"));

    /** The one kolkata_ layer that is hidden as well. */
    private static final ResourceLocation SHOP = MelmeLixMod.id("kolkata_shop_marker");

    /** Ticks a press must last so that releasing the key lowers the tracker it raised. */
    static final int HOLD = 8;

    /** Whether the tracker is raised. */
    private static boolean up;
    /** Whether the tracker key is held down. */
    private static boolean pressed;
    /** Whether the current press raised the tracker. */
    private static boolean raisedByThis;
    /**
     * Counts client ticks, one per tick; the hold time is measured against it.
     */
    private static int clock;
    /**
     * Clock value at the last press of the tracker key.
     */
    private static int pressAt;

    public static boolean trackerUp() {
        // A tracker flag left set has no effect once the HUD is shown again.
        return up && OgCam.hudHidden();
    }

    /** Cancels every GUI layer not kept while the HUD is hidden. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        if (!OgCam.hudHidden()) return;
        ResourceLocation name = event.getName();
        boolean keep;
        // Only layers in the minecraft and melmelix namespaces can survive; every other
        // namespace is cancelled.
        if ("minecraft".equals(name.getNamespace())) {
            keep = KEEP_VANILLA.contains(name);
        } else if ("melmelix".equals(name.getNamespace())) {
            keep = KEEP_MOD.contains(name)
                    || (name.getPath().startsWith("kolkata_") && !name.equals(SHOP));
        } else {
            keep = false;
        }
        if (!keep) event.setCanceled(true);
    }

    /** Handles the tracker key before other listeners while the HUD is hidden. A short press toggles the tracker;
     * holding it for at least {@link #HOLD} ticks lowers it again on release.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the tracker key counts, and only while the HUD is hidden. Otherwise the event
        // passes through untouched.
        if (!OgCam.hudHidden() || mc.player == null || !KEY.matches(event.getKey(), event.getScanCode())) return;

        // Other bindings on the same key lose their pending clicks and are released.
        for (KeyMapping active : mc.options.keyMappings) {
            if (active == KEY || !active.matches(event.getKey(), event.getScanCode())) continue;
            // Drains every queued click so the shared key does not also trigger the other
            // binding's action on a later tick.
            while (active.consumeClick()) {}
            active.setDown(false);
        }

        // The tracker key's own clicks are handled here, not queued.
        while (KEY.consumeClick()) {}

        // A press is ignored while a screen is open, but a release is still handled, so pressed
        // never sticks.
        if (event.getAction() == GLFW.GLFW_PRESS && mc.screen == null) {
            pressed = true;
            pressAt = clock;
            if (up) {
                raisedByThis = false;
                set(mc, false);
            } else {
                // raisedByThis stays false when raising fails, so the release does nothing.
                raisedByThis = set(mc, true);
            }
        } else if (event.getAction() == GLFW.GLFW_RELEASE) {
            pressed = false;
            // Example: a press at clock 100 and a release at 108 lowers the tracker, since 8 >=
            // HOLD. A release at 105 leaves it up. A press that lowered the tracker never raises
            // it again on release.
            if (up && raisedByThis && clock - pressAt >= HOLD) set(mc, false);
            raisedByThis = false;
        }
    }

    /** Raises or lowers the tracker; returns whether it was raised. */
    private static boolean set(Minecraft mc, boolean raise) {
        LocalPlayer player = mc.player;
        if (raise) {
            // Raising needs the player inside the facility and carrying the tracker.
            if (player != null && Kolkata.facility(player.getX()) && TrailGearItem.carries(player, 2)) {
                up = true;
                // Sound and the network message follow only a successful raise. A refusal instead
                // shows a grey message on the action bar.
                OgClient.trackerRaised();
                mc.level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                        KolkataRegistry.TRACKER_PING.get(), SoundSource.PLAYERS, 0.45F, 1.6F, false);
                KolkataNetwork.sendTracker(true);
                return true;
            }
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.melmelix.og.tracker.none")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return false;
        }
        // Lowering when the tracker is already down sends nothing and plays no sound.
        if (up) {
            up = false;
            if (player != null) {
                // mc.level is used without a null check, assuming a player implies a loaded level.
                mc.level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                        KolkataRegistry.TRACKER_PING.get(), SoundSource.PLAYERS, 0.25F, 0.8F, false);
            }
            KolkataNetwork.sendTracker(false);
        }
        return false;
    }

    /** Every tick, lowers the tracker once the HUD is shown again, the player left the facility or no longer
     * carries the tracker. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock advances every tick, even with the tracker down, so pressAt comparisons stay
        // valid.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        if (!up) return;
        LocalPlayer player = mc.player;
        if (player == null || !OgCam.hudHidden() || !Kolkata.facility(player.getX())
                || !TrailGearItem.carries(player, 2)) {
            set(mc, false);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // clock and pressAt are not reset here. raisedByThis being false already blocks a release
        // from lowering the tracker.
        up = pressed = raisedByThis = false;
    }
}
