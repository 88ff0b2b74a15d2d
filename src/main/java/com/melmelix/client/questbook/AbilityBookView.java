package com.melmelix.client.questbook;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.GauntletColours;
import com.melmelix.client.StoneTextures;
import com.melmelix.client.WeaponBarColours;
import com.melmelix.gamma.GammaRegistry;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gamma.mastery.GammaUnlock;
import com.melmelix.gamma.mastery.client.GammaMasteryClient;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.MasteryTrack;
import com.melmelix.mastery.StoneXp;
import com.melmelix.panther.PantherMastery;
import com.melmelix.panther.PantherRegistry;
import com.melmelix.panther.PantherUnlock;
import com.melmelix.panther.client.PantherHud;
import com.melmelix.quantum.antman.AntManMastery;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.resize.QuantumMastery;
import com.melmelix.quest.AbilityBook;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.passive.PassiveConfig;
import com.melmelix.rider.passive.RiderPassives;
import com.melmelix.serum.SerumRegistry;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.serum.mastery.client.SerumMasteryClient;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.mastery.WeaponMastery;
import com.melmelix.storm.mastery.WeaponUnlock;
import com.melmelix.storm.mastery.client.WeaponMasteryClient;
import com.melmelix.xgene.XGene;
import com.melmelix.xgene.XGeneRegistry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.NonNullList;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * The Ability Book's own pages: a home grid of power icons, a sub-grid of the
 * suits, and per-power spreads that show a mastery page and the abilities two
 * at a time.
 *
 * Abilities and pages not yet learned draw as silhouettes and read "???".
 */
final class AbilityBookView {

    private static final int CELL = 26;
    private static final int COLS = 4;
    private static final int FRAME = 36;      // an ability's icon frame, px
    private static final float SMALL = 0.75f; // the small type's scale

    /** The open power page, or null for the home grid or the suit sub-grid. */
    private AbilityBook.Page open;
    /** Whether the suit sub-grid is showing. */
    private boolean hub;
    /** Index of the slot shown on the left page of the spread. */
    private int spread;
    /** Vertical scroll of each side's long paragraph; left side, right side. */
    private final float[] descScroll = new float[2];
    private final int[][] descBox = new int[2][]; // [x, y, w, h] of each scrolled block
    private final int[] descOver = new int[2];    // each side's maximum scroll

    /** Each page's icon stack, built once. */
    private final Map<AbilityBook.Page, ItemStack> items = new EnumMap<>(AbilityBook.Page.class);

    private final EssentialsView essentials = new EssentialsView();

    private static final int TIP_W = 150;
    static final float MIN_FIT = 0.6f;

    private ItemStack item(final AbilityBook.Page page) {
        // Built once per page and reused, since the gauntlet stack is costly to put together each
        // frame.
        return items.computeIfAbsent(page, p -> switch (p) {
            case MJOLNIR -> new ItemStack(ModItems.MJOLNIR.get());
            case STORMBREAKER -> new ItemStack(ModItems.STORMBREAKER.get());
            case GAUNTLET -> {
                // The gauntlet's icon carries all six stones.
                final ItemStack glove = new ItemStack(ModItems.GAUNTLET.get());
                // Indexed by ordinal, so each stone sits in its own gem slot.
                final NonNullList<ItemStack> gems = NonNullList.withSize(GemType.COUNT, ItemStack.EMPTY);
                for (final GemType type : GemType.values()) {
                    gems.set(type.ordinal(), new ItemStack(switch (type) {
                        case SPACE -> ModItems.SPACE_STONE.get();
                        case POWER -> ModItems.POWER_STONE.get();
                        case REALITY -> ModItems.REALITY_STONE.get();
                        case TIME -> ModItems.TIME_STONE.get();
                        case MIND -> ModItems.MIND_STONE.get();
                        case SOUL -> ModItems.SOUL_STONE.get();
                    }));
                }
                glove.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(gems));
                yield glove;
            }
            case EYE -> new ItemStack(ModItems.EYE_OF_AGAMOTTO.get());
            case MARK1 -> new ItemStack(Workshop.ARC_REACTOR.get());
            case SERUM -> new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get());
            case GAMMA -> new ItemStack(GammaRegistry.GAMMA_CONTAINMENT_UNIT.get());
            case XGENE -> XGeneRegistry.stack(XGene.Variant.OPTIC_BLAST);
            case QUANTUM -> new ItemStack(BeltRegistry.QUANTUM_BELT.get());
            case RIDER -> new ItemStack(RiderRegistry.DEVILS_CONTRACT.get());
            case PANTHER -> PantherRegistry.herb();
            case MARK2 -> new ItemStack(ModItems.MARK2_HELMET.get());
            case MARK3 -> new ItemStack(ModItems.MARK3_HELMET.get());
            case MARK4 -> new ItemStack(ModItems.MARK4_HELMET.get());
            case MARK5 -> new ItemStack(ModItems.MARK5_HELMET.get());
            case MARK6 -> new ItemStack(ModItems.MARK6_HELMET.get());
            case MARK7 -> new ItemStack(ModItems.MARK7_HELMET.get());
            case COSMI_ROD -> new ItemStack(ModItems.COSMI_ROD.get());
            case SPACE -> new ItemStack(ModItems.SPACE_STONE.get());
            case POWER -> new ItemStack(ModItems.POWER_STONE.get());
            case REALITY -> new ItemStack(ModItems.REALITY_STONE.get());
            case TIME -> new ItemStack(ModItems.TIME_STONE.get());
            case MIND -> new ItemStack(ModItems.MIND_STONE.get());
            case SOUL -> new ItemStack(ModItems.SOUL_STONE.get());
        });
    }

    /** A page's name: the suit hub's own name on the home grid, each page's own elsewhere. */
    private Component pageName(final AbilityBook.Page page) {
        // The hub's own name is used only on the home grid, where the hub is a cell. With a suit
        // open or the sub-grid showing, each page names itself.
        return Component.translatable(open == null && !hub ? pageKey(page)
                : "abilitybook.melmelix.page." + page.id());
    }

    /** The translation key of a page's name -- the suit hub's own name for
     *  the hub, each page's own otherwise. */
    private static String pageKey(final AbilityBook.Page page) {
        return page.suitHub() ? "abilitybook.melmelix.page.suits"
                : "abilitybook.melmelix.page." + page.id();
    }

    /** The suit hub is known once any suit is. */
    private static boolean known(final AbilityBook.Page page) {
        // The hub is known as soon as any one suit is.
        if (!page.suitHub()) return QuestBookClient.pageKnown(page);
        for (final AbilityBook.Page suit : AbilityBook.SUITS)
            if (QuestBookClient.pageKnown(suit)) return true;
        return false;
    }

    /** A page's slots: its own, or every suit's in turn for the hub. */
    private static List<Integer> slotsOf(final AbilityBook.Page page) {
        // The hub's slot list is every suit's in the order of SUITS, so the home tooltip counts
        // learned abilities across all suits.
        if (!page.suitHub()) return AbilityBook.slots(page);
        final List<Integer> out = new ArrayList<>();
        for (final AbilityBook.Page suit : AbilityBook.SUITS) out.addAll(AbilityBook.slots(suit));
        return out;
    }

    /** A suit's headshot texture. */
    private static ResourceLocation headshot(final AbilityBook.Page suit) {
        return MelmeLixMod.id("textures/gui/suit/" + suit.id() + "_headshot.png");
    }

    /** The colour a page's frames are trimmed in. */
    static int trim(final AbilityBook.Page page) {
        if (page.gem != null) return page.gem.shownColor();
        return switch (page) {
            case MJOLNIR, STORMBREAKER -> WeaponBarColours.trim(weaponOf(page));
            case GAUNTLET -> 0xC48CFF;
            case EYE -> 0x2FD65A;
            case MARK1 -> 0x7FD4FF;
            case SERUM -> 0x2EA6D0;
            case GAMMA -> 0xA6E22E;
            case XGENE -> XGene.Variant.OPTIC_BLAST.color;
            case QUANTUM -> 0xD8343A;
            case RIDER -> 0xFF6A1A;
            case PANTHER -> 0x9B5CFF;
            case MARK2 -> 0xA4ABB5;
            case MARK3 -> 0xB0342E;
            case MARK4 -> 0xC23A32;
            case MARK5 -> 0xC8CDD4;
            case MARK6 -> 0x5A5E66;
            case MARK7 -> 0x8E2424;
            default -> 0x5AB4FF;
        };
    }

    /** An ability's own trim: the weapon's per-ability tone on a weapon page,
     *  the page's trim everywhere else. */
    static int trim(final AbilityBook.Page page, final GemAbility ability) {
        final Weapon weapon = weaponOf(page);
        return weapon != null ? WeaponBarColours.trim(weapon, ability) : trim(page);
    }

    /** The weapon a weapon page shows, or null for any other page. */
    private static Weapon weaponOf(final AbilityBook.Page page) {
        return page == AbilityBook.Page.MJOLNIR ? Weapon.MJOLNIR
                : page == AbilityBook.Page.STORMBREAKER ? Weapon.STORMBREAKER : null;
    }

    /** The icon an ability shows on the page -- the weapon's own icon on a
     *  weapon page ({@link WeaponBarColours}), the gauntlet-coloured one on the
     *  gauntlet page, the plain {@link #icon} everywhere else. */
    private static ResourceLocation shownIcon(final AbilityBook.Page page, final GemAbility ability) {
        final Weapon weapon = weaponOf(page);
        if (weapon != null) return WeaponBarColours.icon(weapon, ability);
        // On the gauntlet page the icon takes the glove's colours -- except the
        // Thanoscopter and the abilities used while piloting it, which keep
        // their own art.
        final boolean copter = ability == GemAbility.THANOSCOPTER || AbilityBook.COPTER_ABILITIES.contains(ability);
        return page == AbilityBook.Page.GAUNTLET && !copter
                ? GauntletColours.texture(icon(ability)) : icon(ability);
    }

    private static ResourceLocation icon(final GemAbility ability) {
        return StoneTextures.icon(ability);
    }

    /**
     * An item as a silhouette: a brown one-pixel rim behind the item drawn in
     * black, so its shape can be guessed.
     */
    private static void silhouetteItem(final GuiGraphics g, final ItemStack stack, final int x, final int y) {
        // The shader colour tints everything renderItem draws until it is reset, so the rim draws
        // in brown.
        RenderSystem.setShaderColor(0.42f, 0.35f, 0.26f, 1f);
        // A one-pixel dilation, so the rim runs evenly around the item's edge.
        g.renderItem(stack, x - 1, y);
        g.renderItem(stack, x + 1, y);
        g.renderItem(stack, x, y - 1);
        g.renderItem(stack, x, y + 1);
        // Flushed so the batched rim draws with the brown tint before the colour changes.
        g.flush();
        // ...and the item itself, in black, drawn above the rim.
        RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
        g.pose().pushPose();
        // Raised 10 in z so the black item draws above its own rim.
        g.pose().translate(0, 0, 10);
        g.renderItem(stack, x, y);
        g.flush();
        g.pose().popPose();
        // The colour is reset so later draws are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** The same silhouette for a flat texture -- an ability's icon,
     *  which {@code renderItem} cannot draw. */
    private static void silhouetteTex(final GuiGraphics g, final ResourceLocation tex, final int x, final int y, final int size) {
        // Blending keeps transparent texels from drawing as solid squares of colour.
        RenderSystem.enableBlend();
        // A one-pixel ring of brown all about the icon, dilated four ways.
        RenderSystem.setShaderColor(0.42f, 0.35f, 0.26f, 1f);
        g.blit(tex, x - 1, y, 0, 0, size, size, size, size);
        g.blit(tex, x + 1, y, 0, 0, size, size, size, size);
        g.blit(tex, x, y - 1, 0, 0, size, size, size, size);
        g.blit(tex, x, y + 1, 0, 0, size, size, size, size);
        RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
        g.blit(tex, x, y, 0, 0, size, size, size, size);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private static boolean in(final int mx, final int my, final int x, final int y, final int w, final int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void centred(final GuiGraphics g, final Font font, final Component text, final int cx, final int y, final int color) {
        // Integer division before the subtraction can put odd-width text half a pixel left of
        // centre.
        g.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    /**
     * Draw a line centred at {@code cx}, shrinking it (down to the small type)
     * only when it would spill past {@code room}; a line that fits keeps its
     * full size.
     */
    private static void centredFit(final GuiGraphics g, final Font font, final Component text,
                                   final int cx, final int y, final int room, final int color) {
        final int tw = font.width(text);
        if (tw <= room) { centred(g, font, text, cx, y, color); return; }
        // Never shrinks below the small type. Past that a line may still run past room.
        final float k = Math.max(SMALL, (float) room / tw);
        g.pose().pushPose();
        // Centres the shrunk line at cx and lowers it by (1 - k) × 4 so it sits about mid-line.
        // For example, k 0.75 lowers it 1 px.
        g.pose().translate(cx - tw * k / 2f, y + (1f - k) * 4f, 0);
        g.pose().scale(k, k, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /** A page's header: the text centred at full size above a thin rule. */
    private static void header(final GuiGraphics g, final Font font, final Component text,
                               final int x0, final int x1, final int y) {
        centred(g, font, text, (x0 + x1) / 2, y, 0x3B2A1A);
        g.fill(x0 + 6, y + 11, x1 - 6, y + 12, 0x807A6650);
    }

    // ---- rendering ----------------------------------------------------------

    /** Renders the current view; returns the hovered tooltip, or null. */
    List<Component> render(final GuiGraphics g, final Font font, final int x0, final int y0, final int mx, final int my) {
        if (essentials.isOpen()) return essentials.renderSpread(g, font, x0, y0, mx, my);
        return open != null ? renderPage(g, font, x0, y0, mx, my)
                : hub ? renderHub(g, font, x0, y0, mx, my)
                : renderHome(g, font, x0, y0, mx, my);
    }

    private int cellX(final int x0, final int i) {
        // The 14 is the page margin and the 11 indents the grid. The last column gets one pixel
        // less than CELL so cells keep a gap.
        return x0 + 14 + 11 + (i % COLS) * CELL;
    }

    private int cellY(final int y0, final int i) {
        return y0 + 12 + 20 + (i / COLS) * 28;
    }

    private List<Component> renderHome(final GuiGraphics g, final Font font, final int x0, final int y0,
                                       final int mx, final int my) {
        List<Component> tip = null;
        header(g, font, Component.translatable("abilitybook.melmelix.title"),
                x0 + 14, x0 + 140, y0 + 12);

        final AbilityBook.Page[] pages = AbilityBook.Page.shown();
        for (int i = 0; i < pages.length; i++) {
            final AbilityBook.Page page = pages[i];
            final int cx = cellX(x0, i);
            final int cy = cellY(y0, i);
            final boolean known = known(page);
            final boolean hover = in(mx, my, cx, cy, CELL - 1, CELL - 1);

            // A framed cell: highlighted on hover once known, dimmed while locked.
            g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1,
                    0xFF000000 | (known ? (hover ? 0xB07A08 : 0x8C6A3A) : 0x5A4A38));
            g.fill(cx + 1, cy + 1, cx + CELL - 2, cy + CELL - 2,
                    0xFF000000 | (known ? 0xE8D9AE : 0xC9B892));
            if (known) {
                g.renderItem(item(page), cx + 4, cy + 4);
            } else {
                // A silhouette -- the item's shape is there to guess.
                silhouetteItem(g, item(page), cx + 4, cy + 4);
            }
            // When cells overlap the pointer, the last hovered cell's tooltip wins. Locked cells
            // show "???" and never their name.
            if (hover) tip = known ? brief(font, page)
                    : List.of(Component.literal("???").withStyle(ChatFormatting.GRAY),
                    Component.translatable("abilitybook.melmelix.locked")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The abilities a player can equip anywhere, on their own grid.
        final List<Component> grid = essentials.renderGrid(g, font, x0, y0, mx, my);
        // A power cell's tooltip takes precedence over the essentials grid's.
        return tip != null ? tip : grid;
    }

    /** The hover tooltip for a home-page cell: its name, how many of its
     *  abilities are learned, a short description, and a hint to open it. */
    private List<Component> brief(final Font font, final AbilityBook.Page page) {
        final List<Component> out = new ArrayList<>();
        out.add(pageName(page).copy().withStyle(ChatFormatting.GOLD));
        final List<Integer> slots = slotsOf(page);
        if (!slots.isEmpty()) {
            int learned = 0;
            for (final int s : slots) if (QuestBookClient.slotKnown(s)) learned++;
            out.add(Component.translatable("abilitybook.melmelix.learned",
                    learned, slots.size()).withStyle(ChatFormatting.DARK_AQUA));
        }
        final String key = pageKey(page) + ".brief";
        // With no brief of its own a page falls back to its fuller "about".
        final Component text = Component.translatable(
                I18n.exists(key) ? key : pageKey(page) + ".about");
        for (final FormattedText line : font.getSplitter().splitLines(text, TIP_W, Style.EMPTY))
            out.add(Component.literal(line.getString()).withStyle(ChatFormatting.GRAY));
        out.add(Component.translatable("abilitybook.melmelix.open").withStyle(ChatFormatting.DARK_GRAY));
        return out;
    }

    /**
     * Word-wrap at a scale and draw, flowing downward from {@code y} and
     * stopping at {@code foot}; a text that does not fit ends its last line in
     * "...". Returns the y just below the last drawn line, so callers can chain
     * paragraphs.
     */
    private static int wrap(final GuiGraphics g, final Font font, final Component text, final int x,
                            final int y, final int width, final int foot, final int color, final float scale) {
        // At a scale, wrap into correspondingly more source pixels.
        final int wrapW = (int) (width / scale);
        final List<FormattedText> lines = font.getSplitter().splitLines(text, wrapW, Style.EMPTY);
        final float lh = font.lineHeight * scale;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        float at = 0f;
        // Drawing stops before any line whose bottom would pass the foot. The 0.5 px slack keeps
        // float rounding from dropping a line that just fits.
        for (int i = 0; i < lines.size() && !(y + at + lh > foot + 0.5f); i++) {
            FormattedText line = lines.get(i);
            // This is the last line that fits while more lines remain. It is trimmed to leave room
            // for "..." so the cut is visible.
            if (i < lines.size() - 1 && y + at + lh * 2 > foot + 0.5f) {
                line = FormattedText.composite(font.substrByWidth(line, Math.max(0, wrapW - font.width("..."))),
                        FormattedText.of("..."));
                AbilityBookView.tooLong(text, "cut with \"...\"");
                g.drawString(font, Language.getInstance().getVisualOrder(line),
                        (int) (0 / scale), (int) (at / scale), color, false);
                at += lh;
                break;
            }
            g.drawString(font, Language.getInstance().getVisualOrder(line), (int) (0 / scale), (int) (at / scale), color, false);
            at += lh;
        }
        g.pose().popPose();
        // The returned y is rounded up so the next paragraph never overlaps this one.
        return y + (int) Math.ceil(at);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Texts already reported, so each is logged only once. */
    private static final Set<String> REPORTED = new HashSet<>();
    private static final int SUIT_CELL = 38;
    private static final int SUIT_COLS = 3;

    /** The height of texts wrapped to a width at a scale, with a gap after each. */
    private static int textHeight(final Font font, final List<Component> texts, final int width,
                                  final float scale, final int gap) {
        int h = 0;
        for (final Component c : texts)
            h += (int) Math.ceil(font.split(c, (int) (width / scale)).size() * font.lineHeight * scale) + gap;
        return h;
    }

    /** The largest scale, from the small type down to {@link #MIN_FIT} in
     *  steps, at which the texts fit into {@code room}; a shrink is reported
     *  against the longest of them. */
    private static float fitScale(final Font font, final List<Component> texts, final int width,
                                  final int room, final int gap) {
        // Steps down from 0.75 by 0.05 (0.70, 0.65, 0.60) and stops at MIN_FIT even when the texts
        // still do not fit. The epsilons absorb float drift in the repeated subtraction.
        float s = SMALL;
        while (s > MIN_FIT + 1e-4f && textHeight(font, texts, width, s, gap) > room)
            s = Math.max(MIN_FIT, s - 0.05f);
        // Only a real shrink is reported. The report names the text that is longest at the small
        // type and gives the scale as a share of it, e.g. 0.6 / 0.75 reads "80%".
        if (s < SMALL - 1e-4f) {
            Component longest = null;
            int most = -1;
            for (final Component c : texts) {
                final int h = textHeight(font, List.of(c), width, SMALL, 0);
                if (h > most) { most = h; longest = c; }
            }
            if (longest != null)
                tooLong(longest, textHeight(font, texts, width, s, gap) > room ? "too long even shrunk"
                        : "shrunk to fit, " + Math.round(s / SMALL * 100f) + "%");
        }
        return s;
    }

    /**
     * Report a page text the book cut, shrank or scrolled, naming its
     * translation keys: a warning in a development environment, a debug line
     * otherwise. Each text is reported once.
     */
    static void tooLong(final Component text, final String what) {
        final List<String> keys = new ArrayList<>();
        langKeys(text, keys);
        final String id = keys.isEmpty() ? "\"" + text.getString() + "\"" : String.join(", ", keys);
        // Each text is reported once for as long as the game runs. Its id is its lang keys, or the
        // quoted text when it has none.
        if (!REPORTED.add(id)) return;
        if (!FMLEnvironment.production) {
            LOGGER.warn("[Ability Book] text too long for its page ({}): {}"
                    + " -- shorten it in the lang file", what, id);
        } else {
            LOGGER.debug("[Ability Book] text too long for its page ({}): {}", what, id);
        }
    }

    /** The translation keys in a text, its arguments and its siblings, fact
     *  labels left out. */
    private static void langKeys(final Component c, final List<String> out) {
        if (c.getContents() instanceof final TranslatableContents t) {
            // Fact labels are left out because every fact line carries one, and it would crowd out
            // the key that needs shortening.
            if (!t.getKey().startsWith("abilitybook.melmelix.fact.")) out.add(t.getKey());
            // Arguments and siblings are followed recursively, so keys nested in a fact's value
            // are found too.
            for (final Object arg : t.getArgs()) if (arg instanceof final Component a) langKeys(a, out);
        }
        for (final Component s : c.getSiblings()) langKeys(s, out);
    }

    // ---- suit sub-grid ------------------------------------------------------

    private int suitX(final int x0, final int i) {
        // Same margins as the power grid, with a wider cell for the 36 px frames plus a 2 px gap.
        return x0 + 14 + 6 + (i % SUIT_COLS) * SUIT_CELL;
    }

    private int suitY(final int y0, final int i) {
        return y0 + 12 + 20 + (i / SUIT_COLS) * 40;
    }

    private List<Component> renderHub(final GuiGraphics g, final Font font, final int x0, final int y0,
                                      final int mx, final int my) {
        final boolean backHover = in(mx, my, x0 + 14, y0 + 12, 12, 10);
        g.drawString(font, "‹", x0 + 14 + 2, y0 + 12,
                backHover ? 0xB07A08 : 0x7A6650, false);
        header(g, font, Component.translatable("abilitybook.melmelix.page.suits"),
                x0 + 14 + 8, x0 + 140, y0 + 12);
        List<Component> tip = backHover ? List.of(Component.translatable("abilitybook.melmelix.back")
                .withStyle(ChatFormatting.GRAY)) : null;
        AbilityBook.Page hovered = null;
        for (int i = 0; i < AbilityBook.SUITS.size(); i++) {
            final AbilityBook.Page suit = AbilityBook.SUITS.get(i);
            final int cx = suitX(x0, i);
            final int cy = suitY(y0, i);
            final boolean known = QuestBookClient.pageKnown(suit);
            final boolean hover = in(mx, my, cx, cy, FRAME, FRAME);
            g.fill(cx, cy, cx + FRAME, cy + FRAME,
                    0xFF000000 | (known ? (hover ? 0xB07A08 : 0x8C6A3A) : 0x5A4A38));
            g.fill(cx + 1, cy + 1, cx + FRAME - 1, cy + FRAME - 1,
                    0xFF000000 | (known ? 0x3A3A40 : 0xC9B892));
            if (known) {
                RenderSystem.enableBlend();
                g.blit(headshot(suit), cx + 2, cy + 2, 0, 0, 32, 32, 32, 32);
                RenderSystem.disableBlend();
            } else {
                silhouetteTex(g, headshot(suit), cx + 2, cy + 2, 32);
            }
            if (hover) {
                hovered = suit;
                tip = known ? List.of(
                        Component.translatable("abilitybook.melmelix.page." + suit.id())
                                .withStyle(ChatFormatting.GOLD),
                        Component.translatable("abilitybook.melmelix.open").withStyle(ChatFormatting.GRAY))
                        : List.of(Component.literal("???").withStyle(ChatFormatting.GRAY),
                        Component.translatable("abilitybook.melmelix.locked").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        // The hovered suit's synopsis on the right-hand page, or the suits' intro.
        final int rx0 = x0 + 156;
        final int rx1 = x0 + 264;
        if (hovered != null && QuestBookClient.pageKnown(hovered)) {
            header(g, font, Component.translatable("abilitybook.melmelix.page." + hovered.id()),
                    rx0, rx1, y0 + 12);
            final List<Integer> slots = AbilityBook.slots(hovered);
            int learned = 0;
            for (final int s : slots) if (QuestBookClient.slotKnown(s)) learned++;
            int y = y0 + 12 + 20;
            if (!slots.isEmpty()) {
                centred(g, font, Component.translatable("abilitybook.melmelix.learned",
                        learned, slots.size()), (rx0 + rx1) / 2, y, 0x7A6650);
                y += 14;
            }
            final String brief = "abilitybook.melmelix.page." + hovered.id() + ".brief";
            wrap(g, font, Component.translatable(I18n.exists(brief) ? brief
                    : "abilitybook.melmelix.page." + hovered.id() + ".about"),
                    rx0, y, rx1 - rx0, y0 + 176 - 10, 0x3B2A1A, 1f);
        } else {
            header(g, font, Component.translatable("abilitybook.melmelix.suits.subtitle"),
                    rx0, rx1, y0 + 12);
            wrap(g, font, Component.translatable("abilitybook.melmelix.suits.intro"),
                    rx0, y0 + 12 + 20, rx1 - rx0,
                    y0 + 176 - 10, 0x3B2A1A, 1f);
        }
        return tip;
    }

    private List<Component> renderPage(final GuiGraphics g, final Font font, final int x0, final int y0,
                                       final int mx, final int my) {
        final boolean backHover = in(mx, my, x0 + 14, y0 + 12, 12, 10);
        g.drawString(font, "‹", x0 + 14 + 2, y0 + 12,
                backHover ? 0xB07A08 : 0x7A6650, false);
        header(g, font, pageName(open), x0 + 14 + 8,
                x0 + 140, y0 + 12);
        final List<Component> tip = backHover ? List.of(Component.translatable("abilitybook.melmelix.back")
                .withStyle(ChatFormatting.GRAY)) : null;

        if (open == AbilityBook.Page.COSMI_ROD) {
            // One page: the rod large on the left, what it does on the right.
            final int cx = x0 + 77;
            final int cy = y0 + 12 + 60;
            g.pose().pushPose();
            g.pose().translate(cx - 24, cy - 24, 0);
            g.pose().scale(3, 3, 1);
            g.renderItem(item(open), 0, 0);
            g.pose().popPose();
            centred(g, font, pageName(open), cx, cy + 34, 0x3B2A1A);
            header(g, font, Component.translatable("abilitybook.melmelix.what_it_does"),
                    x0 + 156, x0 + 264, y0 + 12);
            // The single page's paragraph sits on the right, so the left side keeps no scroll box.
            descBox[0] = null;
            // Scrolled, not clipped.
            scrollText(g, font, Component.translatable("abilitybook.melmelix.page.cosmi_rod.desc"),
                    1, x0 + 156, y0 + 12 + 18, 108,
                    y0 + 176, 0x3B2A1A);
            return tip;
        }

        final List<Integer> slots = shownSlots(open);

        // A suit with no abilities shows its headshot and its "about" text
        // instead of a spread.
        if (slots.isEmpty() && AbilityBook.SUITS.contains(open)) {
            final int cx = x0 + 77;
            final int cy = y0 + 12 + 22;
            g.fill(cx - 34, cy - 2, cx + 34, cy + 66, 0xFF8C6A3A);
            g.fill(cx - 33, cy - 1, cx + 33, cy + 65, 0xFF3A3A40);
            RenderSystem.enableBlend();
            g.blit(headshot(open), cx - 32, cy, 0, 0, 64, 64, 64, 64);
            RenderSystem.disableBlend();
            centred(g, font, pageName(open), cx, cy + 72, 0x3B2A1A);
            centred(g, font, Component.translatable("abilitybook.melmelix.no_abilities"),
                    cx, cy + 86, 0x7A6650);
            header(g, font, Component.translatable("abilitybook.melmelix.what_it_is"),
                    x0 + 156, x0 + 264, y0 + 12);
            // As on the rod's page, only the right side scrolls.
            descBox[0] = null;
            final String about = "abilitybook.melmelix.page." + open.id() + ".about";
            scrollText(g, font, Component.translatable(about), 1,
                    x0 + 156, y0 + 12 + 18, 108,
                    y0 + 176, 0x3B2A1A);
            return tip;
        }

        // The slot list is rebuilt every frame and can shrink, for example when the ladder needs
        // fewer parts. An index past its end falls back to the first spread rather than showing an
        // empty pair.
        if (spread >= slots.size()) spread = 0;
        // Both scroll boxes are cleared before the spread is drawn. A side with no scrolled
        // paragraph then cannot catch the wheel with the previous spread's box.
        descBox[0] = descBox[1] = null;
        // Always true here, and false only for an empty slot list on a page that is not a suit.
        if (spread < slots.size()) {
            // A negative slot is a mastery page and a non-negative one indexes AbilityBook.SLOTS.
            if (slots.get(spread) < 0)
                masteryPage(g, font, slots.get(spread), x0 + 14,
                        x0 + 140, y0 + 12 + 14,
                        y0 + 176 - 10);
            else
                ability(g, font, slots.get(spread), 0,
                        x0 + 14, x0 + 140,
                        y0 + 12 + 14, y0 + 176 - 10);
        }
        // The right-hand page stays blank when the spread has an odd slot out at the end.
        if (spread + 1 < slots.size()) {
            if (slots.get(spread + 1) < 0)
                masteryPage(g, font, slots.get(spread + 1), x0 + 156,
                        x0 + 264, y0 + 12 + 14,
                        y0 + 176 - 10);
            else
                ability(g, font, slots.get(spread + 1), 1,
                        x0 + 156,
                        x0 + 264, y0 + 12 + 14,
                        y0 + 176 - 10);
        }
        // A spread holds two slots, rounded up. For example, 5 slots make 3 spreads.
        final int spreads = (slots.size() + 1) / 2;
        // spread only ever moves in steps of two from 0, so spread / 2 + 1 is the one-based spread
        // number, e.g. spread 4 reads "3 / 3".
        centred(g, font, Component.literal((spread / 2 + 1) + " / " + spreads),
                x0 + 210, y0 + 176 - 8, 0xA8957A);
        if (spread > 0) {
            final boolean h = in(mx, my, x0 + 14, y0 + 176 - 10, 14, 10);
            g.drawString(font, "◀", x0 + 14 + 2, y0 + 176 - 8,
                    h ? 0xB07A08 : 0x7A6650, false);
        }
        // The forward arrow shows only while a further spread exists, so spread + 2 must still
        // index a slot.
        if (spread + 2 < slots.size()) {
            final boolean h = in(mx, my, x0 + 264 - 14, y0 + 176 - 10, 14, 10);
            g.drawString(font, "▶", x0 + 264 - 10, y0 + 176 - 8,
                    h ? 0xB07A08 : 0x7A6650, false);
        }
        return tip;
    }

    // ---- mastery pages ------------------------------------------------------

    @FunctionalInterface
    private interface Ring {
        void draw(GuiGraphics g, int cx, int cy, int r, float progress);
    }

    /** One ladder line: the threshold (or a tick where there is none), the
     *  unlock's name, an optional tag, and whether it is earned. */
    record UnlockRow(String at, Component name, Component tag, boolean got) {
        Component line() {
            final MutableComponent l = Component.literal((at == null ? "✔ " : at + "  ")).append(name);
            return tag == null ? l : l.append(tag);
        }
    }

    /** One power's mastery: the ring face's title, progress and ring, its
     *  status lines and note, and the unlock ladder. */
    private record Track(Component title, float frac, Ring ring,
                         List<Component> status, Component brief, List<UnlockRow> rows) {}

    /** A translated text under the ability book's key prefix. */
    private static Component tr(final String key, final Object... args) {
        return Component.translatable("abilitybook.melmelix." + key, args);
    }

    private static Component stoneName(final GemType type) {
        return Component.translatable("item.melmelix."
                + type.name().toLowerCase(Locale.ROOT) + "_stone");
    }

    /** A ladder line for an ability outside the mastery track, earned once
     *  its slot is known. */
    private static UnlockRow gated(final AbilityBook.Page page, final GemAbility ability,
                                   final Component tag) {
        final int slot = AbilityBook.slot(page, ability);
        return new UnlockRow(null, ability.displayName(), tag,
                slot >= 0 && QuestBookClient.slotKnown(slot));
    }

    /** The mastery page a power carries, or null where it has none. */
    private static Track track(final AbilityBook.Page page) {
        final Player player = Minecraft.getInstance().player;
        if (player == null || page == null) return null;
        if (page.gem != null) return stoneTrack(page, player);
        return switch (page) {
            case MJOLNIR, STORMBREAKER -> weaponTrack(page, player);
            case GAUNTLET -> gauntletTrack(player);
            case SERUM -> serumTrack(player);
            case GAMMA -> gammaTrack(player);
            case QUANTUM -> quantumTrack(player);
            case RIDER -> riderTrack(player);
            case PANTHER -> pantherTrack(player);
            default -> null;
        };
    }

    private static Track pantherTrack(final Player player) {
        final float m = PantherMastery.level(player);
        final PantherUnlock next = PantherUnlock.next(m);
        final List<UnlockRow> rows = new ArrayList<>();
        // Unlocks in threshold order.
        final List<PantherUnlock> order = new ArrayList<>(Arrays.asList(PantherUnlock.values()));
        // Sorted by threshold so the ladder reads in earning order whatever the enum order is.
        order.sort(Comparator.comparingDouble(u -> u.threshold));
        for (final PantherUnlock u : order) rows.add(new UnlockRow(u.percent() + "%", u.displayName(),
                u.passive() ? tr("serum_mastery.passive") : null, PantherMastery.unlocked(player, u)));
        // The body's three live numbers ride as a fact.
        final int claw = Math.round(PantherMastery.claw(player));
        final int taken = Math.round(PantherMastery.damageTaken(player) * 100f);
        final int weave = Math.round(PantherMastery.absorbShare(player) * 100f);
        return new Track(tr("panther_mastery"), m, PantherHud::ring,
                List.of(next == null ? tr("panther_mastery.mastered") : tr("serum_mastery.next",
                        next.displayName(), next.percent()),
                        fact("panther_body", tr("panther_mastery.body", claw, taken, weave))),
                tr("mastery_brief.panther"), rows);
    }

    private static Track serumTrack(final Player player) {
        final float m = SerumMastery.level(player);
        final SerumUnlock next = SerumUnlock.next(m);
        final List<UnlockRow> rows = new ArrayList<>();
        // Abilities with no mastery unlock are listed first, as always available once learned.
        for (final GemAbility a : AbilityBook.order(AbilityBook.Page.SERUM))
            if (SerumUnlock.of(a) == null) rows.add(gated(AbilityBook.Page.SERUM, a, tr("unlock.gate.always")));
        for (final SerumUnlock u : SerumUnlock.values()) rows.add(new UnlockRow(u.percent() + "%",
                u.displayName(), u.passive() ? tr("serum_mastery.passive") : null, SerumMastery.unlocked(player, u)));
        return new Track(tr("serum_mastery"), m, SerumMasteryClient::ring,
                List.of(next == null ? tr("serum_mastery.mastered") : tr("serum_mastery.next",
                        next.displayName(), next.percent())),
                tr("mastery_brief.serum"), rows);
    }

    private static Track gammaTrack(final Player player) {
        final float m = GammaMastery.level(player);
        final GammaUnlock next = GammaUnlock.next(m);
        final List<UnlockRow> rows = new ArrayList<>();
        for (final GemAbility a : AbilityBook.order(AbilityBook.Page.GAMMA))
            if (GammaUnlock.of(a) == null) rows.add(gated(AbilityBook.Page.GAMMA, a, tr("unlock.gate.always")));
        for (final GammaUnlock u : GammaUnlock.values()) rows.add(new UnlockRow(u.percent() + "%",
                u.displayName(), u.passive() ? tr("serum_mastery.passive") : null, GammaMastery.unlocked(player, u)));
        // The form's duration in minutes and its cooldown in seconds ride as a fact.
        final int form = GammaMastery.formTicks(player) / 1200;
        final int cd = GammaMastery.cooldownTicks(player) / 20;
        return new Track(tr("gamma_mastery"), m, GammaMasteryClient::ring,
                List.of(next == null ? tr("gamma_mastery.mastered") : tr("gamma_mastery.next",
                                next.displayName(), next.percent()),
                        fact("gamma_time", tr("gamma_mastery.time", form, cd))),
                tr("mastery_brief.gamma"), rows);
    }

    private static Track weaponTrack(final AbilityBook.Page page, final Player player) {
        final Weapon weapon = weaponOf(page);
        final float m = WeaponMastery.level(player, weapon);
        final WeaponUnlock next = WeaponUnlock.next(weapon, m);
        final String id = weapon.name().toLowerCase(Locale.ROOT);
        final List<UnlockRow> rows = new ArrayList<>();
        for (final GemAbility a : AbilityBook.order(page))
            if (WeaponUnlock.of(weapon, a) == null) rows.add(gated(page, a, tr("unlock.gate." + id)));
        for (final WeaponUnlock u : WeaponUnlock.of(weapon)) rows.add(new UnlockRow(u.percent() + "%",
                u.displayName(), u.passive() ? tr("weapon_mastery.passive") : null, WeaponMastery.unlocked(player, u)));
        return new Track(Component.translatable(WeaponMastery.nameKey(weapon)), m,
                WeaponMasteryClient::ring,
                List.of(next == null ? tr("weapon_mastery.mastered") : tr("serum_mastery.next",
                                next.displayName(), next.percent()),
                        // The lightning mode's current duration, in minutes.
                        fact("weapon_lightning", tr("minutes",
                                Math.round(LightningMode.duration(player) / 1200f)))),
                tr("mastery_brief." + id), rows);
    }

    /** A stone's best XP in the player's inventory -- loose or in a gauntlet;
     *  -1 when the player has none. */
    private static int bestStoneXp(final Player player, final GemType type) {
        int best = -1;
        final Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            // A loose stone reads its own XP. A gauntlet holding the stone reads it through
            // Mastery, so a stone in either place counts.
            if (StoneXp.typeOf(s) == type) best = Math.max(best, StoneXp.get(s, null));
            else if (s.has(ModComponents.GEM_SLOTS.get()) && GauntletData.hasGem(s, type))
                best = Math.max(best, Mastery.xp(s, type, player));
        }
        return best;
    }

    /** A stone's mastery page: its XP, the next unlock, and the ladder. */
    private static Track stoneTrack(final AbilityBook.Page page, final Player player) {
        final GemType type = page.gem;
        final boolean on = Mastery.enabled(player);
        final int max = 6000;
        // With mastery off the stone counts as full XP, so every ladder row reads earned and the
        // ring is full.
        final int xp = on ? bestStoneXp(player, type) : max;
        final List<Component> status;
        if (!on) status = List.of(tr("stone_mastery.off"));
        else if (xp < 0) status = List.of(tr("stone_mastery.none"));
        else {
            final var next = MasteryTrack.next(type, xp);
            status = List.of(fact("stone_xp", Component.literal(xp + " / " + max)),
                    next == null ? tr("stone_mastery.mastered")
                    : tr("stone_mastery.next", next.displayName(), next.xp()));
        }
        final List<UnlockRow> rows = new ArrayList<>();
        final Set<GemAbility> onTrack = EnumSet.noneOf(GemAbility.class);
        for (final var u : MasteryTrack.track(type)) {
            if (u.ability() != null) onTrack.add(u.ability());
            rows.add(new UnlockRow(String.valueOf(u.xp()), u.displayName(),
                    u.isPassive() ? tr("weapon_mastery.passive") : null, !on || xp >= u.xp()));
        }
        // The page's abilities not on the track are listed too, gated on the
        // other stone they need, if any.
        for (final GemAbility a : AbilityBook.order(page)) {
            if (onTrack.contains(a)) continue;
            final GemType other = a.requires() != null && a.requires() != type ? a.requires() : null;
            rows.add(gated(page, a, other != null ? tr("unlock.gate.with", stoneName(other))
                    : tr("unlock.gate.always")));
        }
        // Clamped at 0 so the "no stone" value of -1 shows an empty ring, not a negative one.
        return new Track(tr("stone_mastery"), (float) Math.max(0, xp) / max,
                (g, cx, cy, r, f) -> stoneRing(g, cx, cy, r, f, type.shownColor()),
                status, tr("mastery_brief.stone"), rows);
    }

    /** The gauntlet's mastery page, read from the gauntlet in the inventory
     *  holding the most stones. */
    private static Track gauntletTrack(final Player player) {
        ItemStack best = ItemStack.EMPTY;
        int most = -1;
        final Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack s = inv.getItem(i);
            // Only gauntlets count. Among equal stone counts the first in inventory order wins.
            if (!(s.getItem() instanceof GauntletItem)) continue;
            int n = 0;
            for (final GemType t : GemType.values()) if (GauntletData.hasGem(s, t)) n++;
            if (n > most) { most = n; best = s; }
        }
        final boolean on = Mastery.enabled(player);
        final int max = 6000;
        // Progress sums each socketed stone's share of its full XP.
        float sum = 0f;
        final List<Component> status = new ArrayList<>();
        if (best.isEmpty()) status.add(tr("gauntlet_mastery.none"));
        else {
            for (final GemType t : GemType.values())
                if (GauntletData.hasGem(best, t)) sum += (float) (on ? Mastery.xp(best, t, player) : max) / max;
            // most stays -1 only when no gauntlet was found, a case that is already handled above;
            // the max keeps the count from reading negative.
            status.add(tr("gauntlet_mastery.set", Math.max(0, most), GemType.COUNT));
            if (Mastery.fullyMastered(best)) status.add(tr("gauntlet_mastery.mind"));
        }
        final List<UnlockRow> rows = new ArrayList<>();
        for (final GemAbility a : AbilityBook.order(AbilityBook.Page.GAUNTLET)) {
            // The copter's attack moves are gated on attack mode, its basic attack on piloting,
            // and everything else on a full set of six.
            final String gate = a == GemAbility.COPTER_MISSILES || a == GemAbility.COPTER_BABY
                    ? "attack_mode"
                    : a == GemAbility.COPTER_ATTACK ? "piloting" : "six";
            rows.add(gated(AbilityBook.Page.GAUNTLET, a, tr("unlock.gate." + gate)));
        }
        rows.add(new UnlockRow(String.valueOf(max), tr("gauntlet_mastery.mind_row"),
                tr("gauntlet_mastery.mind_tag"), !best.isEmpty() && Mastery.fullyMastered(best)));
        return new Track(tr("gauntlet_mastery"), Math.min(1f, sum / GemType.COUNT),
                (g, cx, cy, r, f) -> stoneRing(g, cx, cy, r, f, 0xC48CFF), status,
                tr("mastery_brief.gauntlet"), rows);
    }

    private static Track riderTrack(final Player player) {
        return riderStoryTrack(player);
    }

    /** The Rider's ladder: the moves, the passives and the final tier, in the
     *  order of the mastery that earns them. */
    private static Track riderStoryTrack(final Player player) {
        final float mastery = RiderMastery.mastery(player);
        // Rows marked last sort after all others.
        record Row(float at, UnlockRow row, Component next, boolean last) {}
        final List<Row> rows = new ArrayList<>();
        for (final GemAbility a : RiderMastery.ORDER) {
            final float step = RiderUnlocks.storyStep(a);
            final int pct = Math.round(step * 100f);
            final boolean got = !RiderMastery.locked(player, a);
            rows.add(new Row(step, new UnlockRow(pct + "%", a.displayName(), null, got),
                    tr("rider_mastery.next_passive", a.displayName(), pct), RiderMastery.ownStep(a)));
        }
        for (final RiderPassives.Entry pe : RiderPassives.book()) {
            final int pct = Math.round(pe.mastery() * 100f);
            // The projectile ward grows over a range of mastery, so its label
            // names the range.
            final String label = pe.id().equals("projectile_ward")
                    ? pct + "-" + Math.round(
                            (float) PassiveConfig.get(PassiveConfig.WARD_FULL_MASTERY) * 100f) + "%"
                    : pct + "%";
            final Component name = tr("rider_passive." + pe.id());
            // The 1e-4 slack keeps a float mastery that has just reached a threshold from reading
            // one short. Creative players have every passive.
            final boolean got = player.isCreative() || mastery + 1e-4f >= pe.mastery();
            rows.add(new Row(pe.mastery(), new UnlockRow(label, name,
                    tr(pe.id().startsWith("hellfire_") ? "rider_mastery.manifest_form"
                            : "rider_mastery.passive_flame"), got),
                    tr("rider_mastery.next_passive", name, pct), false));
        }
        final Component name = tr("rider_mastery.t5");
        final boolean got = RiderMastery.powerTier(player) >= Rider.MAX_TIER;
        rows.add(new Row(1f, new UnlockRow("100%", name,
                tr("rider_mastery.passive"), got), tr("rider_mastery.next_passive", name, 100), false));
        // Rows flagged last go after all others; within each group they sort by mastery threshold.
        // List.sort is stable, so equal thresholds keep their insertion order.
        rows.sort((x, y) -> x.last() != y.last() ? Boolean.compare(x.last(), y.last())
                : Float.compare(x.at(), y.at()));
        final List<UnlockRow> out = new ArrayList<>();
        Row next = null;
        for (final Row r : rows) {
            out.add(r.row());
            // The next to earn is the first unearned row in ladder order.
            if (next == null && !r.row().got()) next = r;
        }
        final Component nextLine = next == null ? tr("rider_mastery.mastered_story") : next.next();
        final int pctNow = Math.round(mastery * 100f);
        final Component level = player.isCreative()
                ? tr("rider_mastery.level_creative", pctNow)
                : tr("rider_mastery.level", pctNow);
        return new Track(tr("rider_mastery"), mastery,
                (g, cx, cy, r, f) -> stoneRing(g, cx, cy, r, f, 0xFF6A1A),
                List.of(
                        fact("rider_mastery_story", level),
                        fact("rider_points", tr("rider_mastery.points",
                                Math.round(RiderUnlocks.storyXp(player)),
                                Math.round(10000f))),
                        nextLine),
                tr("mastery_brief.rider_story"), out);
    }

    /** The Quantum Belt's ladder: its level and XP, and the abilities each
     *  level unlocks. */
    private static Track quantumTrack(final Player player) {
        final float xp = QuantumMastery.xp(player);
        final int level = QuantumMastery.level(player);
        final int[] at = QuantumMastery.LEVELS;
        final List<UnlockRow> rows = new ArrayList<>();
        final List<GemAbility> order = AntManMastery.bookOrder();
        for (int l = 0; l < at.length; l++)
            for (final GemAbility a : order)
                if (AntManMastery.unlockLevel(a) == l)
                    rows.add(new UnlockRow(String.valueOf(at[l]), a.displayName(),
                            a.isPassive() ? tr("weapon_mastery.passive") : null, level >= l));
        UnlockRow next = null;
        // The next unlock is the first unearned row in level order.
        for (final var r : rows) if (!r.got()) { next = r; break; }
        // Progress is XP over 800. It is passed unclamped, and the ring and percentage clamp it
        // where drawn.
        return new Track(tr("quantum_mastery"), xp / 800f,
                (g, cx, cy, r, f) -> stoneRing(g, cx, cy, r, f, 0xE8504A),
                List.of(fact("quantum_level", tr("quantum_mastery.level", level, (int) xp, 800)),
                        next == null ? tr("quantum_mastery.mastered")
                                : tr("quantum_mastery.next", next.name(), next.at())),
                tr("mastery_brief.quantum"), rows);
    }

    /** The unlock ladder, split into pages that each hold at most
     *  {@link #UNLOCK_ROOM} pixels of rows at the small type. */
    static final int UNLOCK_WRAP = (int) (Math.min(126, 108) / SMALL);
    static final int UNLOCK_ROOM = 126;

    static List<List<UnlockRow>> unlockPages(final Font font, final List<UnlockRow> rows) {
        final List<List<UnlockRow>> pages = new ArrayList<>();
        List<UnlockRow> cur = new ArrayList<>();
        int used = 0;
        for (final UnlockRow r : rows) {
            // A row's height at the small type plus a 1 px gap. masteryPage adds the same 1 px
            // after each row, so the page split matches what is drawn.
            final int h = (int) Math.ceil(font.split(r.line(), UNLOCK_WRAP).size()
                    * font.lineHeight * SMALL) + 1;
            // A new page starts only once the current one holds a row, so a single row taller than
            // the room still gets a page of its own instead of looping.
            if (!cur.isEmpty() && used + h > UNLOCK_ROOM) { pages.add(cur); cur = new ArrayList<>(); used = 0; }
            cur.add(r);
            used += h;
        }
        // Always at least one page, even for an empty ladder, so the ladder slot count is never
        // zero.
        if (!cur.isEmpty() || pages.isEmpty()) pages.add(cur);
        return pages;
    }

    private void masteryPage(final GuiGraphics g, final Font font, final int which, final int px0, final int px1,
                             int y, final int foot) {
        // The track is rebuilt every frame, so the ring and ladder follow live mastery.
        final Track t = track(open);
        // Pages with no track never receive negative slots, so this only guards against the player
        // being gone.
        if (t == null) return;
        final int cx = (px0 + px1) / 2;
        final int w = px1 - px0;
        if (which == -1) {
            // The ring face: the title, the ring that fills with mastery, and
            // its percentage.
            centred(g, font, t.title(), cx, y, 0x3B2A1A);
            y += 14;
            final int r = 18;
            // Drawn twice, the second 2 px inside the first, to thicken the band.
            t.ring().draw(g, cx, y + r, r, t.frac());
            t.ring().draw(g, cx, y + r, r - 2, t.frac());
            // Clamped to 0–100 and floored. The 0.001 keeps values like 0.57, which is 56.99…
            // after multiplying, from reading one short.
            final String pct = (int) Math.floor(Math.max(0f, Math.min(1f, t.frac())) * 100f + 0.001f) + "%";
            g.drawString(font, pct, cx - font.width(pct) / 2, y + r - 4, 0x3B2A1A, false);
            // Skips past the ring's diameter plus a 6 px gap.
            y += 2 * r + 6;
            // The status lines and the note share the room below, fitted together.
            final List<Component> all = new ArrayList<>(t.status());
            all.add(t.brief());
            // The 3 px taken off the room is the gap wrap leaves before the note below.
            final float k = fitScale(font, all, w, foot - y - 3, 0);
            for (final Component s : t.status())
                y = wrap(g, font, s, px0, y, w, foot, 0x3B2A1A, k);
            wrap(g, font, t.brief(), px0, y + 3, w, foot, 0x7A6650, k);
            return;
        }
        final List<List<UnlockRow>> pages = unlockPages(font, t.rows());
        // Ladder slots count down from -2, so part 0 is slot -2, part 1 is slot -3; a part past
        // the ladder's current length (the ladder can shrink between frames) draws nothing.
        final int part = -which - 2;   // -2 is page 0, -3 page 1, ..
        if (part >= pages.size()) return;
        centred(g, font, pages.size() > 1 ? tr("unlocks.part", part + 1, pages.size())
                : tr("gamma_mastery.unlocks"), cx, y, 0x3B2A1A);
        y += 14;
        for (final UnlockRow row : pages.get(part))
            y = wrap(g, font, row.line(), px0, y, Math.min(w, (int) (UNLOCK_WRAP * SMALL)), foot,
                    row.got() ? 0x3B2A1A : 0xA8957A, SMALL) + 1;
    }

    /**
     * A mastery ring, drawn pixel by pixel from the distance to its centre and
     * filled clockwise from 12 o'clock. Full reads gold; otherwise the given
     * colour.
     */
    private static void stoneRing(final GuiGraphics g, final int cx, final int cy, final int r,
                                  final float frac, final int rgb) {
        // Treats 99.9 % and up as full so float sums that fall just short still read gold.
        final boolean full = frac >= 0.999f;
        final int on = full ? 0xFFFFD040 : 0xFF000000 | rgb;
        final float r0 = r - 1.6f;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                final float d = Mth.sqrt(dx * dx + dy * dy);
                // Only pixels in the band from r - 1.6 to r + 0.2 from the centre are drawn, a
                // ring about 2 px thick.
                if (d > r + 0.2f || d < r0) continue;
                // atan2(dx, -dy) is 0 straight up and grows clockwise in screen coordinates, where
                // y runs down. Right of centre reads a quarter turn.
                float a = (float) Math.atan2(dx, -dy);          // 0 at 12 o'clock
                if (a < 0) a += (float) (Math.PI * 2);
                final float k = a / (float) (Math.PI * 2);
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, k <= frac ? on : 0xFF1A2228);
            }
        }
    }

    /** One ability's page: frame, icon, name, the fact lines and the description. */
    private void ability(final GuiGraphics g, final Font font, final int slot, final int side,
                         final int px0, final int px1, int y, final int foot) {
        final AbilityBook.Slot s = AbilityBook.SLOTS.get(slot);
        final GemAbility a = s.ability();
        final boolean known = QuestBookClient.slotKnown(slot);
        final int cx = (px0 + px1) / 2;

        // A combo of two stones names both above the icon.
        final GemType combo = s.page().gem != null && a.requires() != null
                && a.requires() != s.page().gem ? a.requires() : null;
        if (known && combo != null)
            centredFit(g, font, Component.translatable("abilitybook.melmelix.label.combo",
                    stoneName(s.page().gem), stoneName(combo)), cx, y, px1 - px0, 0x7A6650);
        // The Thanoscopter and its piloted modes are labelled above the icon.
        if (known && s.page() == AbilityBook.Page.GAUNTLET
                && (a == GemAbility.THANOSCOPTER || AbilityBook.COPTER_ABILITIES.contains(a))) {
            final boolean attack = a == GemAbility.COPTER_MISSILES || a == GemAbility.COPTER_BABY;
            centredFit(g, font, Component.translatable(attack
                    ? "abilitybook.melmelix.label.thanoscopter_attack"
                    : "abilitybook.melmelix.label.thanoscopter"), cx, y, px1 - px0, 0x7A6650);
        }
        y += 11;

        // The icon, framed in the ability's trim when learned, as a
        // silhouette when not.
        final int fx = cx - 18;
        if (known) {
            final int own = 0xFF000000 | trim(s.page(), a);
            if (combo != null) {
                // The other stone's colour, with the page's own along the top and left.
                g.fill(fx, y, fx + FRAME, y + FRAME, 0xFF000000 | combo.shownColor());
                // The page's own trim overwrites a 2 px band along the top and left and leaves the
                // combo stone's colour along the right and bottom.
                g.fill(fx, y, fx + FRAME - 2, y + 2, own);
                g.fill(fx, y, fx + 2, y + FRAME - 2, own);
            } else {
                g.fill(fx, y, fx + FRAME, y + FRAME, own);
            }
            g.fill(fx + 2, y + 2, fx + FRAME - 2, y + FRAME - 2, 0xFF141414);
            final ResourceLocation tex = shownIcon(s.page(), a);
            RenderSystem.enableBlend();
            g.blit(tex, fx + 2, y + 2, 0, 0, 32, 32, 32, 32);
            // Resets any tint a colour helper may have left, before blending is turned off.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        } else {
            g.fill(fx, y, fx + FRAME, y + FRAME, 0xFF5A4A38);
            g.fill(fx + 2, y + 2, fx + FRAME - 2, y + FRAME - 2, 0xFFC9B892);
            // The silhouette uses the plain icon, not the gauntlet-coloured one, since it draws in
            // flat colours anyway.
            silhouetteTex(g, icon(a), fx + 2, y + 2, 32);
        }
        y += FRAME + 4;

        if (!known) {
            centred(g, font, Component.literal("???"), cx, y, 0x3B2A1A);
            centred(g, font, Component.translatable("abilitybook.melmelix.locked"), cx, y + 12, 0x7A6650);
            return;
        }
        centredFit(g, font, a.displayName(), cx, y, px1 - px0, 0x3B2A1A);
        y += 12;
        final int w = px1 - px0;
        // The facts, heading and description are fitted together into the
        // room left, so they shrink alike.
        final List<Component> facts = new ArrayList<>();
        facts.add(fact("duration", pageFact(a, "duration", duration(a))));
        facts.add(fact("cooldown", pageFact(a, "cooldown", cooldown(a))));
        facts.add(fact("type", pageFact(a, "type", type(a))));
        // A Rider move gated on mastery says at what mastery it opens.
        if (s.page() == AbilityBook.Page.RIDER && RiderMastery.step(a) > 0f) {
            final Player me = Minecraft.getInstance().player;
            if (me != null) {
                final int pct = Math.round(RiderUnlocks.storyStep(a) * 100f);
                final boolean open = !RiderMastery.locked(me, a);
                facts.add(fact("rider_unlock", tr(open ? "rider_unlock.story_open"
                        : "rider_unlock.story_locked", pct)));
            }
        }
        // On a suit page after Mark 1, the Halo and Life Support name the
        // tier that suit's default design gives them.
        if ((a == GemAbility.HALO_HUD || a == GemAbility.LIFE_SUPPORT)
                && AbilityBook.SUITS.contains(s.page()) && s.page() != AbilityBook.Page.MARK1) {
            // This assumes MARK2 … MARK7 sit on consecutive ordinals, so MARK3 gives 3 and MARK7
            // gives 7.
            final int mark = s.page().ordinal() - AbilityBook.Page.MARK2.ordinal() + 2;
            final Passive passive = a == GemAbility.HALO_HUD ? Passive.HALO_HUD
                    : Passive.LIFE_SUPPORT;
            final int tier = DefaultDesigns.of(mark).passive(passive);
            // Tier 0 means that suit's design gives the passive none, so no fact line is added.
            if (tier > 0) facts.add(fact("tier", Component.translatable(
                    "suit.melmelix.passive." + passive.id() + ".tier." + tier)));
        }
        final Component heading = Component.translatable("abilitybook.melmelix.fact.description")
                .withStyle(ChatFormatting.BOLD);
        // The short description where one is written, the full one otherwise.
        final Component desc = Component.translatable(I18n.exists(key(a, "short")) ? key(a, "short") : key(a, "desc"));
        final List<Component> all = new ArrayList<>(facts);
        all.add(heading);
        all.add(desc);
        // The fitting width is 3 px narrower to match the width scrollText wraps the description
        // at.
        final float k = fitScale(font, all, w - 3, foot - y - 1, 0);
        for (final Component f : facts)
            y = wrap(g, font, f, px0, y, w, foot, 0x3B2A1A, k);
        y = wrap(g, font, heading, px0, y + 1, w, foot, 0x3B2A1A, k);
        // The description is scrolled, not clipped.
        scrollText(g, font, desc, side, px0, y, w, foot, 0x7A6650, k);
    }

    /**
     * A long paragraph in a scrollable block below {@code y}, at the small
     * type: wrapped, clipped to the box, turned by the mouse wheel and shown
     * with a thin scroll bar. Records its box so the wheel can find it.
     */
    private void scrollText(final GuiGraphics g, final Font font, final Component text, final int side,
                            final int x, final int y, final int width, final int foot, final int color) {
        scrollText(g, font, text, side, x, y, width, foot, color, SMALL);
    }

    private void scrollText(final GuiGraphics g, final Font font, final Component text, final int side,
                            final int x, final int y, final int width, final int foot, final int color,
                            final float scale) {
        // The wrap width leaves 3 px for the scroll bar and is divided by the scale. For example,
        // 108 px at 0.75 gives 140 source pixels.
        final List<FormattedCharSequence> lines =
                font.split(text, (int) ((width - 3) / scale));
        final float lh = font.lineHeight * scale;
        // A box whose top is already at or below the foot has no room. Its scroll state is still
        // recorded, but nothing is drawn.
        final int h = Math.max(0, foot - y);
        // The content height is rounded up. For example, 10 lines of 9 px at 0.75 make 67.5, so 68
        // px.
        final int content = (int) Math.ceil(lines.size() * lh);
        final int over = Math.max(0, content - h);
        // The stored scroll is re-clamped every frame, so a shorter text or a taller box never
        // leaves it past the end.
        descScroll[side] = Math.max(0, Math.min(descScroll[side], over));
        // Recorded before drawing so the wheel handler can hit-test this frame's box.
        descBox[side] = new int[] {x, y, width, h};
        descOver[side] = over;
        if (over > 0) AbilityBookView.tooLong(text, "scrolls");
        if (h <= 0) return;

        // The scissor is in screen pixels, set before the pose is scaled, so it clips to the
        // unscaled box.
        g.enableScissor(x, y, x + width, foot);
        g.pose().pushPose();
        // Only the lines are shifted by the scroll; the box and bar stay put.
        g.pose().translate(x, y - descScroll[side], 0);
        g.pose().scale(scale, scale, 1f);
        for (int i = 0; i < lines.size(); i++)
            g.drawString(font, lines.get(i), 0, i * font.lineHeight, color, false);
        g.pose().popPose();
        g.disableScissor();

        if (over > 0) {
            // The thumb is as much of the track as the box shows of the text, but never under 6
            // px. For example, h 60 and content 120 give a 30 px thumb.
            final int bar = Math.max(6, h * h / content);
            // The thumb travels h - bar in proportion to the scroll, so at full scroll its bottom
            // meets the foot.
            final int at = y + (int) ((h - bar) * (descScroll[side] / over));
            g.fill(x + width - 1, y, x + width, foot, 0x40A8957A);
            g.fill(x + width - 1, at, x + width, at + bar, 0xC07A6650);
        }
    }

    /** A fact line: the label in bold, then the value in plain style. */
    private static Component fact(final String key, final Component value) {
        // RESET after the label, so the bold does not carry into the space or the value.
        return Component.translatable("abilitybook.melmelix.fact." + key)
                .withStyle(ChatFormatting.BOLD)
                .append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                .append(value.copy().withStyle(ChatFormatting.RESET));
    }

    /** The translation key of one of an ability's texts. */
    private static String key(final GemAbility a, final String what) {
        return "abilitybook.melmelix.ability." + a.id() + "." + what;
    }

    /** The fact's {@code _short} form where one is written, the full value otherwise. */
    private static Component pageFact(final GemAbility a, final String what, final Component full) {
        return I18n.exists(key(a, what + "_short")) ? Component.translatable(key(a, what + "_short")) : full;
    }

    /** A span of ticks: whole minutes where it is a whole number of them,
     *  else seconds to one decimal. */
    private static Component seconds(final int ticks) {
        final float s = ticks / 20f;
        // Whole minutes only from 60 s up. For example, 1200 ticks give "1" minute, 1800 ticks
        // give "90" seconds and 30 ticks give "1.5" seconds.
        if (s >= 60f && s % 60f == 0f)
            return Component.translatable("abilitybook.melmelix.minutes", (int) (s / 60f));
        // Whole seconds drop the ".0"; anything else is rounded to one decimal.
        final String n = s == (int) s ? String.valueOf((int) s)
                : String.valueOf(Math.round(s * 10f) / 10f);
        return Component.translatable("abilitybook.melmelix.seconds", n);
    }

    /** How long the ability lasts: its own text, or one from its declared model. */
    static Component duration(final GemAbility a) {
        if (I18n.exists(key(a, "duration"))) return Component.translatable(key(a, "duration"));
        if (a.isHold())
            return a.maxHoldTicks() > 0
                    ? Component.translatable("abilitybook.melmelix.up_to", seconds(a.maxHoldTicks()))
                    : Component.translatable("abilitybook.melmelix.duration.held");
        return Component.translatable(a.isToggle() ? "abilitybook.melmelix.duration.toggled"
                : "abilitybook.melmelix.duration.instant");
    }

    /** The cooldown -- "None" for toggles and abilities without one. */
    static Component cooldown(final GemAbility a) {
        if (I18n.exists(key(a, "cooldown"))) return Component.translatable(key(a, "cooldown"));
        // A toggle always reads "None", whatever its cooldown ticks.
        return !a.isToggle() && a.cooldownTicks() > 0
                ? seconds(a.cooldownTicks())
                : Component.translatable("abilitybook.melmelix.none");
    }

    /** The kind of use an ability takes, noting a scroll-wheel choice. */
    static Component type(final GemAbility a) {
        if (I18n.exists(key(a, "type"))) return Component.translatable(key(a, "type"));
        final String t = switch (a) {
            case FLIGHT -> "travel";
            default -> a.isPassive() ? "passive"
                    : a.isToggle() ? "toggle"
                    : a.isHold() ? (a.maxHoldTicks() > 0 ? "timed_hold" : "hold")
                    : "press";
        };
        final Component base = Component.translatable("abilitybook.melmelix.type." + t);
        // Copied before appending so the shared translatable is not changed.
        return a.scrolls() ? base.copy().append(Component.translatable("abilitybook.melmelix.type.wheel")) : base;
    }

    // ---- input --------------------------------------------------------------

    private static void sound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /**
     * Handle a click at {@code mx}/{@code my}, with {@code x0}/{@code y0} the
     * book's origin; {@code true} if the book's own pages consumed it.
     */
    boolean click(final int x0, final int y0, final int mx, final int my) {
        if (essentials.isOpen()) return essentials.click(x0, y0, mx, my);
        // The essentials grid takes clicks only on the home page, and ahead of the power cells.
        if (open == null && !hub && essentials.clickGrid(x0, y0, mx, my)) return true;
        if (open == null && hub) {
            if (in(mx, my, x0 + 14, y0 + 12, 12, 10)) {
                hub = false;
                sound();
                return true;
            }
            for (int i = 0; i < AbilityBook.SUITS.size(); i++) {
                final AbilityBook.Page suit = AbilityBook.SUITS.get(i);
                // A locked suit's cell ignores clicks, though it still shows its tooltip.
                if (in(mx, my, suitX(x0, i), suitY(y0, i), FRAME, FRAME) && QuestBookClient.pageKnown(suit)) {
                    open = suit;
                    spread = 0;
                    descScroll[0] = descScroll[1] = 0;
                    sound();
                    return true;
                }
            }
            return false;
        }
        if (open == null) {
            final AbilityBook.Page[] pages = AbilityBook.Page.shown();
            for (int i = 0; i < pages.length; i++) {
                // Only known pages open. The suit hub opens the sub-grid instead of a page.
                if (in(mx, my, cellX(x0, i), cellY(y0, i), CELL - 1, CELL - 1) && known(pages[i])) {
                    if (pages[i].suitHub()) hub = true;
                    else { open = pages[i]; spread = 0; descScroll[0] = descScroll[1] = 0; }
                    sound();
                    return true;
                }
            }
            return false;
        }
        // The hub flag is left set while a suit is open, so backing out of a suit returns to the
        // sub-grid, not the home grid.
        if (in(mx, my, x0 + 14, y0 + 12, 12, 10)) {
            open = null;
            sound();
            return true;
        }
        final int n = shownSlots(open).size();
        // These hit boxes are the same ones renderPage draws the arrows in, and they must move
        // together with them.
        if (spread > 0 && in(mx, my, x0 + 14, y0 + 176 - 10, 14, 10))
            return flip(-1, n);
        if (spread + 2 < n && in(mx, my, x0 + 264 - 14, y0 + 176 - 10, 14, 10))
            return flip(1, n);
        return false;
    }

    private boolean flip(final int dir, final int n) {
        // Steps two slots at a time, so spread stays even. A step before the first slot or past
        // the last is refused and leaves the view unchanged.
        final int to = spread + dir * 2;
        if (to < 0 || to >= n) return false;
        spread = to;
        // A new spread starts unscrolled.
        descScroll[0] = descScroll[1] = 0;     // a new spread starts unscrolled
        sound();
        return true;
    }

    private List<Integer> shownSlots(final AbilityBook.Page page) {
        final List<Integer> slots = AbilityBook.slots(page);
        // With no player the track is null, so only the page's own slots show.
        final Track t = track(page);
        if (t == null) return slots;
        // The mastery slots lead the spread: the ring face (-1) first, then
        // one page per part of the unlock ladder (-2, -3, ...).
        final int parts = unlockPages(Minecraft.getInstance().font, t.rows()).size();
        // Room for the ring face, every ladder part and the page's own slots, so the list never
        // grows.
        final List<Integer> out = new ArrayList<>(slots.size() + 1 + parts);
        // The mastery slots come out as -1, -2, ... -(parts + 1). With a two-part ladder that is
        // -1, -2, -3, then the page's own slots, which are never negative, so the sign alone tells
        // a mastery page from an ability.
        for (int i = 0; i <= parts; i++) out.add(-1 - i);
        out.addAll(slots);
        return out;
    }

    /**
     * Scroll an overflowing paragraph under the mouse, or else turn the
     * spread; {@code true} if the book consumed the wheel.
     */
    boolean scroll(final int x0, final int y0, final double dy, final int mx, final int my) {
        if (essentials.isOpen()) return essentials.scroll(x0, y0, dy, mx, my);
        // On the home grid and the suit sub-grid the wheel is left to the caller. A zero delta is
        // ignored so it cannot turn a spread.
        if (open == null || dy == 0) return false;
        for (int side = 0; side < 2; side++) {
            final int[] b = descBox[side];
            // Only a box that actually overflows takes the wheel; elsewhere the wheel falls
            // through to turning the spread.
            if (b != null && descOver[side] > 0 && in(mx, my, b[0], b[1], b[2], b[3])) {
                descScroll[side] = Math.max(0, Math.min(descOver[side],
                        descScroll[side] - (float) dy * 9f * SMALL * 2));
                return true;
            }
        }
        // Elsewhere on the paper the wheel turns the spread; the cosmi rod's
        // single page has none to turn.
        return open != AbilityBook.Page.COSMI_ROD && flip(dy > 0 ? -1 : 1, shownSlots(open).size());
    }

    /**
     * Back out a level -- the essentials page, the open page, then the suit
     * sub-grid. Returns {@code true} if a level was taken, {@code false} when
     * already home.
     */
    boolean back() {
        if (essentials.isOpen()) { essentials.close(); return true; }
        // Only the open page closes here; the hub flag stays, so the next back leaves the
        // sub-grid.
        if (open != null) { open = null; return true; }
        if (hub) { hub = false; return true; }
        return false;
    }

    /** Whether the book is on its home page. */
    boolean atHome() {
        // The home page means no page open, no sub-grid and no essentials page.
        return open == null && !hub && !essentials.isOpen();
    }

    /** Passes a drag to the essentials page while it is open; {@code true} if consumed. */
    boolean drag(final int x0, final int y0, final double mx, final double my, final double adx, final double ady) {
        return essentials.isOpen() && essentials.drag(x0, y0, mx, my, adx, ady);
    }

    /** Passes a mouse release to the essentials page. */
    boolean release() {
        // The release is passed on whether or not the essentials page is open.
        return essentials.release();
    }
}
