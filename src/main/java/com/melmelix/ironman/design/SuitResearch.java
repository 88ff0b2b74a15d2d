package com.melmelix.ironman.design;

import com.melmelix.ironman.accelerator.AcceleratorEvents;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.research.ResearchNodes;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * What every player has built, fitted and which marks they own. Lives in the overworld {@link
 * SavedData}.
 *
 * Server authoritative: {@link #buy} subtracts the XP and {@link #markBuilt} records a mark
 * once it is built, so the client can't unlock a fitting on its own.
 */
public class SuitResearch extends SavedData {
    private static final String NAME = "melmelix_suit_research";

    private final Map<UUID, PlayerResearch> players = new HashMap<>();

    public static SuitResearch get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(SuitResearch::new, SuitResearch::read, null), NAME);
    }

    public static PlayerResearch of(MinecraftServer server, UUID player) {
        return server == null ? PlayerResearch.NONE : get(server).players.getOrDefault(player, PlayerResearch.NONE);
    }

    public static PlayerResearch of(ServerPlayer player) {
        return of(player.server, player.getUUID());
    }

    /** Replaces one player's research and tells them, if they're online. */
    public static void set(MinecraftServer server, UUID player, PlayerResearch research) {
        SuitResearch data = get(server);
        PlayerResearch before = data.players.put(player, research);
        if (!research.equals(before)) {
            data.setDirty();
            ServerPlayer sp = server.getPlayerList().getPlayer(player);
            if (sp != null) SuitDesignNetwork.sendResearch(sp);
        }
    }

    /** Why a {@link #buy} was refused or what it gave, for the wardrobe to explain. */
    public enum Result { BOUGHT, UNKNOWN, MAXED, PREREQUISITE, XP, STORY, REQUIRES, GRANT_ONLY }

    /**
     * Buys {@code id} if they can afford it: experience levels are spent,
     * creative players get it for free. Server-side only, because this
     * is what writes the research down.
     */
    public static Result buy(ServerPlayer player, String id) {
        if ("mark2".equals(id)) {
            //Mark 2 goes through the lab progress rather than a fitting tier.
            LabProgress.mark(player, 256);
            return Result.BOUGHT;
        }
        if (ResearchNodes.isNode(id)) return ResearchNodes.buy(player, id);
        Fitting f = Fitting.byId(id);
        if (f == null) return Result.UNKNOWN;

        PlayerResearch r = of(player);
        int next = r.tier(f) + 1;
        if (next > f.maxTier()) return Result.MAXED;

        Research research = f.research(next);
        if (research.prerequisiteMark() != 0 && !r.built(research.prerequisiteMark())) {
            return Result.PREREQUISITE;
        }
        if (!player.isCreative()) {
            if (player.experienceLevel < research.xpLevels()) return Result.XP;
            player.giveExperienceLevels(-research.xpLevels());
        }
        set(player.server, player.getUUID(), r.withTier(f.id(), next));
        return Result.BOUGHT;
    }

    /** Marks {@code mark} (1 to 7) as physically built. */
    public static void markBuilt(MinecraftServer server, UUID player, int mark) {
        if (mark < 1 || mark > 7) return;
        boolean first = !SuitResearch.of(server, player).built(mark);
        set(server, player, of(server, player).withBuilt(mark));
        //`first` tells the accelerator whether this mark had been built before.
        AcceleratorEvents.markBuilt(server, player, mark, first);
    }

    /** Unlocks mark {@code mark} (Mark II..VII) for {@code player}. */
    public static void unlock(MinecraftServer server, UUID player, int mark) {
        if (mark < 2 || mark > 7) return;
        set(server, player, of(server, player).withUnlocked(mark));
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        players.forEach((id, r) -> {
            CompoundTag t = new CompoundTag();
            CompoundTag tiers = new CompoundTag();
            r.tiers().forEach(tiers::putInt);
            t.put("tiers", tiers);
            t.putInt("unlocked", r.unlockedMask());
            t.putInt("built", r.builtMask());
            all.put(id.toString(), t);
        });
        tag.put("players", all);
        return tag;
    }

    private static SuitResearch read(CompoundTag tag, HolderLookup.Provider registries) {
        SuitResearch data = new SuitResearch();
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            try {
                CompoundTag t = all.getCompound(key);
                Map<String, Integer> tiers = new TreeMap<>();
                CompoundTag ts = t.getCompound("tiers");
                for (String id : ts.getAllKeys()) tiers.put(id, ts.getInt(id));
                data.players.put(UUID.fromString(key),
                        new PlayerResearch(tiers, t.getInt("unlocked"), t.getInt("built")));
            } catch (IllegalArgumentException ignored) {
                //An unparseable player id: skip this one entry, keep the rest.
            }
        }
        return data;
    }
}
