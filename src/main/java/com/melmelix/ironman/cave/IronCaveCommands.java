/*
 * Registers an operator-only "ironcave" command group, wrapped by QuestAdmin.under, with three
 * verbs. "place" builds a grotto under the calling player and reports its bounds and workbench.
 * "locate" asks IronCave.locate for a grotto in the overworld and reports where it is, and "tp"
 * runs the same search and then moves the player there. Every handler returns 1 on success, or 0
 * after sending a translated failure message.
 */
package com.melmelix.ironman.cave;

import com.melmelix.quest.QuestAdmin;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Admin verbs for the grotto under test. */
@EventBusSubscriber(modid = "melmelix")
public final class IronCaveCommands {

    private IronCaveCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 is required on the shared "ironcave" node, so it covers all three
        // verbs. "locate" and "tp" share one handler and differ only in the teleport flag.
        event.getDispatcher().register(QuestAdmin.under(
                Commands.literal("ironcave").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("place").executes(ctx -> place(ctx.getSource())))
                        .then(Commands.literal("locate").executes(ctx -> locate(ctx.getSource(), false)))
                        .then(Commands.literal("tp").executes(ctx -> locate(ctx.getSource(), true)))));
    }

    /** Drop a fresh grotto under your feet. */
    private static int place(CommandSourceStack source) {
        // getPlayer gives null when the source is not a player, such as the server console. That
        // case fails with need_player and returns 0.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("commands.melmelix.ironcave.need_player"));
            return 0;
        }
        ServerLevel level = player.serverLevel();
        // The grotto is anchored on the block beneath the player's feet. workbench is derived from
        // the same floor, so the reported seat matches what placeAt built.
        BlockPos floor = player.blockPosition().below();
        BoundingBox box = IronCave.placeAt(level, floor);
        BlockPos seat = IronCave.workbench(floor);
        // The trailing true lets this message also reach other operators, while the plain "locate"
        // report passes false.
        source.sendSuccess(() -> Component.translatable("commands.melmelix.ironcave.placed",
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(),
                seat.getX(), seat.getY(), seat.getZ()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Find a grotto and either report it or deliver the player to it. */
    private static int locate(CommandSourceStack source, boolean teleport) {
        ServerLevel overworld = source.getServer().overworld();
        // A caller's position in another dimension does not map to overworld coordinates, so those
        // callers search from the overworld's shared spawn instead.
        BlockPos from = source.getLevel().dimension() == Level.OVERWORLD
                ? BlockPos.containing(source.getPosition())
                : overworld.getSharedSpawnPos();
        BlockPos found = IronCave.locate(overworld, from);
        if (found == null) {
            source.sendFailure(Component.translatable("commands.melmelix.ironcave.none"));
            return 0;
        }
        // The report path never needs a player, so a console can use "locate". Only "tp" checks
        // for a player.
        if (!teleport) {
            source.sendSuccess(() -> Component.translatable("commands.melmelix.ironcave.at",
                    found.getX(), found.getY(), found.getZ()).withStyle(ChatFormatting.GOLD), false);
            return 1;
        }
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("commands.melmelix.ironcave.need_player"));
            return 0;
        }
        BlockPos arrival = IronCave.arrival(found);
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring negatives:
        // x = -37 gives chunk -3.
        overworld.getChunk(arrival.getX() >> 4, arrival.getZ() >> 4); // load the floor before dropping on it
        // The +0.5 centres the player on the block. The empty set makes all coordinates absolute,
        // yaw 180 faces north and pitch 0 looks level.
        player.teleportTo(overworld, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5,
                Set.of(), 180f, 0f);
        source.sendSuccess(() -> Component.translatable("commands.melmelix.ironcave.went",
                found.getX(), found.getY(), found.getZ()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }
}
