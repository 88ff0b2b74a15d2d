package com.melmelix.stones;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.TrialData;
import com.melmelix.asgard.trial.TrialOfTheRelic;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.quest.Milestones;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * World-saved record of which players have claimed each stone, who claimed it
 * first, and which stones were already obtained before this record was kept.
 *
 * <p>Used together with {@link StoneRules#MULTIPLE} to decide whether a stone
 * may still be claimed in this world.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoneClaims extends SavedData {

    private static final String NAME = "melmelix_stone_claims";
    static final int VERSION = 1;

    /** Player mark set once that player's claims have been settled. */
    private static final String PLAYER_MARK = "stones.claims.v1";

    /**
     * Maps a stone id to the UUIDs of everyone recorded as claiming it. The sets are
     * insertion-ordered, so saving keeps claimants in the order they were recorded.
     */
    private final Map<String, Set<UUID>> claimed = new HashMap<>();
    /**
     * Maps a stone id to the first claimant's name. It is written with putIfAbsent only, so a
     * later claimant never replaces it; only forget clears it.
     */
    private final Map<String, String> first = new HashMap<>();
    /** Stones obtained before this record was kept. */
    private final Set<String> legacy = new LinkedHashSet<>();
    /**
     * Stays 0 until onServerStarted has seeded the record, since tag.getInt returns 0 for a
     * missing key. The seeding check relies on that.
     */
    private int version;

    /**
     * The record lives in the overworld's data storage, so every dimension shares one ledger. A
     * fresh world gets an empty record whose version is 0.
     */
    public static StoneClaims get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StoneClaims::new, StoneClaims::read, null),
                        NAME);
    }

    private static StoneClaims read(CompoundTag tag, HolderLookup.Provider registries) {
        StoneClaims d = new StoneClaims();
        d.version = tag.getInt("version");

        CompoundTag c = tag.getCompound("claimed");
        for (String k : c.getAllKeys()) {
            Set<UUID> set = new LinkedHashSet<>();
            // Each claimant is stored as an int-array UUID tag. List entries of any other tag type
            // are not returned for this key.
            for (Tag t : c.getList(k, Tag.TAG_INT_ARRAY)) set.add(NbtUtils.loadUUID(t));
            d.claimed.put(k, set);
        }
        CompoundTag f = tag.getCompound("first");
        for (String k : f.getAllKeys()) d.first.put(k, f.getString(k));
        for (Tag t : tag.getList("legacy", Tag.TAG_STRING)) d.legacy.add(t.getAsString());

        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", version);

        CompoundTag c = new CompoundTag();
        for (var e : claimed.entrySet()) {
            ListTag l = new ListTag();
            for (UUID u : e.getValue()) l.add(NbtUtils.createUUID(u));
            c.put(e.getKey(), l);
        }
        tag.put("claimed", c);

        CompoundTag f = new CompoundTag();
        first.forEach(f::putString);
        tag.put("first", f);

        ListTag l = new ListTag();
        for (String s : legacy) l.add(StringTag.valueOf(s));
        tag.put("legacy", l);

        return tag;
    }

    // -- The ledger -------------------------------------------------------

    /**
     * True if {@code player} has this stone: it is recorded for them, or they
     * currently carry it (or, for the Tesseract, have won the trial), in which
     * case it is recorded now.
     */
    public static boolean has(ServerPlayer player, Milestones.Artifact a) {
        // A null server means the player is not yet attached to a server, so there is no ledger to
        // consult.
        if (player == null || a == null || player.server == null) return false;
        Set<UUID> set = get(player.server).claimed.get(a.id());
        if (set != null && set.contains(player.getUUID())) return true;

        // The Tesseract is earned through the trial rather than carried.
        if (a == Milestones.Artifact.TESSERACT) {
            // Winning the trial is the only proof for the Tesseract. carries would always return
            // false for it because it has no items.
            if (TrialOfTheRelic.won(player)) {
                // A true result also writes the claim, so has can mark the data dirty. It is not a
                // pure query.
                record(player, a);
                return true;
            }
            return false;
        }
        if (carries(player, a)) {
            record(player, a);
            return true;
        }
        return false;
    }

    /** True only if a claim is already recorded for this player; checks nothing else. */
    public static boolean recorded(ServerPlayer player, Milestones.Artifact a) {
        if (player == null || a == null || player.server == null) return false;
        Set<UUID> set = get(player.server).claimed.get(a.id());
        return set != null && set.contains(player.getUUID());
    }

    /** True if this world has ever seen this stone claimed, by anyone at all. */
    public static boolean any(MinecraftServer server, Milestones.Artifact a) {
        if (server == null || a == null) return false;
        StoneClaims d = get(server);
        Set<UUID> set = d.claimed.get(a.id());
        // Legacy stones count as claimed even with no UUIDs recorded. This keeps single-claim
        // worlds closed for stones obtained before the ledger existed.
        return (set != null && !set.isEmpty()) || d.legacy.contains(a.id());
    }

    /**
     * True if the stone's site is open: multiple stones are allowed, or nobody
     * has claimed this stone yet. Says nothing about any particular player.
     */
    public static boolean siteOpen(MinecraftServer server, Milestones.Artifact a) {
        return StoneRules.multiple(server) || !any(server, a);
    }

    /**
     * True if {@code player} does not have this stone yet and the world still
     * allows it to be claimed.
     */
    public static boolean mayClaim(ServerPlayer player, Milestones.Artifact a) {
        // has is checked first. It may record a claim as a side effect, after which any() is true
        // and the player is still refused, because they already hold the stone.
        if (player == null || a == null || has(player, a)) return false;
        return StoneRules.multiple(player.server) || !any(player.server, a);
    }

    /** Name of whoever claimed this stone first, or empty if unknown. */
    public static String first(MinecraftServer server, Milestones.Artifact a) {
        return server == null || a == null ? "" : get(server).first.getOrDefault(a.id(), "");
    }

    /**
     * Those among {@code players} who may still claim this stone, in the order
     * given, without duplicates. Creative and spectator players are left out.
     */
    public static List<ServerPlayer> eligible(Milestones.Artifact a,
            List<ServerPlayer> players) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (p == null || p.isCreative() || p.isSpectator()) continue;
            // This is a linear scan, so the check costs O(n²) in the number of players. That is
            // fine for typical player counts.
            if (out.contains(p)) continue;
            if (mayClaim(p, a)) out.add(p);
        }
        return out;
    }

    /** Records the claim, and the player's name as first claimant if none is set yet. */
    public static void record(ServerPlayer player, Milestones.Artifact a) {
        // Creative and spectator players are never recorded, so they cannot close a site in a
        // single-claim world.
        if (player == null || a == null || player.isCreative() || player.isSpectator()) return;
        StoneClaims d = get(player.server);
        // The first-claimant name and the dirty flag are updated only when the UUID is new, so
        // repeat calls write nothing.
        if (d.claimed.computeIfAbsent(a.id(), k -> new LinkedHashSet<>()).add(player.getUUID())) {
            d.first.putIfAbsent(a.id(), player.getGameProfile().getName());
            d.setDirty();
        }
    }

    /** Clears every record of this stone. */
    public static void forget(MinecraftServer server, Milestones.Artifact a) {
        // This also drops the legacy mark, so after forgetting, a single-claim world reopens this
        // stone's site.
        StoneClaims d = get(server);
        d.claimed.remove(a.id());
        d.first.remove(a.id());
        d.legacy.remove(a.id());
        d.setDirty();
    }

    // -- What a player carries --------------------------------------------

    /** The loose items that count as carrying this stone; the Tesseract has none. */
    private static Item[] items(Milestones.Artifact a) {
        return switch (a) {
            case TESSERACT -> new Item[0];
            case ORB -> new Item[]{ModItems.POWER_STONE.get()};
            // Either the item for the stone or the raw stone counts, so a player holding either
            // one has claimed it.
            case AETHER -> new Item[]{ModItems.AETHER.get(), ModItems.REALITY_STONE.get()};
            case EYE -> new Item[]{ModItems.EYE_OF_AGAMOTTO.get(), ModItems.TIME_STONE.get()};
            case MIND -> new Item[]{ModItems.MIND_STONE.get()};
            case SOUL -> new Item[]{ModItems.SOUL_STONE.get()};
        };
    }

    private static GemType gem(Milestones.Artifact a) {
        return switch (a) {
            case TESSERACT -> GemType.SPACE;
            case ORB -> GemType.POWER;
            case AETHER -> GemType.REALITY;
            case EYE -> GemType.TIME;
            case MIND -> GemType.MIND;
            case SOUL -> GemType.SOUL;
        };
    }

    static boolean carries(ServerPlayer player, Milestones.Artifact a) {
        if (player.isCreative() || player.isSpectator()) return false;
        Item[] want = items(a);
        // The Tesseract is never carried. This return skips the inventory scan for it.
        if (want.length == 0) return false;

        GemType g = gem(a);
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Stacks marked by OldUniverse are skipped, so items that OldUniverse.is flags never
            // count as carrying a stone.
            if (s.isEmpty() || OldUniverse.is(s)) continue;
            for (Item it : want) if (s.is(it)) return true;
            // A gauntlet counts only when it is not a creative gauntlet and the matching gem is
            // socketed.
            if (s.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(s)
                    && OldUniverse.socketed(s, g)) return true;
        }
        return false;
    }

    /** Whether the player has completed this mod advancement, when advancements count. */
    private static boolean advanced(ServerPlayer player, String id) {
        if (!OldUniverse.advancementsCount(player)) return false;
        var h = player.server.getAdvancements().get(MelmeLixMod.id(id));
        return h != null && player.getAdvancements().getOrStartProgress(h).isDone();
    }

    private static String advancement(Milestones.Artifact a) {
        return switch (a) {
            case TESSERACT -> "stone_space";
            case ORB -> "stone_power";
            case AETHER -> "stone_reality";
            case EYE -> "stone_time";
            case MIND -> "stone_mind";
            case SOUL -> "stone_soul";
        };
    }

    // -- Seeding from older saves -----------------------------------------

    /**
     * On the first start with this record, fills it from what the world already
     * knows: stones obtained before, and the trial's winners.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        try {
            StoneClaims d = get(server);
            // The version is set to VERSION only after seeding succeeds. A failed run leaves it
            // below VERSION, so seeding is tried again on the next start.
            if (d.version >= VERSION) return;

            // Stones already obtained, except the Tesseract, which comes from the trial.
            for (Milestones.Artifact a : Milestones.Artifact.values()) {
                if (a == Milestones.Artifact.TESSERACT) continue;
                if (Milestones.obtained(server, a)) {
                    d.legacy.add(a.id());
                    String who = Milestones.obtainer(server, a);
                    // The first claimant is set only when the obtainer is known and no first
                    // claimant exists yet. An empty name is never stored.
                    if (!who.isEmpty()) d.first.putIfAbsent(a.id(), who);
                }
            }
            // The Tesseract's claimants are the trial's winners.
            for (UUID u : TrialData.get(server).winners()) {
                // Trial winners go straight into claimed, while other stones only enter legacy. No
                // first name is set for the Tesseract here because only UUIDs are known.
                d.claimed.computeIfAbsent(Milestones.Artifact.TESSERACT.id(),
                        k -> new LinkedHashSet<>()).add(u);
            }

            d.version = VERSION;
            d.setDirty();
        } catch (RuntimeException e) {
            // Log and let the server come up anyway.
            LogUtils.getLogger().error("Infinity Bound: the stone claims couldn't be seeded", e);
        }
    }

    /**
     * Settles each player's claims once, the first time they are seen: from what
     * they carry, their advancements, or being the recorded obtainer; for the
     * Tesseract, from having won the trial.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        try {
            // The per-player mark makes this run once per player. Claims earned later come through
            // has and record instead.
            if (ChapterProgress.hasMark(player, PLAYER_MARK)) return;
            String name = player.getGameProfile().getName();

            for (Milestones.Artifact a : Milestones.Artifact.values()) {
                // The Tesseract result computed on this line is overwritten just below, so only
                // the trial decides it.
                boolean had = carries(player, a)
                        || advanced(player, advancement(a))
                        || (a != Milestones.Artifact.TESSERACT
                                && name.equals(Milestones.obtainer(player.server, a)));
                // The Tesseract counts only through the trial.
                if (a == Milestones.Artifact.TESSERACT) had = TrialOfTheRelic.won(player);
                if (had) {
                    StoneClaims d = get(player.server);
                    // This writes directly, unlike record. It does not skip creative players and
                    // does not set the first claimant.
                    if (d.claimed.computeIfAbsent(a.id(), k -> new LinkedHashSet<>())
                            .add(player.getUUID())) d.setDirty();
                }
            }
            // The mark is set only after every stone has been checked. An exception skips it, so
            // settling is retried on the next login.
            ChapterProgress.setMark(player, PLAYER_MARK);
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("Infinity Bound: a player's stone claims couldn't be settled", e);
        }
    }
}
