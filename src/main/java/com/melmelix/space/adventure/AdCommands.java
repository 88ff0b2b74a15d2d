/*
 * Registers an operator-only command tree, "ibadventure", with three subcommands: near, goto and
 * reset. Each one resolves the optional kind with kind(), then collects sites around the caller
 * with around(), which filters and sorts by distance. near reports up to eight sites within 40 km.
 * goto teleports the caller beside the closest site within 120 km. reset reopens the closest
 * beacon within 20 km in AdState and relights its transmitter block.
 */
package com.melmelix.space.adventure;

import com.melmelix.space.SpaceSystem;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for the generated space sites: list the sites nearby, teleport to the nearest
 * one of a kind, and reset the nearest beacon.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AdCommands {

    private AdCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Running near with no argument passes a null kind, so every kind of site is listed.
        event.getDispatcher().register(Commands.literal("ibadventure")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("near")
                        .executes(cmd -> near(cmd, null))
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .executes(cmd -> near(cmd, StringArgumentType.getString(cmd, "kind")))))
                .then(Commands.literal("goto")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .executes(cmd -> go(cmd, StringArgumentType.getString(cmd, "kind")))))
                .then(Commands.literal("reset")
                        .executes(AdCommands::reset)));
    }

    /** Kind by id prefix, or null for every kind. */
    private static AdSites.Kind kind(String id) {
        // Kinds are checked in declaration order, and the first one whose id starts with the
        // lowercased argument wins. An empty argument therefore matches the first kind. A null or
        // unmatched argument returns null, which around() treats as no filter.
        for (AdSites.Kind k : AdSites.Kind.values()) {
            if (id != null && k.id().startsWith(id.toLowerCase(java.util.Locale.ROOT))) {
                return k;
            }
        }
        return null;
    }

    private static List<AdSites.Site> around(ServerPlayer p, AdSites.Kind k, double range) {
        List<AdSites.Site> all = new ArrayList<>();
        AdSites.near(p.getX(), p.getZ(), range, all);
        all.removeIf(s -> k != null && s.kind() != k);
        // The sort uses the full three-dimensional distance from the player, so index 0 is the
        // closest site among those AdSites.near returned.
        all.sort((a, b) -> Double.compare(
                a.distanceTo(p.getX(), p.getY(), p.getZ()), b.distanceTo(p.getX(), p.getY(), p.getZ())));
        return all;
    }

    private static int near(CommandContext<CommandSourceStack> c, String kindId) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        List<AdSites.Site> list = around(p, kind(kindId), 40000.0);
        int n = 0;
        for (AdSites.Site s : list) {
            // This check allows at most eight lines, but the method returns the full list size.
            // For example, twelve sites print eight lines and return 12.
            if (n++ >= 8) {
                break;
            }
            // A derelict's variant indexes a fixed array of four names, and an anomaly's variant
            // is named by AdBeacons.anomalyId. Other kinds show an empty string.
            String sort = s.kind() == AdSites.Kind.DERELICT
                    ? new String[]{"freighter", "kree", "chitauri", "ancient"}[s.variant()]
                    : s.kind() == AdSites.Kind.ANOMALY ? AdBeacons.anomalyId(s.variant()) : "";
            c.getSource().sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                    "%s %s tier %d: %.0f blocks at %d %d %d",
                    s.kind().id(), sort, s.tier(), s.distanceTo(p.getX(), p.getY(), p.getZ()),
                    s.bx(), s.by(), s.bz())), false);
        }
        if (list.isEmpty()) {
            // The empty report adds the tier at the player's x and z, so you can still see the
            // tier of an empty area.
            c.getSource().sendSuccess(
                    () -> Component.literal("No sites within 40 km (tier here: " + AdSites.tierAt(p.getX(), p.getZ()) + ")"),
                    false);
        }
        return list.size();
    }

    /** Teleport the caller beside the nearest matching site in the space level. */
    private static int go(CommandContext<CommandSourceStack> c, String kindId) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel space = p.server.getLevel(SpaceSystem.SPACE);
        // The teleport targets the space level using the player's current coordinates, so the
        // caller must already be in that level.
        if (space == null || p.level() != space) {
            c.getSource().sendFailure(Component.literal("Only in the space level"));
            return 0;
        }
        List<AdSites.Site> list = around(p, kind(kindId), 120000.0);
        if (list.isEmpty()) {
            c.getSource().sendFailure(Component.literal("None near"));
            return 0;
        }
        AdSites.Site s = list.get(0);
        // beside it, just outside its radius.
        double off = s.radius() + 24.0;
        // The empty relative-flag set makes the coordinates absolute, and the player keeps their
        // own rotation. For example, a site with radius 100 puts the player 124 blocks along +x
        // from its centre and 4 blocks above it.
        p.teleportTo(space, s.x() + off, s.y() + 4.0, s.z(), java.util.Set.of(), p.getYRot(), p.getXRot());
        c.getSource().sendSuccess(
                () -> Component.literal("At the " + s.kind().id() + " (tier " + s.tier() + ")"), true);
        return 1;
    }

    /** Un-resolve the nearest beacon within 20 km. */
    private static int reset(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        List<AdSites.Site> list = around(p, AdSites.Kind.BEACON, 20000.0);
        // With no beacon in range, the command returns 0 and sends no message.
        if (list.isEmpty()) {
            return 0;
        }
        AdSites.Site s = list.get(0);
        // Reset works from any level, but the relight below only happens in the space level, and
        // only if a DistressBeaconBlock is still at the position from BeaconPlan.beacon.
        AdState.get(p.server).reset(s.id());
        // and relight its transmitter.
        net.minecraft.core.BlockPos b = com.melmelix.space.adventure.gen.BeaconPlan.beacon(s);
        ServerLevel space = p.server.getLevel(SpaceSystem.SPACE);
        net.minecraft.world.level.block.state.BlockState st = space == null ? null : space.getBlockState(b);
        if (st != null && st.getBlock() instanceof com.melmelix.space.adventure.block.DistressBeaconBlock) {
            space.setBlock(b,
                    st.setValue(com.melmelix.space.adventure.block.DistressBeaconBlock.LIT, true), 3);
        }
        c.getSource().sendSuccess(() -> Component.literal("The beacon calls again"), true);
        return 1;
    }
}
