package com.melmelix.quantum.realm;

import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quest.QuestProgress;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.dimension.DimensionType;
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
 * Regenerating the whole Quantum Realm.
 *
 * <p>{@code /melmelix quantum reset} (permission level 3), then {@code confirm [quests]}, takes every
 * player out of the realm and closes it. At the next server start the realm's dimension folder is deleted,
 * so it is generated again. After the start the reset counter advances; on their next login, players who
 * were in the realm are put back at the landing, and with {@code quests} Chapter 5's {@code qm.} realm-quest
 * marks are cleared as well.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RealmReset {

    private RealmReset() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** How long after asking a confirmation is accepted */
    static final int CONFIRM_TICKS = 600; // 30 s

    /** Who typed {@code reset} and when - confirmation must come from the same source, promptly */
    private static final Map<String, Integer> ASKED = new ConcurrentHashMap<>();

    /**
     * Name of the marker file in the world folder that arms the reset; it holds {@code quests} or
     * {@code keep}, and is read by {@link #onAboutToStart}.
     */
    public static final String MARKER = "melmelix_quantum_reset.pending";

    /** The reset marker, armed and not yet carried out */
    private static volatile boolean pending;

    /** Players being taken out of the realm on reset */
    private static final Set<UUID> EVACUATING = ConcurrentHashMap.newKeySet();

    /** Did this start delete the realm's dimension folder? Gates the post-start counter bump */
    private static boolean wiped;

    /** Did this reset ask for the realm quests to be cleared too? */
    private static boolean wipedQuests;

    /** A player is being taken out of the realm right now */
    public static boolean evacuating(ServerPlayer p) {
        return p != null && EVACUATING.contains(p.getUUID());
    }

    /**
     * True while a reset is pending, or while this player's recorded generation is behind the
     * current reset counter.
     */
    public static boolean settling(ServerPlayer p) {
        if (pending) {
            return true;
        }
        // Without a server there is no counter to compare against, so the player is not treated as
        // settling.
        if (p == null || p.server == null) {
            return false;
        }
        net.minecraft.nbt.CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        // A player with no recorded generation is not settling here; onLogin assigns one at their
        // next login.
        return persisted.contains(GEN) && persisted.getInt(GEN) < data(p.server).gen;
    }

    /**
     * The reset counter, bumped in {@link #onStarted} after each reset, and the generation at which the
     * quests were last asked to be cleared.
     */
    static final class Data extends SavedData {

        int gen;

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
        // Stored in the overworld's data storage, so it survives the deletion of the realm's own
        // dimension folder.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::read, null), "melmelix_quantum_reset");
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("quantum")
                        .then(Commands.literal("reset").requires(s -> s.hasPermission(3))
                                .executes(ctx -> ask(ctx.getSource()))
                                .then(Commands.literal("confirm")
                                        .executes(ctx -> confirm(ctx.getSource(), false))
                                        .then(Commands.literal("quests")
                                                .executes(ctx -> confirm(ctx.getSource(), true))))
                                .then(Commands.literal("cancel").executes(ctx -> cancel(ctx.getSource())))))
        );
    }

    private static int ask(CommandSourceStack src) {
        // Records the ask as a server tick; a second ask replaces the earlier time.
        ASKED.put(src.getTextName(), src.getServer().getTickCount());
        src.sendSuccess(() -> Component.literal(
                "Quantum Realm reset: every player in the realm is sent back where they came in from, "
                        + "the realm is closed, and at the next restart its whole dimension (terrain, "
                        + "sites, the foundry, the rift, the peoples) is generated again from scratch. "
                        + "Quest progress is kept (add 'quests' to clear Chapter 5's realm quests too). "
                        + "Type /melmelix quantum reset confirm [quests] within 30 s.")
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int confirm(CommandSourceStack src, boolean quests) {
        MinecraftServer server = src.getServer();
        // Removed whether or not it is still valid, so every confirm needs a fresh ask.
        Integer at = ASKED.remove(src.getTextName());
        if (at == null || server.getTickCount() - at > CONFIRM_TICKS) {
            src.sendFailure(Component.literal(
                    "Ask first: /melmelix quantum reset (then confirm within 30 s)."));
            return 0;
        }
        try {
            // The marker is written before the realm is closed. If the write fails, nothing is
            // closed and no restart will wipe anything.
            java.nio.file.Files.writeString(marker(server), quests ? "quests" : "keep",
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Infinity Bound: couldn't write the Quantum Realm reset marker", e);
            src.sendFailure(Component.literal("Couldn't write the reset marker: " + e.getMessage()));
            return 0;
        }
        // Set before evacuating so that onTravel blocks anyone trying to enter while players are
        // being moved out.
        pending = true;
        int out = evacuate(server);
        src.sendSuccess(() -> Component.literal(
                "Quantum Realm reset confirmed" + (quests ? " (quests too)" : "") + ": "
                + out + " player(s) taken out; the realm is closed. Save and restart "
                + "the server (single player: leave the world and load it again) to regenerate it. "
                + "'/melmelix quantum reset cancel' undoes this before the restart.")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int cancel(CommandSourceStack src) {
        try {
            // Deleting a marker that is already gone is not an error, so cancel also works when no
            // reset was asked.
            java.nio.file.Files.deleteIfExists(marker(src.getServer()));
        } catch (IOException e) {
            src.sendFailure(Component.literal("Couldn't remove the reset marker: " + e.getMessage()));
            return 0;
        }
        pending = false;
        ASKED.remove(src.getTextName());
        src.sendSuccess(() -> Component.literal(
                "Quantum Realm reset cancelled; the realm is open again."), true);
        return 1;
    }

    /** Takes everyone out of the realm; returns how many players left it */
    static int evacuate(MinecraftServer server) {
        ServerLevel level = QuantumRealm.level(server);
        if (level == null) {
            return 0;
        }
        int n = 0;
        // Copies the list first, because leaving the realm removes the player from level.players()
        // mid-loop.
        for (ServerPlayer p : java.util.List.copyOf(level.players())) {
            // Marks the player for the duration of the move so other handlers can tell it from an
            // ordinary exit; finally clears the mark even when leave throws.
            EVACUATING.add(p.getUUID());
            try {
                if (p.isPassenger()) {
                    p.stopRiding();
                }
                if (QuantumRealm.leave(p)) {
                    n++;
                    p.displayClientMessage(Component.literal(
                            "The Quantum Realm is being rebuilt: you were brought out.")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            } finally {
                EVACUATING.remove(p.getUUID());
            }
        }
        return n;
    }

    static Path marker(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(MARKER);
    }

    /**
     * Entering the realm is closed while the reset is pending: the dimension is about to be deleted.
     * Spectators may still pass.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (pending && QuantumRealm.isLevel(event.getDimension())
                && !(event.getEntity() instanceof ServerPlayer p && p.isSpectator())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer p) {
                p.displayClientMessage(Component.literal(
                        "The Quantum Realm is closed until the server restarts.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    // --- the regeneration boundary ---------------------------------------------------------------

    /**
     * If the reset marker is present, deletes the realm's dimension folder before the levels load, then
     * the marker. On failure the marker is kept, so the next start tries again.
     */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // Static state survives between integrated-server sessions in one JVM, so each start
        // begins cleared.
        wiped = false;
        wipedQuests = false;
        pending = false;
        Path mark = marker(server);
        if (!java.nio.file.Files.exists(mark)) {
            return;
        }
        try {
            String how = java.nio.file.Files.readString(mark, java.nio.charset.StandardCharsets.UTF_8).trim();
            Path dim = DimensionType.getStorageFolder(QuantumRealm.KEY,
                    server.getWorldPath(LevelResource.ROOT));
            deleteTree(dim);
            // The marker is removed only after the tree is gone; any IOException before this line
            // keeps it for a retry.
            java.nio.file.Files.deleteIfExists(mark);
            wiped = true;
            // Any marker content other than exactly "quests" after trimming, including "keep",
            // keeps quest progress.
            wipedQuests = "quests".equals(how);
            LOG.info("Infinity Bound: the Quantum Realm was reset ({} deleted){}", dim,
                    wipedQuests ? ", Chapter 5's realm quests to be cleared" : "");
        } catch (IOException e) {
            LOG.error("Infinity Bound: the Quantum Realm reset failed (the marker is kept: it tries "
                    + "again next start)", e);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!java.nio.file.Files.exists(dir)) {
            return;
        }
        try (var walk = java.nio.file.Files.walk(dir)) {
            // Reverse order lists children before their parents, so each directory is empty when
            // it is deleted.
            for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) {
                java.nio.file.Files.delete(p);
            }
        }
    }

    /**
     * After a start that deleted the realm, advances the reset counter (and the quest counter, if asked).
     * A start that reset nothing changes nothing.
     */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        if (!wiped) {
            return;
        }
        Data d = data(event.getServer());
        // Each wipe bumps the counter once. Players whose stored generation is lower are brought
        // up to date at login.
        d.gen++;
        if (wipedQuests) {
            // onLogin clears the qm. marks of every player whose generation is behind this
            d.questsGen = d.gen;
        }
        d.setDirty();
        // Cleared so that a second started event in the same session cannot bump the counter
        // again.
        wiped = false;
    }

    /**
     * On login, brings a player up to date with the resets since they were last seen: clears the realm
     * quest marks if asked, moves a player in the realm to the landing, and sends a quest-stranded player
     * back into the realm.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Data d = data(p.server);
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        // no recorded generation: a player inside the realm counts as one reset behind
        int seen = persisted.contains(GEN) ? persisted.getInt(GEN) : -1;
        if (seen < 0) {
            // Only on the first reset can an unrecorded player be behind: with gen 0 nobody is,
            // and with gen 3 someone found in the realm is given 2.
            seen = d.gen > 0 && QuantumRealm.isLevel(p.level()) ? d.gen - 1 : d.gen;
        }
        // Already current: only records the generation and returns.
        if (seen >= d.gen) {
            persisted.putInt(GEN, d.gen);
            p.getPersistentData().put(PERSISTED, persisted);
            return;
        }

        // The generation is written before any correction, so a failure below does not repeat the
        // work at the next login.
        persisted.putInt(GEN, d.gen);
        p.getPersistentData().put(PERSISTED, persisted);
        // Clears quest marks only if a quest-clearing reset happened after the generation the
        // player last saw.
        if (d.questsGen > seen) {
            ChapterProgress.clearMarks(p.server, p.getUUID(), "qm.");
            QuestProgress.dirty(p);
        }
        ServerLevel realm = QuantumRealm.level(p.server);
        if (realm == null) {
            return;
        }
        if (QuantumRealm.isLevel(p.level())) {
            // they were in the realm when it was wiped: put them down at the landing, falling slowly
            Vec3 l = QuantumRealm.landing();
            // Three blocks above the landing with fall distance reset and 120 ticks (6 s) of
            // hidden slow falling, so landing on freshly generated ground does no damage.
            p.teleportTo(realm, l.x, l.y + 3, l.z, p.getYRot(), 0f);
            p.resetFallDistance();
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, false, false, false));
        } else if (QuantumQuest.stranded(p) && !p.isCreative() && !p.isSpectator()) {
            QuantumRealm.enter(p);
        }
    }

    /** Clears the command and reset state when the server stops */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Resets per-session state; a marker file left on disk re-arms the reset at the next
        // start.
        ASKED.clear();
        EVACUATING.clear();
        pending = false;
    }

    /** The player's persistent tag that survives death */
    private static final String PERSISTED = "PlayerPersisted";

    /** The per-player key holding the last reset generation they were brought up to */
    private static final String GEN = "melmelix_qr_gen";
}
