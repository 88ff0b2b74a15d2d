package com.melmelix.bossfight;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Per-boss name palettes.
 *
 * <p>Public so other systems can reuse a boss's palette.
 *
 * <p>Names are matched by their <em>translation key</em>, not by display text:
 * the resolved word changes with the player's language, but the key is fixed,
 * which is what the table anchors on. Unknown names are left plain, so a boss
 * without a listed palette just falls back to its normal name.
 */
public final class BossNames {

    private BossNames() {}

    // --- palette --------------------------------------------------------

    /** A boss's two tints. Characters alternate between them; equal stops = flat. */
    public record Palette(int c1, int c2) {
        public static Palette of(int flat) { return new Palette(flat, flat); }

        public MutableComponent apply(Component text) {
            // When both stops are equal the name keeps its original component tree, so styles and
            // children survive; only a true two-tone splits it into per-character literals.
            return c1 == c2 ? solid(text, c1) : twoTone(text, c1, c2);
        }
    }

    // --- raw colours ----------------------------------------------------
    // Boss identity colours move as a unit; a palette just lists the ones it
    // wants, so editing a hue here never leaves two copies disagreeing.
    public static final int RED_SKULL     = 0x4FA8FF;
    /**
     * RONAN and CELESTIAL_A share a value but are separate constants, so retinting one boss leaves
     * the other alone.
     */
    public static final int RONAN         = 0xA45CFF;
    public static final int CELESTIAL_A   = 0xA45CFF;   // void violet
    public static final int CELESTIAL_B   = 0xD9822B;   // alternated in
    public static final int MALEKITH      = 0xE0282E;
    public static final int ANCIENT_ONE   = 0x4CD964;
    public static final int VISION        = 0xFFD23C;
    public static final int WHITE_VISION  = 0x7FC8FF;
    public static final int ULTRON        = 0xFF5A1E;   // red eye
    public static final int WANDA         = 0xE0282E;
    public static final int ZOMBIE_WANDA_A = 0x6FCF4A;  // green tide
    public static final int ZOMBIE_WANDA_B = 0xC81E1E;  // red seam, alternated in
    public static final int UNDEAD_A      = 0xE03A3A;
    public static final int UNDEAD_B      = 0x8A1010;
    public static final int SOUL_STONE    = 0xFF8C1A;   // burns orange

    public static final Palette P_RED_SKULL = Palette.of(RED_SKULL);
    public static final Palette P_RONAN = Palette.of(RONAN);
    public static final Palette P_CELESTIAL = new Palette(CELESTIAL_A, CELESTIAL_B);
    public static final Palette P_MALEKITH = Palette.of(MALEKITH);
    public static final Palette P_ANCIENT_ONE = Palette.of(ANCIENT_ONE);
    public static final Palette P_VISION = Palette.of(VISION);
    public static final Palette P_WHITE_VISION = Palette.of(WHITE_VISION);
    public static final Palette P_ULTRON = Palette.of(ULTRON);
    public static final Palette P_WANDA = Palette.of(WANDA);
    public static final Palette P_ZOMBIE_WANDA = new Palette(ZOMBIE_WANDA_A, ZOMBIE_WANDA_B);
    public static final Palette P_UNDEAD = new Palette(UNDEAD_A, UNDEAD_B);
    public static final Palette P_SOUL_STONE = Palette.of(SOUL_STONE);

    /**
     * Concurrent map so register() may run from any thread while names are being looked up.
     */
    private static final Map<String, Palette> BY_KEY = new ConcurrentHashMap<>();

    static {
        // Bosses, addressed by the key of the name they show.
        reg(P_RED_SKULL,       "entity.melmelix.red_skull_boss");
        reg(P_RONAN,           "entity.melmelix.ronan", "boss.melmelix.raiders");
        reg(P_CELESTIAL,       "entity.melmelix.celestial",
                               "entity.melmelix.celestial_meteor",
                               "boss.melmelix.celestial_meteor",
                               "boss.melmelix.celestial_final");
        reg(P_MALEKITH,        "entity.melmelix.malekith",
                               "entity.melmelix.malekith_aether",
                               "boss.melmelix.malekith_channel",
                               "boss.melmelix.malekith_channel_last");
        reg(P_ANCIENT_ONE,     "entity.melmelix.sorcerer_supreme",
                               "boss.melmelix.sorcerer_ult");
        reg(P_VISION,          "entity.melmelix.vision",
                               "entity.melmelix.mind_stone_core");
        reg(P_WHITE_VISION,    "boss.melmelix.white_vision");
        reg(P_ULTRON,          "boss.melmelix.ultron",
                               "boss.melmelix.ultron_drones",
                               "boss.melmelix.ultron_hack_progress");
        reg(P_WANDA,           "entity.melmelix.wanda",
                               "boss.melmelix.wanda_ult",
                               "boss.melmelix.scarlet_witch");
        reg(P_ZOMBIE_WANDA,    "entity.melmelix.wanda_zombie");
        reg(P_UNDEAD,          "entity.melmelix.undead_vision",
                               "entity.melmelix.undead_malekith",
                               "entity.melmelix.undead_ancient_one",
                               "entity.melmelix.zombie_thanos",
                               "boss.melmelix.zombie_thanos_snap");
    }

    private static void reg(Palette p, String... keys) {
        // A later registration of the same key overwrites the earlier palette, so the last call
        // wins.
        for (String k : keys) BY_KEY.put(k, p);
    }

    /**
     * Registers a palette under an exact translation key, for names that are
     * not in the built-in table.
     */
    public static void register(String key, Palette palette) {
        // Overwrites any built-in entry for the same key.
        BY_KEY.put(key, palette);
    }

    // --- lookup ---------------------------------------------------------

    /** The palette for this display name, or {@code null} to leave it plain. */
    public static Palette paletteFor(Component name) {
        // Only the top-level contents are checked: a literal name, or a translatable one nested as
        // a child, gets null and stays plain.
        return name != null && name.getContents() instanceof TranslatableContents tc
                ? BY_KEY.get(tc.getKey()) : null;
    }

    // --- recolouring ----------------------------------------------------

    /** Every character in one colour, leaving the style flags alone. */
    public static MutableComponent solid(Component text, int rgb) {
        return text.copy().withStyle(s ->
                s.withColor(TextColor.fromRgb(rgb)));
    }

    /**
     * Characters alternating between two colours across the whole string, spaces
     * skipped so they don't eat a colour and offset everything after them.
     *
     * <p>Walks by code point so an astral character is never split across two
     * styled components.
     */
    public static MutableComponent twoTone(Component text, int c1, int c2) {
        String s = text.getString();
        // A translation missing from the language shows its raw key, which would otherwise be
        // striped character by character.
        if (s.isEmpty() || (text.getContents() instanceof TranslatableContents tc && s.equals(tc.getKey()))) {
            // an empty or untranslated name (showing its raw key) stays one colour
            return solid(text, c1);
        }

        // The result is flat literals built from the resolved string, so the source's bold, italic
        // and other flags and any click or hover events are dropped.
        MutableComponent out = Component.empty();
        Style firstStyle = Style.EMPTY.withColor(TextColor.fromRgb(c1));
        Style secondStyle = Style.EMPTY.withColor(TextColor.fromRgb(c2));
        int charIndex = 0;

        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                out.append(Component.literal(ch));
                continue;
            }
            // The counter only advances on non-whitespace, so "Ultron Prime" strips U=c1, l=c2 ...
            // n=c1, then P picks up where n left off instead of restarting.
            Style st = (charIndex++ % 2 == 0) ? firstStyle : secondStyle;
            out.append(Component.literal(ch).withStyle(st));
        }
        return out;
    }

    public static MutableComponent twoTone(String text, int c1, int c2) {
        return twoTone(Component.literal(text), c1, c2);
    }
}
