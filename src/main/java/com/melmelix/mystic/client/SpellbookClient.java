package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.SubMenuClient;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.MysticSide;
import com.melmelix.mystic.Spellbook;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.spell.SpellCategories;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The spellbook's client-side input and animation state.
 *
 * <p>While the book is out, the arrow keys move the cursor and turn pages, Enter selects and
 * Backspace goes back (closing the book from the categories page). Every view change tells the
 * server which folio is showing ({@code Spellbook.Page}); the renderer reads the state kept here:
 * the open/close progress, the page turn and the cursor's kick.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SpellbookClient {

    // ——— The view: which list the cursor is in, and (for the spell page) which spell and tier.
    //
    // The folio sent to the server is derived from the view (see View.folio). These folios must
    // equal the server's SpellbookPages layout. The spell index is that spell's position in the
    // full registry, not in the listed categories.

    static final int CATEGORIES = 0;
    static final int SPELLS = 1;
    static final int SPELL = 2;

    /** Where the view is — stored structurally; the page it shows is {@link #folio()}. */
    record View(int mode, String cat, String spell, int tier, int cursor) {
        /** The folio number this view shows. */
        int folio() {
            List<SpellCategories.Category> cats = SpellCategories.listed();
            return switch (mode) {
                case CATEGORIES -> 2;
                // An unknown category is treated as index 0, so a stale id still yields a valid
                // folio rather than one below 4.
                case SPELLS -> 4 + 2 * Math.max(0, indexOf(cats, cat));
                default -> {
                    int index = 0;
                    List<SpellDef> all = SpellRegistry.all();
                    // No early break, so the last registry entry with a matching id wins. An
                    // unknown spell stays at index 0.
                    for (int i = 0; i < all.size(); i++)
                        if (all.get(i).id().equals(spell)) index = i;
                    // Spell pages start after the categories page (2) and one folio per listed
                    // category (4, 6, ...), counted in pairs. Each spell takes 8 folios, so up to
                    // four tiers at 2 folios each. With 3 listed categories, spell index 1 at tier
                    // 2 gives 6 + 6 + 8 + 2 = 22.
                    yield 6 + 2 * cats.size() + 8 * index + 2 * (tier - 1);
                }
            };
        }

        /** Whether another view shows the same spread, differing at most in the cursor. */
        boolean sameSpread(View o) {
            // Comparing with equals on cat and spell requires both to be non-null. Every view
            // built here uses "" rather than null.
            return o != null && mode == o.mode && cat.equals(o.cat) && spell.equals(o.spell) && tier == o.tier;
        }
    }

    /** The last folio of the whole book. */
    static int lastFolio() { return 6 + 2 * SpellCategories.listed().size() + 8 * SpellRegistry.all().size() + 6; }

    // ——— Bindings: arrows, Enter and Backspace, in their own category. Their conflict context
    //     is active only while the book is listening, and conflicts only with itself. ———
    private static final IKeyConflictContext WHILE_OUT =
            new IKeyConflictContext() {
                public boolean isActive() { return listening(); }
                // The context conflicts only with itself, so these keys can share arrows and Enter
                // with vanilla bindings without a conflict warning.
                public boolean conflicts(IKeyConflictContext other) { return this == other; }
            };

    public static final String KEY_CATEGORY = "key.categories.melmelix.spellbook";
    public static final KeyMapping KEY_UP = key("up", org.lwjgl.glfw.GLFW.GLFW_KEY_UP);
    public static final KeyMapping KEY_DOWN = key("down", org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN);
    public static final KeyMapping KEY_LEFT = key("left", org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT);
    public static final KeyMapping KEY_RIGHT = key("right", org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT);
    public static final KeyMapping KEY_SELECT = key("select", org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER);
    public static final KeyMapping KEY_BACK = key("back", org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE);
    private static final KeyMapping[] KEYS = { KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_SELECT, KEY_BACK };

    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.melmelix.spellbook_" + name, WHILE_OUT,
                InputConstants.Type.KEYSYM, code, KEY_CATEGORY);
    }

    /** The localized name of the key currently bound to {@code k}. */
    static String keyName(KeyMapping k) { return k.getTranslatedKeyMessage().getString(); }

    // ——— State ———

    /** Whether the book is out. */
    private static boolean out;
    /** Open/close animation progress, interpolated per frame. */
    private static float open, openO;

    /** Ticks for the open, close and (lone) page-turn animations. */
    static final int OPEN_TICKS = 16, CLOSE_TICKS = 9;
    static final int FLIP_TICKS = 8;

    /** Where the view is — see {@link View}. */
    private static View view = new View(CATEGORIES, "", "", 1, 0);

    /** The view turned away from; {@code null} means no page turn is running. */
    private static View flipFrom;
    /** +1 for a forward turn, −1 for a backward one. */
    private static int flipDir;
    private static float flip, flipO;
    /** Page-turn progress per tick; faster when a turn starts while another is still running. */
    private static float flipSpeed = 1 / 8f;
    /** The cursor's offset in fractional rows, decaying toward zero each tick. */
    private static float kick, kickO;
    /** Client tick counter. */
    static int age;
    /** The {@link #age} at which the current view was turned to. */
    private static int viewSince;

    /** The {@link #age} of the last key press or open/close. */
    static int lastKey;

    /** The last cursor rows on the categories page and the spell page. */
    private static int catRow, actionRow;
    /** Each category's spell-list row, remembered across visits. */
    private static final Map<String, Integer> SPELL_ROW = new HashMap<>();
    /** Each spell's last viewed tier. */
    private static final Map<String, Integer> TIER = new HashMap<>();

    private SpellbookClient() {}

    // — Read accessors for the renderer —

    static boolean out() { return out; }
    /**
     * The book stays visible while the close animation runs, until both open values reach 0.
     */
    static boolean visible() { return out || open > 0 || openO > 0; }
    static float open(float pt) { return Mth.lerp(pt, openO, open); }

    static View view() { return view; }
    static int viewSince() { return viewSince; }
    static View flipFrom() { return flipFrom; }
    static int flipDir() { return flipDir; }
    static float flip(float pt) { return Mth.lerp(pt, flipO, flip); }

    static float kick(float pt) { return Mth.lerp(pt, kickO, kick); }

    /** Are our keys live? Only while the book is out, no screen or sub-menu is open, and the
     *  player is not spectating. */
    static boolean listening() {
        Minecraft mc = Minecraft.getInstance();
        return out && mc.player != null && mc.screen == null && !mc.player.isSpectator()
                && !SubMenuClient.isOpen();
    }

    static SpellCategories.Category category(String id) {
        for (SpellCategories.Category c : SpellCategories.listed())
            if (c.id().equals(id)) return c;
        return null;
    }

    private static int indexOf(List<SpellCategories.Category> cats, String id) {
        for (int i = 0; i < cats.size(); i++) if (cats.get(i).id().equals(id)) return i;
        return -1;
    }

    /** A spell's full combo at a tier, or an empty array if none is defined. */
    static int[] fullCombo(String spell, int tier) {
        int[] c = SpellTiers.fullCombo(spell, tier);
        return c == null ? new int[0] : c;
    }

    /** The short combo at this tier if the player has unlocked it, else null. */
    static int[] shortCombo(Player p, String spell, int tier) {
        return Mystic.shortUnlocked(p, spell, tier)
                ? SpellTiers.shortCombo(spell, tier) : null;
    }

    /** The count needed to unlock the short combo; 0 where the tier has none. */
    static int shortComboNeeded(String spell, int tier) {
        return SpellTiers.shortCombo(spell, tier) == null ? 0 : SpellTiers.shortNeeded(spell, tier);
    }

    /** The combo the player casts at this tier ({@code Mystic.comboFor}), else the full combo. */
    static int[] combo(Player p, String spell, int tier) {
        // Tier 0 or below is treated as tier 1, for both the lookup and the fallback.
        int[] c = Mystic.comboFor(p, spell, Math.max(1, tier));
        return c == null ? fullCombo(spell, Math.max(1, tier)) : c;
    }

    // ——— The seam ———

    /** Take the book out or put it away; opening reports the current folio to the server. */
    static void set(boolean on) {
        if (on == out) return;
        out = on;
        lastKey = age;
        if (on) {
            // The view is checked before its folio is reported, so the server never receives a
            // folio for a removed category or spell.
            validate();
            flipFrom = null;
            // Opening starts with no page turn in progress, so the renderer does not show a turn
            // left over from before the book was put away.
            flip = flipO = 0;
            PacketDistributor.sendToServer(new Spellbook.Page(view.folio(), 0));
            sound(SoundEvents.BOOK_PAGE_TURN, 0.72f, 0.9f);
            sound(SoundEvents.ENCHANTMENT_TABLE_USE, 1.35f, 0.35f);
        } else sound(SoundEvents.BOOK_PUT, 0.9f, 0.9f);
    }

    /**
     * Reset a stale view before it is reported: a category or spell that no longer exists falls
     * back to the categories page at the remembered row.
     */
    private static void validate() {
        List<SpellCategories.Category> cats = SpellCategories.listed();
        // With no listed categories, only the empty categories view is valid. The remembered row
        // is left alone so it can be clamped once categories return.
        if (cats.isEmpty()) { view = new View(CATEGORIES, "", "", 1, 0); return; }
        catRow = Mth.clamp(catRow, 0, cats.size() - 1);
        switch (view.mode()) {
            case SPELLS -> {
                if (category(view.cat()) == null) view = new View(CATEGORIES, "", "", 1, catRow);
            }
            case SPELL -> {
                if (SpellRegistry.get(view.spell()) == null || category(view.cat()) == null)
                    view = new View(CATEGORIES, "", "", 1, catRow);
            }
            // The categories page is always rebuilt on the remembered row, discarding any cursor
            // the stored view had.
            default -> view = new View(CATEGORIES, "", "", 1, catRow);
        }
    }

    /**
     * Turn the page to {@code to} in direction {@code dir}, report the new folio to the server
     * and play the page sound.
     */
    private static void turnTo(View to, int dir) {
        // A turn started while another is still running goes faster.
        flipSpeed = flipFrom != null ? 1 / 5f : 1 / 8f;
        // The new turn restarts from progress 0 and records the view it leaves. A turn still
        // running is replaced, not queued, and only its faster speed carries over.
        flipFrom = view; viewSince = age; flipDir = dir; flipO = flip = 0;
        view = to;
        // The server is told the folio of the destination view. Turns to an identical folio are
        // still sent.
        PacketDistributor.sendToServer(new Spellbook.Page(to.folio(), dir));
        Minecraft mc = Minecraft.getInstance();
        // Randomized pitch, a little lower for backward turns.
        float pitch = 0.92f + (mc.player == null ? 0 : mc.player.getRandom().nextFloat() * 0.22f);
        sound(SoundEvents.BOOK_PAGE_TURN, dir > 0 ? pitch : pitch - 0.08f, 1f);
    }

    /** Move the cursor by {@code by}, wrapping around {@code rows}. */
    private static void moveCursor(int rows, int by) {
        // An empty list has no row to move to, so the cursor stays put and no sound plays.
        if (rows <= 0) return;
        // floorMod keeps the result in 0..rows-1 for negative moves. Up from row 0 of 5 rows lands
        // on row 4.
        int c = Math.floorMod(view.cursor() + by, rows);
        if (c != view.cursor()) {
            view = new View(view.mode(), view.cat(), view.spell(), view.tier(), c);
            // The painted cursor starts offset in the direction of the move.
            kick = 0.5f * by;
            sound(SoundEvents.BOOK_PAGE_TURN, 1.75f, 0.22f);
        }
    }

    /** Feedback for a key that does nothing here. */
    private static void refuse() {
        kick = 1f;
        sound(SoundEvents.BOOK_PUT, 0.6f, 0.35f);
    }

    /** The spell list of {@code c}, with its remembered cursor row. */
    private static View spellsView(SpellCategories.Category c) {
        int n = SpellCategories.spells(c).size();
        return new View(SPELLS, c.id(), "", 1,
                Mth.clamp(SPELL_ROW.getOrDefault(c.id(), 0), 0, Math.max(0, n - 1)));
    }

    private static void press(KeyMapping k, LocalPlayer p) {
        lastKey = age;
        List<SpellCategories.Category> cats = SpellCategories.listed();
        switch (view.mode()) {
            case CATEGORIES -> {
                if (k == KEY_UP || k == KEY_DOWN) {
                    moveCursor(cats.size(), k == KEY_UP ? -1 : 1);
                    catRow = view.cursor();
                } else if (k == KEY_SELECT || k == KEY_RIGHT) {
                    if (cats.isEmpty()) { refuse(); return; }
                    // The cursor is clamped before indexing, in case the listed categories shrank
                    // while the book was out.
                    catRow = Mth.clamp(view.cursor(), 0, cats.size() - 1);
                    turnTo(spellsView(cats.get(catRow)), 1);
                } else if (k == KEY_BACK) dismiss();
                else refuse();
            }
            case SPELLS -> {
                SpellCategories.Category c = category(view.cat());
                // The category vanished while this page was showing, so the view falls back
                // instead of acting on the key.
                if (c == null) { validate(); return; }
                List<SpellDef> spells = SpellCategories.spells(c);
                if (k == KEY_UP || k == KEY_DOWN) {
                    moveCursor(spells.size(), k == KEY_UP ? -1 : 1);
                    SPELL_ROW.put(c.id(), view.cursor());
                } else if (k == KEY_SELECT) {
                    if (spells.isEmpty()) { refuse(); return; }
                    SpellDef d = spells.get(Mth.clamp(view.cursor(), 0, spells.size() - 1));
                    SPELL_ROW.put(c.id(), view.cursor());
                    // Open at the last viewed tier, else the player's current tier (at least 1),
                    // and on the remembered action row if it is enabled there.
                    int tier = TIER.getOrDefault(d.id(),
                            Math.max(1, Mystic.tier(p, d.id())));
                    // A remembered tier can exceed the spell's current maximum, so it is clamped
                    // into 1..max.
                    tier = Mth.clamp(tier, 1, SpellTiers.max(d.id()));
                    turnTo(new View(SPELL, c.id(), d.id(), tier, firstAction(p, d.id(), tier, actionRow)), 1);
                } else if (k == KEY_BACK) {
                    // Back to the categories, on this category's row.
                    catRow = Math.max(0, indexOf(cats, c.id()));
                    turnTo(new View(CATEGORIES, "", "", 1, catRow), -1);
                }
                else {
                    // Left/right turn to the neighbouring category's spell list.
                    int i = indexOf(cats, c.id()) + (k == KEY_LEFT ? -1 : 1);
                    if (i >= 0 && i < cats.size()) {
                        catRow = i;
                        turnTo(spellsView(cats.get(i)), k == KEY_LEFT ? -1 : 1);
                    } else refuse();
                }
            }
            default -> {
                SpellDef d = SpellRegistry.get(view.spell());
                if (d == null) { validate(); return; }
                List<SpellbookPages.Action> actions = SpellbookPages.actions(p, d.id(), view.tier());
                if (k == KEY_UP || k == KEY_DOWN) {
                    moveCursor(actions.size(), k == KEY_UP ? -1 : 1);
                    actionRow = view.cursor();
                } else if (k == KEY_LEFT || k == KEY_RIGHT) {
                    int t = view.tier() + (k == KEY_LEFT ? -1 : 1);
                    if (t >= 1 && t <= SpellTiers.max(d.id())) {
                        TIER.put(d.id(), t);
                        turnTo(new View(SPELL, view.cat(), d.id(), t, view.cursor()),
                                k == KEY_LEFT ? -1 : 1);
                    }
                    else refuse();
                } else if (k == KEY_BACK) {
                    SpellCategories.Category c = category(view.cat());
                    // If the stored category is gone, back goes to the spell's own category. This
                    // relies on SpellCategories.of returning a non-null category.
                    if (c == null) c = SpellCategories.of(d);
                    turnTo(spellsView(c), -1);
                } else {
                    // With an empty list, clamp gives 0, and the isEmpty test is checked before
                    // get is reached.
                    int i = Mth.clamp(view.cursor(), 0, actions.size() - 1);
                    if (actions.isEmpty() || !actions.get(i).enabled()) { refuse(); return; }
                    act(p, d, view.tier(), actions.get(i).kind());
                }
            }
        }
    }

    /** The row a freshly opened spell page starts on: the preferred row if it is enabled there,
     *  else the first enabled one, else 0. */
    private static int firstAction(LocalPlayer p, String spell, int tier, int preferred) {
        List<SpellbookPages.Action> actions = SpellbookPages.actions(p, spell, tier);
        if (preferred >= 0 && preferred < actions.size() && actions.get(preferred).enabled()) return preferred;
        for (int i = 0; i < actions.size(); i++) if (actions.get(i).enabled()) return i;
        // If no row is enabled, the page starts on row 0 anyway, and pressing select there
        // refuses.
        return 0;
    }

    /** Perform the selected action on the spell page. */
    private static void act(LocalPlayer p, SpellDef d, int tier, SpellbookPages.ActionKind kind) {
        String key = SpellTiers.key(d.id(), tier);
        switch (kind) {
            case PRACTICE -> {
                if (key.equals(MysticClient.practicing)) {
                    // Already practicing this: stop, and clear the local state right away.
                    PacketDistributor.sendToServer(new MysticPayloads.Practice(1, key));
                    // Local state is cleared before the server replies, so the page shows the stop
                    // at once. Starting waits for the server.
                    MysticClient.practicing = "";
                } else {
                    PacketDistributor.sendToServer(new MysticPayloads.Practice(0, key));
                }
            }
            case CAST_TIER -> selectTier(p, d.id(), tier);
            default -> MysticClient.pinned = d.id().equals(MysticClient.pinned) ? "" : d.id();
        }
        kick = -0.6f;
        sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.6f);
    }

    /** Choose the tier to cast this spell with, if the player knows it: sent to the server and
     *  applied to the local copy of the tiers right away. */
    static void selectTier(Player p, String spell, int tier) {
        if (p == null || !Mystic.knowsTier(p, spell, tier)) return;
        // tier is at least 1 here, so choose is never 0 and the removal branch cannot run.
        int choose = Math.max(1, tier);
        PacketDistributor.sendToServer(new MysticPayloads.TierSelect(spell, choose));
        // A copy is modified and then swapped in, so readers of the old map never see it change
        // mid-read.
        Map<String, Integer> tiers = new HashMap<>(Mystic.ClientView.tiers);
        if (choose == 0) tiers.remove(SpellTiers.chosenKey(SpellRegistry.canonical(spell)));
        else tiers.put(SpellTiers.chosenKey(SpellRegistry.canonical(spell)), choose);
        Mystic.ClientView.tiers = tiers;
    }

    /** Close the book: tell the server, then put it away locally. */
    private static void dismiss() {
        // The server is told first, then the book closes locally with its put-away sound.
        PacketDistributor.sendToServer(new Spellbook.Book(0));
        set(false);
    }

    /** A UI sound, muted by the book-sounds setting. */
    private static void sound(SoundEvent s, float pitch, float volume) {
        if (MysticConfig.get(MysticConfig.BOOK_SOUNDS))
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(s, pitch, volume));
    }

    // ——— Input and ticking ———

    /** Handle our keys before the game sees them, while the book is listening. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        // Keys are ignored while the book is put away, even during the closing animation.
        if (!out) return;
        KeyMapping hit = null;
        for (KeyMapping k : KEYS)
            if (k.matches(event.getKey(), event.getScanCode())) { hit = k; break; }
        // The binding test comes before listening(), so unrelated keys skip the Minecraft lookups
        // entirely.
        if (hit == null || !listening()) return;
        Minecraft mc = Minecraft.getInstance();
        // Swallow every other binding on this key: drain its clicks and release it, so it does
        // not act while the book has the key.
        for (KeyMapping k : mc.options.keyMappings) {
            if (!k.matches(event.getKey(), event.getScanCode())) continue;
            // Clicks are drained from every matching binding, ours included. Our own mappings act
            // only through press, never through queued clicks.
            while (k.consumeClick()) {}
            boolean ours = false;
            for (KeyMapping o : KEYS) ours |= o == k;
            // Foreign bindings sharing the key are released so held-key actions such as movement
            // stop. Our own stay down.
            if (!ours) k.setDown(false);
        }
        int action = event.getAction();
        // Only up/down auto-repeat while held.
        boolean repeatable = hit == KEY_UP || hit == KEY_DOWN;
        // Release events are ignored. Left, right, select and back fire once per physical press.
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS
                || (action == org.lwjgl.glfw.GLFW.GLFW_REPEAT && repeatable)) press(hit, mc.player);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        age++;
        var mc = Minecraft.getInstance();
        // With no player, the book is reset instantly with no animation. Age keeps counting.
        if (mc.player == null) { out = false; open = openO = 0; flipFrom = null; return; }
        // While paused, progress is frozen and the old values stay equal to the current ones, so
        // interpolation holds still.
        if (mc.isPaused()) return;

        openO = open;
        // The book opens over 16 ticks and closes over 9, clamped to 0..1.
        open = out ? Math.min(1, open + 1 / (float) OPEN_TICKS)
                : Math.max(0, open - 1 / (float) CLOSE_TICKS);

        flipO = flip;
        if (flipFrom != null) {
            flip += flipSpeed;
            // A finished turn clears flipFrom, which signals the renderer that no turn is running.
            // Both progress values reset so the next turn starts at 0.
            if (flip >= 1) { flip = flipO = 0; flipFrom = null; }
        }

        kickO = kick;
        kick *= 0.62f;
        // Tiny residual offsets are snapped to zero, so the decay ends instead of shrinking
        // forever.
        if (Math.abs(kick) < 0.004f) kick = 0;
    }

    /** On disconnect, reset the book without any animation or packets. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        out = false;
        open = openO = 0;
        flipFrom = null;
        // Logout resets the book directly rather than through set, so no sounds or packets are
        // sent while disconnecting.
        SpellbookHud.release();
    }

    /** Mod-bus wiring: the spellbook hook, the key bindings, the HUD layer. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // Common code opens and closes the book through this hook, run on the client thread.
            MysticSide.spellbook = on ->
                    Minecraft.getInstance().execute(() -> SpellbookClient.set(on));
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            for (KeyMapping k : KEYS) event.register(k);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerAboveAll(MelmeLixMod.id("mystic_spellbook"), new SpellbookHud());
        }
    }
}
