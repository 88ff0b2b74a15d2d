/*
 * Runs one arcade game on a screen. The screen owns a fresh game instance, the context shared with
 * it and the cabinet's position, and moves the game through title, playing, paused and over
 * states. Each render call first spends the elapsed time in fixed sixty-per-second ticks, then
 * checks whether to close, lays out the scaled game area, draws the cabinet, and draws the game
 * and its state's card through a canvas clipped to that area. Key presses go through the versus
 * handling first and then through the per-state handling. A second state, vs, adds two-player
 * play: server messages arrive in versus(), the host ticks the game and sends snapshots, and the
 * guest ticks only its guest side and sends input masks.
 */
package com.melmelix.client.arcade;

import com.melmelix.knowhere.arcade.ArcadeCabinetBlock;
import com.melmelix.network.ArcadeVersusPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * The cabinet's screen: the cabinet frame, the game drawn scaled inside it,
 * and the title / paused / game-over cards that every game shares.
 *
 * The loop steps the game at a fixed sixty ticks a second, whatever the
 * frame rate.
 */
public class ArcadeScreen extends Screen {

    /**
     * setState resets stateFrame on every change, so the card timers count from when a state was
     * entered.
     */
    private enum State { TITLE, PLAYING, PAUSED, OVER }

    /**
     * Each tick subtracts this from acc, and PLAYING renders with acc / STEP as the fraction of
     * the next tick already elapsed.
     */
    private static final double STEP = 1.0 / 60.0;

    private final ArcadeGames.Entry entry;
    private final ArcadeGame game;
    /**
     * This one context is passed to every game call and carries the versus flags, the opponent and
     * the cabinet position. It lives as long as the screen does.
     */
    private final ArcadeContext ctx;
    private final BlockPos cabinet;

    private State state = State.TITLE;
    /**
     * Screen.init runs again on every resize, so this flag keeps the game from being initialised,
     * and possibly restarted, more than once.
     */
    private boolean initialised;

    /**
     * A value of -1 means there is no previous frame, so the next advance uses dt 0. It is reset
     * after unpausing and at match start, so waiting time never turns into ticks.
     */
    private long lastNanos = -1;
    /**
     * Seconds not yet spent on ticks, carried from frame to frame.
     */
    private double acc;

    /**
     * frame counts sixty-per-second frames since opening and drives the blinking and the bulbs.
     * stateFrame counts them since the last setState and gates the 45-frame delay on the over
     * cards.
     */
    private long frame;
    private long stateFrame;

    /**
     * Counts render calls so the cabinet check runs on every 20th call.
     */
    private long renders;

    /**
     * Both are captured in endGame and read by the over card.
     */
    private int finalScore;
    private boolean newHigh;

    /**
     * The factory builds a new game for each screen. game.init waits until init(), when the screen
     * is set up.
     */
    public ArcadeScreen(ArcadeGames.Entry entry, BlockPos cabinet) {
        super(entry.title());
        this.entry = entry;
        this.cabinet = cabinet;
        this.game = entry.factory().get();
        this.ctx = new ArcadeContext(entry.id());
        this.ctx.cabinet = cabinet;
    }

    public String gameId() {
        return entry.id();
    }

    @Override
    protected void init() {
        if (!initialised) {
            initialised = true;
            game.init(ctx);
            // Games that draw their own title skip the shared title card and start straight away.
            if (game.ownTitle()) startGame();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game world running while the cabinet is open.
        return false;
    }

    private void setState(State next) {
        state = next;
        stateFrame = 0;
    }

    private void startGame() {
        // Starting always leaves versus mode and releases held keys first, so no key held before
        // the restart leaks into the new game.
        ctx.versus = ctx.versusHost = false;
        ctx.releaseAll();
        ctx.resetTicks();
        ctx.music().stop();
        jingles.stop();
        game.start(ctx);
        // acc is cleared so time left over from before the start cannot tick the new game at once.
        acc = 0;
        newHigh = false;
        setState(State.PLAYING);
        ctx.sendEvent("start", 0);
    }

    private void endGame() {
        finalScore = game.score();
        // Because of the short circuit, a score of 0 is never submitted and never counts as a new
        // high.
        newHigh = finalScore > 0 && ArcadeScores.submit(entry.id(), finalScore);
        ctx.music().stop();
        ctx.releaseAll();
        jingles.play(newHigh ? HIGH_JINGLE : OVER_JINGLE);
        setState(State.OVER);
        ctx.sendEvent("game_over", finalScore);
    }

    /**
     * Each branch acts only from its matching state, so a repeated pause(true) or a resume outside
     * PAUSED does nothing.
     */
    private void pause(boolean on) {
        if (on && state == State.PLAYING) {
            setState(State.PAUSED);
            ctx.releaseAll();
            game.paused(ctx, true);
            blip(72);
        } else if (!on && state == State.PAUSED) {
            setState(State.PLAYING);
            ctx.releaseAll();
            // advance keeps updating lastNanos while paused, and this reset makes the first frame
            // after resuming step nothing.
            lastNanos = -1;
            game.paused(ctx, false);
            blip(79);
        }
    }

    private static void blip(int note) {
        Chiptune.note(Chiptune.Inst.PLING, note, 0.5F);
    }

    /**
     * once() makes the jingle play a single time instead of looping.
     */
    private static final Chiptune.Song OVER_JINGLE = new Chiptune.Song(150, 2)
            .track(Chiptune.Inst.BIT, 0.6F, "G4 F#4 F4 E4 Eb4 D4 C#4:2 C4:4")
            .once();

    private static final Chiptune.Song HIGH_JINGLE = new Chiptune.Song(160, 2)
            .track(Chiptune.Inst.BIT, 0.6F, "C5 E5 G5 C5 E5 G5 C6:4")
            .track(Chiptune.Inst.BELL, 0.4F, "R:6 C6:4")
            .once();

    /** Plays the jingles on the cards. */
    private final Chiptune.Player jingles = new Chiptune.Player();

    /**
     * Enter, keypad Enter and Space all count as confirm. The method always returns true, so no
     * key reaches the default Screen handling, including its own Escape close.
     */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        boolean confirm = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                || key == GLFW.GLFW_KEY_SPACE;
        if (vsKey(key, confirm)) return true;
        switch (state) {
            case TITLE -> {
                if (key == GLFW.GLFW_KEY_ESCAPE) onClose();
                else if (confirm) startGame();
                else if (game instanceof ArcadeVersusGame
                        && (key == GLFW.GLFW_KEY_2 || key == GLFW.GLFW_KEY_KP_2)) {
                    // Enters the lobby locally and tells the server with op 1. From then on, vsKey
                    // takes every key until vs is back to NONE.
                    vs = Vs.LOBBY;
                    vsSend(1, 0);
                    blip(76);
                }
            }
            case PLAYING -> {
                // P goes to a game that is typing; otherwise it pauses.
                if (key == GLFW.GLFW_KEY_ESCAPE && game.inMenu()) {
                    ArcadeScores.submit(entry.id(), game.score());
                    onClose();
                }
                else if (key == GLFW.GLFW_KEY_ESCAPE || (key == GLFW.GLFW_KEY_P
                        && !game.typing())) pause(true);
                else {
                    // The held state is recorded in the context before the game sees the press.
                    ctx.keyDown(key);
                    game.keyPressed(ctx, key, mods);
                }
            }
            case PAUSED -> {
                if (key == GLFW.GLFW_KEY_Q) {
                    ArcadeScores.submit(entry.id(), game.score());
                    onClose();
                }
                else if (key == GLFW.GLFW_KEY_R) startGame();
                else if (confirm || key == GLFW.GLFW_KEY_P || key == GLFW.GLFW_KEY_ESCAPE)
                    pause(false);
            }
            case OVER -> {
                // The 45-frame wait, about three quarters of a second, keeps a confirm press made
                // right at game over from skipping the card.
                if (key == GLFW.GLFW_KEY_ESCAPE) onClose();
                else if (confirm && stateFrame > 45) startGame();
            }
        }
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        // Releases are recorded in every state, so a key let go while paused or on a card does not
        // stay held.
        ctx.keyUp(key);
        return true;
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        // Typed characters reach the game only while it is playing. Otherwise they are left to the
        // default handling.
        if (state == State.PLAYING) return game.charTyped(ctx, ch);
        return false;
    }

    @Override
    public void removed() {
        // Any open lobby, challenge or match is left with op 2 before the close event goes out.
        // Sound stops and the game is disposed before the base class cleans up.
        if (vs != Vs.NONE) vsSend(2, 0);
        ctx.sendEvent("close", 0);
        ctx.music().stop();
        jingles.stop();
        game.dispose();
        super.removed();
    }

    /**
     * Step the game by the time that passed since the last frame, in fixed
     * ticks, so the game neither cares about the frame rate nor drifts.
     */
    private void advance() {
        long now = System.nanoTime();
        // dt is capped at 0.1 s. For example, a 250 ms stall becomes 0.1 s, which is six ticks'
        // worth, but the loop below runs five and then drops the rest.
        double dt = lastNanos < 0 ? 0 : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;

        // Losing window focus pauses a single-player game but never a match.
        if (state == State.PLAYING && minecraft != null && !minecraft.isWindowActive()
                && !inMatch()) pause(true);

        if (state == State.PLAYING && inMatch()) vsAdvance(dt);
        else if (state == State.PLAYING && (vs == Vs.LOBBY || vs == Vs.SENT)) acc = 0;
        else if (state == State.PLAYING) {
            acc += dt;
            int tick = 0;
            // At most five ticks run per frame. The loop stops as soon as the game reports it is
            // over, so no tick runs after endGame.
            while (acc >= STEP && tick < 5) {
                ctx.beginTick();
                game.tick(ctx);
                ctx.endTick();
                acc -= STEP;
                tick++;
                if (game.isOver()) { endGame(); break; }
            }
            // Once the cap is hit, the backlog is dropped rather than caught up later, which would
            // make the game run fast.
            if (tick == 5) acc = 0;
            ctx.music().update(dt);
        } else {
            acc = 0;
        }
        jingles.update(dt);

        // This converts dt to whole sixty-per-second frames, with at least one per call. For
        // example, dt 1/30 adds 2, and dt 0 still adds 1.
        int whole = (int) Math.round(dt * 60.0);
        frame += Math.max(whole, 1);
        stateFrame += Math.max(whole, 1);
    }

    private boolean stillThere() {
        // A missing player or level counts as gone, which closes the screen.
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return false;
        double reach = 7.0;
        // Distances are compared squared: within 7 blocks of the cabinet block's centre, which is
        // 49 squared, and only while that block is still a cabinet.
        return minecraft.player.distanceToSqr(Vec3.atCenterOf(cabinet)) <= reach * reach
                && minecraft.level.getBlockState(cabinet).getBlock() instanceof ArcadeCabinetBlock;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Replaces the default screen background with one opaque fill over the whole window.
        g.fill(0, 0, width, height, 0xFF07060C);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        advance();
        // The game can ask to close through the context. Its score is submitted first.
        if (ctx.closeRequested()) { ArcadeScores.submit(entry.id(), game.score()); onClose(); return; }
        // Nothing reports the cabinet being broken or the player walking
        // away, so check every 20 frames and close with it.
        if (++renders % 20 == 0 && !stillThere()) { onClose(); return; }
        renderBackground(g, mouseX, mouseY, partial);

        int gw = game.width();
        int gh = game.height();
        double guiScale = minecraft.getWindow().getGuiScale();
        ArcadeFit.Fit foot = footer(guiScale);
        // Room at the top for the marquee.
        int top = 30;
        // The footer's reserved height is its wrapped height plus 6, and never less than 20.
        int bottom = Math.max(20, (int) Math.ceil(foot.height()) + 6);
        // fit is the largest scale at which the game's own resolution fits the width minus 40 and
        // the height left between the marquee, the footer and a 20 margin.
        float fit = Math.min((float) (width - 40) / gw, (float) (height - top - bottom - 20) / gh);
        // Snap to whole screen pixels so the edges stay sharp.
        float scale = (float) (Math.floor(fit * guiScale) / guiScale);
        // When the snapped scale floors to 0, for a fit below one screen pixel, the unsnapped fit
        // is used, but never less than 0.1.
        if (scale <= 0) scale = Math.max(0.1f, fit);

        int sw = Math.round(gw * scale);
        int sh = Math.round(gh * scale);
        int sx = (width - sw) / 2;
        // The game is centred in the space between the marquee and the footer, and never placed
        // above top.
        int sy = top + Math.max(0, (height - top - bottom - sh) / 2);
        // Kept so the mouse handlers can map window coordinates back to game units.
        gridX = sx;
        gridY = sy;
        gridScale = scale;

        drawCabinet(g, sx, sy, sw, sh, foot);

        // The scissor clips everything the game draws to its screen rectangle. The pose lets the
        // game draw in its own units from 0,0.
        g.enableScissor(sx, sy, sx + sw, sy + sh);
        g.pose().pushPose();
        g.pose().translate(sx, sy, 0.0F);
        g.pose().scale(scale, scale, 1.0F);

        ArcadeCanvas c = new ArcadeCanvas(g, font, gw, gh);
        c.rect(0, 0, gw, gh, 0xFF000000);
        switch (state) {
            // The attract plays behind the plaque, so a cabinet is never dark.
            case TITLE -> { game.renderAttract(c, frame); titleCard(c); }
            // The fraction of the next tick already elapsed, capped at 1, lets the game
            // interpolate between ticks.
            case PLAYING -> game.render(c, (float) Math.min(1.0, acc / STEP));
            case PAUSED -> { game.render(c, 0); pauseCard(c); }
            case OVER -> {
                game.render(c, 0);
                if (vsResult()) vsOverCard(c);
                else overCard(c);
            }
        }
        // The versus cards and the note strip go over any state's picture, and the CRT overlay
        // goes over everything.
        vsCards(c);
        crt(c);

        g.pose().popPose();
        g.disableScissor();
    }

    private int gridX;
    private int gridY;
    private float gridScale = 1f;

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks outside PLAYING go to the default handling.
        if (state != State.PLAYING || gridScale <= 0) return super.mouseClicked(mx, my, button);
        // For example, with gridX 100 and scale 2, a click at x 140 reaches the game as x 20.
        return game.mouseClicked(ctx, (mx - gridX) / gridScale, (my - gridY) / gridScale, button);
    }

    /** Forwarded. Hover-only games otherwise never see the pointer move. */
    public void mouseMoved(double mx, double my) {
        // Nothing is forwarded outside PLAYING.
        if (state == State.PLAYING && gridScale > 0)
            game.mouseMoved(ctx, (mx - gridX) / gridScale, (my - gridY) / gridScale);
    }


    /**
     * The wrapped footer is cached under a key built from the window size, the gui scale and the
     * text. It is only rewrapped when one of these changes.
     */
    private ArcadeFit.Fit footFit;
    private String footKey = "";

    private ArcadeFit.Fit footer(double guiScale) {
        // The translated footer includes this game's controls text.
        String text = Component.translatable("gui.melmelix.arcade.footer",
                entry.controls()).getString();
        String key = width + "x" + height + "@" + guiScale + ":" + text;
        if (footFit == null || !key.equals(footKey)) {
            footFit = ArcadeFit.wrap(text, font::width, width - 8,
                    Math.max(9f, height / 5f), 3, guiScale);
            footKey = key;
        }
        return footFit;
    }

    /**
     * Draws the cabinet around the game: the body, the bezel and glow, the
     * marquee with the game's name, the controls footer and the high score
     * to the side.
     */
    private void drawCabinet(GuiGraphics g, int sx, int sy, int sw, int sh, ArcadeFit.Fit foot) {
        // trim colours the rims and frames, and marquee colours the sign and the glow.
        int trim = entry.trim();
        int marquee = entry.marquee();
        int bodyL = 12;
        int bodyR = 12;
        // The body reaches 12 units past the game area on each side.
        int bx0 = sx - bodyL, bx1 = sx + sw + bodyR;

        // The body: a trim rim around a dark box.
        g.fill(bx0 - 2, sy - 12, bx1 + 2, sy + sh + 12, trim);
        g.fill(bx0, sy - 10, bx1, sy + sh + 10, 0xFF15131C);
        // The bezel: thick and dark so the black inside does not read as
        // empty daylight.
        g.fill(sx - 4, sy - 4, sx + sw + 4, sy + sh + 4, 0xFF050508);
        // The glow that says the thing is on.
        g.fill(sx - 2, sy - 2, sx + sw + 2, sy + sh + 2, 0x30000000 | (marquee & 0xFFFFFF));

        // The marquee: the game's name on its own light.
        int mTop = 4, mBot = sy - 14;
        // The marquee is drawn only when at least 12 units remain between the window top and 14
        // units above the game.
        if (mBot - mTop >= 12) {
            g.fill(bx0 - 2, mTop, bx1 + 2, mBot, trim);
            g.fill(bx0, mTop + 2, bx1, mBot - 2, darker(marquee, 0.35f));
            // Bulbs along both edges, chasing a touch.
            for (int xx = bx0 + 4, i = 0; xx < bx1 - 4; xx += 8, i++) {
                // Bulbs are 8 units apart, and every third one is lit. The lit set moves one bulb
                // every 6 frames: at frame 0, bulbs 0, 3 and 6 are lit, and at frame 6, bulbs 1, 4
                // and 7.
                boolean lit = Math.floorMod(i - frame / 6, 3) == 0;
                int bulb = lit ? 0xFFFFF3B0 : 0xFF5A4A2A;
                g.fill(xx, mTop + 3, xx + 2, mTop + 5, bulb);
                g.fill(xx, mBot - 5, xx + 2, mBot - 3, bulb);
            }
            String title = entry.title().getString().toUpperCase(java.util.Locale.ROOT);
            // One line, big and centred: a marquee is a sign, not body copy.
            float ts = ArcadeFit.scaleToFit(font.width(title) + 1, (bx1 - bx0) - 12,
                    Math.min(2f, (float) (mBot - mTop - 6) / 9f));
            g.pose().pushPose();
            // The title is centred on the window's width and on the marquee's vertical middle.
            g.pose().translate((width - font.width(title) * ts) / 2f,
                    (mTop + mBot) / 2f - 4f * ts, 0.0F);
            g.pose().scale(ts, ts, 1.0F);
            // A darker copy offset by one unit is drawn first as a shadow.
            g.drawString(font, title, 1, 1, darker(marquee, 0.25f), false);
            g.drawString(font, title, 0, 0, marquee, false);
            g.pose().popPose();
        }

        // The controls footer under the screen.
        float deckY = Math.min(sy + sh + 13, height - 1 - foot.height());
        ArcadeFit.draw(g, font, foot, width / 2f, Math.max(0, deckY), 0xFF9A96A8, true);

        // The high score to the side, when there is room.
        if (bx0 > 64) {
            float cxS = bx0 / 2f;
            float maxH = bx0 - 8;
            ArcadeFit.drawLine(g, font, Component.translatable(
                    "gui.melmelix.arcade.high_score").getString(),
                    cxS, sy + 8, maxH, 1.0f, trim, true);
            // %06d pads with zeros, so 420 shows as 000420.
            ArcadeFit.drawLine(g, font, String.format(java.util.Locale.ROOT, "%06d",
                    ArcadeScores.high(entry.id())), cxS, sy + 20, maxH, 1.0f,
                    0xFFFFFFFF, true);
        }
    }

    /**
     * Scales each colour channel by f and forces full alpha. For example, a channel of 0x80 at
     * 0.25 becomes 0x20.
     */
    private static int darker(int argb, float f) {
        int rr = (int) (((argb >> 16) & 0xFF) * f);
        int gg = (int) (((argb >> 8) & 0xFF) * f);
        int bb = (int) ((argb & 0xFF) * f);
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Scanlines, edge shading and rounded corners over the game, drawn in
     * one batch. On low perf the edge shading is skipped.
     */
    private void crt(ArcadeCanvas c) {
        int w = c.width, h = c.height;
        c.batch(() -> {
            // Darkens every other row, starting at row 1.
            for (int y = 1; y < h; y += 2) c.rect(0, y, w, 1, 0x26000000);
            if (!com.melmelix.client.LowPerf.on()) {
                c.g.fillGradient(0, 0, w, 14, 0x48000000, 0x00000000);
                c.g.fillGradient(0, h - 14, w, h, 0x00000000, 0x48000000);
                c.rect(0, 0, 3, h, 0x28000000);
                c.rect(w - 3, 0, 3, h, 0x28000000);
            }
            // Row r of each corner is blacked out for rounding[r] pixels, 4, 2, 1 and 1 from the
            // edge inward, which cuts a stepped curve.
            int[] rounding = {4, 2, 1, 1};
            for (int r = 0; r < rounding.length; r++) {
                c.rect(0, r, rounding[r], 1, 0xFF000000);
                c.rect(w - rounding[r], r, rounding[r], 1, 0xFF000000);
                c.rect(0, h - 1 - r, rounding[r], 1, 0xFF000000);
                c.rect(w - rounding[r], h - 1 - r, rounding[r], 1, 0xFF000000);
            }
        });
    }

    private void panel(ArcadeCanvas c, int y0, int y1) {
        // The panel is inset 12 units on each side, with a translucent fill framed in the trim
        // colour.
        c.rect(12, y0, c.width - 24, y1 - y0, 0xD0000000);
        c.frame(12, y0, c.width - 24, y1 - y0, entry.trim());
    }

    private static String tr(String key, Object... args) {
        // Uppercasing with Locale.ROOT keeps the result the same whatever the system locale.
        return Component.translatable("gui.melmelix.arcade." + key, args)
                .getString().toUpperCase(java.util.Locale.ROOT);
    }

    private void titleCard(ArcadeCanvas c) {
        int cx = c.width / 2;
        int y = c.height / 2 - 44;
        panel(c, y - 8, y + 92);
        c.textBig(this.entry.title().getString().toUpperCase(java.util.Locale.ROOT), cx, y, this.entry.marquee(), 2);
        c.textCentered(tr("high_score") + "  " + String.format(java.util.Locale.ROOT, "%06d", ArcadeScores.high(this.entry.id())), cx, y + 28, 0xFFFFFFFF);
        // Blinks 30 frames on and 30 off.
        if ((frame / 30) % 2 == 0) c.textCentered(tr("press_start"), cx, y + 46, 0xFFFFE070);
        // Only versus games advertise two players, matching the 2 key above.
        c.textCentered(tr(game instanceof ArcadeVersusGame ? "vs_two_player" : "free_play"), cx, y + 62,
                game instanceof ArcadeVersusGame ? 0xFF8AD0FF : 0xFF8A86A0);
        c.textCentered(tr("esc_quit"), cx, y + 76, 0xFF8A86A0);
    }

    private void pauseCard(ArcadeCanvas c) {
        int cx = c.width / 2;
        int y = c.height / 2 - 34;
        panel(c, y - 8, y + 70);
        c.textBig(tr("paused"), cx, y, 0xFFFFFFFF, 2);
        c.textCentered(tr("resume"), cx, y + 26, 0xFFFFE070);
        c.textCentered(tr("restart"), cx, y + 40, 0xFFD0D0E0);
        c.textCentered(tr("quit"), cx, y + 54, 0xFFD0D0E0);
    }

    private void overCard(ArcadeCanvas c) {
        int cx = c.width / 2;
        int y = c.height / 2 - 44;
        panel(c, y - 8, y + 96);
        // Any over title other than "game_over" is drawn in green as a win. "game_over" is drawn
        // in red.
        boolean won = !"game_over".equals(game.overTitle());
        c.textBig(tr(game.overTitle()), cx, y, won ? 0xFF5CFF6A : 0xFFFF5050, 2);
        c.textCentered(tr("score") + "  " + String.format(java.util.Locale.ROOT, "%06d", finalScore), cx, y + 26, 0xFFFFFFFF);
        if (newHigh) {
            // A new high blinks faster, 15 frames on and 15 off. Otherwise the stored high score
            // is shown.
            if ((frame / 15) % 2 == 0) c.textCentered(tr("new_high"), cx, y + 40, 0xFFFFD040);
        } else {
            c.textCentered(tr("high_score") + "  " + String.format(java.util.Locale.ROOT, "%06d", ArcadeScores.high(entry.id())), cx, y + 40, 0xFFB0B0C0);
        }
        // The prompt appears only once a confirm press is accepted, after the same 45-frame wait
        // as in keyPressed.
        if (stateFrame > 45) c.textCentered(tr("again"), cx, y + 60, 0xFFFFE070);
        c.textCentered(tr("esc_quit"), cx, y + 76, 0xFF8A86A0);
    }

    // --- two players ------------------------------------------------------
    //
    // The host runs the game and sends snapshots of its state. The guest runs
    // only its guest tick: it sends its input and draws the snapshots it
    // receives.

    private enum Vs { NONE, LOBBY, SENT, ASKED, HOST, GUEST }

    /**
     * LOBBY waits for a second player, SENT waits on a challenge this side made, ASKED holds a
     * challenge received, and HOST and GUEST are the two ends of a running match.
     */
    private Vs vs = Vs.NONE;
    private String vsName = "";
    private String vsNote = "";
    /**
     * The frame number until which the note strip stays up.
     */
    private long vsNoteUntil;

    /** -1 draw, 0 host, 1 guest, once the match is over. */
    private int vsWinner = -1;
    /**
     * Sent means this side asked for a rematch. Asked means the other side did. Both are cleared
     * when a match starts or ends.
     */
    private boolean vsRematchSent;
    private boolean vsRematchAsked;

    /** Ticks run as host, and the last input sent as guest. */
    private int vsTicks;
    /**
     * Reset at match start. The guest compares each tick's input with it to decide whether to
     * send.
     */
    private int lastInput = -1;

    private boolean inMatch() {
        return vs == Vs.HOST || vs == Vs.GUEST;
    }

    /** The versus result card replaces the score card during a match. */
    private boolean vsResult() {
        return inMatch();
    }

    private int mySide() {
        return vs == Vs.GUEST ? 1 : 0;
    }

    private void vsSend(int op, int value) {
        // Silently does nothing when there is no connection. Every message from here carries the
        // game id and an empty text.
        if (minecraft == null || minecraft.getConnection() == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                ArcadeVersusPayload.of(op, entry.id(), value, ""));
    }

    private void note(String key) {
        vsNote = tr(key);
        // The note stays up for 200 frames, about 3.3 s.
        vsNoteUntil = frame + 200;
    }

    /** Everything the server sends back for this cabinet. */
    void versus(ArcadeVersusPayload msg) {
        // Games without versus support ignore every server message.
        if (!(this.game instanceof ArcadeVersusGame vg)) return;
        switch (msg.kind()) {
            case 20 -> {
                // Challenged: decline when already busy.
                if (inMatch() || vs == Vs.LOBBY) {
                    vsSend(4, 0);
                    return;
                }
                vs = Vs.ASKED;
                vsName = msg.text();
                if (this.state == State.PLAYING) pause(true);
                blip(84);
            }
            case 21 -> {
                // Value 1 opens this side's lobby, and any other value marks a challenge as sent.
                vs = msg.value() == 1 ? Vs.LOBBY : Vs.SENT;
                vsName = msg.text();
                if (this.state == State.PLAYING) pause(true);
            }
            case 23 -> {
                // The lobby or match ended from the other side.
                boolean wasMatch = inMatch();
                vs = Vs.NONE;
                this.ctx.versus = this.ctx.versusHost = false;
                this.ctx.releaseAll();
                note(msg.value() == 1 ? "vs_declined"
                        : msg.value() == 2 ? "vs_cancelled" : "vs_left");
                // Only an ended match returns to the title. A closed lobby or challenge leaves the
                // state alone.
                if (wasMatch) { this.ctx.music().stop(); setState(State.TITLE); }
            }
            case 22 -> {
                // A match start resets every per-match field, drops queued sounds and clears the
                // timing, so neither side starts with leftovers from earlier play.
                boolean host = msg.value() == 1;
                vs = host ? Vs.HOST : Vs.GUEST;
                vsName = msg.text();
                this.ctx.versus = true;
                this.ctx.versusHost = host;
                this.ctx.opponent = msg.text();
                this.ctx.releaseAll();
                this.ctx.resetTicks();
                this.ctx.drainSfx();
                this.ctx.music().stop();
                this.jingles.stop();
                vsWinner = -1;
                vsRematchAsked = false;
                vsRematchSent = false;
                vsTicks = 0;
                lastInput = -1;
                acc = 0;
                lastNanos = -1;
                if (host) vg.startVersus(this.ctx); else vg.guestStart(this.ctx);
                setState(State.PLAYING);
                Chiptune.note(Chiptune.Inst.BELL, 79, 0.6F);
            }
            case 5 -> {
                // Only the host listens to the other player's input.
                if (vs == Vs.HOST) this.ctx.remoteInput(msg.value());
            }
            case 6 -> {
                // Snapshots are ignored unless this side is the guest and still playing, for
                // example on the over card.
                if (vs != Vs.GUEST || state != State.PLAYING) break;
                // The layout mirrors vsSnapshot: a count byte, then per sound an instrument byte,
                // a note short and a volume byte read as a percent, then the game state.
                try (java.io.DataInputStream in = new java.io.DataInputStream(
                        new java.io.ByteArrayInputStream(msg.data()))) {
                    // The sounds the host played, then the game state.
                    int sounds = in.readUnsignedByte();
                    Chiptune.Inst[] insts = Chiptune.Inst.values();
                    for (int i = 0; i < sounds; i++) {
                        int inst = in.readUnsignedByte();
                        int note = in.readShort();
                        int vol = in.readUnsignedByte();
                        // An unknown instrument index is skipped, but its bytes are already read,
                        // so the state that follows stays in line.
                        if (inst < insts.length) this.ctx.sfx(insts[inst], note, vol / 100f);
                    }
                    vg.readState(this.ctx, in);
                } catch (java.io.IOException | RuntimeException bad) {}
            }
            case 7 -> {
                // The guest takes the winner from the host's message rather than working it out
                // itself.
                if (vs == Vs.GUEST) { vsWinner = msg.value(); vsOver(); }
            }
            case 24 -> {
                vsRematchAsked = true;
                vsName = msg.text();
                blip(84);
            }
            default -> {}
        }
    }

    private void vsOver() {
        this.ctx.music().stop();
        this.ctx.releaseAll();
        // A draw, -1, never equals side 0 or 1, so it gets the game-over jingle.
        this.jingles.play(vsWinner == mySide() ? HIGH_JINGLE : OVER_JINGLE);
        vsRematchAsked = false;
        vsRematchSent = false;
        setState(State.OVER);
    }

    private void vsLeave() {
        // Tells the server, then clears versus mode locally. Only a running match also stops the
        // sound and returns to the title.
        boolean wasMatch = inMatch();
        vsSend(2, 0);
        vs = Vs.NONE;
        this.ctx.versus = this.ctx.versusHost = false;
        this.ctx.releaseAll();
        if (wasMatch) {
            this.ctx.music().stop();
            this.jingles.stop();
            setState(State.TITLE);
        }
    }

    /**
     * The keys while a versus lobby, challenge or match is open. Returns true
     * when the key was handled here and must not reach the normal handling.
     */
    private boolean vsKey(int key, boolean confirm) {
        // Outside versus mode, every key goes to the normal handling.
        if (vs == Vs.NONE) return false;
        switch (vs) {
            case LOBBY, SENT -> {
                // Escape leaves the lobby.
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    vsLeave();
                    blip(67);
                }
                // While waiting, every key is swallowed so nothing reaches the paused or title
                // game.
                return true;
            }
            case ASKED -> {
                if (key == GLFW.GLFW_KEY_Y || confirm) {
                    // Accepting only sends op 3. vs stays ASKED until the server starts the match
                    // or ends the challenge.
                    vsSend(3, 0);
                    blip(79);
                } else if (key == GLFW.GLFW_KEY_N || key == GLFW.GLFW_KEY_ESCAPE) {
                    // Declining clears vs locally at once.
                    vsSend(4, 0);
                    vs = Vs.NONE;
                    blip(67);
                }
                return true;
            }
            case HOST, GUEST -> {}
        }
        // After a match, every key stays here. Escape leaves, and confirm after 45 frames sends op
        // 8 once.
        if (state == State.OVER) {
            // A rematch is asked for once.
            if (key == GLFW.GLFW_KEY_ESCAPE) vsLeave();
            else if (confirm && stateFrame > 45 && !vsRematchSent) {
                vsRematchSent = true;
                vsSend(8, 0);
                blip(79);
            }
            return true;
        }
        // Other states fall through to the normal per-state handling.
        if (state != State.PLAYING) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // A match cannot pause: escape leaves it.
            vsLeave();
            return true;
        }
        // The host feeds its own key to the game, with mods always 0. The guest only records it as
        // held, and vsAdvance sends it as part of the input mask.
        if (vs == Vs.HOST) {
            ctx.keyDown(key);
            game.keyPressed(ctx, key, 0);
        } else {
            ctx.keyDown(key);
        }
        return true;
    }

    private void vsAdvance(double dt) {
        // Uses the same fixed step, five-tick cap and backlog drop as advance.
        ArcadeVersusGame vg = (ArcadeVersusGame) game;
        acc += dt;
        int tick = 0;
        while (acc >= STEP && tick < 5) {
            ctx.beginTick();
            if (vs == Vs.HOST) {
                game.tick(ctx);
                vsTicks++;
                // The host sends a snapshot every second tick, 30 a second, and always on the
                // final tick.
                if (vsTicks % 2 == 0 || game.isOver()) vsSnapshot(vg);
            } else {
                vg.guestTick(ctx);
                // Held keys in the low byte, fresh presses above; sent when
                // the held keys change or anything was pressed.
                int input = ctx.heldMask() | (ctx.pressedMask() << 8);
                // For example, holding the same keys with no new press sends nothing, while any
                // fresh press is sent even if the held keys are unchanged.
                if (input != lastInput || ((input >> 8) != 0)) {
                    lastInput = input;
                    vsSend(5, input);
                }
            }
            ctx.endTick();
            acc -= STEP;
            tick++;
            // Only the host decides the end. It sends the winner with op 7, shows its own result
            // and stops ticking.
            if (vs == Vs.HOST && game.isOver()) {
                vsWinner = vg.winner();
                vsSend(7, vsWinner);
                vsOver();
                break;
            }
        }
        if (tick == 5) acc = 0;
        ctx.music().update(dt);
    }

    private void vsSnapshot(ArcadeVersusGame vg) {
        // Written in the order the guest's case 6 reads it.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(512);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            java.util.List<int[]> sounds = ctx.drainSfx();
            // At most 255 sounds fit the count byte, and any beyond that are not written into this
            // snapshot.
            int n = Math.min(255, sounds.size());
            out.writeByte(n);
            for (int i = 0; i < n; i++) {
                int[] s = sounds.get(i);
                out.writeByte(s[0]);
                out.writeShort(s[1]);
                // The volume byte is capped at 255.
                out.writeByte(Math.min(255, s[2]));
            }
            vg.writeState(out);
        } catch (java.io.IOException never) { return; }
        byte[] data = bytes.toByteArray();
        // Snapshots over 8192 bytes are not sent.
        if (data.length > 8192 || minecraft == null || minecraft.getConnection() == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ArcadeVersusPayload(
                6, entry.id(), 0, "", data));
    }

    private void vsCards(ArcadeCanvas c) {
        // These cards are drawn over whatever the state card shows.
        int cx = c.width / 2;
        int y = c.height / 2 - 34;
        switch (vs) {
            case LOBBY -> {
                panel(c, y - 8, y + 70);
                c.textBig(tr("vs_title"), cx, y, 0xFF8AD0FF, 2);
                if ((frame / 30) % 2 == 0) c.textCentered(tr("vs_waiting_p2"), cx, y + 26, 0xFFFFE070);
                c.textCentered(tr("vs_lobby_hint"), cx, y + 40, 0xFFD0D0E0);
                c.textCentered(tr("vs_cancel"), cx, y + 56, 0xFF8A86A0);
            }
            case SENT -> {
                panel(c, y - 8, y + 70);
                c.textBig(tr("vs_challenge_sent"), cx, y, 0xFF8AD0FF, 2);
                if ((frame / 30) % 2 == 0) c.textCentered(tr("vs_waiting_for", vsName), cx, y + 26, 0xFFFFE070);
                c.textCentered(tr("vs_cancel"), cx, y + 56, 0xFF8A86A0);
            }
            case ASKED -> {
                panel(c, y - 8, y + 70);
                c.textBig(vsName.toUpperCase(java.util.Locale.ROOT), cx, y, 0xFFFFE070, 2);
                c.textCentered(tr("vs_challenges"), cx, y + 24, 0xFFFFFFFF);
                if ((frame / 20) % 2 == 0) c.textCentered(tr("vs_accept"), cx, y + 42, 0xFF5CFF6A);
                c.textCentered(tr("vs_decline"), cx, y + 56, 0xFFD0D0E0);
            }
            default -> {}
        }
        // The note strip shows along the bottom until its frame deadline passes.
        if (frame < vsNoteUntil && !vsNote.isEmpty()) {
            c.rect(0, c.height - 22, c.width, 14, 0xC0000000);
            c.textCentered(vsNote, cx, c.height - 19, 0xFFFF9A60);
        }
    }

    private void vsOverCard(ArcadeCanvas c) {
        int cx = c.width / 2;
        int y = c.height / 2 - 44;
        panel(c, y - 8, y + 96);
        // A draw, -1, matches neither side, so win is false and the draw header is chosen first.
        boolean win = vsWinner == mySide();
        String head = vsWinner < 0 ? tr("vs_draw")
                : win ? tr("vs_you_win") : tr("vs_you_lose");
        c.textBig(head, cx, y, vsWinner < 0 ? 0xFFFFE070 : win ? 0xFF5CFF6A : 0xFFFF5050, 2);
        c.textCentered(tr("vs_against", vsName), cx, y + 26, 0xFFFFFFFF);
        // The other side's request is shown only until this side sends its own.
        if (vsRematchAsked && !vsRematchSent) {
            c.textCentered(tr("vs_rematch_ask", vsName), cx, y + 42, 0xFF8AD0FF);
        }
        // After 45 frames, the card shows a blinking wait once this side has asked, and the
        // rematch prompt otherwise.
        if (stateFrame > 45) {
            if (vsRematchSent) {
                if ((frame / 30) % 2 == 0) c.textCentered(tr("vs_rematch_wait"), cx, y + 60, 0xFFFFE070);
            } else {
                c.textCentered(tr("vs_rematch"), cx, y + 60, 0xFFFFE070);
            }
        }
        c.textCentered(tr("vs_leave"), cx, y + 76, 0xFF8A86A0);
    }
}
