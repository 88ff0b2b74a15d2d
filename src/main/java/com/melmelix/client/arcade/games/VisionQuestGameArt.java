/*
 * Builds the game's art in two parts. buildSheet() turns character-grid rows and per-sprite colour
 * palettes into named frames on a Sprites.Builder. paintHouse() draws the whole house backdrop
 * pixel by pixel into a bitmap the caller supplies. Figures are made by stacking shared hair,
 * face, body and leg layers with concat(), lengthening legs with tall() and adding mirrored
 * left-facing frames; symmetric battle art is typed as left halves and completed by sym().
 * paintHouse() puts its target in the static field bmp for the fill() and px() helpers, paints
 * back to front so later layers cover earlier ones, and clears bmp at the end.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.Sprites;

import java.util.Map;
import java.util.Random;

/**
 * The art assets for {@link VisionQuestGame}: the player and ally figures, NPCs,
 * projectiles, icons, the battle heart and the house backdrop, all built as
 * pixel ASCII ({@link Sprites}).
 */
final class VisionQuestGameArt {
    /**
     * Package-visible ARGB colours. SKIN and SKIN_SHADE fill the 's' and 'S' slots of the player
     * palette in buildSheet(). GEM and GEM_HI hold the same values that the soul sprite's 'y' and
     * 'Y' entries use.
     */
    static final int SKIN = 0xFFF2DCCF;
    static final int SKIN_SHADE = 0xFFD9BBAA;
    static final int GEM = 0xFFFFD84A;
    static final int GEM_HI = 0xFFFFF4B0;

    /**
     * Holds only static members, so the private constructor keeps anyone from creating an
     * instance.
     */
    private VisionQuestGameArt() {}

    /** Multiply an ARGB colour by {@code f} (f>1 lightens, f<1 darkens), channel-clamped. */
    static int shade(int argb, float f) {
        // Each channel is pulled out with a shift and mask, scaled, truncated toward zero and
        // capped at 255. For example, 0xFF806040 at f = 1.5 gives r 128→192, g 96→144 and b 64→96,
        // which is 0xFFC09060. At f = 2 a channel of 200 would reach 400 and is capped to 255.
        int r = Math.min(255, (int) (((argb >> 16) & 255) * f));
        int g = Math.min(255, (int) (((argb >> 8) & 255) * f));
        int b = Math.min(255, (int) ((argb & 255) * f));
        // The original alpha byte is masked back in unchanged, so only the colour channels are
        // scaled.
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Linear blend between two ARGB colours ({@code t} 0 = {@code a}, 1 = {@code b}). */
    static int lerp(int a, int b, float t) {
        // Each channel moves from a's value toward b's by t, and the result is truncated. For
        // example, blending 0xFF000000 with 0xFF0A0A0A at t = 0.5 gives 5 in each channel. The
        // alpha of both inputs is ignored: the result is always forced opaque.
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return 0xFF000000
                | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8)
                | (int) (ab + (bb - ab) * t);
    }


    /* ====================================================================
     * SPRITES - figures are stacked from layers: hair, face, body, legs.
     * ==================================================================== */

    /** Face block (6 rows, 12 px wide) - shared by most heads. */
    private static final String[] FACE = {
            "..Hsssssss..", "..Hsssssss..", "..Hssesses..",
            "...ssssss...", "...sssmss...", "....ssss....",
    };

    /** Legs frames (8 rows) - stand, stride, pass. */
    private static final String[] LEGS_STAND = {
            "..pppppppp..", "..ppp..ppp..", "..ppp..ppp..", "..ppp..ppp..",
            "..ppp..ppp..", "..ppp..ppp..", "..ppp..ppp..", "..bbbb.bbbb.",
    };
    /**
     * Like every leg frame here, this has eight 12-character rows and ends in an all-shoe 'b' row.
     * tall() depends on row index 3 existing, and figure() depends on all frames being the same
     * width as the upper layers.
     */
    private static final String[] LEGS_STRIDE = {
            "..pppppppp..", ".pppp..pppp.", ".ppp....ppp.", ".ppp....ppp.",
            "ppp......ppp", "ppp......ppp", "ppp......ppp", "bbbb.....bbb",
    };
    private static final String[] LEGS_PASS = {
            "..pppppppp..", "...pppppp...", "...ppp.pp...", "...ppp.pp...",
            "....pp.ppp..", "....pp.ppp..", "....pp.ppp..", "...bbb.bbbb.",
    };

    /** Vision. */
    private static final String[] VISION_HAIR = {
            "...hhhhh....", "..hhhhhhh...", "..hhhhhhhh..",
    };
    /**
     * Bodies are seven rows. Three hair rows, six face rows, seven body rows and eight leg rows
     * make a standard figure 24 rows tall, each row 12 characters wide.
     */
    private static final String[] VISION_BODY = {
            "..vwwwwwwv..", ".wvvwwwwvvw.", ".wvvvwwvvvw.", ".wvVvwwvVvw.",
            ".wvvvoovvvw.", ".svvvvvvvvs.", "..vVVVVVVv..",
    };

    /** Jarvis - grey hair, dark suit, white shirt and collar. */
    private static final String[] JARVIS_HAIR = {
            "...ggggg....", "..ggggggg...", "..gggggggg..",
    };
    private static final String[] JARVIS_BODY = {
            "..ddwkkwdd..", ".dddwwwwddd.", ".dddwwwwddd.", ".ddddwwdddd.",
            ".dddddddddd.", ".sdddddddds.", "..dddddddd..",
    };

    /** Friday - long hair falling past the face. */
    private static final String[] FRIDAY_HAIR = {
            "...rrrrr....", "..rrrrrrr...", ".rrrrrrrrr..",
    };
    /**
     * Replaces FACE for this figure. The 'r' columns on the left carry the hair down beside the
     * face, so this palette needs no 'H' entry.
     */
    private static final String[] FRIDAY_FACE = {
            ".rrsssssss..", ".rrsssssss..", ".rrssesses..",
            ".rrssssss...", ".rrsssmss...", "....ssss....",
    };
    private static final String[] FRIDAY_BODY = {
            "..nnccccnn..", ".nnnccccnnn.", ".nnnnccnnnn.", ".nnnnccnnnn.",
            ".nNnnnnnnNn.", ".snnnnnnnns.", "..nnnnnnnn..",
    };

    /** Edith - hair swept down one side. */
    private static final String[] EDITH_HAIR = {
            "...yyyyy....", "..yyyyyyy...", ".yyyyyyyyy..",
    };
    /**
     * Same idea as FRIDAY_FACE, with 'y' hair pixels running down the left edge for the first four
     * rows.
     */
    private static final String[] EDITH_FACE = {
            "yyysssssss..", "yyysssssss..", "y.yssesses..",
            "y..ssssss...", "...sssmss...", "....ssss....",
    };
    private static final String[] EDITH_BODY = {
            "..jjRRRRjj..", ".jjjjRRjjjj.", ".jjjjRjjjjj.", ".jjjjjjjjjj.",
            ".jJjjjjjjJj.", ".sjjjjjjjjs.", "..JJJJJJJJ..",
    };

    /** Cap + mouthless face, shared by the coverall figures. */
    private static final String[] CAP = {
            "...cccccc...", "..cccccccc..", "..cccccccccc",
    };
    /**
     * Identical to FACE except there is no 'm' mouth row and the side strand uses lowercase 'h'.
     * That is why the palettes that use it define 'h' but not 'm' or 'H'.
     */
    private static final String[] QUIET_FACE = {
            "..hsssssss..", "..hsssssss..", "..hssesses..",
            "...ssssss...", "...ssssss...", "....ssss....",
    };
    /** Coveralls with straps. */
    private static final String[] COVERALL_BODY = {
            "..nNnnnnNn..", ".nnNnnnnNnn.", ".nnnnwwnnnn.", ".nnnnwwnnnn.",
            ".nnnnnnnnnn.", ".snnnnnnnns.", "..NNNNNNNN..",
    };
    static final int GEM_X = 6;
    static final int GEM_Y = 4;

    /** Legs with {@code extra} copies of the knee row (row 3) inserted after it. */
    private static String[] tall(String[] legs, int extra) {
        // Returns a new array and leaves the input untouched. For an 8-row leg frame with extra =
        // 2, the result has 10 rows: rows 0 to 3, then row 3 twice more, then rows 4 to 7. With
        // extra = 0 it is a plain copy.
        String[] out = new String[legs.length + extra];
        int k = 0;
        for (int i = 0; i < legs.length; i++) {
            out[k++] = legs[i];
            // The knee row is repeated right after it is first written, so the rows that follow
            // keep their order and simply shift down by extra.
            if (i == 3) for (int e = 0; e < extra; e++) out[k++] = legs[i];
        }
        return out;
    }

    /**
     * Joins the layers top to bottom in argument order into one new array. The row strings
     * themselves are shared, not copied.
     */
    private static String[] concat(String[]... parts) {
        int n = 0;
        for (String[] p : parts) n += p.length;
        String[] out = new String[n];
        int i = 0;
        for (String[] p : parts) for (String s : p) out[i++] = s;
        return out;
    }

    /** Assemble one figure's right-facing frames + mirrored left frames. */
    private static void figure(Sprites.Builder b, String name,
                               Map<Character, Integer> pal,
                               String[] hair, String[] face, String[] body,
                               int extraLegs, boolean walkFrames) {
        // Frame names follow name + "_r" or "_l" plus an index. Frame 0 always uses the standing
        // legs, and every frame stacks hair, face, body and legs in that order.
        b.add(name + "_r0", pal, concat(hair, face, body, tall(LEGS_STAND, extraLegs)));
        if (walkFrames) {
            b.add(name + "_r1", pal, concat(hair, face, body, tall(LEGS_STRIDE, extraLegs)));
            b.add(name + "_r2", pal, concat(hair, face, body, tall(LEGS_PASS, extraLegs)));
        } else {
            // Figures without walk frames get only two right-facing frames: standing, and the
            // passing-legs pose as frame 1. For these figures _r1 means something different than
            // it does for a walking figure, whose _r1 is the stride.
            b.add(name + "_r1", pal, concat(hair, face, body, tall(LEGS_PASS, extraLegs)));
        }
        // Left-facing frames are produced with mirror() from the right-facing ones already added,
        // so only right-facing art is typed.
        b.mirror(name + "_l0", name + "_r0");
        b.mirror(name + "_l1", name + "_r1");
        if (walkFrames) b.mirror(name + "_l2", name + "_r2");
    }

    /** Build a grid from left-half-only rows by appending each row's mirror
     *  image, so only half of a symmetric sprite has to be typed. */
    private static String[] sym(String[] halves) {
        // Each output row is the half followed by its own reverse, so "ab." becomes "ab..ba" and
        // every row doubles in width. The middle two columns therefore always match.
        String[] out = new String[halves.length];
        for (int i = 0; i < halves.length; i++)
            out[i] = halves[i] + new StringBuilder(halves[i]).reverse();
        return out;
    }

    /** Build the sprite sheet. Palette chars: '.' clear, then per sprite. */
    static Sprites.Sheet buildSheet() {
        // Every add, mirror and tint call below registers a frame on this one builder. Each mirror
        // and tint call names a frame that was added earlier in this method, and build() at the
        // end produces the sheet.
        Sprites.Builder b = Sprites.builder("visionquest", 256, 256);

        /* === PLAYERS & ALLIES ============================================ */

        Map<Character, Integer> vision = Sprites.palette(
                'h', 0xFF3A2A22, 'H', 0xFF3A2A22, 's', SKIN, 'S', SKIN_SHADE,
                'e', 0xFF2A2A3A, 'm', 0xFFB88878,
                'w', 0xFFF4F4F0, 'v', 0xFF56607A, 'V', 0xFF3C4458, 'o', 0xFFD8C890,
                'p', 0xFF2A2E3A, 'b', 0xFF151518);
        // Only the player figure gets the three-frame walk cycle (stand, stride, pass) in both
        // directions.
        figure(b, "vision", vision, VISION_HAIR, FACE, VISION_BODY, 0, true);

        /* a shared skin tone for the other figures */
        final int npcSkin = 0xFFE8C4A8;
        // 'H' is given the same grey as the 'g' hair, so the side strand in the shared FACE layer
        // matches this hair colour.
        Map<Character, Integer> jarvis = Sprites.palette(
                'g', 0xFF9A9AA2, 'H', 0xFF9A9AA2,
                's', npcSkin, 'e', 0xFF202028, 'm', 0xFFA87860,
                'd', 0xFF1E2028, 'w', 0xFFF0F0EC, 'k', 0xFF08080A,
                'p', 0xFF1E2028, 'b', 0xFF0A0A0C);
        // Two extra knee rows make this figure 26 rows tall instead of 24, and it gets only the
        // two-frame set.
        figure(b, "jarvis", jarvis, JARVIS_HAIR, FACE, JARVIS_BODY, 2, false);

        Map<Character, Integer> friday = Sprites.palette(
                'r', 0xFFC8502A, 'R', 0xFF94361A,
                's', 0xFFF0D0BC, 'e', 0xFF2A3A2A, 'm', 0xFFC06A5A,
                'n', 0xFF7A4E2E, 'N', 0xFF5A3820, 'c', 0xFFEDE4CC,
                'p', 0xFF5A3820, 'b', 0xFF2A1A10);
        figure(b, "friday", friday, FRIDAY_HAIR, FRIDAY_FACE, FRIDAY_BODY, 0, false);

        Map<Character, Integer> edith = Sprites.palette(
                'y', 0xFFB08A48, 's', 0xFFF2D6C2,
                'e', 0xFF2A2A40, 'm', 0xFFC07A6A,
                'j', 0xFF22305A, 'J', 0xFF18223F,
                'R', 0xFFD02A2A, 'p', 0xFF2A2A34, 'b', 0xFF5A3A2A);
        figure(b, "edith", edith, EDITH_HAIR, EDITH_FACE, EDITH_BODY, 0, false);

        // 'n' and 'p' share a colour so the coverall body runs straight into the legs. 'w' colours
        // the chest patch in COVERALL_BODY.
        Map<Character, Integer> u = Sprites.palette(
                'c', 0xFF8A8E96, 'h', 0xFF4A3A2A,
                's', npcSkin, 'e', 0xFF202028, 'n', 0xFF283A66, 'N', 0xFF1C2A4C,
                'w', 0xFF8AA0C8, 'p', 0xFF283A66, 'b', 0xFF151518);
        figure(b, "u", u, CAP, QUIET_FACE, COVERALL_BODY, 0, false);

        // Dume - the same coveralls with a red cap and his own skin and hair
        Map<Character, Integer> dume = Sprites.palette(
                'c', 0xFFC8402A, 'h', 0xFF2A2420,
                's', 0xFFE0B898, 'e', 0xFF202028, 'n', 0xFF283A66, 'N', 0xFF1C2A4C,
                'w', 0xFF8AA0C8, 'p', 0xFF283A66, 'b', 0xFF151518);
        // Same layers and figure() call as the figure above. Only the 'c', 'h' and 's' palette
        // entries differ, which recolours the cap, hair strand and skin.
        figure(b, "dume", dume, CAP, QUIET_FACE, COVERALL_BODY, 0, false);

        /* === NPCs & PICKUPS =============================================== */

        /* fire extinguisher - nozzle + tank */
        Map<Character, Integer> red = Sprites.palette(
                'r', 0xFFD8302A, 'R', 0xFF8A1A18,
                'k', 0xFF2A2A2A, 'w', 0xFFE8E8E8);
        // 4 columns by 8 rows. The unnamed frame is one facing, and the _l copy is made by
        // mirror() just after it.
        b.add("extinguisher", red,
                ".kk.",
                "kwk.",
                ".rr.",
                "rrRr",
                "rrRr",
                "rrRr",
                "rrRr",
                ".RR.");
        b.mirror("extinguisher_l", "extinguisher");

        /* camera lens */
        Map<Character, Integer> lens = Sprites.palette(
                'k', 0xFF2A2A30, 'b', 0xFF5AB4FF, 'w', 0xFFE0F4FF);
        b.add("lens", lens,
                "kk",
                "bw");

        /* drone - two frames swap the eye and thruster colours */
        Map<Character, Integer> drone = Sprites.palette(
                'g', 0xFF9AA0A8, 'G', 0xFF5A606A,
                'r', 0xFFFF3030, 'R', 0xFF8A1818,
                'y', 0xFFFFA030, 'Y', 0xFFFFE070);
        // Both drone frames share one layout. Frame 0 has bright 'r' eyes with a dark 'R' vent and
        // 'y' thrusters, and frame 1 swaps to 'R' eyes, an 'r' vent and 'Y' thrusters, so
        // alternating the two makes them blink.
        b.add("drone_0", drone,
                "...gggg...",
                "..gGGGGg..",
                ".gGrGGrGg.",
                "gggGGGGggg",
                ".gGGRRGGg.",
                "..gGGGGg..",
                "..g....g..",
                "..y....y..");
        b.add("drone_1", drone,
                "...gggg...",
                "..gGGGGg..",
                ".gGRGGRGg.",
                "gggGGGGggg",
                ".gGGrrGGg.",
                "..gGGGGg..",
                "..g....g..",
                "..Y....Y..");
        /* hit flash */
        b.tint("drone_hit", "drone_0", 0xFFFFFFFF);

        /* HUD heart, full and empty */
        Map<Character, Integer> heart = Sprites.palette(
                'r', 0xFFE83A4A, 'R', 0xFF9A1A2A, 'w', 0xFFFFB0B8, 'k', 0xFF3A2A30);
        // 7 by 6. The single 'w' pixel gives a highlight and the 'R' pixels shade the lower right
        // edge.
        b.add("heart", heart,
                ".rr.rr.",
                "rwrrrrr",
                "rrrrrrR",
                ".rrrrR.",
                "..rrR..",
                "...R...");
        // Uses the same palette and outline shape as "heart", drawn only in 'k' with a clear
        // inside, so the two frames line up when swapped.
        b.add("heart_empty", heart,
                ".kk.kk.",
                "k..k..k",
                "k.....k",
                ".k...k.",
                "..k.k..",
                "...k...");

        /* patch */
        Map<Character, Integer> patch = Sprites.palette(
                'm', 0xFF9AA4B4, 'M', 0xFF6A7484, 'b', 0xFF5AD8FF, 'k', 0xFF3A4250);
        // A 10 by 10 'k' border around a grey plate with six 'b' dots. The 'M' pixels shade its
        // right and bottom edges.
        b.add("patch", patch,
                "kkkkkkkkkk",
                "kmmmmmmmMk",
                "kmbmmmmbMk",
                "kmmmmmmmMk",
                "kmmmbbmmMk",
                "kmmmbbmmMk",
                "kmmmmmmmMk",
                "kmbmmmmbMk",
                "kMMMMMMMMk",
                "kkkkkkkkkk");

        /* === BATTLE ========================================================
         * Greyscale palette shared by the battle portrait, projectiles and
         * menu icons. The portrait rows are left halves, mirrored by sym(). */
        Map<Character, Integer> bw = Sprites.palette(
                'w', 0xFFFFFFFF, 'l', 0xFFB4B4B4, 'g', 0xFF747474,
                'd', 0xFF3A3A3A, 'e', 0xFFFFFFFF, 'k', 0xFF000000);
        // Left halves of the battle portrait: 18 rows of 16 characters, which sym() turns into
        // 32-wide rows. In this palette 'e' and 'w' are the same white, so the letter 'e' only
        // marks the eye pixels for the variants below to change.
        String[] head = {
                "...............g", "..............gl",
                ".............glw", "......gg....glww",
                "......glgg.glwww", ".......glllgwwww",
                "........gwwwwwww", "........gdddddww",
                "........gweeeedw", "........gwwddwwg",
                "........gwwwwwwg", ".........gwddddd",
                ".........gdwdwdw", ".........gwdwdwd",
                "..........glllll", "...........gllll",
                "............ggdd", ".............gdd",
        };
        b.add("u_head", bw, sym(head));
        // clone() copies the array of row references. Assigning new rows to the copy leaves head
        // unchanged, so every expression variant starts from the neutral face and only the listed
        // rows differ.
        String[] attack = head.clone();
        attack[8] = "........gweeeeee";
        attack[12] = ".........gdddddd";
        attack[13] = ".........gwdwdwd";
        attack[14] = "..........gdwdwd";
        // The attack face changes the eye row (8) and the mouth rows (12 to 14). Every variant
        // goes through sym() the same way, so all frames stay 32 wide and 18 tall.
        b.add("u_head_attack", bw, sym(attack));
        String[] talk = head.clone();
        talk[12] = ".........gdddddd";
        talk[13] = ".........gdwdwdw";
        b.add("u_head_talk", bw, sym(talk));
        String[] hurt = head.clone();
        hurt[7] = "........gwedewww";
        hurt[8] = "........gwdedwww";
        hurt[9] = "........gwedewwg";
        // Rows 7 to 9 are rewritten in place of the neutral eye area, keeping the same
        // 16-character width.
        b.add("u_head_hurt", bw, sym(hurt));
        String[] angry = head.clone();
        angry[6] = "........gddwwwww";
        angry[7] = "........gwwwdddd";
        angry[8] = "........gwwweedd";
        angry[12] = ".........gwdwdwd";
        angry[13] = ".........gwdwdwd";
        b.add("u_head_angry", bw, sym(angry));
        /* eyes greyed out */
        String[] dim = head.clone();
        // The eye row's 'e' pixels become 'g' grey, so this variant differs from u_head only in
        // row 8.
        dim[8] = "........gwggggdw";
        b.add("u_head_dim", bw, sym(dim));

        // Left halves of the battle body: 14 rows of 16 characters, mirrored by sym() like the
        // head.
        String[] body = {
                "gggg........ggdd", "gllllgg....gdddd",
                "glwwwwlgg..gdwww", "gwwwwwwwlg.gdwwl",
                ".gwwwwwwwlggwwll", "..gwwwwwwlgwwlld",
                "...gllllgwwwlldd", "....ggggwwwlldde",
                ".........gwlldde", "..........gwlldd",
                "...........gwlld", "...........gdlld",
                "..........gddddd", "..........gggggg",
        };
        b.add("u_body", bw, sym(body));
        // Cloned for the same reason as the head variants. Only rows 6 to 8 change, with more 'e'
        // pixels along the inner edge.
        String[] bodyAttack = body.clone();
        bodyAttack[6] = "...gllllgwwwllde";
        bodyAttack[7] = "....ggggwwwlldee";
        bodyAttack[8] = ".........gwlldee";
        b.add("u_body_attack", bw, sym(bodyAttack));

        /* the player's soul in battle */
        Map<Character, Integer> soul = Sprites.palette(
                'y', 0xFFFFD84A, 'Y', 0xFFFFF4B0, 'o', 0xFFC89A20);
        // A 7 by 7 diamond: 'Y' highlights the upper left and 'o' shades the lower right edge.
        b.add("soul", soul,
                "...y...",
                "..yYy..",
                ".yYYyy.",
                "yYYyyyo",
                ".yyyyo.",
                "..yyo..",
                "...o...");
        /* hit flash */
        b.tint("soul_hit", "soul", 0xFF6A6A6A);

        /* orb projectiles */
        b.add("orb", bw,
                ".llll.",
                "lwwwwl",
                "lwwwwl",
                "lwwwwl",
                "lwwwwl",
                ".llll.");
        // The blue orb repeats the grey orb's 6 by 6 shape with 'b' and 'B' in place of 'l' and
        // 'w', so both variants line up when swapped.
        Map<Character, Integer> blue = Sprites.palette(
                'b', 0xFF2A8AFF, 'B', 0xFF9AD0FF);
        b.add("orb_blue", blue,
                ".bbbb.",
                "bBBBBb",
                "bBBBBb",
                "bBBBBb",
                "bBBBBb",
                ".bbbb.");

        /* bird, two wing frames + mirrors */
        b.add("bird_0", bw,
                "...ww....",
                "..wwww...",
                "wwwwwwwkw",
                ".wwwwwwww",
                "..wwww...",
                "...w.w...");
        // Second wing frame. It is the same 9 by 6 size as bird_0, so the two alternate without
        // shifting.
        b.add("bird_1", bw,
                ".........",
                "..wwww...",
                "wwwwwwwkw",
                ".wwwwwwww",
                "..wwwww..",
                ".ww..w...");
        // Left-facing bird frames are mirrors of the two frames just added, giving four bird
        // frames in all.
        b.mirror("bird_0l", "bird_0");
        b.mirror("bird_1l", "bird_1");

        /* small robot */
        b.add("bot", bw,
                "...llll...",
                "..lddddl..",
                ".ldwddwdl.",
                ".lddddddl.",
                "..llllll..",
                ".l.dddd.l.",
                "l..dddd..l",
                "...l..l...",
                "..ll..ll..");

        /* 2x2 bit */
        b.add("bit", bw,
                "lw",
                "wl");

        /* action icons (FIGHT/ACT/ITEM/MERCY) */
        b.add("icon_fight", bw,
                "....w....",
                "...wkw...",
                "..wkkkw..",
                ".wkkwkkw.",
                "wwwwwwwww",
                ".wkkwkkw.",
                "..wkkkw..",
                "...wkw...",
                "....w....");
        // All four action icons are 9 by 9 grids in the greyscale palette, so they line up as a
        // set.
        b.add("icon_act", bw,
                ".wwwwwww.",
                "wkkkkkkkw",
                "wkwkwkwkw",
                "wkkkkkkkw",
                ".wwwwwww.",
                "...ww....",
                "..ww.....",
                ".w.......",
                ".........");
        b.add("icon_item", bw,
                ".........",
                ".w.w.w...",
                "w.w.w....",
                ".........",
                "wwwwwww..",
                "wkkkkkwww",
                "wkkkkkw.w",
                ".wkkkwwww",
                "..wwwww..");
        b.add("icon_mercy", bw,
                "w........",
                "wwwwwwww.",
                "wwkkkkkw.",
                "wwkkkkw..",
                "wwkkkkkw.",
                "wwwwwwww.",
                "w........",
                "w........",
                "w........");

        // Turns everything registered above into the sheet returned to the caller.
        return b.build();
    }

    /* ====================================================================
     * HOUSE - the backdrop, painted once into a 512x320 bitmap from the
     * game's layout tables (VisionQuestGame.FLOOR_Y, ROOM_BOUNDS, STAIRS).
     * ==================================================================== */

    private static Sprites.Bitmap bmp;

    /**
     * Both helpers only forward to bmp. They work only while paintHouse() has a bitmap stored
     * there; outside that call bmp is null.
     */
    private static void fill(int x, int y, int w, int h, int c) { bmp.fill(x, y, w, h, c); }
    private static void px(int x, int y, int c) { bmp.set(x, y, c); }

    /** Paint the whole house into the 512x320 {@code image}. */
    static void paintHouse(Sprites.Bitmap image) {
        // Stored in the static field so the small painting helpers below need no bitmap parameter.
        // It is set again on each call and cleared at the end.
        bmp = image;
        Random r = new Random(1964L);       // fixed seed: the same house every time

        // The size is written as fixed numbers, not read from the image. Every coordinate below
        // assumes a 512 by 320 target.
        int W = 512, H = 320;

        /* --- night sky, stars and moon --- */
        for (int y = 0; y < H; y++) {
            // The vertical gradient's t reaches 1 at y = 300 and is capped there. At y = 150, t =
            // 0.5, the halfway colour. Rows 300 to 319 are later covered by the grass and soil.
            int c = lerp(0xFF0E1428, 0xFF2A3658, Math.min(1f, y / 300f));
            fill(0, y, W, 1, c);
        }
        // 90 stars are placed only in the top 150 rows. About one in four, when nextInt(4) returns
        // 0, gets the warm bright colour and the rest get the dim blue.
        for (int i = 0; i < 90; i++) {
            px(r.nextInt(W), r.nextInt(150),
                    r.nextInt(4) == 0 ? 0xFFFFF4C8 : 0xFF8A94B8);
        }
        // A 10 by 10 square moon with two smaller darker squares drawn over it as craters.
        fill(440, 14, 10, 10, 0xFFE8E4D0);
        fill(442, 16, 3, 3, 0xFFC8C4B0);
        fill(446, 20, 2, 2, 0xFFC8C4B0);

        /* --- grass strip and soil --- */
        fill(0, 300, W, 4, 0xFF3E6A34);
        // A lighter pixel every third column on row 299, just above the 4-row grass band at rows
        // 300 to 303.
        for (int x = 0; x < W; x += 3) px(x, 299, 0xFF4E8A40);
        // Soil fills rows 304 to 319, and 160 random darker specks land in rows 305 to 319.
        fill(0, 304, W, H - 304, 0xFF4A3524);
        for (int i = 0; i < 160; i++)
            px(r.nextInt(W), 305 + r.nextInt(15), 0xFF3A281A);

        /* --- foundation courses --- */
        for (int y = 304; y < H; y += 4) {
            // Four courses of stone at y = 304, 308, 312 and 316, each 4 rows tall and spanning x
            // 8 to 503 over the soil. The bottom row of each course is a darker mortar line.
            fill(8, y, 496, 4, 0xFF5A5A62);
            // Joints every 12 px, staggered by course. At y = 304, y/4 = 76 is even, so the joints
            // start at x 8; at y = 308 it is 77, so they start at x 14, which offsets alternate
            // courses by half a block.
            for (int x = 8 + (y / 4 % 2) * 6; x < 504; x += 12)
                fill(x, y, 1, 4, 0xFF46464E);
            fill(8, y + 3, 496, 1, 0xFF46464E);
        }
        // The roof and attic props come before the side walls and rooms, so anything painted after
        // them can overlap their lower edge.
        paintRoof(r);
        // Outer wall strips 8 px wide at x 8 and x 496 run from y 104 down to 303, with every
        // fourth row darker.
        for (int y = 104; y < 304; y++) {               // outer side walls
            int c = (y % 4 == 0) ? 0xFF4A3628 : 0xFF5E4636;
            fill(8, y, 8, 1, c); fill(496, y, 8, 1, c);
        }

        /* --- the rooms, from the room table --- */
        for (int[] room : VisionQuestGame.ROOM_BOUNDS)
            paintRoom(room[0], room[1], room[2], room[3], r);

        /* --- floor slabs; the top floor is inset from the outer walls --- */
        for (int f = 0; f < 4; f++) {
            // Each slab is 8 rows starting at the floor's y, with a light top line and a dark
            // bottom line. Slabs come after the rooms so they sit over the bottom of each room's
            // wall.
            int fy = VisionQuestGame.FLOOR_Y[f];
            // The top floor slab runs from 16 to 496, inside the outer wall strips. The lower
            // floors run out to 8 and 504.
            int x0 = (f == 3) ? 16 : 8, x1 = (f == 3) ? 496 : 504;
            fill(x0, fy, x1 - x0, 8, 0xFF7A4E2C);
            fill(x0, fy, x1 - x0, 1, 0xFFA87448);
            fill(x0, fy + 7, x1 - x0, 1, 0xFF4A2E1A);
            // The board-seam start shifts by 7 px per floor (0, 7, 14, 21 for floors 0 to 3), so
            // seams on one floor do not line up with the seams on the floor above.
            for (int x = x0 + (f * 7) % 24; x < x1; x += 24)
                fill(x, fy + 1, 1, 6, 0xFF5A3A20);      // board seam
        }

        /* --- room dividers on the lower three floors --- */
        for (int f = 0; f < 3; f++) {
            int fy = VisionQuestGame.FLOOR_Y[f];
            // Floors 0 and 1 get dividers at x 176 and 336. Floor 2 gets only the one at 336.
            int[] xs = (f == 2) ? new int[]{336} : new int[]{176, 336};
            for (int x : xs) {
                // Each divider spans the full 56-row wall height above the floor: a 22-row wall
                // section, a 2-row lintel, then 32 rows of door posts reaching the floor line.
                int top = fy - 56;
                fill(x - 3, top, 6, 22, 0xFF4A3426);            // upper wall
                fill(x - 4, top + 22, 8, 2, 0xFF2E2018);        // lintel
                // The posts cover x-4 to x-3 and x+2 to x+3, leaving a 4 px gap from x-2 to x+1
                // open as the doorway.
                fill(x - 4, top + 24, 2, 32, 0xFF3A281C);       // door posts
                fill(x + 2, top + 24, 2, 32, 0xFF3A281C);
            }
        }

        /* --- the staircases, from the stair table --- */
        for (int[] s : VisionQuestGame.STAIRS)
            paintStair(s[0], s[1], s[2]);

        // Clearing the field after painting means a later stray call to fill() or px() cannot draw
        // into this image.
        bmp = null;
    }

    /** Roof tiles along {@link VisionQuestGame#roofY}, the wall below them,
     *  the chimney and the attic props. */
    private static void paintRoof(Random r) {
        // Each column reads its roof line from VisionQuestGame.roofY. Nine tile rows are drawn
        // from there, but never at y 112 or below.
        for (int x = 0; x < 512; x++) {
            int y0 = VisionQuestGame.roofY(x);
            for (int y = y0; y < y0 + 9 && y < 112; y++) {              // tiles
                // Tiles are 3 rows tall, so row is 0 to 2 within the nine-row band.
                int row = (y - y0) / 3;
                // A dark seam falls where (x + row*3) is a multiple of 6. Row 0 gets seams at x 0,
                // 6, 12 and row 1 at x 3, 9, 15, so each tile row is offset by half a tile. Rows
                // that have no seam alternate between two tile colours.
                int c = ((x + row * 3) % 6 == 0) ? 0xFF2A2028
                        : (row % 2 == 0) ? 0xFF4A3A48 : 0xFF3E303C;
                px(x, y, c);
            }
            /* wall below the eaves down to y 104, with a beam every 40px */
            if (y0 + 9 < 104)
                for (int y = y0 + 9; y < 104; y++) {
                    // Below the tiles, down to y 103, the wall alternates colour every 6 rows.
                    int c = (y / 6 % 2 == 0) ? 0xFF2E2420 : 0xFF342824;
                    // The 3-column beam at x 0, 40, 80 and so on overrides the band colour.
                    if (x % 40 < 3) c = 0xFF1E1614;
                    px(x, y, c);
                }
        }
        // The chimney is drawn after the tile loop so it covers the tiles. It gets darker courses
        // every 4 rows and a wider cap 2 px to each side.
        fill(330, 30, 14, 40, 0xFF6A3A30);              // chimney
        for (int y = 30; y < 70; y += 4) fill(330, y, 14, 1, 0xFF4A2A22);
        fill(328, 28, 18, 3, 0xFF4A2A22);               // ...and its cap
        /* attic props, standing on floor 3 */
        int fy = VisionQuestGame.FLOOR_Y[3];
        // All attic props are placed from the top floor's y, so they move with FLOOR_Y[3]. Rooms
        // on floor 3 are skipped by paintRoom, so nothing paints over them except the floor slab
        // drawn later at fy.
        fill(160, fy - 34, 36, 26, 0xFF101014);         // old monitor
        fill(162, fy - 32, 32, 22, 0xFF241014);
        fill(176, fy - 8, 4, 8, 0xFF2A2A30);            // its stand
        fill(168, fy - 2, 20, 2, 0xFF2A2A30);
        // 26 dots 3 px apart along the floor line. Every third dot, when i % 3 == 0, sits one row
        // higher, which makes the line uneven.
        for (int i = 0; i < 26; i++) px(140 + i * 3, fy - 1 - (i % 3 == 0 ? 1 : 0), 0xFF1A1A20);
        // Two staggered dotted columns, rising 40 rows from the floor at x 214 and 215.
        for (int y = fy - 40; y < fy; y += 2) { px(214, y, 0xFF1A1A20); px(215, y + 1, 0xFF1A1A20); }
        // Each entry is {x, width, height}. A part stands on the floor line, and its top-left
        // pixel gets a lighter highlight.
        int[][] parts = {{230, 3, 2}, {236, 2, 2}, {250, 4, 2}, {290, 3, 3}, {300, 2, 1}, {320, 3, 2}};
        for (int[] p : parts) { fill(p[0], fy - p[2], p[1], p[2], 0xFF6A707A);
            px(p[0], fy - p[2], 0xFF9AA0A8); }          // scattered parts
        fill(268, fy - 12, 22, 12, 0xFF3A2A22);         // a chest
        fill(268, fy - 12, 22, 1, 0xFF5A4232);
        fill(278, fy - 12, 2, 12, 0xFF2A1E18);
        // A 12 by 12 dark frame with an 8 by 8 night-coloured pane, divided by a 2 px vertical bar
        // and a 2 px horizontal bar.
        fill(250, fy - 50, 12, 12, 0xFF1E1614);         // small attic window
        fill(252, fy - 48, 8, 8, 0xFF2A3658);
        fill(255, fy - 48, 2, 8, 0xFF1E1614);
        fill(252, fy - 45, 8, 2, 0xFF1E1614);
    }

    /** Wall colour per room. */
    private static int wall(String room) {
        // Any room name not listed here gets the default blue-grey wall, and paintRoom gives the
        // same unlisted names landing() furniture.
        switch (room) {
            case "THEATRE": return 0xFF3A1E2A;
            case "KITCHEN": return 0xFFCFE0C8;
            case "GALLERY": return 0xFFD8CFBF;
            case "LIBRARY": return 0xFF3A5A44;
            case "TV ROOM": return 0xFFC8A060;
            case "FOYER":   return 0xFF8A3A3A;
            case "WORKSHOP":return 0xFF6A7078;
            default:        return 0xFF7A8AA8;
        }
    }

    /**
     * Arguments match a ROOM_BOUNDS entry: floor, left x, right x (exclusive), and an index into
     * ROOM_NAMES. Walls are 56 rows tall, ending at the floor's y. All furniture offsets are taken
     * from x0.
     */
    private static void paintRoom(int floor, int x0, int x1, int idx, Random r) {
        // Floor 3 rooms are left as the roof and attic painted them, and nothing for them is drawn
        // here.
        if (floor == 3) return;                         // the attic is painted with the roof
        String name = VisionQuestGame.ROOM_NAMES[idx];
        int fy = VisionQuestGame.FLOOR_Y[floor];
        int top = fy - 56;                              // wall top
        int base = wall(name);
        // All the trim colours below come from this base through shade(), so changing a room's
        // wall colour in wall() recolours its whole wall scheme.
        fill(x0, top, x1 - x0, 56, base);
        /* wallpaper dots */
        for (int y = top + 4; y < fy - 16; y += 6)
            for (int x = x0 + (y / 6 % 2) * 4; x < x1; x += 8)
                px(x, y, shade(base, name.equals("WORKSHOP") ? 0.85f : 1.12f));
        // The wallpaper dots above sit every 8 px, with rows 6 apart offset by 4. Most rooms
        // lighten them by 1.12 (for example KITCHEN 0xFFCFE0C8 becomes 0xFFE7FAE0), but the
        // workshop darkens them by 0.85 and then adds horizontal lines every 5 rows.
        if (name.equals("WORKSHOP")) {                  // plank lines
            for (int y = top; y < fy - 16; y += 5) fill(x0, y, x1 - x0, 1, shade(base, 0.8f));
        }
        /* ceiling edge + highlight */
        fill(x0, top, x1 - x0, 3, shade(base, 0.6f));
        // On light walls shade() caps at 255, so the highlight may only whiten. For KITCHEN the
        // green channel 224×1.25 is capped to 255.
        fill(x0, top + 3, x1 - x0, 1, shade(base, 1.25f));
        /* wainscot */
        fill(x0, fy - 16, x1 - x0, 16, shade(base, 0.72f));
        // The wainscot is the bottom 16 rows, darkened to 0.72, with a darker 0.5 line along its
        // top.
        fill(x0, fy - 16, x1 - x0, 1, shade(base, 0.5f));
        // Panel outlines every 20 px from x0+6, stopping 8 px before the right edge. Each panel
        // gets only a top edge 14 px wide and a left edge 10 px tall.
        for (int x = x0 + 6; x < x1 - 8; x += 20) {     // wainscot panel edges
            fill(x, fy - 13, 14, 1, shade(base, 0.6f));
            fill(x, fy - 13, 1, 10, shade(base, 0.6f));
        }
        // The skirting occupies the bottom 3 rows. The kitchen tiles and the runners drawn later
        // sit on these same rows.
        fill(x0, fy - 3, x1 - x0, 3, 0xFF3A281C);       // skirting board
        /* furniture, by room */
        switch (name) {
            // Each furniture painter works from x0 and fy only; theatre also gets x1. Only
            // library, gallery and workshop take the shared Random, so their draws come in
            // ROOM_BOUNDS order.
            case "KITCHEN":  kitchen(x0, fy); break;
            case "FOYER":    foyer(x0, fy); break;
            case "LIBRARY":  library(x0, fy, r); break;
            case "GALLERY":  gallery(x0, fy, r); break;
            case "TV ROOM":  tvRoom(x0, fy); break;
            case "WORKSHOP": workshop(x0, fy, r); break;
            case "THEATRE":  theatre(x0, x1, fy); break;
            default:         landing(x0, fy);
        }
        /* windows on the outer walls, except where furniture covers them */
        if (x0 == 16 && !name.equals("THEATRE")) window(22, top + 10);
        // Windows are placed only in rooms that touch an outer wall (x0 16 or x1 496). The listed
        // rooms are skipped because their furniture fills that spot.
        if (x1 == 496 && !name.equals("LIBRARY") && !name.equals("WORKSHOP"))
            window(474, top + 10);
    }

    /**
     * A 16 by 22 frame with a 12 by 18 pane split into four by a vertical bar and a horizontal
     * bar, with two star pixels.
     */
    private static void window(int x, int y) {
        fill(x, y, 16, 22, 0xFF4A3426);
        fill(x + 2, y + 2, 12, 18, 0xFF2A3658);
        fill(x + 7, y + 2, 2, 18, 0xFF4A3426);
        fill(x + 2, y + 10, 12, 2, 0xFF4A3426);
        px(x + 4, y + 4, 0xFFFFF4C8);                   // a star
        px(x + 11, y + 14, 0xFF8A94B8);
    }

    private static void kitchen(int x0, int fy) {
        // Each 8 px step draws a 4 px light tile and a 4 px dark tile on the skirting rows,
        // running 160 px from x0 whatever the room's width.
        for (int x = x0; x < x0 + 160; x += 8) {        // chequered floor tiles
            fill(x, fy - 3, 4, 3, 0xFFE8E8E0); fill(x + 4, fy - 3, 4, 3, 0xFF2A2A30); }
        // The counter spans x0+40 to x0+123. The cupboard doors, backsplash and hob that follow
        // are all placed inside that span.
        fill(x0 + 40, fy - 20, 84, 17, 0xFFE8E0D0);     // counter
        fill(x0 + 40, fy - 22, 84, 2, 0xFF6A6A72);
        for (int x = x0 + 44; x < x0 + 120; x += 14) {  // cupboard doors
            fill(x, fy - 16, 10, 10, 0xFFD8D0C0); px(x + 5, fy - 12, 0xFF6A6A72); }
        for (int y = fy - 40; y < fy - 22; y += 4) for (int x = x0 + 40; x < x0 + 124; x += 4)
            fill(x, y, 3, 3, 0xFFB8D8E0);               // backsplash tiles
        fill(x0 + 128, fy - 40, 20, 37, 0xFFE8EAEC);    // fridge
        fill(x0 + 128, fy - 26, 20, 1, 0xFF9A9CA0);
        fill(x0 + 144, fy - 36, 1, 8, 0xFF9A9CA0); fill(x0 + 144, fy - 22, 1, 10, 0xFF9A9CA0);
        fill(x0 + 70, fy - 21, 20, 1, 0xFF2A2A30);      // hob
        fill(x0 + 74, fy - 23, 4, 1, 0xFF8A2A1A); fill(x0 + 82, fy - 23, 4, 1, 0xFF8A2A1A);
        // Three pans 12 px apart, each on a 1 px hook from the ceiling area. The middle one, i ==
        // 1, gets the copper colour.
        for (int i = 0; i < 3; i++) {                   // hanging pans
            int x = x0 + 52 + i * 12;
            fill(x + 2, fy - 54, 1, 6, 0xFF4A4A50);     // hook
            fill(x, fy - 48, 6, 4, i == 1 ? 0xFFB06A3A : 0xFF8A8A92); }
    }

    private static void foyer(int x0, int fy) {
        // A 2-row runner on the skirting with a 1-row gold stripe inset 2 px at each end.
        fill(x0 + 70, fy - 2, 70, 2, 0xFF3A4A8A);       // hall runner
        fill(x0 + 72, fy - 2, 66, 1, 0xFFD8B050);
        // A 12 by 41 clock case ending on the skirting, painted before its face, hands and
        // pendulum so they show on top.
        fill(x0 + 96, fy - 44, 12, 41, 0xFF4A2A1A);     // grandfather clock
        fill(x0 + 98, fy - 42, 8, 8, 0xFFE8DCB8);       // its face
        px(x0 + 102, fy - 38, 0xFF101010); px(x0 + 103, fy - 39, 0xFF101010);
        fill(x0 + 101, fy - 30, 2, 12, 0xFFD8B050);     // the pendulum
        fill(x0 + 99, fy - 18, 6, 4, 0xFFD8B050);
        fill(x0 + 140, fy - 40, 2, 37, 0xFF3A281C);     // coat stand
        fill(x0 + 136, fy - 40, 10, 2, 0xFF3A281C);
        fill(x0 + 134, fy - 38, 4, 8, 0xFF2A3A6A);      // a coat
        fill(x0 + 120, fy - 56, 1, 8, 0xFFD8B050);      // chandelier chain
        fill(x0 + 112, fy - 48, 18, 2, 0xFFD8B050);     // chandelier arm
        // Four candle flames 5 px apart, sitting 3 rows above the chandelier arm.
        for (int i = 0; i < 4; i++) fill(x0 + 112 + i * 5, fy - 51, 1, 3, 0xFFFFF4C8);
        fill(x0 + 8, fy - 40, 14, 18, 0xFFD8B050);      // framed mirror
        fill(x0 + 10, fy - 38, 10, 14, 0xFF9AB0C0);
        px(x0 + 12, fy - 36, 0xFFE0F0FF);
    }

    private static void library(int x0, int fy, Random r) {
        // Seven spine colours, chosen at random for each book.
        int[] spines = {0xFF8A2A2A, 0xFF2A4A8A, 0xFF2A6A3A, 0xFFB08A3A, 0xFF5A2A6A, 0xFF8A5A2A, 0xFF3A3A3A};
        for (int s = 0; s < 3; s++) {                   // three bookcases
            // Cases sit at x0+8, x0+54 and x0+110; the third is pushed 10 px further right.
            int sx = x0 + 8 + s * 46; if (s == 2) sx += 10;
            fill(sx, fy - 52, 36, 49, 0xFF3A2416);      // frame
            // Four shelves 12 rows apart. Books stand on each shelf board, their tops 6 to 9 rows
            // above it.
            for (int shelf = 0; shelf < 4; shelf++) {
                int sy = fy - 50 + shelf * 12;
                fill(sx + 1, sy + 10, 34, 2, 0xFF5A3A22); // shelf board
                int bw;
                // bw is given its value in the body before the update expression reads it. Each
                // book is 2 or 3 px wide, and with a 1-in-6 chance a 2 px gap follows it. Books
                // start before sx+34 and are at most 3 wide, so none goes past sx+35, the frame's
                // last column.
                for (int x = sx + 2; x < sx + 34; x += bw + (r.nextInt(6) == 0 ? 2 : 0)) {
                    bw = 2 + r.nextInt(2);
                    int bh = 6 + r.nextInt(4);
                    fill(x, sy + 10 - bh, bw, bh, spines[r.nextInt(spines.length)]); }
            }
        }
        // The armchair and lamp are painted after the bookcases, so where they overlap the third
        // case they are drawn in front of it.
        fill(x0 + 104, fy - 14, 18, 11, 0xFF6A2A2A);    // armchair seat
        fill(x0 + 104, fy - 22, 5, 19, 0xFF5A2222);     // armchair back
        fill(x0 + 122, fy - 18, 2, 15, 0xFF3A2416);     // reading lamp
        fill(x0 + 118, fy - 24, 10, 6, 0xFFE8D090);
    }

    private static void gallery(int x0, int fy, Random r) {
        // One pair per painting: the canvas colour, then the colour of its brush strokes.
        int[][] paint = {{0xFF3A6A9A, 0xFFE8C04A}, {0xFF9A3A3A, 0xFF2A2A2A},
                         {0xFF4A8A4A, 0xFFE8E0D0}, {0xFF2A2A5A, 0xFFE87A3A}};
        for (int i = 0; i < 4; i++) {                   // four paintings
            // Paintings sit 38 px apart at x0+10, 48, 86 and 124, all 30 rows above the floor
            // line.
            int x = x0 + 10 + i * 38, y = fy - 48;
            fill(x, y, 24, 18, 0xFFC8A04A);             // gilt frame
            fill(x + 2, y + 2, 20, 14, paint[i][0]);    // the canvas
            for (int k = 0; k < 4; k++)                 // random brush strokes
                fill(x + 3 + r.nextInt(14), y + 3 + r.nextInt(8),
                        3 + r.nextInt(4), 2 + r.nextInt(4), paint[i][1]);
        }
        // Two plinths 76 px apart at x0+40 and x0+116. Each has a wider 2-row cap and a bust drawn
        // as a body block with a smaller head block.
        for (int i = 0; i < 2; i++) {                   // plinths with busts
            int x = x0 + 40 + i * 76;
            fill(x, fy - 16, 10, 13, 0xFFE8E4DC);
            fill(x - 1, fy - 17, 12, 2, 0xFFC8C4BC);
            fill(x + 2, fy - 26, 6, 9, 0xFFD8D4CC); fill(x + 3, fy - 29, 4, 4, 0xFFD8D4CC);
        }
    }

    /**
     * All sizes are fixed offsets from x0. The TV, screen, legs and antennas are drawn in that
     * order so each later part sits on top.
     */
    private static void tvRoom(int x0, int fy) {
        fill(x0 + 20, fy - 2, 90, 2, 0xFF8A4A2A);       // rug
        fill(x0 + 22, fy - 18, 46, 10, 0xFF4A8A7A);     // sofa
        fill(x0 + 22, fy - 24, 46, 6, 0xFF3A7A6A);      // sofa back
        fill(x0 + 18, fy - 20, 6, 17, 0xFF3A6A5A); fill(x0 + 66, fy - 20, 6, 17, 0xFF3A6A5A);
        fill(x0 + 22, fy - 8, 2, 5, 0xFF2A1A10); fill(x0 + 66, fy - 8, 2, 5, 0xFF2A1A10);
        // The 28 by 25 cabinet is painted first, then a 22 by 15 screen inset 3 px from the left
        // and top.
        fill(x0 + 92, fy - 28, 28, 25, 0xFF6A4228);     // the TV
        fill(x0 + 95, fy - 25, 22, 15, 0xFF1A1A1A);     // its screen
        fill(x0 + 96, fy - 8, 3, 5, 0xFF3A2416); fill(x0 + 113, fy - 8, 3, 5, 0xFF3A2416);
        fill(x0 + 104, fy - 34, 1, 6, 0xFF8A8A8A);      // antenna ears
        fill(x0 + 108, fy - 33, 1, 5, 0xFF8A8A8A);
        fill(x0 + 140, fy - 10, 8, 7, 0xFFB86A3A);      // plant pot
        fill(x0 + 138, fy - 22, 4, 12, 0xFF3A8A3A);     // leaves
        fill(x0 + 144, fy - 26, 4, 16, 0xFF2A7A2A);
        fill(x0 + 141, fy - 18, 4, 6, 0xFF4A9A4A);
    }

    /**
     * A 50 by 22 pegboard with holes on a 3 px grid, then tools, bench and crates, all at fixed
     * offsets from x0.
     */
    private static void workshop(int x0, int fy, Random r) {
        fill(x0 + 8, fy - 48, 50, 22, 0xFFB09068);      // pegboard
        for (int y = fy - 46; y < fy - 26; y += 3)      // holes
            for (int x = x0 + 10; x < x0 + 56; x += 3) px(x, y, 0xFF8A6A48);
        fill(x0 + 12, fy - 44, 2, 12, 0xFF8A8A92);      // a hammer
        fill(x0 + 10, fy - 44, 6, 3, 0xFF8A8A92);
        fill(x0 + 22, fy - 44, 2, 14, 0xFFC8402A);      // a screwdriver
        fill(x0 + 30, fy - 42, 8, 2, 0xFF5A5A62);       // a wrench
        fill(x0 + 34, fy - 42, 2, 10, 0xFF5A5A62);
        fill(x0 + 44, fy - 44, 3, 3, 0xFF8A8A92);       // a mallet
        fill(x0 + 45, fy - 41, 1, 9, 0xFF6A4A2A);
        fill(x0 + 6, fy - 20, 56, 4, 0xFF8A5A34);       // work bench
        fill(x0 + 8, fy - 16, 3, 13, 0xFF6A4228); fill(x0 + 57, fy - 16, 3, 13, 0xFF6A4228);
        fill(x0 + 20, fy - 24, 10, 4, 0xFF4A6A8A);      // a gadget on the bench
        px(x0 + 24, fy - 25, 0xFF5AD8FF);
        // Three crates 12 px apart at x0+120. The middle one, i == 1, is 18 rows tall and the
        // others 10. Each stands on the skirting at fy-3, with a light top edge and a centre slat.
        for (int i = 0; i < 3; i++) {                   // crates
            int x = x0 + 120 + i * 12, h = i == 1 ? 18 : 10;
            fill(x, fy - 3 - h, 11, h, 0xFF8A6A3A);
            fill(x, fy - 3 - h, 11, 1, 0xFFA8885A);
            fill(x + 5, fy - 3 - h, 1, h, 0xFF6A4A2A); }
        // Draws and discards one value. This advances the shared generator, so every random detail
        // painted after this room depends on this call.
        r.nextInt();
    }

    /**
     * Curtains and screen on the left, raked seating in the middle, and the projection booth
     * placed from the right edge x1.
     */
    private static void theatre(int x0, int x1, int fy) {
        int top = fy - 56;
        fill(x0 + 6, top + 6, 70, 34, 0xFF6A1018);      // curtains
        fill(x0 + 14, top + 8, 54, 28, 0xFFE8E4D8);     // the screen
        for (int x = x0 + 6; x < x0 + 14; x += 2) fill(x, top + 6, 1, 34, 0xFF8A1A22);
        for (int x = x0 + 68; x < x0 + 76; x += 2) fill(x, top + 6, 1, 34, 0xFF8A1A22);
        fill(x0 + 6, top + 4, 70, 3, 0xFFD8B050);       // valance
        fill(x0 + 4, fy - 12, 76, 9, 0xFF4A2A1A);       // stage
        fill(x0 + 4, fy - 12, 76, 1, 0xFF6A4228);
        for (int row = 0; row < 5; row++) {             // rising rows of seats
            // Five rows of seats 34 px apart, from x0+96 out to x0+262. Each row is raised 2 rows
            // more than the one before: rise is 0, 2, 4, 6, 8.
            int sx = x0 + 96 + row * 34, rise = row * 2;
            // The dark platform under each row is rise rows tall, so the first row, with rise 0,
            // gets a zero-height platform.
            fill(sx - 2, fy - 3 - rise, 34, rise, 0xFF2A1418);
            for (int s = 0; s < 4; s++) {
                int x = sx + s * 8;
                fill(x, fy - 13 - rise, 6, 10, 0xFFB01E2A); // red velvet
                fill(x, fy - 13 - rise, 6, 2, 0xFFD8323E);
                fill(x, fy - 5 - rise, 6, 2, 0xFF7A121C); }
        }
        // Lamps every 44 px from x0+100, while they start more than 40 px before the right edge.
        for (int x = x0 + 100; x < x1 - 40; x += 44) {  // wall lamps
            fill(x, top + 14, 2, 6, 0xFFD8B050);
            fill(x - 2, top + 10, 6, 4, 0xFFFFE8A0);
            fill(x - 1, top + 9, 4, 1, 0xFFFFF4C8); }
        // The booth is anchored to x1, so it stays against the room's right wall whatever the
        // room's width.
        fill(x1 - 34, top + 6, 30, 22, 0xFF241016);     // the projection booth
        fill(x1 - 30, top + 10, 12, 8, 0xFF0E0A0E);
        fill(x1 - 26, top + 12, 6, 4, 0xFF5A5A62);
        px(x1 - 27, top + 13, 0xFFFFF4C8);
    }

    /**
     * Used for every room name without its own painter. It draws a side table with a vase of
     * flowers and a framed picture.
     */
    private static void landing(int x0, int fy) {
        fill(x0 + 100, fy - 14, 18, 3, 0xFF6A4228);     // side table
        fill(x0 + 102, fy - 11, 2, 8, 0xFF4A2E1A); fill(x0 + 114, fy - 11, 2, 8, 0xFF4A2E1A);
        fill(x0 + 106, fy - 20, 6, 6, 0xFF3A6AB0);      // vase
        fill(x0 + 107, fy - 26, 1, 6, 0xFF3A8A3A);      // flower stems
        fill(x0 + 110, fy - 27, 1, 7, 0xFF3A8A3A);
        fill(x0 + 106, fy - 28, 3, 2, 0xFFE8506A);      // blooms
        fill(x0 + 109, fy - 29, 3, 2, 0xFFF0D040);
        fill(x0 + 20, fy - 46, 20, 16, 0xFFC8A04A);     // a framed picture
        fill(x0 + 22, fy - 44, 16, 12, 0xFF5A6A8A);
        fill(x0 + 25, fy - 40, 4, 8, 0xFFE8E0D0); fill(x0 + 31, fy - 41, 4, 9, 0xFF8A2A2A);
    }

    /**
     * Arguments match a STAIRS entry: floor, foot x, and direction, where a positive dir climbs to
     * the right and any other value climbs to the left. The flight has eight treads, each 8 px
     * wide and 8 rows higher, so it covers 64 px across and 64 rows up.
     */
    private static void paintStair(int floor, int bx, int dir) {
        int fy = VisionQuestGame.FLOOR_Y[floor];
        // The end of the flight, 64 px from the foot in the climbing direction.
        int topX = bx + dir * 64;                       // top of the flight
        // The dark 20 px opening is placed so it overlaps the top of the flight: from topX-18 when
        // climbing right, from topX-2 when climbing left. It is an 8-row band starting 64 rows
        // above fy, and the stairs are drawn last so it stays dark.
        int hx = dir > 0 ? topX - 18 : topX - 2;        // opening in the floor above
        fill(hx, fy - 64, 20, 8, 0xFF1A120C);
        fill(hx, fy - 57, 20, 1, 0xFF0E0A08);
        for (int i = 0; i < 8; i++) {                   // the treads + balusters
            // When climbing left, tread i covers bx-(i+1)*8 up to bx-i*8-1. That keeps each tread
            // in the 8 px beside the previous one, just as bx+i*8 does when climbing right.
            int x = dir > 0 ? bx + i * 8 : bx - (i + 1) * 8;
            int ty = fy - 8 * i - 6;                    // tread top
            // The riser under a tread is at most 10 rows tall. Tread 0 (ty = fy-6) gets 3 rows,
            // reaching the floor line; tread 1 (ty = fy-14) gets min(11, 10) = 10. Higher treads
            // have only a band beneath them, not a solid fill down to the floor.
            fill(x, ty + 3, 8, Math.min(8 * i + 3, 10), 0xFF4A2E1A);   // riser
            fill(x, ty, 8, 3, 0xFFA87448);                             // tread
            fill(x, ty + 2, 8, 1, 0xFF7A4E2C);                         // the near edge
            int post = dir > 0 ? x + 6 : x + 1;
            fill(post, ty - 12, 1, 12, 0xFF3A2416);     // a baluster
        }
        for (int i = 0; i < 64; i++) {                  // the handrail
            // The handrail is a 2-pixel line rising one row per pixel across the 64 px of the
            // flight, from fy-18 and fy-19 at the foot to fy-81 and fy-82 at the top, following
            // the treads' slope.
            int x = dir > 0 ? bx + i : bx - i;
            px(x, fy - i - 18, 0xFF5A3A22);
            px(x, fy - i - 19, 0xFF7A4E2C);
        }
    }
}
