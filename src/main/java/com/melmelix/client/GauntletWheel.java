package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.slf4j.Logger;

/**
 * The gauntlet's own selection wheel: while the gauntlet is held, pick whether
 * the bare gauntlet or one of the stones it wears fills the gauntlet's bar.
 *
 * <p>The pick is kept per player in {@code config/melmelix-gauntlet-
 * wheel.properties}.
 */
public final class GauntletWheel {
    /** Hold to show the wheel; tap to open it and leave it open. */
    public static final KeyMapping KEY = new KeyMapping("key.melmelix.gauntlet_wheel",
            InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_R, "key.categories.melmelix");

    /** Selection key of the bare gauntlet option. */
    private static final String GAUNTLET_KEY = "gauntlet";
    private static final ResourceLocation GAUNTLET_ICON =
            MelmeLixMod.id("textures/gui/ability/bar_gauntlet.png");
    /** A release sooner than this after opening leaves the wheel up instead of picking. */
    private static final long TAP_MS = 250L;
    private static final Logger LOGGER = LogUtils.getLogger();

    private GauntletWheel() {}

    // State -----------------------------------------------------------------

    /** Each player's last pick, keyed by UUID. */
    private static Properties saved;

    /** Cached for the HUD icon, so the layer does not rebuild one every frame. */
    private static ItemStack fullGauntlet;

    private static boolean open;
    /** The open is a tap: leave it up until the next press instead of choosing. */
    private static boolean tapped;
    private static long openedAt;
    /** Index of the highlighted option. */
    private static int hovered;
    /** Where the pointer has been steered to, in px from the wheel's centre. */
    private static double steerX, steerY;
    /** The farthest the pointer may drift from the centre. */
    private static final double STEER_MAX = 60.0;
    /** Inside this the nearest wedge would be a coin-flip, so the pick is held. */
    private static final double STEER_MIN = 18.0;

    /**
     * One pickable option: the gauntlet itself, or a stone the gauntlet wears.
     */
    record Option(String key, HeldAbilities.Bar bar) {
        /** The stone's own colour, or a fixed one for the bare gauntlet. */
        int color() {
            return bar.kind() == HeldAbilities.Kind.STONE
                    ? bar.gem().shownColor() : 0x00C48CFF;
        }

        Component name() {
            return bar.kind() == HeldAbilities.Kind.STONE
                    ? bar.gem().displayName()
                    : Component.translatable("gui.melmelix.gauntlet_wheel.gauntlet");
        }
    }

    /** Is this a gauntlet option - the gauntlet, or one of the stones it wears? */
    private static boolean isGauntletBar(HeldAbilities.Bar bar) {
        return (bar.kind() == HeldAbilities.Kind.GAUNTLET
                || bar.kind() == HeldAbilities.Kind.STONE)
                && bar.source().getItem() instanceof GauntletItem;
    }

    private static String keyOf(HeldAbilities.Bar bar) {
        return bar.kind() == HeldAbilities.Kind.STONE ? bar.gem().id() : GAUNTLET_KEY;
    }

    /**
     * The gauntlet and the stones it wears, in {@link HeldAbilities#bars} order.
     */
    static List<Option> options(Player player) {
        List<Option> out = new ArrayList<>();
        for (HeldAbilities.Bar bar : HeldAbilities.bars(player)) {
            if (isGauntletBar(bar)) out.add(new Option(keyOf(bar), bar));
        }
        return out;
    }

    /**
     * The bars as the keys fire them: all gauntlet bars share one slot, which
     * shows the selected one; non-gauntlet slots are untouched.
     */
    public static List<HeldAbilities.Bar> bars(Player player) {
        // Only the first gauntlet bar keeps a slot, at the index of its first appearance; later
        // gauntlet bars add nothing, so every bar after that position shifts down by their count.
        List<HeldAbilities.Bar> out = new ArrayList<>();
        HeldAbilities.Bar picked = null, first = null;
        int at = -1;
        String key = selected(player);
        for (HeldAbilities.Bar bar : HeldAbilities.bars(player)) {
            if (!isGauntletBar(bar)) { out.add(bar); continue; }
            if (at < 0) { at = out.size(); out.add(bar); first = bar; }
            // The first bar whose key matches wins; a duplicate key further along is ignored.
            if (picked == null && keyOf(bar).equals(key)) picked = bar;
        }
        // Fall back to the first when the picked stone is no longer worn.
        if (at >= 0) out.set(at, picked != null ? picked : first);
        return out;
    }

    /**
     * The entries of the given bar as {@link #bars} resolves it; the index wraps.
     */
    public static List<GauntletData.Entry> list(Player player, int bar) {
        List<HeldAbilities.Bar> bars = bars(player);
        // floorMod keeps a negative index in range: with three bars, -1 resolves to bar 2.
        return bars.isEmpty() ? List.of()
                : bars.get(Math.floorMod(bar, bars.size())).entries();
    }

    /** The key this player picked, or {@code gauntlet}. */
    static String selected(Player player) {
        // A player with no saved entry, or an unreadable file, falls back to the bare gauntlet.
        return props().getProperty(player.getUUID().toString(), GAUNTLET_KEY);
    }

    /** Choose, persist, and show the gauntlet's bar. */
    static void select(Player player, String key) {
        props().setProperty(player.getUUID().toString(), key);
        save();

        // The index is taken from the merged list so ClientState.show gets the slot the keys fire,
        // not a position in HeldAbilities.bars.
        List<HeldAbilities.Bar> bars = bars(player);
        for (int i = 0; i < bars.size(); i++) {
            if (isGauntletBar(bars.get(i))) {
                ClientState.show(i);
                break;
            }
        }
    }

    // Persistence -------------------------------------------------------------

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("melmelix-gauntlet-wheel.properties");
    }

    private static Properties props() {
        // Loaded once and then kept in memory; a failed read leaves an empty set rather than
        // retrying every call.
        if (saved == null) {
            saved = new Properties();
            try {
                Path p = file();
                if (Files.exists(p)) {
                    try (Reader in = Files.newBufferedReader(p)) {
                        saved.load(in);
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read the gauntlet wheel selection", e);
            }
        }
        return saved;
    }

    private static void save() {
        try {
            Path p = file();
            Files.createDirectories(p.getParent());
            // The whole file is rewritten on each pick, holding every player's entry, not only
            // this one.
            try (Writer out = Files.newBufferedWriter(p)) {
                props().store(out, "Infinity Bound: the stone each player last picked on the gauntlet wheel");
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save the gauntlet wheel selection", e);
        }
    }

    // Opening ---------------------------------------------------------------

    private static boolean holdsGauntlet(Player player) {
        return player.getMainHandItem().getItem() instanceof GauntletItem
                || player.getOffhandItem().getItem() instanceof GauntletItem;
    }

    private static boolean usable(Minecraft mc) {
        Player player = mc.player;
        return player != null && !player.isSpectator()
                && holdsGauntlet(player) && !ClientCinematic.active();
    }

    public static boolean isOpen() {
        if (!open) return false;
        Minecraft mc = Minecraft.getInstance();
        // Any of these ending while open closes the wheel here, so callers never act on a stale
        // open state.
        if (!usable(mc) || mc.screen != null || mc.options.hideGui
                || options(mc.player).isEmpty()) {
            close();
            return false;
        }
        return true;
    }

    /**
     * Aim the pointer: add up the mouse movement, clamp it to the wheel, and
     * let its angle choose.
     */
    public static void steer(double dx, double dy) {
        steerX += dx;
        steerY += dy;
        double len = Math.hypot(steerX, steerY);
        // Clamping keeps the pointer on the rim, so a long sweep one way reverses with a short
        // move back. At (120, 0) it becomes (60, 0).
        if (len > STEER_MAX) {
            steerX *= STEER_MAX / len;
            steerY *= STEER_MAX / len;
            len = STEER_MAX;
        }
        // Inside the dead zone the nearest wedge would be a coin-flip: hold the pick.
        Minecraft mc = Minecraft.getInstance();
        // Below STEER_MIN the hovered index stays where it was, including the one set on opening.
        if (len >= STEER_MIN && mc.player != null) {
            int n = options(mc.player).size();
            if (n > 0) hovered = nearest(0, 0, steerX, steerY, n);
        }
    }

    private static void openWheel(Player player) {
        open = true;
        tapped = false;
        openedAt = Util.getMillis();
        steerX = 0;
        steerY = 0;
        // Reset to 0 first so a saved key that no longer matches any option lands on the first.
        hovered = 0;
        // Straight onto the one in effect, so a tap confirms rather than moves.
        List<Option> options = options(player);
        String key = selected(player);
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).key().equals(key)) hovered = i;
        }
    }

    static void close() {
        open = false;
        tapped = false;
        steerX = 0;
        steerY = 0;
    }

    private static void pick(int index) {
        Player player = Minecraft.getInstance().player;
        List<Option> options = player == null ? List.of() : options(player);
        // floorMod wraps an out-of-range or negative index, such as one left by scrolling, onto a
        // real option.
        if (!options.isEmpty()) select(player, options.get(Math.floorMod(index, options.size())).key());
        close();
    }

    /** The wedge nearest the direction from the origin to the point, counted clockwise from the top. */
    static int nearest(double ox, double oy, double mx, double my, int count) {
        // Adding a quarter turn moves zero from the right to the top; screen y grows downward, so
        // angles run clockwise. With four options, a point straight right gives a = PI, rounds to
        // 2... with atan2 = 0 it gives PI/2 / (PI/2) = 1, wedge 1.
        double a = Math.atan2(my - oy, mx - ox) + Math.PI / 2;
        return Math.floorMod((int) Math.round(a / (Math.PI * 2 / count)), count);
    }

    // Input -----------------------------------------------------------------

    /** Input handling while the wheel is open. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Input {
        private Input() {}

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Pre event) {
            GauntletWheel.onClientTick();
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onMouseButton(InputEvent.MouseButton.Pre event) {
            // Only presses are handled; releases still pass through so a held button is not left
            // stuck.
            if (!isOpen() || event.getAction() != InputConstants.PRESS) return;
            event.setCanceled(true);
            if (event.getButton() == InputConstants.MOUSE_BUTTON_LEFT) {
                pick(hovered);
            } else if (event.getButton() == InputConstants.MOUSE_BUTTON_RIGHT) {
                close();
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onScroll(InputEvent.MouseScrollingEvent event) {
            if (!isOpen()) return;
            event.setCanceled(true);
            if (event.getScrollDeltaY() != 0) {
                // Scrolling up moves back one option. The value may leave the range; renderWheel
                // and pick wrap it.
                hovered -= (int) Math.signum(event.getScrollDeltaY());
            }
        }

        // An open wheel must not also be the thing the click hits.
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
            if (!isOpen()) return;
            // Cancelling alone would still swing the arm; the swing is turned off as well.
            event.setSwingHand(false);
            event.setCanceled(true);
        }

        /**
         * Opening a screen closes the wheel. An Escape press that closes the
         * wheel does not also open the pause menu; that menu is cancelled and
         * the sound resumed.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onScreenOpening(ScreenEvent.Opening event) {
            if (!open) return;
            close();
            Minecraft mc = Minecraft.getInstance();
            // The check for Escape being down tells the key-driven pause apart from other pause
            // openings, such as losing focus.
            if (event.getNewScreen() instanceof PauseScreen && mc.screen == null
                    && InputConstants.isKeyDown(mc.getWindow().getWindow(),
                    InputConstants.KEY_ESCAPE)) {
                event.setCanceled(true);
                // Opening the pause menu has already paused the sound, so it is resumed after
                // cancelling.
                mc.getSoundManager().resume();
            }
        }

        /** The wheel does not carry over from one world into the next. */
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            close();
        }
    }

    // Tick ------------------------------------------------------------------

    private static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        // isOpen may close the wheel here, so from this point on open cannot be assumed to hold.
        if (!isOpen()) {
            // Closed: a press opens the wheel when it can be used.
            while (KEY.consumeClick()) {
                if (mc.screen == null && !mc.options.hideGui
                        && usable(mc) && !options(mc.player).isEmpty()) {
                    openWheel(mc.player);
                    break;
                }
            }
            return;
        }

        // Number keys pick the matching option; other clicks are swallowed while open.
        int count = options(mc.player).size();
        for (int i = 0; i < mc.options.keyHotbarSlots.length; i++) {
            while (mc.options.keyHotbarSlots[i].consumeClick()) {
                // pick closes the wheel, so the open check stops further queued number keys from
                // picking again.
                if (open && i < count) pick(i);
            }
        }
        // These are drained so clicks made while the wheel is open do not fire once it closes.
        while (mc.options.keyAttack.consumeClick()) {}
        while (mc.options.keyUse.consumeClick()) {}
        while (mc.options.keyPickItem.consumeClick()) {}

        // A number key may have picked and closed the wheel above.
        if (!open) {
            while (KEY.consumeClick()) {}
            return;
        }

        boolean again = false;
        while (KEY.consumeClick()) again = true;
        if (tapped) {
            if (again) pick(hovered);
        } else if (!KEY.isDown()) {
            // Releasing after a hold picks; a quick tap leaves the wheel up
            // until the next press.
            if (Util.getMillis() - openedAt < TAP_MS) tapped = true;
            else pick(hovered);
        }
    }

    // Registration --------------------------------------------------------

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }

        @SubscribeEvent
        public static void registerLayers(RegisterGuiLayersEvent event) {
            event.registerAbove(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("gauntlet_wheel"), new IconLayer());
        }
    }

    // Rendering -------------------------------------------------------------

    /**
     * A gauntlet carrying every stone the creative gauntlet holds, built on
     * first use.
     */
    private static ItemStack fullGauntlet() {
        // Built once and never rebuilt, so changes to the creative gauntlet's stones are not
        // reflected until restart.
        if (fullGauntlet == null) {
            ItemStack stack = new ItemStack(ModItems.GAUNTLET.get());
            stack.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(
                    GauntletData.getGems(new ItemStack(ModItems.CREATIVE_GAUNTLET.get()))));
            fullGauntlet = stack;
        }
        return fullGauntlet;
    }

    /**
     * The x of the gauntlet icon beside the hotbar.
     */
    private static int iconX(Minecraft mc, int guiWidth) {
        Player player = mc.player;
        // Right of the hotbar, past the off-hand slot when it is drawn on this side.
        int x = guiWidth / 2 + 91 + 6;
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        // On a left-handed player the off-hand slot is drawn on the right and takes 29 px.
        if (!rightHanded && !player.getOffhandItem().isEmpty()) x += 29;
        // And past the hotbar attack indicator.
        if (rightHanded && mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) x += 24;
        return x;
    }

    private static int iconY(int guiHeight) {
        return guiHeight - 19;
    }

    /**
     * On while the gauntlet is in hand by the same test that opens the wheel,
     * and hidden under an open screen.
     */
    private static boolean iconVisible(Minecraft mc) {
        return usable(mc) && !mc.options.hideGui && mc.screen == null;
    }

    static final class IconLayer implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (!iconVisible(mc)) return;
            int x = iconX(mc, g.guiWidth());
            int y = iconY(g.guiHeight());

            g.fill(x - 2, y - 2, x + 18, y + 18, 0x66000000);
            // A strip in the gauntlet's colour along the top.
            int lid = 0xFFC48CFF;
            g.fill(x - 2, y - 2, x + 18, y - 1, lid);

            g.renderItem(fullGauntlet(), x, y);

            Component key = KEY.getTranslatedKeyMessage();
            g.pose().pushPose();
            // The key's name, small and right-aligned at the icon's corner.
            g.pose().translate(x + 18, y + 11, 200);
            g.pose().scale(0.75F, 0.75F, 1.0F);
            // Drawn at a negative x so the text ends at the icon's right edge.
            g.drawString(mc.font, key, -mc.font.width(key), 0, 0xFFFFFF55, true);
            g.pose().popPose();

            if (isOpen()) renderWheel(g, mc, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /** Wheel radius: wider past four options. */
    private static int radius(int count) {
        return count <= 4 ? 20 : 26;
    }

    /** Wedge centre, clockwise from the top. */
    private static float angle(int i, int count) {
        return -Mth.HALF_PI + i * Mth.TWO_PI / count;
    }

    private static void renderWheel(GuiGraphics g, Minecraft mc, float partialTick) {
        Player player = mc.player;
        List<Option> options = options(player);
        int n = options.size();
        if (n == 0) return;
        int width = g.guiWidth(), height = g.guiHeight();
        // hovered is brought back into range here, after scrolling or after the options list has
        // shrunk.
        hovered = Math.floorMod(hovered, n);
        int r = radius(n);
        // Keep the disc from running off the right edge.
        int cx = Math.min(iconX(mc, width) + 8, width - r - 14);
        int cy = iconY(height) - r - 20;
        Font font = mc.font;

        // Translucent round backing, drawn one row at a time.
        int disc = r + 13;
        for (int dy = -disc; dy <= disc; dy++) {
            // Each row's half width is found from the circle: with disc 33 and dy 20, half =
            // floor(sqrt(1089 - 400)) = 26.
            int half = (int) Math.sqrt(disc * disc - dy * dy);
            g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, 0x88000000);
        }

        // The pointer, once it has left the dead zone.
        double len = Math.hypot(steerX, steerY);
        if (len >= STEER_MIN) {
            // Only the direction is shown: the dot sits 6 px from the centre whatever the steer
            // length.
            int px = cx + (int) Math.round(steerX / len * 6);
            int py = cy + (int) Math.round(steerY / len * 6);
            g.fill(px - 1, py - 1, px + 2, py + 2, 0xCCFFFFFF);
        }

        float time = player.tickCount + partialTick;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int i = 0; i < n; i++) {
            Option option = options.get(i);
            int x = cx + Math.round(Mth.cos(angle(i, n)) * r) - 8;
            int y = cy + Math.round(Mth.sin(angle(i, n)) * r) - 8;
            boolean hot = i == hovered;

            // White border around the hovered option.
            if (hot) g.fill(x - 3, y - 3, x + 19, y + 19, 0xFFFFFFFF);

            // A frame in the option's colour around a dark plate.
            g.fill(x - 2, y - 2, x + 18, y + 18, 0xFF000000 | option.color());
            g.fill(x - 1, y - 1, x + 17, y + 17, hot ? 0xEE2A2A2A : 0xDD141414);

            if (option.bar().kind() == HeldAbilities.Kind.STONE) {
                GemType gem = option.bar().gem();
                if (hot) {
                    // The halo's alpha pulses between 0.2 and 1.0.
                    RenderSystem.setShaderColor(1, 1, 1, 0.6F + 0.4F * Mth.sin(time * 0.2F));
                    g.blit(StoneTextures.of(gem, MelmeLixMod.id("textures/gui/ability/bar_"
                            + gem.id() + "_halo.png")), x - 2, y - 2, 0, 0, 20, 20, 20, 20);
                    // The shader colour is shared state, so it is reset before the next blit.
                    RenderSystem.setShaderColor(1, 1, 1, 1);
                }
                g.blit(StoneTextures.of(gem, MelmeLixMod.id("textures/gui/ability/bar_"
                        + gem.id() + ".png")), x, y, 0, 0, 16, 16, 16, 16);
            } else {
                g.blit(GauntletColours.texture(GAUNTLET_ICON), x, y, 0, 0, 16, 16, 16, 16);
            }

            // The option's number key, small, at the icon's corner.
            g.pose().pushPose();
            g.pose().translate(x - 1, y - 1, 200);
            g.pose().scale(0.6F, 0.6F, 1.0F);
            g.drawString(font, String.valueOf(i + 1), 0, 0, 0xFFBBBBBB, true);
            g.pose().popPose();
        }
        RenderSystem.disableBlend();

        Option hot = options.get(hovered);
        Component name = hot.name();
        // The hovered option's name above the disc, kept on screen.
        int tx = Mth.clamp(cx, font.width(name) / 2 + 4, width - font.width(name) / 2 - 4);
        g.drawCenteredString(font, name, tx, cy - disc - 11, 0xFF000000 | hot.color());
    }
}
