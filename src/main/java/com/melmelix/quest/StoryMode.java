package com.melmelix.quest;

import com.melmelix.network.StoryModePayload;
import com.melmelix.power.MindLocate;
import com.melmelix.power.WorldRules;
import com.melmelix.westview.MindGateSite;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.QuestSites;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Story Mode: a world-level, irreversible switch, stored as an overworld {@link SavedData} flag.
 *
 * <ul>
 *   <li><b>Off</b>: the milestone cap is raised to {@code Worthiness.max}, the quest sites are
 *       revealed, the stone quests are re-synced and the story worlds are erased ({@link StoryErase}).</li>
 *   <li>Who decides: a privileged player ({@link #mayDisable}) through the GUI request, or an
 *       operator with {@code /melmelix storymode off confirm}.</li>
 *   <li>Client: the status arrives via {@link StoryModePayload} (at login and on change).</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public class StoryMode extends SavedData {

    /**
     * This must match StoryErase's STORY_FILE without ".dat", or the startup deletion reads a
     * different record.
     */
    private static final String NAME = "melmelix_story_mode";
    /** How often (in ticks) the status is re-sent to clients if it changed. */
    private static final int CHECK_EVERY = 40;
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The client's own copy of the status (the server keeps its own in the {@link #instance} field). */
    public static volatile boolean clientOff;
    /**
     * This is the cache of the overworld's record. It is cleared on overworld unload and on server
     * stop, so a newly opened save never sees the last one's switch.
     */
    private static volatile StoryMode instance;
    /** What we last told each player: 1 = off, 2 = {@link #mayDisable}, so we only resend on change. */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    // ---- state -----------------------------------------------------------------------------

    private boolean off;
    private String offBy = "";
    private long offAt;

    // ---- reads (any side) -------------------------------------------------------------------

    /** Story Mode is still ON for this world. Counterpart of {@link #off(MinecraftServer)}. */
    public static boolean on(MinecraftServer server) {
        return !off(server);
    }

    public static boolean off(MinecraftServer server) {
        StoryMode s = get(server);
        return s != null && s.off;
    }

    /**
     * Same as {@link #off(MinecraftServer)} but from a level: on the client, {@link #clientOff} (the
     * server's last word); on the server, the real flag.
     */
    public static boolean off(Level level) {
        if (level == null) {
            return false;
        }
        // On the client this is only the last status the server sent, and it is false until the
        // first payload arrives.
        return level.isClientSide() ? clientOff : (level.getServer() != null && off(level.getServer()));
    }

    /**
     * The cheap worldgen read of the flag: the cached {@link #instance} if the overworld has loaded
     * it, no loading otherwise. Without a cached instance the answer is "not off".
     */
    public static boolean offForWorldgen() {
        StoryMode s = instance;
        return s != null && s.off;
    }

    private static StoryMode get(MinecraftServer server) {
        StoryMode s = instance;
        if (s == null && server != null) {
            // Loading through the overworld's storage also fills the cache.
            var ow = server.overworld();  // may be null when the overworld isn't loaded
            return ow == null ? null : load(ow);
        }
        return s;
    }

    private static StoryMode load(ServerLevel ow) {
        StoryMode s = ow.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(StoryMode::new, StoryMode::read, null), NAME);
        instance = s;  // cache it
        return s;
    }

    // ---- flipping the switch (server) ------------------------------------------------------

    /** Who may turn Story Mode off: privileged players. */
    public static boolean mayDisable(ServerPlayer p) {
        return WorldRules.privileged(p);
    }

    /**
     * A GUI turn-off request: checks here and then does it. Everyone gets the current status sent
     * back afterwards, whether the request succeeded or not.
     */
    public static void requestOff(ServerPlayer player) {
        if (off(player.server)) {
            player.displayClientMessage(Component.translatable("message.melmelix.story_mode.already_off")
                    .withStyle(ChatFormatting.GRAY), false);
        } else if (!mayDisable(player)) {
            player.displayClientMessage(Component.translatable("message.melmelix.story_mode.denied")
                    .withStyle(ChatFormatting.RED), false);
        } else {
            // The player's name is recorded as who turned it off. disable() decides again whether
            // it actually flips.
            disable(player.server, player.getGameProfile().getName());
        }
        // This is forced, so the requester's screen is corrected even when nothing changed.
        send(player, true);
    }

    /**
     * Turns off Story Mode, irreversibly for this world. Returns false if it's already off or the
     * state isn't available. Effects: {@link #apply}, the announcement to everyone (sound + chat),
     * the status sync to the clients and a worthiness recheck.
     */
    public static boolean disable(MinecraftServer server, String by) {
        StoryMode s = get(server);
        // A second call, or one without a loaded record, changes nothing. This is what makes the
        // switch one-way.
        if (s == null || s.off) {
            return false;
        }
        // The flag is set and marked dirty before apply(), so erased() is already true during the
        // evacuation. The travel veto and the scheduled checks act on the new state at once.
        s.off = true;
        s.offBy = by == null ? "" : by;
        // This records the overworld's game time in ticks, not wall-clock time.
        s.offAt = server.overworld().getGameTime();
        s.setDirty();
        LOGGER.info("Infinity Bound: story mode turned off for this world by {}", s.offBy);

        apply(server);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.melmelix.story_mode.off", s.offBy)
                        .withStyle(ChatFormatting.GOLD), false);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.MASTER, 0.8F, 0.7F);
            send(p, true);
            Worthiness.recheck(p);
        }
        return true;
    }

    /**
     * The flip's effects on the server: the milestone cap is raised to {@code Worthiness.max}, the
     * quest sites are revealed, the stone quests are re-synced and the story worlds are erased.
     */
    private static void apply(MinecraftServer server) {
        Milestones.raiseCap(server, Worthiness.max(server));
        revealSites(server);
        StoneQuests.syncAll(server);
        // Everyone inside a story world is sent to the overworld, the folders are deleted at the
        // next start, and a running Kolkata trip is ended.
        StoryErase.apply(server);
    }

    /**
     * Reveals the quest sites that are still hidden: the tesseract and sanctum sites (not on a flat
     * overworld) and the mind gate.
     */
    static void revealSites(MinecraftServer server) {
        if (!WorldCompat.flatOverworld(server)) {
            for (String key : new String[]{"tesseract", "sanctum"}) {
                var s = QuestSites.site(key);
                if (s != null && !s.revealed) {
                    QuestSites.reveal(server, key);
                }
            }
        }
        var gate = MindGateSite.site();
        if (gate != null && !gate.revealed) {
            MindGateSite.reveal(server);
        }
    }

    // ---- client sync (payload) ---------------------------------------------------------------------

    private static void send(ServerPlayer p, boolean force) {
        boolean isOff = off(p.server);
        boolean may = mayDisable(p);
        // For example, a record that is off, seen by a player who may disable it, gives 1|2 = 3.
        int state = (isOff ? 1 : 0) | (may ? 2 : 0);
        // put returns the previous value, so the record and the comparison happen in one step. It
        // is null for a player never sent to.
        Integer last = SENT.put(p.getUUID(), state);
        if (force || last == null || last != state) {  // only on change (or when forced)
            PacketDistributor.sendToPlayer(p, new StoryModePayload(isOff, may));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            send(p, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // With a period of 40 this passes on ticks 19, 59, 99 and so on, four ticks before
        // StoryErase's sweep.
        if (server.getTickCount() % CHECK_EVERY != CHECK_EVERY - 21) {
            return;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Unforced, so a packet goes out only when the player's off or may-disable bits differ
            // from the last ones sent.
            send(p, false);  // e.g. a change in who may disable it
        }
        if (off(server)) {
            // Repeated while off, so sites still hidden are revealed on later checks too.
            // revealSites skips those already revealed.
            revealSites(server);
        }
    }

    // The overworld's load warms up the cached instance; unloading and stopping clear it, so
    // that the next world re-reads from disk and doesn't inherit the previous one's switch.
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            load(level);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            instance = null;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        instance = null;
        SENT.clear();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .requires(MindLocate::allowed)
                .then(Commands.literal("storymode")
                        .requires(s -> s.hasPermission(2))  // operators only
                        .executes(ctx -> status(ctx.getSource()))
                        // A purely informative reply, because the switch is irreversible.
                        .then(Commands.literal("on").executes(ctx -> {
                            ctx.getSource().sendFailure(Component.translatable(
                                    off(ctx.getSource().getServer()) ? "commands.melmelix.storymode.locked" : "commands.melmelix.storymode.already_on"));
                            return 0;
                        }))
                        // Without "confirm" this only shows the prompt; "confirm" does it.
                        .then(Commands.literal("off")
                                .executes(ctx -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            off(ctx.getSource().getServer()) ? "commands.melmelix.storymode.already_off"
                                            : "commands.melmelix.storymode.confirm"));
                                    return 0;
                                })
                                .then(Commands.literal("confirm").executes(ctx -> turnOff(ctx.getSource()))))));
    }

    private static int status(CommandSourceStack source) {
        boolean isOff = off(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                isOff ? "commands.melmelix.storymode.status_off" : "commands.melmelix.storymode.status_on"), false);
        // A status query returns 1 while Story Mode is on and 0 once it is off.
        return isOff ? 0 : 1;
    }

    private static int turnOff(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (off(server)) {
            source.sendFailure(Component.translatable("commands.melmelix.storymode.already_off"));
            return 0;
        }
        // disable() can still return false here if the overworld's record cannot be loaded.
        if (!disable(server, source.getTextName())) {
            source.sendFailure(Component.translatable("commands.melmelix.storymode.failed"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.melmelix.storymode.done"), true);
        return 1;
    }

    // ---- serialization ----------------------------------------------------------------------------

    private static StoryMode read(CompoundTag tag, HolderLookup.Provider registries) {
        StoryMode s = new StoryMode();
        // Missing keys read as false, empty and 0, so an empty record means Story Mode is on.
        s.off = tag.getBoolean("Off");
        s.offBy = tag.getString("OffBy");
        s.offAt = tag.getLong("OffAt");
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Off", off);
        tag.putString("OffBy", offBy);
        tag.putLong("OffAt", offAt);
        return tag;
    }
}
