/*
 * Registers the operator-only (permission level 2) /ibcombat command with three branches: spawn,
 * clear and sector. Spawn takes one word naming either a faction or a single craft kind, plus an
 * optional count, and works only in the space dimension. The craft appear at the ship the calling
 * player rides, or at the caller, or else at the source position. Clear returns how many craft
 * SpaceEncounters removed, and sector prints the map threat, the local threat, the owning faction
 * and whether the spot is in the home galaxy.
 */
package com.melmelix.space.combat;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /ibcombat} — operator tools for the combat layer: spawn hostile
 * craft, send them all away, and read the sector threat where you stand.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CombatCommands {

    private CombatCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Each branch returns an int that Brigadier uses as the command result, so zero marks a
        // failed or empty run.
        event.getDispatcher().register(Commands.literal("ibcombat")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("what", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // The "what" argument accepts either kind of id, so
                                    // suggestions merge the lowercase faction ids with the
                                    // lowercase craft kind ids.
                                    List<String> ids = new ArrayList<>();
                                    for (Faction f : Faction.values()) ids.add(f.id());
                                    for (HostileKind k : HostileKind.values()) ids.add(k.id());
                                    return SharedSuggestionProvider.suggest(ids, b);
                                })
                                .executes(ctx -> spawn(ctx, 2))
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
                                        .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "n"))))))
                .then(Commands.literal("clear")
                        .executes(ctx -> {
                            // The cleared count is also the command result, so clearing nothing
                            // returns 0.
                            int n = SpaceEncounters.clearAll();
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Hostile craft jumped out: " + n), true);
                            return n;
                        }))
                .then(Commands.literal("sector")
                        .executes(ctx -> {
                            // Both values come from the command source, so this also works for
                            // sources that are not players.
                            Vec3 at = ctx.getSource().getPosition();
                            ServerLevel level = ctx.getSource().getLevel();
                            // The map threat uses only x and z, while the local threat also gets
                            // the level and full position; a local value of zero or less is
                            // reported as safe.
                            float map = Sectors.mapThreat(at.x, at.z);
                            float here = Sectors.threat(level, at);
                            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                                            "Sector: map threat %.2f, here %.2f (%s), held by %s%s",
                                            map, here, here <= 0 ? "safe" : "hostile",
                                            Sectors.faction(at.x, at.z).id(),
                                            Sectors.home(at.x, at.z) ? ", the home galaxy" : "")),
                                    false);
                            return 1;
                        })));
    }

    /**
     * Returns the number of craft spawned, or 0 after sending a failure message.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, int n) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        if (level.dimension() != SpaceSystem.SPACE) {
            src.sendFailure(Component.literal("Hostile craft only fly in the space level"));
            return 0;
        }
        String what = StringArgumentType.getString(ctx, "what");
        // Craft drop out of warp on the spaceship the caller flies (or next to
        // the caller), falling back to the command source's position.
        Entity caller = src.getEntity();
        // If the caller is a player whose root vehicle is a SpaceshipEntity, the ship becomes the
        // target; otherwise the caller itself is used, which is null for a source with no entity.
        Entity prey = caller instanceof ServerPlayer p && p.getRootVehicle() instanceof SpaceshipEntity s
                ? s : caller;
        // With no entity at all, the drop point falls back to the source's position.
        Vec3 at = prey != null ? prey.position() : src.getPosition();
        // A faction name is checked before a kind name; no faction id equals any kind id here, so
        // at most one of these lookups matches.
        Faction f = Faction.byId(what);
        HostileKind k = HostileKind.byId(what);
        List<HostileShipEntity> made;
        if (f != null) {
            // A faction squad is capped at four: "/ibcombat spawn kree 8" asks for min(4, 8) = 4
            // craft.
            made = SpaceEncounters.spawnSquad(level, at, f, Math.min(4, n), prey, true);
        } else if (k != null) {
            // A kind name yields n copies of that kind, flown by the kind's own faction; for
            // example, n = 3 with kree_drone gives three KREE_DRONE entries under KREE.
            List<HostileKind> kinds = new ArrayList<>();
            for (int i = 0; i < n; i++) kinds.add(k);
            made = SpaceEncounters.spawn(level, at, k.faction, kinds, prey, true);
        } else {
            src.sendFailure(Component.literal("No such faction or craft: " + what));
            return 0;
        }
        int count = made.size();
        // An empty list is the only failure after a match, reported as having no clear, loaded
        // place to drop the craft.
        if (count == 0) {
            src.sendFailure(Component.literal("Nowhere clear and loaded to drop them out of warp"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Out of warp: " + count + " craft"), true);
        return count;
    }
}
