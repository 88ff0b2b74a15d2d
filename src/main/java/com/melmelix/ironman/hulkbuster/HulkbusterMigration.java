/*
 * Lists the players already in the world once, then checks each of them a single time when they
 * log in. On the first server start it records a flag and, for every player data file named by a
 * UUID, a candidate id. Both are kept in the overworld's saved data, so later starts skip the
 * listing. At login a player is taken out of the candidate set. If they have built mark 7 or
 * completed the quest, three Hulkbuster research tiers are set for them. Players who first join
 * after the scan are never candidates.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.quest.QuestProgress;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * One-time grant of the Hulkbuster research tiers to existing players.
 *
 * <p>On the first server start every player file present is listed as a candidate. Each candidate is
 * checked once, at login: if they had built mark 7 (or completed the {@code the_god_of_mischief}
 * quest), the Hulkbuster tiers are granted.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class HulkbusterMigration extends SavedData {

    /**
     * This name keys the record in overworld storage; under another name the world would have no
     * record and would be scanned again.
     */
    private static final String NAME = "melmelix_hulkbuster_r131";

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Whether the player-data directory has already been listed. */
    private boolean scanned;
    /** Players not yet checked for the grant. */
    private final Set<UUID> candidates = new HashSet<>();

    private static HulkbusterMigration get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HulkbusterMigration::new, HulkbusterMigration::read, null), NAME);
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        HulkbusterMigration data = get(server);
        // The saved flag makes the listing happen once per world. It is set before listing, so a
        // failed listing is not retried on a later start.
        if (data.scanned) {
            return;
        }
        data.scanned = true;
        Path dir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.forEach(f -> {
                    String n = f.getFileName().toString();
                    if (n.endsWith(".dat")) {
                        try {
                            // Strips the four-character ".dat" suffix. For example, "abc.dat"
                            // becomes "abc", which fails to parse as a UUID and is skipped.
                            data.candidates.add(UUID.fromString(n.substring(0, n.length() - 4)));
                        } catch (IllegalArgumentException ignored) {
                            // Not named after a player UUID.
                        }
                    }
                });
            } catch (IOException e) {
                LOGGER.warn("Hulkbuster migration: couldn't list {}", dir, e);
            }
        }
        // Marked dirty even when the directory is missing or unreadable, so the scanned flag is
        // still saved.
        data.setDirty();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            check(sp);
        }
    }

    /** Grants the Hulkbuster tiers once to a candidate who had built mark 7 or completed the quest. */
    public static void check(ServerPlayer player) {
        if (player.server == null) {
            return;
        }
        HulkbusterMigration data = get(player.server);
        // Removing the player first means each candidate is checked only once. A player who is not
        // a candidate, or one logging in again, stops here.
        if (!data.candidates.remove(player.getUUID())) {
            return;
        }
        // Marked dirty before the research test, so the removal is saved even when nothing is
        // granted.
        data.setDirty();

        PlayerResearch r = SuitResearch.of(player);
        boolean had = r.built(7)
                || QuestProgress.complete(player, "the_god_of_mischief");
        if (!had) {
            return;
        }

        // Writes the research with the three tiers added back under this player's UUID.
        SuitResearch.set(player.server, player.getUUID(), r
                .withTier("hulkbuster_legacy", 1)
                .withTier("hulkbuster_gantry", 1)
                .withTier("hulkbuster_mark44", 1));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("scanned", scanned);
        ListTag list = new ListTag();
        for (UUID id : candidates) {
            list.add(StringTag.valueOf(id.toString()));
        }
        tag.put("candidates", list);
        return tag;
    }

    /**
     * A missing flag reads as false and a missing list as empty; ids that do not parse are
     * dropped.
     */
    private static HulkbusterMigration read(CompoundTag tag, HolderLookup.Provider registries) {
        HulkbusterMigration data = new HulkbusterMigration();
        data.scanned = tag.getBoolean("scanned");
        ListTag list = tag.getList("candidates", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.candidates.add(UUID.fromString(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // Skip a malformed id.
            }
        }
        return data;
    }
}
