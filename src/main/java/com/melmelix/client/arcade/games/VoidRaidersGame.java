/*
 * Runs an invaders-style game on a 224 by 256 field. init builds the sprite sheet once. start
 * resets lives, score and shields and opens the first wave. Each tick then moves the player shot,
 * marches the formation, drops and moves bombs and flies the saucer, in that order. Alien
 * positions are never stored: they come from the alive grid plus the fx/fy formation origin
 * through alienX and alienY. waveTimer, deadTimer and landed pause or end play, and render only
 * reads the state that tick leaves behind.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** VOID RAIDERS — Space Invaders by feel:
 *  55 glyph invaders marching wall to wall, five rows deep,
 *  bombs that often aim at the column you're under, destructible shields, the
 *  mystery ship, and a heartbeat that speeds up as they thin. The survivor
 *  count drives the march pace, a table drives the flying saucer's score. */
public class VoidRaidersGame implements ArcadeGame {
    private static final int W = 224, H = 256;
    /**
     * CW and CH are the grid pitch of one alien cell; every alien sprite is 8 rows tall, which is
     * why the code adds 8 for an alien's bottom edge.
     */
    private static final int COLS = 11, ROWS = 5, CW = 16, CH = 14;
    private static final int PLAYER_Y = 216, SHIELD_Y = 184, GROUND = 232;
    /**
     * Maps each of the five rows to a sprite kind (0 squid, 1 crab, 2 octopus), which indexes
     * KIND_POINTS and KIND_W.
     */
    private static final int[] ROW_KIND = {0, 1, 1, 2, 2};
    private static final int[] KIND_POINTS = {30, 20, 10};
    /**
     * Sprite widths per kind; an alien is centred in its 16-pixel cell by (CW - width) / 2, so a
     * 10-wide squid sits 3 pixels in.
     */
    private static final int[] KIND_W = {10, 10, 12};
    private static final int[] ROW_COLOR = {0xFFFF5AE0, 0xFF5AE8FF, 0xFF5AE8FF, 0xFF6CFF6A, 0xFF6CFF6A};
    /**
     * The four bass notes of the march heartbeat, played one per formation step and cycled by
     * beat.
     */
    private static final int[] BEAT = {40, 43, 40, 36};

    private Sprites.Sheet sheet;
    private Sprites.Bitmap shields;

    /**
     * alive[row][col] is the only record of which invaders remain; aliveCount must stay equal to
     * its number of true cells because pacing and bombing read the count.
     */
    private final boolean[][] alive = new boolean[ROWS][COLS];
    private int aliveCount;
    /**
     * fx and fy are the top-left of the whole grid; fdir is +1 or -1; frame2 toggles the two
     * animation frames on each step.
     */
    private int fx, fy, fdir, stepTimer, frame2, beat, wave;
    private double playerX;
    private boolean shotLive;
    private double shotX, shotY;
    /**
     * Bomb type 0, 1 or 2 only changes how render draws it.
     */
    private final List<double[]> bombs = new ArrayList<>(); // {x, y, type}
    /**
     * which is 0 for an alien hit, 1 for a red shot or bomb burst, 2 for a bomb hitting the
     * ground, and 3 for the ship explosion when they land.
     */
    private final List<int[]> booms = new ArrayList<>();    // {x, y, ttl, which}
    /**
     * deadTimer counts down after a hit and counts up after landing; bombTimer and waveTimer are
     * tick countdowns.
     */
    private int lives, score, nextLife, deadTimer, bombTimer, waveTimer;
    private boolean saucer; private double saucerX; private int saucerDir, saucerTimer, saucerScoreTimer;
    private int saucerScore, saucerScoreX, shots;
    private boolean over, landed;
    private int hi;

    @Override public void init(ArcadeContext ctx) {
        hi = ctx.highScore();
        Map<Character, Integer> p = Sprites.palette('#', 0xFFFFFFFF, 'o', 0xFF101010,
                'r', 0xFFFF4040, 'g', 0xFF60FF70, 'y', 0xFFFFE070);
        sheet = Sprites.builder("void_raiders", 128, 64)
            // A — the squid (row 0, 30 points)
            .add("a0", p, "..######..", ".#......#.", "#..####..#", "#..#oo#..#",
                 "#..####..#", ".#......#.", "..######..", ".#.#..#.#.")
            .add("a1", p, "..######..", ".#......#.", "#.####...#", "#.#oo#...#",
                 "#.####...#", ".#......#.", "..######..", "#..#..#..#")
            // B — the crab (rows 1-2, 20 points)
            .add("b0", p, "...####...", ".########.", "##.#..#.##", "##########",
                 ".#.#..#.#.", ".#.#..#.#.", "#..#..#..#", "...#..#...")
            .add("b1", p, "...####...", ".########.", "##.#..#.##", "##########",
                 ".#.#..#.#.", "..#.##.#..", ".#..#..#.#", "#...#..#..")
            // C — the octopus (rows 3-4, 10 points)
            .add("c0", p, ".#........#.", "..#......#..", "..########..", ".###.##.###.",
                 "############", "##.######.##", ".#.#....#.#.", "#..........#")
            .add("c1", p, "#..........#", ".#........#.", "..########..", ".###.##.###.",
                 "############", "##.######.##", "#..#....#..#", ".#........#.")
            .add("ship", Sprites.palette('#', 0xFF60FF70, 'y', 0xFFFFE070),
                 "......y......", ".....###.....", ".....###.....", "..#.#####.#..",
                 ".###########.", "#############", "#############", "##.#######.##")
            .add("saucer", Sprites.palette('#', 0xFFFF4040, 'y', 0xFFFFE070),
                 ".....######.....", "...##########...", "..##.yy.yy.yy##.", ".##############.",
                 "###.##.##.##.###", "..###......###..", "...#........#...")
            .add("boom", p, "#...#..#...#", ".#...#....#.", "..#.....#...", "##...##...##",
                 "...#....#...", ".#...#.#..#.", "#...#...#..#")
            .add("shipboom0", Sprites.palette('#', 0xFF60FF70), "..#....#...#.", "#....#.......",
                 "...#..##.#..#", ".#.######..#.", "#.#########..", "##############",
                 "#############", "##.#######.##")
            .add("shipboom1", Sprites.palette('#', 0xFF60FF70), "#.....#....#.", "...#.....#...",
                 ".#...##..#.#.", "...#####.#...", "#.#######..#.", ".############",
                 "#############", "##.#######.##")
            .build();
    }

    @Override public void start(ArcadeContext ctx) {
        lives = 3; score = 0; nextLife = 1500; wave = 0; deadTimer = 0;
        landed = false; over = false; bombs.clear(); booms.clear();
        // The shield bitmap is allocated once and reused, so replaying only clears and redraws it.
        shields = shields == null ? new Sprites.Bitmap("void_shields", W, 16) : shields;
        buildShields();
        newWave(ctx);
        playerX = 24;
    }

    private void buildShields() {
        shields.clear();
        for (int i = 0; i < 4; i++) {
            // Centres each 22-pixel shield on a fifth of the width: the centres are 44, 89, 134
            // and 179, so the first shield starts at x 33.
            int x0 = W * (i + 1) / 5 - 11;
            for (int y = 0; y < 16; y++) for (int x = 0; x < 22; x++) {
                // The arch: a rounded block with the bite taken out from below.
                boolean on = true;
                int edge = Math.min(x, 21 - x);
                // Rounds the top corners: row 0 loses four pixels at each edge, row 3 only one.
                if (y < 4 && edge < 4 - y) on = false;
                if (y >= 11 && x >= 7 && x <= 14) {
                    int d = y - 11;
                    // Carves the arch from row 11 down. At the edge columns 7 and 14 the threshold
                    // is -2, so those columns are cut from row 11. At the middle columns 10 and 11
                    // it is 1, so row 11 stays solid and the cut starts at row 12.
                    if (d >= Math.min(x - 7, 14 - x) - 2) on = false;
                }
                if (on) shields.set(x0 + x, y, 0xFF60FF70);
            }
        }
    }

    private void newWave(ArcadeContext ctx) {
        for (boolean[] r : alive) java.util.Arrays.fill(r, true);
        aliveCount = ROWS * COLS;
        // Each new wave starts 8 pixels lower, up to four waves deep, so the fifth and later waves
        // all start at y 80.
        fx = 24; fy = 48 + Math.min(wave, 4) * 8;
        fdir = 1; stepTimer = 0; bombTimer = 60;
        // The first saucer comes 900 to 1499 ticks into the wave.
        saucerTimer = 900 + ctx.random().nextInt(600); saucer = false;
        shotLive = false;  waveTimer = 90;
        // wave is incremented last, so during the first wave it reads 1.
        wave++;
    }

    /** Marching is a countdown — steps get closer together as they thin and
     *  a touch faster each wave, up to the sixth. */
    private int stepInterval() {
        // Example: 55 alive in wave 1 gives round(49.5) = 50 ticks per step; in wave 3 the factor
        // 0.81 gives 40; one survivor gives 1, the floor set by max.
        return Math.max(1, (int) Math.round(aliveCount * 0.9 * Math.pow(0.9, Math.min(wave - 1, 5))));
    }

    @Override public void tick(ArcadeContext ctx) {
        // Ticking booms fade on their own.
        for (Iterator<int[]> it = booms.iterator(); it.hasNext();)
            if (--it.next()[2] <= 0) it.remove();
        if (saucerScoreTimer > 0) saucerScoreTimer--;
        // After a landing, 120 more ticks let the ship explosion play before the game reports
        // over.
        if (landed) { if (++deadTimer > 120) over = true; return; }
        if (waveTimer > 0) { waveTimer--; return; }
        if (deadTimer > 0) {
            if (--deadTimer == 0) {
                // The hit already took the life, so reaching zero here ends the game; otherwise
                // bombs are cleared so the respawned ship is not hit at once.
                if (lives <= 0) over = true;
                else { bombs.clear(); playerX = 24; }
            }
            return;
        }

        if (ctx.held(ArcadeContext.Btn.LEFT)) playerX = Math.max(8, playerX - 1.5);
        // The ship stays 8 pixels from the left and its right edge stays 8 from the right, since
        // it is 13 wide.
        if (ctx.held(ArcadeContext.Btn.RIGHT)) playerX = Math.min(W - 21, playerX + 1.5);
        // Only one player shot exists at a time; a press while it is live does nothing.
        if ((ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.UP)) && !shotLive) {
            shotLive = true; shotX = playerX + 6; shotY = PLAYER_Y - 4; shots++;
            ctx.sfx(Chiptune.Inst.BIT, 84, 0.3f);
        }
        moveShot(ctx);
        marchFormation(ctx);
        dropBombs(ctx);
        moveBombs(ctx);
        moveSaucer(ctx);

        // Checked after the whole update, so the final kill of a wave is shown for at most this
        // tick before the formation resets.
        if (aliveCount == 0) {
            // The wall is clean. Fanfare, then do it again, faster.
            ctx.sfx(Chiptune.Inst.CHIME, 84, 0.6f);
            ctx.sfx(Chiptune.Inst.CHIME, 88, 0.6f);
            ctx.sfx(Chiptune.Inst.CHIME, 91, 0.6f);
            bombs.clear();
            newWave(ctx);
        }
    }

    private int alienX(int col) { return fx + col * CW; }
    private int alienY(int row) { return fy + row * CH; }

    private void marchFormation(ArcadeContext ctx) {
        // Because stepInterval is reread each tick, a kill shortens the wait for the step already
        // under way.
        if (++stepTimer < stepInterval()) return;
        stepTimer = 0;
        frame2 ^= 1;
        ctx.sfx(Chiptune.Inst.BASS, BEAT[beat], 0.7f);
        beat = (beat + 1) % BEAT.length;

        // Bounds of the formation (killed columns can't block the march).
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int maxY = 0;
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++) if (alive[r][c]) {
            int k = ROW_KIND[r];
            int x = alienX(c) + (CW - KIND_W[k]) / 2;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x + KIND_W[k]);
            maxY = Math.max(maxY, alienY(r) + 8);
        }
        // The formation turns once its leading edge plus a 2-pixel step would pass 6 pixels from a
        // wall. That tick it drops 8 and does not move sideways.
        if ((fdir > 0 && maxX + 2 > W - 6) || (fdir < 0 && minX - 2 < 6)) {
            fy += 8; // the wall hit drops them a row
            fdir = -fdir;
            // maxY was measured before the drop, so it is moved too to keep the shield and landing
            // checks current.
            maxY += 8;
        } else {
            fx += 2 * fdir;
        }
        // Formation reaches the shields — they eat the line.
        if (maxY >= SHIELD_Y) for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++)
            if (alive[r][c]) {
                // y is the alien's top in shield-bitmap rows; any of its 8 rows that fall in 0..15
                // are erased across the full cell width.
                int y = alienY(r) - SHIELD_Y;
                if (y + 8 > 0 && y < 16)
                    for (int j = Math.max(0, y); j < Math.min(16, y + 8); j++)
                        for (int i = 0; i < CW; i++) shields.set(alienX(c) + i, j, 0);
            }
        // Landing is judged by the lowest living alien's bottom edge reaching the ship row.
        if (maxY >= PLAYER_Y) { // they landed — game over, via a proper explosion
            landed = true; deadTimer = 0;
            booms.add(new int[]{(int) playerX, PLAYER_Y, 120, 3});
            ctx.music().stop(); ctx.sfx(Chiptune.Inst.DIDGERIDOO, 36, 0.8f);
        }
    }

    private void moveShot(ArcadeContext ctx) {
        if (!shotLive) return;
        // Step in small bites so the shot can't skip a shield cell.
        for (int s = 0; s < 4 && shotLive; s++) {
        shotY -= 1.25;
        int sx = (int) shotX, sy = (int) shotY;
        // Shots that leave the top burst just below the score line.
        if (sy < 20) { shotLive = false; booms.add(new int[]{sx - 3, 20, 12, 1}); break; }
        // Shields — a shot carves a crater and stops.
        int ly = sy - SHIELD_Y;
        if (ly >= 0 && ly < 16 && (shields.get(sx, ly) >>> 24) != 0) {
            crater(ctx, sx, ly, false);
            shotLive = false; break;
        }
        // The flying saucer hangs in the top lane. Hit it.
        if (saucer && sy >= 28 && sy < 35 && sx >= saucerX && sx < saucerX + 16) {
            shotLive = false;
            saucer = false;
            int[] table = {100, 50, 50, 100, 150, 100, 100, 50, 300, 100, 100, 100, 50, 150, 100};
            // shots was incremented when this shot was fired, so the shot count picks the entry:
            // with 8 shots fired it scores 300, and after 15 the table repeats.
            saucerScore = table[shots % table.length];
            saucerScoreX = (int) saucerX; saucerScoreTimer = 60;
            addScore(ctx, saucerScore);
            ctx.sfx(Chiptune.Inst.BELL, 84, 0.6f);
            ctx.sfx(Chiptune.Inst.BELL, 91, 0.5f);
            break;
        }
        // The formation, bottom row first.
        shotSuccess:
        for (int r = ROWS - 1; r >= 0 && shotLive; r--) {
            int ay = alienY(r);
            if (sy < ay || sy >= ay + 8) continue;
            for (int c = 0; c < COLS; c++) if (alive[r][c]) {
                int k = ROW_KIND[r];
                int ax = alienX(c) + (CW - KIND_W[k]) / 2;
                if (sx >= ax && sx < ax + KIND_W[k]) {
                    alive[r][c] = false; aliveCount--; shotLive = false;
                    booms.add(new int[]{ax, ay, 16, 0});
                    addScore(ctx, KIND_POINTS[k]);
                    ctx.sfx(Chiptune.Inst.SNARE, -1, 0.5f);
                    ctx.sfx(Chiptune.Inst.BIT, 50, 0.4f);
                    break shotSuccess;
                }
            }
        }
        }
    }

    private void addScore(ArcadeContext ctx, int n) {
        score += n;
        // After the bonus at 1500 the next threshold moves to 1,001,500.
        if (score >= nextLife) { nextLife += 1000000; lives++; ctx.sfx(Chiptune.Inst.CHIME, 88, 0.7f); }
    }

    /** Carve a little crater out of a shield cell — from above (shifted down
     *  by one row) or from below (shifted up by one row). */
    private void crater(ArcadeContext ctx, int x, int y, boolean fromAbove) {
        Random rand = ctx.random();
        // Pixels within distance 2 of the hit are always cleared. Those out to about 3.2 are
        // cleared with a two in three chance, which gives ragged edges.
        for (int j = -3; j <= 3; j++) for (int i = -3; i <= 3; i++) {
            int d = i * i + j * j;
            if (d <= 4 || (d <= 10 && rand.nextInt(3) > 0))
                shields.set(x + i, y + j + (fromAbove ? 1 : -1), 0);
        }
        ctx.sfx(Chiptune.Inst.HAT, -1, 0.3f);
    }

    private void dropBombs(ArcadeContext ctx) {
        // When the timer runs out but bombs are at the cap, it is not reset, so a bomb drops on
        // the first tick a slot frees.
        if (--bombTimer > 0) return;
        // Wave 1 allows two bombs at once, later waves three.
        int cap = Math.min(3, 1 + wave);
        if (bombs.size() >= cap) return;
        // Bombs come quicker each wave and as the formation thins.
        bombTimer = Math.max(18, 70 - wave * 6 - (ROWS * COLS - aliveCount));
        // Half the time the column above you; otherwise a random column
        // that still has aliens in it.
        int col = -1;
        // Example: playerX 100 and fx 24 give (106 - 24) / 16 = 5.1, column 5. The cast truncates
        // toward zero, so a small negative value also gives column 0.
        if (ctx.random().nextBoolean()) col = (int) ((playerX + 6 - fx) / CW);
        // A column outside the grid or with no survivors falls back to a random column that still
        // has aliens.
        if (col < 0 || col >= COLS || bottom(col) < 0) {
            List<Integer> cols = new ArrayList<>();
            for (int c = 0; c < COLS; c++) if (bottom(c) >= 0) cols.add(c);
            if (cols.isEmpty()) return;
            col = cols.get(ctx.random().nextInt(cols.size()));
        }
        int r = bottom(col);
        // The bomb starts centred under the lowest living alien of that column, at its bottom
        // edge.
        bombs.add(new double[]{alienX(col) + CW / 2 - 1, alienY(r) + 8,
                ctx.random().nextInt(3)}); // 0 = straight, 1 = zig, 2 = plunger
    }

    private int bottom(int col) {
        // Returns the lowest living row of a column, or -1 when it is empty.
        for (int r = ROWS - 1; r >= 0; r--) if (alive[r][col]) return r;
        return -1;
    }

    private void moveBombs(ArcadeContext ctx) {
        // Bomb speed is 1.35 pixels per tick in wave 1 and rises by 0.15 a wave up to 2.6.
        double speed = Math.min(2.6, 1.2 + wave * 0.15);
        for (Iterator<double[]> it = bombs.iterator(); it.hasNext();) {
            double[] b = it.next();
            b[1] += speed;
            int bx = (int) b[0], by = (int) b[1];
            // The bomb's tip is 6 pixels below its y. Both of its pixel columns are tested against
            // the shields.
            int ly = by + 6 - SHIELD_Y;
            if (ly >= 0 && ly < 16 && ((shields.get(bx, ly) >>> 24) != 0 || (shields.get(bx + 1, ly) >>> 24) != 0)) {
                crater(ctx, bx, ly, true); it.remove(); continue;
            }
            // A live shot and a bomb that come close cancel each other, with a burst drawn at the
            // bomb.
            if (shotLive && Math.abs(shotX - b[0]) < 3 && Math.abs(shotY - b[1] - 3) < 5) {
                it.remove(); shotLive = false; booms.add(new int[]{bx - 5, by, 10, 1}); continue;
            }
            if (by + 6 >= PLAYER_Y + 1 && by <= PLAYER_Y + 8) {
                if (bx + 2 >= playerX && bx <= playerX + 13) {
                    // The player's ship is hit.
                    it.remove(); lives--; deadTimer = 90; shotLive = false;
                    ctx.sfx(Chiptune.Inst.DIDGERIDOO, 40, 0.7f);
                    ctx.sfx(Chiptune.Inst.SNARE, -1, 0.7f);
                    return;
                }
            }
            // A bomb reaching the ground line bursts green there and is removed.
            if (by + 6 >= GROUND) { booms.add(new int[]{bx - 5, GROUND - 7, 10, 2}); it.remove(); }
        }
    }

    private void moveSaucer(ArcadeContext ctx) {
        if (!saucer) {
            // Only appears when there's a real crowd left.
            if (--saucerTimer <= 0 && aliveCount > 8) {
                saucer = true; saucerDir = ctx.random().nextBoolean() ? 1 : -1;
                // Entering 16 pixels off screen and leaving past -20 or W + 4 lets the sprite
                // slide fully in and out.
                saucerX = saucerDir > 0 ? -16 : W;
                saucerTimer = 1200 + ctx.random().nextInt(900);
            }
            return;
        }
        saucerX += saucerDir * 0.9;
        if (ctx.ticks() % 8 == 0)
            ctx.sfx(Chiptune.Inst.FLUTE, ctx.ticks() % 16 == 0 ? 79 : 84, 0.15f);
        if (saucerX < -20 || saucerX > W + 4) saucer = false;
    }

    @Override public boolean isOver() { return over; }
    @Override public int score() { return score; }
    @Override public void dispose() { if (sheet != null) sheet.release(); if (shields != null) shields.release(); }

    // ----- rendering -----

    private void hud(ArcadeCanvas c) {
        c.text("SCORE", 8, 4, 0xFFB040E0);
        c.text(String.format(Locale.ROOT, "%06d", score), 8, 13, 0xFFFFFFFF);
        c.textRight("HIGH", W - 8, 4, 0xFFB040E0);
        // The high score shown rises live once the current score passes the stored one.
        c.textRight(String.format(Locale.ROOT, "%06d", Math.max(hi, score)), W - 8, 13, 0xFFFFFFFF);
        c.textCentered("WAVE " + Math.max(1, wave), W / 2, 4, 0xFF4CFF6A);
        c.rect(0, GROUND, W, 1, 0xFF60FF70);
        // Lives, bottom-left the old way.
        c.text(Integer.toString(Math.max(0, lives)), 8, GROUND + 4, 0xFFFFFFFF);
        // The ship in play is not drawn here, so only lives - 1 spares appear, at most five.
        for (int i = 0; i < Math.min(5, lives - 1); i++)
            c.sprite(sheet, "ship", 20 + i * 16, GROUND + 4);
    }

    private void drawFormation(ArcadeCanvas c, int ox, int oy, int f) {
        for (int r = 0; r < ROWS; r++) {
            int k = ROW_KIND[r];
            c.tint(ROW_COLOR[r]);
            for (int col = 0; col < COLS; col++) if (alive[r][col])
                c.sprite(sheet, "abc".charAt(k) + Integer.toString(f),
                        ox + col * CW + (CW - KIND_W[k]) / 2f, oy + r * CH);
        }
        c.untint();
    }

    @Override public void render(ArcadeCanvas c, float partial) {
        hud(c);
        drawFormation(c, fx, fy, frame2);
        c.bitmap(shields, 0, SHIELD_Y);
        if (saucer) c.sprite(sheet, "saucer", (float) saucerX, 28);
        if (saucerScoreTimer > 0) c.text(Integer.toString(saucerScore), saucerScoreX, 28, 0xFFFF4040);
        // While deadTimer runs, the ship explosion alternates frames every 5 ticks.
        if (deadTimer > 0 && !landed) c.sprite(sheet, "shipboom" + (deadTimer / 5 % 2), (float) playerX, PLAYER_Y);
        else if (!landed) c.sprite(sheet, "ship", (float) playerX, PLAYER_Y);
        if (shotLive) c.rect((int) shotX, (int) shotY, 1, 4, 0xFFFFFFFF);
        // Each bomb wears its personality: straight down, zig-zag, or plunger.
        long t = System.currentTimeMillis() / 80;
        for (double[] b : bombs) {
            int bx = (int) b[0], by = (int) b[1], kind = (int) b[2];
            int col = kind == 0 ? 0xFFFFFFFF : kind == 1 ? 0xFFFF80F0 : 0xFFFFE070;
            for (int j = 0; j < 6; j++) {
                int wob = kind == 0 ? (((j + t) % 3 == 0) ? 1 : 0)
                        : kind == 1 ? (int) ((j + t) % 2) : (j == 2 ? -1 : 0);
                c.rect(bx + wob, by + j, kind == 2 && j == 2 ? 3 : 1, 1, col);
            }
        }
        for (int[] b : booms) {
            if (b[3] == 0) c.sprite(sheet, "boom", b[0], b[1]);
            else if (b[3] == 1 || b[3] == 2) {
                c.tint(b[3] == 2 ? 0xFF60FF70 : 0xFFFF4040);
                c.sprite(sheet, "boom", b[0], b[1], 10, 6);
                c.untint();
            } else c.sprite(sheet, "shipboom" + (b[2] / 5 % 2), b[0], b[1]);
        }
        if (waveTimer > 0 && wave > 0) c.textBig("WAVE " + wave, W / 2, 130, 0xFF4CFF6A, 2);
        if (landed) c.textBig("THEY LANDED", W / 2, 130, 0xFFFF4040, 1);
    }

    @Override public void renderAttract(ArcadeCanvas c, long frame) {
        c.text("SCORE", 8, 4, 0xFFB040E0);
        c.textRight("HIGH", W - 8, 4, 0xFFB040E0);
        c.textRight(String.format(Locale.ROOT, "%06d", hi), W - 8, 13, 0xFFFFFFFF);
        int f = (int) (frame / 30 % 2);
        // The attract screen marks every cell alive so the demo formation draws complete; start's
        // newWave refills the grid anyway.
        for (int r = 0; r < ROWS; r++) java.util.Arrays.fill(alive[r], true);
        // sway runs 16 down to 0 and back up over 640 frames, rocking the demo formation sideways.
        int sway = (int) Math.abs(frame / 20 % 32 - 16);
        drawFormation(c, 16 + sway, 32, f);
        // The score table.
        int y = 190;
        String[] ids = {"saucer", "a" + f, "b" + f, "c" + f};
        String[] pts = {"= ? MYSTERY", "= 30 POINTS", "= 20 POINTS", "= 10 POINTS"};
        int[] cols = {0xFFFF4040, ROW_COLOR[0], ROW_COLOR[1], ROW_COLOR[3]};
        for (int i = 0; i < 4; i++) {
            // Lays the four legend entries out as two columns of two, 14 pixels apart.
            int x = i < 2 ? 18 : 122, yy = y + (i % 2) * 14;
            if (i > 0) c.tint(cols[i]);
            c.sprite(sheet, ids[i], x, yy);
            c.untint();
            c.text(pts[i], x + 18, yy, 0xFFFFFFFF);
        }
    }
}
