/*
 * Runs a grid-based first-person shooter on the arcade canvas. init builds every wall, floor,
 * sprite and weapon image once, from resource textures where they load and from procedural pixels
 * where they don't, and loadLevel parses one 24x24 character map into the wall grid, door state
 * and lists of mobs and pickups. Each tick moves the player with axis-separated collision and
 * advances doors, the shotgun's fire cycle, mob behaviour, crossbow bolts, puffs and pickups;
 * everything pauses while the level tally or the death screen waits for a button. Rendering casts
 * floor, ceiling and wall columns into a small int buffer and keeps a per-column depth for
 * distance-sorted billboards. That buffer is copied into a bitmap drawn at double size, with the
 * weapon, messages and HUD drawn over it at full resolution. tick writes and render reads the same
 * fields (position, angle, map, door openness), and the attract screen reuses them with a scripted
 * camera.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.LowPerf;
import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeContext.Btn;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune.Inst;
import com.melmelix.client.arcade.Chiptune.Song;
import com.melmelix.client.arcade.Sprites;
import com.melmelix.client.arcade.TexturePixels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * BASTION BREAKER — first-person shooter through a bastion. Four levels;
 * find the gold, crimson and warped keys, shoot the mobs, collect
 * apples / porkchops / shell boxes and hit the exit switch for a
 * debrief: kill %, item %, time.
 * The raycaster renders at 128x80 and is drawn 2x onto the 256x224 canvas.
 */
public class BastionBreakerGame implements ArcadeGame {
    /**
     * Identifier string exposed for this game; the class itself never reads it.
     */
    public static final String ID = "bastion_breaker";

    /**
     * Canvas size in screen pixels; width() and height() report it, and the HUD and text layout
     * are placed in these coordinates.
     */
    private static final int W = 256, H = 224;
    /**
     * The 128x80 raycast buffer drawn at scale 2 covers exactly 256x160, so the HUD panel starts
     * at this row and fills the remaining 64 rows.
     */
    private static final int VIEW_H = 160;   // 3D view band, HUD below
    /**
     * Size of the software framebuffer fb; every per-column and per-row loop in the renderer runs
     * over these bounds.
     */
    private static final int RW = 128, RH = 80; // raycast buffer
    /**
     * Camera plane half-width relative to a unit view direction; a column at the screen edge looks
     * along dir ± 0.66·perp, giving a horizontal field of view of about 2·atan(0.66), near 67
     * degrees.
     */
    private static final double FOV_PLANE = 0.66; // camera plane
    /**
     * Half-size of the square the player occupies in free(); mobs use their own 0.28 or 0.30
     * values in their slide calls.
     */
    private static final double RADIUS = 0.24;
    /**
     * MAX_HP caps porkchop healing only, while golden apples can overheal to 150; LIVES counts
     * deaths allowed before game over, and start() gives 20 shells out of the 60 cap.
     */
    private static final int MAX_HP = 100, MAX_SHELLS = 60, LIVES = 3;

    // ---------- levels ----------
    private record Level(String name, String floor, String ceiling, int fog,
                         String[] rows) {}

    /**
     * Map legend: characters in WALLS are solid walls, 'X' is the exit switch, 'D' is an unlocked
     * door and '4','5','6' are doors locked by keys '1','2','3'. 'p','z','u','o' spawn mobs,
     * 'a','h','s' are apple, porkchop and shell pickups, 't' is a decorative torch and '@' is the
     * player start. Every level must have 24 rows of 24 characters because loadLevel reads exactly
     * that grid. The fog value is a packed RGB colour added along the horizon.
     */
    private static final Level[] LEVELS = {
        new Level("THE OUTER WALLS", "polished_blackstone", "nether_bricks", 0x3A1010, new String[]{
            "########################",
            "#@..t...#......p......t#",
            "#.......#..............#",
            "#..s....D....##..##....#",
            "#.......#....#....#..h.#",
            "###D#####....#.p..#....#",
            "#.......#....##..##....#",
            "#..p....#..............#",
            "#.......######D#########",
            "#.z.....#......#.......#",
            "#.......#..a...#...u...#",
            "#..h....#......4.......#",
            "#...1...#......#...s...#",
            "#.......#..p...#.......#",
            "################D#######",
            "#......................#",
            "#..o.......s...........#",
            "#.t.....RRRR......p..t.#",
            "#.......R..R...........#",
            "#.s.....R..R.....z.....#",
            "#.......RR.R...........#",
            "#...p..............h...#",
            "#......................#",
            "###########X############"}),
        new Level("THE GILDED VAULT", "blackstone_top", "polished_blackstone_bricks", 0x281A08, new String[]{
            "PPPPPPPPPPPPPPPPPPPPPPPP",
            "P@.....P..p...O...p....P",
            "P..t...P......O........P",
            "P......D..s...O...a....P",
            "P......P......O........P",
            "PPPPDPPPP..z..OOOO5OOOOP",
            "P........G.........G...P",
            "P..p.....G...p.....G.u.P",
            "P........D.........G...P",
            "P.s......G..t...t..G...P",
            "P........GGGGDGGGGGG...P",
            "PPPPPPPPPP.....P.......P",
            "P....u...P..h..P...s...P",
            "P........4.....D.......P",
            "P..2.....P..p..P..z....P",
            "P........P.....PPPPDPPPP",
            "PPPPPPPPPPP.PPPP.......P",
            "P...............t...p..P",
            "P..s...BBBBB...........P",
            "P..p...B...B...o.......P",
            "P......B.h.B........s..P",
            "P......BBDBB...........P",
            "P....z.........1....t..P",
            "PPPPPPPPPPPPPPPPPPXPPPPP"}),
        new Level("THE HOGLIN PENS", "soul_soil", "basalt_top", 0x2A0C04, new String[]{
            "WWWWWWWWWWWWWWWWWWWWWWWW",
            "W@.....W..o....R.......W",
            "W..t...W.......R...o...W",
            "W......D...s...D.......W",
            "W......W.......R...h...W",
            "WWWDWWWWWWW.WWWRRRRDRRRW",
            "W.........M.M..........W",
            "W.o..2....M.M...p..o...W",
            "W.........M.M..........W",
            "WMMM5MMMMMMMMMMMMMMMMMMW",
            "W......W.......W.......W",
            "W..u...W...a...W...3...W",
            "W......D.......D.......W",
            "W..h...W..p....W..o....W",
            "WWWWWWWWWWW.WWWWWWWWWWWW",
            "W.......R.....R........W",
            "W..s....R..o..R....s...W",
            "W.......D.....R..u.....W",
            "W.o.....R.....D........W",
            "RRRRRRRRRRR6RRRRRRRRRRRW",
            "W..........t...........W",
            "W..p....s......o....h..W",
            "W...........z..........W",
            "WWWWWWWWWWWWWWWWWWWWWXWW"}),
        new Level("THRONE OF THE BRUTE", "gilded_blackstone", "polished_blackstone_bricks", 0x302008, new String[]{
            "OOOOOOOOOOOOOOOOOOOOOOOO",
            "O@...t..C....u....C..s.O",
            "O.......C.........C....O",
            "O..h....D....t....D....O",
            "O.......C.........C....O",
            "OCCCDCCCCCCCC4CCCCCCCCCO",
            "O.......G.....G........O",
            "O..u....G..a..G...p..o.O",
            "O.......G.....G........O",
            "O.s.....GGG.GGG........O",
            "O......................O",
            "OPDPPPPPPP5PPPPPPPPPP4PO",
            "O...G...............G..O",
            "O.1.G..p.......p....G.3O",
            "O...G...............G..O",
            "O...G....GGG6GGG....G..O",
            "O.2.G....G.....G....G..O",
            "O...G..h.G..X..G..s.G..O",
            "O...G....G.....G....G..O",
            "O...G....GGGGGGG....G..O",
            "O.u.G.........u.....G.aO",
            "O...G..s.........o..G..O",
            "O...G...t.......t...G..O",
            "OOOOOOOOOOOOOOOOOOOOOOOO"})
    };

    /**
     * Any character here blocks movement and rays; loadLevel copies it into the map, and the
     * renderer looks up its texture by the same character.
     */
    private static final String WALLS = "#RBPGOCMWX";
    /**
     * For example, 'D' sits at index 0 and needs no key, while '5' sits at index 2 and needs
     * keys[1], the CRIMSON key picked up from a '2' tile.
     */
    private static final String DOORS = "D456"; // index - 1 = key needed (0 = none)
    /**
     * Indexed the same way as keys[] and KEY_COLOURS, so pickup '1' sets keys[0] and shows GOLD.
     */
    private static final String[] KEY_NAMES = {"GOLD", "CRIMSON", "WARPED"};
    /**
     * ARGB colours for the key billboards, the keyed-door band and the HUD key slots.
     */
    private static final int[] KEY_COLOURS = {0xFFF2C832, 0xFFC0304A, 0xFF2EB8A0};

    // ---------- music ----------
    private static final Song RIFF_A = new Song(176, 4)
        .track(Inst.GUITAR, 0.55f,
            "D3 D3 D3 R F3 D3 D3 R G3 D3 Ab3 D3 G3 F3 D3:2 |"
            + " D3 D3 D3 R F3 D3 D3 R C4 Bb3 A3 G3 F3 E3 F3:2 |"
            + " Bb2 Bb2 Bb2 R D3 Bb2 Bb2 R C3 Bb2 Db3 Bb2 C3 Bb2 A2:2 |"
            + " C3 C3 C3 R E3 C3 C3 R G3 F3 E3 D3 C#3:2 D3:2")
        .track(Inst.BASS, 0.7f,
            "D2:2 D2:2 D2:2 F2:2 D2:2 G2:2 Ab2:2 D2:2 |"
            + " D2:2 D2:2 D2:2 F2:2 C3:2 A2:2 F2:2 E2:2 |"
            + " Bb1:2 Bb1:2 Bb1:2 D2:2 C2:2 Db2:2 C2:2 A1:2 |"
            + " C2:2 C2:2 C2:2 E2:2 G2:2 E2:2 C#2:2 D2:2")
        .track(Inst.KICK, 0.6f, "K K S R K K S K K K S R K K S S")
        .track(Inst.HAT, 0.16f, "H H H H H H H H H H H H H H H H");
    /**
     * Second background loop; tick plays it from the third level (index 2) onward, while the first
     * two levels use RIFF_A.
     */
    private static final Song RIFF_B = new Song(162, 4)
        .track(Inst.GUITAR, 0.55f,
            "A2 A2 C3 A2 A2 D3 A2 Eb3:2 D3 C3 A2 A2 G2 A2:2 |"
            + " A2 A2 C3 A2 A2 D3 A2 E3:2 F3 E3 D3 C3 D3 E3:2 |"
            + " F3:2 R F3 E3:2 R E3 D3 D3 R D3 C3 D3 E3:2 |"
            + " A2 A2 R A2 C3 A2 D3 A2 Eb3 A2 E3 A2 A3:4")
        .track(Inst.BASS, 0.7f,
            "A1:4 A1:2 A1:2 A1:2 Eb2:2 D2:2 A1:2 |"
            + " A1:4 A1:2 A1:2 A1:2 E2:2 D2:2 E2:2 |"
            + " F2:4 E2:4 D2:4 D2:2 E2:2 |"
            + " A1:4 C2:2 D2:2 Eb2:2 E2:2 A2:4")
        .track(Inst.KICK, 0.6f, "K K S R K K S K K K S R K S S S")
        .track(Inst.HAT, 0.2f, "H R H H H R H H H R H H H R H H");
    /**
     * Played when the exit switch is used and the tally screen opens.
     */
    private static final Song TALLY = new Song(140, 2)
        .track(Inst.GUITAR, 0.55f,
            "E3:2 G3:2 A3:2 B3:4 R:2 A3:2 B3:2 D4:2 E4:8")
        .track(Inst.BASS, 0.6f, "E2:4 A2:4 R:2 B2:4 E2:8")
        .track(Inst.KICK, 0.5f, "K R S R K R S R K K S R K R S S")
        .once();
    /**
     * Played by hurt() when health reaches zero.
     */
    private static final Song DEATH = new Song(120, 2)
        .track(Inst.GUITAR, 0.6f, "E3:2 Eb3:2 D3:2 C#3:2 C3:8")
        .track(Inst.BASS, 0.6f, "E2:4 D2:4 C2:8")
        .once();

    // ---------- mobs ----------
    private static final int PIGLIN = 0, ZOMBIFIED = 1, BRUTE = 2, HOGLIN = 3;
    /**
     * Per-mob stats are indexed by the kind constants PIGLIN=0, ZOMBIFIED=1, BRUTE=2 and HOGLIN=3;
     * loadLevel copies MOB_HP into each mob's hp.
     */
    private static final int[] MOB_HP = {30, 45, 110, 70};
    /**
     * Distance moved per tick when walking, in map cells; a charging hoglin ignores this and moves
     * 0.085.
     */
    private static final double[] MOB_SPEED = {0.020, 0.015, 0.032, 0.026};
    /**
     * Melee damage; for non-hoglins mobTick subtracts a random 0..3 from it, and a hoglin charge
     * hit deals the full value.
     */
    private static final int[] MOB_DAMAGE = {8, 10, 18, 15};
    /**
     * Added to the score once, when damage() first drops a mob's hp to zero.
     */
    private static final int[] MOB_SCORE = {100, 150, 400, 250};
    /**
     * Billboard height as a fraction of a wall's height; drawBill scales the sprite's screen
     * height by it.
     */
    private static final double[] MOB_HEIGHT = {0.92, 0.92, 0.98, 0.62};

    // ---------- assets ----------
    private TexturePixels.Cache cache;
    /**
     * Wall and door textures keyed by their map character, each a 16x16 opaque ARGB array.
     */
    private final Map<Character, int[]> wallTex = new HashMap<>();
    /**
     * One floor and one ceiling texture per level, indexed by level number.
     */
    private int[][] floorTex, ceilTex;                 // per level
    /**
     * Five billboards per mob kind: two walking frames, the attack frame, the pain frame and the
     * corpse frame, in that order.
     */
    private Bill[][] mobBills;                         // [type] -> frames
    /**
     * Shared billboards for pickups, torches, crossbow bolts and puffs; puffs are drawn in a flat
     * tint colour, so puffBill's white pixels only give its shape.
     */
    private Bill apple, chop, shellBox, torch, bolt, puffBill;
    private Bill[] keyBills;
    /**
     * GPU-side bitmap that receives a copy of fb after each repaint and is drawn at scale 2.
     */
    private Sprites.Bitmap view;
    /**
     * Atlas holding the weapon frames, the muzzle flash and the casing sprite.
     */
    private Sprites.Sheet gunSheet;
    /**
     * Software framebuffer, row-major, RW pixels per row.
     */
    private final int[] fb = new int[RW * RH];
    /**
     * Perpendicular distance of the nearest occluder in each screen column; drawBill skips any
     * sprite column whose depth is not smaller.
     */
    private final double[] zbuf = new double[RW];
    /**
     * Player skin texture, used for the HUD face.
     */
    private ResourceLocation skin;

    // ---------- gameplay ----------
    private int level;
    /**
     * Indexed [y][x]; holds only wall and door characters, with '.' for every other cell,
     * including cells that held spawns or items.
     */
    private char[][] map;
    /**
     * Door openness per cell; it grows by 0.025 a tick after opening[y][x] is set and stops at 1.
     */
    private float[][] door;   // 0 closed, 1 open
    /**
     * Set once a door is used; nothing in this class clears it except loadLevel, so opened doors
     * stay open.
     */
    private boolean[][] opening;
    /**
     * Player position in map cells (cell centres are at .5) and heading in radians, where 0 faces
     * +x.
     */
    private double px, py, ang;
    private int hp, shells, lives, score;
    /**
     * found can exceed totalItems because shell boxes dropped by mobs are added to things without
     * being counted in totalItems; the tally and bonus clamp for this.
     */
    private int kills, totalMobs, found, totalItems;
    /**
     * Keys held on the current level; loadLevel clears them, so keys do not carry over.
     */
    private final boolean[] keys = new boolean[3];
    private final List<Mob> mobs = new ArrayList<>();
    private final List<Thing> things = new ArrayList<>();
    private final List<Bolt> bolts = new ArrayList<>();
    private final List<Puff> puffs = new ArrayList<>();
    private final List<Shell> shellsOut = new ArrayList<>();
    /**
     * Counts up from 0 after each shot to 49, then returns to -1; the next shot can only fire
     * while it is -1.
     */
    private int gunT = -1;          // fire animation, -1 = idle
    /**
     * painT and pickT are countdowns for screen tints, msgT for how long msg shows, and deadT
     * counts ticks since death.
     */
    private int painT, pickT, msgT, deadT;
    /**
     * levelTicks measures level time (the tally treats 60 ticks as one second); turnLook holds -1,
     * 0 or 1 for the HUD face's glance.
     */
    private int levelTicks, turnLook;
    private String msg = "";
    /**
     * Grows by 0.18 per tick while moving; drawGun turns it into a sine sway.
     */
    private double bob;             // view weapon bob phase
    /**
     * over ends the session, won picks the victory title, and tally freezes gameplay on the level
     * debrief.
     */
    private boolean over, won, tally;
    private boolean lowPerf;
    /**
     * Value of anim at the last repaint; -99 makes the next render repaint no matter what the
     * frame-skip rule says.
     */
    private long lastDrawTick = -99L;
    /**
     * Tick counter driving animation phases; renderAttract overwrites it with the attract frame
     * number.
     */
    private long anim;
    private int tallyT;
    /**
     * Score at level entry; a retry after death rolls the score back to it.
     */
    private int levelScoreStart;
    private final Random rnd = new Random();

    /**
     * A mob's dead is -1 while alive and counts ticks once killed. Its anim is set to 1000 to show
     * the attack pose for 20 ticks, cool is the ticks until it may attack or charge again, and
     * charge is the remaining ticks of a hoglin rush.
     */
    private static final class Mob {
        int kind, hp, cool, pain, anim, dead = -1, charge;
        /**
         * wx, wy form a unit heading reused both as the charge direction and as the wander
         * direction when the player is out of sight.
         */
        double x, y, wx, wy;      // world pos, charge / wander direction
        boolean awake;
    }
    /**
     * Map pickup or torch; taken hides it from rendering and pickup checks without removing it
     * from the list.
     */
    private static final class Thing { char kind; double x, y; boolean taken; }
    /**
     * Crossbow bolt moving dx, dy cells per tick; it is removed on a wall, on the player, or when
     * life reaches zero.
     */
    private static final class Bolt { double x, y, dx, dy; int life; }
    /**
     * Short-lived hit marker in world space; lift is its height above the floor as a fraction of
     * the wall height, and colour is the flat draw colour.
     */
    private static final class Puff {
        double x, y; int life, colour; float lift;
    }
    /**
     * Ejected casing in canvas pixels, not world space, affected by gravity in tick.
     */
    private static final class Shell {
        float x, y, vx, vy; int life; // screen-space casing
    }
    /**
     * Billboard image: w x h ARGB pixels plus its world height as a fraction of a wall.
     */
    private record Bill(int w, int h, int[] px, double height) {}

    // ====================================================================
    // lifecycle
    // ====================================================================

    @Override public int width() { return W; }
    /**
     * Paired with width(): the host sizes the canvas to 256x224.
     */
    @Override public int height() { return H; }

    /**
     * Builds every texture and sprite once, then loads level 0 so the attract screen has a map
     * before start() runs. The textures come from the cache when available and are otherwise
     * generated.
     */
    @Override public void init(ArcadeContext ctx) {
        cache = new TexturePixels.Cache();
        skin = ctx.skin();
        wallTex.put('#', block("nether_bricks", 0xFF3A1C22));
        wallTex.put('R', block("red_nether_bricks", 0xFF4A0A0C));
        wallTex.put('B', block("blackstone", 0xFF2A262C));
        wallTex.put('P', block("polished_blackstone_bricks", 0xFF34303A));
        wallTex.put('G', block("gilded_blackstone", 0xFF3A3028));
        wallTex.put('O', block("gold_block", 0xFFF2C832));
        wallTex.put('C', block("cracked_polished_blackstone_bricks", 0xFF302C34));
        wallTex.put('M', block("magma", 0xFF8A3A10));
        wallTex.put('W', block("basalt_side", 0xFF4A4A50));
        wallTex.put('X', block("crying_obsidian", 0xFF2A0A4A));
        // Door textures start from a block texture and get a frame and a coloured band; the plain
        // door band is grey, while keyed doors use their key's colour.
        wallTex.put('D', door(block("chiseled_polished_blackstone", 0xFF3A3640), 0xFF8A8A96));
        wallTex.put('4', door(block("gold_block", 0xFFF2C832), KEY_COLOURS[0]));
        wallTex.put('5', door(block("crimson_planks", 0xFF6A2A40), KEY_COLOURS[1]));
        wallTex.put('6', door(block("warped_planks", 0xFF2A6A64), KEY_COLOURS[2]));
        // Per-level textures are indexed in the same order as LEVELS, so paintView can pick them
        // by the current level.
        floorTex = new int[LEVELS.length][];
        ceilTex = new int[LEVELS.length][];
        for (int i = 0; i < LEVELS.length; i++) {
            floorTex[i] = block(LEVELS[i].floor, 0xFF2A2428);
            ceilTex[i] = block(LEVELS[i].ceiling, 0xFF2A1418);
        }

        // The array is indexed by mob kind, so the PIGLIN..HOGLIN constants must stay within 0..3.
        mobBills = new Bill[4][];
        mobBills[PIGLIN] = humanoid("textures/entity/piglin/piglin.png", 0xFFE0A090, 0);
        mobBills[ZOMBIFIED] = humanoid("textures/entity/piglin/zombified_piglin.png", 0xFFD08A8A, 1);
        mobBills[BRUTE] = humanoid("textures/entity/piglin/piglin_brute.png", 0xFFC08070, 2);
        mobBills[HOGLIN] = hoglin();
        // The last argument is each item's world height as a fraction of a wall.
        apple = item("textures/item/golden_apple.png", 0xFFF2C832, 0.28);
        chop = item("textures/item/cooked_porkchop.png", 0xFFB07050, 0.24);
        shellBox = shellBox();
        torch = item("textures/block/soul_torch.png", 0xFF6AE0F0, 0.55);
        keyBills = new Bill[3];
        for (int i = 0; i < 3; i++) keyBills[i] = keyBill(KEY_COLOURS[i]);
        // A 4x4 grey ring with transparent corners, drawn 0.06 walls tall.
        bolt = new Bill(4, 4, new int[]{
            0, 0xFFB0B0B8, 0xFFB0B0B8, 0,
            0xFFB0B0B8, 0xFF6A6A70, 0xFF6A6A70, 0xFFB0B0B8,
            0xFFB0B0B8, 0xFF6A6A70, 0xFF6A6A70, 0xFFB0B0B8,
            0, 0xFFB0B0B8, 0xFFB0B0B8, 0}, 0.06);
        // Builds a 4x4 white square with its four corner texels cleared.
        int[] pp = new int[16];
        for (int i = 0; i < 16; i++) {
            int x = i % 4, y = i / 4;
            pp[i] = (x == 0 || x == 3) && (y == 0 || y == 3) ? 0 : 0xFFFFFFFF;
        }
        puffBill = new Bill(4, 4, pp, 0.10);

        // Keeps the bitmap's size matched to RW x RH, since paintView writes every pixel of fb
        // into it.
        view = new Sprites.Bitmap("bastion_view", RW, RH);
        gunSheet = buildGun();
        // Fills map and the mob and item lists so renderAttract can draw before any game starts.
        loadLevel(0);
    }

    /**
     * Frees the GPU-side images made in init; both are null-checked in case init never ran.
     */
    @Override public void dispose() {
        if (view != null) view.release();
        if (gunSheet != null) gunSheet.release();
    }

    // ---------- texture helpers ----------

    private int[] block(String name, int fallback) {
        // Looks the texture up in the resource cache and returns it as a 16x16 square when found.
        TexturePixels.Img img = cache.vanilla("textures/block/" + name + ".png");
        // Alpha is forced to full because wall, floor and ceiling texels are copied straight into
        // the opaque framebuffer.
        if (img != null) {
            int[] px = img.square(16);
            for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000;
            return px;
        }
        int[] px = new int[256];
        // Seeding with the name's hash makes each missing texture come out the same on every run.
        Random r = new Random(name.hashCode());
        for (int i = 0; i < 256; i++) {
            int x = i % 16, y = i / 16;
            float f = 0.8f + r.nextFloat() * 0.35f;
            // Horizontal grout on every fourth row, and vertical grout every 8 columns shifted by
            // 4 on alternate courses. For y=5, for example, (y/4)%2*4 = 4, so grout falls at x=4
            // and x=12.
            if (y % 4 == 0 || (x + y / 4 % 2 * 4) % 8 == 0) f = 0.55f; // grout
            px[i] = TexturePixels.shade(fallback, f) | 0xFF000000;
        }
        return px;
    }

    /**
     * Returns a copy of base, so the block texture it started from stays unmodified.
     */
    private static int[] door(int[] base, int band) {
        int[] px = base.clone();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int i = y * 16 + x;
                // The one-texel border becomes a dark frame.
                if (x == 0 || x == 15 || y == 0 || y == 15) {
                    px[i] = 0xFF1A161C; // frame
                } else if (x == 1 || y == 1) {
                    px[i] = TexturePixels.shade(px[i], 1.25f); // bevel
                } else if (y >= 7 && y <= 8) {
                    px[i] = (x == 7 || x == 8) && y == 8
                        ? 0xFF000000 : TexturePixels.shade(band, x % 3 == 0 ? .75f : 1f);
                }
            }
        }
        return px;
    }

    /**
     * Loads a 16x16 item billboard from the given resource path.
     */
    private Bill item(String path, int fallback, double height) {
        TexturePixels.Img img = cache.vanilla(path);
        int[] px = img != null ? img.square(16) : null;
        // The fallback is used when the image is missing or almost fully transparent (under 3%
        // coverage): an 8x10 block of the fallback colour with diagonal shading.
        if (px == null || TexturePixels.coverage(px) < 0.03f) {
            px = new int[256];
            for (int y = 4; y < 14; y++)
                for (int x = 4; x < 12; x++)
                    px[y * 16 + x] = TexturePixels.shade(fallback, 0.8f + (x + y) % 3 * 0.1f);
        }
        return new Bill(16, 16, px, height);
    }

    /**
     * Procedural 12x10 ammo box: red shell tops with gaps in rows 0 to 3, a brass band on row 4,
     * and a wooden crate below.
     */
    private static Bill shellBox() {
        int w = 12, h = 10;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                // Every third column is left clear or dark, so the rows of shells read as separate
                // tubes.
                if (y < 4) c = (x % 3 == 2) ? 0 : (y == 0 ? 0xFFE04040 : 0xFFB02020);
                else if (y == 4) c = (x % 3 == 2) ? 0xFF5A3A1A : 0xFFD8B048;
                else c = (y == 5) ? 0xFF8A5A2A : ((x + y) % 5 == 0 ? 0xFF5A3A1A : 0xFF7A4A22);
                px[y * w + x] = c;
            }
        }
        // Four light texels on row 6 form a label strip on the crate face.
        px[6 * w + 7] = 0xFFE8E0C0; px[6 * w + 6] = 0xFFE8E0C0;
        px[6 * w + 5] = 0xFFE8E0C0; px[6 * w + 4] = 0xFFE8E0C0;
        return new Bill(w, h, px, 0.20);
    }

    /**
     * Builds a 10x5 key shape from the character pattern, with '#' as filled and '.' as
     * transparent.
     */
    private static Bill keyBill(int c) {
        String[] rows = {".###......", "#...#.....", "#...######", "#...#.#.#.", ".###......"};
        int w = 10, h = 5;
        int[] px = new int[w * h];
        // The top row is lightened and the bottom row darkened to give the key some depth.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (rows[y].charAt(x) == '#')
                    px[y * w + x] = y == 0 ? TexturePixels.shade(c, 1.3f)
                        : y == 4 ? TexturePixels.shade(c, 0.6f) : c;
        return new Bill(w, h, px, 0.11);
    }

    // ---------- mob billboards (3 frames + pain + corpse) ----------

    /** 16x32 humanoid frames: 0/1 step, 2 attack; plus pain frame 3 and
     *  corpse frame 4, rotated for lying down. */
    private Bill[] humanoid(String path, int fallback, int kind) {
        // Frames are pasted from texel regions of a 64-wide texture layout and then drawn over
        // with a weapon; a null image goes straight to the procedural fallback.
        TexturePixels.Img img = cache.vanilla(path);
        int w = 16, h = 32;
        // Only the three animated frames are built in the loop; the pain and corpse frames are
        // derived from frame 0 afterwards.
        int[][] frames = new int[3][w * h];
        for (int f = 0; f < 3; f++) {
            int[] px = frames[f];
            // Frame 0 raises the right leg by one texel, frame 1 raises the left, and frame 2
            // lifts both arms by three texels for the attack pose.
            int legL = f == 1 ? -1 : 0, legR = f == 0 ? -1 : 0, armUp = f == 2 ? 3 : 0;
            if (img != null) {
                // Arguments are the source u, v, width and height, the destination offset in the
                // 16x32 frame, and the texture width the coordinates refer to. Later pastes
                // overwrite earlier ones, so overlays and the head are drawn last.
                paste(px, w, img, 4, 20, 4, 12, 4, 20 + legR, 64);   // right leg
                paste(px, w, img, 20, 52, 4, 12, 8, 20 + legL, 64);  // left leg (1.8)
                paste(px, w, img, 4, 36, 4, 12, 4, 20 + legR, 64);   // right leg overlay
                paste(px, w, img, 4, 52, 4, 12, 8, 20 + legL, 64);
                paste(px, w, img, 20, 20, 8, 12, 4, 8, 64);          // body
                paste(px, w, img, 20, 36, 8, 12, 4, 8, 64);          // jacket
                paste(px, w, img, 44, 20, 4, 12, 0, 8 - armUp, 64);  // right arm
                paste(px, w, img, 36, 52, 4, 12, 12, 8 - armUp, 64);
                paste(px, w, img, 44, 36, 4, 12, 0, 8 - armUp, 64);  // right arm overlay
                paste(px, w, img, 52, 52, 4, 12, 12, 8 - armUp, 64);
                paste(px, w, img, 8, 8, 10, 8, 3, 0, 64);            // head
                // piglin ear patches, coloured from a sampled texel
                int skinC = img.get(img.width * 2 / 64, img.height * 12 / 64);
                // Ear patches are only drawn when the sampled texel has some alpha; the sample
                // point scales with the real image size, so higher-resolution textures sample the
                // same spot.
                if ((skinC >>> 24) > 0) {
                    for (int y = 1; y < 6; y++) {
                        px[y * w + 2] = TexturePixels.shade(skinC, 0.9f) | 0xFF000000;
                        px[y * w + 13] = TexturePixels.shade(skinC, 0.9f) | 0xFF000000;
                    }
                }
            }
            // If less than a quarter of the frame got opaque pixels, the pasted result is
            // discarded and the body is drawn from flat fills instead.
            if (TexturePixels.coverage(px) < 0.25f) fallbackHumanoid(px, w, fallback, legL, legR, armUp);
            // weapons: piglin crossbow across the chest, brute axe on the shoulder
            if (kind == PIGLIN) {
                for (int x = 1; x < 15; x++) px[(15 - armUp) * w + x] = 0xFF6A4A2A;
                px[(14 - armUp) * w + 14] = 0xFF8A8A92;
                px[(14 - armUp) * w + 1] = 0xFF8A8A92;
                px[(16 - armUp) * w + 14] = 0xFF8A8A92;
                px[(16 - armUp) * w + 1] = 0xFF8A8A92;
            } else if (kind == BRUTE) {
                // The brute's axe shaft runs down column 15 from row 6, or from row 0 in the
                // attack frame, with a 4-row head beside it.
                int top = f == 2 ? 0 : 6;
                for (int y = top; y < top + 12; y++) px[y * w + 15] = 0xFF7A5A30;
                for (int y = top; y < top + 4; y++) {
                    px[y * w + 13] = 0xFFF2D850;
                    px[y * w + 14] = 0xFFD8B030;
                }
            } else if (kind == ZOMBIFIED) {
                // The zombified sword runs down column 0 with one hilt texel at its eighth row,
                // and is raised 6 rows in the attack frame.
                int top = f == 2 ? 2 : 8;
                for (int y = top; y < top + 9; y++) px[y * w] = y == top + 7 ? 0xFF6A4A2A : 0xFFF2D850; // gold sword
            }
        }
        // All five billboards share this height except the corpse, which is half as tall.
        double ht = MOB_HEIGHT[kind];
        int[] pain = new int[w * h];
        // Pain frame: red is raised by 120 (capped at 255) and green and blue are halved;
        // transparent texels stay transparent.
        for (int i = 0; i < pain.length; i++) {
            int c = frames[0][i];
            pain[i] = (c >>> 24) == 0 ? 0 : 0xFF000000
                | Math.min(255, ((c >> 16) & 0xFF) + 120) << 16
                | ((c >> 8) & 0xFF) / 2 << 8 | (c & 0xFF) / 2;
        }
        // Rotates frame 0 a quarter turn into a 32-wide, 16-tall image. Source texel (x, y) lands
        // at row w-1-x, column y, so the head at the top ends up on one side.
        int[] dead = new int[h * w]; // frame 0 rotated to lie on its side
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = frames[0][y * w + x];
                // Corpse texels are darkened to 70% brightness.
                dead[(w - 1 - x) * h + y] = (c >>> 24) == 0 ? 0 : TexturePixels.shade(c, 0.7f);
            }
        // The order must match the indices the renderer uses: 0 and 1 walking, 2 attack, 3 pain, 4
        // corpse.
        return new Bill[]{new Bill(w, h, frames[0], ht), new Bill(w, h, frames[1], ht),
            new Bill(w, h, frames[2], ht), new Bill(w, h, pain, ht),
            new Bill(h, w, dead, ht / 2)};
    }

    /**
     * Draws a procedural body with the same leg and arm offsets as the pasted frames, so the
     * animation still works without textures.
     */
    private static void fallbackHumanoid(int[] px, int w, int skinC, int legL, int legR, int armUp) {
        Arrays.fill(px, 0);
        fill(px, w, 3, 0, 10, 8, skinC);                          // head
        fill(px, w, 5, 5, 6, 3, TexturePixels.shade(skinC, 1.15f)); // snout
        px[6 * w + 9] = 0xFF3A2020;                               // nostrils
        px[6 * w + 6] = 0xFF3A2020;
        px[3 * w + 10] = 0xFF101010; px[3 * w + 5] = 0xFF101010; // eyes
        fill(px, w, 4, 8, 8, 12, 0xFF6A4A2A);                     // body
        fill(px, w, 0, 8 - armUp, 4, 12, skinC);                  // arms
        fill(px, w, 12, 8 - armUp, 4, 12, skinC);
        fill(px, w, 4, 20 + legR, 4, 12, 0xFF3A2A1A);             // legs
        fill(px, w, 8, 20 + legL, 4, 12, 0xFF3A2A1A);
    }

    /**
     * Fills a rectangle clipped to the buffer; the buffer height is derived from its length, so
     * callers pass only the width.
     */
    private static void fill(int[] px, int w, int x0, int y0, int fw, int fh, int c) {
        int h = px.length / w;
        for (int y = Math.max(0, y0); y < Math.min(h, y0 + fh); y++)
            for (int x = Math.max(0, x0); x < Math.min(w, x0 + fw); x++)
                px[y * w + x] = c;
    }

    /**
     * Copies a texture region into the frame at (dx, dy); texW tells the region lookup which
     * layout width u and v are given in.
     */
    private static void paste(int[] px, int w, TexturePixels.Img img,
                              int u, int v, int rw, int rh, int dx, int dy, int texW) {
        int[] r = img.region(u, v, rw, rh, texW);
        int h = px.length / w;
        for (int j = 0; j < rh; j++)
            for (int i = 0; i < rw; i++) {
                int c = r[j * rw + i];
                int x = dx + i, y = dy + j;
                // Only texels more than half opaque are copied, forced fully opaque; anything
                // outside the frame is dropped.
                if (c >>> 24 > 127 && x >= 0 && y >= 0 && x < w && y < h)
                    px[y * w + x] = c | 0xFF000000;
            }
    }

    /** 22x22 hoglin frames: 0/1 step, 2 head raised; + pain and flipped corpse. */
    private Bill[] hoglin() {
        // Hoglin frames are 22x22 and use a 128-wide texture layout.
        int w = 22, h = 22;
        TexturePixels.Img img = cache.vanilla("textures/entity/hoglin/hoglin.png");
        int[][] frames = new int[3][w * h];
        for (int f = 0; f < 3; f++) {
            int[] px = frames[f];
            // Frame 2 lifts the snout and tusks two rows; frames 0 and 1 alternately raise a leg
            // by one row.
            int lift = f == 2 ? -2 : 0;
            if (img != null) {
                // Parts are pasted back to front, so the snout and tusks land over the torso.
                paste(px, w, img, 27, 27, 16, 14, 3, 0, 128);        // torso
                paste(px, w, img, 72, 48, 6, 8, 3, 14 + (f == 1 ? -1 : 0), 128); // legs
                paste(px, w, img, 47, 48, 6, 8, 13, 14 + (f == 0 ? -1 : 0), 128);
                paste(px, w, img, 80, 20, 14, 6, 4, 9 + lift, 128);  // snout
                paste(px, w, img, 12, 15, 2, 6, 3, 4 + lift, 128);   // left tusk
                paste(px, w, img, 3, 15, 2, 6, 17, 4 + lift, 128);   // right tusk
            }
            // As with humanoids, low coverage (here under 30%) replaces the pasted frame with flat
            // fills.
            if (TexturePixels.coverage(px) < 0.3f) {
                Arrays.fill(px, 0);
                int fur = 0xFF8A5A3A, dark = 0xFF5A3A28, snout = 0xFFD8A088;
                fill(px, w, 3, 0, 16, 14, fur);             // torso
                for (int x = 3; x < 19; x += 3) fill(px, w, x, 0, 1, 3, dark); // mane
                fill(px, w, 3, 14 + (f == 1 ? -1 : 0), 6, 8, dark);
                fill(px, w, 13, 14 + (f == 0 ? -1 : 0), 6, 8, dark);
                fill(px, w, 4, 9 + lift, 14, 6, snout);     // snout
                px[(11 + lift) * w + 13] = 0xFF5A2A2A; px[(11 + lift) * w + 8] = 0xFF5A2A2A;
                px[(6 + lift) * w + 15] = 0xFF101010; px[(6 + lift) * w + 6] = 0xFF101010; // eyes
                fill(px, w, 3, 4 + lift, 2, 6, 0xFFF0EAD8);  // left tusk
                fill(px, w, 17, 4 + lift, 2, 6, 0xFFF0EAD8);
            }
        }
        double ht = MOB_HEIGHT[HOGLIN];
        int[] pain = new int[w * h];
        for (int i = 0; i < pain.length; i++) {
            int c = frames[0][i];
            pain[i] = (c >>> 24) == 0 ? 0 : 0xFF000000
                | Math.min(255, ((c >> 16) & 0xFF) + 120) << 16
                | ((c >> 8) & 0xFF) / 2 << 8 | (c & 0xFF) / 2;
        }
        // The corpse is frame 0 flipped upside down (row y becomes h-1-y), darkened, and drawn at
        // 70% of the normal height.
        int[] dead = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = frames[0][y * w + x];
                dead[(h - 1 - y) * w + x] = (c >>> 24) == 0 ? 0 : TexturePixels.shade(c, 0.7f);
            }
        return new Bill[]{new Bill(w, h, frames[0], ht), new Bill(w, h, frames[1], ht),
            new Bill(w, h, frames[2], ht), new Bill(w, h, pain, ht),
            new Bill(w, h, dead, ht * 0.7)};
    }

    // ---------- first-person weapon (64x40 frames, drawn 2x) ----------

    private static int steel(double t) { // t in [-1,1], lit from the left
        // Four brightness bands across a tube's width: t below -0.4 gives the brightest band and t
        // of 0.6 or more the darkest, so tubes look lit from the left.
        double f = t < -0.4 ? 1.55 : t < 0.1 ? 1.15 : t < 0.6 ? 0.85 : 0.55;
        return TexturePixels.shade(0xFF3C4450, (float) f);
    }

    /**
     * Draws each weapon image into a pixel array and adds it to the 256x128 atlas under a name
     * drawGun uses: "idle", "open", "load", "flash" and "shell".
     */
    private static Sprites.Sheet buildGun() {
        // The atlas must be large enough for three 64x40 frames, the 40x24 flash and the 4x7
        // casing.
        Sprites.Builder b = Sprites.builder("bastion_gun", 256, 128);

        // idle
        int[] idle = new int[64 * 40];
        // Each row draws two tubes whose radius grows from 3 at the top row to 10.8 at row 39,
        // centred that far either side of column 31.5, so the barrels meet in the middle and
        // spread toward the bottom.
        for (int y = 0; y < 40; y++) {  // barrels, widening toward the viewer
            double r = 3 + y * 0.2;
            for (int side = -1; side <= 1; side += 2) {
                double cx = 31.5 + side * r;
                for (int x = 0; x < 64; x++) {
                    double t = (x - cx) / r;
                    if (Math.abs(t) <= 1) {
                        int c = steel(t);
                        // The two topmost rows of each tube are darkened in their middle to show
                        // the bore.
                        if (y < 2 && Math.abs(t) < 0.6) c = 0xFF0A0A0E; // bore
                        idle[y * 64 + x] = c;
                    }
                }
            }
            if (y < 26) { // top rib
                idle[y * 64 + 32] = 0xFF22262E;
                idle[y * 64 + 31] = 0xFF22262E;
            }
        }
        // Brass texels on row 0, columns 31 and 32, mark the muzzle end of the rib.
        idle[32] = 0xFFF2D850; idle[31] = 0xFFF2D850; // muzzle brass
        // The wooden pump covers rows 26 to 39 with half-width 2r+2; at row 26, for example, r is
        // 8.2, so the half-width is 18.4 columns.
        for (int y = 26; y < 40; y++) {                // wood pump
            double half = 2 * (3 + y * 0.2) + 2;
            for (int x = 0; x < 64; x++)
                if (Math.abs(x - 31.5) < half)
                    idle[y * 64 + x] = (x * 3 + y) % 7 == 0 ? 0xFF5A3418
                        : (y == 26 ? TexturePixels.shade(0xFF7A4A22, 1.3f) : 0xFF7A4A22);
        }
        // The supporting hand sits over the pump, drawn last so it covers the wood.
        hand(idle, 10, 31);
        b.add("idle", 64, 40, idle);

        // "open" shows empty chambers and "load" shows loaded shells with a second hand; drawGun
        // switches between them during the reload window.
        b.add("open", 64, 40, breech(false));
        b.add("load", 64, 40, breech(true));

        // muzzle flash 40x24 (2x: 80x48 on screen)
        int fw = 40, fh = 24;
        // Star-shaped flash: a pixel is lit when its normalised distance from (19.5, 15) is below
        // 0.35 plus 0.5·|sin(5·angle)|, which gives ten points.
        int[] flash = new int[fw * fh];
        for (int y = 0; y < fh; y++)
            for (int x = 0; x < fw; x++) {
                // x is divided by 20 and y by 12, so the 40x24 flash is treated as a circle in
                // normalised space.
                double dx = (x - 19.5) / 20, dy = (y - 15) / 12.0;
                double d = Math.sqrt(dx * dx + dy * dy);
                double ray = Math.abs(Math.sin(Math.atan2(dy, dx) * 5));
                // Inner core, middle ring and outer fringe get three colours; the fringe's alpha
                // is below full.
                if (d < 0.35 + ray * 0.5)
                    flash[y * fw + x] = d < 0.30 ? 0xFFFFFFE0
                        : d < 0.55 ? 0xFFFFE060 : 0xE0FF8A20;
            }
        b.add("flash", fw, fh, flash);

        // shell casing 4x7 with a hull
        int[] shell = new int[28];
        // Casing: hull on the bottom two rows, shell colour above, with the left column lighter.
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 4; x++)
                shell[y * 4 + x] = y >= 5 ? 0xFFD8B048 : (x == 0 ? 0xFFE04040 : 0xFFB02020);
        b.add("shell", 4, 7, shell);
        return b.build();
    }

    /** Breech close-up: pump up front, action block, open or loaded tubes. */
    private static int[] breech(boolean loaded) {
        // Builds a 64x40 close-up of the gun's breech; loaded chooses between empty and filled
        // chambers.
        int[] px = new int[64 * 40];
        // The pump tubes at the bottom narrow from radius 7 to 3.75 going down, darkened to 80%.
        for (int y = 26; y < 40; y++) { // receiver end of the pump
            double r = 7 - (y - 26) * 0.25;
            for (int side = -1; side <= 1; side += 2) {
                double cx = 31.5 + side * r;
                for (int x = 0; x < 64; x++) {
                    double t = (x - cx) / r;
                    if (Math.abs(t) <= 1) px[y * 64 + x] = TexturePixels.shade(steel(t), 0.8f);
                }
            }
        }
        // Action block covering columns 15 to 48 and rows 12 to 26, with a light top edge, a dark
        // bottom band and its four corner texels left empty.
        for (int y = 12; y < 27; y++) { // steel action block
            for (int x = 15; x < 49; x++) {
                boolean corner = (y == 12 || y == 26) && (x == 15 || x == 48);
                if (!corner) px[y * 64 + x] = y == 12 ? 0xFF6A7480
                    : y > 24 ? 0xFF262C34 : 0xFF48525E;
            }
        }
        // Two chambers of radius 6 centred at columns 24 and 40, row 19; the 0.5 offsets centre
        // each disc between texels.
        for (int side = -1; side <= 1; side += 2) { // chambers seen from behind
            int cx = 32 + side * 8, cy = 19;
            for (int y = cy - 6; y <= cy + 6; y++)
                for (int x = cx - 6; x <= cx + 6; x++) {
                    double d = Math.hypot(x - cx + 0.5, y - cy + 0.5);
                    if (d < 6) {
                        int c;
                        // A loaded chamber shows an outer rim, an inner ring and a base with one
                        // brighter quarter; an empty one shows a thin rim around a near-black
                        // bore.
                        if (loaded) {
                            c = d > 4.6 ? 0xFFD8B048
                                : d > 3.6 ? 0xFFA8842A
                                : (x < cx && y < cy ? 0xFFE8C860 : 0xFFC8A040);
                        } else {
                            c = d > 4.8 ? 0xFF22262C : 0xFF050508;
                        }
                        px[y * 64 + x] = c;
                    }
                }
        }
        // The lower hand is always present; the second hand near the right chamber appears only in
        // the loaded frame.
        hand(px, 6, 30);
        if (loaded) hand(px, 42, 22);
        return px;
    }

    /**
     * Draws a 14x10 hand with clipped corners at (x0, y0), clipped on the right and bottom; the
     * callers pass only non-negative y0.
     */
    private static void hand(int[] px, int x0, int y0) {
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 14; x++) {
                // Cuts the top-left corner, the top-right corner and the end of the first row to
                // round the hand's outline.
                boolean in = (x > 0 || y > 1) && (x < 13 || y > 2) && (y != 0 || x <= 10);
                int X = x0 + x, Y = y0 + y;
                // Pixels outside the 64x40 frame or outside the hand's outline are skipped.
                if (!in || X < 0 || X >= 64 || Y >= 40) continue;
                int c = y < 2 ? TexturePixels.shade(0xFFC8946A, 1.15f) // knuckles
                    : (x == 4 || x == 8) && y < 5 ? 0xFF8A5A3A // finger lines
                    : (y > 7 ? 0xFF2A4A7A : 0xFFC8946A);
                px[Y * 64 + X] = c;
            }
    }

    // ====================================================================
    // levels
    // ====================================================================

    private void loadLevel(int index) {
        // Resets all per-level state and rebuilds it from the level text; retries after death also
        // call it, so a retry restores every mob, item and door.
        level = index;
        Level lv = LEVELS[index];
        // New arrays are made on each load, so the door openness and opening flags of the previous
        // attempt are discarded.
        map = new char[24][24];
        door = new float[24][24];
        opening = new boolean[24][24];
        mobs.clear(); things.clear(); bolts.clear(); puffs.clear(); shellsOut.clear();
        // kills and found restart, and totalItems and totalMobs are recounted below, so tally
        // percentages are per level.
        totalItems = 0; found = 0; kills = 0;
        Arrays.fill(keys, false);
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 24; x++) {
                char ch = lv.rows[y].charAt(x);
                // Only wall and door characters stay in the map; spawn, item and start characters
                // become floor.
                map[y][x] = (WALLS.indexOf(ch) >= 0 || DOORS.indexOf(ch) >= 0) ? ch : '.';
                switch (ch) {
                    // Start cell centre, facing +x; a level with no '@' keeps the previous
                    // position.
                    case '@' -> { px = x + 0.5; py = y + 0.5; ang = 0; }
                    case 'o', 'p', 'u', 'z' -> {
                        Mob m = new Mob();
                        // Mob kind is the letter's position in "pzuo": p=0 PIGLIN, z=1 ZOMBIFIED,
                        // u=2 BRUTE, o=3 HOGLIN.
                        m.kind = "pzuo".indexOf(ch);
                        m.hp = MOB_HP[m.kind];
                        m.x = x + 0.5; m.y = y + 0.5;
                        // A random 30 to 89 tick cooldown keeps freshly placed mobs from all
                        // attacking on the same tick.
                        m.cool = 30 + rnd.nextInt(60);
                        mobs.add(m);
                    }
                    case 'a', 's', 'h', '1', '2', '3', 't' -> {
                        Thing t = new Thing();
                        t.kind = ch; t.x = x + 0.5; t.y = y + 0.5;
                        things.add(t);
                        if (ch != 't') totalItems++; // torches don't count as items
                    }
                    default -> {}
                }
            }
        totalMobs = mobs.size();
        // Snapshots the score for retries and clears the timer used by the exit bonus and the
        // tally.
        levelTicks = 0; levelScoreStart = score;
        // Cancels any shot in progress and forces a repaint on the next render.
        gunT = -1; lastDrawTick = -99;
    }

    /**
     * Starts a new session: three lives, full health, 20 shells, zero score, then level 0.
     */
    @Override public void start(ArcadeContext ctx) {
        skin = ctx.skin();
        score = 0; lives = LIVES; hp = MAX_HP; shells = 20; // stocked for the start
        over = false; won = false; tally = false;
        deadT = 0;
        loadLevel(0);
        say("FIND THE EXIT SWITCH. " + LEVELS[0].name);
        ctx.music().play(RIFF_A);
    }

    /**
     * Shows s at the top of the view for 150 ticks; a newer message replaces the old one.
     */
    private void say(String s) { msg = s; msgT = 150; }

    // ====================================================================
    // collision + physics
    // ====================================================================

    private boolean solidAt(int x, int y) {
        // Cells outside the 24x24 grid count as solid, which keeps movement and rays inside the
        // map.
        if (x < 0 || y < 0 || x >= 24 || y >= 24) return true;
        char c = map[y][x];
        // Walls, including the exit switch, always block.
        if (WALLS.indexOf(c) >= 0) return true;
        // A door blocks until it is at least 0.9 open, which at 0.025 a tick takes 36 ticks after
        // use.
        return DOORS.indexOf(c) >= 0 && door[y][x] < 0.9f;
    }

    /**
     * Tests the four corners of a square of half-size r around (x, y); the square is free only if
     * none of those corners lies in a solid cell.
     */
    private boolean free(double x, double y, double r) {
        return !solidAt((int) (x - r), (int) (y - r)) && !solidAt((int) (x + r), (int) (y - r))
            && !solidAt((int) (x - r), (int) (y + r)) && !solidAt((int) (x + r), (int) (y + r));
    }

    /**
     * Moves along x first and then along y, each only if that step is free, so motion into a wall
     * at an angle keeps the sliding component. If neither step is free, the returned position
     * equals the input, which mobTick uses to detect being blocked.
     */
    private double[] slide(double x, double y, double dx, double dy, double r) {
        if (free(x + dx, y, r)) x += dx;
        if (free(x, y + dy, r)) y += dy;
        return new double[]{x, y};
    }

    /** Ray-march through the grid; returns distance to the first solid cell. */
    private double rayWall(double ox, double oy, double dx, double dy) {
        // Grid DDA: ddx and ddy are the ray lengths needed to cross one whole cell in x or y, and
        // sdx and sdy are the lengths to the first x and y boundaries.
        int mx = (int) ox, my = (int) oy;
        // A zero direction component gets a huge step so that axis is never chosen.
        double ddx = dx == 0 ? 1e30 : Math.abs(1 / dx);
        double ddy = dy == 0 ? 1e30 : Math.abs(1 / dy);
        int sx = dx < 0 ? -1 : 1, sy = dy < 0 ? -1 : 1;
        // Example: ox=2.3 with dx>0 gives (3 - 2.3)·ddx, the distance to the boundary at x=3.
        double sdx = dx < 0 ? (ox - mx) * ddx : (mx + 1 - ox) * ddx;
        double sdy = dy < 0 ? (oy - my) * ddy : (my + 1 - oy) * ddy;
        // Takes at most 64 cell steps; on a 24x24 grid the solid border is reached well before
        // that.
        for (int i = 0; i < 64; i++) {
            double d;
            // Steps across whichever boundary is nearer and records the distance travelled before
            // stepping, which is where the ray enters the new cell.
            if (sdx < sdy) { d = sdx; sdx += ddx; mx += sx; }
            else { d = sdy; sdy += ddy; my += sy; }
            // Because the callers pass a unit direction, d is a true Euclidean distance along the
            // ray.
            if (solidAt(mx, my)) return d;
        }
        // 64 is returned only if no solid cell was met in 64 steps.
        return 64;
    }

    /**
     * Line-of-sight test between two points: true if the nearest wall along the direction from a
     * to b lies beyond b.
     */
    private boolean sees(double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double d = Math.sqrt(dx * dx + dy * dy);
        // Points at the same position see each other, which also avoids dividing by zero.
        if (d < 1e-6) return true;
        // Example: with a wall 3.4 away and b 5 away, 3.4 > 5 is false, so the view is blocked.
        return rayWall(ax, ay, dx / d, dy / d) > d;
    }

    // ====================================================================
    // tick
    // ====================================================================

    @Override public void tick(ArcadeContext ctx) {
        // anim advances even while the tally or death screen is up, so their blinking text keeps
        // animating.
        anim++;
        lowPerf = ctx.lowPerf();
        // While the tally is showing, all gameplay is frozen; after 40 ticks, START, A or B moves
        // on to the next level or, after the last level, ends the game as a win.
        if (tally) {
            tallyT++;
            if (tallyT > 40 && (ctx.pressed(Btn.START) || ctx.pressed(Btn.A) || ctx.pressed(Btn.B))) {
                tally = false;
                if (level + 1 >= LEVELS.length) {
                    won = true; over = true;
                } else {
                    loadLevel(level + 1);
                    say(LEVELS[level].name);
                    // Levels 0 and 1 get RIFF_A and later levels get RIFF_B, matching the choice
                    // made on retry.
                    ctx.music().play(level >= 2 ? RIFF_B : RIFF_A);
                }
            }
            return;
        }
        // Dead state: nothing moves, and after 60 ticks START or A retries the level. hurt() has
        // already taken the life, so with 3 lives the third death leaves lives at 0 and this press
        // ends the game.
        if (hp <= 0) { // dead — wait to try again (or game over)
            deadT++;
            if (deadT > 60 && (ctx.pressed(Btn.START) || ctx.pressed(Btn.A))) {
                if (lives <= 0) { over = true; return; }
                // A retry restores full health, tops shells up to at least 20, and rolls the score
                // back to its value at level entry.
                hp = MAX_HP; shells = Math.max(shells, 20);
                score = levelScoreStart;
                deadT = 0;
                loadLevel(level);
                say("TRY AGAIN. " + LEVELS[level].name());
                ctx.music().play(level >= 2 ? RIFF_B : RIFF_A);
            }
            return;
        }
        levelTicks++;
        // Countdown timers run only while alive and not in the tally.
        if (msgT > 0) msgT--;
        if (painT > 0) painT--;
        if (pickT > 0) pickT--;

        // --- movement (C held strafes) ---
        boolean strafeMod = ctx.held(Btn.C);
        double turn = 0, fwd = 0, strafe = 0;
        if (ctx.held(Btn.LEFT)) { if (strafeMod) strafe -= 1; else turn -= 1; }
        if (ctx.held(Btn.RIGHT)) { if (strafeMod) strafe += 1; else turn += 1; }
        if (ctx.keyHeld(GLFW.GLFW_KEY_Q)) strafe -= 1;
        if (ctx.keyHeld(GLFW.GLFW_KEY_E)) strafe += 1;
        if (ctx.held(Btn.UP)) fwd += 1;
        if (ctx.held(Btn.DOWN)) fwd -= 1;
        // Turn rate is 0.045 rad per tick, so a full turn takes about 140 ticks.
        ang += turn * 0.045;
        this.turnLook = (int) turn;
        double cs = Math.cos(ang), sn = Math.sin(ang);
        double speed = 0.055;
        // Rotates the input (forward, strafe) into world axes using the heading, so forward
        // follows (cos, sin) and strafe follows the perpendicular (-sin, cos).
        double mvx = (cs * fwd - sn * strafe) * speed, mvy = (sn * fwd + cs * strafe) * speed;
        // Diagonal input would be √2 times as fast; scaling by 0.75 brings it to about 1.06 times
        // the straight speed.
        if (fwd != 0 && strafe != 0) { mvx *= 0.75; mvy *= 0.75; }
        double[] np = slide(px, py, mvx, mvy, RADIUS);
        px = np[0]; py = np[1];
        // Bob advances only while there is movement input, even if slide blocked the move.
        if (fwd != 0 || strafe != 0) bob += 0.18;

        // doors slide open over ~40 ticks
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 24; x++) {
                // An opening door gains 0.025 a tick, so it is fully open 40 ticks after use; the
                // grinding sound plays every 6 ticks with a pitch that rises as it opens.
                if (opening[y][x] && door[y][x] < 1f) {
                    door[y][x] = Math.min(1f, door[y][x] + 0.025f);
                    if (anim % 6 == 0) ctx.sfx(Inst.BASS, 30 + (int) (door[y][x] * 8), 0.35f);
                }
            }

        // --- actions ---
        if (ctx.pressed(Btn.B)) use(ctx); // open doors / take the switch
        // Shotgun cycle after firing: casings eject at tick 16, pump-forward sound at 34, a snare
        // at 44, and the gun is ready again when the counter reaches 50.
        if (gunT >= 0) {
            gunT++;
            if (gunT == 16) { // pump back: eject shells, snick sound
                for (int i = 0; i < 2; i++) {
                    Shell s = new Shell();
                    // Casings start near the chamber in canvas pixels and fly up and to the right
                    // at slightly different speeds.
                    s.x = 138 + i * 6; s.y = 110;
                    s.vx = 1.2f + rnd.nextFloat() + i * 0.4f; s.vy = -2.5f - rnd.nextFloat();
                    s.life = 40;
                    shellsOut.add(s);
                }
                ctx.sfx(Inst.IRON_XYLOPHONE, 84, 0.35f);
            } else if (gunT == 34) {
                ctx.sfx(Inst.HAT, -1, 0.6f);     // pump forward
            } else if (gunT == 44) {
                ctx.sfx(Inst.SNARE, -1, 0.5f);
            }
            if (gunT >= 50) gunT = -1;
        }
        // Holding A fires again as soon as the cycle ends; the out-of-shells click and message
        // need a fresh press, so holding A does not repeat them.
        if (gunT < 0 && ctx.held(Btn.A)) {
            if (shells > 0) fire(ctx);
            else if (ctx.pressed(Btn.A)) { ctx.sfx(Inst.HAT, -1, 0.5f); say("OUT OF SHELLS"); }
        }

        // --- casings fly ---
        for (var it = shellsOut.iterator(); it.hasNext(); ) {
            Shell s = it.next();
            // Gravity of 0.25 pixels per tick² pulls casings down; each is removed after 40 ticks.
            s.x += s.vx; s.y += s.vy; s.vy += 0.25f;
            if (--s.life <= 0) it.remove();
        }

        // --- mob brains ---
        for (Mob m : mobs) mobTick(ctx, m);

        // bolts: fly straight, one hit each
        for (var it = bolts.iterator(); it.hasNext(); ) {
            Bolt b = it.next();
            b.x += b.dx; b.y += b.dy;
            // A bolt that expires or enters a solid cell leaves a puff at its previous, non-solid
            // position.
            if (--b.life <= 0 || solidAt((int) b.x, (int) b.y)) {
                puff(b.x - b.dx, b.y - b.dy, 0xFFB0B0B8, 0.45f);
                it.remove();
            } else if (Math.hypot(b.x - px, b.y - py) < 0.30) {
                hurt(ctx, 7 + rnd.nextInt(5));
                it.remove();
            }
        }
        for (var it = puffs.iterator(); it.hasNext(); ) {
            Puff p = it.next();
            // Puffs drift upward by 0.004 wall heights per tick and last 12 ticks.
            p.lift += 0.004f;
            if (--p.life <= 0) it.remove();
        }

        // pickups
        for (Thing t : things) {
            // Torches are scenery; taken items stay in the list but are skipped.
            if (t.taken || t.kind == 't') continue;
            // Touch radius is 0.55 cells; pickup() can decline, leaving the item in place for
            // later.
            if (Math.hypot(t.x - px, t.y - py) < 0.55) pickup(ctx, t);
        }
    }

    /**
     * Probes cells along the facing direction from 0.5 to about 1.3 cells in 0.2 steps; the first
     * exit, door or wall found decides the action, and floor cells let the probe continue.
     */
    private void use(ArcadeContext ctx) {
        double cs = Math.cos(ang), sn = Math.sin(ang);
        for (double reach = 0.5; reach <= 1.3; reach += 0.2) {
            int x = (int) (px + cs * reach), y = (int) (py + sn * reach);
            // Probing stops at the map edge without any action.
            if (x < 0 || y < 0 || x >= 24 || y >= 24) return;
            char c = map[y][x];
            if (c == 'X') { // exit switch
                ctx.sfx(Inst.BELL, 76, 0.7f);
                ctx.sfx(Inst.CHIME, 83, 0.6f);
                // Level bonus: 1000, plus up to 1000 for the share of mobs killed, up to 500 for
                // the share of items found, and 600 minus 3 per second taken. Example: 5 of 10
                // kills, 3 of 6 items and 3600 ticks (60 s) give 1000 + 500 + 250 + 420 = 2170.
                // The max(1, …) guards stop division by zero on levels with no mobs or items.
                int bonus = 1000 + kills * 1000 / Math.max(1, totalMobs)
                    + Math.min(500, found * 500 / Math.max(1, totalItems))
                    + Math.max(0, 600 - levelTicks / 60 * 3);
                score += bonus;
                // The tally branch at the top of tick takes over from the next tick on.
                tally = true; tallyT = 0;
                ctx.music().play(TALLY);
                return;
            }
            int d = DOORS.indexOf(c);
            if (d >= 0) {
                // Using a door that is already opening does nothing.
                if (opening[y][x]) return;
                // A door at DOORS index d>0 needs keys[d-1]; for example, '6' at index 3 needs
                // keys[2], the WARPED key.
                if (d > 0 && !keys[d - 1]) {
                    say("YOU NEED THE " + KEY_NAMES[d - 1] + " KEY");
                    ctx.sfx(Inst.DIDGERIDOO, 40, 0.6f);
                    return;
                }
                opening[y][x] = true;
                ctx.sfx(Inst.BASS, 28, 0.7f);
                return;
            }
            // Bumping a plain wall only plays a dull sound.
            if (WALLS.indexOf(c) >= 0) {
                ctx.sfx(Inst.HAT, -1, 0.3f);
                return;
            }
        }
    }

    /**
     * Fires a hitscan blast from the player's heading: both barrels when at least 2 shells are
     * left, otherwise one.
     */
    private void fire(ArcadeContext ctx) {
        boolean both = shells >= 2;
        shells -= both ? 2 : 1;
        gunT = 0;
        ctx.sfx(Inst.KICK, -1, 1.0f);
        ctx.sfx(Inst.SNARE, -1, 0.9f);
        ctx.sfx(Inst.BASS, 30, 0.9f);
        // Two shells give 16 pellets over a ±0.16 rad cone, one shell gives 7 over ±0.08; each
        // pellet's offset is a random fraction of the spread scaled by a further 0.5 to 1.
        int pellets = both ? 16 : 7;
        double spread = both ? 0.16 : 0.08;
        for (int i = 0; i < pellets; i++) {
            double a = ang + (rnd.nextDouble() * 2 - 1) * spread * (0.5 + rnd.nextDouble() * 0.5);
            double dx = Math.cos(a), dy = Math.sin(a);
            double wall = rayWall(px, py, dx, dy);
            // nearest mob whose circle the pellet passes through before the wall
            Mob best = null;
            // The wall distance starts as the hit limit, so pellets cannot hit mobs behind walls.
            double bestAlong = wall;
            for (Mob m : mobs) {
                if (m.dead >= 0) continue;
                double ox = m.x - px, oy = m.y - py;
                // along is the mob centre's projection onto the pellet ray and perp its distance
                // from the ray; a hit needs 0 < along < the current best and perp within the hit
                // radius, so the nearest qualifying mob wins.
                double along = ox * dx + oy * dy;
                if (along <= 0 || along >= bestAlong) continue;
                double perp = Math.abs(ox * dy - oy * dx);
                // Hoglins have a wider hit circle, 0.42, than humanoids, 0.30.
                if (perp < (m.kind == HOGLIN ? 0.42 : 0.30)) {
                    best = m; bestAlong = along;
                }
            }
            if (best != null) {
                // A pellet deals 5 to 12 damage.
                int dmg = 5 + rnd.nextInt(8);
                // Beyond 2.5 cells damage scales by 2.5/distance with a minimum of 1; for example,
                // 10 damage at 5 cells becomes 5.
                if (bestAlong > 2.5) dmg = Math.max(1, (int) (dmg * 2.5 / bestAlong)); // falloff
                damage(ctx, best, dmg);
                // A blood puff is placed 0.2 short of the mob centre so it draws in front of the
                // sprite.
                puff(px + dx * (bestAlong - 0.2), py + dy * (bestAlong - 0.2), 0xFFB01818, 0.45f);
            } else if (i % 3 == 0) {
                puff(px + dx * (wall - 0.05), py + dy * (wall - 0.05), 0xFFFFC040, 0.30f + rnd.nextFloat() * 0.4f);
            }
        }
        // Every mob within 9 cells wakes on each shot, even through walls, so mobs that cannot see
        // the player still start wandering toward them.
        for (Mob m : mobs) // gunfire alerts the pack
            if (Math.hypot(m.x - px, m.y - py) < 9) m.awake = true;
    }

    /**
     * Applies damage and wakes the mob. The dead < 0 guard counts a kill and its score only once,
     * even when several pellets of one blast reach it after its hp is already zero.
     */
    private void damage(ArcadeContext ctx, Mob m, int dmg) {
        m.hp -= dmg;
        m.awake = true;
        if (m.hp <= 0 && m.dead < 0) {
            m.dead = 0;
            kills++;
            score += MOB_SCORE[m.kind];
            ctx.sfx(m.kind == HOGLIN ? Inst.DIDGERIDOO : Inst.BASS, m.kind == BRUTE ? 30 : 38, 0.8f);
            // One kill in three drops a shell box at the corpse; it is added to things without
            // raising totalItems.
            if (rnd.nextInt(3) == 0) { // shell drop!
                Thing t = new Thing();
                t.kind = 's'; t.x = m.x; t.y = m.y;
                things.add(t);
            }
        } else if (m.dead < 0 && rnd.nextInt(m.kind == BRUTE ? 4 : 2) == 0) {
            m.pain = 8;
        }
    }

    /**
     * Damages the player; after death further hits are ignored, so a life is lost only once.
     */
    private void hurt(ArcadeContext ctx, int dmg) {
        if (hp <= 0) return;
        hp -= dmg;
        painT = 12;
        ctx.sfx(Inst.DIDGERIDOO, 50, 0.7f);
        // Reaching zero clamps hp, takes a life and restarts deadT, which the dead state in tick
        // counts up before allowing a retry.
        if (hp <= 0) {
            hp = 0; lives--; deadT = 0;
            ctx.music().play(DEATH);
        }
    }

    /**
     * Applies a pickup's effect. Healing and ammo items return early when they would give nothing,
     * leaving the item untaken; keys are always taken.
     */
    private void pickup(ArcadeContext ctx, Thing t) {
        switch (t.kind) {
            case 'a' -> {
                // Golden apples can raise health above MAX_HP, up to 150; for example, 130 becomes
                // 150.
                if (hp >= 150) return;
                hp = Math.min(150, hp + 40);
                say("A GOLDEN APPLE! (+40)");
            }
            case 'h' -> {
                // Porkchops only heal up to MAX_HP.
                if (hp >= MAX_HP) return;
                hp = Math.min(MAX_HP, hp + 15);
                say("A COOKED PORKCHOP (+15)");
            }
            case 's' -> {
                if (shells >= MAX_SHELLS) return;
                shells = Math.min(MAX_SHELLS, shells + 8);
                say("A BOX OF SHELLS (+8)");
            }
            // Only '1', '2' or '3' reach this branch, because tick skips torches and the other
            // kinds have their own cases; '1' maps to keys[0].
            default -> { // 1, 2, 3 keys
                int k = t.kind - '1';
                keys[k] = true;
                say("YOU GOT THE " + KEY_NAMES[k] + " KEY");
            }
        }
        // Every taken pickup, including a dropped shell box, counts toward found and gives 25
        // points.
        t.taken = true;
        found++;
        score += 25;
        pickT = 8;
        ctx.sfx(Inst.PLING, 79, 0.6f);
        ctx.sfx(Inst.PLING, 86, 0.4f);
    }

    /**
     * One mob's turn. The checks run in priority order and most of them end the turn: dead, pain,
     * asleep, charging, melee, shooting, starting a charge, and finally walking.
     */
    private void mobTick(ArcadeContext ctx, Mob m) {
        // Corpses only count ticks; they stay in the list and render with the corpse frame.
        if (m.dead >= 0) { m.dead++; return; }
        m.anim++;
        // A pain stun skips all behaviour, including cooldowns.
        if (m.pain > 0) { m.pain--; return; }
        double dx = px - m.x, dy = py - m.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        // Sight needs the player within 14 cells and an unblocked line between the two centres.
        boolean see = d < 14 && sees(m.x, m.y, px, py);
        if (!m.awake) {
            // Sleeping mobs wake only when they can see the player within 10 cells, or when shot
            // or near gunfire.
            if (see && d < 10) {
                m.awake = true;
                ctx.sfx(m.kind == HOGLIN ? Inst.DIDGERIDOO : Inst.BANJO, m.kind == HOGLIN ? 36 : 54, 0.5f);
            }
            return;
        }
        // The cooldown counts down only once the mob is awake.
        if (m.cool > 0) m.cool--;
        // A charge keeps its fixed direction for up to 45 ticks at 0.085 cells a tick, faster than
        // any walking speed.
        if (m.charge > 0) { // hoglin rush
            m.charge--;
            double[] np = slide(m.x, m.y, m.wx * 0.085, m.wy * 0.085, 0.30);
            // slide returns the original position only when both axis moves failed, so blocked
            // means the charge hit a wall squarely.
            boolean blocked = np[0] == m.x && np[1] == m.y;
            m.x = np[0]; m.y = np[1];
            // A hit within 0.6 cells deals full hoglin damage, knocks the player 0.5 cells along
            // the charge direction through slide, and ends the charge with a 70 tick cooldown.
            if (Math.hypot(px - m.x, py - m.y) < 0.6) {
                hurt(ctx, MOB_DAMAGE[HOGLIN]);
                double[] kb = slide(px, py, m.wx * 0.5, m.wy * 0.5, RADIUS);
                px = kb[0]; py = kb[1];
                m.charge = 0; m.cool = 70;
            } else if (blocked) {
                m.charge = 0; m.cool = 40;
            }
            return;
        }
        // Melee range is 0.75 for hoglins and 0.80 for the rest.
        double reach = m.kind == HOGLIN ? 0.75 : 0.80;
        if (d < reach) {
            // Piglins never melee; other kinds strike when their cooldown is zero, then wait 40
            // ticks (brute) or 55 (others).
            if (m.cool == 0 && m.kind != PIGLIN) {
                hurt(ctx, MOB_DAMAGE[m.kind] - rnd.nextInt(4));
                m.cool = m.kind == BRUTE ? 40 : 55;
                // Setting anim to 1000 shows the attack frame while anim is below 1020.
                m.anim = 1000; // attack pose
            }
            // Melee mobs in range do not move; a piglin in range falls through to shoot or back
            // away.
            if (m.kind != PIGLIN) return;
        }
        // piglin shoots a bolt
        if (m.kind == PIGLIN && see && m.cool == 0 && d < 11) {
            Bolt b = new Bolt();
            // Aim is jittered by up to ±0.06 rad; bolts fly at 0.14 cells per tick for up to 200
            // ticks, about 28 cells.
            double a = Math.atan2(dy, dx) + (rnd.nextDouble() - 0.5) * 0.12;
            b.x = m.x; b.y = m.y; b.dx = Math.cos(a) * 0.14; b.dy = Math.sin(a) * 0.14; b.life = 200;
            bolts.add(b);
            // Cooldown between bolts is 80 to 129 ticks.
            m.cool = 80 + rnd.nextInt(50);
            m.anim = 1000;
            ctx.sfx(Inst.BANJO, 62, 0.4f);
            return;
        }
        // hoglin starts a charge
        if (m.kind == HOGLIN && see && m.cool == 0 && d < 7 && d > 1.2) {
            m.wx = dx / d; m.wy = dy / d;
            m.charge = 45;
            ctx.sfx(Inst.DIDGERIDOO, 34, 0.7f);
            return;
        }
        // move: face and stride (or wander toward last direction)
        double tx = dx / Math.max(d, 1e-6), ty = dy / Math.max(d, 1e-6);
        // A piglin that can see the player within 3 cells walks away to keep its range.
        if (m.kind == PIGLIN && d < 3 && see) { tx = -tx; ty = -ty; } // kite
        if (!see) { // lost sight: wander roughly toward the player
            // Out of sight, the mob picks a heading toward the player within ±1 rad every 90 anim
            // ticks, or at once if it has none.
            if (m.anim % 90 == 0 || (m.wx == 0 && m.wy == 0)) {
                double a = Math.atan2(dy, dx) + (rnd.nextDouble() - 0.5) * 2;
                m.wx = Math.cos(a); m.wy = Math.sin(a);
            }
            tx = m.wx; ty = m.wy;
        }
        double sp = MOB_SPEED[m.kind];
        double ox = m.x, oy = m.y;
        double[] np = slide(m.x, m.y, tx * sp, ty * sp, 0.28);
        m.x = np[0]; m.y = np[1];
        // If the move failed on both axes, a random heading is chosen; it is used on later ticks
        // only while the player is out of sight.
        if (m.x == ox && m.y == oy) { // bashed a wall: new heading
            double a = rnd.nextDouble() * Math.PI * 2;
            m.wx = Math.cos(a); m.wy = Math.sin(a);
        }
        // gentle mob separation (no walking through each other)
        for (Mob o : mobs) {
            if (o == m || o.dead >= 0) continue;
            double ex = m.x - o.x, ey = m.y - o.y;
            double e = Math.hypot(ex, ey);
            if (e < 0.5 && e > 1e-4) {
                double[] pp = slide(m.x, m.y, ex / e * 0.02, ey / e * 0.02, 0.28);
                m.x = pp[0]; m.y = pp[1];
            }
        }
    }

    /**
     * Adds a 12-tick puff; in low-performance mode new puffs are dropped once more than 12 exist.
     */
    private void puff(double x, double y, int colour, float lift) {
        if (lowPerf && puffs.size() > 12) return; // low-perf: fewer particles
        Puff p = new Puff();
        p.x = x; p.y = y; p.colour = colour; p.lift = lift;
        p.life = 12;
        puffs.add(p);
    }

    // ====================================================================
    // render — 3D view into a small buffer, HUD at full resolution
    // ====================================================================

    @Override public boolean isOver() { return over; }
    /**
     * The value the host reads as the session score.
     */
    @Override public int score() { return score; }
    /**
     * Title key for the end screen: victory only after clearing the last level's tally.
     */
    @Override public String overTitle() { return won ? "victory" : "game_over"; }

    /**
     * Scales each RGB channel by f and clamps at 255, returning an opaque colour; f above 1
     * brightens.
     */
    private static int mul(int c, float f) {
        int r = (int) (((c >> 16) & 0xFF) * f);
        int g = (int) (((c >> 8) & 0xFF) * f);
        int b = (int) ((c & 0xFF) * f);
        return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    /**
     * Brightness by distance: 1 up to about 2.25 cells, then falling linearly (0.92 at 3, 0.25 at
     * 9), with a floor of 0.18 from about 9.6 cells onward.
     */
    private static float fog(double dist) {
        return (float) Math.max(0.18, Math.min(1.0, 1.25 - dist / 9.0));
    }

    /**
     * Renders one frame into fb in order: floor and ceiling, the horizon glow, walls with
     * per-column depth, sorted billboards, full-view tints, and finally the copy into the view
     * bitmap. Each stage overwrites or blends over the previous one.
     */
    private void paintView() {
        double dirX = Math.cos(ang), dirY = Math.sin(ang);
        // The camera plane is perpendicular to the view direction and scaled by FOV_PLANE; column
        // rays are dir + plane·cam with cam from -1 to 1.
        double plX = -dirY * FOV_PLANE, plY = dirX * FOV_PLANE;
        int half = RH / 2;
        int[] ft = floorTex[level], ct = ceilTex[level];
        int fogC = LEVELS[level].fog;
        // floor/ceiling casting, row by row
        double r0x = dirX - plX, r0y = dirY - plY, r1x = dirX + plX, r1y = dirY + plY;
        for (int y = half; y < RH; y++) {
            int p = y - half;
            // The floor row p below the horizon is at distance 40/(p+0.5): 80 cells for the first
            // row and about 1.01 for the bottom row.
            double rowDist = (RH / 2.0) / (p + 0.5);
            float f = fog(rowDist);
            // The ceiling row is the mirror of the floor row and reuses its texture coordinates
            // and distance.
            int ceilRow = RH - 1 - y;
            if (lowPerf) { // low-perf: flat fogged floor/ceiling, no perspective walk
                // Low-performance mode fills whole rows with each texture's centre texel, still
                // darkened by row distance.
                int fc = mul(ft[8 * 16 + 8], f * 0.8f), cc = mul(ct[8 * 16 + 8], f * 0.6f);
                Arrays.fill(fb, y * RW, y * RW + RW, fc);
                Arrays.fill(fb, ceilRow * RW, ceilRow * RW + RW, cc);
                continue;
            }
            // World step per screen column along this row, so each pixel's floor point is found by
            // adding instead of by a fresh projection.
            double sx = rowDist * (r1x - r0x) / RW, sy = rowDist * (r1y - r0y) / RW;
            double fx = px + rowDist * r0x, fy = py + rowDist * r0y;
            for (int x = 0; x < RW; x++) {
                // Scaling by 32 and masking to 15 repeats the 16x16 texture every half cell,
                // giving two tiles per cell on each axis.
                int tx = (int) (fx * 32) & 15, ty = (int) (fy * 32) & 15;
                fb[y * RW + x] = mul(ft[ty * 16 + tx], f * 0.85f);
                fb[ceilRow * RW + x] = mul(ct[ty * 16 + tx], f * 0.6f);
                fx += sx; fy += sy;
            }
        }
        // fog-coloured glow band along the horizon
        for (int y = half - 6; y < half + 6; y++) {
            float k = 1f - Math.abs(y - half + 0.5f) / 6f;
            for (int x = 0; x < RW; x++) {
                int i = y * RW + x;
                int c = fb[i];
                int r = Math.min(255, ((c >> 16) & 0xFF) + (int) (((fogC >> 16) & 0xFF) * k));
                int g = Math.min(255, ((c >> 8) & 0xFF) + (int) (((fogC >> 8) & 0xFF) * k));
                int b = Math.min(255, (c & 0xFF) + (int) ((fogC & 0xFF) * k));
                fb[i] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }

        // walls (DDA)
        for (int x = 0; x < RW; x++) {
            // cam runs from -1 at the left column to just under 1 at the right.
            double cam = 2.0 * x / RW - 1;
            double rx = dirX + plX * cam, ry = dirY + plY * cam;
            int mx = (int) px, my = (int) py;
            // The column ray is not normalised, so the distance found below is perpendicular to
            // the camera plane, which keeps walls straight with no fisheye bend.
            double ddx = rx == 0 ? 1e30 : Math.abs(1 / rx), ddy = ry == 0 ? 1e30 : Math.abs(1 / ry);
            int stx = rx < 0 ? -1 : 1, sty = ry < 0 ? -1 : 1;
            double sdx = rx < 0 ? (px - mx) * ddx : (mx + 1 - px) * ddx;
            double sdy = ry < 0 ? (py - my) * ddy : (my + 1 - py) * ddy;
            int side = 0;
            double doorDist = -1;
            int doorTexX = 0, doorSide = 0;
            char doorC = 0;
            float doorOpen = 0;
            char hit = '#';
            // If the ray leaves the grid without a hit, the column draws the default '#' texture
            // at distance 30.
            double dist = 30;
            for (int i = 0; i < 64; i++) {
                if (sdx < sdy) { sdx += ddx; mx += stx; side = 0; }
                else { sdy += ddy; my += sty; side = 1; }
                if (mx < 0 || my < 0 || mx >= 24 || my >= 24) break;
                char c = map[my][mx];
                if (c == '.') continue;
                // Subtracting one step gives the distance at which the ray entered this cell.
                double d = side == 0 ? sdx - ddx : sdy - ddy;
                if (DOORS.indexOf(c) >= 0) {
                    float o = door[my][mx];
                    // Fully open doors are ignored, so the ray continues to whatever lies behind.
                    if (o >= 1) continue; // fully open: see through
                    // Only the first partly open door per column is kept; the ray continues so the
                    // wall behind can be drawn through the open part.
                    if (o > 0) { // sliding panel: remember the first one hit
                        if (doorDist < 0) {
                            doorDist = d; doorC = c; doorOpen = o; doorSide = side;
                            double wx = side == 0 ? py + d * ry : px + d * rx;
                            // Texture column on the door face, computed the same way as for walls.
                            doorTexX = (int) ((wx - Math.floor(wx)) * 32) & 15;
                        }
                        continue;
                    }
                }
                // A solid wall or a fully closed door ends the ray.
                hit = c; dist = d; break;
            }
            // A 0.05 minimum keeps the slice height RH/dist finite when the player is against a
            // wall.
            dist = Math.max(dist, 0.05);
            // Where along the wall face the ray landed: the y coordinate for x-side hits and x for
            // y-side hits, keeping only the fraction.
            double wallX = side == 0 ? py + dist * ry : px + dist * rx;
            wallX -= Math.floor(wallX);
            int texX = (int) (wallX * 32) & 15;
            // Unknown characters fall back to the '#' texture.
            int[] tex = wallTex.getOrDefault(hit, wallTex.get('#'));
            // Faces hit on y boundaries are drawn at 78% brightness so perpendicular walls
            // contrast.
            float f = fog(dist) * (side == 1 ? 0.78f : 1f);
            // The exit switch pulses in brightness with anim, capped at 1.2 times its texel
            // colour.
            if (hit == 'X') f = Math.min(1.2f, f + 0.25f + (float) Math.sin(anim / 8.0) * 0.1f);
            drawSlice(x, dist, tex, texX, f, 0);
            zbuf[x] = dist;
            // The wall is drawn first and the partly open door over it, so the wall shows below
            // the rising panel.
            if (doorDist >= 0) {
                int[] dt = wallTex.get(doorC);
                float df = fog(doorDist) * (doorSide == 1 ? 0.78f : 1f);
                drawSlice(x, Math.max(0.05, doorDist), dt, doorTexX, df, doorOpen);
                // Past 70% open, the depth stays at the wall behind, so sprites beyond a mostly
                // open door are drawn over the remaining panel.
                if (doorOpen < 0.7f) zbuf[x] = doorDist;
            }
        }

        // sprites, far to near
        List<double[]> list = new ArrayList<>();
        // Each entry is {squared distance, kind, index}, with kind 0 mob, 1 item, 2 bolt, 3 puff;
        // squared distance orders the same as distance.
        for (int i = 0; i < mobs.size(); i++) {
            Mob m = mobs.get(i);
            list.add(new double[]{d2(m.x, m.y), 0, i});
        }
        for (int i = 0; i < things.size(); i++) {
            Thing t = things.get(i);
            if (!t.taken) list.add(new double[]{d2(t.x, t.y), 1, i});
        }
        for (int i = 0; i < bolts.size(); i++)
            list.add(new double[]{d2(bolts.get(i).x, bolts.get(i).y), 2, i});
        for (int i = 0; i < puffs.size(); i++)
            list.add(new double[]{d2(puffs.get(i).x, puffs.get(i).y), 3, i});
        // Farthest first, so nearer billboards paint over farther ones; sprites do not write zbuf,
        // so this order is the only occlusion between them.
        list.sort((a, b) -> Double.compare(b[0], a[0]));

        // Inverse determinant of the camera matrix [plane | dir]; with the plane built above it
        // equals -1/0.66 at every heading.
        double inv = 1.0 / (plX * dirY - dirX * plY);
        for (double[] e : list) {
            int k = (int) e[1], i = (int) e[2];
            double sx, sy, lift = 0;
            Bill b;
            int tintC = 0;
            if (k == 0) {
                Mob m = mobs.get(i);
                sx = m.x; sy = m.y;
                Bill[] fr = mobBills[m.kind];
                // Frame choice in priority order: corpse, pain, attack pose for 20 ticks after
                // anim is set to 1000, a fast two-frame gallop while charging, then a walk cycle
                // every 12 ticks when awake or a still frame when asleep.
                if (m.dead >= 0) b = fr[4];
                else if (m.pain > 0) b = fr[3];
                else if (m.anim >= 1000 && m.anim < 1020) b = fr[2];
                else if (m.charge > 0) b = fr[(int) (anim / 4 % 2)];
                else b = m.awake ? fr[(m.anim / 12) % 2] : fr[0];
            } else if (k == 1) {
                Thing t = things.get(i);
                sx = t.x; sy = t.y;
                b = switch (t.kind) {
                    case 'a' -> apple;
                    case 'h' -> chop;
                    case 's' -> shellBox;
                    case 't' -> torch;
                    // Any other item kind is a key '1'..'3', mapped to keyBills 0..2.
                    default -> keyBills[t.kind - '1'];
                };
                // Keys hover 0.05 to 0.11 walls above the floor, each bobbing with its own phase
                // from its list index.
                if (t.kind >= '1' && t.kind <= '3') lift = 0.08 + Math.sin(anim / 10.0 + i) * 0.03;
            } else if (k == 2) {
                sx = bolts.get(i).x; sy = bolts.get(i).y;
                b = bolt;
                // Bolts are drawn at crossbow height, 0.45 of a wall above the floor.
                lift = 0.45;
            } else {
                Puff p = puffs.get(i);
                sx = p.x; sy = p.y; b = puffBill; lift = p.lift; tintC = p.colour;
            }
            double rx = sx - px, ry = sy - py;
            // tx is the sideways offset in plane units and ty the depth along the view direction;
            // tx/ty of -1 or 1 puts a sprite at the screen edge.
            double tx = inv * (dirY * rx - dirX * ry);
            double ty = inv * (-plY * rx + plX * ry);
            // Sprites behind the camera or closer than 0.15 are skipped, which also avoids huge
            // billboards from a tiny ty.
            if (ty < 0.15) continue;
            drawBill(b, tx, ty, lift, tintC);
        }

        // red damage tint over the whole view, or a pickup flash
        if (painT > 0 || hp <= 0) {
            // Tint strength is painT/24, so 0.5 just after a hit and fading over 12 ticks; when
            // dead it grows with deadT up to 0.6.
            float a = hp <= 0 ? Math.min(0.6f, deadT / 60f) : painT / 24f;
            for (int i = 0; i < fb.length; i++) {
                int c = fb[i];
                int r = (int) (((c >> 16) & 0xFF) * (1 - a) + 200 * a);
                int g = (int) (((c >> 8) & 0xFF) * (1 - a));
                int b = (int) ((c & 0xFF) * (1 - a));
                fb[i] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        } else if (pickT > 0) {
            // The pickup flash brightens by up to 1 + 8/30, about 27%, fading over 8 ticks.
            for (int i = 0; i < fb.length; i++) fb[i] = mul(fb[i], 1f + pickT / 30f);
        }

        // Copies the finished buffer into the bitmap that render draws at scale 2.
        for (int y = 0; y < RH; y++)
            for (int x = 0; x < RW; x++) view.set(x, y, fb[y * RW + x]);
    }

    /**
     * Squared distance from the player; used only to sort sprites.
     */
    private double d2(double x, double y) { return (x - px) * (x - px) + (y - py) * (y - py); }

    /** One wall slice: column x, perpendicular distance, texture column. */
    private void drawSlice(int x, double dist, int[] tex, int texX, float f, float open) {
        // Slice height is RH/dist, so a wall 1 cell away fills all 80 rows and one 4 cells away
        // fills 20, centred on the horizon.
        int lh = (int) (RH / dist);
        int top = RH / 2 - lh / 2;
        int bottom = top + lh;
        // A door open by a fraction keeps only its top part: with lh=40 and open=0.5, 20 rows are
        // drawn, and the texture is offset so the panel appears to slide into the ceiling.
        if (open > 0) bottom = top + (int) (lh * (1 - open)); // slides up
        int y0 = Math.max(0, top), y1 = Math.min(RH, bottom);
        for (int y = y0; y < y1; y++) {
            double v = (double) (y - top) / lh + open;
            // The texture repeats twice vertically per wall because v is scaled by 32 and masked
            // to 15.
            int ty = (int) (v * 32) & 15;
            fb[y * RW + x] = mul(tex[ty * 16 + texX], f);
        }
    }

    /** Draw a depth-tested billboard centred on transformed (tx, ty). */
    private void drawBill(Bill b, double tx, double ty, double lift, int tintC) {
        // A full wall height at depth ty is RH/ty rows; at ty=2 that is 40, so a piglin (0.92) is
        // 36 rows tall and 18 wide.
        double full = RH / ty; // screen height of a full 1-unit sprite
        int sh = (int) (full * b.height);
        int sw = (int) ((double) sh * b.w / b.h);
        if (sh <= 0 || sw <= 0) return;
        // Maps tx/ty from -1..1 onto columns 0..128.
        int cx = (int) ((RW / 2.0) * (1 + tx / ty));
        // With lift 0 the sprite's bottom sits on the floor line (horizon plus half a wall); lift
        // raises it by that fraction of a wall.
        int bottom = (int) (RH / 2.0 + full / 2.0 - lift * full);
        int top = bottom - sh;
        int left = cx - sw / 2;
        float f = fog(ty);
        // Column loop clipped to the buffer; each column is depth-tested against the walls once.
        for (int x = Math.max(0, left); x < Math.min(RW, left + sw); x++) {
            if (ty >= zbuf[x]) continue; // wall in front
            int u = (x - left) * b.w / sw;
            for (int y = Math.max(0, top); y < Math.min(RH, bottom); y++) {
                // Nearest-neighbour sampling from screen position back into the billboard's
                // pixels.
                int v = (y - top) * b.h / sh;
                int c = b.px[v * b.w + u];
                // Texels more than half opaque are drawn; puffs use their flat colour, everything
                // else is fog-shaded.
                if ((c >>> 24) > 127) fb[y * RW + x] = tintC != 0 ? tintC : mul(c, f);
            }
        }
    }

    /**
     * Repaints the 3D view only when anim has changed. In low-performance mode it repaints every
     * second tick, or when anim has jumped backwards, as after the attract screen wrote a frame
     * number.
     */
    @Override public void render(ArcadeCanvas c, float partial) {
        long t = anim;
        if (t != lastDrawTick) {
            if (!lowPerf || t - lastDrawTick >= 2 || t < lastDrawTick) {
                paintView();
                lastDrawTick = t;
            }
        }
        // Scale 2 maps the 128x80 bitmap onto the top 256x160 of the canvas.
        c.push();
        c.scale(2f, 2f);
        c.bitmap(view, 0, 0);
        c.pop(); // 3D view now fills the top of the 256x224 screen
        // The weapon is drawn before the HUD, so the HUD panel covers the lower part of the weapon
        // sprite.
        drawGun(c);
        if (msgT > 0) c.textShadow(msg, 4, 4, 0xFFFFE070);
        hud(c);
        if (tally) drawTally(c);
        else if (hp <= 0 && deadT > 30) {
            c.textBig(lives > 0 ? "YOU DIED" : "GAME OVER", W / 2, VIEW_H / 2 - 30, 0xFFFF4040, 2);
            if (deadT > 60)
                c.textCentered(lives > 0 ? "ENTER: TRY AGAIN (" + lives + " LEFT)" : "ENTER", W / 2, VIEW_H / 2, 0xFFFFFFFF);
        }
    }

    /**
     * Hidden when dead. The weapon sways with bob, follows the firing cycle in gunT, and casings
     * and the crosshair are drawn over it.
     */
    private void drawGun(ArcadeCanvas c) {
        if (hp <= 0) return;
        // The sway goes up to 6 px sideways and up to 4 px down, the vertical part bouncing twice
        // per side-to-side swing.
        float bx = (float) Math.sin(bob) * 6;
        float by = (float) Math.abs(Math.cos(bob)) * 4;
        String frame = "idle";
        float oy = 0;
        // Cycle phases: 0–5 recoil up, 6–13 drop out of view, 14–29 open breech, 30–43 loaded
        // breech, 44–49 rising back (offset from 18 down to 3).
        if (gunT >= 0) {
            if (gunT < 6) { oy = -8 + gunT; } // kick up
            else if (gunT < 14) { oy = (gunT - 6) * 4; bx = 0; } // pump back
            else if (gunT < 44) { // breech time
                frame = gunT < 30 ? "open" : "load";
                oy = 12; bx = 0; by = 0;
            } else oy = (50 - gunT) * 3; // settle
        }
        // Frames are 64x40 drawn at 128x80, centred horizontally.
        int gx = (int) (W / 2 - 64 + bx), gy = (int) (86 + by + oy);
        // The flash shows for the first 4 ticks after a shot, above the muzzles.
        if (gunT >= 0 && gunT < 4) // muzzle flash over the barrels
            c.sprite(gunSheet, "flash", W / 2f - 40 + bx, gy - 36, 80, 48);
        c.sprite(gunSheet, frame, gx, gy, 128, 80);
        // casings eject from the chamber
        for (Shell s : shellsOut) c.sprite(gunSheet, "shell", s.x, s.y, 6, 10);
        // crosshair
        c.rect(W / 2 - 1, RH - 1, 2, 2, 0x90FFFFFF);
    }

    /**
     * Draws the panel below the view: a tiled or flat background, four framed boxes for
     * health/shells, keys and level/score, and a centre box with the player's face.
     */
    private void hud(ArcadeCanvas c) {
        // HUD panel below the 3D view; low-perf gets a flat fill instead of tiles
        int y0 = VIEW_H;
        // Low-performance mode uses one flat rectangle instead of 64 tiled blits.
        if (lowPerf) {
            c.rect(0, y0, W, H - y0, 0xFF24202A);
        } else for (int ty = 0; ty < 4; ty++) for (int tx = 0; tx < 16; tx++)
            c.blit(HUD_TEX, tx * 16, y0 + ty * 16, 16, 16, 0, 0, 16, 16, 16, 16);
        c.batch(() -> {
            c.rect(0, y0, W, 2, 0xFF8A6A2A);
            c.rect(0, y0 + 2, W, 1, 0xFF3A2A10);
            // Each pair is a box's x and width; the face box at x 110 is drawn separately.
            for (int[] px : new int[][]{{4, 54}, {62, 50}, {150, 40}, {194, 58}}) {
                c.rect(px[0], y0 + 6, px[1], 52, 0xC0100C10);
                c.frame(px[0], y0 + 6, px[1], 52, 0xFF6A5A3A);
            }
            // health
            int hc = hp > 60 ? 0xFFF0F0F0 : hp > 25 ? 0xFFF2C832 : 0xFFFF4040;
            c.text("HEALTH", 8, y0 + 10, 0xFFB0A080);
            c.textCentered(hp + "%", 31, y0 + 28, hc);
            c.text("SHELLS", 66, y0 + 10, 0xFFB0A080);
            c.textCentered(shells + "/" + MAX_SHELLS, 87, y0 + 28, shells > 6 ? 0xFFF0F0F0 : 0xFFFF6040);
            c.text("LIVES " + Math.max(0, lives), 66, y0 + 44, 0xFFB0A080);
            c.text("HP", 8, y0 + 44, 0xFFB0A080);
            c.rect(22, y0 + 46, 32, 4, 0xFF301010);
            // The bar is scaled to the overheal cap of 150, so 100 health fills 21 of 32 pixels.
            c.rect(22, y0 + 46, Math.min(32, hp * 32 / 150), 4, hc);
            // keys
            c.text("KEYS", 154, y0 + 10, 0xFFB0A080);
            for (int i = 0; i < 3; i++) {
                c.rect(156 + i * 11, y0 + 24, 9, 22, keys[i] ? KEY_COLOURS[i] : 0xFF2A2428);
                c.frame(156 + i * 11, y0 + 24, 9, 22, 0xFF6A5A3A);
            }
            c.text("LEVEL " + (level + 1), 198, y0 + 10, 0xFFB0A080);
            c.text("SCORE", 198, y0 + 26, 0xFFB0A080);
            c.text(String.valueOf(score), 198, y0 + 38, 0xFFF0F0F0);
        });
        // player face: glances toward the turn direction
        int fx = W / 2 - 12 + turnLook * 2, fy = y0 + 14;
        c.rect(110, y0 + 6, 36, 52, 0xC0100C10);
        c.frame(110, y0 + 6, 36, 52, 0xFF6A5A3A);
        // A stronger tint while hurt or dead, a milder one below 30 health, and none otherwise.
        if (painT <= 0 && hp > 0) {
            if (hp < 30) c.tint(0xFFE0B0B0);
        } else c.tint(0xFFFF8080);
        // Draws the 8x8 face region of the 64x64 skin at 24x24, then the region at 40,8 one pixel
        // larger around it as an outer layer.
        c.blit(skin, fx, fy, 24, 24, 8, 8, 8, 8, 64, 64);
        c.blit(skin, fx - 1, fy - 1, 26, 26, 40, 8, 8, 8, 64, 64);
        c.untint();
        c.batch(() -> {
            // Damage marks are added as health drops below 60 and below 30; a dark overlay covers
            // the face at zero.
            if (hp < 60) c.rect(fx + 3, fy + 14, 3, 2, 0xFFA01010); // scar
            if (hp < 30) {
                c.rect(fx + 17, fy + 4, 2, 5, 0xFFA01010);
                c.rect(fx + 8, fy + 20, 5, 2, 0xFF801010); // crooked grin
            }
            if (hp <= 0) c.rect(fx, fy, 24, 24, 0x90400000);
            if (gunT >= 0 && gunT < 10) c.rect(fx + 8, fy + 18, 8, 2, 0xFF2A1010); // roar
        });
    }

    /**
     * Level debrief box; percentages count up from 0 over the first 60 tally ticks.
     */
    private void drawTally(ArcadeCanvas c) {
        int bx = W / 2 - 88, by = VIEW_H / 2 - 56;
        c.rect(bx, by, 176, 112, 0xE0100808);
        c.frame(bx, by, 176, 112, 0xFFF2C832);
        c.textCentered(LEVELS[level].name, W / 2, by + 8, 0xFFF2C832);
        c.textCentered("CLEARED", W / 2, by + 20, 0xFFFFFFFF);
        // Zero totals count as 100%; items are clamped because dropped shell boxes can push found
        // above totalItems.
        int k = totalMobs == 0 ? 100 : kills * 100 / totalMobs;
        int it = totalItems == 0 ? 100 : Math.min(100, found * 100 / totalItems);
        int show = Math.min(tallyT, 60);
        c.text("KILLS", bx + 20, by + 40, 0xFFB0A080);
        c.textRight((k * show / 60) + "%", bx + 156, by + 40, 0xFFFFFFFF);
        c.text("ITEMS", bx + 20, by + 54, 0xFFB0A080);
        c.textRight((it * show / 60) + "%", bx + 156, by + 54, 0xFFFFFFFF);
        c.text("TIME", bx + 20, by + 68, 0xFFB0A080);
        // Time shows as m:ss assuming 60 ticks per second; for example, 4530 ticks give 75 s,
        // shown as 1:15.
        int s = levelTicks / 60;
        c.textRight(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60, bx + 156, by + 68, 0xFFFFFFFF);
        // The prompt appears after 40 ticks, when tick starts accepting the button, and blinks
        // every 20 anim ticks.
        if (tallyT > 40)
            c.textCentered(level + 1 >= LEVELS.length ? "ENTER: STORM THE GATE" : "ENTER: NEXT LEVEL",
                W / 2, by + 92, (anim / 20 % 2 == 0) ? 0xFFFFE070 : 0xFFB09040);
    }

    /**
     * Block texture tiled behind the HUD when not in low-performance mode.
     */
    private static final ResourceLocation HUD_TEX = ResourceLocation.withDefaultNamespace(
        "textures/block/polished_blackstone_bricks.png");

    /**
     * Attract loop: moves the camera along a scripted path in level 0 and redraws the 3D view with
     * the game's own renderer. It overwrites anim, hp, position, angle, tally and gunT, so start()
     * must run before real play.
     */
    @Override public void renderAttract(ArcadeCanvas c, long frame) {
        anim = frame;
        lowPerf = LowPerf.on();
        // Loads level 0 only if no map exists yet; otherwise it reuses whatever level is loaded.
        if (map == null) loadLevel(0);
        hp = MAX_HP;
        // The camera sways ±1.5 cells around x=4.5 on row 2.5 while turning one radian every 160
        // frames.
        px = 4.5 + Math.sin(frame / 200.0) * 1.5;
        py = 2.5;
        ang = frame / 160.0;
        tally = false;
        gunT = -1;
        // Repaints every 2 frames, or every 4 in low-performance mode, and immediately if the
        // frame number went backwards.
        if (frame - lastDrawTick >= (lowPerf ? 4 : 2) || frame < lastDrawTick) {
            paintView();
            lastDrawTick = frame;
        }
        c.push();
        c.scale(2f, 2f);
        c.bitmap(view, 0, 0);
        c.pop();
        c.textBig("BASTION SLAYER", W / 2, VIEW_H + 16, 0xFFF2C832, 2);
        c.textCentered("BRING A BIGGER SHOTGUN", W / 2, VIEW_H + 40, 0xFFFF8A40);
    }
}
