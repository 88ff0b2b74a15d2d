/*
 * Registers the operator-only "aegis" command tree, whose subcommands report on, repair, heal or
 * shuttle a player to the shared station. Each subcommand reaches Aegis through Mega.get, which
 * creates the station and queues its hull build if it does not exist yet, so even a status query
 * can bring it into being. Permission level 2 is required for the whole tree.
 */
package com.melmelix.space.station;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "melmelix")
public final class MegaCommands {

    private MegaCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("aegis")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("status").executes(ctx -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    Station s = Mega.get(server);
                    StationSalvage store = StationSalvage.get(server);
                    // The mask prints without leading zeros (a mask of 5 shows as "101"), and the
                    // restored share is floored, so an overall of 0.456 reports 45%. Build
                    // progress is appended only while a build for this station id is running, and
                    // the ship count adds both salvage lists.
                    String msg = "Aegis: repaired mask " + Long.toBinaryString(s.repaired())
                            + ", " + (int) Math.floor(Repairs.overall(s) * 100.0F) + "% restored, built "
                            + (s.builtMask >= 0)
                            + (StationBuilder.building(s.id())
                            ? " (building " + Math.round(StationBuilder.megaProgress() * 100.0F) + "%)" : "")
                            + ", quarters " + s.quarters().size()
                            + ", legacy stations " + Stations.get(server).legacy().size()
                            + ", stored ships " + (store.ships.size() + store.blueprintShips.size());
                    ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                    return 1;
                }))
                .then(Commands.literal("repair")
                        .then(Commands.argument("stage", IntegerArgumentType.integer(0, Math.max(0, MegaLayout.stageCount() - 1)))
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().getServer();
                                    // Brigadier has already limited the stage to 0 through
                                    // stageCount minus 1; the upper bound is clamped to 0, so a
                                    // layout with no stages still gives the valid range 0 to 0.
                                    Repairs.complete(server, Mega.get(server), IntegerArgumentType.getInteger(ctx, "stage"));
                                    return 1;
                                })))
                .then(Commands.literal("repair_all").executes(ctx -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    Station s = Mega.get(server);
                    // Completes every stage index in ascending order, one Repairs.complete call
                    // each.
                    for (int i = 0; i < MegaLayout.stageCount(); i++) Repairs.complete(server, s, i);
                    return 1;
                }))
                // Rebuild every missing hull cell of Aegis.
                .then(Commands.literal("heal").executes(ctx -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    StationBuilder.heal(server, Mega.get(server));
                    ctx.getSource().sendSuccess(() -> Component
                            .literal("Aegis: rebuilding every missing hull cell"), false);
                    return 1;
                }))
                .then(Commands.literal("goto").executes(ctx -> {
                    // getPlayerOrException throws when the source is not a player, so goto fails
                    // from the console.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    StationTransfer.shuttle(p, Mega.get(p.server));
                    return 1;
                })));
    }
}
