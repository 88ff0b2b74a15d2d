package com.melmelix.world.wakanda;

import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.quest.QuestProgress;
import com.melmelix.siege.SiegeFlight;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.story.ChapterProgress;
import com.melmelix.ultron.UltronBoss;
import com.melmelix.ultron.ascended.AscendedBoss;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Tearing Wakanda's dimension down and letting the next boot build it again.
 *
 * <p>The reset is staged:
 * <ol>
 *   <li>{@code /melmelix wakanda reset} asks for confirmation;</li>
 *   <li>{@code ... confirm} writes a marker, closes the dimension to travel,
 *       ends the boss fights there and takes every player out (to their
 *       respawn point, the Helicarrier hangar or the overworld spawn);</li>
 *   <li>on the next {@code ServerAboutToStart} the dimension folder is deleted
 *       from disk, so the chunk generator builds it fresh.</li>
 * </ol>
 * {@code ... confirm quests} also clears the Wakanda ({@code ws.}) and depths
 * ({@code vd.}) quest marks of every player when they next log in.
 *
 * <p>Cancelling before the restart deletes the marker and the reset never
 * happens.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WakandaReset {

    /** The marker file's name in the save root: present = reset on next boot. */
    public static final String MARKER = "melmelix_wakanda_reset.pending";
    private static final Logger LOG = LogUtils.getLogger();

    /** Persistent-data compound and key holding the generation a player last saw. */
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Stored inside the PlayerPersisted compound so the value is kept across deaths and respawns.
     */
    private static final String GEN = "melmelix_wk_gen";

    /** Confirmation window: ticks after the asking command. */
    static final int CONFIRM_TICKS = 30 * 20;

    /**
     * Command sources that ran the asking command, by text name, mapped to the server tick it was
     * run on; confirm removes the entry whether or not it is still in time.
     */
    private static final Map<String, Integer> ASKED = new ConcurrentHashMap<>();

    /** True between confirm and the restart: travel into Wakanda is closed. */
    private static volatile boolean pending;

    private WakandaReset() {}

    public static boolean pending() {
        return pending;
    }

    // ----------------------------------------------------------- commands

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("wakanda")
                        .then(Commands.literal("reset")
                                .requires(s -> s.hasPermission(3))
                                .executes(ctx -> ask(ctx.getSource()))
                                .then(Commands.literal("confirm")
                                        .executes(ctx -> confirm(ctx.getSource(), false))
                                        .then(Commands.literal("quests")
                                                .executes(ctx -> confirm(ctx.getSource(), true))))
                                .then(Commands.literal("cancel")
                                        .executes(ctx -> cancel(ctx.getSource()))))));
    }

    private static int ask(CommandSourceStack src) {
        ASKED.put(src.getTextName(), src.getServer().getTickCount());
        src.sendSuccess(() -> Component.literal(
                "Wakanda reset (the Vibranium Depths: the nation itself stands in the overworld now "
                        + "and is not touched): any fight in the depths is ended, every player in the "
                        + "mines is sent to their return point, the mines are closed, and at the next "
                        + "restart their dimension is generated again from scratch. Quest progress is "
                        + "kept (add 'quests' to clear Chapter 7's Wakanda and Chapter 8's depths "
                        + "quests too). Type /melmelix wakanda reset confirm [quests] within 30 s.")
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int confirm(CommandSourceStack src, boolean quests) {
        var server = src.getServer();
        Integer at = ASKED.remove(src.getTextName());
        // The window is measured in server ticks: asked at tick 1000, confirm is accepted up to
        // tick 1600 and refused from tick 1601, and the entry is gone either way, so a late
        // confirm needs a fresh ask.
        if (at == null || server.getTickCount() - at > CONFIRM_TICKS) {
            src.sendFailure(Component.literal(
                    "Ask first: /melmelix wakanda reset (then confirm within 30 s)."));
            return 0;
        }
        try {
            // The marker is written before anything else changes: if writing fails, travel stays
            // open and nobody is moved. Its text, "quests" or "keep", is what the next boot reads
            // to decide whether quest marks are cleared.
            Files.writeString(marker(server), quests ? "quests" : "keep", StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Infinity Bound: couldn't write the Wakanda reset marker", e);
            src.sendFailure(Component.literal("Couldn't write the reset marker: " + e.getMessage()));
            return 0;
        }
        // Set before evacuating so that nobody can travel back in while the players are being
        // moved out.
        pending = true;

        // Run after the marker is written; a failure for one player is logged and the rest are
        // still moved.
        int out = evacuate(server);
        src.sendSuccess(() -> Component.literal(
                "Wakanda reset confirmed" + (quests ? " (quests too)" : "") + ": " + out
                        + " player(s) taken out; Wakanda is closed. Save and restart the server "
                        + "(single player: leave the world and load it again) to regenerate it. "
                        + "'/melmelix wakanda reset cancel' undoes this before the restart.")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int cancel(CommandSourceStack src) {
        try {
            Files.deleteIfExists(marker(src.getServer()));
        } catch (IOException e) {
            src.sendFailure(Component.literal("Couldn't remove the reset marker: " + e.getMessage()));
            return 0;
        }
        pending = false;
        ASKED.remove(src.getTextName());
        src.sendSuccess(() -> Component.literal("Wakanda reset cancelled; Wakanda is open again."), true);
        return 1;
    }

    /**
     * Ends the boss fights in the dimension and sends everyone there to their return point.
     * Returns how many players were moved.
     */
    static int evacuate(MinecraftServer server) {
        ServerLevel level = server.getLevel(Wakanda.KEY);
        if (level == null) {
            return 0;
        }
        // Take down any boss fight going on in the dimension first.
        try {
            UltronBoss.reset(level);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Infinity Bound: the Wakanda reset couldn't take down the depths' Ultron fight", e);
        }
        try {
            AscendedBoss.reset(level);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Infinity Bound: the Wakanda reset couldn't take down the Ascended fight", e);
        }
        int out = 0;
        // Iterates over a copy because teleporting a player out removes them from this level's
        // player list during the loop.
        for (ServerPlayer p : List.copyOf(level.players())) {
            try {
                // Any siege flight is ended and any ride left before the teleport, so the player
                // does not carry a flight or a vehicle along.
                SiegeFlight.abort(p);
                if (p.isPassenger()) {
                    p.stopRiding();
                }
                if (sendHome(p, server)) {
                    out++;
                    p.displayClientMessage(Component.literal("Wakanda is being rebuilt: you were brought out.")
                            .withStyle(ChatFormatting.GOLD), false);
                }
            } catch (RuntimeException e) {
                LOG.error("Infinity Bound: couldn't take {} out of Wakanda for its reset",
                        p.getGameProfile().getName(), e);
            }
        }
        return out;
    }

    /** A respawn point outside Wakanda, the Helicarrier hangar for briefed players, else the overworld spawn. */
    private static boolean sendHome(ServerPlayer p, MinecraftServer server) {
        ResourceKey<Level> dim = p.getRespawnDimension();
        BlockPos respawn = p.getRespawnPosition();
        // A respawn point inside Wakanda would put the player straight back into the dimension
        // being reset, so it is skipped.
        if (respawn != null && dim != null && !Wakanda.isLevel(dim)) {
            ServerLevel target = server.getLevel(dim);
            if (target != null) {
                // The respawn position is a block; adding 0.5 centres the player on it and 1.0
                // stands them on top of it.
                p.teleportTo(target, respawn.getX() + 0.5, respawn.getY() + 1.0,
                        respawn.getZ() + 0.5, p.getYRot(), 0f);
                return true;
            }
        }
        // Only players who hold the "ws.briefed" mark are sent to the Helicarrier hangar; all
        // others fall through to the overworld spawn.
        if (SiegeQuest.has(p, "ws.briefed")) {
            ServerLevel hub = server.getLevel(Helicarrier.KEY);
            if (hub != null) {
                Vec3 at = SiegeFlight.hangarSpot();
                p.teleportTo(hub, at.x, at.y, at.z, -90f, 0f);
                return true;
            }
        }
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return false;
        }
        var spawn = overworld.getSharedSpawnPos();
        // The spawn's stored Y may sit inside terrain, so the height is taken from the surface
        // heightmap, ignoring leaves.
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                spawn.getX(), spawn.getZ());
        p.teleportTo(overworld, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, p.getYRot(), 0f);
        return true;
    }

    static Path marker(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(MARKER);
    }

    // ------------------------------------------ closing the door pre-restart

    /** After confirm, travel into Wakanda is refused until the restart. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // HIGH priority makes this refusal come before normal-priority handlers that might act on
        // the travel.
        if (!pending || !Wakanda.isLevel(event.getDimension())) {
            return;
        }
        Entity travelling = event.getEntity();
        // Spectators may still enter; everyone else is turned away and told why.
        if (travelling instanceof ServerPlayer p && p.isSpectator()) {
            return;
        }
        event.setCanceled(true);
        if (travelling instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(
                            "Wakanda is closed until the server restarts.")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    // ------------------------------------------------- deleting and bumping

    private static boolean wiped;
    private static boolean wipedQuests;

    /** Before the levels are loaded: delete the dimension folder if a reset is marked. */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // Clear state left over from an earlier server run in this process.
        wiped = false;
        wipedQuests = false;
        pending = false;
        Path mark = marker(server);
        if (!Files.exists(mark)) {
            return;
        }
        try {
            String how = Files.readString(mark, StandardCharsets.UTF_8).trim();
            // Runs before the levels are loaded, so no files in this folder are open while it is
            // being deleted.
            Path dim = DimensionType.getStorageFolder(Wakanda.KEY, server.getWorldPath(LevelResource.ROOT));
            deleteTree(dim);
            // The marker is removed only after the whole folder is gone; an IOException partway
            // through keeps it, and the next boot deletes whatever is left.
            Files.deleteIfExists(mark);
            wiped = true;
            wipedQuests = "quests".equals(how);
            LOG.info("Infinity Bound: Wakanda was reset ({} deleted){}", dim,
                    wipedQuests ? ", Chapter 7/8's Wakanda quests to be cleared" : "");
        } catch (IOException e) {
            // Keep the marker: the next boot tries again.
            LOG.error("Infinity Bound: the Wakanda reset failed (the marker is kept: it tries again next start)", e);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest paths are visited first, so each directory is already empty when it is
            // deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /** Overworld saved data: the reset generation counter players catch up with. */
    static final class Data extends SavedData {
        /** Bumped once per completed reset. */
        int gen;
        /** The generation of the last completed reset that cleared quests. */
        int questsGen;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("gen", gen);
            tag.putInt("questsGen", questsGen);
            return tag;
        }

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.gen = tag.getInt("gen");
            d.questsGen = tag.getInt("questsGen");
            return d;
        }
    }

    static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::read, null), "melmelix_wakanda_reset");
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // The generation counter lives in overworld saved data, which only exists once the levels
        // are loaded, so the bump waits until the server has started.
        if (!wiped) {
            return;
        }
        Data d = data(event.getServer());
        d.gen++;
        if (wipedQuests) {
            // The quests generation takes the value of this reset: after gen becomes 3, questsGen
            // is 3 too, and any player who last saw 2 or lower gets cleared.
            d.questsGen = d.gen;
        }
        d.setDirty();
        wiped = false;
    }

    // ------------------------------------------- bringing players up to date

    /**
     * A player who last played in an older generation has their Wakanda quest marks
     * cleared if a quest-clearing reset happened since, and is moved to the landing
     * spot if they log in inside the rebuilt dimension.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Data d = data(p.server);
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        int seen = persisted.contains(GEN) ? persisted.getInt(GEN) : -1;
        if (seen < 0) {
            // No mark yet: someone inside the dimension is assumed to predate the
            // last reset; anyone elsewhere is treated as up to date.
            seen = (d.gen > 0 && Wakanda.isLevel(p.level())) ? d.gen - 1 : d.gen;
        }
        // The new generation is stored before any catch-up work, so each reset is applied to a
        // player only once, even if that work throws.
        persisted.putInt(GEN, d.gen);
        p.getPersistentData().put(PERSISTED, persisted);
        // Players already on the current generation get no quest clearing and are not moved.
        if (seen >= d.gen) {
            return;
        }

        // A quest-clearing reset since they last played: drop the Wakanda and depths marks.
        if (d.questsGen > seen) {
            ChapterProgress.clearMarks(p.server, p.getUUID(), "ws.");
            ChapterProgress.clearMarks(p.server, p.getUUID(), "vd.");
            QuestProgress.dirty(p);
        }

        // Logged in inside the rebuilt dimension: move to the landing spot.
        if (Wakanda.isLevel(p.level())) {
            double[] landing = WakandaAccess.landing(p.serverLevel(), true, 0, 0);
            // The player is placed 2 blocks above the landing point, with the fall distance reset
            // and 6 s of slow falling (120 ticks), so they land without taking damage.
            p.teleportTo(p.serverLevel(), landing[0], landing[1] + 2, landing[2],
                    p.getYRot(), 0f);
            p.resetFallDistance();
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, false, false, false));
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Confirmations and the travel lock only last for the server's lifetime.
        ASKED.clear();
        pending = false;
    }
}
