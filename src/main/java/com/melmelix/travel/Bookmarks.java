package com.melmelix.travel;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.stone.space.PocketDimension;
import com.melmelix.bossfight.BossFights;
import com.melmelix.flashback.Flashback;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.network.BookmarkActionPayload;
import com.melmelix.network.BookmarksPayload;
import com.melmelix.power.SoulRealm;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryErase;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModAttachments;
import com.melmelix.ronan.RonanFight;
import com.melmelix.space.galaxy.GalaxyTravel;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.westview.MindGate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Travel bookmarks kept in persistent player data and synced to the client on request.
 * <p>
 * Two transports:
 * <ul>
 *   <li>{@link Bookmark#BIFROST} - granted by {@code SUMMON_BIFROST}; the stored Y is the measured surface.</li>
 *   <li>{@link Bookmark#SPACE} - granted by {@code OPEN_RIFT}, or by a held gauntlet carrying the Space gem;
 *       the stored Y is clamped into the build range.</li>
 * </ul>
 */
public final class Bookmarks {
    private Bookmarks() {
    }

    /** The most bookmarks one player holds, across both kinds. */
    public static final int MAX = 32;

    /** The longest a bookmark name may be, in characters. */
    public static final int NAME_MAX = 32;

    /** How far above the ground a player may stand and still save a BIFROST bookmark "here". */
    private static final int SURFACE_SLACK = 4;

    /**
     * Never returns null, so callers can iterate straight away; an unset attachment reads as an
     * empty list.
     */
    public static List<Bookmark> get(ServerPlayer p) {
        List<Bookmark> list = p.getData(ModAttachments.BOOKMARKS.get());
        return list == null ? List.of() : list;
    }

    /**
     * Whether the player's held abilities grant this transport right now: BIFROST needs
     * {@code SUMMON_BIFROST}; SPACE needs {@code OPEN_RIFT} or a held gauntlet with the Space gem.
     */
    public static boolean eligible(ServerPlayer p, int kind) {
        // Any kind other than BIFROST is judged by the SPACE rules.
        if (kind == Bookmark.BIFROST) {
            return HeldAbilities.grants(p, GemAbility.SUMMON_BIFROST);
        }
        // The gauntlet route is checked separately because a held Space gem grants SPACE even
        // without OPEN_RIFT.
        ItemStack gauntlet = GauntletData.heldGauntlet(p);
        return HeldAbilities.grants(p, GemAbility.OPEN_RIFT)
            || (!gauntlet.isEmpty() && GauntletData.hasGem(gauntlet, GemType.SPACE));
    }

    /**
     * Whether travelling to this dimension is currently barred - a missing or hidden dimension, one of
     * the special realms, a {@link BossFights boss fight} or other seal holding it, or a quest gate not
     * yet opened for this player.
     */
    public static boolean locked(ServerPlayer p, ResourceKey<net.minecraft.world.level.Level> key) {
        // A dimension the server cannot resolve counts as locked, which is also what lets save
        // fetch the level afterwards without a null check.
        ServerLevel target = p.getServer() == null ? null : p.getServer().getLevel(key);
        // Missing dimensions and realms that are never destinations.
        if (target == null || TravelMenus.hidden(key) || SoulRealm.isSoulRealm(target)
                || PocketDimension.isPocket(target) || Flashback.isLevel(target)
                || Kolkata.isLevel(target) || QuantumRealm.isLevel(target) || StoryErase.erased(target)
                || MindGate.isWestview(key) || (key.location().equals(MelmeLixMod.id("chambers"))
                && StoryMode.on(p.getServer()))) {
            return true;
        }
        if (BossFights.blocksTravel(p, key) || RonanFight.sealsTravel(p, key) || MindGate.barred(p, key)) {
            return true;
        }
        // Quest-gated lands.
        if (key.location().equals(MelmeLixMod.id("morag")) && !StoneQuests.moragOpen(p)) {
            return true;
        }
        if (StoneQuests.isKnowhere(key) && !StoneQuests.knowhereOpen(p)) {
            return true;
        }
        // Creative and spectator players skip the Nidavellir and Vormir gates.
        boolean free = p.isCreative() || p.isSpectator();
        // This check runs before the creative and spectator exemption, so galaxy bars hold even
        // for those players.
        if (GalaxyTravel.barred(p, key)) {
            return true;
        }
        return !free && ((StoneQuests.isNidavellir(key) && !StoneQuests.nidavellirOpen(p))
                         || (StoneQuests.isVormir(key) && !StoneQuests.vormirOpen(p)));
    }

    /** Serves {@link BookmarkActionPayload}: 0 lists, 1 saves the sent place, 2 saves the player's own
     * place, 3 deletes. Every action answers with a sync. */
    public static void handle(ServerPlayer p, BookmarkActionPayload payload) {
        // Any kind number other than BIFROST is folded into SPACE before it reaches save, delete
        // or sync.
        int kind = payload.kind() == Bookmark.BIFROST ? Bookmark.BIFROST : Bookmark.SPACE;
        switch (payload.action()) {
            // Listing sends an empty message, so the client only refreshes the menu.
            case 0 -> sync(p, kind, "");
            case 1, 2 ->
                sync(p, kind, save(p, kind, payload.name(), payload.dimension(), payload.pos(),
                    payload.action() == 2));
            case 3 -> sync(p, kind, delete(p, kind, payload.name()));
            // Unknown action numbers are ignored and, unlike the known ones, get no sync reply.
            default -> {
            }
        }
    }

    /** Pushes this kind's bookmarks to the owner's tab menu, with an action result message. */
    public static void sync(ServerPlayer p, int kind, String message) {
        // Pruning first keeps hidden-dimension bookmarks out of the list and frees their slots
        // toward MAX.
        prune(p);
        boolean editable = eligible(p, kind);
        List<BookmarksPayload.Entry> entries = new java.util.ArrayList<>();
        // An ineligible player gets an empty, non-editable list even though their stored bookmarks
        // are kept.
        if (editable) {
            for (Bookmark b : Bookmarks.get(p)) {
                if (b.kind() == kind) {
                    entries.add(new BookmarksPayload.Entry(b.name(), b.dimension(),
                        b.x(), b.y(), b.z(), Bookmarks.locked(p,
                        ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, b.dimension()))));
                }
            }
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
            new BookmarksPayload(kind, editable, entries, message));
    }

    /** Drops stored bookmarks pointing at dimensions hidden from players ({@link TravelMenus#hidden}). */
    private static void prune(ServerPlayer p) {
        List<Bookmark> list = get(p);
        // Writes back only when something would actually be removed, so an unchanged list is never
        // rewritten.
        if (list.stream().noneMatch(b -> TravelMenus.hidden(b.dimension()))) {
            return;
        }
        List<Bookmark> kept = new java.util.ArrayList<>(list);
        kept.removeIf(b -> TravelMenus.hidden(b.dimension()));
        p.setData(ModAttachments.BOOKMARKS.get(), kept);
    }

    /** Trims, strips control characters, and caps a name, returning what survives. */
    private static String cleanName(String raw) {
        StringBuilder out = new StringBuilder();
        for (char c : (raw == null ? "" : raw).toCharArray()) {
            if (c >= 0x20 && c != 0x7F && c != '\u00A7') { // also drop legacy-chat formatting codes
                out.append(c);
            }
        }
        String name = out.toString().trim();
        // Trimming again after the cut removes a trailing space the cut exposed; a 40-char name
        // keeps its first 32 characters at most.
        return name.length() > NAME_MAX ? name.substring(0, NAME_MAX).trim() : name;
    }

    /** Stores a bookmark, enforcing the eligibility, capacity, unique-name, lock, border and surface rules,
     * and returns the response message (empty when the player is not eligible).
     * {@code here} takes the player's own position and dimension instead of the sent ones. */
    private static String save(ServerPlayer p, int kind, String rawName, ResourceLocation dimension,
                               BlockPos pos, boolean here) {
        if (!eligible(p, kind)) {
            return "";
        }
        String name = cleanName(rawName);
        if (name.isEmpty()) {
            return "message.melmelix.bookmark.no_name";
        }
        List<Bookmark> list = get(p);
        // The cap counts both kinds together, so 32 SPACE bookmarks leave no room for any BIFROST
        // one.
        if (list.size() >= MAX) {
            return "message.melmelix.bookmark.full";
        }
        for (Bookmark b : list) {
            // Names are unique per kind and case-insensitively, so "Home" blocks "home" of the
            // same kind but not of the other kind.
            if (b.kind() == kind && b.name().toLowerCase(java.util.Locale.ROOT)
                .equals(name.toLowerCase(java.util.Locale.ROOT))) {
                return "message.melmelix.bookmark.name_taken";
            }
        }
        // Locked places are not bookmarkable.
        ResourceKey<net.minecraft.world.level.Level> key = here ? p.level().dimension()
            : ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dimension);
        if (locked(p, key)) {
            return "message.melmelix.bookmark.locked";
        }
        ServerLevel target = p.getServer().getLevel(key);
        int x = here ? p.getBlockX() : pos.getX();
        int y = here ? p.getBlockY() : pos.getY();
        int z = here ? p.getBlockZ() : pos.getZ();
        // Only X and Z are tested; Y is set to 0 because the border has no vertical extent.
        if (!target.getWorldBorder().isWithinBounds(new BlockPos(x, 0, z))) {
            return "message.melmelix.rift.outside_border";
        }
        if (kind == Bookmark.BIFROST) {
            // BIFROST Y is always the measured surface, never the raw Y.
            if (target.dimensionType().hasCeiling()) {
                return "message.melmelix.bookmark.no_sky";
            }
            target.getChunk(x >> 4, z >> 4); // load the chunk so the heightmap is valid
            int ground = target.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A column whose height is at or just above the minimum build height has no usable
            // ground to land on.
            if (ground <= target.getMinBuildHeight() + 1) {
                return "message.melmelix.bookmark.no_surface";
            }
            // When saving "here", the player must stand between one block below and SURFACE_SLACK
            // above the ground; with ground 70 that is Y 69 to 74.
            if (here && (p.getY() < ground - 1 || p.getY() > ground + SURFACE_SLACK)) {
                return "message.melmelix.bookmark.not_surface";
            }
            // Block centre coordinates are passed, and the result replaces any Y the client sent.
            y = (int) BifrostAbility.surfaceY(target, x + 0.5, z + 0.5);
        } else {
            // With a range of -64 to 320 this stores Y from -63 to 318, keeping room for the
            // player inside the build range.
            y = Mth.clamp(y, target.getMinBuildHeight() + 1, target.getMaxBuildHeight() - 2);
        }
        // A fresh list is stored instead of editing the one returned by get, so setData always
        // receives a new value.
        List<Bookmark> updated = new java.util.ArrayList<>(list);
        updated.add(new Bookmark(name, key.location(), x, y, z, kind));
        p.setData(ModAttachments.BOOKMARKS.get(), updated);
        return "message.melmelix.bookmark.saved";
    }

    /** Removes the kind's bookmark with {@code name}, if present. */
    private static String delete(ServerPlayer p, int kind, String name) {
        if (!eligible(p, kind)) {
            return "";
        }
        List<Bookmark> updated = new java.util.ArrayList<>(get(p));
        // Deletion matches the name exactly, unlike the case-insensitive check in save, and the
        // sent name is not cleaned first.
        if (updated.removeIf(b -> b.kind() == kind && b.name().equals(name))) {
            p.setData(ModAttachments.BOOKMARKS.get(), updated);
            return "message.melmelix.bookmark.deleted";
        }
        // A name with no match returns an empty message, the same reply an ineligible player gets.
        return "";
    }
}
