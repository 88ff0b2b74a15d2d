/*
 * Registers the operator commands that start, move, inspect, end and recover flashback story
 * sessions, plus a creative-only teleport, all under the quest admin tree and gated at permission
 * level 2. A fixed table ties each session step to a quest number and quest step. flagsFor uses
 * that table to rewrite every quest's progress. Starting or moving a session always pairs that
 * flag rewrite with stageFor, which sets the power stage and greyscale from the step's order.
 * Moves run after a fade to black, and the session's transition flag refuses a second move until
 * the first completes. ch3Goto lets the chapter quest jump reuse the same start and move path.
 */
package com.melmelix.flashback;

import com.melmelix.cinema.Fade;
import com.melmelix.quest.QuestAdmin;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Admin commands for flashback sessions, {@code flashback} under the quest admin tree:
 * <ul>
 *   <li>{@code start} — pull players into a new session at a step.</li>
 *   <li>{@code goto} — move a player's session to any step (or start one there).</li>
 *   <li>{@code tp} — free teleport to an area's slot (creative only). Doesn't move narrative state.</li>
 *   <li>{@code end}, {@code status}, {@code restore} — close a session, inspect, recover a stranded player.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class FlashbackCommands {

    /**
     * Holds only static members and is never instantiated.
     */
    private FlashbackCommands() {
    }

    /** One row: a session step and the quest and quest step it belongs to. */
    private record Row(SessionStep step, String quest, int questIndex, int questStep) {
    }

    /** Session steps mapped to their quest (1-based index into {@link #QUESTS}) and quest step. */
    static final List<Row> ROWS = List.of(
            row(SessionStep.BROOKLYN_ARRIVE, "kid_from_brooklyn", 2, 1),
            row(SessionStep.SHOP, "kid_from_brooklyn", 2, 2),
            row(SessionStep.ESCORT, "kid_from_brooklyn", 2, 3),
            row(SessionStep.LAB, "kid_from_brooklyn", 2, 4),
            row(SessionStep.ENGINEER, "kid_from_brooklyn", 2, 5),
            row(SessionStep.CHAMBER, "kid_from_brooklyn", 2, 6),
            row(SessionStep.CAR, "kid_from_brooklyn", 2, 7),
            row(SessionStep.BASE_TRAINING, "attack_on_tonsberg", 3, 1),
            row(SessionStep.BASE_GENERAL, "attack_on_tonsberg", 3, 2),
            row(SessionStep.BASE_PLANE, "attack_on_tonsberg", 3, 3),
            row(SessionStep.TONSBERG_ARRIVE, "attack_on_tonsberg", 3, 4),
            row(SessionStep.CELLAR_FIGHT, "attack_on_tonsberg", 3, 5),
            row(SessionStep.TONSBERG_PLANE, "attack_on_tonsberg", 3, 6),
            row(SessionStep.BASE_REPORT, "infiltration", 4, 1),
            row(SessionStep.BASE_GEAR, "infiltration", 4, 2),
            row(SessionStep.BASE_TRAINING2, "infiltration", 4, 3),
            row(SessionStep.BASE_PLANE2, "infiltration", 4, 4),
            row(SessionStep.TRAIN_RIDGE, "infiltration", 4, 5),
            row(SessionStep.TRAIN_ASSAULT, "infiltration", 4, 6),
            row(SessionStep.FORTRESS_OUTSIDE, "infiltration", 4, 8),
            row(SessionStep.CELLS, "infiltration", 4, 9),
            row(SessionStep.HANGAR_SCENE, "infiltration", 4, 10),
            row(SessionStep.COLLAPSE, "infiltration", 4, 11),
            row(SessionStep.ROOF, "infiltration", 4, 12),
            row(SessionStep.SKY_CHASE, "high_altitude_showdown", 5, 1),
            row(SessionStep.BOMBER_BAY, "high_altitude_showdown", 5, 2),
            row(SessionStep.BOMBER_SCENE, "high_altitude_showdown", 5, 3),
            row(SessionStep.CONTROLS, "high_altitude_showdown", 5, 4)
    );

    private static Row row(SessionStep step, String quest, int qi, int qs) {
        return new Row(step, quest, qi, qs);
    }

    /**
     * Quest ids in chapter order; an id's position plus one is the questIndex used in ROWS and by
     * ch3Goto, so reordering this array shifts both.
     */
    private static final String[] QUESTS = {
            "frozen_on_ice", "kid_from_brooklyn", "attack_on_tonsberg",
            "infiltration", "high_altitude_showdown", "frozen_legacy"};

    /** The latest row at or before the step (the first row for steps before all of them). */
    private static Row rowOf(SessionStep step) {
        // Seeding with the first row maps any step ordered before BROOKLYN_ARRIVE to quest 2 step
        // 1.
        Row best = ROWS.get(0);
        for (Row r : ROWS) {
            // There is no break, so the last matching row wins; this gives the latest row only
            // because ROWS is listed in ascending step order. A step ordered between two rows
            // takes the earlier one's quest and step.
            if (r.step().order() <= step.order()) best = r;
        }
        return best;
    }

    /** The power stage a step implies: none before rebirth, serum after it, full gear from BASE_TRAINING2 on. */
    public static FlashbackPowers.Stage stageAt(SessionStep step) {
        // The FULL threshold is tested first because it lies after AFTER_REBIRTH; with the tests
        // swapped, FULL could never be reached.
        if (step.order() >= SessionStep.BASE_TRAINING2.order()) return FlashbackPowers.Stage.FULL;
        return step.order() >= SessionStep.AFTER_REBIRTH.order()
                ? FlashbackPowers.Stage.SERUM : FlashbackPowers.Stage.NONE;
    }

    /** Greyscale for every step before rebirth. */
    public static boolean greyAt(SessionStep step) {
        return step.order() < SessionStep.AFTER_REBIRTH.order();
    }

    /** Write the step's quest flags from scratch, then resync the client. */
    private static void flagsFor(ServerPlayer p, SessionStep step) {
        Row r = rowOf(step);
        for (int qi = 1; qi <= QUESTS.length; qi++) {
            String q = QUESTS[qi - 1];
            int n = ChapterProgress.STEPS.get(q).length;
            // Earlier quests are marked fully done, the row's quest gets questStep - 1 done, and
            // later quests get 0. For SHOP (quest 2, step 2), quest 1 gets its full length, quest
            // 2 gets 1, and quests 3 to 6 get 0. Moving backwards therefore clears later progress.
            int done = qi < r.questIndex() ? n : (qi == r.questIndex() ? r.questStep() - 1 : 0);
            ChapterProgress.adminSet(p, q, done);
        }
        // Sync runs once, after all six quests are written.
        ChapterProgress.sync(p);
    }

    /** Set and apply a step's power stage and greyscale to one member. */
    private static void stageFor(StorySession s, ServerPlayer p, SessionStep step) {
        // NONE grants nothing extra; SERUM and FULL each call their own grant before greyscale is
        // set from the same step.
        FlashbackPowers.Stage st = stageAt(step);
        s.setStage(p, st);
        if (st == FlashbackPowers.Stage.SERUM) FlashbackPowers.grantSerum(p);
        else if (st == FlashbackPowers.Stage.FULL) FlashbackPowers.giveGear(p);
        s.setGreyscale(p, greyAt(step));
    }

    /**
     * Suggests lowercase names of in-story steps other than END; step() upper-cases the input, so
     * these round-trip. A typed name outside this list is still accepted if it names any step
     * other than END.
     */
    private static final SuggestionProvider<CommandSourceStack> STEPS =
            (ctx, b) -> {
                for (SessionStep st : SessionStep.values()) {
                    if (st != SessionStep.END && st.inStory()) b.suggest(st.name().toLowerCase(Locale.ROOT));
                }
                return b.buildFuture();
            };

    /**
     * Suggests every area in lowercase; tp upper-cases the argument before valueOf.
     */
    private static final SuggestionProvider<CommandSourceStack> AREAS =
            (ctx, b) -> {
                for (FlashbackLayout.Area a : FlashbackLayout.Area.values()) b.suggest(a.name().toLowerCase(Locale.ROOT));
                return b.buildFuture();
            };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check on the flashback literal covers every subcommand. Forms without a
        // player argument target the command source, and getPlayerOrException makes them fail when
        // the source is not a player. The slot argument is limited to 0 to SLOTS - 1, tp uses slot
        // 0 when it is omitted, and restore always needs an explicit player.
        event.getDispatcher().register(QuestAdmin.under(Commands.literal("flashback")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> status(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("start").then(Commands.argument("step", StringArgumentType.word())
                        .suggests(STEPS)
                        .executes(ctx -> start(ctx, List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> start(ctx, EntityArgument.getPlayers(ctx, "players"))))))
                .then(Commands.literal("goto").then(Commands.argument("step", StringArgumentType.word())
                        .suggests(STEPS)
                        .executes(ctx -> gotoStep(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> gotoStep(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("tp").then(Commands.argument("area", StringArgumentType.word())
                        .suggests(AREAS)
                        .executes(ctx -> tp(ctx, 0))
                        .then(Commands.argument("slot", IntegerArgumentType.integer(0, FlashbackLayout.SLOTS - 1))
                                .executes(ctx -> tp(ctx, IntegerArgumentType.getInteger(ctx, "slot"))))))
                .then(Commands.literal("end")
                        .executes(ctx -> end(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> end(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("restore")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> restore(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player")))))));
    }

    /** The step argument; unknown names and END give null. */
    private static SessionStep step(CommandContext<CommandSourceStack> ctx) {
        // Locale.ROOT keeps upper-casing independent of the server's default locale, so valueOf
        // sees plain enum names.
        String name = StringArgumentType.getString(ctx, "step").toUpperCase(Locale.ROOT);
        try {
            SessionStep st = SessionStep.valueOf(name);
            // END is rejected here, so callers report it the same way as a misspelt name.
            return st == SessionStep.END ? null : st;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * With no session it reports whether Stash has an entry for the player and returns 0.
     * Otherwise it lists every member and returns 1.
     */
    private static int status(CommandSourceStack src, ServerPlayer p) {
        StorySession s = Sessions.of(p);
        if (s == null) {
            src.sendSuccess(() -> Component.translatable("commands.melmelix.flashback.none",
                    p.getDisplayName(), Stash.has(p.server, p.getUUID()) ? "yes" : "no")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        List<String> names = new ArrayList<>();
        for (UUID id : s.members()) {
            // Members who are offline resolve to null and are listed by raw UUID, with no stage.
            ServerPlayer m = p.server.getPlayerList().getPlayer(id);
            names.add(m == null ? id.toString()
                    : m.getGameProfile().getName() + " (" + s.stageOf(id).name().toLowerCase(Locale.ROOT) + ")");
        }
        src.sendSuccess(() -> Component.translatable("commands.melmelix.flashback.status",
                p.getDisplayName(), s.slot, s.step().name().toLowerCase(Locale.ROOT),
                s.stepTicks(), String.join(", ", names)).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int start(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players) {
        // A bad name becomes null here; startAt reports it as bad_step.
        SessionStep step = step(ctx);
        return startAt(ctx.getSource(), players, step);
    }

    /**
     * Checks run in order: step validity, story mode, then busy players. Any failure returns 0
     * before Sessions.start, so nothing is changed.
     */
    private static int startAt(CommandSourceStack src, Collection<ServerPlayer> players, SessionStep step) {
        if (step == null) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.bad_step"));
            return 0;
        }
        if (StoryMode.off(src.getServer())) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.story_off"));
            return 0;
        }
        // Players already in a session are skipped.
        List<ServerPlayer> who = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (Sessions.of(p) == null) who.add(p);
        }
        if (who.isEmpty()) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.busy"));
            return 0;
        }
        // Flags are written only after Sessions.start succeeds, so a failed start (null, full)
        // leaves these players' progress untouched.
        StorySession s = Sessions.start(who, step,
                p -> new Stash.Return(p.level().dimension(), p.position(), p.getYRot()));
        // The lambda passed to start records each player's dimension, position and yaw at this
        // moment as their return point. A null result is reported as a full grid.
        if (s == null) {
            src.sendFailure(Component.translatable("message.melmelix.flashback.full"));
            return 0;
        }
        // Starting at BASE_TRAINING, for example, marks quests 1 and 2 complete, quest 3 at 0
        // done, and the rest at 0.
        for (ServerPlayer p : who) flagsFor(p, step);
        // Stages are applied only after the session exists, because setStage is a call on it.
        for (ServerPlayer p : who) stageFor(s, p, step);
        src.sendSuccess(() -> Component.translatable("commands.melmelix.flashback.started",
                who.size(), s.slot, step.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GOLD), true);
        // The result counts only players actually started, so players already in a session are not
        // included.
        return who.size();
    }

    /** Move the player's session to the step, or start one there if there is none. */
    private static int gotoStep(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        // The step is validated before the session lookup, so a bad name fails even for a player
        // without a session. Only the no-session branch goes through startAt's story-mode check.
        CommandSourceStack src = ctx.getSource();
        SessionStep step = step(ctx);
        if (step == null) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.bad_step"));
            return 0;
        }
        StorySession s = Sessions.of(p);
        if (s == null) return startAt(src, List.of(p), step);
        // This gives the caller a busy message; moveSession repeats the check on its own for
        // callers such as ch3Goto.
        if (s.transition) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.busy"));
            return 0;
        }
        // Success is reported right away, although the move itself happens only when the fade
        // callback runs.
        moveSession(s, step);
        src.sendSuccess(() -> Component.translatable("commands.melmelix.flashback.moved",
                s.slot, step.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Fade to black, reset every member's flags, stage and greyscale to the step, advance the session and
     * rejoin its phase. Ignored while a move is already in progress.
     */
    private static void moveSession(StorySession s, SessionStep step) {
        if (s.transition) return;
        // Set before the fade starts, so any further move requested during the fade returns at the
        // guard above.
        s.transition = true;
        Fade.black(s.present(), () -> {
            // Cleared first in the callback, so the flag is reset even when the session has ended
            // or a later step throws.
            s.transition = false;
            // The session may have ended during the fade.
            if (!s.live()) return;
            // Offline members are skipped, so their flags and stage are not rewritten by this
            // move.
            for (UUID id : s.members()) {
                ServerPlayer m = s.server().getPlayerList().getPlayer(id);
                if (m != null) {
                    flagsFor(m, step);
                    stageFor(s, m, step);
                }
            }
            // When the step changes area, only advance is called. When it stays in the same area,
            // present members are also carried explicitly to the new step's respawn point.
            if (step.area != s.step().area) s.advance(step);
            else {
                // Same area: advance, then carry present members to the step's respawn point.
                s.advance(step);
                ServerLevel level = s.level();
                Vec3 at = s.respawnPoint();
                // With no level, advance still happens but nobody is carried.
                if (level != null) {
                    // The target point is preloaded once, before any member is carried there.
                    Sessions.preload(level, at);
                    for (ServerPlayer m : s.present()) {
                        m.stopRiding();
                        Sessions.carry(m, level, at, s.respawnYaw(), 0.0f);
                    }
                }
            }
            // The phase is looked up from the session's step after advance, so rejoin runs for the
            // new step.
            Phase ph = Phases.of(s.step());
            if (ph != null) {
                for (ServerPlayer m : s.present()) {
                    // Each rejoin is caught on its own, so one failure is logged without stopping
                    // the others or escaping the fade callback.
                    try {
                        ph.rejoin(s, m);
                    } catch (RuntimeException e) {
                        Sessions.LOGGER.error("Infinity Bound: a flashback phase's rejoin failed", e);
                    }
                }
            }
        });
    }

    /**
     * Moves only the calling player and leaves any session, flags and stage unchanged. It returns
     * 0 for non-creative players, unknown areas, or when the flashback level is not loaded.
     */
    private static int tp(CommandContext<CommandSourceStack> ctx, int slot) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayerOrException();
        if (!p.isCreative()) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.creative_only"));
            return 0;
        }
        FlashbackLayout.Area a;
        try {
            a = FlashbackLayout.Area.valueOf(StringArgumentType.getString(ctx, "area").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.bad_area"));
            return 0;
        }
        ServerLevel level = p.server.getLevel(Flashback.KEY);
        if (level == null) return 0;
        // Aims at the slot's block centre. For TONSBERG (index 2) in slot 3, x = 2*4096 + 0.5 =
        // 8192.5 and z = 3*4096 + 0.5 = 12288.5.
        Vec3 at = FlashbackLayout.world(a, slot, 0.5, FlashbackLayout.GROUND, 0.5);
        Sessions.preload(level, at);
        // Land on the heightmap where terrain exists; otherwise a fixed height (higher for SKY).
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(at.x), (int) Math.floor(at.z));
        // A top above min build height + 1 counts as terrain and is used directly. Otherwise SKY
        // lands at 200 and every other area at GROUND + 4 = 68.
        double y = top > level.getMinBuildHeight() + 1 ? top : (a == FlashbackLayout.Area.SKY ? 200 : FlashbackLayout.GROUND + 4);
        // Yaw and pitch are both reset to 0.
        Sessions.carry(p, level, new Vec3(at.x, y, at.z), 0.0f, 0.0f);
        src.sendSuccess(() -> Component.translatable("commands.melmelix.flashback.tp",
                a.name().toLowerCase(Locale.ROOT), slot).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Same no-session message as status, but sent as a failure. The slot for the success message
     * is read from s after finish.
     */
    private static int end(CommandSourceStack src, ServerPlayer p) {
        StorySession s = Sessions.of(p);
        if (s == null) {
            src.sendFailure(Component.translatable("commands.melmelix.flashback.none",
                    p.getDisplayName(), Stash.has(p.server, p.getUUID()) ? "yes" : "no"));
            return 0;
        }
        Sessions.finish(s);
        src.sendSuccess(() -> Component.translatable("commands.melmelix.flashback.ended", s.slot)
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int restore(CommandSourceStack src, ServerPlayer p) {
        // This is computed before abandon, so the reply reflects whether there was a session or
        // stash to recover. abandon is called either way.
        boolean had = Sessions.of(p) != null || Stash.has(p.server, p.getUUID());
        Sessions.abandon(p);
        src.sendSuccess(() -> Component.translatable(had
                ? "commands.melmelix.flashback.restored"
                : "commands.melmelix.flashback.nothing", p.getDisplayName())
                .withStyle(ChatFormatting.GOLD), true);
        return had ? 1 : 0;
    }

    /**
     * Chapter III quest jump: advances the quest through the admin command, then, for quests 2 to 5, moves the
     * player's flashback session to the matching step (or starts one there).
     */
    public static int ch3Goto(CommandSourceStack src, ServerPlayer p, int quest, int step) {
        // Quest must be 1 to 6, the positions in QUESTS.
        if (quest < 1 || quest > QUESTS.length) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.bad_step", 1));
            return 0;
        }
        int n = ChapterProgress.STEPS.get(QUESTS[quest - 1]).length;
        // A step of n + 1 is allowed through to the quest command. A step of 0 or less is not
        // checked here.
        if (step > n + 1) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.bad_step", n + 1));
            return 0;
        }
        // The quest advance runs as a command with this source's permissions. Its result is
        // ignored, and the session part below runs regardless.
        src.getServer().getCommands().performPrefixedCommand(src,
                "melmelix quest advance 3 " + quest + " " + step + " " + p.getGameProfile().getName());
        // Only quests 2 to 5 have rows. Quest 1, quest 6, or a step of n + 1 only advance the
        // quest.
        if (quest < 2 || quest > 5 || step > n) return 1;
        SessionStep target = null;
        // Linear scan for an exact quest and step match.
        for (Row r : ROWS) if (r.questIndex() == quest && r.questStep() == step) target = r.step();
        // Steps with no row, such as infiltration step 7 (ROWS jumps from 6 to 8), return 1
        // without touching the session.
        if (target == null) return 1;
        StorySession s = Sessions.of(p);
        if (s != null) {
            // If a move is already in progress, moveSession ignores this one, but 1 is still
            // returned.
            moveSession(s, target);
            return 1;
        }
        return startAt(src, List.of(p), target);
    }

}
