/*
 * Registers a permission-gated command tree under melmelix quantum and carries out each subcommand
 * against the realm helpers. Enter and leave act on a player selector, or on the caller when none
 * is given, and return how many players actually moved. Status and where only read state and
 * report it back to the caller. Entrance sets or clears the caller's seen-entrance flag. Goto
 * turns a place name into coordinates through a chain of lookups, asks the realm to prepare that
 * area, then teleports the caller within the realm level.
 */
package com.melmelix.quantum.realm;

import com.melmelix.quantum.realm.city.CitySite;
import com.melmelix.quantum.realm.construct.ConstructSite;
import com.melmelix.quantum.resize.Resize;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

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

/**
 * {@code /melmelix quantum ...}: enter / leave by player, a status readout, the entrance flag, goto a named
 * place and a where-am-I readout.
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuantumCommands {
    private QuantumCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check sits on the quantum literal, so it gates every subcommand beneath it
        // at permission level 2. The forms without a player argument use getPlayerOrException,
        // which throws a CommandSyntaxException when the source is not a player, such as the
        // server console.
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("quantum")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("enter")
                                .executes(ctx -> enter(ctx.getSource(),
                                        List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(ctx -> enter(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "players")))))
                        .then(Commands.literal("leave")
                                .executes(ctx -> leave(ctx.getSource(),
                                        List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(ctx -> leave(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "players")))))
                        .then(Commands.literal("status")
                                .executes(ctx -> {
                                    // A null level is reported as text rather than as a failure,
                                    // and status still returns 1 in that case.
                                    ServerLevel level = QuantumRealm.level(ctx.getSource().getServer());
                                    // The names are rendered with List.toString, for example
                                    // [Alex, Steve], or [] when nobody is in the realm.
                                    String who = level == null ? "(the dimension isn't loaded)"
                                            : level.players().stream().map(p -> p.getGameProfile().getName())
                                                    .toList().toString();
                                    // Passing false keeps this reply to the caller; enter and
                                    // leave pass true so their results are also broadcast to
                                    // operators.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Quantum Realm: landing " + QuantumRealm.landing()
                                                    + "; there now: " + who),
                                            false);
                                    return 1;
                                }))
                        .then(Commands.literal("entrance")
                                .then(Commands.literal("reset")
                                        .executes(ctx -> {
                                            // Reset and seen have no player argument, so they only
                                            // ever change the flag of the player running the
                                            // command.
                                            Resize.setSeenEntrance(
                                                    ctx.getSource().getPlayerOrException(), false);
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.translatable(
                                                            "commands.melmelix.quantum.entrance.reset"),
                                                    false);
                                            return 1;
                                        }))
                                .then(Commands.literal("seen")
                                        .executes(ctx -> {
                                            Resize.setSeenEntrance(
                                                    ctx.getSource().getPlayerOrException(), true);
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.translatable(
                                                            "commands.melmelix.quantum.entrance.seen"),
                                                    false);
                                            return 1;
                                        })))
                        .then(Commands.literal("goto")
                                .then(Commands.argument("place", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(placeNames(), sb))
                                        .executes(ctx -> gotoPlace(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "place")))))
                        .then(Commands.literal("where")
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    // The weights array is indexed by region ordinal, so its order
                                    // must follow QuantumRegion.ALL.
                                    float[] w = QuantumRegions.weights(p.getX(), p.getZ());
                                    StringBuilder sb = new StringBuilder();
                                    for (QuantumRegion r : QuantumRegion.ALL) {
                                        // This builds pairs such as tidal_expanse=0.40 followed by
                                        // a space; the trailing space is trimmed when the message
                                        // is assembled.
                                        sb.append(r.name().toLowerCase()).append('=')
                                                .append(String.format("%.2f", w[r.ordinal()])).append(' ');
                                    }
                                    // Besides the region weights: ground height, nearest rift, physics zone,
                                    // storm intensity and progress along the road.
                                    int[] rift = QuantumShape.nearestRift(p.getBlockX(), p.getBlockZ());
                                    // The storm reading takes the level's game time, so the same
                                    // spot can read differently from one call to the next. The
                                    // road values are cast to int, so a routeT of 1234.7 is shown
                                    // as 1234.
                                    String extra = ", physics " + QuantumZones.at(p.getX(), p.getY(), p.getZ())
                                            + ", storm " + String.format("%.2f", QuantumStorms.intensity(
                                                    p.getX(), p.getZ(), p.level().getGameTime()))
                                            + ", road " + (int) QuantumLayout.routeT(p.getX(), p.getZ())
                                            + "/" + (int) QuantumLayout.CHRONO_DIST;
                                    // When nearestRift returns null the rift part is left out;
                                    // otherwise it is printed as three space-separated integers.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "region " + QuantumRegions.at(p.getX(), p.getZ())
                                                    + " (" + sb.toString().trim() + "), ground y "
                                                    + QuantumShape.groundY(p.getBlockX(), p.getBlockZ())
                                                    + (rift == null ? "" : ", nearest rift " + rift[0]
                                                    + " " + rift[1] + " " + rift[2])
                                                    + extra),
                                            false);
                                    return 1;
                                }))));
    }

    /** The places {@code /quantum goto} knows by name. */
    private static java.util.List<String> placeNames() {
        // These names only feed tab completion. gotoPlace also accepts names that are not listed
        // here, namely pillar_void in any letter case and the four outer band ring names.
        java.util.List<String> out = new java.util.ArrayList<>(java.util.List.of("arrival", "chronopolis",
                "construct", "spillway"));
        for (QuantumLayout.City c : QuantumLayout.CITIES) out.add(c.id());
        for (QuantumRegion r : QuantumRegion.ALL) out.add(r.name().toLowerCase());
        for (QuantumOutskirts.Site s : QuantumOutskirts.SITES) out.add(s.id());
        return out;
    }

    /** Carry the player to a named place, generating the area ahead first. */
    private static int gotoPlace(CommandSourceStack src, String place)
            throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Goto only teleports inside the player's current level, so a caller outside the realm is
        // refused instead of being moved across dimensions.
        if (!QuantumRealm.isLevel(p.level())) {
            src.sendFailure(Component.translatable("message.melmelix.quantum.not_there",
                    p.getDisplayName()));
            return 0;
        }
        // The spillway and the pillar void both land on the city site's first arrival point.
        if (place.equals("spillway") || place.equalsIgnoreCase("pillar_void")) {
            // Entries are read as x, y, z. Unlike the general path, this keeps the stored y as it
            // is instead of adding 2 to a ground estimate.
            int[] at = CitySite.arrivals()[0];
            QuantumRealm.ensure((ServerLevel) p.level(), at[0] + 0.5, at[2] + 0.5, 1);
            QuantumRealm.carrying(p, () ->
                    p.teleportTo((ServerLevel) p.level(), at[0] + 0.5, at[1], at[2] + 0.5, p.getYRot(), p.getXRot()));
            src.sendSuccess(() -> Component.literal("Quantum Realm: " + place + " (" + at[0] + ", " + at[2] + ")"),
                    false);
            return 1;
        }
        // NaN in x marks that no lookup has matched yet; z only matters once x has been set.
        double x = Double.NaN, z = 0;
        if (place.equals("arrival")) { x = 0.5; z = 0.5; }
        else if (place.equals("chronopolis")) {
            // k shrinks the point (5376, -5936) toward the origin by the fraction 1128 /
            // CHRONO_DIST.
            double k = 1.0 - 1128.0 / QuantumLayout.CHRONO_DIST;
            x = 5376.0 * k;
            z = -5936.0 * k;
        }
        else if (place.equals("construct")) {
            // Construct uses the second arrival entry, while spillway uses the first city arrival.
            int[] at = ConstructSite.arrivals()[1];
            x = at[0] + 0.5; z = at[2] + 0.5;
        }
        for (QuantumLayout.City c : QuantumLayout.CITIES) {
            // City matches overwrite without a NaN check, so a city id wins over arrival,
            // chronopolis and construct. The spot lies 6.5 blocks past the radius on the +z side:
            // a city at (100, 200) with radius 40 gives (100.5, 246.5).
            if (c.id().equals(place)) { x = c.x() + 0.5; z = c.z() + c.r() + 6.5; }
        }
        for (QuantumLayout.Anchor a : QuantumLayout.ANCHORS) {
            // The NaN check means only the first anchor for a matching region is used.
            if (a.region().name().equalsIgnoreCase(place) && Double.isNaN(x)) { x = a.x(); z = a.z(); }
        }
        if (Double.isNaN(x)) {
            for (QuantumRegion r : QuantumRegion.ALL) {
                // A region name that matches only moves the target if nearestCell returns a cell;
                // a null leaves x as NaN.
                double[] c = r.name().equalsIgnoreCase(place) ? QuantumLayout.nearestCell(r) : null;
                if (c != null) { x = c[0]; z = c[1]; }
            }
        }
        // The named rings of the outer band.
        double[] band = switch (place) {
            // The ring values are fixed here and only apply when no earlier lookup has matched.
            case "ash_wastes" -> QuantumOutskirts.at(2635, 0);
            case "burning_badlands" -> QuantumOutskirts.at(3420, 0);
            case "blood_canyon" -> QuantumOutskirts.at(3020, 0);
            case "infernal_depths" -> QuantumOutskirts.at(3760, 200);
            default -> null;
        };
        if (band != null && Double.isNaN(x)) { x = band[0]; z = band[1]; }
        // Just outside each outskirts site.
        QuantumOutskirts.Site os = QuantumOutskirts.site(place);
        // A site match overwrites any earlier result. The spot is r + 10 in from the site's
        // outward value on the same side: outward 3000 with r 50 gives 2940.
        if (os != null) {
            double near = QuantumOutskirts.outward(os.x(), os.z()) - os.r() - 10;
            double[] e = QuantumOutskirts.at(near, QuantumOutskirts.side(os.x(), os.z()));
            x = e[0]; z = e[1];
        }
        if (Double.isNaN(x)) {
            src.sendFailure(Component.literal("Unknown place: " + place));
            return 0;
        }
        // Math.floor makes negative coordinates round down, so -3.5 gives -4 where an int cast
        // would give -3.
        int gy = QuantumShape.groundEstimate((int) Math.floor(x), (int) Math.floor(z));
        // The lambdas below need effectively final copies of x, z and the height.
        final double fx = x, fz = z;
        QuantumRealm.ensure((ServerLevel) p.level(), fx, fz, 1);
        // Over the probability sea the landing height is raised to at least 58, so a ground
        // estimate of 40 puts the player at y 60. Everywhere else the player lands 2 above the
        // estimate.
        final int fgy = QuantumRegions.at(fx, fz) == QuantumRegion.PROBABILITY_SEA ? Math.max(gy, 58) : gy;
        QuantumRealm.carrying(p, () ->
                p.teleportTo((ServerLevel) p.level(), fx, fgy + 2, fz, p.getYRot(), p.getXRot()));
        // The reported coordinates are truncated by the int cast, so they can differ from the
        // teleport target by under a block.
        src.sendSuccess(() -> Component.literal("Quantum Realm: " + place + " (" + (int) fx + ", " + (int) fz + ")"),
                false);
        return 1;
    }

    /** Sends each listed player who isn't there yet into the realm. */
    private static int enter(CommandSourceStack src, Collection<ServerPlayer> players) {
        // When the dimension is not loaded, enter fails with 0 before it looks at any player.
        if (QuantumRealm.level(src.getServer()) == null) {
            src.sendFailure(Component.literal("The Quantum Realm's dimension isn't loaded."));
            return 0;
        }
        int n = 0;
        for (ServerPlayer p : players) {
            // A player who is already inside is reported and skipped, and the loop carries on with
            // the rest.
            if (QuantumRealm.isLevel(p.level())) {
                src.sendFailure(Component.translatable("message.melmelix.quantum.already", p.getDisplayName()));
                continue;
            }
            // Only successful entries are counted and announced. When QuantumRealm.enter returns
            // false, this method sends no message for that player.
            if (QuantumRealm.enter(p)) {
                n++;
                src.sendSuccess(() -> Component.translatable("message.melmelix.quantum.enter",
                        p.getDisplayName()), true);
            }
        }
        return n;
    }

    /** The reverse: takes each listed player who is in the realm back out. */
    private static int leave(CommandSourceStack src, Collection<ServerPlayer> players) {
        // Leave has no loaded-dimension check of its own, because players already found in the
        // realm level imply that level exists.
        int n = 0;
        for (ServerPlayer p : players) {
            if (!QuantumRealm.isLevel(p.level())) {
                src.sendFailure(Component.translatable("message.melmelix.quantum.not_there", p.getDisplayName()));
                continue;
            }
            // As with enter, the return value counts only the players whose leave call succeeded.
            if (QuantumRealm.leave(p)) {
                n++;
                src.sendSuccess(() -> Component.translatable("message.melmelix.quantum.leave",
                        p.getDisplayName()), true);
            }
        }
        return n;
    }
}
