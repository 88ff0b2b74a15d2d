package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every player-saved suit in the world, whoever made it. Lives in the overworld {@link
 * SavedData}.
 *
 * Built-in designs aren't stored here, which is why {@link #find(MinecraftServer, UUID)} goes
 * through {@link DefaultDesigns} first.
 *
 * Owner and server authoritative, same line as {@link SuitResearch}: the owner can rename,
 * update and delete, nobody else gets near it, and an import re-runs the rules here rather
 * than trusting the caller.
 */
public class SuitDesigns extends SavedData {
    private static final String NAME = "melmelix_suit_designs";

    static final Logger LOGGER = LoggerFactory.getLogger("MelmeLix/SuitDesigns");

    private final Map<UUID, SuitDesignData> designs = new LinkedHashMap<>();

    public static SuitDesigns get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(SuitDesigns::new, SuitDesigns::read, null), NAME);
    }

    /**
     * Builtins first. With a null {@code server}, anything that isn't a builtin resolves to null.
     */
    public static SuitDesignData find(MinecraftServer server, UUID id) {
        SuitDesignData builtin = DefaultDesigns.byId(id);
        if (builtin != null) return builtin;
        return server == null ? null : get(server).designs.get(id);
    }

    /** What one player has saved, in the order they were first saved. */
    public static List<SuitDesignData> of(MinecraftServer server, UUID owner) {
        List<SuitDesignData> out = new ArrayList<>();
        for (SuitDesignData d : get(server).designs.values()) {
            if (d.owner().equals(owner)) out.add(d);
        }
        return out;
    }

    /** Every design {@code player} can wear: the builtins they've unlocked, then their own. */
    public static List<SuitDesignData> available(ServerPlayer player) {
        PlayerResearch research = SuitResearch.of(player);
        List<SuitDesignData> out = new ArrayList<>();
        for (SuitDesignData d : DefaultDesigns.allBuiltins()) {
            if (research.unlocked(d.builtinMark())) out.add(d);
        }
        out.addAll(of(player.server, player.getUUID()));
        return out;
    }

    /**
     * Whether {@code player} may put this one on. A builtin is theirs when they've unlocked
     * its mark. Custom designs only ever work for their owner, and only when complete.
     */
    public static boolean usable(ServerPlayer player, SuitDesignData d) {
        if (d == null) return false;
        if (d.builtin()) return SuitResearch.of(player).unlocked(d.builtinMark());
        return d.owner().equals(player.getUUID()) && d.complete();
    }

    /**
     * Saves a new Mark 2 design for {@code player} with nothing fitted. Null is success,
     * otherwise an error key.
     */
    public static String create(ServerPlayer player, String name) {
        return create(player, name, 2, false);
    }

    /**
     * Saves a new design for {@code player}: Mark {@code mark}, with their researched fittings
     * when {@code withAttachments}. Null is success, otherwise an error key.
     */
    public static String create(ServerPlayer player, String name, int mark, boolean withAttachments) {
        MinecraftServer server = player.server;
        if (!SuitOptions.allowCustomSuits(server)) return "disabled";
        if (of(server, player.getUUID()).size() >= 20) {
            return "too_many";
        }
        SuitDesignData design = SuitDesignData.preset(UUID.randomUUID(), player.getUUID(),
                DesignRules.cleanName(name), mark,
                withAttachments ? SuitResearch.of(player) : null);
        put(server, design);
        return null;
    }

    /**
     * Replaces one of {@code player}'s own designs with {@code updated}. Null is success,
     * otherwise an error key to show them.
     */
    public static String update(ServerPlayer player, SuitDesignData updated) {
        MinecraftServer server = player.server;
        if (!SuitOptions.allowCustomSuits(server)) return "disabled";

        SuitDesignData had = get(server).designs.get(updated.id());
        if (had == null || !had.owner().equals(player.getUUID()) || DefaultDesigns.isBuiltin(updated.id())) {
            //Somebody else's, gone, or trying to overwrite a builtin.
            return "not_yours";
        }

        SuitDesignData clean = updated.toBuilder().owner(player.getUUID()).builtinMark(0).imported(false).build();
        List<String> problems = DesignRules.problems(clean, SuitResearch.of(player));
        if (!problems.isEmpty()) return problems.get(0);

        put(server, clean);
        return null;
    }

    /** Returns null on success, otherwise an error key to show them. */
    public static String delete(ServerPlayer player, UUID id) {
        MinecraftServer server = player.server;
        if (DefaultDesigns.isBuiltin(id)) return "builtin";

        SuitDesigns data = get(server);
        SuitDesignData had = data.designs.get(id);
        if (had == null || !had.owner().equals(player.getUUID())) return "not_yours";

        data.designs.remove(id);
        data.setDirty();
        SuitDesignNetwork.sendRemoved(player, id);
        return null;
    }

    /** Returns null on success, otherwise an error key to show them. */
    public static String rename(ServerPlayer player, UUID id, String name) {
        MinecraftServer server = player.server;
        SuitDesignData had = get(server).designs.get(id);
        if (had == null || !had.owner().equals(player.getUUID()) || DefaultDesigns.isBuiltin(id)) {
            return "not_yours";
        }
        if (!DesignRules.validName(name)) return "suit.melmelix.problem.name";
        put(server, had.toBuilder().name(name).build());
        return null;
    }

    /**
     * Takes in a design the player brought from elsewhere, under a fresh id and owned by them.
     * Returns null on success, otherwise an error key to show them.
     */
    public static String importUpload(ServerPlayer player, SuitDesignData uploaded) {
        MinecraftServer server = player.server;
        if (!SuitOptions.allowCustomSuits(server)) return "disabled";
        if (of(server, player.getUUID()).size() >= 20) {
            return "too_many";
        }
        //Caps the combined size of the uploaded PNGs.
        if (uploaded.textures().bytes() > 524288) {
            return "suit.melmelix.problem.texture_size";
        }

        SuitDesignData cleaned = DesignRules.importClean(uploaded, UUID.randomUUID(),
                player.getUUID(), SuitResearch.of(player));
        put(server, cleaned);
        return null;
    }

    /** Saves one and tells its owner if they're on. Only ever custom designs land here. */
    public static void put(MinecraftServer server, SuitDesignData design) {
        if (design.builtin()) throw new IllegalArgumentException("builtins aren't stored");
        SuitDesigns data = get(server);
        data.designs.put(design.id(), design);
        data.setDirty();

        ServerPlayer owner = server.getPlayerList().getPlayer(design.owner());
        if (owner != null) SuitDesignNetwork.sendDesign(owner, design);
    }

    /** Removes one, if stored, and tells its owner if they're on. */
    public static void remove(MinecraftServer server, UUID id) {
        SuitDesigns data = get(server);
        SuitDesignData had = data.designs.remove(id);
        if (had == null) return;
        data.setDirty();
        ServerPlayer owner = server.getPlayerList().getPlayer(had.owner());
        if (owner != null) SuitDesignNetwork.sendRemoved(owner, id);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SuitDesignData d : designs.values()) {
            SuitDesignCodecs.CODEC.encodeStart(NbtOps.INSTANCE, d)
                    .resultOrPartial(e -> LOGGER.warn("Infinity Bound: couldn't save suit design {}: {}", d.id(), e))
                    .ifPresent(list::add);
        }
        tag.put("designs", list);
        return tag;
    }

    private static SuitDesigns read(CompoundTag tag, HolderLookup.Provider registries) {
        SuitDesigns data = new SuitDesigns();
        ListTag list = tag.getList("designs", Tag.TAG_COMPOUND);
        for (Tag t : list) {
            SuitDesignCodecs.CODEC.parse(NbtOps.INSTANCE, t)
                    .resultOrPartial(e -> LOGGER.warn("Infinity Bound: couldn't read a suit design: {}", e))
                    .ifPresent(d -> {
                        if (!d.builtin()) data.designs.put(d.id(), d);
                    });
        }
        return data;
    }
}
