/*
 * Runs a tile-based maze chase on a 28 by 28 grid, advanced one tick at a time by the arcade host:
 * init builds the sprite sheet and two maze bitmaps, start resets the run, tick applies input,
 * timers, movement, eating, releases and collisions, and render draws the HUD, maze, snack,
 * chasers, player and score popups. All movers keep positions in maze-local pixels and make turn
 * decisions only at tile centres, inside advance. Four countdowns (clear, death, ready, freeze)
 * are checked in that order at the top of tick, and any active one suspends normal play for that
 * tick. The pellets grid, wave phase and fright timer are shared by eating, targeting and drawing.
 * init must run before render or renderAttract, since both read the sheet it builds.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A maze chase game: the MUNCHER eats dots while four procedural pixel-art chasers, the
 * KLAXON, PINWHEEL, SLINK and GRUMBLE, hunt it. Quick turns, a release schedule,
 * scatter/chase waves, power pellets with escalating chain scoring, and bonus snacks.
 */
public class MuncherMazeGame implements ArcadeGame {

    /**
     * Eight-pixel tiles make the 28 by 28 grid a 224 by 224 pixel field; the tile under a mover is
     * floor(pixel / T).
     */
    private static final int T = 8;        // tile size
    private static final int COLS = 28;
    private static final int ROWS = 28;
    /**
     * Added only when drawing, so movement, collision and popup coordinates all stay maze-local.
     */
    private static final int OY = 16;      // y of the maze in screen space

    // Cardinal directions: 0 right, 1 down, 2 left, 3 up
    private static final int[] DX = {1, 0, -1, 0};
    /**
     * The opposite of direction d is (d + 2) % 4; for example RIGHT 0 reverses to LEFT 2, and UP 3
     * reverses to DOWN 1.
     */
    private static final int[] DY = {0, 1, 0, -1};
    private static final int RIGHT = 0, DOWN = 1, LEFT = 2, UP = 3;

    // The Muncher Maze: '#' wall, '.' dot, 'o' power pellet, ' ' empty dark lane,
    // '-' ghost-house gate, 'h' house interior.
    private static final String[] MAZE = {
            "############################",
            "#..........................#",
            "#o#####.############.#####o#",
            "#.#####.############.#####.#",
            "#....##..............##....#",
            "####.#######.##.#######.####",
            "####.#######.##.#######.####",
            "####......##....##......####",
            "####.####.########.####.####",
            "####.####.########.####.####",
            "#....####..........####....#",
            "#.##.####.###--###.####.##.#",
            "#.##.####.#hhhhhh#.####.##.#",
            "     .....#hhhhhh#.....     ",
            "####.####.#hhhhhh#.####.####",
            "####.####.########.####.####",
            "####....................####",
            "####.####.##.##.##.####.####",
            "####.####.##.##.##.####.####",
            "#.......#..........#.......#",
            "#.#####.############.#####.#",
            "#.#####.############.#####.#",
            "#..........................#",
            "#.####.##.##.##.##.##.####.#",
            "#o####.##.##.##.##.##.####o#",
            "#.####.##.##.##.##.##.####.#",
            "#......##..........##......#",
            "############################",
    };

    // House geometry (pixels): door column, the tile row above the gate, and the house floor.
    private static final double DOOR_X = 112, OUT_Y = 84, HOME_Y = 108;
    /**
     * X is the house slot indexed by chaser id. The door column 112 lies on the boundary between
     * tiles 13 and 14, whose centres are 108 and 116. OUT_Y 84 is the centre of row 10 and HOME_Y
     * 108 the centre of row 13.
     */
    private static final double[] HOUSE_X = {112, 112, 96, 128};
    /**
     * Scatter targets in tile coordinates, indexed by id. They lie beyond the grid rows, so a
     * chaser never reaches one and instead keeps circling the nearest corner.
     */
    private static final int[][] CORNERS = {{25, -2}, {2, -2}, {27, 29}, {0, 29}};
    /**
     * A housed chaser leaves once dotsThisLife reaches its RELEASE_DOTS entry and lifeTimer
     * reaches its RELEASE_TIME entry. Chaser 0 starts outside, so its zeros only matter in
     * principle.
     */
    private static final int[] RELEASE_DOTS = {0, 0, 30, 60};
    /**
     * Ticks of live play since the current life began, compared with lifeTimer in release.
     */
    private static final int[] RELEASE_TIME = {0, 60, 300, 540};
    // Scatter/chase waves (ticks)
    private static final int[] PHASES = {420, 1200, 420, 1200, 300, 1200, 300};

    /**
     * Item texture names, indexed by snackKind and drawn through snack(); they pair by index with
     * SNACK_POINTS.
     */
    private static final String[] SNACKS = {
            "apple", "sweet_berries", "glow_berries", "melon_slice",
            "golden_apple", "cookie", "cake", "golden_carrot"};
    /**
     * The value of a picked-up snack. Level 3 gives snackKind 2, worth 500; level 8 and later all
     * give 5000.
     */
    private static final int[] SNACK_POINTS = {100, 300, 500, 700, 1000, 2000, 3000, 5000};

    // Music: bouncy minor theme, a faster frightened riff, and the opener.
    private static final Chiptune.Song THEME = new Chiptune.Song(132, 2)
            .track(Chiptune.Inst.BIT, 0.35f,
                    "C5 R G4 R Eb5 R D5 C5 | Bb4:2 G4:2 Bb4 C5 R:2 | C5 R G4 R F5 R Eb5 D5 | C5:4 R:4 | "
                            + "Ab4 R C5 R Eb5 R F5 Eb5 | D5:2 Bb4:2 D5 Eb5 R:2 | C5 Eb5 D5 C5 Bb4 G4 Bb4 B4 | C5:4 R:4")
            .track(Chiptune.Inst.BASS, 0.5f,
                    "C2 R C3 R C2 R C3 R | Bb1 R Bb2 R Bb1 R Bb2 R | Ab1 R Ab2 R Ab1 R Ab2 R | "
                            + "G1 R G2 R G1 R B1 R | Ab1 R Ab2 R Ab1 R Ab2 R | Bb1 R Bb2 R Bb1 R Bb2 R | "
                            + "G1 R G2 R G1 R G2 R | C2 R C3 R C2 R G1 R")
            .track(Chiptune.Inst.HAT, 0.18f,
                    "K H H H S H H H");
    /**
     * Replaces THEME while a power pellet's fright timer runs; THEME resumes when that timer
     * reaches zero.
     */
    private static final Chiptune.Song FRIGHT = new Chiptune.Song(150, 2)
            .track(Chiptune.Inst.BIT, 0.3f,
                    "G4 C5 Eb5 C5 G4 C5 Eb5 C5 | Ab4 C5 F5 C5 Ab4 C5 F5 C5")
            .track(Chiptune.Inst.BASS, 0.45f,
                    "C2:2 C2:2 C2:2 C2:2 | F1:2 F1:2 F1:2 F1:2");
    /**
     * Started by start after resetLife has stopped the music; THEME begins only when the ready
     * countdown ends.
     */
    private static final Chiptune.Song INTRO = new Chiptune.Song(190, 2)
            .track(Chiptune.Inst.BIT, 0.5f,
                    "C4 G4 C5 R Bb4 G4 Eb4 R | F4 Ab4 C5 R D5 Bb4 G4:2 | C5:2 G4:2 Eb5:2 D5 C5 | C5:6 R:2")
            .track(Chiptune.Inst.BASS, 0.55f,
                    "C2:4 G1:4 | F1:4 G1:4 | Ab1:4 G1:4 | C2:8")
            .once();

    /**
     * At a tile centre, x and y equal tile * T + 4. stopped is set when the facing tile is blocked
     * there, and drawMuncher uses it to hold the mouth frame.
     */
    private static class Mover {
        double x, y;
        int dir;
        boolean stopped;
    }

    /**
     * Normal cycle: HOUSE, then EXITING, then NORMAL; once eaten, EYES, then ENTERING, then
     * EXITING again. Only NORMAL and EYES move on the grid through advance.
     */
    private enum GState { HOUSE, EXITING, NORMAL, EYES, ENTERING }

    /**
     * scared is kept apart from state so that housed or exiting chasers can be frightened too.
     * reverse is a pending flip consumed at the next tile centre by choose. bob is the phase of
     * the in-house bobbing.
     */
    private static final class Chaser extends Mover {
        final int id;
        GState state;
        boolean scared;
        boolean reverse;
        double bob;
        Chaser(int id) { this.id = id; }
    }

    /**
     * Built once in buildSprites; key names such as m1, ml1, c2a and sb are looked up by the draw
     * methods.
     */
    private Sprites.Sheet sheet;
    /**
     * Both maze bitmaps are painted once in init; mazeFlash is swapped in by drawMaze during the
     * level-clear blink.
     */
    private Sprites.Bitmap maze;
    private Sprites.Bitmap mazeFlash;

    /**
     * Per-level copy of the dots: '.' dot, 'o' power pellet, or ' ' when eaten or when the tile
     * never held one.
     */
    private final char[][] pellets = new char[ROWS][COLS];
    /**
     * Reaching zero ends the level. dotsThisLevel triggers snacks at its 70th and 170th dot, and
     * dotsThisLife drives releases and restarts with each life.
     */
    private int pelletsLeft;
    private int dotsThisLevel;
    private int dotsThisLife;

    private final Mover muncher = new Mover();
    /**
     * The latest arrow pressed. advance takes it only at a tile centre where the next tile is
     * open, while tick applies it at once if it is a reversal.
     */
    private int wantDir;

    /**
     * Array index equals id, which target relies on when it reads chasers[0] for SLINK.
     */
    private final Chaser[] chasers = {
            new Chaser(0), new Chaser(1), new Chaser(2), new Chaser(3)};

    /**
     * Only one bonus life exists: nextLifeAt starts at 10000 and becomes Integer.MAX_VALUE once it
     * is awarded.
     */
    private int score, lives, level, nextLifeAt, hi;
    private int phase, phaseTimer;
    private int frightTimer, eatenChain;
    /**
     * Countdowns that pause normal play, checked at the top of tick in the order clear, death,
     * ready, freeze.
     */
    private int ready, freeze, deathTimer, clearTimer;
    /**
     * sinceDot counts ticks since the last dot and is also reset when a chaser is released, so
     * each idle release waits anew.
     */
    private int lifeTimer, sinceDot, snackTimer, snackKind;
    /**
     * waka flips on every pellet to alternate the eating sound between two pitches.
     */
    private boolean over, waka;
    /**
     * Global tick counter used for animation frames, pellet blinking and the frightened-turn hash.
     */
    private long anim;
    /**
     * Each entry holds x, y, amount and ttl; tick decrements ttl and removes the entry once it
     * reaches zero.
     */
    private final List<int[]> popups = new ArrayList<>(); // x, y, amount, ttl

    /**
     * Rows outside the grid read as wall. Columns wrap, so column -1 reads column 27, and the open
     * ends of row 13 join into a tunnel.
     */
    private static char tile(int c, int r) {
        if (r < 0 || r >= ROWS) return '#';
        return MAZE[r].charAt(Math.floorMod(c, COLS)); // wraps through the side tunnels
    }

    /**
     * Only '#' receives the wall body and rails when the maze is painted; the gate is drawn
     * separately.
     */
    private static boolean wallTile(char ch) {
        return ch == '#';
    }

    /** Walls, the house gate and the house interior block movement through the maze. */
    private static boolean blocked(int c, int r) {
        // The gate blocks chasers as well as the player. Chasers pass through it only by the
        // direct house walks in moveChaser, never by way of advance.
        char ch = tile(c, r);
        return ch == '#' || ch == '-' || ch == 'h';
    }

    /** Paint the maze: dark lanes, bright rail (line) with a thin second rail (inner). */
    private static void paintMaze(Sprites.Bitmap bmp, int line, int inner) {
        // A rail is drawn on each wall edge whose neighbour is open lane. For each such edge, a
        // bright line sits at the outer pixel and a thin inner line two pixels further in.
        bmp.clear();
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                char ch = tile(c, r);
                int x = c * T, y = r * T;
                // The gate is a two-pixel bar three pixels up from the tile bottom, leaving the
                // rest of the tile dark.
                if (ch == '-') {
                    bmp.fill(x, y + T - 5, T, 2, 0xFFFFB8DE); // gate over the dark lane
                    continue;
                }
                if (!wallTile(ch)) continue;
                bmp.fill(x, y, T, T, 0xFF0A0A26); // wall body stays dark
                // Neighbours are tested with inside, not tile, so out-of-range cells do not wrap
                // and count as filled, and the outer border gets no rail.
                boolean open0 = !inside(c + 1, r), open1 = !inside(c, r + 1);
                boolean open2 = !inside(c - 1, r), open3 = !inside(c, r - 1);
                if (open0) { bmp.fill(x + T - 1, y, 1, T, line); bmp.fill(x + T - 3, y, 1, T, inner); }
                if (open2) { bmp.fill(x, y, 1, T, line); bmp.fill(x + 2, y, 1, T, inner); }
                if (open1) { bmp.fill(x, y + T - 1, T, 1, line); bmp.fill(x, y + T - 3, T, 1, inner); }
                if (open3) { bmp.fill(x, y, T, 1, line); bmp.fill(x, y + 2, T, 1, inner); }
            }
        }
    }

    /**
     * Unlike tile, inside does not wrap. The house interior and gate count as filled, so walls
     * facing them stay unrailed.
     */
    private static boolean inside(int c, int r) {
        if (r < 0 || r >= ROWS || c < 0 || c >= COLS) return true; // ink to the map edge
        char ch = MAZE[r].charAt(c);
        return ch == '#' || ch == 'h' || ch == '-';
    }

    /**
     * Reads the stored high score, builds the sprite sheet and paints the normal and flash mazes,
     * each 224 by 224 pixels.
     */
    @Override
    public void init(ArcadeContext ctx) {
        hi = ctx.highScore();
        buildSprites();
        maze = new Sprites.Bitmap("muncher_maze", COLS * T, ROWS * T);
        mazeFlash = new Sprites.Bitmap("muncher_maze_flash", COLS * T, ROWS * T);
        paintMaze(maze, 0xFF7A4CFF, 0xFF2C1A80);
        paintMaze(mazeFlash, 0xFFFFFFFF, 0xFF9090A0);
    }

    // ---- procedural sprites ----

    private void buildSprites() {
        // Every procedural sprite goes into one 128 by 128 atlas through this builder.
        Sprites.Builder b = Sprites.builder("muncher", 128, 128);

        // Muncher: disc with a wedge mouth
        for (int m = 0; m < 3; m++) {
            // Frames m0 to m2 open the mouth wider: half is 0, 1 or 3, so the mouth spans rows 8,
            // 7 to 9, and 5 to 11 on the right side.
            int[] px = new int[13 * 13];
            for (int y = 0; y < 13; y++) {
                for (int x = 0; x < 13; x++) {
                    // corner is the taxicab distance to the nearest square corner. Pixels under 2
                    // are skipped to round the disc, and those at exactly 2 form its diagonal
                    // outline.
                    int corner = Math.min(x, 12 - x) + Math.min(y, 12 - y);
                    if (corner < 2) continue;
                    boolean edge = x == 0 || y == 0 || x == 12 || y == 12 || corner == 2;
                    int c = edge ? 0xFFB08A10 : 0xFFF2D13A; // outline, then body
                    if (y <= 2 && !edge) c = 0xFFFFE87A;    // highlight dome
                    int half = m == 0 ? 0 : (m == 1 ? 1 : 3);
                    // In frame 0 the mouth starts one column later, at x 6, leaving a thin closed
                    // slit.
                    if (x >= 5 && y >= 8 - half && y <= 8 + half && (m == 0 ? x >= 6 : true)) {
                        c = 0xFF5A1010;                      // the wedge mouth
                        // Teeth alternate columns, odd on the upper edge of the mouth and even on
                        // the lower edge.
                        if (m > 0 && y == 8 - half && x % 2 == 1) c = 0xFFFFFFFF; // teeth
                        if (m > 0 && y == 8 + half && x % 2 == 0) c = 0xFFFFFFFF;
                    }
                    // The eye is painted after the mouth, so it always wins that 2 by 2 area; its
                    // top-left pixel is a white glint.
                    if ((x == 7 || x == 8) && (y == 3 || y == 4))
                        c = (x == 7 && y == 3) ? 0xFFFFFFFF : 0xFF101010; // eye
                    px[y * 13 + x] = c;
                }
            }
            b.add("m" + m, 13, 13, px);
            // The left-facing copy is stored as ml plus the frame number; up and down reuse the
            // right-facing frames by rotation in drawMuncher.
            b.mirror("ml" + m, "m" + m);
        }

        // Chaser frames are 14 columns by 13 rows of palette letters. Keys are c, then the id,
        // then a or b, which drawChaser and renderAttract build from the id and the animation
        // parity.
        String[] c0a = {
                "......yy......", "......##......", "..##########..", ".#RRRRRRRRRR#.",
                ".#RwwwRRwwwR#.", ".#RwkwRRwkwR#.", ".#RwwwRRwwwR#.", ".#RRRRRRRRRR#.",
                ".#R#R#R#R#RR#.", ".#RRRRRRRRRR#.", "..##########..", "..#.##..##.#..",
                ".##.##..##.##."
        };
        // Shared colours for outline, eye white, pupil and antenna; each chaser adds its own body
        // letter through with.
        Map<Character, Integer> base = Sprites.palette(
                '#', 0xFF1A1A1A, 'w', 0xFFFFFFFF, 'k', 0xFF1838C0, 'y', 0xFFFFE070);
        b.add("c0a", with(base, 'R', 0xFFFF3838), c0a);
        // leg frame b
        String[] c0b = {
                "......##......", "......##......", "..##########..", ".#RRRRRRRRRR#.",
                ".#RwwwRRwwwR#.", ".#RwkwRRwkwR#.", ".#RwwwRRwwwR#.", ".#RRRRRRRRRR#.",
                ".#RR#R#R#R#R#.", ".#RRRRRRRRRR#.", "..##########..", "..##.#..#.##..",
                "..##.##.##.##."
        };
        b.add("c0b", with(base, 'R', 0xFFFF3838), c0b);

        // Pinwheel: round pink puff with big eyes
        String[] c1a = {
                "......PP......", "......PP......", "....PPPPPP....", "...PPPPPPPP...",
                "..PPwwPPwwPP..", "PPPPwkPPwkPPPP", "PPPPPPPPPPPPPP", "..PPPPPPPPPP..",
                "..PPP#PP#PPP..", "...PPP##PPP...", "....PPPPPP....", "......PP......",
                "......PP......"
        };
        b.add("c1a", with(base, 'P', 0xFFFF7AD9), c1a);
        String[] c1b = {
                ".P..........P.", "..P........P..", "...PPPPPPPP...", "...PPPPPPPP...",
                "..PPwwPPwwPP..", "..PPwkPPwkPP..", "..PPPPPPPPPP..", "..PPPPPPPPPP..",
                "..PPP#PP#PPP..", "...PPP##PPP...", "...PPPPPPPP...", "..P........P..",
                ".P..........P."
        };
        b.add("c1b", with(base, 'P', 0xFFFF7AD9), c1b);

        // Slink: cyan with a ragged hem
        String[] c2a = {
                "..............", ".....CCCC.....", "...CCCCCCCC...", "..CCCCCCCCCC..",
                ".CCwwCCCCwwCC.", ".CCwkCCCCwkCC.", "CCCCCCCCCCCCCC", "CCCCC####CCCCC",
                "CCCCCCCCCCCCCC", "CCCCCCCCCCCCCC", ".CC.CCCC.CCCC.", ".C..CC.C..CC..",
                "....C.....C..."
        };
        b.add("c2a", with(base, 'C', 0xFF4FE3FF), c2a);
        String[] c2b = {
                "..............", ".....CCCC.....", "...CCCCCCCC...", "..CCCCCCCCCC..",
                ".CCwwCCCCwwCC.", ".CCwkCCCCwkCC.", "CCCCCCCCCCCCCC", "CCCCC####CCCCC",
                "CCCCCCCCCCCCCC", "CCCCCCCCCCCCCC", ".CCCC.CCCC.CC.", "..CC..CC.C..C.",
                "..C....C......"
        };
        b.add("c2b", with(base, 'C', 0xFF4FE3FF), c2b);

        // Grumble: tall orange block with a frown
        String[] c3a = {
                "..............", "..OOOOOOOOOO..", ".OOOOOOOOOOOO.", ".OO########OO.",
                ".OOwwOOOOwwOO.", ".OOwkOOOOwkOO.", ".OOOOO##OOOOO.", ".OOOOOOOOOOOO.",
                ".O#OOOOOOOO#O.", ".OO########OO.", ".OOOOOOOOOOOO.", "..OO..OO..OO..",
                ".OOO..OO..OOO."
        };
        b.add("c3a", with(base, 'O', 0xFFFF9A2E), c3a);
        String[] c3b = {
                "..............", "..OOOOOOOOOO..", ".OOOOOOOOOOOO.", ".OO########OO.",
                ".OOwwOOOOwwOO.", ".OOwkOOOOwkOO.", ".OOOOO##OOOOO.", ".OOOOOOOOOOOO.",
                ".O#OOOOOOOO#O.", ".OO########OO.", ".OOOOOOOOOOOO.", "..OO......OO..",
                ".OOO......OOO."
        };
        b.add("c3b", with(base, 'O', 0xFFFF9A2E), c3b);

        // Frightened: blue body, pale zigzag mouth
        String[] scaredA = {
                "..............", "....SSSSSS....", "..SSSSSSSSSS..", ".SSSSSSSSSSSS.",
                ".SSSyySSyySSS.", ".SSSyySSyySSS.", ".SSSSSSSSSSSS.", ".SSySSySSySSS.",
                ".SySySySySySS.", ".SSSSSSSSSSSS.", ".SSSSSSSSSSSS.", ".SS.SSS.SSS.S.",
                ".S...S...S...."
        };
        // The second frightened frame differs only in its last two rows, giving a leg-swap
        // animation.
        String[] scaredB = scaredA.clone();
        scaredB[11] = ".S.SSS.SSS.SS.";
        scaredB[12] = "...S...S...S..";
        // The same two frightened frames are registered under a blue palette (sa, sb) and a white
        // palette (wa, wb), for the end-of-fright flashing.
        Map<Character, Integer> blue = Sprites.palette('S', 0xFF2A3CFF, 'y', 0xFFFFC8A0);
        Map<Character, Integer> white = Sprites.palette('S', 0xFFF0F0F0, 'y', 0xFFFF3030);
        b.add("sa", blue, scaredA).add("sb", blue, scaredB)
                .add("wa", white, scaredA).add("wb", white, scaredB);

        // Eyes-only (returning home)
        b.add("eyes", base, ".ww....ww.", "wwkw..wwkw", "wwww..wwww", ".ww....ww.");

        // sheet is assigned only here; dispose checks it for null, since init may not have run.
        sheet = b.build();
    }

    /**
     * Copies base before adding the key, so the shared palette is never changed; for example, base
     * plus 'R' gives the red chaser palette.
     */
    private static Map<Character, Integer> with(Map<Character, Integer> base, char k, int c) {
        Map<Character, Integer> m = new HashMap<>(base);
        m.put(k, c);
        return m;
    }

    // ---- lifecycle ----

    @Override
    public void start(ArcadeContext ctx) {
        // Full restart: three lives, level 1, one bonus life pending at 10000 points, then a fresh
        // board with 300 ready ticks.
        score = 0;
        lives = 3;
        level = 1;
        nextLifeAt = 10000;
        over = false;
        newLevel();
        resetLife(ctx, 300);
        // Must follow resetLife, which stops the music; played earlier, the intro would be cut off
        // at once.
        ctx.music().play(INTRO);
    }

    /**
     * Restores every dot and power pellet from MAZE and counts them in pelletsLeft; mover
     * positions are reset separately, by resetLife.
     */
    private void newLevel() {
        pelletsLeft = 0;
        dotsThisLevel = 0;
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++) {
                char ch = MAZE[r].charAt(c);
                pellets[r][c] = (ch == '.' || ch == 'o') ? ch : ' ';
                if (pellets[r][c] != ' ') pelletsLeft++;
            }
        snackTimer = 0;
    }

    /**
     * Places every mover at its start and clears the per-life timers. readyTicks is the pause
     * before play resumes: 300 on a new game and 120 after a death or a cleared level.
     */
    private void resetLife(ArcadeContext ctx, int readyTicks) {
        // Pixel (108, 180) is the centre of tile (13, 22), an open lane below the house.
        muncher.x = 108;
        muncher.y = 180;
        muncher.dir = LEFT;
        muncher.stopped = false;
        wantDir = LEFT;
        for (Chaser g : chasers) {
            g.reverse = false;
            g.scared = false;
            // Chaser 0 starts outside above the gate and already NORMAL; the others sit in their
            // house slots until release.
            g.x = HOUSE_X[g.id];
            g.y = (g.id == 0) ? OUT_Y : HOME_Y;
            g.state = (g.id == 0) ? GState.NORMAL : GState.HOUSE;
            g.dir = (g.id == 0) ? LEFT : (g.id == 2 ? DOWN : UP);
            // Phases spaced by 0.9 keep the housed chasers bobbing out of step.
            g.bob = g.id * 0.9;
        }
        // The scatter and chase schedule restarts from its first scatter wave on every life.
        phase = 0;
        phaseTimer = 0;
        frightTimer = 0;
        ready = readyTicks;
        freeze = 0;
        deathTimer = 0;
        lifeTimer = 0;
        sinceDot = 0;
        dotsThisLife = 0;
        popups.clear();
        ctx.music().stop();
    }

    /**
     * Pixels per tick: level 1 gives 1.25, rising by 0.04 a level and capping at 1.41 from level
     * 5.
     */
    private double muncherSpeed() {
        return 1.25 + Math.min(level - 1, 4) * 0.04;
    }

    /**
     * Checks run in priority order: eyes move fastest, then the tunnel slowdown on row 13 outside
     * columns 5 to 22 (which applies even when scared), then scared speed, then a level-based
     * speed from 1.15 to 1.39.
     */
    private double chaserSpeed(Chaser g) {
        if (g.state == GState.EYES) return 2.4;
        int c = (int) Math.floor(g.x / T), r = (int) Math.floor(g.y / T);
        if (r == 13 && (c < 5 || c > 22)) return 0.6; // cruising the tunnels
        if (g.scared) return 0.7;
        return 1.15 + Math.min(level - 1, 4) * 0.06;
    }

    /**
     * Level 1 gives 360 ticks, losing 60 per level down to a floor of 60 ticks from level 6
     * onward.
     */
    private int frightTicks() {
        return Math.max(60, 360 - (level - 1) * 60);
    }

    /**
     * Input is queued first, so turns register even during pauses. Each active countdown returns
     * early, and live play then updates waves, the player, chasers, collisions, snacks and the
     * clear check, in that order.
     */
    @Override
    public void tick(ArcadeContext ctx) {
        anim++;
        // Popups age on every tick, including pause ticks, so the scores from eating a chaser fade
        // during the freeze.
        popups.removeIf(pp -> --pp[3] <= 0);

        // Queue turns coming out of any arrow
        if (ctx.pressed(ArcadeContext.Btn.LEFT) || ctx.held(ArcadeContext.Btn.LEFT)) wantDir = LEFT;
        // When several arrows are held, later checks win: DOWN over UP over RIGHT over LEFT.
        if (ctx.pressed(ArcadeContext.Btn.RIGHT) || ctx.held(ArcadeContext.Btn.RIGHT)) wantDir = RIGHT;
        if (ctx.pressed(ArcadeContext.Btn.UP) || ctx.held(ArcadeContext.Btn.UP)) wantDir = UP;
        if (ctx.pressed(ArcadeContext.Btn.DOWN) || ctx.held(ArcadeContext.Btn.DOWN)) wantDir = DOWN;

        // 150 ticks after the last pellet, the level rises and the board refills, with a 120-tick
        // ready pause.
        if (clearTimer > 0) {
            if (--clearTimer == 0) {
                level++;
                newLevel();
                resetLife(ctx, 120);
            }
            return;
        }
        // The death sequence lasts 120 ticks. The falling sound starts at 90, the point at which
        // render begins shrinking the player.
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer == 90) deathSound(ctx);
            if (deathTimer == 0) {
                lives--;
                if (lives <= 0) over = true;
                else resetLife(ctx, 120);
            }
            return;
        }
        // When the ready pause ends, the main theme starts on that same tick, and movement begins
        // on the next tick.
        if (ready > 0) {
            if (--ready == 0) ctx.music().play(THEME);
            return;
        }
        // After a chaser is eaten, play halts for 45 ticks, except that returning eyes keep moving
        // home.
        if (freeze > 0) {
            freeze--;
            for (Chaser g : chasers)
                if (g.state == GState.EYES || g.state == GState.ENTERING) moveChaser(g);
            return;
        }

        // Both counters advance only during live play, so release timing ignores every pause.
        lifeTimer++;
        sinceDot++;

        // Wave schedule
        if (frightTimer > 0) {
            // The wave timer is suspended while fright runs, so fright time never uses up a
            // scatter or chase wave.
            if (--frightTimer == 0) {
                for (Chaser g : chasers) g.scared = false;
                ctx.music().play(THEME);
            }
        } else if (phase < PHASES.length && ++phaseTimer >= PHASES[phase]) {
            // Each wave change flags every NORMAL chaser to reverse at its next tile centre. Once
            // phase reaches 7, the guard fails and chase continues for the rest of the life.
            phase++;
            phaseTimer = 0;
            for (Chaser g : chasers)
                if (g.state == GState.NORMAL) g.reverse = true;
        }

        // Muncher: reverse at once; other turns wait for a tile centre
        if (wantDir == (muncher.dir + 2) % 4) {
            // A reversal needs no tile centre, because advance can always walk either way along
            // the current lane to the nearest centre.
            muncher.dir = wantDir;
            muncher.stopped = false;
        }
        // eat checks the tile under the player's new position, so a pellet is taken as soon as the
        // player's centre crosses into that tile.
        advance(muncher, muncherSpeed(), true);
        eat(ctx);

        // Releases are decided before movement, so a newly released chaser starts its exit walk on
        // the same tick.
        for (Chaser g : chasers) {
            release(g);
            moveChaser(g);
        }
        // Runs after every mover has stepped, so collisions compare the positions of this tick.
        collide(ctx);

        if (snackTimer > 0) {
            snackTimer--;
            // The snack sits on the door column at y 132, the centre of row 16. Pickup needs the
            // player within 6 pixels on both axes.
            if (Math.abs(muncher.x - DOOR_X) < T - 2 && Math.abs(muncher.y - 132) < T - 2) {
                // The index is clamped so that a snackKind beyond the table still maps to its last
                // entry.
                int pts = SNACK_POINTS[Math.min(snackKind, SNACK_POINTS.length - 1)];
                addScore(ctx, pts);
                popups.add(new int[]{(int) DOOR_X, 132, pts, 90});
                snackTimer = 0;
                ctx.sfx(Chiptune.Inst.BELL, 84, 0.6f);
                ctx.sfx(Chiptune.Inst.BELL, 88, 0.5f);
            }
        }

        // Checked last, and only during live play. Its clearTimer then blocks all further play
        // until the next level starts.
        if (pelletsLeft == 0) {
            clearTimer = 150;
            ctx.music().stop();
            ctx.sfx(Chiptune.Inst.CHIME, 84, 0.6f);
            ctx.sfx(Chiptune.Inst.CHIME, 91, 0.6f);
        }
    }

    private void deathSound(ArcadeContext ctx) {
        // Tempo 400 plays the falling scale quickly so that it fits inside the death countdown.
        Chiptune.Song s = new Chiptune.Song(400, 1)
                .track(Chiptune.Inst.BIT, 0.5f,
                        "C5 B4 Bb4 A4 Ab4 G4 F#4 F4 E4 Eb4 D4 C#4 C4 R R B3 R R Bb3 R R A3:4")
                .once();
        ctx.music().play(s);
    }

    /**
     * The bonus life is granted once; setting nextLifeAt to Integer.MAX_VALUE makes the check
     * unreachable afterwards.
     */
    private void addScore(ArcadeContext ctx, int n) {
        score += n;
        if (score >= nextLifeAt) {
            nextLifeAt = Integer.MAX_VALUE;
            lives++;
            ctx.sfx(Chiptune.Inst.CHIME, 91, 0.7f);
        }
    }

    private void eat(ArcadeContext ctx) {
        // The column wraps, matching tile, so a player partly through the tunnel still maps to a
        // grid column.
        int c = Math.floorMod((int) Math.floor(muncher.x / T), COLS);
        int r = (int) Math.floor(muncher.y / T);
        if (r < 0 || r >= ROWS) return;
        char p = pellets[r][c];
        if (p == ' ') return;
        pellets[r][c] = ' ';
        pelletsLeft--;
        dotsThisLevel++;
        dotsThisLife++;
        sinceDot = 0;
        waka = !waka;
        ctx.sfx(Chiptune.Inst.PLING, waka ? 67 : 62, 0.22f);
        // A power pellet scares chasers that are housed, exiting or NORMAL, but only NORMAL ones
        // reverse. Eyes and entering chasers are left alone, and the chain bonus restarts from
        // 200.
        if (p == 'o') {
            addScore(ctx, 50);
            frightTimer = frightTicks();
            eatenChain = 0;
            for (Chaser g : chasers)
                if (g.state == GState.NORMAL || g.state == GState.HOUSE || g.state == GState.EXITING) {
                    g.scared = true;
                    if (g.state == GState.NORMAL) g.reverse = true;
                }
            ctx.music().play(FRIGHT);
        } else {
            addScore(ctx, 10);
        }
        // Snacks appear on the 70th and 170th dot of a level and last 570 ticks; the kind follows
        // the level, clamped to the last snack.
        if (dotsThisLevel == 70 || dotsThisLevel == 170) {
            snackTimer = 9 * 60 + 30;
            snackKind = Math.min(level - 1, SNACKS.length - 1);
        }
    }

    /**
     * Chaser 2, for example, leaves after 30 dots and 300 ticks in this life, or after more than
     * 360 ticks without any dot eaten. Resetting sinceDot after a release makes the next idle
     * release wait its full time.
     */
    private void release(Chaser g) {
        if (g.state != GState.HOUSE) return;
        if ((dotsThisLife >= RELEASE_DOTS[g.id] && lifeTimer >= RELEASE_TIME[g.id])
                || sinceDot > 240 + g.id * 60) {
            g.state = GState.EXITING;
            sinceDot = 0;
        }
    }

    /**
     * Only NORMAL chasers can touch the player; eyes and house states pass through harmlessly.
     */
    private void collide(ArcadeContext ctx) {
        for (Chaser g : chasers) {
            if (g.state != GState.NORMAL) continue;
            double dx = Math.abs(g.x - muncher.x);
            // Distance is measured the short way around the tunnel: chaser x 2 and player x 222
            // give min(220, 4) = 4 pixels, which counts as overlap.
            dx = Math.min(dx, COLS * T - dx); // across the tunnels
            if (dx < T - 2 && Math.abs(g.y - muncher.y) < T - 2) {
                if (!g.scared) {
                    // A touch from an unscared chaser starts the death countdown and returns at
                    // once, so the remaining chasers are not checked.
                    deathTimer = 120;
                    ctx.music().stop();
                    return;
                }
                // devoured
                g.scared = false;
                g.state = GState.EYES;
                // The chain pays 200, 400, 800 and then 1600 points, and stays at 1600 for any
                // further catches within the same fright.
                int pts = 200 << Math.min(eatenChain, 3);
                eatenChain++;
                addScore(ctx, pts);
                popups.add(new int[]{(int) g.x, (int) g.y, pts, 45});
                // The freeze lasts as long as the popup's 45-tick life, so the score shows while
                // the player is hidden.
                freeze = 45;
                ctx.sfx(Chiptune.Inst.XYLOPHONE, 79, 0.6f);
                ctx.sfx(Chiptune.Inst.XYLOPHONE, 86, 0.6f);
                ctx.sfx(Chiptune.Inst.XYLOPHONE, 91, 0.5f);
            }
        }
    }

    /**
     * Spends the speed budget in pieces that end exactly on tile centres, so every turn choice
     * happens at a centre. For example, x 107 moving right at 1.25 steps 1 to the centre at 108,
     * then decides and steps 0.25 more. A blocked direction at a centre stops the mover and drops
     * the rest of the budget, and guard caps the loop at six pieces.
     */
    private void advance(Mover m, double speed, boolean isMuncher) {
        double left = speed;
        for (int guard = 0; left > 1e-6 && guard < 6; guard++) {
            int tc = (int) Math.floor(m.x / T);
            int tr = (int) Math.floor(m.y / T);
            double cx = tc * T + T / 2.0, cy = tr * T + T / 2.0;
            // Within 1e-4 of a centre counts as arriving, and the position snaps to it so that
            // rounding never skips a decision.
            boolean atCenter = Math.abs(m.x - cx) < 1e-4 && Math.abs(m.y - cy) < 1e-4;
            if (atCenter) {
                m.x = cx;
                m.y = cy;
                if (isMuncher) {
                    if (!blocked(tc + DX[wantDir], tr + DY[wantDir])) m.dir = wantDir;
                } else {
                    choose((Chaser) m, tc, tr);
                }
                if (blocked(tc + DX[m.dir], tr + DY[m.dir])) {
                    m.stopped = true;
                    return;
                }
                m.stopped = false;
                double step = Math.min(left, T);
                step(m, step);
                left -= step;
            } else {
                // This is the distance to the next centre ahead: the current tile's centre if
                // still before it, otherwise the following tile's centre.
                double d = switch (m.dir) {
                    case RIGHT -> m.x < cx ? cx - m.x : (cx + T - m.x);
                    case LEFT -> m.x > cx ? m.x - cx : (m.x - (cx - T));
                    case DOWN -> m.y < cy ? cy - m.y : (cy + T - m.y);
                    default -> m.y > cy ? m.y - cy : (m.y - (cy - T));
                };
                double step = Math.min(left, d);
                step(m, step);
                left -= step;
            }
        }
    }

    /**
     * Keeps x within 0 to 223 pixels, so leaving one side of the tunnel re-enters at the other.
     */
    private static void step(Mover m, double d) {
        m.x += DX[m.dir] * d;
        m.y += DY[m.dir] * d;
        if (m.x < 0) m.x += COLS * T;
        else if (m.x >= COLS * T) m.x -= COLS * T;
    }

    /**
     * Targets are tile coordinates. Eyes aim at tile (13, 10) above the gate, and scatter applies
     * only in even phases below 7. SLINK doubles the vector from KLAXON to the point two tiles
     * ahead: with the player at (10, 22) facing right and KLAXON at (14, 10), the target is (10,
     * 34).
     */
    private int[] target(Chaser g) {
        int pc = (int) Math.floor(muncher.x / T), pr = (int) Math.floor(muncher.y / T);
        boolean scatter = phase < PHASES.length && (phase % 2 == 0);
        if (g.state == GState.EYES) return new int[]{13, 10};
        if (scatter) return CORNERS[g.id];
        int d = muncher.dir;
        return switch (g.id) {
            case 0 -> new int[]{pc, pr};                                    // KLAXON: chases
            case 1 -> new int[]{pc + DX[d] * 4, pr + DY[d] * 4};            // PINWHEEL: aims ahead
            case 2 -> {                                                     // SLINK: flanks via the klaxon
                int ax = pc + DX[d] * 2, ay = pr + DY[d] * 2;
                Chaser k = chasers[0];
                int kc = (int) Math.floor(k.x / T), kr = (int) Math.floor(k.y / T);
                yield new int[]{ax * 2 - kc, ay * 2 - kr};
            }
            default -> {                                                    // GRUMBLE: flees when close
                int gc = (int) Math.floor(g.x / T), gr = (int) Math.floor(g.y / T);
                int dd = (gc - pc) * (gc - pc) + (gr - pr) * (gr - pr);
                // A squared distance above 64 means more than 8 tiles away, so GRUMBLE chases;
                // closer in, it heads for its own scatter corner.
                yield dd > 64 ? new int[]{pc, pr} : CORNERS[3];
            }
        };
    }

    /**
     * Called only at tile centres. A pending reversal is kept if its way is open; otherwise the
     * normal choice runs from the flipped direction, which then excludes the original heading.
     */
    private void choose(Chaser g, int tc, int tr) {
        // Pending full reversal takes priority
        if (g.reverse) {
            g.reverse = false;
            g.dir = (g.dir + 2) % 4;
            if (!blocked(tc + DX[g.dir], tr + DY[g.dir])) return;
        }
        // Reaching either tile above the gate switches eyes to the straight walk into the house in
        // moveChaser.
        if (g.state == GState.EYES && tr == 10 && (tc == 13 || tc == 14)) {
            g.state = GState.ENTERING;
            return;
        }
        // Options are tested in this order, and only a strictly shorter distance replaces the
        // best, so ties favour up, then left, then down, then right.
        int[] order = {UP, LEFT, DOWN, RIGHT};
        List<Integer> options = new ArrayList<>();
        for (int d : order)
            if (d != (g.dir + 2) % 4 && !blocked(tc + DX[d], tr + DY[d])) options.add(d);
        // Reversing happens only at a dead end, when every other direction is blocked.
        if (options.isEmpty()) {
            g.dir = (g.dir + 2) % 4;
            return;
        }
        if (g.scared) {
            // Frightened chasers turn by a deterministic hash of time, tile and id, not by their
            // target.
            int h = (int) ((anim * 7 + tc * 13 + tr * 31 + g.id * 17) % options.size());
            g.dir = options.get(h);
            return;
        }
        // Greedy choice: the next tile with the least squared straight-line distance to the target
        // wins, with no look-ahead.
        int[] t = target(g);
        int best = options.get(0);
        long bestD = Long.MAX_VALUE;
        for (int d : options) {
            long dx = (tc + DX[d]) - t[0], dy = (tr + DY[d]) - t[1];
            long dist = dx * dx + dy * dy;
            if (dist < bestD) {
                bestD = dist;
                best = d;
            }
        }
        g.dir = best;
    }

    /** Walk a mover straight to a house point at speed s. */
    private static boolean toward(Mover m, double tx, double ty, double s) {
        // Moves along x first, then y, at no more than s per call. It returns true only once both
        // axes are within 1e-6, and it sets dir to face the way it moves.
        double dx = tx - m.x, dy = ty - m.y;
        if (Math.abs(dx) > 1e-6) {
            double st = Math.min(s, Math.abs(dx));
            m.x += Math.signum(dx) * st;
            m.dir = dx > 0 ? RIGHT : LEFT;
            return false;
        } else if (Math.abs(dy) > 1e-6) {
            double st = Math.min(s, Math.abs(dy));
            m.y += Math.signum(dy) * st;
            m.dir = dy > 0 ? DOWN : UP;
            return false;
        }
        return true;
    }

    private void moveChaser(Chaser g) {
        switch (g.state) {
            case HOUSE -> {                                   // slow bob in the house
                // The chaser bobs 3 pixels around the house floor, pinned to its own slot column.
                g.bob += 0.08;
                g.y = HOME_Y + Math.sin(g.bob) * 3;
                g.x = HOUSE_X[g.id];
            }
            case EXITING -> {                                 // level off, then out the door
                // First levels out on the house floor, unless already there or already on the door
                // column, then walks to the door column and straight up through the gate to OUT_Y.
                if (Math.abs(g.y - HOME_Y) > 0.01 && Math.abs(g.x - DOOR_X) > 0.01) {
                    g.y += Math.signum(HOME_Y - g.y) * Math.min(0.6, Math.abs(HOME_Y - g.y));
                } else if (toward(g, DOOR_X, OUT_Y, 0.7)) {
                    // At (112, 84) the chaser joins the grid facing left, and advance walks it to
                    // the centre of tile 13 before it makes its first choice.
                    g.state = GState.NORMAL;
                    g.dir = LEFT;
                }
            }
            case ENTERING -> {                                // back through the same door
                // Eyes walk to the door column on the house floor and immediately start exiting
                // again, no longer scared.
                if (toward(g, DOOR_X, HOME_Y, 1.5)) {
                    g.state = GState.EXITING;
                    g.scared = false;
                }
            }
            // NORMAL and EYES move through advance, where choose picks their turns.
            default -> advance(g, chaserSpeed(g), false);
        }
    }

    @Override
    public boolean isOver() {
        return over;
    }

    @Override
    public int score() {
        return score;
    }

    /**
     * Releasing both bitmaps depends on init having created them together.
     */
    @Override
    public void dispose() {
        if (sheet != null) sheet.release();
        if (maze != null) {
            maze.release();
            mazeFlash.release();
        }
    }

    // ---- rendering ----

    private void hud(ArcadeCanvas c) {
        // The shown high score is the greater of the stored value and the current score.
        c.text("1UP", 8, 0, 0xFFFF5050);
        c.text(String.format(Locale.ROOT, "%06d", score), 8, 8, 0xFFFFFFFF);
        c.textCentered("HIGH SCORE", c.width / 2, 0, 0xFFFF5050);
        c.textCentered(String.format(Locale.ROOT, "%06d", Math.max(hi, score)),
                c.width / 2, 8, 0xFFFFFFFF);
        c.textRight("LV " + level, c.width - 8, 4, 0xFFF2D13A);
        // Lives (Muncher faces) and the snack row below the maze
        int y = OY + ROWS * T + 2;
        // Icons show the spare lives, excluding the one in play, capped at five; three lives show
        // two icons.
        for (int i = 0; i < Math.min(5, lives - 1); i++) c.sprite(sheet, "ml1", 8 + i * 16, y);
        // Up to six snacks fill leftwards, starting from the current level's snack; at level 3
        // they are kinds 2, 1, 0.
        for (int i = 0; i < Math.min(level, 6); i++) {
            int k = Math.min(level - 1 - i, SNACKS.length - 1);
            c.blit(snack(k), c.width - 20 - i * 16, y, 13, 13, 0, 0, 16, 16, 16, 16);
        }
    }

    private static ResourceLocation snack(int k) {
        // Indices below zero are clamped to the first snack.
        return ResourceLocation.withDefaultNamespace(
                "textures/item/" + SNACKS[Math.max(0, k)] + ".png");
    }

    private void drawMaze(ArcadeCanvas c, boolean flash) {
        c.bitmap(flash ? mazeFlash : maze, 0, OY);
        // Power pellets blink every 12 ticks but stay lit throughout the ready pause.
        boolean blink = (anim / 12) % 2 == 0;
        c.batch(() -> {
            for (int r = 0; r < ROWS; r++)
                for (int col = 0; col < COLS; col++) {
                    char p = pellets[r][col];
                    // A 2 by 2 dot centred in its tile.
                    if (p == '.') c.rect(col * T + T / 2 - 1, OY + r * T + T / 2 - 1, 2, 2, 0xFFFFC8A0);
                    else if (p == 'o' && (blink || ready > 0)) {
                        // plus-shaped dash so the power pellet reads distinctly
                        c.rect(col * T + 1, OY + r * T + 2, 6, 4, 0xFFFFC8A0);
                        c.rect(col * T + 2, OY + r * T + 1, 4, 6, 0xFFFFC8A0);
                    }
                }
        });
    }

    private void drawMuncher(ArcadeCanvas c, float scaleY) {
        // Open frames cycle 0, 1, 2, 1 by mapping 3 to 1; a stopped player holds the half-open
        // frame.
        int frame = muncher.stopped ? 1 : (int) ((anim / 4) % 4);
        frame = frame == 3 ? 1 : frame;
        float x = (float) muncher.x - 13 / 2f;
        float y = OY + (float) muncher.y - 13 / 2f;
        c.push();
        // The transform squashes vertically about the sprite's bottom edge: y maps to y + 13(1 -
        // s) and y + 13 to itself, so the player shrinks downward.
        if (scaleY < 1f) {
            c.translate(0, y + 13 * (1f - scaleY));
            c.scale(1f, scaleY);
            c.translate(0, -y);
        }
        switch (muncher.dir) {
            case RIGHT -> c.sprite(sheet, "m" + frame, x, y);
            case LEFT -> c.sprite(sheet, "ml" + frame, x, y);
            case UP -> {
                // Up and down rotate the right-facing art about its centre, 6.5 pixels in.
                c.rotate(-90, x + 6.5f, y + 6.5f);
                c.sprite(sheet, "m" + frame, x, y);
            }
            default -> {
                c.rotate(90, x + 6.5f, y + 6.5f);
                c.sprite(sheet, "m" + frame, x, y);
            }
        }
        c.pop();
    }

    private void drawChaser(ArcadeCanvas c, Chaser g) {
        // A 7-pixel offset centres the 14-pixel sprite on the mover's position.
        float x = (float) g.x - 7, y = OY + (float) g.y - 7;
        String f = (anim / 8) % 2 == 0 ? "a" : "b";
        if (g.state == GState.EYES || g.state == GState.ENTERING) {
            c.sprite(sheet, "eyes", x + 2, y + 4);
        } else if (g.scared) {
            // In the last 120 ticks of fright the body alternates blue and white every 10 ticks.
            boolean white = frightTimer < 120 && (frightTimer / 10) % 2 == 0;
            c.sprite(sheet, (white ? "w" : "s") + f, x, y);
        } else {
            c.sprite(sheet, "c" + g.id + f, x, y);
        }
    }

    @Override
    public void render(ArcadeCanvas c, float partial) {
        hud(c);
        // The maze flashes every 12 ticks only in the last 120 of the 150 clear ticks.
        drawMaze(c, clearTimer > 0 && clearTimer < 120 && (clearTimer / 12) % 2 == 0);

        if (snackTimer > 0)
            c.blit(snack(snackKind), (float) DOOR_X - 7, OY + 132 - 7, 14, 14, 0, 0, 16, 16, 16, 16);

        // Chasers disappear during the level clear and the final 90 death ticks, leaving the
        // player alone on screen.
        boolean dying = deathTimer > 0 && deathTimer <= 90;
        if (clearTimer == 0 && !dying)
            for (Chaser g : chasers) drawChaser(c, g);

        // The player is hidden while a chaser-eaten freeze shows its points.
        if (freeze == 0 || popups.isEmpty()) {
            // The height scale runs from 1.0 at 90 ticks down to 0 at 10 ticks, then holds at 0
            // until the death ends.
            if (dying) drawMuncher(c, Math.max(0f, (deathTimer - 10) / 80f));
            else drawMuncher(c, 1f);
        }

        // Popup text is centred on the stored maze point, raised 4 pixels.
        for (int[] pp : popups)
            c.textCentered(Integer.toString(pp[2]), pp[0], OY + pp[1] - 4, 0xFF4FE3FF);

        if (ready > 0) {
            c.textCentered("READY!", c.width / 2, 144, 0xFFF2D13A);
        }
    }

    /**
     * Animated by the host's frame count rather than anim. It needs the sheet that init builds.
     */
    @Override
    public void renderAttract(ArcadeCanvas c, long frame) {
        // A quiet title card: the four cast and a wordless chase
        c.text("1UP", 8, 0, 0xFFFF5050);
        c.textCentered("HIGH SCORE", c.width / 2, 0, 0xFFFF5050);
        c.textCentered(String.format(Locale.ROOT, "%06d", hi), c.width / 2, 8, 0xFFFFFFFF);
        String[] names = {"KLAXON", "PINWHEEL", "SLINK", "GRUMBLE"};
        int[] colors = {0xFFFF3838, 0xFFFF7AD9, 0xFF4FE3FF, 0xFFFF9A2E};
        String f = (frame / 8) % 2 == 0 ? "a" : "b";
        for (int i = 0; i < 4; i++) {
            c.sprite(sheet, "c" + i + f, 30, 30 + i * 16);
            c.text(names[i], 52, 33 + i * 16, colors[i]);
        }
        // The runner loops from x -60 to width + 60 at 1.3 pixels per frame, with the chasers
        // trailing 22 to 70 pixels behind.
        int x = (int) ((frame * 1.3) % (c.width + 120)) - 60, y = 210;
        int mf = (int) ((frame / 4) % 4);
        c.sprite(sheet, "m" + (mf == 3 ? 1 : mf), x, y);
        // The run: muncher and four monsters chasing on a loop
        for (int i = 0; i < 4; i++) c.sprite(sheet, "c" + i + f, x - 22 - i * 16, y - 1);
        // Dots are drawn only ahead of the runner's right edge, so the row looks eaten behind it.
        c.batch(() -> {
            for (int i = 0; i < COLS; i++) {
                int px = i * T + T / 2 - 1;
                if (px > x + 13) c.rect(px, y + 6, 2, 2, 0xFFFFC8A0);
            }
        });
    }
}
