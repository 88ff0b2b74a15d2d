/*
 * Client screen for a lab computer block. It draws a fixed 320×200 logical monitor centred in the
 * window. For the first BOOT_TICKS ticks it plays a boot animation, and after that it shows a
 * desktop with icons, a taskbar, a clock and at most one program window, chosen by `app`. Server
 * state (flags, balance, printing) arrives through the constructor and update(), and user actions
 * go back as LabActionPayload messages with numeric action codes through send(). Every render
 * rebuilds the `buttons` hit list in draw order, and mouseClicked first offers a click to the open
 * embedded app and then tests that list from the last frame. tick() keeps the player facing the
 * seat, closes the screen when they leave the seat or move out of reach, and pings the server
 * every 40 ticks.
 */
package com.melmelix.ironman.lab.computer.client;

import com.melmelix.client.questbook.QuestBookClient;
import com.melmelix.ironman.hulkbuster.client.HulkbusterApp;
import com.melmelix.ironman.lab.computer.LabActionPayload;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.lab.computer.LabScreenColour;
import com.melmelix.ironman.lab.computer.LabSeatEntity;
import com.melmelix.ironman.lab.computer.LabStatePayload;
import com.melmelix.ironman.lab.computer.MineBay;
import com.melmelix.ironman.lab.computer.client.design.DesignListPanel;
import com.melmelix.ironman.lab.computer.client.fab.FabApp;
import com.melmelix.ironman.lab.computer.client.research.ResearchApp;
import com.melmelix.ironman.lab.supe.client.SupeApp;
import com.melmelix.ironman.workshop.client.GammaUnitCard;
import com.melmelix.quest.QuestBook;
import com.melmelix.quest.StoryMode;
import com.melmelix.space.station.client.SpaceStationApp;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The lab computer's desktop: boot sequence, desktop icons, taskbar and
 * program windows (Modelling, Mine Bay, Research, Fabrication, SUPE and
 * the space station).
 */
public class LabDesktopScreen extends Screen {

    /** Logical 320×200 screen with a 4px bezel. */
    private static final int W = 320, H = 200, BEZEL = 4;

    /**
     * Program ids held in `app`, with APP_NONE meaning no window is open. They are only ever
     * compared for equality, so the gaps between the values carry no meaning inside this screen.
     */
    private static final int APP_NONE = 0, APP_MODEL = 1, APP_SHOP = 2;
    /** The Research OS program. */
    private static final int APP_RESEARCH = 13;
    /**
     * Built eagerly, unlike the other programs, and handed the block position through at(pos) on
     * every render.
     */
    private final ResearchApp researchApp = new ResearchApp();
    /**
     * Program id for Fabrication; its app object is built the first time its window renders.
     */
    private static final int APP_FAB = 21;
    /** The fabrication app, created on first open. */
    private FabApp fabApp;
    /**
     * Program id for SUPE; its app object is built the first time its window renders.
     */
    private static final int APP_SUPE = 31;
    /** The SUPE app, created on first open. */
    private SupeApp supeApp;
    /** The space station app. */
    private static final int APP_STATION = 41;
    /**
     * Built on the first render of the station window; removed() passes the screen's closing on to
     * it.
     */
    private SpaceStationApp stationApp;
    /** The Quantum app. */
    private static final int APP_QUANTUM = 51;
    /**
     * Built on the first modelling render, then polled every frame there to decide whether its row
     * is shown.
     */
    private HulkbusterApp hulkbusterApp;
    /**
     * Whether the Hulkbuster row is selected. It is AND-ed with the row's visibility each frame,
     * so it clears when the row disappears. The three row callbacks keep hulkPicked, gammaPicked
     * and designPicked mutually exclusive.
     */
    private boolean hulkPicked;
    /** The Gamma Unit card. */
    private GammaUnitCard gammaCard;
    /**
     * Same as hulkPicked, but for the Gamma Unit row.
     */
    private boolean gammaPicked;
    /**
     * render compares ticks + partialTick with this, and a left click during boot sets ticks
     * straight to it to skip the animation.
     */
    private static final int BOOT_TICKS = 32;

    /**
     * Ink and paper colours for the paper-style materials panel and the shop card text.
     */
    private static final int INK = 0xFF1E2228, PAPER = 0xFFF7F8FA;
    /**
     * Green and red used for material counts that are met or short.
     */
    private static final int GOOD = 0xFF2E9E4F, BAD = 0xFFC8423A;

    /**
     * Fixed for the screen's lifetime; sent with every action payload and given to every embedded
     * app.
     */
    private final BlockPos pos;
    /**
     * Bit set from the server, tested with has(). This screen reads bit 16 (free package claimed),
     * bit 32 (suit designed) and bit 64, which turns the print button into reprint and makes it
     * need paper.
     */
    private int flags;
    /** Last-known state from the server. */
    private int balance;
    /**
     * Set to true locally when print is clicked, before the server replies; the next update()
     * overwrites it.
     */
    private boolean printing;
    /** Logic ticks since open — drives the boot sequence and animations. */
    private int ticks;
    /**
     * The open program window; APP_NONE shows just the desktop.
     */
    private int app = APP_NONE;
    /** The suit studio's list. Row behaviour lives in the shared
     *  {@link DesignListPanel}. */
    private final DesignListPanel suits = new DesignListPanel(this);
    /**
     * Whether the design list has an active pick; when true and no suit is selected, modelling
     * shows the gantry and materials panel.
     */
    private boolean designPicked;

    /**
     * Shop geometry written by shop() during render and read by mouseScrolled and mouseClicked, so
     * scroll and track hit tests always match the last drawn frame.
     */
    private int shopRow, gridX0, gridY0, gridX1, gridY1, trackX0, trackX1;
    /**
     * Four card rows are visible at once; each row steps 25 + 2 = 27 px, so the grid is 108 px
     * tall.
     */
    private static final int SHOP_ROWS = 4, CARD_H = 25, CARD_GAP = 2;

    /**
     * Becomes true on the first tick the player rides a LabSeatEntity. After that, leaving the
     * seat closes the screen, while never having sat does not.
     */
    private boolean seated;

    // ── hit-testing — rebuilt every frame, used by the last render's clicks ──
    private record Btn(int x, int y, int w, int h, boolean enabled, Runnable action) {
        /**
         * Half-open rectangle test: the left and top edges hit, the right and bottom edges do not.
         */
        boolean over(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * Cleared at the start of each render and filled in draw order; mouseClicked walks it
     * backwards so the last-drawn button wins.
     */
    private final List<Btn> buttons = new ArrayList<>();

    private static final int SHOP_TEAL = 0x143A3A, SHOP_GREEN = 0x3FE08A, SHOP_GOLD = 0xF2B53A, SHOP_BUY = 0x1F8A70;

    /**
     * The position comes only from the first state; later payloads go through update(), which
     * never changes pos.
     */
    public LabDesktopScreen(LabStatePayload state) {
        super(Component.translatable("gui.melmelix.lab.title"));
        this.pos = state.pos();
        update(state);
    }

    public BlockPos pos() { return pos; }

    /** A fresh state from the server — flags, balance, printing. */
    public void update(LabStatePayload state) {
        this.flags = state.flags();
        this.balance = state.balance();
        this.printing = state.printing();
    }

    /**
     * True only when every bit of `flag` is set; for the single-bit flags used here, that is a
     * plain bit test.
     */
    private boolean has(int flag) { return (flags & flag) == flag; }

    /**
     * Returning false keeps the world ticking behind the screen in single-player.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        // Counts logic ticks since open. Boot timing, icon animations and the 40-tick ping all
        // derive from it.
        ticks++;
        LocalPlayer player = Minecraft.getInstance().player;
        // The seat check runs before the distance check, so a dismount closes the screen even when
        // the player is still within reach.
        if (player != null && player.getVehicle() instanceof LabSeatEntity seat) {
            if (!seated) {
                // Latching `seated` makes the snap to the seat's facing happen once, leaving the
                // player free to look around afterwards.
                seated = true;
                // Face the monitors when first seated.
                float yaw = seat.getYRot();
                // The previous-frame values (yRotO and others) are set too, so interpolation does
                // not swing from the old angle; the pitch of 8 degrees tilts the view slightly
                // down.
                player.setYRot(yaw); player.yRotO = yaw;
                player.setYHeadRot(yaw); player.yHeadRotO = yaw;
                player.setXRot(8.0F); player.xRotO = 8.0F;
            }
        } else if (seated) {
            // Only reached after the player has been seated and is no longer on a LabSeatEntity.
            onClose();
            return;
        }
        // Compared against the squared distance from the block centre, so 9 blocks becomes 81 and
        // no square root is needed. A missing player also closes the screen.
        double reach = 9.0;
        if (player == null || player.distanceToSqr(pos.getCenter()) > reach * reach) {
            onClose();
            return;
        }
        // Ping the server every 40 ticks.
        if (ticks % 40 == 0) send(0, 0, 0);
    }

    private void send(int action, int arg, int arg2) {
        // Action codes used in this screen: 0 is the periodic ping, 1 crafts, 2 prints, 3 buys
        // (listing index, quantity), 4 claims the free package, and 5 is sent when the sneak key
        // closes the screen.
        PacketDistributor.sendToServer(new LabActionPayload(pos, action, arg, arg2));
    }

    /**
     * UI click sound, played for scrollbar jumps and for enabled button presses.
     */
    private static void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    // ── text helpers ──

    /** Draws {@code s}, shrunk to fit {@code maxW} when it is wider. */
    private void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        // Text that fits is drawn directly at full size without touching the pose stack.
        int w = font.width(s);
        if (w <= maxW) { g.drawString(font, s, x, y, colour, false); return; }
        // The scale factor k shrinks the text to exactly maxW, and the translate centres the
        // shorter line within the normal line height. For example, width 80 into maxW 60 gives k =
        // 0.75, and a 9 px line is offset by 9 × 0.25 / 2 = 1.125 px.
        float k = (float) maxW / w;
        g.pose().pushPose();
        g.pose().translate(x, y + font.lineHeight * (1.0F - k) / 2.0F, 0.0F);
        g.pose().scale(k, k, 1.0F);
        g.drawString(font, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    /**
     * Centres on the clamped width, so shrunk text is still centred. For example, a 100 px string
     * with maxW 60 starts at cx − 30 and is then scaled to 60 px.
     */
    private void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        int w = Math.min(maxW, font.width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

    private static String tr(String key, Object... args) {
        // Resolves the translation to a plain String right away, because text() measures and draws
        // strings.
        return Component.translatable(key, args).getString();
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label,
                        boolean enabled, int face, int mx, int my, Runnable action) {
        // The hit area is registered before drawing, and disabled buttons are registered too, so
        // they still swallow clicks in mouseClicked.
        Btn b = new Btn(x, y, w, h, enabled, action);
        buttons.add(b);
        boolean hover = enabled && b.over(mx, my);
        MonitorStyle.button(g, x, y, w, h, label, enabled, hover, face);
    }

    // ── low-level draw helpers ──

    /** Thick line drawn as a rotated quad. */
    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int argb, float width) {
        // Builds a quad by offsetting both endpoints by half the width along the normal (−dy, dx)
        // / len.
        float dx = x1 - x0, dy = y1 - y0, len = Mth.sqrt(dx * dx + dy * dy);
        // Skips zero-length segments, which would otherwise divide by zero when the normal is
        // normalised.
        if (len < 0.001F) return;
        float nx = -dy / len * width * 0.5F, ny = dx / len * width * 0.5F;
        // Vertices go into the buffered gui render type, so callers flush() before drawing text or
        // changing the scissor to get the lines drawn in order and clipped.
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        vc.addVertex(m, x0 + nx, y0 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 + nx, y1 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 - nx, y1 - ny, 0).setColor(argb);
        vc.addVertex(m, x0 - nx, y0 - ny, 0).setColor(argb);
    }

    private static int mix(int a, int b, float t) {
        // Alpha is stripped before blending, so the result is plain RGB, and callers OR in their
        // own alpha byte.
        return LabComputerRenderer.mix(a & 0xFFFFFF, b & 0xFFFFFF, t);
    }

    /**
     * Blends toward white: t = 0 keeps the colour and t = 1 gives white.
     */
    private static int lighten(int c, float t) { return mix(c, 0xFFFFFF, t); }

    // ── rendering ──

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // The base Screen render runs first, then the hit list is cleared so this frame's draw
        // calls rebuild it.
        super.render(g, mx, my, partialTick);
        buttons.clear();

        // The monitor's RGB accent colour, used throughout this frame.
        int c = LabScreenColour.colour();
        // Centres the fixed 320×200 monitor in the window.
        int x = (width - W) / 2, y = (height - H) / 2;
        MonitorStyle.monitor(g, x - 1, y - 1, x + W + 1, y + H + 1, c, 1.0F);

        // The drawable area inside the 4 px bezel is 312×192.
        int sx = x + BEZEL, sy = y + BEZEL, sw = W - BEZEL * 2, sh = H - BEZEL * 2;
        g.enableScissor(sx, sy, sx + sw, sy + sh);
        // Adds partialTick to the tick count so boot and desktop animations move smoothly between
        // logic ticks.
        float t = ticks + partialTick;
        if (t < BOOT_TICKS) boot(g, sx, sy, sw, sh, c, t);
        else desktop(g, sx, sy, sw, sh, c, mx, my, t);
        // The scanline overlay is only drawn once the boot animation has ended.
        if (t >= BOOT_TICKS) MonitorStyle.scan(g, sx, sy, sx + sw, sy + sh, 0.55F);
        // Flushes while the scissor is still on, so buffered quads are clipped to the monitor.
        g.flush();
        g.disableScissor();

        // Drawn after the scissor is disabled, so tooltips can extend past the monitor edge.
        if (t >= BOOT_TICKS) tooltips(g, sx, sy, mx, my);
    }

    /**
     * Boot timeline in ticks: a flash fades over 0–6, the hexagons fade in over 4–14, the boot
     * text appears once k > 0.5 (t > 9), and the progress bar fills over 8–30.
     */
    private void boot(GuiGraphics g, int sx, int sy, int sw, int sh, int c, float t) {
        g.fill(sx, sy, sx + sw, sy + sh, 0xFF020305);
        int cx = sx + sw / 2, cy = sy + sh / 2 - 10;
        // k goes from 0 to 1 as t runs from 4 to 14. It drives both the alpha and how many edges
        // of the outer hexagon are drawn.
        float k = Mth.clamp((t - 4.0F) / 10.0F, 0.0F, 1.0F);
        // Moves the 0–255 alpha into the top byte, ready to be OR-ed with an RGB colour.
        int a = (int) (255 * k) << 24;
        // An outer hexagon drawing itself in around a spinning inner one.
        for (int i = 0; i < 6; i++) {
            float a0 = i * Mth.TWO_PI / 6.0F, a1 = (i + 1) * Mth.TWO_PI / 6.0F;
            // Edges 0 to round(6k) − 1 are drawn, so at k = 0.5 three of the six outer edges are
            // shown.
            if (i < Math.round(6 * k))
                line(g, cx + 22 * Mth.sin(a0), cy - 22 * Mth.cos(a0),
                        cx + 22 * Mth.sin(a1), cy - 22 * Mth.cos(a1), a | c, 2.0F);
            // The inner hexagon turns 0.06 radians per tick.
            float s = t * 0.06F;
            line(g, cx + 11 * Mth.sin(a0 + s), cy - 11 * Mth.cos(a0 + s),
                    cx + 11 * Mth.sin(a1 + s), cy - 11 * Mth.cos(a1 + s), a | lighten(c, 0.4F), 1.0F);
        }
        // Flushes the lines before the text and bar are drawn over them.
        g.flush();
        if (k > 0.5F)
            textC(g, tr("gui.melmelix.lab.boot"), cx, cy + 32, sw - 20, 0xFF000000 | lighten(c, 0.5F));
        // The bar grows 120 px over ticks 8–30; at t = 19 it is (11 / 22) × 120 = 60 px.
        int bar = (int) (120 * Mth.clamp((t - 8.0F) / 22.0F, 0.0F, 1.0F));
        g.fill(cx - 61, cy + 46, cx + 61, cy + 50, 0xFF20252C);
        g.fill(cx - 60, cy + 47, cx - 60 + bar, cy + 49, 0xFF000000 | c);
        // A white-ish flash whose alpha falls from 255 to 0 over the first six ticks.
        if (t < 6.0F) g.fill(sx, sy, sx + sw, sy + sh, (int) (255 * (1 - t / 6.0F)) << 24 | lighten(c, 0.7F));
    }

    private void desktop(GuiGraphics g, int sx, int sy, int sw, int sh, int c, int mx, int my, float t) {
        // Wallpaper: a quiet gradient with faint grid lines.
        g.fillGradient(sx, sy, sx + sw, sy + sh,
                0xFF000000 | mix(0x05080C, c, 0.22F), 0xFF000000 | mix(0x020305, c, 0.08F));
        // Faint grid colour with alpha 0x14 on the accent RGB.
        int grid = 0x14000000 | c;
        // Lines every 16 px, stopping 12 px above the bottom so they stay clear of the taskbar.
        for (int gx = sx + 8; gx < sx + sw; gx += 16)
            g.fill(gx, sy, gx + 1, sy + sh - 12, grid);
        for (int gy = sy + 8; gy < sy + sh - 12; gy += 16)
            g.fill(sx, gy, sx + sw, gy + 1, grid);
        // Two rings on the wallpaper; the inner one turns slowly.
        int rcx = sx + sw * 2 / 3, rcy = sy + sh / 2 - 6;
        // Each ring is 48 segments. The inner ring turns −0.01 radians per tick, and every fourth
        // of its segments is brighter.
        for (int i = 0; i < 48; i++) {
            float a0 = i * Mth.TWO_PI / 48, a1 = (i + 1) * Mth.TWO_PI / 48;
            line(g, rcx + 52 * Mth.cos(a0), rcy + 52 * Mth.sin(a0),
                    rcx + 52 * Mth.cos(a1), rcy + 52 * Mth.sin(a1), 0x30000000 | c, 2.0F);
            line(g, rcx + 34 * Mth.cos(a0 - t * 0.01F), rcy + 34 * Mth.sin(a0 - t * 0.01F),
                    rcx + 34 * Mth.cos(a1 - t * 0.01F), rcy + 34 * Mth.sin(a1 - t * 0.01F),
                    (i % 4 == 0 ? 0x40000000 : 0x18000000) | c, 1.0F);
        }
        // Flushes the ring lines before the icons draw over them.
        g.flush();

        // Desktop icons.
        icon(g, sx + 10, sy + 10, APP_MODEL, tr("gui.melmelix.lab.app.modelling"), c, mx, my);
        // Icons sit in two columns 52 px apart, with rows 52 px apart.
        icon(g, sx + 10, sy + 62, APP_SHOP, tr("gui.melmelix.lab.app.minebay"), c, mx, my);
        icon(g, sx + 10, sy + 114, APP_RESEARCH, tr("gui.melmelix.lab.app.research"), c, mx, my);
        icon(g, sx + 62, sy + 10, APP_FAB, tr("gui.melmelix.lab.app.fabrication"), c, mx, my);
        icon(g, sx + 62, sy + 62, APP_SUPE, tr("gui.melmelix.lab.app.supe"), c, mx, my);
        // The station icon is shown only while stationAppShown() holds; if it is hidden while its
        // window is open, the window is closed.
        if (stationAppShown())
            icon(g, sx + 62, sy + 114, APP_STATION, tr("gui.melmelix.lab.app.station"), c, mx, my);
        else if (app == APP_STATION) app = APP_NONE;
        // The Quantum app is redirected to Research.
        if (app == APP_QUANTUM) app = APP_RESEARCH;

        // OS chrome: the taskbar.
        int ty = sy + sh - 12;
        // The taskbar takes the bottom 12 px of the screen area.
        g.fill(sx, ty, sx + sw, sy + sh, 0xE0000000 | mix(0x0A0D12, c, 0.12F));
        g.fill(sx, ty, sx + sw, ty + 1, 0x80000000 | c);
        text(g, tr("gui.melmelix.lab.os"), sx + 4, ty + 2, 60, 0xFF000000 | lighten(c, 0.4F));
        // The taskbar tab names the open program.
        if (app != APP_NONE) {
            String name = appName();
            g.fill(sx + 66, ty + 1, sx + 146, sy + sh, 0x40000000 | c);
            text(g, name, sx + 70, ty + 2, 72, 0xFFFFFFFF);
        }
        // Clock from the in-game time of day.
        long day = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getDayTime() % 24000;
        // Game time 0 is shown as 06:00, and each 1000 ticks is one hour. For example, day time
        // 13500 gives hh = (13 + 6) % 24 = 19 and mm = 500 × 60 / 1000 = 30, so 19:30.
        int hh = (int) ((day / 1000 + 6) % 24), mm = (int) (day % 1000 * 60 / 1000);
        // Locale.ROOT keeps the digits and format the same whatever the user's locale.
        String clock = String.format(Locale.ROOT, "%02d:%02d", hh, mm);
        // Right-aligned to the taskbar's right edge, 4 px in.
        text(g, clock, sx + sw - 4 - font.width(clock), ty + 2, 40, 0xFFDDE6EE);

        // A program window, when one is open.
        if (app != APP_NONE) {
            // The window keeps a 6 px margin and also clears the 12 px taskbar.
            int wx = sx + 6, wy = sy + 6, ww = sw - 12, wh = sh - 12 - 12;
            // This disabled button covers the whole window and is added before the window's
            // contents. Clicks on contents match later buttons first, while a click on an empty
            // spot hits this one and is consumed, so desktop icons under the window cannot open.
            buttons.add(new Btn(wx - 1, wy - 1, ww + 2, wh + 2, false, () -> {})); // swallow clicks
            MonitorStyle.outline(g, wx - 1, wy - 1, wx + ww + 1, wy + wh + 1, MonitorStyle.border(c));
            MonitorStyle.titleBar(g, wx, wy, wx + ww, 12, "", c);
            String name = appName();
            text(g, name, wx + 4, wy + 2, ww - 24, 0xFFFFFFFF);
            // Closes only the program window, going back to the desktop.
            button(g, wx + ww - 12, wy + 1, 11, 10, "x", true, 0xB83A34, mx, my, () -> app = APP_NONE);
            // The program body starts below the 12 px title bar.
            int by = wy + 12, bh = wh - 12;
            // Any app value not matched in this chain, in practice APP_SHOP, falls through to the
            // Mine Bay shop page.
            if (app == APP_MODEL) modelling(g, wx, by, ww, bh, c, mx, my, t);
            else if (app == APP_RESEARCH) researchApp.at(pos).render(g, wx, by, ww, bh, c, mx, my, t);
            else if (app == APP_FAB) {
                // Built lazily on the first render of its window.
                if (fabApp == null) fabApp = new FabApp(pos);
                fabApp.render(g, wx, by, ww, bh, c, mx, my, t);
            } else if (app == APP_SUPE) {
                if (supeApp == null) supeApp = new SupeApp(pos);
                supeApp.render(g, wx, by, ww, bh, c, mx, my, t);
            } else if (app == APP_STATION) {
                if (stationApp == null) stationApp = new SpaceStationApp(pos);
                stationApp.render(g, wx, by, ww, bh, c, mx, my, t);
            }
            else shop(g, wx, by, ww, bh, mx, my);
        }
    }

    /**
     * Any value not listed and not APP_MODEL gets the Mine Bay name.
     */
    private String appName() {
        if (app == APP_RESEARCH) return tr("gui.melmelix.lab.app.research");
        if (app == APP_FAB) return tr("gui.melmelix.lab.app.fabrication");
        if (app == APP_SUPE) return tr("gui.melmelix.lab.app.supe");
        if (app == APP_QUANTUM) return tr("gui.melmelix.lab.app.quantum");
        if (app == APP_STATION) return tr("gui.melmelix.lab.app.station");
        return tr(app == APP_MODEL ? "gui.melmelix.lab.app.modelling" : "gui.melmelix.lab.app.minebay");
    }

    /** The station app shows once the "the_god_of_mischief" quest is
     *  complete, or always with story mode off. */
    private static boolean stationAppShown() {
        // With story mode off, on either client flag, the station is always available.
        if (QuestBookClient.storyOff() || StoryMode.clientOff) return true;
        // An unknown quest id gives a negative index, which keeps the station hidden.
        int qi = QuestBook.index("the_god_of_mischief");
        return qi >= 0 && QuestBookClient.complete(qi);
    }

    private void icon(GuiGraphics g, int x, int y, int which, String label, int c, int mx, int my) {
        // Each icon is a 48×46 cell, and the same rectangle is registered as an enabled button
        // that opens program `which`.
        boolean hover = mx >= x && mx < x + 48 && my >= y && my < y + 46;
        buttons.add(new Btn(x, y, 48, 46, true, () -> app = which));
        if (hover || app == which) g.fill(x, y, x + 48, y + 46, 0x30000000 | c);
        int ix = x + 8, iy = y + 2;
        if (which == APP_MODEL) {
            // A tiny spinning wireframe cube.
            g.fill(ix, iy, ix + 32, iy + 32, 0xFF0D3B7A);
            // The cube's eight corners come from the bits of i. Each is rotated about the vertical
            // axis by a, tilted by 0.5 radians, and projected at 8 px per unit into the 32 px
            // tile.
            float a = ticks * 0.04F;
            float[][] p = new float[8][];
            for (int i = 0; i < 8; i++) {
                float px = (i & 1) == 0 ? -1 : 1, py = (i & 2) == 0 ? -1 : 1, pz = (i & 4) == 0 ? -1 : 1;
                float rx = px * Mth.cos(a) + pz * Mth.sin(a), rz = -px * Mth.sin(a) + pz * Mth.cos(a);
                float ry = py * Mth.cos(0.5F) - rz * Mth.sin(0.5F);
                p[i] = new float[] { ix + 16 + rx * 8, iy + 16 - ry * 8 };
            }
            // Each edge joins two corners that differ in one bit, and it is drawn only from the
            // corner where that bit is 0, giving 12 edges drawn once each.
            for (int i = 0; i < 8; i++)
                for (int b : new int[] { 1, 2, 4 })
                    if ((i & b) == 0) line(g, p[i][0], p[i][1], p[i | b][0], p[i | b][1], 0xFFBFE6FF, 1.0F);
            g.flush();
        } else if (which == APP_RESEARCH) {
            ResearchApp.drawIcon(g, ix, iy, ticks);
        } else if (which == APP_FAB) {
            FabApp.drawIcon(g, ix, iy, ticks);
        } else if (which == APP_SUPE) {
            SupeApp.drawIcon(g, ix, iy, ticks);
        } else if (which == APP_STATION) {
            SpaceStationApp.drawIcon(g, ix, iy, ticks);
        } else {
            // A shopping bag.
            g.fill(ix + 4, iy + 10, ix + 28, iy + 31, 0xFF1F8A70);
            g.fill(ix + 4, iy + 10, ix + 28, iy + 13, 0xFF3FE08A);
            g.fill(ix + 10, iy + 3, ix + 12, iy + 11, 0xFFF2B53A);
            g.fill(ix + 20, iy + 3, ix + 22, iy + 11, 0xFFF2B53A);
            g.fill(ix + 10, iy + 3, ix + 22, iy + 5, 0xFFF2B53A);
            g.fill(ix + 14, iy + 18, ix + 18, iy + 24, 0xFF3FE08A);
        }
        // The label is centred under the icon and shrunk to at most 60 px.
        textC(g, label, x + 24, y + 36, 60, 0xFFFFFFFF);
    }

    /** Modelling: the suit studio — suit list on the left, viewport and
     *  materials panel on the right. */
    private void modelling(GuiGraphics g, int bx, int by, int bw, int bh, int c, int mx, int my, float t) {
        // Layout: an 84 px suit list on the left, a 112 px viewport, then a panel that fills the
        // remaining width.
        g.fill(bx, by, bx + bw, by + bh, 0xFF1A1E24);
        int lx = bx + 4, ly = by + 4, lw = 84;
        g.fill(lx, ly, lx + lw, by + bh - 4, 0xFF242932);

        // Hulkbuster and Gamma Unit rows, shown only when their apps are available.
        if (hulkbusterApp == null) hulkbusterApp = new HulkbusterApp(pos);
        // Polled every frame, so the Hulkbuster row appears or disappears as soon as shown()
        // changes.
        hulkbusterApp.poll();
        boolean hulkShown = hulkbusterApp.shown();
        // Drops the pick when the row is no longer shown.
        hulkPicked &= hulkShown;
        // Each selection callback sets its own flag and clears the other two.
        suits.hulkbuster(hulkShown, hulkPicked, () -> {
            hulkPicked = true; gammaPicked = false; designPicked = false;
        });
        if (gammaCard == null) gammaCard = new GammaUnitCard(pos);
        gammaCard.poll();
        boolean gammaShown = gammaCard.shown();
        gammaPicked &= gammaShown;
        suits.gammaUnit(gammaShown, gammaPicked, () -> {
            gammaPicked = true; hulkPicked = false; designPicked = false;
        });

        // Design rows and scrollbar.
        suits.list(g, lx, ly, lw, by + bh - 4 - ly, c, mx, my, designPicked,
                () -> { designPicked = true; hulkPicked = false; gammaPicked = false; },
                () -> { designPicked = false; hulkPicked = false; gammaPicked = false; });

        // The viewport is 112 px wide and spans the body height less 4 px margins.
        int vx = lx + lw + 4, vy = by + 4, vw = 112, vh = bh - 8;
        g.fill(vx, vy, vx + vw, vy + vh, 0xFF0D3B7A);
        // Grid lines every 8 px, brighter every 32 px.
        for (int gx = vx; gx < vx + vw; gx += 8)
            g.fill(gx, vy, gx + 1, vy + vh, (gx - vx) % 32 == 0 ? 0x5590C8FF : 0x2890C8FF);
        for (int gy = vy; gy < vy + vh; gy += 8)
            g.fill(vx, gy, vx + vw, gy + 1, (gy - vy) % 32 == 0 ? 0x5590C8FF : 0x2890C8FF);

        // The materials panel starts after the viewport and takes the rest of the width.
        int px = vx + vw + 4, pw = bx + bw - 4 - px;

        // Hulkbuster and Gamma Unit take the whole right side.
        if (hulkPicked) {
            // The Hulkbuster and Gamma views get both the viewport and panel area.
            hulkbusterApp.render(g, vx, vy, bx + bw - 4 - vx, vh, c, mx, my, t);
            return;
        }
        if (gammaPicked) {
            gammaCard.render(g, vx, vy, bx + bw - 4 - vx, vh, mx, my, t);
            return;
        }
        // A selected suit gets the viewport and the detail panel.
        if (suits.selected() != null) {
            // A selected suit takes precedence over the gantry view.
            suits.panel(g, vx, vy, vw, vh, px, pw, c, mx, my, t);
            return;
        }
        // Nothing picked: a prompt and an empty panel.
        if (!designPicked) {
            // Shown when nothing in the list is picked.
            textC(g, tr("gui.melmelix.lab.model.pick"), vx + vw / 2, vy + vh / 2 - 4, vw - 8, 0xFFBFE6FF);
            g.fill(px, vy, px + pw, vy + vh, 0xFF2A2F37);
            return;
        }
        // The gantry wireframe.
        g.enableScissor(vx, vy, vx + vw, vy + vh);
        // Clipped to the viewport and drawn 10 px down to leave room for its caption.
        GantryWire.draw(g, vx, vy + 10, vw, vh - 10, t * 1.2F);
        g.flush();
        g.disableScissor();
        text(g, tr("gui.melmelix.lab.model.gantry"), vx + 3, vy + 3, vw - 6, 0xFFBFE6FF);

        // ── Materials panel — paper ──
        g.fill(px, vy, px + pw, vy + vh, PAPER);
        text(g, tr("gui.melmelix.lab.model.materials"), px + 4, vy + 3, pw - 8, INK);
        g.fill(px + 3, vy + 12, px + pw - 3, vy + 13, 0xFFC9CED6);
        var player = Minecraft.getInstance().player;
        boolean all = true;
        // Bit 32 switches the panel from craft mode to print mode.
        boolean designed = has(32);
        int ry = vy + 15;
        // `all` stays true only if every gantry cost is met, and an empty cost list leaves it
        // true. A null player counts as having 0 of each item.
        for (var cost : LabDesktop.GANTRY_COST) {
            int have = player == null ? 0 : LabDesktop.have(player.getInventory(), cost.item().get());
            boolean ok = have >= cost.count();
            all &= ok;
            g.renderItem(new ItemStack(cost.item().get()), px + 3, ry);
            // The held count is capped at 999 for display only; the met/short check uses the real
            // count.
            String hn = Math.min(have, 999) + "/" + cost.count();
            text(g, hn, px + 22, ry + 4, pw - 25, ok ? GOOD : BAD);
            ry += 16;
        }
        int bwid = pw - 8, b1 = vy + vh - 34, b2 = vy + vh - 17;
        // The designed badge is a disabled button, so it absorbs clicks without acting.
        if (designed) {
            button(g, px + 4, b1, bwid, 14, tr("gui.melmelix.lab.model.designed"), false, 0x2E9E4F, mx, my, () -> {});
            String label = printing ? tr("gui.melmelix.lab.model.printing")
                    : has(64) ? tr("gui.melmelix.lab.model.reprint")
                    : tr("gui.melmelix.lab.model.print");
            // Printing is allowed when not already printing and either bit 64 is unset, or the
            // player is in creative, or they hold at least one paper.
            boolean can = !printing && (!has(64)
                    || player != null && (player.getAbilities().instabuild
                    || LabDesktop.have(player.getInventory(), Items.PAPER) > 0));
            // Sends action 2 and sets printing right away, so the button disables before the
            // server replies.
            button(g, px + 4, b2, bwid, 14, label, can, 0x2F6FD0, mx, my,
                    () -> { send(2, 0, 0); printing = true; });
        } else {
            // Craft is enabled whether or not the materials are held; `all` only controls the
            // gather hint below it.
            button(g, px + 4, b1, bwid, 14, tr("gui.melmelix.lab.model.craft"), true, 0x2F6FD0, mx, my,
                    () -> send(1, 0, 0));
            if (!all)
                textC(g, tr("gui.melmelix.lab.model.gather"), px + pw / 2, b2 + 3, bwid, 0xFF8A6A1A);
        }
    }

    /** Mine Bay: the shop page. */
    private void shop(GuiGraphics g, int bx, int by, int bw, int bh, int mx, int my) {
        // Mine Bay page: a header, the free package banner, then a scrolling two-column grid of
        // listings.
        g.fill(bx, by, bx + bw, by + bh, 0xFFF3F1EA);
        // Store header.
        g.fill(bx, by, bx + bw, by + 18, 0xFF143A3A);
        String mine = tr("gui.melmelix.minebay.mine");
        String bay = tr("gui.melmelix.minebay.bay");
        g.fill(bx + 5, by + 6, bx + 9, by + 10, 0xFF3FE08A);
        g.drawString(font, mine, bx + 12, by + 5, 0xFF3FE08A, false);
        // The two halves of the store name are drawn in different colours by placing the second
        // half at the first half's width.
        g.drawString(font, bay, bx + 12 + font.width(mine), by + 5, 0xFFF2B53A, false);
        // Balance, next to an emerald.
        String bal = tr("gui.melmelix.minebay.balance", balance);
        // Clamped to 150 to match text()'s shrink width, so the balance ends just left of the
        // emerald icon.
        int balW = Math.min(150, font.width(bal));
        text(g, bal, bx + bw - 22 - balW, by + 5, 150, 0xFFFFFFFF);
        g.renderItem(new ItemStack(Items.EMERALD), bx + bw - 19, by + 1);

        // ── Free package banner ──
        int ny = by + 20;
        // Bit 16 marks the free package as claimed.
        boolean claimed = has(16);
        if (claimed) {
            g.fill(bx + 4, ny, bx + bw - 4, ny + 20, 0xFFE2DED2);
            text(g, tr("gui.melmelix.minebay.package_claimed"), bx + 10, ny + 6, bw - 20, 0xFF6A665C);
        } else {
            g.fillGradient(bx + 4, ny, bx + bw - 4, ny + 20, 0xFFFFD877, 0xFFF2B53A);
            text(g, tr("gui.melmelix.minebay.package"), bx + 10, ny + 6, bw - 70, 0xFF3A2A08);
            // Claim sends action 4; the banner switches once the server sends back flag 16.
            button(g, bx + bw - 52, ny + 3, 44, 14, tr("gui.melmelix.minebay.claim"), true, 0x1F8A70, mx, my,
                    () -> send(4, 0, 0));
        }

        // ── Listings grid (scrolls; four rows at a time) ──
        int cw = (bw - 18) / 2, ch = CARD_H;
        // Two listings per row, rounded up, so 9 listings make 5 rows.
        int rows = (MineBay.LISTINGS.size() + 1) / 2;
        // Clamps the scroll that mouseScrolled changes; with four or fewer rows it is always 0.
        shopRow = Mth.clamp(shopRow, 0, Math.max(0, rows - SHOP_ROWS));
        int gy = ny + 22;
        // Grid bounds saved for the scroll and click handlers: four rows of 27 px.
        gridX0 = bx + 4; gridY0 = gy; gridX1 = bx + bw - 4; gridY1 = gy + SHOP_ROWS * (ch + CARD_GAP);
        trackX0 = bx + bw - 8; trackX1 = bx + bw - 4;
        // The scrollbar is only drawn when there are more rows than fit.
        if (rows > SHOP_ROWS) {
            int trackH = gridY1 - gridY0 - 2;
            // The thumb is at least 10 px. For example, with 10 rows, trackH = 106 and thumbH =
            // 106 × 4 / 10 = 42, and it moves through (106 − 42) × shopRow / 6.
            int thumbH = Math.max(10, trackH * SHOP_ROWS / rows);
            int thumbY = gridY0 + (trackH - thumbH) * shopRow / (rows - SHOP_ROWS);
            g.fill(trackX0, gridY0, trackX1, gridY0 + trackH, 0xFFE2DED2);
            g.fill(trackX0, thumbY, trackX1, thumbY + thumbH, 0xFF1F8A70);
        }
        // Shows up to eight listings starting at the first one of the top visible row.
        int first = shopRow * 2, last = Math.min(MineBay.LISTINGS.size(), first + SHOP_ROWS * 2);
        for (int i = first; i < last; i++) {
            MineBay.Listing l = MineBay.LISTINGS.get(i);
            // The column comes from i % 2 and the row from (i − first) / 2, which lines up because
            // first is always even.
            int cx = bx + 4 + (i % 2) * (cw + 4);
            int cy = gy + ((i - first) / 2) * (ch + CARD_GAP);
            g.fill(cx, cy, cx + cw, cy + ch, 0xFFD8D4C8);
            g.fill(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1, 0xFFFFFFFF);
            ItemStack stack = new ItemStack(l.item().get());
            g.renderItem(stack, cx + 4, cy + 4);
            // The text width leaves room for the 23 px item icon and the 36 px buy button.
            int tw = cw - 24 - 38;
            text(g, stack.getHoverName().getString() + " x" + l.count(), cx + 23, cy + 4, tw, INK);
            text(g, tr(l.price() == 1 ? "gui.melmelix.minebay.price_one"
                    : "gui.melmelix.minebay.price", l.price()), cx + 23, cy + 14, tw, 0xFF1F8A70);
            final int index = i;
            // Buy is enabled only when the balance covers the price. It sends the listing index,
            // with 4 as the second argument when Control is held and 1 otherwise.
            button(g, cx + cw - 36, cy + 5, 32, 14, tr("gui.melmelix.minebay.buy"), balance >= l.price(),
                    0x1F8A70, mx, my, () -> send(3, index,
                    hasControlDown() ? 4 : 1));
        }
    }

    /**
     * Only the first matching case draws, so at most one tooltip set appears per frame.
     */
    private void tooltips(GuiGraphics g, int sx, int sy, int mx, int my) {
        if (app == APP_FAB && fabApp != null) { fabApp.tooltips(g, mx, my); return; }
        if (app == APP_SUPE && supeApp != null) { supeApp.tooltips(g, mx, my); return; }
        if (app == APP_STATION && stationApp != null) { stationApp.tooltips(g, mx, my); return; }
        if (app == APP_RESEARCH) { researchApp.tooltips(g, mx, my); return; }
        // The modelling app's own hover tooltips.
        if (app == APP_MODEL && hulkPicked && hulkbusterApp != null) {
            hulkbusterApp.tooltips(g, mx, my); return;
        }
        if (app == APP_MODEL && gammaPicked && gammaCard != null) {
            gammaCard.tooltips(g, mx, my); return;
        }
        if (app == APP_MODEL && suits.selected() != null) { suits.tooltips(g, mx, my); return; }
        if (app == APP_MODEL && designPicked) {
            // Rebuilds the materials panel position from the same offsets modelling() uses (6 px
            // margin, 12 px title, 84 px list, 112 px viewport), so these numbers must change
            // together with that layout.
            int wx = sx + 6, by = sy + 6 + 12, lx = wx + 4, vx = lx + 84 + 4, px = vx + 112 + 4;
            int ry = by + 4 + 15;
            for (var cost : LabDesktop.GANTRY_COST) {
                // The hit area is the 16×16 item icon of each cost row, 16 px apart.
                if (mx >= px + 3 && mx < px + 19 && my >= ry && my < ry + 16)
                    g.renderTooltip(font, new ItemStack(cost.item().get()), mx, my);
                ry += 16;
            }
            return;
        }
        if (app != APP_SHOP) return;
        // Buy buttons are picked out of the hit list by their 32×14 size, and only enabled ones
        // get the tip.
        for (Btn b : buttons) if (b.enabled() && b.w() == 32 && b.h() == 14 && b.over(mx, my))
            g.renderTooltip(font, Component.translatable("gui.melmelix.minebay.buy_tip"), mx, my);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Scroll goes to the open program first. Research, modelling and fabrication are ignored
        // during boot, but the station check is not.
        if (app == APP_RESEARCH && ticks >= BOOT_TICKS && researchApp.mouseScrolled(mx, my, scrollY)) return true;
        if (app == APP_MODEL && ticks >= BOOT_TICKS && suits.mouseScrolled(mx, my, scrollY)) return true;
        if (app == APP_FAB && fabApp != null && ticks >= BOOT_TICKS
                && fabApp.mouseScrolled(mx, my, scrollY)) return true;
        if (app == APP_STATION && stationApp != null && stationApp.mouseScrolled(mx, my, scrollY))
            return true;
        if (app == APP_SHOP && mx >= gridX0 && mx < gridX1 && my >= gridY0 && my < gridY1
                && scrollY != 0) {
            // Scrolling up moves to an earlier row. This can go out of range, which the next shop
            // render clamps.
            shopRow += scrollY > 0 ? -1 : 1;  // no clamp here — render clamps
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // A left click during boot skips straight to the desktop and is consumed.
            if (ticks < BOOT_TICKS) { ticks = BOOT_TICKS; return true; }
            if (app == APP_RESEARCH && researchApp.mouseClicked(mx, my, button)) return true;
            if (app == APP_FAB && fabApp != null && fabApp.mouseClicked(mx, my, button)) return true;
            if (app == APP_SUPE && supeApp != null && supeApp.mouseClicked(mx, my, button)) return true;
            if (app == APP_STATION && stationApp != null && stationApp.mouseClicked(mx, my, button))
                return true;
            // The modelling panes get the click before the shop scrollbar
            // and the generic buttons.
            if (app == APP_MODEL && hulkPicked && hulkbusterApp != null
                    && hulkbusterApp.mouseClicked(mx, my, button)) return true;
            if (app == APP_MODEL && gammaPicked && gammaCard != null
                    && gammaCard.mouseClicked(mx, my)) return true;
            if (app == APP_MODEL && suits.mouseClicked(mx, my)) return true;
            // Same row count as in shop().
            int rows = (MineBay.LISTINGS.size() + 1) / 2;
            if (app == APP_SHOP && rows > SHOP_ROWS && mx >= trackX0 && mx < trackX1
                    && my >= gridY0 && my < gridY1) {
                // Clicking the scrollbar track jumps to the matching row.
                shopRow = (int) ((my - gridY0) / (gridY1 - gridY0) * (rows - SHOP_ROWS + 1));
                click();
                return true;
            }
            // Topmost first: later buttons are drawn over earlier ones.
            for (int i = buttons.size() - 1; i >= 0; i--) {
                var b = buttons.get(i);
                if (b.over(mx, my)) {
                    // A disabled button still consumes the click, without a sound or an action.
                    if (b.enabled()) { click(); b.action().run(); }
                    return true;
                }
            }
        }
        // Right and middle clicks, and left clicks that hit nothing, go to the base Screen.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The open program's key handling comes first, so it can use keys such as Escape before
        // this screen closes the window.
        if (app == APP_RESEARCH && researchApp.keyPressed(key)) return true;
        if (app == APP_MODEL && suits.keyPressed(key, scan, modifiers)) return true;
        // Escape closes the open program first; with no program open it falls through to the base
        // handling, which closes the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && app != APP_NONE) { app = APP_NONE; return true; }
        // The sneak key sends action 5 and closes the screen.
        if (Minecraft.getInstance().options.keyShift.matches(key, scan)) {
            send(5, 0, 0);
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters only go to the suit list, and only while Modelling is open.
        if (app == APP_MODEL && suits.charTyped(c)) return true;
        return super.charTyped(c, modifiers);
    }

    @Override
    public void removed() {
        // Let the suit list and the station app clean up.
        suits.close();
        // The station app is told only if it was ever built.
        if (stationApp != null) stationApp.removed();
        super.removed();
    }
}
