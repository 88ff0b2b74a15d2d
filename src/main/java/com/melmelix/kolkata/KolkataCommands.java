/*
 * Builds the operator command tree for the Kolkata trip and hands it to the quest admin root. It
 * also registers a separate sgd node for jumping ahead in the ending scene. Every executor reads
 * its arguments and hands the work to KolkataTrip, BeastHunt, MonsoonTrail, FacilityDread or
 * SunsGoingDown. It then reports the outcome to the command source and returns 1 on success or 0
 * on failure as its Brigadier result. Word arguments are suggested from fixed lists but accept any
 * single word, so the delegate decides whether the word is valid.
 */
package com.melmelix.kolkata;

import com.melmelix.quest.QuestAdmin;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for the Kolkata trip, registered under the quest admin root.
 *
 * <pre>
 *   /melmelix quest kolkata status                  where the trip and the hunt are
 *   /melmelix quest kolkata start [&lt;players&gt;]       start the trip
 *   /melmelix quest kolkata goto &lt;city|door|facility|deep&gt;
 *   /melmelix quest kolkata stage &lt;stage&gt;           jump the hunt to a stage
 *   /melmelix quest kolkata roomsize &lt;1-4&gt;          players per room in the hunt
 *   /melmelix quest kolkata trail &lt;status|begin|roof|chase|caught&gt;
 *   /melmelix quest kolkata dread &lt;status|duct|vent|cascade|escape|arm|wallarm|ventarm|crawl&gt;
 *   /melmelix quest kolkata end                     end the trip
 *   /melmelix quest kolkata tp &lt;city|facility&gt;      creative-only warp
 * </pre>
 */
@EventBusSubscriber(modid = "melmelix")
public final class KolkataCommands {

    /**
     * Holds only static handlers and is never instantiated.
     */
    private KolkataCommands() {
    }

    /**
     * Runs on the game event bus when commands are registered. Permission level 2 is checked once
     * on the kolkata root, so every child node inherits that gate.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Because requires sits on the root, sources below level 2 are kept out of the whole
        // subtree, for both suggestions and execution.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("kolkata")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("status").executes(ctx -> {
                    // Joins the trip status and the hunt status with a semicolon. The false keeps
                    // the reply to the caller instead of broadcasting it to other operators.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            KolkataTrip.status() + "; " + BeastHunt.status()), false);
                    return 1;
                }))
                .then(Commands.literal("start")
                        .executes(ctx -> start(ctx.getSource(),
                                List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> start(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "players")))))
                .then(Commands.literal("goto")
                        .then(Commands.argument("where", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // The suggestions are only hints: word() accepts any unquoted
                                    // word, and adminGoto alone decides whether it names a place
                                    // it can move to.
                                    for (String s : new String[]{"city", "door", "facility", "deep"}) {
                                        b.suggest(s);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    // getPlayerOrException makes goto fail with a command error
                                    // when run from a source that is not a player, such as the
                                    // console.
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    boolean ok = KolkataTrip.adminGoto(p,
                                            StringArgumentType.getString(ctx, "where"));
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            ok ? "Moved." : "Not on a trip there."), false);
                                    return ok ? 1 : 0;
                                })))
                .then(Commands.literal("stage")
                        .then(Commands.argument("stage", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // The suggestions come straight from BeastHunt.STAGES, so a
                                    // stage added there is offered here too. A typed name outside
                                    // that list still reaches adminStage, and a false result gives
                                    // the combined failure text.
                                    for (String s : BeastHunt.STAGES) {
                                        b.suggest(s);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    boolean ok = BeastHunt.adminStage(p,
                                            StringArgumentType.getString(ctx, "stage"));
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            ok ? "Jumped." : "Not on a trip in the facility (or no such stage)."), false);
                                    return ok ? 1 : 0;
                                })))
                .then(Commands.literal("roomsize")
                        .then(Commands.argument("players", IntegerArgumentType.integer(1, 4))
                                .executes(ctx -> {
                                    // The integer(1, 4) bound is enforced while parsing, so n is
                                    // always between 1 and 4 here. A value such as 5 is rejected
                                    // before this executor runs.
                                    int n = IntegerArgumentType.getInteger(ctx, "players");
                                    BeastHunt.setRoomSize(n);
                                    // The true also broadcasts the change to other operators. As
                                    // the message says, the new size applies from the next Quest 3
                                    // start, not to a hunt already running.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "The hunt now puts " + n + " to a room (from the next Quest 3 start)."), true);
                                    return 1;
                                })))
                .then(Commands.literal("trail")
                        .then(Commands.argument("what", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    for (String s : new String[]{"status", "begin", "roof", "chase", "caught"}) {
                                        b.suggest(s);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    // The player is fetched before the status check, so even trail
                                    // status needs a player as its source.
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    String w = StringArgumentType.getString(ctx, "what");
                                    if ("status".equals(w)) {
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                MonsoonTrail.status()), false);
                                        return 1;
                                    }
                                    // The && short-circuits, so force runs only for a trip member.
                                    // A false from either side produces the same failure message.
                                    boolean ok = KolkataTrip.member(p)
                                            && MonsoonTrail.force(p.serverLevel(), p, w);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            ok ? "Done." : "Not on a trip in the city (or no such step)."), false);
                                    return ok ? 1 : 0;
                                })))
                .then(Commands.literal("dread")
                        .then(Commands.argument("what", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    for (String s : new String[]{"status", "duct", "vent",
                                            "cascade", "escape", "arm", "wallarm", "ventarm", "crawl"}) {
                                        b.suggest(s);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    // Like trail, the player is required before the status word is
                                    // looked at.
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    String w = StringArgumentType.getString(ctx, "what");
                                    if ("status".equals(w)) {
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                FacilityDread.status()), false);
                                        return 1;
                                    }
                                    // Three checks run in order: trip member, trip in its facility
                                    // stage, then FacilityDread.force. Force is never reached if
                                    // an earlier check fails, and unlike the trail step it
                                    // receives only the player's level, not the player.
                                    boolean ok = KolkataTrip.member(p) && KolkataTrip.inFacilityStage()
                                            && FacilityDread.force(p.serverLevel(), w);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            ok ? "Done." : "Not on a trip in the facility (or no such scare)."), false);
                                    return ok ? 1 : 0;
                                })))
                .then(Commands.literal("end").executes(ctx -> {
                    // endNow takes the server rather than a player, so end also works from the
                    // console. The confirmation is broadcast to other operators.
                    KolkataTrip.endNow(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.literal("Kolkata trip ended."), true);
                    return 1;
                }))
                // Creative-only teleport to the city or the facility arrival point.
                .then(Commands.literal("tp")
                        .then(Commands.argument("where", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    b.suggest("city");
                                    b.suggest("facility");
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    // Unlike the other subcommands, this one checks creative mode
                                    // instead of trip membership, so it works with no trip
                                    // running.
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    ServerLevel level = p.server.getLevel(Kolkata.KEY);
                                    // A missing Kolkata level and a non-creative player share one
                                    // failure message. Both stop before anything is prepared or
                                    // moved.
                                    if (level == null || !p.isCreative()) {
                                        ctx.getSource().sendFailure(Component.literal("Creative operators only."));
                                        return 0;
                                    }
                                    // Only the exact word facility selects the facility arrival.
                                    // Any other word, including a typo, falls through to the fixed
                                    // city position.
                                    boolean fac = "facility".equals(StringArgumentType.getString(ctx, "where"));
                                    Vec3 at = fac ? KolkataTrip.facilityArrival() : new Vec3(66.5, 64.0, 0.5);
                                    // ensure runs on the destination before put places the player
                                    // there.
                                    KolkataTrip.ensure(level, at, 2);
                                    // The yaw is -90 for the facility and 90 for the city, so the
                                    // player faces opposite ways at the two points.
                                    KolkataTrip.put(p, level, at, fac ? -90f : 90f);
                                    return 1;
                                })));

        // Registered under the quest admin root.
        event.getDispatcher().register(QuestAdmin.under(root));
        // The ending scene, jumped ahead: the quest stages sgd.surface and sgd.ride.
        event.getDispatcher().register(QuestAdmin.under(Commands.literal("sgd")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("where", StringArgumentType.word())
                        .executes(ctx -> {
                            // sgd has no suggestions and never asks for a player, so any source
                            // with permission level 2 can run it. The where word goes straight to
                            // adminJump.
                            boolean ok = SunsGoingDown.adminJump(StringArgumentType.getString(ctx, "where"));
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    ok ? "Jumped." : "The scene isn't running (or can't jump there)."), false);
                            return ok ? 1 : 0;
                        }))));
    }

    /** Starts the trip for the given players, marking their chapter progress first. */
    private static int start(CommandSourceStack src, Collection<ServerPlayer> players) {
        // Both guards run before any side effect: with story mode off, or with a trip already
        // busy, the method returns 0 and no player is touched.
        if (StoryMode.off(src.getServer())) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.story_off"));
            return 0;
        }
        if (KolkataTrip.busy()) {
            src.sendFailure(Component.literal("A trip is already in Kolkata (/melmelix quest kolkata end)."));
            return 0;
        }
        // Copies the collection into a list so that KolkataTrip.start receives a List and the
        // reported size matches the players that were marked.
        List<ServerPlayer> group = new ArrayList<>(players);
        // Sets chapter progress bits 50 and 51 for each player.
        for (ServerPlayer p : group) {
            // Marking is done for every player before start is attempted, so the progress stays
            // set even when start then returns false.
            ChapterProgress.mark(p, 3377699720527872L);
        }
        boolean ok = KolkataTrip.start(group);
        // The true broadcasts the outcome to other operators. The count is the number of players
        // passed in; for example, start with three selected players reports 3.
        src.sendSuccess(() -> Component.literal(ok
                ? "Kolkata trip started for " + group.size() + "."
                : "Couldn't start the trip."), true);
        return ok ? 1 : 0;
    }
}
