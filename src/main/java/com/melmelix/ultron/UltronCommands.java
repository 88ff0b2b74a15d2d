/*
 * Registers an ultron command tree for permission level 2 and above when the command registration
 * event fires. Each subcommand maps to a static handler that resolves the calling player and
 * places things relative to where that player faces. The handlers then call into UltronBoss,
 * UltronForces or UltronPrimeEntity. Placement goes through ahead, which projects the look
 * direction onto the ground plane, and facing, which turns a spawn toward the player. squad and
 * wreck pass the TEST tag, and clear passes the same tag to UltronForces.clear, while phase,
 * ascend, status and move find the boss through fight and act only when one exists.
 */
package com.melmelix.ultron;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The test rig — the operator-only {@code ultron} command tree. Everything is placed relative to
 * where the player faces.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UltronCommands {

    /** Tag passed with everything the test commands spawn, so {@code /ultron clear} can sweep it. */
    public static final String TEST = "test";

    private UltronCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The parser enforces argument ranges before any handler runs: bots and drones 0 to 12,
        // heavies 0 to 4, wreck kind 0 to 2, phase 1 to 5, move id 0 to 99. A bare squad uses 3
        // bots, 2 drones and 1 heavy. Every handler calls getPlayerOrException, so a non-player
        // source gets a command error instead of a result.
        event.getDispatcher().register(
                Commands.literal("ultron").requires(s -> s.hasPermission(2))
                        // ── the fights themselves ────────────────────────────────────────
                        .then(Commands.literal("boss").executes(UltronCommands::boss))
                        .then(Commands.literal("flashback").executes(UltronCommands::flashback))
                        // ── siege-Ultron control ─────────────────────────────────────────
                        .then(Commands.literal("siege")
                                .executes(c -> siege(c, 0))
                                .then(Commands.literal("move").executes(c -> siege(c, 1)))
                                .then(Commands.literal("depart").executes(c -> siege(c, 2))))
                        // ── arena props ──────────────────────────────────────────────────
                        .then(Commands.literal("squad")
                                .executes(c -> squad(c, 3, 2, 1))
                                .then(Commands.argument("bots", IntegerArgumentType.integer(0, 12))
                                        .then(Commands.argument("drones", IntegerArgumentType.integer(0, 12))
                                                .then(Commands.argument("heavies", IntegerArgumentType.integer(0, 4))
                                                        .executes(c -> squad(c,
                                                                IntegerArgumentType.getInteger(c, "bots"),
                                                                IntegerArgumentType.getInteger(c, "drones"),
                                                                IntegerArgumentType.getInteger(c, "heavies")))))))
                        .then(Commands.literal("wreck")
                                .then(Commands.argument("kind", IntegerArgumentType.integer(0, 2))
                                        .executes(c -> wreck(c, IntegerArgumentType.getInteger(c, "kind")))))
                        .then(Commands.literal("clear").executes(UltronCommands::clear))
                        // ── the Ch8 boss dev tools ───────────────────────────────────────
                        .then(Commands.literal("phase")
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 5))
                                        .executes(c -> phase(c, IntegerArgumentType.getInteger(c, "n")))))
                        .then(Commands.literal("ascend").executes(UltronCommands::ascend))
                        .then(Commands.literal("status").executes(UltronCommands::status))
                        .then(Commands.literal("move")
                                .then(Commands.argument("id", IntegerArgumentType.integer(0, 99))
                                        .executes(c -> move(c, IntegerArgumentType.getInteger(c, "id")))))
                        // ── actor poses ──────────────────────────────────────────────────
                        .then(Commands.literal("actor")
                                .then(Commands.argument("state", StringArgumentType.word())
                                        .executes(c -> actor(c, StringArgumentType.getString(c, "state"))))));
    }

    // ── placement helpers ─────────────────────────────────────────────────────

    /** A point {@code d} blocks ahead of the player on the horizontal plane, with a fallback if they look straight up/down. */
    private static Vec3 ahead(ServerPlayer p, double d) {
        // Drops the vertical part of the look vector. Beyond about 88 degrees of pitch the squared
        // horizontal length falls under 0.001, so +Z is used instead of normalising a near-zero
        // vector. The result keeps the player's own height.
        Vec3 f = p.getLookAngle().multiply(1, 0, 1);
        f = f.lengthSqr() < 1.0e-3 ? new Vec3(0, 0, 1) : f.normalize();
        return p.position().add(f.scale(d));
    }

    /** The yaw (degrees) that makes something at {@code from} look at {@code to}. */
    private static float facing(Vec3 from, Vec3 to) {
        // atan2 gives the angle from +X; subtracting 90 converts it to yaw, where 0 faces +Z.
        // Example: a target straight along +Z gives atan2(1, 0) = 90, minus 90 = 0. A target along
        // +X gives -90.
        return (float) (Math.atan2(to.z - from.z, to.x - from.x) * 180.0 / Math.PI) - 90f;
    }

    // ── the fights ────────────────────────────────────────────────────────────

    private static int boss(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();
        // Replace any fight already running, so spawns never stack.
        if (UltronBoss.active(level)) { UltronBoss.abort(level); }
        // The arena is centred 10 blocks ahead with radius 26, and the player's Y rounded down is
        // the third argument. The calling player is the only entry in the player list. Passing
        // true to sendSuccess lets the message reach other operators too.
        Vec3 centre = ahead(p, 10.0);
        UltronBoss.begin(level, UltronArena.simple(centre, 26.0, Math.floor(p.getY())), List.of(p));
        c.getSource().sendSuccess(() -> Component.literal("Ultron: the Ch8 fight begins (test arena, radius 26)."), true);
        return 1;
    }

    private static int flashback(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Vec3 at = ahead(p, 8.0);
        // Spawns 8 blocks ahead, turned toward the player. The Runnable messages only the calling
        // player when UltronBoss runs it.
        UltronBoss.flashback(p.serverLevel(), at, facing(at, p.position()), p,
                () -> p.sendSystemMessage(Component.literal("Ultron: the flashback ended (the king fell).")));
        c.getSource().sendSuccess(() -> Component.literal("Ultron: the Ch7 flashback fight begins."), true);
        return 1;
    }

    // ── siege-Ultron control ──────────────────────────────────────────────────

    private static int siege(CommandContext<CommandSourceStack> c, int what) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();
        // Mode 0 spawns a siege Ultron 10 ahead and 6 up, facing the player, and returns without a
        // chat reply. Modes 1 and 2 act on every siege-mode UltronPrimeEntity within 96 blocks of
        // the player's box.
        if (what == 0) {
            Vec3 at = ahead(p, 10.0).add(0, 6.0, 0);
            UltronBoss.siege(level, at, facing(at, p.position()));
            return 1;
        }
        int n = 0;
        for (UltronPrimeEntity e : level.getEntitiesOfClass(UltronPrimeEntity.class,
                p.getBoundingBox().inflate(96.0), x -> x.mode() == UltronPrimeEntity.MODE_SIEGE)) {
            n++;
            // Move gives every found unit the same point, 24 ahead and 8 up.
            if (what == 1) { e.retreatTo(ahead(p, 24.0).add(0, 8.0, 0)); } else { e.depart(); }
        }
        // An effectively final copy, because the message lambda cannot capture n while the loop
        // changes it. The command result is the count, 0 when none were found.
        int count = n;
        c.getSource().sendSuccess(() -> Component.literal("Ultron: " + count + " siege Ultron(s) told."), false);
        return n;
    }

    // ── arena props ───────────────────────────────────────────────────────────

    private static int squad(CommandContext<CommandSourceStack> c, int bots, int drones, int heavies)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Centred 9 blocks ahead, with 4.0 and the three counts passed through. No chat reply is
        // sent, and the result is 1 even when every count is 0.
        UltronForces.squad(p.serverLevel(), ahead(p, 9.0), 4.0, bots, drones, heavies, TEST);
        return 1;
    }

    private static int wreck(CommandContext<CommandSourceStack> c, int kind) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Placed 3 blocks ahead with yaw turned 180 from the player's, so it faces back toward
        // them.
        UltronForces.wreck(p.serverLevel(), ahead(p, 3.0), p.getYRot() + 180f, kind, TEST);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();
        // Tears down in order: the boss fight, this player's flashback, everything under TEST,
        // then siege-mode units. The siege search reaches 128 blocks, wider than the 96 that siege
        // move and depart search. Siege units are discarded outright rather than told to depart.
        UltronBoss.abort(level);
        UltronBoss.endFlashback(p);
        UltronForces.clear(level, TEST);
        for (UltronPrimeEntity e : level.getEntitiesOfClass(UltronPrimeEntity.class,
                p.getBoundingBox().inflate(128.0), x -> x.mode() == UltronPrimeEntity.MODE_SIEGE)) {
            e.discard();
        }
        c.getSource().sendSuccess(() -> Component.literal("Ultron: cleared."), true);
        return 1;
    }

    // ── the Ch8 boss dev tools ────────────────────────────────────────────────
    // These act on the fight started with /ultron boss.

    private static UltronPrimeEntity fight(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // When the level has no boss this sends a failure message and returns null; each caller
        // then returns 0.
        UltronPrimeEntity e = UltronBoss.boss(c.getSource().getPlayerOrException().serverLevel());
        if (e == null) { c.getSource().sendFailure(Component.literal("No Ultron fight in this level (/ultron boss).")); }
        return e;
    }

    private static int phase(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        UltronPrimeEntity e = fight(c);
        // Also refuses while ascension is set, returning 0 without any message. Otherwise it
        // forces the phase and replies with the boss description.
        if (e == null || e.ascension != null) { return 0; }
        e.testPhase(n);
        c.getSource().sendSuccess(() -> UltronBoss.describe(e), false);
        return 1;
    }

    private static int ascend(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        UltronPrimeEntity e = fight(c);
        if (e == null) { return 0; }
        // A boss still waiting or in its intro is pushed to idle first. slay then decides the
        // result, 1 or 0.
        if (e.action() == UltronPrimeEntity.A_WAIT || e.action() == UltronPrimeEntity.A_INTRO) {
            e.act(UltronPrimeEntity.A_IDLE);
        }
        return e.slay() ? 1 : 0;
    }

    private static int move(CommandContext<CommandSourceStack> c, int id) throws CommandSyntaxException {
        UltronPrimeEntity e = fight(c);
        // Same ascension guard as phase. The id goes straight to testMove, and the reply only
        // echoes it.
        if (e == null || e.ascension != null) { return 0; }
        e.testMove(id);
        c.getSource().sendSuccess(() -> Component.literal("Ultron: next move " + id), false);
        return 1;
    }

    /**
     * Drives a single named state on an actor Ultron near the player, spawning one in front of
     * the player if none is up yet. {@code /ultron actor remove} removes it.
     */
    private static int actor(CommandContext<CommandSourceStack> c, String state) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();
        // Reuse an actor already near the player.
        UltronPrimeEntity near = null;
        // If several actor-mode units are within 24 blocks, the last one in the returned list is
        // used.
        for (UltronPrimeEntity e : level.getEntitiesOfClass(UltronPrimeEntity.class,
                p.getBoundingBox().inflate(24.0))) {
            if (e.mode() == UltronPrimeEntity.MODE_ACTOR) { near = e; }
        }
        // "remove" despawns the actor; anything else drives it to that state (spawning one in
        // front of the player if none is up yet).
        if ("remove".equals(state)) {
            // With no actor nearby, remove still reports success.
            if (near != null) { near.actorRemove(); }
            return 1;
        }
        if (near == null) {
            // New actors appear 5 ahead and 1.5 up, with yaw turned 180 from the player's.
            Vec3 at = ahead(p, 5.0)
                    .add(0, 1.5, 0);
            near = UltronBoss.actor(level, at, p.getYRot() + 180f);
        }
        // UltronBoss.actor can return null; then nothing is posed and the result is 0.
        if (near == null) { return 0; }
        // Each call turns the actor toward the player's eyes before posing, so it follows the
        // player between commands.
        near.actorFace(p.getEyePosition());
        near.actorPose(state);
        // A final copy for the message lambda, which reports the action number after the pose.
        UltronPrimeEntity shown = near;
        c.getSource().sendSuccess(() -> Component.literal("Ultron actor: " + state
                + " (state " + shown.action() + ")"), false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Prints the same description phase shows, without calling any test hook.
        UltronPrimeEntity e = fight(c);
        if (e == null) { return 0; }
        c.getSource().sendSuccess(() -> UltronBoss.describe(e), false);
        return 1;
    }
}
