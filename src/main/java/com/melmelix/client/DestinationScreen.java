package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.PocketDimension;
import com.melmelix.bossfight.BossTest;
import com.melmelix.flashback.Flashback;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.network.BookmarkActionPayload;
import com.melmelix.network.BookmarksPayload;
import com.melmelix.power.SoulRealm;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.space.galaxy.GalaxyClientState;
import com.melmelix.story.ChapterProgress;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.travel.TravelMenus;
import com.melmelix.world.asgard.gen.Terrain;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shared destination picker: a dimension dropdown grouped by namespace, X/(Y)/Z boxes (all left
 * empty = no coordinates, the server decides), a confirm button, and optionally bookmarks kept by
 * the server.
 */
public abstract class DestinationScreen extends Screen {

    protected static final int PANEL_W = 240;
    protected static final int PANEL_H = 192;
    /** A screen with bookmarks is that much taller. */
    protected static final int PANEL_H_BOOKMARKS = PANEL_H + 24;

    private static final ResourceLocation ASGARD =
            ResourceLocation.fromNamespaceAndPath("melmelix", "asgard");
    /** Where the boxes jump to when Asgard is picked. */
    private static final int[] ASGARD_LANDING = {0, 105, Terrain.HZ - 24};

    /** Most bookmarks kept; Save is disabled beyond this. */
    private static final int MAX_BOOKMARKS = 32;

    private static final int ART_CY = 52;

    private static final int BAND_TOP = 92;
    private static final int CATEGORY_Y = BAND_TOP + 4;   // 96  "Minecraft  (1/3)"
    private static final int DROP_Y = BAND_TOP + 14;      // 106 the dimension dropdown
    private static final int LABEL_Y = BAND_TOP + 39;     // 131 X  Y  Z
    private static final int BOX_Y = BAND_TOP + 49;       // 141 coordinate boxes
    private static final int BUTTONS_Y = BAND_TOP + 73;   // 165 confirm / cancel

    /** Bookmark buttons sit below the main row when (and only when) the screen has them to offer. */
    private static final int BOOKMARK_BUTTONS_Y = BUTTONS_Y + 24;

    /** Last bookmarks the server sent, per bookmark kind &mdash; so a reopened screen shows them at once. */
    private static final Map<Integer, List<BookmarksPayload.Entry>> CACHE = new HashMap<>();

    private final List<ResourceKey<Level>> dimensions;
    /** Namespace to ids, in the order the tabs are cycled through. */
    private final Map<String, List<ResourceKey<Level>>> byCategory = new LinkedHashMap<>();
    private final List<String> categories = new ArrayList<>();
    /** "Minecraft (1/3)" and so on &mdash; computed once rather than on every frame. */
    private final List<String> categoryLabels = new ArrayList<>();
    private int category;

    /** The dropdown's current value; initialised to the dimension you stand in if it is offered. */
    private ResourceKey<Level> selected;
    /** Display names, computed once &mdash; the dropdown draws these every frame. */
    private static final Map<ResourceKey<Level>, String> SHORT_NAMES = new HashMap<>();

    protected DestinationScreen(Component title, Component confirmLabel) {
        super(title);
        this.confirmLabel = confirmLabel;
        Minecraft mc = Minecraft.getInstance();
        // The levels the connection knows of, filtered down to what may be offered; without them,
        // only the current dimension.
        Set<ResourceKey<Level>> known = mc.getConnection() == null ? null
                : mc.getConnection().levels();
        // With no level list from the connection only the current dimension is offered, and none
        // of the filters below apply to it.
        if (known == null || known.isEmpty()) {
            dimensions = List.of(mc.level.dimension());
        } else {
            // Every filter must pass for an id to be listed; the list is sorted by full id text so
            // tabs are in a stable order.
            dimensions = known.stream()
                    .filter(this::offers)
                    .filter(k -> !SoulRealm.isSoulRealm(k.location()))
                    .filter(k -> !com.melmelix.bossfight.BossTest.isTestLevel(k))
                    .filter(k -> !com.melmelix.travel.TravelMenus.hidden(k))
                    .filter(k -> !Flashback.isLevel(k))
                    .filter(k -> !Kolkata.isLevel(k))
                    .filter(k -> !PocketDimension.isPocket(k))
                    .filter(k -> !QuantumRealm.isLevel(k))
                    // Chambers only with story mode off.
                    .filter(k -> !k.location().equals(com.melmelix.MelmeLixMod.id("chambers")) || StoryMode.clientOff)
                    // Svartalfheim once its quest has started, with story mode off, or in creative.
                    .filter(k -> !k.location().equals(com.melmelix.MelmeLixMod.id("svartalfheim")) || StoryMode.clientOff || AetherQuest.clientStage >= 1 || mc.player.isCreative())
                    // Morag from orb stage 2 on.
                    .filter(k -> !k.location().equals(com.melmelix.MelmeLixMod.id("morag")) || StoneQuests.clientOrbStage >= 2 || mc.player.isCreative() || mc.player.isSpectator())
                    // Knowhere once it has been found.
                    .filter(k -> !k.location().equals(com.melmelix.MelmeLixMod.id("knowhere")) || StoneQuests.clientKnowhere || mc.player.isCreative() || mc.player.isSpectator())
                    .filter(k -> !StoneQuests.isNidavellir(k) || StoneQuests.clientNidavellir || mc.player.isCreative() || mc.player.isSpectator())
                    .filter(k -> !StoneQuests.isVormir(k) || StoneQuests.clientVormir || mc.player.isCreative() || mc.player.isSpectator())
                    .filter(k -> GalaxyClientState.mayList(k, storyRoad(), mc.player.isCreative() || mc.player.isSpectator()))
                    // Westview is never offered.
                    .filter(k -> !k.location().equals(com.melmelix.MelmeLixMod.id("westview")))
                    // The Helicarrier needs story mode on and chapter flag 0x4 or 0x8, unless creative or spectator.
                    .filter(k -> !Helicarrier.isLevel(k) || (!StoryMode.clientOff && ((ChapterProgress.clientFlags & 0xCL) != 0L || mc.player.isCreative() || mc.player.isSpectator())))
                    .sorted(Comparator.comparing(k -> k.location().toString()))
                    .toList();
        }
        // Tabs, Minecraft first so a fresh screen opens on the list you know.
        List<String> namespaces = new ArrayList<>();
        for (ResourceKey<Level> k : dimensions) {
            String ns = k.location().getNamespace();
            if (!namespaces.contains(ns)) namespaces.add(ns);
        }
        // Minecraft first, Infinity Bound second, then other namespaces alphabetically.
        namespaces.sort(Comparator
                .comparingInt((String ns) -> "minecraft".equals(ns) ? 0 : "melmelix".equals(ns) ? 1 : 2)
                .thenComparing(ns -> ns));
        for (String ns : namespaces) {
            categories.add(ns);
            byCategory.put(ns, dimensions.stream().filter(k -> k.location().getNamespace().equals(ns)).toList());
        }
        // Names with counters, computed once rather than split and joined every frame.
        for (int i = 0; i < categories.size(); i++) {
            String cat = categoryName(categories.get(i));
            // The counter appears only with more than one tab, e.g. "Minecraft  (1/3)".
            categoryLabels.add(categories.size() > 1 ? cat + "  (" + (i + 1) + "/" + categories.size() + ")" : cat);
        }

        selected = mc.level.dimension();
        // When the current level is not offered the overworld is preferred, otherwise the first id
        // in sort order; with no dimensions at all the current level stays selected.
        if (!dimensions.contains(selected) && !dimensions.isEmpty()) {
            selected = dimensions.contains(Level.OVERWORLD) ? Level.OVERWORLD : dimensions.get(0);
        }
        // Falls back to tab 0 if the selected namespace has no tab, for example when dimensions is
        // empty and selected is a level not listed.
        category = Math.max(0, categories.indexOf(selected.location().getNamespace()));

        bookmarks = bookmarksAllowed();
        // A reopened screen shows the last list of this kind at once, before the server's fresh
        // answer arrives.
        entries = CACHE.getOrDefault(bookmarkKind(), List.of());
        // Editing is assumed allowed until the first payload sets the real value.
        editable = bookmarks;          // optimistic until the server says otherwise
    }

    /** Override to drop dimensions the player should not be offered. */
    protected boolean offers(ResourceKey<Level> dimension) {
        return true;
    }

    protected boolean asksForY() {
        return true;
    }
    // ---- bookmarks ---------------------------------------------------------------

    /** Which bookmark list this screen reads and writes. */
    protected abstract int bookmarkKind();

    /** Whether this screen offers bookmarks at all. */
    protected abstract boolean bookmarksAllowed();

    private int panelH() {
        return bookmarks ? PANEL_H_BOOKMARKS : PANEL_H;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        int cx = width / 2;
        int top = panelY();
        // The boxes start at the player's position, but not if init is being RE-run (a resize):
        // then the typed values are the user's and are kept.
        String[] kept = xBox == null ? null
                : new String[]{xBox.getValue(), yBox == null ? "" : yBox.getValue(), zBox.getValue()};
        mainWidgets.clear();
        dropX = cx - DROP_W / 2;
        dropY = top + DROP_Y;
        // Widgets are rebuilt, so any open list or modal is closed to keep the state matching the
        // hidden/visible widgets.
        open = false;
        bmOpen = false;
        modal = Modal.NONE;

        prevCategory = main(Button.builder(Component.literal("<"), b -> stepCategory(-1))
                .bounds(cx - 100, dropY, 16, DROP_H).build());
        nextCategory = main(Button.builder(Component.literal(">"), b -> stepCategory(1))
                .bounds(cx + 84, dropY, 16, DROP_H).build());
        prevCategory.active = categories.size() > 1;
        nextCategory.active = categories.size() > 1;

        if (asksForY()) {
            xBox = coordBox(cx - 100, top + BOX_Y, 62, mc.player.getBlockX());
            yBox = coordBox(cx - 31, top + BOX_Y, 62, mc.player.getBlockY());
            zBox = coordBox(cx + 38, top + BOX_Y, 62, mc.player.getBlockZ());
        } else {
            xBox = coordBox(cx - 100, top + BOX_Y, 98, mc.player.getBlockX());
            yBox = null;
            zBox = coordBox(cx + 2, top + BOX_Y, 98, mc.player.getBlockZ());
        }

        // Restored after coordBox has set the player's position, so the user's text overwrites it.
        if (kept != null) {
            xBox.setValue(kept[0]);
            if (yBox != null) yBox.setValue(kept[1]);
            zBox.setValue(kept[2]);
        }

        confirm = main(Button.builder(confirmLabel, b -> submit())
                .bounds(cx - 100, top + BUTTONS_Y, 98, 20).build());
        cancel = main(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(cx + 2, top + BUTTONS_Y, 98, 20).build());

        deleteButton = null;
        saveButton = null;
        bookmarkButton = null;
        if (bookmarks) {
            // The ribbon on this button is drawn by hand in renderBookmarks().
            int right = panelX() + PANEL_W - 6;
            bookmarkButton = main(Button.builder(Component.empty(), b -> setBookmarksOpen(!bmOpen))
                    .bounds(right - 20, top + 6, 20, 20)
                    .tooltip(Tooltip.create(Component.translatable("screen.melmelix.bookmark.list")))
                    .build());
            bmX = right - BM_W;
            bmY = top + 6 + 21;

            saveButton = main(Button.builder(Component.translatable("screen.melmelix.bookmark.save"),
                    b -> openModal(Modal.SAVE)).bounds(cx - 100, top + BOOKMARK_BUTTONS_Y, 98, 20).build());
            deleteButton = main(Button.builder(Component.translatable("screen.melmelix.bookmark.delete"),
                    b -> openModal(Modal.DELETE)).bounds(cx + 2, top + BOOKMARK_BUTTONS_Y, 98, 20).build());

            // The modal's own widgets. They are not part of mainWidgets: setModalVisible shows them
            // while it hides the main ones.
            int mx = cx - MODAL_W / 2;
            int my = modalY();
            // The name box allows 32 characters, the same cap defaultName cuts to.
            nameBox = new EditBox(font, mx + 10, my + 22, MODAL_W - 20, 18, Component.empty());
            nameBox.setMaxLength(32);
            nameBox.setResponder(s -> validate());
            addRenderableWidget(nameBox);
            modalOk = addRenderableWidget(Button.builder(Component.translatable("gui.ok"),
                    b -> confirmModal()).bounds(mx + 10, my + MODAL_H - 28, 76, 20).build());
            modalCancel = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                    b -> closeModal()).bounds(mx + MODAL_W - 86, my + MODAL_H - 28, 76, 20).build());
            // The modal widgets start hidden so only the main screen shows after each init.
            setModalVisible(false);

            // requested survives re-init, so a resize sends no second listing request.
            if (!requested) {
                requested = true;
                // Fetch the list the moment the screen opens; the server answers with the same packet
                // a save does.
                PacketDistributor.sendToServer(new BookmarkActionPayload(
                        0, bookmarkKind(), "", selected.location(), BlockPos.ZERO));
            }
        }
        validate();
    }

    /** Add a widget and remember it for the modal's show/hide. */
    private Button main(Button widget) {
        // Tracked so the modal can hide the screen behind it.
        mainWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    private EditBox main(EditBox widget) {
        mainWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    private void stepCategory(int step) {
        if (categories.size() <= 1) return;
        // floorMod wraps both ways: stepping -1 from tab 0 of 3 lands on tab 2.
        category = Math.floorMod(category + step, categories.size());
        open = false;
    }

    /** Everything on the open tab, in the order it is drawn. */
    private List<ResourceKey<Level>> shown() {
        // Without tabs, the whole list.
        if (categories.isEmpty()) return dimensions;
        return byCategory.getOrDefault(categories.get(category), List.of());
    }

    /**
     * The dimension changed, from the list, the arrow keys or the scroll wheel. Asgard and the realms
     * move the coordinates to their landing point.
     */
    private void onDimensionChanged(ResourceKey<Level> value) {
        selected = value;
        int c = categories.indexOf(value.location().getNamespace());
        if (c >= 0) category = c;

        if (value.location().equals(ASGARD) && xBox != null) {
            xBox.setValue(Integer.toString(ASGARD_LANDING[0]));
            if (yBox != null) yBox.setValue(Integer.toString(ASGARD_LANDING[1]));
            zBox.setValue(Integer.toString(ASGARD_LANDING[2]));
        }

        // Checked after the Asgard jump, so a realm landing, if Asgard has one, wins.
        Realm realm = Realm.of(value);
        if (realm != null && xBox != null) {
            BlockPos landing = realm.landing();
            xBox.setValue(Integer.toString(landing.getX()));
            if (yBox != null) yBox.setValue(Integer.toString(landing.getY()));
            zBox.setValue(Integer.toString(landing.getZ()));
        }
    }

    /**
     * Build a coordinate box: numbers only, starting at {@code initial}; when emptied it shows the
     * spawn hint.
     */
    private EditBox coordBox(int x, int y, int width, int initial) {
        EditBox box = new EditBox(font, x, y, width, 18, Component.empty());
        box.setMaxLength(12);
        // Allows partial input such as "-", "." or "-." so typing is not blocked; such values fail
        // parse and leave confirm inactive until they become numbers.
        box.setFilter(s -> s.isEmpty() || s.matches("-?\\d*\\.?\\d*"));
        box.setValue(Integer.toString(initial));
        box.setHint(Component.translatable("screen.melmelix.bookmark.spawn_hint").withStyle(ChatFormatting.DARK_GRAY));
        box.setResponder(s -> validate());
        main(box);
        return box;
    }

    private boolean boxesEmpty() {
        // Null xBox means init has not run yet; then the boxes do not count as empty.
        return xBox != null && xBox.getValue().isEmpty() && (yBox == null || yBox.getValue().isEmpty())
                && zBox.getValue().isEmpty();
    }

    private boolean boxesValid() {
        // Holds only when every present box parses; a box left blank among filled ones fails,
        // since an empty string is not a number.
        return parse(xBox) != null && (yBox == null || parse(yBox) != null) && parse(zBox) != null;
    }

    /** Typed coordinates must be numbers; all boxes blank is fine too. */
    private void validate() {
        // Confirm is allowed with all boxes blank (server picks the spot) or with all boxes
        // numeric, never with a mix.
        boolean target = boxesEmpty() || boxesValid();
        if (confirm != null) confirm.active = target;
        // Save also needs room: at 32 entries it stays disabled.
        if (saveButton != null) saveButton.active = editable && target && entries.size() < MAX_BOOKMARKS;
        if (deleteButton != null) deleteButton.active = editable && chosen >= 0;
        if (bookmarkButton != null) bookmarkButton.active = editable;
        // In the save modal OK needs a name that is not just spaces.
        if (modalOk != null) modalOk.active = modal != Modal.SAVE || !nameBox.getValue().trim().isEmpty();
    }

    private static Double parse(EditBox box) {
        // A missing box counts as 0 so a screen without a Y box still passes boxesValid.
        if (box == null) return 0.0;
        try {
            return Double.parseDouble(box.getValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A typed whole-number coordinate lands on the middle of that block; decimals are exact. */
    private static double snap(EditBox box) {
        double value = parse(box);
        // A whole number like "10" becomes 10.5, the block's centre; "10.0" stays 10.0 because it
        // contains a dot, and "-3" becomes -2.5.
        return box.getValue().contains(".") ? value : value + 0.5;
    }

    private void submit() {
        // Empty everywhere: no coordinates, the server picks the spot.
        if (boxesEmpty()) {
            // NaN on all three axes is how send receives "no coordinates".
            send(selected.location(), Double.NaN, Double.NaN, Double.NaN);
            onClose();
            return;
        }
        if (!boxesValid()) return;
        // Y is not snapped: the typed height is sent as is, and 0 when the screen asks no Y.
        double y = yBox == null ? 0.0 : parse(yBox);
        send(selected.location(), snap(xBox), y, snap(zBox));
        onClose();
    }

    protected abstract void send(ResourceLocation dimension, double x, double y, double z);

    /** Draw the panel background and its art, centred on {@code artX, artY}. */
    protected abstract void drawPanel(GuiGraphics g, int x, int y, int w, int h, int artX, int artY, float time);

    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private Button confirm;
    private Button cancel;

    private Button prevCategory;
    private Button nextCategory;

    /** Dropdown geometry. */
    private static final int DROP_W = PANEL_W - 76;
    private static final int DROP_H = 20;
    private static final int ROW_H = 14;
    private static final int MAX_ROWS = 8;
    private int dropX;
    private int dropY;
    private boolean open;
    private int scroll;

    /** Whether this screen offers bookmarks at all. Set once, never changes mid-screen. */
    private final boolean bookmarks;
    /** Whether the player may save/delete; the server decides. */
    private boolean editable;
    /** Whether the first listing was asked for &mdash; a re-run init must not ask again. */
    private boolean requested;
    /** The bookmarks last shown, in the order the server sent them. */
    private List<BookmarksPayload.Entry> entries = List.of();
    /** Index into {@link #entries} of the one displayed, or -1 for "no bookmark" (the default). */
    private int chosen = -1;
    /** The name just saved; selected by name when the new list arrives. */
    private String pendingChoice;

    /** The button that opens the bookmark list; a small ribbon on the panel's top-right. */
    private Button bookmarkButton;
    private Button saveButton;
    private Button deleteButton;

    /** The bookmark list, opening below the ribbon. */
    private static final int BM_W = 160;
    private int bmX;
    private int bmY;
    private boolean bmOpen;
    private int bmScroll;

    /** Feedback for a save/delete, shown for a few seconds. Coloured at the moment it is raised. */
    private Component status;
    private int statusColor;
    private long statusUntil;

    /** Which modal, if any, owns the screen. At most one is ever open. */
    private enum Modal { NONE, SAVE, DELETE }
    private Modal modal = Modal.NONE;

    private static final int MODAL_W = 180;
    private static final int MODAL_H = 74;
    private EditBox nameBox;
    private Button modalOk;
    private Button modalCancel;

    /** Every widget that belongs to the main screen rather than the modal on top of it. */
    private final List<AbstractWidget> mainWidgets = new ArrayList<>();

    /** Label on the confirm button. */
    private final Component confirmLabel;

    /** Passed to GalaxyClientState.mayList when deciding which galaxy destinations to list. */
    protected boolean storyRoad() {
        return false;
    }

    protected int panelX() {
        return width / 2 - PANEL_W / 2;
    }

    protected int panelY() {
        // Clamp: a panel taller than the window would otherwise start above 0 and hide its own
        // buttons.
        return Math.max(2, height / 2 - panelH() / 2);
    }

    private int listTop() {
        return dropY + DROP_H;
    }

    /** The modal sits on the band. */
    private int modalY() {
        return panelY() + BAND_TOP + 4;
    }

    // ---- drawing -----------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // With low performance on, time stays 0 so the art does not animate.
        float time = LowPerf.on() ? 0.0F : System.currentTimeMillis() % 1000000L / 1000.0F;
        int x = panelX();
        int y = panelY();
        int h = panelH();
        drawPanel(g, x, y, PANEL_W, h, width / 2, y + ART_CY, time);
        g.fill(x + 6, y + BAND_TOP, x + PANEL_W - 6, y + h - 6, -1711276032);
        if (modal != Modal.NONE) {
            g.fill(x + 6, y + BAND_TOP, x + PANEL_W - 6, y + h - 6, Integer.MIN_VALUE);
            int mx = width / 2 - MODAL_W / 2;
            int my = modalY();
            g.fill(mx - 1, my - 1, mx + MODAL_W + 1, my + MODAL_H + 1, -2039584);
            g.fill(mx, my, mx + MODAL_W, my + MODAL_H, -267382760);
            Component heading = modal == Modal.SAVE ? Component.translatable("screen.melmelix.bookmark.save_title")
                    : Component.translatable("screen.melmelix.bookmark.delete_title");
            g.drawCenteredString(font, heading, width / 2, my + 7, -1);
            if (modal == Modal.DELETE && chosen >= 0 && chosen < entries.size()) {
                String name = "\"" + entries.get(chosen).name() + "\"";
                g.drawCenteredString(font, font.plainSubstrByWidth(name, 164), width / 2, my + 27, -11654);
            }
        }
    }

    private static String shortName(ResourceKey<Level> key) {
        // Cached per key across screens because the dropdown draws names every frame.
        return SHORT_NAMES.computeIfAbsent(key, k -> pretty(k.location().getPath().replace('/', ' ')));
    }

    /** "some_path" to "Some Path". */
    private static String pretty(String text) {
        StringBuilder pretty = new StringBuilder();
        // Underscores and slashes become word breaks; repeated separators leave empty words, which
        // are skipped.
        for (String word : text.replace('_', ' ').split(" ")) {
            if (!word.isEmpty()) {
                pretty.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1)).append(' ');
            }
        }
        return pretty.toString().trim();
    }

    /** A tab's title: the mod's display name where there is one. */
    private static String categoryName(String namespace) {
        if ("minecraft".equals(namespace)) return "Minecraft";
        if ("melmelix".equals(namespace)) return "Infinity Bound";
        // If ModList cannot be asked or the mod is unknown, the namespace is prettified instead.
        try {
            return ModList.get().getModContainerById(namespace).map(c -> c.getModInfo().getDisplayName())
                    .orElse(pretty(namespace));
        } catch (RuntimeException e) {
            return pretty(namespace);
        }
    }

    // ---- bookmarks from the server ----------------------------------------------

    public static void receiveBookmarks(BookmarksPayload payload) {
        // The cache is filled whatever screen is open, so a later screen of this kind starts with
        // it.
        CACHE.put(payload.kind(), List.copyOf(payload.entries()));
        // Only an open screen of the same bookmark kind takes the list into its state.
        if (Minecraft.getInstance().screen instanceof DestinationScreen screen
                && screen.bookmarks && screen.bookmarkKind() == payload.kind()) {
            screen.applyBookmarks(payload);
        }
    }

    private void applyBookmarks(BookmarksPayload payload) {
        // Remembers the chosen name, since indexes shift when the list changes.
        String was = chosen >= 0 && chosen < entries.size() ? entries.get(chosen).name() : null;
        entries = List.copyOf(payload.entries());
        editable = payload.editable();
        chosen = -1;
        // Keep the selection by name; a fresh save wins over the old one.
        String want = pendingChoice != null ? pendingChoice : was;
        // No break: if names repeat, the last match wins.
        for (int i = 0; want != null && i < entries.size(); i++) {
            if (entries.get(i).name().equals(want)) chosen = i;
        }
        // Boxes are filled only for a fresh save; a kept old selection leaves the typed values
        // alone.
        if (pendingChoice != null && chosen >= 0) fillFrom(entries.get(chosen));
        pendingChoice = null;
        // A list that became read-only closes the bookmark list, as setBookmarksOpen would refuse
        // to open it.
        if (!editable) bmOpen = false;
        if (!payload.message().isEmpty()) {
            // Only message keys ending in ".saved" or ".deleted" get the success colour; any other
            // key is shown as an error.
            boolean good = payload.message().endsWith(".saved") || payload.message().endsWith(".deleted");
            showStatus(Component.translatable(payload.message()), good ? -7544692 : -32640);
        }
        validate();
    }

    private void showStatus(Component text, int color) {
        status = text;
        statusColor = color;
        statusUntil = System.currentTimeMillis() + 3500L;
    }

    /** Locked by the server, or pointing at a dimension this screen does not offer. */
    private boolean locked(BookmarksPayload.Entry e) {
        // An entry whose dimension this screen does not list counts as locked and cannot be
        // picked.
        return e.locked() || keyOf(e) == null;
    }

    private ResourceKey<Level> keyOf(BookmarksPayload.Entry e) {
        for (ResourceKey<Level> k : dimensions) {
            if (k.location().equals(e.dimension())) return k;
        }
        return null;
    }

    private void fillFrom(BookmarksPayload.Entry e) {
        ResourceKey<Level> key = keyOf(e);
        if (key != null) {
            selected = key;
            int c = categories.indexOf(key.location().getNamespace());
            if (c >= 0) category = c;
        }
        // Boxes are filled even when the dimension is not listed, leaving selected as it was.
        xBox.setValue(Integer.toString(e.x()));
        if (yBox != null) yBox.setValue(Integer.toString(e.y()));
        zBox.setValue(Integer.toString(e.z()));
    }

    /** Row 0 is "no bookmark": back to the overworld with empty boxes. */
    private void pickBookmark(int row) {
        if (row == 0) {
            chosen = -1;
            // Without the overworld listed, the dimension stays as it is and only the boxes clear.
            ResourceKey<Level> overworld = dimensions.contains(Level.OVERWORLD) ? Level.OVERWORLD : selected;
            selected = overworld;
            category = Math.max(0, categories.indexOf(overworld.location().getNamespace()));
            xBox.setValue("");
            if (yBox != null) yBox.setValue("");
            zBox.setValue("");
        } else {
            BookmarksPayload.Entry e = entries.get(row - 1);
            if (locked(e)) {
                showStatus(Component.translatable("message.melmelix.bookmark.locked"), -32640);
                return;
            }
            chosen = row - 1;
            fillFrom(e);
        }
        playClick();
        validate();
    }

    private int bmRows() {
        // One extra row for "no bookmark", capped at 8.
        return Math.min(MAX_ROWS, entries.size() + 1);
    }

    private boolean overBookmarkList(double mx, double my) {
        return bmOpen && mx >= bmX && mx < bmX + BM_W && my >= bmY && my < bmY + bmRows() * ROW_H;
    }

    private void clampBmScroll() {
        // Keeps the window within the list: 40 entries give 41 rows, so scroll stays in 0..33.
        bmScroll = Math.max(0, Math.min(bmScroll, entries.size() + 1 - bmRows()));
    }

    private void setBookmarksOpen(boolean value) {
        bmOpen = value && editable;
        open = false;
        if (bmOpen) {
            // Centres the chosen entry; row offset is +1 for the "no bookmark" row.
            bmScroll = chosen + 1 - bmRows() / 2;
            clampBmScroll();
        }
    }

    // ---- the modal ---------------------------------------------------------------

    private void openModal(Modal which) {
        // Delete opens only with a bookmark chosen; nothing opens while read-only.
        if (editable && (which != Modal.DELETE || chosen >= 0)) {
            modal = which;
            bmOpen = false;
            open = false;
            setModalVisible(true);
            nameBox.visible = which == Modal.SAVE;
            if (which == Modal.SAVE) {
                nameBox.setValue(defaultName());
                nameBox.moveCursorToEnd(false);
                // Whole default name is selected, so typing replaces it.
                nameBox.setHighlightPos(0);
                setFocused(nameBox);
                modalOk.setMessage(Component.translatable("screen.melmelix.bookmark.save"));
            } else {
                setFocused(modalCancel);
                modalOk.setMessage(Component.translatable("screen.melmelix.bookmark.delete"));
            }
            validate();
        }
    }

    private void closeModal() {
        modal = Modal.NONE;
        setModalVisible(false);
        setFocused(null);
        validate();
    }

    private void setModalVisible(boolean on) {
        for (AbstractWidget w : mainWidgets) {
            w.visible = !on;
        }
        if (nameBox != null) {
            nameBox.visible = on;
            modalOk.visible = on;
            modalCancel.visible = on;
        }
    }

    /** "Dimension X, Z" of the target, or of the player when the boxes are empty. */
    private String defaultName() {
        Minecraft mc = Minecraft.getInstance();
        String name;
        if (boxesEmpty()) {
            // On a hidden level the dimension name is left out of the default.
            name = (TravelMenus.hidden(mc.level) ? "" : shortName(mc.level.dimension()) + " ") + mc.player.getBlockX()
                    + ", " + mc.player.getBlockZ();
        } else {
            name = shortName(selected) + " " + (int) Math.floor(parse(xBox)) + ", " + (int) Math.floor(parse(zBox));
        }
        // Cut to 32 to fit the name box's limit.
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    private void confirmModal() {
        if (modal == Modal.SAVE) {
            String name = nameBox.getValue().trim();
            if (name.isEmpty()) return;
            // Empty boxes save where the player stands.
            boolean here = boxesEmpty();
            // Empty boxes send action 2 with a zero position, the same "no coordinates" form as
            // submit; otherwise action 1 with the typed block.
            BlockPos pos = here ? BlockPos.ZERO
                    : BlockPos.containing(parse(xBox), yBox == null ? 0.0 : parse(yBox), parse(zBox));
            // Remembered so the reply's list selects and fills the new entry by name.
            pendingChoice = name;
            PacketDistributor.sendToServer(new BookmarkActionPayload(here ? 2 : 1, bookmarkKind(), name,
                    selected.location(), pos));
        } else if (modal == Modal.DELETE && chosen >= 0 && chosen < entries.size()) {
            PacketDistributor.sendToServer(new BookmarkActionPayload(3, bookmarkKind(), entries.get(chosen).name(),
                    selected.location(), BlockPos.ZERO));
            // Cleared now so the delete button goes inactive before the server answers.
            chosen = -1;
        }
        closeModal();
    }

    // ---- the dimension dropdown -------------------------------------------------

    private int visibleRows() {
        return Math.min(MAX_ROWS, shown().size());
    }

    private boolean overHeader(double mx, double my) {
        return mx >= dropX && mx < dropX + DROP_W && my >= dropY && my < dropY + DROP_H;
    }

    private boolean overList(double mx, double my) {
        return open && mx >= dropX && mx < dropX + DROP_W && my >= listTop() && my < listTop() + visibleRows() * ROW_H;
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, shown().size() - visibleRows()));
    }

    private void setOpen(boolean value) {
        open = value && !shown().isEmpty();
        if (open) {
            bmOpen = false;
            // Centres the selected entry in the open list; -1 for an unlisted one is clamped to 0.
            scroll = shown().indexOf(selected) - visibleRows() / 2;
            clampScroll();
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // While a modal is up, clicks reach only widgets and never fall through to the lists.
        if (modal != Modal.NONE) {
            super.mouseClicked(mx, my, button);
            return true;
        }
        if (bmOpen) {
            if (overBookmarkList(mx, my)) {
                // Row index includes the scroll; row 0 is "no bookmark", rows 1..size are entries.
                int row = bmScroll + (int) ((my - bmY) / ROW_H);
                if (row >= 0 && row <= entries.size()) pickBookmark(row);
            } else if (bookmarkButton != null && bookmarkButton.isMouseOver(mx, my)) {
                playClick();
            }
            // Any click closes the bookmark list, even one on its button, which would otherwise
            // reopen it.
            bmOpen = false;
            return true;
        }
        if (open) {
            if (overList(mx, my)) {
                List<ResourceKey<Level>> list = shown();
                int index = scroll + (int) ((my - listTop()) / ROW_H);
                if (index >= 0 && index < list.size()) {
                    onDimensionChanged(list.get(index));
                    playClick();
                }
            }
            // A click anywhere while open closes the list and is consumed.
            setOpen(false);
            return true;
        }
        if (button == 0 && overHeader(mx, my)) {
            setOpen(true);
            playClick();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (modal != Modal.NONE) return true;
        if (bmOpen) {
            bmScroll -= (int) Math.signum(scrollY);
            clampBmScroll();
            return true;
        }
        if (open) {
            scroll -= (int) Math.signum(scrollY);
            clampScroll();
            return true;
        }
        // Scrolling over the closed dropdown steps through the tab.
        List<ResourceKey<Level>> list = shown();
        if (overHeader(mx, my) && scrollY != 0.0 && !list.isEmpty()) {
            // Wheel up moves to the previous entry, wrapping at both ends; an unlisted selection
            // moves from -1.
            int i = Math.floorMod(list.indexOf(selected) - (int) Math.signum(scrollY), list.size());
            onDimensionChanged(list.get(i));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // 256 Escape, 257/335 Enter, 262/263 Right/Left, 264/265 Down/Up
        if (modal != Modal.NONE) {
            if (key == 256) {
                closeModal();
                return true;
            }
            // Enter confirms in the save modal anywhere, and in the delete modal only when OK has
            // focus; other keys go to the widgets.
            if (key != 257 && key != 335 || modal != Modal.SAVE && getFocused() != modalOk) {
                return super.keyPressed(key, scanCode, modifiers);
            }
            if (modalOk.active) confirmModal();
            return true;
        }
        if (bmOpen && key == 256) {
            bmOpen = false;
            return true;
        }
        if (open) {
            List<ResourceKey<Level>> list = shown();
            int i = list.indexOf(selected);
            if (key == 256) {
                setOpen(false);
                return true;
            }
            if (key == 264 || key == 265) {
                // Clamped, not wrapped, at the ends of the tab; then scroll is nudged just enough
                // to keep the row visible.
                i = Math.max(0, Math.min(list.size() - 1, i + (key == 264 ? 1 : -1)));
                onDimensionChanged(list.get(i));
                if (i < scroll) scroll = i;
                if (i >= scroll + visibleRows()) scroll = i - visibleRows() + 1;
                return true;
            }
            if (key == 263 || key == 262) {
                stepCategory(key == 263 ? -1 : 1);
                return true;
            }
            if (key == 257 || key == 335) {
                setOpen(false);
                return true;
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private void renderDropdown(GuiGraphics g, int mouseX, int mouseY) {
        boolean hover = !open && overHeader(mouseX, mouseY);
        g.fill(dropX, dropY, dropX + DROP_W, dropY + DROP_H, !hover && !open ? -6250336 : -1);
        g.fill(dropX + 1, dropY + 1, dropX + DROP_W - 1, dropY + DROP_H - 1, -16777216);
        g.drawString(font, font.plainSubstrByWidth(shortName(selected), 142), dropX + 6, dropY + 6, -2039584);
        g.drawString(font, open ? "\u25b2" : "\u25bc", dropX + DROP_W - 12, dropY + 6, -6250336);
        if (!open) return;

        // The open list, lifted above the widgets.
        List<ResourceKey<Level>> list = shown();
        int rows = visibleRows();
        int lt = listTop();
        g.pose().pushPose();
        // Pushed forward in depth so the list draws over the widgets below it.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        g.fill(dropX, lt, dropX + DROP_W, lt + rows * ROW_H + 1, -1);
        g.fill(dropX + 1, lt, dropX + DROP_W - 1, lt + rows * ROW_H, -267382768);
        for (int r = 0; r < rows; r++) {
            ResourceKey<Level> key = list.get(scroll + r);
            int ry = lt + r * ROW_H;
            boolean over = mouseX >= dropX && mouseX < dropX + DROP_W - 6 && mouseY >= ry && mouseY < ry + ROW_H;
            if (key.equals(selected)) {
                g.fill(dropX + 1, ry, dropX + DROP_W - 7, ry + ROW_H, -12957046);
            } else if (over) {
                g.fill(dropX + 1, ry, dropX + DROP_W - 7, ry + ROW_H, -13421756);
            }
            g.drawString(font, font.plainSubstrByWidth(shortName(key), 148), dropX + 5, ry + 3,
                    key.equals(selected) ? -1 : -3092272);
        }
        scrollbar(g, dropX + DROP_W, lt, rows, list.size(), scroll);
        g.pose().popPose();
    }

    /** A scrollbar ending at {@code right}; nothing when everything fits. */
    private static void scrollbar(GuiGraphics g, int right, int top, int rows, int total, int scroll) {
        // Returning here also keeps the division below from ever hitting total - rows = 0.
        if (total <= rows) return;
        int trackH = rows * ROW_H;
        // The bar's height is the visible share of the track, but never under 8 pixels: 8 rows of
        // 40 on a 112-pixel track gives 22.
        int barH = Math.max(8, trackH * rows / total);
        // Bar position scales with scroll: with 20 rows of total, 8 shown and a 112-pixel track, a
        // 44-pixel bar at scroll 12 sits at (112-44)*12/12 = 68 below the top, flush with the
        // bottom.
        int barY = top + (trackH - barH) * scroll / (total - rows);
        g.fill(right - 6, top, right - 1, top + trackH, -16777216);
        g.fill(right - 6, barY, right - 1, barY + barH, -8355712);
        g.fill(right - 6, barY, right - 2, barY + barH - 1, -4144960);
    }

    /** The bookmark ribbon: an outlined square with a notched tail. */
    private void drawRibbon(GuiGraphics g, int x, int y, int color) {
        g.fill(x - 1, y - 1, x + 9, y + 9, -16777216);
        g.fill(x, y, x + 8, y + 8, color);
        g.fill(x - 1, y + 8, x + 4, y + 12, -16777216);
        g.fill(x + 4, y + 8, x + 9, y + 12, -16777216);
        g.fill(x, y + 8, x + 3, y + 11, color);
        g.fill(x + 5, y + 8, x + 8, y + 11, color);
        g.fill(x + 3, y + 8, x + 5, y + 10, color);
        g.fill(x + 1, y + 1, x + 2, y + 7, 1627389951);
    }

    private void renderBookmarks(GuiGraphics g, int mouseX, int mouseY) {
        if (bookmarkButton == null || !bookmarkButton.visible) return;
        int color = !editable ? -10461088 : chosen >= 0 ? -15814 : -2078648;
        drawRibbon(g, bookmarkButton.getX() + 6, bookmarkButton.getY() + 4, color);
        if (chosen >= 0 && chosen < entries.size()) {
            String name = font.plainSubstrByWidth(entries.get(chosen).name(), 180);
            g.drawCenteredString(font, Component.literal(name).withStyle(ChatFormatting.ITALIC), width / 2,
                    panelY() + 20, -11654);
        }
        if (!bmOpen) return;

        int rows = bmRows();
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 400.0F);
        g.fill(bmX, bmY, bmX + BM_W, bmY + rows * ROW_H + 1, -1);
        g.fill(bmX + 1, bmY + 1, bmX + BM_W - 1, bmY + rows * ROW_H, -267382768);
        // Text width leaves room for the scrollbar only when rows are hidden.
        int textW = BM_W - (entries.size() + 1 > rows ? 14 : 8);
        for (int r = 0; r < rows; r++) {
            int row = bmScroll + r;
            int ry = bmY + r * ROW_H;
            boolean over = mouseX >= bmX && mouseX < bmX + BM_W - 6 && mouseY >= ry && mouseY < ry + ROW_H;
            if (row == 0) {
                if (chosen < 0) {
                    g.fill(bmX + 1, ry + 1, bmX + textW + 3, ry + ROW_H, -12957046);
                } else if (over) {
                    g.fill(bmX + 1, ry + 1, bmX + textW + 3, ry + ROW_H, -13421756);
                }
                g.drawString(font, Component.translatable("screen.melmelix.bookmark.none"), bmX + 5, ry + 3,
                        -5197648);
            } else {
                BookmarksPayload.Entry e = entries.get(row - 1);
                boolean locked = locked(e);
                if (row - 1 == chosen) {
                    g.fill(bmX + 1, ry + 1, bmX + textW + 3, ry + ROW_H, -12957046);
                } else if (over && !locked) {
                    g.fill(bmX + 1, ry + 1, bmX + textW + 3, ry + ROW_H, -13421756);
                }
                // Name on the left, dimension right-aligned.
                String dim = font.plainSubstrByWidth(pretty(e.dimension().getPath().replace('/', ' ')),
                        textW / 2 - 4);
                int dimW = font.width(dim);
                String name = font.plainSubstrByWidth((locked ? "\u2716 " : "") + e.name(), textW - dimW - 10);
                g.drawString(font, name, bmX + 5, ry + 3, locked ? -9408400 : -1513240);
                g.drawString(font, dim, bmX + textW - dimW, ry + 3, locked ? -11513776 : -7827296);
            }
        }
        scrollbar(g, bmX + BM_W, bmY + 1, rows, entries.size() + 1, bmScroll);
        g.pose().popPose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An open list swallows the hover of the widgets under it.
        boolean swallow = open || bmOpen;
        // Mouse at -1 means no widget shows hover under an open list.
        super.render(g, swallow ? -1 : mouseX, swallow ? -1 : mouseY, partialTick);
        int cx = width / 2;
        int top = panelY();
        g.drawCenteredString(font, title, cx, top + 8, -1);
        if (modal == Modal.NONE) {
            // Labels and lists are hidden while a modal is up, as its widgets cover the band.
            String cat = categories.isEmpty() ? "" : categoryLabels.get(category);
            g.drawCenteredString(font, font.plainSubstrByWidth(cat, 196), cx, top + CATEGORY_Y, -4669224);
            g.drawString(font, "X", cx - 100, top + LABEL_Y, -4144960);
            if (yBox != null) {
                g.drawString(font, "Y", cx - 31, top + LABEL_Y, -4144960);
                g.drawString(font, "Z", cx + 38, top + LABEL_Y, -4144960);
            } else {
                g.drawString(font, "Z", cx + 2, top + LABEL_Y, -4144960);
            }
            renderDropdown(g, mouseX, mouseY);
            renderBookmarks(g, mouseX, mouseY);
        }
        if (status != null && System.currentTimeMillis() < statusUntil) {
            g.pose().pushPose();
            g.pose().translate(0.0F, 0.0F, 450.0F);
            g.drawCenteredString(font, font.plainSubstrByWidth(status.getString(), 224), cx, top + BAND_TOP - 12, statusColor);
            g.pose().popPose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
