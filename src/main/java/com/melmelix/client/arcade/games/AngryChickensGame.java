/*
 * Runs a slingshot game on a 256×224 scene: a level-select grid, then rounds of aiming, flight,
 * settling and a result screen, all driven by a phase field that tick() advances and render()
 * reads. Each structure is a Verlet body of four particles held by six distance constraints, and
 * chickens and eggs are Verlet circles. Both are stepped three substeps per tick, with six
 * constraint iterations in each substep. Damage comes from ball impact speed, explosions and
 * sudden changes in block velocity, and each destroyed block adds points and spawns shards and a
 * popup. Per-level stars and best scores are read from and written to the context's store, and the
 * stored stars decide which levels are open.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;
import com.melmelix.client.arcade.TexturePixels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Angry Chickens — physics slingshot. 16 levels, three materials (wood/stone/glass),
 * five chicken types with in-flight tricks, Verlet bodies, and star scoring.
 *
 * Physics: every structure is a quad of particles connected by distance constraints
 * (perimeter plus diagonals). Collisions are edge-vs-particle SAT. Damage is measured from the
 * change in block velocity between physics steps.
 */
public class AngryChickensGame implements ArcadeGame {

    public static final String ID = "angry_chickens";
    /**
     * Scene size in pixels; width() and height() report it, and the ground, side walls and
     * backdrop are all laid out against it.
     */
    private static final int W = 256, H = 224;
    private static final int GROUND = 200;   // y of the grass line in scene pixels

    // ---- physics ------------------------------------------------------------

    private static final int SUB = 3;        // substeps per tick
    private static final int ITER = 6;       // constraint iterations per substep
    /**
     * Anchor of the sling pouch; chickens launch from here, and mouse aim is measured as the
     * cursor's offset from this point.
     */
    private static final float SLING_X = 40f, SLING_Y = 168f;
    /**
     * MAX_PULL caps the pull distance in pixels, and LAUNCH turns pull into launch speed per tick:
     * a full pull of 36 gives 36 × 0.17 ≈ 6.1 pixels per tick, or about 2.04 per substep.
     */
    private static final float MAX_PULL = 36f, LAUNCH = 0.17f;
    /**
     * Added to each particle's vertical displacement every substep, so speed measured per tick
     * grows by 9 × G = 0.13 each tick (three substeps, each three times the per-substep rate), the
     * figure the aim preview uses.
     */
    private static final float G = 0.014444444f; // gravity per substep

    // materials: density, max hp, points, name
    private static final int WOOD = 0, STONE = 1, GLASS = 2, PIG = 3;
    /**
     * All four arrays are indexed by the material constants above; MAT also forms block sprite
     * names such as "wood0_2".
     */
    private static final String[] MAT = {"wood", "stone", "glass", "pig"};
    /**
     * Density scales mass in add(): a stone block weighs 2.6 times a wood one of the same shape,
     * so its corners have smaller inverse mass and move less in contacts.
     */
    private static final float[] DENSITY = {1.0f, 2.6f, 0.8f, 0.9f};
    /**
     * Starting hit points per material; a big pig gets 2.5 times the PIG value, 75.
     */
    private static final float[] HP = {60f, 150f, 22f, 30f};
    /**
     * Points for destroying a block of each material; pigs give 5000, which is why popups at or
     * above 5000 are drawn green.
     */
    private static final int[] POINTS = {300, 500, 200, 5000};
    // block shapes {w,h}: post, beam, plank, cube, pig, big pig
    private static final int[][] SHAPES = {{8, 32}, {48, 8}, {32, 8}, {16, 16}, {16, 13}, {22, 18}};
    /**
     * Indexes into SHAPES; material sprites exist only for shapes 0 to 3, and pig sprites only for
     * 4 and 5.
     */
    private static final int POST = 0, BEAM = 1, PLANK = 2, CUBE = 3, PIGGY = 4, BIGPIG = 5;

    // birds
    private static final int HEN = 0, DASHER = 1, TRIO = 2, LAYER = 3, BOOMER = 4, EGG = 5, CHICK = 6;
    /**
     * Names shown while aiming, indexed by the first five type ids; EGG and CHICK are spawned by
     * tricks and never sit in a queue.
     */
    private static final String[] CHICKEN_NAMES = {"HEN", "DASHER", "TRIO", "LAYER", "BOOMER"};

    // music
    private static final Chiptune.Song THEME = new Chiptune.Song(138.0, 2)
            .track(Chiptune.Inst.BIT, 0.4f,
                    "C5 E5 G5 E5 F5 D5 B4 D5 | C5 E5 G5 C6 B5:2 G5:2 | A5 F5 D5 F5 G5 E5 C5 E5 | D5 G4 B4 D5 C5:4")
            .track(Chiptune.Inst.BASS, 0.55f,
                    "C3 G2 C3 G2 G2 D3 G2 D3 | C3 G2 C3 G2 G2 D3 G2 D3 | F2 C3 F2 C3 C3 G2 C3 G2 | G2 D3 G2 D3 C3 G2 C3:2")
            .track(Chiptune.Inst.KICK, 0.4f, "K H S H K H S H");
    private static final Chiptune.Song SELECT = new Chiptune.Song(110.0, 2)
            .track(Chiptune.Inst.PLING, 0.4f,
                    "G4 C5 E5 G5:2 E5 C5:2 | F4 A4 C5 F5:2 E5 D5:2 | G4 C5 E5 G5:2 A5 G5 E5 | D5 E5 F5 D5 C5:4")
            .track(Chiptune.Inst.HARP, 0.4f, "C3:4 E3:4 F3:4 A3:4 C3:4 E3:4 G3:4 C3:4");
    private static final Chiptune.Song WIN = new Chiptune.Song(160.0, 2)
            .track(Chiptune.Inst.BELL, 0.5f, "C5 E5 G5 C6:2 G5 C6:4")
            .track(Chiptune.Inst.BASS, 0.5f, "C3:2 G2:2 C3:2 G2:2 C3:4").once();
    private static final Chiptune.Song LOSE = new Chiptune.Song(120.0, 2)
            .track(Chiptune.Inst.DIDGERIDOO, 0.5f, "G2:2 F#2:2 F2:2 E2:6").once();

    /**
     * Verlet particle: velocity is implicit as the difference between the current (x, y) and
     * previous (ox, oy) positions, so changing ox or oy changes velocity without moving the point.
     */
    private static final class Pt {
        float x, y, ox, oy;
        float im;   // inverse mass
    }

    /**
     * One rectangular block or pig built by add(); its corners run clockwise on screen, which
     * makes each edge's (ey, -ex) normal point outward.
     */
    private static final class Body {
        int mat, shape, w, h;
        final Pt[] p = new Pt[4];     // NW, NE, SE, SW
        final float[] rest = new float[6]; // perimeter + 2 diagonals
        float hp, maxHp;
        float vx, vy;        // velocity sensed on last step (for damage)
        int flash;           // hit flash ticks
        boolean dead;
    }

    /**
     * Chicken, chick or egg as a Verlet circle: used marks the single trick as spent, landed is
     * set by ground or top-face contact, life counts ticks alive, and still counts consecutive
     * slow ticks.
     */
    private static final class Ball {
        int type;
        float x, y, ox, oy, r, im, power;
        boolean used, landed;
        int life, still;
    }

    /**
     * Shard or spark moved once per tick in tick() with plain velocity and gravity, until its life
     * runs out or it drops below the grass line.
     */
    private static final class Bit {
        float x, y, vx, vy;
        int life, colour;
    }

    /**
     * Corner index pairs for the six constraints: four perimeter edges, then the NW-SE and NE-SW
     * diagonals that keep a quad from shearing; entry k matches Body.rest[k].
     */
    private static final int[][] PAIRS = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {1, 3}};

    // ---- state ----------------------------------------------------------------

    private final List<Body> bodies = new ArrayList<>();
    /**
     * Chickens, chicks and eggs in the air; fire() and trick() add to it, while the flight phase
     * and step() remove from it.
     */
    private final List<Ball> balls = new ArrayList<>();
    private final List<Bit> bits = new ArrayList<>();
    private final List<int[]> pops = new ArrayList<>(); // popup {x,y,points,life}

    /**
     * Phases in play order: select, aim, fly, settle and result; result loops back to select, or
     * to aim on a retry.
     */
    private static final int PH_SELECT = 0, PH_AIM = 1, PH_FLY = 2, PH_SETTLE = 3, PH_RESULT = 4;
    private static final int LEVELS = 16;

    /**
     * phaseT counts ticks since the phase began and gates input; settle counts down after a build
     * and blocks velocity damage while above zero; shots counts chickens fired in the current
     * attempt.
     */
    private int phase, phaseT, level, cursor, score, settle, shots;
    /**
     * Chicken types for the level in firing order; nextChicken indexes the next one to fire, so
     * queue.length - nextChicken chickens are still unused.
     */
    private int[] queue = new int[0];
    private int nextChicken;
    /**
     * Launch angle in radians above horizontal toward the right, kept between -0.6 and 1.5, and
     * pull distance in pixels, kept at most MAX_PULL.
     */
    private float aimAngle = 0.7f, pull = 26f;
    /**
     * The ball that trick input acts on: only the most recently fired chicken.
     */
    private Ball flying;
    /**
     * won and stars describe the last finished attempt for the result screen; over ends the
     * session; lowPerf cuts particle counts.
     */
    private boolean won, over, mouseAim, lowPerf;
    private int stars, sessionScore;
    /**
     * Frame counter used to blink the selected cell on the level grid.
     */
    private long anim;
    /**
     * Used only for effects; the art code uses its own fixed seeds, so sprites come out the same
     * on every run.
     */
    private final Random rnd = new Random();

    private Sprites.Sheet sheet;
    private Sprites.Bitmap backdrop;
    private ArcadeContext ctx;

    // ---- lifecycle --------------------------------------------------------------

    @Override public int width() { return W; }
    @Override public int height() { return H; }

    @Override
    public void init(ArcadeContext ctx) {
        this.ctx = ctx;
        var cache = new TexturePixels.Cache();
        sheet = buildSheet(cache);
        backdrop = new Sprites.Bitmap("chickens_backdrop", W, H);
        // paintBackdrop writes into backdrop, so it must run after the bitmap is created.
        paintBackdrop(cache);
        // Builds level 0 so bodies exist before the attract screen or the first tick draws the
        // world.
        buildLevel(0);
    }

    @Override
    public void dispose() {
        if (sheet != null) sheet.release();
        if (backdrop != null) backdrop.release();
    }

    @Override
    public void start(ArcadeContext ctx) {
        this.ctx = ctx;
        over = false;
        phase = PH_SELECT;
        phaseT = 0;
        // Opens the grid on the highest unlocked level.
        cursor = Math.min(LEVELS - 1, unlocked());
        // The session total starts as the sum of saved bests, which is what score() reports.
        sessionScore = totalBest();
        ctx.music().play(SELECT);
    }

    /**
     * Reads a saved integer, treating a missing key or a missing context as zero.
     */
    private int stored(String key) {
        return ctx == null ? 0 : ctx.store().getInt(key, 0);
    }

    /**
     * Counts levels that have at least one stored star, starting at 0 and stopping at the first
     * gap, capped at 15. The result is the highest open index: with stars on 0 and 1 but not 2 it
     * returns 2, so indexes 0 to 2 are playable.
     */
    private int unlocked() {
        int n = 0;
        while (n < LEVELS - 1 && stored("stars" + n) > 0) n++;
        return n;
    }

    /**
     * Sum of saved best scores over all sixteen levels.
     */
    private int totalBest() {
        int s = 0;
        for (int i = 0; i < LEVELS; i++) s += stored("best" + i);
        return s;
    }

    // ---- art ----------------------------------------------------------------------

    private static int[] tex(TexturePixels.Cache cache, String name, int fallback) {
        // Returns a 16×16 ARGB tile from the cache or, if none, an opaque noise tile around the
        // fallback colour, seeded by the name's hash so the same name always gives the same tile.
        var img = cache.vanilla("textures/block/" + name + ".png");
        if (img != null) return img.square(16);
        int[] px = new int[256];
        Random r = new Random(name.hashCode());
        for (int i = 0; i < 256; i++) px[i] = TexturePixels.shade(fallback, 0.8f + r.nextFloat() * 0.3f) | 0xFF000000;
        return px;
    }

    private static Sprites.Sheet buildSheet(TexturePixels.Cache cache) {
        var b = Sprites.builder("chickens", 256, 256);

        // materials × shapes × damage states. Each damage state adds more crack strokes,
        // drawn from a fixed seed.
        int[][] mats = {
                tex(cache, "oak_planks", 0xFFA08050),
                tex(cache, "cobblestone", 0xFF7A7A7A),
                tex(cache, "glass", 0xC0C0E0F0),
        };
        // A single seeded generator serves every crack stroke, so sprites repeat exactly between
        // runs; changing the loop order reshuffles every crack.
        Random r = new Random(5);
        // Three materials × shapes 0 to 3 × three damage states, named like "stone1_2".
        for (int m = 0; m < 3; m++) for (int s = 0; s <= 3; s++) {
            int w = SHAPES[s][0], h = SHAPES[s][1];
            for (int dmg = 0; dmg < 3; dmg++) {
                int[] px = new int[w * h];
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                    // Tiles the 16×16 texture across any block size by indexing modulo 16.
                    int c = mats[m][((y % 16) * 16) + (x % 16)];
                    // Nearly transparent glass texels (alpha below 0x28) become a pale translucent
                    // blue, so panes stay visible.
                    if (m == 2) c = (c >>> 24) < 0x28 ? 0x50C8E8F8 : c;
                    // bevel edges a shade darker so blocks read as blocks
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1) c = TexturePixels.shade(c | 0xFF000000, 0.55f);
                    px[y * w + x] = c;
                }
                // crack strokes
                int cracks = dmg * (w * h / 40 + 2);
                for (int k = 0; k < cracks; k++) {
                    // A stroke starts at a random pixel and wanders 2 to 5 steps, sideways by -1,
                    // 0 or 1 and down by 0 or 1; steps that leave the sprite are simply not drawn.
                    int x = r.nextInt(w), y = r.nextInt(h);
                    int len = 2 + r.nextInt(4);
                    for (int i = 0; i < len; i++) {
                        if (x >= 0 && x < w && y >= 0 && y < h) px[y * w + x] = 0xFF1A1410;
                        x += r.nextInt(3) - 1;
                        y += r.nextInt(2) == 0 ? 1 : 0;
                    }
                }
                b.add(MAT[m] + s + "_" + dmg, w, h, px);
            }
        }

        // pigs (zombified piglin face) at two sizes, three damage states
        var zp = cache.vanilla("textures/entity/piglin/zombified_piglin.png");
        int[] face = zp != null ? zp.region(8, 8, 10, 8, 64) : null;
        // Falls back to a drawn 10×8 face when the texture is missing or less than half of its
        // pixels are covered.
        if (face == null || TexturePixels.coverage(face) < 0.5f) {
            face = new int[80];
            for (int i = 0; i < 80; i++) {
                int x = i % 10, y = i / 10;
                boolean eye = (x == 2 || x == 7) && y == 3;
                boolean snout = y >= 5 && x >= 3 && x <= 6;
                face[i] = eye ? 0xFF101010 : snout ? 0xFFE8A8A0 : ((x + y) % 5 == 0 ? 0xFF6A9A4A : 0xFFD89090);
            }
        }
        for (int s = 4; s <= 5; s++) {
            int w = SHAPES[s][0], h = SHAPES[s][1];
            for (int dmg = 0; dmg < 3; dmg++) {
                int[] px = new int[w * h];
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                    // Scales the 10×8 face onto the pig size by integer division; the min() calls
                    // keep the indexes inside the face.
                    int fx = x * 10 / w, fy = y * 8 / h;
                    int c = face[Math.min(7, fy) * 10 + Math.min(9, fx)] | 0xFF000000;
                    // Damaged states darken a dot pattern picked by x·7 + y·3, every eleventh
                    // value for state 1 and every fifth for state 2.
                    if (dmg > 0 && ((x * 7 + y * 3) % (dmg == 1 ? 11 : 5)) == 0) c = TexturePixels.shade(c, 0.6f);
                    px[y * w + x] = c;
                }
                b.add("pig" + s + "_" + dmg, w, h, px);
            }
        }

        // chickens: one sprite per type, differing only in body/wing colours
        int[][] colours = {
                {0xFFF4F4F0, 0xFFC8C8C0}, // hen
                {0xFFF2C832, 0xFFC09020}, // dasher
                {0xFFB07040, 0xFF805030}, // trio
                {0xFF303034, 0xFFF0F0F0}, // layer
                {0xFF6AC050, 0xFF3A8A30}, // boomer
        };
        // 12×12 chicken in palette letters: '.' stays empty, and 'w' and 's' take each type's body
        // and wing colours.
        String[] rows = {
                "......wwww..",
                "......wwkwyy",
                "......wwwwyy",
                "......wwwwR.",
                "wwwwwwwwwwR.",
                "wwwwwwwwww..",
                "wsssssswww..",
                "wsssssswww..",
                "wwwwwwwwww..",
                "wwwwwwwwww..",
                "...o...o....",
                "..ooo.ooo...",
        };
        // One sprite per queueable type, "chicken0" to "chicken4"; chicks reuse "chicken2" when
        // drawn.
        for (int t = 0; t < 5; t++) {
            var pal = Sprites.palette('w', colours[t][0], 's', colours[t][1], 'k', 0xFF101010,
                    'y', 0xFFF0B020, 'r', 0xFFD02020, 'R', 0xFFC01818, 'o', 0xFFE08A20);
            b.add("chicken" + t, pal, rows);
        }
        var eggPal = Sprites.palette('e', 0xFFF0E6C8, 'd', 0xFFC8B890);
        // 4×4 egg, drawn scaled to 6×6.
        b.add("egg", eggPal, ".ee.", "eeee", "eeed", ".dd.");
        return b.build();
    }

    private void paintBackdrop(TexturePixels.Cache cache) {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            // Red rises from 0x6A to 0xC8 and green from 0x9C to 0xE8 over the first 200 rows,
            // with blue at full, so the sky pales toward the horizon.
            float k = y / 200f;
            int c = 0xFF000000
                    | ((int) (0x6A + 0x5E * Math.min(1f, k))) << 16
                    | ((int) (0x9C + 0x4C * Math.min(1f, k))) << 8
                    | 0xFF;
            Arrays.fill(px, y * W, y * W + W, c);
        }
        // clouds
        Random r = new Random(9);
        // Five flat cloud bars 8 rows tall with tops between y 20 and 69; floorMod wraps any part
        // past the right edge back onto the left side.
        for (int i = 0; i < 5; i++) {
            int cx = r.nextInt(W), cy = 20 + r.nextInt(50), cw = 24 + r.nextInt(30);
            for (int y = cy; y < cy + 8; y++) for (int x = cx; x < cx + cw; x++)
                px[y * W + Math.floorMod(x, W)] = 0xFFF8F8FF;
        }
        // distant hills
        for (int x = 0; x < W; x++) {
            // Hill height is 18 × (1 + a product of two sines), 0 to 36 pixels, cast to int and
            // then snapped down to a multiple of 4 by /4*4, giving stepped tops between y 124 and
            // 160.
            int top = 160 - (int) (18 * (1 + Math.sin(x * 0.03) * Math.sin(x * 0.011 + 2))) / 4 * 4;
            for (int y = top; y < GROUND; y++) px[y * W + x] = 0xFF6AA84A;
        }
        // ground: grass strip + dirt
        int[] grass = tex(cache, "grass_block_top", 0xFF8A8A8A);
        int[] dirt = tex(cache, "dirt", 0xFF7A5A3A);
        for (int y = GROUND; y < H; y++) for (int x = 0; x < W; x++) {
            int c;
            // The top four rows use the grass tile with each channel scaled by 0x79, 0xC0 and 0x5A
            // over 255, tinting it green; rows below use dirt.
            if (y < GROUND + 4) {
                c = grass[((y - GROUND) % 16) * 16 + (x % 16)];
                c = 0xFF000000 | (((c >> 16) & 0xFF) * 0x79 / 255) << 16
                        | (((c >> 8) & 0xFF) * 0xC0 / 255) << 8
                        | ((c & 0xFF) * 0x5A / 255);
            } else {
                c = dirt[((y - GROUND) % 16) * 16 + (x % 16)] | 0xFF000000;
            }
            px[y * W + x] = c;
        }
        // Copies the finished buffer into the bitmap one pixel at a time.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) backdrop.set(x, y, px[y * W + x]);
    }

    // ---- construction --------------------------------------------------------------

    private void add(int mat, int shape, float cx, float bottom) {
        // Creates a block of SHAPES[shape] centred on x = cx, with its bottom edge `bottom` pixels
        // above the grass line, and appends it to bodies. Mass is area/64 × density, split evenly
        // over four corners, so each corner's inverse mass is 4/mass. A wood post (8×32) has mass
        // 4 and im 1, and a stone post has mass 10.4 and im about 0.38.
        Body bd = new Body();
        bd.mat = mat;
        bd.shape = shape;
        bd.w = SHAPES[shape][0];
        bd.h = SHAPES[shape][1];
        // Scene y grows downward, so the centre sits h/2 above the bottom edge, which is itself
        // `bottom` pixels above GROUND.
        float cy = GROUND - bottom - bd.h / 2f;
        float[][] corners = {{-bd.w / 2f, -bd.h / 2f}, {bd.w / 2f, -bd.h / 2f}, {bd.w / 2f, bd.h / 2f}, {-bd.w / 2f, bd.h / 2f}};
        float mass = (bd.w * bd.h / 64f) * DENSITY[mat];
        for (int i = 0; i < 4; i++) {
            Pt p = new Pt();
            p.x = p.ox = cx + corners[i][0];
            p.y = p.oy = cy + corners[i][1];
            p.im = 4f / mass;
            bd.p[i] = p;
        }
        // Rest lengths are measured from the corners as built, so the constraints hold the initial
        // rectangle.
        for (int k = 0; k < 6; k++) {
            Pt a = bd.p[PAIRS[k][0]], c = bd.p[PAIRS[k][1]];
            bd.rest[k] = (float) Math.hypot(a.x - c.x, a.y - c.y);
        }
        // Big pigs get 2.5 times the base hit points: 75 instead of 30.
        bd.hp = bd.maxHp = HP[mat] * (shape == BIGPIG ? 2.5f : 1f);
        bodies.add(bd);
    }

    private void pig(float cx, float bottom) {
        add(PIG, PIGGY, cx, bottom);
    }

    private void bigPig(float cx, float bottom) {
        add(PIG, BIGPIG, cx, bottom);
    }

    /** Post-beam-post frame; returns the y (from ground) to stand things on top. */
    private float frame(int mat, float cx, float base) {
        // The 32-tall posts stand 20 either side of cx, the 48-wide beam spans their outer edges
        // at ±24, and the frame is 40 tall in all (32 + 8).
        add(mat, POST, cx - 20, base);
        add(mat, POST, cx + 20, base);
        add(mat, BEAM, cx, base + 32);
        return base + 40;
    }

    private float hut(int mat, float cx, float base) {
        // Narrower frame: posts at ±12 under a 32-wide plank, so the top is again base + 40.
        add(mat, POST, cx - 12, base);
        add(mat, POST, cx + 12, base);
        add(mat, PLANK, cx, base + 32);
        return base + 40;
    }

    private void buildLevel(int n) {
        // Clears every list, so no block, chicken or effect from the previous attempt survives a
        // rebuild or retry.
        bodies.clear();
        balls.clear();
        bits.clear();
        pops.clear();
        // Each case stacks structures using the tops that frame() and hut() return, then sets the
        // firing queue; index 15 falls to the default.
        switch (n) {
            case 0 -> { // first blood
                frame(WOOD, 180, 0);
                pig(180, 0);
                queue = new int[]{HEN, HEN, HEN};
            }
            case 1 -> {
                frame(WOOD, 150, 0); pig(150, 0);
                frame(WOOD, 210, 0); pig(210, 0);
                queue = new int[]{HEN, HEN, HEN};
            }
            case 2 -> { // two floors
                float t = frame(WOOD, 190, 0);
                pig(190, 0);
                hut(GLASS, 190, t);
                pig(190, t);
                queue = new int[]{HEN, HEN, HEN};
            }
            case 3 -> {
                hut(GLASS, 140, 0); pig(140, 0);
                hut(GLASS, 180, 0); pig(180, 0);
                hut(GLASS, 220, 0); pig(220, 0);
                queue = new int[]{DASHER, HEN, DASHER};
            }
            case 4 -> { // tower
                float t = frame(STONE, 190, 0);
                pig(190, 0);
                t = frame(WOOD, 190, t);
                // t - 40 is the top of the first frame, so this pig stands inside the second
                // frame, under its beam.
                pig(190, t - 40);
                pig(190, t);
                queue = new int[]{DASHER, HEN, HEN, DASHER};
            }
            case 5 -> { // pyramid
                // Rows of 16-pixel cubes, four then three, two and one, each row shifted 8 right
                // and 16 up, alternating wood and glass.
                for (int row = 0; row < 4; row++)
                    for (int i = 0; i < 4 - row; i++)
                        add(row % 2 == 0 ? WOOD : GLASS, CUBE, 160 + row * 8 + i * 16, row * 16);
                pig(184, 64);
                pig(140, 0);
                queue = new int[]{HEN, DASHER, HEN};
            }
            case 6 -> { // glass house
                for (int i = 0; i < 4; i++) {
                    hut(GLASS, 120 + i * 34, 0);
                    pig(120 + i * 34, 0);
                }
                queue = new int[]{TRIO, TRIO, HEN};
            }
            case 7 -> { // skewer
                float t = 0;
                for (int f = 0; f < 3; f++) {
                    pig(196, t);
                    // Each pig is placed before the frame that stands over it, and the next floor
                    // starts on top of that frame.
                    t = frame(f == 0 ? STONE : f == 1 ? WOOD : GLASS, 196, t);
                }
                pig(196, t);
                queue = new int[]{DASHER, TRIO, HEN, DASHER};
            }
            case 8 -> { // fortress
                add(STONE, POST, 152, 0); add(STONE, POST, 200, 0); add(STONE, POST, 248, 0);
                add(STONE, BEAM, 176, 32); add(STONE, BEAM, 224, 32);
                pig(176, 0); pig(224, 0);
                add(WOOD, CUBE, 200, 40);
                queue = new int[]{LAYER, LAYER, HEN};
            }
            case 9 -> { // gallery
                float a = frame(WOOD, 136, 0);
                frame(WOOD, 220, 0);
                pig(136, 0); pig(220, 0);
                frame(WOOD, 136, a); frame(WOOD, 220, a);
                add(GLASS, BEAM, 178, a + 40);
                pig(178, a + 48);
                queue = new int[]{TRIO, DASHER, LAYER, HEN};
            }
            case 10 -> { // boss
                float t = frame(STONE, 160, 0); frame(STONE, 208, 0);
                pig(160, 0); pig(208, 0);
                frame(STONE, 184, t);
                bigPig(184, t);
                queue = new int[]{BOOMER, BOOMER, LAYER};
            }
            case 11 -> { // scaffold
                for (int i = 0; i < 5; i++)
                    for (int j = 0; j <= i; j++)
                        add(i % 2 == 0 ? STONE : WOOD, CUBE, 150 + i * 18, j * 16);
                pig(150, 16); pig(186, 48); pig(222, 80);
                queue = new int[]{DASHER, TRIO, BOOMER, HEN};
            }
            case 12 -> { // glass wall
                float t = frame(GLASS, 150, 0), u = frame(GLASS, 210, 0);
                hut(GLASS, 150, t); hut(GLASS, 210, u);
                pig(150, 0); pig(210, 0); pig(150, t); pig(210, u);
                add(WOOD, BEAM, 180, u + 40);
                queue = new int[]{TRIO, TRIO, DASHER};
            }
            case 13 -> {
                float t = frame(STONE, 196, 0);
                t = frame(WOOD, 196, t);
                t = frame(STONE, 196, t);
                bigPig(196, t);
                pig(196, 0); pig(196, 40);
                add(GLASS, POST, 150, 0); add(GLASS, POST, 236, 0);
                queue = new int[]{LAYER, BOOMER, DASHER, HEN};
            }
            case 14 -> {
                // A stack of six planks 8 pixels apart, every third one stone.
                for (int i = 0; i < 6; i++) add(i % 3 == 2 ? STONE : WOOD, PLANK, 128, i * 8);
                for (int i = 0; i < 3; i++) {
                    float t = hut(i == 1 ? STONE : WOOD, 168 + i * 34, 0);
                    pig(168 + i * 34, 0);
                    if (i == 1) pig(202, t);
                }
                queue = new int[]{DASHER, LAYER, BOOMER, TRIO};
            }
            default -> { // level 16
                float a = frame(STONE, 140, 0);
                float b = frame(STONE, 200, 0);
                hut(WOOD, 140, a); frame(WOOD, 200, b);
                add(GLASS, BEAM, 170, b + 40);
                pig(140, 0); pig(200, 0); pig(140, a); bigPig(200, b); pig(170, b + 48);
                queue = new int[]{BOOMER, LAYER, TRIO, DASHER, HEN};
            }
        }
        // Resets per-attempt counters; settle = 90 gives the fresh stack 90 ticks to drop into
        // place without velocity damage.
        nextChicken = 0;
        settle = 90;
        score = 0;
        shots = 0;
        flying = null;
    }

    /**
     * Counts live pigs; a body flagged dead no longer counts, even before step() removes it.
     */
    private int pigsLeft() {
        int n = 0;
        for (Body b : bodies) if (!b.dead && b.mat == PIG) n++;
        return n;
    }

    // ---- input ----------------------------------------------------------------------

    @Override
    public void mouseMoved(ArcadeContext ctx, double x, double y) {
        // Only the aim phase takes mouse aim.
        if (phase != PH_AIM) return;
        // aim and pull come from the cursor's offset to the sling
        double dx = SLING_X - x, dy = SLING_Y - y;
        double len = Math.hypot(dx, dy);
        // Within 4 pixels of the sling the angle would jump with every pixel, so such moves are
        // ignored.
        if (len < 4) return;
        mouseAim = true;
        aimAngle = (float) Math.atan2(-dy, dx);
        aimAngle = Math.max(-0.6f, Math.min(1.5f, aimAngle));
        pull = (float) Math.min(MAX_PULL, len);
    }

    @Override
    public boolean mouseClicked(ArcadeContext ctx, double x, double y, int button) {
        // A click while aiming sets aim from the click point and fires; a click in flight triggers
        // the trick; other clicks are reported as unhandled.
        if (phase == PH_AIM) {
            mouseMoved(ctx, x, y);
            fire(ctx);
            return true;
        }
        if (phase == PH_FLY) {
            trick(ctx);
            return true;
        }
        return false;
    }

    @Override
    public void tick(ArcadeContext ctx) {
        // Keeps the latest context so stored() and effects use it.
        this.ctx = ctx;
        anim++;
        phaseT++;
        lowPerf = ctx.lowPerf();
        // START or A confirm on the select and result screens.
        boolean ok = ctx.pressed(ArcadeContext.Btn.START) || ctx.pressed(ArcadeContext.Btn.A);

        switch (phase) {
            case PH_SELECT -> {
                int un = unlocked();
                // The grid is four columns wide: left and right step by one, and up and down by
                // four, all wrapping modulo 16, so up from index 1 lands on index 13.
                if (ctx.pressed(ArcadeContext.Btn.LEFT)) cursor = (cursor + LEVELS - 1) % LEVELS;
                if (ctx.pressed(ArcadeContext.Btn.RIGHT)) cursor = (cursor + 1) % LEVELS;
                if (ctx.pressed(ArcadeContext.Btn.UP)) cursor = (cursor + LEVELS - 4) % LEVELS;
                if (ctx.pressed(ArcadeContext.Btn.DOWN)) cursor = (cursor + 4) % LEVELS;
                // The phaseT > 10 guard keeps the press that opened the screen from also acting on
                // it.
                if (ctx.pressed(ArcadeContext.Btn.B) && phaseT > 10) {
                    sessionScore = totalBest();
                    over = true;
                    return;
                }
                if (ok && phaseT > 10) {
                    // Only indexes up to the highest unlocked one start; a locked choice plays a
                    // low note instead.
                    if (cursor <= un) {
                        level = cursor;
                        buildLevel(level);
                        phase = PH_AIM;
                        phaseT = 0;
                        ctx.music().play(THEME);
                    } else {
                        ctx.sfx(Chiptune.Inst.DIDGERIDOO, 40, 0.5f);
                    }
                }
            }
            case PH_AIM -> {
                if (ctx.held(ArcadeContext.Btn.UP)) {
                    aimAngle = Math.min(1.5f, aimAngle + 0.02f);
                    mouseAim = false;
                }
                if (ctx.held(ArcadeContext.Btn.DOWN)) {
                    aimAngle = Math.max(-0.6f, aimAngle - 0.02f);
                    mouseAim = false;
                }
                if (ctx.held(ArcadeContext.Btn.LEFT)) pull = Math.min(MAX_PULL, pull + 0.6f);
                if (ctx.held(ArcadeContext.Btn.RIGHT)) pull = Math.max(6f, pull - 0.6f);
                // A fires only after six ticks in the phase, so the press that started the level
                // does not also launch.
                if (ctx.pressed(ArcadeContext.Btn.A) && phaseT > 6) fire(ctx);
                // The world keeps simulating while aiming, so structures can still move between
                // shots.
                step(ctx);
            }
            case PH_FLY -> {
                if (ctx.pressed(ArcadeContext.Btn.A)) trick(ctx);
                step(ctx);
                boolean done = true;
                // Eggs are skipped here: step() bursts them, and while any remain calm() keeps the
                // settle phase from ending early.
                for (Ball b : balls) {
                    if (b.type == EGG) continue;
                    // a chicken keeps the shot alive until it times out, stalls,
                    // or leaves the stage
                    if (b.life < 420 && b.still < 40 && b.x > -20 && b.x < W + 20) done = false;
                }
                if (done || phaseT > 600) {
                    // Chickens are removed but eggs stay, so a dropped egg can still explode
                    // during settling.
                    balls.removeIf(b -> b.type != EGG);
                    flying = null;
                    phase = PH_SETTLE;
                    phaseT = 0;
                }
            }
            case PH_SETTLE -> {
                step(ctx);
                // Settling lasts at least 30 ticks and ends once every body is calm and no egg
                // remains, or after 240 ticks regardless.
                if (phaseT > 30 && (calm() || phaseT > 240)) {
                    if (pigsLeft() == 0) {
                        // Each unfired chicken is worth 2000 on a clear: clearing level 0 with the
                        // first of three hens adds 2 × 2000.
                        int spare = queue.length - nextChicken;
                        score += spare * 2000;
                        finishLevel(ctx, true);
                    } else if (nextChicken >= queue.length) {
                        finishLevel(ctx, false);
                    } else {
                        phase = PH_AIM;
                        phaseT = 0;
                    }
                }
            }
            case PH_RESULT -> {
                if (phaseT > 40 && ok) {
                    // After a win the cursor moves on to the next level, or stays on the last one;
                    // after a loss it stays on the same level.
                    if (won) cursor = level + 1 < LEVELS ? level + 1 : level;
                    else cursor = level;
                    phase = PH_SELECT;
                    phaseT = 0;
                    ctx.music().play(SELECT);
                } else if (phaseT > 40 && ctx.pressed(ArcadeContext.Btn.B)) {
                    buildLevel(level);
                    phase = PH_AIM;
                    phaseT = 0;
                    ctx.music().play(THEME);
                }
            }
            default -> {
            }
        }

        // effects ride the same clock
        var it = bits.iterator();
        while (it.hasNext()) {
            Bit b = it.next();
            b.x += b.vx;
            b.y += b.vy;
            b.vy += 0.15f;
            if (--b.life <= 0 || b.y > GROUND) it.remove();
        }
        var pit = pops.iterator();
        while (pit.hasNext()) {
            int[] p = pit.next();
            // Popups rise one pixel on ticks where life is odd and vanish after 50 ticks, about 25
            // pixels up.
            p[1] -= (p[3] % 2);
            if (--p[3] <= 0) pit.remove();
        }
    }

    /**
     * Score ceiling for star thresholds: every body's points plus 2000 for each chicken but the
     * first. For level 0 that is 300 × 3 + 5000 + 2 × 2000 = 9900.
     */
    private int maxScore() {
        int s = 0;
        for (Body b : bodies) s += b.mat == PIG ? POINTS[PIG] : POINTS[b.mat];
        return s + (queue.length - 1) * 2000;
    }

    /**
     * Set by fire() on the first shot of an attempt, before anything is destroyed, and read by
     * finishLevel().
     */
    private int levelMax;

    private void finishLevel(ArcadeContext ctx, boolean clear) {
        won = clear;
        stars = 0;
        // One star for any clear, two at 45 % and three at 65 % of levelMax; with levelMax 9900
        // the cutoffs are 4455 and 6435.
        if (clear) {
            stars = 1;
            if (score >= levelMax * 0.45f) stars = 2;
            if (score >= levelMax * 0.65f) stars = 3;
            // Stars and best score are written only when they beat the stored values.
            if (stars > stored("stars" + level)) ctx.store().putInt("stars" + level, stars);
            if (score > stored("best" + level)) ctx.store().putInt("best" + level, score);
            ctx.music().play(WIN);
        } else {
            ctx.music().play(LOSE);
        }
        // Refreshes the session total so score() includes a new best at once.
        sessionScore = totalBest();
        phase = PH_RESULT;
        phaseT = 0;
    }

    private void fire(ArcadeContext ctx) {
        // Does nothing once the queue is used up.
        if (nextChicken >= queue.length) return;
        // The first shot fixes the level maximum while every body still exists.
        if (shots == 0) levelMax = maxScore();
        int type = queue[nextChicken++];
        shots++;
        Ball b = ball(type, SLING_X, SLING_Y, type == BOOMER ? 7f : 6f);
        // Speed is set the Verlet way, by placing the previous position behind the ball. With pull
        // 36 the step is 36 × 0.17 / 3 ≈ 2.04 pixels per substep, which at angle 0.7 is about 1.56
        // right and 1.31 up; screen y grows down, hence the plus on oy.
        float v = pull * LAUNCH / SUB;
        b.ox = b.x - (float) Math.cos(aimAngle) * v;
        b.oy = b.y + (float) Math.sin(aimAngle) * v;
        flying = b;
        phase = PH_FLY;
        phaseT = 0;
        ctx.sfx(Chiptune.Inst.BANJO, 60, 0.6f);
        ctx.sfx(Chiptune.Inst.FLUTE, 84, 0.5f);
    }

    private Ball ball(int type, float x, float y, float r) {
        Ball b = new Ball();
        b.type = type;
        b.x = b.ox = x;
        b.y = b.oy = y;
        b.r = r;
        // Inverse mass decides how much of each overlap the ball takes against a block: 0.25 for
        // boomers, 0.6 for chicks and 0.35 for all others.
        b.im = type == BOOMER ? 1f / 4f : type == CHICK ? 0.6f : 0.35f;
        // power multiplies impact damage: 1.4 for dashers, 0.7 for chicks and 1 for all others.
        b.power = type == DASHER ? 1.4f : type == CHICK ? 0.7f : 1f;
        balls.add(b);
        return b;
    }

    /** The in-flight trick: one per flight, momentum carries on from the current arc. */
    private void trick(ArcadeContext ctx) {
        // The trick acts only on the last fired ball, only once, and not after it has touched
        // ground or a block top.
        Ball b = flying;
        if (b == null || b.used || b.landed) return;
        b.used = true;
        // Current per-substep velocity from the Verlet pair.
        float vx = b.x - b.ox, vy = b.y - b.oy;
        switch (b.type) {
            case DASHER -> {
                // afterburner: faster and harder-hitting
                b.ox = b.x - vx * 2.2f;
                b.oy = b.y - vy * 2.2f;
                b.power = 2.2f;
                ctx.sfx(Chiptune.Inst.PLING, 88, 0.6f);
            }
            case TRIO -> {
                // Two chicks split off at ±0.22 radians (about 12.6 degrees) from the current
                // heading at the same speed, and the parent becomes a third chick.
                for (int s = -1; s <= 1; s += 2) {
                    double a = Math.atan2(vy, vx) + s * 0.22;
                    double sp = Math.hypot(vx, vy);
                    Ball c = ball(CHICK, b.x, b.y, 4.5f);
                    c.ox = c.x - (float) (Math.cos(a) * sp);
                    c.oy = c.y - (float) (Math.sin(a) * sp);
                }
                b.type = CHICK;
                b.r = 4.5f;
                ctx.sfx(Chiptune.Inst.FLUTE, 90, 0.5f);
            }
            case LAYER -> {
                // The egg starts 6 pixels below, moving down 1.5 per substep, while the chicken is
                // kicked upward at 3.5 per substep and its horizontal speed grows 1.2 times.
                Ball egg = ball(EGG, b.x, b.y + 6, 3f);
                egg.ox = egg.x;
                egg.oy = egg.y - 1.5f;
                b.oy = b.y + 3.5f;
                b.ox = b.x - vx * 1.2f;
                ctx.sfx(Chiptune.Inst.XYLOPHONE, 79, 0.6f);
            }
            case BOOMER -> {
                // The blast has radius 44 and force 6. Setting life to 9999 and parking x at -100
                // with no horizontal speed makes the flight check treat the boomer as finished,
                // and step() marks it stalled.
                explode(ctx, b.x, b.y, 44f, 6f);
                b.life = 9999; // consumed
                b.x = b.ox = -100;
            }
            default -> {
                // the hen knows no tricks
            }
        }
    }

    private void explode(ArcadeContext ctx, float x, float y, float radius, float force) {
        ctx.sfx(Chiptune.Inst.KICK, -1, 1.0f);
        ctx.sfx(Chiptune.Inst.BASS, 28, 1.0f);
        ctx.sfx(Chiptune.Inst.SNARE, -1, 0.8f);
        // Bodies are tested by centroid distance, so a large block whose centroid lies outside the
        // radius is untouched even if part of it is inside.
        for (Body bd : bodies) {
            if (bd.dead) continue;
            float cx = 0, cy = 0;
            for (Pt p : bd.p) {
                cx += p.x / 4;
                cy += p.y / 4;
            }
            float d = (float) Math.hypot(cx - x, cy - y);
            if (d < radius) {
                // k falls linearly from 1 at the centre to 0 at the edge: a block 22 pixels from a
                // radius-44 blast gets k = 0.5 and 45 damage, enough for glass or a pig but not
                // for wood.
                float k = 1f - d / radius;
                for (Pt p : bd.p) {
                    float dx = p.x - x, dy = p.y - y;
                    // Distance is floored at 1, so a corner on the blast centre does not divide by
                    // zero.
                    float l = Math.max(1f, (float) Math.hypot(dx, dy));
                    // Subtracting from ox adds outward velocity. It is divided by SUB because it
                    // acts as a per-substep step, and scaled by min(1, im) so heavier corners are
                    // pushed less.
                    p.ox -= (dx / l) * force * k / SUB * Math.min(1f, p.im);
                    p.oy -= (dy / l) * force * k / SUB * Math.min(1f, p.im);
                }
                hurt(ctx, bd, 90f * k);
            }
        }
        // Spark count drops from 24 to 8 in low-performance mode.
        int n = lowPerf ? 8 : 24;
        for (int i = 0; i < n; i++) {
            Bit b = new Bit();
            b.x = x;
            b.y = y;
            double a = rnd.nextDouble() * Math.PI * 2;
            double s = 1 + rnd.nextDouble() * 3;
            b.vx = (float) (Math.cos(a) * s);
            b.vy = (float) (Math.sin(a) * s);
            b.life = 20 + rnd.nextInt(15);
            b.colour = i % 3 == 0 ? 0xFFFFFFFF : i % 3 == 1 ? 0xFFFFC040 : 0xFF707070;
            bits.add(b);
        }
    }

    private void hurt(ArcadeContext ctx, Body bd, float dmg) {
        // While settle counts down (90 ticks after building a level), step() skips the damage
        // from velocity changes. This lets freshly stacked structures drop into place without
        // breaking.
        if (bd.dead || dmg <= 0) return;
        // A live body hit for positive damage loses hp and flashes for 6 ticks; dead bodies and
        // zero or negative damage are ignored.
        bd.hp -= dmg;
        bd.flash = 6;
        // A body at zero hp is only flagged dead here; step() removes it after the substeps, and
        // until then the solvers skip it by the flag.
        if (bd.hp <= 0) {
            bd.dead = true;
            int pts = bd.mat == PIG ? POINTS[PIG] : POINTS[bd.mat];
            score += pts;
            float cx = 0, cy = 0;
            for (Pt p : bd.p) {
                cx += p.x / 4;
                cy += p.y / 4;
            }
            // Popup at the centroid, 6 pixels up, showing the points for 50 ticks.
            pops.add(new int[]{(int) cx, (int) cy - 6, pts, 50});
            // shatter
            int colour = bd.mat == WOOD ? 0xFFA08050 : bd.mat == STONE ? 0xFF8A8A8A : bd.mat == GLASS ? 0xC0D0F0FF : 0xFF6A9A4A;
            int n = lowPerf ? 4 : 10;
            for (int i = 0; i < n; i++) {
                Bit b = new Bit();
                // Shards spread across the block's width and fly upward with a small random
                // sideways speed.
                b.x = cx + rnd.nextInt(bd.w) - bd.w / 2f;
                b.y = cy;
                b.vx = rnd.nextFloat() * 3 - 1.5f;
                b.vy = -rnd.nextFloat() * 2.5f;
                b.life = 30;
                b.colour = colour;
                bits.add(b);
            }
            if (bd.mat == PIG) {
                ctx.sfx(Chiptune.Inst.DIDGERIDOO, 50, 0.6f);
                ctx.sfx(Chiptune.Inst.PLING, 84, 0.5f);
            } else {
                ctx.sfx(bd.mat == GLASS ? Chiptune.Inst.CHIME : bd.mat == STONE ? Chiptune.Inst.BASS : Chiptune.Inst.GUITAR,
                        bd.mat == GLASS ? 90 : 45, 0.5f);
            }
        } else if (bd.mat == PIG && rnd.nextInt(3) == 0) {
            // A non-lethal hit on a pig makes a quieter grunt one time in three.
            ctx.sfx(Chiptune.Inst.DIDGERIDOO, 58, 0.3f);
        }
    }

    private boolean calm() {
        // Calm means every live body moves under 0.15 pixels per tick, summed over both axes.
        for (Body b : bodies) if (!b.dead && Math.abs(b.vx) + Math.abs(b.vy) > 0.15f) return false;
        for (Ball b : balls) if (b.type == EGG) return false; // an egg is still falling
        return true;
    }

    // ---- physics ---------------------------------------------------------------------

    private void step(ArcadeContext ctx) {
        // Bodies that die during the substeps leave the list only after all three; within the
        // substeps the dead flag keeps them out of the solvers.
        for (int s = 0; s < SUB; s++) substep(ctx);
        bodies.removeIf(b -> b.dead);

        // derive block velocity for damage accounting
        for (Body b : bodies) {
            float vx = 0, vy = 0;
            for (Pt p : b.p) {
                // Average corner displacement over the last substep, times SUB, estimates velocity
                // per tick.
                vx += (p.x - p.ox) / 4f * SUB;
                vy += (p.y - p.oy) / 4f * SUB;
            }
            // Damage comes from the change in that velocity since the last tick: a jump of 2.1
            // costs wood 22 and a pig 28 hit points, and jumps up to 1.1 cost nothing.
            float dv = (float) Math.hypot(vx - b.vx, vy - b.vy);
            b.vx = vx;
            b.vy = vy;
            if (dv > 1.1f && settle == 0) hurt(ctx, b, (dv - 1.1f) * (b.mat == PIG ? 28f : 22f));
            if (b.flash > 0) b.flash--;
        }
        // settle counts down once per tick to zero and stays there.
        if (settle > 0) settle--;

        // track stalled chickens; eggs burst once they land
        var it = balls.iterator();
        while (it.hasNext()) {
            Ball b = it.next();
            b.life++;
            // Speed per tick; staying under 0.2 for 40 ticks in a row counts as stalled in the
            // flight check.
            float sp = (float) Math.hypot(b.x - b.ox, b.y - b.oy) * SUB;
            b.still = sp < 0.2f ? b.still + 1 : 0;
            // Beyond 60 pixels past either side, a ball counts as stalled at once.
            if (b.x < -60 || b.x > W + 60) b.still = 999;
            // Eggs burst with radius 34 and force 5 when they touch a block (ballBody sets landed)
            // or come within half a pixel of resting on the ground.
            if (b.type == EGG && (b.landed || b.y >= GROUND - b.r - 0.5f)) {
                explode(ctx, b.x, b.y, 34f, 5f);
                it.remove();
            }
        }
    }

    private void substep(ArcadeContext ctx) {
        // integrate
        for (Body b : bodies)
            for (Pt p : b.p) {
                // Verlet integration with light damping: velocity is the last displacement times
                // 0.998 for block corners and 0.999 for balls, plus gravity.
                float vx = (p.x - p.ox) * 0.998f, vy = (p.y - p.oy) * 0.998f;
                p.ox = p.x;
                p.oy = p.y;
                p.x += vx;
                p.y += vy + G;
            }
        for (Ball b : balls) {
            float vx = (b.x - b.ox) * 0.999f, vy = (b.y - b.oy) * 0.999f;
            b.ox = b.x;
            b.oy = b.y;
            b.x += vx;
            b.y += vy + G;
        }

        // Constraints, ground, block contacts and ball contacts repeat six times so corrections
        // spread through stacks.
        for (int it = 0; it < ITER; it++) {
            // distance constraints (position-based)
            for (Body b : bodies) {
                if (b.dead) continue;
                for (int k = 0; k < 6; k++) {
                    Pt a = b.p[PAIRS[k][0]], c = b.p[PAIRS[k][1]];
                    float dx = c.x - a.x, dy = c.y - a.y;
                    float d = (float) Math.hypot(dx, dy);
                    if (d < 1e-4f) continue;
                    // Each end moves half the error along the pair, regardless of mass: a pair 2
                    // pixels too long pulls each end in by 1.
                    float diff = (d - b.rest[k]) / d * 0.5f;
                    a.x += dx * diff;
                    a.y += dy * diff;
                    c.x -= dx * diff;
                    c.y -= dy * diff;
                }
                // Ground clamps run inside the iteration loop, so a constraint cannot leave a
                // corner under the grass.
                for (Pt p : b.p) ground(p);
            }

            // block vs block (edge-particle SAT)
            for (int i = 0; i < bodies.size(); i++) {
                Body a = bodies.get(i);
                if (a.dead) continue;
                for (int j = i + 1; j < bodies.size(); j++) {
                    Body c = bodies.get(j);
                    if (c.dead) continue;
                    if (overlap(a, c)) collide(a, c);
                }
            }

            // chickens vs blocks (damage is scored on the first iteration only)
            for (Ball b : balls) {
                // Passing it == 0 lets each contact deal damage once per substep rather than six
                // times.
                for (Body bd : bodies) if (!bd.dead) ballBody(ctx, b, bd, it == 0);
                // A ball below the ground is lifted onto it, bounces back up at 30 % of its
                // downward speed and loses 15 % of its sideways speed.
                if (b.y > GROUND - b.r) {
                    b.y = GROUND - b.r;
                    b.landed = true;
                    if (b.y - b.oy > 0) b.oy = b.y + (b.y - b.oy) * 0.3f;
                    b.ox = b.x - (b.x - b.ox) * 0.85f;
                }
            }
        }

        // nearly motionless bodies come to a full stop
        for (Body b : bodies) {
            float m = 0;
            for (Pt p : b.p) m = Math.max(m, Math.abs(p.x - p.ox) + Math.abs(p.y - p.oy));
            if (m < 0.012f) for (Pt p : b.p) {
                p.ox = p.x;
                p.oy = p.y;
            }
        }
    }

    private static void ground(Pt p) {
        // Below the grass line a corner is lifted onto it, loses any downward speed without
        // bouncing and keeps 40 % of its sideways speed.
        if (p.y > GROUND) {
            p.y = GROUND;
            if (p.y - p.oy > 0) p.oy = p.y;
            p.ox = p.x - (p.x - p.ox) * 0.4f;
        }
        // The side walls at 0 and W clamp position only; the previous position is left unchanged.
        if (p.x < 0) p.x = 0;
        else if (p.x > W) p.x = W;
    }

    private static boolean overlap(Body a, Body b) {
        // Axis-aligned bounding boxes of the corners; touching edges count as overlapping.
        float ax0 = 1e9f, ax1 = -1e9f, ay0 = 1e9f, ay1 = -1e9f;
        float bx0 = 1e9f, bx1 = -1e9f, by0 = 1e9f, by1 = -1e9f;
        for (Pt p : a.p) {
            ax0 = Math.min(ax0, p.x);
            ax1 = Math.max(ax1, p.x);
            ay0 = Math.min(ay0, p.y);
            ay1 = Math.max(ay1, p.y);
        }
        for (Pt p : b.p) {
            bx0 = Math.min(bx0, p.x);
            bx1 = Math.max(bx1, p.x);
            by0 = Math.min(by0, p.y);
            by1 = Math.max(by1, p.y);
        }
        return ax0 <= bx1 && ax1 >= bx0 && ay0 <= by1 && ay1 >= by0;
    }

    private static void collide(Body a, Body b) {
        // reference edge: minimum overlap over both bodies' face normals
        float best = 1e9f;
        float ax = 0, ay = 0;
        Body ref = null;
        // Only edges 0 and 1 of each body are used; in a rectangle the other two are parallel to
        // them, so these give every face axis.
        for (Body owner : new Body[]{a, b}) {
            for (int e = 0; e < 2; e++) { // 4 edges → 2 axes
                Pt e0 = owner.p[e], e1 = owner.p[e + 1];
                float ex = e1.x - e0.x, ey = e1.y - e0.y;
                float len = (float) Math.hypot(ex, ey);
                if (len < 1e-4f) return; // degenerate (smashed) face — wait it out
                // With corners clockwise on screen, (ey, -ex) is the outward normal: the top edge
                // NW→NE gives (0, -1), pointing up.
                float nx = ey / len, ny = -ex / len;
                float a0 = 1e9f, a1 = -1e9f, b0 = 1e9f, b1 = -1e9f;
                for (Pt p : a.p) {
                    float v = p.x * nx + p.y * ny;
                    a0 = Math.min(a0, v);
                    a1 = Math.max(a1, v);
                }
                for (Pt p : b.p) {
                    float v = p.x * nx + p.y * ny;
                    b0 = Math.min(b0, v);
                    b1 = Math.max(b1, v);
                }
                // Overlap of the two projections on this axis; an axis with none means the bodies
                // are apart, and nothing is done.
                float o = Math.min(a1 - b0, b1 - a0);
                if (o <= 0) return; // separating axis found — no contact
                // The smallest overlap picks the push axis, and the body that owns it becomes the
                // reference.
                if (o < best - 1e-6f) {
                    best = o;
                    ax = nx;
                    ay = ny;
                    ref = owner;
                }
            }
        }
        Body inc = ref == a ? b : a;

        // offset from the reference body's corners to the incident body's corners
        float dx = 0, dy = 0;
        // The mean corner difference equals the offset from the reference centroid to the incident
        // centroid.
        for (int i = 0; i < 4; i++) {
            dx += (inc.p[i].x - ref.p[i].x) / 4f;
            dy += (inc.p[i].y - ref.p[i].y) / 4f;
        }
        // contact face: among the ref edges roughly aligned with the minimum-overlap axis,
        // the one whose normal points most toward the incident body
        int face = -1;
        float fnx = 0, fny = 0, bd = -1e9f;
        for (int e = 0; e < 4; e++) {
            Pt e0 = ref.p[e], e1 = ref.p[(e + 1) % 4];
            float ex = e1.x - e0.x, ey = e1.y - e0.y, len = (float) Math.hypot(ex, ey);
            float nx = ey / len, ny = -ex / len;
            // Only faces within about 45 degrees of the chosen axis qualify (|cos| ≥ 0.7), which
            // leaves two opposite faces; the one facing the incident body wins.
            if (Math.abs(nx * ax + ny * ay) < 0.7f) continue;
            float side = nx * dx + ny * dy; // which side the incident block sits on
            if (side > bd) {
                bd = side;
                face = e;
                fnx = nx;
                fny = ny;
            }
        }
        if (face < 0) return;
        Pt e0 = ref.p[face], e1 = ref.p[(face + 1) % 4];
        float ex = e1.x - e0.x, ey = e1.y - e0.y, l2 = ex * ex + ey * ey;
        for (Pt p : inc.p) {
            float d = (p.x - e0.x) * fnx + (p.y - e0.y) * fny;
            // Only incident corners behind the face plane are pushed, and only if they project
            // onto the edge no more than 5 % beyond either end.
            if (d >= 0) continue;
            float t = ((p.x - e0.x) * ex + (p.y - e0.y) * ey) / l2;
            if (t < -0.05f || t > 1.05f) continue;
            t = Math.max(0, Math.min(1, t));
            // push the vertex out and the edge back, split by inverse mass
            float depth = Math.min(-d, best + 0.01f);
            float em = (e0.im + e1.im) / 2;
            float wp = p.im + em;
            p.x += fnx * depth * (p.im / wp);
            p.y += fny * depth * (p.im / wp);
            // The edge is moved at the contact point by lever weights, and dividing by (1-t)² + t²
            // makes that point move exactly its mass share. At t = 0.5 each end moves the share;
            // at t = 0 only e0 moves.
            float k = depth * (em / wp) / ((1 - t) * (1 - t) + t * t);
            e0.x -= fnx * k * (1 - t);
            e0.y -= fny * k * (1 - t);
            e1.x -= fnx * k * t;
            e1.y -= fny * k * t;
            // damp tangential motion (friction)
            float vx = p.x - p.ox, vy = p.y - p.oy;
            float tang = vx * -fny + vy * fnx;
            p.ox += -fny * tang * 0.3f;
            p.oy += fnx * tang * 0.3f;
        }
    }

    private void ballBody(ArcadeContext ctx, Ball b, Body bd, boolean scoreHit) {
        // Finds the edge whose closest point is nearest the ball centre, and at the same time
        // checks whether the centre lies inside all four edges.
        float bestD = 1e9f, cx = 0, cy = 0, bt = 0;
        int edge = -1;
        boolean inside = true;
        for (int e = 0; e < 4; e++) {
            Pt e0 = bd.p[e], e1 = bd.p[(e + 1) % 4];
            float ex = e1.x - e0.x, ey = e1.y - e0.y, l2 = ex * ex + ey * ey;
            if (l2 < 1e-6f) return; // smashed flat already
            float len = (float) Math.sqrt(l2);
            // A positive distance along an outward normal puts the centre outside that edge, so it
            // cannot be inside the quad.
            if ((b.x - e0.x) * (ey / len) + (b.y - e0.y) * (-ex / len) > 0) inside = false;
            float t = Math.max(0, Math.min(1, ((b.x - e0.x) * ex + (b.y - e0.y) * ey) / l2));
            float px = e0.x + ex * t, py = e0.y + ey * t;
            float d = (float) Math.hypot(b.x - px, b.y - py);
            if (d < bestD) {
                bestD = d;
                cx = px;
                cy = py;
                bt = t;
                edge = e;
            }
        }
        // No contact when the centre is outside and the nearest edge point is at least a radius
        // away.
        if (!inside && bestD >= b.r) return;

        // contact normal: closest surface point direction (flipped when the centre is inside)
        if (bestD < 1e-4f) return; // centre right on the surface: no usable normal
        float nx = (b.x - cx) / bestD, ny = (b.y - cy) / bestD;
        float depth;
        // With the centre inside, the normal is reversed to point out through the nearest edge,
        // and the ball must travel its radius plus that distance.
        if (inside) {
            nx = -nx;
            ny = -ny;
            depth = b.r + bestD;
        } else {
            depth = b.r - bestD;
        }

        // damage from approach speed
        float vx = b.x - b.ox, vy = b.y - b.oy;
        // Approach speed along the normal, per tick. Above 1.2 it deals damage: a hen at 3 deals
        // 3² × 5 = 45, leaving wood at 15, stone takes half (22.5), and glass takes 2.2 times (99)
        // and breaks.
        float into = -(vx * nx + vy * ny) * SUB;
        if (scoreHit && into > 1.2f) {
            float dmg = into * into * 5f * b.power * (bd.mat == STONE ? 0.5f : bd.mat == GLASS ? 2.2f : 1f);
            hurt(ctx, bd, dmg);
            // If the hit breaks the block, the ball keeps 70 % of its velocity and skips the push,
            // so it carries on through.
            if (bd.dead) {
                b.ox = b.x - vx * 0.7f;   // carry on through, slowed
                b.oy = b.y - vy * 0.7f;
                return;
            }
        }

        // position: split by inverse mass
        Pt e0 = bd.p[edge], e1 = bd.p[(edge + 1) % 4];
        // Ball and edge share the overlap by inverse mass: a hen (0.35) against wood post corners
        // (1) takes 0.35 / 1.35, about 26 %, and the edge moves by the same lever rule as in
        // collide().
        float em = (e0.im + e1.im) / 2, b2 = b.im;
        float total = b2 + em;
        b.x += nx * depth * (b2 / total);
        b.y += ny * depth * (b2 / total);
        float k = depth * (em / total) / ((1 - bt) * (1 - bt) + bt * bt);
        e0.x -= nx * k * (1 - bt);
        e0.y -= ny * k * (1 - bt);
        e1.x -= nx * k * bt;
        e1.y -= ny * k * bt;

        // damp the approaching velocity
        b.landed = b.landed || ny < -0.5f;
        // Only approaching motion is damped, by removing 30 % of the inward velocity.
        float vn = vx * nx + vy * ny;
        if (vn < 0) {
            b.ox += nx * vn * 0.3f;
            b.oy += ny * vn * 0.3f;
        }
        // Each contact keeps 97 % of the horizontal speed.
        b.ox = b.x - (b.x - b.ox) * 0.97f; // contact friction
        // Any contact counts as landing for an egg, so it bursts in the next step().
        if (b.type == EGG) b.landed = true;
    }

    // ---- attract / rendering ---------------------------------------------------------

    @Override
    public boolean inMenu() {
        return phase == PH_SELECT;
    }

    @Override
    public boolean isOver() {
        return over;
    }

    @Override
    public int score() {
        // While playing, reports the larger of the session total and the stored bests; once the
        // session ends, the total saved when it ended.
        return over ? sessionScore : Math.max(sessionScore, totalBest());
    }

    @Override
    public void render(ArcadeCanvas c, float partial) {
        // The select screen draws on its own; other phases draw the world, a HUD bar and, after a
        // level, the result panel.
        if (phase == PH_SELECT) {
            drawSelect(c);
            return;
        }
        drawWorld(c);
        c.batch(() -> {
            c.rect(0, 0, W, 12, 0x90000000);
            c.text("LEVEL " + (level + 1), 4, 2, 0xFFFFFFFF);
            c.textRight("SCORE " + score, W - 4, 2, 0xFFFFE070);
            c.textCentered("PIGLINS " + pigsLeft(), W / 2, 2, 0xFF9AE07A);
            for (int[] p : pops)
                c.textCentered(String.valueOf(p[2]), p[0], p[1],
                        p[2] >= 5000 ? 0xFF9AFF7A : 0xFFFFFFFF);
        });
        // The trick hint is shown for every type but the hen.
        if (phase == PH_AIM && nextChicken < queue.length)
            c.textCentered(CHICKEN_NAMES[queue[nextChicken]]
                    + (queue[nextChicken] == HEN ? "" : "  (SPACE IN FLIGHT: TRICK)"), W / 2, 16, 0xFFFFFFFF);
        if (phase == PH_RESULT) drawResult(c);
    }

    private void drawWorld(ArcadeCanvas c) {
        c.bitmap(backdrop, 0f, 0f);

        boolean aiming = phase == PH_AIM && nextChicken < queue.length;
        float bx = SLING_X, by = SLING_Y;
        // While aiming, the pouch sits pull pixels back from the sling along the aim angle,
        // opposite the launch direction.
        if (aiming) {
            bx = SLING_X - (float) Math.cos(aimAngle) * pull;
            by = SLING_Y + (float) Math.sin(aimAngle) * pull;
        }
        // slingshot
        c.rect((int) SLING_X + 2, (int) SLING_Y - 6, 3, GROUND - (int) SLING_Y + 6, 0xFF6A4220);
        final float fbx = bx, fby = by;
        c.batch(() -> {
            line(c, SLING_X + 4, SLING_Y - 6, fbx, fby, 0xFF3A2010);
            if (aiming) {
                // trajectory preview
                float v = pull * LAUNCH, x = SLING_X, y = SLING_Y;
                float vx = (float) Math.cos(aimAngle) * v, vy = -(float) Math.sin(aimAngle) * v;
                for (int i = 0; i < 40; i++) {
                    x += vx;
                    y += vy;
                    vy += 0.13f;
                    if (i % 3 == 2 && i < 30) c.rect((int) x, (int) y, 2, 2, 0xB0FFFFFF);
                }
            }
        });
        if (aiming)
            c.sprite(sheet, "chicken" + queue[nextChicken], bx - 6, by - 6);
        // reserve chickens waiting their turn
        for (int i = nextChicken + (aiming ? 1 : 0); i < queue.length; i++) {
            int slot = i - nextChicken - (aiming ? 1 : 0);
            c.sprite(sheet, "chicken" + queue[i], 26 - slot * 13, GROUND - 12f);
        }
        c.rect((int) SLING_X - 4, (int) SLING_Y - 10, 3, 14, 0xFF7A4A22);
        c.rect((int) SLING_X + 6, (int) SLING_Y - 10, 3, 14, 0xFF7A4A22);
        c.rect((int) SLING_X - 4, (int) SLING_Y + 2, 13, 4, 0xFF7A4A22);
        if (aiming) line2(c, SLING_X - 3, SLING_Y - 8, bx, by);

        // bodies
        for (Body b : bodies) {
            float cx = 0, cy = 0;
            for (Pt p : b.p) {
                cx += p.x / 4;
                cy += p.y / 4;
            }
            // Rotation comes from the NW→NE edge angle, and the sprite is drawn at its nominal
            // size, centred on the centroid.
            float deg = (float) Math.toDegrees(Math.atan2(b.p[1].y - b.p[0].y, b.p[1].x - b.p[0].x));
            float frac = b.hp / b.maxHp;
            // Damage tier from remaining hp: above two thirds shows state 0, above one third state
            // 1, otherwise state 2.
            int dmg = frac > 0.66f ? 0 : frac > 0.33f ? 1 : 2;
            String id = b.mat == PIG ? "pig" + b.shape + "_" + dmg : MAT[b.mat] + b.shape + "_" + dmg;
            c.push();
            c.rotate(deg, cx, cy);
            if (b.flash > 0) c.tint(0xFFFFB0B0);
            c.sprite(sheet, id, cx - b.w / 2f, cy - b.h / 2f, b.w, b.h);
            if (b.flash > 0) c.untint();
            c.pop();
        }

        // chickens and eggs
        for (Ball b : balls) {
            float deg = (float) Math.toDegrees(Math.atan2(b.y - b.oy, b.x - b.ox));
            c.push();
            // Flying balls face along their motion; landed ones are drawn upright.
            c.rotate(b.landed ? 0 : deg, b.x, b.y);
            if (b.type == EGG) {
                c.sprite(sheet, "egg", b.x - 3, b.y - 3, 6f, 6f);
            } else {
                // Chicks reuse the TRIO sprite, scaled to twice their radius.
                int t = b.type == CHICK ? 2 : b.type;
                float s = b.r * 2;
                c.sprite(sheet, "chicken" + t, b.x - b.r, b.y - b.r, s, s);
            }
            c.pop();
        }

        c.batch(() -> {
            for (Bit b : bits) c.rect((int) b.x, (int) b.y, 2, 2, b.colour);
        });
    }

    private static void line(ArcadeCanvas c, float x0, float y0, float x1, float y1, int colour) {
        // Plots 2×2 squares about one pixel apart, both ends included, with at least two squares.
        int n = (int) Math.max(1, Math.hypot(x1 - x0, y1 - y0));
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n;
            c.rect((int) (x0 + (x1 - x0) * t), (int) (y0 + (y1 - y0) * t), 2, 2, colour);
        }
    }

    private static void line2(ArcadeCanvas c, float x0, float y0, float x1, float y1) {
        c.batch(() -> line(c, x0, y0, x1, y1, 0xFF4A2A14));
    }

    // ---- menus --------------------------------------------------------------------------

    private void starRow(ArcadeCanvas c, int cx, int y, int n, int size) {
        for (int i = 0; i < 3; i++) {
            // Three stars centred on cx, size + 4 apart: the first n are gold and the rest grey.
            // Each star is a vertical bar, a horizontal bar and a centre square.
            int x = cx + (i - 1) * (size + 4) - size / 2;
            int col = i < n ? 0xFFF2D850 : 0xFF4A4A5A;
            c.rect(x + size / 3, y, size / 3, size, col);
            c.rect(x, y + size / 3, size, size / 3, col);
            c.rect(x + size / 6, y + size / 6, size * 2 / 3, size * 2 / 3, col);
        }
    }

    private void drawResult(ArcadeCanvas c) {
        c.rect(48, 50, 160, 110, 0xE0101018);
        c.frame(48, 50, 160, 110, won ? 0xFFF2D850 : 0xFFB04040);
        c.textBig(won ? "LEVEL CLEARED!" : "THE PIGLINS LAUGH", W / 2, 58, won ? 0xFFF2D850 : 0xFFFF6A6A, 1);
        // Stars appear after 20 ticks; the prompt appears at 40, matching the input gate in
        // tick().
        if (won) starRow(c, W / 2, 76, phaseT > 20 ? stars : 0, 14);
        c.textCentered("SCORE " + score, W / 2, 100, 0xFFFFFFFF);
        c.textCentered("BEST " + stored("best" + level), W / 2, 112, 0xFFB0B0C0);
        if (phaseT > 40) c.textCentered("ENTER: LEVELS    X: RETRY", W / 2, 140, 0xFFFFE070);
    }

    private void drawSelect(ArcadeCanvas c) {
        c.bitmap(backdrop, 0f, 0f);
        c.rect(0, 0, W, H, 0x60000000);
        c.textBig("ANGRY CHICKENS", W / 2, 8, 0xFFFFE070, 2);
        c.sprite(sheet, "chicken0", 20f, 8f, 24f, 24f);
        c.sprite(sheet, "pig4_0", W - 44f, 10f, 24f, 20f);
        int un = unlocked();
        for (int i = 0; i < LEVELS; i++) {
            int col = i % 4, row = i / 4;
            // 4×4 grid with cells 52 pixels apart across and 40 down.
            int x = 30 + col * 52, y = 40 + row * 40;
            boolean open = i <= un;
            boolean sel = i == cursor;
            // The selected cell's border swaps colour every 8 frames.
            c.rect(x - 2, y - 2, 46, 36, sel ? (anim / 8 % 2 == 0 ? 0xFFFFE070 : 0xFFFF8A30) : 0xFF2A2A3A);
            c.rect(x, y, 42, 32, open ? 0xFF3A6A2A : 0xFF202028);
            c.textCentered(open ? String.valueOf(i + 1) : "-", x + 21, y + 4, open ? 0xFFFFFFFF : 0xFF6A6A7A);
            if (open) starRow(c, x + 21, y + 18, stored("stars" + i), 8);
        }
        c.textCentered("ARROWS PICK   ENTER PLAY   X END SESSION", W / 2, H - 22, 0xFFFFFFFF);
        c.textCentered("TOTAL " + totalBest(), W / 2, H - 11, 0xFFFFE070);
    }

    @Override
    public void renderAttract(ArcadeCanvas c, long frame) {
        anim = frame;
        // Forces the aim phase so drawWorld shows a loaded sling, and rebuilds one of the first
        // four levels every 600 frames or whenever no bodies exist.
        phase = PH_AIM;
        if (frame % 600 == 0 || bodies.isEmpty()) buildLevel((int) (frame / 600 % 4));
        // The aim sways around 0.55 radians by up to 0.2.
        aimAngle = 0.55f + (float) Math.sin(frame / 50.0) * 0.2f;
        pull = 30f;
        drawWorld(c);
        c.textBig("ANGRY CHICKENS", W / 2, 30, 0xFFFFE070, 2);
        c.textCentered("FLING. SMASH. NO PIGLIN IS SAFE.", W / 2, 52, 0xFFFFFFFF);
    }
}
