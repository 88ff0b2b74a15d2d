package com.melmelix.event;

import com.melmelix.quest.QuestAdmin;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

// Fires SCRIPTED story beats that don't hang off one specific item or invasion.
// Each beat is registered by id as a StoryEvent and fired by command (op 2+), which is
// registered through QuestAdmin.under:
//
//   event <id>         trigger the beat for real and mark it as fired
//   event <id> test    run the beat without marking it as fired
//
// This class delivers the REQUEST; each StoryEvent.trigger does its own story work.
@EventBusSubscriber(modid = "melmelix")
public final class StoryEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** A scripted story beat. trigger receives the server, the player who ran the command (null if the
     *  source isn't a player) and whether this is a test run. */
    @FunctionalInterface
    public interface StoryEvent { void trigger(MinecraftServer server, ServerPlayer player, boolean isTest); }

    /** id -> story beat, in registration order. */
    private static final Map<String, StoryEvent> EVENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private StoryEvents() {}

    /** Register a scripted story beat by id (or replace an existing one). */
    public static void register(String id, StoryEvent event) {
        // Null ids or beats are ignored silently rather than stored, so get and run never see a
        // null value for a present key.
        if (id == null || event == null) return;
        EVENTS.put(id, event);
    }

    /** Look up a registered beat, or null. */
    public static StoryEvent get(String id) { return EVENTS.get(id); }

    /** Registered beat ids, in order. */
    public static java.util.Set<String> ids() {
        // Copies the key set while holding the map's lock, because iterating a synchronizedMap
        // view unlocked can throw ConcurrentModificationException if another thread registers a
        // beat meanwhile; callers get a snapshot in registration order.
        synchronized (EVENTS) { return new java.util.LinkedHashSet<>(EVENTS.keySet()); }
    }

    // ------------------------------------------------------------------------------------------
    //  WORLD STATE — which beats have fired, saved with the overworld.
    // ------------------------------------------------------------------------------------------

    static final class Data extends SavedData {
        private static final String ID = "melmelix_story_events";
        final java.util.Set<String> done = new java.util.LinkedHashSet<>();

        static Data get(MinecraftServer server) {
            if (server == null || server.overworld() == null) return null;
            // One shared record per world, stored with the overworld's data so it survives
            // restarts and is the same whatever dimension the command comes from; returns null
            // before the overworld exists, and every caller treats that as "not done".
            return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(Data::new, Data::load, null), ID);
        }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (String s : done) list.add(StringTag.valueOf(s));
            tag.put("done", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // Entries that aren't string tags are skipped by getList's type filter, so a saved
            // list of another type loads as an empty set.
            ListTag list = tag.getList("done", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) d.done.add(list.getString(i));
            return d;
        }
    }

    /** True if a beat has already fired in this world. */
    public static boolean isDone(MinecraftServer server, String id) {
        Data d = Data.get(server);
        return d != null && d.done.contains(id);
    }

    /** Record that a beat has fired. */
    public static void markDone(MinecraftServer server, String id) {
        Data d = Data.get(server);
        // Only a real change marks the data dirty, so firing an already fired beat writes nothing
        // new to disk.
        if (d != null && d.done.add(id)) d.setDirty();
    }

    /** Forget a fired beat so it can be replayed. */
    public static void clearDone(MinecraftServer server, String id) {
        Data d = Data.get(server);
        // Removing an id that was never marked is a no-op and leaves the data clean.
        if (d != null && d.done.remove(id)) d.setDirty();
    }

    // ------------------------------------------------------------------------------------------
    //  THE COMMAND — trigger or test a beat. Op 2+ only.
    // ------------------------------------------------------------------------------------------

    private static final SuggestionProvider<CommandSourceStack> SUGGEST =
            (ctx, b) -> SharedSuggestionProvider.suggest(ids(), b);

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> cmd = QuestAdmin.under(
                Commands.literal("event")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("event", StringArgumentType.word())
                                .suggests(SUGGEST)
                                .executes(ctx -> run(ctx, false))
                                .then(Commands.literal("test")
                                        .executes(ctx -> run(ctx, true)))));
        event.getDispatcher().register(cmd);
    }

    /** Trigger (or test-trigger) a named story beat and report the result to the command source. */
    private static int run(CommandContext<CommandSourceStack> ctx, boolean isTest) {
        CommandSourceStack source = ctx.getSource();
        // Matches the argument name given to Commands.argument in onRegisterCommands; renaming one
        // without the other breaks lookup.
        String id = StringArgumentType.getString(ctx, "event");

        StoryEvent event = EVENTS.get(id);
        if (event == null) {
            source.sendFailure(Component.translatable("commands.melmelix.event.unknown", id));
            return 0;
        }

        // Console and command-block sources have no player entity, so beats must accept a null
        // player.
        ServerPlayer player = source.getEntity() instanceof ServerPlayer sp ? sp : null;
        MinecraftServer server = source.getServer();

        // Mark the beat as fired before running it, unless this is a test.
        if (!isTest) markDone(server, id);
        try {
            event.trigger(server, player, isTest);
        } catch (RuntimeException ex) {
            // A failing beat is logged and reported instead of propagating.
            LOGGER.error("Story event {} failed", id, ex);
            source.sendFailure(Component.translatable("commands.melmelix.event.failed", id));
            return 0;
        }

        final String key = isTest ? "commands.melmelix.event.tested" : "commands.melmelix.event.triggered";
        // The success message is also broadcast to other operators (the true flag), while failures
        // go only to the source.
        source.sendSuccess(() -> Component.translatable(key, id).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }
}
