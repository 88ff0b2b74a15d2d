/*
 * Wires chapter 3 into the server event bus. Before the server starts it calls the register hooks
 * of KidFromBrooklyn and AttackOnTonsberg and installs an idle-dialogue handler per listed role.
 * Each server tick runs base ticks and story sweeps on staggered offsets. Join, interact, damage
 * and XP handlers use entity tags and the flashback-level check to hold chapter entities in line.
 * The stop handler clears static story and pacing state, and admin commands under lostintime cave
 * report, dress or reset the cave.
 */
package com.melmelix.lostintime;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.StorySession;
import com.melmelix.npc.Dialogue;
import com.melmelix.quest.QuestAdmin;
import com.melmelix.tonsberg.OldManEntity;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Chapter 3 assembled: idle dialogue for every role, the chapter's event
 * restraints, and its admin commands.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LostInTime {

    private LostInTime() {}

    /** Roles that get idle dialogue in this chapter. */
    private static final CastRole[] ROLES = {
            CastRole.SHOPKEEPER, CastRole.ESCORT, CastRole.ENGINEER, CastRole.OFFICIAL, CastRole.SCIENTIST_1943,
            CastRole.NURSE, CastRole.SOLDIER_1943, CastRole.GENERAL, CastRole.DRIVER, CastRole.CIVILIAN_1943,
            CastRole.SUPER_SOLDIER
    };

    /** Idle line variants per role. */
    private static final int IDLE_LINES = 3;

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        KidFromBrooklyn.register();
        AttackOnTonsberg.register();
        // The anonymous handler captures the loop variable role, so each registered handler
        // answers for its own role only.
        for (CastRole role : ROLES) {
            CastDialogues.register(role, new CastDialogues.Handler() {
                @Override
                public void open(ServerPlayer player, CastEntity who) {
                    if (role == CastRole.SUPER_SOLDIER) {
                        // The frozen soldier has no lines, only a status message.
                        player.displayClientMessage(Component.translatable(
                                "message.melmelix.lostintime.frozen_solid"), true);
                        return;
                    }
                    // Picks n in 1..3 from the entity id plus the tick count divided by 40, so the
                    // line changes every 40 ticks and differs between entities. Example: id 7 at
                    // tick 100 gives 100/40 = 2, then 7 + 2 = 9, floorMod(9, 3) = 0, so n = 1.
                    // floorMod keeps the result non-negative even if the sum is negative.
                    int n = 1 + Math.floorMod(who.getId()
                            + player.server.getTickCount() / 40, IDLE_LINES);
                    // Builds the key idle.<role id>.<n>; the line stays on screen for as many
                    // ticks as Pacing.readTicks gives for its text.
                    Component idle = Story.line("idle." + role.id() + "." + n);
                    Dialogue.say(player, who, idle, Pacing.readTicks(idle));
                }
            });
        }
    }

    /**
     * Ticks the bases once a second and runs the story sweep every ten
     * seconds, each on its own offset.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        // The offsets keep the two jobs off the same tick: 200 is a multiple of 20, so any tick
        // with now % 200 == 11 has now % 20 == 11, never 3.
        if (now % 20 == 3) {
            AttackOnTonsberg.tickBases();
        }
        if (now % 200 == 11) {
            Story.sweep();
        }
    }

    /**
     * Keeps stray entities out: frozen soldiers outside legacy mode, and
     * flashback entities whose story session no longer exists.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins pass untouched; every check below concerns server state.
        if (event.getLevel().isClientSide()) return;
        // HIGH priority cancels before normal-priority listeners see the entity. This also refuses
        // frozen soldiers that reload with saved chunks after the cave has left legacy mode.
        if (event.getEntity().getTags().contains(FrozenLegacy.FROZEN_TAG)
                && FrozenOnIce.mode != FrozenOnIce.Mode.LEGACY) {
            event.setCanceled(true);
            return;
        }
        // Only entities tagged ib_lit inside a flashback level are checked; everything else joins
        // normally.
        if (!event.getEntity().getTags().contains("ib_lit")
                || !Flashback.isLevel(event.getLevel())) return;
        String id = Story.sessionOf(event.getEntity());
        // A linear scan over all sessions. If sessionOf yields null, equals is false for every
        // session and the entity is refused.
        for (StorySession s : Sessions.all()) {
            if (s.id.equals(id)) return; // its session is still running
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Cancels interaction with the old man in flashback levels but reports SUCCESS, so the
        // click is consumed instead of falling through to item use.
        if (event.getTarget() instanceof OldManEntity && Flashback.isLevel(event.getLevel())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Same rule for the position-specific interact event, which is fired separately from the plain
     * one.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget() instanceof OldManEntity && Flashback.isLevel(event.getLevel())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Entities tagged ib_lit_calm ignore all damage except sources in the
        // bypasses-invulnerability tag, such as falling out of the world.
        if (event.getEntity().getTags().contains("ib_lit_calm")
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onXp(LivingExperienceDropEvent event) {
        if (event.getEntity().getTags().contains("ib_lit")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears static state so the next server start in the same process begins with no stale
        // sessions or pacing.
        Story.clearAll();
        Pacing.clear();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Needs permission level 2; the built tree is passed through QuestAdmin.under before it is
        // registered.
        event.getDispatcher().register(QuestAdmin.under(Commands.literal("lostintime")
                .requires(s -> s.hasPermission(2))
        .then(Commands.literal("cave")
                .then(Commands.literal("status").executes(LostInTime::status))
                .then(Commands.literal("dress").executes(ctx -> {
                    // The boolean result picks both the message key and whether it is reported as
                    // success or failure.
                    boolean ok = FrozenOnIce.forceDress(ctx.getSource().getServer().overworld());
                    return reply(ctx, ok ? "commands.melmelix.lostintime.dressed"
                            : "commands.melmelix.lostintime.cant", ok);
                }))
                .then(Commands.literal("reset").executes(ctx -> {
                    boolean ok = FrozenOnIce.forceReset(ctx.getSource().getServer().overworld());
                    return reply(ctx, ok ? "commands.melmelix.lostintime.reset"
                            : "commands.melmelix.lostintime.no_cave", ok);
                }))
        )));
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        ServerLevel ow = ctx.getSource().getServer().overworld();
        String s = FrozenOnIce.status(ow);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.lostintime.status", s), false);
        return 1;
    }

    /**
     * Returns 1 on success and 0 on failure as the command result. Success messages are also
     * broadcast to operators, while failures go only to the sender.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, String key, boolean ok) {
        if (ok) {
            ctx.getSource().sendSuccess(() -> Component.translatable(key), true);
            return 1;
        }
        ctx.getSource().sendFailure(Component.translatable(key));
        return 0;
    }

}
