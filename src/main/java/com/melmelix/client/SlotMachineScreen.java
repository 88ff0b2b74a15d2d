/*
 * A client-side three-reel slot machine panel that sends a spin request for one dealer entity and
 * animates the server's answer. receive routes each incoming payload by its action code: it opens
 * a screen, starts the gauntlet after closing any open slot screen, or hands an answer to the open
 * screen when its entity id matches. A click or key starts the reels at once, before the server
 * replies, and the reply only picks where each reel stops. Each frame, render advances the reels
 * and reveals the result once the last reel settles. It also draws the paytable, the player's
 * gold, tooltips and the celebration sparks.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.SlotMachine;
import com.melmelix.network.SlotMachinePayload;
import com.melmelix.network.SlotSpinPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class SlotMachineScreen extends Screen {
    /**
     * Texture atlas for the panel, the close button's two states and the spin button's rows. It is
     * sampled as a 256x256 sheet.
     */
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/gui/slot_machine.png");
    private static final int W = 176, H = 182;
    /**
     * Left edge of each reel window relative to the panel; reel i uses WIN_X[i].
     */
    private static final int[] WIN_X = {30, 71, 112};
    /**
     * Window interior is 32x54 px, which shows three 18 px rows; MID_Y is the top of the middle
     * row, where results are read.
     */
    private static final int INNER_Y = 24, INNER_W = 32, INNER_H = 54, ROW = 18, MID_Y = 42;
    // Spin button, close button and gold counter.
    private static final int SPIN_X = 40, SPIN_Y = 96, SPIN_W = 96, SPIN_H = 20;
    private static final int CLOSE_X = 160, CLOSE_Y = 5, CLOSE_S = 10;
    private static final int GOLD_X = 145, GOLD_Y = 98;
    // Paytable strip: the seven single-slot prize icons, under the spin.
    private static final int PAY_X0 = 13, PAY_Y = 134, PAY_STEP = 22;
    // The gauntlet prize under the table.
    private static final int GAUNT_X = 13, GAUNT_Y = 156;
    private static final int TITLE = 0xFF404040;

    // Reel feel: free-run speed (rows per second), spin-up time, minimum free
    // run, settle time, timeout and per-reel ease durations.
    private static final double SPEED = 20.0, SPIN_UP = 0.2;
    /**
     * Seconds each reel must free-run after the click before easing may begin; stopAll adds 0.12 s
     * to this, so no stop starts earlier than 0.47 s after the click.
     */
    private static final double MIN_FREE = 0.35;
    private static final double SETTLE = 0.16, TIMEOUT = 6.0;
    /**
     * All reels start easing at the same moment, so these lengths make reel 0 stop first and reel
     * 2 last. render relies on that order.
     */
    private static final double[] EASE = {0.85, 1.35, 1.85};
    // Per-reel strips: each a permutation of the 11 symbols.
    private static final int[][] STRIPS = {
            {0, 7, 1, 8, 2, 9,10, 3, 4, 5, 6},
            {2, 8, 0, 9, 4, 7, 1,6,10, 3, 5},
            {1, 9, 3, 7,10, 0, 8,5, 2, 6, 4},
    };

    /**
     * Entity id of the machine this screen serves. Answers carrying another id are dropped.
     */
    private final int dealer;
    private final Reel[] reels = new Reel[3];
    /**
     * Item stack per symbol 0..10, indexed by symbol number, not by strip position.
     */
    private final ItemStack[] icons = new ItemStack[11];

    // Spin handshake state.
    private boolean awaiting;
    /**
     * Click time, used for the minimum free run and for the timeout.
     */
    private double pressedAt;
    /**
     * Answer waiting to be revealed; it is non-null from the reply until the last reel settles.
     */
    private SlotMachinePayload result;
    private Component message = Component.empty();
    private int messageColor = TITLE;
    /**
     * Time of the last big win, or -1 when none; it drives the flash, the blinking win line and
     * the text flicker.
     */
    private double jackpotAt = -1;
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * Previous frame time, or -1 before the first frame, so the first frame gets a zero time step.
     */
    private double lastFrame = -1;

    public SlotMachineScreen(int dealer, int packed) {
        super(Component.translatable("gui.melmelix.slots.title"));
        this.dealer = dealer;
        // Each reel takes its start symbol from a 4-bit field of packed, reel i at bits 4i..4i+3.
        // For example 0x2A5 gives symbols 5, 10 and 2.
        for (int i = 0; i < 3; i++) reels[i] = new Reel(STRIPS[i], i, packed >> (4 * i) & 0xF);
        for (int s = 0; s <= 10; s++) icons[s] = new ItemStack(SlotMachine.item(s));
    }

    /** Routed here by the payload handler; opens, answers, or starts gauntlet. */
    public static void receive(SlotMachinePayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Action 3 starts the gauntlet and action 0 opens a screen; any other action is an answer
        // for an already open screen and is ignored when none is open.
        if (p.action() == 3) {
            // Close the GUI before the mirage starts.
            if (mc.screen instanceof SlotMachineScreen) mc.setScreen(null);
            GauntletMirage.start(p.outcome());
        } else if (p.action() == 0) {
            mc.setScreen(new SlotMachineScreen(p.entityId(), p.reels()));
        } else if (mc.screen instanceof SlotMachineScreen s) {
            if (s.dealer != p.entityId()) return;   // stale spin, different machine
            s.answer(p);
        }
    }

    /**
     * Wall-clock seconds, so animation speed does not depend on the tick rate or on partial ticks.
     */
    private static double now() {
        return Util.getMillis() / 1000.0;
    }

    /**
     * Panel origin, centring the 176x182 panel in the current screen size.
     */
    private int left() { return (width - W) / 2; }

    private int top() { return (height - H) / 2; }

    /**
     * Busy while a request is out, while an answer is being revealed, or while any reel is still
     * moving.
     */
    private boolean spinning() {
        if (awaiting || result != null) return true;
        for (Reel r : reels) if (r.state != Reel.IDLE) return true;
        return false;
    }

    private int gold() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? 0 : mc.player.getInventory().countItem(Items.GOLD_INGOT);
    }

    /**
     * The client side only checks for 10 gold ingots or instant-build mode. The server may still
     * decline, which comes back as action 2.
     */
    private boolean canSpin() {
        return !spinning() && (gold() >= 10
                || minecraft.player != null && minecraft.player.getAbilities().instabuild);
    }

    private void spin() {
        if (!canSpin()) return;
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.6F);
        play(SoundEvents.ARMOR_EQUIP_GOLD.value(), 0.8F, 0.6F);
        // The request goes out first, and the reels start without waiting; answer later chooses
        // where they stop.
        PacketDistributor.sendToServer(new SlotSpinPayload(dealer));
        startReels();
        awaiting = true;
        message = Component.empty();
        jackpotAt = -1;
    }

    private void startReels() {
        // The clock starts at the click; each reel starts a little after the previous one.
        double t = now();
        // pressedAt anchors both the minimum free run in stopAll and the timeout in tick.
        pressedAt = t;
        // Reel i starts 0.06 s after reel i-1, so the columns do not move in lockstep.
        for (Reel r : reels) r.free(t + 0.06 * r.index);
    }

    private void answer(SlotMachinePayload p) {
        // Action 2 is a declined spin: the reels go back to the symbols they showed and no result
        // is stored.
        if (p.action() == 2) {
            // A declined spin: unjam first, then show the quip.
            if (awaiting) {
                awaiting = false;
                stopAll(null, now());
            }
            message = p.message();
            messageColor = 0xFFA01010;
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.7F);
            return;
        }
        // If the request already timed out, the reels were stopped; they are restarted here so the
        // late result still animates from the click time it sets.
        if (!awaiting) startReels();   // late answer: make up the spin
        awaiting = false;
        result = p;
        stopAll(p, now());
    }

    /** Send every reel to its stop symbol, or back to its shown one when there is no result. */
    private void stopAll(SlotMachinePayload p, double t) {
        // Easing starts now or at the minimum free-run point, whichever is later. Example: an
        // answer 0.2 s after the click still waits until 0.47 s.
        double start = Math.max(t, pressedAt + 0.12 + MIN_FREE);
        for (Reel r : reels) {
            // With no result each reel eases back to its last shown symbol, so a decline or a jam
            // leaves the display unchanged.
            r.stopAt(p == null ? r.shown : p.reel(r.index), start, EASE[r.index]);
        }
    }

    /** The last reel just settled: apply the result and celebrate. */
    private void reveal(double t) {
        // Cleared before anything else so render calls reveal only once per answer.
        SlotMachinePayload p = result;
        result = null;
        message = p.message();
        switch (p.outcome()) {
            // Outcomes 1 and 3 get the full celebration; 2 gets a smaller sound; any other outcome
            // is checked for non-ingot symbols.
            case 1, 3 -> {
                messageColor = 0xFF8A5A00;
                jackpotAt = t;
                play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 0.8F);
                play(SoundEvents.PLAYER_LEVELUP, 1.2F, 0.6F);
                burst(60);
            }
            case 2 -> {
                messageColor = 0xFF5C3A1A;
                play(SoundEvents.ITEM_PICKUP, 1.0F, 0.6F);
                play(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6F, 0.6F);
            }
            default -> {
                // A consolation can be a food pair; pick the matching tune.
                boolean food = false;
                // The line is coloured as food if at least one reel shows a symbol
                // SlotMachine.isIngot rejects.
                for (int i = 0; i < 3; i++) food |= !SlotMachine.isIngot(p.reel(i));
                messageColor = food ? 0xFF2E6A1E : TITLE;
                if (food) play(SoundEvents.ITEM_PICKUP, 1.0F, 0.6F);
            }
        }
    }

    @Override
    public void tick() {
        // Runs each client tick; after 6 s with no answer the reels return to their shown symbols
        // and a jammed message replaces the result line.
        if (awaiting && now() - pressedAt > TIMEOUT) {
            awaiting = false;
            stopAll(null, now());
            message = Component.translatable("gui.melmelix.slots.jammed");
            messageColor = 0xFFA01010;
        }
    }

    /**
     * Hit test against a rectangle given relative to the panel; the right and bottom edges are
     * exclusive.
     */
    private boolean over(double mx, double my, int x, int y, int w, int h) {
        int l = left() + x, t = top() + y;
        return mx >= l && mx < l + w && my >= t && my < t + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button acts on the close and spin areas; other clicks fall through to the
        // default handling.
        if (button == 0) {
            if (over(mx, my, CLOSE_X, CLOSE_Y, CLOSE_S, CLOSE_S)) {
                play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.5F);
                onClose();
                return true;
            }
            if (over(mx, my, SPIN_X, SPIN_Y, SPIN_W, SPIN_H)) {
                spin();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Space, Enter and keypad Enter all spin; spin() itself ignores the press while busy or
        // broke.
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER) {
            spin();
            return true;
        }
        // Close on the inventory key, like a container screen.
        if (minecraft != null && minecraft.options.keyInventory.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        double t = now();
        // Frame step for the sparks, capped at 0.1 s so a stall does not fling them across the
        // screen.
        double dt = lastFrame < 0 ? 0 : Math.min(0.1, t - lastFrame);
        lastFrame = t;
        for (Reel r : reels) r.update(t);
        // Reel 2 has the longest ease, so when it is idle and settled the other two are already
        // stopped and the result can be shown.
        if (result != null && reels[2].state == Reel.IDLE && reels[2].settled) reveal(t);

        int l = left(), tp = top();
        // Panel background, drawn before everything else so the reels and text sit on top.
        g.blit(TEX, l, tp, 0, 0, W, H, 256, 256);
        g.drawString(font, title, l + 12, tp + 8, TITLE, false);

        boolean overClose = over(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_S, CLOSE_S);
        // The hovered close button is taken from the sprite just right of the normal one in the
        // atlas.
        g.blit(TEX, l + CLOSE_X, tp + CLOSE_Y, overClose ? W + CLOSE_S : W, 0, CLOSE_S, CLOSE_S, 256, 256);

        drawReels(g, l, tp, t);

        // Add the can't-afford note when the result line is free.
        Component line = message;
        int color = messageColor;
        // The broke note shows only when no other message is set, nothing is spinning, and the
        // player lacks gold and instant-build.
        if (line.getString().isEmpty() && !spinning() && gold() < 10
                && (minecraft.player == null || !minecraft.player.getAbilities().instabuild)) {
            line = Component.translatable("gui.melmelix.slots.broke", 10);
            color = 0xFFA01010;
        }
        // The jackpot line flickers while the lights celebrate.
        if (jackpotAt >= 0 && (int) ((t - jackpotAt) * 6) % 2 == 1 && t - jackpotAt < 2.0) {
            // The colour swaps on odd sixths of a second during the first 2 s after a win.
            color = 0xFFD02020;
        }
        centered(g, line, l + W / 2, tp + 86, W - 16, color);

        boolean active = canSpin();
        boolean overSpin = over(mouseX, mouseY, SPIN_X, SPIN_Y, SPIN_W, SPIN_H);
        // Row at 184: lit (hover variant to the right); 204: dimmed (mid-spin or broke).
        int u = !active ? 0 : overSpin ? SPIN_W : 0;
        // Active buttons use the row at v=184, with u=SPIN_W for hover; inactive ones use v=204 at
        // u=0.
        int v = active ? 184 : 204;
        g.blit(TEX, l + SPIN_X, tp + SPIN_Y, u, v, SPIN_W, SPIN_H, 256, 256);
        // Lay out the whole button label so it sits centred on the button.
        Component spin = Component.translatable("gui.melmelix.slots.spin");
        String cost = String.valueOf(10);
        // Total label width: text, 10 px gap, cost digits, 1 px gap and a 16 px item icon. The
        // label starts where that width is centred in the button.
        int cw = font.width(spin) + 10 + font.width(cost) + 1 + 16;
        int cx = l + SPIN_X + (SPIN_W - cw) / 2;
        int ty = tp + SPIN_Y + 6;
        int textColor = active ? 0xFFFFFFFF : 0xFFA0A0A0;
        g.drawString(font, spin, cx, ty, textColor, true);
        int costX = cx + font.width(spin) + 10;
        g.drawString(font, cost, costX, ty, textColor, true);
        // The icon is drawn 2 px below the button top, so the 16 px item sits inside the 20 px
        // button.
        g.renderItem(icons[2], costX + font.width(cost) + 1, tp + SPIN_Y + 2);

        // Your gold, beside the button, with its count.
        int gold = gold();
        g.renderItem(icons[2], l + GOLD_X, tp + GOLD_Y);
        // The stack count is replaced by the ingot count text, so the number shown is the player's
        // gold, not the stack size.
        g.renderItemDecorations(font, icons[2], l + GOLD_X, tp + GOLD_Y, String.valueOf(gold));

        // The full paytable: the seven single-slot prizes, with their counts.
        centered(g, Component.translatable("gui.melmelix.slots.pays"),
                l + W / 2, tp + PAY_Y - 10, W - 16, TITLE);
        int hoveredPay = -1;
        // Symbols 0..6 form the paytable, spaced 22 px apart, each labelled with its JACKPOT
        // value.
        for (int i = 0; i < 7; i++) {
            int x = l + PAY_X0 + i * PAY_STEP, y = tp + PAY_Y;
            g.renderItem(icons[i], x, y);
            g.renderItemDecorations(font, icons[i], x, y, String.valueOf(SlotMachine.JACKPOT[i]));
            // The hover box is one pixel larger than the 16 px icon on each side.
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) {
                hoveredPay = i;
                g.pose().pushPose();
                // Raised in z so the highlight covers the item drawn beneath it.
                g.pose().translate(0, 0, 300);
                g.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
                g.pose().popPose();
            }
        }

        // The gauntlet prize and its odds.
        int gx = l + GAUNT_X, gy = tp + GAUNT_Y;
        g.renderItem(icons[10], gx, gy);
        // Same padded hover box as the paytable; it picks both the highlight and the tooltip
        // below.
        boolean overGauntlet = mouseX >= gx - 1 && mouseX < gx + 17
                && mouseY >= gy - 1 && mouseY < gy + 17;
        if (overGauntlet) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            g.fill(gx, gy, gx + 16, gy + 16, 0x80FFFFFF);
            g.pose().popPose();
        }
        // The character is a multiplication sign, read as "x1".
        g.drawString(font, "\u00d71", gx + 21, gy + 4, TITLE, false);
        // The odds, shrunk to fit whatever room the "x1" leaves.
        Component odds = Component.translatable("gui.melmelix.slots.gauntlet_odds", gauntletOdds());
        int ox = gx + 21 + font.width("\u00d71") + 6;
        g.pose().pushPose();
        g.pose().translate(ox, gy + 5, 0);
        // The odds text scales to fit the space up to 10 px before the panel's right edge, never
        // above 0.75. Width is floored at 1 to avoid dividing by zero.
        float os = Math.min(0.75F, (float) (l + W - 10 - ox) / Math.max(1, font.width(odds)));
        g.pose().scale(os, os, 1);
        g.drawString(font, odds, 0, 0, 0xFF6A4A10, false);
        g.pose().popPose();

        // Effects are drawn after the panel contents so the flash and sparks sit above them, but
        // before tooltips.
        drawEffects(g, l, tp, t, dt);

        // Only one tooltip is shown per frame, chosen in this order: gauntlet, paytable icon, spin
        // button, gold counter, close button.
        if (overGauntlet) {
            g.renderComponentTooltip(font, List.of(icons[10].getHoverName(),
                    Component.translatable("gui.melmelix.slots.gauntlet_tip", gauntletOdds())
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (hoveredPay >= 0) {
            g.renderComponentTooltip(font, List.of(icons[hoveredPay].getHoverName(),
                    Component.translatable("gui.melmelix.slots.pays_tip",
                            SlotMachine.JACKPOT[hoveredPay], percent(SlotMachine.CHANCE[hoveredPay]))
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (overSpin) {
            g.renderComponentTooltip(font, List.of(Component.translatable(
                    "gui.melmelix.slots.spin_tip", 10)), mouseX, mouseY);
        } else if (mouseX >= l + GOLD_X - 1 && mouseX < l + GOLD_X + 17
                && mouseY >= tp + GOLD_Y - 1 && mouseY < tp + GOLD_Y + 17) {
            g.renderComponentTooltip(font, List.of(
                    Component.translatable("gui.melmelix.slots.your_gold", gold)), mouseX, mouseY);
        } else if (overClose) {
            g.renderComponentTooltip(font, List.of(
                    Component.translatable("gui.melmelix.close")), mouseX, mouseY);
        }
    }

    // The gauntlet odds, shown as one in N.
    private static String gauntletOdds() {
        // Locale.ROOT with %,d gives comma-grouped digits whatever the player's language.
        return String.format(Locale.ROOT, "%,d", 14000605L);
    }

    private static String percent(int outOf20000) {
        // Chances are stored out of 20000, so dividing by 200 gives a percentage; 250 becomes
        // 1.25.
        double pc = outOf20000 / 200.0;
        String s = String.format(Locale.ROOT, "%.2f", pc);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.substring(0, s.length() - 1);
        // Trailing zeros and a bare dot are trimmed first, so 400 shows as "2%" and 100 as "0.5%".
        return s + "%";
    }

    /** Draw {@code text} horizontally centered at {@code x}, shrunk to fit. */
    private void centered(GuiGraphics g, Component text, int x, int y, int maxW, int color) {
        int w = font.width(text);
        if (w <= maxW) {
            g.drawString(font, text, x - w / 2, y, color, false);
            return;
        }
        // Text too wide for maxW is scaled down, but never below half size.
        float s = Math.max(0.5F, (float) maxW / w);
        g.pose().pushPose();
        // The offset keeps the shrunk line centred on x and on the midline of an 8 px tall line.
        g.pose().translate(x - w * s / 2, y + (1 - s) * 4, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    private void drawReels(GuiGraphics g, int l, int t, double now) {
        // The win line blinks in 0.2 s steps for 2.4 s after a jackpot.
        boolean blink = jackpotAt >= 0 && now - jackpotAt < 2.4
                && (int) ((now - jackpotAt) * 5) % 2 == 0;
        for (Reel r : reels) {
            int x0 = l + WIN_X[r.index] + 1, y0 = t + INNER_Y;
            double pos = r.pos;
            // base is the strip index nearest the middle row; drawing two indices either side
            // covers the whole window during motion.
            int base = Mth.floor(pos);
            g.enableScissor(x0, y0, x0 + INNER_W, y0 + INNER_H);
            for (int k = -2; k <= 2; k++) {
                int idx = base + k;
                // A higher pos moves items down, so symbols fall in from above. With pos 4.5,
                // index 4 sits 9 px below the middle row and index 5 sits 9 px above it.
                double y = t + MID_Y + (pos - idx) * ROW + 1;  // +1: 16 px items in an 18 px row
                // Items fully outside the window are skipped; the scissor clips the partly visible
                // ones.
                if (y < y0 - 17 || y > y0 + INNER_H) continue;
                g.pose().pushPose();
                g.pose().translate(x0 + 8, y, 0);
                // floorMod wraps both negative and very large indices onto the 11-entry strip, so
                // pos may grow without bound while spinning.
                g.renderItem(icons[r.strip[Math.floorMod(idx, r.strip.length)]], 0, 0);
                g.pose().popPose();
            }
            // Fade bands at the top and bottom edges of the window, drawn above the items.
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            // Five bands, 12 px in all from each edge, with opacity falling from 120 to 16 going
            // inward.
            int[] alpha = {120, 88, 60, 36, 16};
            int[] rows = {2, 2, 2, 3, 3};
            int yy = 0;
            for (int i = 0; i < alpha.length; i++) {
                // Alpha in the top byte over a fixed RGB value.
                int c = alpha[i] << 24 | 0x1E1404;
                g.fill(x0, y0 + yy, x0 + INNER_W, y0 + yy + rows[i], c);
                g.fill(x0, y0 + INNER_H - yy - rows[i], x0 + INNER_W, y0 + INNER_H - yy, c);
                yy += rows[i];
            }
            // Frame the middle row; it blinks after a win.
            int ly = t + MID_Y;
            // Both the normal and blinking colours draw a 1 px line just above and just below the
            // 18 px middle row.
            int lc = blink ? 0xFFE83020 : 0xB0C89020;
            g.fill(x0, ly - 1, x0 + INNER_W, ly, lc);
            g.fill(x0, ly + ROW, x0 + INNER_W, ly + ROW + 1, lc);
            if (blink) g.fill(x0, ly, x0 + INNER_W, ly + ROW, 0x40FFE070);
            g.pose().popPose();
            g.disableScissor();
        }
    }

    // --- celebrations -----------------------------------------------------

    private static final class Spark {
        /**
         * Position and velocity are in panel-relative pixels and pixels per second; life is the
         * seconds left.
         */
        double x, y, vx, vy, life;
        final int color, size;
        Spark(double x, double y, double vx, double vy, double life, int color, int size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.life = life; this.color = color; this.size = size;
        }
    }

    /**
     * Sparks start at random points across a reel's middle row and fly in random directions at
     * 40–150 px/s, with an extra 60 px/s upward. About a quarter are 2 px instead of 1 px.
     */
    private void burst(int n) {
        RandomSource rand = RandomSource.create();
        int[] colors = {0xFFFFE27A, 0xFFFFF6D0, 0xFFE8B030, 0xFFFFFFFF};
        for (int i = 0; i < n; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            double sp = 40 + rand.nextDouble() * 110;
            double x = WIN_X[rand.nextInt(3)] + 1 + 8 + rand.nextDouble() * 16.0;
            sparks.add(new Spark(x, MID_Y + 9.0, Math.cos(a) * sp, Math.sin(a) * sp - 60,
                    0.7 + rand.nextDouble() * 0.7, colors[rand.nextInt(colors.length)], rand.nextInt(4) == 0 ? 2 : 1));
        }
    }

    private void drawEffects(GuiGraphics g, int l, int t, double now, double dt) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        if (jackpotAt >= 0) {
            // The win flash fades over 0.7 s with squared falloff: alpha starts at 144 and is 36
            // halfway.
            double f = (now - jackpotAt) / 0.7;
            if (f < 1) {
                int a = (int) (144 * (1 - f) * (1 - f));
                g.fill(l + 5, t + 5, l + W - 5, t + H - 5, a << 24 | 0xFFE070);
            }
        }
        // The list is walked backwards so that removing a dead spark does not skip the next one.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            s.life -= dt;
            if (s.life <= 0) {
                sparks.remove(i);
                continue;
            }
            // Gravity of 260 px/s² pulls every spark down over time.
            s.vy += 260 * dt;
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            int x = l + (int) Math.round(s.x), y = t + (int) Math.round(s.y);
            // For its last 0.25 s a spark fades out; at 0.125 s left its alpha is about 127.
            int c = s.life < 0.25 ? (int) (255 * s.life / 0.25) << 24 | s.color & 0xFFFFFF : s.color;
            g.fill(x, y, x + s.size, y + s.size, c);
        }
        g.pose().popPose();
    }

    // --- one spinning column ----------------------------------------------

    private static final class Reel {
        /**
         * Inside Reel, EASE names this state constant and hides the screen's ease-duration array
         * of the same name.
         */
        static final int IDLE = 0, FREE = 1, EASE = 2;

        final int[] strip;
        final int index;
        int state = IDLE;
        int shown;     // symbol in the middle row while idle
        boolean settled = true;
        double pos;    // continuous index; settled positions are integers
        /**
         * Free-run origin: the time and position the spin-up curve starts from. Easing reuses p0
         * as its own start position.
         */
        double t0, p0;           // free phase origin
        /**
         * Ease parameters: start time, length, distance to the target index and the speed at the
         * start. dist below zero means not yet resolved.
         */
        double easeStart, easeTime, dist, v0;
        /**
         * Symbol to stop on, or -1 while free-running.
         */
        int target = -1;
        /**
         * Keeps the stop sounds to once per stop.
         */
        boolean clicked;

        Reel(int[] strip, int index, int symbol) {
            this.strip = strip;
            this.index = index;
            this.shown = symbol;
            // The strips hold each symbol once, so the start position is the index of that symbol
            // on this reel's strip.
            this.pos = indexOf(symbol);
        }

        int indexOf(int symbol) {
            for (int i = 0; i < strip.length; i++) {
                if (strip[i] == symbol) return i;
            }
            return 0;  // unknown symbol: first slot
        }

        /**
         * p0 takes the current position so a restart continues from the frozen position without a
         * jump.
         */
        void free(double t) {
            p0 = pos;   // continue from the frozen position
            t0 = t;
            state = FREE;
            settled = false;
            target = -1;
        }

        // Speed ramps to SPEED over SPIN_UP s; position given by ease-in then linear.
        double freePos(double t) {
            double d = Math.max(0, t - t0);
            // Quadratic during spin-up, then linear at 20 rows/s. Both branches give 2 rows at
            // d=0.2 s, so the curve is continuous; at d=1 s it gives 18 rows.
            return p0 + SPEED * (d < SPIN_UP ? d * d / (2 * SPIN_UP) : d - SPIN_UP / 2);
        }

        /**
         * Derivative of freePos: linear ramp up to SPEED over SPIN_UP.
         */
        double freeSpeed(double t) {
            double d = Math.max(0, t - t0);
            return SPEED * Math.min(1, d / SPIN_UP);
        }

        void stopAt(int symbol, double start, double time) {
            // An idle reel ignores stop requests, so stopAll only affects reels that are spinning.
            if (state == IDLE) return;
            target = symbol;
            easeStart = start;
            easeTime = time;
            state = EASE;
            dist = -1;  // resolve once the free run has revealed the start speed
        }

        /**
         * Called once per frame from render; FREE follows freePos, EASE resolves its target on
         * first use, then eases and settles.
         */
        void update(double t) {
            switch (state) {
                case FREE -> pos = freePos(t);
                case EASE -> {
                    // Until easeStart the reel keeps free-running, so a stop set early does not
                    // cut the minimum run short.
                    if (dist < 0) {
                        if (t < easeStart) {
                            pos = freePos(t);
                            return;
                        }
                        // Start position and speed are taken from the free-run curve at easeStart,
                        // not from the current frame, so the hand-off is smooth even if a frame
                        // lands late.
                        p0 = freePos(easeStart);
                        v0 = freeSpeed(easeStart);
                        // With end speed zero, the cubic below never runs backward if dist is at
                        // least v0*easeTime/3. Example: 20 rows/s over 0.85 s needs at least 5.67
                        // rows.
                        double min = p0 + v0 * easeTime / 3;
                        // Every strip contains all 11 symbols, so the forward search for target
                        // moves at most 10 further indices.
                        int ti = Mth.ceil(min);
                        while (strip[Math.floorMod(ti, strip.length)] != target) ti++;
                        // dist is measured from the fractional start to the integer index, so the
                        // reel ends exactly on a row.
                        dist = ti - p0;
                        clicked = false;
                    }
                    // u runs from 0 to 1 across the ease.
                    double u = (t - easeStart) / easeTime;
                    if (u < 1) {
                        // Cubic Hermite: starts at the free speed, ends at rest on the target.
                        double u2 = u * u, u3 = u2 * u;
                        // At u=0 this gives position p0 and speed v0; at u=1 it gives p0+dist with
                        // zero speed.
                        pos = p0 + (-2 * u3 + 3 * u2) * dist + (u3 - 2 * u2 + u) * v0 * easeTime;
                        return;
                    }
                    // Sounds fire once when the ease ends; higher reels click at slightly higher
                    // pitch.
                    if (!clicked) {
                        clicked = true;
                        play(SoundEvents.LEVER_CLICK, 0.9F + 0.1F * index, 0.5F);
                        play(SoundEvents.NOTE_BLOCK_HAT.value(), 0.8F, 0.35F);
                    }
                    // Settle: a damped lurch past the win line and back.
                    double s = t - easeStart - easeTime;
                    // Ease end position, unwrapped; the lurch swings about it and returns to it
                    // when f reaches 1.
                    double end = p0 + dist;
                    if (s < SETTLE) {
                        double f = s / SETTLE;
                        // Overshoot peaks a few hundredths of a row, then dies out over SETTLE
                        // seconds.
                        pos = end + 0.10 * Math.sin(Math.PI * f) * (1 - f);
                    } else {
                        // Settled: pos jumps back into 0..10 at the target's strip index. floorMod
                        // makes it look the same, and the next free run starts there.
                        shown = target;
                        pos = indexOf(shown);
                        state = IDLE;
                        settled = true;
                    }
                }
            }
        }
    }

    /**
     * Plays a non-positional UI sound; the arguments go to forUI as pitch, then volume.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
