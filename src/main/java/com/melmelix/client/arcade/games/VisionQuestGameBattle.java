/*
 * Runs one turn-based boss fight as a state machine. tick() advances a per-state counter t and a
 * global frame clock, updates the shared box easing, typing and debris, then dispatches on state;
 * render() reads the same fields to draw whatever that state shows. A player turn goes from the
 * menu to a sub-menu or the aim meter, then to result text or a damage number, then to Ultron's
 * spoken reply. The enemy turn shrinks the box and runs one bullet pattern for dur ticks while the
 * soul dodges, then grows the box back and returns to the menu. Talk actions set one-shot flags
 * that the next attack or enemy turn consumes, and the fight ends in a scripted defeat that
 * returns WON or a death screen that returns LOST.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Ultron's battle - Undertale-style turn fight. It owns its rounds, bullets,
 * movement, and which *Lines pool each event draws its line from -
 * {@link VisionQuestGame} just spawns it and reads tick()'s result
 * (-1 lost / 0 running / 1 won).
 */
final class VisionQuestGameBattle {

    /** tick() results. */
    static final int RUNNING = 0;
    static final int WON = 1;
    static final int LOST = -1;

    /**
     * Logical screen width; centre lines such as W / 2 and the bird's entry point W + 4 derive
     * from it.
     */
    private static final int W = 256;
    /**
     * Vision's HP cap; items heal up to it and the stats bar scales 42 px by hp / MAX_HP.
     */
    private static final int MAX_HP = 20;
    /**
     * Ultron's full HP; render scales the 60-px bar by shownUhp / ULTRON_HP, so 150 HP draws 30
     * px.
     */
    private static final int ULTRON_HP = 300;

    /** The battle box at rest; it shrinks around Vision's soul during enemy turns. */
    private static final int TX = 12, TY = 92, TW = 232, TH = 66;
    /**
     * Rows for Vision's stats and the four buttons, below the resting box, which ends at TY + TH =
     * 158.
     */
    private static final int STATS_Y = 164, BTN_Y = 180;

    // -- phases --
    private static final int S_INTRO = 0, S_MENU = 1, S_SUB = 2, S_AIM = 3,
        S_DAMAGE = 4, S_TEXT = 5, S_SAY = 6, S_RESIZE_IN = 7, S_ENEMY = 8,
        S_RESIZE_OUT = 9, S_DEFEAT = 10, S_DEAD = 11;

    // -- buttons and their SUB screens --
    private static final int SUB_ACT = 0, SUB_ITEM = 1, SUB_MERCY = 2;
    private static final String[] BUTTONS = {"FIGHT", "ACT", "ITEM", "MERCY"};
    private static final String[] BUTTON_ICONS =
        {"icon_fight", "icon_act", "icon_item", "icon_mercy"};
    private static final String[] ACTS =
        {"CHECK", "REASON", "REMIND", "RECALL THE STONE"};

    // -- attack patterns, in fixed order for the first turns; after that a
    // random pick that never repeats the gag --
    private static final int P_RAIN = 0, P_SPIKES = 1, P_RING = 2, P_GAG = 3,
        P_BLUEWALL = 4, P_LASER = 5;
    /**
     * Indexed by turn for the first six enemy turns, so the gag plays exactly once, on the fourth
     * turn.
     */
    private static final int[] ORDER =
        {P_RAIN, P_SPIKES, P_RING, P_GAG, P_BLUEWALL, P_LASER};

    // bullet shapes
    private static final int ORB = 0, BLUE = 1, SPIKE = 2, LASER_V = 3,
        LASER_H = 4;

    /**
     * One bullet. Orbs move by vx/vy until life runs out, spikes also use w and h as their hit
     * rectangle, and lasers stay put while counting down warn, then active.
     */
    private static final class Shot {
        int type, w, h, warn, active, life;
        float x, y, vx, vy;
    }

    /**
     * Moved and aged by updatePieces and drawn as size-by-size squares until life reaches zero.
     */
    private static final class Piece {     // debris particles
        float x, y, vx, vy;
        int life, colour, size;
    }

    private final Sprites.Sheet sheet;
    private final Random rnd = new Random();
    private final List<Shot> shots = new ArrayList<>();
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * A copy of the stock, so decrements here never change VisionQuestGameLines.ITEM_COUNT; index
     * i matches ITEM_HEAL, ITEM_TEXT and ITEM_NAMES.
     */
    private final int[] items = VisionQuestGameLines.ITEM_COUNT.clone();

    private int state = S_INTRO;
    private int t;             // ticks in the current state
    private int frame;         // global clock: animation + blink + type pacing
    private int hp = MAX_HP;   // Vision's HP
    /**
     * shownUhp lags behind uhp so the HP bar drains during S_DAMAGE instead of jumping.
     */
    private int uhp = ULTRON_HP, shownUhp = ULTRON_HP;
    private int button;        // FIGHT/ACT/ITEM/MERCY cursor
    private int subKind, subCursor;
    private int turn;          // enemy-turn count
    private int acts;          // talk actions used
    private int iframes;       // post-hit invulnerability ticks
    /**
     * pick is passed each counter post-incremented, so repeated uses walk that pool in order and
     * wrap around.
     */
    private int reasonN, remindN, recallN, spareN, hitN, itemN; // rotating pools
    /**
     * One-shot flags set by act(): calm and shortTurn are read and cleared in beginEnemyTurn, and
     * guardDown in hit().
     */
    private boolean calm, shortTurn, guardDown;
    /**
     * boxText is the message in the battle box and bubble is Ultron's speech; either may be null,
     * which hides it.
     */
    private String boxText, bubble;
    /**
     * Characters revealed so far in boxText and bubble; typing is complete once they reach the
     * string length.
     */
    private int typed, bubbleTyped;
    /**
     * Set when an action is confirmed: pendingText goes to the box in S_TEXT, and pendingReply
     * becomes the bubble in S_SAY.
     */
    private String pendingText, pendingReply;

    // battle box, interpolated toward tbx/tby/tbw/tbh each frame
    private int bx = TX, by = TY, bw = TW, bh = TH;
    /**
     * stepBox eases bx..bh toward these targets, and boxSettled compares the two sets to end the
     * resize phases.
     */
    private int tbx = TX, tby = TY, tbw = TW, tbh = TH;

    private int sx, sy;        // Vision's soul (centre)
    /**
     * sfy keeps the soul's exact height under gravity and svy its vertical speed; sy is the
     * rounded value used for hits and drawing.
     */
    private float sfy, svy;    // platforming vertical state
    private boolean moved;     // moved this frame (blue bullets only hurt while moving)
    private boolean heavy;     // gravity + jump this turn

    /**
     * aimX is the left edge of the 3-px aim cursor; damage -1 means no number is shown and 0 means
     * a miss.
     */
    private int aimX, damage = -1, damageColour;
    /**
     * pattern is the current attack and dur the enemy turn length in ticks; spawnN counts waves so
     * that spikes, walls and lasers alternate sides or axes.
     */
    private int pattern, dur, spawnN;
    private float speed = 1;   // scales interval and speed (reason dulls it)
    /**
     * Ticks of shake left for Ultron's sprite, set by hits and by the gag.
     */
    private int shake;
    /**
     * While set, Ultron shows his angry head and the attacking animation is held back.
     */
    private boolean angry;
    /**
     * Positions of the gag's bot and bird; they are drawn only while pattern is P_GAG.
     */
    private int botX, botY, birdX, birdY;
    private boolean botAlive, birdOn;

    /**
     * Starts in S_INTRO with typed at 0, so typeText reveals the opening line from the first tick.
     */
    VisionQuestGameBattle(Sprites.Sheet sheet) {
        this.sheet = sheet;
        boxText = "> Ultron fills the attic. The colour drains out of the house.";
    }

    /**
     * Vision's current HP, from 0 to MAX_HP.
     */
    int hp() { return hp; }

    // =========================================================== control

    private static boolean confirm(ArcadeContext ctx) {
        // A, C or START confirm; B cancels.
        return ctx.pressed(ArcadeContext.Btn.A)
            || ctx.pressed(ArcadeContext.Btn.C)
            || ctx.pressed(ArcadeContext.Btn.START);
    }

    private static boolean cancel(ArcadeContext ctx) {
        return ctx.pressed(ArcadeContext.Btn.B);
    }

    /**
     * Every phase change restarts t, so each state's timings (t >= 60, t == 250 and so on) count
     * from entry.
     */
    private void setState(int s) { state = s; t = 0; }

    /**
     * Resets typing so the new text appears from its first character; null hides the box text.
     */
    private void say(String text) {
        boxText = text;
        typed = 0;
    }

    private void bubble(String text) { bubble = text; bubbleTyped = 0; }

    /**
     * floorMod wraps any counter into the pool, so with three lines n = 4 picks index 1.
     */
    private static String pick(String[] lines, int n) {
        return lines[Math.floorMod(n, lines.length)];
    }

    // ============================================================== tick

    /** Advances one frame. Returns RUNNING, or the terminal battle result. */
    int tick(ArcadeContext ctx) {
        // t is reset by setState, but frame never resets and drives blinking, typing pace and
        // animation.
        t++;
        frame++;
        // Timers count down before the state runs, so a hit this tick starts a full 40-tick
        // i-frame window.
        if (iframes > 0) iframes--;
        if (shake > 0) shake--;
        // Box easing, typing and debris run in every state, so text keeps typing and pieces keep
        // falling during menus and endings.
        stepBox();
        typeText(ctx);
        updatePieces();

        switch (state) {
            // A confirm while the intro is still typing reveals all of it; only a confirm after it
            // is fully shown moves on to the menu.
            case S_INTRO -> { if (confirm(ctx) && typed >= boxText.length()) toMenu(ctx); else if (confirm(ctx)) typed = boxText.length(); }
            case S_MENU -> menu(ctx);
            case S_SUB -> sub(ctx);
            case S_AIM -> aim(ctx);
            case S_DAMAGE -> {
                // Every 4 ticks the shown HP drops by a third of the gap, at least 2: from 300
                // toward 250 it goes 284, 273, 265 and so on, clamped at uhp.
                if (t % 4 == 0 && shownUhp > uhp) {
                    shownUhp = Math.max(uhp, shownUhp - Math.max(2, (shownUhp - uhp) / 3));
                }
                // After 60 ticks the bar snaps to the real value, and a killing blow skips
                // Ultron's reply to start the defeat.
                if (t >= 60) {
                    damage = -1;
                    shownUhp = uhp;
                    if (uhp <= 0) { startDefeat(ctx); break; }
                    bubble(pendingReply);
                    setState(S_SAY);
                }
            }
            // Same two-press rule as the intro: the first press finishes the typing, the next
            // shows the reply bubble.
            case S_TEXT -> {
                if (confirm(ctx)) {
                    if (typed < boxText.length()) typed = boxText.length();
                    else { bubble(pendingReply); setState(S_SAY); }
                }
            }
            case S_SAY -> {
                // A null bubble counts as done, so the turn can go on without a reply.
                boolean done = bubble == null || bubbleTyped >= bubble.length();
                if (confirm(ctx) && !done) { bubbleTyped = bubble.length(); break; }
                // Once the reply is fully typed, it ends on confirm or after 150 ticks in this
                // state, and the enemy turn begins.
                if (done && (confirm(ctx) || t > 150)) { bubble = null; beginEnemyTurn(ctx); }
            }
            case S_RESIZE_IN -> { if (boxSettled()) setState(S_ENEMY); }
            case S_ENEMY -> {
                // enemy() returns true when t reaches dur; everything the turn created is dropped,
                // and the box is sent back to its resting rectangle.
                if (enemy(ctx)) {
                    shots.clear();
                    bubble = null;
                    angry = false;
                    heavy = false;
                    tbx = TX; tby = TY; tbw = TW; tbh = TH;
                    setState(S_RESIZE_OUT);
                }
                // Checked after the turn-end block, so a fatal hit on the last tick still leads to
                // S_DEAD and overrides S_RESIZE_OUT.
                if (hp <= 0) die(ctx);
            }
            case S_RESIZE_OUT -> { if (boxSettled()) toMenu(ctx); }
            case S_DEFEAT -> { return defeat(ctx); }
            // The death screen ends on its own after 150 ticks; a confirm counts only after 50.
            case S_DEAD -> { if (t > 150 || (t > 50 && confirm(ctx))) return LOST; }
            default -> { }
        }
        return RUNNING;
    }

    /** Types boxText and bubble into view, one character every other frame. */
    private void typeText(ArcadeContext ctx) {
        // Only even frames advance the text, so a 40-character line takes about 80 frames; a blip
        // plays on every third character.
        if (frame % 2 == 0 && boxText != null && typed < boxText.length()) {
            typed++;
            if (typed % 3 == 0) ctx.sfx(Chiptune.Inst.BIT, 79, 0.12f);
        }
        if (frame % 2 == 0 && bubble != null && bubbleTyped < bubble.length()) {
            bubbleTyped++;
            if (bubbleTyped % 3 == 0) ctx.sfx(Chiptune.Inst.BASS, 52, 0.3f);
        }
    }

    private void stepBox() {
        // The box moves only on even frames, 12 px per step: shrinking from 232 to 100 wide takes
        // 11 steps, about 22 frames.
        if (frame % 2 != 0) return;
        bx = stepTo(bx, tbx);
        by = stepTo(by, tby);
        bw = stepTo(bw, tbw);
        bh = stepTo(bh, tbh);
    }

    /**
     * Moves v up to 12 toward target without overshooting: 92 toward 105 gives 104, then 105.
     */
    private static int stepTo(int v, int target) {
        return v < target ? Math.min(target, v + 12)
            : (v > target ? Math.max(target, v - 12) : v);
    }

    private boolean boxSettled() {
        return bx == tbx && by == tby && bw == tbw && bh == tbh;
    }

    private void toMenu(ArcadeContext ctx) {
        // Below 90 HP the line is fixed; otherwise it is a random FLAVOUR entry, except on leaving
        // the intro, which always shows FLAVOUR[0].
        String f = uhp < 90 ? "> Ultron's voice has started to skip."
            : pick(VisionQuestGameLines.FLAVOUR,
                rnd.nextInt(VisionQuestGameLines.FLAVOUR.length));
        if (state == S_INTRO) f = VisionQuestGameLines.FLAVOUR[0];
        say(f);
        setState(S_MENU);
    }

    // =========================================================== menu

    private void menu(ArcadeContext ctx) {
        if (ctx.pressed(ArcadeContext.Btn.LEFT)) {
            // Adding 3 mod 4 steps left with wrap-around, so FIGHT (0) goes to MERCY (3).
            button = (button + 3) % 4;
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
        } else if (ctx.pressed(ArcadeContext.Btn.RIGHT)) {
            button = (button + 1) % 4;
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
        }
        if (!confirm(ctx)) return;
        ctx.sfx(Chiptune.Inst.PLING, 76, 0.4f);
        switch (button) {
            // FIGHT restarts the cursor at the meter's left and clears any old damage number.
            case 0 -> { aimX = 16; damage = -1; setState(S_AIM); }
            case 1 -> openSub(SUB_ACT);
            case 2 -> {
                // ITEM opens only if some stock is left, which also lets openSub find a slot with
                // stock.
                boolean any = false;
                for (int n : items) any |= n > 0;
                if (any) openSub(SUB_ITEM);
                else say("> Your pockets are empty. Not even a crumb.");
            }
            default -> openSub(SUB_MERCY);
        }
    }

    private void openSub(int kind) {
        subKind = kind;
        subCursor = 0;
        // Moves the cursor to the first item with stock; the loop ends because menu only opens
        // this sub-menu when such an item exists.
        if (kind == SUB_ITEM) {
            while (items[subCursor] <= 0) subCursor++;
        }
        setState(S_SUB);
    }

    /**
     * Row count for the current sub-menu, used by both navigation and drawSub.
     */
    private int subCount() {
        return switch (subKind) {
            case SUB_ACT -> ACTS.length;
            case SUB_ITEM -> items.length;
            default -> 1; // MERCY: SPARE
        };
    }

    private void sub(ArcadeContext ctx) {
        // Cancel returns to the button row with the same button still selected.
        if (cancel(ctx)) {
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
            setState(S_MENU);
            return;
        }
        int n = subCount();
        int dir = ctx.pressed(ArcadeContext.Btn.DOWN) ? 1
            : (ctx.pressed(ArcadeContext.Btn.UP) ? -1 : 0);
        if (dir != 0) {
            // Takes at most n steps, skipping empty items so the cursor lands on the next usable
            // one; if only the current item has stock, it wraps back to itself.
            for (int k = 0; k < n; k++) {
                subCursor = Math.floorMod(subCursor + dir, n);
                if (subKind != SUB_ITEM || items[subCursor] > 0) break;
            }
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
        }
        if (!confirm(ctx)) return;
        ctx.sfx(Chiptune.Inst.PLING, 79, 0.4f);
        switch (subKind) {
            case SUB_ACT -> act(subCursor);
            case SUB_ITEM -> {
                int i = subCursor;
                items[i]--;
                int heal = VisionQuestGameLines.ITEM_HEAL[i];
                int before = hp;
                // The text reports the HP actually gained after the cap: at 18 HP, a heal of 5
                // shows +2.
                hp = Math.min(MAX_HP, hp + heal);
                ctx.sfx(Chiptune.Inst.CHIME, 84, 0.5f);
                pendingText = VisionQuestGameLines.ITEM_TEXT[i] + "\n> HP +" + (hp - before) + ".";
                pendingReply = pick(VisionQuestGameLines.ITEM_REPLY, itemN++);
            }
            default -> { // SPARE
                // SPARE never ends the fight; after three or more talk actions it only adds a
                // line, and the enemy turn follows as usual.
                pendingText = "> You offer Ultron a way out."
                    + (acts >= 3 ? "\n> Ultron hesitates... then shakes it off. He won't stop." : "");
                pendingReply = pick(VisionQuestGameLines.SPARE_REPLY, spareN++);
            }
        }
        say(pendingText);
        setState(S_TEXT);
    }

    private void act(int which) {
        // Every act counts toward the SPARE text, CHECK included.
        acts++;
        switch (which) {
            case 0 -> {
                pendingText = "> ULTRON - ATK 9 DEF 5. Built to fix everything. Decided everything was the problem.";
                pendingReply = "Reading my specs? I wrote better ones about you.";
            }
            case 1 -> {
                // Read by the next beginEnemyTurn, which scales its spawn rate and shot speed by
                // 0.75.
                calm = true;
                pendingText = "> You tell Ultron the house doesn't need a new master. Just a little care.\n> His next attack looks less sure of itself.";
                pendingReply = pick(VisionQuestGameLines.REASON_REPLY, reasonN++);
            }
            case 2 -> {
                // Consumed by the next hit(), hit or miss, which multiplies damage by 3/2.
                guardDown = true;
                pendingText = "> You remind Ultron this place was built to be a home, not a machine.\n> His guard slips. Your next FIGHT will hit harder.";
                pendingReply = pick(VisionQuestGameLines.REMIND_REPLY, remindN++);
            }
            default -> {
                // The next enemy turn lasts 70% of its base length; the 560-tick gag becomes 392.
                shortTurn = true;
                pendingText = "> You recall the Mind Stone's calm. It hums back, steady and warm.\n> Ultron flinches at the glow. His next attack will be shorter.";
                pendingReply = pick(VisionQuestGameLines.RECALL_REPLY, recallN++);
            }
        }
    }

    // ============================================================= aim

    private void aim(ArcadeContext ctx) {
        // The cursor moves 6 px every other tick from 16 (16, 22, 28 ...); without a press it
        // passes W - 18 at aimX 244, around t 76, and misses.
        if (t % 2 == 0) aimX += 6;
        int cx = W / 2;
        // Presses in the first four ticks are ignored.
        if (confirm(ctx) && t > 4) {
            // aimX + 1 is the centre of the 3-px cursor, and d is its distance from the meter
            // centre at 128.
            int d = Math.abs((aimX + 1) - cx);
            int dmg;
            // Within 6 px hits for 46-54, within 30 for 26-32, within 104 for 10-15, and beyond
            // that misses; aimX + 1 is always 17 + 6k, so only aimX 124 or 130 reach the top tier.
            if (d <= 6) { dmg = 46 + rnd.nextInt(9); damageColour = 0xFFFFFFFF; }
            else if (d <= 30) { dmg = 26 + rnd.nextInt(7); damageColour = 0xFFFFE040; }
            else if (d <= 104) { dmg = 10 + rnd.nextInt(6); damageColour = 0xFFFF4A3A; }
            else dmg = 0;
            hit(ctx, dmg);
        } else if (aimX > W - 18) {
            hit(ctx, 0);
        }
    }

    private void hit(ArcadeContext ctx, int dmg) {
        // An integer 3/2 boost, so 47 becomes 70 and 54 becomes 81.
        if (guardDown && dmg > 0) dmg = dmg * 3 / 2;
        guardDown = false;
        damage = dmg;
        if (dmg > 0) {
            // uhp floors at 0, and S_DAMAGE checks it after the drain to start the defeat.
            uhp = Math.max(0, uhp - dmg);
            shake = 40;
            ctx.sfx(Chiptune.Inst.SNARE, -1, 0.7f);
            ctx.sfx(Chiptune.Inst.BIT, 88, 0.5f);
            pendingReply = pick(VisionQuestGameLines.HIT_REPLY, hitN++);
        } else {
            damageColour = 0xFFB4B4B4;
            ctx.sfx(Chiptune.Inst.BASS, 40, 0.5f);
            // Hits and misses share hitN, so their reply pools advance together.
            pendingReply = pick(VisionQuestGameLines.MISS_REPLY, hitN++);
        }
        setState(S_DAMAGE);
    }

    // ============================================================= enemy

    private void beginEnemyTurn(ArcadeContext ctx) {
        // The first six turns follow ORDER; later turns pick at random from a tier without the
        // gag.
        if (turn < ORDER.length) {
            pattern = ORDER[turn];
        } else {
            int[] tier = {P_RAIN, P_SPIKES, P_RING, P_BLUEWALL, P_LASER};
            pattern = tier[rnd.nextInt(tier.length)];
        }
        turn++;
        // The factors multiply: a calm turn under 90 HP runs at 0.75 x 1.2 = 0.9.
        speed = (calm ? 0.75f : 1f) * (uhp < 90 ? 1.2f : 1f);
        int base = switch (pattern) {
            case P_RAIN -> 360;
            case P_SPIKES -> 420;
            case P_RING -> 380;
            case P_GAG -> 560;
            case P_BLUEWALL -> 400;
            default -> 400;
        };
        dur = shortTurn ? base * 7 / 10 : base;
        // Both flags are cleared here, so each affects a single turn.
        calm = false;
        shortTurn = false;
        spawnN = 0;
        shots.clear();

        // The spikes arena is wider and shorter for platforming.
        if (pattern == P_SPIKES) { tbw = 168; tbh = 62; } else { tbw = 100; tbh = 66; }
        // Centres the target box in the resting box: 44, 94, 168 x 62 for spikes and 78, 92, 100 x
        // 66 for the other patterns.
        tbx = W / 2 - tbw / 2;
        tby = TY + (TH - tbh) / 2;
        // The soul starts at the centre of the target box while the box is still shrinking;
        // enemy() clamps it to the live box once S_ENEMY begins.
        sx = W / 2;
        sy = tby + tbh / 2;
        // sfy is seeded from sy so gravity starts from the spawn height.
        sfy = sy; svy = 0; heavy = pattern == P_SPIKES;
        if (heavy) bubble("Gravity's back on. Let's see you flap.");
        if (pattern == P_GAG) {
            botAlive = true; birdOn = false;
            // The bot starts 16 px inside the box's right edge and 6 px below its top.
            botX = tbx + tbw - 16; botY = tby + 6;
        }
        // Clears the box text so the old message does not reappear when the box settles before
        // S_ENEMY.
        say(null);
        setState(S_RESIZE_IN);
    }

    private boolean enemy(ArcadeContext ctx) {
        // movement
        int dx = (ctx.held(ArcadeContext.Btn.RIGHT) ? 1 : 0)
            - (ctx.held(ArcadeContext.Btn.LEFT) ? 1 : 0);
        int dy = (ctx.held(ArcadeContext.Btn.DOWN) ? 1 : 0)
            - (ctx.held(ArcadeContext.Btn.UP) ? 1 : 0);
        // The step alternates 1, 2, 2 px per tick, about 5 px every 3 ticks.
        int step = t % 3 == 0 ? 1 : 2;
        // Clamped to the live, possibly still moving box; the 6 and 7 px margins keep the sprite,
        // drawn from sx - 3, clear of the 2-px frame.
        int nx = clamp(sx + dx * step, bx + 6, bx + bw - 7);
        int ny;
        if (heavy) {
            // Each UP, A or C press sets an upward speed of 1.9 whatever the current motion, so
            // the soul can flap again in mid-air.
            if (ctx.pressed(ArcadeContext.Btn.UP) || ctx.pressed(ArcadeContext.Btn.A)
                    || ctx.pressed(ArcadeContext.Btn.C)) {
                svy = -1.9f;
                ctx.sfx(Chiptune.Inst.PLING, 81, 0.25f);
            }
            // Gravity adds 0.11 per tick up to a fall speed of 2, so a flap rises for about 17
            // ticks.
            svy = Math.min(2f, svy + 0.11f);
            sfy += svy;
            // Touching the ceiling or the floor stops vertical motion.
            if (sfy < by + 6) { sfy = by + 6; svy = 0; }
            else if (sfy > by + bh - 7) { sfy = by + bh - 7; svy = 0; }
            ny = Math.round(sfy);
        } else {
            ny = clamp(sy + dy * step, by + 6, by + bh - 7);
        }
        // Compared before sx and sy are updated; moveShots reads it for BLUE shots.
        moved = nx != sx || ny != sy;
        sx = nx;
        sy = ny;

        // patterns
        switch (pattern) {
            case P_RAIN -> rain(ctx);
            case P_SPIKES -> spikes();
            case P_RING -> ring(t);
            case P_GAG -> gag(ctx);
            case P_BLUEWALL -> blueWall();
            default -> lasers();
        }
        // Shots are stepped after the pattern spawns, so a new shot moves and can hit on its first
        // tick.
        moveShots(ctx);
        return t >= dur;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Divides a spawn interval by speed with a floor of 4 ticks: every(13) is 17 at speed 0.75 and
     * 11 at 1.2.
     */
    private int every(int ticks) { return Math.max(4, Math.round(ticks / speed)); }

    private Shot shot(int type, float x, float y, float vx, float vy) {
        Shot s = new Shot();
        s.type = type;
        s.x = x; s.y = y;
        // Velocities are scaled once, at creation.
        s.vx = vx * speed; s.vy = vy * speed;
        // Default lifetime; ring overrides it.
        s.life = 400;
        shots.add(s);
        return s;
    }

    /** P1 - orbs rain down from the top of the box; one in four is blue. */
    private void rain(ArcadeContext ctx) {
        // Spawning stops 60 ticks before dur; x lies from bx + 6 to bx + bw - 7, the same range as
        // the soul, and vx is -0.25, 0 or 0.25.
        if (t % every(13) == 0 && t < dur - 60) {
            float x = bx + 6 + rnd.nextInt(Math.max(1, bw - 12));
            shot(rnd.nextInt(4) == 0 ? BLUE : ORB, x, by + 4, (rnd.nextInt(3) - 1) * 0.25f, 1.1f);
        }
    }

    /** P2 - spike walls with one gap, sweeping in from alternating sides. */
    private void spikes() {
        if (t % every(48) == 0 && t < dur - 110) {
            int gap = 26;
            // In the 62-px box the 26-px gap starts between by + 10 and by + 25, since bh - 4 - 26
            // - 16 leaves 16 choices.
            int gy = by + 2 + 8 + rnd.nextInt(Math.max(1, (bh - 4) - gap - 16));
            // Even waves come from the right and odd ones from the left.
            boolean fromRight = spawnN++ % 2 == 0;
            float x = fromRight ? bx + bw - 2 : bx - 2;
            float vx = fromRight ? -1.1f : 1.1f;
            Shot top = shot(SPIKE, x, by + 2, vx, 0);
            // The top piece runs from the inner top down to the gap, and the bottom piece from
            // under the gap to the inner bottom.
            top.w = 4; top.h = gy - (by + 2);
            Shot bot = shot(SPIKE, x, gy + gap, vx, 0);
            bot.w = 4; bot.h = (by + bh - 2) - (gy + gap);
        }
    }

    /** P3 - a ring of eight orbs closing in on the soul. */
    private void ring(int time) {
        // The time argument lets gag shift the schedule; at speed 1 a ring comes every 110 ticks
        // while time is below dur - 120.
        if (time % every(110) == 0 && time < dur - 120) {
            // At radius 56 and 0.48 px per tick an orb reaches the soul's spawn point in about 117
            // ticks; each ring gets a random rotation.
            float r = 56;
            double off = rnd.nextDouble() * Math.PI;
            for (int i = 0; i < 8; i++) {
                double a = off + i * Math.PI / 4;
                Shot s = shot(i % 2 == 0 ? ORB : BLUE,
                    sx + (float) Math.cos(a) * r, sy + (float) Math.sin(a) * r,
                    -(float) Math.cos(a) * 0.48f, -(float) Math.sin(a) * 0.48f);
                // 270 ticks at 0.48 px is about 130 px, which carries each orb past the centre and
                // out the far side.
                s.life = 270;
            }
        }
    }

    /** P5 - walls sweeping across: solid blue from the left, orbs with a gap from the right. */
    private void blueWall() {
        if (t % every(70) == 0 && t < dur - 80) {
            // The two tests are the same, so blue walls always come from the left and gapped walls
            // from the right.
            boolean fromLeft = spawnN % 2 == 0;
            boolean blue = spawnN % 2 == 0;
            spawnN++;
            float x = fromLeft ? bx + 2 : bx + bw - 4;
            float vx = fromLeft ? 1.3f : -1.3f;
            // With bh 66 the gap top is by + 8 plus 0 to 29, and the gap is 20 px tall.
            int gapY = by + 8 + rnd.nextInt(Math.max(1, bh - 36));
            // Rows sit every 8 px from by + 6 to by + 54, seven in a 66-px box; the 20-px gap
            // skips two or three of them.
            for (int y = by + 6; y < by + bh - 4; y += 8) {
                if (blue || y < gapY || y >= gapY + 20) {
                    shot(blue ? BLUE : ORB, x, y, vx, 0);
                }
            }
        }
    }

    /** P6 - warned horizontal/vertical lasers aimed at the soul. */
    private void lasers() {
        if (t % every(52) == 0 && t < dur - 60) {
            // The axis alternates per volley, and in the turn's second half each volley adds a
            // laser on the other axis.
            boolean vertical = spawnN++ % 2 == 0;
            laser(vertical);
            if (t > dur / 2) laser(!vertical);
        }
    }

    private void laser(boolean vertical) {
        // Placed on the soul's position at firing time; it stays there and does not track.
        Shot s = shot(vertical ? LASER_V : LASER_H, sx, sy, 0, 0);
        // 34 ticks of warning, then 14 ticks of damage.
        s.warn = 34;
        s.active = 14;
    }

    /** P4 - the gag: a bot creeps in and a bird flies into it and blows it up;
     * Ultron loses patience and fires rings himself for the rest of the turn. */
    private void gag(ArcadeContext ctx) {
        // The gag is scripted on exact t values counted from S_ENEMY entry.
        if (t == 1) bubble("Unit seven. Deploy. Deal with him.");
        // The bot creeps left 1 px every 6 ticks, stopping 20 px inside the box.
        if (botAlive && t % 6 == 0) botX = Math.max(bx + 20, botX - 1);
        if (t == 70) {
            birdOn = true;
            birdX = W + 4;
            // The bird enters just past the screen's right edge, 18 px above the box.
            birdY = by - 18;
            ctx.sfx(Chiptune.Inst.FLUTE, 91, 0.5f);
        }
        if (birdOn) {
            // The bird moves 5 px left every other tick, sinking 1 px toward the bot's height
            // while the bot lives and climbing 2 px after.
            if (t % 2 == 0) {
                birdX -= 5;
                if (botAlive) birdY = Math.min(botY - 2, birdY + 1); else birdY -= 2;
            }
            // Collision uses x alone: it fires once the bird comes within 8 px of the bot's left
            // edge.
            if (botAlive && birdX <= botX + 8) {
                botAlive = false;
                ctx.sfx(Chiptune.Inst.SNARE, -1, 0.8f);
                ctx.sfx(Chiptune.Inst.BIT, 60, 0.5f);
                for (int i = 0; i < 9; i++) {            // the bot blows up
                    Piece p = new Piece();
                    p.x = botX + 2 + rnd.nextInt(6); p.y = botY + 2 + rnd.nextInt(6);
                    p.vx = (rnd.nextFloat() - 0.5f) * 2.4f;
                    // Debris is thrown upward with a random sideways spread, and updatePieces adds
                    // gravity.
                    p.vy = -1.5f - rnd.nextFloat() * 1.5f;
                    p.life = 70; p.colour = rnd.nextBoolean() ? 0xFFB4B4B4 : 0xFF747474;
                    p.size = 2;
                    pieces.add(p);
                }
            }
            // The bird is dropped once it is well past the left edge.
            if (birdX < -20) birdOn = false;
        }
        if (t == 130) { angry = true; shake = 30; bubble("...A bird."); }
        if (t == 200) { shake = 20; bubble("There's ALWAYS a bird. Fine. I'll do it myself."); }
        if (t == 268) { bubble = null; angry = false; }
        // Offsetting by 270 restarts the ring schedule: at speed 1 with dur 560, volleys fire at t
        // 380 and 490.
        if (t > 270) ring(t - 270); // rings for the rest of the turn
    }

    private void moveShots(ArcadeContext ctx) {
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // life falls for every shot, but only moving shots are removed by it.
            s.life--;
            boolean hurt;
            int dmg;
            if (s.type == LASER_V || s.type == LASER_H) {
                // While warning, a laser neither moves nor hurts; the sound plays on the tick it
                // goes live.
                if (s.warn > 0) {
                    s.warn--;
                    if (s.warn == 0) ctx.sfx(Chiptune.Inst.BIT, 50, 0.5f);
                    continue;
                }
                // After 14 live ticks the laser is removed.
                if (--s.active < 0) { it.remove(); continue; }
                // A live laser hurts anywhere within 4 px of its line, across the whole box.
                hurt = s.type == LASER_V ? Math.abs(sx - s.x) <= 4 : Math.abs(sy - s.y) <= 4;
                dmg = 5;
            } else {
                s.x += s.vx;
                s.y += s.vy;
                // Shots may travel 70 px beyond the box before removal, so walls and rings can
                // spawn outside it.
                if (s.life <= 0 || s.x < bx - 70 || s.x > bx + bw + 70
                        || s.y < by - 70 || s.y > by + bh + 70) {
                    it.remove();
                    continue;
                }
                if (s.type == SPIKE) {
                    // Rectangle test with the soul treated as a 5-px square around sx, sy.
                    hurt = sx + 2 >= s.x && sx - 2 <= s.x + s.w
                        && sy + 2 >= s.y && sy - 2 <= s.y + s.h;
                    dmg = 4;
                    // A spike is dropped once it has passed the far wall, judged by its direction
                    // of travel.
                    if (s.vx < 0 ? s.x < bx - 6 : s.x > bx + bw + 2) { it.remove(); continue; }
                } else {
                    // Orbs outside the inner box are harmless, so ring orbs spawned outside it
                    // cannot hit through the frame.
                    boolean inside = inBox((int) s.x, (int) s.y);
                    hurt = inside && Math.abs(sx - s.x) <= 4 && Math.abs(sy - s.y) <= 4;
                    if (s.type == BLUE) hurt &= moved;
                    dmg = 3;
                }
            }
            // One hit per 40-tick window, whatever overlaps; HP floors at 0, and tick() then calls
            // die().
            if (hurt && iframes == 0) {
                hp = Math.max(0, hp - dmg);
                iframes = 40;
                ctx.sfx(Chiptune.Inst.DIDGERIDOO, 40, 0.7f);
            }
        }
    }

    /**
     * True for points inside the 2-px frame of the live box.
     */
    private boolean inBox(int x, int y) {
        return x >= bx + 2 && x < bx + bw - 2
            && y >= by + 2 && y < by + bh - 2;
    }

    private void updatePieces() {
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            // Pieces move only on even frames at double velocity, so they average vx per frame,
            // with 0.24 of gravity per step; life drops every frame.
            if (frame % 2 == 0) { p.x += p.vx * 2; p.y += p.vy * 2; p.vy += 0.24f; }
            if (--p.life <= 0) it.remove();
        }
    }

    // ======================================================= outcomes

    private void startDefeat(ArcadeContext ctx) {
        // Stops the music, clears the bullets and box text, and shows Ultron's last line before
        // the scripted defeat.
        ctx.music().stop();
        bubble("You are unbearably naive....");
        say(null);
        shots.clear();
        setState(S_DEFEAT);
    }

    private int defeat(ArcadeContext ctx) {
        // From t 120 to 239, every 8 ticks, the bubble is cleared and four sparks burst over
        // Ultron's area; drawUltron stops drawing him from t 240.
        if (t >= 120 && t < 240 && t % 8 == 0) {
            bubble = null;
            ctx.sfx(Chiptune.Inst.SNARE, -1, 0.5f);
            ctx.sfx(Chiptune.Inst.BASS, 30 + rnd.nextInt(12), 0.5f);
            for (int i = 0; i < 4; i++) {
                Piece p = new Piece();
                p.x = W / 2 - 32 + rnd.nextInt(64); p.y = 6 + rnd.nextInt(60);
                p.vx = (rnd.nextFloat() - 0.5f) * 2; p.vy = -rnd.nextFloat();
                p.life = 90; p.colour = rnd.nextBoolean() ? 0xFFFFFFFF : 0xFFB4B4B4;
                p.size = 2 + rnd.nextInt(3);
                pieces.add(p);
            }
        }
        // The closing line starts typing at t 250; a confirm finishes it, the next confirm returns
        // WON, and it also ends by itself after t 520.
        if (t == 250) say("> Ultron powers down. The colour floods back into the house.");
        if (t > 250 && typed >= boxText.length() && (confirm(ctx) || t > 520)) {
            return WON;
        }
        if (t > 250 && confirm(ctx)) typed = boxText.length();
        return RUNNING;
    }

    /**
     * Clears the bullets, bursts ten pieces from the soul, returns the box to rest, and records
     * deadT so render shows the hit soul for 30 frames.
     */
    private void die(ArcadeContext ctx) {
        ctx.music().stop();
        ctx.sfx(Chiptune.Inst.BASS, 30, 0.8f);
        shots.clear();
        for (int i = 0; i < 10; i++) {
            Piece p = new Piece();
            p.x = sx; p.y = sy;
            double a = rnd.nextDouble() * Math.PI * 2;
            p.vx = (float) Math.cos(a) * 1.2f; p.vy = (float) Math.sin(a) * 1.2f - 1;
            p.life = 80; p.colour = 0xFFFFD84A; p.size = 2;
            pieces.add(p);
        }
        tbx = TX; tby = TY; tbw = TW; tbh = TH;
        say("> The Mind Stone flickers out.");
        deadT = frame;
        setState(S_DEAD);
    }

    /**
     * Frame of death, compared against frame in render.
     */
    private int deadT;

    // =========================================================== render

    void render(ArcadeCanvas c, boolean lowPerf) {
        // Clears the canvas, then draws Ultron, the bars, the box and its state's contents, then
        // debris and the bubble, and last the bottom row.
        c.rect(0, 0, c.width, c.height, 0xFF000000);

        // --- Ultron, upper region ------------------------------------
        drawUltron(c);

        // --- HP readout + pending damage number -----------------------
        c.text("ULTRON", 8, 6, 0xFFFFFFFF);
        c.rect(8, 16, 62, 6, 0xFF3A3A3A);
        // Width follows shownUhp, so the bar drains during S_DAMAGE.
        c.rect(9, 17, Math.max(0, 60 * shownUhp / ULTRON_HP), 4, 0xFFFFFFFF);
        if (damage >= 0 && state == S_DAMAGE) {
            String d = damage == 0 ? "MISS" : Integer.toString(damage);
            // The number rises 2 px every 4 ticks for 12 ticks, then stays 6 px up.
            int bump = t < 12 ? (t / 4) * 2 : 6;
            c.textBig(d, W / 2, 30 - bump, damageColour, 2);
        }

        // --- the battle box frame -------------------------------------
        c.rect(bx, by, bw, bh, 0xFFFFFFFF);
        // Clearing the inside leaves a 2-px border, which inBox and clipRect keep clear of.
        c.rect(bx + 2, by + 2, bw - 4, bh - 4, 0xFF000000);

        switch (state) {
            case S_SUB -> drawSub(c);
            case S_AIM, S_DAMAGE -> drawAim(c);
            case S_ENEMY, S_RESIZE_IN -> drawArena(c);
            default -> { }
        }
        // Box text shows only once the box has stopped moving and nothing else fills it, so it
        // stays hidden mid-resize.
        if (boxText != null && state != S_SUB && state != S_AIM
                && state != S_DAMAGE && boxSettled() && state != S_ENEMY) {
            VisionQuestGame.typedText(c, boxText, typed, bx + 10, by + 8,
                bw - 20, 0xFFFFFFFF, 11);
        }
        // For 30 frames after death the hit soul is drawn at its last spot.
        if (state == S_DEAD && frame - deadT < 30) {
            c.sprite(sheet, "soul_hit", sx - 3, sy - 3);
        }
        for (Piece p : pieces) {
            c.rect((int) p.x, (int) p.y, p.size, p.size, p.colour);
        }
        if (bubble != null) drawBubble(c);

        // --- VISION stats + buttons -----------------------------------
        c.text("VISION", 14, STATS_Y, 0xFFFFFFFF);
        c.text("HP", 72, STATS_Y, 0xFFFFFFFF);
        c.rect(88, STATS_Y, 42, 8, 0xFF3A3A3A);
        // Fill width is 42 * hp / 20, so 10 HP draws 21 px.
        c.rect(88, STATS_Y, 42 * hp / MAX_HP, 8, 0xFFFFD84A);
        c.text(hp + " / " + MAX_HP, 136, STATS_Y, 0xFFFFFFFF);
        for (int i = 0; i < 4; i++) {
            // Buttons sit 60 px apart and are 52 wide; the selected one is highlighted only in the
            // menu and its sub-menus.
            int x = 12 + i * 60;
            boolean sel = i == button && (state == S_MENU || state == S_SUB);
            if (sel) {
                c.rect(x, BTN_Y, 52, 22, 0xFFFFFFFF);
                c.tint(0xFF000000);
                c.sprite(sheet, BUTTON_ICONS[i], x + 4, BTN_Y + 7);
                c.untint();
                c.text(BUTTONS[i], x + 16, BTN_Y + 8, 0xFF000000);
            } else {
                c.frame(x, BTN_Y, 52, 22, 0xFFB4B4B4);
                c.sprite(sheet, BUTTON_ICONS[i], x + 4, BTN_Y + 7);
                c.text(BUTTONS[i], x + 16, BTN_Y + 8, 0xFFB4B4B4);
            }
        }
        if (state == S_MENU) {
            // The soul marks the cursor above the selected button's icon area.
            c.sprite(sheet, "soul", 12 + button * 60 + 22, BTN_Y - 9);
        }
    }

    // -------------------------------------------------- ultron draw --

    private void drawUltron(ArcadeCanvas c) {
        int x = W / 2 - 32, y = 6;
        // shake offset after a hit
        if (shake > 0) x += ((shake / 3) % 2 == 0 ? 3 : -3);
        // Ultron is no longer drawn once the defeat burst ends at t 240.
        if (state == S_DEFEAT && t >= 240) return;
        boolean dim = uhp < 90;
        int bob = (frame / 16) % 2 == 0 ? 0 : 2;
        String head = "u_head", body = "u_body";
        // Ultron looks like he is attacking during enemy turns, except while angry or during the
        // gag before t 268.
        boolean attacking = state == S_ENEMY && !angry && (pattern != P_GAG || t > 268);
        // The head is chosen in priority order: angry, hurt, talking, attacking, then the low-HP
        // flicker.
        if (angry) head = "u_head_angry";
        else if (state == S_DAMAGE && damage > 0 && t < 40) { head = "u_head_hurt"; bob = 3; }
        else if (bubble != null && bubbleTyped < bubble.length() && (frame / 6) % 2 == 0) head = "u_head_talk";
        else if (attacking && (frame / 10) % 2 == 0) { head = "u_head_attack"; body = "u_body_attack"; }
        else if (dim && (frame / 10 % 5 == 0)) head = "u_head_dim"; // the half-flicker
        c.sprite(sheet, body, x, y + 34, 64, 28);
        c.sprite(sheet, head, x, y + bob, 64, 36);
        if (state == S_DEFEAT && t >= 120) { // deactivation glitch
            // A fixed seed redraws the same glitch rectangles each frame, and six more appear
            // every 8 ticks, so there are 60 at t 200.
            Random r = new Random(7);
            int n = (t - 120) / 8 * 6;
            for (int i = 0; i < n; i++) {
                c.rect(x + r.nextInt(60), y + r.nextInt(60), 4 + r.nextInt(6), 4 + r.nextInt(6), 0xFF000000);
            }
        }
        if (state == S_DAMAGE && damage > 0 && t < 20) { // flash on impact
            // A 6-px column for the first 10 ticks, then 2 px, down to row 92, the top of the
            // resting box.
            int w = t < 10 ? 6 : 2;
            c.rect(W / 2 - w / 2, y, w, 92 - y, 0xFFFFF4B0);
        }
    }

    // --------------------------------------------------- windows ----

    private void drawBubble(ArcadeCanvas c) {
        int x = 168, y = 8, w = 82;
        // Height is 10 px per wrapped line plus 8 px of padding.
        List<String> lines = VisionQuestGame.wrap(c, bubble, w - 10);
        int h = lines.size() * 10 + 8;
        c.rect(x, y, w, h, 0xFFFFFFFF);
        c.rect(x - 3, y + 10, 3, 4, 0xFFFFFFFF); // tail
        c.rect(x - 6, y + 12, 3, 2, 0xFFFFFFFF);
        VisionQuestGame.typedText(c, bubble, bubbleTyped, x + 5, y + 5,
            w - 10, 0xFF000000, 10);
    }

    private void drawSub(ArcadeCanvas c) {
        int n = subCount();
        for (int i = 0; i < n; i++) {
            boolean ok = true;
            String label;
            if (subKind == SUB_ACT) label = ACTS[i];
            else if (subKind == SUB_ITEM) {
                label = VisionQuestGameLines.ITEM_NAMES[i] + "  x" + items[i];
                ok = items[i] > 0;
            } else label = "SPARE";
            // Rows are 13 px apart, with the soul marker left of the selected row; items with no
            // stock use another colour.
            int yy = by + 8 + i * 13;
            c.text(label, bx + 30, yy, ok ? 0xFFFFFFFF : 0xFF5A5A5A);
            if (i == subCursor) c.sprite(sheet, "soul", bx + 16, yy);
        }
        c.textRight("X BACK", bx + bw - 8, by + bh - 12, 0xFF747474);
    }

    // --------------------------------------------------- the attack meter

    private void drawAim(ArcadeCanvas c) {
        // the attack meter, inside the box
        int cx = W / 2, cy = 125;
        // hh is the meter's half-height; each row's half-width follows an ellipse of radius 108,
        // from 108 at the middle row to 0 at the ends.
        int hh = 28;
        c.batch(() -> {
            for (int j = -hh; j <= hh; j++) {
                float v = (float) j / hh;
                int hw = (int) (108 * Math.sqrt(Math.max(0, 1 - v * v)));
                int yy = cy + j;
                c.rect(cx - hw - 2, yy, 2, 1, 0xFFFF8A20);
                c.rect(cx + hw, yy, 2, 1, 0xFFFF8A20);
                // Outer dots every 9 px from 34 outward; the inner dots from 10 to 30 and the
                // centre bar are left off near the top and bottom rows.
                for (int x = 34; x < hw - 1; x += 9) {
                    c.rect(cx - x, yy, 1, 1, 0xFFC8302A);
                    c.rect(cx + x, yy, 1, 1, 0xFFC8302A);
                }
                if (Math.abs(j) < hh - 3) {
                    for (int x = 10; x <= 30 && x < hw; x += 6) {
                        c.rect(cx - x, yy, 1, 1, 0xFFFFD040);
                        c.rect(cx + x, yy, 1, 1, 0xFFFFD040);
                    }
                    // The centre bar covers cx - 6 to cx + 6, the same span that aim() rewards
                    // with the top damage tier.
                    c.rect(cx - 6, yy, 13, 1, Math.abs(j) < hh - 8 ? 0xFFFFFFFF : 0xFFB4B4B4);
                }
            }
        });
        // The cursor blinks while aiming and stays frozen where it stopped for the first 40 ticks
        // of S_DAMAGE.
        if ((state == S_AIM) || (state == S_DAMAGE && t < 40)) {
            boolean light = (frame / 4) % 2 == 0 || state == S_DAMAGE;
            c.rect(aimX - 1, cy - 30, 5, 60, 0xFF000000);
            c.rect(aimX, cy - 29, 3, 58, light ? 0xFFFFFFFF : 0xFF747474);
        }
    }

    // ---------------------------------------------------- the arena ---

    private void drawArena(ArcadeCanvas c) {
        // Shots and gag sprites appear only in S_ENEMY; during S_RESIZE_IN only the soul is drawn.
        if (state == S_ENEMY) {
            for (Shot s : shots) {
                switch (s.type) {
                    case ORB, BLUE -> {
                        // An orb is drawn only when its sprite, from x - 3 to x + 2, fits wholly
                        // inside the frame, so orbs partly outside disappear rather than overlap
                        // it.
                        if (inBox((int) s.x - 3, (int) s.y - 3)
                                && inBox((int) s.x + 2, (int) s.y + 2)) {
                            c.sprite(sheet, s.type == BLUE ? "orb_blue" : "orb",
                                (int) s.x - 3, (int) s.y - 3);
                        }
                    }
                    case SPIKE -> drawSpike(c, s);
                    default -> drawLaser(c, s);
                }
            }
            if (pattern == P_GAG) {
                if (botAlive) c.sprite(sheet, "bot", botX, botY + (frame / 10) % 2);
                if (birdOn) c.sprite(sheet, (frame / 6) % 2 == 0 ? "bird_0" : "bird_1", birdX, birdY);
            }
        }
        // soul; blinks during i-frames
        if (iframes == 0 || (iframes / 4) % 2 == 0) {
            c.sprite(sheet, "soul", sx - 3, sy - 3);
        }
    }

    /**
     * Draws only the part of the rect inside the frame, and nothing if they don't overlap.
     */
    private void clipRect(ArcadeCanvas c, int x, int y, int w, int h, int colour) {
        int x0 = Math.max(x, bx + 2), y0 = Math.max(y, by + 2);
        int x1 = Math.min(x + w, bx + bw - 2), y1 = Math.min(y + h, by + bh - 2);
        if (x1 > x0 && y1 > y0) c.rect(x0, y0, x1 - x0, y1 - y0, colour);
    }

    private void drawSpike(ArcadeCanvas c, Shot s) {
        int x = (int) s.x, y = (int) s.y;
        // A wall's top piece starts at by + 2, which tells it from the bottom piece, so each tip
        // points into the gap.
        boolean fromTop = s.y <= by + 2;
        clipRect(c, x, y, s.w, s.h, 0xFFFFFFFF);
        clipRect(c, x + 1, y, 2, s.h, 0xFFB4B4B4);
        int tip = fromTop ? y + s.h : y - 3;
        clipRect(c, x + 1, tip, 2, 3, 0xFFFFFFFF);
        clipRect(c, x, fromTop ? tip : tip + 2, 4, 1, 0xFFFFFFFF);
    }

    private void drawLaser(ArcadeCanvas c, Shot s) {
        boolean v = s.type == LASER_V;
        int pos = v ? (int) s.x : (int) s.y;
        if (s.warn > 0) { // broken warning line, blinking
            if ((s.warn / 4) % 2 == 0) {
                // Dashes every 4 px along the line, shown in alternating 4-tick blocks.
                for (int i = 0; i < (v ? bh : bw); i += 4) {
                    if (v) clipRect(c, pos, by + i, 1, 2, 0xFFB4B4B4);
                    else clipRect(c, bx + i, pos, 2, 1, 0xFFB4B4B4);
                }
            }
        } else {
            // The beam is 7 px wide for its first six live ticks, then 3 px.
            int w = s.active > 7 ? 7 : 3;
            if (v) clipRect(c, pos - w / 2, by, w, bh, 0xFFFFFFFF);
            else clipRect(c, bx, pos - w / 2, bw, w, 0xFFFFFFFF);
        }
    }
}
