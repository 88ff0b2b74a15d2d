/*
 * Registers the operator-only `/melmelix quest` command tree and moves a player's story progress
 * to any chapter, quest and step. Commands name chapters by printed number and section, or by book
 * position for `advance`, and resolve them to a `QuestBook` quest. `moveTo` then completes the
 * prerequisites, writes each affected quest through the per-quest setters and calls
 * `QuestProgress.update`, and `moveAndSay` re-evaluates progress to report where the player
 * actually landed. Two lazily built, synchronized tables are shared by every command: the
 * `SETTERS` map filled by `bootstrap`, which must run before any `apply`, and the cached
 * stage-name-to-command map. A `milestone` subtree reads and writes the server-wide artifact
 * milestones.
 */
package com.melmelix.quest;

import com.melmelix.asgard.trial.TrialData;
import com.melmelix.asgard.trial.TrialOfTheRelic;
import com.melmelix.courier.CourierEvent;
import com.melmelix.flashback.FlashbackCommands;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.Stash;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.initiative.Initiative;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.raid.RaidQuest;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.kolkata.BeastHunt;
import com.melmelix.kolkata.KolkataTrip;
import com.melmelix.kolkata.TripStash;
import com.melmelix.mischief.MischiefCommands;
import com.melmelix.mischief.MischiefStory;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.pointbreak.destroyer.DestroyerFight;
import com.melmelix.pointbreak.jotun.JotunheimTrip;
import com.melmelix.power.MindLocate;
import com.melmelix.quantum.story.AntManStory;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.registry.ModAttachments;
import com.melmelix.rider.quest.RiderQuest;
import com.melmelix.rider.skybeast.SkyBeastQuest;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.story.ChapterProgress;
import com.melmelix.story.StoryLock;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.wakanda.depths.DepthsQuest;
import com.melmelix.worthy.Worthiness;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static members and is never instantiated; the annotation subscribes the static
 * `onRegisterCommands` handler to the mod's event bus, so the tree is registered whenever commands
 * are (re)built.
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuestAdmin {
    private QuestAdmin() {
    }

    /** Wraps a tool node under {@code /melmelix quest}. */
    public static LiteralArgumentBuilder<CommandSourceStack> under(LiteralArgumentBuilder<CommandSourceStack> tool) {
        // Applies the same two gates as the registered tree: `MindLocate::allowed` on the root
        // literal and permission level 2 on `quest`, so a tool attached here needs the same access
        // as the built-in subcommands.
        return Commands.literal("melmelix")
                .requires(MindLocate::allowed)
                .then(Commands.literal("quest")
                        .requires(s -> s.hasPermission(2))
                        .then(tool));
    }

    /**
     * Builds the full tree in one `register` call, which shares the `melmelix` literal and its
     * `quest` child with other registrations of the same names. Here `set`, `goto`, `complete` and
     * `reset` take printed chapter numbers through `numbered`, while `advance` takes one-based
     * book positions checked by `chapter` and `quest`.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("melmelix")
                        .requires(MindLocate::allowed)
                        .then(Commands.literal("quest")
                                .requires(s -> s.hasPermission(2))
                                .then(forPlayer(Commands.literal("get"), QuestAdmin::status))
                                .then(Commands.literal("set")
                                        .then(numbered(true, QuestAdmin::set)))
                                .then(Commands.literal("goto")
                                        .then(numbered(true, QuestAdmin::gotoStep)))
                                .then(Commands.literal("complete")
                                        .then(numbered(false, (ctx, p) -> whole(ctx, p, true))))
                                .then(Commands.literal("reset")
                                        .then(numbered(false, (ctx, p) -> whole(ctx, p, false))))
                                .then(Commands.literal("stage")
                                        .then(withPlayer(Commands.argument("stage", StringArgumentType.word())
                                                .suggests(STAGE_NAMES), QuestAdmin::stage)))
                                .then(forPlayer(Commands.literal("status"), QuestAdmin::status))
                                .then(milestoneCommand())
                                // /quest next and /quest back walk the road one step at a time.
                                .then(forPlayer(Commands.literal("next"), (src, p) -> step(src, p, 1)))
                                .then(forPlayer(Commands.literal("back"), (src, p) -> step(src, p, -1)))
                                .then(Commands.literal("advance")
                                        .then(Commands.argument("chapter", IntegerArgumentType.integer(1))
                                                .suggests(CHAPTERS)
                                                .then(Commands.argument("quest", IntegerArgumentType.integer(1))
                                                        .suggests(QUESTS)
                                                        .then(withPlayer(Commands.argument("step", IntegerArgumentType.integer(1))
                                                                .suggests(STEPS), QuestAdmin::advance)))))));
    }

    /** List, set and clear the artifact milestones. */
    private static LiteralArgumentBuilder<CommandSourceStack> milestoneCommand() {
        // Built once and attached under the `what` argument of `set`, so `milestone set <artifact>
        // <what> <player>` records the milestone as obtained by that player instead of the caller.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> player =
                Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> milestoneSet(ctx, StringArgumentType.getString(ctx, "what"),
                                EntityArgument.getPlayer(ctx, "player")));
        // `set` with no `what` means "got" by the calling source, and `clear` with no `what` means
        // "all". `getPlayer` on a non-player source gives null, which `milestoneSet` tolerates by
        // skipping the quest-log update.
        return Commands.literal("milestone")
                .then(Commands.literal("list")
                        .executes(ctx -> milestoneList(ctx.getSource())))
                .then(Commands.literal("set")
                        .then(Commands.argument("artifact", StringArgumentType.word())
                                .suggests(ARTIFACTS)
                                .executes(ctx -> milestoneSet(ctx, "got", ctx.getSource().getPlayer()))
                                .then(Commands.argument("what", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                List.of("got", "down"), b))
                                        .executes(ctx -> milestoneSet(ctx, StringArgumentType.getString(ctx, "what"),
                                                ctx.getSource().getPlayer()))
                                        .then(player))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("artifact", StringArgumentType.word())
                                .suggests(ARTIFACTS)
                                .executes(ctx -> milestoneClear(ctx, "all"))
                                .then(Commands.argument("what", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                List.of("all", "got", "down"), b))
                                        .executes(ctx -> milestoneClear(ctx, StringArgumentType.getString(ctx, "what"))))));
    }

    /**
     * Offers every artifact id in enum declaration order, ignoring what has been typed;
     * Brigadier's builder filters the suggestions by the typed prefix.
     */
    private static final SuggestionProvider<CommandSourceStack> ARTIFACTS = (ctx, b) -> {
        for (Milestones.Artifact a : Milestones.Artifact.values()) {
            b.suggest(a.id());
        }
        return b.buildFuture();
    };

    /**
     * Matches the typed id case-insensitively against the enum ids. On no match it reports the
     * failure itself and returns null, so callers just return 0.
     */
    private static Milestones.Artifact artifact(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "artifact");
        for (Milestones.Artifact a : Milestones.Artifact.values()) {
            if (a.id().equalsIgnoreCase(id)) {
                return a;
            }
        }
        ctx.getSource().sendFailure(Component.translatable("commands.melmelix.milestone.no_artifact", id));
        return null;
    }

    /**
     * Prints one line per artifact with its boss-down flag and either its obtain order and
     * obtainer or "no". The line is green once obtained (order above 0), yellow when only the boss
     * is down, and gray otherwise. It always returns 1.
     */
    private static int milestoneList(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        for (Milestones.Artifact a : Milestones.Artifact.values()) {
            // An order of 0 or less is treated as not obtained, and an empty obtainer name prints
            // as "?".
            int order = Milestones.order(server, a);
            String who = Milestones.obtainer(server, a);
            boolean down = Milestones.bossDown(server, a);
            src.sendSuccess(() -> Component.translatable("commands.melmelix.milestone.line",
                    a.id(),
                    Component.translatable(down ? "commands.melmelix.milestone.yes"
                            : "commands.melmelix.milestone.no"),
                    order > 0 ? Component.translatable("commands.melmelix.milestone.got",
                            order, who.isEmpty() ? "?" : who)
                            : Component.translatable("commands.melmelix.milestone.no"))
                    .withStyle(order > 0 ? ChatFormatting.GREEN
                            : down ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
                    false);
        }
        return 1;
    }

    /**
     * Records one milestone half, either "got" or "down", for the artifact in the context,
     * attributing "got" to `by`. It returns 0 on a bad artifact or a bad `what` and 1 on success.
     */
    private static int milestoneSet(CommandContext<CommandSourceStack> ctx, String what, ServerPlayer by) {
        Milestones.Artifact a = artifact(ctx);
        if (a == null) {
            return 0;
        }
        // Anything other than "down" first counts as got, and the next check rejects it unless it
        // is "got": "down" gives got=false, "GOT" gives got=true, and "foo" gives got=true and
        // then fails.
        boolean got = !"down".equalsIgnoreCase(what);
        if (got && !"got".equalsIgnoreCase(what)) {
            ctx.getSource().sendFailure(Component.translatable("commands.melmelix.milestone.bad_what", what));
            return 0;
        }
        Milestones.record(ctx.getSource().getServer(), a, got, by);
        // The quest log is refreshed only for an obtained artifact with a real player; a "down"
        // record or a console caller skips it.
        if (got && by != null) {
            QuestLog.look(by);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                got ? "commands.melmelix.milestone.set_got" : "commands.melmelix.milestone.set_down",
                a.id()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Clears one or both halves of an artifact's milestone. The word is lower-cased with
     * `Locale.ROOT` so case does not matter and the confirmation echoes the normalised form.
     */
    private static int milestoneClear(CommandContext<CommandSourceStack> ctx, String what) {
        Milestones.Artifact a = artifact(ctx);
        if (a == null) {
            return 0;
        }
        String w = what.toLowerCase(Locale.ROOT);
        if (!w.equals("all") && !w.equals("got") && !w.equals("down")) {
            ctx.getSource().sendFailure(Component.translatable("commands.melmelix.milestone.bad_what", what));
            return 0;
        }
        // The first flag is false only for "down" and the second false only for "got". So "all"
        // passes (true, true), "got" passes (true, false) and "down" passes (false, true).
        Milestones.clear(ctx.getSource().getServer(), a, !w.equals("down"), !w.equals("got"));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.milestone.cleared", a.id(), w)
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * The chapter, section, quest and step arguments. The full form needs all
     * four; otherwise the command may end at the chapter, section or quest.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> numbered(boolean full, Run run) {
        // The step node is the only one that executes in the full form. Its player argument comes
        // from `withPlayer`, so the command also runs with the caller as the target.
        RequiredArgumentBuilder<CommandSourceStack, Integer> step = withPlayer(
                Commands.argument("step", IntegerArgumentType.integer(1)).suggests(NSTEPS), run);
        RequiredArgumentBuilder<CommandSourceStack, Integer> quest =
                Commands.argument("quest", IntegerArgumentType.integer(1)).suggests(NQUESTS);
        RequiredArgumentBuilder<CommandSourceStack, Integer> section =
                Commands.argument("section", IntegerArgumentType.integer(0)).suggests(NSECTIONS);
        RequiredArgumentBuilder<CommandSourceStack, Integer> chapter =
                Commands.argument("chapter", IntegerArgumentType.integer(0)).suggests(NCHAPTERS);
        // Full form chains chapter, section, quest and step with execution only at the end. Used
        // by `set` and `goto`, where a step is required.
        if (full) {
            return chapter.then(section.then(quest.then(step)));
        }
        // Short form wraps each level in `withPlayer`, so `complete`/`reset` can stop after the
        // chapter, the section or the quest, each with an optional player. It has no step level,
        // and a quest can only follow a section.
        return withPlayer(chapter.then(withPlayer(section.then(withPlayer(quest, run)), run)), run);
    }

    /**
     * Handler that receives the whole context so it can read the numbered arguments; the chosen
     * target player is passed separately.
     */
    private interface Run {
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer p) throws CommandSyntaxException;
    }

    /** A handler that only needs the command source, not the whole context. */
    private interface Simple {
        int run(CommandSourceStack src, ServerPlayer p) throws CommandSyntaxException;
    }

    /** Every leaf takes an optional player and otherwise means the calling admin. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T forPlayer(T node, Simple simple) {
        // Adapts a source-only handler to `Run` by dropping everything in the context except its
        // source.
        return withPlayer(node, (ctx, p) -> simple.run(ctx.getSource(), p));
    }

    /**
     * Makes `node` runnable both bare, targeting the caller, and with a trailing `player`
     * argument. This is the only way leaves here get their target.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T withPlayer(T node, Run run) {
        // `getPlayerOrException` throws a `CommandSyntaxException` when the source is not a
        // player, so console callers must name a player explicitly.
        return node.executes(ctx -> run.run(ctx, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> run.run(ctx, EntityArgument.getPlayer(ctx, "player"))));
    }

    /**
     * Suggests one-based book positions (1 for `CHAPTERS.get(0)`), not printed chapter numbers;
     * used only by `advance`, whose lookup is also by position.
     */
    private static final SuggestionProvider<CommandSourceStack> CHAPTERS = (ctx, b) -> {
        for (int i = 0; i < QuestBook.CHAPTERS.size(); i++) {
            b.suggest(i + 1, Component.translatable(QuestBook.CHAPTERS.get(i).nameKey()));
        }
        return b.buildFuture();
    };

    /**
     * Reads the already parsed chapter; when it is missing or out of range `chapter` yields null
     * and nothing is suggested.
     */
    private static final SuggestionProvider<CommandSourceStack> QUESTS = (ctx, b) -> {
        QuestBook.Chapter c = chapter(arg(ctx, "chapter"));
        if (c != null) {
            for (int i = 0; i < c.quests().size(); i++) {
                b.suggest(i + 1, Component.translatable(c.quests().get(i).nameKey()));
            }
        }
        return b.buildFuture();
    };

    /**
     * Suggests steps 1..n with their names plus n+1 labelled "complete". For a 5-step quest, 6
     * means all five steps done.
     */
    private static final SuggestionProvider<CommandSourceStack> STEPS = (ctx, b) -> {
        QuestBook.Quest q = quest(chapter(arg(ctx, "chapter")), arg(ctx, "quest"));
        if (q != null) {
            for (int i = 0; i < q.steps().size(); i++) {
                b.suggest(i + 1, Component.translatable(q.stepKey(i)));
            }
            b.suggest(q.steps().size() + 1, Component.translatable("commands.melmelix.quest.complete"));
        }
        return b.buildFuture();
    };

    /**
     * Returns -1 when the context has no argument of that name, so one provider or handler can
     * serve branches that parse only some levels. Chapter and section accept 0 and quest and step
     * start at 1, so -1 never collides with a real value.
     */
    private static int arg(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            return ctx.getArgument(name, Integer.class);
        } catch (IllegalArgumentException absent) {
            return -1;  // a branch that only takes some of them
        }
    }

    /**
     * Translates a one-based book position to its chapter; 0, negatives (including the -1 from
     * `arg`) and positions past the end give null.
     */
    private static QuestBook.Chapter chapter(int n) {
        return n >= 1 && n <= QuestBook.CHAPTERS.size() ? QuestBook.CHAPTERS.get(n - 1) : null;
    }

    /**
     * One-based quest index within the chapter. A null chapter or an out-of-range index gives
     * null, so lookups can be chained without separate checks.
     */
    private static QuestBook.Quest quest(QuestBook.Chapter c, int n) {
        return c != null && n >= 1 && n <= c.quests().size() ? c.quests().get(n - 1) : null;
    }

    /**
     * Handles `advance <chapter> <quest> <step>` using book positions. It checks each level in
     * turn and reports the first bad one, refusing while story mode is off.
     */
    private static int advance(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        if (storyOff(ctx.getSource())) {
            return 0;
        }
        CommandSourceStack src = ctx.getSource();
        int cn = IntegerArgumentType.getInteger(ctx, "chapter"), qn = IntegerArgumentType.getInteger(ctx, "quest"),
                sn = IntegerArgumentType.getInteger(ctx, "step");
        QuestBook.Chapter c = chapter(cn);
        if (c == null) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.no_chapter", cn));
            return 0;
        }
        QuestBook.Quest q = quest(c, qn);
        if (q == null) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.no_quest", qn));
            return 0;
        }
        // The step is one-based and may be n+1 to mean complete. For a 4-step quest, step 5
        // becomes done=4 and step 6 is rejected with the largest allowed value, 5, in the message.
        int n = q.steps().size();
        if (sn > n + 1) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.bad_step", n + 1));
            return 0;
        }
        return moveAndSay(src, p, q, sn - 1);
    }

    /**
     * Walk the main road one step forward or back.
     *
     * Going back retreats within the current quest while it has steps done,
     * otherwise it steps into the last step of the previous quest.
     */
    private static int step(CommandSourceStack src, ServerPlayer p, int dir) {
        // Only the sign of `dir` matters: any positive value walks forward, anything else walks
        // back.
        if (storyOff(src)) {
            return 0;
        }
        // Progress is re-evaluated from the player's current quest log marks, so the walk starts
        // from the real state rather than the last admin move.
        QuestProgress.Eval e = QuestProgress.eval(p, StoryMode.off(p.server), QuestLog.marks(p));
        List<QuestBook.Quest> road = road();

        // `at` becomes the first main-road quest whose done count is below its step count, or
        // stays -1 when every road quest is finished.
        int at = -1;
        for (int i = 0; i < road.size(); i++) {
            QuestBook.Quest q = road.get(i);
            if (e.done[QuestBook.index(q.id())] < q.steps().size()) {
                at = i;
                break;
            }
        }

        // Forward moves the live quest one step on. With 2 of 4 steps done it asks for 3; with all
        // road quests done it refuses with "all_done".
        if (dir > 0) {
            if (at < 0) {
                src.sendFailure(Component.translatable("commands.melmelix.quest.all_done", name(p)));
                return 0;
            }
            QuestBook.Quest q = road.get(at);
            return moveAndSay(src, p, q, e.done[QuestBook.index(q.id())] + 1);
        }

        // Back up: retreat within the live quest while it has somewhere to go,
        // otherwise step into the previous one.
        if (at >= 0 && e.done[QuestBook.index(road.get(at).id())] > 0) {
            // Back within the live quest when it has at least one step done: 3 done becomes 2.
            QuestBook.Quest q = road.get(at);
            return moveAndSay(src, p, q, e.done[QuestBook.index(q.id())] - 1);
        }
        // With nothing live (all done), back starts from the last road quest; with the live quest
        // at 0 it uses the quest before it. At position 0 that is -1 and the walk refuses with
        // "at_start".
        int prev = at < 0 ? road.size() - 1 : at - 1;
        if (prev < 0) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.at_start", name(p)));
            return 0;
        }
        QuestBook.Quest q = road.get(prev);
        // Landing in an earlier quest leaves its last step open (done = steps - 1), so one back
        // step reopens exactly one step.
        return moveAndSay(src, p, q, q.steps().size() - 1);
    }

    /** The main-story quests in book order. */
    private static List<QuestBook.Quest> road() {
        // Builds a fresh list on each call in `CHAPTERS` order, quest order within each chapter,
        // skipping side and secret quests; `step` and its "at" index rely on this order.
        List<QuestBook.Quest> out = new ArrayList<>();
        for (QuestBook.Chapter c : QuestBook.CHAPTERS) {
            for (QuestBook.Quest q : c.quests()) {
                if (!q.side() && !q.secret()) {
                    out.add(q);
                }
            }
        }
        return out;
    }

    /**
     * Move the line and say where it landed, and where it was held if a gate
     * stopped it short. Shared by the counted form and the stepping form, so
     * both report the same way.
     */
    private static int moveAndSay(CommandSourceStack src, ServerPlayer p, QuestBook.Quest q, int done) {
        // `moveTo` applies the move; the later evaluation shows whether prerequisites or other
        // checks left the player somewhere else.
        moveTo(p, q, done);
        // `now` is what the progress evaluation reports after the move. If it differs from the
        // requested `done`, a second yellow line shows where the player was actually held.
        QuestProgress.Eval e = QuestProgress.eval(p, StoryMode.off(p.server), QuestLog.marks(p));
        int qi = QuestBook.index(q.id());
        int n = q.steps().size();
        int now = e.done[qi];
        QuestBook.Chapter c = QuestBook.chapterOf(q.id());
        String cn = label(c);
        // The quest number shown is its one-based position inside its chapter, matching the
        // numbers the `set`/`goto` commands take.
        int qn = c.quests().indexOf(q) + 1;
        Component quest = Component.translatable(q.nameKey());
        // Shows the step as one-based, capped at n+1 for complete. For a 3-step quest, done=3
        // shows 4 of 3, and a `done` above n still shows 4. The message goes to operators too
        // (`true`).
        src.sendSuccess(() -> Component.translatable("commands.melmelix.quest.set",
                name(p), cn, qn, quest, Math.min(done + 1, n + 1), n).withStyle(ChatFormatting.GOLD), true);
        if (now != done) {
            src.sendSuccess(() -> Component.translatable("commands.melmelix.quest.held",
                    Math.min(now + 1, n + 1), n).withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    /**
     * Display name of the player, used as the first argument of every per-player message here.
     */
    private static Component name(ServerPlayer p) {
        return p.getDisplayName();
    }


    /** Gate the stage-setting behind the story switch, naming why it refuses. */
    private static boolean storyOff(CommandSourceStack src) {
        // Returns true, after sending the "story_off" failure, when story mode is off; every
        // state-changing quest command checks this first and returns 0 on true.
        if (!StoryMode.off(src.getServer())) {
            return false;
        }
        src.sendFailure(Component.translatable("commands.melmelix.quest.story_off"));
        return true;
    }

    /**
     * Unlike the moving commands, status still runs with story mode off; it only adds a red notice
     * and evaluates progress with that flag.
     */
    private static int status(CommandSourceStack src, ServerPlayer p) {
        if (StoryMode.off(p.server)) {
            src.sendSuccess(() -> Component.translatable("commands.melmelix.quest.story_off")
                    .withStyle(ChatFormatting.RED), false);
        }
        QuestProgress.Eval e = QuestProgress.eval(p, StoryMode.off(p.server), QuestLog.marks(p));
        src.sendSuccess(() -> Component.translatable("commands.melmelix.quest.status", name(p))
                .withStyle(ChatFormatting.GOLD), false);

        // The first unfinished main-road quest in book order becomes the "current" line, in the
        // form "3.1.2 (2/5)"; null means every main quest is done.
        String current = null;
        for (int ci = 0; ci < QuestBook.CHAPTERS.size(); ci++) {
            QuestBook.Chapter c = QuestBook.CHAPTERS.get(ci);
            String cn = label(c);
            boolean open = e.chapterOpen[QuestBook.chapterIndex(c)];
            src.sendSuccess(() -> Component.translatable(open
                    ? "commands.melmelix.quest.chapter"
                    : "commands.melmelix.quest.chapter_locked", cn, Component.translatable(c.nameKey()))
                    .withStyle(ChatFormatting.AQUA), false);
            for (int i = 0; i < c.quests().size(); i++) {
                QuestBook.Quest q = c.quests().get(i);
                int qi = QuestBook.index(q.id());
                int n = q.steps().size();
                int done = e.done[qi];
                int qn = i + 1;
                // Checks run in priority order, claimed then done then locked then in progress, so
                // a claimed quest never shows as merely done.
                String key = e.claimed[qi] ? "line_claimed" : done >= n ? "line_done"
                        : !e.unlocked[qi] ? "line_locked" : "line_step";
                // Same filter as `road`, so status and `next`/`back` agree on which quest is
                // current.
                if (current == null && done < n && !q.side() && !q.secret()) {
                    current = cn + "." + qn + " (" + (done + 1) + "/" + n + ")";
                }
                MutableComponent line = Component.translatable("commands.melmelix.quest." + key, cn, qn,
                        Component.translatable(q.nameKey()), done + 1, n);
                src.sendSuccess(() -> line.withStyle(done >= n ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
            }
        }
        // Copied into a final local because `current` is reassigned in the loop and the message is
        // built lazily in a lambda.
        String cur = current;
        src.sendSuccess(() -> (cur == null
                ? Component.translatable("commands.melmelix.quest.all_done", name(p))
                : Component.translatable("commands.melmelix.quest.current", cur))
                .withStyle(ChatFormatting.GOLD), false);

        // The story the lock holds the player in, any trip they are on, and
        // which stashes still keep their items.
        String story = StoryLock.current(p);
        // Finds the chapter whose id equals the story-lock value; no match, including no lock,
        // prints the "story_none" text.
        QuestBook.Chapter sc = null;
        for (QuestBook.Chapter c : QuestBook.CHAPTERS) {
            if (c.id().equals(story)) {
                sc = c;
            }
        }
        Component storyName = sc == null ? Component.translatable("commands.melmelix.quest.story_none")
                : Component.literal(label(sc) + " ").append(Component.translatable(sc.nameKey()));
        // A running flashback session is reported ahead of Kolkata trip membership; with neither
        // it prints "-".
        String trip = Sessions.of(p) != null ? "flashback"
                : KolkataTrip.member(p) ? "kolkata" : "-";
        // Lists which stashes still hold the player's items, space-separated; the blank case
        // prints "-" and a trailing space is trimmed.
        String kept = (Stash.has(p.server, p.getUUID()) ? "flashback " : "")
                + (TripStash.holds(p) ? "kolkata" : "");
        src.sendSuccess(() -> Component.translatable("commands.melmelix.quest.story",
                storyName, trip, kept.isBlank() ? "-" : kept.trim())
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * A chapter's printed number and section, {@code {3, 1}} for 3.1, with
     * section 0 for a chapter that has none. Unlisted chapters count on from 10.
     */
    static int[] number(QuestBook.Chapter c) {
        // Returns a new two-element array on each call. Several chapters share number 3 with
        // sections 1-3, and section 0 means the chapter has no sections.
        return switch (c.id()) {
            case "man_of_iron" -> new int[]{1, 0};
            case "the_initiative" -> new int[]{2, 0};
            case "soldier_lost_in_time" -> new int[]{3, 1};
            case "the_other_guy" -> new int[]{3, 2};
            case "pointbreak" -> new int[]{3, 3};
            case "god_of_mischief" -> new int[]{4, 0};
            case "into_the_quantum" -> new int[]{5, 0};
            case "spirit_of_vengeance" -> new int[]{6, 0};
            case "wakanda_under_siege" -> new int[]{7, 0};
            case "ascension_protocol" -> new int[]{8, 0};
            case "infinity_stones" -> new int[]{0, 0};
            // A chapter not listed above is numbered 10 plus its book position, so one at position
            // 4 becomes {14, 0} and prints as "14".
            default -> new int[]{10 + QuestBook.CHAPTERS.indexOf(c), 0};
        };
    }

    /** A chapter's printed number: {@code 4}, or {@code 3.1} for a section. */
    static String label(QuestBook.Chapter c) {
        // {4, 0} prints "4" and {3, 2} prints "3.2".
        int[] n = number(c);
        return n[1] == 0 ? Integer.toString(n[0]) : n[0] + "." + n[1];
    }

    /** The sections of chapter number {@code ch}, in order. */
    private static List<QuestBook.Chapter> sections(int ch) {
        // Collects every chapter with printed number `ch`, so chapter 3 gives its three sections
        // and a plain chapter gives a one-element list. A number nobody has, such as the -1 from
        // `arg`, gives an empty list.
        List<QuestBook.Chapter> out = new ArrayList<>();
        for (QuestBook.Chapter c : QuestBook.CHAPTERS) {
            if (number(c)[0] == ch) {
                out.add(c);
            }
        }
        // Sorted by section number, so sections appear as 3.1, 3.2, 3.3 regardless of book order.
        out.sort(Comparator.comparingInt(c -> number(c)[1]));
        return out;
    }

    /**
     * Exact printed-number match; a chapter without sections is found only with section 0, and a
     * miss returns null.
     */
    private static QuestBook.Chapter chapterAt(int ch, int sec) {
        for (QuestBook.Chapter c : QuestBook.CHAPTERS) {
            int[] n = number(c);
            if (n[0] == ch && n[1] == sec) {
                return c;
            }
        }
        return null;
    }

    /**
     * Suggests each printed chapter number once, in book order. The hint is the chapter's name
     * when it is alone, or a section count such as "3 sections" when it has several.
     */
    private static final SuggestionProvider<CommandSourceStack> NCHAPTERS = (ctx, b) -> {
        Set<Integer> seen = new TreeSet<>();
        for (QuestBook.Chapter c : QuestBook.CHAPTERS) {
            int n = number(c)[0];
            // `add` is false for a number already offered, which stops a chapter with sections
            // from being suggested once per section.
            if (seen.add(n)) {
                List<QuestBook.Chapter> all = sections(n);
                Component hint = all.size() == 1 ? Component.translatable(all.get(0).nameKey())
                        : Component.translatable("commands.melmelix.quest.sections", all.size());
                b.suggest(n, hint);
            }
        }
        return b.buildFuture();
    };

    /**
     * Lists the section numbers of the parsed chapter with their names; with no chapter parsed,
     * `sections(-1)` is empty.
     */
    private static final SuggestionProvider<CommandSourceStack> NSECTIONS = (ctx, b) -> {
        for (QuestBook.Chapter c : sections(arg(ctx, "chapter"))) {
            b.suggest(number(c)[1], Component.translatable(c.nameKey()));
        }
        return b.buildFuture();
    };

    /**
     * Quest numbers are positions within the exact chapter and section already typed; an unknown
     * pair suggests nothing.
     */
    private static final SuggestionProvider<CommandSourceStack> NQUESTS = (ctx, b) -> {
        QuestBook.Chapter c = chapterAt(arg(ctx, "chapter"), arg(ctx, "section"));
        if (c != null) {
            for (int i = 0; i < c.quests().size(); i++) {
                b.suggest(i + 1, Component.translatable(c.quests().get(i).nameKey()));
            }
        }
        return b.buildFuture();
    };

    /**
     * Same step list as `STEPS`, including n+1 for complete, but the chapter is found by printed
     * number and section.
     */
    private static final SuggestionProvider<CommandSourceStack> NSTEPS = (ctx, b) -> {
        QuestBook.Quest q = quest(chapterAt(arg(ctx, "chapter"), arg(ctx, "section")), arg(ctx, "quest"));
        if (q != null) {
            for (int i = 0; i < q.steps().size(); i++) {
                b.suggest(i + 1, Component.translatable(q.stepKey(i)));
            }
            b.suggest(q.steps().size() + 1, Component.translatable("commands.melmelix.quest.complete"));
        }
        return b.buildFuture();
    };

    /**
     * Resolves the required chapter and section arguments, reporting the failure itself on a miss.
     * An unknown chapter number gets "no_chapter"; a known number with a wrong section gets
     * "no_section" listing the valid ones.
     */
    private static QuestBook.Chapter chapterOf(CommandContext<CommandSourceStack> ctx) {
        int ch = IntegerArgumentType.getInteger(ctx, "chapter"), sec = IntegerArgumentType.getInteger(ctx, "section");
        QuestBook.Chapter c = chapterAt(ch, sec);
        if (c == null) {
            List<QuestBook.Chapter> all = sections(ch);
            if (all.isEmpty()) {
                ctx.getSource().sendFailure(Component.translatable("commands.melmelix.quest.no_chapter", ch));
            } else {
                StringBuilder s = new StringBuilder();
                for (QuestBook.Chapter a : all) {
                    // Joins section numbers with commas, so chapter 3 lists "1, 2, 3".
                    s.append(s.length() == 0 ? "" : ", ").append(number(a)[1]);
                }
                ctx.getSource().sendFailure(Component.translatable("commands.melmelix.quest.no_section",
                        ch, sec, s.toString()));
            }
        }
        return c;
    }


    /**
     * Moves a player to a printed-number position without touching any chapter's own story state.
     * The order of checks decides which error is reported first: story mode, chapter, quest, then
     * step.
     */
    private static int set(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        if (storyOff(ctx.getSource())) {
            return 0;
        }
        QuestBook.Chapter c = chapterOf(ctx);
        if (c == null) {
            return 0;
        }
        int qn = IntegerArgumentType.getInteger(ctx, "quest"), sn = IntegerArgumentType.getInteger(ctx, "step");
        QuestBook.Quest q = quest(c, qn);
        if (q == null) {
            ctx.getSource().sendFailure(Component.translatable("commands.melmelix.quest.no_quest", qn));
            return 0;
        }
        int n = q.steps().size();
        if (sn > n + 1) {
            ctx.getSource().sendFailure(Component.translatable("commands.melmelix.quest.bad_step", n + 1));
            return 0;
        }
        // After reporting the move, warns if it left both twin stories active; `lockNote` ignores
        // every other chapter.
        int r = moveAndSay(ctx.getSource(), p, q, sn - 1);
        lockNote(ctx.getSource(), p, c);
        return r;
    }

    /**
     * Like {@code set}, but also moves the chapter's own story state where it
     * keeps one; Soldier Lost in Time steps go through the flashback instead.
     */
    private static int gotoStep(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        // Adds chapter-specific story moves on top of `set`; the chapter is resolved first so its
        // id picks the branch.
        if (storyOff(ctx.getSource())) {
            return 0;
        }
        QuestBook.Chapter c = chapterOf(ctx);
        if (c == null) {
            return 0;
        }
        // Pointbreak keeps its own story state, so move that too.
        if ("pointbreak".equals(c.id())) {
            // The chapter's own story is moved only when `set` returned a positive result, so a
            // rejected quest or step number changes nothing there.
            int r = set(ctx, p);
            if (r > 0) {
                PointbreakStory.adminGoto(p,
                        IntegerArgumentType.getInteger(ctx, "quest"), IntegerArgumentType.getInteger(ctx, "step"));
            }
            return r;
        }
        // Likewise for the Mischief story.
        if ("god_of_mischief".equals(c.id())) {
            int r = set(ctx, p);
            if (r > 0) {
                MischiefStory.adminGoto(p, IntegerArgumentType.getInteger(ctx, "quest"),
                        IntegerArgumentType.getInteger(ctx, "step"));
            }
            return r;
        }
        // Every chapter other than the three named here behaves exactly like `set`.
        if (!"soldier_lost_in_time".equals(c.id())) {
            return set(ctx, p);
        }
        int qn = IntegerArgumentType.getInteger(ctx, "quest"), sn = IntegerArgumentType.getInteger(ctx, "step");
        QuestBook.Quest q = quest(c, qn);
        // A step of n+1 (complete) or an unknown quest falls back to `set`, so the flashback
        // handles only steps 1..n that exist.
        if (q == null || sn > q.steps().size()) {
            return set(ctx, p);  // set reports the out-of-range error with the right wording
        }
        // Valid Soldier Lost in Time steps go only through the flashback command, so `set` is not
        // called for them here.
        return FlashbackCommands.ch3Goto(ctx.getSource(), p, qn, sn);
    }

    /**
     * Complete a chapter, section or quest, or reset it to zero. Completing a
     * whole chapter skips its secret quests.
     */
    private static int whole(CommandContext<CommandSourceStack> ctx, ServerPlayer p, boolean complete) {
        // The chapter alone covers all its sections, and a section narrows that to one chapter. A
        // quest is only reachable after a section, so `chapters.get(0)` is then the single chosen
        // chapter.
        if (storyOff(ctx.getSource())) {
            return 0;
        }
        CommandSourceStack src = ctx.getSource();
        // Section 0 is valid, so an absent section is marked with -1 from `has` instead.
        int ch = IntegerArgumentType.getInteger(ctx, "chapter"),
                sec = has(ctx, "section") ? IntegerArgumentType.getInteger(ctx, "section") : -1;
        List<QuestBook.Chapter> chapters;
        // Without a section the whole printed chapter is used, for example all three sections of
        // chapter 3; an unused number fails with "no_chapter".
        if (sec < 0) {
            chapters = sections(ch);
            if (chapters.isEmpty()) {
                src.sendFailure(Component.translatable("commands.melmelix.quest.no_chapter", ch));
                return 0;
            }
        } else {
            QuestBook.Chapter c = chapterOf(ctx);
            if (c == null) {
                return 0;
            }
            chapters = List.of(c);
        }
        List<QuestBook.Quest> qs = new ArrayList<>();
        if (has(ctx, "quest")) {
            int qn = IntegerArgumentType.getInteger(ctx, "quest");
            QuestBook.Quest q = quest(chapters.get(0), qn);
            if (q == null) {
                src.sendFailure(Component.translatable("commands.melmelix.quest.no_quest", qn));
                return 0;
            }
            qs.add(q);
        } else {
            for (QuestBook.Chapter c : chapters) {
                for (QuestBook.Quest q : c.quests()) {
                    // Completing a range skips secret quests, while resetting a range includes
                    // them; completing a single named quest does not skip it even if secret.
                    if (complete && q.secret()) {
                        continue;
                    }
                    qs.add(q);
                }
            }
        }

        if (complete) {
            for (QuestBook.Quest q : qs) {
                moveTo(p, q, q.steps().size());
            }
        } else if (qs.size() == 1) {
            // A single quest is reset through `moveTo`, which also zeroes its descendants in the
            // chapter and completes its prerequisites.
            moveTo(p, qs.get(0), 0);
        } else {
            // Reset the whole range in one pass, last quest first.
            bootstrap();
            // Resetting many quests bypasses `moveTo`, so no prerequisites are completed. Going
            // from last to first clears later quests before the earlier ones they follow, and
            // `bootstrap` ran above because `apply` needs the setters.
            for (int i = qs.size() - 1; i >= 0; i--) {
                apply(p, qs.get(i), 0);
            }
            // One update after the whole pass, rather than one per quest as `moveTo` does.
            QuestProgress.update(p, true);
        }
        // Name a quest when one was named, the chapter when a single chapter moved.
        Component what = qs.size() == 1 ? Component.translatable(qs.get(0).nameKey())
                : chapters.size() == 1 ? Component.translatable(chapters.get(0).nameKey())
                : Component.translatable("commands.melmelix.quest.chapter_n", ch);
        // The message names what moved, a quest, one chapter or "chapter N" for several sections,
        // and goes to operators too.
        src.sendSuccess(() -> Component.translatable(complete
                        ? "commands.melmelix.quest.completed" : "commands.melmelix.quest.reset",
                name(p), what).withStyle(ChatFormatting.GOLD), true);
        // After a reset, notes a player still inside the reset chapter's flashback or Kolkata
        // trip. After a complete, the twin-story warning is shown at most once even if both twins
        // were completed.
        if (!complete) {
            for (QuestBook.Chapter c : chapters) {
                tripNote(src, p, c);
            }
        } else {
            // Warn if both twin stories are now active.
            for (QuestBook.Chapter c : chapters) {
                if ("soldier_lost_in_time".equals(c.id()) || "the_other_guy".equals(c.id())) {
                    lockNote(src, p, c);
                    break;
                }
            }
        }
        // The command result is the number of quests moved, so a chapter completion returns its
        // quest count rather than 1.
        return qs.size();
    }

    /**
     * True when the argument was parsed in this branch; relies on `arg` returning -1 for absent
     * and parsed values never being negative.
     */
    private static boolean has(CommandContext<CommandSourceStack> ctx, String name) {
        return arg(ctx, name) >= 0;
    }

    /**
     * Warn when a move leaves both Soldier Lost in Time and The Other Guy
     * active at the same time.
     */
    private static void lockNote(CommandSourceStack src, ServerPlayer p, QuestBook.Chapter c) {
        // Only the Soldier Lost in Time and The Other Guy chapters can trigger the warning, and
        // only when the story lock reports both active after the move.
        if (("soldier_lost_in_time".equals(c.id()) || "the_other_guy".equals(c.id()))
                && StoryLock.soldierActive(p) && StoryLock.otherGuyActive(p)) {
            src.sendSuccess(() -> Component.translatable("commands.melmelix.quest.both_active")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
    }

    /**
     * Note when the player of a reset chapter is still in its flashback or on
     * its Kolkata trip.
     */
    private static void tripNote(CommandSourceStack src, ServerPlayer p, QuestBook.Chapter c) {
        // Soldier Lost in Time checks the flashback and The Other Guy checks Kolkata; when both
        // were true the flashback message would win, though one chapter can only match one.
        boolean fb = "soldier_lost_in_time".equals(c.id()) && StoryLock.inFlashback(p);
        boolean kk = "the_other_guy".equals(c.id()) && StoryLock.inKolkata(p);
        if (fb || kk) {
            src.sendSuccess(() -> Component.translatable(fb
                    ? "commands.melmelix.quest.still_flashback"
                    : "commands.melmelix.quest.still_kolkata")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
    }

    // ── named stages ─────────────────────────────────────────────────────────
    // Each entry maps a stage name to a command: {p} is the player's name, and
    // a leading '@' runs the command as the player, from where they stand.

    private static Map<String, String> stageCmds;

    /**
     * Built on first use and cached in `stageCmds`; synchronized so concurrent first calls do not
     * build two maps. The `LinkedHashMap` keeps insertion order, which is the order `STAGE_NAMES`
     * suggests them in.
     */
    private static synchronized Map<String, String> stageCommands() {
        if (stageCmds != null) {
            return stageCmds;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("initiative.recruiter", "melmelix quest initiative recruiter {p}");
        m.put("initiative.remote", "melmelix quest initiative remote {p}");

        // The flashback steps that belong to the story.
        for (SessionStep s : SessionStep.values()) {
            // `END` is skipped here because it has its own "soldier.end" command below; steps
            // outside the story get no stage.
            if (s == SessionStep.END || !s.inStory()) {
                continue;
            }
            // The stage name and the flashback `goto` argument are both the lower-cased enum
            // constant name, so `SessionStep.FOO` becomes "soldier.foo" running "flashback goto
            // foo".
            String n = s.name().toLowerCase(Locale.ROOT);
            m.put("soldier." + n, "melmelix quest flashback goto " + n + " {p}");
        }
        m.put("soldier.end", "melmelix quest flashback end {p}");
        m.put("soldier.restore", "melmelix quest flashback restore {p}");

        m.put("soldier.training", "melmelix quest lostintime training complete {p}");
        // The leading '@' makes this run as the player, so the chase test starts where they stand;
        // it takes no player name.
        m.put("soldier.chase_test", "@melmelix quest lostintime chase test");

        // The Kolkata trip.
        m.put("kolkata.start", "melmelix quest kolkata start {p}");
        // Runs as the caller without a player name, unlike "kolkata.start".
        m.put("kolkata.end", "melmelix quest kolkata end");
        // Each named Kolkata location becomes a stage run as the player.
        for (String w : new String[]{"city", "door", "facility", "deep"}) {
            m.put("kolkata." + w, "@melmelix quest kolkata goto " + w);
        }

        // The beast hunt, stage by stage.
        for (String s : BeastHunt.STAGES) {
            // One stage per name in `BeastHunt.STAGES`, all run as the player.
            m.put("hunt." + s, "@melmelix quest kolkata stage " + s);
        }

        // A fixed list of stages, each run as the player under the `sgd` subcommand.
        for (String s : List.of("begin", "surface", "ride", "home", "lab", "reset")) {
            m.put("sgd." + s, "@melmelix quest sgd " + s);
        }

        // Pointbreak actions run as the caller and target the player by name.
        for (String s : PointbreakStory.ACTIONS) {
            m.put("pointbreak." + s, "melmelix quest pointbreak " + s + " {p}");
        }

        m.put("mischief.visit", "melmelix mischief visit {p}");
        m.put("mischief.leave", "melmelix mischief leave {p}");
        // The Mischief stages come from `MischiefCommands.STAGES` and name the player explicitly.
        for (String s : MischiefCommands.STAGES) {
            m.put("mischief." + s, "melmelix mischief stage " + s + " {p}");
        }

        // Published only once fully built, so a later caller never sees a half-filled map.
        stageCmds = m;
        return m;
    }

    /** Complete-by-prefix over the stage names. */
    private static final SuggestionProvider<CommandSourceStack> STAGE_NAMES = (ctx, b) -> {
        // Matches the lower-cased remaining input as a plain prefix, so "sol" offers every
        // "soldier." stage.
        String typed = b.getRemaining().toLowerCase(Locale.ROOT);
        for (String s : stageCommands().keySet()) {
            if (s.startsWith(typed)) {
                b.suggest(s);
            }
        }
        return b.buildFuture();
    };

    /**
     * Looks up a named stage and runs its stored command for the target player. Matching is
     * case-insensitive because the name is lower-cased before the lookup; an unknown name fails
     * with "no_stage".
     */
    private static int stage(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        if (storyOff(ctx.getSource())) {
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "stage").toLowerCase(Locale.ROOT);
        String cmd = stageCommands().get(name);
        CommandSourceStack src = ctx.getSource();
        if (cmd == null) {
            src.sendFailure(Component.translatable("commands.melmelix.quest.no_stage", name));
            return 0;
        }
        // Every "{p}" becomes the player's profile name, not their display name, so the command's
        // player argument resolves to that account.
        cmd = cmd.replace("{p}", p.getGameProfile().getName());
        if (cmd.startsWith("@")) {
            // '@' runs the command as the player, at their position and facing.
            CommandSourceStack as = src.withEntity(p).withLevel(p.serverLevel())
                    .withPosition(p.position()).withRotation(p.getRotationVector());
            // The '@' is stripped before running, and the source is switched to the player's
            // entity, level, position and rotation so relative coordinates and `@s` refer to them.
            return run(as, cmd.substring(1));
        }
        return run(src, cmd);
    }

    /**
     * `performPrefixedCommand` accepts the command with or without a leading slash. The return is
     * always 1, whatever the dispatched command did.
     */
    private static int run(CommandSourceStack src, String cmd) {
        src.getServer().getCommands().performPrefixedCommand(src, cmd);
        return 1;
    }

    /**
     * Put the player at {@code done} steps into {@code q}.
     *
     * If the quest's chapter is not open yet, what opens it is completed first,
     * and so are the quest's parents. When the quest is left unfinished, its
     * descendants in the same chapter are reset to zero.
     */
    static void moveTo(ServerPlayer p, QuestBook.Quest q, int done) {
        // Writes the state directly through the setters, so the setter map must be filled first.
        bootstrap();
        int n = q.steps().size();
        // Clamps `done` into 0..n: -3 becomes 0, and 99 on a 4-step quest becomes 4.
        done = Math.max(0, Math.min(n, done));
        QuestBook.Chapter c = QuestBook.chapterOf(q.id());
        int ci = QuestBook.CHAPTERS.indexOf(c);

        // Only runs for chapters after the first that the player has not opened. A chapter with an
        // `after` quest gets that quest and its parents completed, plus the main quests of every
        // chapter joined into it.
        if (ci > 0 && !QuestProgress.chapterOpen(p, q.id()) && c.after() != null) {
            // Finish the quest this chapter follows, with its parents, then the
            // main quests of every chapter joined into this one.
            completeWithParents(p, QuestBook.get(c.after()));
            // Joined chapter ids that do not resolve contribute no quests instead of failing.
            for (String j : QuestBook.joins(c.id())) {
                QuestBook.Chapter jc = QuestBook.chapter(j);
                for (QuestBook.Quest jq : (jc == null ? List.<QuestBook.Quest>of() : jc.quests())) {
                    if (!jq.side() && !jq.secret()) {
                        completeWithParents(p, jq);
                    }
                }
            }
        } else if (ci > 0 && !QuestProgress.chapterOpen(p, q.id())) {
            // Otherwise finish what opens this chapter in the chapter before:
            // its named opener, or all its main quests.
            QuestBook.Chapter before = QuestBook.CHAPTERS.get(ci - 1);
            // Without an `after`, the previous chapter in book order is opened from: its
            // `opensNext` quest alone when set, otherwise all its main (non-side, non-secret)
            // quests.
            for (QuestBook.Quest bq : before.quests()) {
                boolean counts = before.opensNext() == null ? !bq.side() && !bq.secret()
                        : bq.id().equals(before.opensNext());
                if (counts) {
                    completeWithParents(p, bq);
                }
            }
        }

        // The quest's own parent chain is completed even when the chapter was already open, so a
        // child never sits on an unfinished parent.
        if (q.parent() != null) {
            completeWithParents(p, QuestBook.get(q.parent()));
        }

        apply(p, q, done);
        // Leaving the quest unfinished zeroes its non-secret descendants in the same chapter, so
        // they cannot stay ahead of it. Descendants in other chapters are not touched.
        if (done < n) {
            List<QuestBook.Quest> after = new ArrayList<>();
            for (QuestBook.Quest d : c.quests()) {
                if (d != q && !d.secret() && descends(d, q)) {
                    after.add(d);
                }
            }
            // Descendants are zeroed last first, matching the reverse order used for range resets.
            for (int i = after.size() - 1; i >= 0; i--) {
                apply(p, after.get(i), 0);
            }
        }
        // The `true` flag is passed on to `QuestProgress.update` after all writes; `whole` passes
        // the same value after a range reset.
        QuestProgress.update(p, true);
    }

    /** Whether {@code of} is an ancestor of {@code d}, looking at most 32 levels up. */
    private static boolean descends(QuestBook.Quest d, QuestBook.Quest of) {
        // Walks up `d`'s parent ids for at most 32 levels, so a cycle or a very long chain ends
        // with false. A parent id that no longer resolves ends the walk.
        for (int i = 0; i < 32 && d != null && d.parent() != null; i++, d = QuestBook.get(d.parent())) {
            if (d.parent().equals(of.id())) {
                return true;
            }
        }
        return false;
    }

    private static void completeWithParents(ServerPlayer p, QuestBook.Quest q) {
        // Complete root to leaf, so each parent is done before its child.
        List<QuestBook.Quest> chain = new ArrayList<>();
        // Inserting at index 0 puts the root first, so for a chain child→parent→root the list
        // becomes root, parent, child. The walk stops after 32 quests or at a missing parent.
        for (int i = 0; i < 32 && q != null; i++, q = q.parent() == null ? null : QuestBook.get(q.parent())) {
            chain.add(0, q);
        }
        for (QuestBook.Quest c : chain) {
            // Quests already complete are not rewritten, so their setters' side effects are not
            // repeated.
            if (!QuestProgress.complete(p, c.id())) {
                apply(p, c, c.steps().size());
            }
        }
    }

    // ── writing state, keyed by quest id ─────────────────────────────────────
    // done = how many of the quest's steps count as done.

    private interface Setter {
        /**
         * Writes the player's state so that exactly `done` steps of one quest count as done; every
         * setter is expected to handle any value from 0 to the step count.
         */
        void set(ServerPlayer p, int done);
    }

    /**
     * Quest id to setter. Quests without an entry are still marked dirty by `apply` but get no
     * state written.
     */
    private static final Map<String, Setter> SETTERS = new HashMap<>();
    /**
     * Set by `bootstrap` so the map is filled only once; read and written inside that synchronized
     * method.
     */
    private static boolean booted;

    /**
     * Builds a setter from one quest-log mask per step: step i's mask is on when i < done, and
     * zero entries are skipped. With masks (0, 0, 1024, 2048, 4096) and done=4, 1024 and 2048 are
     * set and 4096 cleared.
     */
    private static Setter marks(int... perStep) {
        return (p, done) -> {
            for (int i = 0; i < perStep.length; i++) {
                if (perStep[i] != 0) {
                    mark(p, perStep[i], i < done);
                }
            }
        };
    }

    /**
     * The single write path for one quest: run its setter if any, then mark progress dirty so the
     * next update recomputes it.
     */
    private static void apply(ServerPlayer p, QuestBook.Quest q, int done) {
        Setter s = SETTERS.get(q.id());
        if (s != null) {
            s.set(p, done);
        }
        QuestProgress.dirty(p);
    }

    /** Set or clear quest log marks; only writes when something changes. */
    private static void mark(ServerPlayer p, int mask, boolean on) {
        // Reads the quest log once and writes back only when the masked result differs, so
        // repeated moves do not rewrite unchanged data.
        int had = QuestLog.marks(p);
        int now = on ? had | mask : had & ~mask;
        if (now != had) {
            p.setData(ModAttachments.QUEST_LOG.get(), now);
        }
    }

    /**
     * Same set-or-clear-on-change logic as `mark`, for any integer attachment passed in.
     */
    private static void bits(ServerPlayer p, Supplier<AttachmentType<Integer>> type,
                             int mask, boolean on) {
        int had = p.getData(type.get());
        int now = on ? had | mask : had & ~mask;
        if (now != had) {
            p.setData(type.get(), now);
        }
    }

    /** Set or clear lab progress flags. */
    private static void lab(ServerPlayer p, int flags, boolean on) {
        // Setting goes through `LabProgress.mark` on the player, while clearing goes through the
        // server and UUID form.
        if (on) {
            LabProgress.mark(p, flags);
        } else {
            LabProgress.clear(p.server, p.getUUID(), flags);
        }
    }

    /** Whether Odin has commented on the artifact. */
    private static void odin(ServerPlayer p, Milestones.Artifact a, boolean on) {
        // Sets or clears the artifact's own bit in the `ODIN_COMMENTED` attachment.
        bits(p, ModAttachments.ODIN_COMMENTED, a.bit(), on);
    }

    /** Whether the Collector has told of the artifact. */
    private static void told(ServerPlayer p, Milestones.Artifact a, boolean on) {
        // Sets or clears the artifact's own bit in the `COLLECTOR_TOLD` attachment.
        bits(p, ModAttachments.COLLECTOR_TOLD, a.bit(), on);
    }

    /** Fill the setters on first use. */
    private static synchronized void bootstrap() {
        // Fills `SETTERS` on first use and returns at once afterwards. It is synchronized, so the
        // map is complete before any caller continues.
        if (booted) {
            return;
        }
        // The flag is raised before filling, but the lock keeps other callers out until the method
        // returns.
        booted = true;

        // Each quest-log mask and record flag here switches on past a step threshold (d > k).
        // Moving back therefore clears exactly the state of the steps being undone.
        SETTERS.put("box_of_scraps", (p, d) -> {
            IronManProgress.Rec r = IronManProgress.of(p);
            mark(p, 33554432, d > 0);
            mark(p, 67108864, d > 1);
            mark(p, 134217728, d > 2);
            // At two steps or fewer, flags 16 and 8 and the stored wall position are all reset.
            if (d <= 2) {
                r.set(16, false);
                r.set(8, false);
                r.wall = BlockPos.ZERO;
            }
            r.set(1, d > 3);
            r.set(2, d > 4);
            // Past step 5, `picked` and `placed` are both set to 15 with flag 64; otherwise flag
            // 64 is cleared.
            if (d > 5) {
                r.picked = 15;
                r.placed = 15;
                r.set(64, true);
            } else {
                r.set(64, false);
            }
            // Past step 6, `suitPieces` is raised to at least 4 and `placed` goes back to 0, so
            // only d=6 ends with `placed` at 15. At six or fewer, suit pieces are zeroed and flag
            // 4 is cleared.
            if (d > 6) {
                if (r.suitPieces < 4) {
                    r.suitPieces = 4;
                }
                r.placed = 0;
            } else {
                r.suitPieces = 0;
                r.set(4, false);
            }
            mark(p, 268435456, d > 7);
            // Past step 7, flag 16 is set and flag 8 and the wall cleared. From step 3 to 7, flag
            // 16 is kept only when flag 8 is also set.
            if (d > 7) {
                r.set(16, true);
                r.set(8, false);
                r.wall = BlockPos.ZERO;
            } else if (d > 2 && r.has(16) && !r.has(8)) {
                r.set(16, false);
            }
            mark(p, 536870912, d > 8);
            IronManProgress.changed(p);
            // Only a move to exactly one step fires the courier event; other moves, including ones
            // that pass step 1, do not.
            if (d == 1) {
                CourierEvent.ironArmour(p);
            }
        });

        SETTERS.put("taking_flight", (p, d) -> {
            // Lab flag i is on when i < d; index 7 is 0 and so skipped, meaning step 8 sets no lab
            // flag and only the tier-2 check below reacts to it.
            int[] flags = {1, 2, 4, 8, 16, 224, 7936, 0, 8192};
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] != 0) {
                    lab(p, flags[i], i < d);
                }
            }
            // Past step 7 the tier-2 suit counts as built; before it, it is unbuilt.
            var research = SuitResearch.of(p);
            // Marks tier 2 built only when it is not already, and when unbuilding keeps tiers and
            // the unlocked mask while clearing bit value 4 of the built mask.
            if (d > 7 && !research.built(2)) {
                SuitResearch.markBuilt(p.server, p.getUUID(), 2);
            } else if (d <= 7 && research.built(2)) {
                SuitResearch.set(p.server, p.getUUID(),
                        new PlayerResearch(research.tiers(), research.unlockedMask(), research.builtMask() & ~4));
            }
        });

        // The raid quest and the Initiative state are moved together so they stay in step.
        SETTERS.put("village_under_fire", (p, d) -> {
            RaidQuest.adminSet(p, d);
            Initiative.adminMoved(p, "village_under_fire", d);
        });

        // Each quest in `ChapterProgress.STEPS` gets a setter that writes chapter progress and
        // informs the Initiative. A setter registered later for the same id replaces this one.
        for (String id : ChapterProgress.STEPS.keySet()) {
            SETTERS.put(id, (p, d) -> {
                ChapterProgress.adminSet(p, id, d);
                Initiative.adminMoved(p, id, d);
            });
        }

        // Every move here first ends a running Jotunheim trip.
        for (String id : ChapterProgress.STEPS2.keySet()) {
            // Each setter captures its own `id` from the loop.
            SETTERS.put(id, (p, d) -> {
                JotunheimTrip.endNow(p);
                ChapterProgress.adminSet(p, id, d);
                // For "god_of_hammers", below 4 steps calls off the Pointbreak story and above 4
                // forgets the Destroyer fight; exactly 4 does neither.
                if ("god_of_hammers".equals(id) && d < 4) {
                    PointbreakStory.callOff(p);
                } else if ("god_of_hammers".equals(id) && d > 4) {
                    DestroyerFight.forget(p.server, p.getUUID());
                }
            });
        }

        // These quests live in both the chapter progress and the Mischief
        // story, so every move writes both.
        SETTERS.put("arrival", (p, d) -> {
            // Written in both places so chapter progress and the Mischief story cannot disagree
            // about this quest.
            ChapterProgress.adminSet(p, "arrival", d);
            MischiefStory.adminSet(p, "arrival", d);
        });
        for (String id : new String[] {"battle_of_manhattan", "the_god_of_mischief"}) {
            SETTERS.put(id, (p, d) -> {
                ChapterProgress.adminSet(p, id, d);
                MischiefStory.adminSet(p, id, d);
            });
        }

        // These quests delegate entirely to their own module's admin setters.
        SETTERS.put("p_particle_synthesis", AntManStory::adminSet);
        SETTERS.put("subatomic", QuantumQuest::adminSet);
        SETTERS.put("chronopolis", QuantumQuest::cityAdminSet);
        SETTERS.put("the_contract", RiderQuest::adminSet);
        SETTERS.put("hellfire", Hellfire::adminSet);
        // Each Hellfire sub-quest passes its own id to one shared setter.
        for (String q : new String[] { "trial_by_fire", "devils_prisoner", "san_venganza" }) {
            SETTERS.put(q, (p, d) -> Hellfire.adminSetQuest(p, q, d));
        }
        SETTERS.put("hell_to_pay", SkyBeastQuest::adminSet);

        for (String q : new String[] { "the_missing_scientist", "flight_to_wakanda", "the_fallen_kingdom",
                "the_ancestral_plane", "the_kings_last_stand", "the_panthers_mantle" }) {
            SETTERS.put(q, (p, d) -> SiegeQuest.adminSet(p, q, d));
        }

        for (String q : new String[] { "into_the_vibranium_depths", "the_last_evolution",
                "beyond_the_glass", "the_last_reality" }) {
            SETTERS.put(q, (p, d) -> DepthsQuest.adminSet(p, q, d));
        }

        // Step 1 drives mask 1 and step 2 drives mask 2.
        SETTERS.put("courier", marks(1, 2));

        SETTERS.put("odins_jewel", (p, d) -> {
            // Clears every chapter-progress mark with the "oj." prefix before rewriting the state.
            ChapterProgress.clearMarks(p.server, p.getUUID(), "oj.");
            if (d > 0) {
                TrialOfTheRelic.noteTalk(p, true);
            }
            // The trial win, the stones bit 1 and the advancement all follow two or more steps;
            // below that the trial is also forgotten.
            TrialData.get(p.server).setWon(p.getUUID(), d > 1);
            bits(p, ModAttachments.STONES_GATHERED, 1, d > 1);
            if (d > 1) {
                ModAdvancements.award(p, "stone_space");
            } else {
                TrialOfTheRelic.forget(p);
            }
        });

        // One mask, on once the single step is done.
        SETTERS.put("knowhere", marks(32));

        SETTERS.put("the_collector", (p, d) -> {
            // The quest-log mask follows the first step, and meeting the Collector is replayed
            // only when moving forward.
            mark(p, 16777216, d > 0);
            if (d > 0) {
                StoneQuests.meetCollector(p);
            }
        });

        SETTERS.put("the_orb", (p, d) -> {
            // The orb stage is capped at 2. The Collector-told bit follows step 1, the quest-log
            // masks follow steps 3 to 5, and stones bit 2 and the milestone follow step 4.
            StoneQuests.setOrb(p, Math.min(d, 2));
            told(p, Milestones.Artifact.ORB, d > 0);
            // The list has five entries, so a move to done=4 sets 1024 and 2048 and clears 4096.
            marks(0, 0, 1024, 2048, 4096).set(p, d);
            bits(p, ModAttachments.STONES_GATHERED, 2, d > 3);
            if (d > 3) {
                Milestones.record(p.server, Milestones.Artifact.ORB, true, p);
            }
            odin(p, Milestones.Artifact.ORB, d > 5);
        });

        SETTERS.put("the_infinite", (p, d) -> {
            told(p, Milestones.Artifact.AETHER, d > 0);
            // Maps done steps to the Aether stage: 0-1 to 0, 2-3 to 1, 4 to 2, 5 to 3, 6 to 5, and
            // 7 or more to 6.
            int st = d >= 7 ? 6 : d >= 6 ? 5 : d >= 5 ? 3 : d >= 4 ? 2 : d >= 2 ? 1 : 0;
            AetherQuest.set(p, st);
            mark(p, 8192, d > 2);
            bits(p, ModAttachments.STONES_GATHERED, 4, d > 6);
            odin(p, Milestones.Artifact.AETHER, d > 7);
        });

        SETTERS.put("come_to_bargain", (p, d) -> {
            // The Collector-told bit is only cleared, at zero steps, and never set here.
            if (d == 0) {
                told(p, Milestones.Artifact.EYE, false);
            }
            // The eye stage is capped at 4, and the quest-log mask turns on only past step 4.
            StoneQuests.setEye(p, Math.min(d, 4));
            mark(p, 16384, d > 4);
            odin(p, Milestones.Artifact.EYE, d > 6);
        });

        // Nothing to write for this quest.
        SETTERS.put("ship_of_theseus", (p, d) -> {
        });

        SETTERS.put("soul_for_a_soul", (p, d) -> {
            told(p, Milestones.Artifact.SOUL, d > 0);
            // The attachment is 2 once past step 1 and 1 otherwise; it is never reset to 0 here.
            // The worthiness sync follows the writes.
            p.setData(ModAttachments.VORMIR_OPEN.get(), d > 1 ? 2 : 1);
            marks(0, 0, 32768, 65536).set(p, d);
            odin(p, Milestones.Artifact.SOUL, d > 5);
            Worthiness.sync(p);
        });

        SETTERS.put("bring_me_thanos", (p, d) -> {
            // The attachment is 2 once any step is done and 1 otherwise; the worthiness sync
            // follows, as in the Vormir setter.
            p.setData(ModAttachments.NIDAVELLIR_OPEN.get(), d > 0 ? 2 : 1);
            marks(0, 131072, 262144).set(p, d);
            Worthiness.sync(p);
        });

        // The first step drives no mask; steps 2 to 5 each drive one quest-log mask.
        SETTERS.put("do_it_myself", marks(0, 524288, 1048576, 2097152, 4194304));

        // One quest-log mask, on once the single step is done.
        SETTERS.put("one_in_14000605", marks(8388608));
    }
}
