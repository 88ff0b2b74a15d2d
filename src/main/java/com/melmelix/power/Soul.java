package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Soul Stone: the All Sight toggle, Send Back, and the {@code /locateplayer}
 * command for holders of all six stones. The realm itself is {@link SoulRealm}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Soul {
    private Soul() {}

    /** How far the bearer's sight reaches. */
    public static final double SIGHT_RADIUS = 40;

    /** Players with All Sight switched on. */
    private static final Set<UUID> SIGHT = new HashSet<>();

    /** Registers the Soul Stone's abilities. */
    public static void register() {
        ServerAbilities.register(GemAbility.ALL_SIGHT, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // Toggle sight on or off.
                boolean on = !SIGHT.remove(player.getUUID());
                if (on) SIGHT.add(player.getUUID());
                player.displayClientMessage(Component.translatable(on
                        ? "message.melmelix.all_sight.on"
                        : "message.melmelix.all_sight.off"), true);
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        on ? SoundEvents.ENDER_EYE_DEATH : SoundEvents.ENDER_EYE_LAUNCH,
                        SoundSource.PLAYERS, 0.8f, 0.8f);
                return true;
            }

            /** 1 while sight is on, else 0. */
            @Override public int state(ServerPlayer player) {
                return SIGHT.contains(player.getUUID()) ? 1 : 0;
            }
        });
        // Effect flag 2048 for players with sight on.
        PlayerFx.addSource(p -> SIGHT.contains(p.getUUID()) ? 2048 : 0);
        SoulRealm.register();
        ServerAbilities.register(GemAbility.SEND_BACK, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // Targets another player, or a creature snapped into the soul realm.
                EntityHitResult hit = Aim.entity(player, 50,
                        e -> e != player
                                && (e instanceof ServerPlayer || SoulRealm.snapped(e)), 0.4);
                if (hit == null) return false;
                if (hit.getEntity() instanceof ServerPlayer target) {
                    if (Cutscenes.shielded(target, player)) return false; // a story is over them
                    if (!SoulRealm.sendBack(target)) {
                        player.displayClientMessage(Component.translatable(
                                "message.melmelix.send_back.nowhere", target.getDisplayName()), true);
                        return false;
                    }
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix.send_back.done", target.getDisplayName()), true);
                } else {
                    Entity creature = hit.getEntity();
                    Component name = creature.getDisplayName(); // captured before it leaves the world
                    // False when the creature cannot be returned; no message is shown then.
                    if (!SoulRealm.returnCreature(player.server, creature.getUUID())) return false;
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix.send_back.done", name), true);
                }
                return true;
            }
        });
    }

    /**
     * Players holding all six stones. Checked every 10 ticks; when it changes the
     * command tree is re-sent, since /locateplayer is only sent to those who may
     * use it.
     */
    private static final Set<UUID> SIX = new java.util.HashSet<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checks run only every tenth tick of each player's own counter.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        // Sight goes out once the Soul Stone is no longer held.
        if (SIGHT.contains(player.getUUID()) && !Stones.has(player, GemType.SOUL)) SIGHT.remove(player.getUUID());
        boolean six = Stones.allSix(player);
        // Command tree is re-sent only on change, not every check.
        if (six != SIX.contains(player.getUUID())) {
            if (six) SIX.add(player.getUUID()); else SIX.remove(player.getUUID());
            player.server.getCommands().sendCommands(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SIGHT.remove(event.getEntity().getUUID());
        // Dropped on logout so a rejoining player starts with sight off and the tree is re-sent at
        // the next check if needed.
        SIX.remove(event.getEntity().getUUID());
    }

    /** {@code /locateplayer <player>}: for operators and players holding all six stones. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("locateplayer")
                .requires(s -> s.hasPermission(2)
                        || (s.getEntity() instanceof ServerPlayer p && Stones.allSix(p)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> locate(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player")))));
    }

    private static int locate(CommandSourceStack source, ServerPlayer target)
            throws CommandSyntaxException {
        if (!source.hasPermission(2)
                && !(source.getEntity() instanceof ServerPlayer p && Stones.allSix(p))) {
            // The tree is filtered on send, but the server checks again.
            source.sendFailure(Component.translatable("message.melmelix.locateplayer.denied"));
            return 0;
        }
        // Non-operators get no coordinates for a player in the soul realm.
        if (SoulRealm.isSoulRealm(target.level()) && !source.hasPermission(2)) {
            source.sendSuccess(() -> Component.translatable(
                    "message.melmelix.locateplayer.soul", target.getDisplayName()), false);
            return 1;
        }
        String dim = target.level().dimension().location().toString();
        source.sendSuccess(() -> Component.translatable(
                "message.melmelix.locateplayer.found",
                target.getDisplayName(), target.getBlockX(), target.getBlockY(),
                target.getBlockZ(), dim), false);
        return 1;
    }
}
