/*
 * Registers the op-only mischief commands under the shared melmelix root and routes each
 * subcommand to a handler. visit and leave go through MischiefTrip, where reports the city's
 * origin, bounds and spawn point, and stage either sets an in-city invasion stage through
 * MischiefInvasion or hands a scene name to MischiefScenes. Each subcommand without a player
 * argument targets the source's own player, and getPlayerOrException fails the command when the
 * source is not a player. Handlers return 1 on success and 0 after sending a failure message.
 */
package com.melmelix.mischief;

import com.melmelix.mischief.nyc.NycCity;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /melmelix mischief ...} - the invasion's operator controls. Op-gated.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefCommands {
    private MischiefCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 on this literal gates every subcommand below it, including where.
        var m = Commands.literal("mischief").requires(s -> s.hasPermission(2))
                .then(Commands.literal("visit")
                        .executes(ctx -> visit(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> visit(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("leave")
                        .executes(ctx -> leave(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> leave(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                // Jump a player to one stage or scene.
                .then(Commands.literal("stage")
                        .then(Commands.argument("stage", StringArgumentType.word())
                                .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(STAGES, sb))
                                .executes(ctx -> stage(ctx.getSource(), ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "stage")))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> stage(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "stage"))))))
                // Report where the city is: origin, bounds and spawn point.
                .then(Commands.literal("where").executes(ctx -> {
                    Vec3 s = NycCity.spawnPoint();
                    AABB b = NycCity.bounds();
                    // The false flag keeps this report to the caller only. The int casts truncate
                    // toward zero, so a bound of -12.7 shows as -12.
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "commands.melmelix.mischief.where",
                            NycCity.origin().toShortString(),
                            (int) b.minX + ", " + (int) b.minZ,
                            (int) b.maxX + ", " + (int) b.maxZ,
                            (int) s.x + ", " + (int) s.y + ", " + (int) s.z), false);
                    return 1;
                }));
        // Registering under the shared root gives the full form /melmelix mischief ....
        event.getDispatcher().register(Commands.literal("melmelix").then(m));
    }

    /** The stage names the command accepts. */
    public static final List<String> STAGES = List.of(
            "vault", "drone", "sever", "lobby", "open", "beasts", "down", "standdown",
            "briefing", "sighting", "lab", "spectacle", "respite", "epilogue", "reclaim");

    /** Put {@code p} into one stage or scene on demand. */
    private static int stage(CommandSourceStack src, ServerPlayer p, String stage) {
        // The level can be null. Only the four invasion stages need it, and for them a null level
        // becomes the stage_failed message; scene names never read it.
        ServerLevel level = MischiefInvasion.level(p.server);
        boolean ok;
        switch (stage) {
            // The in-city invasion stages are server state, not a scene.
            case "open", "beasts", "down", "standdown" -> {
                ok = level != null;
                if (ok) {
                    // Stage words map to numbers here: open is 1, beasts is 2, down is 3, and
                    // standdown falls to the default 0.
                    MischiefInvasion.adminStage(level, switch (stage) {
                        case "open" -> 1;
                        case "beasts" -> 2;
                        case "down" -> 3;
                        default -> 0;
                    });
                }
            }
            // Any other word lands here, including words not in STAGES, because word() accepts any
            // single word and the suggestions are only hints. A false result from adminScene is
            // reported as stage_failed.
            default -> ok = MischiefScenes.adminScene(p, stage);
        }
        if (!ok) {
            src.sendFailure(Component.translatable("commands.melmelix.mischief.stage_failed", stage));
            return 0;
        }
        // The true flag also broadcasts the change to other operators, unlike the where report.
        src.sendSuccess(() -> Component.translatable("commands.melmelix.mischief.stage", stage, p.getDisplayName()), true);
        return 1;
    }

    private static int visit(CommandSourceStack src, ServerPlayer p) {
        // A false result from visit is reported under the no_city key, and nothing further
        // happens.
        if (!MischiefTrip.visit(p)) {
            src.sendFailure(Component.translatable("commands.melmelix.mischief.no_city"));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("commands.melmelix.mischief.visit", p.getDisplayName()), true);
        return 1;
    }

    private static int leave(CommandSourceStack src, ServerPlayer p) {
        // Checking here first means leave is only called for a player the trip reports as present;
        // otherwise the not_there message is sent and 0 is returned.
        if (!MischiefTrip.here(p)) {
            src.sendFailure(Component.translatable("commands.melmelix.mischief.not_there", p.getDisplayName()));
            return 0;
        }
        MischiefTrip.leave(p);
        src.sendSuccess(() -> Component.translatable("commands.melmelix.mischief.leave", p.getDisplayName()), true);
        return 1;
    }
}
