/*
 * Registers an operator-only `/siege` command tree whose branches each resolve a target player and
 * hand it to one private handler. Handlers work through SiegeQuest, Vision, ChapterProgress and
 * Aftermath, then reply through the command source; `mark` also flags quest progress dirty and
 * resends the lab state with SiegeNet. Each handler's int becomes Brigadier's result: 1 on
 * success, 0 on failure, and the aftermath revert returns how many clusters it put back.
 */
package com.melmelix.siege;

import com.melmelix.quest.QuestProgress;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/// `/siege` - the Wakanda helpers: set the Chapter 7 mark, force or leave the
/// vision, show the status, and revert the aftermath.
@EventBusSubscriber(modid = "melmelix")
public final class SiegeCommands {

    private SiegeCommands() {}

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Permission level 2 on the root gates every branch below it; each branch that takes a
        // player also has a bare form that targets the sender through self.
        event.getDispatcher().register(Commands.literal("siege")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("mark")
                        .then(Commands.argument("mark", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(marks(), b))
                                .executes(c -> mark(c, self(c)))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> mark(c, EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("vision")
                        .executes(c -> vision(c, self(c)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> vision(c, EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("abort")
                        .executes(c -> abort(c, self(c)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> abort(c, EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("status")
                        .executes(c -> status(c, self(c)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> status(c, EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("aftermath")
                        .then(Commands.literal("revert")
                                .executes(SiegeCommands::revert))));
    }

    /**
     * Throws when the source is not a player, such as the server console, so the bare forms fail
     * there and only the player-argument forms work.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }

    /**
     * Suggestions are "none" followed by each ORDER entry with its first three characters cut, so
     * an entry such as ws.herb is offered as herb.
     */
    private static String[] marks() {
        String[] out = new String[SiegeQuest.ORDER.length + 1];
        out[0] = "none";
        for (int i = 0; i < SiegeQuest.ORDER.length; i++) out[i + 1] = SiegeQuest.ORDER[i].substring(3);
        return out;
    }

    /// Sets the Chapter 7 mark outright: every `ws.` mark is cleared, then
    /// each mark in order is set up to and including the named one.
    private static int mark(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        String m = StringArgumentType.getString(c, "mark");
        // Ends any running vision before the marks it depends on are cleared and rewritten.
        Vision.abort(p, true);
        ChapterProgress.clearMarks(p.server, p.getUUID(), "ws.");
        if (!"none".equals(m)) {
            // Accepts both the short and the full form, so "herb" and "ws.herb" name the same
            // mark.
            String full = m.startsWith("ws.") ? m : "ws." + m;
            boolean known = Arrays.asList(SiegeQuest.ORDER).contains(full);
            if (!known) {
                c.getSource().sendFailure(Component.literal("Unknown Chapter 7 mark: " + m));
                return 0;
            }
            // Marks are set in ORDER from the first entry; the break comes after the matching
            // setMark, so the named mark is included. For example, naming the third entry sets
            // three marks.
            for (String o : SiegeQuest.ORDER) {
                ChapterProgress.setMark(p, o);
                if (o.equals(full)) break;
            }
        }
        // Runs after all marks are set, and on the "none" path too, so the client gets the final
        // state once.
        QuestProgress.dirty(p);
        SiegeNet.sync(p);
        // The true argument also broadcasts the change to other operators.
        c.getSource().sendSuccess(() -> Component.literal(
                "Chapter 7 of " + p.getGameProfile().getName() + " at " + m), true);
        return 1;
    }

    private static int vision(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Gives the player ws.herb when it is missing, then tries to begin the vision; the reply
        // and the result follow whatever begin returned.
        if (!SiegeQuest.has(p, "ws.herb")) SiegeQuest.mark(p, "ws.herb");
        boolean ok = Vision.begin(p);
        c.getSource().sendSuccess(() -> Component.literal(ok ? "Into the vision" : "Couldn't start the vision"), true);
        return ok ? 1 : 0;
    }

    private static int abort(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Replies with success whether or not a vision was running.
        Vision.abort(p, false);
        c.getSource().sendSuccess(() -> Component.literal("Out of the vision"), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // A negative stage means no Chapter 7 mark is set; otherwise it indexes ORDER. The reply
        // is not broadcast.
        int at = SiegeQuest.stage(p);
        String s = at < 0 ? "none" : SiegeQuest.ORDER[at];
        c.getSource().sendSuccess(() -> Component.literal("Chapter 7: " + s
                + (SiegeQuest.open(p) ? "" : " (not open)")
                + (Vision.active(p) ? ", in the vision" : "")), false);
        return 1;
    }

    private static int revert(CommandContext<CommandSourceStack> c) {
        ServerLevel level = SiegeSites.wakanda(c.getSource().getServer());
        // Returns 0 with no reply when the Wakanda level cannot be found.
        if (level == null) return 0;
        int n = Aftermath.revertAll(level);
        c.getSource().sendSuccess(() -> Component.literal("Put back " + n + " aftermath clusters"), true);
        return n;
    }
}
