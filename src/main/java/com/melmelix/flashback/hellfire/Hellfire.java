/*
 * Runs a scripted, per-player story session (a Show) inside a shared flashback level, with each
 * player in one of sixteen slots. begin() stashes the player's return point in POCKET, registers a
 * Show in SHOWS and BY_PLAYER, and carries the player to the entry of the beat picked from their
 * chapter marks. Each server tick advances every live Show through its Phase state machine. The
 * opening jump phases run inside Show, and later beats go to Beats, Ch6 and Finale. Event handlers
 * end a show when its player leaves the level or logs out, guard damage, dismounting and bike use
 * during it, and give the pocket back, delayed after login through PENDING.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.SetGuard;
import com.melmelix.flashback.Stash;
import com.melmelix.flashback.Viewing;
import com.melmelix.flashback.hellfire.story.DadEntity;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.melmelix.flashback.hellfire.story.HfProps;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.melmelix.flashback.hellfire.story.StoryPerson;
import com.melmelix.flashback.hellfire.story.StoryPlan;
import com.melmelix.flashback.hellfire.story.StorySpots;
import com.melmelix.flight.Flight;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StepGroups;
import com.melmelix.rider.lucifer.MephistoName;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "melmelix")
public final class Hellfire {
    private Hellfire() {}

    static final Logger LOG = LogUtils.getLogger();

    /** Hint keys that never show on the action bar. */
    static final Set<String> SILENT = Set.of(
            "trailer", "garage",
            "truck", "ch6.bike", "ch6.rampage", "ch6.scent",
            "ch6.fight",
            "ch6.too_strong", "ch6.reckless",
            "ch6.door",
            "ch6.walk_out", "ch6.walkout", "ch6.ride_out",
            "ch6.chase",
            "ch6.lanes", "ch6.climb",
            "ch6.down",
            "ch6.break_out", "ch6.bridge",
            "ch6.water", "ch6.edge",
            "fin_outside",
            "fin_bike",
            "fin_ride",
            "fin_onward",
            "fin_church",
            "fin_ward",
            "fin_water",
            "fin_reflect"
    );

    /** Story marks, in order. */
    public static final String ARENA = "hf.arena";
    public static final String JUMP = "hf.jump";
    public static final String TRAILER = "hf.trailer";
    public static final String GARAGE = "hf.garage";
    public static final String DEAL = "hf.deal";
    public static final String HEALED = "hf.healed";
    public static final String RING = "hf.ring";
    public static final String ROAD = "hf.road";
    public static final String SUPERSTAR = "hf.superstar";
    /**
     * DONE is not one of STEPS: it is set only when recover runs out of beats, and migrate3 clears
     * it for saves that lack APT.
     */
    public static final String DONE = "hf.done";
    /**
     * APT marks the apartment beat (beat 8) and is the last first-chapter mark resumeBeat checks
     * before handing over to Ch6 and Finale.
     */
    public static final String APT = "hf.apt";

    /** Speaker titles; the Lucifer key carries the player's name for him. */
    static Component speaker(ServerPlayer p, String key) {
        // Only the Lucifer entity key is swapped for the per-player name from MephistoName; every
        // other key becomes a plain translatable title.
        return "entity.melmelix.hf_lucifer".equals(key)
                ? MephistoName.of(p) : Component.translatable(key);
    }

    /**
     * These ten first-chapter marks are read with BOOK_ENDS by cond and adminSet, and migrate and
     * migrate3 set all of them at once for finished saves.
     */
    public static final String[] STEPS = {ARENA, JUMP, TRAILER, GARAGE, DEAL, HEALED, RING,
            ROAD, SUPERSTAR, APT};

    /** Set once a player's marks have been carried to the second layout. */
    static final String MIGRATED = "hf.v2";

    /** Set once a player's marks have been carried to the third layout. */
    static final String MIGRATED3 = "hf.v3";

    /** Where the jump starts (course-local). */
    public static final Vec3 START = new Vec3(0.5, 78.0, -87.0);
    /** Where the backlot beat opens (course-local). */
    static final Vec3 BACKLOT = new Vec3(0.5, 64.0, 135.5);

    /**
     * The pocket holds the player's return point under this name, with Flashback::isLevel as its
     * level test; begin saves into it and giveBack or the pending give-back restores from it.
     */
    public static final Stash.Pocket POCKET =
            new Stash.Pocket("melmelix_hellfire_stash", Flashback::isLevel);

    /** Tag on the set's spawns; tagged entities loaded from disk are dropped. */
    static final String TAG = "melmelix_hellfire";

    /**
     * Prefix of every translation key the show sends; hint keys get "hint." added after it, so
     * hint("rev") looks up K + "hint.rev".
     */
    static final String K = "message.melmelix.hellfire.";

    /**
     * Holds every show, including those that ended this tick; onServerTick drops shows with over
     * set only after ticking, and freeSlot and Sessions.heldElsewhere scan this list.
     */
    private static final List<Show> SHOWS = new ArrayList<>();
    /** Region tickets that keep a show's chunks loaded. */
    static final TicketType<ChunkPos> TICKET = TicketType.create(
            "melmelix_hellfire", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * The current show for each player UUID; finish and a failed begin remove the entry as they
     * set over, and the event handlers all look shows up here.
     */
    private static final Map<UUID, Show> BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Callbacks that finish runs only for a completed story; a copy-on-write list lets onReturned
     * add hooks while finish is iterating.
     */
    private static final List<Consumer<ServerPlayer>> HOOKS = new CopyOnWriteArrayList<>();
    /** Players whose pocket is given back at the stored server tick. */
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();
    /**
     * Players who logged in inside the flashback level with an unconfirmed pocket; giveBack takes
     * the entry out and restores the pocket even when nothing is held.
     */
    private static final Set<UUID> REDO = ConcurrentHashMap.newKeySet();

    /**
     * The two layout areas a show owns in its slot: cleanOwn resets their blocks, and
     * heldElsewhere reports them as taken while a show is live.
     */
    private static final Set<FlashbackLayout.Area> AREAS =
            EnumSet.of(FlashbackLayout.Area.ARENA, FlashbackLayout.Area.HF_STORY);

    /**
     * Passed with STEPS to StepGroups, which groups the marks with these values; they are filled
     * in the static block.
     */
    static final int[] BOOK_ENDS;
    /**
     * Names offered as suggestions by /hellfire phase; phaseCmd handles the first nine itself and
     * passes the rest to Ch6 and then Finale.
     */
    private static final String[] PHASES;

    /**
     * Speeds in blocks per tick: the launch speed after a good rev, the top speed in the run, and
     * the least speed at the arc start that still takes off.
     */
    static final double V_LAUNCH = 0.3;
    static final double V_TOP = 1.2;
    static final double V_CLEAR = 0.85;
    /**
     * Rev power a launch needs, and the count and spacing of the semis; rev, run and spawnSemis
     * use these same values.
     */
    static final int REV_NEEDED = 80;
    static final int SEMIS = 5;
    static final double SEMI_PITCH = 3.6;

    static {
        // Sessions asks this before it treats a slot's arena or story area as free, so a slot with
        // any live show is reported held.
        Sessions.heldElsewhere = (slot, area) ->
                AREAS.contains(area)
                        && SHOWS.stream().anyMatch(s -> !s.over && s.slot == slot);
        HfRider.init();
        // Bike revs arrive through this static callback, which finds the rider's show in
        // Hellfire.rev.
        StuntBikeEntity.onRev = Hellfire::rev;
        // Routes dialogue picks and shift-skips from story persons to the player's live show;
        // picks are only stored while the show is asking.
        StoryPerson.hook = new StoryPerson.Hook() {
            @Override public void chose(ServerPlayer p, StoryPerson who, int option) {
                Show s = BY_PLAYER.get(p.getUUID());
                if (s != null && !s.over && s.asking) s.choice = option;
            }
            // Shift-skip cuts a scripted walk or talk short.
            @Override public void skipped(ServerPlayer p, StoryPerson who) {
                Show s = BY_PLAYER.get(p.getUUID());
                // Pulls the next step to at most two ticks away, for example at = clock + 120
                // becomes clock + 2, and never pushes a wait later; answers can't be skipped.
                if (s != null && !s.over && !s.asking && s.skippable)
                    s.at = Math.min(s.at, s.clock + 2);
            }
        };
        BOOK_ENDS = new int[] {2, 3, 4, 5, 7, 8, 9, 10};
        PHASES = new String[] {
                "rev", "walk", "dad", "garage", "night", "morning", "ring",
                "road", "later", "apartment", "burn", "ride", "warehouse",
                "rampage", "hellride", "gressil", "station", "police",
                "cell", "chase", "roof", "escape", "cabin", "swamp",
                "wallow", "church", "blackheart", "bh2", "bh3", "stare",
                "defiance", "epilogue"
        };
    }

    /** Starts (or resumes) the Hellfire story for a player; false when it can't. */
    public static boolean begin(ServerPlayer p) {
        // Refuses a missing or disconnected player, one already in a show or in another session or
        // visit, and one already standing in the flashback level.
        if (p == null || p.hasDisconnected() || active(p)
                || Sessions.of(p) != null || Viewing.visiting(p)
                || Flashback.isLevel(p.level())) {
            return false;
        }
        // migrate runs before the done check because migrate3 can clear DONE on an older save and
        // so reopen the story.
        migrate(p);
        if (done(p)) return false;
        ServerLevel fb = p.server.getLevel(Flashback.KEY);
        // The lowest slot not used by a live show; -1 means all sixteen are taken, which gives the
        // busy message.
        int slot = freeSlot();
        if (fb == null || slot < 0) {
            p.displayClientMessage(Component.translatable(
                    K + "busy").withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        // Everything off before the blackout.
        try {
            // Flight and every ability are switched off; a failure here is only logged, and the
            // start goes on.
            Flight.stop(p);
            ServerAbilities.silence(p, a -> true);
        } catch (RuntimeException e) {
            LOG.warn("Infinity Bound: couldn't switch a player's powers off before Hellfire", e);
        }
        // The beat is read from the marks before anything moves, since it picks both the area and
        // the entry point below.
        int beat = resumeBeat(p);

        // The return point is recorded before stopRiding and the teleport, so it is the spot the
        // player stood on when the show began.
        Stash.Return back = new Stash.Return(p.level().dimension(),
                p.position(), p.getYRot());
        p.stopRiding();
        POCKET.save(p, back);

        // Effects, fire and lost health are cleared so the show begins from a full, clean state.
        p.removeAllEffects();
        p.clearFire();
        p.setHealth(p.getMaxHealth());

        // Any blocks left changed in this slot's arena and story areas are put back before the new
        // show uses them.
        cleanOwn(p.server, slot);
        Show s = new Show(p.getUUID(), slot);
        SHOWS.add(s);
        // The show is registered before Viewing.start, so freeSlot and heldElsewhere already see
        // the slot as taken during the carry.
        BY_PLAYER.put(p.getUUID(), s);
        Fade.fade(List.of(p), 0, 26, 40, 0xFFE6B8, null);
        // Beats 0 and 1 play in the arena area, at START for the jump or BACKLOT for the trailer
        // walk; later beats use the story area and StorySpots' entry for that beat.
        FlashbackLayout.Area area = beat <= 1
                ? FlashbackLayout.Area.ARENA : FlashbackLayout.Area.HF_STORY;
        Vec3 at = beat == 0 ? START
                : beat == 1 ? BACKLOT
                : StorySpots.entry(beat);
        // If the carry fails, the show is closed and unregistered and the pocket is given straight
        // back.
        if (!Viewing.start(p, area, slot, at,
                beat == 0 ? 0f : StorySpots.entryYaw(beat))) {
            LOG.warn("Infinity Bound: couldn't carry {} into the Hellfire set",
                    p.getGameProfile().getName());
            s.over = true;
            BY_PLAYER.remove(p.getUUID());
            giveBack(p);
            return false;
        }
        Fade.holdThrough(List.of(p), 60);
        // A start that can't finish is recovered (or torn back down).
        try {
            // level and beat are set before entering, because recover ends the show when level is
            // null and replays s.beat.
            s.level = p.serverLevel();
            s.beat = beat;
            if (beat == 0) s.enter(p);
            else if (beat == 1) s.enterBacklot(p);
            else Beats.enter(s, p, beat, false);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the Hellfire set failed to start", e);
            s.recover(p, e);    // resets the scene, or ends the show
            // True when recover replayed the beat; false when it ended the show.
            return !s.over;
        }
        return true;
    }

    /** Reports a changed box of the set to the session's cleanup. */
    static void touched(Show s, BlockPos min, BlockPos max) {
        // Corners may come in any order: (5,70,-3) and (1,64,8) are reported as the box from
        // 1,64,-3 to 5,70,8.
        if (s == null || s.level == null || min == null || max == null) return;
        Sessions.touchedBox(s.level.getServer(),
                Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()),
                Math.min(min.getZ(), max.getZ()), Math.max(min.getX(), max.getX()),
                Math.max(min.getY(), max.getY()), Math.max(min.getZ(), max.getZ()));
    }

    /** Puts back the blocks of the areas a slot owns - arena and storyline. */
    private static void cleanOwn(MinecraftServer server, int slot) {
        try {
            // AREAS::contains limits the reset to the arena and story areas of the slot; a failure
            // is logged so finish and begin can go on.
            Sessions.cleanSlotAreas(server, slot, AREAS::contains);
        } catch (RuntimeException e) {
            LOG.warn("Infinity Bound: couldn't put a Hellfire slot's blocks back", e);
        }
    }

    public static boolean active(ServerPlayer p) {
        Show s = p == null ? null : BY_PLAYER.get(p.getUUID());
        return s != null && !s.over;
    }

    /** Has this player finished the whole Hellfire story? */
    public static boolean done(ServerPlayer p) {
        // True only when DONE is set; a save that migrate3 reopens for Chapter 6 reads as not
        // done.
        return p != null && ChapterProgress.hasMark(p, DONE);
    }

    public static void onReturned(Consumer<ServerPlayer> hook) {
        // A null hook is ignored; hooks run in the order added, and only when finish is called
        // with completed true.
        if (hook != null) HOOKS.add(hook);
    }

    public static boolean[] cond(ServerPlayer p, int n) {
        return StepGroups.cond(p, STEPS, BOOK_ENDS, n);
    }

    /** Admin hook: sets the marks of the first done steps, clears the rest. */
    public static void adminSet(ServerPlayer p, int done) {
        adminSetOf(p, STEPS, StepGroups.marks(BOOK_ENDS, done));
    }

    public static String[] questMarks(String quest) {
        // Ch6 is asked first; an empty answer from it falls through to Finale.
        String[] mine = Ch6.questMarks(quest);
        return mine.length > 0 ? mine : Finale.questMarks(quest);
    }

    public static boolean[] condOf(ServerPlayer p, String quest, int n) {
        String[] marks = questMarks(quest);
        // The same grouping as cond, but on the named quest's marks and its book ends.
        return StepGroups.cond(p, marks, bookEnds(quest, marks.length), n);
    }

    static int[] bookEnds(String quest, int marks) {
        // San Venganza has its own book ends
        if ("san_venganza".equals(quest)) return Finale.bookEnds();
        // Apart from San Venganza, each mark ends its own group: three marks give ends {1, 2, 3}.
        int[] ends = new int[marks];
        for (int i = 0; i < marks; i++) ends[i] = i + 1;
        return ends;
    }

    public static void adminSetQuest(ServerPlayer p, String quest, int done) {
        String[] marks = questMarks(quest);
        adminSetOf(p, marks, StepGroups.marks(bookEnds(quest, marks.length), done));
    }

    static void adminSetOf(ServerPlayer p, String[] marks, int done) {
        // Marks before index done are set and the rest are cleared; with four marks and done = 2,
        // the first two are set and the last two cleared.
        for (int i = 0; i < marks.length; i++) {
            if (i < done) ChapterProgress.setMark(p, marks[i]);
            else ChapterProgress.clearMarks(p.server, p.getUUID(), marks[i]);
        }
        ChapterProgress.setMark(p, MIGRATED);   // admin-set marks need no migration
        ChapterProgress.setMark(p, MIGRATED3);
        QuestProgress.dirty(p);
    }

    static void mark(ServerPlayer p, String step) {
        // QuestProgress is marked dirty only when setMark returns true.
        if (p != null && ChapterProgress.setMark(p, step)) QuestProgress.dirty(p);
    }

    /** Where a begun session opens: the first beat whose mark is missing. */
    static int resumeBeat(ServerPlayer p) {
        // With no JUMP mark the player starts at the jump (beat 0); otherwise the first missing
        // mark in order picks the beat, so missing TRAILER gives 1 and missing SUPERSTAR gives 7.
        if (!ChapterProgress.hasMark(p, JUMP)) return 0;
        String[] next = {TRAILER, GARAGE, DEAL, HEALED,
                RING, ROAD, SUPERSTAR};
        for (int i = 0; i < next.length; i++) {
            if (!ChapterProgress.hasMark(p, next[i])) return 1 + i;
        }
        // Every first-chapter step but APT set resumes at beat 8, the apartment.
        if (!ChapterProgress.hasMark(p, APT)) {
            return 8;
        }
        // With APT set, Ch6 picks the beat, and its negative answer hands over to Finale.
        int mine = Ch6.resume(p);
        return mine >= 0 ? mine : Finale.resume(p);
    }

    /** The mark a beat ends with. */
    static String markOf(int beat) {
        // Beats of 20 and above belong to Finale and 9 to 19 to Ch6; beats 0 to 8 index the table,
        // so beat 0 ends with JUMP and beat 8 with APT.
        if (beat >= 20) return Finale.markOf(beat);
        if (beat > 8) return Ch6.markOf(beat);
        String[] skip = {JUMP, TRAILER, GARAGE, DEAL, HEALED,
                RING, ROAD, SUPERSTAR, APT};
        // The clamp keeps an out-of-range beat inside the table, for example -1 maps to JUMP.
        return skip[Math.max(0, Math.min(skip.length - 1, beat))];
    }

    /** The beat after this one, or a negative number at the end of the story. */
    static int nextOf(int beat) {
        // Beat 8 leads to 9, the start of Chapter 6; when Ch6 reports its end with a negative
        // number, the story goes to 20, the finale's first beat; below 8 the next beat is one
        // higher.
        if (beat >= 20) return Finale.next(beat);
        if (beat >= 8) {
            int n = beat == 8 ? 9 : Ch6.next(beat);
            return n >= 0 ? n : 20;
        }
        return beat + 1;
    }

    /** Carries older saves' marks to the current layout. */
    static void migrate(ServerPlayer p) {
        if (p == null) return;
        // The third-layout step runs first and on its own once-only mark, so it is not skipped
        // when MIGRATED is already set.
        migrate3(p);
        if (ChapterProgress.hasMark(p, MIGRATED)) return;
        // A finished old save gets every step; a save with TRAILER but no GARAGE loses TRAILER, so
        // resumeBeat sends it back to beat 1.
        if (ChapterProgress.hasMark(p, DONE)) {
            for (String s : STEPS) ChapterProgress.setMark(p, s);
        } else if (ChapterProgress.hasMark(p, TRAILER)
                && !ChapterProgress.hasMark(p, GARAGE)) {
            ChapterProgress.clearMarks(p.server, p.getUUID(), TRAILER);
        }
        // MIGRATED is set whatever branch ran, so this part runs once per player.
        ChapterProgress.setMark(p, MIGRATED);
        QuestProgress.dirty(p);
    }

    /** A save marked done without the apartment beat gets every step
     *  and loses the done mark, so Chapter 6 still opens for it. */
    static void migrate3(ServerPlayer p) {
        // MIGRATED3 is set even when the save needed no change, so each player passes through here
        // only once.
        if (ChapterProgress.hasMark(p, MIGRATED3)) return;
        boolean old = ChapterProgress.hasMark(p, DONE)
                && !ChapterProgress.hasMark(p, APT);
        if (old) {
            for (String s : STEPS) ChapterProgress.setMark(p, s);
            ChapterProgress.clearMarks(p.server, p.getUUID(), DONE);
            p.displayClientMessage(Component.translatable(
                    K + "ch6.more").withStyle(ChatFormatting.GOLD), false);
        }
        ChapterProgress.setMark(p, MIGRATED3);
        QuestProgress.dirty(p);
    }

    private static int freeSlot() {
        // Slots are scanned from 0 to 15, and a slot counts as used only while a show in it is not
        // over.
        for (int s = 0; s < 16; s++) {
            boolean used = false;
            for (Show sh : SHOWS) used |= !sh.over && sh.slot == s;
            if (!used) return s;
        }
        return -1;
    }

    static Show showOf(ServerPlayer p) {
        return p == null ? null : BY_PLAYER.get(p.getUUID());
    }

    /** Put the pocket back and tell the player. Returns true when
     *  anything was restored. */
    static boolean giveBack(ServerPlayer p) {
        if (p == null) return false;
        MinecraftServer server = p.server;
        // The REDO entry is removed first and always; only then is the pocket checked for being
        // unconfirmed.
        boolean redo = REDO.remove(p.getUUID())
                && POCKET.unconfirmed(server, p.getUUID());
        boolean held = POCKET.has(server, p.getUUID());
        // With nothing held and no redo pending there is nothing to restore.
        if (!held && !redo) return false;
        POCKET.restore(p, false);
        // The restored message shows only when the pocket actually held something; a redo-only
        // restore is silent, yet still returns true.
        if (held) {
            p.displayClientMessage(Component.translatable(
                    K + "restored").withStyle(ChatFormatting.GRAY), false);
        }
        return true;
    }

    /**
     * LOW priority lets handlers at higher priorities see the dimension change before the show is
     * torn down.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only moves from the flashback level to another level count.
        if (!Flashback.isLevel(event.getFrom()) || Flashback.isLevel(event.getTo())) return;
        // Any exit from the set's level ends the session.
        Show s = BY_PLAYER.get(p.getUUID());
        // finish gets null, so it skips player-side cleanup and only discards the show's entities
        // and resets the slot; the mood reset and give-back are done here instead.
        if (s != null && !s.over) s.finish(null, false);
        StoryNet.mood(p, 0);
        giveBack(p);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only players who ever started the story, by ARENA or DONE, are migrated at login.
        if (ChapterProgress.hasMark(p, ARENA) || ChapterProgress.hasMark(p, DONE)) {
            migrate(p);
        }
        HfRider.onLogin(p);
        // The restore is delayed by 6 ticks when logging in inside the set and 12 outside; server
        // ticks run about twenty per second.
        if (POCKET.has(p.server, p.getUUID())) {
            // give the pocket back a few ticks after login
            PENDING.put(p.getUUID(), p.server.getTickCount()
                    + (Flashback.isLevel(p.level()) ? 6 : 12));
        } else if (Flashback.isLevel(p.level())
                && POCKET.unconfirmed(p.server, p.getUUID())) {
            // Inside the set with an unconfirmed pocket but nothing held, the next giveBack is
            // told to restore anyway.
            REDO.add(p.getUUID());
        }
    }

    /** A save made outside the set, with no give-back pending, confirms
     *  the pocket's return. */
    @SubscribeEvent
    public static void onSaveToFile(PlayerEvent.SaveToFile event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A save inside the set, or while a give-back is queued, would confirm a return that
        // hasn't happened yet.
        if (Flashback.isLevel(p.level()) || PENDING.containsKey(p.getUUID())) return;
        if (POCKET.unconfirmed(p.server, p.getUUID())) {
            POCKET.confirm(p.server, p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Show s = BY_PLAYER.get(p.getUUID());
        // finish returns at once for a show already over; a live one ends without a player, so
        // only its entities and blocks are cleaned.
        if (s != null) s.finish(null, false);
        // The queued give-back is dropped; onLogin queues it again while the pocket still holds
        // something.
        PENDING.remove(p.getUUID());
    }

    /** The bike's rev, delivered to the rider's show. */
    private static void rev(StuntBikeEntity bike, int power) {
        ServerPlayer p = bike.riderPlayer();
        Show s = p == null ? null : BY_PLAYER.get(p.getUUID());
        // A rev counts only from the bike this show spawned and tracks, not from another stunt
        // bike the player rides.
        if (s != null && s.bike == bike) s.rev(p, power);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // pending give-backs (see PENDING)
        if (!PENDING.isEmpty()) {
            int now = server.getTickCount();
            // The entries are copied so they can be removed while looping; entries not yet due
            // stay for a later tick.
            for (var e : List.copyOf(PENDING.entrySet())) {
                if (now < e.getValue()) continue;
                // A due entry is removed before it is handled, so a failing restore is logged and
                // not tried again.
                PENDING.remove(e.getKey());
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                // A player who is offline or in a live show is skipped, and their entry is already
                // gone.
                if (p == null || active(p)) continue;
                try {
                    // Still inside the set, the player is dismounted and the pocket restored with
                    // true; outside, the usual giveBack path runs.
                    if (Flashback.isLevel(p.level())) {
                        if (POCKET.has(server, p.getUUID())) {
                            p.stopRiding();
                            POCKET.restore(p, true);
                            p.displayClientMessage(Component.translatable(
                                    K + "restored").withStyle(
                                            ChatFormatting.GRAY), false);
                        }
                    } else {
                        giveBack(p);
                    }
                } catch (RuntimeException ex) {
                    LOG.error("Infinity Bound: couldn't give a player's things back from Hellfire", ex);
                }
            }
        }
        if (SHOWS.isEmpty()) return;

        // A copy is looped over, so recover or finish can touch show state without disturbing the
        // iteration.
        for (Show s : List.copyOf(SHOWS)) {
            if (s.over) continue;
            try {
                s.tick(server);
            } catch (RuntimeException e) {
                LOG.error("Infinity Bound: a Hellfire show failed at {} ({}); recovering",
                        s.phase, s.beat, e);
                // The player may be offline here, and recover then ends the show.
                s.recover(server.getPlayerList().getPlayer(s.who), e);
            }
        }
        // Ended shows are dropped only after the whole loop, which keeps their slots counted as
        // used until then.
        SHOWS.removeIf(s -> s.over);
    }

    /** Players in a show take no damage, except in danger beats, where
     *  a lethal hit leaves them at one heart instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingIncomingDamageEvent event) {
        // Only players with a live show are affected; everyone else takes damage normally.
        if (!(event.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        Show s = BY_PLAYER.get(p.getUUID());
        // prick lets exactly one hit through and is cleared by that hit.
        if (s != null && s.prick) { s.prick = false; return; }
        if (s != null && s.danger && !s.downed) {
            // In a danger beat, fire damage is cancelled while HfRider.on reports the player.
            if (HfRider.on(p) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                event.setCanceled(true);
                return;
            }
            // A hit counts as lethal when it reaches health plus absorption minus 0.5: at 6 health
            // and no absorption, a 5.6 hit is caught and leaves the player at 1 health, while 5.4
            // lands.
            if (event.getAmount() >= p.getHealth()
                    + p.getAbsorptionAmount() - 0.5f) {
                event.setCanceled(true);
                p.setHealth(1f);
                s.downed = true;
            }
            // A non-lethal hit lands; once downed is set, this branch is skipped and every later
            // hit is cancelled below.
            return;
        }
        event.setCanceled(true);
    }

    /** No getting off a moving stunt bike until the show lets go. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only dismounts from a stunt bike not in FREE mode and not removed are looked at.
        if (!event.isDismounting()
                || !(event.getEntityBeingMounted() instanceof StuntBikeEntity bike)) return;
        if (bike.mode() == StuntBikeEntity.FREE
                || bike.isRemoved()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer p) || !active(p)) return;
        Show s = BY_PLAYER.get(p.getUUID());
        // Dismounting is blocked until the show sets letGo; a player without a live show gets off
        // freely.
        if (s == null || s.letGo) return;
        event.setCanceled(true);
    }

    /** A show's own bikes are worked on, not ridden. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        Show s = BY_PLAYER.get(p.getUUID());
        // Only stunt bikes the show keeps in extras are caught; other entities are left alone.
        if (s == null || !s.extras.contains(event.getTarget())
                || !(event.getTarget() instanceof StuntBikeEntity)) return;
        event.setCanceled(true);
        // The interaction is cancelled for both hands, but Beats.work runs only for the main hand,
        // so one click counts once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Beats.work(s, p, event.getTarget());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk on the server side are checked; fresh spawns with the tag
        // are let in.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        // the set's spawns never come back from disk
        if (event.getEntity().getTags().contains(TAG)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static lists and maps would otherwise carry shows and queued give-backs into the
        // next server started in the same process.
        for (Show s : SHOWS) s.discardAll();
        SHOWS.clear();
        BY_PLAYER.clear();
        PENDING.clear();
        REDO.clear();
    }

    // -- commands ------------------------------------------------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Needs permission level 2; start and stop take an optional target player, while phase
        // always acts on the command's own player.
        event.getDispatcher().register(Commands.literal("hellfire")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("start")
                        .executes(ctx -> startCmd(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> startCmd(
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("stop")
                        .executes(ctx -> stopCmd(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> stopCmd(
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("phase")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider
                                        .suggest(PHASES, b))
                                .executes(ctx -> phaseCmd(
                                        ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "name"))))));
    }

    private static int startCmd(ServerPlayer p) {
        // Commands return 1 on success and 0 when begin refused.
        return begin(p) ? 1 : 0;
    }

    private static int stopCmd(ServerPlayer p) {
        Show s = BY_PLAYER.get(p.getUUID());
        if (s == null || s.over) return 0;
        // A stopped show is not completed, so return hooks don't run.
        s.finish(p, false);
        return 1;
    }

    private static int phaseCmd(ServerPlayer p, String name) {
        Show s = BY_PLAYER.get(p.getUUID());
        if (s == null || s.over) return 0;
        // "rev" restarts the jump; names from "dad" to "apartment" re-enter beats 1 to 8 with the
        // replay flag, matching the PHASES table.
        switch (name) {
            case "rev": // the opener = a fresh run
                s.reset(p); break;
            case "walk":
                // The bike is freed and the player dismounted first, so the walk phase doesn't
                // start with the player held on a locked bike.
                if (s.bike != null) s.bike.setMode(StuntBikeEntity.FREE);
                p.stopRiding();
                s.go(Phase.WALK); break;
            case "dad": p.stopRiding(); Beats.enter(s, p, 1, true); break;
            case "garage": Beats.enter(s, p, 2, true); break;
            case "night": Beats.enter(s, p, 3, true); break;
            case "morning": Beats.enter(s, p, 4, true); break;
            case "ring": Beats.enter(s, p, 5, true); break;
            case "road": Beats.enter(s, p, 6, true); break;
            case "later": Beats.enter(s, p, 7, true); break;
            case "apartment": Beats.enter(s, p, 8, true); break;
            // the later chapters know their own phases
            default: return !Ch6.phase(s, p, name) && !Finale.phase(s, p, name) ? 0 : 1;
        }
        return 1;
    }

    // -- shared helpers (the beats) ------------------------------

    enum Phase {
        /**
         * Order matters: tick treats every phase up to PARKED as part of the jump and brings back
         * the rig for every phase up to LEAVE_TRAILER.
         */
        INTRO, REV, RUN, AIR, CRASH, RESET, ROLL, PARKED, WALK,
        DAD, LEAVE_TRAILER, GARAGE, NIGHT, MORNING, RING, RING_RUN,
        RING_AIR, RING_HIT, RING_DOWN, ROAD, ROAD_CRASH, ROAD_WAKE,
        LATER, BIG_CRASH, CHEER, TO_TRUCK, APARTMENT, TV,
        OUTRO, WAIT, CH6, FINALE
    }

    /** One player's show. */
    static final class Show {
        /**
         * The player this show belongs to and the slot it occupies, both fixed for the show's
         * life.
         */
        final UUID who;
        final int slot;

        /**
         * phase is the current step of the state machine; t counts ticks in that phase and go
         * resets it to 0.
         */
        Phase phase;
        int t;
        boolean over;
        boolean letGo;          // the player may get off the bike
        ServerLevel level;
        // world = area corner + course offset
        FlashbackLayout.Area area = FlashbackLayout.Area.ARENA;
        Course course = Course.ARENA;

        /**
         * The show's own spawns; clearScene discards them all and nulls these fields.
         */
        StuntBikeEntity bike;
        ArenaShowEntity rig;
        LuciferShadeEntity shade;
        final List<Entity> semis = new ArrayList<>();
        final List<Entity> copters = new ArrayList<>();
        final List<Entity> extras = new ArrayList<>();
        DadEntity dad;
        HfLuciferEntity luc;

        // jump run state (course-local)
        int attempts;
        /**
         * The bike's course-local lateral x and forward z during the run, with v as forward speed
         * and steerV as sideways drift.
         */
        double x;
        double z;
        double v;           // forward blocks/tick
        double steerV;      // lateral blocks/tick
        /**
         * arcZ holds the sampled z positions of the jump arc, timeline maps each air tick to a
         * fractional index into it, and lucAt is the arc index where the slow-motion beat centres.
         */
        double[] arcZ;
        double[] timeline;  // tick -> arc index, time remapped for slow-mo
        int lucAt = -1;
        // crash ragdoll
        double cvx;
        double cvy;
        double cvz;
        double cy;
        String crashWhy = "";
        // hints
        int lastHint = -1000;

        // beat machine
        int clock;
        int at;             // don't step before this clock
        /**
         * step is the index of the current scripted step within a phase; next, say, ask and voice
         * advance it.
         */
        int step;
        int choice = -1;    // picked answer, -1 while waiting
        /**
         * askAt is the clock value when the current question was last shown, for the 15-second
         * re-show.
         */
        int askAt;
        int work;
        int workAt;
        int mood;           // last jukebox mood sent
        boolean asking;
        boolean prick;      // lets the next hit through
        boolean skippable = true;   // shift may cut the current walk or talk short
        /**
         * went is set by go, so tick doesn't add to t on the tick a phase begins.
         */
        boolean went;       // a phase change happened this tick
        int beat = 0;
        /**
         * fails counts failures of the beat in failBeat, which recover uses to choose between
         * replaying, skipping and ending.
         */
        int fails;
        int failBeat = -1;
        boolean hero;                // arena jump with the hero camera
        Runnable reask;
        double[] slide;
        Vec3 ringDown;
        boolean leashOff;
        // last grounded spot inside the slot, for the leash
        Vec3 good;
        float goodYaw;
        int astray;
        boolean barred;              // the garage is barred
        Ch6.State ch6;               // Chapter 6 state, while it runs
        Finale.State fin;            // finale state, while it runs
        boolean danger;              // hits land (see onHurt)
        boolean downed;              // a lethal hit was caught
        int scoreCue;
        int scoreAt;

        Show(UUID who, int slot) {
            this.who = who;
            this.slot = slot;
        }

        /** Course-local to world coords. */
        Vec3 w(double lx, double y, double lz) {
            // The course offset is added before the layout maps the point: with course.ox = 10, a
            // local x of 0.5 becomes area-local 10.5.
            return FlashbackLayout.world(area, slot, course.ox + lx, y, course.oz + lz);
        }

        /** Area-local to world coords. */
        Vec3 a(double lx, double y, double lz) {
            return FlashbackLayout.world(area, slot, lx, y, lz);
        }

        /** World to course-local. */
        Vec3 local(Vec3 world) {
            // The reverse of w(): the area's x origin and the slot's z origin are subtracted, then
            // the course offset; y passes through unchanged.
            return new Vec3(
                    world.x - FlashbackLayout.originX(area) - course.ox,
                    world.y,
                    world.z - FlashbackLayout.originZ(slot) - course.oz);
        }

        <T extends Entity> T spawn(T e, Vec3 at, float yaw) {
            // load the chunk first so the spawn isn't dropped
            level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
            // The chunk is loaded first, then the entity is placed and tagged so onJoin drops it
            // if it is ever reloaded from disk; the caller keeps the reference, since it is not
            // added to extras.
            e.moveTo(at.x, at.y, at.z, yaw, 0f);
            e.setYHeadRot(yaw);
            e.addTag(TAG);
            // The rig records its origin, which followRig checks before moving it.
            if (e instanceof ArenaShowEntity r) r.setOrigin(at);
            level.addFreshEntity(e);
            return e;
        }

        /** Region tickets held until the scene clears. */
        final List<long[]> tickets = new ArrayList<>();

        /** Keeps the chunks around a spot loaded. */
        void hold(Vec3 world, int radius) {
            if (level == null) return;
            // The ticket is keyed by the chunk holding the spot and the radius, and the same pair
            // is stored so releaseTickets removes exactly what was added.
            ChunkPos cp = new ChunkPos(BlockPos.containing(world));
            level.getChunkSource().addRegionTicket(TICKET, cp, radius, cp);
            tickets.add(new long[] {cp.toLong(), radius});
        }

        void releaseTickets() {
            // Without a level the list is only emptied, since there is no chunk source to take
            // tickets from.
            if (level == null) { tickets.clear(); return; }
            for (long[] t : tickets) {
                ChunkPos cp = new ChunkPos(t[0]);
                level.getChunkSource().removeRegionTicket(TICKET, cp, (int) t[1], cp);
            }
            tickets.clear();
        }

        /** Moves the rig to the player once they're more than 24 blocks off. */
        void followRig(ServerPlayer p) {
            if (rig == null || rig.isRemoved() || !rig.hasOrigin()) return;
            double dx = p.getX() - rig.getX(), dz = p.getZ() - rig.getZ();
            // Squared distances are compared, 576 against 24 squared, and only x and z follow the
            // player.
            if (dx * dx + dz * dz > 24.0 * 24.0) {
                rig.setPos(p.getX(), rig.getY(), p.getZ());
            }
        }

        /** Tags an entity and keeps it for the scene's cleanup. */
        <T extends Entity> T keep(T e) {
            // Tagged entities kept in extras are discarded by clearScene; a null is passed through
            // untouched.
            if (e != null) { e.addTag(TAG); extras.add(e); }
            return e;
        }

        // -- beat 0: the jump ------------------------------------

        void enter(ServerPlayer p) {
            // The jump opens with the rig, the semis and the locked bike, then the player is
            // seated and ARENA is marked before the intro plays.
            level = p.serverLevel();
            beat = 0;
            area = FlashbackLayout.Area.ARENA;
            course = Course.ARENA;
            rig = spawn(new ArenaShowEntity(
                    HellfireRegistry.ARENA_SHOW.get(), level), w(0, 64, 0), 0f);
            spawnSemis();
            bike = spawn(new StuntBikeEntity(
                            HellfireRegistry.STUNT_BIKE.get(), level),
                    w(START.x, START.y, START.z), 0f);
            bike.setOwner(who);
            bike.setMode(StuntBikeEntity.LOCKED);
            p.setYRot(0f);
            p.startRiding(bike, true);   // seated the frame the clip starts
            mark(p, ARENA);
            go(Phase.INTRO);
        }

        /** The row of semis the jump clears (course-local). */
        void spawnSemis() {
            // Any earlier row is discarded first, so calling this again never doubles the semis.
            for (Entity e : semis) if (e != null && !e.isRemoved()) e.discard();
            semis.clear();
            // Semis stand at course-local z = -0.7 + i × 3.6, that is -0.7, 2.9, 6.5, 10.1 and
            // 13.7; crash treats 6.5 as the row's middle.
            double z0 = -0.7000000000000002;  // first semi
            for (int i = 0; i < 5; i++) {
                Vec3 at = w(0.5, 64, z0 + i * 3.6);
                // The chunk is loaded before each prop is made, and each prop's variant cycles
                // with i % 3.
                level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
                Entity e = HfProps.semi(level, at, 270f, i % 3, true);
                if (e != null) { e.addTag(TAG); semis.add(e); }
            }
        }

        /** Beat 1 opens in the backlot, the sick dad already there. */
        void enterBacklot(ServerPlayer p) {
            // The backlot start skips the jump: no bike or semis, only the rig at mood 0 and the
            // sick dad, then straight to the trailer walk.
            level = p.serverLevel();
            beat = 1;
            area = FlashbackLayout.Area.ARENA;
            course = Course.ARENA;
            rig = spawn(new ArenaShowEntity(
                    HellfireRegistry.ARENA_SHOW.get(), level), w(0, 64, 0), 0f);
            rig.setMood(0);
            Beats.spawnSickDad(this);
            go(Phase.WALK);
        }

        // -- timeline --------------------------------------------

        void go(Phase next) {
            // Clears every per-phase field so a new phase never reads a stale step, answer, re-ask
            // or skip setting; its first tick sees t == 0 because went stops the increment.
            phase = next;
            t = 0;
            went = true;
            step = 0;
            at = clock;
            asking = false;
            choice = -1;
            reask = null;
            skippable = true;
        }

        ServerPlayer player(MinecraftServer server) {
            return server.getPlayerList().getPlayer(who);
        }

        boolean ready() {
            // Steps wait until the clock reaches at; while a question is open, no step runs until
            // an answer arrives.
            if (clock < at) return false;
            if (asking) {
                if (choice < 0) {
                    // After 300 ticks, fifteen seconds at twenty ticks per second, the question is
                    // shown again and the timer restarts.
                    if (clock - askAt > 300 && reask != null) {   // 15s re-open
                        reask.run();
                        askAt = clock;
                    }
                    return false;
                }
                // Once an answer is in, asking is cleared but choice is kept for the step that
                // reads it.
                asking = false;
            }
            return true;
        }

        void next(int ticks) {
            // Moves to the next step after a fixed wait, counted on the show's clock.
            step++;
            at = clock + ticks;
        }

        /** A spoken line; the next step waits for it to be read. */
        <T extends Entity & Talker> void say(ServerPlayer p, T who, String key) {
            Component line = Component.translatable(K + key);
            // The line shows for its read time plus 16 ticks, and the next step waits 6 more: a
            // 40-tick read shows for 56 ticks and the step resumes at clock + 62.
            int ticks = CastTalk.readTicks(line) + 16;
            Dialogue.say(p, who, line, ticks);
            step++;
            at = clock + ticks + 6;
        }

        /** Line + answers; shown again every 15s until one is picked. */
        <T extends Entity & Talker> void ask(ServerPlayer p, T who, String key, String... options) {
            Component line = Component.translatable(K + key);
            List<Component> opts = new ArrayList<>();
            for (String o : options) opts.add(Component.translatable(K + o));
            Dialogue.show(p, who, line, opts);
            // The next step is due in 2 ticks, but ready keeps it waiting until a choice is made.
            asking = true;
            choice = -1;
            askAt = clock;
            reask = () -> {
                // The player is looked up again when re-asking, and nothing is shown if they left
                // or the speaker died.
                ServerPlayer q = level.getServer().getPlayerList().getPlayer(this.who);
                if (q != null && who.isAlive())
                    Dialogue.show(q, who, line, opts);
            };
            step++;
            at = clock + 2;
        }

        /** A line from a speaker with no entity. */
        void voice(ServerPlayer p, String speakerKey, String key) {
            Component line = Component.translatable(K + key);
            // A voice line shows for its read time plus 20 ticks, and the next step waits 4 ticks
            // more.
            int ticks = CastTalk.readTicks(line) + 20;
            Dialogue.line(p, speaker(p, speakerKey), line, ticks);
            step++;
            at = clock + ticks + 4;
        }

        /** Fade transition; the callback runs while the screen is covered. */
        void fade(ServerPlayer p, int out, int hold, int in, int rgb, Consumer<ServerPlayer> atBlack) {
            Fade.fade(List.of(p), out, hold, in, rgb,
                    atBlack == null ? null : () -> {
                        // The callback runs at black, possibly after the show ended or the player
                        // left, so the player is looked up again and nothing runs once over is
                        // set.
                        ServerPlayer q = level.getServer().getPlayerList().getPlayer(who);
                        if (q != null && !over) {
                            try { atBlack.accept(q); }
                            catch (RuntimeException e) {
                                LOG.error("Infinity Bound: a Hellfire transition failed; recovering", e);
                                // A failing transition goes through the same recover path as a
                                // failing tick.
                                recover(q, e);
                            }
                        }
                    });
        }

        /** Sets the jukebox mood and records it on the show. */
        void setMood(ServerPlayer p, int m) {
            // mood is stored so the show knows what was last sent; finish resets the client mood
            // to 0.
            mood = m;
            StoryNet.mood(p, m);
        }

        // -- carry + control -------------------------------------

        /** Teleport the player into this show's copy of another area -
         *  areaLocal is the area's own local frame. */
        void carry(ServerPlayer p, FlashbackLayout.Area to, Vec3 areaLocal, float yaw) {
            carry(p, to, areaLocal, yaw, true);
        }

        /** safe = look for a safe spot near the target first. */
        void carry(ServerPlayer p, FlashbackLayout.Area to, Vec3 areaLocal, float yaw, boolean safe) {
            // area is switched first so later w() and a() calls map into the new area; the target
            // is prepared with SetGuard, and Stash.safeSpot may move it when the flag is set.
            area = to;
            Vec3 at = FlashbackLayout.world(to, slot, areaLocal.x, areaLocal.y, areaLocal.z);
            SetGuard.ensure(level, at, 3);
            SetGuard.footing(level, at);
            if (safe) at = Stash.safeSpot(level, at);
            // The player is dismounted before the teleport so a vehicle isn't dragged along or
            // left holding them.
            p.stopRiding();
            p.teleportTo(level, at.x, at.y, at.z, yaw, 0f);
            p.setYHeadRot(yaw);
        }

        // -- tick ------------------------------------------------

        void tick(MinecraftServer server) {
            ServerPlayer p = player(server);
            // An offline or disconnected player ends the show without player-side cleanup.
            if (p == null || p.hasDisconnected()) { finish(null, false); return; }
            if (!Flashback.isLevel(p.level())) {
                // outside the set: ends, except during the first 40 ticks of the intro
                if (t > 40 || phase != Phase.INTRO) finish(p, false);
                t++;
                return;
            }
            // clock advances only while the player is in the set, so step waits pause while they
            // are outside.
            clock++;

            leash(p);

            // Relies on the Phase order: INTRO through PARKED are the jump phases.
            boolean jumping = phase.ordinal() <= Phase.PARKED.ordinal();
            followRig(p);
            // Beats.keep runs every tenth clock tick.
            if (clock % 10 == 0) Beats.keep(this, p);
            // the rig comes back if it was lost during the arena beats
            if (area == FlashbackLayout.Area.ARENA
                    && (rig == null || rig.isRemoved())
                    && phase.ordinal() <= Phase.LEAVE_TRAILER.ordinal()) {
                rig = spawn(new ArenaShowEntity(
                        HellfireRegistry.ARENA_SHOW.get(),
                        level), w(0, 64, 0), 0f);
            }
            // so does the bike during the jump
            if (jumping && (bike == null || bike.isRemoved())) {
                bike = spawn(new StuntBikeEntity(
                        HellfireRegistry.STUNT_BIKE.get(),
                        level), w(course.startX, course.deckY(), course.startZ), 0f);
                bike.setOwner(who);
                reset(p);
            }

            // went is cleared before dispatch; if the phase handler calls go, t stays 0 for the
            // new phase.
            went = false;
            HfScore.tick(this, p);
            switch (phase) {
                case INTRO -> intro(p);
                case REV -> revTick(p);
                case RUN -> run(p);
                case AIR -> air(p);
                case CRASH -> crash(p);
                case RESET -> resetTick(p);
                case ROLL -> roll(p);
                case PARKED -> parked(p);
                case WALK -> walk(p);
                // OUTRO and WAIT do no work per tick; they wait for a fade callback or another
                // phase change.
                case OUTRO, WAIT -> { }
                // Every phase not handled here, from DAD on, is driven by Beats.tick.
                default -> Beats.tick(this, p);
            }
            if (!went) t++;
        }

        /** After a failure: the first retry replays the beat, the second
         *  marks it done and moves on, a third ends the show. */
        void recover(ServerPlayer p, RuntimeException e) {
            if (over) return;
            // Without a player still in the set or a level there is nothing to rebuild, so the
            // show ends.
            if (p == null || p.hasDisconnected() || !Flashback.isLevel(p.level())
                    || level == null) {
                finish(p, false);
                return;
            }
            // Failures count per beat: a failure on a new beat starts the count at 1.
            if (failBeat == beat) fails++; else { failBeat = beat; fails = 1; }

            if (fails > 2) { finish(p, false); return; }

            int to = beat;
            // On the second failure the beat is marked done and the next one is entered; beat 3
            // failing twice marks DEAL and enters beat 4.
            if (fails == 2) {
                // Beat 0 also gets ARENA, since its own enter may not have set it.
                if (beat == 0) mark(p, ARENA);
                mark(p, markOf(beat));
                to = nextOf(beat);
                // With no beat left, the story counts as finished: DONE is set and finish runs the
                // return hooks.
                if (to < 0) {
                    mark(p, DONE);
                    finish(p, true);
                    return;
                }
            }

            LOG.warn("Infinity Bound: Hellfire: {} beat {} again ({} of 2)",
                    fails == 1 ? "setting up" : "past", fails == 1 ? beat : to, fails);
            try {
                // The replay re-enters with the replay flag; if that also throws, the show ends.
                Beats.enter(this, p, to, true);
            } catch (RuntimeException e2) {
                LOG.error("Infinity Bound: Hellfire couldn't recover; ending the show", e2);
                finish(p, false);
            }
        }

        // -- beat 1: the jump ------------------------------------

        boolean big() {
            // StoryPlan.BIG swaps in its own landing and heartbeat cues during the air phase.
            return course == StoryPlan.BIG;
        }

        /** Keeps the player inside their slot's copy of the set. */
        void leash(ServerPlayer p) {
            // Spectators, shows with leashOff and shows without a level are never pulled back.
            if (leashOff || level == null || p.isSpectator()) { astray = 0; return; }
            int x = Mth.floor(p.getX()), z = Mth.floor(p.getZ());
            // Dropping below y = 2 brings an immediate rescue, with no grace ticks.
            boolean low = p.getY() < 2;
            // Inside means the player's z falls in this show's slot and x, z lie in some layout
            // area.
            if (!low && FlashbackLayout.slotAt(z) == slot
                    && FlashbackLayout.areaAt(x, z) != null) {
                astray = 0;
                // remember grounded spots (the vehicle's ground when riding)
                Entity v = p.getVehicle();
                // While riding, the vehicle's ground contact decides, so a mid-air bike jump
                // doesn't record its peak as a good spot.
                if (v != null ? v.onGround() : p.onGround()) {
                    good = p.position();
                    goodYaw = p.getYRot();
                }
                return;
            }
            // Outside the set, the rescue waits 30 ticks; a return before then resets the counter.
            if (!low) {
                // outside the set: 30 ticks of grace
                if (++astray < 30) return;
            }
            astray = 0;
            rescue(p);
        }

        /** Puts the player (and their vehicle) back on the last good spot,
         *  or replays the beat when there is none in this slot. */
        void rescue(ServerPlayer p) {
            LOG.info("Infinity Bound: Hellfire: {} left their copy of the set (slot {}); putting them back",
                    p.getGameProfile().getName(), slot);
            Vec3 to = good;
            // A good spot that is missing or lies in another slot can't be used, so the whole beat
            // is replayed instead.
            if (to == null || FlashbackLayout.slotAt(Mth.floor(to.z)) != slot) {
                Beats.enter(this, p, beat, true);
                return;
            }
            Entity v = p.getVehicle();
            // The player is dismounted, both are moved with motion and fall distance zeroed so
            // landing does no fall damage, then remounted.
            p.stopRiding();
            if (v != null && !v.isRemoved()) {
                v.teleportTo(to.x, to.y, to.z);
                v.setDeltaMovement(Vec3.ZERO);
                v.fallDistance = 0f;
            }
            p.teleportTo(level, to.x, to.y, to.z, goodYaw, 0f);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0f;
            if (v != null && !v.isRemoved()) p.startRiding(v, true);
        }

        void intro(ServerPlayer p) {
            // The intro camera flies five keys of 0, 80, 70, 60 and 20 ticks, 230 ticks in all,
            // ending just behind the bike on the deck.
            if (t == 0) {
                rig.setMood(0);
                rig.setTarget(START.x, START.y, START.z);
                Vec3 deck = w(START.x, START.y + 1.2, START.z);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        look(w(0.5, 106, 112), w(0.5, 72, -30), 0),
                        look(w(38, 96, 40), w(0.5, 74, -60), 80),
                        look(w(14, 86, -70), deck, 70),
                        look(w(0.5, START.y + 2.4, START.z - 4.5),
                                w(0.5, START.y + 0.8, -60), 60),
                        look(w(0.5, START.y + 2.2, START.z - 3.6),
                                w(0.5, START.y + 0.6, -60), 20)), -1, true, true));
                playTo(p, HellfireRegistry.CROWD_CHEER.get(), 0.9f, 1f);
            }
            if (t == 12) TitleCard.show(p,
                    Component.translatable(K + "title"),
                    Component.translatable(K + "subtitle"), 90);
            // t > 4 gives the camera time to report it is playing before its end moves the show to
            // REV.
            if (t > 4 && !SceneCam.playing(p)) go(Phase.REV);
        }

        void revTick(ServerPlayer p) {
            // Each REV start locks the bike at zero rpm and points the rig at the start deck, also
            // after a crash reset.
            if (t == 0) {
                letGo = false;
                rig.setMood(1);
                rig.setTarget(course.startX, course.deckY(), course.startZ);
                bike.setMode(StuntBikeEntity.LOCKED);
                bike.setRpm(0f);
            }
            // The player is reseated every tick while the bike waits for a rev.
            if (!p.isPassenger() && bike != null) p.startRiding(bike, true);
            // The hint repeats every 60 ticks, including the first, and changes wording after the
            // first attempt.
            if (t % 60 == 0) hint(p, attempts == 0 ? "rev" : "rev_again");
        }

        void rev(ServerPlayer p, int power) {
            // Revs in the first 10 ticks of REV are ignored; REV_NEEDED power is needed to launch.
            if (phase != Phase.REV || t < 10) return;
            // A weak rev only sputters and hints; the phase stays REV.
            if (power < REV_NEEDED) {
                level.playSound(null, bike.getX(), bike.getY(), bike.getZ(),
                        HellfireRegistry.BIKE_SPUTTER.get(), SoundSource.NEUTRAL, 1f, 1f);
                hint(p, "more_revs");
                return;
            }
            level.playSound(null, bike.getX(), bike.getY(), bike.getZ(),
                    HellfireRegistry.BIKE_REV.get(), SoundSource.NEUTRAL, 1.6f, 1f);
            playTo(p, HellfireRegistry.CROWD_CHEER.get(), 0.7f, 1.1f);
            // The launch keeps the bike's z, pulls x to within 1.5 blocks of the start line,
            // starts at 0.3 blocks per tick and hands the bike to scripted motion.
            Vec3 l = local(bike.position());
            x = Mth.clamp(l.x, course.startX - 1.5, course.startX + 1.5);
            z = l.z;
            v = 0.3;
            steerV = 0;
            bike.setMode(StuntBikeEntity.SCRIPTED);
            go(Phase.RUN);
        }

        void run(ServerPlayer p) {
            Course c = course;
            float steer = p.xxa;
            boolean braking = p.zza < -0.1f;
            // Sideways drift decays by 0.82 per tick and gains 0.05 times the strafe input; a full
            // input settles at 0.05 / 0.18, about 0.28 blocks per tick.
            steerV = steerV * 0.82 + steer * 0.05;
            // a slight wobble past the run-up
            if (z > c.runupEnd) steerV += 0.006 * Math.sin((t + attempts * 37) * 0.09);
            x += steerV;
            boolean onDeckOrRunup = z < c.runupEnd;
            // On the deck and run-up the bike is held within the lane; past runupEnd it can drift
            // wide, which the kicker check below catches.
            if (onDeckOrRunup) {
                x = Mth.clamp(x, c.startX - c.rw + 0.4, c.startX + c.rw - 0.4);
            }

            // downhill speeds the bike up
            double slope = c.height(z + 0.5) - c.height(z + 1.5);
            double accel = braking ? -0.04 : 0.028 + Math.max(0, slope) * 0.03;
            // On flat ground a 0.3 launch gains 0.028 a tick and reaches 0.85 after about 20
            // ticks; braking loses 0.04 a tick but never drops below 0.15.
            v = Mth.clamp(v + accel, 0.15, 1.2);
            double z1 = z + v;
            double y0 = c.surface(z), y1 = c.surface(z1);
            z = z1;

            // Yaw comes from drift against forward speed and pitch from the surface height change
            // over this tick's move, capped at 40 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-steerV, v));
            float pitch = (float) -Math.toDegrees(Math.atan2(y1 - y0, v));
            bike.scriptTo(w(x, y1, z), yaw, Mth.clamp(pitch, -40f, 40f));
            // rpm rises from 0.45 toward 1.0, which it reaches at the top speed of 1.2.
            bike.setRpm((float) (0.45 + 0.55 * v / 1.2));
            rig.setTarget(x, y1, z);

            // Past the kicker start, more than rw + 0.4 blocks off the centre line is a wide
            // crash.
            if (z >= c.kickZ0 && Math.abs(x - c.startX) > c.rw + 0.4) {
                crash(p, "wide");
                return;
            }
            // At the arc start, a speed below 0.85 crashes short; otherwise the jump begins.
            if (z >= c.arcZ0) {
                if (v < 0.85) {
                    crash(p, "short");
                } else {
                    takeOff(p);
                }
                return;
            }
            // A run lasting over 500 ticks counts as short.
            if (t > 500) crash(p, "short");
        }

        void takeOff(ServerPlayer p) {
            Course c = course;
            List<Double> zs = new ArrayList<>();
            double zz = c.arcZ0;
            double speed = Math.max(v, 1.0);
            // Arc samples step by at least 1.0 × warp × 0.9 blocks: at speed 1.2 with warp 1 each
            // step is 1.08, and low warp packs samples closer for slow motion; arcZ1 is always the
            // last sample.
            while (zz < c.arcZ1) { zs.add(zz); zz += speed * c.warp(zz) * 0.9; }
            zs.add(c.arcZ1);
            arcZ = zs.stream().mapToDouble(Double::doubleValue).toArray();
            int n = arcZ.length;

            List<SceneCam.Key> keys = new ArrayList<>();
            hero = (c == Course.ARENA);
            // On the arena course the hero camera is used; the sample nearest focusZ is the apex,
            // and lucAt sits 4 samples before it but never below 8.
            if (hero) {
                int apex = 0;
                for (int i = 0; i < n; i++)
                    if (Math.abs(arcZ[i] - c.focusZ) < Math.abs(arcZ[apex] - c.focusZ)) apex = i;
                lucAt = Math.max(8, apex - 4);
                timeline = JumpShot.timeline(n, lucAt);

                for (double[] k : JumpShot.heroKeys(c, x, arcZ, timeline, lucAt)) {
                    keys.add(look(w(k[0], k[1], k[2]),
                            w(k[3], k[4], k[5]), (int) k[6]));
                }
                if (shade != null && !shade.isRemoved()) shade.discard();
                shade = null;
            } else if (c.hasWatcher()) {
                int apex = 0;
                for (int i = 0; i < n; i++)
                    if (Math.abs(arcZ[i] - c.focusZ) < Math.abs(arcZ[apex] - c.focusZ)) apex = i;
                lucAt = Math.max(8, apex);
                timeline = JumpShot.timeline(n, lucAt);

                for (double[] k : JumpShot.keys(c, x, arcZ, timeline, lucAt)) {
                    keys.add(look(w(k[0], k[1], k[2]),
                            w(k[3], k[4], k[5]), (int) k[6]));
                }
                if (shade != null && !shade.isRemoved()) shade.discard();
                shade = spawn(new LuciferShadeEntity(
                        HellfireRegistry.LUCIFER_SHADE.get(),
                        level), w(c.lucX, c.lucY, c.lucZ), c.lucX > c.startX ? 90f : 270f);
            } else {
                // no watcher: the beat threshold is never reached
                lucAt = 100000;
                timeline = JumpShot.timeline(n, lucAt);
                for (double[] k : JumpShot.sideKeys(c, x, arcZ))
                    keys.add(look(w(k[0], k[1], k[2]),
                            w(k[3], k[4], k[5]), (int) k[6]));
            }
            // Camera keys are in world space, converted through w() like every course point.
            SceneCam.play(List.of(p), new SceneCam.Path(keys, -1, true, false));
            rig.setMood(2);
            level.playSound(null, bike.getX(), bike.getY(), bike.getZ(),
                    HellfireRegistry.BIKE_REV.get(), SoundSource.NEUTRAL, 1.4f, 1.25f);
            go(Phase.AIR);
        }

        void air(ServerPlayer p) {
            Course c = course;
            // timeline gives a fractional arc index per tick; t is clamped so late ticks hold the
            // last position.
            int ti = Math.min(t, timeline.length - 1);
            double idx = timeline[ti];
            double[] b = JumpShot.bikeAt(c, x, arcZ, idx);
            // The next sample sets pitch, with forward distance at least 0.01 so the angle stays
            // defined at the arc's end.
            double[] bn = JumpShot.bikeAt(c, x, arcZ, Math.min(arcZ.length - 1.0, idx + 1));
            double dy = bn[1] - b[1], dz = Math.max(0.01, bn[2] - b[2]);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, dz));
            bike.scriptTo(w(b[0], b[1], b[2]), 0f,
                    Mth.clamp(pitch * 0.8f, -40f, 40f));
            bike.setRpm(0.85f);
            rig.setTarget(b[0], b[1], b[2]);
            // beats 1-4 hold time almost still; slow warp slows it too
            int beat = JumpShot.beat(t, lucAt);
            // Beats 1 to 4 run at 0.06 speed; otherwise warp below 0.6 slows the rig to the warp
            // value, never below 0.15, and rotors to 0.6 × warp, never below 0.12; warp 0.4 gives
            // 0.4 and 0.24.
            boolean still = beat >= 1 && beat <= 4;
            double wp = c.warp(b[2]);
            boolean slow = still || wp < 0.6;
            rig.setSlow(still ? 0.06f : slow ? (float) Math.max(0.15, wp) : 1f);
            float rotor = still ? 0.05f : slow ? (float) Math.max(0.12, wp * 0.6) : 1f;
            for (Entity e : copters) HfProps.rotor(e, rotor);
            // The same test on the previous tick, so the slow-motion sound plays only on the tick
            // slow motion begins.
            boolean wasSlow = ti > 0 && (JumpShot.beat(t - 1, lucAt) != 0
                    || c.warp(JumpShot.bikeAt(c, x, arcZ, timeline[ti - 1])[2]) < 0.6);
            if (slow && !wasSlow) playTo(p, HellfireRegistry.SLOWMO.get(), 1f, 1f);
            if (big() && slow && t % 22 == 0) playTo(p, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.9f);

            // d counts ticks since the current JumpShot beat began, so cues fire on its first tick
            // or every 22 ticks of it.
            int d = t - JumpShot.start(beat, lucAt);
            if (hero) {
                if (beat == 4 && d == 0) {
                    level.playSound(null, bike.getX(), bike.getY(), bike.getZ(),
                            HellfireRegistry.BIKE_REV.get(), SoundSource.NEUTRAL, 1.4f, 1.1f);
                    playTo(p, HellfireRegistry.CROWD_CHEER.get(), 0.6f, 0.9f);
                }
            } else {
                switch (beat) {
                case 1 -> { if (d == 0) {   // the slow opens here
                    playTo(p, HellfireRegistry.WHISPER.get(), 0.45f, 0.8f);
                    playTo(p, HellfireRegistry.SLOWMO.get(), 0.7f, 0.7f);
                }}
                case 2 -> { if (d % 22 == 0) playTo(p, SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.85f); }
                // Beat 3 lets the shade show itself and beat 4 sets its next state; both are
                // skipped when no shade was spawned.
                case 3 -> { if (d == 0 && shade != null) {
                        shade.setState(1);
                        playTo(p, HellfireRegistry.WHISPER.get(), 1f, 0.72f);
                    }
                    if (d % 22 == 0) playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.8f);
                }
                case 4 -> {
                    if (d == 0) {
                        if (shade != null) shade.setState(2);
                        playTo(p, SoundEvents.PHANTOM_SWOOP, 0.8f, 0.6f);
                        level.playSound(null, bike.getX(), bike.getY(), bike.getZ(),
                                HellfireRegistry.BIKE_REV.get(), SoundSource.NEUTRAL, 1.4f, 1.1f);
                    }
                }
                default -> { }
                }
            }
            // Landing happens when t reaches the last timeline entry, however long slow motion
            // stretched it.
            if (t >= timeline.length - 1) land(p);
        }

        void land(ServerPlayer p) {
            // The big course hands its landing to Beats.bigLand; JUMP is marked only on the normal
            // path below.
            if (big()) { Beats.bigLand(this, p); return; }
            mark(p, JUMP);
            ScreenFx.shake(p, 10, 0.7f);
            Vec3 b = bike.position();
            level.playSound(null, b.x, b.y, b.z, HellfireRegistry.BIKE_LAND.get(),
                    SoundSource.NEUTRAL, 1.4f, 1f);
            level.sendParticles(ParticleTypes.POOF,
                    b.x, b.y + 0.2, b.z, 24, 0.8, 0.1, 0.8, 0.04);
            level.sendParticles(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    b.x, b.y + 0.2, b.z, 4, 0.5, 0.1, 0.5, 0.01);
            rig.setMood(3);
            rig.setSlow(1f);
            playTo(p, HellfireRegistry.CROWD_LAND.get(), 1f, 1f);
            fireworks(4);
            if (shade != null) { shade.discard(); shade = null; }
            // roll out and brake to a stop
            z = course.arcZ1;
            v = 0.95;
            letGo = true;
            hint(p, "bow");
            go(Phase.ROLL);
        }

        void roll(ServerPlayer p) {
            // t > 2 lets a sneak still held from the landing pass before it is read as wanting
            // off.
            if (p.getVehicle() == bike && t > 2 && wantsOff(p)) p.stopRiding();
            if (p.getVehicle() != bike) {
                bike.setRpm(0f);
                go(Phase.PARKED);
                return;
            }
            double left = course.stopZ - z;
            // Constant braking that stops at stopZ: v² / (2 × left) is 0.95² / 18, about 0.05 per
            // tick with 9 blocks left; with 0.5 or less left the bike stops at once.
            double decel = left > 0.5 ? (v * v) / (2 * left) : v;
            v = Math.max(0, v - decel);
            double z1 = Math.min(course.stopZ, z + v);
            double y0 = course.surface(z), y1 = course.surface(z1);
            float pitch = (float) -Math.toDegrees(Math.atan2(y1 - y0, Math.max(0.05, z1 - z)));
            z = z1;
            bike.scriptTo(w(x, y1, z), 0f, Mth.clamp(pitch, -30f, 30f));
            bike.setRpm((float) (0.2 + 0.6 * v));
            rig.setTarget(x, y1, z);
            // The roll ends when the bike is nearly still, at the stop line, or after 200 ticks.
            if (v <= 0.02 || z >= course.stopZ - 0.05 || t > 200) {
                bike.setRpm(0f);
                go(Phase.PARKED);
            }
        }

        void parked(ServerPlayer p) {
            // The bike is freed here, so onMount no longer holds the player on it.
            if (t == 0) {
                letGo = true;
                bike.setMode(StuntBikeEntity.FREE);
                if (p.isPassenger()) hint(p, "bow");
            } else if (t % 80 == 0 && p.isPassenger()) {
                hint(p, "bow");
            }
            if (p.getVehicle() == bike && t > 1 && wantsOff(p)) p.stopRiding();

            // Getting off the bike sets off the crowd, fireworks and a burst above the player,
            // then starts the walk.
            if (!p.isPassenger() && t > 0) {
                playTo(p, HellfireRegistry.CROWD_ROAR.get(), 1f, 1.08f);
                rig.setMood(4);
                fireworks(6);
                Vec3 at = p.position();
                level.sendParticles(
                        ParticleTypes.FIREWORK,
                        at.x, at.y + 3, at.z, 40, 3, 2, 3, 0.05);
                go(Phase.WALK);
            }
        }

        // -- walk to the trailer ---------------------------------

        void walk(ServerPlayer p) {
            if (t == 0) {
                hint(p, "trailer");
                // The dad is spawned again if missing, since a jump start doesn't create him.
                if (dad == null || dad.isRemoved()) Beats.spawnSickDad(this);
            }
            if (bike != null && p.getVehicle() == bike && wantsOff(p)) p.stopRiding();
            // The rig drops back to mood 0 twelve seconds into the walk.
            if (t == 240 && rig != null) rig.setMood(0);
            // The trailer hint repeats every 120 ticks, from tick 60, until the player is past
            // course-local z 92.
            if (t % 120 == 60 && !inTunnelOrLot(p)) hint(p, "trailer");
            // Every 8 ticks, end-rod markers at the tunnel and the trailer door are sent to this
            // player only.
            if (t % 8 == 0) {
                Vec3 tun = w(0.5, 65.0, 90);
                Vec3 door = w(0.5, 65.5, 138.5);
                particlesTo(p, ParticleTypes.END_ROD, tun, 2, 1.2, 1, 0.2);
                particlesTo(p, ParticleTypes.END_ROD, door, 2, 0.4, 0.8, 0.2);
            }
            Vec3 l = local(p.position());
            // Entering the trailer on foot starts the dad beat.
            if (!p.isPassenger() && ArenaPlan.inTrailer(l.x, l.y, l.z)) {
                go(Phase.DAD);
            }
        }

        boolean inTunnelOrLot(ServerPlayer p) {
            Vec3 l = local(p.position());
            // Course-local z beyond 92 counts as the tunnel or the lot.
            return l.z > 92.0;
        }

        // -- crash -> reset -> re-jump ---------------------------

        void crash(ServerPlayer p, String why) {
            // A wide crash shoves the bike 0.35 sideways away from the centre at 0.7 of its speed
            // with little lift; a short one keeps 0.75 of its speed and hops 0.38.
            crashWhy = why;
            boolean wide = "wide".equals(why);
            cvx = wide ? Math.signum(this.x - course.startX) * 0.35 : 0;
            cvz = wide ? v * 0.7 : v * 0.75;
            cvy = wide ? 0.05 : 0.38;
            cy = bike.getY();
            playTo(p, HellfireRegistry.CROWD_GROAN.get(), 0.9f, 1f);
            go(Phase.CRASH);
        }

        void crash(ServerPlayer p) {
            Course c = course;
            // Gravity takes 0.06 per tick from vertical speed.
            cvy -= 0.06;
            this.x += cvx;
            this.z += cvz;
            cy += cvy;
            // Within the course width plus 0.5 the bike falls to the track surface; beyond it, to
            // floor + 1.
            double floor = Math.abs(this.x - c.startX) <= c.rw + 0.5 ? c.surface(this.z) : c.floor + 1;
            // the bike lands on the semis' roofs
            double half = 8.55;
            if (c == Course.ARENA && !semis.isEmpty()
                    && Math.abs(z - 6.5) <= half && Math.abs(x - 0.5) < 8.0) {
                floor = Math.max(floor, c.floor + 1 + 4.1);
            }
            // A bike low enough to meet the landing ramp's face stops short of it and drops to
            // floor + 1.
            if (z >= c.landZ0 - 0.6 && z < c.landZ0 + 1 && cy < c.floor + c.landH) {
                z = c.landZ0 - 0.6;   // stopped by the landing ramp's face
                cvz = 0;
                floor = c.floor + 1;
            }
            // Contact counts only while falling; on the ground, horizontal speed halves each tick.
            boolean down = cy <= floor && cvy < 0;
            if (down) {
                cy = floor;
                cvx *= 0.5;
                cvz *= 0.5;
                cvy = 0;
            }
            // The bike tilts 6 degrees a tick, up to 70, while airborne, and lies flat once down.
            float roll = Math.min(70, t * 6);
            bike.scriptTo(w(this.x, cy, this.z),
                    (float) (cvx * 60), down ? 0f : roll * 0.4f);
            bike.setRpm(0.2f);
            // Once down after 6 ticks, smoke rises every sixth tick.
            if (down && t > 6 && t % 6 == 0) {
                Vec3 b = bike.position();
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        b.x, b.y + 0.3, b.z, 6, 0.4, 0.2, 0.4, 0.01);
            }
            // The hint key depends on the crash: hint.crash_wide or hint.crash_short.
            if (t == 2) hint(p, "crash_" + crashWhy);
            // After 30 ticks the screen shakes and fades, and reset runs while it is black.
            if (t == 30) {
                ScreenFx.shake(p, 8, 0.5f);
                fade(p, 14, 10, 22, 0, this::reset);
            }
        }

        void reset(ServerPlayer p) {
            if (bike == null) return;   // stopped while the fade was out
            // attempts feeds the rev hint text and the run wobble phase.
            attempts++;
            letGo = false;
            bike.setMode(StuntBikeEntity.SCRIPTED);
            SceneCam.stop(p);
            if (rig != null) rig.setSlow(1f);
            for (Entity e : copters) HfProps.rotor(e, 1f);
            if (shade != null) { shade.discard(); shade = null; }
            go(Phase.RESET);
        }

        void resetTick(ServerPlayer p) {
            // The bike goes back to the start deck on tick 2, and the rev phase returns on tick
            // 12.
            if (t == 2) {
                bike.scriptTo(w(course.startX, course.deckY(), course.startZ), 0f, 0f);
                if (!p.isPassenger()) p.startRiding(bike, true);
            }
            if (t >= 12) go(Phase.REV);
        }

        // -- end -------------------------------------------------

        void finish(ServerPlayer p, boolean completed) {
            // Only the first call does anything; the show leaves BY_PLAYER and its entities are
            // removed before any player-side cleanup.
            if (over) return;
            over = true;
            BY_PLAYER.remove(who);
            discardAll();
            // With no player, only the slot's blocks are reset; the pocket stays stashed for
            // onLogin to give back.
            if (p == null || p.hasDisconnected()) {
                if (level != null) cleanOwn(level.getServer(), slot);
                return;
            }
            // Camera, cutscene, watch, score, mount, rider state and vision effects are all undone
            // so nothing from the show stays on the player.
            SceneCam.stop(p);
            Cutscenes.release(p);
            SceneWatch.clear(p);
            HfScore.stop(this, p);
            p.stopRiding();
            HfRider.clear(p);
            p.removeEffect(MobEffects.CONFUSION);
            p.removeEffect(MobEffects.BLINDNESS);
            p.removeEffect(MobEffects.DARKNESS);
            StoryNet.mood(p, 0);   // the jukebox returns to normal
            // Viewing ends and a black fade plays only if the player is still inside the set.
            if (Flashback.isLevel(p.level())) {
                Viewing.end(p);
                Fade.fade(List.of(p), 0, 20, 40, 0x000000, null);
            }
            // The pocket comes back before the hooks run, so hooks see the player returned.
            giveBack(p);
            p.clearFire();
            cleanOwn(p.server, slot);
            // Hooks run only on completion, and one failing hook doesn't stop the rest.
            if (completed) {
                for (Consumer<ServerPlayer> h : HOOKS) {
                    try { h.accept(p); }
                    catch (RuntimeException e) {
                        LOG.error("Infinity Bound: a Hellfire return hook failed", e);
                    }
                }
            }
        }

        /** Clears everything the scene spawned and holds. */
        void clearScene() {
            // The garage is unbarred and tickets released first, then chapter state, then every
            // spawn.
            if (barred) Beats.barGarage(this, false);
            releaseTickets();
            Ch6.clear(this);
            Finale.clear(this);
            for (Entity e : extras) {
                if (e != null && !e.isRemoved()) {
                    // Riders are ejected and the entity dismounted before it is discarded, so
                    // nobody is left seated on a removed entity.
                    e.ejectPassengers();
                    e.stopRiding();
                    e.discard();
                }
            }
            extras.clear();
            for (List<Entity> l : List.of(semis, copters)) {
                for (Entity e : l) if (e != null && !e.isRemoved()) e.discard();
                l.clear();
            }
            for (Entity e : new Entity[] {bike, rig, shade, dad, luc}) {
                if (e != null && !e.isRemoved()) {
                    e.ejectPassengers();
                    e.stopRiding();
                    e.discard();
                }
            }
            // The fields are nulled, so reset's null check and the jump respawn see that nothing
            // is left.
            bike = null; rig = null; shade = null; dad = null; luc = null;
        }

        void discardAll() {
            clearScene();
        }

        // -- utils -----------------------------------------------

        static boolean wantsOff(ServerPlayer p) {
            // Either a held sneak key or the cutscene sneak tracker counts as wanting off.
            return p.isShiftKeyDown()
                    || CutsceneSkip.sneakHeld(p);
        }

        void hint(ServerPlayer p, String key) {
            // Keys in SILENT never reach the action bar.
            if (SILENT.contains(key)) return;
            if (p.connection != null) {
                p.connection.send(new ClientboundSetActionBarTextPacket(
                        Component.translatable(K + "hint." + key)
                                .withStyle(ChatFormatting.GOLD)));
            }
        }

        void particlesTo(ServerPlayer p, ParticleOptions type,
                         Vec3 at, int n, double dx, double dy, double dz) {
            // Sent to this player only, with the long-distance flag set so distant markers still
            // show.
            level.sendParticles(p, type, true, at.x, at.y, at.z, n, dx, dy, dz, 0.01);
        }

        void fireworks(int n) {
            // alternating sides of the arena
            fireworksAt(n, i -> {
                // Even rockets go on the -x side and odd ones on +x; x is 36 plus 3i mod 9 and z
                // is -40 plus 23i mod 100, so i = 0 to 3 give (-36, -40), (39, -17), (-42, 6),
                // (36, 29).
                double side = (i & 1) == 0 ? -1 : 1;
                return w(side * (36 + (i * 3) % 9),
                        ArenaPlan.stepY(6) + 1, -40 + (i * 23) % 100);
            });
        }

        /** Rockets at caller-chosen spots in this show's slot. */
        void fireworksAt(int n, IntFunction<Vec3> where) {
            // Each rocket has flight duration 1; every third is a large ball and the rest bursts,
            // colours rotate in pairs through the four-entry table, all have a trail, and even
            // ones twinkle.
            for (int i = 0; i < n; i++) {
                Vec3 at = where.apply(i);
                int[] colours = {0xFF3020, 0xFFB030, 0xFFFFFF, 0x30A0FF};
                ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
                rocket.set(DataComponents.FIREWORKS,
                        new Fireworks(1, List.of(
                                new FireworkExplosion(
                                        i % 3 == 0 ? FireworkExplosion.Shape.LARGE_BALL
                                                : FireworkExplosion.Shape.BURST,
                                        IntList.of(colours[i % 4], colours[(i + 1) % 4]),
                                        IntList.of(0xFFE080),
                                        true, i % 2 == 0))));
                FireworkRocketEntity fr = new FireworkRocketEntity(level, at.x, at.y, at.z, rocket);
                // Tagged like other spawns so a rocket saved to disk is dropped on reload.
                fr.addTag(TAG);
                level.addFreshEntity(fr);
            }
        }
    }

    /** Plays a sound to one player only. */
    static void playTo(ServerPlayer p, SoundEvent s,
                       float vol, float pitch) {
        // The sound is attached to the player entity and sent only on their connection, in the
        // ambient category, with a random seed from the player.
        if (p == null || s == null || p.connection == null) return;
        p.connection.send(new ClientboundSoundEntityPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s),
                SoundSource.AMBIENT, p, vol, pitch,
                p.getRandom().nextLong()));
    }

    static SceneCam.Key look(Vec3 cam, Vec3 at, int ticks) {
        // Yaw follows the game's convention, where atan2(dz, dx) minus 90 gives 0 for a look
        // toward +z; pitch is negative when the target is above the camera.
        Vec3 d = at.subtract(cam);
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180.0 / Math.PI)) - 90f;
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z) )
                * (180.0 / Math.PI));
        return new SceneCam.Key(cam, yaw, pitch, ticks);
    }
}
