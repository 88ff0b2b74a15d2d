/*
 * Runs Odin's Trial, a one-player arena fight in Asgard, and records its reward. begin() checks
 * the player and sets a lockout, then enter() builds the arena and stores a new Attempt in the
 * static current. onServerTick() advances that attempt every tick: bounds and rescue checks, crowd
 * ambience, then the intro, a stage opening, a running wave, the pause between stages, or the
 * post-win cube scene. fail() and leaveWon() end the attempt, clear current and sweep the arena.
 * Whether a player has won is held in several places at once: TrialData, chapter marks, an
 * advancement, a kept CLAIMED flag and a flag on the Tesseract item. won(), claimed() and forget()
 * read or clear all of them together.
 */
package com.melmelix.asgard.trial;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.mischief.MischiefScenes;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;
import com.melmelix.pointbreak.jotun.FrostHoundEntity;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.quest.FreeRoam;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.stones.StoneClaims;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.RealmGuard;
import com.melmelix.worthy.Gains;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Odin's Trial in Asgard: a four-stage arena fight, one player at a time,
 * whose reward is the Tesseract.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TrialOfTheRelic {

    /**
     * Key for every BossFights keep/get/end call, so all of them address the same fight entry.
     */
    public static final String FIGHT = "asgard_trial";
    static final String T = "trial.melmelix.";
    /**
     * The tick loop calls won(a, p) when a cleared stage number reaches this. tickEntrance sends
     * every stage after 3 to open4, so raising it also needs new openings.
     */
    public static final int STAGES = 4;
    /**
     * Put on the displayed cube entity so sweep() can find and discard it by tag, even without the
     * Attempt's reference.
     */
    static final String CUBE_TAG = "melmelix_trial_cube";

    private TrialOfTheRelic() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The one running attempt, shared by every static method and event handler; null when no
     * attempt is running. begin() refuses while another player's attempt is not over. fail(),
     * leaveWon(), onStopping() and onStopped() set it back to null.
     */
    private static Attempt current;

    /** Mark set once the player has spoken with Odin about the Trial. */
    static final String TALKED = "oj.odin";
    /** Mark set once the Trial is won. */
    static final String WON_MARK = "oj.won";
    /** Custom-data flag on the Tesseract handed out by the Trial. */
    static final String TRIAL_TAG = "melmelix_trial";
    /** Kept flag: this player already holds the Trials' Tesseract and is
     *  never given another one. */
    static final String CLAIMED = "melmelix_trial_claimed";
    /** One-shot mark: {@link #repair} runs its fix once per player. */
    static final String REPAIRED = "ojm.r207";

    /**
     * Tick of the pause between stages at which nextStage runs. The heal starts at tick 30 and
     * lasts 61 ticks, ending at 91, so it finishes well before 150.
     */
    static final int GAP = 150;

    /**
     * Opening lengths in ticks. INTRO_T ends the stage-0 intro. open1 and open2 call begun() at
     * OPEN1_T and OPEN2_T. open3 tears the roof for the first RIP_T ticks, and open4 runs
     * collapsePit for the first COLLAPSE_T ticks.
     */
    static final int INTRO_T = 285, OPEN1_T = 190, OPEN2_T = 160, RIP_T = 130, FUNNEL_T = 80;
    static final int RUMBLE_T = 60, COLLAPSE_T = 70;

    /**
     * tickWon starts the victory camera at VICTORY_CAM (190) and spawns the cube at CUBE_AT (200).
     */
    static final int CUBE_AT = 200, VICTORY_CAM = 190, HOME_AT = 100, AUTO_TAKE = 2400;

    /**
     * State of one run. t is a phase clock that each phase resets to 0. ambience counts every tick
     * without reset, and crowd moods expire against it. entrance, freeze and heal use -1 for idle;
     * otherwise they hold the next tick of the opening, the frost step and the heal.
     */
    private static final class Attempt {
        final UUID who;
        final ServerLevel level;
        int stage;
        int t;
        /**
         * waveOn: a stage's foes are spawned and being fought. won: all stages are cleared. over:
         * the attempt has ended and is ignored. roofOff and pitOpen persist once set and change
         * rescue radius and weather.
         */
        boolean waveOn, won, over, houndOut, roofOff, pitOpen;
        /**
         * UUIDs of this stage's enemies, cleared by nextStage. alive() looks each one up again
         * every tick.
         */
        final List<UUID> foes = new ArrayList<>();
        final List<UUID> crowd = new ArrayList<>();
        /**
         * boss is the stage 3 or 4 boss. hound is stage 2's late arrival, followed for the stuck
         * check.
         */
        UUID boss, hound;
        int houndStuck;
        /**
         * crowdMood is the current crowd mood. crowdUntil is the ambience tick after which
         * ambience() drops it back to 0.
         */
        int crowdMood, crowdUntil;
        int heal = -1;
        Entity cube;
        int entrance = -1;
        int freeze = -1;
        int ambience;
        /**
         * Wave progress bar, added only to this attempt's player. It is hidden during the intro
         * and pauses and shown by nextStage.
         */
        final ServerBossEvent bar = new TintedBossEvent(
                Component.translatable("boss.melmelix.trial_wave", 1),
                BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        int foesAtStart;
        /**
         * The player's position on the previous tick. A move of more than 8 blocks in one tick is
         * treated as a teleport, not a walk.
         */
        Vec3 last;
        /**
         * Ticks left before another rescue is allowed. rescue() sets it to 20 so the player can
         * land before being checked again.
         */
        int rescueCd;
        boolean taken;
        /**
         * Last seen position of the cube, where it is put back if it vanishes untaken.
         */
        Vec3 cubeAt;
        /**
         * Tesseract count in the inventory at the win. claimHeld() only credits a later rise above
         * it.
         */
        int heldAtWin;

        Attempt(ServerPlayer p, ServerLevel level) { this.who = p.getUUID(); this.level = level; }

        /**
         * Looks the player up by UUID each call, so a disconnect or relog gives null instead of a
         * stale object. Every caller treats null as the player having left.
         */
        ServerPlayer player() {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(who);
            return p == null || p.hasDisconnected() ? null : p;
        }
    }

    public static boolean askable(ServerPlayer p) {
        // The Trial is offered when story mode is off, or once chapter 4 is done.
        return StoryMode.off(p.server) || ChapterProgress.ch4Done(p);
    }

    public static boolean worthy(ServerPlayer p) {
        // Free roam skips the worthiness gate entirely.
        return FreeRoam.on(p.server) || Worthiness.atLeast(p, Gate.BIFROST);
    }

    public static Component unworthyLine(ServerPlayer p) {
        // Passes the player's current worthiness and the gate's requirement as the message
        // arguments.
        return Component.translatable(
                "dialogue.melmelix.odin.trial.unworthy", Worthiness.get(p), Gate.BIFROST.of(p));
    }

    public static boolean talked(ServerPlayer p) { return ChapterProgress.hasMark(p, TALKED); }

    public static void noteTalk(ServerPlayer p, boolean force) {
        // Without force, TALKED is recorded only in story mode and only once the Trial is askable.
        if (p == null || !(force || (StoryMode.on(p.server) && askable(p)))) return;
        // Quest progress is flagged only when setMark returns true.
        if (ChapterProgress.setMark(p, TALKED)) QuestProgress.dirty(p);
    }

    public static boolean won(ServerPlayer p) {
        if (p == null || p.server == null) return false;
        // The saved TrialData entry answers quickly. Otherwise any older sign of a win counts, and
        // a true answer is written back so later calls stop at the first check.
        TrialData d = TrialData.get(p.server);
        if (d.hasWon(p.getUUID())) return true;
        // claimed() may itself set the CLAIMED flag as a side effect of this check.
        boolean won = claimed(p) || ChapterProgress.hasMark(p, "oj.legacy")
                || hasAdvancement(p, "stone_space")
                || p.getInventory().hasAnyMatching(TrialOfTheRelic::trialTesseract);
        if (won) d.setWon(p.getUUID(), true);
        return won;
    }

    /** Ever held the Trials' Tesseract. Once true it is stored in the kept
     *  map so it stays true. */
    public static boolean claimed(ServerPlayer p) {
        if (p == null || p.server == null) return false;
        // Once the kept flag is set, no other source is consulted.
        if (TrialHomecoming.kept(p).getBoolean(CLAIMED)) return true;
        // Any of these sources makes the flag permanent. Only setClaimed(p, false), called from
        // forget(), removes it.
        boolean had = TrialData.get(p.server).hasWon(p.getUUID())
                || ChapterProgress.hasMark(p, WON_MARK)
                || p.getInventory().hasAnyMatching(TrialOfTheRelic::trialTesseract)
                // A Trial Tesseract stored in the ender chest counts too.
                || carries(p.getEnderChestInventory());
        if (had) setClaimed(p, true);
        return had;
    }

    private static boolean carries(Container c) {
        // Checks every slot, including empty ones, which never carry the tag.
        for (int i = 0; i < c.getContainerSize(); i++) if (trialTesseract(c.getItem(i))) return true;
        return false;
    }

    private static void setClaimed(ServerPlayer p, boolean on) {
        if (on) TrialHomecoming.kept(p).putBoolean(CLAIMED, true);
        else TrialHomecoming.kept(p).remove(CLAIMED);
    }

    private static boolean hasAdvancement(ServerPlayer p, String id) {
        // When OldUniverse says advancements do not count, this source is switched off and the
        // answer is false.
        if (!OldUniverse.advancementsCount(p)) return false;
        AdvancementHolder h = p.server.getAdvancements().get(MelmeLixMod.id(id));
        // An advancement id that is not loaded gives a null holder, read as not done.
        return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
    }

    /** A Tesseract carrying the Trial's flag. */
    public static boolean trialTesseract(ItemStack s) {
        // copyTag returns a copy, and getBoolean gives false when the key is missing, so a
        // Tesseract without custom data is not a Trial one.
        return s != null && s.is(ModItems.TESSERACT.get())
                && s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(TRIAL_TAG);
    }

    private static void tagTrial(ItemStack s, boolean on) {
        // Edits a copy of the custom data and writes it back with set; changing the copy alone
        // would not change the stack.
        CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (on) tag.putBoolean(TRIAL_TAG, true);
        else tag.remove(TRIAL_TAG);
        // When the tag ends up empty, the component is removed entirely, so an untagged Tesseract
        // carries no custom data at all.
        if (tag.isEmpty()) s.remove(DataComponents.CUSTOM_DATA);
        else s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Resets the player's Trial state so it can be taken again:
     *   - clears the win and the CLAIMED flag;
     *   - clears the won and legacy marks;
     *   - revokes the stone_space advancement;
     *   - drops the pending homecoming;
     *   - untags every Trial Tesseract in the inventory.
     *  Untagged Tesseracts are left alone. */
    public static void forget(ServerPlayer p) {
        // won() and claimed() each read the other's sources, so every one of them is cleared here.
        // Leaving any single source would mark the Trial as won again on the next call.
        TrialData.get(p.server).setWon(p.getUUID(), false);
        setClaimed(p, false);
        // won() also reads these marks, so they must go as well.
        ChapterProgress.clearMarks(p.server, p.getUUID(), WON_MARK);
        ChapterProgress.clearMarks(p.server, p.getUUID(), "oj.legacy");
        // The advancement goes too, because won() counts stone_space as a win.
        ModAdvancements.revoke(p, "stone_space");
        TrialHomecoming.clear(p);
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Untagging only strips the flag; the items stay with the player.
            if (trialTesseract(inv.getItem(i))) tagTrial(inv.getItem(i), false);
        }
        QuestProgress.dirty(p);
    }

    /** One-shot fix for players who talked to Odin and already hold an
     *  untagged Tesseract: those Tesseracts are tagged as the Trial's and the
     *  Trial is marked won. Nothing is taken away. */
    public static void repair(ServerPlayer p) {
        // Exits quietly on a null player, for callers without one.
        if (p == null) return;
        // Pick up the claimed flag before the one-shot mark is checked.
        claimed(p);
        // The REPAIRED mark is set before any work, so the fix runs at most once per player even
        // if it finds nothing to do.
        if (ChapterProgress.hasMark(p, REPAIRED)) return;
        ChapterProgress.setMark(p, REPAIRED);

        // won(p) may itself write the win to TrialData here.
        if (won(p)) {                       // already won: nothing to fix
        } else if (talked(p)) {
            boolean held = false;
            // Both the inventory and the ender chest are searched.
            for (Container c : new Container[]{
                    p.getInventory(), p.getEnderChestInventory()}) {
                for (int i = 0; i < c.getContainerSize(); i++) {
                    ItemStack s = c.getItem(i);
                    // Every matching stack is tagged, not just the first. Tesseracts that
                    // OldUniverse recognises are left untouched.
                    if (s.is(ModItems.TESSERACT.get()) && !OldUniverse.is(s)) {
                        tagTrial(s, true);
                        held = true;
                    }
                }
            }
            // The win is recorded only when at least one Tesseract was tagged.
            if (held) {
                setClaimed(p, true);
                markWon(p);
                LOGGER.info("Infinity Bound: {} already holds the Trials' Tesseract: the Trials marked won",
                        p.getGameProfile().getName());
            }
        }
        // Quest progress is flagged in every branch, including when nothing was changed.
        QuestProgress.dirty(p);
    }

    /** Records the win: saved data, marks, advancement, stone claim and the
     *  gathered-stones bit. */
    private static void markWon(ServerPlayer p) {
        // Writes the win to every place that won() and claimed() read, plus the stone claim.
        TrialData.get(p.server).setWon(p.getUUID(), true);
        ChapterProgress.setMark(p, WON_MARK);
        ChapterProgress.setMark(p, TALKED);
        ModAdvancements.award(p, "stone_space");
        StoneClaims.record(p, Milestones.Artifact.TESSERACT);
        // Bit 0 of STONES_GATHERED stands for the Tesseract. It is set only when clear; for
        // example, got 6 becomes 7, while got 7 is left as is.
        int got = p.getData(ModAttachments.STONES_GATHERED.get());
        if ((got & 1) == 0) p.setData(ModAttachments.STONES_GATHERED.get(), got | 1);
        QuestProgress.dirty(p);
    }

    /** Shown to a player who has already won the Trial. */
    public static Component declined(ServerPlayer p) {
        // Showing the title card is a side effect of building the dialogue line; it stays on
        // screen for 80 ticks.
        TitleCard.show(p,
                Component.translatable("title.melmelix.trial.already"),
                Component.translatable("title.melmelix.trial.already.sub"),
                80);
        return Component.translatable(
                "dialogue.melmelix.odin.trial.won_decline");
    }

    public static int lockedMinutes(ServerPlayer p) {
        // Milliseconds left on this player's lockout, from TrialData.
        long ms = TrialData.get(p.server).lockLeft(p.getUUID());
        // Rounds up to whole minutes, with a minimum of 1 while any time remains. For example,
        // 61_000 ms gives (61_000 + 59_999) / 60_000 = 2; 1 ms gives 1; 0 or less gives 0.
        return ms <= 0 ? 0 : (int) Math.max(1, (ms + 59_999) / 60_000);
    }

    /**
     * Both report the arena state only while an attempt is running; after it ends they return
     * false.
     */
    static boolean roofOpened() { return current != null && !current.over && current.roofOff; }
    static boolean pitOpened() { return current != null && !current.over && current.pitOpen; }

    public static boolean busy(ServerPlayer p) {
        // True when the arena is held by a different player, which blocks their begin().
        return current != null && !current.over && !current.who.equals(p.getUUID());
    }

    public static boolean inTrial(ServerPlayer p) {
        return current != null && !current.over && current.who.equals(p.getUUID());
    }

    /**
     * Public entry point; always uses the full set of checks.
     */
    public static boolean begin(ServerPlayer p) { return begin(p, false); }

    static boolean begin(ServerPlayer p, boolean force) {
        // Even a forced start refuses while the arena is held by anyone, the caller included.
        if (p == null || busy(p) || inTrial(p)) return false;
        // A forced start skips the lockout, won, worthiness, owed-homecoming and site-open checks.
        if (!force && (lockedMinutes(p) > 0 || won(p) || !worthy(p)
                || TrialHomecoming.owed(p)
                || !StoneClaims.siteOpen(p.server, Milestones.Artifact.TESSERACT))) return false;
        ServerLevel asgard = p.server.getLevel(BifrostAbility.ASGARD);
        if (asgard == null) return false;
        // The lockout starts before the fade, so it is already in place if the player leaves
        // during it.
        TrialData.get(p.server).lock(p.getUUID());
        // Returns true once the fade is scheduled; enter() runs later as its callback.
        Fade.fade(List.of(p), 25, 30, 30, 0xCFEFFF, () -> enter(p, asgard));
        return true;
    }

    private static void enter(ServerPlayer p, ServerLevel asgard) {
        // Nothing happens if the player disconnected during the fade.
        if (p.hasDisconnected()) return;
        // Leftovers from an earlier run are cleared before the arena is ensured and the player is
        // placed.
        sweep(asgard);
        TrialArena.ensure(asgard);
        Vec3 c = TrialArena.centre();
        put(p, asgard, c, 180f);
        Attempt a = new Attempt(p, asgard);
        // current is set only now, after the teleport. From this tick on, onServerTick drives the
        // attempt.
        current = a;
        a.bar.addPlayer(p);
        // The bar stays hidden through the intro, until nextStage shows it.
        a.bar.setVisible(false);
        // Radius 34 around the centre, within heights 36 to 116. onServerTick renews this every
        // tick until the win.
        BossFights.keep(FIGHT, asgard, c, 34).height(36, 116);
        TitleCard.show(p, Component.translatable("title.melmelix.trial"),
                Component.translatable("title.melmelix.trial.sub"), 120);
        asgard.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.NEUTRAL, 2.0f, 0.6f);
        spectators(a);
    }

    /** Clears every Trial entity from the arena and puts the arena back. */
    private static void sweep(ServerLevel level) {
        // The search box is raised and lowered by 30 blocks so flying foes above the arena are
        // caught too. Matching is by entity class and by the cube tag.
        for (Entity e : level.getEntities(null, TrialArena.box().inflate(0, 30, 0))) {
            if (e instanceof SpiritPegasusEntity || e instanceof CerberusEntity
                    || e instanceof TrialWarriorEntity || e instanceof FrostGiantEntity
                    || e instanceof FrostHoundEntity || e instanceof TrialSpectatorEntity
                    || e.getTags().contains(CUBE_TAG)) e.discard();
        }
        // Puts the terrain back, then calls bars() for both gates.
        TrialArena.restore();
        TrialArena.bars(level, true, true);
        TrialArena.bars(level, false, true);
        // Back to 28 blocks; collapsePit shrinks it to 17 when the pit opens.
        TrialZones.ZONE_R = 28;
    }

    private static void put(ServerPlayer p, ServerLevel level, Vec3 at, float yaw) {
        // The teleport runs inside RealmGuard.authorized().
        RealmGuard.authorized(() -> p.teleportTo(level, at.x, at.y, at.z, yaw, 0));
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server send the zeroed velocity to the client, so the player does
        // not keep the old momentum.
        p.hurtMarked = true;
    }

    /** Three tiers of spectators around the arena. */
    private static void spectators(Attempt a) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();
        // A running count across all tiers; n % 3 cycles through three spectator variants.
        int n = 0;
        for (int tier : new int[]{2, 5, 7}) {
            // Tiers 2, 5 and 7 give radii 38.5, 44.5 and 48.5 and heights 54, 57 and 60, with 20,
            // 24 and 16 seats.
            double r = 33 + 2 * tier + 1.5;
            int y = 51 + tier + 1;
            int count = tier == 2 ? 20 : tier == 5 ? 24 : 16;
            for (int i = 0; i < count; i++) {
                // tier * 0.37 shifts each tier's starting angle so the rows are staggered.
                double ang = (i + tier * 0.37) * Math.PI * 2 / count;
                // With x = cos and z = sin, seats within about 7 degrees of the z axis are
                // skipped, on both sides of the arena.
                if (Math.abs(Math.cos(ang)) < 0.12) continue;   // leave the avenue alone
                Vec3 at = new Vec3(c.x + Math.cos(ang) * r, y, c.z + Math.sin(ang) * r);
                // A yaw of angle + 90 degrees turns each spectator toward the centre.
                float yaw = (float) (Math.toDegrees(ang) + 90);
                TrialSpectatorEntity s = TrialSpectatorEntity.create(level, at, yaw, n % 3);
                level.addFreshEntity(s);
                a.crowd.add(s.getUUID());
                n++;
            }
        }
    }

    private static void cheer(Attempt a) {
        // Spectators that are not loaded, or have been removed, are skipped because the lookup
        // does not find them.
        for (UUID id : a.crowd) {
            if (a.level.getEntity(id) instanceof TrialSpectatorEntity s) s.cheer();
        }
        Vec3 c = TrialArena.centre();
        a.level.playSound(null, c.x, c.y + 10, c.z, SoundEvents.RAID_HORN.value(),
                SoundSource.NEUTRAL, 2.5f, 1.1f);
        a.level.playSound(null, c.x, c.y + 10, c.z, SoundEvents.PLAYER_LEVELUP,
                SoundSource.NEUTRAL, 1.0f, 0.7f);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Attempt a = current;
        if (a == null || a.over) return;
        ServerPlayer p = a.player();
        // With no player, leaveWon is given null, so no Tesseract is awarded; before the win, a
        // missing player forfeits the fight.
        if (p == null) { if (a.won) leaveWon(a, null); else fail(a, "left"); return; }
        // A player who changed dimension has left the arena.
        if (p.level() != a.level) {
            if (a.won) leaveWon(a, p); else fail(a, "left");
            return;
        }
        // After the win, a player outside the arena's near area, or one who jumped more than 8
        // blocks while outside its inside area (a teleport), ends the attempt. leaveWon then
        // awards the cube if it was not yet taken.
        if (a.won) {
            Vec3 at = p.position();
            double jump = a.last == null ? 0 : at.distanceTo(a.last);
            if (!TrialArena.near(at) || (!TrialArena.inside(at) && jump > 8)) {
                leaveWon(a, p);
                return;
            }
        }

        // Bounds: leaving the arena during the fight forfeits it; falling out
        // of the arena, below the floor or into lava is caught by a rescue.
        if (!p.isSpectator()) {
            Vec3 at = p.position();
            double jump = a.last == null ? 0 : at.distanceTo(a.last);

            // During the fight, being outside the near area after a jump, or on a tick with no
            // previous position, forfeits. Walking out a block at a time does not forfeit here;
            // the rescue below brings the player back instead.
            if (!a.won && !TrialArena.near(at) && (jump > 8 || a.last == null)) {
                fail(a, "left");
                return;
            }
            // && binds tighter than ||, so a rescue happens when the player is outside the inside
            // area before the win, or is inside it but below y 45.5 or in lava at any time.
            if (a.rescueCd > 0) { a.rescueCd--; }
            else if (!TrialArena.inside(at) && !a.won || TrialArena.inside(at) && (at.y < 45.5 || p.isInLava())) {
                rescue(a, p);
            }
        }
        // Updated after the checks, so the next tick's jump covers exactly one tick of movement.
        a.last = p.position();
        // The fight area is refreshed only before the win; won(a, p) ends the fight.
        if (!a.won) {
            BossFights.keep(FIGHT, a.level, TrialArena.centre(), 34)
                    .height(36, 116);
        }
        // The clock advances before dispatch, so a phase that was reset to 0 sees t = 1 on its
        // first tick.
        a.t++;
        ambience(a, p);

        // Once won, only the cube scene runs; waves and pauses stop for good.
        if (a.won) { tickWon(a, p); return; }

        // An opening blocks everything below it until begun() sets entrance back to -1.
        if (a.entrance >= 0) { tickEntrance(a, p); return; }

        if (a.waveOn) {
            // tickStage runs before the count, so in stage 2 a wave with no giants left spawns the
            // hound before alive == 0 could end it.
            tickStage(a, p);
            int alive = alive(a);
            // Progress is alive / foesAtStart, capped at 1. For example, 3 of 7 giants alive shows
            // 0.43; after the hound adds 2 to the base, 4 of 9 alive shows 0.44.
            a.bar.setProgress(a.foesAtStart <= 0 ? 0
                    : Math.min(1f, (float) alive / a.foesAtStart));
            // Stage 2's hound joins mid-fight; that stage only ends once it
            // has come out too.
            if (alive == 0 && (a.stage != 2 || a.houndOut)) {
                // The pause starts at t = 0, with the bar hidden.
                a.waveOn = false; a.t = 0; a.bar.setVisible(false);
                cheer(a);
                mood(a, 2, 70);
                // The last of STAGES; clearing it wins the Trial instead of starting a pause.
                if (a.stage >= STAGES) won(a, p);
                else {
                    MischiefScenes.comms(p, "odin", "trial.stage" + a.stage + "_down", 90);
                    stageDown(a);
                }
            }
            return;
        }

        // Intro schedule: camera at tick 5, Odin's lines at 30 and 140, and stage 1 at INTRO_T
        // (285).
        if (a.stage == 0) {
            if (a.t == 5) intro(a, p);
            else if (a.t == 30) MischiefScenes.comms(p, "odin", "trial.intro1", 110);
            else if (a.t == 140) MischiefScenes.comms(p, "odin", "trial.intro2", 110);
            else if (a.t == INTRO_T) nextStage(a, p);
            return;
        }

        // The pause between stages: a heal runs, then the next stage starts.
        if (a.t == 30) { a.heal = 0; mood(a, 4, 80);
            MischiefScenes.comms(p, "odin", "trial.heal" + (a.stage % 2 + 1), 80); }
        if (a.heal >= 0) {
            TrialScenes.heal(a.level, p, a.heal);
            // The heal counter runs from 0 to 60, which is 61 ticks, then goes idle again.
            if (++a.heal > 60) a.heal = -1;
        }
        // Only reached when no wave, opening or win is running, so this is the pause between
        // stages.
        if (a.t == GAP) nextStage(a, p);
    }

    // rescue

    /**
     * Puts a player who fell out back on the arena floor, pulled in toward
     * the centre no further than needed, with a small fall damage that never
     * kills.
     */
    private static void rescue(Attempt a, ServerPlayer p) {
        // The player keeps their bearing from the centre but is placed at most keep blocks out: 25
        // normally, 14 once the pit is open.
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();
        double dx = p.getX() - c.x, dz = p.getZ() - c.z;
        double d = Math.hypot(dx, dz);
        double keep = a.pitOpen ? 14.0 : 25.0;
        // Scale factor for the offset. For example, a player 40 blocks out with the pit closed
        // gets k = 25/40 = 0.625 and lands 25 blocks out; one 10 blocks out gets k = 1 and stays
        // at 10. Below 0.001 blocks, k is 0, which avoids dividing by almost nothing and gives the
        // centre.
        double k = d < 0.001 ? 0 : Math.min(d, keep) / d;
        Vec3 to = safeFloor(level, new Vec3(c.x + dx * k, c.y, c.z + dz * k));

        put(p, level, to, p.getYRot());
        // Fire is cleared and 60 ticks of hidden fire resistance added, so a player pulled out of
        // lava is not burned on landing.
        p.clearFire();
        p.setRemainingFireTicks(0);
        p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, false));
        // For example, health 3 gives 2 damage, and health 1 gives 0, which skips the hurt.
        float hurt = Math.min(4f, p.getHealth() - 1f);          // a hard landing, never a death
        if (hurt > 0) p.hurt(p.damageSources().generic(), hurt);
        // The cooldown and the new last position stop the next tick from treating the rescue
        // teleport as leaving, or from rescuing again at once.
        a.rescueCd = 20;
        a.last = to;
        level.sendParticles(ParticleTypes.END_ROD, to.x, to.y + 1, to.z, 30, 0.4, 1, 0.4, 0.05);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.NEUTRAL, 1.5f, 1.3f);
        p.displayClientMessage(Component.translatable("trial.melmelix.rescued")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Tries the target, then a point 30 percent closer to the centre, then the centre itself.
     */
    private static Vec3 safeFloor(ServerLevel level, Vec3 at) {
        Vec3 c = TrialArena.centre();
        for (Vec3 v : new Vec3[]{ at, at.add((c.x - at.x) * 0.3, 0, (c.z - at.z) * 0.3), c }) {
            // Each candidate is tested at a fixed foot height of y 47.
            BlockPos feet = BlockPos.containing(v.x, 47.0, v.z);
            // A candidate is accepted when the block below the feet has collision, the feet and
            // head blocks have none, and there is no fluid at the feet.
            if (!level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                    && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                    && level.getFluidState(feet).isEmpty()) {
                return new Vec3(v.x, 47.0, v.z);
            }
        }
        // If every candidate fails, the centre is returned without the test.
        return c;
    }

    // stage intros

    private static void intro(Attempt a, ServerPlayer p) {
        Vec3 c = TrialArena.centre();
        Vec3 o = TrialArena.oculus();
        // A four-shot camera flight over the arena, ending close to the floor at the centre.
        TrialScenes.fly(p, 70,
                TrialScenes.look(c.add(0, 34, 44), c.add(0, 4, 0), 1),
                TrialScenes.look(c.add(-30, 26, 30), c.add(0, 6, -10), 70),
                TrialScenes.look(c.add(-34, 12, -8), o.add(0, -8, 0), 70),
                TrialScenes.look(c.add(-10, 5, -16), c.add(0, 1.5, 0), 60));
        TrialScenes.weather(p, 1, 5);
        TrialScenes.sting(p, JotunRegistry.STING_ARRIVE.get(), 0.7f);
    }

    private static int alive(Attempt a) {
        int n = 0;
        // A foe counts as down if its entity is not found (not loaded or removed), is not living,
        // or is dead.
        for (UUID id : a.foes) if (a.level.getEntity(id) instanceof LivingEntity l && l.isAlive()) n++;
        return n;
    }

    // Sets the crowd's mood for a number of ambience ticks.
    private static void mood(Attempt a, int mood, int ticks) {
        // The expiry is measured on the ambience counter, which never resets, so a mood outlasts
        // changes to the phase clock t.
        a.crowdMood = mood;
        a.crowdUntil = a.ambience + ticks;
        // The crowd is told the new mood at once; ambience() calls this with 0, 0 to return them
        // to idle.
        TrialScenes.crowd(a.level, a.crowd, mood);
    }

    private static void stageDown(Attempt a) {
        ServerLevel level = a.level;

        // Calls bars() for both gates after every stage.
        TrialArena.bars(level, true, true);
        TrialArena.bars(level, false, true);

        // After stage 2, frost growth stops, the arena is restored, the bars are set again and the
        // client storm is switched off. After stage 1, only the storm is turned off. After stage 3
        // nothing is undone, so roofOff stays set.
        if (a.stage == 2) {
            a.freeze = -1;
            TrialArena.restore();
            TrialArena.bars(level, false, true);
            TrialNetwork.send(a.player(), new TrialNetwork.Storm(false, 0, 0, 0, 0, 0, 0));
        } else if (a.stage == 1) {
            TrialNetwork.send(a.player(), new TrialNetwork.Storm(false, 0, 0, 0, 0, 0, 0));
        }
    }

    private static void nextStage(Attempt a, ServerPlayer p) {
        a.stage++;
        a.t = 0;
        // A heal still running is cut off when the next stage starts.
        a.heal = -1;
        // The previous stage's foe list is dropped; alive() and the bar count only the new stage's
        // foes.
        a.foes.clear();
        a.bar.setName(Component.translatable("boss.melmelix.trial_wave", a.stage));
        a.bar.setVisible(true);
        a.bar.setProgress(1f);
        TitleCard.show(p,
                Component.translatable("title.melmelix.trial.stage", a.stage),
                Component.translatable("title.melmelix.trial.stage" + a.stage), 100);
        MischiefScenes.comms(p, "odin", "trial.stage" + a.stage, 110);
        // Stage 2 arms the frost growth and resets the hound flags so the hound can break in
        // again.
        if (a.stage == 2) {
            a.freeze = 0;
            a.houndOut = false;
            a.houndStuck = 0;
        }
        // The opening starts on the next tick; tickEntrance counts it on its own clock, separate
        // from t.
        a.entrance = 0;
    }

    /** The frost hound breaks in through the south gate. */
    private static void houndBreach(Attempt a, ServerPlayer p) {
        ServerLevel level = a.level;
        Vec3 g = TrialArena.gate(false);

        // The south gate bursts open in frost before the hound is spawned there.
        TrialScenes.gateBurst(level, p, false, true);
        TrialFrostHoundEntity hound = TrialFrostHoundEntity.create(level, g, 180);
        level.addFreshEntity(hound);
        // While emerging, the hound is left out of the stuck-outside check in tickStage.
        hound.emerge();
        a.foes.add(hound.getUUID());
        a.hound = hound.getUUID();
        BossFights.Fight f = BossFights.get(FIGHT);
        // The hound becomes the fight's boss.
        if (f != null) f.boss(hound);
        // Adds two to the bar's base, so the progress fraction is measured against it from here
        // on.
        a.foesAtStart += 2;
        MischiefScenes.comms(p, "odin", "trial.stage2_hound", 90);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.PACKED_ICE.defaultBlockState()), g.x, g.y + 2, g.z, 200, 3.5, 3.5, 3.5, 0.25);
        level.sendParticles(ParticleTypes.SNOWFLAKE, g.x, g.y + 3, g.z, 120, 4, 3, 4, 0.15);
        level.playSound(null, g.x, g.y, g.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4, 0.5f);
        level.playSound(null, g.x, g.y, g.z, JotunRegistry.ICE_CRACK.get(),
                SoundSource.HOSTILE, 4.0f, 0.7f);
        ScreenFx.shake(p, 30, 1.0f);
        ScreenFx.flash(p, 0xB8E8FF, 5);
        TrialScenes.sting(p, JotunRegistry.STING_BEAST.get(), 0.8f);
        mood(a, 2, 80);
    }

    private static void tickStage(Attempt a, ServerPlayer p) {
        ServerLevel level = a.level;
        if (a.stage == 1) {
            // Stage 1 renews the weather every 20 ticks and keeps gate fog going for the first 50
            // ticks.
            if (a.t % 20 == 0) TrialScenes.weather(p, 1, 5);
            if (a.t < 50 && a.t % 2 == 0) {
                TrialScenes.fog(level, true, false);
                TrialScenes.fog(level, false, false);
            }
        } else if (a.stage == 2) {
            // Frost keeps growing by one step every 8 ticks until step 60. open2 has usually
            // reached 60 by the time the wave starts.
            if (a.freeze >= 0 && a.t % 8 == 0 && a.freeze < 60) {
                a.freeze++;
                TrialArena.freezeOver(level, a.freeze);
            }
            if (a.t % 20 == 0) TrialScenes.weather(p, 2, 2);
            // The hound joins once half the giants are down.
            if (!a.houndOut && alive(a) <= a.foesAtStart / 2) {
                a.houndOut = true;
                houndBreach(a, p);
            }
            if (a.houndOut && level.getEntity(
                    a.hound == null ? new UUID(0, 0) : a.hound) instanceof TrialFrostHoundEntity h
                    && h.isAlive() && !h.emerging()) {

                // A hound stuck outside the ring for two seconds is put back
                // at the south gate.
                boolean out = Math.hypot(h.getX() - 0.5, h.getZ() - 330.5) > 28.5;
                a.houndStuck = out ? a.houndStuck + 1 : 0;
                // More than 40 ticks in a row outside sends the hound to the south gate, and its
                // path is cleared.
                if (a.houndStuck > 40) {
                    a.houndStuck = 0;
                    Vec3 g = TrialArena.gate(false);
                    h.teleportTo(g.x, g.y, g.z);
                    h.getNavigation().stop();
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.PACKED_ICE.defaultBlockState()), g.x, g.y + 2, g.z, 80, 2, 2, 2, 0.2);
                    level.playSound(null, g.x, g.y, g.z, SoundEvents.GLASS_BREAK,
                            SoundSource.HOSTILE, 3, 0.6f);
                }
            }
        } else if (a.stage == 4) {
            // Stage 4 sets off a geyser every 90 ticks, at a random index from 0 to 5 with
            // strength 9 to 15.
            if (a.t % 90 == 45)
                TrialScenes.geyser(level, p, level.random.nextInt(6), 9 + level.random.nextFloat() * 6);
        }
    }

    // stage openings

    /** Runs one tick of the current stage's opening scene. */
    private static void tickEntrance(Attempt a, ServerPlayer p) {
        // Post-increment, so each opening sees t = 0 on its first call.
        int t = a.entrance++;
        switch (a.stage) {
            case 1 -> open1(a, p, t);
            case 2 -> open2(a, p, t);
            case 3 -> open3(a, p, t);
            // Stage 4, and any stage after it, uses open4.
            default -> open4(a, p, t);
        }
    }

    private static void begun(Attempt a) {
        a.entrance = -1;
        a.t = 0;
        // The bar's base is the number of foes spawned by the opening.
        a.foesAtStart = a.foes.size();
        // t is reset here, so tickStage's timings start fresh when the wave begins.
        a.waveOn = true;
    }

    private static void open1(Attempt a, ServerPlayer p, int t) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();
        Vec3 n = TrialArena.gate(true);
        Vec3 s = TrialArena.gate(false);

        // The first tick starts the camera flight, blows the horn at the north gate and stirs the
        // crowd.
        if (t == 0) {
            Vec3 hub = c.add(0, 7, 0);
            // The camera turns around the pillars, then ends on the north gate.
            TrialScenes.fly(p, 40,
                    TrialScenes.look(hub, TrialArena.pillar(10).add(0, 14, 0), 20),
                    TrialScenes.look(hub.add(0.3, 0, 0), TrialArena.pillar(1).add(0, 14, 0), 25),
                    TrialScenes.look(hub.add(0.3, 0.2, 0.3), TrialArena.pillar(4).add(0, 14, 0), 25),
                    TrialScenes.look(hub.add(0, 0.2, 0.3), TrialArena.pillar(7).add(0, 14, 0), 25),
                    TrialScenes.look(hub.add(0, 0, -2), TrialArena.pillar(9).add(0, 12, 0), 20),
                    TrialScenes.look(c.add(0, 5, -6), n.add(0, 4, -4), 30));
            level.playSound(null, n.x, n.y + 6, n.z, SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 4.0f, 0.8f);
            mood(a, 3, 110);
        }
        // The pillars light one after another.
        if (t >= 10 && t < 106 && (t - 10) % 8 == 0)
            TrialScenes.ignite(level, p, (10 + (t - 10) / 8) % 12);
        // The weather is renewed every 20 ticks during the opening.
        if (t % 20 == 15) TrialScenes.weather(p, 1, 5);
        // At tick 60 the banners are raised and a horn sounds.
        if (t == 60) {
            TrialArena.banners(level, true);
            level.playSound(null, c.x, c.y + 8, c.z, SoundEvents.RAID_HORN.value(),
                    SoundSource.NEUTRAL, 2.5f, 1.0f);
        }
        // At tick 110 both gates burst open and fog starts, repeating every second tick until the
        // wave begins.
        if (t == 110) {
            TrialScenes.gateBurst(level, p, true, false);
            TrialScenes.gateBurst(level, p, false, false);
            ScreenFx.shake(p, 16, 0.5f);
            mood(a, 2, 120);
            TrialScenes.roar(level, 2.5f);
        }
        if (t >= 110 && t % 2 == 0) {
            TrialScenes.fog(level, true, false);
            TrialScenes.fog(level, false, false);
        }
        // At tick 125 seven warriors spawn; they become foesAtStart at begun().
        if (t == 125) {
            BossFights.Fight f = BossFights.get(FIGHT);
            // North gate: shields in front, spears behind.
            warrior(a, f, TrialWarriorEntity.Kind.SHIELD, n.add(-3, 0, 1));
            warrior(a, f, TrialWarriorEntity.Kind.SHIELD, n.add(0, 0, 1));
            warrior(a, f, TrialWarriorEntity.Kind.SHIELD, n.add(3, 0, 1));
            warrior(a, f, TrialWarriorEntity.Kind.SPEAR, n.add(-2, 0, -3));
            warrior(a, f, TrialWarriorEntity.Kind.SPEAR, n.add(2, 0, -3));

            // South gate: a berserker; the valkyrie comes in above the floor.
            warrior(a, f, TrialWarriorEntity.Kind.BERSERKER, s);
            warrior(a, f, TrialWarriorEntity.Kind.VALKYRIE, c.add(8, 9, 0));
            level.playSound(null, n.x, n.y, n.z, SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 3.0f, 0.7f);
        }
        // The >= test ends the opening once its length is reached, even if a tick was skipped.
        if (t >= OPEN1_T) begun(a);
    }

    private static void open2(Attempt a, ServerPlayer p, int t) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();
        Vec3 n = TrialArena.gate(true);
        Vec3 s = TrialArena.gate(false);

        // The first tick starts the camera flight, the wind sound and the crowd mood.
        if (t == 0) {
            TrialScenes.fly(p, 40,
                    TrialScenes.look(c.add(0, 12, 24), n.add(0, 3, 0), 40),
                    TrialScenes.look(c.add(-20, 5, 2), n.add(0, 2, 0), 50),
                    TrialScenes.look(c.add(10, 3, -14), c.add(0, 1, 0), 40));
            level.playSound(null, c.x, c.y + 10, c.z, JotunRegistry.WIND.get(),
                    SoundSource.WEATHER, 2.0f, 0.9f);
            mood(a, 3, 120);
        }
        // The braziers turn blue one at a time.
        if (t < 48 && t % 4 == 0) TrialArena.brazierBlue(level, t / 4, true);

        // Both gates burst open in frost.
        if (t == 36) {
            TrialScenes.gateBurst(level, p, true, true);
            TrialScenes.gateBurst(level, p, false, true);
            TrialScenes.fx(p, 2, n, 64, 1.0f, 0.0f, 0xBEEBFF);
            TrialScenes.fx(p, 2, s, 64, 1.0f, 0.0f, 0xBEEBFF);
            ScreenFx.shake(p, 20, 0.5f);
            ScreenFx.flash(p, 0xC8F0FF, 4);
            TrialScenes.weather(p, 2, 2);
        }

        // Ticks 36 to 95 give 60 frost steps, so growth starting from 0 ends at exactly 60.
        if (t >= 36 && t < 96 && a.freeze < 60) {
            a.freeze++;
            TrialArena.freezeOver(level, a.freeze);
            TrialScenes.frostFront(level, a.freeze);
        }
        if (t >= 36 && t % 20 == 16) TrialScenes.weather(p, 2, 2);
        if (t >= 36 && t % 2 == 0) {
            TrialScenes.fog(level, true, true);
            TrialScenes.fog(level, false, true);
        }
        // At tick 110 seven giants spawn, four at the north gate and three at the south.
        if (t == 110) {
            BossFights.Fight f = BossFights.get(FIGHT);
            giant(a, f, FrostGiantEntity.Kind.CHAMPION, n);
            giant(a, f, FrostGiantEntity.Kind.BRUTE, n.add(-3, 0, -2));
            giant(a, f, FrostGiantEntity.Kind.BRUTE, n.add(3, 0, -2));
            giant(a, f, FrostGiantEntity.Kind.SPEAR, n.add(0, 0, -5));
            giant(a, f, FrostGiantEntity.Kind.CHAMPION, s);
            giant(a, f, FrostGiantEntity.Kind.SPEAR, s.add(0, 0, 5));
            giant(a, f, FrostGiantEntity.Kind.BRUTE, s.add(3, 0, 2));
            level.playSound(null, n.x, n.y + 3, n.z, JotunRegistry.ROAR.get(),
                    SoundSource.HOSTILE, 4.0f, 0.8f);
            level.playSound(null, s.x, s.y + 3, s.z, JotunRegistry.ROAR.get(),
                    SoundSource.HOSTILE, 4.0f, 0.7f);
            ScreenFx.shake(p, 14, 0.4f);
            mood(a, 2, 90);
            TrialScenes.roar(level, 2.2f);
        }
        // The >= test ends the opening once OPEN2_T is reached.
        if (t >= OPEN2_T) begun(a);
    }

    private static void open3(Attempt a, ServerPlayer p, int t) {
        ServerLevel level = a.level;
        BossFights.Fight f = BossFights.get(FIGHT);
        Vec3 c = TrialArena.centre();
        Vec3 o = TrialArena.oculus();

        // The first tick starts a camera flight around the oculus and a long crowd mood.
        if (t == 0) {
            TrialScenes.fly(p, 40,
                    TrialScenes.look(c.add(5, 2.5, 7), o, 30),
                    TrialScenes.look(c.add(26, 16, 30), o.add(0, 2, 0), 70),
                    TrialScenes.look(c.add(-24, 10, 18), o.add(0, -6, 0), 60),
                    TrialScenes.look(c.add(-10, 4, -12), o.add(0, -12, 0), 40));
            mood(a, 3, 220);
        }

        // For the first RIP_T ticks, ripRoof runs instead of the funnel.
        if (t < RIP_T) {
            ripRoof(a, p, t);
            return;
        }

        // ft is the funnel's own clock, counted from the end of the roof tearing.
        int ft = t - RIP_T;
        if (ft % 20 == 0) TrialScenes.weather(p, 1, 3);

        if (ft == 0) level.playSound(null, o.x, o.y, o.z, SoundEvents.ELYTRA_FLYING,
                SoundSource.WEATHER, 4.0f, 0.4f);
        if (ft == 30 || ft == 55) {
            level.playSound(null, o.x, o.y, o.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 4.0f, 0.6f);
            ScreenFx.flash(p, 0xC8D8FF, 4);
        }

        // A funnel of wind spiralling down from the oculus, growing longer.
        double len = 12 + ft * 0.35;
        for (int i = 0; i < 10; i++) {
            // k cycles from 0 to 24 along the funnel; the radius runs from 1.5 to 13.5 and y drops
            // by up to len below o.y + 6.
            double k = (ft * 0.5 + i * 2.1) % 24;
            double ang = k * 0.9 + ft * 0.25;
            double r = 1.5 + k * 0.5;
            double y = o.y + 6 - k * (len / 24);
            level.sendParticles(ParticleTypes.CLOUD,
                    o.x + Math.cos(ang) * r, y, o.z + Math.sin(ang) * r,
                    0, -Math.sin(ang) * 0.3, -0.15, Math.cos(ang) * 0.3, 1);
            if (i % 3 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    o.x + Math.cos(ang) * r, y, o.z + Math.sin(ang) * r, 1, 0.3, 0.3, 0.3, 0.05);
        }

        // At ft 80 (tick 210) the pegasus spawns, and begun() ends the opening on the same tick.
        if (ft >= 80) {
            // The pegasus arrives with a lightning strike.
            Vec3 at = new Vec3(o.x, 78.0, o.z);
            // The lightning bolt strikes the centre as a visual effect only.
            bolt(level, c);
            SpiritPegasusEntity peg = SpiritPegasusEntity.create(level, c, c.y, at, 180);
            level.addFreshEntity(peg);
            // The pegasus is both the only foe and the boss, so the wave ends when it dies.
            a.foes.add(peg.getUUID());
            a.boss = peg.getUUID();
            if (f != null) f.boss(peg);
            ScreenFx.flash(p, 0xFFFFFF, 12);
            ScreenFx.shake(p, 24, 0.7f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, 5.0f, 0.8f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.HORSE_ANGRY,
                    SoundSource.HOSTILE, 5.0f, 0.35f);
            level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 3, 1, 1, 1, 0);
            TrialScenes.fx(p, 5, new Vec3(c.x, c.y + 0.1, c.z), 26, 30, 0f, 0xD0E4FF);
            TrialScenes.sting(p, JotunRegistry.STING_BEAST.get(), 0.8f);
            mood(a, 2, 100);
            TrialScenes.roar(level, 2.5f);
            begun(a);
        }
    }

    private static void open4(Attempt a, ServerPlayer p, int t) {
        ServerLevel level = a.level;
        BossFights.Fight f = BossFights.get(FIGHT);
        Vec3 c = TrialArena.centre();
        // Fixed point on the lair wall, used for the rumble and the break.
        final Vec3 w = new Vec3(0.5, 50.0, 300.5);

        // The first tick starts a camera flight that ends facing the wall, with a crowd mood.
        if (t == 0) {
            TrialScenes.fly(p, 40,
                    TrialScenes.look(c.add(0.01, 28, 0.01), c, 50),
                    TrialScenes.look(c.add(16, 14, 22), c.add(0, -2, 0), 40),
                    TrialScenes.look(c.add(-14, 9, 10), w.add(0, 4, -4), 50));
            mood(a, 3, 140);
        }

        // For the first COLLAPSE_T ticks, collapsePit runs instead of the rumble.
        if (t < COLLAPSE_T) {
            collapsePit(a, p, t);
            return;
        }

        // The lair wall rumbles harder and harder until it breaks.
        int wt = t - COLLAPSE_T;
        // Geysers go off at wt 5, 25 and 45, with indices (wt / 20) * 2 + 1: 1, 3 and 5.
        if (wt == 5 || wt == 25 || wt == 45)
            TrialScenes.geyser(level, p, (wt / 20) * 2 + 1, 12);
        if (wt % 10 == 0) {
            // Every 10 ticks the shake strength rises by 0.1, from 0.3 at wt 0 to 0.8 at wt 50;
            // the sounds also grow louder.
            ScreenFx.shake(p, 12, 0.3f + wt * 0.01f);
            level.playSound(null, w.x, w.y, w.z, SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.HOSTILE, 2.0f + wt * 0.03f, 0.4f);
            level.playSound(null, w.x, w.y, w.z, SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 1.5f + wt * 0.04f, 0.4f);
        }
        if (wt % 2 == 0) {
            // Dust particles every second tick, six plus one more for every six ticks of rumble.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DEEPSLATE_BRICKS.defaultBlockState()),
                    w.x, w.y, w.z, 6 + wt / 6, 5, 3, 0.5, 0.05);
        }
        // At wt 60 (tick 130) the wall is smashed, Cerberus spawns at the lair as the boss, and
        // the wave starts.
        if (wt >= 60) {
            TrialArena.smash(level);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DEEPSLATE_BRICKS.defaultBlockState()),
                    w.x, w.y + 4, w.z, 500, 8, 7, 3, 0.25);
            level.sendParticles(ParticleTypes.EXPLOSION, w.x, w.y + 4, w.z, 10, 6, 5, 2, 0);
            level.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 5, 0.4f);
            level.playSound(null, w.x, w.y, w.z, SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 5, 0.35f);
            ScreenFx.shake(p, 40, 1.2f);
            ScreenFx.flash(p, 0xFF8040, 6);
            TrialScenes.fx(p, 5, new Vec3(w.x, 47.1, w.z), 26, 26, 0f, 0xFF9A40);
            TrialScenes.debris(p, 0.0, 10.0, 63.0, 47.0, 30);

            CerberusEntity dog = CerberusEntity.create(level, TrialArena.lair(), 0);
            level.addFreshEntity(dog);
            a.foes.add(dog.getUUID());
            a.boss = dog.getUUID();
            if (f != null) f.boss(dog);
            TrialScenes.sting(p, JotunRegistry.STING_KING.get(), 0.9f);
            mood(a, 2, 110);
            TrialScenes.roar(level, 2.5f);
            begun(a);
        }
    }

    /**
     * Tears the roof away one ring at a time, every ten ticks, from the
     * centre outward.
     */
    private static void ripRoof(Attempt a, ServerPlayer p, int t) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();

        // The first tick plays thunder and a loud roar above the arena.
        if (t == 0) {
            level.playSound(null, c.x, c.y + 30, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 5.0f, 0.5f);
            level.playSound(null, c.x, c.y + 30, c.z, SoundEvents.WITHER_SPAWN,
                    SoundSource.WEATHER, 2.0f, 0.5f);
        }

        // Every 10 ticks one ring 4.5 blocks wide is torn. For example, step 3 tears 13.5 to 18;
        // the last call, at t 120, is step 12, tearing 54 to 58.5.
        if (t % 10 == 0) {
            int step = t / 10;
            double r0 = step * 4.5;
            double r1 = r0 + 4.5;
            int wedge = step % 6;

            TrialArena.ripRing(level, r0, r1);

            level.playSound(null, c.x, c.y + 30, c.z, SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.HOSTILE, 4.0f, 0.3f);
            level.playSound(null, c.x, c.y + 30, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.0f, 0.35f + wedge * 0.02f);
            ScreenFx.shake(p, 14, 0.5f + step * 0.03f);

            // Falling debris lands on the floor inside the rim, on the tiers beyond it.
            double toY = r1 < 30.0 ? 47.0
                    : TrialPlan.tierTop(Math.min(r1, 49.0)) + 1;
            TrialScenes.debris(p, r0, Math.min(r1, 49.0),
                    TrialPlan.domeTop(r0 + 2), toY, 50);

            // 24 dust bursts at random points within the ring, just under the dome surface.
            for (int i = 0; i < 24; i++) {
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = r0 + level.random.nextDouble() * 4.5;
                double x = c.x + Math.cos(ang) * r;
                double z = c.z + Math.sin(ang) * r;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.DEEPSLATE.defaultBlockState()), x, TrialPlan.domeTop(r) - 1, z, 12, 1, 1, 1, 0.15);
                level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.TUFF.defaultBlockState()), x, TrialPlan.domeTop(r) - 2, z, 6, 1, 1, 1, 0.0);
            }

            // At step 2 (t = 20) the first 13.5 blocks of roof are gone, and the roof counts as
            // open for weather and roofOpened().
            if (step == 2) a.roofOff = true;
        }

        if (t % 20 == 10) TrialScenes.weather(p, 1, 3);
    }

    /** The floor rumbles, then the pit opens under the arena. */
    private static void collapsePit(Attempt a, ServerPlayer p, int t) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();

        // The first tick plays a heartbeat and turns the lamps to embers.
        if (t == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.HOSTILE, 5.0f, 0.5f);
            TrialArena.lampsEmber(level, true);
        }

        // For 40 ticks the floor cracks every 4 ticks and shows a glow every 8, then the method
        // returns early.
        if (t < 40) {
            if (t % 4 == 0) {
                for (int i = 0; i < 20; i++) {
                    double ang = level.random.nextDouble() * Math.PI * 2;
                    double r = 18 + level.random.nextDouble() * 12;
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DEEPSLATE_TILES.defaultBlockState()),
                            c.x + Math.cos(ang) * r, c.y + 0.3, c.z + Math.sin(ang) * r, 3, 0.5, 0.2, 0.5, 0.05);
                }
                level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_BREAK,
                        SoundSource.HOSTILE, 3.0f, 0.3f);
                // The shake grows from 0.3 at t 0 to 0.66 at t 36.
                ScreenFx.shake(p, 8, 0.3f + t * 0.01f);
            }
            if (t % 8 == 4) {
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = 20 + level.random.nextDouble() * 8;
                TrialScenes.fx(p, 1, new Vec3(c.x + Math.cos(ang) * r, c.y - 0.95, c.z + Math.sin(ang) * r),
                        30, 1.2f, 2.5f, 0xFF7A20);
            }
            return;
        }

        if (t == 40) {
            // A player out over the collapsing ring is pulled in toward the centre first.
            if (Math.hypot(p.getX() - c.x, p.getZ() - c.z) > 16.5) {
                Vec3 to = c.add((p.getX() - c.x) * 0.30, 0, (p.getZ() - c.z) * 0.30);
                put(p, level, new Vec3(to.x, c.y, to.z), p.getYRot());
            }
            // The pit opens, which halves the rescue radius and shrinks the zone to 17.
            TrialArena.openPit(level);
            a.pitOpen = true;
            TrialZones.ZONE_R = 17;
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 5.0f, 0.3f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.LAVA_AMBIENT,
                    SoundSource.HOSTILE, 4.0f, 0.5f);
            ScreenFx.shake(p, 40, 1.3f);
            ScreenFx.flash(p, 0xFF6020, 8);

            TrialScenes.debris(p, 18.0, 29.0, 47.0, 41.0, 34);
            TrialScenes.fx(p, 5, new Vec3(c.x, c.y + 0.1, c.z), 24, 30.0f, 0.0f, 0xFF7A30);

            for (int i = 0; i < 48; i++) {
                double ang = i * Math.PI * 2 / 48;
                double r = 20 + level.random.nextDouble() * 8;
                level.sendParticles(ParticleTypes.LAVA,
                        c.x + Math.cos(ang) * r, c.y - 2, c.z + Math.sin(ang) * r,
                        6, 1, 2, 1, 0.0);
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        c.x + Math.cos(ang) * r, c.y, c.z + Math.sin(ang) * r,
                        6, 1, 2, 1, 0.03);
            }
        }

        // Geysers go off at ticks 48, 56 and 64, at indices 0, 2 and 4.
        if (t == 48 || t == 56 || t == 64)
            TrialScenes.geyser(level, p, (t - 48) / 8 * 2, 10);

        if (t > 40 && t % 20 == 0)
            TrialScenes.weather(p, 1, 4);
    }

    // spawns

    private static void bolt(ServerLevel level, Vec3 at) {
        // EntityType.create can return null, which skips the bolt.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            // Visual-only: the bolt deals no damage and sets no fire.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
    }

    private static void warrior(Attempt a, BossFights.Fight f, TrialWarriorEntity.Kind kind, Vec3 at) {
        // Foes at the north side (z below 330) face yaw 0; the rest face 180.
        float yaw = at.z < 330.0 ? 0 : 180;
        TrialWarriorEntity w = TrialWarriorEntity.create(a.level, at, yaw, kind);
        a.level.addFreshEntity(w);
        a.level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.2, at.z,
                20, 0.5, 1, 0.5, 0.03);
        a.foes.add(w.getUUID());
        w.addTag("ib_harm=3.0");
        // Registered as a minion of the fight, when the fight exists.
        if (f != null) f.minion(w);
    }

    private static void giant(Attempt a, BossFights.Fight f, FrostGiantEntity.Kind kind, Vec3 at) {
        // Uses the same facing rule as warrior().
        float yaw = at.z < 330.0 ? 0 : 180;
        FrostGiantEntity g = FrostGiantEntity.create(a.level, kind, at, yaw, -1);
        a.level.addFreshEntity(g);
        a.level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 1.5, at.z,
                30, 0.8, 1.2, 0.8, 0.05);
        a.foes.add(g.getUUID());
        g.addTag("ib_harm=1.75");
        if (f != null) f.minion(g);
    }

    // ambience

    private static void ambience(Attempt a, ServerPlayer p) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();
        // This counter is never reset, so the modulo timings below stay steady across phase
        // changes.
        a.ambience++;
        int k = a.ambience;
        // The crowd falls back to its idle mood once a mood runs out.
        if (a.crowdMood != 0 && k > a.crowdUntil)
            mood(a, 0, 0);

        // The weather is renewed every 20 ticks. An open pit takes priority; next comes an open
        // roof while the pegasus is not alive; last comes stage 0, or a calm pause before the roof
        // is torn.
        if (k % 20 == 5) {
            if (a.pitOpen) TrialScenes.weather(p, 1, 4);
            else if (a.roofOff && !(level.getEntity(a.boss == null ? new UUID(0, 0) : a.boss)
                    instanceof SpiritPegasusEntity peg && peg.isAlive()))
                TrialScenes.weather(p, 1, 3);
            else if (a.stage == 0 || (!a.waveOn && a.entrance < 0 && !a.won && !a.roofOff))
                TrialScenes.weather(p, 1, 5);
        }

        // Only openings, waves and the post-win scene get the sounds below; pauses stay quiet.
        if (!a.waveOn && a.entrance < 0 && !a.won) return;

        // During a wave the crowd murmurs every 70 ticks, with strength 5 to 10.
        if (a.waveOn && k % 70 == 35)
            TrialScenes.murmur(level, a.crowd, 5 + level.random.nextInt(6));

        switch (a.stage) {
            case 1 -> {
                // War drums, the first of every four beats louder, and a horn now and then.
                if (k % 20 == 0) {
                    // A drum every 20 ticks; every fourth one, when k / 20 is a multiple of 4, is
                    // louder and lower.
                    boolean down = (k / 20) % 4 == 0;
                    level.playSound(null, c.x, c.y + 8, c.z, SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                            SoundSource.NEUTRAL, down ? 2.5f : 1.6f, down ? 0.5f : 0.7f);
                }
                // A horn sounds every 300 ticks.
                if (k % 300 == 150)
                    level.playSound(null, c.x, c.y + 10, c.z, SoundEvents.RAID_HORN.value(),
                            SoundSource.NEUTRAL, 2.0f, 0.9f);
            }
            case 2 -> {
                // Wind every 70 ticks, and snow cracking at a random spot within 20 blocks every
                // 45.
                if (k % 70 == 0)
                    level.playSound(null, c.x, c.y + 10, c.z, SoundEvents.ELYTRA_FLYING,
                            SoundSource.WEATHER, 2.0f, 0.35f);
                if (k % 45 == 20)
                    level.playSound(null, c.x + (level.random.nextDouble() - 0.5) * 40,
                            c.y + 2, c.z + (level.random.nextDouble() - 0.5) * 40,
                            SoundEvents.POWDER_SNOW_BREAK, SoundSource.NEUTRAL, 1.5f, 0.5f);
            }
            case 3 -> {
                // Distant thunder every 90 ticks at a random spot within 30 blocks, 35 above the
                // centre.
                if (k % 90 == 30)
                    level.playSound(null, c.x + (level.random.nextDouble() - 0.5) * 60,
                            c.y + 35, c.z + (level.random.nextDouble() - 0.5) * 60,
                            SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.5f,
                            0.45f + level.random.nextFloat() * 0.3f);
            }
            case 4 -> {
                // A heartbeat below the floor every 40 ticks, and a lava pop on a 24-block circle
                // every 25.
                if (k % 40 == 0)
                    level.playSound(null, c.x, c.y - 4, c.z, SoundEvents.WARDEN_HEARTBEAT,
                            SoundSource.HOSTILE, 3.0f, 0.6f);
                if (k % 25 == 7) {
                    double ang = level.random.nextDouble() * Math.PI * 2;
                    level.playSound(null, c.x + Math.cos(ang) * 24, c.y - 3,
                            c.z + Math.sin(ang) * 24, SoundEvents.LAVA_POP,
                            SoundSource.NEUTRAL, 1.5f, 0.7f);
                }
            }
            default -> { }
        }
    }

    // win

    private static void won(Attempt a, ServerPlayer p) {
        // No Tesseract is given here; award() runs when the cube is taken, when it is auto-given,
        // or when the player leaves.
        a.won = true;
        a.t = 0;
        TrialHomecoming.owe(p);
        // The count is taken before anything else can add a Tesseract.
        a.heldAtWin = tesseracts(p);                  // any Tesseract gained later is measured from here
        Gains.trial(p);
        BossFights.end(FIGHT);
        // The lockout set at begin() is lifted, since the player won.
        TrialData.get(p.server).unlock(p.getUUID());
        TitleCard.show(p, Component.translatable("title.melmelix.trial.won"),
                Component.translatable("title.melmelix.trial.won.sub"), 120);
        a.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1.0f, 1.0f);
        TrialScenes.sting(p, JotunRegistry.STING_WIN.get(), 0.9f);
        mood(a, 2, 160);
        TrialScenes.roar(a.level, 3.0f);
    }

    private static void tickWon(Attempt a, ServerPlayer p) {
        ServerLevel level = a.level;
        Vec3 c = TrialArena.centre();
        Vec3 o = TrialArena.oculus();

        // The post-win schedule: Odin's lines at 60 and 170, the victory camera at 190, the cube
        // at 200.
        if (a.t == 60) MischiefScenes.comms(p, "odin", "trial.won1", 110);
        else if (a.t == 170) {
            MischiefScenes.comms(p, "odin", "trial.won2", 110);
            mood(a, 4, 260);
        } else if (a.t == VICTORY_CAM) {
            TrialScenes.fly(p, 50,
                    TrialScenes.look(c.add(9, 5, 13), o.add(0, -2, 0), 40),
                    TrialScenes.look(c.add(14, 16, 10), o.add(0, -6, 0), 60),
                    TrialScenes.look(c.add(7, 7, -9), c.add(0, 10, 0), 70),
                    TrialScenes.look(c.add(4, 2.5, -5), c.add(0, 1.2, 0), 60));
            TrialScenes.fx(p, 1, new Vec3(c.x, c.y - 0.9, c.z), 300, 1.8f, (float) (o.y - c.y + 3), 0x5FC8FF);
            level.playSound(null, o.x, o.y, o.z, SoundEvents.BEACON_ACTIVATE,
                    SoundSource.NEUTRAL, 3.0f, 0.8f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.NEUTRAL, 1.5f, 1.2f);
            TrialScenes.sting(p, JotunRegistry.STING_ODIN.get(), 0.8f);
        } else if (a.t == CUBE_AT && !a.taken) {
            // The cube appears in the oculus and sinks to the centre.
            a.cube = spawnCube(level, o);
            level.playSound(null, o.x, o.y, o.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.NEUTRAL, 2.0f, 1.4f);
            level.sendParticles(ParticleTypes.FLASH, o.x, o.y, o.z, 2, 0.5, 0.5, 0.5, 0);
        }

        // Weather renews every 20 ticks until taken() moves t to 10_000.
        if (a.t % 20 == 10 && a.t < 10_000) TrialScenes.weather(p, 2, a.pitOpen ? 4 : 5);

        Entity cube = a.cube;

        // The cube went away without being taken: credit a new Tesseract
        // that reached the inventory, or put the cube back where it was.
        if (cube != null && cube.isRemoved() && !a.taken) {
            // If the player's Tesseract count rose and one could be tagged, the win is taken as
            // given; otherwise the cube is spawned again at its last known spot.
            if (!claimHeld(a, p)) {
                Vec3 at = a.cubeAt != null ? a.cubeAt : o;
                cube = a.cube = spawnCube(level, at);
            } else {
                taken(a, p, c);
                cube = null;
            }
        }
        if (cube != null && !cube.isRemoved()) {
            // The spot is saved every tick so a respawn can use it.
            a.cubeAt = cube.position();
            double y = targetY(c);
            // Sinking speed is min(0.22, distance * 0.04 + 0.02): 10 blocks above gives 0.42,
            // capped to 0.22, and 1 block above gives 0.06.
            if (cube.getY() > y + 0.05) {
                // Sinking, slowing as it nears its rest height.
                cube.setDeltaMovement(0, -Math.min(0.22, (cube.getY() - y) * 0.04 + 0.02), 0);
                cube.hurtMarked = true;
                if (a.t % 2 == 0) level.sendParticles(ParticleTypes.END_ROD,
                        cube.getX(), cube.getY(), cube.getZ(), 2, 0.2, 0.2, 0.2, 0.01);
            } else {
                // Resting just above the centre.
                cube.setDeltaMovement(Vec3.ZERO);
                // Once at rest height, the cube is pinned exactly above the centre, so drift does
                // not move it.
                cube.setPos(c.x, y, c.z);
                if (a.t % 10 == 0) level.sendParticles(ParticleTypes.END_ROD,
                        c.x, y + 0.3, c.z, 3, 0.4, 0.3, 0.4, 0.02);
                // While the cube rests, the crowd is roused every 60 ticks.
                if (a.t % 60 == 0) mood(a, 2, 70);
            }
            // Taken by touching it, or by standing beside it once it rests.
            boolean by = cube.getY() <= y + 0.05 && p.distanceToSqr(c.x, y, c.z) < 2.2 * 2.2;
            // Spectators cannot take it. Touching means the player's box, grown by 0.9 blocks,
            // meets the cube's box.
            if (!p.isSpectator() && (by || p.getBoundingBox()
                    .inflate(0.9).intersects(cube.getBoundingBox()))) {
                cube.discard();
                a.cube = null;
                award(p);
                taken(a, p, c);
            }
        }

        // Given automatically if the player never takes it.
        if (!a.taken && a.t >= 2600) {
            if (a.cube != null) { a.cube.discard(); a.cube = null; }
            award(p);
            taken(a, p, c);
        }

        // Only reachable after taken() sets t to 10_000: Odin speaks 60 ticks later and the
        // homecoming starts at 100.
        if (a.t == 10_060) {
            MischiefScenes.comms(p, "odin", "trial.won3", 100);
        } else if (a.t == 10_100) {
            TrialHomecoming.start(p, 0, false);
        }
    }

    /**
     * Gives the Trials' Tesseract, once. A player who has already claimed
     * one only gets the win recorded, not a second Tesseract.
     */
    public static void award(ServerPlayer p) {
        // A player who already claimed one only gets the win records and a message.
        if (claimed(p)) {
            markWon(p);
            QuestProgress.update(p, false);
            p.sendSystemMessage(Component.translatable("trial.melmelix.already_claimed")
                    .withStyle(ChatFormatting.GRAY));
            LOGGER.info("Infinity Bound: {} already claimed the Trials' Tesseract: no second one given",
                    p.getGameProfile().getName());
            return;
        }
        // The flag is set before the stack is handed over, so a second call cannot give another
        // Tesseract.
        setClaimed(p, true);
        ItemStack stack = new ItemStack(ModItems.TESSERACT.get());
        tagTrial(stack, true);
        // give() may hand the stack itself away, so the record uses a copy.
        ItemStack picked = stack.copy();
        TrialHomecoming.give(p, stack);
        recordWin(p, picked);
    }

    /** A new Tesseract carrying the Trial's flag. */
    static ItemStack trialStack() {
        // Builds the tagged Tesseract the same way award() does, without recording anything.
        ItemStack s = new ItemStack(ModItems.TESSERACT.get());
        tagTrial(s, true);
        return s;
    }

    /** Awards the Trial if it is not won yet. */
    static void ensureWon(ServerPlayer p) {
        // Awarding goes through award(), so the rule of one Tesseract per player holds here too.
        if (!won(p)) award(p);
        else QuestProgress.dirty(p);
    }

    // the cube

    private static Entity spawnCube(ServerLevel level, Vec3 at) {
        // A display container showing the Tesseract, glowing and tagged so sweep() can remove it.
        ContainerEntity cube = ContainerEntity.display(level, ContainerKind.TESSERACT, at);
        cube.setDeltaMovement(Vec3.ZERO);
        cube.setGlowingTag(true);
        cube.addTag(CUBE_TAG);
        level.addFreshEntity(cube);
        return cube;
    }

    /**
     * The cube rests 0.6 blocks above the centre.
     */
    private static double targetY(Vec3 c) { return c.y + 0.6; }

    private static void taken(Attempt a, ServerPlayer p, Vec3 c) {
        a.taken = true;
        // Jumping the clock to 10_000 starts the post-take schedule in tickWon; takenTicks()
        // counts from this point.
        a.t = 10_000;
        // A burst of effects at the centre, a flash and a roar mark the take.
        TrialScenes.fx(p, 5, new Vec3(c.x, c.y + 0.1, c.z), 30, 34, 0f, 0x7FD8FF);
        ScreenFx.flash(p, 0xB0E8FF, 8);
        mood(a, 2, 200);
        TrialScenes.roar(a.level, 3.0f);
    }

    /** If the player holds more Tesseracts than at the win, tags a new
     *  untagged one as the Trial's and records the win. */
    private static boolean claimHeld(Attempt a, ServerPlayer p) {
        // Credits a Tesseract only when the count rose after the win and nothing has been claimed
        // yet. For example, 1 at the win and 2 now tags the first untagged, non-OldUniverse stack.
        if (tesseracts(p) > a.heldAtWin && !claimed(p)) {
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(ModItems.TESSERACT.get()) && !OldUniverse.is(s)
                        && !trialTesseract(s)) {
                    setClaimed(p, true);
                    // The whole stack gets the flag, whatever its size.
                    tagTrial(s, true);
                    recordWin(p, s.copy());
                    return true;
                }
            }
        }
        return false;
    }

    private static int tesseracts(ServerPlayer p) {
        int n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(ModItems.TESSERACT.get())) n += inv.getItem(i).getCount();
        return n;
    }

    private static void leaveWon(Attempt a, ServerPlayer p) {
        // Returns at once if the attempt has already ended.
        if (a.over) return;
        // A player who leaves before taking the cube still gets the award, unless they are already
        // gone.
        if (!a.taken && p != null) {
            a.taken = true;
            award(p);
        }
        if (a.cube != null) { a.cube.discard(); a.cube = null; }
        // over is set and current cleared before the sweep, so no tick can run this attempt again.
        a.over = true;
        a.bar.removeAllPlayers();
        current = null;
        BossFights.end(FIGHT);
        if (p != null) {
            TrialScenes.cut(p);
            // The client storm is switched off for the player leaving.
            TrialNetwork.send(p, new TrialNetwork.Storm(false, 0,0,0, 0,0,0));
        }
        sweep(a.level);
    }

    private static void recordWin(ServerPlayer p, ItemStack picked) {
        // The win is written first, so a milestone failure below cannot undo it.
        markWon(p);
        try {
            // The boss milestone is recorded only the first time on this server.
            if (!Milestones.bossDown(p.server, Milestones.Artifact.TESSERACT))
                Milestones.bossDefeated(p.server, Milestones.Artifact.TESSERACT);
            Milestones.pickedUp(p, picked);
        } catch (RuntimeException e) {
            LOGGER.error(
                    "Infinity Bound: the Trials' Tesseract milestone for {} failed (the win stands)",
                    p.getGameProfile().getName(), e);
        }
        QuestProgress.update(p, false);
        p.sendSystemMessage(Component.translatable("trial.melmelix.taken")
                .withStyle(ChatFormatting.AQUA));
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 0.8f);
    }

    // homecoming

    static void homeArrived(ServerPlayer p) {
        Attempt a = current;
        // Ends the attempt only if it is this player's and still running.
        if (a != null && !a.over && a.who.equals(p.getUUID())) leaveWon(a, p);
    }

    static void putHome(ServerPlayer p, ServerLevel asgard) {
        // Faces yaw 180, like entry into the arena.
        put(p, asgard, hallSpot(asgard), 180f);
    }

    static int takenTicks(ServerPlayer p) {
        Attempt a = current;
        // Ticks since the cube was taken, or -1 for anyone other than the player of a won, taken,
        // running attempt.
        return a != null && !a.over && a.won && a.taken && a.who.equals(p.getUUID())
                ? a.t - 10_000 : -1;
    }

    static boolean busyArena() { return current != null && !current.over; }

    // The first standing spot in Odin's hall, searched from the top down.
    public static Vec3 hallSpot(ServerLevel asgard) {
        // Looks only at column x 0, z -30, from y 121 down to 107, for a solid block with two
        // empty blocks above.
        int x = 0, z = -30;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 121; y > 106; y--) {
            pos.set(x, y, z);
            if (!asgard.getBlockState(pos).getCollisionShape(asgard, pos).isEmpty()
                    && asgard.getBlockState(pos.set(x, y + 1, z)).getCollisionShape(asgard, pos).isEmpty()
                    && asgard.getBlockState(pos.set(x, y + 2, z)).getCollisionShape(asgard, pos).isEmpty())
                return new Vec3(x + 0.5, y + 1, z + 0.5);
        }
        // If no spot is found, the centre of the block column at y 118 is returned without a
        // check.
        return new Vec3(x + 0.5, 118.0, z + 0.5);
    }

    // failure

    private static void fail(Attempt a, String why) {
        if (a.over) return;
        ServerPlayer p = a.player();
        // over and current are set before the sweep, as in leaveWon.
        a.over = true;
        a.bar.removeAllPlayers();
        current = null;
        BossFights.end(FIGHT);
        sweep(a.level);
        if (p != null) {
            TrialScenes.cut(p);
            TrialNetwork.send(p, new TrialNetwork.Storm(false, 0, 0, 0, 0, 0, 0));
            p.sendSystemMessage(Component.translatable("trial.melmelix.failed." + why)
                    .withStyle(ChatFormatting.RED));
            // The minutes left come from the lockout set at begin(), which is still in force after
            // a failure.
            p.sendSystemMessage(Component.translatable("trial.melmelix.lockout",
                    lockedMinutes(p)).withStyle(ChatFormatting.GRAY));
            // After falling or a forced end, the player wakes in Odin's hall.
            if (why.equals("fell") || why.equals("ended"))
                Fade.black(List.of(p), () -> {
                    if (p.hasDisconnected()) return;
                    ServerLevel asgard = p.server.getLevel(BifrostAbility.ASGARD);
                    if (asgard != null) put(p, asgard, hallSpot(asgard), 180f);
                });
        }
    }

    // events

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at the highest priority so the death is cancelled before other listeners act on it.
        if (!(event.getEntity() instanceof ServerPlayer p) || !inTrial(p)) return;
        // After the win, a death outside the arena ends the attempt, and the death goes ahead.
        if (current.won && (p.level() != current.level
                || !TrialArena.near(p.position()))) {
            leaveWon(current, p);
            return;
        }

        // Death in the arena is cancelled: it fails the fight, or after the
        // win it is only a rescue.
        event.setCanceled(true);
        // The player is fully restored: health, effects, fire, air, and food of at least 10.
        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        p.getFoodData().setFoodLevel(Math.max(p.getFoodData().getFoodLevel(), 10));
        if (current.won) {
            rescue(current, p);
        } else {
            fail(current, "fell");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !inTrial(p)) return;
        // A logout after the win still awards the cube through leaveWon; before the win, it
        // forfeits.
        if (current.won) leaveWon(current, p);
        else fail(current, "left");
    }

    /**
     * A player logging in inside the arena without a running attempt is
     * moved to Odin's hall, unless the homecoming takes care of them.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Players outside Asgard or away from the arena are handled by the homecoming code.
        if (p.level().dimension() != BifrostAbility.ASGARD
                || !TrialArena.near(p.position())) {
            TrialHomecoming.loginElsewhere(p);
            return;
        }
        // The running attempt's own player is left where they are.
        if (inTrial(p)) return;
        if (TrialHomecoming.loginInArena(p)) return;
        // Creative and spectator players are not moved.
        if (p.isCreative() || p.isSpectator()) return;
        ServerLevel asgard = p.serverLevel();
        put(p, asgard, hallSpot(asgard), 180f);
        p.clearFire();
        // A player still locked out is told why they were moved.
        if (lockedMinutes(p) > 0)
            p.sendSystemMessage(Component.translatable("trial.melmelix.failed.left")
                    .withStyle(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // current is a static field and outlives the server that set it, so it is cleared for the
        // next server in the same process.
        current = null;
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // The arena is world terrain: put it back before the server stops.
        Attempt a = current;
        // The attempt is ended without messages or teleports, and the arena is swept. With no
        // attempt, the arena is still restored.
        try {
            if (a != null) {
                a.over = true;
                a.bar.removeAllPlayers();
                current = null;
                BossFights.end(FIGHT);
                sweep(a.level);
            } else {
                TrialArena.restore();
            }
        } catch (RuntimeException e) {
            // A failure here is logged; onStarted rebuilds the arena when TrialData reports it
            // dirty.
            LOGGER.warn("Infinity Bound: the Trial's arena couldn't be " +
                    "put back on stopping (rebuilt at next start)", e);
        }
    }

    /** Rebuilds an arena that was left mid-fight. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // Nothing is rebuilt unless TrialData reports the arena dirty.
        if (!TrialData.get(server).arenaDirty()) return;
        ServerLevel asgard = server.getLevel(BifrostAbility.ASGARD);
        if (asgard != null) {
            TrialArena.rebuild(asgard);
            LOGGER.info("Infinity Bound: the Trial's arena was left mid-fight: laid again from its plan");
        }
    }

    // boss hook

    static void bossDown(LivingEntity boss) {
        // Only logs the boss type at debug level.
        LOGGER.debug("Infinity Bound: a trial boss fell: {}", boss.getType());
    }

    static void foeDown(LivingEntity foe) {
    }

    // OP tools

    public static int command(ServerPlayer p, String what) {
        switch (what) {
            case "start" -> {
                // Forced start: the lockout is lifted and the normal entrance runs.
                if (busy(p)) {
                    p.sendSystemMessage(Component.translatable("trial.melmelix.busy"));
                    return 0;
                }
                // The caller's own running attempt is failed as "ended", which also sends them to
                // the hall after a fade.
                if (inTrial(p)) fail(current, "ended");
                TrialData.get(p.server).unlock(p.getUUID());
                // For a player who has already won, the start still goes ahead, with a notice.
                if (won(p)) {
                    p.sendSystemMessage(Component.translatable("trial.melmelix.op_start")
                            .withStyle(ChatFormatting.GRAY));
                }
                // Returns 1 if the fade toward the arena was started, and 0 otherwise.
                return begin(p, true) ? 1 : 0;
            }
            case "end" -> {
                // Returns 0 when no attempt is running.
                if (current == null || current.over) return 0;
                Attempt a = current;
                // Ending a won attempt leaves it as won and starts the homecoming.
                if (a.won) {
                    // The player may be offline; leaveWon then awards nothing.
                    ServerPlayer who = a.player();
                    leaveWon(a, who);
                    // The homecoming is started only for a player who is still in the arena.
                    if (who != null && TrialHomecoming.inArena(who))
                        TrialHomecoming.start(who, 0, true);
                } else fail(a, "ended");
                return 1;
            }
            case "unlock" -> {
                // Lifts the caller's lockout only; no attempt is changed.
                TrialData.get(p.server).unlock(p.getUUID());
                p.sendSystemMessage(Component.translatable("trial.melmelix.unlocked"));
                return 1;
            }
            case "reset" -> {
                // Lifts the lockout and clears every record of the win, so the Trial can be taken
                // again.
                TrialData.get(p.server).unlock(p.getUUID());
                forget(p);
                p.sendSystemMessage(Component.translatable("trial.melmelix.reset",
                        p.getDisplayName()));
                return 1;
            }
            case "arena" -> {
                // Rebuilds the arena from its plan, whether or not an attempt is running.
                ServerLevel asgard = p.server.getLevel(BifrostAbility.ASGARD);
                if (asgard == null) return 0;
                TrialArena.rebuild(asgard);
                p.sendSystemMessage(Component.translatable("trial.melmelix.arena_built"));
                return 1;
            }
            case "skip" -> {
                // Removes the current foes so the wave ends on the next tick.
                Attempt a = current;
                // Only the caller's own running attempt can be skipped.
                if (a == null || a.over || !a.who.equals(p.getUUID())) return 0;
                for (UUID id : a.foes)
                    if (a.level.getEntity(id) instanceof LivingEntity l && l.isAlive())
                        l.discard();
                // houndOut is set so that stage 2 can also end without the hound.
                a.houndOut = true;
                a.entrance = -1;
                // With waveOn set and no foes left, the next tick sees alive == 0 and ends the
                // stage.
                a.waveOn = true;
                TrialScenes.cut(p);
                return 1;
            }
            default -> { return 0; }
        }
    }

    public static Component lockedLine(ServerPlayer p) {
        // A winner gets the declined line, which also shows its title card.
        if (won(p)) return declined(p);
        // Otherwise the message carries the lockout minutes, rounded up, from lockedMinutes().
        return Component.translatable(
                "dialogue.melmelix.odin.trial.locked", lockedMinutes(p));
    }
}
