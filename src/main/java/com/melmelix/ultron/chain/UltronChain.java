/*
 * Tracks which players are in the Ultron arc through one EncounterLock, and settles the Mind Stone
 * after Ultron falls. The lock's stage callback tells players who are turned away where the party
 * is. A once-per-second server tick releases members who stray from both the arc and the gate, and
 * members who have reached the Depths mark "vd.home". owe records the defeat and marks eligible
 * players, and giveMindStone later consumes that mark to hand over the stone. Login applies
 * one-time and recovery fixes, logout releases the player, and a server stop clears the owed set.
 */
package com.melmelix.ultron.chain;

import com.melmelix.cinema.SceneCam;
import com.melmelix.flashback.Flashback;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.stones.EncounterLock;
import com.melmelix.stones.StoneAwards;
import com.melmelix.stones.StoneClaims;
import com.melmelix.story.ChapterProgress;
import com.melmelix.watcher.WatcherStory;
import com.melmelix.westview.MindGate;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.wakanda.depths.DepthsGroup;
import com.melmelix.world.wakanda.depths.DepthsQuest;
import com.melmelix.worthy.Gains;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The Ultron arc's story switch and its party: one encounter lock decides who
 * is in the arc, and the Mind Stone is owed to those who beat Ultron.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UltronChain {

    private UltronChain() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Every translation key this class sends is built on this prefix, such as stage names, party
     * messages and the stone notice.
     */
    static final String MESSAGE_PREFIX = "message.melmelix.ultron_chain.";

    /**
     * Chapter mark that records a player has had the Mind quest cap applied, so onLogin applies it
     * once per player.
     */
    static final String INTRO_MARK = "um.v247";

    static final int AWAY_TICKS = 600;

    // The arc's party lock
    private static final EncounterLock LOCK = EncounterLock.of("ultron").stage(UltronChain::stage);

    // Whether the scene-camera mute has been registered
    private static boolean hooked;

    static { hook(); }

    /**
     * Synchronized and guarded by hooked, because both the static initializer and onServerStarting
     * call it; the mute is added once per class load.
     */
    private static synchronized void hook() {
        if (hooked) return;
        hooked = true;
        // Scene cameras stay quiet for players in the arc while story mode is off
        SceneCam.addMute(UltronChain::quiet);
    }

    // The party

    public static UUID holder(MinecraftServer server) { return LOCK.holder(); }
    public static List<UUID> crew() { return LOCK.crew(); }
    public static boolean ally(ServerPlayer p) { return LOCK.ally(p); }
    public static boolean free(ServerPlayer p) { return LOCK.free(p); }

    /** Join p to the holder's party, or claim the arc for them. */
    public static boolean claim(ServerPlayer p) {
        // The held state is read before claiming, so the log line fires only when this call took a
        // free lock, not when p joined an existing party.
        final boolean was = LOCK.held();
        final boolean ok = LOCK.claim(p);
        if (ok && !was && LOCK.held())
            LOG.info("Infinity Bound: the Ultron arc is {}'s party's now", p.getGameProfile().getName());
        return ok;
    }

    public static void release(ServerPlayer p) { LOCK.release(p); }

    public static void releaseAll(MinecraftServer server) { LOCK.releaseAll(server); }

    public static Component holderName(MinecraftServer server) { return LOCK.holderName(server); }

    // Where the party is, so whoever is turned away can be told

    private static Component stage(MinecraftServer server) {
        // a crew member busy with the Watcher's story comes first
        String st = "depths";
        // The crew is scanned in order, and the first online member busy with the Watcher's story
        // decides the stage; offline members come back null from getPlayer and are skipped.
        for (UUID u : LOCK.crew()) {
            ServerPlayer q = server.getPlayerList().getPlayer(u);
            if (q != null && WatcherStory.busy(q)) { st = "watcher"; break; }
        }
        // otherwise, the state of the Depths fight
        if (st.equals("depths") && DepthsGroup.active())
            st = DepthsGroup.fallen() ? "fallen" : "fight";
        // For example, a crew with no Watcher member while the Depths group is active and fallen
        // gives the key suffix "stage.fallen"; with no active group it stays "stage.depths".
        return Component.translatable(MESSAGE_PREFIX + "stage." + st);
    }

    // Who gets in

    public static Component busyLine(ServerPlayer p) { return LOCK.busyLine(p); }

    public static void busy(ServerPlayer p) {
        // Shown on the action bar (overlay true) in gold; copy() gives a mutable component to
        // style.
        p.displayClientMessage(busyLine(p).copy().withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * && binds tighter than ||, so a Flashback level counts only for crew members, while the
     * Mines, the Depths group and the Watcher's story count for anyone.
     */
    static boolean inArc(ServerPlayer p) {
        return MinesLink.inMines(p) || DepthsGroup.member(p) || WatcherStory.busy(p)
            || LOCK.inCrew(p) && Flashback.isLevel(p.level());
    }

    /**
     * Used as the scene-camera mute; false for a null player or one without a server, before story
     * mode is checked.
     */
    public static boolean quiet(ServerPlayer p) {
        return p != null && p.server != null && StoryMode.off(p.server) && inArc(p);
    }

    // Ultron's defeat

    // Players still owed the Mind Stone
    private static final Set<UUID> OWED = ConcurrentHashMap.newKeySet();

    /**
     * Counting the boss beaten is wrapped so that a failure there is logged, and the per-player
     * quest and stone bookkeeping below still runs.
     */
    public static void owe(MinecraftServer server, List<ServerPlayer> players) {
        try {
            Milestones.bossDefeated(server, Milestones.Artifact.MIND);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the dead Earth's Ultron couldn't be counted beaten", e);
        }
        for (ServerPlayer p : players) {
            QuestLog.slain(p, "ultron");
            // The stone-boss gain goes only to players who did not hold the Mind Stone before this
            // fight.
            if (p != null && !StoneAwards.heldBefore(p, Milestones.Artifact.MIND))
                Gains.stoneBoss(p, "ultron");
        }
        // Only players eligible to claim the stone are owed it
        for (ServerPlayer p : StoneClaims.eligible(Milestones.Artifact.MIND, players))
            OWED.add(p.getUUID());
    }

    public static boolean owed(ServerPlayer p) { return p != null && OWED.contains(p.getUUID()); }

    // Handing over the stone

    public static boolean giveMindStone(ServerPlayer p) {
        // OWED.remove runs before mayClaim, so an owed player who may not claim loses the owed
        // mark and gets nothing, and any second call returns false.
        if (p == null || !OWED.remove(p.getUUID()) || !StoneClaims.mayClaim(p, Milestones.Artifact.MIND)) return false;
        ItemStack st = new ItemStack(ModItems.MIND_STONE.get());
        // A copy is kept because Inventory.add shrinks st as it stores it, while pickedUp should
        // see the full stack that was given.
        ItemStack given = st.copy();
        // Whatever the inventory could not take is dropped half a block above the player's feet.
        if (!p.getInventory().add(st))
            HeavyItemEntity.dropNear(p.level(), p.position().add(0, 0.5, 0), st);
        Milestones.pickedUp(p, given);
        StoneClaims.record(p, Milestones.Artifact.MIND);
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "stone_taken")
            .withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    /**
     * Same hand-over with the result ignored; it does nothing for players no longer owed.
     */
    public static void settleMindStone(ServerPlayer p) { giveMindStone(p); }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only while the lock is held, and once a second on ticks where the count mod 20 is
        // 13, e.g. ticks 13, 33 and 53.
        if (!LOCK.held() || server.getTickCount() % 20 != 13) return;
        // Players stay in the party while in the arc or within 24 blocks of the gate; in the
        // notice, last null sends left_party, true sends let_go and false sends let_go_member.
        LOCK.tickWith(server,
            p -> inArc(p) || MinesLink.nearGate(p, 24),
            (p, last) -> p.displayClientMessage(Component.translatable(MESSAGE_PREFIX
                + (last == null ? "left_party" : last ? "let_go" : "let_go_member"))
                .withStyle(ChatFormatting.GRAY), false));
        // crew members who have reached "vd.home" leave the party
        for (UUID u : LOCK.crew()) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            // Members are released only while online, since offline UUIDs give a null player here.
            if (p != null && DepthsQuest.has(p, "vd.home")) LOCK.release(p);
        }
    }

    // Settling a player's state at login

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        try {
            // One-time: cap the Mind quest's progress at 4
            if (!ChapterProgress.hasMark(p, INTRO_MARK)) {
                ChapterProgress.setMark(p, INTRO_MARK);
                // For example, a stored 6 drops to 4 while 3 is kept; progress is marked dirty
                // either way once the mark is set.
                int mind = p.getData(ModAttachments.MIND_QUEST.get());
                if (mind > 4) p.setData(ModAttachments.MIND_QUEST.get(), 4);
                QuestProgress.dirty(p);
            }
            // With story mode off, a player stranded in the quantum quest is freed
            if (StoryMode.off(p.server) && QuantumQuest.stranded(p)) {
                ChapterProgress.setMark(p, "qm.freed");
                QuestProgress.dirty(p);
            }
            // A player logging in inside Westview is moved to the overworld spawn
            if (MindGate.isWestview(p.level().dimension())) {
                ServerLevel ow = p.server.overworld();
                BlockPos s = ow.getSharedSpawnPos();
                // The top motion-blocking height at spawn, ignoring leaves, gives a standing spot;
                // the +0.5 offsets centre the player in that block, and the pitch is reset to 0.
                BlockPos top = ow.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s);
                RealmGuard.authorized(() -> p.teleportTo(ow, top.getX() + 0.5, top.getY(), top.getZ() + 0.5,
                    p.getYRot(), 0));
                // Fall distance is cleared after the move so the teleport can't cause fall damage.
                p.resetFallDistance();
                p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "westview_gone")
                    .withStyle(ChatFormatting.GRAY), false);
            }
        } catch (RuntimeException e) {
            // Any runtime failure in these steps is logged and swallowed, so the login itself goes
            // on; later steps are skipped.
            LOG.error("Infinity Bound: the Ultron arc's login settling failed", e);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Leaving the server always gives up the player's place in the party.
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }

    /**
     * Called again on server start; the hooked flag keeps this from adding a second mute.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) { hook(); }

    /**
     * Owed claims are kept only in memory, so they are dropped when the server stops.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { OWED.clear(); }
}
