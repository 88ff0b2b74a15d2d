/*
 * Registers the `initiative_recruiter` story event and two admin command trees, `/initiative` and
 * `/helicarrier`, both needing permission level 2 and wrapped by `QuestAdmin.under` before
 * registration. Most subcommands take an optional player through `withPlayer`, falling back to the
 * source's own player. The resolved player goes to a small handler that changes state in
 * `ChapterProgress`, `Recruiter` or `HubArrival` and reports back. `clock` and `recruiter` both
 * set the chapter clock, and `clock` also drops the player's pending wait in `Initiative`.
 */
package com.melmelix.initiative;

import com.melmelix.event.StoryEvents;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.quest.QuestAdmin;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/// `/initiative` (admin, op 2) and `/helicarrier tp`.
@EventBusSubscriber(modid = "melmelix")
public final class InitiativeCommands {

    private InitiativeCommands() {
    }

    /// The `initiative_recruiter` story event: sends a fresh Recruiter.
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Recalling before sending removes any Recruiter already out, so at most this one remains;
        // a null target does nothing, and the test flag passes to `send` unchanged.
        StoryEvents.register("initiative_recruiter", (server, target, test) -> {
            if (target != null) {
                Recruiter.recall(target);
                Recruiter.send(target, test);
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Branches without a player argument act on the source's own player; from a console source
        // `self` throws, so those forms fail with a syntax error.
        LiteralArgumentBuilder<CommandSourceStack> initiative = Commands.literal("initiative")
                .requires(s -> s.hasPermission(2))
                .then(withPlayer(Commands.literal("status"), (ctx, p) -> status(ctx, p)))
                .then(Commands.literal("clock")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(0))
                                .executes(ctx -> clock(ctx, self(ctx)))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> clock(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                .then(withPlayer(Commands.literal("recruiter"), (ctx, p) -> recruiter(ctx, p)))
                .then(withPlayer(Commands.literal("remote"), (ctx, p) -> remote(ctx, p)))
                .then(Commands.literal("crew")
                        .then(Commands.literal("reset").executes(ctx -> {
                            // `n` is whatever `HubCrew.reset` returns; it fills the feedback
                            // message, which is broadcast to admins because the flag is true.
                            int n = HubCrew.reset(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "commands.melmelix.initiative.crew", n), true);
                            return 1;
                        })));

        // The ride alone: puts the player on the deck.
        LiteralArgumentBuilder<CommandSourceStack> heli = Commands.literal("helicarrier")
                .requires(s -> s.hasPermission(2))
                .then(withPlayer(Commands.literal("tp"), (ctx, p) -> {
                    HubArrival.toDeck(List.of(p));
                    return 1;
                }));

        // Both trees are registered only through `QuestAdmin.under`, so their final command path
        // follows that wrapper.
        event.getDispatcher().register(QuestAdmin.under(initiative));
        event.getDispatcher().register(QuestAdmin.under(heli));
    }

    /**
     * Like a Brigadier command, but receives the already resolved target player; a thrown
     * `CommandSyntaxException` reaches the dispatcher as a command failure.
     */
    private interface Run {
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer p) throws CommandSyntaxException;
    }

    /**
     * Adds two executions to the literal, bare and with a `player` argument, both running the same
     * `Run` with different targets.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> withPlayer(LiteralArgumentBuilder<CommandSourceStack> b, Run run) {
        return b.executes(ctx -> run.run(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> run.run(ctx, EntityArgument.getPlayer(ctx, "player"))));
    }

    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        long f = ChapterProgress.flags(p);
        double clock = ChapterProgress.clock(p.server, p.getUUID());
        // Only the low six flag bits are printed, so flags 0x45 show as 0x5; a negative clock
        // reads "not started", and "remote given" is flag bit 16.
        String line = "Ch2 " + p.getScoreboardName() + ": steps "
                + ChapterProgress.stepsSet(p, "the_initiative_call") + "/5, flags 0x"
                + Long.toHexString(f & 0x3F)
                + ", clock " + (clock < 0 ? "not started" : (Math.round(clock) + " ticks"))
                + ", aboard " + InitiativeData.arrived(p.server, p.getUUID())
                + ", recruiter " + Recruiter.out(p)
                + ", ride " + Pickup.active(p)
                + ", remote given " + ChapterProgress.has(p, 16L);
        ctx.getSource().sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int clock(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        int ticks = IntegerArgumentType.getInteger(ctx, "ticks");
        ChapterProgress.setClock(p.server, p.getUUID(), ticks);
        // Clearing the wait lets `Initiative.look` act on its next pass: with fewer than two steps
        // done and ticks 0, that pass may send the Recruiter at once.
        Initiative.clearWait(p);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.initiative.clock", p.getDisplayName(), ticks), true);
        return 1;
    }

    private static int recruiter(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        Recruiter.recall(p); // remove any Recruiter already out
        // The clock is set to zero to match the visit.
        ChapterProgress.setClock(p.server, p.getUUID(), 0);
        // The command returns 0 on failure and 1 on success.
        if (!Recruiter.send(p, false)) {
            ctx.getSource().sendFailure(Component.translatable("commands.melmelix.initiative.no_spot"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.initiative.recruiter", p.getDisplayName()), true);
        return 1;
    }

    private static int remote(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        HubArrival.giveRemote(p);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.initiative.remote", p.getDisplayName()), true);
        return 1;
    }
}
