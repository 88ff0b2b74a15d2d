/*
 * Registers the op-only /melmelix bureau command tree when the server registers commands, and
 * carries out its three actions. Visit and leave each take either the running player or a player
 * selector. They act on every listed player through BureauAccess and return the number that
 * succeeded as the command result. Visit also stamps each player's UUID with the current server
 * tick in MOVED, and justMoved reads that stamp back over a 60-tick window.
 */
package com.melmelix.bureau;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /melmelix bureau visit | leave | status}. */
@EventBusSubscriber(modid = "melmelix")
public final class BureauCommands {

    private BureauCommands() {}

    /** Server tick at which each player was last sent by a visit; {@link #justMoved} looks back 60 ticks. */
    private static final Map<UUID, Integer> MOVED = new ConcurrentHashMap<>();

    /**
     * True while fewer than 60 ticks have passed since the player's last stamp. A stamp at tick
     * 1000 answers true through tick 1059 and false from 1060 on. A player who was never stamped
     * gives false.
     */
    static boolean justMoved(ServerPlayer player) {
        Integer at = MOVED.get(player.getUUID());
        return at != null && player.server.getTickCount() - at < 60;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 guards the whole bureau branch, so visit, leave and status all need
        // it. The bare visit and leave forms throw through getPlayerOrException when run from a
        // non-player source such as the console.
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("bureau")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("visit")
                                .executes(ctx -> visit(ctx.getSource(),
                                        List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(ctx -> visit(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "players")))))
                        .then(Commands.literal("leave")
                                .executes(ctx -> leave(ctx.getSource(),
                                        List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(ctx -> leave(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "players")))))
                        .then(Commands.literal("status").executes(ctx -> {
                    // A null level is reported inside the reply text instead of failing, so status
                    // still answers with the spawn point and plan revision.
                    ServerLevel level = BureauAccess.level(ctx.getSource().getServer());
                    String names = level == null ? "(the dimension isn't loaded)"
                            : level.players().stream()
                            .map(p -> p.getGameProfile().getName()).toList().toString();
                    // Passing false keeps this reply to the sender and does not broadcast it to
                    // other operators.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Temporal Bureau: spawn " + BureauLayout.SPAWN_X + " " + BureauLayout.SPAWN_Y
                                    + " " + BureauLayout.SPAWN_Z + ", plan v" + BureauLayout.VERSION
                                    + "; there now: " + names), false);
                    return 1;
                }))));
    }

    private static int visit(CommandSourceStack src, Collection<ServerPlayer> players) {
        // Checked once for the whole batch: with no level, no player is stamped or moved and the
        // command returns 0.
        if (BureauAccess.level(src.getServer()) == null) {
            src.sendFailure(Component.literal("The Temporal Bureau's dimension isn't loaded."));
            return 0;
        }
        int n = 0;
        for (ServerPlayer p : players) {
            // The stamp is written before BureauAccess.visit, so anything checking justMoved
            // during the move already sees it. The stamp stays even when visit returns false.
            MOVED.put(p.getUUID(), p.server.getTickCount());
            if (BureauAccess.visit(p)) {
                n++;
                src.sendSuccess(() -> Component.translatable(
                        "message.melmelix.bureau.visit", p.getDisplayName()), true);
            }
        }
        return n;
    }

    private static int leave(CommandSourceStack src, Collection<ServerPlayer> players) {
        int n = 0;
        for (ServerPlayer p : players) {
            // Players outside the bureau level get a failure message and are skipped without
            // stopping the loop. The result counts only the players that BureauAccess.leave
            // reports as left.
            if (!Bureau.isLevel(p.level())) {
                src.sendFailure(Component.translatable("message.melmelix.bureau.not_there",
                        p.getDisplayName()));
                continue;
            }
            if (BureauAccess.leave(p)) {
                n++;
                src.sendSuccess(() -> Component.translatable(
                        "message.melmelix.bureau.leave", p.getDisplayName()), true);
            }
        }
        return n;
    }
}
